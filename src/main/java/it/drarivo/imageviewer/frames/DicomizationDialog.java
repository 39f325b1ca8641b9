/*
 * Swing form that collects patient, study and series values and writes them into every item of a
 * batch, either DicomImage2 images or, through the nested PdfForm, EncapsulatedPdf records. For
 * images, the constructor builds the widgets, places mainPanel and restores the per-image
 * checkboxes from the anonymization preferences. The caller then runs loadImages, which seeds the
 * fields from the first image and adds one selectable thumbnail per image, and shows the dialog.
 * On OK, onOk saves preferences, rebuilds the images list in thumbnail order and passes the export
 * choice to the listener. validateFields then copies the form into each item and assigns UIDs and
 * numbers, and getResult reports 0 only after that succeeds. Both forms read and write the same
 * auto-export preference.
 */
package it.drarivo.imageviewer.frames;

import app.viewer.ClientSettings;
import app.viewer.ColumnLayout;
import app.viewer.DateValue;
import app.viewer.DicomImage2;
import app.viewer.EncapsulatedPdf;
import app.viewer.ImagesDicomizer;
import app.viewer.LengthLimitFilter;
import app.viewer.Messages;
import app.viewer.PdfDicomizer;
import app.viewer.StringUtils;
import app.viewer.SwingUtils;
import app.viewer.TimeElement;
import app.viewer.UidElement;
import app.viewer.ViewerSettings;

import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.swing.JideButton;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.widgets.DraggableFileLabel;
import it.drarivo.imageviewer.widgets.DraggableImageLabel;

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
import javax.swing.LayoutStyle;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.text.AbstractDocument;

/**
 * Form to enter dicomization data
 * 
 * Built for a batch of images (loadImages) or, through the second constructor, for a batch of
 * PDF records: that one shows the PdfForm below in place of this dialog (fillForm, setVisible
 * and getResult go to it).
 */
public class DicomizationDialog extends javax.swing.JDialog {
	
	public static final int[] WIDTHS = {1024, 1024, 1280, 1600, 1900, 2300};
	public static final int[] HEIGHTS = {720, 720, 800, 950, 1050, 1400};

	/**
	 * The batch being edited. validateFields writes the form values into these same objects, and
	 * onOk replaces entries so the list follows the thumbnail order. Because the constructor keeps
	 * the caller's list reference, the caller sees both changes.
	 */
	private ArrayList<DicomImage2> images;
	/**
	 * Used only by onOk to report the auto-export checkbox state. It may be null, in which case
	 * that call is skipped and the rest of onOk proceeds as usual.
	 */
	private ImagesDicomizer listener;
	/**
	 * Outcome read by getResult. It starts at 1 and becomes 0 only when onOk validates
	 * successfully. onCancel sets it back to 1, and closing the window with its close box leaves
	 * whatever value it already had.
	 */
	private int result = 1;
	/**
	 * Compact pattern for dates as stored in the image data. loadImages parses the birth date with
	 * it, and validateFields formats every chosen date with it before storing, whatever format the
	 * combo displayed.
	 */
	private final DateFormat dicomDateFormat = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Dotted pattern shown and typed in both date combos. loadImages also uses it to parse the
	 * output of DateValue.formatDate for the study date, so that output must match it or the combo
	 * is cleared.
	 */
	private final DateFormat displayDateFormat = new SimpleDateFormat("yyyy.MM.dd");
	/**
	 * Turns the spinner value into six digits for storage: a spinner showing 14:05:09 is written
	 * to each image as 140509, and the date part of the value is dropped.
	 */
	private final DateFormat dicomTimeFormat = new SimpleDateFormat ("HHmmss");
	/**
	 * Parses the text returned by TimeElement.formatTime into a Date for the study time spinner.
	 * The pattern matches the spinner's HH:mm:ss editor, so a loaded time displays exactly as
	 * parsed.
	 */
	private final DateFormat displayTimeFormat = new SimpleDateFormat ("HH:mm:ss");
	/** Set only by the PDF constructor */
	private PdfForm pdfForm = null;

    /** Creates new form */
    public DicomizationDialog(java.awt.Frame parent, boolean modal, ArrayList<DicomImage2> images, ImagesDicomizer listener) {
        // The order of these calls matters. initComponents creates every widget, initDialog needs
        // mainPanel to exist, and loadPreferences needs both checkboxes. Field values and
        // thumbnails are not loaded here; the caller must call loadImages before showing the
        // dialog.
        super(parent, modal);
		this.images = images;
		this.listener = listener;
        initComponents();
		initDialog();
		loadPreferences();
    }

    /**
     * Only the JDialog constructor runs for this instance: its own widgets are never created and
     * images stays null. All work goes to the nested PdfForm, which receives the same parent and
     * modality. Only fillForm, setVisible and getResult are routed to that form.
     */
    public DicomizationDialog(java.awt.Frame parent, boolean modal, ArrayList<EncapsulatedPdf> rec, PdfDicomizer pdicomizer) {
        super(parent, modal);
        // PdfForm builds its widgets, layout and preferences inside its own constructor, so it is
        // ready for fillForm as soon as this line returns.
        pdfForm = new PdfForm(parent, modal, rec, pdicomizer);
    }

    /**
     * Dereferences pdfForm without a check, so its precondition is that the PDF constructor built
     * this instance. The image path fills its fields through loadImages instead.
     */
    public void fillForm() {
        pdfForm.fillForm();
    }

    /**
     * A PDF-built instance never shows its own window; visibility goes to pdfForm. When that form
     * is modal, setVisible(true) returns only after it is disposed, so getResult can be read right
     * after the call.
     */
    @Override
    public void setVisible(boolean b) {
        if (pdfForm != null)
            pdfForm.setVisible(b);
        else
            super.setVisible(b);
    }

	/**
	 * Gets the result
	 * @return 0 if the dialog was confirmed, 1 otherwise
	 */
	public int getResult() {
		// On the PDF path the outcome is stored in pdfForm, whose onOk and onCancel set it. This
		// dialog's own result field stays at its initial 1 there.
		if (pdfForm != null)
			return pdfForm.getResult();
		return result;
	}

	/**
	 * Get the list of all image labels currently in the dialog
	 */
	public ArrayList<DraggableImageLabel> getThumbnails() {
		// Walks thumbnailPanel's children in their current component order and keeps only the
		// DraggableImageLabel instances. onOk relies on this order to rebuild the images list, and
		// the transform and click handlers use it to reach every label.
		ArrayList<DraggableImageLabel> result = new ArrayList<DraggableImageLabel>();
		Component[] components = thumbnailPanel.getComponents();
		for (int i=0; i<components.length; i++) {
			if (components[i] instanceof DraggableImageLabel)
				result.add((DraggableImageLabel)components[i]);
		}
		return result;
	}

