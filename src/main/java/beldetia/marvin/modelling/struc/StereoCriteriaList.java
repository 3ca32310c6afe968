/*
 * Builds and holds stereo criteria for the atoms of a selection. For each ligand pair across a
 * bond of type B_O_DOUBLE or 3 it adds a CIS (type 1) or TRANS (type 2) item, and for each chiral
 * atom it adds an EVEN (type 3) or ODD (type 4) parity item. The main constructor reads bond
 * stereo from the flags when the dimension is 0 and from calcStereo2 otherwise. It skips bonds in
 * small rings, strained bonds and bonds with extra or non-single ligands, and then reads atom
 * parities. The list can then be checked against coordinates with checkStereo, remapped with
 * cloneWithProjection, or turned into a PhantomAtomList, which appends phantom atoms and
 * recomputes their positions through a shared coordinate buffer.
 */
package beldetia.marvin.modelling.struc;

import beldetia.common.util.IntVector;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;
import java.util.Vector;

/** 
 * Generate stereo criteria based on the input molecule structure and dimension.
 * It is built on flag/stereo/parity information.
 */
public class StereoCriteriaList {
    
    /**
     * StereoCriteriaItem objects in insertion order; the add methods append to it and removeCT and
     * removeTrans delete from it in place.
     */
    private Vector items = null;

