/*
 * Keeps a license lease alive on its own thread. Each loop writes the current time to
 * LastAliveTime.txt in the session folder and requests a license through LicenseClient. It waits
 * 30 s after a success, or 1 s after each of the first two consecutive failures. From the third
 * consecutive failure it shows a retry/exit dialog on the event thread and waits for the answer;
 * choosing exit stops the loop, saves user settings and closes the viewer. The client is created
 * and used under lock, which getLock exposes to other callers.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Component;
import java.io.File;
import java.io.FileWriter;

import javax.swing.SwingUtilities;

public class Heartbeat implements Runnable {
    private ImageViewer viewer = null;
    protected Thread heartbeatThread = null;
    private boolean running = true;
    private LicenseClient licenseChecker = null;
    private final Object lock = new Object();
    /**
     * Last code from requestLicense: 0 means granted, and the dialog turns any other value into
     * its message.
     */
    private int status = 0;
    /**
     * Count of consecutive failures; any success resets it to 0.
     */
    private int failCount = 0;

    public Heartbeat(ImageViewer viewer) {
        super();
        this.viewer = viewer;
    }

    public void stop() {
        this.running = false;
    }

    /**
     * Does nothing until run has created the license client.
     */
    public void cancelCheck() {
        if (this.licenseChecker != null) {
            this.licenseChecker.releaseLicense();
        }
    }

    public LicenseClient getLicenseChecker() {
        return this.licenseChecker;
    }

    public Object getLock() {
        return this.lock;
    }

    public Thread getThread() {
        return this.heartbeatThread;
    }

    @Override
    public void run() {
        this.heartbeatThread = Thread.currentThread();

        synchronized (this.lock) {
            this.licenseChecker = new LicenseClient(this.viewer);
        }

        while (this.running && !Thread.currentThread().isInterrupted()) {
            // Written before the license request, so the alive time advances on every loop even
            // while licensing fails.
            writeAliveTime(ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath());

            synchronized (this.lock) {
                this.status = this.licenseChecker.requestLicense();
            }

            if (this.status == 0) {
                this.failCount = 0;
                pauseLong();
            }
            else {
                this.failCount++;
                // failCount is not reset after the dialog, so every failure from the third on
                // shows it again. For example, three non-zero statuses in a row give pauses of 1
                // s, then 1 s, then the dialog.
                if (this.failCount < 3) {
                    pauseShort();
                }
                else {
                    showRetryDialog();
                }
            }
        }
    }

    /**
     * Overwrites the file with the current epoch milliseconds as decimal text, creating missing
     * parent folders first; write errors are printed and otherwise ignored.
     */
    public static void writeAliveTime(String dirPath) {
        String filePath = dirPath + "/LastAliveTime.txt";

        File f = new File(filePath);
        if (f.getParentFile() != null && !f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }

        long t = System.currentTimeMillis();

        FileWriter writer;
        try {
            writer = new FileWriter(f);
            writer.write("" + t);
            writer.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pauseShort() {
        try {
            Thread.sleep(1000);
        }
        catch (InterruptedException e) {}
    }

    private void pauseLong() {
        try {
            Thread.sleep(30000);
        }
        catch (InterruptedException e) {}
    }

    /**
     * Blocks the heartbeat thread until the user answers. With open screens the dialog is shown on
     * all of them; otherwise it has no parent. Choosing retry leaves running true, so the loop
     * requests again at once without a pause.
     */
    private void showRetryDialog() {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    Object ans;
                    Object[] retryOptions = {Messages.getPrimaryLogger().getString("err.dlg.actionAfterLicError.retryOptionCaption"),
                            Messages.getPrimaryLogger().getString("err.dlg.actionAfterLicError.exitOptionCaption")};

                    String msg = Heartbeat.this.licenseChecker.getErrorMessage(Heartbeat.this.status) + "\n\n"
                            + Messages.getPrimaryLogger().getString("err.dlg.actionAfterLicError.msg");

                    if (Heartbeat.this.viewer.getScreens() != null && Heartbeat.this.viewer.getScreens().size() > 0) {
                        ans = SwingUtils.showDialogOnAll(Heartbeat.this.viewer.getScreens(), msg, Messages.getPrimaryLogger().getString("err.dlg.generic.title"), retryOptions);
                    }
                    else {
                        ans = SwingUtils.showMessageDialog((Component) null, msg, Messages.getPrimaryLogger().getString("err.dlg.generic.title"), retryOptions);
                    }

                    if (ans.equals(Messages.getPrimaryLogger().getString("err.dlg.actionAfterLicError.exitOptionCaption"))) {
                        // Cleared first so the loop ends once invokeAndWait returns.
                        Heartbeat.this.running = false;

                        Heartbeat.this.viewer.getViewerActions().confirmSaveUserSettings(ViewerSettings.getInstance().getDicomAnonymPolicy(), false, true, true, null);
                        Heartbeat.this.viewer.closeViewer();
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Thread start() {
        this.heartbeatThread = new Thread(this, "HeartbeatThread");
        this.heartbeatThread.setPriority(Thread.NORM_PRIORITY);
        this.heartbeatThread.start();
        return this.heartbeatThread;
    }
}
