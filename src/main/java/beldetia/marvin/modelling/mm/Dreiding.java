package beldetia.marvin.modelling.mm;

import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;

/**
 * The DREIDING force field (S. L. Mayo, B. D. Olafson, W. A. Goddard III, J. Phys. Chem. 94, 8897, 1990) on the
 * {@link ForceField} framework: harmonic bonds, cosine-harmonic angles, torsions, inversions at planar centres and
 * van der Waals pairs (1-2 and 1-3 pairs excluded), with the parameters of the paper. The hydrogen bond and the
 * charge terms are not computed. Energies in kcal/mol, lengths in &Aring;, angles in radians.
 * <p>
 * Options, set before init: a harmonic angle term whose force fades out outside an interval of the angle
 * ({@link #setAngleTreatment}), torsion and inversion terms fading out at nearly linear bond angles, a soft
 * repulsive van der Waals form, the van der Waals cutoff.
 */
public class Dreiding extends ForceField {

    /** angle force constant K (kcal/mol/rad^2) */
    private static final double K_ANGLE = 100.0;
    /** bond force constant per unit bond order (kcal/mol/A^2) */
    private static final double K_BOND = 700.0;
    /** inversion force constant of planar centres (kcal/mol) */
    private static final double K_INVERSION = 40.0;
    /** strength of the soft repulsion of van der Waals type 2, in units of D0 */
    private static final double SOFT_REPULSION = 1000.0;

    /** A DREIDING atom type: Table I of the paper. */
    static final class Type {
        final String name;
        /** bond radius R (A) */
        final double radius;
        /** equilibrium bond angle at the atom (rad) */
        final double theta0;
        /** van der Waals distance R0 (A) and well depth D0 (kcal/mol) */
        final double r0, d0;
        /** '1', '2', 'R' (resonant), '3'; '_' for monovalent atoms and metals */
        final char hyb;
        /** element of the oxygen column (O, S, Se, Te) */
        final boolean oxygenColumn;

        Type(String name, char hyb, double radius, double theta0, double r0, double d0, boolean oxygenColumn) {
            this.name = name;
            this.hyb = hyb;
            this.radius = radius;
            this.theta0 = Math.toRadians(theta0);
            this.r0 = r0;
            this.d0 = d0;
            this.oxygenColumn = oxygenColumn;
        }
    }

    private static final Map<String, Type> TYPES = new HashMap<String, Type>();
    /** the type of the elements that have only one */
    private static final Map<Integer, String> ELEMENT_TYPES = new HashMap<Integer, String>();

    private static void type(int atno, String name, char hyb, double radius, double theta0, double r0, double d0) {
        boolean oxygenColumn = atno == 8 || atno == 16 || atno == 34 || atno == 52;
        TYPES.put(name, new Type(name, hyb, radius, theta0, r0, d0, oxygenColumn));
        if (atno != 5 && atno != 6 && atno != 7 && atno != 8) {
            ELEMENT_TYPES.put(atno, name);
        }
    }

