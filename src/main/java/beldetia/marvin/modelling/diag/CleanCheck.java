/*
 * Records the steps of a fragment-based structure build as a labeled directed acyclic graph, then
 * evaluates or prints that record. LDAG keeps nodes and edges as small int descriptor arrays, and
 * their property values live in one shared list, addressed through each descriptor's first and
 * last slot. It also keeps depth and adjacency caches that are built lazily and dropped by every
 * node or edge addition. BuildParamLog fills an LDAG in call order: initFromFragmentStore seeds
 * one step's conformers, then the merge methods add final and conformer nodes, each linked to an
 * earlier node looked up by step, type and id. evalParamLog walks back from the highest-step
 * conformer with id 0 and gathers limits into a pstore, while renderToHTML and print dump the
 * whole graph.
 */
package beldetia.marvin.modelling.diag;

import beldetia.marvin.modelling.build.fafuse.FragmentAtomFuseItem.RICTdescItem;
import beldetia.marvin.modelling.build.fafuse.FragmentAtomFuseStore;
import beldetia.marvin.modelling.build.fafuse.FragmentAtomFuseStore.FinalDescriptor;
import beldetia.marvin.modelling.build.fafuse.FragmentStore;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.util.myList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/*
 * Diagnostic log of the build steps, stored as a labeled DAG.
 */
public class CleanCheck {
     
    /* Labeled DAG storage type */
    public static class LDAG implements Serializable {

        static final long serialVersionUID = -582320810599834827L;

        /**
         * Node descriptor layout: two ints giving the indices in props of the node's first and
         * last property slot, both -1 when the node has no properties.
         */
        final static int N_DESCCOUNT = 2;
        final static int N_FIRSTPROP = 0;
        final static int N_LASTAVAIL = 1;
        /**
         * Edge descriptor layout: four ints, the source node, the destination node, then the first
         * and last property slot in props, again -1 for an edge without properties.
         */
        final static int E_DESCCOUNT = 4;
        final static int E_SOURCE = 0;
        final static int E_DESTINATION = 1;
        final static int E_FIRSTPROP = 2;
        final static int E_LASTAVAIL = 3;

        /**
         * The three lists are transient because writeObject and readObject stream them by hand as
         * counts, raw descriptor ints and property objects.
         */
        transient myList nodes;  /* node records */
        transient myList bonds;  /* edge records */
        /**
         * Properties of every node and edge share this one list; each record owns a contiguous run
         * of slots reserved when it is added, so a property's slot is the first slot plus the
         * property number.
         */
        transient myList props;  /* properties */

        /**
         * Cached result of computeDepths and the property it was computed for, with -1 marking an
         * absolute-depth cache; clearCaches resets both.
         */
        transient int[] depths = null;
        transient int depthProperty = -1;

        /* Adjacency caches: */
        transient int[][] outDests = null;
        /**
         * outDests/outBonds hold, per node, the destination nodes and the edge indices of its
         * outgoing edges at matching positions, and inSrcs/inBonds do the same for incoming edges;
         * all four stay null until built.
         */
        transient int[][] outBonds = null;
        transient int[][] inSrcs = null;
        transient int[][] inBonds = null;


        /**
         * Gives each node the length of the longest counted path ending at it by relaxing every
         * edge again and again until a full pass changes nothing; when property >= 0, only edges
         * whose two ends hold equal values of that property count.
         */
        int[] computeDepths(int property) {
            /* property < 0 means; get absolute depth in graph,
             * otherwise use the level property and
             * split into detached subgraphs */

            if ((depths != null) && (property == depthProperty)) {
                // The cache is reused only for the same property and only if no node or edge was
                // added since; property writes do not clear it.
                return depths;
            }

            // A fresh array starts every node at depth 0, and nodes with no counted incoming edge
            // stay there.
            depths = new int[getNodes()];
            depthProperty = property;

            boolean DONE = false;
            // Example: with edges listed as 1->2 then 0->1, the first pass sets depth[2]=1 and
            // depth[1]=1, the second raises depth[2] to 2, and the third changes nothing, giving
            // 0, 1, 2. The loop ends only if the counted edges form no cycle.
            while (!DONE) {
                DONE = true;
                for (int i = 0; i < getBonds(); i++) {
                    int src = getBondSrc(i);
                    int dst = getBondDest(i);
                    if ((property < 0) ||
                        (getNodeProperty(src, property).equals(
                         getNodeProperty(dst, property)))) {
                        // Using >= lifts a destination that sits at the same depth, so every
                        // counted edge ends exactly one level or more below its source.
                        if (depths[src] >= depths[dst]) {
                            depths[dst] = depths[src] + 1;
                            DONE = false;
                        }
                    }
                }
            }

            return depths;
        }

        /**
         * Returns one more than the largest depth among nodes sharing this node's value of the
         * property, i.e. the number of depth levels in that subgraph; with property < 0 all nodes
         * are scanned. Example: depths 0, 1, 2 within one step give 3.
         */
        int levelCount(int node, int property) {
            int[] levels = computeDepths(property);
            Object pid = null;
            if (property >= 0)
                pid = getNodeProperty(node, property);
            int r = 0;
            for (int i = 0; i < getNodes(); i++) {
                if ((pid == null) || (pid.equals(getNodeProperty(i, property))))
                    if (levels[i] > r) r = levels[i];
            }
            return (r + 1);
        }

        /**
         * Returns the per-node outgoing edge indices, building both out caches on first use.
         */
        int[][] getOutBonds() {
            if (outBonds != null) return outBonds;
            buildOutAdjacency();
            return outBonds;
        }

        /**
         * Returns the per-node incoming edge indices, building both in caches on first use.
         */
        int[][] getInBonds() {
            if (inBonds != null) return inBonds;
            buildInAdjacency();
            return inBonds;
        }
        
