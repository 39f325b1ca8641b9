/*
 * A dialog, modal or not as the caller asks, that edits one KeyAction: the user picks an action
 * from the list ActionManager2 gives, types an optional command string and presses a key
 * combination, which is captured as a KeyStroke. The constructor loads the actions, builds the
 * widgets, then copies the entry's values into them; populateFields needs both the model and the
 * widgets, so this order matters. OK checks the input, writes it back into the same entry object
 * and sets the result to JOptionPane.OK_OPTION. Cancel or closing the window leaves the entry
 * unchanged and the result at 1, read through getResult once the dialog closes.
 */
package app.viewer;

import com.jidesoft.swing.ComboBoxSearchable;

import it.drarivo.imageviewer.widgets.ItemListCellRenderer;
import it.drarivo.imageviewer.widgets.ItemListModel;
import it.drarivo.imageviewer.widgets.InputField;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class KeyBindingDialog extends JDialog
{
	private KeyAction entry;
	/**
	 * Starts at 1 and changes only when OK succeeds, so closing the window counts as a cancel;
	 * OK_OPTION is 0.
	 */
	private int result = 1;
	/**
	 * The captured combination; it is null after Clear, and saveEntry will not save while it is
	 * null.
	 */
	private KeyStroke keyStroke = null;
	/**
	 * The actions offered in the combo, wrapped by actionModel.
	 */
	private ArrayList<BaseAction> actions;
	private ItemListModel actionModel;
	
	
	/**
	 * Creates the dialog for editing the given key binding.
	 */
	public KeyBindingDialog(Dialog parent,boolean modal,KeyAction entry) 
	{
		super(parent,modal);
		this.entry = entry;
		loadActions();
		initComponents();
		populateFields();
		SwingUtils.centerDialog(this);
		
		
	}
	
	private void loadActions()
	{
		// The model selects its first action, so the combo has a selection before populateFields
		// tries to select the entry's action.
		actions = ActionManager2.getAllActionsUnboundForKeyBindings();
		actionModel = new ItemListModel(actions);
		actionModel.selectFirst();
	}
	
	public int getResult()
	{
		return result;
	}
	
	/**
	 * Copies the entry's action id, command and keystroke into the widgets and into keyStroke; it
	 * always returns true.
	 */
	private boolean populateFields()
	{
		
		actionModel.selectById(entry.getActionId());
		commandField.setText(entry.getActionCommand());
		keyStroke = entry.getKeyStroke();
		keyStrokeField.setText(SwingUtils.keyStrokeToText(keyStroke));
		
		return true;
	}
	
	/**
	 * Shows an error dialog and returns false when no action is selected or no keystroke is set.
	 * Only when both checks pass does it write the keystroke, action id and command into the
	 * entry, so a failed save leaves the entry untouched.
	 */
	private boolean saveEntry()
	{
		BaseAction ai = (BaseAction)actionModel.getSelectedItem();
		if (ai == null)
		{
			SwingUtils.showInfoDialog(this, Messages.getPrimaryLogger().getMessage("keyBindings.invalidAction"), 
					Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (keyStroke == null)
		{
			SwingUtils.showInfoDialog(this, Messages.getPrimaryLogger().getMessage("keyBindings.nullKeyStrokeError"), 
					Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		entry.setKeyStroke(keyStroke);
		entry.setActionId(ai.getID());
		entry.setActionCommand(commandField.getText());
		return true;
		
	}
	
    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        okButton = new JButton();
        cancelButton = new JButton();
        keyPanel = new JPanel();
        descriptionLabel = new JLabel();
        actionCombo = new JComboBox<>();
        keyStrokeLabel = new JLabel();
        keyStrokeField = new InputField();
        clearButton = new JButton();
        commandLabel = new JLabel();
        commandField = new JTextField();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(Messages.getPrimaryLogger().getMessage("keyBindings.keyBinding"));

        okButton.setText(Messages.getPrimaryLogger().getMessage("frame.generic.okCaption"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onOk(evt);
            }
        });

        cancelButton.setText(Messages.getPrimaryLogger().getMessage("frame.generic.cancelCaption"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onCancel(evt);
            }
        });

        keyPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("keyBindings.keyBinding")));

        descriptionLabel.setText(Messages.getPrimaryLogger().getMessage("keyBindings.actionDescr"));
        // A colon is added after the localized caption; the other two captions get the same
        // treatment.
        descriptionLabel.setText(descriptionLabel.getText()+":");
        actionCombo.setModel(actionModel);
        
        actionCombo.setRenderer(new ItemListCellRenderer());
        
        // Built on the combo and not stored elsewhere.
        @SuppressWarnings("unused")
		ComboBoxSearchable sh = new ComboBoxSearchable(actionCombo)
        {
        	// The search text for each item is a KeyBinding's description; null and any other type
        	// match as the empty string.
        	protected String convertElementToString(Object object)
        	{
        		if (object == null)
        			return "";
        		if (object instanceof KeyBinding)
        			return ((KeyBinding)object).getKeyBindDescr();
        		return "";
        	}
        };

        keyStrokeLabel.setText(Messages.getPrimaryLogger().getMessage("keyBindings.keyStroke"));
        keyStrokeLabel.setText(keyStrokeLabel.getText()+":");
        
        // All three key events are consumed, so the field shows only what onKeyPressed writes and
        // no typed characters.
        keyStrokeField.addKeyListener(new KeyAdapter() 
        {
        	public void keyPressed(KeyEvent evt) 
            {
                onKeyPressed(evt);
            }
            public void keyReleased(KeyEvent evt) {
                onKeyReleased(evt);
            }
            public void keyTyped(KeyEvent evt) {
                onKeyTyped(evt);
            }
    	});

        clearButton.setText(Messages.getPrimaryLogger().getMessage("keyBindings.clearKeyStroke"));
        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onClear(evt);
            }
        });

        commandLabel.setText(Messages.getPrimaryLogger().getMessage("keyBindings.actionCmd"));
        commandLabel.setText(commandLabel.getText()+":");

        GroupLayout keyPanelLayout = new GroupLayout(keyPanel);
        keyPanel.setLayout(keyPanelLayout);
        keyPanelLayout.setHorizontalGroup(
            keyPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(keyPanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(keyPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(keyPanelLayout.createSequentialGroup()
                            .addComponent(descriptionLabel)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(actionCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGroup(keyPanelLayout.createSequentialGroup()
                            .addComponent(keyStrokeLabel)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(keyStrokeField, GroupLayout.DEFAULT_SIZE, 671, Short.MAX_VALUE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(clearButton))
                        .addGroup(keyPanelLayout.createSequentialGroup()
                            .addComponent(commandLabel)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(commandField)))
                    .addContainerGap())
        );
        // Gives the three captions the same width so the fields beside them line up.
        keyPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {commandLabel, descriptionLabel, keyStrokeLabel});

        keyPanelLayout.setVerticalGroup(
            keyPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(keyPanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(keyPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(descriptionLabel)
                        .addComponent(actionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(keyPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(commandLabel)
                        .addComponent(commandField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(keyPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(keyStrokeLabel)
                        .addComponent(keyStrokeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(clearButton))
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Each caption is as tall as the field on its row, so the rows align.
        keyPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {descriptionLabel, actionCombo});
        keyPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {keyStrokeLabel, keyStrokeField});
        keyPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {commandLabel, commandField});

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(keyPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                            .addGap(0, 0, Short.MAX_VALUE)
                            .addComponent(okButton)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(cancelButton)))
                    .addContainerGap())
        );
        // OK and Cancel get the same width, and further down the same height.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {cancelButton, okButton});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(keyPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGap(18, 18, 18)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(cancelButton)
                        .addComponent(okButton))
                    .addContainerGap())
        );
        layout.linkSize(SwingConstants.VERTICAL, new Component[] {cancelButton, okButton});

        // Sizes the dialog to the layout's preferred size before the constructor centres it.
        pack();
    }

    /**
     * When saving fails, the dialog stays open so the user can correct the input; otherwise it
     * records OK_OPTION and closes.
     */
    private void onOk(ActionEvent evt) {
    	if (!saveEntry())
    		return;
    	result = JOptionPane.OK_OPTION;
		dispose();
    }

    /**
     * Sets the result back to 1 and closes without touching the entry.
     */
    private void onCancel(ActionEvent evt) {
    	result = 1;
		dispose();
    }

    /**
     * Each press replaces the captured stroke and the field text, so the last key pressed wins;
     * consuming the event stops the field from handling the key itself.
     */
    private void onKeyPressed(KeyEvent evt)
    {
        evt.consume();
        keyStroke = SwingUtils.toKeyStroke(evt);
        String text = SwingUtils.keyStrokeToText(keyStroke);
        keyStrokeField.setText(text);
    }

    private void onKeyReleased(KeyEvent evt)
    {
        evt.consume();
    }

    private void onKeyTyped(KeyEvent evt)
    {
        evt.consume();
    }

    
    /**
     * After Clear, OK fails with the missing keystroke error until a new key is pressed.
     */
    private void onClear(ActionEvent evt)
    {
        keyStroke = null;
        keyStrokeField.setText("");
    }

    // Variables declaration
    private JComboBox actionCombo;
    private JButton cancelButton;
    private JButton clearButton;
    private JLabel commandLabel;
    private JTextField commandField;
    private JLabel descriptionLabel;
    private JPanel keyPanel;
    private JLabel keyStrokeLabel;
    /**
     * Holds the readable text of the captured stroke; the key listener keeps typing from editing
     * it.
     */
    private JTextField keyStrokeField;
    private JButton okButton;
    // End of variables declaration
}
