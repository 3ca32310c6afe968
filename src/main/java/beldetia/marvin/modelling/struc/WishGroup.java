/*
 * Computes, for each bond in a two-row end-atom table, the equilibrium bond length given by a
 * force field and exposes the resulting array. The constructor stores the tables and fills the
 * lengths immediately, so getBlen is ready once construction finishes.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.mm.ForceField;

/** 
 * Group of bonded atoms with the equilibrium bond lengths assigned by a force field.
 */
public class WishGroup{
    private int[][] groupAtoms = null;
    private int[][] groupNeighbors = null;
    private double[] bondLengths = null; // equilibrium length of the bonds
    private int[][] bondAtoms = null; // [end atom][bond]
    private int[][] groupExtra = null;
    
    private double[] weights = null;
    
    public WishGroup( int[][] bondAtoms, int[][] groupAtoms, int[][] groupNeighbors, int[][] groupExtra, ForceField ff, VerbosePrinter vp){
        if( vp!=null) vp.print( "Construct WishGroup");
        this.bondAtoms = bondAtoms;
        this.groupAtoms = groupAtoms;
        this.groupNeighbors = groupNeighbors;
        this.assignBondLengths( ff, bondAtoms, vp);
    }
    
    private void assignBondLengths( ForceField ff, int[][] bondAtoms, VerbosePrinter vp){
        
        if( vp!=null) vp.print( "Assign bond lengths");
        // bondAtoms[0][i] and bondAtoms[1][i] are the ends of bond i. The first row's length sets
        // the bond count, so the second row must be at least as long.
        int totalBonds = bondAtoms[0].length;
        this.bondLengths = new double[totalBonds];
        for( int i = 0; i < totalBonds ; i++){
            int k1 = bondAtoms[0][i];
            int k2 = bondAtoms[1][i];
            double blen = ff.getEqulibriumBondLength( k1, k2);
            this.bondLengths[i] = blen;
            if( vp!=null) vp.print( "Bond #"+i+" ("+k1+"-"+k2+"): "+blen);
        }
    }
    
    /**
     * Returns the internal array itself, indexed like the bond columns of bondAtoms, so changes
     * made by a caller alter this group's lengths.
     */
    public double[] getBlen(){
        return this.bondLengths;
    }
}
