/*
 * Stores a molecular graph in flat parallel arrays indexed by atom and bond number. The arrays are
 * sized by a capacity that grows by doubling, and optional per-atom property arrays are chosen by
 * bits of arrayFlags, most of them created only when a non-zero value arrives. Bonds are kept in
 * three structures that every mutator must keep in step: the endpoint and flag arrays, a
 * triangular pair-to-bond matrix, and per-atom neighbor rows with counts. loadFrom copies a
 * Molecule in and skips atoms of type 137, while toMolecule and toColoredMolecule rebuild Molecule
 * objects from the arrays. addAtom, removeAtom, addBond, removeBond and loadFrom drop the cached
 * SmoleculeGearch, so the next gearch() call rebuilds it from the current state.
 */
package beldetia.struc;

import beldetia.core.calculations.BondClassifier;
import beldetia.struc.gearch.SmoleculeGearch;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Capacity is the length of atomTypes; atomCount and bondCount mark the used prefixes, and slots
 * past them hold zero or leftover values.
 */
public class StaticMolecule implements WSmolecule, Serializable {
    public static final int MAX_ATOM_COUNT = 255;

    /**
     * Bond type codes as held in the low four bits of a bond's flags, which getBondType extracts
     * with & 0xf.
     */
    public static final byte BOND_SINGLE = 1;
    public static final byte BOND_DOUBLE = 2;
    public static final byte BOND_TRIPLE = 3;
    public static final byte BOND_NORMALIZED = 4;

    /**
     * The order fixes each name's row in queryProperties: "v" is row 0 and "H" is row 1, as found
     * by queryPropertyIndex.
     */
    public static final String[] QUERY_PROPERTY_NAME = { "v", "H" };
   
    /**
     * Read by loadFrom: when set, a per-thread BondClassifier classifies the source Molecule, and
     * ring bonds get bit 0x400 in their flags, which isRingBond tests.
     */
    private boolean perceiveRingBonds = false;

    private String name;
    
    /**
     * Bit set choosing which arrays exist or are filled: 1 bonds and neighbor lists, 2 charges, 4
     * radicals, 8 hybridization, 0x10 mass numbers, 0x20 implicit and 0x40 explicit H counts, 0x80
     * valences, 0x100 atom maps, 0x200 R-group ids, 0x400 parity, 0x800 chirality; 4095 (0xFFF)
     * sets all twelve.
     */
    private int arrayFlags;
    /**
     * Number of atom slots in use, as opposed to the capacity given by atomTypes.length.
     */
    private int atomCount;
    
    /**
     * Triangular matrix containing, for all possible atom pairs, the index of the linking bond plus one
     * (0 if the atoms are not bonded).
     */
    private short[] bondIndices;
    /**
     * Used length of each neighbors row; a row can be longer, because removeNeighbor keeps its
     * length and addNeighbor grows it one slot at a time.
     */
    private byte[] neighborCounts;
    
    /**
     * Each row contains the neighbor indices of the corresponding atom.
     */
    private short[][] neighbors;

    /**
     * bondAtoms1, bondAtoms2 and bondFlags are parallel over the first bondCount bonds; they exist
     * only when bit 1 of arrayFlags is set at allocation, and addBond needs them.
     */
    private int bondCount;
    private short[] bondAtoms1;
    private short[] bondAtoms2;
    /**
     * The low four bits hold the bond type; loadFrom adds 0x400 for ring bonds.
     */
    private int[] bondFlags;
    
    /**
     * Its length is the atom capacity that ensureCapacity compares against.
     */
    private short[] atomTypes;
    /**
     * Null until generateExtendedAtomType fills it; ensureCapacity grows it only once it exists.
     */
    private int[] extendedAtomTypes;
    /**
     * loadFrom fills rows only for atoms of type 128 or 129, and inAtomList reads them; other rows
     * stay null.
     */
    private byte[][] atomLists;
    private byte[] hybridizationStates;
    /**
     * Packs parity in bits 0-2 (getParity masks 7) and chirality in bits 3-4 (getChirality masks
     * 0x18).
     */
    private byte[] atomStereo;

    /**
     * These property arrays may be null, which the getters read as zero for every atom.
     */
    private byte[] implicitHcounts;
    private byte[] explicitHcounts;
    private byte[] valences;
    /**
     * One row per QUERY_PROPERTY_NAME entry, created by allocate at every capacity and filled by
     * loadFrom.
     */
    private byte[][] queryProperties;
    private byte[] radicals;
    private byte[] charges;
    private byte[] massnos;

    /**
     * atomMaps and rgroupIds are short, so values up to 32767 fit; sGroupIds holds symbols of
     * type-135 atoms copied by copyAtomExtras.
     */
    private short[] atomMaps;
    private short[] rgroupIds;
    private String[] sGroupIds;

    /**
     * Built on the first gearch() call and set to null by the structural mutators, so the next
     * call rebuilds it.
     */
    private SmoleculeGearch gearchCache;
    
    /**
     * One BondClassifier per thread: loadFrom calls classify and then queries isRingBond on the
     * same instance, so the classifier holds results between those calls and each thread gets its
     * own.
     */
    private static ThreadLocal bondClassifiers = new ThreadLocal() {
        @Override
        protected synchronized Object initialValue() {
            return new BondClassifier();
        }
    };

    private static BondClassifier getBondClassifier() {
        return (BondClassifier) bondClassifiers.get();
    }

    /**
     * Empty molecule with zero capacity and all twelve property bits set; the first addAtom grows
     * the arrays.
     */
    public StaticMolecule() {
        allocate(0, 0, 4095);
    }

    /**
     * The capacities are only initial sizes; ensureCapacity doubles past them.
     */
    public StaticMolecule(int atomCapacity, int bondCapacity, int arrayFlags) {
        allocate(atomCapacity, bondCapacity, arrayFlags);
    }

    /**
     * Capacity leaves out type-137 atoms because loadFrom skips them; for example, 10 source atoms
     * with 2 of type 137 allocate 8 slots.
     */
    public StaticMolecule(Molecule mol) {
        name = mol.getName();
        int pseudoCount = countPseudoAtoms(mol);
        allocate(mol.getAtomCount() - pseudoCount, mol.getBondCount(), 4095);
        loadFrom(mol);
    }

    /**
     * perceiveRingBonds must be set before loadFrom, which reads it while copying bonds.
     */
    public StaticMolecule(Molecule mol, boolean perceiveRingBonds) {
        name = mol.getName();
        int pseudoCount = countPseudoAtoms(mol);
        allocate(mol.getAtomCount() - pseudoCount, mol.getBondCount(), 4095);
        this.perceiveRingBonds = perceiveRingBonds;
        loadFrom(mol);
    }

