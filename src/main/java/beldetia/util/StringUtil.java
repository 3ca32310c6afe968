package beldetia.util;

import java.util.regex.Pattern;

/**
 * String helpers.
 */
public class StringUtil {

    /** a URL scheme followed by "://", e.g. http://, ftp:// */
    private static final Pattern SCHEME_URL = Pattern.compile("[A-Za-z][A-Za-z0-9+.-]*://.*", Pattern.DOTALL);

    /**
     * Tells whether the string is a URL: "scheme://..." or "file:...".
     *
     * @param s the string
     * @return true if it is a URL
     */
    public static boolean isURL(String s) {
        return s.startsWith("file:") || SCHEME_URL.matcher(s).matches();
    }
}
