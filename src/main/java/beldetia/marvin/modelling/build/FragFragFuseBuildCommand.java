/*
 * Fuses two separately built molecular fragments into conformers of the combined fragment. Two
 * child build commands supply conformers, nextConformer2 walks through their index pairs, and
 * invokeFuse2 turns each pair into fused coordinates. On the first pair, initDescriptors does
 * three things: it derives atom maps between the left, right and fused builds, groups anchor atoms
 * around their anchor bases into IndependentPair and PartialIndependentPair objects, and lists HP
 * permutation pairs. fuseConformers then tries every admissible combination of permutation pair
 * and anchor choice, superimposes the two conformers with JQuatFit, merges them and collects the
 * results. Results failing V.hasMinSep trigger retries with the other strategy or with bent fuse
 * regions, and planar fuse regions are expanded into twisted copies by reportAllPlanars.
 */
package beldetia.marvin.modelling.build;

import beldetia.common.util.IntVector;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.Drawer;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.geom.MultiAtomMapping;
import beldetia.marvin.modelling.geom.MultiatomEquivalences;
import beldetia.marvin.modelling.geom.Tetrahedron;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.PrincipalAxes;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.FragmentConformer;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modelling.util.U;

import java.util.BitSet;
import java.util.Vector;

/**
 * Build command whose two child commands each build one side of a BuildFuse; fused conformers are
 * registered through registerConformer, and return codes throughout are 1 for success, 2 for
 * failure and 3 for cancellation.
 */
class FragFragFuseBuildCommand extends BuildCommand {
	private static final int FUSERTYPE_ODONFUSER	= 1;
	private static final int FUSERTYPE_CONFUSER		= 2;
	private static final int FUSERTOUSE				= 2;

	// builder
	myMolecule molecule	= null;
	int[] fuseTargets	= null;

	// sub-commands
	BuildCommand	leftCommand		= null;
	BuildCommand	rightCommand	= null;

    /**
     * PrincipalAxes of fused results whose common atoms passed the planarity test;
     * reportAllPlanars turns each entry into twisted conformers and then empties the list, and
     * invokeFuse2 checks it before fetching a new conformer pair.
     */
    Vector planarAxes = null;

 	// --- builder ---------------------------------------------------------------------------------------------------- 

	@Override
    boolean hasDirectChildFailed () {
		// Either child reporting a failed direct fragment build child counts as a failure here;
		// the left result is evaluated first and short-circuits the right.
		return leftCommand.hasDirectFragmentBuildChildFailed() || rightCommand.hasDirectFragmentBuildChildFailed();
	}
	@Override
	void initProgressMonitor () {
	}

	// --- common descriptors ----------------------------------------------------------------------------------------- 
	int[] fuseInvolvedAtoms		= null;

	/**
	 * Set in the constructor; invokeFuse2 re-reads it from getBuild only when it is null.
	 */
	BuildSequence.BuildFuse fuse			= null;
		// shortcut to cast getBuild() output

	@Override
    myMolecule getMol2() {
        return molecule;
    }

	FragFragFuser fuser = null;

	/**
	 * Runs the fuse; exceptions are reported and turned into a FAIL result unless rethrow is allowed.
	 */
	@Override
	int invokeBuild (int pi, BuildCommandBase.BuildEffort effort) {
		debugPrintout debug = CleanArgs.getDebug();
		// The build description goes to the debug output only once per command; debugPrinted
		// guards later invocations.
		if (debug!=null && !debugPrinted) {
			debug.incLevel("Command");
			getBuild().printout(debug, getBuild().getMol());
			debug.decLevel();
			debugPrinted = true;
		}
		// Any exception from the fuse is printed to standard error and, when debugging, to the
		// debug log before deciding whether to propagate it.
		try {
			return invokeFuse2(pi, effort);
		} catch (Exception e) {
			System.err.println("ERROR! Exception: "+e.getMessage());
			System.err.println("This build will report FAIL, exception not thrown.");
			e.printStackTrace();
			if (debug!=null) {
				debug.reportError("Exception in FragFragFuser "+e.getMessage());
				debug.println("Exception:");
				e.printStackTrace(debug.getPrintWriter());
			}
			// Only an effort that allows rethrow propagates the problem, wrapped in an
			// UnsupportedOperationException carrying the original message; the original stack
			// trace has already been printed at this point.
			if (effort.isAllowReThrow()) {
				if (CleanArgs.doVerbose())
					CleanArgs.verbose("ReThrow exception");
				throw new UnsupportedOperationException("Rethrow "+e.getMessage());
			}
			// Code 2 is the failure result, so the caller sees a failed build instead of an
			// exception.
			return 2;
		}
	}

	@Override
	BuildSequence.Build getBuild () {
		return fuse;
	}
    
	// --- specific descriptors --------------------------------------------------------------------------------------- 
	
	MultiatomEquivalences	leftEquivalences	= null;

	MultiatomEquivalences	rightEquivalences	= null;

	MultiAtomMapping leftMapping	= null;
	MultiAtomMapping rightMapping	= null;
	
	boolean debugPrinted = false;

	int[]	leftAnchorsInRight			;
	int[] 	rightAnchorsInLeft			;
	int[]	leftAnchorsInLeftIdx		;
	int[]	rightAnchorsInRightIdx		;
	int[]	rightAnchorsInLeftIdx		;
	int[]	leftAnchorsInRightIdx		;
	int[] 	leftAnchorBase				;
	int[] 	leftAnchorBaseInLeft		;
	int[]	leftAnchorBaseInRight		;
	int[]	rightAnchorBase				;
	int[]	rightAnchorBaseInLeft		;
	int[] 	rightAnchorBaseInRight		;
	int[]	commonAtoms					;
	int[]	commonAtomsInLeft			;
	int[]	commonAtomsInRight			;
	int[]	fuseAtomsInFused			;
	int[]	fuseAtoms					;
	int[]	fuseAtomsInLeft				;
	int[]	fuseAtomsInRight			;
	int[][]	commonPairs					;
	int[]	leftAtomsInFused			;
	int[]	rightAtomsInFused			;
	
	// --- constructor ------------------------------------------------------------------------------------------------

	public FragFragFuseBuildCommand (BuildCommand parent, CleanSettings s, BuildSequence.BuildFuse build, myMolecule mol0, debugPrintout debug) {
		super(s);
   		if (debug!=null) {
   			debug.println("Frag-Frag fuse command init");
   			debug.incLevel("Command");
   			build.printout(debug, build.getMol());
   			debug.decLevel();
			debug.print("<UL>");
        }

   		// fuse backs getBuild and molecule backs getMol2 for the rest of the command's life.
   		fuse = build;
		molecule = mol0;

   		BuildSequence.Build b1 	= fuse.getFrag1();
   		BuildSequence.Build b2 	= fuse.getFrag2();
   		
   		setParentCommand(parent);
   		
 		if (debug!=null) {
 			getFragment().getFragMol().placeApplet("Fragment");
 			debug.print("<LI>Create build command for left fragment<BR>");
        }
		// Each child command gets this command as parent and is registered as a subtree, the left
		// one from getFrag1 and the right one from getFrag2; nextConformer2 later pulls conformers
		// from them one at a time.
		leftCommand = FragClean.createBuildCommand (this, s, b1, mol0, debug);
		addSubtree(leftCommand);


		if (debug!=null)
			debug.print("</LI><LI>Create build command for right fragment<BR>");
		rightCommand = FragClean.createBuildCommand (this, s, b2, mol0, debug);
		addSubtree (rightCommand);
		
   		if (debug!=null)
			debug.print("</LI></UL>");
	}

	// --- sub-build handling ----------------------------------------------------------------------------------------- 
	BuildCommandBase.BuildEffort leftEffort	 = null;
	BuildCommandBase.BuildEffort rightEffort = null; 
	
	/**
	 * Puts the next pair of child conformers into c1holder[0] and c2holder[0] and returns true, or
	 * returns false when no new pair can be produced or a child build was cancelled. Pairs are
	 * handed out so that the processed pairs grow as a square, each left conformer meeting each
	 * right conformer; when every available pair is used, one more conformer is requested from a
	 * child, alternating sides through selectState. The processed-count fields carry this progress
	 * between calls.
	 */
	boolean nextConformer2 (double[][][] c1holder, double[][][] c2holder, BuildCommandBase.BuildEffort effort) {
		debugPrintout debug = CleanArgs.getDebug();
		if (CleanArgs.doVerbose())
			CleanArgs.verbose("nextConformer()", "Effort: "+effort);
		boolean doneLeft 	= false;
		boolean doneRight 	= false;

		// select pair
		int infloop = 0;
		// The loop allows four passes (infloop 1 to 4); a pass that obtains a new child conformer
		// loops back to select a pair from it, and running out of passes throws as an invalid
		// state.
		do {
			if (CleanArgs.doVerbose())
				CleanArgs.verbose("New loop");

			++infloop;

			boolean invoke1 = false;
			boolean invoke2 = false;
			boolean invoke3 = false;
			// A child without any conformer is built first (left before right); only when both
			// have conformers and at least one has more than its processed count is a new pair
			// selected, otherwise invoke3 asks for one more conformer.
			if (leftCommand.getCoordinates()==null || leftCommand.getCoordinates().length==0)
				invoke1 = true;
			else if (rightCommand.getCoordinates()==null || rightCommand.getCoordinates().length==0)
				invoke2 = true;
			else if (leftCommand.getCoordinates().length > frag1ProcAll || rightCommand.getCoordinates().length > frag2ProcAll) {

				if (CleanArgs.doVerbose())
					CleanArgs.verbose("Start conformer selection",
						   "State:<BR>"+
						   "+builder1 conformers: "+(leftCommand.getCoordinates()==null ? "NULL" : leftCommand.getCoordinates().length+"")+"<BR>"+
						   "frag1procALL="+frag1ProcAll+"<BR>"+
						   "frag1procADDITIONAL="+frag1ProcAdditional+"<BR>"+
						   "builder2 conformers: "+(rightCommand.getCoordinates()==null ? "NULL" : rightCommand.getCoordinates().length+"")+"<BR>"+
						   "frag2procALL="+frag2ProcAll+"<BR>"+
						   "frag2procADDITIONAL="+frag2ProcAdditional
					);

				// this branch selects the next combination to process
				int f1qc=-1;
				int f2qc=-1;

				// frag1ProcAll and frag2ProcAll count the left and right conformers whose pairs
				// are complete, while the Additional counters track pairing a newly added
				// conformer against the other side's earlier ones. Example with two conformers on
				// each side: successive calls yield (0,0), (0,1), (1,0), (1,1), after which both
				// counts are 2 and a new conformer is needed.
				if (frag1ProcAll==0 && frag2ProcAll==0 && frag1ProcAdditional==0 && frag2ProcAdditional==0) {
					f1qc=0;
					f2qc=0;
					frag1ProcAll=1;
					frag2ProcAll=1;
				} else if (frag1ProcAdditional==0 && frag2ProcAdditional>0 && frag2ProcAdditional<frag2ProcAll) {
					f1qc			= frag1ProcAll;
					f2qc			= frag2ProcAdditional++;
					if (frag2ProcAdditional==frag2ProcAll) {
						frag1ProcAll+=1;
						frag1ProcAdditional	= 0;
						frag2ProcAdditional	= 0;
					}
				} else if (frag1ProcAdditional>0 && frag2ProcAdditional==0 && frag1ProcAdditional<frag1ProcAll) {
					// Mirror case: the new right conformer frag2ProcAll is paired with left
					// conformers 1 to frag1ProcAll-1, then the right count grows.
					f1qc			= frag1ProcAdditional++;
					f2qc			= frag2ProcAll;
					if (frag1ProcAdditional==frag1ProcAll) {
						frag2ProcAll+=1;
						frag1ProcAdditional	= 0;
						frag2ProcAdditional	= 0;
					}
				} else if (frag1ProcAll<leftCommand.getCoordinates().length && frag1ProcAdditional==0 && 
				           frag2ProcAdditional==0 && (frag2ProcAll>=rightCommand.getCoordinates().length || 
				           frag1ProcAll<frag2ProcAll)) {
					// Starts a new left conformer by pairing it with right conformer 0; chosen
					// when the right side has nothing new or the left side is behind. With a right
					// count of 1 there is nothing more to pair, so the left count grows at once.
					f1qc			= frag1ProcAll;
					f2qc			= 0;
					frag1ProcAdditional	= 0;
					frag2ProcAdditional	= 1;
					if (frag2ProcAdditional==frag2ProcAll) {
						frag1ProcAll+=1;
						frag1ProcAdditional	= 0;
						frag2ProcAdditional	= 0;
					}
				} else if (frag2ProcAll<rightCommand.getCoordinates().length && frag1ProcAdditional==0 
						&& frag2ProcAdditional==0) {
					// Starts a new right conformer with left conformer 0; with a left count of 1
					// it is complete immediately.
					f1qc			= 0;
					f2qc			= frag2ProcAll;
					frag1ProcAdditional	= 1;
					frag2ProcAdditional	= 0;
					if (frag1ProcAdditional==frag1ProcAll) {
						frag2ProcAll+=1;
						frag1ProcAdditional	= 0;
						frag2ProcAdditional	= 0;
					}
				 } else
					throw new UnsupportedOperationException("Invalid state in FragFragFuseBuildCommand.nextConformer()");

				if (CleanArgs.doVerbose())
					CleanArgs.verbose("Select conformers "+f1qc+","+f2qc,
							   "State:<BR>"+
							   "+builder1 conformers: "+(leftCommand.getCoordinates()==null ? "NULL" : leftCommand.getCoordinates().length+"")+"<BR>"+
							   "frag1proc1="+frag1ProcAll+"<BR>"+
							   "frag1proc2="+frag1ProcAdditional+"<BR>"+
							   "builder2 conformers: "+(rightCommand.getCoordinates()==null ? "NULL" : rightCommand.getCoordinates().length+"")+"<BR>"+
							   "frag2proc1="+frag2ProcAll+"<BR>"+
							   "frag2proc2="+frag2ProcAdditional
						);

				// The children's coordinate arrays are handed out by reference; fuse code that
				// bends coordinates clones them first.
				c1holder[0] = leftCommand.getCoordinates()[f1qc];
				c2holder[0] = rightCommand.getCoordinates()[f2qc];
				return true;
			} else
				invoke3 = true;

			if (CleanArgs.doVerbose())
				CleanArgs.verbose("Internal status",
						   "Invoke 1,2,1||2: "+invoke1+","+invoke2+","+invoke3+"<BR>"+
						   "builder1 conformers: "+(leftCommand.getCoordinates()==null ? "NULL" : leftCommand.getCoordinates().length+"")+"<BR>"+
						   "frag1proc1="+frag1ProcAll+"<BR>"+
						   "frag1proc2="+frag1ProcAdditional+"<BR>"+
						   "builder2 conformers: "+(rightCommand.getCoordinates()==null ? "NULL" : rightCommand.getCoordinates().length+"")+"<BR>"+
						   "frag2proc1="+frag2ProcAll+"<BR>"+
						   "frag2proc2="+frag2ProcAdditional
					);

			// The left child is asked when it has no conformer yet, or when the previous request
			// in the alternation went to the right child.
			if (invoke1 || (invoke3 && selectState==2)) {
				// invoke 1
				selectState = 1;
				int ret;
				// leftEffort remembers the effort of the last failed left build; a new attempt is
				// made only when that remembered effort isNarrowerThan the current one, otherwise
				// the old failure is reused without calling the child.
				if (leftEffort!=null && !leftEffort.isNarrowerThan(effort)) {
					// escape with fail
					ret = 2;
				} else {
					if (CleanArgs.doVerbose())
						CleanArgs.verbose("Invoke build #1", "confct=1 effort="+effort);
					// Requests exactly one more conformer; the next pass expects it to show up in
					// the child's getCoordinates.
					ret = leftCommand.build(1, effort);
					if (CleanArgs.doVerbose())
						CleanArgs.verbose("Returned: "+getStateString(ret));

					// cancelled
					if (ret==3)
						return false;

					// fail
					if (ret == 2)
						leftEffort = effort;
					// success
					if (ret == 1)
						leftEffort = null;
				}

				// A left child that cannot produce even its first conformer makes the whole pair
				// request fail.
				if (ret != 1  && invoke1) 
					return false;


				// doneLeft records that the left side could not be extended; a success clears
				// invoke3 so the right child is not asked in this pass.
				if (ret==2)
					doneLeft=true;
				if (ret==1)
					invoke3=false;
			}


			// After a failed left extension selectState is already 1, so the right child is tried
			// in the same pass.
			if (invoke2 || (invoke3 && selectState==1)) {
				// invoke 2
				selectState = 2;
				
				int ret;

				// check FAIL history
				if (rightEffort!=null && !rightEffort.isNarrowerThan(effort)) {
					// escape with fail
					ret = 2;
				} else {
					if (CleanArgs.doVerbose())
						CleanArgs.verbose("Invoke build #2", "confct=1 effort="+effort);
					ret = rightCommand.build(1, effort);
					if (CleanArgs.doVerbose())
						CleanArgs.verbose("Returned: "+getStateString(ret));

					// cancelled
					if (ret==3)
						return false;

					// fail
					if (ret == 2)
						rightEffort = effort;
					// success
					if (ret == 1)
						rightEffort = null;
				}
				
				if (ret != 1 && invoke2) 
					return false;


				if (ret==2)
					doneRight=true;
				if (ret==1)
					invoke3=false;
			}


			// Both sides failed to extend, so no unprocessed pair remains.
			if (invoke3 && doneLeft && doneRight) 
				return false;

			// if invoke3 then another loop will process this
		} while (infloop <= 3);
		throw new UnsupportedOperationException("Invalid state in FragFragFuseBuildCommand.nextConformer()");
	}
 
	/**
	 * Progress counters for nextConformer2; the two ProcAll counts only grow, so the enumeration
	 * continues across invocations instead of restarting.
	 */
	int frag1ProcAll 		= 0;
	int frag2ProcAll 		= 0;
	int frag1ProcAdditional = 0;
	int frag2ProcAdditional = 0;
	/**
	 * Which child was asked last (1 left, 2 right, 0 none yet); an invoke3 pass asks the other
	 * one.
	 */
	int selectState = 0;
	/**
     * @y.exclude
     */
	public static final int FUSEATOMLIST			= 0;
	/**
     * @y.exclude
     */
	public static final int ANCHORLIST 				= 1;
	/**
     * @y.exclude
     */
	public static final int ADIRECTORLIST 			= 2;

	// all possible atom mapping pair vectors generated based
	// on enumerating permuting geometrical equivalent
	// hpatoms in p1 and p2
	Vector permutationPairs = null;
	// vector of IndependentPair
	Vector independentPairs				= null;
	/**
	 * Filled by identifyIndependentPairs with the anchor pairs whose IPDimension is partial; the
	 * others go to independentPairs.
	 */
	Vector partialIndependentPairs	= null;

