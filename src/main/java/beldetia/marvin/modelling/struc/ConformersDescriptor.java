/*
 * Keeps the 3D conformers of a molecule as a molecule property, split by disconnected fragment:
 * coordinates are held per atom as [atom][conformer][xyz], and energies per fragment as
 * [fragment][conformer]. A descriptor built from a source molecule records its atomic numbers,
 * bonds and fragment maps; storeResults then fills each fragment, and storeInSourceStructure
 * attaches it under CONFDESCPROPKEY. On retrieval, checkStructure compares the stored topology and
 * interatomic distances with a molecule before writeCoords places the chosen conformers into
 * clones. toString and the String constructor share a newline-separated text form, so that
 * property survives export and import.
 */
package beldetia.marvin.modelling.struc;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * Property value whose fields stay consistent only while atom and fragment indices follow the
 * source molecule's atom order and its findFrags order.
 */
public class ConformersDescriptor extends beldetia.struc.MProp {

	// Clean3DConformersDescriptor ~ both by export and by import
	public final static String CONFDESCPROPKEY = "Clean3DConformersDescriptor";

	// conformers
	double[][] energy;
	/**
	 * Indexed by global atom, not by fragment: coords[atom][conformer][xyz]. Each atom has as many
	 * conformers as its fragment.
	 */
	double[][][] coords;

	// molecule topology: atomic numbers, bond types, bond atoms
	int[] atomNumbers, bondTypes;
	/**
	 * bondAtoms[0][b] and bondAtoms[1][b] are the atom indices of bond b's two ends.
	 */
	int[][] bondAtoms;

	// source molecule
	Molecule srcmol;

	// fragments of the source molecule
	SelectionMolecule[] frags;
	int[] atomToFrag; // atomindex => fragindex
	int[][] fragToAtoms; // fragindex => [] of atomindices


	// helper functions for init constructor
	public static int[] calcAnumArray(Molecule mol)
	{
		int[] anumArray = new int[mol.getAtomCount()];
		for(int i=0; i<mol.getAtomCount();i++)
			anumArray[i] = mol.getAtom(i).getAtno();
		return anumArray;
	}


	/**
	 * Builds and attaches a descriptor from whole-molecule conformers whose atom j must be atom j
	 * of srcmol. An empty conf array fails at conf[0].
	 */
	public static ConformersDescriptor createAndStoreDescriptor(Molecule srcmol, Molecule[] conf)
	{
		int cc = conf.length; // conformer count

		// Read energies
		double[] energy = new double[cc];
		for(int i=0; i<cc; i++)
		{
			try {
				// An energy that is missing or unparsable is only reported, and its slot stays
				// 0.0.
				energy[i] = Double.parseDouble(conf[i].getProperty("ENERGY"));
			} catch(Exception e) {
				System.err.println("Problem parsing energy for conformer " + i);
			}
		}

		int ac = conf[0].getAtomCount(); // atom count
		double[][][] coords = new double[cc][ac][3];
		for(int i=0; i<cc; i++)
		{
			if(conf[i].getAtomCount() != ac) throw new IndexOutOfBoundsException("Atom count mismatch.");
			for(int j=0; j<ac; j++)
			{
				MolAtom a = conf[i].getAtom(j);
				coords[i][j][0] = a.getX();
				coords[i][j][1] = a.getY();
				coords[i][j][2] = a.getZ();
			}
		}
		return createAndStoreConformersDescriptor(srcmol, coords, energy);
	}



