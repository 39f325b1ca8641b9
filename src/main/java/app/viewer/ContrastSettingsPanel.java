/*
 * Edits the window/level presets on a settings page, working on a private copy of the shared
 * preset list and writing it back only when Apply or OK is pressed, so Cancel leaves the stored
 * list unchanged. markInitialized loads the copy and then builds the table and buttons bound to
 * it, and every editing method depends on both existing. Add and edit show a dialog again and
 * again until the description is unique and the key stroke belongs to neither another preset nor a
 * keyboard action. Remove, duplicate and the move buttons act on the selected table row.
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
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

public class ContrastSettingsPanel extends SettingsPanel {
	
	/**
	 * Only the superclass is set up here; the preset model and all widgets stay null until
	 * markInitialized runs.
	 */
	public ContrastSettingsPanel(ImageViewer viewer, SettingsDialog panelContext) {
		super(viewer, panelContext);
	}
	
	/* Provides a table model for editing preset list */
	
	private WindowPresetTableModel presetModel = null;	

	@Override
	public void markInitialized() {
		// The copy must be loaded first because buildUi hands presetModel to the table; in the
		// other order setModel would be given null. The superclass call comes last, after the
		// model and widgets exist.
		loadPresets();
		buildUi();
		super.markInitialized();		
	}
	
	@Override
	public boolean isApplyAllowed() {
		// Saving is skipped until the page has been built, since presetModel is still null before
		// then. The method returns true whatever happens, so a failed save never blocks Apply.
		if(initialized)
			savePresets();
		return true;
	}

	@Override
	public boolean isCancelAllowed() {
		// No work is needed: edits live only in presetModel, and nothing writes them to the shared
		// settings on this path.
		return true;
	}

	@Override
	public boolean isOkAllowed() {
		// Same as Apply: the working copy is pushed to the shared list once the page exists, and
		// OK is never refused.
		if(initialized)
			savePresets();
		return true;
	}

	/* Extracts a copy of ViewerSettings.getInstance().getWindowLevelPresets() */	
	private void loadPresets() {
		// Each call replaces the working model, and the table shows whichever model was present
		// when buildUi ran.
		presetModel = ViewerSettings.getInstance().getWindowLevelPresets().copy(); //get a copy to allow future canceling from dialog
	}

	/* Sets in ViewerSettings.getInstance().getWindowLevelPresets() */	
	private void savePresets() {
		try {
			// Replaces the contents of the shared preset list with the working copy. Any exception
			// is only printed, so Apply and OK still go ahead even when the write fails.
			ViewerSettings.getInstance().getWindowLevelPresets().copyFrom(presetModel);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/* Adds a new preset with default values */
	public void addPreset() {
		// The suggested name counts from the current size: with 3 presets it is "Contrast preset
		// 4". That name can still match an existing description, and the check below then rejects
		// it.
		String description = "Contrast preset " + (presetModel.size() + 1);
		WindowLevelPreset preset = new WindowLevelPreset(description, 256, 128);
		// One dialog edits this same preset object on every pass, so values the user entered are
		// still there when the dialog reopens after an error.
		WinLevelPresetDialog editDialog = new WinLevelPresetDialog(viewer, dialog.getViewerFrame(), dialog, preset);
		boolean complete = false;
		// Repeats until the entered values pass every check, or until the user closes the dialog
		// with anything but OK.
		do {
			editDialog.setVisible(true);
			if(editDialog.getResult() == JOptionPane.OK_OPTION) {
				// Checks run in a fixed order: description among presets first, then key stroke
				// among presets, then key stroke among keyboard actions. Only the first failure is
				// reported.
				if(presetModel.findByDescription(preset.getDescription()) == null) {
					WindowLevelPreset otherMapping = presetModel.findByKeyStroke(preset.getKeyStroke());
					// Prefers the bindings being edited on the keyboard page of this same dialog,
					// so unapplied shortcut changes are taken into account. The cast requires that
					// page's panel to implement ActionContext.
					KeyBindingTableModel bindings = ((ActionContext)dialog.getKeyboardPage().getPanel()).getTableModel();
					KeyAction otherAction = null;
					if(bindings == null)
						bindings = ViewerSettings.getInstance().getKeyBindings();
					// When neither the keyboard page nor the stored settings supply bindings, no
					// action conflict can be found and only the preset checks apply.
					if(bindings != null)
						otherAction = bindings.findByKeyStroke(preset.getKeyStroke());
					if(otherMapping != null) {
						complete = false;
						SwingUtils.showInfoDialog(
							this, 
							Messages.getPrimaryLogger().getString("winLevelPresetsFrame.presetForKeyStrokeAlreadyExistsError"), 
							Messages.getPrimaryLogger().getString("err.dlg.generic.title"), 
							JOptionPane.ERROR_MESSAGE
						);																	
					}
					else if(otherAction != null) {
						complete = false;
						SwingUtils.showInfoDialog(
							this, 
							Messages.getPrimaryLogger().getString("winLevelPresetsFrame.actionForKeyStrokeAlreadyExistsError"), 
							Messages.getPrimaryLogger().getString("err.dlg.generic.title"), 
							JOptionPane.ERROR_MESSAGE
						);																	
					}
					else {
						complete = true;
						// Reached only when all three checks pass; setting complete ends the loop.
						presetModel.addOrUpdate(preset, false);
					}
				}
				else {
					complete = false;
					SwingUtils.showInfoDialog(
						this, 
						Messages.getPrimaryLogger().getString("winLevelPresetsFrame.presetForDescrAlreadyExistsError"), 
						Messages.getPrimaryLogger().getString("err.dlg.generic.title"), 
						JOptionPane.ERROR_MESSAGE
					);									
				}
			}
		} while((!complete) && (editDialog.getResult() == JOptionPane.OK_OPTION));
	}
	
	/* Allows modifying the current preset */
	public void editPreset() {
		// A result of -1 means no row is selected, and then nothing happens.
		int index = presetTable.getSelectedRow();
		if(index != -1) {
			WindowLevelPreset fromPool = presetModel.getPreset(index);
			if(fromPool != null) {
				// The dialog edits a copy, so a cancelled or rejected edit leaves the stored
				// preset untouched. Changes reach it only through copyFrom after every check
				// passes.
				WindowLevelPreset modelPreset = fromPool.copy();
				WinLevelPresetDialog editDialog = new WinLevelPresetDialog(viewer, dialog.getViewerFrame(), dialog, modelPreset);	
				boolean complete = false;
				do {
					editDialog.setVisible(true);
					if(editDialog.getResult() == JOptionPane.OK_OPTION) {
						// The lookup can return the edited preset itself when its description is
						// unchanged; the identity test against fromPool keeps that case from
						// counting as a clash.
						WindowLevelPreset otherByDescr = presetModel.findByDescription(modelPreset.getDescription());
						if((otherByDescr != null) && (otherByDescr != fromPool)) { //description must be unique
							complete = false;
							SwingUtils.showInfoDialog(
								this, 
								Messages.getPrimaryLogger().getString("winLevelPresetsFrame.presetForDescrAlreadyExistsError"), 
								Messages.getPrimaryLogger().getString("err.dlg.generic.title"), 
								JOptionPane.ERROR_MESSAGE
							);
						}
						else {							
							KeyStroke k_stroke = modelPreset.getKeyStroke();
							WindowLevelPreset otherByStroke = presetModel.findByKeyStroke(k_stroke);
							// The same source of bindings as in addPreset. Unlike the preset
							// check, this one has no exception for the preset being edited: any
							// keyboard action already holding the key stroke rejects it.
							KeyBindingTableModel bindings = ((ActionContext)dialog.getKeyboardPage().getPanel()).getTableModel();
							KeyAction otherAction = null;
							if(bindings == null)
								bindings = ViewerSettings.getInstance().getKeyBindings();
							if(bindings != null)
								otherAction = bindings.findByKeyStroke(k_stroke);
							if((otherByStroke != null) && (otherByStroke != fromPool)) { //key stroke must be unique
								complete = false;								
								SwingUtils.showInfoDialog(
									this, 
									Messages.getPrimaryLogger().getString("winLevelPresetsFrame.presetForKeyStrokeAlreadyExistsError"), 
									Messages.getPrimaryLogger().getString("err.dlg.generic.title"), 
									JOptionPane.ERROR_MESSAGE
								);													
							}
							else if(otherAction != null) {
								complete = false;
								SwingUtils.showInfoDialog(
									this, 
									Messages.getPrimaryLogger().getString("winLevelPresetsFrame.actionForKeyStrokeAlreadyExistsError"), 
									Messages.getPrimaryLogger().getString("err.dlg.generic.title"), 
									JOptionPane.ERROR_MESSAGE
								);																
							}
							else {
								complete = true;
								//commit changes to the current preset and event notification 
								fromPool.copyFrom(modelPreset);
								// fromPool was changed in place rather than through a model
								// setter, so the model must be told explicitly for the table to
								// show the new values.
								presetModel.fireChanged();							
							}
						}						
					}
				}
				while((!complete) && (editDialog.getResult() == JOptionPane.OK_OPTION));
			}
		}
	}
	
	/* Allows creating a copy of the current preset */
	protected void duplicatePreset() {
		// Only the selected row is duplicated; with no selection nothing happens.
		int index = presetTable.getSelectedRow();
		if(index != -1) {
			WindowLevelPreset fromPool = presetModel.getPreset(index);
			if(fromPool != null) {
				WindowLevelPreset duplicateA = fromPool.copy(); //create copy of the current preset
				String base_l = duplicateA.getDescription(); //modify its description to be unique
				String new_suffix = " - Copy";				
				String suggestedDescription = base_l + new_suffix;
				// The suffix number starts at 2. For a preset named "Lung", the name tried first
				// is "Lung - Copy"; if that is taken, then "Lung - Copy 2", then "Lung - Copy 3",
				// until an unused name is found.
				int idx = 2;
				while(presetModel.findByDescription(suggestedDescription) != null)
					suggestedDescription = base_l + new_suffix + " " + (idx++);
				duplicateA.setDescription(suggestedDescription);
				// The copy gets no key stroke so it cannot share a shortcut with the original. It
				// is added at once, without opening the edit dialog.
				duplicateA.setKeyStroke((KeyStroke)null);										
				presetModel.addOrUpdate(duplicateA, false);
			}
		}
	}
	
	/* Remove currently selected preset from the pool */
	public void removePreset() {
		// Removal works on the selected row only. After removing row 0, no row is selected again
		// here.
		int index = presetTable.getSelectedRow();
		if(index != -1) {
			presetModel.removePreset(index);
			if(index > 0)
				presetTable.getSelectionModel().setSelectionInterval(index - 1, index - 1); //select the previous row
		}
	}
	
	/* Clears the presets pool */
	public void removeAllPresets() {
		// Only the working copy is emptied; the shared list changes when Apply or OK is pressed.
		presetModel.clearAll();
	}
	
	public void moveUp() {
		int index = presetTable.getSelectedRow();
		// Both "no selection" (-1) and the first row (0) fail this test, so neither can move up.
		if(index > 0) {				
			WindowLevelPreset upper = presetModel.getPreset(index - 1);
			WindowLevelPreset current = presetModel.getPreset(index);
			// Two setPreset calls swap the neighbours. Moving the selection with the row lets
			// repeated clicks keep moving the same preset.
			presetModel.setPreset(index - 1, current);
			presetModel.setPreset(index, upper);
			presetTable.getSelectionModel().setSelectionInterval(index - 1, index - 1);
		}
	}
	
	public void moveDown() {
		int index = presetTable.getSelectedRow();
		// Skips the case of no selection and the last row. With 5 presets, only rows 0 to 3 can
		// move down.
		if((index >= 0) && (index < presetModel.size() - 1)) {				
			WindowLevelPreset lower = presetModel.getPreset(index + 1);
			WindowLevelPreset current = presetModel.getPreset(index);
			presetModel.setPreset(index + 1, current);
			presetModel.setPreset(index, lower);
			presetTable.getSelectionModel().setSelectionInterval(index + 1, index + 1);
		}		
	}
	
	/**
	 * Builds the panel's components and layout.
	 */
	@SuppressWarnings("unchecked")
    private void buildUi() {

        // All widgets are created here instead of in the constructor. The editing methods use
        // presetTable, so they must not run before markInitialized.
        tablePanel = new JPanel();
        tableScrollPane = new JScrollPane();
        presetTable = new JTable();
        addButton = new JButton();
        editButton = new JButton();
        removeButton = new JButton();
        removeAllButton = new JButton();
        moveUpButton = new JButton();
        moveDownButton = new JButton();
        duplicateButton = new JButton();

        tablePanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("winLevelPresetsFrame.frameTitle")));

        // The model is set before column widths are applied because the table builds its columns
        // from the model. The code expects at least four columns; with fewer, getColumn(3) fails.
        presetTable.setModel(presetModel);
        // Single selection matches the editing methods, which all read one index from
        // getSelectedRow.
        presetTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A double click on a row opens the same edit dialog as the edit button.
        presetTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                onTableClicked(evt);
            }
        });
        tableScrollPane.setViewportView(presetTable);
        presetTable.getColumnModel().getColumn(0).setPreferredWidth(220);
        presetTable.getColumnModel().getColumn(1).setPreferredWidth(80);
        presetTable.getColumnModel().getColumn(2).setPreferredWidth(140);
        presetTable.getColumnModel().getColumn(3).setPreferredWidth(140);

        SwingUtils.styleTable(presetTable);

        addButton.setText(Messages.getPrimaryLogger().getString("winLevelPresetsFrame.addCaption"));
        addButton.setMargin(new Insets(2, 6, 2, 6));
        // Each button gets an SVG icon, sized to a square of SwingUtils.getButtonSize on each
        // side, next to its caption.
        SVGIcon icon = SwingUtils.loadSvgIcon("Add.svg");
        icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        addButton.setIcon(icon);
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onAddClicked(evt);
            }
        });

        editButton.setText(Messages.getPrimaryLogger().getString("winLevelPresetsFrame.modifyCaption"));
        editButton.setMargin(new Insets(2, 6, 2, 6));
        SVGIcon icon1 = SwingUtils.loadSvgIcon("Edit.svg");
        icon1.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        editButton.setIcon(icon1);
        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onEditClicked(evt);
            }
        });

        removeButton.setText(Messages.getPrimaryLogger().getString("winLevelPresetsFrame.removeCaption"));
        removeButton.setMargin(new Insets(2, 6, 2, 6));
        SVGIcon icon2 = SwingUtils.loadSvgIcon("Remove.svg");
        icon2.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        removeButton.setIcon(icon2);
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onRemoveClicked(evt);
            }
        });

        removeAllButton.setText(Messages.getPrimaryLogger().getString("winLevelPresetsFrame.removeAllCaption"));
        removeAllButton.setMargin(new Insets(2, 6, 2, 6));
        SVGIcon icon3 = SwingUtils.loadSvgIcon("RemoveAll.svg");
        icon3.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        removeAllButton.setIcon(icon3);
        removeAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onRemoveAllClicked(evt);
            }
        });

        // The move buttons show only their icon, with the caption placed in the tooltip.
        moveUpButton.setToolTipText(Messages.getPrimaryLogger().getString("winLevelPresetsFrame.moveUpCaption"));
        moveUpButton.setMargin(new Insets(2, 6, 2, 6));
        SVGIcon icon4 = SwingUtils.loadSvgIcon("Up.svg");
        icon4.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        moveUpButton.setIcon(icon4);
        moveUpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onMoveUpClicked(evt);
            }
        });

        moveDownButton.setToolTipText(Messages.getPrimaryLogger().getString("winLevelPresetsFrame.moveDownCaption"));
        moveDownButton.setMargin(new Insets(2, 6, 2, 6));
        SVGIcon icon5 = SwingUtils.loadSvgIcon("Down.svg");
        icon5.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        moveDownButton.setIcon(icon5);
        moveDownButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onMoveDownClicked(evt);
            }
        });

        duplicateButton.setText(Messages.getPrimaryLogger().getString("winLevelPresetsFrame.duplicateCaption"));
        duplicateButton.setMargin(new Insets(2, 6, 2, 6));
        SVGIcon icon6 = SwingUtils.loadSvgIcon("Duplicate.svg");
        icon6.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        duplicateButton.setIcon(icon6);
        duplicateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onDuplicateClicked(evt);
            }
        });

        // Puts the table with the two move buttons to its right, and below it a row of add, edit
        // and duplicate and then a row of remove and remove all.
        GroupLayout tablePanelLayout = new GroupLayout(tablePanel);
        tablePanel.setLayout(tablePanelLayout);
        tablePanelLayout.setHorizontalGroup(
            tablePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(tablePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(tablePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(tablePanelLayout.createSequentialGroup()
                        .addComponent(tableScrollPane)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(tablePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(moveUpButton, GroupLayout.Alignment.TRAILING)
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
                                .addComponent(editButton)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(duplicateButton)))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );

        // Gives both move buttons the same width, and the five action buttons a shared width.
        tablePanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {moveDownButton, moveUpButton});

        tablePanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {addButton, duplicateButton, editButton, removeAllButton, removeButton});

        // The scroll pane prefers a height of 310 and can grow, while the move buttons stay at the
        // top of its column.
        tablePanelLayout.setVerticalGroup(
            tablePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(tablePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(tablePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(tablePanelLayout.createSequentialGroup()
                        .addComponent(moveUpButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(moveDownButton)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(tableScrollPane, GroupLayout.DEFAULT_SIZE, 310, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(tablePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(addButton)
                    .addComponent(editButton)
                    .addComponent(duplicateButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(tablePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(removeButton)
                    .addComponent(removeAllButton))
                .addContainerGap())
        );

        // Gives the five action buttons the same height, so both rows line up.
        tablePanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {addButton, duplicateButton, editButton, removeAllButton, removeButton});

        // The outer layout lets the titled table panel fill this page, with standard gaps at the
        // edges.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tablePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tablePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    private void onTableClicked(MouseEvent evt) {
    	// Only a double click opens the editor. Null is passed because the handler ignores its
    	// event.
    	if(evt.getClickCount() == 2)
    		onEditClicked(null);
    }

    private void onAddClicked(ActionEvent evt) {
    	addPreset();
    }

    private void onEditClicked(ActionEvent evt) {
    	editPreset();
    }

    private void onRemoveClicked(ActionEvent evt) {
    	removePreset();
    }

    private void onRemoveAllClicked(ActionEvent evt) {
    	removeAllPresets();
    }

    private void onMoveUpClicked(ActionEvent evt) {
        moveUp();
    }

    private void onMoveDownClicked(ActionEvent evt) {
        moveDown();
    }

    private void onDuplicateClicked(ActionEvent evt) {
        duplicatePreset();
    }


    /**
     * All widget fields are assigned in buildUi and stay null until markInitialized has run.
     */
    private JButton addButton;
    private JButton duplicateButton;
    private JPanel tablePanel;
    private JButton editButton;
    private JButton moveDownButton;
    private JButton moveUpButton;
    private JTable presetTable;
    private JButton removeAllButton;
    private JButton removeButton;
    private JScrollPane tableScrollPane;
}
