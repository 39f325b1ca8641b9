package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.medicalcore.dictionary.DicomDictionary;

import java.awt.Component;

import javax.swing.GroupLayout;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/**
 * Modal dialog that edits the tag and optional custom value of the TagValue it is given. Saving
 * changes that same object, so getElement returns the caller's instance.
 */
public class TagEditDialog extends javax.swing.JDialog {
    private ImageViewer viewer = null;
    private TagValue element = null;

    public TagEditDialog(ImageViewer viewer, java.awt.Dialog owner, TagValue element) {
        super(owner, true);
        this.viewer = viewer;
        this.element = element;
        
        // Fields must exist before loadElement fills them from the element.
        initComponents();
        
        loadElement();
        
        okButton.setDefaultCapable(true);
        // Pressing Enter anywhere in the dialog triggers the OK button.
        this.getRootPane().setDefaultButton(okButton);
        
        //center the dialog
        SwingUtils.centerDialog(this);
    }

    public TagValue getElement() {
        return element;
    }

    private boolean loadElement() {
        if (element != null) {
            // Tags are stored as "GGGG,EEEE": "0010,0020" splits into group "0010" and element
            // "0020", skipping the comma at index 4. A tag shorter than nine characters throws
            // here.
            groupField.setText(element.getTag().substring(0, 4));
            elementField.setText(element.getTag().substring(5, 9));
            
            // A null custom value means the tag is cleared; any non-null value, even empty,
            // selects the custom option.
            if (element.getCustomValue() != null) {
                clearValueOption.setSelected(false);
                customValueOption.setSelected(true);
                valueField.setText(element.getCustomValue());
            } else {
                clearValueOption.setSelected(true);
                customValueOption.setSelected(false);
                valueField.setText("");
            }
            
            // The value field and the placeholder buttons are only usable while the custom option
            // is selected.
            valueField.setEnabled(customValueOption.isSelected());
            dynFieldsLabel.setEnabled(customValueOption.isSelected());
            patientIndexButton.setEnabled(customValueOption.isSelected());
            studyIndexButton.setEnabled(customValueOption.isSelected());
            fileIndexButton.setEnabled(customValueOption.isSelected());
            globalSeqButton.setEnabled(customValueOption.isSelected());
            curDateButton.setEnabled(customValueOption.isSelected());
            curTimeButton.setEnabled(customValueOption.isSelected());
            
            updateNames();
            
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false without changing the element if the group or element is invalid. The tag is
     * written before the value is checked, so a rejected value still leaves the new tag set.
     */
    private boolean saveElement(boolean showMessages) {
        if (element != null) {
            int group = 0, elem = 0;
            
            //group
            String groupStr = groupField.getText().toUpperCase().trim();
            // Exactly four characters are required after trimming.
            if (groupStr.length() != 4) {
                if (showMessages)
                    SwingUtils.showInfoDialog(
                        getContentPane(), 
                        Messages.getPrimaryLogger().getString("anonymPrefsFrame.incorrectGroupNumError.msg"), 
                        Messages.getPrimaryLogger().getString("err.dlg.generic.title"), 
                        JOptionPane.ERROR_MESSAGE
                    );
                
                return false;
            }
            
            try {
                // The parsed number is only used to reject text that is not hexadecimal.
                group = Integer.parseInt(groupStr, 16);
            } catch (Exception ex) {
                ex.printStackTrace();
                
                if (showMessages)
                    SwingUtils.showInfoDialog(
                        getContentPane(), 
                        Messages.getPrimaryLogger().getString("anonymPrefsFrame.incorrectGroupNumError.msg"), 
                        Messages.getPrimaryLogger().getString("err.dlg.generic.title"), 
                        JOptionPane.ERROR_MESSAGE
                    );
                    
                return false;
            }
            
            //element
            String elemStr = elementField.getText().toUpperCase().trim();
            if (elemStr.length() != 4) {
                if (showMessages)
                    SwingUtils.showInfoDialog(
                        getContentPane(), 
                        Messages.getPrimaryLogger().getString("anonymPrefsFrame.incorrectElemNumError.msg"), 
                        Messages.getPrimaryLogger().getString("err.dlg.generic.title"), 
                        JOptionPane.ERROR_MESSAGE
                    );
                
                return false;
            }
            
            try {
                elem = Integer.parseInt(elemStr, 16);
            } catch (Exception ex) {
                ex.printStackTrace();
                
                if (showMessages)
                    SwingUtils.showInfoDialog(
                        getContentPane(), 
                        Messages.getPrimaryLogger().getString("anonymPrefsFrame.incorrectElemNumError.msg"), 
                        Messages.getPrimaryLogger().getString("err.dlg.generic.title"), 
                        JOptionPane.ERROR_MESSAGE
                    );
                
                return false;
            }
            
            // Upper-case "GGGG,EEEE", the form loadElement splits.
            String tag = groupStr + "," + elemStr;
            element.setTag(tag);
            
            //value
            if (customValueOption.isSelected()) {
                //check the value correctness
                String vr = DicomDictionary.getVr(tag);
                DicomElement dcmElement = VrFactory.createForVr(vr);
                
                String valueValid = valueField.getText();
                // Placeholders are expanded with index values of 1 only to test that the result
                // fits the tag's VR. The unexpanded text is what gets stored.
                boolean vrValueValid = dcmElement.setValueString(new UidAnonymizer(ViewerSettings.getInstance().dcmAnonymPreferences).expandPlaceholders("", vr, valueValid, 1, 1, 1));
                
                if (!vrValueValid) {
                    if (showMessages)
                        SwingUtils.showInfoDialog(
                            getContentPane(), 
                            Messages.getPrimaryLogger().getString("anonymPrefsFrame.incorrectValueError.msg"), 
                            Messages.getPrimaryLogger().getString("err.dlg.generic.title"), 
                            JOptionPane.ERROR_MESSAGE
                        );
                    
                    return false;
                }
                
                element.setCustomValue(valueField.getText());
            } else {
                // Null marks the tag as cleared, which loadElement reads back as the clear option.
                element.setCustomValue(null);
            }
            
            return true;
        } else
            return false;
    }

    /**
     * Repeats the checks of saveElement without messages. Both labels show "-" until group and
     * element are each four hex digits.
     */
    private boolean updateNames() {
        int group = 0, elem = 0;
        
        //group
        String groupStr = groupField.getText().toUpperCase().trim();
        if (groupStr.length() != 4) {
            vrValueLabel.setText("-");
            nameValueLabel.setText("-");
            
            return false;
        }
        
        try {
            group = Integer.parseInt(groupStr, 16);
        } catch (Exception ex) {
            ex.printStackTrace();
            
            vrValueLabel.setText("-");
            nameValueLabel.setText("-");
            
            return false;
        }
        
        //element
        String elemStr = elementField.getText().toUpperCase().trim();
        if (elemStr.length() != 4) {
            vrValueLabel.setText("-");
            nameValueLabel.setText("-");
            
            return false;
        }
        
        try {
            elem = Integer.parseInt(elemStr, 16);
        } catch (Exception ex) {
            ex.printStackTrace();
            
            vrValueLabel.setText("-");
            nameValueLabel.setText("-");
            
            return false;
        }
        
        String tag = groupStr + "," + elemStr;
        String vr = DicomDictionary.getVr(tag);
        String name = DicomDictionary.getName(tag);
        
        vrValueLabel.setText(vr);
        nameValueLabel.setText(name);
        
        return true;
    }

    private void insertAtCaret(
            String data,
            JTextFieldHolder.Field onto
        )
    {
    }
}
