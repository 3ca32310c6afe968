/*
 * Turns a selected molecule fragment into a ranked set of 3D conformers.
 * startCleanOnSingleFragment builds a BuildSequence for the fragment and turns its tree into a
 * BuildCommand tree through createRootBuildCommand and the createBuildCommand factory. It then
 * runs the root build and converts the root's coordinates and energies into a
 * MultipleConformersResultImpl. The factory recurses: proxy builds call back into
 * createBuildCommand for their base build, and a per-thread list of proxy targets makes proxies
 * with the same base share one target command. That list is cleared at the start of
 * startCleanOnSingleFragment and at the end of createRootBuildCommand.
 */
package beldetia.marvin.modelling.build;

import beldetia.calculations.clean.Clean3D;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.SimpleVerbosePrinter;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.interfacing.CalculationAbortedException;
import beldetia.marvin.modelling.interfacing.CalculationFailedException;
import beldetia.marvin.modelling.interfacing.CalculationInput;
import beldetia.marvin.modelling.interfacing.CxnMoleculeInput;
import beldetia.marvin.modelling.interfacing.MultipleConformerResult;
import beldetia.marvin.modelling.interfacing.MultipleConformersResultImpl;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.MultiConformerImpl;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;

import java.util.Vector;

public class FragClean {

	public static MultipleConformerResult startCleanOnSingleFragment(CalculationInput input, CleanSettings configObject, boolean getOnlyOne)
	throws CalculationFailedException, CalculationAbortedException {

		// The input must be a CxnMoleculeInput; the cast throws ClassCastException for any other
		// kind.
		CxnMoleculeInput parentInput = (CxnMoleculeInput)input;
		Fragment optFragment  = parentInput.getSelMolFrag(true, configObject);
		StereoCriteriaList stereo = optFragment.getStereo();

		VerbosePrinter verbose = (configObject.getVerbosePrinter("startCleanOnSingleFragment()"));
		debugPrintout debug = CleanArgs.getDebug();

		getProxyTargets().clear();

		int cnfNum = configObject.getGeneratedConformerCount();
		int outCnfNum = configObject.getReportedConformerCount();

		// getOnlyOne caps the reported count at one, though cnfNum conformers are still generated.
		if (getOnlyOne) outCnfNum = 1;

		if (verbose != null)  {
			verbose.print("Init fragment build tree");
		}
		if (debug != null) debug.incLevel("Init fragment build tree");

		if (CleanArgs.doVerbose()) {
			CleanArgs.verboseInc("Stereo requirements for fragment");
			if (stereo!=null) {
				for (int i=0; i<stereo.getSize(); ++i)
					CleanArgs.verbose(stereo.get(i).toString());
			}
			CleanArgs.verboseDec("");
		}

		if (debug != null)  {
			if (debug != null) debug.println("Debug null " + (CleanArgs.getDebug()==null));
			myMolecule buildMol = optFragment.getFragMol();
			buildMol.placeApplet("Molecule");
			if (debug != null) debug.println("Debug null " + (CleanArgs.getDebug()==null));
			debug.incLevel("Molecule details");
			if (debug != null) debug.println("Debug null " + (CleanArgs.getDebug()==null));
			buildMol.printout(debug);
			if (debug != null) debug.println("Debug null " + (CleanArgs.getDebug()==null));

			debug.decLevel();
		}

		if (debug != null) debug.println("Invoke BuildSequence constructor");
		BuildSequence buildSequence = new BuildSequence(optFragment.getFragMol(), stereo, configObject, true);

		if (debug!=null) debug.printBC("Build seq -> build tree");
		BuildCommand rootCommand = createRootBuildCommand(buildSequence.getTree(), configObject, optFragment.getFragMol(), debug);
		SimpleVerbosePrinter confAnalPrinter = configObject.getVerbosePrinter(CleanSettings.Verbosers.CONFANAL);
		// The conformer-analysis printer is attached to the root only when its verbosity level 1
		// is enabled.
		if (confAnalPrinter.isVerbosityLevelEnabled(1)) rootCommand.setVerbosePrinter(confAnalPrinter);

		if (debug!=null) debug.decLevel();

		if (Clean3D.OPT_DEBUG_SKIPBUILD)  {			// test: simulate immediate build fail
			throw new CalculationFailedException();
		}

		if (debug!=null) debug.printBC("Start cleaning");
		rootCommand.canFallFAST = true;
		rootCommand.setUseHBonds(true);
		rootCommand.setMinRMSD(configObject.getFinalRMSDLimit());
		rootCommand.setDenergyLimit(configObject.getFinalDEnergy());
		rootCommand.setOptLimit(configObject.getOptLimitFinaloptValue());
		if (debug!=null) debug.println("Invoke startBuild in subtree");

		int buildRetVal = rootCommand.build(cnfNum, 
								false,
								false, 
								true,
								new BuildCommandBase.BuildEffort(false, false, false, false, configObject.getCanceller()).HEAVYEST
							);

		// Build code 3 becomes CalculationAbortedException and 2 CalculationFailedException.
		// Hyperfining runs only after a 1 and only when the option is given, and any other code
		// falls through to result assembly.
		if (buildRetVal == 3) {
			throw new CalculationAbortedException();
		} else if  (buildRetVal == 2)  {
			throw new CalculationFailedException();
		} else if (buildRetVal == 1) {
			if (configObject.isOptionHyperfineGiven()) rootCommand.doHyperfine();		// do not do hyperfining if cannceled.
		}


		// attribute energies to the fragment(s).
		MultiConformerImpl miniGrandResult = new MultiConformerImpl();
		miniGrandResult.setCoordinates(rootCommand.getCoordinates());
		miniGrandResult.setEnergies(rootCommand.getEnergies());
		// Both the coordinates and the energies below are read after this sort, from the same
		// result object.
		miniGrandResult.sortByEnergy();
		double finalCoord[][][] = miniGrandResult.getCoordinates();

		int atomOciId[] = rootCommand.getAtomList();
		double[][][] extendedFinalCoords = new double[finalCoord.length][][];
		// Row j of each conformer goes to index atomOciId[j]; for example, with atomOciId {2, 0,
		// 1} the first row lands at index 2. A conformer whose atom count differs from the atom
		// list throws UnsupportedOperationException.
		for (int i=0; i<extendedFinalCoords.length; ++i) {
			extendedFinalCoords[i] = new double[finalCoord[i].length][];
			if (finalCoord[i].length == atomOciId.length)  {  // reorder atoms
				for (int j=0; j<extendedFinalCoords[i].length; ++j)  {
					extendedFinalCoords[i][atomOciId[j]] = finalCoord[i][j];
				}
			} else {
				throw new UnsupportedOperationException();
			}
		}

		double[] finalEnergy = miniGrandResult.getEnergies();

		int craetedCnfNum = finalCoord.length;
		// With outCnfNum 0 or below, every conformer is reported; otherwise the smaller count
		// wins, so 5 requested of 3 built gives 3.
		if (outCnfNum > 0)
			craetedCnfNum = Math.min(outCnfNum, extendedFinalCoords.length);

		MultipleConformersResultImpl sttResult =
			new MultipleConformersResultImpl(input, extendedFinalCoords, finalEnergy, parentInput.getAtomCount(), craetedCnfNum);

		if (verbose!=null) verbose.close();
		return sttResult;
	}