    static {
        type(1, "H_", '_', 0.330, 180.0, 3.195, 0.0152);
        type(5, "B_3", '3', 0.880, 109.471, 4.02, 0.095);
        type(5, "B_2", '2', 0.790, 120.0, 4.02, 0.095);
        type(6, "C_3", '3', 0.770, 109.471, 3.8983, 0.0951);
        type(6, "C_R", 'R', 0.700, 120.0, 3.8983, 0.0951);
        type(6, "C_2", '2', 0.670, 120.0, 3.8983, 0.0951);
        type(6, "C_1", '1', 0.602, 180.0, 3.8983, 0.0951);
        type(7, "N_3", '3', 0.702, 106.7, 3.6621, 0.0774);
        type(7, "N_R", 'R', 0.650, 120.0, 3.6621, 0.0774);
        type(7, "N_2", '2', 0.615, 120.0, 3.6621, 0.0774);
        type(7, "N_1", '1', 0.556, 180.0, 3.6621, 0.0774);
        type(8, "O_3", '3', 0.660, 104.51, 3.4046, 0.0957);
        type(8, "O_R", 'R', 0.660, 120.0, 3.4046, 0.0957);
        type(8, "O_2", '2', 0.560, 120.0, 3.4046, 0.0957);
        type(8, "O_1", '1', 0.528, 180.0, 3.4046, 0.0957);
        type(9, "F_", '_', 0.611, 180.0, 3.4720, 0.0725);
        type(11, "Na", '_', 1.860, 90.0, 3.144, 0.50);
        type(13, "Al3", '3', 1.047, 109.471, 4.39, 0.31);
        type(14, "Si3", '3', 0.937, 109.471, 4.27, 0.31);
        type(15, "P_3", '3', 0.890, 93.3, 4.15, 0.32);
        type(16, "S_3", '3', 1.040, 92.1, 4.03, 0.344);
        type(17, "Cl", '_', 0.997, 180.0, 3.9503, 0.2833);
        type(20, "Ca", '_', 1.94, 90.0, 3.472, 0.05);
        type(26, "Fe", '_', 1.285, 90.0, 4.54, 0.055);
        type(30, "Zn", '_', 1.330, 109.471, 4.54, 0.055);
        type(31, "Ga3", '3', 1.210, 109.471, 4.39, 0.40);
        type(32, "Ge3", '3', 1.210, 109.471, 4.27, 0.40);
        type(33, "As3", '3', 1.210, 92.1, 4.15, 0.41);
        type(34, "Se3", '3', 1.210, 90.6, 4.03, 0.43);
        type(35, "Br", '_', 1.167, 180.0, 3.95, 0.37);
        type(49, "In3", '3', 1.390, 109.471, 4.59, 0.55);
        type(50, "Sn3", '3', 1.373, 109.471, 4.47, 0.55);
        type(51, "Sb3", '3', 1.432, 91.6, 4.35, 0.55);
        type(52, "Te3", '3', 1.280, 90.3, 4.23, 0.57);
        type(53, "I_", '_', 1.360, 180.0, 4.15, 0.51);
    }

    private int angleTreatment = 0;
    private double angleScaleUpper = Math.PI;
    private double angleScaleLower = 0.0;
    private double angleScaleAtDihedralsLimit = Math.PI;
    private double angleScaleAtInversionLimit = Math.PI;
    private boolean useCorrectedInversionForm = false;
    private int vdwType = 0;

    /** type and aromatic flag of each atom, set by calcAtoms */
    private Type[] types;
    private boolean[] aromaticAtoms;

    /**
     * A force field without a molecule: set the options, then call init.
     */
    public Dreiding() {
        super();
    }

    /**
     * @param m the molecule to build the force field on at once, or null to call init later
     */
    public Dreiding(Molecule m) {
        this();
        if (m != null) {
            init(m);
        }
    }

    /**
     * Selects the form of the angle term: 0 (default) the DREIDING cosine-harmonic form
     * E = C/2 (cos theta - cos theta0)^2, C = K / sin^2 theta0 (E = K (1 + cos theta) for linear centres);
     * 4 the harmonic form E = K/2 (theta - theta0)^2, whose force fades smoothly to 0 at 0 and 180 degrees
     * outside the interval set by {@link #setAngleScaleLowerInterval} and {@link #setAngleScaleUpperInterval}.
     */
    public void setAngleTreatment(int angleTreatment) {
        this.angleTreatment = angleTreatment;
    }

    /** Upper end (rad) of the bond angle interval where angle treatment 4 acts fully (default pi). */
    public void setAngleScaleUpperInterval(double angle) {
        angleScaleUpper = angle;
    }

    /** Lower end (rad) of the bond angle interval where angle treatment 4 acts fully (default 0). */
    public void setAngleScaleLowerInterval(double angle) {
        angleScaleLower = angle;
    }

    /**
     * Torsion terms fade out smoothly while one of their bond angles goes from this limit (rad) to 180 degrees
     * (default pi: no fading).
     */
    public void setAngleScaleAtDihedralsLimit(double angle) {
        angleScaleAtDihedralsLimit = angle;
    }

    /**
     * Inversion terms fade out smoothly while one of their bond angles goes from this limit (rad) to 180 degrees
     * (default pi: no fading).
     */
    public void setAngleScaleAtInversionLimit(double angle) {
        angleScaleAtInversionLimit = angle;
    }

