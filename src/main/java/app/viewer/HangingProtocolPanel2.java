/*
 * Edits one hanging protocol as an ordered list of steps: the strip at the top shows each step as
 * a label between spacer labels, and the detail area below edits the selected step's name,
 * optional prior-study condition, five per-study view tabs and a table of associated actions.
 * Selecting a step goes through setSelectedView, which marks the label, hands the step to every
 * per-study panel and calls updateDetails to copy the step into the controls. Edits flow back the
 * other way: the name field, checkbox and combos call applyStepFields, which writes straight into
 * the selected ProtocolStep. While attached as a listener, every step event on the protocol
 * rebuilds the strip through selectDefaultStep. validateProtocol copies the strip order back into
 * the protocol before checking names and views, and detaches the listener around that work.
 */
package app.viewer;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideTabbedPane;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.widgets.ImageTabColorProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Only the step events of HangingProtocolListener do anything here; the view and protocol-level
 * callbacks are left empty.
 */
public class HangingProtocolPanel2
      extends JPanel
      implements HangingProtocolListener {

   /**
    * Parent frame, passed on to each per-study panel.
    */
   private ViewerFrame owner = null;

   /**
    * The protocol being edited. Every public entry point tolerates null, but the button handlers
    * call it directly.
    */
   private HangingProtocol protocol;
   /**
    * Strip of step labels; its component order is the step order that commitSteps writes back into
    * the protocol.
    */
   private StepListPanel stepList;
   /**
    * Border of detailPanel whose arrow points up at the selected step label; updateBorderPosition
    * moves it.
    */
   private PointerBorder border;

   private SVGIcon addIcon;
   private SVGIcon editIcon;
   private SVGIcon duplicateIcon;
   private SVGIcon removeIcon;
   private SVGIcon removeAllIcon;
   private SVGIcon upIcon;
   private SVGIcon downIcon;
   private SVGIcon actionIcon;

   /**
    * One panel per study tab, indices 0 to 4, each built with its own index. The fixed 5 in
    * validateViews and the actions tab at index viewPanels.length both depend on this length.
    */
   private HangingProtocolPanel[] viewPanels = new HangingProtocolPanel[5];

   /**
    * The order of the steps matters. The icons and the view panels must exist before
    * initComponents, which puts them on buttons and tabs. The combos can only be filled after
    * initComponents creates them, and the border needs detailPanel. The protocol listener is not
    * registered here; callers pair attachListener with dispose.
    */
   public HangingProtocolPanel2(ViewerFrame owner, HangingProtocol protocol) {
      this.owner = owner;
      this.protocol = protocol;

      // Load Icons
      addIcon = SwingUtils.loadSvgIcon("Add.svg");
      editIcon = SwingUtils.loadSvgIcon("Edit.svg");
      duplicateIcon = SwingUtils.loadSvgIcon("Duplicate.svg");
      removeIcon = SwingUtils.loadSvgIcon("Remove.svg");
      removeAllIcon = SwingUtils.loadSvgIcon("RemoveAll.svg");
      upIcon = SwingUtils.loadSvgIcon("Up.svg");
      downIcon = SwingUtils.loadSvgIcon("Down.svg");
      actionIcon = SwingUtils.loadSvgIcon("Action.svg");

      // Create panels
      stepList = new StepListPanel();
      stepList.init();
      // Each panel starts on the whole protocol with no step; setProtocol(step) later narrows it
      // to the selected step.
      for (int i = 0; i < viewPanels.length; i++) {
         viewPanels[i] = new HangingProtocolPanel(ImageViewer.getInstance(), this.owner, protocol, null, i);
      }

      // Build interface:
      initComponents();

      // Populate combo boxes
      populateComboBoxes();

      // Add list to panel
      JScrollPane scroller = new JScrollPane(stepList) {
         @Override
         public void doLayout() {
            super.doLayout();
            updateBorderPosition();
         }
      };
      // The FlowLayout strip grows sideways as steps are added, so only a horizontal scrollbar is
      // used. It is always shown so the strip height does not jump when it appears.
      scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
      scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
      stepListHolder.add(scroller, BorderLayout.CENTER);

      // Build the pointer border
      border = new PointerBorder();
      detailPanel.setBorder(border);
   }

   /**
    * Registers for step events, so add, remove, change and clear on the protocol rebuild the
    * strip. Calling it twice would depend on how addListener treats duplicates.
    */
   public void attachListener() {
      if (protocol != null) {
         protocol.addListener(this);
      }
   }

   /**
    * Unregisters from the protocol and detaches every per-study panel. The panel should not be
    * used for editing afterwards.
    */
   public void dispose() {
      if (protocol != null) {
         protocol.removeListener(this);
      }
      if (viewPanels != null) {
         for (int i = 0; i < viewPanels.length; i++) {
            if (viewPanels[i] != null) {
               viewPanels[i].detach();
            }
         }
      }
   }

   /**
    * Covers only the associated-actions table and its buttons. The step name and condition
    * controls are enabled or disabled separately in updateDetails and disableDetails.
    */
   public void setEditingEnabled(boolean status) {
      // Buttons and table:
      viewsTable.setEnabled(status);
      viewsTable.getTableHeader().setEnabled(status);
      addButton.setEnabled(status);
      modifyButton.setEnabled(status);
      duplicateButton.setEnabled(status);
      removeButton.setEnabled(status);
      removeAllButton.setEnabled(status);
      moveUpButton.setEnabled(status);
      moveDownButton.setEnabled(status);
   }

   /**
    * Call this method to update everything on the interface, then validate the data.
    */
   public final boolean validateProtocol() {
      boolean status = true;

      if (protocol != null) {
         // Temporarily remove protocol listener...
         protocol.removeListener(this);

         // Commit step stack...
         status &= stepList.commitSteps();

         // ...then validate the data:
         status &= validateStepNames();
         // View checks run only once the commit and the step names have passed.
         if (status) {
            status &= validateViews();
         }

         // Re-attach protocol listener:
         protocol.addListener(this);
      } else {
         status = false;
      }

      return status;
   }

   /**
    * Ensures required default conditions are set (i.e. having a step selected).
    */
   public final void selectDefaultStep() {
      if (protocol != null) {
         // Rebuild the step list first
         stepList.rebuildSteps();

         if (stepList.findSelectedView() == null) {
            // Select first
            if (protocol.stepCount() > 0) {
               selectStep(protocol.getStep(0));
            }
         }

         // Runs even when no step was selected (empty protocol), so the detail area falls into its
         // disabled state.
         updateDetails();

         SwingUtils.focusTextField(stepNameField, true);
      }
   }

   /**
    * Writes the controls into the selected step and returns true, or returns false when no step
    * label is selected or the label carries no step. It is called on every keystroke in the name
    * field and on each checkbox or combo action.
    */
   public final boolean applyStepFields() {
      if (stepList.findSelectedView() != null) {
         ProtocolStep step = stepList.findSelectedView().getItem();
         if (step == null) {
            return false;
         }

         step.setStepName(stepNameField.getText());

         // The condition is stored as two indexes. For example, with the checkbox ticked, the
         // third condition item chosen and "3" in the study combo, the match type is 2 and the
         // number of priors is 3. Unticked always stores match type -1 and 0 priors, and -1 is
         // what updateDetails reads as "no condition".
         if (conditionCheckBox.isSelected()) {
            step.setCondNumPriorsMatchType(conditionCombo.getSelectedIndex());
            step.setCondNumPriors(studyCombo.getSelectedIndex());
         } else {
            step.setCondNumPriorsMatchType(-1);
            step.setCondNumPriors(0);
         }
         return true;
      }
      return false;
   }

   /**
    * Copies the selected step into every detail control, or disables them all when nothing is
    * selected. It also repositions the border arrow first, so the arrow follows selection changes.
    */
   public final void updateDetails() {
      updateBorderPosition();

      if (stepList.findSelectedView() != null) {
         ProtocolStep step = stepList.findSelectedView().getItem();
         if (step == null) {
            return;
         }

         DocumentListener[] docListeners = null;
         ActionListener[] actionListeners = null;

         // Listeners are taken off while the controls are loaded. Otherwise setText and
         // setSelected would fire applyStepFields, which would write the previous step's combo
         // values into the newly selected step before the combos were updated.
         docListeners = SwingUtils.removeDocumentListeners(stepNameField);
         stepNameLabel.setEnabled(true);
         stepNameField.setEnabled(true);
         stepNameField.setText(step.getStepName());
         SwingUtils.restoreDocumentListeners(stepNameField, docListeners);

         actionListeners = SwingUtils.removeActionListeners(conditionCheckBox);
         conditionCheckBox.setEnabled(true);
         conditionCheckBox.setSelected(step.getCondNumPriorsMatchType() != -1);
         SwingUtils.restoreActionListeners(conditionCheckBox, actionListeners);

         // Without a condition, the combos are disabled but show fixed defaults (second condition
         // item, "0" studies). Ticking the box then starts from those values.
         if (step.getCondNumPriorsMatchType() == -1) {
            actionListeners = SwingUtils.removeActionListeners(conditionCombo);
            conditionCombo.setEnabled(false);
            conditionCombo.setSelectedIndex(1);
            SwingUtils.restoreActionListeners(conditionCombo, actionListeners);

            actionListeners = SwingUtils.removeActionListeners(studyCombo);
            studyCombo.setEnabled(false);
            studyCombo.setSelectedIndex(0);
            SwingUtils.restoreActionListeners(studyCombo, actionListeners);
         } else {
            actionListeners = SwingUtils.removeActionListeners(conditionCombo);
            conditionCombo.setEnabled(true);
            // The stored indexes are used directly as combo indexes. They must lie within the
            // three condition items and the five study items, or setSelectedIndex throws.
            conditionCombo.setSelectedIndex(step.getCondNumPriorsMatchType());
            SwingUtils.restoreActionListeners(conditionCombo, actionListeners);

            actionListeners = SwingUtils.removeActionListeners(studyCombo);
            studyCombo.setEnabled(true);
            studyCombo.setSelectedIndex(step.getCondNumPriors());
            SwingUtils.restoreActionListeners(studyCombo, actionListeners);
         }

         // Tabs 0 to 4 are the study tabs, in the same order as viewPanels, so tab i and panel i
         // always refer to the same study.
         for (int i = 0; i < viewPanels.length; i++) {
            viewTabs.setEnabledAt(i, true);
            viewPanels[i].setProtocol(step);
            viewPanels[i].refreshAll();
         }

         // The tab after the study tabs holds the associated-actions table.
         viewTabs.setEnabledAt(viewPanels.length, true);

         setEditingEnabled(true);
         // JTable rebuilds its columns when the model changes, so the preferred widths must be set
         // again after each setModel. This assumes the model has at least three columns.
         viewsTable.setModel(step.getAssociatedActionsTableModel());
         viewsTable.getColumnModel().getColumn(0).setPreferredWidth(180);
         viewsTable.getColumnModel().getColumn(1).setPreferredWidth(3 * SwingUtils.getButtonSize());
         viewsTable.getColumnModel().getColumn(2).setPreferredWidth(450);
      } else {
         disableDetails();

         for (int i = 0; i < viewPanels.length; i++) {
            viewPanels[i].setProtocol((ProtocolStep) null);
            viewPanels[i].refreshAll();
         }

         // A blank step is made only for its empty actions model, so the table keeps its columns
         // but shows no rows while nothing is selected.
         ProtocolStep s = new ProtocolStep();
         viewsTable.setModel(s.getAssociatedActionsTableModel());
         viewsTable.getColumnModel().getColumn(0).setPreferredWidth(180);
         viewsTable.getColumnModel().getColumn(1).setPreferredWidth(3 * SwingUtils.getButtonSize());
         viewsTable.getColumnModel().getColumn(2).setPreferredWidth(450);
      }
   }

   /**
    * Walks every step and, within each of the five studies, every index from getDevIndexes. It
    * fails on the first slot with no hanging view or with a null or empty view name. Before
    * warning, it brings the offending step and study tab into view, so the user lands on the slot
    * to fix.
    */
   private boolean validateViews() {
      if (protocol == null) {
         return false;
      }
      for (int i = 0; i < protocol.stepCount(); i++) {
         ProtocolStep step = protocol.getStep(i);
         for (int s = 0; s < 5; s++) {
            int[] devIndexes = step.getDevIndexes(s);
            for (int j = 0; j < devIndexes.length; j++) {
               HangingView hv = step.findHangView(s, devIndexes[j]);
               if ((hv == null) || (hv.getHangingViewName() == null) || (hv.getHangingViewName().isEmpty())) {
                  // Find the enclosing tabbed pane and make this panel active:
                  JideTabbedPane pane = ((JideTabbedPane) SwingUtilities.getAncestorOfClass(JideTabbedPane.class, this));
                  if (pane != null) {
                     // Tabs are matched by ancestry rather than identity because the tab component
                     // may be a wrapper around this panel.
                     for (int k = 0; k < pane.getComponentCount(); k++) {
                        if (SwingUtilities.isDescendingFrom(this, pane.getComponentAt(k))) {
                           pane.setSelectedComponent(pane.getComponentAt(k));
                           break;
                        }
                     }
                  }

                  selectStep(step);
                  viewTabs.setSelectedIndex(s);

                  SwingUtils.showInfoDialog(this, Messages.getPrimaryLogger().getMessage(
                        "hangingProtocolFrame.noViewSelectedForScreenWarn.msg"),
                        Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"),
                        2);
                  return false;
               }
            }
         }
      }
      return true;
   }

   /**
    * Fails on the first step, in protocol order, whose name is null or blank after trimming, or
    * whose name already belongs to another step. That step is selected before the warning appears.
    */
   private boolean validateStepNames() {
      if (protocol == null) {
         return false;
      }
      for (int i = 0; i < protocol.stepCount(); i++) {
         ProtocolStep step = protocol.getStep(i);
         if ((step.getStepName() == null) || (step.getStepName().trim().isEmpty())) {
            selectStep(step);

            SwingUtils.showInfoDialog(this, Messages.getPrimaryLogger().getMessage(
                  "hangingProtocolFrame.emptyStepNameWarn.msg"),
                  Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"),
                  2);
            return false;
         }

         // findStep returns some step with this name. A result other than the step itself means at
         // least two steps share the name; for example, two steps both named "Step 2" fail on
         // whichever one is reached first.
         ProtocolStep existing = protocol.findStep(step.getStepName());
         if ((existing != null) && (existing != step)) {
            selectStep(step);

            SwingUtils.showInfoDialog(this, Messages.getPrimaryLogger().getMessage(
                  "hangingProtocolFrame.duplicateStepNameWarn.msg"),
                  Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"),
                  2);
            return false;
         }
      }
      return true;
   }

   /**
    * Computes the arrow position as the horizontal centre of the selected label. For example, a
    * label at x = 120 with width 80 gives 160 in strip coordinates, which is then converted to
    * detailPanel coordinates. With no selection the pointer is set to -1, which hides the arrow
    * and greys the border.
    */
   public void updateBorderPosition() {
      if (stepList.findSelectedView() != null) {
         Point pos = stepList.findSelectedView().getLocation();
         pos.x += (stepList.findSelectedView().getWidth() / 2);
         // The conversion goes from the label's parent (the strip) to detailPanel, so the scroll
         // offset and the scroller's position are both taken into account.
         pos = SwingUtilities.convertPoint(stepList.findSelectedView().getParent(), pos, detailPanel);
         border.setPointerX(pos.x);
      } else {
         border.setPointerX(-1);
      }
      // The border's look changes without any change in the component's size, so the panel is
      // repainted explicitly.
      detailPanel.revalidate();
      detailPanel.repaint();
   }

   /**
    * Blanks the name without firing applyStepFields. It disables the condition controls, all five
    * study tabs, the actions tab and the actions editing controls. It does not touch the combo
    * selections.
    */
   private void disableDetails() {
      DocumentListener[] listeners = SwingUtils.removeDocumentListeners(stepNameField);
      stepNameLabel.setEnabled(false);
      stepNameField.setEnabled(false);
      stepNameField.setText("");
      conditionCheckBox.setEnabled(false);
      conditionCombo.setEnabled(false);
      studyCombo.setEnabled(false);
      SwingUtils.restoreDocumentListeners(stepNameField, listeners);

      // Disable per-study tabs
      for (int i = 0; i < viewPanels.length; i++) {
         viewTabs.setEnabledAt(i, false);
      }

      // Disable actions tab
      viewTabs.setEnabledAt(viewPanels.length, false);

      setEditingEnabled(false);
   }

   public HangingProtocol getProtocol() {
      return protocol;
   }

   public StepListPanel getStepList() {
      return stepList;
   }

   /**
    * Does nothing if the step has no label in the current strip, such as a step added before the
    * strip was rebuilt.
    */
   public void selectStep(ProtocolStep step) {
      DraggableItemLabel label = stepList.findView(step);
      if (label != null) {
         setSelectedView(label);
      }
   }

   /**
    * The single path for changing the selection. Passing null deselects everything and clears the
    * step from the view panels, although updateDetails then repeats the panel update from the new
    * selection.
    */
   public void setSelectedView(DraggableItemLabel label) {
      stepList.selectView(label);

      if (label != null) {
         for (int i = 0; i < viewPanels.length; i++) {
            viewPanels[i].setProtocol(label.getItem());
         }
      } else {
         for (int i = 0; i < viewPanels.length; i++) {
            viewPanels[i].setProtocol((ProtocolStep) null);
         }
      }

      updateDetails();
   }

   /**
    * Called by the strip's background click and after step removal; leaves the detail area
    * disabled.
    */
   public void clearSelection() {
      stepList.deselectAll();
      updateDetails();
   }

   public DraggableItemLabel getSelectedView() {
      return stepList.findSelectedView();
   }

   public DraggableItemLabel getLastView() {
      return stepList.findLastView();
   }

   /**
    * View-level and protocol-level changes need no refresh here; the per-study panels deal with
    * views.
    */
   @Override
   public void onProtocolChanged() {
   }

   @Override
   public void onViewAdded(ViewConfig view) {
   }

   @Override
   public void onViewRemoved(ViewConfig view) {
   }

   @Override
   public void onViewChanged(ViewConfig view) {
   }

   @Override
   public void onViewsCleared() {
   }

   /**
    * Every step event triggers a full rebuild and a default selection. This replaces the labels,
    * so a previously selected step stays selected only if the rebuilt strip keeps it selected.
    */
   @Override
   public void onStepAdded(ProtocolStep step) {
      selectDefaultStep();
   }

   @Override
   public void onStepRemoved(ProtocolStep step) {
      selectDefaultStep();
   }

   @Override
   public void onStepChanged(ProtocolStep step) {
      selectDefaultStep();
   }

   @Override
   public void onStepsCleared() {
      selectDefaultStep();
   }

   /**
    * The position of each item is its stored value: condition items map to match types 0 to 2, and
    * the study entries "0" to "4" map to a number of priors equal to their index.
    */
   private void populateComboBoxes() {
      conditionCombo.removeAllItems();
      conditionCombo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.stepCondLT"));
      conditionCombo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.stepCondET"));
      conditionCombo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.stepCondGT"));

      studyCombo.removeAllItems();
      studyCombo.addItem("0");
      studyCombo.addItem("1");
      studyCombo.addItem("2");
      studyCombo.addItem("3");
      studyCombo.addItem("4");
   }

   /**
    * Horizontal strip of DraggableItemLabel components that alternates spacers and step labels:
    * spacer, step, spacer, step, spacer and so on. Its component order is the step order.
    * Selection lives in the labels' own selected flags rather than in a field.
    */
   public class StepListPanel
         extends JPanel
         implements MouseListener {

      /**
       * Must be called once after construction and before use. An empty strip still has one
       * leading spacer, matching what rebuildSteps produces for zero steps.
       */
      public void init() {
         UIDefaults defaults = UIManager.getDefaults();
         setBackground(((Color) defaults.get("TextArea.background")));
         setBorder(null);
         FlowLayout layout = new FlowLayout();
         layout.setAlignment(FlowLayout.LEFT);
         layout.setHgap(0);
         setLayout(layout);

         // Add leading spacer
         DraggableItemLabel lbl = new DraggableItemLabel(null, true);
         lbl.initialize();
         add(lbl);

         addMouseListener(this);
      }

      /**
       * Replaces the protocol's step list with the steps in the strip's current order, so
       * reordering done in the strip becomes the protocol order. Spacers and labels without a step
       * are skipped, and the method always returns true.
       */
      public boolean commitSteps() {
         protocol.clearSteps();

         Component[] c = getComponents();
         for (int i = 0; i < c.length; i++) {
            if ((c[i] instanceof DraggableItemLabel) && (!((DraggableItemLabel) c[i]).isSpacer())) {
               if (((DraggableItemLabel) c[i]).getItem() == null) {
                  continue;
               }
               protocol.addStep(((DraggableItemLabel) c[i]).getItem());
            }
         }

         return true;
      }

      /**
       * Discards all labels and recreates them from the protocol. For example, 2 steps give 5
       * components: spacer, step 1, spacer, step 2, spacer. Any earlier selection flags disappear
       * with the old labels.
       */
      public void rebuildSteps() {
         removeAll();

         // Add leading spacer
         DraggableItemLabel lbl = new DraggableItemLabel(null, true);
         lbl.initialize();
         add(lbl);

         // Add all other steps
         for (int i = 0; i < protocol.stepCount(); i++) {
            lbl = new DraggableItemLabel(protocol.getStep(i), false);
            lbl.initialize();
            add(lbl);

            // Add corresponding spacer
            lbl = new DraggableItemLabel(null, true);
            lbl.initialize();
            add(lbl);
         }

         revalidate();
         repaint();
      }

      /**
       * Returns the first label, spacer or step, whose item matches key under the null-safe
       * comparison; null if none does.
       */
      private DraggableItemLabel findView(ProtocolStep key) {
         Component[] c = getComponents();
         for (int i = 0; i < c.length; i++) {
            if ((c[i] instanceof DraggableItemLabel)
                  && (ObjectUtil.equalsNullSafe(((DraggableItemLabel) c[i]).getItem(), key))) {
               return (DraggableItemLabel) c[i];
            }
         }
         return null;
      }

      /**
       * Clears every flag first, then marks itm only if it is one of this strip's components. A
       * null or foreign label leaves nothing selected, so at most one label is ever selected
       * through this path.
       */
      private void selectView(DraggableItemLabel itm) {
         deselectAll();

         Component[] c = getComponents();
         for (int i = 0; i < c.length; i++) {
            if ((c[i] instanceof DraggableItemLabel) && (c[i] == itm)) {
               itm.setSelected(true);
            }
         }
      }

      private void deselectAll() {
         Component[] c = getComponents();
         for (int i = 0; i < c.length; i++) {
            if (c[i] instanceof DraggableItemLabel) {
               ((DraggableItemLabel) c[i]).setSelected(false);
            }
         }
      }

      /**
       * Returns the first selected label in component order, or null.
       */
      private DraggableItemLabel findSelectedView() {
         Component[] c = getComponents();
         for (int i = 0; i < c.length; i++) {
            if ((c[i] instanceof DraggableItemLabel) && (((DraggableItemLabel) c[i]).isSelected())) {
               return (DraggableItemLabel) c[i];
            }
         }
         return null;
      }

      /**
       * Scans from the end and skips trailing spacers, so it returns the label of the last step in
       * the strip. With an empty strip it returns null.
       */
      private DraggableItemLabel findLastView() {
         Component[] c = getComponents();
         for (int i = (c.length - 1); i >= 0; i--) {
            if ((c[i] instanceof DraggableItemLabel) && (!((DraggableItemLabel) c[i]).isSpacer())) {
               return (DraggableItemLabel) c[i];
            }
         }
         return null;
      }

      /**
       * Clicks on the strip background drop the selection and disable the detail area.
       */
      @Override
      public void mouseClicked(MouseEvent e) {
         clearSelection();
      }

      @Override
      public void mousePressed(MouseEvent e) {
      }

      @Override
      public void mouseReleased(MouseEvent e) {
      }

      @Override
      public void mouseEntered(MouseEvent e) {
      }

      @Override
      public void mouseExited(MouseEvent e) {
      }
   }

   /**
    * Draws a one-pixel outline around detailPanel, a filled band across its top and, when a
    * pointer position is set, a triangle above the band pointing at the selected step.
    */
   public class PointerBorder
         extends AbstractBorder {

      /**
       * Horizontal position of the arrow tip in the bordered component's coordinates; a negative
       * value hides the arrow.
       */
      private int pointerX = -1;
      /**
       * Arrow height and half its base width. It is also the height of the top band, so the top
       * inset is twice this value.
       */
      private int arrowSize = 10;

      public void setPointerX(int pointerX) {
         this.pointerX = pointerX;
      }

      @Override
      public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
         Graphics2D g2 = ((Graphics2D) g);
         // The caller's colour is saved and restored at the end so later painting is not affected.
         Color clrBak = g2.getColor();

         if (pointerX >= 0) {
            g2.setColor(DraggableItemLabel.selectedColor);
         } else {
            g2.setColor(Color.GRAY);
         }

         // The band fills y+10 to y+20 for the default size, under the arrow and above the
         // content. The outline starts at the same top edge, so the arrow sits outside it.
         g2.fillRect(x, y + arrowSize, getWidth(), arrowSize);
         g2.drawRect(x, y + arrowSize, width - 1, height - arrowSize - 1);

         if (pointerX >= 0) {
            // For pointerX = 160 and the default size, the base runs from x+150 to x+170 at y+10
            // and the tip is at x+160, y.
            int[] aw = new int[]{x + pointerX - arrowSize, x + pointerX, x + pointerX + arrowSize};
            int[] ah = new int[]{y + arrowSize, y, y + arrowSize};
            g2.fillPolygon(aw, ah, aw.length);
         }

         g2.setColor(clrBak);
      }

      /**
       * Delegates to the two-argument form with a fresh Insets object so both versions report the
       * same sizes.
       */
      @Override
      public Insets getBorderInsets(Component c) {
         return getBorderInsets(c, new Insets(0, 0, 0, 0));
      }

      /**
       * A null insets argument is replaced with a new object. The top inset of 20 for the default
       * size reserves room for the arrow and the band; the other sides fit the one-pixel outline.
       */
      @Override
      public Insets getBorderInsets(Component c, Insets insets) {
         if (insets == null) {
            insets = new Insets(0, 0, 0, 0);
         }
         insets.left = 1;
         insets.top = arrowSize * 2;
         insets.right = 1;
         insets.bottom = 1;

         return insets;
      }
   }

   /**
    * Creates and wires every control, then lays out three areas. The first is the actions table
    * panel, shown as the last tab. The second is detailPanel, with the name row, the condition row
    * and the tabs. The third is the outer panel: label, strip with step buttons, and the detail
    * panel below. The action buttons forward to the handler methods at the end of the class.
    */
   private void initComponents() {
      tablePanel = new JPanel();
      tableScrollPane = new JScrollPane();
      viewsTable = new JTable();
      addButton = new JButton();
      modifyButton = new JButton();
      removeButton = new JButton();
      removeAllButton = new JButton();
      moveUpButton = new JButton();
      moveDownButton = new JButton();
      duplicateButton = new JButton();
      stepsLabel = new JLabel();
      stepListHolder = new JPanel();
      addStepButton = new JideButton();
      duplicateStepButton = new JideButton();
      removeStepButton = new JideButton();
      removeAllStepsButton = new JideButton();
      detailPanel = new JPanel();
      stepNameLabel = new JLabel();
      stepNameField = new JTextField();
      viewTabs = new JideTabbedPane();
      conditionCheckBox = new JCheckBox();
      conditionCombo = new JComboBox<Object>();
      studyCombo = new JComboBox<Object>();
      // Single selection keeps getSelectedRow meaningful for the edit, remove, move and duplicate
      // handlers.
      viewsTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
      viewsTable.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent evt) {
            onTableClick(evt);
         }
      });
      tableScrollPane.setViewportView(viewsTable);
      SwingUtils.styleTable(viewsTable);
      addButton.setText(Messages.getPrimaryLogger().getMessage("generic.add"));
      addButton.setMargin(new java.awt.Insets(2, 6, 2, 6));
      // The same icon objects are also used on the step buttons further down, so their size is set
      // to the same value each time.
      addIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
      addButton.setIcon(addIcon);
      addButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            onAddView(evt);
         }
      });
      modifyButton.setText(Messages.getPrimaryLogger().getMessage("generic.modify"));
      modifyButton.setMargin(new java.awt.Insets(2, 6, 2, 6));
      editIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
      modifyButton.setIcon(editIcon);
      modifyButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            onEditView(evt);
         }
      });
      removeButton.setText(Messages.getPrimaryLogger().getMessage("generic.remove"));
      removeButton.setMargin(new java.awt.Insets(2, 6, 2, 6));
      removeIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
      removeButton.setIcon(removeIcon);
      removeButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            onRemoveView(evt);
         }
      });
      removeAllButton.setText(Messages.getPrimaryLogger().getMessage("generic.removeAll"));
      removeAllButton.setMargin(new java.awt.Insets(2, 6, 2, 6));
      removeAllIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
      removeAllButton.setIcon(removeAllIcon);
      removeAllButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            onRemoveAllViews(evt);
         }
      });
      moveUpButton.setToolTipText(Messages.getPrimaryLogger().getMessage("generic.moveUp"));
      moveUpButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
      moveUpButton.setMargin(new java.awt.Insets(2, 6, 2, 6));
      upIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
      moveUpButton.setIcon(upIcon);
      moveUpButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            onMoveViewUp(evt);
         }
      });
      moveDownButton.setToolTipText(Messages.getPrimaryLogger().getMessage("generic.moveDown"));
      moveDownButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
      moveDownButton.setMargin(new java.awt.Insets(2, 6, 2, 6));
      downIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
      moveDownButton.setIcon(downIcon);
      moveDownButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            onMoveViewDown(evt);
         }
      });
      duplicateButton.setText(Messages.getPrimaryLogger().getMessage("generic.duplicate"));
      duplicateButton.setMargin(new java.awt.Insets(2, 6, 2, 6));
      duplicateIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
      duplicateButton.setIcon(duplicateIcon);
      duplicateButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            onDuplicateView(evt);
         }
      });
      GroupLayout tablePanelLayout = new GroupLayout(tablePanel);
      tablePanel.setLayout(tablePanelLayout);
      tablePanelLayout.setHorizontalGroup(tablePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(tablePanelLayout.createSequentialGroup()
                  .addContainerGap()
                  .addGroup(tablePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, tablePanelLayout.createSequentialGroup()
                              .addComponent(tableScrollPane)
                              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                              .addGroup(tablePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(moveUpButton)
                                    .addComponent(moveDownButton, GroupLayout.Alignment.TRAILING)))
                        .addGroup(tablePanelLayout.createSequentialGroup()
                              .addGroup(tablePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addGroup(tablePanelLayout.createSequentialGroup()
                                          .addComponent(removeButton)
                                          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                          .addComponent(removeAllButton))
                                    .addGroup(tablePanelLayout.createSequentialGroup()
                                          .addComponent(addButton)
                                          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                          .addComponent(modifyButton)
                                          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                          .addComponent(duplicateButton)))
                              .addGap(0, 0, Short.MAX_VALUE)))
                  .addContainerGap()));
      // Linked sizes give the five action buttons, and separately the two move buttons, equal
      // widths and heights.
      tablePanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {addButton, duplicateButton, modifyButton, removeAllButton, removeButton});
      tablePanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {moveDownButton, moveUpButton});
      tablePanelLayout.setVerticalGroup(tablePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(tablePanelLayout.createSequentialGroup()
                  .addContainerGap()
                  .addGroup(tablePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(tablePanelLayout.createSequentialGroup()
                              .addComponent(moveUpButton)
                              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                              .addComponent(moveDownButton)
                              .addGap(0, 0, Short.MAX_VALUE))
                        .addComponent(tableScrollPane, GroupLayout.DEFAULT_SIZE, 333, Short.MAX_VALUE))
                  .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                  .addGroup(tablePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(addButton)
                        .addComponent(modifyButton)
                        .addComponent(duplicateButton))
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addGroup(tablePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(removeButton)
                        .addComponent(removeAllButton))
                  .addContainerGap()));
      tablePanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {addButton, duplicateButton, modifyButton, removeAllButton, removeButton});
      tablePanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {moveDownButton, moveUpButton});
      stepsLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.hangingSteps"));
      stepListHolder.setLayout(new BorderLayout());
      UIDefaults defaults = UIManager.getDefaults();
      stepListHolder.setBackground((Color) (defaults.get("TextArea.background")));
      stepListHolder.setBorder((Border) (defaults.get("TextArea.border")));
      addStepButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.addHangingStep"));
      addStepButton.setFocusPainted(false);
      addIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
      addStepButton.setIcon(addIcon);
      addStepButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            onAddStep(evt);
         }
      });
      duplicateStepButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.duplicateHangingStep"));
      duplicateStepButton.setFocusPainted(false);
      duplicateIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
      duplicateStepButton.setIcon(duplicateIcon);
      duplicateStepButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            onDuplicateStep(evt);
         }
      });
      removeStepButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.remHangingStep"));
      removeStepButton.setFocusPainted(false);
      removeIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
      removeStepButton.setIcon(removeIcon);
      removeStepButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            onRemoveStep(evt);
         }
      });
      removeAllStepsButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.remAllHangingSteps"));
      removeAllStepsButton.setFocusPainted(false);
      removeAllIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
      removeAllStepsButton.setIcon(removeAllIcon);
      removeAllStepsButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            onRemoveAllSteps(evt);
         }
      });
      stepNameLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.hangingStep"));
      // Every edit to the name is applied immediately to the selected step, so there is no
      // separate commit for names; updateDetails and disableDetails mute this listener while they
      // load the field.
      stepNameField.getDocument().addDocumentListener(new DocumentListener() {

         @Override
         public void insertUpdate(DocumentEvent e) {
            applyStepFields();
         }

         @Override
         public void removeUpdate(DocumentEvent e) {
            applyStepFields();
         }

         @Override
         public void changedUpdate(DocumentEvent e) {
            applyStepFields();
         }
      });
      viewTabs.setTabColorProvider(new ImageTabColorProvider(viewTabs));
      conditionCheckBox.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.stepCond"));
      conditionCheckBox.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            onConditionToggled(evt);
         }
      });
      conditionCombo.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            onConditionChanged(evt);
         }
      });
      studyCombo.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            onStudyChanged(evt);
         }
      });
      GroupLayout detailPanelLayout = new GroupLayout(detailPanel);
      detailPanel.setLayout(detailPanelLayout);
      detailPanelLayout.setHorizontalGroup(detailPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(detailPanelLayout.createSequentialGroup()
                  .addContainerGap()
                  .addGroup(detailPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(detailPanelLayout.createSequentialGroup()
                              .addComponent(conditionCheckBox)
                              .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                              .addComponent(conditionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                              .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                              .addComponent(studyCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                              .addGap(0, 0, Short.MAX_VALUE))
                        .addComponent(viewTabs, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(detailPanelLayout.createSequentialGroup()
                              .addComponent(stepNameLabel)
                              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                              .addComponent(stepNameField, GroupLayout.DEFAULT_SIZE, 529, Short.MAX_VALUE)))
                  .addContainerGap()));
      detailPanelLayout.setVerticalGroup(detailPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(detailPanelLayout.createSequentialGroup()
                  .addContainerGap()
                  .addGroup(detailPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(stepNameLabel)
                        .addComponent(stepNameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addGroup(detailPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(conditionCheckBox)
                        .addComponent(conditionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(studyCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                  .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                  .addComponent(viewTabs, GroupLayout.DEFAULT_SIZE, 330, Short.MAX_VALUE)
                  .addContainerGap()));
      // Study tab i displays panel i. The disabled icon is set to the same image so disabled tabs
      // keep their icon.
      for (int i = 0; i < viewPanels.length; i++) {
         viewTabs.addTab(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.whichStudy." + i),
               PatientStudyTable.studyIcon, viewPanels[i]);
         viewTabs.setDisabledIconAt(i, PatientStudyTable.studyIcon);
      }
      actionIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
      // Appended after the study tabs, so its index is viewPanels.length; updateDetails and
      // disableDetails rely on that index.
      viewTabs.addTab(Messages.getPrimaryLogger().getMessage("associatedActions.heading"), actionIcon, tablePanel);
      viewTabs.setDisabledIconAt(viewTabs.getTabCount() - 1, actionIcon);
      // The strip holder stretches horizontally with the four step buttons at its right, and the
      // detail panel takes the remaining height.
      GroupLayout layout = new GroupLayout(this);
      this.setLayout(layout);
      layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                  .addContainerGap()
                  .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(detailPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                              .addComponent(stepListHolder, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                              .addComponent(addStepButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                              .addGap(2, 2, 2)
                              .addComponent(duplicateStepButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                              .addGap(2, 2, 2)
                              .addComponent(removeStepButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                              .addGap(2, 2, 2)
                              .addComponent(removeAllStepsButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGroup(layout.createSequentialGroup()
                              .addComponent(stepsLabel)
                              .addGap(0, 0, Short.MAX_VALUE)))
                  .addContainerGap()));
      layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                  .addContainerGap()
                  .addComponent(stepsLabel)
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                              .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(removeAllStepsButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(removeStepButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(addStepButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(stepListHolder, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                              .addComponent(detailPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGroup(layout.createSequentialGroup()
                              .addComponent(duplicateStepButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                              .addGap(0, 0, Short.MAX_VALUE)))
                  .addContainerGap()));
   }

   /**
    * Appends a new step and then selects the last label in the strip. The strip holds the new step
    * only if the onStepAdded listener has already rebuilt it, which requires attachListener to
    * have been called.
    */
   private void onAddStep(ActionEvent evt) {
      ProtocolStep step = new ProtocolStep();
      // Numbered from the current count, so a protocol with 2 steps gives "Step 3". The name is
      // not checked here; validateStepNames reports any duplicate.
      step.setStepName("Step " + (protocol.stepCount() + 1));
      protocol.addStep(step);

      DraggableItemLabel last = getLastView();
      if (last != null) {
         setSelectedView(last);
      }
   }

   /**
    * Removes the selected step, if any, and always clears the selection, leaving the detail area
    * disabled.
    */
   private void onRemoveStep(ActionEvent evt) {
      DraggableItemLabel last = stepList.findSelectedView();
      if (last != null) {
         protocol.removeStep(last.getItem());
      }
      clearSelection();
   }

   private void onRemoveAllSteps(ActionEvent evt) {
      protocol.clearSteps();
      clearSelection();
   }

   /**
    * Applies first, so the step immediately gets -1 and 0, or the combo values, and then enables
    * the combos to match the checkbox.
    */
   private void onConditionToggled(ActionEvent evt) {
      applyStepFields();

      studyCombo.setEnabled(conditionCheckBox.isSelected());
      conditionCombo.setEnabled(conditionCheckBox.isSelected());
   }

   private void onConditionChanged(ActionEvent evt) {
      applyStepFields();
   }

   private void onStudyChanged(ActionEvent evt) {
      applyStepFields();
   }

   /**
    * Adds a copy of the selected step under a name that no existing step uses, then selects the
    * last label, which is the copy if the listener rebuilt the strip.
    */
   private void onDuplicateStep(ActionEvent evt) {
      DraggableItemLabel last = getSelectedView();
      if (last != null) {
         ProtocolStep step = last.getItem();
         ProtocolStep copy = step.copy();
         // The first candidate is "<name> - Copy"; if that name is taken, the loop tries "<name> -
         // Copy 2", then "<name> - Copy 3", and so on, stopping at the first name findStep does
         // not find.
         String s = step.getStepName() + " - Copy";
         int i = 0;
         while (protocol.findStep(s) != null) {
            i++;
            s = step.getStepName() + " - Copy " + (i + 1);
         }
         copy.setStepName(s);
         protocol.addStep(copy);

         last = getLastView();
         if (last != null) {
            setSelectedView(last);
         }
      }
   }

   /**
    * A double click on a row opens the same editor as the modify button.
    */
   private void onTableClick(MouseEvent evt) {
      if (evt.getClickCount() == 2) {
         onEditView(null);
      }
   }

   /**
    * Starts a new action from a fixed default id at level 0. The dialog is shown once, and only a
    * result of 0 adds the action to the selected step. The dialog owner is cast to Dialog, so this
    * panel must be hosted inside a Dialog window.
    */
   private void onAddView(ActionEvent evt) {
      ActionConfig target = new ActionConfig();
      target.setActionLevel(0);
      target.setActionId("imageToolAssocToLeftMouseBtn");
      ActionAssociationDialog dlg = new ActionAssociationDialog(
            (Dialog) SwingUtilities.getWindowAncestor(HangingProtocolPanel2.this),
            true, target);
      boolean ok = false;

      // When the result is 0, ok is set and the loop ends. Any other result fails the loop
      // condition, so the step is left unchanged.
      do {
         dlg.setVisible(true);
         if (dlg.getResult() == 0) {
            ok = true;

            if (stepList.findSelectedView() != null) {
               ProtocolStep step = stepList.findSelectedView().getItem();
               if (step == null) {
                  return;
               }

               step.addAssociatedAction(target);
            }
         }
      } while (!ok && (dlg.getResult() == 0));
   }

   /**
    * Needs a selected table row and a selected step. The row index is used directly as the
    * action's position in the step.
    */
   private void onEditView(ActionEvent evt) {
      int row = viewsTable.getSelectedRow();

      if ((row >= 0) && (stepList.findSelectedView() != null)) {
         ProtocolStep step = stepList.findSelectedView().getItem();
         if (step == null) {
            return;
         }

         ActionConfig target = step.getAssociatedAction(row);

         if (target != null) {
            // The dialog edits a copy, so cancelling leaves the stored action untouched; a result
            // of 0 replaces the action at the same row.
            ActionConfig targetC = target.copy();

            ActionAssociationDialog dlg = new ActionAssociationDialog(
                  (Dialog) SwingUtilities.getWindowAncestor(HangingProtocolPanel2.this),
                  true, targetC);
            dlg.setVisible(true);
            if (dlg.getResult() == 0) {
               step.setAssociatedAction(targetC, row);
            }
         }
      }
   }

   /**
    * Removes the action at the selected row of the selected step; with no row selected, nothing
    * happens.
    */
   private void onRemoveView(ActionEvent evt) {
      int row = viewsTable.getSelectedRow();

      if ((row >= 0) && (stepList.findSelectedView() != null)) {
         ProtocolStep step = stepList.findSelectedView().getItem();
         if (step == null) {
            return;
         }

         step.removeAssociatedAction(row);
      }
   }

   /**
    * Clears every associated action of the selected step without asking for confirmation.
    */
   private void onRemoveAllViews(ActionEvent evt) {
      if (stepList.findSelectedView() != null) {
         ProtocolStep step = stepList.findSelectedView().getItem();
         if (step == null) {
            return;
         }

         step.clearAssociatedActions();
      }
   }

   /**
    * Swaps the selected row with the one above and moves the table selection with it. For example,
    * row 3 is swapped with row 2 and row 2 becomes selected; row 0 and "no selection" (-1) are
    * ignored.
    */
   private void onMoveViewUp(ActionEvent evt) {
      if (stepList.findSelectedView() != null) {
         ProtocolStep step = stepList.findSelectedView().getItem();
         if (step == null) {
            return;
         }

         int row = viewsTable.getSelectedRow();

         if (row > 0) {
            ActionConfig target = step.getAssociatedAction(row);
            ActionConfig target2 = step.getAssociatedAction(row - 1);
            step.setAssociatedAction(target, row - 1);
            step.setAssociatedAction(target2, row);
            viewsTable.getSelectionModel().setSelectionInterval(row - 1, row - 1);
         }
      }
   }

   /**
    * Mirror of moving up. With 4 actions, row 3 is the last and is ignored, while row 2 swaps with
    * row 3 and row 3 becomes selected.
    */
   private void onMoveViewDown(ActionEvent evt) {
      if (stepList.findSelectedView() != null) {
         ProtocolStep step = stepList.findSelectedView().getItem();
         if (step == null) {
            return;
         }

         int row = viewsTable.getSelectedRow();

         if ((row >= 0) && (row < (step.getAssociatedActionCount() - 1))) {
            ActionConfig target = step.getAssociatedAction(row);
            ActionConfig target2 = step.getAssociatedAction(row + 1);
            step.setAssociatedAction(target, row + 1);
            step.setAssociatedAction(target2, row);
            viewsTable.getSelectionModel().setSelectionInterval(row + 1, row + 1);
         }
      }
   }

   /**
    * Appends a copy of the selected row's action to the end of the list instead of inserting it
    * next to the original.
    */
   private void onDuplicateView(ActionEvent evt) {
      int row = viewsTable.getSelectedRow();

      if ((row >= 0) && (stepList.findSelectedView() != null)) {
         ProtocolStep step = stepList.findSelectedView().getItem();
         if (step == null) {
            return;
         }

         ActionConfig target = step.getAssociatedAction(row);

         if (target != null) {
            step.addAssociatedAction(target.copy());
         }
      }
   }
   /**
    * Controls created in initComponents; they are null until the constructor has called it.
    */
   private JButton addButton;
   private JideButton addStepButton;
   private JButton duplicateButton;
   private JideButton duplicateStepButton;
   private JLabel stepNameLabel;
   private JTextField stepNameField;
   private JCheckBox conditionCheckBox;
   private JComboBox<Object> conditionCombo;
   private JComboBox<Object> studyCombo;
   private JPanel detailPanel;
   private JButton modifyButton;
   private JButton moveDownButton;
   private JButton moveUpButton;
   private JButton removeAllButton;
   private JideButton removeAllStepsButton;
   private JButton removeButton;
   private JideButton removeStepButton;
   private JPanel stepListHolder;
   private JLabel stepsLabel;
   private JScrollPane tableScrollPane;
   private JPanel tablePanel;
   private JTable viewsTable;
   private JideTabbedPane viewTabs;
}
