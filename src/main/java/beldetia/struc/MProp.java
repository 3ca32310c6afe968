package beldetia.struc;

/**
 * A molecule property value, stored in the {@link MPropertyContainer} of a {@link Molecule}.
 */
public abstract class MProp {

    protected MProp() {
    }

    /** @return a deep copy of this property (null if it cannot be copied) */
    public abstract MProp cloneProp();

    /** @return the value: a String for string properties */
    public abstract Object getPropValue();

    /** @return the type name of the value */
    public abstract String getPropType();

    /** @return the array size of the value, -1 if it is not an array */
    public int getPropArraySize() {
        return -1;
    }

    /** @return the XML Schema type of the value */
    public String getPropXSDType() {
        return "string";
    }

    /** @return the value as text in the given format; by default {@link #toString()} */
    public String convertToString(String fmt, int flags) {
        return toString();
    }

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

        public String getPropType() {
            return "string";
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
