/*
 * Settings page that edits the overlay-text list, held as HangingProtocolFrame items, on a copy of
 * ViewerSettings.getOverlayTexts(). markInitialized takes the copy before initComponents binds it
 * to the table. The buttons and a double-click then add, edit, duplicate, remove, reorder or reset
 * entries, in that copy only. Descriptions act as names and are kept unique through findByName
 * checks in add, edit and duplicate. Apply and OK copy the list back to ViewerSettings once the
 * inherited initialized flag is true, and Cancel writes nothing.
 */
package app.viewer;

import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

public class OverlaysSettingsPanel extends SettingsPanel {

    /**
     * Working copy of the overlay list; null until markInitialized replaces it.
     */
    private OverlayTextTableModel tableModel = null;

    public OverlaysSettingsPanel(ImageViewer viewer, SettingsDialog context) {
        super(viewer, context);
    }

    @Override
    public void markInitialized() {
        // The copy must exist before initComponents passes it to the table.
        tableModel = ViewerSettings.getInstance().getOverlayTexts().copy();

        initComponents();
        initDefaults();

        super.markInitialized();
    }

    @Override
    public boolean isApplyAllowed() {
        // Saving only happens while the inherited initialized flag is true; an unbuilt page still
        // has a null tableModel.
        if (initialized) {
            saveOverlays();
        }

        return true;
    }

    @Override
    public boolean isCancelAllowed() {
        // Cancel saves nothing, so edits held only in the copy never reach ViewerSettings.
        return true;
    }

    @Override
    public boolean isOkAllowed() {
        // OK saves exactly as Apply does, so either button alone commits the copy.
        if (initialized) {
            saveOverlays();
        }

        return true;
    }

    private void initDefaults() {
    }

    private void saveOverlays() {
        try {
            // Copies the working list into the stored one; any exception is printed and swallowed,
            // and the callers still return true.
            ViewerSettings.getInstance().getOverlayTexts().copyFrom(tableModel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addOverlay() {
        // The default name counts past the current size, e.g. three entries give "Overlay text 4".
        // It is not checked here, so if that name already exists the user sees the duplicate error
        // after confirming and must change it.
        String description = "Overlay text " + (tableModel.size() + 1);
        HangingProtocolFrame rule = new HangingProtocolFrame(description, "");
        // refreshEditor runs once before the first showing; each later pass of the loop reopens
        // this same dialog on the same rule.
        ModalSettingsDialog dialog = new ModalSettingsDialog(getDialog(), rule);
        dialog.refreshEditor();

        boolean done = false;
        do {
            dialog.setVisible(true);

            // Result 0 counts as acceptance; the entry is added only if no existing entry has the
            // same description, otherwise an error is shown and the loop reopens the dialog. Any
            // other result ends the loop with nothing added.
            if (dialog.getResult() == 0) {
                HangingProtocolFrame testRule = tableModel.findByName(rule.getDescription());
                if (testRule == null) {
                    done = true;
                    tableModel.addItem(rule);
                } else {
                    done = false;
                    SwingUtils.showInfoDialog(this, Messages.getPrimaryLogger().getMessage("textOverlay.ovTextForDescrAlreadyExistsError"), Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), 0);
                }
            }
        } while (!done && (dialog.getResult() == 0));
    }

    /**
     * Acts on the selected row only; with nothing selected (-1) or no item at that index, nothing
     * happens.
     */
    public void editOverlay() {
        int index = table.getSelectedRow();
        if (index != -1) {
            HangingProtocolFrame rule = tableModel.getItem(index);
            if (rule != null) {
                // Make a copy so we don't modify original values if user cancels.

                HangingProtocolFrame editedRule = rule.copy();

                ModalSettingsDialog dialog = new ModalSettingsDialog(getDialog(), editedRule);
                dialog.refreshEditor();
                boolean done = false;
                do {
                    dialog.setVisible(true);

                    if (dialog.getResult() == 0) {
                        HangingProtocolFrame testRule = tableModel.findByName(editedRule.getDescription());

                        // Finding the edited entry itself (the same object) is allowed, so keeping
                        // the entry's own description is not reported as a clash.
                        if ((testRule == null) || (testRule == rule)) {
                            done = true;
                            // Only after the name check are the edited values copied into the
                            // row's object, and then the model is refreshed.
                            rule.copyFrom(editedRule);
                            tableModel.refresh();
                        } else {
                            done = false;
                            SwingUtils.showInfoDialog(this, Messages.getPrimaryLogger().getMessage("textOverlay.ovTextForDescrAlreadyExistsError"), Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), 0);
                        }
                    }
                } while (!done && (dialog.getResult() == 0));
            }
        }
    }

    /**
     * Adds a renamed copy of the selected entry straight to the list, without opening a dialog.
     */
    protected void duplicateOverlay() {
        int index = table.getSelectedRow();
        if (index != -1) {
            HangingProtocolFrame rule = tableModel.getItem(index);
            if (rule != null) {
                rule = rule.copy();

                String description = rule.getDescription();
                String ruleName = description + " - Copy";

                // Ensure that the name is unique.
                int count = 2;
                // Tries "X - Copy", then "X - Copy 2", "X - Copy 3" and so on: if "CT" and "CT -
                // Copy" both exist, the copy of "CT" becomes "CT - Copy 2". The counter starts at
                // 2 because the plain suffix counts as the first copy.
                while (tableModel.findByName(ruleName) != null) {
                    ruleName = description + " - Copy " + count;
                    count++;
                }

                // The new name is set on the copy, so the selected entry keeps its own
                // description.
                rule.setDescription(ruleName);
                tableModel.addItem(rule);
            }
        }
    }

    public void removeOverlay() {
        int index = table.getSelectedRow();
        if (index != -1) {
            // Asks first; only a dialog result of 0 removes the row.
            int confirmed = SwingUtils.showYesNoCancelDialog(this, Messages.getPrimaryLogger().getMessage("textOverlay.removeConfirm"), Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), 0);

            if (confirmed == 0) {
                tableModel.removeItem(index);

                // The selection moves up one row, e.g. removing row 3 selects row 2; removing row
                // 0 sets no new selection.
                if (index > 0) {
                    table.getSelectionModel().setSelectionInterval(index - 1, index - 1);
                }
            }
        }
    }

