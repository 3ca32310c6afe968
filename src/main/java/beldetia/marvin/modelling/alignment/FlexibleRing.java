/*
 * Models one ring of a molecule as a cyclic list of atoms, in which bond i joins atoms[i] and
 * atoms[i+1] and the last bond wraps back to the start. Per-bond bit sets flag rotatable bonds and
 * bonds that may not be cut. createConstraintsForThisRing walks ringSeq to the next cuttable bond,
 * removes that bond from the caller's bond matrix and neighbour slots, and has the subclass build
 * three RingConstraints over the opened ring. restore puts the cut bond back and reset rewinds the
 * walk, so while a bond is removed, restore must come before the next cut or reset.
 */
package beldetia.marvin.modelling.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.util.BitSet;

public abstract class FlexibleRing{

    private int[] atoms;
    private BitSet rotatableBonds;
    private BitSet undeletableFlags;//on the edges
    private boolean currentlyAffected=false;

    /**
     * Index of the bond currently cut. -1 means none yet, and getA1, getA2 and restore all need a
     * non-negative value.
     */
    private int ringSeq=-1;
    /**
     * Value read from the bond matrix for the cut bond, written back by restore.
     */
    private int bondSeqToDeleteInMol=-1;
    /**
     * Positions in the two atoms' slot rows where each held the other, recorded when the bond is
     * cut.
     */
    private int slot1=-1;
    private int slot2=-1;