        /**
         * Builds the incoming source and edge arrays in three passes: count the incoming edges of
         * each destination, allocate rows of exact size and reset the counters, then fill each row
         * in ascending edge order with the counters as write positions.
         */
        int[][] buildInAdjacency() {
            /* Collect in-adjacency for nodes */
            if (inSrcs != null) return inSrcs;

            inSrcs = new int[getNodes()][];
            inBonds = new int[getNodes()][];

            int[] counters = new int[getNodes()];
            for (int i = 0; i < getBonds(); i++)
                counters[getBondDest(i)]++;

            for (int i = 0; i < getNodes(); i++) {
                inSrcs[i] = new int[counters[i]];
                inBonds[i] = new int[counters[i]];
                // The counter is reused as the next free position in the row during the fill pass.
                counters[i] = 0;
            }

            for (int i = 0; i < getBonds(); i++) {
                inSrcs[getBondDest(i)][counters[getBondDest(i)]] =
                    getBondSrc(i);
                inBonds[getBondDest(i)][counters[getBondDest(i)]] = i;
                counters[getBondDest(i)]++;
            }

            return inSrcs;
        }

        /**
         * Mirror of buildInAdjacency keyed on source nodes; renderToHTML calls it before reading
         * the outBonds field directly, because that field stays null until built.
         */
        int[][] buildOutAdjacency() {
            /* Collect out-adjacency for nodes */
            if (outDests != null) return outDests;

            outDests = new int[getNodes()][];
            outBonds = new int[getNodes()][];

            /* Need to build destination node sets */
            int[] counters = new int[getNodes()];
            for (int i = 0; i < getBonds(); i++)
                counters[getBondSrc(i)]++;
            for (int i = 0; i < getNodes(); i++) {
                outDests[i] = new int[counters[i]];
                outBonds[i] = new int[counters[i]];
                counters[i] = 0;
            }
            for (int i = 0; i < getBonds(); i++) {
                outDests[getBondSrc(i)][counters[getBondSrc(i)]] =
                    getBondDest(i);
                outBonds[getBondSrc(i)][counters[getBondSrc(i)]] =
                    i;
                counters[getBondSrc(i)]++;
            }

            return outDests;
        }

        /**
         * Drops every derived cache; each node or edge addition calls it, because the arrays are
         * sized by node count and indexed by edge number.
         */
        private void clearCaches() {
            depths = null;
            depthProperty = -1;
            outDests = null;
            outBonds = null;
            inSrcs = null;
            inBonds = null;
        }

        /**
         * Writes the counts of nodes, bonds and props, then each node descriptor's two ints, each
         * edge descriptor's four ints and each property object; readObject must read in exactly
         * this order. Every non-null property must be serializable.
         */
        private void writeObject(ObjectOutputStream stream)
            throws IOException {
            stream.defaultWriteObject();
            stream.writeInt(nodes.size());
            stream.writeInt(bonds.size());
            stream.writeInt(props.size());
            for (int i = 0; i < nodes.size(); i++) {
                int[] ndesc = (int[]) nodes.get(i);
                for (int k = 0; k < N_DESCCOUNT; k++)
                    stream.writeInt(ndesc[k]);
            }
            for (int i = 0; i < bonds.size(); i++) {
                int[] ndesc = (int[]) bonds.get(i);
                for (int k = 0; k < E_DESCCOUNT; k++)
                    stream.writeInt(ndesc[k]);
            }
            for (int i = 0; i < props.size(); i++) {
                Object O = props.get(i);
                if (O != null)
                    stream.writeObject(O);
                else
                    stream.writeObject(null);
            }
        }

        /**
         * Rebuilds the three lists from the stream in the order writeObject used. The transient
         * cache fields come back with depths and adjacency arrays null, so they are rebuilt on
         * first use.
         */
        private void readObject(ObjectInputStream inp)
            throws IOException, ClassNotFoundException {
            inp.defaultReadObject();
            int nodecnt = inp.readInt();
            int bondcnt = inp.readInt();
            int propcnt = inp.readInt();

            nodes = new myList(nodecnt);
            bonds = new myList(bondcnt);
            props = new myList(propcnt);

            for (int i = 0; i < nodecnt; i++) {
                int[] ndesc = new int[N_DESCCOUNT];
                for (int k = 0; k < N_DESCCOUNT; k++) ndesc[k] = inp.readInt();
                nodes.add(ndesc);
            }
            for (int i = 0; i < bondcnt; i++) {
                int[] bdesc = new int[E_DESCCOUNT];
                for (int k = 0; k < E_DESCCOUNT; k++) bdesc[k] = inp.readInt();
                bonds.add(bdesc);
            }
            for (int i = 0; i < propcnt; i++) {
                props.add(inp.readObject());
            }
        }

        /**
         * Stores prop in the node's slot at first slot plus no; a number beyond the node's last
         * reserved slot is dropped without error. Example: a node that reserved slots 10 to 13
         * accepts no 0 to 3, and no 4 (slot 14) is ignored.
         */
        public void addNodeProperty(int node, int no, Serializable prop) {
            int[] ndesc = (int[]) nodes.get(node);
            if ((ndesc[N_FIRSTPROP] + no) > ndesc[N_LASTAVAIL])
                return;
            props.replace(ndesc[N_FIRSTPROP] + no, prop);
        }
        /**
         * Returns the slot's content, which is null until set, since addNode reserves slots as
         * null.
         */
        public Object getNodeProperty(int node, int no) {
            int[] ndesc = (int[]) nodes.get(node);
            return props.get(ndesc[N_FIRSTPROP] + no);
        }
    
        /**
         * The same bounded write as addNodeProperty, applied to an edge's reserved slots.
         */
        public void addEdgeProperty(int edge, int no, Serializable prop) {
            int[] ediff = (int[]) bonds.get(edge);
            if ((ediff[E_FIRSTPROP] + no) > ediff[E_LASTAVAIL])
                return;
            props.replace(ediff[E_FIRSTPROP] + no, prop);
        }
        public Object getBondProperty(int edge, int no) {
            int[] ediff = (int[]) bonds.get(edge);
            return props.get(ediff[E_FIRSTPROP] + no);
        }
    
