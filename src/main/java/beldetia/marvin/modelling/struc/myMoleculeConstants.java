package beldetia.marvin.modelling.struc;

/** useful constants for myMolecule
*/
public class myMoleculeConstants {


    /** bitmask of different hybridization values
    */
    public final static int A_HS_MASK = 31;
    /**
     * These five values are separate bits and together make up A_HS_MASK (1+2+4+8+16 = 31).
     */
    public final static int A_HS_UNKNOWN = 1;   // hybdridization cannot be automatically calculated
    public final static int A_HS_S       = 2; // single atom
    public final static int A_HS_SP      = 4; // sp
    public final static int A_HS_SP2     = 8; // sp2
    public final static int A_HS_SP3     = 16; // sp3

    /** bit mask of different configuration
    */
    public final static int A_CFG_MASK = 3968;
    /** coord. number 0
    */  
    public final static int A_CFG_L0 = 128;
    /** coord. number 5
    */  
    public final static int A_CFG_L5 = 256;
    /** coord. number 6
    */  
    public final static int A_CFG_L6 = 512;
    /** coord. number 8
    */  
    public final static int A_CFG_L8 = 1024;
    /** coord. number 12
    */  
    public final static int A_CFG_L12 = 2048;

    /** bit mask of atom types
    */
    public final static int A_T_MASK       = 0x3000;

    /** chain atom
    */
    public final static int A_T_CHAINA     = 0x1000;        
    /** ring atom
    */
    public final static int A_T_RINGA      = 0x2000;        
    /** irreducible ring atom
    */
    public final static int A_T_IRBBA      = 0x3000;  

    /** bond orders
    */
    public final static int B_O_SINGLE   = 1;
    /**
     * Bond orders are separate bits, below the B_R_ ring bits that start at 32.
     */
    public final static int B_O_DOUBLE   = 2;
    public final static int B_O_TRIPLE   = 4;
    public final static int B_O_AROMATIC = 8;
    public final static int B_O_UNKNOWN  = 16;
    
    public static int B_R_INRING        = 32;
    public static int B_R_INSMALLRING   = 64;
    public static int B_R_INMEDIUMRING  = 128;

    /** Atom is part of an aromatic ring
    */
    public static int R_AROMATIC = 1;
    /** Atom is part of a small ring
    */
    public final static int R_SMALL    = 2;
}
