package beldetia.marvin.modelling.geom;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.IntSet;
import beldetia.marvin.modelling.util.NodeGroups;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

public class MultiAtomMapping {

    
    IntSet            hpAtomSet       = null;
    Vector            hpPerms         = null;
    Vector            indepGroups     = null;
    int fuseAtoms[], anchors[], anchorDirectors[];

    /**
     * Detects the automorphism permutations, which describes the structure in
     * two positions
     * @param mol molecule to find automorphisms
     * @param coo atom coordinates
     * @return set of permutation indices that are equivalent to an earlier permutation
     */
    public BitSet findAutoisomorphs(myMolecule mol, double[][] coo) {
        // Bit i is set when permutation i puts the coordinates onto a permutation j < i that is
        // not already flagged, within 0.1. Permutation 0 is never flagged. coo must have one row
        // per atom, and hpPerms must already be filled.
        BitSet result = new BitSet(getHPPermCount());
        
        // Checking autoisomorphy
        Substructure3DSearch search = new Substructure3DSearch();
        
        search.setQuery(mol.getOriginalMolCopy());
        search.setTarget(mol.getOriginalMolCopy());

        // High-priority atoms are fixed to map onto themselves; -1 leaves the other atoms free.
        int[] frozenPerms = new int[coo.length];
        for (int i = 0; i < frozenPerms.length; i++)
            frozenPerms[i] = -1;
        
        for (int i = 0; i < hpAtomSet.getWeight(); i++) {
            int index = hpAtomSet.get(i);
            frozenPerms[index] = index;
        }
        
        search.setFrozenMatch(frozenPerms);
        search.setIgnoreGeometryMatching(false, 0.1);

        double[][] coord1 = new double[coo.length][3];
        double[][] coord2 = new double[coo.length][3];

        for (int i = 1; i < getHPPermCount(); i++) {
            int indices[] = getHPPerm(i);
            U.copyTo(coo, coord1, indices);
            search.setQueryCoordinates(coord1);
            for (int j = 0; j < i; j++) {
                if (result.get(j) == true)
                    continue;
                U.copyTo(coo, coord2, getHPPerm(j));
                search.setTargetCoordinates(coord2);

                if (search.findFirst()) {
                    result.set(i);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Defines an n-atom permutation defined by atom indices in fuseAtoms.
     * fuseAtoms contains those n-atoms, which describes the global structure; e.g. highconjnode(), conjring
     * anchors are those atoms, which has a certain geometry at the end; e.g. tetrahedral centers
     * Fills hpAtomSet, hpPerms and indepGroups in the process.
     * hpPerm group is get from the automorhism permutations of the fuseAtoms group
     * indepGroups is the equvalence group of anchors, which are embedded into the structure
     * @param mol myMolecule to be proceeded
     * @param f atom indices of the n-atom permutation group.
     * @param a anchor atom indices
     * @param ad anchor director atom indices
     */
    public MultiAtomMapping(myMolecule mol, int[] f, int[] a, int[] ad) {
        fuseAtoms=f;
        anchors=a;
        anchorDirectors=ad;
        debugPrintout dbg = CleanArgs.getDebug();
        if (dbg != null)
            dbg.incLevel("new MultiAtomMapping()");

        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("FuseAtoms: " + U.sel(fuseAtoms));
            CleanArgs.verbose("Anchors: " + U.sel(anchors));
            CleanArgs.verbose("AnchorDirectors: " + U.sel(anchorDirectors));
        }
        
        // High-priority atoms are the molecule's preset atoms plus the fuse atoms.
        hpAtomSet = new IntSet(mol.presetAtoms);
        hpAtomSet.add(fuseAtoms);

        if (dbg != null)
            mol.placeApplet("final setAtoms", U.sel(hpAtomSet.get()));

        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("setAtoms: " + U.sel(hpAtomSet.get()));
        }

        Substructure3DSearch search = new Substructure3DSearch();
        Molecule mol2 = mol.getOriginalMolCopy();
        // Matching the molecule against itself while ignoring geometry lists its automorphisms.
        // hpPerms stays empty if the search finds nothing.
        search.setMolecules(mol2, mol2);
        search.setIgnoreExactMatching(false);
        search.setIgnoreGeometryConstraints(true);
        search.setHighPriorityQueryAtoms(hpAtomSet.get());

        hpPerms = new Vector();
        if (search.findFirst()) {
            do { 
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Permutation: "
                            + U.sel(search.getResult()));
                }
                hpPerms.add(search.getResult());
            } while (search.findNext()); 
        }

        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Identify marked eqgroups");
        }

        // Each high-priority atom is its own single-atom frozen group, so it gets a unique label
        // and never shares an equivalence group with another atom.
        int[][] frz = new int[hpAtomSet.getWeight()][1];

        for (int i = 0; i < frz.length; i++)
            frz[i][0] = hpAtomSet.get(i);

        NodeGroups eqg = new NodeGroups(
                Equivalences.getMorganLabels(mol, frz));

