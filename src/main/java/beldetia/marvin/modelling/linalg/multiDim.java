/*
 * Stores n vectors of a shared dimension d together with a metric, a per-dimension weight vector,
 * in one flat array, and builds bases under that metric. Element i of vector j sits at
 * values[j*maxDim+i], and the metric takes the extra row that starts at offset = maxV*maxDim.
 * Writers go through ensureIndex, which grows the array and extends d and n, so callers never size
 * it themselves. findBaseJacobi turns chosen vectors into a basis written into another multiDim,
 * and doSchmidtOrthogonalisation projects a vector against the stored ones.
 */
package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.debug.debugPrintout;

public class multiDim{
    int maxDim=0;
    int maxV=0;
    int offset=0;
    double values[]=null;
    public int n=0;
    public int d=0;

    /**
     * When true, growth doubles the requested size (index+1), so repeated appends reallocate less
     * often.
     */
    boolean expRealloc=false;

    public void setExpRealloc(boolean on){this.expRealloc=on;}

    /**
     * Never shrinks: requests below the current d and n are raised to them, and nothing happens if
     * both fit. Otherwise it allocates one row beyond newVcount for the metric and copies every
     * vector and the metric into the new stride; growing from maxDim 3, maxV 2 (size 9, metric at
     * 6) to 4 by 2 gives size 12 with the metric at 8.
     */
    void ensureCapacity(int newDim,int newVcount){

        if(newDim<d)newDim=d;
        if(newVcount<n)newVcount=n;

        if(newDim<=maxDim && newVcount<=maxV)return;

        double newValues[]=new double[(newVcount+1)*newDim];
        int newOffset=newVcount*newDim;

        for(int i=0;i<d;i++){

            newValues[newOffset+i]=values[offset+i];

            for(int j=0;j<n;j++){
                newValues[j*newDim+i]=values[j*maxDim+i];
            }
        }

        maxDim=newDim;
        maxV=newVcount;
        values=newValues;
        offset=newOffset;

    }

    //Allocates space to have y as valid vector and x as
    //valid dimension.
    void ensureIndex(int x,int y){
        if(x>=maxDim||y>=maxV){
            ensureCapacity(
                (x>=maxDim)? (x+1) * (expRealloc?2:1) : maxDim,
                (y>=maxV)? (y+1) * (expRealloc?2:1) : maxV
            );
        }
        // Dimensions that become valid here get metric weight 1.
        if(x>=d){
            for(int i=d;i<=x;i++){
                values[offset+i]=1;
            }
            d=x+1;
        }

        if(y>=n){
            n=y+1;
        }

    }

    public int getVcount(){return n;}
    public int size(){return this.n;}


    public int getD(){return d;}

    /**
     * Reading at or beyond d extends the dimension, so a new index returns weight 1 instead of
     * failing.
     */
    public double getM(int index){
        ensureIndex(index,-1);
        return values[offset+index];
    }

    public double[] getM(){
        double ret[]=new double[d];
        for(int i=0;i<d;i++){
            ret[i]=values[offset+i];
        }
        return ret;
    }

    public void putM(double arg[]){
        ensureIndex(arg.length-1,-1);

        for(int i=0;i<arg.length;i++){
            values[offset+i]=arg[i];
        }

        for(int i=arg.length;i<d;i++){
            values[offset+i]=1;
        }
    }

    public void putM(int index,double val){
        ensureIndex(index,-1);
        values[offset+index]=val;
    }


    public void putV(int vIdx,int dimIdx,double val){
        ensureIndex(dimIdx,vIdx);
        values[vIdx*maxDim+dimIdx]=val;
    }

    /**
     * Dimensions past arg.length are set to 0, so stale values up to d do not stay in the row.
     */
    public void putV(int vIdx,double arg[]){
        ensureIndex(arg.length-1,vIdx);


        for(int i=0;i<arg.length;i++){
            values[maxDim*vIdx+i]=arg[i];
        }

        for(int i=arg.length;i<d;i++){
            values[maxDim*vIdx+i]=0;
        }
    }

