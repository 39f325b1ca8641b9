/*
 * Edits which stored views one protocol step hangs on up to five screens for a single view index,
 * kept in step with a shared view store. refreshAll reads the step into the widgets. Check box
 * toggles and combo changes write back through saveScreenChecks and saveViews, which clear the
 * step's hang views for viewIndex and rebuild them from the visible rows. Add and edit open
 * HangingProtocolDialog2 with this panel as callback, so results come back through addView and
 * replaceView. Programmatic selection changes are wrapped in removing and restoring action
 * listeners, so they start no save of their own.
 */
package app.viewer;

import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Implements HangingProtocolListener to hear view-store events and
 * HangingProtocolDialog2.ViewSaveCallback to receive dialog results. The constructor registers the
 * listener and detach removes it.
 */
public class HangingProtocolPanel extends javax.swing.JPanel implements HangingProtocolListener, HangingProtocolDialog2.ViewSaveCallback {

        /**
         * viewer and context are only handed on to HangingProtocolDialog2 when a row's add or edit
         * button opens the dialog.
         */
        private ImageViewer viewer = null;
        private ViewerFrame context = null;
        /**
         * Shared store of view definitions. It supplies the items of every view combo, receives
         * added, duplicated and removed views, and is the object this panel registers with for
         * view events.
         */
        private HangingProtocol viewStore = null;
        /**
         * Step whose device indexes and hang views for viewIndex this panel reads and writes.
         * While null, the screen check boxes are disabled and unticked, loadViews does nothing and
         * saveScreenChecks returns false.
         */
        private ProtocolStep protocol = null;
        /**
         * Passed to every protocol call that reads or writes device indexes or hang views, so it
         * selects which part of the step this panel edits.
         */
        private int viewIndex = 0;
        /**
         * Original view taken from a combo by editView. The dialog works on a copy, and
         * replaceView copies the accepted result into this object, so every combo that holds it
         * shows the change.
         */
        private ViewConfig selectedView = null;
        /**
         * Combo of the row whose add or edit button opened the last dialog. addView selects the
         * newly stored view in it, so the new view lands on the row that asked for it.
         */
        private JComboBox pendingCombo = null;

        /**
         * The icons are static, so all panels and all five rows share one instance of each icon,
         * and the static block below sizes them only once.
         */
        private static final SVGIcon addIcon = SwingUtils.loadSvgIcon("Add.svg");
        private static final SVGIcon duplicateIcon = SwingUtils.loadSvgIcon("Duplicate.svg");
        private static final SVGIcon removeIcon = SwingUtils.loadSvgIcon("Remove.svg");
        private static final SVGIcon editIcon = SwingUtils.loadSvgIcon("Edit.svg");

