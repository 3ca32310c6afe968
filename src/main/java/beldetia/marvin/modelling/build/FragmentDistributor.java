package beldetia.marvin.modelling.build;

import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.BitSet;
import java.util.Vector;

public class FragmentDistributor {

  // fragmentPath: in directory .beldetia/lib/fragments
  String baseDir = defaultLibDir();
  public final String fragmentPath = baseDir + File.separator +  "fragments";
  String centersPath = baseDir + File.separator +  "fragments" + File.separator + "centers";
  String ringsPath = baseDir + File.separator +  "fragments" + File.separator + "rings";
  String chainsPath = baseDir + File.separator +  "fragments" + File.separator + "chains";

  // results of searching: one SearchTarget per distinct matched fragment,
  // each holding all of its match lists in matchVec
  public Vector targetVec = null;

  // per-atom index of the matches: #Vectors = #Atoms, so indices are atom numbers;
  // each item contains (fragmentIndex, fragmentAtomIndex) pairs
  Vector[] atomMatches = null;
  BitSet[] atomFragments = null;
  Vector fragments = null;
  /**
   * Static, so all instances share one database. It is loaded from the first instance's
   * fragmentPath, and addFragment changes it for every later instance.
   */
  public static FragmentMine fragmentMine = null;
  public Molecule m = null;
  public myMolecule myM = null;

  public int[][] cTab = null;
  public BondTable bTab = null;

  long startTime;

  boolean verbose = false;
  boolean addMissing = false;

  public FragmentDistributor(Molecule mol){
    initialize(mol);
  } // FragmentDistributor(Molecule)

  public FragmentDistributor(Molecule mol, boolean add){
    addMissing = add;
    initialize(mol);
  } // FragmentDistributor(Molecule)

  public FragmentDistributor(myMolecule myM){
    this.myM = myM;
    initialize(myM.getOriginalMolCopy());
  } // FragmentDistributor(myMolecule)

  public FragmentDistributor(myMolecule myM, boolean add){
    addMissing = add;
    this.myM = myM;
    initialize(myM.getOriginalMolCopy());
  } // FragmentDistributor(myMolecule)

  void initialize(Molecule mol){
    startTime = System.currentTimeMillis();
    boolean reportTime = false;
    // cTab and bTab come from this clone, so their atom indices match m rather than the caller's
    // molecule.
    m = mol.cloneMolecule();
    cTab = m.getCtab();
    bTab = m.getBondTable();

    // the fragment database is shared and loaded only once
    if (fragmentMine ==null){
      reportTime = true;
      System.err.println("Common fragments read in Distributor initialization from " +
       fragmentPath);
      fragmentMine = new FragmentMine(fragmentPath);
      System.err.println("Total number of fragments is:" + fragmentMine.fragVec.size());
    };
    // Only the instance that loaded the database reports the time.
    if (reportTime==true){
      System.err.println("FragmentDistributor initialization done in "
        + (System.currentTimeMillis() - startTime) + " ms.");
    };
  } // initialize()



  void addTarget(FragmentMine.SearchTarget target){
    // if the fragment is found in the molecule for the first time
    // in targetVec => add a new element
    // if fragment already found then new match list is added to match list's vector
    boolean found = false;
    for (int i=0; i < targetVec.size(); i++) {
      FragmentMine.SearchTarget fragmentTarget = (FragmentMine.SearchTarget) targetVec.elementAt(i);
      // Targets are grouped by the identity of the matched fragment object, not by structural
      // equality, so a second match of the same database entry adds to the existing target's list.
      if (fragmentTarget.match == target.match) {
        fragmentTarget.matchVec.addElement(target.matchList);
        found = true;
      };
    };
    if (found==false) {
      // The first match list of a new fragment starts its matchVec.
      target.matchVec = new Vector();
      target.matchVec.addElement(target.matchList);
      this.targetVec.addElement(target);
    };
  }; // addTarget

// indexing atom matches for new fragment (fragmentIndex)
  void indexMatches(int fragmentIndex, FragmentMine.SearchTarget target){
    for (int i = 0; i < target.matchVec.size(); i++){
      int[] matchList = (int[]) target.matchVec.elementAt(i);
      for (int k = 0; k <  matchList.length; k++) {
        int matchAtom = matchList[k];
        // Negative entries are fragment atoms with no molecule atom. They are left out of the
        // per-atom index.
        if (matchAtom >= 0){
          int[] newData = new int[2];
          newData[0] = fragmentIndex;
          newData[1] = k;
          // Each entry stores the fragment's position in targetVec and the fragment atom index k.
          atomMatches[matchAtom].addElement(newData);
          atomFragments[matchAtom].set(fragmentIndex);
        };
      };
    };
  }; // indexMatches


