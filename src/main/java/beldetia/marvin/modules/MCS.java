package beldetia.marvin.modules;

import beldetia.core.calculations.SSSR;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;

import com.google.common.primitives.Ints;

import java.util.Vector;

/**
 * Searches the maximum common substructure of the two input molecules.
 */
@Deprecated
class MCS {


    /**
     * Exact search.
     */
    public static final int MODE_EXACT = 1;
   
    /**
     * Heuristic fast search.
     */
    public static final int MODE_FAST = 2;
   
    /**
     * Heuristic very fast search, sub-optimal results are possible.
     */
    public static final int MODE_TURBO = 3;
   
    /**
     * Same as {@link #MODE_TURBO}.
     */
    public static final int MODE_FASTEST = MODE_TURBO;

    //the default minimum common size
    public static final int DEFAULT_MIN_COMMON_SIZE = 9;
    public static final int   MAX_NON_BREAKING_RING_SIZE  = 8;
	
    //search mode
    private int mode = MODE_FAST;
   
    //in allCS mode all found common substructures are kept,
    //by default only the largest one is kept
    private boolean allCS = false;

    //fixed molecules
    private StaticMolecule target = null;
    private StaticMolecule query  = null;

    //true if the query has changed (or this is the first query) 
    //so the query has to be prepared too
    private boolean preparePending = true;
    
    //parameters
    //==========
    //minimum substructure size
    private int   minimumCommonSize    = DEFAULT_MIN_COMMON_SIZE;
    //maximum possible substructure size (set in prepare)
    private int   maxResultSize        = 0;

    private boolean ignoreAtomType    = false;
    private boolean ignoreBondType    = false;
    private boolean ignoreCharge      = true;
    private boolean ignoreHybridization = true;
    private boolean ignoreIsotopes    = true;
    /** By default hydrogens are ignored. */
    private boolean ignoreHydrogens   = true;
    
    private boolean matchExtendedAtomTypes = false;


    private boolean dontBreakRingBonds = true;
 
	
    //maybe only a subset of atoms of the input molecules 
    //are taken into account in computation with these masks
    //the default state of these lists is null (all atoms are accepted)
    private boolean[] queryAtomMask  = null;
    private boolean[] targetAtomMask = null;

	
    //result storage
    //--------------
	
    //not used
    private boolean unusedFlag = false;
    //atoms of the result molecule indexed by query atom
    private MolAtom[] resultAtoms = null;
    //target atom index mapped to every query atom, -1 if the atom is not in the mcs
    private int[] result     = null;
    //order in which query atoms are tried as starting atoms
    private int atomOrder[] = null;
    //the molecule built from the result
    private Molecule resultMolecule = null;
    
    private Vector commonSubstructures = new Vector();
    private Vector commonSubstructureSizes = new Vector();

    //search state
    //------------
	
    //number of query atoms in the search tree
    private int   treeSize = 0;
    //Indices of query atoms in the order they are stored in the tree
    private int[] route = null;
    //Status of atoms (visited or not during building tree)
    private boolean[] visited = null;
    //queue used to breadth first search the molecule
    private Queue queue = new Queue();
    //query x target matrix containing true in position i * targetAtomCount + j
    //if the corresponding query and target atoms are compatible
    private boolean[] atomMatchMatrix = null;

    private int    queryRingCount   = 0;
    //size of each query ring, indexed by the ring's ordinal number
    private int[]  queryRingSizes   = null;
    //number of mapped atoms in each query ring
    private int[]  queryRingMapped  = null;
    //ring membership bits of each query atom, bit i means ring i
    private int[]  queryAtomRings     = null;
    //bit n is set if the query atom is in a ring of size n
    private int[]  queryAtomRingSizes = null;
    private int    targetRingCount    = 0;
    //size of each target ring
    private int[]  targetRingSizes    = null;
    //number of mapped atoms in each target ring
    private int[]  targetRingMapped   = null;
    //ring membership bits of each target atom
    private int[]  targetAtomRings      = null;
    //bit n is set if the target atom is in a ring of size n
    private int[]  targetAtomRingSizes  = null;
    //target ring bits mapped to each query ring
    private  int[]  queryRingToTargetRings = null;

    //number of candidate entries (including the closing -1) of each tree position
    private int[]  baseCount = null;
    //index of the current candidate of each tree position
    private int[]  state     = null;

    //true if the search tree is exhausted
    private boolean exhausted = false;
    //current position in the search tree
    private int     depth     = 0;

    //candidates[i] lists the target atoms that the query atom at tree position i
    //may be mapped onto, closed by -1
    private int[][] candidates  = null;
    //-1 if the atom at tree position i is bonded to the previous one,
    //otherwise the position of an earlier neighbor, or -2 if there is none
    private int[]  parentNode     = null;
    //index in atomOrder of the current starting atom
    private int startAtom         = -1;
    
    //true if this target atom is already used in the mapping
    private boolean[] targetAtomUsed  = null;
    //true if the atom at this tree position is assigned
    private  boolean[] levelAssigned= null;
    //query ring bits marked at each tree position
    private  int[] levelQueryRingBits = null;
    //target ring bits marked at each tree position
    private  int[] levelTargetRingBits = null;
    
    //tree position of each query atom
    private int[] queryAtomPosition = null;
    //number of currently mapped atoms
    private int   mappedCount      = 0;
    //size of the best result
    private int   bestResultSize    = 0;

    private int[] targetScratch     = null;
    private long  timeLimit         = 0;
    private boolean timedOut;
    private long  startTime         = 0;
    //limit the number of steps performed in search
    private long  stepCountLimit   = 0;
    //number of steps performed in searchNext()
    private long  stepCount;
    //true if stepCount reached the stepCountLimit
    private boolean stepLimitReached;
    // true if bestResultSize == maxResultSize
    private boolean foundOptimal    = false;

    //array storing atom type counts of query molecule
    private int[] atomTypeCounts    = new int[ 109 ];
    private boolean multiComponent  = false;
	
	
    public MCS() {}

    /** Prepares a search for two molecules */
    public void setMolecules( Molecule queryMolecule, Molecule targetMolecule ) {
        // Masks are reset because their indices belong to the previous molecules. Type counts read
        // the new query, so they come last.
        query  = new StaticMolecule( queryMolecule, true );
        preparePending = true;
        target = new StaticMolecule( targetMolecule );
        queryAtomMask = targetAtomMask = null;
        countQueryAtomTypes();
    }

    /** Prepares a search for two molecules
     * with the given atom types */
    public void setMolecules( Molecule queryMolecule, int[] queryTypes, Molecule targetMolecule, int[] targetTypes ) {
        query  = new StaticMolecule( queryMolecule, true );
        preparePending = true;
        target = new StaticMolecule( targetMolecule );
        queryAtomMask = targetAtomMask = null;
        // Types are set before counting, so counts reflect the given query types.
        setAtomTypes( query, queryTypes );
        setAtomTypes( target, targetTypes );
        countQueryAtomTypes();
    }

    private void setAtomTypes( StaticMolecule molecule, int[] atomTypes ) {
        for ( int i = 0 ; i < atomTypes.length ; i++ ) {
            // Each type is narrowed to a byte; atomTypes must not be longer than the molecule's
            // atom count.
            molecule.setAtomType( i, ( byte )atomTypes[i] );
        }
    }

    /** Prepares a search for two StaticMolecules.
     * @see beldetia.struc.StaticMolecule */
    public void setMolecules( StaticMolecule query, StaticMolecule target ) {
        // The given instances are kept, not copied; prepare() can generate extended atom types on
        // them.
        this.query = query;
        preparePending = true;
        this.target = target;
        queryAtomMask = targetAtomMask = null;
        countQueryAtomTypes();
    }

    /** Sets the query molecule */
    public void setQuery( Molecule queryMolecule ) {
        query = new StaticMolecule( queryMolecule, true );
        queryAtomMask = null;
        // Only query changes set preparePending; setTarget leaves it, since the start order
        // depends on the query alone.
        preparePending = true;
        countQueryAtomTypes();
    }

    /** Sets the target molecule */
    public void setTarget( Molecule targetMolecule ) {
        target = new StaticMolecule( targetMolecule, true );
        targetAtomMask = null;
    }

    /** Limits the number of the search steps.
     * The default value of the step count limit is 0
     * meaning that there is no constraint. */
    public void setStepCountLimit( long stepCountLimit ) {
        // Zero or negative disables the limit; one step is one successful atom assignment.
        this.stepCountLimit = stepCountLimit;
    }
  
	
    /**
     * Sets the minimum common size. Only common substructures
     * with at least <code>minSize</code> atoms are reported.
     * @param minSize the minimum size of a result
    */
    public void setMinimumCommonSize( int minSize ) {
	// Start atoms whose tree is smaller than this are skipped outright.
	minimumCommonSize = minSize;
    }

