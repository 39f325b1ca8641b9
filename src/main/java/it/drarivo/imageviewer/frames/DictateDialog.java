/*
 * Runs a dialog for recording, playing back and saving a voice dictation for one study, kept as a
 * WAV file under the session's Audio folder. The owner first sets the study, the read-only flag,
 * the download settings and the study context. Then initialize() binds the application's dictation
 * actions to this dialog, builds the Swing layout and sets the starting state, which may include a
 * background download of an existing recording. Recorder, player, downloader and status-updater
 * objects run on their own threads with this dialog as listener. Their callbacks update shared
 * caption, icon and enable fields, which refreshControls and updateTimeDisplay copy onto the
 * components on the event thread. Saving hands the file and the study identifiers to a background
 * status update, and discarding deletes the file; both end in dispose, which releases the actions
 * and listeners.
 */
package it.drarivo.imageviewer.frames;

import app.viewer.AppState;
import app.viewer.AudioPlayer;
import app.viewer.AudioRecorder;
import app.viewer.ClientSettings;
import app.viewer.DateValue;
import app.viewer.DicomImage;
import app.viewer.DicomObject;
import app.viewer.FormatUtil;
import app.viewer.LifecycleListener;
import app.viewer.Messages;
import app.viewer.ObjectUtil;
import app.viewer.PageController;
import app.viewer.PersonNameValue;
import app.viewer.Series;
import app.viewer.ServerQueryTask;
import app.viewer.Settings;
import app.viewer.Study;
import app.viewer.StudyStatusUpdater;
import app.viewer.SwingUtils;
import app.viewer.KeyBinding;
import app.viewer.ViewerFrame;
import app.viewer.ViewerSettings;

import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ImageDisplayListener;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.DisplayListener2;
import it.drarivo.imageviewer.display.MultiImagePanel;
import it.drarivo.imageviewer.display.MoviePlayer;
import it.drarivo.imageviewer.listeners.MessageListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Implements several listener interfaces so that one object receives recorder and player
 * callbacks, task progress and failure reports, display-manager and panel events, slider mouse
 * presses and its own window events.
 */
