package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.util.U;

/**
 * Minimizes a function given by its value and gradient: limited-memory BFGS
 * with a line search for the strong Wolfe conditions. Stops when the RMS of
 * the gradient, sqrt(sum g^2 / n), is below the limit, when the function is
 * cancelled, when no further decrease can be found, or after an iteration cap.
 * <p>
 * Every point is handed to the function in a fresh array, and the arrays the
 * function returns are copied. On return the function is left at the best
 * point found.
 */
public class GradientOptimization {

    /** A function of double variables with gradient, as minimized by GradientOptimization. */
    public interface FunctionToMinimize {
        /** @return true to stop the minimization; never, unless the function says otherwise */
        default boolean isCancelled() {
            return false;
        }

        /** @return the current variables (the start point) */
        double[] getVariables();

        /** @return the value at the variables last set */
        double getFunctionValue();

        /** @return the gradient at the variables last set */
        double[] getFunctionGradient();

        /** @return false if the variables are not accepted */
        boolean setVariables(double[] variables);

        /** Debug printout; none, unless the function says otherwise. */
        default void print() {
        }

        default void print(String message) {
        }
    }

    /** Thrown on an invalid (NaN or infinite) value or gradient that the minimizer cannot step around. */
    public static class GradientOptimizationException extends Exception {
        private static final long serialVersionUID = 1L;

        public GradientOptimizationException(String message) {
            super(message);
        }
    }

    /** Number of correction pairs kept. */
    private static final int MEMORY = 7;
    private static final int MAX_ITERATIONS = 10000;
    private static final int MAX_LINE_EVALUATIONS = 30;
    /** Largest change of a single variable in one iteration. */
    private static final double MAX_MOVE = 1.0;
    /** Change of the largest variable in the first trial of a steepest descent step. */
    private static final double FIRST_MOVE = 0.1;
    /** Sufficient decrease and curvature constants of the Wolfe conditions. */
    private static final double C1 = 1e-4;
    private static final double C2 = 0.9;

    /** An evaluated point. */
    private static final class Point {
        final double[] x;
        double f = Double.POSITIVE_INFINITY;
        double[] g;
        boolean valid;

        Point(double[] x) {
            this.x = x;
        }
    }

    private final FunctionToMinimize function;
    private double gradientRMSLimit = 0.001;
    private int verboseLevel = 0;
    private boolean converged = false;

    private boolean cancelled;
    private Point best;
    private Point lastEvaluated;
    /** A valid point was evaluated in the current line search. */
    private boolean validTrial;

    public GradientOptimization(FunctionToMinimize f) {
        function = f;
    }

    /** Sets the gradient RMS below which the minimum is taken as found (default 0.001). */
    public void setGradientRMSLimit(double limit) {
        gradientRMSLimit = limit;
    }

    /** 0: silent; above 0: iterations to stderr; above 1: also print the function each step. */
    public void setVerboseLevel(int level) {
        verboseLevel = level;
    }

    /** @return true if the last run met the gradient RMS limit */
    public boolean isOptimizationConverged() {
        return converged;
    }

