/*
 * Exports a structured report to the configured server as a Runnable, normally on its own thread,
 * while a modal progress dialog is shown. run builds the report dataset, then does up to three
 * steps. If enabled, it asks the server which referenced images are missing and uploads local
 * copies. If enabled, it uploads one key-object document per referenced image. Last, it uploads
 * the report itself. Every upload shares one export operation id, and only the report upload is
 * flagged as the last of the operation. Each upload result is ANDed into exportSuccess, and a
 * false result skips the later steps. The two static flags are shared by every instance.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.frames.ProgressDialog;
import it.drarivo.imageviewer.listeners.MessageListener;

import java.awt.Dialog;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.SwingUtilities;

public class SrExporter implements Runnable
{
	
	// data members
	private ImageViewer viewer = null;
	/**
	 * Used as the progress dialog's parent window when dialog is null, and as the owner of every
	 * upload error dialog.
	 */
	private ViewerFrame owner = null;
	/**
	 * Preferred parent for the progress dialog; if it is null, owner must be non-null.
	 */
	private Dialog dialog = null;
	private ImagingReport srDocument = null;
	/**
	 * Result read by callers through isExportSuccess once run has returned.
	 */
	private boolean exportSuccess = false;
	private MessageListener listener = null;
	private boolean showProgress = true;
	/**
	 * Static, so one setter call changes the behaviour of every later export in the process.
	 */
	private static boolean exportKeyObjects = false;
	private static boolean checkMissingLinkedImages = true;
	
	// constructor
	public SrExporter(ImageViewer viewer, ViewerFrame owner, Dialog dialog, ImagingReport srDocument)
	{
		super();
		this.viewer = viewer;
		this.owner = owner;
		this.dialog = dialog;
		this.srDocument = srDocument;
	}
	
	// properties
	public boolean isExportSuccess() {
		return exportSuccess;
	}
	public void setListener(MessageListener listener)
	{
		this.listener = listener;
	}
	/**
	 * @param exportKeyObjects the exportKeyObjects to set
	 */
	public static void setExportKeyObjects(boolean exportKeyObjects) {
		SrExporter.exportKeyObjects = exportKeyObjects;
	}
	/**
	 * @param checkMissingLinkedImages the checkMissingLinkedImages to set
	 */
	public static void setCheckMissingLinkedImages(boolean checkMissingLinkedImages) {
		SrExporter.checkMissingLinkedImages = checkMissingLinkedImages;
	}
	
	/**
	 * @return the exportKeyObjects
	 */
	public static boolean isExportKeyObjects() {
		return exportKeyObjects;
	}
	/**
	 * @return the checkMissingLinkedImages
	 */
	public static boolean isCheckMissingLinkedImages() {
		return checkMissingLinkedImages;
	}
	
	@Override
	public void run() 
	{
		ProgressDialog progressDialog = null;
		try {
			// Starts true so each step can AND its own result into it; once false it stays false
			// and gates the later steps.
			exportSuccess = true;
			// Retrieves uid by which all exported objects are uploaded on server
			String exportOpID = "Exp_" + StringUtils.nextUniqueId();
			System.out.println("SRExporterThread started...");
			if (listener!=null)
			{
				this.listener.reportProgress("SR_EXPORTER_THREAD");
			}
	    	if (showProgress)
	    	{
				// Picks the parent window for the modal progress dialog: the given dialog if
				// present, otherwise the owner frame's window.
				if (dialog!=null)
				{
					progressDialog = new ProgressDialog(dialog, Messages.getPrimaryLogger().getMessage("filesExportProgrFrame.title"), 
							Messages.getPrimaryLogger().getMessage("filesExportProgrFrame.instProgressLabel"), false, 
							Messages.getPrimaryLogger().getMessage("frame.generic.stopCaption"));
				}
				else
				{
					progressDialog = new ProgressDialog(owner.getWindow(), Messages.getPrimaryLogger().getMessage("filesExportProgrFrame.title"), 
							Messages.getPrimaryLogger().getMessage("filesExportProgrFrame.instProgressLabel"), false, 
							Messages.getPrimaryLogger().getMessage("frame.generic.stopCaption"));					
				}
				progressDialog.setModal(true);
				System.out.println("SRExporterThread: progress dialog created");
	    		// The dialog is modal and created here; it is hidden further down on the
	    		// normal path, and an exception thrown before that point leaves it for the catch
	    		// block, which hides it as well.
	    		progressDialog.writeTimestamped(this, Long.MAX_VALUE, "");	// main export SR cycle will dismiss this modal dialog 
	    	}
	    	System.out.println("SRExporterThread: [exportLinkedImagesInSRAsKO=" + exportKeyObjects + ", checkForMissingLinkedImages=" + checkMissingLinkedImages + "]");
			// The dataset is built once and stored back into the report before any upload, and
			// that same object is uploaded and added to the tree further down.
			DicomObject target = srDocument.buildDataSet(1);
			srDocument.setDataset(target);

			// retrieve series containing key images but not present in cached study loaded on the viewer
			DicomTree tempTree = new DicomTree();
			// The temporary tree gets one patient and one study record taken from the report's
			// header. The study record becomes the root of the series query below, and the tree
			// collects the query results so findInstance can search them.
			Patient missingLinkedImagesPatient = target.createPatientRecord(tempTree);
			Study2 missingLinkedImagesStudy = target.createStudyRecord(tempTree);
			missingLinkedImagesPatient.addChild(missingLinkedImagesStudy);
			tempTree.addEntry(missingLinkedImagesPatient);
			ArrayList<ImageContentItem> referencedImagesList = srDocument.getImages();
			// The check runs only when all of these hold: the flag is on, at least one image is
			// referenced, push mode is "query" (case ignored), and a server URL is set. Otherwise
			// no images are uploaded and exportSuccess is unchanged.
			if (checkMissingLinkedImages && 
					referencedImagesList != null && 
					!referencedImagesList.isEmpty() && 
					Settings.getInstance().pushMode.equalsIgnoreCase("query") && 
					!Settings.getInstance().serverUrl.isEmpty())
			{
				// find among referenced images, which of them are not present on the server
				SeriesRetrieveJob cfm = new SeriesRetrieveJob(tempTree);
				cfm.setRoot(missingLinkedImagesStudy);
				cfm.setQueryChildren(true);				// query all children
				cfm.setForceReload(true);				// build a brand-new study set
				cfm.setLoadChildren(false);				// don't load pixels data, just directory records
				// Because the job runs synchronously, tempTree is filled before the lookup loop
				// reads it.
				cfm.run();								// execute directly the job on this same thread
				ArrayList<String> missingRefImages = new ArrayList<String>();
				for (ImageContentItem ii: referencedImagesList)
				{
					// A null result means the server query returned no instance with the
					// referenced SOP instance UID.
					DicomRecord di = tempTree.findInstance(ii.getRefSOPInstUID());
					if (di == null)
					{
						System.out.println("SRExporterThread: bestIllustrOfFindings [" + ii.toString() + "] not found on the server");
						// Deduplicates repeated references. For example, two content items that
						// both reference UID "A" lead to one lookup and one upload of "A".
						if (!missingRefImages.contains(ii.getRefSOPInstUID()))
							missingRefImages.add(ii.getRefSOPInstUID());		// add only unique sopUID
					}
				}
				for (String sopUID: missingRefImages)
				{
					// search in local viewer's dicom tree if there's at least one instance with this sop_uid, and if so, upload the dicom file to server before uploading the SR document
					DicomObject refDataset = findInstance(sopUID);
					// A missing image that is also absent from the local store is skipped and does
					// not affect exportSuccess. A local copy whose upload fails sets exportSuccess
					// to false, which skips the key-object and report steps.
					if (refDataset != null)
						exportSuccess &= uploadImage(refDataset, exportOpID);
				}
			}
			// upload to server all KO documents generated
			if (exportSuccess && exportKeyObjects && referencedImagesList != null)
			{
				// All key-object documents of one export share this newly generated series UID and
				// series number, and get their own instance numbers.
				String koSereisInstanceUid = UidElement.generateUid();
				String koSeriesNumber = "20000000";
				int koInstanceNumber = 1;
				// iterates and export each keyobject to the server
				for (ImageContentItem ii: referencedImagesList)
				{
					KeyObjectSelection ko = new KeyObjectSelection();
					ko.copyHeader(target);
					ko.setSeriesInstanceUid(koSereisInstanceUid);
					ko.setSeriesNumber(koSeriesNumber);
					ko.setSeriesDescription("Key Images referenced in Structured Report");
					// Post-increment gives the first document "1" and then raises the counter.
					// Three referenced images therefore give instances "1", "2" and "3" in the
					// same series.
					ko.setInstanceNumber("" + koInstanceNumber++);
					ko.setTitleCode(113020);
					ko.setModifierCode(0);
					// Each key-object document references exactly one image item of the report.
					ko.addReference(ii);
					DicomObject koDataset = ko.toDataset(1);

					System.out.println("SRExporterThread: exporting KO to server...");
					exportSuccess &= uploadKO(koDataset, exportOpID);
					System.out.println("SRExporterThread: exported KO to server --> [bExportSuccess=" + exportSuccess + "]");
					
					// Stops at the first failed upload. The remaining key objects are not sent,
					// and the report upload below is skipped.
					if (!exportSuccess) 
						break;
				}
			}
			if (exportSuccess)
			{
				// upload dicom file to server
				System.out.println("SRExporterThread: exporting SR to server...");
				// The report is uploaded after every image and key object, which matches the
				// IsLastOfOp "true" set in uploadSR.
				exportSuccess &= uploadSR(target, exportOpID);
				System.out.println("SRExporterThread: exported SR to server --> [bExportSuccess=" + exportSuccess + "]");
			}
			
			// add current SR dicom file to the App data store
			if (exportSuccess)
			{
				// A failure here is only printed. exportSuccess stays true and the tree update
				// below still runs.
				try {
					srDocument.createItem(AppState.getInstance().getStore().getPrimaryQueue());
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.out.println("SRExporterThread: adding exported SR to global basic directory...");
				target.setParentSequence(target.addToTree(AppState.getInstance().getPipeline()));
				System.out.println("SRExporterThread: added exported SR to global basic directory.");
			}
			
			// Dismisses the modal dialog opened by writeTimestamped above, which lets the waiting
			// modal loop return.
			if (showProgress && progressDialog != null)
			{
				System.out.println("SRExporterThread: Hiding progress dialog...");
				progressDialog.writeValue(this, "");
			}
			
			if (listener!=null)
			{
				System.out.println("SRExporterThread: notifying completion of SR_EXPORTER_THREAD job...");
				this.listener.reportFailure("SR_EXPORTER_THREAD");
			}
		} catch (Throwable e) {
			e.printStackTrace();
			exportSuccess = false;
			if (showProgress && progressDialog != null)
				progressDialog.writeValue(this, "");
			if (listener!=null)
				this.listener.reportFailure("SR_EXPORTER_THREAD");
		}
	}
	
	// find the first instance with the given sop uid on current dicom tree
	private DicomObject findInstance(String sopUID) 
	{
		if (sopUID == null || sopUID.isEmpty())
			return null;
		for (DicomImage rec: AppState.getInstance().getStore().getPrimaryQueue().collectImages())
		{
			DicomObject ud = rec.getDataset();
			if (ud != null)
			{
				if (ud.getSopInstanceUidCached().equals(sopUID))
				{
					return ud;
				}
			}
		}
		return null;
	}

	/**
	 * Writes the dataset to a cache path derived from its SOP instance UID and passes that file to
	 * the data dictionary's upload. It then posts a multipart form with session ids, the export
	 * id, patient, study, series and instance fields, the report's completion and verification
	 * flags, and the file path. It returns true only if the trimmed response equals SUCCESS (case
	 * ignored). Any other response, or any exception, shows an error dialog and returns false.
	 */
	protected boolean uploadSR(DicomObject dataset, String exportOpID)
	{
		try
		{
			// If the data dictionary is not a LocalCacheResolver, the cast throws, and the catch
			// below turns that into an error dialog and false.
			LocalCacheResolver cache = (LocalCacheResolver) Messages.getDataDictionary();
			String sourceFile = cache.buildPath(dataset.getSopInstanceUidCached(), 1, true);
			dataset.saveToFile(sourceFile);
			Messages.getDataDictionary().upload(dataset.getSopInstanceUidCached(), 1, sourceFile);
			Properties param = new Properties();
			
			// generic parameters
			param.setProperty("AuthenticationToken", AppState.getInstance().getSessionId().getAuthToken());
			param.setProperty("CliSessID", AppState.getInstance().getSessionId().getCliSessionId());
			param.setProperty("ExportOpID", exportOpID);
			param.setProperty("IsLastOfOp", "true");		// the SR is the last upload of this export operation
			
			param.setProperty("DestinationAETitle", dataset.getReferencedPath());
			param.setProperty("CallingAETitle", dataset.getReferencedUid());
			param.setProperty("CalledAETitle", dataset.getReferencedPath());
			param.setProperty("PatientID", dataset.getPatientIdCached());
			param.setProperty("IssuerOfPatientID", dataset.getIssuerOfPatientIdCached());
			param.setProperty("PatientName", dataset.getPatientNameCached());
			param.setProperty("PatientBirthdate", dataset.getPatientBirthCached());
			param.setProperty("PatientSex", dataset.getPatientSexCached());
			param.setProperty("StudyInstanceUID", dataset.getStudyUidCached());
			param.setProperty("StudyID", dataset.getStudyIdCached());
			param.setProperty("StudyDate", dataset.getStudyDateCached());
			param.setProperty("StudyTime", dataset.getStudyTimeCached());
			param.setProperty("StudyDescription", dataset.getStudyDescriptionCached());
			param.setProperty("AccessionNumber", dataset.getAccessionNumberCached());
			param.setProperty("ReferringPhysicianName", dataset.getReferringPhysicianCached());
			param.setProperty("InstitutionName", dataset.getInstitutionNameRaw());
			param.setProperty("SeriesInstanceUID", dataset.getSeriesUidCached());
			param.setProperty("SeriesNumber", dataset.getSeriesNumberCached());
			param.setProperty("SeriesDescription", dataset.getSeriesDescriptionCached());
			param.setProperty("Modality", dataset.getModalityCached());
			param.setProperty("SOPInstanceUID", dataset.getSopInstanceUidCached());
			param.setProperty("SOPClassUID", dataset.getSopClassUidCached());
			param.setProperty("InstanceNumber", ""+dataset.getInstanceNumberText());
			// Fixed at "false" here and in uploadKO, whereas uploadImage sends the dataset's real
			// pixel-data state.
			param.setProperty("ContainsPixelData", "false");
			// custom parameters for specific op (saveSR)
			param.setProperty("IsSaveSR", "true");
			param.setProperty("SRCompletionFlag", srDocument.getCompletionFlag());
			param.setProperty("SRVerificationFlag", srDocument.getVerificationFlag());
			// upload the file
			param.setProperty("file.UploadedDICOMFile", sourceFile);

			// sends the parameters to the server url
			String response = sendRequest(Settings.getInstance().serverUrl, param);
			// sendRequest returns "" when the request throws, so a network error lands in the
			// failure branch.
			if (response.trim().equalsIgnoreCase("SUCCESS"))
			{
				return true;
			}
			else
			{
				// invokeAndWait blocks this export thread until the dialog call on the event
				// thread returns. Its exceptions are ignored, and the result is still false.
				try {
					SwingUtilities.invokeAndWait(new Runnable(){
						public void run() {
							SwingUtils.showInfoDialog(owner, 
									Messages.getPrimaryLogger().getMessage("err.dlg.saveDcmFileToServerErr.msg"), 
									Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), 0);
						}
					});
				} catch (Exception e3) {}
				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try {
				SwingUtilities.invokeAndWait(new Runnable(){
					public void run() {
						SwingUtils.showInfoDialog(owner, 
								Messages.getPrimaryLogger().getMessage("err.dlg.saveDcmFileToServerErr.msg"), 
								Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), 0);
					}
				});
			} catch (Exception e3) {}
			return false;
		}
	}
	
	/**
	 * Same flow as uploadSR (save to the cache path, data-dictionary upload, then the form post).
	 * IsLastOfOp is "false" and the report-specific fields are omitted, since the report upload
	 * closes the operation.
	 */
	protected boolean uploadKO(DicomObject dataset, String exportOpID)
	{
		try
		{
			LocalCacheResolver cache = (LocalCacheResolver) Messages.getDataDictionary();
			String sourceFile = cache.buildPath(dataset.getSopInstanceUidCached(), 1, true);
			dataset.saveToFile(sourceFile);
			Messages.getDataDictionary().upload(dataset.getSopInstanceUidCached(), 1, sourceFile);
			Properties param = new Properties();
			
			// generic parameters
			param.setProperty("AuthenticationToken", AppState.getInstance().getSessionId().getAuthToken());
			param.setProperty("CliSessID", AppState.getInstance().getSessionId().getCliSessionId());
			param.setProperty("ExportOpID", exportOpID);
			param.setProperty("IsLastOfOp", "false");		// false because its upload is just part of the complete operation, not the final one!
			
			param.setProperty("DestinationAETitle", dataset.getReferencedPath());
			param.setProperty("CallingAETitle", dataset.getReferencedUid());
			param.setProperty("CalledAETitle", dataset.getReferencedPath());
			param.setProperty("PatientID", dataset.getPatientIdCached());
			param.setProperty("IssuerOfPatientID", dataset.getIssuerOfPatientIdCached());
			param.setProperty("PatientName", dataset.getPatientNameCached());
			param.setProperty("PatientBirthdate", dataset.getPatientBirthCached());
			param.setProperty("PatientSex", dataset.getPatientSexCached());
			param.setProperty("StudyInstanceUID", dataset.getStudyUidCached());
			param.setProperty("StudyID", dataset.getStudyIdCached());
			param.setProperty("StudyDate", dataset.getStudyDateCached());
			param.setProperty("StudyTime", dataset.getStudyTimeCached());
			param.setProperty("StudyDescription", dataset.getStudyDescriptionCached());
			param.setProperty("AccessionNumber", dataset.getAccessionNumberCached());
			param.setProperty("ReferringPhysicianName", dataset.getReferringPhysicianCached());
			param.setProperty("InstitutionName", dataset.getInstitutionNameRaw());
			param.setProperty("SeriesInstanceUID", dataset.getSeriesUidCached());
			param.setProperty("SeriesNumber", dataset.getSeriesNumberCached());
			param.setProperty("SeriesDescription", dataset.getSeriesDescriptionCached());
			param.setProperty("Modality", dataset.getModalityCached());
			param.setProperty("SOPInstanceUID", dataset.getSopInstanceUidCached());
			param.setProperty("SOPClassUID", dataset.getSopClassUidCached());
			param.setProperty("InstanceNumber", ""+dataset.getInstanceNumberText());
			param.setProperty("ContainsPixelData", "false");
			// upload the file
			param.setProperty("file.UploadedDICOMFile", sourceFile);

			// sends the parameters to the server url
			String response = sendRequest(Settings.getInstance().serverUrl, param);
			if (response.trim().equalsIgnoreCase("SUCCESS"))
			{
				return true;
			}
			else
			{
				try {
					SwingUtilities.invokeAndWait(new Runnable(){
						public void run() {
							SwingUtils.showInfoDialog(owner, 
									Messages.getPrimaryLogger().getMessage("err.dlg.saveDcmFileToServerErr.msg"), 
									Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), 0);
						}
					});
				} catch (Exception e3) {}
				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try {
				SwingUtilities.invokeAndWait(new Runnable(){
					public void run() {
						SwingUtils.showInfoDialog(owner, 
								Messages.getPrimaryLogger().getMessage("err.dlg.saveDcmFileToServerErr.msg"), 
								Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), 0);
					}
				});
			} catch (Exception e3) {}
			return false;
		}
	}
	
	/**
	 * Unlike the other two uploads, nothing is written. The dataset's existing file is sent as it
	 * is, and BodyPartExamined plus the actual pixel-data presence are added to the form.
	 */
	protected boolean uploadImage(DicomObject dataset, String exportOpID)
	{
		try
		{
			File sourceFile = dataset.getFile();
			// With no backing file the method returns false without any error dialog, and run then
			// skips the key-object and report steps.
			if (sourceFile == null || !sourceFile.exists())
			{
				return false;
			}
			Properties param = new Properties();
			
			// generic parameters
			param.setProperty("AuthenticationToken", AppState.getInstance().getSessionId().getAuthToken());
			param.setProperty("CliSessID", AppState.getInstance().getSessionId().getCliSessionId());
			param.setProperty("ExportOpID", exportOpID);
			param.setProperty("IsLastOfOp", "false");
			
			param.setProperty("DestinationAETitle", dataset.getReferencedPath());
			param.setProperty("CallingAETitle", dataset.getReferencedUid());
			param.setProperty("CalledAETitle", dataset.getReferencedPath());
			param.setProperty("PatientID", dataset.getPatientIdCached());
			param.setProperty("IssuerOfPatientID", dataset.getIssuerOfPatientIdCached());
			param.setProperty("PatientName", dataset.getPatientNameCached());
			param.setProperty("PatientBirthdate", dataset.getPatientBirthCached());
			param.setProperty("PatientSex", dataset.getPatientSexCached());
			param.setProperty("StudyInstanceUID", dataset.getStudyUidCached());
			param.setProperty("StudyID", dataset.getStudyIdCached());
			param.setProperty("StudyDate", dataset.getStudyDateCached());
			param.setProperty("StudyTime", dataset.getStudyTimeCached());
			param.setProperty("StudyDescription", dataset.getStudyDescriptionCached());
			param.setProperty("AccessionNumber", dataset.getAccessionNumberCached());
			param.setProperty("ReferringPhysicianName", dataset.getReferringPhysicianCached());
			param.setProperty("InstitutionName", dataset.getInstitutionNameRaw());
			param.setProperty("SeriesInstanceUID", dataset.getSeriesUidCached());
			param.setProperty("SeriesNumber", dataset.getSeriesNumberCached());
			param.setProperty("SeriesDescription", dataset.getSeriesDescriptionCached());
			param.setProperty("Modality", dataset.getModalityCached());
			param.setProperty("BodyPartExamined", dataset.getBodyPartExamined());
			param.setProperty("SOPInstanceUID", dataset.getSopInstanceUidCached());
			param.setProperty("SOPClassUID", dataset.getSopClassUidCached());
			param.setProperty("InstanceNumber", ""+dataset.getInstanceNumberText());
			param.setProperty("ContainsPixelData", dataset.hasPixelData() + "");
			// upload the file
			param.setProperty("file.UploadedDICOMFile", sourceFile.getAbsolutePath());

			// sends the parameters to the server url
			String response = sendRequest(Settings.getInstance().serverUrl, param);
			if (response.trim().equalsIgnoreCase("SUCCESS"))
			{
				return true;
			}
			else
			{
				try {
					SwingUtilities.invokeAndWait(new Runnable(){
						public void run() {
							SwingUtils.showInfoDialog(owner, 
									Messages.getPrimaryLogger().getMessage("err.dlg.saveDcmFileToServerErr.msg"), 
									Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), 0);
						}
					});
				} catch (Exception e3) {}
				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try {
				SwingUtilities.invokeAndWait(new Runnable(){
					public void run() {
						SwingUtils.showInfoDialog(owner, 
								Messages.getPrimaryLogger().getMessage("err.dlg.saveDcmFileToServerErr.msg"), 
								Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), 0);
					}
				});
			} catch (Exception e3) {}
			return false;
		}
	}

	/**
	 * Never throws. On any exception it prints the trace and returns "", which callers treat as a
	 * failed upload.
	 */
	public String sendRequest(String url, Properties properties)
	{
		String resp = "";
		try 
		{
			resp = HttpFetch.postMultipartForString(url, properties);
			return resp;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return resp;
		}
	}

}
