/*
 * Distance constraint between two user point IDs. map binds each ID to an atom, and toString
 * appends both IDs to the base text.
 */
package beldetia.marvin.modelling.alignment;

public class InternalUserConstraint extends InternalConstraint{
    private int p1ID;
    private int p2ID;

    public InternalUserConstraint(double[][] crd, double weight, double dist,int p1ID,int p2ID) {
        super(crd, weight, dist);
        this.p1ID =p1ID;
        this.p2ID =p2ID;
    }

    public int getP1ID() {
        return p1ID;
    }

    public void setP1ID(int p1ID) {
        this.p1ID = p1ID;
    }

    public int getP2ID() {
        return p2ID;
    }

    public void setP2ID(int p2ID) {
        this.p2ID = p2ID;
    }
    public String toString(){
        return super.toString()+"ID1: "+p1ID+" \nID2: "+p2ID+"\n";
    }
}
