package it.drarivo.imageviewer.frames;

import app.viewer.ClientSettings;
import app.viewer.ColumnLayout;
import app.viewer.DateValue;
import app.viewer.DicomServices;
import app.viewer.EncapsulatedPdf;
import app.viewer.LengthLimitFilter;
import app.viewer.PdfDicomizer;
import app.viewer.StringUtils;
import app.viewer.TimeElement;
import app.viewer.UidElement;
import app.viewer.UiUtils;
import app.viewer.ViewerSettings;

import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.swing.JideButton;

import it.drarivo.imageviewer.widgets.DraggableFileLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.text.AbstractDocument;

/**
 * Modal form for editing the patient, study and series attributes shared by a batch of PDF records
 * before they are encapsulated. Field values are pushed into every record by checkFields, and
 * getResult tells the caller whether OK (0) or cancel/close (1) ended the dialog.
 */
public class DicomizationDialog extends JDialog {

    private ArrayList<EncapsulatedPdf> records;
    /**
     * Starts at 1, so closing the window without pressing OK reads the same as cancel. Only onOk
     * sets it to 0.
     */
    private int result = 1;
    /**
     * DICOM DA form, for example 1985-03-07 becomes "19850307". It is used both to parse stored
     * birth dates and to write the birth and study dates back.
     */
    private final DateFormat dicomDateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Display and parse format of the two date combos, for example "1985.03.07".
     */
    private final DateFormat dottedDateFormat = new SimpleDateFormat("yyyy.MM.dd");
    /**
     * DICOM TM form without fractions, for example 14:05:09 becomes "140509". This is what
     * checkFields stores as the study time.
     */
    private final DateFormat hhmmssFormat = new SimpleDateFormat("HHmmss");
    /**
     * Matches the "HH:mm:ss" editor of the time spinner and is used to parse the output of
     * TimeElement.formatTime.
     */
    private final DateFormat colonTimeFormat = new SimpleDateFormat("HH:mm:ss");
    private PdfDicomizer resultListener;
    private JTextField accessionNumberField;
    private JLabel accessionNumberLabel;
    private JCheckBox autoExportCheckBox;
    private JButton cancelButton;
    private JPanel contentPanel;
    private JRadioButton femaleRadio;
    private JPanel thumbnailsSectionPanel;
    private JScrollPane thumbnailScrollPane;
    private JPanel thumbnailContainer;
    private JCheckBox newSeriesPerDocCheckBox;
    private JCheckBox newStudyPerDocCheckBox;
    private JideButton generatePatientIdButton;
    private JideButton generateSeriesUidButton;
    private JideButton generateStudyUidButton;
    private JTextField institutionNameField;
    private JLabel institutionNameLabel;
    private JRadioButton maleRadio;
    private JButton okButton;
    private JRadioButton otherSexRadio;
    private DateExComboBox birthDateCombo;
    private JLabel birthDateLabel;
    private JPanel patientDataPanel;
    private JTextField patientIdField;
    private JLabel patientIdLabel;
    private JTextField patientNameField;
    private JLabel patientNameLabel;
    private ButtonGroup sexButtonGroup;
    private JLabel sexLabel;
    private JTextField referringPhysicianField;
    private JLabel referringPhysicianLabel;
    private JCheckBox reportCheckBox;
    private JPanel seriesDataPanel;
    private JTextField seriesDescrField;
    private JLabel seriesDescrLabel;
    private JTextField seriesUidField;
    private JLabel seriesUidLabel;
    private JLabel seriesNumberLabel;
    private JSpinner seriesNumberSpinner;
    private JLabel startInstanceLabel;
    private JSpinner startInstanceSpinner;
    private JPanel studyDataPanel;
    private DateExComboBox studyDateCombo;
    private JLabel studyDateLabel;
    private JTextField studyDescrField;
    private JLabel studyDescrLabel;
    private JTextField studyIdField;
    private JLabel studyIdLabel;
    private JTextField studyUidField;
    private JLabel studyUidLabel;
    private JLabel studyTimeLabel;
    private JSpinner studyTimeSpinner;
    public static final int LARGE_SIZES[]= {1024, 1024, 1280, 1600, 1900, 2300};
    public static final int SMALL_SIZES[]= {720, 720, 800, 950, 1050, 1400};
    
    public int getResult() { return result; }

    /**
     * Returns the thumbnails in their current container order, skipping any child that is not a
     * DraggableFileLabel. onOk relies on this order when it writes records back by index.
     */
    public ArrayList<DraggableFileLabel> getThumbnails()
    {
        ArrayList<DraggableFileLabel> result = new ArrayList<DraggableFileLabel>();
        
        Component children[] = thumbnailContainer.getComponents();
        
        for(int i=0; i<children.length; i++)
        {
            if(children[i] instanceof DraggableFileLabel)
                result.add((DraggableFileLabel)children[i]);
        }
        
        return result;
    }
    
