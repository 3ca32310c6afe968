/*
 * Runs short high-temperature MMFF94 dynamics of pentane through ConformationMatch, minimizing
 * each snapshot, and checks the collected conformers. Each must keep all 17 atoms and carry step,
 * time and energy properties, and every pair must differ by more than the match limit in carbon
 * RMS after superposition. A helper thread closes the MD settings window so run() can go on, and
 * the files the run writes are removed afterwards if they were not there before.
 */
package beldetia.marvin.modelling.struc;

import static org.junit.Assert.*;

import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.newmd.MD;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.File;

import org.junit.Test;

public class ConformationMatchTest {

    /** pentane (Open Babel --gen3d): 5 C, then the H atoms */
    private static final double[][] PENTANE = {
        {6, 1.0133, -0.0667, -0.0724}, {6, 2.5337, -0.0521, -0.0780}, {6, 3.0685, 1.2840, -0.5898},
        {6, 4.5959, 1.3096, -0.5996}, {6, 5.1164, 2.6435, -1.1105}, {1, 0.6433, -1.0282, 0.2959},
        {1, 0.6171, 0.0872, -1.0812}, {1, 0.6171, 0.7218, 0.5754}, {1, 2.9004, -0.8688, -0.7103},
        {1, 2.9004, -0.2373, 0.9381}, {1, 2.6921, 2.0965, 0.0437}, {1, 2.6921, 1.4654, -1.6040},
        {1, 4.9795, 0.5039, -1.2363}, {1, 4.9795, 1.1355, 0.4124}, {1, 4.7722, 2.8318, -2.1325},
        {1, 6.2104, 2.6493, -1.1128}, {1, 4.7722, 3.4664, -0.4759}};
    /**
     * 0-based indices into PENTANE: the first four pairs form the carbon chain 0 to 4, the rest
     * bond each hydrogen to its carbon.
     */
    private static final int[][] BONDS = {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {0, 5}, {0, 6}, {0, 7}, {1, 8}, {1, 9},
        {2, 10}, {2, 11}, {3, 12}, {3, 13}, {4, 14}, {4, 15}, {4, 16}};

    private static Molecule pentane() {
        Molecule m = new Molecule();
        for (double[] a : PENTANE) {
            // Column 0 holds the atomic number as a double and is cast back to int.
            MolAtom atom = new MolAtom((int) a[0]);
            atom.setXYZ(a[1], a[2], a[3]);
            m.add(atom);
        }
        for (int[] b : BONDS) {
            m.add(new MolBond(m.getAtom(b[0]), m.getAtom(b[1]), 1));
        }
        m.setDim(3);
        return m;
    }

    /** @return the carbon RMS deviation of two conformers after superposition, the chain read either way */
    private static double carbonRMS(Molecule a, Molecule b) {
        // Only the five carbons are compared; hydrogens on one carbon can swap places between
        // conformers and would inflate the RMS.
        double[][] ref = new double[5][];
        for (int i = 0; i < 5; i++) {
            ref[i] = new double[] {a.getAtom(i).getX(), a.getAtom(i).getY(), a.getAtom(i).getZ()};
        }
        double best = Double.MAX_VALUE;
        // Pentane reads the same from either end, so both numberings are tried and the smaller RMS
        // is kept.
        for (int[] order : new int[][] {{0, 1, 2, 3, 4}, {4, 3, 2, 1, 0}}) {
            // A fresh copy of b's coordinates on each pass, so each fit starts from the same
            // input.
            double[][] fit = new double[5][];
            for (int i = 0; i < 5; i++) {
                fit[i] = new double[] {b.getAtom(i).getX(), b.getAtom(i).getY(), b.getAtom(i).getZ()};
            }
            // The index pairs map reference atoms 0 to 4 onto the fit atoms in the current order.
            best = Math.min(best, new JQuatFit(ref).quatfit(fit, new int[][] {{0, 1, 2, 3, 4}, order}));
        }
        return best;
    }

    @Test
    public void collectsDistinctConformersFromAShortMDStream() throws Exception {
        // the run writes these files into the working directory
        File[] written = {new File("debug.sdf"), new File("traj.sdf")};
        // Existence is recorded first so that only files this run created are deleted.
        boolean[] existed = {written[0].exists(), written[1].exists()};
        Molecule m = pentane();
        MD md = new MD(m);
        ConformationMatch cm = new ConformationMatch(md, m); // MMFF94 dynamics at 5000 K
        Thread user = new Thread(() -> { // with a display, run() waits until the user closes the MD settings window
            // Polls every 10 ms up to 3000 times, about 30 seconds; without a window ever showing
            // it still hides the MD dialog once the wait ends.
            for (int i = 0; i < 3000 && !md.isVisible(); i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
            md.setVisible(false);
        });
        // A daemon thread cannot keep the JVM alive if run() finishes first.
        user.setDaemon(true);
        user.start();
        // The force field and the minimization flag are set before run(), which uses them.
        cm.setFf(new MMFF94());
        cm.setOpt(true); // every snapshot is minimized first
        try {
            cm.run(); // the first 1000 snapshots
        } finally {
            // Runs even if run() throws, so files created by this test are never left behind.
            for (int i = 0; i < written.length; i++) {
                if (!existed[i]) {
                    written[i].delete();
                }
            }
        }

        Molecule[] c = cm.getConformations();
        assertTrue("conformers: " + c.length, c.length >= 2);
        for (int i = 0; i < c.length; i++) {
            assertEquals(17, c[i].getAtomCount());
            assertNotNull(c[i].getPropertyObject("Step count"));
            assertNotNull(c[i].getPropertyObject("TimeStamp"));
            // parseDouble throws on a non-numeric value, which fails the test.
            Double.parseDouble((String) c[i].getPropertyObject("ForceField_Energy"));
            for (int j = 0; j < i; j++) {
                // Each pair is checked once (j < i); equal or near-equal conformers would fall at
                // or below the limit.
                assertTrue(i + "/" + j, carbonRMS(c[i], c[j]) > ConformationMatch.DEFAULT_MATCH_LIMIT);
            }
        }
    }
}
