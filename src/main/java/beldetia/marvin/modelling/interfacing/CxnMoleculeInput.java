/*
 * Wraps either a whole Molecule or a SelectionMolecule as a CalculationInput that holds one
 * coordinate set and no energies. Fragments, the atom-to-fragment map, the single-fragment test
 * and the Fragment objects built for the cleaners are each computed on first request and kept in
 * fields. Later calls return those stored values even if the wrapped molecule has changed. Each
 * fragment is itself a CxnMoleculeInput over a SelectionMolecule, carrying the indexes of its
 * atoms in the parent graph. The write-back methods (storeConformer, the energy setters) and
 * isMolecule3D go through the Molecule, so they need the Molecule constructor. getSelMolFrag needs
 * a SelectionMolecule.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;

// Calculation input backed by a Molecule or a SelectionMolecule.

public class CxnMoleculeInput implements CalculationInput {
    
    /**
     * Each constructor sets only one of these two fields, and the accessors below test which one
     * is non-null.
     */
    private Molecule molecule = null;
    private SelectionMolecule selMol = null;
    
    // 0: not yet computed, 1: single fragment, 2: several fragments
    int singleFragCache = 0;
    
    /**
     * Maps this input's atom i to atom fragIndexes[i] of the graph it was split from; stays null
     * for inputs made by the first two constructors.
     */
    private int [] fragIndexes = null;

    private int [] atomToFrag = null;
    
    /**
     * Built once from findFrags(). Every slot starts at -1 and then gets the position of the
     * fragment that holds that atom. For example, fragments with fragIndex [0,2] and [1] give
     * [0,1,0].
     */
    public int[] getAtomToFrag() {
    	if (atomToFrag == null) {
    		findFrags();
    		atomToFrag = new int[getAtomCount()];
    		for (int i = 0; i < atomToFrag.length; i++) atomToFrag[i] = -1; 
    		for (int i = 0; i < frags.length; i++) {
    			int[] fi = frags[i].getFragIndex();
    			for (int j = 0; j < fi.length; j++) {
    				// An atom listed in two fragments is rejected instead of being silently
    				// reassigned.
    				if (atomToFrag[fi[j]] != -1) throw new UnsupportedOperationException();
    				atomToFrag[fi[j]] = i;
    			}
    		}
    	}
    	return atomToFrag;
    }
    
	public CxnMoleculeInput (Molecule molecule) {
        this.molecule = molecule;
    }
	
    public CxnMoleculeInput (SelectionMolecule molecule) {
        this.selMol = molecule;
    }
    
    public CxnMoleculeInput (SelectionMolecule molecule, int [] fragIndexes) {
        this.selMol = molecule;
        this.fragIndexes = fragIndexes;
    }
    
    /**
     * Returns the stored array itself, which is null unless the three-argument constructor was
     * used.
     */
    public int [] getFragIndex() {
        return fragIndexes;
    }
    
    private boolean hasSelMol () {
        return selMol != null;
    }
    
    private boolean hasMol () {
        return molecule != null;
    }

    public Molecule getMol() {
        return molecule;
    }
    
    public SelectionMolecule getSelMol() {
        return selMol;
    }
    
    /**
     * Throws UnsupportedOperationException when neither graph is set, like getMoleculeGraph and
     * findFrags.
     */
    public int getAtomCount() {
        if (hasMol()) return getMol().getAtomCount();
        if (hasSelMol()) return getSelMol().getAtomCount();
        throw new UnsupportedOperationException();
    }
    
    private CxnMoleculeInput[] frags = null;
    
    /**
     * Splits the wrapped graph into connected fragments once and gives each fragment the parent's
     * dimension. It then records, for each fragment atom j, the parent index found by indexOf. For
     * example, a fragment made of parent atoms 0, 1 and 4 gets fragIndex [0,1,4].
     */
    public CalculationInput[] findFrags () {
        if (frags == null) {
            SelectionMolecule[] fragsOwn = null;
            MoleculeGraph source = null;
            if (hasMol()) {
                fragsOwn = getMol().findFrags();
                for (int i = 0; i < fragsOwn.length; i++) fragsOwn[i].setDim(getMol().getDim());
                source = getMol();
            }
            else if (hasSelMol()) {
                fragsOwn = (SelectionMolecule[]) getSelMol().findFrags(SelectionMolecule.class);
                for (int i = 0; i < fragsOwn.length; i++) fragsOwn[i].setDim(getSelMol().getDim());
                source = getSelMol();
            }
            else {
                throw new UnsupportedOperationException();
            }
            frags = new CxnMoleculeInput[fragsOwn.length];
            for (int i = 0; i < frags.length; i++) {
                int [] indexes = new int[fragsOwn[i].getAtomCount()];
                for (int j = 0; j < indexes.length; j++) indexes[j] = source.indexOf(fragsOwn[i].getAtom(j));
                frags[i] = new CxnMoleculeInput(fragsOwn[i], indexes);
            }
        }
        return frags;
    }
        
    public MoleculeGraph getMoleculeGraph () {
        if (hasMol()) return getMol();
        if (hasSelMol()) return getSelMol();
        throw new UnsupportedOperationException();
    }

    /**
     * Runs a depth-first search from atom 0 over the connection table with an explicit stack. The
     * graph is one fragment when every atom is reached. For example, with a chain 0-1-2 plus a
     * lone atom 3, the search reaches 3 of 4 atoms, so the cache becomes 2. The result is cached
     * as 1 for single and 2 for several. The graph needs at least one atom, because stack[0] is
     * written before any check.
     */
    public boolean isSingleFrag() {
        if (singleFragCache == 0) { 
            MoleculeGraph subject = getMoleculeGraph();
            BitSet component = new BitSet(subject.getAtomCount());
            component.set(0);
            // A stack sized to the atom count is enough, because an atom is marked before it is
            // pushed and so is pushed at most once.
            int [] stack = new int[subject.getAtomCount()];
            stack[0] = 0;
            int head = 1;
            int [][] ctab = subject.getCtab();
            while (head > 0) {
                int atom = stack[--head];
                for (int i = 0; i < ctab[atom].length; i++) {
                    int nei = ctab[atom][i];
                    if (component.get(nei) == false) {
                        component.set(nei);
                        stack[head++] = nei;
                    }
                }
            }
            singleFragCache = component.cardinality() == subject.getAtomCount() ? 1 : 2;
        }
        return singleFragCache == 1;
    }
    
    
    /**
     * Writes the first conformer's coordinates into the wrapped Molecule and marks it 3D. When
     * asked, it also stores a descriptor with all conformers' coordinates and energies. It needs
     * the Molecule constructor, since the molecule field is null for SelectionMolecule inputs.
     */
    public void storeConformer (MultipleConformerResult result,
    							boolean setconformerDescription) {
    	//here Molecule is set
    	ConformersDescriptor.writeCoords(molecule, result.getCoordinates(0), true);

        //Molecule is made 3D after changing its coordinates
    	molecule.setDim(3);

    	if (setconformerDescription)  
    		ConformersDescriptor.createAndStoreConformersDescriptor(molecule, result.getCoordinates(), result.getEnergy());
    	
    }
    
    public static String ENERGYPROPLABEL = "Energy";
    public static String ENERGYPROPABORTEDVALUE = "CLEAN3D_ABORTED";
    public static String ENERGYPROPFAILEDVALUE= "CLEAN3D_FAILED";
    
    /**
     * Rounds to two decimals before storing the double's string form. For example, -12.3456
     * becomes -1234.56 after scaling, rint gives -1235.0, and "-12.35" is stored; 2.5 is stored as
     * "2.5", not "2.50".
     */
    public void storeEnergy(double energy){
    	String s = ""+Math.rint(energy*100)/100;
    	molecule.setProperty(ENERGYPROPLABEL, s);
    }
    
    public void storeEnergyAborted(){
    	molecule.setProperty(ENERGYPROPLABEL, ENERGYPROPABORTEDVALUE );
    }
    
    public void storeEnergyFailed(){
    	molecule.setProperty(ENERGYPROPLABEL, ENERGYPROPFAILEDVALUE );
    }
    
    public void removeEnergyProperty(){
    	molecule.setProperty(ENERGYPROPLABEL, null );
    }
    
    /**
     * Returns false unless the Molecule's dimension is 3 and each fragment's coordinates pass
     * U.isDoubleOK and the pair test below. It needs the Molecule constructor. Atoms in different
     * fragments are never compared.
     */
    public boolean isMolecule3D () {
        if (getMol().getDim() != 3) return false;
        MoleculeGraph [] frags = getMol().findFrags(SelectionMolecule.class);
        for (int fi = 0; fi < frags.length; fi++) {
            SelectionMolecule f = (SelectionMolecule) frags[fi];
            BondTable bt = f.getBondTable();
            double [][] x = new double[f.getAtomCount()][3]; 
            for (int i = 0; i < x.length; i++) {
                MolAtom a = f.getAtom(i);
                x[i][0] = a.getX();
                x[i][1] = a.getY();
                x[i][2] = a.getZ();
            }
            if (!U.isDoubleOK(x)) return false;
            for (int i = 1; i < f.getAtomCount(); i++) {
                for (int j = 0; j < i; j++) {
                    double d = V.vectLen(x[i], x[j]);
                    // getBondIndex of -1 means the pair is unbonded. For an unbonded pair the
                    // V.vectLen value must be at least 1.0; for a bonded pair it must lie in 0.6
                    // to 5.0. For example, a bonded pair at 0.5 gives false.
                    if (bt.getBondIndex(i,j) == -1) {
                        if (d < 1.0) return false;
                    } else {
                        if (d < 0.6 || d > 5.0) return false; 
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * One cache for each addHydrogens value, so the hydrogenized build and the plain build never
     * overwrite each other.
     */
    private Fragment hydrogenFrag = null;
    private Fragment plainFrag = null;
    
    /**
     * Builds a cleaner Fragment once per addHydrogens value from a copy of the SelectionMolecule.
     * The steps are: copy, optionally add hydrogens, load into myMolecule, then attach stereo
     * criteria. Later calls return the cached Fragment even if settings differ.
     */
    public Fragment getSelMolFrag (boolean addHydrogens, CleanSettings settings) {
        if ((addHydrogens ? hydrogenFrag : plainFrag) == null) {
            debugPrintout debug = CleanArgs.getDebug();
            Molecule mol = new Molecule();
            getSelMol().clonecopy(mol);
            // The copy must keep every atom, otherwise UnsupportedOperationException is thrown
            // before any hydrogens are added.
            if (getAtomCount() != mol.getAtomCount()) throw new UnsupportedOperationException();
            if (addHydrogens && !mol.hydrogenize(true)) throw new UnsupportedOperationException("Hydrogenize failed");
            SelectionMolecule [] singleMol = mol.findFrags();
            // The copy must form one connected fragment: the first fragment found has to hold all
            // of its atoms.
            if (singleMol[0].getAtomCount() != mol.getAtomCount()) throw new UnsupportedOperationException();
            //
            // Load molecule into myMolecule.
            //
            myMolecule myMol  =  new myMolecule(singleMol[0], debug, settings );
            // Debug output only; it does not change the Fragment that gets built.
            if (debug != null) {
                myMol.placeApplet ("Molecule");
                debug.incLevel("MyMole details");
                myMol.printout(debug);
                debug.decLevel();
            }
            //
            // Setup stereocriteria.
            //
            StereoCriteriaList stereoList = new StereoCriteriaList (singleMol[0],
                                                settings, myMol.ctab, myMol.bat, myMol.bonds);
            if (debug != null) stereoList.printout(debug, myMol);
            //
            // Create stereoFragment
            //
            Fragment frag = new Fragment(myMol, settings);
            frag.setStereo(stereoList);
            if (addHydrogens) {
                hydrogenFrag = frag;
            } else {
                plainFrag = frag;
            }
        }
        return addHydrogens ? hydrogenFrag : plainFrag;
    }
    
    /**
     * Reads x, y and z of every atom, from whichever graph is set, into a new atomCount-by-3 array
     * on each call.
     */
    public double[][] getSingleFragCoordinates () {
        double [][] coordinates = new double[getAtomCount()][3];
        if (hasSelMol()) {
            SelectionMolecule m = getSelMol();
            for (int i = 0; i < coordinates.length; i++) {
                coordinates[i][0] = m.getAtom(i).getX();
                coordinates[i][1] = m.getAtom(i).getY();
                coordinates[i][2] = m.getAtom(i).getZ();
            }
        } else {
            Molecule m = getMol();
            for (int i = 0; i < coordinates.length; i++) {
                coordinates[i][0] = m.getAtom(i).getX();
                coordinates[i][1] = m.getAtom(i).getY();
                coordinates[i][2] = m.getAtom(i).getZ();
            }
        }
        return coordinates;
    }

    /**
     * Only index 0 exists, because the input holds one coordinate set.
     */
    public double[][] getCoordinates (int molIndex) {
        if (molIndex != 0) throw new IndexOutOfBoundsException();
        return getSingleFragCoordinates();
    }
    
    public double[][][] getCoordinates () {
        return new double [][][] { getSingleFragCoordinates() };
    }
    
    /**
     * Inputs carry no energies: both energy getters throw, matching isEnergyAvailable returning
     * false.
     */
    public double getEnergy(int molIndex) {
        throw new UnsupportedOperationException();
    }
    
    public double[] getEnergy () {
        throw new UnsupportedOperationException();
    }
    
    public boolean isEnergyAvailable() {
        return false;
    }
    
    public boolean isCoordinatesAvailable() {
        return true;
    }

    /**
     * The input is its own descriptor; CxnMoleculeAdapter casts getInputDescriptor() to this
     * class.
     */
    public CalculationInput getInputDescriptor () {
        return this;
    }
}
