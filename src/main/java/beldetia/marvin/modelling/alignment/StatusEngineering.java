package beldetia.marvin.modelling.alignment;

import beldetia.struc.Molecule;

import java.util.Vector;

/**
 * Used to store optimization aims and other settings in Marvin Modelling Engine.
 * Originally added Status functionality will be used to be the status of the current optimization process.
 */
public class StatusEngineering extends Status {
	
	/** This variable is holding the maximal rotatable bond count
	 * to choose which ring to treat with CCF's Nr. If the count of the rotatable bonds is 
	 * larger than this value the ring will be treated as rigid group.
	 */
	private int rotatableBondsInRings;
	
	
	/**	This variable holds a value for rotatable ring sizes for deciding whether to use CCF or CCFR algorithm.
	 */
	private int rotatableRingSize;
	
	/** This variable is holding the weight of the weak restraits used in CCF algorithm.
	 */
	private double weightForRingAngleConstraints;
	
	
	/** This variable is used to decide if the ring building engine will use CCF / CCFR algorithms under modelling or not.
	 */
	private boolean treatRings;
	
	
	/** If it is true, Marvin Modelling Engine will stop optimization immidiatelly when a study is finished with a usable conformation.
	 */
	private boolean findOneSolution;
	
	
	/** If this flag is not zero, Marvin Modelling Engine will break the optimization step when the time spent from the start of the process 
	 * exceeded this amount of time.
	 */
	private int timeLimit;
	
	/** If this flag is not zero, Marvin Modelling Engine will break the optimization step when the step count spent from the start of the process
	 * exceeded this number of steps.
	 *  
	 */
	private int stepLimit;
	
	/** If the residual of the RMS value of the gradient is lower than the defined limit, optimization is stopped with succes.
	 */
	private double gradientRMSLimit;
	
	/** The actual molecule to optimize.
	 * 
	 */
	private Molecule molecule;
	
	/** If it is true in the case of successless optimization, Marvin Modelling Engine will start it again from a random start.
	 */
	private boolean randomize;
	

	/** This variable is holding the maximal number presence of the same ring in the target conformation during an optimization step
	 */
	private int ringEvalCountLimit;

	/** This variable is holding the information whether the bond length check is needed or not after optimization
	 */
	private boolean bondLengthCheck;

	/** This variable holds the information about the selected optimization scheme.
	 */
	private int optimizationScheme;
	
	/** If this field is not null, than the the optimization process will be restricted to these atoms. 
	 */
	private int[][] atoms;
	
	/** This is the array contains information about the original coordinates of the optimized geometry
	 * 
	 */
	private double[][] origCrd;
	/** This is the array contains information about the optimized geometries coordinates.
	 * 
	 */
	private double[][] randomCrd;
	
	
	/** This holds the aimed coordinates for all optimization constraints
	 * 
	 */
	private double[][] crd;
	
	/** 
	 * This holds the number of the steps needed for the optimization
	 */
	private int stepCount;
	
	/**
	 * This holds the time needed to reach a result
	 */
	private long time;
	
	/**
	 * Holds the ConstraintInfo entries added through addConstraint. setConstraints replaces the
	 * whole Vector by reference, so later additions go into the caller's Vector.
	 */
	private Vector constraints = new Vector();
	
	/**
	 * d0, the weight and the limit are fixed at construction. The actual distance stays 0 until
	 * setD is called.
	 */
	public static class ConstraintInfo {
		double distance;
		double d0;
		double weight;
		double distanceLimit;
		boolean rigid;

		public ConstraintInfo(double d0, double weight, double distanceLimit, boolean rigid) {
			this.d0 = d0;
			this.weight = weight;
			this.distanceLimit = distanceLimit;
			this.rigid = rigid;
		}

		public void setD(double distance) {
			this.distance = distance;
		}
		
		/**
		 * This gets the ACTUAL distance between atoms
		 * @return
		 */
		public double getD() {
			return distance;
		}
		
		/** This gets the aimed distance between atoms
		 * 
		 * @return
		 */
		public double getD0() {
			return d0;
		}
		
		
		public double getDistanceLimit() {
			return distanceLimit;
		}
		
		/**
		 * Returns the rigid flag given to the constructor.
		 */
		public boolean isIsRigid() {
			return rigid;
		}
		
		
		public double getWeight() {
			return weight;
		}
	}
	
	
	/** Atoms skipped during optimization
	 * 
	 */
	private int[] skippedAtoms;
	