  public void findFragments(){
      System.err.println("Enter findFragments.");
      startTime=System.currentTimeMillis();
      targetVec = new Vector();
      atomMatches = new Vector[m.getAtomCount()];
      atomFragments = new BitSet[m.getAtomCount()];
      for (int i = 0; i < m.getAtomCount(); i++){
        atomMatches[i] = new Vector();
        atomFragments[i] = new BitSet();
      };

      // finding common fragments centered on single atoms
      for (int i = 0; i < m.getAtomCount(); i++ ){
        // only atoms with more than four cTab entries are used as centers
        int[] fragList = new int[1];
        fragList[0] = i;
        if (cTab[i].length>4){
          FragmentMine.SearchTarget target =
            fragmentMine.findFragment(m, fragList);
          // Only fragments with 3D coordinates are registered. A missing center fragment is added
          // and searched again only when addMissing is set.
          if (target != null && target.match.c.getDim() == 3){
          // register this target
          addTarget(target);
          } else if ((addMissing) && (target==null)){
          // adding fragment to the database
            fragmentMine.addFragment(m, fragList);
            // search the fragment again
            target = fragmentMine.findFragment(m, fragList);
            if (target == null){
              System.err.println("FragmentMine (center) error.");
            } else if (target.match.c.getDim()==3) {
            // register this target
              addTarget(target);
            }
          };
        };
      };

      System.err.println("Geting SSSR.");
      int[][] SSSR = m.getSSSR();
      for (int i = 0; i < SSSR.length; i++){
        FragmentMine.SearchTarget target =
          fragmentMine.findFragment(m, SSSR[i]);
          // Only rings of fewer than 8 atoms are added to the database. Larger unmatched rings are
          // skipped.
          if (addMissing && (target == null) && (SSSR[i].length < 8)){
            // addFragment into fragmentMine
            if (fragmentMine.addFragment(m, SSSR[i])){
              // search the fragment again
              target = fragmentMine.findFragment(m, SSSR[i]);
            } else {
              System.err.println("FragmentMine consistency error.");
            };
            if (target == null){
              System.err.println("FragmentMine (ring) error.");
            };
          };
        if (target != null){
          if (verbose==true) {
            ErrPrint.errPrint("Next fragment:", target.match.c);
            ErrPrint.errPrintAtomList("SSSR:", SSSR[i]);
            ErrPrint.errPrintAtomList("matchList:", target.matchList);
          };
          // register this target
          addTarget(target);
        };
      };
      // Indexing runs after all targets are collected, so each fragment index equals the target's
      // final position in targetVec.
      for (int i = 0; i < targetVec.size(); i++){
        indexMatches(i, (FragmentMine.SearchTarget)targetVec.elementAt(i));
      };

      System.err.println("FragmentDistributor.FindFragments done in "
        + (System.currentTimeMillis() - startTime) + " ms.");

  }; // findFragments


