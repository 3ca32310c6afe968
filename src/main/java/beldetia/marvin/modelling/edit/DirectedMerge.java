package beldetia.marvin.modelling.edit;

import beldetia.marvin.alignment.Quaternion;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

//--------------------------------------------------------------------------
/** DirectedMerge is used to align two molecules or fragments to each other
 *
 *  Two atom pairs must be given from the first and second molecule. Those
 *  atom pairs will be superimposed. Optionally a third pair can be used to
 *  define the rotation of the molecule around the axis defined by the first
 *  two atom pairs.
 */
public class DirectedMerge {


	/** the weight of the squared distance between the mapped atoms of the third pair */
	public static double WEIGHT_FOR_THIRD_ATOM = 10.0;

	/** weight for the term that represents putting atoms together */
	public static double WEIGHT_FOR_SPANNING = 1.0;

	/** weight for the proximity term, which is responsible for separating the two molecules */
	public static double WEIGHT_FOR_PROX = 1.0;

	/** close range cut off radius: given by the sum of the van der Waals radii of the koliding atoms, times this parameter */
	public static double VAN_DER_WAALS_RADIUS_SCALE = 0.7;


	/* ---- Data members ---- */

	/* the molecules, the atoms which should be put together are mappeg */
	private MoleculeGraph firstGraph, secondGraph;

	/* pairs of atom pointers which should be superimposed */
	private Vector<MyMap> mappedPairs;

	private Visualizer visualizer;

	/* distance between the second mapped pair if only two pairs are used */
	private double secondPairDistance = -1;

	/* distance between the third mapped pair if three pairs are used */
	private double thirdPairDistance = -1;

	/* vectors with the coordinates of the two molecules */
	private double [][] firstCoords,secondCoords;

	/* quaternion which defines the rotation given by the two given pairs of atoms */
    private double[]  quaternion = new double[4] ;
    private double[][] rotationMatrix = new double[3][3] ;
    private double[][] quaternionMatrix = new double[4][4] ;
    private double[][] eigenVectors = new double[4][4];
    private double[] eigenValues = new double[4];
    private int jacobiMaxSweeps = 300;

    /* distances below this are considered to be zero */
    private static final double ZERO = 1E-5;


	//-------------------------------------------------------------------------
	/** Entry point
	 *
	 *  @param firstGraph first molecule
	 *  @param secondGraph second molecule
	 */
	DirectedMerge(MoleculeGraph firstGraph, MoleculeGraph secondGraph) {
		this.firstGraph = firstGraph;
		this.secondGraph = secondGraph;

		this.firstCoords = getCoordniates(firstGraph);
		this.secondCoords = getCoordniates(secondGraph);

		visualizer = new Visualizer();
	}

	//-------------------------------------------------------------------------
	/** Starts alignment calculation
	 *
	 * Calculates the aligned position of the second molecule.
	 * It is assumed that the mappedPairs array is filled.
	 */
	public void run() {
		// createPairs or createPairsFromUserMappedAtoms must run first, because mappedPairs is
		// only assigned there. Pair 0 is the anchor, pair 1 defines the axis and the optional pair
		// 2 fixes the turn about that axis.
		if ( mappedPairs.size() != 2 && mappedPairs.size() != 3 ) {
			throw new IllegalArgumentException("Exactly two or three pairs must be mapped. "
					+ "Currently: " + mappedPairs.size());
		}

		double [] origo = new double[3];
		origo[0] = firstCoords[mappedPairs.get(0).firstIndex][0];
		origo[1] = firstCoords[mappedPairs.get(0).firstIndex][1];
		origo[2] = firstCoords[mappedPairs.get(0).firstIndex][2];
		firstCoords = translateCrd( firstCoords,  origo, -1);

		showVisualizer();

		double [] origo2 = new double[3];
		origo2[0] = secondCoords[mappedPairs.get(0).secondIndex][0];
		origo2[1] = secondCoords[mappedPairs.get(0).secondIndex][1];
		origo2[2] = secondCoords[mappedPairs.get(0).secondIndex][2];
		// origo2 is never added back, so the second molecule's original placement is dropped.
		secondCoords = translateCrd( secondCoords, origo2, -1);

		showVisualizer();

		// The rotation and the uniform scaling both act about the origin, so both anchors have to
		// be translated there before this point.
		computeRotationQuaternion();
		rotateCoordinates( secondCoords, rotationMatrix );
		showVisualizer();

		// This is measured after the rotation but before scaling. Once both second mapped atoms
		// lie on the same ray from the origin, it equals the difference of the two lengths, e.g.
		// 1.54 and 1.40 give 0.14.
		secondPairDistance = MolGeom.getLength(secondCoords[mappedPairs.get(1).secondIndex],
				firstCoords[mappedPairs.get(1).firstIndex]);

		// Both anchors are at the origin, so multiplying by len1/len2 puts the second molecule's
		// axis atom onto the first's. For example, 1.54 / 1.40 = 1.1 scales every second-molecule
		// coordinate by 1.1.
		scaleUniformly();
		showVisualizer();


		// Constructing the object is enough: its constructor rotates secondCoords about the axis
		// to the best of the scanned angles. The object itself is not kept.
		new Function(); // This changes coordinates of the second molecule.
		// The rotation angle between the two vectors is stored in Function.angle

		if (mappedPairs.size() == 3) {
			// This is measured after the angle scan, so it is the remaining gap of the third pair
			// at the chosen angle.
			thirdPairDistance = MolGeom.getLength(secondCoords[mappedPairs.get(2).secondIndex],
					firstCoords[mappedPairs.get(2).firstIndex]);
		}

		// Both sets move by the first molecule's anchor position. This leaves the first molecule
		// where it started and puts the second anchor on top of the first anchor.
		firstCoords = translateCrd( firstCoords, origo, +1);
		secondCoords = translateCrd( secondCoords, origo, +1);

		showVisualizer();
	}

