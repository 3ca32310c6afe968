package beldetia.marvin.modelling.struc;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.gaussian.calculations.CoordinateCalculation;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MolGeom {

    /**
     * Thrown when a dihedral cannot be computed because a bond angle is linear.
     */
    public static class LinearBondAngleException extends Exception {
        public LinearBondAngleException() {
        }

        public LinearBondAngleException(String message) {
            super(message);
        }
    }

    public static double scale(double d, double cutoff) {
        if (d < 0.0) {
            return 1;
        }

        double scale = 0;

        double componenet = cutoff * cutoff * cutoff;
        componenet = 16 / (3 * componenet) * d * d * d;

        if (d >= 0 && d < cutoff/4.0) {
            scale = 1 - componenet;
        } else if (d >= cutoff/4.0 && d < 0.75 * cutoff) {
            scale = componenet- 8/(cutoff*cutoff)*d*d + 2 /cutoff*d + 0.8333333333333334;
        } else if (d >= 0.75 * cutoff && d < cutoff) {
            scale = - componenet + 16/(cutoff*cutoff)*d*d - 16 /cutoff*d + 5.333333333333333;
        }


        if (scale < 0.0) {
            if (scale < -1e-12) {
                System.err.println("[INFO] scale < 0" + " scale=");
            }
            scale = 0.0;
        }

        return scale;
    }

    /**
     * Rotates every atom except c2 and c3 by angle around the c2-c3 vector
     * and returns the modified molecule.
     *
     * @param mol original molecule
     * @param c2  atom 2 index
     * @param c3  atom 3 index
     * @param a   angular size of rotation
     * @return the same molecule with the new coordinates
     */
    public static Molecule rotate(Molecule mol, int c2, int c3, double a) {
        double[][] crds = MolGeom.getCoordniates(mol);
        int[] idx2 = new int[mol.getAtomCount() - 2];
        int h = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if ( i != c2 && i != c3) {
                idx2[h++] = i;
            }
        }

        crds = rigidRotate(crds, idx2, a, c2, c3, new double[3]);

        return MolGeom.putCoordinates(mol, crds);
    }

    public static double scaleGrad(double d, double cutoff) {
        double scale = 0;

        double componenet = 16 / (cutoff * cutoff * cutoff) * d * d;

        if (d < 0.0) {
            scale = 0;
        } else if (d >= 0 && d < cutoff / 4.0) {
            scale = -componenet;
        } else if (d >= cutoff / 4.0 && d < 0.75 * cutoff) {
            scale = componenet - componenet * cutoff / d + 2 / cutoff;
        } else if (d >= 0.75 * cutoff && d < cutoff) {
            scale = -componenet + 2 * componenet * cutoff / d - 16 / cutoff;
        }

        if (scale > 0.0) {
            scale = 0.0;
        }

        return scale;
    }


    /**
     *  Removes electron pairs
     * @param mol molecule
     */
    public static void removeLonePairs(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount();) {
            if (mol.getAtom(i).getAtno() == 130) {
                mol.removeAtom(i);
            } else {
                ++i;
            }
        }
    }

    /**
     * Removes alias information from the molecule.
     * @param mol mol to be renewed
     */
    public static void removeAlias(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);

            atom.setAliasstr(null);
        }
    }

    public static void addHydrogens3D(Molecule mol3D) throws GradientOptimization.GradientOptimizationException{
        Dreiding dreiding = new Dreiding();

        mol3D.hydrogenize(true);

        int hCount = 0;
        for (int i = 0; i < mol3D.getAtomCount(); i++) {
            if(mol3D.getAtom(i).getAtno() == 1){
                hCount++;
            }
        }

        if(hCount == 0)
            return;

        int[] hatms = new int[hCount];
        int j = 0;

        for (int i = 0; i < mol3D.getAtomCount(); i++) {
            if(mol3D.getAtom(i).getAtno() == 1){
                hatms[j++] = i;
            }
        }

        dreiding.init(mol3D, hatms);

        GradientOptimization go = new GradientOptimization(dreiding);
        go.setGradientRMSLimit(0.001);

        go.run();

        if(!go.isOptimizationConverged()){
            throw new UnsupportedOperationException("Optimization was not converged");
        }

        dreiding.getMoleculeWithLastUsedCoordinates();
    }

    public static double distance(MolAtom a1, MolAtom a2) {
        double x = a1.getX() - a2.getX();
        double y = a1.getY() - a2.getY();
        double z = a1.getZ() - a2.getZ();

        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Fast but imprecise approximation of the exponential function.
     */
    public static double exp(double val) {
        return Double.longBitsToDouble((long) (1512775.0 * val + 1072632447.0) << 32);
    }

    public static void writeMol(Molecule mol, String fileName) {
        System.err.println("write file:" + fileName);
        try {
            FileOutputStream fos = new FileOutputStream(fileName);

            MolExporter me = new MolExporter(fos, "mrv");
            me.write(mol);

            me.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MolExportException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.err.println("done");
    }

    /**
     * read any file which is supported by marvin import and returns the molecules
     *
     * @param fileName path to file
     * @return list of molecules
     */
    public static Molecule[] readMols(String fileName) {
        Molecule[] mArr = null;

        try {
            MolImporter mi = new MolImporter(fileName);

            Molecule m;

            List<Molecule> mList = new ArrayList<Molecule>();

            while ((m = mi.read()) != null) {
                mList.add(m.cloneMolecule());
            }

            mi.close();
            mArr = mList.toArray(new Molecule[mList.size()]);
        } catch (IOException ex) {
            Logger.getLogger(MolGeom.class.getName()).log(Level.SEVERE, null, ex);
        }

        return mArr;
    }

    public static void writeMol(List<Molecule> mols, String fileName) {
        try {
            FileOutputStream fos = new FileOutputStream(fileName);

            MolExporter me = new MolExporter(fos, "mrv");
            for (Molecule molecule : mols) {
                me.write(molecule);
            }
            me.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MolExportException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeMol(Molecule[] mols, String fileName) {
        System.err.println("write file:" + fileName);
        try {
            FileOutputStream fos = new FileOutputStream(fileName);

            MolExporter me = new MolExporter(fos, "mrv");
            for (Molecule molecule : mols) {
                me.write(molecule);
            }
            me.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MolExportException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.err.println("done");
    }


    /**
     * RMSD vizsgálata atompiáronként
     *
     * @param trgCoords   target
     * @param srcCoords   source
     * @param warpingArray pairs of atom indices (target index, source index)
     * @return RMSD
     */
    public static double getRMSD(double[][] trgCoords, double[][] srcCoords, int[][] warpingArray) {
        double rmsd = 0.0;
        for (int i = 0; i < warpingArray.length; i++) {
            double[] c1 = trgCoords[warpingArray[i][0]];
            double[] c2 = srcCoords[warpingArray[i][1]];
            rmsd += getDistSq(c1, c2);
        }
        rmsd = Math.sqrt(rmsd / warpingArray.length);
        return rmsd;
    }

    public static double getRMSD(double[][] crd1, double[][] crd2) {
        if (crd1.length != crd2.length) {
            throw new UnsupportedOperationException("crd arrays length mismatch");
        }
        int[][] warping = new int[crd1.length][2];

        for (int i = 0; i < warping.length; i++) {
            warping[i][0] = i;
            warping[i][1] = i;
        }
        return getRMSD(crd1, crd2, warping);
    }


    // Fragmensekre bont mindnet s visszaadja magát a feldarabolt molekulát

    /**
     * <p>
     * Breaks mol (if its fragmented) to its pieces.
     * </p>
     *
     * @param mol origination molecule
     * @return the disconnected parts of molecule
     */
    public static Molecule[] breakMol(Molecule mol) {
        SelectionMolecule[] ar = (SelectionMolecule[]) mol.findFrags(SelectionMolecule.class, 1);
        Molecule[] resp = new Molecule[ar.length];
        for (int i = 0; i < resp.length; i++) {
            resp[i] = new Molecule();
            ar[i].clonecopy(resp[i]);
        }
        return resp;
    }


    public static int myPow(int bas, int exp) {
        int res = 1;
        for (int i = 0; i < exp; i++) {
            res *= bas;
        }
        return res;
    }

    public static double myPow(double bas, int exp) {
        double res = 1d;
        for (int i = 0; i < exp; i++) {
            res *= bas;
        }
        return res;
    }


    /**
     * Standard deviation calculation
     *
     * @param av average of the double array
     * @param d the double array
     * @return standard deviation
     */
    public static double stDev(double av, double[] d) {
        double stD = 0d;

        for (int i = 0; i < d.length; i++) {
            // x-m)^2
            double tmp = (d[i] - av);
            tmp *= tmp;
            stD += tmp;
        }

        return Math.sqrt(stD / d.length);
    }

    /**
     * Skewness caclulation
     * @param av average of the double array
     * @param dev standard deviation of the double array
     * @param d the double array
     * @return skewness
     */
    public static double skewness(double av, double dev, double[] d) {
        double sum = 0.0;
        for (int i = 0; i < d.length; i++) {
            sum += (d[i] - av) * (d[i] - av) * (d[i] - av);
        }
        sum *= 1d / (d.length * dev * dev * dev);
        return sum;
    }

    /**
     * Kurtosis calculation
     * @param av average of the double array
     * @param dev standard deviation of the double array
     * @param d the double array
     * @return kurtosis result
     */
    public static double kurtosis(double av, double dev, double[] d) {
        double sum = 0.0;
        for (int i = 0; i < d.length; i++) {
            sum += (d[i] - av) * (d[i] - av) * (d[i] - av) * (d[i] - av);
        }
        sum *= 1d / (d.length * dev * dev * dev * dev);
        // +3 kell ha ez a norm eloszlás
        return sum - 3.0;

    }


    public static double average(double[] val) {
        double a = 0;
        for (int i = 0; i < val.length; i++) {
            a += val[i];
        }
        return a / val.length;
    }


    // [#][x,y,z]
    public static double[] getCenter(double[][] crd) {
        double x = 0;
        double y = 0;
        double z = 0;

        for (int i = 0; i < crd.length; i++) {
            x += crd[i][0];
            y += crd[i][1];
            z += crd[i][2];
        }

        x /= crd.length;
        y /= crd.length;
        z /= crd.length;

        return new double[]{x, y, z};
    }


    /**
     * Put the list of molecule into an origo-centered center.
     *
     * @param mols the list of molecules
     */
    public static void centerTheseMolecules(List<Molecule> mols) {
        System.err.println("centerTheseMolecules");
        double[][][] crdsAll = new double[mols.size()][][];
        int crdsLength = 0;
        for (int i = 0; i < mols.size(); i++) {
            crdsAll[i] = MolGeom.getCoordniates(mols.get(i));
            crdsLength += crdsAll[i].length;
        }
        double[][] uniq = new double[crdsLength][];
        int ind = 0;
        for (int i = 0; i < crdsAll.length; i++) {
            for (int j = 0; j < crdsAll[i].length; j++) {
                uniq[ind++] = crdsAll[i][j];
            }
        }

        double[] center = MolGeom.getCenter(uniq);
        for (int i = 0; i < uniq.length; i++) {
            MolGeom.minusVec(uniq[i], center, uniq[i]);
        }
        for (int i = 0; i < mols.size(); i++) {
            MolGeom.putCoordinates(mols.get(i), crdsAll[i]);
        }
    }

    /**
     * Center the AtN x 3 matrix by point CLX=average of all X coordinates.
     *
     * @param crd arrCrd
     */
    public static double[][] center(double[][] crd) {
        double x = 0;
        double y = 0;
        double z = 0;

        for (int i = 0; i < crd.length; i++) {
            x += crd[i][0];
            y += crd[i][1];
            z += crd[i][2];
        }

        x /= crd.length;
        y /= crd.length;
        z /= crd.length;

        for (int i = 0; i < crd.length; i++) {
            crd[i][0] -= x;
            crd[i][1] -= y;
            crd[i][2] -= z;
        }
        return crd;
    }


    public static double[][] getCoordniates(Molecule mol) {
        return getCoordniates(mol, new double[mol.getAtomCount()][3]);
    }


    public static Molecule putCoordinates(Molecule mol, double[][] crd) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setX(crd[i][0]);
            mol.getAtom(i).setY(crd[i][1]);
            mol.getAtom(i).setZ(crd[i][2]);
        }
        return mol;
    }

    /**
     * Returns the Euclidean distance between two points.
     *
     * @param pt1 double[3] vec 1
     * @param pt2 double[3] vec 2
     * @return distance
     */
    public static double getLength(double[] pt1, double[] pt2) {
        return Math.sqrt(getDistSq(pt1, pt2));
    }

    // ---------------------- debug ---------------------

    protected void printBtab(int[][] btab) {
        System.err.println("BTAB");

        for (int i = 0; i < btab.length; i++) {
            int[] bonds = btab[i];
            System.err.print((i + 1) + ". ");
            for (int j = 0; j < bonds.length; j++) {
                int bond = bonds[j];
                if (bond == -1) {
                    continue;
                }
                System.err.print((j + 1) + " ");
            }
            System.err.println("");
        }
    }

    public void printCtab(int[][] ctab) {
        System.out.println("CTAB:");
        int inc = 1;
        for (int i = 0; i < ctab.length; i++) {
            int[] iarr = ctab[i];
            System.out.print((i + inc) + ". ");
            for (int j = 0; j < iarr.length; j++) {
                System.out.print((iarr[j] + inc) + " ");
            }
            System.out.println("");
        }
    }


    /**
     * <p>
     * Calculate the dihedral offset: [-pi,+pi]<br>
     * workaround for the math.mod function which calclulates offset by radian +-
     * </p>
     *
     * @param ci conformers dihedral
     * @param ti target dihedral
     * @return difference (offset)
     */
    public static double dihedralDifference(double ci, double ti) {
        double d = ci - ti;
        while (d > +Math.PI) {
            d -= Math.PI * 2;
        }
        while (d < -Math.PI) {
            d += Math.PI * 2;
        }
        return d;
    }

    public static double limitStep(double val) {
        double limit = Math.PI;
        if (Math.abs(val) > limit) {
            System.out.println("wanted: " + forHumans(val) + " returning: " + forHumans(limit));
            return limit;
        }
        return val;
    }

    /**
     * <p> Returns ratio between difference and minimum double values /(relative error)/</p>
     * @param d1 firt double
     * @param d2 second double
     * @return relative error
     */
    public static double doubleEquals(double d1, double d2) {
        final double abs = Math.abs(d1 - d2);
        final double min = Math.min(Math.abs(d1), Math.abs(d2));

        if (min == 0) {
            return abs;
        }

        return abs / min;
    }


    public static boolean doubleEquals(double[][] arr1, double[][] arr2) {
        if (arr1.length != arr2.length) {
            return false;
        }
        for (int i = 0; i < arr2.length; i++) {
            double[] doubles = arr2[i];
            if (arr1[i].length != doubles.length) {
                return false;
            }
            for (int j = 0; j < doubles.length; j++) {
                double aDouble = doubles[j];
                // relative comparison removes rounding differences
                if (MolGeom.doubleEquals(arr1[i][j],aDouble)>0.01 ) {
                    return false;
                }
            }
        }
        return true;
    }

    public static double dot3D(double[] vec1, double[] vec2) {
        return vec1[0] * vec2[0] + vec1[1] * vec2[1] + vec1[2] * vec2[2];
    }

    public static double[] plusVec(double[] vec1, double[] vec2, double[] targ) {
        targ[0] = vec1[0] + vec2[0];
        targ[1] = vec1[1] + vec2[1];
        targ[2] = vec1[2] + vec2[2];
        return targ;
    }

    /**
     * Calculates the dihedral angle of atoms i,j,k,l.
     *
     * @param i atoms on left plane
     * @param j  atoms on rotating axis. j-k vector
     * @param k  atoms on rotating axis. j-k vector
     * @param l l atom on the right plane.
     * @param c coordinate table
     * @return angle in radian
     */
    protected static double getDihedralMy(int i, int j, int k, int l, double[][] c) {
        double[] b1 = new double[3];
        double[] b2 = new double[3];
        double[] b3 = new double[3];

        double[] m1 = new double[3];
        double[] m2 = new double[3];

        cpVec(c[i],b1);
        cpVec(c[k],b3);
        cpVec(c[l],b2);

        substr(b1,c[j]); // b0
        substr(b3,c[j]); // b1
        substr(b2,c[k]); // b2

        mul(b1, 1 / getLength(b1));
        mul(b3, 1 / getLength(b3));
        mul(b2, 1 / getLength(b2));

        double[] tmp = new double[3];
        return getDihedByVecMy(b1, b2, b3, m1, m2, tmp);
    }

    public static String forHumans(double val) {
        return new DecimalFormat("000.000").format(Math.toDegrees(val));
    }

    private static double getDihedByVecMy(double[] b0, double[] b1, double[] b2, double[] m0, double[] m1, double[] tmp) {
        getVector3D(b0, b2, m0);
        getVector3D(b1, b2, m1);
        double cos0 = Math.max(-1.0, Math.min(1, V.dot(b0, b2)));
        double cos1 = Math.max(-1.0, Math.min(1, -1 * V.dot(b1, b2))); // IT is the same, because I 'normalized' the vector by its minus length.
        double sin0_2 = 1 - cos0 * cos0;
        double sin1_2 = 1 - cos1 * cos1;
        double sin0 = Math.sqrt(sin0_2);
        double sin1 = Math.sqrt(sin1_2);
        if (ifzero(sin0) || ifzero(sin1)) {
            try {
                throw new Exception("linear bondangle!");
            } catch (Exception e) {
                System.err.println(e.getMessage());
                System.exit(0);
            }
        }


        double cosX = V.dot(m0, m1) / (sin0 * sin1);

        cosX = Math.min(1, Math.max(-1, cosX));


        getVector3D(m1, m0, tmp);

        double sgn = V.dot(b2, tmp) < 0.0 ? 1 : -1;

        return Math.acos(cosX) * sgn;
    }

    protected static boolean ifzero(double val) {
        return CoordinateCalculation.ifzero(val);
    }

    public static double[] getDihedrals(int[][] arrB, double[][] geometry, boolean warn) throws LinearBondAngleException {
        double[] res = new double[arrB.length];

        for (int i = 0; i < arrB.length; i++) {
            res[i] = getDihedral(arrB[i][0], arrB[i][1], arrB[i][2], arrB[i][3], geometry, warn);
        }

        return res;
    }

    /**
     * Flattens a double[k][3] coordinate array into a double[k*3] array.
     *
     * @param crd the starting double[k][3] coordinate array for a 3Dim
     * @param tmp target array, created if null
     * @return double[k*3] array
     */
    public static double[] arrayCopy3D(double[][] crd, double[] tmp) {
        if (tmp == null) {
            tmp = new double[crd.length * 3];
        }

        int j = 0;

        for (int i = 0; i < crd.length; i++) {
            tmp[j++] = crd[i][0];
            tmp[j++] = crd[i][1];
            tmp[j++] = crd[i][2];
        }
        return tmp;
    }

    /**
     * Reverse of {@link #arrayCopy3D(double[][], double[])}.
     *
     * @param crd the starting flat double[k*3] array
     * @param f   the finishing double[k][3] coordinate array, created if null
     * @return double[k][3] coordinate representation
     */
    public static double[][] arrayCopy3D(double[] crd, double[][] f) {
        if (f == null) {
            f = new double[crd.length / 3][3];
        }

        int j = 0;

        for (int i = 0; i < f.length; i++) {
            f[i][0] = crd[j++];
            f[i][1] = crd[j++];
            f[i][2] = crd[j++];
        }
        return f;
    }

    /**
     * Rotates the atoms listed in idx2 by angle a around the c2-c3 vector.
     * The ui array is used as temporary storage for the unit axis vector.
     *
     * @param crd original xyz coordinates, modified in place
     * @param idx2 atom indices which will be rotated
     * @param a the rotation angle
     * @param c2 first atom of the rotation axis
     * @param c3 second atom of the rotation axis
     * @param ui unitvector temporal array double[3]
     * @return the rotated crd
     */
    public static double[][] rigidRotate(double[][] crd, int[] idx2, double a, int c2, int c3, double[] ui) {
        double[] p1 = crd[c2];
        double[] p2 = crd[c3];
        ui[0] = p2[0]-p1[0]; // r21.x
        ui[1] = p2[1]-p1[1]; // r21.y
        ui[2] = p2[2]-p1[2]; // r21.z

        mul(ui,1/ getLength(ui));

        double c = cos(a);
        double s = sin(a);

        double c1 = (1 - c);
        for (int part = 0; part < idx2.length; part++) {
            int i = idx2[part];
            double[] cl = crd[i];
            
            double[] tmptmp = new double[3];
            // translate to origo
            tmptmp[0] = cl[0] - p1[0];
            tmptmp[1] = cl[1] - p1[1];
            tmptmp[2] = cl[2] - p1[2];
            
            cl[0] = (c1*ui[0]*ui[0]+c)*  tmptmp[0] +(c1*ui[0]*ui[1]-ui[2]*s)* tmptmp[1] +(c1*ui[0]*ui[2]+ui[1]*s)* tmptmp[2];
            cl[1] = (c1*ui[0]*ui[1]+ui[2]*s)*tmptmp[0] + (c1*ui[1]*ui[1]+c) * tmptmp[1] +(c1*ui[1]*ui[2]-ui[0]*s)* tmptmp[2];
            cl[2] = (c1*ui[0]*ui[2]-ui[1]*s)* tmptmp[0] + (c1*ui[1]*ui[2]+ui[0]*s)* tmptmp[1] +(c1*ui[2]*ui[2]+c)*tmptmp[2];

            // translate back
            crd[i][0] = cl[0] + p1[0];
            crd[i][1] = cl[1] + p1[1];
            crd[i][2] = cl[2] + p1[2];
        }
        return crd;
    }

    /**
     * Quaternion based rotation
     *
     * @return geometry coordinate table after rotation
     */
    public static double[][] rigidRotateQ(double[][] crd, int[] idx2, double a, int c2, int c3, double[] ui) {
        double[] p1 = crd[c2];
        double[] p2 = crd[c3];
        ui[0] = p2[0]-p1[0]; // r21.x
        ui[1] = p2[1]-p1[1]; // r21.y
        ui[2] = p2[2]-p1[2]; // r21.z
        double s = sin(a/2);
        double c = cos(a/2);

        mul(ui,s/ getLength(ui));

        // translate to origo
        for (int part = 0; part < idx2.length; part++) {
            double r0 = crd[idx2[part]][0] -p1[0];
            double r1 = crd[idx2[part]][1] -p1[1];
            double r2 = crd[idx2[part]][2] -p1[2];
            double t = -ui[0]*r0 -ui[1]*r1 -ui[2]*r2;
            double r0BiV = c*r0 +ui[1]*r2 -ui[2]*r1;
            double r1BiV = c*r1 +ui[2]*r0 -ui[0]*r2;
            double r2BiV = c*r2 +ui[0]*r1 -ui[1]*r0;
            crd[idx2[part]][0] = -t*ui[0] +c*r0BiV -r1BiV*ui[2] +r2BiV*ui[1]+p1[0];
            crd[idx2[part]][1] = -t*ui[1] +c*r1BiV -r2BiV*ui[0] +r0BiV*ui[2]+p1[1];
            crd[idx2[part]][2] = -t*ui[2] +c*r2BiV -r0BiV*ui[1] +r1BiV*ui[0]+p1[2];
        }
        return crd;
    }

    /**
     * Quaternion based rotation of all coordinates by angle a around the axis (ux, uy, uz)
     * through the point (x0, y0, z0).
     *
     * @return geometry coordinate table after rotation
     */
    public static double[][] rot(double[][] crd, double a, double x0, double y0, double z0, double ux, double uy, double uz) {
        double s = sin(a/2);
        double c = cos(a/2);
        double qx = ux*s;
        double qy = uy*s;
        double qz = uz*s;

        // translate to origo
        for (int part = 0; part < crd.length; part++) {
            double r0 = crd[part][0] -x0;
            double r1 = crd[part][1] -y0;
            double r2 = crd[part][2] -z0;
            double t = -qx*r0 -qy*r1 -qz*r2;
            double r0BiV = c*r0 +qy*r2 -qz*r1;
            double r1BiV = c*r1 +qz*r0 -qx*r2;
            double r2BiV = c*r2 +qx*r1 -qy*r0;
            crd[part][0] = -t*qx +c*r0BiV -r1BiV*qz +r2BiV*qy+x0;
            crd[part][1] = -t*qy +c*r1BiV -r2BiV*qx +r0BiV*qz+y0;
            crd[part][2] = -t*qz +c*r2BiV -r0BiV*qy +r1BiV*qx+z0;
        }
        return crd;
    }

    public static double[][] rotQ(double[][] crd, double aX, double aY, double aZ, double x0, double y0, double z0) {

        double e0 = cos(aX/2);
        double e0s = sin(aX/2);
        double e1 = cos(aY/2);
        double e1s = sin(aY/2);
        double e2 = cos(aZ/2);
        double e2s = sin(aZ/2);
        double ep0 =  e0*e1*e2 +e0s*e1s*e2s;
        double ep1 =  e0s*e1*e2 -e0*e1s*e2s;
        double ep2 =  e0*e1s*e2 +e0s*e1*e2s;
        double ep3 =  e0*e1*e2s -e0s*e1s*e2;

        // translate to origo
        for (int part = 0; part < crd.length; part++) {
            double r0 = crd[part][0] -x0;
            double r1 = crd[part][1] -y0;
            double r2 = crd[part][2] -z0;
            double t = -ep1*r0 -ep2*r1 -ep3*r2;
            double r0BiV = ep0*r0 +ep2*r2 -ep3*r1;
            double r1BiV = ep0*r1 +ep3*r0 -ep1*r2;
            double r2BiV = ep0*r2 +ep1*r1 -ep2*r0;
            crd[part][0] = -t*ep1 +ep0*r0BiV -r1BiV*ep3 +r2BiV*ep2+x0;
            crd[part][1] = -t*ep2 +ep0*r1BiV -r2BiV*ep1 +r0BiV*ep3+y0;
            crd[part][2] = -t*ep3 +ep0*r2BiV -r0BiV*ep2 +r1BiV*ep1+z0;
        }
        return crd;
    }

    public static double[][] rotEuler(double[][] crd, double aX, double aY, double aZ, double x0, double y0, double z0) {
        double cx = cos(aX),
                sx = sin(aX),
                cy = cos(aY),
                sy = sin(aY),
                cz = cos(aZ),
                sz = sin(aZ);

        double m11 = cy*cz;
        double m12 = cz*sx*sy - cx*sz;
        double m13 = cx*cz*sy + sx*sz;
        double m21 = cy*sz;
        double m22 = cx*cz + sx*sy*sz;
        double m23 = cx*sy*sz - cz*sx;
        double m31 = -sy;
        double m32 = cy*sx;
        double m33 = cx*cy;

        // translate to origo
        for (int part = 0; part < crd.length; part++) {

            double r0 = crd[part][0] -x0;
            double r1 = crd[part][1] -y0;
            double r2 = crd[part][2] -z0;

            crd[part][0] = m11*r0 +m12*r1 +m13*r2 +x0;
            crd[part][1] = m21*r0 +m22*r1 +m23*r2 +y0;
            crd[part][2] = m31*r0 +m32*r1 +m33*r2 +z0;
        }
        return crd;
    }


    /**
     * Calculates the dihedral angle by using the given vectors. <br>
     * Delegates to {@link CoordinateCalculation#getDihedByVec}.
     *
     * @return the dihedral angle
     * @throws LinearBondAngleException if a bond angle is linear
     */
    public static double getDihedByVec(double[] f, double[] arr4, double[] arr5, double[] tmp, double[] w, boolean skip) throws LinearBondAngleException {
        try {
            return CoordinateCalculation.getDihedByVec(f, arr4, arr5, tmp, w, skip);
        } catch (IllegalArgumentException e) {
            throw new LinearBondAngleException(e.getMessage());

        }
    }


    /**
     * Calculates the dihedral angle for atom i,j,k,l<br>
     * This is pure java implementation the dihedral is based on the openbabel dihedral measurement.
     * <p>
     * <i><q>The sign of the dihedral is taken positive the third  atom (atom l) out of the plane of first three atoms (atoms i,j,k)
     * is seen by the second atom (atom j) on the right side of the first  atom (atom i).</q><br>- OpenBabel
     * </i>
     *
     * @param i1       index of atoms
     * @param i2       index of atoms
     * @param i3       index of atoms
     * @param i4       index of atoms
     * @param geometry [type][0,1,2] the coordinates
     * @param skip     skip if bondangle is 0 or Pi
     * @return the radian dihedrals of given atom indices.
     */
    public static double getDihedral(int i1, int i2, int i3, int i4, double[][] geometry, boolean skip) throws LinearBondAngleException {
        try {
            return CoordinateCalculation.getDihedral(i1, i2, i3, i4, geometry, skip);
        } catch (IllegalArgumentException e) {
            throw new LinearBondAngleException(e.getMessage());

        }
    }

    public static double[][] griewank(double[][] crd, double a, double b, double g, double x0, double y0, double z0) {

        double cb2 = cos(b/2);
        double sb2b = sin(b/2);
        double cding = cos((a+g)/2);
        double ccding = cos((a-g)/2);
        double sding = sin((a-g)/2);
        double scing = sin((a+g)/2);
        double e0 = cb2*cding;
        double e1 = sb2b*ccding;
        double e2 = sb2b*sding;
        double e3 = cb2*scing;

        double w11 = e1*e1 -e2*e2 -e3*e3 +e0*e0;
        double w12 = 2*(e1*e2+e3*e0);
        double w13 = 2*(e1*e3-e2*e0);
        double w21 = 2*(e1*e2-e3*e0);
        double w22 = -e1*e1 +e2*e2 -e3*e3 +e0*e0;
        double w23 = 2 * (e2*e3+e1*e0);
        double w31 = 2 * (e1*e3+e2*e0);
        double w32 = 2 * (e2*e3-e1*e0);
        double w33 = -e1*e1 -e2*e2 +e3*e3+e0*e0;

        // translate to origo
        for (int part = 0; part < crd.length; part++) {
            double r0 = crd[part][0] -x0;
            double r1 = crd[part][1] -y0;
            double r2 = crd[part][2] -z0;

            crd[part][0] = w11*r0 +w12*r1 +w13*r2 +x0;
            crd[part][1] = w21*r0 +w22*r1 +w23*r2 +y0;
            crd[part][2] = w31*r0 +w32*r1 +w33*r2 +z0;
        }
        return crd;
    }

    /**
     * Projects the vector onto the plane given by its unit normal vector.
     *
     * @param targ   the vector to project
     * @param result the target array of the projection
     * @param n      plane normal vector
     * @return the result vector, which lies in the plane
     * @throws IllegalArgumentException if the plane normal is not normalized
     */
    public static double[] parallelToPlane(double[] targ, double[] result, double[] n) {
        if(Math.abs(n[0]*n[0]+n[1]*n[1]+n[2]*n[2]-1.0) > 1.0e-5){
            throw new IllegalArgumentException("Plane`s normal must have unit length.L: "+(n[0]*n[0]+n[1]*n[1]+n[2]*n[2]));
        }
        double nxx = (1-n[0] * n[0]);
        double nxy = (0-n[0] * n[1]);
        double nxz = (0-n[0] * n[2]);
        double nyy = (1-n[1] * n[1]);
        double nyz = (0-n[1] * n[2]);
        double nzz = (1-n[2] * n[2]);
        result[0] = targ[0] * nxx + targ[1] * nxy + targ[2] * nxz;
        result[1] = targ[0] * nxy + targ[1] * nyy + targ[2] * nyz;
        result[2] = targ[0] * nxz + targ[1] * nyz + targ[2] * nzz;
        return result;
    }


    public static double[] parallelToPlaneUnnormalized(double[] targ, double[] result, double[] n) {
        n = n.clone();
        normalize(n);
        result[0] = 0;
        result[1] = 0;
        result[2] = 0;
        double nxx = (1-n[0] * n[0]);
        double nxy = (0-n[0] * n[1]);
        double nxz = (0-n[0] * n[2]);
        double nyy = (1-n[1] * n[1]);
        double nyz = (0-n[1] * n[2]);
        double nzz = (1-n[2] * n[2]);
        result[0] = targ[0] * nxx + targ[1] * nxy + targ[2] * nxz;
        result[1] = targ[0] * nxy + targ[1] * nyy + targ[2] * nyz;
        result[2] = targ[0] * nxz + targ[1] * nyz + targ[2] * nzz;
        return result;
    }

    /**
     * Sets vec as unit vector.
     *
     * @param vec the 3 element vector
     */
    public static void normalize(double[] vec) {
        mul(vec, 1 / getLength(vec));
    }

    /**
     * Projects the vector onto the normal of the plane.
     *
     * @param targ   the target vector
     * @param result the target array of the projection
     * @param n      the plane`s unit vector
     * @return result
     * @throws java.lang.UnsupportedOperationException if plane`s normal is not normalized. (length()!=1)
     */
    public static double[] perpendicularToPlane(double[] targ, double[] result, double[] n) {
        if(Math.abs(n[0]*n[0]+n[1]*n[1]+n[2]*n[2]-1.0) > 1.0e-5){
            throw new UnsupportedOperationException("Plane`s normal must have unit length.");
        }

        double nxx = (n[0] * n[0]);
        double nxy = (n[0] * n[1]);
        double nxz = (n[0] * n[2]);
        double nyy = (n[1] * n[1]);
        double nyz = (n[1] * n[2]);
        double nzz = (n[2] * n[2]);
        result[0] = targ[0] * nxx + targ[1] * nxy + targ[2] * nxz;
        result[1] = targ[0] * nxy + targ[1] * nyy + targ[2] * nyz;
        result[2] = targ[0] * nxz + targ[1] * nyz + targ[2] * nzz;
        return result;
    }


    /**
     * Rotates all coordinates around the point (x0, y0, z0) by a rotation given by the angles a, b, g.
     *
     * @return the rotated crd
     */
    private static double[][] adrians(double[][] crd, double a, double b, double g, double x0, double y0, double z0) {
        double e0 = cos(b/2)*cos((a+g)/2);
        double e1 = sin(b/2)*cos((a-g)/2);
        double e2 = sin(b/2)*sin((a-g)/2);
        double e3 = cos(b/2)*sin((a+g)/2);

        double omega = a / 2;

        double e0b = cos(omega);
        omega = sin(omega);
        e1 = omega * cos(b);
        e2 = omega * sin(b) * cos(g);
        e3 = omega * sin(b) * sin(g);


        double w11 = e1 * e1 - e2 * e2 - e3 * e3 + e0b * e0b;
        double w12 = 2 * (e1 * e2 + e3 * e0b);
        double w13 = 2 * (e1 * e3 - e2 * e0b);
        double w21 = 2 * (e1 * e2 - e3 * e0b);
        double w22 = -e1 * e1 + e2 * e2 - e3 * e3 + e0b * e0b;
        double w23 = 2 * (e2 * e3 + e1 * e0b);
        double w31 = 2 * (e1 * e3 + e2 * e0b);
        double w32 = 2 * (e2 * e3 - e1 * e0b);
        double w33 = -e1 * e1 - e2 * e2 + e3 * e3 + e0b * e0b;


        // translate to origo
        for (int part = 0; part < crd.length; part++) {
            double r0 = crd[part][0] -x0;
            double r1 = crd[part][1] -y0;
            double r2 = crd[part][2] -z0;

            crd[part][0] = w11*r0 +w12*r1 +w13*r2 +x0;
            crd[part][1] = w21*r0 +w22*r1 +w23*r2 +y0;
            crd[part][2] = w31*r0 +w32*r1 +w33*r2 +z0;
        }
        return crd;
    }

    /**
     * Writes a list of doubles into the err PrintStream.
     *
     * @param d input
     */
    public static void wr(double[] d) {
        System.err.print("{");

        for (int i = 0; i < d.length - 1; i++) {
            System.err.print(d[i] + ",");

        }
        System.err.println(d[d.length - 1] + " },");
    }

    public static void wrl(double[] d) {
        for (int i = 0; i < d.length; i++) {
            System.out.println(i + ". " + d[i]);
        }
    }

    /**
     * Writes a list of integer into the err PrintStream.
     *
     * @param d input
     */
    public static void wr(int[] d) {
        int offset = 0;
        for (int i = 0; i < d.length; i++) {
            System.err.print(d[i] + offset + " ");
        }
        System.err.println("");
    }

    public static void wr(short[] pos) {
        for (int i = 0; i < pos.length; i++) {
            System.err.print(pos[i] + " ");
        }
        System.err.println("");
    }

    public static void wr(float[] d) {
        NumberFormat df = new DecimalFormat("0.000");
        for (int i = 0; i < d.length; i++) {
            System.err.print(df.format(d[i]) + " ");
        }
        System.err.println("");
    }

    public static void wr(int[][] d) {
        for (int i = 0; i < d.length; i++) {
            System.err.print((i) + ". ");
            wr(d[i]);

        }
    }

    public static void wr(float[][] d) {
        int offset = 1;
        for (int i = 0; i < d.length; i++) {
            System.err.print((i + offset) + ". ");
            wr(d[i]);

        }
    }


    /**
     * Writes the rows of a double matrix into stderr.
     *
     * @param d input
     */
    public static void wr(double[][] d) {
        final int offset = 1;
        for (int i = 0; i < d.length; i++) {
            wr(d[i]);

        }
    }

    public static void wr(BitSet bitSet) {
        for (int i = 0; i < bitSet.length(); i++) {
            if (bitSet.get(i)) {
                System.err.print(i + " ");
            }
        }
        System.err.println("");
    }

    /**
     * Make a deep copy from source array
     *
     * @param source of clonement
     * @return a new 2-dimensional array with copies of its rows.
     */
    public static double[][] arrayCopy(double[][] source) {
        double[][] arr = new double[source.length][];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = new double[source[i].length];
        }
        arrayCopy(source, arr);
        return arr;
    }

    /**
     * Make a deep copy from 'from' array
     *
     * @param from source of clonement
     * @param to   targets warning, imply equal dimensionality (lengths)
     */
    public static double[][] arrayCopy(double[][] from, double[][] to) {
        if (from.length != to.length) {
            throw new IllegalArgumentException("from.length: " + from.length + " to.length: " + to.length);
        }
        for (int i = 0; i < from.length; i++) {
            System.arraycopy(from[i], 0, to[i], 0, from[i].length);
        }
        return to;

    }

    /**
     * @param source the array to copy
     * @return integer clone of source
     */
    public static int[][] arrayCopy(int[][] source) {
        int[][] tmp = new int[source.length][];
        for (int i = 0; i < source.length; i++) {
            tmp[i] = arrayCopy(source[i]);
        }
        return tmp;
    }

    public static int[] arrayCopy(int[] target) {
        int[] tmp = new int[target.length];
        for (int i = 0; i < target.length; i++) {
            tmp[i] = target[i];
        }
        return tmp;
    }

    /**
     * @param source the array to copy
     * @return copy of the source short array
     */
    public static short[] arrayCopy(short[] source) {
        short[] tmp = new short[source.length];
        for (int i = 0; i < source.length; i++) {
            tmp[i] = source[i];
        }
        return tmp;
    }

    public static double[] arrayCopy(double[] d) {
        double[] tmp = new double[d.length];
        for (int i = 0; i < d.length; i++) {
            tmp[i] = d[i];
        }
        return tmp;
    }

    /**
     * Copies the array with System.arraycopy.
     *
     * @param from the array to copy
     * @return copy of from
     */
    public static float[] arrayCopy(float[] from) {
        float[] tmp = new float[from.length];
        System.arraycopy(from, 0, tmp, 0, from.length);
        return tmp;
    }

    public static void arrayCopy(double[] fromTab, double[] to) {
        System.arraycopy(fromTab, 0, to, 0, fromTab.length);
    }


    public static double cos(double val) {
        return Math.max(-1, Math.min(1, Math.cos(val)));
    }

    public static double sin(double val) {
        return Math.max(-1, Math.min(1, Math.sin(val)));
    }

    /**
     * Fills the given array[atomCount][3] with the coordinates of the molecule.
     *
     * @param molecule source molecule
     * @param coords   target coordinate array
     * @return the coordinate array
     */
    public static double[][] getCoordniates(Molecule molecule, double[][] coords) {
        return CoordinateCalculation.getCoordniates(molecule, coords);
    }

    /**
     * Returns the DISTANCE<i>(Square)</i> between two points.
     *
     * @param a coordinate a(a0,a1,a2)
     * @param b coordinate b(b0,b1,b2)
     * @return squared distance
     */
    public static double getDistSq(double[] a, double[] b) {
        return CoordinateCalculation.getDistSq(a, b);
    }


    /**
     * Delegates to {@link CoordinateCalculation#getVector3D}; the result is written into targ.
     *
     * @param b    a vector
     * @param a    a vector
     * @param targ the target vector
     */
    public static void getVector3D(double[] b, double[] a, double[] targ) {
        CoordinateCalculation.getVector3D(b, a, targ);
    }

    public static double[] minusVec(double[] coA, double[] coB, double[] result) {
        return CoordinateCalculation.minusVec(coA, coB, result);
    }


    public static void cpVec(double[] src, double[] targ) {
        CoordinateCalculation.cpVec(src, targ);
    }

    /**
     * Multiplies the vector by a scalar in place.
     *
     * @param vectM vector. vectM will be changed.
     * @param m     multiplier
     */
    public static void mul(double[] vectM, double m) {
        CoordinateCalculation.mul(vectM, m);
    }

    /**
     * Returns the length of a vector.
     *
     * @param vec double[3] vec 1
     * @return length
     */
    public static double getLength(double[] vec) {
        return CoordinateCalculation.getLength(vec);
    }

    /**
     * Subtracts b from a; a is changed.
     *
     * @param a 3D vec
     * @param b 3D vec
     * @return a-b
     */
    public static double[] substr(double[] a, double[] b) {
        return CoordinateCalculation.substr(a, b);
    }

    public static boolean ifLinear(double angle) {
        return CoordinateCalculation.ifLinear(angle);
    }

    /**
     * <p>
     * Calculates the bondangle for atom i,j,k.
     * </p>
     *
     * @param i       Atom i
     * @param j       Atom j
     * @param k       Atom k
     * @param crd     coordinate table
     * @return the radian bond angle of given atom indices.
     */
    public static double getAngle(int i, int j, int k, double[][] crd) {
        return CoordinateCalculation.getAngle(i, j, k, crd);
    }

    /**
     * Same as {@link #getAngle(int, int, int, double[][])} but uses the given temporary arrays.
     *
     * @param i      Atom i
     * @param j      Atom j
     * @param k      Atom k
     * @param crd    coordinate table
     * @param align1 temporary array 1
     * @param align2 temporary array 2
     * @return angle
     */
    public static double getAngle(int i, int j, int k, double[][] crd, double[] align1, double[] align2) {
        return CoordinateCalculation.getAngle(i, j, k, crd, align1, align2);
    }

}