        static {
            // All icons get one square size taken from SwingUtils, so every row's buttons line up.
            Dimension buttonSize = new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize());
            addIcon.setPreferredSize(buttonSize);
            duplicateIcon.setPreferredSize(buttonSize);
            removeIcon.setPreferredSize(buttonSize);
            editIcon.setPreferredSize(buttonSize);
        }
        
        /** Creates new form HangingProtocolPanel */
        public HangingProtocolPanel(ImageViewer viewer, ViewerFrame context, HangingProtocol viewStore, ProtocolStep protocol, int viewIndex) {
                this.viewer = viewer;
                this.context = context;
                this.viewStore = viewStore;
                this.protocol = protocol;
                this.viewIndex = viewIndex;
                
                // Widgets are built before the panel registers with the store, so a view event
                // that arrives right after registration finds the combos already created. The
                // combos start empty and the boxes unticked until a caller runs refreshAll.
                initComponents();

                // From here on the store holds a reference to this panel, and view events reach
                // scheduleRefresh, until detach is called.
                this.viewStore.addListener(this);
        }

        /**
         * Undoes the constructor's registration. Call it when the panel is discarded, or the store
         * keeps this panel as a listener.
         */
        public void detach() {
                viewStore.removeListener(this);
        }
        
        /**
         * Stores a new step only when it differs according to ObjectUtil.equalsNullSafe. No widget
         * is reloaded here, so a caller must follow with refreshAll for the screen boxes and rows
         * to show the new step.
         */
        public void setProtocol(ProtocolStep protocol) {
                if (!ObjectUtil.equalsNullSafe(this.protocol, protocol)) {
                        this.protocol = protocol;
                }
        }

        /**
         * Protocol and step events need no action here. The panel edits a single step that is set
         * through the constructor or setProtocol.
         */
        @Override
        public void onProtocolChanged() {
        }

        /**
         * Each of the four view events rebuilds the five combo lists through scheduleRefresh.
         * Selections are not reloaded from the step, so a choice the user has already made stays
         * in place.
         */
        @Override
        public void onViewAdded(ViewConfig view) {
                scheduleRefresh();
        }

        @Override
        public void onViewRemoved(ViewConfig view) {
                scheduleRefresh();
        }

        @Override
        public void onViewChanged(ViewConfig view) {
                scheduleRefresh();
        }

        @Override
        public void onViewsCleared() {
                scheduleRefresh();
        }
        
        /**
         * Step-level events are ignored. Only the store's views feed this panel's lists, and the
         * step itself is replaced only through setProtocol.
         */
        @Override
        public void onStepAdded(ProtocolStep step) {
        }

        @Override
        public void onStepRemoved(ProtocolStep step) {
        }

        @Override
        public void onStepChanged(ProtocolStep step) {
        }
        
        @Override
        public void onStepsCleared() {
        }

        /**
         * Dialog callback for a new view. If the name is already in the store, it returns false
         * and changes nothing. Otherwise the view is stored, selected in the combo that opened the
         * dialog, and the step is rewritten by saveViews.
         */
        @Override
        public boolean addView(ViewConfig view) {
                boolean ok = true;
                // Names are the key: findView by name decides duplicates, and hang views later
                // refer to stored views only by their name.
                if (viewStore.findView(view.getViewName()) != null) {
                        ok = false;
                } else {
                        ok = true;
                        viewStore.addView(view);

                        // pendingCombo stays null until a row's add or edit button has opened a
                        // dialog. Listeners are lifted so that selecting the new view does not
                        // start a save of its own before the explicit saveViews below.
                        if (pendingCombo != null) {
                                ActionListener[] listeners = SwingUtils.removeActionListeners(pendingCombo);
                                pendingCombo.setSelectedItem(view);
                                SwingUtils.restoreActionListeners(pendingCombo, listeners);
                        }
                }

                // Saving happens only on success, so a rejected name leaves the step's hang views
                // as they were.
                if (ok)
                    saveViews();
                return ok; 
        }
        
        /**
         * Dialog callback after an edit. It returns false when the edited view's name is already
         * in the store and differs from newName. Otherwise the dialog's values are copied into
         * selectedView, so it needs editView to have set that field. Example: a stored view named
         * B, an edited view named B and newName A gives false; with newName B the copy goes ahead.
         */
        @Override
        public boolean replaceView(ViewConfig view, String newName) {
                boolean ok = true;
                if (viewStore.findView(view.getViewName()) != null && !view.getViewName().equals(newName)) {
                        ok = false;
                } else {
                        ok = true;
                        // copyFrom changes the object the combos already hold, so no combo item
                        // has to be replaced for the new values to show.
                        selectedView.copyFrom(view);
                }
                
                // Hang views hold view names, not objects, so when the names differ the step is
                // told through renameHangView, with newName first and the edited view's name
                // second.
                if (ok && !view.getViewName().equals(newName))
                    protocol.renameHangView(newName, view.getViewName());
                return ok; 
        }
        
        /**
         * Order matters. updateScreenChecks ticks the boxes, updateRowVisibility reads those ticks
         * to show rows, and refreshCombos fills the lists from the store. loadViews then selects
         * the step's views, which only takes effect once the lists contain those same objects.
         */
        public final void refreshAll() {
                updateScreenChecks();
                updateRowVisibility();
                
                refreshCombos();
                loadViews();
        }
        
        /**
         * Sets the five screen boxes from the step's device indexes for viewIndex. A box is shown
         * only if its index is below the screen count and ClientSettings reports an imaging window
         * config for it. It is ticked only if the index is also listed. Example: two screens,
         * configs for both, and device indexes {0, 3} tick box 1, leave box 2 unticked and hide
         * boxes 3 to 5.
         */
        private void updateScreenChecks() {
                if (protocol != null) {
                        hangOnScreensLabel.setEnabled(true);
                        // Device indexes are the zero-based screen positions that saveScreenChecks
                        // writes, so box i matches index i.
                        int[] devIndexes = protocol.getDevIndexes(viewIndex);
                        int screenCount = SwingUtils.getScreenCount();
                        // Array position maps each box to device index 0 to 4, and the loop bound
                        // of 5 must match this array's length.
                        JCheckBox[] checks = new JCheckBox[]{screen1CheckBox, screen2CheckBox, screen3CheckBox, screen4CheckBox, screen5CheckBox};
                        for (int i = 0; i < 5; ++i) {
                                boolean found = false;
                                // A null device index array is treated as no screen listed, so
                                // every box ends up unticked.
                                for (int j = 0; devIndexes != null && j < devIndexes.length; ++j) {
                                        if (devIndexes[j] == i) {
                                                found = true;
                                                break;
                                        }
                                }

                                // ClientSettings is asked once per screen index, in both branches,
                                // so a screen without a window config stays hidden whether or not
                                // a step is set.
                                boolean enable = ClientSettings.getInstance().hasImagingWindowConfig(i);
                                ActionListener[] listeners = SwingUtils.removeActionListeners(checks[i]);
                                // Boxes are enabled again here because the branch for a null step
                                // disables them.
                                checks[i].setEnabled(true);
                                // A hidden box is also unticked. updateRowVisibility looks only at
                                // the tick, so this keeps a row from showing for a screen that
                                // cannot be chosen.
                                checks[i].setSelected(i < screenCount && enable && found);
                                checks[i].setVisible(i < screenCount && enable);
                                SwingUtils.restoreActionListeners(checks[i], listeners);
                        }
                } else {
                        // Without a step, every box is disabled and unticked, which makes
                        // updateRowVisibility hide all five rows. Box visibility still follows the
                        // screen count and window configs.
                        hangOnScreensLabel.setEnabled(false);
                        int screenCount = SwingUtils.getScreenCount();
                        JCheckBox[] checks = new JCheckBox[]{screen1CheckBox, screen2CheckBox, screen3CheckBox, screen4CheckBox, screen5CheckBox};
                        for (int i = 0; i < 5; ++i) {
                                boolean enable = ClientSettings.getInstance().hasImagingWindowConfig(i);
                                ActionListener[] listeners = SwingUtils.removeActionListeners(checks[i]);
                                checks[i].setEnabled(false);
                                checks[i].setSelected(false);
                                checks[i].setVisible(i < screenCount && enable);
                                SwingUtils.restoreActionListeners(checks[i], listeners);
                        }
                }
        }
        
        /**
         * Shows or hides each screen's row, twelve widgets, from that screen's tick. GroupLayout
         * skips invisible components by default, so hidden rows take no space. saveViews relies on
         * this visibility to decide which rows are written to the step, so this must run before
         * any save that follows a tick change.
         */
        public void updateRowVisibility() {
                boolean visible;
                
                // Only isSelected is read, not box visibility, so a hidden but ticked box would
                // still show its row. updateScreenChecks unticks hidden boxes to keep the two in
                // line.
                visible = screen1CheckBox.isSelected();
                screen1PreLabel.setVisible(visible);
                screen1NumberLabel.setVisible(visible);
                screen1PostLabel.setVisible(visible);
                screen1ViewCombo.setVisible(visible);
                screen1AddButton.setVisible(visible);
                screen1DuplicateButton.setVisible(visible);
                screen1RemoveButton.setVisible(visible);
                screen1EditButton.setVisible(visible);
                screen1DockSideLabel.setVisible(visible);
                screen1DockSideCombo.setVisible(visible);
                screen1DockIndexLabel.setVisible(visible);
                screen1DockIndexCombo.setVisible(visible);
        
                visible = screen2CheckBox.isSelected();
                screen2PreLabel.setVisible(visible);
                screen2NumberLabel.setVisible(visible);
                screen2PostLabel.setVisible(visible);
                screen2ViewCombo.setVisible(visible);
                screen2AddButton.setVisible(visible);
                screen2DuplicateButton.setVisible(visible);
                screen2RemoveButton.setVisible(visible);
                screen2EditButton.setVisible(visible);
                screen2DockSideLabel.setVisible(visible);
                screen2DockSideCombo.setVisible(visible);
                screen2DockIndexLabel.setVisible(visible);
                screen2DockIndexCombo.setVisible(visible);
        
                visible = screen3CheckBox.isSelected();
                screen3PreLabel.setVisible(visible);
                screen3NumberLabel.setVisible(visible);
                screen3PostLabel.setVisible(visible);
                screen3ViewCombo.setVisible(visible);
                screen3AddButton.setVisible(visible);
                screen3DuplicateButton.setVisible(visible);
                screen3RemoveButton.setVisible(visible);
                screen3EditButton.setVisible(visible);
                screen3DockSideLabel.setVisible(visible);
                screen3DockSideCombo.setVisible(visible);
                screen3DockIndexLabel.setVisible(visible);
                screen3DockIndexCombo.setVisible(visible);

                visible = screen4CheckBox.isSelected();
                screen4PreLabel.setVisible(visible);
                screen4NumberLabel.setVisible(visible);
                screen4PostLabel.setVisible(visible);
                screen4ViewCombo.setVisible(visible);
                screen4AddButton.setVisible(visible);
                screen4DuplicateButton.setVisible(visible);
                screen4RemoveButton.setVisible(visible);
                screen4EditButton.setVisible(visible);
                screen4DockSideLabel.setVisible(visible);
                screen4DockSideCombo.setVisible(visible);
                screen4DockIndexLabel.setVisible(visible);
                screen4DockIndexCombo.setVisible(visible);

                visible = screen5CheckBox.isSelected();
                screen5PreLabel.setVisible(visible);
                screen5NumberLabel.setVisible(visible);
                screen5PostLabel.setVisible(visible);
                screen5ViewCombo.setVisible(visible);
                screen5AddButton.setVisible(visible);
                screen5DuplicateButton.setVisible(visible);
                screen5RemoveButton.setVisible(visible);
                screen5EditButton.setVisible(visible);
                screen5DockSideLabel.setVisible(visible);
                screen5DockSideCombo.setVisible(visible);
                screen5DockIndexLabel.setVisible(visible);
                screen5DockIndexCombo.setVisible(visible);
                
                // The enclosing HangingProtocolPanel2, if any, is revalidated and repainted so its
                // layout takes in rows that appeared or vanished. A null result means the panel is
                // not inside one, and nothing more is done.
                HangingProtocolPanel2 parent = (HangingProtocolPanel2)SwingUtilities.getAncestorOfClass(HangingProtocolPanel2.class, this);
                if (parent != null) {
                        parent.revalidate();
                        parent.repaint();
                }
        }
        
        /**
         * View-store events can come from outside the event thread. The combo rebuild is therefore
         * routed through SwingUtils.runOnEventThread. Only the lists are refreshed; the selections
         * loaded from the protocol are not reloaded.
         */
        public void scheduleRefresh() {
                SwingUtils.runOnEventThread(new Runnable(){
                        @Override
                        public void run() {
                                // refreshCombos keeps each combo's current selection object, so
                                // choices already saved to the step stay on screen after a store
                                // event.
                                refreshCombos();
                        }
                }, false);
        }
        
        /**
         * Refills the five view combos from the store in store order. refreshAll calls it directly
         * and scheduleRefresh calls it after view events.
         */
        public void refreshCombos() {
                refillViewCombo(screen1ViewCombo);
                refillViewCombo(screen2ViewCombo);
                refillViewCombo(screen3ViewCombo);
                refillViewCombo(screen4ViewCombo);
                refillViewCombo(screen5ViewCombo);
        }
        
        /**
         * Rebuilds a combo's items from viewStore while keeping its selected object. Listeners are
         * lifted first because removeAllItems and addItem change the selection, and JComboBox
         * reports that as an action event. That event would run saveViews against a half-filled
         * combo and clear hang views from the step.
         */
        private void refillViewCombo(JComboBox combo) {
                ActionListener[] listeners = SwingUtils.removeActionListeners(combo);
                // The selection is read before clearing, because removeAllItems empties it.
                Object sel = combo.getSelectedItem();
                
                combo.removeAllItems();
                int c = viewStore.viewCount();
                // Items are the store's ViewConfig objects themselves, shown through the default
                // renderer's toString, so loadViews and saveViews can cast a selection straight
                // back to ViewConfig.
                for (int i = 0; i < c; ++i)
                        combo.addItem(viewStore.getView(i));
                
                // The default combo model selects the first item added to an empty list. An empty
                // selection therefore has to be restored with index -1, or a row with no view
                // chosen would show, and later save, the first stored view.
                if (sel != null)
                    combo.setSelectedItem(sel);
                else
                    combo.setSelectedIndex(-1);
                SwingUtils.restoreActionListeners(combo, listeners);
        }
        
        /**
         * Item order center, north, west, east, south is the index order that screenBitFromIndex
         * and dockSideFromBit translate. Reordering these items needs the same change in both
         * tables.
         */
        private void fillDockSides(JComboBox combo) {
                ActionListener[] listeners = SwingUtils.removeActionListeners(combo);
                combo.removeAllItems();
                combo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.dockSideCenter"));
                combo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.dockSideNorth"));
                combo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.dockSideWest"));
                combo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.dockSideEast"));
                combo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.dockSideSouth"));
                SwingUtils.restoreActionListeners(combo, listeners);
        }
        
        /**
         * Items 0 to 4 make the selected index equal the stored dock init index, so loadViews and
         * saveViews use the index directly and never parse the text.
         */
        private void fillDockIndices(JComboBox combo) {
                ActionListener[] listeners = SwingUtils.removeActionListeners(combo);
                combo.removeAllItems();
                combo.addItem("0");
                combo.addItem("1");
                combo.addItem("2");
                combo.addItem("3");
                combo.addItem("4");
                SwingUtils.restoreActionListeners(combo, listeners);
        }
        
        // Maps a dock side combo index (center, north, west, east, south) to its dock side bit
        private int screenBitFromIndex(int index) {
                // Example: combo index 2 (west) gives 8 and index 4 (south) gives 2. Any index
                // outside 0 to 4, such as -1 from a combo with no selection, falls back to 16,
                // center.
                int screenBit[] = new int[]{16, 1, 8, 4, 2};
                return (index < 0 || index >= screenBit.length) ? 16 : screenBit[index];
        }
        
        // Maps a dock side bit back to its dock side combo index
        private int dockSideFromBit(int bit) {
                // Inverse of screenBitFromIndex: 8 maps back to 2 (west) and 16 to 0 (center). A
                // value that is not one of the five listed bits, such as 3, falls through to 0.
                switch (bit) {
                        case 1:
                                return 1;
                        case 2:
                                return 4;
                        case 4:
                                return 3;
                        case 8:
                                return 2;
                        case 16:
                                return 0;
                }
                return 0;
        }
        
        /**
         * Selects, for each of the five screens, the view, dock side and dock index that the step
         * holds for viewIndex. A screen with no hang view, or whose view name is not in the store,
         * gets an empty view selection. A missing hang view also resets dock side to center and
         * dock index to 0.
         */
        private void loadViews() {
                ViewConfig v1 = null, v2 = null, v3 = null, v4 = null, v5 = null;
                HangingView hv1 = null, hv2 = null, hv3 = null, hv4 = null, hv5 = null;
                // Returning early leaves the combos as they were. Without a step,
                // updateScreenChecks has already hidden every row anyway.
                if (protocol == null)
                        return;

                // Hang views are looked up by view index and screen position 0 to 4, then resolved
                // by name to the stored ViewConfig objects that refreshCombos put into the lists.
                hv1 = protocol.findHangView(viewIndex, 0);
                if (hv1 != null)
                        v1 = viewStore.findView(hv1.getHangingViewName());
                
                hv2 = protocol.findHangView(viewIndex, 1);
                if (hv2 != null)
                        v2 = viewStore.findView(hv2.getHangingViewName());
                
                hv3 = protocol.findHangView(viewIndex, 2);
                if (hv3 != null)
                        v3 = viewStore.findView(hv3.getHangingViewName());
                
                hv4 = protocol.findHangView(viewIndex, 3);
                if (hv4 != null)
                        v4 = viewStore.findView(hv4.getHangingViewName());

                hv5 = protocol.findHangView(viewIndex, 4);
                if (hv5 != null)
                        v5 = viewStore.findView(hv5.getHangingViewName());
                
                // Each combo update is wrapped in listener removal, so the programmatic selection
                // does not call saveViews. Otherwise the step would be rebuilt from combos that
                // are only partly loaded.
                ActionListener[] listeners = SwingUtils.removeActionListeners(screen1ViewCombo);
                if (v1 != null)
                        screen1ViewCombo.setSelectedItem(v1);
                else
                        screen1ViewCombo.setSelectedIndex(-1);
                SwingUtils.restoreActionListeners(screen1ViewCombo, listeners);
                
                listeners = SwingUtils.removeActionListeners(screen1DockSideCombo);
                // The stored dock side bit is turned back into a combo index by dockSideFromBit.
                // Example: a stored 8 selects index 2, west.
                if (hv1 != null)
                        screen1DockSideCombo.setSelectedIndex(dockSideFromBit(hv1.getDockSide()));
                else
                        screen1DockSideCombo.setSelectedIndex(0);
                SwingUtils.restoreActionListeners(screen1DockSideCombo, listeners);
                
                listeners = SwingUtils.removeActionListeners(screen1DockIndexCombo);
                // getDockInitIndex is used directly as the combo index, so it must lie in 0 to 4.
                // JComboBox.setSelectedIndex throws IllegalArgumentException for other values.
                if (hv1 != null)
                        screen1DockIndexCombo.setSelectedIndex(hv1.getDockInitIndex());
                else
                        screen1DockIndexCombo.setSelectedIndex(0);
                SwingUtils.restoreActionListeners(screen1DockIndexCombo, listeners);

                // Screen 2 repeats the same three steps with its own combos and the hang view for
                // screen position 1. Screens 3 to 5 follow the same pattern with positions 2 to 4.
                listeners = SwingUtils.removeActionListeners(screen2ViewCombo);
                if (v2 != null)
                        screen2ViewCombo.setSelectedItem(v2);
                else
                        screen2ViewCombo.setSelectedIndex(-1);
                SwingUtils.restoreActionListeners(screen2ViewCombo, listeners);
                
                listeners = SwingUtils.removeActionListeners(screen2DockSideCombo);
                if (hv2 != null)
                        screen2DockSideCombo.setSelectedIndex(dockSideFromBit(hv2.getDockSide()));
                else
                        screen2DockSideCombo.setSelectedIndex(0);
                SwingUtils.restoreActionListeners(screen2DockSideCombo, listeners);
                
                listeners = SwingUtils.removeActionListeners(screen2DockIndexCombo);
                if (hv2 != null)
                        screen2DockIndexCombo.setSelectedIndex(hv2.getDockInitIndex());
                else
                        screen2DockIndexCombo.setSelectedIndex(0);
                SwingUtils.restoreActionListeners(screen2DockIndexCombo, listeners);
                
                listeners = SwingUtils.removeActionListeners(screen3ViewCombo);
                if (v3 != null)
                        screen3ViewCombo.setSelectedItem(v3);
                else
                        screen3ViewCombo.setSelectedIndex(-1);
                SwingUtils.restoreActionListeners(screen3ViewCombo, listeners);
                
                listeners = SwingUtils.removeActionListeners(screen3DockSideCombo);
                if (hv3 != null)
                        screen3DockSideCombo.setSelectedIndex(dockSideFromBit(hv3.getDockSide()));
                else
                        screen3DockSideCombo.setSelectedIndex(0);
                SwingUtils.restoreActionListeners(screen3DockSideCombo, listeners);
                
                listeners = SwingUtils.removeActionListeners(screen3DockIndexCombo);
                if (hv3 != null)
                        screen3DockIndexCombo.setSelectedIndex(hv3.getDockInitIndex());
                else
                        screen3DockIndexCombo.setSelectedIndex(0);
                SwingUtils.restoreActionListeners(screen3DockIndexCombo, listeners);

                listeners = SwingUtils.removeActionListeners(screen4ViewCombo);
                if (v4 != null)
                        screen4ViewCombo.setSelectedItem(v4);
                else
                        screen4ViewCombo.setSelectedIndex(-1);
                SwingUtils.restoreActionListeners(screen4ViewCombo, listeners);
                
                listeners = SwingUtils.removeActionListeners(screen4DockSideCombo);
                if (hv4 != null)
                        screen4DockSideCombo.setSelectedIndex(dockSideFromBit(hv4.getDockSide()));
                else
                        screen4DockSideCombo.setSelectedIndex(0);
                SwingUtils.restoreActionListeners(screen4DockSideCombo, listeners);
                
                listeners = SwingUtils.removeActionListeners(screen4DockIndexCombo);
                if (hv4 != null)
                        screen4DockIndexCombo.setSelectedIndex(hv4.getDockInitIndex());
                else
                        screen4DockIndexCombo.setSelectedIndex(0);
                SwingUtils.restoreActionListeners(screen4DockIndexCombo, listeners);

                // The last screen uses hang view position 4, which matches device index 4 and the
                // fifth check box.
                listeners = SwingUtils.removeActionListeners(screen5ViewCombo);
                if (v5 != null)
                        screen5ViewCombo.setSelectedItem(v5);
                else
                        screen5ViewCombo.setSelectedIndex(-1);
                SwingUtils.restoreActionListeners(screen5ViewCombo, listeners);
                
                listeners = SwingUtils.removeActionListeners(screen5DockSideCombo);
                if (hv5 != null)
                        screen5DockSideCombo.setSelectedIndex(dockSideFromBit(hv5.getDockSide()));
                else
                        screen5DockSideCombo.setSelectedIndex(0);
                SwingUtils.restoreActionListeners(screen5DockSideCombo, listeners);
                
                listeners = SwingUtils.removeActionListeners(screen5DockIndexCombo);
                if (hv5 != null)
                        screen5DockIndexCombo.setSelectedIndex(hv5.getDockInitIndex());
                else
                        screen5DockIndexCombo.setSelectedIndex(0);
                SwingUtils.restoreActionListeners(screen5DockIndexCombo, listeners);
        }
        
        /**
         * Writes the screens that are both visible and ticked to the step as device indexes 0 to 4
         * in screen order. A first pass counts them to size the array and a second pass fills it.
         * Example: boxes 1 and 3 ticked gives {0, 2}. Returns false and writes nothing when
         * protocol is null.
         */
        private boolean saveScreenChecks() {
                if (protocol != null) {
                        int count = 0;
                        // Visibility is checked as well, so a screen hidden by the screen count or
                        // a missing window config is not written even if ticked.
                        if (screen1CheckBox.isVisible() && screen1CheckBox.isSelected()) ++count;
                        if (screen2CheckBox.isVisible() && screen2CheckBox.isSelected()) ++count;
                        if (screen3CheckBox.isVisible() && screen3CheckBox.isSelected()) ++count;
                        if (screen4CheckBox.isVisible() && screen4CheckBox.isSelected()) ++count;
                        if (screen5CheckBox.isVisible() && screen5CheckBox.isSelected()) ++count;

                        // index advances only for written entries, so the array has no gaps and
                        // its length equals the count from the first pass.
                        int index = 0;
                        int[] devIndexes = new int[count];
                        if (screen1CheckBox.isVisible() && screen1CheckBox.isSelected())
                            devIndexes[index++] = 0;
                        if (screen2CheckBox.isVisible() && screen2CheckBox.isSelected()) 
                            devIndexes[index++] = 1;
                        if (screen3CheckBox.isVisible() && screen3CheckBox.isSelected()) 
                            devIndexes[index++] = 2;
                        if (screen4CheckBox.isVisible() && screen4CheckBox.isSelected()) 
                            devIndexes[index++] = 3;
                        if (screen5CheckBox.isVisible() && screen5CheckBox.isSelected()) 
                            devIndexes[index++] = 4;

                        // When nothing is ticked an empty array is written, not null.
                        protocol.setDevIndexes(viewIndex, devIndexes);
                        return true;
                }
                return false;
        }
        
        /**
         * Rebuilds the step's hang views for viewIndex from the widgets. It clears first, then
         * adds one HangingView per visible row that has a selected view, carrying screen position,
         * view name, dock side bit and dock index. protocol must be non-null here. For rows 2 to
         * 5, a visible row without a selected view makes the result false.
         */
        private boolean saveViews() {
                boolean ok = true;
                
                // Clearing first means any row not added below, hidden or without a view, drops
                // out of the step.
                protocol.clearHangViews(viewIndex);
                
                // isVisible reflects the row's tick as set by updateRowVisibility, which is why
                // the toggle handlers update visibility before saving.
                if (screen1ViewCombo.isVisible()) {
                        if (screen1ViewCombo.getSelectedItem() != null) {
                                // The hang view stores the view by name, not by object. That is
                                // why a rename has to be passed on through renameHangView.
                                HangingView hv = new HangingView(viewStore, 0, ((ViewConfig)screen1ViewCombo.getSelectedItem()).getViewName());
                                // Example: dock side combo on west, index 2, stores bit 8, and
                                // dock index combo on 3 stores 3.
                                hv.setDockSide(screenBitFromIndex(screen1DockSideCombo.getSelectedIndex()));
                                hv.setDockInitIndex(screen1DockIndexCombo.getSelectedIndex());
                                protocol.addHangView(viewIndex, hv);
                        }
                }
                
                // Rows 2 to 5 repeat the step for screen positions 1 to 4 with their own three
                // combos.
                if (screen2ViewCombo.isVisible()) {
                        if (screen2ViewCombo.getSelectedItem() != null) {
                                HangingView hv = new HangingView(viewStore, 1, ((ViewConfig)screen2ViewCombo.getSelectedItem()).getViewName());
                                hv.setDockSide(screenBitFromIndex(screen2DockSideCombo.getSelectedIndex()));
                                hv.setDockInitIndex(screen2DockIndexCombo.getSelectedIndex());
                                protocol.addHangView(viewIndex, hv);
                        } else {
                                ok = false;
                        }
                }
                
                if (screen3ViewCombo.isVisible()) {
                        if (screen3ViewCombo.getSelectedItem() != null) {
                                HangingView hv = new HangingView(viewStore, 2, ((ViewConfig)screen3ViewCombo.getSelectedItem()).getViewName());
                                hv.setDockSide(screenBitFromIndex(screen3DockSideCombo.getSelectedIndex()));
                                hv.setDockInitIndex(screen3DockIndexCombo.getSelectedIndex());
                                protocol.addHangView(viewIndex, hv);
                        } else {
                                ok = false;
                        }
                }
                
                if (screen4ViewCombo.isVisible()) {
                        if (screen4ViewCombo.getSelectedItem() != null) {
                                HangingView hv = new HangingView(viewStore, 3, ((ViewConfig)screen4ViewCombo.getSelectedItem()).getViewName());
                                hv.setDockSide(screenBitFromIndex(screen4DockSideCombo.getSelectedIndex()));
                                hv.setDockInitIndex(screen4DockIndexCombo.getSelectedIndex());
                                protocol.addHangView(viewIndex, hv);
                        } else {
                                ok = false;
                        }
                }

                if (screen5ViewCombo.isVisible()) {
                        if (screen5ViewCombo.getSelectedItem() != null) {
                                HangingView hv = new HangingView(viewStore, 4, ((ViewConfig)screen5ViewCombo.getSelectedItem()).getViewName());
                                hv.setDockSide(screenBitFromIndex(screen5DockSideCombo.getSelectedIndex()));
                                hv.setDockInitIndex(screen5DockIndexCombo.getSelectedIndex());
                                protocol.addHangView(viewIndex, hv);
                        } else {
                                ok = false;
                        }
                }
                
                // The result reports whether every visible row among screens 2 to 5 had a view
                // chosen. Hang views for the rows that did have one are added either way.
                return ok;
        }
        
        /** This method is called from within the constructor to
         * initialize the form.
         */
        @SuppressWarnings("unchecked")
        // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
        private void initComponents() {

                // Every widget is created before any is configured, because the layout code below
                // refers to all of them.
                hangOnScreensLabel = new javax.swing.JLabel();
                screen1CheckBox = new javax.swing.JCheckBox();
                screen2CheckBox = new javax.swing.JCheckBox();
                screen3CheckBox = new javax.swing.JCheckBox();
                screen4CheckBox = new javax.swing.JCheckBox();
                screen5CheckBox = new javax.swing.JCheckBox();
                scrollPane = new javax.swing.JScrollPane();
                formPanel = new javax.swing.JPanel();
                screen1PreLabel = new javax.swing.JLabel();
                screen1NumberLabel = new javax.swing.JLabel();
                screen1PostLabel = new javax.swing.JLabel();
                screen1ViewCombo = new javax.swing.JComboBox<>();
                screen1AddButton = new com.jidesoft.swing.JideButton();
                screen1DuplicateButton = new com.jidesoft.swing.JideButton();
                screen1RemoveButton = new com.jidesoft.swing.JideButton();
                screen1EditButton = new com.jidesoft.swing.JideButton();
                screen1DockSideLabel = new javax.swing.JLabel();
                screen1DockSideCombo = new javax.swing.JComboBox<>();
                screen2PreLabel = new javax.swing.JLabel();
                screen2NumberLabel = new javax.swing.JLabel();
                screen2PostLabel = new javax.swing.JLabel();
                screen2ViewCombo = new javax.swing.JComboBox<>();
                screen2AddButton = new com.jidesoft.swing.JideButton();
                screen2DuplicateButton = new com.jidesoft.swing.JideButton();
                screen2RemoveButton = new com.jidesoft.swing.JideButton();
                screen2EditButton = new com.jidesoft.swing.JideButton();
                screen2DockSideLabel = new javax.swing.JLabel();
                screen2DockSideCombo = new javax.swing.JComboBox<>();
                screen2DockIndexLabel = new javax.swing.JLabel();
                screen2DockIndexCombo = new javax.swing.JComboBox<>();
                screen3PreLabel = new javax.swing.JLabel();
                screen3NumberLabel = new javax.swing.JLabel();
                screen3PostLabel = new javax.swing.JLabel();
                screen3ViewCombo = new javax.swing.JComboBox<>();
                screen3AddButton = new com.jidesoft.swing.JideButton();
                screen3DuplicateButton = new com.jidesoft.swing.JideButton();
                screen3RemoveButton = new com.jidesoft.swing.JideButton();
                screen3EditButton = new com.jidesoft.swing.JideButton();
                screen3DockSideLabel = new javax.swing.JLabel();
                screen3DockSideCombo = new javax.swing.JComboBox<>();
                screen3DockIndexLabel = new javax.swing.JLabel();
                screen3DockIndexCombo = new javax.swing.JComboBox<>();
                screen4PreLabel = new javax.swing.JLabel();
                screen4NumberLabel = new javax.swing.JLabel();
                screen4PostLabel = new javax.swing.JLabel();
                screen4ViewCombo = new javax.swing.JComboBox<>();
                screen4AddButton = new com.jidesoft.swing.JideButton();
                screen4DuplicateButton = new com.jidesoft.swing.JideButton();
                screen4RemoveButton = new com.jidesoft.swing.JideButton();
                screen4EditButton = new com.jidesoft.swing.JideButton();
                screen4DockSideLabel = new javax.swing.JLabel();
                screen4DockSideCombo = new javax.swing.JComboBox<>();
                screen4DockIndexLabel = new javax.swing.JLabel();
                screen4DockIndexCombo = new javax.swing.JComboBox<>();
                screen5PreLabel = new javax.swing.JLabel();
                screen5NumberLabel = new javax.swing.JLabel();
                screen5PostLabel = new javax.swing.JLabel();
                screen5ViewCombo = new javax.swing.JComboBox<>();
                screen5AddButton = new com.jidesoft.swing.JideButton();
                screen5DuplicateButton = new com.jidesoft.swing.JideButton();
                screen5RemoveButton = new com.jidesoft.swing.JideButton();
                screen5EditButton = new com.jidesoft.swing.JideButton();
                screen5DockSideLabel = new javax.swing.JLabel();
                screen5DockSideCombo = new javax.swing.JComboBox<>();
                screen1DockIndexLabel = new javax.swing.JLabel();
                screen1DockIndexCombo = new javax.swing.JComboBox<>();
                screen5DockIndexCombo = new javax.swing.JComboBox<>();
                screen5DockIndexLabel = new javax.swing.JLabel();

                // Texts come from Messages.getPrimaryLogger().getMessage by key, so the wording
                // lives with those messages and not in this class.
                hangOnScreensLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.hangOnScreensLabel")); // NOI18N

                screen1CheckBox.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.screenLabel")); // NOI18N
                // The screen number is appended to the shared screen label, so all five boxes use
                // one message key.
                screen1CheckBox.setText(screen1CheckBox.getText() + " 1");
                // Toggling screen 1 runs onScreen1Toggled, which updates row visibility and then
                // writes both device indexes and hang views.
                screen1CheckBox.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                onScreen1Toggled(evt);
                        }
                });

                screen2CheckBox.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.screenLabel")); // NOI18N
                screen2CheckBox.setText(screen2CheckBox.getText() + " 2");
                screen2CheckBox.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                onScreen2Toggled(evt);
                        }
                });

                screen3CheckBox.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.screenLabel")); // NOI18N
                screen3CheckBox.setText(screen3CheckBox.getText() + " 3");
                screen3CheckBox.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                onScreen3Toggled(evt);
                        }
                });

                screen4CheckBox.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.screenLabel")); // NOI18N
                screen4CheckBox.setText(screen4CheckBox.getText() + " 4");
                screen4CheckBox.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                onScreen4Toggled(evt);
                        }
                });

                screen5CheckBox.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.screenLabel")); // NOI18N
                screen5CheckBox.setText(screen5CheckBox.getText() + " 5");
                screen5CheckBox.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                onScreen5Toggled(evt);
                        }
                });

                // Each row reads as the pre label, a bold screen number and the post label,
                // followed by the view combo.
                screen1PreLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.onScreenUseViewPreLabel")); // NOI18N

                // The number is made bold by deriving the current font with the BOLD style bit
                // added, which keeps its family and size.
                screen1NumberLabel.setFont(screen1NumberLabel.getFont().deriveFont(screen1NumberLabel.getFont().getStyle() | java.awt.Font.BOLD));
                screen1NumberLabel.setText("1");

                // Trailing alignment pairs with linkSize below: the post label and dock side label
                // get one width, and both end flush against their combos.
                screen1PostLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
                screen1PostLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.onScreenUseViewPostLabel")); // NOI18N

                // All five view combos share onViewComboChanged, which rewrites the step from
                // every row, not just this one.
                screen1ViewCombo.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                onViewComboChanged(evt);
                        }
                });

                // The buttons use the static shared SVG icons sized in the static block.
                screen1AddButton.setIcon(addIcon);
                screen1AddButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.addHangingView")); // NOI18N
                // Focus painting is turned off and margins are 2 pixels on each side, which keeps
                // the square icon buttons compact next to the combo.
                screen1AddButton.setFocusPainted(false);
                screen1AddButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
                screen1AddButton.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                addViewScreen1(evt);
                        }
                });

                screen1DuplicateButton.setIcon(duplicateIcon);
                screen1DuplicateButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.duplicateHangingView")); // NOI18N
                screen1DuplicateButton.setFocusPainted(false);
                screen1DuplicateButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
                screen1DuplicateButton.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                duplicateViewScreen1(evt);
                        }
                });

                screen1RemoveButton.setIcon(removeIcon);
                screen1RemoveButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.remHangingView")); // NOI18N
                screen1RemoveButton.setFocusPainted(false);
                screen1RemoveButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
                screen1RemoveButton.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                removeViewScreen1(evt);
                        }
                });

                screen1EditButton.setIcon(editIcon);
                screen1EditButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.editHangingView")); // NOI18N
                screen1EditButton.setFocusPainted(false);
                screen1EditButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
                screen1EditButton.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                editViewScreen1(evt);
                        }
                });

                screen1DockSideLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
                screen1DockSideLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.onScreenDockSide")); // NOI18N

                // The list is filled and set to center before the listener is attached, so this
                // setup runs no saveViews during construction.
                fillDockSides(screen1DockSideCombo);
                screen1DockSideCombo.setSelectedIndex(0);
                screen1DockSideCombo.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                onDockSideChanged(evt);
                        }
                });

                // Screen 2's widgets are configured like screen 1's, with number 2 and its own
                // handlers for add, duplicate, remove and edit.
                screen2PreLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.onScreenUseViewPreLabel")); // NOI18N

                screen2NumberLabel.setFont(screen2NumberLabel.getFont().deriveFont(screen2NumberLabel.getFont().getStyle() | java.awt.Font.BOLD));
                screen2NumberLabel.setText("2");

                screen2PostLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.onScreenUseViewPostLabel")); // NOI18N

                screen2ViewCombo.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                onViewComboChanged(evt);
                        }
                });

                screen2AddButton.setIcon(addIcon);
                screen2AddButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.addHangingView")); // NOI18N
                screen2AddButton.setFocusPainted(false);
                screen2AddButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
                screen2AddButton.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                addViewScreen2(evt);
                        }
                });

                screen2DuplicateButton.setIcon(duplicateIcon);
                screen2DuplicateButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.duplicateHangingView")); // NOI18N
                screen2DuplicateButton.setFocusPainted(false);
                screen2DuplicateButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
                screen2DuplicateButton.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                duplicateViewScreen2(evt);
                        }
                });

                screen2RemoveButton.setIcon(removeIcon);
                screen2RemoveButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.remHangingView")); // NOI18N
                screen2RemoveButton.setFocusPainted(false);
                screen2RemoveButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
                screen2RemoveButton.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                removeViewScreen2(evt);
                        }
                });

                screen2EditButton.setIcon(editIcon);
                screen2EditButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.editHangingView")); // NOI18N
                screen2EditButton.setFocusPainted(false);
                screen2EditButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
                screen2EditButton.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                editViewScreen2(evt);
                        }
                });

                screen2DockSideLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
                screen2DockSideLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.onScreenDockSide")); // NOI18N

                fillDockSides(screen2DockSideCombo);
                screen2DockSideCombo.setSelectedIndex(0);
                screen2DockSideCombo.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                onDockSideChanged(evt);
                        }
                });

                screen3PreLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.onScreenUseViewPreLabel")); // NOI18N

                screen3NumberLabel.setFont(screen3NumberLabel.getFont().deriveFont(screen3NumberLabel.getFont().getStyle() | java.awt.Font.BOLD));
                screen3NumberLabel.setText("3");

                screen3PostLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.onScreenUseViewPostLabel")); // NOI18N

                screen3ViewCombo.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                onViewComboChanged(evt);
                        }
                });

                screen3AddButton.setIcon(addIcon);
                screen3AddButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.addHangingView")); // NOI18N
                screen3AddButton.setFocusPainted(false);
                screen3AddButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
                screen3AddButton.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                addViewScreen3(evt);
                        }
                });

                screen3DuplicateButton.setIcon(duplicateIcon);
                screen3DuplicateButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.duplicateHangingView")); // NOI18N
                screen3DuplicateButton.setFocusPainted(false);
                screen3DuplicateButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
                screen3DuplicateButton.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                duplicateViewScreen3(evt);
                        }
                });

                screen3RemoveButton.setIcon(removeIcon);
                screen3RemoveButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.remHangingView")); // NOI18N
                screen3RemoveButton.setFocusPainted(false);
                screen3RemoveButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
                screen3RemoveButton.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                removeViewScreen3(evt);
                        }
                });

                screen3EditButton.setIcon(editIcon);
                screen3EditButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.editHangingView")); // NOI18N
                screen3EditButton.setFocusPainted(false);
                screen3EditButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
                screen3EditButton.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                editViewScreen3(evt);
                        }
                });

                screen3DockSideLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
                screen3DockSideLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.onScreenDockSide")); // NOI18N

                fillDockSides(screen3DockSideCombo);
                screen3DockSideCombo.setSelectedIndex(0);
                screen3DockSideCombo.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                onDockSideChanged(evt);
                        }
                });

                screen4PreLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.onScreenUseViewPreLabel")); // NOI18N

                screen4NumberLabel.setFont(screen4NumberLabel.getFont().deriveFont(screen4NumberLabel.getFont().getStyle() | java.awt.Font.BOLD));
                screen4NumberLabel.setText("4");

                screen4PostLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.onScreenUseViewPostLabel")); // NOI18N

                screen4ViewCombo.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                onViewComboChanged(evt);
                        }
                });

                screen4AddButton.setIcon(addIcon);
                screen4AddButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.addHangingView")); // NOI18N
                screen4AddButton.setFocusPainted(false);
                screen4AddButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
                screen4AddButton.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                addViewScreen4(evt);
                        }
                });

                screen4DuplicateButton.setIcon(duplicateIcon);
                screen4DuplicateButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.duplicateHangingView")); // NOI18N
                screen4DuplicateButton.setFocusPainted(false);
                screen4DuplicateButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
                screen4DuplicateButton.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                duplicateViewScreen4(evt);
                        }
                });

                screen4RemoveButton.setIcon(removeIcon);
                screen4RemoveButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.remHangingView")); // NOI18N
                screen4RemoveButton.setFocusPainted(false);
                screen4RemoveButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
                screen4RemoveButton.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                removeViewScreen4(evt);
                        }
                });

                screen4EditButton.setIcon(editIcon);
                screen4EditButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.editHangingView")); // NOI18N
                screen4EditButton.setFocusPainted(false);
                screen4EditButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
                screen4EditButton.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                editViewScreen4(evt);
                        }
                });

                screen4DockSideLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
                screen4DockSideLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.onScreenDockSide")); // NOI18N

                fillDockSides(screen4DockSideCombo);
                screen4DockSideCombo.setSelectedIndex(0);
                screen4DockSideCombo.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                onDockSideChanged(evt);
                        }
                });

                screen5PreLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.onScreenUseViewPreLabel")); // NOI18N

                screen5NumberLabel.setFont(screen5NumberLabel.getFont().deriveFont(screen5NumberLabel.getFont().getStyle() | java.awt.Font.BOLD));
                screen5NumberLabel.setText("5");

                screen5PostLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.onScreenUseViewPostLabel")); // NOI18N

                screen5ViewCombo.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                onViewComboChanged(evt);
                        }
                });

                screen5AddButton.setIcon(addIcon);
                screen5AddButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.addHangingView")); // NOI18N
                screen5AddButton.setFocusPainted(false);
                screen5AddButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
                screen5AddButton.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                addViewScreen5(evt);
                        }
                });

                screen5DuplicateButton.setIcon(duplicateIcon);
                screen5DuplicateButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.duplicateHangingView")); // NOI18N
                screen5DuplicateButton.setFocusPainted(false);
                screen5DuplicateButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
                screen5DuplicateButton.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                duplicateViewScreen5(evt);
                        }
                });

                screen5RemoveButton.setIcon(removeIcon);
                screen5RemoveButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.remHangingView")); // NOI18N
                screen5RemoveButton.setFocusPainted(false);
                screen5RemoveButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
                screen5RemoveButton.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                removeViewScreen5(evt);
                        }
                });

                screen5EditButton.setIcon(editIcon);
                screen5EditButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.editHangingView")); // NOI18N
                screen5EditButton.setFocusPainted(false);
                screen5EditButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
                screen5EditButton.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                editViewScreen5(evt);
                        }
                });

                screen5DockSideLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
                screen5DockSideLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.onScreenDockSide")); // NOI18N

                fillDockSides(screen5DockSideCombo);
                screen5DockSideCombo.setSelectedIndex(0);
                screen5DockSideCombo.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                onDockSideChanged(evt);
                        }
                });

                screen1DockIndexLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
                screen1DockIndexLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.onScreenDockIndex")); // NOI18N

                // Dock index combos are filled with 0 to 4 and set to 0 before their listeners are
                // attached, in the same way as the dock side combos.
                fillDockIndices(screen1DockIndexCombo);
                screen1DockIndexCombo.setSelectedIndex(0);
                screen1DockIndexCombo.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                onDockIndexChanged(evt);
                        }
                });

                screen2DockIndexLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
                screen2DockIndexLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.onScreenDockIndex")); // NOI18N

                fillDockIndices(screen2DockIndexCombo);
                screen2DockIndexCombo.setSelectedIndex(0);
                screen2DockIndexCombo.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                onDockIndexChanged(evt);
                        }
                });

                // Label and combo setup order differs for screen 3, but the combo still gets its
                // items and index 0 before its listener.
                fillDockIndices(screen3DockIndexCombo);
                screen3DockIndexCombo.setSelectedIndex(0);
                screen3DockIndexCombo.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                onDockIndexChanged(evt);
                        }
                });

                screen3DockIndexLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
                screen3DockIndexLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.onScreenDockIndex")); // NOI18N

                screen4DockIndexLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
                screen4DockIndexLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.onScreenDockIndex")); // NOI18N

                fillDockIndices(screen4DockIndexCombo);
                screen4DockIndexCombo.setSelectedIndex(0);
                screen4DockIndexCombo.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                onDockIndexChanged(evt);
                        }
                });

                screen5DockIndexLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
                screen5DockIndexLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.onScreenDockIndex")); // NOI18N

                fillDockIndices(screen5DockIndexCombo);
                screen5DockIndexCombo.setSelectedIndex(0);
                screen5DockIndexCombo.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                onDockIndexChanged(evt);
                        }
                });

                // Form layout: each screen takes two lines. The first holds the labels, view combo
                // and four buttons. The second holds dock side and dock index. Labels share a
                // trailing-aligned column, so the view combo and dock side combo of a screen start
                // at the same x.
                javax.swing.GroupLayout formPanelLayout = new javax.swing.GroupLayout(formPanel);
                formPanel.setLayout(formPanelLayout);
                formPanelLayout.setHorizontalGroup(
                        formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(formPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(formPanelLayout.createSequentialGroup()
                                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                                        .addGroup(formPanelLayout.createSequentialGroup()
                                                                .addComponent(screen1PreLabel)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(screen1NumberLabel)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(screen1PostLabel))
                                                        .addComponent(screen1DockSideLabel))
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(formPanelLayout.createSequentialGroup()
                                                                .addComponent(screen1DockSideCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(18, 18, 18)
                                                                .addComponent(screen1DockIndexLabel)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(screen1DockIndexCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(0, 0, Short.MAX_VALUE))
                                                        .addGroup(formPanelLayout.createSequentialGroup()
                                                                .addComponent(screen1ViewCombo, 0, 371, Short.MAX_VALUE)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(screen1AddButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(2, 2, 2)
                                                                .addComponent(screen1DuplicateButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(2, 2, 2)
                                                                .addComponent(screen1RemoveButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(2, 2, 2)
                                                                .addComponent(screen1EditButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))))
                                        .addGroup(formPanelLayout.createSequentialGroup()
                                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                                        .addGroup(formPanelLayout.createSequentialGroup()
                                                                .addComponent(screen2PreLabel)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(screen2NumberLabel)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(screen2PostLabel))
                                                        .addComponent(screen2DockSideLabel))
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(formPanelLayout.createSequentialGroup()
                                                                .addComponent(screen2DockSideCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(18, 18, 18)
                                                                .addComponent(screen2DockIndexLabel)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(screen2DockIndexCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(0, 0, Short.MAX_VALUE))
                                                        .addGroup(formPanelLayout.createSequentialGroup()
                                                                .addComponent(screen2ViewCombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(screen2AddButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(2, 2, 2)
                                                                .addComponent(screen2DuplicateButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(2, 2, 2)
                                                                .addComponent(screen2RemoveButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(2, 2, 2)
                                                                .addComponent(screen2EditButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))))
                                        .addGroup(formPanelLayout.createSequentialGroup()
                                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                                        .addGroup(formPanelLayout.createSequentialGroup()
                                                                .addComponent(screen3PreLabel)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(screen3NumberLabel)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(screen3PostLabel))
                                                        .addComponent(screen3DockSideLabel))
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(formPanelLayout.createSequentialGroup()
                                                                .addComponent(screen3DockSideCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(18, 18, 18)
                                                                .addComponent(screen3DockIndexLabel)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(screen3DockIndexCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(0, 0, Short.MAX_VALUE))
                                                        .addGroup(formPanelLayout.createSequentialGroup()
                                                                .addComponent(screen3ViewCombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(screen3AddButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(2, 2, 2)
                                                                .addComponent(screen3DuplicateButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(2, 2, 2)
                                                                .addComponent(screen3RemoveButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(2, 2, 2)
                                                                .addComponent(screen3EditButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))))
                                        .addGroup(formPanelLayout.createSequentialGroup()
                                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                                        .addGroup(formPanelLayout.createSequentialGroup()
                                                                .addComponent(screen4PreLabel)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(screen4NumberLabel)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(screen4PostLabel))
                                                        .addComponent(screen4DockSideLabel))
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(formPanelLayout.createSequentialGroup()
                                                                .addComponent(screen4DockSideCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(18, 18, 18)
                                                                .addComponent(screen4DockIndexLabel)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(screen4DockIndexCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(0, 0, Short.MAX_VALUE))
                                                        .addGroup(formPanelLayout.createSequentialGroup()
                                                                .addComponent(screen4ViewCombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(screen4AddButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(2, 2, 2)
                                                                .addComponent(screen4DuplicateButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(2, 2, 2)
                                                                .addComponent(screen4RemoveButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(2, 2, 2)
                                                                .addComponent(screen4EditButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))))
                                        .addGroup(formPanelLayout.createSequentialGroup()
                                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                                        .addGroup(formPanelLayout.createSequentialGroup()
                                                                .addComponent(screen5PreLabel)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(screen5NumberLabel)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(screen5PostLabel))
                                                        .addComponent(screen5DockSideLabel))
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(formPanelLayout.createSequentialGroup()
                                                                .addComponent(screen5DockSideCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(18, 18, 18)
                                                                .addComponent(screen5DockIndexLabel)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(screen5DockIndexCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(0, 0, Short.MAX_VALUE))
                                                        .addGroup(formPanelLayout.createSequentialGroup()
                                                                .addComponent(screen5ViewCombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(screen5AddButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(2, 2, 2)
                                                                .addComponent(screen5DuplicateButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(2, 2, 2)
                                                                .addComponent(screen5RemoveButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(2, 2, 2)
                                                                .addComponent(screen5EditButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))))
                                .addContainerGap())
                );

                // Linking the dock side label to the post label gives them equal width, so each
                // screen's label column has one width.
                formPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {screen1DockSideLabel, screen1PostLabel});

                formPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {screen2DockSideLabel, screen2PostLabel});

                formPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {screen3DockSideLabel, screen3PostLabel});

                formPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {screen4DockSideLabel, screen4PostLabel});

                formPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {screen5DockSideLabel, screen5PostLabel});

                // Vertically, the five screens are stacked with an 18-pixel gap between them. The
                // closing container gap can grow, so spare height goes below the last row rather
                // than between rows.
                formPanelLayout.setVerticalGroup(
                        formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(formPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(screen1PreLabel)
                                                .addComponent(screen1NumberLabel)
                                                .addComponent(screen1PostLabel)
                                                .addComponent(screen1ViewCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                        .addComponent(screen1AddButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(screen1RemoveButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(screen1EditButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(screen1DuplicateButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(screen1DockIndexCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(screen1DockIndexLabel))
                                        .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(screen1DockSideCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(screen1DockSideLabel)))
                                .addGap(18, 18, 18)
                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(screen2PreLabel)
                                                .addComponent(screen2NumberLabel)
                                                .addComponent(screen2PostLabel)
                                                .addComponent(screen2ViewCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                        .addComponent(screen2AddButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(screen2EditButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(screen2DuplicateButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(screen2RemoveButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(screen2DockIndexCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(screen2DockIndexLabel))
                                        .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(screen2DockSideCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(screen2DockSideLabel)))
                                .addGap(18, 18, 18)
                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(screen3PreLabel)
                                                .addComponent(screen3NumberLabel)
                                                .addComponent(screen3PostLabel)
                                                .addComponent(screen3ViewCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                        .addComponent(screen3AddButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(screen3EditButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(screen3DuplicateButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(screen3RemoveButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(screen3DockIndexCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(screen3DockIndexLabel))
                                        .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(screen3DockSideCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(screen3DockSideLabel)))
                                .addGap(18, 18, 18)
                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(screen4PreLabel)
                                                .addComponent(screen4NumberLabel)
                                                .addComponent(screen4PostLabel)
                                                .addComponent(screen4ViewCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                        .addComponent(screen4AddButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(screen4RemoveButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(screen4EditButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(screen4DuplicateButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(screen4DockIndexCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(screen4DockIndexLabel))
                                        .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(screen4DockSideCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(screen4DockSideLabel)))
                                .addGap(18, 18, 18)
                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(screen5PreLabel)
                                                .addComponent(screen5NumberLabel)
                                                .addComponent(screen5PostLabel)
                                                .addComponent(screen5ViewCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                        .addComponent(screen5AddButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(screen5EditButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(screen5RemoveButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(screen5DuplicateButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(screen5DockIndexCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(screen5DockIndexLabel))
                                        .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(screen5DockSideCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(screen5DockSideLabel)))
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );

                // The view combo and its four buttons share one height, so the square icon buttons
                // match the combo.
                formPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {screen1AddButton, screen1DuplicateButton, screen1EditButton, screen1ViewCombo, screen1RemoveButton});

                formPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {screen2AddButton, screen2DuplicateButton, screen2EditButton, screen2ViewCombo, screen2RemoveButton});

                formPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {screen3AddButton, screen3DuplicateButton, screen3EditButton, screen3ViewCombo, screen3RemoveButton});

                formPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {screen4AddButton, screen4DuplicateButton, screen4EditButton, screen4ViewCombo, screen4RemoveButton});

                formPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {screen5AddButton, screen5DuplicateButton, screen5EditButton, screen5ViewCombo, screen5RemoveButton});

                // The form sits in a scroll pane, so five shown rows can scroll when the window is
                // shorter than the form.
                scrollPane.setViewportView(formPanel);

                // Outer layout: the screen label, then the five check boxes on one line with
                // 18-pixel gaps, then the scroll pane, which takes the remaining space.
                javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
                this.setLayout(layout);
                layout.setHorizontalGroup(
                        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(scrollPane)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addGap(10, 10, 10)
                                                                .addComponent(screen1CheckBox)
                                                                .addGap(18, 18, 18)
                                                                .addComponent(screen2CheckBox)
                                                                .addGap(18, 18, 18)
                                                                .addComponent(screen3CheckBox)
                                                                .addGap(18, 18, 18)
                                                                .addComponent(screen4CheckBox)
                                                                .addGap(18, 18, 18)
                                                                .addComponent(screen5CheckBox))
                                                        .addComponent(hangOnScreensLabel))
                                                .addGap(0, 0, Short.MAX_VALUE)))
                                .addContainerGap())
                );
                // The scroll pane is the only vertical element without a fixed preferred size, so
                // it absorbs height changes of the window.
                layout.setVerticalGroup(
                        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(hangOnScreensLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(screen1CheckBox)
                                        .addComponent(screen2CheckBox)
                                        .addComponent(screen3CheckBox)
                                        .addComponent(screen4CheckBox)
                                        .addComponent(screen5CheckBox))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(scrollPane)
                                .addContainerGap())
                );
        }// </editor-fold>//GEN-END:initComponents

        /**
         * Starts adding a view from a row. It remembers the row's combo, creates a ViewConfig with
         * a numbered default name and opens HangingProtocolDialog2 on it with this panel as
         * callback. The window ancestor is cast to Dialog, so the panel must sit inside a Dialog
         * or the cast throws ClassCastException.
         */
        private void addView(JComboBox combo) {
                pendingCombo = combo;
                // Example: with 3 stored views the suggested name is Hanging View 4. If that name
                // is already stored, addView(ViewConfig) rejects it when the dialog calls back.
                ViewConfig newView = new ViewConfig("Hanging View "+(viewStore.viewCount()+1));
                HangingProtocolDialog2 dlg = new HangingProtocolDialog2(viewer, context, (Dialog)SwingUtilities.getWindowAncestor(HangingProtocolPanel.this), newView, 0);
                // The callback is set before the dialog is shown, so the dialog can call addView
                // or replaceView on this panel.
                dlg.setCallback(this);
                dlg.setVisible(true);
        }
        
        /**
         * Copies the row's selected view under a free name, adds it to the store, selects it in
         * the same row and saves. With no selection nothing happens and nothing is saved.
         */
        private void duplicateView(JComboBox combo) {
                ViewConfig view = (ViewConfig)combo.getSelectedItem();
                if (view == null)
                        return;
                ViewConfig duplicate = view.copy();
                String copyName = view.getViewName() + " - Copy";
                // Example: for a view named Chest the first try is Chest - Copy. If that is taken,
                // Chest - Copy 2 follows, then Chest - Copy 3, until findView finds no match.
                int counter = 0;
                while (viewStore.findView(copyName) != null) {
                        ++counter;
                        copyName = view.getViewName() + " - Copy " + (counter + 1);
                }
                duplicate.setViewName(copyName);
                viewStore.addView(duplicate);
                // The copy is selected with listeners lifted, and saveViews then runs once,
                // explicitly.
                ActionListener[] listeners = SwingUtils.removeActionListeners(combo);
                combo.setSelectedItem(duplicate);
                SwingUtils.restoreActionListeners(combo, listeners);
                
                saveViews();
        }
        
        /**
         * Removes the row's selected view from the store after a yes/no warning. saveViews runs in
         * every case, including no selection and a declined warning, rewriting the step from the
         * current rows.
         */
        private void removeView(JComboBox combo) {
                ViewConfig view = (ViewConfig)combo.getSelectedItem();
                if (view != null) {
                   // Any result other than JOptionPane.YES_OPTION keeps the view.
                   if (SwingUtils.showYesNoDialog(this, Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.deleteHangViewInUseWarn.msg"), Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        viewStore.removeView(view);
                   }
                }
                saveViews();
        }
        
        /**
         * Opens the dialog on a copy of the row's selected view, so the stored view changes only
         * when replaceView copies the accepted result back into selectedView. With no selection
         * the dialog is not opened, but pendingCombo and selectedView are still set, the latter to
         * null.
         */
        private void editView(JComboBox combo) {
                pendingCombo = combo;
                selectedView = (ViewConfig)combo.getSelectedItem();
                if (selectedView != null) {
                        // The value 1 passed here differs from the 0 passed by addView(JComboBox).
                        // Both calls otherwise give the dialog the same arguments.
                        ViewConfig editView = selectedView.copy();
                        HangingProtocolDialog2 dlg = new HangingProtocolDialog2(viewer, context, (Dialog)SwingUtilities.getWindowAncestor(HangingProtocolPanel.this), editView, 1);
                        dlg.setCallback(this);
                        dlg.setVisible(true);
                }
        }
        
/**
 * Row buttons only pick their own screen's combo and delegate to the shared add, remove and edit
 * methods. The handlers for screens 2 to 5 below do the same with their combos.
 */
private void addViewScreen1(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_addViewScreen1
        addView(screen1ViewCombo);
}//GEN-LAST:event_addViewScreen1

private void removeViewScreen1(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_removeViewScreen1
        removeView(screen1ViewCombo);
}//GEN-LAST:event_removeViewScreen1

private void editViewScreen1(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_editViewScreen1
        editView(screen1ViewCombo);
}//GEN-LAST:event_editViewScreen1

/**
 * Screen 2 buttons act on screen2ViewCombo, so a new view is selected on that row.
 */
private void addViewScreen2(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_addViewScreen2
        addView(screen2ViewCombo);
}//GEN-LAST:event_addViewScreen2

private void removeViewScreen2(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_removeViewScreen2
        removeView(screen2ViewCombo);
}//GEN-LAST:event_removeViewScreen2

private void editViewScreen2(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_editViewScreen2
        editView(screen2ViewCombo);
}//GEN-LAST:event_editViewScreen2

/**
 * Screen 3 buttons act on screen3ViewCombo.
 */
private void addViewScreen3(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_addViewScreen3
        addView(screen3ViewCombo);
}//GEN-LAST:event_addViewScreen3

private void removeViewScreen3(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_removeViewScreen3
        removeView(screen3ViewCombo);
}//GEN-LAST:event_removeViewScreen3

private void editViewScreen3(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_editViewScreen3
        editView(screen3ViewCombo);
}//GEN-LAST:event_editViewScreen3

/**
 * Screen 4 buttons act on screen4ViewCombo.
 */
private void addViewScreen4(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_addViewScreen4
        addView(screen4ViewCombo);
}//GEN-LAST:event_addViewScreen4

private void removeViewScreen4(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_removeViewScreen4
        removeView(screen4ViewCombo);
}//GEN-LAST:event_removeViewScreen4

private void editViewScreen4(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_editViewScreen4
        editView(screen4ViewCombo);
}//GEN-LAST:event_editViewScreen4

/**
 * Screen 5 buttons act on screen5ViewCombo.
 */
private void addViewScreen5(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_addViewScreen5
        addView(screen5ViewCombo);
}//GEN-LAST:event_addViewScreen5

private void removeViewScreen5(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_removeViewScreen5
        removeView(screen5ViewCombo);
}//GEN-LAST:event_removeViewScreen5

private void editViewScreen5(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_editViewScreen5
        editView(screen5ViewCombo);
}//GEN-LAST:event_editViewScreen5

/**
 * Order matters: row visibility is updated first because saveViews writes only visible rows.
 * Device indexes and hang views are then saved from the new state.
 */
private void onScreen1Toggled(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onScreen1Toggled
        updateRowVisibility();
        saveScreenChecks();
        saveViews();
}//GEN-LAST:event_onScreen1Toggled

/**
 * Screens 2 to 5 toggle exactly as screen 1 does, so all five save the full set of screens, not
 * only the toggled one.
 */
private void onScreen2Toggled(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onScreen2Toggled
        updateRowVisibility();
        saveScreenChecks();
        saveViews();
}//GEN-LAST:event_onScreen2Toggled

private void onScreen3Toggled(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onScreen3Toggled
        updateRowVisibility();
        saveScreenChecks();
        saveViews();
}//GEN-LAST:event_onScreen3Toggled

private void onScreen4Toggled(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onScreen4Toggled
        updateRowVisibility();
        saveScreenChecks();
        saveViews();
}//GEN-LAST:event_onScreen4Toggled

private void onScreen5Toggled(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onScreen5Toggled
        updateRowVisibility();
        saveScreenChecks();
        saveViews();
}//GEN-LAST:event_onScreen5Toggled

/**
 * A change in any view combo rewrites every row's hang view for viewIndex.
 */
private void onViewComboChanged(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onViewComboChanged
        saveViews();
}//GEN-LAST:event_onViewComboChanged

/**
 * Dock side changes save the same way. saveViews reads all three combos of each row, so no
 * row-specific handler is needed.
 */
private void onDockSideChanged(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onDockSideChanged
        saveViews();
}//GEN-LAST:event_onDockSideChanged

/**
 * Duplicate buttons pass their row's combo to duplicateView, so the copy is selected on the row
 * that asked for it.
 */
private void duplicateViewScreen1(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_duplicateViewScreen1
        duplicateView(screen1ViewCombo);
}//GEN-LAST:event_duplicateViewScreen1

private void duplicateViewScreen2(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_duplicateViewScreen2
        duplicateView(screen2ViewCombo);
}//GEN-LAST:event_duplicateViewScreen2

private void duplicateViewScreen3(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_duplicateViewScreen3
        duplicateView(screen3ViewCombo);
}//GEN-LAST:event_duplicateViewScreen3

private void duplicateViewScreen4(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_duplicateViewScreen4
        duplicateView(screen4ViewCombo);
}//GEN-LAST:event_duplicateViewScreen4

private void duplicateViewScreen5(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_duplicateViewScreen5
        duplicateView(screen5ViewCombo);
}//GEN-LAST:event_duplicateViewScreen5

/**
 * Dock index changes also rewrite every visible row through saveViews.
 */
private void onDockIndexChanged(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onDockIndexChanged
        saveViews();
}//GEN-LAST:event_onDockIndexChanged


        // Variables declaration - do not modify//GEN-BEGIN:variables
        private com.jidesoft.swing.JideButton screen1AddButton;
        /**
         * Dock index and dock side combos hold String items. The class reads and writes their
         * selected index, never their text.
         */
        private javax.swing.JLabel screen1DockIndexLabel;
        private javax.swing.JComboBox<String> screen1DockIndexCombo;
        private javax.swing.JLabel screen1DockSideLabel;
        private javax.swing.JComboBox<String> screen1DockSideCombo;
        private com.jidesoft.swing.JideButton screen1DuplicateButton;
        private com.jidesoft.swing.JideButton screen1EditButton;
        /**
         * Screen check boxes drive row visibility and, through saveScreenChecks, the step's device
         * indexes.
         */
        private javax.swing.JCheckBox screen1CheckBox;
        private javax.swing.JLabel screen1PostLabel;
        private javax.swing.JLabel screen1PreLabel;
        private com.jidesoft.swing.JideButton screen1RemoveButton;
        /**
         * View combos hold the store's ViewConfig objects, as placed by refillViewCombo.
         */
        private javax.swing.JComboBox<ViewConfig> screen1ViewCombo;
        private javax.swing.JLabel screen1NumberLabel;
        /**
         * Enabled only while a step is set, as switched by updateScreenChecks.
         */
        private javax.swing.JLabel hangOnScreensLabel;
        /**
         * Holds all five screen rows and is the scroll pane's viewport view.
         */
        private javax.swing.JPanel formPanel;
        private javax.swing.JScrollPane scrollPane;
        private com.jidesoft.swing.JideButton screen5DuplicateButton;
        private com.jidesoft.swing.JideButton screen5EditButton;
        private javax.swing.JComboBox<ViewConfig> screen5ViewCombo;
        private javax.swing.JLabel screen5PostLabel;
        private javax.swing.JLabel screen5PreLabel;
        private com.jidesoft.swing.JideButton screen5RemoveButton;
        private javax.swing.JLabel screen5DockSideLabel;
        private javax.swing.JComboBox<String> screen5DockSideCombo;
        private javax.swing.JCheckBox screen5CheckBox;
        private com.jidesoft.swing.JideButton screen4DuplicateButton;
        private com.jidesoft.swing.JideButton screen4EditButton;
        private javax.swing.JComboBox<ViewConfig> screen4ViewCombo;
        private javax.swing.JLabel screen4PostLabel;
        private javax.swing.JLabel screen4PreLabel;
        private com.jidesoft.swing.JideButton screen4RemoveButton;
        private javax.swing.JLabel screen4DockSideLabel;
        private javax.swing.JComboBox<String> screen4DockSideCombo;
        private javax.swing.JLabel screen4DockIndexLabel;
        private javax.swing.JComboBox<String> screen4DockIndexCombo;
        private javax.swing.JCheckBox screen4CheckBox;
        private com.jidesoft.swing.JideButton screen3DuplicateButton;
        private com.jidesoft.swing.JideButton screen3EditButton;
        private javax.swing.JComboBox<ViewConfig> screen3ViewCombo;
        private javax.swing.JLabel screen3PostLabel;
        private javax.swing.JLabel screen3PreLabel;
        private com.jidesoft.swing.JideButton screen3RemoveButton;
        private javax.swing.JLabel screen3DockSideLabel;
        private javax.swing.JComboBox<String> screen3DockSideCombo;
        private javax.swing.JLabel screen3DockIndexLabel;
        private javax.swing.JComboBox<String> screen3DockIndexCombo;
        private javax.swing.JCheckBox screen3CheckBox;
        private com.jidesoft.swing.JideButton screen4AddButton;
        private com.jidesoft.swing.JideButton screen2AddButton;
        private com.jidesoft.swing.JideButton screen2DuplicateButton;
        private javax.swing.JComboBox<String> screen5DockIndexCombo;
        private com.jidesoft.swing.JideButton screen5AddButton;
        private javax.swing.JLabel screen5DockIndexLabel;
        private com.jidesoft.swing.JideButton screen3AddButton;
        private javax.swing.JLabel screen2DockIndexLabel;
        private javax.swing.JComboBox<String> screen2DockIndexCombo;
        private javax.swing.JLabel screen2DockSideLabel;
        private javax.swing.JComboBox<String> screen2DockSideCombo;
        private com.jidesoft.swing.JideButton screen2EditButton;
        private javax.swing.JCheckBox screen2CheckBox;
        private javax.swing.JLabel screen2PostLabel;
        private javax.swing.JLabel screen2PreLabel;
        private com.jidesoft.swing.JideButton screen2RemoveButton;
        private javax.swing.JComboBox<ViewConfig> screen2ViewCombo;
        private javax.swing.JLabel screen5NumberLabel;
        private javax.swing.JLabel screen4NumberLabel;
        private javax.swing.JLabel screen3NumberLabel;
        private javax.swing.JLabel screen2NumberLabel;
        // End of variables declaration//GEN-END:variables

}
