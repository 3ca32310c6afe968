/*
 * Searches a graph, given as a boolean adjacency matrix, for a large clique using a restart-based
 * local search. Each findClique call resets its state, then repeatedly seeds a clique from one
 * vertex. It grows that clique with conflict-free vertices and swaps in vertices that conflict
 * with exactly one member, marking each evicted vertex tabu. The largest clique seen is kept in
 * bestClique. addVertex and removeVertex update conflictCounts in step with inClique, and the
 * three pick methods read those counts.
 */
package beldetia.marvin.modules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

class MaxClique
{
    /**
     * Tells which limit ended findClique; graphs of zero or one vertex also return SIZE_LIMIT.
     */
    enum TerminationCause { RESTART_LIMIT, STEP_LIMIT, TIME_LIMIT, SIZE_LIMIT };

    /**
     * A negative value for any of the four limits means unlimited; timeLimit is in milliseconds,
     * and seed 0 selects an unseeded Random.
     */
    int restartLimit = 1000;
    int stepLimit = -1;
    long timeLimit = -1;
    int sizeLimit = -1;
    boolean stallCheck = true;
    float restartProbability = 0;
    int stallThreshold = 4;
    long seed = 308051301241514L;

    /**
     * The pick methods prefer lower weights; if this is null when findClique starts, a zero array
     * of length n is created, and it keeps its increments across restarts and calls.
     */
    int [] weights = null;
    final boolean[][] adjacency;
    boolean[] inClique;
    int cliqueSize;
    boolean[] bestClique;
    int bestSize;
    /**
     * Holds, for each vertex, the number of clique members whose adjacency row is false at that
     * index, so 0 means the vertex can join freely and 1 means joining must evict one member.
     */
    int[] conflictCounts;
    /**
     * Marks vertices swapped out during the current restart; cleared at the start of each restart.
     */
    boolean[] tabu;
    Random random;

    void setRestartLimit(final int limit){ restartLimit = limit; }
    void setStepLimit(final int limit){ stepLimit = limit; }
    void setTimeLimit(final long limit){ timeLimit = limit; }
    void setSizeLimit(final int limit){ sizeLimit = limit; }
    void setStallCheck(final boolean stallCheck){ this.stallCheck = stallCheck; }
    void setStallThreshold(final int threshold){ this.stallThreshold = threshold; }
    void setRestartProbability(final float prob){ restartProbability = prob; }
    void setWeights(final int[] weights){ this.weights = weights; }
    void setWeights(final ArrayList weightList)
    {
        weights = new int[weightList.size()];
        for(int i = 0; i != weightList.size(); ++i) weights[i] = (Integer)weightList.get(i);
    }

    void setSeed(final long seed){ this.seed = seed; }

    MaxClique(final boolean[][] adj)
    {
        adjacency = adj;
    }

    /**
     * Returns the lowest-weight non-tabu vertex with zero conflicts, or -1. The scan starts at a
     * random index and wraps, and the strict comparison keeps the first match, so ties go to
     * whichever vertex comes first after that start.
     */
    private int pickFreeNonTabu()
    {
        final int start = random.nextInt(conflictCounts.length);
        int sel = -1;
        int selW = Integer.MAX_VALUE;
        for(int i = start; i < conflictCounts.length; ++i){
            if(conflictCounts[i] == 0 && !tabu[i] && weights[i] < selW) {
                sel = i; selW = weights[i]; }
        }
        for(int i = 0; i < start; ++i){
            if(conflictCounts[i] == 0 && !tabu[i] && weights[i] < selW) {
                sel = i; selW = weights[i]; }
        }
        return sel;
    }

