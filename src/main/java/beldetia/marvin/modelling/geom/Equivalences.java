/*
 * Finds duplicate coordinate sets and computes atom equivalence labels. Two sets match when every
 * pair of rows has near-equal distances in both. For entries whose Tetrahedron type is 4, their
 * getGenP values must also share a sign. findDuplicates_0 keeps only new sets matching neither a
 * reference set nor an earlier new one. The getMorganLabels overloads return getGrinv labels of
 * the original molecule copy, optionally after giving chosen atom groups fresh labels.
 */
package beldetia.marvin.modelling.geom;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

public class Equivalences {
  
  public Equivalences() {}
  
  public static boolean isDistancesOK(double[] pa1,
                                      double[] pa2,
                                      double[] pb1,
                                      double[] pb2,
                                      boolean onlySmall,
                                      StringBuffer report) {
    double dx =pa1[0]-pa2[0];
    double dy =pa1[1]-pa2[1];
    double dz =pa1[2]-pa2[2];
    double da =Math.sqrt(dx*dx+dy*dy+dz*dz);
    
    dx =pb1[0]-pb2[0];
    dy =pb1[1]-pb2[1];
    dz =pb1[2]-pb2[2];
    double db =Math.sqrt(dx*dx+dy*dy+dz*dz);
    
    // if onlySmall then pairs where both distances are at least 4.0 are not checked
    if(onlySmall && !(da < 4.0) && !(db < 4.0)) return true;
    // The deviation is in parts per thousand of the larger distance and fails above 20. Example:
    // da = 1.50 and db = 1.54 give 1000*0.04/1.54 ≈ 26, which is false; db = 1.52 gives ≈ 13,
    // which is true. If both distances are 0 the ratio is NaN, the comparison is false and the
    // pair passes.
    double devi =1000.0*Math.abs(da-db)/Math.max(da,db);
    if(devi > 20.0) {
      if(report!=null) {
        report.append("da:"+debugPrintout.formatNumber(da)+
        " db:"+debugPrintout.formatNumber(db)+
        " dev: "+debugPrintout.formatNumber(devi));
      }
      return false;
    }
    return true;
  }
    
  
  /**
   * Compares each row pair i < k of a with the same rows of b, so b needs at least a.length rows.
   * An a with fewer than two rows always counts as the same.
   */
  static boolean same(double[][]a,double[][]b)
  {
    for( int i=0;i<a.length;i++)
      for( int k=i+1;k<a.length;k++)
      {
        if(!isDistancesOK(a[i],a[k],b[i],b[k],false,null)) return false;
      }
    return true;
  }
  
  public static int[] findDuplicates_0(double[][][] crd,Vector crd2,double[][][] crdnew,
      debugPrintout dbg) {
    // All fragments are represented through the main atoms
    // Duplicates will be deleted
    
    if(dbg!=null) dbg.printB("Fill tetrahedrons");
    
    // Reference sets from crd and crd2 are merged into one array, crd first; each crd2 element
    // must be a double[][].
    if(crd2!=null && crd2.size()>0) {
      // add
      double [][][] e=new double[(crd!=null?crd.length:0)+crd2.size()][][];
      int idx=0;
      if(crd!=null) {
        for (int i = 0; i < crd.length; i++) e[idx++] = crd[i];
      }
      for (int i = 0; i < crd2.size(); i++) e[idx++] = (double[][])crd2.get(i);
      crd=e;
    }
    
    Tetrahedron[] tet_new = new Tetrahedron[crdnew.length];
    // A set bit means the new entry at that index is kept.
    BitSet use=new BitSet(crdnew.length);
    
    for (int i = 0; i < crdnew.length; i++) {
      tet_new[i] = new Tetrahedron(crdnew[i]);
      use.set(i);
    }
    if(dbg!=null) dbg.printB("Check");
    
    for (int k = 0; k < crdnew.length; k++) {
      // A negative product of two getGenP values means opposite signs, which rules out a match
      // only when this entry's type is 4. The distance test applies to every entry.
      boolean isChiral = tet_new[k].getType()==4;
      double newP = tet_new[k].getGenP();
      
      if(dbg!=null) dbg.println("i="+k);
      
      if(crd!=null)
        for (int i = 0; i < crd.length; i++) {
          // Forms with different sign are not considered the same
          if((isChiral && tet_new[k].getGenP(crd[i])*newP<0.0) ||
              !same(crdnew[k],crd[i])) {
            // Not the same
          }
          else {
            // Same
            use.clear(k);
            if(dbg!=null) dbg.println("Same "+k+" "+i);
            break;
          }
        }
      
      if(use.get(k)) {
        
        // Each new entry is also compared with every earlier new entry, whether or not that one
        // was itself dropped. Example: with three new sets where set 2 matches set 0, the result
        // is [0, 1].
        for (int i = 0; i < k; i++) {
          if((isChiral && tet_new[k].getGenP(crdnew[i])*newP<0.0) ||
              !same(crdnew[k],crdnew[i])) {
            // Not the same
          }
          else {
            // Same
            use.clear(k);
            if(dbg!=null) dbg.println("Same in set2 "+k+" "+i);
            break;
          }
        }
      }
    }
    
    int sum=0;
    for (int i = 0; i < crdnew.length; i++) if(use.get(i)) sum++;
    
    // No survivors yields null rather than an empty array; otherwise indices come out in ascending
    // order.
    if(sum==0) return null;
    int[] fr=new int[sum];
    int ii=0;
    for (int i = 0; i < crdnew.length; i++) 
      if(use.get(i)) {
        fr[ii++] = i;
      }
    
    return fr;
  }
  