    /**
     * If the argument is true, then the atom type is ignored.
     */
    public void setIgnoreAtomType( boolean value ) {
	ignoreAtomType = value;
    }

    /**
     * If the argument is true, then the hybridization is ignored. Default is true.
     */
    public void setIgnoreHybridization( boolean value ) {
	ignoreHybridization = value;
    }

    /**
     * If the argument is true, then the charge is ignored. Default is true.
     */
    public void setIgnoreCharge( boolean value ) {
	ignoreCharge = value;
    }

    /**
     * If the argument is true, then isotope is ignored. Default is true
     */
    public void setIgnoreIsotopes( boolean value ) {
	ignoreIsotopes = value;
    }

    /**
     * If the argument is true, then the bond type is ignored.
     */
    public void setIgnoreBondType( boolean value ) {
	ignoreBondType = value;
    }

    public void setIgnoreHydrogens( boolean value ) {
	ignoreHydrogens = value;
    }

    /**
     * If the argument is true, then ring bonds are not broken. Default value is true.
     */
    public void setDontBreakRingBonds( boolean value ) {
	dontBreakRingBonds = value;
    }
    
    /**
     * Sets the search mode to {@link #MODE_EXACT}, {@link #MODE_FAST}, {@link #MODE_TURBO}. 
     * Default mode is {@link #MODE_FAST}.
     */
    public void setMode( int mode ) {
        // Not validated: any value other than MODE_FAST and MODE_TURBO behaves like MODE_EXACT.
        this.mode = mode;   
    }
    

    /**
     * Turns on the mode calculating all common substructures.
     * @see #search()
     * @see #getCSCount()
     * @see #getCS(int)
     * @see #getCSSize(int)
     */
    public void setAllCS( boolean b ) {
        allCS = b;   
    }
    
    
    /**
     * Turns on/off the check of extended atom types. 
     * If turned on, atoms are compared by their extended atom types.
     */
    public void setMatchExtendedAtomTypes( boolean matchExtendedAtomTypes ) {
        this.matchExtendedAtomTypes = matchExtendedAtomTypes;   
    }

	
    /**
     * Returns the number of the search steps.
     */
    long getStepCount() {
        return stepCount;
    }
	
	
    public void excludeQueryAtom( int atomIndex ) {
        // Allocated on the first exclusion with all atoms enabled. Call after setting the query;
        // setting molecules clears the mask.
        if ( queryAtomMask == null ) {
            queryAtomMask = new boolean[ query.getAtomCount() ];
            fillBooleans( queryAtomMask, true );
        }
        queryAtomMask[atomIndex] = false;
    }

	
    public void excludeTargetAtom( int atomIndex ) {
        if ( targetAtomMask == null ) {
            targetAtomMask = new boolean[ target.getAtomCount() ];
            fillBooleans( targetAtomMask, true );
        }
        targetAtomMask[atomIndex] = false;
    }


    public void setTimeLimit( long milliseconds ) {
	// Zero disables the limit; elapsed time counts from prepare().
	this.timeLimit = milliseconds;
    }
	
	
    /**
     * Searches all common substructures with maximum size.
     * @return <code>true</code> if at least one valid solution was found
     * @see #getResult()
     * @see #getResultSize()
     * @see #getResultAsMolecule()
     * @see #getResultAsSmiles(boolean)
     * @see #getResultAsStaticMolecule()
     * @see #getRGroupAtoms()
     */
    public boolean search() {
	// Each findNext() call reports at most one more optimal mapping, so looping until false
	// exhausts all start atoms.
	if ( !findFirst() )
	    return false;
	while ( findNext() )
	    ;
        return true;
    }
	
	
    /**
     * Performs a search for the first common substructure satisfying
     * the current search settings.
     * @return <code>true</code> if a common substructure was found
     * @see #search()
     * @see #findNext()
     * @see #getResult()
     * @see #getResultSize()
     */
    public boolean findFirst() {
	// prepare() discards earlier results and limit states.
	prepare();
	for ( startAtom = 0 ; startAtom < query.getAtomCount() ; startAtom++ ) {
            // Integer.MAX_VALUE marks start atoms removed by pruneAtomOrder.
            if ( atomOrder[startAtom] == Integer.MAX_VALUE ) 
                continue;
		
            buildComponent( atomOrder[startAtom] );
            // initSearchState can only shrink the tree, so a tree already too small is skipped
            // before candidate rows are built.
            if ( treeSize < minimumCommonSize )
                continue;
		
            initSearchState();
            if ( treeSize < minimumCommonSize )
                continue;
		
            exhausted = false;
            depth     = 0;
	    
            // Stops early only on an optimal result; any other finished walk is backtracked to its
            // next alternative.
            while ( ( !exhausted ) && ( !timedOut ) && ( !stepLimitReached ) )
                if ( searchNext() && foundOptimal )
                    return true;
                else
                    backtrack();
        }
        // Reached with startAtom equal to the atom count, so a following findNext() returns false
        // at once.
        return result != null;
    } 

	
    /**
     * Performs a search for the next common substructure satisfying the 
     * current search settings. Should be called after {@link #findFirst()}.
     * @return <code>true</code> if a common substructure was found
     * @see #findFirst()
     * @see #getResult()
     * @see #getResultSize()
     */
    public boolean findNext() {
    	// A reached limit stays in force until findFirst() calls prepare() again.
    	if ( timedOut || stepLimitReached )
           return false;
	
    	if ( startAtom == query.getAtomCount() ) 
            return false;

    	// The walk that returned last is still at full depth; backtracking first avoids reporting
    	// the same mapping again.
    	foundOptimal = false;
    	if ( !exhausted )
            backtrack();
        
    	for ( ;; ) {
            while ( ( !exhausted ) && ( !timedOut ) && ( !stepLimitReached ) )
                if ( searchNext() && foundOptimal )
                    return true;
                else
                    backtrack();

            exhausted = false;
            depth = 0;

            // Pre-increment moves past the start atom just finished.
            while ( ++startAtom < query.getAtomCount() ) {
                if ( atomOrder[startAtom] == Integer.MAX_VALUE ) 
                    continue;
                
                buildComponent( atomOrder[startAtom] );
                if ( treeSize < minimumCommonSize )
                    continue;

                initSearchState();
                if ( treeSize >= minimumCommonSize )
                    break;
            }
            if ( startAtom == query.getAtomCount() )
                return false;
    	}
    }

    /** Returns the target atom index mapped to each query atom, -1 for unmapped atoms. */
    public int[] getResult() {
	// The internal array is returned, not a copy.
	return result;
	}
	
    /** Returns the size of the best result. */
    public int getResultSize() {
	return bestResultSize;
    }
    
    /**
     * Returns the number of the found common substructures.
     * Can only be called in allCS mode (see {@link #setAllCS(boolean)}).
     * @see #getCS(int)
     * @see #getCSSize(int)
     */
    public int getCSCount() {
        if ( !allCS )
            throw new RuntimeException( "Bad usage: getCSCount() can be called in allCS mode only." );
        return commonSubstructures.size();
    }
    
    /**
     * Returns the {@code index}-th common substructure, i.e. the 
     * target atom index mapped to each query atom.
     * Can only be called in allCS mode (see {@link #setAllCS(boolean)}).
     * @see #getCSCount()
     * @see #getCSSize(int)
     */
    public int[] getCS( int index ) {
        if ( !allCS )
            throw new RuntimeException( "Bad usage: getCS() can be called in allCS mode only." );
        return (int[] )commonSubstructures.get( index );
    }
    
    /**
     * Returns the size (atom count) of the {@code index}-th common substructure.
     * Can only be called in allCS mode (see {@link #setAllCS(boolean)}).
     * @see #getCSCount()
     * @see #getCS(int)
     */
    public int getCSSize( int index ) {
        if ( !allCS )
            throw new RuntimeException( "Bad usage: getCSSize() can be called in allCS mode only." );
        return ( ( Integer )commonSubstructureSizes.get( index ) ).intValue(); 
    }


    /** Returns the result as a SMILES string.
     * @param atomMapWanted currently not used */
    public String getResultAsSmiles( boolean atomMapWanted ) {
        if ( result == null )
	    return null;
        return buildSmiles( result, atomMapWanted );
    }

    /**
     * Returns the resulting common substructure as Molecule. 
     * @see #search()
     * @see #getResult()
     * @see #getResultSize()
     */
    public Molecule getResultAsMolecule() {
	if ( result == null )
	    return null;
	// resultMolecule is rebuilt on every call; the SMILES text is discarded.
	buildSmiles( result, false );
	return resultMolecule;
    }


