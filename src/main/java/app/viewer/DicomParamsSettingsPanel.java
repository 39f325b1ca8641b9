/*
 * Edits the DICOM network parameters held in the ViewerSettings singleton through a form of text
 * fields, each paired with an icon label that shows whether its content passes validation. The
 * form is built lazily in markInitialized, which creates the components, copies the current values
 * in with loadSettings and then runs validateFields. Every change to a field re-runs
 * validateFields through a document listener, so the icons follow the text as it is typed. When
 * the dialog applies or confirms, the fields are validated again and saveSettings runs only if
 * every check passes; a page that was never initialized passes without touching the settings.
 */
package app.viewer;

import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Dimension;

import javax.swing.JOptionPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;

/**
 * Settings page for the DICOM network parameters: the AE titles, the SCP listening address and
 * port, the maximum concurrent associations, the ARTIM timer and the maximum PDU size. Values are
 * copied from the DicomParams in ViewerSettings and written back only after the fields pass
 * validation.
 */
public class DicomParamsSettingsPanel extends SettingsPanel {

	/** Creates new DicomParamsSettingsPanel */
	public DicomParamsSettingsPanel(ImageViewer dataSource, SettingsDialog panelContext) {
		super(dataSource, panelContext);
	}

	@Override
	public void markInitialized() {
		
		// The components, filters and listeners must exist first: loadSettings writes into these
		// fields, and each of its setText calls already triggers validateFields through the
		// listeners installed in initComponents.
		initComponents();
		
		loadSettings();
		
		// Runs once more so every icon is set, even for a field where loading raised no document
		// event.
		validateFields();
		
		// The superclass step runs only after the form has been built, loaded and checked.
		super.markInitialized();
		
	}
	
	@Override
	public boolean isApplyAllowed() {
		// The fields are created only in markInitialized, so until then they are null; a page that
		// was never opened skips validation and saving and returns true.
		if(initialized) {
			if(!validateFields()) {
				// On failure nothing is saved and false is returned so the dialog refuses the
				// apply; the icons already mark which field is wrong.
				SwingUtils.showInfoDialog(this, 
						Messages.getPrimaryLogger().getString("err.dlg.invalidDcmParams.msg"),
						Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
						JOptionPane.OK_OPTION);
				return false;
			}
			// Reached only when every numeric check passed, so the parsing inside saveSettings
			// works on text that validateFields accepted.
			saveSettings();
		}
		return true;
	}
	
	@Override
	public boolean isCancelAllowed() {
		return true;
	}
	
	@Override
	public boolean isOkAllowed() {
		if(initialized) {
			if(!validateFields()) {
				// Unlike the apply path, OK first brings this page to the front so the invalid
				// icons are visible behind the message.
				getDialog().selectPage(getDialog().getDicomParamsPage());
				SwingUtils.showInfoDialog(this, 
						Messages.getPrimaryLogger().getString("err.dlg.invalidDcmParams.msg"),
						Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
						JOptionPane.OK_OPTION);
				return false;
			}
			saveSettings();
		}
		return true;
	}
	
	/**
	 * Returns true only when all four numeric fields pass. Every check runs whatever the earlier
	 * ones returned, so each icon reflects its own field and not just the first failure.
	 */
	private boolean validateFields() {
		boolean valid = true;
		
		scpAetIcon.setIcon(validIcon);
		storeScuAetIcon.setIcon(validIcon);
		printScuAetIcon.setIcon(validIcon);
		scpListeningAddressIcon.setIcon(validIcon);
		
		// The port text must be an integer in the range 0 to 65535. For example "70000" sets the
		// invalid icon and clears valid, yet the checks below still run and update their icons.
		boolean portValid = SwingUtils.isIntegerInRange(scpListeningPortField.getText(), 0, 65535);
		if(portValid) {
			scpListeningPortIcon.setIcon(validIcon);
		}
		else {
			scpListeningPortIcon.setIcon(invalidIcon);
		}		
		valid &= portValid;
		
		// The concurrent association count must lie between 0 and 50; the result is folded into
		// valid with &= as for the port.
		boolean maxConcValid = SwingUtils.isIntegerInRange(maxConcAssocsField.getText(), 0, 50);
		if(maxConcValid) {
			maxConcAssocsIcon.setIcon(validIcon);
		}
		else {
			maxConcAssocsIcon.setIcon(invalidIcon);
		}
		valid &= maxConcValid;
		
		
		// The ARTIM value must lie between 250 and 120000. This check and the next one clear valid
		// directly instead of through a temporary, with the same effect.
		if(SwingUtils.isIntegerInRange(artimTimerField.getText(),250,120000)) {
			artimTimerIcon.setIcon(validIcon);
		}
		else {
			artimTimerIcon.setIcon(invalidIcon);
			valid = false;
		}
		
		// The maximum PDU size must lie between 1024 and 16*1024*1024 = 16777216.
		if(SwingUtils.isIntegerInRange(maxPduField.getText(),1024,16*1024*1024)) {
			maxPduIcon.setIcon(validIcon);
		}
		else {
			maxPduIcon.setIcon(invalidIcon);
			valid = false;
		}
		
		return valid;
	}
	