    public void setZero(int vIndex){
        ensureIndex(0,vIndex);

        for(int i=0;i<d;i++){
            values[vIndex*maxDim+i]=0;
        }
    }



    public double[][] getV(){
        double ret[][]=new double[n][d];

        for(int i=0;i<n;i++){
            for(int j=0;j<d;j++){
                ret[i][j]=values[i*maxDim+j];
            }
        }
        return ret;
    }


    public double[] getV(int i){
        double ret[]=new double[d];
        if(i>=n)return ret;
        if(i<0)return ret;
        for(int j=0;j<d;j++){
            ret[j]=values[i*maxDim+j];
        }
        return ret;
    }

    /**
     * Out-of-range indices read as 0; linearCombine relies on this when it gets more coefficients
     * than vectors.
     */
    public double getV(int i,int j){
        if(i>=n)return 0;
        if(i<0)return 0;
        if(j>=d || j<0)return 0;
        return values[i*maxDim+j];
    }

    public int getMaxV(){return maxV;}
    public int getMaxDim(){return maxDim;}

    public void printDebug(debugPrintout p){
        p.printCoord(getV(),getM());
    }


    public multiDim(int maxv, int maxdim){
        n=0;
        d=0;

        ensureCapacity(maxdim,maxv);
    }


    public multiDim(){
        this.n=0;
        this.d=0;
    }

    /**
     *  M metrikus bazis.
     *  @param v input vektorok
     *  @param m metrika
     */
    public multiDim(double v[][],double m[]){

        // The dimension is the longest of the metric and the rows; shorter rows stay zero-padded,
        // and metric entries past m.length stay 0 here, not 1.
        int maxdim=m.length;

        for(int i=0;i<v.length;i++){
            if(v[i].length>maxdim){
                maxdim=v[i].length;
            }
        }


        if(maxdim==0)return;
        if(v.length>maxV || maxdim>maxDim){
            this.n=0;
            this.d=0;
            ensureCapacity(maxdim,v.length);
        }


        this.n=v.length;
        this.d=maxdim;


        for(int i=0;i<m.length;i++){
            values[offset+i]=m[i];
        }
        for(int i=0;i<v.length;i++){
            for(int j=0;j<v[i].length;j++){
                values[i*maxDim+j]=v[i][j];
            }
        }
    }


    public int addDim(){
        multiDim.this.ensureIndex(d,-1);
        return d-1;
    }


    //SCHMIDT ORTHOGONALIZATION

    public void schmidtOrthogonalize()
    {
    }

    /**
     * Gram-Schmidt step: for each stored v_k it takes c = <a,v_k> under the metric, flips c when
     * <v_k,v_k> is negative, records it and subtracts c*v_k from a. The whole component is removed
     * only if each v_k has metric norm ±1, as the vectors from findBaseJacobi have.
     */
    public double[] doSchmidtOrthogonalisation(double a[]) {

        double K_n[] = new double[n];



        for (int k=0;k<n;k++) {
            double k_n_i_g = V.dotUsingMetric(a, getV(k), getM());

            if (V.dotUsingMetric(getV(k), getV(k), getM()) < 0) {
                k_n_i_g *= -1;
            }
            K_n[k] = k_n_i_g;

            V.minusWriteBackToa(a, V.dot(k_n_i_g, getV(k)));
        }
        return (K_n);
    }


    public double metrid(double a[]) {
        if(a==null || a.length<=0)return 0;
        return V.dotUsingMetric(a, getM());
    }



    /**
     * Uses the absolute metric square, so vectors with a negative square are scaled too; if the
     * length is at most 0.0001 the vector is zeroed rather than divided by a near-zero norm.
     */
    public void norm(double a[]) {
        if(a==null || a.length<=0)return;
        double normd = Math.sqrt(Math.abs(metrid(a)));
        final double epsilon=0.0001;

        if (Math.abs(normd) > epsilon) {
            normd = 1 / normd;
        } else {
            normd = 0;
        }
        for (int i = 0; i < a.length; i++) {
            a[i] *= normd;
        }
    }

