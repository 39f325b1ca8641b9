/*
 * Hosts the patient history web page for a viewer screen, either in a docked frame or in a
 * non-modal dialog. Opening one clears the other, which releases the shared browser panel and
 * shuts the browser engine when no other browser is open. loadIntoFrame or loadIntoDialog builds
 * the page and starts engine preparation on a background thread, reporting back through
 * PatientHistoryLoadListener. Docking callbacks keep this object registered as drop listener on
 * the frame's current docking manager and size the frame for its drop side; tab events toggle the
 * dialog actions.
 */
package app.viewer;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.docking.event.DockableFrameDropListener;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Base64;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

public class PatientHistoryManager implements DockableFrameDropListener, DockableFrameListener {
   /**
    * Null until createHistoryFrame runs; hideHistoryFrame, loadIntoFrame and clearFrame return
    * early while it is null.
    */
   DockableFrame historyFrame;
   /**
    * Set by showHistoryDialog and reset to null when that dialog is closed.
    */
   private JDialog historyDialog;
   /**
    * Screen that owns historyDialog, compared by screen index to decide whether the dialog can be
    * reused.
    */
   private ViewerFrame patient;
   /**
    * Shared by frame and dialog: non-null means a page is already loaded, which makes
    * loadHistoryPage return early; the clear methods release it and set it to null.
    */
   TabbedBrowserPanel browserPanel;
   private KeyBinding hostPanel;
   /**
    * Close action of the docked frame, created in createHistoryFrame; the load listener disables
    * it while the engine starts.
    */
   AbstractAction closeAction;
   public static final int[] WIDTHS_BY_FONT = new int[]{350, 350, 400, 480, 580, 700};
   public static final int[] LARGE_HEIGHTS = new int[]{600, 600, 720, 850, 900, 1200};
   public static final int[] WIDTHS = new int[]{350, 350, 400, 480, 580, 700};
   /**
    * Indexed by SwingUtils.getFontSizeIndex() in applyDockSize, so that index has to stay within
    * the six entries.
    */
   public static final int[] HEIGHTS = new int[]{220, 220, 250, 300, 360, 440};
   /**
    * Docking manager this object is currently registered with as drop listener; null until a frame
    * event reports one.
    */
   private DockingManager dockingManager;

   /**
    * Both setters switch the same show-frame and show-dialog actions and differ only in the toggle
    * action: this one sets the dialog toggle, setFrameActionsEnabled the frame toggle.
    */
   public void setDialogActionsEnabled(boolean enabled) {
      ImageViewer.getInstance().getActionManager().getAction("genericPatientHistoryShowDockableFrame").setEnabled(enabled);
      ImageViewer.getInstance().getActionManager().getAction("genericPatientHistoryToggleDialog").setEnabled(enabled);
      ImageViewer.getInstance().getActionManager().getAction("genericPatientHistoryShowDialog").setEnabled(enabled);
   }

   public void setFrameActionsEnabled(boolean enabled) {
      ImageViewer.getInstance().getActionManager().getAction("genericPatientHistoryShowDockableFrame").setEnabled(enabled);
      ImageViewer.getInstance().getActionManager().getAction("genericPatientHistoryToggleDockableFrame").setEnabled(enabled);
      ImageViewer.getInstance().getActionManager().getAction("genericPatientHistoryShowDialog").setEnabled(enabled);
   }

   public void hideHistoryFrame() {
      if (historyFrame == null) {
         return;
      }

      // A frame not yet attached to a docking manager is left alone; otherwise its page is
      // released before the frame is made unavailable by its key.
      DockingManager dockingManager = historyFrame.getDockingManager();
      if (dockingManager != null) {
         this.clearFrame();
         dockingManager.setFrameUnavailable(historyFrame.getKey());
      }
   }