    /**
     * true: the inversion energy K (1 - cos psi) of a planar centre is shared by the three inversion terms of the
     * centre, K/3 each, as in the paper; false (default): each of them has the full K.
     */
    public void setUseCorrectedInversionForm(boolean b) {
        useCorrectedInversionForm = b;
    }

    /** Pairs farther than this (A, default 10) get no van der Waals term. */
    public void setCutOffForVDW(double cutOff) {
        cutOffForVDW = cutOff;
        cutOffForVDWsq = cutOff * cutOff;
    }

    /**
     * 0 (default): Lennard-Jones 12-6; 2: a soft repulsion D0 * 1000 * MolGeom.scale(R, cutoff),
     * falling smoothly from its value at R = 0 to 0 at the van der Waals cutoff.
     */
    public void setVdwType(int vdwType) {
        this.vdwType = vdwType;
    }

    /** Compares the analytic gradient with a numeric one at each evaluation (debugging). */
    public void setCheckGradient(boolean b) {
        setWishCheckGradient(b);
    }

    /** true (default): type the atoms on an aromatized clone of the molecule. */
    public void setAromatize(boolean b) {
        aromatize = b;
    }

    /** Restore3D asks for false, the pairs of the paper (1-2 and 1-3 pairs excluded): the only ones computed here. */
    public void setVdwTopologySpeedUp(boolean b) {
    }

    /** @return R_I + R_J - 0.01 A from the types of the two atoms */
    public double getEqulibriumBondLength(int a1, int a2) {
        return types[a1].radius + types[a2].radius - 0.01;
    }

    private static String typeName(int atno, int hybr) {
        String element;
        switch (atno) {
            case 5:
                return hybr == 3 ? "B_3" : "B_2";
            case 6:
                element = "C";
                break;
            case 7:
                element = "N";
                break;
            case 8:
                element = "O";
                break;
            default:
                return ELEMENT_TYPES.get(atno);
        }
        return element + (hybr == 1 ? "_1" : hybr == 2 ? "_2" : hybr == 4 ? "_R" : "_3");
    }

    /**
     * Types the atoms: element and hybridization (sp, double bond, aromatic bond, else sp3); then an N_3 or O_3
     * with a lone pair (charge 0 or negative) bonded to an X_2 or X_R atom becomes resonant (amide, aniline, ester).
     */
    protected void calcAtoms() {
        int n = mol.getAtomCount();
        types = new Type[n];
        aromaticAtoms = new boolean[n];
        for (int i = 0; i < n; i++) {
            int hybr = getHybr(i);
            int atno = mol.getAtom(i).getAtno();
            String name = typeName(atno, hybr);
            if (name == null) {
                throw new IllegalArgumentException("No DREIDING type for atomic number " + atno + " (atom "
                    + (i + 1) + ")");
            }
            types[i] = TYPES.get(name);
            aromaticAtoms[i] = hybr == 4;
        }
        Type[] resonant = new Type[n];
        for (int i = 0; i < n; i++) {
            String name = types[i].name;
            if ((name.equals("N_3") || name.equals("O_3")) && mol.getAtom(i).getCharge() <= 0) {
                for (int k = 0; k < ctab[i].length; k++) {
                    char h = types[ctab[i][k]].hyb;
                    if (h == '2' || h == 'R') {
                        resonant[i] = TYPES.get(name.charAt(0) + "_R");
                    }
                }
            }
        }
        for (int i = 0; i < n; i++) {
            if (resonant[i] != null) {
                types[i] = resonant[i];
            }
        }
        super.calcAtoms();
    }

    protected FFAtom createFFAtom(int atomIndex) {
        return new DreidingAtom(atomIndex, types[atomIndex]);
    }

    protected FFBond createFFBond(FFAtom a1, FFAtom a2, int type, int bondSeqInMol) {
        return new DreidingBond((DreidingAtom) a1, (DreidingAtom) a2, type, bondSeqInMol);
    }

    protected FFAngle createFFAngle(FFBond b1, FFBond b2) throws FFComponentException {
        return new DreidingAngle(b1, b2);
    }

