/*
 * Runs the delegate, with energy requested, on every fragment of a reaction structure. When all
 * fragments have coordinates, it groups them by the reaction component holding their atoms and
 * spreads each group on a cube raster. It then shifts the groups to the left of, right of and
 * above a reaction arrow, whose ends are written into the reaction. Finally, conformer 0 of each
 * fragment is scattered into whole-structure atom order and the fragment energies are summed into
 * one result.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.util.BitSet;

/**
 * Move fragments in structure to prevent overlapping.
 * Maps fragments into components via atom indices,
 * then places the components around the reaction arrow.
 * Input can be a RxnMolecule only.
 * Outputs as MultipleConformersResultImpl.
 */
public class RxnMoleculeAdapter
        extends InvokeCalculation {

    InvokeCalculation delegate;

    public RxnMoleculeAdapter( InvokeCalculation delegate ){
        // Takes over the delegate's printer, so messages from this adapter go to the same place as
        // the delegate's.
        super.setVerbosePrinter(delegate.getVerbosePrinter());
        this.delegate = delegate;
    }

    @Override
    public CalculationResult invoke( CalculationInput input, boolean energyNeeded )
            throws CalculationAbortedException,
            CalculationFailedException {

        if(vp!=null){vp.print("Invoked with a structure");}

        CxnMoleculeInput cxnmin = (CxnMoleculeInput)input;

        CalculationInput[] inputs = cxnmin.findFrags();
        int i, j;
        MultipleConformerResult[] mcs = new MultipleConformerResult[inputs.length];

        for( i = 0; i < inputs.length; i++ ){
            mcs[i] = (MultipleConformerResult) delegate.invoke(inputs[i], true);
        }

        boolean energies = MultipleConformerResult.collectAllEnergyAvailable(mcs);
        boolean coords = MultipleConformerResult.collectAllCoordAvailable(mcs);

        if(coords){

            RxnMolecule rxn = ( (RxnMolecule) (
                        (RgMolecule) cxnmin.getMol()
                    ).getRoot()
                    );

            int[] atomToFrag = cxnmin.getAtomToFrag();
            // bs marks fragments that already belong to a group. A fragment whose atoms lie in
            // several components therefore joins only the first group, in co order, that reaches
            // one of its atoms.
            BitSet bs = new BitSet(inputs.length);
            int k, l;
            int comp = 0, compfrc = 1, compfrr = 2;
            int[][] compfrags = new int[3][inputs.length];
            int[] compfragcs = new int[3];
            // co maps group index to the component type asked of the reaction: group 0 reads type
            // 2, group 1 type 0 and group 2 type 1. Below, group 0 is placed above the arrow,
            // group 1 to its left and group 2 to its right.
            int[] co = new int[] {2, 0, 1};
            double[] comp_maxrad = new double[3];

            if(vp!=null){vp.print("Identify components");}
            for( comp = 0; comp < 3; comp++ ){
                for( k = 0; k < rxn.getComponentCount(co[comp]); k++ ){
                    Molecule comm = rxn.getComponent(co[comp], k);
                    for( l = 0; l < comm.getAtomCount(); l++ ){
                        // Maps the reaction-wide atom index to the fragment that holds that atom.
                        j = atomToFrag[rxn.indexOf(comm.getAtom(l))];
                        if(!bs.get(j)){
                            bs.set(j);
                            compfrags[comp][compfragcs[comp]++] = j;
                        }
                    }
                }
                if(vp!=null) {
                    vp.print("Component#"+comp);
                    vp.print("componentFragsCount: "+compfragcs[comp]);
                    vp.print("compoentFrags: "+U.sel(compfrags[comp]));
                }

                {
                    // spread the fragments of this component on a cube raster
                    double maxcube = 0;
                    for( k = 0; k < compfragcs[comp]; k++ ){
                        maxcube = Math.max(maxcube,U.maxAbs(mcs[compfrags[comp][k]].getCoordinates(0)));
                    }

                    // The cell argument is twice the group's largest absolute coordinate plus 1,
                    // and the k-th fragment of the group gets raster offset k.
                    double[][] raster = V.genCubeRaster(2*maxcube+1,compfragcs[comp]);

                    for( k = 0; k < compfragcs[comp]; k++ ){

                        double[][] coordinates = mcs[compfrags[comp][k]].getCoordinates(0);
                        V.plusWriteBackToAllA(coordinates,raster[k]);

                        comp_maxrad[comp] = Math.max(
                                comp_maxrad[comp],
                                U.maxAbs(coordinates)
                        );
                    }

                    if(vp!=null) {
                        vp.print("Cube size: "+maxcube);
                    }
                }
            }

            double gap = 2;
            double maxcuber = 0;
            for( k = 0; k < compfragcs[0]; k++ ){
                maxcuber = Math.max(maxcuber,U.maxAbs(mcs[compfrags[0][k]].getCoordinates(0)));
            }
            // The gap must be wider than the group above the arrow. With maxcuber 3 the gap is 8,
            // so the arrow runs from -4 to 4 and that group's x-range [-3, 3] fits over it. The
            // group is lifted by 4, so its y-range [-3, 3] becomes [1, 7]. maxcuber is measured
            // after rastering, so it includes the raster offsets.
            gap = Math.max(gap,2*maxcuber+2);
            for( k = 0; k < compfragcs[0]; k++ ){
                V.plusWriteBackToAllA(
                        mcs[compfrags[0][k]].getCoordinates(0),
                        new double[] { 0, maxcuber+1, 0 }
                );
            }

            double maxcubel = 0;
            for( k = 0; k < compfragcs[1]; k++ ){
                maxcubel = Math.max(maxcubel,U.maxAbs(mcs[compfrags[1][k]].getCoordinates(0)));
            }
            // The left group is shifted so its largest possible x, maxcubel, ends 1 unit before
            // the arrow tail. For example, maxcubel 5 with gap 8 gives a shift of -10, putting x
            // in [-15, -5] against a tail at -4.
            for( k = 0; k < compfragcs[1]; k++ ){
                V.plusWriteBackToAllA(
                        mcs[compfrags[1][k]].getCoordinates(0),
                        new double[] {-maxcubel-1-gap/2d,0.0,0.0}
                );
            }

            double maxcubem = 0;
            for( k = 0; k < compfragcs[2]; k++ ){
                maxcubem = Math.max(maxcubem,U.maxAbs(mcs[compfrags[2][k]].getCoordinates(0)));
            }
            // Mirrors the left shift, placing the right group 1 unit past the arrow head.
            for( k = 0; k < compfragcs[2]; k++ ){
                V.plusWriteBackToAllA(
                        mcs[compfrags[2][k]].getCoordinates(0),
                        new double[] {maxcubem+1+gap/2d,0.0,0.0}
                );
            }

            DPoint3[] ppa = new DPoint3[2];
            ppa[0] = new DPoint3(-gap/2,0,0);
            ppa[1] = new DPoint3(gap/2,0,0);
            // Writes the arrow into the reaction molecule itself, centred on the origin along x.
            rxn.setReactionArrow(ppa);

        }

        double[][] c = null;
        double e = 0;
        if(coords){
            c = new double[cxnmin.getAtomCount()][];
        }
        for( i = 0; i < inputs.length; i++ ){
            if(energies){
                // Only conformer 0 of each fragment is used, and the total energy is the plain sum
                // over all fragments.
                e += mcs[i].getEnergy(0);
            }
            if(coords){
                int[] ids = inputs[i].getFragIndex();
                int k;
                double[][] caux = mcs[i].getCoordinates(0);
                for( k = 0; k < ids.length; k++ ){
                    // Rows go into the whole-structure array by reference, at the positions given
                    // by the fragment's atom index map.
                    c[ids[k]] = caux[k];
                }
            }
        }

        double collectOptLimits = MultipleConformerResult.collectOptLimits(mcs);
        MultipleConformersResultImpl mcr = null;
        if(coords&&energies){
            mcr = new MultipleConformersResultImpl(
                input, c, e
            );
            mcr.overrideOptLimit(collectOptLimits);
        } else if(coords){
            mcr = new MultipleConformersResultImpl(
                input, c
            );
            mcr.overrideOptLimit(collectOptLimits);
        } else if(energies){
            mcr = new MultipleConformersResultImpl(
                input, e
            );
        } else{
            // When neither energies nor coordinates come back from every fragment, there is
            // nothing to report.
            throw new UnsupportedOperationException();
        }

        return mcr;
    }

    /**
     * Is structure a reaction?
     * @param cin the input holding the molecule
     * @return true if the root of the molecule is a RxnMolecule
     */
    public static boolean isRxnMolecule( CalculationInput cin ){

        Molecule mol = ( (CxnMoleculeInput)cin ).getMol();
        if( mol instanceof RgMolecule &&
            ((RgMolecule)mol).getRoot() instanceof RxnMolecule ){
            return true;
        }
        return false;
    }
}