    /**
     * Creates an empty list; cloneWithProjection uses it and then fills items directly.
     */
    public StereoCriteriaList( int initialCapacity){
        super();
        this.items = new Vector( initialCapacity);
    }

    
    /** Generate the criteria list from stereo information of a molecule.
     * Parameters myct, myBat, myBonds provide some caching function.
     * @param mol input molecule
     * @param settings clean settings 
     * @param myct optional
     * @param myBat optional
     * @param myBonds optional
    */    
    public StereoCriteriaList( SelectionMolecule mol, CleanSettings settings, int[][] myct, int[][] myBat, int[][] myBonds){
        super();
        VerbosePrinter verbose = settings.getVerbosePrinter( "Collect stereo", false);
        this.items = new Vector( Math.max(10, mol.getAtomCount()));
        int dim = mol.getDim();
        if( verbose!=null) verbose.print("mol.getDim()="+dim);
        // Missing caches are built here. myct[a] lists the neighbour indices of atom a, and
        // myBonds[a][b] gives the index of the bond between a and b, as the non-single ligand
        // check uses it. myBonds is derived from myBat, so myBat has to be ready first.
        if( myct ==null) myct = mol.getCtab();
        if( myBat == null) myBat = myMolecule.constuctBat(mol);
        if( myBonds==null) myBonds = myMolecule.constructBonds( mol.getAtomCount(), myBat);
        
        VerbosePrinter verbose2 = null;
        if( verbose!=null) verbose2 = verbose.incDetail( "Collect C/T");
        
        // structures which has bad CT definition
        boolean has_extra_ligand = false;
        // Each bad_* vector stores rejected bonds as flat atom-index pairs (i11, i12, i11, i12,
        // ...), which the warning loops read two at a time.
        IntVector bad_extra_ligand_bonds = null;
        boolean has_strained_CT = false;
        IntVector bad_strained_bonds = null;
        boolean has_CT_in_small_ring = false;
        IntVector bad_small_ring_bonds = null;
        boolean has_nonsingle_ligand = false;
        IntVector bad_nonsingle_ligand_bonds = null;
        // Set when a CIS/TRANS requirement is dropped; it adds the "will be ignored" sentence to
        // the warning.
        boolean has_ignored = false;    
        
        // collect geometry from primary stereochemistry of bonds 
        for( int tabindex = 0; tabindex < mol.getBondCount(); tabindex++) {
            MolBond mbond = mol.getBond( tabindex);
            if( mbond.getType()==myMoleculeConstants.B_O_DOUBLE || mbond.getType()== 3){ 
                int i11 = mol.indexOf( mbond.getAtom1() );
                int i12 = mol.indexOf( mbond.getAtom2() );
                
                // Both ends of the bond must belong to the selection; a negative indexOf result
                // aborts construction.
                if( i11<0 || i12<0) throw new UnsupportedOperationException();
                
                MolAtom mctl = mbond.getCTAtom1();
                MolAtom mctr = mbond.getCTAtom4();
                
                // A bond without both CT reference atoms has no usable CIS/TRANS definition and is
                // skipped.
                if( mctl == null || mctr==null) continue;
                
                int iCTl = mol.indexOf( mctl);
                int iCTr = mol.indexOf( mctr);
                
                boolean isCIS = false;
                boolean isTRANS = false;
                int stereo;
                
                // With dimension 0 the stereo comes from the bond flags, and masking with 0xc0
                // keeps only bits 64 and 128. Flags 0x41 give 64 (TRANS), while flags 0xc0 give
                // 192, which matches neither value, so that bond is skipped below.
                if( dim==0){
                    // stereo bits of the bond flags
                    stereo = mbond.getFlags() & 0xc0; 
                } else {
                    // With coordinates calcStereo2 supplies the value, and only 128 and 64 are
                    // acted on.
                    stereo = mbond.calcStereo2();
                }
                isCIS   = (stereo == 128);
                isTRANS = (stereo == 64);
                
                // print debug
                if( verbose2!=null) 
                    verbose2.print( "Bond #"+tabindex+" ("+i11+"-"+i12+") ctA1="+iCTl+" ctA4="+iCTr
                                   +" CIS="+isCIS+" TRANS="+isTRANS);
                
                // From here on exactly one of isCIS and isTRANS is true.
                if( !isCIS && !isTRANS) continue;
                
                // check small ring and CT in small ring
                if( myMolecule.isInSmallRing( i11, i12, myBat, myct, myBonds)){
                    // A bond rejected by this test is skipped silently: it enters no warning
                    // vector and does not set has_ignored.
                    if( verbose2!=null) verbose2.print( "->Bond in small ring, skip");
                    continue;
                }
                
                // check strained CT
                if( myMolecule.isStrainedCT( i11, i12, myBat, myct, myBonds)){
                    // Strained bonds are recorded for the warning and marked as ignored, then
                    // skipped before any criteria are added.
                    has_strained_CT = true;
                    if( bad_strained_bonds == null) bad_strained_bonds = new IntVector();
                    bad_strained_bonds.add( i11);
                    bad_strained_bonds.add( i12);
                    if( verbose2!=null) verbose2.print( "->Bond in strained");
                    has_ignored = true;
                    if( verbose2!=null) verbose2.print( "-->Skip");
                    continue;
                }
                
                // check extra ligand
                if( myct[i11].length > 3 || myct[i12].length > 3){
                    // More than three neighbours on either end, the partner atom included, counts
                    // as extra ligands. The bond is reported, but this case does not set
                    // has_ignored.
                    has_extra_ligand = true;
                    if( bad_extra_ligand_bonds == null) bad_extra_ligand_bonds = new IntVector();
                    bad_extra_ligand_bonds.add( i11);
                    bad_extra_ligand_bonds.add( i12);
                    if( verbose2!=null) verbose2.print( "->Bond has extra ligands, skip");
                    continue;
                }
                
                // check non single ligand on both ends
                {
                    // Scans every ligand of both ends except the two bond atoms. Any ligand joined
                    // by a bond whose type is not B_O_SINGLE clears bondOK, and the continue below
                    // then drops the whole bond.
                    boolean bondOK = true;
                    for( int j = 0; j < 2; j++){
                        int i14 = j==0 ? i11 : i12;
                        for( int lig_i = 0; lig_i < myct[i14].length ; lig_i++){
                            int iLigand = myct[i14][lig_i];
                            if( iLigand!=i11 && iLigand!=i12){
                                MolBond ligBond = mol.getBond( myBonds[i14][iLigand]);
                                if( ligBond.getType() != myMoleculeConstants.B_O_SINGLE){
                                    has_nonsingle_ligand = true;
                                    if( bad_nonsingle_ligand_bonds == null){
                                        bad_nonsingle_ligand_bonds = new IntVector();
                                    }
                                    bad_nonsingle_ligand_bonds.add( i11);
                                    bad_nonsingle_ligand_bonds.add( i12);
                                    if( verbose2!=null){
                                        verbose2.print( "->Bond has non single ligand, skip ");
                                    }
                                    bondOK = false;
                                    break;
                                }
                            }
                        }
                    }
                    if( !bondOK) continue;
                }
                
                // add CIS/TRANS criteria for all ligand combinations
                boolean was_warning = false;
                for( int lig_i = 0; lig_i < myct[i11].length ; lig_i++){
                    int iLigand1 = myct[i11][lig_i];
                    for( int lig_j = 0; lig_j < myct[i12].length ; lig_j++){
                        int iLigand2 = myct[i12][lig_j];
                        // Skips pairings that would use the bond partner itself as a ligand, so
                        // only true substituents on each end are paired.
                        if( iLigand1==i12 || iLigand2==i11) continue;
                        boolean ligCIS, ligTRANS, in_small_ring = false;
                        
                        // Tests the four-atom path ligand1-i11-i12-ligand2, not only the central
                        // bond tested earlier.
                        in_small_ring = myMolecule.isInSmallRing( iLigand1, i11, i12, iLigand2, myBat, myct, myBonds);
                        
                        if( in_small_ring && verbose2!=null) verbose2.print( "Visited criteria is in small ring");
                        
                        // the stereo of the bond is kept if both ligands are the CT reference atoms
                        // or none of them is, otherwise it is inverted
                        if( (iLigand1==iCTl && iLigand2==iCTr) || (iLigand1==iCTr && iLigand2==iCTl)
                            || (iLigand1!=iCTl && iLigand2!=iCTr && iLigand1!=iCTr && iLigand2!=iCTl)){
                            // Example: the bond is CIS, with reference atoms A on i11 and C on
                            // i12, and a second ligand D sits on i12. Pair (A,C) stays CIS. Pair
                            // (A,D) has one reference atom and becomes TRANS. A pair with no
                            // reference atom stays CIS.
                            ligCIS   = isCIS;
                            ligTRANS = isTRANS;
                        } else {
                            // Since exactly one flag is true, negating both swaps CIS and TRANS.
                            ligCIS   = !isCIS;
                            ligTRANS = !isTRANS;
                        }
                        
                        if( ligTRANS){
                            // Only the first small-ring TRANS pair of a bond records the bond and
                            // prints the warning.
                            if( in_small_ring && !was_warning){
                                has_CT_in_small_ring = true;
                                if( bad_small_ring_bonds == null) bad_small_ring_bonds = new IntVector();
                                bad_small_ring_bonds.add( i11);
                                bad_small_ring_bonds.add( i12);
                                if( verbose2!=null) verbose2.print( "WARNING! TRANS stereo required in a ring smaller than 8 atoms.");
                                was_warning = true;
                            }
                            if( in_small_ring) {
                                has_ignored = true;
                                // removeCT drops every CIS or TRANS item already added for
                                // i11-i12, and continue skips this pair. Later pairs of the same
                                // bond are still processed and can add new items.
                                removeCT( i11, i12);
                                if( verbose2!=null) verbose2.print( "Explicit specified CT will be ignored.");                              
                                continue;
                            }
                            // Items store atoms in path order ligand1, i11, i12, ligand2; removeCT
                            // compares positions 1 and 2, and removeTrans compares the full order.
                            addTRANS( iLigand1, i11, i12, iLigand2);
                            if( verbose2!=null) verbose2.print( "Add TRANS: "+iLigand1+"-"+i11+" "+i12+"-"+iLigand2);
                        }
                        if( ligCIS){
                            addCIS( iLigand1, i11, i12, iLigand2);
                            if( verbose2!=null) verbose2.print( "Add CIS: "+iLigand1+"-"+i11+" "+i12+"-"+iLigand2);
                        }
                    }
                }
            }
        } // for bonds
        
        // warning messages
        if( has_extra_ligand || has_strained_CT || has_CT_in_small_ring){
            StringBuffer mess = new StringBuffer(200);
            mess.append( "WARNING! ");
            
            if( has_extra_ligand){
                mess.append( "CIS/TRANS bond(s) has extra ligands (");
                // Each pass reads two entries, because the i++ inside the body moves to the
                // partner atom, so the pairs print as e.g. 3-4,7-8.
                for( int i = 0; i < bad_extra_ligand_bonds.size() ; i++){
                    if(i!=0) mess.append( ',');
                    mess.append( bad_extra_ligand_bonds.get( i++));
                    mess.append( '-');
                    mess.append( bad_extra_ligand_bonds.get( i));
                }
                mess.append( ") ");
            }
            
            if( has_strained_CT){
                mess.append( "CIS/TRANS requirement(s) on strained bond(s) specified. (");
                for( int i = 0; i < bad_strained_bonds.size() ; i++){
                    if(i!=0) mess.append( ',');
                    mess.append( bad_strained_bonds.get( i++));
                    mess.append( '-');
                    mess.append( bad_strained_bonds.get( i));
                }
                mess.append( ") ");
            }

            if( has_CT_in_small_ring){
                mess.append( "TRANS required in ring(s) smaller than 8 atoms. (");
                for( int i = 0; i < bad_small_ring_bonds.size() ; i++){
                    if(i!=0) mess.append( ',');
                    mess.append( bad_small_ring_bonds.get( i++));
                    mess.append( '-');
                    mess.append( bad_small_ring_bonds.get( i));
                }
                mess.append( ") ");
            }
            
            if( has_ignored) mess.append( "These CT requirements will be ignored. ");
            
            if( verbose!=null){
                verbose.print( mess.toString());
            } else {
                // Without a verbose printer the warning still goes to standard error.
                System.err.println( mess.toString());
            }
        }
        
        VerbosePrinter verbose3 = null;
        if( verbose!=null) verbose3 = verbose.incDetail( "Collect parities");

        // collect geometry from chirality
        for( int tabindex = 0; tabindex < mol.getAtomCount(); tabindex++) {
            int parity = mol.getParity( tabindex);
            if( verbose3!=null && parity!=0){
                verbose3.print( "GetParity() on atom "+tabindex+" returns "+parity);
            }
            // Parity 2 becomes an EVEN item and parity 1 an ODD item; other values, such as 0, add
            // nothing.
            if( parity==2 || parity==1){
                if( verbose3!=null) verbose3.print( "  ==> chiral atom");
                // fakes runs parallel to myct[tabindex]: entry f is true when ligand f has atomic
                // number 1 and mass number 0.
                boolean[] fakes = new boolean[ myct[tabindex].length];
                // flag fakes
                for( int f = 0; f < fakes.length ; f++){
                    if( mol.getAtom( myct[tabindex][f]).getAtno()==1
                        && mol.getAtom( myct[tabindex][f]).getMassno()==0){
                        
                        fakes[f] = true;
                    }
                }
                if( parity==2) {
                    addEVEN( tabindex, myct[tabindex], fakes);
                }
                if( parity==1) {
                    addODD( tabindex, myct[tabindex], fakes);
                }
            }
        }
        if( verbose!=null) verbose.close();
    }
    
