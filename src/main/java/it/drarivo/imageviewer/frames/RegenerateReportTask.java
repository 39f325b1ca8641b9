/*
 * Rerenders the dialog's report with its current template on a background thread and shows the
 * result, keeping the dialog's wait layer up meanwhile. Rendering and header/footer filling run on
 * this thread. Writing the HTML file, loading it into browserFrame and updating textPane happen on
 * the event thread through invokeAndWait, so the task finishes only after the UI has been updated.
 * The wait layer stays visible for at least 300 ms.
 */
package it.drarivo.imageviewer.frames;

import app.viewer.AppState;
import app.viewer.ClientSettings;
import app.viewer.HtmlReportVisitor;
import app.viewer.ImagingReport;
import app.viewer.StringUtils;
import app.viewer.SwingUtils;

import it.drarivo.imageviewer.structuredreport.SRHtmlRenderer;
import it.drarivo.imageviewer.widgets.WaitLayerUI;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.SwingUtilities;

class RegenerateReportTask implements Runnable {
  final SRReportDialog dialog;
  
  RegenerateReportTask(SRReportDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void run() {
    // Start time for the minimum wait-layer display enforced in the finally block.
    long startTime = System.currentTimeMillis();
    
    try {
      WaitLayerUI ui = SwingUtils.getWaitLayer(dialog);

      if(ui != null)
        ui.start();

      String htmlBody = "";
                    
      // Same choice as showReport: ImagingReport sources use SRHtmlRenderer with the dialog's
      // selectedTemplate, and all others use the shared HtmlReportVisitor.
      if(dialog.reportSource instanceof ImagingReport) {
        SRHtmlRenderer render = new SRHtmlRenderer(dialog.selectedTemplate);
        htmlBody = dialog.reportSource.render(render, AppState.getInstance().getStore().getPrimaryQueue());
      } else
        htmlBody = dialog.reportSource.render(HtmlReportVisitor.getInstance(), AppState.getInstance().getStore().getPrimaryQueue());

      String finalHtmlBody = dialog.fillHeaderFooter(htmlBody);

      // invokeAndWait blocks this thread until the UI work is done. Its own exceptions land in the
      // outer catch.
      SwingUtilities.invokeAndWait(new Runnable() {
        @Override
        public void run() {
          if(dialog.browserFrame != null) {
            try {
              // Each regeneration writes a new file named SR_<unique id>.html, so the browser
              // always loads a fresh URL.
              File htmlFile = new File(ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath() + "/HTML/SR_" + StringUtils.nextUniqueId() + ".html");
              
              if(!htmlFile.getParentFile().exists())
                htmlFile.getParentFile().mkdirs();
              
              PrintWriter htmlWriter = new PrintWriter(htmlFile);
              htmlWriter.write(finalHtmlBody);
              htmlWriter.close();
              
              dialog.browserFrame.getBrowser().navigation().loadUrl(htmlFile.toURI().toURL().toString());
            } catch(Throwable th) {
              th.printStackTrace();
            }
          }

          dialog.textPane.setText(finalHtmlBody);
          dialog.textPane.setCaretPosition(0);
        }
      });
    } catch(Exception ex) {
      // Failures are only logged. The finally block still stops the wait layer.
      ex.printStackTrace();
    } finally {
      long endTime = System.currentTimeMillis();

      // Keeps the wait layer up for at least 300 ms. For example, work done in 120 ms sleeps a
      // further 180 ms; work over 300 ms does not sleep.
      if(endTime - startTime < 300) {
        try {
          Thread.sleep(300 - (endTime - startTime));
        } catch(Exception ignore) {
        }
      }

      WaitLayerUI ui = SwingUtils.getWaitLayer(dialog);

      if(ui != null)
        ui.requestStop();
    }
  }
}
