/*
 * Finds mappings of query atoms onto distinct target atoms by depth-first backtracking, and can
 * also require the mapped atoms to agree in 3D geometry. findFirst runs prepareSearch, which
 * allocates the arrays, orders the query atoms and builds a query-by-target compatibility matrix.
 * Then initSearch builds a breadth-first route of query atoms from the best-ranked start atom, and
 * initState gives each route position its candidate target atoms followed by a -1 end marker.
 * searchStep, tryCandidate and backtrack move depth and candidateIndex through that tree, with
 * geometryFits and the bond checks pruning it, and acceptMatch stores each full map. findNext
 * resumes from this shared state, so findFirst must run first.
 */
package beldetia.marvin.modelling.struc;

import beldetia.core.calculations.ElementalAnalysisCalc;
import beldetia.core.util.BondTable;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.util.BitSet;
import java.util.Vector;

/*
 *
 * Substructure3DSearch is a class for finding (3D) substructures in molecules.
 *
 */
public class Substructure3DSearch {
    /**
     * Molecule searched for occurrences of the query; its atom count sizes candidates,
     * targetAtomUsed, ringMembership and the compatibility matrix.
     */
    private Molecule target = null;
    /**
     * Molecule whose atoms are mapped onto target atoms; it must be set, like target, before
     * findFirst or the exclusion methods run.
     */
    private Molecule query = null;
    /**
     * Set whenever a query-side input changes (query, query coordinates, high-priority atoms);
     * prepareSearch then reruns sortQueryAtoms and clears it. Target changes leave it alone
     * because the atom order depends only on the query.
     */
    private boolean needsRecompute = true;

    /**
     * Lowest number of assigned positions that acceptMatch accepts; prepareSearch overwrites it
     * with the query atom count on every search, so the default holds only until then.
     */
    private int minCommonSize = DEFAULT_MIN_COMMON_SIZE;
    /**
     * Each ignore flag switches off one comparison in atomMatches, atomsCompatible or
     * checkBondsToPosition; true means that property is not compared.
     */
    private boolean ignoreAtomType = false;
    private boolean ignoreBondType = false;
    private boolean ignoreCharge = true;
    private boolean ignoreHybridization = true;
    private boolean ignoreIsotopes = true;
    private boolean ignoreQueryProperties = true;

    /**
     * Superposition mode: candidate positions are fitted onto the query with JQuatFit and rejected
     * when the fit error reaches geometryTolerance.
     */
    private boolean ignoreGeometryMatching = true;
    /**
     * Constraint mode: target coordinates start as zeros and receive the query coordinates of
     * matched pairs before each fit. The two setters keep at most one of these modes switched on.
     */
    private boolean ignoreGeometryConstraints = true;
    // The geometry tolerance.
    private double geometryTolerance = 0.0;
    // The coordinate array of the query molecule; if the query
    // has no coordinates, coordinates can be set using setQueryCoordinates();
    private double[][] queryCoordinates = null;
    // The coordinate array of the target molecule; if the target
    // has no coordinates, coordinates can be set using setTargetCoordinates();
    private double[][] targetCoordinates = null;

    /**
     * Graph invariants per atom, filled lazily through getGrinv only when exact matching is on;
     * the setters null them when their molecule changes, so values from an old molecule are never
     * compared.
     */
    private int[] queryInvariants = null;
    private int[] targetInvariants = null;
    /**
     * Fitter built from queryCoordinates on first use in geometryFits; it is set back to null
     * whenever the query coordinates are replaced, so it gets rebuilt from the new ones.
     */
    private JQuatFit quatFit = null;
    /**
     * One past the deepest route position used in the last full fit; geometryFits takes its
     * distance shortcut only while depth is at least this value.
     */
    private int lastFitDepth = 0;

    /**
     * Per query atom, the target atom index that query atom is pinned to, or a negative value for
     * a free atom; buildCompatibility leaves only the pinned pair compatible.
     */
    private int[] frozenMatch = null;
    // this flag decides whether free radicals count or not
    private boolean ignoreRadicals = true;
    /**
     * atoms flagged false will not be included in the matching process
     */
    private boolean[] queryAtomEnabled = null;
    /**
     * Null means every target atom may be used; otherwise only atoms flagged true get into the
     * candidate lists in initState.
     */
    private boolean[] targetAtomEnabled = null;

    public static final int DEFAULT_MIN_COMMON_SIZE = 3;

    boolean debugFlag = false;
    // max number of variations
    int maxVariations = 10000000;

    // atoms in the enumerated substructure should come primarily from this
    // group of atoms, therefore they are sorted in the search tree preferentially
    private int[] highPriorityQueryAtoms = null;
    /**
     * Route positions of the last and first high-priority atom, set in findFirst;
     * skipRemainingCandidates parks every position after lastHighPriorityPos.
     */
    private int lastHighPriorityPos = 0;
    private int firstHighPriorityPos = -1;
    /**
     * Membership set for highPriorityQueryAtoms, rebuilt in each findFirst and read by
     * expandHighPriority and tooManyVariations.
     */
    BitSet highPriorityAtoms = null;

    /**
     * Query bond table cached by prepareSearch for bonded-pair lookups in initState and
     * checkBondsToPosition.
     */
    private BondTable queryBondTable = null;

    /**
     * Allowed query atoms sorted by rank, with -1 in the slots of excluded atoms left in place;
     * only its first allowed entry is used, as the start atom of the route.
     */
    private int[] queryOrder = null;    // atomorder for queryAtomIndex
    /**
     * Number of entries in each route position's candidate list, including the trailing -1 end
     * marker, so a position has candidateCount - 1 real candidates.
     */
    private int[] candidateCount = null; // indexed on queryAtomIndex
    /**
     * Every accepted map, in acceptance order; isNewMatch and checkHighPriority compare new maps
     * against these.
     */
    private Vector results = new Vector();
    /**
     * Number of route positions filled by initSearch; a leaf is reached when depth equals it.
     */
    private int treeSize = 0;
    /**
     * Query atom index for each search tree position, in the order the route was built.
     */
    private int[] route = null;
    private boolean[] visited = null;
    /**
     * Holds (parent, atom) pairs for the breadth-first walks; allocateArrays sizes it to ten slots
     * per query atom.
     */
    private Queue queue = new Queue();
    /**
     * Flat query-by-target matrix: entry i * targetAtomCount + j is true when query atom i may map
     * to target atom j at all.
     */
    private boolean[] atomCompatible = null;

    // note: these are always kept up to date in backtrack
    private int[] candidateIndex = null; // indexed on queryAtomIndex
    /**
     * Set by backtrack when position 0 has run out of candidates; findNext returns false once it
     * is set.
     */
    private boolean finished = true;
    /**
     * Current route position being filled; after a match, searchStep leaves it at treeSize - 1.
     */
    private int depth = 0;
    /**
     * Per route position, the candidate target atom indices followed by -1; each row has
     * targetAtomCount + 1 slots, so the marker always fits.
     */
    private int[][] candidates = (int[][]) null; // valueToTargetAtomIndex
    /**
     * Codes: -1 means the previous route position is the bonded parent, -2 means no earlier
     * position is bonded, and any other value is the parent's position.
     */
    private int[] parentQueryNode = null; // queryAtomIndex of earlier query atom to which this one is bonded
    /**
     * True for target atoms already taken by an assigned position, so no two query atoms share a
     * target atom.
     */
    private boolean[] targetAtomUsed = null;
    /**
     * Per route position, whether its current candidate is counted in assignedCount and marked in
     * targetAtomUsed; backtrack releases only positions flagged here.
     */
    private boolean[] assigned = null;
    private int[] queryPos = null;  // query atom index -> tree position, inverse of route
    /**
     * Number of positions flagged in assigned; compared against minCommonSize, and used by
     * geometryFits to spot the first distance check.
     */
    private int assignedCount = 0;

