/*
 * Loads the SR rendering templates off the event thread, picks the initial template, fills the
 * dialog's combo and shows the first report, with the wait layer running for at least 300 ms. The
 * configured skin URL is tried first, then the bundled template resource. Filling the combo and
 * calling showReport run on the event thread through invokeAndWait.
 */
package it.drarivo.imageviewer.frames;

import app.viewer.Settings;
import app.viewer.SwingUtils;

import it.drarivo.imageviewer.structuredreport.RenderingTemplateLoader;
import it.drarivo.imageviewer.widgets.WaitLayerUI;

import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.SwingUtilities;

class TemplateLoadTask implements Runnable {
  final SRReportDialog dialog;
  
  TemplateLoadTask(SRReportDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void run() {
    long startTime = System.currentTimeMillis();
    
    try {
      WaitLayerUI ui = SwingUtils.getWaitLayer(dialog);

      if(ui != null)
        ui.start();

      try {
        // A non-empty skin name is used as a template URL. A malformed URL or a load that returns
        // false leaves templates null, so the bundled file is used instead.
        if(!Settings.getInstance().skinName.isEmpty()) {
          try {
            URL skinUrl = new URL(Settings.getInstance().skinName);
            dialog.templates = new RenderingTemplateLoader(skinUrl);

            if(!dialog.templates.load())
              dialog.templates = null;
          } catch(MalformedURLException ex) {
            ex.printStackTrace();
            dialog.templates = null;
          }
        }

        // Fallback to the template file bundled with the classes; its load result is not checked.
        if(dialog.templates == null) {
          URL url1 = RenderingTemplateLoader.class.getResource("/it/drarivo/imageviewer/sr/SRRenderingTemplates.xml");
          dialog.templates = new RenderingTemplateLoader(url1);
          dialog.templates.load();
        }

        // Cleared here and set inside the event-thread block below.
        dialog.selectedTemplate = null;
        
        // With zero templates, nothing is added to the combo, no report is shown and only the wait
        // layer is stopped.
        if(dialog.templates.getTemplateCount() > 0) {
          SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
              for(int i = 0; i < dialog.templates.getTemplateCount(); i++) {
                // Only templates whose target is null, empty or "screen" are considered.
                // selectedTemplate becomes the first of these whether or not it matches the
                // report, while the combo receives only those that match reportSource.
                if(dialog.templates.getTemplate(i).getTarget() == null || dialog.templates.getTemplate(i).getTarget().equals("screen") || dialog.templates.getTemplate(i).getTarget().isEmpty()) {
                  if(dialog.selectedTemplate == null)
                    dialog.selectedTemplate = dialog.templates.getTemplate(i);

                  if(dialog.templates.getTemplate(i).matchesInstance(dialog.reportSource))
                    dialog.templateCombo.addItem(dialog.templates.getTemplate(i));
                }
              }

              // The listeners are removed while index 0 is selected so that onTemplateSelected
              // does not start a second render. showReport renders once here instead.
              ActionListener[] listeners = SwingUtils.removeActionListeners(dialog.templateCombo);
              dialog.templateCombo.setSelectedIndex(0);
              SwingUtils.restoreActionListeners(dialog.templateCombo, listeners);
              dialog.showReport();
            }
          });
        }
      } catch(Exception ex) {
        ex.printStackTrace();
      }
    } catch(Exception ex) {
      ex.printStackTrace();
    } finally {
      long endTime = System.currentTimeMillis();

      // Same minimum of 300 ms for the wait layer as RegenerateReportTask.
      if(endTime - startTime < 300) {
        try {
          Thread.sleep(300 - (endTime - startTime));
        } catch(Exception ignore) {
        }
      }

      WaitLayerUI ui = SwingUtils.getWaitLayer(dialog);

      if(ui != null) {
        ui.requestStop();
      }
    }
  }
}
