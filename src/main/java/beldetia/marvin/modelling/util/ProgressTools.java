/*
 * Splits one progress monitor into several child monitors whose reports are combined on one scale
 * of the parent, and adapts a ProgressMonitor onto an MProgressMonitor that can trigger a
 * Canceller. forkPM builds one ForkProgressMonitorRoot and returns anonymous children that only
 * carry their index. Every init, set and close of a child is routed to the root, which owns all
 * per-child arrays and the shared state. The first init of any child splits a fixed total among
 * the children by weight and initialises the parent. Each later set maps the child's value
 * linearly into that child's share and pushes the sum of all shares to the parent.
 */
package beldetia.marvin.modelling.util;

import beldetia.common.util.MProgressMonitor;

/**
 * Tools for creating progress-monitors.
 *
 */
public class ProgressTools {

    /**
     * Returns one child per weight, and child r owns a share of the parent's scale proportional to
     * weights_[r]. allocPart_[r] is the fraction of the child's free share that one init/set cycle
     * may fill before close. A null allocPart_ makes the root default every fraction to 0.5 and
     * every non-positive weight to 1. weights_ needs at least one element, because its first
     * element is read.
     */
    public static ProgressMonitor[] forkPM(ProgressMonitor pm_, double[] weights_, double[] allocPart_) {

        double[] norm_wights = new double[weights_.length];
        double min_ = weights_[0];
        for (int r = 0; r < weights_.length; r++) {
            if (weights_[r] < min_) {
                min_ = weights_[r];
            }
        }
        if (min_ == 0) {
            min_ = 1;
        }
        for (int r = 0; r < weights_.length; r++) {
            norm_wights[r] = (double) ((double) weights_[r] / min_);
        }

        final ForkProgressMonitorRoot root = new ForkProgressMonitorRoot(pm_, norm_wights.length, weights_, allocPart_);

        // counter.v serves as the loop variable; each anonymous monitor copies it into its own
        // index field when it is constructed, so later increments do not change earlier children.
        final IntegerBuffer counter = new IntegerBuffer();

        final ProgressMonitor[] monitors = new ProgressMonitor[root.count];

        for (counter.v = 0; counter.v < monitors.length; ++counter.v) {
            monitors[counter.v] = new ProgressMonitor() {
                int index = counter.v;

                public void init(int max) {
                    root.init(index, max);
                }

                public void set(int value) {
                    root.set(index, value);
                }

                public void close() {
                    root.close(index);
                }
            };
        }

        return monitors;
    }

    /**
     * Wraps pm_ in a single child of weight 1 and allocation 0.5, so each init of the wrapper
     * opens half of what is left of the scale; e.g. a pass that stops just short of max leaves the
     * parent near 5,000,000 of 10,000,000, and after a second init it can reach 7,500,000; only a
     * set reaching max (or close) fills it.
     */
    public static ProgressMonitor encapsulateResetablePM(ProgressMonitor pm_) {
        return forkPM(pm_, new double[]{1.0d}, new double[]{.5f})[0];
    }

    /**
     * Forwards progress to an MProgressMonitor and signals the canceller
     * when the monitor reports cancellation.
     */
    public static class MProgressMonitorHolder implements ProgressMonitor {

        private MProgressMonitor monitor;
        private String label;
        private int max;
        private boolean inited = false;
        private int lastValue;
        private Canceller canceller;
        private boolean debug = false;

        public MProgressMonitorHolder(MProgressMonitor monitor_, String label_, Canceller canceller_) {
            monitor = monitor_;
            label = label_;
            canceller = canceller_;
        }

        /**
         * Turns on messages to standard error for every later init, set and rejected call.
         */
        public void printDebugs() {
            debug = true;
        }

        @Override
        public void close() {
            if (inited) {
                set(max);
            }
        }

