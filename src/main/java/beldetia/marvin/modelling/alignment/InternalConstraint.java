/*
 * Distance constraint between two atoms. Its energy is the squared weighted deviation from the
 * target distance, and calcDerivative pushes the gradient of that energy onto the rotatable
 * dihedrals that move the atoms.
 */
package beldetia.marvin.modelling.alignment;

import beldetia.marvin.modelling.linalg.V;

import java.util.BitSet;
import java.util.Vector;

public abstract class InternalConstraint extends Constraint{
    private int atom2 =-1;//2nd atom (the other end of the bond)

    //*******************************************************************

     public void setAtom2(int atom2) {
        this.atom2 = atom2;
    }

    public int getAtom2() {
        return atom2;
    }

    public String toString(){
        int inc=1;
        String result="";
        result+="Constaint between atoms: "+(atom1+inc)+" "+(atom2+inc)+" ";
        result+="Desired: "+dist0+" Angstrom   Weight: "+weight+" \n";
        return result;
    }

    /**
     * Each instance starts with an empty dihedral list and an empty sign mask.
     */
    public InternalConstraint(double[][] crd, double weight, double dist) {
        super(crd,weight,dist);
        rotDih=new Vector<RotatableDihedral>();
        minus=new BitSet();
    }
    //*******************************************************************
    public double getDist(){
        // The distance is cached in dist and recomputed from crdMol only while dist holds -1.
        if(dist==-1){
            double dx=crdMol[atom1][0]-crdMol[atom2][0];
            double dy=crdMol[atom1][1]-crdMol[atom2][1];
            double dz=crdMol[atom1][2]-crdMol[atom2][2];
            dist=Math.sqrt(dx*dx+dy*dy+dz*dz);
        }
        return dist;
    }
    //*******************************************************************
    public double getEnergy(){
        double d=getDist();
        // E = (w(d - d0))^2; for example, w=1, d0=3 and d=3.5 give 0.25.
        d=(d-dist0)*weight;
        return d*d;
    }
    //*******************************************************************
    public void calcDerivative(){
        if(rotDih.size()==0) return;
        double vec0[]=crdMol[getAtom1()];
        double vec1[]=crdMol[getAtom2()];
        workVec0=minusVec(vec1,vec0,workVec0);
        // getDist fills the dist field used below. base is dE/dd divided by d, so dotting atom2's
        // velocity (axis cross lever arm) with atom2 minus atom1 gives dE/dθ.
        double d=getDist();


        double base=2*(dist-dist0)*weight*weight/dist;
        for (int i=0;i<rotDih.size();++i){
            RotatableDihedral rd=(RotatableDihedral) rotDih.get(i);
            int[] atoms=rd.getAtomsOfDihedral();
            double vec2[]=crdMol[atoms[1]];
            double vec3[]=crdMol[atoms[2]];
            workVec1=minusVec(vec1,vec2,workVec1);
            V.normalize(minusVec(vec2,vec3,workVec2));
            double vprod[]=V.vectProd(workVec2,workVec1);
            double deriv;
            // Near zero distance the division by dist is avoided, and -2·dist0 times the root of
            // V.dot(vprod) is used instead.
            if(dist<0.000001){
                deriv=-2*dist0*Math.sqrt(V.dot(vprod))  ;
            }
            else
                deriv=base*V.dot(vprod,workVec0);
            // A set bit in minus flips the sign for dihedral i.
            if(minus.get(i)) deriv*=-1;
            rd.addDerivate(deriv) ;

     }


    }
    
}
