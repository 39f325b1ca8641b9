/*
 * Lets the user edit one tag-value entry in a modal dialog. The tag is entered as a four-digit
 * hexadecimal group and element, and the value is either cleared or set to a custom text that may
 * contain placeholders. The constructor builds the widgets, fills them from the given TagValue
 * through loadElement, and makes OK the default button. While the user types, updateNames looks
 * the tag up in DicomDictionary and shows its VR and name, or "-" while the input is not a valid
 * tag. OK runs saveElement, which validates the input and writes it back into the same TagValue
 * object; only on success does it set result and hide the dialog, while Cancel and closing the
 * window hide it with result left null.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.medicalcore.dictionary.DicomDictionary;

import java.awt.Component;

import javax.swing.GroupLayout;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/**
 * The dialog is modal because of the constructor, so setVisible(true) blocks the caller until OK,
 * Cancel or closing hides it; the caller then reads getResult.
 */
public class TagEditDialog extends javax.swing.JDialog {
    private ImageViewer viewer = null;
    /**
     * The entry being edited. saveElement changes this object in place, so the caller's own
     * TagValue carries the edits, and getElement returns it whatever the outcome.
     */
    private TagValue element = null;

    public TagEditDialog(ImageViewer viewer, java.awt.Dialog owner, TagValue element) {
        super(owner, true);
        this.viewer = viewer;
        this.element = element;
        
        // initComponents must run first, since loadElement writes into the fields created there,
        // and its text changes reach the document listeners registered there.
        initComponents();
        
        loadElement();
        
        okButton.setDefaultCapable(true);
        // Making OK the root pane's default button lets Enter in any field act as OK, validation
        // included. Centring comes after initComponents has packed the dialog, so its size is
        // known.
        this.getRootPane().setDefaultButton(okButton);
        
        //center the dialog
        SwingUtils.centerDialog(this);
    }

    /**
     * Returns the object passed to the constructor even after Cancel, so by itself it does not
     * tell whether the user confirmed; getResult does.
     */
    public TagValue getElement() {
        return element;
    }

    /**
     * Copies the entry into the widgets, or returns false without touching them when there is no
     * entry. The tag must have at least nine characters in the form GGGG,EEEE. For "0010,0020" the
     * group field gets "0010" (characters 0-3) and the element field gets "0020" (characters 5-8),
     * skipping the comma; a shorter tag makes substring throw.
     */
    private boolean loadElement() {
        if (element != null) {
            groupField.setText(element.getTag().substring(0, 4));
            elementField.setText(element.getTag().substring(5, 9));
            
            // A non-null custom value selects the custom option and shows the text as stored,
            // placeholders included, while null means the element is to be cleared.
            if (element.getCustomValue() != null) {
                clearValueOption.setSelected(false);
                customValueOption.setSelected(true);
                valueField.setText(element.getCustomValue());
            } else {
                clearValueOption.setSelected(true);
                customValueOption.setSelected(false);
                valueField.setText("");
            }
            
            // The enabled state is set by hand here because setSelected on a radio button fires no
            // action event, so optionListener does not run for these programmatic changes. This
            // list of components must match the one in optionListener.
            valueField.setEnabled(customValueOption.isSelected());
            dynFieldsLabel.setEnabled(customValueOption.isSelected());
            patientIndexButton.setEnabled(customValueOption.isSelected());
            studyIndexButton.setEnabled(customValueOption.isSelected());
            fileIndexButton.setEnabled(customValueOption.isSelected());
            globalSeqButton.setEnabled(customValueOption.isSelected());
            curDateButton.setEnabled(customValueOption.isSelected());
            curTimeButton.setEnabled(customValueOption.isSelected());
            
            // Refreshes the VR and name labels for the loaded tag.
            updateNames();
            
            return true;
        } else {
            return false;
        }
    }

    /**
     * Validates the widgets and, on success, writes them into the entry and returns true. On
     * invalid input it returns false and shows an error dialog only when showMessages is true.
     * Group and element are each trimmed and upper-cased, must be exactly four characters long and
     * must parse as hexadecimal: " 7fe0" becomes "7FE0", which parses to 32736, while "7FE" or
     * "7FEG" is rejected.
     */
    private boolean saveElement(boolean showMessages) {
        if (element != null) {
            int group = 0, elem = 0;
            
            //group
            String groupStr = groupField.getText().toUpperCase().trim();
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
            
            // The stored tag is rebuilt from the normalized strings, so a group typed as "7fe0"
            // with element 0010 is saved as "7FE0,0010", the same GGGG,EEEE layout that
            // loadElement splits.
            String tag = groupStr + "," + elemStr;
            element.setTag(tag);
            
            //value
            if (customValueOption.isSelected()) {
                //check the value correctness
                String vr = DicomDictionary.getVr(tag);
                // The value is checked against the VR that DicomDictionary gives for the tag. An
                // element of that VR is built, and it must accept the text after UidAnonymizer,
                // created from the current anonymization preferences, has expanded the
                // placeholders with the fixed arguments shown.
                DicomElement dcmElement = VrFactory.createForVr(vr);
                
                String valueValid = valueField.getText();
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
                
                // The unexpanded text from the field is what gets stored, so placeholders such as
                // <FILEINDEX> stay in the custom value; the expansion above serves only the check.
                element.setCustomValue(valueField.getText());
            } else {
                // The clear option stores null, which loadElement reads back as the clear choice.
                element.setCustomValue(null);
            }
            
            return true;
        } else
            return false;
    }