  public Vector retrieveFragments(){

    // The result is computed once and cached. Later calls return the same Vector.
    if (fragments != null) return fragments;
    // Fragments are searched lazily if findFragments has not been run.
    if (targetVec == null) this.findFragments();

    // timing
    startTime=System.currentTimeMillis();

    Molecule mol = m;
    if (verbose == true){
      ErrPrint.errPrint("Original molecule:", mol);
    };
    int[][] cTab = this.cTab;

    fragments = new Vector();
    for (int i=0; i < targetVec.size(); i++) {
      FragmentMine.SearchTarget target =
	  (FragmentMine.SearchTarget) targetVec.elementAt(i);
      Molecule c = target.match.c;
      if (verbose == true){
        ErrPrint.errPrint("Fragment #" + i + ":", c);
      };

      if (c.getDim()==3){
        double[][][] coord3D = ((ConformersDescriptor)
          c.properties().get("Clean3DConformersDescriptor")).getCoords();
        // transposes the first two coordinate dimensions
        double[][][] crd = new double[coord3D[0].length][coord3D.length][3];
        for (int j = 0; j < coord3D[0].length ; j++){
          for (int k = 0; k < coord3D.length ; k++){
            for (int l = 0; l < 3; l++){
              crd[j][k][l] = coord3D[k][j][l];
            };
          };
        };
        int[][] fragCTab = c.getCtab();

        // match Vector of int[]
        for (int j = 0; j < target.matchVec.size(); j++){
          int[] matchList = (int[]) target.matchVec.elementAt(j);
          // The copy is extended with newly paired atoms, so the match list stored in the target
          // stays unchanged.
          int[] molList = matchList.clone();
          int numList = 0;
          for (int k = 0; k < molList.length; k++){
            if (molList[k] >= 0) numList++;
          };
          int[] fragList = new int[numList];
          // Unmatched fragment atoms get one slot each here. For example, the match list
          // {3,7,-1,-1} gives numList 2, fragList {3,7} and a fixList of length 2, filled by the
          // neighbour pairing below.
          int[] fixList = new int[molList.length - numList];
          BitSet fragSet = new BitSet(c.getAtomCount());
          BitSet molSet = new BitSet(mol.getAtomCount());
          int l = 0;
          for (int k = 0; k < molList.length; k++){
            if (molList[k] >= 0) {
              fragList[l] = molList[k];
              fragSet.set(k);
              molSet.set(molList[k]);
              l++;
            };
          };

          // handle non-matched atoms in the molecule
          int k = 0;
          // for each atom in the fragment
          for (int h = 0; h < matchList.length; h++){
            if (matchList[h] >= 0) {
              int[] molAtomList = cTab[molList[h]];
              int[] fragAtomList = fragCTab[h];
              int l1 = 0, l2 = 0;
              while ((l1 < molAtomList.length) && (l2 < fragAtomList.length)){
                // Neighbours already in a matched set are skipped, so pairing is greedy in cTab
                // order and never reuses an atom.
                while ((l1 < molAtomList.length) && (molSet.get(molAtomList[l1]))){
                  if (molSet.get(molAtomList[l1]) == true) l1++;
                }; // skips all matched atoms in molecule
                while ((l2 < fragAtomList.length) && (fragSet.get(fragAtomList[l2]))) {
                  if (fragSet.get(fragAtomList[l2]) == true) l2++;
                }; // jump to the next non-matched atom in fragment
                // Pairs the first free neighbour on each side and marks both as used. molList then
                // maps that fragment atom to its molecule atom.
                if ((l2 < fragAtomList.length) && (l1 < molAtomList.length)){
                  // new differing unit is found
                  int fragAtom = fragAtomList[l2];
                  int molAtom = molAtomList[l1];
                  fragSet.set(fragAtom);
                  molSet.set(molAtom);
                  molList[fragAtom] = molAtom;
                  fixList[k] = molAtom;
                  k++;
                  l1++;
                  l2++;
                } else if (
                  ((l2 >= fragAtomList.length) && (l1 < molAtomList.length)
                    && (molSet.get(molAtomList[l1]) == false))
                  || ((l1 >= molAtomList.length) && (l2 < fragAtomList.length)
                    && (fragSet.get(fragAtomList[l2]) == false))){
                  // This is reached only when one side still has a free neighbour after the other
                  // side's list is exhausted.
                  System.err.println("Error: Fragment/molecule mismatch in FragmentDistributor:");
                  System.err.println("fragList: " + l2);
                  ErrPrint.errPrintAtomList(fragAtomList);
                  System.err.println("molList: " + l1);
                  ErrPrint.errPrintAtomList(molAtomList);
                  ErrPrint.errPrint("Fragment:", c);
                  ErrPrint.errPrint("Molecule:", mol);
                  l1++;
                  l2++;
  throw new UnsupportedOperationException("makeTarget");
                };
              };
            };
          };
        };
      };
    };
    System.err.println("FragmentDistributor.retrieveFragments done in " +
      (System.currentTimeMillis() - startTime) + " ms.");

      throw new UnsupportedOperationException();
  }; // retrieveFragments

  // base directory for finding various files
  // uses the java property user.home to obtain this directory
  // after that looks for the .beldetia subdirectory (for unix-type platforms)
  // or "beldetia" subdirectory (for other platforms)
  //
  // then "lib" subdirectory is added by default
  static String defaultLibDir() {
    String baseDir;
    String userHome = System.getProperty("user.home");
    String fileSep = File.separator;
    String appName = "beldetia";
    // A "/" separator selects the hidden directory. For example, user.home /home/u gives
    // /home/u/.beldetia/lib.
    if (fileSep.equals("/"))
      baseDir = userHome + fileSep + "." + appName + fileSep + "lib";
    else
      baseDir = userHome + fileSep + appName + fileSep + "lib";
    return baseDir;
  }

} // FragmentDistributor