    /**
     * Minimizes the function from its current variables.
     *
     * @return false if the function cancelled the run, true otherwise
     * @throws GradientOptimizationException on an invalid value or gradient at
     *         the start, or when every trial point of a line search is invalid
     */
    public boolean run() throws GradientOptimizationException {
        converged = false;
        cancelled = false;
        best = null;
        lastEvaluated = null;
        if (function.isCancelled()) {
            return false;
        }
        Point cur = evaluate(function.getVariables().clone());
        if (!cur.valid) {
            throw new GradientOptimizationException("Invalid start point: function value " + cur.f);
        }
        int n = cur.x.length;
        double[][] s = new double[MEMORY][];
        double[][] y = new double[MEMORY][];
        double[] rho = new double[MEMORY];
        int stored = 0;
        int newest = -1;

        for (int iter = 0; !cancelled; iter++) {
            double rms = n == 0 ? 0.0 : Math.sqrt(dot(cur.g, cur.g) / n);
            if (verboseLevel > 0) {
                System.err.println("GradientOptimization: step " + iter + "\tvalue=" + cur.f + "\tgradient RMS=" + rms);
            }
            if (rms < gradientRMSLimit || rms == 0.0) {
                converged = true;
                break;
            }
            if (iter >= MAX_ITERATIONS) {
                break;
            }

            // L-BFGS direction (two-loop recursion), steepest descent without memory
            double[] d = cur.g.clone();
            if (stored > 0) {
                double[] alpha = new double[MEMORY];
                for (int k = 0, i = newest; k < stored; k++, i = (i + MEMORY - 1) % MEMORY) {
                    alpha[i] = rho[i] * dot(s[i], d);
                    axpy(-alpha[i], y[i], d);
                }
                scale(dot(s[newest], y[newest]) / dot(y[newest], y[newest]), d);
                for (int k = 0, i = (newest + MEMORY - stored + 1) % MEMORY; k < stored; k++, i = (i + 1) % MEMORY) {
                    axpy(alpha[i] - rho[i] * dot(y[i], d), s[i], d);
                }
            }
            scale(-1.0, d);
            double gd = dot(cur.g, d);
            if (!(gd < 0.0)) {
                stored = 0;
                d = cur.g.clone();
                scale(-1.0, d);
                gd = dot(cur.g, d);
            }
            double dmax = maxAbs(d);
            double alphaMax = MAX_MOVE / dmax;
            double alpha1 = stored > 0 ? Math.min(1.0, alphaMax) : FIRST_MOVE / dmax;

            Point next = lineSearch(cur, d, gd, alpha1, alphaMax);
            if (cancelled) {
                break;
            }
            if (next == null) {
                if (!validTrial) {
                    throw new GradientOptimizationException("Invalid function value or gradient along the search direction");
                }
                if (stored > 0) {
                    stored = 0; // retry along the steepest descent
                    continue;
                }
                break; // no further decrease can be found
            }

            double[] sk = new double[n];
            double[] yk = new double[n];
            for (int i = 0; i < n; i++) {
                sk[i] = next.x[i] - cur.x[i];
                yk[i] = next.g[i] - cur.g[i];
            }
            double sy = dot(sk, yk);
            if (sy > 1e-10 * Math.sqrt(dot(sk, sk) * dot(yk, yk))) {
                newest = (newest + 1) % MEMORY;
                s[newest] = sk;
                y[newest] = yk;
                rho[newest] = 1.0 / sy;
                stored = Math.min(stored + 1, MEMORY);
            }
            cur = next;
            if (verboseLevel > 1) {
                function.print("step " + iter);
            }
        }

        if (lastEvaluated != best) {
            function.setVariables(best.x.clone());
        }
        return !cancelled;
    }

    /**
     * Line search along d from p0 for the strong Wolfe conditions (bracketing,
     * then zoom by cubic interpolation).
     *
     * @return the accepted point, or null if none with sufficient decrease was found
     */
    private Point lineSearch(Point p0, double[] d, double gd0, double alpha1, double alphaMax) {
        validTrial = false;
        double aPrev = 0.0;
        Point pPrev = p0;
        double gdPrev = gd0;
        double a = alpha1;
        for (int i = 0; i < MAX_LINE_EVALUATIONS; i++) {
            Point p = evaluate(step(p0.x, a, d));
            if (cancelled) {
                return null;
            }
            if (!p.valid || p.f > p0.f + C1 * a * gd0 || (i > 0 && p.f >= pPrev.f)) {
                return zoom(p0, d, gd0, aPrev, pPrev, gdPrev, a, p, p.valid ? dot(p.g, d) : Double.NaN,
                        MAX_LINE_EVALUATIONS - i - 1);
            }
            double gda = dot(p.g, d);
            if (Math.abs(gda) <= -C2 * gd0) {
                return p;
            }
            if (gda >= 0.0) {
                return zoom(p0, d, gd0, a, p, gda, aPrev, pPrev, gdPrev, MAX_LINE_EVALUATIONS - i - 1);
            }
            if (a >= alphaMax) {
                return p; // step cap reached with sufficient decrease
            }
            aPrev = a;
            pPrev = p;
            gdPrev = gda;
            a = Math.min(2.0 * a, alphaMax);
        }
        return pPrev != p0 ? pPrev : null;
    }

