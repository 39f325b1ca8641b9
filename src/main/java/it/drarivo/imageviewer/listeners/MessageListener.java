package it.drarivo.imageviewer.listeners;

/**
 * Callback for reporting progress and failure messages.
 */
public interface MessageListener
{

    /**
     * Report an information message about the progress of an operation.
     *
     * @param message The string to report.
     */
    public void reportProgress( String message );

    /**
     * Report an error message.
     *
     * @param message The string to report.
     */
    public void reportFailure( String message );

}