	//-------------------------------------------------------------------------
	/** @return old distance between the mapped atoms of the second pair if only two pairs are used */
	public double getOriginalDistanceBetweenSecondPair() {
		return secondPairDistance;
	}

	//-------------------------------------------------------------------------
	/** @return old distance between the mapped atoms of the third pair */
	public double getOriginalDistanceBetweenThirdPair() {
		return thirdPairDistance;
	}

	//-------------------------------------------------------------------------
	/** Checks if every atom map id is unique in the graphs
   	 *
   	 *  @param graph the molecule to check
   	 *  @throws IllegalArgumentException if there is more same atom mapping within the same molecule
   	 */
	private void checkUniqueAtomMaps(MoleculeGraph graph) {
		for ( int i = 0; i < graph.getAtomCount(); i++ ) {
			int iMapIdx  = graph.getAtom(i).getAtomMap();
			// Map number 0 means unmapped and may repeat.
			if ( iMapIdx != 0 ) {
				for ( int j = i +1; j < graph.getAtomCount(); j++ )  {
					int jMapIdx = graph.getAtom(j).getAtomMap();
					if ( iMapIdx == jMapIdx ) {
						throw new IllegalArgumentException(
								"There are more same atom mapping within the same molecule : "
								+ iMapIdx );
					}
				}
			}
		}
	}

	//-------------------------------------------------------------------------
	/** initialise atom indices to be used in the alignment procedure
	 *
	 *  @param atomPairs Vector containing the atom pair mappings
	 */
	public void createPairs(Vector<MolAtom[]> atomPairs) {

		mappedPairs = new Vector<MyMap>(atomPairs.size());
		for (int i = 0; i < atomPairs.size(); i++) {
			MolAtom[] atomPair = atomPairs.elementAt(i);
			int firstIdx = firstGraph.indexOf(atomPair[0]);
			int secondIdx = secondGraph.indexOf(atomPair[1]);
			if (firstIdx == -1 || secondIdx == -1) {
				throw new IllegalArgumentException("Atom not found in molecule");
			}
			// The list position becomes the id, so list order fixes the roles: anchor, axis,
			// optional third pair. Element 0 of each array must belong to the first molecule.
			mappedPairs.add(new MyMap(i, firstIdx, secondIdx));
		}
	}

	//-------------------------------------------------------------------------
	/** initialise atom indices to be used in the alignment procedure, those atoms only mark
	 *  which should be superimposed.
	 *  Molecules must be mapped by atom mapping.
	 */
	public void createPairsFromUserMappedAtoms() {

		mappedPairs = new Vector<MyMap>(3);
		// Unique numbers on both sides mean each first-molecule atom matches at most one
		// second-molecule atom.
		checkUniqueAtomMaps(firstGraph);
		checkUniqueAtomMaps(secondGraph);
		for ( int i = 0; i < firstGraph.getAtomCount(); i++ ) {
			int iMapIdx  = firstGraph.getAtom(i).getAtomMap();
			// Map numbers present only in the second molecule are ignored. The pair count is
			// checked later by run().
			if ( iMapIdx != 0 ) {
				boolean pairFound = false;
				for ( int j = 0; j < secondGraph.getAtomCount(); j++ ) {
					int jMapIdx = secondGraph.getAtom(j).getAtomMap();
					if ( iMapIdx == jMapIdx ) {
						mappedPairs.add( new MyMap( iMapIdx, i, j ) );
						pairFound = true;
					}
				}
				if ( !pairFound ) {
					throw new IllegalArgumentException("Cannot find pair for map id: " + iMapIdx);
				}
			}
		}
		// Sorting by map number makes the smallest number the anchor and the next one the axis
		// pair. Equal ids cannot reach the comparator, because pair ids come from the first
		// molecule, whose map numbers were checked to be unique.
		Collections.sort(mappedPairs, new Comparator<MyMap>() {
			@Override
			public int compare(MyMap arg0, MyMap arg1) {
				if ( arg0.id < arg1.id ) {
					return -1;
				}
				if ( arg0.id > arg1.id ) {
					return 1;
				}
				throw new IllegalArgumentException("ids equal");
			}
		});
	}

	//-------------------------------------------------------------------------
	/** @return Cartesian coordinates in the form of an nx3 matrix containing the coordinates of the atoms in the molecule */
	private static double[][] getCoordniates(MoleculeGraph graph) {
		double[][] coord = new double[graph.getAtomCount()][3];
		for (int i = 0; i < graph.getAtomCount(); i++) {
			coord[i][0] = graph.getAtom(i).getX();
			coord[i][1] = graph.getAtom(i).getY();
			coord[i][2] = graph.getAtom(i).getZ();
		}
		return coord;
	}

