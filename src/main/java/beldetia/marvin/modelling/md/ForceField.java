package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.newmd.MDException;

/**
 * Base of the force fields the md integrators run on: energy (kcal/mol) and
 * gradient dE/dx (kcal/mol/Angstrom, not the force) for flat (x,y,z) coordinates.
 */
public abstract class ForceField {

    protected double lastEnergy = 0;

    protected abstract double CalcEnergy(double[] xyz) throws MDException;

    protected abstract double[] CalcForce(double[] xyz) throws MDException;

    /**
     * Potential energy at the given coordinates.
     * @param xyz coordinates (x,y,z) in Angstrom
     * @return energy in kcal/mol
     * @throws MDException error in the force field
     */
    public double Energy(double[] xyz) throws MDException {
        return CalcEnergy(xyz);
    }

    /**
     * Gradient of the potential energy at the given coordinates.
     * @param xyz coordinates (x,y,z) in Angstrom
     * @return gradient in kcal/mol/Angstrom
     * @throws MDException error in the force field
     */
    public double[] Force(double[] xyz) throws MDException {
        return CalcForce(xyz);
    }
}
