/*
 * Edits an ordered list of hanging protocol rules inside a settings dialog, working on a copy of
 * the stored rules so the settings change only when Ok or Apply is pressed. markInitialized first
 * copies the rules from ClientSettings, then builds the table and buttons around that copy, and
 * only then calls the superclass. isApplyAllowed and isOkAllowed write the copy back only once the
 * initialized flag is set. Each button handler forwards to a public method that changes the copy,
 * using the table's selected row as the list index. Adding and editing reopen the rule dialog
 * until the name is unique or the user stops with a result other than Ok.
 */
package app.viewer;

import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Component;
import java.awt.Dimension;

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
 * Hanging protocols settings panel
 */
public class HangingProtocolsSettingsPanel extends SettingsPanel {

	/**
	 * Working copy of the stored rules, which also serves as the table model. It is null until
	 * markInitialized runs loadRules, so the public action methods must not be called before then.
	 */
	private HangingProtocolTableModel rules = null;

	// Controls
	private JButton addButton;
	private JButton duplicateButton;
	private JPanel buttonPanel;
	private JButton editButton;
	private JButton moveDownButton;
	private JButton moveUpButton;
	private JButton removeAllButton;
	private JButton removeButton;
	private JButton resetButton;
	private JScrollPane tableScroll;
	/**
	 * Row indices from ruleTable are used directly as indices into rules. This holds only while
	 * the table is neither sorted nor filtered.
	 */
	private JTable ruleTable;

	/**
	 * Constructor
	 * @param viewer reference to a viewer
	 * @param dialog reference to a dialog class
	 */
	public HangingProtocolsSettingsPanel(ImageViewer viewer, SettingsDialog dialog) {
		// No controls are built here. They are created later by markInitialized, so the control
		// fields stay null until then.
		super(viewer, dialog);
	}

	/**
	 * Mark panel as initialized
	 */
	@Override
	public void markInitialized() {
		// Rules must be loaded before buildComponents, because building sets rules as the table
		// model and sizes its first two columns. In the other order the table would receive a null
		// model.
		loadRules();
		buildComponents();
		super.markInitialized();
	}

	/**
	 * Check if changes can be applied
	 * 
	 * @return True if changes can be applied
	 */
	@Override
	public boolean isApplyAllowed() {
		// A panel that was never opened has no working copy to write back, so saving is skipped.
		// Apply is never refused, even when saving fails, because saveRules only prints its
		// errors.
		if (initialized)
			saveRules();
		return true;
	}

	/**
	 * Inform about availability of cancel button
	 * 
	 * @return True if Cancel button is allowed
	 */
	@Override
	public boolean isCancelAllowed() {
		// Cancel needs no check here; the working copy is simply not written back.
		return true;
	}

	/**
	 * Check if Ok button is allowed
	 * 
	 * @return True if Ok button is allowed
	 */
	@Override
	public boolean isOkAllowed() {
		// Ok saves in the same way as Apply and also always returns true.
		if (initialized)
			saveRules();
		return true;
	}

	/**
	 * Load rules
	 */
	private void loadRules() {
		// Copy rules
		rules = ClientSettings.getInstance().getHangingProtocols().copy();
	}

	/**
	 * Save rules
	 */
	private void saveRules(){
		// The stored protocol set is updated from the working copy through copyFrom. The same
		// working copy stays bound to the table afterwards.
		try {
			// Copy rules to settings
			ClientSettings.getInstance().getHangingProtocols().copyFrom(rules);
		}
		catch (Exception ex){
			// A failure is only printed, so the caller still sees success and the dialog carries
			// on.
			ex.printStackTrace();
		}
	}

