/*
 * Represents a patient-level record of a DICOM directory tree, filled from a dataset, an XML node
 * or another patient, with each setter except setUrl firing a change notice only on a real change.
 * writeRecord writes this record and then, through each child's own writeRecord, every record
 * below it, chaining sibling offsets as it goes. buildResultSet and buildDicomFile walk the study
 * children to collect SOP instance UIDs, per-study entries or file queues. equals picks its
 * matching key from the send count of the global ImplementationIdentity, so patient identity
 * depends on that setting.
 */
package app.viewer;

import java.util.Vector;

import org.w3c.dom.Node;

public class Patient extends DicomRecord
{
	private String name = "";
	private String patientId = "";
	private String issuer = "";
	private String sex = "";
	private String birthDate = "";
	private String callingAeTitle = "";
	private String calledAeTitle = "";
	private String url = "";

	public Patient(DicomObject ds, DicomTree tree, SequenceItem item)
	{
		super(ds, tree, item);
		setRecordType("PATIENT");
	}
	
	public Patient(DicomTree tree)
	{
		super("PATIENT", "", "", "", tree);
	}
	
	/**
	 * Takes the name and the patient ID directly, bypassing the setters, so no change is fired.
	 */
	public Patient(String s1, String s2, DicomTree tree)
	{
		super("PATIENT", "", "", "", tree);
		name = s1;
		patientId = s2;
	}
	
	@Override
	public void copyFrom(DicomRecord src)
	{
		super.copyFrom(src);
		
		// Fields are copied through the setters, so listeners hear only about fields that differ
		// from the source.
		if (src instanceof Patient)
		{
			Patient p = (Patient) src;
			setName(p.name);
			setPatientId(p.patientId);
			setIssuer(p.issuer);
			setSex(p.sex);
			setBirthDate(p.birthDate);
			setCallingAeTitle(p.callingAeTitle);
			setCalledAeTitle(p.calledAeTitle);
			setUrl(p.url);
		}
	}
	
	public ItemList buildResultSet()
	{
		// With a URL set, every image UID under every series of every study is gathered in sorted
		// child order into one entry keyed by that URL.
		if (url.length() > 0) //list of instance UIDs under the patient URL
		{
			ItemList list = new ItemList(this.toString());
			Vector<String> instanceUids = new Vector<String>();
			Vector<DicomRecord> studies = this.childrenOfType("STUDY", true, null);
			for (int j=0; j < studies.size(); j++)
			{
				Study2 study = (Study2) studies.elementAt(j);
				Vector<DicomRecord> series = study.childrenOfType("SERIES", true, null);
				for (int k=0; k < series.size(); k++)
				{
					SeriesNode ds = (SeriesNode) series.elementAt(k);
					Vector<DicomRecord> images = ds.sortedChildren(true, null);
					for (int m=0; m < images.size(); m++)
					{
						DicomRecord img = images.elementAt(m);
						String uid = img.getSopInstanceUid();
						instanceUids.addElement(uid);
					}
				}
				
			}
			list.add(url, instanceUids);
			return list;
		}
		else //combine the entries of all studies
		{
			// Without a URL, each study's own entry list is appended in study order; a single
			// study returning null makes the whole result null, and an empty combined list also
			// returns null.
			ItemList result = new ItemList(this.toString());
			Vector<ItemList> entries = new Vector<ItemList>();
			Vector<DicomRecord> studies = this.childrenOfType("STUDY", true, null);
			for (int j=0; j < studies.size(); j++)
			{
				Study2 study = (Study2) studies.elementAt(j);
				ItemList list = study.createFxEntry();
				if (list == null) return null;
				entries.addElement(list);
			}
			//append all entries into one for the patient
			for (int j=0; j < entries.size(); j++)
			{
				ItemList list = entries.elementAt(j);
				result.appendAll(list);
			}
			
			if (result.size() > 0) return result;
			else return null;
		}
	}
	
