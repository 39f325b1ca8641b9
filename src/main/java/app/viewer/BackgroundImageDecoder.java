/*
 * A single low-priority worker thread takes DicomImage objects queued by enqueue and, for certain
 * transfer syntaxes, renders them ahead of use. Each transfer syntax family is gated by its own
 * ImplementationIdentity flag. The queue Vector is shared between the threads that enqueue and the
 * worker, and every access to it is synchronized on it. enqueue's notifyAll wakes the worker from
 * its one-second timed wait. start creates the thread that executes run, and stop clears running
 * so the loop ends at its next check.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.util.Vector;

public class BackgroundImageDecoder implements Runnable {
    private ImageViewer viewer = null;
    /**
     * Condition of both loops in run; stop clears it, and the worker exits the next time either
     * loop tests it.
     */
    private boolean running = true;
    private boolean stopRequested = false;
    /**
     * FIFO of images waiting to be decoded; it is also the monitor that run waits on and enqueue
     * notifies.
     */
    private final Vector queue = new Vector();
    /**
     * Set by start and again by run itself, so getThread also reports the thread when run is
     * executed by a thread not created here.
     */
    private Thread thread = null;

    public BackgroundImageDecoder(ImageViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Appends at the tail and wakes any waiter, so the worker does not have to sit out its full
     * wait timeout.
     */
    public void enqueue(DicomImage i) {
        synchronized (queue) {
                queue.addElement(i);
                queue.notifyAll();
        }
    }

    /**
     * Removes and returns the oldest image, or null when the queue is empty; never blocks.
     */
    public DicomImage dequeue() {
        DicomImage ret = null;
        synchronized (queue) {
            if (queue.size() > 0) {
                    ret = (DicomImage) queue.remove(0);
            }
        }
        return ret;
    }

    /**
     * The answer is a snapshot and can change as soon as the lock is released.
     */
    public boolean hasPending() {
        boolean has = false;
        synchronized (queue) {
            if (queue.size() > 0) has = true;
        }
        return has;
    }

    public Thread getThread() {
            return thread;
    }

    public void stop() {
            running = false;
    }

    @Override
    public void run() {
        thread = Thread.currentThread();
        // The loop also ends if the worker thread is interrupted.
        while (running && !Thread.currentThread().isInterrupted()) {
            // dequeue
            DicomImage i = dequeue();
            // decode in advance when enabled for the image's transfer syntax
            if (i != null) {
              DicomObject obj= i.getDataset();
              // An image is rendered only when its transfer syntax matches a family whose paired
              // flag is true; a JPEG 2000 image with isStreamingEnabled false is skipped.
              if((TransferSyntax.isUncompressed(obj.getTransferSyntaxCode()) 
                  && ImplementationIdentity.getInstance().isPrimaryOnly())
                || (TransferSyntax.isRleLossless(obj.getTransferSyntaxCode())
                  && ImplementationIdentity.getInstance().isSequenceEnabled())
                || (TransferSyntax.isJpeg2000(obj.getTransferSyntaxCode())
                   && ImplementationIdentity.getInstance().isStreamingEnabled())
                || (TransferSyntax.isJpegPart2(obj.getTransferSyntaxCode())
                   && ImplementationIdentity.getInstance().isExplicitVr())
                || (TransferSyntax.isJpegHierarchical(obj.getTransferSyntaxCode())
                   && ImplementationIdentity.getInstance().isBigEndian())
                || (TransferSyntax.isJpegNonHierarchical(obj.getTransferSyntaxCode())
                   && ImplementationIdentity.getInstance().isImplicitVr()) 
                ) {
                    // The returned data is not kept; only the work done by renderImage and getData
                    // matters here.
                    i.renderImage(false).getData();
              }
            }
            // wait
            Thread.yield();
            // Waits until an item is pending or running is false. Each wait lasts at most 1000 ms,
            // so an enqueue whose notify lands between hasPending and wait is still picked up
            // within about a second.
            while (!hasPending() && running) {
                if (stopRequested) {
                    running = false;
                } else {
                    synchronized (queue) {
                        try {
                            queue.wait(1000);
                        } catch (Exception e) { }
                    }
                }
            }
        }
    }

    /**
     * Each call creates another worker on the same queue and replaces the thread field.
     */
    public Thread start() {
        thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setName("BACKGROUND_IMAGE_DECODER");
        thread.start();
        return thread;
    }
}