   public JDialog showHistoryDialog(final ViewerFrame screen) {
      // The docked frame's page is released first, so afterwards only the dialog can host the
      // browser.
      this.clearFrame();
      // an existing dialog is reused only when it belongs to the same screen
      if (this.historyDialog == null || this.patient == null || this.patient.getScreenIndex() != screen.getScreenIndex()) {
         // A dialog belonging to another screen is emptied and disposed before its replacement is
         // built.
         if (this.historyDialog != null) {
            this.clearDialog();
            this.historyDialog.dispose();
         }

         this.historyDialog = new JDialog(screen.getWindow(), Messages.getPrimaryLogger().getMessage("patientsStudies.patientHistory"), false);
         this.patient = screen;
         // Layout preferences are looked up by screen id; a screen without stored data gets a new
         // entry filled from its current layout and registered in ClientSettings, so the size and
         // location below always have a target.
         PanelData panelData = ClientSettings.getInstance().findPanelByIndex(this.patient.getScreenId());
         if (panelData == null) {
            panelData = new PanelData();
            this.patient.storeLayoutData(panelData);
            ClientSettings.getInstance().addViewerScreenPanel(panelData);
         }

         final PanelData panel = panelData;
         // 2 is WindowConstants.DISPOSE_ON_CLOSE, so closing disposes the dialog and the
         // windowClosed handler below runs.
         this.historyDialog.setDefaultCloseOperation(2);
         this.historyDialog.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent event) {
               PatientHistoryManager.this.setFrameActionsEnabled(false);
            }

            public void windowClosed(WindowEvent event) {
               // A dialog disposed after being replaced can still fire windowClosed; this identity
               // check keeps it from clearing the newer dialog's page, actions or field, while its
               // size and location are still saved.
               boolean current = event.getWindow() == PatientHistoryManager.this.historyDialog;
               if (current) {
                  PatientHistoryManager.this.clearDialog();
                  PatientHistoryManager.this.setFrameActionsEnabled(true);
               }
               Component component = event.getComponent();
               Dimension size = component.getSize();
               panel.getHistoryPrefs().getSize().setSize(size);
               Point location = component.getLocation();
               panel.getHistoryPrefs().getLocation().setLocation(location);
               if (current) {
                  PatientHistoryManager.this.historyDialog = null;
               }
            }
         });
         this.historyDialog.setSize(panelData.getHistoryPrefs().getSize());
         this.historyDialog.setLayout(new BorderLayout());
         this.historyDialog.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent event) {
               Dimension size = event.getComponent().getSize();
               panel.getHistoryPrefs().getSize().setSize(size);
            }

            public void componentMoved(ComponentEvent event) {
               Point location = event.getComponent().getLocation();
               panel.getHistoryPrefs().getLocation().setLocation(location);
            }
         });
         // A location of (-1, -1) marks one that was never stored; the dialog is then centred on
         // its owner window instead of being placed at that point.
         if (panelData.getHistoryPrefs().getLocation().x == -1 && panelData.getHistoryPrefs().getLocation().y == -1) {
            this.historyDialog.setLocationRelativeTo(this.historyDialog.getOwner());
         } else {
            this.historyDialog.setLocation(panelData.getHistoryPrefs().getLocation());
         }
      }

      return this.historyDialog;
   }

   public DockableFrame createHistoryFrame(ViewerFrame screen, int side, int index) {
      // The dialog's page is released first, mirroring showHistoryDialog.
      this.clearDialog();
      // The key carries the screen id, so each screen's frame has its own key; screen id 3 gives
      // "PatientHistoryDockableFrame.Screen.3".
      this.historyFrame = new DockableFrame("PatientHistoryDockableFrame.Screen." + screen.getScreenId());
      this.historyFrame.setAvailableButtons(1);
      this.historyFrame.setShowGripper(true);
      this.historyFrame.setTitle(Messages.getPrimaryLogger().getMessage("patientsStudies.patientHistory"));
      this.historyFrame.setSideTitle(Messages.getPrimaryLogger().getMessage("patientsStudies.patientHistory"));
      this.historyFrame.setTabTitle(Messages.getPrimaryLogger().getMessage("patientsStudies.patientHistory"));
      this.historyFrame.getContext().setInitMode(4);
      this.historyFrame.getContext().setInitSide(side);
      this.historyFrame.getContext().setInitIndex(index);
      // These 402-pixel sizes (400 plus 2) are only a default: applyDockSize below replaces them
      // for sides 1, 2, 4, 8 and 16 and keeps them for any other side.
      short largeCell = 400;
      this.historyFrame.setUndockedBounds(new Rectangle(100, 100, largeCell + 2, largeCell + 2));
      this.historyFrame.setDockedWidth(largeCell + 2);
      this.historyFrame.setDockedHeight(largeCell + 2);
      this.historyFrame.setAutohideWidth(largeCell + 2);
      this.historyFrame.setAutohideHeight(largeCell + 2);
      // Reports itself disabled, so the float, dock, autohide and maximize controls bound to it do
      // nothing; only closing stays usable.
      AbstractAction noAction = new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
         }

         public boolean isEnabled() {
            return false;
         }
      };
      this.historyFrame.setFloatingAction(noAction);
      this.historyFrame.setDockableAction(noAction);
      this.historyFrame.setAutohideAction(noAction);
      this.historyFrame.setHideAutohideAction(noAction);
      this.historyFrame.setMaximizeAction(noAction);
      this.historyFrame.setMaximizable(false);
      this.historyFrame.setFloatable(false);
      this.historyFrame.addDockableFrameListener(this);
      // Closing goes through hideHistoryFrame, which releases the page and marks the frame
      // unavailable rather than removing it.
      this.closeAction = new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            PatientHistoryManager.this.hideHistoryFrame();
         }

         public boolean isEnabled() {
            return true;
         }
      };
      this.applyDockSize(side);
      this.historyFrame.setCloseAction(this.closeAction);
      return this.historyFrame;
   }

   private void loadHistoryPage(KeyBinding binding, final ViewerFrame panel, Container container) {
      // A page is loaded only once until clearFrame or clearDialog resets browserPanel, so a
      // second call does nothing, even for the other container.
      if (this.browserPanel != null) {
         return;
      }

      try {
         // The bundled page is read, its string table resolved, and the text base64-encoded from
         // UTF-8 into a data URL, so the browser loads it without any server.
         String html = HttpFetch.fetchString(this.getClass().getResource("/it/drarivo/imageviewer/panels/PatientHistory.html").toString());
         html = AppletResourceLoader.resolveStringTable(html, true);
         String encoded = Base64.getEncoder().encodeToString(html.getBytes("UTF-8"));
         final String dataUrl = "data:text/html;charset=utf-8;base64," + encoded;
         this.hostPanel = binding;
         PatientHistoryBridge bridge = new PatientHistoryBridge();
         final BrowserConfig request = new BrowserConfig();

         request.setCacheEnabled(false);
         // Font size times 1.45, with 0.5 added before the int cast: font size 12 gives 17.4 + 0.5
         // = 17.9, which becomes 17.
         request.setPreferredHeight((int)((double)SwingUtils.getFontSize() * 1.45D + 0.5d));
         request.setBackground(Color.darkGray);
         request.setListener(bridge);
         request.setUrl(dataUrl);
         request.setTitle(Messages.getPrimaryLogger().getMessage("patientsStudies.patientHistory"));
         request.setClosable(false);
         request.setMovable(false);
         request.setToolbarVisible(false);
         request.setModal(true);
         this.browserPanel = BrowserEngineManager.getInstance().createEmptyView(panel, request);
         // The overlay is wrapped around the container before engine preparation starts, so the
         // listener's onStart can find it; any other container type gets neither the browser panel
         // nor an overlay.
         if (container instanceof DockableFrame) {
            ((DockableFrame)container).getContentPane().add(this.browserPanel, "Center");
            SwingUtils.wrapWithWaitLayer((DockableFrame)container);
         } else if (container instanceof JDialog) {
            ((JDialog)container).getContentPane().add(this.browserPanel, "Center");
            SwingUtils.wrapWithWaitLayer((JDialog)container);
         }

         final PatientHistoryLoadListener listener = new PatientHistoryLoadListener(this, container, request);
         // Engine preparation runs on its own thread, so this method returns without waiting for
         // it; the listener moves each result back to the event thread.
         Runnable runnable = new Runnable() {
            public void run() {
               BrowserEngineManager.getInstance().initEngine((BrowserEngine)listener);
            }
         };
         Thread thread = new Thread(runnable, "WebBrowserEnginePreparation");
         thread.setPriority(5);

         thread.start();
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }

   public void loadIntoFrame(KeyBinding binding, ViewerFrame panel) {
      if (this.historyFrame == null) {
         return;
      }

      this.loadHistoryPage(binding, panel, this.historyFrame);
   }

   public void loadIntoDialog(KeyBinding binding, ViewerFrame panel) {
      if (this.historyDialog == null) {
         return;
      }

      this.loadHistoryPage(binding, panel, this.historyDialog);
   }

   public void clearFrame() {
      if (this.historyFrame == null) {
         return;
      }
      this.historyFrame.getContentPane().removeAll();
      // Tabs are released, the engine is closed only when no other browser remains open, and
      // browserPanel is set to null so a later load can build a fresh page.
      if (this.browserPanel != null) {
         this.browserPanel.releaseTabs();
         if (!BrowserEngineManager.getInstance().hasOpenBrowsers()) {
            BrowserEngineManager.getInstance().closeEngine();
         }

         this.browserPanel = null;
      }

      // Revalidate and repaint make the emptied frame redraw without its old content.
      this.historyFrame.revalidate();
      this.historyFrame.repaint();
   }

   public void clearDialog() {
      if (this.historyDialog == null) {
         return;
      }

      this.historyDialog.getContentPane().removeAll();
      // Same release sequence as clearFrame, applied to the dialog; both act on the one shared
      // browserPanel.
      if (this.browserPanel != null) {
         this.browserPanel.releaseTabs();
         if (!BrowserEngineManager.getInstance().hasOpenBrowsers()) {
            BrowserEngineManager.getInstance().closeEngine();
         }

         this.browserPanel = null;
      }

      this.historyDialog.revalidate();
      this.historyDialog.repaint();
   }

   public JDialog getDialog() {
      return this.historyDialog;
   }

   private void applyDockSize(int side) {
      if (this.historyFrame != null) {
         // Sizes follow the font size index: with index 3 the horizontal size is 800 by 300 and
         // the vertical one 480 by 800.
         Dimension horizontalSize = new Dimension(800, HEIGHTS[SwingUtils.getFontSizeIndex()]);
         Dimension verticalSize = new Dimension(WIDTHS[SwingUtils.getFontSizeIndex()], 800);
         switch(side) {
            // Sides 1 and 2 take the horizontal size plus 2 on each dimension, 802 by 302 for
            // index 3; sides 4 and 8 take the vertical size, 482 by 802; side 16 joins the
            // horizontal width with the vertical height, 802 by 802. Other values change nothing.
            case 1:
            case 2:
               this.historyFrame.setUndockedBounds(new Rectangle(100, 100, (int)horizontalSize.getWidth() + 2, (int)horizontalSize.getHeight() + 2));
               this.historyFrame.setDockedWidth((int)horizontalSize.getWidth() + 2);
               this.historyFrame.setDockedHeight((int)horizontalSize.getHeight() + 2);
               this.historyFrame.setAutohideWidth((int)horizontalSize.getWidth() + 2);
               this.historyFrame.setAutohideHeight((int)horizontalSize.getHeight() + 2);
               break;
            case 4:
            case 8:
               this.historyFrame.setUndockedBounds(new Rectangle(100, 100, (int)verticalSize.getWidth() + 2, (int)verticalSize.getHeight() + 2));
               this.historyFrame.setDockedWidth((int)verticalSize.getWidth() + 2);
               this.historyFrame.setDockedHeight((int)verticalSize.getHeight() + 2);
               this.historyFrame.setAutohideWidth((int)verticalSize.getWidth() + 2);
               this.historyFrame.setAutohideHeight((int)verticalSize.getHeight() + 2);
               break;
            case 16:
               this.historyFrame.setUndockedBounds(new Rectangle(100, 100, (int)horizontalSize.getWidth() + 2, (int)verticalSize.getHeight() + 2));
               this.historyFrame.setDockedWidth((int)horizontalSize.getWidth() + 2);
               this.historyFrame.setDockedHeight((int)verticalSize.getHeight() + 2);
               this.historyFrame.setAutohideWidth((int)horizontalSize.getWidth() + 2);
               this.historyFrame.setAutohideHeight((int)verticalSize.getHeight() + 2);
         }
      }

   }

   public boolean isDockingAllowed(DockableFrame frame, Component dropTarget, int dropSide) {
      if (frame.equals(this.historyFrame)) {
         // A drop side of -1 is refused for the history frame.
         if (dropSide == -1) {
            return false;
         }

         int side = dropSide;
         // Dropping onto another frame sizes this one for the side that frame is docked on, not
         // for the raw drop side.
         if (dropTarget instanceof DockableFrame) {
            side = ((DockableFrame)dropTarget).getContext().getCurrentDockSide();
         }

         // Sizes are applied before the drop is allowed, so the frame arrives with the dimensions
         // for its new side.
         this.applyDockSize(side);
         return true;
      } else {
         // Other frames are never restricted by this listener.
         return true;
      }
   }

   public void dockableFrameAdded(DockableFrameEvent event) {
      // When the frame's docking manager changes, the drop listener moves from the old manager to
      // the new one, so it stays registered on one manager at a time.
      if (!ObjectUtil.equalsNullSafe(this.dockingManager, event.getDockableFrame().getDockingManager())) {
         if (this.dockingManager != null) {
            this.dockingManager.removeDockableFrameDropListener(this);
         }

         this.dockingManager = event.getDockableFrame().getDockingManager();
         this.dockingManager.addDockableFrameDropListener(this);
      }

   }

   public void dockableFrameRemoved(DockableFrameEvent event) {
   }

   public void dockableFrameShown(DockableFrameEvent event) {
      System.out.println("dockableFrameShown()");
   }

   public void dockableFrameHidden(DockableFrameEvent event) {
      System.out.println("dockableFrameHidden()");
   }

   public void dockableFrameDocked(DockableFrameEvent event) {
   }

   public void dockableFrameFloating(DockableFrameEvent event) {
   }

   public void dockableFrameAutohidden(DockableFrameEvent event) {
   }

   public void dockableFrameAutohideShowing(DockableFrameEvent event) {
   }

   public void dockableFrameActivated(DockableFrameEvent event) {
   }

   public void dockableFrameDeactivated(DockableFrameEvent event) {
   }

   public void dockableFrameTabShown(DockableFrameEvent e) {
      // Same re-registration as dockableFrameAdded, for frames whose manager changed after they
      // were added.
      if (!ObjectUtil.equalsNullSafe(this.dockingManager, e.getDockableFrame().getDockingManager())) {
         if (this.dockingManager != null) {
            this.dockingManager.removeDockableFrameDropListener(this);
         }

         this.dockingManager = e.getDockableFrame().getDockingManager();
         this.dockingManager.addDockableFrameDropListener(this);
      }

      // The dialog actions stay disabled while the frame's tab is shown; dockableFrameTabHidden
      // turns them back on.
      this.setDialogActionsEnabled(false);
   }

   public void dockableFrameTabHidden(DockableFrameEvent e) {
      this.setDialogActionsEnabled(true);
   }

   public void dockableFrameMaximized(DockableFrameEvent event) {
   }

   public void dockableFrameRestored(DockableFrameEvent event) {
   }

   public void dockableFrameTransferred(DockableFrameEvent event) {
   }

   public void dockableFrameMoved(DockableFrameEvent event) {
   }
}
