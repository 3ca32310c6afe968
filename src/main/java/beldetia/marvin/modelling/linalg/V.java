/*
 * Static helpers for double arrays used as points and vectors: norms, distances, dot and cross
 * products, centroids, angles, normalization, and geometric tests on small point sets. Most
 * methods return new arrays, while the WriteBack, normalize, copy and zeroing variants change
 * their first argument in place. Several helpers work when the two arrays have different lengths,
 * using only the shared prefix or padding the shorter one. isPlanar and isSP3Deformed build on
 * vectLenSquare, minus, vectProd, normalize, dot and angle to classify point arrangements against
 * caller-supplied thresholds.
 */
package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.debug.Drawer;
import beldetia.marvin.modelling.util.U;

import java.util.Vector;

public class V { // ( vektoralgebra, vector algorithms )

  public static double dot( double[] v1){//scalar square
    //rs here not normalized internaly
    double rs=0;
    for(int i=0;i<v1.length;i++)
      rs+=v1[i]*v1[i];
    return rs;
  }
  /**
   * Writes sb*a1 + (1-sb)*a2 into result, so sb=1 gives a1 and sb=0 gives a2; for example sb=0.25,
   * a1=(4), a2=(8) gives 1+6=7. Each index is read before it is written, so aliasing result with
   * an input is harmless; a1 and a2 must be at least result.length long.
   */
  public static void linComb(double[] result, double[] a1, double[] a2, double sb){
    //if a1 or a2 have the same array as result... would stil calculate properly but konfusing
    double sa=1-sb;
    for(int i=0;i<result.length;i++){
      result[i]=a1[i]*sb+a2[i]*sa;
    }
  }
  /**
   * Gives either the mean or the minimum distance from center to the points picked by ranges. For
   * example, distances 2 and 4 give 3 with average set and 2 without it. With filnyLogika each
   * point is replaced by the midpoint of it and the next listed point, wrapping from the last to
   * the first. Empty ranges yield 0/0 = NaN when averaging and 0 otherwise.
   */
  public static double calcRadius(double[] center, double[][] prs, int[] ranges, boolean average, boolean filnyLogika){
    double r=0;
    for(int i=0;i<ranges.length;i++){
      if(prs[ranges[i]].length!=center.length) throw new UnsupportedOperationException();
    }
    double vl;
    for(int q=0;q<ranges.length;q++){
      double[] pr;
      if(filnyLogika){
        pr=avg(prs[ranges[q]],prs[ranges[(q+1)%ranges.length]]);
      }else{
        pr=prs[ranges[q]];
      }
      vl=vectLen( pr, center);
      if(average){
        r+=vl;
      }else{
        // On the first pass r is still 0, so q==0 forces it to take the first distance before any
        // minimum comparison is made.
        if(q==0 ||  r>vl ) r=vl;
      }
    }
    if(average){
      r/=ranges.length;
    }
    return r;
  }
  /**
   * Shifts every row in place by the negated centroid so the mean point becomes zero. An empty
   * coord makes avg return null, and minus then throws a NullPointerException.
   */
  public static void moveMCToOrigo(double[][] coord){
    //moveSystem
    plusWriteBackToAllA(coord,minus(avg(coord)));
  }
  /**
   * Places anum points on a grid with spacing sepp, filling x fastest, then y, then z, and finally
   * centers the grid on its centroid.
   */
  public static double[][] genCubeRaster(double sepp, int anum) {
  if(anum==0) return null;

  double[][] coor2=new double[anum][3];
  int odx,ody,odz;
  if(anum>9){
    // For more than nine points the cube root is computed as exp(log(anum)/3) and truncated. For
    // anum=30 this gives 3; because 27<30, the loop below raises odx to 4, and the 4x3x3 grid of
    // 36 cells takes the 30 points.
    odx=(int)Math.exp((double)1/3*Math.log(anum));
    ody=odx;
    odz=ody;
  }else{
    // Up to nine points use a flat square layer. For anum=5, sqrt truncates to 2, and 2x2x1=4
    // grows to 3x2x1.
    odx=(int)Math.sqrt(anum);
    ody=odx;
    odz=1;
  }
  // grow the raster until it holds all points
  while(odx*ody*odz<anum){
      if(odx*ody*odz<anum)
        odx++;
      if(odx*ody*odz<anum)
        ody++;
      if(odx*ody*odz<anum)
        odz++;
  }
  int indx=0;
  for(int z=0;indx<anum&&z<odz;z++){
    for(int y=0;indx<anum&&y<ody;y++){
    for(int x=0;indx<anum&&x<odx;x++){
      coor2[indx][0]=sepp*x;
      coor2[indx][1]=sepp*y;
      coor2[indx][2]=sepp*z;
       indx++;
    }
    }
  }
  moveMCToOrigo(coor2);
  return coor2;

  }
  public static double[] avg(double[][] pointst){
    if(pointst==null || pointst.length==0) return null;
    // The first row fixes the dimension, and any row of another length throws. For example, (0,0)
    // and (2,4) average to (1,2).
    double[] ret=new double[pointst[0].length];
    for(int i=0;i<pointst.length;i++){
      if(pointst[i].length!=ret.length)
        throw new UnsupportedOperationException();
      for(int j=0;j<ret.length;j++){
        ret[j]+=pointst[i][j];
      }
    }
    for(int i=0;i<ret.length;i++){
      ret[i]/=pointst.length;
    }
    return ret;
  }
  /**
   * Averages only the rows whose indices are in list and divides by list.length. A repeated index
   * is counted once per occurrence, and null or empty list yields null.
   */
  public static double[] avg(double[][] coords, int[] list){
    if(list==null || list.length==0) return null;
    double[] ret=new double[coords[0].length];
    for(int i=1;i<coords.length;i++){
      if(coords[i].length!=ret.length){
        throw new UnsupportedOperationException();
      }
    }
    for(int i=0;i<list.length;i++){
      for(int j=0;j<ret.length;j++){
        ret[j]+=coords[list[i]][j];
      }
    }
    for(int i=0;i<ret.length;i++){
      ret[i]/=list.length;
    }
    return ret;
  }
  public static double[] avg(double[] p, double[] q, double[] u, double[] v) {
    // Returns null on a length mismatch, while the two-argument overload throws in that case.
    if(p.length!=q.length || p.length!=u.length || p.length!=v.length) return null;
    double[] ret=new double[p.length];
    for(int i=0;i<p.length;i++){
      ret[i]=(p[i]+q[i]+u[i]+v[i])/4;
    }
    return ret;
  }
  public static double[] avg(double[] p, double[] q) {
    if(p.length!=q.length) throw new UnsupportedOperationException();
    double[] ret=new double[p.length];
    for(int i=0;i<ret.length;i++){
      ret[i]=(p[i]+q[i])/2;
    }
    return ret;
  }
  public static double[] avg(double[][] p, int i, int j) {
    return avg(p[i],p[j]);
  }

