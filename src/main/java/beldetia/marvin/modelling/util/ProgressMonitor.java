package beldetia.marvin.modelling.util;

/**
 * Receiver of the progress of a computation: {@link #init(int)} gives the number of
 * steps, {@link #set(int)} the steps done, {@link #close()} marks the end.
 */
public interface ProgressMonitor {

    public void init(int max);

    public void set(int value);

    public void close();
}
