/*
 * Lets the user edit the list of DICOM devices held by ViewerSettings through a table and a set of
 * buttons, working on the model returned by copy() rather than on the stored one. markInitialized
 * loads that working model first and then builds the Swing layout, because the table is bound to
 * it. A double click on a row, and each button, route to a handler that changes deviceModel and,
 * where needed, moves the table selection. isApplyAllowed and isOkAllowed push the working model
 * back with copyFrom once the panel is initialized, and isCancelAllowed writes nothing back.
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
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

/**
 * An option panel with the list of DICOM devices.
 */
public class DicomDeviceSettingsPanel extends SettingsPanel 
{

    /**
     * Working list that the table shows and every handler edits. It stays null until
     * markInitialized runs loadDevices.
     */
    private DicomDeviceTableModel deviceModel=null;

    /**
     * Creates a new DicomDeviceSettingsPanel object.
     *
     * @param viewer the image viewer.
     * @param context the panel context.
     */

    public DicomDeviceSettingsPanel(ImageViewer viewer, SettingsDialog context)
    {
        // No components are created here; loading the list and building the layout both wait for
        // markInitialized.
        super(viewer, context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void markInitialized()
    {
        // The list must be loaded before buildLayout, because buildLayout hands deviceModel to the
        // table as its model.
        loadDevices();
        buildLayout();
        super.markInitialized();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isApplyAllowed()
    {
        // Saving only when initialized keeps a panel that was never set up from writing anything
        // back. The result is true either way, so this panel does not block an apply.
        if (initialized) {
            saveDevices();
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCancelAllowed()
    {
        // This panel writes nothing back on cancel, so edits to deviceModel are not pushed to
        // ViewerSettings.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOkAllowed()
    {
        // Same save-then-allow rule as isApplyAllowed, run for the OK button.
        if (initialized) {
            saveDevices();
        }
        return true;
    }

    private void loadDevices()
    {
        // Takes the model returned by copy() as the working list; saveDevices later pushes it back
        // into the same settings object with copyFrom.
        deviceModel = ViewerSettings.getInstance().getDicomDevices().copy();
    }

    private void saveDevices()
    {
        try {
            // Any exception from copyFrom is printed and swallowed, so the caller still sees true
            // from apply or OK.
            ViewerSettings.getInstance().getDicomDevices().copyFrom(deviceModel);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void buildLayout()
    {
        // All components are created new on every call; in this class buildLayout is called only
        // from markInitialized.
        panel = new JPanel();
        scrollPane = new JScrollPane();
        deviceTable = new JTable();
        addButton = new JButton();
        modifyButton = new JButton();
        removeButton = new JButton();
        moveUpButton = new JButton();
        moveDownButton = new JButton();
        duplicateButton = new JButton();
        removeAllButton = new JButton();

        // Visible texts are looked up by key through Messages.getPrimaryLogger().
        panel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("dicomDevice.list")));
        deviceTable.setModel(deviceModel);
        // Single selection matters here: move, modify, remove and duplicate all act on
        // getSelectedRow() alone.
        deviceTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        deviceTable.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent evt)
            {
                onTableMouseClicked(evt);
            }
        });

        scrollPane.setViewportView(deviceTable);
        SwingUtils.styleTable(deviceTable);
        
        // Each button gets a narrow margin and an SVG icon sized as a square of
        // SwingUtils.getButtonSize() on each side.
        addButton.setText(Messages.getPrimaryLogger().getString("generic.add"));
        addButton.setMargin(new Insets(2, 6, 2, 6));
        {
        	// The braces scope icon, so the same local name can be reused for every button.
        	SVGIcon icon = SwingUtils.loadSvgIcon("Add.svg");
        	icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        	addButton.setIcon(icon);
        }
        addButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                onAddClicked(evt);
            }
        });

        modifyButton.setText(Messages.getPrimaryLogger().getString("generic.modify"));
        modifyButton.setMargin(new Insets(2, 6, 2, 6));
        {
        	SVGIcon icon = SwingUtils.loadSvgIcon("Edit.svg");
        	icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        	modifyButton.setIcon(icon);
        }
        modifyButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                onModifyClicked(evt);
            }
        });

        removeButton.setText(Messages.getPrimaryLogger().getString("generic.remove"));
        removeButton.setMargin(new Insets(2, 6, 2, 6));
        {
        	SVGIcon icon = SwingUtils.loadSvgIcon("Remove.svg");
        	icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        	removeButton.setIcon(icon);
        }
        removeButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                onRemoveClicked(evt);
            }
        });

        // The two move buttons carry only a tooltip and an icon, with no text.
        moveUpButton.setToolTipText(Messages.getPrimaryLogger().getString("generic.moveUp"));
        moveUpButton.setMargin(new Insets(2, 6, 2, 6));
        {
        	SVGIcon icon = SwingUtils.loadSvgIcon("Up.svg");
        	icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        	moveUpButton.setIcon(icon);
        }
        moveUpButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                onMoveUpClicked(evt);
            }
        });

        moveDownButton.setToolTipText(Messages.getPrimaryLogger().getString("generic.moveDown"));
        moveDownButton.setMargin(new Insets(2, 6, 2, 6));
        {
        	SVGIcon icon = SwingUtils.loadSvgIcon("Down.svg");
        	icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        	moveDownButton.setIcon(icon);
        }
        moveDownButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                onMoveDownClicked(evt);
            }
        });

        duplicateButton.setText(Messages.getPrimaryLogger().getString("generic.duplicate"));
        {
        	SVGIcon icon = SwingUtils.loadSvgIcon("Duplicate.svg");
        	icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        	duplicateButton.setIcon(icon);
        }
        duplicateButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                onDuplicateClicked(evt);
            }
        });

        removeAllButton.setText(Messages.getPrimaryLogger().getString("generic.removeAll"));
        removeAllButton.setMargin(new Insets(2, 6, 2, 6));
        {
        	SVGIcon icon = SwingUtils.loadSvgIcon("RemoveAll.svg");
        	icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        	removeAllButton.setIcon(icon);
        }
        removeAllButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                onRemoveAllClicked(evt);
            }
        });

        // Inner layout: the table fills the top with the up and down buttons stacked to its right.
        // Below it, add, modify and duplicate form one row, and remove and remove all form a
        // second row.
        GroupLayout panelLayout = new GroupLayout(panel);
        panel.setLayout(panelLayout);
        // The table's preferred width of 625 with a Short.MAX_VALUE maximum lets it take all extra
        // width. The trailing addGap(0, 0, Short.MAX_VALUE) keeps the two button rows packed to
        // the left.
        panelLayout.setHorizontalGroup(
            panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(panelLayout.createSequentialGroup()
                        .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 625, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(moveUpButton, GroupLayout.Alignment.TRAILING)
                            .addComponent(moveDownButton, GroupLayout.Alignment.TRAILING)))
                    .addGroup(panelLayout.createSequentialGroup()
                        .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(panelLayout.createSequentialGroup()
                                .addComponent(removeButton)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(removeAllButton))
                            .addGroup(panelLayout.createSequentialGroup()
                                .addComponent(addButton)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(modifyButton)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(duplicateButton)))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Linking the five text buttons horizontally gives each the width of the widest one, so
        // the two rows line up in columns.
        panelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {addButton, duplicateButton, modifyButton, removeAllButton, removeButton});
        
        // Vertically, the flexible gap under the up and down buttons keeps them at the top, while
        // the table, preferred 310 high, stretches. The button rows sit below and are aligned on
        // their text baselines.
        panelLayout.setVerticalGroup(
            panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, panelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(panelLayout.createSequentialGroup()
                        .addComponent(moveUpButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(moveDownButton)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 310, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(addButton)
                    .addComponent(modifyButton)
                    .addComponent(duplicateButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(removeButton)
                    .addComponent(removeAllButton))
                .addContainerGap())
        );
        // The same five buttons also share one height.
        panelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {addButton, duplicateButton, modifyButton, removeAllButton, removeButton});
        
        // The outer layout only wraps the titled panel in container gaps and lets it grow in both
        // directions.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    /**
     * Opens the selected device for editing on a double click.
     */
    private void onTableMouseClicked(MouseEvent evt)
    {
        // Only a click count of exactly 2 opens the editor, so a triple click does nothing.
        // Passing null is allowed because onModifyClicked never reads its event.
        if (evt.getClickCount() == 2) {
            onModifyClicked(null);
        }
    }

    /**
     * These handlers forward to the protected actions below, which a subclass can override.
     */
    private void onAddClicked(ActionEvent evt)
    {
        add();
    }

    private void onModifyClicked(ActionEvent evt)
    {
        edit();
    }

    private void onRemoveClicked(ActionEvent evt)
    {
        remove();
    }

    private void onMoveDownClicked(ActionEvent evt)
    {
        // Swaps the selected device with the one below by writing each into the other's slot with
        // setDevice. The selection then follows the moved device, so repeated clicks keep moving
        // the same one. Example: with three devices and row 1 selected, rows 1 and 2 swap and row
        // 2 becomes selected. With row 2 selected, the last row, nothing happens.
        int idx = deviceTable.getSelectedRow();
        
        if (idx != -1) {
            if (idx < (deviceModel.getDeviceCount() - 1)) {
                DicomDevice item1 = deviceModel.getDevice(idx);
                DicomDevice item2 = deviceModel.getDevice(idx + 1);
                
                deviceModel.setDevice(item1, idx + 1);
                deviceModel.setDevice(item2, idx);
                
                deviceTable.getSelectionModel().setSelectionInterval(idx + 1, idx + 1);
            }
        }
    }

    private void onMoveUpClicked(ActionEvent evt)
    {
        // Mirror of onMoveDownClicked. Row 0 cannot move up; any other row swaps with the one
        // above it, and the selection follows to idx - 1.
        int idx = deviceTable.getSelectedRow();
        
        if (idx != -1) {
            if (idx > 0) {
                DicomDevice item1 = deviceModel.getDevice(idx);
                DicomDevice item2 = deviceModel.getDevice(idx - 1);

                deviceModel.setDevice(item1, idx - 1);
                deviceModel.setDevice(item2, idx);
                
                deviceTable.getSelectionModel().setSelectionInterval(idx - 1, idx - 1);
            }
        }
    }

    private void onRemoveAllClicked(ActionEvent evt)
    {
        removeAllDevices();
    }

    private void onDuplicateClicked(ActionEvent evt)
    {
        duplicate();
    }

    /**
     * Adds a new device, asking again while the chosen name is already in use.
     */
    protected void add()
    {
    	// The default name numbers past the current count, for example "DICOM Device 4" when three
    	// devices exist. It can still match an existing name, and the loop below catches that.
    	String name = "DICOM Device "+(deviceModel.getDeviceCount()+1);
    
        DicomDevice newDevice = new DicomDevice();
        newDevice.setName(name);
        newDevice.setCapabilities(1);

        // The dialog is given newDevice itself, and after it closes the name is read back from
        // that object. On a retry it therefore reopens with whatever the user last entered.
        DicomDeviceDialog dlg = new DicomDeviceDialog(viewer, newDevice, dialog, true);

        boolean done = true;
        // A result of 0 is the only outcome that adds a device. A name that findDevice already
        // knows shows an error and reopens the dialog. Any other result ends the loop without
        // adding anything.
        do {
            dlg.setVisible(true);
            if (dlg.getResult() == 0) {
                if (deviceModel.findDevice(newDevice.getName()) != null) {
                    done = false;
                    SwingUtils.showInfoDialog(this, Messages.getPrimaryLogger().getString("err.dlg.duplicatePrinterName.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.OK_OPTION);
                } else {
                    done = true;
                    deviceModel.addDevice(newDevice);
                }
            }
        } while (!done && dlg.getResult() == 0);
    }

    /**
     * Edits a copy of the selected device and applies it when the name is still unique.
     */
    protected void edit()
    {
        int index = deviceTable.getSelectedRow();
        
        if (index != -1) {
            DicomDevice device = deviceModel.getDevice(index);
            if (device != null) {
                DicomDevice newDevice = device.copy();
                String oldName = newDevice.getName();
                
                DicomDeviceDialog dlg = new DicomDeviceDialog(viewer, newDevice, dialog, true);
                
                boolean done = true;
                do {
                    dlg.setVisible(true);
                    if (dlg.getResult() == 0) {
                        // Keeping the old name is accepted even though findDevice finds it, since
                        // the match is this same device. Only a changed name that matches another
                        // device is rejected. Example: renaming A to B fails when B exists, while
                        // saving A under its own name succeeds.
                        if ((deviceModel.findDevice(newDevice.getName()) != null) &&
                            (!newDevice.getName().equals(oldName))) {
                            done = false;
                            SwingUtils.showInfoDialog(this, Messages.getPrimaryLogger().getString("err.dlg.duplicatePrinterName.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.OK_OPTION);
                        } else {
                            done = true;
                            device.copyFrom(newDevice);
                            // The device object was changed in place by copyFrom rather than
                            // through setDevice, so fireDevicesChanged is called to announce the
                            // change.
                            deviceModel.fireDevicesChanged();
                        }
                    }
                } while (!done && dlg.getResult() == 0);
            }
        }
    }

    protected void remove()
    {
        // After the row is removed, the selection moves to the row above it. When row 0 is
        // removed, no new selection is set.
        int index = deviceTable.getSelectedRow();
        
        if (index != -1) {
            deviceModel.removeDevice(index);
            
            if (index > 0) {
                deviceTable.getSelectionModel().setSelectionInterval(index - 1, index - 1);
            }
        }
    }

    protected void removeAllDevices()
    {
        // Clears the working list without asking for confirmation. The stored list changes only
        // when apply or OK calls saveDevices.
        deviceModel.clear();
    }

    /**
     * Adds a copy of the selected device under the first free " - Copy" name.
     */
    protected void duplicate()
    {
        int index = deviceTable.getSelectedRow();
        
        if (index != -1) {
            DicomDevice currentDevice = deviceModel.getDevice(index);
            
            if (currentDevice != null) {
                DicomDevice newDevice = currentDevice.copy();
                String baseName = newDevice.getName();
                // Tries "<name> - Copy" first, then "<name> - Copy 2", "<name> - Copy 3" and so
                // on, until findDevice returns null. Example: duplicating CT while "CT - Copy"
                // exists gives "CT - Copy 2", after which count has become 3.
                String name = baseName + " - Copy";
                int count = 2;
                
                while (deviceModel.findDevice(name) != null) {
                    name = baseName + " - Copy " + count++;
                }
                newDevice.setName(name);
                deviceModel.addDevice(newDevice);
            }
        }
    }

    /**
     * Swing components created by buildLayout; all are null until markInitialized runs.
     */
    private JButton addButton;
    private JPanel panel;
    private JTable deviceTable;
    private JButton duplicateButton;
    private JButton modifyButton;
    private JButton moveDownButton;
    private JButton moveUpButton;
    private JScrollPane scrollPane;
    private JButton removeAllButton;
    private JButton removeButton;
}
