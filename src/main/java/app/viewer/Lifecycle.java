package app.viewer;

public interface Lifecycle
{
    /**
     * Stops the object; isActive reports whether a stop was requested.
     */
    void shutdown();
    boolean isActive();    
}