        /**
         * Appends a node and reserves propertycount consecutive null slots at the end of props; a
         * zero or negative count reserves none and sets both descriptor fields to -1. Example:
         * with 8 props present, addNode(4) records first 8 and last 11.
         */
        public int addNode(int propertycount) {
            clearCaches();
            int[] nnode = new int[N_DESCCOUNT];
            if (propertycount > 0) {
                nnode[N_FIRSTPROP] = props.size();
                for (int i = 0; i < propertycount; i++)
                    props.add(null);
                nnode[N_LASTAVAIL] = props.size() - 1;
            } else {
                nnode[N_FIRSTPROP] = -1;
                nnode[N_LASTAVAIL] = -1;
            }
            return nodes.add(nnode);  /* Returns node number */
        }

        /**
         * Appends an edge from src to dst with its own run of property slots, in the same scheme
         * as addNode; src and dst are stored as given.
         */
        public int addEdge(int src, int dst, int propertycount) {
            clearCaches();
            int[] nedge = new int[E_DESCCOUNT];
            nedge[E_SOURCE] = src;
            nedge[E_DESTINATION] = dst;
            if (propertycount > 0) {
                nedge[E_FIRSTPROP] = props.size();
                for (int i = 0; i < propertycount; i++)
                    props.add(null);
                nedge[E_LASTAVAIL] = props.size() - 1;
            } else {
                nedge[E_FIRSTPROP] = -1;
                nedge[E_LASTAVAIL] = -1;
            }
            return bonds.add(nedge);  /* Returns bond number */
        }

        public int getBondSrc(int bond) {
            return (((int[]) bonds.get(bond))[E_SOURCE]);
        }

        public int getBondDest(int bond) {
            return (((int[]) bonds.get(bond))[E_DESTINATION]);
        }

        /**
         * Returns the indices of all nodes whose queried properties equal the given values, in
         * ascending order. One pass counts the matches and a second fills an array of exact size;
         * no match yields an empty array.
         */
        public int[] queryAllNodes(int[] iprops, Object[] vals) {
            int r = 0;
            for (int i = 0; i < nodes.size(); i++)
                if (matches(i, iprops, vals))
                    r++;

            int[] dsp = new int[r];
            r = 0;
            for (int i = 0; i < nodes.size(); i++)
                if (matches(i, iprops, vals))
                    dsp[r++] = i;
            return dsp;
        }

        /* Tests whether a node has all the queried property values */
        boolean matches(int n, int[] iprops, Object[] vals) {
            // Query entry j is read from slot first plus iprops[j]; vals[j].equals is called, so
            // every queried value must be non-null, while a null stored property simply fails to
            // match.
            int[] ndesc = (int[]) nodes.get(n);
            for (int j = 0; j < iprops.length; j++)
                if (!vals[j].equals(props.get(ndesc[N_FIRSTPROP] +
                                              iprops[j])))
                    return false;
            return true;
        }

        /**
         * Scans from the newest node backwards, so when several nodes match, the one added last
         * wins; -1 means no match.
         */
        public int queryFirstNode(int[] iprops, Object[] vals) {
            /* Returns first node that matches the query */
            /* new-to-old order */
            for (int i = nodes.size() - 1; i >= 0; i--)
                if (matches(i, iprops, vals))
                    return i;
            return -1;
        }

        /**
         * Convenience overloads that wrap one, two or three property-value pairs into the array
         * form.
         */
        public int queryFirstNode(int prop, Object val) {
            return queryFirstNode(new int[] { prop },
                                  new Object[] { val });
        }
        public int queryFirstNode(int prop, Object val,
                                  int prop2, Object val2) {
            return queryFirstNode(new int[] { prop, prop2 },
                                  new Object[] { val, val2 });
        }
        public int queryFirstNode(int prop, Object val,
                                  int prop2, Object val2, 
                                  int prop3, Object val3) {
            return queryFirstNode(new int[] { prop, prop2, prop3 },
                                  new Object[] { val, val2, val3 });
        }

        public LDAG(int nodesize, int edgesize, int proparray) {
            nodes = new myList(nodesize);
            bonds = new myList(edgesize);
            props = new myList(proparray);
        }

        /**
         * initFromFragmentStore calls this to restart the log from an empty graph.
         */
        public void empty() {
            nodes.empty();
            bonds.empty();
            props.empty();
        }

        public int getNodes() { return nodes.size(); }
        public int getBonds() { return bonds.size(); }
    }


    /**
     * Build log over an LDAG: every node carries four properties (step number, type, id, energy)
     * and every edge carries a type in slot 0. Slot 1 holds a RICT descriptor on RICT edges or the
     * pre-optimization descriptor on optimization edges, and slot 2 holds the post-optimization
     * one.
     */
    public static class BuildParamLog implements Serializable {

        static final long serialVersionUID = -582320810599834827L;
        
        public LDAG dagstore = null;

        /**
         * Node property numbers, together with the two PROP_TYPE values: fragment conformer 0 and
         * final 1.
         */
        public final static int PROP_STEPNO = 0;
        public final static int PROP_TYPE = 1;
        public final static int PROP_TYPE_FRAGCONFID = 0;
        public final static int PROP_TYPE_FINALID = 1;
        public final static int PROP_ID = 2;
        public final static int PROP_ENERGY = 3;

        /**
         * Edge slot 0 holds one of these five type codes.
         */
        public final static int EPROP_TYPE = 0;
        public final static int EPROP_TYPE_CONFCONFID = 0;
        public final static int EPROP_TYPE_PLACETRIANGID = 1;
        public final static int EPROP_TYPE_OPTIMIZATIONID = 2;
        public final static int EPROP_TYPE_PLACERICTID = 3;
        public final static int EPROP_TYPE_MERGETOSTOREID = 4;

        /**
         * The RICT descriptor and the optimization "before" descriptor share slot 1, so the edge
         * type decides which cast is valid.
         */
        public final static int EPROP_RICT_DESCRIPTOR = 1;

        public final static int EPROP_OPT_BEFORE = 1;
        public final static int EPROP_OPT_AFTER = 2;
            