  public static int[] findDuplicates(double[][][] crd,Vector crd2,
      double[][][] crdnew,CleanSettings st) {
    debugPrintout dbg=CleanArgs.getDebug();
    if(dbg!=null) dbg.incLevel("findDuplicates()");
    
    if(st.OPT_stopper_equivalences!=null) st.OPT_stopper_equivalences.start();
    int [] frr=findDuplicates_0(crd,crd2,crdnew,dbg);
    if(st.OPT_stopper_equivalences!=null) st.OPT_stopper_equivalences.stop();
    
    if(dbg!=null) dbg.decLevel();
    return frr;
  }
  
  public static int[] getMorganLabels(myMolecule mol)
  {
    Molecule mm=mol.getOriginalMolCopy();
    int[] r=new int[mm.getAtomCount()];    
    mm.getGrinv(r);
    return r;
  }
  
  public static int[] getMorganLabels(myMolecule mol,int [] frozenAtoms)
  {
    int[][] frAtoms=new int[1][];
    frAtoms[0]=frozenAtoms;
    return getMorganLabels(mol,frAtoms);
  }
  
  // The equivalence groups given in frzAtoms get distinct labels
  // before grinv, so that grinv separates them
  
  static public int[] getMorganLabels(myMolecule mol,int[][] frzAtoms)
    {  
      // Work on a copy of the original molecule
      Molecule mm=mol.getOriginalMolCopy();  
      Molecule m =mm.cloneMolecule();
    
      // Highest avail label
      BitSet bitSet=new BitSet();
      bitSet.set(0); // For label 0
      bitSet.set(1); // For /ignore parity
    
      int[] grinvLabels=new int[m.getAtomCount()];
      // atomic number as default label
      for(int i=0;i<m.getAtomCount();i++) {
        grinvLabels[i]=m.getAtom(i).getAtno();
        bitSet.set(grinvLabels[i]);
      }
      // hydrogens must be connected
      for(int i=0;i<m.getAtomCount();i++) {
        MolAtom at=m.getAtom(i);
        if(at.getAtno()==1 && at.getBondCount()==1) {
          at.getBond(0).setType(1); // single
        }
      }
            
      
      // hydrogen labels (1) are moved to the first free label
      int startFreezing=U.firstClearBit(bitSet);
      U.replaceAll(grinvLabels, 1,startFreezing);
      
      // Marking the hydrogen label as used keeps the group labels below from reusing it.
      bitSet.set(startFreezing);
           
      BitSet processedBitSet=new BitSet();
     
      for (int ii = 0; ii< frzAtoms.length; ii++) {
        processedBitSet.clear();
        for(int i=0;i<frzAtoms[ii].length;i++) {
          // processedBitSet is indexed by position within the current group and cleared for each
          // group. It stops a member that was already relabeled from starting another new label.
          if(processedBitSet.get(i)) continue;
          int grlabel=grinvLabels[frzAtoms[ii][i]];
          
          int nextlabel=U.firstClearBit(bitSet);
          bitSet.set(nextlabel);
          // Members from position i onward that still carry grlabel share one fresh label. So a
          // group whose atoms carry 6, 6, 8 ends with the first two sharing one new label and the
          // third holding another. An atom listed in several groups is relabeled by each in turn.
          for(int j=i;j<frzAtoms[ii].length;j++) {
            if(grinvLabels[frzAtoms[ii][j]]!=grlabel) continue;
            grinvLabels[frzAtoms[ii][j]]=nextlabel;
            processedBitSet.set(j);
          }
        }
      }
      
      for(int i=0;i<m.getAtomCount();i++) {
        MolAtom at=m.getAtom(i);
        // The labels replace atomic numbers on the clone only, so getGrinv on the clone sees them
        // instead of the elements.
        at.setAtno(grinvLabels[i]);
      }
      
      
      int[] grinv2=new int[m.getAtomCount()];    
      m.getGrinv(grinv2);
      return grinv2;
    }

}
