/*
 * Lets the user choose which images or screenshots to export, the compression type and quality,
 * and an output resolution, then saves those choices into ViewerSettings and starts the export.
 * initialize builds every control through initComponents, seeding each one from the j2kExport
 * fields of ViewerSettings, then sets the crop checkbox state before calling the superclass. Each
 * selection radio button re-runs updateCropEnabled, and the two compression buttons enable or
 * disable the quality controls. The export button checks the resolution, writes the settings back,
 * opens a progress dialog and passes an ExportProgressListener to the annotation manager's
 * exportJ2k; that listener toggles the export button through setAsJ2KEnabled.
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
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * All controls are created in initComponents, so every field below is null until initialize has
 * run.
 */
public class ExportOptionsPanel extends ViewerPanel
{
	private JRadioButton allImagesButton;
	private JRadioButton allImgsSsButton;
	/**
	 * Pairs losslessButton and lossyButton, so both toggle handlers can decide the quality
	 * controls' state from lossyButton alone.
	 */
	private ButtonGroup compressionGroup;
	private JLabel compressionTypeLabel;
	private JLabel compressionLabel;
	/**
	 * Ranges 0..10; its raw value is saved as j2kExportCompression when an export starts.
	 */
	private JSlider qualitySlider;
	/**
	 * Shows the slider's number as text and is kept in step by onQualityChanged.
	 */
	private JLabel qualityValueLabel;
	/**
	 * Usable only while the current image or the current series is selected; its state is passed
	 * to exportJ2k.
	 */
	private JCheckBox cropCheckBox;
	private JRadioButton curImageButton;
	private JRadioButton curImgSsButton;
	private JRadioButton curScreenSsButton;
	private JRadioButton curSeSsButton;
	private JRadioButton curSeriesButton;
	private JLabel dpiLabel;
	private JTextPane warningPane;
	private JLabel expImagesLabel;
	/**
	 * Holds all eight export-selection radio buttons, so only one of them can be selected at a
	 * time.
	 */
	private ButtonGroup ssTypeGroup;
	/**
	 * Starts the export; the progress listener disables it while an export runs and enables it
	 * again at the end.
	 */
	private JButton asJ2KButton;
	private JRadioButton keyImagesButton;
	private JRadioButton losslessButton;
	private JRadioButton lossyButton;
	private JLabel resolutionLabel;
	/**
	 * Free text that startExport parses; only whole numbers from 1 to 2400 are accepted.
	 */
	private JTextField resolutionField;
	private JLabel warningIconLabel;

	/**
	 * Creates no controls; they exist only after initialize runs.
	 */
	public ExportOptionsPanel(ImageViewer viewer, ExportFormatDialog model)
	{
		super(viewer, model);
	}

	@Override
	public void initialize()
	{
		// The controls must exist before updateCropEnabled reads the radio buttons, and the
		// superclass initialize runs last, after the layout has been set.
		initComponents();
		// Brings the crop checkbox in line with the selection restored from settings; for example,
		// a saved "KeyImages" leaves it disabled and unchecked.
		updateCropEnabled();
		super.initialize();
	}

	void setAsJ2KEnabled(boolean e)
	{
		// Copied to a final local so that the anonymous Runnable can capture it.
		final boolean ee = e;
		// The change goes through SwingUtils.runOnEventThread because ExportProgressListener also
		// calls this from its export callbacks.
		SwingUtils.runOnEventThread(new Runnable()
		{
			@Override
			public void run()
			{
				asJ2KButton.setEnabled(ee);
			}
		}, false);
	}

	private void updateCropEnabled()
	{
		// Cropping is offered only for the current image or the current series
		cropCheckBox.setEnabled(curImageButton.isSelected() || curSeriesButton.isSelected());
		// Clearing the box when it is disabled stops an old tick from reaching exportJ2k, which
		// always receives cropCheckBox.isSelected().
		if (!cropCheckBox.isEnabled())
		{
			cropCheckBox.setSelected(false);
		}
	}

