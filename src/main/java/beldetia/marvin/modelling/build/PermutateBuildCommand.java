/*
 * Wraps another build command so that its build is given in another molecule's atom numbering. The
 * constructor passes the base build's atom, anchor and non-anchor lists through perm and stores
 * them with the given molecule. Building is handed to the base command, and its coordinates are
 * registered without any reordering.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;

public class PermutateBuildCommand extends BuildCommand {
    BuildCommand baseCommand = null;
    BuildSequence.SimpleBuild permutedBuild = null;
    /**
     * perm[i] is the target-molecule index of base atom i; it must cover every index in the base
     * build's lists.
     */
    int[] permutation = null;

    @Override
    boolean hasChildFailed() {
        // Failure is judged on the wrapped base command.
        return baseCommand.hasDirectFragmentBuildChildFailed_0();
    }



    public PermutateBuildCommand(BuildCommand base, CleanSettings opt, myMolecule mol, int[] perm, boolean emptyStereo) {
        super(opt);
        debugPrintout debug  = CleanArgs.getDebug();

        if (debug !=null) {
            debug.printB("PermutateBuildCommand constructor");
            debug.println("baseperm");
            debug.printVector(perm);
            mol.placeApplet("topmol");
        }

        baseCommand = base;
        permutation = perm;
        int[] atoms = baseCommand.getBuild().getAtoms();
        int[] anchorbase = baseCommand.getBuild().getAnchAtoms();
        int[] nonanchorbase = baseCommand.getBuild().getNonAnchAtoms();
        baseCommand.getBuild().getAtomsInv();

        int[] resultingAtoms = new int[atoms.length];
        int[] resultingAnchAtoms = new int[anchorbase.length];
        int[] resultingNonanchAtoms = new int[nonanchorbase.length];

        // Example: base atoms {0, 2} with perm {4, 7, 1} become {4, 1}; the anchor and non-anchor
        // lists are mapped the same way.
        for(int i=0;i<resultingAtoms.length;i++) {
            resultingAtoms[i] = perm[atoms[i]];
        }

        for(int i=0;i<resultingAnchAtoms.length;i++) {
            resultingAnchAtoms[i] = perm[anchorbase[i]];
        }

            for(int i=0;i<resultingNonanchAtoms.length;i++) {
            resultingNonanchAtoms[i] = perm[nonanchorbase[i]];
        }

        permutedBuild = new BuildSequence.SimpleBuild(
            resultingAtoms,
            resultingAnchAtoms,
            resultingNonanchAtoms,
            mol, baseCommand.getBuild().getWholeStereo());

        permutedBuild.setOtherCommand(this);

        // With emptyStereo, the whole-stereo data copied from the base build is cleared.
        if (emptyStereo) {
            permutedBuild.setEmptyStereo();
        }

        if (debug!=null) {
            getFragment().getFragMol().placeApplet("Fragment mol");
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
        return permutedBuild;
    }

    @Override
    int buildConformers(int confFilePos, BuildCommandBase.BuildEffort proposal) {
        // Coordinates are registered only when the base reports 1, in the order the base returns
        // them; perm is not applied to them.
        int n = baseCommand.build(confFilePos, proposal);
        if (n==1) {
            double[][][] tmp  = baseCommand.getMoreCoordinates();
            registerCoordinates(tmp);
        }
        return n;
    }
}