        /**
         * Typed accessors that unbox the Integer properties; they assume the slot was filled,
         * since a null fails on unboxing.
         */
        public int getNodeType(int node) {
            return (((Integer) dagstore.getNodeProperty(node, PROP_TYPE)).intValue());
        }
        public int getBondType(int bond) {
            return (((Integer) dagstore.getBondProperty(bond, EPROP_TYPE)).intValue());
        }
        public int getNodeID(int node) {
            return (((Integer) dagstore.getNodeProperty(node, PROP_ID)).intValue());
        }
        public int getNodeStep(int node) {
            return (((Integer) dagstore.getNodeProperty(node, PROP_STEPNO)).intValue());
        }
        public RICTdescItem getBondRICTdesc(int bond) {
            return ((RICTdescItem)
                    dagstore.getBondProperty(bond, EPROP_RICT_DESCRIPTOR));
        }

        /**
         * Running maxima collected along one backtraced path: absolute RMSD and energy maxima, the
         * same maxima measured against the per-step best, and the largest list positions. The best
         * fields hold per-step minima and must be reset with initBest before each step's mergeBest
         * calls.
         */
        public static class pstore implements Cloneable {
            public int maxconfno = 0;
            public int maxfinalid = 0;

            public double maxRICTRMSD0 = 0.0;
            public double maxRICTRMSD1 = 0.0;
            public double maxDEBefore = 0.0;

            public double maxDRICTRMSD0 = 0.0;
            public double maxDRICTRMSD1 = 0.0;
            public double maxDDEBefore = 0.0;

            /**
             * These start at Double.MAX_VALUE, so the first mergeBest value always replaces them;
             * while they still hold that value, the relative difference is hugely negative and
             * never raises the max fields, which start at 0.
             */
            double bestRMSD0 = Double.MAX_VALUE;
            double bestRMSD1 = Double.MAX_VALUE;
            double bestDE = Double.MAX_VALUE;

            public int maxRICTRMSD0pos = 0;
            public int maxRICTRMSD1pos = 0;
            public int maxDEBeforepos = 0;

            public void initBest() {
                bestRMSD0 = Double.MAX_VALUE;
                bestRMSD1 = Double.MAX_VALUE;
                bestDE = Double.MAX_VALUE;
            }

            /**
             * Raises the absolute RMSD and position maxima, and raises the relative maxima by how
             * far this edge exceeds the current best. Example: with best RMSD0 0.2, an edge with
             * RMSD0 0.5 lifts maxDRICTRMSD0 to at least 0.3.
             */
            public void mergeRICTedge(RICTdescItem ricti) {
                if (maxRICTRMSD0 < ricti.RMSD0)
                    maxRICTRMSD0 = ricti.RMSD0;
                if (maxRICTRMSD1 < ricti.RMSD1)
                    maxRICTRMSD1 = ricti.RMSD1;
                if (maxRICTRMSD0pos < ricti.RMSD0p)
                    maxRICTRMSD0pos = ricti.RMSD0p;
                if (maxRICTRMSD1pos < ricti.RMSD1p)
                    maxRICTRMSD1pos = ricti.RMSD1p;
                if (maxDRICTRMSD0 < (ricti.RMSD0 - bestRMSD0))
                    maxDRICTRMSD0 = (ricti.RMSD0 - bestRMSD0);
                if (maxDRICTRMSD1 < (ricti.RMSD1 - bestRMSD1))
                    maxDRICTRMSD1 = (ricti.RMSD1 - bestRMSD1);
            }

            /**
             * Lowers the per-step best RMSD values; evalParamLog calls it for every RICT edge into
             * any node of the step before mergeRICTedge measures against them.
             */
            public void mergeBestRICTedge(RICTdescItem ricti) {
                if (bestRMSD0 > ricti.RMSD0)
                    bestRMSD0 = ricti.RMSD0;
                if (bestRMSD1 > ricti.RMSD1)
                    bestRMSD1 = ricti.RMSD1;
            }

            /**
             * Energy counterpart of mergeRICTedge, driven only by the before descriptor's denergy
             * and listpos.
             */
            public void mergeOPTedge(FinalDescriptor before, FinalDescriptor after) {
                if (maxDEBefore < before.denergy)
                    maxDEBefore = before.denergy;
                if (maxDEBeforepos < before.listpos)
                    maxDEBeforepos = before.listpos;

                if (maxDDEBefore < (before.denergy - bestDE))
                    maxDDEBefore = (before.denergy - bestDE);
            }

            /**
             * Lowers the per-step best energy using the before descriptor.
             */
            public void mergeBestOPTedge(FinalDescriptor before, FinalDescriptor after) {
                if (bestDE > before.denergy)
                    bestDE = before.denergy;
            }

            /**
             * This and mergeFinNode keep the highest id seen for their node kind.
             */
            public void mergeConfNode(int confno) {
                if (maxconfno < confno)
                    maxconfno = confno;
            }
            public void mergeFinNode(int maxfinalno) {
                if (maxfinalid < maxfinalno)
                    maxfinalid = maxfinalno;
            }
            /**
             * Prints the collected maxima to standard error.
             */
            public void printout() {
                System.err.println("Tightest limits to reach low-energy result:");
                System.err.println("   Conformers:      " + maxconfno);
                System.err.println("   Finals:          " + maxfinalid);
                System.err.println("  Absolute values:");
                System.err.println("   RMSD0:           " + maxRICTRMSD0);
                System.err.println("   RMSD1:           " + maxRICTRMSD1);
                System.err.println("   DE before opt.:  " + maxDEBefore);
                System.err.println("  Relative values:");
                System.err.println("   DRMSD0:          " + maxDRICTRMSD0);
                System.err.println("   DRMSD1:          " + maxDRICTRMSD1);
                System.err.println("   DDE before opt.: " + maxDDEBefore);
                System.err.println("  Max list positions:");
                System.err.println("   RMSD0:           " + maxRICTRMSD0pos);
                System.err.println("   RMSD1:           " + maxRICTRMSD1pos);
                System.err.println("   DE before opt.:  " + maxDEBeforepos);
            }
        }