    /**
     * Set to the query in sortQueryAtoms so that atomRank can read per-element counts.
     */
    private ElementalAnalysisCalc elementCounter = new ElementalAnalysisCalc();

    /**
     * Number of SSSR rings containing each target atom, filled when a search first meets a ring
     * query property.
     */
    private int[] ringMembership = null;
    private boolean ringsComputed = false;
    /**
     * Map from the most recent accepted match, indexed by query atom, with -1 for unmapped atoms.
     */
    private int[] result = null;

    /**
     * Fixed-capacity circular buffer of ints: head is the next slot to read and tail the last slot
     * written. The empty flag tells the empty state from the full one, since both can leave tail
     * one step before head.
     */
    private class Queue {
        private int[] buffer = null;
        private int head = -1;
        private int tail = -1;
        private boolean empty = true;

        public Queue() {
        }

        /**
         * Grows the buffer only when the requested size is larger, then empties it; the old
         * contents are dropped either way.
         */
        public void setMaxSize(int maxSize) {
            if (buffer == null || maxSize > buffer.length)
                buffer = new int[maxSize];
            clear();
        }

        public void clear() {
            // tail starts one slot before head, so the first addLast writes slot 0.
            head = 0;
            tail = -1;
            empty = true;
        }

        public boolean isEmpty() {
            return empty;
        }

        /**
         * Writes after tail with wraparound. Example with capacity 4: after clear, three adds fill
         * slots 0 to 2 and leave tail at 2.
         */
        public void addLast(int i) throws RuntimeException {
            if (isFull())
                throw new RuntimeException("Queue overflow.");
            tail = (tail + 1) % buffer.length;
            buffer[tail] = i;
            empty = false;
        }

        /**
         * Reads at head and advances it; the queue becomes empty when the slot just read was tail.
         */
        private int removeFirst() throws RuntimeException {
            if (empty)
                throw new RuntimeException("Queue underflow.");
            int i = buffer[head];
            empty = (head == tail);
            head = (head + 1) % buffer.length;
            return i;
        }

        /**
         * Full when one more step past tail would land on head while items remain.
         */
        private boolean isFull() {
            return !empty && ((tail + 1) % buffer.length == head);
        }
    }

    public Substructure3DSearch() {
    }

    /**
     * Replacing both molecules drops every cached per-molecule value: atom exclusions,
     * coordinates, the pinned match, the fitter and the invariants. The atom order is redone on
     * the next search.
     */
    public void setMolecules(Molecule query, Molecule target) {
        this.query = query;
        needsRecompute = true;
        this.target = target;
        queryAtomEnabled = null;
        targetAtomEnabled = null;
        queryCoordinates = null;
        targetCoordinates = null;
        frozenMatch = null;
        quatFit = null;
        queryInvariants = null;
        targetInvariants = null;
    }

    /**
     * Clears only the query-side caches; the target and its exclusions are kept.
     */
    public void setQuery(Molecule query) {
        this.query = query;
        queryAtomEnabled = null;
        needsRecompute = true;
        queryCoordinates = null;
        frozenMatch = null;
        quatFit = null;
        queryInvariants = null;
    }

    /**
     * Clears the target-side caches without setting needsRecompute, because the query atom order
     * does not depend on the target; the compatibility matrix is rebuilt on every search anyway.
     */
    public void setTarget(Molecule target) {
        this.target = target;
        targetAtomEnabled = null;
        targetCoordinates = null;
        frozenMatch = null;
        targetInvariants = null;
    }

    /**
     * If the source molecule has no 3D coordinates, use this method
     * to set them to do superposition matching.
     */
    public void setTargetCoordinates(double[][] coords) {
        // Also drops any target atom restriction. clone copies only the outer array, so the row
        // arrays stay shared with the caller.
        targetAtomEnabled = null;
        targetCoordinates = coords.clone();
    }

    /**
     * If the query molecule has no 3D coordinates, use this method
     * to set them to do superposition matching. Note that the setQuery
     * method will reset already set coordinates.
     */
    public void setQueryCoordinates(double[][] coords) {
        // Forces reordering and drops the fitter, since JQuatFit is constructed from
        // queryCoordinates.
        queryAtomEnabled = null;
        needsRecompute = true;
        queryCoordinates = coords.clone();
        quatFit = null;
    }

    /**
     * The array is stored as given and read per query atom in buildCompatibility on the next
     * search.
     */
    public void setFrozenMatch(int[] match) {
        frozenMatch = match;
    }

    public void setIgnoreAtomType(boolean ignore) {
        ignoreAtomType = ignore;
    }

    public void setIgnoreHybridization(boolean ignore) {
        ignoreHybridization = ignore;
    }

    public void setIgnoreCharge(boolean ignore) {
        ignoreCharge = ignore;
    }

    public void setIgnoreIsotopes(boolean ignore) {
        ignoreIsotopes = ignore;
    }

    public void setIgnoreBondType(boolean ignore) {
        ignoreBondType = ignore;
    }

    public void setIgnoreQueryProperties(boolean ignore) {
        ignoreQueryProperties = ignore;
    }

    /**
     * Turning superposition on switches constraint mode off and takes the given tolerance; turning
     * it off leaves constraint mode and the tolerance unchanged.
     */
    public void setIgnoreGeometryMatching(boolean ignore, double tolerance) {
        ignoreGeometryMatching = ignore;
        if (!ignore) {
            ignoreGeometryConstraints = true;
            geometryTolerance = tolerance;
            if (CleanArgs.verboseLevel > 1)
                CleanArgs.verbose("Set geometry tolerance to " + geometryTolerance);
        }
    }

    /**
     * Turning constraint mode on switches superposition off and fixes the tolerance at 0.001.
     */
    public void setIgnoreGeometryConstraints(boolean ignore) {
        ignoreGeometryConstraints = ignore;
        if (!ignore) {
            ignoreGeometryMatching = true;
            geometryTolerance = 0.001;
        }
    }

    /**
     * If false, atoms must also agree in chirality and graph invariants.
     */
    public void setIgnoreExactMatching(boolean flag) {
        ignoreExactMatching = flag;
    }

    /**
     * Read by sortQueryAtoms and buildCompatibility as well as by atomMatches.
     */
    private boolean ignoreExactMatching = true;

    public void setIgnoreRadicals(boolean flag) {
        ignoreRadicals = flag;
    }

    /**
     * atoms which will be emphasized in the search tree
     */
    public void setHighPriorityQueryAtoms(int[] atoms) {
        // The array is kept as given; each findFirst builds highPriorityAtoms from it, and the
        // route lists these atoms first.
        highPriorityQueryAtoms = atoms;
        needsRecompute = true;
    }

    /**
     * search target will be only a subgraph of original target
     */
    public void restrictMatching(int[] atoms) {
        // Builds a fresh array in which only the listed atoms are enabled, so any earlier target
        // exclusions are discarded; target must be set.
        targetAtomEnabled = new boolean[target.getAtomCount()];
        for (int i = 0; i < atoms.length; i++)
            targetAtomEnabled[atoms[i]] = true;
    }

    /**
     * The enabled arrays are created all true on first use, then the listed atoms are switched
     * off. Exclusions add up across calls until a molecule or its coordinates are replaced.
     */
    public void excludeAtoms(int[] queryAtoms, int[] targetAtoms) {
        if (queryAtomEnabled == null) {
            queryAtomEnabled = new boolean[query.getAtomCount()];
            fillBooleans(queryAtomEnabled, true);
        }
        if (targetAtomEnabled == null) {
            targetAtomEnabled = new boolean[target.getAtomCount()];
            fillBooleans(targetAtomEnabled, true);
        }
        for (int i = 0; i < queryAtoms.length; i++) {
            queryAtomEnabled[queryAtoms[i]] = false;
        }
        for (int i = 0; i < targetAtoms.length; i++)
            targetAtomEnabled[targetAtoms[i]] = false;
    }