	/**
	 * Splits whole-molecule coordinates [conformer][atom][xyz] into per-fragment blocks and stores
	 * them. Every fragment gets the same conformer count cc.
	 */
	public static ConformersDescriptor createAndStoreConformersDescriptor(Molecule srcmol, double[][][] coords, double[] energy)
	{
		if(coords.length != energy.length) throw new IndexOutOfBoundsException("Conformer count mismatch.");
		int cc = coords.length; // conformer count
		int ac = coords[0].length; // atom count

		for(int i=0; i<cc; i++) if(coords[i].length != ac) throw new IndexOutOfBoundsException("Atom count mismatch.");

		ConformersDescriptor cd = new ConformersDescriptor(srcmol);

		SelectionMolecule[] frags = cd.getFrags();
		int[][] fragToAtoms = cd.getFragToAtoms();

		for(int i=0; i<frags.length; i++)
		{
			// The whole-molecule energies go to the first fragment and the other fragments get
			// zeros, so the sum in writeCoords counts each energy once. With two fragments and
			// conformer 3 at energy 5.2, fragment 0 gets 5.2 and fragment 1 gets 0.0, which sum to
			// 5.2.
			double[] elocal = (i==0) ? energy : new double[cc];
			double[][][] clocal = new double[cc][fragToAtoms[i].length][3];
			for(int j=0; j<cc; j++)
			{
				for(int k=0; k<fragToAtoms[i].length; k++)
				{
					for(int l=0; l<3; l++)
					{
						// fragToAtoms[i][k] turns the fragment-local atom k back into its global
						// index, to read from the whole-molecule array.
						clocal[j][k][l] = coords[j][fragToAtoms[i][k]][l];
					}
				}
			}
			cd.storeResults(i, clocal, elocal);
		}

		cd.storeInSourceStructure();
		return cd;
	}

	public static int[][] calcBatArray(Molecule mol)
	{
		int[][] batArray = new int[2][mol.getBondCount()];
		for(int i=0; i<mol.getBondCount();i++)
		{
			batArray[0][i] = mol.indexOf(mol.getBond(i).getAtom1());
			batArray[1][i] = mol.indexOf(mol.getBond(i).getAtom2());
		}
		return batArray;
	}

	public static int[] calcBdescArray(Molecule mol)
	{
		int[] bdescArray = new int[mol.getBondCount()];
		for(int i=0; i<mol.getBondCount();i++)
		{
			int bdesc = 0;
			// Maps types 1, 2, 3 and 4 to bits 1, 2, 4 and 8; any other type becomes 16.
			bdesc = (mol.getBond(i).getType() == 1) ? 1:
						(mol.getBond(i).getType() == 2) ? 2:
							(mol.getBond(i).getType() == 3) ? 4:
								(mol.getBond(i).getType() == 4) ? 8:16;
			bdescArray[i] = bdesc;
		}
		return bdescArray;
	}

	/**
	 * Rebuilds a bare molecule from the stored atomic numbers and bonds only. The atoms get no
	 * coordinates until writeCoords fills them.
	 */
	public Molecule constructTopology() {
		Molecule mol = new Molecule();
		for(int i=0; i<atomNumbers.length; i++) {
			mol.add(new MolAtom(atomNumbers[i]));
		}
		for(int i=0; i<bondTypes.length; i++) {
			int btype = 1;
			// Reverses calcBdescArray. Codes other than 1, 2, 4 and 8, including 16, fall through
			// to type 1.
			switch(bondTypes[i]) {
				case 1: btype = 1; break;
				case 2: btype = 2; break;
				case 4: btype = 3; break;
				case 8: btype = 4; break;
			}
			MolAtom a1 = mol.getAtom(bondAtoms[0][i]);
			MolAtom a2 = mol.getAtom(bondAtoms[1][i]);
			mol.add(new MolBond(a1, a2, btype));
		}
		return mol;
	}


	public double[][][] getCoords() {
		return coords;
	}
	public void setCoords(double[][][] coords) {
		this.coords = coords;
	}

	public void setEnergy(double[][] energy) {
		this.energy = energy;
	}
	public double[][] getEnergy() {
		return energy;
	}

	public int[] getAtomToFrag() {
		return atomToFrag;
	}
	public int[][] getFragToAtoms() {
		return fragToAtoms;
	}



	// helper functions for init constructor
	public static int[][] calcFragToAtoms(Molecule mol)
	{
		// Lists each fragment's global atom indices in the order findFrags returns them. The
		// constructor calls findFrags separately for frags and for this, and storeResults uses the
		// two together by fragment index, so both calls must give the same order.
		SelectionMolecule[] frags = mol.findFrags();
		int[][] fragToAtoms = new int[frags.length][];
		for(int i=0; i<frags.length; i++)
		{
			fragToAtoms[i] = new int[frags[i].getAtomCount()];
			for(int j=0; j<frags[i].getAtomCount();j++)
				fragToAtoms[i][j] = mol.indexOf(frags[i].getAtom(j));
		}
		return fragToAtoms;
	}

