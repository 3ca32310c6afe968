/*
 * Aligns a flexible molecule so that distances between chosen pairs of its atoms approach
 * user-given targets. Callers add point-pair distance constraints, then bind each point ID to an
 * atom with map, and resetMap clears those bindings. initFindFirst attaches the working
 * coordinates and checks that every point is bound. optimizationScheme then prepares dihedrals for
 * user and ring constraints, optimizes, and for higher schemes retries with extra ring and
 * proximity constraints. User constraints fill the first constraintStart entries of the shared
 * constraints vector, and the score is their mean squared distance error.
 */
package beldetia.marvin.modelling.alignment;

public class FlexibleInternalAlignment extends FlexibleAlignment{



    //*******************************************************************
    public FlexibleInternalAlignment(byte optimizationScheme){
        super(optimizationScheme);
    }
    //*******************************************************************
    public FlexibleInternalAlignment(){
        this((byte)0);
    }
    //*******************************************************************
    public void addConstraint(int p1,int p2,double dist) throws AlignmentException{
        // A constraint needs two distinct point IDs. A pair already present is rejected in either
        // order, so adding (3,5) after (5,3) throws.
        if(p1==p2){
            throw new AlignmentException("The two endpoint IDs are equal.");
        }   
        for(int i=0;i<constraints.size();i++){
            InternalUserConstraint iuc=(InternalUserConstraint)constraints.elementAt(i);
            if((iuc.getP1ID()==p1 && iuc.getP2ID()==p2) ||
               (iuc.getP1ID()==p2 && iuc.getP2ID()==p1)){
                   throw new AlignmentException("Distance constraint with these two IDs has been already added.");
            }
        }
        // Weight is fixed at 1 and dist becomes the target distance. constraintStart counts user
        // constraints, and initFindFirst requires it to equal the vector size, so user constraints
        // sit before any ring constraints appended later.
        InternalUserConstraint tmpIuc=new InternalUserConstraint(tmp,1,dist,p1,p2);
        ++constraintStart;
        constraints.add(tmpIuc);
    }
    //*******************************************************************
    protected double getMSD(){
        // Sums the squared gap between current and target distance over the first constraintStart
        // entries and averages it. For example, gaps of 0.3 and 0.1 give (0.09+0.01)/2 = 0.05.
        // With no user constraints the division is 0.0/0, which yields NaN.
        double msd=0;
        for(int i=0;i< constraintStart;++i){
            InternalUserConstraint tmp=(InternalUserConstraint)constraints.get(i);
            msd+=(tmp.getDist()-tmp.getDist0())*(tmp.getDist()-tmp.getDist0());
        }
        return msd/constraintStart;
    }