    /**
     * Returns 0 when items is null instead of failing.
     */
    public int getSize(){
        if( this.items ==null) return 0;
        return this.items.size();
    }
    
    /**
     * True if any item has type 2, the type addTRANS creates; false for an empty list.
     */
    public boolean hasTrans(){
        if( this.getSize()==0) return false;
        for( int i = 0; i < this.getSize() ; i++){
            if( this.get(i).type == 2) return true;
        }
        return false;
    }
    
    public StereoCriteriaItem get( int i){
        return (StereoCriteriaItem)(this.items.get( i));
    }
 
    /**
     * Prints each item with a separator between items. When printMol is given it also places a
     * view of the item's atoms, with -1 entries removed from item.atoms first.
     */
    public void printout( debugPrintout dp, myMolecule printMol){
        if( dp==null) return;
        dp.incLevel( "Stereo criteria list");
        for( int i = 0; i < this.getSize() ; i++){
            if( i!=0) dp.printHR();
            StereoCriteriaItem item = this.get( i);
            item.printout( dp);
            if( printMol != null){
                printMol.placeApplet( "Involved atoms", U.sel( U.removeByValue( item.atoms, -1)));
            }
        }
        dp.decLevel();
    }
    
    /** Remove all CIS/TRANS conditions on i1-i2
    */
    public void removeCT( int i1, int i2){
        // Walks backwards so that removing index j does not shift items that have not been visited
        // yet. Matches CIS and TRANS items whose central atoms are i1 and i2 in either order,
        // whatever their end ligands.
        for( int j = this.getSize()-1 ; j>=0; j--){
            StereoCriteriaItem crit = this.get( j);
            if( crit.type==2
                ||
                crit.type==1){
                
                boolean eq = false;
                
                if( crit.atoms[1]==i1 && crit.atoms[2]==i2){
                    eq = true;
                } else if( crit.atoms[1]==i2 && crit.atoms[2]==i1){
                    eq = true;
                }
                if( eq){
                    this.items.remove( j);
                }
            }
        }
    }
    
