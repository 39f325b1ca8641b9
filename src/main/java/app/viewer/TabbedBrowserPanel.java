/*
 * Hosts browser views as closable tabs in a JIDE tabbed pane and puts that pane into a JFrame or
 * non-modal JDialog it creates itself. Tabs are added for new views or popup browsers, found by
 * identity comparison, and removed; removing the last tab disposes whichever window holds the
 * panel. Window listeners disable the configured owner while a modal-configured window is open and
 * re-enable it on close. On close they also dispose every tab's view and close the shared engine
 * when the manager reports no open browsers. Window sizes come from ClientSettings and are written
 * back on every resize.
 */
package app.viewer;

import com.jidesoft.alert.Alert;
import com.jidesoft.alert.AlertGroup;
import com.jidesoft.swing.JideTabbedPane;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.OpenPopupCallback;
import com.teamdev.jxbrowser.ui.Rect;
import com.teamdev.jxbrowser.view.swing.internal.ToolkitConverters;

import it.drarivo.imageviewer.widgets.ImageTabColorProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Panel with tabs.
 */
public class TabbedBrowserPanel extends JPanel {
    /**
     * Paired by index with heights, so index 2 describes 1280 by 800; entries 0 and 1 are the same
     * size.
     */
    public static final int[] widths = {
            1024,
            1024,
            1280,
            1600,
            1920
    };
    public static final int[] heights = {
            720,
            720,
            800,
            950,
            1050
    };

    private BrowserEngineManager browserManager;
    private ViewerFrame appWindow;
    private BrowserConfig config;

    private JideTabbedPane tabs;
    /**
     * Set by createFrame and cleared when the last tab is removed.
     */
    private JFrame frame;
    /**
     * Set by either createDialog overload and cleared when the last tab is removed.
     */
    private JDialog dialog;
    /**
     * Holds the alerts shown by showAlert; each alert removes itself once it becomes invisible.
     */
    private final AlertGroup alertGroup = new AlertGroup();

    /**
     * The request may be null, in which case hide-one-tab and modal owner handling are skipped;
     * the pane is built here so tab methods work right after construction.
     */
    public TabbedBrowserPanel(ViewerFrame appWindow, BrowserEngineManager browserManager, BrowserConfig webViewRequest) {
        this.appWindow = appWindow;
        this.browserManager = browserManager;
        this.config = webViewRequest;
        initTabs();
    }