    /**
     * Creates an empty StaticMolecule with the given capacities and flag bits.
     */
    public WSmolecule newInstance(int atomCapacity, int bondCapacity, int arrayFlags) {
        return new StaticMolecule(atomCapacity, bondCapacity, arrayFlags);
    }

    /**
     * Appends a copy of another molecule's atom and copies each property whose bit is set in this
     * molecule's arrayFlags. Zero values are not written, so an absent array keeps reading as
     * zero. Values are narrowed to byte or short, so a value of 200 stored in a byte array reads
     * back as -56.
     */
    public void addAtom(Smolecule mol, int atomIndex) {
        // Slot of the new atom, taken before addAtom increments atomCount.
        int idx = atomCount;
        addAtom(mol.getAtomType(atomIndex));
        int mask = arrayFlags;
        if ((mask & 2) != 0) {
            int charge = mol.getCharge(atomIndex);
            if (charge != 0) {
                if (charges == null) {
                    // Sized to atomTypes.length after addAtom has grown the capacity, so idx is in
                    // range.
                    charges = new byte[atomTypes.length];
                }
                charges[idx] = (byte) charge;
            }
        }
        if ((mask & 4) != 0) {
            int radical = mol.getRadical(atomIndex);
            if (radical != 0) {
                if (radicals == null) {
                    radicals = new byte[atomTypes.length];
                }
                radicals[idx] = (byte) radical;
            }
        }
        if ((mask & 8) != 0) {
            int state = mol.getHybridizationState(atomIndex);
            if (state != 0) {
                if (hybridizationStates == null) {
                    hybridizationStates = new byte[atomTypes.length];
                }
                hybridizationStates[idx] = (byte) state;
            }
        }
        if ((mask & 0x10) != 0) {
            int massno = mol.getMassno(atomIndex);
            if (massno != 0) {
                if (massnos == null) {
                    massnos = new byte[atomTypes.length];
                }
                massnos[idx] = (byte) massno;
            }
        }
        if ((mask & 0x20) != 0) {
            int hcount = mol.getImplicitHcount(atomIndex);
            if (hcount != 0) {
                if (implicitHcounts == null) {
                    implicitHcounts = new byte[atomTypes.length];
                }
                implicitHcounts[idx] = (byte) hcount;
            }
        }
        if ((mask & 0x40) != 0) {
            int hcount = mol.getExplicitHcount(atomIndex);
            if (hcount != 0) {
                if (explicitHcounts == null) {
                    explicitHcounts = new byte[atomTypes.length];
                }
                explicitHcounts[idx] = (byte) hcount;
            }
        }
        if ((mask & 0x100) != 0) {
            int atomMap = mol.getAtomMap(atomIndex);
            if (atomMap != 0) {
                if (atomMaps == null) {
                    atomMaps = new short[atomTypes.length];
                }
                atomMaps[idx] = (short) atomMap;
            }
        }
        if ((mask & 0x80) != 0) {
            int valency = mol.getValence(atomIndex);
            if (valency != 0) {
                if (valences == null) {
                    valences = new byte[atomTypes.length];
                }
                valences[idx] = (byte) valency;
            }
        }
        if ((mask & 0x200) != 0) {
            int id = mol.getRgroupId(atomIndex);
            if (id != 0) {
                if (rgroupIds == null) {
                    rgroupIds = new short[atomTypes.length];
                }
                rgroupIds[idx] = (short) id;
            }
        }
        // Parity is written first and replaces the whole stereo byte, and chirality is then ORed
        // in; the other order would lose the chirality bits.
        if ((mask & 0x400) != 0) {
            int parity = mol.getParity(atomIndex);
            if (parity != 0) {
                if (atomStereo == null) {
                    atomStereo = new byte[atomTypes.length];
                }
                atomStereo[idx] = (byte) parity;
            }
            else if (atomStereo != null) {
                atomStereo[idx] = 0;
            }
        }
        if ((mask & 0x800) != 0) {
            int chirality = mol.getChirality(atomIndex);
            if (chirality != 0) {
                if (atomStereo == null) {
                    atomStereo = new byte[atomTypes.length];
                }
                atomStereo[idx] |= (byte) chirality;
            }
            else if (atomStereo != null) {
                // Clears only the chirality bits 0x18 and keeps the parity set above.
                atomStereo[idx] &= ~0x18;
            }
        }
    }

    /**
     * Appends an atom of the given type after making room; the other arrays keep whatever they
     * already hold in that slot.
     */
    public void addAtom(int atomType) {
        ensureCapacity(atomCount + 1, bondCount);
        atomTypes[atomCount ++] = (short) atomType;
        invalidateGearch();
    }

    /**
     * Removes an atom and renumbers everything after it. Attached bonds go first through
     * removeBond; then the bond matrix, the per-atom arrays, the neighbor lists and the bond
     * endpoints shift down by one for atoms above atomIndex.
     */
    public void removeAtom(int atomIndex) {
        int oldCount = atomCount;

        // remove attached bonds
        for (int i = getNeighborCount(atomIndex) - 1;i >= 0;i --) {
            // Neighbors are taken from the end because removeBond compacts this atom's neighbor
            // row, so the lower positions stay valid while the higher ones are used up.
            int neighborIndex = getNeighbor(atomIndex, i);
            // The matrix stores the bond index plus one, hence the subtraction.
            removeBond(bondIndices[triangularIndex(atomIndex, neighborIndex)] - 1);
        }

        // shift the triangular matrix entries to close the removed atom's row and column
        for (int i = 1; i < oldCount; i ++) {
            // The removed atom's row and column are already zero once its bonds are gone, so they
            // are just skipped.
            if (i == atomIndex) {
                continue;
            }
            // Each pair (i, j) with j < i moves to its renumbered slot. New positions never exceed
            // old ones and the loop runs upward, so no unread entry is overwritten. Removing atom
            // 1 of 4 moves pair (2,0) from slot 1 to 0, (3,0) from 3 to 1, and (3,2) from 5 to 2.
            int newI = i < atomIndex ? i : i - 1;
            for (int j = 0; j < i; j ++) {
                if (j == atomIndex) {
                    continue;
                }
                int newJ = j < atomIndex ? j : j - 1;
                // Old and new slots use the same formula as triangularIndex, with the larger index
                // first.
                int oldPos = i * (i - 1) / 2 + j;
                int newPos = newI * (newI - 1) / 2 + newJ;
                if (oldPos != newPos) {
                    bondIndices[newPos] = bondIndices[oldPos];
                    // Zeroing the source leaves the vacated tail entries empty for later atoms in
                    // those positions.
                    bondIndices[oldPos] = 0;
                }
            }
        }

        removeShortElement(atomTypes, atomIndex, oldCount, 0);

        removeByteElement(neighborCounts, atomIndex, oldCount, 0);
        removeShortRow(neighbors, atomIndex, oldCount);
        // Runs over the shifted rows, oldCount - 1 of them, and lowers neighbor numbers above the
        // removed atom.
        for (int i = 0; i < oldCount - 1; i ++) {
            int neighborCount = neighborCounts[i];
            short[] neighborList = neighbors[i];
            for (int j = 0; j < neighborCount; j ++) {
                if (neighborList[j] > atomIndex) {
                    neighborList[j] -= 1;
                }
            }
        }

        // Bond endpoints are renumbered the same way; this is skipped when the bond arrays were
        // never allocated.
        if (bondAtoms1 != null) {
            for (int i = 0; i < bondCount; i ++) {
                if (bondAtoms1[i] > atomIndex) {
                    bondAtoms1[i] -= 1;
                }
                if (bondAtoms2[i] > atomIndex) {
                    bondAtoms2[i] -= 1;
                }
            }
        }

        removeIntElement(extendedAtomTypes, atomIndex, oldCount, 0);
        removeByteRow(atomLists, atomIndex, oldCount);
        removeByteElement(hybridizationStates, atomIndex, oldCount, 0);
        removeByteElement(implicitHcounts, atomIndex, oldCount, 0);
        removeByteElement(explicitHcounts, atomIndex, oldCount, 0);
        removeByteElement(valences, atomIndex, oldCount, 0);
        // Each query property row loses the atom's column.
        if (queryProperties != null) {
            for (int i = 0;i < queryProperties.length;i ++) {
                removeByteElement(queryProperties[i], atomIndex, oldCount, 0);
            }
        }
        removeByteElement(radicals, atomIndex, oldCount, 0);
        removeByteElement(charges, atomIndex, oldCount, 0);
        removeByteElement(massnos, atomIndex, oldCount, 0);
        
        removeShortElement(atomMaps, atomIndex, oldCount, 0);
        removeShortElement(rgroupIds, atomIndex, oldCount, 0);
        removeByteElement(atomStereo, atomIndex, oldCount, 0);
        removeStringElement(sGroupIds, atomIndex, oldCount);
        
        atomCount --;
        invalidateGearch();
    }