	/**
	 * Inverse of fragToAtoms. An atom that no fragment lists keeps the default 0.
	 */
	public static int[] calcAtomToFrag(Molecule mol, int[][] fragToAtoms)
	{
		int[] atomToFrag = new int[mol.getAtomCount()];
		for(int i=0; i<fragToAtoms.length;i++)
		{
			for(int j=0;j<fragToAtoms[i].length;j++)
				atomToFrag[fragToAtoms[i][j]] = i;
		}
		return atomToFrag;
	}

	/**
	 * Constructor of an empty descriptor
	 * @param srcmol
	 */
	public ConformersDescriptor(Molecule srcmol) {
		super();
		this.srcmol = srcmol;


		this.atomNumbers = calcAnumArray(srcmol);
		this.bondAtoms = calcBatArray(srcmol);
		this.bondTypes = calcBdescArray(srcmol);
		this.frags = this.srcmol.findFrags();

		this.fragToAtoms = calcFragToAtoms(srcmol);
		this.atomToFrag = calcAtomToFrag(srcmol, fragToAtoms);
		// Until storeResults runs for a fragment, its energy row and its atoms' coords rows stay
		// null.
		energy = new double[frags.length][];
		coords = new double[srcmol.getAtomCount()][][];
	}

	public SelectionMolecule[] getFrags()
	{
		return frags;
	}

	/**
	 * Wraps a single conformer as a one-element batch.
	 */
	public void storeResults(int fragidx, double[][] coords, double energy_)
	{
		storeResults(fragidx, new double[][][]{coords}, new double[]{energy_});
	}

	/**
	 * Replaces every stored conformer of one fragment. coords is [conformer][local atom][xyz] in
	 * fragToAtoms[fragidx] order, and energy_ has one entry per conformer.
	 */
	public void storeResults(int fragidx, double[][][] coords, double[] energy_)
	{
		// fill up the component of the conformers and energy arrays
		int conformerCount = energy_.length;
		int atomCount = frags[fragidx].getAtomCount();

		if(conformerCount != coords.length) throw new IndexOutOfBoundsException("Conformer count mismatch");
		energy[fragidx] = new double[conformerCount];
		for(int j=0; j<atomCount; j++) {
			// The fragment's atoms are reallocated before copying, so an earlier, longer conformer
			// list does not survive.
			this.coords[fragToAtoms[fragidx][j]] = new double[conformerCount][3];
		}

		// for all conformers...
		for(int i=0; i<conformerCount; i++)
		{
			energy[fragidx][i] = energy_[i];

			// Checked inside the loop, after this conformer's energy has been written, so a
			// mismatch throws with the fragment partly overwritten.
			if(coords[i].length != atomCount) throw new IndexOutOfBoundsException("Atom count mismatch");

			// transform atom index, set coords
			for(int j=0; j<atomCount; j++)
			{
				for(int k=0; k<3; k++)
				{
					this.coords[fragToAtoms[fragidx][j]][i][k] = coords[i][j][k];
				}
			}
		}
	}

	// helper functions for check
	public static boolean cmpIntArray(int[] a, int[] b)
	{
		// Null arguments or different lengths count as unequal; no exception is thrown.
		if(a==null || b==null || a.length != b.length) return false;
		for(int i=0;i<a.length;i++) if(a[i]!=b[i]) return false;
		return true;
	}
	public static boolean cmpDoubleArray(double[] a, double[] b, double tol)
	{
		if(a==null || b==null || a.length != b.length) return false;
		for(int i=0;i<a.length;i++) if(Math.abs(a[i]-b[i])>tol) return false;
		return true;
	}
	public static boolean cmpIntIntArray(int[][] a, int[][] b)
	{
		if(a==null || b==null || a.length != b.length) return false;
		for(int i=0;i<a.length;i++)
		{
			if(a[i]==null || b[i]==null || a[i].length != b[i].length) return false;
			for(int j=0;j<a[i].length; j++) if(a[i][j]!=b[i][j]) return false;
		}
		return true;
	}


