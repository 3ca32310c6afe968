/*
 * Holds the flat xyz coordinate and velocity arrays of one molecule for a molecular-dynamics run,
 * and filters velocities before they are stored. The constructor copies atom positions into
 * coordinates and hands the velocities array to an OldThermostat. The thermostat then reads that
 * same array, so setVelocities copies into it in place rather than replacing it. When internal or
 * translation/rotation cooling is enabled, setVelocities routes input through
 * getProjectedVelocities. That method removes motion along an internal-coordinate B matrix and
 * rigid-body motion found by a quaternion fit, updates the degrees of freedom and restores the
 * kinetic energy, after which the thermostat may rescale. The MOVING_ATOMS property limits which
 * atoms the coordinate setters change, and the static helpers gather and scatter active-atom
 * slices of flat arrays.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.newmd.boundary.Monitor;
import beldetia.marvin.modelling.newmd.boundary.MonitorI;
import beldetia.marvin.modelling.util.Stopper;
import beldetia.marvin.modelling.util.StringConversionUtility;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.BitSet;

public class MDTools {

    protected MDSettings settings = null;
    protected Molecule mdmol;

    /**
     * Number of atoms; every flat array here has 3 * atomCount entries, with atom i at indices 3i,
     * 3i+1 and 3i+2.
     */
    int atomCount;
    /**
     * Working positions, filled from the molecule in the constructor. centerCoordinates, the
     * B-matrix step and the fit step read this array rather than the atoms, so it can differ from
     * the molecule after centering.
     */
    final double[] coordinates;
    /**
     * Current velocities. The same array object is given to the thermostat, so it is final and is
     * only ever overwritten element by element.
     */
    final double[] velocities;

    OldThermostat thermostat = null;

    // projection stuff: 
    protected InternalCoordinateProjection icp = null;
    /**
     * Chooses how momenta are projected: true uses a B matrix whose columns are divided by the
     * atom masses, false uses the plain B matrix and divides the result by mass afterwards.
     */
    protected boolean useMassWeightedBMatrix = true;

    protected JLinAlg.Matrix matrixB = null;
    /**
     * Rebuilt on each internal projection from matrixB, with column j scaled by the inverse mass
     * of coordinate j.
     */
    protected JLinAlg.Matrix massWeightedBMatrix = null;
    protected InternalCoordinate.BMatrixLine[] bMat = null;
    /**
     * Atom pairing for the quaternion fit, built lazily as the identity so atom i is matched with
     * itself; for 3 atoms both rows are [0, 1, 2].
     */
    protected int[][] qfitpairs = null;

    /**
     * Time step used to turn velocities into a predicted displacement and back; it is overwritten
     * with the settings step size before each rigid-body removal.
     */
    protected double dt = 1.0;
    /**
     * bMatStopper times B-matrix construction and projectionStopper times the velocity projection;
     * mdStopper is only read by getMdTime here.
     */
    protected Stopper bMatStopper = null;
    protected Stopper mdStopper = null;
    protected Stopper projectionStopper = null;

    /**
     * Set by the constructor to 3 * atomCount and replaced whenever getProjectedVelocities runs;
     * it is passed to the thermostat for temperature and scaling.
     */
    private int degreesOfFreedom = 0;

    private Monitor stepMonitor = null;

    private MonitorI numericMonitor = null;
    private Monitor analyticMonitor = null;

    private int verbose = 0;

    /**
     * Atoms marked in the MOVING_ATOMS property at construction. It is used only to count degrees
     * of freedom in the internal projection, while the coordinate setters parse the property anew
     * on each call.
     */
    protected BitSet movingAtoms = null;


    /**
     * Rejects a null or empty molecule and any atom of zero mass, since the projection later
     * divides by atomic mass.
     */
    public MDTools(MDSettings set, Molecule mol) throws MDException {
        settings = set;
        if (mol == null || mol.isEmpty()) {
            throw new MDException("Molecule is empty.");
        } else {
            mdmol = mol;
        }

        atomCount = mdmol.getAtomCount();
        setDegreesOfFreedom(3 * atomCount);
        coordinates = new double[3 * atomCount];
        velocities = new double[3 * atomCount];

        final String ACOORD_ERROR = "Molecule is not valid. Atommass can't be zero!";
        for (int i = 0; i < atomCount; i++) {
            MolAtom a = mdmol.getAtom(i);
            if (a.getMass() != 0) {
                coordinates[3 * i] = a.getX();
                coordinates[3 * i + 1] = a.getY();
                coordinates[3 * i + 2] = a.getZ();
            } else {
                throw new MDException(ACOORD_ERROR);
            }
        }

        // The property string is converted to a BitSet only once here, so later changes to the
        // property are not seen by movingAtoms.
        if (mdmol.getProperty("MOVING_ATOMS") != null) {
            movingAtoms = StringConversionUtility.bitSetFromString(mdmol.getProperty("MOVING_ATOMS"));
        }


        // Velocities start at zero; setInitialVelocities delegates to the thermostat, which holds
        // this same array.
        for (int i = 0; i < velocities.length; i++) {
            velocities[i] = 0.0;
        }

        // // thermostat uses settings instance also.
        thermostat = new OldThermostat(set, mdmol, velocities);
        mdStopper = new Stopper(false, "MD Stopper");
        bMatStopper = new Stopper(false, "BMat Stopper");
        projectionStopper = new Stopper(false, "Projection Stopper");
    }

    

    /**
     * Writes new positions into both the molecule atoms and the coordinates array. When the
     * molecule has a MOVING_ATOMS property, only atoms whose bit is set are updated and the rest
     * keep their old positions; with bits {0, 2} on a 3-atom molecule, input indices 3 to 5 are
     * ignored.
     */
    public void setCoordinates(double[] newCoordinates) throws MDException {

        if (newCoordinates == null) {
            throw new MDException("New coordinate array is null.");
        }

        if (coordinates.length != newCoordinates.length) {
            throw new MDException("New coordinate array dimension is incompatible " +
                    "with the current molecule.");
        }

        // The property is read on each call, so it reflects the molecule's current value rather
        // than the movingAtoms field.
        String movingStr = mdmol.getProperty("MOVING_ATOMS");
        BitSet move = null;
        if (movingStr != null) {
            move = StringConversionUtility.bitSetFromString(movingStr);
        }

        for (int i = 0; i < atomCount; i++) {
            if (move != null) {
                if (move.get(i)) {
                    mdmol.getAtom(i).setXYZ((double) newCoordinates[i * 3],
                            (double) newCoordinates[i * 3 + 1],
                            (double) newCoordinates[i * 3 + 2]);

                    coordinates[i * 3] = newCoordinates[i * 3];
                    coordinates[i * 3 + 1] = newCoordinates[i * 3 + 1];
                    coordinates[i * 3 + 2] = newCoordinates[i * 3 + 2];
                }
            } else {
                mdmol.getAtom(i).setXYZ((double) newCoordinates[i * 3],
                        (double) newCoordinates[i * 3 + 1],
                        (double) newCoordinates[i * 3 + 2]);

                coordinates[i * 3] = newCoordinates[i * 3];
                coordinates[i * 3 + 1] = newCoordinates[i * 3 + 1];
                coordinates[i * 3 + 2] = newCoordinates[i * 3 + 2];

            }
        }
    }

    /**
     * This is one of a kind method. It is usable to determine and set
     * coortdinates on finite different run, when parallel to the mainline, on
     * some other mol instances.
     * 
     * @param pmol
     *            passed molecule. The supplied coordianates must match with
     *            them. So use it wisely, you have been warned.
     * @param newCoordinates
     *            new coordinates to set
     * @throws MDException
     */
    public void storeCoordinates(Molecule pmol, double[] newCoordinates) throws MDException {

        // Unlike setCoordinates, only pmol's atoms are changed; this object's coordinates array
        // and molecule stay untouched, and the length check uses pmol's atom count.
        if (newCoordinates == null) {
            throw new MDException("New coordinate array is null.");
        }

        if (pmol == null) {
            throw new MDException("Molecule parameter is null.");
        }

        if (pmol.getAtomCount() * 3 != newCoordinates.length) {
            throw new MDException("New coordinate array dimension is incompatible with " +
                    "the parameter molecule.");
        }
        String movingStr = pmol.getProperty("MOVING_ATOMS");
        BitSet move = null;
        if (movingStr != null) {
            move = StringConversionUtility.bitSetFromString(movingStr);
        }
        // Applies the same MOVING_ATOMS filter as setCoordinates, taken from pmol's own property.
        for (int i = 0, ac = pmol.getAtomCount(); i < ac; i++) {
            if (move != null) {
                if (move.get(i)) {
                    pmol.getAtom(i).setXYZ(newCoordinates[3 * i],
                            newCoordinates[3 * i + 1],
                            newCoordinates[3 * i + 2]);
                }
            } else {
                pmol.getAtom(i).setXYZ(newCoordinates[3 * i],
                        newCoordinates[3 * i + 1],
                        newCoordinates[3 * i + 2]);
            }
        }
    }

    /**
     * Centering of molecules. Looks quite evident from the code title..
     */
    public void centerCoordinates() {
        if (coordinates == null || coordinates.length == 0) {
            return;
        }
        // Subtracts the unweighted mean position, not a mass-weighted one, from the coordinates
        // array only; atom positions in the molecule are unchanged. Atoms at x = 0 and x = 2 give
        // a mean of 1 and become -1 and 1. The constructor ensures atomCount is at least 1, so the
        // division is defined.
        double w1 = 0.0;
        double w2 = 0.0;
        double w3 = 0.0;
        for (int i = 0; i < atomCount; i++) {
            w1 += coordinates[3 * i];
            w2 += coordinates[3 * i + 1];
            w3 += coordinates[3 * i + 2];
        } // for
        w1 = w1 / atomCount;
        w2 = w2 / atomCount;
        w3 = w3 / atomCount;

        for (int i = 0; i < atomCount; i++) {
            coordinates[3 * i] -= w1;
            coordinates[3 * i + 1] -= w2;
            coordinates[3 * i + 2] -= w3;
        }
    } // center()

    /**
     * Projects the input when either cooling option is on, which also updates the degrees of
     * freedom, then copies the result into the shared velocities array. Any thermostat scaling
     * therefore uses the degrees of freedom from this projection.
     */
    public void setVelocities(double[] orig) throws MDException {
        if (orig == null) {
            throw new MDException("Velocity array is null.");
        }

        if (velocities.length != orig.length) {
            throw new MDException("New velocity array dimension is incompatible.");
        }


        double[] vel = orig;
        if (settings.isCoolInternals() || settings.isCoolTranslationRotation()) {
            vel = getProjectedVelocities(orig);
        }

        // Copying instead of assigning keeps the thermostat's array current; when no projection
        // ran, vel is the caller's array and is not kept.
        System.arraycopy(vel, 0, velocities, 0, 3 * atomCount);

        // if thermostate is enabled.
        if (settings.getThermostat() > 0) {
            thermostat.scaleTemperature(velocities, getDegreesOfFreedom());
        }
    }

    public void setInitialVelocities() throws MDException {
        thermostat.setInitialVelocities();
    }

    /**
     * Calculates a real temperature based on degrees of freedom. Does not use
     * thermostate's temperature function.
     *
     * @return double temperature
     */
    public double getRealTemperature() {
        // Delegates with the current degrees of freedom, so the result depends on the last
        // projection; before any projection it uses 3 * atomCount.
        return thermostat.getRealTemperature(velocities, getDegreesOfFreedom());
    }
    
    /**
     * Same value as getRealTemperature.
     */
    public double getTemperature(){
        return getRealTemperature();
    }

    /**
     * the method to calculate projectional effects on velocities.
     *
     * @param original
     *            input velocity array
     * @return primitive double[] of velocities after projection
     */
    protected double[] getProjectedVelocities(double[] original) {
        // Starts from 3N - 6, the count without overall translation and rotation.
        int index = 3 * atomCount - 6;
        int minDegrees;
        // Sets a minimum for tiny molecules, 3 for one atom and 1 otherwise. The empty-bodied loop
        // after the switch raises index to that minimum when it is smaller: one atom goes from -3
        // to 3, two atoms from 0 to 1, and ten atoms keep 24.
        switch (atomCount) {
            case 1:
                minDegrees = 3;
                break;
            case 2:
                minDegrees = 1;
                break;
            case 3: default:
                minDegrees = 1;
                break;
        }
        // raise the degrees of freedom to the minimum for small molecules
        for (; index < minDegrees; index++) {
        }
        // Kinetic energy before projection, used at the end to rescale the result back to the same
        // energy.
        double AK = getKineticEnergy(original);
        boolean coolIntern = settings.isCoolInternals();
        boolean coolTrRot = settings.isCoolTranslationRotation();

        double[] result = null;

        // // if no projection settings is checked just return the
        // // incoming velocity
        if (!coolIntern && !coolTrRot) {
            // With no projection, the degrees of freedom become the translation/rotation-free
            // count and the caller's own array is returned.
            setDegreesOfFreedom(index);
            return original;
        }


        // // internal coordinate cooling comes in the 1st place.
        if ((Debug.debuglevel & 2) > 0) {
            Debug.debugstream.println("Temperature at entering projection: " +
                    thermostat.getTemperature(original));
        }

        // // qfitpairs for tr.rot. removal
        if (qfitpairs == null) {
            qfitpairs = new int[2][atomCount];
            for (int i = 0; i < atomCount; i++) {
                qfitpairs[0][i] = i;
                qfitpairs[1][i] = i;
            }
        }

        if (coolIntern) {
            // The projector is created once and keeps the monitors and naturals setting taken
            // here; of the later setter calls on this object, only verbose reaches it, because it
            // is refreshed on every call.
            if (icp == null) {
                icp = new InternalCoordinateProjection(mdmol);
                icp.setAnalyticMonitor(analyticMonitor);
                icp.setNumericMonitor(numericMonitor);
                icp.setVerbose(getVerbose());
                icp.setNaturals(settings.isNaturals());
            }
            icp.setVerbose(getVerbose());
            bMatStopper.start();
            // The B matrix is built from the coordinates array, so it follows setCoordinates and
            // centerCoordinates but not direct changes to the molecule.
            matrixB = icp.calculateBondLengthB(coordinates);
            bMatStopper.stop();

            // Without a B matrix the velocities pass through unchanged and the degrees of freedom
            // keep their previous value.
            if (matrixB == null) {
                return original;
            }

            projectionStopper.start();
            if (useMassWeightedBMatrix) {
                if (matrixB != null) {
                    massWeightedBMatrix = new JLinAlg.Matrix(matrixB.nRows, matrixB.nCols);
                }


                // invmas holds 1/m repeated for the x, y and z of each atom; the constructor
                // rejects zero masses, which would make these infinite.
                double[] invmas = new double[original.length]; // inverse atomic masses per coordinate

                for (int i = 0, mc = mdmol.getAtomCount(); i < mc; i++) {
                    for (int l = 0; l < 3; l++) {
                        invmas[i * 3 +
                                l] = 1. / mdmol.getAtom(
                                i).getMass();
                    }
                }

                double[] tmp;
                if (matrixB != null) {
                    // Scales column j of B by the inverse mass of coordinate j, row by row, in the
                    // flat aVec storage located via rowIndex.
                    for (int i = 0, mc = matrixB.nRows; i < mc; i++) {
                        int mIdx = matrixB.rowIndex(i);
                        int wIdx = massWeightedBMatrix.rowIndex(i);
                        for (int j = 0; j < invmas.length; j++) {
                            massWeightedBMatrix.aVec[wIdx +
                                    j] = matrixB.aVec[mIdx + j] * invmas[j];
                        }
                    }
                }

                // Dividing by invmas turns velocities into momenta (v * m); the projected result
                // is multiplied by 1/m to return to velocity units.
                tmp = JLinAlg.VectCopy(original, result);
                for (int i = 0; i < tmp.length; i++) {
                    tmp[i] = tmp[i] / invmas[i];
                }

                result = icp.projectVelocities(massWeightedBMatrix, tmp);
                for (int i = 0; i < result.length; i++) {
                    result[i] = result[i] * invmas[i];
                }

            } else {
                // mass weighted velocities projected with the plain B matrix

                double[] mas = new double[original.length]; // atomic masses per coordinate


                for (int i = 0, mc = mdmol.getAtomCount(); i < mc; i++) {
                    for (int l = 0; l < 3; l++) {
                        mas[i * 3 + l] = mdmol.getAtom(i).getMass();
                    }
                }

                double[] tmp;

                // Uses the same momentum-in, velocity-out scheme as the other branch, but projects
                // with the unweighted B matrix.
                tmp = JLinAlg.VectCopy(original, result);
                for (int i = 0; i < tmp.length; i++) {
                    tmp[i] = tmp[i] * mas[i];
                }
                result = icp.projectVelocities(matrixB, tmp);
                for (int i = 0; i < result.length; i++) {
                    result[i] = result[i] / mas[i];
                }
            }



            projectionStopper.stop();


            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("Temperature of internal projection: " +
                        thermostat.getTemperature(result));
            }

            // remove velocity components in the internal space from the
            // the original velocities
            for (int i = 0; i < 3 * atomCount; i++) {
                // result holds the projected part of the motion; subtracting it from the input
                // keeps only the remaining part.
                result[i] = original[i] - result[i];
            }


            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("Temperature after removal projection: " +
                        thermostat.getTemperature(result));
            }

            // calculates degrees of freedom
            if (movingAtoms != null) {
                // With moving atoms, only their coordinates count: 4 moving atoms give 12 before
                // the projection rank is subtracted.
                index = (movingAtoms.cardinality() * 3);
            }

            // Each independent row of the projection removes one degree of freedom. For
            // moving-atom runs a non-positive count is raised in steps of 6, so 12 - 14 = -2
            // becomes 4.
            index -= icp.getProjectionRank();
            if (movingAtoms != null) {
                while (index <= 0)
                {
                    index += 6;
                }

            }

            setDegreesOfFreedom(index);

            // Without moving atoms, a non-positive count stops here, after the value has already
            // been stored.
            if (index <= 0) {
                throw new UnsupportedOperationException("No degrees of freedom...");
            }

            // Internal-only cooling recenters the coordinates array and returns without the final
            // kinetic-energy rescaling.
            if (!coolTrRot) {
                centerCoordinates();
                return result;
            }
        }


        // When only translation/rotation cooling is on, work starts from a copy of the input.
        if (result == null) {
            result = JLinAlg.VectCopy(original);
        }

        // // if we want to use tr.rot. prohection, projectionalgorithm is at work.
        dt = settings.getStepSize();
        double[][] startCoords = new double[atomCount][3];
        double[][] predictedCoords = new double[atomCount][3];
        double[][] fittedCoords = new double[atomCount][3];
        // first stage, predict the new coordinates

        for (int i = 0; i < atomCount; i++) {
            startCoords[i][0] = coordinates[i * 3];
            startCoords[i][1] = coordinates[i * 3 + 1];
            startCoords[i][2] = coordinates[i * 3 + 2];
            // Moves each atom one step along its velocity: start + v * dt.
            predictedCoords[i][0] = startCoords[i][0] + result[i * 3] * (1.0) * dt;
            predictedCoords[i][1] = startCoords[i][1] + result[i * 3 + 1] * (1.0) * dt;
            predictedCoords[i][2] = startCoords[i][2] + result[i * 3 + 2] * (1.0) * dt;
            fittedCoords[i][0] = predictedCoords[i][0];
            fittedCoords[i][1] = predictedCoords[i][1];
            fittedCoords[i][2] = predictedCoords[i][2];
        }

        // second, using quatfit, fit the predicted coordinates onto the original ones
        JQuatFit qf = new JQuatFit(startCoords);
        // Atom masses weight the fit, and the start positions given to JQuatFit serve as the
        // reference that the predicted positions are fitted onto.
        double[] mas = new double[mdmol.getAtomCount()];
        for (int i = 0; i < mas.length; i++) {
            mas[i] = mdmol.getAtom(i).getMass();
        }

        // The rigid-body removal runs only when the molecule has no MOVING_ATOMS property;
        // otherwise this step is skipped and only the rescaling follows.
        if (mdmol.getProperty("MOVING_ATOMS") == null) {
            qf.quatfit(fittedCoords, mas, qfitpairs);

            // quatfit moves fittedCoords onto the reference, so the gap between predicted and
            // fitted positions, divided by dt, is the translation and rotation within the step.
            double[][] fittingdata = new double[atomCount][3];
            for (int i = 0; i < atomCount; i++) {
                // velocity of the rigid-body motion removed by the fit
                fittingdata[i][0] = (predictedCoords[i][0] - fittedCoords[i][0]) / dt;
                fittingdata[i][1] = (predictedCoords[i][1] - fittedCoords[i][1]) / dt;
                fittingdata[i][2] = (predictedCoords[i][2] - fittedCoords[i][2]) / dt;
                result[i * 3] -= fittingdata[i][0];
                result[i * 3 + 1] -= fittingdata[i][1];
                result[i * 3 + 2] -= fittingdata[i][2];
            }
        }


        // // tr.rot. removal method ready here

        if ((Debug.debuglevel & 2) > 0) {
            Debug.debugstream.println("Temperature after tr-rot removal: " +
                    thermostat.getTemperature(result));
        }


        // In the translation/rotation-only path this stores the count based on 3N - 6 from the
        // start; after internal projection it repeats the value computed there.
        setDegreesOfFreedom(index);

        // rescale the velocities to the original kinetic energy

        double T = getKineticEnergy(result);
        // Scaling by sqrt(AK / T) restores the entering kinetic energy, since kinetic energy grows
        // with the square of the velocities; AK = 2 and T = 0.5 give a factor of 2. A result with
        // zero energy is returned unscaled.
        if (T > 0.0) {
            double scal = Math.sqrt(AK / T);
            JLinAlg.VectScale(result, scal, result);
            T = getKineticEnergy(result);
        }
        return result;
    }
    
    /**
     * Returns the live array rather than a copy, so writes by the caller change the state used for
     * projection.
     */
    public double[] getCoordinates() {
        return coordinates;
    }
    
    /**
     * Returns the live array shared with the thermostat.
     */
    public double[] getVelocities() {
        return velocities;
    }

    public double getKineticEnergy() {
        // Uses the thermostat's own velocities, which are this object's velocities array.
        return thermostat.getKineticEnergy();        
    }
    
    public double getKineticEnergy(double[] vel) {
        return thermostat.getKineticEnergy(vel);        
    }


    /**
     * generates a vector of size (N/3) from a 3 (xyz) dimensional atomic vector.
     * it is a kind of type conversion.
     *
     * @param src
     *            input array
     * @return double[N/3] with the same number of atoms
     */
    public double[] getAtomicValues(double[] src) {
        // One value per atom, the Euclidean length of its xyz triple; (3, 4, 0) gives 5. Entries
        // beyond the last full triple are ignored.
        double[] ret = new double[src.length / 3];
        for (int i = 0; i < ret.length; i++) {
            double k = 0;
            for (int j = 0; j < 3; j++) {
                k += src[i * 3 + j] * src[i * 3 + j];
            }
            ret[i] = Math.sqrt(k);
        }
        return ret;
    }
    
    public long getProjectionTime() {
        return projectionStopper.getElapsedTime();
    }
    
    public long getBMatrixTime() {
        return bMatStopper.getElapsedTime();
    }
    
    public long getMdTime() {
        return mdStopper.getElapsedTime();
    }


    /**
     * @return the degreesOfFreedom
     */
    public int getDegreesOfFreedom() {
        return degreesOfFreedom;
    }

    /**
     * @param degreesOfFreedom
     *            the degreesOfFreedom to set
     */
    private void setDegreesOfFreedom(int degreesOfFreedom) {
        this.degreesOfFreedom = degreesOfFreedom;
    }

    /**
     * @return the stepMonitor
     */
    public Monitor getStepMonitor() {
        return stepMonitor;
    }

    /**
     * @param stepMonitor
     *            the stepMonitor to set
     */
    public void setStepMonitor(Monitor stepMonitor) {
        this.stepMonitor = stepMonitor;
    }

    /**
     * @return the numericMonitor
     */
    public MonitorI getNumericMonitor() {
        return numericMonitor;
    }

    /**
     * @param numericMonitor
     *            the numericMonitor to set
     */
    public void setNumericMonitor(MonitorI numericMonitor) {
        this.numericMonitor = numericMonitor;
    }

    /**
     * @return the analyticMonitor
     */
    public Monitor getAnalyticMonitor() {
        return analyticMonitor;
    }

    /**
     * @param analyticMonitor
     *            the analyticMonitor to set
     */
    public void setAnalyticMonitor(Monitor analyticMonitor) {
        this.analyticMonitor = analyticMonitor;
    }

    /**
     * @return the verbose
     */
    public int getVerbose() {
        return verbose;
    }

    /**
     * @param verbose
     *            the verbose to set
     */
    public void setVerbose(int verbose) {
        this.verbose = verbose;
    }

    public static int[] getActiveAtomsIntArray(BitSet active) {
        int[] ret = null;
        if (active == null) {
            return ret;
        }
        // Lists set bit indices in ascending order, so bits {1, 4} give [1, 4]; null input gives
        // null.
        ret = new int[active.cardinality()];
        int fromIdx = 0;
        for (int i = 0; i < ret.length; i++) {
            ret[i] = active.nextSetBit(fromIdx);
            fromIdx = ret[i] + 1;
        }
        return ret;
    }

    public static double[] getExpandedGradient(double[] activeGradient, int[] activeAtoms, double[] fullGradient) {
        // fullGradient is cleared first, so atoms not listed end with zero gradient, and the array
        // must be non-null.
        JLinAlg.VectClear(fullGradient);
        if (activeAtoms == null) {
            // With no active list, equal lengths copy into fullGradient; otherwise the active
            // array itself is returned and fullGradient stays cleared.
            if (activeGradient.length == fullGradient.length) {
                JLinAlg.VectCopy(activeGradient, fullGradient);
            } else {
                fullGradient = activeGradient;
            }
        } else {
            // Scatters active atom i's triple to its full position; activeAtoms [2] puts entries 0
            // to 2 into 6 to 8.
            for (int i = 0; i < activeAtoms.length; i++) {
                fullGradient[activeAtoms[i] * 3] = activeGradient[i * 3];
                fullGradient[activeAtoms[i] * 3 + 1] = activeGradient[i * 3 + 1];
                fullGradient[activeAtoms[i] * 3 + 2] = activeGradient[i * 3 + 2];
            }
        }
        return fullGradient;
    }

    public static double[] getActiveCoordinates(double[] fullCoordinates, int[] activeAtoms) {
        double[] activeCoordinates = null;
        // Without an active list the input array itself is returned, not a copy.
        if (activeAtoms == null) {
            activeCoordinates = fullCoordinates;
        } else {
            // Gathers in the reverse direction of getExpandedGradient; activeAtoms [2] takes full
            // entries 6 to 8 into 0 to 2.
            activeCoordinates = new double[activeAtoms.length * 3];
            for (int i = 0, ii = 0; i < activeAtoms.length; i++, ii++) {
                activeCoordinates[ii * 3] = fullCoordinates[activeAtoms[i] * 3];
                activeCoordinates[ii * 3 + 1] = fullCoordinates[activeAtoms[i] * 3 +
                        1];
                activeCoordinates[ii * 3 + 2] = fullCoordinates[activeAtoms[i] * 3 +
                        2];
            }
        }
        return activeCoordinates;
    }
}
