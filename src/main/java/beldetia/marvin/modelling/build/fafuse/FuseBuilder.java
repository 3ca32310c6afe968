/*
 * Builds 3D coordinates for a molecule by replaying a fuse command sequence that places atoms step
 * by step onto a growing set of conformers kept in a FragmentStore, and exposes the resulting
 * conformer coordinates and energies. makeCoords2 is the entry point: it settles empty and
 * one-atom molecules directly and otherwise calls buildCoordinates. For each command,
 * buildCoordinates seeds the store with an atom pair, or attaches one atom to an existing
 * fragment. The attachment runs triangulation, in-space placement and RICT, then scores, sorts,
 * selects, optionally optimizes and merges the candidates. The command sequence is cached in a
 * field and reused by later calls, while lastResult, coordinates, energies and maxConfCountReached
 * are rewritten by every run. CleanPreferences hands out CleanParams with a growing conformer
 * count until its ceiling is reached.
 */
package beldetia.marvin.modelling.build.fafuse;

import beldetia.calculations.clean.Clean3D;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.debug.CleanDebug;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.struc.myMoleculeConstants;
import beldetia.marvin.modelling.util.ProgressMonitor;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modelling.util.U;

public class FuseBuilder {
	
	/**
	 * Result codes returned by makeCoords2 and buildCoordinates and also kept in lastResult;
	 * lastResult holds 0 until a run has finished, and makeCoords2 resets it to 0 at its start.
	 */
	public static final int MAKECOORDS_OK=1;
	public static final int MAKECOORDS_FAILED=2;
	public static final int MAKECOORDS_CANCELLED=3;
	
	/**
	 * The molecule being built; its atom count a drives the special cases in makeCoords2, and its
	 * coord array receives conformer 0 after a successful build.
	 */
	myMolecule molecule=null;
	
	/**
	 * Passed on to the command sequence and later asked for phantom atoms before optimization, so
	 * it must be non-null whenever an optimization is reached.
	 */
	StereoCriteriaList stereoCriteria=null;
	
	int lastResult=0;
	
	/**
	 * Indexed as [conformer][atom][xyz] and filled from the fragment store after a successful
	 * build; it stays null after an empty molecule or before any build, and the getters then throw
	 * NullPointerException.
	 */
	double coordinates[][][]=null;
	double energies[]=null;
	
	/**
	 * Set when the energy-window count in an atom-to-fragment step has already exceeded the step's
	 * conformer limit; it is cleared at the start of each buildCoordinates run and never cleared
	 * within a run.
	 */
	private boolean maxConfCountReached=false;		
	
	// override optimization limit
	
	private boolean optimizationLimitOverridden=false;
	/**
	 * The -1 here is never used as a limit by itself; only the flag above decides whether this
	 * value replaces the table limit.
	 */
	private double overridenOptimizationLimit=-1.0;
	
	/**
	 * After this call, every force-field optimization in later builds uses this limit instead of
	 * the CleanArgs table entry, and no method clears the flag again.
	 */
	public void setOverridenOptimizationLimit(double overridenOptimizationLimit) {
		this.optimizationLimitOverridden=true;
		this.overridenOptimizationLimit = overridenOptimizationLimit;
	}
	
	public double[] getEnergies() {
		return energies;
	}
	
	public double[][][] getCoordinates() {
		return coordinates;
	}

	/**
	 * number is a conformer index into coordinates, so it must be below getConfCount().
	 */
	public double[][] getCoordinates(int number) {
		return coordinates[number];
	}
	
	/**
	 * molecule.a is the atom count everywhere in this class: makeCoords2 branches on 0 and 1, and
	 * the final copy loop runs to it.
	 */
	public int getAtomCount() {
		return molecule.a;
	}
	
	/**
	 * The conformer count equals the length of the first dimension of coordinates, which is 1 for
	 * a one-atom molecule.
	 */
	public int getConfCount() {
		return coordinates.length;
	}
	
	/**
	 * Holds the ladder of conformer counts used by iterateActualParam: a start value, a
	 * multiplication factor and a ceiling.
	 */
	public static class CleanPreferences {
		// initial confcount to be kept
		int initConfCount=CleanArgs.OPT_FUSEBUILD_DEFAULT_INIT_CONFCOUNT;
		// confcount factor
		int confCountFactor=3;
		// max confcount
		int maxConfCount=CleanArgs.OPT_FUSEBUILD_DEFAULT_MAX_CONFCOUNT;
		
		public CleanPreferences(){			
		}

		/**
		 * Returns the next CleanParams with all four multiplicities set to one count. The first
		 * call clamps the start value into [minimalConfCount, maxConfCount]. Later calls multiply
		 * the previous maximum by the factor and clamp the same way, and they return null once the
		 * previous maximum has already reached the ceiling. Example with start 5, factor 3 and
		 * ceiling 50: 5, 15, 45, 50, then null. The ceiling is applied last, so it wins when
		 * minimalConfCount is above it.
		 */
		public CleanParams iterateActualParam(CleanParams prevParams,int minimalConfCount){
			CleanParams result=null;
			if(prevParams==null) {
				result=new CleanParams();
				int confCount=initConfCount;
				if(confCount<minimalConfCount) confCount=minimalConfCount;
				if(confCount>=maxConfCount) confCount=maxConfCount;
				// maxing all confcount
				result.setAllConfCount(confCount);
			} else {
				// increase confcount
				int prevMaxConf=prevParams.getMaxConfCount();
				// Returning null here is the only stop signal, so a previous value at or above the
				// ceiling ends the sequence.
				if(prevMaxConf>=maxConfCount) return null;
				int confCount=prevMaxConf*confCountFactor;
				if(confCount<minimalConfCount) confCount=minimalConfCount;
				if(confCount>=maxConfCount) confCount=maxConfCount;
				result=new CleanParams();
				// maxing all confcount
				result.setAllConfCount(confCount);
			}
			return result;
		}
	}
	
	/** CleanParams stores the conformer multiplicities used by the fuse build
	    and whether stereo NOK results are accepted.
	 **/
	public static class CleanParams implements Cloneable {
		
		/**
		 * Read by buildCoordinates: MAX sizes the fragment store, CHAIN limits selection for
		 * command flags 1 and 4, and RING or RINGBEFORECLOSE limits selection for flags 2, 3 and
		 * 5.
		 */
		public int OPT_CP_FRAGMULTI_MAX=50;
		public int OPT_CP_FRAGMULTI_RINGBEFORECLOSE=50;
		public int OPT_CP_FRAGMULTI_RING=50;
		public int OPT_CP_FRAGMULTI_CHAIN=20;
		
		/**
		 * When true, the build does not fail if no candidate is stereo-correct. Stereo-NOK
		 * candidates are not clipped after optimization, the last-step proximity clip is skipped,
		 * and the final bond-length check is skipped.
		 */
		public boolean ACCEPT_STEREO_NOK=false;
		
		/**
		 * Setting all four to the same value keeps getMaxConfCount, which reads only MAX,
		 * representative of the whole object.
		 */
		public void setAllConfCount(int confCount) {
			OPT_CP_FRAGMULTI_CHAIN=confCount;
			OPT_CP_FRAGMULTI_MAX=confCount;
			OPT_CP_FRAGMULTI_RING=confCount;
			OPT_CP_FRAGMULTI_RINGBEFORECLOSE=confCount;
		}
		
		public int getMaxConfCount() {
			return OPT_CP_FRAGMULTI_MAX;
		}
		
		/**
		 * Object.clone gives a field-by-field copy; since every field is a primitive, the copy
		 * changes independently of the source.
		 */
		@Override
		public Object clone() {
			try {
				return super.clone();
			} catch(Exception e){ 
				return null;
			}
		}
		
		public void printout(debugPrintout dp) {
			dp.printB("CleanParams:");
			dp.println("FRAGMULTI CHAIN: "+OPT_CP_FRAGMULTI_CHAIN);
			dp.println("FRAGMULTI RING: "+OPT_CP_FRAGMULTI_RING);
			dp.println("FRAGMULTI RING before close: "+OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
			dp.println("Accept stereo NOK: "+ACCEPT_STEREO_NOK);
		}
	}
	
	/**
	 * Only stores the references; nothing is computed until makeCoords2 is called.
	 */
	public FuseBuilder(myMolecule mc,StereoCriteriaList stereo) {
		molecule=mc;
		stereoCriteria=stereo;
	}
	
	public int getLastResult() {
		return lastResult;
	}
	
	/**
	 * Times the whole call with the optional stopwatch in settings and returns one of the
	 * MAKECOORDS codes, which is also left in lastResult. conformerAnal keeps more than one
	 * conformer on the last fuse step and selects the conformer-analysis optimization limit.
	 */
	public int makeCoords2(FuseBuilder.CleanParams cleanparams,ProgressMonitor monitor,CleanSettings settings, boolean conformerAnal){
		if(settings.OPT_stopper_Fusebuilder_makecoords!=null) {
			settings.OPT_stopper_Fusebuilder_makecoords.start();
		}
		lastResult=0;
		int result=0;
		// An empty molecule succeeds with null coordinates and energies, so getConfCount and
		// getCoordinates throw afterwards.
		if(molecule.a==0) {
			if(CleanArgs.doVerbose()) CleanArgs.verbose("Empty structure");
			lastResult=FuseBuilder.MAKECOORDS_OK;
			coordinates=null;
			energies=null;
			result=FuseBuilder.MAKECOORDS_OK;
		} else if(molecule.a==1) {
			if(CleanArgs.doVerbose()) CleanArgs.verbose("One-atom structure");
			molecule.coord[0][0]=0.0;
			molecule.coord[0][1]=0.0;
			molecule.coord[0][2]=0.0;
			lastResult=FuseBuilder.MAKECOORDS_OK;
			coordinates=new double[1][1][3];
			energies=new double[1];
			result=FuseBuilder.MAKECOORDS_OK;
		} else {
			if(CleanArgs.doVerbose()) CleanArgs.verboseInc("Entering method makeCoords2_0()");			
			result=buildCoordinates(cleanparams,monitor,settings,conformerAnal);
			if(CleanArgs.doVerbose()) CleanArgs.verboseDec("Method makeCoords2_0() returned with "+result);
			lastResult=result;
		}
		if(settings.OPT_stopper_Fusebuilder_makecoords!=null) {
			settings.OPT_stopper_Fusebuilder_makecoords.stop();
		}
		return result;
	}
	
