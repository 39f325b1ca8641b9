/*
 * Builds the modal settings window as a list-style multi-page dialog in which each page wraps one
 * settings panel. Some pages are added only when a viewer setting or a license feature check
 * passes. OK and Apply ask every page in list order for consent, stop at the first page that
 * refuses and select it. Only when all pages agree are user settings saved and the DICOM and
 * local-storage settings reapplied; OK then also repaints and closes. While the dialog is visible,
 * the genericSettingsShowDialog key binding is disabled, and it is enabled again on hide or
 * dispose.
 */
package app.viewer;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.MultiplePageDialog;
import com.jidesoft.dialog.PageList;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.ImageViewer;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;

public class SettingsDialog extends MultiplePageDialog implements PanelContext
{
    /**
     * Minimum preferred sizes indexed by SwingUtils.getFontSizeIndex(), so that index must be 0 to
     * 5 or the lookup throws ArrayIndexOutOfBoundsException; getPreferredSize takes the larger of
     * this value and 80% of the screen.
     */
    public static final int[] PREFERRED_WIDTHS = new int[] { 1024, 1024, 1300, 1600, 1900, 2300 };
    public static final int[] PREFERRED_HEIGHTS = new int[] {  720,  720,  850,  950, 1050, 1400 };
    
    private ImageViewer viewer = null;
    private ViewerFrame viewerFrame = null;
    
    /**
     * Integer.MIN_VALUE means nothing has been saved yet; restoreBounds changes nothing until
     * saveBounds has stored real values.
     */
    private int savedX = Integer.MIN_VALUE;
    private int savedY = Integer.MIN_VALUE;
    private int savedWidth = Integer.MIN_VALUE;
    private int savedHeight = Integer.MIN_VALUE;
    private int savedMinWidth = Integer.MIN_VALUE;
    private int savedMinHeight = Integer.MIN_VALUE;
    
    private SettingsPage generalPage;
    private SettingsPage behaviorsPage;
    private SettingsPage toolbarsPage;
    private SettingsPage overlaysPage;
    private SettingsPage contrastPage;
    private SettingsPage hangingProtocolsPage;
    private SettingsPage keyboardPage;
    private SettingsPage storagePage;
    private SettingsPage loadSettingsPage;
    private SettingsPage dicomParamsPage;
    private SettingsPage dicomDevicePage;
    private SettingsPage dicomPrinterPage;

    public SettingsDialog(ImageViewer viewer, ViewerFrame viewerFrame)
    {
        // No owner frame is passed; DOCUMENT_MODAL plus always-on-top keep the dialog in front and
        // blocking, and the tie to the viewer window comes from the window listener added in
        // initPages.
        super((java.awt.Frame)null, true);
        
        setModalityType(java.awt.Dialog.ModalityType.DOCUMENT_MODAL);
        setAlwaysOnTop(true);
        this.viewer = viewer;
        this.viewerFrame = viewerFrame;
        
        // initPages ends with pack(), so the dialog already has its final size when
        // setLocationRelativeTo centers it on the viewer window; reversing these would center a
        // window that has no size yet.
        initPages();
        initIcons();
        setLocationRelativeTo(viewerFrame.getWindow());
    }
    
    /**
     * Renders the same SVG at 16, 32 and 64 pixels into transparent ARGB images, so the platform
     * can pick the best-fitting icon for each place it shows one.
     */
    private void initIcons()
    {
        SVGIcon svgIcon = SwingUtils.loadSvgIcon("action.genericSettingsShowDialog.svg");
        List<Image> iconList = new ArrayList<Image>();
        
        // The preferred size is reset before each paint so that each image gets a drawing at its
        // own size rather than the previous one.
        svgIcon.setPreferredSize(new java.awt.Dimension(16, 16));
        BufferedImage img16 = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g16 = img16.createGraphics();
        svgIcon.paintIcon(null, g16, 0, 0);
        g16.dispose();
        iconList.add(img16);
        
        svgIcon.setPreferredSize(new java.awt.Dimension(32, 32));
        BufferedImage img32 = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g32 = img32.createGraphics();
        svgIcon.paintIcon(null, g32, 0, 0);
        g32.dispose();
        iconList.add(img32);
        
        svgIcon.setPreferredSize(new java.awt.Dimension(64, 64));
        BufferedImage img64 = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g64 = img64.createGraphics();
        svgIcon.paintIcon(null, g64, 0, 0);
        g64.dispose();
        iconList.add(img64);
        
        this.setIconImages(iconList);
    }
    