        /**
         * Finds the conformer with id 0 at the highest step, then walks back through incoming
         * edges to a seed conformer. Each visited node's id and each followed edge's descriptors
         * are merged into a new pstore, which is returned.
         */
        public pstore evalParamLog()
        {
            pstore P = new pstore();
            int maxstep = -1;
            int startnode = 0;
            /* First find last-step conformer node with id 0 */
            /* In-adjacency.. */
            int[][] inadj = dagstore.getInBonds();
            // The strict < keeps the lowest-indexed match at the highest step; if no conformer has
            // id 0, the walk starts from node 0.
            for (int pcnode = 0; pcnode < dagstore.getNodes(); pcnode++) {
                // Comparing the unboxed type with 0 (PROP_TYPE_FRAGCONFID) skips final nodes.
                if ((Integer) dagstore.getNodeProperty(pcnode, PROP_TYPE) != 0)
                    // Not of interest.
                    continue;
                int step_pcnode = ((Integer) dagstore.getNodeProperty(pcnode, PROP_STEPNO)).intValue();
                if (((Integer) dagstore.getNodeProperty(pcnode, PROP_ID)).intValue() != 0)
                    // Not of interest
                    continue;
                if (maxstep < step_pcnode) {
                    startnode = pcnode;
                    maxstep = step_pcnode;
                }
            }
            /* Best node is found */

            /* Backtrace from startnode to step zero */
            int pcnode = startnode;
            // Each pass handles one node and then moves to the source of its chosen incoming edge.
            // The walk stops at a node with no incoming edge other than conformer links, such as a
            // seed conformer from initFromFragmentStore.
            while (pcnode != -1) {
                /* First: The node itself.. */
                int cid = ((Integer) dagstore.getNodeProperty(pcnode, PROP_ID)).intValue();
                switch (((Integer) dagstore.getNodeProperty(pcnode, PROP_TYPE)).intValue()) {
                case PROP_TYPE_FRAGCONFID:
                    P.mergeConfNode(cid);
                    break;
                // A final reached through an optimization edge is an optimization result, so its
                // id is not counted; only its first incoming edge is checked.
                case PROP_TYPE_FINALID:
                    if (getBondType(inadj[pcnode][0]) != EPROP_TYPE_OPTIMIZATIONID)
                        P.mergeFinNode(cid);
                    break;
                }

                /* Find the first incoming bond that is not a
                 * conformer-conformer link
                 */
                int pedge = -1;
                // Incoming edges are in ascending index order, and mergeSelASelC adds the
                // conformer link before the merge-to-store edge. Skipping conformer links
                // therefore sends the walk from such a conformer through the merge edge back to
                // its final.
                for (int j = 0; j < inadj[pcnode].length; j++) {
                    int bd = inadj[pcnode][j];
                    if (((Integer) dagstore.getBondProperty(bd, EPROP_TYPE)).intValue() != EPROP_TYPE_CONFCONFID) {
                        pedge = bd;
                        break;
                    }
                }

                // Before the chosen edge is merged, the bests are rebuilt from every RICT and
                // optimization edge into any node of the same step, so the relative values compare
                // this path against the step's best candidate.
                if (pedge != -1) {
                    /* Search across all nodes of step
                     * dagstore.getNodeStep(pcnode)
                     * Only best in-edge optimization and ricts edges are of
                     *  interest here
                     */
                    int stepno = getNodeStep(pcnode);
                    int[] iprops = { PROP_STEPNO };
                    Object[] iql = { new Integer(stepno) };
                    int[] allinode = dagstore.queryAllNodes(iprops, iql);

                    /* SEARCH */
                    P.initBest();
                    for (int ni = 0; ni < allinode.length; ni++)
                        for (int nbi = 0; nbi < inadj[allinode[ni]].length; nbi++) {
                            int pedge2 = inadj[allinode[ni]][nbi];
                            switch (getBondType(pedge2)) {
                            case EPROP_TYPE_PLACERICTID:
                                P.mergeBestRICTedge((RICTdescItem)
                                                    dagstore.getBondProperty(pedge2, EPROP_RICT_DESCRIPTOR));
                                break;
                            case EPROP_TYPE_OPTIMIZATIONID:
                                P.mergeBestOPTedge((FinalDescriptor)
                                                   dagstore.getBondProperty(pedge2, EPROP_OPT_BEFORE),
                                                   null);
                                break;
                            }
                        }
                }
                // Cleared first, so that a node with no usable incoming edge ends the walk.
                pcnode = -1;
                if (pedge != -1) {
                    switch (((Integer) dagstore.getBondProperty(pedge, EPROP_TYPE)).intValue()) {
                    case EPROP_TYPE_PLACERICTID:
                        P.mergeRICTedge((RICTdescItem) dagstore.getBondProperty(pedge, EPROP_RICT_DESCRIPTOR));
                        break;
                    case EPROP_TYPE_OPTIMIZATIONID:
                        P.mergeOPTedge((FinalDescriptor) dagstore.getBondProperty(pedge, EPROP_OPT_BEFORE),
                                       null);
                        break;

                    // The other edge types carry no descriptor to merge; the walk still moves to
                    // their source below.
                    case EPROP_TYPE_PLACETRIANGID:
                    case EPROP_TYPE_CONFCONFID:
                        /* Ok, do nothing */
                        break;

                    default:
                        break;
                    }
                    pcnode = dagstore.getBondSrc(pedge);
                }
            }
            return (P);
        }
            
        /**
         * Initial capacity for nodes, edges and properties is 200 times the estimate; for example,
         * an estimate of 5 gives 1000 each.
         */
        public BuildParamLog(int estimate) {
            estimate *= 200;
            dagstore = new LDAG(estimate, estimate, estimate);
        }
    