    //*******************************************************************
    /** sets the atomSequenceNumber of the points assigned to constraint specified by p1C
     * @param seqNr atomSequenceNumber
      * @param p1C pointID
      */
    public void map(int seqNr,int p1C)throws AlignmentException{
        if(m==null){
            throw new AlignmentException("First add the molecule, than add the map.");
        }
        else if(seqNr<0||seqNr>=m.getAtomCount()){
            throw new AlignmentException("Atom sequence number is not valid for this molecule.");

        }
        else{
            //searching for matching pointIDs
            boolean foundOne=false;
                // Every constraint that uses p1C at either end is bound, so a point shared by
                // several constraints maps to the same atom in all of them. With pairs (1,2) and
                // (2,3), map(5,2) sets atom2 of the first and atom1 of the second to 5.
                for(int i=0;i<constraints.size();i++){
                    InternalUserConstraint cons=(InternalUserConstraint)constraints.get(i);
                    if(cons.getP1ID()==p1C){
                        cons.setAtom1(seqNr);
                        foundOne=true;
                    }
                    if(cons.getP2ID()==p1C){
                        cons.setAtom2(seqNr);
                        foundOne=true;
                    }
                }

            if(foundOne==false){
                throw new AlignmentException("Could not find this constraint ID .");
            }
        }
    }
    //*******************************************************************
    protected void runThisBeforeEachOptStep(){
    }
    //*******************************************************************
    public void resetMap(){
        // Clears the ring state and sets both ends of each user constraint to -1, the unbound
        // value that initFindFirst rejects.
        ringEvalCount=0;

        areThereRings=false;
        for(int i=0;i<constraintStart;++i){
            try{
                InternalUserConstraint cons=(InternalUserConstraint) constraints.get(i);
                cons.setAtom1(-1);
                cons.setAtom2(-1);
            }catch(ClassCastException ex){
                // An entry among the first constraintStart that is not a user constraint is
                // removed, and i steps back so the element shifted into its place is checked as
                // well.
                constraints.remove(i);
                --i;
            }
        }
        status.reset();
    }
    //*******************************************************************
    protected void markActiveRings(){
        // Passes the two bound atoms of each constraint in the vector to setActiveRingsOnPath.
        for(int i=0;i<constraints.size();++i){
            InternalUserConstraint cons=(InternalUserConstraint) constraints.get(i);
            setActiveRingsOnPath(cons.getAtom1(),cons.getAtom2());
        }
    }
    //*******************************************************************
    protected void writeEngineeringInfo(){
        // status must be a StatusEngineering here or the cast throws. The snapshot holds a
        // molecule clone, the coordinates extracted from it, a copy of crd and the step count.
        StatusEngineering ste=(StatusEngineering)status;
        ste.setM(m.cloneMolecule());
        ste.setCOrig(extractCrd(m));

        ste.setCrd(arrayCopy(crd));
        ste.setStepCount(stepCount);


        int atoms[][];
        if(true){
            // One row per user constraint, holding its two bound atoms.
            atoms=new int[constraintStart][2];
            for(int i=0;i<constraintStart;++i){
                InternalUserConstraint cons=(InternalUserConstraint) constraints.get(i);
                atoms[i][0]=cons.getAtom1();
                atoms[i][1]=cons.getAtom2();
            }
        }
        else{
            int twListSize=0;
            if(useAllRings){
                twListSize=twRings.length;
            }
            else{
                for(int i=0;i<twRings.length;++i){
                    if(twRings[i].isCurrentlyAffected()){
                        ++twListSize;
                    }
                }

            }
            atoms=new int[twListSize][2];
            for(int i=0;i<twRings.length;++i){
                if(useAllRings || twRings[i].isCurrentlyAffected())
                {
                    atoms[i][0]=twRings[i].getA1();
                    atoms[i][1]=twRings[i].getA2();
                }
            }
        }
        ste.setAtoms(atoms);

    }
    //*******************************************************************
    protected void optimizationScheme() throws AlignmentException{
        // ringtest stays true only if fillInternalConstraintWithDihedrals returns 0 or less for
        // every user constraint. In that case status 128 is set and no optimization runs.
        boolean ringtest=true;
        for(int i=0;i<constraintStart;++i){
            if(fillInternalConstraintWithDihedrals((InternalUserConstraint) constraints.get(i))>0){
                ringtest=false;
            }
        }
        if(ringtest){
            status.setStatus(128);
            return;
        }

        // Each ring constraint after the user block must get a result of at least 1, or the run
        // stops with an exception.
        if(areThereRings){
            
            for(int i=constraintStart;i<constraints.size();++i){
                if(fillInternalConstraintWithDihedrals((RingConstraint) constraints.get(i))<1){
                    throw new UnsupportedOperationException("ERROR: could not init ring " +
                            "Constraint ");
                }
            }
        }

        // Scheme 2 adds proximity constraints before the first optimization.
        if(optimizationScheme==2){
            setUpProximityConstraints();

        }

        if(randomize)
            randomizeActiveDihedrals();


        optimize();

        boolean noOTHA=afterCheck();
        // Schemes below 3 finish after one pass: a false afterCheck sets status 256, and the score
        // is set either way.
        if(optimizationScheme<3){
            if(!noOTHA){
                status.setStatus(256);
            }
            status.setScore(getMSD());
            return;
        }

        // For scheme 3 and above, a failed check sets status 8192 and triggers a retry.
        // Constraints for every ring not yet affected are added, unless ringEvalCountLimit is a
        // value other than -1 that is at most 0. Then sp.calculate(btabMod) runs, proximity
        // constraints are set up, and optimize runs again.
        if(!noOTHA){
            status.setStatus(8192);
            //add constraints for the rings not affected yet, then try once more
            if(ringEvalCountLimit!=-1 && ringEvalCountLimit<=0){

            }
            else{                
                for(int i=0;i<twRings.length;++i){
                    if(!twRings[i].isCurrentlyAffected()){
                        createConstraintsOfThisRing(twRings[i]);
                    }
                }
            }
            //setUp and go with all rings and proximity constraints
            sp.calculate(btabMod);
            setUpProximityConstraints();

            optimize();
            // If the check still fails, arrayCopy(crdSafe, crd) runs and one more optimization
            // follows. A third failure sets status 256.
            if(!afterCheck()){
                arrayCopy(crdSafe, crd);

                System.out.println("reoptimize2");
                optimize();
                if(!afterCheck()){
                    status.setStatus(256);
                }
            }
        }
        status.setScore(getMSD());
    }
    //*******************************************************************
    protected void initFindFirst() throws AlignmentException{
        // Requires that the vector hold only user constraints at this point, so each entry can be
        // cast to InternalUserConstraint.
        if (constraintStart != constraints.size()){
            throw new UnsupportedOperationException(
            " BUG: constraints vector size mismatch.");
        }
        
        for(int i=0;i<constraints.size();++i){
            //attaching the coordinates to the constraint
            InternalUserConstraint cons=(InternalUserConstraint) constraints.get(i);
            // Attaches the working coordinates so getDist reads current positions. Both ends must
            // be mapped, otherwise the error names the unmapped point ID.
            cons.setCrdMol(crd);
            if(cons.getAtom1()==-1){
                throw new AlignmentException("User Error: constraint ID: "+cons.getP1ID()+
                        " is not aligned to atom");
        
            }
            if(cons.getAtom2()==-1){
                throw new AlignmentException("User Error: constraint ID: "+cons.getP2ID()+
                        " is not aligned to atom");

            }
        }
    }
    
    //*******************************************************************
}