	/**
	 * Returns the largest pairwise distance among the rows, or 0 for fewer than two rows. Squared
	 * distances are compared and only the winner is square-rooted; vl2 starts at -1 so the first
	 * pair is always taken.
	 */
	public static double findMaxExtension(double[][] coord){
		if(coord.length<2) return 0;
		double vl2=-1;
		for(int i=1;i<coord.length;i++){
			double[] a1=coord[i];
			for(int j=0;j<i;j++){
				double vls=vectLenSquare(a1,coord[j]);
				if(vl2<0 || vl2<vls){
					vl2=vls;
				}
			}
		}
		return Math.sqrt(vl2);
	}
	/**
	 * Tests whether the points, or only those indexed by contextAtoms, lie in a plane. It takes
	 * the farthest pair p1,p2 as an axis, then the point that scores highest off that axis as p3,
	 * and uses the normal of the plane through them to find the largest absolute offset from it.
	 * If that offset is below CO_LIN_SEP the result is true. A too-small first or second measure
	 * returns false, because no plane can be fixed. sb collects a text trace and da receives the
	 * marked points; either may be null.
	 */
	public static boolean isPlanar(double CO_LIN_SEP,double[][] mc, int[] contextAtoms, StringBuffer sb,Drawer da){
		if(sb!=null)
			sb.append("isPlanar check: ");
		int atomNumber = contextAtoms==null?mc.length:contextAtoms.length;
		if(atomNumber<2){
			if(sb!=null) sb.append("n="+atomNumber+", no planar.");
			return false;
		}
		if(da!=null){
			for(int i=0;i<mc.length;i++){
				da.addSmallCross(mc[i]);
			}
			if(contextAtoms!=null)
				for(int i=0;i<contextAtoms.length;i++){
					da.addPointSmallr(mc[contextAtoms[i]]);
				}
		}
		int a1=-1,a2=-1;
		double[] p1=null,p2=null;
		double l2=-1;
		for(int i=1;i<atomNumber;i++){
			double[] a1t=contextAtoms==null?mc[i]:mc[contextAtoms[i]];
			for(int j=0;j<i;j++){
				double[] a2t=contextAtoms==null?mc[j]:mc[contextAtoms[j]];
				double vls=vectLenSquare(a1t,a2t);
				if(l2<0 || l2<vls){
					l2=vls;
					a1=i; a2=j;
					p1=a1t; p2=a2t;
				}
			}
		}
		if(sb!=null)
			sb.append(" a1="+a1+" a2="+a2+" vl="+l2);
		if(da!=null){
			da.addPointMedr(p1,"d1best");
			da.addPointMedr(p2,"d2best");
		}
		// l2 is a squared distance, yet it is compared directly with CO_LIN_SEP.
		if(l2<CO_LIN_SEP){
			if(sb!=null) sb.append(" vl="+l2+"<sep="+CO_LIN_SEP+" no linear, no planar");
			return false;
		}
		double[] v1=minus(p2,p1);
		normalize(v1);
		if(da!=null){
			da.addVector(1,v1,p1,"v1");
		}
		a1=-1;
		double[] p3=null;
		double l2b=-1;
		for(int i=0;i<atomNumber;i++){
			double[] pa3=contextAtoms==null?mc[i]:mc[contextAtoms[i]];
			double[] w = minus(pa3,p1);//w=pa3-p1
			// The point whose value is the largest is kept as p3; dot(w) is the squared length of
			// w, and dot(w,v1) is its projection on the unit axis v1.
			double l3b=dot(w)-M.sqr(dot(w,v1));
			if(l2b<0 || l2b<l3b){
				l2b=l3b;
				a1=i;
				p3=pa3;
			}
		}
		if(sb!=null)
			sb.append(" a3="+a1+" vl="+l2b);
		if(da!=null){
			da.addPointMedr(p3,"d3best");
		}
		if(l2b<CO_LIN_SEP){
			if(sb!=null) sb.append(" vl="+l2b+"<sep="+CO_LIN_SEP+" linear, no planar");
			return false;
		}
		// The cross product of the axis with p3-p1 is normal to the plane through p1, p2 and p3.
		// It is normalized so that the dot product below measures an offset as a distance.
		double[] v4=vectProd(v1,minus(p3,p1));
		p2=null;
		normalize(v4);
		if(da!=null){
			da.addVector(1,v4,p1,"v3");
		}//v3 volt de gy nevezem mert van v.java classom
		double l2c=-1;
		a2=-1;
		for(int i=0;i<atomNumber;i++){
			double[] pa4=contextAtoms==null?mc[i]:mc[contextAtoms[i]];
			// Each point's absolute distance from the plane through p1; the largest one decides
			// the result.
			double proj=Math.abs(dot( v4, minus(pa4,p1)));
			if(l2c<0 || l2c<proj){
				l2c=proj;
				a2=i;
				p2=pa4;
			}
		}
		if(sb!=null)
			sb.append(" a4= "+a2+" vl="+l2c);
		if(da!=null){
			da.addPointMedr(p2,"d4best");
		}
		if(l2c<CO_LIN_SEP){
			if(sb!=null) sb.append(" vl="+l2c+"<sep="+CO_LIN_SEP+" planar");
			return true;
		}
		return false;
	}
	/**
	 * Packs the four neighbour positions into an array and passes on the thresholds unchanged.
	 */
	public static boolean isSP3Deformed(double[] coordc, double[] a1, double[] a2,
			double[] a3, double[] a4,
			double bondLenTh,double angleTh,double preplanarAngleTh) {
  double [][] in={a1,a2,a3,a4};
    return isSP3Deformed(coordc, in, bondLenTh,angleTh,preplanarAngleTh);
  }
	public static boolean isSP3Deformed(double[] coordc, double[] a1, double[] a2,
			double[] a3, double[] a4) {
  double [][] in={a1,a2,a3,a4};
    // Calls the array overload with fixed thresholds, given in length units and radians.
    return isSP3Deformed(coordc, in, 0.5, 3.0543261909900763, 0.4363323129985824);
  }
	public static double signum(double d){
		return d>0?1:d<0?-1:0;
	}
	/**
	 * Returns true when the four neighbours around coordc are judged deformed. This happens if any
	 * bond is shorter than bondLenTh, if any angle between bond vectors exceeds angleTh, or if the
	 * six pair tests find no near-planar arrangement while at least one pair rules out a pyramidal
	 * one. Exactly four neighbours are required.
	 */
	public static boolean isSP3Deformed(double[] coordc, double[][] in, double bondLenTh,double angleTh,double preplanarAngleTh) {
		//neighbours
		if(in.length!=4)
			throw new IndexOutOfBoundsException();
		// Bond vectors are taken relative to the centre, so lengths and angles below are measured
		// from coordc.
		in=minus(in,coordc);
		for(int i = 0; i < in.length; i++) {
      {//shortbond test
        double hossz=vectLen(in[i]);
  			if(hossz < bondLenTh)
  				return true;
      }
		}
		boolean planar = false, pyr = true;
		for(int i = 0; i < 3; i++) {
      double[] aa=in[i];
			for(int j = i+1; j < 4; j++) {
        double[] bb=in[j];
        {
          //angleTest
          double angle = angle(aa, bb);
          if(angle >  angleTh ) {
            return true;
          }
        }
        // planar/tetrahedral test
        int k = -1, l = -1;
        // Picks the two indices other than i and j. For example, i=0 and j=2 give k=1 and l=3.
        for(int q = 0; q < 4; q++) {
          if(q != i && q!= j) {
            if(k == -1) {// first is k then l
              k = q;
            } else {
              if(l == -1) {
                l = q;
              }
              break;
            }
          }
        }
        double[] zvek = vectProd(aa, bb);//normal of the plane of aa and bb
        double dotk = dot(zvek, in[k]);
        double dotl = dot(zvek, in[l]);
        // The product of signs is -1 only when k and l lie strictly on opposite sides of the aa-bb
        // plane. The remaining cases, same side or on the plane, go on to the near-plane check.
        if(signum(dotk) * signum(dotl) > -0.5) {//preplanar test
          double angk,angl;
          angk = V.angle(zvek, in[k]);// PI/2 - if OK
          angl = V.angle(zvek, in[l]);
          boolean anglk= Math.abs(angk - Math.PI/2) < preplanarAngleTh;
          boolean anglj= Math.abs(angl - Math.PI/2) < preplanarAngleTh;
          // If both remaining bonds are within preplanarAngleTh of perpendicular to the normal,
          // they are close to the plane, so planar is set. If neither is, the pair cannot be
          // pyramidal.
          if(anglk  && anglj ) {
            planar = true;
          } else if( !anglk && !anglj){
              pyr = false;
          }
        }
      }
		}
		// neither planar nor pyramidal
		if(!planar && !pyr) {
			return true;
		}
		return false;
	}
  /**
   * Returns true as soon as any array in the Vector passes the separation check. Each element must
   * be a double[][], or the cast throws.
   */
  public static boolean hasMinSep(Vector atvehicles,double sep){
    for(int i=0;i<atvehicles.size();i++){
      if(hasMinSep((double[][])atvehicles.get(i),sep)) return true;
    }
    return false;
  }
  /**
   * True only when every pair of rows is at least sep apart. Only the first three coordinates are
   * compared, against sep squared, so no square root is needed. Fewer than two rows return true.
   */
  public static boolean hasMinSep(double[][] nice,double sep){
    double sepSQ=sep*sep;
    for(int i=1;i<nice.length;i++){
      for(int j=0;j<i;j++){
        double sums=0;
        for(int k=0;k<3;k++){
          sums+=M.sqr(nice[i][k]-nice[j][k]);
        }
        if( sums < sepSQ ) return false;
      }
    }
    return true;
  }

