/*
 * One screen of the viewer, held in a JIDE docking holder. initialize configures the docking
 * manager and, on the main screen, adds a ScreenDisplayPanel workspace and a ThumbMainPanel frame.
 * It then restores the saved layout for this screen and puts the screen into a window: either a
 * new JFrame on the given GraphicsConfiguration or, for an embedded main screen without detached
 * screens, the applet's own window. Each instance takes a sequential screenId from a shared
 * counter, and that id keys its docking profile, its saved layout and its patient history frame.
 * The screen also answers idle-timer events with a dialog, raises its window on request, and shows
 * warning dialogs and timed alerts.
 */
package app.viewer;

import com.jidesoft.alert.Alert;
import com.jidesoft.alert.AlertGroup;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockableHolderPanel;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.swing.JideTabbedPane;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.RemotEye;
import it.drarivo.imageviewer.display.FullScreenFrame;
import it.drarivo.imageviewer.display.ScreenDisplayPanel;
import it.drarivo.imageviewer.frames.AutoLogoffDialog;
import it.drarivo.imageviewer.listeners.MessageDialogListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ViewerFrame extends DockableHolderPanel implements InactivityListener {
    
    /**
     * Guards instanceCount so screens built at the same time get distinct ids.
     */
    private static final Object lock = new Object();
    /**
     * Next screenId to hand out. resetInstanceCount sets it back to 0, so the next screens are
     * numbered from 0 again.
     */
    private static int instanceCount = 0;
    
    private ImageViewer viewer;
    private GraphicsConfiguration graphicsConfig;
    private JFrame frame;
    /**
     * Passed in by the caller, unlike screenId. Used for the 1-based number in the title and for
     * the imaging-window config lookup in refreshDockedPanels.
     */
    private int screenIndex = 0;
    private int screenId = 0;
    private boolean mainScreen = true;
    
    /**
     * Single-shot 500 ms timer, started through bringToFront, that turns always-on-top off again;
     * null until initialize runs.
     */
    private Timer resetOnTopTimer;
    /**
     * At most one message dialog is tracked; showNothingToLoadWarning disposes the previous one
     * before replacing it.
     */
    private JDialog messageDialog;   
    /**
     * Created on the first idle warning and reused for every later warning, activity and timeout.
     */
    private AutoLogoffDialog historyFrame;
    private FullScreenFrame displayController;
    private WindowCloseHandler windowListener;
    private MessageDialogListener imageListener;
    private ThumbMainPanel toolbar;
    private PatientHistoryManager historyManager;

    /**
     * Set once showPatientHistory has reloaded the saved layout after adding the history frame. It
     * stays false if that load throws, so the next creation tries again.
     */
    private boolean layoutLoaded = false;
    
    private ScreenDisplayPanel imagePanel;
    private ViewerToolBar topPanel;
    private ViewerToolBar westPanel;
    private ViewerToolBar eastPanel;
    private HangingStepPanel bottomBar;

    /**
     * Holds the alerts shown by showAlert; each alert removes itself when it becomes invisible.
     */
    private final AlertGroup alertGroup = new AlertGroup();
    
    public ViewerFrame(ImageViewer viewer, GraphicsConfiguration graphicsConfig, boolean mainScreen, int screenIndex) {
        // Example: the first three screens built get screenId 0, 1 and 2.
        synchronized (lock) {
            this.screenId = ViewerFrame.instanceCount;
            ViewerFrame.instanceCount++;
        }
        this.viewer = viewer;
        this.graphicsConfig = graphicsConfig;
        this.mainScreen = mainScreen;
        this.screenIndex = screenIndex;
    }
    
    public static void resetInstanceCount() {
        ViewerFrame.instanceCount = 0;
    }
 
    /**
     * Must run before the screen is used. initLayout builds the docking content and the window,
     * and only after that are the message listener, the on-top timer and the idle registration set
     * up.
     */
    public void initialize() {
        initLayout();
        imageListener = new MessageDialogListener(this);
        ActionListener resetListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (frame != null) {
                    AppLogger.getInstance().getLogConfig().log("ViewerScreenPanel - resetOnTopTimer.actionPerformed() - setAlwaysOnTop(false)...");
                    frame.setAlwaysOnTop(false);
                }
            }
        };
        // With setRepeats(false) the timer fires once per restart, so always-on-top lasts 500 ms
        // after the last restart.
        resetOnTopTimer = new Timer(500, resetListener);
        resetOnTopTimer.setRepeats(false);
        
        // From here on this screen gets onActivity, onWarning and onTimeout callbacks.
        IdleTimer.getInstance().addListener(this);
    }
    
    /**
     * Each part is null-checked because secondary screens never create toolbar, imagePanel or
     * bottomBar, and the three side toolbars exist only after refreshDockedPanels has run.
     */
    public void releaseResources() {
        if (toolbar != null) {
            this.toolbar.stop();
        }
        if (imagePanel != null) {
            this.imagePanel.unregisterListener();
        }
        if (topPanel != null) {
            topPanel.refreshLayout();
        }
        if (westPanel != null) {
            westPanel.refreshLayout();
        }
        if (eastPanel != null) {
            eastPanel.refreshLayout();
        }
        if (bottomBar != null) {
            this.bottomBar.dispose();
        }
    }

    @Override
    public void onActivity(IdleTimer timer) {

        // Activity hides the idle dialog if it was ever created; the dialog is kept for reuse.
        if (historyFrame != null) {
            this.historyFrame.setVisible(false);
        }

    }

    @Override
    public void onWarning(IdleTimer timer) {

        // The dialog is owned by getWindow(), so the owner is the own frame or, when embedded, the
        // applet's window.
        if (historyFrame == null) {
            this.historyFrame = new AutoLogoffDialog(getWindow(), false);
        }
        this.historyFrame.setVisible(true);

    }

    @Override
    public void onTimeout(IdleTimer timer) {

        // At timeout the countdown is updated before the dialog is hidden.
        if (historyFrame != null) {
            this.historyFrame.updateCountdown();
            this.historyFrame.setVisible(false);
        }

    }

    private void initLayout() {
        
        // Docking settings, including the per-screen profile key, are applied before any frame is
        // added or any layout is loaded.
        configureDocking();
        
        if (mainScreen) {
            this.imagePanel = new ScreenDisplayPanel(viewer, this);

            this.toolbar = new ThumbMainPanel(viewer, this);
            this.toolbar.setUp();
        
            // The thumb frame and the workspace content are added after beginLoadLayoutData and
            // before the saved layout is loaded, so the layout can be applied to them.
            getDockingManager().beginLoadLayoutData();
            
            getDockingManager().addFrame(this.toolbar.createDockableFrame());
            getDockingManager().getWorkspace().add(this.imagePanel, BorderLayout.CENTER);
        
            try {
                // Layout bytes are looked up by screenId. Any Throwable, including one from the
                // lookup itself, is printed and falls back to the default layout instead of
                // stopping setup.
                loadLayoutData(ClientSettings.getInstance().findPanelByIndex(screenId));
            } catch (Throwable t) {
                t.printStackTrace();
                getDockingManager().resetToDefault();
            }
            // Whether the thumb frame can be docked follows the study-ops setting. imagePanel
            // starts its listener only after the layout is in place.
            this.toolbar.getDockableFrame().setDockable(ViewerSettings.getInstance().isStudyOpsFlag());
            this.imagePanel.registerListener();
        } else {
            // Secondary screens add no frames of their own and always start from the default
            // layout.
            getDockingManager().beginLoadLayoutData();
            getDockingManager().resetToDefault();   
        }
        
        // Runs last because the window it builds takes this fully populated holder as its content.
        createScreenFrame();
        
    }
    
    public void showPatientHistory(KeyBinding viewerAction) {

        if (historyManager == null) {
            historyManager = new PatientHistoryManager();
        }
        
        // The key includes the screenId. For example, screen 1 uses
        // "PatientHistoryDockableFrame.Screen.1", so each screen has its own history frame.
        DockableFrame frame = getDockingManager().getFrame("PatientHistoryDockableFrame.Screen." + getScreenId());
        // Existing frame: it is made available again, refilled for the given action, and
        // activated.
        if (frame != null) {
            getDockingManager().setFrameAvailable(frame.getKey());
            historyManager.loadIntoFrame(viewerAction, ViewerFrame.this);
            getDockingManager().activateFrame(frame.getKey());
        } else {
            // New frame: it is created and filled, then added to the manager. The saved layout is
            // reloaded once, made available, and activated. layoutLoaded starts false even though
            // initLayout already loaded a layout, so the first creation loads this screen's layout
            // a second time.
            DockableFrame historyFrame = historyManager.createHistoryFrame(this, 2, 0);
            historyManager.loadIntoFrame(viewerAction, ViewerFrame.this);
            getDockingManager().addFrame(historyFrame);
            if (!layoutLoaded) {
                try {
                    loadLayoutData(ClientSettings.getInstance().findPanelByIndex(getScreenId()));
                    layoutLoaded = true;
                } catch (Throwable t) {
                    t.printStackTrace();
                    getDockingManager().resetToDefault();
                }
            }
            getDockingManager().setFrameAvailable(historyFrame.getKey());
            getDockingManager().activateFrame(historyFrame.getKey());
        }
    }
    
    /**
     * Shows the history in a dialog instead of a docked frame. The dialog is made visible before
     * its content is loaded.
     */
    public void openPatientHistory(KeyBinding viewerAction) {
        if (historyManager == null) {
            historyManager = new PatientHistoryManager();
        }
        historyManager.showHistoryDialog(this).setVisible(true);
        historyManager.loadIntoDialog(viewerAction, this);
    }
    
    /**
     * Does nothing until some history call has created the manager.
     */
    public void hideHistory(KeyBinding viewerAction) {
        if (historyManager != null) {
            historyManager.hideHistoryFrame();
        }
    }
    
    /**
     * False unless a manager exists and this screen's history frame is registered; in that case it
     * reports whether the frame is available.
     */
    public boolean isHistoryAvailable() {
        if (historyManager != null) {
            DockableFrame frame = getDockingManager().getFrame("PatientHistoryDockableFrame.Screen." + getScreenId());
            if (frame != null) {
                return frame.isAvailable();
            }
        }
        return false;
    }

    /**
     * Only the dialog from openPatientHistory is disposed; a docked history frame is left as it
     * is.
     */
    public void disposeHistory(KeyBinding viewerAction) {
        if (historyManager != null && historyManager.getDialog() != null) {
            historyManager.getDialog().dispose();
        }
    }    
    
    /**
     * True only while the history dialog exists and is on screen.
     */
    public boolean isHistoryShowing() {
        if (historyManager != null && historyManager.getDialog() != null && historyManager.getDialog().isShowing()) {
            return true;
        } else {
            return false;
        }
    }
    
    private void configureDocking() {
        //Configures docking
        String profileKey = "ViewerScreenPanel." + this.screenId + ".DockingManager";
        // Example: screen 2 uses the profile key "ViewerScreenPanel.2.DockingManager", which keeps
        // each screen's docking profile apart.
        getDockingManager().setProfileKey(profileKey);
        getDockingManager().setXmlFormat(false);
        getDockingManager().setShowGripper(true);
        getDockingManager().setShowWorkspace(true);
        getDockingManager().setOutlineMode(3);
        getDockingManager().setEasyTabDock(true);
        // Each tabbed pane the manager creates places its tabs at the bottom.
        getDockingManager().setTabbedPaneCustomizer(new DockingManager.TabbedPaneCustomizer() {
            public void customize(final JideTabbedPane tabbedPane) {
                tabbedPane.setTabPlacement(JideTabbedPane.BOTTOM);
            }
        });
        getDockingManager().getWorkspace().setOpaque(true);
        getDockingManager().getWorkspace().setBackground(Color.DARK_GRAY);        
    }
    
    /**
     * Rebuilds the top, west and east toolbars from the current settings. The removals check
     * frame, but the adds and the revalidate at the end do not, so frame must already be set.
     */
    public void refreshDockedPanels() {
        if (frame != null && topPanel != null) {
            frame.remove(topPanel);
        }
        if (frame != null && westPanel != null) {
            frame.remove(westPanel);
        }
        if (frame != null && eastPanel != null) {
            frame.remove(eastPanel);
        }
        topPanel = null;
        westPanel = null;
        eastPanel = null;
        // Each toolbar starts from copy() of the stored descriptor. The JSON at the matching
        // settings path is then appended, prepended or put in its place, depending on the action
        // string, compared without regard to case. Any other action value leaves the copy
        // unchanged. Any Throwable is printed, and the toolbar keeps whatever the descriptor holds
        // at that point.
        ToolbarDescr top = ViewerSettings.getInstance().getTopToolbarDescriptor().copy();
        try {
            if (Settings.getInstance().getExportAction().equalsIgnoreCase("append")) {
                top.appendAll(ToolbarDescr.fromJson(Settings.getInstance().getExportPath()));
            } else if (Settings.getInstance().getExportAction().equalsIgnoreCase("prepend")) {
                top.prependAll(ToolbarDescr.fromJson(Settings.getInstance().getExportPath()));
            } else if (Settings.getInstance().getExportAction().equalsIgnoreCase("set")) {
                top.copyFrom(ToolbarDescr.fromJson(Settings.getInstance().getExportPath()));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // The left descriptor uses the import action and the import path.
        ToolbarDescr left = ViewerSettings.getInstance().getLeftToolbarDescriptor().copy();
        try {
            if (Settings.getInstance().getImportAction().equalsIgnoreCase("append")) {
                left.appendAll(ToolbarDescr.fromJson(Settings.getInstance().getImportPath()));
            } else if (Settings.getInstance().getImportAction().equalsIgnoreCase("prepend")) {
                left.prependAll(ToolbarDescr.fromJson(Settings.getInstance().getImportPath()));
            } else if (Settings.getInstance().getImportAction().equalsIgnoreCase("set")) {
                left.copyFrom(ToolbarDescr.fromJson(Settings.getInstance().getImportPath()));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // The right descriptor uses the error action, with getDeleteAction() as its JSON source.
        ToolbarDescr right = ViewerSettings.getInstance().getRightToolbarDescriptor().copy();
        try {
            if (Settings.getInstance().getErrorAction().equalsIgnoreCase("append")) {
                right.appendAll(ToolbarDescr.fromJson(Settings.getInstance().getDeleteAction()));
            } else if (Settings.getInstance().getErrorAction().equalsIgnoreCase("prepend")) {
                right.prependAll(ToolbarDescr.fromJson(Settings.getInstance().getDeleteAction()));
            } else if (Settings.getInstance().getErrorAction().equalsIgnoreCase("set")) {
                right.copyFrom(ToolbarDescr.fromJson(Settings.getInstance().getDeleteAction()));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        topPanel = new ViewerToolBar(this, 0, top);
        // When the config for this screenIndex has isInvertVerticalToolbars set, the left
        // descriptor goes to the east toolbar and the right one to the west. With no config for
        // the screen, the sides are not swapped.
        DeviceIndex dock = ClientSettings.getInstance().findImagingWindowConfig(screenIndex);
        if (dock != null && dock.isInvertVerticalToolbars()) {
            westPanel = new ViewerToolBar(this, 1, right);
            eastPanel = new ViewerToolBar(this, 1, left);
        } else {
            westPanel = new ViewerToolBar(this, 1, left);
            eastPanel = new ViewerToolBar(this, 1, right);
        }
        // A toolbar whose merged descriptor has no buttons is built but never added to the frame.
        if (topPanel.getModel().getButtonCount() > 0) {
            frame.add(topPanel, BorderLayout.NORTH);
        }
        if (westPanel.getModel().getButtonCount() > 0) {
            frame.add(westPanel, BorderLayout.WEST);
        }
        if (eastPanel.getModel().getButtonCount() > 0) {
            frame.add(eastPanel, BorderLayout.EAST);
        }
        // revalidate and repaint make the removed and added toolbars show up in the displayed
        // frame.
        frame.revalidate();
        frame.repaint();
    }
    
    private void createScreenFrame() {
        //Create window
        if (ViewerSettings.getInstance().detachedScreens == false && mainScreen && viewer.embedded) {
            //Configure applet                            
            if (Settings.getInstance().showToolbar && viewer.applet != null) {
                //Full screen
                Window appletWindow = SwingUtilities.getWindowAncestor(viewer.applet);
                // Embedded main screen without detached screens: no JFrame is made and frame stays
                // null. If the toolbar setting is on and the applet's window is a JFrame, that
                // window is made resizable and maximized.
                if (appletWindow != null && appletWindow instanceof JFrame) {
                    ((JFrame)appletWindow).setResizable(true);
                    ((JFrame)appletWindow).setExtendedState(Frame.MAXIMIZED_BOTH);
                }
            }

            //Look for previous listener and remove it
            ComponentListener[] componentListener = viewer.applet.getComponentListeners();
            // Earlier WindowCloseHandler listeners are removed first, so repeated setup leaves
            // only the one added below on the applet.
            for (int pos = 0; pos < componentListener.length; pos++) {
                if (componentListener[pos] instanceof WindowCloseHandler) {
                    viewer.applet.removeComponentListener(componentListener[pos]);
                }
            }

            // The handler gets a null frame because this screen has no window of its own.
            windowListener = new WindowCloseHandler(viewer, this, null);
            viewer.applet.addComponentListener(windowListener);

        } else {
            //Create popup window frame
            String title;
            // Otherwise a new JFrame is built. Its title begins with the branded app name or a
            // default name, followed by the 1-based screen number; for example, screenIndex 0
            // gives "[Screen 1]".
            if (RebrandingManager.getInstance().isAvailable()) {
                title = RebrandingManager.getInstance().getProperty("appName") + " [Screen " + (getScreenIndex() + 1) + "]";
            } else {
                title = "RemotEye Viewer [Screen " + (getScreenIndex() + 1) + "]";
            }

            // A non-empty user name is appended in angle brackets after a run of spaces.
            if (AppState.getInstance().getSessionId() != null && AppState.getInstance().getSessionId().getUsername() != null &&
                    AppState.getInstance().getSessionId().getUsername().isEmpty() == false) {
                title += "                    " + "<" + AppState.getInstance().getSessionId().getUsername() + ">";
            }
            if (DemoLicense.getDemoLevel() == 1 || DemoLicense.getDemoLevel() == 2) {
                title = "** DEMO **" + "  " + title;
            }
            // Non-empty server and instance names are appended as " @ name" and " [name]". Both
            // are read through a cast of the viewer's applet.
            if (((RemotEye)ImageViewer.getInstance().applet).getServerName() != null && ((RemotEye)ImageViewer.getInstance().applet).getServerName().isEmpty() == false) {
                title += " @ " + ((RemotEye)ImageViewer.getInstance().applet).getServerName();
            }            
            if (((RemotEye)ImageViewer.getInstance().applet).getInstanceName() != null && ((RemotEye)ImageViewer.getInstance().applet).getInstanceName().isEmpty() == false) {
                title += " [" + ((RemotEye)ImageViewer.getInstance().applet).getInstanceName() + "]";
            }            
            // The frame is created on this screen's GraphicsConfiguration so that it opens on that
            // display.
            frame = new JFrame(title, graphicsConfig);
            // Only the main screen gets the menu bar.
            if (mainScreen) {
                frame.setJMenuBar(new MainMenuBar(this));
            }
            
            ArrayList<Image> icons = new ArrayList<Image>(); 
            if (RebrandingManager.getInstance().isAvailable()) {
                // Branded icons: the property lists files separated by ';'. Missing files are
                // skipped and load errors are printed, so the icon list can end up empty.
                String[] files = RebrandingManager.getInstance().getProperty("mainWinIconImage").split(";");
                for (int pos = 0; pos < files.length; pos++) {
                    File custom = RebrandingManager.getInstance().getFile(files[pos]);
                    if (custom.exists()) {
                        try {
                            icons.add((new ImageIcon(custom.toURI().toURL())).getImage());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Default icon: the one SVG is painted into 16, 32 and 64 pixel ARGB images, with
                // the icon resized before each paint, so the platform can pick the size it needs.
                SVGIcon icon = SwingUtils.loadSvgIcon("Logo.svg");
                icon.setPreferredSize(new Dimension(16, 16));
                BufferedImage buffer16 = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d16 = buffer16.createGraphics();
                icon.paintIcon(null, g2d16, 0, 0);
                g2d16.dispose();
                icons.add(buffer16);
                icon.setPreferredSize(new Dimension(32, 32));
                BufferedImage buffer32 = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d32 = buffer32.createGraphics();
                icon.paintIcon(null, g2d32, 0, 0);
                g2d32.dispose();
                icons.add(buffer32);
                icon.setPreferredSize(new Dimension(64, 64));
                BufferedImage buffer64 = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d64 = buffer64.createGraphics();
                icon.paintIcon(null, g2d64, 0, 0);
                g2d64.dispose();
                icons.add(buffer64);
            }
            frame.setIconImages(icons);
            // Closing does nothing on its own; the WindowCloseHandler added below receives the
            // close events.
            frame.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
            
            // The frame takes this display's full bounds as its position and size, with 800x600 as
            // the smallest size allowed.
            Rectangle bounds = graphicsConfig.getBounds();
            frame.setMinimumSize(new Dimension(800, 600));
            frame.setPreferredSize(new Dimension(bounds.width, bounds.height));
            frame.setSize(new Dimension(bounds.width, bounds.height));
            frame.setBounds(bounds);
            
            frame.setLayout(new BorderLayout());
            frame.add(this, BorderLayout.CENTER);

            if (mainScreen) {
                // The main screen adds the bottom bar, registers it with the window manager, and
                // builds the side toolbars; refreshDockedPanels needs frame, which is set by this
                // point.
                this.bottomBar = new HangingStepPanel(this);
                this.bottomBar.buildUi();
                ImageViewer.getInstance().getWindowManager().register(this.bottomBar);
                refreshDockedPanels();            
                frame.add(bottomBar, BorderLayout.SOUTH);
            }

            //Look for previous listener and remove it
            WindowListener[] windowListeners = frame.getWindowListeners();
            // All existing WindowCloseHandler window and component listeners are removed before
            // one new handler is added as both, so the frame ends up with one handler in each
            // role.
            for (int pos = 0; pos < windowListeners.length; pos++) {
                if (windowListeners[pos] instanceof WindowCloseHandler) {
                    frame.removeWindowListener(windowListeners[pos]);
                }
            }
            ComponentListener[] componentListener = frame.getComponentListeners();
            for (int pos = 0; pos < componentListener.length; pos++) {
                if (componentListener[pos] instanceof WindowCloseHandler) {
                    frame.removeComponentListener(componentListener[pos]);
                }
            }

            windowListener = new WindowCloseHandler(viewer, this, frame);
            frame.addWindowListener(windowListener);
            frame.addComponentListener(windowListener);
            
            if (mainScreen) {
                // The overlay is created on the frame's root pane and is not kept in a field.
                new GlassOverlay(this, frame.getRootPane());
            }

            // With the toolbar setting on, the applet's own window is hidden once the separate
            // frame is built.
            if (Settings.getInstance().showToolbar && viewer.applet != null) {
                Window appletWindow = SwingUtilities.getWindowAncestor(viewer.applet);
                if (appletWindow != null) {
                    appletWindow.setVisible(false);
                }
            }
        }
    }

    /**
     * Null panel data, null bytes or zero bytes reset to the default layout instead of loading. An
     * IOException while reading is printed and rethrown as a plain Exception, which the callers in
     * this class catch to reset to default.
     */
    public void loadLayoutData(PanelData panelData) throws Exception {
        if (panelData == null || panelData.getLayoutData() == null || panelData.getLayoutData().length == 0) {
            getDockingManager().resetToDefault();
            return;
        }
        try {
            ByteArrayInputStream os = new ByteArrayInputStream(panelData.getLayoutData());
            getDockingManager().loadLayoutFrom(os);
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception("Unable to load layout data");
        }
    }
    
    /**
     * Records this screen's id with the current layout. The bytes are null if saving failed.
     */
    public void storeLayoutData(PanelData panelData) {
        panelData.setPanelId(this.screenId);
        panelData.setLayoutData(saveLayoutData());
    }
    
    /**
     * Writes the docking layout to an in-memory stream and returns the bytes; any exception is
     * printed and gives null.
     */
    private byte[] saveLayoutData() {
        ByteArrayOutputStream os;
        try {
            os = new ByteArrayOutputStream();
            getDockingManager().saveLayoutTo(os);
            os.close();
            return os.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
       
    /** Lays out and repaints this screen again. */
    public void reload() {
        revalidate();
        repaint();
    }

    /** True while this screen is shown on the display. */
    public boolean isViewerActive() {
        return isShowing();
    }

    public boolean isMainScreen() {
        return mainScreen;
    }

    public int getScreenIndex() {
        return screenIndex;
    }

    public int getScreenId() {
        return screenId;
    }
    
    public ScreenDisplayPanel getImagePanel() {
        return imagePanel;
    }
    
    public ThumbMainPanel getToolbar() {
        return toolbar;
    }
    
    public HangingStepPanel getBottomBar() {
        return bottomBar;
    }

    public void closeWindow() {
        if (frame != null) {
            frame.dispose();
        } 
    }

    /**
     * Returns the own frame if there is one; otherwise, for an embedded viewer, the applet's
     * window cast to Frame; otherwise null.
     */
    public Frame getWindow() {
        if (frame != null) {
            return frame;
        } else if (viewer.embedded && viewer.applet != null) {
            return (Frame)SwingUtilities.getWindowAncestor(viewer.applet);
        } else {
            return null;
        }
    }
    
    public void bringToFront() {
        // The window work is handed to runOnEventThread so that the Swing calls on the frame run
        // on the event thread.
        AppLogger.getInstance().getLogConfig().log("ViewerScreenPanel.bringFrameOnTop() - START");
        //Insert request in the EDT
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                AppLogger.getInstance().getLogConfig().log("ViewerScreenPanel.bringFrameOnTop() - run() - START");
                //Restore previous state if minimized and set focus
                if (frame != null) {
                    // A minimized frame is restored to normal only when the toolkit supports both
                    // the iconified and the normal state.
                    frame.setVisible(true);
                    if (Toolkit.getDefaultToolkit().isFrameStateSupported(java.awt.Frame.ICONIFIED) && 
                            Toolkit.getDefaultToolkit().isFrameStateSupported(java.awt.Frame.NORMAL) &&
                            (frame.getExtendedState() & java.awt.Frame.ICONIFIED) != 0) {
                        frame.setExtendedState(java.awt.Frame.NORMAL);
                    }
                    // Where supported, the frame is set always-on-top and the single-shot timer
                    // clears that 500 ms later, so it comes forward without staying above other
                    // windows; otherwise toFront and requestFocus are used.
                    if (frame.isAlwaysOnTopSupported()) {
                        AppLogger.getInstance().getLogConfig().log("ViewerScreenPanel.bringFrameOnTop() - setAlwaysOnTop(true)...");
                        frame.setAlwaysOnTop(true);
                        restartOnTopTimer();
                    } else {
                        AppLogger.getInstance().getLogConfig().log("ViewerScreenPanel.bringFrameOnTop() - toFront() + requestFocus()...");
                        frame.toFront();            
                        frame.requestFocus();
                    }
                } else {
                    // Without an own frame, the window from getWindow(), which belongs to the
                    // embedded applet, is raised.
                    Frame frame = getWindow();
                    frame.toFront();
                    frame.requestFocus();
                }
                AppLogger.getInstance().getLogConfig().log("ViewerScreenPanel.bringFrameOnTop() - run() - END");
            }
        }, false);
        AppLogger.getInstance().getLogConfig().log("ViewerScreenPanel.bringFrameOnTop() - END");
    }
    
    /**
     * Restarting moves the reset to 500 ms from now; before initialize the timer is null and
     * nothing happens.
     */
    public void restartOnTopTimer() {
        if (resetOnTopTimer != null) {
            resetOnTopTimer.restart();
        }
    }

    /**
     * Returns the configuration given at construction, not one taken from the current parent.
     */
    @Override
    public GraphicsConfiguration getGraphicsConfiguration() {
        return graphicsConfig;
    }
    
    public MessageDialogListener getImageListener() {
        return imageListener;
    }
        
    public void setDisplayController(FullScreenFrame displayController) {
        this.displayController = displayController;
    }
    
    /**
     * Leaves full screen only when a controller has been set through setDisplayController.
     */
    public void refreshDisplay() {
        if(displayController != null)
            displayController.exitFullScreen();

    }

    /**
     * Runs on the event thread and clears the field, so a later warning starts without an old
     * dialog.
     */
    public void closeMessageDialog() {
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                if (messageDialog != null) {
                    messageDialog.dispose();
                    messageDialog = null;
                }
            }
        }, false);
    }
 
    public void showNothingToLoadWarning() {
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                // Any earlier dialog is disposed first. The new one is centered on this panel, and
                // because createDialog returns a modal dialog, setVisible blocks until it is
                // closed.
                if (messageDialog != null) {
                    messageDialog.dispose();
                    messageDialog = null;
                }
                JOptionPane pane = new JOptionPane(Messages.getPrimaryLogger().getString("warn.nothingToLoad.msg"),
                        JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION);
                messageDialog = pane.createDialog(ViewerFrame.this, Messages.getPrimaryLogger().getString("warn.dlg.generic.title"));
                messageDialog.setLocationRelativeTo(ViewerFrame.this);
                messageDialog.setVisible(true);
            }
        }, false);
    }    

    /**
     * Shows the text and icon with 10 and 20 pixel padding at the bottom-right of this panel. The
     * alert closes itself after 5000 ms and stays in alertGroup until its visible property turns
     * false.
     */
    public void showAlert(final String text, final Icon icon) {
        JLabel content = new JLabel(text);
        content.setIcon(icon);
        content.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        Alert alert = new Alert();

        alert.getContentPane().setLayout(new BorderLayout());
        alert.getContentPane().add(content, BorderLayout.CENTER);
        alert.setOwner(this);
        alert.setResizable(true);
        alert.setMovable(true);
        alert.setTransient(false);
        alert.setTimeout(5000);
        alert.setPopupBorder(BorderFactory.createLineBorder(new Color(78, 120, 162)));
        alert.addPropertyChangeListener("visible", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                // Only a change to false removes the alert; the group never adds it back.
                if (Boolean.FALSE.equals(event.getNewValue())) {
                    Object source = event.getSource();
                    if (source instanceof Alert) {
                        alertGroup.remove((Alert)source);
                    }
                }
            }
        });
        alertGroup.add(alert);
        alert.showPopup(SwingConstants.SOUTH_EAST, this);        
    }

}