	// --- mapping build function ------------------------------------------------------------------------------------- 
	/**
	 * initializes leftMapping and rightMapping
	 */
	private void initAtomMappings() {
		// map anchor groups and directors in both directions

		// LEFT --> RIGHT
		// fuse atoms
		int[] fuseAtomsInLeft	= leftCommand.getBuild().getAtomsInv(fuse.getFuseAtoms());
		// Anchor groups and directors are expressed in each child's own indexing: the directors of
		// a side are the other side's anchors that this side also contains, minus its own anchors.
		int[] anchorGroupInLeft	= leftCommand.getBuild().getAtomsInv(fuse.getAnc1());
		// directors in left: anchors in right - anchors in left
		int[] directorsInLeft	= U.remove(leftCommand.getBuild().getAtomsInv(fuse.getAnc2()), anchorGroupInLeft);
		myMolecule leftMol			= leftCommand.getFragment().getFragMol();
		// Its independent groups, HP atoms and HP permutations drive identifyIndependentPairs,
		// createPermutationPairs and the autoisomorph checks.
		leftMapping = new MultiAtomMapping (leftMol, fuseAtomsInLeft, anchorGroupInLeft, directorsInLeft);
		
		// RIGHT --> LEFT
		// fuse atoms
		int[] fuseAtomsInRight	= rightCommand.getBuild().getAtomsInv(fuse.getFuseAtoms());
		// anchors in right
		int[] anchorGroupInRight	= rightCommand.getBuild().getAtomsInv(fuse.getAnc2());
		// directors in right: anchors in left - anchors in right
		int[] directorsInRight	= U.remove(rightCommand.getBuild().getAtomsInv(fuse.getAnc1()), anchorGroupInRight);

		myMolecule rightMol			= rightCommand.getFragment().getFragMol();
		// The right mapping mirrors the left one with anc1 and anc2 swapped.
		rightMapping = new MultiAtomMapping (rightMol, fuseAtomsInRight, anchorGroupInRight, directorsInRight);
	}
	/**
	 * identifies independent mapping pairs from anchor groups and populates independentPairs
	 */
	private void identifyIndependentPairs() {
		debugPrintout debug = CleanArgs.getDebug();
		if (debug!=null)debug.incLevel("Identify independent pairs");
		
		// identifyIndependentPairs
		if (CleanArgs.doVerbose())
			CleanArgs.verbose("Identify independent pairs");
		// Pairs each independent anchor group of one side with the matching group of the other in
		// two passes: left groups first, then right groups no left group claimed.
		// pidGroups2Processed marks right-side indices already used, so no right group ends up in
		// two pairs.
		independentPairs		= new Vector<IndependentPair>();
		partialIndependentPairs	= new Vector<PartialIndependentPair>();

		BitSet pidGroups2Processed = new BitSet (rightMapping.getIndepgroupCount());

		// process independent anchor groups in left
		if (CleanArgs.doVerbose())
			CleanArgs.verbose("Process indep groups in 1");
		for (int i=0; i < leftMapping.getIndepgroupCount(); ++i) {
			// identify independent anchor group, find anchor directors
			int[] iaGroup1	= leftMapping.getIndepGroup(i);

			// The group moves to right indexing by lifting it to shared atom numbers with getAtoms
			// and dropping it into the right build with getAtomsInv; every cross-side translation
			// below uses this round trip.
			int[] iaGroup2	= rightCommand.getBuild().getAtomsInv(leftCommand.getBuild().getAtoms(iaGroup1));

			if (CleanArgs.doVerbose())
				CleanArgs.verbose("AG1 #"+i+": "+U.sel(iaGroup1)+" AG1IN2: "+U.sel(iaGroup2));

			// if item not yet processed include in processedList
			int[] anchorGroup2 = rightMapping.getOverlappingAnchorGroup(iaGroup2);
			// When the left group does not overlap any right anchor group, a right group on the
			// same anchor base is searched for instead.
			if (anchorGroup2 == null || anchorGroup2.length == 0) {
				// find pidgroup bitset containing iaGroup2
				if (CleanArgs.doVerbose())
					CleanArgs.verbose("Find other half");

				int anchbasei = leftCommand.getBuild().getAnchorBase(leftCommand.getBuild().getAtoms((iaGroup1[0])));
				if (CleanArgs.doVerbose())
					CleanArgs.verbose("Anchbasei="+anchbasei);

				int maxProcessIndepGroup2SetAnchorGroup2ItemCount	= -1;
				int maxProcessIndepGroup2SetAnchorGroup2Item		= -1;

				for (int j=0; j < rightMapping.getIndepgroupCount(); ++j) {
					// process processed group 2 elements?
					int[] gj = rightMapping.getIndepGroup(j);
					// Fully used right groups are skipped; a partly used one would mean
					// overlapping groups and is rejected.
					if (U.isAllSet(pidGroups2Processed, gj))
						continue;
					if (U.isAnySet(pidGroups2Processed, gj))
						throw new UnsupportedOperationException("Partial anchor group allocated");

					int anchbasej = rightCommand.getBuild().getAnchorBase (rightCommand.getBuild().getAtoms(gj[0]));
					if (CleanArgs.doVerbose())
						CleanArgs.verbose("G2 j="+j+" anchbasej="+anchbasej);
					// Candidates must hang on the same anchor base atom, compared as shared atom
					// numbers.
					if (anchbasei != anchbasej) {
						if (CleanArgs.doVerbose())
							CleanArgs.verbose("Anchor base mismatch");
						continue;
					}
					
					// check gj in gr1 has overlapping anchor group
					int[] gjIn1 = leftCommand.getBuild().getAtomsInv(rightCommand.getBuild().getAtoms(gj));
					if (CleanArgs.doVerbose())
						CleanArgs.verbose("gjIn1: "+U.sel(gjIn1));
					int[] gjOverlap = leftMapping.getOverlappingAnchorGroup(gjIn1);
					// A right group that already overlaps some left anchor group is paired from
					// the left side, so it is not a candidate here.
					if (gjOverlap!=null && gjOverlap.length!=0) {
						if (CleanArgs.doVerbose())
							CleanArgs.verbose("Has overlapping group, new loop");
						continue;
					}
					// The largest candidate wins; among equal sizes the first one found stays, and
					// a zero-length group is never taken because the check below needs a positive
					// count.
					if (maxProcessIndepGroup2SetAnchorGroup2ItemCount < 0 || maxProcessIndepGroup2SetAnchorGroup2ItemCount < gj.length) {
						maxProcessIndepGroup2SetAnchorGroup2ItemCount		= gj.length;
						maxProcessIndepGroup2SetAnchorGroup2Item			= j;
					}
				}

				if (maxProcessIndepGroup2SetAnchorGroup2ItemCount > 0) {
					anchorGroup2 = rightMapping.getIndepGroup (maxProcessIndepGroup2SetAnchorGroup2Item);
					if (CleanArgs.doVerbose())
						CleanArgs.verbose("New anchor group2: "+U.sel(anchorGroup2));
				}
			}

			// The chosen right group in left indexing feeds the left director lookup, while the
			// left group in right indexing feeds the right director lookup.
			int[] anchorGroup2In1 = leftCommand.getBuild().getAtomsInv(rightCommand.getBuild().getAtoms(anchorGroup2));

			if (CleanArgs.doVerbose())
				CleanArgs.verbose("AG2: "+U.sel(anchorGroup2)+" AG2IN1: "+U.sel(anchorGroup2In1));

			// anchor2 directors
			int[] anchorDirectors2 = rightMapping.getAnchorDirectors(iaGroup2);
			// anchor1 directors
			int[] anchorDirectors1 = leftMapping.getAnchorDirectors(anchorGroup2In1);

			if (CleanArgs.doVerbose())
				CleanArgs.verbose("Group "+i,
						   "Anchors in 1: "+U.sel(iaGroup1)+"<BR>"+
						   "In 2:"+U.sel(iaGroup2)+"<BR>"+
						   "Anchors in 2: "+U.sel(anchorGroup2)+"<BR>"+
						   "In 1:"+U.sel(anchorGroup2In1)+"<BR>"+
						   "Anchor directors in 1: "+U.sel(anchorDirectors1)+"<BR>"+
						   "Anchor directors in 2: "+U.sel(anchorDirectors2)
					);
			// The right group is marked before the pair is built so the second pass skips it.
			U.set(pidGroups2Processed, anchorGroup2);
            IPDimension ipdim = new IPDimension(iaGroup1, anchorGroup2, anchorDirectors1, anchorDirectors2);
            // IPDimension decides the kind of pair: partial dimensions go to
            // partialIndependentPairs, the rest become IndependentPair objects with full
            // permutation enumeration.
            if (ipdim.isPartial()) {
                PartialIndependentPair ipi = new PartialIndependentPair(iaGroup1, anchorGroup2, anchorDirectors1, anchorDirectors2);
                if (partialIndependentPairs == null)
                    partialIndependentPairs = new Vector();
                partialIndependentPairs.add (ipi);
                continue;
            } else {
                IndependentPair ipi = this.new IndependentPair(iaGroup1, anchorGroup2, anchorDirectors1, anchorDirectors2);
                independentPairs.add(ipi);

                if (debug != null)
                    ipi.printout(debug);
                continue;
            }
		} // for i < indepGroup count



		// process processed items
		if (CleanArgs.doVerbose())
			CleanArgs.verbose("Process remaining groups in 2");
		// Second pass: right groups untouched by the first pass get their left partner from the
		// left mapping's overlapping anchor group.
		for (int i=0; i < rightMapping.getIndepgroupCount(); ++i) {
			int[] iaGroup2 = rightMapping.getIndepGroup(i);
			if (CleanArgs.doVerbose())
				CleanArgs.verbose("G2 #"+i+": "+U.sel(iaGroup2));

			// if any element primarily processed
			if (U.hasCommon(pidGroups2Processed, iaGroup2)) {
				// all elements should be primarily processed by now
				if (!U.containsAllFromA(pidGroups2Processed, iaGroup2)) {
					// A group with some but not all indices marked would mean two pairs share a
					// right group.
					throw new UnsupportedOperationException("Independent anchor group error");
				}
				// nothing else to do here
				if (CleanArgs.doVerbose())
					CleanArgs.verbose("Group "+i+" processed", "Items: "+U.sel(iaGroup2));
				continue;
			}
			
			// translate anchor group to left
			int[] iaGroup2In1	= leftCommand.getBuild().getAtomsInv(rightCommand.getBuild().getAtoms(iaGroup2));

			// get anchor group in left
			int[] anchorGroup1		= leftMapping.getOverlappingAnchorGroup(iaGroup2In1);
			// Left directors come from this right group in left indexing; right directors from the
			// left anchor group in right indexing.
			int[] anchorDirectors1	= leftMapping.getAnchorDirectors(iaGroup2In1);

			// translate anchor group in right
			int[] anchorGroupIn2	= rightCommand.getBuild().getAtomsInv(leftCommand.getBuild().getAtoms(anchorGroup1));
			// get anchor group 1 in right
			int[] anchorDirectors2	= rightMapping.getAnchorDirectors(anchorGroupIn2);

			if (CleanArgs.doVerbose())
				CleanArgs.verbose("Group "+i,
						   "Anchors in 1: "+U.sel(anchorGroup1)+"<BR>"+
						   "In 2:"+U.sel(anchorGroupIn2)+"<BR>"+
						   "Anchors in 2: "+U.sel(iaGroup2)+"<BR>"+
						   "In 1:"+U.sel(iaGroup2In1)+"<BR>"+
						   "Anchor directors in 1: "+U.sel(anchorDirectors1)+"<BR>"+
						   "Anchor directors in 2: "+U.sel(anchorDirectors2)
					);

			// set items into primarily processed map
			U.set(pidGroups2Processed, iaGroup2);
            // Same split as in the first pass, with the left anchor group passed first and the
            // right group second.
            IPDimension ipdim = new IPDimension(anchorGroup1, iaGroup2, anchorDirectors1, anchorDirectors2);
            if (ipdim.isPartial()) {
                PartialIndependentPair ipi = new PartialIndependentPair(anchorGroup1, iaGroup2, anchorDirectors1, anchorDirectors2);
                if (partialIndependentPairs == null)
                    partialIndependentPairs = new Vector();
                partialIndependentPairs.add (ipi);
                continue;
            } else {
                IndependentPair ipi = this.new IndependentPair(anchorGroup1, iaGroup2, anchorDirectors1, anchorDirectors2);
                independentPairs.add(ipi);

                if (debug != null)
                    ipi.printout(debug);
                continue;
            }
		}
		if (debug!=null)debug.decLevel();
	}
	/**
	 * fills permutationPairs
	 */
	private void createPermutationPairs () {
		debugPrintout debug = CleanArgs.getDebug();
		if (debug!=null)debug.incLevel("Process permutation pairs");

		if (CleanArgs.doVerbose())
			CleanArgs.verbose("Create permutation pairs");
		// Every left HP permutation is combined with every right one, and a combination is kept
		// only if its map of common HP atoms is not already covered by a kept pair. Example: 2
		// left and 3 right permutations give 6 candidates, fewer if two of them send each common
		// HP atom to the same pair of positions.
		permutationPairs	= new Vector<PermutationPair>();
		
		// create  possible permuation pairs
		for (int i=0; i<leftMapping.getHPPermCount(); ++i) {
			int[] perm1 = leftMapping.getHPPerm(i);
			for (int j=0; j<rightMapping.getHPPermCount(); ++j) {
				int[] perm2 = rightMapping.getHPPerm(j);
				// The indexes i and j are kept so fuseConformers can test them against the
				// autoisomorph bitsets of each mapping.
				PermutationPair pp = this.new PermutationPair(perm1, perm2, i, j);

				if (CleanArgs.doVerbose())
					CleanArgs.verbose("Check "+i+"-"+j, ""+pp);

				if (!pp.foundSame(permutationPairs)) {
					if (CleanArgs.doVerbose())
						CleanArgs.verbose("New, add");
					if (debug!=null)
						pp.printout(debug);
					permutationPairs.add(pp);
				} else {
					if (CleanArgs.doVerbose())
						CleanArgs.verbose("Found same");
				}
			}
		}

		
		if (debug!=null)debug.decLevel();
	}
	/**
	 * initialize topological molecule description
	 * and common item atoms
	 */
	private void initTopologicalDescriptors() {
		debugPrintout debug = CleanArgs.getDebug();
		if (debug!=null)debug.incLevel("Init topological descriptors");
		
		if (CleanArgs.doVerbose()) {
			CleanArgs.verbose("Anch1: "+U.sel(leftCommand.getBuild().getAnchAtoms()));
			CleanArgs.verbose("Anch2: "+U.sel(rightCommand.getBuild().getAnchAtoms()));
		}
		// fuse atoms
		fuseAtoms		= fuse.getFuseAtoms();
		// Fuse atoms in shared numbering, then in left, right and fused indexing.
		fuseAtomsInLeft		= leftCommand.getBuild().getAtomsInv(fuseAtoms);
		fuseAtomsInRight	= rightCommand.getBuild().getAtomsInv(fuseAtoms);
		fuseAtomsInFused	= fuse.getAtomsInv(fuseAtoms);

		// anchor-anchor overlaps
		leftAnchorsInRight	= U.and(	U.remove (leftCommand.getBuild().getAnchAtoms(), 	rightCommand.getBuild().getAnchAtoms()),
				rightCommand.getBuild().getAtoms());

		// leftAnchorsInRight holds the left anchors that are not right anchors but are right
		// atoms, as shared atom numbers; rightAnchorsInLeft is the mirror set.
		rightAnchorsInLeft	= U.and(	U.remove (rightCommand.getBuild().getAnchAtoms(), 	leftCommand.getBuild().getAnchAtoms()),
				leftCommand.getBuild().getAtoms());

		// ... in left and right and idx
		leftAnchorsInLeftIdx		= leftCommand.getBuild().getAtomsInv(leftAnchorsInRight);
		// The index arrays do not follow the sets' names: rightAnchorsInRightIdx is
		// leftAnchorsInRight in right indexing, and leftAnchorsInRightIdx is rightAnchorsInLeft in
		// right indexing. stretchAnchors and mergeCoordinates rely on this position-by-position
		// pairing.
		rightAnchorsInRightIdx		= rightCommand.getBuild().getAtomsInv(leftAnchorsInRight);
		rightAnchorsInLeftIdx		= leftCommand.getBuild().getAtomsInv(rightAnchorsInLeft);
		leftAnchorsInRightIdx		= rightCommand.getBuild().getAtomsInv(rightAnchorsInLeft);

		// anchor base item for anchor-anchor overlaps
		leftAnchorBase		= leftCommand.getBuild().getAnchorBase(leftAnchorsInRight);
		// getAnchorBase is applied to the whole array, giving the base atom of each overlapping
		// anchor at the same position.
		leftAnchorBaseInLeft	= leftCommand.getBuild().getAtomsInv(leftAnchorBase);
		leftAnchorBaseInRight	= rightCommand.getBuild().getAtomsInv(leftAnchorBase);

		rightAnchorBase		= rightCommand.getBuild().getAnchorBase(rightAnchorsInLeft);
		rightAnchorBaseInLeft	= leftCommand.getBuild().getAtomsInv(rightAnchorBase);
		rightAnchorBaseInRight	= rightCommand.getBuild().getAtomsInv(rightAnchorBase);

		// common atoms
		commonAtoms		= U.and(leftCommand.getBuild().getAtoms(), rightCommand.getBuild().getAtoms());

		// commonPairs pairs every common atom's left index with its right index; fuseConformers
		// aligns on these pairs.
		commonAtomsInLeft	= leftCommand.getBuild().getAtomsInv(commonAtoms);
		commonAtomsInRight	= rightCommand.getBuild().getAtomsInv(commonAtoms);
		commonPairs			= new int[][] { commonAtomsInLeft, commonAtomsInRight };

		// Positions of every left and right atom in the fused build, used by mergeCoordinates to
		// place coordinate rows.
		leftAtomsInFused	= getBuild().getAtomsInv(leftCommand.getBuild().getAtoms());
		rightAtomsInFused	= getBuild().getAtomsInv(rightCommand.getBuild().getAtoms());
		
		if (CleanArgs.doVerbose()) {
			CleanArgs.verbose("fuseAtoms: "+U.sel(fuseAtoms));
			CleanArgs.verbose("fuseAtomsIn1: "+U.sel(fuseAtomsInLeft));
			CleanArgs.verbose("fuseAtomsIn2: "+U.sel(fuseAtomsInRight));
			CleanArgs.verbose("fuseAtomsInFused: "+U.sel(fuseAtomsInFused));
			CleanArgs.verbose("a1ad2: "+U.sel(leftAnchorsInRight));
			CleanArgs.verbose("a1ad2in1: "+U.sel(leftAnchorsInLeftIdx));
			CleanArgs.verbose("a1ad2in2: "+U.sel(rightAnchorsInRightIdx));
			CleanArgs.verbose("a2ad1: "+U.sel(rightAnchorsInLeft));
			CleanArgs.verbose("a2ad1in1: "+U.sel(rightAnchorsInLeftIdx));
			CleanArgs.verbose("a2ad1in2: "+U.sel(leftAnchorsInRightIdx));
			CleanArgs.verbose("a1ad2ab: "+U.sel(leftAnchorBase));
			CleanArgs.verbose("a1ad2abIn1: "+U.sel(leftAnchorBaseInLeft));
			CleanArgs.verbose("a1ad2abIn2: "+U.sel(leftAnchorBaseInRight));
			CleanArgs.verbose("a2ad1ab: "+U.sel(rightAnchorBase));
			CleanArgs.verbose("a2ad1abIn1: "+U.sel(rightAnchorBaseInLeft));
			CleanArgs.verbose("a2ad1abIn2: "+U.sel(rightAnchorBaseInRight));
			CleanArgs.verbose("commons: "+U.sel(commonAtoms));
			CleanArgs.verbose("commonsIn1: "+U.sel(commonAtomsInLeft));
			CleanArgs.verbose("commonsIn2: "+U.sel(commonAtomsInRight));
			CleanArgs.verbose("frag1inFused: "+U.sel(leftAtomsInFused));
			CleanArgs.verbose("frag2inFused: "+U.sel(rightAtomsInFused));
		}
		
		if (debug!=null)debug.decLevel();
	}
	/**
	 * initialize processing descriptors
	 */
	private void initDescriptors() {
		debugPrintout debug = CleanArgs.getDebug();
		if (debug!=null)debug.incLevel("Init descriptors");
		// The mappings must exist before the pairs are built, since IndependentPair construction
		// and createPermutationPairs read them through getCommonHPAtoms; the topological arrays
		// depend on neither.
		initAtomMappings();
		identifyIndependentPairs();
		createPermutationPairs();
		initTopologicalDescriptors();
		if (debug!= null)
			debug.decLevel();

	}
    /**
     * Caps the number of slots a PartialIndependentPair permutes. The director counts come from
     * ad1 and ad2, and aaMapCount is the left anchor count minus the right director count. When
     * any count exceeds its small limit, a combined director count of two or more drops the
     * anchor-anchor slots and marks the pair partial. Two or more directors on one side are cut to
     * two, with left directors zeroing the right ones, and more than two anchor-anchor slots are
     * cut to two. Example: ag1 length 3, ad1 length 2, ad2 length 0 gives aa 0, ad1 2, ad2 0,
     * partial.
     */
    public static final class IPDimension {
    	private int aaMapCount;
    	private int ad1MapCount;
    	private int ad2MapCount;
    	private boolean partial;
        
    	
        
