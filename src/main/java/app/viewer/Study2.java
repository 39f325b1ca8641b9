package app.viewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import it.drarivo.medicalcore.metadata.MetadataMap;

/**
 * Study directory record, the level between Patient and the series nodes. Besides the DICOM study
 * attributes it carries what the query server reports for the study: modalities, institution names,
 * instance count, AE titles and the reading status flags.
 */
public class Study2 extends DicomRecord implements FlagSetter
{
	private String studyInstanceUid = "";
	private String studyDate = "";
	private String studyTime = "";
	private String studyDescription = "";
	private String studyId = "";
	private String accessionNumber = "";
	private String refPhysName = "";
	private String modalities = "";
	private String instNames = "";
	private String callingAeTitle = "";
	private String calledAeTitle = "";
	private String url = "";
	private String metadata = "";
	private String secondaryDate = "";
	private String secondaryTime = "";
	/**
	 * -1 stands for a count the server did not report. readXml uses it as the default and writeXml
	 * writes it as "-1".
	 */
	private int numOfRelInstances = -1;
	private boolean statusRead = false;
	private boolean statusDictated = false;
	private boolean statusTranscribed = false;
	private boolean statusRepPresent = false;
	private boolean statusRepComplete = false;
	private boolean statusVerified = false;
	private boolean statusLockedForReading = false;

	public Study2(DicomObject ds, DicomTree tree, SequenceItem item)
	{
		super(ds, tree, item);
		setRecordType("STUDY");
	}

	public Study2(DicomTree tree)
	{
		super("STUDY", "", "", "", tree);
	}

	public Study2(String description, String uid, DicomTree tree)
	{
		super("STUDY", "", "", "", tree);
		studyDescription = description;
		studyInstanceUid = uid;
	}

	@Override
	public void copyFrom(DicomRecord src)
	{
		super.copyFrom(src);
		// The base fields are copied even when the source is not a Study2.
		if (!(src instanceof Study2)) return;
		Study2 s = (Study2) src;
		// Each setter fires a change event only when its value differs. url and metadata are
		// assigned directly and fire none.
		setStudyInstanceUid(s.studyInstanceUid);
		setStudyDate(s.studyDate);
		setStudyTime(s.studyTime);
		setStudyDescription(s.studyDescription);
		setStudyId(s.studyId);
		setAccessionNumber(s.accessionNumber);
		setReferringPhysician(s.refPhysName);
		setModalitiesString(s.modalities);
		setInstNamesString(s.instNames);
		setCallingAeTitle(s.callingAeTitle);
		setCalledAeTitle(s.calledAeTitle);
		url = s.url;
		metadata = s.metadata;
		setNumOfRelInstances(s.numOfRelInstances);
		setStatusRead(s.statusRead);
		setStatusDictated(s.statusDictated);
		setStatusTranscribed(s.statusTranscribed);
		setStatusRepPresent(s.statusRepPresent);
		setStatusRepComplete(s.statusRepComplete);
		setStatusVerified(s.statusVerified);
		setStatusLockedForReading(s.statusLockedForReading);
	}

	/**
	 * Queue of every instance under the study, series by series in sorted order.
	 */
	@Override
	public ItemQueue buildDicomFile(boolean fixedOnly)
	{
		ItemQueue queue = new ItemQueue();
		Vector<DicomRecord> series = sortedChildren(true, null);
		for (int j=0; j < series.size(); j++)
		{
			queue.addAll(series.elementAt(j).buildDicomFile(fixedOnly));
		}
		return queue;
	}

	public ItemQueue getItemQueue()
	{
		return buildDicomFile(false);
	}

	/**
	 * Queue holding only the first instance of the first series that has one, or null.
	 */
	public ItemQueue findFirstInstance()
	{
		Vector<DicomRecord> series = sortedChildren(true, null);
		for (int j=0; j < series.size(); j++)
		{
			Vector<DicomRecord> images = series.elementAt(j).sortedChildren(true, null);
			// Series without instances are skipped.
			if (images.size() > 0) return images.elementAt(0).buildDicomFile(false);
		}
		return null;
	}

