/*
 * Edits one hanging protocol rule in a document-modal dialog with three tabs: general matching
 * criteria, prior-study loading, and a series-hanging panel built for the same rule. Each matching
 * criterion pairs a match-type combo with a value widget, and the match-type listeners enable the
 * value widget only when an index above 0 is chosen. The constructor builds the hanging panel
 * first, then the widgets, then copies the rule's values into them. OK writes the widgets back
 * into the passed rule object, asks the hanging panel to validate, and only then records result 0
 * and disposes; Cancel and window-close dispose with result 1. Every disposal goes through the
 * overridden dispose, which releases the hanging panel, and callers read getResult once the modal
 * dialog returns.
 */
package app.viewer;

import com.jidesoft.swing.JideTabbedPane;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.widgets.ImageTabColorProvider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class HangingProtocolDialog extends JDialog {

    /**
     * Both arrays are indexed by SwingUtils.getFontSizeIndex() in getPreferredSize, so that index
     * must stay within 0..5 or an ArrayIndexOutOfBoundsException follows; for example, index 2
     * sets a floor of 1300x850 on the preferred size.
     */
    public static final int[] widthPresets = {1000, 1000, 1300, 1600, 1900, 2300};
    public static final int[] heightPresets = {720, 720, 850, 950, 1050, 1400};

    // we need a reference to main application window
    private ImageViewer imageViewer = null;

    // ...and another one to the study context
    private ViewerFrame studyContext = null;

    // dialog result (0 = confirmed, 1 = cancelled)
    private int dialogResult = 1;

    // rule name
    private String ruleName = "";

    // rule
    private HangingProtocol rule = null;

    // hanging protocol panel
    private HangingProtocolPanel2 hangingPanel;

    // saved bounds (position, size, min size)
    private int savedX = Integer.MIN_VALUE;
    private int savedY = Integer.MIN_VALUE;
    private int savedWidth = Integer.MIN_VALUE;
    private int savedHeight = Integer.MIN_VALUE;
    private int minWidth = Integer.MIN_VALUE;
    private int minHeight = Integer.MIN_VALUE;

    // Variables declaration - do not modify
    private JComboBox bodyPartCombo;
    private JLabel bodyPartLabel;
    private JComboBox bodyPartMatchCombo;
    private JButton cancelButton;
    private JPanel hangingContainer;
    private JideTabbedPane tabbedPane;
    private JCheckBox whichStudy1Check;
    private JCheckBox whichStudy4Check;
    private JLabel autoLoadPriorsLabel;
    private JCheckBox whichStudy2Check;
    private JCheckBox whichStudy3Check;
    private JPanel generalPanel;
    private JTextField manufacturerField;
    private JLabel manufacturerLabel;
    private JComboBox manufacturerMatchCombo;
    private JComboBox modalityCombo;
    private JLabel modalityLabel;
    private JComboBox modalityMatchCombo;
    private JButton okButton;
    private JPanel priorPanel;
    private JTextField ruleNameField;
    private JLabel ruleNameLabel;
    private JTextField studyDescrField;
    private JLabel studyDescrLabel;
    private JComboBox studyDescrMatchCombo;
	// End of variables declaration

    public HangingProtocolDialog(ImageViewer imageViewer,
                                 ViewerFrame viewerFrame,
                                 Dialog owner,
                                 HangingProtocol rule) {
        // The constructor first asks for a modal dialog, and the next line narrows the blocking to
        // DOCUMENT_MODAL, so only windows of the owner's document are blocked while this dialog is
        // open.
        super(owner, true);
        setModalityType(ModalityType.DOCUMENT_MODAL);
        this.imageViewer = imageViewer;
        this.studyContext = viewerFrame;
        this.rule = rule;
        // The rule must not be null: it is dereferenced here, before the null check in
        // loadRuleFields can apply.
        this.ruleName = this.rule.getProtName();
        // create hanging panel
        hangingPanel = new HangingProtocolPanel2(this.studyContext, this.rule);
        hangingPanel.attachListener();
        initComponents();
        // load rule properties in UI widgets
        loadRuleFields();
        okButton.setDefaultCapable(true);
        // Making OK the root pane's default button lets Enter trigger onOkClicked, which means
        // Enter goes through the same validation as a click.
        getRootPane().setDefaultButton(okButton);
        SwingUtils.centerDialog(this);
    }

    /**
     * Release the hanging panel
     */
    public void releaseHangingPanel() {
        // The null guard lets dispose run even if construction failed before the panel was
        // assigned.
        if (hangingPanel != null) {
            hangingPanel.dispose();
        }
    }

    @Override
    public Dimension getPreferredSize() {
        // Takes the bounds of the default configuration of the screen device the dialog currently
        // belongs to, so the 80% share is measured against that screen.
        int screenWidth =
                (int) getGraphicsConfiguration().getDevice().getDefaultConfiguration().getBounds().getWidth();
        int screenHeight =
                (int) getGraphicsConfiguration().getDevice().getDefaultConfiguration().getBounds().getHeight();
        // The result is the larger of the font-size preset and 80% of the screen. For example, a
        // 1920x1080 screen with index 0 gives max(1000, 1536) by max(720, 864), which is 1536x864.
        // On a 1280x720 screen with index 5 the presets win, giving 2300x1400, which is larger
        // than the screen.
        return new Dimension((int) Math.max(widthPresets[SwingUtils.getFontSizeIndex()], screenWidth * .8),
                (int) Math.max(heightPresets[SwingUtils.getFontSizeIndex()], screenHeight * .8));
    }

    /**
     * OK, Cancel and the window close button (DISPOSE_ON_CLOSE) all end here, so the hanging panel
     * is released before the window's own resources.
     */
    @Override
    public void dispose() {
        // release hanging panel
        releaseHangingPanel();
        super.dispose();
    }

    /**
     * Returns the result from the dialog
     *
     * @return a constant defining what the result is
     */
    public int getResult() {
        // Returns 0 only after OK passed saveRuleFields; in every other case it returns 1.
        return dialogResult;
    }

    /**
     * Saves dialog position/size/minsize
     */
    public void saveBounds() {
        // Records the position, the size and the minimum size so that collapse can shrink the
        // dialog to 1x1 and restoreBounds can bring the size back later; restoreBounds reads only
        // the size fields.
        savedX = getX();
        savedY = getY();
        savedWidth = getWidth();
        savedHeight = getHeight();
        minWidth = getMinimumSize().width;
        minHeight = getMinimumSize().height;
    }

    /**
     * Restores dialog size/minsize
     */
    public void restoreBounds() {
        // Integer.MIN_VALUE marks that saveBounds never ran, and in that case nothing changes. The
        // minimum size is set back as well because collapse lowered it to 1x1.
        if (savedWidth != Integer.MIN_VALUE && savedHeight != Integer.MIN_VALUE) {
            setMinimumSize(new Dimension(minWidth, minHeight));
            setSize(new Dimension(savedWidth, savedHeight));
        }
    }

    /**
     * Collapse the container to a minimal size
     */
    public void collapse() {
        // collapse
        setMinimumSize(new Dimension(1, 1));
        setSize(new Dimension(1, 1));
    }

    /**
     * Disables the dialog's controls while a child dialog edits one of its views.
     */
    public void lockControls() {
        // Leaves the cursor alone; showProgress sets the wait cursor separately, and
        // unlockControls undoes both by re-enabling these three controls and restoring the default
        // cursor.
        okButton.setEnabled(false);
        cancelButton.setEnabled(false);
        tabbedPane.setEnabled(false);
    }

    public void showProgress() {
        // The wait cursor stays until unlockControls resets it.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public void unlockControls() {
        okButton.setEnabled(true);
        cancelButton.setEnabled(true);
        tabbedPane.setEnabled(true);
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Populate a matching type selector
     *
     * @param combo the combo to be populated
     */
    public void populateMatchingTypes(JComboBox combo) {
        // The order of these items defines the integer match type stored in the rule: index 0 is
        // the any-value label, then contains, equals, matches-regex and doesn't-contain. Loading,
        // saving and the listeners all use the selected index, so reordering the items changes the
        // meaning of stored rules. The method appends, so calling it twice on one combo duplicates
        // the entries.
        combo.setFont(SwingUtils.defaultFont);
        combo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.matchingType.anyValueLabel"));
        combo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.matchingType.containsLabel"));
        combo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.matchingType.equalsLabel"));
        combo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.matchingType.matchesRegEx"));
        combo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.matchingType.doesntContainLabel"));
    }

    /**
     * Populate the modalities (DICOM)
     */
    public void populateModalities() {
        // Appends fixed DICOM modality codes. The combo has already been made editable in
        // initComponents, so a code that is not in this list can still be typed or shown.
        modalityCombo.setFont(SwingUtils.defaultFont);
        modalityCombo.addItem("CR");
        modalityCombo.addItem("CT");
        modalityCombo.addItem("DX");
        modalityCombo.addItem("ES");
        modalityCombo.addItem("MG");
        modalityCombo.addItem("MR");
        modalityCombo.addItem("NM");
        modalityCombo.addItem("OT");
        modalityCombo.addItem("PT");
        modalityCombo.addItem("PX");
        modalityCombo.addItem("RF");
        modalityCombo.addItem("RTDOSE");
        modalityCombo.addItem("RTIMAGE");
        modalityCombo.addItem("RTPLAN");
        modalityCombo.addItem("RTRECORD");
        modalityCombo.addItem("RTSTRUCT");
        modalityCombo.addItem("SC");
        modalityCombo.addItem("US");
        modalityCombo.addItem("XA");
    }

    /**
     * Populates the list of body parts (DICOM)
     */
    private void populateBodyParts() {
        // Appends fixed body-part codes. bodyPartCombo is made editable in initComponents before
        // this call, so values outside the list remain possible.
        bodyPartCombo.setFont(SwingUtils.defaultFont);
        bodyPartCombo.addItem("ABDOMEN");
        bodyPartCombo.addItem("ANKLE");
        bodyPartCombo.addItem("ARM");
        bodyPartCombo.addItem("BREAST");
        bodyPartCombo.addItem("CHEST");
        bodyPartCombo.addItem("CLAVICLE");
        bodyPartCombo.addItem("COCCYX");
        bodyPartCombo.addItem("CSPINE");
        bodyPartCombo.addItem("ELBOW");
        bodyPartCombo.addItem("EXTREMITY");
        bodyPartCombo.addItem("FOOT");
        bodyPartCombo.addItem("HAND");
        bodyPartCombo.addItem("HEAD");
        bodyPartCombo.addItem("HEART");
        bodyPartCombo.addItem("HIP");
        bodyPartCombo.addItem("JAW");
        bodyPartCombo.addItem("KNEE");
        bodyPartCombo.addItem("LEG");
        bodyPartCombo.addItem("LSPINE");
        bodyPartCombo.addItem("NECK");
        bodyPartCombo.addItem("PELVIS");
        bodyPartCombo.addItem("SKULL");
        bodyPartCombo.addItem("SHOULDER");
        bodyPartCombo.addItem("SSPINE");
        bodyPartCombo.addItem("TSPINE");
    }

    /**
     * Loads rule properties into field widgets
     */
    public void loadRuleFields() {
        // When the rule is null, every widget keeps the state that initComponents left.
        if (rule != null) {
            ruleNameField.setText(rule.getProtName());
            // setSelectedIndex throws IllegalArgumentException for an index below -1 or at least
            // the item count, so a stored match type must lie within 0..4. The enable state is
            // then set directly here rather than left to the match combo's listener.
            modalityMatchCombo.setSelectedIndex(rule.getModalityMatchType());
            if (rule.getModalityMatchType() > 0) {
                modalityCombo.setEnabled(true);
                // setSelectedItem on an editable combo also accepts a modality that is not among
                // the listed codes.
                modalityCombo.setSelectedItem(rule.getModality());
            } else {
                // clear the selection while the combo is temporarily editable
                modalityCombo.setEditable(true);
                modalityCombo.setSelectedItem("");
                modalityCombo.setEditable(false);
                modalityCombo.setEnabled(false);
            }
            // The study description and the manufacturer follow the same pattern with plain text
            // fields: enabled and filled for a match type above 0, otherwise disabled and emptied.
            studyDescrMatchCombo.setSelectedIndex(rule.getStudyDescrMatchType());
            if (rule.getStudyDescrMatchType() > 0) {
                studyDescrField.setEnabled(true);
                studyDescrField.setText(rule.getStudyDescr());
            } else {
                studyDescrField.setEnabled(false);
                studyDescrField.setText("");
            }
            manufacturerMatchCombo.setSelectedIndex(rule.getManufacturerMatchType());
            if (rule.getManufacturerMatchType() > 0) {
                manufacturerField.setEnabled(true);
                manufacturerField.setText(rule.getManufacturer());
            } else {
                manufacturerField.setEnabled(false);
                manufacturerField.setText("");
            }
            bodyPartMatchCombo.setSelectedIndex(rule.getBodyPartExMatchType());
            if (rule.getBodyPartExMatchType() > 0) {
                bodyPartCombo.setEnabled(true);
                // bodyPartCombo stays editable, so a body part that is not in the list is still
                // shown, and the empty string below clears the selection.
                bodyPartCombo.setSelectedItem(rule.getBodyPartEx());
            } else {
                bodyPartCombo.setEnabled(false);
                bodyPartCombo.setSelectedItem("");
            }
            // Each checkbox mirrors one of the four prior-study flags, first to fourth in order.
            whichStudy1Check.setSelected(rule.isLoadFirstPrior());
            whichStudy2Check.setSelected(rule.isLoadSecondPrior());
            whichStudy3Check.setSelected(rule.isLoadThirdPrior());
            whichStudy4Check.setSelected(rule.isLoadFourthPrior());

            // select the default step
            hangingPanel.selectDefaultStep();
        }
    }

    /**
     * Save properties into rule
     *
     * @return true on success, false on failure
     */
    private boolean saveRuleFields() {
        // check if name is empty
        String ruleName = ruleNameField.getText().trim();
        if (ruleName.length() == 0) {
            SwingUtils.showInfoDialog(this, Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.invalidRuleNameError.msg"),
                    Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // These writes happen before the hanging panel validates. If validation fails, the rule
        // already holds the new general and prior values while the dialog stays open.
        rule.setProtName(ruleName);
        rule.setModalityMatchType(modalityMatchCombo.getSelectedIndex());
        // Values are written whatever the match type. When the match type is 0 the value widgets
        // are disabled, and the widget's current contents are still stored.
        rule.setModality((String)modalityCombo.getSelectedItem());
        rule.setStudyDescrMatchType(studyDescrMatchCombo.getSelectedIndex());
        rule.setStudyDescr(studyDescrField.getText());
        rule.setManufacturerMatchType(manufacturerMatchCombo.getSelectedIndex());
        rule.setManufacturer(manufacturerField.getText());
        rule.setBodyPartExMatchType(bodyPartMatchCombo.getSelectedIndex());
        rule.setBodyPartEx((String)bodyPartCombo.getSelectedItem());
        // copy rule priors
        rule.setLoadFirstPrior(whichStudy1Check.isSelected());
        rule.setLoadSecondPrior(whichStudy2Check.isSelected());
        rule.setLoadThirdPrior(whichStudy3Check.isSelected());
        rule.setLoadFourthPrior(whichStudy4Check.isSelected());
        // ask the hanging panel to validate protocol on its own
        if (!hangingPanel.validateProtocol()) {
            return false;
        }
        return true;
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        okButton = new JButton();
        cancelButton = new JButton();
        tabbedPane = new JideTabbedPane();
        generalPanel = new JPanel();
        ruleNameLabel = new JLabel();
        ruleNameField = new JTextField();
        studyDescrLabel = new JLabel();
        studyDescrMatchCombo = new JComboBox<>();
        studyDescrField = new JTextField();
        modalityLabel = new JLabel();
        modalityCombo = new JComboBox<>();
        manufacturerLabel = new JLabel();
        manufacturerMatchCombo = new JComboBox<>();
        manufacturerField = new JTextField();
        modalityMatchCombo = new JComboBox<>();
        bodyPartLabel = new JLabel();
        bodyPartMatchCombo = new JComboBox<>();
        bodyPartCombo = new JComboBox<>();
        priorPanel = new JPanel();
        whichStudy1Check = new JCheckBox();
        whichStudy2Check = new JCheckBox();
        autoLoadPriorsLabel = new JLabel();
        whichStudy3Check = new JCheckBox();
        whichStudy4Check = new JCheckBox();
        hangingContainer = new JPanel();

        // DISPOSE_ON_CLOSE routes the window close button through the overridden dispose, which
        // releases the hanging panel and leaves the result at 1.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.frameTitle"));
        okButton.setText(Messages.getPrimaryLogger().getMessage("frame.generic.okCaption"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onOkClicked(evt);
            }
        });

        cancelButton.setText(Messages.getPrimaryLogger().getMessage("frame.generic.cancelCaption"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onCancelClicked(evt);
            }
        });

        tabbedPane.setTabColorProvider(new ImageTabColorProvider(tabbedPane));

        generalPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.frameTitle")));
        ruleNameLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.ruleNameLabel"));
        studyDescrLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.studyDescrLabel"));
        // Each match combo is filled before its listener is attached. When the first item is
        // added, the combo selects it automatically, and this order keeps that automatic selection
        // from reaching the handler.
        populateMatchingTypes(studyDescrMatchCombo);
        studyDescrMatchCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onStudyDescrChanged(evt);
            }
        });

        modalityLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.modalityLabel"));
        // The combo is made editable before it is filled, so users can type codes that are not
        // listed and loadRuleFields can display them.
        modalityCombo.setEditable(true);
        populateModalities();
        manufacturerLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.manufacturerLabel"));
        populateMatchingTypes(manufacturerMatchCombo);
        manufacturerMatchCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onManufacturerChanged(evt);
            }
        });

        // The modality match listener switches both the enabled and the editable state of
        // modalityCombo, unlike the other three criteria, which switch only the enabled state.
        populateMatchingTypes(modalityMatchCombo);
        modalityMatchCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onModalityChanged(evt);
            }
        });

        bodyPartLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.bodyPartExaminedLabel"));
        populateMatchingTypes(bodyPartMatchCombo);
        bodyPartMatchCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onBodyPartChanged(evt);
            }
        });

        // bodyPartCombo stays editable permanently; its listener only changes the enabled state.
        bodyPartCombo.setEditable(true);
        populateBodyParts();
        GroupLayout generalPanelLayout = new GroupLayout(generalPanel);
        generalPanel.setLayout(generalPanelLayout);
        // Each criterion row is label, match combo, then a value widget that stretches to take the
        // remaining width.
        generalPanelLayout.setHorizontalGroup(
            generalPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(generalPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(generalPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(generalPanelLayout.createSequentialGroup()
                        .addComponent(studyDescrLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(studyDescrMatchCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(studyDescrField))
                    .addGroup(generalPanelLayout.createSequentialGroup()
                        .addComponent(manufacturerLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(manufacturerMatchCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(manufacturerField))
                    .addGroup(generalPanelLayout.createSequentialGroup()
                        .addComponent(bodyPartLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(bodyPartMatchCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(bodyPartCombo, 0, 634, Short.MAX_VALUE))
                    .addGroup(generalPanelLayout.createSequentialGroup()
                        .addComponent(modalityLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(modalityMatchCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(modalityCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(generalPanelLayout.createSequentialGroup()
                        .addComponent(ruleNameLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(ruleNameField)))
                .addContainerGap())
        );

        // Linking the widths gives all five labels the width of the widest one, so the match
        // combos line up in one column.
        generalPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {bodyPartLabel, manufacturerLabel, modalityLabel, ruleNameLabel, studyDescrLabel});

        // The four match combos share the width of the widest one, so the value widgets start at
        // the same x position.
        generalPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {bodyPartMatchCombo, manufacturerMatchCombo, modalityMatchCombo, studyDescrMatchCombo});

        // The rows follow one another in a vertical sequence; the large trailing container gap can
        // grow, which keeps the rows at the top of the tab.
        generalPanelLayout.setVerticalGroup(
            generalPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(generalPanelLayout.createSequentialGroup()
                .addGroup(generalPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(ruleNameLabel)
                    .addComponent(ruleNameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(generalPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(studyDescrLabel)
                    .addComponent(studyDescrMatchCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(studyDescrField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(generalPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(modalityLabel)
                    .addComponent(modalityCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(modalityMatchCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(generalPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(manufacturerLabel)
                    .addComponent(manufacturerMatchCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(manufacturerField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(generalPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(bodyPartLabel)
                    .addComponent(bodyPartMatchCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(bodyPartCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(390, Short.MAX_VALUE))
        );

        // Tabs are added in the order general, loading, hanging, which gives them indices 0, 1 and
        // 2.
        tabbedPane.addTab(Messages.getPrimaryLogger().getMessage("hangingProtocolsFrame.general"), generalPanel);

        priorPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.priorStudies.frameTitle")));
        whichStudy1Check.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.whichStudy.1"));
        whichStudy2Check.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.whichStudy.2"));
        autoLoadPriorsLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.autoLoadPriors"));
        whichStudy3Check.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.whichStudy.3"));
        whichStudy4Check.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.whichStudy.4"));
        GroupLayout priorPanelLayout = new GroupLayout(priorPanel);
        priorPanel.setLayout(priorPanelLayout);
        // The loading tab shows the explanatory label above the four prior-study checkboxes, all
        // left-aligned.
        priorPanelLayout.setHorizontalGroup(
            priorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(priorPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(priorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(whichStudy4Check)
                    .addComponent(whichStudy3Check)
                    .addComponent(autoLoadPriorsLabel)
                    .addComponent(whichStudy1Check)
                    .addComponent(whichStudy2Check))
                .addContainerGap(559, Short.MAX_VALUE))
        );
        priorPanelLayout.setVerticalGroup(
            priorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(priorPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(autoLoadPriorsLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(whichStudy1Check)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(whichStudy2Check)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(whichStudy3Check)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(whichStudy4Check)
                .addContainerGap(395, Short.MAX_VALUE))
        );

        tabbedPane.addTab(Messages.getPrimaryLogger().getMessage("hangingProtocolsFrame.loading"), priorPanel);

        hangingContainer.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.seriesHanging.frameTitle")));
        hangingContainer.setLayout(new BorderLayout());
        // BorderLayout.CENTER makes the hanging panel fill the whole third tab.
        hangingContainer.add(hangingPanel, BorderLayout.CENTER);
        tabbedPane.addTab(Messages.getPrimaryLogger().getMessage("hangingProtocolsFrame.hanging"), hangingContainer);
        // The tabbed pane takes all of the free space; below it, a growable zero-width gap pushes
        // OK and Cancel to the right edge.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(okButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton))
                    .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );

        // Linking the sizes here and at the vertical link below gives OK and Cancel identical
        // width and height.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {cancelButton, okButton});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE, false)
                    .addComponent(okButton)
                    .addComponent(cancelButton))
                .addContainerGap())
        );

        layout.linkSize(SwingConstants.VERTICAL, new Component[] {cancelButton, okButton});

        // Window.pack sizes the dialog from getPreferredSize, which is overridden above, so the
        // dialog opens at the larger of the font preset and 80% of the screen.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void onOkClicked(ActionEvent evt) {//GEN-FIRST:event_onOkClicked
        // When saving fails, the dialog stays open with the user's input so that it can be
        // corrected.
        if (saveRuleFields()) {
            dialogResult = JOptionPane.OK_OPTION;
            dispose();
        }
    }//GEN-LAST:event_onOkClicked

    private void onCancelClicked(ActionEvent evt) {//GEN-FIRST:event_onCancelClicked
        // The literal 1 is the same cancelled value the field starts with.
        dialogResult = 1;
        dispose();
    }//GEN-LAST:event_onCancelClicked

    private void onStudyDescrChanged(ActionEvent evt) {//GEN-FIRST:event_onStudyDescrChanged
        // check which option has been selected
        if (studyDescrMatchCombo.getSelectedIndex() > 0) {
            studyDescrField.setEnabled(true);
        } else {
            studyDescrField.setEnabled(false);
        }
    }//GEN-LAST:event_onStudyDescrChanged

    private void onManufacturerChanged(ActionEvent evt) {//GEN-FIRST:event_onManufacturerChanged
        // This follows the same rule as the description: any index above 0 enables free-text entry
        // of a manufacturer.
        if (manufacturerMatchCombo.getSelectedIndex() > 0) {
            manufacturerField.setEnabled(true);
        } else {
            manufacturerField.setEnabled(false);
        }
    }//GEN-LAST:event_onManufacturerChanged

    private void onModalityChanged(ActionEvent evt) {//GEN-FIRST:event_onModalityChanged
        // Modality also changes the editable state, so with index 0 the combo can neither be used
        // nor typed into. loadRuleFields depends on that temporary editable switch to clear it.
        if (modalityMatchCombo.getSelectedIndex() > 0) {
            modalityCombo.setEnabled(true);
            modalityCombo.setEditable(true);
        } else {
            modalityCombo.setEnabled(false);
            modalityCombo.setEditable(false);
        }
    }//GEN-LAST:event_onModalityChanged

    private void onBodyPartChanged(ActionEvent evt) {//GEN-FIRST:event_onBodyPartChanged
        // Only the enabled state changes here; the editable flag set in initComponents stays on.
        if (bodyPartMatchCombo.getSelectedIndex() > 0) {
            bodyPartCombo.setEnabled(true);
        } else {
            bodyPartCombo.setEnabled(false);
        }
    }//GEN-LAST:event_onBodyPartChanged
}
