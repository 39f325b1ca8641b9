package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

/**
 * Logs messages only if debug is active. 
 */
public class DebugLog {
    
    /**
     * Prints out a message.
     * @param frame The viewer frame. If this is null or debug is not active, this method does nothing.
     * @param message The message to output.
     */
    public static synchronized void log (ImageViewer frame, String message) {
        // The frame is only checked for null; output goes to stdout only when the debug flag is
        // set.
        if (frame != null && ViewerSettings.getInstance() != null) {
            if (ViewerSettings.getInstance().enableLogOnConsole) {
                System.out.println("> "+message);
            }
        }
    }

}