    private int sssrID;
    /**
     * Three constraints per cut, reused by every call.
     */
    private RingConstraint[] ringConstraints;
    //*******************************************************************
    public int getA1(){
        return atoms[ringSeq];
    }
    //*******************************************************************
    public int getA2(){
        // The atom after getA1 in ring order, so getA1 and getA2 are the two ends of bond ringSeq.
        return atoms[getNextAtomIndex(ringSeq)];
    }
    //*******************************************************************
    public int numberOfRotBondInRing(){
        return rotatableBonds.cardinality();
    }
    //*******************************************************************
    public boolean isRotatable(int p) {
        return rotatableBonds.get(p);
    }
    //*******************************************************************
    public void removeRotatableFlag(int index){
        if(!isRotatable(index))
            throw new UnsupportedOperationException("Not rotatable");
        rotatableBonds.set(index,false);
    }
    //*******************************************************************
    public void restore(int[][] matrix,int[][] slots){
        if(ringSeq==-1){
            throw new UnsupportedOperationException("shoud not reset here");
        }
        // Undoes createConstraintsForThisRing for the current bond. Both matrix cells get the
        // saved bond value back, and each slot row gets the other atom back at its recorded
        // position.
        int a=getA1();
        int b=getA2();
        matrix[a][b]=bondSeqToDeleteInMol;
        matrix[b][a]=bondSeqToDeleteInMol;
        slots[a][slot1]=b;
        slots[b][slot2]=a;
    }
    /**
     * Subclasses build one ring constraint between atoms p1 and p2; the flag is true only for the
     * cut bond itself.
     */
    abstract protected RingConstraint createRingConstraint(int p1,int p2,boolean areYouOnRing);
    //*******************************************************************
    public int getBondSeqToDeleteInMol() {
        return bondSeqToDeleteInMol;
    }
    //*******************************************************************
    public void setBondSeqToDeleteInMol(int bondSeqToDeleteInMol) {
        this.bondSeqToDeleteInMol = bondSeqToDeleteInMol;
    }
    //*******************************************************************
    public String toString(){

        String s="SSSR ID:"+sssrID+"\n";
        s+="currentlyAffected: "+currentlyAffected+"\n";
        for(int i=0;i<atoms.length;++i){
            int p1=atoms[i];
            int p2=atoms[getNextAtomIndex(i)];
            s+=""+(p1+1)+"\t"+(p2+1)+"\t rot?";
            // Atoms are printed 1-based, and del? shows the negated undeletable flag.
            s+=""+rotatableBonds.get(i)+"\t del?"+!undeletableFlags.get(i)+"\n";
        }
        s+=skippedAtomsToString();
        return s;
    }
    //*******************************************************************
    public int isAcceptableBond(int a1,int a2){
        //an acceptable bond has to have the 2 atoms next to each other in the ring
        int first=-1;
        int second=-1;
        // Finds the ring positions of both atoms; 0 is returned when either atom is not in the
        // ring.
        for(int i=0;i<atoms.length;++i){
            if(atoms[i]==a1)
                first=i;
            if(atoms[i]==a2)
                second=i;
        }
        if(first==-1 || second==-1)
            return 0;//no such bond in ring

        // Orders the positions so that second follows first in ring order, including the wrap. In
        // a 6-ring, (3,2) becomes (2,3), (0,5) becomes (5,0), and (5,0) stays. Non-adjacent atoms
        // then fail the check and throw; otherwise 2 means the bond is rotatable and 1 that it is
        // not.
        if((first>second && !(first==atoms.length-1 && second==0))
                   || (second==atoms.length-1 && first==0)){
            int tmp=first;
            first=second;
            second=tmp;
        }
        if(second!=getNextAtomIndex(first)){
            System.out.println("ERROR");
            System.out.println(new StringBuffer().append("requested atoms: ").append(a1).append(" ").append(a2).toString());
            System.out.println(new StringBuffer().append("requested atoms: ").append(first).append(" ").append(second).toString());
            MolGeom.wr(atoms);
            throw new UnsupportedOperationException("bondatoms mismatch in ring");
        }
        else{
            if(rotatableBonds.get(first))
                return 2;
            else
                return 1;
        }
    }
    //*******************************************************************
    public boolean isCurrentlyAffected() {
        return currentlyAffected;
    }
    //*******************************************************************
    public void setCurrentlyAffected(boolean currentlyAffected) {
        this.currentlyAffected = currentlyAffected;
    }
    //*******************************************************************
    public FlexibleRing(int symantecs,int[] atoms,BitSet rotatableSets,BitSet undeletables){
        // The arrays and bit sets are kept as given, not copied.
        this.sssrID=symantecs;
        this.atoms=atoms;
        this.rotatableBonds=rotatableSets;
        undeletableFlags=undeletables;
        this.ringConstraints= new RingConstraint[3];
    }
    //*******************************************************************
    public int getNextAtomIndex(int ps) {
        // Wraps past the last position: in a 6-ring, 5 gives 0. An input of -1 also gives 0, which
        // is where a walk starts after reset.
        int to=ps+1;
        if(to==atoms.length){
            to=0;
        }
        return to;
    }
    //*******************************************************************
    public int getNextDeletable() {
        // Skips forward from ringSeq over undeletable bonds and stores the result in ringSeq.
        while(undeletableFlags.get(ringSeq)){
            ringSeq=getNextAtomIndex(ringSeq);
        }
        return ringSeq;
    }
    //*******************************************************************
    public int getPrevAtom(int ps){
        // Wraps before the first position: in a 6-ring, 0 gives 5.
        int to=ps-1;
        if(to==-1){
            to=atoms.length-1;
        }
        return to;
    }
    //*******************************************************************
    public void reset(){
        // Rewinds the walk without touching the bond matrix or slots.
        ringSeq=-1;
        bondSeqToDeleteInMol=-1;
    }
    //*******************************************************************
    public String skippedAtomsToString() {
        if(ringSeq==-1){
            return "No skipped atoms yet.";
        }
        int to=getNextAtomIndex(ringSeq);
        String result="Skipping atoms : "+(atoms[ringSeq]+1)+" "+(atoms[to]+1);
        result+=" ("+ringSeq+" out of "+atoms.length+")";
        return result;
    }
    //*******************************************************************
    public RingConstraint[] createConstraintsForThisRing(int[][] matrix,int[][] slots){
        int to=getNextAtomIndex(ringSeq);
        // lastOk keeps the previous position. ringSeq then moves one bond on, and past any
        // undeletable bonds.
        int lastOk=ringSeq;

        this.ringSeq=getNextAtomIndex(this.ringSeq);
        while(undeletableFlags.get(ringSeq)){
            this.ringSeq=getNextAtomIndex(this.ringSeq);
        }

        // A position not above the previous one means the walk wrapped, for example 4 to 0 in a
        // 5-ring, so null signals that every cuttable bond was tried. The first call after reset
        // starts from -1 and cannot reach this.
        if(lastOk>=ringSeq) return null;

        int sz=getNextAtomIndex(this.ringSeq);

        int a=atoms[this.ringSeq];
        int b=atoms[sz];
        // The cut is marked by -1 in both matrix cells and by -2 in both slot rows. claim returns
        // -1 when the atom is absent from the row.
        bondSeqToDeleteInMol=matrix[a][b];
        matrix[a][b]=-1;
        matrix[b][a]=-1;

        slot1=claim(a,b,slots);
        slot2=claim(b,a,slots);

        RingConstraint[] ringCons=this.ringConstraints;
        FlexibleRing ring=this;

        // For cut bond a-b at position k, constraint 0 joins a to the atom at k+2, constraint 1
        // joins the atom at k-1 to b, and constraint 2 spans a-b. With k=2 this pairs
        // atoms[2]-atoms[4] and atoms[1]-atoms[3].
        int pO=getNextAtomIndex(sz);
        int ppO=getPrevAtom(ring.ringSeq);

        ring.ringConstraints[0]=createRingConstraint(a,atoms[pO],false);


        ring.ringConstraints[1]=createRingConstraint(atoms[ppO],b,false);


        ring.ringConstraints[2]=createRingConstraint(a,b,true);
        // The returned array is the ringConstraints field itself, so the next call overwrites its
        // elements.
        return ringCons;
    }
    //*******************************************************************
    private int claim(int i, int atom, int[][] slot) {
        int[] slots=slot[i];
        for(int j=0;j<slots.length;++j){
            if(slots[j]==atom){
                slots[j]=-2;
                return j;
            }
        }
        return -1;
    }
    //*******************************************************************
    public int[] getAtoms() {
        return atoms;
    }
    //*******************************************************************
    public int getRingSeq() {
        return ringSeq;
    }
    //*******************************************************************
    public int getSssrID() {
        return sssrID;
    }
    //*******************************************************************

}