    /**
     * Loads the form from the record list. Only the first record fills the fields, but every
     * record gets its own thumbnail. With a null or empty list, nothing is added and the dialog is
     * not re-packed.
     */
    public void fillForm()
    {
        if(records == null || records.isEmpty())
            return; // nothing to do
        
        for(int k=0; k<records.size(); k++)
        {
            EncapsulatedPdf rec = records.get(k);
            
            // The fields describe the whole batch, so the values of the first record seed them and
            // the later records only contribute thumbnails.
            if(k == 0)
            {
                patientNameField.setText(rec.getPatientName());
                patientIdField.setText(rec.getPatientId());

                // Clearing first means exactly one radio ends up selected even if the form is
                // filled more than once.
                sexButtonGroup.clearSelection();

                // Any value other than "M" or "F", including an empty one, selects the other
                // radio, which checkFields writes back as "O".
                if(rec.getPatientSex().equalsIgnoreCase("M"))
                    this.maleRadio.setSelected(true);
                else if(rec.getPatientSex().equalsIgnoreCase("F"))
                    this.femaleRadio.setSelected(true);
                else
                    this.otherSexRadio.setSelected(true);
                
                Date cdate = null;
                if(rec.getPatientBirthDate() != null && !rec.getPatientBirthDate().isEmpty())
                {
                    try {
                        // Expects DA text such as "19850307". If parsing fails, the combo is
                        // cleared rather than showing a wrong date.
                        cdate = dicomDateFormat.parse(rec.getPatientBirthDate());
                        birthDateCombo.setDate(cdate);
                    } catch (Exception ex) {
                        birthDateCombo.setDate(null);
                    }
                }
                else
                    birthDateCombo.setDate(null);

                studyUidField.setText(rec.getStudyUid());
                studyDescrField.setText(rec.getStudyDescription());
                studyIdField.setText(rec.getStudyId());
                accessionNumberField.setText(rec.getAccessionNumber());
                referringPhysicianField.setText(rec.getReferringPhysicianName());
                if(rec.getStudyDate() != null && !rec.getStudyDate().isEmpty())
                {
                    try {
                        // The stored study date is first reformatted and then parsed with the
                        // dotted pattern. Any failure on either step clears the combo.
                        String formatted = DateValue.formatDate(rec.getStudyDate(), 0);
                        cdate = dottedDateFormat.parse(formatted);
                        studyDateCombo.setDate(cdate);
                    } catch (Exception ex) {
                        studyDateCombo.setDate(null);
                    }
                }
                else
                    studyDateCombo.setDate(null);
                
                if(rec.getStudyTime() != null && !rec.getStudyTime().isEmpty())
                {
                    try {
                        // If the time cannot be formatted or parsed, the spinner keeps the current
                        // time it was created with in initComponents. The exception is only
                        // printed.
                        String formatted = TimeElement.formatTime(rec.getStudyTime());
                        Date d = colonTimeFormat.parse(formatted);
                        this.studyTimeSpinner.setValue(d);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                
                seriesUidField.setText(rec.getSeriesUid());
                seriesDescrField.setText(rec.getSeriesDescription());
                institutionNameField.setText(rec.getInstitutionName());

                try
                {
                    // A missing or non-numeric series number falls back to 30000. That value still
                    // lies within the spinner model range of 1 to 999999.
                    Integer created = Integer.valueOf(rec.getSeriesNumber());
                    seriesNumberSpinner.setValue(created);
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                    seriesNumberSpinner.setValue(new Integer(30000));
                }
                
                try
                {
                    // A missing or non-numeric instance number falls back to 1, which is the
                    // minimum allowed by the spinner model.
                    Integer created = Integer.valueOf(rec.getInstanceNumber());
                    startInstanceSpinner.setValue(created);
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                    startInstanceSpinner.setValue(new Integer(1));
                }
            }
            
            // The configured thumbnail size is used with a floor of 120 pixels. For example, a
            // setting of 96 gives 120×120 labels, while 200 gives 200×200.
            int thumbSize = Math.max(120, ClientSettings.getInstance().getThumbnailsSize());
            
            DraggableFileLabel frame = new DraggableFileLabel(new File(rec.getFilePath()));
            frame.setPreferredSize(new Dimension(thumbSize, thumbSize));
            frame.updateIcon();
            // The record rides on its thumbnail. onOk reads it back from here, so the record order
            // follows the thumbnail order.
            frame.setData(rec);
            // Thumbnails start selected. Pressing on the empty container area deselects all of
            // them (see onThumbnailsPressed).
            frame.setSelected(true);
            thumbnailContainer.add(frame);
            // Revalidating after each add lets the scroll pane pick up the growing column of
            // thumbnails.
            thumbnailScrollPane.revalidate();
        }
        
        pack();
    }
    
    /**
     * Validates the form and copies its values into every record. Captions of invalid fields are
     * appended to the caller's list. It returns true only when that list is empty.
     */
    public boolean checkFields(ArrayList<String> invalidFieldCaptions)
    {
        if(records == null || records.isEmpty())
            return false;
        
        // These trimmed copies are used for the emptiness checks, for the IDs and name, and for
        // the shared UIDs. The descriptions, study ID, accession number, physician and institution
        // are written from the untrimmed field text.
        String patientId            = patientIdField.getText().trim();
        String patientName          = patientNameField.getText().trim();
        String studyUid             = studyUidField.getText().trim();
        String seriesUid            = seriesUidField.getText().trim();
        String studyDescr           = studyDescrField.getText().trim();
        String seriesDescr          = seriesDescrField.getText().trim();
        
        
        if(patientId.isEmpty()) {
            invalidFieldCaptions.add(DicomServices.getPrimaryLogger().getString("patient.id"));
        }
        if(patientName.isEmpty()) {
            invalidFieldCaptions.add(DicomServices.getPrimaryLogger().getString("patient.name"));
        }
        if(studyDescr.isEmpty()) {
            invalidFieldCaptions.add(DicomServices.getPrimaryLogger().getString("study.descr"));
        }
        if(seriesDescr.isEmpty())
        {
            invalidFieldCaptions.add(DicomServices.getPrimaryLogger().getString("series.descr"));
        }
        
        // A typed study UID is only checked when all documents share it. When a new study per
        // document is chosen, the field is ignored and each record gets a generated UID.
        if(!newStudyPerDocCheckBox.isSelected() && !UidElement.isVersionString(studyUid)) {
            invalidFieldCaptions.add(DicomServices.getPrimaryLogger().getString("study.uid"));
        }
        
        // The same rule applies to the series UID. It is only validated when one series is shared.
        if(!newSeriesPerDocCheckBox.isSelected() && !UidElement.isVersionString(seriesUid)) {
            invalidFieldCaptions.add(DicomServices.getPrimaryLogger().getString("series.uid"));
        }
        
        for(int i=0; i<records.size(); i++)
        {
            EncapsulatedPdf cur = records.get(i);
            
            cur.setPatientId(patientId);
            cur.setPatientName(patientName);
            // Exactly one radio is selected after fillForm. If none is selected, the record falls
            // through to "O".
            if(maleRadio.isSelected()) cur.setPatientSex("M");
            else if(femaleRadio.isSelected()) cur.setPatientSex("F");
            else cur.setPatientSex("O");
            
            // An empty combo is written as an empty string, not left with the record's previous
            // value.
            Date cdate = birthDateCombo.getDate();
            if(cdate != null)
                cur.setPatientBirthDate(dicomDateFormat.format(cdate));
            else
                cur.setPatientBirthDate("");
            
            // if generate a new study, generate a new UID for each document in order to result in differentiate studies
            if(newStudyPerDocCheckBox.isSelected()) {
                // A fresh UID per record makes each document its own study.
                cur.setStudyUid(UidElement.generateUid());
            }
            else
                cur.setStudyUid(studyUid);
            
            cur.setStudyDescription(studyDescrField.getText());
            cur.setStudyId(studyIdField.getText());
            cur.setAccessionNumber(accessionNumberField.getText());
            cur.setReferringPhysicianName(referringPhysicianField.getText());
            
            cdate = studyDateCombo.getDate();
            if(cdate != null)
                cur.setStudyDate(dicomDateFormat.format(cdate));
            else
                cur.setStudyDate("");
            
            // The value is stored as DICOM TM, for example 09:30:00 becomes "093000".
            cdate = (Date)studyTimeSpinner.getValue();
            if(cdate != null)
                cur.setStudyTime(hhmmssFormat.format(cdate));
            else
                cur.setStudyTime("");
            
            Integer seriesNum = (Integer)seriesNumberSpinner.getValue();
            // A null spinner value aborts with false before any caption is added. onOk then shows
            // no error dialog and the dialog stays open. Records earlier in the loop have already
            // been updated.
            if(seriesNum == null)
                return false;
            
            Integer startInstanceNum = (Integer)startInstanceSpinner.getValue();
            if(startInstanceNum == null)
                return false;
            
            // With a series per document, the series number counts up and every document restarts
            // at the same instance number. For example, start values 2000 and 1 over three records
            // give series 2000, 2001 and 2002, each with instance 1.
            if(newSeriesPerDocCheckBox.isSelected())
            {
                cur.setSeriesUid(UidElement.generateUid());
                // The spinner caps the start at 999999, but adding the record index can go past
                // that for the later records.
                cur.setSeriesNumber((seriesNum.intValue() + i) + "");
                cur.setInstanceNumber("" + startInstanceNum);
            }
            else
            {
                cur.setSeriesUid(seriesUid);
                cur.setSeriesNumber(seriesNum.toString());
                cur.setInstanceNumber("" + (startInstanceNum.intValue() + i));
            }
            
            cur.setSeriesDescription(seriesDescrField.getText());
            cur.setInstitutionName(institutionNameField.getText());
            
            // An empty report type marks a plain encapsulated document, while "report" marks it as
            // a report.
            if(reportCheckBox.isSelected())
                cur.setReportType("report");
            else
                cur.setReportType("");
        }
        
        if(invalidFieldCaptions.isEmpty())
            return true;
        
        return false;
    }

    /**
     * The constructor builds the components first, then installs contentPanel and centers the
     * dialog, and only then restores saved checkbox states. Restoring earlier would touch
     * components that do not exist yet.
     */
    public DicomizationDialog(java.awt.Frame parent, boolean modal, ArrayList<EncapsulatedPdf> rec, PdfDicomizer pdicomizer) {
        super(parent, modal);
        records = rec;
        resultListener = pdicomizer;
        initComponents();
        buildLayout();
        loadPreferences();
    }

    /**
     * Replaces the placeholder GroupLayout that initComponents set on the content pane with a
     * BorderLayout holding contentPanel. It must run after initComponents.
     */
    public final void buildLayout()
    {
        setLayout(new BorderLayout());
        add(contentPanel, BorderLayout.CENTER);
        pack();
        UiUtils.centerDialog(this);
    }
    
    private void initComponents() {

        contentPanel = new JPanel();
        thumbnailsSectionPanel = new JPanel();
        thumbnailScrollPane = new JScrollPane();
        thumbnailContainer = new JPanel();
        patientDataPanel = new JPanel();
        patientNameLabel = new JLabel();
        patientNameField = new JTextField();
        patientIdLabel = new JLabel();
        patientIdField = new JTextField();
        generatePatientIdButton = new JideButton();
        sexLabel = new JLabel();
        maleRadio = new JRadioButton();
        femaleRadio = new JRadioButton();
        otherSexRadio = new JRadioButton();
        birthDateLabel = new JLabel();
        birthDateCombo = new DateExComboBox();
        studyDataPanel = new JPanel();
        studyUidLabel = new JLabel();
        studyUidField = new JTextField();
        generateStudyUidButton = new JideButton();
        studyDescrLabel = new JLabel();
        studyDescrField = new JTextField();
        studyDateLabel = new JLabel();
        studyDateCombo = new DateExComboBox();
        studyTimeLabel = new JLabel();
        Date now = new Date();
        // The spinner starts at the current time, which stays the default when the record has no
        // study time. The step field is the hour of day.
        SpinnerDateModel sdm = new SpinnerDateModel(now,null,null,java.util.Calendar.HOUR_OF_DAY);
        studyTimeSpinner = new JSpinner(sdm);
        studyIdLabel = new JLabel();
        studyIdField = new JTextField();
        accessionNumberLabel = new JLabel();
        accessionNumberField = new JTextField();
        referringPhysicianLabel = new JLabel();
        referringPhysicianField = new JTextField();
        newStudyPerDocCheckBox = new JCheckBox();
        seriesDataPanel = new JPanel();
        seriesUidLabel = new JLabel();
        seriesUidField = new JTextField();
        generateSeriesUidButton = new JideButton();
        seriesDescrLabel = new JLabel();
        seriesDescrField = new JTextField();
        seriesNumberLabel = new JLabel();
        seriesNumberSpinner = new JSpinner();
        institutionNameLabel = new JLabel();
        institutionNameField = new JTextField();
        startInstanceLabel = new JLabel();
        startInstanceSpinner = new JSpinner();
        newSeriesPerDocCheckBox = new JCheckBox();
        cancelButton = new JButton();
        okButton = new JButton();
        reportCheckBox = new JCheckBox();
        autoExportCheckBox = new JCheckBox();
        sexButtonGroup = new ButtonGroup();

        thumbnailsSectionPanel.setBorder(BorderFactory.createTitledBorder(DicomServices.getPrimaryLogger().getString("dicomization.imagesToImport")));

        thumbnailScrollPane.setBackground(Color.black);
        thumbnailScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        thumbnailScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        thumbnailContainer.setBackground(Color.black);
        // Pressing the container background, not a thumbnail, clears the selection of all
        // thumbnails.
        thumbnailContainer.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                onThumbnailsPressed(evt);
            }
        });

