/*
 * Diagnostic observer that can switch individual tunes off and can record which tunes were
 * queried, together with the index pairs each was asked about. fillCollected then writes that
 * record onto a molecule as properties. Recording starts only after doCollectAssociatedTunes has
 * been called.
 */
package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.mm.MMDiagnosticObserver;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.HashMap;

public class MMDiagnosticObserverImpl extends MMDiagnosticObserver {

    BitSet disabledTunes = null;
    BitSet collectedTunes = null;
    HashMap tuneContexts = null;

    public void disableTune(int tune) {
        if (disabledTunes == null) {
            disabledTunes = new BitSet();
        }
        disabledTunes.set(tune);
    }

    public void doCollectAssociatedTunes() {
        if (collectedTunes == null) {
            collectedTunes = new BitSet();
        }
    }

    /**
     * Once any tune is disabled, the disabled set alone decides for every tune and super is no
     * longer consulted.
     */
    @Override
    public boolean isTuneEnabled(int tune) {
        if (collectedTunes != null) {
            collectedTunes.set(tune);
        }
        if (disabledTunes != null) {
            return !disabledTunes.get(tune);
        } else {
            return super.isTuneEnabled(tune);
        }
    }

    public boolean isTuneEnabled(int tune, int id0, int id1) {
        if (collectedTunes != null) {
            if (tuneContexts == null) {
                tuneContexts = new HashMap();
            }
            // Pairs accumulate per tune, joined by colons: queries (1,2) then (3,4) on the same
            // tune store "1:2:3:4".
            String s = id0 + ":" + id1;
            Integer key = new Integer(tune);

            if (tuneContexts.containsKey(key)) {
                s = (String)tuneContexts.get(key) + ":" + s;
                tuneContexts.put(key, s);
            } else {
                tuneContexts.put(new Integer(tune), s);
            }
        }
        return isTuneEnabled(tune);
    }

    public void fillCollected(Molecule m) {
        if (collectedTunes == null) {
            return;
        }
        int i, nbits = collectedTunes.length();
        // Tunes that were recorded without any index pair get the value SET.
        for (i = 0; i <= nbits; i++) {
            if (collectedTunes.get(i)) {
                String context = "SET";

                if (tuneContexts != null) {
                    Integer key = new Integer(i);
                    if (tuneContexts.containsKey(key)) {
                        context = (String)tuneContexts.get(key);
                    }
                }
                m.setProperty("CLEAN3D.MMTUNE." + getTuneShortName(i), context);
            }
        }
    }

}