        public int getAaMapCount() {
            return aaMapCount;
        }
        public int getAd1MapCount() {
            return ad1MapCount;
        }
        public int getAd2MapCount() {
            return ad2MapCount;
        }
        public boolean isPartial () {
            return partial;
        }


        public IPDimension (int[] ag1, int ag2[], int[] ad1, int[] ad2) {
            ad1MapCount = ad1.length;
            ad2MapCount = ad2.length;
            aaMapCount  = ag1.length - ad2.length;
            partial     = false;
            // Example: ag1 length 3 with no directors gives aaMapCount 3, capped to 2 without
            // making the pair partial.
            if (ad1MapCount > 1 || ad2MapCount > 1 || aaMapCount > 2) {
                if (ad1MapCount+ad2MapCount >= 2) {
                    aaMapCount = 0;
                    partial = true;
                }
                if (ad1MapCount >= 2) {
                    ad1MapCount = 2;
                    ad2MapCount = 0;
                    partial = true;
                } else if (ad2MapCount >= 2) {
                    ad1MapCount = 0;
                    ad2MapCount = 2;
                    partial = true;
                }
                if (aaMapCount >= 3) {
                    aaMapCount = 2;
                }
            }
        }
    }
    /**
     * Anchor pair whose choices are enumerated only for the capped slot counts of its IPDimension;
     * permutate applies one choice and permutateFinal assigns the leftover directors and shared
     * atoms geometrically after alignment. The constructor builds each index array in shared
     * numbering plus InLeft and InRight forms.
     */
    public class PartialIndependentPair {
        int anchorBase;
        int anchorBaseInLeft;
        int anchorBaseInRight;
        int[] leftDirectors;
        int[] leftDirectorsInLeft;
        int[] leftDirectorsInRight;
        int[] rightDirectors;
        int[] rightDirectorsInRight;
        int[] rightDirectorsInLeft;
        int[] sharedAtoms;
        int[] sharedAtomsInLeft;
        int[] sharedAtomsInRight;
        int[] leftAnchors;
        int[] leftAnchorsInLeft;
        int[] rightAnchors;
        int[] rightAnchorsInRight;
        /**
         * One int[3][] per choice from the constructor's odometer: left-director, right-director
         * and shared-atom slots.
         */
        Vector permutations;
        IPDimension dimension;

		/**
		 * Returns the indices of choices that are not geometrically equivalent to an earlier kept
		 * choice. A later choice i is compared with each earlier kept j. If they differ in row 1,
		 * a 3D substructure self-search on c1 runs with a frozen match that pins common HP and
		 * shared atoms and sends i's left anchors onto j's. The right side is tested the same way
		 * with rows 0 and 2. A match drops i and every later choice with the same row or rows.
		 */
		public int[] getNonRedundantChoices (Fragment frag1, Fragment frag2, double[][] c1, double[][] c2, int[] p1, int[] p2) {
            debugPrintout debug = CleanArgs.getDebug();
            if (debug != null)
                debug.incLevel ("getNonRedundantChoices");
            Substructure3DSearch ss1 = new Substructure3DSearch();
            ss1.setQuery(frag1.getFragMol().getOriginalMolCopy());
            ss1.setTarget(frag1.getFragMol().getOriginalMolCopy());
            Substructure3DSearch ss2 = new Substructure3DSearch();
            ss2.setQuery(frag2.getFragMol().getOriginalMolCopy());
            ss2.setTarget(frag2.getFragMol().getOriginalMolCopy());
            if (CleanArgs.doVerbose())
                CleanArgs.verbose("getNonRedundantChoices()");
            // All choices start selected; choice 0 is never tested and so is always returned when
            // present.
            BitSet sel = new BitSet (getChoicesSize());
            for (int i=0; i<getChoicesSize(); ++i)
                sel.set(i);
            for (int i=1; i<getChoicesSize(); ++i) {
                if (!sel.get(i))
                    continue;
                int[][] ip = (int[][]) permutations.get(i);
                if (CleanArgs.doVerbose())
                    CleanArgs.verbose ("Permutation i="+i+": "+U.toString(ip));
                for (int j=0; j<i; ++j) {
                    if (!sel.get(j))
                        continue;
                    int[][] jp = (int[][]) permutations.get(j);
                    if (CleanArgs.doVerbose())
                        CleanArgs.verbose ("Compare to j="+j+": "+U.toString(jp));

                    // no need to check for a1
                    if (U.equals(ip[1], jp[1])) {
                        if (CleanArgs.doVerbose())
                            CleanArgs.verbose ("frag1 same, skip check");
                    } else {
                        // check fragment 1
                        ss1.setIgnoreGeometryMatching(false, 0.1);
                        // Query and target are the same molecule with the same coordinates, so a
                        // match with anchors frozen onto another choice's anchors shows the two
                        // choices are equivalent on this fragment.
                        ss1.setQueryCoordinates (c1);
                        ss1.setTargetCoordinates(c1);
                        // set frozen match
                        
                        int[] fmat = new int[c1.length];
                        // Entries left at -1 are free for the search and set entries are pinned:
                        // here each common HP atom's row through p1 maps onto itself.
                        U.fill (fmat, -1);
                        
                        for (int ii=0; ii<commonHPAtomsInLeft.length; ++ii) {
                            fmat[p1[commonHPAtomsInLeft[ii]]] = p1[commonHPAtomsInLeft[ii]];
                        }

                        // map shared atoms
                        for (int ia=0; ia<dimension.getAaMapCount(); ++ia)
                            fmat[p1[sharedAtomsInLeft[ia]]] = p1[sharedAtomsInLeft[ia]];
                        // map directors
                        for (int ia = 0; ia < dimension.getAd2MapCount(); ++ia)
                            fmat[p1[leftAnchorsInLeft[ip[1][ia]]]] = p1[leftAnchorsInLeft[jp[1][ia]]];

                        ss1.setFrozenMatch(fmat);
                        
                        // On a match choice i is dropped together with every later selected choice
                        // whose row 1 equals it.
                        if (ss1.findFirst()) {
                            if (CleanArgs.doVerbose())
                                CleanArgs.verbose ("MATCH! Kill later equivalents");
                            sel.clear(i);
                            for (int ii=i+1; ii<getChoicesSize(); ++ii) {
                                if (!sel.get(ii))
                                    continue;
                                int[][] iip = (int[][]) permutations.get(ii);
                                if (U.equals(ip[1], iip[1]))
                                    sel.clear(ii);
                            }
                            continue;
                        }                        
                    }
                    // The right-side test is skipped once the left test has dropped i.
                    if (!sel.get(i))
                        continue;
                    // Rows 0 and 2 both pick right anchors, so they decide equivalence on the
                    // right fragment.
                    if (U.equals (ip[0], jp[0]) && U.equals(ip[2], jp[2])) {
                        if (CleanArgs.doVerbose())
                            CleanArgs.verbose ("frag2 same, skip check");
                    } else {
                        // check fragment 2
                        ss2.setIgnoreGeometryMatching(false, 0.1);
                        ss2.setQueryCoordinates (c2);
                        ss2.setTargetCoordinates(c2);
                        // set frozen match
                        
                        int[] fmat = new int[c2.length];
                        U.fill (fmat, -1);
                        
                        for (int ii=0; ii<commonHPAtomsInRight.length; ++ii) {
                            fmat[p2[commonHPAtomsInRight[ii]]] = p2[commonHPAtomsInRight[ii]];
                        }

                        // map shared atoms
                        for (int ia=0; ia<dimension.getAaMapCount(); ++ia)
                            fmat[p2[rightAnchorsInRight[ip[2][ia]]]] = p2[rightAnchorsInRight[jp[2][ia]]];
                        // map directors
                        for (int ia = 0; ia < dimension.getAd1MapCount(); ++ia)
                            fmat[p2[rightAnchorsInRight[ip[0][ia]]]] = p2[rightAnchorsInRight[jp[0][ia]]];

                        ss2.setFrozenMatch(fmat);
                        
                        if (ss2.findFirst()) {
                            if (CleanArgs.doVerbose())
                                CleanArgs.verbose ("MATCH! Kill later equivalents");
                            sel.clear(i);
                            for (int ii=i+1; ii<getChoicesSize(); ++ii) {
                                if (!sel.get(ii))
                                    continue;
                                int[][] iip = (int[][]) permutations.get(ii);
                                if (U.equals(ip[0], iip[0]) && U.equals(ip[2], iip[2]))
                                    sel.clear(ii);
                            }
                            continue;
                        }                        
                    }
                }				
			}
            if (debug != null)
                debug.decLevel ();
            if (CleanArgs.doVerbose())
                CleanArgs.verbose ("Return: "+U.sel(U.collectSets(sel)));
            return U.collectSets(sel);
		}
        public int getChoicesSize() {
            return permutations.size();
        }
        /**
         * Completes rs1 and rs2, where -1 means unassigned, for the directors and shared atoms the
         * capped choice slots left open. c1 and c2 must already be superimposed by the caller.
         * ag1assigned and ag2assigned mark anchor slots already used, and each open atom takes the
         * free anchor on the other side with the smallest squared V.angle of the two atoms
         * measured from their anchor bases. It throws when only one side of an atom is assigned or
         * a target is already set.
         */
        public void permutateFinal (double[][] c1, double[][] c2, int[] perm1, int[] perm2, int[] rs1, int[] rs2) {
            if (CleanArgs.doVerbose())
                CleanArgs.verbose ("<B>permutateFinal()</B>");
            // Anchor base positions are read through the partial permutations, so both bases must
            // already be assigned in rs1 and rs2.
            double[] c1ab = c1[rs1[anchorBaseInLeft]];
            double[] c2ab = c2[rs2[anchorBaseInRight]];
            // build up assign arrays
            BitSet ag1assigned = new BitSet(leftAnchors.length);
            // A left anchor slot counts as used when its permuted atom already appears somewhere
            // in rs1; the right side is handled the same way.
            for (int i=0 ; i<leftAnchorsInLeft.length; ++i) {
                // search first anchor of #i in perm1
                if (U.contains(rs1, perm1[leftAnchorsInLeft[i]]))
                    ag1assigned.set(i);
            }
            BitSet ag2assigned = new BitSet(rightAnchors.length);
            for (int i=0 ; i<rightAnchorsInRight.length; ++i) {
                // search first anchor of #i in perm2
                if (U.contains(rs2, perm2[rightAnchorsInRight[i]]))
                    ag2assigned.set(i);
            }
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose ("ag1assigned: "+U.sel(U.collectSets(ag1assigned))+
                        " ag2assigned: "+U.sel(U.collectSets(ag2assigned)));
                CleanArgs.verbose ("ad1MapCount="+dimension.getAd1MapCount()+
                        " ad1.length="+leftDirectors.length+
                        " ag1.length="+leftAnchors.length);
                CleanArgs.verbose ("ad2MapCount="+dimension.getAd2MapCount()+
                        " ad2.length="+rightDirectors.length+
                        " ag2.length="+rightAnchors.length);
                CleanArgs.verbose ("aaMapCount="+dimension.getAaMapCount()+
                        " aa.length="+sharedAtoms.length);

            }
            // assign remaining from ad1
            if (CleanArgs.doVerbose())
                CleanArgs.verbose("Assign ad1 remaining");
            // Left directors: the left side keeps its own atom, and the right copy gets the
            // nearest free right anchor.
            for (int i=0; i<leftDirectors.length; ++i) {
                if (CleanArgs.doVerbose())
                    CleanArgs.verbose ("AD1#"+i+"="+leftDirectorsInLeft[i]+
                            " ag1assigned: "+U.sel(ag1assigned)+
                            " ag2assigned: "+U.sel(ag2assigned));

                boolean a1 = rs1[leftDirectorsInLeft[i]] >= 0;
                boolean a2 = rs2[leftDirectorsInRight[i]] >= 0;
                if (a1 && a2) {
                    if (CleanArgs.doVerbose())
                        CleanArgs.verbose("Permutation assigned");
                    continue;
                }
                if (a1 != a2)
                    throw new UnsupportedOperationException ("Consistency error");

                // find nearest neighbor
                double[] moving = c1[perm1[leftDirectorsInLeft[i]]];
                double minf = -1;
                int minindex = -1;
                for (int a=0; a<rightAnchorsInRight.length; ++a) {
                    if (ag2assigned.get(a))
                        continue;
                    // Example: angles of 0.1 and 0.5 radians square to 0.01 and 0.25, so the first
                    // anchor is chosen; among equal values the first is kept.
                    double f = M.sqr(
                            V.angle(moving, c1ab, c2[perm2[rightAnchorsInRight[a]]], c2ab)
                            );
                    if (minf<0 || f < minf) {
                        minf = f;
                        minindex = a;
                    }
                    if (CleanArgs.doVerbose())
                        CleanArgs.verbose ("anchor "+a+" f: "+f);
                }

                // assign
                if (rs1[leftDirectorsInLeft[i]] >=0)
                    throw new UnsupportedOperationException("Permutation overwriten");
                if (rs2[leftDirectorsInRight[i]] >=0)
                    throw new UnsupportedOperationException("Permutation overwriten");

                ag2assigned.set(minindex);

                rs1[leftDirectorsInLeft[i]]	= perm1[leftDirectorsInLeft[i]];
                rs2[leftDirectorsInRight[i]]	= perm2[rightAnchorsInRight[minindex]];
            }

            // assign remaining from ad2
            if (CleanArgs.doVerbose())
                CleanArgs.verbose("Assign ad2 remaining");
            // Right directors mirror the left ones, choosing among free left anchors.
            for (int i=0; i<rightDirectors.length; ++i) {
                if (CleanArgs.doVerbose())
                    CleanArgs.verbose ("AD2#"+i+"="+rightDirectorsInRight[i]+
                            " ag1assigned: "+U.sel(ag1assigned)+
                            " ag2assigned: "+U.sel(ag2assigned));

                boolean a2 = rs2[rightDirectorsInRight[i]] >= 0;
                boolean a1 = rs1[rightDirectorsInLeft[i]] >= 0;
                if (a2 && a1) {
                    if (CleanArgs.doVerbose())
                        CleanArgs.verbose("Permutation assigned");
                    continue;
                }
                if (a2 != a1)
                    throw new UnsupportedOperationException ("Consistency error");

                // find nearest neighbor
                double[] moving = c2[perm2[rightDirectorsInRight[i]]];
                double minf = -1;
                int minindex = -1;
                for (int a=0; a<leftAnchorsInLeft.length; ++a) {
                    if (ag1assigned.get(a))
                        continue;
                    double f = M.sqr(
                            V.angle(moving, c2ab, c1[perm1[leftAnchorsInLeft[a]]], c1ab)
                            );
                    if (minf<0 || f < minf) {
                        minf = f;
                        minindex = a;
                    }
                    if (CleanArgs.doVerbose())
                        CleanArgs.verbose ("anchor "+a+" f: "+f);
                }

                // assign
                if (rs2[rightDirectorsInRight[i]] >=0)
                    throw new UnsupportedOperationException("Permutation overwriten");
                if (rs1[rightDirectorsInLeft[i]] >=0)
                    throw new UnsupportedOperationException("Permutation overwriten");

                ag1assigned.set(minindex);

                rs2[rightDirectorsInRight[i]]	= perm2[rightDirectorsInRight[i]];
                rs1[rightDirectorsInLeft[i]]	= perm1[leftAnchorsInLeft[minindex]];
            }

