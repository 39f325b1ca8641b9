package app.viewer;

import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.frames.CreateEditSRDialog;
import it.drarivo.imageviewer.frames.DictateDialog;
import it.drarivo.imageviewer.frames.SRReportDialog;
import it.drarivo.imageviewer.frames.SrSelectionDialog;
import it.drarivo.imageviewer.frames.TranscribeDialog;
import it.drarivo.imageviewer.listeners.MessageListener;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Dispatches reporting actions from the menus to background workers and receives their results
 * through MessageListener. The pending counters decide which reporting actions are enabled in
 * refreshActionStates.
 */
public class ReportingController implements MessageListener
{
	private ImageViewer  viewer                 = null;
	/**
	 * Picks which dialog reportFailure opens after the status update finishes: 1 transcribe, 3
	 * transcribe read-only, 2 dictate, 4 dictate read-only, 0 none. Only one value is kept, so a
	 * second request before the first completes replaces it.
	 */
	private int          pendingAction          = 0;
	/**
	 * Shared by startStatusUpdate, markStudyVerified, the SR querier result and the dialogs opened
	 * later. It keeps its last value when no image is displayed, so an older study can be reused.
	 */
	private DicomObject  currentStudy           = null;
	private StudyStatusUpdater statusUpdater    = null;
	private SrRetrieverThread  srRetriever      = null;
	private SrQuerierThread    srQuerier        = null;

	/**
	 * Guards only the reads in refreshActionStates. The ++ and -- on the counters happen outside
	 * it, so updates from worker threads are not atomic.
	 */
	private final Object lock                   = new Object();
	private int  srRetrievalsPending            = 0;
	private int  srViewsPending                 = 0;
	private int  dictationsPending              = 0;
	private int  customReportsPending           = 0;
	private int  reportLoadsPending             = 0;
	private int  statusUpdatesPending           = 0;
	private int  webViewsPending                = 0;
	private int  verifyThreadsPending           = 0;
	private int  srRetrieverThreadsRunning      = 0;
	private int  studyVerifiesPending           = 0;
	private int  srQueriesRunning               = 0;
	private int  viewFetchesPending             = 0;


	// Constructor
	public ReportingController(ImageViewer pMain)
	{
		viewer = pMain;
	}


	/// Starts a viewer session with no pending report action, no current study and no running
	/// report operation.
	///
	public void init()
	{
		synchronized (lock)
		{
			pendingAction = 0;
			currentStudy = null;
			srRetrievalsPending = srViewsPending = dictationsPending = customReportsPending = 0;
			reportLoadsPending = statusUpdatesPending = webViewsPending = verifyThreadsPending = 0;
			srRetrieverThreadsRunning = studyVerifiesPending = srQueriesRunning = viewFetchesPending = 0;
		}
	}


	/// If the current study shows temporary lossy images, asks the user
	/// whether to go on with the report action.
	///
	/// @param thisFrame  The ViewerFrame requesting the action.
	///
	/// @return <code>true</code> if the action should continue, and <code>false</code>
	/// otherwise.
	///
	public boolean confirmLossyImagesReport(ViewerFrame thisFrame)
	{
		// The dialog is shown only when an image is displayed and its study has selected series.
		// In every other case the action goes on without asking.
		int answer = 0;
		DicomImage img = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
    	if (img != null)
    	{
    		Study thisStudy = img.getSeries().getStudy();
    		if (thisStudy != null && thisStudy.hasSelectedSeries())
    		{
    			// Warn that temporary (lossy) images are being displayed.
	        	answer = SwingUtils.showYesNoDialog(thisFrame,
	        		Messages.getPrimaryLogger().getString("warn.dlg.studyTmpLossyImgsReport.msg"),
	        		Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),
	        		JOptionPane.YES_NO_OPTION);

				// User clicked <No>?
	        	if (answer == JOptionPane.NO_OPTION)
	        	{
	        		// Abort the action.
	        		return false;
	        	}
    		}
    	}

