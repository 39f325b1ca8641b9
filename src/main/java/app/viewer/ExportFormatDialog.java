/*
 * Builds a multi-page dialog with one page per export format (DICOM, JPG, PNG, J2K, AVI), each
 * pairing a banner with an export panel that receives this dialog. The destination code picks the
 * title and subtitles and, with ViewerSettings switches, license features and server settings,
 * decides which pages are added. Close is the only button and cancels the dialog. Destination code
 * 2 can only ever show the DICOM page.
 */
package app.viewer;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.MultiplePageDialog;
import com.jidesoft.dialog.PageList;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.MprDisplayPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;

/**
 *
 * Export format selection dialog.
 */
public class ExportFormatDialog extends MultiplePageDialog {
    /**
     * Preferred width per UI font size index, read together with heights at the same index; six
     * entries, so the index must stay within 0..5.
     */
    public final static int[] widths = {1000, 1000, 1300, 1600, 1900, 2300};
    public final static int[] heights = {680, 680, 850, 950, 1050, 1400};

    private ImageViewer viewer = null;
    private ViewerFrame model = null;
    // 0 = server, 1 = local, 2 = Dropbox
    private int destination = 1;


    /**
     * buildPageList runs before the wait layer wrapping and centering, so they act on the packed
     * dialog with its pages.
     */
    public ExportFormatDialog(ImageViewer viewer, ViewerFrame model, int destination) {
        super(model.getWindow(), true);
        this.viewer = viewer;
        this.model = model;
        this.destination = destination;
        buildPageList();
        SwingUtils.wrapWithWaitLayer(this);
        SwingUtils.centerDialog(this);
    }

    
    public int getDestination() {
        return destination;
    }
    
    
    public ViewerFrame getModel() {
        return model;
    }
    
    
    /**
     * Sets the title for the destination, builds all five pages and appends only the ones whose
     * conditions hold, then packs. For codes other than 0 and 2 the local title and subtitles are
     * used.
     */
    private void buildPageList() {
        if (getDestination() == 0) {
            this.setTitle(Messages.getPrimaryLogger().getMessage("export.toServer"));
        } else if (getDestination() == 2) {
            this.setTitle(Messages.getPrimaryLogger().getMessage("export.toDropbox"));
        } else {
            this.setTitle(Messages.getPrimaryLogger().getMessage("export.toLocal"));
        }
        this.setStyle(3);
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        SVGIcon svgIcon;
        String title, subTitle, descr;

        // DICOM export page
        svgIcon = SwingUtils.loadSvgIcon("FileFormatDICOM.svg");
        svgIcon.setPreferredSize(new Dimension(SwingUtils.getLargeButtonSize(), SwingUtils.getLargeButtonSize()));
        descr = "";
        title = Messages.getPrimaryLogger().getMessage("export.DCMFormat");
        // Only the DICOM page has a subtitle for destination 2; the other pages fall back to the
        // local subtitle, but they are never appended for that destination.
        if (getDestination() == 0) {
            subTitle = Messages.getPrimaryLogger().getMessage("export.dicomToServerTitle");
        } else if (getDestination() == 2) {
            subTitle = Messages.getPrimaryLogger().getMessage("export.dicomToDropboxTitle");
        } else {
            subTitle = Messages.getPrimaryLogger().getMessage("export.dicomToLocalTitle");
        }
        BannerDialogPage dicomPage = new BannerDialogPage(this, title, subTitle, svgIcon, new ExportPanel(viewer, this, 0));

        // JPG export page
        svgIcon = SwingUtils.loadSvgIcon("FileFormatJPG.svg");
        svgIcon.setPreferredSize(new Dimension(SwingUtils.getLargeButtonSize(), SwingUtils.getLargeButtonSize()));
        descr = "";
        title = Messages.getPrimaryLogger().getMessage("export.JPGFormat");
        if (getDestination() == 0) {
            subTitle = Messages.getPrimaryLogger().getMessage("export.JPGToServerTitle");
        } else {
            subTitle = Messages.getPrimaryLogger().getMessage("export.JPGToLocalTitle");
        }
        BannerDialogPage jpgPage = new BannerDialogPage(this, title, subTitle, svgIcon, new ExportPanel2(viewer, this));

        // PNG export page
        svgIcon = SwingUtils.loadSvgIcon("FileFormatPNG.svg");
        svgIcon.setPreferredSize(new Dimension(SwingUtils.getLargeButtonSize(), SwingUtils.getLargeButtonSize()));
        descr = "";
        title = Messages.getPrimaryLogger().getMessage("export.PNGFormat");
        if (getDestination() == 0) {
            subTitle = Messages.getPrimaryLogger().getMessage("export.PNGToServerTitle");
        } else {
            subTitle = Messages.getPrimaryLogger().getMessage("export.PNGToLocalTitle");
        }
        BannerDialogPage pngPage = new BannerDialogPage(this, title, subTitle, svgIcon, new ExportOptionsPanel2(viewer, this));

        // J2K export page
        svgIcon = SwingUtils.loadSvgIcon("FileFormatJ2K.svg");
        svgIcon.setPreferredSize(new Dimension(SwingUtils.getLargeButtonSize(), SwingUtils.getLargeButtonSize()));
        descr = "";
        title = Messages.getPrimaryLogger().getMessage("export.J2KFormat");
        if (getDestination() == 0) {
            subTitle = Messages.getPrimaryLogger().getMessage("export.J2KToServerTitle");
        } else {
            subTitle = Messages.getPrimaryLogger().getMessage("export.J2KToLocalTitle");
        }
        BannerDialogPage j2kPage = new BannerDialogPage(this, title, subTitle, svgIcon, new ExportOptionsPanel(viewer, this));

        // AVI export page
        svgIcon = SwingUtils.loadSvgIcon("FileFormatAVI.svg");
        svgIcon.setPreferredSize(new Dimension(SwingUtils.getLargeButtonSize(), SwingUtils.getLargeButtonSize()));
        descr = "";
        title = Messages.getPrimaryLogger().getMessage("export.AVIFormat");
        if (getDestination() == 0) {
            subTitle = Messages.getPrimaryLogger().getMessage("export.AVIToServerTitle");
        } else {
            subTitle = Messages.getPrimaryLogger().getMessage("export.AVIToLocalTitle");
        }
        BannerDialogPage aviPage = new BannerDialogPage(this, title, subTitle, svgIcon, new SeriesExportPanel(viewer, this));
        // An MPR panel being selected in the viewer hides the AVI page for both server and local
        // destinations.
        boolean isMpr = false;
        if (ImageViewer.getInstance().getDisplayManager().getSelectedPanel() instanceof MprDisplayPanel) {
            isMpr = true;
        }

        // build the actual page list; 128 and 256 are license feature flags
        PageList list = new PageList();
        // Local needs its settings switch plus feature 128; server needs its switch, a non-empty
        // server URL and feature 256; destination 2 always gets the page. For example, destination
        // 0 with an empty serverUrl shows no DICOM page.
        if ((getDestination() == 1 && ViewerSettings.getInstance().enableExportDcmToLocal && DemoLicense.hasFeature(128)) ||
        (getDestination() == 0 && ViewerSettings.getInstance().enableExportDcmToServer && Settings.getInstance().serverUrl.length() > 0 && DemoLicense.hasFeature(256)) ||
        getDestination() == 2) {
            list.append(dicomPage);
        }
        // Because && binds tighter than ||, this reads as local-and-enabled or
        // server-and-enabled-with-proxy; the server path needs a non-empty proxyHost. A
        // destination code of 2 matches neither side.
        if (getDestination() == 1 && ViewerSettings.getInstance().enableExportJpg || getDestination() == 0 && ViewerSettings.getInstance().enableExportJpgToServer && Settings.getInstance().proxyHost.length() > 0) {
            list.append(jpgPage);
        }
        if (getDestination() == 1 && ViewerSettings.getInstance().enableExportPng || getDestination() == 0 && ViewerSettings.getInstance().enableExportPngToServer && Settings.getInstance().proxyHost.length() > 0) {
            list.append(pngPage);
        }
        if (getDestination() == 1 && ViewerSettings.getInstance().enableExportJ2k || getDestination() == 0 && ViewerSettings.getInstance().enableExportJ2kToServer && Settings.getInstance().proxyHost.length() > 0) {
            list.append(j2kPage);
        }
        // The parentheses make !isMpr apply to both the local and the server alternative.
        if (!isMpr && (getDestination() == 1 && ViewerSettings.getInstance().enableExportAvi || getDestination() == 0 && ViewerSettings.getInstance().enableExportAviToServer && Settings.getInstance().proxyHost.length() > 0)) {
            list.append(aviPage);
        }
        // If no condition held, the page list is empty.
        this.setPageList(list);
        this.pack();
    }
    
    
    /**
     * Calls the base setup first so the content, button and pages panels exist before their
     * borders are set.
     */
    @Override
    protected void initComponents() {
        super.initComponents();
        getContentPanel().setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        getButtonPanel().setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));
        getPagesPanel().setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
    }


    /**
     * Creates a panel for buttons.
     *
     * @return The generated panel
     */
    @Override
    public ButtonPanel createButtonPanel() {
        // The single Close button's action is also registered as the dialog's default cancel
        // action and default action, so each of these paths closes the dialog the same way.
        ButtonPanel p = new ButtonPanel();

        JButton closeButton = new JButton();
        p.addButton(closeButton);

        AbstractAction closeAction;
        closeAction = new AbstractAction(Messages.getPrimaryLogger().getMessage("frame.generic.closeCaption")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The result is set to cancelled before hiding, so code reading the result once
                // the modal dialog returns sees it.
                setDialogResult(RESULT_CANCELLED);
                setVisible(false);
                dispose();
            }
        };
        closeButton.setAction(closeAction);

        setDefaultCancelAction(closeAction);

        setDefaultAction(closeAction);

        return p;
    }


    /**
     * Returns the dialog preferred size in order to adapt it to current UI font
     * size.
     *
     * @return the preferred size
     */
    @Override
    public Dimension getPreferredSize() {
        // Both arrays are indexed by the current font size index, so larger UI fonts get a larger
        // dialog.
        return new Dimension(widths[SwingUtils.getFontSizeIndex()], heights[SwingUtils.getFontSizeIndex()]);
    }
}
