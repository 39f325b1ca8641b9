package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.util.ArrayList;
import java.util.Iterator;

// ----------------------------------------------------------------------------
/**
 * A background thread that periodically renews the locks on the studies
 * currently loaded in the viewer.
 *
 * The thread wakes up every {@link #intervalMs} milliseconds (60 seconds
 * by default) and renews the lock of each loaded study. An exception during
 * a renewal ends that round; the loop continues with the next round.
 */
public class LockRenewer implements Runnable {

    /**
     * Topmost Viewer component.
     */
    private ImageViewer viewer = null;

    /**
     * Determines when the thread will finish its execution.
     */
    private boolean running = true;

    /**
     * Time interval to refresh study locks (in milliseconds).
    */
    private long intervalMs = 60000; // 60 sec

    /**
     * Current thread instance.
     */
    private Thread thread = null;

    public LockRenewer(ImageViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Starts current thread and returns it.
     */
    public Thread start() {
        thread = new Thread(this);
        // Minimum priority so that lock renewal does not compete with rendering and loading.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setName("LOCKS_RENEWER");
        thread.start();
        return thread;
    }

    /**
     * Returns thread associated with this Runnable object.
     */
    public Thread getThread() {
        return thread;
    }

    /**
     * Runs current thread until stop() is called.
     */
    @Override
    public void run() {

        // Records the thread that is actually running this object, which also covers the case
        // where run() was started without start().
        thread = Thread.currentThread();

        // With no configured proxy user, the thread exits straight away and no locks are ever
        // renewed.
        if (Settings.getInstance().proxyUser.length() == 0) {
            return;
        }

        // The sleep comes before the first renewal, so the first renewal happens one full interval
        // (60 s) after start. Because the sleep's exception is swallowed and clears the interrupt
        // flag, an interrupt during the sleep does not end the loop; stop() takes effect only at
        // the next check.
        while (running && !Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(intervalMs);
            } catch (Exception ex) {
            }

            try {
                // Iterate over a copy of the loaded studies list
                ArrayList activeStudies = (ArrayList) AppState
                        .getInstance().getStore().getPrimaryQueue().getItems().clone();

                Iterator iter = activeStudies.iterator();
                while (iter.hasNext()) {
                    Study studyData = (Study) iter.next();
                    viewer.getStudyManager().renewLock(viewer.getFocusedScreen(),
                            studyData, false, false);
                }

            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    } // run()

    /**
     * Stops execution of this thread.
     */
    public void stop() {
        // running is not volatile, so other threads are not guaranteed to see this change
        // promptly.
        running = false;
    }
}