        /**
         * Restarts the log and adds one conformer node per conformer of step n, with ids 0 to
         * count-1 and energy 0.0; the merge calls for step n+1 look these nodes up by step and id.
         */
        public void initFromFragmentStore(int n, FragmentStore fstore) {
            /* One node per fragment conformer */
            dagstore.empty();
        
            int ccount = fstore.getConformerCount(n);
            for (int i = 0; i < ccount; i++) {
                int no = dagstore.addNode(4);
                dagstore.addNodeProperty
                    (no,
                     PROP_STEPNO,
                     new Integer(n));
                dagstore.addNodeProperty
                    (no,
                     PROP_TYPE,
                     new Integer(PROP_TYPE_FRAGCONFID));
                dagstore.addNodeProperty
                    (no,
                     PROP_ID,
                     new Integer(i));
                dagstore.addNodeProperty
                    (no,
                     PROP_ENERGY,
                     new Double(0.0));
            }
        }

        /**
         * For each of the first fcnt selected finals, adds a step-n conformer node with id i and
         * links it from two nodes: the step n-1 conformer that final satoms[i] targets (conformer
         * link) and the step-n final with id satoms[i] (merge-to-store link). satoms needs at
         * least fcnt entries.
         */
        public void mergeSelASelC(int n, FragmentAtomFuseStore fastore,
                                  /* Number of finals */
                                  int fcnt, 
                                  /* Selected ones */
                                  int[] satoms, int[] sconfs) {
            for (int i = 0; i < fcnt; i++) {
                int nfinal = dagstore.addNode(4);
                dagstore.addNodeProperty
                    (nfinal,
                     PROP_STEPNO,
                     new Integer(n));
                dagstore.addNodeProperty
                    (nfinal,
                     PROP_TYPE,
                     new Integer(PROP_TYPE_FRAGCONFID));
                dagstore.addNodeProperty
                    (nfinal,
                     PROP_ID,
                     new Integer(i));
                dagstore.addNodeProperty
                    (nfinal,
                     PROP_ENERGY,
                     new Double(0.0));


                // The fuse store maps the selected final to the conformer number it was built
                // from, and that number names the step n-1 parent.
                int initNo = 
                    fastore.getTargetConfNo(fastore.getFinal(satoms[i]));

                /* Merge/fuse conf and final */
                /* Step 1 - from closest conformer */
                int[] qa1 = { PROP_STEPNO, PROP_TYPE, PROP_ID };
                Object[] qa1v = { new Integer(n - 1),
                                  new Integer(PROP_TYPE_FRAGCONFID),
                                  new Integer(initNo) };

                // The newest match wins, so if several step n-1 conformers share this id, the one
                // added last is linked.
                int newnode1 = dagstore.queryFirstNode(qa1, qa1v);
                int newedge1 = dagstore.addEdge(newnode1, nfinal, 1);
                dagstore.addEdgeProperty(newedge1, EPROP_TYPE, new Integer(EPROP_TYPE_CONFCONFID));

                /* Step 2 - from closest final */
                int[] qa2 = { PROP_STEPNO, PROP_TYPE, PROP_ID };
                Object[] qa2v = { new Integer(n),
                                  new Integer(PROP_TYPE_FINALID),
                                  new Integer(satoms[i]) };


                // This queries step-n finals, so the node just added, a step-n conformer, cannot
                // match.
                int newnode2 = dagstore.queryFirstNode(qa2, qa2v);
                int newedge2 = dagstore.addEdge(newnode2, nfinal, 1);
                dagstore.addEdgeProperty(newedge2, EPROP_TYPE, new Integer(EPROP_TYPE_MERGETOSTOREID));
            }
        }

        /**
         * Adds a step-n final with id idx, placed by triangulation from the step n-1 conformer
         * with id parentfinal; the edge reserves one slot, for its type.
         */
        public void mergeAtomPlaceTriangFinalization(int n, int parentfinal, int idx) {
            int newnode = dagstore.addNode(4);
            dagstore.addNodeProperty(newnode, PROP_STEPNO, new Integer(n));
            dagstore.addNodeProperty(newnode, PROP_TYPE, new Integer(PROP_TYPE_FINALID));
            dagstore.addNodeProperty(newnode, PROP_ID, new Integer(idx));
            dagstore.addNodeProperty(newnode, PROP_ENERGY, new Double(0.0));
            int[] iq = { PROP_STEPNO, PROP_TYPE, PROP_ID };
            Object[] qv = { new Integer(n - 1),
                            new Integer(PROP_TYPE_FRAGCONFID),
                            new Integer(parentfinal) };
            int oldnode = dagstore.queryFirstNode(iq, qv);
            int linkbond = dagstore.addEdge(oldnode, newnode, 1);
            dagstore.addEdgeProperty(linkbond, EPROP_TYPE, new Integer(EPROP_TYPE_PLACETRIANGID));
        }
        
        /**
         * Like mergeAtomPlaceTriangFinalization, but the edge reserves a second slot for the RICT
         * descriptor that evalParamLog and renderToHTML read back.
         */
        public void mergeAtomRICTFinalization(int n, int parentfinal, int idx, RICTdescItem RICTAR) {
            int newnode = dagstore.addNode(4);
            dagstore.addNodeProperty(newnode, PROP_STEPNO, new Integer(n));
            dagstore.addNodeProperty(newnode, PROP_TYPE, new Integer(PROP_TYPE_FINALID));
            dagstore.addNodeProperty(newnode, PROP_ID, new Integer(idx));
            dagstore.addNodeProperty(newnode, PROP_ENERGY, new Double(0.0));
            int[] iq = { PROP_STEPNO, PROP_TYPE, PROP_ID };
            Object[] qv = { new Integer(n - 1),
                            new Integer(PROP_TYPE_FRAGCONFID),
                            new Integer(parentfinal) };
            int oldnode = dagstore.queryFirstNode(iq, qv);
            int linkbond = dagstore.addEdge(oldnode, newnode, 2);
            dagstore.addEdgeProperty(linkbond, EPROP_TYPE, new Integer(EPROP_TYPE_PLACERICTID));
            dagstore.addEdgeProperty(linkbond, EPROP_RICT_DESCRIPTOR, RICTAR);
        }
        
