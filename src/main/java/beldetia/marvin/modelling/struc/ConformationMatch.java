/*
 * Filters a stream of 3D structures of one molecule down to distinct, low-energy conformations.
 * run() pulls each structure from the StructureStream, checks that its connection table matches
 * the reference molecule, and passes it to add(). add() may optimize the structure with a force
 * field, rejects it when its heavy-atom RMSD to a stored conformation is within the match limit,
 * and keeps it when it sets a new energy low or lies within the energy window. The accepted clones
 * go into a Vector that every reader locks on, so getRemainingConformations() can be polled while
 * run() is working. setMolecule() or setStrSource() must run first, since they build the ranks,
 * connection table and search settings that run() compares against.
 */
package beldetia.marvin.modelling.struc;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Vector;

public class ConformationMatch implements Runnable{
	
	public static final double DEFAULT_MATCH_LIMIT = 0.5;	//Maximum heavy atom RMSD value for searchable 3D results
	/**
	 * Two RMSD tests use this value: the quick test against the last accepted conformation rejects
	 * only when the RMSD is strictly below it, while the full scan in add() also rejects an RMSD
	 * equal to it.
	 */
	private double matchLimit = DEFAULT_MATCH_LIMIT;	// maximum RMSD for exact structure search
	private Molecule molecule = null;	// Molecule for conformation generation. Cann be null
	/**
	 * After prepareMatching(), the entry for an atom whose graph-invariant rank is shared with
	 * another atom is -1; every other entry is the atom's own index.
	 */
	private int[] frozenMatch = null; // forbidden substructure sets
	private StructureStream structureStream = null; // atomic coordiante provider for conformation generation
	private Substructure3DSearch substructureSearch = new Substructure3DSearch();
	private Vector<Molecule> conformations = new Vector<Molecule >(); // found molecules
	private int[] atomRanks = null; // use for ctab comparison, this must not be changed
	/**
	 * Reference connection table; run() requires each streamed structure of equal size to match it
	 * entry by entry.
	 */
	private int[][] ctab = null;
	/**
	 * When true, the step limit grows while new conformations keep arriving, instead of being a
	 * fixed cap.
	 */
	private boolean automatic = false;
	private ForceField forceField = null; // used for energy evaluation. this might not be used for conformation energy if the 
										  // conformation is given
	private String energyPropertyKey = null;
	private int countLimit = 1000; // initially only maximal number of steps
	/**
	 * Amount the limit grows by each time it is extended; it is doubled after the one extra round
	 * that run() grants when nothing new was accepted.
	 */
	private int countStep = countLimit; // count step for increasing the step limit
	private boolean limitDoubled = false;
	/**
	 * Measured from lowestEnergy, with a strict comparison; an infinite value accepts every
	 * energy.
	 */
	private double energyWindow = 5; // energy difference for accepting conformations
	private int stepCount = 0; // step count
	/**
	 * Starts at 0.0, and add() replaces it with the first energy at step zero, so a caller can
	 * seed a baseline with setLowestEnergy() before run().
	 */
	private double lowestEnergy = 0.0; // the lowest conformation energy so far
	private double startingEnergy = 0.0;
	private int[][] matchMapping = null;
	/**
	 * run() rebuilds this overlay after each acceptance, with the accepted heavy-atom coordinates
	 * as its query, so add() first compares a new structure against that conformation.
	 */
	private ConformationOverlay overlay = null;
	private int retrievedCount = 0; // retrieved number of conformations by getRemainingConformations()
	private boolean resetPending = true; // extend the count limit if new structures were accepted during the current round
	private int acceptedSinceLimit = 0;  // number of new accepted structures
	/**
	 * When true, add() minimizes each structure with a force field before it judges the energy.
	 */
	private boolean opt = false;
	/**
	 * Raw mode skips the symmetry and search setup, the full duplicate scan and the energy window.
	 */
	private boolean raw = false;
	/**
	 * True when the molecule's conformations are supplied rather than generated; this skips the
	 * emptiness check and trajectory export, and add() then takes an energy only from a stored
	 * property.
	 */
	private boolean conformationsGiven = false;
	private SimpleCanceller canceller = null;
	private boolean exportTrajectory = true;
	private String trajectoryName ="Trajectory";
	private boolean debugEnabled = false;
	private MolExporter trajectoryExporter = null;
	private ForceField optForceField = null;
	
