/*
 * Holds a list of conformers of one fragment and sorts freshly generated geometries into result
 * pools. Conformers enter through addConformer, which can optimize them first and, when
 * equivalence checking is on, rejects ones matching a kept conformer within the RMSD limit and
 * energy tolerance. filterSteric and filterOptimize drain this pool from its head, with
 * filterOptimize optimizing each conformer first, and route every conformer through
 * addToPoolSteric_0 to the accepted, soft, hard or stereo pool given by the caller.
 * removeDuplicates prunes conformers equivalent to others in this pool or in two further
 * Multiconformer sets, and the Multiconformer methods expose coordinates and energies by index.
 */
package beldetia.marvin.modelling.struc;

import beldetia.calculations.clean.Optimization;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.util.SimpleCanceller;

import java.util.BitSet;
import java.util.Vector;

public class FragmentPool implements Multiconformer{
	Fragment fragment;
	/**
	 * Raw Vector of FragmentConformer objects whose index order is what get, remove and the
	 * Multiconformer accessors use; sortByEnergy reorders it and addConformer may replace a slot
	 * in place.
	 */
	Vector conformers = new Vector();
	
	CleanSettings cleanSettings=null;

	private boolean optimizeOnAddon = false;
	private boolean checkEquivalence = false;
	private double rmsdLimit = 0.1;
	/**
	 * A negative value disables the energy prefilter in addConformer, so every kept conformer is
	 * compared by RMSD.
	 */
	private double energyTolerance = -1;
	private boolean keepLowestEnergy = false;
	private double optimizationLimit = CleanSettings.BUILDCOMMAND_DEFAULTOPTLIMITVALUE;
	
	/**
	 * Constructor, assumes no equivalence check
	 */
	public FragmentPool(Fragment f) {
		fragment = f;
		cleanSettings = fragment.getCleanSettings();
	}


	/**
	 * Complex constructor
	 * @param opOnAddon To optimize before addition
	 * @param opLimit Optimization limit
	 * @param eqChk Check equivalence 
	 * @param tol Energy Tolerance
	 * @param rmsdLimit RMSD Limit
	 * @param keepLowest Keep the lower energy conformer of equivalent ones
	 */
	public FragmentPool(Fragment f,boolean opOnAddon,double opLimit,boolean eqChk,double tol,double rmsdLimit, boolean keepLowest) {
		fragment = f;
		optimizeOnAddon = opOnAddon;
		checkEquivalence = eqChk;
		// A non-positive opLimit keeps the default limit from CleanSettings.
		if (opLimit>0) optimizationLimit = opLimit;
		this.rmsdLimit = rmsdLimit;
		energyTolerance = tol;
		keepLowestEnergy = keepLowest;
		// Optimizing on addition is only allowed together with equivalence checking; the fields
		// are already assigned when this throws.
		if (optimizeOnAddon && !checkEquivalence) throw new UnsupportedOperationException("No eqcheck after optimization specified");
	}
	
	/**
	 * Rejected when optimizeOnAddon is set; otherwise wraps the coordinates in a new
	 * FragmentConformer and goes through the full addConformer check.
	 */
	public int addConformer(double[][] coords) {
		if (optimizeOnAddon) {
			throw new UnsupportedOperationException("Optimized state could not be determined");
		}
		return addConformer(new FragmentConformer(fragment,coords));
	}

	public int addConformer(double[][] coords,double energy) {
		if (optimizeOnAddon) {
			throw new UnsupportedOperationException("Optimized state could not be determined");
		}
		return addConformer(new FragmentConformer(fragment,coords,energy));
	}
	
	/**
	 * Returns how many geometries were kept, summing the 1 or 0 that each addConformer call
	 * yields.
	 */
	public int addConformers(double[][][] coords) {
		int cnt=0;
		for (int i=0;i<coords.length;i++) cnt += addConformer(coords[i]);
		return cnt;
	}

	/**
	 * energies is read in step with coords, so it needs at least coords.length entries.
	 */
	public int addConformers(double[][][] coords,double[] energies) {
		int cnt=0;
		for (int i=0;i<coords.length;i++) cnt += addConformer(coords[i],energies[i]);
		return cnt;
	}


