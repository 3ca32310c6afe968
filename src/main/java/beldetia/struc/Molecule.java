package beldetia.struc;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;

import java.nio.charset.StandardCharsets;

/**
 * A molecule: a {@link MoleculeGraph} with a name (molfile line 1), a comment (molfile line 3) and named
 * properties (SDF data fields and objects such as conformer descriptors).
 */
public class Molecule extends MoleculeGraph {
    private String name;
    private String comment;
    private final MPropertyContainer props = new MPropertyContainer();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /** @return the property value as a string, or null if it is not set */
    public String getProperty(String key) {
        MProp p = props.get(key);
        return p == null ? null : String.valueOf(p.getPropValue());
    }

    /** Sets a string property; null removes it. */
    public void setProperty(String key, String value) {
        props.set(key, value == null ? null : new MProp.StringProp(value));
    }

    /** @return the property value (a String for string properties), or null */
    public Object getPropertyObject(String key) {
        MProp p = props.get(key);
        return p == null ? null : p.getPropValue();
    }

    /** @return the property store */
    public MPropertyContainer properties() {
        return props;
    }

    /**
     * @return the molecule as text in the given format (see {@link MolExporter}); an unknown format or a failed
     *         export gives an IllegalArgumentException
     */
    public String toFormat(String fmt) {
        return new String(toBinFormat(fmt), StandardCharsets.UTF_8);
    }

    /** @return the molecule as text in the given format; an unknown format or a failed export is thrown as checked */
    public String exportToFormat(String fmt) throws MolExportException {
        try {
            return new String(MolExporter.export(this, fmt), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new MolExportException(e.getMessage(), e);
        }
    }

    /** @return the molecule in the given format as bytes (such as "jpeg:w300,h300"); see {@link #toFormat} */
    public byte[] toBinFormat(String fmt) {
        try {
            return MolExporter.export(this, fmt);
        } catch (MolExportException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** @return false: a plain molecule is no reaction */
    public boolean isReaction() {
        return false;
    }

    /** Expands S-groups. S-groups are not modelled (superatoms are stored expanded), so there is nothing to do. */
    public void ungroupSgroups() {
    }

    /**
     * Generates coordinates. Only dim 3 is served: the 3D cleaner {@code beldetia.calculations.clean.Clean3D} is a
     * module of its own, loaded by name (as ConformersDescriptor loads its property handler), so that the molecule
     * classes do not depend on the build engine. Throws only unchecked exceptions.
     */
    public void clean(int dim, String opts) {
        if (dim != 3) {
            throw new IllegalArgumentException("Only 3D clean is available, not " + dim + "D");
        }
        try {
            Class.forName("beldetia.calculations.clean.Clean3D").getMethod("clean", Molecule.class, String.class)
                    .invoke(null, this, opts);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable t = e.getCause();
            throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The 3D cleaner is not available", e);
        }
    }

    /**
     * Makes target a copy of this molecule (see {@link MoleculeGraph#clonecopy}); a Molecule target also gets the
     * name, comment and copies of the properties.
     */
    @Override
    public void clonecopy(MoleculeGraph target) {
        super.clonecopy(target);
        if (target instanceof Molecule) {
            Molecule m = (Molecule) target;
            m.name = name;
            m.comment = comment;
            for (String k : m.props.getKeys()) {
                m.props.set(k, null);
            }
            props.copyTo(m.props);
        }
    }

    /** @return a deep copy: atoms and bonds in the same order, coordinates, flags, dim, name, comment, properties */
    public Molecule cloneMolecule() {
        Molecule m = new Molecule();
        clonecopy(m);
        return m;
    }

    @Override
    public Object clone() {
        return cloneMolecule();
    }
}
