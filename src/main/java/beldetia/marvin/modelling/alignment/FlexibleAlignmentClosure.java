/*
 * A ring for a flexible alignment whose ring constraints take the pair distance and a weight from
 * that alignment instead of fixed values.
 */
package beldetia.marvin.modelling.alignment;

import java.util.BitSet;

/**
 * A ring of the FlexibleAlignment class, which 
 * creates ring constraints with custom scaling distances. 
 */
class FlexibleAlignmentClosure extends FlexibleRing {

	private final FlexibleAlignment alignment;

	FlexibleAlignmentClosure(
		FlexibleAlignment alignment, 
		int sssrID, 
		int[] atom, 
		BitSet bitSet1, 
		BitSet bitSet2) {

		super(sssrID, atom, bitSet1, bitSet2);
		this.alignment = alignment;
	}

	protected RingConstraint createRingConstraint(int atom1, int atom2, boolean internal) {

		double dist = FlexibleAlignment.getDistance(alignment, atom1, atom2);
		double stf = FlexibleAlignment.getStepTolerance(alignment);
		
		// Internal pairs get the alignment's energy scale in place of its step tolerance.
		if (internal)
			stf = FlexibleAlignment.getEnergyScale(alignment);

		// Passes the alignment's crd and tmp arrays, the chosen weight, the distance and this
		// ring's SSSR ID.
		RingConstraint RC = new RingConstraint(alignment.crd, alignment.tmp, stf, dist, getSssrID());
		RC.setAtom1(atom1);
		RC.setAtom2(atom2);

		return RC;
	}
}