	/**
	 * Cheap integer comparisons run first and return on the first mismatch. The costly distance
	 * check runs only once the topology agrees.
	 */
	public boolean checkStructure(Molecule mol, double tol, boolean verbose)
	{
		// Check all arrays: if all of them are good, we assume that the descriptor matches
		if(verbose)	System.err.println("        Checking anum");
		if(!cmpIntArray(this.atomNumbers, calcAnumArray(mol)))
		{
			if(verbose)	System.err.println("        mismatch");
			return false;
		}

		if(verbose)	System.err.println("        Checking fragToAtom");
		if(!cmpIntIntArray(this.fragToAtoms, calcFragToAtoms(mol)))
		{
			if(verbose)	System.err.println("        mismatch");
			return false;
		}

		if(verbose)	System.err.println("        Checking atomToFrag");
		// Uses the stored fragToAtoms, which by this point has matched the molecule's own, with
		// the molecule's atom count.
		if(!cmpIntArray(this.atomToFrag, calcAtomToFrag(mol, fragToAtoms)))
		{
			if(verbose)	System.err.println("        mismatch");
			return false;
		}

		if(verbose)	System.err.println("        Checking bat");
		if(!cmpIntIntArray(this.bondAtoms, calcBatArray(mol)))
		{
			if(verbose)	System.err.println("        mismatch");
			return false;
		}


		if(verbose)	System.err.println("        Checking bdesc");
		if(!cmpIntArray(this.bondTypes, calcBdescArray(mol)))
		{
			if(verbose)	System.err.println("        mismatch");
			return false;
		}


		if(verbose)	System.err.println("        Checking coordinates");

		// every fragment needs at least one conformer matching the molecule's interatomic distances
		boolean all = true;
		// Each fragment passes if any one of its conformers matches all pairwise distances of the
		// molecule's current coordinates. Distances don't change under rotation or translation, so
		// a conformer that was only moved still passes. tol is applied directly to the V.dot
		// values; the square root is taken only for the message.
		for(int i=0; i<fragToAtoms.length;i++)
		{
			boolean ok = false;
			// The conformer count comes from the fragment's first atom, since all its atoms share
			// it. A single-atom fragment has no pairs, so its first conformer passes; a fragment
			// with no conformers fails.
			int conformerCount = coords[fragToAtoms[i][0]].length;
			int atomCount = fragToAtoms[i].length;
			for(int j=0; j<conformerCount && !ok;j++)
			{
				ok = true;
				for(int k=0; k<atomCount && ok; k++)
				{
					int atomIdx1 = fragToAtoms[i][k];
					MolAtom a1 = mol.getAtom(atomIdx1);
					for(int l=k+1; l<atomCount && ok; l++)
					{
						int atomIdx2 = fragToAtoms[i][l];
						MolAtom a2 = mol.getAtom(atomIdx2);

						double cd = V.dot(V.minus(coords[atomIdx1][j], coords[atomIdx2][j]));
						double md = V.dot(V.minus(new double[]{a1.getX(), a1.getY(), a1.getZ()}, new double[]{a2.getX(), a2.getY(), a2.getZ()}));
						if(Math.abs(md-cd)>tol)
						{
							ok = false;
							if(verbose)	System.err.println("          Frag#" + i + " conf#" + j + "  failed on distance " + atomIdx1 + "-" + atomIdx2 + " (" + Math.sqrt(cd) + "-" + Math.sqrt(md) + ")");
						}
					}
				}
			}
			all = (ok && all);
			// Stops at the first fragment that fails, because the result can no longer become
			// true.
			if(!all) break;
		}

		return all;
	}

	// helper functions for import to molecule
	public static ConformersDescriptor getConformersDescriptor(beldetia.struc.Molecule mol, boolean checkCompabilility)
	{
		// Read properties, if no descriptor present, return
		MProp confdescProp = mol.properties().get(CONFDESCPROPKEY);
		// A missing key, or a value of another class, means no descriptor. When checked, a failed
		// match at tolerance 0.01 also removes the property.
		if(confdescProp == null) return null;
		if(! ConformersDescriptor.class.isInstance(confdescProp)) return null;

		ConformersDescriptor cd = (ConformersDescriptor)confdescProp;

		if(checkCompabilility) {
			if(!cd.checkStructure(mol, 0.01, false))
			{
				invalidate(mol);
				return null;
			}
		}

		return cd;
	}