    public ViewerFrame getViewerFrame()
    {
        return viewerFrame;
    }

    /** Locks OK, Cancel and Apply while a page runs a long task. */
    public void disableButtons()
    {
        getOkButton().setEnabled(false);
        getCancelButton().setEnabled(false);
        getApplyButton().setEnabled(false);
    }

    /**
     * Undoes disableButtons and also resets the cursor set by showBusyCursor, so one call ends a
     * long task.
     */
    public void enableButtons()
    {
        getOkButton().setEnabled(true);
        getCancelButton().setEnabled(true);
        getApplyButton().setEnabled(true);
        setCursor(java.awt.Cursor.getDefaultCursor());
    }

    /**
     * Only changes the cursor; pair it with disableButtons to block the buttons, and call
     * enableButtons to restore the default cursor.
     */
    public void showBusyCursor()
    {
        setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
    }
    
    /**
     * Call before collapse, which overwrites both size and minimum size; the minimum is saved as
     * well because collapse lowers it to 1x1.
     */
    public void saveBounds()
    {
        savedX = getX();
        savedY = getY();
        savedWidth = getWidth();
        savedHeight = getHeight();
        savedMinWidth = getMinimumSize().width;
        savedMinHeight = getMinimumSize().height;
    }
    
    /**
     * Acts only after saveBounds has run; otherwise the width and height sentinels are still
     * Integer.MIN_VALUE and nothing changes.
     */
    public void restoreBounds()
    {
        if (savedWidth != Integer.MIN_VALUE && savedHeight != Integer.MIN_VALUE)
        {
            setMinimumSize(new Dimension(savedMinWidth, savedMinHeight));
            setSize(new Dimension(savedWidth, savedHeight));
        }
    }
    
    /**
     * Shrinks the window to 1x1 with a 1x1 minimum without closing it; call saveBounds first or
     * restoreBounds has nothing to return to.
     */
    public void collapse()
    {
        setMinimumSize(new Dimension(1, 1));
        setSize(new Dimension(1, 1));
    }