	/**
	 * Copies each DicomParams value into its field, turning the numbers into decimal text by
	 * concatenation with an empty string. Each setText fires that field's listener, so validation
	 * runs repeatedly as loading proceeds.
	 */
	private void loadSettings() {
		scpAetField.setText(ViewerSettings.getInstance().getDicomParams().getScpAeTitle());
		storeScuAetField.setText(ViewerSettings.getInstance().getDicomParams().getStoreScuAeTitle());
		printScuAetField.setText(ViewerSettings.getInstance().getDicomParams().getPrintScuAeTitle());
		scpListeningAddressField.setText(ViewerSettings.getInstance().getDicomParams().getListeningAddress());
		scpListeningPortField.setText(""+ViewerSettings.getInstance().getDicomParams().getListeningPort());
		maxConcAssocsField.setText(""+ViewerSettings.getInstance().getDicomParams().getMaxAssocCount());
		artimTimerField.setText(""+ViewerSettings.getInstance().getDicomParams().getArtimValue());
		maxPduField.setText(""+ViewerSettings.getInstance().getDicomParams().getMaxPduSize());
	}
	
	private void saveSettings() {
		
		// All four numbers are parsed before any setter runs, so a NumberFormatException leaves
		// the stored params unchanged; the catch only prints the stack trace.
		try {
			final int port = Integer.parseInt(scpListeningPortField.getText());
			final int maxConcAssocs = Integer.parseInt(maxConcAssocsField.getText());
			// ARTIM is parsed as a long to match setArtimValue, while the other three values are
			// ints.
			final long artimTimer = Long.parseLong(artimTimerField.getText());
			final int maxPdu = Integer.parseInt(maxPduField.getText());

			ViewerSettings.getInstance().getDicomParams().setScpAeTitle(scpAetField.getText());
			ViewerSettings.getInstance().getDicomParams().setStoreScuAeTitle(storeScuAetField.getText());
			ViewerSettings.getInstance().getDicomParams().setPrintScuAeTitle(printScuAetField.getText());
			// Only the address is trimmed, so " host " is stored as "host"; the AE titles are
			// saved exactly as typed.
			ViewerSettings.getInstance().getDicomParams().setListeningAddress(scpListeningAddressField.getText().trim());
			ViewerSettings.getInstance().getDicomParams().setListeningPort(port);
			ViewerSettings.getInstance().getDicomParams().setMaxAssocCount(maxConcAssocs);
			ViewerSettings.getInstance().getDicomParams().setArtimValue(artimTimer);
			ViewerSettings.getInstance().getDicomParams().setMaxPduSize(maxPdu);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/** This method is called from markInitialized() to
	 * initialize the form.
	 */
	private void initComponents() {

		// Every component is created here rather than in the constructor, which is why the rest of
		// the class checks the initialized flag before touching a field.
		buttonGroup = new javax.swing.ButtonGroup();
		scpAetLabel = new javax.swing.JLabel();
		scpAetField = new javax.swing.JTextField();
		printScuAetLabel = new javax.swing.JLabel();
		printScuAetField = new javax.swing.JTextField();
		storeScuAetLabel = new javax.swing.JLabel();
		storeScuAetField = new javax.swing.JTextField();
		scpListeningPortLabel = new javax.swing.JLabel();
		scpListeningPortField = new javax.swing.JTextField();
		maxPduLabel = new javax.swing.JLabel();
		maxPduField = new javax.swing.JTextField();
		maxConcAssocsLabel = new javax.swing.JLabel();
		maxConcAssocsField = new javax.swing.JTextField();
		scpListeningAddressField = new javax.swing.JTextField();
		scpListeningAddressLabel = new javax.swing.JLabel();
		artimTimerField = new javax.swing.JTextField();
		artimTimerLabel = new javax.swing.JLabel();
		scpAetIcon = new javax.swing.JLabel();
		storeScuAetIcon = new javax.swing.JLabel();
		printScuAetIcon = new javax.swing.JLabel();
		scpListeningAddressIcon = new javax.swing.JLabel();
		scpListeningPortIcon = new javax.swing.JLabel();
		maxConcAssocsIcon = new javax.swing.JLabel();
		maxPduIcon = new javax.swing.JLabel();
		artimTimerIcon = new javax.swing.JLabel();

		scpAetLabel.setText(Messages.getPrimaryLogger().getString("dicomParams.scpAET"));

		((AbstractDocument)scpAetField.getDocument()).setDocumentFilter(new LengthLimitFilter(16));
		// Any insert, removal or attribute change re-runs the whole validateFields, not just this
		// field's check, so all the listeners below behave the same; the three AE title fields get
		// a LengthLimitFilter of 16.
		scpAetField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				validateFields();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				validateFields();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				validateFields();
			}
		});

