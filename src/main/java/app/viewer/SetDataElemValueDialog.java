/*
 * A modal Swing dialog for editing the value of one DICOM data element, identified by a tag
 * string. The constructor stores the tag and the starting value, builds the widgets and fills the
 * read-only tag, VR and name labels from DicomDictionary. The placeholder buttons insert literal
 * tokens at the caret of the value field. OK expands those tokens through UidAnonymizer and checks
 * the result against an element built for the tag's VR; only if that check passes is the raw field
 * text kept and the dialog disposed. A caller shows the dialog, which blocks because it is modal,
 * and then reads getValue().
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.medicalcore.dictionary.DicomDictionary;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class SetDataElemValueDialog extends JDialog 
{

    private ImageViewer viewer = null;
    private ViewerFrame bundle = null;
    
    /**
     * Key for the VR and name lookups in fillFields and onOkClicked, and shown on screen wrapped
     * in parentheses.
     */
    private String tag = null;
    /**
     * Starting value, which may be null. Only onOkClicked overwrites it, so after Cancel or a
     * window close getValue() still returns what the constructor received.
     */
    private String value = null;
        
    /**
     * The order of steps matters: initComponents creates the labels and the field that fillFields
     * writes to, and okButton must exist before it becomes the root pane's default button, which
     * lets Enter trigger onOkClicked. The dialog is centred last, after pack() inside
     * initComponents has fixed its size.
     */
    public SetDataElemValueDialog(ImageViewer viewer, ViewerFrame bundle, Dialog owner, String tag, String value)
    {
        // The second argument makes the dialog modal, so showing it blocks the caller until
        // dispose() runs.
        super(owner, true);
        
        this.viewer = viewer;
        this.bundle = bundle;
        this.tag = tag;
        this.value = value;
        
        initComponents();
        
        fillFields();
        
        okButton.setDefaultCapable(true);
        getRootPane().setDefaultButton(okButton);
        SwingUtils.centerDialog(this);
    }
    
    /**
     * Copies the tag into the labels and the starting value into the editable field. For example,
     * a tag string T is displayed as "(T)", while the VR and name come from DicomDictionary for
     * the same T.
     */
    private void fillFields()
    {
        tagText.setText("("+tag+")");
        vrText.setText(DicomDictionary.getVr(tag));
        nameText.setText(DicomDictionary.getName(tag));
        
        // A null starting value becomes an empty field, so onOkClicked always reads a non-null
        // string.
        if (value != null)
            valueField.setText(value);
        else
            valueField.setText("");
    }
    
    /**
     * Returns the raw text accepted by OK, with placeholders left unexpanded, or the constructor's
     * value if OK never succeeded. That value can be null.
     */
    public String getValue()
    {
        return value;
    }
    
    // Insert string at the selection start.
    private void insertAtCursor(String insert, JTextField field) 
    {
        int startPosition = field.getSelectionStart();
        int endPosition = field.getSelectionEnd();
        String currentText = field.getText();
        // Inserts at the selection start without replacing the selection, so selected text moves
        // to after the token. For example, text "AB_CD" with the selection starting at 2 and
        // insert "<X>" becomes "AB<X>_CD".
        field.setText(currentText.substring(0, startPosition) + insert
                + currentText.substring(startPosition));

        // Place the caret just after the inserted string.
        field.requestFocus();
        // Setting start and end to the same offset collapses the selection to a caret just past
        // the token. In the example that is 2 + 3 = 5.
        field.setSelectionStart(startPosition + insert.length());
        field.setSelectionEnd(startPosition + insert.length());
    }

    private void initComponents()
    {
        nameLabel = new JLabel();
        tagLabel = new JLabel();
        vrLabel = new JLabel();
        valueLabel = new JLabel();
        nameText = new JLabel();
        tagText = new JLabel();
        vrText = new JLabel();
        valueField = new JTextField();
        okButton = new JButton();
        cancelButton = new JButton();
        dynFieldsLabel = new JLabel();
        globalSeqButton = new JButton();
        curDateButton = new JButton();
        curTimeButton = new JButton();
        patientIndexButton = new JButton();
        studyIndexButton = new JButton();
        fileIndexButton = new JButton();

        // Closing the window disposes it just as Cancel does, leaving value untouched.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle(AppState.getInstance().current.getString("anonymPrefsFrame.setDataElemValue.frameTitle"));
        setResizable(false);

        // The bold font is derived from the current style with OR, so any style bits already set
        // are kept.
        nameLabel.setFont(nameLabel.getFont().deriveFont(nameLabel.getFont().getStyle() | java.awt.Font.BOLD));
        nameLabel.setText(AppState.getInstance().current.getString("anonymPrefsFrame.dataElemNameLabel"));

        tagLabel.setFont(tagLabel.getFont().deriveFont(tagLabel.getFont().getStyle() | java.awt.Font.BOLD));
        tagLabel.setText(AppState.getInstance().current.getString("anonymPrefsFrame.dataElemTagLabel"));

        vrLabel.setFont(vrLabel.getFont().deriveFont(vrLabel.getFont().getStyle() | java.awt.Font.BOLD));
        vrLabel.setText(AppState.getInstance().current.getString("anonymPrefsFrame.dataElemVRLabel"));

        valueLabel.setFont(valueLabel.getFont().deriveFont(valueLabel.getFont().getStyle() | java.awt.Font.BOLD));
        valueLabel.setText(AppState.getInstance().current.getString("anonymPrefsFrame.dataElemValueLabel"));

        // These dash strings are what the three labels hold when pack() sizes the dialog.
        // fillFields runs only after initComponents has returned.
        nameText.setText("-        ");

        tagText.setText("-        ");

        vrText.setText("-        ");

        okButton.setText(AppState.getInstance().current.getString("frame.generic.okCaption"));
        // Each button forwards to a private handler further down, so the behaviour lives outside
        // this builder.
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onOkClicked(evt);
            }
        });

        cancelButton.setText(AppState.getInstance().current.getString("frame.generic.cancelCaption"));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCancelClicked(evt);
            }
        });

        dynFieldsLabel.setText(AppState.getInstance().current.getString("anonymPrefsFrame.setDataElemValue.dynFieldsLabel"));

        globalSeqButton.setText(AppState.getInstance().current.getString("anonymPrefsFrame.setDataElemValue.dfGlobalSeqCaption"));
        globalSeqButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onGlobalSeqClicked(evt);
            }
        });

        curDateButton.setText(AppState.getInstance().current.getString("anonymPrefsFrame.setDataElemValue.dfCurDateCaption"));
        curDateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCurDateClicked(evt);
            }
        });

        curTimeButton.setText(AppState.getInstance().current.getString("anonymPrefsFrame.setDataElemValue.dfCurTimeCaption"));
        curTimeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCurTimeClicked(evt);
            }
        });

        patientIndexButton.setText(AppState.getInstance().current.getString("anonymPrefsFrame.setDataElemValue.dfPatientIndexCaption"));
        patientIndexButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onPatientIndexClicked(evt);
            }
        });

        studyIndexButton.setText(AppState.getInstance().current.getString("anonymPrefsFrame.setDataElemValue.dfStudyIndexCaption"));
        studyIndexButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onStudyIndexClicked(evt);
            }
        });

        fileIndexButton.setText(AppState.getInstance().current.getString("anonymPrefsFrame.setDataElemValue.dfFileIndexCaption"));
        fileIndexButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onFileIndexClicked(evt);
            }
        });

        // Horizontally there are two columns: bold captions on the left, and on the right the
        // values, the text field and the placeholder buttons beside dynFieldsLabel. OK and Cancel
        // are aligned to the trailing edge beneath them.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(nameLabel)
                            .addComponent(tagLabel)
                            .addComponent(vrLabel)
                            .addComponent(valueLabel))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(vrText)
                            .addComponent(tagText)
                            .addComponent(nameText)
                            .addComponent(valueField)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(dynFieldsLabel)
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(globalSeqButton)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(curDateButton)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(curTimeButton))
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(patientIndexButton)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(studyIndexButton)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(fileIndexButton))))))
                    .addGroup(GroupLayout.Alignment.TRAILING, 
                        layout.createSequentialGroup()
                            .addComponent(okButton)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(cancelButton)))
                .addContainerGap())
        );

        // Both dialog buttons get the width of the wider caption, whatever their localized text.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {cancelButton, okButton});

        // All six placeholder buttons share one width, so the two rows of three line up as a grid.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {curDateButton, curTimeButton, fileIndexButton, globalSeqButton, patientIndexButton, studyIndexButton});

        // Vertically, each caption shares a baseline with its value. The patient, study and file
        // index buttons form the row beside dynFieldsLabel, and the sequence, date and time row
        // sits below it. The gap before OK and Cancel can grow up to Short.MAX_VALUE, which pushes
        // them to the bottom edge.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(nameLabel)
                    .addComponent(nameText))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(tagLabel)
                    .addComponent(tagText))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(vrLabel)
                    .addComponent(vrText))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(valueLabel)
                    .addComponent(valueField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(dynFieldsLabel)
                    .addComponent(patientIndexButton)
                    .addComponent(studyIndexButton)
                    .addComponent(fileIndexButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(globalSeqButton)
                    .addComponent(curDateButton)
                    .addComponent(curTimeButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(okButton)
                    .addComponent(cancelButton))
                .addContainerGap())
        );

        layout.linkSize(SwingConstants.VERTICAL, new Component[] {cancelButton, okButton});

        layout.linkSize(SwingConstants.VERTICAL, new Component[] {curDateButton, curTimeButton, fileIndexButton, globalSeqButton, patientIndexButton, studyIndexButton});

        // Sizes the dialog to the preferred sizes at this point, before fillFields replaces the
        // dash text.
        pack();
    }

    /**
     * Validates the typed value by expanding its placeholders and then trying to set the result on
     * a scratch element of the tag's VR. That element is only a checker and is not kept.
     */
    private void onOkClicked(ActionEvent evt)
    {
        String dicomVr = DicomDictionary.getVr(tag);
        
        DicomElement dataElem = VrFactory.createForVr(dicomVr);
       
        String newValue = valueField.getText();
        
        // Validate the value, with its dynamic fields expanded, against the element's VR.
        UidAnonymizer anonymizer = new UidAnonymizer(ViewerSettings.getInstance().dcmAnonymPreferences);
        
        // The expanded string is used only for the check. Its literal arguments are fixed here and
        // do not come from the dialog's state.
        String expanded = anonymizer.expandPlaceholders("", dicomVr, newValue, 1, 1, 1);
        
        // When setValueString rejects the text, an error box is shown and the dialog stays open,
        // so the user can correct the field and press OK again.
        if (dataElem.setValueString(expanded) == true)
        {
            // Stores the unexpanded field text, not expanded, so the placeholder tokens are kept
            // in the saved value.
            value = valueField.getText();
            dispose();
        }
        else
        {
            SwingUtils.showInfoDialog(getContentPane(), 
                    Messages.getPrimaryLogger().getMessage("anonymPrefsFrame.incorrectValueError.msg"), 
                    Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void onCancelClicked(ActionEvent evt)
    {
        // Leaves value as it was, so the caller sees the starting value.
        dispose();
    }

    /**
     * Each of these handlers inserts one fixed token at the caret. The token stays literal in the
     * field and is turned into real text only by UidAnonymizer.expandPlaceholders.
     */
    private void onGlobalSeqClicked(ActionEvent evt)
    {
        insertAtCursor("<GLOBALSEQ>", valueField);
    }

    private void onCurDateClicked(ActionEvent evt)
    {
        insertAtCursor("<CURDATE_YYYYMMDD>", valueField);
    }

    private void onCurTimeClicked(ActionEvent evt)
    {
        insertAtCursor("<CURTIME_HHMMSS>", valueField);
    }

    private void onPatientIndexClicked(ActionEvent evt)
    {
        insertAtCursor("<PATIENTINDEX>", valueField);
    }

    private void onStudyIndexClicked(ActionEvent evt)
    {
        insertAtCursor("<STUDYINDEX>", valueField);
    }

    private void onFileIndexClicked(ActionEvent evt)
    {
        insertAtCursor("<FILEINDEX>", valueField);
    }
    
    // Variables declaration
    private JButton cancelButton;
    private JLabel nameLabel;
    private JLabel nameText;
    private JLabel tagLabel;
    private JLabel tagText;
    private JLabel vrLabel;
    private JLabel vrText;
    private JLabel valueLabel;
    /**
     * The only editable widget. Its text is what the placeholder buttons modify, what OK validates
     * and what getValue() finally returns.
     */
    private JTextField valueField;
    private JButton curDateButton;
    private JButton curTimeButton;
    private JButton fileIndexButton;
    private JButton globalSeqButton;
    private JButton patientIndexButton;
    private JButton studyIndexButton;
    private JLabel dynFieldsLabel;
    /**
     * The root pane's default button, so pressing Enter anywhere in the dialog runs onOkClicked.
     */
    private JButton okButton;
    // End of variables declaration

}