	/**
	 * Optimizes act in place to optimizationLimit when this pool optimizes on addition and act is
	 * not yet optimized to that limit; a true return tells addToPoolSteric_0 that the geometry
	 * changed and must be checked again.
	 */
	public boolean ensureOptimizationBeforeAddon(FragmentConformer act) {
		if (optimizeOnAddon && ! act.isOptimized(optimizationLimit)) {
			if (CleanArgs.doVerbose()) CleanArgs.verbose("Optimize before addon");
			act.optimize(optimizationLimit);
			if (CleanArgs.getDebug()!=null) act.fragment.applet.place3DApplet("Optimized: ",act.coordinates);
			return true;
		}
		return false;
	}
	
	/**
	 * Returns 1 when act is appended and 0 when it matches a kept conformer. Kept conformers are
	 * scanned in index order and the first equivalent one decides, so at most one slot is
	 * replaced.
	 */
	public int addConformer(FragmentConformer act) {
		if (ensureOptimizationBeforeAddon(act)){
		}
		if (checkEquivalence) {
			for (int i=0;i<getConfCount();i++) {
				// Example: with energyTolerance 0.5, act at E=10.2 and conformer i at E=10.0
				// differ by 0.2, so their geometries are compared by RMSD; at tolerance 0.1 the
				// pair is skipped without an RMSD check.
				if (energyTolerance<0 || Math.abs(act.getEnergy()-get(i).getEnergy())<=energyTolerance) {
					boolean sm = fragment.isEquivalent(getCoordinates(i),act.getCoordinates(),rmsdLimit);
					if (CleanArgs.doVerbose()) CleanArgs.verbose("Check with #"+i+" same: "+sm);
					if (sm) {
						// With keepLowestEnergy the lower-energy geometry takes over slot i;
						// either way the pool does not grow and 0 is returned.
						if (keepLowestEnergy && act.getEnergy()<get(i).getEnergy()) {
							conformers.setElementAt(act,i);
						}
						return 0;
					}
				}
			}
		}
		conformers.add(act);
		return 1;
	}
	
	public int size() {
		return conformers.size();
	}
	
	public FragmentConformer remove(int idx) {
		return (FragmentConformer)conformers.remove(idx);
	}

	public FragmentConformer get(int idx) {
		return (FragmentConformer)conformers.get(idx);
	}

	public void sortByEnergy() {
		// Scans neighbouring pairs first so an already ascending list is left untouched and
		// quickSort is skipped.
		boolean toBeSorted=false;
		for (int i=0;i<size()-1;i++) if (get(i).getEnergy()>get(i+1).getEnergy()) {
			toBeSorted=true;
			break;
		}
		if ( ! toBeSorted) return;
		// Optimization.quickSort works only through these callbacks, which compare conformer
		// energies and swap Vector slots in place to order the conformers by ascending energy.
		Optimization.quickSort(0,conformers.size()-1,new Optimization.Sortable() {
			public boolean isGreater(int id1,int id2) {
				return get(id1).getEnergy()>get(id2).getEnergy();
			}
			
			public void swap(int id1,int id2) {
				FragmentConformer c1= get(id1);
				FragmentConformer c2= get(id2);
				conformers.setElementAt(c1,id2);
				conformers.setElementAt(c2,id1);
			}
		});
		
	}
	
	/**
	 * Shows every conformer in one 3D view labelled with its index, energy and
	 * optimization-required flag; a null printout skips all output and an empty pool only prints
	 * EMPTY.
	 */
	public void printout(String name,debugPrintout dp) {
		if (dp==null) return;
		if (size()==0) {
			dp.println("EMPTY");
			return;
		}
		double[][][] crdsm = new double[getConfCount()][][];
		String[] labels = new String[getConfCount()];
		for (int i=0;i<getConfCount();i++) {
			FragmentConformer act = get(i);
			crdsm[i] = act.getCoordinates();
			labels[i] = "#"+i+" E="+act.getEnergy()+" optreq:"+act.getOptimizationRequired();
		}
		get(0).fragment.getFragMol().place3DApplets(name,crdsm,null,labels);
	}
	
	/**
	 * Entry point for a conformer not optimized by the routing itself, so corruption warnings
	 * start disabled.
	 */
	private static int addToPoolSteric(FragmentConformer act,FragmentPool pool,FragmentPool softpool,FragmentPool hardpool,FragmentPool stereopool,debugPrintout debug) {
		return addToPoolSteric_0(act,pool,softpool,hardpool,stereopool,debug,false);
	}
	
