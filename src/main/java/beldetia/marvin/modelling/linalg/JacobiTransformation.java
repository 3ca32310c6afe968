/*
 * Computes the eigenvalues and eigenvectors of a symmetric square matrix with cyclic Jacobi
 * rotations, all inside the constructor. The constructor copies the input into a, then repeatedly
 * zeroes off-diagonal elements of the upper triangle, calling rotate to update the affected
 * elements of a and the columns of v. Eigenvalues end in d, eigenvectors in the columns of v, and
 * nrot counts the rotations applied.
 */
package beldetia.marvin.modelling.linalg;

public class JacobiTransformation {
    public double[][] a;
    public double[] d;
    public double[][] v;
    public int n;
    public int nrot;
    static final double JACOBI_EPS = 1.0E-5;

    public JacobiTransformation(Matrix m) {
        // On a non-square input the constructor returns early, leaving a, d and v null and n zero.
        if (m.cols != m.rows) {
            System.err.println("ERROR - Jacobi! Non square matrix m given.");
            return;
        }

        this.n = m.cols;
        this.a = new double[this.n][this.n];

        for(int i = 0; i < this.n; ++i) {
            for(int j = 0; j < this.n; ++j) {
                this.a[i][j] = m.a[i][j];
            }
        }

        double[] b = new double[this.n];
        double[] z = new double[this.n];
        this.v = new double[this.n][this.n];

        for(int i = 0; i < this.n; ++i) {
            this.v[i][i] = 1.0;
        }

        this.d = new double[this.n];

        for(int i = 0; i < this.n; ++i) {
            // b keeps the diagonal as of the last sweep end, and z gathers the diagonal changes
            // made during the current sweep.
            b[i] = this.a[i][i];
            this.d[i] = this.a[i][i];
        }

        for(int i = 1; i <= 50; ++i) {
            double sm = 0.0;

            int j;
            for(j = 0; j < this.n - 1; ++j) {
                for(int k = j + 1; k < this.n; ++k) {
                    sm += Math.abs(this.a[j][k]);
                }
            }

            // Converged once the summed absolute off-diagonal upper triangle is near zero, e.g.
            // sm=1 for [[2,1],[1,2]] keeps iterating.
            if (Math.abs(sm) < 1.0E-5) {
                return;
            }

            double tresh;
            if (i < 4) {
                // In the first three sweeps only large elements rotate; for [[2,1],[1,2]], tresh =
                // 0.2*1/4 = 0.05, so a[0][1]=1 is rotated.
                tresh = 0.2 * sm / (double)(this.n * this.n);
            } else {
                tresh = 0.0;
            }

            for(j = 0; j < this.n - 1; ++j) {
                for(int k = j + 1; k < this.n; ++k) {
                    double g = 100.0 * Math.abs(this.a[j][k]);
                    double t;
                    double tau;
                    // After the fourth sweep, an element too small to change either diagonal entry
                    // in double precision is set to zero without a rotation.
                    if (i > 4 && Math.abs(this.d[j]) + g == Math.abs(this.d[j]) && Math.abs(this.d[k]) + g == Math.abs(this.d[k])) {
                        this.a[j][k] = 0.0;
                    } else if (Math.abs(this.a[j][k]) > tresh) {
                        double h = this.d[k] - this.d[j];
                        if (Math.abs(h) + g == Math.abs(h)) {
                            t = this.a[j][k] / h;
                        } else {
                            tau = 0.5 * h / this.a[j][k];
                            // Picks the smaller root of t^2 + 2*tau*t - 1 = 0; for [[2,1],[1,2]],
                            // h=0, tau=0, t=1, giving d = {1, 3}.
                            t = 1.0 / (Math.abs(tau) + Math.sqrt(1.0 + tau * tau));
                            if (tau < 0.0) {
                                t = -t;
                            }
                        }

                        double c = 1.0 / Math.sqrt(1.0 + t * t);
                        double s = t * c;
                        tau = s / (1.0 + c);
                        h = t * this.a[j][k];
                        z[j] -= h;
                        z[k] += h;
                        this.d[j] -= h;
                        this.d[k] += h;
                        this.a[j][k] = 0.0;

                        int l;
                        // These three ranges visit row j and row k of the upper triangle, swapping
                        // index order so that only elements with row < column are read or written.
                        for(l = 0; l < j; ++l) {
                            this.rotate(this.a, l, j, l, k, tau, s);
                        }

                        for(l = j + 1; l < k; ++l) {
                            this.rotate(this.a, j, l, l, k, tau, s);
                        }

                        for(l = k + 1; l < this.n; ++l) {
                            this.rotate(this.a, j, l, k, l, tau, s);
                        }

                        // Applies the same rotation to columns j and k of v, accumulating the
                        // eigenvectors.
                        for(l = 0; l < this.n; ++l) {
                            this.rotate(this.v, l, j, l, k, tau, s);
                        }

                        ++this.nrot;
                    }
                }
            }

            for(j = 0; j < this.n; ++j) {
                b[j] += z[j];
                // Rebuilding d from b plus z once per sweep limits rounding drift in the
                // eigenvalues.
                this.d[j] = b[j];
                z[j] = 0.0;
            }
        }

        // Reached after 50 sweeps without convergence; d and v keep their last values.
        System.err.println("ERROR - Jacobi! Too many iterations");
    }

    // Applies the Jacobi rotation to the element pair a[i][j], a[k][l].
    void rotate(double[][] a, int i, int j, int k, int l, double tau, double s) {
        double g = a[i][j];
        double h = a[k][l];
        a[i][j] = g - s * (h + g * tau);
        a[k][l] = h + s * (g - h * tau);
    }
}