    /** Shrinks the bracket [lo, hi] (lo has sufficient decrease and the lower value). */
    private Point zoom(Point p0, double[] d, double gd0, double lo, Point plo, double gdlo,
                       double hi, Point phi, double gdhi, int budget) {
        double dmax = maxAbs(d);
        double xmax = maxAbs(p0.x);
        for (int j = 0; j < budget; j++) {
            if (Math.abs(hi - lo) * dmax <= 1e-15 * (1.0 + xmax)) {
                break;
            }
            double a = Double.NaN;
            if (phi.valid) {
                // minimizer of the cubic through both ends
                double d1 = gdlo + gdhi - 3.0 * (plo.f - phi.f) / (lo - hi);
                double disc = d1 * d1 - gdlo * gdhi;
                if (disc >= 0.0) {
                    double d2 = Math.signum(hi - lo) * Math.sqrt(disc);
                    a = hi - (hi - lo) * (gdhi + d2 - d1) / (gdhi - gdlo + 2.0 * d2);
                }
            }
            double lower = Math.min(lo, hi) + 0.1 * Math.abs(hi - lo);
            double upper = Math.max(lo, hi) - 0.1 * Math.abs(hi - lo);
            if (!(a >= lower && a <= upper)) {
                a = 0.5 * (lo + hi);
            }
            Point p = evaluate(step(p0.x, a, d));
            if (cancelled) {
                return null;
            }
            if (!p.valid || p.f > p0.f + C1 * a * gd0 || p.f >= plo.f) {
                hi = a;
                phi = p;
                gdhi = p.valid ? dot(p.g, d) : Double.NaN;
            } else {
                double gda = dot(p.g, d);
                if (Math.abs(gda) <= -C2 * gd0) {
                    return p;
                }
                if (gda * (hi - lo) >= 0.0) {
                    hi = lo;
                    phi = plo;
                    gdhi = gdlo;
                }
                lo = a;
                plo = p;
                gdlo = gda;
            }
        }
        return plo != p0 ? plo : null;
    }

    /** Sets the variables (a fresh array), reads value and gradient, polls cancellation. */
    private Point evaluate(double[] x) {
        Point p = new Point(x);
        lastEvaluated = p;
        if (function.setVariables(x.clone())) {
            p.f = function.getFunctionValue();
            p.g = function.getFunctionGradient().clone();
            p.valid = U.isDoubleOK(p.f) && U.isDoubleOK(p.g);
        }
        if (p.valid) {
            validTrial = true;
            if (best == null || p.f < best.f) {
                best = p;
            }
        } else {
            p.f = Double.POSITIVE_INFINITY;
        }
        if (best == null) {
            best = p;
        }
        if (function.isCancelled()) {
            cancelled = true;
        }
        return p;
    }

    private static double[] step(double[] x, double a, double[] d) {
        double[] r = x.clone();
        axpy(a, d, r);
        return r;
    }

    private static double dot(double[] a, double[] b) {
        return JLinAlg.VDot(a, b);
    }

    /** y += a x */
    private static void axpy(double a, double[] x, double[] y) {
        JLinAlg.VectScaleAndAdd(y, a, x, y);
    }

    private static void scale(double a, double[] x) {
        JLinAlg.VectScale(x, a, x);
    }

    private static double maxAbs(double[] x) {
        double m = 0.0;
        for (int i = 0; i < x.length; i++) {
            m = Math.max(m, Math.abs(x[i]));
        }
        return m;
    }
}