    /**
     * Shows the dictionary VR and name for the tag typed so far. While either part is not four
     * hexadecimal characters, it returns false and shows "-" in both labels. It runs on every
     * keystroke through the document listener, so partial input such as "001" is normal and just
     * shows "-". The parsed numbers serve only as a format check.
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

    /**
     * Inserts the text at the caret through the field's document, so the text on either side is
     * kept: for "AB|CD" and <FILEINDEX> the field becomes "AB<FILEINDEX>CD". If insertString
     * fails, the error is printed and the field is left unchanged. Focus then returns to the
     * field, since clicking the button took it away.
     */
    private void insertAtCaret(
            String data,
            javax.swing.JTextField onto
        )
    {
        try {
            onto.getDocument().insertString(onto.getCaretPosition(), data, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        onto.requestFocus();
    }

    /**
     * The edited element after OK, or null when the dialog was cancelled or closed.
     */
    public TagValue getResult() {
        return result;
    }

    private void initComponents() {
        // Closing the window only hides the dialog. Because setVisible(true) cleared result, a
        // close leaves getResult at null, just like Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle(Messages.getPrimaryLogger().getString("anonymPrefsFrame.setDataElemValue.frameTitle"));
        javax.swing.JLabel tagLabel = new javax.swing.JLabel(Messages.getPrimaryLogger().getString("anonymPrefsFrame.dataElemTagLabel"));
        javax.swing.JLabel commaLabel = new javax.swing.JLabel(",");
        javax.swing.JLabel vrLabel = new javax.swing.JLabel(Messages.getPrimaryLogger().getString("anonymPrefsFrame.dataElemVRLabel"));
        javax.swing.JLabel nameLabel = new javax.swing.JLabel(Messages.getPrimaryLogger().getString("anonymPrefsFrame.dataElemNameLabel"));
        groupField = new javax.swing.JTextField(4);
        elementField = new javax.swing.JTextField(4);
        vrValueLabel = new javax.swing.JLabel("-");
        nameValueLabel = new javax.swing.JLabel("-");
        clearValueOption = new javax.swing.JRadioButton(Messages.getPrimaryLogger().getString("findFrame.worklist.clearCaption"));
        customValueOption = new javax.swing.JRadioButton(Messages.getPrimaryLogger().getString("anonymPrefsFrame.dataElemValueLabel"));
        // The button group makes the clear and custom options mutually exclusive.
        javax.swing.ButtonGroup valueGroup = new javax.swing.ButtonGroup();
        valueGroup.add(clearValueOption);
        valueGroup.add(customValueOption);
        valueField = new javax.swing.JTextField(24);
        dynFieldsLabel = new javax.swing.JLabel(Messages.getPrimaryLogger().getString("anonymPrefsFrame.setDataElemValue.dynFieldsLabel"));
        // Each placeholder button inserts its fixed token into the value field at the caret.
        patientIndexButton = placeholderButton("dfPatientIndexCaption", "<PATIENTINDEX>");
        studyIndexButton = placeholderButton("dfStudyIndexCaption", "<STUDYINDEX>");
        fileIndexButton = placeholderButton("dfFileIndexCaption", "<FILEINDEX>");
        globalSeqButton = placeholderButton("dfGlobalSeqCaption", "<GLOBALSEQ>");
        curDateButton = placeholderButton("dfCurDateCaption", "<CURDATE_YYYYMMDD>");
        curTimeButton = placeholderButton("dfCurTimeCaption", "<CURTIME_HHMMSS>");
        okButton = new javax.swing.JButton(Messages.getPrimaryLogger().getString("frame.generic.okCaption"));
        javax.swing.JButton cancelButton = new javax.swing.JButton(Messages.getPrimaryLogger().getString("frame.generic.cancelCaption"));

        // The tag labels follow every keystroke in the group and element fields.
        javax.swing.event.DocumentListener tagListener = new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent e) { updateNames(); }
            public void removeUpdate(javax.swing.event.DocumentEvent e) { updateNames(); }
            public void changedUpdate(javax.swing.event.DocumentEvent e) { updateNames(); }
        };
        groupField.getDocument().addDocumentListener(tagListener);
        elementField.getDocument().addDocumentListener(tagListener);
        // Runs when the user clicks either option. It enables the value field, its label and the
        // six placeholder buttons only while the custom option is selected.
        java.awt.event.ActionListener optionListener = new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                boolean custom = customValueOption.isSelected();
                for (Component c : new Component[] { valueField, dynFieldsLabel, patientIndexButton, studyIndexButton, fileIndexButton, globalSeqButton, curDateButton, curTimeButton })
                    c.setEnabled(custom);
            }
        };
        clearValueOption.addActionListener(optionListener);
        customValueOption.addActionListener(optionListener);
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // An invalid entry keeps the dialog open with the message shown by saveElement.
                if (saveElement(true)) {
                    // result points at the entry that saveElement just updated, so getResult and
                    // getElement then return the same object.
                    result = element;
                    setVisible(false);
                }
            }
        });
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Cancel leaves result null; only saveElement writes to the entry.
                setVisible(false);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // The six placeholder buttons form one column. The maximum width of Short.MAX_VALUE lets
        // each button stretch to the widest one so they line up, and buttonsV stacks them top to
        // bottom.
        GroupLayout.ParallelGroup buttonsH = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.SequentialGroup buttonsV = layout.createSequentialGroup();
        for (javax.swing.JButton b : new javax.swing.JButton[] { patientIndexButton, studyIndexButton, fileIndexButton, globalSeqButton, curDateButton, curTimeButton }) {
            buttonsH.addComponent(b, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
            buttonsV.addComponent(b);
        }
        // Horizontally, the right-aligned labels sit in one column beside the tag fields and value
        // labels. Below them come the two options, then the value field with the placeholder
        // column to its right, and OK and Cancel at the right edge.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(tagLabel).addComponent(vrLabel).addComponent(nameLabel))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup().addComponent(groupField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(commaLabel).addComponent(elementField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(vrValueLabel).addComponent(nameValueLabel)))
            .addComponent(clearValueOption)
            .addComponent(customValueOption)
            .addGroup(layout.createSequentialGroup()
                .addComponent(valueField)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(dynFieldsLabel).addGroup(buttonsH)))
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addComponent(okButton).addComponent(cancelButton)));
        // Vertically, each labelled row aligns on its text baseline, and the value field keeps its
        // preferred height rather than stretching to the height of the button column beside it.
        layout.setVerticalGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(tagLabel).addComponent(groupField).addComponent(commaLabel).addComponent(elementField))
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(vrLabel).addComponent(vrValueLabel))
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(nameLabel).addComponent(nameValueLabel))
            .addComponent(clearValueOption)
            .addComponent(customValueOption)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(valueField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGroup(layout.createSequentialGroup().addComponent(dynFieldsLabel).addGroup(buttonsV)))
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(okButton).addComponent(cancelButton)));
        // OK and Cancel are given the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, okButton, cancelButton);
        // Packing here sizes the dialog to the layout's preferred size before the constructor
        // fills the fields and centres it.
        pack();
    }

    // A button that inserts the given placeholder at the caret of the value field.
    private javax.swing.JButton placeholderButton(String captionKey, final String placeholder) {
        // The caption key is appended to a fixed prefix, so "dfFileIndexCaption" is looked up as
        // anonymPrefsFrame.setDataElemValue.dfFileIndexCaption.
        javax.swing.JButton b = new javax.swing.JButton(Messages.getPrimaryLogger().getString("anonymPrefsFrame.setDataElemValue." + captionKey));
        b.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                insertAtCaret(placeholder, valueField);
            }
        });
        return b;
    }

    /**
     * Because setVisible is overridden, every showing resets result, including showings started by
     * callers. Hiding keeps result, so the caller can still read it after the modal call returns.
     */
    @Override
    public void setVisible(boolean visible) {
        // Each showing starts without a result, so closing the window counts as cancel.
        if (visible)
            result = null;
        super.setVisible(visible);
    }

    /**
     * Stays null until OK succeeds during the current showing.
     */
    private TagValue result = null;
    private javax.swing.JTextField groupField, elementField, valueField;
    private javax.swing.JRadioButton clearValueOption, customValueOption;
    private javax.swing.JLabel dynFieldsLabel, vrValueLabel, nameValueLabel;
    private javax.swing.JButton patientIndexButton, studyIndexButton, fileIndexButton, globalSeqButton, curDateButton, curTimeButton, okButton;
}