    private void initPages()
    {
        setTitle(Messages.getPrimaryLogger().getString("settingsFrame.frameTitle"));
        setStyle(MultiplePageDialog.LIST_STYLE);
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        
        // Every page is built here, including pages left out of the list below, so the page fields
        // are never null after construction; each icon is sized to the toolbar size and each title
        // comes from the message bundle.
        SVGIcon icon1 = SwingUtils.loadSvgIcon("DisplaySettings.svg");
        icon1.setPreferredSize(new Dimension(SwingUtils.getToolbarSize(), SwingUtils.getToolbarSize()));
        String title1 = Messages.getPrimaryLogger().getString("dispSettingsFrame.frameTitle");
        generalPage = new SettingsPage(this, title1, icon1, new GeneralSettingsPanel(this.viewer, this));
        
        SVGIcon icon2 = SwingUtils.loadSvgIcon("ViewerBehaviors.svg");
        icon2.setPreferredSize(new Dimension(SwingUtils.getToolbarSize(), SwingUtils.getToolbarSize()));
        String title2 = Messages.getPrimaryLogger().getString("behaviors.title");
        behaviorsPage = new SettingsPage(this, title2, icon2, new BehaviorsSettingsPanel(this.viewer, this));
        
        SVGIcon icon3 = SwingUtils.loadSvgIcon("Toolbars.svg");
        icon3.setPreferredSize(new Dimension(SwingUtils.getToolbarSize(), SwingUtils.getToolbarSize()));
        String title3 = Messages.getPrimaryLogger().getString("toolbars.title");
        toolbarsPage = new SettingsPage(this, title3, icon3, new ToolbarsSettingsPanel(this.viewer, this));
        // The toolbars panel is placed without a scroll pane and below a blank spacer line;
        // SettingsPage.buildPage reads both flags.
        toolbarsPage.setScrollable(false);
        toolbarsPage.setIndented(true);
        
        SVGIcon icon4 = SwingUtils.loadSvgIcon("TextOverlays.svg");
        icon4.setPreferredSize(new Dimension(SwingUtils.getToolbarSize(), SwingUtils.getToolbarSize()));
        String title4 = Messages.getPrimaryLogger().getString("textOverlay.overlaysTitle");
        overlaysPage = new SettingsPage(this, title4, icon4, new OverlaysSettingsPanel(this.viewer, this));
        
        SVGIcon icon5 = SwingUtils.loadSvgIcon("Contrast.svg");
        icon5.setPreferredSize(new Dimension(SwingUtils.getToolbarSize(), SwingUtils.getToolbarSize()));
        String title5 = Messages.getPrimaryLogger().getString("winLevelPresetsFrame.frameTitle");
        contrastPage = new SettingsPage(this, title5, icon5, new ContrastSettingsPanel(this.viewer, this));
        
        SVGIcon icon6= SwingUtils.loadSvgIcon("HangingProtocol.svg");
        icon6.setPreferredSize(new Dimension(SwingUtils.getToolbarSize(), SwingUtils.getToolbarSize()));
        String title6 = Messages.getPrimaryLogger().getString("hangingProtocolsFrame.frameTitle");
        hangingProtocolsPage = new SettingsPage(this, title6, icon6, new HangingProtocolsSettingsPanel(this.viewer, this));
        
        SVGIcon icon7 = SwingUtils.loadSvgIcon("KeyboardShortcuts.svg");
        icon7.setPreferredSize(new Dimension(SwingUtils.getToolbarSize(), SwingUtils.getToolbarSize()));
        String title7 = Messages.getPrimaryLogger().getString("keyBindings.title");
        keyboardPage = new SettingsPage(this, title7, icon7, new ActionContext(this.viewer, this));
        
        SVGIcon icon8 = SwingUtils.loadSvgIcon("Storage.svg");
        icon8.setPreferredSize(new Dimension(SwingUtils.getToolbarSize(), SwingUtils.getToolbarSize()));
        String title8 = Messages.getPrimaryLogger().getString("locStorageSettingsFrame.frameTitle");
        storagePage = new SettingsPage(this, title8, icon8, new StorageSettingsPanel(this.viewer, this));

        SVGIcon icon9 = SwingUtils.loadSvgIcon("LoadSettings.svg");
        icon9.setPreferredSize(new Dimension(SwingUtils.getToolbarSize(), SwingUtils.getToolbarSize()));
        String title9 = Messages.getPrimaryLogger().getString("loadSettingsFrame.frameTitle");
        loadSettingsPage = new SettingsPage(this, title9, icon9, new LoadSettingsPanel(this.viewer, this));

        SVGIcon icon10 = SwingUtils.loadSvgIcon("DICOMParams.svg");
        icon10.setPreferredSize(new Dimension(SwingUtils.getToolbarSize(), SwingUtils.getToolbarSize()));
        String title10 = Messages.getPrimaryLogger().getString("dicomParams.listShort");
        dicomParamsPage = new SettingsPage(this, title10, icon10, new DicomParamsSettingsPanel(this.viewer, this));

        SVGIcon icon11= SwingUtils.loadSvgIcon("DICOMDevice.svg");
        icon11.setPreferredSize(new Dimension(SwingUtils.getToolbarSize(), SwingUtils.getToolbarSize()));
        String title11 = Messages.getPrimaryLogger().getString("dicomDevice.listShort");
        dicomDevicePage = new SettingsPage(this, title11, icon11, new DicomDeviceSettingsPanel(this.viewer, this));

        SVGIcon icon12= SwingUtils.loadSvgIcon("PrinterDICOM.svg");
        icon12.setPreferredSize(new Dimension(SwingUtils.getToolbarSize(), SwingUtils.getToolbarSize()));
        String title12 = Messages.getPrimaryLogger().getString("dicomPrinter.listDialogTitle");
        dicomPrinterPage = new SettingsPage(this, title12, icon12, new PrinterListPanel(this.viewer, this));

        // Append order is display order; the contrast, hanging protocols, storage, load settings
        // and DICOM printer pages appear only when their setting or license check passes.
        PageList pageList = new PageList();
        pageList.append(generalPage);
        pageList.append(behaviorsPage);
        pageList.append(toolbarsPage);
        pageList.append(overlaysPage);
        
        if (ViewerSettings.getInstance().winLevelFlag)
            pageList.append(contrastPage);

        if (DemoLicense.hasFeature(16))
            pageList.append(hangingProtocolsPage);

        pageList.append(keyboardPage);
        
        if (ViewerSettings.getInstance().showLocalStorageSettings)
            pageList.append(storagePage);
        if (Settings.getInstance().isSyncScroll())
            pageList.append(loadSettingsPage);
        pageList.append(dicomParamsPage);
        pageList.append(dicomDevicePage);

        if (ViewerSettings.getInstance().enableDicomPrint)
            pageList.append(dicomPrinterPage);

        setPageList(pageList);
        // pack() sizes the window from the overridden getPreferredSize, not from the contents of
        // the pages.
        pack();

        // Close this dialog together with the owning viewer window
        if (viewerFrame.getWindow() != null)
        {
            viewerFrame.getWindow().addWindowListener(new WindowListener()
            {
                @Override public void windowOpened(WindowEvent e) { }
                // dispose() here is this dialog's override, so closing the viewer window also
                // re-enables the settings key binding.
                @Override public void windowClosing(WindowEvent e) { dispose(); }
                @Override public void windowClosed(WindowEvent e) { }
                @Override public void windowIconified(WindowEvent e) { }
                @Override public void windowDeiconified(WindowEvent e) { }
                @Override public void windowActivated(WindowEvent e) { }
                @Override public void windowDeactivated(WindowEvent e) { }
            });
        }
    }

