package beldetia.marvin.modelling.newmd.boundary;

/**
 * Observer of a timed section (e.g. the analytic branch of an equation solver).
 */
public interface Monitor {

    public void start();

    public void stop();
}
