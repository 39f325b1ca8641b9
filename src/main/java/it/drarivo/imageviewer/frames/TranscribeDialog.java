/*
 * Shows one study's report text in a dialog for reading or editing, can fetch that text from a URL
 * first, and saves edits through a background StudyStatusUpdater. Callers set the study, read-only
 * flag, state, text, download flag, URL and display frame, then call openDialog, which builds the
 * components from the study, fills them and registers for display events; showing the dialog
 * follows. Worker results come back through reportFailure on another thread, which advances
 * transcribeState and hands all widget changes to the event thread. While open, it warns when the
 * image selected on the main screen belongs to a different study, and setVisible, dispose and
 * onComponentShown keep bookmark-manager phases and screen focusability in balance.
 */
package it.drarivo.imageviewer.frames;

import app.viewer.DateValue;
import app.viewer.DicomImage;
import app.viewer.DicomObject;
import app.viewer.Messages;
import app.viewer.ObjectUtil;
import app.viewer.PersonNameValue;
import app.viewer.Series;
import app.viewer.ServerQueryTask;
import app.viewer.StudyStatusUpdater;
import app.viewer.Study;
import app.viewer.SwingUtils;
import app.viewer.ViewerFrame;
import app.viewer.ViewerSettings;

import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.DisplayListener2;
import it.drarivo.imageviewer.display.ImageDisplayListener;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.MoviePlayer;
import it.drarivo.imageviewer.display.MultiImagePanel;
import it.drarivo.imageviewer.listeners.MessageListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowListener;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class TranscribeDialog extends JDialog
		implements ImageDisplayListener, DisplayListener2, MessageListener, ActionListener, ComponentListener, FocusListener, WindowListener {

	// ========== State ==========
	private ImageViewer imageViewer;
	private ViewerFrame parentFrame = null;
	private ViewerFrame displayFrame = null;
	/**
	 * Shown progression: 1 waits for a download, 2 means the text is ready for reading or editing,
	 * and 3 means the save callback has arrived; the buttons become usable only in state 2.
	 */
	private int transcribeState = 0;
	private boolean autoFetch = true;
	/**
	 * Set to 0 by saveReport and to 1 by cancel.
	 */
	private int result = 1;

	/**
	 * Kept so the save callback can ask the task whether it succeeded.
	 */
	private StudyStatusUpdater transcriptionTask = null;
	private StudyStatusUpdater secondaryTask = null;
	private ServerQueryTask reportDownloader = null;

	/**
	 * Never shown on screen; printReport assembles the printed text in it so the on-screen layout
	 * stays unchanged.
	 */
	private JTextArea printArea = new JTextArea();

	private DicomObject study = null;
	private String reportText = "";
	private boolean downloadReport = false;
	private boolean readOnly = false;
	private String reportUrl = "";
	/**
	 * Tracks whether a begin call has been made to the bookmark manager, so setVisible and dispose
	 * issue each matching end call at most once.
	 */
	private boolean visible = false;
	/**
	 * True while the different-study warning is displayed; updateWarning only touches the label
	 * when this flag disagrees with what it sees.
	 */
	private boolean differentStudyWarned = false;

	// ========== Constructor ==========
	public TranscribeDialog(ImageViewer imageViewer,
			ViewerFrame owner, boolean modal) {
		super(owner.getWindow(), "", modal);
		this.imageViewer = imageViewer;
		this.parentFrame = owner;
	}

	/**
	 * Removes this dialog from the display manager and from the panel selected now; earlier panels
	 * were already dropped in selectedImageDisplayPanelChanged as the selection moved.
	 */
	private void unregisterListeners() {
		it.drarivo.imageviewer.ImageViewer.getInstance().getDisplayManager().removeListener(this);
		if (it.drarivo.imageviewer.ImageViewer.getInstance().getDisplayManager().getSelectedPanel() != null) {
			it.drarivo.imageviewer.ImageViewer.getInstance().getDisplayManager().getSelectedPanel().removeListener(this);
		}
	}

	// ========== Public API ==========

	public void setDisplayFrame(ViewerFrame display) {
		// Must be set before openDialog registers listeners, because updateWarning dereferences it
		// on every display event.
		this.displayFrame = display;
	}

	/**
	 * The report study is taken from the study's first file item, and the displayed study only
	 * from the selected image when displayFrame is the main screen. The label is rewritten only
	 * when its state changes. Example: the report is study A and the selected image is from B with
	 * no warning showing, so the first clause holds and the warning is set; selecting an image
	 * from A later makes the second clause hold and the label is cleared.
	 */
	private void updateWarning() {
		Study reportStudy = study.getFileItem(0).getSeries().getStudy();
		Study displayStudy = null;

		// Get study from main screen
		if (displayFrame.isMainScreen()) {
			DicomImage img = it.drarivo.imageviewer.ImageViewer.getInstance().getDisplayManager().getSelectedImage();
			if (img != null)
				displayStudy = img.getSeries().getStudy();
		}

		final Study fs = displayStudy;

		if (!ObjectUtil.equalsNullSafe(reportStudy, displayStudy)
				&& !differentStudyWarned
				|| ObjectUtil.equalsNullSafe(reportStudy, displayStudy)
						&& differentStudyWarned
				|| displayStudy == null && differentStudyWarned) {

			final String wm;
			final SVGIcon warnIX;

			// The warning is only shown when an image is selected and its study differs; every
			// other case that reaches here clears it.
			if (displayStudy != null
					&& !ObjectUtil.equalsNullSafe(reportStudy, fs)) {
				differentStudyWarned = true;
				wm = Messages.getPrimaryLogger().getString("warn.selStudyDiffRepStudy.msg");
				warnIX = SwingUtils.loadSvgIcon("WarningISO.svg");
				SwingUtils.resizeSvgIcon(warnIX, SwingUtils.getToolbarSize());
			} else {
				differentStudyWarned = false;
				wm = "";
				warnIX = null;
			}
			// Widget updates are passed to the event thread; pack() resizes the dialog because the
			// warning text changes the width it needs.
			SwingUtils.runOnEventThread(new Runnable() {
				@Override
				public void run() {
					warningLabel.setText(wm);
					warningLabel.setIcon(warnIX);

					pack();
					revalidate();
					repaint();
				}
			}, false);
		}
	}

	@Override
	public void setVisible(boolean vi) {
		// Begin and end calls are chosen by readOnly, so readOnly must not change while the dialog
		// is visible or the end call will not match the begin.
		if (vi && !visible) {
			if (readOnly)
				imageViewer.getBookmarkManager().beginViewFetch();
			else
				imageViewer.getBookmarkManager().beginSrRetrieval();
		} else if (!vi && visible) {
			if (readOnly)
				imageViewer.getBookmarkManager().endViewFetch();
			else
				imageViewer.getBookmarkManager().endSrRetrieval();
		}
		visible = vi;
		super.setVisible(vi);
		if (vi) {
			// Switching always-on-top on and straight off raises the dialog above the screen
			// windows without leaving it pinned there.
			setAlwaysOnTop(true);
			toFront();
			requestFocus();
			setAlwaysOnTop(false);
		}
	}

	@Override
	public void dispose() {
		if (visible) {
			if (readOnly)
				imageViewer.getBookmarkManager().endViewFetch();
			else
				imageViewer.getBookmarkManager().endSrRetrieval();
			visible = false;
		}

		// Restores focus to the screen windows that onComponentShown made non-focusable, under the
		// same condition.
		if (!imageViewer.embedded || ViewerSettings.getInstance().detachedScreens) {
			ArrayList wl = imageViewer.getScreens();
			for (int i = 0; i < wl.size(); i++) {
				ViewerFrame s = (ViewerFrame) wl.get(i);
				Frame f = s.getWindow();
				if (f != null)
					f.setFocusableWindowState(true);
			}
		}

		unregisterListeners();

		super.dispose();
	}

	public void openDialog() {
		// initComponents reads the study and readOnly, so setStudy and setReadOnly must be called
		// before this.
		initComponents();

		configureFields();

		// Listeners are added only after the components exist, because their callbacks write to
		// warningLabel.
		it.drarivo.imageviewer.ImageViewer.getInstance().getDisplayManager().addListener(this);
		// Also register with the active display, if there is one
		if (it.drarivo.imageviewer.ImageViewer.getInstance().getDisplayManager().getSelectedPanel() != null) {
			it.drarivo.imageviewer.ImageViewer.getInstance().getDisplayManager().getSelectedPanel().addListener(this);
		}

	}

	private void configureFields() {
		// Title
		if (readOnly) {
			this.setTitle(Messages.getPrimaryLogger().getString(
					"transcribeFrame.readOnlyFrameTitle"));
		} else {
			this.setTitle(Messages.getPrimaryLogger().getString(
					"transcribeFrame.frameTitle"));
		}

		// Font
		Font fa = SwingUtils.defaultFont;
		printArea.setFont(fa);
		printArea.setLineWrap(true);
		printArea.setWrapStyleWord(true);

		// Enable text areas and buttons according to the current
		// transcribeState
		if (autoFetch) {
			// State 2 means the text is already known and is shown at once. Otherwise either a
			// download starts, leaving OK and Print disabled until its callback, or the supplied
			// text is shown and the state jumps to 2.
			if (transcribeState == 2) {
				reportTextArea.setEnabled(true);
				okButton.setEnabled(!readOnly);
				printButton.setEnabled(true);
				cancelButton.setEnabled(true);
				reportTextArea.setText(reportText);
			} else
			{
				// The download result is only applied when transcribeState is 1, so callers that
				// ask for a download set that state first.
				if (downloadReport)
					startReportDownload();
				else {
					transcribeState = 2;
					reportTextArea.setEnabled(true);
					okButton.setEnabled(!readOnly);
					printButton.setEnabled(true);
					cancelButton.setEnabled(true);
					reportTextArea.setText(reportText);
				}
			}
		}

		okButton.setDefaultCapable(true);
		SwingUtils.centerDialog(this);
	}

	/**
	 * Builds a plain-text page (heading, patient line, study line, report header, report text) in
	 * printArea and prints it through JTextComponent.print(), which opens a print dialog. Any
	 * Throwable ends up as an error dialog with the exception text.
	 */
	public void printReport() {
		try {

			printArea.setText(Messages.getPrimaryLogger().getString(
					"transcribeFrame.printedReportHeadingLabel"));
			printArea
					.append("\n\n------------------------------------------------------------------------------\n\n");
			printArea.append(patientLabel.getText() + "  "
					+ patientIdLabel.getText());
			printArea.append("\n");
			printArea.append(studyDescrLabel.getText() + "  "
					+ studyDateLabel.getText());
			printArea
					.append("\n\n------------------------------------------------------------------------------\n\n");
			printArea.append(reportHeaderLabel.getText());
			printArea.append("\n\n");
			printArea.append(reportTextArea.getText());
			printArea
					.append("\n\n------------------------------------------------------------------------------\n\n");

			printArea.print();
		} catch (Throwable ex) {
			ex.printStackTrace();
			SwingUtils.showInfoDialog(this,
					String.format(Messages.getPrimaryLogger().getString(
							"err.dlg.printFailed.msg"), ex.toString()),
					Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	public void saveReport() {
		// Every control is disabled first so the text cannot change and the save cannot be started
		// twice while the task runs.
		result = 0;
		reportTextArea.setEnabled(false);
		okButton.setEnabled(false);
		printButton.setEnabled(false);
		cancelButton.setEnabled(false);

		// The task receives the study's patient ID, issuer of patient ID, study UID and accession
		// number, plus its referenced UID and path as the calling and called AE titles.
		String patId = study.getPatientIdCached();
		String accNo = study.getIssuerOfPatientIdCached();
		String studyUid = study.getStudyUidCached();
		String transcribedReport = study.getAccessionNumberCached();
		String sourceAet = study.getReferencedUid();
		String destAet = study.getReferencedPath();

		transcriptionTask = new StudyStatusUpdater(imageViewer, parentFrame);
		transcriptionTask.setParentDialog(this);
		transcriptionTask.setListener(this);
		transcriptionTask.setPatientId(patId);
		transcriptionTask.setIssuerOfPatientId(accNo);
		transcriptionTask.setStudyInstanceUid(studyUid);
		transcriptionTask.setAccessionNumber(transcribedReport);
		transcriptionTask.setCallingAeTitle(sourceAet);
		transcriptionTask.setCalledAeTitle(destAet);
		transcriptionTask.setQueryType(0);

		// Only the third of the seven status arguments differs from "asis".
		transcriptionTask.setStudyStatuses("asis", "asis", "true", "asis",
				"asis", "asis", "asis");
		transcriptionTask
				.setTranscribedReport(reportTextArea.getText());
		// The save runs on its own thread; its outcome is handled in reportFailure's
		// "ST_STATUS_UPDATER_THREAD" branch, which acts only in state 2 with transcriptionTask
		// set, as it is here.
		Thread transcriptionThr = new Thread(transcriptionTask);
		transcriptionThr.setPriority(Thread.NORM_PRIORITY);
		transcriptionThr.start();
	}

	public void cancel() {
		result = 1;
		dispose();
	}

	public void setTranscribeState(int i) {
		transcribeState = i;
	}

	public void setStudy(DicomObject serObj) {
		study = serObj;
	}

	public void setReportText(String text) {
		reportText = text;
	}

	public void setDownloadReport(boolean dr) {
		downloadReport = dr;
	}

	public void setReadOnly(boolean ro) {
		readOnly = ro;
	}

	public void setReportUrl(String url) {
		reportUrl = url;
	}

	private void startReportDownload() {
		// Query mode 0 with the "text/plain" label, aimed at reportUrl; the result is read in
		// reportFailure's "REPORT_DOWNLOADER_THREAD" branch.
		reportDownloader = new ServerQueryTask(imageViewer, parentFrame, this);
		reportDownloader.setListener(this);
		reportDownloader.setMode(0);
		reportDownloader.setLabel("text/plain");
		reportDownloader.setUrl(reportUrl);
		Thread qryThr = new Thread(reportDownloader);
		qryThr.setPriority(Thread.NORM_PRIORITY);
		qryThr.start();
	}

	@Override
	public void reportProgress(String srcThread) {
		// Starts a bookmark-manager phase chosen by the worker's thread name; the updater and
		// downloader phases are ended in reportFailure's finally blocks.
		if (srcThread.equals("ST_STATUS_UPDATER_THREAD"))
			imageViewer.getBookmarkManager().statusUpdateBegin();
		else if (srcThread.equals("REPORT_DOWNLOADER_THREAD"))
			imageViewer.getBookmarkManager().beginReportLoad();
		else if (srcThread.equals("ST_STATUS_RETR_THREAD"))
			imageViewer.getBookmarkManager().statusUpdateBegin();

	}

	@Override
	public void reportFailure(String srcThread) {
		// Handles both outcomes despite the method name: the code itself asks the task whether it
		// succeeded.
		if (srcThread.equals("ST_STATUS_UPDATER_THREAD")) {
			try {
				if (transcribeState == 2) {
					if (transcriptionTask != null) {
						// State moves to 3 before the event-thread work is queued, so a repeated
						// callback finds state 3 and does nothing.
						transcribeState = 3;
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								if (!transcriptionTask.wasSuccessful()) {
									SwingUtils
											.showInfoDialog(
													parentFrame,
													Messages
															.getPrimaryLogger()
															.getString("err.dlg.studyStatusTranscribedNotSet.msg"),
													Messages
															.getPrimaryLogger()
															.getString("err.dlg.generic.title"),
													JOptionPane.ERROR_MESSAGE);
								}
								// The dialog closes whether or not the save succeeded; on failure
								// the error is shown over the parent frame first.
								dispose();
							}
						});
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Runs even when the state check fails or an exception is thrown, ending the phase
				// begun in reportProgress.
				imageViewer.getBookmarkManager().endStatusUpdate();
			}
		} else if (srcThread.equals("REPORT_DOWNLOADER_THREAD")) {
			try {
				if (transcribeState == 1) {
					transcribeState = 2;
					// A failed download leaves an empty report rather than stale text.
					if (reportDownloader.isSuccess())
						reportText = reportDownloader.getResult();
					else
						reportText = "";

					// The download callback runs on the worker's thread, so enabling the controls
					// and filling the text area is queued to the event thread.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							reportTextArea.setEnabled(true);
							okButton.setEnabled(!readOnly);
							printButton.setEnabled(true);
							cancelButton.setEnabled(true);
							reportTextArea.setText(reportText);
						}
					});
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				imageViewer.getBookmarkManager().endReportLoad();
			}
		} else if (srcThread.equals("ST_STATUS_RETR_THREAD")) {
		}
	}

	@Override
	public void selectedImageDisplayPanelChanged(ImageDisplayPanel oldPanel,
			ImageDisplayPanel newPanel) {
		// Moving the per-panel listener keeps displayedImageChanged following whichever panel is
		// selected.
		if (oldPanel != null)
			oldPanel.removeListener(this);
		if (newPanel != null)
			newPanel.addListener(this);
		updateWarning();
	}

	@Override
	public void hoverImageDisplayPanelChanged(ImageDisplayPanel oldPanel,
			ImageDisplayPanel newPanel) {
	}

	@Override
	public void displayedViewingSeriesChangedInStudyPanel(
			DisplayItem displayItem, MultiImagePanel panel, Series oldSeries,
			Series newSeries) {
	}

	@Override
	public void displayedImageChangedInStudyPanel(DisplayItem displayItem,
			MultiImagePanel panel, ImageDisplayPanel iPanel, DicomImage oldImage,
			DicomImage newImage) {
	}

	@Override
	public void seriesTilingChangedInStudyPanel(DisplayItem displayItem,
			int rows, int cols, int firstImageRow, int firstImageCol) {
	}

	@Override
	public void movieStarted(MoviePlayer mp) {
	}

	@Override
	public void movieStopped(MoviePlayer mp) {
	}

	@Override
	public synchronized void zoomFactorModified(ImageDisplayPanel panel) {
	}

	@Override
	public synchronized void displayedImageChanged(ImageDisplayPanel panel,
			DicomImage oldImage, DicomImage newImage) {
		// Any image change in the selected panel can switch the study being displayed, so the
		// warning is re-evaluated.
		updateWarning();
	}

	@Override
	public synchronized void densityValueChanged(ImageDisplayPanel panel) {
	}

	private javax.swing.JButton cancelButton;
	private javax.swing.JButton okButton;
	private javax.swing.JLabel patientLabel;
	private javax.swing.JLabel patientIdLabel;
	private javax.swing.JButton printButton;
	private javax.swing.JLabel reportHeaderLabel;
	private java.awt.TextArea reportTextArea;
	private javax.swing.JLabel studyDescrLabel;
	private javax.swing.JLabel studyDateLabel;
	private javax.swing.JLabel warningLabel;

	private void initComponents()
	{
		patientLabel = new javax.swing.JLabel();
		patientIdLabel = new javax.swing.JLabel();
		studyDescrLabel = new javax.swing.JLabel();
		studyDateLabel = new javax.swing.JLabel();
		warningLabel = new javax.swing.JLabel();
		reportHeaderLabel = new javax.swing.JLabel();
		okButton = new javax.swing.JButton();
		printButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();
		reportTextArea = new java.awt.TextArea("", 10, 80,
				TextArea.SCROLLBARS_VERTICAL_ONLY);

		// The close box does nothing by itself; windowClosing routes it to the overridden dispose,
		// which ends the bookmark phase and restores screen focus.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		addComponentListener(this);

		patientLabel.setFont(patientLabel.getFont().deriveFont(
				patientLabel.getFont().getStyle() | java.awt.Font.BOLD));
		patientLabel.setText(Messages.getPrimaryLogger().getString(
				"dictateFrame.patientLabel"));

		patientIdLabel.setText("<none>");
		// The patient and study lines read cached values from study, so it must be set before this
		// runs.
		patientIdLabel
				.setText(PersonNameValue.formatPersonName(study
						.getPatientNameCached())
						+ " [ID = "
						+ study.getPatientIdCached()
						+ "], "
						+ study.getPatientSexCached()
						+ ", "
						+ DateValue.formatDefault(study
								.getPatientBirthCached()));

		studyDescrLabel
				.setFont(studyDescrLabel.getFont().deriveFont(
						studyDescrLabel.getFont().getStyle()
								| java.awt.Font.BOLD));
		studyDescrLabel.setText(Messages.getPrimaryLogger().getString(
				"dictateFrame.studyDescrLabel"));

		studyDateLabel.setText("<none>");
		studyDateLabel.setText(study.getStudyDescriptionCached()
				+ " [Date: "
				+ DateValue.formatDefault(study
						.getStudyDateCached()) + "]");

		warningLabel.setFont(warningLabel.getFont().deriveFont(
				warningLabel.getFont().getStyle() | java.awt.Font.BOLD));
		warningLabel.setForeground(new java.awt.Color(255, 0, 0));

		reportHeaderLabel.setText(Messages.getPrimaryLogger().getString(
				"transcribeFrame.reportHeaderLabel"));

		okButton.setText(Messages.getPrimaryLogger().getString(
				"transcribeFrame.okCaption"));
		// OK and Print start disabled and are enabled only on the paths in configureFields and
		// reportFailure that reach state 2; OK stays hidden in read-only mode.
		okButton.setEnabled(false);
		okButton.addActionListener(this);
		okButton.setVisible(!readOnly);

		printButton.setText(Messages.getPrimaryLogger().getString(
				"transcribeFrame.printCaption"));
		printButton.setEnabled(false);
		printButton.addActionListener(this);

		cancelButton.setText(Messages.getPrimaryLogger().getString(
				"frame.generic.cancelCaption"));
		cancelButton.addActionListener(this);

		// The AWT text area takes its background from the Swing look-and-feel defaults so it
		// matches the other components.
		reportTextArea.setBackground((Color) UIManager.getDefaults().get(
				"TextArea.background"));
		reportTextArea.setEditable(!readOnly);
		reportTextArea.setFont(SwingUtils.defaultFont);
		reportTextArea.addFocusListener(this);

		GroupLayout layout = new GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);
		// The text area starts at 580 by 296 pixels and takes extra space in both directions; the
		// buttons sit right-aligned beneath it.
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(
								GroupLayout.Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(
																reportTextArea,
																GroupLayout.DEFAULT_SIZE,
																580, Short.MAX_VALUE)
														.addGroup(
																GroupLayout.Alignment.TRAILING,
																layout
																		.createSequentialGroup()
																		.addComponent(
																				okButton)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				printButton)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				cancelButton))
														.addGroup(
																layout
																		.createSequentialGroup()
																		.addGroup(
																				layout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addGroup(
																								layout
																										.createSequentialGroup()
																										.addGroup(
																												layout
																														.createParallelGroup(
																																GroupLayout.Alignment.LEADING)
																														.addComponent(
																																studyDescrLabel)
																														.addComponent(
																																patientLabel))
																										.addPreferredGap(
																												LayoutStyle.ComponentPlacement.RELATED)
																										.addGroup(
																												layout
																														.createParallelGroup(
																																GroupLayout.Alignment.LEADING)
																														.addComponent(
																																patientIdLabel)
																														.addComponent(
																																studyDateLabel)))
																						.addComponent(
																								reportHeaderLabel)
																						.addComponent(
																								warningLabel))
																		.addGap(
																				0,
																				0,
																				Short.MAX_VALUE)))
										.addContainerGap()));
		// Linking the three buttons horizontally, and vertically below, gives them one common
		// size.
		layout.linkSize(SwingConstants.HORIZONTAL,
				new Component[] { cancelButton, okButton, printButton });

		// Top to bottom: patient row, study row, warning, report header, text area, button row,
		// separated by fixed 18-pixel gaps around the warning.
		layout
				.setVerticalGroup(layout
						.createParallelGroup(
								GroupLayout.Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												layout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(patientIdLabel)
														.addComponent(patientLabel))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.UNRELATED)
										.addGroup(
												layout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(studyDateLabel)
														.addComponent(studyDescrLabel))
										.addGap(18, 18, 18).addComponent(warningLabel).addGap(
												18, 18, 18).addComponent(
												reportHeaderLabel)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(
												reportTextArea,
												GroupLayout.DEFAULT_SIZE,
												296, Short.MAX_VALUE)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												layout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(okButton).addComponent(
																printButton).addComponent(
																cancelButton))
										.addContainerGap()));
		layout
				.linkSize(SwingConstants.VERTICAL,
						new Component[] { cancelButton, okButton,
						printButton });

		pack();
	}

	@Override
	public void actionPerformed(java.awt.event.ActionEvent evt) {
		// One listener serves all three buttons, so the event source picks the action.
		if (evt.getSource() == okButton)
			onOkClicked(evt);
		else if (evt.getSource() == printButton)
			onPrintClicked(evt);
		else if (evt.getSource() == cancelButton)
			onCancelClicked(evt);

	}

	@Override
	public void componentHidden(java.awt.event.ComponentEvent evt) {
	}

	@Override
	public void componentMoved(java.awt.event.ComponentEvent evt) {
	}

	@Override
	public void componentResized(java.awt.event.ComponentEvent evt) {
	}

	@Override
	public void componentShown(java.awt.event.ComponentEvent evt) {
		// Only this dialog's own show event counts; other sources are ignored.
		if (evt.getSource() == this) {
			onComponentShown(evt);
		}
	}

	@Override
	public void focusGained(java.awt.event.FocusEvent evt) {
	}

	@Override
	public void focusLost(java.awt.event.FocusEvent evt) {
		if (evt.getSource() == reportTextArea)
			onFocusLost(evt);
	}

	@Override
	public void windowActivated(java.awt.event.WindowEvent evt) {
	}

	@Override
	public void windowClosed(java.awt.event.WindowEvent evt) {
		if (evt.getSource() == this) {
			onWindowClosed(evt);
		}
	}

	@Override
	public void windowClosing(java.awt.event.WindowEvent evt) {
		if (evt.getSource() == this) {
			onWindowClosing(evt);
		}
	}

	@Override
	public void windowDeactivated(java.awt.event.WindowEvent evt) {
	}

	@Override
	public void windowDeiconified(java.awt.event.WindowEvent evt) {
	}

	@Override
	public void windowIconified(java.awt.event.WindowEvent evt) {
	}

	@Override
	public void windowOpened(java.awt.event.WindowEvent evt) {
		if (evt.getSource() == this) {
			onWindowOpened(evt);
		}
	}

	private void onOkClicked(java.awt.event.ActionEvent evt) {
		// Only an explicit YES goes on to save; NO and closing the box abort.
		if (SwingUtils.showYesNoCancelDialog(this, Messages
				.getPrimaryLogger().getString("msg.dlg.confirmSaveReport.msg"),
				Messages.getPrimaryLogger().getString("msg.dlg.generic.title"),
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;

		saveReport();
	}

	private void onPrintClicked(java.awt.event.ActionEvent evt) {
		printReport();
	}

	private void onCancelClicked(java.awt.event.ActionEvent evt) {
		cancel();
	}

	private void onWindowClosing(java.awt.event.WindowEvent evt) {
		dispose();
	}

	private void onWindowOpened(java.awt.event.WindowEvent evt) {
		if (readOnly) {
		}
	}

	private void onWindowClosed(java.awt.event.WindowEvent evt) {
		if (readOnly) {
		}
	}

	private void onFocusLost(java.awt.event.FocusEvent evt) {
	}

	private void onComponentShown(java.awt.event.ComponentEvent evt) {
		// Keyboard focus goes to the report text as soon as the dialog appears.
		reportTextArea.requestFocus();

		// Screen windows are made non-focusable so they cannot take focus from the dialog while it
		// is open; dispose reverses this under the same condition.
		if (!imageViewer.embedded || ViewerSettings.getInstance().detachedScreens) {
			// Make all screen windows non-focusable
			ArrayList wl = imageViewer.getScreens();
			for (int i = 0; i < wl.size(); i++) {
				ViewerFrame s = (ViewerFrame) wl.get(i);
				Frame f = s.getWindow();
				if (f != null)
					f.setFocusableWindowState(false);
			}
		}
	}
}
