/*
 * Lets the user pick one action for an ActionConfig and writes the chosen action's ID into it when
 * OK is pressed. The constructor builds a list model from ActionManager2's unbound actions, builds
 * the widgets around that model, then preselects target's current action. The combo and the model
 * share one selection, so applySelection reads whatever the user left selected. After the dialog
 * closes, callers read getResult: 0 after OK, 1 after Cancel or after closing the window.
 */
package app.viewer;

import com.jidesoft.swing.ComboBoxSearchable;

import it.drarivo.imageviewer.widgets.ItemListModel;
import it.drarivo.imageviewer.widgets.ItemListCellRenderer;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;

public class ActionAssociationDialog extends JDialog {

	/**
	 * Starts at 1, the Cancel value, so closing the window without pressing a button reads the
	 * same as Cancel.
	 */
	private int result = 1;
	 private ArrayList<BaseAction> actions;
	 private ItemListModel actionModel;
	 private ActionConfig target;

	public ActionAssociationDialog(final Dialog owner, final boolean modal, final ActionConfig target) {
		super(owner, modal);
		this.target = target;
		// loadActions must run before buildUi, which hands actionModel to the combo; with the
		// order swapped the combo would receive a null model.
		loadActions();
		this.buildUi();
		// Runs after the model has already selected its first item, so a target whose action is
		// found replaces that default; with a null target the first item stays selected.
		this.selectCurrentAction();
		SwingUtils.centerDialog(this);
	}

	private void loadActions() {
		actions = ActionManager2.getAllActionsUnboundForKeyBindings();
		this.actionModel = new ItemListModel(actions);
		this.actionModel.selectFirst();
	}

	public int getResult() {
		return this.result;
	}

	private void selectCurrentAction() {
		if(target == null) return;
		this.actionModel.selectById(target.getActionId());
	}

	/**
	 * Returns false and leaves target untouched when nothing is selected or there is no target.
	 * Otherwise it copies the selected action's ID into target; for example, selecting the action
	 * whose getID() is 7 passes 7 to target.setActionId.
	 */
	private boolean applySelection() {
		BaseAction selected = (BaseAction)this.actionModel.getSelectedItem();
		if(selected == null || target == null) {
			return false;
		}else {
			target.setActionId(selected.getID());
			return true;
		}
	}
	
	private void buildUi() {
		this.buttonGroup = new ButtonGroup();
		this.actionLabel = new JLabel();
		this.actionCombo = new JComboBox();
		this.cancelButton = new JButton();
		this.okButton = new JButton();
		this.setDefaultCloseOperation(2);
		this.setTitle(Messages.getPrimaryLogger().getString("associatedAction.addModifyHeading"));
		this.actionLabel.setText(Messages.getPrimaryLogger().getString("associatedAction.action"));
		this.actionCombo.setModel(this.actionModel);
		ItemListCellRenderer renderer = new ItemListCellRenderer();
		this.actionCombo.setRenderer(renderer);
		// Created only to attach type-ahead search to the combo. Elements that are not
		// KeyBinding match as an empty string.
		new ComboBoxSearchable(this.actionCombo) {
			protected String convertElementToString(Object element) {
				return element == null?"":(element instanceof KeyBinding?((KeyBinding)element).getKeyBindDescr():"");
			}
		};
		this.cancelButton.setText(Messages.getPrimaryLogger().getString("frame.generic.cancelCaption"));
		this.cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				ActionAssociationDialog.this.onCancel(event);
			}
		});
		this.okButton.setText(Messages.getPrimaryLogger().getString("frame.generic.okCaption"));
		this.okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				ActionAssociationDialog.this.onOk(event);
			}
		});
		GroupLayout layout = new GroupLayout(this.getContentPane());
		this.getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addComponent(this.actionLabel).addGap(18, 18, 18).addComponent(this.actionCombo, 0, -1, 32767)).addGroup(Alignment.TRAILING, layout.createSequentialGroup().addGap(0, 484, 32767).addComponent(this.okButton).addPreferredGap(ComponentPlacement.RELATED).addComponent(this.cancelButton))).addContainerGap()));
		layout.linkSize(0, new Component[]{this.cancelButton, this.okButton});
		layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(this.actionLabel).addComponent(this.actionCombo, -2, -1, -2)).addGap(18, 18, 32767).addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(this.cancelButton).addComponent(this.okButton)).addContainerGap()));
		layout.linkSize(1, new Component[]{this.cancelButton, this.okButton});
		layout.linkSize(1, new Component[]{this.actionCombo, this.actionLabel});
		this.pack();
	}

	private void onCancel(final ActionEvent event) {
		result = 1;
		this.dispose();
	}

	/**
	 * The boolean from applySelection is not checked, so result becomes 0 even when target was
	 * left unchanged.
	 */
	private void onOk(final ActionEvent event) {
		this.applySelection();
		this.result = 0;
		this.dispose();
	}
	
	private JComboBox actionCombo;
	private JLabel actionLabel;
	private ButtonGroup buttonGroup;
	private JButton cancelButton;
	private JButton okButton;
	
}