            // assign remaing atoms
            for (int i=0; i<sharedAtoms.length; ++i) {
                // get anchor items in both frags
                int agitemIn1 = U.indexOf(leftAnchorsInLeft, sharedAtomsInLeft[i]);
                // Shared atoms are looked up as anchors on both sides; the first free left anchor
                // slot from nextClearBit is paired with the nearest free right anchor and written
                // to the shared atom's slots.
                int agitemIn2 = U.indexOf(rightAnchorsInRight, sharedAtomsInRight[i]);
                boolean a1 = rs1[leftAnchorsInLeft[agitemIn1]] >= 0;
                boolean a2 = rs2[rightAnchorsInRight[agitemIn2]] >= 0;

                if (a1 && a2) {
                    if (CleanArgs.doVerbose())
                        CleanArgs.verbose("Permutation assigned");
                    continue;
                }
                if (a1 != a2)
                    throw new UnsupportedOperationException("Consistency error");
                // find next nontaken anchor
                int a1i = ag1assigned.nextClearBit(0);

                double[] moving = c1[perm1[leftAnchorsInLeft[a1i]]];
                if (CleanArgs.doVerbose())
                    CleanArgs.verbose ("AAmap i="+i+" agitemIn1="+agitemIn1+" agitemIn2="+agitemIn2+" a1i="+a1i,
                            "ag1assigned: "+U.sel(ag1assigned)+" ag2assigned: "+U.sel(ag2assigned));

                // find nearest neighbor
                double minf = -1;
                int minindex = -1;
                for (int a=0; a<rightAnchors.length; ++a) {
                    if (ag2assigned.get(a))
                        continue;
                    double f = M.sqr(
                            V.angle(moving, c1ab, c2[perm2[rightAnchorsInRight[a]]], c2ab)
                            );
                    if (minf<0 || f < minf) {
                        minf = f;
                        minindex = a;
                    }
                    if (CleanArgs.doVerbose())
                        CleanArgs.verbose ("anchor "+a+" f: "+f);
                }

                // assign anchor permutation
                ag1assigned.set(a1i);
                ag2assigned.set(minindex);


                // assign to permutation vectors
                if (rs1[leftAnchorsInLeft[agitemIn1]] >=0)
                    throw new UnsupportedOperationException("Permutation overwriten");
                if (rs2[rightAnchorsInRight[agitemIn2]] >=0)
                    throw new UnsupportedOperationException("Permutation overwriten");

                rs1[leftAnchorsInLeft[agitemIn1]] = perm1[leftAnchorsInLeft[a1i]];
                rs2[rightAnchorsInRight[agitemIn2]] = perm2[rightAnchorsInRight[minindex]];
            }
        }
        /**
         * Performs permutation assignment to permutation vectors with permutation choice #permIdx
         * permIdx must be valid index of internal permutations vector (getChoicesSize())
         *
         * @param permIdx
         * @param from1
         * @param from2
         * @param to1
         * @param to2
         */
        public void permutate (int permIdx, int[] from1, int[] from2, int[] to1, int[] to2) {
            // Writes only the capped slots of choice permIdx. Row 0 picks a right anchor for each
            // left director, row 1 a left anchor for each right director, and row 2 a right anchor
            // for each shared atom, while the director's own side keeps its from value. Every
            // written target must still be negative, otherwise IndexOutOfBoundsException is
            // thrown.
            int[][] p = (int[][]) permutations.get(permIdx);
            // assign ad1 atoms
            for (int i=0; i<dimension.getAd1MapCount(); ++i) {
                if (to2[leftDirectorsInRight[i]] >= 0)
                    throw new IndexOutOfBoundsException ("Target permutation overwritten.");
                if (to1[leftDirectorsInLeft[i]] >= 0)
                    throw new IndexOutOfBoundsException ("Target permutation overwritten.");
                to1[leftDirectorsInLeft[i]] = from1[leftDirectorsInLeft[i]];
                to2[leftDirectorsInRight[i]] = from2[rightAnchorsInRight[p[0][i]]];
            }
            // assign ad2 atoms
            for (int i=0; i<dimension.getAd2MapCount(); ++i) {
                if (to2[rightDirectorsInRight[i]] >= 0)
                    throw new IndexOutOfBoundsException ("Target permutation overwritten.");
                if (to1[rightDirectorsInLeft[i]] >= 0)
                    throw new IndexOutOfBoundsException ("Target permutation overwritten.");
                to1[rightDirectorsInLeft[i]] = from1[leftAnchorsInLeft[p[1][i]]];
                to2[rightDirectorsInRight[i]] = from2[rightDirectorsInRight[i]];
            }
            // assign anchor-anchors
            for (int i=0; i<dimension.getAaMapCount(); ++i) {
                if (to1[sharedAtomsInLeft[i]] >= 0)
                    throw new IndexOutOfBoundsException ("Target permutation overwritten.");
                if (to2[sharedAtomsInRight[i]] >= 0)
                    throw new IndexOutOfBoundsException ("Target permutation overwritten.");
                to1[sharedAtomsInLeft[i]]		= from1[sharedAtomsInLeft[i]];
                to2[sharedAtomsInRight[i]]	= from2[rightAnchorsInRight[p[2][i]]];
            }

        }
        /**
         * Constructor
         */
        public PartialIndependentPair (int[] ag1, int[] ag2, int[] ad1, int[] ad2) {
            // ad1 and ag1 arrive in left indexing, and ad2 and ag2 in right indexing; each is
            // lifted to shared atom numbers and then taken into both sides.
            dimension   = new IPDimension (ag1, ag2, ad1, ad2);
            leftDirectors       = leftCommand.getBuild().getAtoms(ad1);
            leftDirectorsInLeft = leftCommand.getBuild().getAtomsInv(leftDirectors);
            leftDirectorsInRight = rightCommand.getBuild().getAtomsInv(leftDirectors);
            rightDirectors      = rightCommand.getBuild().getAtoms(ad2);
            rightDirectorsInLeft = leftCommand.getBuild().getAtomsInv(rightDirectors);
            rightDirectorsInRight = rightCommand.getBuild().getAtomsInv(rightDirectors);
            leftAnchors         = leftCommand.getBuild().getAtoms(ag1);
            leftAnchorsInLeft   = leftCommand.getBuild().getAtomsInv(leftAnchors);
            rightAnchors        = rightCommand.getBuild().getAtoms(ag2);
            rightAnchorsInRight = rightCommand.getBuild().getAtomsInv(rightAnchors);
            // Shared atoms are the left anchors that are not right directors.
            sharedAtoms         = U.remove(leftAnchors, rightDirectors);
            sharedAtomsInLeft   = leftCommand.getBuild().getAtomsInv(sharedAtoms);
            sharedAtomsInRight  = rightCommand.getBuild().getAtomsInv(sharedAtoms);

            // The anchor base comes from the first left anchor, or from the first right anchor
            // when the left group is empty.
            if (leftAnchorsInLeft.length > 0)
                anchorBase = leftCommand.getBuild().getAnchorBase(leftAnchors[0]);
            else
                anchorBase = rightCommand.getBuild().getAnchorBase(rightAnchors[0]);

            anchorBaseInLeft    = leftCommand.getBuild().getAtomsInv(anchorBase);
            anchorBaseInRight   = rightCommand.getBuild().getAtomsInv(anchorBase);

            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose ("new ParitalIndependentPair()",
                        "ag1param: "+U.sel(ag1)+"<BR>"+
                        "ag2param: "+U.sel(ag2)+"<BR>"+
                        "ad1param: "+U.sel(ad1)+"<BR>"+
                        "ad2param: "+U.sel(ad2)+"<BR>"+
                        "ad1:      "+U.sel(leftDirectors)+"<BR>"+
                        "ad1In1:   "+U.sel (leftDirectorsInLeft)+"<BR>"+
                        "ad1In2:   "+U.sel (leftDirectorsInRight)+"<BR>"+
                        "ad2:      "+U.sel (rightDirectors)+"<BR>"+
                        "ad2In1:   "+U.sel (rightDirectorsInLeft)+"<BR>"+
                        "ad2In2:   "+U.sel (rightDirectorsInRight)+"<BR>"+
                        "ag1:      "+U.sel (leftAnchors)+"<BR>"+
                        "ag1In1:   "+U.sel (leftAnchorsInLeft)+"<BR>"+
                        "ag2:      "+U.sel (rightAnchors)+"<BR>"+
                        "ag2In2:   "+U.sel (rightAnchorsInRight)+"<BR>"+
                        "aa:       "+U.sel (sharedAtoms)+"<BR>"+
                        "aaIn1:    "+U.sel (sharedAtomsInLeft)+"<BR>"+
                        "aaIn2:    "+U.sel (sharedAtomsInRight)+"<BR>"+
                        "ab:       "+(anchorBase)+"<BR>"+
                        "abIn1:    "+(anchorBaseInLeft)+"<BR>"+
                        "abIn2:    "+(anchorBaseInRight)
                    );
            }
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose (
                        "aaMapCount: "+dimension.getAaMapCount()+"<BR>"+
                        "ad1MapCount: "+dimension.getAd1MapCount()+"<BR>"+
                        "ad2MapCount: "+dimension.getAd2MapCount()+"<BR>"
                        );
            }

            // permLengArr holds one row per slot kind (left directors, right directors, shared
            // atoms), sized by IPDimension; lengArr gives the exclusive bound for each row: right
            // anchor count, left anchor count, shared atom count.
            int[] ad1MapCArr = new int[dimension.getAd1MapCount()];
            int[] ad2MapCArr = new int[dimension.getAd2MapCount()];
            int[] aaMapCountArr = new int[dimension.getAaMapCount()];
            int[][] permLengArr = new int[][] { ad1MapCArr, ad2MapCArr, aaMapCountArr };
            int[] lengArr = new int[] { ag2.length, ag1.length, sharedAtoms.length };

            // jump initial 0-length arrays
            int i=0;
            int itemp=0;
            // Starts at the first non-empty row; IPDimension leaves at least one non-empty row for
            // every partial pair.
            for (;; ++i) {
                if (permLengArr[i].length != 0)
                    break;
            }

            // The loop runs permLengArr as an odometer over injective assignments and stores each
            // complete one. Example: two left-director slots and no others, with two right
            // anchors, yield [0,1] and [1,0].
            permutations = new Vector();
            if (CleanArgs.doVerbose())
                CleanArgs.verbose ("Fill permutations");

            boolean firstloop = true;
            while (true) {
                if (CleanArgs.doVerbose() && !firstloop) {
                    CleanArgs.verbose ("Loop start arrp: "+i+" itemp: "+itemp,
                            "maps: "+U.toString(permLengArr)+"<BR>"+
                            "maplengths: "+U.sel(lengArr));
                }
                boolean step = false;
                boolean incr = false;
                boolean valid = true;
                // check outrangednes
                if (permLengArr[i][itemp] >= lengArr[i]) {
                    incr = true;
                    step = true;
                    valid = false;
                } else {
                    // fine max value, check unique
                    for (int k=0; k<itemp; ++k) {
                        // Values must differ within a row, and shared-atom values must also differ
                        // from every left-director value, since both pick right anchors.
                        if (permLengArr[i][k] == permLengArr[i][itemp]) {
                            incr = true;
                            valid = false;
                        }
                    }
                    if (i==2) {
                        // check unique among shared atoms and directors
                        for (int ii=0; ii<permLengArr[0].length; ++ii) {
                            if (permLengArr[0][ii] == permLengArr[i][itemp]) {
                                incr = true;
                                valid = false;
                            }
                        }
                    }
                }
                if (CleanArgs.doVerbose() && !firstloop) {
                    CleanArgs.verbose ("arrp:itemp="+i+":"+itemp+" incr: "+incr+" stepb: "+step+" valid: "+valid+
                            " maps: "+U.toString(permLengArr)+" maplens: "+U.sel(lengArr));
                }
                if (step) {
                    --itemp;
                    if (itemp < 0) {
                        do --i; while (i>=0 && permLengArr[i].length == 0);

                        if (i>=0)
                            itemp = permLengArr[i].length-1;
                    }
                    if (i<0)
                        break;
                }
                if (incr) {
                    permLengArr[i][itemp]++;
                    continue;
                }
                if (!valid)
                    throw new UnsupportedOperationException ("Error filling permutation vector");

                // stepping forward
                ++itemp;
                // Moving past a row's last slot jumps to the first slot of the next non-empty row
                // and resets it to 0; running past all rows means a complete assignment.
                if (itemp>=permLengArr[i].length) {
                    do ++i; while (i<permLengArr.length && permLengArr[i].length == 0);
                    if (i<permLengArr.length) {
                        itemp = 0;
                        permLengArr[i][itemp] = 0;
                    }
                } else
                    permLengArr[i][itemp] = 0;

                // out of range in arrp?
                if (i<permLengArr.length)
                    continue;

                // add element
                if (CleanArgs.doVerbose())
                    CleanArgs.verbose ("Valid permutation: "+U.toString(permLengArr));
                // After storing, the last slot of the last non-empty row is incremented to search
                // for the next assignment.
                permutations.add (U.clone(permLengArr));

                // read back to real last pos
                i = permLengArr.length;
                do --i; while (i>0 && permLengArr[i].length == 0);

                itemp = permLengArr[i].length-1;
                // increment it
                ++permLengArr[i][itemp];
                if (CleanArgs.doVerbose() && !firstloop)
                    CleanArgs.verbose ("incremented");
            }
        }
    }


	/**
	 * Anchor pair whose choices permute all left and all right anchors. Each choice is an
	 * int[4][]: rows 0 and 1 reorder the left and right anchor positions, and rows 2 and 3 give
	 * the involved atoms after that reordering, in left and right indexing. The constructor
	 * classifies the pair for the chirality test and enumerates the choices. fuseConformers
	 * filters them with findNonRedundants and checkChirality4, or with findBestOverlaps, and
	 * applies one with permutate.
	 */
	public class IndependentPair {
		int anchorBaseAtoms;
		int anchorBaseInLeft;
		int anchorBaseInRight;

		int[] leftAnchors;
		int[] leftAnchorsInRight;
		int[] leftInvolved;
		int[] rightAnchors;
		int[] rightAnchorsInLeft;
		int[] rightInvolved;

		int[] leftDirectorAtoms;
		int[] leftDirectorAtomsInRight;

		int[] rightDirectorAtoms;
		int[] rightDirectorAtomsInLeft;

		/**
		 * Left anchor count minus right director count; only printout reads it.
		 */
		int aaMapCount;

		/**
		 * Bit i is set when anchor i of this side is also an anchor of the other side; permutate
		 * then assigns that atom's copy only from its own side's loop.
		 */
		BitSet leftAnchorOverlap;
		BitSet rightAnchorOverlap;

		/**
		 * Choices filled by fillPermutations; the filter methods return indices into this list.
		 */
		Vector choices;


		public static final int TYPE_FOURLIGANDS					= 1;
        public static final int TYPE_FOURWITHADDITIONAL 		= 2;
		/**
		 * TYPE_FOURLIGANDS when anchors plus left directors are exactly four atoms,
		 * TYPE_FOURWITHADDITIONAL when common HP neighbours of the anchor base fill up to four,
		 * otherwise -1, which makes checkChirality4 return null.
		 */
		int type = -1;


		public IndependentPair (int[] agl1, int[] agl2, int[] adl1, int[] adl2) {
			if (CleanArgs.doVerbose())
				CleanArgs.verbose("<B>new IndependentPair()</B>",
						   "ag1: "+U.sel(agl1)+"<BR>"+
						   "ag2: "+U.sel(agl2)+"<BR>"+
						   "ad1: "+U.sel(adl1)+"<BR>"+
						   "ad2: "+U.sel(adl2)
					);

			leftDirectorAtoms		= adl1;
			rightDirectorAtoms		= adl2;
			leftAnchors					= agl1;
			rightAnchors				= agl2;

			aaMapCount				= agl1.length - adl2.length;

			// Cross-side copies of every group; ag1 and ad1 are left-local and ag2 and ad2
			// right-local, as passed in by identifyIndependentPairs.
			leftAnchorsInRight		= rightCommand.getBuild().getAtomsInv(leftCommand.getBuild().getAtoms(agl1));
			rightAnchorsInLeft		= leftCommand.getBuild().getAtomsInv(rightCommand.getBuild().getAtoms(agl2));
			leftDirectorAtomsInRight	= rightCommand.getBuild().getAtomsInv(leftCommand.getBuild().getAtoms(leftDirectorAtoms));
			rightDirectorAtomsInLeft	= leftCommand.getBuild().getAtomsInv(rightCommand.getBuild().getAtoms(rightDirectorAtoms));

			// The involved atoms are the left anchors followed by the left directors;
			// rightInvolved keeps the same order, so position k names the same atom on both sides.
			leftInvolved		= U.append(agl1, adl1);
			rightInvolved		= rightCommand.getBuild().getAtomsInv(leftCommand.getBuild().getAtoms(leftInvolved));

			if (leftAnchors.length > 0) {
				// anchor base for left anchor atoms
				int anchbase	= leftCommand.getBuild().getAnchorBase(leftCommand.getBuild().getAtoms(leftAnchors[0]));
				anchorBaseInLeft 	= leftCommand.getBuild().getAtomsInv(anchbase);
				anchorBaseInRight	= rightCommand.getBuild().getAtomsInv(anchbase);
			} else {
				// anchor base for right anchor atoms
				int anchbase	= rightCommand.getBuild().getAnchorBase(rightCommand.getBuild().getAtoms(rightAnchors[0]));
				anchorBaseInLeft 	= leftCommand.getBuild().getAtomsInv(anchbase);
				anchorBaseInRight	= rightCommand.getBuild().getAtomsInv(anchbase);
			}

			// Both sides must agree on the anchor base as a shared atom number.
			anchorBaseAtoms = leftCommand.getBuild().getAtoms(anchorBaseInLeft);
			if (anchorBaseAtoms != rightCommand.getBuild().getAtoms(anchorBaseInRight))
				throw new UnsupportedOperationException ("Anchor base mismatch");

			if (leftInvolved.length == 4) {
				// trivial case of four ligands
				type = TYPE_FOURLIGANDS;
				if (CleanArgs.doVerbose())
					CleanArgs.verbose("Type=4ligands");
			} else if (leftInvolved.length < 4) {
				if (CleanArgs.doVerbose())
					CleanArgs.verbose("Check for additionals");
				// collect additional common hp atoms
				IntVector v = new IntVector(10);
				myMolecule mol = leftCommand.getMol2();
				int[] commonHPAtoms = getCommonHPAtoms();
				for (int i=0; i<mol.ctab[anchorBaseAtoms].length; ++i) {
					int nc = mol.ctab[anchorBaseAtoms][i];
					// Neighbours of the anchor base come from the connection table of the left
					// command's getMol2 molecule, in shared numbering; a negative getAtomsInv
					// result is treated as absent from that fragment, and only neighbours present
					// in both that are common HP atoms are collected.
					int nc1 = leftCommand.getBuild().getAtomsInv(nc);
					int nc2 = rightCommand.getBuild().getAtomsInv(nc);
					if (CleanArgs.doVerbose())
						CleanArgs.verbose("Check #"+i+" nc="+nc+" nc1="+nc1+" nc2="+nc2);
					// if all involved in only one fragment
					if (nc1<0 && nc2<0) {
						if (CleanArgs.doVerbose())
							CleanArgs.verbose("Out of fragments");
						continue;
					}
					if (nc1>=0 && nc2>=0) {
						if (CleanArgs.doVerbose())
							CleanArgs.verbose("Involved in both fragments");
						if (U.contains(commonHPAtoms, nc)) {
							if (CleanArgs.doVerbose())
								CleanArgs.verbose("HP candidate");
							v.add (nc);
						}
						continue;
					} else {
						if (CleanArgs.doVerbose())
							CleanArgs.verbose("Involved in one of the fragments");
					}
				}

				if (CleanArgs.doVerbose())
					CleanArgs.verbose(v.size()+" candidates found");
				// Enough candidates to reach four make the pair TYPE_FOURWITHADDITIONAL;
				// checkChirality4 uses only as many of them as needed to reach four.
				if (leftInvolved.length+v.size() >= 4) {
					type = TYPE_FOURWITHADDITIONAL;
					commonAtomPairs = v.toArray();
					commonAtomPairsInLeft = leftCommand.getBuild().getAtomsInv(commonAtomPairs);
					commonAtomPairsInRight = rightCommand.getBuild().getAtomsInv(commonAtomPairs);
					if (CleanArgs.doVerbose())
						CleanArgs.verbose("aa: "+U.sel(commonAtomPairs)+" aa1: "+U.sel(commonAtomPairsInLeft)+" aa2: "+U.sel(commonAtomPairsInRight));
				}
			}

			// sanity checks
			if (agl1.length<1 && agl2.length<1)
				throw new UnsupportedOperationException ("Anchor group1 length="+agl1.length+" group2 length="+agl2.length);
			// Anchor-anchor overlaps must count the same from both sides: left anchors minus right
			// directors must equal right anchors minus left directors.
			if (agl1.length-adl2.length != agl2.length-adl1.length)
				throw new UnsupportedOperationException ("Anchor-anchor overlap count mismatch.");
			if (U.hasCommon(agl1) || U.hasCommon(agl2) || U.hasCommon(adl1) || U.hasCommon(adl2))
				throw new UnsupportedOperationException ("Duplicate item(s) in groups");
			if (U.hasCommon(agl1,adl1) || U.hasCommon(agl2,adl2))
				throw new UnsupportedOperationException ("Common items in anchor/director groups");

			//anchor overlap in anchor group 1
			leftAnchorOverlap	= new BitSet();
			rightAnchorOverlap	= new BitSet();
			// Each left anchor in right indexing is looked up in the right anchor group; a hit
			// marks that position in both overlap bitsets.
			for (int i=0; i<agl1.length; ++i) {
				int ag1Item		= agl1[i];
				int ag1ItemInAg2 = leftAnchorsInRight[i];
				if (U.contains(agl2, ag1ItemInAg2)) {
					leftAnchorOverlap.set(i);
					rightAnchorOverlap.set(U.indexOf(agl2, ag1ItemInAg2));
				}
			}

			// fill permutation vector
			fillPermutations();
		}

		int[] commonAtomPairs 		= null;
		int[] commonAtomPairsInLeft = null;
		int[] commonAtomPairsInRight = null;


		/**
		 * Calculates chirality of common atoms and fuse anchor base.
		 * @return the set of choices where both chiralities are equal, or null if the chirality
		 * can not be checked or no choice matches.
		 */
		public BitSet checkChirality4 (double[][] c1, double[][] c2, int[] p1, int[] p2, int[] selParams) {
			if (CleanArgs.doVerbose())
				CleanArgs.verbose("CheckChirality4");
			// Keeps only choices for which the tetrahedral configuration of the four involved
			// atoms around the anchor base matches between the two sides; checkConfiguration reads
			// positions through the HP permutations p1 and p2.
			if (type != TYPE_FOURLIGANDS && type != TYPE_FOURWITHADDITIONAL) {
				if (CleanArgs.doVerbose())
                    CleanArgs.verbose("Type can not be checked for chirality4");
				return null;
			}
			int[] invl1 = leftInvolved;
			int[] invl2 = rightInvolved;
			// For the additional type the first slots hold the involved atoms and the remaining
			// ones come from the common HP neighbours, in left and right indexing.
			if (type==TYPE_FOURWITHADDITIONAL) {
				invl1 = new int[4];
				invl2 = new int[4];
				for (int i=0; i< leftInvolved.length; ++i) {
					invl1[i] = leftInvolved[i];
					invl2[i] = rightInvolved[i];
				}
				for (int i=leftInvolved.length; i<4; ++i) {
					invl1[i] = commonAtomPairsInLeft[i-leftInvolved.length];
					invl2[i] = commonAtomPairsInRight[i-rightInvolved.length];
				}
			}
			// The reference configurations use the unpermuted involved atoms; if either is
			// TYPE_NOPARITY no choice can be judged and null is returned.
			int ct1 = Tetrahedron.checkConfiguration(c1[p1[invl1[0]]], c1[p1[invl1[1]]], c1[p1[invl1[2]]], c1[p1[invl1[3]]], c1[p1[anchorBaseInLeft]]);
			int ct2 = Tetrahedron.checkConfiguration(c2[p2[invl2[0]]], c2[p2[invl2[1]]], c2[p2[invl2[2]]], c2[p2[invl2[3]]], c2[p2[anchorBaseInRight]]);

			if (CleanArgs.doVerbose())
				CleanArgs.verbose ("ct1="+ct1+" ct2="+ct2);
			if (ct1 != Tetrahedron.TYPE_NOPARITY && ct2 != Tetrahedron.TYPE_NOPARITY) {
				BitSet p1pos = new BitSet(getChoicesSize());
				BitSet p2pos = new BitSet(getChoicesSize());
				BitSet posi = new BitSet(getChoicesSize());
				// selParams restricts the test to those choice indices; bit positions in posi are
				// always choice indices, not positions in selParams.
				for (int i=0; i<(selParams==null ? getChoicesSize() : selParams.length); ++i) {
					int[][] p = (int[][]) choices.get(selParams==null ? i : selParams[i]);
					if (type == TYPE_FOURLIGANDS) {
						invl1 = p[2];
						invl2 = p[3];
					} else {
						// For the additional type only the leading involved slots are replaced by
						// the choice's rows 2 and 3; the trailing HP neighbours stay fixed.
						for (int j=0; j<leftInvolved.length; ++j) {
							invl1[j] = p[2][j];
							invl2[j] = p[3][j];
						}
					}

					int t1 = Tetrahedron.checkConfiguration(c1[p1[invl1[0]]], c1[p1[invl1[1]]], c1[p1[invl1[2]]], c1[p1[invl1[3]]], c1[p1[anchorBaseInLeft]]);
					int t2 = Tetrahedron.checkConfiguration(c2[p2[invl2[0]]], c2[p2[invl2[1]]], c2[p2[invl2[2]]], c2[p2[invl2[3]]], c2[p2[anchorBaseInRight]]);

					if (t1 == Tetrahedron.TYPE_PARITYB)
						p1pos.set(i);
					if (t2 == Tetrahedron.TYPE_PARITYB)
						p2pos.set(i);

					// Equal results keep the choice; TYPE_NOPARITY on one side against a parity on
					// the other throws, and other differing parities simply drop the choice.
					if (t1 == t2)
						posi.set (selParams==null ? i : selParams[i]);
					else if (t1 == Tetrahedron.TYPE_NOPARITY || t2 == Tetrahedron.TYPE_NOPARITY)
						throw new UnsupportedOperationException ("Chirality mismatch");
					if (CleanArgs.doVerbose())
						CleanArgs.verbose ("C#"+i+" t1="+t1+" t2="+t2);
				}
				// An empty set is reported as null, so the caller keeps its unfiltered list.
				if (posi.isEmpty())
					return null;
				return posi;
			}

			return null;
		}

		/**
		 * Return the number of reorganization possibilities (size of permutations vector).
		 */
		public int getChoicesSize () {
			return choices.size();
		}

		/**
		 * Performs permutation assign.
		 * @param choice
		 * @param from1
		 * @param from2
		 * @param to1
		 * @param to2
		 */
		public void permutate (int choice, int[] from1, int[] from2, int[] to1, int[] to2) {

			// Writes choice into to1 and to2, which must hold negative values at every written
			// position. Each left anchor takes the from1 value of the anchor that row 0 picks, and
			// its right copy keeps its own from2 value unless it is also a right anchor. Right
			// anchors are handled the same way with row 1.
			int[][] p = (int[][]) choices.get(choice);
			if (CleanArgs.doVerbose())
				CleanArgs.verbose("Permutate independent group",
						   "choice    #"+choice+"<BR>"+
						   "p:         "+U.toString(p)+"<BR>"+
						   "ag1:       "+U.sel(leftAnchors)+"<BR>"+
						   "ag1in2:    "+U.sel(leftAnchorsInRight)+"<BR>"+
						   "ag1a2:     "+U.sel(leftAnchorOverlap)+"<BR>"+
						   "ag2:       "+U.sel(rightAnchors)+"<BR>"+
						   "ag2in1:    "+U.sel(rightAnchorsInLeft)+"<BR>"+
						   "ag2a1:     "+U.sel(rightAnchorOverlap)+"<BR>"+
						   "srcPermA:  "+U.sel(from1)+"<BR>"+
						   "targPermA: "+U.sel(to1)+"<BR>"+
						   "srcPermB:  "+U.sel(from2)+"<BR>"+
						   "targPermB: "+U.sel(to2)
					);

			// assign leftAnchors
			for (int i=0; i<leftAnchors.length; ++i) {
				if (to1[leftAnchors[i]] >=0)
					throw new IndexOutOfBoundsException ("Target permutation overwritten.");
				to1[leftAnchors[i]] = from1[leftAnchors[p[0][i]]];
			
				// joint anchor items, do not assign twice
				if (leftAnchorOverlap.get(i))
					continue;
			
				if (to2[leftAnchorsInRight[i]] >=0)
					throw new IndexOutOfBoundsException ("Target permutation overwritten.");
				to2[leftAnchorsInRight[i]] = from2[leftAnchorsInRight[i]];
			}
			// assign ag2
			for (int i=0; i<rightAnchors.length; ++i) {
				if (to2[rightAnchors[i]] >=0)
					throw new IndexOutOfBoundsException ("Target permutation overwritten.");
				to2[rightAnchors[i]] = from2[rightAnchors[p[1][i]]];

				if (rightAnchorOverlap.get(i))
					continue;

				if (to1[rightAnchorsInLeft[i]] >=0)
					throw new IndexOutOfBoundsException ("Target permutation overwritten.");
				to1[rightAnchorsInLeft[i]] = from1[rightAnchorsInLeft[i]];
			}
		}

		/**
		 * Returns sum of coordinate space distances between equivalent atom pairs.
		 * @param c1
		 * @param c2
		 * @param choice
		 * @return
		 */
		private double computeOverlapError (double[][] c1, double[][] c2, int choice) {

			// Scores a choice on superimposed coordinates: dr1 and dr2 start as identity from
			// U.gen and send each anchor to the anchor that rows 0 and 1 pick.
			int[][] p = (int[][]) choices.get(choice);
			// build remap vector
			int[] dr1					= U.gen(c1.length);
			int[] dr2					= U.gen(c2.length);
			for (int j=0; j<leftAnchors.length; ++j) {
				dr1[leftAnchors[j]]			= leftAnchors[p[0][j]];
			}
			for (int j=0; j<rightAnchors.length; ++j) {
				dr2[rightAnchors[j]]			= rightAnchors[p[1][j]];
			}

			// For every left anchor and left director, V.normDistSq compares its vector from the
			// anchor base on the left with the same atom's vector on the right, and the terms are
			// summed.
			double retf = 0;

			// use anchor base for both index (indexes with remapped atoms)
			for (int j=0; j<leftAnchors.length; ++j)
				retf += V.normDistSq(c1[dr1[leftAnchors[j]]], c1[dr1[anchorBaseInLeft]], c2[dr2[leftAnchorsInRight[j]]], c2[dr2[anchorBaseInRight]]);

			for (int j=0; j<leftDirectorAtoms.length; ++j)
				retf += V.normDistSq(c1[dr1[leftDirectorAtoms[j]]], c1[dr1[anchorBaseInLeft]], c2[dr2[leftDirectorAtomsInRight[j]]], c2[dr2[anchorBaseInRight]]);

			return retf;
		}
		/**
		 * Reorders the rows of c1 and c2 in place so row i holds the former row dr[i]; the row
		 * references are first copied to tmp_c so no row is read after being overwritten.
		 */
		public void permutate (double[][] c1, double[][] c2, int choice) {
			int[][] p = (int[][]) choices.get(choice);
			// build remap vector
			int[] dr1					= U.gen(c1.length);
			int[] dr2					= U.gen(c2.length);
			for (int j=0; j<leftAnchors.length; ++j) {
				dr1[leftAnchors[j]]			= leftAnchors[p[0][j]];
			}
			for (int j=0; j<rightAnchors.length; ++j) {
				dr2[rightAnchors[j]]			= rightAnchors[p[1][j]];
			}
			double[][] tmp_c = new double[c1.length][];
			for (int i = 0; i<tmp_c.length; i++)
				tmp_c[i] = c1[i];
			for (int i = 0; i<tmp_c.length; i++)
				c1[i] = tmp_c[dr1[i]];
			tmp_c = new double[c2.length][];
			for (int i = 0; i<tmp_c.length; i++)
				tmp_c[i] = c2[i];
			for (int i = 0; i<tmp_c.length; i++)
				c2[i] = tmp_c[dr2[i]];
		}

		/**
		 * Returns every choice whose overlap error is at most 1.1 times the smallest plus 0.5.
		 * Example: errors 0.2, 0.6 and 1.0 give a limit of 0.72 and return choices 0 and 1.
		 */
		public int[] findBestOverlaps (double[][] c1, double[][] c2) {
			if (CleanArgs.doVerbose())
				CleanArgs.verbose("Find best overlap permutations");

			double[] errors = new double[getChoicesSize()];

			double minf = -1;
			for (int i=0; i<getChoicesSize(); ++i) {
				double erri = computeOverlapError(c1, c2, i);
				errors[i] = erri;
				if (i==0 || erri<minf)
					minf = erri;

				if (CleanArgs.doVerbose())
					CleanArgs.verbose("Err #"+i+": "+erri);
			}

			minf=minf*1.1+0.5;

			IntVector ret = new IntVector();
			for (int i=0; i<errors.length; ++i)
				if (errors[i]<=minf)
					ret.add(i);

			if (CleanArgs.doVerbose())
				CleanArgs.verbose("Besterr: "+minf+" ret: "+U.sel(ret.toArray()));
			return ret.toArray();
		}

		/**
		 * Applies the single choice with the smallest overlap error directly to c1 and c2; among
		 * equal errors the earlier choice is kept.
		 */
		public void findBestOverlap (double[][] c1, double[][] c2) {
			if (CleanArgs.doVerbose())
				CleanArgs.verbose("Find best overlap");

			int[] dr1 = new int[c1.length];
			int[] dr2 = new int[c2.length];

			// sample all permutations
			int minperto = -1;
			double minf = -1;
			for (int i=0; i<getChoicesSize(); ++i) {
				double erri = computeOverlapError(c1, c2, i);
				if (minf<0 || minf> erri) {
					minf = erri;
					minperto = i;
				}
				if (CleanArgs.doVerbose())
					CleanArgs.verbose("Check choice "+i+" err="+erri);
			}
			permutate (c1, c2, minperto);
		}


		/**
		 * Returns the choice indices that are autoisomorphic on neither side, removing any choice
		 * flagged by either side from 0 to getChoicesSize()-1; a side cancelled through canceller
		 * contributes no flags.
		 */
		public int[] findNonRedundants (double[][] c1, double[][] c2, int[] p1, int[] p2, SimpleCanceller canceller) {
            debugPrintout debug = CleanArgs.getDebug();
            if (debug != null)
                debug.incLevel ("Find redundant IPC choices");
            // check autoisomorphy for anchor base and left anchor atoms
			BitSet bc1 = findAutoisomorphs (0, leftCommand.getFragment().getFragMol(), c1, leftMapping.getHPAtoms(), p1, canceller);
			BitSet bc2 = findAutoisomorphs (1, rightCommand.getFragment().getFragMol(), c2, rightMapping.getHPAtoms(), p2, canceller);
            if (debug != null)
                debug.decLevel ();
			bc1.or(bc2);
			int[] ret = U.remove(U.gen(getChoicesSize()), U.collectSets(bc1));
			if (CleanArgs.doVerbose()) {
				CleanArgs.verbose("IpcRedundant frag 1: "+(bc1==null?"NULL":U.sel(U.collectSets(bc1))));
				CleanArgs.verbose("IpcRedundant frag 2: "+(bc2==null?"NULL":U.sel(U.collectSets(bc2))));
				CleanArgs.verbose("ret: "+U.sel(ret));
			}
			return ret;
		}
		/**
		 * Flags choices whose anchor arrangement on the given side (row 0 for left, row 1 for
		 * right) reproduces the arrangement of an earlier distinct choice, tested by a 3D
		 * substructure self-search. HP atoms and the permuted anchor positions are frozen onto
		 * themselves; target coordinates place the anchors as choice i does and query coordinates
		 * as choice j does. Choice 0 is never flagged, and a choice repeating an earlier row
		 * inherits that row's flag.
		 */
		public BitSet findAutoisomorphs (int side, myMolecule mol, double[][] coords, int[] hpatSel, int[] p, SimpleCanceller sc) {
            debugPrintout debug = CleanArgs.getDebug();
			int[] ag = side == 0 ? leftAnchors : rightAnchors;
			if (CleanArgs.doVerbose()) {
				CleanArgs.verbose("Find autoisomorphs, ag="+U.sel(ag));
				CleanArgs.verbose("HP atoms="+U.sel(hpatSel));
				CleanArgs.verbose("HPperm="+U.sel(p));
			}

            BitSet autoiso = new BitSet();
			// With fewer than two anchors there is nothing to rearrange, so no choice is flagged.
			if (ag.length < 2) {
				if (CleanArgs.doVerbose())
					CleanArgs.verbose("ag.length="+ag.length+", return null");
				return autoiso;
			}
            
			Substructure3DSearch ss = new Substructure3DSearch();
			ss.setQuery(mol.getOriginalMolCopy());
			ss.setTarget(mol.getOriginalMolCopy());

			// set frozen match
			int[] fmat = new int[coords.length];
			U.fill (fmat, -1);
			for (int i=0; i<hpatSel.length; ++i) {
				fmat[hpatSel[i]] = hpatSel[i];
			}
			for (int i=0; i<ag.length; ++i) {
				fmat[p[ag[i]]] = p[ag[i]];
			}

			ss.setFrozenMatch(fmat);
			
			if (CleanArgs.doVerbose())
				CleanArgs.verbose("FM: "+U.sel(fmat));

			ss.setIgnoreGeometryMatching(false, 0.1);

			// pc2i and tmpc2 hold the conformer rearranged by p; each comparison starts from a
			// fresh copy.
			double[][] pc2i = new double[coords.length][3];
			double[][] tmpc2 = new double[coords.length][3];
			U.copyTo(coords, pc2i, p);
			U.copyTo(coords, tmpc2, p);

			// initialize anchor group
			for (int i=1; i<getChoicesSize(); ++i) {

				if (sc!=null && sc.isCancelled())
					return new BitSet();
				// Only this side's row of choice i matters here.
				int[] ip = ((int[][]) choices.get(i))[side];

				boolean skip = false;
				for (int j=0; j<i; ++j) {
					if (U.equals (ip, ((int[][]) choices.get(j))[side])) {
						skip = true;
						if (autoiso.get(j))
							autoiso.set(i);
						break;
					}
				}

				if (!skip) {
					if (CleanArgs.doVerbose())
						CleanArgs.verbose("Check ch i="+i+": "+U.sel(ip));


					// move anchor atoms
					U.copyTo (coords, tmpc2, p);
					// Each anchor slot in the target copy receives the original coordinates of the
					// anchor that choice i puts there.
					for (int k=0; k<ag.length; ++k) {
							U.copyTo (tmpc2[p[ag[k]]], coords[ag[ip[k]]]);
					}
					ss.setTargetCoordinates(tmpc2);


					// check ic group
					for (int j=0; j<i; ++j) {

						// map j
						int[] ij	= ((int[][])choices.get(j))[side];
						// skip anchor groups
						if (U.equals(ip,ij))
							continue;

						// check this option
						skip = false;
						// Earlier choices j repeating a row already seen are skipped, so each
						// distinct arrangement is tested once.
						for (int ii=0; ii<j; ++ii) {
							if (U.equals (ij, ((int[][]) choices.get(ii))[side])) {
								skip=true;
								break;
							}
						}
						if (skip)
							continue;								

						if (CleanArgs.doVerbose())
							CleanArgs.verbose("Check ch j="+j+": "+U.sel(ij));

						U.copyTo (coords, pc2i, p);
						for (int k=0; k<ag.length; ++k) {
							U.copyTo (pc2i[p[ag[k]]], coords[ag[ij[k]]]);
						}
						ss.setQueryCoordinates(pc2i);						
						if (debug!=null) {
							mol.place3DApplet("Q", pc2i);
							mol.place3DApplet("T", tmpc2);
						}
						// One match is enough to flag i.
						if (ss.findFirst()) {
							// method using substructure3D search with unit frozen match for ranking of anchors
							autoiso.set(i);
							
							if (CleanArgs.doVerbose())
								CleanArgs.verbose("MATCH");
							break;
						}
					}
				}
			}
			return autoiso;
		}

		/**
		 * Enumerates every choice as an odometer over two rows: row 0 runs through all orderings
		 * of the left anchor positions and row 1 through orderings of the right anchor positions,
		 * with the last slot changing fastest. Right anchors that are also left anchors must keep
		 * their relative order in row 1. Example: two left and two right anchors without overlap
		 * give 4 choices; if both right anchors overlap, row 1 is fixed to [0,1] and 2 choices
		 * remain.
		 */
		void fillPermutations () {
			choices = new Vector<int[][]>();

			// fill permutation vector
			if (CleanArgs.doVerbose())
				CleanArgs.verbose("fillPermV()");

			int[][] perm = new int[4][];
			perm[0] = new int[leftAnchors.length];
			perm[1] = new int[rightAnchors.length];
			// With no left anchors the odometer starts on row 1; the constructor's check that not
			// both anchor groups are empty keeps that row non-empty.
			int itemi	= 0;
			int arri	= 0;

			// stepping
			if (perm[0].length == 0) {
				// no permutation at arr 0
				arri = 1;
			}

			// build constraints for 2 - 2 rearrangement
			int[] prevShareIndex = new int[rightAnchors.length];
			// prevShareIndex[i] is the nearest earlier overlapping right anchor for an overlapping
			// anchor i, or -1.
			for (int i=0; i<prevShareIndex.length; ++i) {
				prevShareIndex[i] = -1;
				if (!rightAnchorOverlap.get(i)) continue;

				for (int k=i-1; k>=0; --k) {
					if (!rightAnchorOverlap.get(k)) continue;

					prevShareIndex[i] = k;
					break;
				}
			}

			while (true) {
				// step to the next valid permutation or to the end
				boolean found;
				while (true) {
					// A slot past its bound steps back and increments the previous slot, crossing
					// from row 1 to row 0 when row 0 has slots; with nowhere left to step the
					// enumeration is finished.
					if (perm[arri][itemi] >= perm[arri].length) {
						// outrangedness, step back
						if (--itemi >= 0) {
							perm[arri][itemi]++;
							continue;
						}
						if (arri != 0 && perm[0].length != 0) {
							--arri;
							itemi = perm[arri].length-1;
							perm[arri][itemi]++;
							continue;
						}
						// final exit
						found = false;
					} else {
						// Values in a row must be distinct, and in row 1 an overlapping right
						// anchor must get a higher value than the previous overlapping one.
						boolean valid = true;
						// check redundancy to all previous values
						for (int k=0; k<itemi; ++k)
							if (perm[arri][itemi] == perm[arri][k])
								valid = false;

						// check for 2 - 2 rearragement
						if (arri==1 && prevShareIndex[itemi]>=0 && perm[1][prevShareIndex[itemi]] > perm[1][itemi])
							valid = false;

						if (!valid) {
							perm[arri][itemi]++;
							continue;
						}

						// Past the last slot of row 1, or of row 0 when row 1 is empty, a full
						// choice is found; otherwise the next slot starts at 0.
						++itemi;
						if (itemi >= perm[arri].length) {
							++arri;
							itemi=0;
							while (arri<2 && perm[arri].length==0)
								++arri;
						}

						if (arri<2) {
							perm[arri][itemi] = 0;
							continue;
						}
						found = true;
					}
					break;
				}

				if (!found) {
					if (CleanArgs.doVerbose())
						CleanArgs.verbose("Not valid, exit loop");
					return;
				}

 				if (CleanArgs.doVerbose())
					CleanArgs.verbose("Valid: ",U.toString(perm));

				// add actual permutation to vector
				perm[2] = U.clone(leftInvolved);
				perm[3] = U.clone(rightInvolved);
				// Rows 2 and 3 are the involved atoms with every anchor replaced by the anchor its
				// row picks; for example left anchors [3,5] with row 0 [1,0] turn involved atom 3
				// into 5 and 5 into 3.
				for (int i=0; i<perm[2].length; ++i) {
					// atom from 0 to 1 perm
					for (int ii=0; ii<leftAnchors.length; ++ii) {
						if (perm[2][i] == leftAnchors[ii]) {
							perm[2][i] = leftAnchors[perm[0][ii]];
							break;
						}
					}
					for (int ii=0; ii<rightAnchors.length; ++ii) {
						if (perm[3][i] == rightAnchors[ii]) {
							perm[3][i] = rightAnchors[perm[1][ii]];
							break;
						}
					}
				}

				choices.add (U.clone(perm));

				// step back index
				arri = 1;
				// Advances the last slot of the last non-empty row to search for the next choice.
				while (arri>0 && perm[arri].length==0)
					--arri;

				itemi = perm[arri].length-1;
				perm[arri][itemi]++;
			}
		}



		/**
		 * Writes the pair's index arrays and all choices as debug tables and places both fragment
		 * molecules with anchors and directors highlighted.
		 */
		public void printout (debugPrintout debug) {
			debug.printB("Independent pair");
			debug.println("aamapcount: "+aaMapCount);
			debug.println("ab1: "+anchorBaseInLeft);
			debug.println("ab2: "+anchorBaseInRight);
			debug.println("type: "+type);

			debug.Tstart();
			debug.Trow();
			debug.TprintBC("Involved1:");
			for (int i=0; i< leftInvolved.length; ++i)
				debug.Tprint(leftInvolved[i]+"");
			debug.Trow();
			debug.TprintBC("Involved2:");
			for (int i=0; i< rightInvolved.length; ++i)
				debug.Tprint(rightInvolved[i]+"");

			if (commonAtomPairs != null) {
				debug.Trow();
				debug.TprintBC("aa:");
				for (int i=0; i<commonAtomPairs.length; ++i)
					debug.Tprint(commonAtomPairs[i]+"");
				debug.Trow();
				debug.TprintBC("aa1:");
				for (int i=0; i<commonAtomPairs.length; ++i)
					debug.Tprint(commonAtomPairsInLeft[i]+"");
				debug.Trow();
				debug.TprintBC("aa2:");
				for (int i=0; i<commonAtomPairs.length; ++i)
					debug.Tprint(commonAtomPairsInRight[i]+"");
			} else {
				debug.Trow();
				debug.TprintBC("aa/aa1/aa2:");
				debug.Tprint("null");
			}

			debug.Trow();
			debug.TprintBC("ag1:");
			for (int i=0; i<leftAnchors.length; ++i)
				debug.Tprint(leftAnchors[i]+"");
			debug.Trow();
			debug.TprintBC("ag1a2:");
			for (int i=0; i<leftAnchors.length; ++i)
				debug.Tprint(leftAnchorOverlap.get(i) ? "+" : ".");

			debug.Trow();
			debug.TprintBC("ag1in2:");
			for (int i=0; i<leftAnchors.length; ++i)
				debug.Tprint(leftAnchorsInRight[i]+"");

			debug.Trow();
			debug.TprintBC("ag2:");
			for (int i=0; i<rightAnchors.length; ++i)
				debug.Tprint(rightAnchors[i]+"");
			debug.Trow();
			debug.TprintBC("ag2a1:");
			for (int i=0; i<rightAnchors.length; ++i)
				debug.Tprint(rightAnchorOverlap.get(i) ? "+" : ".");
			debug.Trow();
			debug.TprintBC("ag2in1:");
			for (int i=0; i<rightAnchors.length; ++i)
				debug.Tprint(rightAnchorsInLeft[i]+"");

			debug.Trow();
			debug.TprintBC("ad1:");
			for (int i=0; i<leftDirectorAtoms.length; ++i)
				debug.Tprint(leftDirectorAtoms[i]+"");
			debug.Trow();
			debug.TprintBC("ad1in2:");
			for (int i=0; i<leftDirectorAtomsInRight.length; ++i)
				debug.Tprint(leftDirectorAtomsInRight[i]+"");
			debug.Trow();
			debug.TprintBC("ad2:");
			for (int i=0; i<rightDirectorAtoms.length; ++i)
				debug.Tprint(rightDirectorAtoms[i]+"");
			debug.Trow();
			debug.TprintBC("ad2in1:");
			for (int i=0; i<rightDirectorAtoms.length; ++i)
				debug.Tprint(rightDirectorAtomsInLeft[i]+"");

			debug.Tstop();


			debug.printB("Anchor group permutations");
			debug.Tstart();
			debug.Trow();
			debug.TprintBC(leftAnchors.length, "AG 1");
			debug.TprintBC(rightAnchors.length, "AG 2");
			debug.TprintBC(leftInvolved.length, "Involved1 p");
			debug.TprintBC(leftInvolved.length, "Involved2 p");

			debug.Trow();
			for (int i=0; i<leftAnchors.length; ++i)
				debug.TprintBC(i+"");
			for (int i=0; i<rightAnchors.length; ++i)
				debug.TprintBC(i+"");

			for (int i=0; i<choices.size(); ++i) {
				debug.Trow();
				int[][] p = (int[][]) choices.get(i);
				for (int j=0; j<4; ++j) {
					for (int k=0; k<p[j].length; ++k)
						debug.Tprint(p[j][k]+"");
				}
			}
			debug.Tstop();

			leftCommand.getFragment().getFragMol().placeApplets("Frag1", new String[] { U.sel(leftAnchors), U.sel(leftDirectorAtoms) }, new String[] {"ag1", "ad1" });
			rightCommand.getFragment().getFragMol().placeApplets("Frag2", new String[] { U.sel(rightAnchors), U.sel(rightDirectorAtoms) }, new String[] {"ag2", "ad2" });
		}

	}

	/**
	 * One left and one right HP permutation with their indexes in the respective mapping; two
	 * pairs count as the same when they send the common HP atoms to the same position pairs.
	 */
	public class PermutationPair {
		/**
		 * Array of permuted atom indices
		 */
		int[] leftPerm 	= null;
		/**
		 * Array of permuted atom indices
		 */
		int[] rightPerm	= null;
		/**
		 * Index of the HP permutation in the left mapping
		 */
		int leftIndex	= -1;
		/**
		 * Index of the HP permutation in the right mapping
		 */
		int rightIndex	= -1;
		/**
		 * [equivCount][2]
		 */
		int[][] hpMaps	= null;

		/**
		 * Computed once: for each common HP atom, the positions it is sent to by leftPerm and by
		 * rightPerm, looked up through the atom's left and right index.
		 */
		int[][] getHPMaps () {
			if (hpMaps == null) {
				int[] ch		= getCommonHPAtoms();
				int[] chIn1		= getCommonHPAtomsInLeft();
				int[] chIn2		= getCommonHPAtomsInRight();
				hpMaps = new int[ch.length][2];
				for (int i=0; i<hpMaps.length; ++i) {
					hpMaps[i][0] = leftPerm[chIn1[i]];
					hpMaps[i][1] = rightPerm[chIn2[i]];
				}
			}
			return hpMaps;
		}	
		public PermutationPair (int[] perm1, int[] perm2, int sourcearri, int sourcearrj) {
			leftPerm = perm1;
			rightPerm = perm2;
			leftIndex = sourcearri;
			rightIndex = sourcearrj;
		}
		/**
		 * True when each entry of this pair's map appears in pp's map; both maps have one entry
		 * per common HP atom.
		 */
		public boolean sameMatch (PermutationPair pp) {
			int[][] m1 = getHPMaps();
			int[][] m2 = pp.getHPMaps();

			for (int i=0; i<m1.length; ++i) {
				boolean foundSame = false;
				for (int j=0; j<m2.length; ++j) {
					if (m1[i][0] == m2[j][0] && m1[i][1] == m2[j][1]) {
						foundSame = true;
						break;
					}
				}
				if (!foundSame)
					return false;
			}

			return true;
		}

		public boolean foundSame (Vector vector) {
			for (int i=0; i< vector.size(); ++i) {
				if (sameMatch ((PermutationPair) vector.get(i)))
					return true;
			}
			return false;
		}

		@Override
		public String toString () {
			return leftIndex+": { "+U.sel(leftPerm)+"}; "+rightIndex+": {"+U.sel(rightPerm)+"}";
		}

		public void printout (debugPrintout debug) {
			debug.Tstart();
			debug.Trow();
			debug.TprintBC(leftPerm.length + 1 , "Fragment 1 permutation ("+leftIndex+")");
			debug.Trow();
			debug.TprintBC("From");
			for (int i=0; i<leftPerm.length; ++i)
				debug.TprintC(i+"");
			debug.Trow();
			debug.TprintBC("To");
			for (int i=0; i<leftPerm.length; ++i)
				debug.TprintC(leftPerm[i]+"");

			debug.Trow();
			debug.TprintBC(rightPerm.length + 1 , "Fragment 2 permutation ("+rightIndex+")");
			debug.Trow();
			debug.TprintBC("From");
			for (int i=0; i<rightPerm.length; ++i)
				debug.TprintC(i+"");
			debug.Trow();
			debug.TprintBC("To");
			for (int i=0; i<rightPerm.length; ++i)
				debug.TprintC(rightPerm[i]+"");

			getHPMaps();
			debug.Trow();
			debug.TprintBC(hpMaps.length, "HP map pairs");
			debug.Trow();
			for (int i=0; i<hpMaps.length; ++i)
				debug.TprintC(hpMaps[i][0]+"");
			debug.Trow();
			for (int i=0; i<hpMaps.length; ++i)
				debug.TprintC(hpMaps[i][1]+"");
			debug.Tstop();
		}
	}
	
	int[] leftHPAtoms								= null;
	int[] rightHPAtoms								= null;
	int[] commonHPAtoms								= null;
	int[] commonHPAtomsInLeft						= null;
	int[] commonHPAtomsInRight						= null;
	int[][] fuseMapA								= null;
	int[][] fuseMapB								= null;
	int[][] fuseMapC								= null;
	int[][] fuseMapD								= null;
	/**
	 * FUSESTRATEGY_ONESTEP filters choices by substructure redundancy and chirality;
	 * FUSESTRATEGY_TWOSTEPFUSINGONLY uses findAnchorOverlaps and leaves partial pairs to
	 * permutateFinal.
	 */
	public static final int FUSESTRATEGY_ONESTEP				= 1;
	public static final int FUSESTRATEGY_TWOSTEPFUSINGONLY		= 2;
	
	
	
	int[] getLeftHPAtoms () {
		// Cached from the mapping, so initAtomMappings must have run first.
		if (leftHPAtoms == null)
			leftHPAtoms = leftMapping.getHPAtoms();

		return leftHPAtoms;
	}
	int[] getRightHPAtoms () {
		if (rightHPAtoms == null)
			rightHPAtoms = rightMapping.getHPAtoms();

		return rightHPAtoms;
	}
	int[] getCommonHPAtoms () {
		// Common HP atoms are the shared atom numbers that are HP atoms on both sides.
		if (commonHPAtoms == null)
			commonHPAtoms = U.and(leftCommand.getBuild().getAtoms(getLeftHPAtoms()), rightCommand.getBuild().getAtoms(getRightHPAtoms()));

		return commonHPAtoms;
	}
	
	int[] getCommonHPAtomsInLeft () {
		// Reads the commonHPAtoms field directly, so getCommonHPAtoms must be called first;
		// invokeFuse2 and getHPMaps keep that order.
		if (commonHPAtomsInLeft== null)
			commonHPAtomsInLeft = leftCommand.getBuild().getAtomsInv(commonHPAtoms);

		return commonHPAtomsInLeft;
	}
	
	int[] getCommonHPAtomsInRight () {
		if (commonHPAtomsInRight == null)
			commonHPAtomsInRight = rightCommand.getBuild().getAtomsInv(commonHPAtoms);

		return commonHPAtomsInRight;
	}

	/**
	 * Aligns the permuted conformers on the common HP atoms and selects the best overlapping
	 * choices of every independent pair.
	 *
	 * @param pair
	 * @param c1
	 * @param c2
	 * @return selected choice indices for each independent pair
	 */
	int[][] findAnchorOverlaps (PermutationPair pair, double[][] c1, double[][] c2) {

		// Used by the two-step strategy: both conformers are copied through the pair's HP
		// permutations and superimposed on the common HP atoms with JQuatFit. Each independent
		// pair then returns the choices whose overlap error is near its best. Reads
		// commonHPAtomsInLeft and commonHPAtomsInRight directly, which invokeFuse2 fills
		// beforehand.
		debugPrintout debug = CleanArgs.getDebug();
        if (CleanArgs.doVerbose())
			CleanArgs.verbose("<B>Check for best overlaps</B>");

		// copy structures
		double[][] wc1 = new double[c1.length][3];
		double[][] wc2 = new double[c2.length][3];
		
		U.copyTo (c1, wc1, pair.leftPerm);
		U.copyTo (c2, wc2, pair.rightPerm);

		if (debug!=null) {
			leftCommand.getFragment().getFragMol().place3DApplet("Permutated c1", wc1);
			rightCommand.getFragment().getFragMol().place3DApplet("Permutated c2", wc2);
		}

		if (CleanArgs.doVerbose())
			CleanArgs.verbose("Initial alignment");
		
		JQuatFit jqf1 = new JQuatFit(wc1);
		// align on the common HP atoms
		double d = jqf1.quatfit(wc2, new int[][]{ commonHPAtomsInLeft, commonHPAtomsInRight});
		
		if (CleanArgs.doVerbose())
			CleanArgs.verbose ("HP alignment d: "+d);

		if (debug!=null)
			leftCommand.getFragment().getFragMol().place3DApplets("Initial aligns", wc1, null, rightCommand.getFragment().getFragMol(), wc2);


		// check all permutation
		int[][] selip = new int[independentPairs.size()][];
		for (int i=0; i<selip.length; ++i) {
			IndependentPair ip = (IndependentPair) independentPairs.get(i);
			selip[i] = ip.findBestOverlaps(wc1, wc2);
		}

		return selip;
	}

	/**
	 * Stretches the anchor-anchor overlap atoms to the bond length found in the other fragment.
	 * @param c1
	 * @param c2
	 * @param p
	 * @param p2
	 */
	void stretchAnchors (double[][] c1, double[][] c2, int[] p, int[] p2) {
		
		// p and p2 are either both given or both null; with permutations, coordinates are read
		// through them and only overlaps with at least one side assigned are stretched.
		if ((p!=null && p2==null) || (p==null&&p2!=null))
			throw new UnsupportedOperationException ("permutation vector mismatch");
			 
		debugPrintout debug = CleanArgs.getDebug();
		// anchor-anchor overlaps in both container
		for (int i=0; i<leftAnchorsInLeftIdx.length; ++i) {
			// Each left anchor that is a plain atom on the right moves along its bond from its
			// anchor base to the bond length measured in the right fragment. Example: base at the
			// origin, anchor at (2,0,0) and a right bond length of 1.5 move the anchor to
			// (1.5,0,0).
			if (p==null || (p[leftAnchorsInLeftIdx[i]]>=0 || p2[rightAnchorsInRightIdx[i]]>=0)) {
				double vleftAg			[] = c1[p==null ? leftAnchorsInLeftIdx[i] : p[leftAnchorsInLeftIdx[i]]];
				double vleftAgBase		[] = c1[p==null ? leftAnchorBaseInLeft[i] : p[leftAnchorBaseInLeft[i]]];
				double vrightAgInRight	[] = c2[p2 ==null ? rightAnchorsInRightIdx[i] : p2[rightAnchorsInRightIdx[i]]];
				double vrightAgBase		[] = c2[p2==null ? leftAnchorBaseInRight[i] : p2[leftAnchorBaseInRight[i]]];

				double bl = Math.sqrt (V.vectLenSquare(vrightAgInRight,vrightAgBase));
				// stretch left
				double vi[] = V.minus(vleftAg, vleftAgBase);
				V.normalize(vi);
				// The row of c1 is changed in place.
				U.copyTo (vleftAg, V.plus (vleftAgBase,V.dot(bl,vi)));
			}
		}
		// in right container reverse
		for (int i=0; i<leftAnchorsInRightIdx.length; ++i) {
			// Mirror step: right anchors that are plain atoms on the left take their bond length
			// from the left fragment.
			if (p==null || (p[rightAnchorsInLeftIdx[i]]>=0 || p2[leftAnchorsInRightIdx[i]]>=0)) {
				double vrightAg			[] = c2[p2==null ? leftAnchorsInRightIdx[i] : p2[leftAnchorsInRightIdx[i]]];
				double vrightAgBase		[] = c2[p2==null ? rightAnchorBaseInRight[i] : p2[rightAnchorBaseInRight[i]]];
				double vleftAgInLeft	[] = c1[p==null ? rightAnchorsInLeftIdx[i] : p[rightAnchorsInLeftIdx[i]]];
				double vleftAgBase		[] = c1[p==null ? rightAnchorBaseInLeft[i] : p[rightAnchorBaseInLeft[i]]];

				double bl = Math.sqrt (V.vectLenSquare(vleftAgInLeft,vleftAgBase));
				// stretch right
				double vi[] = V.minus(vrightAg, vrightAgBase);
				V.normalize(vi);
				U.copyTo (vrightAg, V.plus (vrightAgBase,V.dot(bl,vi)));
			}
		}
		
		if (debug!=null) {
			leftCommand.getFragment().getFragMol().place3DApplet("Pc1-SA", c1);
			rightCommand.getFragment().getFragMol().place3DApplet("Pc2-SA", c2);
		}
	}
	
	double[][] mergeCoordinates (double[][] cc1, double[][] cc2, double sharedWeight) {
		// Builds fused coordinates: left rows go to their fused positions, right rows overwrite
		// shared positions, and common atoms are then averaged with the left copy via
		// V.avgWriteBackToA. cc1 and cc2 must be in left and right indexing and already
		// superimposed.
		double[][] ret = new double[getBuild().getAtomCount()][3];
		// copy frag1 in coordinates to mapped atoms in fused
		for (int i=0; i<leftAtomsInFused.length; ++i) {
			U.copyTo(ret[leftAtomsInFused[i]],cc1[i]);
		}
		// copy frag2 in coordinates to mapped atoms in fused
		for (int i=0; i<rightAtomsInFused.length; ++i) {
			U.copyTo(ret[rightAtomsInFused[i]],cc2[i]);
		}
		// average common atoms
		for (int i=0; i<commonAtoms.length; ++i) {
			V.avgWriteBackToA(ret[rightAtomsInFused[commonAtomsInRight[i]]], cc1[commonAtomsInLeft[i]]);
		}
		// average anchor positions if weighting is different
		if (sharedWeight != 0.5) {
			
			//Common anchor-anchor positions
			for (int i=0; i<leftAnchorsInRight.length; ++i) {
				// read both anchors in
				double[] v1 = cc1[leftAnchorsInLeftIdx[i]];
				double[] v2 = cc2[rightAnchorsInRightIdx[i]];
				V.linComb(ret[leftAtomsInFused[leftAnchorsInLeftIdx[i]]], v1, v2, sharedWeight);
			}
			for (int i=0; i<rightAnchorsInLeft.length; ++i) {
				// read both anchors in
				double[] v1 = cc1[rightAnchorsInLeftIdx[i]];
				double[] v2 = cc2[leftAnchorsInRightIdx[i]];
				V.linComb(ret[rightAtomsInFused[leftAnchorsInRightIdx[i]]], v2, v1, sharedWeight);
			}
		}
		
		return ret;
	}
	
	/**
	 * Fuses one conformer pair and adds each fused coordinate array to results, returning 3 when
	 * the effort is cancelled and otherwise 1. Each permutation pair not flagged by bc1 or bc2 is
	 * tried, with four bend variants when position is true. For each one, the admissible choices
	 * of every independent and partial pair are obtained, and every combination of those choices
	 * is visited. Each combination builds perm1 and perm2, superimposes the permuted conformers
	 * and merges them.
	 */
	int fuseConformers (double[][] conf1, double[][] conf2, Vector results, BitSet bc1, BitSet bc2, int strategy, boolean position, double fuseWeight, BuildCommandBase.BuildEffort effort) {

		
		// fuse two conformers
		debugPrintout debug = CleanArgs.getDebug();
		// Common-pair weights are 1 in general and fuseWeight for atoms that are fuse atoms in
		// both fragments; with a single fuse atom invokeFuse2 passes 100, against 1 for every
		// other common atom.
		double[] selw = new double[commonPairs[0].length];
		int[] f1inv = leftCommand.getBuild().getAtomsInv(fuse.getFuseAtoms());
		int[] f2inv = rightCommand.getBuild().getAtomsInv(fuse.getFuseAtoms());
		for (int i=0; i<selw.length; ++i) {
			selw[i]=1;

			if (U.contains(f1inv, commonPairs[0][i]) && U.contains(f2inv, commonPairs[1][i]))						
				selw[i]=fuseWeight;
		}
		if (CleanArgs.doVerbose())
			CleanArgs.verbose("selw: "+U.sel(selw));

		// initialize permutation vectors
		int[] perm1 = new int[leftCommand.getBuild().getAtomCount()];
		// Work arrays reused for every combination: perm1 and perm2 map each atom to a conformer
		// row, and pc1 and pc2 hold the permuted coordinates.
		int[] perm2 = new int[rightCommand.getBuild().getAtomCount()];
		double[][] pc1 = new double[leftCommand.getBuild().getAtomCount()][3];
		double[][] pc2 = new double[rightCommand.getBuild().getAtomCount()][3];
		
		// Keeps the original conformers, since bending replaces conf1 and conf2 with modified
		// clones.
		double[][] orgc1 = conf1;
		double[][] orgc2 = conf2;

		// process all virtually possible permutation
		for (int i=0; i<permutationPairs.size(); ++i)
			for (int flipct = 0; flipct < (position ? 4 : 1); ++flipct) {
				
				if (effort.isCancelled()) {
                    if (CleanArgs.doVerbose())
                        CleanArgs.verbose("CANCELLED");
					return 3;
                }
				if (CleanArgs.doVerbose())
					CleanArgs.verbose ("Fusing ppair#"+i+" flipct="+flipct);

				// get permutation pair
				PermutationPair pp = (PermutationPair) permutationPairs.get(i);

				// bc1 and bc2 are autoisomorph sets indexed by HP permutation index, so a pair
				// using a flagged left or right permutation is skipped.
				if (bc1.get(pp.leftIndex) || bc2.get(pp.rightIndex)) {
                    if (CleanArgs.doVerbose())
                        CleanArgs.verbose("REDUNDANT");
					continue;
                }

				if (position) {
					if (CleanArgs.doVerbose())
						CleanArgs.verbose("Flip fuse region");
					// flipct bit 1 sets the left bend direction and bit 0 the right, each 30
					// degrees; for example flipct 2 bends the left by -30 and the right by +30
					// degrees.
					double angle1 = (30*((flipct&2)==0 ? +1 : -1)) * Math.PI / 180;
					double angle2 = (30*((flipct&1)==0 ? +1 : -1)) * Math.PI / 180;

					if (CleanArgs.doVerbose())
						CleanArgs.verbose ("Flip F1",
								"fuseAtomsIn1: "+U.sel(fuseAtomsInLeft)+"<BR>"+
								"p.perm1: "+U.sel(pp.leftPerm)+"<BR>"+
								"permutated: "+U.sel(U.permutate(fuseAtomsInLeft, pp.leftPerm)));

					// Each variant bends a fresh clone of the original conformer around the
					// principal axes of the permuted fuse atoms.
					conf1 = U.clone(orgc1);
					int[] fai1 = U.permutate(fuseAtomsInLeft, pp.leftPerm);
					PrincipalAxes pa = new PrincipalAxes(conf1, fai1);
					if (debug!=null)
						pa.printout(debug, "pa1");

					// add selected atoms to bitset
					BitSet bs = new BitSet();
					// The bent set is the fuse atoms plus their neighbours that have exactly one
					// connection in the fragment's connection table.
					U.set(bs, fuseAtomsInLeft);

					int[][] fragCTab = leftCommand.getFragment().getFragMol().ctab;
					// get terminal atoms
					for (int ii=0; ii<fuseAtomsInLeft.length; ++ii) {
						int ai = fuseAtomsInLeft[ii];
						for (int j=0; j<fragCTab[ai].length; ++j) {
							int ti = fragCTab[ai][j];
							if (fragCTab[ti].length == 1)
								bs.set(ti);
						}
					}

					pa.bend(conf1, U.collectSets(bs), angle1, null);

					if (debug!=null)
						leftCommand.getFragment().getFragMol().place3DApplet("#1 bent", conf1);

					if (CleanArgs.doVerbose())
						CleanArgs.verbose ("Flip F2",
								"fuseAtomsIn2: "+U.sel(fuseAtomsInRight)+"<BR>"+
								"p.perm2: "+U.sel(pp.rightPerm)+"<BR>"+
								"permutated: "+U.sel(U.permutate(fuseAtomsInRight, pp.rightPerm)));

					conf2 = U.clone(orgc2);
					int[] fai2 = U.permutate(fuseAtomsInRight, pp.rightPerm);
					PrincipalAxes pa2 = new PrincipalAxes(conf2, fai2);
					if (debug!=null)
						pa.printout(debug, "pa1");


					// add selected atoms to bitset
					bs = new BitSet();
					U.set(bs, fuseAtomsInRight);

					int[][] fragCTab2 = rightCommand.getFragment().getFragMol().ctab;
					// get terminal atoms
					for (int ii=0; ii<fuseAtomsInRight.length; ++ii) {
						int ai = fuseAtomsInRight[ii];
						for (int j=0; j<fragCTab2[ai].length; ++j) {
							int ti = fragCTab2[ai][j];
							if (fragCTab2[ti].length == 1)
								bs.set(ti);
						}
					}

					pa2.bend(conf2, U.collectSets(bs), angle2, null);

					if (debug!=null)
						rightCommand.getFragment().getFragMol().place3DApplet("#2 bent", conf2);
				}
				

				// ipci and ipcis are odometer digits for the partial and full independent pairs;
				// both start at zero for each permutation pair and variant.
				int[] ipci = new int[partialIndependentPairs.size()];
				int[] ipcis = new int[independentPairs.size()];
                int[][] nripcGeom = null;
                int[][] nrpipcGeom = null;
                int[][] nripcChir4 = null;
                int[][] nripcAe = null;
                int[][] nrpipcAe = null;
                int[][] nripcAll = null;
                int[][] nrpipcAll = null;
                int[][] nripc;
                int[][] nrpipc;

                // One-step filtering: geometric redundancy first, then the chirality check narrows
                // each list, keeping the geometric list when chirality gives null; partial pairs
                // use getNonRedundantChoices.
                if (strategy == FUSESTRATEGY_ONESTEP) {
                    if (nripcGeom == null) {
                        if (CleanArgs.doVerbose())
                            CleanArgs.verbose("Identify geometric IPC redundancy");
                        // check substructure match in local environment
                        nripcGeom = new int[independentPairs.size()][];
                        for (int ii = 0; ii < ipcis.length; ++ii) {
                                nripcGeom[ii] = ((IndependentPair)independentPairs.get(ii)).findNonRedundants(conf1, conf2, pp.leftPerm, pp.rightPerm, effort);
                        }
                        if (CleanArgs.doVerbose())
                            CleanArgs.verbose ("nripcGeom: "+U.toString(nripcGeom));
                    }
                    if (nripcChir4 == null) {
                        if (CleanArgs.doVerbose())
                            CleanArgs.verbose("Identify chirality4 based IPC redundancy");
                        nripcChir4 = new int[independentPairs.size()][];
                        for (int ii = 0; ii < ipcis.length; ++ii) {
                            // checkChirality4 tests only the geometric survivors, and U.and keeps
                            // their intersection with its result.
                            BitSet bs = ((IndependentPair) independentPairs.get(ii)).checkChirality4(conf1, conf2, pp.leftPerm, pp.rightPerm, nripcGeom[ii]);
                            if (bs == null) {
                                nripcChir4[ii] = nripcGeom[ii];
                                if (CleanArgs.doVerbose())
                                    CleanArgs.verbose ("chr["+ii+"]: null");
                            } else {
                                nripcChir4[ii] = U.and(nripcGeom[ii], U.collectSets(bs));
                                if (CleanArgs.doVerbose())
                                    CleanArgs.verbose ("chr[ "+ii+" ]: "+U.sel(U.collectSets(bs)));
                            }
                        }
                        if (CleanArgs.doVerbose())
                            CleanArgs.verbose ("nripcChir4: "+U.toString(nripcChir4));
                    }
                    nripc = nripcChir4;

                    if (nrpipcGeom == null) {
                        nrpipcGeom = new int[partialIndependentPairs.size()][];
                        for (int ii = 0; ii < nrpipcGeom.length; ++ii) {
                            PartialIndependentPair pip = (PartialIndependentPair) partialIndependentPairs.get(ii);
                            nrpipcGeom[ii] = pip.getNonRedundantChoices(leftCommand.getFragment(), rightCommand.getFragment(), conf1, conf2, pp.leftPerm, pp.rightPerm);

                            if (CleanArgs.doVerbose())
                                CleanArgs.verbose ("nrpipcGeom[ "+ii+" ]="+U.sel(nrpipcGeom[ii]));
                        }
                    }
                    nrpipc = nrpipcGeom;
				} else {
					// no redundancy control
					if (nripcAe == null)
						nripcAe = findAnchorOverlaps (pp, conf1, conf2);
					// Two-step filtering takes the best-overlap choices per full pair; partial
					// pairs get no choice list, so they are assigned only by permutateFinal below.
					nripc = nripcAe;
					nrpipc = null;
				}
				
				// loop with different independent descriptor combinations
				boolean lasti = true;
				// Each pass builds one fused conformer for the current choice combination, then
				// advances the partial digits, and the full-pair digits only when the partial ones
				// wrap.
				while (lasti) {

					if (CleanArgs.doVerbose())
						CleanArgs.verbose("IPC: "+U.sel(ipcis), "nripc: "+U.toString(nripc));
					if (CleanArgs.doVerbose())
						CleanArgs.verbose("PIPC: "+U.sel(ipci), "nrpipc: "+U.toString(nrpipc));


					// positioning - add shared HP atoms to permutation
					U.fill (perm1, -1);
					U.fill (perm2, -1);
					// Every entry starts at -1 for unassigned; common HP atoms are taken first
					// from the permutation pair, and the pair permutate methods throw if they
					// would overwrite them.
					for (int ii=0; ii<commonHPAtoms.length; ++ii) {
						perm1[commonHPAtomsInLeft[ii]] = pp.leftPerm[commonHPAtomsInLeft[ii]];
						perm2[commonHPAtomsInRight[ii]] = pp.rightPerm[commonHPAtomsInRight[ii]];
					}

					if (CleanArgs.doVerbose())
						CleanArgs.verbose("Filled HPHP map perm: "+U.sel(perm1)+"/"+U.sel(perm2),
								"hp1and2: "+U.sel(commonHPAtoms)+"<BR>"+
								"hp1and2in1: "+U.sel(commonHPAtomsInLeft)+"<BR>"+
								"hp1and2in2: "+U.sel(commonHPAtomsInRight)
							);

					
					// 2. process independent anchor groups
					for (int ii=0; ii<ipcis.length; ++ii) {

						// Applies the ipcis[ii]-th admissible choice of full pair ii, so nripc
						// holds choice indices, not positions.
						if (CleanArgs.doVerbose())
							CleanArgs.verbose ("Permutate ip#"+ii,
									"nripc: "+U.toString(nripc)+"<BR>"+
									"ipc:   "+U.sel(ipcis)
								);
						((IndependentPair) independentPairs.get (ii)).permutate(nripc[ii][ipcis[ii]], pp.leftPerm, pp.rightPerm, perm1, perm2);
					}

					if (CleanArgs.doVerbose())
						CleanArgs.verbose("Permutate indeps: "+U.sel(perm1)+"/"+U.sel(perm2));

					if (nrpipc != null) {
						// process partial independent pairs
						for (int ii=0; ii<ipci.length; ++ii) {
							((PartialIndependentPair) partialIndependentPairs.get (ii)).permutate(nrpipc[ii][ipci[ii]], pp.leftPerm, pp.rightPerm, perm1, perm2);
						}

						if (CleanArgs.doVerbose())
							CleanArgs.verbose("Permutated partials: "+U.sel(perm1)+"/"+U.sel(perm2));
					}

					// With partial pairs present, the assigned common atoms drive a preliminary
					// superposition of stretched copies, after which permutateFinal fills the open
					// slots geometrically.
					if (ipci.length > 0) {
						// do an additional step to assign undetermined atoms
						if (CleanArgs.doVerbose())
							CleanArgs.verbose("Identify remaining undetermined permutations");

						// Both permutations must have the same number of assigned entries.
						int upc1 = U.countDifferent(perm1, -1);
						int upc2 = U.countDifferent(perm2, -1);
						if (upc1!=upc2)
							throw new UnsupportedOperationException ("Atom map count mismatch");
						int[][] pipmap = new int[2][upc1];

						// pipmap collects the conformer rows of each common atom assigned on both
						// sides; an atom assigned on one side only throws.
						int ct =0;
						for (int j=0; j<commonAtoms.length; ++j) {
							boolean assigned1 = perm1[commonAtomsInLeft[j]]>=0;
							if (assigned1 != perm2[commonAtomsInRight[j]]>=0)
								throw new UnsupportedOperationException ("Mapped atom mismatvh");
							if (assigned1) {
								pipmap[0][ct] = perm1[commonAtomsInLeft[j]];
								pipmap[1][ct] = perm2[commonAtomsInRight[j]];
								++ct;
							}
						}
						if (CleanArgs.doVerbose())
							CleanArgs.verbose("pipmap: "+U.toString(pipmap));

						// populate remaining
						double[][] wc1 = U.clone(conf1);
						double[][] wc2 = U.clone(conf2);

						stretchAnchors (wc1, wc2, perm1, perm2);
						
						JQuatFit jqf = new JQuatFit (wc1);
						double d = jqf.quatfit(wc2, pipmap);

						if (CleanArgs.doVerbose())
							CleanArgs.verbose("Fit d="+d);
						
						if (debug!=null)
							leftCommand.getFragment().getFragMol().place3DApplets("PreAligns", wc1, null, rightCommand.getFragment().getFragMol(), wc2);

						for (int ii=0; ii<partialIndependentPairs.size(); ++ii) {
							if (CleanArgs.doVerbose())
								CleanArgs.verbose("Permutate final #"+ii);
							((PartialIndependentPair) partialIndependentPairs.get(ii)).permutateFinal(wc1, wc2, pp.leftPerm, pp.rightPerm, perm1, perm2);
						}
						

					}

					// fill remaining from current permutation 
					for (int ii=0; ii<perm1.length; ++ii) {
						// Atoms still unassigned follow the plain HP permutation of the pair.
						if (perm1[ii]<0) {
							perm1[ii] = pp.leftPerm[ii];
						}
					}
					for (int ii=0; ii<perm2.length; ++ii) {
						if (perm2[ii]<0) {
							perm2[ii] = pp.rightPerm[ii];
						}
					}

					if (CleanArgs.doVerbose())
						CleanArgs.verbose("Permutation: "+U.sel(perm1)+"/"+U.sel(perm2));
					
					// 4. Optimize coordinates
					// remap coordinates
					// copy selected permutation to c1, c2
					U.copyTo (conf1, pc1, perm1);
					// pc1 and pc2 receive the conformers rearranged by the final permutations, so
					// stretching afterwards works in plain left and right indexing and null
					// permutations are passed.
					U.copyTo (conf2, pc2, perm2);


					if (debug!=null) {
						leftCommand.getFragment().getFragMol().place3DApplet("Pc1", pc1);
						rightCommand.getFragment().getFragMol().place3DApplet("Pc2", pc2);
					}
					if (CleanArgs.doVerbose())
						CleanArgs.verbose("Stretch anchors");
					stretchAnchors (pc1, pc2, null, null);

					if (CleanArgs.doVerbose())
						CleanArgs.verbose ("SelPairs: "+U.toString(commonPairs));

					// align the stretched coordinates on the common atoms
					JQuatFit src = new JQuatFit(pc1);
					// Weighted fit on all common atoms with selw; the fitted pc1 and pc2 are
					// merged with weight 0.1 for anchor-anchor overlap atoms.
					double d = src.quatfit(pc2, selw, commonPairs);

					if (CleanArgs.doVerbose())
						CleanArgs.verbose ("d="+d);

					if (debug!=null) {
						leftCommand.getFragment().getFragMol().place3DApplet("Pc1-SAF", pc1);
						rightCommand.getFragment().getFragMol().place3DApplet("Pc2-SAF", pc2);
						leftCommand.getFragment().getFragMol().place3DApplets("Aligns", pc1, null, rightCommand.getFragment().getFragMol(), pc2);
					}

					
					// positioning finished, merge coordinates
					double[][] final_coords = mergeCoordinates (pc1, pc2, 0.1);

					if (debug!=null) {
						getFragment().getFragMol().place3DApplet("fused", final_coords);
					}

					results.add(final_coords);

					if (effort.isCancelled())
						return 3;

					if (CleanArgs.doVerbose())
						CleanArgs.verbose ("Add +1 to PIPC");
					// step to next pile of choices
					lasti = true;
					boolean skip = false;
					// Partial digits advance first, the last digit fastest; when they all wrap to
					// zero, skip stays false and the full-pair digits advance instead.
					if (nrpipc != null && ipci.length>0) {

						lasti = false;
						for (int j=ipci.length-1; j>=0; --j) {
							++ipci[j];
							if (ipci[j] < nrpipc[j].length) {
								lasti = true;
								skip = true;
								break;
							}
							ipci[j] = 0;
						}
					}

					if (skip) {
						if (CleanArgs.doVerbose())
							CleanArgs.verbose ("PIPC incremented, skip IPC increment");
						continue;
					}

					if (CleanArgs.doVerbose())
						CleanArgs.verbose ("Add +1 to IPC");
					lasti = false;

					// Full-pair digits advance the same way; once they all wrap, lasti stays false
					// and the loop ends. With no pairs of either kind exactly one combination is
					// processed.
					if (ipcis.length>0) {
						for (int i2 = ipcis.length-1;  i2>=0; --i2) {
							++ipcis[i2];

							if (ipcis[i2] < nripc[i2].length) {
								lasti=true;
								break;
							}

							ipcis[i2] = 0;
						}						
					}
				}// without same atom positions
			}// for flipct
		return 1;
	}
	
	
	/**
	 * Fuses the next conformer pair of the two sub-builds and registers the fused conformers.
	 */
	int invokeFuse2 (int pi, BuildCommandBase.BuildEffort effort) {
		
		if (CleanArgs.doVerbose())
			CleanArgs.verbose ("invokeFuse()");

        // Pending planar axes are expanded first and reported as success without fetching a new
        // pair.
        if (planarAxes!=null && planarAxes.size()>0) {
			if (CleanArgs.doVerbose())
		        CleanArgs.verbose ("Report allplanars");
    		reportAllPlanars();
			
			return 1;
        }

        debugPrintout debug = CleanArgs.getDebug();
		if (debug!=null) {
			debug.incLevel("invokeFuse()");
		}
		
		// One-element holders let nextConformer2 return both arrays.
		double[][][] c1holder = new double[1][][];
		double[][][] c2holder = new double[1][][];

		if (debug!=null)
			debug.println ("Invoke nextConformer()");
		// No new conformer pair means failure (2); a cancelled child build also ends here as
		// failure.
		if (nextConformer2 (c1holder, c2holder, effort)==false) {
			if (CleanArgs.doVerbose())
				CleanArgs.verbose ("nextConformer() failed", "return from invokeFuse() with FAIL state");
			if (debug!=null)
				debug.decLevel();

			return 2;
		}
		
		if (CleanArgs.doVerbose())
			CleanArgs.verbose ("nextConformer() returned");


		if (debug!=null) {
			leftCommand.getFragment().getFragMol().place3DApplet("c1", c1holder[0]);
			rightCommand.getFragment().getFragMol().place3DApplet("c2", c2holder[0]);
		}
		
		// initialize fuse
		if (fuseInvolvedAtoms == null || fuse == null) {
			fuse = (BuildSequence.BuildFuse) getBuild();
			fuseInvolvedAtoms = fuse.getFuseInvolvedAtoms();

		}

		// Descriptors are built once, on the first call that obtained a conformer pair; a null
		// leftMapping marks them as missing.
		if (leftMapping==null) {
			initDescriptors();
		}

		if (CleanArgs.doVerbose())
			CleanArgs.verbose("Look fo HP autoisomorphs");

		// The bits flag HP permutation indexes that are autoisomorphic for the current conformer;
		// fuseConformers skips permutation pairs using them.
		BitSet id1 = leftMapping.findAutoisomorphs(leftCommand.getFragment().getFragMol(), c1holder[0]);
		BitSet id2 = rightMapping.findAutoisomorphs(rightCommand.getFragment().getFragMol(), c2holder[0]);

		if (CleanArgs.doVerbose()) {
			CleanArgs.verbose("Autoisomorphs in 1: "+U.sel(U.collectSets(id1)));
			CleanArgs.verbose("Autoisomorphs in 2: "+U.sel(U.collectSets(id2)));
		}

		// The HP getters run in this order because the InLeft and InRight getters read the
		// commonHPAtoms field. More than two common HP atoms select the two-step strategy first.
		int strategy = FUSESTRATEGY_ONESTEP;
		getCommonHPAtoms();
		getCommonHPAtomsInLeft();
		getCommonHPAtomsInRight();

		if (commonHPAtoms.length > 2) {
			if (CleanArgs.doVerbose())
				CleanArgs.verbose ("Use two step fuse strategy");
			strategy = FUSESTRATEGY_TWOSTEPFUSINGONLY;
		}

		// weight of the fuse atoms, larger if fused on 1 atom
		double selw = 1;
		// A single fuse atom gets weight 100 in the final fit, otherwise 1.
		if (fuse.getFuseAtoms().length == 1) {
			if (CleanArgs.doVerbose())
				CleanArgs.verbose ("1 fuse atom"); 
			selw = 100;
		}

        Vector results = new Vector();
		Vector woresults = null;

		if (CleanArgs.doVerbose())
			CleanArgs.verbose ("Invoke fuseConformers, strat="+strategy);
		fuseConformers (c1holder[0], c2holder[0], results, id1, id2, strategy, false, selw, effort);
		// V.hasMinSep with 0.2 decides whether the results are acceptable; a failing two-step run
		// is discarded and repeated with one-step filtering.
		boolean hasMinSep =(V.hasMinSep(results, 0.2));
		if (CleanArgs.doVerbose())
			CleanArgs.verbose ("Returned. HasMinSep: "+hasMinSep);
		if (strategy != FUSESTRATEGY_ONESTEP ) {
			if (!hasMinSep) {
				strategy = FUSESTRATEGY_ONESTEP;
				results.removeAllElements();

				if (CleanArgs.doVerbose())
					CleanArgs.verbose ("New invoke using ONESTEP");
				fuseConformers (c1holder[0], c2holder[0], results, id1, id2, strategy, false, selw, effort);
				hasMinSep =(V.hasMinSep(results, 0.2));
				if (CleanArgs.doVerbose())
					CleanArgs.verbose ("Returned. HasMinSep: "+hasMinSep);
			}
		}

		// If the results are still not acceptable, a run with bent fuse regions fills woresults;
		// those conformers are registered with setOptimizationRequired alongside the plain
		// results.
		if (!hasMinSep) {
			if (CleanArgs.doVerbose()) {
				CleanArgs.verbose ("Invoke onestep with fr bending");
			}
			if (woresults == null)
				woresults = new Vector();

			fuseConformers (c1holder[0], c2holder[0], woresults, id1, id2, strategy, true, selw, effort);
			hasMinSep =(V.hasMinSep(results, 0.2));
			
			if (CleanArgs.doVerbose())
				CleanArgs.verbose ("Returned. HasMinSep: "+hasMinSep);
		}

		if (CleanArgs.doVerbose())
			CleanArgs.verbose("Check for planar fuse regions");

		// fuse common atoms must be in same plane
		if (((BuildSequence.BuildFuse)getBuild()).getFuseAtoms().length >= 2) {
			// With two or more fuse atoms every result is tested for planarity of its common atoms
			// with tolerance 0.3. Only if all pass are the principal axes of their fuse atoms
			// stored and expanded by reportAllPlanars; the first non-planar result discards the
			// collected axes.
			Vector planarRes = null;

			// check planarity of all conformers
			int[] commonsInFused = getBuild().getAtomsInv(commonAtoms);
			if (CleanArgs.doVerbose())
				CleanArgs.verbose("CommonsInFused: "+U.sel(commonsInFused));
			for (int i=0; i<results.size(); ++i) {
				StringBuffer sb = null;
				if (CleanArgs.doVerbose())
					sb = new StringBuffer();

				Drawer drawer = null;
				if (debug!=null)
					drawer = new Drawer();

				boolean planarf = (V.isPlanar(0.3, (double[][]) results.get(i), commonsInFused, sb, drawer));

                if (sb!=null)
                    CleanArgs.verbose("planar: "+planarf, sb.toString());
				if (drawer!=null)
					drawer.placeApplet(debug, "Planar check");

                if (!planarf) {
                    if (CleanArgs.doVerbose())
                        CleanArgs.verbose ("Not all planar");

                    planarRes = null;
					break;	
				}
				
				// add to planar axes list
				PrincipalAxes pa = new PrincipalAxes((double[][]) results.get(i), fuseAtomsInFused);
				if (debug!=null)
					pa.printout(debug, "PA for planar hack ");

				if (planarRes==null)
					planarRes = new Vector();
				
				planarRes.add(pa);
			}

			if (planarRes!=null) {
				// append or init the new
				if (this.planarAxes==null)
					this.planarAxes = new Vector();
				for (int i=0; i<planarRes.size(); ++i) {
					this.planarAxes.add(planarRes.get(i));
				}

				// process them all
				reportAllPlanars ();
			}
		} else
			if (CleanArgs.doVerbose())
				CleanArgs.verbose("<2 fuse atoms, no planar hack");

		// All plain results are registered; the planar expansion adds twisted copies without
		// replacing them.
		if (results!=null) {
			for (int i=0; i<results.size(); ++i) {
				double[][] c2 = (double[][]) results.get(i);
				FragmentConformer newfc	= new FragmentConformer(getFragment(), c2);
				registerConformer(newfc);
			}
		}

		// Bent-region results are registered with a request for later optimization.
		if (woresults!=null) {
			for (int i=0; i<woresults.size(); ++i) {
				double[][] c2 = (double[][]) woresults.get(i);
				FragmentConformer newfc = new FragmentConformer(getFragment(), c2);
				newfc.setOptimizationRequired();
				registerConformer(newfc);
			}
		}


		if (debug!=null)
			debug.decLevel();
		return 1;
	}
    /**
     * Process all possible case of twisting at either side.
     */
    void reportAllPlanars () {
        // For each stored planar result two twisted copies are registered. One twists the
        // left-only atoms by +15 degrees and the right-only atoms by -15 degrees around the
        // principal axes; the other uses the opposite signs. Each copy is marked
        // setOptimizationRequired, and the list is emptied afterwards so each axis is reported
        // once.
        debugPrintout debug = CleanArgs.getDebug();

        // Left-only atoms are the left atoms minus fuse atoms minus left anchors that are plain
        // atoms on the right, in fused indexing; right-only atoms are built the same way.
        int[] frag1nc = U.remove(U.remove(leftCommand.getBuild().getAtoms(), fuseAtoms), leftAnchorsInRight);
        int[] frag1nci = getBuild().getAtomsInv(frag1nc);
        
        int[] frag2nc = U.remove(U.remove(rightCommand.getBuild().getAtoms(), fuseAtoms), rightAnchorsInLeft);
        int[] frag2nci = getBuild().getAtomsInv(frag2nc);

        if (CleanArgs.doVerbose())
            CleanArgs.verbose ("f1nc: "+U.sel(frag1nci)+" f2nc: "+U.sel(frag2nci)+" hp1and2: "+U.sel(commonHPAtoms)+" fuseAtoms: "+fuseAtoms);

        // 15 degrees
        double angle = 0.2617993877991494;

        for (int i=0; i<planarAxes.size(); ++i) {
            PrincipalAxes pa = (PrincipalAxes) planarAxes.get(i);
            double[][] allc = pa.getAllC();

            // Only cases 2 and 3 are reached by this loop.
            for (int arg=2; arg<4; ++arg) {
                // Each variant starts from a fresh clone of the result's coordinates from getAllC.
                double[][] mc = U.clone(allc);
                Drawer dr = null;

                switch (arg) {
                    case 0:
                        throw new UnsupportedOperationException ();
                    case 1:
                        throw new UnsupportedOperationException ();
                    case 2:
                        if (debug!=null)
                            dr = new Drawer();
                        pa.twist(mc, frag1nci, angle, dr);
                        if (debug!=null)
                            dr.placeApplet(debug, "twist1");
                        if (debug!=null)
                            dr = new Drawer();
                        pa.twist(mc, frag2nci, -angle, dr);
                        if (debug!=null)
                            dr.placeApplet(debug, "twist2");
                        break;
                    case 3:
                        if (debug!=null)
                            dr = new Drawer();
                        pa.twist(mc, frag1nci, -angle, dr);
                        if (debug!=null)
                            dr.placeApplet(debug, "twist3");
                        if (debug!=null)
                            dr = new Drawer();
                        pa.twist(mc, frag2nci, angle, dr);
                        if (debug!=null)
                            dr.placeApplet(debug, "twist4");
                        break;
                    default:
                        break;
                }

                if (debug!=null)
                    this.getFragment().getFragMol().place3DApplet("Transformed", mc);
                FragmentConformer newCon = new FragmentConformer(getFragment(), mc);
                newCon.setOptimizationRequired();
                registerConformer (newCon);
            }
        }

        // Emptying the list keeps invokeFuse2 from expanding the same axes again.
        planarAxes.removeAllElements();    
    }
}
