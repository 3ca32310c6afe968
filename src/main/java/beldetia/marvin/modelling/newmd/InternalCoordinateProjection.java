/*
 * Turns a molecule's internal coordinates into rows of a Cartesian B matrix and uses them to
 * project velocity vectors. The constructor marks every atom found in a ring of
 * molecule.getSSSR(). calculateBondLengthB builds the shared InternalCoordinateSystem on its first
 * call and afterwards only refreshes its Cartesians. projectVelocities depends on that system:
 * when it exists, the projection uses sparse mass-scaled B lines; otherwise the caller's matrix
 * lam is solved with an equation solver or a full pseudo-inverse projector. Every path records the
 * rank it found for getProjectionRank.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.linalg.EquationSequenceSolver;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.SparseArray;
import beldetia.marvin.modelling.linalg.SparseEquationSequenceSolver;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateTools;
import beldetia.marvin.modelling.linalg.internals.Internals;
import beldetia.marvin.modelling.linalg.internals.NaturalInternalCoordinateSystem;
import beldetia.marvin.modelling.mm.BMatrix;
import beldetia.marvin.modelling.newmd.boundary.Monitor;
import beldetia.marvin.modelling.newmd.boundary.MonitorI;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.security.InvalidAlgorithmParameterException;
import java.util.ArrayList;
import java.util.BitSet;

public class InternalCoordinateProjection {
  private Molecule molecule;
  private BMatrix bMatrix;
  /**
   * Atoms belonging to at least one SSSR ring, filled once in the constructor and read only by the
   * angle filter used when naturals is false.
   */
  private BitSet ringAtoms=new BitSet();

  /**
   * Picks the lam-based path in projectVelocities: equation solver if true, full projector if
   * false.
   */
  private boolean useEquationSolver=true;

  private boolean naturals=true;

  private EquationSequenceSolver equationSolver=null;
  private SparseEquationSequenceSolver sparseSolver=null;

  /**
   * Rank reported by the last projection; stays 0 until projectVelocities reaches a solver.
   */
  private int projectionRank=0;
  private JLinAlg.Matrix projectionMatrix=null;
  /**
   * Null until the first calculateBondLengthB call; once set, later calls reuse it and
   * projectVelocities takes the sparse path.
   */
  private InternalCoordinateSystem coordinateSystem=null;

  int[][] ringMembers;

  private MonitorI numericMonitor=null;
  private Monitor analyticMonitor=null;


  private int verbose=0;
  private long startTime=0L;

  /**
   * Ring membership is collected up front for the angle filter; an atom shared by fused rings just
   * sets the same bit again.
   */
  public InternalCoordinateProjection(Molecule molecule) {
    this.molecule = molecule;
    int[][] SSSR = molecule.getSSSR();
    for (int i = 0; i < SSSR.length; i++) {
      for (int j = 0; j < SSSR[i].length; j++) {
        ringAtoms.set(SSSR[i][j]);
      }
    }
    if (useEquationSolver) {
      equationSolver = new EquationSequenceSolver();
    }
  }

  public static InternalCoordinate.BMatrixLine[] getCoolBMatrix(InternalCoordinateSystem icsp) {
    return icsp.getBMatrix();
  }

  /**
   * Returns a dense matrix with one row per internal coordinate and 3N columns for N atoms, or
   * null when the existing system holds no internals. On the first call v is not read: the system
   * is built from the molecule itself, and only later calls push v into it.
   */
  public JLinAlg.Matrix calculateBondLengthB(double[] v) {
    ArrayList coolBDim = new ArrayList();

    if (coordinateSystem != null) {
      coordinateSystem.setCartesianCoordinates(v);

      // Only prints a message for each coordinate whose Cartesians disagree with v; the rows are
      // built regardless.
      chkCoordinates(v, coordinateSystem);


      InternalCoordinate[] internalCoordinates;
      if ((internalCoordinates = coordinateSystem.getInternalCoordinates()).length < 1) {
        return null;
      }

      for (int i = 0; i < internalCoordinates.length; i++) {
        InternalCoordinate.BMatrixLine line = internalCoordinates[i].getBMatrixLine();
        double[] B0BD = line.getLineArray();
        int[] BIJK = line.getAtomIndeces();

        double[] BCoolRow = new double[molecule.getAtomCount() * 3];

        // Scatters the compact line into the full row: the j-th atom index a receives entries
        // 3j..3j+2 at columns 3a..3a+2. For atoms {4, 7} the six values land in columns 12-14 and
        // 21-23, and every other column stays zero.
        int n = 0;
        int m = 0;
        for (int j = 0; j < BIJK.length; j++) {
          m = BIJK[j] * 3;
          for (int k = 0; k < 3; k++) {
            BCoolRow[m++] = B0BD[n++];
          }
        }

        coolBDim.add(BCoolRow);
      }

      JLinAlg.Matrix rval = new JLinAlg.Matrix(coolBDim.size(), molecule.getAtomCount() * 3);
      for (int i = 0; i < coolBDim.size(); i++) {
        rval.setRow(i, (double[]) coolBDim.get(i), 0);
      }
      if (getVerbose() > 3) {
        System.err.println("Internal coordinates for cooling are:");
        System.err.println(coordinateSystem.toString());
      }
      return rval;
    }

    // From here on the first call builds the system; each branch fills it, so every later call
    // goes through the block above.
    coordinateSystem = new InternalCoordinateSystem(molecule);

    double[] tmpVect = new double[molecule.getAtomCount() * 3];
    JLinAlg.Matrix coolBMat = null;
    if (naturals) {
      // Cool internals use the system's own linear bond angle limit; the listing below prints on
      // every first call, whatever the verbose level.
      coordinateSystem.setInternalCoordinates(InternalCoordinateSystem.getCoolInternals(molecule, coordinateSystem.getLinearBondAngleLimit()));
      System.err.println("Internal coordinates for cooling are:");
      System.err.println(coordinateSystem.toString());


      InternalCoordinate.BMatrixLine[] lines = coordinateSystem.getBMatrix();
      coolBMat = new JLinAlg.Matrix(lines.length, molecule.getAtomCount() * 3);
      for (int i = 0; i < lines.length; i++) {
        int[] tmpInts = lines[i].getAtomIndeces();
        double[] vals = lines[i].getLineArray();
        // tmpVect is reused for every row, so it is zeroed before each scatter to keep the
        // previous row's columns out.
        JLinAlg.VectClear(tmpVect);
        for (int j = 0; j < tmpInts.length; j++) {
          JLinAlg.VectCopy(3, vals, j * 3, tmpVect, 3 * tmpInts[j]);
        }
        coolBMat.setRow(i, tmpVect, 0);
      }
      return coolBMat;
    }
    else {
      boolean angles = true;
      boolean dihedrals = true;

      // This separate system, with angles, dihedrals, out-of-plane and cosine angles enabled, is
      // run only to supply candidates; the chosen ones are copied into coordinateSystem.
      InternalCoordinateSystem starupintco = new InternalCoordinateSystem(molecule);

      starupintco.setBondAngleEnabled(true);
      starupintco.setDihedralEnabled(true);
      starupintco.setOutOfPlaneEnabled(true);
      starupintco.setCosAngleEnabled(true);

      starupintco.run();

      int CtabID = 1;
      InternalCoordinate[] bonds = starupintco.getInternalsForType(CtabID);

      molecule.getCtab();

      for (int i = 0; i < bonds.length; i++) {
        coordinateSystem.addInternalCoordinate(bonds[i]);
        double[] tmp2 = new double[molecule.getAtomCount() * 3];
        int[] BIJK = bonds[i].getAtomIndeces();
        double[] B0BD = bonds[i].getBMatrixLine().getLineArray();

        // Rows for type 1 take six line entries, three for each of the first two atoms.
        tmp2[BIJK[0] * 3]=B0BD[0]; tmp2[BIJK[0] * 3 + 1]=B0BD[1]; tmp2[BIJK[0] * 3 + 2]=B0BD[2];
        tmp2[BIJK[1] * 3]=B0BD[3]; tmp2[BIJK[1] * 3 + 1]=B0BD[4]; tmp2[BIJK[1] * 3 + 2]=B0BD[5];

        coolBDim.add(tmp2);
      }




      if (angles) {
        CtabID = 2;
        InternalCoordinate[] XXX = starupintco.getInternalsForType(CtabID);
        if (XXX.length < 2) {
          System.err.println("Too few bond angles...");
        }
        // Angle rows take nine entries, three per atom; an angle passing the ring filter is added
        // to coordinateSystem before its row is built.
        for (int i = 0; i < XXX.length; i++) {
          int[] tmpA = XXX[i].getAtomIndeces();
          int n1 = tmpA[0] * 3;
          int m1 = tmpA[1] * 3;
          int l1 = tmpA[2] * 3;

          // Example for the filter below: a ring centre with one end inside a ring and one outside
          // is kept, and a centre outside every ring is always kept.
          int i0 = tmpA[0];
          int i1 = tmpA[1];
          int i2 = tmpA[2];

          // Skip angles centered on a ring atom whose end atoms are both in rings or both outside.
          if (ringAtoms.get(i1) && ringAtoms.get(i0) == ringAtoms.get(i2)) {
            continue;
          }

          coordinateSystem.addInternalCoordinate(XXX[i]);
          double[] B0BD = XXX[i].getBMatrixLine().getLineArray();

          double[] BCoolRow = new double[molecule.getAtomCount() * 3];

          int gg = n1;
          BCoolRow[gg++] = B0BD[0]; BCoolRow[gg++] = B0BD[1]; BCoolRow[gg++] = B0BD[2];

          gg = m1;
          BCoolRow[gg++] = B0BD[3]; BCoolRow[gg++] = B0BD[4]; BCoolRow[gg++] = B0BD[5];

          gg = l1;
          BCoolRow[gg++] = B0BD[6]; BCoolRow[gg++] = B0BD[7]; BCoolRow[gg++] = B0BD[8];

          coolBDim.add(BCoolRow);
        }
      }

      InternalCoordinate[] DD = starupintco.getInternalsForType(3);


      if (dihedrals) {
        if (!angles) {
          for (int i = 0; i < DD.length; i++) {
            coordinateSystem.addInternalCoordinate(DD[i]);
            int[] tmpA = DD[i].getAtomIndeces();
            Molecule tmoll = molecule;
            if (tmoll.getAtom(tmpA[1]).getBondTo(tmoll.getAtom(tmpA[2])).getType() == 4) { // aromatic bond
              // Add bond dihedrals only
              double[] B0BD = DD[i].getBMatrixLine().getLineArray();

              double[] tmp2 = new double[molecule.getAtomCount() * 3];
              int ind = 0;
              int gg = 0;
              for (int j = 0; j < tmpA.length; j++) {
                gg = tmpA[j] * 3;
                for (int k = 0; k < 3; k++) {
                  tmp2[gg] = B0BD[ind];
                  ind++;
                  gg++;
                }
              }

              coolBDim.add(tmp2);
            }
          }
        }

      }

      // Rows are stacked in insertion order: kept type 1 coordinates first, then kept angles, then
      // any dihedral rows.
      JLinAlg.Matrix rval = new JLinAlg.Matrix(coolBDim.size(), molecule.getAtomCount() * 3);
      for (int i = 0; i < coolBDim.size(); i++) {
        rval.setRow(i, (double[]) coolBDim.get(i), 0);
      }
      if ((Debug.debuglevel & Debug.DEBUG_INTERMEDIATE_DATA) > 0) {
        Debug.debugstream.println("B matrix:");
        for (int i = 0; i < rval.nRows; i++) {
          Debug.debugstream.print(i + ". row ");
          for (int j = 0; j < rval.nCols; j++) {
            Debug.debugstream.print(rval.getElement(i, j) + ", ");
          }
          Debug.debugstream.println();
        }
      }
      return rval;
    }
  }

  /**
   * With a coordinate system present lam is not read; without one, the result comes from lam and
   * the solver chosen by useEquationSolver.
   */
  public double[] projectVelocities(JLinAlg.Matrix lam, double[] vel) {
    if (coordinateSystem == null) {
      try {
        NaturalInternalCoordinateSystem.generate(molecule);
      }  catch (InvalidAlgorithmParameterException ex) {ex.printStackTrace();}
    }
    if (coordinateSystem != null) {
      long aa = System.currentTimeMillis();

      InternalCoordinate.BMatrixLine[] lines=coordinateSystem.getBMatrix();

      // Scale the B matrix lines by the inverse atomic masses.
      double[] mvec=new double[3*molecule.getAtomCount()];
      for (int i=0; i<molecule.getAtomCount(); ++i){
        double mass=molecule.getAtom(i).getMass();
        mvec[i*3]=(1./mass);
        mvec[i*3+1]=(1./mass);
        mvec[i*3+2]=(1./mass);
      }
      // Each line holds three entries per listed atom, which are multiplied by that atom's inverse
      // mass and written back into the array getLineArray returned; an atom of mass 2 halves its
      // entries, and a zero mass gives infinite factors.
      for (int i=0; i<lines.length; ++i){
        int [] inds=lines[i].getAtomIndeces();
        double[] b=lines[i].getLineArray();
        for (int q=0; q<inds.length; ++q){
          int k=inds[q];
          b[(q*3)]=b[q*3]*mvec[k*3];
          b[q*3+1]=b[q*3+1]*mvec[k*3+1];
          b[q*3+2]=b[q*3+2]*mvec[k*3+1];

        }
      }

      long bb = System.currentTimeMillis();
      SparseArray[] smbb=null;

      // Coefficients come from the mass-scaled lines; the solver finds d with these coefficients
      // times d equal to the scaled lines applied to vel, and the result is the transposed lines
      // applied to d.
      smbb=InternalCoordinateTools.getSparseBBt(lines);

      long cc = System.currentTimeMillis();

      int cnt=0;
      for (int i=0; i<smbb.length; ++i)  cnt+=smbb[i].getIndeces().length;


      double[] b=InternalCoordinateTools.bMul(lines, vel, new double[lines.length]);

      // The sparse solver is created once and reused, with its coefficients replaced on every
      // call.
      if(sparseSolver==null) sparseSolver=new SparseEquationSequenceSolver();
      sparseSolver.setCoeffMat(smbb);

      double[] dd=sparseSolver.solve(b);
      setProjectionRank(sparseSolver.getCoeffRank());

      double[] res=InternalCoordinateTools.bTMul(lines,dd, new double[vel.length]);

      return res;
    }
    else {
      System.err.println("icsp is null, new definition.");
    }

    // Monitors are attached only when the solver is created here. It solves lam times x equal to
    // lam times vel; a result failing U.isDoubleOK is only reported and is still returned.
    if(useEquationSolver) {
      if (equationSolver == null) {
        equationSolver = new EquationSequenceSolver();
        equationSolver.setAnalyticMonitor(analyticMonitor);
        equationSolver.setNumericMonitor(numericMonitor);
      }

      ProjectedVelocityVerlet.NaNCheck(vel);

      double[] res=equationSolver.solve(lam,JLinAlg.mVMultiply(lam,vel));


      ProjectedVelocityVerlet.NaNCheck(res);
      setProjectionRank(equationSolver.getCoeffRank());
      if(!U.isDoubleOK(res)){
        System.err.println("Double NaN error found in equation solver.");
      }
      return res;
    }
    else {
      // Full projector; much slower than the EquationSequenceSolver path.
      double eps = 1.e-6;

      lam.reDiagonalize(eps);
      setProjectionRank(lam.nRank);

      JLinAlg.Matrix box = lam.getInverse(eps);

      JLinAlg.Matrix proj_mat = JLinAlg.mMMultiply(box, lam);


      double[] res_vel = JLinAlg.mVMultiply(proj_mat, vel);

      // Symmetry check of the projector
      double[] tmpdiag = new double[proj_mat.nRows];
      // Compares each lower-triangle element with its mirror and prints pairs differing by more
      // than 1e-6; the projected velocity is returned either way.
      for (int i = 0; i < proj_mat.nRows; i++) {
        tmpdiag[i] = proj_mat.getElement(i, i);
        for (int j = 0; j <= i; j++) {
          double d1 = proj_mat.getElement(i, j);
          double d2 = proj_mat.getElement(j, i);
          if (Math.abs(d1 - d2) > 1.e-6) {
            System.err.println("Symmetry error in the projector: " + i + "," + j + " is " + d1 + " " + d2);
          }
        }
      }

      return res_vel;
    }
  }


  /**
   * Rank from the most recent projectVelocities call that reached a solver, or 0 before any.
   */
  public int getProjectionRank() {
    return projectionRank;
  }

  private void setProjectionRank(int projectionRank) {
    this.projectionRank = projectionRank;
  }
  
  // sets numeric monitor, set this to get messages from the numeric
  // subroutines used in the coordinate projection.
  public void setNumericMonitor(MonitorI mon){
    numericMonitor=mon;
  }
  public MonitorI getNumericMonitor(){
    return numericMonitor;
  }

  // sets analytic monitor, set this to get messages from the analytic routine of
  // the projection.
  public void setAnalyticMonitor(Monitor mon){
    analyticMonitor=mon;
  }
  public Monitor getAnalyticMonitor(){
    return analyticMonitor;
  }

  /**
   * Type 8 is treated as a combined internal whose components are checked recursively; any other
   * type compares its stored Cartesians through JLinAlg.press and prints when the result exceeds
   * 1e-12. Nothing is thrown or returned.
   */
  public static void chkCoordinates(double[] cartesian, InternalCoordinate ic){
    double diff=1.e-12;


    if(ic.getType()==8){
      InternalCoordinate[] ics=((Internals.GeneralCombinedInternal)ic).getComponentInternals();
      for (int i=0; i<ics.length; ++i) chkCoordinates(cartesian,ics[i]);
      return;// combined coordinate: check its components recursively
    }

    double[] cp=ic.getCartesianCoordinates();
    double vn=JLinAlg.press(cartesian, cp);
    if(vn>diff){
      System.err.println("Cartesians does not match for coordinate ("+vn+") "+ic.toString());
    }
  }
  public static void chkCoordinates(double[] cartesians, InternalCoordinateSystem icsp){
    InternalCoordinate[] ics=icsp.getInternalCoordinates();
    for (int i=0; i<ics.length; ++i) chkCoordinates(cartesians,ics[i]);
  }

  public int getVerbose() {
    return verbose;
  }

  public void setVerbose(int verbose) {
    this.verbose = verbose;
  }

  /**
   * Read only when calculateBondLengthB first builds the system: true uses cool internals, false
   * assembles bonds and ring-filtered angles itself.
   */
  public boolean isNaturals() {
    return naturals;
  }

  public void setNaturals(boolean naturals) {
    this.naturals = naturals;
  }
}
