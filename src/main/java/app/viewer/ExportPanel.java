/*
 * Lets the user pick series and options for a DICOM export, then starts the export through the
 * annotation manager. initialize builds the widgets and fills the series check boxes from the
 * studies behind the selected study's displayed series. It may also start an ExportDestLoader
 * thread that fills aeCombo. The check box at index i in seriesBoxes stands for the SeriesNode at
 * index i in seriesList, and exportSelected relies on that pairing. Option boxes start from
 * ViewerSettings and are written back there when export is pressed.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

public class ExportPanel extends ViewerPanel {

	/**
	 * Null until loadSeries finds at least one series; every method that reads it checks for null
	 * first.
	 */
	private JCheckBox[] seriesBoxes = null;
	/**
	 * SeriesNode entries in check box order, rebuilt by loadSeries.
	 */
	private final Vector seriesList = new Vector();
	/**
	 * Distinct Study2 parents of the displayed series, in first-seen order.
	 */
	private final Vector studies = new Vector();

	// only mode 0 loads the destination AE titles and may show the stream compression option
	private int mode = 0;

	/**
	 * Creates new form ExportPanel
	 */
	public ExportPanel(ImageViewer v, ExportFormatDialog p,int mode) {
		super(v,p);
		this.mode = mode;
	}

	@Override
	public void initialize() {
		// Order matters: buildUi creates seriesContainer and aeCombo, which loadSeries and the
		// loader thread then fill; super.initialize comes last and marks the panel initialized.
		buildUi();
		loadSeries();
		startAeTitleLoad();
		super.initialize();
	}

	private void loadSeries(){

		// Both vectors are cleared so a repeated call does not append duplicates.
		studies.removeAllElements();
		seriesList.removeAllElements();

		StudySource store = AppState.getInstance().getStore();
		Study study = ImageViewer.getInstance().getDisplayManager().getSelectedStudy();
		// This local list of displayed series shadows the field of the same name; the field is
		// filled only in the second loop below.
		List seriesList = study.getSeries();

		// For each displayed series, the record of its first image leads up through SeriesNode to
		// Study2. Series lacking any of these links are skipped, and each study is kept once.
		for (int i=0; i<seriesList.size(); i++) {
			Series serie = (Series) seriesList.get(i);
			DicomImage image = serie.getImage(0);
			DicomRecord record = image.getRecord();
			if (record==null) {
				continue;
			}
			SeriesNode dicomSeries = (SeriesNode) record.getParent();
			if (dicomSeries==null) {
				continue;
			}
			Study2 parentStudy = (Study2) dicomSeries.getParent();
			if (parentStudy==null) {
				continue;
			}
			if (!this.studies.contains(parentStudy)) {
				this.studies.addElement(parentStudy);
			}
		}
		// The SERIES nodes returned for each collected study are all listed, so a check box is
		// made per returned series, not per displayed series.
		for (int i=0; i<this.studies.size(); i++) {
			Study2 parentStudy = (Study2) this.studies.elementAt(i);
			Vector dicomSeries = parentStudy.childrenOfType("SERIES",true,null);
			this.seriesList.addAll(dicomSeries);
		}

		// Old check boxes are removed before new ones are added; with no series found the
		// container stays empty.
		seriesContainer.removeAll();
		if (this.seriesList.size()>0) {
			seriesBoxes = new JCheckBox[this.seriesList.size()];
			for (int i=0; i<seriesBoxes.length; i++) {
				SeriesNode dicomSeries = (SeriesNode) this.seriesList.elementAt(i);
				Study2 parentStudy = (Study2) dicomSeries.getParent();
				Patient parentPatient = (Patient) parentStudy.getParent();
				// HTML label with bold headings, for example Series: # 3 [CT, "Axial"] - Study:
				// "Chest" [Date: ...] - Patient: name [ID: ...].
				String displayLabel =
					 "<html><b>Series:</b> # "+dicomSeries.getSeriesNumber()+" "+
					 "[" + dicomSeries.getModality() + ", "+
					 "\"" + dicomSeries.getSeriesDescription() + "\"" +
					 "] - "+
					 "<b>Study:</b> "+
					 "\""+ parentStudy.getStudyDescription() + "\" "+
					 "[Date: "+
					 DateValue.formatDefault(parentStudy.getStudyDate()) +
					 "]"+
					 " - "+
					 "<b>Patient:</b> "+
					 parentPatient.getName() + " [ID: "+parentPatient.getPatientId() + "]"+
					 "</html>";

				// Box i is created at index i so it pairs with seriesList entry i; the zero margin
				// keeps the stacked boxes tight.
				seriesBoxes[i] = new JCheckBox();
				seriesBoxes[i].setFont(SwingUtils.defaultFont);
				seriesBoxes[i].setMargin(new Insets(0, 0, 0, 0));
				seriesBoxes[i].setText(displayLabel);
				seriesContainer.add(seriesBoxes[i]);
			}
		}

	}
	

	private void startAeTitleLoad() {
		// The loader runs only for destination 0, with the dicomization flag set, a non-empty
		// storageDir and mode 0. The first three conditions are the same test that makes the
		// destination widgets visible.
		if (getContext().getDestination()==0 &&
			ViewerSettings.getInstance().isDicomizationFlag() &&
			Settings.getInstance().storageDir.length()>0 &&
			mode==0) {

			ExportDestLoader loader = new ExportDestLoader(this);
			// A separate thread keeps the HTTP request off the event thread; the loader hands its
			// combo updates back through invokeLater.
			Thread t = new Thread(loader,"ExportDestAEsInitThread");
			t.setPriority(Thread.NORM_PRIORITY);
			t.start();
		}

	}

	/**
	 * Routes the button change through SwingUtils.runOnEventThread; the writer built in
	 * exportSelected calls this to toggle the button around an export.
	 */
	private void setExportEnabled(final boolean b) {
		SwingUtils.runOnEventThread(new Runnable() {
			public void run() {
				exportButton.setEnabled(b);
			}
		},false);
	}
	
	/**
	 * Creates every widget, takes texts from the message bundle and initial states from
	 * ViewerSettings, decides which rows are visible, and arranges them with GroupLayout. It must
	 * run before any other method touches these fields.
	 */
	private void buildUi() {

		seriesListLabel = new JLabel();
		seriesPanel = new JPanel();
		seriesScroll = new JScrollPane();
		seriesContainer = new JPanel();
		selectAllButton = new JButton();
		deselectAllButton = new JButton();
		objectsHeading = new JLabel();
		presentationStatesBox = new JCheckBox();
		keyImagesBox = new JCheckBox();
		exportButton = new JButton();
		streamCompressionLabel = new JLabel();
		streamCompressionBox = new JCheckBox();
		anonymLabel = new JLabel();
		anonymizeBox = new JCheckBox();
		anonPrefsButton = new JButton();
		origFilesBox = new JCheckBox();
		destinationLabel = new JLabel();
		aeLabel = new JLabel();
		aeCombo = new javax.swing.JComboBox();

		seriesListLabel.setFont(seriesListLabel.getFont().deriveFont(seriesListLabel.getFont().getStyle() | Font.BOLD));
		seriesListLabel.setText(Messages.getPrimaryLogger().getString("export.seriesListLabel")); // NOI18N

		seriesPanel.setBackground(new java.awt.Color(255, 0, 0));
		seriesPanel.setLayout(new java.awt.BorderLayout());

		seriesScroll.setMaximumSize(new java.awt.Dimension(800, 300));

		seriesContainer.setLayout(null);

		ColumnLayout columnLayout = new ColumnLayout(0);
		columnLayout.setFillWidth(true);
		seriesContainer.setLayout(columnLayout);

		// seriesContainer is the scrolled view, so a long series list scrolls within seriesScroll
		// instead of growing the panel.
		seriesScroll.setViewportView(seriesContainer);

		seriesPanel.add(seriesScroll, java.awt.BorderLayout.CENTER);

		selectAllButton.setText(Messages.getPrimaryLogger().getString("export.selectAllSeriesCaption")); // NOI18N
		selectAllButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				selectAllSeries(evt);
			}
		});

		deselectAllButton.setText(Messages.getPrimaryLogger().getString("export.deselectAllSeriesCaption")); // NOI18N
		deselectAllButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				deselectAllSeries(evt);
			}
		});

		objectsHeading.setFont(objectsHeading.getFont().deriveFont(objectsHeading.getFont().getStyle() | Font.BOLD));
		objectsHeading.setText(Messages.getPrimaryLogger().getString("export.dicomObjectsToExport")); // NOI18N

		// Each option box starts from the value last saved to ViewerSettings by exportSelected.
		presentationStatesBox.setSelected(ViewerSettings.getInstance().dcmSavePsEnabled);
		presentationStatesBox.setText(Messages.getPrimaryLogger().getString("export.expPSCaption")); // NOI18N
		presentationStatesBox.setMargin(new java.awt.Insets(0, 2, 0, 2));

		keyImagesBox.setSelected(ViewerSettings.getInstance().dcmSaveKiEnabled);
		keyImagesBox.setText(Messages.getPrimaryLogger().getString("export.expKICaption")); // NOI18N
		keyImagesBox.setMargin(new java.awt.Insets(0, 2, 0, 2));

		exportButton.setText(Messages.getPrimaryLogger().getString("export.asDicom")); // NOI18N
		exportButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				exportSelected(evt);
			}
		});

		streamCompressionLabel.setFont(streamCompressionLabel.getFont().deriveFont(streamCompressionLabel.getFont().getStyle() | Font.BOLD));
		streamCompressionLabel.setText(Messages.getPrimaryLogger().getString("export.streamCompressionLabel")); // NOI18N

		// The stream compression label and box share the same test: showHistory on, destination 0
		// and mode 0.
		if (Settings.getInstance().showHistory &&
				getContext().getDestination()==0 &&
				mode==0) {
			streamCompressionLabel.setVisible(true);
		} else {
			streamCompressionLabel.setVisible(false);
		}

		streamCompressionBox.setSelected(ViewerSettings.getInstance().dcmStreamCompEnabled);
		streamCompressionBox.setText(Messages.getPrimaryLogger().getString("export.streamCompressionCaption")); // NOI18N
		streamCompressionBox.setMargin(new java.awt.Insets(0, 2, 0, 2));

		if (Settings.getInstance().showHistory &&
			getContext().getDestination()==0 &&
			mode==0) {
			streamCompressionBox.setVisible(true);
		} else {
			streamCompressionBox.setVisible(false);
		}

		anonymLabel.setFont(anonymLabel.getFont().deriveFont(anonymLabel.getFont().getStyle() | Font.BOLD));
		anonymLabel.setText(Messages.getPrimaryLogger().getString("export.anonymLabel")); // NOI18N

		anonymizeBox.setSelected(ViewerSettings.getInstance().dcmAnonymizeOnExpEnabled);
		anonymizeBox.setText(Messages.getPrimaryLogger().getString("export.anonymCaption")); // NOI18N
		anonymizeBox.setMargin(new Insets(0, 2, 0, 2));

		// Toggling anonymization also enables or disables the preferences button through
		// onAnonymizeToggled.
		anonymizeBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onAnonymizeToggled(e);
			}
		});

		anonPrefsButton.setText(Messages.getPrimaryLogger().getString("export.anonymPrefsCaption")); // NOI18N
		// The preferences button starts enabled only if anonymization is on, matching the box's
		// initial state.
		anonPrefsButton.setEnabled(ViewerSettings.getInstance().dcmAnonymizeOnExpEnabled);
		anonPrefsButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				openAnonymPrefs(evt);
			}
		});

		origFilesBox.setSelected(ViewerSettings.getInstance().dcmSaveOrigFilesEnabled);
		origFilesBox.setText(Messages.getPrimaryLogger().getString("export.expOrigFiles")); // NOI18N
		origFilesBox.setMargin(new java.awt.Insets(0, 2, 0, 2));

		destinationLabel.setFont(destinationLabel.getFont().deriveFont(destinationLabel.getFont().getStyle() | Font.BOLD));
		destinationLabel.setText(Messages.getPrimaryLogger().getString("export.destinationHeading"));
		// The destination heading, AE label and combo are visible under the same three conditions:
		// destination 0, the dicomization flag set and a non-empty storageDir.
		destinationLabel.setVisible(getContext().getDestination()==0 && 
				ViewerSettings.getInstance().isDicomizationFlag() &&
				Settings.getInstance().storageDir.length()>0);

		aeLabel.setText(Messages.getPrimaryLogger().getString("export.desinationAE"));
		aeLabel.setVisible(getContext().getDestination()==0 && 
				ViewerSettings.getInstance().isDicomizationFlag() &&
				Settings.getInstance().storageDir.length()>0);

		aeCombo.setVisible(getContext().getDestination()==0 && 
				ViewerSettings.getInstance().isDicomizationFlag() &&
				Settings.getInstance().storageDir.length()>0);

		// Horizontally, the AE row is indented 10 pixels and its combo is fixed at 300 wide. The
		// option boxes are indented 10 pixels under their headings, and the select buttons and
		// export button align to the trailing edge.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addGap(10, 10, 10)
						.addComponent(aeLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(aeCombo, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(seriesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
								.addGap(0, 0, Short.MAX_VALUE)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
									.addComponent(exportButton, GroupLayout.Alignment.TRAILING)
									.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
										.addComponent(selectAllButton)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(deselectAllButton)
									)
								)
							)
							.addGroup(layout.createSequentialGroup()
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
									.addComponent(objectsHeading)
									.addComponent(streamCompressionLabel)
									.addComponent(anonymLabel)
									.addGroup(layout.createSequentialGroup()
										.addGap(10, 10, 10)
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
											.addComponent(streamCompressionBox)
											.addComponent(origFilesBox)
											.addComponent(presentationStatesBox)
											.addComponent(keyImagesBox)
											.addGroup(layout.createSequentialGroup()
												.addComponent(anonymizeBox)
												.addGap(18, 18, 18)
												.addComponent(anonPrefsButton)
											)
										)
									)
									.addComponent(seriesListLabel)
									.addComponent(destinationLabel)
								)
								.addGap(0, 214, Short.MAX_VALUE)
							)
						)
						.addContainerGap()
					)
				)
			)
		);
		// Vertically the rows run top to bottom: series heading, series panel fixed at 170 high,
		// select buttons, object options, anonymization, stream compression, destination, and then
		// the export button. The stretchable gap before the export button pushes it to the bottom.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(seriesListLabel)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(seriesPanel, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(deselectAllButton)
					.addComponent(selectAllButton)
				)
				.addGap(18, 18, 18)
				.addComponent(objectsHeading)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(origFilesBox)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(presentationStatesBox)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(keyImagesBox)
				.addGap(18, 18, 18)
				.addComponent(anonymLabel)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(anonymizeBox)
					.addComponent(anonPrefsButton)
				)
				.addGap(18, 18, 18)
				.addComponent(streamCompressionLabel)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(streamCompressionBox)
				.addGap(18, 18, 18)
				.addComponent(destinationLabel)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(aeLabel)
					.addComponent(aeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(exportButton)
				.addContainerGap()
			)
		);
		
		
	}

	/**
	 * Checks every series box; before any boxes exist it does nothing.
	 */
	private void selectAllSeries(java.awt.event.ActionEvent evt) {
		if (seriesBoxes!=null) {
			for (int i=0; i<seriesBoxes.length; i++) {
				seriesBoxes[i].setSelected(true);
			}
		}
	}    

	/**
	 * Clears every series box, with the same null guard as selectAllSeries.
	 */
	private void deselectAllSeries(java.awt.event.ActionEvent evt) { 
		if (seriesBoxes!=null) {
			for (int i=0; i<seriesBoxes.length; i++) {
				seriesBoxes[i].setSelected(false);
			}
		}
	}

	/**
	 * Writes every option back to ViewerSettings first, so the next panel built starts with these
	 * choices. It then collects the SeriesNode for each checked box by index and calls
	 * exportDicom.
	 */
	private void exportSelected(java.awt.event.ActionEvent evt) {

		ViewerSettings.getInstance().dcmAnonymizeOnExpEnabled = this.anonymizeBox.isSelected();
		ViewerSettings.getInstance().dcmSaveOrigFilesEnabled = this.origFilesBox.isSelected();
		ViewerSettings.getInstance().dcmSavePsEnabled = this.presentationStatesBox.isSelected();
		ViewerSettings.getInstance().dcmSaveKiEnabled = this.keyImagesBox.isSelected();
		ViewerSettings.getInstance().dcmStreamCompEnabled = this.streamCompressionBox.isSelected();

		// Stores null when the combo has no selection.
		ViewerSettings.getInstance().dcmExportDestAeTitle = (String) this.aeCombo.getSelectedItem();

		ArrayList sLIst = new ArrayList();
		int selected = 0;
		if (seriesBoxes!=null) {
			for (int i=0; i<this.seriesBoxes.length; i++) {
				if (seriesBoxes[i].isSelected()) {
					sLIst.add((SeriesNode) this.seriesList.elementAt(i));
					selected ++;
				}
			}
		}

		// The AE title is sent only when the destination widgets are visible; otherwise, or when
		// the combo has no selection, an empty string is passed.
		String destAeTitle = "";

		if (getContext().getDestination()==0 &&
			ViewerSettings.getInstance().isDicomizationFlag() &&
			Settings.getInstance().storageDir.length()>0) {
			destAeTitle = (String) aeCombo.getSelectedItem();
			if (destAeTitle==null) {
				destAeTitle = "";
			}
		}

		// The writer ignores log messages, disables the export button on writeTimestamped and
		// enables it again on writeValue; when these fire is up to exportDicom.
		ValueWriter writer = new ValueWriter() {
			@Override
			public void writeTimestampedLog(Object msg,long time,String prefix) {
			}
			@Override
			public void writeTimestamped(Object msg,long time,String prefix) {
				setExportEnabled(false);
			}
			@Override
			public void writeValue(Object msg,String prefix) {
				setExportEnabled(true);
			}
		};

		ViewerFrame screenPanel = getContext().getModel();

		ImageViewer.getInstance().getAnnotationManager().exportDicom(
				screenPanel,
				getContext(),
				getContext().getDestination(),
				sLIst,
				origFilesBox.isSelected(),
				presentationStatesBox.isSelected(),
				keyImagesBox.isSelected(),
				destAeTitle,
				anonymizeBox.isSelected(),
				streamCompressionBox.isSelected(),
				writer);    // the writer disables and re-enables the export button

	}

	/**
	 * Keeps the preferences button enabled exactly when anonymization is checked.
	 */
	private void onAnonymizeToggled(ActionEvent e) {
		this.anonPrefsButton.setEnabled(this.anonymizeBox.isSelected());
	}

	private void openAnonymPrefs(java.awt.event.ActionEvent evt) {
		ViewerFrame model = getContext().getModel();
		AnonymPrefsDialog dialog = new AnonymPrefsDialog(viewer,model,getContext());
		dialog.setVisible(true);
	}

	private JLabel seriesListLabel;
	private JLabel objectsHeading;
	private JButton anonPrefsButton;
	private JCheckBox anonymizeBox;
	private JLabel anonymLabel;
	private JButton deselectAllButton;
	private JLabel aeLabel;
	/**
	 * Package-private so ExportDestLoader can fill and select it.
	 */
	JComboBox aeCombo;
	private JLabel destinationLabel;
	private JCheckBox keyImagesBox;
	private JCheckBox origFilesBox;
	private JCheckBox presentationStatesBox;
	private JButton exportButton;
	private JButton selectAllButton;
	private JPanel seriesPanel;
	private JPanel seriesContainer;
	private JScrollPane seriesScroll;
	private JCheckBox streamCompressionBox;
	private JLabel streamCompressionLabel;

}
