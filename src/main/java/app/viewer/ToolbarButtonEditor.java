/*
 * Swing form that edits one ButtonDescr: a combo picks the action from the ActionManager2 list
 * plus spacer and separator entries, and text fields hold the action command and the forced label,
 * tooltip and icon URL. Every field change and combo selection calls writeToModel, so edits reach
 * the model at once. Model changes come back through onChanged to loadFromModel, which mutes the
 * widgets' own listeners while filling them so loading never writes back. The constructor runs
 * initActions before initComponents, because the combo takes its model from actionModel, and loads
 * values last, once the widgets exist.
 */
package app.viewer;

import com.jidesoft.swing.ComboBoxSearchable;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.widgets.ItemListModel;
import it.drarivo.imageviewer.widgets.ItemListCellRenderer;
import it.drarivo.imageviewer.widgets.CalloutBorder;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ToolbarButtonEditor extends JPanel implements ButtonDescrListener {
  /**
   * Callout border installed by initBorder and exposed through getRoundedBorder.
   */
  private CalloutBorder border; 
  private ButtonDescr model;
  /**
   * Combo choices in the order spacer, separator, then the ActionManager2 actions; every entry has
   * to be a KeyBinding because updateFields casts the selection to that type.
   */
  private ArrayList<BaseAction> actions; 
  private ItemListModel actionModel;
  private JTextField commandField;
  private JLabel commandLabel;
  private JLabel idLabel;
  private JLabel idValueLabel;
  private JLabel actionLabel;
  private JComboBox<String> actionCombo;
  private JLabel tooltipLabel;
  private JLabel tooltipValue;
  private JLabel iconUrlLabel;
  private JTextField iconUrlField;
  private JLabel forcedLabelCaption;
  private JTextField forcedLabelField;
  private JTextField forcedTooltipField;
  private JLabel forcedTooltipCaption;

  public ToolbarButtonEditor(ButtonDescr model) {
    this.model = model;
    this.initActions();
    this.initComponents();
    this.initBorder();    
    this.loadFromModel();
  }
  
  private void initActions() {
    this.actions = ActionManager2.getAllActionsUnboundForToolbarButtons();
    
    // The spacer and separator entries are KeyBindings with ids "spacer" and "separator";
    // updateFields recognises those ids and disables the text fields for them.
    KeyBinding sp = new KeyBinding("spacer", ImageViewer.getInstance());
    sp.putValue(Action.SHORT_DESCRIPTION, Messages.getPrimaryLogger().getString("toolbar.spacer.shortDescr"));
    KeyBinding sep = new KeyBinding("separator", ImageViewer.getInstance());
    sep.putValue(Action.SHORT_DESCRIPTION, Messages.getPrimaryLogger().getString("toolbar.separator.shortDescr"));
    
    // Inserting the separator at 0 and then the spacer at 0 leaves the spacer first and the
    // separator second, so selectFirst starts on the spacer.
    this.actions.add(0, sep);
    this.actions.add(0, sp);
    this.actionModel = new ItemListModel(this.actions);
    this.actionModel.selectFirst();
  }
  
  /**
   * Thickness 3 and arc size 64 go straight to CalloutBorder; keeping the border in a field lets
   * callers restyle it through getRoundedBorder.
   */
  private void initBorder() {
    this.border = new CalloutBorder();
    this.border.setThickness(3);    
    this.border.setArcSize(64);
    this.setBorder(this.border);
  }
  
  /**
   * The constructor does not register; until notifyChanged, setModel or a first writeToModel adds
   * this form, model changes do not reach onChanged.
   */
  public void notifyChanged() {
    if (this.model!= null) {
      this.model.addListener(this);
    }
  }
  
  /**
   * Copies the whole form into the model. The form is detached while writing so a notification
   * from a setter cannot run loadFromModel, which would reset the fields and, inside a
   * document-listener callback, try to change the document being notified, which Swing rejects
   * with an IllegalStateException.
   */
  public final void writeToModel() {
    if (this.model != null) {            
      this.model.removeListener(this);
      
      BaseAction item = (BaseAction) this.actionModel.getSelectedItem();
      // With no selection the stored action id is kept; the four texts are written even while
      // their fields are disabled.
      if (item != null) {
        this.model.setActionId(item.getID());
      }
      
      this.model.setActionCommand(this.commandField.getText());
      this.model.setForcedLabel(this.forcedLabelField.getText());      
      this.model.setForcedTooltip(this.forcedTooltipField.getText());
      this.model.setForcedIconUrl(this.iconUrlField.getText());
      
      // Set back itself as listener
      this.model.addListener(this);
    }
  }
  
  /**
   * Each widget's listeners are removed before its value is set and restored after, because
   * setText or selectById could otherwise trigger writeToModel mid-load and store half-loaded
   * values, such as an empty forced label not yet read from the model. updateFields runs once the
   * combo selection is restored, so labels and enabled states match the loaded action.
   */
  public final void loadFromModel() {
    if (this.model != null) {      
      ActionListener[] listeners = SwingUtils.removeActionListeners(this.actionCombo);
      this.actionModel.selectById(this.model.getActionId());
      SwingUtils.restoreActionListeners(this.actionCombo, listeners);
      
      DocumentListener[] listeners2 = SwingUtils.removeDocumentListeners(this.commandField);
      this.commandField.setText(this.model.getActionCommand());
      SwingUtils.restoreDocumentListeners(this.commandField, listeners2);      
      
      // UpdateLabels
      this.updateFields();      
      
      DocumentListener[] listeners3 = SwingUtils.removeDocumentListeners(this.forcedLabelField);
      this.forcedLabelField.setText(this.model.getForcedLabel());
      SwingUtils.restoreDocumentListeners(this.forcedLabelField, listeners3);
      
      DocumentListener[] listeners4 = SwingUtils.removeDocumentListeners(this.forcedTooltipField);
      this.forcedTooltipField.setText(this.model.getForcedTooltip());
      SwingUtils.restoreDocumentListeners(this.forcedTooltipField, listeners4);
      
      DocumentListener[] listeners5 = SwingUtils.removeDocumentListeners(this.iconUrlField);
      this.iconUrlField.setText(this.model.getForcedIconUrl());
      SwingUtils.restoreDocumentListeners(this.iconUrlField, listeners5);
    }
  }
  
  /**
   * Shows the selected action in the read-only labels and enables the four text fields for real
   * actions. The ids spacer and separator, in any letter case, disable the fields and blank the
   * tooltip; with no selection only the id and tooltip labels are blanked and the fields keep
   * their enabled state.
   */
  private void updateFields() {
    KeyBinding kb = (KeyBinding) this.actionModel.getSelectedItem();
    if (kb != null) {
          if (kb.getID().equalsIgnoreCase("separator") || kb.getID().equalsIgnoreCase("spacer")) {
            this.commandField.setEnabled(false);
            this.forcedLabelField.setEnabled(false);
            this.forcedTooltipField.setEnabled(false);
            this.iconUrlField.setEnabled(false);
            
            this.tooltipValue.setText("");
          } else {
            this.commandField.setEnabled(true);
            this.forcedLabelField.setEnabled(true);
            this.forcedTooltipField.setEnabled(true);
            this.iconUrlField.setEnabled(true);
            
            this.tooltipValue.setText((String) kb.getValue(Action.SHORT_DESCRIPTION));
          }
          
          this.idValueLabel.setText(kb.getID());
    } else {
      this.idValueLabel.setText("");
      this.tooltipValue.setText("");
    }
  }
  
  /**
   * Any model notification reloads the whole form.
   */
  @Override
  public void onChanged(ButtonDescr object) {
    loadFromModel();
  }

  public CalloutBorder getRoundedBorder() {
    return this.border;
  }

  /**
   * Acts only when model2 differs under equalsNullSafe. The old model is detached first, and the
   * new one is loaded before this form attaches to it; with null, loadFromModel does nothing and
   * the fields keep the previous values.
   */
  public void setModel(ButtonDescr model2) {
    if (!ObjectUtil.equalsNullSafe(this.model, model2)) {
      if (this.model != null) {
        this.model.removeListener(this);
      }
      
      this.model = model2;
      
      loadFromModel();
      
      if (this.model != null) {
        this.model.addListener(this);
      }
    }
  }
  
  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {

    // Builds the widgets and wires every text field's document listener and the combo's action
    // listener so each keystroke or selection writes the model.
    actionLabel = new JLabel();
    actionCombo = new JComboBox<>();
    idLabel = new JLabel();
    idValueLabel = new JLabel();
    tooltipLabel = new JLabel();
    tooltipValue = new JLabel();
    commandLabel = new JLabel();
    commandField = new JTextField();
    forcedLabelCaption = new JLabel();
    forcedLabelField = new JTextField();
    forcedTooltipCaption = new JLabel();
    forcedTooltipField = new JTextField();
    iconUrlLabel = new JLabel();
    iconUrlField = new JTextField();

    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent evt) {
        onMouseClicked(evt);
      }
      public void mousePressed(MouseEvent evt) {
        onMousePressed(evt);
      }
      public void mouseReleased(MouseEvent evt) {
        onMouseReleased(evt);
      }
    });

    actionLabel.setText(Messages.getPrimaryLogger().getString("toolbar.button.action"));

    // The combo shares actionModel, so selections made through actionModel.selectById in
    // loadFromModel show in the combo.
    actionCombo.setModel(this.actionModel);
    actionCombo.setRenderer(new ItemListCellRenderer());
    actionCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onActionSelected(evt);
      }
    });
    
    // Created only for its side effect of attaching type-to-search to the combo; KeyBinding
    // elements are matched by their description, anything else by an empty string.
    new ComboBoxSearchable(actionCombo) {
        protected String convertElementToString(Object object) {
          if (object == null)
            return "";
          if (object instanceof KeyBinding)
            return ((KeyBinding)object).getKeyBindDescr();
          
            return "";
        }
      };

    idLabel.setText(Messages.getPrimaryLogger().getString("toolbar.button.actionId"));

    idValueLabel.setText("-");

    tooltipLabel.setText(Messages.getPrimaryLogger().getString("toolbar.button.defTooltip"));

    tooltipValue.setText("-");

    commandLabel.setText(Messages.getPrimaryLogger().getString("toolbar.button.actionCmd"));


    // Insert, remove and attribute changes each write the complete form to the model, not only
    // this field.
    commandField.getDocument().addDocumentListener(new DocumentListener() {
      public void changedUpdate(DocumentEvent e) {
        ToolbarButtonEditor.this.writeToModel();
      }
      public void insertUpdate(DocumentEvent e) {
        ToolbarButtonEditor.this.writeToModel();
      }
      public void removeUpdate(DocumentEvent e) {
        ToolbarButtonEditor.this.writeToModel();
      }
    });

    forcedLabelCaption.setText(Messages.getPrimaryLogger().getString("toolbar.button.forcedLabel"));

   
    forcedLabelField.getDocument().addDocumentListener(new DocumentListener() {
      public void changedUpdate(DocumentEvent e) {
        ToolbarButtonEditor.this.writeToModel();
      }
      public void insertUpdate(DocumentEvent e) {
        ToolbarButtonEditor.this.writeToModel();
      }
      public void removeUpdate(DocumentEvent e) {
        ToolbarButtonEditor.this.writeToModel();
      }
    });

    forcedTooltipCaption.setText(Messages.getPrimaryLogger().getString("toolbar.button.forcedTooltip"));

    forcedTooltipField.getDocument().addDocumentListener(new DocumentListener() {
      public void changedUpdate(DocumentEvent e) {
        ToolbarButtonEditor.this.writeToModel();
      }
      public void insertUpdate(DocumentEvent e) {
        ToolbarButtonEditor.this.writeToModel();
      }
      public void removeUpdate(DocumentEvent e) {
        ToolbarButtonEditor.this.writeToModel();
      }
    });

    iconUrlLabel.setText(Messages.getPrimaryLogger().getString("toolbar.button.forcedIconURL"));

    iconUrlField.getDocument().addDocumentListener(new DocumentListener() {
      public void changedUpdate(DocumentEvent e) {
        ToolbarButtonEditor.this.writeToModel();
      }
      public void insertUpdate(DocumentEvent e) {
        ToolbarButtonEditor.this.writeToModel();
      }
      public void removeUpdate(DocumentEvent e) {
        ToolbarButtonEditor.this.writeToModel();
      }
    });

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    // Each row pairs a caption with its widget; the combo may shrink to zero, prefers 81 pixels
    // and grows without bound, and the id and tooltip rows end in a stretchable gap.
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addGroup(layout.createSequentialGroup()
            .addComponent(actionLabel)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(actionCombo, 0, 81, Short.MAX_VALUE))
          .addGroup(layout.createSequentialGroup()
            .addComponent(forcedLabelCaption)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(forcedLabelField))
          .addGroup(layout.createSequentialGroup()
            .addComponent(forcedTooltipCaption)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(forcedTooltipField))
          .addGroup(layout.createSequentialGroup()
            .addComponent(iconUrlLabel)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(iconUrlField))
          .addGroup(layout.createSequentialGroup()
            .addComponent(commandLabel)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(commandField))
          .addGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addGroup(layout.createSequentialGroup()
                .addComponent(idLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(idValueLabel))
              .addGroup(layout.createSequentialGroup()
                .addComponent(tooltipLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(tooltipValue)))
            .addGap(0, 0, Short.MAX_VALUE)))
        .addContainerGap())
    );
    
    // All captions share one width, so every row's widget starts at the same x.
    layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {commandLabel, idLabel, actionLabel, tooltipLabel, iconUrlLabel, forcedLabelCaption, forcedTooltipCaption});
    
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(actionLabel)
          .addComponent(actionCombo, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(idLabel)
          .addComponent(idValueLabel))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(tooltipLabel)
          .addComponent(tooltipValue))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(commandLabel)
          .addComponent(commandField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(forcedLabelCaption)
          .addComponent(forcedLabelField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(forcedTooltipCaption)
          .addComponent(forcedTooltipField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(iconUrlLabel)
          .addComponent(iconUrlField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
        .addContainerGap(-1, Short.MAX_VALUE))
    );
    
    // Each caption gets the same height as the widget beside it.
    layout.linkSize(SwingConstants.VERTICAL, new Component[] {actionLabel, actionCombo});
    layout.linkSize(SwingConstants.VERTICAL, new Component[] {idLabel, idValueLabel});
    layout.linkSize(SwingConstants.VERTICAL, new Component[] {tooltipLabel, tooltipValue});
    layout.linkSize(SwingConstants.VERTICAL, new Component[] {commandField, commandLabel});
    layout.linkSize(SwingConstants.VERTICAL, new Component[] {forcedLabelCaption, forcedLabelField});
    layout.linkSize(SwingConstants.VERTICAL, new Component[] {forcedTooltipField, forcedTooltipCaption});
    layout.linkSize(SwingConstants.VERTICAL, new Component[] {iconUrlLabel, iconUrlField});
    
  }

  private void onMousePressed(MouseEvent evt) {
  }

  private void onMouseClicked(MouseEvent evt) {
  }

  /**
   * Updates labels and enabled state for the newly chosen action, then writes the whole form, new
   * action id included, to the model.
   */
  private void onActionSelected(ActionEvent evt) {
      this.updateFields();
      this.writeToModel();
  }

  private void onMouseReleased(MouseEvent evt) {
  }

}
