package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named molecule properties ({@link MProp} values), kept in insertion order.
 */
public class MPropertyContainer {
    private final Map<String, MProp> props = new LinkedHashMap<String, MProp>();

    /** @return the property, or null */
    public MProp get(String key) {
        return props.get(key);
    }

    /** Sets the property; null removes it. */
    public void set(String key, MProp p) {
        if (p == null) {
            props.remove(key);
        } else {
            props.put(key, p);
        }
    }

    /** @return the keys in insertion order */
    public String[] getKeys() {
        return props.keySet().toArray(new String[0]);
    }

    /** Copies every property of this container into c (with {@link MProp#cloneProp()}). */
    void copyTo(MPropertyContainer c) {
        for (Map.Entry<String, MProp> e : props.entrySet()) {
            c.set(e.getKey(), e.getValue().cloneProp());
        }
    }
}
