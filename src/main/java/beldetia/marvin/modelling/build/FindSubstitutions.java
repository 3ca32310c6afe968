/*
 * Enumerates reorderings of substituent atoms in a fragment's atom list. For each atom in
 * substAtoms1 with more than one neighbour in substAtoms2, init collects a group of those
 * neighbours with its own PermutationIterator. PermIter steps through every combination of the
 * groups' permutations like an odometer, and next writes each combination into frag1Atoms at the
 * positions the original neighbours held. When no atom forms a group, the iterator yields exactly
 * one result with the arrays unchanged.
 */
package beldetia.marvin.modelling.build;

import beldetia.math.discrete.PermutationIterator;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Iterator;

public class FindSubstitutions implements Iterator {
	Molecule molecule;
	int frag1Atoms[], frag2Atoms[];
	int substAtoms1[], substAtoms2[];
	double[][][] frag1Coords, frag2Coords;
	int atomRanks[] = null;
	int connTable[][] = null;


	int currentPerm[][];        // actual permutations of each groop
	BitSet substSet1;
	BitSet frag1Set;
	BitSet frag2Set;
	BitSet substSet2;
	boolean noFrag2 = true;
	/**
	 * The constructors set this from substAtoms2, but init always overwrites it: true when no
	 * permutation group exists, false otherwise.
	 */
	boolean singleResult = false;

	int[][] permAtoms = null;    // substituent atoms permuted in each group
	int[][] permGroups = null;

	int atomIndexMap[] = null;    // indices of the atoms in frag1Atoms array

	PermutationIterator permIterators[];

	public FindSubstitutions(
		Molecule molecule,
		int frag1Atoms[],
		int substAtoms1[],
		int substAtoms2[],
		double[][][] frag1Coords
	) {

		this.molecule = molecule;

		if ( (substAtoms2 == null) || (substAtoms2.length < 2) )  {
			singleResult = true;
			this.frag1Atoms = frag1Atoms;
		} else {
			this.frag1Atoms = frag1Atoms;
		}
		this.frag2Atoms = null;
		this.substAtoms1 = substAtoms1;
		this.substAtoms2 = substAtoms2;
		this.frag1Coords = frag1Coords;
		this.frag2Coords = null;
		init();
	}

	public FindSubstitutions(
		Molecule molecule,
		int frag1Atoms[],
		int frag2Atoms[],
		int substAtoms1[],
		int substAtoms2[],
		double[][][] frag1Coords,
		double[][][] frag2Coords
	) {

		this.molecule = molecule;

		singleResult = (substAtoms2 == null || substAtoms2.length < 2);
		this.frag1Atoms = frag1Atoms;
		this.frag2Atoms = frag2Atoms;
		this.substAtoms1 = substAtoms1;
		this.substAtoms2 = substAtoms2;
		this.frag1Coords = frag1Coords;
		this.frag2Coords = frag2Coords;

		init();
	}


	/**
	 * Sized to the molecule's atom count; duplicate atom numbers collapse to a single bit.
	 */
	BitSet toBitSet(int numAtoms, int[] atoms)  {
		BitSet bs = new BitSet(numAtoms);
		for (int i=0; i<atoms.length; ++i)  {
			bs.set(atoms[i]);
		}
		return bs;
	}