    public void excludeQueryAtom(int queryAtomIndex) {
        if (queryAtomEnabled == null) {
            queryAtomEnabled = new boolean[query.getAtomCount()];
            fillBooleans(queryAtomEnabled, true);
        }
        queryAtomEnabled[queryAtomIndex] = false;
    }

    public void excludeTargetAtom(int targetAtomIndex) {
        if (targetAtomEnabled == null) {
            targetAtomEnabled = new boolean[target.getAtomCount()];
            fillBooleans(targetAtomEnabled, true);
        }
        targetAtomEnabled[targetAtomIndex] = false;
    }

    /**
     * Collects every match into results through repeated findNext; returns false only when
     * findFirst finds nothing.
     */
    public boolean search() {
        if (!findFirst())
            return false;
        while (findNext()) {
        }
        return true;
    }

    /**
     * A query with more atoms than the target is rejected before any preparation, since every
     * query atom needs its own target atom.
     */
    public boolean findFirst() {
        if (query.getAtomCount() > target.getAtomCount())
            return false;
        prepareSearch();
        if (highPriorityQueryAtoms != null) {
            highPriorityAtoms = new BitSet();
            for (int i = 0; i < highPriorityQueryAtoms.length; i++)
                highPriorityAtoms.set(highPriorityQueryAtoms[i]);
        }
        // Skips excluded atoms at the front of queryOrder; the loop stops at the last entry even
        // if that one is excluded too.
        int start = 0;
        while (queryOrder[start] == -1 && start < query.getAtomCount() - 1)
            start++;
        initSearch(queryOrder[start]);
        initState();
        // Records where the high-priority atoms lie on the route; because expandHighPriority puts
        // them first, lastHighPriorityPos marks the end of that block.
        if (highPriorityQueryAtoms != null) {
            for (int i = 0; i < route.length; i++) {
                if (highPriorityAtoms.get(route[i])) {
                    if (firstHighPriorityPos == -1)
                        firstHighPriorityPos = i;
                    lastHighPriorityPos = i;
                }
            }
            // The search is abandoned before any step when the high-priority branches are judged
            // too many.
            if (tooManyVariations())
                return false;
        }
        finished = false;
        depth = 0;
        // Each failed searchStep leaves depth at the position that failed; backtrack then moves
        // that position to its next candidate or climbs up.
        while (!finished) {
            if (searchStep())
                return true;
            backtrack();
        }
        return false;
    }

    /**
     * Continues from the last match: backtrack first moves past the accepted leaf so that it is
     * not returned again. Returns false at once if findFirst never ran or the tree is exhausted.
     */
    public boolean findNext() {
        if (finished)
            return false;
        backtrack();
        while (!finished) {
            if (searchStep())
                return true;
            backtrack();
        }
        return false;
    }

    /**
     * Returns the most recent accepted map, or null before any match in the current search.
     */
    public int[] getResult() {
        return result;
    }

    public int getResultCount() {
        return results.size();
    }

    /**
     * Returns the stored array itself, so changes made by the caller affect later duplicate
     * checks.
     */
    public int[] getResult(int index) {
        return (int[]) results.get(index);
    }
    // -------------------------------------
    // End of public methods
    // -------------------------------------

    private boolean searchStep() {
        // We switch back and forth between tryCandidate and backtrack.
        // A depth on the treeSize indicates the local minimum (or result).
        while (depth != treeSize) {
            // Descends while candidates fit; the first position that fails returns false with
            // depth still on it, so the caller's backtrack advances that position.
            if (!tryCandidate())
                return false;
            depth++;
        }
        // depth equals treeSize after the loop, so it steps back to the last real position before
        // the leaf checks, and findNext later backtracks from there.
        depth--;
        if (!checkHighPriority())
            return false;
        if (!acceptMatch())
            return false;
        // With high-priority atoms, an accepted leaf also exhausts the positions after the
        // high-priority block, so the next backtrack moves on to a new high-priority assignment.
        skipRemainingCandidates();
        return true;
    }

    /**
     * Tests the candidate at candidateIndex[depth] for the current position and, on success, marks
     * it assigned and its target atom used. The -1 end marker is never assigned: it returns false
     * so that backtrack climbs. Position 0 needs only an atom match; later positions also need an
     * unused target atom, a bond to the parent position, a geometry fit and bonds to every earlier
     * bonded position.
     */
    private boolean tryCandidate() {
        int targetAtomIndex = candidates[depth][candidateIndex[depth]];
        if (depth == 0) {
            if (candidateIndex[depth] == candidateCount[depth] - 1)
                return false;
            if (!atomMatches(route[depth], targetAtomIndex))
                return false;
            // success: we can increment the depth
            targetAtomUsed[targetAtomIndex] = true;
            assigned[depth] = true;
            assignedCount++;
            return true;
        }
        if (candidateIndex[depth] == candidateCount[depth] - 1)
            return false;
        // A target atom already taken by an earlier position is refused, which keeps the map one
        // to one.
        if (targetAtomUsed[targetAtomIndex])
            return false;
        // Positions with parent code -2 have no bonded earlier position, so the parent bond check
        // is skipped for them.
        if (parentQueryNode[depth] != -2) {
            int parentPos = parentQueryNode[depth] == -1 ? (depth - 1) : parentQueryNode[depth];
            // When the parent position sits on its end marker it has no target atom, and any real
            // candidate at this position is rejected.
            if (candidateIndex[parentPos] == candidateCount[parentPos] - 1) {
                if (candidateIndex[depth] != candidateCount[depth] - 1)
                    return false;
            }
            if (!checkBondsToPosition(parentPos))
                return false;
        }

        // success if geometry and bonds to earlier atoms fit: we can increment the depth
        if (geometryFits() && checkBondsToPrevious(depth)) {
            targetAtomUsed[targetAtomIndex] = true;
            assigned[depth] = true;
            assignedCount++;
            return true;
        }
        return false;
    }

    /**
     * Checks the current candidate against the parent position. The two target atoms must be
     * bonded, the atoms must match and, unless bond types are ignored, the bond flags must agree.
     * An end marker on either side is read as -1, which skips the bond tests that need that atom.
     */
    private boolean checkBondsToPosition(int parentPos) {
        int parTarget = candidateIndex[parentPos] == candidateCount[parentPos] - 1 ?
                -1 : candidates[parentPos][candidateIndex[parentPos]];

        // at the chosen atom a bond might be needed....
        int queryAtomIndex = route[depth];
        int targetAtomIndex = candidateIndex[depth] == candidateCount[depth] - 1 ?
                -1 : candidates[depth][candidateIndex[depth]];

        // check that there's a bond
        int targetBond = -1;
        if (targetAtomIndex != -1 && parTarget != -1) {
            targetBond = target.getBondTable().getBondIndex(
                    targetAtomIndex, parTarget);
            if (targetBond == -1)
                return false;
        }

        if (targetAtomIndex != -1 && !atomMatches(queryAtomIndex, targetAtomIndex)) {
            return false;
        }

        // This local shadows the field of the same name and holds the parent's query atom index,
        // not a route position.
        int parentQueryNode = route[parentPos];

        // check queryBond order vs. targetBond; if they don't match hard,
        // abort and take next candidate atom
        if (targetBond != -1 && !ignoreBondType) {
            int queryBond = queryBondTable.getBondIndex(queryAtomIndex, parentQueryNode);
            if (!bondFlagsMatch(queryBond, targetBond))
                return false;
        }

        return true;
    }