    /** Remove all TRANS conditions on i1-i2-i3-i4
    */
    public void removeTrans( int i1, int i2, int i3, int i4){
        // Removes only TRANS items whose four atoms match i1..i4 exactly or in fully reversed
        // order; removeTrans(5,1,2,9) also removes an item stored as 9,2,1,5.
        for( int j = this.getSize()-1 ; j>=0; j--){
            StereoCriteriaItem crit = this.get( j);
            if( crit.type==2){
                boolean eq = false;
                
                if( crit.atoms[0]==i1 && crit.atoms[1]==i2 && crit.atoms[2]==i3 && crit.atoms[3]==i4){
                    eq = true;
                } else if( crit.atoms[3]==i1 && crit.atoms[2]==i2 && crit.atoms[1]==i3 && crit.atoms[0]==i4){
                    eq = true;
                }
                if( eq){
                    this.items.remove( j);
                }
            }
        }
    }

    /**
     * Item types used across the list: 1 CIS and 2 TRANS take a four-atom path whose central bond
     * is i2-i3, and 3 EVEN and 4 ODD take a central atom, its ligand list and the parallel fakes
     * flags.
     */
    public StereoCriteriaItem addCIS( int i1, int i2, int i3, int i4){
        StereoCriteriaItem i = new StereoCriteriaItem( i1, i2, i3, i4, 1);
        this.items.add( i);
        return i;
    }