	/**
	 * Reports a conformer that went through optimization yet failed a check: a warning goes to the
	 * debug printout and, when instrumentation is set, a flag is added and the current stack is
	 * dumped to stderr.
	 */
	private static void notifyStericCorruption(FragmentConformer act,String msg) {
		CleanSettings cl = act.fragment.getCleanSettings();
		debugPrintout dp =  CleanArgs.getDebug();
		if (dp!=null) dp.printB("WARNING! Steric corruption after optimization: "+msg);
		if (cl.getInst()!=null) {
			cl.getInst().addFlag(new Instrumentation.OptimizationCorruptedFlag());
			System.err.println("Stack trace:");
			Thread.dumpStack();
		}
	}
	 
	/**
	 * Adds the actual conformer to an appropriate pool, depending on
	 * its steric correctness. Ie. depending on whether the optimization
	 * or a preceding function has flagged steric problems in the molecule.
	 * The actual conformer will be added to one of the given pools depending
	 * on the steric feasibility of the actual conformer. 
	 * <br>It will be added to the <code>pool</code> only if it's steric valid
	 * and it doesn't need optimization. Otherwise it will be added to the
	 * <code>softpool</code> if the optimization is possible (soft errors)
	 * or to <code>hardpool</code> if the optimization is impossible. If
	 * a stereo error is detected it will be added to the 
	 * <code>stereopool</code>. Flawed structures are dropped.
	 * @param optimal the conformer has already been optimized before addition
	 * @return 1 if something has been added to <code>pool</code>
	 */
	private static int addToPoolSteric_0(FragmentConformer act,FragmentPool pool,FragmentPool softpool,FragmentPool hardpool,FragmentPool stereopool,debugPrintout debug,boolean optimal) {
		if (debug!=null) debug.printB("addToPoolSteric_0(...,"+optimal+")");
		// res is a bit set from checkSteric; the tests below read it in a fixed order, so a
		// conformer matching several groups is handled only by the first test that applies.
		int res = act.fragment.checkSteric(act.getCoordinates(),act.isOptimized(),debug);
		if ((res&0x20)!=0) {
			if (debug!=null) debug.println("Flawed structure.");
			if (optimal) notifyStericCorruption(act,"Optimized to flawed");
			return 0;
		}
		// Hard errors go to hardpool whether or not the conformer was optimized, and never reach
		// the accepted pool.
		if ((res&0xa)!=0) {
			if (debug!=null) debug.println("Hard error.");
			if (hardpool!=null) hardpool.addConformer(act);
			if (optimal) notifyStericCorruption(act,"Optimized to hard error");
			return 0;
		}
		
		// A deformed SP3 result sends the conformer to softpool only when it is not optimized to
		// 0.01; an optimized one goes on to the stereo and soft checks.
		if ((res&0x40)!=0) {
			if (debug!=null) debug.println("Deformed SP3");
			if (!act.isOptimized(0.01)) {
				if (debug!=null) debug.println("Not optimized");
				if (softpool!=null) softpool.addConformer(act);
				return 0;
			}
		}
		
		if (act.fragment.isStereoSpecified()) {
			int stereoRes = act.fragment.checkStereo(act.getCoordinates(),true,0.1,debug);
			if (debug!=null) debug.println("Stereo result: "+stereoRes+" "+Fragment.stereoResultsToString(stereoRes));
			// Bit 1 of the stereo result marks the stereo configuration as correct; without it the
			// conformer goes to stereopool.
			boolean strOk = (stereoRes&1)!=0;
			if (!strOk) {
				if (stereopool!=null) stereopool.addConformer(act);
				if (optimal) notifyStericCorruption(act,"Optimized to stereo error");
				return 0;
			}
		}
		
		// Acceptance needs both a clear optimization-required flag and none of the 0x15 bits of
		// res; anything else is handled as a soft error.
		if (!act.getOptimizationRequired() && ((res&0x15)==0)) {
			if (debug!=null) debug.println("Steric ok.");
			if (pool!=null) {
				if (optimal) {
					return pool.addConformer(act);
				} else {
					// If the target pool optimizes on addition and had to optimize act, the new
					// geometry is routed again with optimal true; that second pass never recurses,
					// so a failure there is reported as corruption instead of retried.
					if (pool.ensureOptimizationBeforeAddon(act)){
						return addToPoolSteric_0(act,pool,softpool,hardpool,stereopool,debug,true);
					} else return pool.addConformer(act);
				}
			} else return 0;
		} else {
			if (debug!=null) debug.println("Soft error/optimization required flag found");
			if (softpool!=null) softpool.addConformer(act);
			if (optimal) notifyStericCorruption(act,"Optimized to soft error");
			return 0;
		}
	}
	