    /**
     * Returns the resulting common substructure as StaticMolecule. 
     * @see #search()
     * @see #getResult()
     * @see #getResultSize()
     */
    public StaticMolecule getResultAsStaticMolecule() {
        if ( result == null )
            return null;

        // newIndex maps query indices to result atom indices; only mapped entries are set.
        int[] newIndex = new int[ query.getAtomCount() ];

        StaticMolecule sm = new StaticMolecule( bestResultSize, bestResultSize, 777 );
        int count = 0;
        for ( int i = 0; i < query.getAtomCount(); ++i ) {
            if ( result[i] != -1 ) {
                sm.addAtom( ( byte )query.getAtomType( i ) );
                newIndex[i] = count++;
            }
        }
        for ( int i = 0; i < query.getAtomCount(); ++i ) {
            if ( result[i] != -1 ) {
                // Each bond between mapped query atoms is taken once (j < i) with the query bond
                // type, without checking the target bond as buildSmiles does.
                for ( int j = 0; j < i; ++j) {
                    if ( result[j] != -1 && query.areNeighbors( i, j ) ) {
                        sm.addBond( newIndex[i], newIndex[j], query.getBondType( i, j ) );
                    }
                }
            }
        }

        int[] rGroupAtoms = getRGroupAtoms(); // result atom indices
        for ( int i = 0; i < rGroupAtoms.length; ++i ) {
            rGroupAtoms[i] = newIndex[rGroupAtoms[i]]; // recalculate with new indexing
        }
        return sm;
    }    

    /**
     * Returns the mapped query atoms that have a neighbor outside the
     * mapping, once for each such neighbor in the query and in the target.
     * @see #search()
     * @see #getResult()
     */
    public int[] getRGroupAtoms() {
        // Upper bound: each bond of either molecule adds at most one entry per end. Call only when
        // a result exists; result is dereferenced directly.
        int[] atoms = new int[ 2 * query.getBondCount() + 2 * target.getBondCount() ];

        int count = 0;
        for ( int i = 0; i < query.getAtomCount(); ++i ) {
            if ( result[i] != -1 ) {
                for ( int j = 0; j < query.getNeighborCount( i ); ++j ) {
                    int nbi = query.getNeighbor( i, j );
                    if ( result[nbi] == -1 ) {
                         // An atom is listed once per unmapped neighbor, so it can appear several
                         // times.
                         atoms[count++] = i; 
                    }
                }
            }
        }

        // neighbors in the target
        for ( int i = 0; i < query.getAtomCount(); ++i ) {
            if ( result[i] != -1 ) {
                int mi = result[i]; // corresponding target index
                for ( int j = 0; j < target.getNeighborCount( mi ); ++j ) {
                    int nbi = target.getNeighbor( mi, j );
                    // target neighbor is not in mapped atoms
                    if ( !Ints.contains( result, nbi ) ) {
                        atoms[count++] = i;
                    }
                }
                
            }
        }
        int[] newAtoms = new int[count];
        System.arraycopy( atoms, 0, newAtoms, 0, count );
        return newAtoms;
    }

    /** Returns the query atoms of the MCS.
     * @return array of query atom indices or null if no MCS was found.
     * @see #search()
     * @see #getResult()
     * @see #getResultSize()
     */
    public int[] getResultQueryAtoms() {
        if ( result == null )
            return null;
        // Query indices in ascending order.
        int[] atoms = new int[ bestResultSize ];
        int count = 0;
        for ( int i = 0; i < result.length; ++i ) {
            if ( result[i] != -1 ) {
                atoms[count++] = i;
            }
        }
        return atoms;
    }

    /** Returns the target atoms of the MCS, in the order of the
     * corresponding query atoms.
     * @return array of target atom indices or null if no MCS was found.
     * @see #getResultQueryAtoms()
     * @see #getResult()
     * @see #getResultSize()
     */
    public int[] getResultTargetAtoms() {
        if ( result == null )
            return null;
        int[] atoms = new int[ bestResultSize ];
        int count = 0;
        for ( int i = 0; i < result.length; ++i ) {
            if ( result[i] != -1 ) {
                atoms[count++] = result[i];
            }
        }
        return atoms;
    }

    /**
     * Extends the current mapping along the search tree.
     * Returns false if an atom could not be assigned or a limit was reached.
    */
    private boolean searchNext() {
        // Each pass tries the current state at depth and on success moves one level deeper.
        // Results are recorded at every depth once the minimum size is reached, so mappings that
        // stop early still count.
        while ( ( depth != treeSize ) && ( !timedOut ) && ( !stepLimitReached ) ) {
            if ( tryAssign() ) {
                if ( mappedCount >= minimumCommonSize ) {
                    // With ring protection a mapping is recorded only while no ring is left
                    // half-mapped.
                    if ( !dontBreakRingBonds || ringsConsistent() )
                        recordResult();
                }
                depth++;

                // The time check runs once per successful assignment, against the start time set
                // in prepare().
                timedOut = ( timeLimit != 0 ) && ( System.currentTimeMillis() - startTime > timeLimit );
                // The step counter advances only when a limit is set, so getStepCount() stays 0
                // without one.
                stepLimitReached = stepCountLimit > 0 && ( ++stepCount > stepCountLimit );
            } 
            else {
                // Depth stays at the failing position so backtrack tries its next state there.
                return false;
            }
        }
        // The loop leaves depth equal to treeSize; stepping back puts it on the last position for
        // backtrack.
        depth--;
        // True means the whole tree was walked without hitting a limit.
        return !timedOut && !stepLimitReached;
    } 
    
    private boolean tryAssign() {
        // Reading before the range check is safe: the last state points at the -1 sentinel, which
        // is still inside the row.
        int candidate = candidates[depth][state[depth]];
        // Root positions have no placed neighbor, so only the atom itself is checked; at the
        // sentinel a root fails instead of being left unmapped.
        if ( depth == 0 || parentNode[depth] == -2 ) {    // first atom of a component
            if ( state[depth] == baseCount[depth] - 1 )   // no candidate left
                return false;
            else if ( !atomsMatch( route[depth], candidate ) )   // if the two atoms don't match
                return false;
            else {
                if ( !checkRingMapping( candidate ) )
                    return false;
                targetAtomUsed[candidate] = true;
                levelAssigned[depth] = true;
                mappedCount++;
            }
        }
        else {
            // At a non-root position the sentinel state means leaving this query atom out of the
            // mapping.
            if ( state[depth] == baseCount[depth] - 1 ) {
                if ( baseCount[depth] == 1 ) {
                    return true;
                }
                else {
                    // In turbo mode atoms are never left out, so the walk fails at the first atom
                    // that cannot be mapped.
                    if ( mode == MODE_TURBO )   
                        return false;
                    int param = ( parentNode[depth] == -1 ? depth - 1 : parentNode[depth] );
                    // With ring protection only atoms in no ring may be left out, since leaving
                    // out a ring atom would cut ring bonds.
                    return !dontBreakRingBonds || queryAtomRings[route[depth]] == 0; // not a ring atom
                }
            }
            else if ( targetAtomUsed[candidate] ) {    // target is already mapped
                // A target atom may back at most one query atom.
                return false;
            }
            else { // check compatibility of bonds
                // The predecessor is the previous position when bonded to it, otherwise the
                // earlier neighbor recorded in parentNode.
                int param = ( parentNode[depth] == -1 ? depth - 1 : parentNode[depth] );

                // An atom whose predecessor was left out cannot be mapped, which keeps the mapped
                // atoms connected along the tree.
                if ( state[param] == baseCount[param] - 1 ) {
                    return false;
                } 

                // Index errors are reported with both molecules and the positions, then rethrown
                // unchanged.
                try {
                    if ( !checkPredecessor( param ) ) {
                        return false;
                    }
                } 
                catch ( ArrayIndexOutOfBoundsException e ) {
                    e.printStackTrace( System.out );
                    System.err.println( "q=" + query.toMolecule().toFormat( "smiles" ) );
                    System.err.println( "t=" + target.toMolecule().toFormat( "smiles" ) );
                    System.err.println( "pos=" + depth + " predecessorPos=" + param );
                    dump();
                    throw e;
                }

                if ( !checkRingMapping( candidate ) )
                    return false;

                // if this is the last query atom or all the target atoms are already mapped
                if ( dontBreakRingBonds && ( depth + 1 == treeSize || allTargetAtomsUsed() ) ) {
                    // Whole-ring consistency is only checked at the last position or when no
                    // target atom is free, since no later atom can then complete a half-mapped
                    // ring.
                    if ( !ringsConsistent() ) {
                        return false;
                    }
                }

                // State is marked only after every check passed, so backtrack undoes exactly the
                // positions with levelAssigned set.
                targetAtomUsed[candidate] = true;
                levelAssigned[depth] = true;
                mappedCount++;
            }
        }
        return true;
    }
   