	/**
	 * Creates every control, wires its listener, seeds its state from ViewerSettings and lays the
	 * controls out with GroupLayout. All controls are constructed first because later steps read
	 * controls configured further down, such as losslessButton being selected while lossyButton is
	 * set up.
	 */
	private void initComponents()
	{
		ssTypeGroup = new ButtonGroup();
		compressionGroup = new ButtonGroup();
		curImgSsButton = new JRadioButton();
		lossyButton = new JRadioButton();
		allImgsSsButton = new JRadioButton();
		compressionLabel = new JLabel();
		qualityValueLabel = new JLabel();
		allImagesButton = new JRadioButton();
		qualitySlider = new JSlider();
		warningPane = new JTextPane();
		warningIconLabel = new JLabel();
		curSeSsButton = new JRadioButton();
		compressionTypeLabel = new JLabel();
		curScreenSsButton = new JRadioButton();
		losslessButton = new JRadioButton();
		expImagesLabel = new JLabel();
		curSeriesButton = new JRadioButton();
		curImageButton = new JRadioButton();
		resolutionLabel = new JLabel();
		resolutionField = new JTextField();
		dpiLabel = new JLabel();
		keyImagesButton = new JRadioButton();
		asJ2KButton = new JButton();
		cropCheckBox = new JCheckBox();

		//---- curImgSsButton ----
		ssTypeGroup.add(curImgSsButton);
		curImgSsButton.setText(Messages.getPrimaryLogger().getString("export.curImgSSCaption"));
		curImgSsButton.setMargin(new Insets(0, 2, 0, 2));
		curImgSsButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onCurImgSsSelected(e);
			}
		});

		//---- lossyButton ----
		compressionGroup.add(lossyButton);
		lossyButton.setText(Messages.getPrimaryLogger().getString("export.lossyCaption"));
		lossyButton.setMargin(new Insets(0, 2, 0, 2));
		// Any saved compression type other than "Lossy" (case ignored), for example "Lossless",
		// selects lossless and greys out the quality label, value and slider.
		if (ViewerSettings.getInstance().j2kExportCompType.equalsIgnoreCase("Lossy"))
		{
			lossyButton.setSelected(true);
		}
		else
		{
			losslessButton.setSelected(true);
			compressionLabel.setEnabled(false);
			qualityValueLabel.setEnabled(false);
			qualitySlider.setEnabled(false);
		}
		lossyButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onLossyToggled(e);
			}
		});

		//---- allImgsSsButton ----
		ssTypeGroup.add(allImgsSsButton);
		allImgsSsButton.setText(Messages.getPrimaryLogger().getString("export.allImgsSSCaption"));
		allImgsSsButton.setMargin(new Insets(0, 2, 0, 2));
		// Each rejectIfMprView call asks the same question of the current model, with false as its
		// second argument. When it returns true, every selection button except curImageButton and
		// curImgSsButton is disabled.
		if (ImageViewer.getInstance().getViewerActions().rejectIfMprView(getContext().getModel(), false))
		{
			allImgsSsButton.setEnabled(false);
		}
		allImgsSsButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onAllImgsSsSelected(e);
			}
		});

		//---- compressionLabel ----
		compressionLabel.setText(Messages.getPrimaryLogger().getString("export.compressionLabel"));

		//---- qualityValueLabel ----
		qualityValueLabel.setText("" + ViewerSettings.getInstance().j2kExportCompression);

		//---- allImagesButton ----
		ssTypeGroup.add(allImagesButton);
		allImagesButton.setText(Messages.getPrimaryLogger().getString("export.allImagesCaption"));
		allImagesButton.setMargin(new Insets(0, 2, 0, 2));
		if (ImageViewer.getInstance().getViewerActions().rejectIfMprView(getContext().getModel(), false))
		{
			allImagesButton.setEnabled(false);
		}
		allImagesButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onAllImagesSelected(e);
			}
		});

		//---- qualitySlider ----
		qualitySlider.setMajorTickSpacing(5);
		// Range 0..10, with the minimum left at JSlider's default of 0. Minor ticks fall every
		// step and major ticks at 0, 5 and 10.
		qualitySlider.setMaximum(10);
		qualitySlider.setMinorTickSpacing(1);
		qualitySlider.setValue(ViewerSettings.getInstance().j2kExportCompression);
		// The listener is registered after setValue, so seeding the slider does not fire
		// onQualityChanged; the value label was filled directly from the setting above.
		qualitySlider.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				onQualityChanged(e);
			}
		});

		//---- warningPane ----
		warningPane.setBackground(UIManager.getDefaults().getColor("Label.background"));
		// The label background and the missing border make the text pane look like a plain label
		// beside the warning icon.
		warningPane.setBorder(null);
		warningPane.setText(Messages.getPrimaryLogger().getString("export.eightBitWarningLabel"));

		//---- warningIconLabel ----
		SVGIcon sico = SwingUtils.loadSvgIcon("WarningISO.svg");
		// The SVG icon is scaled to SwingUtils' toolbar size before it is attached.
		SwingUtils.resizeSvgIcon(sico, SwingUtils.getToolbarSize());
		warningIconLabel.setIcon(sico);

		//---- curSeSsButton ----
		ssTypeGroup.add(curSeSsButton);
		curSeSsButton.setText(Messages.getPrimaryLogger().getString("export.curSeSSCaption"));
		curSeSsButton.setMargin(new Insets(0, 2, 0, 2));
		if (ImageViewer.getInstance().getViewerActions().rejectIfMprView(getContext().getModel(), false))
		{
			curSeSsButton.setEnabled(false);
		}
		curSeSsButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onCurSeSsSelected(e);
			}
		});

		//---- compressionTypeLabel ----
		compressionTypeLabel.setFont(compressionTypeLabel.getFont().deriveFont(compressionTypeLabel.getFont().getStyle() | Font.BOLD));
		compressionTypeLabel.setText(Messages.getPrimaryLogger().getString("export.compressionTypeLabel"));

		//---- curScreenSsButton ----
		ssTypeGroup.add(curScreenSsButton);
		curScreenSsButton.setText(Messages.getPrimaryLogger().getString("export.curScreenSSCaption"));
		curScreenSsButton.setMargin(new Insets(0, 2, 0, 2));
		// Computed once here, so that no saved selection can restore a button that is disabled.
		boolean disact = ImageViewer.getInstance().getViewerActions().rejectIfMprView(getContext().getModel(), false);
		if (disact)
		{
			curScreenSsButton.setEnabled(false);
		}
		// Selection
		if (ViewerSettings.getInstance().j2kExportSelection.equalsIgnoreCase("SelSeries") && !disact)
		{
			// The saved strings match those that startExport writes. "SelImage", any unknown
			// value, or a saved choice whose button is disabled falls through to curImageButton;
			// for example, "AllImages" with disact true selects the current image.
			curSeriesButton.setSelected(true);
		}
		else if (ViewerSettings.getInstance().j2kExportSelection.equalsIgnoreCase("KeyImages") && !disact)
		{
			keyImagesButton.setSelected(true);
		}
		else if (ViewerSettings.getInstance().j2kExportSelection.equalsIgnoreCase("AllImages") && !disact)
		{
			allImagesButton.setSelected(true);
		}
		else if (ViewerSettings.getInstance().j2kExportSelection.equalsIgnoreCase("CurImgSS"))
		{
			// Unlike the other branches, this one is not gated by disact, which matches
			// curImgSsButton never being disabled above.
			curImgSsButton.setSelected(true);
		}
		else if (ViewerSettings.getInstance().j2kExportSelection.equalsIgnoreCase("AllImgsSS") && !disact)
		{
			allImgsSsButton.setSelected(true);
		}
		else if (ViewerSettings.getInstance().j2kExportSelection.equalsIgnoreCase("CurSeSS") && !disact)
		{
			curSeSsButton.setSelected(true);
		}
		else if (ViewerSettings.getInstance().j2kExportSelection.equalsIgnoreCase("CurScreenSS") && !disact)
		{
			curScreenSsButton.setSelected(true);
		}
		else
		{
			// Default (current image)
			curImageButton.setSelected(true);
		}
		curScreenSsButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onCurScreenSsSelected(e);
			}
		});

		//---- losslessButton ----
		compressionGroup.add(losslessButton);
		losslessButton.setText(Messages.getPrimaryLogger().getString("export.losslessCaption"));
		losslessButton.setMargin(new Insets(0, 2, 0, 2));
		losslessButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onLosslessToggled(e);
			}
		});

		//---- expImagesLabel ----
		expImagesLabel.setFont(expImagesLabel.getFont().deriveFont(expImagesLabel.getFont().getStyle() | Font.BOLD));
		expImagesLabel.setText(Messages.getPrimaryLogger().getString("export.expImagesLabel"));

		//---- curSeriesButton ----
		ssTypeGroup.add(curSeriesButton);
		curSeriesButton.setText(Messages.getPrimaryLogger().getString("export.curSeriesCaption"));
		curSeriesButton.setMargin(new Insets(0, 2, 0, 2));
		if (ImageViewer.getInstance().getViewerActions().rejectIfMprView(getContext().getModel(), false))
		{
			curSeriesButton.setEnabled(false);
		}
		curSeriesButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onCurSeriesSelected(e);
			}
		});

		//---- curImageButton ----
		ssTypeGroup.add(curImageButton);
		curImageButton.setText(Messages.getPrimaryLogger().getString("export.curImageCaption"));
		curImageButton.setMargin(new Insets(0, 2, 0, 2));
		curImageButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onCurImageSelected(e);
			}
		});

		//---- resolutionLabel ----
		resolutionLabel.setFont(resolutionLabel.getFont().deriveFont(resolutionLabel.getFont().getStyle() | Font.BOLD));
		resolutionLabel.setText(Messages.getPrimaryLogger().getString("export.resolutionLabel"));

		//---- resolutionField ----
		resolutionField.setText("" + ViewerSettings.getInstance().j2kExportDpi);

		//---- dpiLabel ----
		dpiLabel.setText("DPI");

		//---- keyImagesButton ----
		ssTypeGroup.add(keyImagesButton);
		keyImagesButton.setText(Messages.getPrimaryLogger().getString("export.keyImagesCaption"));
		keyImagesButton.setMargin(new Insets(0, 2, 0, 2));
		if (ImageViewer.getInstance().getViewerActions().rejectIfMprView(getContext().getModel(), false))
		{
			keyImagesButton.setEnabled(false);
		}
		keyImagesButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onKeyImagesSelected(e);
			}
		});

		//---- asJ2KButton ----
		asJ2KButton.setText(Messages.getPrimaryLogger().getString("export.asJ2K"));
		asJ2KButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				startExport(e);
			}
		});

		//---- cropCheckBox ----
		cropCheckBox.setText(Messages.getPrimaryLogger().getString("export.cropToVisibleCaption"));

		// Horizontal layout: one column holds the headers, the resolution row, the warning row,
		// the indented radio buttons and the quality row, and an elastic leading gap pushes the
		// export button to the right.
		GroupLayout thisLayout = new GroupLayout(this);
		setLayout(thisLayout);
		thisLayout.setHorizontalGroup(
			thisLayout.createParallelGroup()
				.addGroup(thisLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(thisLayout.createParallelGroup()
						.addComponent(expImagesLabel)
						.addComponent(compressionTypeLabel)
						.addGroup(thisLayout.createSequentialGroup()
							.addComponent(resolutionLabel)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(resolutionField, GroupLayout.PREFERRED_SIZE, 51, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(dpiLabel))
						.addGroup(thisLayout.createSequentialGroup()
							.addComponent(warningIconLabel)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(warningPane, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE))
						.addGroup(thisLayout.createSequentialGroup()
							.addGap(10, 10, 10)
							.addGroup(thisLayout.createParallelGroup()
								.addGroup(thisLayout.createSequentialGroup()
									.addComponent(curImageButton)
									.addGap(18, 18, 18)
									.addComponent(cropCheckBox))
								.addComponent(keyImagesButton)
								.addComponent(curSeriesButton)
								.addComponent(allImagesButton)
								.addComponent(curImgSsButton)
								.addComponent(allImgsSsButton)
								.addComponent(curSeSsButton)
								.addComponent(curScreenSsButton)
								.addComponent(losslessButton)
								.addGroup(thisLayout.createSequentialGroup()
									.addGap(21, 21, 21)
									.addComponent(compressionLabel)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(qualityValueLabel)
									.addGap(18, 18, 18)
									.addComponent(qualitySlider, GroupLayout.PREFERRED_SIZE, 133, GroupLayout.PREFERRED_SIZE))
								.addComponent(lossyButton)))
						.addGroup(Alignment.TRAILING, thisLayout.createSequentialGroup()
							.addGap(0, 0, Short.MAX_VALUE)
							.addComponent(asJ2KButton)))
					.addContainerGap())
		);
		thisLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {curImageButton, curSeriesButton});
		// The vertical order follows the horizontal groups. The 18-to-maximum gap above
		// asJ2KButton stretches, so extra height pushes the button to the bottom.
		thisLayout.setVerticalGroup(
			thisLayout.createParallelGroup()
				.addGroup(thisLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(expImagesLabel)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(thisLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(curImageButton)
						.addComponent(cropCheckBox))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(curSeriesButton)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(keyImagesButton)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(allImagesButton)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(curImgSsButton)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(allImgsSsButton)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(curSeSsButton)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(curScreenSsButton)
					.addGap(18, 18, 18)
					.addComponent(compressionTypeLabel)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(losslessButton)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lossyButton)
					.addGap(6, 6, 6)
					.addGroup(thisLayout.createParallelGroup()
						.addComponent(compressionLabel)
						.addComponent(qualityValueLabel)
						.addComponent(qualitySlider, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
					.addGap(18, 18, 18)
					.addGroup(thisLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(resolutionLabel)
						.addComponent(dpiLabel)
						.addComponent(resolutionField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
					.addGap(18, 18, 18)
					.addGroup(thisLayout.createParallelGroup()
						.addComponent(warningIconLabel)
						.addComponent(warningPane, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
					.addGap(18, 18, Short.MAX_VALUE)
					.addComponent(asJ2KButton)
					.addContainerGap())
		);
	}

	private void onLossyToggled(ActionEvent e)
	{
		// lossyButton.isSelected() alone decides the state. onLosslessToggled repeats the same
		// three lines because either button's action leaves the group in its final state.
		compressionLabel.setEnabled(lossyButton.isSelected());
		qualityValueLabel.setEnabled(lossyButton.isSelected());
		qualitySlider.setEnabled(lossyButton.isSelected());
	}

	private void onQualityChanged(ChangeEvent e)
	{
		// Runs on every slider change, including during a drag, so the label shows the live value,
		// for example 7.
		qualityValueLabel.setText("" + qualitySlider.getValue());
	}

	private void onLosslessToggled(ActionEvent e)
	{
		compressionLabel.setEnabled(lossyButton.isSelected());
		qualityValueLabel.setEnabled(lossyButton.isSelected());
		qualitySlider.setEnabled(lossyButton.isSelected());
	}

	/**
	 * Checks the resolution first and returns with an error dialog before touching any setting, so
	 * only accepted input is saved and exported.
	 */
	private void startExport(ActionEvent e)
	{
		final int defDpi = 300;
		int eres;
		try
		{
			// Trimmed so that " 300 " parses as 300; any parse failure, such as "300dpi", becomes
			// -1.
			eres = Integer.parseInt(resolutionField.getText().trim());
		}
		catch (Exception ee)
		{
			eres = -1;
		}
		// Out-of-range numbers fold into the same -1 flag; for example, 0 and 3000 are rejected
		// while 2400 passes.
		if ((eres < 1) || (eres > 2400))
		{
			eres = -1;
		}
		if (eres == -1)
		{
			SwingUtils.showInfoDialog(getContext().getModel(), Messages.getPrimaryLogger().getString("export.invalidExpResolutionError.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		float compr;
		// Complement of the slider value, scaled to 0..1
		compr = ((10.0f - qualitySlider.getValue()) / 10.0f);

		// Maps the selected radio button back to the string that initComponents reads the next
		// time the panel is built. The current image is saved as "SelImage", which initComponents
		// handles through its default branch.
		if (curSeriesButton.isSelected())
		{
			ViewerSettings.getInstance().j2kExportSelection = "SelSeries";
		}
		else if (curImageButton.isSelected())
		{
			ViewerSettings.getInstance().j2kExportSelection = "SelImage";
		}
		else if (keyImagesButton.isSelected())
		{
			ViewerSettings.getInstance().j2kExportSelection = "KeyImages";
		}
		else if (allImagesButton.isSelected())
		{
			ViewerSettings.getInstance().j2kExportSelection = "AllImages";
		}
		else if (curImgSsButton.isSelected())
		{
			ViewerSettings.getInstance().j2kExportSelection = "CurImgSS";
		}
		else if (allImgsSsButton.isSelected())
		{
			ViewerSettings.getInstance().j2kExportSelection = "AllImgsSS";
		}
		else if (curSeSsButton.isSelected())
		{
			ViewerSettings.getInstance().j2kExportSelection = "CurSeSS";
		}
		else if (curScreenSsButton.isSelected())
		{
			ViewerSettings.getInstance().j2kExportSelection = "CurScreenSS";
		}

		// These strings are the ones initComponents compares against, with case ignored.
		if (losslessButton.isSelected())
		{
			ViewerSettings.getInstance().j2kExportCompType = "Lossless";
		}
		else if (lossyButton.isSelected())
		{
			ViewerSettings.getInstance().j2kExportCompType = "Lossy";
		}

		// The DPI and the raw slider value (0..10) are stored; for example, a slider at 7 saves 7.
		ViewerSettings.getInstance().j2kExportDpi = eres;
		ViewerSettings.getInstance().j2kExportCompression = qualitySlider.getValue();

		// Progress dialog
		ProgressDialog pdlg = new ProgressDialog(getContext(),
				Messages.getPrimaryLogger().getString("filesExportProgrFrame.title"),
				Messages.getPrimaryLogger().getString("filesExportProgrFrame.instProgressLabel"), true,
				Messages.getPrimaryLogger().getString("frame.generic.stopCaption"), null);
		// DOCUMENT_MODAL blocks input to the other windows of the same document while the dialog
		// is shown.
		pdlg.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		// The listener routes exporter callbacks to this panel and to pdlg. It disables
		// asJ2KButton at the start and reports the outcome at the end.
		ExportProgressListener l = new ExportProgressListener(this, pdlg);

		// The saved selection string and the crop flag go to exportJ2k together with the context's
		// model and destination. The result may be null, in which case no cancel listener is
		// attached to the dialog.
		ImageExporter exporter = ImageViewer.getInstance().getAnnotationManager().exportJ2k(getContext().getModel(),
				getContext(), getContext().getDestination(), ViewerSettings.getInstance().j2kExportSelection, cropCheckBox.isSelected(),
				l);
		if (exporter != null)
		{
			pdlg.setCancelListener(exporter);
		}
	}

	/**
	 * Each selection handler only re-evaluates the crop checkbox; ButtonGroup has already switched
	 * the selection by the time the action fires.
	 */
	private void onCurImageSelected(ActionEvent e)
	{
		updateCropEnabled();
	}

	private void onCurSeriesSelected(ActionEvent e)
	{
		updateCropEnabled();
	}

	private void onKeyImagesSelected(ActionEvent e)
	{
		updateCropEnabled();
	}

	private void onAllImagesSelected(ActionEvent e)
	{
		updateCropEnabled();
	}

	private void onCurImgSsSelected(ActionEvent e)
	{
		updateCropEnabled();
	}

	private void onAllImgsSsSelected(ActionEvent e)
	{
		updateCropEnabled();
	}

	private void onCurSeSsSelected(ActionEvent e)
	{
		updateCropEnabled();
	}

	private void onCurScreenSsSelected(ActionEvent e)
	{
		updateCropEnabled();
	}
}