        /**
         * Only the first call reaches the MProgressMonitor, with range 0..max_ under the stored
         * label; later calls keep the first max.
         */
        @Override
        public void init(int max_) {
            if (!inited) {
                if (debug) {
                    System.err.println("MProgressMonitor inited with max=" + max_);
                }
                inited = true;
                max = max_;
                monitor.initProgressMonitor(label, 0, max_);
            } else if (debug) {
                System.err.println("MProgressMonitor reinit atempted.");
            }
        }

        /**
         * Passes on only values not below the last one passed, clamped to max; e.g. with max 100,
         * set(150) reports 100 and a later set(120) is again reported as 100. lastValue starts at
         * 0, so negative values are dropped.
         */
        @Override
        public void set(int value_) {
            if (value_ >= lastValue) {
                if (value_ > max) {
                    value_ = max;
                }
                boolean accepted_ = monitor.setProgressValue(value_);
                lastValue = value_;
                if (debug) {
                    System.err.println("MProgressMonitor set to " + value_);
                }
                // the monitor returns false when the user requested cancellation
                if (!accepted_ && canceller != null) {
                    canceller.set();
                    if (debug) {
                        System.err.println("MProgressMonitor cancel signed");
                    }
                }
            } else if (debug) {
                System.err.println("MProgressMonitor invalid set attempted.");
            }
        }
    }

    static class ForkProgressMonitorRoot {

        /**
         * total scale distributed among the forked monitors
         */
        public static final int MAXFORROOT = 10000000;

        int count = 0;
        ProgressMonitor monitor = null;

        double[] weights;
        double[] allocs;

        /**
         * 0 = process should not be calculated yet
         * 1 = process calculation is ongoing
         * 2 = every item reached its max
         */
        int state = 0;
        int total = 0;

        /**
         * Per child: 0 never inited, 1 running, 2 finished; the root's state becomes 2 once every
         * entry is 2.
         */
        int[] itemState;
        /**
         * parts holds each child's share of the scale, fixed on the first init of any child; end
         * is the highest value the child's linear estimate may reach before it finishes.
         */
        int[] parts;

        /**
         * if the root was used before (because of module-incremental approach),
         * then last holds the base allocated-value of the process
         */
        int[] base;
        int[] end;
        int[] current;

        int[] max;
        int[] last;

        void dump(int index) {
            System.err.println("          index=" + index + "   state=" + itemState[index] + " wights=" + weights[index] + " allocPart=" + allocs[index]);
            System.err.println("              last0=" + base[index] + " lastC=" + current[index] + " lastMax=" + end[index]);
            System.err.println("              lastSet=" + last[index] + " lastInit=" + max[index]);
        }

        boolean unusedFlag = false;

        boolean debug = false;

        /**
         * A default fraction array is built only when allocPart_ is null: every fraction becomes
         * 0.5 and non-positive weights are replaced by 1 inside the caller's own array. A non-null
         * allocPart_ leaves both arrays as given.
         */
        public ForkProgressMonitorRoot(ProgressMonitor monitor_, int count_, double[] weights_, double[] allocPart_) {
            count = count_;
            monitor = monitor_;

            if (allocPart_ == null) {
                allocPart_ = new double[count_];
                for (int r = 0; r < count_; r++) {
                    if (weights_[r] <= 0f) {
                        weights_[r] = 1.0d;
                    }
                    if (allocPart_[r] <= 0f || allocPart_[r] > 1.0f) {
                        allocPart_[r] = 0.5f;
                    }
                }
            }

            weights = (double[]) ((weights_ == null) ? new double[count] : weights_);
            allocs = (double[]) ((allocPart_ == null) ? new double[count] : allocPart_);

            itemState = new int[count];

            parts = new int[count];
            max = new int[count];
            last = new int[count];
            base = new int[count];
            end = new int[count];
            current = new int[count];
        }

