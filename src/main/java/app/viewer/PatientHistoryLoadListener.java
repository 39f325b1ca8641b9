/*
 * Reacts to the three stages of browser engine preparation for the patient history page: start,
 * failure and readiness. Each callback hands its work to the Swing event thread. There it toggles
 * the manager's close action and the wait overlay of the container that hosts the page. The close
 * action is disabled while the engine starts and re-enabled on either outcome. Readiness adds the
 * page request as a tab in the manager's browser panel, while failure shows an error dialog
 * instead.
 */
package app.viewer;

import com.jidesoft.docking.DockableFrame;
import com.teamdev.jxbrowser.engine.Engine;

import it.drarivo.imageviewer.widgets.WaitLayerUI;

import java.awt.Container;

import javax.swing.JDialog;

class PatientHistoryLoadListener implements BrowserEngine {
   /**
    * Either the docked frame or the dialog the page was loaded into; its type decides where the
    * wait overlay is looked up.
    */
   final Container container;
   /**
    * Page settings built by the manager, added as a tab once the engine is ready.
    */
   final BrowserConfig request;
   final PatientHistoryManager manager;

   PatientHistoryLoadListener(PatientHistoryManager manager, Container container, BrowserConfig request) {
      this.manager = manager;
      this.container = container;
      this.request = request;
   }

   @Override
   public void onStart() {
      SwingUtils.runOnEventThread(new Runnable() {
         public void run() {
            // Disabling close while the engine starts keeps the user from closing the host
            // mid-preparation; the two other callbacks turn it back on.
            if (PatientHistoryLoadListener.this.manager.closeAction != null) {
               PatientHistoryLoadListener.this.manager.closeAction.setEnabled(false);
            }

            WaitLayerUI ui = null;
            // Only DockableFrame and JDialog hosts are searched for a wait overlay; any other
            // container leaves ui null and the overlay step is skipped.
            if (PatientHistoryLoadListener.this.container instanceof DockableFrame) {
               ui = SwingUtils.getWaitLayer((DockableFrame) PatientHistoryLoadListener.this.container);
            } else if (PatientHistoryLoadListener.this.container instanceof JDialog) {
               ui = SwingUtils.getWaitLayer((JDialog) PatientHistoryLoadListener.this.container);
            }

            if (ui != null) {
               ui.start();
            }
         }
      }, false);
   }

   @Override
   public void onFailed() {
      SwingUtils.runOnEventThread(new Runnable() {
         public void run() {
            if (PatientHistoryLoadListener.this.manager.closeAction != null) {
               PatientHistoryLoadListener.this.manager.closeAction.setEnabled(true);
            }

            WaitLayerUI ui = null;
            if (PatientHistoryLoadListener.this.container instanceof DockableFrame) {
               ui = SwingUtils.getWaitLayer((DockableFrame) PatientHistoryLoadListener.this.container);
            } else if (PatientHistoryLoadListener.this.container instanceof JDialog) {
               ui = SwingUtils.getWaitLayer((JDialog) PatientHistoryLoadListener.this.container);
            }

            if (ui != null) {
               // The overlay is stopped on failure as well, so it does not keep spinning over an
               // empty container.
               ui.requestStop();
            }
            SwingUtils.showInfoDialog(manager.historyFrame, Messages.getPrimaryLogger().getMessage("webBrowser.initFailed"), Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), 0);
         }
      }, false);
   }

   @Override
   public void onReady(Engine engine) {
      SwingUtils.runOnEventThread(new Runnable() {
         public void run() {
            if (PatientHistoryLoadListener.this.manager.closeAction != null) {
               PatientHistoryLoadListener.this.manager.closeAction.setEnabled(true);
            }

            WaitLayerUI ui = null;
            if (PatientHistoryLoadListener.this.container instanceof DockableFrame) {
               ui = SwingUtils.getWaitLayer((DockableFrame) PatientHistoryLoadListener.this.container);
            } else if (PatientHistoryLoadListener.this.container instanceof JDialog) {
               ui = SwingUtils.getWaitLayer((JDialog) PatientHistoryLoadListener.this.container);
            }

            if (ui != null) {
               ui.requestStop();
            }
            // Only this callback shows the page; after a failure the container stays without a
            // tab.
            PatientHistoryLoadListener.this.manager.browserPanel.addTab(PatientHistoryLoadListener.this.request);
         }
      }, false);
   }
}