	/**
	 * Each thread gets its own list, so builds on different threads do not share proxy targets.
	 */
	static ThreadLocal<Vector<BuildCommand>> proxyTargetsTL = new ThreadLocal<Vector<BuildCommand>>() {
		protected Vector<BuildCommand> initialValue()  {
			return new Vector<BuildCommand>();
		}
	};
	public static Vector<BuildCommand> getProxyTargets()  { return proxyTargetsTL.get(); }


	static BuildCommand createProxyBuildCommand(BuildCommand parentCommand, CleanSettings configObject, BuildSequence.ProxyBuild proxyBuild, myMolecule buildMol, debugPrintout debug)  {
		if (debug != null) debug.println("Cerate Proxy");

		BuildSequence.Build build = proxyBuild.getBase();
		BuildCommand forProxy = null;

		// Targets are matched by equals on their Build. A new target is created with no parent and
		// kept in the list, so later proxies with the same base reuse it.
		Vector proxyTargets = getProxyTargets();
		for (int i=0; i<proxyTargets.size(); ++i)
			if (((BuildCommand)proxyTargets.get(i)).getBuild().equals(build)) {  forProxy = (BuildCommand)proxyTargets.get(i); break; };

		if (forProxy == null) {
			forProxy = FragClean.createBuildCommand(null, configObject, build, buildMol, debug);
			proxyTargets.add(forProxy);
		}

		// Every proxy build gets its own BuildCommandProxy, even when it shares a target.
		BuildCommand proxy = ( new BuildCommandProxy(parentCommand, forProxy, proxyBuild) );

		return proxy;
	}