    /**
     * Full per-pair atom test, run at position 0 and from checkBondsToPosition, applying every
     * comparison that is switched on; atomsCompatible is the cheaper filter applied earlier when
     * the candidates are built. Example: a query atom with code 129 and a list containing 7 and 8
     * rejects a nitrogen target atom.
     */
    private boolean atomMatches(int queryAtomIndex, int targetAtomIndex) {
        MolAtom q = query.getAtom(queryAtomIndex);
        MolAtom t = target.getAtom(targetAtomIndex);
        if (!ignoreAtomType) {
            if (q.getAtno() == 128) { // atom list
                if (!containsValue(t.getAtno(), q.getList())) {
                    return false;
                }
            } else if (q.getAtno() == 129) { // negated atom list
                if (containsValue(t.getAtno(), q.getList())) {
                    return false;
                }
            } else if (q.getAtno() == 132) { // any atom except H and C
                if (t.getAtno() == 1 || t.getAtno() == 6) { // H or C
                    return false;
                }
            } else if (q.getAtno() != 131) { // 131 matches any atom
                if (q.getAtno() != t.getAtno())
                    return false;
            }
            // Chirality is compared only when atom types are compared too, since this test sits
            // inside that branch.
            if (!ignoreExactMatching) {
                // chirality must agree as well
                if (query.getChirality(queryAtomIndex)
                        != target.getChirality(targetAtomIndex)) {
                    return false;
                }
            }
        }
        if (!ignoreRadicals && q.getRadical() != t.getRadical())
            return false;
        if (!ignoreHybridization && q.getHybridizationState() != t.getHybridizationState())
            return false;
        if (!ignoreCharge && q.getCharge() != t.getCharge())
            return false;
        if (!ignoreIsotopes && q.getMassno() != t.getMassno())
            return false;
        if (!ignoreQueryProperties)
            return queryPropertiesMatch(queryAtomIndex, targetAtomIndex);
        return true;
    }

    /**
     * Compares only the low four bits of each bond's flags; higher bits play no part.
     */
    private boolean bondFlagsMatch(int qBondId, int tBondId) {
        return ((target.getBond(tBondId).getFlags() & 15)
                == (query.getBond(qBondId).getFlags() & 15));
    }

    /**
     * Each query property is read as an int, where -1 means the property is absent and not tested.
     * Example: a query X of 3 matches a target atom with two bonds and one implicit hydrogen.
     */
    private boolean queryPropertiesMatch(int queryAtomIndex, int targetAtomIndex) {
        MolAtom q = query.getAtom(queryAtomIndex);
        MolAtom t = target.getAtom(targetAtomIndex);
        int i = q.getQPropAsInt("X"); // Connectivity should match exactly
        if (i != -1 && t.getBondCount() + t.getImplicitHcount() != i)
            return false;
        i = q.getQPropAsInt("H"); // Overall number of hydrogens
        if (i != -1 && t.getExplicitHcount() + t.getImplicitHcount() != i)
            return false;
        i = q.getQPropAsInt("R"); // Ringmembership
        // Ring counts come from the target's SSSR once per search; prepareSearch clears both the
        // counts and the flag. Example: an atom in two SSSR rings counts 2, so R of 2 or 256
        // matches and R of 1 fails; 256 asks only for membership in some ring.
        if (i != -1) {
            if (!ringsComputed) {
                int[][] sssr = target.getSSSR();
                for (int j = 0; j < sssr.length; j++) {
                    int[] ring = sssr[j];
                    for (int k = 0; k < ring.length; k++)
                        ringMembership[ring[k]]++;
                }
                ringsComputed = true;
            }
            if ((i == 256 && ringMembership[targetAtomIndex] == 0)
                    || (i != 256 && ringMembership[targetAtomIndex] != i))
                return false;
        }
        return true;
    }

    /**
     * Checks whether the current partial match still fits the query
     * geometry within the geometry tolerance.
     */
    private boolean geometryFits() {

        // With both modes off, geometry never restricts the search.
        if (ignoreGeometryMatching && ignoreGeometryConstraints)
            return true;

        // Without 3D query coordinates, either supplied or in the molecule, every candidate past
        // position 0 is rejected.
        if (query.getDim() != 3 && queryCoordinates == null)
            return false;

        // Superposition needs real target coordinates too; constraint mode builds its own array
        // below.
        if (ignoreGeometryConstraints && target.getDim() != 3 &&
                targetCoordinates == null)
            return false;

        // if <= 2 points, fit them always
        if (depth < 2)
            return true;

        // -------------------------------------------------------------------
        // If coordinates are missing, get them.
        // -------------------------------------------------------------------
        if (queryCoordinates == null) {
            queryCoordinates = getMolCoordinates(query);
            // this is needed to initialize the JQuatFit properly
            quatFit = null;
        }
        // In constraint mode the zero array is filled pair by pair before each fit, so every atom
        // that gets fitted has its starting values replaced.
        if (targetCoordinates == null) {
            if (!ignoreGeometryConstraints) {
                // For constraint matching, always start with an
                // empty coordinate array.
                targetCoordinates = new double[target.getAtomCount()][3];
            } else {
                // this is only needed if superposition-matching is on.
                targetCoordinates = getMolCoordinates(target);
            }
        }
        // -------------------------------------------------------------------

        if (assignedCount == 1) {
            // Return false if the current atom pair and the first assigned
            // atom pair have distances in query and target differing by
            // more than the tolerance.

            int queryAtomIndex = route[depth];
            int targetAtomIndex = candidates[depth][candidateIndex[depth]];

            // assignedCount counts the positions assigned before this one, so this branch runs
            // when exactly one earlier pair is fixed. The loop returns at the first assigned
            // position, so only that one pair distance is compared. Example: a query distance of
            // 1.50 and a target distance of 1.53 pass with tolerance 0.05 and fail with 0.01.
            for (int i = 0; i < depth; i++) {
                if (!assigned[i]) {
                    continue;
                }
                int j = route[i];
                int targetAtomIndex2 = candidates[i][candidateIndex[i]];
                double queryDist = 0.0D;
                queryDist += (queryCoordinates[queryAtomIndex][0]
                        - queryCoordinates[j][0]) *
                        (queryCoordinates[queryAtomIndex][0]
                                - queryCoordinates[j][0]);
                queryDist += (queryCoordinates[queryAtomIndex][1]
                        - queryCoordinates[j][1]) *
                        (queryCoordinates[queryAtomIndex][1]
                                - queryCoordinates[j][1]);
                queryDist += (queryCoordinates[queryAtomIndex][2]
                        - queryCoordinates[j][2]) *
                        (queryCoordinates[queryAtomIndex][2]
                                - queryCoordinates[j][2]);
                queryDist = Math.sqrt(queryDist);
                double targetDist = 0.0D;
                targetDist += (targetCoordinates[targetAtomIndex][0]
                        - targetCoordinates[targetAtomIndex2][0]) *
                        (targetCoordinates[targetAtomIndex][0]
                                - targetCoordinates[targetAtomIndex2][0]);
                targetDist += (targetCoordinates[targetAtomIndex][1]
                        - targetCoordinates[targetAtomIndex2][1]) *
                        (targetCoordinates[targetAtomIndex][1]
                                - targetCoordinates[targetAtomIndex2][1]);
                targetDist += (targetCoordinates[targetAtomIndex][2]
                        - targetCoordinates[targetAtomIndex2][2]) *
                        (targetCoordinates[targetAtomIndex][2]
                                - targetCoordinates[targetAtomIndex2][2]);
                targetDist = Math.sqrt(targetDist);
                if (Math.abs(targetDist - queryDist) > geometryTolerance) {
                    return false;
                } else {
                    return true;
                }
            }
        }

        // The first fit builds the fitter from the query coordinates; it is rebuilt only after a
        // setter has reset it.
        if (quatFit == null) {
            quatFit = new JQuatFit(queryCoordinates);
        } else {
            // Between depth 4 and treeSize - 3, and while depth has not fallen below the last
            // fitted depth, a candidate whose target coordinates lie within the tolerance of its
            // query coordinates, compared directly, is accepted without a refit. Example: with
            // treeSize 10 the shortcut applies at depths 4 to 7.
            if (depth > 3 && depth < treeSize - 2 &&
                    lastFitDepth <= depth) {

                int queryAtomIndex = route[depth];
                int targetAtomIndex = candidates[depth][candidateIndex[depth]];
                double newTargetSum = 0;
                double dist = 0;
                for (int k = 0; k < 3; k++) {
                    newTargetSum += (queryCoordinates[queryAtomIndex][k]
                            - targetCoordinates[targetAtomIndex][k])
                            * (queryCoordinates[queryAtomIndex][k]
                            - targetCoordinates[targetAtomIndex][k]);
                }

                dist = Math.sqrt(newTargetSum);

                if (dist < geometryTolerance) {
                    return true;
                }
            }
        }

        // Every fit covers positions 0 to depth; lastFitDepth records its size, so the shortcut
        // above is not taken after backtracking below it.
        lastFitDepth = depth + 1;

        // nodes to be fitted
        int[][] nodes = new int[2][lastFitDepth];

        // Row 0 holds the query atoms and row 1 their current target atoms, paired by route
        // position.
        for (int i = 0; i <= depth; i++) {
            nodes[0][i] = route[i];
            nodes[1][i] = candidates[i][candidateIndex[i]];
        }

        // for constraint matching the query coordinates of the node pairs
        // are copied into the coord array of the target
        if (!ignoreGeometryConstraints)
            for (int i = 0; i < nodes[0].length; i++) {
                // Each matched target row is replaced by the query row array itself, so those
                // pairs coincide exactly before the fit.
                targetCoordinates[nodes[1][i]] = queryCoordinates[nodes[0][i]];
            }

        // the real computation of the quaternion algorithm
        double diff = quatFit.quatfit(targetCoordinates, nodes);

        // A fit error equal to the tolerance already counts as a failure.
        if (diff >= geometryTolerance) {
            if (CleanArgs.verboseLevel > 2) {
                CleanArgs.verbose("Geom fit failed for pos " +
                        depth + " diff is " + diff +
                        " with tolerance of " +
                        geometryTolerance);
            }
            return false;
        }

        if (CleanArgs.verboseLevel > 2) {
            CleanArgs.verbose("Geom fit is OK for pos " +
                    depth + " diff is " + diff +
                    " with tolerance of " +
                    geometryTolerance);
        }

        // -----------------------------------------------------------------
        // Finally, match found.
        // -----------------------------------------------------------------
        return true;
    }

