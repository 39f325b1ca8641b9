/*
 * Collects a description of a user action on patients, studies, series or images and reports it to
 * a server on a background thread. One of the setFrom methods, or the setters, fills the shared
 * action fields from a selection: name, level, backslash-separated related and parent IDs, and
 * details. run posts these with the session's authentication token and client session id. It sets
 * resultCode to 0 when the XML reply holds a single NotifyClientActionResponse whose NotifyStatus
 * is SUCCESS, and to 1 otherwise. The fields are read by the new thread, so they must be filled
 * before start; done under lock signals completion with notifyAll.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.ImageDisplayPanel2;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ClientActionNotifier implements Runnable {
	private ImageViewer viewer = null;
	private ViewerFrame context = null;
	private String actionName = "";
	private String actionLevel = "";
	/**
	 * In the backslash-joined lists, most builders add the separator to related IDs, parent IDs
	 * and details together, so entry n of each refers to the same object even when one of them is
	 * empty.
	 */
	private String actionRelatedIds = "";
	private String actionParentIds = "";
	private String actionChildrenIds = "";
	private String actionDetails = "";
	/**
	 * 0 after a successful notification, 1 after any failure; it also reads 0 before run has
	 * finished once.
	 */
	private int resultCode = 0;
	/**
	 * Guarded by lock: run resets it to false on entry and sets it to true, with notifyAll, when
	 * finished.
	 */
	private boolean done = false;
	private final Object lock = new Object();
	
	public ClientActionNotifier(ImageViewer viewer, ViewerFrame context) {
		super();
		this.viewer = viewer;
		this.context = context;
	}
	
	public void setActionName(String name) {
		this.actionName = name;
	}

	public void setActionLevel(String level) {
		this.actionLevel = level;
	}
	
	public void setActionRelatedIds(String ids) {
		this.actionRelatedIds = ids;
	}

	public void setActionParentIds(String ids) {
		this.actionParentIds = ids;
	}

	public void setActionDetails(String details) {
		this.actionDetails = details;
	}

	/**
	 * Returns false for a null or empty reply, for XML that fails to parse, and unless exactly one
	 * NotifyClientActionResponse element exists. NotifyStatus is compared case-insensitively, with
	 * "" when the element is missing, so "success" passes while two response elements fail.
	 */
	private boolean isSuccessResponse(byte[] bytes) {
		if(bytes == null || bytes.length == 0) return false;
		try {
			DocumentBuilder db = XmlUtils.createDocumentBuilder();
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			Document doc = db.parse(bais);
			NodeList nodes = doc.getElementsByTagName("NotifyClientActionResponse");
			if(nodes.getLength() == 1) {
				String status = XmlUtils.getChildText(nodes.item(0), "NotifyStatus", "");
				if(status.equalsIgnoreCase("SUCCESS")) return true;
			}
			return false;			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	
	@Override
	public void run() {
		// Resetting done lets a waiter on a reused instance see false until this run completes.
		synchronized(lock) { done = false; }
		boolean ok = false;
		Properties parms = new Properties();
		// These reads happen outside the try, so an exception here ends the thread before
		// resultCode or done are updated.
		parms.setProperty("AuthenticationToken",AppState.getInstance().getSessionId().getAuthToken());
		parms.setProperty("CliSessID",AppState.getInstance().getSessionId().getCliSessionId());
		// Properties rejects null values, so a setter called with null makes run throw here.
		parms.setProperty("ActionName",actionName);
		parms.setProperty("ActionLevel",actionLevel);
		parms.setProperty("ActionRelatedIDs",actionRelatedIds);
		parms.setProperty("ActionParentIDs",actionParentIds);
		parms.setProperty("ActionChildrenIDs",actionChildrenIds);
		parms.setProperty("ActionDetails",actionDetails);
		try {
			// Any exception from the post counts as a failure.
			byte[] result = HttpFetch.postForBytes(Settings.getInstance().dateFormat, parms);
			ok = isSuccessResponse(result);
		} catch (Exception e) { e.printStackTrace(); ok = false; }
		if(ok) resultCode = 0;
		else resultCode = 1;
		if(lock != null) {
			synchronized(lock) { done = true; lock.notifyAll(); }
		}
	}
	
	public void start() {
		Thread t = new Thread(this, "ClientActionNotifierThread");
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
	}
	
	/**
	 * The level chooses which ancestor of each item is collected: patient, study, series or the
	 * item's parent record. Duplicates are dropped with Vector.contains in first-seen order, so
	 * two images of one series give a single SERIES entry. An unrecognised level sets name and
	 * level but leaves the lists empty. The item list is locked during the walk, and any exception
	 * leaves the strings as far as they were built.
	 */
	public void setFromImageSet(ItemQueue iqv, String operation, String level) {
		actionName = operation;
		actionLevel = level;
		actionRelatedIds = "";
		actionDetails = "";
		actionParentIds = "";
		actionChildrenIds = "";
		synchronized(iqv.getItems()) {
			try {
				// Only related IDs and details are filled here, but separators still go into
				// parent IDs, so two patients leave actionParentIds as a single backslash.
				if(level.equalsIgnoreCase("PATIENT")) {
					Vector v = new Vector();
					for(int i = 0;i < iqv.size();i++) {
						DicomObject im = iqv.getItem(i);
						// Walks record, series, study and patient through getParent with casts; a
						// null at any step drops that item.
						DicomRecord seq = im.getParentSequence();
						if(seq != null) {
							SeriesNode ser = (SeriesNode)seq.getParent();
							if(ser != null) {
								Study2 st = (Study2)ser.getParent();
								if(st != null) {
									Patient pat = (Patient)st.getParent();
									if(pat != null && !v.contains(pat)) v.addElement(pat);
								}
							}
						}
					}
					for(int i = 0;i < v.size();i++) {
						Patient pat = (Patient)v.elementAt(i);
						if(i > 0) {
							actionRelatedIds = actionRelatedIds + "\\";
							actionDetails= actionDetails + "\\";
							actionParentIds = actionParentIds + "\\";
						}
						String callingAe = "";
						String calledAe = "";
						// The AE titles come from the first STUDY child of the patient and stay
						// empty when it has none.
						if(pat.hasChildren()) {
							Vector chil = pat.childrenOfType("STUDY",true,null);
							if(!chil.isEmpty()) {
								Study2 first = (Study2)chil.get(0);
								callingAe = first.getCallingAeTitle();
								calledAe = first.getCalledAeTitle();
							}
						}
						actionRelatedIds = actionRelatedIds + pat.getPatientId();
						actionDetails = actionDetails + "CallingAE: [" + callingAe + "], CalledAE: [" + calledAe + "], PN: [" + pat.getName() + "]";
					}
				} else if(level.equalsIgnoreCase("STUDY")) {
					Vector v = new Vector();
					for(int i = 0;i < iqv.size();i++) {
						DicomObject im = iqv.getItem(i);
						DicomRecord seq = im.getParentSequence();
						if(seq != null) {
							SeriesNode ser = (SeriesNode)seq.getParent();
							if(ser != null) {
								Study2 st = (Study2)ser.getParent();
								if(st != null && !v.contains(st)) v.addElement(st);
							}
						}
					}
					// The patient here is not null-checked; a failure jumps to the outer catch and
					// stops building the remaining entries.
					for(int i = 0;i < v.size();i++) {
						Study2 st = (Study2)v.elementAt(i);
						Patient pat = (Patient)st.getParent();
						if(i > 0) {
							actionRelatedIds = actionRelatedIds + "\\";
							actionDetails= actionDetails + "\\";
							actionParentIds = actionParentIds + "\\";
						}
						actionRelatedIds = actionRelatedIds + st.getStudyInstanceUid();
						actionParentIds = actionParentIds + pat.getPatientId();
						actionDetails = actionDetails + "CallingAE: [" + st.getCallingAeTitle() + "], CalledAE: [" + st.getCalledAeTitle() + "], PN: [" + pat.getName() + "], SD: [" + DateValue.formatDefault(st.getStudyDate()) + "]"; 
					}
				} else if(level.equalsIgnoreCase("SERIES")) {
					Vector v = new Vector();
					for(int i = 0;i < iqv.size();i++) {
						DicomObject im = iqv.getItem(i);
						DicomRecord seq = im.getParentSequence();
						if(seq != null) {
							SeriesNode ser = (SeriesNode)seq.getParent();
							if(ser != null && !v.contains(ser)) v.addElement(ser);
						}
					}
					// Related IDs hold series UIDs, parent IDs hold study UIDs, and details also
					// carry the patient ID.
					for(int i = 0;i < v.size();i++) {
						SeriesNode ser = (SeriesNode)v.elementAt(i);
						Study2 st = (Study2)ser.getParent();
						Patient pat = (Patient)st.getParent();
						if(i > 0) {
							actionRelatedIds = actionRelatedIds + "\\";
							actionDetails= actionDetails + "\\";
							actionParentIds = actionParentIds + "\\";
						}
						actionRelatedIds = actionRelatedIds + ser.getSeriesUid();
						actionParentIds = actionParentIds + st.getStudyInstanceUid();
						actionDetails = actionDetails + "CallingAE: [" + st.getCallingAeTitle() + "], CalledAE: [" + st.getCalledAeTitle() + "], PID: [" + pat.getPatientId() + "], PN: [" + pat.getName() + "], SD: [" + DateValue.formatDefault(st.getStudyDate()) + "]"; 
					}
				} else if(level.equalsIgnoreCase("INSTANCE")) {
					// Deduplication is by parent record, so several items sharing one record yield
					// one INSTANCE entry carrying that record's SOP instance UID.
					Vector v = new Vector();
					for(int i = 0;i < iqv.size();i++) {
						DicomObject im = iqv.getItem(i);
						DicomRecord seq = im.getParentSequence();
						if(seq != null && !v.contains(seq)) v.addElement(seq);
					}
					for(int i = 0;i < v.size();i++) {
						DicomRecord seq = (DicomRecord)v.elementAt(i);
						SeriesNode ser = (SeriesNode)seq.getParent();
						Study2 st = (Study2)ser.getParent();
						Patient pat = (Patient)st.getParent();
						if(i > 0) {
							actionRelatedIds = actionRelatedIds + "\\";
							actionDetails= actionDetails + "\\";
							actionParentIds = actionParentIds + "\\";
						}
						actionRelatedIds = actionRelatedIds + seq.getSopInstanceUid();
						actionParentIds = actionParentIds + ser.getSeriesUid();
						actionDetails = actionDetails + "CallingAE: [" + st.getCallingAeTitle() + "], CalledAE: [" + st.getCalledAeTitle() + "], PID: [" + pat.getPatientId() + "], PN: [" + pat.getName() + "], SUID: [" + st.getStudyInstanceUid() + "], SD: [" + DateValue.formatDefault(st.getStudyDate()) + "]"; 
					}
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * One slot per row of the model. Only PATIENT and STUDY rows add content; any other row still
	 * receives separators, which leaves an empty slot. Record types are compared case-sensitively
	 * here, and the level stays empty.
	 */
	public void setFromVector(ContentTableModel model, String operation) {
		actionName = operation;
		actionLevel = "";
		actionRelatedIds = "";
		actionDetails = "";
		actionParentIds = "";
		actionChildrenIds = "";
		try {
			for(int i = 0;i < model.getItems().size();i++) {
				if(i > 0) {
					actionRelatedIds = actionRelatedIds + "\\";
					actionDetails= actionDetails + "\\";
					actionParentIds = actionParentIds + "\\";
				}
				DicomRecord obj = (DicomRecord)model.getItems().elementAt(i);
				if(obj.getRecordType().equals("PATIENT")) {
					Patient pat = (Patient)obj;
					String callingAe = "";
					String calledAe = "";
					if(pat.hasChildren()) {
						Vector chil = pat.childrenOfType("STUDY",true,null);
						if(!chil.isEmpty()) {
							Study2 first = (Study2)chil.get(0);
							callingAe = first.getCallingAeTitle();
							calledAe = first.getCalledAeTitle();
						}
					}
					actionRelatedIds = actionRelatedIds + pat.getPatientId();
					actionDetails = actionDetails + "CallingAE: [" + callingAe + "], CalledAE: [" + calledAe + "], PN: [" + pat.getName() + "]";
				} else if(obj.getRecordType().equals("STUDY")) {
					Study2 st = (Study2)obj;
					Patient pat = (Patient)st.getParent();
					actionRelatedIds = actionRelatedIds + st.getStudyInstanceUid();
					actionParentIds = actionParentIds + pat.getPatientId();
					actionDetails = actionDetails + "CallingAE: [" + st.getCallingAeTitle() + "], CalledAE: [" + st.getCalledAeTitle() + "], PN: [" + pat.getName() + "], SD: [" + DateValue.formatDefault(st.getStudyDate()) + "]"; 
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * For a null study, only name and level are set.
	 */
	public void setFromStudy(Study2 st, String operation) {
		actionName = operation;
		actionLevel = "STUDY";
		actionRelatedIds = "";
		actionDetails = "";
		actionParentIds = "";
		actionChildrenIds = "";
		if(st == null) return;
		Patient pat = null;
		try {
			pat = (Patient)st.getParent();
			actionRelatedIds = actionRelatedIds + st.getStudyInstanceUid();
			actionParentIds = actionParentIds + pat.getPatientId();
			actionDetails = actionDetails + "CallingAE: [" + st.getCallingAeTitle() + "], CalledAE: [" + st.getCalledAeTitle() + "], PN: [" + pat.getName() + "], SD: [" + DateValue.formatDefault(st.getStudyDate()) + "]"; 
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Single-selection types read the display manager's selected image. actionName is only
	 * assigned inside a matching branch, so an unknown type keeps the previous name and leaves the
	 * lists empty.
	 */
	public void setFromSelectionEvent(String type, String operation) {
		DicomImage curImg = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
		DicomObject ds = null;
		if(curImg != null) ds = curImg.getDataset();
		actionLevel = "";
		actionRelatedIds = "";
		actionDetails = "";
		actionParentIds = "";
		actionChildrenIds = "";
		try {
			// For series-level single selections the series UID goes in related IDs and the study
			// UID in parent IDs, as at the other levels.
			if(type.equals("SelSeries")) {
				actionName = operation + "_SelSeries";
				actionLevel = "SERIES";
				// With no selected image, the lists stay empty while name and level are still set.
				if(ds != null) {
					actionRelatedIds = ds.getSeriesUidCached();
					actionParentIds = ds.getStudyUidCached();
					actionDetails = "CallingAE: [" + ds.getReferencedUid() + "], CalledAE: [" + ds.getReferencedPath() + "], PID: [" + ds.getPatientIdCached() + "], PN: [" + ds.getPatientNameCached() + "], SD: [" + DateValue.formatDefault(ds.getStudyDateCached()) + "]";
				}
			} else if(type.equals("SelImage")) {
				actionName = operation + "_SelImage";
				actionLevel = "INSTANCE";
				if(ds != null) {
					actionRelatedIds = ds.getSopInstanceUidCached();
					actionParentIds = ds.getSeriesUidCached();
					actionDetails = "CallingAE: [" + ds.getReferencedUid() + "], CalledAE: [" + ds.getReferencedPath() + "], PID: [" + ds.getPatientIdCached() + "], PN: [" + ds.getPatientNameCached() + "], SUID: [" + ds.getStudyUidCached() + "], SD: [" + DateValue.formatDefault(ds.getStudyDateCached()) + "]";
				}
			} else if(type.equals("KeyImages")) {
				actionName = operation + "_KeyImages";
				actionLevel = "INSTANCE";
				Vector v = new Vector();
				for(DicomImage im : AppState.getInstance().getStore().getPrimaryQueue().collectImages()) {
					// Only key images are listed for this type: isDiskBacked is the key-image flag.
					if(im.isDiskBacked()) v.addElement(im);
				}
				for(int i = 0;i < v.size();i++) {
					DicomImage im = (DicomImage)v.elementAt(i);
					DicomObject obj = im.getDataset();
					if(i > 0) {
						actionRelatedIds = actionRelatedIds + "\\";
						actionDetails= actionDetails + "\\";
						actionParentIds = actionParentIds + "\\";
					}
					if(obj != null) {
						actionRelatedIds = actionRelatedIds + obj.getSopInstanceUidCached();
						actionParentIds = actionParentIds + obj.getSeriesUidCached();
						actionDetails = actionDetails + "CallingAE: [" + obj.getReferencedUid() + "], CalledAE: [" + obj.getReferencedPath() + "], PID: [" + obj.getPatientIdCached() + "], PN: [" + obj.getPatientNameCached() + "], SUID: [" + obj.getStudyUidCached() + "], SD: [" + DateValue.formatDefault(obj.getStudyDateCached()) + "], FRN: [" + im.getIndex() + "]";
					}
				}				
			} else if(type.equals("AllImages")) {
				actionName = operation + "_AllImages";
				actionLevel = "SERIES";
				Vector v = new Vector();
				Vector vs = new Vector();
				// One image per distinct series UID is kept, in first-seen order, so each series is
				// reported once.
				for(DicomImage im : AppState.getInstance().getStore().getPrimaryQueue().collectImages()) {
					DicomObject obj = im.getDataset();
					if(!vs.contains(obj.getSeriesUidCached())) {
						v.addElement(im);
						vs.addElement(obj.getSeriesUidCached());
					}
				}				
				for(int i = 0;i < v.size();i++) {
					DicomImage im = (DicomImage)v.elementAt(i);
					DicomObject obj = im.getDataset();
					if(i > 0) {
						actionRelatedIds = actionRelatedIds + "\\";
						actionDetails= actionDetails + "\\";
						actionParentIds = actionParentIds + "\\";
					}
					if(obj != null) {
						actionRelatedIds = actionRelatedIds + obj.getSeriesUidCached();
						actionParentIds = actionParentIds + obj.getStudyUidCached();
						actionDetails = actionDetails + "CallingAE: [" + obj.getReferencedUid() + "], CalledAE: [" + obj.getReferencedPath() + "], PID: [" + obj.getPatientIdCached() + "], PN: [" + obj.getPatientNameCached() + "], SD: [" + DateValue.formatDefault(obj.getStudyDateCached()) + "]";
					}
				}				
			} else if(type.equals("CurImgSS")) {
				actionName = operation + "_CurImgSS";
				actionLevel = "INSTANCE";
				if(ds != null) {
					actionRelatedIds = ds.getSopInstanceUidCached();
					actionParentIds = ds.getSeriesUidCached();
					// curImg is non-null here because ds came from it.
					actionDetails = "CallingAE: [" + ds.getReferencedUid() + "], CalledAE: [" + ds.getReferencedPath() + "], PID: [" + ds.getPatientIdCached() + "], PN: [" + ds.getPatientNameCached() + "], SUID: [" + ds.getStudyUidCached() + "], SD: [" + DateValue.formatDefault(ds.getStudyDateCached()) + "], FRN: " + "["+ curImg.getIndex() + "]";
				}
			} else if(type.equals("AllImgsSS")) {
				actionName = operation + "_AllImgsSS";
				actionLevel = "SERIES";
				Vector v = new Vector();
				Vector vs = new Vector();
				// Same one-image-per-series filtering as AllImages, so both types yield identical
				// lists and differ only in the name suffix.
				for(DicomImage im : AppState.getInstance().getStore().getPrimaryQueue().collectImages()) {
					DicomObject obj = im.getDataset();
					if(!vs.contains(obj.getSeriesUidCached())) {
						v.addElement(im);
						vs.addElement(obj.getSeriesUidCached());
					}
				}				
				for(int i = 0;i < v.size();i++) {
					DicomImage im = (DicomImage)v.elementAt(i);
					DicomObject obj = im.getDataset();
					if(i > 0) {
						actionRelatedIds = actionRelatedIds + "\\";
						actionDetails= actionDetails + "\\";
						actionParentIds = actionParentIds + "\\";
					}
					if(obj != null) {
						actionRelatedIds = actionRelatedIds + obj.getSeriesUidCached();
						actionParentIds = actionParentIds + obj.getStudyUidCached();
						actionDetails = actionDetails + "CallingAE: [" + obj.getReferencedUid() + "], CalledAE: [" + obj.getReferencedPath() + "], PID: [" + obj.getPatientIdCached() + "], PN: [" + obj.getPatientNameCached() + "], SD: [" + DateValue.formatDefault(obj.getStudyDateCached()) + "]";
					}
				}				
			} else if(type.equals("CurSeSS")) {
				actionName = operation + "_CurSeSS";
				actionLevel = "SERIES";
				if(ds != null) {
					actionRelatedIds = ds.getSeriesUidCached();
					actionParentIds = ds.getStudyUidCached();
					actionDetails = "CallingAE: [" + ds.getReferencedUid() + "], CalledAE: [" + ds.getReferencedPath() + "], PID: [" + ds.getPatientIdCached() + "], PN: [" + ds.getPatientNameCached() + "], SD: [" + DateValue.formatDefault(ds.getStudyDateCached()) + "]";
				}
			} else if(type.equals("CurScreenSS")) {
				actionName = operation + "_CurScreenSS";
				actionLevel = "INSTANCE";
				Vector v = new Vector();
				// Collects the image shown in each panel of the selected series panel, in panel
				// order, with no deduplication; an image shown in two panels is listed twice.
				DisplayItem di = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
				if(di != null) {
					Vector cis = di.getPanels();
					for(int i = 0;i < cis.size();i++) {
						ImageDisplayPanel2 cp = (ImageDisplayPanel2)cis.elementAt(i);
						if(cp != null && cp.getDisplayedImage() != null) v.addElement(cp.getDisplayedImage());
					}
				}
				for(int i = 0;i < v.size();i++) {
					DicomImage im = (DicomImage)v.elementAt(i);
					DicomObject obj = im.getDataset();
					if(i > 0) {
						actionRelatedIds = actionRelatedIds + "\\";
						actionDetails= actionDetails + "\\";
						actionParentIds = actionParentIds + "\\";
					}
					if(obj != null) {
						actionRelatedIds = actionRelatedIds + obj.getSopInstanceUidCached();
						actionParentIds = actionParentIds + obj.getSeriesUidCached();
						actionDetails = actionDetails + "CallingAE: [" + obj.getReferencedUid() + "], CalledAE: [" + obj.getReferencedPath() + "], PID: [" + obj.getPatientIdCached() + "], PN: [" + obj.getPatientNameCached() + "], SD: [" + DateValue.formatDefault(obj.getStudyDateCached()) + "], FRN: [" + im.getIndex() + "]";
					}
				}				
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Each element must be a SeriesNode, and the details carry the destination AE instead of AE
	 * titles; an empty list leaves every string empty.
	 */
	public void setFromSeriesList(List sel, String operation, String destAe) {
		actionName = operation;
		actionLevel = "SERIES";
		actionRelatedIds = "";
		actionDetails = "";
		actionParentIds = "";
		actionChildrenIds = "";
		try {
			for(int i = 0;i < sel.size();i++) {
				SeriesNode ser = (SeriesNode)sel.get(i);
				Study2 st = (Study2)ser.getParent();
				Patient pat = (Patient)st.getParent();
				if(i > 0) {
					actionRelatedIds = actionRelatedIds + "\\";
					actionDetails= actionDetails + "\\";
					actionParentIds = actionParentIds + "\\";
				}
				actionRelatedIds = actionRelatedIds + ser.getSeriesUid();
				actionParentIds = actionParentIds + st.getStudyInstanceUid();
				actionDetails = actionDetails + "DestinationAE: [" + destAe + "], PID: [" + pat.getPatientId() + "], PN: [" + pat.getName() + "], SD: [" + DateValue.formatDefault(st.getStudyDate()) + "]"; 
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * One entry per item, with no deduplication; identifiers come from the cached values on each
	 * dataset.
	 */
	public void setFromInstanceList(ItemQueue iqv, String operation, String destAe) {
		actionName = operation;
		actionLevel = "INSTANCE";
		actionRelatedIds = "";
		actionDetails = "";
		actionParentIds = "";
		actionChildrenIds = "";
		try {
			for(int i = 0;i < iqv.size();i++) {
				DicomObject obj = iqv.getItem(i);
				if(i > 0) {
					actionRelatedIds = actionRelatedIds + "\\";
					actionDetails= actionDetails + "\\";
					actionParentIds = actionParentIds + "\\";
				}
				actionRelatedIds = actionRelatedIds + obj.getSopInstanceUidCached();
				actionParentIds = actionParentIds + obj.getSeriesUidCached();
				actionDetails = actionDetails + "DestinationAE: [" + destAe + "], PID: [" + obj.getPatientIdCached() + "], PN: [" + obj.getPatientNameCached() + "], SD: [" + DateValue.formatDefault(obj.getStudyDateCached()) + "]"; 
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Only details are filled; related and parent IDs stay empty. This code is outside any try, so
	 * exceptions reach the caller.
	 */
	public void setFromPatientRecord(String operation, StudyFilter filter) {
		actionName = operation;
		actionLevel = "STUDY";
		actionRelatedIds = "";
		actionDetails = "";
		actionParentIds = "";
		actionChildrenIds = "";
		SeriesRetrieveJob bean = new SeriesRetrieveJob(null);
		bean.applyCriteria(filter);
		actionDetails = actionDetails + "PatientID: " + "[" + bean.getPatientID() + "], IssuerOfPatientID: [" + bean.getIssuerOfPatientID() + "], PatientName: [" + bean.getPatientName() + "], PatientBirthdate: [" + bean.getPatientBirthdate() + "], PatientSex: [" + bean.getPatientSex() + "], StudyInstUIDs: [" + bean.getStudyInstUIDs() + "], StudyDescr: [" + bean.getStudyDescription() + "], AccNum: [" + bean.getAccessionNumber() + "], RefPhysName: [" + bean.getRefPhysName() + "], StudyDate: [" + bean.getStudyDate() + "], Modality: [" + bean.getModality() + "], StudyRead: [" + bean.getStudyStatusRead() + "], StudyDictated: [" + bean.getStudyStatusDictated() + "], StudyTranscribed: [" + bean.getStudyStatusTranscribed() + "], StudyRepPresent: [" + bean.getStudyStatusRepPresent() + "], StudyRepComplete: [" + bean.getStudyStatusRepComplete() + "], StudyVerified: [" + bean.getStudyStatusVerified() + "], CallingAETitle: [" + bean.getCallingAETitle() + "], CalledAETitle: [" + bean.getCalledAETitle() + "]";
	}
	
	/**
	 * Visits every cell of every page, builds patient and study records from each displayed
	 * dataset, and attaches the study to its patient. Details are joined with ", " rather than a
	 * backslash; related and parent IDs stay empty.
	 */
	public void setFromComposer(String operation, ViewerController composer) {
		actionName = operation;
		actionLevel = "COMPOSER";
		actionRelatedIds = "";
		actionDetails = "";
		actionParentIds = "";
		actionChildrenIds = "";
		List sts = new ArrayList();
		for(int i = 0;i < composer.getNumberOfPages();i++) {
			List cpni = composer.getPage(i).getCells();
			for(int j = 0;j < cpni.size();j++) {
				DicomImage dmi = ((ImageDisplayPanel)cpni.get(j)).getDisplayedImage();
				if(dmi != null) {
					DicomObject obj = dmi.getDataset();
					if(obj != null) {
						Patient pat = obj.createPatientRecord(null);
						pat.setInUse(true);
						Study2 st = obj.createStudyRecord(null);
						st.setInUse(true);
						// The study returned by addChild, not st, is the one collected and checked
						// for duplicates.
						Study2 nst = (Study2)pat.addChild(st);
						if(!sts.contains(nst)) sts.add(nst);
					}
				}
			}
		}
		// Two distinct studies produce "Study: [first name], Study: [second name]" using
		// getDisplayName(true).
		for(int i = 0;i < sts.size();i++) {
			Study2 st = (Study2)sts.get(i);
			if(i > 0) actionDetails = actionDetails + ", ";
			actionDetails = actionDetails + "Study: [" + st.getDisplayName(true) + "]";
		}
		
	}
	
}