	//-------------------------------------------------------------------------
	/** Sets atom coordinates in the molecule
	 *
	 *  @param coords Cartesian coordinates in the form of nx3 matrix
	 *  @return the altered molecule
	 */
	private static MoleculeGraph putCoordinates(double[][] coords, MoleculeGraph graph) {
		for (int i = 0; i < coords.length; i++) {
			graph.getAtom(i).setXYZ(coords[i][0], coords[i][1], coords[i][2]);
		}
		return graph;
	}

	//-------------------------------------------------------------------------
	/** Shows the visualiser - no automatic functionality is implemented here */
	private void showVisualizer() {
		if (this.visualizer != null) {
			this.visualizer.show();
		}
	}

	//-------------------------------------------------------------------------
	/** @return the scaling factor for a certain axis */
	private double getScaleFactor(int axisIndex) {
		double secondPairCoordinate = this.secondCoords[mappedPairs.get(1).secondIndex][axisIndex];
		if ( Math.abs(secondPairCoordinate) < ZERO ) {
			return 1.0;
		}
		return this.firstCoords[mappedPairs.get(1).firstIndex][axisIndex] / secondPairCoordinate;
	}

	//-------------------------------------------------------------------------
	/** @return the ratio of distances between the two first pairs of atoms.
	 *  This value can be used to scale one of the molecules.
	 */
	private double getDistanceRatio() {
		double xDist1 = this.firstCoords[mappedPairs.get(1).firstIndex][0] - 
		                this.firstCoords[mappedPairs.get(0).firstIndex][0];
		double yDist1 = this.firstCoords[mappedPairs.get(1).firstIndex][1] - 
		                this.firstCoords[mappedPairs.get(0).firstIndex][1];
		double zDist1 = this.firstCoords[mappedPairs.get(1).firstIndex][2] - 
		                this.firstCoords[mappedPairs.get(0).firstIndex][2];
		double len1 = Math.sqrt(xDist1*xDist1 + yDist1*yDist1 + zDist1*zDist1);

		double xDist2 = this.secondCoords[mappedPairs.get(1).secondIndex][0] -
		                this.secondCoords[mappedPairs.get(0).secondIndex][0];
		double yDist2 = this.secondCoords[mappedPairs.get(1).secondIndex][1] -
		                this.secondCoords[mappedPairs.get(0).secondIndex][1];
		double zDist2 = this.secondCoords[mappedPairs.get(1).secondIndex][2] -
		                this.secondCoords[mappedPairs.get(0).secondIndex][2];
		double len2 = Math.sqrt(xDist2*xDist2 + yDist2*yDist2 + zDist2*zDist2);

		// len2 is the divisor, so the second molecule's first two mapped atoms must not coincide.
		// The pair-0 subtractions are zero while the anchor sits at the origin, but they keep the
		// ratio correct for untranslated coordinates.
		return len1 / len2;
	}

	//-------------------------------------------------------------------------
	/** scales the second fragment according to scaling factors for the individual axes
	 *  If one of the molecules has deformed after rotation, this corrects it.
	 */
	private void scaleAxes() {
		double xFactor = getScaleFactor(0);
		double yFactor = getScaleFactor(1);
		double zFactor = getScaleFactor(2);

		for (int i = 0; i < secondCoords.length; i++) {
			secondCoords[i][0] = xFactor * secondCoords[i][0];
			secondCoords[i][1] = yFactor * secondCoords[i][1];
			secondCoords[i][2] = zFactor * secondCoords[i][2];
		}
	}

	//-------------------------------------------------------------------------
	/** scales uniformly the second fragment */
	private void scaleUniformly() {
		double distRatio = getDistanceRatio();
		for (int i = 0; i < secondCoords.length; i++) {
			secondCoords[i][0] = distRatio * secondCoords[i][0];
			secondCoords[i][1] = distRatio * secondCoords[i][1];
			secondCoords[i][2] = distRatio * secondCoords[i][2];
		}
	}

	//-------------------------------------------------------------------------
	/** @return the second fragment with set coordinates
	 *
	 *  Each atom get a new position that defines the rotation around the default axis
	 *  given by the first two atoms to give the aligned molecules a right relative position.
	 */
	public MoleculeGraph getRotatedFragment() {
		// The result is written into the caller's second molecule; the first molecule's atoms are
		// never written.
		putCoordinates(this.secondCoords, this.secondGraph);
		return this.secondGraph;
	}
	
	//-------------------------------------------------------------------------
	/** translates Cartesian coordinates
	 *
	 *  Translates the coordinates of the Cartesian coordinate in the form of
	 *  an nx3 matrix by a vector given as a 3 dimensional vector pointer.
	 *
	 *  @param crd nx3 matrix containing Cartesian coordinates
	 *  @param vec translation vector
	 *  @param sign the sign should be -1 for translating the coordinates to
	 *  origin, and should be +1 to translate from the origin to the given vec
	 *
	 *  @return the translated coordinates 
	 */
	private static double [][] translateCrd(double [][] crd, double [] vec, int sign) {
		// The array is modified in place and the same array is returned.
		for (int i=0; i<crd.length; i++) {
			crd[i][0] += sign*vec[0];
			crd[i][1] += sign*vec[1];
			crd[i][2] += sign*vec[2];
		}
		return crd;
	}