    /**
     * The torsion about the bond shared by the two angles, by the rules (a)-(j) of the paper; null when its
     * barrier is 0 and in three-membered rings.
     */
    protected FFDihedral createFFDihedral(FFAngle a1, FFAngle a2) throws FFComponentException {
        int j = a1.getA2().getID();
        int k = a2.getA2().getID();
        int i = a1.getA1().getID() == k ? a1.getA3().getID() : a1.getA1().getID();
        int l = a2.getA1().getID() == j ? a2.getA3().getID() : a2.getA1().getID();
        if (i == l) {
            return null;
        }
        Type tj = types[j];
        Type tk = types[k];
        if (tj.hyb == '1' || tj.hyb == '_' || tk.hyb == '1' || tk.hyb == '_') {
            return null; // (g)
        }
        boolean sp3j = tj.hyb == '3';
        boolean sp3k = tk.hyb == '3';
        double v;
        int n;
        double phase = Math.PI;
        if (sp3j && sp3k) {
            if (tj.oxygenColumn && tk.oxygenColumn) {
                v = 2.0; // (h)
                n = 2;
                phase = Math.PI / 2;
            } else {
                v = 2.0; // (a)
                n = 3;
            }
        } else if (sp3j || sp3k) {
            Type t3 = sp3j ? tj : tk;
            Type t2 = sp3j ? tk : tj;
            // the other neighbour of the sp2 / resonant atom in this torsion
            char other = types[sp3j ? l : i].hyb;
            if (t3.oxygenColumn && !t2.oxygenColumn) {
                v = 2.0; // (i)
                n = 2;
            } else if (other != '2' && other != 'R') {
                v = 2.0; // (j)
                n = 3;
            } else {
                v = 1.0; // (b)
                n = 6;
                phase = 0.0;
            }
        } else {
            int bondType = mol.getBond(btab[j][k]).getType();
            n = 2;
            if (bondType == 2) {
                v = 45.0; // (c)
            } else if (bondType == 4) {
                v = 25.0; // (d)
            } else if (aromaticAtoms[j] && aromaticAtoms[k]) {
                v = 10.0; // (f)
            } else {
                v = 5.0; // (e)
            }
        }
        return new DreidingDihedral(a1, a2, v, n, phase);
    }

    /** Divides the barrier by the number of torsions about the central bond. */
    protected void calcFactorForDihedral(FFDihedral a) {
        ((DreidingDihedral) a).barrier /= a.b2.getDihedralCount();
    }

    /** An inversion term at planar (X_2, X_R) centres, null at the others. */
    protected FFInversion createFFInversion(FFAngle a1, FFAngle a2, FFAngle a3) throws FFComponentException {
        char h = types[a1.getA2().getID()].hyb;
        if (h == '2' || h == 'R') {
            return new DreidingInversion(a1, a2, a3);
        }
        return null;
    }

    protected FFLongRange createFFLongRange() {
        return new DreidingLongRange();
    }

    /** No van der Waals term between 1-3 pairs and between two fixed atoms. */
    protected boolean acceptVDWBetween(int i, int j) {
        if (movableAtoms != null && !movableAtoms.get(i) && !movableAtoms.get(j)) {
            return false;
        }
        for (int a = 0; a < ctab[i].length; a++) {
            if (btab[ctab[i][a]][j] > -1) {
                return false;
            }
        }
        return true;
    }

    /** 1 up to the limit, then falling smoothly to 0 at 180 degrees. */
    private static double fade(double theta, double limit) {
        if (theta <= limit) {
            return 1.0;
        }
        double t = (theta - limit) / (Math.PI - limit);
        return t >= 1.0 ? 0.0 : 1.0 - t * t * (3.0 - 2.0 * t);
    }

    private static double fadeDerivative(double theta, double limit) {
        if (theta <= limit || theta >= Math.PI) {
            return 0.0;
        }
        double t = (theta - limit) / (Math.PI - limit);
        return -6.0 * t * (1.0 - t) / (Math.PI - limit);
    }

    /** The fading of a term by its two bond angles beyond a limit: the factor and the angles' share of the gradient. */
    private final class Fading {
        double scale = 1.0;
        private double s1, s2, d1, d2;

