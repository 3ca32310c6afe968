/*
 * Repulsive term that raises the energy as two atoms come closer than dist0 and stays flat beyond
 * it. calcDerivative adds its gradient to the rotatable dihedrals.
 */
package beldetia.marvin.modelling.alignment;

import beldetia.marvin.modelling.linalg.V;

public class ProximityConstraint extends InternalConstraint{
    double plateauEnergy=0;
    public ProximityConstraint(double[][] crdMol,double[][] crd,double weight ,double dist0) {
        super(crd ,weight ,dist0);
        // crdMol comes from the first argument, while the base class receives crd.
        super.setCrdMol(crdMol);
        // Energy at dist0, so the curve meets the plateau without a jump. With weight 1 and dist0
        // 2 the plateau is 0.25, while d=1 gives 1.
        plateauEnergy=weight/(dist0*dist0);
    }
    //*******************************************************************
    public double getEnergy(){
         double d=getDist();
        if (d <dist0){
            return weight/(d*d);
        }
        return plateauEnergy;
    }
    //*******************************************************************
    public void calcDerivative(){
        if(rotDih.size()==0) return;
        double d=getDist();
        // Beyond dist0 the energy is flat, so no derivative is added.
        if(dist>dist0)
            return;
        // Clamping to 0.0001 keeps the cube below finite and overwrites the cached dist. base =
        // -2w/d³ is dE/dd, and vec0 is the unit bond direction, so dotting it with atom2's
        // velocity gives dE/dθ.
        dist=Math.max(dist,0.0001);
        double base=-2*weight*1/(dist*dist*dist);
        double vec0[]=workVec0;
        double[] p1=crdMol[getAtom1()];
        double[] p2=crdMol[getAtom2()];
        vec0=minusVec(p2,p1,vec0);
        V.normalize(vec0);
        for (int i=0;i<rotDih.size();++i){
            RotatableDihedral rd=(RotatableDihedral) rotDih.get(i);
            int[] atoms=rd.getAtomsOfDihedral();
            double vec2[]=crdMol[atoms[1]];
            double vec3[]=crdMol[atoms[2]];
            workVec1=minusVec(p2,vec2,workVec1);
            V.normalize(minusVec(vec2,vec3,workVec2));

            double vprod[]=V.vectProd(workVec2,workVec1);
            double deriv=base*V.dot(vec0,vprod);

            if(minus.get(i)) deriv*=-1;
            rd.addDerivate(deriv) ;

     }
    }
    //*******************************************************************
}