    /**
     * Copies the molecule's points into a new n by 3 array, one row per atom in atom order.
     */
    public static double[][] getMolCoordinates(Molecule mol) {
        DPoint3[] molPoints = mol.getPoints();
        double coord[][] = new double[molPoints.length][3];
        int i;

        for (i = 0; i < coord.length; i++) {
            coord[i][0] = molPoints[i].x;
            coord[i][1] = molPoints[i].y;
            coord[i][2] = molPoints[i].z;
        }
        return coord;
    }

    /**
     * Releases the current position's target atom if it is assigned, then moves to that position's
     * next candidate. When the position is already on its end marker, it resets the position to 0
     * and climbs one level; at position 0 it sets finished instead. Example: candidates 4, 7 and
     * -1 go through index 0, then 1, then 2, where tryCandidate fails and the next backtrack
     * climbs.
     */
    private void backtrack() {
        while (true) {
            // we back up one level in the tree:
            // clear the target atom for the current level
            if (assigned[depth]) {
                int targetAtomIndex = candidates[depth]
                        [candidateIndex[depth]];
                targetAtomUsed[targetAtomIndex] = false;
                assigned[depth] = false;
                assignedCount--;
            }
            // Advancing can land on the end marker; tryCandidate then fails there, and the
            // following call climbs.
            if (candidateIndex[depth] < candidateCount[depth] - 1) {
                candidateIndex[depth]++;
                finished = false;
                return;
            }
            if (depth == 0) {
                finished = true;
                return;
            }
            // climb up one level in the tree:
            candidateIndex[depth--] = 0;
        }
    }

    /**
     * We fill the route array by a breadth-first walk from the start atom.
     */
    private void initSearch(int startAtom) {
        // treeSize stays 0 when the start atom is excluded, which leaves the search tree empty.
        treeSize = 0;
        for (int i = 0; i < visited.length; i++)
            visited[i] = false;
        if (!isAllowedQueryAtom(startAtom))
            return;
        // Pairs are queued as parent then atom; a parent of -1 means the start atom has none.
        queue.addLast(-1);
        queue.addLast(startAtom);
        if (highPriorityQueryAtoms != null)
            expandHighPriority();
        else
            expandConnected();
    }

    /**
     * Breadth-first walk over allowed query atoms that appends each atom to route the first time
     * it is dequeued. The edge back to the parent is not queued, but an atom reached by two paths
     * is queued twice and its second copy is skipped through visited. Only atoms connected to the
     * start through allowed atoms get positions.
     */
    private void expandConnected() {
        while (!queue.isEmpty()) {
            int parent = queue.removeFirst();
            int queryAtomIndex = queue.removeFirst();
            if (visited[queryAtomIndex])
                continue;
            visited[queryAtomIndex] = true;
            route[treeSize++] = queryAtomIndex;
            int[] connectTable = query.getCtab()[queryAtomIndex];
            for (int i = 0; i < connectTable.length; i++) {
                if (connectTable[i] == parent)
                    continue;
                if (!isAllowedQueryAtom(connectTable[i]))
                    continue;
                queue.addLast(queryAtomIndex);
                queue.addLast(connectTable[i]);
            }
        }
    }

    /**
     * Builds a route that begins with the high-priority atoms and then takes the rest in
     * breadth-first order from them. The first pass walks the allowed atoms from the start but
     * records only high-priority ones, in the order found. The second pass queues each unrecorded
     * neighbour of a recorded atom once. The third pass walks outward from those neighbours and
     * appends each atom the first time it is dequeued.
     */
    private void expandHighPriority() {
        // first pass
        while (!queue.isEmpty()) {
            int parent = queue.removeFirst();
            int queryAtomIndex = queue.removeFirst();
            if (visited[queryAtomIndex])
                continue;
            visited[queryAtomIndex] = true;
            if (highPriorityAtoms.get(queryAtomIndex))
                route[treeSize++] = queryAtomIndex;
            int[] connectTable = query.getCtab()[queryAtomIndex];
            for (int i = 0; i < connectTable.length; i++) {
                if (connectTable[i] == parent)
                    continue;
                if (!isAllowedQueryAtom(connectTable[i]))
                    continue;
                queue.addLast(queryAtomIndex);
                queue.addLast(connectTable[i]);
            }
        }

        // second pass:
        for (int i = 0; i < visited.length; i++)
            visited[i] = false;
        for (int i = 0; i < treeSize; i++)
            visited[route[i]] = true;

        for (int i = 0; i < treeSize; i++) {
            int queryAtomIndex = route[i];
            int[] connectTable = query.getCtab()[queryAtomIndex];
            for (int j = 0; j < connectTable.length; j++) {
                if (visited[connectTable[j]])
                    continue;
                queue.addLast(queryAtomIndex);
                queue.addLast(connectTable[j]);
                visited[connectTable[j]] = true;
            }
        }

        // third pass:
        for (int i = 0; i < visited.length; i++)
            visited[i] = false;
        for (int i = 0; i < treeSize; i++)
            visited[route[i]] = true;
        while (!queue.isEmpty()) {
            queue.removeFirst(); // parent not needed
            int queryAtomIndex = queue.removeFirst();
            if (visited[queryAtomIndex])
                continue;
            visited[queryAtomIndex] = true;
            route[treeSize++] = queryAtomIndex;
            int[] connectTable = query.getCtab()[queryAtomIndex];
            for (int i = 0; i < connectTable.length; i++) {
                if (visited[connectTable[i]])
                    continue;
                if (!isAllowedQueryAtom(connectTable[i]))
                    continue;
                queue.addLast(queryAtomIndex);
                queue.addLast(connectTable[i]);
            }
        }
    }

