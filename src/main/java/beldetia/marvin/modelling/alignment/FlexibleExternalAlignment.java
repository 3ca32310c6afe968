/*
 * A flexible alignment driven by user constraints: fixed distances between two user IDs, and
 * external points that are either excluded volumes or features. Feature points are also registered
 * with an embedded RigidAlignment, which is refitted before every optimization step and is run
 * alone when no constraint gets a dihedral. Constraints are added first and then mapped to atoms
 * once the molecule exists. initFindFirst then checks the mapping before optimizationScheme runs.
 * The first constraintStart entries of the inherited constraints vector are the user constraints.
 * Ring, proximity and spread excluded-volume constraints are appended after them.
 */
package beldetia.marvin.modelling.alignment;

public class FlexibleExternalAlignment extends FlexibleAlignment{

  /**
   * This holds the same ExternalFeatureConstraint objects as constraints, and removeAllConstraints
   * clears both.
   */
  private RigidAlignment rigidAlignment;

  public FlexibleExternalAlignment(){
    // Status type 0 selects a plain Status.
    this((byte) 0);
  }

  public FlexibleExternalAlignment(byte statusType){
    super(statusType);
    rigidAlignment = new RigidAlignment(statusType);
  }

  /** for fixed distances where both atoms belong to the 
   * dynamicalMolecule */
  public void addConstraint(int p1ID,int p2ID,double dist0)throws AlignmentException{
    if (p1ID == p2ID)
      throw new AlignmentException("The two endpoint IDs are equal.");
    // Each user constraint must be an InternalUserConstraint or an ExternalConstraint, and the
    // casts tell them apart. A pair that is already present in either order is refused, as is an
    // external point that uses either ID. The AlignmentException is not a ClassCastException, so
    // it leaves the method.
    for(int i=0; i < constraints.size(); i++){
      Constraint userConstr = (Constraint) constraints.elementAt(i);
      try{
        InternalUserConstraint iConstr =
          (InternalUserConstraint)userConstr;
        if (iConstr.getP1ID() == p1ID && iConstr.getP2ID() == p2ID
          || iConstr.getP1ID() == p2ID && iConstr.getP2ID() == p1ID)
        throw new AlignmentException(
          "Distance constraint with these two IDs has been already added.");
      }catch(ClassCastException ex){
        try{
          ExternalConstraint eConstr =
            (ExternalConstraint)userConstr;
          if (eConstr.getId() == p1ID
            || eConstr.getId() == p2ID)
          throw new AlignmentException(
            "External constraint with these IDs has been already added.");
        }catch(ClassCastException ex1){
          throw new UnsupportedOperationException(
            "invalid user constraint object...");
        }
      }
    }
    Constraint finalConstr =
      new InternalUserConstraint(tmp,1.0,dist0,p1ID,p2ID);
    // constraintStart counts the user constraints added here; initFindFirst requires it to equal
    // the size of the vector.
    constraintStart++;
    constraints.add(finalConstr);
  }

/* adds a constraint to an external point: an excluded volume or
 * a feature point, which is also passed to the rigid alignment */

  public void addConstraint(int id,double crd[],double dist0,
  boolean excludedPoint)
    throws AlignmentException{
    //check if the constraint already exists;
    for(int i=0; i < constraints.size(); i++){
      // An ID may be used only once across all user constraints, internal or external.
      Constraint userConstr = (Constraint) constraints.elementAt(i);
      try{
        InternalUserConstraint iConstr =
          (InternalUserConstraint)userConstr;
        if (iConstr.getP1ID() == id || iConstr.getP2ID() == id)
        throw new AlignmentException(
          "Distance constraint with this ID has been already added.");
      }catch(ClassCastException ex){
        try{
          ExternalConstraint eConstr =
            (ExternalConstraint)userConstr;
          if ( eConstr.getId() == id)
          throw new AlignmentException(
            "Exernal constraint with this ID has been already added.");
        }catch(ClassCastException ex1){
          throw new UnsupportedOperationException("invalid user constraint object...");
        }
      }
    }
    // Excluded points join only this alignment, while feature points are also added to
    // rigidAlignment.
    ExternalConstraint finalConstr;
    if (excludedPoint)
      finalConstr = new ExcludedVolumeConstraint(tmp,1.0,dist0,crd,id);
    else {
      finalConstr = new ExternalFeatureConstraint(tmp,1.0,dist0,crd,id);
      rigidAlignment.constraints.add(finalConstr);
    }
    constraintStart++;
    constraints.add(finalConstr);
  }



