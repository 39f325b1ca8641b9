/*
 * Lets the user edit the print header and footer settings and writes them into the shared
 * ViewerSettings singleton only when every entry passes validation. The constructor builds the
 * Swing widgets, then fills them from ViewerSettings; edits stay in the text fields, checkboxes
 * and two local font attribute sets until OK is pressed. Each of the header and footer sections
 * has an image part, where a path is chosen through a file dialog and a height is given in
 * millimetres, and a text part, with free text, bracketed tokens inserted at the caret, and a font
 * picked in a separate chooser. Checkbox handlers enable or disable the controls of their part,
 * following the same rule loadSettings applies on open. OK runs validateAndSave and closes only on
 * success; Cancel or the window's close button discards everything.
 */
package it.drarivo.imageviewer.frames;

import app.viewer.ExportFileFilter;
import app.viewer.Messages;
import app.viewer.SwingUtils;
import app.viewer.ViewerFrame;
import app.viewer.ViewerSettings;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.widgets.FontChooserDialog;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Apart from the widgets and two font attribute sets, the class keeps no state of its own. The
 * values shared with the rest of the program are the ViewerSettings fields prefixed sr, which are
 * read once in loadSettings and written back only in validateAndSave.
 */
public class PrintPreferencesDialog extends JDialog {
    /**
     * Within this class it is read only when a FontChooserDialog is created, as that dialog's
     * second constructor argument in editHeaderFont and editFooterFont.
     */
    private ImageViewer imageViewer = null;
    private ViewerFrame study = null;
    /**
     * Working copy of the header text font. It is built from the srHeaderText* settings in
     * loadSettings, may be replaced by the chooser's result in editHeaderFont, and is copied back
     * attribute by attribute in validateAndSave. If the dialog is cancelled, changes made here
     * never reach ViewerSettings.
     */
    private MutableAttributeSet headerFont = null;
    /**
     * Plays the same role for footer text as headerFont does for the header. The two sets are
     * separate objects, so choosing a footer font leaves the header font untouched.
     */
    private MutableAttributeSet footerFont = null;

    /**
     * The owner becomes the parent of a modal dialog, so a caller's setVisible(true) blocks until
     * OK or Cancel calls dispose. After that returns, the caller can read ViewerSettings to see
     * whether anything was stored.
     */
    public PrintPreferencesDialog(ImageViewer viewer, ViewerFrame frame, Dialog owner) {
        // The second argument true makes the dialog modal, which blocks input to the owner while
        // it is shown.
        super(owner, true);
        this.imageViewer = viewer;
        this.study = frame;
        // initComponents must run first. loadSettings calls setText and setEnabled on the widgets
        // that initComponents creates, and those fields are null until then.
        initComponents();
        // Running after initComponents, this overwrites the placeholder texts ("0" and a single
        // space) and the all-disabled states set there with the stored values.
        loadSettings();
        // This can only be set after initComponents, because okButton is created there. Once
        // okButton is the default button, pressing Enter in a text field fires it, which runs
        // onOkClicked and validation.
        getRootPane().setDefaultButton(okButton);
        // This is called last, after pack() inside initComponents has already given the dialog its
        // size.
        SwingUtils.centerDialog(this);
    }

    /**
     * Copies every sr* header and footer setting into the widgets. Each part's controls are
     * enabled exactly when the stored checkbox flag is true, the same rule the toggle handlers
     * apply later, so the dialog opens in a state the user could have reached by clicking. Values
     * are written even into fields that stay disabled; they are kept, validated and saved whatever
     * the checkbox says.
     */
    private void loadSettings() {
        // String concatenation turns the stored int into text; for example, 25 becomes "25".
        // validateAndSave later parses this text back as a double.
        headerTotalHeightField.setText("" + ViewerSettings.getInstance().srHeaderTotalHeight);
        headerImageCheck.setSelected(ViewerSettings.getInstance().srHeaderImgEnabled);
        headerImagePathLabel.setEnabled(ViewerSettings.getInstance().srHeaderImgEnabled);
        headerImagePathField.setEnabled(ViewerSettings.getInstance().srHeaderImgEnabled);
        // The path field is not editable (see initComponents), so after this load its text can
        // change only through chooseImage.
        headerImagePathField.setText(ViewerSettings.getInstance().srHeaderImgPathname);
        headerImageBrowseButton.setEnabled(ViewerSettings.getInstance().srHeaderImgEnabled);
        headerImageHeightLabel.setEnabled(ViewerSettings.getInstance().srHeaderImgEnabled);
        headerImageHeightField.setEnabled(ViewerSettings.getInstance().srHeaderImgEnabled);
        headerImageHeightField.setText("" + ViewerSettings.getInstance().srHeaderImgHeight);
        headerImageMmLabel.setEnabled(ViewerSettings.getInstance().srHeaderImgEnabled);
        // The text checkbox drives twelve controls: the label, the field, the font button, the
        // token caption and the eight token buttons. onHeaderTextToggled must toggle the same set.
        headerTextCheck.setSelected(ViewerSettings.getInstance().srHeaderTextEnabled);
        headerTextLabel.setEnabled(ViewerSettings.getInstance().srHeaderTextEnabled);
        headerTextField.setEnabled(ViewerSettings.getInstance().srHeaderTextEnabled);
        // This replaces the single-space placeholder that initComponents put into the field.
        headerTextField.setText(ViewerSettings.getInstance().srHeaderText);
        headerFontButton.setEnabled(ViewerSettings.getInstance().srHeaderTextEnabled);
        headerDynFieldsLabel.setEnabled(ViewerSettings.getInstance().srHeaderTextEnabled);
        headerPatientNameButton.setEnabled(ViewerSettings.getInstance().srHeaderTextEnabled);
        headerPatientIdButton.setEnabled(ViewerSettings.getInstance().srHeaderTextEnabled);
        headerStudyDescrButton.setEnabled(ViewerSettings.getInstance().srHeaderTextEnabled);
        headerStudyDateButton.setEnabled(ViewerSettings.getInstance().srHeaderTextEnabled);
        headerStudyTimeButton.setEnabled(ViewerSettings.getInstance().srHeaderTextEnabled);
        headerModalityButton.setEnabled(ViewerSettings.getInstance().srHeaderTextEnabled);
        headerSeriesDescrButton.setEnabled(ViewerSettings.getInstance().srHeaderTextEnabled);
        headerBirthdateButton.setEnabled(ViewerSettings.getInstance().srHeaderTextEnabled);
        // The footer controls follow the same pattern as the header block above, reading the
        // srFooter* settings and footer checkboxes instead.
        footerTotalHeightField.setText("" + ViewerSettings.getInstance().srFooterTotalHeight);
        footerImageCheck.setSelected(ViewerSettings.getInstance().srFooterImgEnabled);
        footerImagePathLabel.setEnabled(ViewerSettings.getInstance().srFooterImgEnabled);
        footerImagePathField.setEnabled(ViewerSettings.getInstance().srFooterImgEnabled);
        footerImagePathField.setText(ViewerSettings.getInstance().srFooterImgPathname);
        footerImageBrowseButton.setEnabled(ViewerSettings.getInstance().srFooterImgEnabled);
        footerImageHeightLabel.setEnabled(ViewerSettings.getInstance().srFooterImgEnabled);
        footerImageHeightField.setEnabled(ViewerSettings.getInstance().srFooterImgEnabled);
        footerImageHeightField.setText("" + ViewerSettings.getInstance().srFooterImgHeight);
        footerImageMmLabel.setEnabled(ViewerSettings.getInstance().srFooterImgEnabled);
        footerTextCheck.setSelected(ViewerSettings.getInstance().srFooterTextEnabled);
        footerTextLabel.setEnabled(ViewerSettings.getInstance().srFooterTextEnabled);
        footerTextField.setEnabled(ViewerSettings.getInstance().srFooterTextEnabled);
        footerTextField.setText(ViewerSettings.getInstance().srFooterText);
        footerFontButton.setEnabled(ViewerSettings.getInstance().srFooterTextEnabled);
        footerDynFieldsLabel.setEnabled(ViewerSettings.getInstance().srFooterTextEnabled);
        footerPatientNameButton.setEnabled(ViewerSettings.getInstance().srFooterTextEnabled);
        footerPatientIdButton.setEnabled(ViewerSettings.getInstance().srFooterTextEnabled);
        footerStudyDescrButton.setEnabled(ViewerSettings.getInstance().srFooterTextEnabled);
        footerStudyDateButton.setEnabled(ViewerSettings.getInstance().srFooterTextEnabled);
        footerStudyTimeButton.setEnabled(ViewerSettings.getInstance().srFooterTextEnabled);
        footerModalityButton.setEnabled(ViewerSettings.getInstance().srFooterTextEnabled);
        footerSeriesDescrButton.setEnabled(ViewerSettings.getInstance().srFooterTextEnabled);
        footerBirthdateButton.setEnabled(ViewerSettings.getInstance().srFooterTextEnabled);
        // A fresh SimpleAttributeSet is built each time the dialog opens, so the set later handed
        // to FontChooserDialog is this dialog's own object. The five StyleConstants calls fill it
        // with family, size, bold, italic and foreground colour from the settings.
        headerFont = new SimpleAttributeSet();
        StyleConstants.setFontFamily(headerFont, ViewerSettings.getInstance().srHeaderTextFamily);
        StyleConstants.setFontSize(headerFont, ViewerSettings.getInstance().srHeaderTextSize);
        StyleConstants.setBold(headerFont, ViewerSettings.getInstance().srHeaderTextBold);
        StyleConstants.setItalic(headerFont, ViewerSettings.getInstance().srHeaderTextItalic);
        StyleConstants.setForeground(headerFont, ViewerSettings.getInstance().srHeaderTextColor);
        // The footer set is built the same way from the srFooterText* settings and is independent
        // of headerFont.
        footerFont = new SimpleAttributeSet();
        StyleConstants.setFontFamily(footerFont, ViewerSettings.getInstance().srFooterTextFamily);
        StyleConstants.setFontSize(footerFont, ViewerSettings.getInstance().srFooterTextSize);
        StyleConstants.setBold(footerFont, ViewerSettings.getInstance().srFooterTextBold);
        StyleConstants.setItalic(footerFont, ViewerSettings.getInstance().srFooterTextItalic);
        StyleConstants.setForeground(footerFont, ViewerSettings.getInstance().srFooterTextColor);
    }

