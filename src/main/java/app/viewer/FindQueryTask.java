/*
 * Starts the wait overlay on the panel's dialog and loads the calling and called AE title lists
 * when push mode is query. It then, on the Swing event thread, fills empty combos with an "all"
 * label and refreshes the summary labels for the selected filter. The overlay stop is requested in
 * finally, whether loading succeeds or throws.
 */
package app.viewer;

import it.drarivo.imageviewer.widgets.WaitLayerUI;

import javax.swing.SwingUtilities;

class FindQueryTask implements Runnable {
   final StudyFindPanel panel;

   FindQueryTask(StudyFindPanel panel) {
      this.panel = panel;
   }

   public void run() {
      try {
         WaitLayerUI ui = SwingUtils.getWaitLayer(this.panel.getDialog());
         if (ui != null) {
            ui.start();
         }

         // The comparison ignores case, so "Query" also triggers loading; any other mode leaves
         // the combos as they are.
         if (Settings.getInstance().pushMode.equalsIgnoreCase("query")) {
            this.panel.loadCallingAETitles();
            this.panel.loadCalledAETitles();
         }

         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               // An empty combo gets a single "all" item, so it is not left blank when no titles
               // were loaded.
               if (FindQueryTask.this.panel.callingAECombo.getItemCount() == 0) {
                  FindQueryTask.this.panel.callingAECombo.addItem(Messages.getPrimaryLogger().getMessage("findFrame.allCallingAETitlesItemLabel"));
               }

               if (FindQueryTask.this.panel.calledAECombo.getItemCount() == 0) {
                  FindQueryTask.this.panel.calledAECombo.addItem(Messages.getPrimaryLogger().getMessage("findFrame.allCalledAETitlesItemLabel"));
               }

               String filterName = (String)FindQueryTask.this.panel.filterCombo.getSelectedItem();
               StudyFilter filter = ViewerSettings.getInstance().getViewSeriesByName(filterName);
               // A selected name with no matching filter leaves the labels unchanged.
               if (filter != null) {
                  FindQueryTask.this.panel.updateSummaryLabels(filter);
               }
            }
         });
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         WaitLayerUI ui = SwingUtils.getWaitLayer(this.panel.getDialog());
         if (ui != null) {
            ui.requestStop();
         }

      }

   }
}
