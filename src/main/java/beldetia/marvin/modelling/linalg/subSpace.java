/*
 * Keeps a growing list of node indices into a point set, nodes, and after each addJacobi
 * recomputes base, the scaled basis of the directions those nodes span. It can also build ortho, a
 * set of vectors that span the complement of base under the same metric. nindex holds the chosen
 * indices with n as their count.
 */
package beldetia.marvin.modelling.linalg;

public class subSpace{
    public multiDim nodes=null;
    public multiDim base=null;
    public multiDim ortho=null;
    public int nindex[]=null;
    public int n=0;

    void init(){
        nodes=new multiDim();
        base=new multiDim();
        nindex=new int[100];
    }


    public subSpace(){
        init();
    }

    /**
     * A null argument leaves every field null; empty, adminInsert and doJacobi call init to
     * recover.
     */
    public subSpace(multiDim n){
        if(n!=null){
            this.nodes=n;
            base=new multiDim(n.maxV,n.maxDim);
            nindex=new int[n.maxV];
        }
    }


    public void setBase(multiDim base){
        this.base=base;
    }


    public void empty(){
        if(base==null)init();
        n=0;
        base.empty();
    }


    /**
     * Both the indices and the basis are discarded, since they refer to the old nodes.
     */
    public void sync(multiDim nodes){
        empty();
        n=0;
        this.nodes=nodes;
    }

    public void adminInsert(int idx){

        if(nindex==null)init();

        if(n==nindex.length){
            int tmpindex[]=new int[nindex.length*2+10];
            for(int i=0;i<n;i++){
                tmpindex[i]=nindex[i];
            }
            nindex=tmpindex;
        }

        nindex[n++]=idx;
    }

    public void doJacobi(){
        if(nodes==null)init();
        nodes.findBaseJacobi(base,nindex,n);
    }

    /**
     *  Add index to the subspace and recalculate based on Jacobi.
     *  @param idx node index
     */
    public void addJacobi(int idx){

        adminInsert(idx);

        doJacobi();

    }

    /**
     * Tries each coordinate axis in turn: it removes the components along base and the ortho
     * vectors found so far, drops the axis if its metric square is at most 0.0001, normalizes it,
     * and keeps it unless it equals or negates a stored vector. With base (1,0,0) under metric
     * (1,1,1), e_0 is dropped and e_1, e_2 are kept.
     */
    public void generateOrthogonalSubspace(){
        if(base==null)return;
        int maxv=0,maxdim=0;
        if(ortho==null){
            if(nodes!=null){
                maxv=nodes.maxV;
                maxdim=nodes.maxDim;
            }else{
                maxv=base.maxV;
                maxdim=base.maxDim;
            }

            ortho=new multiDim(maxv ,maxdim);
        }else{

            ortho.empty();
        }

        ortho.putM(base.getM());

        int ocnt=0;
        double vzero[]=new double[base.d];
        final double limit=0.0001;
        labelA:
        for(int i=0;i<base.d;i++){
            //using Schmidt

            V.setZero(vzero);
            vzero[i]=1;
            base.doSchmidtOrthogonalisation(vzero);
            ortho.doSchmidtOrthogonalisation(vzero);


            // Dependence test
            if(Math.abs(base.metrid(vzero))>limit){
                base.norm(vzero);
            }else{
                continue labelA;
            }


            for(int j=0;j<ocnt;j++){
                if( multiDim.isZero(V.minus(vzero,ortho.getV(j))) )continue labelA;
                if( multiDim.isZero(V.plus(vzero,ortho.getV(j))) )continue labelA;
            }

            // putV copies the entries, so vzero can be reused for the next axis; ocnt stays equal
            // to ortho's vector count.
            ortho.putV(ocnt,vzero);
            ++ocnt;


        }



    }
}