	private GradientOptimization optimizer = null;
	private int maxConformations = Integer.MAX_VALUE; // after exceeding this number the procedure stops
	/**
	 * Values below 1 enable the full duplicate scan in add() even without optimization.
	 */
	private int speedLevel = 0;
	private int verboseLevel = 0;
	private MolExporter debugExporter = null;
	/**
	 * Reference time for the TimeStamp property stored with each accepted conformation.
	 */
	private long startTime = 0;
	private int originalAtomCount = 0; // this is to  check if the molecule has introduced new atoms like Hs
	
	/**
	 * 
	 * @param strSource atomic coordinate provider
	 * @param mol if null then molecule should be provided by a setMolecule() call. Absence of molecule results in an 
	 * InvalidAlgorithmParameterException.
	 * @throws InvalidAlgorithmParameterException
	 */
	public ConformationMatch(StructureStream strSource,Molecule mol) throws InvalidAlgorithmParameterException{
		
		this.structureStream = strSource;
		if(mol != null){
			// setHasConformations(true) comes after this call, so the null or empty check in
			// prepareMatching() still applies when the constructor is given a molecule.
			setMolecule(mol);
			setHasConformations(true);
		}
		startTime = System.currentTimeMillis();
	}
	/**
	 * Prepares the symmetry information and the 3D search for the current molecule. Called by setStrSource() and setMolecule().
	 * @throws InvalidAlgorithmParameterException
	 */
	private void prepareMatching() throws InvalidAlgorithmParameterException{

		if (!conformationsGiven && (molecule == null || molecule.isEmpty())){
			throw new InvalidAlgorithmParameterException("ConformationMatch cannot run with null or empty molecule.");
		}
		if (isRaw()){
			return;
		}
	    // Raw mode returns above, so ranks, ctab and frozenMatch stay null in that mode.
	    atomRanks = new int[molecule.getAtomCount()];
	    ctab = molecule.getCtab();
	    molecule.getGrinv(atomRanks, 2); // ranks the atoms by graph invariants
	   					
	    Object placeholder = null;
	    HashMap map = new HashMap();
	    BitSet frozenAtoms = new BitSet();
	    
	    // Groups atom indices by rank: ranks [1,2,2,3] give {1:[0], 2:[1,2], 3:[3]}, and each
	    // array grows by one copied element per duplicate.
	    for (int i = 0; i < atomRanks.length; i++) {
	    	int[] intArray = (int[])map.get(atomRanks[i]);
	    	if (intArray != null) {
	    		int[] newArray = new int[intArray.length + 1];
	    		newArray[intArray.length] = i;
	    		for (int j = 0; j < newArray.length - 1; j++) {
	    		    newArray[j] = intArray[j];
	    		}
	    		map.put(atomRanks[i], newArray);

	    	} else {
	    		int[] newArray = new int[1];
	    		newArray[0] = i;
	    		map.put(atomRanks[i], newArray);
	    	}
	    }
	    // An atom is treated as symmetric when its rank bucket holds more than one index; for the
	    // example above, atoms 1 and 2 are marked.
	    for (int i = 0; i < atomRanks.length; i++){
	    	int[] intArray = (int[])map.get(atomRanks[i]);
	    	if (intArray != null && intArray.length > 1) {
	    		frozenAtoms.set(i);
	    	}
	    }
	    // Continuing the example, frozenMatch becomes [0,-1,-1,3]: symmetric atoms are left free
	    // and the rest are pinned to their own index.
	    frozenMatch = new int[molecule.getAtomCount()];
	    int L = 0;
	    for(int i = 0; i<molecule.getAtomCount();i++){
	    	if (frozenAtoms.get(i)){ // this atom has symmetry equivalent partners
	    		frozenMatch[i] = -1;
	    	} else {
	    		frozenMatch[i] = i;
	    	}
	    }
		if(!isRaw()){
			substructureSearch.setTarget(molecule);
			substructureSearch.setFrozenMatch(frozenMatch);
			substructureSearch.setIgnoreGeometryMatching(false,getMatchLimit());
			substructureSearch.setIgnoreExactMatching(false);
		}	
		acceptedSinceLimit = 0;
		// A zero limit in manual mode means no limit; setCountLimit() brings the value back to
		// Integer.MAX_VALUE.
		if(!this.automatic && countLimit ==0){
			setCountLimit((long)Integer.MAX_VALUE); 
		}
	}
	