    public StereoCriteriaItem addTRANS( int i1, int i2, int i3, int i4){
        StereoCriteriaItem i = new StereoCriteriaItem( i1, i2, i3, i4, 2);
        this.items.add( i);
        return i;
    }

    public StereoCriteriaItem addEVEN( int centralAtom, int[] ct, boolean[] fakes){
        StereoCriteriaItem i = new StereoCriteriaItem( centralAtom, ct, fakes, 3);
        this.items.add( i);
        return i;
    }

    public StereoCriteriaItem addODD( int centralAtom, int[] ct, boolean[] fakes){
        StereoCriteriaItem i = new StereoCriteriaItem( centralAtom, ct, fakes, 4);
        this.items.add( i);
        return i;
    }
    
    /**
     * Gives coordinates by atom index. isPlaced tells whether get may be used; the PhantomAtomList
     * implementation returns null for atoms that are not placed.
     */
    public static interface coordinateQuery{
        public double[] get( int i);
        public boolean isPlaced( int i);
    }

    /**
     * Checks every item with no early exit, and returns true for an empty list. The verbose line
     * shows the running result, which stays false after the first failure.
     */
    public boolean checkStereo( double[][] coords){
        if( CleanArgs.doVerbose()) CleanArgs.verbose( "Stereo check");
        boolean allOK = true;
        boolean isOK = true;
        for( int i = 0; i < this.getSize() ; i++){
            StereoCriteriaItem item = this.get( i);
            isOK = item.check( coords, true, null);
            allOK &= isOK;
            if( CleanArgs.doVerbose()) CleanArgs.verbose( "#"+i+" ok: "+allOK,
                                                          "Item: "+item.toString());
        }
        if( CleanArgs.doVerbose()) CleanArgs.verbose( "All OK: " + allOK);
        return allOK;
    }


    /**
     * By precedence the test reads (filter && not involved) || cannot check. An item is skipped
     * when a non-negative involvedAtom is given and the item does not involve it, or when canCheck
     * fails, and a skipped item does not affect the result. A negative involvedAtom turns off the
     * filter, as the overload below does with -1.
     */
    public boolean checkStereo( coordinateQuery coords, int involvedAtom, debugPrintout debugp){
        if( debugp!=null) debugp.printBC( "Stereo check");
        boolean allok = true;
        for( int i = 0; i < this.getSize() ; i++){
            StereoCriteriaItem item = this.get( i);
            if( debugp!=null) debugp.printB( "See criterion #"+i);
            if( involvedAtom >= 0 && !item.isInvolved( involvedAtom) || !item.canCheck( coords, debugp)){
                if( debugp!=null) debugp.println( "not involved or cannot check.");
            } else {
                if( debugp!=null) 
                    debugp.println( " Checking criterion #"+i);
                boolean isok = item.check( coords, debugp);
                allok&=isok;
            }
        }
        return allok;
    }
    
    public boolean checkStereo( coordinateQuery coords, debugPrintout debugp){
        return checkStereo( coords, -1, debugp);
    }

    /**
     * True as soon as any item involves atom i; false for an empty list.
     */
    public boolean isInvolved( int i){
        for( int j = 0; j < this.getSize() ; j++){
            StereoCriteriaItem item = this.get( j);
            if( item.isInvolved( i)) return true;
        }
        return false;
    }
    
