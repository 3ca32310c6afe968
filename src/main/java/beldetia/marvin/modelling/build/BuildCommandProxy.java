/*
 * Build command that reports the conformers of another command instead of building its own. Each
 * call passes on only the conformers of the underlying command not yet reported, rebuilt in this
 * fragment's atom order and registered with their energies. The atom mapping comes from a 3D
 * substructure search on the first conformer handled and is reused afterwards. Molecule access and
 * the child-failure check are delegated to the underlying command.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.struc.Molecule;


public class BuildCommandProxy extends BuildCommand
{
	private BuildCommand baseCommand = null;
	
	
	private BuildSequence.Build proxyBuild = null;	
	private int[] atomPermutation = null;
	/**
	 * Maps atom k of the underlying fragment to its index here; found once, then reused for every
	 * later conformer.
	 */
	private int[] permutation = null;
	/**
	 * Number of the underlying command's conformers this proxy has already reported.
	 */
	int cachedCount = 0;

	@Override
	boolean hasDirectFragmentBuildChildFailed () {
		return baseCommand.hasDirectFragmentBuildChildFailed_0();
	}
	
	
	
	/**
	 * Shares the target's settings and adds the target as a subtree under the given parent.
	 */
	public BuildCommandProxy (BuildCommand parentBuildCommand, BuildCommand target, BuildSequence.ProxyBuild proxyBuild) {
		super (target.settings);
		
		this.baseCommand = target;
		this.proxyBuild = proxyBuild;
		atomPermutation = proxyBuild.getAtomperm ();	
		
		setParentCommand (parentBuildCommand);
		addSubtree (target);
		
		doSkipProxBlenEqCheck ();
	}

	@Override
	void initProgressMonitor () {
	}
	
	@Override
	myMolecule getMolecule () {
		return baseCommand.getMolecule ();
	}
	
	@Override
	BuildSequence.Build getBuild () {
		return proxyBuild;
	}
	
	@Override
	int invokeBuild2 (int minimalConformers, BuildEffort e) {
		if (CleanArgs.verboseLevel > 0) {
			CleanArgs.verboseInc ("Proxy invoked");
		}
		int nc = buildFromCache (minimalConformers, e);
		if (CleanArgs.verboseLevel > 0) {
			CleanArgs.verboseDec ("Done:" + getStateString (nc));
		}
		
		return nc;
		
	}

	/*
	 * Reports the conformers of the underlying command that were not reported yet,
	 * remapped to this fragment's atom order. Returns 1 on success.
	 */
	int buildFromCache (int minimalConformers, BuildEffort e) {
		debugPrintout p = CleanArgs.getDebug ();
		if (p != null) {
			p.printB ("Proxy invokeBuild()");
		}
		
		double[][][] bcrds = baseCommand.getCoordinates ();
		
		int brc = (bcrds == null ? 0 : bcrds.length);
			
		// The target is asked to build only when every one of its conformers has already been
		// reported; the request is minimalConformers plus cachedCount minus brc, so with 3 wanted
		// and 5 of 5 reported it builds 3. Any state other than 1 is returned unchanged.
		if (brc <= cachedCount) {
			if (p != null) {
				p.printB ("Invoke unerlying build");
			}
			int builtState = baseCommand.build (minimalConformers - brc + cachedCount, e);
			if (builtState != 1) {
				return builtState;
			}
		}

		double[][][] newRawCoordinates = baseCommand.getCoordinates ();
		int newTotal = (newRawCoordinates == null ? 0 : newRawCoordinates.length);

		// The build succeeded but left nothing new to report, so state 2 is returned.
		if (newTotal <= cachedCount) {
			
			System.err.println ("Warning! Inconsystent proxy build command.");
			return 2;
		}

		if (p != null) {
			p.println  ("Report " + (newTotal-cachedCount) + " cached conformers");
		}
		
		double[][][] newCachedCoordinates = new double [newTotal-cachedCount][][];
		double[] newCachedEnergies = new double[newCachedCoordinates.length];

		int i, k;
		double[] oc = baseCommand.getEnergies ();
		Molecule m1, m2;
		i = 0;
		while (i < newCachedCoordinates.length) {
			// The mapping comes from a 3D substructure search between the underlying and this
			// fragment's original molecules, with this conformer's coordinates as query; no match
			// throws.
			if (permutation == null) {
				if (p != null)
					p.printBC ("Generating second permutation");
				m1 = baseCommand.getFragment().getFragMol().getOriginalMolCopy();
				m2 = getFragment().getFragMol().getOriginalMolCopy();
				double[][] tc = newRawCoordinates[cachedCount+i];
				Substructure3DSearch ssc3 = new Substructure3DSearch ();

				ssc3.setMolecules (m1, m2);
				ssc3.setQueryCoordinates (tc);
				ssc3.setIgnoreExactMatching (false);
				ssc3.setIgnoreGeometryConstraints (false);
				
				if (!ssc3.findFirst ()) {
					if (p != null) {
						p.printBC ("Remap error");
						baseCommand.getFragment ().getFragMol ().place3DApplet ("Basemol actual", tc);
					}
					System.err.println ("Remap error 1.");
					throw new IndexOutOfBoundsException ();
				} else {
					permutation = ssc3.getResult ();

					if (p != null) {
						p.printBC ("Geometry mapping was succesful.");
						baseCommand.getFragment ().getFragMol ().place3DApplet ("Basemol actual", tc);
						double[][] tc0 = new double[permutation.length][];
						for (int ii = 0; ii < permutation.length; ii++) {
							tc0 [ii] = newRawCoordinates[cachedCount+i][permutation[ii]].clone ();
						}
						getFragment ().getFragMol ().place3DApplet ("Permutated", tc0);
					}
				}	
			}

			newCachedCoordinates[i] = new double[atomPermutation.length][];
			newCachedEnergies[i] = oc [cachedCount+i];

			// Both mappings must cover every atom of this fragment, or a NullPointerException
			// stops the copy.
			if (permutation.length != atomPermutation.length
				|| atomPermutation.length != getFragment().getFragMol().atomCount) {
				System.err.println ("Consistency error in proxy");
				throw new NullPointerException ();
			}

			// Each atom row is cloned so the proxy's conformers share no arrays with the
			// underlying command.
			for (k = 0; k < permutation.length; k ++) {
				newCachedCoordinates [i][permutation[k]] = newRawCoordinates [cachedCount+i][k].clone ();
			}
			i++;
		}
		
		registerCoordinates (newCachedCoordinates);
		registerEnergies (newCachedEnergies);
		// Advancing the count makes the next call report only conformers added after this one.
		cachedCount = newTotal;
		return 1;
	}
}