  /**
   * Binds userID to the atom beldeTiaID on every constraint carrying that ID, and the molecule m
   * must be set first. Example: with an internal constraint (5,7) and a feature point 9, map(3,7)
   * sets atom2 of the internal constraint to 3 and leaves the feature point alone.
   */
  public void map(int beldeTiaID, int userID)throws AlignmentException{
    if (m == null)
      throw new AlignmentException(
        "First add the molecule, than add the map.");
    if (beldeTiaID < 0 || beldeTiaID >= m.getAtomCount() )
      throw new AlignmentException(
        "Atom sequence number is not valid for this molecule.");
    boolean isMapped = false;
    for (int i = 0;i < constraints.size();i++){
      Constraint userConstr = (Constraint) constraints.elementAt(i);
      try{
        InternalUserConstraint iConstr =
          (InternalUserConstraint)userConstr;
        if (iConstr.getP1ID() == userID){
          iConstr.setAtom1(beldeTiaID);
          isMapped = true;
        }
        if (iConstr.getP2ID() == userID){
          iConstr.setAtom2(beldeTiaID);
          isMapped = true;
        }
      }catch(ClassCastException ex){
        try{
          ExternalConstraint eConstr =
            (ExternalConstraint)userConstr;
          if (eConstr.getId() == userID){
            eConstr.setAtom1(beldeTiaID);
            isMapped = true;
          }
        }catch(ClassCastException ex1){
          throw new UnsupportedOperationException(
            "invalid user constraint object...");
        }
      }
    }
    // Fails when no constraint carried userID.
    if (!isMapped)
      throw new AlignmentException(
        "Could not find this constraint ID .");
  }

  public void removeAllConstraints(){
    super.removeAllConstraints();
    rigidAlignment.removeAllConstraints();
  }

  /**
   * Clears the ring state and the proximity and ring constraints, and sets every atom mapping to
   * -1. It also deletes the excluded volumes with ID -1 that are made by
   * spreadExcludedVolumesToAllAtoms and excludeDistantAtomsFromFeatures; i-- re-examines the
   * element that shifts into slot i.
   */
  public void resetMap(){
    ringEvalCount = 0;
    areThereRings = false;
    removeProximityConstraints();
    removeRingConstraints();
    for (int i = 0;i < constraints.size();i++){
      Constraint userConstr = (Constraint) constraints.elementAt(i);
      userConstr.setAtom1(-1);
      try{
        InternalUserConstraint iConstr =
          (InternalUserConstraint)userConstr;
        iConstr.setAtom2(-1);
      }catch(ClassCastException ex){
        try{
          ExcludedVolumeConstraint eConstr =
            (ExcludedVolumeConstraint)userConstr;
          if (eConstr.getId() == -1){
            constraints.removeElementAt(i);
            i--;
          }
        }catch(ClassCastException ex1){}
      }
    }
    status.reset();
  }

  /**
   * Among the user constraints, this marks the rings on the path between the two atoms of each
   * internal constraint and between the atoms of each pair of external constraints. Example:
   * external entries at 0, 1 and 2 give the pairs (0,1), (0,2) and (1,2).
   */
  protected void markActiveRings(){
    //mark the rings on the path of atom1-atom2
    for (int i = 0;i < constraintStart;i++){
      try{
        InternalUserConstraint iConstr =
          (InternalUserConstraint)constraints.get(i);
      setActiveRingsOnPath(iConstr.getAtom1(),iConstr.getAtom2());
      }catch(ClassCastException ex){}
    }
    for (int i = 0;i < constraintStart - 1;i++){
      try{
        ExternalConstraint eConstr =
          (ExternalConstraint)constraints.elementAt(i);
        for (int j = i +1;j < constraintStart;j++){
          try{
            ExternalConstraint eConstr1 =
              (ExternalConstraint)constraints.elementAt(j);

            setActiveRingsOnPath(eConstr.getAtom1(),
              eConstr1.getAtom1());
          }catch(ClassCastException ex){}
        }
      }catch(ClassCastException ex){}
    }
  }


  /**
   * Averages over the constraintStart user constraints. An internal constraint adds its squared
   * deviation from dist0 and a feature adds its squared distance to the point; excluded volumes
   * add nothing but still count in the divisor. Example: an internal constraint at 2.5 against
   * dist0 2.0 adds 0.25, and a feature at 1.0 adds 1.0; with one excluded volume the result is
   * 1.25/3 ≈ 0.417.
   */
  protected double getMSD(){
    double score = 0.0;

    for (int i = 0;i < constraintStart;i++){
      try{
        InternalUserConstraint iConstr =
          (InternalUserConstraint)constraints.get(i);
        score += (iConstr.getDist() - iConstr.getDist0())
        * (iConstr.getDist() - iConstr.getDist0());
      }catch(ClassCastException ex){}
    }
    for (int i = 0;i < constraintStart;i++){
      try{
        ExternalFeatureConstraint eConstr =
          (ExternalFeatureConstraint)constraints.get(i);
        score += eConstr.getDist() * eConstr.getDist();
      }catch(ClassCastException ex){}
    }

    return score / (double)constraintStart;
  }