    public multiDim doJacobi(){
        return new multiDim();
    }


    /**
     * Clears only the n-by-d block and the counts; the metric row and the capacity stay.
     */
    public void empty() {
        for (int i = 0; i < n; i++) {
            for (int ig = 0; ig < d; ++ig) {
                values[maxDim*i+ig]=0;


            }
        }
        d=0;
        n=0;
    }

    public double[] linearCombine(double[] combi){
        double ret[]=new double[d];
        for (int i = 0; i < combi.length; i++) {
            for (int ig = 0; ig < ret.length; ++ig) {
                ret[ig]+=combi[i]*getV(i,ig);

            }
        }
        return ret;
    }




    //Finds the base of the subspace provided indeces.
    //The base dimensions will be equal the independent vectors.
    public void findBaseJacobi(multiDim A,int []indeces,int indCount){
        A.empty();
        int d=this.d;
        // The first indexed vector acts as origin, and the basis spans the differences to it,
        // which are the directions through the chosen points.
        double tmpv[]=this.getV(indeces[0]);
        double m[]=this.getM();
        A.putM(m);

        int n=indCount;
        // With fewer than two points there is no direction, and A keeps only the metric.
        if(n<2)return;


        double Va[][]=new double[n-1][d];
        for(int i=1;i<n;i++){
            Va[i-1]=V.minus(this.getV(indeces[i]),tmpv);
        }


        double M[][]=new double[n-1][n-1];
        int n1=n-1;
        for (int i = 0; i < n1; i++) {
            double xa[] = Va[i];
            for (int j = 0; j < n1; j++) {
                double xb[] = Va[j];
                M[i][j] = V.dotUsingMetric(xa, xb, m);
            }
        }

        Matrix ma=new Matrix(M);
        JacobiTransformation jm=new JacobiTransformation(ma);

        double eigenvalues[]=jm.d;
        double eigenvectors[][]=jm.v;


        int ndim=0;
        for(int i=0;i<n1;i++){
            if(Math.abs(eigenvalues[i])>0.0001){
                ndim++;
            }
        }

        int idx=0;

        // Only eigenvalues above 0.0001 in magnitude count as independent. With metric (1,1) and
        // points (0,0),(1,0),(2,0) the differences (1,0),(2,0) give M=[[1,2],[2,4]], with
        // eigenvalues 0 and 5, so one vector is kept.
        for(int j=0;j<n1;j++){
                if(Math.abs(eigenvalues[j])>0.0001){
                    double x[]=new double[d];
                    //x=0
                    for(int i=0;i<n1;i++){
                        x=V.plus(x,V.dot( eigenvectors[i][j],Va[i] ));
                    }

                    // For a unit eigenvector e, the metric square of x equals its eigenvalue, so
                    // this factor brings x to metric norm ±1; in the example e=(1,2)/sqrt5 gives
                    // x=(sqrt5,0), stored as (1,0).
                    double factor=1/Math.sqrt(Math.abs(eigenvalues[j]));
                    A.putV(idx,V.dot(factor,x));
                    ++idx;
                }
        }

    }

    public double[][] findBaseJacobi(int[] indeces){
        //Dimenziók száma!
        multiDim m=new multiDim(indeces.length+2,this.maxDim+2);
        findBaseJacobi(m,indeces,indeces.length);
        return m.getV();
    }

    /**
     * Each element is tested against 0.0001; null and empty arrays count as zero.
     */
    public static boolean isZero(double v[]){
        final double limit=0.0001;
        if(v!=null){
            for(int i=0;i<v.length;i++){
                if(Math.abs(v[i])>limit){
                    return false;
                }
            }
        }
        return true;
    }
}
