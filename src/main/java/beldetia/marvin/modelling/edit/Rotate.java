/*
 * Rotates every atom of a MoleculeGraph in place about the line through two axis points, by a
 * given angle, using a Quaternion built from the point-1-to-point-2 direction. An instance is used
 * by setting both axis points and the molecule, calling rotate, then getRotatedMolecule. Each
 * setter clears the rotationDone flag so the getter refuses stale results. The static rotate
 * performs this sequence for one-off calls.
 */
package beldetia.marvin.modelling.edit;

import beldetia.marvin.alignment.Quaternion;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Class for rotating a group of atoms around a defined axis
 */
public class Rotate {

    public static int ROTATE_ALL_FRAGMENTS = -1;

    /**
     * Holds a flat copy of the coordinates with three slots per atom, sized from a clone of
     * moleculeToRotate, so it can only be created after a molecule is set.
     */
    private class Visualizer {
        double[] coords;
        public Visualizer() {
            Molecule shallowcopy = new Molecule();
            moleculeToRotate.clonecopy(shallowcopy);
            coords = new double[shallowcopy.getAtomCount()*3];
        }
        public void show() {
            // Atom i's x, y and z go to slots 3i, 3i+1 and 3i+2.
            int idx = 0;
            for (int i = 0; i < moleculeToRotate.getAtomCount(); i++) {
                coords[idx++] = moleculeToRotate.getAtom(i).getX();
                coords[idx++] = moleculeToRotate.getAtom(i).getY();
                coords[idx++] = moleculeToRotate.getAtom(i).getZ();
            }
        }

    }

    private MoleculeGraph moleculeToRotate;
    private Quaternion quaternion;
    /**
     * Axis point 1 is also the pivot: rotate shifts atoms so that it sits at the origin. Both
     * points stay at the origin until set.
     */
    private double axisPoint1X,  axisPoint1Y,  axisPoint1Z;
    private double axisPoint2X,  axisPoint2Y,  axisPoint2Z;
    private boolean rotationDone = false;

    private Visualizer visualizer;

    private void notifyVisualizer() {
        if (visualizer != null) {
            visualizer.show();
        }
    }
    public Rotate() {
        quaternion = new Quaternion();
    }

    public void setAxisPoint1(DPoint3 p) {
        setAxisPoint1(p.x,p.y, p.z);
        rotationDone = false;
    }

    public void setAxisPoint2(DPoint3 p) {
        setAxisPoint2(p.x, p.y, p.z);
        rotationDone = false;
    }


    /**
     * The atom's current coordinates are copied, so moving that atom later does not move the axis.
     */
    public void setAxisPoint1(MolAtom atom) {
        setAxisPoint1(atom.getX(), atom.getY(), atom.getZ());
        rotationDone = false;
    }

    public void setAxisPoint2(MolAtom atom) {
        setAxisPoint2(atom.getX(), atom.getY(), atom.getZ());
        rotationDone = false;
    }

    public void setAxisPoint1(double x, double y, double z) {
        this.axisPoint1X = x;
        this.axisPoint1Y = y;
        this.axisPoint1Z = z;
        rotationDone = false;
    }

    public void setAxisPoint2(double x, double y, double z) {
        this.axisPoint2X = x;
        this.axisPoint2Y = y;
        this.axisPoint2Z = z;
        rotationDone = false;
    }

    /**
     *Sets molecule to rotate
     * @param moleculeToRotate the molecule to be rotated
     */
    public void setMoleculeToRotate(MoleculeGraph moleculeToRotate) {
        // Only the reference is kept; rotate changes these atoms in place, and getRotatedMolecule
        // returns this same object.
        this.moleculeToRotate = moleculeToRotate;
        rotationDone = false;
    }


    /**
     * Rotate as an axis connecting to the previously setted points during the specified angle
     * @param angle rotation angle in radians
     */
    public void rotate(double angle) {

        double d;
        // d is the distance between the axis points. If neither point was set, both are the
        // origin, d is 0 and the check throws. Points (0,0,0) and (0,0,1) give d = 1 and pass.
        if ((d = Math.sqrt((axisPoint1X - axisPoint2X) * (axisPoint1X - axisPoint2X)
                 + (axisPoint1Y - axisPoint2Y) * (axisPoint1Y - axisPoint2Y)
                 + (axisPoint1Z - axisPoint2Z) * (axisPoint1Z - axisPoint2Z)))
                 < 1e-5)
            throw new UnsupportedOperationException("Axis points were not setted properly. Axis length < 1e-5");

        if (moleculeToRotate == null)
             throw new UnsupportedOperationException("Set either molecule or coordinates to rotate.");


        // The axis direction is point 2 minus point 1, so swapping the points reverses it.
        quaternion.setAxisAndAngle(axisPoint2X - axisPoint1X, axisPoint2Y - axisPoint1Y, axisPoint2Z - axisPoint1Z, angle);

        double point[] = new double[3];

        for (int i = 0; i < moleculeToRotate.getAtomCount(); i++) {

                // Each atom is shifted so that axis point 1 is the origin, rotated, then shifted
                // back. Without the shift, the quaternion would turn atoms about a parallel line
                // through the origin.
                point[0] = moleculeToRotate.getAtom(i).getX() - axisPoint1X;
                point[1] = moleculeToRotate.getAtom(i).getY() - axisPoint1Y;
                point[2] = moleculeToRotate.getAtom(i).getZ() - axisPoint1Z;

                point = quaternion.rotate(point);
                moleculeToRotate.getAtom(i).setXYZ(point[0] + axisPoint1X, point[1] + axisPoint1Y, point[2] + axisPoint1Z);

        }
        
        notifyVisualizer();
        rotationDone = true;
    }

    /**
     * Returns the setted moleculeToRotate after rotating
     * @return rotated molecule
     */
    public MoleculeGraph getRotatedMolecule() {
        // Only a rotate completed since the last setter call satisfies this check.
        if (!rotationDone)
            throw new UnsupportedOperationException("Perform rotate(angle) method " +
            "on the setted environment before getting coordinates");

        return moleculeToRotate;
    }

    /**
    * Rotate the atoms around the axis defined by two points
    * @param rotateAtoms the molecule to be rotated
    * @param atom1 first point of the axis
    * @param atom2 second point of the axis
    * @param angle rotation angle in radians
    *
    */
    public static void rotate(MoleculeGraph rotateAtoms, DPoint3 atom1, DPoint3 atom2, double angle) {

        // Both UnsupportedOperationException cases, a too-short axis and a null molecule, reach
        // callers as IllegalArgumentException with the original as cause.
        try {
            Rotate r = new Rotate();
            r.setAxisPoint1(atom1);
            r.setAxisPoint2(atom2);
            r.setMoleculeToRotate(rotateAtoms);
            r.rotate(angle);
        } catch (UnsupportedOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

}
