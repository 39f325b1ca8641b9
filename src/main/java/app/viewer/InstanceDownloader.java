/*
 * Works through a list of DicomObject items on one thread. It fetches each item into the local
 * cache folder and sets status 4 on success or 2 on failure, updating the progress percent through
 * the ValueWriter callbacks. Before the loop, when Settings timeFormat is non-empty,
 * ClientWillLoadNotifier tells the server on a separate thread which instances will be loaded.
 * Items whose resolved address is a file URL are not fetched. The loop stops early once running is
 * false, and index only labels log lines.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

public class InstanceDownloader implements ValueWriter, Runnable {
    private ImageViewer viewer = null;
    private Vector downloads = null;
    private int index = 0;
    private boolean running = true;
    private DicomObject currentItem = null;
    private Thread thread = null;
    private InputStream stream = null;

    public InstanceDownloader(ImageViewer viewer, Vector downloads, int idx) {
        super();
        this.viewer = viewer;
        this.downloads = downloads;
        this.index = idx;
    }

    /**
     * The three callbacks turn progress events into the current item's percent: writeTimestamped
     * resets it to 0, writeTimestampedLog sets values from 0 to 100, and writeValue sets 100.
     */
    @Override
    public void writeValue(Object source, String log) {
        if (this.currentItem != null) {
            this.currentItem.setProgressPercent(100);
        }
    }

    @Override
    public void writeTimestamped(Object source, long timestamp, String log) {
        if (this.currentItem != null) {
            this.currentItem.setProgressPercent(0);
        }
    }

    @Override
    public void writeTimestampedLog(Object source, long timestamp, String log) {
        if (this.currentItem != null) {
            // Out-of-range values are dropped rather than clamped; for example, 150 leaves the
            // percent unchanged.
            if (timestamp >= 0 && timestamp <= 100) {
                DebugLog.log(this.viewer, "Downloader #" + this.index + " progress: " + timestamp + "%");
                this.currentItem.setProgressPercent((int) timestamp);
            }
        }
    }

    @Override
    public void run() {
        this.thread = Thread.currentThread();

        String sDownloading = Messages.getPrimaryLogger().getString("mainStatusAndProgrPanel.status.downloading");
        URL itemUrl = null;

        DebugLog.log(this.viewer, "Downloader #" + this.index + " started");

        // The notifier runs on its own thread, so downloads start without waiting for the server's
        // reply.
        if (Settings.getInstance().timeFormat.length() > 0) {
            notifyInstancesLoading();
        }

        for (int i = 0; i < this.downloads.size() && this.running; i++) {
            this.currentItem = (DicomObject) this.downloads.elementAt(i);
            try {
                itemUrl = HttpFetch.getBaseUrl();
                itemUrl = new URL(itemUrl, this.currentItem.getUrlString());
                URL purgedUrl = Messages.getDataDictionary().resolveUrl(itemUrl, this.currentItem.getSopInstanceUidCached(), 1);
                // The resolved URL replaces the item's address before the file check and the
                // download use it.
                this.currentItem.setUrlString(purgedUrl.toString());

                // se e' un file:/ controlla se il file esiste
                if (HttpFetch.isFileUrl(purgedUrl)) {
                    // Only an item below status 1 is marked ready; an item with a higher status
                    // keeps it. In both cases nothing is downloaded.
                    if (this.currentItem.getStatus() < 1) {
                        // il file esiste, lo metto in stato ready
                        this.currentItem.setStatus(4);
                        this.currentItem.setProgressPercent(100);
                        this.currentItem.notifyStatusChanged();
                    }
                    continue;
                }

                // scarica il file e mettilo nella cache
                ResourceConnection dr = HttpFetch.open(this.currentItem.getUrlString());
                // Each download gets a fresh unique file name in the cache folder.
                String savePath = ClientSettings.getInstance().getLocalStoragePrefs().getCacheFolderPath() + "/DcmFile_" + StringUtils.nextUniqueId() + ".dcm";

                DebugLog.log(this.viewer, "Downloading DICOM file " + this.currentItem.getUrlString() + " --> " + savePath + ")...");

                // The content length goes in as the timestamp; this callback only uses it to reset
                // the percent to 0.
                writeTimestamped(this, dr.getContentLength(), sDownloading);
                boolean didSucceed = HttpFetch.copyToFile(dr, savePath, this, 0, 100, sDownloading, null);
                // closeAll runs whether copyToFile returned true or false.
                dr.closeAll();
                writeValue(this, sDownloading);

                if (didSucceed) {
                    // On success, the resolved URL is mapped to the local file and the file is
                    // registered under the item's SOP UID. The item's address and path then switch
                    // to the local copy.
                    File f = new File(savePath);
                    Messages.getDataDictionary().copyFile(purgedUrl, f.toURI().toURL());
                    Messages.getDataDictionary().upload(this.currentItem.getSopInstanceUidCached(), 1, savePath);

                    this.currentItem.setUrlString(f.toURI().toURL().toString());
                    this.currentItem.setPath(savePath);
                    this.currentItem.setStatus(4);
                    this.currentItem.setProgressPercent(100);
                    this.currentItem.notifyStatusChanged();
                }
                else {
                    this.currentItem.setStatus(2);
                    this.currentItem.setProgressPercent(100);
                    this.currentItem.notifyStatusChanged();
                }
            }
            catch (Exception e) {
                // Any failure, from a malformed URL to an I/O error, marks only this item as
                // failed, and the loop moves on.
                e.printStackTrace();
                writeValue(this, sDownloading);
                this.currentItem.setStatus(2);
                this.currentItem.setProgressPercent(100);
                this.currentItem.notifyStatusChanged();
            }
        }
        this.thread = null;
        DebugLog.log(this.viewer, "Downloader #" + this.index + " exited");
    }

    /**
     * Builds the notifier using the same file-URL check as run, then starts it without waiting.
     * addInstance repeats the check with its own arguments, so an item is sent only if both checks
     * find a network address.
     */
    private void notifyInstancesLoading() {
        if (Settings.getInstance().timeFormat.length() > 0) {
            ClientWillLoadNotifier loadNotifier = new ClientWillLoadNotifier();
            for (int i = 0; i < this.downloads.size(); i++) {
                DicomObject ap;
                try {
                    ap = (DicomObject) this.downloads.elementAt(i);
                    URL url = new URL(HttpFetch.getBaseUrl(), ap.getUrlString());
                    if (HttpFetch.isFileUrl(Messages.getDataDictionary().resolveUrl(url, ap.getSopInstanceUidCached(), 1))) {
                        continue;
                    }
                    loadNotifier.addInstance(ap);
                }
                catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            loadNotifier.startThread();
        }
    }
}