    /**
     * Appends a bond and records it in all three bond structures; needs bit 1 of arrayFlags so the
     * bond arrays exist. For a pair that is already bonded, the matrix entry is overwritten to
     * point at the new bond, and each atom gets the other as a neighbor a second time.
     */
    public void addBond(int atomIdx1, int atomIdx2, int bfl) {
        short i1 = (short) atomIdx1;
        short i2 = (short) atomIdx2;
        ensureCapacity(atomCount, bondCount + 1);
        bondAtoms1[bondCount] = i1;
        bondAtoms2[bondCount] = i2;
        // Stored as bondCount + 1 so that 0 keeps meaning unbonded; for example, the first bond
        // between atoms 0 and 2 writes 1 into slot 1.
        bondIndices[triangularIndex(i1, i2)] = (short) (bondCount + 1);
        addNeighbor(i1, i2);
        addNeighbor(i2, i1);
        bondFlags[bondCount] = bfl;
        // Explicit H counts track bonded hydrogens (type 1) when that array exists; removeBond
        // undoes the same increments.
        if (explicitHcounts != null) {
            if (atomTypes[atomIdx1] == 1) {
                explicitHcounts[atomIdx2] ++;
            }
            if (atomTypes[atomIdx2] == 1) {
                explicitHcounts[atomIdx1] ++;
            }
        }
        
        bondCount ++;
        invalidateGearch();
    }

    /**
     * Removes a bond and shifts later bonds down one index. The matrix entries of those later
     * bonds are decremented first, while bondAtoms still holds them at their old positions.
     */
    public void removeBond(int bondIdx) {
        int oldBondCount = bondCount;
        int atom1 = bondAtoms1[bondIdx];
        int atom2 = bondAtoms2[bondIdx];
        
        // update the indices of bonds after bondIdx
        for (int i = bondIdx + 1; i < oldBondCount; i ++) {
            int z = triangularIndex(bondAtoms1[i], bondAtoms2[i]);
            bondIndices[z] --;
        }

        removeShortElement(bondAtoms1, bondIdx, oldBondCount, 0);
        removeShortElement(bondAtoms2, bondIdx, oldBondCount, 0);
        // The removed pair's slot is cleared only after the shift; atom1 and atom2 were read
        // before it.
        bondIndices[triangularIndex(atom1, atom2)] = 0;
        removeIntElement(bondFlags, bondIdx, oldBondCount, 0);
        removeNeighbor(atom1, atom2);
        removeNeighbor(atom2, atom1);
        
        if (explicitHcounts != null) {
            if (atomTypes[atom1] == 1) {
                explicitHcounts[atom2] --;
            }
            if (atomTypes[atom2] == 1) {
                explicitHcounts[atom1] --;
            }
        }

        bondCount --;
        invalidateGearch();
    }

    /**
     * Appends to an atom's neighbor row and grows it by exactly one slot when full; rows from
     * allocate start with 4 slots.
     */
    private void addNeighbor(short atomIdx, short neighborIdx) {
        int oldCount = neighborCounts[atomIdx];
        short[] a = neighbors[atomIdx];
        if (oldCount == neighbors[atomIdx].length) {
            neighbors[atomIdx] = new short[oldCount + 1];
            System.arraycopy(a, 0, neighbors[atomIdx], 0, oldCount);
        }
        neighbors[atomIdx][oldCount] = neighborIdx;
        neighborCounts[atomIdx] ++;
    }

    /**
     * The length of the neighbor list is not modified.
     */
    private void removeNeighbor(int atomIdx, int neighborIdx) {
        int oldCount = neighborCounts[atomIdx];
        short[] list = neighbors[atomIdx];
  
        // Compacts the row in place, keeps order, and drops every occurrence of neighborIdx.
        int newIdx = 0;
        for (int i = 0;i < oldCount;i ++) {
            short atomIdx1 = list[i];
            if (atomIdx1 != neighborIdx) {
                list[newIdx ++] = atomIdx1;
            }
        }
        neighborCounts[atomIdx] = (byte) newIdx;
    }

    /**
     * Builds a Molecule with one MolAtom per used slot and one MolBond per bond. It copies only
     * atom types, bond flags and positive atom maps; charges and the other properties are not
     * carried over.
     */
    public Molecule toMolecule() {
        Molecule mol = new Molecule(null, atomCount, bondCount);
        MolAtom[] atoms = createAtoms(mol);

        if (atomMaps != null) {
            for (int i = 0; i < atomCount; i++) {
                if (atomMaps[i] > 0) {
                    atoms[i].setAtomMap(atomMaps[i]);
                }
            }
        }

        addBonds(mol, atoms);

        return mol;
    }