	//-------------------------------------------------------------------------
	/** Rotates the nx3 matrix containing Cartesian coordinates
	 *
	 *  Rotated coordinates are stored in the input coordinate matrix.
	 *
	 *  @param coords nx3 matrix with Cartesian coordinates of the atoms in the molecule
	 *  @param rotMatrix the rotation matrix
	 */
    private void rotateCoordinates(double[][] coords, double[][] rotMatrix) {
            double x,y,z;
            int i;

            for (i = 0; i < coords.length; i++) {
                    // This is the row-vector product r·M: coordinate c takes column c of M.
                    // Indexing M[c][k] instead would apply the inverse rotation.
                    x = rotMatrix[0][0]*coords[i][0] + rotMatrix[1][0]*coords[i][1] +
                            rotMatrix[2][0]*coords[i][2];
                    y = rotMatrix[0][1]*coords[i][0] + rotMatrix[1][1]*coords[i][1] +
                            rotMatrix[2][1]*coords[i][2];
                    z = rotMatrix[0][2]*coords[i][0] + rotMatrix[1][2]*coords[i][1] +
                            rotMatrix[2][2]*coords[i][2];
                    // x, y and z are buffered so the lines above read only unrotated components.
                    coords[i][0] = x;
                    coords[i][1] = y;
                    coords[i][2] = z;
            }
    }

	//-------------------------------------------------------------------------
    /** Diagonalization of the quaternion matrix, finds eigenvalues and eigenvectors
     *
     * Given a real symmetric 4x4 matrix, finds its eigenvalues and eigenvectors
     * with Jacobi rotations. The upper triangle of the matrix is directly altered.
     *
     * @param a real symmetric 4x4 matrix to diagonalize
     * @param eigenvalues on output the four eigenvalues, sorted ascending
     * @param eigenvectors on output the eigenvectors in columns: column 0 corresponds to
     *    eigenvalue 0 etc.
     * @param max_sweeps maximal number of sweeps
     */
    private static void jacobi(double[][] a, double[] eigenvalues, double[][] eigenvectors, int max_sweeps) {
            double                  zcoef,t,sum,sm,cosPhi,sinPhi;
			int                             dimension = 4;
			int                             sweep_cnt, i, j, k, maxIndex;

            for (i=0; i < dimension; ++i) {								/* Initialization */
                    for (j=0 ; j < dimension ; ++j) {
                            eigenvectors[i][j] = 0.0;
                    }
                    eigenvectors[i][i] = 1.0;
                    eigenvalues[i] = a[i][i];
            }
            for (sweep_cnt=1; sweep_cnt <= max_sweeps; ++sweep_cnt) { 					/* Sweep loop */
                    sm=0.0;
                    sum=0.0;
                    for (j=0; j < dimension; ++j) { 						/* Sum diagonal and off-diagonal elements */
                            sum+=Math.abs(eigenvalues[j]);
                            for (i=0;i<=j-1;i++)
                                    sm+=Math.abs(a[i][j]);
                    }
                    // Convergence is judged relative to the diagonal. If every diagonal entry is
                    // zero, the ratio is NaN or infinite, the test never passes and the method
                    // returns after max_sweeps unsorted.
                    if (sm/sum <= 1e-12 ) { 			/* Converged? */
                            /* Sort eigenvalues and vectors
                             */
                            for (i=0; i < dimension-1; ++i) {             /* Sort */
                                    // Selection sort, ascending. maxIndex holds the index of the
                                    // smallest remaining value, and the eigenvector columns are
                                    // swapped along with the values.
                                    maxIndex = i;
                                    t = eigenvalues[maxIndex]; /* assume minimum at current i */
                                    for (j=i+1; j<=dimension-1; ++j) {
                                            if (eigenvalues[j]<t) {
                                                    maxIndex = j;
                                                    t = eigenvalues[maxIndex];
                                            }
                                    }
                                    if (maxIndex > i) {
                                            /* switch eigenvalues */
                                            eigenvalues[maxIndex]=eigenvalues[i];
                                            eigenvalues[i]=t;
                                            /* switch corresponding vectors */
                                            for (k=0 ; k < dimension; ++k) {
                                                    t = eigenvectors[k][maxIndex];
                                                    eigenvectors[k][maxIndex] = eigenvectors[k][i];
                                                    eigenvectors[k][i] = t;
                                            }
                                    }
                            }
                            return;

                    }
                    for (j=1; j < dimension; ++j) {
                            for (i=0; i <= j-1; ++i) {
                                    zcoef = a[i][j];
                                    if (Math.abs(zcoef)>0.0) {
                                            sm = eigenvalues[j] - eigenvalues[i];
                                            // When zcoef is negligible next to sm, sm + zcoef
                                            // rounds to sm and t = zcoef/sm replaces the
                                            // square-root form, which avoids squaring a huge sm. t
                                            // is the tangent of the rotation angle, taking the
                                            // smaller-magnitude root.
                                            if ((Math.abs(sm) + Math.abs(zcoef)) <= Math.abs(sm))
                                                    t = zcoef / sm;
                                            else {
                                                    sm = 0.5 * sm / zcoef;
                                                    t = 1.0 / (Math.abs(sm)+Math.sqrt(1.0+(sm*sm)));
                                                    if (sm < 0.0) t = -t;
                                            }
                                            cosPhi = 1.0 / Math.sqrt((t*t) + 1.0);
                                            sinPhi = t * cosPhi;
                                            /* Rotate: */
                                            a[i][j]=0.0;
                                            for (k=0; k <=i-1; ++k) {
                                                    t = cosPhi*a[k][i]-sinPhi*a[k][j];
                                                    a[k][j] = sinPhi*a[k][i]+cosPhi*a[k][j];
                                                    a[k][i] = t;
                                            }
                                            for (k=i+1; k <= j-1; ++k) {
                                                    t = cosPhi*a[i][k]-sinPhi*a[k][j];
                                                    a[k][j] = sinPhi*a[i][k]+cosPhi*a[k][j];
                                                    a[i][k] = t;
                                            }
                                            for (k=j+1; k < dimension; ++k) {
                                                    t = cosPhi*a[i][k]-sinPhi*a[j][k];
                                                    a[j][k] = sinPhi*a[i][k]+cosPhi*a[j][k];
                                                    a[i][k] = t;
                                            }
                                            // Accumulating the rotations keeps the columns
                                            // orthonormal, so any eigenvector taken from them is a
                                            // unit quaternion.
                                            for (k=0; k < dimension; ++k) {
                                                    t = cosPhi*eigenvectors[k][i]-sinPhi*eigenvectors[k][j];
                                                    eigenvectors[k][j] = sinPhi*eigenvectors[k][i]+cosPhi*eigenvectors[k][j];
                                                    eigenvectors[k][i] = t;
                                            }
                                            // t holds the new eigenvalue i, so eigenvalues[j] can
                                            // still be computed from the old eigenvalues[i].
                                            t = cosPhi * cosPhi * eigenvalues[i] + sinPhi * sinPhi
                                                    * eigenvalues[j] - 2.0 * cosPhi * sinPhi * zcoef;
                                            eigenvalues[j] = sinPhi * sinPhi * eigenvalues[i] + cosPhi * cosPhi
                                                    * eigenvalues[j] + 2.0 * cosPhi * sinPhi * zcoef;
                                            eigenvalues[i] = t;
                                    }
                            }
                    }
            }
            // Without convergence the eigenvalues and vectors come back unsorted.
            return;							/* No successful convergence*/
    }

