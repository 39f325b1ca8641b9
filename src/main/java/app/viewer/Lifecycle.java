package app.viewer;

public interface Lifecycle
{
    /**
     * Stops the object; isActive reports whether it is still running.
     */
    void shutdown();
    boolean isActive();    
}
