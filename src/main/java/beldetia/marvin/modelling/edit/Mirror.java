package beldetia.marvin.modelling.edit;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;

public class Mirror {

    private static final boolean wantArrows = false;

    public static double ZERO_LIMIT = 0.0001;

   /**
   * Transforms <code>MolAtom</code> coordinates to array
   * @param a <code>MolAtom</code> with coordinates
   * @return double array with three length represents 3 coordinates
   */
  private static double[] molAtom2crd(MolAtom a) {
    double[] c = new double[3];
    c[0] = a.getX();
    c[1] = a.getY();
    c[2] = a.getZ();
    return c;
  }


  /**
   * Transforms coordinates <code>c</code> to <code>MolAtom</code> coordinates
   * @param c coordinates
   * @param a <code>MolAtom</code> to set coordinates
   */
  private static void crd2molAtom(double[] c, MolAtom a) {
    a.setXYZ(c[0], c[1], c[2]);
  }


  /**
  * Mirrors a molecule about a point
  * @param mol <code>MoleculeGraph</code> to mirror
  * @param p mirroring point with coordinates
  */
  private static void mirror(MoleculeGraph mol, double[] p) {
    // p is scaled in place and its 2p is reused for every atom, so callers must pass a fresh array
    // (both callers do). Each atom becomes 2p - c: with p = (1,0,0), an atom at (3,0,0) moves to
    // (-1,0,0).
    MolGeom.mul(p, 2);
    for (int i = 0; i < mol.getAtomCount(); i++) {
      MolAtom a = mol.getAtom(i);
      double[] c = molAtom2crd(a);
      MolGeom.minusVec(p, c, c);
      crd2molAtom(c, a);
    }
  }   

  /**
  * Mirrors a molecule about a point
  * @param mol <code>MoleculeGraph</code> to mirror
  * @param centerPoint <code>MolAtom</code> that defines the point to mirror
  */
  public static void mirror(MoleculeGraph mol, MolAtom centerPoint) {
    mirror(mol, molAtom2crd(centerPoint));
  }
  
  /**
   * Mirrors a molecule about the centroid of all atoms
   * @param mol <code>MoleculeGraph</code> to mirror
   */
  public static void mirror(MoleculeGraph mol) {
    // Returning early keeps the centroid division below from dividing by zero.
    if (mol.getAtomCount() == 0) return;
    double[] p1 = new double[3];
    for (int i = 0; i < mol.getAtomCount(); i++) {
      MolAtom a = mol.getAtom(i);
      MolGeom.plusVec(p1, molAtom2crd(a), p1);
    }
    // Centroid of all atoms: atoms at (0,0,0) and (2,0,0) give (1,0,0), and mirroring swaps them.
    MolGeom.mul(p1, 1.0/mol.getAtomCount());
    mirror(mol, p1);
  }

  
  /**
  * Mirrors a molecule about a plane defined by 3 atoms in <code>mirrorAtoms</code>.
  * @param mol <code>MoleculeGraph</code> to mirror
  * @param mirrorAtoms array of <code>MolAtom</code>s which describes the plane.
  */
  public static void mirror(MoleculeGraph mol, MolAtom[] mirrorAtoms) {
    // Plane of mirror atoms
    MPolyline arrow = null;
    // Only the first three entries of mirrorAtoms are read, so the array needs at least three
    // atoms; m[0] serves as the origin for the whole reflection.
    double[][] m = new double[3][];
    m[0] = molAtom2crd(mirrorAtoms[0]);
    m[1] = molAtom2crd(mirrorAtoms[1]);
    m[2] = molAtom2crd(mirrorAtoms[2]);
   
    // a generáló vektorok lekérése 
    // ezek lesznek majd vetítve
    // v0 a 0->1 v1 a 0->2
    double[] v0 = new double[3];
    double[] v1 = new double[3];
    double[] n0 = new double[3];
    double[] n1 = new double[3];
    MolGeom.minusVec(m[1], m[0], v0);
    MolGeom.minusVec(m[2], m[0], v1);

    // meghatározzuk a két sík normálisát
    // v0 -> n0, v1 -> n1
    // n0 normálisa a (v0,v1) síknak
    MolGeom.getVector3D(v0, v1, n0);
    MolGeom.normalize(n0);
    // Swapping the cross product operands gives n1 as the opposite of n0, so there is one unit
    // normal pointing to each side of the plane.
    MolGeom.getVector3D(v1, v0, n1);
    MolGeom.normalize(n1);

    // vetítünk minden atomot az egyik síkra, emiatt le kell venni az origors
    // majd vissza
    int num = mol.getAtomCount();
    for (int i = 0; i < num; i++) {
      double[] c = molAtom2crd(mol.getAtom(i));
      // Treating mirroring point as origo
      MolGeom.minusVec(c, m[0], c);
      // Selecting the plane closer to the atom
      // generator vectors in this case n0 and n1
      double d0 = MolGeom.getDistSq(n0, c);
      // The normal whose tip lies closer to the atom points to the atom's side; using it keeps d
      // non-negative and b pointing to the far side.
      double d1 = MolGeom.getDistSq(n1, c);
      double[] a = n0;
      double[] b = n1;
      if (d0 > d1) { // A-ban a merőleges lesz kisebb távolságra. ezt vegyük meg.
        a = n1;
        b = n0;
      }
      // a távolság iránya attól függ, hogy melyik normálist használtuk fel
      double d = MolGeom.dot3D(a, c);
      // megkonstruáljuk SM-t
      double[] b1 = MolGeom.arrayCopy(b);
      // b1 is the out-of-plane part moved to the other side: distance d along the opposite normal.
      MolGeom.mul(b1, d);
      // Atoms within ZERO_LIMIT of the plane are left where they are.
      if (Math.abs(d) < ZERO_LIMIT) continue;
      // Az atomot visszakonstruáljuk erre az oldalra
      double[] A0 = new double[3];
      // A0=normális vetítés m[0] koordinátán keresztül (vagyis origon keresztül)
      MolGeom.getVector3D(a, c, A0);
      double[] A = new double[3];
      // a vetítést normáljára vetítjük merőlegesen
      MolGeom.getVector3D(A0, a, A);
      MolGeom.normalize(A);
      double t = MolGeom.dot3D(A, c);
      MolGeom.mul(A, t);
      double[] x2 = new double[3];
      // In-plane part plus the flipped normal part. With m[0] at the origin and n0 = (0,0,1), an
      // atom at (2,3,5) gives d = 5, t*A = (2,3,0) and a result of (2,3,-5).
      MolGeom.plusVec(A, b1, x2);
      // origorağolással a helyére kerül
      MolGeom.plusVec(m[0], x2, x2);
      mol.getAtom(i).setXYZ(x2[0], x2[1], x2[2]);
    }
  }

  /**
   * Creates a vector representation of an arrow, developed for
   * display mirroring vectors.
   * @param p0 start point of the arrow
   * @param p1 end point of the arrow
   * @param arrowColor color of the arrow
   * @return <code>MPolyline</code> which represents the arrow
   */
  private static MPolyline arrow(double[] p0, double[] p1, Color arrowColor) {
    MPoint p0mp = new MPoint(p0[0], p0[1], p0[2]);
    MPoint p1mp = new MPoint(p1[0], p1[1], p1[2]);
    // The same color is used for both ends of the arrow.
    MPolyline arrow = new MPolyline(p0mp, p1mp, arrowColor, arrowColor);
    arrow.setArrow(true);
    arrow.setArrowLength(1, 0.3);
    arrow.setArrowWidth(1, 0.2);
    return arrow;
  }
}