    /**
     * A null enabled array means no query atom is excluded.
     */
    private boolean isAllowedQueryAtom(int i) {
        return queryAtomEnabled == null || queryAtomEnabled[i];
    }

    private boolean isAllowedTargetAtom(int i) {
        return targetAtomEnabled == null || targetAtomEnabled[i];
    }

    /**
     * Fills queryPos, then each position's candidate list: the allowed, compatible target atoms in
     * index order, followed by the -1 end marker. It then sets the parent codes and clears all
     * assignment state. Example: for route 3, 5, 1, where 5 bonds to 3 and atom 1 bonds to 3 but
     * not to 5, the parent codes are -1, -1, 0.
     */
    private void initState() {
        int tcCount = target.getAtomCount();
        for (int i = 0; i < treeSize; i++) {
            queryPos[route[i]] = i;
            candidateCount[i] = 0;
            for (int j = 0; j < tcCount; j++) {
                if (!isAllowedTargetAtom(j))
                    continue;
                if (atomCompatible[(route[i] * tcCount) + j])
                    candidates[i][candidateCount[i]++] = j;
            }
            candidates[i][candidateCount[i]++] = -1;
        }
        parentQueryNode[0] = -1;
        for (int i = 1; i < treeSize; i++)
            parentQueryNode[i] = -2; // no parent found yet

        for (int i = 1; i < treeSize; i++) {
            if (queryBondTable.getBondIndex(route[i], route[i - 1]) == -1) {
                int j = i - 2;
                for (; j >= 0; j--) {
                    if (queryBondTable.getBondIndex(route[i], route[j]) != -1)
                        break;
                }
                // In a route built by expandConnected, every atom after the first was reached from
                // an earlier bonded atom, so a missing parent can only come from the high-priority
                // ordering; such positions keep code -2.
                if (j < 0) {
                    // no parent query atom index: without highPriorityQueryAtoms
                    // the query graph is corrupt
                    if (highPriorityQueryAtoms == null) {
                        throw new RuntimeException("Unrecoverable error: corrupt query graph.");
                    }
                } else
                    parentQueryNode[i] = j;
            } else
                parentQueryNode[i] = -1;
        }
        // Cleared over the full array length rather than treeSize, since the arrays may be longer
        // from an earlier query.
        for (int i = 0; i < candidateIndex.length; i++) {
            candidateIndex[i] = 0;
            assigned[i] = false;
        }
        for (int i = 0; i < targetAtomUsed.length; i++)
            targetAtomUsed[i] = false;
        assignedCount = 0;
    }

    /**
     * Cheap filter used only when building atomCompatible. It compares atom type, hybridization
     * and charge as atomMatches does, plus a degree test: a query atom with more bonds than its
     * target partner cannot have all its bonds mapped. Example: code 132 against nitrogen passes,
     * because the 132 term is false for atomic number 7.
     */
    private boolean atomsCompatible(MolAtom q, MolAtom t) {
        int atno = q.getAtno();

        // special query atoms (131, 132, 128, 129) pass when their own rule holds,
        // other atoms need equal atomic numbers
        if (!ignoreAtomType && atno != 131
                && (atno != 132 || t.getAtno() == 1 || t.getAtno() == 6)
                && (atno != 128 || !containsValue(t.getAtno(), q.getList()))
                && (atno != 129 || containsValue(t.getAtno(), q.getList()))
                && t.getAtno() != atno)
            return false;
        // based on just hybridization state:
        if (!ignoreHybridization
                && q.getHybridizationState() != t.getHybridizationState()) {
            return false;
        }
        if (!ignoreCharge
                && q.getCharge() != t.getCharge()) {
            return false;
        }
        if (q.getBondCount() > t.getBondCount())
            return false;
        return true;
    }

    /**
     * Turns the current leaf into a map indexed by query atom, with -1 for atoms off the route.
     * The map is stored only if it is new and every query bond between mapped atoms has a target
     * bond. Since minCommonSize equals the query atom count, every query atom must be assigned.
     */
    private boolean acceptMatch() {
        if (assignedCount < minCommonSize)
            return false;

        int[] map = new int[query.getAtomCount()];
        for (int i = 0; i < map.length; i++)
            map[i] = -1;
        for (int i = 0; i < treeSize; i++) {
            int queryAtomIndex = route[i];
            int targetAtomIndex = candidates[i][candidateIndex[i]];
            map[queryAtomIndex] = targetAtomIndex;
        }
        if (!isNewMatch(map))
            return false;
        if (!checkAllBonds(map))
            return false;
        result = map;
        results.addElement(map);
        return true;
    }

    /**
     * Checks each query bond once, from its higher-indexed atom to its lower-indexed one, and
     * skips it when either end is unmapped.
     */
    private boolean checkAllBonds(int[] map) {
        int[][] qct = query.getCtab();
        BondTable tbtable = target.getBondTable();

        for (int j = 0; j < map.length; j++) {

            if (map[j] <= -1)
                continue;        // this atom has not been assigned

            int queryAtomIndex = j;
            int targetAtomIndex = map[j];
            for (int i = 0; i < qct[j].length; i++) {
                int queryAtomIndex2 = qct[j][i];
                int targetAtomIndex2 = map[queryAtomIndex2];
                if (queryAtomIndex2 < queryAtomIndex && targetAtomIndex2 > -1) {
                    if (tbtable.getBondIndex(targetAtomIndex, targetAtomIndex2) == -1) {
                        if (CleanArgs.verboseLevel > 2)
                            CleanArgs.verbose("bondsOK found a match error in Substructure3DSEarch.");
                        return false;
                    }
                }
            }
        }
        if (CleanArgs.verboseLevel > 2)
            CleanArgs.verbose("bondsOK checked a good match in Substructure3DSEarch");
        return true;
    }

    private boolean checkPartialBonds() {
        int[] map = new int[query.getAtomCount()];
        for (int i = 0; i < map.length; i++)
            map[i] = -1;
        for (int i = 0; i < Math.min(assignedCount + 1, map.length); i++)
            map[route[i]] = candidates[i][candidateIndex[i]];
        return checkAllBonds(map);
    }

    /**
     * For each query neighbour of the atom at position p that sits at an earlier position, the two
     * chosen target atoms must be bonded. queryPos is never cleared, so the route[p2] test
     * discards stale entries for atoms that are not on the current route.
     */
    private boolean checkBondsToPrevious(int p) {
        int[][] qct = query.getCtab();
        BondTable tbtable = target.getBondTable();

        int queryAtomIndex = route[p];
        int targetAtomIndex = candidates[p][candidateIndex[p]];

        for (int i = 0; i < qct[queryAtomIndex].length; i++) {
            int queryAtomIndex2 = qct[queryAtomIndex][i];
            int p2 = queryPos[queryAtomIndex2];
            if (p2 >= p || route[p2] != queryAtomIndex2) {
                continue;
            }
            int targetAtomIndex2 = candidates[p2][candidateIndex[p2]];
            if (tbtable.getBondIndex(targetAtomIndex, targetAtomIndex2) == -1) {
                if (CleanArgs.verboseLevel > 2) {
                    CleanArgs.verbose("bondsOK found a match error in Substructure3DSEarch.");
                }
                return false;
            }
        }
        if (CleanArgs.verboseLevel > 2) {
            CleanArgs.verbose("bondsOK checked a good match in Substructure3DSEarch");
        }
        return true;
    }

    /**
     * Compares element by element with every stored map, so an identical map reached along another
     * path through the tree is kept only once.
     */
    private boolean isNewMatch(int[] map) {
        for (int j = 0; j < results.size(); j++) {
            int[] old = (int[]) results.elementAt(j);
            boolean isSame = true;
            for (int i = 0; isSame && i < old.length; i++)
                isSame = (old[i] == map[i]);
            if (isSame)
                return false;
        }
        return true;
    }