	void init()  {
		connTable = molecule.getCtab();

		atomRanks = new int[connTable.length];
		molecule.getGrinv(atomRanks);

		substSet1 = toBitSet(molecule.getAtomCount(), substAtoms1);
		frag1Set = toBitSet(molecule.getAtomCount(), frag1Atoms);
		if (frag2Atoms != null) {
			frag2Set = toBitSet(molecule.getAtomCount(), frag2Atoms);
			noFrag2 = false;
		}
		// A null substAtoms2 gives an empty set, so no atom forms a group and a single result
		// follows.
		substSet2 = (substAtoms2 == null) ? new BitSet(molecule.getAtomCount())
				: toBitSet(molecule.getAtomCount(), substAtoms2);

		// find atoms requiring permutation
		int numPerm = 0;
		for (int asIdx=0; asIdx<substAtoms1.length; ++asIdx)  {
			int atomNo = substAtoms1[asIdx];
			int numOfAdj = 0; 		// number of adjacent substitutions
			for (int neiIdx =0; neiIdx<connTable[atomNo].length; ++neiIdx)  {
				int neighbour = connTable[atomNo][neiIdx];
				// check consistency
				if (frag1Set.get(neighbour) == false)
					System.err.println("Consistency error in FindSustitutions.");
				if (substSet2.get(neighbour) == true) {
					++numOfAdj;
				}
			}
			// Example: if atom 5 has neighbours 7 and 8 in substAtoms2, it counts 2 and makes one
			// group; an atom with only one such neighbour has nothing to permute.
			if (numOfAdj>1) numPerm++;
		}

		if (numPerm == 0) {
			singleResult = true;
		} else {
			currentPerm = new int[numPerm][];
			permAtoms = new int[numPerm][];
			permIterators = new PermutationIterator[numPerm];
			permGroups = new int[numPerm][];
			numPerm = 0;
			for (int asIdx=0; asIdx<substAtoms1.length; ++asIdx)  {
				int atomNo = substAtoms1[asIdx];
				int numOfAdj = 0; /* #adjucent */
				for (int neiIdx =0; neiIdx<connTable[atomNo].length; ++neiIdx)  {
					int neighbour = connTable[atomNo][neiIdx];
					if (substSet2.get(neighbour) == true) {
						++numOfAdj;
					}
				}
				if (numOfAdj>1)  {
					permAtoms[numPerm] = new int[numOfAdj];
					permIterators[numPerm] = new PermutationIterator(numOfAdj);
					// Each group starts at its iterator's first permutation, which PermIter.next
					// returns on its first call.
					currentPerm[numPerm] = permIterators[numPerm].next();

					int ap = 0;
					for (int neiIdx =0; neiIdx<connTable[atomNo].length; ++neiIdx)  {
						int neighbour = connTable[atomNo][neiIdx];
						if (substSet2.get(neighbour) == true) {
							permAtoms[numPerm][ap++] = neighbour;
						}
					}
					numPerm++;
				}
			}
			// Maps an atom number to its index in frag1Atoms, or -1 for atoms not in it. It is
			// built before any reordering, so it always refers to the original positions.
			atomIndexMap = new int[connTable.length];
			for (int termAtomIdx=0; termAtomIdx<atomIndexMap.length; ++termAtomIdx)  {
				atomIndexMap[termAtomIdx] = -1;
			}
			for (int index=0; index<frag1Atoms.length; ++index)  {
					atomIndexMap[frag1Atoms[index]] = index;
			}

			permIter = new PermIter();
			singleResult = false;
		}
	}

	/***************************************************************************/

	public class SubstFrag  {
		public int []		frag1Atoms, frag2Atoms;
		public double[][][] frag1Coords, frag2Coords;
	}


	class PermIter implements Iterator {
		boolean first = true;

		public boolean hasNext() {
			if (first) return true;
			for (int i=0; i<permIterators.length; ++i)
				if (permIterators[i].hasNext()) return true;
			return false;
		}

		/**
		 * Odometer step: find the rightmost group whose iterator still has a permutation, restart
		 * every group to its right at its first permutation, then advance that group. Callers must
		 * check hasNext first.
		 */
		public Object next()  {
			if (first)  {
				first = false;
				return currentPerm;
			}
			int last = permIterators.length-1;
			for ( ; !permIterators[last].hasNext(); --last)
				{}

			if (last != permIterators.length-1)  {
				for (int i=last+1; i<permIterators.length; ++i)  {
					permIterators[i].reset();
					currentPerm[i] = permIterators[i].next();
				}
			}

			currentPerm[last] = permIterators[last].next();
			return currentPerm;
		}

		public void remove()  {

		}
	}


	PermIter permIter;
	/**
	 * A single SubstFrag is reused, so each next returns the same object with its fields
	 * overwritten.
	 */
	SubstFrag result = new SubstFrag();
	int returnedCount = 0;

	public boolean hasNext() {
		if (singleResult == true)  {
			return 0==returnedCount;
		}
		else return permIter.hasNext();
	}

	/**
	 * Permutation values index into the group's neighbour list. For the group {7, 8} with current
	 * permutation {1, 0}, the slot that held 7 gets 8 and the slot that held 8 gets 7. The
	 * caller's frag1Atoms array is written in place, and each result is built from the original
	 * neighbour order, not from the previous result.
	 */
	public Object next() {
		if (singleResult == true)  {
			++returnedCount;
		} else {
			permIter.next();
			// reorder sustidients
			// 1st dim: stands for each group of subst partners that should permitted (same <from> atoms with permutated <to> atoms)
			for (int neiRowIdx = 0; neiRowIdx < permAtoms.length; ++neiRowIdx)  {
				for (int neiColIdx = 0; neiColIdx < permAtoms[neiRowIdx].length; ++neiColIdx)  {
					int permAtom = permAtoms[neiRowIdx][currentPerm[neiRowIdx][neiColIdx]];
					int termAtomIdx = atomIndexMap[permAtoms[neiRowIdx][neiColIdx]];
					frag1Atoms[termAtomIdx] = permAtom;

				}
			}
		}

		result.frag1Atoms = frag1Atoms;
		result.frag1Coords = frag1Coords;
		result.frag2Atoms = frag2Atoms;
		result.frag2Coords = frag2Coords;

		return result;
	}

	public void remove() {
	}

}