    /**
     * Looks up the binding through the viewer singleton and stops without action at any null step;
     * any Throwable is printed and swallowed, so this method never throws into setVisible or
     * dispose.
     */
    public static void setGenericSettingsEnabled(boolean enabled)
    {
        try
        {
            ImageViewer viewer = ImageViewer.getInstance();
            if (viewer != null)
            {
                ActionManager2 actionManager = viewer.getActionManager();
                if (actionManager != null)
                {
                    KeyBinding binding = actionManager.getAction("genericSettingsShowDialog");
                    if (binding != null)
                    {
                        binding.setEnabled(enabled);
                    }
                }
            }
        }
        catch (Throwable t) { t.printStackTrace(); }
    }
    
    @Override
    public void setVisible(boolean visible)
    {
        try
        {
            // The binding is set before the super call because setVisible(true) on a modal dialog
            // blocks until the dialog is hidden.
            setGenericSettingsEnabled(!visible);
            super.setVisible(visible);
        }
        catch (Throwable t) { t.printStackTrace(); }
    }
    
    @Override
    public void dispose()
    {
        // Covers closes that never call setVisible(false), such as the close button under
        // DISPOSE_ON_CLOSE or the viewer window listener.
        setGenericSettingsEnabled(true);
        super.dispose();
    }
    