	/**
	 * Appends to the file rather than overwriting it. conformer -1 writes every conformer of the
	 * fragment; any other value writes only that one, through a single pass of the do-while.
	 */
	public void writeConformer(String filename, int frag, int conformer)
	{
		String format = "sdf";
		beldetia.struc.Molecule mol = new beldetia.struc.Molecule();
		frags[frag].clonecopy(mol);
		mol.setDim(3);

		try
		{
			PrintStream ps = new PrintStream(new FileOutputStream(filename, true));

			// conformer == -1 writes all conformers of the fragment
			int i = (conformer==-1) ? 0 : conformer;
			do
			{
				for(int j=0; j<mol.getAtomCount();j++)
				{
					// The clone's atom j is fragment-local atom j, mapped to its global row
					// through fragToAtoms.
					double[] c = coords[fragToAtoms[frag][j]][i];
					mol.getAtom(j).setXYZ(c[0], c[1], c[2]);
				}
				ps.print(mol.toFormat(format));
				i++;
			}
			while(conformer==-1 && i<getConformersCount(frag));
		}
		catch (Exception e)
		{
			System.err.println("Exception " + e.getMessage());
			e.printStackTrace();
		}
	}



	/**
	 * Looks up the stored descriptor without comparing it to the molecule.
	 */
	private static ConformersDescriptor retrieveConformersDescriptor(beldetia.struc.Molecule mol, boolean verbose)
	{
		if(verbose) System.err.println("retrieveConformersDescriptor()");
		MProp confdescProp = mol.properties().get(CONFDESCPROPKEY);
		if(confdescProp == null) {
			if(verbose) System.err.println("   no descriptor, exiting");
			return null;
		}
		if(! ConformersDescriptor.class.isInstance(confdescProp)) {
			if(verbose) System.err.println("   corrupt descriptor, exiting");
			return null;
		}

		return (ConformersDescriptor)confdescProp;
	}

	public static boolean checkConformersDescriptor(Molecule mol, boolean verbose) {
		ConformersDescriptor cd = retrieveConformersDescriptor(mol, verbose);
		if(cd == null) return false;
		return cd.checkStructure(mol, 0.01, verbose);
	}

	public static boolean checkDescriptorPresence(Molecule mol, boolean verbose) {
		ConformersDescriptor cd = retrieveConformersDescriptor(mol, verbose);
		return (cd != null);
	}


	/**
	 * Builds one molecule per conformer of the largest fragment from the stored topology alone.
	 * The other fragments keep conformer 0, because fragsel starts at zeros.
	 */
	public static Molecule[] constructConformers(Molecule mol) {
		ConformersDescriptor cd = retrieveConformersDescriptor(mol, false);

		if(cd==null) return null;

		int mfrag = 0;
		int[][] fta = cd.getFragToAtoms();
		for(int i=1; i<fta.length;i++) {
			// Picks the fragment with the most atoms, and on a tie the one with more conformers.
			// With fragments of 12 and 3 atoms, the 12-atom one is chosen; if it has 5 conformers,
			// 5 molecules result.
			mfrag = (fta[i].length > fta[mfrag].length || (fta[i].length == fta[mfrag].length && cd.getConformersCount(i) > cd.getConformersCount(mfrag)))?i:mfrag;
		}

		int conformerCount = cd.getConformersCount(mfrag);
		int[] fragsel = new int[fta.length];
		Molecule[] ret = new Molecule[conformerCount];

		Molecule skeleton = cd.constructTopology();
		if(skeleton==null) return null;

		for(int i=0;i<conformerCount;i++) {
			Molecule conf = (Molecule)skeleton.clone();
			fragsel[mfrag] = i;
			cd.writeCoords(conf, fragsel, true, true);
			ret[i] = conf;
		}
		return ret;

	}

