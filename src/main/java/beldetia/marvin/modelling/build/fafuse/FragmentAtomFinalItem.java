/*
 * Records how one target atom, numbered by no, is to be placed, in one of five states given by the
 * P_ constants. Each constructor sets the state and the fields that belong to it, and the
 * no-argument constructor leaves state 0. getSelections counts the alternative placements a state
 * offers. Optimization flags can be kept per selection through setOptRequired and read back
 * through isOptRequired.
 */
package beldetia.marvin.modelling.build.fafuse;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.multiDim;

public class FragmentAtomFinalItem  {
	public int no = -1;
	public boolean opt_required = false;		// true if any of selections needs optimization
	public boolean opt_required_selection[] = null;
	public static final int P_DONE = 1;
	public static final int P_INSP = 2;
	public static final int P_NEWD_PLUS = 3;
	public static final int P_NEWD_PLUSMINUS = 4;
	public static final int P_OPTIMIZED = 5;
	public int state = 0;			// one of the P_ constants, 0 if not set

	public double extraAtomC[] = null;         // state P_NEWD_PLUS || P_NEWD_PLUSMINUS
	public double [][] optimizedC = null;		// state P_OPTIMIZED;
	public double [] optimizedM = null;

	public multiDim extrac = null;			// state P_NEWD_PLUS || P_NEWD_PLUSMINUS
	public multiDim orthoBase = null;
	public multiDim orthoC = null;			// state P_INSP

	/**
	 * In-space placement offers one selection per entry of orthoC, the plus/minus case two, the
	 * other states one, and an unset state none.
	 */
	public int getSelections()  {
		switch (state) {
		case P_DONE:
			return 1;
		case P_INSP:
			return orthoC.size();
		case P_NEWD_PLUS:
			return 1;
		case P_NEWD_PLUSMINUS:
			return 2;
		case P_OPTIMIZED:
			return 1;
        default:
			return 0;
		}
	}

	public boolean isOptRequired()  {
		return opt_required;
	}

	/** Method answering necessity of geometry optimization for each selection.
	  * Method utilizes previously set 'opt_required_selection' array.
	**/

	public boolean isOptRequired(int anchAtomID)  {
		// A null array or an index outside it falls back to the overall flag.
		if ( (opt_required_selection == null) || (anchAtomID < 0) || (anchAtomID >= opt_required_selection.length) )
			return opt_required;

		return opt_required_selection[anchAtomID];
	}

	/**
	 * The new array length is the largest of the old length, 2*id, id+1 and twice the selection
	 * count. For example, id 3 on an empty item in state P_NEWD_PLUSMINUS gives max(0, 6, 4, 4) =
	 * 6. The overall flag is set as well, so isOptRequired() turns true.
	 */
	public void setOptRequired(int anchAtomID)  {
		opt_required = true;

		if ( (opt_required_selection != null) && ( opt_required_selection.length > anchAtomID ) )  {
			opt_required_selection[anchAtomID] = true;
		} else {

			int old_length = 0;
			if (opt_required_selection != null) old_length = opt_required_selection.length;

			boolean old_opt_required_selection[] = new boolean[Math.max(old_length, Math.max(Math.max(anchAtomID*2, anchAtomID+1), getSelections()*2))];

			// Earlier flags are copied across; new slots start false.
			if (opt_required_selection != null)
				for (int i=0; i<old_length; ++i) old_opt_required_selection[i] = opt_required_selection[i];

			old_opt_required_selection[anchAtomID] = true;
			opt_required_selection = old_opt_required_selection;
		}
	}

	public FragmentAtomFinalItem()  {
	}

	public FragmentAtomFinalItem (int anchIndex) {
		no = anchIndex;
		state = P_DONE;
	}

	/**
	 * plusMinus picks P_NEWD_PLUSMINUS with two selections, otherwise P_NEWD_PLUS with one.
	 */
	public FragmentAtomFinalItem (int anchIndex, multiDim basTransform, double[] extraAtom, boolean plusMinus) {
		no = anchIndex;
		state = plusMinus?P_NEWD_PLUSMINUS:P_NEWD_PLUS;
		extraAtomC = extraAtom;
		extrac = basTransform;
	}

	public FragmentAtomFinalItem (int anchIndex, multiDim orthBase, multiDim orthoC) {
		no = anchIndex;
		state = P_INSP;
		orthoBase = orthBase;
		this.orthoC = orthoC;
	}

	public FragmentAtomFinalItem (int anchIndex, double[][] optimized, double[] metric) {
		no = anchIndex;
		state = P_OPTIMIZED;
		optimizedC = optimized;
		optimizedM = metric;
	}

	public void printout(debugPrintout debug)  {
		debug.println("Target atom: " + no);
		debug.println("Selections:  " + getSelections());
		debug.println("Optimization required: " + opt_required);
        debug.println("Optimization required for selections:");
        if (opt_required_selection == null) debug.println("null");
        else
            for (int i=0; i<opt_required_selection.length; ++i)  {
                debug.println("" +  i + ": " + opt_required_selection[i]);
            }

		// Only the fields of the current state are printed; state 0 prints no state section.
		switch (state)  {
		case P_DONE:
			debug.println("State: DONE");
			break;

		case P_INSP:
			debug.println("STATE: In-Space placement");

			debug.println("Orthogonal base:");
			orthoBase.printDebug(debug);

			debug.println("In space vectors (base linear combinations):");
			orthoC.printDebug(debug);
			break;

		case P_NEWD_PLUS:
		case P_NEWD_PLUSMINUS:
			debug.println("Extra atom coordinates. Placement:" + ((state==P_NEWD_PLUS)?"PLUS":"PLUS/MINUS"));
			debug.println("Extra atom coordinates:");
			debug.printVector(extraAtomC);
			debug.println("Extra refinement coordniates:"); extrac.printDebug(debug);
			break;

		case P_OPTIMIZED:
			debug.println("Optimized");
			debug.println("Optimized metric and coordinates:");
			debug.printCoord(optimizedC, optimizedM);
			break;
		}
	}


}
