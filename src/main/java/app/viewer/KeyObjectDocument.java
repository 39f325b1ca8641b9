/*
 * Represents one key object document entry of a DICOM directory tree and moves its instance
 * number, content date, content time and root concept name between a DICOM dataset, an XML node
 * and a freshly built directory record item. readFields or loadFromDataSet fill the fields from a
 * dataset, copyFrom and readXml go through the change-firing setters, and writeRecord rebuilds the
 * item from the inherited record fields plus these contents. compareTo and equals order and match
 * documents by instance number and SOP instance UID.
 */
package app.viewer;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class KeyObjectDocument extends DicomRecord
{
	
	/**
	 * Kept as text; compareTo parses it as an integer only when ordering, and equals joins it with
	 * the SOP instance UID.
	 */
	private String instanceNumber = "";
	protected String contentDate = "";
	protected String contentTime = "";
	protected String rootConceptName = "";
	/**
	 * Filled only from the first item of the concept name code sequence; stays null when the
	 * dataset has no such item.
	 */
	protected ConceptCode contentSequence = null;


	/**
	 * Wraps an existing directory record item and forces the record type to the key object value,
	 * so the record is marked read-only.
	 */
	public KeyObjectDocument(DicomObject dataset, DicomTree tree, SequenceItem item)
	{
		super(dataset, tree, item);
		setRecordType("KEY OBJECT DOC");
		readOnly = true;
	}
	
	/**
	 * Builds a new record with empty base strings and only the given instance number set.
	 */
	public KeyObjectDocument(String instanceNumber, DicomTree tree)
	{
		super("KEY OBJECT DOC", "", "", "", tree);
		this.instanceNumber = instanceNumber;
		readOnly = true;
	}
	
	@Override
	public void copyFrom(DicomRecord src)
	{
		// The base copy runs first, so a source of another record type still passes on its shared
		// fields before the early return.
		super.copyFrom(src);
		if (!(src instanceof KeyObjectDocument)) return;
		KeyObjectDocument ko = (KeyObjectDocument) src;
		setInstanceNumber(ko.instanceNumber);
		setContentDate(ko.contentDate);
		setContentTime(ko.contentTime);
		setRootConceptName(ko.rootConceptName);
	}
	
	@Override
	public void readFields()
	{
		// Reads from this record's own dataset; an element that is absent leaves the previous
		// field value in place rather than clearing it.
		DicomElement element = null;
		SequenceItem item = null;
		element = dataset.findElement("0020,0013"); //instance number
		if (element != null) instanceNumber = element.getValue();

		element = dataset.findElement("0008,0023"); //content date
		if (element != null) contentDate = element.getValue();

		element = dataset.findElement("0008,0033"); //content time
		if (element != null) contentTime = element.getValue();

		element = dataset.findElement("0040,A043"); //concept name code sequence
		if (element != null)
		{
			// The cast assumes the element is a sequence; only its first item is turned into a
			// concept code, and an empty sequence leaves contentSequence as it was.
			SequenceElement sElement = (SequenceElement) element;
			Vector<SequenceItem> v = sElement.getItems();
			if (v.size() > 0)
			{
				item = v.elementAt(0);
				contentSequence = new ConceptCode();
				contentSequence.load(item);
			}
		}
	}
	
	/**
	 * Same field mapping as readFields but taken from the given dataset through getElement, with
	 * the instance number read through the integer string element type.
	 */
	public void loadFromDataSet(DicomObject ds)
	{
		DicomElement element = null;
		element = ds.getElement("0020,0013"); //instance number
		if (element != null) instanceNumber = ((IntegerStringValue) element).getValue();

		element = ds.getElement("0008,0023"); //content date
		if (element != null) contentDate = element.getValue();

		element = ds.getElement("0008,0033"); //content time
		if (element != null) contentTime = element.getValue();

		SequenceItem item = null;
		element = ds.getElement("0040,A043"); //concept name code sequence
		if (element != null)
		{
			SequenceElement sElement = (SequenceElement) element;
			Vector<SequenceItem> v = sElement.getItems();
			if (v.size() > 0)
			{
				item = v.elementAt(0);
				contentSequence = new ConceptCode();
				contentSequence.load(item);
			}
		}
	}
	
	@Override
	public long writeRecord(int byteOrder, long start)
	{
		// Builds a new directory record item from scratch: the four link and type elements, the
		// file reference and UID elements, then the content elements. It returns the encoded byte
		// length of that one item, because this record writes no children.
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
		// 65535 is written for a record in use and 0 otherwise.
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
		
		//create and fill in relative file path
		CodeStringValue e5 = new CodeStringValue();
		e5.setTag("0004,1500");
		e5.setByteOrder(byteOrder);
		// The path is made relative to the file set label with backslash separators; e.g. label
		// "disc" and path "disc/DICOM/IMG1" give "/DICOM/IMG1", then "\DICOM\IMG1", then
		// "DICOM\IMG1" once leading backslashes are stripped. A path not starting with the label
		// is written unchanged.
		String fp = filePath;
		if (fileSet != null)
		{
			String s = fileSet.getLabel();
			if (s.length() > 0)
			{
				if (filePath.startsWith(s))
				{
					fp = fp.substring(s.length());
					fp = fp.replace('/', '\\');
					while (fp.startsWith("\\")) fp = fp.substring(1);
				}
			}
		}
		e5.setValueString(fp);
		
		//create and fill in sop class UID
		UidElement e6 = new UidElement();
		e6.setTag("0004,1510");
		e6.setByteOrder(byteOrder);
		e6.setValueString(sopClassUid);

		//create and fill in sop instance UID
		UidElement e7 = new UidElement();
		e7.setTag("0004,1511");
		e7.setByteOrder(byteOrder);
		e7.setValueString(sopInstanceUid);

		//create and fill in transfer syntax UID
		UidElement e8 = new UidElement();
		e8.setTag("0004,1512");
		e8.setByteOrder(byteOrder);
		e8.setValueString(transferSyntaxUid);

		//add the elements to the directory record
		dataset.addElement(le1);
		dataset.addElement(e2);
		dataset.addElement(e3);
		dataset.addElement(e4);
		dataset.addElement(e5);
		dataset.addElement(e6);
		dataset.addElement(e7);
		dataset.addElement(e8);
		
		//add the contents elements to the directory record

		CodeStringValue c1 = new CodeStringValue();
		c1.setTag("0008,0005");
		c1.setByteOrder(byteOrder);
		c1.setValueString(characterSet);
		dataset.addElement(c1);

		// The content elements are created here but added below in the order date, time, instance
		// number, concept sequence.
		IntegerStringValue iv1 = new IntegerStringValue();
		iv1.setTag("0020,0013");
		iv1.setByteOrder(byteOrder);
		iv1.setValueString(instanceNumber);
		
		DateValue d1 = new DateValue();
		d1.setTag("0008,0023");
		d1.setByteOrder(byteOrder);
		d1.setValueString(contentDate);
		
		TimeElement st1 = new TimeElement();
		st1.setTag("0008,0033");
		st1.setByteOrder(byteOrder);
		st1.setValueString(contentTime);
				
		SequenceElement se1 = new SequenceElement();
		se1.setTag("0040,A043");
		se1.setByteOrder(byteOrder);
		// Without a concept code the sequence element is still added, just with no items.
		if (contentSequence != null)
		{
			SequenceItem item = new SequenceItem();
			contentSequence.store(item, byteOrder, characterSet);
			se1.addItem(item);
		}

		dataset.addElement(d1);
		dataset.addElement(st1);
		dataset.addElement(iv1);
		dataset.addElement(se1);

		//register with file set if present
		if (fileSet != null) fileSet.addDirectoryRecord(dataset);
		
		// The total length of the finished item is its size on disk, and the caller adds it to its
		// running position.
		end += dataset.getTotalLength();
		
		return (end - start);
	}
	
	@Override
	public int compareTo(Object obj)
	{
		// Any object that is not a key object document sorts before this one.
		if (!(obj instanceof KeyObjectDocument)) return -1;
		if (this.equals(obj)) return 0;
		
		KeyObjectDocument ko = (KeyObjectDocument) obj;
		int diff = 0;
		String s1, s2;
		
		s1 = instanceNumber.trim();
		s2 = ko.getInstanceNumber().trim();
		// Both numbers present compare as integers, so "2" sorts before "10"; an empty number
		// sorts before a non-empty one.
		if (s1.length() > 0 && s2.length() > 0)
		{
			int i1 = 0;
			// A number that fails to parse counts as 0 in the comparison.
			try {i1 = Integer.parseInt(s1);} catch(Exception ex) {diff = 0;}
			int i2 = 0;
			try {i2 = Integer.parseInt(s2);} catch(Exception ex) {diff = 0;}
			
			if (i1 > i2) diff = 1;
			else if (i1 < i2) diff = -1;
		}
		else if (s1.length() == 0 && s2.length() > 0) diff = -1;
		else if (s2.length() == 0 && s1.length() > 0) diff = 1;
		
		// Equal or unusable instance numbers fall back to ordering by SOP instance UID text.
		if (diff == 0)
		{
			diff = sopInstanceUid.compareTo(ko.getSopInstanceUid());
		}

		return diff;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof KeyObjectDocument)) return false;

		KeyObjectDocument ko = (KeyObjectDocument) obj;
		// Documents match when instance number and SOP instance UID, joined by a dot, are the same
		// string.
		String s1 = instanceNumber + "." + sopInstanceUid;
		String s2 = ko.instanceNumber + "." + ko.sopInstanceUid;
		return s1.equals(s2);
	}
	
	@Override
	public int hashCode()
	{
		return sopInstanceUid.hashCode();
	}
	
	@Override
	public String toString()
	{
		// Hidden records show only an ellipsis in the tree.
		if (isHidden()) return "...";
		return "SR Document number: " + instanceNumber;
	}


	public String getInstanceNumber()
	{
		return instanceNumber;
	}

	public String getRootConceptName()
	{
		return rootConceptName;
	}
	
	public String getContentDate()
	{
		return contentDate;
	}

	public String getContentTime()
	{
		return contentTime;
	}
	
	public ConceptCode getContentSequence()
	{
		return contentSequence;
	}

	public void setInstanceNumber(String s)
	{
		// Listeners are notified only when the value actually changes, which also keeps copyFrom
		// and readXml from firing for unchanged fields.
		if (!ObjectUtil.equalsNullSafe(instanceNumber, s))
		{
			instanceNumber = s;
			fireChanged(this);
		}
	}

	public void setRootConceptName(String s)
	{
		if (!ObjectUtil.equalsNullSafe(rootConceptName, s))
		{
			rootConceptName = s;
			fireChanged(this);
		}
	}
	
	public void setContentDate(String s)
	{
		if (!ObjectUtil.equalsNullSafe(contentDate, s))
		{
			contentDate = s;
			fireChanged(this);
		}
	}

	public void setContentTime(String s)
	{
		if (!ObjectUtil.equalsNullSafe(contentTime, s))
		{
			contentTime = s;
			fireChanged(this);
		}
	}
	
	@Override
	public void readXml(Node node)
	{
		super.readXml(node);

		// A missing child element yields an empty string, so reading XML clears any field the node
		// lacks.
		String instanceNumber = XmlUtils.getChildText(node, "InstanceNumber", "");
		String contentDate = XmlUtils.getChildText(node, "ContentDate", "");
		String contentTime = XmlUtils.getChildText(node, "ContentTime", "");
		String rootConceptName = XmlUtils.getChildText(node, "RootConceptName", "");

		setInstanceNumber(instanceNumber);
		setContentDate(contentDate);
		setContentTime(contentTime);
		setRootConceptName(rootConceptName);
	}

	@Override
	public void writeXml(Document doc, Element root)
	{
		super.writeXml(doc, root); 

		// The four child elements follow whatever the base class has already appended to root.
		XmlUtils.appendTextElement(doc, root, "InstanceNumber", instanceNumber);
		XmlUtils.appendTextElement(doc, root, "ContentDate", contentDate);
		XmlUtils.appendTextElement(doc, root, "ContentTime", contentTime);
		XmlUtils.appendTextElement(doc, root, "RootConceptName", rootConceptName);
	}


}