	@Override
	public void run() {
	
		structureStream.setMolecule(molecule);
		if (forceField != null) {
			// The force field is set up for the reference molecule once, before any structure is
			// read; add() then only changes its coordinates.
			forceField.init(molecule); // sets the forecfield for the given molecule.
		}
		try {
			// If opening the debug file fails, debugExporter stays null, and add() skips writing
			// to it.
			debugExporter = new MolExporter("debug.sdf","sdf");
		} catch (MolExportException e2) {
			e2.printStackTrace();
		} catch (IllegalArgumentException e2) {
			e2.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		// Shows the stream and then polls every 10 ms, so processing starts only after the stream
		// is no longer visible.
		structureStream.setVisible(true);
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		while(structureStream.isVisible()){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		while (structureStream.hasNext()){
			if(getCanceller() != null && getCanceller().isCancelled()){
				System.err.println("Cancel.");
				structureStream.exit();
				return;
			}
			
			// Example in automatic mode with limit 1000 and step 1000: at step 1000 with new
			// acceptances the limit becomes 2000; with none, it becomes 2000 once and countStep
			// becomes 2000; hitting that limit again with nothing new ends the run.
			if (stepCount >= countLimit) { // we have reached the step count limit

				if (automatic && resetPending && acceptedSinceLimit > 0) {
					setCountLimit(stepCount + countStep);
					System.err.print("|");
					limitDoubled = false;
					acceptedSinceLimit = 0; // reset the counter for new structures
					
					// This branch and the extra-round branch both hand the next structure to the
					// stream as its molecule, which consumes one structure before the regular
					// next() below.
					structureStream.setMolecule(structureStream.next());
				} else { // if not multiplied the size yet
					if (limitDoubled || !automatic) { //one time is enough
						if(automatic){
						}
						structureStream.exit();
						return; 
					} else {
						limitDoubled = true;
						System.err.print(countStep + "*" + 2 + "|");
						setCountLimit(stepCount + countStep);
						countStep *= 2;
						structureStream.setMolecule(structureStream.next());
					}
				}
			}

			Molecule currentMol = (Molecule) structureStream.next();
		    // The trajectory file is written only when verboseLevel exceeds 1; its exporter is
		    // opened on first use.
		    if((isRaw() || (exportTrajectory && !hasConformations())) && (verboseLevel > 1) ){
		    	if(trajectoryExporter == null){
					try {
						trajectoryExporter = new MolExporter("debugTrajctory.sdf","sdf");
					} catch (MolExportException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				try {
					trajectoryExporter.write(currentMol);
				} catch (MolExportException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
			
			// A structure with a different atom count, or any connection-table entry that differs,
			// aborts the run with an exception.
			if (molecule != null && currentMol.getAtomCount() == molecule.getAtomCount()) {
				int[] currentAtomRanks = new int[currentMol.getAtomCount()];
				int[][] currentCtab = currentMol.getCtab();
				currentMol.getGrinv(currentAtomRanks, 2);

				int c = 0;
				for (int i = 0; i < currentCtab.length; i++) {
					for (int j = 0; j < currentCtab[i].length; j++) {
						if (currentCtab[i][j] != ctab[i][j]) {
							throw new UnsupportedOperationException("ConformationMatch can only be applied to conformations of the SAME molecule. Ctab mismatch error.");
						}
					}
				}
			}else if(molecule != null){
				throw new UnsupportedOperationException("ConformationMatch can only be applied to conformations of the SAME molecule.");
			}
			// Each acceptance resets the overlay to the accepted heavy-atom structure, so the
			// quick test in the next add() compares against it.
			if (add(currentMol)){ // accepted molecule
				overlay = new ConformationOverlay();
				if(overlay.getMol() == null){ // for query
					Molecule heavyAtomMol = currentMol.cloneMolecule(); // add() compares heavy atoms
					Hydrogenize.convertExplicitHToImplicit(heavyAtomMol, MolAtom.ALL_H);
					overlay.setMol(heavyAtomMol);
				}
				double[][] targetCoords = new double[overlay.getMol().getAtomCount()][3];
				ConformationOverlay.getAtomicCoordinates(overlay.getMol(),
						targetCoords);
				overlay.setQueryCoordinates(targetCoords);
				acceptedSinceLimit++;
				
			}
			
			synchronized (conformations) {
				// The size is checked after the add, and add() itself stores while the size is
				// still at most the maximum, so up to maxConformations + 1 entries can exist when
				// the loop stops.
				if (conformations.size() > maxConformations) {
					structureStream.exit();
					return;
				}
			}
			stepCount++;
		}

		// The final conformation set is handed to Diversity before the stream is closed.
		Diversity.getDiversity(getConformations());
		structureStream.exit();
	
	}

	/**
	 * Sets the lowestEnergy and startingEnergy if stepCount == 0 and adds the structure if it is 
	 * a new low or within the energy window. Also rejects it if it matches with any other previous 
	 * accepted structure.
	 * 
	 * @param currentMol the new conformation
	 * @return true if the new conformation is accepted false otherwise
	 */
	public boolean add(Molecule currentMol) {
		
		// Hydrogens are made implicit so that every RMSD comparison uses heavy atoms only.
		Molecule heavyAtomMol = currentMol.cloneMolecule();
		Hydrogenize.convertExplicitHToImplicit(heavyAtomMol, MolAtom.ALL_H);
		
		double[][] targetCoords = new double[heavyAtomMol.getAtomCount()][3];
		// Zero marks that nothing has been seen yet; the first call records the heavy-atom count,
		// and later mismatches are only reported, never rejected.
		if(originalAtomCount ==0){
			originalAtomCount = heavyAtomMol.getAtomCount();
			System.err.println("Original molecule is:");
			System.err.println(heavyAtomMol.toFormat("sdf"));
		}
		ConformationOverlay.getAtomicCoordinates(heavyAtomMol, targetCoords);
		int previousConfCount = 0;
		boolean checkForDoublets = true;
		synchronized (conformations) {// this should ensure that no miracle
									  // gets lost
			if (conformations == null) {
				conformations = new Vector<Molecule>();
			}
			
			previousConfCount = conformations.size();
		}
		// For the very first structure there is nothing to compare against, so it goes straight to
		// the energy stage.
		if (previousConfCount > 0) {// not the first molecule
			
			if (matchMapping == null) { // it is not yet set yet
				matchMapping = new int[2][currentMol.getAtomCount()];

				for (int i = 0; i < matchMapping[0].length; i++) {
					matchMapping[0][i] = i;
					matchMapping[1][i] = i;
				}
			}
			if(heavyAtomMol.getAtomCount() != originalAtomCount || targetCoords.length != originalAtomCount){
				System.err.println("Molecule has changed:");
				System.err.println(heavyAtomMol.toFormat("sdf"));
			}
			
			overlay.setTagetCoordinates(targetCoords);

			// A NaN RMSD is only reported: NaN < limit is false, so such a structure is not
			// rejected here.
			double rms = overlay.getBestRMS();
			if(Double.isNaN(rms)){
				System.err.println("Alignement failed due to NaN.");
			}
			if (rms < getMatchLimit()) {
				return false;
			}
			
		}
		double energy = 0.0;
		double[] originalCoords = null;
		
		optForceField = null;
		if (isOpt()) {
			try {
					// With no force field set, a fresh MMFF94 is built for this structure;
					// otherwise the existing one is fed this structure's coordinates, and its old
					// coordinates are kept for restoring later.
					optForceField = getFf();
					if(optForceField == null){
						System.err.println("Forcefield is not set in ConformationMatch.");
						
						optForceField = new MMFF94();
						optForceField.init(currentMol);
						optForceField.setCrd(getMolCoordinates(currentMol));
						
						
					}else {
						
						if (!optForceField.isInit()){
							optForceField.init(currentMol);
						}
						originalCoords = JLinAlg.VectCopy(getMolCoordinates(currentMol));
						optForceField.setCrd(getMolCoordinates(currentMol));
						optForceField.setVariables(getMolCoordinates(currentMol));
					}
					
					optimizer = new GradientOptimization(optForceField); // for the force field used now
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				
			optimizer.setVerboseLevel(getVerboseLevel());
			optimizer.setGradientRMSLimit(10e-6);
				
				try {
					if (debugExporter != null) {
						debugExporter.write(currentMol);
					}
				} catch (MolExportException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
				// A failed minimization aborts the whole search if nothing has been accepted yet;
				// otherwise it only rejects this structure.
				if(!optimizer.run()){
					synchronized(conformations){
						if(conformations.size() ==0){
							throw new UnsupportedOperationException("Initial optimization failed.");
						}
					}
					
					return false;
				}
				if(getEnergyPropertyKey() == null){
					setEnergyPropertyKey("ForceField_Energy");
				}
				currentMol.setProperty(getEnergyPropertyKey(),Double.toString(optForceField.getEnergy()));
			} catch (GradientOptimization.GradientOptimizationException e) {
				e.printStackTrace();
			}
			
			// From here on the optimized geometry replaces the input, so the stored conformation
			// and its energy come from the minimized coordinates.
			currentMol = optForceField.getMoleculeWithLastUsedCoordinates();
			if(getEnergyPropertyKey() == null){
				setEnergyPropertyKey("ForceField_Energy");
			}
			energy = optForceField.getEnergy();
			currentMol.setProperty(getEnergyPropertyKey(),Double.toString(energy));
			
			// restore the force field coordinates
			if(originalCoords != null){
				optForceField.setCrd(originalCoords);
				
			}
			checkForDoublets = true;
		} else if (getFf() != null && getFf().isInit()) { // has FF set
				getFf().setCrd(getMolCoordinates(currentMol));
				energy = getFf().getEnergy();
			
		} else if(!hasConformations() || (getEnergyPropertyKey() != null
				&& currentMol.getPropertyObject(getEnergyPropertyKey()) != null)) { //else /no FF no opt
			energy = this.getEnergy(currentMol);
		}
		// A new low must beat the old one by more than 1e-4; with lowest -50.0, an energy of
		// -50.00005 is not a new low. A new low is stored at once, without the full duplicate
		// scan, the window or the size cap.
		if (energy < getLowestEnergy() - 1e-4) {
			Molecule tmpMol = currentMol.cloneMolecule();
			tmpMol.setProperty("Reason","Lowest energy");
			tmpMol.setProperty("Step count",Integer.toString(stepCount));
			long timeMs = System.currentTimeMillis() - startTime;
			tmpMol.setProperty("TimeStamp"," "+timeMs); //absolute conformation generation time in ms
			if(getEnergyPropertyKey() == null){
				setEnergyPropertyKey("ForceField_Energy");
			}
			tmpMol.setProperty(getEnergyPropertyKey(),Double.toString(energy));
			
			synchronized (conformations) {
				conformations.addElement(tmpMol);
			}
			setLowestEnergy(energy);
			return true;
		}

		boolean toBeRejected = false;
		// The full scan runs only when something is already stored, optimization or speed level
		// below 1 asks for it, and raw mode is off.
		if (previousConfCount > 0
				&& (isOpt() || getSpeedLevel() < 1) && !isRaw()) {
			if (currentMol == this.molecule || checkForDoublets){
				checkForDoublets = true;
			}
			int count = -1;
			Molecule candidate = currentMol.cloneMolecule();
			Hydrogenize.convertExplicitHToImplicit(candidate, MolAtom.ALL_H);
			
			targetCoords = new double[candidate.getAtomCount()][3];
			ConformationOverlay.getAtomicCoordinates(candidate, targetCoords);

			overlay.setQueryCoordinates(targetCoords);
			count = conformations.size();
			toBeRejected = false;
			// Compares newest to oldest and stops at the first stored conformation whose
			// heavy-atom RMSD is within the match limit, inclusive.
			for (int index = count - 1; index >= 0; index--) {
				double rms = 0;
				Molecule mol = conformations.elementAt(index).cloneMolecule();
				Hydrogenize.convertExplicitHToImplicit(mol, MolAtom.ALL_H);
				
				// the array given to the overlay as query is reused here
				ConformationOverlay.getAtomicCoordinates(mol, targetCoords);
				overlay.setTagetCoordinates(targetCoords);

				rms = overlay.getBestRMS();
				toBeRejected = (toBeRejected || (rms <= getMatchLimit()));

				if (toBeRejected) {
					System.err.print("-");
					int[] res = overlay.getBestMatch();
					
					int[] originalMol = new int[currentMol.getAtomCount()];
					for(int i= 0; i< originalMol.length;i++){
						originalMol[i] = i;
					}
					int[][] map = new int[2][];

					map[0] = res;
					map[1] = originalMol;
				}

				if (toBeRejected) {
					break;
				}
			}
		}
		if (toBeRejected) {
			return false;
		} else {
			// At step zero this energy becomes both the starting energy and the lowest,
			// overwriting the 0.0 default.
			if (stepCount == 0) {				
				
				setLowestEnergy(energy);
				setStartingEnergy(energy);
			}
			// Example: lowest -120 and window 5 accept -116 but refuse -115, because the
			// comparison is strict.
			if(!toBeRejected
					&& (Double.isInfinite(energyWindow)
							|| (energy < lowestEnergy + energyWindow) || isRaw())) {

				if (getVerboseLevel() > 1) {
				}
				if (conformations.size() > maxConformations) {
					return false;
				}
				if(getEnergyPropertyKey() == null){
					setEnergyPropertyKey("ForceField_Energy");
				}
				Molecule tmpMol = currentMol.cloneMolecule();
				tmpMol.setProperty("Step count",Integer.toString(stepCount));
				long timeMs = System.currentTimeMillis() - startTime;
				tmpMol.setProperty("TimeStamp"," "+timeMs); //absolute conformation generation time in ms
				tmpMol.setProperty(getEnergyPropertyKey(),Double.toString(energy));
				
				synchronized (conformations) {
					conformations.addElement(tmpMol);
				}
				if (energy < getLowestEnergy()) {
					setLowestEnergy(energy);
				}
				
				// Each automatic acceptance moves the limit to at least countStep beyond the
				// current step: accepting at step 400 with limit 1000 and step 1000 sets it to
				// 1400. run() then raises acceptedSinceLimit back to 1.
				if(automatic && stepCount+countStep > countLimit){
					System.err.print(">>");
					setCountLimit(stepCount+countStep);
					
					resetPending = true;
					acceptedSinceLimit = 0; // round over no new structure
					
				}

				return true;
			}
		}

		// Reached only for a structure that was not a duplicate but fell outside the energy
		// window, so this returns false.
		return toBeRejected;

	}
	/**
	 * Flattens per-atom rows into x0,y0,z0,x1,... which is the layout getMolCoordinates() produces
	 * and the force field setters take.
	 */
	private double[] toFlatCoordinates(Molecule m ){
		double[][] coords = ConformerEquivalenceUtils.getMolCoordinates(m);
		double[] retVal = new double[coords.length*3];
		for(int i=0;i<coords.length;i++){
			retVal[i*3] = coords[i][0];
			retVal[i*3 + 1] = coords[i][1];
			retVal[i*3 + 2] = coords[i][2];
		}
		return retVal;
	}
	/**
	 * A stored property wins and must be a String that parses as a double. Otherwise the force
	 * field, or the optimizing one if add() created it, scores the molecule, is restored to its
	 * previous coordinates, and the result is recorded as Conformation_Energy.
	 */
	public double getEnergy(Molecule mol){
		double energy = 0.0;
		String temp = null;
		ForceField ff = getFf();
		if(getEnergyPropertyKey() != null && (temp = (String)mol.getPropertyObject(getEnergyPropertyKey())) != null){
			energy = Double.parseDouble(temp);
		}else {
			if(ff == null){
				throw new UnsupportedOperationException("No way to get the energy of the conformation in ConformationMatch, set the proper property key or forcefield.");
			}
			
			
			if(optForceField != null){
				ff = optForceField;
			}
			if (!ff.isInit()){
				ff.init(mol);
			}
			double[] oldCoords = getMolCoordinates(ff.getMoleculeWithLastUsedCoordinates());
			ff.setCrd(toFlatCoordinates(mol));
			ff.setVariables(toFlatCoordinates(mol));
			energy = ff.getEnergy();
			
			ff.setCrd(oldCoords);
			ff.setVariables(oldCoords);
			mol.setProperty("Conformation_Energy",Double.toString(energy));
		}
		return energy;
	}
	
	public Molecule[] getConformations() {
		
		Molecule[] retVal = new Molecule[getConformationCount()];
		return conformations.toArray(retVal);
	}

	/**
	 * Returns only the conformations stored since the previous call: with 5 stored and 3 already
	 * handed out, it returns indexes 3 and 4 and moves the mark to 5.
	 */
	public Molecule[] getRemainingConformations() {
		Object placeholder = null;
		Molecule[] retVal = null;
		synchronized (conformations) {
			retVal = new Molecule[conformations.size()- retrievedCount];
			for(int i = 0; i<retVal.length; i++){
				retVal[i] = (Molecule)conformations.elementAt(i+retrievedCount);
			}
			retrievedCount = conformations.size();
			
		}
		return retVal;
		
	}
	public int getConformationCount() {
		synchronized (conformations) {
			if(conformations == null){
				return 0;
			}else {
				return conformations.size();
			}
		}
	}

	/**
	 * Keeps the 3D substructure search's geometry threshold in step with the RMSD limit used by
	 * add().
	 */
	public void setMatchLimit(double limit) {
		this.matchLimit = limit;
		substructureSearch.setIgnoreGeometryMatching(false,matchLimit);
	}

	public double getMatchLimit() {
		return this.matchLimit;
	}

	/**
	 * For conformation inputs
	 * @param molecule
	 * @throws InvalidAlgorithmParameterException 
	 */
	public void setMolecule(Molecule molecule) throws InvalidAlgorithmParameterException {
		this.molecule = molecule;
		this.prepareMatching();
	}
	public Molecule getMol(){
		return molecule;
	}
	/**
	 * For structure stream generated conformations.
	 * @param strSource
	 * @throws InvalidAlgorithmParameterException 
	 */
	public void setStrSource(StructureStream strSource) throws InvalidAlgorithmParameterException {
		this.structureStream = strSource;
		prepareMatching();
	}

	public StructureStream getStrSource() {
		return structureStream;
	}

	public void setAutomatic(boolean automatic) {
		this.automatic = automatic;
	}

	public boolean isAutomatic() {
		return automatic;
	}
	public ForceField getFf() {
		return forceField;
	}
	public void setFf(ForceField ff) {
		this.forceField = ff;
	}
	public String getEnergyPropertyKey() {
		return energyPropertyKey;
	}
	public void setEnergyPropertyKey(String energyPropertyKey) {
		this.energyPropertyKey = energyPropertyKey;
	}
	public int getCountLimit() {
		return countLimit;
	}
	/**
	 * Sets the limit directly, without the rounding and the stderr log of setCountLimit(long).
	 */
	public void setCountLiímit(int countLimit) {
		this.countLimit = countLimit;
	}
	public void setCountLimit(long countLimit){
		// Math.round yields an int here, so a value beyond the int range saturates at
		// Integer.MAX_VALUE.
		this.countLimit = (int)Math.round(countLimit);
		System.err.print("<"+countLimit+">");
	}
	public double getEnergyWindow() {
		return energyWindow;
	}
	public void setEnergyWindow(double energyWindow) {
		this.energyWindow = energyWindow;
	}


	/**
	 * The new vector becomes both the result store and the object that later synchronized blocks
	 * lock on; retrievedCount is not reset.
	 */
	public void setConformations(Vector<Molecule> conformations) {
		this.conformations = conformations;
	}
	public void setLowestEnergy(double lowestEnergy) {
		this.lowestEnergy = lowestEnergy;
	}
	public double getLowestEnergy() {
		return lowestEnergy;
	}
	public void setOpt(boolean opt) {
		this.opt = opt;
	}
	public boolean isOpt() {
		return opt;
	}
	public void setHasConformations(boolean hasConformations) {
		this.conformationsGiven = hasConformations;
	}
	public boolean hasConformations() {
		return conformationsGiven;
	}
	public void setCanceller(SimpleCanceller canceller) {
		this.canceller = canceller;
	}
	public SimpleCanceller getCanceller() {
		return canceller;
	}
	/**
	 * Packs coordinates as x,y,z per atom, in atom index order, so atom i's x sits at index 3*i.
	 */
	public static double[] getMolCoordinates(Molecule m) {
		double[] crd = new double[3 * m.getAtomCount()];

		for (int i = 0; i < m.getAtomCount(); ++i) {
			MolAtom a = m.getAtom(i);
			int i3 = 3 * i;

			crd[i3++] = a.getX();
			crd[i3++] = a.getY();
			crd[i3] = a.getZ();
		}
		return crd;
	}
	/**
	 * Reads crd in the same layout as getMolCoordinates(), so it needs at least three values per
	 * atom.
	 */
	public static void setMolCoordinates(double[] crd, Molecule m) {
		for (int i = 0; i < m.getAtomCount(); ++i) {
			MolAtom a = m.getAtom(i);
			int i3 = 3 * i;

			a.setX(crd[i3++]);
			a.setY(crd[i3++]);
			a.setZ(crd[i3]);
		}
	}
	
	public void setMaxNumberOfConformations(int maxConformations) {
		this.maxConformations = maxConformations;
	}
	
	public int getMaxNumberOfConformations() {
		return maxConformations;
	}
	public void setSpeedLevel(int speedLevel) {
		this.speedLevel = speedLevel;
	}
	public int getSpeedLevel() {
		return speedLevel;
	}

	public boolean isRaw() {
		return raw;
	}
	public void setRaw(boolean raw) {
		this.raw = raw;
	}
	public String getTrajectoryName() {
		return trajectoryName;
	}
	public void setTrajectoryName(String trajectoryName) {
		this.trajectoryName = trajectoryName;
	}
	/**
	 * default level is 0
	 */
	public int getVerboseLevel() {
		return verboseLevel;
	}
	public void setVerboseLevel(int verboseLevel) {
		this.verboseLevel = verboseLevel;
	}
	public double getStartingEnergy() {
		return startingEnergy;
	}
	public void setStartingEnergy(double startingEnergy) {
		this.startingEnergy = startingEnergy;
	}
	
}
