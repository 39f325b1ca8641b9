/*
 * Swing panel built around a ViewerController, with a title key, a printer icon and a close action
 * for print composers. buildLayout creates the controller first and passes it to each surrounding
 * panel: a PrintImportPanel on the west, a PageNavigationPanel on the south, and on the north
 * either a PrintConfigPanel or a PrintPanel, chosen by layoutMode. createDockableFrame wraps this
 * panel in a JIDE docking frame and registers the panel as that frame's listener. onHide releases
 * the components that buildLayout set up. The only docking event that does any work is a transfer,
 * which moves the panel from one ScreenDisplayPanel to another.
 */
package app.viewer;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ScreenDisplayPanel;
import it.drarivo.imageviewer.display.ViewerPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;

public class PrintComposerPanel extends ViewerPanel implements DockableFrameListener {
    /**
     * Decides the north component in buildLayout: 1 gives a PrintConfigPanel in thumbnailBar, and
     * any other value gives a PrintPanel in navigationBar, so only one of those two fields is set.
     */
    protected int layoutMode = 0;
    protected PrintConfigPanel thumbnailBar;
    protected PrintPanel navigationBar;
    protected ViewerController imageCanvas;
    protected PrintImportPanel sidePanel;
    protected PageNavigationPanel statusBar;
    
    /**
     * Null until createDockableFrame runs; getDockableFrame returns it unchanged, including null.
     */
    protected DockableFrame dockableFrame = null;

    /**
     * Only stores the mode. No child component exists until buildLayout is called, so every getter
     * returns null before then.
     */
    public PrintComposerPanel(ImageViewer viewer, ScreenDisplayPanel parent, int layoutMode) {
        super(viewer, parent);
        this.layoutMode = layoutMode;
    }
    
    @Override
    public void onHide() {
        // The null checks let this run before buildLayout, and in either mode. statusBar gets
        // attach() here, while buildLayout gave it detach().
        if (imageCanvas != null) {
            imageCanvas.detach();
        }
        if (thumbnailBar != null) {
            thumbnailBar.unregister();
        }
        if (navigationBar != null) {
            navigationBar.detach();
        }
        if (statusBar != null) {
            statusBar.attach();
        }
    }
    
    public void buildLayout() {
        setLayout(new BorderLayout());
        setOpaque(true);
        setBackground(Color.DARK_GRAY);
        
        // The controller is created first because every other child panel takes it in its
        // constructor.
        imageCanvas = new ViewerController(viewer, this);
        imageCanvas.attach();
        statusBar = new PageNavigationPanel(imageCanvas);
        statusBar.detach();
        sidePanel = new PrintImportPanel(imageCanvas);
        // Example: layoutMode 1 registers a PrintConfigPanel at the top; 0 or 2 attach a
        // PrintPanel there instead.
        if (layoutMode == 1) {
            thumbnailBar = new PrintConfigPanel(imageCanvas);
            thumbnailBar.register();
            add(thumbnailBar, BorderLayout.NORTH);
        } else {        
            navigationBar = new PrintPanel(imageCanvas);
            navigationBar.attach();
            add(navigationBar, BorderLayout.NORTH);
        }
        add(imageCanvas, BorderLayout.CENTER);
        add(sidePanel, BorderLayout.WEST);
        add(statusBar, BorderLayout.SOUTH);
    }
    
    public int getLayoutMode() {
        return layoutMode;
    }

    public ViewerController getImageCanvas() {
        return imageCanvas;
    }

    public PrintPanel getNavigationBar() {
        return navigationBar;
    }

    public PrintConfigPanel getThumbnailBar() {
        return thumbnailBar;
    }

    @Override
    public void reset() {
    }

    @Override
    public void dispose() {
    }

    @Override
    public void load() {
    }

    @Override
    public void save() {
    }

    @Override
    public JPanel getPanel() {
        return this;
    }

    @Override
    public DockableFrame getDockableFrame() {
        return dockableFrame;
    }
    
