package beldetia.marvin.modelling.alignment;

import beldetia.marvin.modelling.linalg.V;

/**
 * Attractive term: energy w * dist^2 beyond dist0 and a flat w * dist0^2 within it. For example,
 * with w 1 and dist0 1.5, dist 2 gives 4 and anything inside gives 2.25.
 */
public class ExternalFeatureConstraint extends ExternalConstraint 
  implements RigidAlignment.Point{

    /** constant energy inside the acceptance radius: weight * dist0^2
     */
    private double outsideEnergy;

    public ExternalFeatureConstraint(double workVec[][],double weight,
                                     double dist0,double[] crd,int pointId){
        super(workVec,weight,dist0,crd,pointId);
        outsideEnergy = weight * (dist0*dist0);
                                }

    public double getEnergy(){
        double dist = getDist();
        if (dist > dist0)return weight * (dist * dist);
        else return outsideEnergy;
        }


    /* energy outside the radius: w * dist^2
     */
    public void calcDerivative(){
        if (rotDih.size() == 0) return;
        getDist();
        //if dist <= dist0 there is nothing to do
        if (dist <= dist0) return;

        /** (-2.0) w dist: the derivative of w * dist^2 by dist, negated
         */
        double tenzor = -2.0 * weight * dist;

        /* ------------------
         * this value of  dist(atom,externalPoint) * v(p1p2)
         * gives how much do we have to turn the dihedral to get linear
         * */
        double vecOfAtoms[] = workVec0;
        // Unit vector from the atom to the external point.
        minusVec(externalCrd,crdMol[getAtom1()],vecOfAtoms);
        V.normalize(vecOfAtoms);

        for(int i=0; i < rotDih.size(); i++){
            RotatableDihedral dih = (RotatableDihedral)rotDih.get(i);
            int atomsOfDihedral[] = dih.getAtomsOfDihedral();
            double crdP1[] = crdMol[atomsOfDihedral[1]];
            double crdP2[] = crdMol[atomsOfDihedral[2]];
            minusVec(externalCrd,crdP1,workVec1);
            minusVec(crdP1,crdP2,workVec2);
            V.normalize(workVec2);
            double derivate = tenzor * V.dot(vecOfAtoms,V.vectProd(workVec2,workVec1));
            if(minus.get(i)) derivate *= -1.0;
            dih.addDerivate(derivate);
        }

    }
}