	/**
	 * With a study URL, one entry: the URL with the SOP instance UIDs of every instance of the study.
	 * Without one there is no entry (null), like Patient.buildResultSet.
	 */
	public ItemList createFxEntry()
	{
		if (url.length() == 0) return null;
		ItemList list = new ItemList(this.toString());
		Vector<String> instanceUids = new Vector<String>();
		Vector<DicomRecord> series = childrenOfType("SERIES", true, null);
		for (int k=0; k < series.size(); k++)
		{
			Vector<DicomRecord> images = series.elementAt(k).sortedChildren(true, null);
			for (int m=0; m < images.size(); m++)
			{
				instanceUids.addElement(images.elementAt(m).getSopInstanceUid());
			}
		}
		list.add(url, instanceUids);
		return list;
	}

	public ItemList buildFileset()
	{
		return createFxEntry();
	}

	public DicomTree getDicomTree()
	{
		return fileSet;
	}

	public DicomTree getStudyKey()
	{
		return fileSet;
	}

	public MetadataMap getMetadata()
	{
		// Parsed anew from the stored JSON text on every call.
		return MetadataMap.fromJson(metadata);
	}

	public String getDisplayName(boolean withDate)
	{
		String name = studyDescription;
		if (modalities.length() > 0) name = name + " [" + modalities + "]";
		// With a date the name reads: formatted date, time, two spaces, then for example "Chest
		// [CT\MR]". trim drops the gaps left by empty parts.
		if (withDate) name = DateValue.formatDate(studyDate, 0) + " " + TimeElement.formatTime(studyTime) + "  " + name;
		return name.trim();
	}

	public boolean containsModality(String modality)
	{
		// The regex "\\\\" matches one backslash, so "CT\MR" splits into "CT" and "MR". When no
		// part matches, the modalities of the series records are checked.
		String[] mods = modalities.split("\\\\");
		for (int i=0; i < mods.length; i++)
		{
			if (mods[i].trim().equalsIgnoreCase(modality)) return true;
		}
		Vector<DicomRecord> series = childrenOfType("SERIES", false, null);
		for (int i=0; i < series.size(); i++)
		{
			// Every SERIES child is cast to SeriesNode.
			if (((SeriesNode) series.elementAt(i)).getModality().equalsIgnoreCase(modality)) return true;
		}
		return false;
	}

	/**
	 * Match types as in StudyFilter: 0 starts with, 1 contains, 2 equals; case is ignored.
	 */
	public boolean matchesInstName(String text, int matchType)
	{
		// Both sides are upper-cased. An empty text matches any name with types 0 and 1, and any
		// other match type never matches.
		String t = text.toUpperCase();
		String[] names = instNames.split("\\\\");
		for (int i=0; i < names.length; i++)
		{
			String n = names[i].toUpperCase().trim();
			if ((matchType == 0 && n.startsWith(t)) || (matchType == 1 && n.indexOf(t) != -1) || (matchType == 2 && n.equals(t))) return true;
		}
		return false;
	}

	public SeriesNode addSeries(SeriesNode series)
	{
		return (SeriesNode) addChild(series);
	}

	public String getStudyInstanceUid() { return studyInstanceUid; }
	public String getStudyDate() { return studyDate; }
	public String getStudyTime() { return studyTime; }
	public String getStudyDescription() { return studyDescription; }
	public String getStudyId() { return studyId; }
	public String getAccessionNumber() { return accessionNumber; }
	public String getRefPhysName() { return refPhysName; }
	public String getModalitiesString() { return modalities; }
	public String getInstNamesString() { return instNames; }
	public String getCallingAeTitle() { return callingAeTitle; }
	public String getCalledAeTitle() { return calledAeTitle; }
	public int getNumOfRelInstances() { return numOfRelInstances; }
	/**
	 * The prefetcher keeps its state in the reference count: 1 while prefetching, 2 once done.
	 */
	public int getPrefetchStatus() { return referenceCount; }
	public boolean isStatusRead() { return statusRead; }
	public boolean isStatusDictated() { return statusDictated; }
	public boolean isStatusTranscribed() { return statusTranscribed; }
	public boolean isStatusRepPresent() { return statusRepPresent; }
	public boolean isStatusRepComplete() { return statusRepComplete; }
	public boolean isStatusVerified() { return statusVerified; }
	public boolean isStatusLockedForReading() { return statusLockedForReading; }