    public void removeAllOverlays() {
        // Only a dialog result of 0 clears the list; any other answer keeps it.
        int confirmed = SwingUtils.showYesNoCancelDialog(this, Messages.getPrimaryLogger().getMessage("textOverlay.removeAllConfirm"), Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), 0);

        if (confirmed == 0) {
            tableModel.clearItems();
        }
    }

    /**
     * After confirmation the list is rebuilt from the five ViewerSettings default entries in this
     * fixed order, which becomes the table order.
     */
    protected void resetToDefaults() {
        int confirmed = SwingUtils.showYesNoCancelDialog(this, Messages.getPrimaryLogger().getMessage("textOverlay.resetAllToDefaultConfirm"), Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), 0);

        if (confirmed == 0) {
            // Clearing first makes the defaults replace the list rather than add to it.
            tableModel.clearItems();
            tableModel.addItem(ViewerSettings.createCtOverlay());
            tableModel.addItem(ViewerSettings.createMgOverlay());
            tableModel.addItem(ViewerSettings.createMrOverlay());
            tableModel.addItem(ViewerSettings.createUsOverlay());
            tableModel.addItem(ViewerSettings.createGenericOverlay());
        }
    }

    /**
     * Swaps the selected row with the one above it through two setItem calls; row 0 or no
     * selection (-1) fails the index > 0 test and nothing happens. E.g. with row 2 selected, rows
     * 1 and 2 trade places and row 1 becomes selected, so the selection follows the moved entry.
     */
    public void moveOverlayUp() {
        int index = table.getSelectedRow();
        if (index > 0) {
            HangingProtocolFrame prevRule = tableModel.getItem(index - 1);
            HangingProtocolFrame curRule = tableModel.getItem(index);

            tableModel.setItem(index - 1, curRule);
            tableModel.setItem(index, prevRule);

            table.getSelectionModel().setSelectionInterval(index - 1, index - 1);
        }
    }

    public void moveOverlayDown() {
        int index = table.getSelectedRow();
        // The upper bound excludes the last row: with 5 entries, rows 0 to 3 can move down and row
        // 4 cannot; no selection (-1) is excluded too.
        if ((index >= 0) && (index < tableModel.size() - 1)) {
            HangingProtocolFrame nextRule = tableModel.getItem(index + 1);
            HangingProtocolFrame curRule = tableModel.getItem(index);

            tableModel.setItem(index + 1, curRule);
            tableModel.setItem(index, nextRule);

            // The selection follows the moved entry to its new row.
            table.getSelectionModel().setSelectionInterval(index + 1, index + 1);
        }
    }

    private void initComponents() {
        panel = new JPanel();
        scrollPane = new JScrollPane();
        table = new JTable();
        addButton = new JButton();
        editButton = new JButton();
        removeButton = new JButton();
        removeAllButton = new JButton();
        moveUpButton = new JButton();
        moveDownButton = new JButton();
        duplicateButton = new JButton();
        resetButton = new JButton();

        panel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("textOverlay.overlaysTitle")));

        // The model is set before the column widths because the columns come from it; it must have
        // at least two columns.
        table.setModel(tableModel);
        // Single selection fits edit, duplicate, remove and the move buttons, which all act only
        // on getSelectedRow.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                onTableClicked(e);
            }
        });

        scrollPane.setViewportView(table);

        table.getColumnModel().getColumn(0).setPreferredWidth(200);
        table.getColumnModel().getColumn(1).setPreferredWidth(400);

        SwingUtils.styleTable(table);

        addButton.setText(Messages.getPrimaryLogger().getMessage("textOverlay.add"));
        addButton.setMargin(new Insets(2, 6, 2, 6));
        SVGIcon addIcon = SwingUtils.loadSvgIcon("Add.svg");
        addIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        addButton.setIcon(addIcon);
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onAddClicked(e);
            }
        });

        editButton.setText(Messages.getPrimaryLogger().getMessage("textOverlay.viewModify"));
        editButton.setMargin(new Insets(2, 6, 2, 6));
        SVGIcon editIcon = SwingUtils.loadSvgIcon("Edit.svg");
        editIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        editButton.setIcon(editIcon);
        editButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onEditClicked(e);
            }
        });

        removeButton.setText(Messages.getPrimaryLogger().getMessage("textOverlay.remove"));
        removeButton.setMargin(new Insets(2, 6, 2, 6));
        SVGIcon removeIcon = SwingUtils.loadSvgIcon("Remove.svg");
        removeIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        removeButton.setIcon(removeIcon);
        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onRemoveClicked(e);
            }
        });

        removeAllButton.setText(Messages.getPrimaryLogger().getMessage("textOverlay.removeAll"));
        removeAllButton.setMargin(new Insets(2, 6, 2, 6));
        SVGIcon removeAllIcon = SwingUtils.loadSvgIcon("RemoveAll.svg");
        removeAllIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        removeAllButton.setIcon(removeAllIcon);
        removeAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onRemoveAllClicked(e);
            }
        });

        // The move buttons carry an icon and a tooltip but no text; their tooltips come from the
        // winLevelPresetsFrame message keys.
        moveUpButton.setToolTipText(Messages.getPrimaryLogger().getMessage("winLevelPresetsFrame.moveUpCaption"));
        moveUpButton.setMargin(new Insets(2, 6, 2, 6));
        SVGIcon moveUpIcon = SwingUtils.loadSvgIcon("Up.svg");
        moveUpIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        moveUpButton.setIcon(moveUpIcon);
        moveUpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onMoveUpClicked(e);
            }
        });

        moveDownButton.setToolTipText(Messages.getPrimaryLogger().getMessage("winLevelPresetsFrame.moveDownCaption"));
        moveDownButton.setMargin(new Insets(2, 6, 2, 6));
        SVGIcon moveDownIcon = SwingUtils.loadSvgIcon("Down.svg");
        moveDownIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        moveDownButton.setIcon(moveDownIcon);
        moveDownButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onMoveDownClicked(e);
            }
        });

        duplicateButton.setText(Messages.getPrimaryLogger().getMessage("textOverlay.duplicate"));
        duplicateButton.setMargin(new Insets(2, 6, 2, 6));
        SVGIcon duplicateIcon = SwingUtils.loadSvgIcon("Duplicate.svg");
        duplicateIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        duplicateButton.setIcon(duplicateIcon);
        duplicateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onDuplicateClicked(e);
            }
        });

        resetButton.setText(Messages.getPrimaryLogger().getMessage("textOverlay.resetAllToDefault"));
        resetButton.setMargin(new Insets(2, 6, 2, 6));
        SVGIcon resetIcon = SwingUtils.loadSvgIcon("Reset.svg");
        resetIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        resetButton.setIcon(resetIcon);
        resetButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onResetClicked(e);
            }
        });

        GroupLayout textOverlayGroupLayout = new GroupLayout(panel);
        panel.setLayout(textOverlayGroupLayout);
        // The table sits beside a column of the up and down buttons. Below come two left-aligned
        // rows: add, edit, duplicate and, after an 18-pixel gap, reset; then remove and
        // remove-all. A stretchable gap takes the spare width on the right.
        textOverlayGroupLayout.setHorizontalGroup(
                textOverlayGroupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(textOverlayGroupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(textOverlayGroupLayout.createParallelGroup(Alignment.LEADING)
                                        .addGroup(textOverlayGroupLayout.createSequentialGroup()
                                                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 625, Short.MAX_VALUE)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addGroup(textOverlayGroupLayout.createParallelGroup(Alignment.LEADING)
                                                        .addComponent(moveUpButton, Alignment.TRAILING)
                                                        .addComponent(moveDownButton, Alignment.TRAILING)))
                                        .addGroup(textOverlayGroupLayout.createSequentialGroup()
                                                .addGroup(textOverlayGroupLayout.createParallelGroup(Alignment.LEADING)
                                                        .addGroup(textOverlayGroupLayout.createSequentialGroup()
                                                                .addComponent(removeButton)
                                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                                .addComponent(removeAllButton))
                                                        .addGroup(textOverlayGroupLayout.createSequentialGroup()
                                                                .addComponent(addButton)
                                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                                .addComponent(editButton)
                                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                                .addComponent(duplicateButton)
                                                                .addGap(18, 18, 18)
                                                                .addComponent(resetButton)))
                                                .addGap(0, 0, Short.MAX_VALUE)))
                                .addContainerGap())
        );
        // The two move buttons share one width and the five text buttons share another; reset is
        // left out of the width link and keeps its own width.
        textOverlayGroupLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {moveDownButton, moveUpButton});
        textOverlayGroupLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {addButton, duplicateButton, editButton, removeAllButton, removeButton});
        // The table starts at a height of 340 and takes any extra height; the up and down buttons
        // stack at its top with a stretchable gap below them.
        textOverlayGroupLayout.setVerticalGroup(
                textOverlayGroupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(textOverlayGroupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(textOverlayGroupLayout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE)
                                        .addGroup(textOverlayGroupLayout.createSequentialGroup()
                                                .addComponent(moveUpButton)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(moveDownButton)
                                                .addGap(0, 0, Short.MAX_VALUE)))
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addGroup(textOverlayGroupLayout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(addButton)
                                        .addComponent(editButton)
                                        .addComponent(duplicateButton)
                                        .addComponent(resetButton))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(textOverlayGroupLayout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(removeButton)
                                        .addComponent(removeAllButton))
                                .addContainerGap())
        );
        // The six text buttons share one height; the move buttons are not linked.
        textOverlayGroupLayout.linkSize(SwingConstants.VERTICAL, new Component[] {addButton, duplicateButton, editButton, removeAllButton, removeButton, resetButton});

        // The outer layout places the bordered panel inside the default container gaps and lets it
        // grow in both directions.
        GroupLayout textOverlaysGroupLayout = new GroupLayout(this);
        setLayout(textOverlaysGroupLayout);
        textOverlaysGroupLayout.setHorizontalGroup(
                textOverlaysGroupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(textOverlaysGroupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );
        textOverlaysGroupLayout.setVerticalGroup(
                textOverlaysGroupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(textOverlaysGroupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );
    }

    private void onTableClicked(MouseEvent e) {
        // Only a click count of exactly 2 opens the editor; the event argument is unused, so null
        // is passed.
        boolean doubleClick = (e.getClickCount() == 2);
        if (doubleClick) {
            onEditClicked(null);
        }
    }

    /**
     * Each button handler only forwards to the matching action method and ignores its event.
     */
    private void onAddClicked(ActionEvent e) {
        addOverlay();
    }

    private void onEditClicked(ActionEvent e) {
        editOverlay();
    }

    private void onRemoveClicked(ActionEvent e) {
        removeOverlay();
    }

    private void onRemoveAllClicked(ActionEvent e) {
        removeAllOverlays();
    }

    private void onMoveUpClicked(ActionEvent e) {
        moveOverlayUp();
    }

    private void onMoveDownClicked(ActionEvent e) {
        moveOverlayDown();
    }

    private void onDuplicateClicked(ActionEvent e) {
        duplicateOverlay();
    }

    private void onResetClicked(ActionEvent e) {
        resetToDefaults();
    }

    private JButton addButton, duplicateButton, editButton, moveDownButton;
    private JButton moveUpButton, removeButton, removeAllButton, resetButton;
    private JPanel panel;
    private JTable table;
    private JScrollPane scrollPane;
}
