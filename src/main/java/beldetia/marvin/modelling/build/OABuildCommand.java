/*
 * Builds conformers for a fuse whose two fragments share OA atoms. It turns the fuse into a plain
 * fragment–fragment fuse on an extended molecule, then repairs the result. The constructor copies
 * the fragment molecule and replaces each OA atom by a hydrogen on the first anchor plus a new
 * hydrogen on the second anchor. It renumbers both fragment build commands into that molecule
 * through PermutateBuildCommand and fuses them with FragFragFuseBuildCommand. buildConformers runs
 * the fused command, then for each conformer and OA atom picks the best-meeting hydrogen pair,
 * puts the OA atom at their midpoint and copies out the final coordinates.
 */
package beldetia.marvin.modelling.build;

import beldetia.common.util.IntVector;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

public class OABuildCommand extends BuildCommand {
    /**
     * Build reported by getBuild: the fuse's atoms, with OA atoms taken out of the anchor list and
     * added to the non-anchor list.
     */
    BuildSequence.Build fuseBuild = null;
    /**
     * Fragment–fragment fuse over the extended molecule that does the actual conformer building.
     */
    BuildCommand fusedCommand = null;

    /**
     * Parallel arrays indexed by OA position i, all in extended-molecule indices: the OA atom, its
     * frag1 anchor, the hydrogen added to the frag2 anchor, and that frag2 anchor.
     */
    int[] oaAtoms =null;
    int[] anchor1Atoms = null;
    int[] newAtoms = null;
    int[] anchor2Atoms = null;

    /**
     * Per OA position, the terminal hydrogens on each anchor that may stand for the OA site, as
     * extended-molecule indices.
     */
    IntVector[] anchor1Groups = null;
    IntVector[] anchor2Groups = null;
    /**
     * Maps an extended-molecule atom index to its row in the fused command's coordinate arrays.
     */
    int[] fusedAtomsInv = null;

    boolean hasOA = false;

    @Override
    boolean hasChildFailed() {
        // Failure is judged on the fused command, which does the building.
        return fusedCommand.hasDirectFragmentBuildChildFailed_0();
    }