	//-------------------------------------------------------------------------
    /** translates the quaternion to a rotation matrix
     *
     *  @param q normalized quaternion
     *  @param m rotation matrix
     */
    private static void q2mat(double[] q, double[][] m) {
    	// q[0] is the scalar part. For a unit quaternion m is orthonormal; q = (1,0,0,0) gives the
    	// identity.
    	m[0][0] = q[0]*q[0] + q[1]*q[1] - q[2]*q[2] - q[3]*q[3];
    	m[0][1] = 2*(q[1]*q[2] - q[0]*q[3]);
    	m[0][2] = 2*(q[1]*q[3] + q[0]*q[2]);
    	m[1][0] = 2*(q[2]*q[1] + q[0]*q[3]);
    	m[1][1] = q[0]*q[0] - q[1]*q[1] + q[2]*q[2] - q[3]*q[3];
    	m[1][2] = 2*(q[2]*q[3] - q[0]*q[1]);
    	m[2][0] = 2*(q[3]*q[1] - q[0]*q[2]);
    	m[2][1] = 2*(q[3]*q[2] + q[0]*q[1]);
    	m[2][2] = q[0]*q[0] - q[1]*q[1] - q[2]*q[2] + q[3]*q[3];
    }

	//-------------------------------------------------------------------------
    /** calculates the quaternion and the rotation matrix which rotate the second
     *  mapped atom of the second molecule onto the direction of the second mapped
     *  atom of the first molecule (both first mapped atoms are in the origin)
     */
    private void computeRotationQuaternion() {
    	double xx = 0.0;     double xy = 0.0;      double xz = 0.0;
        double yx = 0.0;     double yy = 0.0;      double yz = 0.0;
        double zx = 0.0;     double zy = 0.0;      double zz = 0.0;

        double X[];
        double x[];
        double weight=1.0;

        X = secondCoords[ mappedPairs.get(1).secondIndex ];
        x = firstCoords[ mappedPairs.get(1).firstIndex ];
        // With one vector pair, each correlation sum reduces to a single product of components.
        // weight stays 1.
        xx += X[0] * x[0] * weight;
        xy += X[0] * x[1] * weight;
        xz += X[0] * x[2] * weight;
        yx += X[1] * x[0] * weight;
        yy += X[1] * x[1] * weight;
        yz += X[1] * x[2] * weight;
        zx += X[2] * x[0] * weight;
        zy += X[2] * x[1] * weight;
        zz += X[2] * x[2] * weight;

        //Building the Quaternion
    	for (int i = 0; i < 4; ++i) {
    		for (int j = 0; j < 4; ++j) {
    			quaternionMatrix[i][j] = 0;
    		}
    	}
        // Only the diagonal and the upper triangle are filled, which is all jacobi reads. Since
        // jacobi sorts ascending, column 3 holds the eigenvector of the largest eigenvalue.
        quaternionMatrix[0][0] = xx + yy + zz;
        quaternionMatrix[0][1] = zy - yz;
        quaternionMatrix[1][1] = xx - yy - zz;
        quaternionMatrix[0][2] = xz - zx;
        quaternionMatrix[1][2] = xy + yx;
        quaternionMatrix[2][2] = yy - zz - xx;
        quaternionMatrix[0][3] = yx - xy;
        quaternionMatrix[1][3] = zx + xz;
        quaternionMatrix[2][3] = yz + zy;
        quaternionMatrix[3][3] = zz - xx - yy;

        // find the eigenvalues of the quaternion matrix
        jacobi(quaternionMatrix, eigenValues, eigenVectors, jacobiMaxSweeps);

        //store the eigenvector to largest eigenvalue into the quaternion
        quaternion[0] = eigenVectors[0][3];
        quaternion[1] = eigenVectors[1][3];
        quaternion[2] = eigenVectors[2][3];
        quaternion[3] = eigenVectors[3][3];

        //calculate the rotation matrix from the quaternion
        q2mat( quaternion , rotationMatrix );
    }

