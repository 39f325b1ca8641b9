package app.viewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A study as the viewer holds it while loaded: its series in sorted order, the study and patient
 * attributes of its first image, what its images contain (modalities, manufacturers, body parts,
 * ultrasound views and stages), the status flags set by the study manager and the spine labels drawn
 * on it. Listeners are held weakly and called outside the locks, as in Series.
 */
public class Study implements Comparable, FlagSetter {
	private ImageTreeModel model = null;
	private final ArrayList<Series> series = new ArrayList<Series>();
	private final ArrayList<WeakReference<StudyListener>> listeners = new ArrayList<WeakReference<StudyListener>>();
	private final ArrayList<WeakReference<FlagSetter>> flagListeners = new ArrayList<WeakReference<FlagSetter>>();
	private final ArrayList<String> modalities = new ArrayList<String>();
	private final ArrayList<String> manufacturers = new ArrayList<String>();
	private final ArrayList<String> bodyParts = new ArrayList<String>();
	private final ArrayList<String> usViewNames = new ArrayList<String>();
	private final ArrayList<String> usStageNames = new ArrayList<String>();
	private final ArrayList<SpineChain> spineLabels = new ArrayList<SpineChain>();
	private SpineChain selectedSpineLabel = null;
	private String studyUid = "";
	private String studyDescription = "";
	private String studyDate = "";
	private String studyTime = "";
	private String studyId = "";
	private String accessionNumber = "";
	private String bodyPart = "";
	private String patientName = "";
	private String patientId = "";
	private String issuerOfPatientId = "";
	private String patientBirthDate = "";
	private String patientSex = "";
	private String callingAeTitle = "";
	private String calledAeTitle = "";
	private boolean supportsCine = false;
	private boolean supportsStackView = false;
	private boolean supportsSeriesView = false;
	private boolean locked = false;
	private boolean readOnly = false;
	private boolean read = false;
	private boolean verified = false;
	private boolean lockStatusChecked = false;
	private boolean readStatusChecked = false;
	private boolean favorite = false;

	public Study(ImageTreeModel model, String description) {
		this.model = model;
		this.studyDescription = description;
	}

	/**
	 * Builds a study holding one series with the image. Nothing is fired: the model fires the item,
	 * group and image events itself once the study is inserted.
	 */
	public static Study createFromImage(ImageTreeModel model, DicomImage img) {
		DicomObject ds = img.getDataset();
		Study study = new Study(model, "");
		study.patientName = value(ds, "0010,0010");
		study.patientId = value(ds, "0010,0020");
		study.issuerOfPatientId = value(ds, "0010,0021");
		study.patientBirthDate = value(ds, "0010,0030");
		study.patientSex = value(ds, "0010,0040");
		study.studyDate = value(ds, "0008,0020");
		study.studyTime = value(ds, "0008,0030");
		study.accessionNumber = value(ds, "0008,0050");
		study.studyDescription = value(ds, "0008,1030");
		study.bodyPart = value(ds, "0018,0015");
		study.studyUid = value(ds, "0020,000D");
		study.studyId = value(ds, "0020,0010");
		Series s = Series.fromImage(study, img);
		if (s != null) {
			study.insertSeries(s);
		}
		return study;
	}

	/**
	 * Reads a tag as trimmed text. A null dataset, a missing element or a null value all give "",
	 * so callers never get null.
	 */
	private static String value(DicomObject ds, String tag) {
		DicomElement element = (ds == null) ? null : ds.getElement(tag);
		if (element == null) {
			return "";
		}
		String v = element.getValue();
		return (v == null) ? "" : v.trim();
	}

	/**
	 * The model this study belongs to; Series reports image changes to it.
	 */
	public ImageTreeModel getViewer() {
		return model;
	}

	/**
	 * Inserts after every series that compares lower or equal, so series with equal keys keep the
	 * order they arrived in. Every index is rewritten because all series after the insertion point
	 * move up by one.
	 */
	private void insertSeries(Series s) {
		synchronized (series) {
			int i = 0;
			while (i < series.size() && series.get(i).compareTo(s) <= 0) {
				i++;
			}
			series.add(i, s);
			for (int j = 0; j < series.size(); j++) {
				series.get(j).setIndex(j);
			}
		}
	}