    public OABuildCommand(BuildCommand parent, CleanSettings opt, BuildSequence.BuildFuse fuse) {
        super(opt);

        debugPrintout debug  = CleanArgs.getDebug();
        int[] oalist = fuse.getResolvedOA();
        int[][] ghostBonds = fuse.getGhostBonds();

        if (oalist !=null) {
            if (oalist.length > 0) {
                hasOA = true;
            }
        }

        if (oalist == null) {
            oalist = new int[0];
        }


        if (debug != null) {
            debug.println("OA fuse command init");
            debug.print("<UL>");
            debug.print("<LI>Construct extended fragment molecule<BR>");
        }
        // U.appendUnique keeps an OA atom from appearing twice if the non-anchor list already
        // holds it.
        fuseBuild = new BuildSequence.SimpleBuild(
                fuse.getAtoms(),
                U.remove(fuse.getAnchAtoms(), oalist),
                U.appendUnique(fuse.getNonAnchAtoms(),
                oalist),
                fuse.getMol(),
                fuse.getWholeStereo());


        BuildSequence.Build frag1  = fuse.getFrag1();
        BuildSequence.Build frag2  = fuse.getFrag2();

        setParentCommand(parent);


        Molecule mol0 = fuse.getFragMol();

        myMolecule mol = frag1.getMol();

        if (debug != null) {
            frag1.getMol().placeApplet("basemol/f1");
        }

        Molecule extMol = new Molecule();
        mol0.clonecopy(extMol);
        // extMol is indexed through fuse.getAtomsInv, so it must hold exactly the fuse's atoms; a
        // mismatch is only printed and construction goes on.
        if (mol0.getAtomCount() != fuse.getAtoms().length) {
            System.err.println("Error! Atom count mismatch in OABuildCommand");
        }
        fuse.getAtoms();

        oaAtoms = new int[oalist.length];
        anchor1Atoms = new int[oalist.length];
        newAtoms = new int[oalist.length];
        anchor2Atoms = new int[oalist.length];
        int[] atomsInv = fuse.getAtomsInv();
        // oalist and the anchor bases from each fragment are in fused-molecule numbering; atomsInv
        // turns them into extMol indices.
        for (int i = 0; i < oalist.length; i++) {
            oaAtoms[i] = atomsInv[oalist[i]];
            anchor1Atoms[i] = atomsInv[frag1.getAnchorBase(oalist[i])];
            anchor2Atoms[i] = atomsInv[frag2.getAnchorBase(oalist[i])];
        }

        if (ghostBonds != null) {
            // Each ghost bond is a pair of fused-molecule atom indices, converted through atomsInv
            // before its bond is removed from extMol.
            for (int i = 0; i < ghostBonds.length; i++) {
                extMol.removeBond(extMol.getBondTable()
                        .getBondIndex(atomsInv[ghostBonds[i][0]], atomsInv[ghostBonds[i][1]]));
            }
        }

        // the second anchor gets a new hydrogen in place of its bond to the open atom
        for (int i = 0; i < oalist.length; i++) {
            MolAtom atom = new MolAtom(1);
            extMol.add(atom);
            // Appended atoms take the highest index, so every earlier extMol index stays valid.
            newAtoms[i] = extMol.getAtomCount() - 1;
            extMol.add(new MolBond(extMol.getAtom(anchor2Atoms[i]), atom));
            extMol.removeBond(extMol.getBondTable().getBondIndex(anchor2Atoms[i], oaAtoms[i]));
        }

        // the open atom itself becomes a hydrogen bound only to the first anchor
        for (int i = 0; i < oalist.length; i++) {
            extMol.getAtom(oaAtoms[i]).setAtno(1);
            int[] neighbours = extMol.getCtab()[oaAtoms[i]];
            for (int j = 0; j < neighbours.length; j++) {
                // Every bond of the OA atom except the one to its first anchor is removed, leaving
                // it a terminal hydrogen on that anchor.
                if (neighbours[j] != anchor1Atoms[i]) {
                    extMol.removeBond(extMol.getBondTable().getBondIndex(neighbours[j], oaAtoms[i]));
                }
            }
        }

        SelectionMolecule selection = new SelectionMolecule();
        extMol.clonecopy(selection);
        // The edited copy is wrapped as a myMolecule, whose ctab, anum, bonds and bdesc tables the
        // anchor-group search reads.
        myMolecule extended = new myMolecule(selection, debug, settings);
        if (debug != null) {
            extended.placeApplet("Extended molecule");
        }

        // Both maps take an atom index in mol to its extMol index. rightPerm differs only at OA
        // atoms, which go to the new hydrogens, so the right fragment's copy of each OA atom lands
        // on the hydrogen of its second anchor. The -1 fill is overwritten at every position by
        // the two loops that follow.
        int[] leftPerm = new int[mol.a];
        int[] rightPerm = new int[mol.a];
        for (int i = 0; i < leftPerm.length; i++) {
            leftPerm[i] = -1;
            rightPerm[i] = -1;
        }
        for (int i = 0; i < leftPerm.length; i++) {
            leftPerm[i] = atomsInv[i];
        }
        for (int i = 0; i < rightPerm.length; i++) {
            rightPerm[i] = atomsInv[i];
        }
        for (int i = 0; i < oalist.length; i++) {
            rightPerm[oalist[i]] = newAtoms[i];
        }

        if (debug != null) {
            debug.printBC("Fill anchor sets");
        }

        // collect the terminal hydrogens on each anchor that are bonded like the open atom
        anchor1Groups = new IntVector[oalist.length];
        anchor2Groups = new IntVector[oalist.length];
        for (int i = 0; i < oalist.length; i++) {
            if (debug != null) {
                debug.printB("OA nchor #" + i);
            }
            anchor1Groups[i] = new IntVector();
            anchor2Groups[i] = new IntVector();
            // Descriptor of the anchor1–OA bond; only hydrogens bonded to anchor1 with the same
            // descriptor qualify.
            int bondType1 = extended.bdesc[extended.bonds[anchor1Atoms[i]][oaAtoms[i]]];
            if (debug != null) {
                debug.println("Fill set 1");
                debug.println("1 In extmol: " + oaAtoms[i]);
                debug.println("bdesc=" + bondType1);
            }
            for (int j = 0; j < extended.ctab[anchor1Atoms[i]].length; j++) {
                int neighbour = extended.ctab[anchor1Atoms[i]][j];
                // A candidate has exactly one neighbour and atomic number 1; the OA atom, left
                // with only its anchor1 bond, meets these tests as well.
                if (extended.ctab[neighbour].length == 1 && extended.anum[neighbour] == 1
                        && bondType1 == extended.bdesc[extended.bonds[neighbour][anchor1Atoms[i]]]) {
                    if (debug != null) {
                        debug.println("Add " + neighbour);
                    }
                    anchor1Groups[i].add(neighbour);
                }
            }
            // Same search on the second anchor, keyed to its bond with the added hydrogen.
            int bondType2 = extended.bdesc[extended.bonds[anchor2Atoms[i]][newAtoms[i]]];
            if (debug != null) {
                debug.println("Fill set 2");
                debug.println("2 In extmol: " + newAtoms[i]);
                debug.println("bdesc=" + bondType2);
            }
            for (int j = 0; j < extended.ctab[anchor2Atoms[i]].length; j++) {
                int neighbour = extended.ctab[anchor2Atoms[i]][j];
                if (extended.ctab[neighbour].length == 1 && extended.anum[neighbour] == 1
                        && bondType2 == extended.bdesc[extended.bonds[neighbour][anchor2Atoms[i]]]) {
                    if (debug != null) {
                        debug.println("Add " + neighbour);
                    }
                    anchor2Groups[i].add(neighbour);
                }
            }
        }


        if (debug != null) {
            getFragment().getFragMol().placeApplet("Fragment");
            debug.print("<LI>Create build command for left fragment<BR>");
            debug.println("Create base build command");
        }
        // Each fragment's own build command is wrapped so that its atom lists are renumbered into
        // the extended molecule, letting both be fused over one numbering.
        BuildCommand fragleft = FragClean.createBuildCommand(this, opt, frag1, fuse.getMol(), debug);

        if (debug != null) {
            debug.println("Create permutate command");
        }

        PermutateBuildCommand frag0Permuted = new PermutateBuildCommand(
                fragleft,
                opt,
                extended,
                leftPerm,
                true);



        if (debug != null) {
            debug.print("</LI><LI>Create build command for right fragment<BR>");
            debug.println("Create base build command");
        }

        BuildCommand fragright  = FragClean.createBuildCommand(this, opt, frag2, fuse.getMol(), debug);
        if (debug != null) {
            debug.println("Create permutate command");
        }

        // rightPerm makes the right build meet the left one at distinct hydrogens instead of
        // sharing the OA atoms.
        PermutateBuildCommand frag1Permuted = new PermutateBuildCommand(
                fragright,
                opt,
                extended,
                rightPerm,
                true);


        if (debug != null) {
            debug.print("</LI><LI>Construct fuse<BR>");
        }
        BuildSequence.BuildFuse fuseX  = new BuildSequence.BuildFuse(frag0Permuted.getBuild(), frag1Permuted.getBuild());

        // Stereo is cleared on the new fuse, as the two wrappers also do with emptyStereo set to
        // true.
        fuseX.setEmptyStereo();

        // Built without a parent; this command drives it directly from buildConformers and
        // hasChildFailed.
        fusedCommand = new FragFragFuseBuildCommand(
                null,
                opt,
                fuseX,
                extended,
                debug);

        // Read after the fuse is built, because conformer rows come back in the fused build's
        // order and not in extMol's.
        fusedAtomsInv = fusedCommand.getBuild().getAtomsInv();

        if (debug != null) {
            debug.printB("Constructing OABuildCommand");
        }

        if (debug != null) {
            debug.print("</LI></UL>");
        }
    }

