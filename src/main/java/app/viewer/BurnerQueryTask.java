/*
 * Queries the server for its disc burners on a worker thread, then opens a selection dialog on the
 * Swing event thread. run posts the session's authentication token and client session id, and
 * parseBurners turns the XML reply into DiscBurner objects kept in burners. Failures are reported
 * through modal dialogs that the worker thread waits on with invokeAndWait. success is reset at
 * the start of run and burners is cleared before parsing, so entries from an earlier run don't
 * pile up.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.frames.ProgressDialog;

import java.io.ByteArrayInputStream;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BurnerQueryTask implements Runnable {
    private ImageViewer viewer = null;
    private ViewerFrame owner = null;
    /**
     * Outcome of the latest run; it is reset to true at the start and set false by any request or
     * parse failure.
     */
    private boolean success = true;
    private boolean autoSelect = false;
    /**
     * Burners parsed from the latest reply; this same Vector is passed to BurnerSelectionDialog.
     */
    private Vector burners = new Vector();

    public BurnerQueryTask(ImageViewer viewer, ViewerFrame owner, boolean autoSelect) {
        super();

        this.viewer = viewer;
        this.owner = owner;
        this.autoSelect = autoSelect;
    }

    @Override
    public void run() {
        byte[] resp = null;

        // The progress dialog is created before the request, and writeValue is called on every
        // path after it, including failure, before any error dialog is shown.
        ProgressDialog prw = new ProgressDialog(this.owner.getWindow(), Messages.getPrimaryLogger().getString("burnMediaProgrFrame.title"), Messages.getPrimaryLogger().getString("burnMediaProgrFrame.queryServerBurnersLabel"), false, null);
        prw.writeTimestamped(this, Long.MAX_VALUE, Messages.getPrimaryLogger().getString("burnMediaProgrFrame.queryServerBurnersLabel"));

        this.success = true;

        try {
            Properties params = new Properties();
            params.setProperty("AuthenticationToken", AppState.getInstance().getSessionId().getAuthToken());
            params.setProperty("CliSessID", AppState.getInstance().getSessionId().getCliSessionId());
            // Any exception from the post is caught below, so the task ends with an error dialog
            // rather than an uncaught exception on the worker thread.
            resp = HttpFetch.postForBytes(Settings.getInstance().templateName, params);
        }
        catch (Exception e) {
            e.printStackTrace();
            this.success = false;
        }

        prw.writeValue(this, Messages.getPrimaryLogger().getString("burnMediaProgrFrame.queryServerBurnersLabel"));

        // A null or zero-length reply counts as a failure, just like an exception.
        if (!this.success || resp == null || resp.length == 0) {
            this.success = false;
            showQueryError();
            return;
        }

        this.burners.removeAllElements();

        // success is still true here, so this leaves exactly parseBurners' result; parseBurners
        // has already shown its own dialog on failure.
        this.success &= parseBurners(resp);
        if (!this.success) {
            return;
        }

        // invokeLater doesn't wait, so run returns as soon as the dialog is scheduled.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new BurnerSelectionDialog(BurnerQueryTask.this.viewer, BurnerQueryTask.this.owner, BurnerQueryTask.this.burners, BurnerQueryTask.this.autoSelect).setVisible(true);
            }
        });
    }

    /**
     * Expects exactly one ServerBurnersResponse element. Each direct child named BurningDevice
     * (case ignored) becomes a DiscBurner built from its DeviceID and DeviceName texts, with an
     * absent one read as an empty string. Returns false after showing the query error on a parse
     * exception or a wrong element count, or after showing the warning when no device is listed.
     */
    private boolean parseBurners(byte[] src) {
        try {
            DocumentBuilder b = XmlUtils.createDocumentBuilder();
            Document doc = b.parse(new ByteArrayInputStream(src));

            // ritorna l'elenco degli oggetti di tipo ServerBurnersResponse
            NodeList elems = doc.getElementsByTagName("ServerBurnersResponse");
            // Zero or several response elements are both treated as a malformed reply.
            if (elems.getLength() != 1) {
                showQueryError();
                return false;
            }

            // Only direct children are scanned, so BurningDevice elements nested deeper are
            // ignored.
            NodeList children = elems.item(0).getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node n = children.item(i);
                if (n.getNodeName().equalsIgnoreCase("BurningDevice")) {
                    String name = XmlUtils.getChildText(n, "DeviceName", "");
                    String tmpString = XmlUtils.getChildText(n, "DeviceID", "");

                    DiscBurner br = new DiscBurner(this.viewer, tmpString, name);
                    this.burners.addElement(br);
                }
            }

            if (this.burners.size() == 0) {
                showNoBurnersWarning();
                return false;
            }

            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            showQueryError();
        }

        return false;
    }

    /**
     * Blocks the worker thread until the modal error dialog is dismissed; exceptions raised while
     * waiting are ignored.
     */
    private void showQueryError() {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    SwingUtils.showInfoDialog(BurnerQueryTask.this.owner, Messages.getPrimaryLogger().getString("err.dlg.getServerBurnersFailed.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
                            JOptionPane.ERROR_MESSAGE);
                }
            });
        }
        catch (Exception e) {}
    }

    /**
     * Uses the same blocking pattern as showQueryError, with warning text and icon, for a reply
     * that parsed but listed no device.
     */
    private void showNoBurnersWarning() {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    SwingUtils.showInfoDialog(BurnerQueryTask.this.owner, Messages.getPrimaryLogger().getString("warn.dlg.noServerBurnersWarn.msg"), Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),
                            JOptionPane.WARNING_MESSAGE);
                }
            });
        }
        catch (Exception e) {}
    }
}
