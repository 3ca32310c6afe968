package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.Drawer;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.geom.Tetrahedron;
import beldetia.marvin.modelling.util.U;

/**
 * Orthonormal frame around the centroid of the selected points, derived from a tetrahedron over
 * them; used to bend and twist point subsets.
 */
public
class
PrincipalAxes
{
double[] center;
Tetrahedron tetrahedron;
double points[][];
double allC[][];
double[][] axes = null;

public
PrincipalAxes(double[][] constituentPoints, int[] myAtomlist)
    {
    // Center of the points
    center = new double[3];
    allC = constituentPoints;
    // With a null list all points are used; otherwise only the listed ones, sharing the original
    // row arrays.
    int n = (myAtomlist==null) ? constituentPoints.length : myAtomlist.length;
    if (myAtomlist != null)
	points = new double[n][];
    else
	points = constituentPoints;
    int nn;
    for (int i=0; i<n; i++)
	{
	nn = myAtomlist==null?i:myAtomlist[i];
	double d[] = constituentPoints[nn];
	V.plusWriteBackToa(center, d);
	if (myAtomlist != null)
	    points[i] = d;
	}
    V.dotWriteBackToA(1.0 / n, center);

    // Tetrahedron
    StringBuffer sb = null;
    // The description buffer exists only in verbose mode.
    if (CleanArgs.doVerbose()) sb = new StringBuffer(50);
    tetrahedron = new Tetrahedron(points, 0.3, sb);
    if (sb != null)
	CleanArgs.verbose(
	    "Principal axes"+" "+"tetrahedron: "+sb.toString(),
	    tetrahedron.toString());
    }

public
boolean
isPlanar()
    { return tetrahedron.getType() == 3; }

// Rotates the points listed in 'tail' by the given angle in the plane of
// the principal axes 'axA' and 'axB', keeping the component along 'axe'.
void
rotateAxis(
    double coord[][], int tail[],
    int axA, int axB, int axe,
    double twistAng, Drawer drawer)
    {
    // Axes are computed once and cached, so later coordinate changes do not move them.
    computeAxes();
    double
	si = Math.sin(twistAng),
	co = Math.cos(twistAng);

    if (drawer != null)
	{
	// Draw whole constituents of principal axes
	for (int i=0; i<coord.length; i++)
	    drawer.addPoint(coord[i]);
	// draw principal center and axes
	drawer.addPointMedr(center, "mc");
	double len = V.findMaxExtension(coord) / 2;
	drawer.addVector(len, axes[axA], center, "sA1");
	drawer.addVector(len, axes[axB], center, "sA2");
	drawer.addVector(len, axes[axe], center, "sA3");
	}

    // Coordinates in the principal frame come from dot products and map back as linear
    // combinations; both rely on orthonormal axes. E.g. an angle of pi/2 turns (A, B) = (1, 0)
    // into (0, 1).
    for (int i=0; i<tail.length; i++)
	{
	// Project coordinates onto main axes
	double[] tmp = V.minus(coord[tail[i]], center);
	double[] twtPnt = new double[3];
	for (int trin = 0; trin<3; trin++)
	    twtPnt[trin] = V.dot(tmp, axes[trin]);

	// Rotate projected coordinates in principal space, store into tmp
	tmp = new double[3];
	tmp[axA] = twtPnt[axA]*co - twtPnt[axB]*si;	// A = A*cos - B*sin
	tmp[axB] = twtPnt[axA]*si + twtPnt[axB]*co;	// B = A*sin + B*cos
	tmp[axe] = twtPnt[axe];			// C = C

	// Re-project to representing space
	double[] befor = null;
	// The copy is taken before the overwrite so the drawn line runs from the old to the new
	// position.
	if (drawer != null)
	    {
	    befor = U.clone(coord[tail[i]]);
	    // draw rotated point
	    drawer.addPointSmallr(coord[tail[i]]);
	    }
	coord[tail[i]][0] = center[0] + tmp[0]*axes[0][0]+tmp[1]*axes[1][0]+tmp[2]*axes[2][0];
	coord[tail[i]][1] = center[1] + tmp[0]*axes[0][1]+tmp[1]*axes[1][1]+tmp[2]*axes[2][1];
	coord[tail[i]][2] = center[2] + tmp[0]*axes[0][2]+tmp[1]*axes[1][2]+tmp[2]*axes[2][2];
	if (drawer != null)
	    drawer.addLine(befor, coord[tail[i]]);
	}
    }
/**
 * bend rotates in the plane of axes 1 and 2 about axis 0; twist rotates in the plane of axes 0 and
 * 2 about axis 1.
 */
public
void
bend(double[][] coord, int[] tail, double bendAng, Drawer drawer)
    { rotateAxis(coord, tail, 1,2, 0, bendAng, drawer); }
public
void
twist(double[][] coord, int[] tail, double twistAng, Drawer drawer)
    { rotateAxis(coord, tail, 0,2, 1, twistAng, drawer); }

/**
 * Returns all the constituent points, as they were originally
 * specified. No generated element present here.
 * The array is not copied, so it shouldn't be modified.
 **/
public
double[][]
getAllC() { return allC; }


void
computeAxes()
    {
    if (axes != null)
	return;
    axes = new double[3][];
    double[] gen = null;
    // With a single selected point, the first axis is made perpendicular to the direction of the
    // farthest constituent, used only when maxL exceeds 1.
    if (points.length == 1)
	{
	if (allC.length > 1)
	    {
	    double[] farP = null, diff;
	    double maxL = -1, d;
	    for (int i=0; i<allC.length; i++)
		{
		diff = V.minus(allC[i], center);
		d = V.dot(diff);
		if (maxL < 0 || maxL < d)
		    {
		    farP = diff;
		    maxL = d;
		    }
		}
	    if (maxL > 1)
		{
		V.normalize(farP);
		// Crossing with y when farP is close to x avoids a near-zero cross product.
		gen = V.vectProd(farP, Math.abs(farP[0])>.8 ? new double[]{0,1,0} : new double[]{1,0,0});
		V.normalize(gen);
		}
	    }
	if (gen == null)
	    {
	    System.err.println("WARNING! Traxes() on single point");
	    if (CleanArgs.doVerbose())
		CleanArgs.verbose("WARNING! Traxes() on single point");
	    // Falls back to the x axis when no usable direction exists.
	    gen = new double[]{1,0,0};
	    }
	}
    else
	gen = V.minus(
	    points[tetrahedron.getA2()],	// 2nd atom
	    points[tetrahedron.getA1()]);	// 1st atom
    V.normalize(gen);
    axes[0] = gen;
    if (tetrahedron.getType() == 2)
	{
	// Two main axis in one plane, generate a vector that is not parallel
	// with primary axis
	double[] diff;
	double maxD = -1, d;
	gen = new double[3];
	for (int i=0; i<allC.length; i++)
	    {
	    diff = V.minus(allC[i], center);
	    d = V.angle(axes[0], diff);
	    // Find one as orthogonal as it can be
	    if (maxD < 0 || Math.abs(maxD - Math.PI/2) > Math.abs(d - Math.PI/2))
		{
		maxD = d;
		gen = diff;
		}
	    }
	// If even the best one is more than 1.5 rad off 90 degrees, a component is set to 1 to leave
	// the first axis, using x unless axes[0] lies close to x.
	if (Math.abs(maxD - Math.PI/2) > 1.5)
	    {
	    if (Math.abs(axes[0][0]) < 0.9)
		gen[0] = 1.0D;
	    else
		gen[1] = 1.0D;
	    }
	}
    else if (tetrahedron.getType() == 4)
	gen = V.minus(
	    points[tetrahedron.getA3()],
	    points[tetrahedron.getA1()]);
    else
	gen = Math.abs(gen[0])>.8 ? new double[]{0,1,0} : new double[]{1,0,0};
    // Removing the component along axes[0] makes axes[1] orthogonal to it.
    double dotProduct = V.dot(axes[0], gen);
    gen = V.minus(gen, V.dot(dotProduct, axes[0]));
    V.normalize(gen);
    axes[1] = gen;
    // The cross product completes a right-handed frame.
    axes[2] = V.vectProd(axes[0], axes[1]);
    V.normalize(axes[2]);
    if (CleanArgs.doVerbose())
	CleanArgs.verbose("Traxes: "+U.toString(axes));
    }

/** Draw constituents, principal center, tetrahedron and principal axes */
public
void
printout(debugPrintout p, String header)
    {
	Drawer d = new Drawer();
	int i;

// constituents
	for (i=0; i<allC.length; i++)
	    d.addSmallCross(allC[i]);
	for (i=0; i<points.length; i++)
	    d.addPointSmallr(points[i]);
// principal center
	d.addPointMedr(center, "mc");

// tetrahedron
	if (tetrahedron.getA1() < points.length && tetrahedron.getA1() >= 0)
	    d.addPointBigR(points[tetrahedron.getA1()], "A1");
	if (tetrahedron.getA2() < points.length && tetrahedron.getA2() >= 0)
	    d.addPointBigR(points[tetrahedron.getA2()], "A2");
	if (tetrahedron.getA3() < points.length && tetrahedron.getA3() >= 0)
	    d.addPointBigR(points[tetrahedron.getA3()], "A3");
	if (tetrahedron.getA4() < points.length && tetrahedron.getA4() >= 0)
	    d.addPointBigR(points[tetrahedron.getA4()], "A4");

// principal axes
	double l;
	computeAxes();
	l = V.findMaxExtension(allC) / 2;
	for (i=0; i<3; i++)
	    d.addArrow(center, V.plus(center,
		    V.dot(l,axes[i])), "traxe"+i);
	d.placeApplet(p, header);
    }
}