  /**
   * Sets up rigidAlignment on the current crd, points every user constraint at crd and requires
   * all of their atoms to be mapped. Feature constraints are then mapped in rigidAlignment by atom
   * and ID.
   */
  protected void initFindFirst() throws AlignmentException{
    rigidAlignment.init(crd);

    //the constraints vector must hold only the user constraints
    if (constraintStart != constraints.size()){
      throw new UnsupportedOperationException(
        " BUG: constraints vector size mismatch.");
    }
    for (int i = 0;i < constraints.size();i++){
      Constraint userConstr = (Constraint) constraints.elementAt(i);
      userConstr.setCrdMol(crd);
      int beldeTiaID = userConstr.getAtom1();
      if (beldeTiaID == -1)
        throw new AlignmentException(
          "User Error: constraint Seq: " + i + " is not aligned to atom");
      try{
        InternalUserConstraint iConstr =
          (InternalUserConstraint)userConstr;
        beldeTiaID = iConstr.getAtom2();
        if (beldeTiaID == -1)
          throw new AlignmentException(
            "User Error: constraint Seq: " + i + " is not aligned to atom");
      }catch(ClassCastException ex){
        try{
          ExternalFeatureConstraint eConstr =
            (ExternalFeatureConstraint)userConstr;
          rigidAlignment.map(eConstr.getAtom1(),eConstr.getId());
        }catch(ClassCastException ex1){}
      }
    }
  }


  /**
   * len is fixed first, so only the original entries are scanned. For each excluded volume, one
   * copy per atom is appended with ID -1 and the same point and radius; for example, 2 volumes and
   * 20 atoms add 40 constraints.
   */
  private void spreadExcludedVolumesToAllAtoms(){

    int len = constraints.size();
    for (int i = 0;i < len ;i++){
      try{
        ExcludedVolumeConstraint eConstr =
          (ExcludedVolumeConstraint)constraints.elementAt(i);

        for (int j=0;j < m.getAtomCount();j++){
          ExcludedVolumeConstraint vConstr = new ExcludedVolumeConstraint(
            tmp,1.0,eConstr.getDist0(),eConstr.getCrd(),-1);
          vConstr.setAtom1(j);
          vConstr.setCrdMol(crd);
          constraints.add(vConstr);
        }
      }catch(ClassCastException ex){}
    }
  }

  /**
   * For each feature, every other atom whose sp.minDist to the feature's atom exceeds 3 gets an
   * excluded volume with ID -1 at the feature point, with the feature's radius.
   */
  private void excludeDistantAtomsFromFeatures(){

    int len = constraints.size();
    for (int i = 0;i < len ;i++){
      try{
        ExternalFeatureConstraint eConstr =
          (ExternalFeatureConstraint)constraints.elementAt(i);

        for (int j=0;j < m.getAtomCount();j++){
          if (j != eConstr.getAtom1()
            && sp.minDist(j,eConstr.getAtom1()) > 3){
            ExcludedVolumeConstraint vConstr = new ExcludedVolumeConstraint(
              tmp,1.0,eConstr.getDist0(),eConstr.getCrd(),-1);
            vConstr.setAtom1(j);
            vConstr.setCrdMol(crd);
            constraints.add(vConstr);
          }
        }
      }catch(ClassCastException ex){}
    }
  }


  /**
   * The cast needs a StatusEngineering, so the alignment must have been built with a non-zero
   * statusType. It records a clone of the molecule, its original coordinates, a copy of crd, the
   * step count, and the atom pairs of the rings. All rings are included when useAllRings is set,
   * and otherwise only the currently affected ones, counted first and then filled.
   */
  protected void writeEngineeringInfo(){

    StatusEngineering status = (StatusEngineering)this.status;
    status.setM(m.cloneMolecule());
    status.setCOrig(extractCrd(m));
    status.setCrd(arrayCopy(crd));
    status.setStepCount(stepCount);
    int atomCount = 1;
    int activeDihedrals = 0;

    if (useAllRings) activeDihedrals = twRings.length;
    else {
      for (int i=0;i<twRings.length;i++){
        if (twRings[i].isCurrentlyAffected()) activeDihedrals++;
      }
    }
    int dih[][] = new int[activeDihedrals][2];
    int k = 0;
    for (int i=0;i<twRings.length;i++){
      if (useAllRings || twRings[i].isCurrentlyAffected()) {
        dih[k][0] = twRings[i].getA1();
        dih[k][1] = twRings[i].getA2();
        k++;
      }
    }
    status.setAtoms(dih);
  }

