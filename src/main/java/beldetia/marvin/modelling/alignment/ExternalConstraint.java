/*
 * Base for constraints that tie one molecule atom, atom1, to a fixed outside point with a user ID;
 * subclasses supply the energy and its derivative, and this class supplies the distance.
 */
package beldetia.marvin.modelling.alignment;

    public abstract class ExternalConstraint extends Constraint{
        double externalCrd[];
        int pointId;
        
        public ExternalConstraint(double workVec[][],
        double weight,double dist0,
        double[] crd,int pointId){
            super(workVec,weight,dist0);
            externalCrd = crd;
            this.pointId = pointId;
        }

        public String toString(){ 
            String retval = ""; 
            // The atom is printed one-based, so atom1 = 0 shows as 1.
            int add = 1;
            retval += "Constaint between outer point ID: "+pointId
              +" and atom "+(atom1 + add) +" " ;
            retval += "Acceptance radius: " + dist0
              +" Angstrom   Weight: " + weight + " \n";
            return retval; }

        public int getId(){ return pointId; }
        public double[] getCrd(){ return externalCrd; }

        /**
         * The distance is cached, with -1.0 meaning stale, so callers must reset dist to -1.0
         * after the atoms move, as getNumericDerivates does.
         */
        public double getDist(){
            if (dist == -1.0)dist = Math.sqrt(getDistSQ());
            return dist; }

        /**
         * This is recomputed on every call from crdMol and externalCrd, so setCrdMol must come
         * first; an unmapped atom1 of -1 makes the array access throw.
         */
        public double getDistSQ(){
            double _dist_sq =(   (crdMol[atom1][0] - externalCrd[0])
                    *(crdMol[atom1][0] - externalCrd[0])
                    +(crdMol[atom1][1] - externalCrd[1])
                    *(crdMol[atom1][1] - externalCrd[1])
                    +(crdMol[atom1][2] - externalCrd[2])
                    *(crdMol[atom1][2] - externalCrd[2]));
            return _dist_sq; }
        }