        /** @return false if the term vanishes at the current angles */
        boolean start(FFAngle a1, FFAngle a2, double limit) {
            scale = 1.0;
            if (limit >= Math.PI) {
                return true;
            }
            double t1 = a1.getAngle();
            double t2 = a2.getAngle();
            s1 = fade(t1, limit);
            s2 = fade(t2, limit);
            if (s1 == 0.0 || s2 == 0.0) {
                return false;
            }
            d1 = fadeDerivative(t1, limit);
            d2 = fadeDerivative(t2, limit);
            scale = s1 * s2;
            return true;
        }

        void addDerivatives(double energy, FFAngle a1, FFAngle a2) {
            if (wishDerivates && scale < 1.0 && energy != 0.0) {
                double e0 = energy / scale;
                addAngleDerivative(a1, e0 * d1 * s2);
                addAngleDerivative(a2, e0 * s1 * d2);
            }
        }
    }

    /** Adds f times the derivative of the bond angle by the coordinates of its atoms to the gradient. */
    private void addAngleDerivative(FFAngle a, double f) {
        double[] n = new double[3];
        cpVec(a.getV1Xv2(), n);
        double l = getLength(n);
        if (l == 0) {
            return;
        }
        mul(n, 1 / l);
        double[] d1 = new double[3];
        double[] d3 = new double[3];
        getVector3D(a.getNormalizedV1(), n, d1);
        mul(d1, 1 / a.getLength1());
        getVector3D(n, a.getNormalizedV2(), d3);
        mul(d3, 1 / a.getLength2());
        for (int i = 0; i < 3; i++) {
            a.getA1().addD(i, d1[i] * f);
            a.getA2().addD(i, -(d1[i] + d3[i]) * f);
            a.getA3().addD(i, d3[i] * f);
        }
    }

    /** An atom with its DREIDING type. */
    public class DreidingAtom extends FFAtom {
        protected final Type type;

        protected DreidingAtom(int atomIndex, Type type) {
            super(atomIndex);
            this.type = type;
        }
    }

    /** Harmonic bond: E = k/2 (r - r0)^2, k = 700 n, r0 = R_I + R_J - 0.01. */
    public class DreidingBond extends FFBond {
        protected double equilibriumLength;
        protected double forceConstant;

        protected DreidingBond(DreidingAtom a1, DreidingAtom a2, int whatBond, int whatSkeletal) {
            super(a1, a2, whatBond, whatSkeletal, false);
            equilibriumLength = a1.type.radius + a2.type.radius - 0.01;
            double order = whatBond == 2 ? 2.0 : whatBond == 3 ? 3.0 : whatBond == 4 ? 1.5 : 1.0;
            forceConstant = K_BOND * order;
        }

        protected void calc_E_dE() {
            double dr = length - equilibriumLength;
            energy = 0.5 * forceConstant * dr * dr;
            energyDerivative = forceConstant * dr;
        }
    }

    /** Angle term with the equilibrium angle of the central atom; its form is set by the angle treatment. */
    public class DreidingAngle extends FFAngle {
        protected double equilibriumAngle;

        protected DreidingAngle(FFBond b1, FFBond b2) throws FFComponentException {
            super(b1, b2);
            equilibriumAngle = ((DreidingAtom) getA2()).type.theta0;
        }

        public double getEqulibriumAngle() {
            return equilibriumAngle;
        }

        protected void calc_E_dE() {
            if (angleTreatment == 4) {
                double theta = getAngle();
                if (theta > angleScaleUpper) {
                    tail(theta - angleScaleUpper, Math.PI - angleScaleUpper, angleScaleUpper - equilibriumAngle);
                } else if (theta < angleScaleLower) {
                    tail(angleScaleLower - theta, angleScaleLower, equilibriumAngle - angleScaleLower);
                    energyDerivative = -energyDerivative;
                } else {
                    double d = theta - equilibriumAngle;
                    energy = 0.5 * K_ANGLE * d * d;
                    energyDerivative = K_ANGLE * d;
                }
                return;
            }
            double c = getAngleCos();
            double c0 = Math.cos(equilibriumAngle);
            if (c0 < -0.9999) {
                energy = K_ANGLE * (1 + c);
                energyDerivative = -K_ANGLE * getAngleSin();
            } else {
                double cc = K_ANGLE / (1 - c0 * c0);
                energy = 0.5 * cc * (c - c0) * (c - c0);
                energyDerivative = -cc * (c - c0) * getAngleSin();
            }
        }

