package it.drarivo.imageviewer.frames;

import app.viewer.BrowserEngine;
import app.viewer.Messages;
import app.viewer.SwingUtils;

import com.teamdev.jxbrowser.engine.Engine;

import it.drarivo.imageviewer.widgets.WaitLayerUI;

import javax.swing.JOptionPane;

/**
 * Receives engine start-up callbacks on any thread and runs each one on the event thread, passing
 * false to runOnEventThread.
 */
class EnginePreparationListener implements BrowserEngine {
  final SRReportDialog dialog;
  
  EnginePreparationListener(SRReportDialog dialog) { 
    this.dialog = dialog;
  }

  @Override
  public void initStarted() {
    SwingUtils.runOnEventThread(new Runnable() {
      @Override
      public void run() {
        WaitLayerUI ui = SwingUtils.getWaitLayer(dialog);
                
        if(ui != null)
          ui.start();
      }
    }, false);
  }

  @Override
  public void initFailed() {
    SwingUtils.runOnEventThread(new Runnable() {
      @Override
      public void run() {
        WaitLayerUI ui = SwingUtils.getWaitLayer(dialog);
                
        if(ui != null)
          ui.stop();
        
        SwingUtils.showInfoDialog(
            dialog,
            Messages.getPrimaryLogger().getString("webBrowser.initFailed"),
            Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
            JOptionPane.ERROR_MESSAGE);
      }
    }, false);
  }

  @Override
  public void initCompleted(Engine engine) {
    SwingUtils.runOnEventThread(new Runnable() {
      @Override
      public void run() {
        WaitLayerUI ui = SwingUtils.getWaitLayer(dialog);
                
        if(ui != null)
          ui.stop();
        
        // Reached only on success. After initFailed no view is created, and the dialog stays
        // without a browser.
        dialog.createBrowserView();
      }
    }, false);
  }
}