	private boolean changed(String oldValue, String newValue)
	{
		// Null-safe, so going between null and "" counts as a change.
		return !ObjectUtil.equalsNullSafe(oldValue, newValue);
	}

	/**
	 * Each setter fires a change event only when the value really changes.
	 */
	public void setStudyInstanceUid(String s) { if (changed(studyInstanceUid, s)) { studyInstanceUid = s; fireChanged(this); } }
	public void setStudyDate(String s) { if (changed(studyDate, s)) { studyDate = s; fireChanged(this); } }
	public void setStudyTime(String s) { if (changed(studyTime, s)) { studyTime = s; fireChanged(this); } }
	public void setStudyDescription(String s) { if (changed(studyDescription, s)) { studyDescription = s; fireChanged(this); } }
	public void setStudyId(String s) { if (changed(studyId, s)) { studyId = s; fireChanged(this); } }
	public void setAccessionNumber(String s) { if (changed(accessionNumber, s)) { accessionNumber = s; fireChanged(this); } }
	public void setReferringPhysician(String s) { if (changed(refPhysName, s)) { refPhysName = s; fireChanged(this); } }
	public void setModalitiesString(String s) { if (changed(modalities, s)) { modalities = s; fireChanged(this); } }
	public void setInstNamesString(String s) { if (changed(instNames, s)) { instNames = s; fireChanged(this); } }
	public void setCallingAeTitle(String s) { if (changed(callingAeTitle, s)) { callingAeTitle = s; fireChanged(this); } }
	public void setCalledAeTitle(String s) { if (changed(calledAeTitle, s)) { calledAeTitle = s; fireChanged(this); } }
	public void setNumOfRelInstances(int n) { if (numOfRelInstances != n) { numOfRelInstances = n; fireChanged(this); } }
	// The secondary date and time are those of the first instance, read when the study is checked
	// as a prior; they only serve sorting and fire no event.
	public void setSecondaryDate(String s) { secondaryDate = s; }
	public void setSecondaryTime(String s) { secondaryTime = s; }
	// Listeners told about the read and locked flags of this record (weakly held)
	private final ArrayList<WeakReference<FlagSetter>> flagListeners = new ArrayList<WeakReference<FlagSetter>>();

	public void addFlagListener(FlagSetter l) {
		synchronized (flagListeners) {
			flagListeners.add(new WeakReference<FlagSetter>(l));
		}
	}

	private ArrayList<FlagSetter> getFlagListeners() {
		ArrayList<FlagSetter> list = new ArrayList<FlagSetter>();
		synchronized (flagListeners) {
			// Walks backwards so removing a cleared entry does not shift the ones still to visit.
			// Inserting at the front keeps registration order.
			for (int i = flagListeners.size() - 1; i >= 0; i--) {
				FlagSetter l = flagListeners.get(i).get();
				if (l == null) flagListeners.remove(i); else list.add(0, l);
			}
		}
		return list;
	}

