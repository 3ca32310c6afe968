package gaussian;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * STAND-IN FOR THE GAUSSIAN PROGRAM, NOT GAUSSIAN (Gaussian can't be had here). It reads a Gaussian input on its
 * standard input and writes a log in Gaussian's form on its standard output (the "SCF Done" line and the
 * "Forces (Hartrees/Bohr)" table), so that qm.GaussianForceField runs end to end. The energy and the forces are not
 * quantum chemistry: they come from a Morse pair potential over all atom pairs,
 * E = sum D ((1 - exp(-a (r - r0)))^2 - 1), with D = 0.1 hartree, a = 2 / &Aring; and r0 the sum of the covalent radii.
 * <p>
 * Use it as Gaussian is used: <code>java gaussian.GaussianStandIn &lt; job.com &gt; job.log</code> (or
 * <code>java stubs/gaussian/GaussianStandIn.java</code>). Charge and multiplicity are read and ignored.
 */
public class GaussianStandIn {

    private static final String[] SYMBOLS = {"H", "B", "C", "N", "O", "F", "Si", "P", "S", "Cl", "Br", "I"};
    private static final int[] ATNOS = {1, 5, 6, 7, 8, 9, 14, 15, 16, 17, 35, 53};
    /** covalent radii (A) */
    private static final double[] RADII = {0.31, 0.84, 0.76, 0.71, 0.66, 0.57, 1.11, 1.07, 1.05, 1.02, 1.20, 1.39};

    private static final double D = 0.1;
    private static final double A = 2.0;
    private static final double BOHR = 0.52918;

    public static void main(String[] args) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        List<String> lines = new ArrayList<String>();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            lines.add(line.trim());
        }
        // the route section up to a blank line, the title up to a blank line, then "charge multiplicity" and one
        // "symbol x y z" line per atom up to a blank line
        int i = skipSection(lines, skipSection(lines, 0));
        String chargeMult = lines.get(i++);
        List<Integer> kinds = new ArrayList<Integer>();
        List<double[]> xyz = new ArrayList<double[]>();
        for (; i < lines.size() && !lines.get(i).isEmpty(); i++) {
            String[] f = lines.get(i).split("\\s+");
            kinds.add(Arrays.asList(SYMBOLS).indexOf(f[0]));
            xyz.add(new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3])});
        }

        int n = kinds.size();
        double energy = 0;
        double[][] force = new double[n][3];
        for (int a = 0; a < n; a++) {
            for (int b = a + 1; b < n; b++) {
                double[] d = new double[3];
                double r = 0;
                for (int k = 0; k < 3; k++) {
                    d[k] = xyz.get(a)[k] - xyz.get(b)[k];
                    r += d[k] * d[k];
                }
                r = Math.sqrt(r);
                double e = Math.exp(-A * (r - RADII[kinds.get(a)] - RADII[kinds.get(b)]));
                energy += D * ((1 - e) * (1 - e) - 1);
                double dEdr = 2 * D * A * (1 - e) * e;
                for (int k = 0; k < 3; k++) {
                    force[a][k] -= dEdr * d[k] / r;
                    force[b][k] += dEdr * d[k] / r;
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append(" Gaussian stand-in (NOT Gaussian): energy and forces of a Morse pair potential.\n");
        sb.append(" Charge and multiplicity: ").append(chargeMult).append('\n');
        sb.append(String.format(Locale.ROOT, " SCF Done:  E(RStandIn) = %18.9f     A.U. after    1 cycles\n", energy));
        String dashes = " -------------------------------------------------------------------\n";
        sb.append(dashes);
        sb.append(" Center     Atomic                   Forces (Hartrees/Bohr)\n");
        sb.append(" Number     Number              X              Y              Z\n");
        sb.append(dashes);
        for (int a = 0; a < n; a++) {
            // hartree/A to hartree/bohr
            sb.append(String.format(Locale.ROOT, " %6d %8d        %15.9f%15.9f%15.9f\n", a + 1, ATNOS[kinds.get(a)],
                force[a][0] * BOHR, force[a][1] * BOHR, force[a][2] * BOHR));
        }
        sb.append(dashes);
        sb.append(" Normal termination of Gaussian stand-in.\n");
        System.out.print(sb);
    }

    /** @return the index after the blank line that ends the section starting at i */
    private static int skipSection(List<String> lines, int i) {
        while (i < lines.size() && !lines.get(i).isEmpty()) {
            i++;
        }
        return i + 1;
    }
}