    private boolean allTargetAtomsUsed() {
        for ( int i = 0; i < targetAtomUsed.length; i++ ) {
            if ( !targetAtomUsed[i] )
                return false;
        }
        return true;
    }

    /** checks if all partially mapped rings in both query and target are compatible. */
    private boolean ringsConsistent() {
        // Rings with no mapped atom or with all atoms mapped are fine; only partial rings need the
        // shared-ring check.
        for ( int i = 0; i < queryRingMapped.length; i++ ) {
            if ( queryRingMapped[i] == 0  )    // 0 means that no atoms are mapped in this ring
                continue;
            else if ( queryRingMapped[i] == queryRingSizes[i] )   // the ring is already mapped
                continue;
            else if ( !checkRingCompatibility( i, queryAtomRings, queryRingCount, queryRingMapped, queryRingSizes ) )
                return false;
        }
        for ( int i = 0; i < targetRingMapped.length; i++ ) {
            if ( targetRingMapped[i] == 0  )    // 0 means that no atoms are mapped in this ring
                continue;
            else if ( targetRingMapped[i] == targetRingSizes[i] ) // the ring is already mapped
                continue;
            else if ( !checkRingCompatibility( i, targetAtomRings, targetRingCount, targetRingMapped, targetRingSizes ) )
                return false;
        }
        return true;
    }

    private boolean checkRingMapping( int candidate ) {
        // Ring bookkeeping is needed only for query ring atoms with ring protection on. The
        // 16-entry arrays cap the number of rings one query atom can be in.
        if ( dontBreakRingBonds && queryAtomRings[route[depth]] != 0 ) {    // qry is in any ring
                int[] candidateRings = new int[16];
                int[] ringMap = new int[16]; 
                if ( !findCompatibleRings( candidateRings, ringMap, candidate ) )
                    return false;

                if ( depth + 1 == treeSize ) {
                }
                markRingMapping( candidateRings, ringMap, candidate );
        }
        return true;
    }

    private boolean findCompatibleRings( int[] candidateRings, int[] ringMap, int trgAtom ) {
        fillInts( candidateRings, -1 );
        fillInts( ringMap, -1 );
        // Collect the query rings of the current atom. Example: ring bits 0b101 give
        // candidateRings {0, 2, -1, ...}.
        int index = 0;
        int shifter = 1;
        for ( int i = 0; i < queryRingCount; i++ ) {
            if ( ( queryAtomRings[route[depth]] & shifter ) != 0 ) { // the bit is set for atom's ring position
                candidateRings[index++] = i;
            }
            shifter <<= 1;
        }
        
        // drop the rings already mapped onto target rings that do not contain the target atom
        int ringCandidateCount = index;
        // A query ring already mapped onto target rings stays a candidate only if the target atom
        // lies in one of them. Example: ring 0 mapped onto target bits 0b10 and a candidate with
        // bits 0b01 drops ring 0; if ring 2 is still unmapped the candidate is kept through it.
        for ( int i = 0; i < ringCandidateCount; i++ ) {
            if ( queryRingToTargetRings[candidateRings[i] ] != 0
                    && ( queryRingToTargetRings[candidateRings[i]] & targetAtomRings[trgAtom] ) == 0 ) {
                candidateRings[i] = -1;
                index--;
            }
        }
        // False when no ring of this query atom can take the candidate.
        return index != 0;
    }
   
    private void markRingMapping( int[] candidateRings, int[] ringMap, int candidate ) {
        for ( int i = 0; i < candidateRings.length; i++ ) {
            if ( candidateRings[i] != -1 ) {
                        
                // Each remaining query ring records the candidate's target rings and one more
                // mapped atom; the level bits let backtrack undo exactly this.
                queryRingToTargetRings[candidateRings[i]] |= targetAtomRings[candidate];
                queryRingMapped[candidateRings[i]]++;

                levelQueryRingBits[depth] |= 1 << candidateRings[i];
                levelTargetRingBits[depth] |= targetAtomRings[candidate];
            }
        }

        // Target ring counts rise once per target ring of the candidate, however many query rings
        // matched, which matches the single decrement per bit in backtrack.
        int shifter = 1;
        for ( int i = 0; i < targetRingMapped.length; i++ ) {
            if ( ( targetAtomRings[candidate] & shifter ) != 0 )
                targetRingMapped[i]++;
            shifter <<= 1;
        }
    }

    /** Checks the rings sharing atoms with the given partially mapped ring. */
    private boolean checkRingCompatibility( int ringIndex, int[] ringAtoms, int ringCount, int[] ringMapped, int[] ringSizes ) {
        // Up to 16 distinct other rings can be recorded; otherRings and otherRingAtoms advance
        // together.
        int[] otherRingAtoms = new int[16];   // atoms shared with other rings
        int index = 0;
        int[] otherRings = new int[16];  // array of rings to be checked
        int pos = 0;
        int ringPos = 1 << ringIndex; // bit of the ring

        for ( int i = 0; i < ringAtoms.length; i++ ) {
            if ( ( ringAtoms[i] & ringPos ) == 0 ) // this atom is not in the ring
                continue;
            // The ring bit is known to be set, so subtracting clears it: 0b0110 - 0b0010 = 0b0100
            // leaves only the other rings.
            if ( ringAtoms[i] - ringPos == 0 ) // this atom is in the current ring only
                continue;
            int ringBits = ringAtoms[i] - ringPos; // bits of the other rings of the atom
            int shifter = 1;
            for ( int j = 0; j < ringCount; j++ ) {
                if ( ( ringBits & shifter ) != 0 ) {
                    boolean known = false;
                    for ( int m = 0; !known && m < index; m++ ) {
                        known = otherRings[m] == j;
                    }
                    if ( !known ) {
                        otherRings[index++] = j;
                        otherRingAtoms[pos++] = i;
                    }
                }
                shifter <<= 1;
            }
        }

        // A partially mapped ring that shares no atom with another ring is rejected. Example: a
        // lone six-membered ring with three atoms mapped fails here.
        if ( pos == 0 ) // no other neighbor ring atoms found
            return false;

        // A partial ring passes only if none of the rings sharing atoms with it is itself
        // partially mapped.
        for ( int i = 0; i < index; i++ ) {
            int bit = 1;
            for ( int j = 0; j < ringCount; j++ ) {
                if ( otherRings[i] == j ) {
                    if ( ringMapped[j] != 0 && ringMapped[j] != ringSizes[j] ) // partially mapped
                        return false;
                } 
                bit <<= 1;
            }
        }

        return true;
    }

    /** Checks that the candidate of the current atom is bonded consistently
     *  to the target atom mapped to the predecessor at the given position.
    */
    private boolean checkPredecessor( int pos ) {
        // pos is the predecessor's position. A predecessor at its sentinel means no bond can be
        // checked, so the candidate is refused.
        int mappedToParent = candidates[pos][state[pos]];
        // the last (-1) value means that the parent is not mapped
        if ( baseCount[pos] == state[pos] + 1 ) {
            mappedToParent = -1;
        }
        else {
            mappedToParent = candidates[pos][state[pos]];
        }
        if ( mappedToParent == -1 ) {
            return false;
        }

        int queryAtom = route[depth];
        int mappedToAtomAtPos, mappedToPredecessor;
        // if is last (-1) value
        if ( state[depth] == baseCount[depth] - 1 ) {
            mappedToAtomAtPos = -1;
        }
        else {
            mappedToAtomAtPos = candidates[depth][state[depth]];
        }
        mappedToPredecessor = mappedToParent;

        int bondType = -1;
        try {
            if ( mappedToAtomAtPos == -1 || mappedToPredecessor == -1 ) { 
                // no bond should be checked because not all atoms are mapped
            }
            else { // both bonded atoms are mapped, is the same atom mapped twice?
                // Two query atoms on one target atom would collapse a bond.
                if ( mappedToAtomAtPos == mappedToPredecessor ) {
                    return false;
                }
                // the corresponding target atoms have to be bonded
                if ( !target.areNeighbors( mappedToAtomAtPos, mappedToPredecessor ) ) {
                    // The target atoms must be bonded even when bond types are ignored.
                    return false;
                }   
                bondType = target.getBondType( mappedToAtomAtPos, mappedToPredecessor );
            }                
        }
        catch ( ArrayIndexOutOfBoundsException e ) {
            System.err.println( "targetAtomMappedToAtomAtPos = " + mappedToAtomAtPos );
            System.err.println( "targetAtomMappedToPredecessor = " + mappedToPredecessor );
            throw e;
        }

        // check if the target atom matches the query atom
        if ( mappedToAtomAtPos != -1 && !atomsMatch( queryAtom, mappedToAtomAtPos ) ) {
            return false;
        }

        int predecessorAtomInQuery = route[pos];
        // the query bond has to exist and have the same type as the target bond
        if ( bondType != -1 && !ignoreBondType ) {
            // route[pos] is a query neighbor by the way parentNode is built, so the type
            // comparison is what decides here.
            if ( query.areNeighbors( queryAtom, predecessorAtomInQuery ) ) {
                if ( query.getBondType( queryAtom, predecessorAtomInQuery ) == bondType ) {
                    // ok
                }
                else { // query bond type is different from target bond type
                    return false;
                }
            }
            else { // the two atoms are bonded in target but not in query
                return false;
            }
        }

        // check the bonds to the other neighbors evaluated before
        if ( mappedToAtomAtPos != -1 ) {
            if ( !checkNeighborBonds( predecessorAtomInQuery, queryAtom, mappedToAtomAtPos ) ) {
                return false;
            }
        }

        return true;
    }