	/**
	 * Empties this pool into fpool from the front; conformers that fpool rejects as equivalent are
	 * dropped, and the return counts only the accepted ones.
	 */
	public int moveAllTo(FragmentPool fpool) {
		int cnt=0;
		while (size()!=0) {
			cnt += fpool.addConformer(remove(0));
		}
		return cnt;
	}
	
	/**
	 * Optimizes and routes conformers from the head of this pool until max have reached pool or
	 * this pool is empty; with max 0 or less nothing is processed, and unprocessed conformers stay
	 * here.
	 */
	public int filterOptimize(int max,FragmentPool pool,FragmentPool softpool,FragmentPool hardpool,FragmentPool stereopool,double optLimit,CleanSettings cleanSettings) {
		int accepted=0;
		debugPrintout debug = CleanArgs.getDebug();
		if (debug!=null) debug.incLevel("Pool filter optimize");
		while (max>accepted && !conformers.isEmpty()) {
			FragmentConformer act = remove(0);
			if (debug!=null) fragment.getFragMol().place3DApplet("Before optimization",act.getCoordinates());
			act.optimize(optLimit);
			accepted += addToPoolSteric(act,pool,softpool,hardpool,stereopool,debug);
		}
		if (debug!=null) debug.decLevel();
		return accepted;
	}
	
	/**
	 * Routes conformers without optimizing them; a max of 0 or less means no limit, otherwise the
	 * loop stops once max were accepted and the rest stay here.
	 */
	public int filterSteric(FragmentPool pool,FragmentPool softpool,FragmentPool hardpool,FragmentPool stereopool,SimpleCanceller canceller, int max, CleanSettings cleanSettings) {
		int accepted=0;
		debugPrintout debug = CleanArgs.getDebug();
		
		if (debug!=null) debug.incLevel("Pool filter steric");
		while (!conformers.isEmpty()) {
			// On cancellation the method returns 0 at once, while conformers already removed stay
			// in the pools they were routed to.
			if (canceller!=null && canceller.isCancelled()) return 0;
			FragmentConformer act = remove(0);
			accepted += addToPoolSteric(act,pool,softpool,hardpool,stereopool,debug);
			if (max>0 && accepted>=max) break;
		}
		if (debug!=null) debug.decLevel();
		return accepted;
	} 
	