	@Override
	public ItemQueue buildDicomFile(boolean purge)
	{
		ItemQueue queue = new ItemQueue();
		// Studies are visited in sorted order, and each contributes the queue its own
		// buildDicomFile produces with the same purge flag.
		Vector<DicomRecord> studies = this.sortedChildren(true, null);
		for (int j=0; j < studies.size(); j++)
		{
			Study2 study = (Study2) studies.elementAt(j);
			ItemQueue imageQueue = study.buildDicomFile(purge);
			queue.addAll(imageQueue);
		}
		return queue;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getPatientId()
	{
		return patientId;
	}

	public String getIssuer()
	{
		return issuer;
	}
	
	public String getBirthDate()
	{
		return birthDate;
	}
	
	public String getSex()
	{
		return sex;
	}
	
	public String getCallingAeTitle()
	{
		return callingAeTitle;
	}
	
	public String getCalledAeTitle()
	{
		return calledAeTitle;
	}
	
	public String getUrl()
	{
		return url;
	}

	public Study2 addStudy(Study2 study)
	{
		return (Study2) addChild(study);
	}

	public void setName(String s)
	{
		if (!ObjectUtil.equalsNullSafe(name, s))
		{
			name = s;
			fireChanged(this);
		}
		name = s;
	}
	
	public void setPatientId(String s)
	{
		if (!ObjectUtil.equalsNullSafe(patientId, s))
		{
			patientId = s;
			fireChanged(this);
		}
	}

	public void setIssuer(String s)
	{
		if (!ObjectUtil.equalsNullSafe(issuer, s))
		{
			issuer = s;
			fireChanged(this);
		}
	}

	
	public void setBirthDate(String s)
	{
		if (!ObjectUtil.equalsNullSafe(birthDate, s))
		{
			birthDate = s;
			fireChanged(this);
		}
	}

	public void setSex(String s)
	{
		if (!ObjectUtil.equalsNullSafe(sex, s))
		{
			sex = s;
			fireChanged(this);
		}
	}
	
	public void setCalledAeTitle(String s)
	{
		if (!ObjectUtil.equalsNullSafe(calledAeTitle, s))
		{
			calledAeTitle = s;
			fireChanged(this);
		}
	}

	public void setCallingAeTitle(String s)
	{
		if (!ObjectUtil.equalsNullSafe(callingAeTitle, s))
		{
			callingAeTitle = s;
			fireChanged(this);
		}
	}

	public void setUrl(String s)
	{
		url = s;
	}

	@Override
	public void readFields()
	{
		DicomElement element = null;
		element = dataset.findElement("0010,0010"); //patient name
		if (element != null)
		{
			// The record's character set is applied before each value is read, so text is decoded
			// with that set; absent elements leave earlier values unchanged.
			element.setSpecificCharset(characterSet);
			name = ((PersonNameValue) element).getValue();
		}
		element = dataset.findElement("0010,0020"); //patient id
		if (element != null)
		{
			element.setSpecificCharset(characterSet);
			patientId = ((LongStringValue) element).getValue();
		}
		element = dataset.findElement("0010,0021"); //issuer of patient id
		if (element != null)
		{
			element.setSpecificCharset(characterSet);
			issuer = ((LongStringValue) element).getValue();
		}
		element = dataset.findElement("0010,0030"); //date of birth
		if (element != null)
		{
			element.setSpecificCharset(characterSet);
			birthDate = ((DateValue) element).getValue();
		}
		element = dataset.findElement("0010,0040"); //sex
		if (element != null)
		{
			element.setSpecificCharset(characterSet);
			sex = ((CodeStringValue) element).getValue();
		}
	}

	@Override
	public void readXml(Node node)
	{

		String patientId = XmlUtils.getChildText(node, "PatientID", "");
		String issuer = XmlUtils.getChildText(node, "IssuerOfPatientID", "");
		String name = XmlUtils.getChildText(node, "PatientName", "");
		String birthDate = XmlUtils.getChildText(node, "PatientBirthdate", "");
		String sex = XmlUtils.getChildText(node, "PatientSex", "");
		// Missing children give empty strings, which then overwrite the matching fields.
		String url = XmlUtils.getChildText(node, "PatientURL", "");
		
		String callingAeTitle = XmlUtils.getChildText(node, "CallingAETitle", "");
		String calledAeTitle = XmlUtils.getChildText(node, "CalledAETitle", "");
		
		setName(name);
		setPatientId(patientId);
		setIssuer(issuer);
		setBirthDate(birthDate);
		setSex(sex);
		setUrl(url);
		
		// AE titles are applied only when the node has non-empty text, so existing titles survive
		// XML that lacks them.
		if (callingAeTitle != null && !callingAeTitle.isEmpty()) setCallingAeTitle(callingAeTitle);
		if (calledAeTitle != null && !calledAeTitle.isEmpty()) setCalledAeTitle(calledAeTitle);
	}
	
	@Override
	public long writeRecord(int byteOrder, long start)
	{
		// Writes this record's item, then each child after it; the return value covers this record
		// and all descendants.
		long end = start;
		
		dataset = new SequenceItem();
		dataset.setSyntax(byteOrder);
		
		//create and fill in offset to the next record
		UnsignedLongElement le1 = new UnsignedLongElement();
		long[] lengthLength = new long[1];
		lengthLength[0] = this.offset;
		le1.setByteOrder(byteOrder);
		le1.setTag("0004,1400");
		le1.setValues(lengthLength);
		
		//create and fill in record in use
		UnsignedShortElement e2 = new UnsignedShortElement();
		int[] frames = new int[1];
		if (inUse) frames[0] = 65535; else frames[0] = 0;
		e2.setTag("0004,1410");
		e2.setByteOrder(byteOrder);
		e2.setValues(frames);
		
		//create and fill in offset to children
		UnsignedLongElement e3 = new UnsignedLongElement();
		long[] childOffsets = new long[1];
		childOffsets[0] = this.childOffset;
		e3.setTag("0004,1420");
		e3.setByteOrder(byteOrder);
		e3.setValues(childOffsets);
		
		//create and fill in record type
		CodeStringValue e4 = new CodeStringValue();
		e4.setTag("0004,1430");
		e4.setByteOrder(byteOrder);
		e4.setValueString(recordType);
		
		//add the elements to the directory record
		dataset.addElement(le1);
		dataset.addElement(e2);
		dataset.addElement(e3);
		dataset.addElement(e4);
		
		//add the contents elements to the directory record

		CodeStringValue c1 = new CodeStringValue();
		c1.setTag("0008,0005");
		c1.setByteOrder(byteOrder);
		c1.setValueString(characterSet);
		dataset.addElement(c1);

		PersonNameValue n1 = new PersonNameValue();
		n1.setTag("0010,0010");
		n1.setByteOrder(byteOrder);
		n1.setSpecificCharset(characterSet);
		n1.setValueString(name);
		
		LongStringValue p1 = new LongStringValue();
		p1.setTag("0010,0020");
		p1.setByteOrder(byteOrder);
		p1.setSpecificCharset(characterSet);
		p1.setValueString(patientId);
		
		LongStringValue ls1 = null;
		// The issuer element is written only when an issuer is set; the other patient elements are
		// always added, even when empty.
		if (issuer != null && issuer.length() > 0)
		{
			ls1 = new LongStringValue();
			ls1.setTag("0010,0021");
			ls1.setByteOrder(byteOrder);
			ls1.setSpecificCharset(characterSet);
			ls1.setValueString(issuer);
		}
		
		DateValue d1 = new DateValue();
		d1.setTag("0010,0030");
		d1.setByteOrder(byteOrder);
		d1.setValueString(birthDate);
		
		CodeStringValue s1 = new CodeStringValue();
		s1.setTag("0010,0040");
		s1.setByteOrder(byteOrder);
		s1.setValueString(sex);

		dataset.addElement(n1);
		dataset.addElement(p1);
		if (ls1 != null) dataset.addElement(ls1);
		dataset.addElement(d1);
		dataset.addElement(s1);

		//register with file set if present
		if (fileSet != null) fileSet.addDirectoryRecord(dataset);

		end += dataset.getTotalLength();

		//now write the children
		for (int j=0; j<children.size(); j++)
		{
			if (j==0)
			{
				// The first child's position becomes this record's child offset.
				childOffset = end;
				childOffsets[0] = childOffset;
			}
			DicomRecord rec = (DicomRecord) children.elementAt(j);
			long childLength = rec.writeRecord(byteOrder, end);
			end += childLength;
			// Each child points to the start of its next sibling, and the last child gets 0 to end
			// the chain.
			if (j != (children.size() - 1)) rec.setOffset(end);
			else rec.setOffset(0);
		}

		return (end - start);
	}
	
	@Override
	public String toString()
	{
		// The name is formatted before display and the ID is shown in brackets.
		return "Patient: " + PersonNameValue.formatPersonName(name) + " [ID: " + patientId + "]";
	}
	
	@Override
	public int compareTo(Object obj)
	{
		// Non-patients sort before this one; patients are ordered by formatted name ignoring case,
		// then issuer when both are non-null, then patient ID.
		if (!(obj instanceof Patient)) return -1;
		if (this.equals(obj)) return 0;
		
		int diff = 0;
		Patient p = (Patient) obj;
		diff = PersonNameValue.formatPersonName(name).compareToIgnoreCase(PersonNameValue.formatPersonName(p.name));
		if (diff == 0)
		{
			if (this.issuer != null && p.issuer != null)
			{
				diff = issuer.compareTo(p.issuer);
				if (diff != 0) return diff;
			}
			
			diff = this.patientId.compareTo(p.getPatientId());
		}
		
		return diff;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Patient)) return false;
		