    /**
     * Converts to a Molecule and bonds a new R-group atom (type 134) to each given site atom.
     */
    public Molecule toMolecule(int[] sitePoss) {
        // A null site array falls back to the plain conversion.
        if (sitePoss == null) {
            return toMolecule();
        }
        
        int attAtms = sitePoss.length;
        Molecule mol = new Molecule(null, atomCount + attAtms, bondCount);
        MolAtom[] atoms = createAtoms(mol);
        
        addBonds(mol, atoms);

        // For example, sitePoss {2, 5} adds atom R1 bonded to atom 2 and R2 bonded to atom 5, each
        // with bond flags 1.
        for (int i = 0; i < sitePoss.length; i ++) {
             MolAtom rAtom = new MolAtom(134);
             rAtom.setRgroup(i + 1);
             mol.add(rAtom);
             mol.add(new MolBond(atoms[sitePoss[i]], rAtom, 1));
         }
        
        return mol;
    }

    /**
     * Converts to a Molecule and marks with set sequence 2 each bond whose atom pair matches one
     * of the bonds indexed by queryBinds, along with both of its atoms.
     */
    public Molecule toColoredMolecule(int[] queryBinds) {
        Molecule mol = new Molecule(null, atomCount, bondCount);
        MolAtom[] atoms = createAtoms(mol);

        for (int i = 0; i < bondCount; i ++) {
            int atom1 = bondAtoms1[i];
            int atom2 = bondAtoms2[i];
            MolBond mb;
            mol.add(mb = new MolBond(atoms[atom1], atoms[atom2], getBondFlags(i)));
            // containsBond scans all of queryBinds for each bond, so the cost grows with bondCount
            // times queryBinds.length.
            if (containsBond(atom1, atom2, queryBinds)) {
                mb.setSetSeq(2);
                mb.getAtom1().setSetSeq(2);
                mb.getAtom2().setSetSeq(2);
            }
        }
        
        return mol;
    }
    
    /**
     * Adds one MolAtom per used slot in order, so array index i is the i-th atom added; callers
     * use the returned array to bond atoms by index.
     */
    private MolAtom[] createAtoms(Molecule mol) {
        MolAtom[] atoms = new MolAtom[atomCount];
        for (int i = 0; i < atomCount; i ++) {
            MolAtom atom = atoms[i] = new MolAtom(getAtomType(i));
            mol.add(atom);
        }
        return atoms;
    }

    private void addBonds(Molecule mol, MolAtom[] atoms) {
        for (int i = 0; i < bondCount; i++) {
            int atom1Idx = bondAtoms1[i];
            int atom2Idx = bondAtoms2[i];
            mol.add(new MolBond(atoms[atom1Idx], atoms[atom2Idx], getBondFlags(i)));
        }
    }
    
