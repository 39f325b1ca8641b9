/*
 * Repeatedly fetches a ServiceRequest's URL on a minimum-priority thread, pausing for
 * getTimeoutMillis between calls; a timeout of zero or less makes it a single call. The
 * constructor registers this runner as the request's handler. stop takes effect after the current
 * sleep.
 */
package app.viewer;

public class PeriodicCallsRunner implements Runnable {
    private boolean running = true;
    private ServiceRequest periodicTask;
    private Thread thread = null;

    public PeriodicCallsRunner(ServiceRequest periodicTask) {
        super();
        this.periodicTask = periodicTask;
        this.periodicTask.setHandler(this);
    }

    public Thread getThread() {
        return this.thread;
    }

    @Override
    public void run() {
        this.thread = Thread.currentThread();

        // A failed fetch is printed and retried after the same pause as a successful one.
        while (this.running && !Thread.currentThread().isInterrupted()) {
            try {
                try {
                    // The response is discarded; only the call itself matters.
                    HttpFetch.fetchBytes(this.periodicTask.getUrl());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                if (this.periodicTask.getTimeoutMillis() > 0) {
                    Thread.sleep(this.periodicTask.getTimeoutMillis());
                }
                else {
                    this.running = false;
                }
            }
            catch (Exception e) {
                // An interrupt during the sleep ends up here and clears the thread's interrupt
                // flag, so the loop goes on unless running is false.
                e.printStackTrace();
            }
        }
    }

    public Thread start() {
        this.thread = new Thread(this);
        this.thread.setPriority(Thread.MIN_PRIORITY);
        this.thread.setName("PeriodicCallsManager_" + this.periodicTask.getUrl().toString());
        this.thread.start();
        return this.thread;
    }

    public void stop() {
        this.running = false;
    }
}
