package beldetia.marvin.modelling.newmd.boundary;

/**
 * Observer of an iterative section; {@link #stop(int)} reports the number of iterations done.
 */
public interface MonitorI {

    public void start();

    public void stop(int iterations);
}