    /**
     * Builds a new frame on every call and overwrites dockableFrame. The same title string is used
     * for the main title, the side title and the tab title.
     */
    public DockableFrame createDockableFrame() {
        String title;
        dockableFrame = new DockableFrame("PrintComposerMainPanel.DockableFrame");
        dockableFrame.setAvailableButtons(17);
        title = Messages.getPrimaryLogger().getString("printFrame.frameTitle");
        // At demo levels 1 and 2 the title is prefixed, for example "** DEMO **  " followed by the
        // looked-up text.
        if (DemoLicense.getDemoLevel() == 1 || DemoLicense.getDemoLevel() == 2) {
            title = "** DEMO **" + "  " + title;
        }
        dockableFrame.setTitle(title);
        dockableFrame.setSideTitle(title);
        dockableFrame.setTabTitle(title);
        dockableFrame.getContentPane().add(this, BorderLayout.CENTER);
        dockableFrame.getContext().setInitMode(4);
        dockableFrame.getContext().setInitSide(4);
        dockableFrame.getContext().setInitIndex(0);
        // The icon is sized to a square of the shared button size so it matches the other frame
        // buttons.
        SVGIcon frameIcon = SwingUtils.loadSvgIcon("Printer.svg");
        frameIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        dockableFrame.setFrameIcon(frameIcon);
        dockableFrame.setDockedWidth(600);
        dockableFrame.setDockedHeight(600);
        dockableFrame.setUndockedBounds(new Rectangle(32, 32, 400, 400));
        dockableFrame.setAutohideWidth(400);
        dockableFrame.setAutohideHeight(400);
        // Closing runs the action looked up by key in the viewer's action manager.
        dockableFrame.setCloseAction(viewer.getActionManager().getAction("genericCloseAllPrintComposers"));
        dockableFrame.setMaximizable(false);
        dockableFrame.setFloatable(false);                
        // Registering this panel is what makes dockableFrameTransferred below receive transfers.
        dockableFrame.addDockableFrameListener(this);
        return dockableFrame;
    }

    /**
     * This callback and every one up to dockableFrameTransferred are left empty; only transfers
     * are handled.
     */
    public void dockableFrameActivated(DockableFrameEvent event) {
    }

    public void dockableFrameAdded(DockableFrameEvent event) {
    }

    public void dockableFrameAutohidden(DockableFrameEvent event) {
    }

    public void dockableFrameAutohideShowing(DockableFrameEvent event) {
    }

    public void dockableFrameDeactivated(DockableFrameEvent event) {
    }

    public void dockableFrameDocked(DockableFrameEvent event) {
    }

    public void dockableFrameFloating(DockableFrameEvent event) {
    }

    public void dockableFrameHidden(DockableFrameEvent event) {
    }

    public void dockableFrameMaximized(DockableFrameEvent event) {
    }

    public void dockableFrameMoved(DockableFrameEvent event) {
    }

    public void dockableFrameRemoved(DockableFrameEvent event) {
    }

    public void dockableFrameRestored(DockableFrameEvent event) {
    }

    public void dockableFrameShown(DockableFrameEvent event) {
    }

    public void dockableFrameTabHidden(DockableFrameEvent event) {
    }

    public void dockableFrameTabShown(DockableFrameEvent event) {
    }

    public void dockableFrameTransferred(DockableFrameEvent event) {
        Container container = event.getDockableFrame().getDockingManager().getContentContainer();
        // Acts only when the target docking manager's content container is a ScreenDisplayPanel.
        // The panel is removed from its current series, added to the target, and then its series
        // reference is switched. Any other container leaves everything unchanged.
        if (container instanceof ScreenDisplayPanel) {
            ScreenDisplayPanel src = getSeries();
            ScreenDisplayPanel dst = (ScreenDisplayPanel) container;
            src.removePanelFromList(this);
            dst.addPanel(this);
            setSeries(dst);
        }
    }    
}
