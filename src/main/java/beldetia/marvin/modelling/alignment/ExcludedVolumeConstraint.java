package beldetia.marvin.modelling.alignment;

import beldetia.marvin.modelling.linalg.V;

/**
 * Repulsive term: energy w / dist^2 inside dist0 and constant outside. For example, with w 1 and
 * dist0 2, dist 1 gives 1, and dist 2 or more gives 0.25.
 */
public class ExcludedVolumeConstraint extends ExternalConstraint{
    
    /** constant energy outside the acceptance radius; it equals
     * weight / dist^2 at dist0, so the energy stays continuous
     */
    private double outsideEnergy;

    public ExcludedVolumeConstraint(double workVec[][],double weight,
                                double dist0,double[] crd,int pointId){
        super(workVec,weight,dist0,crd,pointId);
        outsideEnergy = weight / (dist0*dist0);
                                }

    public double getEnergy(){
        // An unmapped constraint (atom1 -1) adds no energy.
        if (atom1 == -1)return 0.0;
        double dist = getDist();
        if (dist < dist0)return weight  / (dist * dist);
        else return outsideEnergy;
        }


    /*     w
     * --------------
     *   dist^2
     */
    public void calcDerivative(){
        if (rotDih.size() == 0) return;
        // Called only to refresh the cached field dist, which is used below.
        getDist();
        //if dist >= dist0 there is nothing to do
        if (dist >= dist0) return;
        // The floor keeps dist^3 from vanishing when the atom sits on the external point.
        if (dist <= 0.0001)dist = 0.0001;
        /** (-2.0) w
         * --------------
         *   dist^3
         */
        double tenzor = -2.0 * weight * 1.0
          / (dist * dist * dist);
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
            // A set bit i means dihedral i moves the atom the other way, so the sign is flipped.
            if(minus.get(i)) derivate *= -1.0;
            dih.addDerivate(derivate);
        }

    }
}
