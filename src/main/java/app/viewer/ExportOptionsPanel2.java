/*
 * Builds a Swing panel where the user picks which images to export, whether to crop to the visible
 * area, a compression level and a DPI. Each value starts from ViewerSettings and is written back
 * there when Export is pressed. All eight export choices share one ButtonGroup, and every
 * selection handler recomputes whether cropping is allowed. export checks the DPI, saves the
 * settings, opens a progress dialog and passes a listener to the annotation manager's exportPng.
 * That listener reports the outcome on the event thread and toggles the Export button while the
 * export runs and after it ends.
 */
package app.viewer;

import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.frames.ProgressDialog;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel that collects export settings (which images, crop, compression, DPI), saves them into
 * ViewerSettings and starts an ImageExporter.
 */
public class ExportOptionsPanel2 extends ViewerPanel {

	private JRadioButton allImagesButton;
	private JRadioButton allImagesSSButton;
	private JLabel compressionLabel;
	/**
	 * Compression level from 0 to 10. The raw value is stored in pngExportCompression and shown
	 * beside the slider in qualityValueLabel.
	 */
	private JSlider qualitySlider;
	private JLabel qualityValueLabel;
	private JCheckBox cropCheckBox;
	private JRadioButton curImageButton;
	private JRadioButton curImgSSButton;
	private JRadioButton curScreenSSButton;
	private JRadioButton curSeSSButton;
	private JRadioButton curSeriesButton;
	private JLabel dpiLabel;
	private JTextPane eightBitWarningPane;
	private JLabel expImagesLabel;
	/**
	 * Keeps the eight export-choice radio buttons mutually exclusive, so export's if/else chain
	 * finds exactly one selected button.
	 */
	private ButtonGroup buttonGroup;
	private JButton exportButton;
	private JRadioButton keyImagesButton;
	private JLabel resolutionLabel;
	/**
	 * Free text that is parsed and range-checked only when Export is pressed, not while the user
	 * types.
	 */
	private JTextField resolutionField;
	private JLabel warningIconLabel;

	public ExportOptionsPanel2(final ImageViewer iv,
			final ExportFormatDialog dialog) {
		super(iv, dialog);
	}

	/**
	 * The order matters. buildUI must create the buttons before updateCropEnabled reads them, and
	 * the superclass initialize runs last, after the panel is fully built.
	 */
	@Override
	public void initialize() {
		buildUI();
		updateCropEnabled();
		super.initialize();
	}

	/**
	 * The enable change is posted through SwingUtils.runOnEventThread because the exporter's
	 * listener calls this method. Component state is then touched on the event thread whatever
	 * thread the callback arrives on.
	 */
	private void setExportEnabled(final boolean enabled) {
		SwingUtils.runOnEventThread(new Runnable() {
			public void run() {
				exportButton.setEnabled(enabled);
			}
		}, false);
	}

	/**
	 * Cropping applies only to the current image or the current series. For any other choice the
	 * box is also unticked, because export reads cropCheckBox.isSelected() directly and a stale
	 * tick would otherwise reach exportPng.
	 */
	private void updateCropEnabled() {
		cropCheckBox.setEnabled(curImageButton.isSelected() || curSeriesButton.isSelected());
		if (!cropCheckBox.isEnabled())
			cropCheckBox.setSelected(false);
	}