	//-------------------------------------------------------------------------
	/** the main method for the align method */
	public static double align(MoleculeGraph firstGraph, MoleculeGraph secondGraph) {
		DirectedMerge dma = new DirectedMerge(firstGraph, secondGraph);
		dma.createPairsFromUserMappedAtoms();
		dma.run();
		dma.getRotatedFragment();
		// -1 is the unset marker. It stays -1 unless three pairs were used.
		if (dma.getOriginalDistanceBetweenThirdPair() != -1) {
			return dma.getOriginalDistanceBetweenThirdPair();
		} else {
			return dma.getOriginalDistanceBetweenSecondPair();
		}
	}

	//-------------------------------------------------------------------------
	public static double align(MoleculeGraph firstGraph, MoleculeGraph secondGraph, Vector<MolAtom[]> atomPairs) {
		DirectedMerge dma = new DirectedMerge(firstGraph, secondGraph);
		dma.createPairs(atomPairs);
		dma.run();
		dma.getRotatedFragment();
		if (dma.getOriginalDistanceBetweenThirdPair() != -1) {
			return dma.getOriginalDistanceBetweenThirdPair();
		} else {
			return dma.getOriginalDistanceBetweenSecondPair();
		}
	}

	//-------------------------------------------------------------------------
	/** the function to minimise during the rotation */
	private class Function implements GradientOptimization.FunctionToMinimize {

		/* unit vector of the axis around which the rotation is meant.*/
		double[] axis;

		// temporary variables for optimisation
		Quaternion rotation;
		double [] axisProjection, difference;

		Vector<Constraint> constraints;
		double [] angle = new double[1];
		double [] gradient = new double[1];

		double [][] savedCoords;

		//---------------------------------------------------------------------
		/* This object will have an implied storage of the coordinates of the
		 * second molecule, which will be rotated around the origo.
		 * Note that all coordinates are rotated, only one of the molecules is spanned,
		 * the coordinates of the other molecules are used as targets for spanning
		 * (the first pair of the second molecule goes to the first pair of the first molecule)
		 *
		 * The current position of the rotated second molecule is stored in Function.angle
		 */
		public Function() {
			this.rotation = new Quaternion();

			this.axisProjection = new double[3];
			this.difference = new double[3];

			// take the rotation axis to be the vector from the origo (first mapped atom)
			// to the second mapped atom of the first molecule; make it unit vector
			axis = MolGeom.arrayCopy( firstCoords[ mappedPairs.get(1).firstIndex ] );
			MolGeom.normalize(axis);

			constraints = new Vector<Constraint>();
			// Three pairs give one quadratic term. Two pairs give a Span and a Proximity term for
			// every free pair, 2·(n1−2)·(n2−2) terms in all, e.g. 96 for 10 and 8 atoms.
			if (mappedPairs.size() == 3) {
				constraints.add( new Quadratic(
					firstCoords[ mappedPairs.get(2).firstIndex ],
					secondCoords[ mappedPairs.get(2).secondIndex ],
					WEIGHT_FOR_THIRD_ATOM
				) );
			} else {
				for ( int i = 0; i < firstCoords.length; i++ ) {
					// Mapped atoms get no terms. The anchor pair sits at the origin at distance 0,
					// and Span's derivative divides by the distance.
					if ( !isFreeFirstAtom(i) ) {
						continue;
					}
					double radh = PeriodicSystem.getVanDerWaalsRadius(firstGraph.getAtom(i).getAtno());
					for ( int j = 0; j < secondCoords.length; j++ ) {
						if ( !isFreeSecondAtom(j) ) {
							continue;
						}
						constraints.add( new Span(
							firstCoords[i],
							secondCoords[j],
							WEIGHT_FOR_SPANNING
						) );
						// The cut-off is the summed radii times the scale. For radii 1.7 and 1.2
						// it is 2.9 · 0.7 = 2.03.
						double rad = (radh + PeriodicSystem.getVanDerWaalsRadius(secondGraph.getAtom(j).getAtno())) * VAN_DER_WAALS_RADIUS_SCALE;
						constraints.add( new Proximity(
							firstCoords[i],
							secondCoords[j],
							WEIGHT_FOR_PROX,
							rad
						) );
					}
				}
			}

			angle[0] = 0; // secondCoords stored in angle 0

			// remember the coordinates belonging to angle 0
			this.savedCoords = MolGeom.arrayCopy( secondCoords );

			// the function can have local minima, so it takes the best angle in a certain number of trials as start
			scanBestAngle();
		}