  public static double vectLen(double[] v1, double[] v2) {
    return Math.sqrt(vectLenSquare(v1,v2));
  }
  public static double vectLenSquare(double[] v1, double[] v2) {
    return dot(minus(v1,v2));
  }
  public static double vectLen(double[] diff) {
    return Math.sqrt( dot(diff) );
  }
  public static double normDistSq(double[] a1, double[] a2, double[] a3, double[] a4) {
    double[] vec1 = minus(a1, a2);
		double[] vec2 = minus(a3, a4);
    normalize(vec1);
    normalize(vec2);
    return dot(minus(vec1,vec2));
  }
  /**
   * Sums over the shorter length only, so (1,2,3)·(4,5) = 4+10 = 14.
   */
  public static double dot(double[] v1, double[] v2){//scalar prod
    int dim1=v1.length;
    int dim2=v2.length;
    int dim= dim1<dim2? dim1 : dim2 ;
    double rs=0;
    for(int i=0;i<dim;i++)
      rs+=v1[i]*v2[i];
    return rs;
  }
  public static double[] dot(double scal, double[] v){
    int dim=v.length;
    double[] ret=new double[dim];
    for(int i=0;i<dim;i++)
      ret[i]=scal*v[i];
    return ret;
  }
  public static void dotWriteBackToA(double scal, double[] v){
    for(int i=0;i<v.length;i++)
      v[i]=scal*v[i];
  }
  /**
   * Null or shorter inputs are padded with zeros to three components, and components beyond the
   * third are ignored. For example, (1,0)x(0,1) gives (0,0,1).
   */
  public static double[] vectProd(double[] a1t, double[] a2t){
   double[] ret = new double[3];
   double[] a1,a2;
   if(a1t==null)
      a1=new double[3];
   else if(a1t.length<3){
      a1=new double[3];
      for(int i=0;i<a1t.length;i++)
        a1[i]=a1t[i];
   }else
      a1=a1t;
   if(a2t==null)
      a2=new double[3];
   else if(a2t.length<3){
      a2=new double[3];
      for(int i=0;i<a2t.length;i++)
        a2[i]=a2t[i];
   }else
      a2=a2t;
   ret[0]=a1[1]*a2[2]-a1[2]*a2[1];
   ret[1]=a1[2]*a2[0]-a1[0]*a2[2];
   ret[2]=a1[0]*a2[1]-a1[1]*a2[0];
   return ret;
  }
  public static double[] plus(double[] a1, double[] a2){
    return plus(a1,a2,null);
  }
  /**
   * The result has the length of the longer input, and the tail is copied from it, so
   * (1,2)+(10,20,30) = (11,22,30). A supplied result is reused only if it is long enough;
   * otherwise a fresh array is returned.
   */
  public static double[] plus(double[] a1, double[] a2, double[] result){
    double[] smallest=a1.length<a2.length? a1 : a2;
    double[] biggest=smallest==a1? a2 : a1;
    if(result==null || result.length < biggest.length)
      result=new double[biggest.length];
    for(int i=0;i<smallest.length;i++)
      result[i]=a1[i]+a2[i];
    for(int i=smallest.length;i<biggest.length;i++)
      result[i]=biggest[i];
    return result;
  }
  /**
   * Adds only over the shared prefix; the part of a1 beyond a2's length is left unchanged.
   */
  public static void plusWriteBackToa(double[] a1, double[] a2) {
    double[] smallest=a1.length<a2.length? a1 : a2;
    for(int i=0;i<smallest.length;i++)
      a1[i]=a1[i]+a2[i];
  }
  public static void plusWriteBackToAllA(double[][] coord, double[] p) {
    for(int i=0;i<coord.length;i++){
      plusWriteBackToa(coord[i],p);
    }
  }
  public static double angle(double[] zvek1,double[] zvek2, double[] neighvec1,
                      double[] neighvec2){
    double[] a1=minus(zvek1,zvek2);
    double[] a2=minus(neighvec1,neighvec2);
    return V.angle(a1,a2);
  }
  /**
   * Both vectors are normalized before the dot product. A zero vector stays zero, because
   * normalize divides by 1 when the length is 0, so the cosine is 0 and the angle comes out as
   * PI/2.
   */
  public static double angle(double[] a1t,double[] a2t){
    double cosi, fi;
    double[] a1=U.clone(a1t);
    double[] a2=U.clone(a2t);
    normalize( a1 );
    normalize( a2 );
    cosi = dot( a1,a2 );
    if(cosi < -1.0 ){
      fi=Math.PI;   // cos slightly out of range from rounding
    }else if( cosi > 1.0 ){
      fi=0;
    }else{
      fi=Math.acos( cosi );
    }
    return fi;
  }
  /**
   * Subtracts a2 from every row, returning null if any row's length differs from a2's.
   */
  public static double[][] minus(double[][] a1, double[] a2){
    for(int i=0;i<a1.length;i++)
      if(a1[i].length!=a2.length) return null;
    double[][] ret=new double[a1.length][];
    for(int i=0;i<a1.length;i++){
      ret[i]=minus(a1[i],a2);
    }
    return ret;
  }
  /**
   * Shorter inputs count as zero-padded, so (1,2)-(10,20,30) = (-9,-18,-30) and (1,2,3)-(1,1) =
   * (0,1,3).
   */
  public static double[] minus(double[] a1, double[] a2){
    double[] smallest=a1.length<a2.length? a1 : a2;
    double[] biggest=smallest==a1? a2 : a1;
    double[] ret=new double[biggest.length];
    for(int i=0;i<smallest.length;i++)
      ret[i]=a1[i]-a2[i];
    if(biggest==a1)
      for(int i=smallest.length;i<biggest.length;i++)
        ret[i]=biggest[i];
    else
      for(int i=smallest.length;i<biggest.length;i++)
        ret[i]=-biggest[i];
    return ret;
  }
  public static double[] minus(double[] a1){
    double[] ret=new double[a1.length];
    for(int i=0;i<a1.length;i++){
      ret[i]=-a1[i];
    }
    return ret;
  }
  /**
   * Compares element by element, treating two NaNs as equal. Arrays of different lengths throw
   * instead of returning false.
   */
  public static boolean equals(double[] a1, double[] a2) {
    if(a1.length!=a2.length)
      throw new UnsupportedOperationException("Array size mismatch");
    for(int i=0;i<a1.length;i++)
      if(!(a1[i]==a2[i] || (Double.isNaN( a1[i]) && Double.isNaN( a2[i])) ))
        return false;
    return true;
  }
  public static void minusWriteBackToa(double[] a1, double[] a2) {
    double[] smallest=a1.length<a2.length? a1 : a2;
    for(int i=0;i<smallest.length;i++)
      a1[i]=a1[i]-a2[i];
  }
  public static double dotUsingMetric(double[] v1, double[] v2, double[] metric){
    double rs=0;
    // Weighted dot product over the shortest of the three arrays.
    int thisdim=Math.min(Math.min(v1.length,v2.length),metric.length);
    for(int i=0;i<thisdim;i++)
      rs+=v1[i]*v2[i]*metric[i];
    return rs;
  }
  public static double dotUsingMetric(double[] v1,double[] metric){
    return dotUsingMetric( v1, v1, metric);
  }
  /**
   * Runs over metric's full length, so v1 and v2 must be at least that long or an
   * ArrayIndexOutOfBoundsException is thrown.
   */
  public static double dot(double[] v1,double[] v2, double[] metric){
    //no collide check
    double rs=0;
    for(int i=0;i<metric.length;i++){
        rs+=v1[i]*v2[i]*metric[i];
    }
    return rs;
  }
  public static void nullVector(double[] v1){
    for(int i=0;i<v1.length;i++)
      v1[i]=0;
  }
  public static void normalizeSafe(double[] v1){
    normalizeSafe(v1,true);
  }
  /**
   * Normalizes v1 in place while checking the result; with ee false, every failure throws. With ee
   * true, a zero vector becomes all zeros. A division result rejected by U.isDoubleOK is zeroed
   * only if the original length was under 1e-6. A result whose length is off from 1 by more than
   * 0.001 is zeroed or renormalized once, but only when the original length was under 0.001. Every
   * other failure throws.
   */
  public static void normalizeSafe(double[] v1, boolean ee){
		//check for NaN Infinity
		if(!U.isDoubleOK(v1)) throw new UnsupportedOperationException
				("Error with given vector: "+U.sel(v1)+" ee: "+ee);
		double las = vectLen(v1);
		if(las==0){
			if(!ee) throw new UnsupportedOperationException("Error with given vector");
			nullVector(v1);
			return;
		}
    for(int i=0;i<v1.length;i++)
      v1[i]=v1[i]/las;
		if(!U.isDoubleOK(v1)) {
			if(!ee) throw new UnsupportedOperationException("Error during vector normalization");
			if(las<0.000001) {
				nullVector(v1);
				return;
			}
			throw new UnsupportedOperationException("Error during vector normalization");
		}
		double las2 = vectLen(v1);
		if(Math.abs(1 - las2)>0.001) {
			if(!ee)
				throw new UnsupportedOperationException("Error during vector normalization");
			if(las<0.001) {//extra mini
				if(las2<0.001) {
					nullVector(v1);
					return;
				}
				// The second pass runs with ee false, so it either succeeds or throws, and the
				// recursion stops after one level.
				normalizeSafe(v1,false);//recursive
				return;
			}
			throw new UnsupportedOperationException("Error during vector normalization");
		}
  }
  /**
   * A length of 0 is replaced by 1, so a zero vector is left unchanged instead of becoming NaN.
   */
  public static void normalize(double[] v1, double las){
    for(int i=0;i<v1.length;i++)
      v1[i]=v1[i]/(las==0 ? 1 : las );
  }
  public static void normalize(double[] v1){
    normalize(v1,Math.sqrt(dot(v1)));
  }
  public static void normalize(double[][] coord){
    for(int i=0;i<coord.length;i++)
      normalize(coord[i]);
  }
  public static void setZero(double[] v){
    for(int i=0;i<v.length;i++)
      v[i]=0;
  }
  /**
   * Copies the overlapping prefix and zero-fills the rest of argu. For example, a four-slot argu
   * and val=(7,8) become (7,8,0,0).
   */
  public static void copyV(double[] argu, double[] val){
    for(int i=0;i<argu.length && i<val.length;i++)
      argu[i]=val[i];
    for(int i=val.length;i<argu.length;i++)
      argu[i]=0;
  }
  /**
   * Reuses rets when it is given and writes only min(val1.length, rets.length) entries, so extra
   * slots in rets keep their old values.
   */
  public static double[] scale(double[] val1, double mult, double[] rets){
    if(rets==null) rets=new double[val1.length];
    int dim=Math.min(val1.length,rets.length);
    for(int i=0;i<dim;i++)
      rets[i]=mult * val1[i];
    return rets;
  }
  public static double[] scale(double[] val1, double mult){
    return scale(val1,mult,null);
  }
  /**
   * Replaces a with the midpoint of a and a2, index by index; a2 must be at least as long as a.
   */
  public static void avgWriteBackToA(double[] a,double[] a2){
    for(int i=0;i<a.length;i++){
      a[i]=(a[i]+a2[i])/2;
    }
  }
}