    /** Return the indices of atoms which are parity centers.
    */
    public BitSet getParityCenters(){
        // Stays null until the first parity item, so a list without parity items returns null, not
        // an empty BitSet.
        BitSet retval = null;
        for( int i = 0; i < this.getSize() ; i++){
            if( this.get( i).isTypeParity()){
                int c = this.get( i).getCenterAtom();
                if( retval==null) retval = new BitSet();
                retval.set( c);
            }
        }
        return retval;
    }

    /**
     * The new object reads this list's items while it is being built and keeps no reference to the
     * list.
     */
    public PhantomAtomList constructPhantomAtomList( int[] selecteds){
        return new PhantomAtomList( this, selecteds);
    }

    /** this class sets up the list of phantom atoms.
    * After each change of coordinates, recalculate them with "fillExtendedCoordinates".
    */
    public static class PhantomAtomList {
        /**
         * Reads selected-atom coordinates by original index from the coords buffer;
         * refreshPhantomAtom uses it to rebuild phantom positions.
         */
        coordinateQuery  coordQ = null;
        /**
         * selecteds[k] is the original index of local atom k. An original index counts as placed
         * only if it lies within selInv and maps to a non-negative value.
         */
        int[] selecteds = null;
        int[] selInv = null;
        /**
         * The buffer that coordQ reads; fillExtendedCoordinates updates it before it refreshes the
         * phantoms.
         */
        double[][] coords = null;
                
        /**
         * PhantomAtomDescriptor objects in criteria order; phantom i becomes extended atom
         * selecteds.length + i.
         */
        Vector items = null;
        
        private int getSize(){
            return items.size();
        }
        
        private PhantomAtomDescriptor get( int i){
            return (PhantomAtomDescriptor)this.items.get( i);
        }
        
        public PhantomAtomList( final StereoCriteriaList criteria, final int[] selecteds
        ){
            debugPrintout debugp = CleanArgs.getDebug();
            if( debugp!=null) debugp.printB( "construct PhantomAtomList");
            final double[][] coords = new double[selecteds.length][3];
            this.selecteds = selecteds;
            this.coords = coords;
            // Sized to the largest selected index plus one, so every selected original index is a
            // valid slot of the table.
            final int[] selInv = U.genInverse( selecteds, 1+U.max(selecteds));
            this.selInv = selInv;
            // The anonymous query captures the same coords and selInv arrays that are stored in
            // the fields, so it sees every later write to this.coords.
            coordQ = new coordinateQuery(){
                @Override
                public double[] get( int i){
                    if( !this.isPlaced( i)) return null;
                    return coords[selInv[i]];
                }
                @Override
                public boolean isPlaced( int i){
                    if( i>=selInv.length || selInv[i]<0) return false;
                    return true;
                }
            };
            
            // initial calc
            if( debugp!=null) debugp.printB( "Create phantom atom list");
            
            this.items = new Vector();
            for( int i = 0; i < criteria.getSize() ; i++){
                StereoCriteriaItem item = criteria.get(i);
                
                // Each item appends its own descriptors, possibly none, to this.items.
                item.addPhantomAtomDescriptors( coordQ, this.items, debugp);
            }           
        }

        /** Build a new molecule containing phantom atoms as well.
        */
        public Molecule extendMol( Molecule orig){
            // orig must hold exactly the selected atoms in local order, because phantom bonds are
            // attached through selInv.
            if( orig.getAtomCount() != selecteds.length){
                throw new UnsupportedOperationException();
            }
            Molecule m = orig.cloneMolecule();
            
            for( int i = 0; i < this.getSize() ; i++){
                PhantomAtomDescriptor desc = this.get( i);
                // Phantoms are appended in descriptor order, each bonded to the atom its
                // descriptor names, so atom selecteds.length + i matches row selecteds.length + i
                // of the extended coordinates.
                MolAtom here = new MolAtom( 1);
                m.add( here);
                
                MolAtom atom = m.getAtom( selInv[ desc.getBIndex()]);
                m.add( new MolBond( here, atom, 1));
            }
            return m;
        }

        public double[][] getExtendedCoordinates( double[][] selectedCoords){
            // The rows for the selected atoms come first, followed by one row per phantom atom.
            double[][] retval = new double[this.selecteds.length + this.getSize()][3];
            fillExtendedCoordinates( selectedCoords, retval);
            return retval;
        }

