/*
 * Runs a low-priority background loop that, about once a minute, deletes session directories left
 * in a fixed subfolder of the system temp directory by earlier viewer sessions. start creates the
 * worker thread, whose run alternates purgeOldFolders and sleepInterval until stop clears the
 * running flag and interrupts it. A folder is deleted when the millisecond timestamp in its
 * LastAliveTime.txt is more than sixty seconds old or cannot be read, and the folder of the
 * current session is skipped.
 */
package app.viewer;

import java.io.File;
import java.io.FileReader;

/**
 * FolderPurger.
 * Deletes all orphaned folders used by previous viewer session.
 */
public class FolderPurger implements Runnable {

    private Thread worker = null;
    private boolean running = true;

    @Override
    public void run() {

        // Records the executing thread so stop can interrupt it even when run was called on a
        // thread that start did not create.
        worker = Thread.currentThread();

        // stop clears running before interrupting, so the loop ends after the current pass even
        // though sleepInterval catches the interrupt itself.
        while (running && !Thread.currentThread().isInterrupted()) {
            purgeOldFolders();
            sleepInterval();
        }
        System.out.println("Thread [" + Thread.currentThread().getName() + "] exited.");
    }

    public void purgeOldFolders() {
        File[] folders = listSessionFolders();
        // listFiles returns null when the parent folder does not exist
        if (folders == null) {
            return;
        }

        for (int i = 0; i < folders.length; i++) {

            // Checking on each folder lets stop end a long purge between two deletions.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // Skip the current session folder
            if (new File(ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath()).getAbsolutePath().equals(folders[i].getAbsolutePath())) {
                continue;
            }
            // Example: a stamp written 90 s ago gives 90000 > 60000 and the folder is deleted,
            // while one from 30 s ago keeps it. A missing, empty or unparsable file yields 0, so
            // the difference is the whole epoch time and the folder is deleted.
            long lastAliveTime = readLastAliveTime(folders[i]);
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastAliveTime > 60000) {
                FileUtils.delete2(folders[i]);
            }
        }
    }

    public void sleepInterval() {
        try {
            Thread.sleep(60000);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts only subdirectories whose names start with ClientSession_; plain files are filtered
     * out.
     */
    private File[] listSessionFolders() {
        File parent = new File(System.getProperty("java.io.tmpdir") + "/" + "RemotEyeViewer");
        NamePrefixFileFilter filter = new NamePrefixFileFilter();
        filter.addPrefix("ClientSession_");
        filter.setAcceptDirectories(true);
        filter.setAcceptFiles(false);
        File[] files = parent.listFiles(filter);
        return files;
    }

    private long readLastAliveTime(File folder) {
        long lastAliveTime = 0;
        File alivefile = new File(folder, "LastAliveTime.txt");
        if (alivefile.exists()) {
            try {
                char [] buffer = new char[128];
                FileReader reader = new FileReader(alivefile);
                int bytesRead = reader.read(buffer);
                reader.close();
                if (bytesRead > 0) {
                    // Only one read of up to 128 chars is made, and the text must be a bare
                    // decimal number, because a trailing newline or space makes parseLong throw
                    // and the catch returns 0.
                    lastAliveTime = Long.parseLong(new String(buffer, 0, bytesRead));
                } else
                    lastAliveTime = 0;
            } catch (Exception e) {
                lastAliveTime = 0;
                e.printStackTrace();
            }
        }
        return lastAliveTime;
    }

    public void start() {
        // Fixed thread name and minimum priority for the purge loop.
        worker = new Thread(this, "ViewerFoldersPurger");
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    public void stop() {
        try {
            // Flag first, then interrupt, so a loop woken from sleep sees running as false.
            running = false;
            if (worker != null) {
                worker.interrupt();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
