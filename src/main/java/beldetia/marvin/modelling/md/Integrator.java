/*
 * Declares the contract the md engine drives an integrator through: setters configure step time,
 * temperature, velocities, thermostat, projections and virtual resistance; the iterator from
 * Update advances the simulation; getters read back coordinates, energies, temperature and the
 * time spent in each phase.
 */
package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.newmd.MDException;
import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * An integrator of the md engine: <code>Update().next()</code> performs one
 * step and returns <code>null</code> or the <code>MDException</code> met.
 */
public interface Integrator {

    public Iterator Update();

    public void centerCoordinates();

    public double[] getCoordinates();

    /**
     * Writes a flat (x,y,z) coordinate array back onto the atoms of the given molecule.
     */
    public void storeCoordinates(Molecule molecule, double[] coordinates) throws MDException;

    public double getPotentialEnergy();

    public double getKineticEnergy();

    public double getTemperature();

    public double[] getVelocities();

    public void setVelocities(double[] velocities) throws MDException;

    public void setStepTime(double time) throws MDException;

    public void setTemperature(double temperature) throws MDException;

    public void setActiveTermostat(boolean active, double strength);

    public void setInternalProjection(boolean active);

    public void setTranslationRotationProjection(boolean active);

    public void setVirtualResistance(boolean active, double coeff);

    /**
     * Accumulated timings of the projection, B-matrix and force-field phases.
     */
    public long getProjectionTime();

    public long getBMatrixTime();

    public long getMdTime();
}