	// Flags routed by a ListenerHub keyed by the study UID
	public void setEnabled(String uid, boolean b) { }
	public void setVisible(String uid, boolean b) { }
	public void setSelected(String uid, boolean b) { setStatusRead(b); }
	public void setReadOnly(String uid, boolean b) { setReadOnly(b); }
	public void setModified(String uid, boolean b) { }
	public void setLocked(String uid, boolean b) { setStatusLockedForReading(b); }
	public void setExpanded(String uid, boolean b) { }
	/**
	 * The flag goes out only on a change, so a flag listener that calls back setSelected with the
	 * same value ends the round trip here.
	 */
	public void setStatusRead(boolean b) { if (statusRead != b) { statusRead = b; fireChanged(this); for (FlagSetter l : getFlagListeners()) l.setSelected(studyInstanceUid, b); } }
	public void setStatusDictated(boolean b) { if (statusDictated != b) { statusDictated = b; fireChanged(this); } }
	public void setStatusTranscribed(boolean b) { if (statusTranscribed != b) { statusTranscribed = b; fireChanged(this); } }
	public void setStatusRepPresent(boolean b) { if (statusRepPresent != b) { statusRepPresent = b; fireChanged(this); } }
	public void setStatusRepComplete(boolean b) { if (statusRepComplete != b) { statusRepComplete = b; fireChanged(this); } }
	public void setStatusVerified(boolean b) { if (statusVerified != b) { statusVerified = b; fireChanged(this); } }
	/**
	 * As with the read flag, the flag listeners hear the study UID only on a change.
	 */
	public void setStatusLockedForReading(boolean b) { if (statusLockedForReading != b) { statusLockedForReading = b; fireChanged(this); for (FlagSetter l : getFlagListeners()) l.setLocked(studyInstanceUid, b); } }

	@Override
	public void readFields()
	{
		// Assigned directly, so reading the dataset fires no change events. A missing tag keeps
		// the current value.
		studyDate = field("0008,0020", studyDate);
		studyTime = field("0008,0030", studyTime);
		accessionNumber = field("0008,0050", accessionNumber);
		refPhysName = field("0008,0090", refPhysName);
		studyDescription = field("0008,1030", studyDescription);
		studyInstanceUid = field("0020,000D", studyInstanceUid);
		studyId = field("0020,0010", studyId);
	}

	private String field(String tag, String current)
	{
		DicomElement element = dataset.findElement(tag);
		if (element == null) return current;
		// The record's character set is applied before the value is read, so the text is decoded
		// with it.
		element.setSpecificCharset(characterSet);
		return element.getValue();
	}

	/**
	 * The server's Study node also carries the patient fields, which Patient.readXml reads from the
	 * same node.
	 */
	@Override
	public void readXml(Node node)
	{
		// Missing XML elements reset the fields to "", false or -1 through the setters, firing
		// changes. Only the AE titles keep their values.
		setStudyInstanceUid(XmlUtils.getChildText(node, "StudyInstanceUID", ""));
		setStudyDate(XmlUtils.getChildText(node, "StudyDate", ""));
		setStudyTime(XmlUtils.getChildText(node, "StudyTime", ""));
		setStudyDescription(XmlUtils.getChildText(node, "StudyDescription", ""));
		setStudyId(XmlUtils.getChildText(node, "StudyID", ""));
		setAccessionNumber(XmlUtils.getChildText(node, "AccessionNumber", ""));
		setReferringPhysician(XmlUtils.getChildText(node, "RefPhysName", ""));
		setModalitiesString(XmlUtils.getChildText(node, "ModalitiesInStudy", ""));
		setInstNamesString(XmlUtils.getChildText(node, "InstitutionName", ""));
		setNumOfRelInstances(XmlUtils.getChildInt(node, "NumberOfStudyRelatedInstances", -1));
		// Assigned directly, without a change event.
		url = XmlUtils.getChildText(node, "StudyURL", "");
		metadata = XmlUtils.getChildText(node, "Metadata", "");
		setStatusRead(XmlUtils.getChildBoolean(node, "StudyStatusRead", false));
		setStatusDictated(XmlUtils.getChildBoolean(node, "StudyStatusDictated", false));
		setStatusTranscribed(XmlUtils.getChildBoolean(node, "StudyStatusTranscribed", false));
		setStatusRepPresent(XmlUtils.getChildBoolean(node, "StudyStatusRepPresent", false));
		setStatusRepComplete(XmlUtils.getChildBoolean(node, "StudyStatusRepComplete", false));
		setStatusVerified(XmlUtils.getChildBoolean(node, "StudyStatusVerified", false));
		setStatusLockedForReading(XmlUtils.getChildBoolean(node, "StudyStatusLockedForReading", false));
		// Empty AE titles in the XML do not overwrite values that are already set.
		String calling = XmlUtils.getChildText(node, "CallingAETitle", "");
		String called = XmlUtils.getChildText(node, "CalledAETitle", "");
		if (!calling.isEmpty()) setCallingAeTitle(calling);
		if (!called.isEmpty()) setCalledAeTitle(called);
	}