    private void initTabs() {
        // User Interface initialization
        tabs = new JideTabbedPane();

        // With no request the pane keeps its default hide-one-tab setting.
        if (this.config != null) {
            setHideOneTab(this.config.isHideOneTab());
        }

        tabs.setShowCloseButtonOnTab(true);

        tabs.setTabColorProvider(new ImageTabColorProvider(tabs));

        Font font = tabs.getFont();
        // OR-ing BOLD into the existing style keeps any italic flag, so italic becomes bold italic
        // for the selected tab.
        tabs.setSelectedTabFont(font.deriveFont(font.getStyle() | Font.BOLD));

        // Enable close action so as to close current web  browser by clicking the  close button of the tab.
        AbstractAction closeAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the browser is closed here; the tab itself is not removed by this action.
                Object obj = e.getSource();
                if (obj != null && obj instanceof WebBrowserPanel) {
                    // The closed check avoids closing a browser twice when the tab is clicked
                    // again.
                    if (((WebBrowserPanel) obj).getBrowser() != null && !((WebBrowserPanel) obj).getBrowser().isClosed()) {
                        ((WebBrowserPanel) obj).getBrowser().close();
                    }
                }
            }
        };

        tabs.setCloseAction(closeAction);

        setLayout(new BorderLayout());
        add(tabs, BorderLayout.CENTER);
    }

    public void setHideOneTab(boolean hide){
        tabs.setHideOneTab(hide);
    }

    public void releaseTabs() {
        // Only WebBrowserPanel children are disposed; any other child component of the pane is
        // skipped.
        Component[] components = tabs.getComponents();
        for (int i = 0; i < components.length; i++) {
            WebBrowserPanel view = components[i] instanceof WebBrowserPanel ? (WebBrowserPanel) (components[i]) : null;
            if (view != null) {
                view.dispose();
            }
        }
    }

    public ViewerFrame getAppWindow() {
        return appWindow;
    }

    public BrowserEngineManager getBrowserManager() {
        return browserManager;
    }

    public JDialog getDialog() {
        return dialog;
    }

    public JFrame getFrame() {
        return frame;
    }

    /**
     * Add a browser view panel for a request to the tab component and select it.
     */
    public WebBrowserPanel addTab(BrowserConfig wr) {
        WebBrowserPanel view = new WebBrowserPanel(this, wr);
        // "-" is a placeholder title until setTabTitle is called for the view.
        tabs.addTab("-", view);
        // The new tab is appended, so the last index selects it.
        tabs.setSelectedIndex(tabs.getTabCount() - 1);
        return view;
    }

    /**
     * Add a web browser to the tab component and select it.
     */
    public WebBrowserPanel addTab(Browser browser, BrowserConfig wr) {
        WebBrowserPanel view = new WebBrowserPanel(this, browser, wr);
        tabs.addTab("-", view);
        tabs.setSelectedIndex(tabs.getTabCount() - 1);
        return view;
    }

    /**
     * Remove a tab from the JideTabbedPane; the owning window is disposed when no tab is left.
     */
    public void removeTab(WebBrowserPanel view) {
        for (int i=0; i<tabs.getTabCount(); i++) {
            // Every tab is cast to WebBrowserPanel and compared by identity, not equals; only the
            // first match is removed.
            WebBrowserPanel p = (WebBrowserPanel) tabs.getComponentAt(i);
            if (p == view) {
                tabs.remove(i);
                break;
            }
        }

        // Runs even when the view was not found. If both windows are set, only the frame is
        // disposed; disposing fires windowClosed, which releases the remaining views.
        if (tabs.getTabCount() == 0) {
            if (frame != null) {
                frame.dispose();
                frame = null;
            }
            else if (dialog != null) {
                dialog.dispose();
                dialog = null;
            }
        }
    }

    /**
     * Get WebBrowserPanel at specified index, or null if the index is past the last tab.
     */
    public WebBrowserPanel getTab(int index) {
        // Only the upper bound is checked, e.g. with 3 tabs index 3 returns null.
        if (index < tabs.getTabCount()) {
            return (WebBrowserPanel) tabs.getComponentAt(index);
        }
        return null;
    }

    /**
     * Find the WebBrowserPanel for a web browser in the JideTabbedPane.
     */
    public WebBrowserPanel findTab(Browser browser) {
        for (int i=0; i<tabs.getTabCount(); i++) {
            WebBrowserPanel view = (WebBrowserPanel) tabs.getComponentAt(i);
            // Compared by identity; returns null when no tab holds this browser.
            if (view.getBrowser() == browser) {
                return view;
            }
        }
        return null;
    }

    /**
     * Set tab title for WebBrowserPanel.
     */
    public void setTabTitle(WebBrowserPanel view, String title) {
        for (int i=0; i<tabs.getTabCount(); i++) {
            WebBrowserPanel v = (WebBrowserPanel) tabs.getComponentAt(i);
            if (v == view) {
                // A view that is not in the pane leaves all titles unchanged.
                tabs.setTitleAt(i, title);
                break;
            }
        }
    }

    public JFrame createFrame(String title, Rect bounds) {
        // Uses the main window's graphics configuration, so the frame belongs to that window's
        // screen device.
        frame = new JFrame(title, appWindow.getGraphicsConfiguration());

        setupFrame();

        // Bounds are applied after setupFrame, so they override the size and centering taken from
        // settings.
        if (bounds != null) {
            applyBounds(frame, bounds);
        }

        return frame;
    }

    public JDialog createDialog(Frame owner, String title, Rect bounds) {
        if (owner != null) {
            // The dialog is always non-modal; modal behaviour comes from disabling the configured
            // owner in the window listener.
            dialog = new JDialog(owner, title, false);
        }
        else {
            // Without an owner the main window becomes the dialog's parent.
            dialog = new JDialog(appWindow.getWindow(), title, false);
        }
        
        setupDialog();

        if (bounds != null) {
            applyBounds(dialog, bounds);
        }

        return dialog;
    }

    public JDialog createDialog(Dialog owner, String title, Rect bounds) {
        if (owner != null) {
            // Same flow as the Frame overload, for popups opened from a dialog.
            dialog = new JDialog(owner, title, false);
        }
        else {
            dialog = new JDialog(appWindow.getWindow(), title, false);
        }
        
        setupDialog();

        if (bounds != null) {
            applyBounds(dialog, bounds);
        }

        return dialog;
    }

    private void setupFrame() {
        // DISPOSE_ON_CLOSE makes closing the window fire windowClosed, which does the cleanup
        // below.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent we) { 
                if (config != null) {
                    // The owner is disabled only if the request is modal and names an owner;
                    // windowClosed re-enables it under the same test.
                    if (config.isModal() && config.getOwner() != null) 
                        config.getOwner().setEnabled(false);
                }
            }
            
            @Override
            public void windowClosed(WindowEvent we) {
                // Views are disposed before the manager is asked whether any browser is still
                // open.
                releaseTabs();
                if (!BrowserEngineManager.getInstance().hasOpenBrowsers()) {
                    BrowserEngineManager.getInstance().closeEngine();
                }
                if (config != null) {
                    if (config.isModal() && config.getOwner() != null) 
                        config.getOwner().setEnabled(true);
                }
            }
        });
        
        frame.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                Dimension d1 = frame.getSize();
                // setSize copies into the Dimension held by the settings, so the stored size
                // changes in place and the next frame opens at this size.
                ClientSettings.getInstance().getLoadUrlFrameSize().setSize(d1);
            }
        });

        frame.add(this, BorderLayout.CENTER);
        // The preferred and actual size come from the same stored Dimension;
        // setLocationRelativeTo(null) centres the frame on screen.
        frame.setPreferredSize(ClientSettings.getInstance().getLoadUrlFrameSize());
        frame.setSize(ClientSettings.getInstance().getLoadUrlFrameSize());
        frame.setLocationRelativeTo(null);
    }

    private void setupDialog() throws SecurityException {
        // Mirrors setupFrame, but reads and writes the separate dialog size setting.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent we) { 
                if (config != null) {
                    if (config.isModal() && config.getOwner() != null) 
                        config.getOwner().setEnabled(false);
                }
            }
            
            @Override
            public void windowClosed(WindowEvent we) {
                releaseTabs();
                if (!BrowserEngineManager.getInstance().hasOpenBrowsers()) {
                    BrowserEngineManager.getInstance().closeEngine();
                }
                if (config != null) {
                    if (config.isModal() && config.getOwner() != null) 
                        config.getOwner().setEnabled(true);
                }
            }
        });
        
        dialog.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                Dimension d1 = dialog.getSize();
                ClientSettings.getInstance().getLoadUrlDlgSize().setSize(d1);
            }
        });

        // The panel goes into the dialog's content pane, which uses BorderLayout.
        dialog.getContentPane().add(this, BorderLayout.CENTER);
        dialog.setPreferredSize(ClientSettings.getInstance().getLoadUrlDlgSize());
        dialog.setSize(ClientSettings.getInstance().getLoadUrlDlgSize());
        // Resizing matters because each resize is saved to settings.
        dialog.setResizable(true);

        SwingUtils.centerDialog(dialog);
    }

    public OpenPopupCallback.Response openPopupTab(OpenPopupCallback.Params p) {
        // The popup browser already exists; it is only wrapped in a view later.
        final Browser browser = p.popupBrowser();

        try {
            // invokeLater only queues the work, so the tab is added on the event dispatch thread
            // after this method has returned proceed.
            SwingUtilities.invokeLater(() -> addTab(browser, config));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return OpenPopupCallback.Response.proceed();
    }

    public OpenPopupCallback.Response openPopupWindow(OpenPopupCallback.Params p) {
        // Chooses the owner in order: this panel's frame, then its dialog, otherwise a new
        // untitled top-level frame.
        final Browser browser = p.popupBrowser();
      
        SwingUtilities.invokeLater(() -> {
            if (frame != null) {
                // The manager builds a new panel for the popup browser; a dialog owned by this
                // frame keeps the popup tied to it.
                BrowserEngineManager.getInstance().createViewForBrowser(appWindow, browser, config)
                  .createDialog(frame, frame.getTitle(), p.initialBounds())
                  .setVisible(true);
            }
            else if (dialog != null) {
                BrowserEngineManager.getInstance().createViewForBrowser(appWindow, browser, config)
                  .createDialog(dialog, dialog.getTitle(), p.initialBounds())
                  .setVisible(true);
            }
            else {
                BrowserEngineManager.getInstance().createViewForBrowser(appWindow, browser, config)
                  .createFrame("", p.initialBounds())
                  .setVisible(true);
            }
        });

        return OpenPopupCallback.Response.proceed();
    }

    /**
     * Sizes a window from browser-supplied bounds, falling back to a platform-chosen location.
     */
    public static void applyBounds(Window window, Rect bounds) {
        // An empty size, e.g. a popup that gave no bounds, falls back to an 800 by 600 window
        // placed by the platform.
        if (bounds.size().isEmpty()) {
            window.setLocationByPlatform(true);
            window.setSize(800, 600);
        }
        else {
            // The origin and size are converted from browser geometry to AWT Point and Dimension.
            window.setLocation(ToolkitConverters.toPoint(bounds.origin()));
            window.setSize(ToolkitConverters.toDimension(bounds.size()));
        }
    }

    /**
     * Show a alert message
     * @param s the message to show
     * @return the alert shown
     */
    public Alert showAlert(String s) {
        Alert alert = new Alert();

        final JLabel m = new JLabel(s);
        m.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        alert.getContentPane().setLayout(new BorderLayout());
        alert.getContentPane().add(m, BorderLayout.CENTER);
        // Owning the alert by this panel ties it to the panel's window; showPopup below places it
        // at the panel's south-east.
        alert.setOwner(this);
        alert.setResizable(true);
        alert.setMovable(true);
        // Transient together with the 3000 ms timeout hides the alert after three seconds unless
        // it is closed earlier.
        alert.setTransient(true);
        alert.setTimeout(3000);
        alert.setPopupBorder(BorderFactory.createLineBorder(new Color(78, 120, 162)));
        alert.addPropertyChangeListener("visible", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Only a change to invisible removes the alert, so the group keeps only alerts
                // that are still shown.
                if (Boolean.FALSE.equals(evt.getNewValue())) {
                    Object source = evt.getSource();
                    if (source instanceof Alert) {
                        alertGroup.remove((Alert) source);
                    }
                }
            }
        });
        alertGroup.add(alert);
        alert.showPopup(SwingConstants.SOUTH_EAST, this);
        return alert;
    }
}