    /**
     * Matches by atom pair in either orientation, so binds are compared as atom pairs, not as bond
     * numbers.
     */
    private boolean containsBond(int atom1, int atom2, int[] binds) {
        for (int i = 0;i < binds.length;i ++) {
            int b1 = getAtom1(binds[i]);
            int b2 = getAtom2(binds[i]);
            if ((b1 == atom1 && b2 == atom2) || (b1 == atom2 && b2 == atom1)) {
                return true;
            }
        }
        return false;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Changes only the type; the cached gearch and the extended types are left as they are.
     */
    public void setAtomType(int atomIdx, byte atomNo) {
        atomTypes[atomIdx] = (short) atomNo;
    }

    public final void setAtomMap(int atomIdx, int atomMap) {
        atomMaps = setShortElement(atomMaps, atomIdx, atomMap);
    }

    public void setPerceiveRingBonds(boolean doIt) {
        perceiveRingBonds = doIt;
    }

    /**
     * Fills extendedAtomTypes for every slot up to capacity, including unused slots past
     * atomCount; the values depend on the neighbor lists, so it must run after they are loaded.
     */
    public void generateExtendedAtomType(boolean countHydrogens) {
        extendedAtomTypes = new int[atomTypes.length];
        for (int i = 0; i < extendedAtomTypes.length; i++) {
            extendedAtomTypes[i] = computeExtendedAtomType(i, countHydrogens);
        }
    }

    /**
     * Packs the atom type from bit 16 and the carbon-neighbor count from bit 8. Counts of N (7), O
     * (8), H (1) and other neighbors go in 2-bit fields at bits 6, 4, 2 and 0, and any of these
     * counts of 4 or more carries into the field above. Hydrogens are not counted at all when
     * incHydrogens is false.
     */
    private int computeExtendedAtomType(int atomIdx, boolean incHydrogens) {
        int carbonCount = 0;
        int nitrogenCount = 0;
        int oxygenCount = 0;
        int hydrogenCount = 0;
        int otherCount = 0;
        int neighCount = neighborCounts[atomIdx];
        short[] neighList = neighbors[atomIdx];
        for (int i = 0; i < neighCount; i++) {
            switch (atomTypes[neighList[i]]) {
                case 1:
                    if (incHydrogens) {
                        hydrogenCount++;
                    }
                    break;
                case 6:
                    carbonCount++;
                    break;
                case 7:
                    nitrogenCount++;
                    break;
                case 8:
                    oxygenCount++;
                    break;
                default:
                    otherCount++;
                    break;
            }
        }

        int atomType = atomTypes[atomIdx];
        // For example, a carbon with two C neighbors and one O neighbor gives (6 << 16) + (2 << 8)
        // + (1 << 4) = 393216 + 512 + 16 = 393744.
        return (((((atomType << 8) + carbonCount << 2) + nitrogenCount << 2) + oxygenCount << 2) + hydrogenCount << 2) + otherCount;
    }

    /**
     * Needs atomMaps to exist; unlike setAtomMap, it does not create it.
     */
    public void clearAtomMap(int atomIdx) {
        atomMaps[atomIdx] = 0;
    }

    @Override
    public final int getAtomMap(int atomIdx) {
        return atomMaps == null ? 0 : atomMaps[atomIdx];
    }

    /**
     * Resets this molecule to empty and sets the new array flags. Property arrays whose flags are
     * dropped are cleared, or allocated if missing.
     */
    public void reset(int pmolArrayFlags) {
        // Bits set before but missing from the new flags; only their arrays are touched below.
        int toFreeFlags = arrayFlags & ~pmolArrayFlags;
        name = null;

        // Only neighbor counts and the matrix entries of current bonds are zeroed; atom types and
        // the arrays of still-set bits keep their old values until overwritten.
        Arrays.fill(neighborCounts, 0, atomCount, (byte) 0);

        // Matrix slots are cleared through the bond list, which must still hold the old bonds, so
        // this runs before bondCount is reset.
        for (int i = 0; i < bondCount; i++) {
            int atom1 = bondAtoms1[i];
            int atom2 = bondAtoms2[i];
            bondIndices[triangularIndex(atom1, atom2)] = 0;
        }

        if ((toFreeFlags & 2) != 0) {
            charges = clearByteArray(charges);
        }
        if ((toFreeFlags & 4) != 0) {
            radicals = clearByteArray(radicals);
        }
        if ((toFreeFlags & 8) != 0) {
            hybridizationStates = clearByteArray(hybridizationStates);
        }
        if ((toFreeFlags & 0x10) != 0) {
            massnos = clearByteArray(massnos);
        }
        if ((toFreeFlags & 0x20) != 0) {
            implicitHcounts = clearByteArray(implicitHcounts);
        }
        if ((toFreeFlags & 0x40) != 0) {
            explicitHcounts = clearByteArray(explicitHcounts);
        }
        if ((toFreeFlags & 0x100) != 0) {
            atomMaps = clearShortArray(atomMaps);
        }
        if ((toFreeFlags & 0x200) != 0) {
            rgroupIds = clearShortArray(rgroupIds);
        }
        // 0xc00 covers both the parity and the chirality bit, which share atomStereo.
        if ((toFreeFlags & 0xc00) != 0) {
            atomStereo = clearByteArray(atomStereo);
        }

        atomCount = 0;
        bondCount = 0;

        arrayFlags = pmolArrayFlags;
    }

    public final String getName() {
        return name;
    }

    @Override
    public final int getAtomCount() {
        return atomCount;
    }
    
    public final int getBondCount() {
        return bondCount;
    }

    @Override
    public final int getNeighborCount(int atomIdx) {
        return neighborCounts[atomIdx];
    }

    @Override
    public final int getNeighbor(int atomIdx, int neighborIdx) {
        // neighborIdx must be below getNeighborCount; entries past it are stale.
        return neighbors[atomIdx][neighborIdx];
    }

    @Override
    public final boolean areNeighbors(int atom1Idx, int atom2Idx) {
        // Reads the pair's triangular slot; for example, atoms 1 and 3 map to slot 3*2/2+1 = 4.
        return bondIndices[triangularIndex(atom1Idx, atom2Idx)] != 0;
    }

    public final int getAtom1(int bondIdx) {
        return bondAtoms1[bondIdx];
    }

    public final int getAtom2(int bondIdx) {
        return bondAtoms2[bondIdx];
    }

    public int getArrayFlags() {
        return arrayFlags;
    }

    @Override
    public final int getAtomType(int atomIdx) {
        return atomTypes[atomIdx];
    }

    /**
     * Builds the SmoleculeGearch from this molecule on first use and returns the cached one until
     * a structural change drops it.
     */
    public final Gearch gearch() {
        if (gearchCache == null) {
            regenGearch();
        }
        return gearchCache;
    }
    
    /**
     * Subclasses can override this to build the cache differently; gearch() calls it only when the
     * cache is null.
     */
    protected void regenGearch() {
        gearchCache = new SmoleculeGearch(this);
    }
    
    /**
     * Valid only after generateExtendedAtomType; before that the array is null.
     */
    public final int getExtendedAtomType(int atomIdx) {
        return extendedAtomTypes[atomIdx];
    }

    public boolean matchingExtendedAtomType(int atomIdx, int extendedAtomType) {
        return extendedAtomTypes[atomIdx] == extendedAtomType;
    }

    public final int getBondType(int bondIdx) {
        // The low four bits of the flags, matching the BOND_ constants.
        return bondFlags[bondIdx] & 0xf;
    }

    public final int getBondFlags(int bondIdx) {
        return bondFlags[bondIdx];
    }

    /**
     * Linear scan of the atom's list; the row exists only for atoms loaded with type 128 or 129.
     */
    @Override
    public final boolean inAtomList(int atomIdx, int number) {
        byte[] list = atomLists[atomIdx];
        for (int i = 0; i < list.length; i++) {
            if (list[i] == number) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the array on first use even for a zero count, unlike setCharge and the similar
     * setters.
     */
    public final void setImplicitHcount(int atomIdx, int hCount) {
        if (implicitHcounts == null) {
            implicitHcounts = new byte[atomTypes.length];
        }
        implicitHcounts[atomIdx] = (byte) hCount;
    }

    @Override
    public final int getImplicitHcount(int atomIdx) {
        return implicitHcounts != null ? implicitHcounts[atomIdx] : 0;
    }

    @Override
    public final int getImplicitHcount() {
        // Sums over used slots only.
        int sum = 0;
        if (implicitHcounts != null) {
            for (int i = 0;i < atomCount;i ++) {
                sum += implicitHcounts[i];
            }
        }
        return sum;
    }

    @Override
    public final int getExplicitHcount(int atomIdx) {
        return explicitHcounts != null ? explicitHcounts[atomIdx] : 0;
    }

    @Override
    public final int getHcount(int atomIdx) {
        return getExplicitHcount(atomIdx) + getImplicitHcount(atomIdx);
    }

    @Override
    public final int getValence(int atomIdx) {
        return valences != null ? valences[atomIdx] : 0;
    }

    public final void setValence(int atomIdx, int valency) {
        valences = setByteElement(valences, atomIdx, valency);
    }

    @Override
    public final int getHybridizationState(int atomIdx) {
        return hybridizationStates != null ? hybridizationStates[atomIdx] : 0;
    }
    
    /**
     * Writes directly, so bit 8 of arrayFlags must have created the array.
     */
    public void setHybridizationState(int atomIdx, int hybridState) {
        hybridizationStates[atomIdx] = (byte) hybridState;
    }

    @Override
    public final int getCharge(int atomIdx) {
        return charges == null ? 0 : charges[atomIdx];
    }

    public final void setCharge(int atomIdx, int charge) {
        charges = setByteElement(charges, atomIdx, charge);
    }

    @Override
    public final int getMassno(int atomIdx) {
        return massnos == null ? 0 : massnos[atomIdx];
    }

    /**
     * Stored as a byte, so numbers above 127 wrap: 200 reads back as -56.
     */
    public final void setMassno(int atomIdx, int massNumber) {
        massnos = setByteElement(massnos, atomIdx, massNumber);
    }

    @Override
    public final int getRadical(int atomIdx) {
        return radicals == null ? 0 : radicals[atomIdx];
    }

    public final void setRadical(int atomIdx, int radical) {
        radicals = setByteElement(radicals, atomIdx, radical);
    }

    /**
     * Returns -1 for equal atoms and for unbonded pairs, because the matrix holds the index plus
     * one.
     */
    public final int getBondIndex(int atom1Idx, int atom2Idx) {
        if (atom1Idx == atom2Idx) {
            return -1;
        }
        return bondIndices[triangularIndex(atom1Idx, atom2Idx)] - 1;
    }

    /**
     * Throws IllegalArgumentException for equal atoms or an unbonded pair instead of returning a
     * sentinel.
     */
    @Override
    public final int getBondType(int atom1Idx, int atom2Idx) {
        if (atom1Idx == atom2Idx) {
            throw new IllegalArgumentException("no a" + atom1Idx + "-a" + atom2Idx + " bond");
        }
        int idx = bondIndices[triangularIndex(atom1Idx, atom2Idx)];
        if (idx != 0) {
            return bondFlags[idx - 1] & 0xf;
        } else {
            throw new IllegalArgumentException("no a" + atom1Idx + "-a" + atom2Idx + " bond");
        }
    }

    /**
     * True only when the atoms are bonded and bit 0x400 is set, which loadFrom adds only with ring
     * perception on.
     */
    public final boolean isRingBond(int atom1Idx, int atom2Idx) {
        int idx = bondIndices[triangularIndex(atom1Idx, atom2Idx)];
        return (idx != 0) && ((bondFlags[idx - 1] & 0x400) != 0);
    }

    @Override
    public int getQPropAsInt(int atomIdx, String propName) {
        // Returns 0 when the rows are absent; a name not in QUERY_PROPERTY_NAME gives row -1 and
        // an ArrayIndexOutOfBoundsException.
        return queryProperties != null ? queryProperties[queryPropertyIndex(propName)][atomIdx] : 0;
    }

    @Override
    public final int getRgroupId(int atomIdx) {
        return rgroupIds == null ? 0 : rgroupIds[atomIdx];
    }

    public final void setRgroupId(int atomIdx, int id) {
        rgroupIds = setShortElement(rgroupIds, atomIdx, id);
    }

    @Override
    public final int getParity(int atomIdx) {
        return atomStereo == null ? 0 : atomStereo[atomIdx] & 7;
    }

    @Override
    public final int getChirality(int atomIdx) {
        return atomStereo == null ? 0 : atomStereo[atomIdx] & 0x18;
    }

    /**
     * The whole stereo byte, with parity and chirality bits together.
     */
    public final int getAtomStereo(int atomIdx) {
        return atomStereo == null ? 0 : atomStereo[atomIdx];
    }

    /**
     * Replaces both the parity and the chirality bits with the given value.
     */
    public void setAtomStereo(int atomIdx, int chiral) {
        atomStereo = setByteElement(atomStereo, atomIdx, chiral);
    }

    public String getSGroupId(int atomIdx) {
        return sGroupIds == null ? null : sGroupIds[atomIdx];
    }

    /**
     * Returns -1 for unknown names.
     */
    private int queryPropertyIndex(String platProperty) {
        for (int i = 0; i < QUERY_PROPERTY_NAME.length; i++) {
            if (QUERY_PROPERTY_NAME[i].equals(platProperty)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies a Molecule's atoms, properties and bonds into this molecule. Each bond is recorded
     * once, when its higher-numbered end is visited, with the lower end as atom 1.
     */
    private void loadFrom(Molecule mol) {
        int atno;
        int mask = arrayFlags;
        
        // Both constructors call this right after allocate, so the arrays start zeroed.
        atomCount = 0;
        bondCount = 0;

        // Hybridization is computed on the source before its states are read below.
        if ((mask & 8) != 0) {
            mol.calcHybridization();
        }
        
        // Classification runs before the loop so that isRingBond can answer for each bond.
        if (perceiveRingBonds) {
            getBondClassifier().classify(mol);
        }

        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            atno = atom.getAtno();
            // Destination index; it trails the source index i by the number of type-137 atoms seen
            // so far.
            short idx = (short) atomCount;
            
            // atoms of type 137 are skipped
            if (atno == 137) {
                continue;
            }
            
            addAtom(atno);
            // Types 128 and 129 carry atom lists, copied into atomLists as bytes.
            if (atno == 128 || atno == 129) {
                atomLists[idx] = new byte[atom.getList().length];
                for (int j = 0; j < atom.getList().length; j ++) {
                    atomLists[idx][j] = (byte) atom.getList()[j];
                }
            }

            // Types 134 and 135 bring R-group ids or symbols through copyAtomExtras.
            if (atno == 134 || atno == 135) {
                copyAtomExtras(mol, idx);
            }

            if ((mask & 0x100) != 0 && atom.getAtomMap() > 0) {
                atomMaps = setShortElement(atomMaps, idx, atom.getAtomMap());
            }
            // allocate created these arrays for their bits, so they are written without null
            // checks.
            if ((mask & 8) != 0) {
                hybridizationStates[idx] = (byte) atom.getHybridizationState();
            }
            if ((mask & 0x20) != 0) {
                implicitHcounts[idx] = (byte) atom.getImplicitHcount();
            }
            if ((mask & 0x40) != 0) {
                explicitHcounts[idx] = (byte) atom.getExplicitHcount();
            }
            if ((mask & 0x10) != 0) {
                massnos = setByteElement(massnos, idx, atom.getMassno());
            }
            if ((mask & 2) != 0) {
                charges = setByteElement(charges, idx, atom.getCharge());
            }
            if ((mask & 4) != 0) {
                radicals = setByteElement(radicals, idx, atom.getRadical());
            }
            if ((mask & 0x80) != 0) {
                valences = setByteElement(valences, idx, atom.getValence());
            }
            // Parity is written before chirality is ORed in, as in addAtom.
            if ((mask & 0x400) != 0) {
                int parity = mol.getParity(i);
                if (parity != 0) {
                    if (atomStereo == null) {
                        atomStereo = new byte[atomTypes.length];
                    }
                    atomStereo[idx] = (byte) parity;
                }
            }
            if ((mask & 0x800) != 0) {
                int chirality = mol.getChirality(i);
                if (chirality != 0) {
                    if (atomStereo == null) {
                        atomStereo = new byte[atomTypes.length];
                    }
                    atomStereo[idx] |= (byte) chirality;
                }
            }
            
            // Query properties are copied for every atom, whatever the mask.
            queryProperties[queryPropertyIndex("H")][idx] = (byte) atom.getQPropAsInt("H");
            queryProperties[queryPropertyIndex("v")][idx] = (byte) atom.getValenceProp();

            // Neighbor rows and bonds are loaded only with bit 1; without it the molecule has
            // atoms but no connectivity.
            if ((mask & 1) != 0) {
                int numNeigh = atom.getBondCount();
                neighborCounts[idx] = (byte) numNeigh;

                // The row is sized exactly to the source bond count; a later addNeighbor grows it
                // one slot at a time.
                neighbors[idx] = new short[numNeigh];

                for (int j = 0; j < numNeigh; j ++) {
                    MolBond bond = atom.getBond(j);
                    MolAtom neighbor = bond.getOtherAtom(atom);
                    // Bonds to type-137 atoms are not recorded; that row position keeps its
                    // initial 0.
                    if (neighbor.getAtno() == 137) {
                        continue;
                    }
                    
                    // Index in the source molecule, which equals the destination index when no
                    // type-137 atom comes before it.
                    short neighIdx = (short) mol.indexOf(neighbor);
                    neighbors[idx][j] = neighIdx;

                    // Each bond is met from both ends; only the visit from the higher index
                    // records it, so it is stored once, with the lower index as atom 1.
                    if (idx > neighIdx) {
                        int flags = bond.getFlags();
                        if (perceiveRingBonds && getBondClassifier().isRingBond(neighIdx, idx)) {
                            flags |= 0x400;
                        }
                        // The matrix entry can be set before ensureCapacity because the matrix is
                        // sized by atom capacity, not bond capacity.
                        bondIndices[triangularIndex(neighIdx, idx)] = (short) (bondCount + 1);
                        ensureCapacity(atomCount, bondCount + 1);
                        
                        bondAtoms1[bondCount] = neighIdx;
                        bondAtoms2[bondCount] = idx;
                        bondFlags[bondCount] = flags;
                        bondCount ++;
                    }
                }
            }
        }

        invalidateGearch();
    }
    
    private void invalidateGearch() {
        gearchCache = null;
    }
    
    /**
     * Writes a value and creates the array, sized to capacity, only for a non-zero value; a zero
     * written into a null array does nothing, and the getters already read that as 0.
     */
    private byte[] setByteElement(byte[] a, int idx, int val) {
        if (val == 0) {
            if (a != null) {
                a[idx] = 0;
            }
            return a;
        } else {
            if (a == null) {
                // neighbors.length equals atomTypes.length because allocate and ensureCapacity
                // size both together.
                a = new byte[neighbors.length];
            }
            a[idx] = (byte) val;
            return a;
        }
    }
    
    private short[] setShortElement(short[] a, int idx, int val) {
        if (val == 0) {
            if (a != null) {
                a[idx] = 0;
            }
            return a;
        } else {
            if (a == null) {
                a = new short[neighbors.length];
            }
            a[idx] = (short) val;
            return a;
        }
    }

    /**
     * Zeros the used prefix of an existing array, or returns a new zeroed array of capacity size
     * when it is null.
     */
    private byte[] clearByteArray(byte[] a) {
        if (a != null) {
            Arrays.fill(a, 0, atomCount, (byte) 0);
            return a;
        }
        return new byte[atomTypes.length];
    }

    private short[] clearShortArray(short[] a) {
        if (a != null) {
            Arrays.fill(a, 0, atomCount, (short) 0);
            return a;
        }
        return new short[atomTypes.length];
    }

    /**
     * Reads the source atom at atomIdx and stores its R-group id (type 134) or symbol (type 135)
     * at the same index; arrays created here are sized to the source atom count.
     */
    private void copyAtomExtras(Molecule mol, int atomIdx) {
        MolAtom atom = mol.getAtom(atomIdx);
        int atno = atom.getAtno();
        if (atno == 134) {
            if (rgroupIds == null) {
                rgroupIds = new short[mol.getAtomCount()];
            }
            rgroupIds[atomIdx] = (short) atom.getRgroup();
        } else if (atno == 135) {
            if (sGroupIds == null) {
                sGroupIds = new String[mol.getAtomCount()];
            }
            sGroupIds[atomIdx] = atom.getSymbol();
        }
    }

    /**
     * Slot of an unordered pair in the strictly lower triangle: with i the larger index and j the
     * smaller, i*(i-1)/2 + j, so pairs (1,0), (2,0), (2,1), (3,0) take slots 0, 1, 2, 3. Equal
     * indices land on the slot of pair (i+1, 0), so callers guard them, as getBondIndex does.
     */
    private int triangularIndex(int atom1Idx, int atom2Idx) {
        return atom1Idx > atom2Idx ? atom1Idx * (atom1Idx - 1) / 2 + atom2Idx : atom2Idx * (atom2Idx - 1) / 2 + atom1Idx;
    }

    /**
     * Counts type-137 atoms, which loadFrom skips, so the constructors reserve no slots for them.
     */
    private int countPseudoAtoms(Molecule mol) {
        int count = 0;
        for (int i = 0; i < mol.getAtomCount(); i ++) {
            count += (mol.getAtom(i).getAtno() == 137) ? 1 : 0;
        }
        return count;
    }

    /**
     * Creates fresh arrays for the given capacity. Charges, radicals, mass numbers, atom maps,
     * R-group ids, stereo and sGroupIds are not created here and appear when a non-zero value is
     * first written.
     */
    private void allocate(int atomCapacity, int bondCapacity, int arrayFlags) {
        this.arrayFlags = arrayFlags;
        atomCount = 0;
        bondCount = 0;
        // The matrix needs n*(n-1)/2 slots, so 4 atoms need 6; capacity 0 or 1 gives an empty
        // matrix.
        bondIndices = new short[atomCapacity * (atomCapacity - 1) / 2];
        neighborCounts = new byte[atomCapacity];
        // Each row starts with 4 slots, which addNeighbor grows as needed.
        neighbors = new short[atomCapacity][4];
        atomTypes = new short[atomCapacity];
        atomLists = new byte[atomCapacity][];
        implicitHcounts = (arrayFlags & 0x20) != 0 ? new byte[atomCapacity] : null;
        explicitHcounts = (arrayFlags & 0x40) != 0 ? new byte[atomCapacity] : null;
        hybridizationStates = (arrayFlags & 8) != 0 ? new byte[atomCapacity] : null;
        valences = (arrayFlags & 0x80) != 0 ? new byte[atomCapacity] : null;
        queryProperties = new byte[QUERY_PROPERTY_NAME.length][atomCapacity];
        if ((arrayFlags & 1) != 0) {
            bondAtoms1 = new short[bondCapacity];
            bondAtoms2 = new short[bondCapacity];
            bondFlags = new int[bondCapacity];
        }
        else {
            bondAtoms1 = null;
            bondAtoms2 = null;
            bondFlags = null;
        }
    }

    /**
     * Grows to twice the required size: the first atom added to an empty molecule gives capacity 2
     * and a 1-slot matrix, and the third gives 6 atoms and 15 slots. Matrix entries are copied to
     * the same positions, which stays correct because a pair's slot depends only on its indices,
     * not on capacity.
     */
    private void ensureCapacity(int atomCapacityMin, int bondCapacityMin) {
        if (atomCapacityMin > atomTypes.length) {
            int atomCapacity = 2 * atomCapacityMin;
            bondIndices = growShortArray(bondIndices, atomCapacity * (atomCapacity - 1) / 2);
            neighborCounts = growByteArray(neighborCounts, atomCapacity);
            neighbors = growShortRows(neighbors, atomCapacity, 4);
            atomTypes = growShortArray(atomTypes, atomCapacity);
            atomLists = growByteRows(atomLists, atomCapacity);
            implicitHcounts = growByteArray(implicitHcounts, atomCapacity);
            explicitHcounts = growByteArray(explicitHcounts, atomCapacity);
            hybridizationStates = growByteArray(hybridizationStates, atomCapacity);
            valences = growByteArray(valences, atomCapacity);
            // Keeps one row per query property and resizes each row's columns.
            queryProperties = resizeByteRows(queryProperties, atomCapacity);
            extendedAtomTypes = growIntArray(extendedAtomTypes, atomCapacity);
            radicals = growByteArray(radicals, atomCapacity);
            charges = growByteArray(charges, atomCapacity);
            massnos = growByteArray(massnos, atomCapacity);
            atomMaps = growShortArray(atomMaps, atomCapacity);
            rgroupIds = growShortArray(rgroupIds, atomCapacity);
            atomStereo = growByteArray(atomStereo, atomCapacity);
            sGroupIds = growStringArray(sGroupIds, atomCapacity);
        }
        // Bond arrays grow only when they exist, that is, when bit 1 of arrayFlags was set at
        // allocation.
        if (bondFlags != null && bondCapacityMin > bondFlags.length) {
            int bondCapacity = 2 * bondCapacityMin;
            bondAtoms1 = growShortArray(bondAtoms1, bondCapacity);
            bondAtoms2 = growShortArray(bondAtoms2, bondCapacity);
            bondFlags = growIntArray(bondFlags, bondCapacity);
        }
    }

    public MPropertyContainer properties() {
        // No property container is kept, so callers always get null.
        return null;
    }

    /**
     * Prints to standard output the full atom-by-atom matrix of stored values (bond index plus
     * one, 0 for none, 0 on the diagonal), then each neighbor list and the atom types.
     */
    public void dump() {
        System.out.println("name = " + name);
        
        int ac = atomCount;
        for (int i = 0;i < ac;i ++) {
            for (int j = 0;j < ac;j ++) {
                if (i == j) {
                    System.out.print("0 ");
                }
                else {
                    System.out.print(bondIndices[triangularIndex(i, j)] + " ");
                }
            }
            System.out.println();
        }
        System.out.println();
        
        System.out.println("bondCount = " + bondCount);
        
        for (int i = 0;i < ac;i ++) {
            for (int j = 0;j < neighborCounts[i];j ++) {
                System.out.print(neighbors[i][j] + ", ");
            }
            System.out.println();
        }
        System.out.println();
        
        for (int i = 0;i < ac;i ++) {
            System.out.print(atomTypes[i] + ", ");
        }
    }

    /**
     * Copies into a longer array; a null array stays null, so absent optional properties stay
     * absent.
     */
    private static int[] growIntArray(int[] a, int newLength) {
        if (a != null) {
            int[] b = new int[newLength];
            System.arraycopy(a, 0, b, 0, a.length);
            return b;
        } else {
            return null;
        }
    }

    private static short[] growShortArray(short[] a, int newLength) {
        if (a != null) {
            short[] b = new short[newLength];
            System.arraycopy(a, 0, b, 0, a.length);
            return b;
        } else {
            return null;
        }
    }

    private static byte[] growByteArray(byte[] a, int newLength) {
        if (a != null) {
            byte[] b = new byte[newLength];
            System.arraycopy(a, 0, b, 0, a.length);
            return b;
        } else {
            return null;
        }
    }

    private static String[] growStringArray(String[] a, int newLength) {
        if (a != null) {
            String[] b = new String[newLength];
            System.arraycopy(a, 0, b, 0, a.length);
            return b;
        } else {
            return null;
        }
    }

    /**
     * Existing rows are copied into new arrays of their own length, and null rows stay null; new
     * slots get rows of columnsToAllocate entries unless it is negative.
     */
    private static short[][] growShortRows(short[][] a, int newLength, int columnsToAllocate) {
        short[][] b;
        if (a != null) {
            b = new short[newLength][];
            for (int i = 0; i < a.length; i++) {
                if (a[i] != null) {
                    int rowLen = a[i].length;
                    b[i] = new short[rowLen];
                    System.arraycopy(a[i], 0, b[i], 0, rowLen);
                }
            }
            if (columnsToAllocate >= 0) {
                for (int i = a.length; i < newLength; i++) {
                    b[i] = new short[columnsToAllocate];
                }
            }
            return b;
        }
        return null;
    }

    /**
     * Like growShortRows, but slots past the old length are left null.
     */
    private static byte[][] growByteRows(byte[][] a, int newLength) {
        byte[][] b;
        if (a != null) {
            b = new byte[newLength][];
            for (int i = 0; i < a.length; i++) {
                if (a[i] != null) {
                    int rowLen = a[i].length;
                    b[i] = new byte[rowLen];
                    System.arraycopy(a[i], 0, b[i], 0, rowLen);
                }
            }
            return b;
        }
        return null;
    }

    /**
     * Unlike the grow helpers, keeps the row count and changes every row's length to len.
     */
    private static byte[][] resizeByteRows(byte[][] a, int len) {
        if (a != null) {
            byte[][] b = new byte[a.length][len];
            for (int i = 0; i  < a.length; i ++) {
                System.arraycopy(a[i], 0, b[i], 0, a[i].length);
            }
            return b;
        }
        return null;
    }

    /**
     * Shifts the elements after idx one place left within the first len entries and writes padVal
     * into the freed last slot; null arrays are ignored.
     */
    private static void removeIntElement(int[] a, int idx, int len, int padVal) {
        if (a != null) {
            System.arraycopy(a, idx + 1, a, idx, len - idx - 1);
            a[len - 1] = padVal;
        }
    }

    private static void removeShortElement(short[] a, int idx, int len, int padVal) {
        if (a != null) {
            System.arraycopy(a, idx + 1, a, idx, len - idx - 1);
            a[len - 1] = (short) padVal;
        }
    }

    /**
     * The same shift applied to rows; the freed last row becomes null.
     */
    private static void removeShortRow(short[][] a, int idx, int len) {
        if (a != null) {
            System.arraycopy(a, idx + 1, a, idx, len - idx - 1);
            a[len - 1] = null;
        }
    }

    private static void removeByteElement(byte[] a, int idx, int len, int padVal) {
        if (a != null) {
            System.arraycopy(a, idx + 1, a, idx, len - idx - 1);
            a[len - 1] = (byte) padVal;
        }
    }

    private static void removeByteRow(byte[][] a, int idx, int len) {
        if (a != null) {
            System.arraycopy(a, idx + 1, a, idx, len - idx - 1);
            a[len - 1] = null;
        }
    }

    private static void removeStringElement(String[] a, int idx, int len) {
        if (a != null) {
            System.arraycopy(a, idx + 1, a, idx, len - idx - 1);
            a[len - 1] = null;
        }
    }
}