	/**
	 * Adds the image to the series with the same series UID, or to a new series. For a new series
	 * the events go out in the model's order: group and image on the model, then this study, then the
	 * series listeners. Returns the image the study now holds for this instance.
	 */
	public DicomImage addImage(DicomImage img, boolean fireEvents) {
		DicomObject ds = img.getDataset();
		Series target = null;
		synchronized (series) {
			for (int i = 0; i < series.size() && target == null; i++) {
				// A series is matched by its sort key against the image's cached series UID. The
				// list lock is held only for this lookup.
				if (series.get(i).getSortKey().equals(ds.getSeriesUidCached())) {
					target = series.get(i);
				}
			}
		}
		if (target != null) {
			return target.addImage(img, fireEvents);
		}
		// The series is inserted before any event fires, so listeners already find it in the list
		// with its index set.
		target = Series.fromImage(this, img);
		insertSeries(target);
		if (fireEvents) {
			// Without a model, only the study and series listeners hear of the new series.
			if (model != null) {
				model.fireGroupAdded(target);
				model.fireImageAdded(img);
			}
			notifySeriesAdded(target);
			notifyImageAdded(img);
			target.fireImageAdded(img);
		}
		// For a new series, the image passed in is the one held.
		return img;
	}

	public int getSeriesCount() {
		synchronized (series) {
			return series.size();
		}
	}

	/**
	 * Returns null instead of throwing when i is out of range.
	 */
	public Series getSeries(int i) {
		synchronized (series) {
			if (i < 0 || i >= series.size()) {
				return null;
			}
			return series.get(i);
		}
	}

	/**
	 * A copy of the series list, in display order.
	 */
	public ArrayList<Series> getSeriesList() {
		synchronized (series) {
			return new ArrayList<Series>(series);
		}
	}

	public List<Series> getSeries() {
		return getSeriesList();
	}

	public boolean hasSelectedSeries() {
		synchronized (series) {
			for (int i = 0; i < series.size(); i++) {
				if (series.get(i).isSelected()) {
					return true;
				}
			}
			return false;
		}
	}

	public void fillSeries(List target) {
		synchronized (series) {
			target.addAll(series);
		}
	}

	public void fillImages(List target) {
		synchronized (series) {
			for (int i = 0; i < series.size(); i++) {
				series.get(i).addAllImages(target);
			}
		}
	}

	public void fillFiltered(DicomPresentationState dps, List target) {
		synchronized (series) {
			for (int i = 0; i < series.size(); i++) {
				series.get(i).collectMatching(dps, target);
			}
		}
	}

	/**
	 * The available report images (what ReportingController searches).
	 */
	public void fillSeriesDetails(List target) {
		synchronized (series) {
			for (int i = 0; i < series.size(); i++) {
				series.get(i).collectDisplayable(target);
			}
		}
	}

	/**
	 * The disk-backed images (what the print layout places).
	 */
	public void fillSeriesExtra(List target) {
		synchronized (series) {
			for (int i = 0; i < series.size(); i++) {
				series.get(i).collectAvailable(target);
			}
		}
	}

	public void fillUsViewNames(List target) {
		synchronized (usViewNames) {
			target.addAll(usViewNames);
		}
	}

	public void fillUsStageNames(List target) {
		synchronized (usStageNames) {
			target.addAll(usStageNames);
		}
	}