	// Model building

	FuseCommandSequence commandSequence=null;
	
	/**
	 * Replays the fuse commands in order. OP_Type -1 seeds a conformer with two bonded atoms, -2
	 * attaches one atom to a fragment and selects surviving conformers, and -3 only prints debug
	 * output. After all commands it checks bond lengths and copies the store into coordinates,
	 * energies and molecule.coord. Cancellation is polled between phases and returns
	 * MAKECOORDS_CANCELLED at once, leaving the fields of the last completed run in place.
	 */
	int buildCoordinates(FuseBuilder.CleanParams cleanparams,ProgressMonitor monitor,CleanSettings settings,boolean conformerAnal) {
		
		// Retrieving default debug
		debugPrintout debug=CleanArgs.getDebug();
		
		// Cleared here so that the flag describes only this run.
		maxConfCountReached=false;
		
		// test for cancelation
		SimpleCanceller canceller=settings.getCanceller();
		// Checked before any allocation so that a run cancelled early does no work.
		if(canceller!=null && canceller.isCancelled()) {
			lastResult=MAKECOORDS_CANCELLED;
			return MAKECOORDS_CANCELLED;
		}		
		
		if(debug!=null && debug.getWillPrint()) {
			debug.incLevel("Parameters");
			cleanparams.printout(debug);
			debug.decLevel();
			debug.println("doConfAnal="+conformerAnal);
			if(stereoCriteria!=null) {
				stereoCriteria.printout(debug,molecule);
			} else {
				debug.println("Stereo = null");
			}
		}
		
		// Creating the FuseCommandSequence
		if(commandSequence==null) {
			if(CleanArgs.doVerbose()) CleanArgs.verbose("Construct FuseCommandSequence");
			// The sequence is built only on the first call on this builder and reused afterwards;
			// it is built from the molecule and stereo criteria given to the constructor.
			commandSequence=new FuseCommandSequence(
				molecule,stereoCriteria,
				debug,
				3);
		}
	
		if(debug!=null && debug.getWillPrint()) {
			debug.incLevel("Given molecule");
				molecule.printout(debug);
			debug.decLevel();
			debug.incLevel("Generated sequence:");
				commandSequence.printout(debug);
			debug.decLevel();
		}
		
		if(canceller!=null && canceller.isCancelled()) {
			lastResult=MAKECOORDS_CANCELLED;
			return MAKECOORDS_CANCELLED;
		}

		
		// Constructing the FragmentStore
		if(CleanArgs.doVerbose()) CleanArgs.verbose("Construct FragmentStore for "+cleanparams.OPT_CP_FRAGMULTI_MAX);
		// The fragment store holds the growing conformers; its multiplicity comes from
		// OPT_CP_FRAGMULTI_MAX, and it is created fresh on every run, unlike the command sequence.
		FragmentStore fragStore=new FragmentStore(
										commandSequence,
										cleanparams.OPT_CP_FRAGMULTI_MAX);
		if(debug!=null && debug.getWillPrint()) {
			debug.printBC("Start fusing");
		}	
		if(CleanArgs.doVerbose()) CleanArgs.verbose("Start fusing");
		if(monitor!=null) {
			// The monitor counts fuse commands: it is initialised to the command total and
			// advanced to fuseI+1 after each step.
			monitor.init(commandSequence.cmds);
			monitor.set(0);
		}
		
		// MAIN Program cycle
		//  Here the fuse main operations processed one-by-one
		if(!Clean3D.OPT_DEBUG_SKIPBUILD) {
		// Each iteration handles one command; steps must run in sequence order because every step
		// places atoms relative to atoms already placed in the store.
		for(int fuseI=0;fuseI<commandSequence.cmds;fuseI++) {
			if(CleanArgs.doVerbose()) CleanArgs.verbose("Fuse step "+fuseI);
			String dmoleculez="";
			long startTime=System.currentTimeMillis();
			
			if(canceller!=null && canceller.isCancelled()) {
				lastResult=MAKECOORDS_CANCELLED;
				return MAKECOORDS_CANCELLED;
			}
			
			if(debug!=null && debug.getWillPrint()) {
				debug.printHR();
			}
			
			// A-A merger goes with a separated procedure
			if(commandSequence.OP_Type[fuseI]==-1) {
				// Atom-pair steps put the first two atoms into conformer 0 of the store.
				fuseAtomPair(commandSequence,fragStore,debug,fuseI);
			}
			
			// atom to fragment fuse
			if(commandSequence.OP_Type[fuseI]==-2) {
				// OP1_Ref is the atom being added and OP2_Ref names the fragment command it is
				// fused to; commandSequence.getAtomsForCommand turns the latter into atom indices.
				int fuseNo=commandSequence.OP1_Ref[fuseI];
				int fragNo=commandSequence.OP2_Ref[fuseI];
				int tracerFragNo=0;
				int traceParentID=0;
				if(CleanArgs.cltracer!=null) {
					traceParentID=CleanArgs.cltracer.getNodeID();
					tracerFragNo=Tracer.getNewIntID();
					CleanArgs.cltracer.incDetail(5,tracerFragNo);
					debug=CleanArgs.getDebug();
				}
				// 1) Creating the Whislist
				if(debug!=null && debug.getWillPrint()) {	
					debug.println("Fuse atom "+fuseNo);	
					debug.println("To fragment "+fragNo);	
					debug.printHR();	
					debug.println("<CENTER><B>Initialization</B></CENTER>");	
				}
				if(debug!=null && debug.getWillPrint()) {
					debug.incLevel("Generate wishlists info");
				}	
				// The wish list is built against the current store state, so it must be created
				// after the previous step's merge and before the fuse store below.
				WishList wishlist=new WishList(molecule,fuseNo,fragNo,fragStore,debug);
				wishlist.saveParticipants();
				if(debug!=null && debug.getWillPrint()) {
					debug.decLevel();
				}
				
				int rictCount=0;
				int newdCount=0;
				int optCount=0;
				
				if(debug!=null && debug.getWillPrint()) {
					debug.incLevel("Whistlist generated:");
						wishlist.printout();
					debug.decLevel();
				}
				if(canceller!=null && canceller.isCancelled()) {
					lastResult=MAKECOORDS_CANCELLED;
					return MAKECOORDS_CANCELLED;
				}
				
				// 2) Fragmentatomfusestore creation
				FragmentAtomFuseStore fafStore = new FragmentAtomFuseStore(
						fragStore,commandSequence,wishlist,fuseNo,fragNo,fragStore.multi*12);
										
				// This fragment is later used for the force-field energy and stereo check of every
				// candidate, and as the base for the phantom-atom fragment.
				Fragment fragment=fafStore.getFragment(stereoCriteria,settings);
				
				int v[]=commandSequence.getAtomsForCommand(fragNo);
				FuseStep fuseStep=new FuseStep(molecule,v,fuseNo);
				fuseStep.setBaseFragmentCoordinates(fragStore.getCoordinateArray(v));
				if(debug!=null && debug.getWillPrint()) {
					fuseStep.getBaseFrag(settings).placeApplet("Base fragment 2D");
					fuseStep.getBaseFrag(settings).getFragMol().place3DApplets("Base Fragment 3D", fuseStep.getBaseFragmentCoordinates(),null);
				}	
		
				// Checking Hin2/3 hack...
				boolean hin2Hack=false;
				boolean hin3Hack=false;
				
				if(debug!=null) debug.incLevel("Look for Hin2/3 hack");
				  // Detects a terminal hydrogen on an atom with two or three terminal hydrogens.
				  // The neighbor's terminal hydrogens whose bond has bit 1 of bdesc set are
				  // counted, including fuseNo itself. Example: a methyl carbon with three such
				  // hydrogens and one heavy neighbor has 4 neighbors, giving hcount 3 and
				  // hin3Hack; a CH2 gives hcount 2 and hin2Hack.
				  if(molecule.anum[fuseNo]==1 && molecule.ctab[fuseNo].length==1) {
					if(debug!=null) debug.println("This is an H atom with 1 neighbor");
					int hcount=0;
					int lastAtom=molecule.ctab[fuseNo][0];
					for(int i=0;i<molecule.ctab[lastAtom].length;i++) { 
						// counting the terminal hydrogens of the neighbor with bond flag 1
						if(molecule.anum[molecule.ctab[lastAtom][i]]==1 && molecule.ctab[molecule.ctab[lastAtom][i]].length==1) {
							// blist runs parallel to ctab, so blist[lastAtom][i] is the bond to
							// the i-th neighbor.
							if((molecule.bdesc[molecule.blist[lastAtom][i]] & 1)!=0) {
								hcount++;
							}
						}
					}
					if(debug!=null) debug.println("Hcount="+hcount);
					if(hcount==2) hin2Hack=true;
					if(hcount==3 && molecule.ctab[lastAtom].length==4) hin3Hack=true;
				
				  }
				if(debug!=null) debug.decLevel();
				
				// Initializing the store...
				fafStore.initStore(hin2Hack,hin3Hack);
				
				//Bridging...
				if(commandSequence.OP_Flags[fuseI]==3) {
					boolean OK_briding=true;

					// bridging is accepted only if the atom is in no ring smaller than 5
					for(int i=0;i<commandSequence.mol.atomToRing[fuseNo].length;i++) {
						if(commandSequence.mol.SSSR[commandSequence.mol.atomToRing[fuseNo][i]].length<5) OK_briding=false;
					}
					
					if(OK_briding) {
						if(debug!=null && debug.getWillPrint()) {
							debug.incLevel("Make wish group:");
						}
						wishlist.groupByTarget(debug,fafStore);
						if(debug!=null && debug.getWillPrint()) {
							debug.decLevel();
							debug.incLevel("Wishlist after");
							wishlist.printout();
							debug.decLevel();
						}
					}
				}
				
				// -----------------------
				// Let's start the generation process
				// ---------------------------
				
				if(CleanArgs.cltracer!=null) {
					// When tracing is active, the debug printer is switched to the tracer's
					// printer for the placement rounds.
					CleanArgs.cltracer.changeTaskID(6);
					debug=CleanArgs.cltracer.getDebug();
				}
				
				if(debug!=null && debug.getWillPrint()) {
					debug.printHR();
					// Printout for the first step: the triangulations
					debug.println("<CENTER><B>Start atom placement</B></CENTER>");
					debug.printBC("ROUND I: triangulations (and in-space place)");	
					debug.Tstart();
					debug.Trow();
					debug.TprintBC("#");
					debug.TprintBC("Conf");
					debug.TprintBC("Ready");
					debug.TprintBC("Optreq");
					debug.TprintBC("Fin.");
				}	
				
				// Round 1 of triangulations
				for(int j=0;j<fafStore.getSize();j++) {
					
					if(canceller!=null && canceller.isCancelled()) {
						lastResult=MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}
					if(debug!=null && debug.getWillPrint()) {
						debug.Trow();
					}
					
					FragmentAtomFuseItem fafItem=fafStore.get(j);
					
					if(debug!=null && debug.getWillPrint()) {
						debug.TprintBC(""+j);
						debug.print("<TD><CENTER>");
						debug.incLevel(""+fafItem.confNo);
						debug.print("</CENTER></TD>");
					}
					
					if(debug!=null && debug.getWillPrint()) {
						debug.println("<CENTER><B>Start triangulation</B></CENTER>");
					}
					
					// triangulation...
					fafItem.doTriangulation(wishlist,fafStore,debug);
					
					// in-space placement
					fafItem.doInSpacePlacement(fafStore,wishlist,debug);
					
					if(debug!=null && debug.getWillPrint()) {
						debug.decLevel();
					}
					
					if(debug!=null && debug.getWillPrint()) {
						debug.TprintC(""+fafItem.getReady());
					}
					
					if(fafItem.getReady()) {
						if(debug!=null && debug.getWillPrint()) {
							debug.TprintBC(""+fafStore.getLastFinal().isOptRequired());
						}
						FragmentAtomFinalItem finalI=fafStore.getLastFinal();
						if(debug!=null && debug.getWillPrint()) {
							debug.print("<TD><CENTER>");
						}
						if(debug!=null && debug.getWillPrint()) {							
							debug.incLevel(""+(fafStore.getFinalSize()-1));
						}
						if(debug!=null && debug.getWillPrint()) {							
							finalI.printout(debug);
						}
						if(debug!=null && debug.getWillPrint()) {							
							debug.decLevel();
						}
						if(debug!=null && debug.getWillPrint()) {
							debug.print("</CENTER></TD>");
						}
					} else {
						if(debug!=null && debug.getWillPrint()) {
							debug.TprintBC("");
						}
						if(debug!=null && debug.getWillPrint()) {
							debug.TprintBC("");
						}
					}
					
				}
				
				if(debug!=null && debug.getWillPrint()) {
					debug.Tstop();
				}
				
				// Round II.: mres placement in space
				if(debug!=null && debug.getWillPrint()) 
					debug.printBC("ROUND II: Place +/- mres in space");
				// Round II touches only items still not ready after round I.
				for(int i=0;i<fafStore.getSize();i++) {
					FragmentAtomFuseItem fafItem=fafStore.get(i);
					if(!fafItem.getReady()) {
						if(debug!=null && debug.getWillPrint()) 
							debug.incLevel("Step: "+i);
						fafItem.placeMresInSpace(fafStore,debug);
						if(debug!=null && debug.getWillPrint()) 
							debug.decLevel();
					}
				}
				
				// Round II-2: RICT!
				if(debug!=null && debug.getWillPrint()) 
					debug.printBC("ROUND II-2: try RICT finalization");

				// Creating a list
				if(debug!=null && debug.getWillPrint()) debug.printB("Create list");
				// The RICT list is filled with RMSDs and sorted, so RICT is tried in the order
				// sortByRMSD leaves it.
				FragmentAtomFuseItem.RICTdescList rictList=
					new FragmentAtomFuseItem.RICTdescList(fafStore);
				// filling it with RMSDs
				rictList.fillRMSDs(fafStore,wishlist,fragStore);
				// Ordering according to the RMSDs
				rictList.sortByRMSD();
				if(debug!=null && debug.getWillPrint()){
					debug.incLevel("RICT list");
						rictList.printout(debug);
					debug.decLevel();
				}
				
				if(debug!=null && debug.getWillPrint()){
					debug.incLevel("RICT list after clip");
						rictList.printout(debug);
					debug.decLevel();
				}
				
				if(debug!=null && debug.getWillPrint()) {
					debug.printBC("ROUND II-2: try RICT finalization");
					debug.Tstart();
					debug.Trow();
					debug.TprintBC("A#");
					debug.TprintBC("Conf");
					debug.TprintBC("Success");
				}
				
				// Only the first valids list entries are tried; items that are already ready are
				// skipped, and rictCount counts the items that RICT made ready.
				for(int i=0;i<rictList.valids;i++) {

					if(canceller!=null && canceller.isCancelled()) {
						lastResult=MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}
					
					int j=rictList.it[i].a;
					FragmentAtomFuseItem fafItem=fafStore.get(j);
					if(!fafItem.getReady()) {
						if(debug!=null && debug.getWillPrint()) {
							debug.Trow();
							debug.TprintBC(""+j);
							debug.TprintBC(""+fafItem.confNo);
							debug.print("<TD><CENTER>");
							debug.incLevel("xxxx");
						}
						int steps=fafItem.doRICT(
												commandSequence,fragStore,fafStore,
												wishlist,debug);
						rictList.it[i].steps=steps;
						if(debug!=null && debug.getWillPrint()) {
							debug.decLevel(""+(fafItem.getReady()?"in "+steps:"-"));
							debug.print("</CENTER></TD>");
						}
						if(fafItem.getReady()) rictCount++;
					}
					
				}
				
				if(debug!=null && debug.getWillPrint()) debug.Tstop();
				
				if(debug!=null && debug.getWillPrint()) {
					debug.incLevel("RICT list after RICTS");
						rictList.printout(debug);
					debug.decLevel();
				}
				
				// ok test			
				if(fafStore.getFinalSize()==0) {
					if(CleanArgs.cltracer!=null) {
						CleanArgs.cltracer.reportError(5,"Makecoords failed");
						CleanArgs.cltracer.decDetail(traceParentID);
						CleanArgs.getDebug();
					}
					lastResult=MAKECOORDS_FAILED;
					return MAKECOORDS_FAILED;
				}
				
				//------
				// Here continues the fuseStep
				
				if(debug!=null && debug.getWillPrint()) debug.println("Atom candidates placed.");
				
				if(CleanArgs.cltracer!=null) {
					CleanArgs.cltracer.changeTaskID(7);
					debug=CleanArgs.getDebug();
				}
				
				if(debug!=null && debug.getWillPrint()) {
					debug.printHR();					
				}

				if(debug!=null && debug.getWillPrint()) {
					debug.printBC("Selection");
					debug.incLevel("Merged candidates");
					for(int j=0;j<fafStore.getFinalSize();j++) {
						debug.incLevel(j+"Merged candidate");
							fafStore.getFinal(j).printout(debug);
						debug.decLevel();
					}
					debug.decLevel();
					fragStore.writeConformersApplet(null,"State of fragment store");
					fafStore.writeFinalConformersApplet(debug,""+fuseNo,"All merged final items");						
				}

				// defining the maxno...
				int maxno=1;
				if(debug!=null && debug.getWillPrint() ) {
					debug.printB("OP flag: "+(commandSequence.OP_Flags[fuseI]));
				}
				switch(commandSequence.OP_Flags[fuseI]) {
					case 1:
					case 4:
						maxno=cleanparams.OPT_CP_FRAGMULTI_CHAIN;
						if(debug!=null && debug.getWillPrint() ) {
							debug.println("Chain multiplicity:"+maxno);
						}
					break;
					
					case 2:
					case 3:
					case 5:
						// handling ring and ringclose
						int nextRingClosePos=-1;
						for(int k=fuseI+1;k<commandSequence.cmds;k++) {
							if(commandSequence.OP_Flags[k]==3) {
								nextRingClosePos=k-fuseI;
								break;
							}
						}
						if(nextRingClosePos>0 && nextRingClosePos<5) 
							maxno=cleanparams.OPT_CP_FRAGMULTI_RINGBEFORECLOSE;
						else
							maxno=cleanparams.OPT_CP_FRAGMULTI_RING;
						if(debug!=null && debug.getWillPrint() ) {
							debug.println("Ring multiplicity:"+maxno+" Next ring close: "+nextRingClosePos);
						}
					break;
					
					default:
					break;				
				}
				
				// ring close look ahead registry
				boolean preferenceFound=false;
				int rings=0;
				int[] parentAtoms=null;					
				double[] bestpreference=null;
				double[] minpreference=null;
				double[] maxpreference=null;
				
				// For each ring through fuseNo this computes a min, best and max wished distance
				// from the new atom to the first already-placed atom along the ring; -1 marks a
				// ring without a preference.
				if(commandSequence.OP_Flags[fuseI]==2 
				|| commandSequence.OP_Flags[fuseI]==3 
				|| commandSequence.OP_Flags[fuseI]==5) {
					if(debug!=null && debug.getWillPrint()) {
						debug.printHR();
						debug.printBC("Ring close look ahead");
					}
					rings=molecule.rings[fuseNo];
					if(debug!=null && debug.getWillPrint()) {
						debug.println("Rings: "+rings);
					}
					parentAtoms=new int[rings];
					int[] steps=new int[rings];
					int[] otherSteps=new int[rings];
					int[] maxMetridAtoms=new int[rings];
					int[] maxMetridDims=new int[rings];
					bestpreference=new double[rings];
					minpreference=new double[rings];
					maxpreference=new double[rings];
					
					if(debug!=null && debug.getWillPrint()) {
						debug.printB("Run through rings");
					}
					
					for(int i=0;i<rings;i++) {
						int ringIndex=molecule.atomToRing[fuseNo][i];
						if(debug!=null && debug.getWillPrint()) {
							debug.println("Ring: "+i+" (SSSR #:"+ringIndex+")");
						}
						// walking forward if the next ring atom is not placed yet
						boolean forward=fafStore.atomToFragmentA[molecule.atomToRingNextP[fuseNo][i]]==-1;
						
						maxMetridAtoms[i]=fuseNo;
						maxMetridDims[i]=commandSequence.ATOM_Ref[maxMetridAtoms[i]];
						
						int[] rNextP=new int[4];
						int nextPCount=0;
						int currentAtom=fuseNo;
						// walking until a placed atom or the starting atom is reached
						do {
							if(nextPCount<rNextP.length) rNextP[nextPCount++]=currentAtom;
							int catno=0;
							while(molecule.atomToRing[currentAtom][catno]!=ringIndex) catno++;
							if(forward) {
								currentAtom=molecule.atomToRingNextP[currentAtom][catno];
							} else {
								currentAtom=molecule.atomToRingPrevP[currentAtom][catno];
							}
							steps[i]++;
							// check if it's a better route
							if(maxMetridDims[i]<commandSequence.ATOM_Ref[currentAtom]) {
								maxMetridAtoms[i]=currentAtom;
								maxMetridDims[i]=commandSequence.ATOM_Ref[maxMetridAtoms[i]];
							}
						} while(fafStore.atomToFragmentA[currentAtom]==-1 && currentAtom!=fuseNo);
						// parentAtoms is the placed ring atom the distance preference will be
						// measured against.
						parentAtoms[i]=currentAtom;
						
						// counting the remaining steps back to the starting atom
						while(currentAtom!=fuseNo) {
							int catno=0;
							while(molecule.atomToRing[currentAtom][catno]!=ringIndex) catno++;
							if(forward) {
								currentAtom=molecule.atomToRingNextP[currentAtom][catno];
							} else {
								currentAtom=molecule.atomToRingPrevP[currentAtom][catno];
							}
							otherSteps[i]++;
						}
						
						// otherSteps 0 means the walk came back to fuseNo without meeting any
						// placed atom, so there is nothing to measure against.
						if(otherSteps[i]==0 || steps[i]==0) {
							if(debug!=null && debug.getWillPrint()) {
								debug.println("No metrid preference");
							}
							maxpreference[i]=-1.0;
							minpreference[i]=-1.0;
							bestpreference[i]=-1.0;
							continue;
						}
						
						// With one step the parent is directly bonded, so the bond itself already
						// fixes the distance.
						if(steps[i]==1) {
							if(debug!=null && debug.getWillPrint()) {
								debug.println("Ring closed, no metrid preference");
							}
							maxpreference[i]=-1.0;
							minpreference[i]=-1.0;
							bestpreference[i]=-1.0;
							continue;
						} 
						
						// With two steps the distance follows from the law of cosines with fi1 as
						// the vertex: d = sqrt(b0²+b1²-2·b0·b1·cos θ). Example: b0=b1=1.54 and
						// θ=109.5° give about 2.515, so the accepted range is 0.7 to 1.3 times
						// that, about 1.761 to 3.270.
						if(steps[i]==2) {
							if(debug!=null && debug.getWillPrint()) {
								debug.println("Bond angle preference");
							}
							int fi0=fuseNo;
							int fi1=maxMetridAtoms[i];
							int fi2=parentAtoms[i];
							if(debug!=null && debug.getWillPrint()) {
								debug.println("   angle: "+fi0+" "+fi1+" "+fi2);
							}
							double blen0=commandSequence.mol.getBlen(fi0,fi1);
							double blen1=commandSequence.mol.getBlen(fi1,fi2);
							double fi=commandSequence.mol.getBangl(fi0,fi1,fi2);
							bestpreference[i]=Math.sqrt(
												M.sqr(blen0)+M.sqr(blen1)
												-2*blen0*blen1*Math.cos(M.deg2rad(fi)));
							minpreference[i]=bestpreference[i]*0.7;
							maxpreference[i]=bestpreference[i]*1.3;
							if(debug!=null && debug.getWillPrint()) {
								debug.println("   params: a0-a1-a2:"+fi0+"-"+fi1+"-"+fi2+" bl1,bl2:"+blen0+","+blen1+" fi:"+fi);
								debug.println("   result: "+minpreference[i]+":"+bestpreference[i]+":"+maxpreference[i]);
							}
							continue;
						}

						// With three steps the 1-4 distance comes from calcTorsion14MD over
						// rNextP[0..2], the parent, three bond lengths and two angles. The minimum
						// shrinks all five by 0.9 at torsion 0. The best uses torsion 60, or 0 in
						// an aromatic ring. The maximum stretches them by 1.1, sets angles above
						// 165 to 180, and uses torsion 180.
						if(steps[i]==3) {
							// ok, we take the torsion preference
							if(debug!=null && debug.getWillPrint()) {
								debug.println("Torsion preference");
							}
							int flast1=rNextP[0];
							int flast2=rNextP[1];
							int flast3=rNextP[2];
							int flast4=parentAtoms[i];
							double o1=commandSequence.mol.getBlen(flast1,flast2);
							double o2=commandSequence.mol.getBlen(flast2,flast3);
							double o3=commandSequence.mol.getBlen(flast3,flast4);
							double o4=commandSequence.mol.getBangl(flast1,flast2,flast3);
							double o5=commandSequence.mol.getBangl(flast2,flast3,flast4);
							minpreference[i]=WishListItem.calcTorsion14MD(
												o1*0.9,o2*0.9,o3*0.9,
												o4*0.9,o5*0.9,0.0);
							
							double dwishtors=60;
							if((commandSequence.mol.ringflags[ringIndex] & myMoleculeConstants.R_AROMATIC)!=0) {
								if(debug!=null && debug.getWillPrint()) {
									debug.println("Aromatic!");
								}
								dwishtors=0;
							}
							
							bestpreference[i]=WishListItem.calcTorsion14MD(
												o1,o2,o3,o4,o5,dwishtors);
							maxpreference[i]=WishListItem.calcTorsion14MD(
												o1*1.1,o2*1.1,o3*1.1,
												(o4>165 ? 180 :o4*1.1),(o5>165 ? 180 :o5*1.1),
												180);
							continue;
						}
						
						// ok in the last step, we use the chord preference
						if(debug!=null && debug.getWillPrint()) {
							debug.println("General chord estimation preference");
						}
						
						// For longer paths, the ring is treated as a regular polygon of
						// N=steps+otherSteps unit sides. best is the chord N·sin(π·steps/N)/π, min
						// is 1.0 and max is 1.3·steps+2. Example: an 8-ring with steps 4 gives
						// best 8/π ≈ 2.546 and max 7.2.
						minpreference[i]=1.0;
						bestpreference[i]=minpreference[i]*(otherSteps[i]+steps[i])
								*Math.sin(Math.PI*steps[i]/(steps[i]+otherSteps[i]))/(Math.PI);
						maxpreference[i]=steps[i]*1.3+2;
						continue;
					}
					
					// Reporting the wished distances/chords for rings
					for(int i=0;i<rings;i++) {
						// preferenceFound turns on the ring-distance scoring in the selection
						// table; it is true when any ring got a best value other than -1.
						if(bestpreference[i]!=-1) {
							preferenceFound=true;
							break;
						}
					}
					
					if(debug!=null && debug.getWillPrint()) {
						debug.Tstart();
						debug.Trow();
						debug.TprintBC(5,"Ring close heuristic");
						debug.Trow();
						debug.TprintBC("#");
						debug.TprintBC("a2");
						debug.TprintBC("npb");
						debug.TprintBC("plb");
						debug.TprintBC("rca");
						debug.TprintBC("rcafc");
						debug.TprintBC("mind");
						debug.TprintBC("bestd");
						debug.TprintBC("maxd");
						for(int i=0;i<rings;i++) {
							debug.Trow();
							debug.Tprint(""+i);
							debug.Tprint(""+parentAtoms[i]);
							debug.Tprint(""+steps[i]);
							debug.Tprint(""+otherSteps[i]);
							debug.Tprint(""+maxMetridAtoms[i]);
							debug.Tprint(""+maxMetridDims[i]);
							debug.Tprint(debugPrintout.formatNumber(minpreference[i]));
							debug.Tprint(debugPrintout.formatNumber(bestpreference[i]));
							debug.Tprint(debugPrintout.formatNumber(maxpreference[i]));
						}
						debug.Tstop();
						debug.printHR();
					}
				}
					
				if(debug!=null && debug.getWillPrint()) {
					debug.printHR();
				}
			
				//	DREIDING energies
				if(debug!=null && debug.getWillPrint()) {
					debug.printB("Init Dreiding energy calculations");
				}
				
				if(debug!=null && debug.getWillPrint()) {
					debug.incLevel("Create molecule fragment");
				}
				
				// molf is built once from the final candidates' coordinates and refilled for each
				// candidate by fillMoleculeFragmentCoordinates.
				double coords[][]=fafStore.getFinalCoordArrayAtoms();
				myMolecule molf=new myMolecule(coords,null,commandSequence.mol,debug);
				
				if(debug!=null && debug.getWillPrint()) {
					debug.decLevel();
				}
				
				if(debug!=null && debug.getWillPrint()) {
					debug.incLevel("Molecule fragment");
					molf.printout(debug);
					debug.decLevel();
				}
				
				if(debug!=null && debug.getWillPrint()) {
					debug.incLevel("Invoke Dreiding constructor");
				}
				
				if(debug!=null && debug.getWillPrint()) {
					debug.decLevel();
				}
				
				if(canceller!=null && canceller.isCancelled()) {
					lastResult=MAKECOORDS_CANCELLED;
					return MAKECOORDS_CANCELLED;
				}			
				
				if(debug!=null && debug.getWillPrint()) {
					debug.printHR();
				}
				
				if(debug!=null && debug.getWillPrint()) {
					debug.printB("Build selection tables");
				}
				
				int items=fafStore.getSize();
				
				// The descriptor array lists the valid (final item, selection) pairs; selas and
				// selcs are its parallel columns.
				FragmentAtomFuseStore.FinalDescriptorArray fdarr=
					new FragmentAtomFuseStore.FinalDescriptorArray(
						fafStore
					);
					
				if(debug!=null && debug.getWillPrint()) {
					debug.incLevel("Created final descriptors");
					fdarr.printout(debug);
					debug.decLevel();
				}

				// the total number of items
				int valids=fdarr.valids;

				if(debug!=null && debug.getWillPrint()) debug.println("Total items: "+valids);
				
				// All arrays below share the row index jj, and the sort later swaps them together
				// so that each row stays intact.
				int selas[]=fdarr.getSelA();				
				int selcs[]=fdarr.getSelC();
				int selDim[]=new int[valids];
				boolean selReject[]=new boolean[valids];
				int confNo[]=new int[valids];
				double[] M2SUM=new double[valids];
				boolean[] RICTed=new boolean[valids];
				double dreidEs[]=new double[valids];
				boolean[] stereoOKs=new boolean[valids];
				boolean[] optRequired=new boolean[valids];
				
				if(debug!=null && debug.getWillPrint()) debug.incLevel("Fill selection table");
				
				for(int jj=0;jj<valids;jj++) {
					
					if(canceller!=null && canceller.isCancelled()) {
						lastResult=MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}
					
					int selA=selas[jj];
					int selC=selcs[jj];
					
					FragmentAtomFinalItem finalI=fafStore.getFinal(selA);
					
					if(debug!=null && debug.getWillPrint()) debug.printB("n: fin="+selA+" sel="+selC);
					
					fafStore.fillMoleculeFragmentCoordinates(finalI,selC,molf);
					
					if(debug!=null && debug.getWillPrint()) {
						debug.incLevel("molf for Dreiding");
						molf.printout(debug);
						debug.decLevel();
					}
					double[][] coordz=fafStore.getFinalCoordArray(finalI,selC);
					
					if(debug!=null && debug.getWillPrint()) debug.incLevel("Invoke Dreiding energy");	
		
					// The energy comes from the fragment's force field; a candidate is stereo OK
					// only when checkStereo returns exactly 1 at tolerance 0.1.
					dreidEs[jj]=fragment.calcForcefield(coordz);
										
					if(debug!=null && debug.getWillPrint()) debug.decLevel();
		
					// ok, let's make the stereo check
					if(debug!=null && debug.getWillPrint()) debug.incLevel("Check stereo");	
					boolean stereoOK=false;
					stereoOK=(fragment.checkStereo(coordz,false,0.1,debug)==1);					
					if(debug!=null && debug.getWillPrint()) debug.decLevel("Stereo OK:"+stereoOK);	
					
					stereoOKs[jj]=stereoOK;
					
					selDim[jj]=fafStore.getFinalAtomDim(finalI);
					confNo[jj]=fafStore.get(finalI.no).confNo;
					RICTed[jj]=(fafStore.get(finalI.no).state==3);
					
					// On the last command every candidate is flagged as needing optimization, so
					// optNeeded below is decided by these flags.
					if(fuseI==commandSequence.cmds-1) {
						finalI.setOptRequired(selC);
					}
					optRequired[jj]=finalI.isOptRequired(selC);
					
					// Ring scoring: d is the squared, metric-weighted distance from the new atom
					// to the parent atom's position. Each ring with a positive best subtracts
					// (d-best²)² from M2SUM and rejects the row when d lies outside [min², max²].
					// Example: best 2.5 with d 7.0 subtracts 0.5625, and d lies inside [3.10,
					// 10.69] for min 1.761 and max 3.270, so the row is kept.
					if(preferenceFound) {
						M2SUM[jj]=0.0;
						for(int i2=0;i2<rings;i2++) {
							if(bestpreference[i2]>0) {
								double d=V.dotUsingMetric(
									V.minus(
										fafStore.getFinalAtomCoord(finalI,selC),
										fafStore.getFinalFragmentCoord(finalI,selC,fafStore.atomToFragmentA[parentAtoms[i2]])
									),
									fafStore.getFinalMetric(finalI)
								);
								M2SUM[jj]-=M.sqr(d-M.sqr(bestpreference[i2]));
								if(d>M.sqr(maxpreference[i2]) || d<M.sqr(minpreference[i2]) ){
									selReject[jj]=true;
								}
							}
						}
					}
					
					// Rows that are not rejected get -energy as their score, replacing any ring
					// sum, so among them a higher M2SUM means a lower force-field energy; rejected
					// rows keep their ring penalty.
					if(!selReject[jj]) {
						M2SUM[jj]=-(dreidEs[jj]);
					}
				}
				
				if(debug!=null && debug.getWillPrint()) debug.decLevel();
				
				if(debug!=null && debug.getWillPrint()) {
					debug.incLevel("Selection table");
						debug.Tstart();
						debug.Trow();
						debug.TprintBC("line");
						debug.TprintBC("#");
						debug.TprintBC("Sel");
						debug.TprintBC("Target Conf");
						debug.TprintBC("Dim");
						debug.TprintBC("Close fault");
						debug.TprintBC("M<SUP>2</SUP>SUM");
						debug.TprintBC("RICTED");
						debug.TprintBC("Dreiding E");
						debug.TprintBC("Stereo OK");
						debug.TprintBC("Opt req");
						for(int jj=0;jj<selas.length;jj++) {
							debug.Trow();
							debug.Tprint(""+jj);
							debug.Tprint(""+selas[jj]);
							debug.Tprint(""+selcs[jj]);
							debug.Tprint(""+confNo[jj]);
							debug.Tprint(""+selDim[jj]);
							debug.Tprint(""+selReject[jj]);
							debug.Tprint(TextUtils.formatNumber(M2SUM[jj]));
							debug.Tprint(""+RICTed[jj]);
							debug.Tprint(TextUtils.formatNumber(dreidEs[jj]));
							debug.Tprint(""+stereoOKs[jj]);
							debug.Tprint(""+optRequired[jj]);
						}
						debug.Tstop();
					debug.decLevel();
				}
		
				if(debug!=null && debug.getWillPrint()) debug.printB("Sort selection table");
				
				// Sorting... bubblesort
				boolean doswap=true;
				
				// The bubble sort repeats full passes until none swaps. A dimension above 3 moves
				// behind a smaller one, while dimensions 3 and below are not reordered by
				// dimension. At equal dimension stereo-OK rows come first, then non-rejected rows,
				// then a higher M2SUM. Example: two accepted stereo-OK rows of dimension 3 with
				// energies 12 and 8 swap, so the energy-8 row leads.
				int lastIndex=selas.length-1;
				while(doswap) {
					doswap=false;
					for(int i=0;i<lastIndex;i++) {
						
						if(canceller!=null && canceller.isCancelled()) {
							lastResult=MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
						
						// Swap decision
						boolean swap=(selDim[i]>selDim[i+1] && selDim[i]>3);
						boolean equalSwap=(selDim[i]==selDim[i+1]);
						boolean swapMC=equalSwap && !stereoOKs[i] && stereoOKs[i+1];
						boolean equalStereo=(stereoOKs[i]==stereoOKs[i+1]);
						boolean swapREJECT=equalSwap && equalStereo && selReject[i] && !selReject[i+1];
						boolean equalReject=(selReject[i]==selReject[i+1]);
						boolean swapRMSD=equalSwap && equalReject && equalStereo && M2SUM[i]<M2SUM[i+1];
						
						if(swap || swapREJECT  || swapRMSD || swapMC) {
							doswap=true;
							// dims
							int ttemp=selDim[i];selDim[i]=selDim[i+1];selDim[i+1]=ttemp;
							// selas
							ttemp=selas[i];selas[i]=selas[i+1];selas[i+1]=ttemp;
							// selcs
							ttemp=selcs[i];selcs[i]=selcs[i+1];selcs[i+1]=ttemp;
							// confNo
							ttemp=confNo[i];confNo[i]=confNo[i+1];confNo[i+1]=ttemp;
							// rmsds
							double ttemp2=M2SUM[i];M2SUM[i]=M2SUM[i+1];M2SUM[i+1]=ttemp2;						
							// dreidEs
							ttemp2=dreidEs[i];dreidEs[i]=dreidEs[i+1];dreidEs[i+1]=ttemp2;
							// REJECTS
							boolean ttemp3=selReject[i];selReject[i]=selReject[i+1];selReject[i+1]=ttemp3;
							// RICTed
							ttemp3=RICTed[i];RICTed[i]=RICTed[i+1];RICTed[i+1]=ttemp3;
							// stereook
							ttemp3=stereoOKs[i];stereoOKs[i]=stereoOKs[i+1];stereoOKs[i+1]=ttemp3;
							// optrequired
							ttemp3=optRequired[i];optRequired[i]=optRequired[i+1];optRequired[i+1]=ttemp3;
						}
					}
				}
				
				if(canceller!=null && canceller.isCancelled()) {
					lastResult=MAKECOORDS_CANCELLED;
					return MAKECOORDS_CANCELLED;
				}
				
				// All items before the last good non-RICTed one are restated as non-RICTed
				boolean reseted=false;
				// The scan runs from the end to the last row that is non-RICTed, stereo OK and not
				// rejected; every row before it has its RICTed flag cleared.
				for(int i=selas.length-1;i>=0;i--) { 
					if(reseted) {
						RICTed[i]=false;
					} else {
						if(!RICTed[i] && stereoOKs[i] && !selReject[i]) {
							reseted=true;
						}
					}
				}
				
				// The first four counters measure leading runs: a counter grows only while it
				// equals the row index, so the first failing row freezes it. cfnodim0 counts
				// dimension ≤3, cfnoric counts dimension ≤3 and stereo OK without both RICTed and
				// optRequired, and cfstereook counts stereo OK. cfenergystep is not a run: it
				// counts the first four rows plus later rows close in energy to row 3.
				int cfnodim0=0;
				int cfnopenaltz=0;
				
				int cfnoric=0;
				int cfstereook=0;
				int cfenergystep=0;
				
				for(int i=0;i<selas.length;i++) {
				
					if(canceller!=null && canceller.isCancelled()) {
						lastResult=MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}
				
					if(selDim[i]<=3 && cfnodim0==i) {
						cfnodim0++;
					}
					if(!selReject[i] && stereoOKs[i] && cfnopenaltz==i) {
						cfnopenaltz++;
					}
					
					if(!(RICTed[i] && optRequired[i]) && selDim[i]<=3 && stereoOKs[i] && cfnoric==i){
						cfnoric++;
					}
					if(stereoOKs[i] && cfstereook==i) {
						cfstereook++;
					}
					if(i<4) {
						cfenergystep++;
					} else {
						if(cfenergystep<=maxno) {
							// Rows within 2000 of row 3's energy are counted while the count is
							// still at most maxno; after that, only rows within 500 count.
							// Example: with maxno 6 and row-3 energy 100, a later row at 1500
							// counts until the count passes 6.
							if((dreidEs[i]-dreidEs[3])<2000) {
								cfenergystep++; 
							}
						} else {
							maxConfCountReached=true;
							if((dreidEs[i]-dreidEs[3])<500) {
								cfenergystep++; 
							}
						}
					}
				} 				
				
				// trank reads ACCEPT_STEREO_NOK: with it set, a step whose first sorted row is not
				// stereo OK still goes on.
				boolean trank=cleanparams.ACCEPT_STEREO_NOK;
				
				// cfstereook is 0 exactly when the first sorted row is not stereo OK, and without
				// acceptance of stereo NOK that fails the build.
				if(cfstereook==0 && !trank) {
					if(CleanArgs.cltracer!=null) {
						CleanArgs.cltracer.reportError(5,"Makecoords failed - no stereo ok");
						CleanArgs.cltracer.decDetail(traceParentID);
						CleanArgs.cltracer.getDebug();
					}
					lastResult=MAKECOORDS_FAILED;
					return MAKECOORDS_FAILED;
				}
				
				
				if(debug!=null && debug.getWillPrint()) {
					debug.printB("Counts:");
					debug.println("conf3Dno="+cfnodim0);
					debug.println("noclosefault="+cfnopenaltz);
					debug.println("nonricted3D="+cfnoric); 
					debug.println("stereoOKs="+cfstereook); 
					debug.println("energyOK="+cfenergystep);
					
					debug.incLevel("Sorted selection table");
						debug.Tstart();
						debug.Trow();
						debug.TprintBC("line");
						debug.TprintBC("#");
						debug.TprintBC("Sel");
						debug.TprintBC("Target Conf");
						debug.TprintBC("Dim");
						debug.TprintBC("Close fault");
						debug.TprintBC("M<SUP>2</SUP>SUM");
						debug.TprintBC("RICTED");
						debug.TprintBC("StereoOK");
						debug.TprintBC("opt req");
						for(int jj=0;jj<selas.length;jj++) {
							debug.Trow();
							debug.Tprint(""+jj);
							debug.Tprint(""+selas[jj]);
							debug.Tprint(""+selcs[jj]);
							debug.Tprint(""+confNo[jj]);
							debug.Tprint(""+selDim[jj]);
							debug.Tprint(""+selReject[jj]);
							debug.Tprint(TextUtils.formatNumber(M2SUM[jj]));
							debug.Tprint(""+RICTed[jj]);
							debug.Tprint(""+stereoOKs[jj]);
							debug.Tprint(""+optRequired[jj]);
						}
						debug.Tstop();
					debug.decLevel();
				}
					
				// number of valid conformers
				int validCount;
				// validCount stops at the smallest nonzero counter, or at the row count. Example:
				// counters 8, 5, 8 and 6 give 5, and a counter of 0 is ignored rather than giving
				// 0.
				for(validCount=0;validCount<selas.length;validCount++) {
			
					if(canceller!=null && canceller.isCancelled()) {
						lastResult=MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}
					if(
						(cfnodim0>0 && validCount==cfnodim0) || 
						(cfnoric>0 && validCount==cfnoric) || 
						(cfstereook>0 && validCount==cfstereook) || 
						(cfenergystep>0 && validCount==cfenergystep)) {
						break;
					}
				}
				
				if(debug!=null && debug.getWillPrint()) {
					debug.printHR();
				}
				if(debug!=null && debug.getWillPrint()) {
					debug.printB("Diagonal sort");
				}
				
				// the n-th item of each target conformer gets diagonal index confNo+n
				int[] confCounters=new int[fafStore.conformers];
				for(int j=0;j<confCounters.length;j++) {
					confCounters[j]=j;
				}
				int[] diagonal=new int[validCount];
				for(int j=0;j<validCount;j++) {
					// confNo values must be below fafStore.conformers, which sizes confCounters.
					diagonal[j]=confCounters[confNo[j]]++;
				}
				int[] permutation=new int[validCount];
				for(int j=0;j<validCount;j++) {
					permutation[j]=j;
				}
				
				if(debug!=null && debug.getWillPrint()) {
					debug.incLevel("Initial diagonal permution");
						debug.Tstart();
						debug.Trow();
						debug.TprintBC("line");
						debug.TprintBC("#");
						debug.TprintBC("Sel");
						debug.TprintBC("Target Conf");
						debug.TprintBC("Dim");
						debug.TprintBC("Close fault");
						debug.TprintBC("M<SUP>2</SUP>SUM");
						debug.TprintBC("dpt");
						debug.TprintBC("slc");
						for(int j=0;j<validCount;j++) {
							debug.Trow();
							debug.Tprint(""+j);
							debug.Tprint(""+selas[j]);
							debug.Tprint(""+selcs[j]);
							debug.Tprint(""+confNo[j]);
							debug.Tprint(""+selDim[j]);
							debug.Tprint(""+selReject[j]);
							debug.Tprint(TextUtils.formatNumber(M2SUM[j]));
							debug.Tprint(""+permutation[j]);
							debug.Tprint(""+diagonal[j]);
						}
						debug.Tstop();
					debug.decLevel();
				}
				
				// bubblesort by diagonal index, then by target conformer
				boolean diagSwap=true;
				int diagLast=validCount-1;
				while(diagSwap) {
					diagSwap=false;
					for(int j=0;j<diagLast;j++) {
						// permutation moves along with diagonal, so confNo[permutation[j]] is the
						// conformer of the row now at position j; diagLast shrinks because each
						// pass fixes the last element.
						if(diagonal[j]>diagonal[j+1] || diagonal[j]==diagonal[j+1] && confNo[permutation[j]]>confNo[permutation[j+1]]) {
							int ttemp=diagonal[j];diagonal[j]=diagonal[j+1];diagonal[j+1]=ttemp;
							ttemp=permutation[j];permutation[j]=permutation[j+1];permutation[j+1]=ttemp;
							diagSwap=true;
						}
					}
					diagLast--;
				}
				
				if(debug!=null && debug.getWillPrint()) {
					debug.incLevel("Permutated table");
						debug.Tstart();
						debug.Trow();
						debug.TprintBC("line");
						debug.TprintBC("Selection table row");
						debug.TprintBC("#");
						debug.TprintBC("Sel");
						debug.TprintBC("Target Conf");
						debug.TprintBC("Dim");
						debug.TprintBC("Close fault");
						debug.TprintBC("M<SUP>2</SUP>SUM");
						debug.TprintBC("slc");
						for(int j=0;j<validCount;j++) {
							int row=permutation[j];
							debug.Trow();
							debug.Tprint(""+j);
							debug.Tprint(""+row);
							debug.Tprint(""+selas[row]);
							debug.Tprint(""+selcs[row]);
							debug.Tprint(""+confNo[row]);
							debug.Tprint(""+selDim[row]);
							debug.Tprint(""+selReject[row]);
							debug.Tprint(TextUtils.formatNumber(M2SUM[row]));
							debug.Tprint(""+diagonal[j]);
						}
						debug.Tstop();
					debug.decLevel();
				}
				
				// At most maxno candidates are taken, in diagonal order, bounded also by
				// validCount and the table length.
				int[] selectedA=new int[maxno];
				int[] selectedC=new int[maxno];
				int selectedCount;
				for(selectedCount=0;selectedCount<selectedA.length && selectedCount<selas.length && selectedCount<validCount;selectedCount++) {
					selectedA[selectedCount]=selas[permutation[selectedCount]];
					selectedC[selectedCount]=selcs[permutation[selectedCount]];
				}
				
				if(debug!=null && debug.getWillPrint()) {
					debug.printHR();
					debug.printB("State:");
					fragStore.printOut(debug);
					fragStore.printInnerCoordinates(debug);
					debug.println("Max conf: "+maxno);
					debug.println("Final candidates: "+items);
					debug.println("Valid conformers: "+validCount);	
					debug.println("Conformer storage: "+selas.length);
					debug.println("Selected conformers: "+selectedCount);	
					debug.printHR();
					debug.println("Check for optimization");
				}	
				
				// candidateCount keeps the full selection, because on the last step selectedCount
				// may be cut to one while the rest stay as reserves.
				int candidateCount=selectedCount;
				
				// Setting the maximum n if last step
				if(fuseI==commandSequence.cmds-1 && !conformerAnal) {
					if(selectedCount>1) selectedCount=1;
					if(debug!=null && debug.getWillPrint() ) {
						debug.printB("Set conformer count to 1.");
					}
				}
				
				// optNeeded looks at all candidateCount candidates, the reserves included, not
				// only at the selectedCount kept.
				boolean optNeeded=false;
				for(int i=0;i<candidateCount;i++) {
					if(fafStore.getFinal(selectedA[i]).opt_required) {
						optNeeded=true;
					}
				}
				
				int n;
				
				if(optNeeded) {
					FragmentAtomFuseStore.FinalDescriptorArray fdBeforeOpt=
						new FragmentAtomFuseStore.FinalDescriptorArray(
							candidateCount,selectedA,selectedC,null
						);
					fdBeforeOpt.fillStereoOk(fafStore,molf,fragment,debug,settings);
					if(debug!=null && debug.getWillPrint()) {
						debug.printB("Opt. required!");
						debug.incLevel("Init final descriptors");
						fdBeforeOpt.printout(debug);
						debug.decLevel();
					}
					
					CleanDebug.MolAppletRecorder recorder=null;
					if(debug!=null && debug.getWillPrint()) {
						recorder=new CleanDebug.MolAppletRecorder("Optimization states","Optimization states");
					}
					if(canceller!=null && canceller.isCancelled()) {
						lastResult=MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}
					
					// The optimization runs on a fragment extended with phantom atoms from the
					// stereo criteria. Only the first finalCoords.length rows are copied back into
					// optCoords, so the optimized geometry has the fragment's own atom count.
					StereoCriteriaList.PhantomAtomList phantoms=stereoCriteria.constructPhantomAtomList(fragment.getAtomList());
					Fragment phantomFragment=new Fragment(phantoms.extendMol(fragment.getFragMol().getOriginalMolCopy()),
							settings);
					double[][] extendedCoords=null;
					if(debug!=null && debug.getWillPrint()) {
						debug.println("Phantom atom list constructed");
						phantoms.printout(debug);
						phantomFragment.placeApplet("Frgament with phantoms");
						debug.println("Optimization loop for "+selectedCount);
					}
					
					int[] optSteps=new int[candidateCount];
					// selectedCount may grow while optimizing
					for(int sel=0;sel<selectedCount;sel++) {
						optSteps[sel]=-1;
						if(debug!=null && debug.getWillPrint()) {
							debug.println("Optimization for "+sel);
						}
						FragmentAtomFinalItem finalI=fafStore.getFinal(selectedA[sel]);
						// Java binds && before ||, so optimization is skipped either for a ring
						// step (flag 2) whose OP_Desc bit 2 is clear, or for a candidate that does
						// not need it. A skipped candidate keeps its selection and an optSteps of
						// -1.
						if(commandSequence.OP_Flags[fuseI]==2 && (commandSequence.OP_Desc[fuseI] & 2)==0 || !finalI.isOptRequired(selectedC[sel])) {
							if(debug!=null && debug.getWillPrint()) {
								debug.println(" Optimization delayed...");
							}
						} else {
							if(debug!=null && debug.getWillPrint()) {
								debug.printB("Optimize selection "+sel);
							}
							if(debug!=null && debug.getWillPrint()) {
								debug.println("Get coordinates");
							}
							fafStore.getFinalMetric(finalI);
							double[][] finalCoords=fafStore.getFinalCoordArray(finalI,selectedC[sel]);
							// The extended coordinate array is allocated for the first optimized
							// candidate and refilled in place for the later ones.
							if(extendedCoords==null) {
								extendedCoords=phantoms.getExtendedCoordinates(finalCoords);
							} else {
								phantoms.fillExtendedCoordinates(finalCoords,extendedCoords);
							}
							if(debug!=null && debug.getWillPrint()) {
								fragment.getFragMol().place3DApplet("Coordinates",finalCoords);
								phantomFragment.getFragMol().place3DApplet("With phantoms",extendedCoords);
							}
							
							// Intermediate steps use the pre-optimization limit; the last step
							// uses the conformer-analysis or the normal final limit, and the
							// override set on this builder replaces either.
							int limitIndex=CleanArgs.OPT_LIMITS_PREOPT;
							if(fuseI==commandSequence.cmds-1) {
								if(conformerAnal) {
									limitIndex=CleanArgs.OPT_LIMITS_LASTOPTCA;
								} else {
									limitIndex=CleanArgs.OPT_LIMITS_LASTOPT;
								}
							}
							double limit=CleanArgs.OPT_LIMITS_VALUES[limitIndex];
							if(optimizationLimitOverridden) {
								limit=overridenOptimizationLimit;
							}
							
							// shifting coinciding atoms apart
							for(int a0=1;a0<extendedCoords.length;a0++) {
								for(int a1=0;a1<a0;a1++) {
									if(V.vectLenSquare(extendedCoords[a0],extendedCoords[a1])<0.001) {
										extendedCoords[a0][0]+=0.1;
									}
								}
							}
							phantomFragment.optimizeForcefield(extendedCoords,limit);
							if(debug!=null && debug.getWillPrint()) {
								phantomFragment.getFragMol().place3DApplet("After opt with phantoms",extendedCoords);
							}
							
							double[] metric={1.0,1.0,1.0};
							double[][] optCoords=new double[finalCoords.length][3];
							U.copyToFirstItems(extendedCoords,optCoords);
							int optStep=1;
							if(canceller!=null && canceller.isCancelled()) {
								lastResult=MAKECOORDS_CANCELLED;
								return MAKECOORDS_CANCELLED;
							}
							
							// Checks run only while reserves remain. A candidate fails when it is
							// not stereo OK or a non-bonded pair has squared distance below 2.0,
							// or below 1.0 for two hydrogens. Example: two non-bonded carbons 1.3
							// apart give 1.69, below 2.0, so the next reserve is pulled in.
							if(candidateCount>selectedCount) {
								if(debug!=null && debug.getWillPrint()) {
									debug.incLevel("Stereo check");
								}
								boolean stereoOK=fragment.checkStereo(optCoords,false,0.1,debug)==1;
								if(debug!=null && debug.getWillPrint()) {
									debug.decLevel();
								}
								if(debug!=null && debug.getWillPrint()) {
									debug.println("Stereo OK:"+stereoOK);
								}
								boolean proximityFailed=false;
								for(int a0=0;a0<molf.a;a0++) {
									for(int a1=a0+1;a1<molf.a;a1++) {
										if(molf.bonds[a0][a1]==-1) {
											double dist2=V.dot(V.minus(optCoords[a0],optCoords[a1]));
											double minDist2=2.0;
											if(molf.anum[a0]==1 && molf.anum[a1]==1) {
												minDist2=1.0;
											}
											if(dist2<minDist2) {
												proximityFailed=true;
											}
										}
									}
								}
								if(debug!=null && debug.getWillPrint()) {
									debug.println("Proximity failed: "+proximityFailed);
								}
								// taking one more candidate if this one failed
								if(!stereoOK || proximityFailed) {
									selectedCount++;
								}
							}
							
							// The optimized geometry is appended as a new final item with unit
							// metric, and the selection is repointed to it with selection index 0.
							FragmentAtomFinalItem optimized=new FragmentAtomFinalItem(finalI.no,optCoords,metric);
							fafStore.finals.add(optimized);
							optCount++;
							selectedA[sel]=fafStore.finals.size()-1;
							selectedC[sel]=0;
							optSteps[sel]=optStep;
						}
					}
					if(recorder!=null) {
						recorder.placeButtonApplet(debug);
					}
					
					if(debug!=null && debug.getWillPrint()) {
						debug.printBC("Stereo backcheck");
					}
					if(debug!=null && debug.getWillPrint()) {
						debug.incLevel("Init final descriptors");
					}
					// The post-optimization descriptors go through stereo fill, the last-step
					// proximity fill, a stereo sort, clipping, NaN removal and duplicate removal.
					// If nothing survives, the build fails.
					FragmentAtomFuseStore.FinalDescriptorArray fdAfterOpt=
						new FragmentAtomFuseStore.FinalDescriptorArray(
							selectedCount,selectedA,selectedC,optSteps
						);
					if(debug!=null && debug.getWillPrint()) {
						fdAfterOpt.printout(debug);
					}
					if(debug!=null && debug.getWillPrint()) {
						debug.decLevel();
					}
					if(canceller!=null && canceller.isCancelled()) {
						lastResult=MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}
					
					if(debug!=null && debug.getWillPrint()) {
						debug.incLevel("Stereo check");
					}
					fdAfterOpt.fillStereoOk(fafStore,molf,fragment,debug,settings);
					if(debug!=null && debug.getWillPrint()) {
						debug.decLevel();
					}
					if(canceller!=null && canceller.isCancelled()) {
						lastResult=MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}
					
					if(!cleanparams.ACCEPT_STEREO_NOK && fuseI==commandSequence.cmds-1) {
						if(debug!=null && debug.getWillPrint()) {
							debug.incLevel("Proximity check");
						}
						fdAfterOpt.fillProxOK(fafStore,molf,debug);
						if(debug!=null && debug.getWillPrint()) {
							debug.decLevel();
						}
					}
					if(debug!=null && debug.getWillPrint()) {
						debug.incLevel("After stereo and proximity check");
						fdAfterOpt.printout(debug);
						debug.decLevel();
					}
					
					fdAfterOpt.SortByStereoOK();
					if(debug!=null && debug.getWillPrint()) {
						debug.incLevel("After stereook sort");
					}
					if(debug!=null && debug.getWillPrint()) {
						fdAfterOpt.printout(debug);
					}
					if(debug!=null && debug.getWillPrint()) {
						debug.decLevel();
					}
					
					fdAfterOpt.ClipStereoNOK(cleanparams.ACCEPT_STEREO_NOK);
					if(!cleanparams.ACCEPT_STEREO_NOK && fuseI==commandSequence.cmds-1) {
						fdAfterOpt.ClipProxNOK();
					}
					if(debug!=null && debug.getWillPrint()) {
						debug.incLevel("After clipping stereo (and proximity) NOK");
						fdAfterOpt.printout(debug);
						debug.decLevel();
					}
					if(canceller!=null && canceller.isCancelled()) {
						lastResult=MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}
					
					if(debug!=null && debug.getWillPrint()) {
						debug.incLevel("Remove NANs");
					}
					fdAfterOpt.removeNANs(fafStore,molf,debug);
					if(debug!=null && debug.getWillPrint()) {
						debug.decLevel();
					}
					if(canceller!=null && canceller.isCancelled()) {
						lastResult=MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}
					
					if(debug!=null && debug.getWillPrint()) {
						debug.incLevel("Remove duplicates");
					}
					fdAfterOpt.removeDuplicates(fafStore,molf,debug,null,false,settings);
					if(debug!=null && debug.getWillPrint()) {
						debug.decLevel();
					}
					if(canceller!=null && canceller.isCancelled()) {
						lastResult=MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}
					
					if(debug!=null && debug.getWillPrint()) {
						debug.incLevel("After removed duplicates");
						fdAfterOpt.printout(debug);
						debug.decLevel();
					}
					
					// The filtered descriptors replace selas, selcs and dreidEs so that the merge
					// below sees only the survivors.
					n=fdAfterOpt.getn();
					selas=fdAfterOpt.getSelA();
					selcs=fdAfterOpt.getSelC();
					dreidEs=fdAfterOpt.getDreidingE();
	
					if(n==0) {
						if(CleanArgs.cltracer!=null) {
							CleanArgs.cltracer.reportError(5,"Makecoords failed");
							CleanArgs.cltracer.decDetail(traceParentID);
							CleanArgs.getDebug();
						}
						lastResult=MAKECOORDS_FAILED;
						return MAKECOORDS_FAILED;
					}
					
				} else {
					if(debug!=null && debug.getWillPrint()) debug.printBC("No optimization");	
					
					if(debug!=null && debug.getWillPrint()) debug.println("Remove duplicateds");
					
					// Without optimization the candidates get stereo and energy values and
					// duplicate removal with its flag set to true; nothing is clipped for stereo
					// or proximity here.
					FragmentAtomFuseStore.FinalDescriptorArray fdfinal=
						new FragmentAtomFuseStore.FinalDescriptorArray(
							selectedCount,selectedA,selectedC,null
						);

					if(debug!=null && debug.getWillPrint()) debug.incLevel("Fill stereoOK and energy");	
					fdfinal.fillStereoOk(fafStore,molf,fragment,debug,settings);
					if(debug!=null && debug.getWillPrint()) debug.decLevel();
					if(debug!=null && debug.getWillPrint()) debug.incLevel("Filled table");
					if(debug!=null && debug.getWillPrint()) 
						fdfinal.printout(debug);					
					if(debug!=null && debug.getWillPrint()) debug.decLevel();
					if(canceller!=null && canceller.isCancelled()) {
						lastResult=MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}
					
					if(debug!=null && debug.getWillPrint()) debug.incLevel("Remove duplicates");
					
					fdfinal.removeDuplicates(fafStore,molf,debug,null,true,settings);
					if(debug!=null && debug.getWillPrint()) debug.decLevel();
					if(canceller!=null && canceller.isCancelled()) {
						lastResult=MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}

					if(debug!=null && debug.getWillPrint()) debug.incLevel("After remove");		
					if(debug!=null && debug.getWillPrint()) fdfinal.printout(debug);					
					if(debug!=null && debug.getWillPrint()) debug.decLevel();
					if(debug!=null && debug.getWillPrint()) debug.println("New n: "+selectedCount);
					
					n=fdfinal.getn();
					selas=fdfinal.getSelA();
					selcs=fdfinal.getSelC();
					dreidEs=fdfinal.getDreidingE();
					
					if(n==0) {
						if(CleanArgs.cltracer!=null) {
							CleanArgs.cltracer.reportError(5,"Makecoords failed");
							CleanArgs.cltracer.decDetail(traceParentID);
							CleanArgs.getDebug();
						}
						lastResult=MAKECOORDS_FAILED;
						return MAKECOORDS_FAILED;
					}
				}
				
				// ok, let's do the merge
				
				if(debug!=null && debug.getWillPrint()) {
					debug.printHR();
					debug.printB("Do merge");
				}
				
				// The n chosen candidates are merged into the fragment store as the conformers for
				// the next step, and updateFcmd then records this command in the store.
				fafStore.mergeFinalAtoms(n,selas,selcs,dreidEs,debug);
				
				// updating the ring refs
				fragStore.updateFcmd(fuseI);
				
				if(debug!=null && debug.getWillPrint()) {
					fragStore.printOut(debug);
					fragStore.printInnerCoordinates(debug);
				}
				
				
				if(CleanArgs.cltracer!=null) {
					CleanArgs.cltracer.decDetail(traceParentID);
					debug=CleanArgs.getDebug();
				}
				
				if(debug!=null && debug.getWillPrint()) {
					debug.println("Confs: <B>"+fafStore.conformers+"</B>");
					debug.println("Finals: <B>"+fafStore.getFinalSize()+"</B>");
					debug.println("Mergeds: <B>"+fragStore.confs[fuseNo]+"</B>");
					
					switch(commandSequence.OP_Flags[fuseI]) {
						case 1: debug.println("<B>Chain</B>"); break;
						case 4: debug.println("<B>Interring BB</B>"); break;
						case 2: debug.println("<B>Ring</B>"); break;
						case 3: debug.println("<B>Ring close</B>"); break;
						case 5: debug.println("<B>Ringset center</B>"); break;
						
					}
					
					if(rictCount!=0) debug.println("RICTs: "+rictCount); 
					if(newdCount!=0) debug.println("NEWDs: "+newdCount); 						
					if(optCount!=0) debug.println("OPTs: "+optCount); 						
				}			
				
				if(canceller!=null && canceller.isCancelled()) {
					lastResult=MAKECOORDS_CANCELLED;
					return MAKECOORDS_CANCELLED;
				}
			}
			
			// fragment-fragment fuse
			if(commandSequence.OP_Type[fuseI]==-3) {
				int fromNo=commandSequence.OP1_Ref[fuseI];
				int fuseWho=commandSequence.OP2_Ref[fuseI];
				if(debug!=null && debug.getWillPrint()) {
					debug.incLevel("FUSE step "+fuseI+" F "+fromNo+" - F "+fuseWho);
				}
				if(debug!=null && debug.getWillPrint()) {
					debug.println("NOT IMPLEMENTED.");
				}
				if(debug!=null && debug.getWillPrint()) {
					fragStore.printInnerCoordinates(debug);
				}
				if(debug!=null && debug.getWillPrint()) {
					fragStore.printOut(debug);
				}
				if(debug!=null && debug.getWillPrint()) {
					debug.decLevel();
				}
			}
			String dmolecule=null;
			// For atom-to-fragment steps the added atom's index is the label passed to the
			// visualisation applet.
			if(commandSequence.OP_Type[fuseI]==-2) {
				int f0=commandSequence.OP1_Ref[fuseI];
				dmolecule=f0+"";
			}
			
			if(CleanArgs.cltracer!=null) {
				CleanArgs.cltracer.changeTaskID(4,fuseI);
				CleanArgs.getDebug();
			}
			
			if(CleanArgs.cltracer!=null && CleanArgs.cltracer.getVisualisationState()) {
				if(debug!=null && debug.getWillPrint()) {
					fragStore.writeConformersApplet(dmolecule,"State of fragment store after fuseStep <B>"+fuseI+"</B>:");
				}
			}
			
			// step time display
			long endTime=System.currentTimeMillis();
			if(debug!=null && debug.getWillPrint()) 
				debug.println("Last step time: "+(endTime-startTime));
			
			if(monitor!=null) {
				monitor.set(fuseI+1);
			}
		}
		}
		
		if(debug!=null && debug.getWillPrint()) {
			debug.printHR();
			debug.println("Fuse sequence processed");
			fragStore.printOut(debug);
			fragStore.printInnerCoordinates(debug);
		}
		
		// checking that no bond is longer than twice its length
		if(cleanparams.ACCEPT_STEREO_NOK==false) {
			int failed=0;
			for(int i=0;i<commandSequence.mol.b;i++) {
				int f0=commandSequence.mol.bat[0][i];
				int f1=commandSequence.mol.bat[1][i];
				double blen=commandSequence.mol.blen[i];
				if(V.dot(V.minus(
					fragStore.getCoordinate(0,f0),
					fragStore.getCoordinate(0,f1)
				))>(blen*blen*4)) {
					System.err.println("Metrid (bond) mismatch: "
						+ f0+ " " + f1);
					if(CleanArgs.cltracer!=null) {
						CleanArgs.cltracer.reportError(5,"Makecoords failed - bond length error");
					}
					lastResult=MAKECOORDS_FAILED;
					return MAKECOORDS_FAILED;
				}
			}
		}
		
		// copying the final conformers
		
		coordinates=fragStore.getCoordArray();
		energies=fragStore.getEnergyArray();
		
		for(int i=0;i<molecule.a;i++){
			molecule.coord[i][0]=fragStore.coords[0].getV(i,0);
			molecule.coord[i][1]=fragStore.coords[0].getV(i,1);
			molecule.coord[i][2]=fragStore.coords[0].getV(i,2);			
		}
		
		lastResult=MAKECOORDS_OK;
		return MAKECOORDS_OK;
	}
	
	// places the two atoms of an atom-atom fuse step along the x axis
	
	private void fuseAtomPair(
		FuseCommandSequence commandSequence, 
		FragmentStore fragstore, 
		debugPrintout debug, 
		int fuseno) 
	{
		
		// Only atom-atom commands (OP_Type -1) may come here; anything else throws.
		if(commandSequence.OP_Type[fuseno]!=-1) {
			throw new UnsupportedOperationException("Not an atom-atom fuse step");
		}
				
		int a0=commandSequence.OP1_Ref[fuseno];
		int a1=commandSequence.OP2_Ref[fuseno];
		
		// searching the bond...
		int bond=commandSequence.mol.bonds[a0][a1];
		double blen=1.5;
		if(bond>=0) {
			blen=commandSequence.mol.blen[bond];
		}
		
		// fill conf,cmd,dims,coordinates,metric
		fragstore.confs[a0]=1;
		fragstore.confs[a1]=1;
		fragstore.dims[0][a0]=3;
		fragstore.dims[0][a1]=3;
		
		// fuse cmd set
		fragstore.updateFcmd(fuseno);
		
		// coordinates
		fragstore.coords[0].putV(a0,0,0);
		fragstore.coords[0].putV(a0,1,0);
		fragstore.coords[0].putV(a0,2,0);
		
		fragstore.coords[0].putV(a1,0,blen);
		fragstore.coords[0].putV(a1,1,0);
		fragstore.coords[0].putV(a1,2,0);
				
		// metrics...
		fragstore.setMetric(0,a0,0,1.0);
		fragstore.setMetric(0,a0,1,1.0);
		fragstore.setMetric(0,a0,2,1.0);
		fragstore.setMetric(0,a1,0,1.0);
		fragstore.setMetric(0,a1,1,1.0);
		fragstore.setMetric(0,a1,2,1.0);
		
		if(debug!=null && debug.getWillPrint()) {
			debug.incLevel("FUSE step "+fuseno+" A "+a0+" - A "+a1);
			debug.println("Bond number: "+bond);
			debug.println("Bond length: "+blen);
			debug.println("A "+a0+" - A "+a1);
			fragstore.printOut(debug);
			fragstore.printInnerCoordinates(debug);
			debug.decLevel();
		}
	}
	
	/**
	 * Reports whether any atom-to-fragment step of the last run hit the conformer limit during its
	 * energy-window count.
	 */
	public boolean isMaxConfCountReached() {
		return maxConfCountReached;
	}
}