	/**
	 * Like constructConformers, but first verifies the descriptor against mol and drops it on
	 * mismatch, and clones mol itself so the copies keep its properties.
	 */
	public static Molecule[] getConformers(beldetia.struc.Molecule mol, boolean verbose)
	{
		if(verbose) System.err.println("getConformers()");
		ConformersDescriptor cd = retrieveConformersDescriptor(mol, verbose);

		if(cd==null)	return null;

		if(verbose) System.err.println("   checking descriptor");
		if(!cd.checkStructure(mol, 0.01, verbose))
		{
			if(verbose) System.err.println("       check failed, invalidate and exit");
			invalidate(mol);
			return null;
		}

		int mfrag = 0;
		int[][] fta = cd.getFragToAtoms();
		for(int i=1; i<fta.length;i++) {
			mfrag = (fta[i].length > fta[mfrag].length || (fta[i].length == fta[mfrag].length && cd.getConformersCount(i) > cd.getConformersCount(mfrag)))?i:mfrag;
		}

		int conformerCount = cd.getConformersCount(mfrag);
		int[] fragsel = new int[fta.length];
		if(verbose) System.err.println("   largest fragment is #"+ mfrag + " (" + fta[mfrag].length +" atoms), " + conformerCount + " conformers");
		Molecule[] ret = new Molecule[conformerCount];


		for(int i=0;i<conformerCount;i++) {

			MDocument srcmdoc = mol.getDocument();
			Molecule conf;
			if(srcmdoc != null) {
				// When mol belongs to a document, the whole document is cloned and its main
				// molecule used, so each conformer gets its own document.
				conf = (Molecule)((MDocument)srcmdoc.clone()).getMainMoleculeGraph();
			} else {
				conf = (Molecule)mol.clone();
			}
			fragsel[mfrag] = i;
			cd.writeCoords(conf, fragsel, true, true);
			ret[i] = conf;
		}
		if(verbose) System.err.println("   done");

		return ret;
	}

	/**
	 * Gives 0 when no fragment rows exist. Otherwise energy[frag] must already be filled, or this
	 * throws.
	 */
	public int getConformersCount(int frag) { return (this.energy==null || this.energy.length == 0)?0:this.energy[frag].length;};

	public void storeInSourceStructure()
	{
		this.srcmol.properties().set(CONFDESCPROPKEY, this);
	}

	public static void invalidate(Molecule mol) {
		mol.properties().set(CONFDESCPROPKEY, null);
	}

	public static boolean check(Molecule mol) {
		MProp confdescProp = mol.properties().get(CONFDESCPROPKEY);
		if(confdescProp == null) return false;
		if(! ConformersDescriptor.class.isInstance(confdescProp)) return false;

		ConformersDescriptor cd = (ConformersDescriptor)confdescProp;
		if(!cd.checkStructure(mol, 0.01, false)) {
			invalidate(mol);
			return false;
		}
		return true;

	}


	/**
	 * c must have one row per atom in mol's atom order; otherwise UnsupportedOperationException is
	 * thrown.
	 */
	public static void writeCoords(Molecule mol, double[][] c)
	{
		writeCoords(mol, c, false);
	}

	public static void writeCoords(Molecule mol, double[][] c, boolean setBondFlags)
	{
		if(c.length != mol.getAtomCount()) throw new UnsupportedOperationException();
		for(int i=0; i<c.length; i++)
		{
			mol.getAtom(i).setXYZ(c[i][0], c[i][1], c[i][2]);
		}
		mol.setDim(3);
		for(int i=0; i<mol.getBondCount(); i++)
		{
			// Clears the same bits as the instance version's mask: 1008 equals
			// 16|32|64|128|256|512.
			mol.getBond(i).setFlags(0, 1008);
		}
	}


	/**
	 * confsel gives one conformer index per fragment, and null means conformer 0 everywhere. mol's
	 * atoms must follow the descriptor's atom order, since atom i reads coords[i].
	 */
	public void writeCoords(Molecule mol, int[] confsel, boolean setBondFlags, boolean setProperty)
	{
		if(mol == null) return;
		if(setProperty) {
			double e = 0;
			for(int i=0; i<this.energy.length; i++) {
				// ENERGY is the sum of each fragment's energy at its chosen conformer. Only the
				// first fragment carries real energies when it was built by
				// createAndStoreConformersDescriptor.
				e += this.energy[i][(confsel==null)?0:confsel[i]];
			}

			mol.setProperty("ENERGY", (new Double(e)).toString());
		}
		for(int i=0; i<mol.getAtomCount(); i++)
		{
			MolAtom a = mol.getAtom(i);
			int frag = atomToFrag[i];
			// These messages only report; the indexing below still runs and can throw on the same
			// data.
			if(this.coords[i].length==0) System.err.println("coords[ "+i+"].length=0");
			if(confsel!=null && confsel.length==0) System.err.println("confsel.length=0");
			double[] coord = this.coords[i][(confsel==null)?0:confsel[frag]];
			a.setX(coord[0]);
			a.setY(coord[1]);
			a.setZ(coord[2]);
		}
		// set dimension & clear bond flags
		mol.setDim(3);
		if(setBondFlags)
		{
			int flag = 16 | 32 | 64 | 128 | 256 | 512;
			for(int i=0; i<mol.getBondCount(); i++)
			{
				MolBond b = mol.getBond(i);
				b.setFlags(0, flag);
			}
		}
	}

