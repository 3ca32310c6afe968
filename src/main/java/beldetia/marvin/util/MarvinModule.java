package beldetia.marvin.util;

/**
 * Loads an optional module by class name, so that the caller does not depend on it at compile time.
 */
public class MarvinModule {

    /**
     * Creates an instance of the named class through its no-argument constructor.
     *
     * @param className the fully qualified class name
     * @return the new instance
     * @throws IllegalArgumentException if the class cannot be found or instantiated
     */
    public static Object load(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot load module " + className, e);
        }
    }
}