	/**
	 * Writes the study and, since the tree XML has no patient element, its patient's fields.
	 */
	@Override
	public void writeXml(Document doc, Element node)
	{
		// Patient fields are written only when the parent is a Patient.
		if (getParent() instanceof Patient)
		{
			Patient p = (Patient) getParent();
			XmlUtils.appendTextElement(doc, node, "PatientID", p.getPatientId());
			XmlUtils.appendTextElement(doc, node, "IssuerOfPatientID", p.getIssuer());
			XmlUtils.appendTextElement(doc, node, "PatientName", p.getName());
			XmlUtils.appendTextElement(doc, node, "PatientBirthdate", p.getBirthDate());
			XmlUtils.appendTextElement(doc, node, "PatientSex", p.getSex());
			if (p.getUrl().length() > 0) XmlUtils.appendTextElement(doc, node, "PatientURL", p.getUrl());
		}
		XmlUtils.appendTextElement(doc, node, "StudyInstanceUID", studyInstanceUid);
		XmlUtils.appendTextElement(doc, node, "StudyDate", studyDate);
		XmlUtils.appendTextElement(doc, node, "StudyTime", studyTime);
		XmlUtils.appendTextElement(doc, node, "StudyDescription", studyDescription);
		XmlUtils.appendTextElement(doc, node, "StudyID", studyId);
		XmlUtils.appendTextElement(doc, node, "AccessionNumber", accessionNumber);
		XmlUtils.appendTextElement(doc, node, "RefPhysName", refPhysName);
		XmlUtils.appendTextElement(doc, node, "ModalitiesInStudy", modalities);
		XmlUtils.appendTextElement(doc, node, "InstitutionName", instNames);
		XmlUtils.appendTextElement(doc, node, "NumberOfStudyRelatedInstances", "" + numOfRelInstances);
		if (url.length() > 0) XmlUtils.appendTextElement(doc, node, "StudyURL", url);
		if (metadata.length() > 0) XmlUtils.appendTextElement(doc, node, "Metadata", metadata);
		XmlUtils.appendTextElement(doc, node, "StudyStatusRead", "" + statusRead);
		XmlUtils.appendTextElement(doc, node, "StudyStatusDictated", "" + statusDictated);
		XmlUtils.appendTextElement(doc, node, "StudyStatusTranscribed", "" + statusTranscribed);
		XmlUtils.appendTextElement(doc, node, "StudyStatusRepPresent", "" + statusRepPresent);
		XmlUtils.appendTextElement(doc, node, "StudyStatusRepComplete", "" + statusRepComplete);
		XmlUtils.appendTextElement(doc, node, "StudyStatusVerified", "" + statusVerified);
		XmlUtils.appendTextElement(doc, node, "StudyStatusLockedForReading", "" + statusLockedForReading);
		// Written even when empty. readXml ignores empty AE titles when reading them back.
		XmlUtils.appendTextElement(doc, node, "CallingAETitle", callingAeTitle);
		XmlUtils.appendTextElement(doc, node, "CalledAETitle", calledAeTitle);
	}

	private void addValue(DicomElement e, String tag, int byteOrder, String value)
	{
		e.setTag(tag);
		e.setByteOrder(byteOrder);
		e.setSpecificCharset(characterSet);
		e.setValueString(value);
		dataset.addElement(e);
	}