    /**
     * Checks the four numeric fields in a fixed order: header total, header image, footer total,
     * then footer image. It stops at the first failure, shows an error dialog, moves focus to the
     * field to correct and returns false. No setting is written until all checks pass, so a
     * rejected OK leaves ViewerSettings exactly as it was. It returns true once every header and
     * footer value has been stored.
     */
    private boolean validateAndSave() {
        String textVal = headerTotalHeightField.getText();
        // The initial 10 keeps the variable definitely assigned after the catch path. When parsing
        // fails, errFlag is set and this value is rejected before it is used.
        double doubleVal = 10D;
        int errFlag = 0;
        try {
            // Double.parseDouble trims surrounding whitespace and accepts forms such as "12.5" or
            // "1e1". Text such as "12mm" or a blank field throws, and the catch below turns that
            // into errFlag = 1.
            doubleVal = Double.parseDouble(textVal);
        } catch (Exception exx) {
            errFlag = 1;
        }

        // The header total must be at most 100. It must be at least 1 only when the header shows
        // an image or text; with both boxes clear, any value up to 100 passes, including the
        // default "0". For example, "0" is accepted with both boxes clear but rejected once either
        // box is checked.
        if ((errFlag != 0) || (doubleVal > 100D) ||
                ((headerImageCheck.isSelected() || headerTextCheck.isSelected()) && (doubleVal < 1))) {
            SwingUtils.showInfoDialog(this,
                    Messages.getPrimaryLogger().getString("printFrame.header.totHeightError.msg"),
                    Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
                    JOptionPane.ERROR_MESSAGE);
            // Focus returns to the field that failed, and the dialog stays open because
            // onOkClicked disposes only on true.
            headerTotalHeightField.requestFocus();
            return (false);
        }
        // The parsed value is kept in a local variable for the image cross-check below and for the
        // final store, because doubleVal is reused for the next field.
        double headerTotalHeight = doubleVal;
        textVal = headerImageHeightField.getText();
        doubleVal = 10D;
        errFlag = 0;
        try {
            doubleVal = Double.parseDouble(textVal);
        } catch (Exception exx) {
            errFlag = 1;
        }
        // The image height must lie between 1 and 100 inclusive. This check runs whether or not
        // the header image box is checked, so even a disabled height field must hold a number in
        // range for OK to succeed.
        if ((errFlag != 0) || (doubleVal < 1) || (doubleVal > 100)) {
            SwingUtils.showInfoDialog(this,
                    Messages.getPrimaryLogger().getString("printFrame.header.imgHeightError.msg"),
                    Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
                    JOptionPane.ERROR_MESSAGE);
            headerImageHeightField.requestFocus();
            return (false);
        }
        double headerImageHeight = doubleVal;
        // The image must fit inside the header only while the image is enabled. A total of 20 with
        // an image of 25 is rejected; 25 with 25 passes because the comparison is strict. Focus
        // then goes to the total-height field, not the image field.
        if (headerImageCheck.isSelected()) {
            if (headerTotalHeight < headerImageHeight) {
                SwingUtils.showInfoDialog(this,
                        Messages.getPrimaryLogger().getString("printFrame.header.totImgHeightMismatchError.msg"),
                        Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
                        JOptionPane.ERROR_MESSAGE);
                headerTotalHeightField.requestFocus();
                return (false);
            }
        }
        // The footer values go through the same three checks as the header, using the footer's
        // fields, checkboxes and message keys, in the same order: total, image, then the
        // cross-check.
        textVal = footerTotalHeightField.getText();
        doubleVal = 10D;
        errFlag = 0;
        try {
            doubleVal = Double.parseDouble(textVal);
        } catch (Exception exx) {
            errFlag = 1;
        }
        // The rule matches the header total: at most 100, and at least 1 only when the footer
        // image or footer text box is checked.
        if ((errFlag != 0) || (doubleVal > 100D) ||
                ((footerImageCheck.isSelected() || footerTextCheck.isSelected()) && (doubleVal < 1))) {
            SwingUtils.showInfoDialog(this,
                    Messages.getPrimaryLogger().getString("printFrame.footer.totHeightError.msg"),
                    Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
                    JOptionPane.ERROR_MESSAGE);
            footerTotalHeightField.requestFocus();
            return (false);
        }
        double footerTotalHeight = doubleVal;
        textVal = footerImageHeightField.getText();
        doubleVal = 10D;
        errFlag = 0;
        try {
            doubleVal = Double.parseDouble(textVal);
        } catch (Exception exx) {
            errFlag = 1;
        }
        // As in the header, the footer image height range of 1 to 100 is enforced even when the
        // footer image box is clear.
        if ((errFlag != 0) || (doubleVal < 1) || (doubleVal > 100)) {
            SwingUtils.showInfoDialog(this,
                    Messages.getPrimaryLogger().getString("printFrame.footer.imgHeightError.msg"),
                    Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
                    JOptionPane.ERROR_MESSAGE);
            footerImageHeightField.requestFocus();
            return (false);
        }
        double footerImageHeight = doubleVal;
        // A footer total of 10 with a footer image of 15 fails here and puts focus on the footer
        // total field.
        if (footerImageCheck.isSelected()) {
            if (footerTotalHeight < footerImageHeight) {
                SwingUtils.showInfoDialog(this,
                        Messages.getPrimaryLogger().getString("printFrame.footer.totImgHeightMismatchError.msg"),
                        Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
                        JOptionPane.ERROR_MESSAGE);
                footerTotalHeightField.requestFocus();
                return (false);
            }
        }
        // Casting truncates toward zero, but the cross-check above used the unrounded doubles. For
        // example, a total of 12.9 with an image of 12.5 passes and both are stored as 12; a total
        // of 0.5, allowed only with both header boxes clear, is stored as 0.
        ViewerSettings.getInstance().srHeaderTotalHeight = (int) headerTotalHeight;
        ViewerSettings.getInstance().srHeaderImgEnabled = headerImageCheck.isSelected();
        ViewerSettings.getInstance().srHeaderImgHeight = (int) headerImageHeight;
        // The path is stored as it appears in the field, even when the image box is clear, so a
        // later re-enable shows the same file.
        ViewerSettings.getInstance().srHeaderImgPathname = headerImagePathField.getText();
        ViewerSettings.getInstance().srHeaderTextEnabled = headerTextCheck.isSelected();
        ViewerSettings.getInstance().srHeaderText = headerTextField.getText();
        // When headerFont is null, the five header font settings keep their previous values.
        // Otherwise each one is read back from the working set. StyleConstants getters return
        // library defaults for any attribute missing from the set; for example, a set without a
        // foreground colour yields black.
        if (headerFont != null) {
            ViewerSettings.getInstance().srHeaderTextFamily = StyleConstants.getFontFamily(headerFont);
            ViewerSettings.getInstance().srHeaderTextSize = StyleConstants.getFontSize(headerFont);
            ViewerSettings.getInstance().srHeaderTextBold = StyleConstants.isBold(headerFont);
            ViewerSettings.getInstance().srHeaderTextItalic = StyleConstants.isItalic(headerFont);
            ViewerSettings.getInstance().srHeaderTextColor = StyleConstants.getForeground(headerFont);
        }
        // The footer values are stored with the same truncation and the same rule for a null
        // footerFont as the header.
        ViewerSettings.getInstance().srFooterTotalHeight = (int) footerTotalHeight;
        ViewerSettings.getInstance().srFooterImgEnabled = footerImageCheck.isSelected();
        ViewerSettings.getInstance().srFooterImgHeight = (int) footerImageHeight;
        ViewerSettings.getInstance().srFooterImgPathname = footerImagePathField.getText();
        ViewerSettings.getInstance().srFooterTextEnabled = footerTextCheck.isSelected();
        ViewerSettings.getInstance().srFooterText = footerTextField.getText();
        if (footerFont != null) {
            ViewerSettings.getInstance().srFooterTextFamily = StyleConstants.getFontFamily(footerFont);
            ViewerSettings.getInstance().srFooterTextSize = StyleConstants.getFontSize(footerFont);
            ViewerSettings.getInstance().srFooterTextBold = StyleConstants.isBold(footerFont);
            ViewerSettings.getInstance().srFooterTextItalic = StyleConstants.isItalic(footerFont);
            ViewerSettings.getInstance().srFooterTextColor = StyleConstants.getForeground(footerFont);
        }
        // Reaching this point means all four numeric fields passed and every header and footer
        // setting has been overwritten.
        return (true);
    }

