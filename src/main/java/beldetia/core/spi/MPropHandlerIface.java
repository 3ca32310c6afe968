package beldetia.core.spi;

import beldetia.struc.MProp;

/**
 * Converts a molecule property to its string form; implemented by a module loaded at run time.
 */
public interface MPropHandlerIface {

    /**
     * Converts the property to a string.
     *
     * @param p the property
     * @param fmt the output format name
     * @return the string form
     */
    String convertToString(MProp p, String fmt);
}