		printScuAetLabel.setText(Messages.getPrimaryLogger().getString("dicomParams.printSCUAET"));

		((AbstractDocument)printScuAetField.getDocument()).setDocumentFilter(new LengthLimitFilter(16));
		printScuAetField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				validateFields();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				validateFields();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				validateFields();
			}
		});

		storeScuAetLabel.setText(Messages.getPrimaryLogger().getString("dicomParams.storeSCUAET"));

		((AbstractDocument)storeScuAetField.getDocument()).setDocumentFilter(new LengthLimitFilter(16));
		storeScuAetField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				validateFields();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				validateFields();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				validateFields();
			}
		});

		scpListeningPortLabel.setText(Messages.getPrimaryLogger().getString("dicomParams.scpListeningPort"));

		((AbstractDocument)scpListeningPortField.getDocument()).setDocumentFilter(new LengthLimitFilter(5));
		// The port field gets a filter of 5, the number of digits in the largest valid port,
		// 65535.
		scpListeningPortField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				validateFields();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				validateFields();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				validateFields();
			}
		});

		maxPduLabel.setText(Messages.getPrimaryLogger().getString("dicomParams.maxPDUSize"));

		((AbstractDocument)maxPduField.getDocument()).setDocumentFilter(new LengthLimitFilter(7));
		// The PDU size field gets a filter of 7 and the same validating listener.
		maxPduField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				validateFields();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				validateFields();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				validateFields();
			}
		});

		maxConcAssocsLabel.setText(Messages.getPrimaryLogger().getString("dicomParams.scpMaxConcAssocs"));

		((AbstractDocument)maxConcAssocsField.getDocument()).setDocumentFilter(new LengthLimitFilter(2));
		// A filter of 2 on the association count covers the upper bound of 50.
		maxConcAssocsField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				validateFields();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				validateFields();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				validateFields();
			}
		});

		// The listening address field gets no length filter, only the validating listener.
		scpListeningAddressField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				validateFields();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				validateFields();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				validateFields();
			}
		});

		scpListeningAddressLabel.setText(Messages.getPrimaryLogger().getString("dicomParams.scpListeningAddress"));

		((AbstractDocument)artimTimerField.getDocument()).setDocumentFilter(new LengthLimitFilter(6));
		// A filter of 6 on the ARTIM field covers its upper bound of 120000.
		artimTimerField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				validateFields();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				validateFields();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				validateFields();
			}
		});

		artimTimerLabel.setText(Messages.getPrimaryLogger().getString("dicomParams.artimTimer"));

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		// Each horizontal row is label, field and icon in sequence; only the SCP AE field has an
		// explicit preferred width of 396 with an unbounded maximum.
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup()
										.addComponent(scpAetLabel)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(scpAetField, javax.swing.GroupLayout.DEFAULT_SIZE, 396, Short.MAX_VALUE)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(scpAetIcon))
										.addGroup(layout.createSequentialGroup()
												.addComponent(artimTimerLabel)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
												.addComponent(artimTimerField)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(artimTimerIcon))
												.addGroup(layout.createSequentialGroup()
														.addComponent(printScuAetLabel)
														.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
														.addComponent(printScuAetField)
														.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(printScuAetIcon))
														.addGroup(layout.createSequentialGroup()
																.addComponent(storeScuAetLabel)
																.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
																.addComponent(storeScuAetField)
																.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(storeScuAetIcon))
																.addGroup(layout.createSequentialGroup()
																		.addComponent(scpListeningAddressLabel)
																		.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
																		.addComponent(scpListeningAddressField)
																		.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(scpListeningAddressIcon))
																		.addGroup(layout.createSequentialGroup()
																				.addComponent(scpListeningPortLabel)
																				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
																				.addComponent(scpListeningPortField)
																				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																				.addComponent(scpListeningPortIcon))
																				.addGroup(layout.createSequentialGroup()
																						.addComponent(maxConcAssocsLabel)
																						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
																						.addComponent(maxConcAssocsField)
																						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																						.addComponent(maxConcAssocsIcon))
																						.addGroup(layout.createSequentialGroup()
																								.addComponent(maxPduLabel)
																								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
																								.addComponent(maxPduField)
																								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																								.addComponent(maxPduIcon)))
																								.addContainerGap())
				);

		// Linking the label widths makes every field start at the same x position, whatever the
		// length of the longest label text.
		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {artimTimerLabel, maxPduLabel, printScuAetLabel, scpAetLabel, scpListeningAddressLabel, scpListeningPortLabel, maxConcAssocsLabel, storeScuAetLabel});

		// The vertical group fixes the order on screen: the three AE titles, an 18-pixel gap, then
		// address, port, associations, PDU size and ARTIM last. The order of the horizontal groups
		// does not affect positions.
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(scpAetLabel)
								.addComponent(scpAetField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(scpAetIcon))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(printScuAetLabel)
										.addComponent(printScuAetField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(printScuAetIcon))
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
												.addComponent(storeScuAetLabel)
												.addComponent(storeScuAetField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
												.addComponent(storeScuAetIcon))
												.addGap(18, 18, 18)
												.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(scpListeningAddressLabel)
														.addComponent(scpListeningAddressField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(scpListeningAddressIcon))
														.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
														.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
																.addComponent(scpListeningPortLabel)
																.addComponent(scpListeningPortField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
																.addComponent(scpListeningPortIcon))
																.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
																		.addComponent(maxConcAssocsLabel)
																		.addComponent(maxConcAssocsField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
																		.addComponent(maxConcAssocsIcon))
																		.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																		.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
																				.addComponent(maxPduLabel)
																				.addComponent(maxPduField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
																				.addComponent(maxPduIcon))
																				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
																						.addComponent(artimTimerLabel)
																						.addComponent(artimTimerField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
																						.addComponent(artimTimerIcon))
																						.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);

		// In each row the label, icon and field are given one shared height, so the rows stay even
		// whatever size each component prefers.
		layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {scpAetLabel, scpAetIcon, scpAetField});

		layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {printScuAetLabel, printScuAetIcon, printScuAetField});

		layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {storeScuAetLabel, storeScuAetIcon, storeScuAetField});

		layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {scpListeningAddressLabel, scpListeningAddressIcon, scpListeningAddressField});

		layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {scpListeningPortLabel, scpListeningPortIcon, scpListeningPortField});

		layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {maxConcAssocsLabel, maxConcAssocsIcon, maxConcAssocsField});

		layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {maxPduLabel, maxPduIcon, maxPduField});

		layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {artimTimerLabel, artimTimerIcon, artimTimerField});

	}


	// Variables declaration
	private javax.swing.JLabel artimTimerLabel;
	/**
	 * Each Icon label shows validIcon or invalidIcon for the field beside it, as set by
	 * validateFields.
	 */
	private javax.swing.JLabel artimTimerIcon;
	private javax.swing.JTextField artimTimerField;
	private javax.swing.ButtonGroup buttonGroup;
	private javax.swing.JLabel maxPduLabel;
	private javax.swing.JLabel maxPduIcon;
	private javax.swing.JTextField maxPduField;
	private javax.swing.JLabel printScuAetLabel;
	private javax.swing.JLabel printScuAetIcon;
	private javax.swing.JTextField printScuAetField;
	private javax.swing.JLabel scpAetLabel;
	private javax.swing.JLabel scpAetIcon;
	private javax.swing.JTextField scpAetField;
	private javax.swing.JLabel scpListeningAddressLabel;
	private javax.swing.JLabel scpListeningAddressIcon;
	private javax.swing.JTextField scpListeningAddressField;
	private javax.swing.JLabel scpListeningPortLabel;
	private javax.swing.JLabel scpListeningPortIcon;
	private javax.swing.JTextField scpListeningPortField;
	private javax.swing.JLabel maxConcAssocsLabel;
	private javax.swing.JLabel maxConcAssocsIcon;
	private javax.swing.JTextField maxConcAssocsField;
	private javax.swing.JLabel storeScuAetLabel;
	private javax.swing.JLabel storeScuAetIcon;
	private javax.swing.JTextField storeScuAetField;
	// End of variables declaration

	public static final SVGIcon validIcon;
	public static final SVGIcon invalidIcon;
	static {
		// The icons are loaded once, when the class is loaded, and every panel instance and every
		// icon label share them; each is sized to a square of SwingUtils.getButtonSize().
		validIcon = SwingUtils.loadSvgIcon("ValidateOK.svg");
		validIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(),SwingUtils.getButtonSize()));
		invalidIcon = SwingUtils.loadSvgIcon("ValidateKO.svg");
		invalidIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(),SwingUtils.getButtonSize()));
	}
}