		return true;
	}


	/**
	 * Opens the dictation dialog for the current study.
	 */
	public void listenToDictatedReport(ViewerFrame thisFrame)
	{
		if (!confirmLossyImagesReport(thisFrame))
		{
			return;
		}

		if (ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true))
		{
			if (!viewer.getStudyManager().confirmContinueUnlocked(thisFrame))
			{
				return;
			}

			// Written before the worker thread starts, so reportFailure reads the right value when
			// the thread reports back.
			pendingAction = 2;
			startStatusUpdate(thisFrame, false);
		}
	}


	/**
	 * Opens the dictation dialog for the current study in read-only mode.
	 */
	public void listenToReport(ViewerFrame thisFrame)
	{
		if (ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true))
		{
			pendingAction = 4;
			startStatusUpdate(thisFrame, false);
		}
	}


	/**
	 * Opens the transcription dialog for the current study.
	 */
	public void viewReport(ViewerFrame thisFrame)
	{
		if (!confirmLossyImagesReport(thisFrame))
		{
			return;
		}

		if (ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true))
		{
			if (!viewer.getStudyManager().confirmContinueUnlocked(thisFrame))
			{
				return;
			}

			// Transcription passes true, so the status query also retrieves the transcribed text.
			// The dictation paths pass false.
			pendingAction = 1;
			startStatusUpdate(thisFrame, true);
		}
	}


	/**
	 * Opens the transcription dialog for the current study in read-only mode.
	 */
	public void viewDictatedReport(ViewerFrame thisFrame)
	{
		// Read-only paths skip both the lossy-image prompt and checkAccess. Only the editing paths
		// ask for them.
		if (ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true))
		{
			pendingAction = 3;
			startStatusUpdate(thisFrame, true);
		}
	}


	/**
	 * Opens the report files found for the current study.  Files are searched in the
	 * report directory, then under /AccessionNumber, /PatientID and /StudyInstanceUID.
	 * They may be in any of the following file formats: .txt, .pdf, .doc, .rtf, .wav, .mp3.
	 */
	public void openReportsForStudy(ViewerFrame thisFrame)
	{
		try
		{
			if (ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true))
			{
				// Get the DICOM object for the current study to use for searching.
				DicomObject dicom = ImageViewer.getInstance().getDisplayManager().getSelectedImage().getDataset();
				// mrn holds the accession number. These values build the RPT_ names and the
				// sub-directory paths.
				String studyUID   = dicom.getStudyUidCached();
				String patientID  = dicom.getPatientIdCached();
				String mrn        = dicom.getAccessionNumberCached();
				// Set when the study holds an SR document (the loop below) or a report file is
				// opened; only when it stays false do the "no report" dialog or the directory
				// fallback run.
				boolean found     = false;
				
				// Get the display item for the current image.
				DisplayItem displayItem = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
				
				// Get the list of SR documents in the study (fillSeriesDetails collects only
				// those) and pick the one with the latest content date and time.
				Study study = displayItem.getStudy();
				DicomImage tiltImage = null;
				ArrayList<DicomImage> list = new ArrayList<DicomImage>();
				study.fillSeriesDetails(list);
				// Keeps the image with the greatest content date, and on equal dates the greatest
				// content time. The comparison is on raw strings, so the fixed-width DICOM date
				// and time forms are what make the order chronological. On ties the first image
				// wins.
				for (int i = 0;i < list.size();++i)
				{
					found = true;
					DicomObject dobj = list.get(i).getDataset();
					if (tiltImage == null)
					{
						tiltImage = list.get(i);
					}
					else
					{
						DicomObject tiltDicom = tiltImage.getDataset();
						if (dobj.getContentDateRaw().compareTo(tiltDicom.getContentDateRaw()) > 0)
						{
							// later day
							tiltImage = list.get(i);
						}
						else if (dobj.getContentDateRaw().equals(tiltDicom.getContentDateRaw()))
						{
							if (dobj.getContentTimeRaw().compareTo(tiltDicom.getContentTimeRaw()) > 0)
							{
								// same day, later time
								tiltImage = list.get(i);
							}
						}
					}
				}
				// Shows the latest SR document before any report opens.
				if (tiltImage != null)
				{
					viewer.getDisplayManager().displayImageInPanel(tiltImage, displayItem);
				}
				
				// Get the report directory.
				File tmpDir = new File(viewer.getCaption());
				if (tmpDir != null)
				{
					// Get a list of all the files in the report directory.
					File[] files = FileUtils.listFiles(tmpDir, true);
					
					// Check for report file in the report directory.
					String reportTxt = "RPT_" + studyUID + ".txt";
					String reportPdf = "RPT_" + studyUID + ".pdf";
					String reportDoc = "RPT_" + studyUID + ".doc";
					String reportRtf = "RPT_" + studyUID + ".rtf";
					String reportWav = "RPT_" + studyUID + ".wav";
					String reportMp3 = "RPT_" + studyUID + ".mp3";
					// Every match opens in the browser, so several formats for the same study each
					// open a window.
					for (int i = 0;i < files.length;++i)
					{
						if (files[i].getName().equalsIgnoreCase(reportTxt) || files[i].getName().equalsIgnoreCase(reportPdf) || 
							files[i].getName().equalsIgnoreCase(reportDoc) || files[i].getName().equalsIgnoreCase(reportRtf) || 
							files[i].getName().equalsIgnoreCase(reportWav) || files[i].getName().equalsIgnoreCase(reportMp3))
						{
							found = true;
							viewer.openInBrowser(files[i].toURI().toURL());
						}
					}
	
					// Get the encoded patient ID and encoded MRN.
					patientID = FileUtils.encodeFileName(patientID);
					mrn       = FileUtils.encodeFileName(mrn);

					// Check for report file in /AccessionNumber/PatientID/AccessionNumber directory.
					File reportTxtFile = new File(tmpDir.getAbsolutePath()+"/AccessionNumber/"+patientID+"/"+mrn+"/Report.txt");
					File reportPdfFile = new File(tmpDir.getAbsolutePath()+"/AccessionNumber/"+patientID+"/"+mrn+"/Report.pdf");
					File reportDocFile = new File(tmpDir.getAbsolutePath()+"/AccessionNumber/"+patientID+"/"+mrn+"/Report.doc");
					File reportRtfFile = new File(tmpDir.getAbsolutePath()+"/AccessionNumber/"+patientID+"/"+mrn+"/Report.rtf");
					if (reportTxtFile.exists())
					{
						found = true;
						viewer.openInBrowser(reportTxtFile.toURI().toURL());
					}
					if (reportPdfFile.exists())
					{
						found = true;
						viewer.openInBrowser(reportPdfFile.toURI().toURL());
					}
					if (reportDocFile.exists())
					{
						found = true;
						viewer.openInBrowser(reportDocFile.toURI().toURL());
					}
					if (reportRtfFile.exists())
					{
						found = true;
						viewer.openInBrowser(reportRtfFile.toURI().toURL());
					}
					
					// Check for report file in /PatientID/PatientID directory.
					reportTxtFile = new File(tmpDir.getAbsolutePath()+"/PatientID/"+patientID+"/Report.txt");
					reportPdfFile = new File(tmpDir.getAbsolutePath()+"/PatientID/"+patientID+"/Report.pdf");
					reportDocFile = new File(tmpDir.getAbsolutePath()+"/PatientID/"+patientID+"/Report.doc");
					reportRtfFile = new File(tmpDir.getAbsolutePath()+"/PatientID/"+patientID+"/Report.rtf");
					if (reportTxtFile.exists())
					{
						found = true;
						viewer.openInBrowser(reportTxtFile.toURI().toURL());
					}
					if (reportPdfFile.exists())
					{
						found = true;
						viewer.openInBrowser(reportPdfFile.toURI().toURL());
					}
					if (reportDocFile.exists())
					{
						found = true;
						viewer.openInBrowser(reportDocFile.toURI().toURL());
					}
					if (reportRtfFile.exists())
					{
						found = true;
						viewer.openInBrowser(reportRtfFile.toURI().toURL());
					}
					
					// Check for report file in /StudyInstanceUID/StudyInstanceUID directory.
					reportTxtFile = new File(tmpDir.getAbsolutePath()+"/StudyInstanceUID/"+studyUID+"/Report.txt");
					reportPdfFile = new File(tmpDir.getAbsolutePath()+"/StudyInstanceUID/"+studyUID+"/Report.pdf");
					reportDocFile = new File(tmpDir.getAbsolutePath()+"/StudyInstanceUID/"+studyUID+"/Report.doc");
					reportRtfFile = new File(tmpDir.getAbsolutePath()+"/StudyInstanceUID/"+studyUID+"/Report.rtf");
					if (reportTxtFile.exists())
					{
						found = true;
						viewer.openInBrowser(reportTxtFile.toURI().toURL());
					}
					if (reportPdfFile.exists())
					{
						found = true;
						viewer.openInBrowser(reportPdfFile.toURI().toURL());
					}
					if (reportDocFile.exists())
					{
						found = true;
						viewer.openInBrowser(reportDocFile.toURI().toURL());
					}
					if (reportRtfFile.exists())
					{
						found = true;
						viewer.openInBrowser(reportRtfFile.toURI().toURL());
					}
		
					// We didn't find a report, so display the report directory
					// in the browser so user can browse all files in it.
					if (!found)
					{
						// We didn't find any files in the report directory, let user know
						// that there is no report.
						if (files.length == 0)
						{
							SwingUtils.showInfoDialog(thisFrame,
								Messages.getPrimaryLogger().getString("warn.dlg.noReportForStudyWarn.msg"),
								Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),
								JOptionPane.WARNING_MESSAGE);
						}
						else
						{
							viewer.openInBrowser(tmpDir.toURI().toURL());
						}
					}
				}
				else
				{
					if (!found)
					{
						SwingUtils.showInfoDialog(thisFrame,
							Messages.getPrimaryLogger().getString("warn.dlg.noReportForStudyWarn.msg"),
							Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),
							JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure, including a missing current image or dataset, is only printed. The user
			// sees nothing.
			ex.printStackTrace();
		}
	}


	/**
	 * Starts the SR query for creating a new SR for the current study.
	 */
	public void startReportRetrieval(ViewerFrame thisFrame)
	{
		if (!confirmLossyImagesReport(thisFrame))
		{
			return;
		}
		
		DicomImage img = ImageViewer.getInstance().getDisplayManager().getSelectedImage();

		// No image selected.
		if (img == null)
		{
			// Check if a study is selected in thumbnail pane.
			ArrayList<Study> list = AppState.getInstance().getStore().getPrimaryQueue().getItems();
			// Falls back to the first image of the first series only when exactly one selected
			// study has at least one image.
			if (list != null && list.size() == 1 && list.get(0).getSeriesCount() > 0 && list.get(0).getSeries(0).getImageCount() > 0)
			{
				img = list.get(0).getSeries(0).getImage(0);
			}
		}

		// Make sure an image is loaded.
		if (img != null || ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true))
		{
			if (!viewer.getStudyManager().confirmContinueUnlocked(thisFrame))
			{
				return;
			}
			
			currentStudy = img.getDataset();

			// If there is a record for this image, pass the
			// parent study information to the querier.
			Study2 stud = null;
	       	DicomRecord rec = img.getDataset().getParentSequence();
	       	if (rec != null)
	       	{
	       		SeriesNode serie = (SeriesNode)rec.getParent();
	       		if (serie != null)
	       		{
	       			stud = (Study2)serie.getParent();
	       		}
	       	}

	    	// The querier reports back through this listener with "SR_QUERIER_THREAD".
	    	srQuerier = new SrQuerierThread(viewer, thisFrame, null, img, stud);
			srQuerier.setListener(this);
			srQuerier.setShowProgress(true);
			Thread srRetrievalThread = new Thread(srQuerier);
	        srRetrievalThread.setPriority(Thread.NORM_PRIORITY); // NORM_PRIORITY = 5
	        srRetrievalThread.start();
		}
	}


	/**
	 * Starts the SR retrieval for editing.
	 */
	public void startSrEdit(ViewerFrame thisFrame)
	{
		if (!confirmLossyImagesReport(thisFrame))
		{
			return;
		}
		
		// Get the selected study in the thumbnail pane, if exactly one is selected.
		Study study = null;
		// A single selected thumbnail study takes priority over the displayed image.
		if (AppState.getInstance().getStore().getPrimaryQueue().size() == 1)
		{
			study = AppState.getInstance().getStore().getPrimaryQueue().getItem(0);
		}
		
		// Make sure there is an image
		// loaded, or a study selected.
		if (study != null || ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true))
		{
			if (!viewer.getStudyManager().confirmContinueUnlocked(thisFrame))
			{
				return;
			}

			// Pass the study record, if any, to srRetriever.
       		Study2 stud = null;
			if (study != null)
			{
    			stud = study.findStudyRecord();
			}
			else
			{
    			DicomImage img = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
	       		DicomRecord rec = img.getDataset().getParentSequence();
	       		if (rec != null)
	       		{
	       			SeriesNode serie = (SeriesNode)rec.getParent();
	       			if (serie != null)
	       			{
	       				stud = (Study2)serie.getParent();
	       			}
	       		}
			}

			// Create ReportTableModel to store records.
			ReportTableModel reportSet = new ReportTableModel();

        	// Create SR retriever thread and run it in a separate thread.
	    	srRetriever = new SrRetrieverThread(viewer, thisFrame, null, reportSet, stud);
			srRetriever.setListener(this);
			srRetriever.setShowProgress(true);
			// The name is how reportProgress and reportFailure tell edit results from view
			// results. It must match the strings they compare against.
			srRetriever.setThreadName("SR_RETRIEVER_THREAD_EDIT");
			Thread srRetrievalThread = new Thread(srRetriever);
	        srRetrievalThread.setPriority(Thread.NORM_PRIORITY); // NORM_PRIORITY = 5
	        srRetrievalThread.start();
    	}
	}


	/**
	 * Starts the SR retrieval for viewing.
	 */
	public void startSrView(ViewerFrame thisFrame)
	{
		// Get the selected study in the thumbnail pane, if exactly one is selected.
		Study study = null;
		if (AppState.getInstance().getStore().getPrimaryQueue().size() == 1)
		{
			study = AppState.getInstance().getStore().getPrimaryQueue().getItem(0);
		}
		
		// Make sure there is an image
		// loaded, or a study selected.
		if (study != null || ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true))
		{
			// Pass the study record, if any, to srRetriever.
       		Study2 stud = null;
			if (study != null)
			{
    			stud = study.findStudyRecord();
			}
			else
			{
    			DicomImage img = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
       			DicomRecord rec = img.getDataset().getParentSequence();
	       		if (rec != null)
	       		{
	       			SeriesNode serie = (SeriesNode)rec.getParent();
	       			if (serie != null)
	       			{
	       				stud = (Study2)serie.getParent();
	       			}
	       		}
			}
			
			// Create ReportTableModel to store records.
			ReportTableModel reportSet = new ReportTableModel();

        	// Create SR retriever thread and run it in a separate thread.
	    	srRetriever = new SrRetrieverThread(viewer, thisFrame, null, reportSet, stud);
			srRetriever.setListener(this);
			srRetriever.setShowProgress(true);
			srRetriever.setThreadName("SR_RETRIEVER_THREAD_VIEW");
			Thread srRetrievalThread = new Thread(srRetriever);
	        srRetrievalThread.setPriority(Thread.NORM_PRIORITY); // NORM_PRIORITY = 5
	        srRetrievalThread.start();
    	}
	}


	/**
	 * Opens and shows the specified report in a frame.
	 *
	 * @param thisFrame
	 *    The underlying ViewerFrame.
	 *
	 * @param report
	 *    The report to show.
	 */
	public void openReportFrame(final ViewerFrame thisFrame, final Component parent, final ReportItem report)
	{
		// Queued on the event thread because this can be called from the retriever's callback
		// thread.
		SwingUtils.runOnEventThread(new Runnable()
		{
			public void run()
			{
				// Set the dataset for the report item.
				try
				{
					report.createItem(AppState.getInstance().getStore().getPrimaryQueue());
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				
				ViewerFrame dlgFrame;
				if (ClientSettings.getInstance().getRepWinsDevIndex() >= 0)
				{
					// When a report-window screen index is configured, the dialog opens on that
					// screen. Otherwise it opens on the requesting frame. The same rule appears in
					// each dialog path.
					dlgFrame = viewer.getScreenByNumber(ClientSettings.getInstance().getRepWinsDevIndex());
				}
				else
				{
					dlgFrame = thisFrame;
				}

				// Open the dialog.
				SRReportDialog reportDlg = new SRReportDialog(viewer, dlgFrame,	report);
				reportDlg.setVisible(true);
			}		
		}, true);
	}


	/**
	 * Opens and shows the specified report in an editor.
	 *
	 * @param thisFrame
	 *    The underlying ViewerFrame.
	 *
	 * @param report
	 *    A valid reference to the object ImagingReport.
	 */
	public void openSrEditor(final ViewerFrame thisFrame, Component parent, final ImagingReport report, final int etl)
	{
		SwingUtils.runOnEventThread(new Runnable()
		{
			public void run()
			{
				// Set the dataset for the report item.
				try
				{
					report.createItem(AppState.getInstance().getStore().getPrimaryQueue());
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				
				// Edit it only if the report was created by this implementation.
				if (report.getContentId().startsWith(ImplementationIdentity.getInstance().getImplementationClassUid()))
				{
					ViewerFrame dlgFrame;
					if (ClientSettings.getInstance().getRepWinsDevIndex() >= 0)
					{
						dlgFrame = viewer.getScreenByNumber(ClientSettings.getInstance().getRepWinsDevIndex());
					}
					else
					{
						dlgFrame = thisFrame;
					}
					
					// Verify that the current user has permission to edit the
					// selected SR, according to the configured policy.
					if (Settings.getInstance().getVerifierPolicy().equalsIgnoreCase("allowByCreatorOnly"))
					{
						// Permission based on author.
						if (!ObjectUtil.equalsNullSafe(report.getPrivateField2(), AppState.getInstance().getSessionId().getUsername()))
						{
							// Inform user and return.
							String errMsg = String.format(Messages.getPrimaryLogger().getString("err.dlg.srEditByOtherUserNotAllowed"),
								report.getPrivateField2(), AppState.getInstance().getSessionId().getUsername());
							SwingUtils.showInfoDialog(thisFrame, errMsg, Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
							return;
						}
					}
					else if (Settings.getInstance().getVerifierPolicy().equalsIgnoreCase("allowOnVerifiedByVerifierOnly"))
					{
						// Permission based on verifier of verified SR.
						if (ObjectUtil.equalsNullSafe(report.getVerificationFlag(), "VERIFIED"))
						{
							if (!ObjectUtil.equalsNullSafe(report.getPrivateField2(), AppState.getInstance().getSessionId().getUsername()))
							{
								// Inform user and return.
								String errMsg = String.format(Messages.getPrimaryLogger().getString("err.dlg.srEditOnVerifiedByOtherUserNotAllowed"),
									report.getPrivateField2(), AppState.getInstance().getSessionId().getUsername());
								SwingUtils.showInfoDialog(thisFrame, errMsg, Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
								return;
							}
						}
					}

					// Open the dialog.
					CreateEditSRDialog editDlg = new CreateEditSRDialog(viewer, dlgFrame, false);
					editDlg.setLinkedWindow(thisFrame);
					editDlg.initialize();
					editDlg.loadReport(report);
					editDlg.setInstanceNumber(etl);
					editDlg.setVisible(true);
					// Centering happens after setVisible. When a parent is given, the dialog is
					// moved again relative to it.
					SwingUtils.centerDialog(editDlg);

					if (parent != null)
					{
						editDlg.setLocationRelativeTo(parent);
					}
				}
				else
				{
					SwingUtils.showInfoDialog(thisFrame, Messages.getPrimaryLogger().getString("warn.dlg.srNotCreatedByREWarn.msg"),
						Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
				}
			}
		}, true);

	}


	/**
	 * Opens the web report for viewing, either in the desktop browser or in a web view dialog.
	 * 
	 * @param thisFrame The source frame.
	 * @param binding The key binding that triggered this request.
	 */
	public void openWebReport(ViewerFrame thisFrame, KeyBinding binding)
	{
		if (!confirmLossyImagesReport(thisFrame))
		{
			return;
		}
		
		if (ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true))
		{
			// Get the URL to open.
			String url = Settings.getInstance().footerText;
			// The configured URL is resolved through the toolbar manager before use. That
			// resolution may substitute study values into it.
			url = ImageViewer.getInstance().getViewerActions().resolveUrlPlaceholders(url);
			
			// Open the URL in the desktop browser if configured, else in the web view dialog.
			if (Settings.getInstance().isVerifyEnabled())
			{
				try
				{
					Desktop.getDesktop().browse(new URI(url));
				}
				catch (Throwable ex)
				{
					ex.printStackTrace();
				}
			}
		    else
		    {
				ViewerFrame dlgFrame;
				if (ClientSettings.getInstance().getRepWinsDevIndex() >= 0)
				{
					dlgFrame = viewer.getScreenByNumber(ClientSettings.getInstance().getRepWinsDevIndex());
				}
				else
				{
					dlgFrame = thisFrame;
				}
	        	
				// Open the dialog.
	        	String viewerName = "RemotEye Viewer v10.0.2 - Web view";
	        	
	        	BrowserConfig request = new BrowserConfig();
	        	request.setUrl(url);
	        	request.setTitle(viewerName);
	        	request.setKeyBinding(binding);
	        	request.setModal(true);
	        	BrowserEngineManager.getInstance().openDialogView(dlgFrame, request);
		    }
		}
	}

	
	/**
	 * Opens the alternate web report for viewing, either in the desktop browser or in a
	 * web view dialog.
	 * 
	 * @param thisFrame
	 */
	public void openAlternateWebReport(ViewerFrame thisFrame, KeyBinding binding)
	{
		if (ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true))
		{
			// Get the URL to open.
			String url = Settings.getInstance().headerText;
			url = ImageViewer.getInstance().getViewerActions().resolveUrlPlaceholders(url);
			
			// Open the URL in the desktop browser if configured, else in the web view dialog.
			if (Settings.getInstance().isVerifyEnabled())
			{
				try
				{
					Desktop.getDesktop().browse(new URI(url));
				}
				catch (Throwable ex)
				{
					ex.printStackTrace();
				}
			}
		    else
		    {
				ViewerFrame dlgFrame;
				if (ClientSettings.getInstance().getRepWinsDevIndex() >= 0)
				{
					dlgFrame = viewer.getScreenByNumber(ClientSettings.getInstance().getRepWinsDevIndex());
				}
				else
				{
					dlgFrame = thisFrame;
				}
	        	
				// Open the dialog.
	        	String viewerName = "RemotEye Viewer v10.0.2 - Web view";
	        	
	        	BrowserConfig request = new BrowserConfig();
	        	request.setUrl(url);
	        	request.setTitle(viewerName);
	        	request.setKeyBinding(binding);
	        	request.setModal(true);
	        	BrowserEngineManager.getInstance().openDialogView(dlgFrame, request);
		    }
		}
	}

	
	/**
	 * This function marks the current selected study on the server as verified.
	 */
	public void markStudyVerified(ViewerFrame thisFrame)
	{
		if (ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true))
		{
			DicomImage img = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
        	if (img != null)
        	{
        		// With no displayed image, the previous currentStudy is used. If there was none,
        		// the next line throws.
        		currentStudy = img.getDataset();
        	}
					
			// Get the AE titles and the keys of the current study.
			String callingAE = currentStudy.getReferencedUid();
			String calledAE  = currentStudy.getReferencedPath();
			StudyStatusUpdater statUpdater = new StudyStatusUpdater(viewer, thisFrame);
			statUpdater.setPatientId(currentStudy.getPatientIdCached());
			statUpdater.setIssuerOfPatientId(currentStudy.getIssuerOfPatientIdCached());
			statUpdater.setStudyInstanceUid(currentStudy.getStudyUidCached());
			statUpdater.setAccessionNumber(currentStudy.getAccessionNumberCached());

			// Set the type of update query to do.
			statUpdater.setQueryType(0);

			// Set the statuses for the current study.
			statUpdater.setStudyStatuses("asis", "asis", "asis", "asis", "asis", "true", "asis");
			statUpdater.setCallingAeTitle(callingAE);
			statUpdater.setCalledAeTitle(calledAE);

			// Performing study status update query.
			if (statUpdater.performQuery())
			{
				SwingUtils.showInfoDialog(thisFrame,
						Messages.getPrimaryLogger().getString("msg.dlg.studyStatusVerified.msg"),
						Messages.getPrimaryLogger().getString("msg.dlg.generic.title"),
						JOptionPane.INFORMATION_MESSAGE);
			}
			else
			{
				SwingUtils.showInfoDialog(thisFrame,
						Messages.getPrimaryLogger().getString("err.dlg.studyStatusVerifiedNotSet.msg"),
						Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}


	/**
	 * Starts the study status retrieval.
	 */
	private void startStatusUpdate(ViewerFrame thisFrame, boolean retrieveTranscribed)
	{
		DicomImage img = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
    	if (img != null)
    	{
    		currentStudy = img.getDataset();
    	}
    	
    	// Returns silently when no study has ever been shown. The null check on the next line
    	// therefore only acts on a blank UID.
    	if (currentStudy == null)
    	{
    		return;
    	}
    	
		if (currentStudy == null || currentStudy.getStudyUidCached().trim().length() == 0)
		{
			SwingUtils.showInfoDialog(thisFrame,
					Messages.getPrimaryLogger().getString("warn.dlg.invalidStudyUIDWarn.msg"),
					Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),
					JOptionPane.WARNING_MESSAGE);

			return;
		}
		else
		{
			// Get the parameters of the current study.
			String patientId   = currentStudy.getPatientIdCached();
			String patientBirth= currentStudy.getIssuerOfPatientIdCached();
			String studyUID    = currentStudy.getStudyUidCached();
			String mrn         = currentStudy.getAccessionNumberCached();
			String callingAE   = currentStudy.getReferencedUid();
			String calledAE    = currentStudy.getReferencedPath();

			// Create the study status updater and run it in a separate thread.
			statusUpdater = new StudyStatusUpdater(viewer, thisFrame);
			// The result comes back to reportFailure with "ST_STATUS_UPDATER_THREAD", read from
			// statusUpdater.
			statusUpdater.setParentDialog((Dialog)null);
			statusUpdater.setListener(this);
			statusUpdater.setPatientId(patientId);
			statusUpdater.setIssuerOfPatientId(patientBirth);
			statusUpdater.setStudyInstanceUid(studyUID);
			statusUpdater.setAccessionNumber(mrn);
			statusUpdater.setQueryType(1);
			statusUpdater.setRetrieveTranscribed(retrieveTranscribed);
			statusUpdater.setCallingAeTitle(callingAE);
			statusUpdater.setCalledAeTitle(calledAE);
			Thread downloadThread = new Thread(statusUpdater);
	        downloadThread.setPriority(Thread.NORM_PRIORITY); // NORM_PRIORITY = 5
	        downloadThread.start();
		}
	}


	/**
	 * @see it.drarivo.imageviewer.listeners.MessageListener#reportProgress(java.lang.String)
	 */
	@Override
	public void reportProgress(String uuid)
	{
		if (uuid.equals("ST_STATUS_UPDATER_THREAD"))
		{
			beginVerifyThread();
		}
		else if (uuid.equals("SR_RETRIEVER_THREAD_EDIT"))
		{
			beginSrRetrieverThread();
		}
		else if (uuid.equals("SR_QUERIER_THREAD"))
		{
			beginSrQuery();
		}
		else if (uuid.equals("SR_RETRIEVER_THREAD_VIEW"))
		{
			beginSrRetrieverThread();
		}
	}


	/**
	 * @see it.drarivo.imageviewer.listeners.MessageListener#reportFailure(java.lang.String)
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void reportFailure(String uuid)
	{
		// Report query result.
		if (uuid.equals("ST_STATUS_UPDATER_THREAD"))
		{
			try
			{
				// View the transcribed report of the study.
				if (pendingAction == 1 || pendingAction == 3)
				{
					// Use the report window screen if configured, else the requesting frame.
					ViewerFrame dlgFrame;
					ViewerFrame rptFrame = statusUpdater.getContext();
					if (ClientSettings.getInstance().getRepWinsDevIndex() >= 0)
					{
						dlgFrame = viewer.getScreenByNumber(ClientSettings.getInstance().getRepWinsDevIndex());
					}
					else
					{
						dlgFrame = rptFrame;
					}

					// Show the transcription dialog.
					final TranscribeDialog transDlg = new TranscribeDialog(viewer, dlgFrame, false);
					transDlg.setDisplayFrame(rptFrame);
					transDlg.setStudy(currentStudy);

					// Read-only mode.
					if (pendingAction == 3)
					{
						transDlg.setReadOnly(true);
					}

					// Whether the report can be shown in the dialog.
					boolean isOpenReady = false;

					// Set the transcription portion of the dialog.
					if (statusUpdater.getTextReportMimeType().length() != 0 && statusUpdater.getTextReportUrl().length() != 0)
					{
						transDlg.setTranscribeState(1);
						transDlg.setReportUrl(statusUpdater.getTextReportUrl());

						// Plain text reports are shown in the dialog.
						if (statusUpdater.getTextReportMimeType().equalsIgnoreCase("text/plain"))
						{
							isOpenReady = true;
						}
					}
					else
					{
						transDlg.setTranscribeState(2);
						transDlg.setReportText(statusUpdater.getTranscribedReport());
						isOpenReady = true;
					}

					transDlg.setDownloadReport(statusUpdater.isTranscribed());

					// Open the dialog, or else open the report document in the browser.
					if (isOpenReady == true)
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								transDlg.openDialog();
								transDlg.setVisible(true);
								SwingUtils.centerDialog(transDlg);
							}
						});
					}
					else
					{
						try
						{
							// Display the report in a browser.
							URL reportUrl = new URL(HttpFetch.getBaseUrl(), statusUpdater.getTextReportUrl());
							viewer.openUrl(reportUrl, "Report Document");
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
				else if (pendingAction == 2 || pendingAction == 4)
				{
					// Use the report window screen if configured, else the requesting frame.
					ViewerFrame dlgFrame;
					ViewerFrame rptFrame = statusUpdater.getContext();
					if (ClientSettings.getInstance().getRepWinsDevIndex() >= 0)
					{
						dlgFrame = viewer.getScreenByNumber(ClientSettings.getInstance().getRepWinsDevIndex());
					}
					else
					{
						dlgFrame = rptFrame;
					}

					// Show the dictation dialog.
					final DictateDialog dictDlg = new DictateDialog(viewer, dlgFrame, false);
					dictDlg.setStudyContext(rptFrame);
					dictDlg.setStudy(currentStudy);

					// Read-only mode.
					if (pendingAction == 4)
					{
						dictDlg.setReadOnly(true);
					}

					// Whether the report can be played in the dialog.
					boolean isOpenReady = false;

					// Set the dictation portion of the dialog.
					if (statusUpdater.getVoiceReportMimeType().length() != 0 && statusUpdater.getVoiceReportUrl().length() != 0)
					{
						dictDlg.setMode(1);
						dictDlg.setDownloadUrl(statusUpdater.getVoiceReportUrl());

						// WAV reports are played in the dialog.
						if (statusUpdater.getVoiceReportMimeType().equalsIgnoreCase("audio/wav")
							|| statusUpdater.getVoiceReportMimeType().equalsIgnoreCase("audio/x-wav"))
						{
							isOpenReady = true;
						}
					}
					else
					{
						// Build the URL to retrieve the dictated report from the server.
						dictDlg.setMode(1);
						String patientId = currentStudy.getPatientIdCached();
						String issuerOfPatientId = currentStudy.getIssuerOfPatientIdCached();
						String studyInstanceUid  = currentStudy.getStudyUidCached();
						String callingAeTitle = currentStudy.getReferencedUid();
						String calledAeTitle = currentStudy.getReferencedPath();
						// Builds a query string that carries the session token and study keys. It
						// is appended to the configured proxyPassword value, which serves as the
						// base address here. The values are not URL-encoded.
						String tmpStr = "?AuthenticationToken="+AppState.getInstance().getSessionId().getAuthToken();
						tmpStr += "&CliSessID="+AppState.getInstance().getSessionId().getCliSessionId();
						tmpStr += "&PatientID="+patientId+"&IssuerOfPatientID="+issuerOfPatientId;
						tmpStr += "&StudyInstanceUID="+studyInstanceUid;
						tmpStr += "&CallingAETitle="+callingAeTitle+"&CalledAETitle="+calledAeTitle;
						tmpStr += "&RetrieveDictatedReport=true&post=true";
						isOpenReady = true;
						dictDlg.setDownloadUrl(Settings.getInstance().proxyPassword + tmpStr);
					}

					dictDlg.setDownloadPending(statusUpdater.isDictated());

					// Open the dialog, or else open the voice report in the browser.
					if (isOpenReady == true)
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								dictDlg.initialize();
								dictDlg.setVisible(true);
								SwingUtils.centerDialog(dictDlg);
							}
						});
					}
					else
					{
						try
						{
							// Display the report in a browser.
							URL reportUrl = new URL(HttpFetch.getBaseUrl(), statusUpdater.getVoiceReportUrl());
							viewer.openUrl(reportUrl, "Voice Report");
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
				// Reset only after the dialog was set up. If an exception is thrown, the old
				// action stays set.
				pendingAction = 0;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				endVerifyThread();
			}
		}


		// SR retrieval result for editing.
		else if (uuid.equals("SR_RETRIEVER_THREAD_EDIT"))
		{
			try
			{
				ReportTableModel sset = srRetriever.getConsumer();
				ViewerFrame dlgFrame = srRetriever.getStudy();

				// Throw away the thread.
				srRetriever = null;

				// 0 reports gives a warning, 1 report opens directly, and more than one opens a
				// selection dialog (mode 0 for edit).
				if (sset.getDocumentCount() == 0)
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							SwingUtils.showInfoDialog(dlgFrame,
									Messages.getPrimaryLogger().getString("warn.dlg.noReportForStudyWarn.msg"),
									Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),
									JOptionPane.WARNING_MESSAGE);
						}
					});
				}
				else if (sset.getDocumentCount() == 1)
				{
					// Open the single report in the editor.
					ImagingReport doc = sset.getDocument(0);
					// Opens with an instance number one above the report's nesting level, e.g.
					// level 2 gives 3.
					openSrEditor(dlgFrame, null, doc, doc.getNestingLevel()+1);
				}

				// Let the user pick one of several reports.
				else
				{
					final ViewerFrame fdlgFrame = dlgFrame;
					final ReportTableModel fsset = sset;

					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							SrSelectionDialog srDlg = new SrSelectionDialog(viewer, fdlgFrame, true, fsset);
							srDlg.setMode(0);
							srDlg.setVisible(true);
							SwingUtils.centerDialog(srDlg);
						}
					});
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				endSrRetrieverThread();
			}
		}


		// SR query result: open the editor for a new SR.
		else if (uuid.equals("SR_QUERIER_THREAD"))
    	{
        	try
        	{
        		currentStudy = srQuerier.getResultList().getDataset();

        		// Use the report window screen if configured, else the requesting frame.
        		ViewerFrame loadFrame = srQuerier.getStudy();
        		ViewerFrame dlgFrame;
				if (ClientSettings.getInstance().getRepWinsDevIndex() >= 0)
				{
					dlgFrame = viewer.getScreenByNumber(ClientSettings.getInstance().getRepWinsDevIndex());
				}
				else
				{
					dlgFrame = loadFrame;
				}

				// Limit passed to the editor: the querier's maximum series number plus one (e.g. 7
				// gives 8). When the querier found none, a large default is used.
				int freeSlots = 0;
				if (srQuerier.getMaxSeriesNumber() > 0)
				{
					freeSlots = srQuerier.getMaxSeriesNumber();
					++freeSlots;
				}
				else
				{
					// Otherwise use a large default limit.
					freeSlots = 30000000;
				}

        		// Release the querier.
				final int senlim = freeSlots;
        		srQuerier = null;

	         	SwingUtils.runOnEventThread(new Runnable()
	            {
	             	public void run()
	               	{
		             	CreateEditSRDialog editDlg = new CreateEditSRDialog(viewer, dlgFrame, false);
		             	editDlg.setLinkedWindow(loadFrame);
		            	editDlg.initialize();
			            editDlg.loadStudyInfo(currentStudy);
			            editDlg.setMaxTransferSize(senlim);
		             	editDlg.setVisible(true);
			            SwingUtils.centerDialog(editDlg);
	               	}
	            }, false);
            }
        	catch (Exception ex)
        	{
        		ex.printStackTrace();
        	}
        	finally
        	{
        		endSrQuery();
        	}
    	}


		// SR retrieval result for viewing.
		else if (uuid.equals("SR_RETRIEVER_THREAD_VIEW"))
		{
			try
			{
				ReportTableModel sset = srRetriever.getConsumer();
				ViewerFrame loadFrame = srRetriever.getStudy();
				if (ClientSettings.getInstance().getRepWinsDevIndex() >= 0)
				{
					// The returned screen is discarded. View dialogs always use the loading frame.
					viewer.getScreenByNumber(ClientSettings.getInstance().getRepWinsDevIndex());
				}

				// Throw away the thread.
				srRetriever = null;

				if (sset.getDocumentCount() == 0)
				{
					// No report exists: Inform user.
					SwingUtilities.invokeLater(new Runnable()
		            {
		               public void run()
		               {
		                  SwingUtils.showInfoDialog(loadFrame,
		                  		Messages.getPrimaryLogger().getString("warn.dlg.noReportForStudyWarn.msg"),
		                  		Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),
		                  		JOptionPane.WARNING_MESSAGE);
		               }
		            });
				}
				else if (sset.getDocumentCount() == 1)
				{
					openReportFrame(loadFrame, null, sset.getDocument(0));
				}

				// Let the user pick one of several reports.
				else
				{
					final ViewerFrame frame = loadFrame;
					final ReportTableModel fsset = sset;
					// The dialog is built on this thread, and only setVisible is deferred to the
					// event thread. Mode 1 selects viewing.
					final SrSelectionDialog srSelectDlg = new SrSelectionDialog(viewer, frame, true, fsset);
					srSelectDlg.setMode(1);

					SwingUtilities.invokeLater(new Runnable()
		            {
		               public void run()
		               {
		            	   srSelectDlg.setVisible(true);
		               }
		            });
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				endSrRetrieverThread();
			}
		}
	}


// -----------------------------------------------------------------------------
//  R o u t i n e s   t o   p r o t e c t   n u m b e r   o f   c u r r e n t l y   a c t i v e   t h r e a d s
// -----------------------------------------------------------------------------

	/**
	 * Announces the begin of a study status update request.
	 */
	public void statusUpdateBegin()
	{
		++statusUpdatesPending;
		refreshActionStates();
	}


	/**
	 * Announces the begin of an sr retrieval request.
	 */
	public void beginSrRetrieval()
	{
		++srRetrievalsPending;
		refreshActionStates();
	}


	/**
	 * Announces the begin of a dictation request.
	 */
	public void beginDictation()
	{
		++dictationsPending;
		refreshActionStates();
	}


	/**
	 * Announces the begin of a sr view request.
	 */
	public void beginSrView()
	{
		++srViewsPending;
		refreshActionStates();
	}


	/**
	 * Announces the begin of a report load request.
	 */
	public void beginReportLoad()
	{
		++reportLoadsPending;
		refreshActionStates();
	}


	/**
	 * Announces the begin of a web view request.
	 */
	public void beginWebView()
	{
		++webViewsPending;
		refreshActionStates();
	}


	/**
	 * Announces the begin of a custom report load request.
	 */
	public void beginCustomReport()
	{
		++customReportsPending;
		refreshActionStates();
	}


	/**
	 * Announces the start of a verify thread.
	 */
	public void beginVerifyThread()
	{
		++verifyThreadsPending;
		refreshActionStates();
	}


	/**
	 * Announces the start of an SR retriever thread.
	 */
	public void beginSrRetrieverThread()
	{
		++srRetrieverThreadsRunning;
		refreshActionStates();
	}


	/**
	 * Announces the start of a study verify thread.
	 */
	public void beginStudyVerify()
	{
		++studyVerifiesPending;
		refreshActionStates();
	}


	/**
	 * Announces the begin of an sr query request.
	 */
	public void beginSrQuery()
	{
		++srQueriesRunning;
		refreshActionStates();
	}


	/**
	 * Announces the begin of a view fetch request.
	 */
	public void beginViewFetch()
	{
		++viewFetchesPending;
		refreshActionStates();
	}


	/**
	 * Announces the end of a study status update request.
	 */
	public void endStatusUpdate()
	{
		--statusUpdatesPending;
		refreshActionStates();
	}


	/**
	 * Announces the end of an sr retrieval request.
	 */
	public void endSrRetrieval()
	{
		--srRetrievalsPending;
		refreshActionStates();
	}


	/**
	 * Announces the end of a dictation request.
	 */
	public void endDictation()
	{
		--dictationsPending;
		refreshActionStates();
	}


	/**
	 * Announces the end of a sr view request.
	 */
	public void endSrView()
	{
		--srViewsPending;
		refreshActionStates();
	}


	/**
	 * Announces the end of a report load request.
	 */
	public void endReportLoad()
	{
		--reportLoadsPending;
		refreshActionStates();
	}


	/**
	 * Announces the end of a web view request.
	 */
	public void endWebView()
	{
		--webViewsPending;
		refreshActionStates();
	}


	/**
	 * Announces the end of a custom report load request.
	 */
	public void endCustomReport()
	{
		--customReportsPending;
		refreshActionStates();
	}


	/**
	 * Announces the end of a verify thread.
	 */
	public void endVerifyThread()
	{
		--verifyThreadsPending;
		refreshActionStates();
	}


	/**
	 * Announces the end of an SR retriever thread.
	 */
	public void endSrRetrieverThread()
	{
		--srRetrieverThreadsRunning;
		refreshActionStates();
	}


	/**
	 * Announces the end of a study verify thread.
	 */
	public void endStudyVerify()
	{
		--studyVerifiesPending;
		refreshActionStates();
	}


	/**
	 * Announces the end of an sr query request.
	 */
	public void endSrQuery()
	{
		--srQueriesRunning;
		refreshActionStates();
	}


	/**
	 * Announces the end of a view fetch request.
	 */
	public void endViewFetch()
	{
		--viewFetchesPending;
		refreshActionStates();
	}


	// Adjust each report menu action according to the server and
	// local settings and the running operations.
	//
	public final void refreshActionStates()
	{
		// Transcribe requires the plain text protocol.
		boolean transcribeEnabled = ViewerSettings.getInstance().enableTranscribe &&
		Settings.getInstance().getProtocolName().equalsIgnoreCase("plainText")
		&& Settings.getInstance().proxyUser.length() > 0
		&& Settings.getInstance().proxyPassword.length() > 0
		&& DemoLicense.hasFeature(2);

		// Dictation does not depend on the protocol.
		boolean dictateEnabled =
		ViewerSettings.getInstance().enableDictate &&
		Settings.getInstance().proxyUser.length() > 0
		&& Settings.getInstance().proxyPassword.length() > 0
		&& DemoLicense.hasFeature(2);

		// The SR features require the DICOM protocol.
		boolean srEnabled = ViewerSettings.getInstance().enableTranscribe &&
		Settings.getInstance().serverUrl.length() > 0 &&
		Settings.getInstance().getProtocolName().equals("dicom")
		&& DemoLicense.hasFeature(2);

		synchronized (lock)
		{
			// While any verify, SR query, SR retriever or study verify worker runs, every
			// reporting action is disabled, including the view actions.
			if (verifyThreadsPending > 0 || srQueriesRunning > 0 ||	srRetrieverThreadsRunning > 0 || studyVerifiesPending > 0)
			{
				viewer.getActionManager().getAction("reportingDictate").setEnabled(false);
				viewer.getActionManager().getAction("reportingListenToDictatedReport").setEnabled(false);
	    		viewer.getActionManager().getAction("reportingTranscribe").setEnabled(false);
	    		viewer.getActionManager().getAction("reportingViewReport").setEnabled(false);
	    		viewer.getActionManager().getAction("reportingCreateSR").setEnabled(false);
	    		viewer.getActionManager().getAction("reportingEditSR").setEnabled(false);
	    		viewer.getActionManager().getAction("reportingViewSR").setEnabled(false);
	    		viewer.getActionManager().getAction("reportingCreateCustomReport").setEnabled(false);
	    		viewer.getActionManager().getAction("reportingViewCustomReport").setEnabled(false);
	    		viewer.getActionManager().getAction("reportingMarkSelStudyAsVerified").setEnabled(false);
			}
			else
			{
				// Pending retrievals, views or status updates block only the actions that create
				// or change reports.
				if (srRetrievalsPending > 0 || srViewsPending > 0 || statusUpdatesPending > 0)
				{
					// Unambiguously disable these actions.
		    		viewer.getActionManager().getAction("reportingTranscribe").setEnabled(false);
		    		viewer.getActionManager().getAction("reportingCreateSR").setEnabled(false);
		    		viewer.getActionManager().getAction("reportingEditSR").setEnabled(false);
		    		viewer.getActionManager().getAction("reportingCreateCustomReport").setEnabled(false);
				}
				else
				{
					// These actions are locally enabled.
		    		viewer.getActionManager().getAction("reportingTranscribe").setEnabled(transcribeEnabled);
		    		viewer.getActionManager().getAction("reportingCreateSR").setEnabled(srEnabled);
		    		viewer.getActionManager().getAction("reportingEditSR").setEnabled(srEnabled);
		    		// Custom report creation ignores every configuration and license check.
		    		viewer.getActionManager().getAction("reportingCreateCustomReport").setEnabled(true);
				}

				if (dictationsPending > 0)
				{
					viewer.getActionManager().getAction("reportingDictate").setEnabled(false);
				}
				else
				{
		    		viewer.getActionManager().getAction("reportingDictate").setEnabled(dictateEnabled);
				}

				// These actions are always enabled.
				viewer.getActionManager().getAction("reportingListenToDictatedReport").setEnabled(true);
	    		viewer.getActionManager().getAction("reportingViewReport").setEnabled(true);
    			viewer.getActionManager().getAction("reportingViewSR").setEnabled(true);
	    		viewer.getActionManager().getAction("reportingViewCustomReport").setEnabled(true);
	    		viewer.getActionManager().getAction("reportingMarkSelStudyAsVerified").setEnabled(true);
			}
		}
	}
}
