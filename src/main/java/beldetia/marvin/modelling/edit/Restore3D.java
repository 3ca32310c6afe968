/*
 * Relaxes a molecule's 3D geometry. A Dreiding engine is configured and initialised on the input.
 * GradientOptimization then minimises it. The molecule rebuilt from the engine's last used
 * coordinates is returned, and any failure is rethrown as an unchecked
 * UnsupportedOperationException.
 */
package beldetia.marvin.modelling.edit;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.struc.Molecule;

public class Restore3D {
   public static Molecule restore(Molecule inmol) {
        try {          
            Dreiding engine = new Dreiding();
  
            engine.setAngleTreatment(4);

            // 150 degrees in radians
            double maxbond = 2.6179938779914944;
            engine.setAngleScaleUpperInterval(maxbond);            
            engine.setAngleScaleLowerInterval(0.5235987755982988);
            engine.setAngleScaleAtDihedralsLimit(maxbond);
            engine.setUseCorrectedInversionForm(true);
            engine.setAngleScaleAtInversionLimit(maxbond);
            
            engine.setCutOffForVDW(1.4);
            engine.setVdwType(2);
            engine.setCheckGradient(false);
            engine.setAromatize(false);
            engine.setVdwTopologySpeedUp(false);
              
            // Every setting above is applied before init receives inmol, and the result is read
            // only after run() has returned.
            engine.init(inmol);
            GradientOptimization o = new GradientOptimization(engine);

            o.run();

            Molecule res = engine.getMoleculeWithLastUsedCoordinates();

            return res;
        } catch (Exception e) {
            // Checked and unchecked exceptions alike are wrapped, so callers see one unchecked
            // type with the original as its cause.
            throw new UnsupportedOperationException(e);
        }
    } 
}
