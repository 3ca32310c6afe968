/*
 * Declares an integrator's operations: handling and copying a flat coordinate array into a
 * Molecule and centering it, reporting energies, velocities and temperature, advancing a step
 * through Update, which returns an Iterator, and reporting timing counters.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.struc.Molecule;

import java.util.Iterator;

public interface OldIntegrator {

    public void setCoordinates(double coor[]) throws MDException;

    public void storeCoordinates(Molecule mol, double coor[]) throws MDException;

    public double[] getCoordinates();

    // Calling centerCoordinates will result zero
    // center of mass of coordinates
    public void centerCoordinates();

    public double getPotentialEnergy() throws MDException;

    public double getKineticEnergy();

    public void setInitialVelocities() throws MDException;

    public void setVelocities(double vels[]) throws MDException;

    public double[] getVelocities();

    public double getTemperature();
    public double getRealTemperature();

    public Iterator Update();

    public long getProjectionTime();

    public long getBMatrixTime();

    public long getMdTime();
}