	/**
	 * Creates every component, fills captions and values from Messages and ViewerSettings, wires
	 * the listeners and lays everything out with GroupLayout. Restoring a selection here fires no
	 * ActionListener, so initialize syncs the crop box afterwards.
	 */
	private void buildUI() {
		buttonGroup = new ButtonGroup();
		dpiLabel = new JLabel();
		resolutionField = new JTextField();
		resolutionLabel = new JLabel();
		keyImagesButton = new JRadioButton();
		allImagesButton = new JRadioButton();
		exportButton = new JButton();
		curImageButton = new JRadioButton();
		curSeSSButton = new JRadioButton();
		curSeriesButton = new JRadioButton();
		curScreenSSButton = new JRadioButton();
		compressionLabel = new JLabel();
		eightBitWarningPane = new JTextPane();
		curImgSSButton = new JRadioButton();
		qualitySlider = new JSlider();
		warningIconLabel = new JLabel();
		allImagesSSButton = new JRadioButton();
		qualityValueLabel = new JLabel();
		expImagesLabel = new JLabel();
		cropCheckBox = new JCheckBox();
		dpiLabel.setText("DPI");
		// The stored DPI is shown as plain text. It only becomes a number again when export parses
		// it.
		resolutionField.setText("" + ViewerSettings.getInstance().pngExportDpi);
		resolutionLabel.setFont(resolutionLabel.getFont().deriveFont(
				resolutionLabel.getFont().getStyle() | Font.BOLD));
		resolutionLabel.setText(Messages.getPrimaryLogger().getMessage(
				"export.resolutionLabel"));
		buttonGroup.add(keyImagesButton);
		keyImagesButton.setText(Messages.getPrimaryLogger().getMessage(
				"export.keyImagesCaption"));
		keyImagesButton.setMargin(new Insets(0, 2, 0, 2));
		// When rejectIfMprView returns true for the current model, this button and the other
		// series-wide choices are disabled. The current-image and current-image-screenshot buttons
		// are never disabled, so at least one choice always stays usable.
		if (ImageViewer.getInstance().getViewerActions().rejectIfMprView(getContext().getModel(), false))
			keyImagesButton.setEnabled(false);

		keyImagesButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				onKeyImagesSelected(e);
			}
		});
		buttonGroup.add(allImagesButton);
		allImagesButton.setText(Messages.getPrimaryLogger().getMessage(
				"export.allImagesCaption"));
		allImagesButton.setMargin(new Insets(0, 2, 0, 2));
		if (ImageViewer.getInstance().getViewerActions().rejectIfMprView(getContext().getModel(), false))
			allImagesButton.setEnabled(false);

		allImagesButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				onAllImagesSelected(e);
			}
		});
		exportButton.setText(Messages.getPrimaryLogger().getMessage(
				"export.asPNG"));
		exportButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				export(e);
			}
		});
		buttonGroup.add(curImageButton);
		curImageButton.setText(Messages.getPrimaryLogger().getMessage(
				"export.curImageCaption"));
		curImageButton.setMargin(new Insets(0, 2, 0, 2));
		
		curImageButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				onCurImageSelected(e);
			}
		});
		buttonGroup.add(curSeSSButton);
		curSeSSButton.setText(Messages.getPrimaryLogger().getMessage(
				"export.curSeSSCaption"));
		curSeSSButton.setMargin(new Insets(0, 2, 0, 2));
		if (ImageViewer.getInstance().getViewerActions().rejectIfMprView(getContext().getModel(), false))
			curSeSSButton.setEnabled(false);

		curSeSSButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				onCurSeSSSelected(e);
			}
		});
		buttonGroup.add(curSeriesButton);
		curSeriesButton.setText(Messages.getPrimaryLogger().getMessage(
				"export.curSeriesCaption"));
		curSeriesButton.setMargin(new Insets(0, 2, 0, 2));
		if (ImageViewer.getInstance().getViewerActions().rejectIfMprView(getContext().getModel(), false))
			curSeriesButton.setEnabled(false);

		curSeriesButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				onCurSeriesSelected(e);
			}
		});
		buttonGroup.add(curScreenSSButton);
		curScreenSSButton.setText(Messages.getPrimaryLogger().getMessage(
				"export.curScreenSSCaption"));
		curScreenSSButton.setMargin(new Insets(0, 2, 0, 2));
		// The same check is kept in restricted so the restore step below can skip choices that are
		// disabled.
		boolean restricted = ImageViewer.getInstance().getViewerActions().rejectIfMprView(getContext().getModel(), false);
		if (restricted)
			curScreenSSButton.setEnabled(false);

		// Restores the last choice by a case-insensitive comparison with pngExportSelection, so
		// that field must not be null. A restricted choice is skipped while restricted is true,
		// and anything unmatched selects curImageButton. For example, "AllImages" with restricted
		// true ends on the current image. "SelImage", which export writes for the current image,
		// also reaches that else branch. CurImgSS needs no restricted test because its button is
		// never disabled.
		if (ViewerSettings.getInstance().pngExportSelection.equalsIgnoreCase("SelSeries") && !restricted)
			curSeriesButton.setSelected(true);
		else if (ViewerSettings.getInstance().pngExportSelection.equalsIgnoreCase("KeyImages") && !restricted)
			keyImagesButton.setSelected(true);
		else if (ViewerSettings.getInstance().pngExportSelection.equalsIgnoreCase("AllImages") && !restricted)
			allImagesButton.setSelected(true);
		else if (ViewerSettings.getInstance().pngExportSelection.equalsIgnoreCase("CurImgSS"))
			curImgSSButton.setSelected(true);
		else if (ViewerSettings.getInstance().pngExportSelection.equalsIgnoreCase("AllImgsSS") && !restricted)
			allImagesSSButton.setSelected(true);
		else if (ViewerSettings.getInstance().pngExportSelection.equalsIgnoreCase("CurSeSS") && !restricted)
			curSeSSButton.setSelected(true);
		else if (ViewerSettings.getInstance().pngExportSelection.equalsIgnoreCase("CurScreenSS") && !restricted)
			curScreenSSButton.setSelected(true);
		else
			curImageButton.setSelected(true);
		
		curScreenSSButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				onCurScreenSSSelected(e);
			}
		});
		compressionLabel.setFont(compressionLabel.getFont().deriveFont(
				compressionLabel.getFont().getStyle() | Font.BOLD));
		compressionLabel.setText(Messages.getPrimaryLogger().getMessage(
				"export.compressionLabel"));
		// Gives the text pane the label background and no border, so the wrapped warning text
		// looks like a plain label.
		eightBitWarningPane
				.setBackground(UIManager.getDefaults().getColor(
						"Label.background"));
		eightBitWarningPane.setBorder(null);
		eightBitWarningPane.setText(Messages.getPrimaryLogger().getMessage(
				"export.eightBitWarningLabel"));
		buttonGroup.add(curImgSSButton);
		curImgSSButton.setText(Messages.getPrimaryLogger().getMessage(
				"export.curImgSSCaption"));
		curImgSSButton.setMargin(new Insets(0, 2, 0, 2));
		curImgSSButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				onCurImgSSSelected(e);
			}
		});
		// Ticks every 1 with major ticks every 5, over a range that tops out at 10. The starting
		// position is the stored compression value.
		qualitySlider.setMajorTickSpacing(5);
		qualitySlider.setMaximum(10);
		qualitySlider.setMinorTickSpacing(1);
		qualitySlider.setValue(ViewerSettings.getInstance().pngExportCompression);
		qualitySlider.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				onQualityChanged(e);
			}
		});

		// The warning icon is loaded as SVG and scaled to the toolbar icon size before it is set
		// on its label.
		SVGIcon warning = SwingUtils.loadSvgIcon("WarningISO.svg");
		SwingUtils.resizeSvgIcon(warning, SwingUtils.getToolbarSize());

		warningIconLabel.setIcon(warning);
		buttonGroup.add(allImagesSSButton);
		allImagesSSButton.setText(Messages.getPrimaryLogger().getMessage(
				"export.allImgsSSCaption"));
		allImagesSSButton.setMargin(new Insets(0, 2, 0, 2));
		if (ImageViewer.getInstance().getViewerActions().rejectIfMprView(getContext().getModel(), false))
			allImagesSSButton.setEnabled(false);

		allImagesSSButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				onAllImgsSSSelected(e);
			}
		});
		// The number label starts from the stored compression value. After that, onQualityChanged
		// keeps it in step with the slider.
		qualityValueLabel.setText("" + ViewerSettings.getInstance().pngExportCompression);
		expImagesLabel.setFont(expImagesLabel.getFont().deriveFont(
				expImagesLabel.getFont().getStyle() | Font.BOLD));
		expImagesLabel.setText(Messages.getPrimaryLogger().getMessage(
				"export.expImagesLabel"));
		cropCheckBox.setText(Messages.getPrimaryLogger().getMessage(
				"export.cropToVisibleCaption"));
		// Horizontally, the left column holds the warning row (the pane may stretch), the heading,
		// the compression row with a 133-px slider, and the DPI row with a 51-px field. The radio
		// column is indented by 10 px, and the current-image button has the crop box 18 px to its
		// right. The Export button sits alone in a trailing row pushed to the right edge.
		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																layout
																		.createSequentialGroup()
																		.addComponent(
																				warningIconLabel)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.UNRELATED)
																		.addComponent(
																				eightBitWarningPane,
																				GroupLayout.DEFAULT_SIZE,
																				484,
																				Short.MAX_VALUE))
														.addComponent(
																expImagesLabel)
														.addGroup(
																layout
																		.createSequentialGroup()
																		.addComponent(
																				compressionLabel)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				qualityValueLabel)
																		.addGap(
																				18,
																				18,
																				18)
																		.addComponent(
																				qualitySlider,
																				GroupLayout.PREFERRED_SIZE,
																				133,
																				GroupLayout.PREFERRED_SIZE))
														.addGroup(
																layout
																		.createSequentialGroup()
																		.addComponent(
																				resolutionLabel)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				resolutionField,
																				GroupLayout.PREFERRED_SIZE,
																				51,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				dpiLabel))
														.addGroup(
																layout
																		.createSequentialGroup()
																		.addGap(
																				10,
																				10,
																				10)
																		.addGroup(
																				layout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addComponent(
																								keyImagesButton)
																						.addComponent(
																								curSeriesButton)
																						.addComponent(
																								allImagesButton)
																						.addComponent(
																								curImgSSButton)
																						.addComponent(
																								allImagesSSButton)
																						.addComponent(
																								curSeSSButton)
																						.addComponent(
																								curScreenSSButton)
																						.addGroup(
																								layout
																										.createSequentialGroup()
																										.addComponent(
																												curImageButton)
																										.addGap(
																												18,
																												18,
																												18)
																										.addComponent(
																												cropCheckBox)))))
										.addGap(14, 14, 14))
						.addGroup(
								GroupLayout.Alignment.TRAILING,
								layout
										.createSequentialGroup()
										.addContainerGap(GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE).addComponent(
												exportButton).addContainerGap()));
		// Gives the current-image and current-series buttons the same width, which keeps the
		// column of choices even.
		layout.linkSize(SwingConstants.HORIZONTAL,
				new Component[] { curImageButton, curSeriesButton });
		// Vertically, the heading comes first, then the current-image button and crop box on one
		// baseline, then each remaining choice. Compression, DPI and the 70-px-high warning
		// follow, separated by 18-px gaps. A gap of at least 18 px pushes Export to the bottom.
		layout
				.setVerticalGroup(layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(expImagesLabel)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												layout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																curImageButton)
														.addComponent(
																cropCheckBox))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(curSeriesButton)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(keyImagesButton)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(allImagesButton)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(curImgSSButton)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(allImagesSSButton)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(curSeSSButton)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(curScreenSSButton)
										.addGap(18, 18, 18)
										.addGroup(
												layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(
																compressionLabel)
														.addComponent(
																qualityValueLabel)
														.addComponent(
																qualitySlider,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addGap(18, 18, 18)
										.addGroup(
												layout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																resolutionLabel)
														.addComponent(dpiLabel)
														.addComponent(
																resolutionField,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addGap(18, 18, 18)
										.addGroup(
												layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(
																eightBitWarningPane,
																GroupLayout.PREFERRED_SIZE,
																70,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																warningIconLabel))
										.addGap(18, 24, Short.MAX_VALUE)
										.addComponent(exportButton)
										.addContainerGap()));
	}

	/**
	 * Checks the DPI, saves every setting into ViewerSettings, then builds the progress dialog and
	 * asks the annotation manager for an exporter.
	 */
	private void export(final ActionEvent e) {
		int expRes;
		int defaultResolution = 300;
		// Any parse failure, such as empty text, letters or a value too large for an int, becomes
		// the sentinel -1. Surrounding spaces are trimmed first, so " 300 " gives 300.
		try {
			expRes = Integer.parseInt(resolutionField.getText().trim());
		} catch (Exception err) {
			expRes = -1;
		}
		// Only 1 to 2400 DPI is accepted. For example, 0 or 3000 are turned into -1 here.
		if (expRes < 1 || expRes > 2400) {
			expRes = -1;
		}
		// An invalid DPI shows an error and returns before anything is saved, so ViewerSettings
		// keeps its previous values and no export starts.
		if (expRes == -1) {
			SwingUtils
					.showInfoDialog(
							getContext().getModel(),
							Messages.getPrimaryLogger().getMessage("export.invalidExpResolutionError.msg"),
							Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"),
							JOptionPane.ERROR_MESSAGE);
			return;
		}
		float expCompression = (10f - qualitySlider.getValue()) / 10f;
		// Turns the selected button into the string that buildUI reads back next time. exportPng
		// also receives this stored string as the export choice.
		if (curSeriesButton.isSelected()) {
			ViewerSettings.getInstance().pngExportSelection = "SelSeries";
		} else if (curImageButton.isSelected()) {
			ViewerSettings.getInstance().pngExportSelection = "SelImage";
		} else if (keyImagesButton.isSelected()) {
			ViewerSettings.getInstance().pngExportSelection = "KeyImages";
		} else if (allImagesButton.isSelected()) {
			ViewerSettings.getInstance().pngExportSelection = "AllImages";
		} else if (curImgSSButton.isSelected()) {
			ViewerSettings.getInstance().pngExportSelection = "CurImgSS";
		} else if (allImagesSSButton.isSelected()) {
			ViewerSettings.getInstance().pngExportSelection = "AllImgsSS";
		} else if (curSeSSButton.isSelected()) {
			ViewerSettings.getInstance().pngExportSelection = "CurSeSS";
		} else if (curScreenSSButton.isSelected()) {
			ViewerSettings.getInstance().pngExportSelection = "CurScreenSS";
		}
		// The validated DPI and the raw slider position from 0 to 10 are stored for the next time
		// the panel opens.
		ViewerSettings.getInstance().pngExportDpi = expRes;
		ViewerSettings.getInstance().pngExportCompression = qualitySlider.getValue();

		ProgressDialog progressDialog = new ProgressDialog(getContext(),
				Messages.getPrimaryLogger().getMessage(
						"filesExportProgrFrame.title"),
				Messages.getPrimaryLogger().getMessage(
						"filesExportProgrFrame.instProgressLabel"), true,
				Messages.getPrimaryLogger().getMessage(
						"frame.generic.stopCaption"), null);
		// DOCUMENT_MODAL blocks input only to windows in the same document hierarchy as the
		// dialog, not to the whole application.
		progressDialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);

		// Bridges exporter callbacks to both the progress dialog and this panel. Every message
		// forwarded to the dialog is the fixed progress label, not the incoming msg.
		ValueWriter printListener = new ValueWriter() {

			// Treated as the completion report. src is cast to ImageExporter, so a caller that
			// passes any other object causes a ClassCastException.
			public void writeValue(Object src, String msg) {
				final ImageExporter exporter = (ImageExporter) src;
				SwingUtils.runOnEventThread(new Runnable() {
					public void run() {
						// On success, a count above zero shows the completion message and a count
						// of zero shows a nothing-to-export warning. On failure, the exporter's
						// current step text is shown first if it has steps, and then the generic
						// export error follows in every failure case.
						if (exporter.isSuccess()) {
							if (exporter.getExportedCount() > 0)
								SwingUtils.showInfoDialog(
										ExportOptionsPanel2.this,
										Messages
												.getPrimaryLogger()
												.getMessage(
														"export.exportCompletedOK.msg"),
										Messages
												.getPrimaryLogger()
												.getMessage(
														"msg.dlg.generic.title"),
										JOptionPane.INFORMATION_MESSAGE);
							else
								SwingUtils
										.showInfoDialog(
												ExportOptionsPanel2.this,
												Messages
														.getPrimaryLogger()
														.getMessage(
																"warn.nothingToExport.msg"),
												Messages
														.getPrimaryLogger()
														.getMessage(
																"warn.dlg.generic.title"),
												JOptionPane.WARNING_MESSAGE);
						} else {
							if (exporter.getStepCount() > 0)
								SwingUtils
										.showInfoDialog(
												ExportOptionsPanel2.this,
												exporter.currentStep(),
												Messages
														.getPrimaryLogger()
														.getMessage(
																"err.dlg.generic.title"),
												JOptionPane.ERROR_MESSAGE);
							SwingUtils
									.showInfoDialog(
											ExportOptionsPanel2.this,
											Messages
													.getPrimaryLogger()
													.getMessage(
															"export.exportError.msg"),
											Messages
													.getPrimaryLogger()
													.getMessage(
															"err.dlg.generic.title"),
											JOptionPane.ERROR_MESSAGE);
						}
					}
				}, false);
				// Re-enables Export once the result dialogs are queued, then forwards the final
				// update to the progress dialog.
				setExportEnabled(true);
				progressDialog.writeValue(src, Messages.getPrimaryLogger()
						.getMessage("filesExportProgrFrame.instProgressLabel"));
			}

			// Progress updates disable Export, so the button stays off for the whole run until
			// writeValue turns it back on.
			public void writeTimestamped(Object src, long timeStamp, String msg) {
				setExportEnabled(false);
				progressDialog
						.writeTimestamped(
								src,
								timeStamp,
								Messages
										.getPrimaryLogger()
										.getMessage(
												"filesExportProgrFrame.instProgressLabel"));
			}

			// Log entries go only to the progress dialog and leave the button unchanged.
			public void writeTimestampedLog(Object src, long timeStamp,
					String msg) {
				progressDialog
						.writeTimestampedLog(
								src,
								timeStamp,
								Messages
										.getPrimaryLogger()
										.getMessage(
												"filesExportProgrFrame.instProgressLabel"));
			}

		};

		// exportPng receives the model, the context, its destination, the stored selection string,
		// the crop flag and the listener. Progress and the result come back through the listener.
		ImageExporter exporter = ImageViewer.getInstance().getAnnotationManager().exportPng(getContext().getModel(), getContext(), 
				getContext().getDestination(), ViewerSettings.getInstance().pngExportSelection, cropCheckBox.isSelected(), printListener);
		
		// A null exporter leaves the dialog with no cancel listener.
		if (exporter != null)
			progressDialog.setCancelListener(exporter);
	}

	/**
	 * Mirrors the slider position as a number, for example 7 while the knob is on 7.
	 */
	private void onQualityChanged(final ChangeEvent e) {
		qualityValueLabel.setText("" + qualitySlider.getValue());
	}

	/**
	 * Every selection handler only re-runs updateCropEnabled. Choosing the current image or the
	 * current series is what makes the crop box available.
	 */
	private void onCurImageSelected(final ActionEvent e) {
		updateCropEnabled();
	}

	private void onCurSeriesSelected(final ActionEvent e) {
		updateCropEnabled();
	}

	/**
	 * For key images, and every later choice, the crop box is disabled and cleared.
	 */
	private void onKeyImagesSelected(final ActionEvent e) {
		updateCropEnabled();
	}

	private void onAllImagesSelected(final ActionEvent e) {
		updateCropEnabled();
	}

	private void onCurImgSSSelected(final ActionEvent e) {
		updateCropEnabled();
	}

	private void onAllImgsSSSelected(final ActionEvent e) {
		updateCropEnabled();
	}

	private void onCurSeSSSelected(final ActionEvent e) {
		updateCropEnabled();
	}

	/**
	 * Taking a screenshot of the current screen also rules out cropping, like the other screenshot
	 * choices.
	 */
	private void onCurScreenSSSelected(final ActionEvent e) {
		updateCropEnabled();
	}
}