    /**
     * Splices fieldText into the field at the caret and leaves the caret just after it. Example:
     * with the text "ID " and the caret at 3, inserting "[PATIENTID]" (11 characters) gives "ID
     * [PATIENTID]" with the caret at 14. Selected text is not replaced, because the split uses
     * only the caret position.
     */
    private void insertAtCaret(JTextField field, String fieldText) {
        int caretPos = field.getCaretPosition();
        String insertText = fieldText;
        String originalText = field.getText();
        // substring(0, caretPos) and substring(caretPos) split the text around the caret. Both
        // calls are valid because the caret position always lies between 0 and the text length.
        String newText = originalText.substring(0, caretPos) +
                insertText + originalText.substring(caretPos);
        // setText replaces the whole document, so the caret has to be placed explicitly afterwards
        // instead of relying on where setText leaves it.
        field.setText(newText);
        // Clicking the token button took focus away from the field. Requesting it back lets the
        // user keep typing right after the inserted token.
        field.requestFocus();
        // The new caret sits just past the inserted token: the old position plus the token's
        // length.
        caretPos = caretPos + insertText.length();
        field.setCaretPosition(caretPos);
    }

    /**
     * Opens a file chooser limited by a filter given five image extensions, preselecting the file
     * currently named in the field. Only an approved selection changes the field, which then
     * receives the chosen file's absolute path. Cancelling or closing the chooser leaves the old
     * path in place.
     */
    private void chooseImage(JTextField field) {
        JFileChooser fileChooser = new JFileChooser();
        ExportFileFilter filter = new ExportFileFilter();
        filter.addExtension("bmp");
        filter.addExtension("gif");
        filter.addExtension("jpg");
        filter.addExtension("png");
        filter.addExtension("tif");
        // This description is a fixed English string, unlike the other captions here, which come
        // from Messages lookups.
        filter.setDescription("Image Files");
        fileChooser.setFileFilter(filter);
        // The chooser opens at the previously chosen file, so repeated browsing starts in the same
        // folder.
        fileChooser.setSelectedFile(new File(field.getText()));
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            field.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Creates every widget, sets its caption from Messages, wires each button and checkbox to a
     * private handler, and lays out the header panel, the footer panel and the OK/Cancel row with
     * GroupLayout before calling pack(). The image and text controls start disabled here;
     * loadSettings runs afterwards and sets their real enabled state.
     */
    private void initComponents() {
        headerPanel = new JPanel();
        headerImageCheck = new JCheckBox();
        headerImagePathLabel = new JLabel();
        headerImagePathField = new JTextField();
        headerImageBrowseButton = new JButton();
        headerImageHeightLabel = new JLabel();
        headerImageHeightField = new JTextField();
        headerImageMmLabel = new JLabel();
        headerTextCheck = new JCheckBox();
        headerTextLabel = new JLabel();
        headerTextField = new JTextField();
        headerFontButton = new JButton();
        headerDynFieldsLabel = new JLabel();
        headerPatientNameButton = new JButton();
        headerPatientIdButton = new JButton();
        headerStudyDescrButton = new JButton();
        headerStudyDateButton = new JButton();
        headerStudyTimeButton = new JButton();
        headerModalityButton = new JButton();
        headerSeriesDescrButton = new JButton();
        headerBirthdateButton = new JButton();
        headerTotalHeightLabel = new JLabel();
        headerTotalHeightField = new JTextField();
        headerTotalMmLabel = new JLabel();
        footerPanel = new JPanel();
        footerImageCheck = new JCheckBox();
        footerImagePathLabel = new JLabel();
        footerImagePathField = new JTextField();
        footerImageBrowseButton = new JButton();
        footerImageHeightLabel = new JLabel();
        footerImageHeightField = new JTextField();
        footerImageMmLabel = new JLabel();
        footerTextCheck = new JCheckBox();
        footerTextLabel = new JLabel();
        footerTextField = new JTextField();
        footerFontButton = new JButton();
        footerDynFieldsLabel = new JLabel();
        footerPatientNameButton = new JButton();
        footerPatientIdButton = new JButton();
        footerStudyDescrButton = new JButton();
        footerStudyDateButton = new JButton();
        footerStudyTimeButton = new JButton();
        footerModalityButton = new JButton();
        footerSeriesDescrButton = new JButton();
        footerBirthdateButton = new JButton();
        footerTotalHeightLabel = new JLabel();
        footerTotalHeightField = new JTextField();
        footerTotalMmLabel = new JLabel();
        okButton = new JButton();
        cancelButton = new JButton();

        // Closing the window disposes it just like Cancel, without calling validateAndSave, so
        // nothing is saved.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle(Messages.getPrimaryLogger().getString("srPrintPrefsFrame.frameTitle"));
        // Because the dialog is not resizable, the size computed by pack() at the end of this
        // method is final.
        setResizable(false);
        headerPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("printFrame.header.frameTitle")));
        headerImageCheck.setText(Messages.getPrimaryLogger().getString("printFrame.header.enableHeaderImageLabel"));
        // Each anonymous listener only forwards the event to a named handler method further down.
        // None of those handlers reads the event argument.
        headerImageCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                onHeaderImageToggled(actionEvent);
            }
        });
        headerImagePathLabel.setText(Messages.getPrimaryLogger().getString("printFrame.header.headerImagePathnameLabel"));
        headerImagePathLabel.setEnabled(false);
        // The path field is not editable, so its text changes only through the Browse button and
        // chooseImage. It is still enabled and disabled together with the image checkbox.
        headerImagePathField.setEditable(false);
        headerImagePathField.setEnabled(false);
        headerImageBrowseButton.setText(Messages.getPrimaryLogger().getString("printFrame.header.headerImageBrowseCaption"));
        headerImageBrowseButton.setEnabled(false);
        headerImageBrowseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                browseHeaderImage(actionEvent);
            }
        });
        headerImageHeightLabel.setText(Messages.getPrimaryLogger().getString("printFrame.header.headerImageHeightLabel"));
        headerImageHeightLabel.setEnabled(false);
        headerImageHeightField.setEnabled(false);
        headerImageMmLabel.setText("mm");
        headerImageMmLabel.setEnabled(false);
        headerTextCheck.setText(Messages.getPrimaryLogger().getString("printFrame.header.enableHeaderTextLabel"));
        headerTextCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                onHeaderTextToggled(actionEvent);
            }
        });
        headerTextLabel.setText(Messages.getPrimaryLogger().getString("printFrame.header.headerTextLabel"));
        headerTextLabel.setEnabled(false);
        // The single space is a placeholder; loadSettings replaces it with the stored header text.
        headerTextField.setText(" ");
        headerTextField.setEnabled(false);
        headerFontButton.setText(Messages.getPrimaryLogger().getString("printFrame.header.fontCaption"));
        headerFontButton.setEnabled(false);
        headerFontButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                editHeaderFont(actionEvent);
            }
        });
        headerDynFieldsLabel.setText(Messages.getPrimaryLogger().getString("printFrame.header.dynFieldsPanel.frameTitle"));
        headerDynFieldsLabel.setEnabled(false);
        // Token button captions come from the shared printFrame.ins* keys, so the header and
        // footer buttons for the same token show the same text.
        headerPatientNameButton.setText(Messages.getPrimaryLogger().getString("printFrame.insPatientNameCaption"));
        headerPatientNameButton.setEnabled(false);
        headerPatientNameButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                insertHeaderPatientName(actionEvent);
            }
        });
        headerPatientIdButton.setText(Messages.getPrimaryLogger().getString("printFrame.insPatientIDCaption"));
        headerPatientIdButton.setEnabled(false);
        headerPatientIdButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                insertHeaderPatientId(actionEvent);
            }
        });
        headerStudyDescrButton.setText(Messages.getPrimaryLogger().getString("printFrame.insStudyDescrCaption"));
        headerStudyDescrButton.setEnabled(false);
        headerStudyDescrButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                insertHeaderStudyDescr(actionEvent);
            }
        });
        headerStudyDateButton.setText(Messages.getPrimaryLogger().getString("printFrame.insStudyDateCaption"));
        headerStudyDateButton.setEnabled(false);
        headerStudyDateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                insertHeaderStudyDate(actionEvent);
            }
        });
        headerStudyTimeButton.setText(Messages.getPrimaryLogger().getString("printFrame.insStudyTimeCaption"));
        headerStudyTimeButton.setEnabled(false);
        headerStudyTimeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                insertHeaderStudyTime(actionEvent);
            }
        });
        headerModalityButton.setText(Messages.getPrimaryLogger().getString("printFrame.insModalityCaption"));
        headerModalityButton.setEnabled(false);
        headerModalityButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                insertHeaderModality(actionEvent);
            }
        });
        headerSeriesDescrButton.setText(Messages.getPrimaryLogger().getString("printFrame.insSeriesDescrCaption"));
        headerSeriesDescrButton.setEnabled(false);
        headerSeriesDescrButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                insertHeaderSeriesDescr(actionEvent);
            }
        });
        headerBirthdateButton.setText(Messages.getPrimaryLogger().getString("printFrame.insPatientBirthdateCaption"));
        headerBirthdateButton.setEnabled(false);
        headerBirthdateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                insertHeaderBirthdate(actionEvent);
            }
        });
        headerTotalHeightLabel.setText(Messages.getPrimaryLogger().getString("printFrame.header.headerTotalHeightLabel"));
        // This "0" is a placeholder that loadSettings overwrites with the stored total height.
        headerTotalHeightField.setText("0");
        headerTotalMmLabel.setText("mm");
        // Horizontally, the header panel is one column: the total-height row, both checkboxes,
        // then everything else indented 21 pixels. Inside the indent, the image and text labels
        // form a column, the fields follow at widths of 350 or 50, and the eight token buttons sit
        // under the text field, indented a further 10.
        GroupLayout headerPanelLayout = new GroupLayout(headerPanel);
        headerPanel.setLayout(headerPanelLayout);
        headerPanelLayout.setHorizontalGroup(
                headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(headerPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(headerPanelLayout.createSequentialGroup()
                                                .addComponent(headerTotalHeightLabel)
                                                .addGap(4, 4, 4)
                                                .addComponent(headerTotalHeightField, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(headerTotalMmLabel))
                                        .addComponent(headerTextCheck)
                                        .addComponent(headerImageCheck)
                                        .addGroup(headerPanelLayout.createSequentialGroup()
                                                .addGap(21, 21, 21)
                                                .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(headerPanelLayout.createSequentialGroup()
                                                                .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addComponent(headerImageHeightLabel)
                                                                        .addComponent(headerImagePathLabel))
                                                                .addGap(4, 4, 4)
                                                                .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addGroup(headerPanelLayout.createSequentialGroup()
                                                                                .addComponent(headerImagePathField, GroupLayout.PREFERRED_SIZE, 350, GroupLayout.PREFERRED_SIZE)
                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                .addComponent(headerImageBrowseButton))
                                                                        .addGroup(headerPanelLayout.createSequentialGroup()
                                                                                .addComponent(headerImageHeightField, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                .addComponent(headerImageMmLabel))))
                                                        .addGroup(headerPanelLayout.createSequentialGroup()
                                                                .addComponent(headerTextLabel)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addGroup(headerPanelLayout.createSequentialGroup()
                                                                                .addComponent(headerTextField, GroupLayout.PREFERRED_SIZE, 350, GroupLayout.PREFERRED_SIZE)
                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                .addComponent(headerFontButton))
                                                                        .addGroup(headerPanelLayout.createSequentialGroup()
                                                                                .addGap(10, 10, 10)
                                                                                .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                                        .addComponent(headerDynFieldsLabel)
                                                                                        .addGroup(headerPanelLayout.createSequentialGroup()
                                                                                                .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                                                                        .addComponent(headerPatientNameButton)
                                                                                                        .addComponent(headerStudyDateButton))
                                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                                .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                                                                        .addGroup(headerPanelLayout.createSequentialGroup()
                                                                                                                .addComponent(headerStudyTimeButton)
                                                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                                                .addComponent(headerModalityButton)
                                                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                                                .addComponent(headerSeriesDescrButton))
                                                                                                        .addGroup(headerPanelLayout.createSequentialGroup()
                                                                                                                .addComponent(headerPatientIdButton)
                                                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                                                .addComponent(headerBirthdateButton)
                                                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                                                                .addComponent(headerStudyDescrButton)))))))))))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // linkSize(0, ...) uses SwingConstants.HORIZONTAL. The three labels take the widest one's
        // width, so the path, height and text fields start at the same x.
        headerPanelLayout.linkSize(0, new Component[]{headerImageHeightLabel, headerImagePathLabel, headerTextLabel});

        // The Font and Browse buttons share one width, so the two rows they end line up.
        headerPanelLayout.linkSize(0, new Component[]{headerFontButton, headerImageBrowseButton});

        // All eight token buttons share one width, which turns the two rows of four into an even
        // grid.
        headerPanelLayout.linkSize(0, new Component[]{headerModalityButton, headerBirthdateButton, headerPatientIdButton, headerPatientNameButton, headerSeriesDescrButton, headerStudyDateButton, headerStudyDescrButton, headerStudyTimeButton});

        // From top to bottom: the total height, the image checkbox, the path row, the image height
        // row, a fixed 22-pixel gap, the text checkbox, the text row, the token caption, then two
        // rows of four token buttons. BASELINE groups align each row's labels and fields on their
        // text.
        headerPanelLayout.setVerticalGroup(
                headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(headerPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(headerTotalHeightLabel)
                                        .addComponent(headerTotalHeightField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(headerTotalMmLabel))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(headerImageCheck)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(headerImagePathLabel)
                                        .addComponent(headerImagePathField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(headerImageBrowseButton))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(headerImageHeightLabel)
                                        .addComponent(headerImageHeightField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(headerImageMmLabel))
                                .addGap(22, 22, 22)
                                .addComponent(headerTextCheck)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(headerTextLabel)
                                        .addComponent(headerTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(headerFontButton))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(headerDynFieldsLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(headerPatientNameButton)
                                        .addComponent(headerPatientIdButton)
                                        .addComponent(headerStudyDescrButton)
                                        .addComponent(headerBirthdateButton))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(headerStudyTimeButton)
                                        .addComponent(headerModalityButton)
                                        .addComponent(headerSeriesDescrButton)
                                        .addComponent(headerStudyDateButton))
                                .addContainerGap())
        );

        // linkSize(1, ...) uses SwingConstants.VERTICAL. The fields and the two side buttons get
        // one common height, so each row reads evenly.
        headerPanelLayout.linkSize(1, new Component[]{headerFontButton, headerImageBrowseButton, headerImageHeightField, headerImagePathField, headerTextField});

        headerPanelLayout.linkSize(1, new Component[]{headerModalityButton, headerBirthdateButton, headerPatientIdButton, headerPatientNameButton, headerSeriesDescrButton, headerStudyDateButton, headerStudyDescrButton, headerStudyTimeButton});

        // The footer panel is built the same way as the header panel, with footer keys and
        // handlers. The layouts differ only in spacing details, such as the 18-pixel gap before
        // the text checkbox.
        footerPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("printFrame.footer.frameTitle")));
        footerImageCheck.setText(Messages.getPrimaryLogger().getString("printFrame.footer.enableFooterImageLabel"));
        footerImageCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                onFooterImageToggled(actionEvent);
            }
        });
        footerImagePathLabel.setText(Messages.getPrimaryLogger().getString("printFrame.footer.footerImagePathnameLabel"));
        footerImagePathLabel.setEnabled(false);
        // As in the header, the footer path can only be set through browseFooterImage.
        footerImagePathField.setEditable(false);
        footerImagePathField.setEnabled(false);
        footerImageBrowseButton.setText(Messages.getPrimaryLogger().getString("printFrame.footer.footerImageBrowseCaption"));
        footerImageBrowseButton.setEnabled(false);
        footerImageBrowseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                browseFooterImage(actionEvent);
            }
        });
        footerImageHeightLabel.setText(Messages.getPrimaryLogger().getString("printFrame.footer.footerImageHeightLabel"));
        footerImageHeightLabel.setEnabled(false);
        footerImageHeightField.setEnabled(false);
        footerImageMmLabel.setText("mm");
        footerImageMmLabel.setEnabled(false);
        footerTextCheck.setText(Messages.getPrimaryLogger().getString("printFrame.footer.enableFooterTextLabel"));
        footerTextCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                onFooterTextToggled(actionEvent);
            }
        });
        footerTextLabel.setText(Messages.getPrimaryLogger().getString("printFrame.footer.footerTextLabel"));
        footerTextLabel.setEnabled(false);
        // This space is overwritten by loadSettings with the stored footer text.
        footerTextField.setText(" ");
        footerTextField.setEnabled(false);
        footerFontButton.setText(Messages.getPrimaryLogger().getString("printFrame.footer.fontCaption"));
        footerFontButton.setEnabled(false);
        footerFontButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                editFooterFont(actionEvent);
            }
        });
        footerDynFieldsLabel.setText(Messages.getPrimaryLogger().getString("printFrame.footer.dynFieldsPanel.frameTitle"));
        footerDynFieldsLabel.setEnabled(false);
        footerPatientNameButton.setText(Messages.getPrimaryLogger().getString("printFrame.insPatientNameCaption"));
        footerPatientNameButton.setEnabled(false);
        footerPatientNameButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                insertFooterPatientName(actionEvent);
            }
        });
        footerPatientIdButton.setText(Messages.getPrimaryLogger().getString("printFrame.insPatientIDCaption"));
        footerPatientIdButton.setEnabled(false);
        footerPatientIdButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                insertFooterPatientId(actionEvent);
            }
        });
        footerStudyDescrButton.setText(Messages.getPrimaryLogger().getString("printFrame.insStudyDescrCaption"));
        footerStudyDescrButton.setEnabled(false);
        footerStudyDescrButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                insertFooterStudyDescr(actionEvent);
            }
        });
        footerStudyDateButton.setText(Messages.getPrimaryLogger().getString("printFrame.insStudyDateCaption"));
        footerStudyDateButton.setEnabled(false);
        footerStudyDateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                insertFooterStudyDate(actionEvent);
            }
        });
        footerStudyTimeButton.setText(Messages.getPrimaryLogger().getString("printFrame.insStudyTimeCaption"));
        footerStudyTimeButton.setEnabled(false);
        footerStudyTimeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                insertFooterStudyTime(actionEvent);
            }
        });
        footerModalityButton.setText(Messages.getPrimaryLogger().getString("printFrame.insModalityCaption"));
        footerModalityButton.setEnabled(false);
        footerModalityButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                insertFooterModality(actionEvent);
            }
        });
        footerSeriesDescrButton.setText(Messages.getPrimaryLogger().getString("printFrame.insSeriesDescrCaption"));
        footerSeriesDescrButton.setEnabled(false);
        footerSeriesDescrButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                insertFooterSeriesDescr(actionEvent);
            }
        });
        footerBirthdateButton.setText(Messages.getPrimaryLogger().getString("printFrame.insPatientBirthdateCaption"));
        footerBirthdateButton.setEnabled(false);
        footerBirthdateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                insertFooterBirthdate(actionEvent);
            }
        });
        footerTotalHeightLabel.setText(Messages.getPrimaryLogger().getString("printFrame.footer.footerTotalHeightLabel"));
        // This placeholder is overwritten by loadSettings.
        footerTotalHeightField.setText("0");
        footerTotalMmLabel.setText("mm");
        GroupLayout footerPanelLayout = new GroupLayout(footerPanel);
        footerPanel.setLayout(footerPanelLayout);
        // Unlike the header, the footer places each label directly before its field instead of in
        // a shared label column. The label linkSize call below still gives the three labels one
        // width, so the fields line up anyway.
        footerPanelLayout.setHorizontalGroup(
                footerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(footerPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(footerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(footerPanelLayout.createSequentialGroup()
                                                .addComponent(footerTotalHeightLabel)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(footerTotalHeightField, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(footerTotalMmLabel))
                                        .addComponent(footerImageCheck)
                                        .addComponent(footerTextCheck)
                                        .addGroup(footerPanelLayout.createSequentialGroup()
                                                .addGap(21, 21, 21)
                                                .addGroup(footerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(footerPanelLayout.createSequentialGroup()
                                                                .addComponent(footerImageHeightLabel)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(footerImageHeightField, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(footerImageMmLabel))
                                                        .addGroup(footerPanelLayout.createSequentialGroup()
                                                                .addComponent(footerImagePathLabel)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(footerImagePathField, GroupLayout.PREFERRED_SIZE, 350, GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(footerImageBrowseButton))
                                                        .addGroup(footerPanelLayout.createSequentialGroup()
                                                                .addComponent(footerTextLabel)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addGroup(footerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addGroup(footerPanelLayout.createSequentialGroup()
                                                                                .addComponent(footerTextField, GroupLayout.PREFERRED_SIZE, 350, GroupLayout.PREFERRED_SIZE)
                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                .addComponent(footerFontButton))
                                                                        .addGroup(footerPanelLayout.createSequentialGroup()
                                                                                .addGap(10, 10, 10)
                                                                                .addGroup(footerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                                        .addComponent(footerDynFieldsLabel)
                                                                                        .addGroup(footerPanelLayout.createSequentialGroup()
                                                                                                .addComponent(footerPatientNameButton)
                                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                                .addComponent(footerPatientIdButton)
                                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                                .addComponent(footerBirthdateButton)
                                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                                .addComponent(footerStudyDescrButton))
                                                                                        .addGroup(footerPanelLayout.createSequentialGroup()
                                                                                                .addComponent(footerStudyDateButton)
                                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                                .addComponent(footerStudyTimeButton)
                                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                                .addComponent(footerModalityButton)
                                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                                .addComponent(footerSeriesDescrButton)))))))))
                                .addContainerGap(14, Short.MAX_VALUE))
        );

        // The same width links as in the header: the two side buttons, the three labels, and the
        // eight token buttons.
        footerPanelLayout.linkSize(0, new Component[]{footerFontButton, footerImageBrowseButton});

        footerPanelLayout.linkSize(0, new Component[]{footerImageHeightLabel, footerImagePathLabel, footerTextLabel});

        footerPanelLayout.linkSize(0, new Component[]{footerModalityButton, footerBirthdateButton, footerPatientIdButton, footerPatientNameButton, footerSeriesDescrButton, footerStudyDateButton, footerStudyDescrButton, footerStudyTimeButton});

        // The vertical order matches the header panel. The final container gap may grow, so extra
        // height collects below the token buttons.
        footerPanelLayout.setVerticalGroup(
                footerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(footerPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(footerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(footerTotalHeightLabel)
                                        .addComponent(footerTotalHeightField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(footerTotalMmLabel))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(footerImageCheck)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(footerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(footerImagePathLabel)
                                        .addComponent(footerImagePathField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(footerImageBrowseButton))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(footerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(footerImageHeightLabel)
                                        .addComponent(footerImageHeightField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(footerImageMmLabel))
                                .addGap(18, 18, 18)
                                .addComponent(footerTextCheck)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(footerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(footerTextLabel)
                                        .addComponent(footerTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(footerFontButton))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(footerDynFieldsLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(footerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(footerPatientNameButton)
                                        .addComponent(footerPatientIdButton)
                                        .addComponent(footerStudyDescrButton)
                                        .addComponent(footerBirthdateButton))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(footerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(footerStudyTimeButton)
                                        .addComponent(footerModalityButton)
                                        .addComponent(footerSeriesDescrButton)
                                        .addComponent(footerStudyDateButton))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The same height links as in the header keep each footer row's field and button equally
        // tall.
        footerPanelLayout.linkSize(1, new Component[]{footerFontButton, footerImageBrowseButton, footerImageHeightField, footerImagePathField, footerTextField});

        footerPanelLayout.linkSize(1, new Component[]{footerModalityButton, footerBirthdateButton, footerPatientIdButton, footerPatientNameButton, footerSeriesDescrButton, footerStudyDateButton, footerStudyDescrButton, footerStudyTimeButton});

        // okButton also serves as the dialog's default button, set in the constructor.
        okButton.setText(Messages.getPrimaryLogger().getString("frame.generic.okCaption"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                onOkClicked(actionEvent);
            }
        });
        cancelButton.setText(Messages.getPrimaryLogger().getString("frame.generic.cancelCaption"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                onCancelClicked(actionEvent);
            }
        });
        // The two panels are stacked, and the non-resizable TRAILING group with Short.MAX_VALUE
        // maximums stretches both to the width of the wider one. The OK/Cancel row sits
        // right-aligned underneath.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(okButton)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(cancelButton)
                                .addContainerGap())
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                        .addComponent(footerPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(headerPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // OK and Cancel share the larger button's width; the link at the end of the vertical setup
        // also equalises their heights.
        layout.linkSize(0, new Component[]{cancelButton, okButton});

        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(headerPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(footerPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(okButton)
                                        .addComponent(cancelButton))
                                .addContainerGap())
        );

        layout.linkSize(1, new Component[]{cancelButton, okButton});

        // pack() sizes the dialog to the layout's preferred size, which the constructor then uses
        // when centering.
        pack();
    }

    /**
     * Enables the six header image controls exactly when the box is checked, the same set
     * loadSettings enables from srHeaderImgEnabled. Values are not cleared on disable, so they are
     * still validated and saved.
     */
    private void onHeaderImageToggled(ActionEvent ae) {
        headerImagePathLabel.setEnabled(headerImageCheck.isSelected());
        headerImagePathField.setEnabled(headerImageCheck.isSelected());
        headerImageBrowseButton.setEnabled(headerImageCheck.isSelected());
        headerImageHeightLabel.setEnabled(headerImageCheck.isSelected());
        headerImageHeightField.setEnabled(headerImageCheck.isSelected());
        headerImageMmLabel.setEnabled(headerImageCheck.isSelected());
    }

    /**
     * Applies the same rule to the six footer image controls, driven by footerImageCheck.
     */
    private void onFooterImageToggled(ActionEvent ae) {
        footerImagePathLabel.setEnabled(footerImageCheck.isSelected());
        footerImagePathField.setEnabled(footerImageCheck.isSelected());
        footerImageBrowseButton.setEnabled(footerImageCheck.isSelected());
        footerImageHeightLabel.setEnabled(footerImageCheck.isSelected());
        footerImageHeightField.setEnabled(footerImageCheck.isSelected());
        footerImageMmLabel.setEnabled(footerImageCheck.isSelected());
    }

    /**
     * Since footerImagePathField is not editable, this is the only way the footer path changes.
     */
    private void browseFooterImage(ActionEvent ae) {
        chooseImage(footerImagePathField);
    }

    /**
     * Toggles the twelve footer text controls. The set must stay the same as the footer-text block
     * in loadSettings, so that a reopened dialog matches what the user last saw.
     */
    private void onFooterTextToggled(ActionEvent ae) {
        footerTextLabel.setEnabled(footerTextCheck.isSelected());
        footerTextField.setEnabled(footerTextCheck.isSelected());
        footerFontButton.setEnabled(footerTextCheck.isSelected());
        footerDynFieldsLabel.setEnabled(footerTextCheck.isSelected());
        footerPatientNameButton.setEnabled(footerTextCheck.isSelected());
        footerPatientIdButton.setEnabled(footerTextCheck.isSelected());
        footerBirthdateButton.setEnabled(footerTextCheck.isSelected());
        footerStudyDescrButton.setEnabled(footerTextCheck.isSelected());
        footerStudyDateButton.setEnabled(footerTextCheck.isSelected());
        footerStudyTimeButton.setEnabled(footerTextCheck.isSelected());
        footerModalityButton.setEnabled(footerTextCheck.isSelected());
        footerSeriesDescrButton.setEnabled(footerTextCheck.isSelected());
    }

    /**
     * The token is inserted as literal text; this class never expands bracketed names and only
     * stores the field's text in srFooterText.
     */
    private void insertFooterPatientName(ActionEvent ae) {
        insertAtCaret(footerTextField, "[PATIENTNAME]");
    }

    /**
     * Like the other token handlers, this always targets the footer text field, wherever the focus
     * was before the click.
     */
    private void insertFooterPatientId(ActionEvent ae) {
        insertAtCaret(footerTextField, "[PATIENTID]");
    }

    private void insertFooterStudyDescr(ActionEvent ae) {
        insertAtCaret(footerTextField, "[STUDYDESCR]");
    }

    private void insertFooterStudyDate(ActionEvent ae) {
        insertAtCaret(footerTextField, "[STUDYDATE]");
    }

    private void insertFooterStudyTime(ActionEvent ae) {
        insertAtCaret(footerTextField, "[STUDYTIME]");
    }

    private void insertFooterModality(ActionEvent ae) {
        insertAtCaret(footerTextField, "[MODALITY]");
    }

    private void insertFooterSeriesDescr(ActionEvent ae) {
        // [SERIESDESCR] goes in at the footer caret, with the caret left after it.
        insertAtCaret(footerTextField, "[SERIESDESCR]");
    }

    /**
     * Mirrors onFooterTextToggled for the twelve header text controls and the srHeaderTextEnabled
     * block in loadSettings.
     */
    private void onHeaderTextToggled(ActionEvent ae) {
        headerTextLabel.setEnabled(headerTextCheck.isSelected());
        headerTextField.setEnabled(headerTextCheck.isSelected());
        headerFontButton.setEnabled(headerTextCheck.isSelected());
        headerDynFieldsLabel.setEnabled(headerTextCheck.isSelected());
        headerPatientNameButton.setEnabled(headerTextCheck.isSelected());
        headerPatientIdButton.setEnabled(headerTextCheck.isSelected());
        headerBirthdateButton.setEnabled(headerTextCheck.isSelected());
        headerStudyDescrButton.setEnabled(headerTextCheck.isSelected());
        headerStudyDateButton.setEnabled(headerTextCheck.isSelected());
        headerStudyTimeButton.setEnabled(headerTextCheck.isSelected());
        headerModalityButton.setEnabled(headerTextCheck.isSelected());
        headerSeriesDescrButton.setEnabled(headerTextCheck.isSelected());
    }

    /**
     * Makes sure the set is not null before opening the chooser, falling back to the Dialog family
     * at size 12. The chooser receives the current set and the footer text as its preview. After
     * setVisible returns, the set is replaced only if the result equals JOptionPane.OK_OPTION; any
     * other result keeps the previous font.
     */
    private void editFooterFont(ActionEvent ae) {
        if (footerFont == null) {
            footerFont = new SimpleAttributeSet();
            StyleConstants.setFontFamily(footerFont, "Dialog");
            StyleConstants.setFontSize(footerFont, 12);
        }
        // The chooser is created with this dialog as its parent and is given imageViewer, the only
        // use of that field.
        FontChooserDialog dlg = new FontChooserDialog(this, imageViewer);
        dlg.setAttributes(footerFont);
        dlg.setPreviewText(footerTextField.getText());
        dlg.setVisible(true);
        if (dlg.getResult() == JOptionPane.OK_OPTION)
            footerFont = (MutableAttributeSet) dlg.getAttributes();
    }

    /**
     * Since headerImagePathField is not editable, this is the only way the header path changes.
     */
    private void browseHeaderImage(ActionEvent ae) {
        chooseImage(headerImagePathField);
    }

    /**
     * The token is inserted at the header caret as literal text and stored later, unchanged, in
     * srHeaderText.
     */
    private void insertHeaderPatientName(ActionEvent ae) {
        insertAtCaret(headerTextField, "[PATIENTNAME]");
    }

    private void insertHeaderPatientId(ActionEvent ae) {
        insertAtCaret(headerTextField, "[PATIENTID]");
    }

    private void insertHeaderStudyDescr(ActionEvent ae) {
        insertAtCaret(headerTextField, "[STUDYDESCR]");
    }

    private void insertHeaderStudyDate(ActionEvent ae) {
        insertAtCaret(headerTextField, "[STUDYDATE]");
    }

    private void insertHeaderStudyTime(ActionEvent ae) {
        insertAtCaret(headerTextField, "[STUDYTIME]");
    }

    private void insertHeaderModality(ActionEvent ae) {
        insertAtCaret(headerTextField, "[MODALITY]");
    }

    private void insertHeaderSeriesDescr(ActionEvent ae) {
        // [SERIESDESCR] goes in at the header caret, with the caret left after it.
        insertAtCaret(headerTextField, "[SERIESDESCR]");
    }

    /**
     * Mirrors editFooterFont for the header: a Dialog 12 fallback when the set is null, the header
     * text as preview, and replacement only on OK_OPTION.
     */
    private void editHeaderFont(ActionEvent ae) {
        if (headerFont == null) {
            headerFont = new SimpleAttributeSet();
            StyleConstants.setFontFamily(headerFont, "Dialog");
            StyleConstants.setFontSize(headerFont, 12);
        }
        FontChooserDialog dlg = new FontChooserDialog(this, imageViewer);
        dlg.setAttributes(headerFont);
        dlg.setPreviewText(headerTextField.getText());
        dlg.setVisible(true);
        if (dlg.getResult() == JOptionPane.OK_OPTION)
            headerFont = (MutableAttributeSet) dlg.getAttributes();
    }

    /**
     * Closes only when validateAndSave returns true. On false, the error message has already been
     * shown and the dialog stays open with focus on the field to correct.
     */
    private void onOkClicked(ActionEvent ae) {
        if (validateAndSave())
            dispose();
    }

    /**
     * Disposes without calling validateAndSave, so widget edits and any font picked in the chooser
     * are dropped and ViewerSettings keeps what loadSettings read.
     */
    private void onCancelClicked(ActionEvent ae) {
        dispose();
    }

    /**
     * Wired to headerBirthdateButton in initComponents. That button is enabled and disabled with
     * the rest of the header text controls.
     */
    private void insertHeaderBirthdate(ActionEvent ae) {
        insertAtCaret(headerTextField, "[PATIENTBIRTHDATE]");
    }

    /**
     * Wired to footerBirthdateButton; it inserts the same token into the footer text field.
     */
    private void insertFooterBirthdate(ActionEvent ae) {
        insertAtCaret(footerTextField, "[PATIENTBIRTHDATE]");
    }

    // Variables declaration - do not modify
    private JButton cancelButton;
    /**
     * The four checkboxes decide which controls are enabled and whether each total height must be
     * at least 1. Their selected states are stored as the sr*Enabled settings.
     */
    private JCheckBox footerImageCheck;
    private JCheckBox footerTextCheck;
    private JCheckBox headerImageCheck;
    private JCheckBox headerTextCheck;
    private JButton footerModalityButton;
    private JButton footerBirthdateButton;
    private JButton footerPatientIdButton;
    private JButton footerPatientNameButton;
    private JButton footerSeriesDescrButton;
    private JButton footerStudyDateButton;
    private JButton footerStudyDescrButton;
    private JButton footerStudyTimeButton;
    private JLabel footerDynFieldsLabel;
    private JButton footerFontButton;
    private JButton footerImageBrowseButton;
    /**
     * Parsed as a double, checked to lie between 1 and 100, and stored truncated to an int as
     * srFooterImgHeight.
     */
    private JTextField footerImageHeightField;
    private JLabel footerImageHeightLabel;
    private JLabel footerImageMmLabel;
    /**
     * Not editable; filled by loadSettings and chooseImage, and saved as srFooterImgPathname.
     */
    private JTextField footerImagePathField;
    private JLabel footerImagePathLabel;
    private JPanel footerPanel;
    /**
     * The target of every footer token insertion and the preview text for the footer font chooser.
     */
    private JTextField footerTextField;
    private JLabel footerTextLabel;
    /**
     * At most 100, and at least 1 only when a footer box is checked. It must not be less than the
     * footer image height while the footer image is enabled.
     */
    private JTextField footerTotalHeightField;
    private JLabel footerTotalHeightLabel;
    private JLabel footerTotalMmLabel;
    private JButton headerModalityButton;
    private JButton headerBirthdateButton;
    private JButton headerPatientIdButton;
    private JButton headerPatientNameButton;
    private JButton headerSeriesDescrButton;
    private JButton headerStudyDateButton;
    private JButton headerStudyDescrButton;
    private JButton headerStudyTimeButton;
    private JLabel headerDynFieldsLabel;
    private JButton headerFontButton;
    private JButton headerImageBrowseButton;
    /**
     * Validated with the same 1 to 100 range as the footer image height and stored truncated as
     * srHeaderImgHeight.
     */
    private JTextField headerImageHeightField;
    private JLabel headerImageHeightLabel;
    private JLabel headerImageMmLabel;
    /**
     * Not editable; it changes only through browseHeaderImage and is saved as srHeaderImgPathname.
     */
    private JTextField headerImagePathField;
    private JLabel headerImagePathLabel;
    private JPanel headerPanel;
    /**
     * The target of every header token insertion and the preview text for the header font chooser.
     */
    private JTextField headerTextField;
    private JLabel headerTextLabel;
    /**
     * The first field validateAndSave checks, so an invalid value here is reported before any
     * other error.
     */
    private JTextField headerTotalHeightField;
    private JLabel headerTotalHeightLabel;
    private JLabel headerTotalMmLabel;
    /**
     * This is the dialog's default button, so pressing Enter in a field runs the same validation
     * as a click.
     */
    private JButton okButton;
    // End of variables declaration
}
