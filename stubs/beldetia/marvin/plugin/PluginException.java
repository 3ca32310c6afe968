package beldetia.marvin.plugin;

/**
 * Plain stand-in for the host program's plug-in exception: a calculator plug-in refuses its input or fails with it.
 */
public class PluginException extends Exception {
    private static final long serialVersionUID = 1L;

    public PluginException(String message) {
        super(message);
    }

    public PluginException(Throwable cause) {
        super(cause);
    }
}