	/**
	 * Reset all rules to default set
	 */
	public void resetAllToDefault() {
		// Nothing changes unless the answer is Yes; any other answer leaves the rules as they are.
		// As with every change here, only the working copy is affected.
		if (SwingUtils.showYesNoCancelDialog(this, Messages.getPrimaryLogger()
	            .getString("hangingProtocolsFrame.resetAllToDefaultConfirm"), Messages.getPrimaryLogger().getString(
	            "warn.dlg.generic.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			// Clearing first keeps the old rules out of the result, which then holds whatever
			// loadDefaults adds to an empty list.
			rules.clear();
			rules.loadDefaults();
		}
	}

	/**
	 * Add new rule
	 */
	public void addRule()
	{
		// The proposed name is one more than the current count: with 3 rules, the new rule is
		// offered as Hanging Protocol 4. That name can still clash with an existing rule, for
		// example after a removal, and the loop below catches it.
		String idx = String.valueOf(rules.size() + 1);
		HangingProtocol rule = new HangingProtocol("Hanging Protocol " + idx);

		// One dialog and one rule object are reused on every pass, so a refused attempt reopens on
		// the same rule.
		HangingProtocolDialog ruleDialog = new HangingProtocolDialog(viewer, dialog.getViewerFrame(), dialog, rule);
		// Only a duplicate name sets this to false. On any result other than Ok, the second loop
		// condition ends the loop regardless.
		boolean linkDone = true;
		do {
			// Display rule dialog
			ruleDialog.setVisible(true);
			// Only Ok is acted on; any other result leaves the list untouched.
			if (ruleDialog.getResult() == JOptionPane.OK_OPTION) {
				// Check if rule with the same name already exists
				if (rules.findProtocol(rule.getProtName()) != null) {
					// Names must be unique within the list. On a clash the user is told, and the
					// rule is not added.
					SwingUtils.showInfoDialog(this, Messages.getPrimaryLogger().getString(
							"hangingProtocolFrame.existingRuleNameError.msg"), Messages.getPrimaryLogger().getString(
							"err.dlg.generic.title"), JOptionPane.OK_OPTION);
					// Forces another pass: the result is still Ok, so the while condition holds
					// and setVisible shows the dialog again.
					linkDone = false;
				} else {
					linkDone = true;
					// Add item
					rules.addProtocol(rule);
				}
			}

		} while (!linkDone && ruleDialog.getResult() == JOptionPane.OK_OPTION);
	}

	/**
	 * Edit existing rule
	 */
	public void editRule()
	{
		// -1 means no row is selected, and the method then does nothing.
		int index = ruleTable.getSelectedRow();
		if (index != -1) {
			HangingProtocol rule = rules.getProtocol(index);
			if (rule != null) {
				// Copy rule
				HangingProtocol ruleCopy = rule.copy();

				// The original name is captured before the dialog can change it, so keeping a
				// rule's own name is not treated as a clash with itself.
				String oldName = ruleCopy.getProtName();

				// The dialog edits a copy, so Cancel or a refused name leaves the stored rule
				// unchanged.
				HangingProtocolDialog ruleDialog = new HangingProtocolDialog(viewer, dialog.getViewerFrame(), dialog,
						ruleCopy);
				boolean linkDone = true;
				do {
					// Display rule dialog
					ruleDialog.setVisible(true);
					if (ruleDialog.getResult() == JOptionPane.OK_OPTION) {
						// Check if rule with the same name already exists
						if ((rules.findProtocol(ruleCopy.getProtName()) != null) && (!ruleCopy.getProtName().equals(oldName))) {
							// A clash counts only when the new name exists and differs from the
							// original. Renaming A to B while B exists is refused, but saving A as
							// A passes.
							SwingUtils.showInfoDialog(this, Messages.getPrimaryLogger().getString(
									"hangingProtocolFrame.existingRuleNameError.msg"), Messages.getPrimaryLogger().getString(
									"err.dlg.generic.title"), JOptionPane.OK_OPTION);
							linkDone = false;
						} else {
							linkDone = true;
							// Copy settings
							rule.copyFrom(ruleCopy);
							// The rule is changed in place rather than through the model's
							// setters, so the model is notified here to refresh the table.
							rules.fireDataChanged();
						}
					}

				} while (!linkDone && ruleDialog.getResult() == JOptionPane.OK_OPTION);
			}
		}
	}

	/**
	 * Duplicate existing rule
	 */
	public void duplicateRule()
	{
		int index = ruleTable.getSelectedRow();
		if (index != -1) {
			HangingProtocol rule = rules.getProtocol(index);
			if (rule != null) {

				// The copy, not the selected rule, is renamed and added, so the original keeps its
				// name and position.
				rule = rule.copy();

				String name = rule.getProtName();
				String copyName = name + " - Copy";
				// Suffixes are tried in order until one is unused: " - Copy", then " - Copy 2", "
				// - Copy 3" and so on. Duplicating Rule while Rule - Copy and Rule - Copy 2 exist
				// gives Rule - Copy 3.
				int n = 2;
				while (rules.findProtocol(copyName) != null) {
					copyName = name + " - Copy " + n++;
				}
				rule.setProtName(copyName);
				rules.addProtocol(rule);

			}
		}
	}

    /**
     * Remove existing rule
     */
    public void removeRule()
    {
        int index = ruleTable.getSelectedRow();
        if (index != -1) {
        	// After a removal the row above becomes selected: removing row 3 selects row 2.
        	// Removing row 0 sets no selection here.
        	rules.removeProtocol(index);
            if (index > 0) {
            	ruleTable.getSelectionModel().setSelectionInterval(index - 1, index - 1);
            }
        }
    }

	/**
	 * Remove all rules
	 */
	public void removeAllRules()
	{
		// Unlike reset, this empties the list without asking for confirmation.
		rules.clear();
	}

	/**
	 * Move rule up
	 */
	public void moveRuleUp()
	{
		int index = ruleTable.getSelectedRow();
		// index > 0 excludes both the no-selection value -1 and the top row, which cannot move
		// further up.
		if (index > 0) {
			HangingProtocol theRule = rules.getProtocol(index - 1);
			HangingProtocol selectedRule = rules.getProtocol(index);
			// The two rules swap slots: for index 2, rule 2 goes to slot 1 and rule 1 goes to slot
			// 2.
			rules.setProtocol(selectedRule, index - 1);
			rules.setProtocol(theRule, index);
			// The selection follows the moved rule, so repeated clicks keep moving the same rule.
			ruleTable.getSelectionModel().setSelectionInterval(index - 1, index - 1);
		}
	}

	/**
	 * Move rule down
	 */
	public void moveRuleDown()
	{
		int index = ruleTable.getSelectedRow();
		// Only rows 0 through size minus 2 can move down: with 5 rules, row 4 stays put, and -1 is
		// excluded.
		if ((index >= 0) && (index < (rules.size() - 1))) {
			HangingProtocol theRule = rules.getProtocol(index + 1);
			HangingProtocol selectedRule = rules.getProtocol(index);
			rules.setProtocol(selectedRule, index + 1);
			rules.setProtocol(theRule, index);
			// The selection follows the moved rule down one row.
			ruleTable.getSelectionModel().setSelectionInterval(index + 1, index + 1);
		}
	}

	/**
	 * Construct UI elements
	 */
	private void buildComponents() {
		// Each call creates a new set of controls and layouts on this panel.
		buttonPanel = new JPanel();
		tableScroll = new JScrollPane();
		ruleTable = new JTable();
		addButton = new JButton();
		editButton = new JButton();
		removeButton = new JButton();
		removeAllButton = new JButton();
		moveUpButton = new JButton();
		moveDownButton = new JButton();
		duplicateButton = new JButton();
		resetButton = new JButton();

		buttonPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString(
		        "hangingProtocolsFrame.frameTitle")));

		// The working copy itself is the model, so the table shows the rules that the action
		// methods change.
		ruleTable.setModel(rules);
		ruleTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A double click opens editing for the selected row, just like the Edit button.
		ruleTable.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				onTableMouseClicked(evt);
			}
		});
		tableScroll.setViewportView(ruleTable);
		// Widths are set after setModel because the column model is built from the table model.
		// The model must offer at least two columns, or getColumn(1) fails.
		ruleTable.getColumnModel().getColumn(0).setPreferredWidth(180);
		ruleTable.getColumnModel().getColumn(1).setPreferredWidth(400);
		
		// Style the table
		SwingUtils.styleTable(ruleTable);

		addButton.setText(Messages.getPrimaryLogger().getString("hangingProtocolsFrame.addCaption")); // NOI18N
		addButton.setMargin(new java.awt.Insets(2, 6, 2, 6));
		// One icon variable is reused. Each button is given the icon loaded just before it, sized
		// to the shared button size.
		SVGIcon icon = SwingUtils.loadSvgIcon("Add.svg");
		icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		addButton.setIcon(icon);
		addButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onAddClicked(evt);
			}
		});
		
		editButton.setText(Messages.getPrimaryLogger().getString("hangingProtocolsFrame.modifyCaption")); // NOI18N
		editButton.setMargin(new java.awt.Insets(2, 6, 2, 6));
		icon = SwingUtils.loadSvgIcon("Edit.svg");
		icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		editButton.setIcon(icon);
		editButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onEditClicked(evt);
			}
		});
		
		removeButton.setText(Messages.getPrimaryLogger().getString("hangingProtocolsFrame.removeCaption")); // NOI18N
		removeButton.setMargin(new java.awt.Insets(2, 6, 2, 6));
		icon = SwingUtils.loadSvgIcon("Remove.svg");
		icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		removeButton.setIcon(icon);
		removeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onRemoveClicked(evt);
			}
		});
		
		removeAllButton.setText(Messages.getPrimaryLogger().getString("hangingProtocolsFrame.removeAllCaption")); // NOI18N
		removeAllButton.setMargin(new java.awt.Insets(2, 6, 2, 6));
		icon = SwingUtils.loadSvgIcon("RemoveAll.svg");
		icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		removeAllButton.setIcon(icon);
		removeAllButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onRemoveAllClicked(evt);
			}
		});
		
		// The move buttons carry only a tooltip and an icon, with no caption text.
		moveUpButton.setToolTipText(Messages.getPrimaryLogger().getString("hangingProtocolsFrame.moveUpCaption"));
		moveUpButton.setHorizontalAlignment(SwingConstants.LEFT);
		moveUpButton.setMargin(new java.awt.Insets(2, 6, 2, 6));
		icon = SwingUtils.loadSvgIcon("Up.svg");
		icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		moveUpButton.setIcon(icon);
		moveUpButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onMoveUpClicked(evt);
			}
		});
		
		moveDownButton.setToolTipText(Messages.getPrimaryLogger().getString("hangingProtocolsFrame.moveDownCaption"));
		moveDownButton.setHorizontalAlignment(SwingConstants.LEFT);
		moveDownButton.setMargin(new java.awt.Insets(2, 6, 2, 6));
		icon = SwingUtils.loadSvgIcon("Down.svg");
		icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		moveDownButton.setIcon(icon);
		moveDownButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onMoveDownClicked(evt);
			}
		});
		
		duplicateButton.setText(Messages.getPrimaryLogger().getString("hangingProtocolsFrame.duplicateCaption")); // NOI18N
		duplicateButton.setMargin(new java.awt.Insets(2, 6, 2, 6));
		icon = SwingUtils.loadSvgIcon("Duplicate.svg");
		icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		duplicateButton.setIcon(icon);
		duplicateButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onDuplicateClicked(evt);
			}
		});
		
		// Reset has caption text but no icon.
		resetButton.setText(Messages.getPrimaryLogger().getString("hangingProtocolsFrame.resetAllToDefault")); // NOI18N
		resetButton.setMargin(new java.awt.Insets(2, 6, 2, 6));
		resetButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onResetClicked(evt);
			}
		});

		GroupLayout buttonPanelLayout = new GroupLayout(buttonPanel);
		buttonPanel.setLayout(buttonPanelLayout);
		// Horizontal layout: the table, with the up and down buttons to its right. Below sits a
		// row with add, edit and duplicate, then an 18-pixel gap before reset. A second row holds
		// remove and remove all. The trailing flexible gap keeps the button rows from stretching.
		buttonPanelLayout
		        .setHorizontalGroup(buttonPanelLayout
		                .createParallelGroup(GroupLayout.Alignment.LEADING)
		                .addGroup(
		                        buttonPanelLayout
		                                .createSequentialGroup()
		                                .addContainerGap()
		                                .addGroup(
		                                        buttonPanelLayout
		                                                .createParallelGroup(GroupLayout.Alignment.LEADING)
		                                                .addGroup(
		                                                        GroupLayout.Alignment.TRAILING,
		                                                        buttonPanelLayout
		                                                                .createSequentialGroup()
		                                                                .addComponent(tableScroll)
		                                                                .addPreferredGap(
		                                                                        LayoutStyle.ComponentPlacement.RELATED)
		                                                                .addGroup(
		                                                                        buttonPanelLayout
		                                                                                .createParallelGroup(
		                                                                                        GroupLayout.Alignment.LEADING)
		                                                                                .addComponent(moveUpButton)
		                                                                                .addComponent(
		                                                                                        moveDownButton,
		                                                                                        GroupLayout.Alignment.TRAILING))).addGroup(
		                                                buttonPanelLayout
		                                                        .createSequentialGroup()
		                                                        .addGroup(
		                                                                buttonPanelLayout
		                                                                        .createParallelGroup(
		                                                                                GroupLayout.Alignment.LEADING)
		                                                                        .addGroup(
		                                                                                buttonPanelLayout
		                                                                                        .createSequentialGroup()
		                                                                                        .addComponent(removeButton)
		                                                                                        .addPreferredGap(
		                                                                                                LayoutStyle.ComponentPlacement.RELATED)
		                                                                                        .addComponent(removeAllButton))
		                                                                        .addGroup(
		                                                                                buttonPanelLayout
		                                                                                        .createSequentialGroup()
		                                                                                        .addComponent(addButton)
		                                                                                        .addPreferredGap(
		                                                                                                LayoutStyle.ComponentPlacement.RELATED)
		                                                                                        .addComponent(editButton)
		                                                                                        .addPreferredGap(
		                                                                                                LayoutStyle.ComponentPlacement.RELATED)
		                                                                                        .addComponent(duplicateButton)
		                                                                                        .addGap(18, 18, 18)
		                                                                                        .addComponent(resetButton)))
		                                                        .addGap(0, 0, Short.MAX_VALUE)))
		                                .addContainerGap()));

		// Linked components all take the width of the widest among them. Reset is left out of the
		// second group, so it keeps its own width.
		buttonPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] { moveDownButton, moveUpButton });
		buttonPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] { addButton, duplicateButton, editButton,
		        removeAllButton, removeButton });

		// Vertical layout: the table starts at a height of 338 and grows without limit. The up and
		// down buttons sit at its top, and the two button rows are aligned on their baselines
		// below it.
		buttonPanelLayout
		        .setVerticalGroup(buttonPanelLayout
		                .createParallelGroup(GroupLayout.Alignment.LEADING)
		                .addGroup(
		                        buttonPanelLayout
		                                .createSequentialGroup()
		                                .addContainerGap()
		                                .addGroup(
		                                        buttonPanelLayout
		                                                .createParallelGroup(GroupLayout.Alignment.LEADING)
		                                                .addGroup(
		                                                        buttonPanelLayout
		                                                                .createSequentialGroup()
		                                                                .addComponent(moveUpButton)
		                                                                .addPreferredGap(
		                                                                        LayoutStyle.ComponentPlacement.RELATED)
		                                                                .addComponent(moveDownButton)
		                                                                .addGap(0, 0, Short.MAX_VALUE))
		                                                .addComponent(tableScroll, GroupLayout.DEFAULT_SIZE, 338,
		                                                        Short.MAX_VALUE))
		                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
		                                .addGroup(
		                                        buttonPanelLayout
		                                                .createParallelGroup(GroupLayout.Alignment.BASELINE)
		                                                .addComponent(addButton)
		                                                .addComponent(editButton)
		                                                .addComponent(duplicateButton)
		                                                .addComponent(resetButton))
		                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		                                .addGroup(
		                                        buttonPanelLayout
		                                                .createParallelGroup(GroupLayout.Alignment.BASELINE)
		                                                .addComponent(removeButton)
		                                                .addComponent(removeAllButton)).addContainerGap()));

		// Vertically, reset is linked with the other bottom buttons, so all six share one height.
		buttonPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] { addButton, duplicateButton, editButton,
		        removeAllButton, removeButton, resetButton });
		buttonPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] { moveDownButton, moveUpButton });

		// The titled panel fills this panel, with container gaps on every side.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
		        layout.createSequentialGroup().addContainerGap().addComponent(buttonPanel, GroupLayout.DEFAULT_SIZE,
		                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
		        layout.createSequentialGroup().addContainerGap().addComponent(buttonPanel, GroupLayout.DEFAULT_SIZE,
		                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap()));
	}

	/**
	 * On hanging protocol rules table mouse click
	 * 
	 * @param evt event object
	 */
	private void onTableMouseClicked(java.awt.event.MouseEvent evt) {
		// Only a double click starts editing. The event is not needed, so null is passed.
		if (evt.getClickCount() == 2)
			onEditClicked(null);
	}

	/**
	 * On 'add' button clicked
	 * 
	 * @param evt event object
	 */
	private void onAddClicked(java.awt.event.ActionEvent evt) {
		// Each handler ignores its event and forwards to the matching public method.
		this.addRule();
	}

	/**
	 * On 'edit' button clicked
	 * 
	 * @param evt event object
	 */
	private void onEditClicked(java.awt.event.ActionEvent evt) {
		this.editRule();
	}

	/**
	 * On 'remove' button clicked
	 * 
	 * @param evt event object
	 */
	private void onRemoveClicked(java.awt.event.ActionEvent evt) {
		this.removeRule();
	}

	/**
	 * On 'remove all' button clicked
	 * 
	 * @param evt event object
	 */
	private void onRemoveAllClicked(java.awt.event.ActionEvent evt) {
		this.removeAllRules();
	}

	/**
	 * On 'move up' button clicked
	 * 
	 * @param evt event object
	 */
	private void onMoveUpClicked(java.awt.event.ActionEvent evt) {
		this.moveRuleUp();
	}

	/**
	 * On 'move down' button clicked
	 * 
	 * @param evt event object
	 */
	private void onMoveDownClicked(java.awt.event.ActionEvent evt) {
		this.moveRuleDown();
	}

	/**
	 * On 'duplicate' button clicked
	 * 
	 * @param evt event object
	 */
	private void onDuplicateClicked(java.awt.event.ActionEvent evt) {
		this.duplicateRule();
	}

	/**
	 * On 'reset all to default' button clicked
	 * 
	 * @param evt event object
	*/
	private void onResetClicked(java.awt.event.ActionEvent evt) {
		this.resetAllToDefault();
	}
}
