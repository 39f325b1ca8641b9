package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.frames.ProgressDialog;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * JPG page of the export dialog: which images, crop, quality and DPI; saves them into
 * ViewerSettings and starts the JPEG export.
 */
public class ExportPanel2 extends ViewerPanel {

	// The selection ids, in the order of the radio buttons; they match the other export pages.
	private static final String[] SELECTIONS = {"SelImage", "SelSeries", "KeyImages", "AllImages", "CurImgSS", "AllImgsSS", "CurSeSS", "CurScreenSS"};
	/**
	 * This array must match SELECTIONS in length and order, because the same index picks the id
	 * and its caption.
	 */
	private static final String[] CAPTIONS = {"export.curImageCaption", "export.curSeriesCaption", "export.keyImagesCaption", "export.allImagesCaption", "export.curImgSSCaption", "export.allImgsSSCaption", "export.curSeSSCaption", "export.curScreenSSCaption"};

	private JRadioButton[] selectionButtons = new JRadioButton[SELECTIONS.length];
	private JCheckBox cropCheckBox;
	private JSlider qualitySlider;
	private JLabel qualityValueLabel;
	private JTextField resolutionField;
	private JButton exportButton;
	/**
	 * This is the next free grid row. Each addRow advances it, and the filler takes the row after
	 * the last one.
	 */
	private int row = 0;

	public ExportPanel2(final ImageViewer iv, final ExportFormatDialog dialog) {
		super(iv, dialog);
	}

	@Override
	public void initialize() {
		buildUI();
		// Must follow buildUI, which creates the check box. It applies the restored selection.
		updateCropEnabled();
		super.initialize();
	}

	private void setExportEnabled(final boolean enabled) {
		SwingUtils.runOnEventThread(new Runnable() {
			public void run() {
				exportButton.setEnabled(enabled);
			}
		}, false);
	}

	// Cropping is offered only for the current image or the current series.
	private void updateCropEnabled() {
		// Indices 0 and 1 are SelImage and SelSeries. Clearing the box when it is disabled keeps a
		// hidden crop from being exported.
		cropCheckBox.setEnabled(selectionButtons[0].isSelected() || selectionButtons[1].isSelected());
		if (!cropCheckBox.isEnabled())
			cropCheckBox.setSelected(false);
	}