    /**
     * Uses the same wrapped scan, but picks an outside, non-tabu vertex that conflicts with
     * exactly one clique member.
     */
    private int pickSwapCandidate()
    {
        final int start = random.nextInt(conflictCounts.length);
        int sel = -1;
        int selW = Integer.MAX_VALUE;
        for(int i = start; i < conflictCounts.length; ++i){
            if(!inClique[i] && conflictCounts[i] == 1 && !tabu[i] && weights[i] < selW) {
                sel = i; selW = weights[i]; }
        }
        for(int i = 0; i < start; ++i){
            if(!inClique[i] && conflictCounts[i] == 1 && !tabu[i] && weights[i] < selW) {
                sel = i; selW = weights[i]; }
        }
        return sel;
    }

    /**
     * Ignores tabu, so an evicted vertex can rejoin once it is conflict-free again.
     */
    private int pickFree()
    {
        final int start = random.nextInt(conflictCounts.length);
        int sel = -1;
        int selW = Integer.MAX_VALUE;
        for(int i = start; i < conflictCounts.length; ++i){
            if(conflictCounts[i] == 0 && weights[i] < selW) { sel = i; selW = weights[i]; }
        }
        for(int i = 0; i < start; ++i){
            if(conflictCounts[i] == 0 && weights[i] < selW) { sel = i; selW = weights[i]; }
        }
        return sel;
    }

    /**
     * Adds one to each member's weight, so vertices that keep recurring in cliques become less
     * preferred; for example, weights 0,0 of a two-vertex clique become 1,1.
     */
    private void bumpWeights()
    {
        for(int i=0; i != inClique.length; ++i) {
            if(inClique[i]) ++weights[i];
        }
    }

    /**
     * Raises the count of every vertex i where adjacency[idx][i] is false; the early return stops
     * a second add from double-counting.
     */
    private void addVertex(final int idx)
    {
        if(inClique[idx]) return;
        inClique[idx] = true;
        ++cliqueSize;
        final boolean[] adjRow = adjacency[idx];
        for(int i=0; i!=adjacency.length; ++i){
            if(!adjRow[i]) {
                ++conflictCounts[i];
            }
        }
    }

    /**
     * Inverse of addVertex; the early return keeps counts from being decremented for a vertex that
     * is not in the clique.
     */
    private void removeVertex(final int idx)
    {
        if(!inClique[idx]) return;
        inClique[idx] = false;
        --cliqueSize;
        final boolean[] adjRow = adjacency[idx];
        for(int i=0; i!=adjacency.length; ++i){
            if(!adjRow[i]) {
                --conflictCounts[i];
            }
        }
    }

    public boolean[] getBestClique(){ return bestClique; }