    /**
     * Rejects the leaf when an earlier result already used the same target atoms for all
     * high-priority atoms, where a -1 in the old map agrees with anything. The remaining positions
     * are then skipped, so at most one result is kept per distinct high-priority assignment.
     */
    private boolean checkHighPriority() {
        if (highPriorityQueryAtoms == null)
            return true;

        // build up array from route
        int[] map = new int[query.getAtomCount()];
        for (int i = 0; i < map.length; i++)
            map[i] = -1;

        // Only positions up to depth are mapped; after searchStep steps back, that covers the
        // whole route.
        int en = treeSize;
        if (depth < en)
            en = depth + 1;
        for (int i = 0; i < en; i++)
            map[route[i]] = candidates[i][candidateIndex[i]];

        for (int j = 0; j < results.size(); j++) {
            int[] old = (int[]) results.elementAt(j);
            boolean isSame = true;
            for (int i = 0; isSame && i < highPriorityQueryAtoms.length; i++) {
                isSame = (old[highPriorityQueryAtoms[i]] == -1
                        || old[highPriorityQueryAtoms[i]] == map[highPriorityQueryAtoms[i]]);
            }
            if (isSame) {
                skipRemainingCandidates();
                return false;
            }
        }
        return true;
    }

    /**
     * Releases every position after lastHighPriorityPos and parks it on its end marker, so the
     * next backtrack climbs straight to the high-priority block. Example: with lastHighPriorityPos
     * 2, treeSize 6 and depth 5, positions 3 to 5 are parked, and backtrack reaches position 2 and
     * advances it.
     */
    private void skipRemainingCandidates() {
        if (highPriorityQueryAtoms == null)
            return;
        // Does nothing while the search has not passed the high-priority block.
        if (depth <= lastHighPriorityPos)
            return;
        for (int i = lastHighPriorityPos + 1; i < treeSize; i++) {
            if (assigned[i]) {
                int targetAtomIndex = candidates[i][candidateIndex[i]];
                targetAtomUsed[targetAtomIndex] = false;
                assigned[i] = false;
                assignedCount--;
            }
            candidateIndex[i] = candidateCount[i] - 1;
        }
    }