	/**
	 * RMSD 
	 */
	private double rmsd;
	
	/**
	 * Stays 0 until set, unlike the inherited score, which starts at -1.
	 */
	public double getRmsd() {
		return rmsd;
	}

	public void setRmsd(double rmsd) {
		this.rmsd = rmsd;
	}

	/**
	 * The accessors here store and return array references, not copies, so edits through a
	 * returned array change this object's state.
	 */
	public double[][] getCrd() {
		return crd;
	}

	public void setCrd(double[][] crd) {
		this.crd = crd;
	}

	/**
	 * Reads weightForRingAngleConstraints, which is 0 until the setter runs.
	 */
	public double getWEIGHT_FOR_RING_ANGLE_CONSTRAINTS() {
		return weightForRingAngleConstraints;
	}

	public Vector getConstraints() {
		return constraints;
	}

	public void setConstraints(Vector constraints) {
		this.constraints = constraints;
	}

	public int[] getSkippedAtoms() {
		return skippedAtoms;
	}

	public void setSkippedAtoms(int[] skippedAtoms) {
		this.skippedAtoms = skippedAtoms;
	}

	public int getStepCount() {
		return stepCount;
	}

	public void setStepCount(int stepCount) {
		this.stepCount = stepCount;
	}

	/**
	 * Stored as a long, while timeLimit is an int. This class never compares the two.
	 */
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setWEIGHT_FOR_RING_ANGLE_CONSTRAINTS(double weightForRIngAngleConstraints) {
		this.weightForRingAngleConstraints = weightForRIngAngleConstraints;
	}

	public int[][] getAtoms() {
		return atoms;
	}

	/**
	 * Each inner array is kept as given, and no shape is checked here.
	 */
	public void setAtoms(int[][] atoms) {
		this.atoms = atoms;
	}

	public boolean isBondLengthCheck() {
		return bondLengthCheck;
	}

	public void setBondLengthCheck(boolean bondLengthCheck) {
		this.bondLengthCheck = bondLengthCheck;
	}

	public double[][] getCOrig() {
		return origCrd;
	}

	public void setCOrig(double[][] orig) {
		this.origCrd = orig;
	}

	public double[][] getCRandom() {
		return randomCrd;
	}

	public void setCRandom(double[][] random) {
		this.randomCrd = random;
	}

	public boolean isFindOneSolution() {
		return findOneSolution;
	}

	public void setFindOneSolution(boolean findOneSolution) {
		this.findOneSolution = findOneSolution;
	}

	public double getGradientRMSLimit() {
		return gradientRMSLimit;
	}

	public void setGradientRMSLimit(double gradientRMSLimit) {
		this.gradientRMSLimit = gradientRMSLimit;
	}

	public Molecule getM() {
		return molecule;
	}

	public void setM(Molecule molecule) {
		this.molecule = molecule;
	}

	public int getOptimizationScheme() {
		return optimizationScheme;
	}

	public void setOptimizationScheme(int optimizationScheme) {
		this.optimizationScheme = optimizationScheme;
	}

	public boolean isRandomize() {
		return randomize;
	}

	public void setRandomize(boolean randomize) {
		this.randomize = randomize;
	}

	public int getRingEvalCountLimit() {
		return ringEvalCountLimit;
	}

	public void setRingEvalCountLimit(int ringCountLimit) {
		this.ringEvalCountLimit = ringCountLimit;
	}

	public int getRotatableBondsInRings() {
		return rotatableBondsInRings;
	}

	public void setRotatableBondsInRings(int rotatableBondsInRings) {
		this.rotatableBondsInRings = rotatableBondsInRings;
	}

	public int getRotatableRingSize() {
		return rotatableRingSize;
	}

	public void setRotatableRingSize(int rotatableRingSize) {
		this.rotatableRingSize = rotatableRingSize;
	}

	public int getStepLimit() {
		return stepLimit;
	}

	/**
	 * No range check is made, so negative values are stored as given.
	 */
	public void setStepLimit(int stepLimit) {
		this.stepLimit = stepLimit;
	}

	public int getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(int timeLimit) {
		this.timeLimit = timeLimit;
	}

	public boolean isTreatRings() {
		return treatRings;
	}

	public void setTreatRings(boolean treatRings) {
		this.treatRings = treatRings;
	}
	
	/**
	 * Appends to whichever Vector is current, including one passed to setConstraints.
	 */
	public void addConstraint(ConstraintInfo ci) {
		constraints.add(ci);
	}
}
