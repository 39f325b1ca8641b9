package app.viewer;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Dimension;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Base class for the content of each wizard step. Subclasses override goNext, goPrevious,
 * canFinish and onRefresh to add checks or actions of their own.
 */
public class SharePanel extends JPanel implements PageListener {

    /* keep a reference to main image viewer */
    protected ImageViewer viewer = null;

    /* keep a reference to parent dialog */
    protected ShareDialog dialog = null;

    /* ok and ko icons */
    public static final SVGIcon okIcon = SwingUtils.loadSvgIcon("ValidateOK.svg");
    static {
        okIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
    }
    public static final SVGIcon koIcon = SwingUtils.loadSvgIcon("ValidateKO.svg");
    static {
        koIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
    }

    /* flag, set true when panel is actually activated */
    protected boolean initialized = false;

    /**
     * Constructor
     */
    public SharePanel(ImageViewer viewer, ShareDialog dialog) {
        this.viewer = viewer;
        this.dialog = dialog;
    }

    /**
     * set page as initialized
     */
    public void markInitialized() {
        this.initialized = true;
    }

    /**
     * Updates the dialog's navigation buttons on page event 3199
     */
    public void pageEventFired(PageEvent event) {
        // Only events with id 3199 cause a refresh of the nav buttons; all other page events are
        // ignored.
        if (event.getID() == 3199) {
            this.getDialog().updateNavButtons();
        }
    }

    /**
     * getter
     */
    public ShareDialog getDialog() {
        return this.dialog;
    }

    /**
     * Called before next page is activated. Return false to stop moving, 
     * or true to allow moving.
     */
    public boolean goNext() {
        // The default moves forward by one page and returns true. An override that returns false
        // should not move.
        this.dialog.goToNextPage();
        return true;
    }

    /**
     * Called before previous page is activated. Return false to stop moving, 
     * or true to allow moving.
     */
    public boolean goPrevious() {
        this.dialog.goToPreviousPage();
        return true;
    }

    /**
     * Called by 'finish' process; returning false stops asking the following pages
     */
    public boolean canFinish() {
        // The default raises no objection, so the finish loop in the dialog goes on to the next
        // page.
        return true;
    }

    /**
     * Called on refresh request
     */
    public void onRefresh() {
        // override this!
    }

    /**
     * Show an error message in dialog
     */
    public void showError(final String msg, final String details) {
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                // The details are added in brackets after a blank line only when they are non-null
                // and non-empty.
                if (details != null && !details.isEmpty()) {
                    SwingUtils.showInfoDialog(SharePanel.this, msg + "\n\n[" + details + "]", Messages.getPrimaryLogger().translate("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
                } else {
                    SwingUtils.showInfoDialog(SharePanel.this, msg, Messages.getPrimaryLogger().translate("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }, true);
    }
}