    private boolean checkNeighborBonds( int predecessorAtomInQuery, int queryAtom, int mappedToAtomAtPos ) {
        // Besides the predecessor, every placed and mapped query neighbor must be bonded in the
        // target with the same type. With ignoreBondType the whole test is skipped, so
        // ring-closing bonds need not exist in the target then.
        for ( int k = 0; k < query.getNeighborCount( queryAtom ); k++ ) {
            int nb = query.getNeighbor( queryAtom, k );
            if ( nb != predecessorAtomInQuery ) {
                int pos = queryAtomPosition[nb];
                
                // Positions above depth are not placed yet; dropped atoms carry Integer.MAX_VALUE
                // and are skipped here.
                if ( pos <= depth ) { // is it evaluated before?
                    int mappedToAtomAtPos_ = candidates[pos][state[pos]];
                    if ( mappedToAtomAtPos_ == -1 ) { 
                        continue;
                    }
                    if ( !ignoreBondType ) {
                        int bondType = query.getBondType( queryAtom, nb );
                        if ( !target.areNeighbors( mappedToAtomAtPos, mappedToAtomAtPos_ ) )
                            return false;
                        else if ( bondType != target.getBondType( mappedToAtomAtPos, mappedToAtomAtPos_ ) ) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /** Checks if the two atoms are mappable onto each other.
     * @param queryAtom the query atom
     * @param targetAtomIndex the target atom
     */
    private boolean atomsMatch( int queryAtom, int targetAtomIndex )  {
        // atom maps, if set, have to be equal
        if ( query.getAtomMap( queryAtom ) > 0 || target.getAtomMap( targetAtomIndex ) > 0 ) {
            // When either side has an atom map number above 0 the numbers must be equal, so a
            // mapped atom only matches the same map number.
            if ( query.getAtomMap( queryAtom ) != target.getAtomMap( targetAtomIndex ) ) {
                return false;
            }
        }
        // Query R-group and S-group atoms accept any target atom here, skipping the type,
        // hybridization, charge and isotope tests; candidates come from the matrix, which already
        // required equal ids.
        if ( query.getRgroupId( queryAtom ) != 0 || query.getSGroupId( queryAtom ) != null ) {
            return true;
        }

        int qryType = query.getAtomType( queryAtom );
        int trgType = target.getAtomType( targetAtomIndex );

        if ( !ignoreAtomType ) {
            // Type codes as described in atomsCompatibleWithRings: 128 list, 129 not-list, 131
            // any, 132 any except types 1 and 6.
            if ( qryType == 128 ) {
                // atom list
                if (!query.inAtomList(queryAtom, trgType)) {
                    return false;
                }
            }
            else if ( qryType == 129 ) {
                // not list
                if (query.inAtomList(queryAtom, trgType)) {
                    return false;
                }
            }
            else if ( qryType == 132 ) {
                if ( trgType == 1 || trgType == 6 ) {
                    return false;
                }
            }
            else if ( qryType != 131 && qryType != trgType ) {  // 131 matches any atom
                return false;
            }
        }

        if ( !ignoreHybridization ) 
            if ( query.getHybridizationState( queryAtom ) != target.getHybridizationState( targetAtomIndex ) ) {
                return false;
            }

        if ( !ignoreCharge ) 
            if ( query.getCharge( queryAtom ) != target.getCharge( targetAtomIndex ) ) {
                return false;
            }

        if ( !ignoreIsotopes )
            if ( query.getMassno( queryAtom ) != target.getMassno( targetAtomIndex ) ) {
                return false;
            }

        return true;
    }

    /**
     * The search is backtracked to the previous tree node
    */
    private void backtrack() {
        // Undo the assignment at the current position, then move it to its next state. A position
        // with no state left is reset and the walk climbs one level. The tree is exhausted only
        // when position 0 runs out.
        for ( ;; ) {
            if ( levelAssigned[depth] ) {
                int candidateAtomAtPos = candidates[depth][state[depth]];
                targetAtomUsed[candidateAtomAtPos] = false;
                mappedCount--;
                levelAssigned[depth] = false;
                if ( levelQueryRingBits[depth] != 0 ) {
                    int mask = 1;
                    for ( int i = 0; i < queryRingCount; i++ ) {
                        if ( ( levelQueryRingBits[depth] & mask ) != 0 ) {
                            // OR-ed target ring bits cannot be subtracted again, so this query
                            // ring's mapping is rebuilt from the assigned positions below this one
                            // that touched it. Example: ring 0 marked at positions 1 and 3 with
                            // target bits 0b01 and 0b11; undoing position 3 leaves 0b01.
                            queryRingToTargetRings[i] = 0;
                            for ( int k = 0; k < depth; k++ ) {
                                if ( levelAssigned[k] && ( levelQueryRingBits[k] & mask ) != 0 )
                                    queryRingToTargetRings[i] |= targetAtomRings[candidates[k][state[k]]];
                            }
                            queryRingMapped[i]--;
                        }
                        mask <<= 1;
                    }
                    mask = 1;
                    for ( int i = 0; i < targetRingCount; i++ ) {
                        if ( ( levelTargetRingBits[depth] & mask ) != 0 ) {
                            targetRingMapped[i]--;
                        }
                        mask <<= 1;
                    }
                    levelQueryRingBits[depth] = 0;
                    levelTargetRingBits[depth] = 0;
                }
            } 
            // The -1 sentinel is itself a state meaning "leave this atom unmapped", so states run
            // up to baseCount - 1.
            if ( state[depth] < baseCount[depth] - 1 ) {
                state[depth]++;
                exhausted = false;
                return;
            }
            if ( depth == 0 ) {
                exhausted = true;
                return;
            }
            // Reset on the way up so the position restarts from its first candidate when it is
            // entered again.
            state[depth--] = 0;
        }
    }

    /** builds the search tree of the query atoms with a BFS search */
    private void buildComponent( int startAtom ) {
        // Builds route in BFS order from startAtom. A disabled start atom leaves treeSize at 0.
        treeSize = 0;

        int i;
        for ( i = 0; i < visited.length; i++ )
            visited[i] = false;

        if ( !isQueryAtomEnabled( startAtom ) )
            return;

        // The queue holds (predecessor, atom) pairs; -1 marks the root.
        queue.addLast( -1 );
        queue.addLast( startAtom );

        bfsComponent();

        while ( !queue.empty && multiComponent ) {
            queue.clear();
            for ( i = 0; i < query.getAtomCount(); i++ ) {
                if ( !visited[i] ) {
                    queue.addLast( -1 );
                    queue.addLast( i );
                    break;
                }
            }
            bfsComponent();
        }
    }

    private void bfsComponent() {
        while ( !queue.isEmpty() ) {
            int predecessor = queue.removeFirst();
            int n = queue.removeFirst();

            // Atoms are marked on removal, so an atom reached twice through a ring is queued twice
            // and skipped the second time.
            if ( visited[n] )
                continue;

            visited[n] = true;
            // Hydrogens are marked visited but not placed, and their neighbors are not queued, so
            // the walk ends there.
            if ( ignoreHydrogens && query.getAtomType( n ) == 1 )
                continue;
            
            route[treeSize++] = n;
            for ( int i = 0; i < query.getNeighborCount( n ); i++ ) {
                final int neighbor = query.getNeighbor( n, i );
                // Skipping only the predecessor keeps the queue small; other back edges are
                // filtered by visited. Each placed atom pushes two ints per neighbor, and overflow
                // throws.
                if ( neighbor != predecessor && isQueryAtomEnabled( neighbor ) ) {
                    queue.addLast( n );
                    queue.addLast( neighbor );
                }
            }
        }
    }

    private boolean isQueryAtomEnabled( int n ) {
        return ( queryAtomMask == null || queryAtomMask[n] );
    }

    private boolean isTargetAtomEnabled( int n ) {
        return ( targetAtomMask == null || targetAtomMask[n] );
    }

    private void initSearchState() {
        // Compacts route in place, dropping query atoms with no compatible enabled target atom,
        // and closes each candidate row with a -1 sentinel. Example: a query atom compatible with
        // target atoms 2 and 5 gets row {2, 5, -1} and baseCount 3; states 0 and 1 map it, state 2
        // leaves it unmapped. Every kept row has a baseCount of at least 2.
        int treeSize1 = 0;
        int nTargetAtoms = target.getAtomCount();
        for ( int i = 0; i < treeSize; ++i ) {
            queryAtomPosition[route[i]] = treeSize1;
            baseCount[treeSize1] = 0;
            for ( int trgAtomIndex = 0; trgAtomIndex < nTargetAtoms; ++trgAtomIndex ) {
                if ( isTargetAtomEnabled( trgAtomIndex ) && atomMatchMatrix[route[i] * nTargetAtoms + trgAtomIndex] ) {
                    candidates[treeSize1][baseCount[treeSize1]++] = trgAtomIndex;
                }
            }
            if ( baseCount[treeSize1] != 0 ) {
                candidates[treeSize1][baseCount[treeSize1]++] = -1;
                route[treeSize1] = route[i];
                treeSize1++;
            } else {
                // Dropped atoms get an out-of-range position so the pos <= depth test in
                // checkNeighborBonds never treats them as placed.
                queryAtomPosition[route[i]] = Integer.MAX_VALUE;
            }
        }
        treeSize = treeSize1;

        int j;
        for ( int i = 0; i < treeSize; ++i ) {
            parentNode[i] = -1;
        }

        // parentNode is -1 when bonded to the previous position, otherwise the nearest earlier
        // bonded position, or -2 when none exists; dropping atoms above can leave gaps in the BFS
        // order that give -2.
        for ( int i = 1; i < treeSize; ++i ) {
            if ( !query.areNeighbors( route[i], route[i - 1] ) ) {
                for ( j = i - 2; j >= 0; --j ) {
                    if ( query.areNeighbors( route[i], route[j] ) ) {
                        break;
                    }
                }
                if ( j < 0 ) {
                    parentNode[i] = -2;
                } else {
                    parentNode[i] = j;
                }
            }
        }

        foundOptimal = false;
        for ( int i = 0; i < state.length; ++i ) {
            state[i] = 0;
            levelAssigned[i] = false;
        }
        for ( int i = 0; i < targetAtomUsed.length; ++i ) {
            targetAtomUsed[i] = false;
        }
        mappedCount = 0;
    }

    private boolean atomsCompatibleWithRings( int i, int j ) {
        // R-group and S-group query atoms need the same id on the target atom, whatever else they
        // are.
        if ( query.getRgroupId( i ) != 0 )
            return ( target.getRgroupId( j ) == query.getRgroupId( i ) );

        if ( query.getSGroupId( i ) != null )
            return ( target.getSGroupId( j ) != null &&
                target.getSGroupId( j ).equals( query.getSGroupId( i ) ) );

        // The type test below rejects the pair only when no rule accepts it: 131 any, 132 any
        // except 1 and 6, 128 and 129 by list membership, then plain type equality or, with
        // matchExtendedAtomTypes, the extended-type match instead.
        int qryAtomType = query.getAtomType( i );
        int trgAtomType = target.getAtomType( j );

        // Type 137 on either side never matches.
        if ( qryAtomType == 137 || trgAtomType == 137 )
            return false;


        // 131 matches any atom, 132 any atom except H and C,
        // 128 the atoms of the list, 129 the atoms not in the list
        if ( !ignoreAtomType && qryAtomType != 131
                && ( qryAtomType != 132 || trgAtomType == 1 || trgAtomType == 6 )
                && ( qryAtomType != 128 || !query.inAtomList( i, trgAtomType ) )
                && ( qryAtomType != 129 || query.inAtomList( i, trgAtomType ) )
                && ( matchExtendedAtomTypes || trgAtomType != qryAtomType )
                && ( !matchExtendedAtomTypes || !query.matchingExtendedAtomType( i, target.getExtendedAtomType( j ) ) ) ) {
            return false;
        }

        if ( !ignoreHybridization &&
	    query.getHybridizationState( i ) != target.getHybridizationState( j ) ) {
	    return false;
    	}
	// compatibility of the ring memberships of the two atoms
        if ( dontBreakRingBonds ) {
            // Chain atoms always pair. A ring atom pairs with a chain atom only if the ring-side
            // atom also has a non-ring bond. Two ring atoms need a shared ring size. Example: an
            // atom only in a 5-ring (bit 32) and one only in a 6-ring (bit 64) give 32 & 64 = 0.
            if ( queryAtomRings[i] == 0 && targetAtomRings[j] == 0 ) {
                return true;
            }
            else if ( queryAtomRings[i] == 0 && targetAtomRings[j] != 0 ) {
                return hasChainBond( target, j );
            }
            else if ( queryAtomRings[i] != 0 && targetAtomRings[j] == 0 ) {
                return hasChainBond( query, i );
            }
            else {
                return ( queryAtomRingSizes[i] & targetAtomRingSizes[j] ) != 0;
            }
        }
        return true;
    }

    private boolean hasChainBond( StaticMolecule mol, int atom ) {
        // An atom with no neighbors has no chain bond.
        for ( int i = 0; i < mol.getNeighborCount( atom ); i++ ) {
            if ( !mol.isRingBond( atom, mol.getNeighbor( atom, i ) ) ) 
                return true;
        }
        return false;
    }

    private void recordResult() {
        if ( mappedCount < minimumCommonSize ) {
            return;
        }
        // Outside allCS mode only strictly larger mappings are kept; in allCS mode every mapping
        // at or above the minimum is considered.
        if ( !allCS && mappedCount <= bestResultSize ) {
            // not larger than the best result found so far
            return;
        }
        bestResultSize = mappedCount;

        // Query atoms outside the tree, beyond depth or at their sentinel stay -1.
        int[] mcs = new int[query.getAtomCount()];
        for ( int i = 0; i < mcs.length; i++ ) {
            mcs[i] = -1;
        }

        // unmapped query atoms keep -1
        for ( int i = 0; i <= depth; i++ ) {
            mcs[route[i]] = candidates[i][state[i]];
        }

        // In fast modes a recorded result also removes covered start atoms.
        if ( mode == MODE_FAST || mode == MODE_TURBO ) {
            pruneAtomOrder( mcs );
        }

        // A mapping with the same target for every query atom is not stored again.
        if ( isNewSubstructure( mcs ) ) {
            result = mcs;
            if ( allCS ) {
                insertCommonSubstructure( mcs, mappedCount );
            } else {
                // Only the mapping is appended here; the sizes vector is filled in allCS mode
                // only.
                commonSubstructures.addElement( mcs );
            }
            // maxResultSize counts all atoms, so optimal means the smaller molecule is fully
            // covered.
            foundOptimal = ( bestResultSize == maxResultSize );
        }
    }

    /**
     * Checks if {@code mcs} is not equal to the already known common
     * substructures.
     * @param mcs the tested common substructure
     * @return {@code false} if {@code mcs} equals (with the same atom order)
     *          to a known substructure
     */
    private boolean isNewSubstructure( int[] mcs ) {
        int[] comparedCS;
        for ( int i = 0; i < commonSubstructures.size(); ++i ) {
            boolean isEqual = true;
            comparedCS = ( int[] )commonSubstructures.elementAt( i );
            for ( int j = 0; isEqual && j < comparedCS.length; ++j ) {
                isEqual = ( comparedCS[j] == mcs[j] );
            }
            if ( isEqual ) {
                return false;
            }
        }

        return true;
    }

    private void insertCommonSubstructure( int[] cs, int size ) {
	// Insert cs into commonSubstructures and commonSubstructureSizes
        // vectors keeping them sorted by descending sizes
        int insertionIndex = 0;
        // Strict > puts a new entry before existing ones of equal size. Example: sizes [12, 10,
        // 10] and a new 10 insert at index 1.
        for ( ; insertionIndex < commonSubstructures.size() &&
            ( ( Integer )commonSubstructureSizes.get( insertionIndex ) ).intValue() > size;
            ++insertionIndex ) {
	}

        commonSubstructures.add( insertionIndex, cs );
        commonSubstructureSizes.add( insertionIndex, new Integer( size ) );
    }


    private String buildSmiles( int[] mcs, boolean atomMapWanted ) {
        int index = 0;
        int nb = query.getBondCount();

        // A bond is added only when the query and target bonds match per matchingBonds.
        // resultAtoms is overwritten on each call.
        resultMolecule = new Molecule( null, mappedCount, nb );

        for ( int i = 0; i < query.getAtomCount(); i++ ) {
            resultAtoms[i] = null;
            if ( mcs[i] == -1 )
                continue;
            resultAtoms[i] = new MolAtom( query.getAtomType( i ) );
            resultMolecule.add( resultAtoms[i] );
        }

        for ( int i = 0; i < query.getAtomCount(); i++ ) {
            if ( mcs[i] == -1 )
                continue;
            for ( int j = 0; j < i; j++ ) {
                if ( mcs[j] == -1 ) continue;
                if ( query.areNeighbors( i, j ) && matchingBonds( i, j, mcs[i], mcs[j] ) ) {
                    resultMolecule.add( new MolBond( resultAtoms[i], resultAtoms[j], query.getBondType( i, j ) ) );
                }
            }
        }

        return resultMolecule.toFormat( "smiles" + ( index != 0 ? ":u" : "" ) );
    }

    /** Returns if the query bond <code>( a1,b1 )</code> and 
     * the target bond <code>( a2,b2 )</code> are "matching bonds" or not.
     */
    public boolean matchingBonds( int a1, int b1, int a2, int b2 ) {
        boolean ok = false;
        if ( query.areNeighbors( a1, b1 ) ) {
            if ( target.areNeighbors( a2, b2 ) ) {
                if ( ignoreBondType ) {
                    ok = true;
                } else if ( query.getBondType( a1, b1 ) == target.getBondType( a2, b2 ) ) {
                    ok = true;
                }
            }
        }
        return ok;
    }

    private void pruneAtomOrder( int[] mcs ) {
        boolean chk;
        // A mapped atom whose query neighbors, hydrogens included, are all mapped is removed from
        // the start order, so later passes do not start from it.
        for ( int i = 0; i < mcs.length; i++ ) {
            if ( mcs[i] == -1 )
                continue;
                    
            chk = true;
            for ( int j = 0; chk && j < query.getNeighborCount( i ); j++ ) {
                chk = ( mcs[query.getNeighbor( i, j )] != -1 );
            }
                    
            if ( chk ) {
                // all neighbors are mapped: remove an entry from the starting atom order
                for ( int j = 0; j < query.getAtomCount(); j++ ) {
                    // Only the first matching entry is cleared; Integer.MAX_VALUE is what
                    // findFirst and findNext skip.
                    if ( atomOrder[j] == i ) {
                        atomOrder[j] = Integer.MAX_VALUE;
                        break;
                    }
                }
            }
        }
    }

    private void prepare() {
        // Limits and the timer restart on every findFirst().
        timedOut = false;
        stepLimitReached = false;

        startTime = System.currentTimeMillis();
        stepCount = 0;

        allocateArrays();

        result = null;
        commonSubstructures.removeAllElements();
        commonSubstructureSizes.removeAllElements();
        
	// Counts include hydrogens and masked atoms. Example: 10 query atoms and 14 target atoms give
	// 10.
	maxResultSize = Math.min( query.getAtomCount(), target.getAtomCount() );
        bestResultSize     = 0;

        // The start order is computed from the query, so it is rebuilt only when setQuery or
        // setMolecules flagged a change.
        if ( preparePending ) 
            computeAtomOrder();

        // Ring bits must exist before the compatibility matrix, whose ring rules read them.
        if ( dontBreakRingBonds ) {
            clearInts( levelQueryRingBits );
            clearInts( levelTargetRingBits );
            clearInts( queryRingToTargetRings );
            computeRings();
        }

        // Recomputed on every call, since the target and matching flags may have changed.
        computeCompatibilityMatrix();
        preparePending = false;
    }

    private void computeRings() {
        SSSR sssr = new SSSR();
        clearInts( queryAtomRings );
        clearInts( targetAtomRings );
        clearInts( queryAtomRingSizes );
        clearInts( targetAtomRingSizes );

        sssr.setGraph( query.toMolecule().smol() );
        sssr.startRingSearch( false );
        int[][] qR = sssr.getRings();

        queryRingCount = sssr.getRingCount();

        // Ring i gets bit 1 << i, and each of its atoms gets bit 1 << size. Example: ring 0 of
        // size 6 sets 1 in queryAtomRings and 64 in queryAtomRingSizes for its atoms. Java masks
        // int shift counts to 5 bits, so only rings 0 to 31 and sizes up to 31 get distinct bits.
        int shifter = 1; // 1, then 2, then 4 etc.

        for ( int i = 0; i < qR.length; ++i ) {
            queryRingSizes[i] = qR[i].length; // i. rings size
            queryRingMapped[i] = 0; // in the beginning, no atoms are mapped
	    for ( int j = 0; j < qR[i].length; ++j ) {
                queryAtomRings[qR[i][j]] |= shifter; // atom is in the ring
                queryAtomRingSizes[qR[i][j]] |= 1 << queryRingSizes[i];
            }
            shifter <<= 1;
        }

        // targetRings

        sssr.setGraph( target.toMolecule().smol() );

        sssr.startRingSearch( false );
        int[][] tR = sssr.getRings();

        targetRingCount = sssr.getRingCount();
        int shifter2 = 1; 
        for ( int i = 0; i < tR.length; ++i ) {
            targetRingSizes[i] = tR[i].length;
            targetRingMapped[i] = 0;
            for ( int j = 0; j < tR[i].length; ++j ) {
                targetAtomRings[tR[i][j]] |= shifter2;
                targetAtomRingSizes[tR[i][j]] |= 1 << targetRingSizes[i];
            }
            shifter2 <<= 1;
        }
    }

    private void computeAtomOrder() {
        int qCount = query.getAtomCount();
        // Selection sort by rank, lowest first; ties go to the lower index because findMinIndex
        // keeps the first minimum. Disabled atoms rank Integer.MAX_VALUE and are left out.
        float[] rankings = new float[ qCount ];
        
        for ( int i = 0; i < qCount; i++ )
            rankings[i] = ( isQueryAtomEnabled( i ) ) ? atomRank( i ) : Integer.MAX_VALUE;
        
        for ( int i = 0; i < qCount; i++ ) {
            int minRankAtomIndex = findMinIndex( rankings );
            if ( rankings[minRankAtomIndex] == Integer.MAX_VALUE )
                break;
            atomOrder[i] = minRankAtomIndex;
            rankings[minRankAtomIndex] = Integer.MAX_VALUE;
        }
    }

    /** Returns the index of minimal element of an array.
     * The first of the equal ones is taken.
     * @param array the array
     */
    private int findMinIndex( float[] array ) {
        int index = 0; 
        float min = array[ index ];
        for ( int i = 1; i < array.length; i++ ) 
            if ( array[i] < min ) {
                index = i;
                min = array[ index ];
            }
        return index;
    }

    /**
     * Returns the rank of the atom, the lower is the better.
     * @param atomIndex the atom's index
     */
    private float atomRank( int atomIndex ) {
        // R-group and S-group atoms rank 1.
        if ( query.getRgroupId( atomIndex ) != 0 
            || query.getSGroupId( atomIndex ) != null ) 
            return 1;
        else {
            int atomType = query.getAtomType( atomIndex );
            float count = 0; 
            if ( atomType > 109 ) {
                count = 1;
            }
            else {
                count = ( float )atomTypeCounts[atomType] / query.getAtomCount();
            }
            if ( ( atomType < atomTypeCounts.length && atomTypeCounts[atomType] == 1 ) ||
                ( query.getNeighborCount( atomIndex ) == 1 ) ) {
                // unique atom type or only one neighbor
                return count;
            }
            else {
                // Example: in a 10-atom query with 6 atoms of one type, such an atom with 3
                // neighbors ranks 0.5 * 0.6 + 0.5 * 0.75 = 0.675, while an atom of a type
                // occurring once ranks 1 / 10 = 0.1 and is tried first.
                return 0.5f * count + 0.5f * ( ( float )query.getNeighborCount( atomIndex ) / 4 );
            }
        }
    }

    private void computeCompatibilityMatrix() {
        if ( matchExtendedAtomTypes ) {
            // Extended types include hydrogens exactly when hydrogens are not ignored.
            query.generateExtendedAtomType( !ignoreHydrogens );
            target.generateExtendedAtomType( !ignoreHydrogens );
        }
        for ( int i = 0; i < query.getAtomCount(); i++ ) {
            for ( int j = 0; j < target.getAtomCount(); j++ ) {
                // Row-major: pair (i, j) is at i * target atom count + j.
                atomMatchMatrix[ i * target.getAtomCount() + j ] = atomsCompatibleWithRings( i, j );
            }
        }
    }
    
    private void countQueryAtomTypes() {
        //reset atom type counts;
        for ( int i = 0 ; i < atomTypeCounts.length ; i++ ) {
            atomTypeCounts[i] = 0;
        }
        // count type numbers
        for ( int i = 0 ; i < query.getAtomCount() ; i++ ) {
            int atomType = query.getAtomType( i );
            // Types at or above the array length are not counted.
            if ( atomType < atomTypeCounts.length ) {
                atomTypeCounts[atomType]++;
            }
        }
    }

    private void fillBooleans( boolean[] a, boolean b ) {
        for ( int i = 0; i < a.length; i++ ) {
            a[i] = b;
        }
    }

    private void fillInts( int[] a, int val ) {
        for ( int i = 0; i < a.length; i++ ) {
            a[i] = val;
        }
    }

    private void clearInts( int[] a ) {
        for ( int i = 0; i < a.length; i++ ) {
            a[i] = 0;
        }
    }

    private void allocateArrays() {
        int queryAtomCount  = query.getAtomCount();
        int targetAtomCount = target.getAtomCount();

	// Query-sized arrays are reused while big enough for the current query; target-sized ring
	// arrays are always reallocated.
	if ( route != null && queryAtomCount <= route.length ) {
	    int minNumNeis = 0;
	    if ( candidates != null ) {
                minNumNeis = candidates[0].length;
		for ( int i = 1; i < candidates.length; ++i ) {
		    if ( candidates[i].length < minNumNeis ) {
			minNumNeis = candidates[i].length;
		    }
		}
		if ( targetAtomUsed.length < minNumNeis ) {
		    minNumNeis = targetAtomUsed.length;
		}
            }
	    if ( candidates == null || targetAtomCount > minNumNeis ) {
		// missing or too small
		candidates = new int[route.length][targetAtomCount + 1];
		targetAtomUsed = new boolean[targetAtomCount];
	    }
	    if ( queryAtomCount * targetAtomCount > atomMatchMatrix.length ) {
		// too small atom matrix
		atomMatchMatrix = new boolean[queryAtomCount * targetAtomCount];
	    }
            targetRingSizes  = new int[ targetAtomCount ]; // the sizes of rings in target molecule
            targetRingMapped = new int[ targetAtomCount ]; // number of mapped atoms in each target ring
            targetAtomRings  = new int[ targetAtomCount ];
            targetAtomRingSizes = new int[ targetAtomCount ];
            targetScratch    = new int[ targetAtomCount ];
	    return;
	}

        route               = new int[ queryAtomCount ];
        visited	            = new boolean[ queryAtomCount ];
	atomOrder           = new int[ queryAtomCount ];
        baseCount          = new int[ queryAtomCount ];
    	state               = new int[ queryAtomCount ];
    	parentNode      = new int[ queryAtomCount ];
    	levelAssigned       = new boolean[ queryAtomCount ];
    	// Each row has target count + 1 entries to hold the -1 sentinel.
    	candidates  = new int[ queryAtomCount ][targetAtomCount + 1];
    	targetAtomUsed        = new boolean[ targetAtomCount ];
        queryAtomPosition  = new int[ queryAtomCount ];
        // Room for 2 * 4 * atom count ints, i.e. (predecessor, atom) pairs.
        queue.setMaxSize( 2 * 4 * queryAtomCount );
        resultAtoms         = new MolAtom[ queryAtomCount ];
	if ( atomMatchMatrix == null || queryAtomCount * targetAtomCount > atomMatchMatrix.length ) {
	    atomMatchMatrix = new boolean[ queryAtomCount * targetAtomCount ];
	}
        queryRingSizes   = new int[ queryAtomCount ]; // the sizes of rings in query molecule
        queryRingMapped  = new int[ queryAtomCount ]; // number of mapped atoms in each query ring
        queryAtomRings      = new int[ queryAtomCount ]; // the rings that the atom is a member of. bit 1 means the first ring etc.
        queryAtomRingSizes  = new int[ queryAtomCount ]; 
        targetRingSizes  = new int[ targetAtomCount ]; // the sizes of rings in target molecule
        targetRingMapped = new int[ targetAtomCount ]; // number of mapped atoms in each target ring
        targetAtomRings     = new int[ targetAtomCount ];
        targetAtomRingSizes = new int[ targetAtomCount ];
        queryRingToTargetRings = new int[ queryAtomCount ];
        // ring bits marked at each search tree position, used
        // for backtracking when dontBreakRingBonds is on
        levelQueryRingBits  = new int[ queryAtomCount ];
        levelTargetRingBits = new int[ queryAtomCount ];
    }

    public void dump() {
        System.out.println( "=== dump ===" );
        System.out.println( "treeSize = " + treeSize );
        for ( int i = 0; i < treeSize; i++ )
            System.out.println( "route[ " + i + " ] = " + route[i] );
        for ( int i = 0; i < treeSize; i++ )
            System.out.println( "baseNumber[ " + i + " ] = " + baseCount[i] );
        for ( int i = 0; i < treeSize; i++ )
            System.out.println( "state[ " + i + " ] = " + state[i] );

        for ( int i = 0; i < treeSize; i++ ) {
            System.out.print( "valueToTargetAtomIndex[ " + i + " ] = " );
            for ( int j = 0; j < candidates[i].length; j++ ) {
                if ( candidates[i][j] == -1 )
                    break;
                System.out.print( candidates[i][j] + " " );
            }
            System.out.println();
        }

        for ( int i = 0; i < treeSize; i++ )
            System.out.println( "parentQueryNode[ " + i + " ]= " + parentNode[i] );
        for ( int i = 0; i < treeSize; i++ )
            System.out.println( "queryAtomIndexToPos[ " + i + " ]= " + queryAtomPosition[i] );

	if ( result != null )
            for ( int i = 0; i < result.length; i++ ) 
                System.out.println( "mcs[" + i + "]=" + result[i] );

        System.out.println( "qRingCount=" + queryRingCount );
        for ( int i = 0; i < queryRingCount; i++ )
            System.out.println( "qRingsSize[" + i + "]=" + queryRingSizes[i] );
        for ( int i = 0; i < queryAtomRings.length; i++ ) // atomcount
            System.out.println( "qAtomIsInRing[" + i + "]=" + queryAtomRings[i] + " size:" + queryAtomRingSizes[i] );

        System.out.println( "tRingCount=" + targetRingCount );
        for ( int i = 0; i < targetRingCount; i++ )
            System.out.println( "tRingsSize[" + i + "]=" + targetRingSizes[i] );
        for ( int i = 0; i < targetAtomRings.length; i++ ) // atomcount
            System.out.println( "tAtomIsInRing[" + i + "]=" + targetAtomRings[i] + " size:" + targetAtomRingSizes[i] ); 
        for ( int i = 0; i < queryRingToTargetRings.length; i++ ) // atomcount
            System.out.println( "qRingToTRingMapped[" + i + "]=" + queryRingToTargetRings[i] ); 
        System.out.println( "=== ---- ===" );
    }

    private class Queue {

        private int[] items = null;
        private int head = -1, tail = -1;
        /**
         * The flag separates empty from full, which both have head one past tail in the ring
         * buffer. Example: capacity 4 after four adds has tail 3 and head 0.
         */
        private boolean empty = true;

        public Queue() {
        }
        
        public void setMaxSize( int size ) {
            // Grows only; a smaller size keeps the existing buffer.
            if ( items == null || size > items.length ) {
                items = new int[size];
            }
            clear();
        }
        
        public void clear() {
            head = 0;
            tail = -1;
            empty = true;
        }
        
        public boolean isEmpty() {
            return empty;
        }
        
        public void addLast( int n ) throws RuntimeException {
            if ( isFull() ) throw new RuntimeException( "Queue overflow." ); 
            tail = ( tail + 1 ) % items.length;
            items[tail] = n;
            empty = false;
        }
        
        private int removeFirst() throws RuntimeException {
            if ( empty ) throw new RuntimeException( "Queue underflow." );
            int ret = items[head];
            // Removing the element at tail empties the queue.
            empty = ( head == tail );
            head = ( head + 1 ) % items.length;
            return ret;
        }

        private boolean isFull() {
            return !empty && ( tail + 1 ) % items.length == head;
        }
    }
    
}