        /**
         * Energy and derivative (by u) of the harmonic angle term at the distance u into a tail of width w
         * beyond the interval, where its derivative K (u + a) (a: the distance of the interval's end from the
         * equilibrium) fades as (1 - u/w)^2.
         */
        private void tail(double u, double w, double a) {
            double q = u / w;
            energy = K_ANGLE * (0.5 * a * a + u * u / 2 - 2 * u * u * q / 3 + u * u * q * q / 4
                + a * u - a * u * q + a * u * q * q / 3);
            energyDerivative = K_ANGLE * (u + a) * (1 - q) * (1 - q);
        }
    }

    /** Torsion: E = V/2 (1 - cos(n (psi - phase))). */
    public class DreidingDihedral extends FFDihedral {
        /** V (kcal/mol), divided by the number of torsions about the central bond */
        protected double barrier;
        protected final int periodicity;
        protected final double phase;
        /** fading by the bond angles in the current evaluation */
        private final Fading fading = new Fading();

        protected DreidingDihedral(FFAngle a1, FFAngle a2, double barrier, int periodicity, double phase)
            throws FFComponentException {
            super(a1, a2);
            this.barrier = barrier;
            this.periodicity = periodicity;
            this.phase = phase;
        }

        protected void calc_E_dE() {
            double a = periodicity * (psi - phase);
            energy = 0.5 * barrier * (1 - Math.cos(a)) * fading.scale;
            energyDerivative = 0.5 * barrier * periodicity * Math.sin(a) * fading.scale;
        }

        public void calcFF() {
            energy = 0.0;
            if (angleScaleAtDihedralsLimit < Math.PI) {
                b1.calcGeom();
                b2.calcGeom();
                b3.calcGeom();
            }
            if (!fading.start(angle1, angle2, angleScaleAtDihedralsLimit)) {
                return;
            }
            super.calcFF();
            fading.addDerivatives(energy, angle1, angle2);
        }
    }

    /**
     * Inversion of a planar centre: E = K (1 - cos psi), psi the angle of the bond to the fourth atom with the
     * plane of the other two (K/3 with the corrected form).
     */
    public class DreidingInversion extends FFInversion {
        /** fading by the bond angles in the current evaluation */
        private final Fading fading = new Fading();

        protected DreidingInversion(FFAngle a1, FFAngle a2, FFAngle a3) throws FFComponentException {
            super(a1, a2, a3);
        }

        protected void calc_E_dE() {
            double k = (useCorrectedInversionForm ? K_INVERSION / 3 : K_INVERSION) * fading.scale;
            energy = k * (1 - invCos);
            energyDerivative = k * invSin;
        }

        public void calcFF() {
            energy = 0.0;
            if (!fading.start(angle1, angle2, angleScaleAtInversionLimit)) {
                return;
            }
            super.calcFF();
            fading.addDerivatives(energy, angle1, angle2);
        }
    }

    /**
     * Van der Waals term of the current pair (the parameters of its two atoms combined by geometric means); its form
     * is set by the van der Waals type.
     */
    public class DreidingLongRange extends FFLongRange {

        protected DreidingLongRange() {
            super();
        }

        protected void calc_E_dE() {
            Type t1 = ((DreidingAtom) a1).type;
            Type t2 = ((DreidingAtom) a2).type;
            double d0 = Math.sqrt(t1.d0 * t2.d0);
            double r0 = Math.sqrt(t1.r0 * t2.r0);
            double r = length;
            if (vdwType == 2) {
                energy = d0 * SOFT_REPULSION * scale(r, cutOffForVDW);
                energyDerivative = d0 * SOFT_REPULSION * scaleGrad(r, cutOffForVDW);
            } else {
                double p6 = intPow(r0 / r, 6);
                energy = d0 * (p6 * p6 - 2 * p6);
                energyDerivative = 12 * d0 * (p6 - p6 * p6) / r;
            }
        }
    }
}
