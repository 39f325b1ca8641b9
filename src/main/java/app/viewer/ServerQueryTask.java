/*
 * Runs one HTTP request for a caller, optionally behind a progress dialog owned by parentDialog
 * or, if that is null, by the owner's window. Mode 0 reads the reply as text into result; any
 * other mode saves it to target. Callers set it up through the setters before run and read
 * isSuccess and getResult afterwards. A listener, when set, gets REPORT_DOWNLOADER_THREAD through
 * reportProgress before the request and through reportFailure after it, whatever the outcome.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.frames.ProgressDialog;
import it.drarivo.imageviewer.listeners.MessageListener;

import java.awt.Dialog;

public class ServerQueryTask implements Runnable {
    private ImageViewer viewer = null;
    private ViewerFrame owner = null;
    private Dialog parentDialog = null;
    private MessageListener listener = null;
    private int mode;
    private String url = "";
    private String label = "";
    /**
     * Reply text in mode 0; it stays empty in file mode.
     */
    private String result = "";
    private String target = "";
    /**
     * True after any mode 0 run; in file mode it holds the result of downloadToFile.
     */
    private boolean success = false;
    private boolean showProgress = true;

    public ServerQueryTask(ImageViewer viewer, ViewerFrame owner, Dialog parentDialog) {
        super();
        this.viewer = viewer;
        this.owner = owner;
        this.parentDialog = parentDialog;
        this.mode = 0;
    }

    public void setListener(MessageListener l) {
        this.listener = l;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public void setMode(int value) {
        this.mode = value;
    }

    public void setTarget(String value) {
        this.target = value;
    }

    public void setShowProgress(boolean value) {
        this.showProgress = value;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public String getResult() {
        return this.result;
    }

    @Override
    public void run() {
        if (this.listener != null) {
            this.listener.reportProgress("REPORT_DOWNLOADER_THREAD");
        }

        ProgressDialog prw = null;
        if (this.showProgress) {
            if (this.parentDialog != null) {
                prw = new ProgressDialog(this.parentDialog, Messages.getPrimaryLogger().getString("queryServerProgrFrame.title"), Messages.getPrimaryLogger().getString("queryServerProgrFrame.instProgressLabel"), false,
                        Messages.getPrimaryLogger().getString("frame.generic.stopCaption"));
            }
            else {
                prw = new ProgressDialog(this.owner.getWindow(), Messages.getPrimaryLogger().getString("queryServerProgrFrame.title"), Messages.getPrimaryLogger().getString("queryServerProgrFrame.instProgressLabel"),
                        false, Messages.getPrimaryLogger().getString("frame.generic.stopCaption"));
            }
            // The dialog gets writeValue after the request in both modes.
            prw.writeTimestamped(this, Long.MAX_VALUE, "");
        }

        // modo 0: legge la risposta come testo, altrimenti scarica su file
        if (this.mode == 0) {
            this.result = HttpFetch.fetchString(this.url);
            // Success is set without checking the text, so an empty reply still counts.
            this.success = true;
        }
        else {
            this.success = HttpFetch.downloadToFile(this.url, this.target, null, 0, 0, null, null, this.owner.getImageListener());
        }

        if (this.showProgress && prw != null) {
            prw.writeValue(this, "");
        }
        if (this.listener != null) {
            this.listener.reportFailure("REPORT_DOWNLOADER_THREAD");
        }
    }
}