        /**
         * Records the optimization of step-n final parentfinal into a new final with id idx and
         * stores the pre-optimization descriptor. It returns the edge so that
         * reportOptimizedFinalDescriptor can fill slot 2 afterwards.
         */
        public int mergeOptimizationStep(int n, int parentfinal, int idx, FinalDescriptor FC) {
            int[] iq = { PROP_STEPNO, PROP_TYPE, PROP_ID };
            Object[] qv = { new Integer(n),
                            new Integer(PROP_TYPE_FINALID),
                            new Integer(parentfinal) };
            // The parent is looked up before the new node is added; otherwise, when idx equals
            // parentfinal, the newest-first query would return the new node and link it to itself.
            int oldnode = dagstore.queryFirstNode(iq, qv);

            int newnode = dagstore.addNode(4);
            dagstore.addNodeProperty(newnode, PROP_STEPNO, new Integer(n));
            dagstore.addNodeProperty(newnode, PROP_TYPE, new Integer(PROP_TYPE_FINALID));
            dagstore.addNodeProperty(newnode, PROP_ID, new Integer(idx));
            dagstore.addNodeProperty(newnode, PROP_ENERGY, new Double(0.0));
            // Three slots: type, before descriptor and after descriptor.
            int linkbond = dagstore.addEdge(oldnode, newnode, 3);
            dagstore.addEdgeProperty(linkbond, EPROP_TYPE, new Integer(EPROP_TYPE_OPTIMIZATIONID));
            dagstore.addEdgeProperty(linkbond, EPROP_OPT_BEFORE, FC);
            return (linkbond);
        }
            
        /**
         * Fills the after descriptor on an edge returned by mergeOptimizationStep; renderToHTML
         * prints it next to the before one.
         */
        public void reportOptimizedFinalDescriptor(int linkbond, FinalDescriptor FC) {
            dagstore.addEdgeProperty(linkbond, EPROP_OPT_AFTER, FC);
        }
        
        /**
         * Lays the DAG out as an HTML table with one column group per step, one column per depth
         * level within the step, and a pair of rows per node id. The first row of each pair shows
         * the node and its non-conformer outgoing links, and the second shows its conformer links.
         */
        public void renderToHTML(debugPrintout printout) {
            // **** Render entire DAG in HTML to printout ***

            int maxstep = 0;
            // The largest step and the largest id set the grid dimensions.
            int maxnode = 0;
            for (int i = 0; i < dagstore.getNodes(); i++) {
                int step = ((Integer)
                            dagstore.getNodeProperty(i, PROP_STEPNO)).intValue();
                int node = ((Integer)
                            dagstore.getNodeProperty(i, PROP_ID)).intValue();
                if (step > maxstep) maxstep = step;
                if (node > maxnode) maxnode = node;
            }

            /* [step][levelno][id] -> node index */
            int[][][] gridpos = new int[maxstep + 1][][];
            // Depth is counted only along edges that stay within one step, so each step's nodes
            // get their own levels starting at 0.
            int[] levels = dagstore.computeDepths(PROP_STEPNO);

            for (int i = 0; i <= maxstep; i++) {
                // Any node of step i gives the same level count, since levelCount scans all nodes
                // sharing its step value.
                int in = dagstore.queryFirstNode(PROP_STEPNO, new Integer(i));
                // Each level row starts as a one-element array that only holds the largest id
                // found at that level.
                gridpos[i] = new int[dagstore.levelCount(in, PROP_STEPNO)][1];
            }

            for (int i = 0; i < dagstore.getNodes(); i++) {
                int step = ((Integer)
                            dagstore.getNodeProperty(i, PROP_STEPNO)).intValue();
                int node = ((Integer)
                            dagstore.getNodeProperty(i, PROP_ID)).intValue();
                if (gridpos[step][levels[i]][0] < node)
                    gridpos[step][levels[i]][0] = node;
            }
        
            /* Allocate squares */
            for (int i = 0; i <= maxstep; i++)
                for (int j = 0; j < gridpos[i].length; j++) {
                    // Replaces each placeholder with a row long enough for its largest id, filled
                    // with -1 for empty cells; for example, a largest id of 3 gives four cells.
                    gridpos[i][j] = new int[gridpos[i][j][0] + 1];
                    for (int k = 0; k < gridpos[i][j].length; k++)
                        gridpos[i][j][k] = -1;
                }

            for (int i = 0; i < dagstore.getNodes(); i++) {
                int step = ((Integer)
                            dagstore.getNodeProperty(i, PROP_STEPNO)).intValue();
                int node = ((Integer)
                            dagstore.getNodeProperty(i, PROP_ID)).intValue();
                // If two nodes share step, level and id, the node with the higher index overwrites
                // the earlier one.
                gridpos[step][levels[i]][node] = i;
            }
                
            printout.Tstart();
            printout.Trow();
            printout.TprintBC(1, 1, "");
            for (int i = 0; i <= maxstep; i++) {
                // The header width is twice the step's level count, matching the two outputs that
                // each grid position writes per row.
                printout.TprintBC(1, 2 * gridpos[i].length, "Step: " + i);
            }
            /* Build outlinks */
            dagstore.buildOutAdjacency();

            // Row for id i: empty or out-of-range positions still emit two outputs, so the columns
            // stay aligned.
            for (int i = 0; i <= maxnode; i++) {
                printout.Trow();
                printout.TprintBC(2, 1, "" + i);

                for (int j = 0; j <= maxstep; j++)
                    for (int k = 0; k < gridpos[j].length; k++) {
                        if ((gridpos[j][k].length <= i) || (gridpos[j][k][i] == -1)) {
                            printout.TprintBC(2, 1, "");
                            printout.Tprint("");
                            continue;
                        }
                           
                        /* Output what links were made from this node
                         * into the printout */
                        int pcnode = gridpos[j][k][i];
                        // The cell label is the node index followed by C for a conformer or f for
                        // a final.
                        String ostr = "<B>" + pcnode + "</B> ";

                        switch (((Integer) dagstore.getNodeProperty(pcnode, PROP_TYPE)).intValue()) {
                        case PROP_TYPE_FRAGCONFID:
                            ostr += "<B>C</B>";
                            break;
                        case PROP_TYPE_FINALID:
                            ostr += "<B>f</B>";
                            break;
                        }

                        printout.TprintBC(2, 1, ostr);
                        printout.print("<TD><CENTER>&nbsp;");

                        // Reads the outBonds field directly, which buildOutAdjacency filled above;
                        // conformer links are skipped here and printed in the second row.
                        for (int no = 0; no < dagstore.outBonds[pcnode].length; no++) {
                            int bd = dagstore.outBonds[pcnode][no];
                            if (((Integer)dagstore.getBondProperty(bd, EPROP_TYPE)).intValue() == EPROP_TYPE_CONFCONFID)
                                continue;
                            int dest = dagstore.getBondDest(bd);
                            switch (((Integer) dagstore.getBondProperty(bd,
                                                                        EPROP_TYPE)).intValue()) {
                            case EPROP_TYPE_PLACETRIANGID:
                                printout.print("(" + dest + ":T) ");
                                break;
                            // Optimization and RICT links open a nested level holding a table of
                            // their stored descriptors.
                            case EPROP_TYPE_OPTIMIZATIONID:
                        
                                /* Output descriptors before and after optimization */
                                printout.incLevel("(" + dest + ":O) ");
                                FinalDescriptor FHI = (FinalDescriptor)
                                    dagstore.getBondProperty(bd, EPROP_OPT_BEFORE);
                                FinalDescriptor FHF = (FinalDescriptor)
                                    dagstore.getBondProperty(bd, EPROP_OPT_AFTER);
                                printout.Tstart();
                                FinalDescriptor.printoutHeaderRow(printout);
                                FHI.printoutRow(0, printout);
                                FHF.printoutRow(1, printout);
                                printout.Tstop();
                                printout.decLevel();
                                break;
                            case EPROP_TYPE_PLACERICTID:
                                printout.incLevel("(" + dest + ":R) ");
                                printout.println("RICT descriptor");
                                RICTdescItem RICTDH = (RICTdescItem)
                                    dagstore.getBondProperty(bd, EPROP_RICT_DESCRIPTOR);
                                printout.Tstart();
                                RICTdescItem.printoutHeaderRow(printout);
                                RICTDH.printoutRow(0, printout);
                                printout.Tstop();
                                printout.decLevel();
                                break;
                            case EPROP_TYPE_MERGETOSTOREID:
                                printout.print("(" + dest + ":M) ");
                                break;
                            }
                            ostr += ")";
                        }

                        if (ostr == "");
                        ostr = "...";
                        printout.print("</CENTER></TD>");
                    }

                // The second row for the same id lists only conformer links, as (dest:CC), or ...
                // when the node has none.
                printout.Trow();
                /* Output conform links */
                for (int j = 0; j <= maxstep; j++)
                    for (int k = 0; k < gridpos[j].length; k++) {
                        if ((gridpos[j][k].length <= i) || (gridpos[j][k][i] == -1)) {
                            printout.Tprint("");
                            continue;
                        }

                        /* Output what links were made from this node
                         * into the printout */
                        int pcnode = gridpos[j][k][i];
                        String ostr = "";

                        for (int no = 0; no < dagstore.outBonds[pcnode].length; no++) {
                            int bd = dagstore.outBonds[pcnode][no];
                            if (((Integer)dagstore.getBondProperty(bd, EPROP_TYPE)).intValue() != EPROP_TYPE_CONFCONFID)
                                continue;
                            int dest = dagstore.getBondDest(bd);
                            ostr += "(" + dest + ":";
                            switch (((Integer) dagstore.getBondProperty(bd,
                                                                        EPROP_TYPE)).intValue()) {
                            case EPROP_TYPE_CONFCONFID:
                                ostr += "CC";
                                break;
                            }
                            ostr += ") ";
                        }

                        if (ostr == "")
                            ostr = "...";
                        printout.Tprint(ostr);
                    }
            }
            printout.Tstop();
        }
        