    private boolean containsValue(int val, int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == val)
                return true;
        }
        return false;
    }

    /**
     * Resets per-search state in dependency order. The arrays come first, since the ring counts
     * and the matrix are written into them. Reordering runs only if query inputs changed, and the
     * compatibility matrix is rebuilt every time because the target may differ.
     */
    private void prepareSearch() {
        allocateArrays();
        result = null;
        results.removeAllElements();
        queryBondTable = query.getBondTable();
        minCommonSize = query.getAtomCount();
        clearInts(ringMembership);
        ringsComputed = false;

        if (needsRecompute) {
            sortQueryAtoms();
        }

        buildCompatibility();
        needsRecompute = false;

        // Constraint-mode target coordinates whose length differs from the target atom count are
        // dropped, and geometryFits rebuilds them as zeros.
        if (!ignoreGeometryConstraints
                && targetCoordinates != null
                && targetCoordinates.length != target.getAtomCount())
            targetCoordinates = null;
    }

    /**
     * Orders the allowed query atoms by ascending rank with a selection sort, while excluded atoms
     * keep their -1 slots. With high-priority atoms, each rank is multiplied by a weight: 1 + j
     * for those atoms and 1000 + j for the rest. Here j is the atom count minus the invariant when
     * exact matching is on, and 0 otherwise, so high-priority atoms are weighted far lower.
     */
    private void sortQueryAtoms() {
        boolean hp = highPriorityQueryAtoms != null;

        if (!ignoreExactMatching) {
            if (queryInvariants == null) {
                queryInvariants = new int[query.getAtomCount()];
                query.getGrinv(queryInvariants, 0);
            }
        }

        elementCounter.setMolecule(query);
        int qcCount = query.getAtomCount();
        for (int i = 0; i < qcCount; i++)
            queryOrder[i] = isAllowedQueryAtom(i) ? i : -1;
        int[] qoPriority = null;
        if (hp) {
            qoPriority = new int[qcCount];
            for (int i = 0; i < qcCount; i++) {
                int j = 0;
                if (!ignoreExactMatching)
                    j = qcCount - queryInvariants[i];
                qoPriority[i] = 1000 + j;
            }
            for (int i = 0; i < highPriorityQueryAtoms.length; i++) {
                int j = 0;
                if (!ignoreExactMatching)
                    j = qcCount - queryInvariants[highPriorityQueryAtoms[i]];
                qoPriority[highPriorityQueryAtoms[i]] = 1 + j;
            }
        }
        // simple selection sort by rank
        for (int i = 0; i < qcCount - 1; i++) {
            if (queryOrder[i] == -1)
                continue;
            int queryAtomIndex = queryOrder[i];
            double queryAtomRank = atomRank(queryAtomIndex,
                    query.getAtom(queryAtomIndex).getAtno());
            if (hp)
                queryAtomRank *= (double) qoPriority[i];
            for (int j = i + 1; j < qcCount; j++) {
                if (queryOrder[j] == -1)
                    continue;
                int atno = queryOrder[j];
                double rank = atomRank(atno, query.getAtom(atno).getAtno());
                if (hp)
                    rank *= (double) qoPriority[j];
                if (rank < queryAtomRank) {
                    queryAtomIndex = queryOrder[i];
                    queryOrder[i] = queryOrder[j];
                    queryOrder[j] = queryAtomIndex;
                    queryAtomRank = rank;
                    // qoPriority is indexed by position and swapped along with queryOrder; this
                    // works because both start with each position equal to its atom index.
                    if (hp) {
                        queryAtomIndex = qoPriority[i];
                        qoPriority[i] = qoPriority[j];
                        qoPriority[j] = queryAtomIndex;
                    }
                    queryAtomIndex = queryOrder[i];
                }
            }
        }
    }

    /**
     * A lower rank sorts earlier. Carbon and the special codes get a fixed 6, other elements twice
     * the count elementCounter gives for that atomic number, and the atom's bond count is added.
     * Example: an oxygen that occurs once in the query with two bonds ranks 2 * 1 + 2 = 4, ahead
     * of a carbon with three bonds at 9.
     */
    private int atomRank(int atomIndex, int atno) {
        int rank2 = 6;
        if (atno != 6 && atno != 128 && atno != 131 && atno != 132)
            rank2 = 2 * elementCounter.atomCount(atno);
        return rank2 + query.getAtom(atomIndex).getBondCount();
    }

    /**
     * Fills each row of atomCompatible: a pinned query atom allows only its frozenMatch target;
     * exact matching requires equal invariants before atomsCompatible is asked; otherwise
     * atomsCompatible decides alone.
     */
    private void buildCompatibility() {

        if (!ignoreExactMatching) {
            if (queryInvariants == null) {
                queryInvariants = new int[query.getAtomCount()];
                query.getGrinv(queryInvariants, 0);
            }
            if (targetInvariants == null) {
                targetInvariants = new int[target.getAtomCount()];
                target.getGrinv(targetInvariants, 0);
            }
        }

        for (int i = 0; i < query.getAtomCount(); i++) {
            MolAtom q = query.getAtom(i);
            if (frozenMatch != null && frozenMatch[i] >= 0) {
                for (int j = 0; j < target.getAtomCount(); j++) {
                    atomCompatible[(i * target.getAtomCount()) + j] = false;
                }
                atomCompatible[(i * target.getAtomCount())
                        + frozenMatch[i]] = true;
            } else if (!ignoreExactMatching) {
                for (int j = 0; j < target.getAtomCount(); j++) {
                    if (queryInvariants[i] == targetInvariants[j]) {
                        MolAtom t = target.getAtom(j);
                        atomCompatible[(i * target.getAtomCount()) + j]
                                = atomsCompatible(q, t);
                    } else
                        atomCompatible[(i * target.getAtomCount()) + j] = false;
                }
            } else {
                for (int j = 0; j < target.getAtomCount(); j++) {
                    MolAtom t = target.getAtom(j);
                    atomCompatible[(i * target.getAtomCount()) + j]
                            = atomsCompatible(q, t);
                }
            }
        }
    }

    /**
     * Multiplies the real candidate counts, end marker excluded, of every high-priority route
     * position. It reports too many only when that product passed maxVariations and some
     * high-priority atom has more than five neighbours. Example: four positions with 41 candidates
     * each give 2,825,761, which is under the default limit of 10,000,000.
     */
    boolean tooManyVariations() {
        if (highPriorityAtoms != null) {
            int[][] cnTab = query.getCtab();
            boolean tooMany = false;
            long product = 1;
            int maxDegree = 0;
            int count = 0;
            for (int i = 0; i < route.length; i++) {
                if (highPriorityAtoms.get(route[i])) {
                    if (maxDegree < cnTab[route[i]].length)
                        maxDegree = cnTab[route[i]].length;
                    count++;
                    product *= candidateCount[i] - 1;
                    if (product > maxVariations)
                        tooMany = true;
                }
            }
            if (CleanArgs.verboseLevel > 0)
                CleanArgs.verbose("Number of high priority variations in "
                        + "Substructure3DSearch: " + product
                        + " (" + maxVariations + ")");
            if (maxDegree > 5 && tooMany) {
                if (CleanArgs.verboseLevel > 0) {
                    CleanArgs.verbose("Too many possibilities in "
                            + "Substructure3DSearch: " + product + " > "
                            + maxVariations);
                }
                return true;
            }
        }

        return false;
    }

    private void fillBooleans(boolean[] b, boolean value) {
        for (int i = 0; i < b.length; i++)
            b[i] = value;
    }


    private void clearInts(int[] y) {
        for (int i = 0; i < y.length; i++)
            y[i] = 0;
    }

    /**
     * Reuses arrays across searches and grows them only when needed. A larger query reallocates
     * all the query-sized arrays along with the target-sized ones. Otherwise the target-sized
     * arrays are replaced when the target outgrows the shortest candidate row or targetAtomUsed.
     * Arrays can therefore stay longer than the current molecules need.
     */
    private void allocateArrays() {
        int queryCount = query.getAtomCount();
        int targetCount = target.getAtomCount();
        if (route == null || queryCount > route.length) {
            queryOrder = new int[queryCount];
            route = new int[queryCount];
            visited = new boolean[queryCount];
            candidateCount = new int[queryCount];
            candidateIndex = new int[queryCount];
            parentQueryNode = new int[queryCount];
            assigned = new boolean[queryCount];
            candidates = new int[queryCount][targetCount + 1];
            targetAtomUsed = new boolean[targetCount];
            queryPos = new int[queryCount];
            // Ten slots per query atom, which holds five queued pairs per atom.
            queue.setMaxSize(10 * queryCount);
            ringMembership = new int[targetCount];
            if (atomCompatible == null
                    || queryCount * targetCount > atomCompatible.length)
                atomCompatible = new boolean[queryCount * targetCount];
        } else {
            int len = 0;
            if (candidates != null) {
                len = candidates[0].length;
                for (int i = 1; i < candidates.length; i++) {
                    if (candidates[i].length < len)
                        len = candidates[i].length;
                }
                if (targetAtomUsed.length < len)
                    len = targetAtomUsed.length;
            }
            if (candidates == null || targetCount > len) {
                candidates = new int[route.length][targetCount + 1];
                targetAtomUsed = new boolean[targetCount];
                ringMembership = new int[targetCount];
            }
            if (queryCount * targetCount > atomCompatible.length)
                atomCompatible = new boolean[queryCount * targetCount];
        }
    }

    /**
     * Prints the search state to standard error, then appends the query and the target to the
     * debug file as clones, with any coordinate arrays in use applied to them.
     */
    public void dump() {
        System.err.println("=== dump ===");
        System.err.println("treeSize = " + treeSize);
        for (int i = 0; i < treeSize; i++)
            System.err.println("route[ " + i + " ] = " + route[i]);
        for (int i = 0; i < treeSize; i++)
            System.err.println("baseNumber[ " + i + " ] = " + candidateCount[i]);
        for (int i = 0; i < treeSize; i++)
            System.err.println("state[ " + i + " ] = " + candidateIndex[i]);
        for (int i = 0; i < treeSize; i++) {
            System.err.print("valueToTargetAtomIndex[ " + i + " ] = ");
            for (int j = 0; j < candidates[i].length; j++) {
                if (candidates[i][j] == -1)
                    break;
                System.err.print(candidates[i][j] + " ");
            }
            System.err.println();
        }
        for (int i = 0; i < treeSize; i++)
            System.err.println("parentQueryNode[ " + i + " ]= " + parentQueryNode[i]);
        for (int i = 0; i < treeSize; i++)
            System.err.println("queryAtomIndexToPos[ " + i + " ]= " + queryPos[i]);
        if (result != null) {
            for (int i = 0; i < result.length; i++)
                System.err.println("lastSSMap[" + i + "]=" + result[i]);
        }

        System.err.println("=== ---- ===");
        Molecule qmol = query.cloneMolecule();
        if (queryCoordinates != null) {
            ConformerEquivalenceUtils.setMolCoordinates(qmol, queryCoordinates);
            qmol.setDim(3);
        }
        this.writeMolecule(qmol);

        Molecule tmol = target.cloneMolecule();
        if (targetCoordinates != null) {
            ConformerEquivalenceUtils.setMolCoordinates(tmol, targetCoordinates);
            tmol.setDim(3);
        }
        this.writeMolecule(tmol);
    }

    /**
     * Appends to a fixed file name in the working directory; any failure is printed and not passed
     * on.
     */
    public void writeMolecule(Molecule mol) {
        String outfile = "SubStructure3DSearchDebug.sdf";
        System.err.println("Appending molecule to " + "\"" + outfile + "\".");
        try {
            FileOutputStream os = new FileOutputStream(outfile, true);
            MolExporter mexp = new MolExporter(os, "sdf");
            mexp.write(mol);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one query from the file named by the first argument and targets from the second,
     * aromatizing each. It prints every target for which findFirst succeeds as SMILES, then the
     * found and processed counts. On an exception the search state is dumped.
     */
    public static void main(String[] args) {
        Substructure3DSearch search;
        MolImporter mi;
        Molecule q, t1;
        search = new Substructure3DSearch();
        search.setIgnoreHybridization(true);
        int found = 0;
        int count = 0;
        try {
            mi = new MolImporter(args[0]);
            q = mi.read();
            q.aromatize();
            search.setQuery(q);
            mi.close();
            mi = new MolImporter(args[1]);
            String format = "smiles";
            t1 = mi.read();
            while (t1 != null) {
                t1.aromatize();
                search.setTarget(t1);
                count++;
                // Only the first match per target matters here, so findNext is not called.
                if (search.findFirst()) {
                    System.out.println(t1.toFormat(format));
                    found++;
                }
                t1 = mi.read();
            }
            System.out.println("found/processed = " + found + "/" + count);
        } catch (Exception e) {
            e.printStackTrace();
            search.dump();
        }
    }

    private static void printResults(Substructure3DSearch search) {
        int[] result = search.getResult();
        if (result == null) {
            System.out.println("no hit found\n");
        } else {
            System.out.println("hit found");
            for (int i = 0; i < result.length; i++) {
                if (result[i] != -1) {
                    System.out.println((i + 1) + " -> " + (result[i] + 1));
                }
            }
            System.out.println();
        }
    }


}