public class DictateDialog extends JDialog implements PageController, LifecycleListener,
		ImageDisplayListener, DisplayListener2, MessageListener, MouseListener, WindowListener {

	private ImageViewer viewer;
	private ViewerFrame context = null, studyContext = null;
	
	/**
	 * reportGenerator is created by saveDictation and read back on the event thread in
	 * reportFailure to check whether the status update succeeded.
	 */
	private StudyStatusUpdater reportGenerator = null, pendingReportGenerator = null;
	/**
	 * Holds the task that startDownload creates to fetch an existing recording into the local
	 * audio file.
	 */
	private ServerQueryTask reportDownloader = null;

	// 1: waiting for the recording download, 2: ready for dictation
	private int mode = 0;
	/**
	 * Never reassigned in this class, so refreshDialogState always goes on to either start the
	 * download or enable recording.
	 */
	private boolean showDictateControls = true;
	
	private static String defaultPath = "";
	/**
	 * Set to 0 when a save is started and to 1 when the dictation is discarded.
	 */
	private int saveChoice = 1;

	/**
	 * The icons are static, so every instance of the dialog shares these objects; the static block
	 * below sizes them to the application's button size once, when the class loads.
	 */
	public static final SVGIcon playIcon =
	SwingUtils.loadSvgIcon("Play.svg");
	public static final SVGIcon pauseIcon =
		SwingUtils.loadSvgIcon("Pause.svg");
	public static final SVGIcon recordIcon =
	SwingUtils.loadSvgIcon("Rec.svg");
	public static final SVGIcon stopIcon =
	SwingUtils.loadSvgIcon("Stop.svg");
	
    static {
        playIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        pauseIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        recordIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        stopIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
    }
	/**
	 * Pending UI state. Callbacks write these fields and refreshControls copies them onto the
	 * buttons, labels and actions on the event thread. playCaption and recordCaption also act as
	 * state flags: togglePlayback, toggleRecording and the record methods compare them with the
	 * localized play, start or pause captions to decide what to do.
	 */
	private String statusText = "", presentLabelText = "", playCaption = "", recordCaption = "";
	private Icon primaryIcon = null, secondaryIcon = null;
	private boolean playPauseEnabled = true, recordEnabled = true, stopPlaybackEnabled = true,
		cancelEnabled = true, saveEnabled = true, seekEnabled = true;
	
	/**
	 * durationUnknown is set through setDelay and holds the slider at 0. seekDragging is true
	 * between a mouse press and its release on the slider, so progress updates do not move the
	 * thumb under the user.
	 */
	private boolean durationUnknown = false, seekDragging = false;
	/**
	 * Times in milliseconds. durationMs is -1 when only the current position is known, and
	 * updateTimeDisplay then shows no total. resumeOffsetMs keeps the recorder position at the
	 * moment recording is stopped, so the new player can start from there.
	 */
	private long positionMs = 0, durationMs = 0, resumeOffsetMs = 0;
        
	/**
	 * Must be set before initialize, because initComponents reads its patient and study fields and
	 * getRecordingFile builds the file name from its study UID.
	 */
	private DicomObject study = null;
	
	/**
	 * readOnly must also be set before initialize. It chooses the title and the bookmark-manager
	 * calls, hides the save button and compression option, and masks the record and save actions
	 * in refreshControls.
	 */
	private boolean downloadPending = false, readOnly = false;
    private String downloadUrl = "";
	/**
	 * visible mirrors the last setVisible argument, so the bookmark begin and end calls run once
	 * per show or hide transition. warningShown records whether the study-mismatch warning is on
	 * screen.
	 */
	private boolean visible = false, warningShown = false;
	
	/**
	 * Shared application actions, looked up by name from the action manager.
	 * registerDictateActions fills these fields and the buttons are bound to them, so enabling an
	 * action also enables its button.
	 */
	private KeyBinding
		appendAction = null,
        seekToBeginningAction = null, seekToEndAction = null, fastForwardAction = null,
		insertRecordingAction = null, cancelAction = null, overwriteAction = null,
		recordPauseAction = null, playPauseAction = null, rewindAction = null,
		stopPlaybackAction = null, saveAction = null;

	/**
	 * Uses the context's window as the owner. The title stays empty until refreshDialogState, and
	 * no components exist until initialize is called.
	 */
	public DictateDialog(ImageViewer viewer, ViewerFrame context,
		boolean modal) {

		super(context.getWindow(), "", modal);
		this.viewer = viewer;
		this.context = context;
	}
    
    /**
     * Undoes the registrations made in initialize. Only the panel selected at this moment is
     * detached, which matches selectedImageDisplayPanelChanged keeping the panel listener on the
     * selected panel only.
     */
    private void unregisterListeners() {
        ImageViewer.getInstance().getDisplayManager().removeListener(this);
        if (ImageViewer.getInstance().getDisplayManager().getSelectedPanel() != null) {
            ImageViewer.getInstance().getDisplayManager().getSelectedPanel().removeDisplayListener(this);
        }
    }
	
	private AudioRecorder recorder = null;
	private AudioPlayer player = null;
	
	/**
	 * Must be set before any display event arrives, since updateStudyWarning dereferences it
	 * without a null check.
	 */
	public void setStudyContext(ViewerFrame studyContext) {
		this.studyContext = studyContext;
	}
	
	/**
	 * Compares the dictated study with the study of the image selected in the display manager, and
	 * shows or clears a red warning. The viewed study is looked up only when the study context is
	 * the main screen; otherwise it stays null and any warning is cleared.
	 */
	private void updateStudyWarning() {
		
		// The dictated study is reached through the first file item of the study object, so that
		// item and its series must exist.
		Study selectedStudy = study.getFileItem(0).getSeries().getStudy();
		Study viewingStudy = null;
		
		if (studyContext.isMainScreen()) {
		
			DicomImage curImg = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
			if (curImg != null)
				viewingStudy = curImg.getSeries().getStudy();
		}
		
		// The label is touched only when its state must change: the studies differ and no warning
		// is shown, or they match or nothing is viewed while a warning is shown. Example: with no
		// image selected and no warning, the first clause still holds, the else branch runs, and
		// the label is set empty again.
		if ((!ObjectUtil.equalsNullSafe(selectedStudy, viewingStudy) &&
			!warningShown) || (ObjectUtil.equalsNullSafe(
			selectedStudy, viewingStudy) && warningShown) ||
            (viewingStudy == null && warningShown)) {
		
			final String warnMessage; 
			final SVGIcon warnIcon;
		
			// A warning needs a non-null viewed study that differs from the dictated one; a null
			// viewed study always ends in the cleared state.
			if (viewingStudy != null && !ObjectUtil.equalsNullSafe(
				selectedStudy, viewingStudy)) {
		
				warningShown = true;
				warnMessage = Messages.getPrimaryLogger(
					).getString("warn.selStudyDiffRepStudy.msg");
				warnIcon = SwingUtils.loadSvgIcon("WarningISO.svg");
				SwingUtils.resizeSvgIcon(warnIcon, SwingUtils.getToolbarSize());
			
			} else {
		
				warningShown = false;
				warnMessage = ""; warnIcon = null;
			}
			
			// The label update and repack go through the event-thread helper. pack lets the dialog
			// grow or shrink to fit the warning text, or its removal.
			SwingUtils.runOnEventThread(new Runnable() {
			
				@Override
				public void run() {
					
					warningLabel.setText(warnMessage);
					warningLabel.setIcon(warnIcon);
					
					DictateDialog.this.pack();
					DictateDialog.this.revalidate();
					DictateDialog.this.repaint();
				}
				
			}, false);
		}
	}
	
	/**
	 * Switches all twelve actions at once. It relies on registerDictateActions having filled the
	 * fields; otherwise the first call throws a NullPointerException. A later refreshControls sets
	 * each action again from the pending fields.
	 */
	private void setDictateActionsEnabled(boolean enabled) {
	
		appendAction.setEnabled(enabled);
		seekToBeginningAction.setEnabled(enabled);
		seekToEndAction.setEnabled(enabled);
		fastForwardAction.setEnabled(enabled);
		insertRecordingAction.setEnabled(enabled);
		cancelAction.setEnabled(enabled);
		overwriteAction.setEnabled(enabled);
		recordPauseAction.setEnabled(enabled);
		playPauseAction.setEnabled(enabled);
		rewindAction.setEnabled(enabled);
		stopPlaybackAction.setEnabled(enabled);
		saveAction.setEnabled(enabled);
	}
	
	/**
	 * Stores this dialog in each shared action under the dictateDialog key and sets its starting
	 * state. Append, insert, cancel, overwrite and record/pause start enabled; seek, fast-forward,
	 * rewind, play/pause, stop and save start disabled until refreshControls changes them.
	 */
	private void registerDictateActions() {
	
		appendAction = viewer.getActionManager(
			).getAction("reportingDictateAppend");
		appendAction.putValue("dictateDialog", this);
		appendAction.setEnabled(true);

		seekToBeginningAction = viewer.getActionManager(
			).getAction("reportingDictateSeekToBeginning");
		seekToBeginningAction.putValue("dictateDialog", this);
		seekToBeginningAction.setEnabled(false);
		
		seekToEndAction = viewer.getActionManager(
			).getAction("reportingDictateSeekToEnd");
		seekToEndAction.putValue("dictateDialog", this);
		seekToEndAction.setEnabled(false);

		fastForwardAction = viewer.getActionManager(
			).getAction("reportingDictateFastForward");
		fastForwardAction.putValue("dictateDialog", this);
		fastForwardAction.setEnabled(false);
		
		insertRecordingAction = viewer.getActionManager(
			).getAction("reportingDictateInsertRecording");
		insertRecordingAction.putValue("dictateDialog", this);
		insertRecordingAction.setEnabled(true);
		

		cancelAction = viewer.getActionManager(
			).getAction("reportingDictateCancel");
		cancelAction.putValue("dictateDialog", this);
		cancelAction.setEnabled(true);
		
		overwriteAction = viewer.getActionManager(
			).getAction("reportingDictateOverwriteRecording");
		overwriteAction.putValue("dictateDialog", this);
		overwriteAction.setEnabled(true);
		
		recordPauseAction = viewer.getActionManager(
			).getAction("reportingDictateRecPauseRecording");
		recordPauseAction.putValue("dictateDialog", this);
		recordPauseAction.setEnabled(true);
		
		playPauseAction = viewer.getActionManager(
			).getAction("reportingDictatePlayPauseRecording");
		playPauseAction.putValue("dictateDialog", this);
		playPauseAction.setEnabled(false);
		
		rewindAction = viewer.getActionManager(
			).getAction("reportingDictateRewind");
		rewindAction.putValue("dictateDialog", this);
		rewindAction.setEnabled(false);
		
		stopPlaybackAction = viewer.getActionManager(
			).getAction("reportingDictateStopPlaybackRecording");
		stopPlaybackAction.putValue("dictateDialog", this);
		stopPlaybackAction.setEnabled(false);
		
		saveAction = viewer.getActionManager(
			).getAction("reportingDictateSave");
		saveAction.putValue("dictateDialog", this);
		saveAction.setEnabled(false);
	}
	
	/**
	 * Reverse of registerDictateActions: each action is looked up again, its dictateDialog value
	 * is set to null and it is disabled. After dispose, the shared actions hold no reference to
	 * this dialog.
	 */
	private void clearDictateActions() {
		
		appendAction = viewer.getActionManager(
			).getAction("reportingDictateAppend");
		appendAction.putValue("dictateDialog", null);
		appendAction.setEnabled(false);

		seekToBeginningAction = viewer.getActionManager(
			).getAction("reportingDictateSeekToBeginning");
		seekToBeginningAction.putValue("dictateDialog", null);
		seekToBeginningAction.setEnabled(false);
		
		seekToEndAction = viewer.getActionManager(
			).getAction("reportingDictateSeekToEnd");
		seekToEndAction.putValue("dictateDialog", null);
		seekToEndAction.setEnabled(false);

		fastForwardAction = viewer.getActionManager(
			).getAction("reportingDictateFastForward");
		fastForwardAction.putValue("dictateDialog", null);
		fastForwardAction.setEnabled(false);
		
		insertRecordingAction = viewer.getActionManager(
			).getAction("reportingDictateInsertRecording");
		insertRecordingAction.putValue("dictateDialog", null);
		insertRecordingAction.setEnabled(false);
		

		cancelAction = viewer.getActionManager(
			).getAction("reportingDictateCancel");
		cancelAction.putValue("dictateDialog", null);
		cancelAction.setEnabled(false);
		
		overwriteAction = viewer.getActionManager(
			).getAction("reportingDictateOverwriteRecording");
		overwriteAction.putValue("dictateDialog", null);
		overwriteAction.setEnabled(false);
		
		recordPauseAction = viewer.getActionManager(
			).getAction("reportingDictateRecPauseRecording");
		recordPauseAction.putValue("dictateDialog", null);
		recordPauseAction.setEnabled(false);
		
		playPauseAction = viewer.getActionManager(
			).getAction("reportingDictatePlayPauseRecording");
		playPauseAction.putValue("dictateDialog", null);
		playPauseAction.setEnabled(false);
		
		rewindAction = viewer.getActionManager(
			).getAction("reportingDictateRewind");
		rewindAction.putValue("dictateDialog", null);
		rewindAction.setEnabled(false);
		
		stopPlaybackAction = viewer.getActionManager(
			).getAction("reportingDictateStopPlaybackRecording");
		stopPlaybackAction.putValue("dictateDialog", null);
		stopPlaybackAction.setEnabled(false);
		
		saveAction = viewer.getActionManager(
			).getAction("reportingDictateSave");
		saveAction.putValue("dictateDialog", null);
		saveAction.setEnabled(false);
	}

	/**
	 * Pairs the bookmark-manager begin and end calls with real show and hide transitions: web view
	 * in read-only mode, dictation otherwise. Repeated calls with the same value only reach the
	 * superclass.
	 */
	@Override
	public void setVisible(boolean b) {
		
		if (b && !visible) {
			
			if (readOnly)
				viewer.getBookmarkManager().beginWebView();
			else
				viewer.getBookmarkManager().beginDictation();
			
		} else if (!b && visible) {
			
			if (readOnly)
				viewer.getBookmarkManager().endWebView();
			else
				viewer.getBookmarkManager().endDictation();
		}
		
		visible = b;
		super.setVisible(b);
		
		if (b) {
			
			// Switching always-on-top on around toFront raises the dialog above other windows and
			// then returns it to normal stacking. Focus is requested on the root pane so keyboard
			// input goes to this dialog.
			setAlwaysOnTop(true);
			toFront();
            getRootPane().requestFocusInWindow();
			setAlwaysOnTop(false);
		}
	}

	/**
	 * Ends the bookmark session only if the dialog is still visible. It then stops recording and
	 * playback and detaches the shared actions and display listeners before releasing the window.
	 * The window close button also takes this path, because initComponents sets
	 * DO_NOTHING_ON_CLOSE and windowClosing calls dispose.
	 */
	@Override
	public void dispose() {
		
		if (visible) {
			
			if (readOnly)
				viewer.getBookmarkManager().endWebView();
			else
				viewer.getBookmarkManager().endDictation();
			
			visible = false;
		}

        pauseAll();
        clearDictateActions();
        unregisterListeners();
		super.dispose();
	}

	/**
	 * Call once, after the setters. Actions are registered before initComponents because the
	 * buttons are bound to them with setAction. initComponents must run before refreshDialogState,
	 * which uses okButton. Display listeners are added last, so warning checks start only after
	 * warningLabel exists.
	 */
	public void initialize() {
	
		registerDictateActions();
		initComponents();
		refreshDialogState();
		
		ImageViewer.getInstance().getDisplayManager(
			).addListener(this);
		if (ImageViewer.getInstance().getDisplayManager(
			).getSelectedPanel() != null)
			ImageViewer.getInstance().getDisplayManager(
				).getSelectedPanel().addDisplayListener(this);
	}

	/**
	 * Sets the title and the idle captions and icons, and turns off play, stop, record, seek and
	 * save. When the dictate controls are shown, it then either starts the download or moves
	 * straight to mode 2 with recording, saving and cancelling enabled.
	 */
	private void refreshDialogState() {

		
		if (readOnly) {

			setTitle(Messages.getPrimaryLogger(
				).getString("dictateFrame.readOnlyFrameTitle"));

		} else
			setTitle(Messages.getPrimaryLogger(
				).getString("dictateFrame.frameTitle"));

		int state = 0;
		
		// Any recording file left for this study is deleted before the controls are set up. Play
		// is enabled below only if a file exists at that point.
		if (getRecordingFile().exists())
			getRecordingFile().delete();
		
		playCaption = Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.playCaption");
		recordCaption = Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.startRecordingCaption");
		primaryIcon = playIcon;
		secondaryIcon = recordIcon;

		presentLabelText = Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.voiceRecPresentLabel");
		statusText = Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.idleStatusLabel");

		stopPlaybackEnabled = false;
		playPauseEnabled = false;
		recordEnabled = false;
		seekEnabled = false;
		saveEnabled = false;

		if (showDictateControls) {

			// On the download path the controls stay disabled here. reportFailure with the
			// downloader source enables them, but only if mode was set to 1 through setMode.
			if (downloadPending)
				startDownload();
			else {

				mode = 2;

				recordEnabled = true;
				saveEnabled = true;
				cancelEnabled = true;

				if (getRecordingFile().exists()) {
	
					playPauseEnabled = true;
					presentLabelText = Messages.getPrimaryLogger(
						).getString("dictateFrame.voiceRecPanel.voiceRecPresentYesOptionLabel");
				
				} else {

					playPauseEnabled = false;
					presentLabelText = Messages.getPrimaryLogger(
						).getString("dictateFrame.voiceRecPanel.voiceRecPresentNoOptionLabel");
				}

				refreshControls(false);
			}
		}

		// The save button becomes the root pane's default button, so Enter triggers it. The dialog
		// is then centred.
		okButton.setDefaultCapable(true);
		getRootPane().setDefaultButton(okButton);
		SwingUtils.centerDialog(this);
	}
	
	/**
	 * These getters read the enabled state of the buttons, which follow their bound actions;
	 * isSeekEnabled reads the slider directly.
	 */
	public boolean isPlayEnabled() {
		return playButton.isEnabled();
	}
	
	public boolean isStopEnabled() {
		return stopButton.isEnabled();
	}
	
	public boolean isRecordEnabled() {
		return recordButton.isEnabled();
	}
	
	public boolean isSeekEnabled() {
		return positionSlider.isEnabled();
	}
	
	public boolean isSaveEnabled() {
		return okButton.isEnabled();
	}
	
	public boolean isCancelEnabled() {
		return cancelButton.isEnabled();
	}

	/**
	 * Uses recordCaption to tell idle from recording: the start caption means no recording is
	 * running. When idle and a file already exists, the user chooses how the new audio joins it.
	 * Insert is offered only when a player exists, since insertRecording takes its offset from the
	 * player. When recording, the recorder is stopped and a player is built on the file.
	 */
	public void toggleRecording() {
		String startRecText = Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.startRecordingCaption");
		String stopRecText = Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.pauseCaption");
		if (recordCaption.equals(startRecText)) {
		
			// Starting a new recording clears the saved resume point.
			resumeOffsetMs = 0;
			
			if (getRecordingFile().exists()) { //Re-recording
			
				final Object
					insertCaption = Messages.getPrimaryLogger(
						).getString("dictateFrame.recOptions.insertCaption"),
					overwriteCaption = Messages.getPrimaryLogger(
						).getString("dictateFrame.recOptions.overwriteCaption"),
					appendCaption = Messages.getPrimaryLogger(
						).getString("dictateFrame.recOptions.appendCaption"),
					cancelCaption = Messages.getPrimaryLogger(
						).getString("frame.generic.cancelCaption");
				
				Object selectedOption = null;
				if (player != null) {
					
					Object options [] = {insertCaption,
						overwriteCaption, appendCaption, cancelCaption};
					
					selectedOption = SwingUtils.showOptionsDialog(this,
						Messages.getPrimaryLogger(
						).getString("dictateFrame.recFileAlreadyPresentWarn.msg"),
						Messages.getPrimaryLogger(
						).getString("warn.dlg.generic.title"),
						options);
					
				} else {

					Object options [] = {overwriteCaption,
						appendCaption, cancelCaption};
					
					selectedOption = SwingUtils.showOptionsDialog(this,
						Messages.getPrimaryLogger(
						).getString("dictateFrame.recFileAlreadyPresentWarn.msg"),
						Messages.getPrimaryLogger(
						).getString("warn.dlg.generic.title"),
						options);
				}

				// The options dialog returns one of the caption objects, matched here with equals.
				// Cancel drops any recorder reference and leaves the file as it is.
				if (selectedOption.equals(overwriteCaption))
					overwriteRecording();
				else if (selectedOption.equals(appendCaption))
					appendRecording();
				else if (selectedOption.equals(insertCaption))
					insertRecording();
				else if (selectedOption.equals(cancelCaption)) {
					
					recorder = null;
					return;
				}
			} else
				overwriteRecording();
			
		} else {
			
			// The position is read before stopRecording, so it reflects where the recorder
			// stopped. Example: stopped at 8,400 ms, the new player starts at 8,400 ms with auto
			// start; stopped at 0, it is created without auto start.
			if (recorder != null) {
				
				resumeOffsetMs = recorder.currentPosition();
				recorder.stopRecording(true);
			}
			
			player = new AudioPlayer(viewer, getRecordingFile(), this);

			if (resumeOffsetMs != 0) {
			
				player.setStartPosition(resumeOffsetMs);
				player.setAutoStart(true);
			}

			// The player runs on its own thread with this dialog as its listener.
			Thread recThread = new Thread(player);
			recThread.setPriority(Thread.NORM_PRIORITY);
			recThread.start();
		}
	}
	
	/**
	 * Reads playCaption to decide what to do. The play caption resumes the existing player, or
	 * creates one on a new thread; the pause caption pauses it; any other caption does nothing.
	 * onResume sets player to null, so the next play after that builds a new player.
	 */
	public void togglePlayback() {
		String playText = Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.playCaption");
		String pauseText = Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.pauseCaption");
		if (playCaption.equals(playText)) {
			
			if (player != null)
				player.resume();
			else {
				
				player = new AudioPlayer(viewer,
					getRecordingFile(), this);
				Thread recThread = new Thread(player);
				recThread.setPriority(Thread.NORM_PRIORITY);
				recThread.start();
			}
			
		} else if (playCaption.equals(pauseText)) {
			
			if (player != null)
				player.pause();
		}
	}

	/**
	 * Stops any recorder and any player with the false argument, and accepts either being null.
	 * dispose calls it, so no audio object keeps running after the window is released.
	 */
	public void pauseAll() {
		
		if (recorder != null)
			recorder.stopRecording(false);
		if (player != null)
			player.stopPlayback(false);
	}

	/**
	 * While a recording runs (the record caption shows pause), this acts as a stop by delegating
	 * to toggleRecording. Otherwise it creates a new recorder on the same file. Mode 1 is set only
	 * when the file exists, and then any player is stopped with true before the recorder thread
	 * starts.
	 */
	public void appendRecording() {
		
		if (recordCaption.equals(Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.pauseCaption")))
			toggleRecording();
		else {

			try {
				
				recorder = new AudioRecorder(viewer, context, getRecordingFile(), this);
				if (getRecordingFile().exists()) {
					
					recorder.setMode(1);
					if (player != null)
						player.stopPlayback(true);
				}

				Thread recThread = new Thread(recorder);
				recThread.setPriority(Thread.NORM_PRIORITY);
				recThread.start();

			} catch (Exception e1) {

				// Failures while creating or starting the recorder are only printed; the controls
				// are left as they were.
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Same guard as appendRecording. Mode 2, with an offset taken from the player's current frame
	 * position, is set only when both the file and a player exist. Without a player, neither mode
	 * nor offset is set.
	 */
	public void insertRecording() {
	
		if (recordCaption.equals(Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.pauseCaption")))
			toggleRecording();
		else {

			try {
				
				recorder = new AudioRecorder(viewer, context, getRecordingFile(), this);
				if (getRecordingFile().exists() && player != null) {
					
					recorder.setMode(2);
					recorder.setOffset(player.getFramePosition());
					player.stopPlayback(true);
				}

				Thread recThread = new Thread(recorder);
				recThread.setPriority(Thread.NORM_PRIORITY);
				recThread.start();

			} catch (Exception e1) {

				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Same guard as appendRecording. With an existing file, mode 0 is set and the offset is the
	 * player's frame position, or 0 when no player exists. Without a file, neither mode nor offset
	 * is set.
	 */
	public void overwriteRecording() {
		
		if (recordCaption.equals(Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.pauseCaption")))
			toggleRecording();
		else {

			try {
				
				recorder = new AudioRecorder(viewer, context, getRecordingFile(), this);
				if (getRecordingFile().exists()) {
					
					recorder.setMode(0);
					if (player != null) {
						recorder.setOffset(player.getFramePosition());
						player.stopPlayback(true);
						
					} else
						recorder.setOffset(0L);
				}

				Thread recThread = new Thread(recorder);
				recThread.setPriority(Thread.NORM_PRIORITY);
				recThread.start();

			} catch (Exception e1) {

				e1.printStackTrace();
			}
		}
	}

	/**
	 * Jumps 5,000 ms ahead but stops one second before the end. Example: at 12,000 ms in a 15,000
	 * ms file, 17,000 is capped to 14,000. Does nothing without a player.
	 */
	public void seekForward() {
		
		long pos = 0, maxDelay = 5000;
		if (player != null) {

			pos = player.getPositionMs() + maxDelay;
			if (pos > player.getDurationMs() - 1000)
				pos = player.getDurationMs() - 1000;
			player.seekToMs(pos);
		}
	}

	/**
	 * Jumps 5,000 ms back and clamps at 0, so a position of 3,000 ms goes to 0. Does nothing
	 * without a player.
	 */
	public void seekBackward() {

		long pos = 0, maxDelay = 5000;
		if (player != null) {

			pos = player.getPositionMs() - maxDelay;
			if (pos < 0)
				pos = 0;
			player.seekToMs(pos);
		}
	}
	
	/**
	 * Does nothing without a player.
	 */
	public void seekToBeginning() {
		if (player != null)
			player.seekToMs(0);
	}
	
	/**
	 * If playback is running (the play button is enabled and shows the pause caption), it is
	 * paused first. The player then moves to one second before the end, so a 42,000 ms file goes
	 * to 41,000 ms.
	 */
	public void seekToEnd() {
	
		String playText = Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.playCaption");
		String pauseText = Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.pauseCaption");
		
		if (isPlayEnabled() && playCaption.equals(pauseText))
			togglePlayback();

		long pos = 0;
		if (player != null) {
			
			pos = player.getDurationMs() - 1000;
			player.seekToMs(pos);
		}
	}
	
	// Recorder notifications
	@Override
	public void close() {
		
		// Puts the dialog into a locked state: the record caption and icon switch to pause, every
		// control is disabled, and the status reads initializing.
		recordCaption = Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.pauseCaption");
	
		secondaryIcon = pauseIcon;
		
		playPauseEnabled = false;
		recordEnabled = false;
		stopPlaybackEnabled = false;
		saveEnabled = false;
		cancelEnabled = false;
		seekEnabled = false;
		refreshControls(false);
		
		setStatusText(Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.initializingStatusLabel"));
	}

	@Override
	public void open() {

		// Marks recording as running. Only record, now showing pause, and stop remain enabled, and
		// the status shows recording.
		recordCaption = Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.pauseCaption");
	
		secondaryIcon = pauseIcon;
		
		playPauseEnabled = false;
		recordEnabled = true;
		stopPlaybackEnabled = true;
		saveEnabled = false;
		cancelEnabled = false;
		seekEnabled = false;
		refreshControls(false);
		
		
		setStatusText(Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.recordingStatusLabel"));
	}

	@Override
	public void refresh() {
		
		// Returns to idle after recording. The recorder reference is dropped, and play is enabled
		// only if the file now exists. The caption goes back to start recording, and save and
		// cancel are enabled again.
		recorder = null;
		if (getRecordingFile().exists()) {
			
			playPauseEnabled = true;
			presentLabelText = Messages.getPrimaryLogger(
				).getString("dictateFrame.voiceRecPanel.voiceRecPresentYesOptionLabel");
		
		} else {

			playPauseEnabled = false;
			presentLabelText = Messages.getPrimaryLogger(
				).getString("dictateFrame.voiceRecPanel.voiceRecPresentNoOptionLabel");
		}
		
		recordCaption = Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.startRecordingCaption");
	
		secondaryIcon = recordIcon;
		
		recordEnabled = true;
		stopPlaybackEnabled = false;
		saveEnabled = true;
		cancelEnabled = true;
		seekEnabled = false;
		refreshControls(false);

		setStatusText(Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.idleStatusLabel"));
	}

	/**
	 * Reports only a recording position: the duration goes in as -1 with unknown set. The time
	 * label then shows just the position, and the slider stays at 0.
	 */
	@Override
	public void setDelay(long pos) {
		
		setPositionAndDuration(pos, -1, true);
		updateTimeDisplay();
	}
	
	@Override
	public void pause() {

		// Disables every control and shows the processing status. Only resume or refresh enable
		// them again.
		playPauseEnabled = false;
		recordEnabled = false;
		stopPlaybackEnabled = false;
		saveEnabled = false;
		cancelEnabled = false;
		seekEnabled = false;
		refreshControls(false);
		
		setStatusText(Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.filesProcessingStatusLabel"));
	}

	@Override
	public void resume() {

		// Same end state as refresh, except that the recorder reference, the record caption and
		// the record icon are left as they are.
		if (getRecordingFile().exists()) {
			
			playPauseEnabled = true;
			presentLabelText = Messages.getPrimaryLogger(
				).getString("dictateFrame.voiceRecPanel.voiceRecPresentYesOptionLabel");
		
		} else {

			playPauseEnabled = false;
			presentLabelText = Messages.getPrimaryLogger(
				).getString("dictateFrame.voiceRecPanel.voiceRecPresentNoOptionLabel");
		}
		
		recordEnabled = true;
		stopPlaybackEnabled = false;
		saveEnabled = true;
		cancelEnabled = true;
		seekEnabled = false;
		refreshControls(false);
		
		setStatusText(Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.idleStatusLabel"));
	}
	
    // Player notifications
    @Override
    public void onStart() {
		
		// Shows the pause caption and icon on the play button, disables every control, and sets
		// the initializing status.
		playCaption = Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.pauseCaption");
		primaryIcon = pauseIcon;

		playPauseEnabled = false;
		recordEnabled = false;
		stopPlaybackEnabled = false;
		saveEnabled = false;
		cancelEnabled = false;
		seekEnabled = false;
		refreshControls(false);
		
		setStatusText(Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.initializingStatusLabel"));
	}
	
    /**
     * Shows the pause caption with the playing status. Play/pause, stop and seeking are enabled,
     * while record, save and cancel stay off. Because of the caption, togglePlayback treats the
     * next press as pause.
     */
    @Override
    public void onStop() {
	
		playCaption = Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.pauseCaption");
		primaryIcon = pauseIcon;

		playPauseEnabled = true;
		recordEnabled = false;
		stopPlaybackEnabled = true;
		saveEnabled = false;
		cancelEnabled = false;
		seekEnabled = true;
		refreshControls(false);

		setStatusText(Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.playingStatusLabel"));
	}
  
    /**
     * Restores the play caption and icon and enables play and record. Stop and seek are not
     * assigned here, so they keep their previous values; after onStop that leaves seeking possible
     * while paused.
     */
    @Override
    public void onPause() {
	
		playCaption = Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.playCaption");
		primaryIcon = playIcon;

		playPauseEnabled = true;
		recordEnabled = true;
		saveEnabled = false;
		cancelEnabled = false;
		refreshControls(false);
		
		setStatusText(Messages.getPrimaryLogger(
		).getString("dictateFrame.voiceRecPanel.pausedStatusLabel"));
	}
    
    /**
     * Drops the player reference, so the next play creates a new player, and returns to idle with
     * save and cancel enabled.
     */
    @Override
    public void onResume() {
	
		player = null;
		playCaption = Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.playCaption");
		primaryIcon = playIcon;

		playPauseEnabled = true;
		recordEnabled = true;
		stopPlaybackEnabled = false;
		saveEnabled = true;
		cancelEnabled = true;
		seekEnabled = false;
		refreshControls(false);
		
		setStatusText(Messages.getPrimaryLogger(
			).getString("dictateFrame.voiceRecPanel.idleStatusLabel"));
	}

    /**
     * Takes a known position and duration, so updateTimeDisplay shows both values and scales the
     * slider to the duration.
     */
    @Override
    public void onProgress(long pos, long duration) {
	
		setPositionAndDuration(pos, duration, false);
		updateTimeDisplay();
	}
	
	/**
	 * Builds the path from the session path, an Audio subfolder and the study UID, as Study_
	 * followed by the UID and .wav; startDownload builds the same path. Only a File object is
	 * created; the folder is neither checked nor created here.
	 */
	private File getRecordingFile() {
	
		String audioDir = ClientSettings.getInstance(
			).getLocalStoragePrefs().getSessionPath() + "/Audio";
		File audioDirFile = new File(audioDir);
		
		return new File(audioDirFile,
			"Study_" +
			study.getStudyUidCached() + ".wav");
	}
	
	/**
	 * Slider values are milliseconds, because updateTimeDisplay sets the maximum to durationMs.
	 */
	public int getSliderValue() {
		return positionSlider.getValue();
	}

    /**
     * reportFailure acts on the downloader source only in mode 1 and on the status-updater source
     * only in mode 2.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
	
	public void setStudy(DicomObject study) {
		
		this.study = study;
	}

	/**
	 * Read only in refreshDialogState, so it has effect only when set before initialize.
	 */
	public void setDownloadPending(boolean pending) {

		downloadPending = pending;
	}
	
	public void setReadOnly(boolean readOnly) {

		this.readOnly = readOnly;
	}

	/**
	 * Passed unchanged to the download task by startDownload.
	 */
	public void setDownloadUrl(String downloadUrl) {

		this.downloadUrl = downloadUrl;
	}
	
	/**
	 * If the target file already exists, nothing is fetched: reportFailure is called directly with
	 * the downloader source, so the same completion code enables the controls. Otherwise a query
	 * task is set up with the URL, the audio/wav label and the absolute target path, and run on
	 * its own thread with this dialog as listener.
	 */
	private void startDownload() {
		
		String audioDir = ClientSettings.getInstance(
			).getLocalStoragePrefs().getSessionPath() + "/Audio";
		File audioDirFile = new File(audioDir, "Study_" +
			study.getStudyUidCached() + ".wav");
		
		if(audioDirFile.exists()) {
			
			reportFailure("REPORT_DOWNLOADER_THREAD");

			return;
		}
		
		reportDownloader = new ServerQueryTask(viewer, context, this);
		reportDownloader.setListener(this);
		reportDownloader.setMode(1);

		reportDownloader.setLabel("audio/wav");
		reportDownloader.setUrl(downloadUrl);
		reportDownloader.setTarget(audioDirFile.getAbsolutePath());
	
		Thread recThread = new Thread(reportDownloader);
		recThread.setPriority(Thread.NORM_PRIORITY);
		recThread.start();
	}
	/**
	 * Maps each task source name to a bookmark-manager begin call; the updater and retrieval
	 * sources both start a status update. Unknown sources are ignored, and a null source throws a
	 * NullPointerException.
	 */
	@Override
	public void reportProgress(String source) {
		
		if (source.equals("ST_STATUS_UPDATER_THREAD"))
			viewer.getBookmarkManager().statusUpdateBegin();
		else if (source.equals("REPORT_DOWNLOADER_THREAD"))
			viewer.getBookmarkManager().beginReportLoad();
		else if (source.equals("ST_STATUS_RETR_THREAD"))
			viewer.getBookmarkManager().statusUpdateBegin();
	}

	/**
	 * Each known source has a handler whose finally block ends the bookmark call that
	 * reportProgress began for it. The end call runs even if the handler throws. The retrieval
	 * source has no handling here.
	 */
	@Override
	public void reportFailure(String source) {
		
		if (source.equals("ST_STATUS_UPDATER_THREAD")) {
			
			try {

				// In mode 2, the rest runs later on the event thread. If the status update did not
				// succeed, an error dialog is shown; in either case the local recording is then
				// deleted and the dialog disposed. endStatusUpdate in the finally block runs
				// before this queued code.
				if (mode == 2) {

					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {

							if (!reportGenerator.wasSuccessful()){

								SwingUtils.showInfoDialog(DictateDialog.this.context,
									Messages.getPrimaryLogger().getString(
									"err.dlg.studyStatusDictatedNotSet.msg"),
									Messages.getPrimaryLogger().getString(
									"err.dlg.generic.title"),
									0);
							}

							File dictFile = getRecordingFile();

							if (dictFile.exists())
								dictFile.delete();

							dispose();
						}
					});
				}

			} catch (Exception e) {
				
				e.printStackTrace();
			
			} finally {

				viewer.getBookmarkManager().endStatusUpdate();
			}
		
		} else if (source.equals("REPORT_DOWNLOADER_THREAD")) {
			
			try {

				// Only a dialog waiting for the download (mode 1) reacts. It switches to mode 2
				// and enables record, save and cancel. When the file now exists, play is enabled
				// and its duration is read, so the time label shows 00:00:00 with the total. If
				// reading the duration fails, the exception is ignored and the previous duration
				// stays.
				if (mode == 1) {

					mode = 2;
					
					recordEnabled = true;
					saveEnabled = true;
					cancelEnabled = true;
					
					if (getRecordingFile().exists()) {
						
						try {

							positionMs = 0;
							durationMs = AudioPlayer.getFileDuration(getRecordingFile());
							
						} catch (Exception e2) { }
						
						playPauseEnabled = true;
						presentLabelText = Messages.getPrimaryLogger(
							).getString("dictateFrame.voiceRecPanel.voiceRecPresentYesOptionLabel");
						durationUnknown = false;
					
					} else {

						playPauseEnabled = false;
						presentLabelText = Messages.getPrimaryLogger(
							).getString("dictateFrame.voiceRecPanel.voiceRecPresentNoOptionLabel");
					}
					
					// Passing true also refreshes the time display, so the new duration is shown.
					refreshControls(true);
				}
			} catch (Exception e) {

				e.printStackTrace();
			
			} finally {

				viewer.getBookmarkManager().endReportLoad();
			}
		
		} else if (source.equals("ST_STATUS_RETR_THREAD")) {
			
		}
	}
	
	/**
	 * Every status change also copies all the other pending fields to the components through
	 * refreshControls.
	 */
	public void setStatusText(String statusText) {
		
		this.statusText = statusText;
		refreshControls(false);
	}
	
	/**
	 * Only stores the values; updateTimeDisplay must be called to show them.
	 */
	public void setPositionAndDuration(long positionMs, long durationMs, boolean unknown) {

		this.positionMs = positionMs;
		this.durationMs = durationMs;
		durationUnknown = unknown;
	}
	
	/**
	 * Copies the pending fields onto the components on the event thread, so callers see the change
	 * after this method returns. The record, append, insert, overwrite and save actions are masked
	 * by readOnly: in read-only mode they stay disabled whatever the fields say. The time display
	 * is refreshed only when asked for.
	 */
	public void refreshControls(boolean refreshTime) {
		
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				
				playButton.setText(playCaption);
				playButton.setIcon(primaryIcon);
				playPauseAction.setEnabled(playPauseEnabled);
				
				recordButton.setText(recordCaption);
				recordButton.setIcon(secondaryIcon);
				recordPauseAction.setEnabled(recordEnabled & !readOnly);
				
				appendAction.setEnabled(recordEnabled & !readOnly);
				insertRecordingAction.setEnabled(recordEnabled & !readOnly);
				overwriteAction.setEnabled(recordEnabled & !readOnly);

				stopPlaybackAction.setEnabled(stopPlaybackEnabled);
				saveAction.setEnabled(saveEnabled & !readOnly);
				cancelAction.setEnabled(cancelEnabled);
				
				presentLabel.setText(presentLabelText);
				statusLabel.setText(statusText);
				positionSlider.setEnabled(seekEnabled);
				
				seekToBeginningAction.setEnabled(seekEnabled);
				seekToEndAction.setEnabled(seekEnabled);
				fastForwardAction.setEnabled(seekEnabled);
				
				rewindAction.setEnabled(seekEnabled);
				
				pack();
			}
		});
		
		if (refreshTime)
			updateTimeDisplay();
	}
	
	/**
	 * The queued task reads the shared time fields when it runs, so it shows their values at that
	 * moment, not at the time of the call.
	 */
	public void updateTimeDisplay() {
		
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				
				// Splits milliseconds into hours, minutes and seconds by integer division, taking
				// whole hours off seconds in place. Example: 3,725,400 ms gives 3,725 s, 1 h, then
				// 125 s left, 2 min and 5 s, shown as 01:02:05.
				long seconds = positionMs / 1000;
				long hours = seconds / 3600;
				long mins = (seconds -= hours * 3600)/ 60;
				
				String timeString = FormatUtil.formatDecimal((int)hours, 2) + ":" +
					FormatUtil.formatDecimal((int)mins, 2) + ":" +
					FormatUtil.formatDecimal((int)(seconds - mins * 60), 2);
				
				// -1 marks an unknown total, as set by setDelay; then only the position is shown.
				if (durationMs != -1) {
	
					seconds = durationMs / 1000;
					hours = seconds / 3600;
					mins = (seconds -= hours * 3600) / 60;
	
					timeString += " / " +
						FormatUtil.formatDecimal((int)hours, 2)+ ":" +
						FormatUtil.formatDecimal((int)mins, 2) + ":" +
						FormatUtil.formatDecimal((int)(seconds - mins * 60), 2);
				}
				
				timeLabel.setText(timeString);

				// Locked on the slider, like the drag handlers, so that a drag start or end and
				// this update cannot interleave. The thumb is left alone while the user drags it.
				synchronized (positionSlider) {

					// While the length is unknown, the thumb is parked at 0. Otherwise the range
					// becomes 0 to durationMs. The int casts need the durations to fit in an int.
					if (durationUnknown) {

						if (!seekDragging && !positionSlider.getValueIsAdjusting())
							positionSlider.setValue(0);

					} else {

						positionSlider.setMinimum(0);
						positionSlider.setMaximum((int)durationMs);
						
						if (!seekDragging && !positionSlider.getValueIsAdjusting())
							positionSlider.setValue((int)positionMs);
					}
				}
				
				DictateDialog.this.pack();
			}
		});
	}
	
	/**
	 * After confirmation, locks the controls and starts a background study status update. It
	 * carries the study identifiers, the compression choice and, when a recording exists, its file
	 * path. The second status value is the text true or false for whether a recording exists; the
	 * others are sent as asis. The result is handled in reportFailure under the updater source.
	 */
	public void saveDictation() {
		
		int choice = SwingUtils.showYesNoCancelDialog(this,
				Messages.getPrimaryLogger(
				).getString("msg.dlg.confirmSaveDictation.msg"),
				Messages.getPrimaryLogger(
				).getString("msg.dlg.generic.title"),
				JOptionPane.YES_OPTION);
		// Only an explicit Yes goes on to save; No, Cancel and closing the dialog abort.
		if (choice != JOptionPane.YES_OPTION) {
			
            return;
		}

		saveChoice = 0;
		
		boolean hasRecording = false;
		File recFile = getRecordingFile();
		if (recFile.exists())
			hasRecording = true;

		// Both the fields and the actions are cleared. The actions go off at once, and the cleared
		// fields stop a later refreshControls from turning record, save, cancel and play back on.
		recordEnabled = false;
		saveEnabled = false;
		this.cancelEnabled = false;
		playPauseEnabled = false;
		setDictateActionsEnabled(false);
		
		String pid = study.getPatientIdCached();
		String iss = study.getIssuerOfPatientIdCached();
		String suid = study.getStudyUidCached();
		String num = study.getAccessionNumberCached();
		// The study's referenced UID and referenced path are passed on as the calling and called
		// AE titles.
		String pacsAet = study.getReferencedUid();
		String pacsHost = study.getReferencedPath();
		
		reportGenerator = new StudyStatusUpdater(viewer, context);
		reportGenerator.setParentDialog(this);
		reportGenerator.setListener(this);
		
		reportGenerator.setPatientId(pid);
		reportGenerator.setIssuerOfPatientId(iss);
		reportGenerator.setStudyInstanceUid(suid);
		reportGenerator.setAccessionNumber(num);
		reportGenerator.setCallingAeTitle(pacsAet);
		reportGenerator.setCalledAeTitle(pacsHost);
		
		reportGenerator.setQueryType(0);
		reportGenerator.setStudyStatuses(
			"asis", Boolean.toString(hasRecording),
			"asis", "asis", "asis", "asis", "asis");
		
		reportGenerator.setCompressed(compressionCheckBox.isSelected());
		
		if (hasRecording)
			reportGenerator.setVocReportFile(recFile.getAbsolutePath());
		
		Thread recThread = new Thread(reportGenerator);
		recThread.setPriority(Thread.NORM_PRIORITY);
		recThread.start();
	}

	/**
	 * Deletes the local recording, if there is one, and closes the dialog without sending
	 * anything.
	 */
	public void discardDictation() {
	
		saveChoice = 1;
		File recFile = getRecordingFile();

		if (recFile.exists())
			recFile.delete();
		
		dispose();
	}
	
	// Image display listener methods
	@Override
	public void selectedImageDisplayPanelChanged(
		ImageDisplayPanel oldDisplayPanel,
	    ImageDisplayPanel newDisplayPanel) {

		// Moves the panel listener from the old panel to the newly selected one, so
		// displayedImageChanged comes only from the selected panel. Then rechecks the study
		// warning.
		if (oldDisplayPanel != null)
			oldDisplayPanel.removeDisplayListener(this);
		if (newDisplayPanel != null)
			newDisplayPanel.addDisplayListener(this);

		updateStudyWarning();
	}

	@Override
	public void hoverImageDisplayPanelChanged(
		ImageDisplayPanel oldDisplayPanel,
	    ImageDisplayPanel newDisplayPanel) { }

	@Override
	public void displayedImageChangedInStudyPanel(DisplayItem owner,
		MultiImagePanel multiImagePanel, ImageDisplayPanel source,
		DicomImage oldImage, DicomImage newImage) { }

	@Override
	public void displayedViewingSeriesChangedInStudyPanel(
		DisplayItem owner, MultiImagePanel multiImagePanel,
		Series oldSeries, Series newSeries) { }

	@Override
	public void seriesTilingChangedInStudyPanel(DisplayItem owner,
		int oldNumColumns, int oldNumRows, int newNumColumns,
		int newNumRows) { }

	@Override
	public void movieStarted(MoviePlayer player) { }
	@Override
	public void movieStopped(MoviePlayer player) { }

	// Display listener methods
	@Override
	public synchronized void displayedImageChanged(ImageDisplayPanel source,
		DicomImage previousImage, DicomImage newImage) {
		
		// A new image in the selected panel can belong to another study, so the warning is checked
		// again.
		updateStudyWarning();
	}

	@Override
	public synchronized void zoomFactorModified(ImageDisplayPanel source) { }

	@Override
	public synchronized void densityValueChanged(ImageDisplayPanel source) { }

	/**
	 * Creates and lays out every component, and reads study fields, so study must be set first.
	 * Each button gets its action first and then its own icon and text, because setAction replaces
	 * the button's text and icon with the action's properties.
	 */
	private void initComponents() {
		patientCaptionLabel = new JLabel();
		patientInfoLabel = new JLabel();
		studyInfoLabel = new JLabel();
		studyDescrCaptionLabel = new JLabel();
		warningLabel = new JLabel();
		voiceRecPanel = new JPanel();
		presentCaptionLabel = new JLabel();
		presentLabel = new JLabel();
		recordButton = new JButton();
		stopButton = new JButton();
		playButton = new JButton();
		statusCaptionLabel = new JLabel();
		statusLabel = new JLabel();
		durationCaptionLabel = new JLabel();
		timeLabel = new JLabel();
		positionSlider = new JSlider();
		okButton = new JButton();
		cancelButton = new JButton();
		compressionLabel = new JLabel();
		compressionCheckBox = new JCheckBox();

		// The window close button is routed through windowClosing to dispose, so closing always
		// releases the actions and listeners.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		
		setResizable(false);
		
		addWindowListener(this);

		patientCaptionLabel.setFont(patientCaptionLabel.getFont().deriveFont(
			patientCaptionLabel.getFont().getStyle() | Font.BOLD));
		patientCaptionLabel.setText(AppState.getInstance(
			).current.getString("dictateFrame.patientLabel"));
		
		// The placeholder is overwritten at once with the patient name, ID, sex and birth date.
		patientInfoLabel.setText("<none>");
		patientInfoLabel.setText(PersonNameValue.formatPersonName(
			study.getPatientNameCached()) + " [ID = " +
			study.getPatientIdCached() + "], " +
			study.getPatientSexCached() + ", " +
			DateValue.formatDefault(study.getPatientBirthCached()));
		
		studyInfoLabel.setText("<none>");
		
		studyInfoLabel.setText(study.getStudyDescriptionCached() + " [Date: " +
			DateValue.formatDefault(study.getStudyDateCached()) + "]");
		
		studyDescrCaptionLabel.setFont(studyDescrCaptionLabel.getFont().
		deriveFont(studyDescrCaptionLabel.getFont().getStyle() | Font.BOLD));
		studyDescrCaptionLabel.setText(AppState.getInstance(
			).current.getString("dictateFrame.studyDescrLabel"));
		
		warningLabel.setFont(warningLabel.getFont().deriveFont(
			warningLabel.getFont().getStyle() | Font.BOLD));
		// Bold red, and empty until updateStudyWarning fills it.
		warningLabel.setForeground(new Color(255, 0, 0));
		
		String voiceRecPanelTitle;
		
		if (readOnly)
			voiceRecPanelTitle = AppState.getInstance(
				).current.getString("dictateFrame.readOnlyFrameTitle");
		else
			voiceRecPanelTitle = AppState.getInstance(
				).current.getString("dictateFrame.frameTitle");
		
		voiceRecPanel.setBorder(BorderFactory.createTitledBorder(
			voiceRecPanelTitle));
		
		
		presentCaptionLabel.setText(AppState.getInstance(
			).current.getString("dictateFrame.voiceRecPanel.voiceRecPresentLabel"));
		presentLabel.setText(AppState.getInstance(
			).current.getString("dictateFrame.voiceRecPanel.voiceRecPresentNoOptionLabel"));
		recordButton.setAction(recordPauseAction);
		recordButton.setIcon(recordIcon);
		recordButton.setText(AppState.getInstance(
			).current.getString("dictateFrame.voiceRecPanel.startRecordingCaption"));
		stopButton.setAction(stopPlaybackAction);
		stopButton.setIcon(stopIcon);
		
		stopButton.setText(AppState.getInstance(
			).current.getString("dictateFrame.voiceRecPanel.stopRecordingCaption"));
		playButton.setAction(playPauseAction);
		playButton.setIcon(playIcon);
		playButton.setText(AppState.getInstance(
			).current.getString("dictateFrame.voiceRecPanel.playCaption"));
				
		statusCaptionLabel.setText(AppState.getInstance(
			).current.getString("dictateFrame.voiceRecPanel.statusLabel"));
		statusLabel.setText(AppState.getInstance(
			).current.getString("dictateFrame.voiceRecPanel.idleStatusLabel"));
		durationCaptionLabel.setText(AppState.getInstance(
			).current.getString("dictateFrame.voiceRecPanel.durationLabel"));
		timeLabel.setText("00:00:00");
		positionSlider.setEnabled(false);
		// Mouse presses and releases on the slider drive click-to-seek through startSeekDrag and
		// endSeekDrag.
		positionSlider.addMouseListener(this);
		GroupLayout voiceRecPanelLayout = new GroupLayout(voiceRecPanel);
		voiceRecPanel.setLayout(voiceRecPanelLayout);
		voiceRecPanelLayout.setHorizontalGroup(
			voiceRecPanelLayout.createParallelGroup(
				Alignment.LEADING).addGroup(voiceRecPanelLayout.createSequentialGroup().addContainerGap().addGroup(
					voiceRecPanelLayout.createParallelGroup(Alignment.LEADING, false).addGroup(voiceRecPanelLayout.createSequentialGroup().addComponent(
						statusCaptionLabel).addPreferredGap(ComponentPlacement.RELATED).addComponent(
							statusLabel)).addGroup(voiceRecPanelLayout.createSequentialGroup().addComponent(
								presentCaptionLabel).addPreferredGap(ComponentPlacement.RELATED).addComponent(
									presentLabel)).addGroup(voiceRecPanelLayout.createSequentialGroup().addComponent(
										recordButton).addPreferredGap(ComponentPlacement.RELATED).addComponent(
											stopButton).addPreferredGap(ComponentPlacement.RELATED).addComponent(
												playButton)).addGroup(voiceRecPanelLayout.createSequentialGroup().addComponent(
													durationCaptionLabel).addPreferredGap(ComponentPlacement.RELATED).addComponent(
														timeLabel)).addComponent(
															positionSlider, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap(
																GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		// linkSize gives the record, stop and play buttons the same width here, and the same
		// height further down.
		voiceRecPanelLayout.linkSize(
			SwingConstants.HORIZONTAL,
			new Component[]{playButton, recordButton, stopButton});
		voiceRecPanelLayout.setVerticalGroup(voiceRecPanelLayout.createParallelGroup(
			Alignment.LEADING).addGroup(voiceRecPanelLayout.createSequentialGroup().addGroup(
				voiceRecPanelLayout.createParallelGroup(
					Alignment.BASELINE).addComponent(
						presentCaptionLabel).addComponent(
							presentLabel)).addPreferredGap(ComponentPlacement.UNRELATED).addGroup(
								voiceRecPanelLayout.createParallelGroup(
									Alignment.BASELINE).addComponent(
										recordButton).addComponent(
											stopButton).addComponent(
												playButton)).addPreferredGap(ComponentPlacement.UNRELATED).addGroup(
													voiceRecPanelLayout.createParallelGroup(
														Alignment.BASELINE).addComponent(
															statusCaptionLabel).addComponent(
																statusLabel)).addPreferredGap(ComponentPlacement.RELATED).addGroup(
                                                                voiceRecPanelLayout.createParallelGroup(
                                                                    Alignment.BASELINE).addComponent(
                                                                        durationCaptionLabel).addComponent(
                                                                            timeLabel)).addPreferredGap(ComponentPlacement.UNRELATED).addComponent(
                                                                                positionSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		voiceRecPanelLayout.linkSize(
			SwingConstants.VERTICAL,
			new Component[]{playButton, recordButton, stopButton});
		okButton.setAction(saveAction);
		okButton.setText(AppState.getInstance(
			).current.getString("dictateFrame.okCaption"));
		// In read-only mode the save button is hidden, and refreshControls also keeps the save
		// action disabled.
		okButton.setVisible(!readOnly);
		
		cancelButton.setAction(cancelAction);
		cancelButton.setText(AppState.getInstance(
			).current.getString("frame.generic.cancelCaption"));
		compressionLabel.setFont(compressionLabel.getFont().deriveFont(
			compressionLabel.getFont().getStyle() | Font.BOLD));
		compressionLabel.setText(AppState.getInstance(
			).current.getString("dictateFrame.streamCompressionLabel"));
		// The compression option is shown only when the showHistory setting is on and the dialog
		// is editable. Its checked state comes from the viewer settings, and saveDictation reads
		// it.
		compressionLabel.setVisible(Settings.getInstance(
			).showHistory && !readOnly);
		
		compressionCheckBox.setSelected(ViewerSettings.getInstance(
			).dcmStreamCompEnabled);
		
		compressionCheckBox.setText(AppState.getInstance(
			).current.getString("dictateFrame.streamCompressionCaption"));
		compressionCheckBox.setMargin(new Insets(0, 2, 0, 2));
		compressionCheckBox.setVisible(Settings.getInstance(
			).showHistory && !readOnly);
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(
				Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(
					layout.createParallelGroup(Alignment.LEADING).addComponent(warningLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(voiceRecPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(Alignment.TRAILING, layout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE).addComponent(okButton).addPreferredGap(ComponentPlacement.RELATED).addComponent(cancelButton)).addGroup(layout.createSequentialGroup().addGroup(layout.createParallelGroup(Alignment.LEADING).addComponent(studyDescrCaptionLabel).addComponent(patientCaptionLabel)).addPreferredGap(ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(Alignment.LEADING).addComponent(patientInfoLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(studyInfoLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))).addGroup(layout.createSequentialGroup().addGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addGap(10, 10, 10).addComponent(compressionCheckBox)).addComponent(compressionLabel)).addGap(0, 260, Short.MAX_VALUE))).addContainerGap()));
		layout.linkSize(
			SwingConstants.HORIZONTAL,
			new Component[]{cancelButton, okButton});
		layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(patientInfoLabel).addComponent(patientCaptionLabel)).addPreferredGap(ComponentPlacement.UNRELATED).addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(studyInfoLabel).addComponent(studyDescrCaptionLabel)).addGap(18, 18, 18).addComponent(warningLabel).addGap(18, 18, 18).addComponent(voiceRecPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(compressionLabel).addPreferredGap(ComponentPlacement.RELATED).addComponent(compressionCheckBox).addGap(18, 18, Short.MAX_VALUE).addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(okButton).addComponent(cancelButton)).addContainerGap()));
		layout.linkSize(
			SwingConstants.VERTICAL,
			new Component[]{cancelButton, okButton});
		
		// Sizes the dialog to the preferred sizes; refreshControls and updateTimeDisplay pack
		// again whenever the texts change.
		pack();
	}

	@Override
	public void mouseClicked(MouseEvent e) { }
	@Override
	public void mouseEntered(MouseEvent e) { }
	@Override
	public void mouseExited(MouseEvent e) { }
	/**
	 * Only presses on the slider start a seek.
	 */
	@Override
	public void mousePressed(MouseEvent e) {

		if (e.getSource() == positionSlider)
			startSeekDrag(e);
	}
	@Override
	public void mouseReleased(MouseEvent e) {

		if (e.getSource() == positionSlider)
			endSeekDrag(e);
	}

	@Override
	public void windowActivated(WindowEvent e) { }
	@Override
	public void windowClosed(WindowEvent e) {

		if (e.getSource() == this)
			onWindowClosed(e);
	}
	/**
	 * The source check ignores events that come from other windows.
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		
		if (e.getSource() == this)
			closeDialog(e);
	}
	@Override
	public void windowDeactivated(WindowEvent e) { }
	@Override
	public void windowDeiconified(WindowEvent e) { }
	@Override
	public void windowIconified(WindowEvent e) { }
	@Override
	public void windowOpened(WindowEvent e) {

		if (e.getSource() == this)
			onWindowOpened(e);
	}

	/**
	 * Marks a drag and moves the thumb to the clicked point by linear interpolation over the
	 * slider width. Example: a 0 to 60,000 range on a 300-pixel slider, clicked at x = 75, gives
	 * 15,000 ms. The player itself is not moved until the mouse is released.
	 */
	private void startSeekDrag(MouseEvent evt) {
	
		synchronized (positionSlider) {

			seekDragging = true;

			if (positionSlider.isEnabled()) {

				double min = positionSlider.getMinimum();

				// Jump to the value under the mouse pointer
				positionSlider.setValue((int)(min + (positionSlider.getMaximum(
					) - min) * ((double)evt.getX() / positionSlider.getWidth())));
			}
		}
	}
	/**
	 * On release, seeks the player to the slider value when the slider is enabled and a player
	 * exists. It then clears the drag flag, so progress updates move the thumb again.
	 */
	private void endSeekDrag(MouseEvent evt) {
		
		synchronized (positionSlider) {
	
			if (positionSlider.isEnabled()) {
	
				int silderValue = getSliderValue();
				if (player != null) {

					player.seekToMs(silderValue);
				}
			}
			
			seekDragging = false;
		}
	}
	private void closeDialog(WindowEvent evt) {

		dispose();
	}
	private void onWindowOpened(WindowEvent evt) {
		
		if (readOnly) {
			
		}
	}
	private void onWindowClosed(WindowEvent evt) {
		
		if (readOnly) {

		}
	}

	// Variables declaration
	private JLabel patientCaptionLabel, patientInfoLabel,
		studyInfoLabel, studyDescrCaptionLabel, warningLabel,
		timeLabel, statusLabel, durationCaptionLabel,
		statusCaptionLabel, presentCaptionLabel, presentLabel,
		compressionLabel;
    private JButton cancelButton;
    private JButton okButton;
    private JButton playButton;
    /**
     * Besides showing the position, the slider is the lock object shared by the drag handlers and
     * updateTimeDisplay.
     */
    private JSlider positionSlider;
    private JButton recordButton;
    private JButton stopButton;
    private JCheckBox compressionCheckBox;
    private JPanel voiceRecPanel;
	// End of variables declaration
} // End of DictateDialog.java