	/**
	 * Writes the selected conformers into the molecule the descriptor was built from.
	 */
	public void writeCoordsBack(int[] confsel, boolean setBondFlags, boolean setProperty)
	{
		this.writeCoords(this.srcmol, confsel, setBondFlags, setProperty);
	}


	/**
	 * Initializing from FromString
	 *
	 * @param s
	 */
	public ConformersDescriptor(String s)
	{
		super();
		// The lines are read in toString's order: atomic numbers, both bond-end lists, bond codes,
		// per-atom conformer counts, one line per atom and conformer, atomToFrag, the fragment
		// count, then a fragToAtoms line and an energy line for each fragment. srcmol and frags
		// are not rebuilt, so methods that use them need a descriptor made from a molecule.
		StringTokenizer st = new StringTokenizer(s, "\n");

		atomNumbers = stringToIntarray(st.nextToken());
		bondAtoms = new int[2][];
		bondAtoms[0] = stringToIntarray(st.nextToken());
		bondAtoms[1] = stringToIntarray(st.nextToken());
		bondTypes = stringToIntarray(st.nextToken());

		// Despite the name, this holds each atom's number of coordinate lines, written by toString
		// from coords[i].length.
		int[] atomCountinFrag = stringToIntarray(st.nextToken());

		coords = new double[atomNumbers.length][][];
		for(int i=0;i<coords.length; i++)
		{
			coords[i] = new double[atomCountinFrag[i]][];
			for(int j=0; j<coords[i].length; j++)
			{
				coords[i][j] = stringToDoublearray(st.nextToken());
			}
		}

		// atom to frag
		atomToFrag = stringToIntarray(st.nextToken());

		// fragments with their energies
		this.fragToAtoms = new int[Integer.parseInt(st.nextToken())][];
		// One fragment-atoms line and one energy line follow for each fragment counted on the line
		// just read.
		energy = new double[this.fragToAtoms.length][];
		for(int i=0; i<this.fragToAtoms.length; i++)
		{
			this.fragToAtoms[i] = stringToIntarray(st.nextToken());
			energy[i] = stringToDoublearray(st.nextToken());
		}
	}

	/**
	 * Copies each array through U.clone. srcmol and frags stay unset in the copy, and any
	 * exception during copying gives null.
	 */
	public MProp cloneProp()
	{
		ConformersDescriptor other;
		try {
			other = new ConformersDescriptor();
			other.atomNumbers = U.clone(atomNumbers);
			other.bondAtoms = U.clone(bondAtoms);
			other.bondTypes = U.clone(bondTypes);
			other.coords = U.clone(coords);
			other.atomToFrag = U.clone(atomToFrag);
			other.fragToAtoms = U.clone(fragToAtoms);
			other.energy = U.clone(energy);
		} catch (Exception e) {return null;}
		return other;
	}

	public int getPropArraySize() { return -1; }
	public Object getPropValue() { return this; }
	public String getPropType() { return "beldetia.marvin.modelling.struc.ConformersDescriptor"; }
	public String getPropXSDType() { return "ENTITY"; }


	public static void appendIntArrayToStringBuffer(StringBuffer sb, int[] array)
	{
		for(int i =0; i<array.length; i++)
		{
			if(i!=0) sb.append(' ');
			sb.append(array[i]);
		}
	}
	/**
	 * An empty array gives null, not an empty string.
	 */
	public static String intarrayToString(int[] both)
	{
		String s = null;
		for(int i=0;i<both.length;i++)
		{
			if(i==0) s = (new StringBuffer()).append("").append(both[i]).toString();
			else s = (new StringBuffer()).append(s).append(" ").append(both[i]).toString();
		}
		return s;
	}
	/**
	 * Tokens are split on single spaces; an empty string gives a zero-length array.
	 */
	public static int[] stringToIntarray(String s) {
		StringTokenizer st = new StringTokenizer(s, " ");
		int[] ret = new int[st.countTokens()];
		for(int i=0; i<ret.length; i++)
		{
			ret[i] = Integer.parseInt(st.nextToken());
		}
		return ret;
	}
	public static void appendDoubleArrayToStringBuffer(StringBuffer sb, double[] array)
	{
		for(int i =0; i<array.length; i++)
		{
			if(i!=0) sb.append(' ');
			sb.append(array[i]);
		}
	}
	public static String doublearrayToString(double[] both)
	{
		String s = null;
		for(int i=0;i<both.length;i++)
		{
			if(i==0) s = (new StringBuffer()).append("").append(both[i]).toString();
			else s = (new StringBuffer()).append(s).append(" ").append(both[i]).toString();
		}
		return s;
	}