    TerminationCause findClique()
    {
        final int n = adjacency.length;

        // initialize arrays
        inClique = new boolean[n]; Arrays.fill(inClique, false);
        cliqueSize = 0;
        conflictCounts = new int[n]; Arrays.fill(conflictCounts,0);
        bestClique = new boolean[n]; Arrays.fill(bestClique, false);
        bestSize = 0;
        tabu = new boolean[n]; Arrays.fill(tabu,false);
        if(weights == null) {
            weights = new int[adjacency.length]; Arrays.fill(weights,0); }

        if(n == 0) return TerminationCause.SIZE_LIMIT;
        if(n == 1){
            bestClique[0] = true;
            bestSize = 1;
            return TerminationCause.SIZE_LIMIT;
        }

        // initialize random generator
        random = (seed != 0) ? new java.util.Random(seed) : new java.util.Random();

        // handle limits and stop conditions
        final int maxCliqueSize = (sizeLimit >= 0) ? sizeLimit : n;
        // Absent limits become maximum values, so each check is one comparison; maxTime is an
        // absolute wall-clock deadline.
        final int maxRestard = (restartLimit >= 0) ? restartLimit
                                                                : Integer.MAX_VALUE;
        final int maxStep = (stepLimit >= 0) ? stepLimit : Integer.MAX_VALUE;
        final long maxTime = (timeLimit >= 0) ? (System.currentTimeMillis() + timeLimit)
                                                                    : Long.MAX_VALUE;

        int step = 0;
        int retard = 0;

    	Object aktual = null;

        // stall buffer
        int[] selected = null;
        if(stallCheck) selected = new int[n];

        while(true){

            // check limits
            if(step >= maxStep || retard >= maxRestard ||
                System.currentTimeMillis() >= maxTime){

                break;
            }
            ++retard;

            // pick the restart vertex, preferring vertices with many conflicts
            int selectCount = 0;
            // With stallThreshold 4, any vertex conflicting with at least four current members is
            // a seed candidate; if none qualify, any vertex is drawn at random.
            if(stallCheck){
                for(int i = 0; i != n; ++i){
                    if(conflictCounts[i] >= stallThreshold) selected[selectCount++] = i;
                }
            }
            int sel = -1;
            if(selectCount > 0){
                sel = selected[random.nextInt(selectCount)];
            } else {
                sel = random.nextInt(n);
            }

            // perform random restart
            if(stallCheck && random.nextFloat() < restartProbability){

                // Full restart: zeroing conflictCounts directly matches an empty clique.
                Arrays.fill(inClique, false);
                cliqueSize = 0;
                Arrays.fill(conflictCounts, 0);
                addVertex(sel);

            } else {

                // delete conflicting vertices
                final boolean[] selAdj = adjacency[sel];
                // Forces sel in by dropping only the members not adjacent to it, so the rest of
                // the clique survives.
                for(int i=0; i != n; ++i){
                    if(inClique[i] && !selAdj[i]){
                        removeVertex(i);
                    }
                }
                addVertex(sel);
            }

            Arrays.fill(tabu,false);
            boolean substep = true; // no swap performed yet
            // Caps swaps per restart: until the first swap this tracks clique size, then each swap
            // decrements it. For example, a seed clique of 3 that gains one vertex gives 4, so the
            // fourth swap ends the restart.
            int maxDrop = cliqueSize;

            while(true){

                // check step / time limits
                if(step >= maxStep || System.currentTimeMillis() >= maxTime){ break; }
                ++step;

                if((sel = pickFreeNonTabu()) != -1){

                    // add vertex without conflicting vertex
                    addVertex(sel);
                    if(substep) maxDrop = cliqueSize;  // use this for backtracking

                } else if( (sel = pickSwapCandidate()) != -1 ){

                    // find out the actual vertex in clique which is in conflict
                    int rem = -1;
                    final boolean[] selAdj = adjacency[sel];
                    // The first member not adjacent to sel is the single conflict that
                    // pickSwapCandidate counted, so it is the one evicted.
                    for(int i=0; i != n; ++i){
                        if(inClique[i] && !selAdj[i]){ rem = i; break; }
                    }

                    // do the swap
                    addVertex(sel);
                    removeVertex(rem);
                    // Keeps rem out of the two non-tabu picks until the next restart.
                    tabu[rem] = true;
                    substep = false;

                    // reduce backtrack
                    if(--maxDrop <= 0) break;

				} else if ((sel = pickFree()) != -1) {
					// Reached only when no non-tabu move exists.
					addVertex( sel );
				} else {
                    // nothing left to add or swap
                    break;
                }
            }

            // remember current clique and try to enlarge it
            if(cliqueSize > bestSize){
                // Copies the clique rather than keeping a reference, so later moves do not change
                // the stored best.
                System.arraycopy(inClique, 0, bestClique, 0, n);
                bestSize = cliqueSize;

                // check for size limit
                if(bestSize >= maxCliqueSize) break;
            }

            // increase weights of clique vertices
            bumpWeights();
        }

        // indicate termination cause
        if(bestSize >= maxCliqueSize) return TerminationCause.SIZE_LIMIT;
        // The order size, restart, step, time decides which cause is reported when several limits
        // hold at once.
        if(retard >= maxRestard) return TerminationCause.RESTART_LIMIT;
        if(step >= maxStep) return TerminationCause.STEP_LIMIT;
        return TerminationCause.TIME_LIMIT;
    }
}