	/**
	 * Same layout as Patient.writeRecord: the four link elements, the character set, then the study
	 * attributes in ascending tag order, then the series records.
	 */
	@Override
	public long writeRecord(int byteOrder, long start)
	{
		long end = start;
		// A new item on each write, so nothing from an earlier write is kept.
		dataset = new SequenceItem();
		dataset.setSyntax(byteOrder);

		UnsignedLongElement next = new UnsignedLongElement();
		next.setByteOrder(byteOrder);
		next.setTag("0004,1400");
		// For the series records, the loop below sets this offset only after their writeRecord has
		// returned. Each of them therefore writes the value it had before that call.
		next.setValues(new long[] { this.offset });
		UnsignedShortElement used = new UnsignedShortElement();
		used.setTag("0004,1410");
		used.setByteOrder(byteOrder);
		// The in-use flag is 65535 (all bits set) for an active record and 0 for an inactive one.
		used.setValues(new int[] { inUse ? 65535 : 0 });
		UnsignedLongElement child = new UnsignedLongElement();
		// The array is filled in again below once the first child's position is known.
		long[] childOffsets = new long[] { this.childOffset };
		child.setTag("0004,1420");
		child.setByteOrder(byteOrder);
		child.setValues(childOffsets);
		dataset.addElement(next);
		dataset.addElement(used);
		dataset.addElement(child);
		addValue(new CodeStringValue(), "0004,1430", byteOrder, recordType);
		addValue(new CodeStringValue(), "0008,0005", byteOrder, characterSet);
		addValue(new DateValue(), "0008,0020", byteOrder, studyDate);
		addValue(new TimeElement(), "0008,0030", byteOrder, studyTime);
		addValue(new ShortStringElement(), "0008,0050", byteOrder, accessionNumber);
		addValue(new PersonNameValue(), "0008,0090", byteOrder, refPhysName);
		addValue(new LongStringValue(), "0008,1030", byteOrder, studyDescription);
		addValue(new UidElement(), "0020,000D", byteOrder, studyInstanceUid);
		addValue(new ShortStringElement(), "0020,0010", byteOrder, studyId);

		// The study is added to the file set before its series, so records reach it parent first.
		if (fileSet != null) fileSet.addDirectoryRecord(dataset);
		// The first series starts right after this record's bytes.
		end += dataset.getTotalLength();

		for (int j=0; j<children.size(); j++)
		{
			if (j==0)
			{
				// Set only when there is at least one series. Without one, childOffset keeps its
				// earlier value.
				childOffset = end;
				childOffsets[0] = childOffset;
			}
			DicomRecord rec = (DicomRecord) children.elementAt(j);
			end += rec.writeRecord(byteOrder, end);
			// Each series points at the next, which starts at end. The last one gets 0, ending the
			// sibling chain.
			if (j != (children.size() - 1)) rec.setOffset(end);
			else rec.setOffset(0);
		}
		// The length of this record plus all series records below it.
		return (end - start);
	}

	@Override
	public String toString()
	{
		return "Study: " + studyDescription + " [UID: " + studyInstanceUid + "]";
	}

	/**
	 * Newest study first, then by UID.
	 */
	@Override
	public int compareTo(Object obj)
	{
		if (!(obj instanceof Study2)) return -1;
		// Studies with the same UID compare as 0 whatever their dates, in line with equals.
		if (this.equals(obj)) return 0;
		Study2 s = (Study2) obj;
		// As in Study, the other date-time comes first, so the newer study sorts first.
		int diff = (DateValue.formatDate(s.studyDate, 0) + "-" + TimeElement.formatTime(s.studyTime)).compareTo(DateValue.formatDate(studyDate, 0) + "-" + TimeElement.formatTime(studyTime));
		if (diff == 0) diff = studyInstanceUid.compareTo(s.studyInstanceUid);
		return diff;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Study2)) return false;
		// Equality and the hash rest on the study UID alone.
		return studyInstanceUid.equals(((Study2) o).studyInstanceUid);
	}

	@Override
	public int hashCode()
	{
		return studyInstanceUid.hashCode();
	}
}
