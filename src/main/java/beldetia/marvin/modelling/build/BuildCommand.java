/*
 * Abstract build command whose fetchCoordinates keeps building until enough filtered conformers
 * exist. Each pass tries soft-error optimization, then a light build, then the requested effort,
 * restarting after any step that yields conformers and ending once a pass gains nothing and no
 * candidates remain. The pools, optimizer, logger and build helpers are inherited; this class adds
 * a staging pool for optimized conformers and records the effort that failed.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.FragmentPool;

public abstract class BuildCommand extends BuildCommandBase
{
	int attempts = 0;
	int poolLimit = 200;

	int lightBuildTries = 10;
	int heavyBuildTries = 20;

	boolean optimizationDone = false;
	
	public boolean canFallFAST = false;
	
	public boolean fallFastOccured = false;

	int fallbackCount = 0;
	int invokeCount = 0;
	
	/**
	 * Set to the effort in use when fetchCoordinates ends with no filtered conformer.
	 */
	BuildEffort failedEffort = null;

	/**
	 * Holds conformers optimized out of the soft-error pool until duplicates are dropped and the
	 * rest move to the filtered pool.
	 */
	FragmentPool tmpPool = null;
	
	public BuildCommand (CleanSettings e)
	{
		super (e);
	}

	/**
	 * Always throws; no fast fallback exists at this level.
	 */
	int fastFallBack () {
		throw new UnsupportedOperationException ("FastFallBack is not supported.");
	}

	/*
	 * Loops until enough filtered conformers are available: first optimizes soft errors,
	 * then tries a light build once, then the given build effort.
	 * Returns 1 on success, 2 if no conformer could be produced, 3 if cancelled.
	 */
	@Override
	protected int fetchCoordinates (
			int numberOfConformers,
			boolean baseMoleculeOnly,
			boolean includeSubOpts,
			boolean skipCache,
			debugPrintout out,
			BuildEffort firstEffort
	)
	{
		
		if (CleanArgs.doVerbose ()) {
			CleanArgs.verbose ("fetchCoordinates()", "expectedConformers=" + numberOfConformers + " effor=" + firstEffort.toString ());
		}
		
		BuildEffort actEff = firstEffort;
		// Pools are created lazily for this fragment and then kept, so conformers sorted in one
		// call remain available to the next.
		if (rejectedPool == null)
			rejectedPool = new FragmentPool (getFragment ());
		if (softErrorPool == null)
			softErrorPool = new FragmentPool (getFragment ());
		if (errorPool == null)
			errorPool = new FragmentPool (getFragment ());
		if (tmpPool == null)
			tmpPool = new FragmentPool (getFragment ());

		// The light build phase runs at most once per call, though inside it builds repeat while
		// each one adds filtered conformers.
		int numLight = 1;

		int or, nr;

		// needed is recomputed on every pass, so a restart asks only for what is still missing.
		while (filteredPool.size () < numberOfConformers) {
			int needed = numberOfConformers - filteredPool.size ();
			
			if (CleanArgs.doVerbose ()) {
				CleanArgs.verbose ("Build loop started, needed=" + needed);
			}
			
			if (logger != null && logger.isVerbosityLevelEnabled (1)) {
				logger.print (1, "  " + filteredPool.size () + " conformers available, needed " + needed + " more.");
			}

			if (isCancelled ()) {
				if (CleanArgs.doVerbose ()) {
					CleanArgs.verbose ("Cancelled");
				}
				return 3;
			}
			
			// Soft-error optimization comes first in each pass; when it yields conformers the pass
			// restarts without building anything.
			if (actEff.isAllowOptimization () && softErrorPool.size () != 0) {
				if (out != null) {
					out.println ("Optimization allowed, try (pool size=" + softErrorPool.size() + ")");
					softErrorPool.printout ("Soft error before optimization pool", out);
				}
				
				if (logger != null && logger.isVerbosityLevelEnabled (2)) {
					logger.print (2, "    Invoke optimization on soft errors");
				}
				int nc = softErrorPool.filterOptimize (needed, tmpPool, errorPool, rejectedPool, optimizer, getOptLimit (), settings);
						
				if (logger != null && logger.isVerbosityLevelEnabled (2)) {
					logger.print (2, "      " + nc + " new conformer(s) found");
				}
				
				if (nc != 0) {
					if (out != null) {
						out.println ("NewConformers=" + nc + ", new loop");
						tmpPool.printout ("tmp pool afetr opt", out);
					}
					
					// Duplicates are judged against the filtered pool using the energy difference
					// and RMSD limits; the removed count is only logged.
					or = tmpPool.removeDuplicates (this, filteredPool, getDenergyLimit (), getMinRMSD (), settings);
					
					if (CleanArgs.doVerbose ()) {
						CleanArgs.verbose ("Removed " + or + " equivalents from new optimizeds");
					}
					
						if (logger != null && logger.isVerbosityLevelEnabled (2) && or > 0) {				
							logger.print (2, "      " + or + " duplicate conformers ignored");
						}

					nr = tmpPool.moveAllTo (filteredPool);

					if (CleanArgs.doVerbose ()) {
						CleanArgs.verbose ("Added " + nr + " new to filtered");
					}
					
					continue;
				}
			}
			if (numLight > 0) {
				if (CleanArgs.doVerbose ()) {
					CleanArgs.verbose ("Try light build (max=" + numLight + ")");
				}
				
				numLight --;
				int nc2;
				// Stops once enough conformers exist or a light build adds none after filtering.
				while (true) {
					if (logger != null && logger.isVerbosityLevelEnabled (2)) {
						logger.print (2, "    Invoke light build");
					}
					int oldPoolSize = filteredPool.size ();
					nc2 = callInvokeBuild (needed, actEff.LIGHTEST, baseMoleculeOnly);
					int newPoolSize = filteredPool.size ();
					if (logger != null && logger.isVerbosityLevelEnabled (2)) {
						logger.print (2, "      returned " + nc2 + " conformer(s) (" + (newPoolSize - oldPoolSize) + " after filtering)");
					}

					if (CleanArgs.doVerbose ()) {
						CleanArgs.verbose ("NewConformers=" + nc2 + " filtBef=" + oldPoolSize + " filtAft=" + newPoolSize);
					}

					if (newPoolSize >= numberOfConformers) {
						if (CleanArgs.doVerbose ()) {
							CleanArgs.verbose ("All conformers generated");
						}
						break;
					} else if (newPoolSize > oldPoolSize) {
						if (CleanArgs.doVerbose ()) {
							CleanArgs.verbose ("Valid, filtered conformer generated, new loop");
						}
						continue;
					} else {
						if (CleanArgs.doVerbose ()) {
							CleanArgs.verbose ("No new filtered conformer generated");
						}
						break;
					}
				}
				// Any raw conformers or a successful last invocation restart the outer loop even
				// when filtering kept none; numLight is spent, so the next pass skips this phase.
				if (nc2 != 0) {
					if (out != null) {
						out.println ("NewConformers=" + nc2 + ", new loop");
					}
					continue;
				}
				if (getStateLastInvokeBuild () == 1) {
					if (CleanArgs.doVerbose ()) {
						CleanArgs.verbose ("Last invoke build succeed, new loop");
					}
					continue;
				}
			}

			// When the requested effort is LIGHTEST the light build above has already covered it,
			// so no second build is made.
			if (!actEff.equals (actEff.LIGHTEST)) {
				if (CleanArgs.doVerbose ()) {
					CleanArgs.verbose ("Try given build: " + actEff.toString ());
				}

				if (logger != null && logger.isVerbosityLevelEnabled (2)) {
					logger.print (2, "    Invoke heavier build");
				}
				int oldPoolSize = filteredPool.size ();
				int nc = callInvokeBuild (needed, actEff, baseMoleculeOnly);
				int newPoolSize = filteredPool.size ();
				if (logger != null && logger.isVerbosityLevelEnabled (2)) {
					logger.print (2, "      returned " + nc + " conformer(s) (" + (newPoolSize - oldPoolSize) + " after filtering)");
				}
				// As with the light build, returned conformers or state 1 restart the loop.
				if (nc != 0 || getStateLastInvokeBuild () == 1) {
					if (out != null) {
						out.println ("nc=" + nc + ", s=" + getStateLastInvokeBuild () + ", new loop");
					}
					continue;
				}
			} else {
				if (CleanArgs.doVerbose ()) {
					CleanArgs.verbose ("Effort==LIGHTEST, do not reinvoke build");
				}
			}

			// Nothing was gained in this pass; with no candidates left the loop ends, otherwise it
			// tries again.
			if (candidatePool.size () == 0) {
				break;
			}

		}



		// Falling short is not a failure: any filtered conformer gives result 1, even if fewer
		// than requested.
		if (filteredPool.size () == 0) {
			if (CleanArgs.doVerbose ()) {
				CleanArgs.verbose ("Filtered pool size is 0, report failed");
			}
			failedEffort = actEff;
			return 2;
		}
			
		return 1;
	}
	
}