	/**
	 * Deletes from this pool every conformer equivalent within omitRMSD to one in set2 or set3, or
	 * to a conformer of this pool with no higher energy, and returns the number deleted; an
	 * energyLimit of 0 or less skips the energy prefilter.
	 */
	public int removeDuplicates(Multiconformer set2,Multiconformer set3,double energyLimit,double omitRMSD, CleanSettings cleanSettings) {

		if (cleanSettings.OPT_stopper_equivalences!=null) cleanSettings.OPT_stopper_equivalences.start();
		
		int removed=0;
		debugPrintout debug = CleanArgs.getDebug();
		if (debug != null) debug.incLevel("removeDuplicates");
		// Empty sets are treated like null so their loops are skipped.
		if (set2==null || set2.getConfCount()==0) {
			if (debug!=null) debug.println("Set set2 to null. "+(set2==null?"Set2==null":"set2.getConfCount="+set2.getConfCount()));
			set2 = null;
		}
		if (set3==null || set3.getConfCount()==0) {
			if (debug!=null) debug.println("Set set3 to null. "+(set3==null?"Set3==null":"set3.getConfCount="+set3.getConfCount()));
			set3 = null;
		}
		if (debug!=null) {
			debug.println("This conformer count = "+size());
			if (set2==null) debug.println("Set2 not given."); else debug.println("Set2 conformer count = "+set2.getConfCount());
			if (set3==null) debug.println("Set3 not given."); else debug.println("Set3 conformer count = "+set3.getConfCount());
			debug.println("Energy tolerance: "+energyLimit);
			debug.println("Min RMSD: "+omitRMSD);
		}
		
		double[] energies = getEnergies();
		double[] energies2 = (set2==null?null:set2.getEnergies());
		double[] energies3 = (set3==null?null:set3.getEnergies());
		
		// Deletions are only marked during the scan so indexes and the energies array stay aligned
		// with the pool.
		BitSet toBeDeleted = new BitSet(size());
		for (int i=0;i<size();i++) {
			if (debug!=null) debug.printBC("Checking "+i+" E="+energies[i]);
			if (set2!=null) {
				if (debug!=null) debug.printB("Against items in set2");
				for (int j=0;j<set2.getConfCount();j++) {
					if (energyLimit<=0 || Math.abs(energies2[j]-energies[i])<=energyLimit) {
						if (debug!=null) debug.println("Checking "+j+" in set2 E="+energies2[j]);
						if (fragment.isEquivalent(getCoordinates(i),set2.getCoordinates(j),omitRMSD)) {
							if (debug!=null) debug.printB("SAME!");
							toBeDeleted.set(i);
							break;
						}
					}
				}
			}
			if (set3!=null && ! toBeDeleted.get(i)) {
				if (debug!=null) debug.printB("Against items in set3");
				for (int j=0;j<set3.getConfCount();j++) {
					if (energyLimit<=0 || Math.abs(energies3[j]-energies[i])<=energyLimit) {
						if (debug!=null) debug.println("Checking "+j+" in set3 E="+energies3[j]);
						if (fragment.isEquivalent(getCoordinates(i),set3.getCoordinates(j),omitRMSD)) {
							if (debug!=null) debug.printB("SAME!");
							toBeDeleted.set(i);
							break;
						}
					}
				}
			}
			
			if (!toBeDeleted.get(i)) {
				if (debug!=null) debug.printB("Against items in set1");
				for (int j=0;j<size();j++) {
					if (i==j || toBeDeleted.get(j)) continue;
					if (energyLimit>0 && Math.abs(energies[j]-energies[i])>energyLimit) continue;
					// Only a partner with energy no higher than i can eliminate i, and marked
					// partners are ignored. Example: two equivalent conformers both at E=5: at
					// i=0, j=1 is not higher so 0 is marked; at i=1, j=0 is already marked and
					// skipped, so conformer 1 survives.
					if (energies[j]>energies[i]) continue;
					if (debug!=null) debug.println("Checking "+j+" in set1 E="+energies[j]);
					if (fragment.isEquivalent(getCoordinates(i),getCoordinates(j),omitRMSD)) {
						if (debug!=null) debug.printB("SAME!");
						toBeDeleted.set(i);
						break;
					}
				}
			}
		}
		// Removing from the highest index down keeps the lower marked indexes valid.
		for (int i=size()-1;i>=0;i--) {
			if (toBeDeleted.get(i)) {
				remove(i);
				++removed;
			}
		}
		if (debug!=null) {
			debug.printBC("removeDuplicates done");
			debug.println("Set1 conformer count = "+size());
			if (set2==null) debug.println("Set2 not given."); else debug.println("Set2 conformer count = "+set2.getConfCount());
			debug.decLevel();
		}

		if (cleanSettings.OPT_stopper_equivalences!=null) cleanSettings.OPT_stopper_equivalences.stop();
		return removed;
	}

	@Override
	public double[][][] getCoordinates() {
		double[][][] res = new double[size()][][];
		for (int i=0;i<res.length;i++) {
			res[i] = getCoordinates(i);
		}
		return res;
	}

	@Override
	public double[][] getCoordinates(int id) {
		return get(id).getCoordinates();
	}


	/**
	 * Setting coordinates, setting energies and applying a permutation all throw here, so through
	 * the interface this pool can only be read, counted and shrunk.
	 */
	@Override
	public void setCoordinates(double[][][] coords) {
		throw new UnsupportedOperationException("Interface method not implemented");
		
	}

	@Override
	public double[] getEnergies() {
		double[] eners = new double[size()];
		for (int i=0;i<eners.length;i++) {
			eners[i] = get(i).getEnergy();
		}
		return eners;
	}

	@Override
	public void setEnergies(double[] energies) {
		throw new UnsupportedOperationException("Interface method not implemented");
		
	}

	@Override
	public int getConfCount() {
		return size();
	}

	/**
	 * The atom count comes from the fragment's molecule, not from stored coordinates, so it does
	 * not depend on the pool holding any conformer.
	 */
	@Override
	public int getAtomCount() {
		return fragment.getFragMol().atomCount;
	}

	@Override
	public void removeConformer(int id) {
		remove(id);
	}

	public boolean getOptimizeOnAddon() {
		return optimizeOnAddon;
	}
	
	@Override
	public void applyConfPerm(int[] p) {
		throw new UnsupportedOperationException("Interface method not implemented");
		
	}	
}