		//---------------------------------------------------------------------
	    /** searches for the best initial position
	     *
	     *  The rotation angle is from 0 to 2Pi.
	     */
		private void scanBestAngle() {

			int angleSteps = 100;
			double angleX = Math.PI * 2 / angleSteps;
			double [] bestAngle = new double[1];
			double minVal = 0;

			for ( int i = 0; i < angleSteps; i++ ) {
				// The angle advances before the first evaluation, so the samples are 2π/100 ≈
				// 0.0628, …, 2π. Angle 0 is covered as 2π.
				angle[0] += angleX;
				setVariables(angle);
				double actualVal = getFunctionValue();
				// i == 0 seeds minVal, so the first value is accepted whatever its sign. On ties
				// the earlier, smaller angle is kept.
				if ( (i == 0) || (minVal > actualVal) ) {
					minVal = actualVal;
					bestAngle[0] = angle[0];
				}
			}
			angle[0] = bestAngle[0];
			// The scan ends with secondCoords rotated to the best sampled angle, which is the
			// state run() continues from.
			setVariables(angle);
		}

		//---------------------------------------------------------------------
		private boolean isFreeFirstAtom(int idx) {
			// The anchor, axis and third mapped atoms are not free.
			if ( idx == mappedPairs.get(0).firstIndex ) {
				return false;
			}
			if ( idx == mappedPairs.get(1).firstIndex ) {
				return false;
			}
			if (mappedPairs.size() == 3) {
				if ( idx == mappedPairs.get(2).firstIndex ) {
					return false;
				}
			}
			return true;
		}

		//---------------------------------------------------------------------
		private boolean isFreeSecondAtom(int idx) {
			if ( idx == mappedPairs.get(0).secondIndex ) {
				return false;
			}
			if ( idx == mappedPairs.get(1).secondIndex ) {
				return false;
			}
			if (mappedPairs.size() == 3) {
				if ( idx == mappedPairs.get(2).secondIndex ) {
					return false;
				}
			}
			return true;
		}

		//---------------------------------------------------------------------
		@Override
		public boolean isCancelled() {
			return false;
		}

		//---------------------------------------------------------------------
		@Override
		public double[] getVariables() {
			// This returns the live array that scanBestAngle and numeric also write.
			return angle;
		}

		//---------------------------------------------------------------------
		@Override
		public void print() {
		}

		//---------------------------------------------------------------------
		@Override
		public void print(String format) {
		}

		//---------------------------------------------------------------------
		@Override
		public double getFunctionValue() {
			double dL = 0.0;
			for ( Constraint c : constraints ) {
				dL += c.function();
			}
			return dL;
		}

		//---------------------------------------------------------------------
		@Override
		public double[] getFunctionGradient() {
			gradient[0] = 0;
			for ( Constraint c : constraints ) {
				// vector of projection of the atom to the rotation axis
				MolGeom.getVector3D(axis, c.point2, axisProjection);

				// vector of difference of the two atoms
				MolGeom.minusVec(c.point2, c.point1, difference);

				// Chain rule for the angle derivative: df/dθ = (f'(d)/d)·((p2−p1)·dp2/dθ). That is
				// why each constraint supplies its derivative already divided by the distance.
				gradient[0] += MolGeom.dot3D(axisProjection, difference) * c.derivateDividedByDist();
			}
			return gradient;
		}

		//---------------------------------------------------------------------
		/** sets the coordinates of the second (rotating) molecule according to the angle stored in the variable */
		@Override
		public boolean setVariables(double[] variables) {

			// restore the coordinates belonging to angle 0
			MolGeom.arrayCopy( savedCoords , secondCoords );
			// rotate atoms around the axis
			rotation.setAxisAndAngle(axis[0], axis[1], axis[2], variables[0]);
			// Each call restarts from the angle-0 coordinates. The angle is therefore absolute,
			// and repeated calls never add up rotations.
			for ( int i = 0; i < secondCoords.length; i++ ) {
				secondCoords[i] = rotation.rotate(secondCoords[i]);
			}
			showVisualizer();
			return true;
		}

		//---------------------------------------------------------------------
		// calculates gradient numerically
        public double[] numeric() {
        	double [] ret = new double[gradient.length];
        	double ang = getVariables()[0];
			double DELTA = 1E-5;
			// Central difference with step 1e-5. The angle and coordinates are restored
			// afterwards.
			angle[0] = ang - DELTA;
			setVariables(angle);
			double resa = getFunctionValue();
			angle[0] = ang + DELTA;
			setVariables(angle);
			double resb = getFunctionValue();
			angle[0] = ang;
			setVariables(angle);
			ret[0] = (resb - resa) / (2*DELTA);
        	return ret;
        }

	}

