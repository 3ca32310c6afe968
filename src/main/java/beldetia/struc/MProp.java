package beldetia.struc;

/**
 * A molecule property value, stored in the {@link MPropertyContainer} of a {@link Molecule}.
 */
public abstract class MProp {

    /** @return a deep copy of this property (null if it cannot be copied) */
    public abstract MProp cloneProp();

    /** @return the value: a String for string properties */
    public abstract Object getPropValue();

    /**
     * A string property.
     */
    static final class StringProp extends MProp {
        private final String value;

        StringProp(String value) {
            this.value = value;
        }

        public MProp cloneProp() {
            return this; // immutable
        }

        public Object getPropValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
