/*
 * Settings page that edits key bindings on a private copy of the bindings held by ViewerSettings.
 * markInitialized takes the copy, loads the four button icons and then builds the table and
 * buttons. The order matters because the table reads the model and the buttons read the icons.
 * Add, edit, remove and remove-all change only the copy; add and edit reopen a KeyBindingDialog
 * until the chosen key stroke is free or the dialog ends with a result other than 0. Apply and OK
 * write the copy back to ViewerSettings once the inherited initialized flag is true, and Cancel
 * writes nothing.
 */
package app.viewer;

import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

public class ActionContext extends SettingsPanel {
    public ActionContext(ImageViewer app, SettingsDialog context) {
        super(app, context);
    }

    /**
     * Each icon is sized to a square of SwingUtils.getButtonSize() on both sides, so the four
     * buttons get matching icons; this must run before initComponents, which hands these fields to
     * the buttons.
     */
    private void loadIcons() {
        addIcon = SwingUtils.loadSvgIcon("Add.svg");
        addIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));

        editIcon = SwingUtils.loadSvgIcon("Edit.svg");
        editIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));

        removeIcon = SwingUtils.loadSvgIcon("Remove.svg");
        removeIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));

        removeAllIcon = SwingUtils.loadSvgIcon("RemoveAll.svg");
        removeAllIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
    }

    /**
     * Returns the working copy, not the stored bindings, so changes made through it stay unsaved
     * until Apply or OK.
     */
    public KeyBindingTableModel getTableModel() {
        return tableModel;
    }

    @Override
    public void markInitialized() {
        // The model must exist before initComponents passes it to the table, and the icons before
        // the buttons take them; the superclass call comes last, after the page is built.
        createTableModel();
        loadIcons();
        initComponents();

        super.markInitialized();
    }

    @Override
    public boolean isApplyAllowed() {
        // Saving only happens while the inherited initialized flag is true; before markInitialized
        // runs, tableModel is still null.
        if (initialized) {
            saveBindings();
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
            saveBindings();
        }

        return true;
    }

    private void createTableModel() {
        // The page edits a copy so the stored bindings stay unchanged until saveBindings copies
        // the edits back.
        tableModel = ViewerSettings.getInstance().getKeyBindings().copy();
    }

    private void saveBindings() {
        try {
            // Moves the working copy into the stored bindings; an exception is printed and
            // swallowed, and the callers still return true.
            ViewerSettings.getInstance().getKeyBindings().copyFrom(tableModel);
        } catch (Exception e) {
            e.printStackTrace();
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

        setLayout(new BorderLayout());

        table.setModel(tableModel);
        // Widths are set by column index 0 to 2, so the model must have at least three columns;
        // the first is three button sizes wide, e.g. 96 for a button size of 32.
        table.getColumnModel().getColumn(0).setPreferredWidth(3 * SwingUtils.getButtonSize());
        table.getColumnModel().getColumn(1).setPreferredWidth(500);
        table.getColumnModel().getColumn(2).setPreferredWidth(120);

        // Single selection fits edit and remove, which act only on getSelectedRow.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                onTableClicked(e);
            }
        });

        scrollPane.setViewportView(table);
        SwingUtils.styleTable(table);

        addButton.setText(Messages.getPrimaryLogger().getMessage("keyBindings.add"));
        addButton.setMargin(new Insets(2, 6, 2, 6));
        addButton.setIcon(addIcon);
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addBinding(e);
            }
        });

        editButton.setText(Messages.getPrimaryLogger().getMessage("keyBindings.viewModify"));
        editButton.setMargin(new Insets(2, 6, 2, 6));
        editButton.setIcon(editIcon);
        editButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editBinding(e);
            }
        });

        removeButton.setText(Messages.getPrimaryLogger().getMessage("keyBindings.remove"));
        removeButton.setMargin(new Insets(2, 6, 2, 6));
        removeButton.setIcon(removeIcon);
        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeBinding(e);
            }
        });

        removeAllButton.setText(Messages.getPrimaryLogger().getMessage("keyBindings.removeAll"));
        removeAllButton.setMargin(new Insets(2, 6, 2, 6));
        removeAllButton.setIcon(removeAllIcon);
        removeAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeAllBindings(e);
            }
        });

        GroupLayout actionGroupLayout = new GroupLayout(panel);
        panel.setLayout(actionGroupLayout);
        // The table spans the full width above a button row; the stretchable gap after the edit
        // button pushes remove and remove-all to the right edge.
        actionGroupLayout.setHorizontalGroup(
                actionGroupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(actionGroupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(actionGroupLayout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 680, Short.MAX_VALUE)
                                        .addGroup(actionGroupLayout.createSequentialGroup()
                                                .addComponent(addButton)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(editButton)
                                                .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(removeButton)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(removeAllButton)))
                                .addContainerGap())
        );
        // All four buttons take one common width, the widest of them.
        actionGroupLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {addButton, editButton, removeAllButton, removeButton});
        // The table starts at a height of 444 and takes any extra height, with the buttons on a
        // baseline-aligned row beneath it.
        actionGroupLayout.setVerticalGroup(
                actionGroupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(actionGroupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 444, Short.MAX_VALUE)
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addGroup(actionGroupLayout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(addButton)
                                        .addComponent(editButton)
                                        .addComponent(removeAllButton)
                                        .addComponent(removeButton))
                                .addContainerGap())
        );
        actionGroupLayout.linkSize(SwingConstants.VERTICAL, new Component[] {addButton, editButton, removeAllButton, removeButton});

        add(panel, BorderLayout.CENTER);
    }

    /**
     * A fresh KeyAction is filled in by the dialog; if its key stroke already has a binding in the
     * copy, an error is shown and the same dialog reopens on the same object, so the loop ends
     * only when the binding is added or the result is not 0.
     */
    private void addBinding(ActionEvent ev) {
        boolean done = false;
        KeyAction newBinding = new KeyAction();
        KeyBindingDialog dlg = new KeyBindingDialog(dialog, true, newBinding);
        do {
            dlg.setVisible(true);

            // Only a result of 0 counts as acceptance; any other result leaves the copy unchanged
            // and ends the loop.
            if (dlg.getResult() == 0) {
                KeyStroke keyStroke = newBinding.getKeyStroke();
                KeyAction currentBinding = tableModel.findByKeyStroke(keyStroke);

                if (currentBinding == null) {
                    done = true;
                    tableModel.addBinding(newBinding);
                } else {
                    done = false;
                    SwingUtils.showInfoDialog(this, Messages.getPrimaryLogger().getMessage("keyBindings.bindingForKeyStrokeAlreadyExistsError"), Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), 0);
                }
            }
        } while (!done && (dlg.getResult() == 0));
    }

    /**
     * Acts on the selected row only; with nothing selected (-1) or no binding at that index,
     * nothing happens.
     */
    private void editBinding(ActionEvent ev) {
        int index = table.getSelectedRow();
        if (index != -1) {
            KeyAction currentBinding = tableModel.getBinding(index);
            if (currentBinding != null) {
                // Make a copy so we don't modify original values if user cancels.

                KeyAction newBinding = currentBinding.copy();
                KeyBindingDialog dlg = new KeyBindingDialog(dialog, true, newBinding);
                boolean done = false;
                do {
                    dlg.setVisible(true);

                    if (dlg.getResult() == 0) {
                        KeyStroke keyStroke = newBinding.getKeyStroke();
                        KeyAction testBinding = tableModel.findByKeyStroke(keyStroke);

                        // Finding the edited binding itself (the same object, not just an equal
                        // one) is allowed, so keeping the row's own key stroke is not reported as
                        // a clash.
                        if ((testBinding == null) || (testBinding == currentBinding)) {
                            done = true;
                            // Only after the clash check are the confirmed values copied into the
                            // row's object, and then the model is refreshed.
                            currentBinding.copyFrom(newBinding);
                            tableModel.refresh();
                        } else {
                            done = false;
                            SwingUtils.showInfoDialog(this, Messages.getPrimaryLogger().getMessage("keyBindings.bindingForKeyStrokeAlreadyExistsError"), Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), 0);
                        }
                    }
                } while (!done && (dlg.getResult() == 0));
            }
        }
    }

    /**
     * After removing row i the selection moves to row i-1, e.g. removing row 3 selects row 2;
     * removing row 0 sets no new selection.
     */
    private void removeBinding(ActionEvent ev) {
        int index = table.getSelectedRow();
        if (index != -1) {
            tableModel.removeBinding(index);

            if (index > 0) {
                table.getSelectionModel().setSelectionInterval(index - 1, index - 1);
            }
        }
    }

    private void removeAllBindings(ActionEvent ev) {
        // Empties the copy at once, with no confirmation dialog.
        tableModel.clearBindings();
    }

    private void onTableClicked(MouseEvent e) {
        // Only a click count of exactly 2 opens the editor; editBinding does not use its event
        // argument, so null is passed.
        boolean doubleClick = (e.getClickCount() == 2);
        if (doubleClick) {
            editBinding(null);
        }
    }

    /**
     * Working copy of the bindings, shown by the table and written back by saveBindings.
     */
    private KeyBindingTableModel tableModel;
    private SVGIcon addIcon, editIcon, removeIcon, removeAllIcon;
    private JButton addButton, editButton, removeAllButton, removeButton;
    private JPanel panel;
    private JTable table;
    private JScrollPane scrollPane;
}
