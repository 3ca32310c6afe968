package beldetia.marvin.modelling.mm;

/**
 * Observer asked by a molecular mechanics calculation whether an optional adjustment ("tune", given by its number)
 * is enabled. This base enables every tune.
 */
public class MMDiagnosticObserver {

    public boolean isTuneEnabled(int tune) {
        return true;
    }

    public String getTuneShortName(int tune) {
        return "T" + tune;
    }
}
