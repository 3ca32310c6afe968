package beldetia.marvin.modelling.geom;

/**
 * Atom equivalences of a fragment side in a fragment-fragment fuse. Only the type of two fields of
 * FragFragFuseBuildCommand, which never sets them.
 */
public class MultiatomEquivalences {
}