    @Override
    protected void initComponents()
    {
        super.initComponents();
        
        // Empty borders add spacing only: 10 px around the content, 20 px above the buttons and 10
        // px to the left of the pages.
        getContentPanel().setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        getButtonPanel().setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));
        getPagesPanel().setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
    }
    
    @Override
    public ButtonPanel createButtonPanel()
    {
        // Keeps the base panel's OK, CANCEL and APPLY buttons and their texts but replaces their
        // actions; the casts assume the base panel supplies all three buttons as JButtons.
        ButtonPanel panel = super.createButtonPanel();
        JButton okButton = (JButton)panel.getButtonByName("OK");
        JButton cancelButton = (JButton)panel.getButtonByName("CANCEL");
        JButton applyButton = (JButton)panel.getButtonByName("APPLY");
        
        AbstractAction okAction = new AbstractAction(okButton.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                PageList pageList = getPageList();
                boolean initialized = true;
                // The loop stops at the first page whose markInitialized returns false and selects
                // that page; for example, with three pages where the second refuses, the third is
                // never asked and nothing is saved.
                for (int i = 0; i < pageList.getPageCount() && initialized; i++) {
                    SettingsPage page = (SettingsPage) pageList.getPage(i);
                    initialized = page.markInitialized();
                    if (!initialized)
                        selectPage(page);
                }
                if (initialized) {
                    // Saves user settings, applies DICOM and local-storage settings, repaints,
                    // then hides and disposes with result 0; Apply makes the same three calls
                    // without repainting or closing.
                    viewer.getViewerActions().confirmSaveUserSettings(1, false, false, true, SettingsDialog.this);
                    ViewerSettings.getInstance().configureDicomSettings(ImplementationIdentity.getInstance());
                    ClientSettings.getInstance().applyLocalStorage(ImplementationIdentity.getInstance());
                    ImageViewer.getInstance().repaintActiveScreens();
                    setDialogResult(0);
                    setVisible(false);
                    dispose();
                }
            }
        };
        
        AbstractAction cancelAction = new AbstractAction(cancelButton.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                PageList pageList = getPageList();
                boolean canceled = true;
                // Asks each page's isApplyAllowed in order until one returns false.
                for (int i = 0; i < pageList.getPageCount() && canceled; i++) {
                    SettingsPage page = (SettingsPage) pageList.getPage(i);
                    canceled = page.isApplyAllowed();
                }
                    // Closes with result -1 and disposes, which re-enables the key binding.
                    setDialogResult(-1);
                    setVisible(false);
                    dispose();
            }
        };
        
        AbstractAction applyAction = new AbstractAction(applyButton.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                PageList pageList = getPageList();
                boolean applied = true;
                for (int i = 0; i < pageList.getPageCount() && applied; i++) {
                    SettingsPage page = (SettingsPage) pageList.getPage(i);
                    // Uses the same first-refusal scan as OK, but through isCancelAllowed; on
                    // success, settings are saved and applied while the dialog stays open.
                    applied = page.isCancelAllowed();
                    if (!applied)
                        selectPage(page);
                }
                if (applied) {
                    viewer.getViewerActions().confirmSaveUserSettings(1, false, false, true, SettingsDialog.this);
                    ViewerSettings.getInstance().configureDicomSettings(ImplementationIdentity.getInstance());
                    ClientSettings.getInstance().applyLocalStorage(ImplementationIdentity.getInstance());
                }
            }
        };
        
        okButton.setAction(okAction);
        cancelButton.setAction(cancelAction);
        applyButton.setAction(applyAction);
        // The same action objects become the dialog's default and cancel actions, so keyboard
        // confirm and cancel pass through the same page checks as the buttons.
        setDefaultCancelAction(cancelAction);
        setDefaultAction(okAction);
        return panel;
    };

    @Override
    public java.awt.Dimension getPreferredSize()
    {
        // Uses the bounds of the default configuration of the dialog's screen device; for example,
        // 1920x1080 at font index 2 gives max(1300, 1536) = 1536 by max(850, 864) = 864.
        int screenWidth = (int)getGraphicsConfiguration().getDevice().getDefaultConfiguration().getBounds().getWidth();
        int screenHeight = (int)getGraphicsConfiguration().getDevice().getDefaultConfiguration().getBounds().getHeight();
        int w = (int)Math.max(PREFERRED_WIDTHS[SwingUtils.getFontSizeIndex()], screenWidth * 0.8);
        int h = (int)Math.max(PREFERRED_HEIGHTS[SwingUtils.getFontSizeIndex()], screenHeight * 0.8);
        return new Dimension(w, h);
    }

    public SettingsPage getDicomParamsPage()
    {
        return dicomParamsPage;
    }
    
    public SettingsPage getKeyboardPage()
    {
        return keyboardPage;
    }
    
    /**
     * Public wrapper so that panels and the OK and Apply actions can jump to a page, which they do
     * when a page refuses.
     */
    public void selectPage(SettingsPage page)
    {
        super.setCurrentPage(page);
    }
}
