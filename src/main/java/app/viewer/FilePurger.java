/*
 * Deletes files under one directory whose last-modified time is older than maxAgeDays, optionally
 * removes empty subdirectories, and then sleeps an hour before the next pass, all on a
 * minimum-priority thread. stop clears running, which is checked only between passes, so the
 * current pass and sleep finish first. An interrupt during the sleep is swallowed, which clears
 * the thread's interrupt flag, so in that case the loop continues.
 */
package app.viewer;

import java.io.File;

public class FilePurger implements Runnable {
    private String directory = "";
    private int maxAgeDays = 30;
    /**
     * One hour between passes.
     */
    private long intervalMs = 60 * 60 * 1000;
    private boolean removeEmptyDirs = false;
    private boolean running = true;
    private Thread thread = null;

    public FilePurger(String dir, int maxAge) {
        super();
        this.directory = dir;
        this.maxAgeDays = maxAge;
    }

    public String getDirectory() {
        return this.directory;
    }

    public void setRemoveEmptyDirs(boolean remove) {
        this.removeEmptyDirs = remove;
    }

    public void setDirectory(String dir) {
        this.directory = dir;
    }

    public Thread getThread() {
        return this.thread;
    }

    public Thread start() {
        this.thread = new Thread(this);
        this.thread.setPriority(Thread.MIN_PRIORITY);
        this.thread.setName("PURGER_" + this.directory);
        this.thread.start();
        return this.thread;
    }

    public void stop() {
        this.running = false;
    }

    @Override
    public void run() {
        long timeLastFile;
        this.thread = Thread.currentThread();

        while (this.running && !Thread.currentThread().isInterrupted()) {

            // The path is read again on each pass, so setDirectory takes effect on the next one; a
            // missing path or a non-directory skips straight to the sleep.
            File dir = new File(this.directory);

            if (dir.exists() && dir.isDirectory()) {
                File[] files = FileUtils.listEntries(dir, true, true, false);
                for (int i = 0; i < files.length; i++) {
                    try {

                        timeLastFile = files[i].lastModified();

                        // The age limit is computed in long: 30 days is 2,592,000,000 ms, which
                        // would overflow an int. With 30 days, a file modified 31 days ago is
                        // deleted and one modified 29 days ago is kept.
                        if ((System.currentTimeMillis() - timeLastFile) > (maxAgeDays * 24L * 60L * 60L * 1000L)) {
                            // delete's result is ignored, so a file that can't be removed is
                            // simply tried again next pass.
                            files[i].delete();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Directories are listed after the file deletions, so ones emptied just now can go
                // in the same pass; a null from list() throws and is caught.
                if (this.removeEmptyDirs) {
                    files = FileUtils.listEntries(dir, true, false, true);
                    for (int i = 0; i < files.length; i++) {
                        try {
                            if (files[i].list().length == 0) {
                                files[i].delete();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            try {
                Thread.sleep(this.intervalMs);
            }
            catch (Exception e) {}
        }
    }
}
