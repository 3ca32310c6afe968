package beldetia.marvin.io;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.struc.MProp;

/**
 * The property handler loaded by name (see beldetia.marvin.util.MarvinModule):
 * a property is written as its toString() form, whatever the format.
 */
public class MPropHandlerUtil implements MPropHandlerIface {

    @Override
    public String convertToString(MProp p, String fmt) {
        return p.toString();
    }
}
