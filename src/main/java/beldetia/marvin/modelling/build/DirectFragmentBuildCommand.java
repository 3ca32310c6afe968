/*
 * Builds coordinates for one fragment directly. The constructor wraps the fragment's molecule in a
 * FuseBuilder. invokeBuild then runs invokeClean2, which runs runCleaner, which calls makeCoords2
 * over successive parameter sets from CleanPreferences. Result codes 1, 2 and 3 are printed in
 * debug output as OK, FAILED and CANCELLED, and only a 1 registers the builder's coordinates.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.fafuse.FuseBuilder;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;

public class DirectFragmentBuildCommand extends BuildCommand {

	@Override
	BuildSequence.Build getBuild()  {  return build; }
	@Override
	boolean hasNoCoordinates() { return (getState() == 2) && ((getCoordinates() == null) || (getCoordinates().length == 0)); }


	myMolecule fragMol;
	myMolecule buildMol;
	FuseBuilder fuseBuilder;
	/**
	 * Last parameter set handed to makeCoords2; it starts null and is never reset, so each
	 * runCleaner call passes the last set tried to iterateActualParam.
	 */
	FuseBuilder.CleanParams currentParams;
	FuseBuilder.CleanPreferences preferences=null;
	BuildSequence.Build build = null;
	/**
	 * Set once invokeClean2 returns 2; from then on invokeBuild answers 2 at once without running
	 * the builder again.
	 */
	boolean failed = false;
	int atoms[];
	int anchAtoms[];

	public DirectFragmentBuildCommand(  BuildCommand parentCommand,
										CleanSettings clSettings,
										BuildSequence.Build build,
										debugPrintout debug)  {
		super(clSettings);

		setParentCommand(parentCommand);
		this.build = build;

		currentParams = null;
		preferences = new FuseBuilder.CleanPreferences();
		atoms = build.getAtoms();
		anchAtoms = build.getAnchAtoms();

		buildMol = build.getMol();

		if (debug!=null) debug.incLevel("Direct fragment build init");

		if (CleanArgs.doVerbose()) CleanArgs.verbose("Direct fragment build init");

		// The fragment molecule must be read before the FuseBuilder is created, since the builder
		// is built on it together with the fragment's stereo list.
		fragMol = getFragment().getFragMol();
		if (debug!=null)  {
			debug.printBC("Molecule");
			fragMol.printout(debug);
		}
		fuseBuilder = new FuseBuilder(fragMol, getFragment().getStereo());

		if (debug!=null) {
			debug.decLevel();
			fragMol.placeApplet("Fragment");
		}

		disableFallback();
	}


	@Override
	void initProgressMonitor()  {
	}


	private int runCleaner(int type)  {
		int cltraceNodeID = -1;
		if (CleanArgs.cltracer != null)
			cltraceNodeID = CleanArgs.cltracer.getNodeID();

		if (CleanArgs.cltracer!=null) CleanArgs.cltracer.incDetail(10);

		debugPrintout debug = CleanArgs.getDebug();
		// Stays 2 when iterateActualParam yields no parameter set at all.
		int result = 2;

		// iterate over the cleaning parameters until a run does not fail with the conformer limit reached
		while ( (currentParams = preferences.iterateActualParam(currentParams, type)) != null)  {
			if (debug!=null) debug.printB("New iteration");
			if (CleanArgs.doVerbose())  {
				CleanArgs.verbose("New iteration on parameters");
				CleanArgs.verbose("Invoke makeCoords2()");
			}
			int coordsResult = fuseBuilder.makeCoords2(currentParams, null, settings, true);
			if (CleanArgs.doVerbose()) CleanArgs.verbose("MakeCoords2() returned with " + coordsResult);
			if (debug!=null)  {
				if (debug.getWillPrint())  {
					debug.printB("Cleaner result:");
					switch (coordsResult) {
						case 1:
							debug.println("OK.");
							debug.println("Max conf count reached: "+fuseBuilder.isMaxConfCountReached());
							break;
						case 2:
							debug.println("FAILED.");
							break;
						case 3:
							debug.println("CANCELLED.");
							break;
					}
					debug.println("Max conf count reached: "+fuseBuilder.isMaxConfCountReached());
				}
			}
			result = coordsResult;

			// A failure is retried with the next parameter set only when the conformer limit was
			// reached. For example, a 2 with the limit reached moves on, while a 2 without it, a 1
			// or a 3 ends the loop with that code.
			if ( (result != 2) || fuseBuilder.isMaxConfCountReached() == false) break;
		}
		if (debug!=null) debug.printB("Return status="+result);

		if (CleanArgs.cltracer != null)
			CleanArgs.cltracer.decDetail(cltraceNodeID);

		return result;
	}


	@Override
	myMolecule getMolecule()  {
		return buildMol;
	}

	boolean firstRun = true;
	boolean fallbackDone = false;
	boolean 
		succeeded = false;
	@Override
	int invokeBuild(int type, BuildCommandBase.BuildEffort effort)  {
		if (CleanArgs.doVerbose()) CleanArgs.verbose("invokeBuild in direct fragment build");

		if (failed)  return 2;
		if (fallbackDone)  {
			if (CleanArgs.doVerbose()) CleanArgs.verbose("Fallback done to S{fast}=true; return state fail");
			return 2;
		}

		if (CleanArgs.verboseLevel>0)
			CleanArgs.verbose("Invoking direct build.");


		int result;
		result = invokeClean2(type, effort);

		if (result == 1)  {
			succeeded = true;
		}
		if (result == 2) failed = true;

		if (result==1 || result==3) return result;
		return 2;
	}

	int invokeClean2(int type, BuildCommandBase.BuildEffort effort)  {
		if (firstRun)  {
			firstRun = false;
		}

		fuseBuilder.setOverridenOptimizationLimit 	(0.01);

		// A new run is attempted only when the builder has no result yet (last result 0) or its
		// last run hit the conformer limit; otherwise this reports 2 without running.
		if (fuseBuilder.getLastResult()!=0)  {
			if (fuseBuilder.isMaxConfCountReached() == false)  {
				return 2;
			}
		}
		int result = 2;

		if (CleanArgs.verboseLevel>0) CleanArgs.verboseInc("Incoking Direct fragment build  - method invokeClean()");
		result = runCleaner(type);

		if (CleanArgs.verboseLevel>0) CleanArgs.verboseDec("returned:" + result);
		switch (result)  {
			case 1:
				// place result
				registerCoordinates(fuseBuilder.getCoordinates());
				break;

			case 2:
				break;

			case 3:
				break;

			// Any code outside 1 to 3 is logged to standard error and reported as 2.
			default:
				System.err.println("ERROR: wrong return state from invokeClean()");
				return 2;
		}
		return result;
	}

}