	/**
	 * True when one of the images was loaded for the given request (its dataset's user object).
	 */
	public boolean containsItem(Object item) {
		ArrayList<DicomImage> images = new ArrayList<DicomImage>();
		// The images are copied under the series lock and scanned without it.
		fillImages(images);
		for (int i = 0; i < images.size(); i++) {
			DicomObject ds = images.get(i).getDataset();
			// This is an identity comparison: the user object must be the very request object, not
			// an equal one.
			if (ds != null && ds.getUserObject() == item) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The dataset with this SOP instance UID, or null.
	 */
	public DicomObject findInstance(String sopInstanceUid) {
		synchronized (series) {
			for (int i = 0; i < series.size(); i++) {
				DicomObject ds = series.get(i).findInstance(sopInstanceUid);
				if (ds != null) {
					return ds;
				}
			}
			return null;
		}
	}

	/**
	 * The dataset of the first image that has pixel rows, or null.
	 */
	public DicomObject getFirstValidInfo() {
		ArrayList<DicomImage> images = new ArrayList<DicomImage>();
		fillImages(images);
		for (int i = 0; i < images.size(); i++) {
			DicomObject ds = images.get(i).getDataset();
			if (ds != null && ds.getRows() > 0) {
				return ds;
			}
		}
		return null;
	}

	/**
	 * The dataset of the first image of the first series, or null.
	 */
	public DicomObject getFirstImageInfo() {
		Series s = getSeries(0);
		// An empty study or an empty first series gives null rather than throwing.
		if (s == null || s.getImage(0) == null) {
			return null;
		}
		return s.getImage(0).getDataset();
	}

	/**
	 * The study record of the DICOM tree, reached from the first image that has a record: instance,
	 * series, study.
	 */
	public Study2 findStudyRecord() {
		ArrayList<DicomImage> images = new ArrayList<DicomImage>();
		fillImages(images);
		for (int i = 0; i < images.size(); i++) {
			DicomRecord rec = images.get(i).getRecord();
			// A record's parent is its series, and the series' parent is the study. Images whose
			// record has anything else at that level are skipped.
			if (rec != null && rec.getParent() != null && rec.getParent().getParent() instanceof Study2) {
				return (Study2) rec.getParent().getParent();
			}
		}
		return null;
	}

	/**
	 * True when the first image says the patient identity was removed (0012,0062).
	 */
	public boolean isAnonymized() {
		// With no image the dataset is null and the value is "", so an empty study counts as not
		// anonymized. Only "YES", in any case, counts.
		return value(getFirstImageInfo(), "0012,0062").equalsIgnoreCase("YES");
	}

	public boolean isDeidentified() {
		return isAnonymized();
	}

	/**
	 * The prior index the images were queued with (0 for the study itself, 1 to 4 for priors).
	 */
	public int getOrder() {
		DicomObject ds = getFirstValidInfo();
		// This is also 0 when no image has pixel rows.
		return (ds == null) ? 0 : ds.getFrameIndex();
	}

	/**
	 * The study ID as a number; 0 when it is not one.
	 */
	public int getNumber() {
		// " 12 " gives 12. "A12", a value beyond int range or a null ID give 0.
		try {
			return Integer.parseInt(studyId.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public String getStudyUid() { return studyUid; }
	public String getStudyInstanceUid() { return studyUid; }
	public String getStudyDescription() { return studyDescription; }
	public String getStudyDate() { return studyDate; }
	public String getStudyTime() { return studyTime; }
	public String getAccessionNumber() { return accessionNumber; }
	public String getPatientName() { return patientName; }
	public String getPatientId() { return patientId; }
	public String getIssuerOfPatientId() { return issuerOfPatientId; }
	public String getPatientBirthDate() { return patientBirthDate; }

	public String getCallingAeTitle() {
		// A value set on this study wins. An empty one falls back to the study record of the first
		// image that has one.
		if (callingAeTitle.length() > 0) return callingAeTitle;
		Study2 rec = findStudyRecord();
		return (rec == null) ? "" : rec.getCallingAeTitle();
	}

	public String getCalledAeTitle() {
		if (calledAeTitle.length() > 0) return calledAeTitle;
		Study2 rec = findStudyRecord();
		return (rec == null) ? "" : rec.getCalledAeTitle();
	}

	public void setIssuerOfPatientId(String s) { issuerOfPatientId = s; }
	/**
	 * Null is stored as "" so the length check in the getter cannot fail.
	 */
	public void setCallingAeTitle(String s) { callingAeTitle = (s == null) ? "" : s; }
	public void setCalledAeTitle(String s) { calledAeTitle = (s == null) ? "" : s; }

	/**
	 * Resets the view of every image of the study.
	 */
	public void resetImages() {
		ArrayList<DicomImage> images = new ArrayList<DicomImage>();
		fillImages(images);
		for (DicomImage img : images) {
			img.resetView();
		}
	}

	public void setStudyUid(String s) { studyUid = s; }
	public void setStudyDescription(String s) { studyDescription = s; }
	public void setStudyDate(String s) { studyDate = s; }
	public void setStudyTime(String s) { studyTime = s; }
	public void setStudyId(String s) { studyId = s; }
	public void setAccessionNumber(String s) { accessionNumber = s; }
	public void setBodyPart(String s) { bodyPart = s; }
	public void setPatientName(String s) { patientName = s; }
	public void setPatientId(String s) { patientId = s; }
	public void setPatientBirthDate(String s) { patientBirthDate = s; }
	public void setPatientSex(String s) { patientSex = s; }

	public ArrayList<String> getModalitiesInStudy() {
		synchronized (modalities) {
			return new ArrayList<String>(modalities);
		}
	}

	public ArrayList<String> getManufacturersInStudy() {
		synchronized (manufacturers) {
			return new ArrayList<String>(manufacturers);
		}
	}

	public ArrayList<String> getBodyPartsInStudy() {
		synchronized (bodyParts) {
			return new ArrayList<String>(bodyParts);
		}
	}

	/**
	 * The modalities joined with a backslash, as in the DICOM Modalities In Study value.
	 */
	public String getModalitiesText() {
		synchronized (modalities) {
			// ["CT", "MR"] gives "CT\MR", and no modalities give "".
			return String.join("\\", modalities);
		}
	}

	public boolean hasModality(String modality) {
		synchronized (modalities) {
			for (int i = 0; i < modalities.size(); i++) {
				if (modalities.get(i).equalsIgnoreCase(modality)) {
					return true;
				}
			}
			return false;
		}
	}

	public boolean isSupportsCine() { return supportsCine; }
	public boolean isSupportsStackView() { return supportsStackView; }
	public boolean isSupportsSeriesView() { return supportsSeriesView; }

	/**
	 * Records what the new image adds to the study (modality, manufacturer, body part, ultrasound
	 * view and stage names), tells the listeners about each new value and about the image, then
	 * updates the supported features: cine for a cine series or a multi-frame image, stack view for a
	 * series of several images, series view (MPR, volume) for a series of at least three.
	 */
	public void notifyImageAdded(DicomImage img) {
		DicomObject ds = img.getDataset();
		String v = value(ds, "0008,0060");
		// Modalities are upper-cased before the duplicate check, so "ct" and "CT" make one entry.
		// The other lists compare values exactly.
		if (addValue(modalities, v.toUpperCase())) {
			// Listeners are called after addValue has released the list lock.
			for (StudyListener l : getListeners()) l.newModalityInStudyAdded(this, v.toUpperCase());
		}
		v = value(ds, "0008,0070");
		if (addValue(manufacturers, v)) {
			for (StudyListener l : getListeners()) l.newManufacturerInStudyAdded(this, v);
		}
		v = value(ds, "0018,0015");
		if (addValue(bodyParts, v)) {
			for (StudyListener l : getListeners()) l.newBodyPartExInStudyAdded(this, v);
		}
		v = value(ds, "0008,2127");
		if (addValue(usViewNames, v)) {
			for (StudyListener l : getListeners()) l.newUSViewNameAdded(this, v);
		}
		v = value(ds, "0008,2120");
		if (addValue(usStageNames, v)) {
			for (StudyListener l : getListeners()) l.newUSStageNameAdded(this, v);
		}
		for (StudyListener l : getListeners()) l.newDICOMImageAdded(this, img);

		// More than one frame in the new image is enough for cine.
		boolean cine = ds != null && ds.getNumberOfFrames() > 1;
		boolean stack = false;
		boolean volume = false;
		synchronized (series) {
			for (int i = 0; i < series.size(); i++) {
				cine = cine || series.get(i).hasCine();
				// Stack view needs a series of two or more images, series view one of three or
				// more. For example, series of 1 and 3 images enable both.
				stack = stack || series.get(i).getImageCount() > 1;
				volume = volume || series.get(i).getImageCount() > 2;
			}
		}
		// Changes are measured against the old flags before they are overwritten.
		boolean cineChanged = cine != supportsCine;
		boolean featuresChanged = cineChanged || stack != supportsStackView || volume != supportsSeriesView;
		supportsCine = cine;
		supportsStackView = stack;
		supportsSeriesView = volume;
		// The cine event goes first and only on a cine change. The general feature event follows
		// on a change of any of the three flags.
		if (cineChanged) {
			for (StudyListener l : getListeners()) l.containsCineSeqsChanged(this, cine);
		}
		if (featuresChanged) {
			for (StudyListener l : getListeners()) l.featuresSupportChanged(this);
		}
	}

	/**
	 * Returns true only when the value was new. Empty values and exact duplicates are dropped.
	 */
	private static boolean addValue(ArrayList<String> list, String v) {
		synchronized (list) {
			if (v.length() == 0 || list.contains(v)) {
				return false;
			}
			list.add(v);
			return true;
		}
	}

	public void notifySeriesAdded(Series s) {
		for (StudyListener l : getListeners()) l.newViewingSeriesAdded(this, s);
	}

	// Spine labels

	public ArrayList<SpineChain> getSpineLabels() {
		synchronized (spineLabels) {
			return new ArrayList<SpineChain>(spineLabels);
		}
	}

	public int getSpineLabelCount() {
		synchronized (spineLabels) {
			return spineLabels.size();
		}
	}

	public SpineChain getSelectedSpineLabel() {
		return selectedSpineLabel;
	}

	/**
	 * A chain already held is not added twice.
	 */
	public void addSpineLabel(SpineChain chain) {
		synchronized (spineLabels) {
			// Presence is checked with equals.
			if (spineLabels.contains(chain)) {
				return;
			}
			spineLabels.add(chain);
		}
		notifySpineLabelsModified();
	}

	public void removeSpineLabel(SpineChain chain) {
		boolean removed;
		synchronized (spineLabels) {
			removed = spineLabels.remove(chain);
		}
		// The selection is cleared even when the chain was not in the list. It is cleared before
		// the modified event, so listeners of that event already see no selection.
		if (chain == selectedSpineLabel) {
			selectSpineLabel(null);
		}
		if (removed) {
			notifySpineLabelsModified();
		}
	}

	public void removeSelectedSpineLabel() {
		if (selectedSpineLabel != null) {
			removeSpineLabel(selectedSpineLabel);
		}
	}

	public void clearSpineLabels() {
		synchronized (spineLabels) {
			spineLabels.clear();
		}
		// The modified event fires even when the list was already empty.
		selectSpineLabel(null);
		notifySpineLabelsModified();
	}

	public void selectSpineLabel(SpineChain chain) {
		SpineChain old = selectedSpineLabel;
		// Compared by reference, so reselecting the same chain fires nothing. Null clears the
		// selection.
		if (old == chain) {
			return;
		}
		selectedSpineLabel = chain;
		for (StudyListener l : getListeners()) l.selectedSpineLabelsSeqChanged(this, old, chain);
	}

	public void notifySpineLabelsModified() {
		for (StudyListener l : getListeners()) l.spineLabelsModified(this);
	}

	// Status set by the study manager. Lock and read-only changes go to the flag listeners under
	// the study UID.

	public boolean isLocked() { return locked; }
	public boolean isReadOnly() { return readOnly; }
	/** Whether the priors of the study were already queried. */
	public boolean isFavorite() { return favorite; }
	/** Whether the lock status was checked, so the study is not locked again. */
	public boolean isExpanded() { return lockStatusChecked; }
	/** Whether the read status was checked, so the study is not marked as read again. */
	public boolean isHighlighted() { return readStatusChecked; }
	/** Whether the study is marked as read. */
	public boolean isSelected() { return read; }

	public void setLocked(boolean b) {
		// There is no change check: the flag listeners get the study UID on every call, even when
		// the value is unchanged.
		locked = b;
		for (FlagSetter l : getFlagListeners()) l.setLocked(studyUid, b);
	}

	public void setReadOnly(boolean b) {
		readOnly = b;
		for (FlagSetter l : getFlagListeners()) l.setReadOnly(studyUid, b);
	}

	// Flags routed by a ListenerHub keyed by the study UID (not dispatched again from here)
	public void setEnabled(String uid, boolean b) { }
	public void setVisible(String uid, boolean b) { }
	/**
	 * Here "selected" stands for the read flag and "expanded" for the lock status check, matching
	 * the getters above.
	 */
	public void setSelected(String uid, boolean b) { read = b; }
	public void setReadOnly(String uid, boolean b) { readOnly = b; }
	public void setModified(String uid, boolean b) { }
	public void setLocked(String uid, boolean b) { locked = b; }
	public void setExpanded(String uid, boolean b) { lockStatusChecked = b; }

	/** Readies a study just added to the display: its lock and read status are checked anew. */
	public void prepare() {
		lockStatusChecked = false;
		readStatusChecked = false;
	}

	public void setRead(boolean b) { read = b; }
	public void setVerified(boolean b) { verified = b; }
	public void setLockStatusChecked(boolean b) { lockStatusChecked = b; }
	public void setReadStatusChecked(boolean b) { readStatusChecked = b; }
	public void setFavorite(boolean b) { favorite = b; }

	// Listeners

	private ArrayList<StudyListener> getListeners() {
		// The listeners are copied under the lock and called without it, so a listener may add or
		// remove listeners while being called. Cleared references are dropped on the way.
		ArrayList<StudyListener> list = new ArrayList<StudyListener>();
		synchronized (listeners) {
			Iterator<WeakReference<StudyListener>> it = listeners.iterator();
			while (it.hasNext()) {
				StudyListener l = it.next().get();
				if (l != null) {
					list.add(l);
				} else {
					it.remove();
				}
			}
		}
		return list;
	}

	public void addListener(StudyListener l) {
		synchronized (listeners) {
			// There is no duplicate check, so a listener added twice is called twice until
			// removed.
			listeners.add(new WeakReference<StudyListener>(l));
		}
	}

	public void removeListener(StudyListener l) {
		synchronized (listeners) {
			Iterator<WeakReference<StudyListener>> it = listeners.iterator();
			while (it.hasNext()) {
				StudyListener ll = it.next().get();
				// Removes every entry equal to l, and any cleared ones met on the way.
				if (ll == null || ll.equals(l)) {
					it.remove();
				}
			}
		}
	}

	private ArrayList<FlagSetter> getFlagListeners() {
		ArrayList<FlagSetter> list = new ArrayList<FlagSetter>();
		synchronized (flagListeners) {
			Iterator<WeakReference<FlagSetter>> it = flagListeners.iterator();
			while (it.hasNext()) {
				FlagSetter l = it.next().get();
				if (l != null) {
					list.add(l);
				} else {
					it.remove();
				}
			}
		}
		return list;
	}

	public void addFlagListener(FlagSetter l) {
		synchronized (flagListeners) {
			flagListeners.add(new WeakReference<FlagSetter>(l));
		}
	}

	public void removeFlagListener(FlagSetter l) {
		synchronized (flagListeners) {
			Iterator<WeakReference<FlagSetter>> it = flagListeners.iterator();
			while (it.hasNext()) {
				FlagSetter ll = it.next().get();
				if (ll == null || ll.equals(l)) {
					it.remove();
				}
			}
		}
	}

	@Override
	public String toString() {
		return "Study: " + PersonNameValue.formatPersonName(patientName) + " [" + DateValue.formatDate(studyDate, 0) + " " + studyDescription + "]";
	}

	/**
	 * By formatted patient name, then newest study first, then by UID.
	 */
	@Override
	public int compareTo(Object obj) {
		// Anything that is not a Study compares as greater than this one.
		if (!(obj instanceof Study)) {
			return -1;
		}
		Study s = (Study) obj;
		int diff = PersonNameValue.formatPersonName(patientName).compareToIgnoreCase(PersonNameValue.formatPersonName(s.patientName));
		if (diff == 0) {
			// The other study's date-time comes first in the comparison, so the newer study sorts
			// first.
			diff = (DateValue.formatDate(s.studyDate, 0) + "-" + TimeElement.formatTime(s.studyTime)).compareTo(DateValue.formatDate(studyDate, 0) + "-" + TimeElement.formatTime(studyTime));
		}
		if (diff == 0) {
			// The UID keeps two studies with the same name, date and time apart.
			diff = studyUid.compareTo(s.studyUid);
		}
		return diff;
	}
}
