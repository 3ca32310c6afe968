package beldetia.marvin.modelling.build;

/**
 * The fuser of a fragment-fragment fuse. Only the type of a field of FragFragFuseBuildCommand, which does the
 * fuse itself and never sets it.
 */
class FragFragFuser {
}
