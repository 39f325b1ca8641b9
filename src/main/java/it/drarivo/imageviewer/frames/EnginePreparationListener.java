package it.drarivo.imageviewer.frames;

import app.viewer.BrowserEngine;
import app.viewer.Messages;
import app.viewer.SwingUtils;

import com.teamdev.jxbrowser.engine.Engine;

import it.drarivo.imageviewer.widgets.WaitLayerUI;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Receives engine start-up callbacks on any thread and runs each one on the event thread, passing
 * false to runOnEventThread. Serves the SR report viewer and the SR editor: on success the first
 * gets its browser view, the second its web browser editor.
 */
class EnginePreparationListener implements BrowserEngine {
  /**
   * Each callback reaches the wait layer through this dialog; exactly one of the two below is set.
   */
  final JDialog owner;
  final SRReportDialog dialog;
  final CreateEditSRDialog editDialog;
  
  EnginePreparationListener(SRReportDialog dialog) { 
    this.owner = dialog;
    this.dialog = dialog;
    this.editDialog = null;
  }

  EnginePreparationListener(CreateEditSRDialog dialog) {
    this.owner = dialog;
    this.dialog = null;
    this.editDialog = dialog;
  }

  @Override
  public void onStart() {
    // Engine callbacks may come from a worker thread, so all UI work is sent to the event
    // thread.
    SwingUtils.runOnEventThread(new Runnable() {
      @Override
      public void run() {
        WaitLayerUI ui = SwingUtils.getWaitLayer(owner);
                
        // The layer is null if the dialog was never wrapped; the wait indicator is then
        // skipped.
        if(ui != null)
          ui.start();
      }
    }, false);
  }

  @Override
  public void onFailed() {
    SwingUtils.runOnEventThread(new Runnable() {
      @Override
      public void run() {
        WaitLayerUI ui = SwingUtils.getWaitLayer(owner);
                
        // The wait layer is cleared before the error box, so the dialog is not left
        // blocked.
        if(ui != null)
          ui.requestStop();
        
        SwingUtils.showInfoDialog(
            owner,
            Messages.getPrimaryLogger().getString("webBrowser.initFailed"),
            Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
            JOptionPane.ERROR_MESSAGE);
      }
    }, false);
  }

  @Override
  public void onReady(Engine engine) {
    SwingUtils.runOnEventThread(new Runnable() {
      @Override
      public void run() {
        WaitLayerUI ui = SwingUtils.getWaitLayer(owner);
                
        if(ui != null)
          ui.requestStop();
        
        // Reached only on success. After onFailed no view is created, and the dialog stays
        // without a browser.
        if (dialog != null)
          dialog.createBrowserView();
        else
          // Creates the web browser editor.
          editDialog.createWebBrowser();
      }
    }, false);
  }
}