        public void fillExtendedCoordinates( double[][] selectedCoords, double[][] retval){
            debugPrintout debugp = CleanArgs.getDebug();
            if( debugp!=null && debugp.getWillPrint()) debugp.printB( "FillExtendedCoordinates");
            // Both arrays must match the sizes fixed at construction; a mismatch throws
            // UnsupportedOperationException.
            if( selectedCoords.length != this.selecteds.length){
                throw new UnsupportedOperationException();
            }
            if( retval.length != this.selecteds.length + this.getSize()){
                throw new UnsupportedOperationException();
            }
            // Has to run before the phantom loop, because refreshPhantomAtom reads selected
            // positions through coordQ, which reads this.coords.
            U.copyTo( selectedCoords, this.coords);
            for( int i = 0; i < this.getSize() ; i++){
                PhantomAtomDescriptor desc = this.get( i);
                // Recomputes desc.coord from the current positions; its row is then written after
                // the selected rows.
                StereoCriteriaItem.refreshPhantomAtom( coordQ, desc, debugp);
                U.copyTo( retval[ this.selecteds.length + i ], desc.coord);
            }
            for( int i = 0; i < selectedCoords.length; i++){
                U.copyTo( retval[ i], selectedCoords[i]);
            }
        }

        public void printout( debugPrintout debugp){
            // Prints nothing unless a printer exists and getWillPrint allows it.
            if( debugp ==null || !debugp.getWillPrint()) return;
            debugp.printBC( "Phantom atom list");
            debugp.println( "selecteds: "+U.sel( this.selecteds));
            debugp.println( "selInv: "+U.sel( this.selInv));
            debugp.println( "size: "+this.getSize());
            for( int i = 0; i < this.getSize() ; i++){
                this.get(i).printout( debugp);
            }
        }
    }

    /**
     * reverseIndices maps original to new indices. Each item is cloned through
     * cloneWithPermutation, and items that return null are dropped, so the result can be shorter
     * than this list.
     */
    public StereoCriteriaList cloneWithProjection( int[] reverseIndices, int[] compressedIndices, int[][] ct, debugPrintout printDebug){
        if( printDebug!=null){
            printDebug.printBC( "Clone criteria list with projection");
            printDebug.println( "Permutation table (orig)->(new)");
            printDebug.printVector( reverseIndices);
        }
        StereoCriteriaList retval = new StereoCriteriaList( this.getSize());
        for( int i = 0; i < this.getSize() ; i++){
            StereoCriteriaItem clone = this.get(i).cloneWithPermutation( reverseIndices, compressedIndices, ct, printDebug);
            if( clone!=null){
                retval.items.add(clone);
            }
        }
        return retval;
    }

   
    /** class contains information to construct a "phantom" atom which will be placed
    * in front of 3d structure to check geometry easier.
    */
    static class PhantomAtomDescriptor{
        
        /**
         * The computed phantom position; bIndex is the original index of the bonded atom, which
         * extendMol resolves through selInv.
         */
        double[] coord = null;
        int bIndex = -1;
        int type = -1;
        
        int[] indices = null;
        
        public PhantomAtomDescriptor( double[] coord, int bIndex){
            this.coord = coord;
            this.bIndex = bIndex;
        }
        
        public double[] getCoord() { return this.coord; }
        public int getBIndex() { return this.bIndex; }
        
        /**
         * Requires coord to have at least three entries and indices to be non-null.
         */
        public void printout( debugPrintout debugp){
            debugp.Tstart();
            debugp.Trow();
            debugp.TprintBC( 2, "Phantom atom descriptor ");
            debugp.Trow();
            debugp.TprintBC( "Coordinates:");
            debugp.Tprint( debugPrintout.formatNumber( coord[0]) + " " + debugPrintout.formatNumber( coord[1]) + " " + debugPrintout.formatNumber( coord[2]));
            debugp.Trow();
            debugp.TprintBC( "Bonded atom:");
            debugp.Tprint( ""+bIndex);
            debugp.Trow();
            debugp.TprintBC( "Type:");
            debugp.Tprint( ""+this.type);
            debugp.Trow();
            debugp.TprintBC( "Index list:");
            String s = "";
            for( int i = 0; i < this.indices.length; i++) s += this.indices[i] + " ";
            debugp.Tprint( s);
            debugp.Tstop();
        }
    }
}