        /**
         * Plain-text dump to standard error of every node's step, id and type, then every edge's
         * ends and type; the literal cases 0 and 1 are the two PROP_TYPE values.
         */
        public void print() {
            System.err.println("Nodes");
            for (int i = 0; i < dagstore.getNodes(); i++) {
                System.err.print("    " + i + "  ");
                System.err.print(" Step: " + ((Integer)
                                              dagstore.getNodeProperty(i, PROP_STEPNO)).intValue());
                System.err.print(" Conf: " + ((Integer)
                                              dagstore.getNodeProperty(i, PROP_ID)).intValue());
                System.err.print(" Type: ");
                switch(((Integer)
                        dagstore.getNodeProperty(i,
                                                 PROP_TYPE)).intValue()) {
                case 0:
                    System.err.print("FRAGC");
                    break;
                case 1:
                    System.err.print("Final");
                    break;
                }
                System.err.println();
            }
            System.err.println("Edges");
            for (int i = 0; i < dagstore.getBonds(); i++) {
                System.err.print("    " + i + "  ");
                System.err.print(" Src: " + dagstore.getBondSrc(i));
                System.err.print(" Dst: " + dagstore.getBondDest(i));
                System.err.print(" Type: ");
                switch (((Integer)
                         dagstore.getBondProperty(i,
                                                  EPROP_TYPE)).intValue()) {
                case EPROP_TYPE_CONFCONFID:
                    System.err.print("CONF-CONF");
                    break;
                case EPROP_TYPE_PLACETRIANGID:
                    System.err.print("TRIANG");
                    break;
                case EPROP_TYPE_OPTIMIZATIONID:
                    System.err.print("optimizationF");
                    break;
                case EPROP_TYPE_PLACERICTID:
                    System.err.print("RICT");
                    break;
                case EPROP_TYPE_MERGETOSTOREID:
                    System.err.print("MERGE to store");
                    break;
                }
                System.err.println();
            }
        }

    }




}