		Patient p = (Patient) o;
		String t1 = "";
		String t2 = "";
		
		// Names are formatted and lower-cased, so any rule that uses the name ignores case.
		String s1 = PersonNameValue.formatPersonName(name).toLowerCase();
		String s2 = PersonNameValue.formatPersonName(p.name).toLowerCase();
		
		// The send count picks the key: 3 uses ID, issuer, name, birth date and sex; 1 ID, issuer
		// and name; 2 ID, issuer and birth date; 4 ID only; 5 ID and name; 6 ID and birth date; 7
		// name and birth date; any other value ID and issuer. Under 4, two records with ID "123"
		// and different names are equal.
		if (ImplementationIdentity.getInstance().getSendCount() == 3)
		{
			t1 = patientId + "_" + issuer + "_" + s1 + "_" + DateValue.formatDate(birthDate, 0) + "_" + sex;
			t2 = p.patientId + "_" + p.issuer + "_" + s2 + "_" + DateValue.formatDate(p.birthDate, 0) + "_" + p.sex;
		}
		else if (ImplementationIdentity.getInstance().getSendCount() == 1)
		{
			t1 = patientId + "_" + issuer + "_" + s1;
			t2 = p.patientId + "_" + p.issuer + "_" + s2;
		}
		else if (ImplementationIdentity.getInstance().getSendCount() == 2)
		{
			t1 = patientId + "_" + issuer + "_" + DateValue.formatDate(birthDate, 0);
			t2 = p.patientId + "_" + p.issuer + "_" + DateValue.formatDate(p.birthDate, 0);
		}
		else if (ImplementationIdentity.getInstance().getSendCount() == 4)
		{
			t1 = patientId;
			t2 = p.patientId;
		}
		else if (ImplementationIdentity.getInstance().getSendCount() == 5)
		{
			t1 = patientId + "_" + s1;
			t2 = p.patientId + "_" + s2;
		}
		else if (ImplementationIdentity.getInstance().getSendCount() == 6)
		{
			t1 = patientId + "_" + DateValue.formatDate(birthDate, 0);
			t2 = p.patientId + "_" + DateValue.formatDate(p.birthDate, 0);
		}
		else if (ImplementationIdentity.getInstance().getSendCount() == 7)
		{
			t1 = s1 + "_" + DateValue.formatDate(birthDate, 0);
			t2 = s2 + "_" + DateValue.formatDate(p.birthDate, 0);
		}
		else
		{
			t1 = patientId + "_" + issuer;
			t2 = p.patientId + "_" + p.issuer;
		}
		return t1.equals(t2);
	}
	
	@Override
	public int hashCode()
	{
		// Hashes on patient ID, which is part of every equals rule except rule 7. Under rule 7 it
		// hashes on the same name and birth date key that equals compares.
		if (ImplementationIdentity.getInstance().getSendCount() == 7)
			return (PersonNameValue.formatPersonName(name).toLowerCase() + "_" + DateValue.formatDate(birthDate, 0)).hashCode();
		return (patientId.hashCode());
	}
	
}
