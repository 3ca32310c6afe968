/*
 * Receives the molecule once, then flat coordinate arrays as optimization proceeds.
 */
package beldetia.marvin.modelling.mm;

import beldetia.struc.Molecule;

interface Visualizer {
    void init(final Molecule mol);
    void updateCoords(final double[] var);
}