	private void buildUI() {
		setLayout(new GridBagLayout());
		ButtonGroup group = new ButtonGroup();
		ActionListener selectionListener = new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				updateCropEnabled();
			}
		};

		addRow(boldLabel("export.expImagesLabel"), null);
		for (int i = 0; i < SELECTIONS.length; i++) {
			selectionButtons[i] = new JRadioButton(Messages.getPrimaryLogger().getMessage(CAPTIONS[i]));
			selectionButtons[i].setMargin(new Insets(0, 2, 0, 2));
			// The stored id is matched ignoring case. An unknown id selects nothing, and the first
			// button is then used.
			selectionButtons[i].setSelected(ViewerSettings.getInstance().jpgExportSelection.equalsIgnoreCase(SELECTIONS[i]));
			selectionButtons[i].addActionListener(selectionListener);
			group.add(selectionButtons[i]);
			addRow(selectionButtons[i], null);
		}
		if (group.getSelection() == null)
			selectionButtons[0].setSelected(true);
		cropCheckBox = new JCheckBox(Messages.getPrimaryLogger().getMessage("export.cropToVisibleCaption"));
		addRow(cropCheckBox, null);

		addRow(boldLabel("export.qualityLabel"), null);
		// The stored quality must lie between 0 and 100, or the slider model rejects it.
		qualitySlider = new JSlider(0, 100, ViewerSettings.getInstance().jpgExportQuality);
		qualitySlider.setMajorTickSpacing(25);
		qualitySlider.setMinorTickSpacing(5);
		qualityValueLabel = new JLabel("" + ViewerSettings.getInstance().jpgExportQuality);
		qualitySlider.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				qualityValueLabel.setText("" + qualitySlider.getValue());
			}
		});
		addRow(qualitySlider, qualityValueLabel);

		addRow(boldLabel("export.resolutionLabel"), null);
		resolutionField = new JTextField("" + ViewerSettings.getInstance().jpgExportDpi, 6);
		addRow(resolutionField, new JLabel("DPI"));

		exportButton = new JButton(Messages.getPrimaryLogger().getMessage("export.asJPG"));
		exportButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				export();
			}
		});
		addRow(exportButton, null);
		GridBagConstraints filler = new GridBagConstraints();
		filler.gridy = row;
		filler.weighty = 1;
		add(new JLabel(), filler);
	}

	private JLabel boldLabel(String key) {
		JLabel label = new JLabel(Messages.getPrimaryLogger().getMessage(key));
		// Bold is added to the current style, so an italic font stays italic.
		label.setFont(label.getFont().deriveFont(label.getFont().getStyle() | Font.BOLD));
		return label;
	}

	private void addRow(JComponent left, JComponent right) {
		GridBagConstraints gc = new GridBagConstraints();
		// Each call uses a new row. The constraints are reused for the right cell in column 1,
		// since the layout keeps its own copy.
		gc.gridy = row++;
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(2, 10, 2, 10);
		add(left, gc);
		if (right != null) {
			gc.gridx = 1;
			add(right, gc);
		}
	}

	/**
	 * Validates the DPI (1 to 2400), stores the settings and starts the export with a progress
	 * dialog.
	 */
	private void export() {
		int expRes;
		try {
			// Text that does not parse becomes -1 and fails the range check. For example "300"
			// passes, while "0", "3000" and "abc" show the error.
			expRes = Integer.parseInt(resolutionField.getText().trim());
		} catch (Exception err) {
			expRes = -1;
		}
		if (expRes < 1 || expRes > 2400) {
			SwingUtils.showInfoDialog(getContext(), Messages.getPrimaryLogger().getMessage("export.invalidExpResolutionError.msg"),
					Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The buttons share one group, so at most one id is stored.
		for (int i = 0; i < SELECTIONS.length; i++) {
			if (selectionButtons[i].isSelected())
				ViewerSettings.getInstance().jpgExportSelection = SELECTIONS[i];
		}
		// The settings are saved before the export starts, and exportJpeg is handed the stored
		// selection.
		ViewerSettings.getInstance().jpgExportDpi = expRes;
		ViewerSettings.getInstance().jpgExportQuality = qualitySlider.getValue();

		final ProgressDialog progressDialog = new ProgressDialog(getContext(),
				Messages.getPrimaryLogger().getMessage("filesExportProgrFrame.title"),
				Messages.getPrimaryLogger().getMessage("filesExportProgrFrame.instProgressLabel"), true,
				Messages.getPrimaryLogger().getMessage("frame.generic.stopCaption"), null);
		progressDialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);

		// writeValue marks the end: src must be the ImageExporter, the outcome is shown and Export
		// is enabled again. Each timestamped progress call disables Export. The progress text is
		// always the fixed label.
		ValueWriter listener = new ValueWriter() {
			public void writeValue(Object src, String msg) {
				final ImageExporter exporter = (ImageExporter) src;
				SwingUtils.runOnEventThread(new Runnable() {
					public void run() {
						if (exporter.isSuccess()) {
							if (exporter.getExportedCount() > 0)
								SwingUtils.showInfoDialog(ExportPanel2.this, Messages.getPrimaryLogger().getMessage("export.exportCompletedOK.msg"),
										Messages.getPrimaryLogger().getMessage("msg.dlg.generic.title"), JOptionPane.INFORMATION_MESSAGE);
							else
								SwingUtils.showInfoDialog(ExportPanel2.this, Messages.getPrimaryLogger().getMessage("warn.nothingToExport.msg"),
										Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
						} else {
							// If any step ran, the current step's message is shown before the
							// generic error.
							if (exporter.getStepCount() > 0)
								SwingUtils.showInfoDialog(ExportPanel2.this, exporter.currentStep(),
										Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
							SwingUtils.showInfoDialog(ExportPanel2.this, Messages.getPrimaryLogger().getMessage("export.exportError.msg"),
									Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
						}
					}
				}, false);
				setExportEnabled(true);
				progressDialog.writeValue(src, Messages.getPrimaryLogger().getMessage("filesExportProgrFrame.instProgressLabel"));
			}

			public void writeTimestamped(Object src, long timeStamp, String msg) {
				setExportEnabled(false);
				progressDialog.writeTimestamped(src, timeStamp, Messages.getPrimaryLogger().getMessage("filesExportProgrFrame.instProgressLabel"));
			}

			public void writeTimestampedLog(Object src, long timeStamp, String msg) {
				progressDialog.writeTimestampedLog(src, timeStamp, Messages.getPrimaryLogger().getMessage("filesExportProgrFrame.instProgressLabel"));
			}
		};

		ImageExporter exporter = ImageViewer.getInstance().getAnnotationManager().exportJpeg(getContext().getModel(), getContext(),
				getContext().getDestination(), ViewerSettings.getInstance().jpgExportSelection, cropCheckBox.isSelected(), listener);
		if (exporter != null)
			progressDialog.setCancelListener(exporter);
	}
}