        if (dbg != null)
            eqg.placeApplet(mol, "Eq groups");

        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Identify independent anchor groups",
                    U.toString(frz));
        }

        indepGroups = new Vector();
        IntSet anchorSet = new IntSet(anchors);
        for (int i = 0; i < eqg.getGroupCount(); i++) {
            int[] g = eqg.getGroup(i);
            // A group made up only of anchors is added only when it holds no high-priority atom.
            // Otherwise it is skipped entirely, not cut down.
            if (anchorSet.contains(g)){ 
                // group is a full anchors match case
                if (!hpAtomSet.containsAny(g)) {
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Group " + i + " found: " + U.sel(g));
                    }
                if (dbg != null)
                    mol.placeApplet("Group " + i, U.sel(g));

                indepGroups.add(g);

                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Added.");
                }
                }
            } else if (anchorSet.containsAny(g)) {
                // intersection of independent, equivalent group and anchor group will be added
                int i1 [] = U.and(g, anchorSet.get());
                indepGroups.add(i1);
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Parial anchor group match added: " + U.sel(i1));
                }
            }
        }

        if (dbg != null)
            dbg.decLevel();
    }

    /**
     * Returns the anchor director atoms contained in array g.
     * @param g array of atom indices
     * @return anchor director atom indices found in g,
     * <code>[]</code> if none of them is
     */
    public int[] getAnchorDirectors(int[] g) {
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("getAnchorDirectors()", 
                   "g: " + U.sel(g)  + "<BR>" 
            + "anchorDirectos: " + U.sel(anchorDirectors));
        }
        // An empty g returns a new empty array without calling U.and.
        if(g.length==0) return new int[0];
        return U.and(g, anchorDirectors);
    }
    

    /**
     * Returns the overlapping anchor group, which is could be independent group or
     * single anchor atoms.
     * @param g atom indices
     * @return empty array if there is no overlap. 1 compoment group of overlap if 
     * single anchor group feature and independent group feature overlap is
     * true at the same time, more than one anchor group throws IndexOutOfBoundsException.
     */
    public int[] getOverlappingAnchorGroup(int[] g) {
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("getOverlappingAnchorGroup( " + U.sel(g) + ")");
            for (int i = 0; i < getIndepgroupCount(); i++)
                CleanArgs.verbose("IndepGroup " + i + ": " + U.sel(getIndepGroup(i)));
            CleanArgs.verbose("Anchors: " + U.sel(anchors));
        }
        // At most one independent group may share atoms with g. Any anchor in g must then lie
        // inside that group; with no group hit, at most one anchor may be in g. Otherwise
        // IndexOutOfBoundsException is thrown.
        int[] found = null;
        int groupIndex = -1;
        
        for (int i = 0; i < getIndepgroupCount(); i++) {
            int[] gi =  getIndepGroup(i);
            if (U.hasCommon(g, gi)) {
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("IndepGroup hit. i=" + i + " gi=" + U.sel(gi));
                }
                if (found != null) {
                    throw new IndexOutOfBoundsException("Multiple independent group overlap error");
                } else {
                    // The stored group array itself is returned, so a caller that changes it also
                    // changes indepGroups.
                    found = gi;
                    groupIndex = i;
                }
            }
        }

        for (int i = 0; i < anchors.length; i++) {
            if (U.contains(g, anchors[i])) {
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Single anchor overlap hit. a["+i+"]=" + anchors[i]);
                }

                if (groupIndex == -1) {
                    if (found != null) {
                        throw new IndexOutOfBoundsException("Multiple single anchor overlap error");
                    } else {
                        found = new int[] { anchors[i] };
                    }
                } else if (!U.contains(getIndepGroup(groupIndex),anchors[i])) {
                    throw new IndexOutOfBoundsException("Multiple single anchor/independent group overlap error");
                }
            }
        }
        if (found == null)
            found = new int[0];
        return found;
    }

    /**
     *@return independent group number
     */
    public int getIndepgroupCount() {
        return indepGroups.size();
    }

    /**
     * Returns an independent group (equivalent atom set).
     * @param i number of independent group set
     * @return array of atom indices
     */
    public int[] getIndepGroup(int i) {
        return (int[]) indepGroups.get(i);
    }

    /**
     * @return number of automorphism permutations
     */
    public int getHPPermCount() {
        return hpPerms.size();
    }

    /**
     * Returns automorphism permutation indices
     * @param i permutaion number
     * @return atom permutations
     */
    public int[] getHPPerm(int i) {
        return (int[]) hpPerms.get(i);
    }

    /**
     * Returns the count of high priority atoms.
     * @return number of high priority atoms
     */
    public int getHPAtomCount() {
        return hpAtomSet.getWeight();
    }

    int hpAtomCache[] = null;

    public int[] getHPAtoms() {
        // The array is taken once on first call and the same array is returned afterwards; later
        // changes to hpAtomSet do not show here.
        if (hpAtomCache == null)
            hpAtomCache = hpAtomSet.get();
        return hpAtomCache;
    }
};