	/**
	 * Loads each image in a dedicated scrollable thumbnail.
	 * The fields are filled with the data of the first image.
	 */
	public void loadImages() {
		// A null or empty batch adds nothing and skips the final pack, so the dialog keeps the
		// size set by initDialog and the fields keep their defaults.
		if (images == null || images.isEmpty())
			return;
		
		for (int i=0; i<images.size(); i++) {
			DicomImage2 image = images.get(i);
			// Only the first image seeds the form. Later images just get a thumbnail, so any
			// differing patient, study or series values they carry are overwritten with the form's
			// values when validateFields copies the form back.
			if (i == 0) {
				// patient info
				patientNameField.setText(image.getPatientName());
				patientIdField.setText(image.getPatientId());
				// Clearing first makes the radios reflect only this image. Any sex other than M or
				// F (compared ignoring case) selects the third radio, and validateFields later
				// stores that choice as O.
				sexGroup.clearSelection();
				if (image.getPatientSex().equalsIgnoreCase("M"))
					maleRadio.setSelected(true);
				else if (image.getPatientSex().equalsIgnoreCase("F"))
					femaleRadio.setSelected(true);
				else
					otherRadio.setSelected(true);
				// The birth date is parsed directly with the compact yyyyMMdd pattern. An empty
				// value, or text that does not parse, leaves the combo without a date, which
				// validateFields later stores as an empty string.
				if (image.getPatientBirthDate() != null && !image.getPatientBirthDate().isEmpty()) {
					try {
						Date d = dicomDateFormat.parse(image.getPatientBirthDate());
						birthDateCombo.setDate(d);
					} catch (Exception ignore) {
						birthDateCombo.setDate(null);
					}
				} else
					birthDateCombo.setDate(null);

				// study info
				studyUidField.setText(image.getStudyInstanceUid());
				studyDescriptionField.setText(image.getStudyDescription());
				studyIdField.setText(image.getStudyId());
				accessionNumberField.setText(image.getAccessionNumber());
				referringPhysicianField.setText(image.getReferringPhysicianName());
				// Unlike the birth date, the study date goes through DateValue.formatDate and is
				// then parsed with the dotted pattern. If that intermediate text fails to parse,
				// the catch clears the combo, so the study date is emptied when OK is pressed.
				if (image.getStudyDate() != null && !image.getStudyDate().isEmpty()) {
					try {
						String tmp = DateValue.formatDate(image.getStudyDate(), 0);
						Date d = displayDateFormat.parse(tmp);
						studyDateCombo.setDate(d);
					} catch (Exception ignore) {
						studyDateCombo.setDate(null);
					}
				} else
					studyDateCombo.setDate(null);
				// An empty or unparsable time leaves the spinner at its current value. Right after
				// construction that value is the moment initComponents ran, and it is the time
				// validateFields will write to every image.
				if (image.getStudyTime() != null && !image.getStudyTime().isEmpty()) {
					try {
						String tmp = TimeElement.formatTime(image.getStudyTime());
						Date d = displayTimeFormat.parse(tmp);
						studyTimeSpinner.setValue(d);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// series info
				seriesUidField.setText(image.getSeriesInstanceUid());
				seriesDescriptionField.setText(image.getSeriesDescription());
				institutionField.setText(image.getInstitutionName());
				// A missing or non-numeric series number makes Integer.valueOf throw. The spinner
				// then falls back to 30000 and the stack trace is only printed, so the user sees
				// no message.
				try {
					Integer ii = Integer.valueOf(image.getSeriesNumber());
					seriesNumberSpinner.setValue(ii);
				} catch (Exception e) {
					e.printStackTrace();
					seriesNumberSpinner.setValue(new Integer(30000));
				}
				// Same fallback pattern for the starting instance number, which defaults to 1 when
				// the first image's value is not an integer.
				try {
					Integer ii = Integer.valueOf(image.getInstanceNumber());
					startInstanceNumberSpinner.setValue(ii);
				} catch (Exception e) {
					e.printStackTrace();
					startInstanceNumberSpinner.setValue(new Integer(1));
				}
			}
		
			// Each image gets a label built from its source image, with the DicomImage2 attached
			// as data so the transform handlers and onOk can get back to it. Every label starts
			// selected, so the transform buttons act on all thumbnails until the panel background
			// is pressed.
			DraggableImageLabel label = new DraggableImageLabel(image.getSourceImage());
			label.setData(image);
			label.setSelected(true);
			thumbnailPanel.add(label);
			// Revalidating after each add makes the scroll pane recompute the view size for the
			// growing thumbnail column.
			imageScrollPane.revalidate();
		}
		// One pack after the loop sizes the dialog to the filled thumbnail column and the loaded
		// fields.
		pack();
	}
	
	/**
	 * Adds the on-screen caption of each invalid field to errors and returns true only when none
	 * was added. The copy loop runs in every case, so after a false return the images already hold
	 * the form values. A null spinner value stops the copy early.
	 */
	public boolean validateFields(ArrayList<String> errors) {
		// An empty batch returns false without adding any caption, so onOk shows no message and
		// the dialog simply stays open.
		if (images == null || images.isEmpty())
			return false;
		
		// Ids, names and UIDs are trimmed both for the checks and for the stored value.
		// Descriptions are checked in trimmed form but stored as typed, so leading or trailing
		// spaces stay in the image.
		String patientId = patientIdField.getText().trim();
		String patientName = patientNameField.getText().trim();
		String studyUid = studyUidField.getText().trim();
		String seriesUid = seriesUidField.getText().trim();
		String studyDescr = studyDescriptionField.getText().trim();
		String seriesDescr = seriesDescriptionField.getText().trim();
		// Each empty required field adds the same localized string used as its label, so the error
		// dialog names fields as they appear on screen. Study id, accession number, referring
		// physician and institution are never required.
		if (patientId.isEmpty())
			errors.add(Messages.getPrimaryLogger().getString("patient.id"));
		if (patientName.isEmpty())
			errors.add(Messages.getPrimaryLogger().getString("patient.name"));
		if (studyDescr.isEmpty())
			errors.add(Messages.getPrimaryLogger().getString("study.descr"));
		if (seriesDescr.isEmpty())
			errors.add(Messages.getPrimaryLogger().getString("series.descr"));
		// The study UID is checked only when one UID is shared by the batch. With a new study per
		// image the field is ignored, because each image receives a generated UID.
		// UidElement.isVersionString decides which text is accepted.
		if (!newStudyPerImageCheckBox.isSelected() && !UidElement.isVersionString(studyUid))
			errors.add(Messages.getPrimaryLogger().getString("study.uid"));
		// Same rule for the series UID. When the new-study box was toggled on through its handler,
		// the series box is checked as well and this check is skipped.
		if (!newSeriesPerImageCheckBox.isSelected() && !UidElement.isVersionString(seriesUid))
			errors.add(Messages.getPrimaryLogger().getString("series.uid"));
		
		// Every image gets the same patient, study and series values. Only the UIDs and the series
		// or instance number differ per image: a new study per image gives each image its own
		// generated study UID, otherwise all share the trimmed field text.
		for (int i=0; i<images.size(); i++) {
			// copy patient info
			DicomImage2 image = images.get(i);
			image.setPatientId(patientId);
			image.setPatientName(patientName);
			// After loadImages exactly one radio is set. If none is, for example when no image was
			// loaded, the final else writes O.
			if (maleRadio.isSelected())
				image.setPatientSex("M");
			else if (femaleRadio.isSelected())
				image.setPatientSex("F");
			else
				image.setPatientSex("O");
			// A null combo date is stored as an empty string rather than skipped, so a birth date
			// that came in with the source image is cleared when the combo is left empty.
			Date d = birthDateCombo.getDate();
			if (d != null)
				image.setPatientBirthDate(dicomDateFormat.format(d));
			else
				image.setPatientBirthDate("");
			
			// study info
			if (newStudyPerImageCheckBox.isSelected())
				image.setStudyInstanceUid(UidElement.generateUid());
			else
				image.setStudyInstanceUid(studyUid);
			// These four study fields are copied as typed. No check applies to them here beyond
			// the LengthLimitFilter installed on each field in initComponents.
			image.setStudyDescription(studyDescriptionField.getText());
			image.setStudyId(studyIdField.getText());
			image.setAccessionNumber(accessionNumberField.getText());
			image.setReferringPhysicianName(referringPhysicianField.getText());
			// The study date is reformatted to the compact yyyyMMdd form, whatever form it had
			// when loaded.
			d = studyDateCombo.getDate();
			if (d != null)
				image.setStudyDate(dicomDateFormat.format(d));
			else
				image.setStudyDate("");
			// Only hours, minutes and seconds reach the image through the HHmmss pattern; the date
			// part of the spinner value is ignored.
			d = (Date)studyTimeSpinner.getValue();
			if (d != null)
				image.setStudyTime(dicomTimeFormat.format(d));
			else
				image.setStudyTime("");
			
			// series info
			Integer series = (Integer)seriesNumberSpinner.getValue();
			// A null spinner value ends the method with false before the remaining images are
			// updated. No caption is added for it, so onOk shows no message in that case.
			if (series == null)
				return false;
			Integer instance = (Integer)startInstanceNumberSpinner.getValue();
			if (instance == null)
				return false;
			
			// With one series per image, the series number grows with the index and the instance
			// number stays at the start value. Series 2000 with start 1 over three images gives
			// series 2000, 2001 and 2002, each with instance 1. The int sum is computed before +
			// "" makes it text, so 2000 + 2 becomes 2002.
			if (newSeriesPerImageCheckBox.isSelected()) {
				image.setSeriesInstanceUid(UidElement.generateUid());
				image.setSeriesNumber(series.intValue() + i + "");
				image.setInstanceNumber(instance + "");
			} else {
				// With a shared series, the series number is fixed and the instance number counts
				// up instead. Start 5 over three images gives instances 5, 6 and 7, all in series
				// 2000.
				image.setSeriesInstanceUid(seriesUid);
				image.setSeriesNumber(series + ""); // same
				// The parentheses make the addition happen before the string concatenation.
				// Without them, instance 5 and index 1 would produce the text 51.
				image.setInstanceNumber((instance + i) + ""); // increment
			}
			image.setSeriesDescription(seriesDescriptionField.getText());
			image.setInstitutionName(institutionField.getText());
		}
		
		// The return value depends only on whether any caption was collected, since the loop above
		// always finishes unless a spinner value is null.
		if (errors.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * JDialog.setLayout and add go to the content pane, so this replaces the placeholder
	 * GroupLayout set at the end of initComponents with a BorderLayout holding mainPanel. It must
	 * run after initComponents, which creates mainPanel. Packing before centring gives
	 * SwingUtils.centerDialog the final size.
	 */
	public final void initDialog() {
		setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);
		pack();
		SwingUtils.centerDialog(this);
	}

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Creates every widget first, then configures each section in turn: thumbnails, patient,
        // study, series, buttons and mainPanel. loadImages, validateFields and the handlers all
        // use the references assigned here, so none of them may run before this method.
        mainPanel = new javax.swing.JPanel();
        imagesPanel = new javax.swing.JPanel();
        imageScrollPane = new javax.swing.JScrollPane();
        thumbnailPanel = new javax.swing.JPanel();
        rotateClockwiseButton = new javax.swing.JButton();
        rotateCounterClockwiseButton = new javax.swing.JButton();
        flipHorizontalButton = new javax.swing.JButton();
        flipVerticalButton = new javax.swing.JButton();
        patientPanel = new javax.swing.JPanel();
        patientNameLabel = new javax.swing.JLabel();
        patientNameField = new javax.swing.JTextField();
        patientIdLabel = new javax.swing.JLabel();
        patientIdField = new javax.swing.JTextField();
        generatePatientIdButton = new com.jidesoft.swing.JideButton();
        sexLabel = new javax.swing.JLabel();
        maleRadio = new javax.swing.JRadioButton();
        femaleRadio = new javax.swing.JRadioButton();
        otherRadio = new javax.swing.JRadioButton();
        birthDateLabel = new javax.swing.JLabel();
        birthDateCombo = new com.jidesoft.combobox.DateExComboBox();
        studyPanel = new javax.swing.JPanel();
        studyUidLabel = new javax.swing.JLabel();
        studyUidField = new javax.swing.JTextField();
        generateStudyUidButton = new com.jidesoft.swing.JideButton();
        studyDescriptionLabel = new javax.swing.JLabel();
        studyDescriptionField = new javax.swing.JTextField();
        studyDateLabel = new javax.swing.JLabel();
        studyDateCombo = new com.jidesoft.combobox.DateExComboBox();
        studyTimeLabel = new javax.swing.JLabel();
        java.util.Date initDate = new java.util.Date();
        // The time spinner starts at the current moment with no lower or upper bound, and its step
        // field is the hour of day. That start value is what gets saved when loadImages finds no
        // usable study time.
        javax.swing.SpinnerDateModel dateModel = new javax.swing.SpinnerDateModel(initDate, null, null, java.util.Calendar.HOUR_OF_DAY);
        studyTimeSpinner = new javax.swing.JSpinner(dateModel);
        studyIdLabel = new javax.swing.JLabel();
        studyIdField = new javax.swing.JTextField();
        accessionNumberLabel = new javax.swing.JLabel();
        accessionNumberField = new javax.swing.JTextField();
        referringPhysicianLabel = new javax.swing.JLabel();
        referringPhysicianField = new javax.swing.JTextField();
        newStudyPerImageCheckBox = new javax.swing.JCheckBox();
        seriesPanel = new javax.swing.JPanel();
        seriesUidLabel = new javax.swing.JLabel();
        seriesUidField = new javax.swing.JTextField();
        generateSeriesUidButton = new com.jidesoft.swing.JideButton();
        seriesDescriptionLabel = new javax.swing.JLabel();
        seriesDescriptionField = new javax.swing.JTextField();
        seriesNumberLabel = new javax.swing.JLabel();
        seriesNumberSpinner = new javax.swing.JSpinner();
        institutionLabel = new javax.swing.JLabel();
        institutionField = new javax.swing.JTextField();
        startInstanceNumberLabel = new javax.swing.JLabel();
        startInstanceNumberSpinner = new javax.swing.JSpinner();
        newSeriesPerImageCheckBox = new javax.swing.JCheckBox();
        cancelButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();
        autoExportCheckBox = new javax.swing.JCheckBox();
        // Grouping the three radios makes them mutually exclusive. clearSelection in loadImages
        // can still leave the group with none selected.
        sexGroup = new javax.swing.ButtonGroup();

        imagesPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("dicomization.imagesToImport")));

        // Horizontal scrolling is off and the vertical bar always shows, so thumbnails stay in one
        // column whose width the scroll pane sets, and adding labels does not shift the layout.
        imageScrollPane.setBackground(java.awt.Color.black);
        imageScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        imageScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        thumbnailPanel.setBackground(java.awt.Color.black);
        // A press on the panel reaches onThumbnailsPressed, which deselects every thumbnail, so
        // the transform buttons then act on none until labels are selected again.
        thumbnailPanel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                onThumbnailsPressed(evt);
            }
        });

        // This GroupLayout only asks for a preferred 131 by 535 area. The ColumnLayout installed a
        // few lines below replaces it, so the labels are never placed by it.
        GroupLayout thumbnailPanelLayout = new GroupLayout(thumbnailPanel);
        thumbnailPanel.setLayout(thumbnailPanelLayout);
        thumbnailPanelLayout.setHorizontalGroup(
            thumbnailPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 131, Short.MAX_VALUE)
        );
        thumbnailPanelLayout.setVerticalGroup(
            thumbnailPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 535, Short.MAX_VALUE)
        );
        // Making the panel the scroll pane's view lets the column scroll once the stacked labels
        // grow taller than the visible area.
        imageScrollPane.setViewportView(thumbnailPanel);

        // the thumbnails are arranged by a column layout
        ColumnLayout columnLayout = new ColumnLayout();
        // The values are handed to ColumnLayout as they are, and the layout's own code defines
        // what they mean. PdfForm configures its thumbnail column with the same values.
        columnLayout.setOrientation(1);
        columnLayout.setHorizontalAlignment(0);
        columnLayout.setVerticalAlignment(0);
        columnLayout.setGap(5);
        // Replacing the layout after setViewportView is fine, because the viewport keeps the panel
        // itself; the revalidate that follows schedules a new layout pass with ColumnLayout.
        thumbnailPanel.setLayout(columnLayout);
        imageScrollPane.revalidate();

        // All four transform buttons follow one pattern: a localized tooltip, a tight margin, an
        // SVG icon sized to a SwingUtils.getButtonSize square, and a handler that acts only on the
        // selected thumbnails.
        rotateClockwiseButton.setToolTipText(Messages.getPrimaryLogger().getString("action.imageRotateClockwise.shortDescr"));
        rotateClockwiseButton.setMargin(new java.awt.Insets(2, 6, 2, 6));

        // The icon's preferred size is set before it is attached, so the button computes its own
        // size from the square icon. The same local variable is reused for the next three icons.
        SVGIcon buttonIcon = SwingUtils.loadSvgIcon("action.imageRotateClockwise.svg");
        buttonIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        rotateClockwiseButton.setIcon(buttonIcon);
        rotateClockwiseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onRotateClockwise(evt);
            }
        });

        rotateCounterClockwiseButton.setToolTipText(Messages.getPrimaryLogger().getString("action.imageRotateCounterClockwise.shortDescr"));
        rotateCounterClockwiseButton.setMargin(new java.awt.Insets(2, 6, 2, 6));

        buttonIcon = SwingUtils.loadSvgIcon("action.imageRotateCounterClockwise.svg");
        buttonIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        rotateCounterClockwiseButton.setIcon(buttonIcon);
        rotateCounterClockwiseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onRotateCounterClockwise(evt);
            }
        });

        flipHorizontalButton.setToolTipText(Messages.getPrimaryLogger().getString("action.imageFlipHorizontal.shortDescr"));
        flipHorizontalButton.setMargin(new java.awt.Insets(2, 6, 2, 6));

        buttonIcon = SwingUtils.loadSvgIcon("action.imageFlipHorizontal.svg");
        buttonIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        flipHorizontalButton.setIcon(buttonIcon);
        flipHorizontalButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onFlipHorizontal(evt);
            }
        });

        flipVerticalButton.setToolTipText(Messages.getPrimaryLogger().getString("action.imageFlipVertical.shortDescr"));
        flipVerticalButton.setMargin(new java.awt.Insets(2, 6, 2, 6));

        buttonIcon = SwingUtils.loadSvgIcon("action.imageFlipVertical.svg");
        buttonIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        flipVerticalButton.setIcon(buttonIcon);
        flipVerticalButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onFlipVertical(evt);
            }
        });

        // The thumbnail scroll pane takes the panel's height, and the four transform buttons sit
        // in a row beneath it. The trailing flexible gap keeps the buttons packed to the left when
        // the panel grows wider.
        GroupLayout imagesPanelLayout = new GroupLayout(imagesPanel);
        imagesPanel.setLayout(imagesPanelLayout);
        imagesPanelLayout.setHorizontalGroup(
            imagesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(imagesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(imagesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(imageScrollPane)
                    .addGroup(imagesPanelLayout.createSequentialGroup()
                        .addComponent(flipHorizontalButton)
                        .addGap(4, 4, 4)
                        .addComponent(flipVerticalButton)
                        .addGap(4, 4, 4)
                        .addComponent(rotateClockwiseButton)
                        .addGap(4, 4, 4)
                        .addComponent(rotateCounterClockwiseButton)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        imagesPanelLayout.setVerticalGroup(
            imagesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(imagesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(imageScrollPane, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(imagesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(imagesPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(flipHorizontalButton)
                        .addComponent(flipVerticalButton))
                    .addGroup(imagesPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(rotateClockwiseButton)
                        .addComponent(rotateCounterClockwiseButton)))
                .addContainerGap())
        );

        // In the patient section, the name and id fields each get a LengthLimitFilter of 64 on
        // their document. The cast to AbstractDocument works because a default JTextField document
        // is a PlainDocument, which extends AbstractDocument.
        patientPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("dicomization.patientData")));

        patientNameLabel.setText(Messages.getPrimaryLogger().getString("patient.name"));

        ((AbstractDocument)patientNameField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));

        patientIdLabel.setText(Messages.getPrimaryLogger().getString("patient.id"));

        ((AbstractDocument)patientIdField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));

        // Pressing the button asks for confirmation only when the field already holds text; see
        // onGeneratePatientId.
        generatePatientIdButton.setText(Messages.getPrimaryLogger().getString("dicomization.generateNewPatientID"));
        generatePatientIdButton.setFocusPainted(false);
        generatePatientIdButton.setMargin(new java.awt.Insets(5, 8, 5, 8));
        generatePatientIdButton.setOpaque(true);
        generatePatientIdButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onGeneratePatientId(evt);
            }
        });

        sexLabel.setText(Messages.getPrimaryLogger().getString("patient.sex"));

        sexGroup.add(maleRadio);
        maleRadio.setText(Messages.getPrimaryLogger().getString("patient.sex.m"));

        sexGroup.add(femaleRadio);
        femaleRadio.setText(Messages.getPrimaryLogger().getString("patient.sex.f"));

        sexGroup.add(otherRadio);
        otherRadio.setText(Messages.getPrimaryLogger().getString("patient.sex.o"));

        birthDateLabel.setText(Messages.getPrimaryLogger().getString("patient.birthdate"));

        // The combo is editable, so a date can be typed as well as picked. Both the typed and the
        // displayed text follow the dotted pattern of displayDateFormat.
        birthDateCombo.setEditable(true);
        birthDateCombo.setFormat(displayDateFormat);

        GroupLayout patientPanelLayout = new GroupLayout(patientPanel);
        patientPanel.setLayout(patientPanelLayout);
        // The id, name and sex rows share the left label column. In the sex row, a stretchable gap
        // of at least 176 pushes the birth date label and its 125-pixel combo toward the right
        // edge.
        patientPanelLayout.setHorizontalGroup(
            patientPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(patientPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(patientPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(patientPanelLayout.createSequentialGroup()
                        .addComponent(patientIdLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(patientIdField)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(generatePatientIdButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(patientPanelLayout.createSequentialGroup()
                        .addComponent(sexLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(maleRadio)
                        .addGap(18, 18, 18)
                        .addComponent(femaleRadio)
                        .addGap(18, 18, 18)
                        .addComponent(otherRadio)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 176, Short.MAX_VALUE)
                        .addComponent(birthDateLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(birthDateCombo, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE))
                    .addGroup(patientPanelLayout.createSequentialGroup()
                        .addComponent(patientNameLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(patientNameField)))
                .addContainerGap())
        );

        // Linking widths sizes all three labels to the widest one, so the fields after them start
        // at the same x position.
        patientPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {patientIdLabel, patientNameLabel, sexLabel});

        patientPanelLayout.setVerticalGroup(
            patientPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(patientPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(patientPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(patientNameLabel)
                    .addComponent(patientNameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(patientPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(patientPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(patientIdLabel)
                        .addComponent(patientIdField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(generatePatientIdButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(patientPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(patientPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(birthDateLabel)
                        .addComponent(birthDateCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(patientPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(sexLabel)
                        .addComponent(maleRadio)
                        .addComponent(femaleRadio)
                        .addComponent(otherRadio)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Vertical linking gives the generate button the same height as the two text fields, so
        // the id row does not look uneven.
        patientPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {generatePatientIdButton, patientIdField, patientNameField});

        studyPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("dicomization.studyData")));

        // The study UID, description and referring physician fields get a 64-character filter.
        // Study id and accession number, further down, get 16.
        studyUidLabel.setText(Messages.getPrimaryLogger().getString("study.uid"));

        ((AbstractDocument)studyUidField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));

        generateStudyUidButton.setText(Messages.getPrimaryLogger().getString("dicomization.generateNewUID"));
        generateStudyUidButton.setFocusPainted(false);
        generateStudyUidButton.setMargin(new java.awt.Insets(5, 8, 5, 8));
        generateStudyUidButton.setOpaque(true);
        generateStudyUidButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Same confirmation rule as the patient id button, with UidElement.generateUid as
                // the source of the new value.
                onGenerateStudyUid(evt);
            }
        });

        studyDescriptionLabel.setText(Messages.getPrimaryLogger().getString("study.descr"));

        ((AbstractDocument)studyDescriptionField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));

        studyDateLabel.setText(Messages.getPrimaryLogger().getString("study.date"));

        // Like the birth date combo, it is editable and uses the dotted display pattern.
        // validateFields converts its date back to the compact form.
        studyDateCombo.setEditable(true);
        studyDateCombo.setFormat(displayDateFormat);

        studyTimeLabel.setText(Messages.getPrimaryLogger().getString("study.time"));

        // The editor shows only the time part. The date part of the model value is kept but never
        // displayed or stored.
        javax.swing.JSpinner.DateEditor de = new javax.swing.JSpinner.DateEditor(studyTimeSpinner, "HH:mm:ss");
        studyTimeSpinner.setEditor(de);

        studyIdLabel.setText(Messages.getPrimaryLogger().getString("study.id"));

        ((AbstractDocument)studyIdField.getDocument()).setDocumentFilter(new LengthLimitFilter(16));

        accessionNumberLabel.setText(Messages.getPrimaryLogger().getString("study.accNum"));

        ((AbstractDocument)accessionNumberField.getDocument()).setDocumentFilter(new LengthLimitFilter(16));

        referringPhysicianLabel.setText(Messages.getPrimaryLogger().getString("study.refPhys"));

        ((AbstractDocument)referringPhysicianField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));

        // This listener runs only on user clicks. A setSelected call from code does not fire an
        // ActionEvent, so loadPreferences does not trigger onNewStudyPerImageToggled.
        newStudyPerImageCheckBox.setText(Messages.getPrimaryLogger().getString("dicomization.generateNewStudyForEachImage"));
        newStudyPerImageCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onNewStudyPerImageToggled(evt);
            }
        });

        GroupLayout studyPanelLayout = new GroupLayout(studyPanel);
        studyPanel.setLayout(studyPanelLayout);
        // In the study layout, the UID row holds the field and its button on one line with the
        // per-image checkbox under it, both indented by the shared label column. The date row
        // pushes the time label and spinner to the right.
        studyPanelLayout.setHorizontalGroup(
            studyPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(studyPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(studyPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(studyPanelLayout.createSequentialGroup()
                        .addComponent(studyDescriptionLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(studyDescriptionField))
                    .addGroup(GroupLayout.Alignment.TRAILING, studyPanelLayout.createSequentialGroup()
                        .addComponent(studyIdLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(studyIdField))
                    .addGroup(studyPanelLayout.createSequentialGroup()
                        .addComponent(accessionNumberLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(accessionNumberField))
                    .addGroup(studyPanelLayout.createSequentialGroup()
                        .addComponent(studyDateLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(studyDateCombo, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(studyTimeLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(studyTimeSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(studyPanelLayout.createSequentialGroup()
                        .addComponent(referringPhysicianLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(referringPhysicianField))
                    .addGroup(studyPanelLayout.createSequentialGroup()
                        .addComponent(studyUidLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(studyPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(studyPanelLayout.createSequentialGroup()
                                .addComponent(newStudyPerImageCheckBox)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addGroup(studyPanelLayout.createSequentialGroup()
                                .addComponent(studyUidField)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(generateStudyUidButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))))
                .addContainerGap())
        );

        // The six study labels share one width so their fields line up, and the date combo and
        // time spinner are linked to a common width as well.
        studyPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {accessionNumberLabel, referringPhysicianLabel, studyDateLabel, studyDescriptionLabel, studyIdLabel, studyUidLabel});

        studyPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {studyDateCombo, studyTimeSpinner});

        studyPanelLayout.setVerticalGroup(
            studyPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(studyPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(studyPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(studyPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(studyUidLabel)
                        .addComponent(studyUidField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(generateStudyUidButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(newStudyPerImageCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(studyPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(studyDescriptionLabel)
                    .addComponent(studyDescriptionField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(studyPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(studyDateLabel)
                    .addComponent(studyDateCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(studyTimeLabel)
                    .addComponent(studyTimeSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(studyPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(studyIdLabel)
                    .addComponent(studyIdField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(studyPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(accessionNumberLabel)
                    .addComponent(accessionNumberField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(studyPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(referringPhysicianLabel)
                    .addComponent(referringPhysicianField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Linking heights keeps the UID button, the text fields, the date combo and the time
        // spinner at one row height.
        studyPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {accessionNumberField, generateStudyUidButton, studyDateCombo, studyDescriptionField, studyIdField, studyUidField, studyTimeSpinner});

        seriesPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("dicomization.seriesData")));

        // The series section repeats the study pattern: UID field with a generate button and a
        // per-series checkbox, then description, institution and the two number spinners.
        seriesUidLabel.setText(Messages.getPrimaryLogger().getString("series.uid"));

        ((AbstractDocument)seriesUidField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));

        generateSeriesUidButton.setText(Messages.getPrimaryLogger().getString("dicomization.generateNewUID"));
        generateSeriesUidButton.setFocusPainted(false);
        generateSeriesUidButton.setMargin(new java.awt.Insets(5, 8, 5, 8));
        generateSeriesUidButton.setOpaque(true);
        generateSeriesUidButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onGenerateSeriesUid(evt);
            }
        });

        seriesDescriptionLabel.setText(Messages.getPrimaryLogger().getString("series.descr"));

        ((AbstractDocument)seriesDescriptionField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));

        seriesNumberLabel.setText(Messages.getPrimaryLogger().getString("series.number"));

        // Series numbers range from 1 to 999999 and start at 2000 until loadImages sets the first
        // image's value. The # pattern shows digits without grouping, so 12000 appears as 12000
        // rather than 12,000.
        seriesNumberSpinner.setModel(new javax.swing.SpinnerNumberModel(2000, 1, 999999, 1));
        javax.swing.JSpinner.NumberEditor numberEditor = new javax.swing.JSpinner.NumberEditor(seriesNumberSpinner, "#");
        seriesNumberSpinner.setEditor(numberEditor);

        institutionLabel.setText(Messages.getPrimaryLogger().getString("series.institName"));

        ((AbstractDocument)institutionField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));

        startInstanceNumberLabel.setText(Messages.getPrimaryLogger().getString("series.startInstanceNum"));

        // The instance number uses the same range and starts at 1. validateFields adds the image
        // index to it when the series is shared.
        startInstanceNumberSpinner.setModel(new javax.swing.SpinnerNumberModel(1, 1, 999999, 1));
        javax.swing.JSpinner.NumberEditor numberEditor1 = new javax.swing.JSpinner.NumberEditor(startInstanceNumberSpinner, "#");
        startInstanceNumberSpinner.setEditor(numberEditor1);

        // Runs onNewSeriesPerImageToggled on user clicks, which enables or disables only the
        // series UID controls.
        newSeriesPerImageCheckBox.setText(Messages.getPrimaryLogger().getString("dicomization.generateNewSeriesForEachImage"));
        newSeriesPerImageCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onNewSeriesPerImageToggled(evt);
            }
        });

        GroupLayout seriesPanelLayout = new GroupLayout(seriesPanel);
        seriesPanel.setLayout(seriesPanelLayout);
        seriesPanelLayout.setHorizontalGroup(
            seriesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(seriesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(seriesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(seriesPanelLayout.createSequentialGroup()
                        .addComponent(seriesDescriptionLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(seriesDescriptionField))
                    .addGroup(seriesPanelLayout.createSequentialGroup()
                        .addComponent(seriesNumberLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(seriesNumberSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(startInstanceNumberLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(startInstanceNumberSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(seriesPanelLayout.createSequentialGroup()
                        .addComponent(institutionLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(institutionField))
                    .addGroup(seriesPanelLayout.createSequentialGroup()
                        .addComponent(seriesUidLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(seriesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(seriesPanelLayout.createSequentialGroup()
                                .addComponent(newSeriesPerImageCheckBox)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addGroup(seriesPanelLayout.createSequentialGroup()
                                .addComponent(seriesUidField)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(generateSeriesUidButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))))
                .addContainerGap())
        );

        seriesPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {institutionLabel, seriesDescriptionLabel, seriesUidLabel, seriesNumberLabel});

        seriesPanelLayout.setVerticalGroup(
            seriesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(seriesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(seriesPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(seriesPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(seriesUidLabel)
                        .addComponent(seriesUidField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(generateSeriesUidButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(newSeriesPerImageCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(seriesPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(seriesDescriptionLabel)
                    .addComponent(seriesDescriptionField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(seriesPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(institutionLabel)
                    .addComponent(institutionField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(seriesPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(seriesNumberLabel)
                    .addComponent(seriesNumberSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(startInstanceNumberLabel)
                    .addComponent(startInstanceNumberSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        seriesPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {generateSeriesUidButton, institutionField, seriesDescriptionField, seriesUidField, seriesNumberSpinner, startInstanceNumberSpinner});

        // Cancel always records 1 and closes, whatever was edited; the images keep whatever
        // validateFields may already have written during an earlier failed OK.
        cancelButton.setText(Messages.getPrimaryLogger().getString("frame.generic.cancelCaption"));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCancel(evt);
            }
        });

        okButton.setText(Messages.getPrimaryLogger().getString("frame.generic.okCaption"));
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onOk(evt);
            }
        });

        // No listener is attached. Its state is only restored from preferences, saved back, and
        // passed to the listener in onOk.
        autoExportCheckBox.setText(Messages.getPrimaryLogger().getString("dicomization.autoExportToServer"));

        // The images panel sits on the left at its preferred width. The patient, study and series
        // panels and the auto-export checkbox stack on the right and take any extra width, and OK
        // and Cancel are right-aligned underneath.
        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, mainPanelLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(okButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton))
                    .addGroup(mainPanelLayout.createSequentialGroup()
                        .addComponent(imagesPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(mainPanelLayout.createSequentialGroup()
                                .addComponent(autoExportCheckBox)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addComponent(patientPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(studyPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(seriesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addContainerGap())
        );
        // Passing false makes the top parallel group non-resizable. Its height becomes the larger
        // of the stacked data panels and the images panel's preferred height, and the images
        // panel, allowed up to Short.MAX_VALUE, is stretched to match.
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(mainPanelLayout.createSequentialGroup()
                        .addComponent(patientPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(studyPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(seriesPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(imagesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(autoExportCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(okButton))
                .addContainerGap())
        );

        // Closing the window disposes it without touching result, so the caller sees the outcome
        // as not confirmed unless a successful OK already set 0.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(Messages.getPrimaryLogger().getString("dicomization.ofImages"));

        // A placeholder content-pane layout of 400 by 300. initDialog later replaces it with a
        // BorderLayout holding mainPanel, so this pack only sizes an empty pane.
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

	// sync checkbox with preferences
	private void loadPreferences() {
		// load events on new study
		ActionListener[] list = SwingUtils.removeActionListeners(newStudyPerImageCheckBox);
		// The listeners are detached around setSelected, and setSelected fires no ActionEvent
		// anyway, so the toggle handlers do not run while the saved state is restored. The series
		// box is restored after the study box, each from its own preference.
		newStudyPerImageCheckBox.setSelected(ViewerSettings.getInstance().getDcmAnonymPreferences().isNewStudyPerImage());
		SwingUtils.restoreActionListeners(newStudyPerImageCheckBox, list);
		
		// load events on new series
		list = SwingUtils.removeActionListeners(newSeriesPerImageCheckBox);
		newSeriesPerImageCheckBox.setSelected(ViewerSettings.getInstance().getDcmAnonymPreferences().isNewSeriesPerImage());
		SwingUtils.restoreActionListeners(newSeriesPerImageCheckBox, list);
		
		// load events on export to server
		autoExportCheckBox.setSelected(ViewerSettings.getInstance().getDcmAnonymPreferences().isAutoExportToServer());
	}
	
	/**
	 * Writes the three checkbox states back to the shared preferences object. The auto-export key
	 * is the same one PdfForm reads and writes, so a choice made in either form becomes the
	 * default of the other.
	 */
	private void savePreferences() {
		ViewerSettings.getInstance().getDcmAnonymPreferences().setNewStudyPerImage(newStudyPerImageCheckBox.isSelected());
		ViewerSettings.getInstance().getDcmAnonymPreferences().setNewSeriesPerImage(newSeriesPerImageCheckBox.isSelected());
		ViewerSettings.getInstance().getDcmAnonymPreferences().setAutoExportToServer(autoExportCheckBox.isSelected());		
	}

	/**
	 * An empty field, after trimming, is filled at once. Otherwise the yes/no dialog must return
	 * JOptionPane.YES_OPTION before StringUtils.nextUniqueId overwrites the id. The short-circuit
	 * || keeps the dialog from appearing when the field is empty.
	 */
	private void onGeneratePatientId(ActionEvent evt) {
		if (patientIdField.getText().trim().isEmpty() ||
			SwingUtils.showYesNoDialog(this, Messages.getPrimaryLogger().getString("dicomization.generateNewPatientIDWarning"), 
				Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
			// generate unique number
			patientIdField.setText(StringUtils.nextUniqueId());
		}
	}

	/**
	 * Same rule for the study UID: fill an empty field right away, ask before replacing existing
	 * text. The new value still has to pass UidElement.isVersionString in validateFields unless a
	 * new study per image is chosen.
	 */
	private void onGenerateStudyUid(ActionEvent evt) {
		if (studyUidField.getText().trim().isEmpty() ||
			SwingUtils.showYesNoDialog(this, Messages.getPrimaryLogger().getString("dicomization.generateNewStudyUIDWarning"), 
				Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
			// generate unique number
			studyUidField.setText(UidElement.generateUid());
		}
	}

	/**
	 * Same rule for the series UID. When the series UID controls are disabled by the per-image
	 * checkboxes, this button cannot be pressed.
	 */
	private void onGenerateSeriesUid(ActionEvent evt) {
		if (seriesUidField.getText().trim().isEmpty() ||
			SwingUtils.showYesNoDialog(this, Messages.getPrimaryLogger().getString("dicomization.generateNewSeriesUIDWarning"), 
				Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
			// generate unique number
			seriesUidField.setText(UidElement.generateUid());
		}
	}

	/**
	 * Setting result before dispose matters for a modal dialog: dispose ends setVisible(true) in
	 * the caller, which then reads getResult.
	 */
	private void onCancel(java.awt.event.ActionEvent evt) {
		result = 1;
		dispose();
	}

	/**
	 * Runs in this order: save preferences, rebuild images from the thumbnail order, report the
	 * export choice, then validate and copy. Only a successful validation sets result to 0 and
	 * closes; a failure keeps the dialog open for corrections, and the next OK repeats every step.
	 */
	private void onOk(java.awt.event.ActionEvent evt) {
		ArrayList<DraggableImageLabel> thumbnails = getThumbnails();

		// Preferences are saved before validation, so checkbox choices persist even when the form
		// is rejected and stays open.
		savePreferences();
		// links modified images
		for (int i=0; i<thumbnails.size(); i++) {
			// Image i becomes the data object of the i-th label in panel order, so if the labels
			// were reordered the list follows them. The precondition is that the list has at least
			// as many entries as there are labels, which holds when every label came from
			// loadImages.
			images.set(i, (DicomImage2)thumbnails.get(i).getData());
		}
		// The export choice reaches the listener before validation, and again on every retry after
		// a rejected OK.
		if (listener != null)
			listener.setExportToServer(autoExportCheckBox.isSelected());

		// validate fields
		ArrayList<String> errors = new ArrayList<String>();
		// On success, result becomes 0 and the dialog closes. On failure with captions, they are
		// listed one per line under the localized header in an error dialog. A false return with
		// no captions, as for an empty batch, shows nothing.
		if (validateFields(errors)) {
			result = 0;
			dispose();
		} else {
			if (!errors.isEmpty()) {
				String txt = Messages.getPrimaryLogger().getString("dicomization.invalidFieldsError");
				txt += "\n\n";
				for (String s : errors) {
					txt += s + "\n";
				}
				SwingUtils.showInfoDialog(this, txt + "\n", Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Only selected labels are changed. Each one flips its thumbnail and appends F_H through
	 * addLine on its DicomImage2, so repeated clicks append repeated entries in click order,
	 * alongside the thumbnail change.
	 */
	private void onFlipHorizontal(ActionEvent evt) {
		ArrayList<DraggableImageLabel> thumbnails = getThumbnails();
		for (int i=0; i<thumbnails.size(); i++) {
			if (thumbnails.get(i).isSelected()) {
				thumbnails.get(i).flipHorizontal();
				((DicomImage2)thumbnails.get(i).getData()).addLine("F_H");
			}
		}
	}

	/**
	 * Same as the horizontal flip, appending F_V for each selected label.
	 */
	private void onFlipVertical(ActionEvent evt) {
		ArrayList<DraggableImageLabel> thumbnails = getThumbnails();
		for (int i=0; i<thumbnails.size(); i++) {
			if (thumbnails.get(i).isSelected()) {
				thumbnails.get(i).flipVertical();
				((DicomImage2)thumbnails.get(i).getData()).addLine("F_V");
			}
		}
	}

	/**
	 * Rotates each selected thumbnail with rotateRight and appends R_90 to its image. Four clicks
	 * append four entries, even though the thumbnail is back where it started.
	 */
	private void onRotateClockwise(ActionEvent evt) {
		ArrayList<DraggableImageLabel> thumbnails = getThumbnails();
		for (int i=0; i<thumbnails.size(); i++) {
			if (thumbnails.get(i).isSelected()) {
				thumbnails.get(i).rotateRight();
				((DicomImage2)thumbnails.get(i).getData()).addLine("R_90");
			}
		}
	}

	/**
	 * Counterpart of the clockwise handler, using rotateLeft and appending R_270 for each selected
	 * label.
	 */
	private void onRotateCounterClockwise(ActionEvent evt) {
		ArrayList<DraggableImageLabel> thumbnails = getThumbnails();
		for (int i=0; i<thumbnails.size(); i++) {
			if (thumbnails.get(i).isSelected()) {
				thumbnails.get(i).rotateLeft();
				((DicomImage2)thumbnails.get(i).getData()).addLine("R_270");
			}
		}
	}

	/**
	 * Deselects every thumbnail without selecting any, so after a press on the panel the transform
	 * buttons do nothing until labels are selected again.
	 */
	private void onThumbnailsPressed(MouseEvent evt) {
		ArrayList<DraggableImageLabel> thumbnails = getThumbnails();
		for (int i=0; i<thumbnails.size(); i++) {
			thumbnails.get(i).setSelected(false);
		}
	}

	/**
	 * Trace: checking the study box disables the study UID controls, checks and disables the
	 * series box, and disables the series UID controls. Unchecking it re-enables the study UID
	 * controls and the series box, but the series box stays checked, so the series UID controls
	 * stay disabled.
	 */
	private void onNewStudyPerImageToggled(ActionEvent evt) {
		studyUidLabel.setEnabled(!newStudyPerImageCheckBox.isSelected());
		studyUidField.setEnabled(!newStudyPerImageCheckBox.isSelected());
		generateStudyUidButton.setEnabled(!newStudyPerImageCheckBox.isSelected());
		newSeriesPerImageCheckBox.setEnabled(!newStudyPerImageCheckBox.isSelected());
		if (newStudyPerImageCheckBox.isSelected()) {
			newSeriesPerImageCheckBox.setSelected(true);
		}

		// The series UID controls are recomputed here because the setSelected call above does not
		// fire the series checkbox's own handler.
		seriesUidLabel.setEnabled(!newSeriesPerImageCheckBox.isSelected() && !newStudyPerImageCheckBox.isSelected());
		seriesUidField.setEnabled(!newSeriesPerImageCheckBox.isSelected() && !newStudyPerImageCheckBox.isSelected());
		generateSeriesUidButton.setEnabled(!newSeriesPerImageCheckBox.isSelected() && !newStudyPerImageCheckBox.isSelected());
	}

	/**
	 * The series box is clickable only while the study box is unchecked, so this handler looks at
	 * the series box alone.
	 */
	private void onNewSeriesPerImageToggled(ActionEvent evt) {
		seriesUidLabel.setEnabled(!newSeriesPerImageCheckBox.isSelected());
		seriesUidField.setEnabled(!newSeriesPerImageCheckBox.isSelected());
		generateSeriesUidButton.setEnabled(!newSeriesPerImageCheckBox.isSelected());
	}

    /**
     * Widget references, all assigned in initComponents. None of them is created on the PDF path,
     * where the nested form holds its own set.
     */
    private javax.swing.JTextField accessionNumberField;
    private javax.swing.JLabel accessionNumberLabel;
    private javax.swing.JCheckBox autoExportCheckBox;
    private com.jidesoft.combobox.DateExComboBox birthDateCombo;
    private javax.swing.JLabel birthDateLabel;
    private javax.swing.JButton cancelButton;
    private javax.swing.JRadioButton femaleRadio;
    private javax.swing.JButton flipHorizontalButton;
    private javax.swing.JButton flipVerticalButton;
    private com.jidesoft.swing.JideButton generatePatientIdButton;
    private com.jidesoft.swing.JideButton generateSeriesUidButton;
    private com.jidesoft.swing.JideButton generateStudyUidButton;
    private javax.swing.JScrollPane imageScrollPane;
    private javax.swing.JPanel imagesPanel;
    private javax.swing.JTextField institutionField;
    private javax.swing.JLabel institutionLabel;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JRadioButton maleRadio;
    private javax.swing.JCheckBox newSeriesPerImageCheckBox;
    private javax.swing.JCheckBox newStudyPerImageCheckBox;
    private javax.swing.JButton okButton;
    private javax.swing.JRadioButton otherRadio;
    private javax.swing.JTextField patientIdField;
    private javax.swing.JTextField patientNameField;
    private javax.swing.JLabel patientIdLabel;
    private javax.swing.JLabel patientNameLabel;
    private javax.swing.JPanel patientPanel;
    private javax.swing.JTextField referringPhysicianField;
    private javax.swing.JLabel referringPhysicianLabel;
    private javax.swing.JButton rotateClockwiseButton;
    private javax.swing.JButton rotateCounterClockwiseButton;
    private javax.swing.JPanel seriesPanel;
    private javax.swing.JTextField seriesDescriptionField;
    private javax.swing.JLabel seriesDescriptionLabel;
    private javax.swing.JTextField seriesUidField;
    private javax.swing.JLabel seriesUidLabel;
    private javax.swing.JLabel seriesNumberLabel;
    private javax.swing.JSpinner seriesNumberSpinner;
    private javax.swing.JLabel sexLabel;
    private javax.swing.ButtonGroup sexGroup;
    private javax.swing.JLabel startInstanceNumberLabel;
    private javax.swing.JSpinner startInstanceNumberSpinner;
    private javax.swing.JTextField studyDescriptionField;
    private javax.swing.JLabel studyDescriptionLabel;
    private com.jidesoft.combobox.DateExComboBox studyDateCombo;
    private javax.swing.JLabel studyDateLabel;
    private javax.swing.JTextField studyIdField;
    private javax.swing.JLabel studyIdLabel;
    private javax.swing.JPanel studyPanel;
    private javax.swing.JLabel studyTimeLabel;
    private javax.swing.JSpinner studyTimeSpinner;
    private javax.swing.JTextField studyUidField;
    private javax.swing.JLabel studyUidLabel;
    private javax.swing.JPanel thumbnailPanel;

    /**
     * Form for a batch of EncapsulatedPdf records, with the same patient, study and series fields
     * as the image form plus a report checkbox, and without transform buttons. The constructor
     * builds the widgets, layout and preferences. The caller then runs fillForm, shows the form
     * and reads getResult, usually through the outer dialog's delegating methods.
     */
    static class PdfForm extends JDialog {

        /**
         * The records edited in place: checkFields writes the form into each of them, and onOk
         * reorders the list to match the thumbnail panel.
         */
        private ArrayList<EncapsulatedPdf> records;
        /**
         * 0 after a successful OK, 1 otherwise; it starts at 1 and is reset to 1 by cancel.
         */
        private int result = 1;
        /**
         * The same four patterns as the outer dialog: compact date for the record data, dotted
         * date for the combos and for DateValue output, compact time for storage, and colon time
         * for parsing TimeElement output.
         */
        private final DateFormat dicomDateFormat = new SimpleDateFormat("yyyyMMdd");
        private final DateFormat dottedDateFormat = new SimpleDateFormat("yyyy.MM.dd");
        private final DateFormat hhmmssFormat = new SimpleDateFormat("HHmmss");
        private final DateFormat colonTimeFormat = new SimpleDateFormat("HH:mm:ss");
        /**
         * Receives only the auto-export choice in onOk; a null value skips that call.
         */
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
        /**
         * The only field with no counterpart in the image form. checkFields stores report or an
         * empty string as each record's report type.
         */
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
    
        /**
         * Read by the outer dialog's getResult; meaningful once a modal setVisible(true) has
         * returned.
         */
        public int getResult() { return result; }

        /**
         * Returns the DraggableFileLabel children of thumbnailContainer in component order. onOk
         * uses that order to reorder records, and onThumbnailsPressed uses it to clear selection.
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
         * Seeds the fields from the first record and adds one thumbnail per record. A null or
         * empty list returns before pack, so the form keeps the size from buildLayout.
         */
        public void fillForm()
        {
            if(records == null || records.isEmpty())
                return; // nothing to do
        
            for(int k=0; k<records.size(); k++)
            {
                EncapsulatedPdf rec = records.get(k);
            
                // Only the first record's values reach the fields; the others just get a thumbnail
                // and receive the form's values in checkFields.
                if(k == 0)
                {
                    patientNameField.setText(rec.getPatientName());
                    patientIdField.setText(rec.getPatientId());

                    sexButtonGroup.clearSelection();

                    // Any sex other than M or F, ignoring case, selects the third radio, which
                    // checkFields stores as O.
                    if(rec.getPatientSex().equalsIgnoreCase("M"))
                        this.maleRadio.setSelected(true);
                    else if(rec.getPatientSex().equalsIgnoreCase("F"))
                        this.femaleRadio.setSelected(true);
                    else
                        this.otherSexRadio.setSelected(true);
                
                    Date cdate = null;
                    // The birth date is parsed with the compact pattern; empty or unparsable text
                    // leaves the combo without a date, later stored as an empty string.
                    if(rec.getPatientBirthDate() != null && !rec.getPatientBirthDate().isEmpty())
                    {
                        try {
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
                    // The study date passes through DateValue.formatDate and the dotted pattern;
                    // if that text does not parse, the combo is cleared.
                    if(rec.getStudyDate() != null && !rec.getStudyDate().isEmpty())
                    {
                        try {
                            String formatted = DateValue.formatDate(rec.getStudyDate(), 0);
                            cdate = dottedDateFormat.parse(formatted);
                            studyDateCombo.setDate(cdate);
                        } catch (Exception ex) {
                            studyDateCombo.setDate(null);
                        }
                    }
                    else
                        studyDateCombo.setDate(null);
                
                    // An empty or unparsable time leaves the spinner at its construction-time
                    // value, which is then what checkFields stores.
                    if(rec.getStudyTime() != null && !rec.getStudyTime().isEmpty())
                    {
                        try {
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

                    // Non-numeric series and instance numbers fall back to 30000 and 1, with only
                    // a printed stack trace.
                    try
                    {
                        Integer created = Integer.valueOf(rec.getSeriesNumber());
                        seriesNumberSpinner.setValue(created);
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                        seriesNumberSpinner.setValue(new Integer(30000));
                    }
                
                    try
                    {
                        Integer created = Integer.valueOf(rec.getInstanceNumber());
                        startInstanceSpinner.setValue(created);
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                        startInstanceSpinner.setValue(new Integer(1));
                    }
                }
            
                // Thumbnails are square and at least 120 pixels on a side: a configured size of 80
                // becomes 120, while 200 stays 200. The size is read again for every record,
                // though the same value is expected each time.
                int thumbSize = Math.max(120, ClientSettings.getInstance().getThumbnailsSize());
            
                // The label is built from the record's file path, and updateIcon runs after
                // setPreferredSize. Keep that order if icon rendering depends on the label's size.
                // The record is attached as data for onOk.
                DraggableFileLabel frame = new DraggableFileLabel(new File(rec.getFilePath()));
                frame.setPreferredSize(new Dimension(thumbSize, thumbSize));
                frame.updateIcon();
                frame.setData(rec);
                // Every thumbnail starts selected. No action in this form reads the selection, but
                // a press on the container clears it.
                frame.setSelected(true);
                thumbnailContainer.add(frame);
                // Revalidating after each add lets the scroll pane recompute the column's height.
                thumbnailScrollPane.revalidate();
            }
        
            pack();
        }
    
        /**
         * Adds the caption of each invalid field and returns true only when none was added. Like
         * validateFields, it writes the form into every record whatever the checks found. A null
         * or empty record list returns false with no caption.
         */
        public boolean checkFields(ArrayList<String> invalidFieldCaptions)
        {
            if(records == null || records.isEmpty())
                return false;
        
            String patientId            = patientIdField.getText().trim();
            String patientName          = patientNameField.getText().trim();
            String studyUid             = studyUidField.getText().trim();
            String seriesUid            = seriesUidField.getText().trim();
            String studyDescr           = studyDescrField.getText().trim();
            String seriesDescr          = seriesDescrField.getText().trim();
        
        
            if(patientId.isEmpty()) {
                invalidFieldCaptions.add(Messages.getPrimaryLogger().getString("patient.id"));
            }
            if(patientName.isEmpty()) {
                invalidFieldCaptions.add(Messages.getPrimaryLogger().getString("patient.name"));
            }
            if(studyDescr.isEmpty()) {
                invalidFieldCaptions.add(Messages.getPrimaryLogger().getString("study.descr"));
            }
            if(seriesDescr.isEmpty())
            {
                invalidFieldCaptions.add(Messages.getPrimaryLogger().getString("series.descr"));
            }
        
            // The study UID is checked only when it is shared. With a new study per document, each
            // record gets a generated UID below.
            if(!newStudyPerDocCheckBox.isSelected() && !UidElement.isVersionString(studyUid)) {
                invalidFieldCaptions.add(Messages.getPrimaryLogger().getString("study.uid"));
            }
        
            if(!newSeriesPerDocCheckBox.isSelected() && !UidElement.isVersionString(seriesUid)) {
                invalidFieldCaptions.add(Messages.getPrimaryLogger().getString("series.uid"));
            }
        
            // Every record gets the same patient, study and series values. UIDs and the series or
            // instance number vary per record according to the two per-document checkboxes, and
            // the report type follows reportCheckBox.
            for(int i=0; i<records.size(); i++)
            {
                EncapsulatedPdf cur = records.get(i);
            
                cur.setPatientId(patientId);
                cur.setPatientName(patientName);
                if(maleRadio.isSelected()) cur.setPatientSex("M");
                else if(femaleRadio.isSelected()) cur.setPatientSex("F");
                else cur.setPatientSex("O");
            
                Date cdate = birthDateCombo.getDate();
                if(cdate != null)
                    cur.setPatientBirthDate(dicomDateFormat.format(cdate));
                else
                    cur.setPatientBirthDate("");
            
                // if generate a new study, generate a new UID for each document in order to result in differentiate studies
                if(newStudyPerDocCheckBox.isSelected()) {
                    cur.setStudyUid(UidElement.generateUid());
                }
                else
                    cur.setStudyUid(studyUid);
            
                // Study fields are stored as typed, without the trimming used for the checks
                // above.
                cur.setStudyDescription(studyDescrField.getText());
                cur.setStudyId(studyIdField.getText());
                cur.setAccessionNumber(accessionNumberField.getText());
                cur.setReferringPhysicianName(referringPhysicianField.getText());
            
                cdate = studyDateCombo.getDate();
                if(cdate != null)
                    cur.setStudyDate(dicomDateFormat.format(cdate));
                else
                    cur.setStudyDate("");
            
                // Only the time of day is written, as six digits through the HHmmss pattern.
                cdate = (Date)studyTimeSpinner.getValue();
                if(cdate != null)
                    cur.setStudyTime(hhmmssFormat.format(cdate));
                else
                    cur.setStudyTime("");
            
                // A null spinner value ends the method with false and no caption, leaving later
                // records as they were.
                Integer seriesNum = (Integer)seriesNumberSpinner.getValue();
                if(seriesNum == null)
                    return false;
            
                Integer startInstanceNum = (Integer)startInstanceSpinner.getValue();
                if(startInstanceNum == null)
                    return false;
            
                // New series per document: records 0, 1 and 2 with series 2000 and start 3 get
                // series 2000, 2001 and 2002, each with instance 3. The parentheses add before
                // converting to text.
                if(newSeriesPerDocCheckBox.isSelected())
                {
                    cur.setSeriesUid(UidElement.generateUid());
                    cur.setSeriesNumber((seriesNum.intValue() + i) + "");
                    cur.setInstanceNumber("" + startInstanceNum);
                }
                else
                {
                    // Shared series: series 2000 for all, and instances 3, 4 and 5 for the same
                    // three records.
                    cur.setSeriesUid(seriesUid);
                    cur.setSeriesNumber(seriesNum.toString());
                    cur.setInstanceNumber("" + (startInstanceNum.intValue() + i));
                }
            
                cur.setSeriesDescription(seriesDescrField.getText());
                cur.setInstitutionName(institutionNameField.getText());
            
                // The report type is written for every record, so unchecking the box clears any
                // type the records already had.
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
         * Same construction order as the image dialog: widgets first, then buildLayout, which
         * needs contentPanel, then loadPreferences, which needs the checkboxes.
         */
        PdfForm(java.awt.Frame parent, boolean modal, ArrayList<EncapsulatedPdf> rec, PdfDicomizer pdicomizer) {
            super(parent, modal);
            records = rec;
            resultListener = pdicomizer;
            initComponents();
            buildLayout();
            loadPreferences();
        }

        /**
         * Replaces the placeholder content-pane layout from initComponents with a BorderLayout
         * holding contentPanel, packs, then centres the form at its final size.
         */
        public final void buildLayout()
        {
            setLayout(new BorderLayout());
            add(contentPanel, BorderLayout.CENTER);
            pack();
            SwingUtils.centerDialog(this);
        }
    
        /**
         * Mirrors the image form's initComponents, with different field names, a per-document
         * wording on the checkboxes, a report checkbox, and no transform buttons.
         */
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
            // Starts the time at the current moment, without bounds, stepping by hour of day. This
            // becomes the stored study time when fillForm finds none it can parse.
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

            thumbnailsSectionPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("dicomization.imagesToImport")));

            thumbnailScrollPane.setBackground(Color.black);
            thumbnailScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            thumbnailScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

            thumbnailContainer.setBackground(Color.black);
            // A press on the container deselects all thumbnails through onThumbnailsPressed.
            thumbnailContainer.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent evt) {
                    onThumbnailsPressed(evt);
                }
            });

            // This GroupLayout only states a preferred 131 by 535 size. The ColumnLayout set just
            // below replaces it before any label is added.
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
            // Same ColumnLayout values as the image dialog, so both forms arrange their thumbnail
            // columns alike.
            ColumnLayout columnLayout = new ColumnLayout();
            columnLayout.setOrientation(1);
            columnLayout.setVerticalAlignment(0);
            columnLayout.setHorizontalAlignment(0);
            columnLayout.setGap(5);

            thumbnailContainer.setLayout(columnLayout);
            thumbnailScrollPane.revalidate();

            // This section holds only the scroll pane, which fills it in both directions.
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

            patientDataPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("dicomization.patientData")));

            // The patient name and id fields get a 64-character LengthLimitFilter, installed
            // through the AbstractDocument cast as in the image form.
            patientNameLabel.setText(Messages.getPrimaryLogger().getString("patient.name"));

            ((AbstractDocument)patientNameField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));

            patientIdLabel.setText(Messages.getPrimaryLogger().getString("patient.id"));
 
            ((AbstractDocument)patientIdField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));        

            // Asks for confirmation only when an id is already present; see onGeneratePatientId.
            generatePatientIdButton.setText(Messages.getPrimaryLogger().getString("dicomization.generateNewPatientID"));
            generatePatientIdButton.setFocusPainted(false);
            generatePatientIdButton.setMargin(new Insets(5, 8, 5, 8));
            generatePatientIdButton.setOpaque(true);
            generatePatientIdButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    onGeneratePatientId(evt);
                }
            });

            sexLabel.setText(Messages.getPrimaryLogger().getString("patient.sex"));

            sexButtonGroup.add(maleRadio);
            maleRadio.setText(Messages.getPrimaryLogger().getString("patient.sex.m"));

            sexButtonGroup.add(femaleRadio);
            femaleRadio.setText(Messages.getPrimaryLogger().getString("patient.sex.f"));

            sexButtonGroup.add(otherSexRadio);
            otherSexRadio.setText(Messages.getPrimaryLogger().getString("patient.sex.o"));

            birthDateLabel.setText(Messages.getPrimaryLogger().getString("patient.birthdate"));

            // Editable, so a date can be typed in the dotted pattern as well as picked.
            birthDateCombo.setEditable(true);
            birthDateCombo.setFormat(dottedDateFormat);

            GroupLayout patientDataPanelLayout = new GroupLayout(patientDataPanel);
            patientDataPanel.setLayout(patientDataPanelLayout);
            // Same arrangement as the image form's patient panel: label column on the left, and in
            // the sex row a stretchable gap of at least 176 before the 125-pixel birth date combo.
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

            // The three labels share one width so the fields align.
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

            // The generate button matches the height of the two text fields.
            patientDataPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {generatePatientIdButton, patientIdField, patientNameField});

            studyDataPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("dicomization.studyData")));

            studyUidLabel.setText(Messages.getPrimaryLogger().getString("study.uid"));

            ((AbstractDocument)studyUidField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));
        
            generateStudyUidButton.setText(Messages.getPrimaryLogger().getString("dicomization.generateNewUID"));
            generateStudyUidButton.setFocusPainted(false);
            generateStudyUidButton.setMargin(new Insets(5, 8, 5, 8));
            generateStudyUidButton.setOpaque(true);
            generateStudyUidButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    onGenerateStudyUid(evt);
                }
            });

            studyDescrLabel.setText(Messages.getPrimaryLogger().getString("study.descr"));

            ((AbstractDocument)studyDescrField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));             
        
            studyDateLabel.setText(Messages.getPrimaryLogger().getString("study.date"));

            studyDateCombo.setEditable(true);
            studyDateCombo.setFormat(dottedDateFormat);

            studyTimeLabel.setText(Messages.getPrimaryLogger().getString("study.time"));

            // Shows only hours, minutes and seconds; the date part of the spinner value is never
            // displayed.
            JSpinner.DateEditor de = new JSpinner.DateEditor(studyTimeSpinner, "HH:mm:ss");
            studyTimeSpinner.setEditor(de);

            // Study id and accession number get a 16-character filter; the other study text fields
            // get 64.
            studyIdLabel.setText(Messages.getPrimaryLogger().getString("study.id"));

            ((AbstractDocument)studyIdField.getDocument()).setDocumentFilter(new LengthLimitFilter(16));        
        
            accessionNumberLabel.setText(Messages.getPrimaryLogger().getString("study.accNum"));

            ((AbstractDocument)accessionNumberField.getDocument()).setDocumentFilter(new LengthLimitFilter(16));        
        
            referringPhysicianLabel.setText(Messages.getPrimaryLogger().getString("study.refPhys"));

            ((AbstractDocument)referringPhysicianField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));                
        
            // User clicks run onNewStudyToggled; setSelected from loadPreferences does not fire
            // this listener.
            newStudyPerDocCheckBox.setText(Messages.getPrimaryLogger().getString("dicomization.generateNewStudyForEachDoc"));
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

            // The six study labels share a width, and the date combo and time spinner share
            // another.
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

            // One common row height for the study fields, the UID button and the time controls.
            studyDataPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {accessionNumberField, generateStudyUidButton, studyDateCombo, studyDescrField, studyIdField, studyUidField, studyTimeSpinner});

            seriesDataPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("dicomization.seriesData")));

            seriesUidLabel.setText(Messages.getPrimaryLogger().getString("series.uid"));

            ((AbstractDocument)seriesUidField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));           
        
            generateSeriesUidButton.setText(Messages.getPrimaryLogger().getString("dicomization.generateNewUID"));
            generateSeriesUidButton.setFocusPainted(false);
            generateSeriesUidButton.setMargin(new Insets(5, 8, 5, 8));
            generateSeriesUidButton.setOpaque(true);
            generateSeriesUidButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    onGenerateSeriesUid(evt);
                }
            });

            seriesDescrLabel.setText(Messages.getPrimaryLogger().getString("series.descr"));

            ((AbstractDocument)seriesDescrField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));                  
        
            seriesNumberLabel.setText(Messages.getPrimaryLogger().getString("series.number"));

            // Range 1 to 999999, default 2000 until fillForm sets the first record's value. The #
            // pattern drops grouping separators.
            seriesNumberSpinner.setModel(new SpinnerNumberModel(2000, 1, 999999, 1));
            JSpinner.NumberEditor nde = new JSpinner.NumberEditor(seriesNumberSpinner, "#");
            seriesNumberSpinner.setEditor(nde);

            institutionNameLabel.setText(Messages.getPrimaryLogger().getString("series.institName"));

            ((AbstractDocument)institutionNameField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));                  
        
            startInstanceLabel.setText(Messages.getPrimaryLogger().getString("series.startInstanceNum"));

            // Starting instance number, default 1. For a shared series, checkFields adds the
            // record index to it.
            startInstanceSpinner.setModel(new SpinnerNumberModel(1, 1, 999999, 1));
            JSpinner.NumberEditor ide = new JSpinner.NumberEditor(startInstanceSpinner, "#");
            startInstanceSpinner.setEditor(ide);

            // Runs onNewSeriesToggled on user clicks. That handler touches only the series UID
            // controls.
            newSeriesPerDocCheckBox.setText(Messages.getPrimaryLogger().getString("dicomization.generateNewSeriesForEachDoc"));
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

            // One common row height for the series fields, spinners and UID button.
            seriesDataPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {generateSeriesUidButton, institutionNameField, seriesDescrField, seriesUidField, seriesNumberSpinner, startInstanceSpinner});

            cancelButton.setText(Messages.getPrimaryLogger().getString("frame.generic.cancelCaption"));
            cancelButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    onCancel(evt);
                }
            });

            okButton.setText(Messages.getPrimaryLogger().getString("frame.generic.okCaption"));
            okButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    onOk(evt);
                }
            });

            // No listener is attached. Its state is restored from and saved to preferences, and
            // read by checkFields for every record.
            reportCheckBox.setText(Messages.getPrimaryLogger().getString("dicomization.ofPdf.isReport"));

            autoExportCheckBox.setText(Messages.getPrimaryLogger().getString("dicomization.autoExportToServer"));

            GroupLayout contentPanelLayout = new GroupLayout(contentPanel);
            contentPanel.setLayout(contentPanelLayout);
            // The thumbnail section is on the left; the data panels stack on the right with the
            // auto-export and report checkboxes stacked below them, and OK and Cancel are
            // right-aligned at the bottom.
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
            // The non-resizable top group stretches the thumbnail section to the height of the
            // stacked data panels. The report checkbox sits above the auto-export checkbox.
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

            // Closing the window disposes it without changing result, so the caller sees the
            // outcome as not confirmed unless an OK succeeded.
            setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
            setTitle(Messages.getPrimaryLogger().getString("dicomization.ofPdf"));

            // A 400 by 300 placeholder; buildLayout later swaps in a BorderLayout with
            // contentPanel.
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
    
        private void loadPreferences()
        {
            // listeners are detached so that restoring the saved state does not fire the toggle handlers
            ActionListener[] listeners = SwingUtils.removeActionListeners(newStudyPerDocCheckBox);
            newStudyPerDocCheckBox.setSelected(ViewerSettings.getInstance().getDcmAnonymPreferences().isNewStudyForEachDoc());
            SwingUtils.restoreActionListeners(newStudyPerDocCheckBox, listeners);
        
            listeners = SwingUtils.removeActionListeners(newSeriesPerDocCheckBox);
            newSeriesPerDocCheckBox.setSelected(ViewerSettings.getInstance().getDcmAnonymPreferences().isNewSeriesForEachDoc());
            SwingUtils.restoreActionListeners(newSeriesPerDocCheckBox, listeners);
        
            // These two checkboxes have no listeners, so they are set directly.
            reportCheckBox.setSelected(ViewerSettings.getInstance().getDcmAnonymPreferences().isPdfReport());
            autoExportCheckBox.setSelected(ViewerSettings.getInstance().getDcmAnonymPreferences().isAutoExportToServer());
        }
    
        /**
         * Saved on every OK press, before validation. The auto-export key is shared with the image
         * dialog, so the last form confirmed sets the default for both.
         */
        private void savePreferences()
        {
            ViewerSettings.getInstance().getDcmAnonymPreferences().setNewStudyForEachDoc(newStudyPerDocCheckBox.isSelected());
            ViewerSettings.getInstance().getDcmAnonymPreferences().setNewSeriesForEachDoc(newSeriesPerDocCheckBox.isSelected());
            ViewerSettings.getInstance().getDcmAnonymPreferences().setPdfReport(reportCheckBox.isSelected());
            ViewerSettings.getInstance().getDcmAnonymPreferences().setAutoExportToServer(autoExportCheckBox.isSelected());
        }
    
        /**
         * A filled field needs confirmation: the answer is compared with 0, the value of
         * JOptionPane.YES_OPTION, and any other return keeps the current id. An empty field, after
         * trimming, is filled without asking.
         */
        private void onGeneratePatientId(ActionEvent evt) {

            boolean modifyField = true;

            if (!patientIdField.getText().trim().isEmpty()) {
                int confirm = SwingUtils.showYesNoDialog(this,
                        Messages.getPrimaryLogger().getString("dicomization.generateNewPatientIDWarning"),
                        Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),
                        JOptionPane.YES_NO_OPTION);

                if (confirm != 0) {
                    modifyField = false;
                }
            }

            if (modifyField) {
                patientIdField.setText(StringUtils.nextUniqueId());
            }
        }

        /**
         * Same rule for the study UID, with UidElement.generateUid supplying the value.
         */
        private void onGenerateStudyUid(ActionEvent evt) {

            boolean modifyField = true;

            if (!studyUidField.getText().trim().isEmpty()) {
                int confirm = SwingUtils.showYesNoDialog(this,
                        Messages.getPrimaryLogger().getString("dicomization.generateNewStudyUIDWarning"),
                        Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),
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
         * Same rule for the series UID.
         */
        private void onGenerateSeriesUid(ActionEvent evt) {

            boolean modifyField = true;

            if (!seriesUidField.getText().trim().isEmpty()) {
                int confirm = SwingUtils.showYesNoDialog(this,
                        Messages.getPrimaryLogger().getString("dicomization.generateNewSeriesUIDWarning"),
                        Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),
                        JOptionPane.YES_NO_OPTION);

                if (confirm != 0) {
                    modifyField = false;
                }
            }

            if (modifyField) {
                seriesUidField.setText(UidElement.generateUid());
            }
        }

        /**
         * Records 1 and closes. For a modal form, dispose lets the caller's setVisible(true)
         * return.
         */
        private void onCancel(ActionEvent evt) {
            result = 1;
            dispose();
        }

        /**
         * Order: save preferences, reorder records from the thumbnails, report the export choice,
         * then check and copy the fields. Only a successful check records 0 and closes; otherwise
         * the form stays open and the next OK repeats every step.
         */
        private void onOk(ActionEvent evt) {
            ArrayList<DraggableFileLabel> thumbs = getThumbnails();

            savePreferences();
            // Record i becomes the data of the i-th thumbnail in panel order. The precondition is
            // that records has at least as many entries as there are thumbnails, which fillForm
            // ensures by adding one label per record.
            for (int i = 0; i < thumbs.size(); i++) {
                records.set(i, (EncapsulatedPdf) thumbs.get(i).getData());
            }

            if (resultListener != null) {
                resultListener.setExportToServer(autoExportCheckBox.isSelected());
            }

            ArrayList<String> invalidFieldCaptions = new ArrayList<String>();
            // A false return with no captions, as for an empty list or a null spinner value, shows
            // nothing and leaves the form open.
            if (!checkFields(invalidFieldCaptions)) {
                if (!invalidFieldCaptions.isEmpty()) {
                    String errMsg = Messages.getPrimaryLogger().getString("dicomization.invalidFieldsError");

                    String invalidFields = errMsg + "\n\n";
                    for (String invalidField : invalidFieldCaptions) {
                        invalidFields = invalidFields + invalidField + "\n";
                    }

                    SwingUtils.showInfoDialog(this,
                            invalidFields + "\n",
                            Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
                            JOptionPane.ERROR_MESSAGE);
                }
            } else {
                // Result is set before dispose so the value is in place when the caller's
                // setVisible(true) returns.
                result = 0;
                dispose();
            }
        }

        /**
         * Clears selection on every thumbnail. No handler in this form reads the selection
         * afterwards.
         */
        private void onThumbnailsPressed(MouseEvent evt) {
            ArrayList<DraggableFileLabel> thumbs = getThumbnails();

            for (int i = 0; i < thumbs.size(); i++) {
                thumbs.get(i).setSelected(false);
            }
        }

        /**
         * Checking the study box disables the study UID controls, checks and disables the series
         * box, and disables the series UID controls. Unchecking re-enables the study controls and
         * the series box, which stays checked, so the series UID controls stay disabled until it
         * is cleared.
         */
        private void onNewStudyToggled(ActionEvent evt) {

            studyUidLabel.setEnabled(!newStudyPerDocCheckBox.isSelected());
            studyUidField.setEnabled(!newStudyPerDocCheckBox.isSelected());
            generateStudyUidButton.setEnabled(!newStudyPerDocCheckBox.isSelected());

            newSeriesPerDocCheckBox.setEnabled(!newStudyPerDocCheckBox.isSelected());
            if (newStudyPerDocCheckBox.isSelected()) {
                newSeriesPerDocCheckBox.setSelected(true);
            }

            seriesUidLabel.setEnabled(!newSeriesPerDocCheckBox.isSelected() && !newStudyPerDocCheckBox.isSelected());
            seriesUidField.setEnabled(!newSeriesPerDocCheckBox.isSelected() && !newStudyPerDocCheckBox.isSelected());
            generateSeriesUidButton.setEnabled(!newSeriesPerDocCheckBox.isSelected() && !newStudyPerDocCheckBox.isSelected());
        }

        /**
         * Reachable only while the series box is enabled, i.e. while the study box is unchecked,
         * so only the series box state matters here.
         */
        private void onNewSeriesToggled(ActionEvent evt) {
            seriesUidLabel.setEnabled(!newSeriesPerDocCheckBox.isSelected());
            seriesUidField.setEnabled(!newSeriesPerDocCheckBox.isSelected());
            generateSeriesUidButton.setEnabled(!newSeriesPerDocCheckBox.isSelected());
        }
    }
}