        // This GroupLayout only sizes the empty container for the designer. It is replaced by the
        // column layout set a few lines below.
        GroupLayout thumbnailContainerLayout = new GroupLayout(thumbnailContainer);
        thumbnailContainer.setLayout(thumbnailContainerLayout);
        thumbnailContainerLayout.setHorizontalGroup(
            thumbnailContainerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 131, Short.MAX_VALUE)
        );
        thumbnailContainerLayout.setVerticalGroup(
            thumbnailContainerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 535, Short.MAX_VALUE)
        );

        thumbnailScrollPane.setViewportView(thumbnailContainer);
        // Thumbnails are stacked in one column with 5 pixel gaps. The horizontal scroll bar is
        // never shown, so the thumbnail width must fit the pane.
        ColumnLayout columnLayout = new ColumnLayout();
        columnLayout.setOrientation(1);
        columnLayout.setVerticalAlignment(0);
        columnLayout.setHorizontalAlignment(0);
        columnLayout.setGap(5);

        thumbnailContainer.setLayout(columnLayout);
        thumbnailScrollPane.revalidate();

        GroupLayout thumbnailsSectionPanelLayout = new GroupLayout(thumbnailsSectionPanel);
        thumbnailsSectionPanel.setLayout(thumbnailsSectionPanelLayout);
        thumbnailsSectionPanelLayout.setHorizontalGroup(
            thumbnailsSectionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(thumbnailsSectionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(thumbnailScrollPane)
                .addContainerGap())
        );
        thumbnailsSectionPanelLayout.setVerticalGroup(
            thumbnailsSectionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(thumbnailsSectionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(thumbnailScrollPane, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                .addContainerGap())
        );

        patientDataPanel.setBorder(BorderFactory.createTitledBorder(DicomServices.getPrimaryLogger().getString("dicomization.patientData")));

        patientNameLabel.setText(DicomServices.getPrimaryLogger().getString("patient.name"));

        ((AbstractDocument)patientNameField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));

        patientIdLabel.setText(DicomServices.getPrimaryLogger().getString("patient.id"));
 
        ((AbstractDocument)patientIdField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));        

        generatePatientIdButton.setText(DicomServices.getPrimaryLogger().getString("dicomization.generateNewPatientID"));
        generatePatientIdButton.setFocusPainted(false);
        generatePatientIdButton.setMargin(new Insets(5, 8, 5, 8));
        generatePatientIdButton.setOpaque(true);
        generatePatientIdButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onGeneratePatientId(evt);
            }
        });

        sexLabel.setText(DicomServices.getPrimaryLogger().getString("patient.sex"));

        sexButtonGroup.add(maleRadio);
        maleRadio.setText(DicomServices.getPrimaryLogger().getString("patient.sex.m"));

        sexButtonGroup.add(femaleRadio);
        femaleRadio.setText(DicomServices.getPrimaryLogger().getString("patient.sex.f"));

        sexButtonGroup.add(otherSexRadio);
        otherSexRadio.setText(DicomServices.getPrimaryLogger().getString("patient.sex.o"));

        birthDateLabel.setText(DicomServices.getPrimaryLogger().getString("patient.birthdate"));

        birthDateCombo.setEditable(true);
        birthDateCombo.setFormat(dottedDateFormat);

        GroupLayout patientDataPanelLayout = new GroupLayout(patientDataPanel);
        patientDataPanel.setLayout(patientDataPanelLayout);
        patientDataPanelLayout.setHorizontalGroup(
            patientDataPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(patientDataPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(patientDataPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(patientDataPanelLayout.createSequentialGroup()
                        .addComponent(patientIdLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(patientIdField)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(generatePatientIdButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                    .addGroup(patientDataPanelLayout.createSequentialGroup()
                        .addComponent(sexLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(maleRadio)
                        .addGap(18, 18, 18)
                        .addComponent(femaleRadio)
                        .addGap(18, 18, 18)
                        .addComponent(otherSexRadio)
                        .addPreferredGap(ComponentPlacement.RELATED, 176, Short.MAX_VALUE)
                        .addComponent(birthDateLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(birthDateCombo, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE))
                    .addGroup(patientDataPanelLayout.createSequentialGroup()
                        .addComponent(patientNameLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(patientNameField)))
                .addContainerGap())
        );

        patientDataPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {patientIdLabel, patientNameLabel, sexLabel});

        patientDataPanelLayout.setVerticalGroup(
            patientDataPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(patientDataPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(patientDataPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(patientNameLabel)
                    .addComponent(patientNameField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(patientDataPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(patientDataPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(patientIdLabel)
                        .addComponent(patientIdField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                    .addComponent(generatePatientIdButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(patientDataPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(patientDataPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(birthDateLabel)
                        .addComponent(birthDateCombo, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                    .addGroup(patientDataPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(sexLabel)
                        .addComponent(maleRadio)
                        .addComponent(femaleRadio)
                        .addComponent(otherSexRadio)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        patientDataPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {generatePatientIdButton, patientIdField, patientNameField});

        studyDataPanel.setBorder(BorderFactory.createTitledBorder(DicomServices.getPrimaryLogger().getString("dicomization.studyData")));

        studyUidLabel.setText(DicomServices.getPrimaryLogger().getString("study.uid"));

        ((AbstractDocument)studyUidField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));
        
        generateStudyUidButton.setText(DicomServices.getPrimaryLogger().getString("dicomization.generateNewUID"));
        generateStudyUidButton.setFocusPainted(false);
        generateStudyUidButton.setMargin(new Insets(5, 8, 5, 8));
        generateStudyUidButton.setOpaque(true);
        generateStudyUidButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onGenerateStudyUid(evt);
            }
        });

        studyDescrLabel.setText(DicomServices.getPrimaryLogger().getString("study.descr"));

        ((AbstractDocument)studyDescrField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));             
        
        studyDateLabel.setText(DicomServices.getPrimaryLogger().getString("study.date"));

        studyDateCombo.setEditable(true);
        studyDateCombo.setFormat(dottedDateFormat);

        studyTimeLabel.setText(DicomServices.getPrimaryLogger().getString("study.time"));

        JSpinner.DateEditor de = new JSpinner.DateEditor(studyTimeSpinner, "HH:mm:ss");
        studyTimeSpinner.setEditor(de);

        studyIdLabel.setText(DicomServices.getPrimaryLogger().getString("study.id"));

        ((AbstractDocument)studyIdField.getDocument()).setDocumentFilter(new LengthLimitFilter(16));        
        
        accessionNumberLabel.setText(DicomServices.getPrimaryLogger().getString("study.accNum"));

        ((AbstractDocument)accessionNumberField.getDocument()).setDocumentFilter(new LengthLimitFilter(16));        
        
        referringPhysicianLabel.setText(DicomServices.getPrimaryLogger().getString("study.refPhys"));

        ((AbstractDocument)referringPhysicianField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));                
        
        newStudyPerDocCheckBox.setText(DicomServices.getPrimaryLogger().getString("dicomization.generateNewStudyForEachDoc"));
        newStudyPerDocCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onNewStudyToggled(evt);
            }
        });

        GroupLayout studyDataPanelLayout = new GroupLayout(studyDataPanel);
        studyDataPanel.setLayout(studyDataPanelLayout);
        studyDataPanelLayout.setHorizontalGroup(
            studyDataPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(studyDataPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(studyDataPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(studyDataPanelLayout.createSequentialGroup()
                        .addComponent(studyDescrLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(studyDescrField))
                    .addGroup(GroupLayout.Alignment.TRAILING, studyDataPanelLayout.createSequentialGroup()
                        .addComponent(studyIdLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(studyIdField))
                    .addGroup(studyDataPanelLayout.createSequentialGroup()
                        .addComponent(accessionNumberLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(accessionNumberField))
                    .addGroup(studyDataPanelLayout.createSequentialGroup()
                        .addComponent(studyDateLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(studyDateCombo, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(studyTimeLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(studyTimeSpinner, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                    .addGroup(studyDataPanelLayout.createSequentialGroup()
                        .addComponent(referringPhysicianLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(referringPhysicianField))
                    .addGroup(studyDataPanelLayout.createSequentialGroup()
                        .addComponent(studyUidLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(studyDataPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(studyDataPanelLayout.createSequentialGroup()
                                .addComponent(newStudyPerDocCheckBox)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addGroup(studyDataPanelLayout.createSequentialGroup()
                                .addComponent(studyUidField)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(generateStudyUidButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)))))
                .addContainerGap())
        );

        studyDataPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {accessionNumberLabel, referringPhysicianLabel, studyDateLabel, studyDescrLabel, studyIdLabel, studyUidLabel});

        studyDataPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {studyDateCombo, studyTimeSpinner});

        studyDataPanelLayout.setVerticalGroup(
            studyDataPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(studyDataPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(studyDataPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(studyDataPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(studyUidLabel)
                        .addComponent(studyUidField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                    .addComponent(generateStudyUidButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(newStudyPerDocCheckBox)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(studyDataPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(studyDescrLabel)
                    .addComponent(studyDescrField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(studyDataPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(studyDateLabel)
                    .addComponent(studyDateCombo, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addComponent(studyTimeLabel)
                    .addComponent(studyTimeSpinner, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(studyDataPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(studyIdLabel)
                    .addComponent(studyIdField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(studyDataPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(accessionNumberLabel)
                    .addComponent(accessionNumberField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(studyDataPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(referringPhysicianLabel)
                    .addComponent(referringPhysicianField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        studyDataPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {accessionNumberField, generateStudyUidButton, studyDateCombo, studyDescrField, studyIdField, studyUidField, studyTimeSpinner});

        seriesDataPanel.setBorder(BorderFactory.createTitledBorder(DicomServices.getPrimaryLogger().getString("dicomization.seriesData")));

        seriesUidLabel.setText(DicomServices.getPrimaryLogger().getString("series.uid"));

        ((AbstractDocument)seriesUidField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));           
        
        generateSeriesUidButton.setText(DicomServices.getPrimaryLogger().getString("dicomization.generateNewUID"));
        generateSeriesUidButton.setFocusPainted(false);
        generateSeriesUidButton.setMargin(new Insets(5, 8, 5, 8));
        generateSeriesUidButton.setOpaque(true);
        generateSeriesUidButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onGenerateSeriesUid(evt);
            }
        });

        seriesDescrLabel.setText(DicomServices.getPrimaryLogger().getString("series.descr"));

        ((AbstractDocument)seriesDescrField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));                  
        
        seriesNumberLabel.setText(DicomServices.getPrimaryLogger().getString("series.number"));

        // The series number defaults to 2000, within a range of 1 to 999999. The "#" editor shows
        // plain digits without grouping separators.
        seriesNumberSpinner.setModel(new SpinnerNumberModel(2000, 1, 999999, 1));
        JSpinner.NumberEditor nde = new JSpinner.NumberEditor(seriesNumberSpinner, "#");
        seriesNumberSpinner.setEditor(nde);

        institutionNameLabel.setText(DicomServices.getPrimaryLogger().getString("series.institName"));

        ((AbstractDocument)institutionNameField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));                  
        
        startInstanceLabel.setText(DicomServices.getPrimaryLogger().getString("series.startInstanceNum"));

        // The starting instance number defaults to 1, within the same range as the series number.
        startInstanceSpinner.setModel(new SpinnerNumberModel(1, 1, 999999, 1));
        JSpinner.NumberEditor ide = new JSpinner.NumberEditor(startInstanceSpinner, "#");
        startInstanceSpinner.setEditor(ide);

        newSeriesPerDocCheckBox.setText(DicomServices.getPrimaryLogger().getString("dicomization.generateNewSeriesForEachDoc"));
        newSeriesPerDocCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onNewSeriesToggled(evt);
            }
        });

        GroupLayout seriesDataPanelLayout = new GroupLayout(seriesDataPanel);
        seriesDataPanel.setLayout(seriesDataPanelLayout);
        seriesDataPanelLayout.setHorizontalGroup(
            seriesDataPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(seriesDataPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(seriesDataPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(seriesDataPanelLayout.createSequentialGroup()
                        .addComponent(seriesDescrLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(seriesDescrField))
                    .addGroup(seriesDataPanelLayout.createSequentialGroup()
                        .addComponent(seriesNumberLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(seriesNumberSpinner, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(startInstanceLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(startInstanceSpinner, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                    .addGroup(seriesDataPanelLayout.createSequentialGroup()
                        .addComponent(institutionNameLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(institutionNameField))
                    .addGroup(seriesDataPanelLayout.createSequentialGroup()
                        .addComponent(seriesUidLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(seriesDataPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(seriesDataPanelLayout.createSequentialGroup()
                                .addComponent(newSeriesPerDocCheckBox)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addGroup(seriesDataPanelLayout.createSequentialGroup()
                                .addComponent(seriesUidField)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(generateSeriesUidButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)))))
                .addContainerGap())
        );

        seriesDataPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {institutionNameLabel, seriesDescrLabel, seriesUidLabel, seriesNumberLabel});

        seriesDataPanelLayout.setVerticalGroup(
            seriesDataPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(seriesDataPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(seriesDataPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(seriesDataPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(seriesUidLabel)
                        .addComponent(seriesUidField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                    .addComponent(generateSeriesUidButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(newSeriesPerDocCheckBox)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(seriesDataPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(seriesDescrLabel)
                    .addComponent(seriesDescrField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(seriesDataPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(institutionNameLabel)
                    .addComponent(institutionNameField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(seriesDataPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(seriesNumberLabel)
                    .addComponent(seriesNumberSpinner, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addComponent(startInstanceLabel)
                    .addComponent(startInstanceSpinner, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        seriesDataPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {generateSeriesUidButton, institutionNameField, seriesDescrField, seriesUidField, seriesNumberSpinner, startInstanceSpinner});

        cancelButton.setText(DicomServices.getPrimaryLogger().getString("frame.generic.cancelCaption"));
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onCancel(evt);
            }
        });

        okButton.setText(DicomServices.getPrimaryLogger().getString("frame.generic.okCaption"));
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onOk(evt);
            }
        });

        reportCheckBox.setText(DicomServices.getPrimaryLogger().getString("dicomization.ofPdf.isReport"));

        autoExportCheckBox.setText(DicomServices.getPrimaryLogger().getString("dicomization.autoExportToServer"));

        GroupLayout contentPanelLayout = new GroupLayout(contentPanel);
        contentPanel.setLayout(contentPanelLayout);
        contentPanelLayout.setHorizontalGroup(
            contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(contentPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, contentPanelLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(okButton)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(cancelButton))
                    .addGroup(contentPanelLayout.createSequentialGroup()
                        .addComponent(thumbnailsSectionPanel, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(patientDataPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(studyDataPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(seriesDataPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(contentPanelLayout.createSequentialGroup()
                                .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(autoExportCheckBox)
                                    .addComponent(reportCheckBox))
                                .addGap(0, 0, Short.MAX_VALUE)))))
                .addContainerGap())
        );
        contentPanelLayout.setVerticalGroup(
            contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(contentPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(contentPanelLayout.createSequentialGroup()
                        .addComponent(patientDataPanel, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(studyDataPanel, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(seriesDataPanel, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                    .addComponent(thumbnailsSectionPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(reportCheckBox)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(autoExportCheckBox)
                .addPreferredGap(ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(okButton))
                .addContainerGap())
        );

        // Disposing on close leaves the result at 1, which is the same outcome as cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(DicomServices.getPrimaryLogger().getString("dicomization.ofPdf"));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );

        pack();
    }
    
    /**
     * Restores the checkbox states saved by the last OK. The enable state of the UID fields is not
     * recalculated here, because the toggle handlers are not fired.
     */
    private void loadPreferences()
    {
        // listeners are detached so that restoring the saved state does not fire the toggle handlers
        ActionListener[] listeners = UiUtils.removeActionListeners(newStudyPerDocCheckBox);
        newStudyPerDocCheckBox.setSelected(ViewerSettings.getInstance().getDcmAnonymPreferences().isNewStudyForEachDoc());
        UiUtils.restoreActionListeners(newStudyPerDocCheckBox, listeners);
        
        listeners = UiUtils.removeActionListeners(newSeriesPerDocCheckBox);
        newSeriesPerDocCheckBox.setSelected(ViewerSettings.getInstance().getDcmAnonymPreferences().isNewSeriesForEachDoc());
        UiUtils.restoreActionListeners(newSeriesPerDocCheckBox, listeners);
        
        // These two checkboxes have no listeners, so they can be set directly.
        reportCheckBox.setSelected(ViewerSettings.getInstance().getDcmAnonymPreferences().isPdfReport());
        autoExportCheckBox.setSelected(ViewerSettings.getInstance().getDcmAnonymPreferences().isAutoExportToServer());
    }
    
    /**
     * Called from onOk before validation, so the checkbox choices are saved even when validation
     * then keeps the dialog open.
     */
    private void savePreferences()
    {
        ViewerSettings.getInstance().getDcmAnonymPreferences().setNewStudyForEachDoc(newStudyPerDocCheckBox.isSelected());
        ViewerSettings.getInstance().getDcmAnonymPreferences().setNewSeriesForEachDoc(newSeriesPerDocCheckBox.isSelected());
        ViewerSettings.getInstance().getDcmAnonymPreferences().setPdfReport(reportCheckBox.isSelected());
        ViewerSettings.getInstance().getDcmAnonymPreferences().setAutoExportToServer(autoExportCheckBox.isSelected());
    }
    
    /**
     * Replaces the patient ID with a new unique ID. A non-blank field is only overwritten after
     * confirmation.
     */
    private void onGeneratePatientId(ActionEvent evt) {

        boolean modifyField = true;

        if (!patientIdField.getText().trim().isEmpty()) {
            int confirm = UiUtils.showYesNoDialog(this,
                    DicomServices.getPrimaryLogger().getString("dicomization.generateNewPatientIDWarning"),
                    DicomServices.getPrimaryLogger().getString("warn.dlg.generic.title"),
                    JOptionPane.YES_NO_OPTION);

            // Any answer other than 0 keeps the existing value.
            if (confirm != 0) {
                modifyField = false;
            }
        }

        if (modifyField) {
            patientIdField.setText(StringUtils.nextUniqueId());
        }
    }

    /**
     * Generates a new study UID. A non-blank field is only overwritten after confirmation.
     */
    private void onGenerateStudyUid(ActionEvent evt) {

        boolean modifyField = true;

        if (!studyUidField.getText().trim().isEmpty()) {
            int confirm = UiUtils.showYesNoDialog(this,
                    DicomServices.getPrimaryLogger().getString("dicomization.generateNewStudyUIDWarning"),
                    DicomServices.getPrimaryLogger().getString("warn.dlg.generic.title"),
                    JOptionPane.YES_NO_OPTION);

            if (confirm != 0) {
                modifyField = false;
            }
        }

        if (modifyField) {
            studyUidField.setText(UidElement.generateUid());
        }
    }

    /**
     * Generates a new series UID. A non-blank field is only overwritten after confirmation.
     */
    private void onGenerateSeriesUid(ActionEvent evt) {

        boolean modifyField = true;

        if (!seriesUidField.getText().trim().isEmpty()) {
            int confirm = UiUtils.showYesNoDialog(this,
                    DicomServices.getPrimaryLogger().getString("dicomization.generateNewSeriesUIDWarning"),
                    DicomServices.getPrimaryLogger().getString("warn.dlg.generic.title"),
                    JOptionPane.YES_NO_OPTION);

            if (confirm != 0) {
                modifyField = false;
            }
        }

        if (modifyField) {
            seriesUidField.setText(UidElement.generateUid());
        }
    }

    private void onCancel(ActionEvent evt) {
        result = 1;
        dispose();
    }

    /**
     * Steps run in this order: sync records from the thumbnails, save preferences, pass the export
     * flag, then validate. The dialog closes with result 0 only when checkFields returns true.
     */
    private void onOk(ActionEvent evt) {
        ArrayList<DraggableFileLabel> thumbs = getThumbnails();

        savePreferences();
        // Writes back the record carried by each thumbnail, by position. This assumes there are
        // never more thumbnails than records, which holds when fillForm built one thumbnail per
        // record.
        for (int i = 0; i < thumbs.size(); i++) {
            records.set(i, (EncapsulatedPdf) thumbs.get(i).getData());
        }

        // The export choice is handed over before validation, so it is set even if the dialog then
        // stays open.
        if (resultListener != null) {
            resultListener.setExportToServer(autoExportCheckBox.isSelected());
        }

        ArrayList<String> invalidFieldCaptions = new ArrayList<String>();
        if (!checkFields(invalidFieldCaptions)) {
            // An empty caption list after a false result means a spinner was null. In that case no
            // message is shown.
            if (!invalidFieldCaptions.isEmpty()) {
                String errMsg = DicomServices.getPrimaryLogger().getString("dicomization.invalidFieldsError");

                String invalidFields = errMsg + "\n\n";
                for (String invalidField : invalidFieldCaptions) {
                    invalidFields = invalidFields + invalidField + "\n";
                }

                UiUtils.showInfoDialog(this,
                        invalidFields + "\n",
                        DicomServices.getPrimaryLogger().getString("err.dlg.generic.title"),
                        JOptionPane.ERROR_MESSAGE);
            }
        } else {
            result = 0;
            dispose();
        }
    }

    private void onThumbnailsPressed(MouseEvent evt) {
        ArrayList<DraggableFileLabel> thumbs = getThumbnails();

        for (int i = 0; i < thumbs.size(); i++) {
            thumbs.get(i).setSelected(false);
        }
    }

    /**
     * A new study per document forces a new series per document and locks that checkbox, because
     * each document needs its own series once it is in its own study. The series UID controls are
     * enabled only when neither option is selected.
     */
    private void onNewStudyToggled(ActionEvent evt) {

        studyUidLabel.setEnabled(!newStudyPerDocCheckBox.isSelected());
        studyUidField.setEnabled(!newStudyPerDocCheckBox.isSelected());
        generateStudyUidButton.setEnabled(!newStudyPerDocCheckBox.isSelected());

        newSeriesPerDocCheckBox.setEnabled(!newStudyPerDocCheckBox.isSelected());
        // Unchecking the study option re-enables the series checkbox but leaves it selected.
        if (newStudyPerDocCheckBox.isSelected()) {
            newSeriesPerDocCheckBox.setSelected(true);
        }

        seriesUidLabel.setEnabled(!newSeriesPerDocCheckBox.isSelected() && !newStudyPerDocCheckBox.isSelected());
        seriesUidField.setEnabled(!newSeriesPerDocCheckBox.isSelected() && !newStudyPerDocCheckBox.isSelected());
        generateSeriesUidButton.setEnabled(!newSeriesPerDocCheckBox.isSelected() && !newStudyPerDocCheckBox.isSelected());
    }

    /**
     * The series UID can be edited only when all documents share one series.
     */
    private void onNewSeriesToggled(ActionEvent evt) {
        seriesUidLabel.setEnabled(!newSeriesPerDocCheckBox.isSelected());
        seriesUidField.setEnabled(!newSeriesPerDocCheckBox.isSelected());
        generateSeriesUidButton.setEnabled(!newSeriesPerDocCheckBox.isSelected());
    }
}