	//-------------------------------------------------------------------------
	/** Base class to calculate a function and its derivative.
	 *  The function can represent
	 *  -a quadratic attractive term between the atoms of the third pair
	 *  -an attractive term between the free atoms of the two molecules
	 *  -a force to separate two molecule below a certain cut off value
	 */
	private abstract static class Constraint {
		double [] point1, point2;
		double weight;

		public Constraint(double [] point1, double [] point2, double weight) {
			// The constraint keeps the coordinate row arrays themselves, not copies.
			this.point1 = point1;
			this.point2 = point2;
			this.weight = weight;
		}

		// @return the square of the distance between the two points which the constraint is working on
		double squaredDistance() {
			return MolGeom.getDistSq(point1, point2);
		}

		// @return value of the function
		public abstract double function();

		// @return the derivative of the function with respect to the distance, divided by the distance
		public abstract double derivateDividedByDist();
	}

	//-------------------------------------------------------------------------
	/** the function of the third constraint which is needed for the alignment defined by three pairs of atoms */
	private static class Quadratic extends Constraint {
		Quadratic(double [] point1, double [] point2, double weight) {
			super(point1, point2, weight);
		}

		@Override
		public double function() {
			return MolGeom.getDistSq(point1, point2) * weight;
		}

		@Override
		public double derivateDividedByDist() {
			// The derivative of w·d² is 2w·d, and dividing by d leaves the constant 2w.
			return 2 * weight;
		}
	}

	//-------------------------------------------------------------------------
	/** one of the functions of which the sum should be minimized
	 *  if only two pairs define the alignment
	 *  the coordinates should get together
	 */
	private static class Span extends Constraint {
		Span(double [] point1, double [] point2, double weight) {
			super(point1, point2, weight);
		}

		@Override
		public double function() {
			// Minimising −w·d favours larger distances between the two atoms. The derivative is
			// −w, which becomes −w/d after division by d.
			return - Math.sqrt(MolGeom.getDistSq(point1, point2)) * weight;
		}

		@Override
		public double derivateDividedByDist() {
			double len = Math.sqrt(MolGeom.getDistSq(point1, point2));
			// A near-zero distance is only reported, and the division below still runs.
			if (len < ZERO) {
				System.err.println("distance approaches zero");
			}
			return - weight / len;
		}
	}

	//-------------------------------------------------------------------------
	/** one of the functions of which the sum should be minimized
	 *  the molecules should not interpenetrate too much
	 */
	private static class Proximity extends Constraint {
		double rad;

		Proximity(double [] point1, double [] point2, double weight, double rad) {
			super(point1, point2, weight);
			this.rad = rad;
		}

		@Override
		public double function() {
			double dist = Math.sqrt(MolGeom.getDistSq(point1, point2));
			// Zero beyond rad; inside it is w·(rad−d)³. Value and slope both reach 0 at d = rad,
			// so the sum stays smooth across the cut-off. For example, rad 2.03 and d 1.5 give
			// 0.53³ ≈ 0.149 times w.
			if (dist > rad) {
				return 0;
			}
			double val = rad - dist;
			return val * val * val * weight;
		}

		@Override
		public double derivateDividedByDist() {
			double dist = Math.sqrt(MolGeom.getDistSq(point1, point2));
			if (dist > rad) {
				return 0;
			}
			double val = rad - dist;
			// The derivative of w(rad−d)³ is −3w(rad−d)², divided here by d as the gradient
			// expects.
			return - 3 * val * val * weight / dist;
		}
	}

	//-------------------------------------------------------------------------
	/** visualization code for debugging
	 */
	private class Visualizer {

		double [] coordBuffer;

		public Visualizer() {
			Molecule tempMolecule = new Molecule();
			firstGraph.clonecopy(tempMolecule);
			tempMolecule.fuse(secondGraph);
			// show() writes the first and then the second coordinates in sequence, so it relies on
			// the fused atom count equalling the two counts added.
			coordBuffer = new double[tempMolecule.getAtomCount() * 3];
		}

		public void show() {
			// This only fills the buffer.
			int n = 0;
			for ( int i = 0; i < firstCoords.length; i++ ) {
				coordBuffer[n++] = firstCoords[i][0];
				coordBuffer[n++] = firstCoords[i][1];
				coordBuffer[n++] = firstCoords[i][2];
			}
			for ( int i = 0; i < secondCoords.length; i++ ) {
				coordBuffer[n++] = secondCoords[i][0];
				coordBuffer[n++] = secondCoords[i][1];
				coordBuffer[n++] = secondCoords[i][2];
			}
		}
	}

	//-------------------------------------------------------------------------
	/** Stores the pair indices which are required to be superimposed on one another.
	 *
	 */
	private static class MyMap {
		// identifier of the atom pair
		int id;
		int firstIndex, secondIndex;
		/**
		 * Both indices follow the graphs' atom order, which is also the row order of the
		 * coordinate arrays.
		 */
		public MyMap(int i, int u, int v) {
			id = i;
			firstIndex = u;
			secondIndex = v;
		}
	}

}