        /**
         * init with given index
         */
        void init(int index, int max_) {
            if (debug) {
                System.err.println("Init[" + index + "] with max=" + max_);
                dump(index);
            }

            switch (state) {
                case 0:
                    switch (itemState[index]) {
                        case 0:
                            /*************************************************
                             * JUST STARTING COLLABORATION
                             */
                            max[index] = max_;
                            itemState[index] = 1;

                            /***************************************************
                             * first init, so move to calculating-state
                             */
                            double sumOfWeight = 0;
                            for (int r = 0; r < count; r++) {
                                sumOfWeight += weights[r];
                            }
                            int partsSum = 0;
                            for (int r = 0; r < count; r++) {
                                // Example: weights {1,3} give sum 4, parts {2,500,000, 7,500,000}
                                // and total 10,000,000; weights {1,1,1} give parts of 3,333,333
                                // each and total 9,999,999 after truncation.
                                parts[r] = (int) (MAXFORROOT * weights[r] / sumOfWeight);
                                partsSum += parts[r];
                            }
                            base[index] = last[index] = current[index] = 0;
                            end[index] = (int) (base[index] + allocs[index] * (parts[index] - base[index]));
                            total = partsSum;
                            monitor.init(total);
                            state = 1;
                            break;

                        case 1:
                            max[index] = max_;
                            break;
                    }

                    break;
                case 1:
                    switch (itemState[index]) {
                        case 0:
                            max[index] = max_;
                            itemState[index] = 1;
                            base[index] = last[index] = current[index] = 0;
                            end[index] = (int) (base[index] + allocs[index] * (parts[index] - base[index]));
                            break;

                        case 1:
                            /*****************************************************
                             * already running..probably revived for considering
                             * more modules
                             */
                            base[index] = current[index];
                            last[index] = 0;
                            end[index] = (int) (current[index] + allocs[index] * (parts[index] - base[index]));
                            max[index] = max_;
                            break;
                    }
            }
        }

        /**
         * completely set this process to full value
         */
        void close(int index) {
            if (debug) {
                System.err.println("Close[" + index + "]");
                dump(index);
            }
            set(index, max[index]);
        }

        /**
         * set the value of given index-state
         */
        void set(int index, int set_) {
            if (debug) {
                System.err.println("Set[" + index + "] to=" + set_);
                dump(index);
            }

            switch (state) {
                case 0:
                    //something weird. the overall process was not inited
                    if (debug) {
                        System.err.println("    root not inited");
                    }
                    return;

                case 1:
                    /********************************************************
                     * only if the given index-process was not classified as ready
                     */
                    if (itemState[index] == 2) {
                        if (debug) {
                            System.err.println("    item reached max");
                        }
                        return;
                    }
                    // last is only ever reset to 0, so this drops negative values.
                    if (set_ < last[index]) {
                        if (debug) {
                            System.err.println("    try to set smaller");
                        }
                        return;
                    }

                    if (set_ >= max[index]) {
                        itemState[index] = 2;
                        current[index] = parts[index];

                        /**********************************************************
                         * check whether root is ready
                         */
                        boolean ready = true;
                        for (int r = 0; r < count; r++) {
                            if (itemState[r] != 2) {
                                ready = false;
                                break;
                            }
                        }
                        if (ready) {
                            // After every child has finished, the root ignores further set and
                            // init calls; the parent still receives the sum computed below for
                            // this call.
                            state = 2;
                        }
                    } else {
                        /**
                         * on going process: estimating current point from the start-point,
                         * linearly
                         */
                        double expectedRatio = max[index];
                        if (expectedRatio == 0f) {
                            expectedRatio = 1f;
                        }
                        // Example: base 0, end 1,250,000, max 100 and set 40 give 0 + 1,250,000 *
                        // 40 / 100 = 500,000.
                        int current_ = base[index] + (int) (((double) end[index] - base[index]) * set_ / expectedRatio);//estimate current-point using linear method;

                        /***************************************************************
                         * the change is always towards allocated range
                         */
                        if (current_ >= current[index] && current_ <= end[index]) {
                            current[index] = current_;
                        }
                    }

                    int totalCurrent = 0;
                    for (int r = 0; r < count; r++) {
                        totalCurrent += current[r];
                    }
                    monitor.set(totalCurrent);
                    break;

                case 2:
                    if (debug) {
                        System.err.println("    root reached max");
                    }
                    return;//root is ready
            }
        }
    }
}