	public static double[] stringToDoublearray(String s) {
		StringTokenizer st = new StringTokenizer(s, " ");
		double[] ret = new double[st.countTokens()];
		for(int i=0; i<ret.length; i++)
		{
			ret[i] = Double.parseDouble(st.nextToken());
		}
		return ret;
	}




	@Deprecated
	public String convertToString(String format, int flags)
			throws IllegalArgumentException
	{
		// Delegates to a handler class loaded by name at run time; flags is not passed on.
		MPropHandlerIface h = (MPropHandlerIface) MarvinModule.load("beldetia.marvin.io.MPropHandlerUtil");
		return h.convertToString(this, format);
	}

	@Override
	public String toString()
	{
		// Emits the text form the String constructor reads back, in the same line order.
		if(CleanArgs.doVerbose()) CleanArgs.verboseInc("ConformersDescriptor2string");

		int[] what = new int[atomNumbers.length];
		// Per-atom conformer counts, which the reader uses to know how many coordinate lines
		// belong to each atom.
		for(int i=0; i<atomNumbers.length; i++) what[i] = coords[i].length;

		// estimated capacity: integer and double counts
		int edc = 0;
		int eic = atomNumbers.length + bondAtoms[0].length + bondAtoms[1].length + bondTypes.length;
		for(int i=0; i<coords.length; i++) {
			for(int j=0; j<coords[i].length; j++) {
				edc += coords[i][j].length;
			}
		}
		eic += atomToFrag.length + 1;
		for(int i=0;i<fragToAtoms.length;i++) {
			eic += fragToAtoms[i].length;
			edc += energy[i].length;
		}
		int ecc = (3*eic + 19*edc);

		StringBuffer sb = new StringBuffer(ecc);

		appendIntArrayToStringBuffer(sb, atomNumbers);
		sb.append('\n');
		appendIntArrayToStringBuffer(sb, bondAtoms[0]);
		sb.append('\n');
		appendIntArrayToStringBuffer(sb, bondAtoms[1]);
		sb.append('\n');
		appendIntArrayToStringBuffer(sb, bondTypes);
		sb.append('\n');
		appendIntArrayToStringBuffer(sb, what);
		sb.append('\n');
		// Atom-major order: all conformer lines of atom 0, then those of atom 1, and so on, each
		// holding x y z.
		for(int i=0; i<coords.length; i++)
		{

			if(CleanArgs.doVerbose()) CleanArgs.verbose("Export atom index " + i);
			for(int j=0; j<coords[i].length; j++)
			{
				appendDoubleArrayToStringBuffer(sb, coords[i][j]);
				sb.append('\n');
			}
		}

		appendIntArrayToStringBuffer(sb, atomToFrag);
		sb.append('\n');

		sb.append(this.fragToAtoms.length);
		sb.append('\n');
		for(int i=0; i<this.fragToAtoms.length; i++)
		{
			appendIntArrayToStringBuffer(sb, this.fragToAtoms[i]);
			sb.append('\n');
			appendDoubleArrayToStringBuffer(sb, energy[i]);
			sb.append('\n');
		}


		if(CleanArgs.doVerbose()) CleanArgs.verbose("eic: " + eic + " edc: " + edc + " ecc: " + ecc + " rcc: " + sb.length());

		if(CleanArgs.doVerbose()) CleanArgs.verboseDec("Done.");

		return sb.toString();
	}


	/**
	 * Leaves every field null; cloneProp fills the arrays afterwards.
	 */
	ConformersDescriptor()
	{

	}
}