    @Override
    void initProgressMonitor() {
        // Not supported for this command; any call throws.
        throw new UnsupportedOperationException();
    }

    @Override
    myMolecule getBuildMol() {
        return getBuild().getMol();
    }

    @Override
    BuildSequence.Build getBuild() {
        return fuseBuild;
    }

    /**
     * Runs the fused command and returns its count unchanged unless it is 1; only then are the
     * conformers rewritten and registered, and 1 is returned.
     */
    @Override
    int buildConformers(int confFilePos, BuildCommandBase.BuildEffort proposal) {
        debugPrintout debug  = CleanArgs.getDebug();
        if (debug != null) {
            debug.printBC("InvokeBuild in OA");
            debug.println("Invoke underlying");
        }

        fusedCommand.doSkipProxBlenEqCheck();
        int n = fusedCommand.build(confFilePos, true, true, false, proposal);


        if (n!=1) {
            return n;
        }

        double[][][] orig  = U.clone(fusedCommand.getMoreCoordinates());
        double[][][] corrected = new double[orig.length][][];

        int resultingAtoms = getAtomList().length;
        if (debug != null) {
            debug.println("Generated: " + orig.length + " new conformers");
        }

        for(int i=0;i<corrected.length;i++) {
            if (debug != null) {
                debug.printB("Match in conformer " + i);
            }
            for(int oa=0;oa<oaAtoms.length;oa++) {
                if (debug != null) {
                    debug.println("Match oa " + oa);
                    debug.println("anchor 1 group size: " + anchor1Groups[oa].size());
                    debug.println("anchor 2 group size: " + anchor2Groups[oa].size());
                }
                double[] resultPoint=null;
                // -1 marks that no pair has been scored yet, so the first pair is always taken.
                double bestGroupDeviance = -1;
                int besti = -1;
                int bestj = -1;

                double[] anch1site = orig[i][fusedAtomsInv[anchor1Atoms[oa]]];
                double[] anch2site = orig[i][fusedAtomsInv[anchor2Atoms[oa]]];



                // pick the hydrogen pair whose points 1.5 along their bond directions lie closest together

                for(int j=0;j<anchor1Groups[oa].size();j++) {
                    double[] v1 =
                            V.minus(
                                    orig[i][fusedAtomsInv[anchor1Groups[oa].get(j)]],
                                    anch1site
                    );

                    V.normalize(v1);

                    // Projected site 1.5 along the unit direction from anchor to hydrogen.
                    // Example: anchor1 at (0,0,0) with hydrogen at (1.1,0,0) gives v1 = (1,0,0)
                    // and p1 = (1.5,0,0).
                    double[] p1site =  V.plus(V.dot(1.5,v1), anch1site);


                    for(int k=0;k<anchor2Groups[oa].size();k++) {
                        double[] v2 = V.minus(
                                    orig[i][fusedAtomsInv[anchor2Groups[oa].get(k)]],
                                    anch2site);
                        V.normalize(v2);

                        double[] p2site =   V.plus(V.dot(1.5, v2), anch2site);

                        // dev is V.dot of the gap between the two projected sites, and the pair
                        // with the smallest value wins. Example: anchor2 at (3,0,0) with hydrogen
                        // at (2,0,0) gives p2 = (1.5,0,0), matching p1 above, so the gap is zero
                        // and the midpoint (1.5,0,0) becomes the OA position.
                        double dev = V.dot(
                                V.minus(p1site, p2site));

                        if (bestGroupDeviance < 0 || dev < bestGroupDeviance) {
                            bestGroupDeviance = dev;
                            resultPoint = V.dot(0.5, V.plus(p1site, p2site));

                            besti =  anchor1Groups[oa].get(j);
                            bestj =  anchor2Groups[oa].get(k);
                        }
                    }
                }

                if (debug != null) {
                    debug.println("Best1 in ext: " +besti);
                    debug.println("Best2 in ext: " + bestj);
                }

                // The chosen anchor1 hydrogen trades rows with the OA atom: besti keeps the real
                // hydrogen site the OA row held, and its own chosen site is replaced by the
                // midpoint written below.
                if (besti != oaAtoms[oa]) {
                    double[] tmp =orig[i][fusedAtomsInv[besti]];
                    orig[i][fusedAtomsInv[besti]] = orig[i][fusedAtomsInv[oaAtoms[oa]]];
                    orig[i][fusedAtomsInv[oaAtoms[oa]]] = tmp;
                }

                // Likewise the added hydrogen takes the chosen anchor2 site and bestj takes the
                // added hydrogen's former site.
                if (bestj != newAtoms[oa]) {
                    double[] tmp =orig[i][fusedAtomsInv[bestj]];
                    orig[i][fusedAtomsInv[bestj]] = orig[i][fusedAtomsInv[newAtoms[oa]]];
                    orig[i][fusedAtomsInv[newAtoms[oa]]] = tmp;
                }
                orig[i][fusedAtomsInv[oaAtoms[oa]]] = resultPoint;


              }

            // Rows are copied back in extMol order for the first getAtomList().length atoms. The
            // added hydrogens were appended after all original atoms.
            corrected[i] = new double[resultingAtoms][];
            for(int j=0;j<resultingAtoms;j++) {
                corrected[i][j] = U.clone(orig[i][fusedAtomsInv[j]]);
            }
        }
        registerCoordinates(corrected);
        return 1;

    }
}