	/**
	 * Reuses the command already attached to the BuildFrag when there is one; buildMol is only
	 * used for its debug printout.
	 */
	static BuildCommand createDirectBuildCommand(BuildCommand parentCommand, CleanSettings configObject, BuildSequence.BuildFrag buildFrag, myMolecule buildMol, debugPrintout debug)  {
		BuildCommand buildCommand = null;

		if (buildFrag.getOtherCommand() != null)  {  // command has serialized/cloned
			if (debug != null)  {
				debug.println("Fragment query");
				buildFrag.printout(debug, buildMol);
			}
			buildCommand = buildFrag.getOtherCommand();
		} else {
			buildCommand = new DirectFragmentBuildCommand(parentCommand, configObject, buildFrag, debug);
		}
		return buildCommand;
	}


	/***************** */
	static BuildCommand createFuseBuildCommand(BuildCommand parentCommand, CleanSettings configObject, BuildSequence.BuildFuse buildFuse, myMolecule buildMol, debugPrintout debug)  {

		int resolvedOA[] = buildFuse.getResolvedOA();
		int ghostBonds[][] = buildFuse.getGhostBonds();

		BuildCommand buildCommand = null;

		// An OABuildCommand is chosen when getResolvedOA or getGhostBonds returns a non-empty
		// array, otherwise a FragFragFuseBuildCommand. The instrumentation flag is added only when
		// instrumentation is configured.
		if ( ((resolvedOA != null) && (resolvedOA.length>0)) || ((ghostBonds!=null) && (ghostBonds.length>0)) )  {				// OA command
			if (debug!=null) debug.println("Resolve overlapping anch/ghost bonds");

			if (configObject.getInst()!=null)
                configObject.getInst().addFlag(new Instrumentation.OABuildCommandFoundFlag());

			buildCommand = new OABuildCommand(parentCommand, configObject, buildFuse);
		}
		else {
			buildCommand = new FragFragFuseBuildCommand(parentCommand, configObject, buildFuse, buildMol, debug);
		}
		return buildCommand;
	}


	/*****************/

	// Factory: building BuildCommand corresponding to BuildSequnce.Build.
	public static BuildCommand createBuildCommand(BuildCommand parent, CleanSettings configObject, BuildSequence.Build build, myMolecule buildMol, debugPrintout debug)  {

		// Dispatch is by runtime type; anything that is not a BuildFrag, BuildFuse or SimpleBuild
		// is cast to ProxyBuild and throws ClassCastException otherwise.
		if (BuildSequence.BuildFrag.class.isInstance(build))  {
			return createDirectBuildCommand(parent, configObject, (BuildSequence.BuildFrag)build, buildMol, debug);
		} else if (BuildSequence.BuildFuse.class.isInstance(build)) {
			BuildSequence.BuildFuse fuseResult = (BuildSequence.BuildFuse)build;
			// Follows the redirect chain to its last BuildFuse and builds the command for that
			// one.
			while (fuseResult.getRedirect() != null)  {
				fuseResult = fuseResult.getRedirect();

			}
			return createFuseBuildCommand(parent, configObject, fuseResult, buildMol, debug);
		}
		else if (BuildSequence.SimpleBuild.class.isInstance(build)) {     // re-register serialized command
			return ((BuildSequence.SimpleBuild)build).getOtherCommand();
		}
		else  return createProxyBuildCommand(parent, configObject, (BuildSequence.ProxyBuild)build, buildMol, debug);
	}


	/** top level build command (root node);
	  * As a side effect; proxyTarget vector will be cleared.
	**/

	public static BuildCommand createRootBuildCommand(BuildSequence.Build build, CleanSettings configObject, myMolecule buildMol, debugPrintout debug)  {
		if (debug != null)  {
			debug.printB("Create root build command");
			debug.print("<UL><LI>");
		}
		BuildCommand rootCommand = createBuildCommand(null, configObject, build, buildMol, debug);
		if (debug != null) debug.print("</UL>");
		// Clearing here drops the proxy targets so they are not shared with a later tree on the
		// same thread.
		getProxyTargets().clear();
		return rootCommand;
	}
}