  //-------------------------------------------------------------
  // Optimization scheme:
  //-------------------------------------------------------------

  protected void optimizationScheme()throws AlignmentException{
    // This stays true unless some internal or feature constraint gets at least one dihedral; in
    // that case only the rigid fit runs and the status becomes 128.
    boolean noMapping = true;

    for(int i=0;i < constraintStart; i++){ // the user constraints; ring ones follow
      try{
        if (fillInternalConstraintWithDihedrals(
          (InternalUserConstraint)constraints.get(i)) > 0)
        noMapping = false;
      }catch(ClassCastException ex){
        try{
          if (initDihedralsForConstraint(
            (ExternalFeatureConstraint)constraints.get(i)) > 0)
          noMapping = false;
        }catch(ClassCastException ex1){
          try{
            ExcludedVolumeConstraint eConstr =
              (ExcludedVolumeConstraint)constraints.get(i);
            if (eConstr.getId() == -1)handleExcludedVolume(eConstr);
          }catch(ClassCastException ex2){
            throw new UnsupportedOperationException(
              "constraint object mismatch");
          }
        }
      }
    }

    if (noMapping){
      rigidAlignment.findFirst();
      status.setStatus(128);
      return;
    }

    // Ring constraints follow the user constraints, and each must get at least one dihedral; other
    // generated entries fail the cast and are skipped.
    if (areThereRings)
      for (int i = constraintStart;i < constraints.size();i++)
        try{
          if(fillInternalConstraintWithDihedrals((RingConstraint)constraints.get(i)) < 1)
            throw new UnsupportedOperationException("ERROR: could not init ring Constraint ");
        }catch(ClassCastException ex){}

    // Scheme 2 adds proximity constraints, spread excluded volumes and feature exclusions before
    // optimizing.
    if (optimizationScheme == 2){
      setUpProximityConstraints();
      spreadExcludedVolumesToAllAtoms();
      excludeDistantAtomsFromFeatures();
    }

    if (randomize) randomizeActiveDihedrals();
    optimize();
    boolean afterCheckWasOK = afterCheck();

    // Schemes below 3 stop after one optimization, with 256 marking a failed after-check.
    if (optimizationScheme < 3){
      if (!afterCheckWasOK)
        status.setStatus(256);
      status.setScore(getMSD());
      return;

    }

    // From scheme 3 on, a failed check sets 8192. Constraints are then added for the unaffected
    // rings when ringEvalCountLimit is -1 or positive, and sp and the proximity constraints are
    // rebuilt before optimizing again. If the check still fails, arrayCopy runs with crdSafe, and
    // one more failure sets 256.
    if (!afterCheckWasOK){
      status.setStatus(8192);

      if (ringEvalCountLimit == -1 || ringEvalCountLimit > 0)
        for (int i = 0;i < twRings.length ;i++){
          if (!twRings[i].isCurrentlyAffected())
            createConstraintsOfThisRing(twRings[i]);
        }

      sp.calculate(btabMod);
      setUpProximityConstraints();

      optimize();


      if (!afterCheck()){

        arrayCopy(crdSafe, crd);
        System.out.println("reoptimize2");
        optimize();
        if (!afterCheck())
          status.setStatus(256);
      }
    }

    status.setScore(getMSD());
  }

  private void handleExcludedVolume(ExcludedVolumeConstraint eConstr){
    throw new UnsupportedOperationException("Not yet implemented");
  }

  /* the dihedrals on the path from the atom of the first feature constraint
   * to the atom of this one, signed for this atom as for an internal
   * constraint: the first feature atom stays in place while they turn */
  private int initDihedralsForConstraint(
    ExternalFeatureConstraint eConstr){
    // Clears the dihedrals, the cached distance and the signs from any earlier run before
    // collecting again.
    eConstr.removeAllDihedrals();
    eConstr.setDist(-1.0);
    eConstr.clearSigns();

    // firstAtom is the atom of the first feature constraint in the user list, so for that
    // constraint itself the path runs from its atom to the same atom.
    int firstAtom = -1;
    for (int i = 0;i < constraintStart && firstAtom == -1;i++){
      if (constraints.get(i) instanceof ExternalFeatureConstraint)
        firstAtom = ((Constraint)constraints.get(i)).getAtom1();
    }
    return collectDihedralsBetweenTwoAtoms(firstAtom,eConstr.getAtom1(),
      eConstr.rotDih,eConstr.minus,false);
  }

  /**
   * Refits rigidAlignment before each step; its AlignmentException is printed rather than thrown,
   * so the step still runs.
   */
  protected void runThisBeforeEachOptStep(){
    try{
      rigidAlignment.findFirst();
      }catch(AlignmentException ex){ex.printStackTrace();}
  }

}
