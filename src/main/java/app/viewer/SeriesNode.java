/*
 * Models one series record in a DICOM directory tree, holding the series attributes as strings
 * plus flags that note which special child record types sit under it. The string fields are filled
 * from a parsed dataset (readFields), from XML (readXml), by copying (copyFrom) or by constructor.
 * They are written back out as a directory record with all descendants (writeRecord), as XML
 * (writeXml), or as a queue of child items (buildDicomFile). The string setters fire change events
 * only when the value really differs. Ordering uses series number then UID, while equality and
 * hashing use the UID alone.
 */
package app.viewer;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SeriesNode extends DicomRecord
    {
    
	/**
	 * Each flag turns true when addChild receives a child of the matching record type, and
	 * copyFrom copies it from the source; addChild never clears a flag.
	 */
	private boolean presentation = false;
	private boolean srDocument = false;
	private boolean rtDose = false;
	private boolean rtStructureSet = false;
	private boolean rtPlan = false;
	private boolean rtTreatRecord = false;
	private boolean keyObjectDoc = false;
	
    /**
     * The string fields start empty rather than null, so a freshly built node can be written or
     * compared before any value is read.
     */
    private String modality = "";
    private String institutionName = "";
    private String seriesUid = "";
    private String seriesNumber = "";
    private String seriesDescription = "";
    private String seriesDate = "";
    private String seriesTime = "";
		
    public SeriesNode(DicomObject fileRoot, DicomTree parentTree, SequenceItem item)
        {
        // The record type is set only after the superclass constructor has run on the given
        // dataset item; the series fields stay empty until readFields fills them.
        super(fileRoot, parentTree, item);
        
        setRecordType("SERIES");
       
        }

	public SeriesNode(DicomTree parentTree)
		{
		super("SERIES", "", "", "", parentTree);
		}
	
	/**
	 * modality and institutionName must be non-null because they are trimmed, and modality is also
	 * upper-cased; the fields are assigned directly, so no change event fires, and date and time
	 * stay empty.
	 */
	public SeriesNode(String modality, String institutionName,
					String seriesNumber, String seriesUid, String desc, DicomTree parentTree)
		{
		super("SERIES", "", "", "", parentTree);
		this.modality = modality.toUpperCase().trim();
		this.institutionName = institutionName.trim();
		this.seriesNumber = seriesNumber;
		this.seriesUid = seriesUid;
		this.seriesDescription = desc;
		}

	public void copyFrom(DicomRecord rec)
		{
		// Base-record state is copied first; the series fields and flags follow only when the
		// source is itself a SeriesNode. String fields go through their setters, so each one that
		// differs fires its own change event, while the flag setters fire none.
		super.copyFrom(rec);
		if (!(rec instanceof SeriesNode)) return;
		SeriesNode srcNode = (SeriesNode) rec;
		this.setPresentation(srcNode.presentation);
		this.setSrDocument(srcNode.srDocument);
		this.setRtDose(srcNode.rtDose);
		this.setRtStructureSet(srcNode.rtStructureSet);
		this.setRtPlan(srcNode.rtPlan);
		this.setRtTreatRecord(srcNode.rtTreatRecord);
		this.setKeyObjectDoc(srcNode.keyObjectDoc);
		this.setModality(srcNode.modality);
		this.setInstitutionName(srcNode.institutionName);
		this.setSeriesUid(srcNode.seriesUid);
		this.setSeriesNumber(srcNode.seriesNumber);
		this.setSeriesDescription(srcNode.seriesDescription);
		this.setSeriesDate(srcNode.seriesDate);
		this.setSeriesTime(srcNode.seriesTime);
		}

	public DicomRecord addChild(DicomRecord child)
		{
		DicomRecord rec = super.addChild(child);
		// Record types are matched case-insensitively, so a child typed "rt dose" sets rtDose; any
		// other type leaves every flag as it was, and the superclass result is returned unchanged.
		if (child.getRecordType().equalsIgnoreCase("PRESENTATION"))
			presentation = true;
		else if (child.getRecordType().equalsIgnoreCase("SR DOCUMENT"))
			srDocument = true;
		else if (child.getRecordType().equalsIgnoreCase("RT DOSE"))
			rtDose = true;
		else if (child.getRecordType().equalsIgnoreCase("RT STRUCTURE SET"))
			rtStructureSet = true;
		else if (child.getRecordType().equalsIgnoreCase("RT PLAN"))
			rtPlan = true;
		else if (child.getRecordType().equalsIgnoreCase("RT TREAT RECORD"))
			rtTreatRecord = true;
		else if (child.getRecordType().equalsIgnoreCase("KEY OBJECT DOC"))
			keyObjectDoc = true;
		return rec;
		}

	public ItemQueue buildDicomFile(boolean copyPixels)
		{
		ItemQueue myItem = new ItemQueue();
		// Children are visited in the order sortedChildren returns, so each child's items land in
		// the combined queue in that order before assignSlots runs once on the whole queue.
		Vector sorted = sortedChildren(true, null);
		for (int i = 0; i < sorted.size(); i++)
			{
			DicomRecord child = (DicomRecord) sorted.elementAt(i);
			ItemQueue childItem = child.buildDicomFile(copyPixels);
			myItem.addAll(childItem);
			}
		myItem.assignSlots(1000, 1001, 1);
		return myItem;
		}

	public String getModality()
		{
		return modality;
		}

	public String getInstitutionName()
		{
		return institutionName;
		}

	public String getSeriesUid()
		{
		return seriesUid;
		}

	public String getSeriesNumber()
		{
		return seriesNumber;
		}

	public String getSeriesDescription()
		{
		return seriesDescription;
		}

	public void readFields()
		{
		// Each attribute is looked up by tag, and an absent tag keeps the field's previous value.
		// The casts expect the element classes used here. Fields are assigned directly, so no
		// change events fire. A modality of " ct " is stored as "CT".
		DicomElement element = dataset.findElement("0008,0060");
		if (element != null)
			modality = ((CodeStringValue) element).getValue().toUpperCase().trim();
		element = dataset.findElement("0008,0080");
		if (element != null)
			institutionName = element.getValue().trim();
		element = dataset.findElement("0020,000E");
		if (element != null)
			seriesUid = ((UidElement) element).getValue();
		element = dataset.findElement("0020,0011");
		if (element != null)
			seriesNumber = ((IntegerStringValue) element).getValue();
		element = dataset.findElement("0008,103E");
		if (element != null)
			{
			// The record's character set is applied to the element before its text is read, so
			// non-ASCII descriptions decode with the right charset.
			element.setSpecificCharset(characterSet);
			seriesDescription = ((LongStringValue) element).getValue();
			}

		element = dataset.findElement("0008,0021");
		if (element != null)
			seriesDate = element.getValue();

		element = dataset.findElement("0008,0031");
		if (element != null)
			seriesTime = element.getValue();

		}

	public void setSeriesDate(String date)
		{
		// The null-safe comparison keeps repeated calls with the same value silent. Unlike the
		// constructor and readFields, this setter stores the value without trimming or case
		// changes, as do the other string setters.
		if (!ObjectUtil.equalsNullSafe(seriesDate, date))
			{
			seriesDate = date;
			fireChanged(this);
			}
		}

	public void setSeriesTime(String time)
		{
		if (!ObjectUtil.equalsNullSafe(seriesTime, time))
			{
			seriesTime = time;
			fireChanged(this);
			}
		}

	public void setModality(String mod)
		{
		if (!ObjectUtil.equalsNullSafe(modality, mod))
			{
			modality = mod;
			fireChanged(this);
			}
		}

	public void setInstitutionName(String inst)
		{
		if (!ObjectUtil.equalsNullSafe(institutionName, inst))
			{
			institutionName = inst;
			fireChanged(this);
			}
		}

	public void setSeriesUid(String uid)
		{
		if (!ObjectUtil.equalsNullSafe(seriesUid, uid))
			{
			seriesUid = uid;
			fireChanged(this);
			}
		}

	public void setSeriesNumber(String num)
		{
		if (!ObjectUtil.equalsNullSafe(seriesNumber, num))
			{
			seriesNumber = num;
			fireChanged(this);
			}
		}

	public void setSeriesDescription(String desc)
		{
		if (!ObjectUtil.equalsNullSafe(seriesDescription, desc))
			{
			seriesDescription = desc;
			fireChanged(this);
			}
		}

	/**
	 * Writes the series directory record and its children as DICOM.
	 * @param syntax The transfer syntax
	 * @param offset The offset position for this record
	 */
	public long writeRecord(int syntax, long offset)
		{
		// The dataset is rebuilt from the current field values on every call, replacing whatever
		// the record held before.
		long originalOffset = offset;
		dataset = new SequenceItem();
		dataset.setSyntax(syntax);

		//add offset
		UnsignedLongElement offsetElement = new UnsignedLongElement();
		long[] uOffsetValue = new long[1];
		// this.offset is the position of the next sibling record, set by the parent during its own
		// write; it is 0 for the last sibling.
		uOffsetValue[0] = this.offset;
		offsetElement.setByteOrder(syntax);
		offsetElement.setTag("0004,1400");
		offsetElement.setValues(uOffsetValue);

		//add in use flag
		UnsignedShortElement inUseElement = new UnsignedShortElement();
		int[] iInUseValue = new int[1];
		// Only the two values 0xFFFF and 0x0000 are ever written for the in-use flag.
		if (inUse)
			iInUseValue[0] = 0xFFFF;
		else
			iInUseValue[0] = 0x0000;
		inUseElement.setTag("0004,1410");
		inUseElement.setByteOrder(syntax);
		inUseElement.setValues(iInUseValue);

		//add the child offset
		UnsignedLongElement childOffsetElement = new UnsignedLongElement();
		long[] uChildValue = new long[1];
		// At this point childOffset still holds its value from before the call; the loop below
		// reassigns both the field and uChildValue[0] once the first child's position is known.
		uChildValue[0] = this.childOffset;
		childOffsetElement.setTag("0004,1420");
		childOffsetElement.setByteOrder(syntax);
		childOffsetElement.setValues(uChildValue);

		//add the record type flag
		CodeStringValue recTypeElement = new CodeStringValue();
		recTypeElement.setTag("0004,1430");
		recTypeElement.setByteOrder(syntax);
		recTypeElement.setValueString(recordType);

		dataset.addElement(offsetElement);
		dataset.addElement(inUseElement);
		dataset.addElement(childOffsetElement);
		dataset.addElement(recTypeElement);
		
		//add in the character set
		CodeStringValue charsetElement = new CodeStringValue();
		charsetElement.setTag("0008,0005");
		charsetElement.setByteOrder(syntax);
		charsetElement.setValueString(characterSet);
		dataset.addElement(charsetElement);
		
		
		DateValue seriesDateElement = null;
		// Date and time elements are created only for non-null, non-empty values, whereas
		// modality, institution, description, UID and number are always written, even when empty.
		if ((seriesDate != null) && !(seriesDate.isEmpty()))
			{
			seriesDateElement = new DateValue();
			seriesDateElement.setTag("0008,0021");
			seriesDateElement.setByteOrder(syntax);
			seriesDateElement.setValueString(seriesDate);
			}

		TimeElement seriesTimeElement = null;
		if ((seriesTime != null) && !(seriesTime.isEmpty()))
			{
			seriesTimeElement = new TimeElement();
			seriesTimeElement.setTag("0008,0031");
			seriesTimeElement.setByteOrder(syntax);
			seriesTimeElement.setValueString(seriesTime);
			}

		//create the modality element
		CodeStringValue modalityElement = new CodeStringValue();
		modalityElement.setTag("0008,0060");
		modalityElement.setByteOrder(syntax);
		modalityElement.setValueString(modality);

		//create the institution name element
		LongStringValue institutionElement = new LongStringValue();
		institutionElement.setTag("0008,0080");
		institutionElement.setByteOrder(syntax);
		// Institution name and description carry the record's character set so their text is
		// encoded to match the character-set element written above.
		institutionElement.setSpecificCharset(characterSet);
		institutionElement.setValueString(institutionName);

		//create the description element
		LongStringValue descriptionElement = new LongStringValue();
		descriptionElement.setTag("0008,103E");
		descriptionElement.setByteOrder(syntax);
		descriptionElement.setSpecificCharset(characterSet);
		descriptionElement.setValueString(seriesDescription);

		//create the Series Instance UID element
		UidElement uidElement = new UidElement();
		uidElement.setTag("0020,000E");
		uidElement.setByteOrder(syntax);
		uidElement.setValueString(seriesUid);

		//create the Series Number element
		IntegerStringValue seriesNumberElement = new IntegerStringValue();
		seriesNumberElement.setTag("0020,0011");
		seriesNumberElement.setByteOrder(syntax);
		seriesNumberElement.setValueString(seriesNumber);


		if (seriesDateElement != null)
			dataset.addElement(seriesDateElement);
		if (seriesTimeElement != null)
			dataset.addElement(seriesTimeElement);
		dataset.addElement(modalityElement);
		dataset.addElement(institutionElement);
		dataset.addElement(descriptionElement);
		dataset.addElement(uidElement);
		dataset.addElement(seriesNumberElement);

		// With no file set, the record is still built and measured, so offsets stay correct even
		// though it is not registered anywhere.
		if (fileSet !=null)
			fileSet.addDirectoryRecord(dataset);
		// Advancing by this record's own length makes the first child start right after it: a
		// record at 500 with length 120 puts the first child at 620.
		offset = offset + dataset.getTotalLength();

		//go through the children
		for (int i=0; i< children.size(); i++)
			{
			if (i == 0)
				{
				childOffset = offset;
				uChildValue[0] = childOffset;
				}
			DicomRecord rec = (DicomRecord) children.elementAt(i);
			long recLen = rec.writeRecord(syntax, offset);
			offset = offset + recLen;
			// Each child except the last is told that the next sibling starts right after it; the
			// last gets 0, which ends the sibling chain.
			if (i != children.size() -1)
				{
				rec.setOffset(offset);
				}
			else
				rec.setOffset(0L);
			}

		// The result covers this record plus every descendant. Starting at 500, a 120-byte record
		// with children of 80 and 60 bytes returns 260.
		return offset - originalOffset;
		}

	public String toString()
		{
		return "Series: # " + seriesNumber + " [" + modality + ", \"" + seriesDescription + "\"]";
		}

	/**
	 * Compares this series node to another series node based on the
	 * number and UID of this series node.
	 * @param obj The series node to compare to
	 * @return -1 = less than, 0 = equal, 1 = greater than
	 */
	public int compareTo(Object obj)
		{
		// Any non-SeriesNode sorts after this node, and an equal UID gives 0 before the numbers
		// are examined.
		if (!(obj instanceof SeriesNode)) return -1;
		if (this.equals(obj)) return 0;
		int result = 0;
		SeriesNode compareToNode = (SeriesNode) obj;
		String num1 = seriesNumber.trim();
		String num2 = compareToNode.getSeriesNumber().trim();
		if ((num1.length() > 0) && (num2.length() > 0))
			{
			int idx1 = 0;
			// A number that does not parse leaves its index at 0, so "abc" and "0" compare equal
			// here and fall through to the UID comparison.
			try { idx1 = Integer.parseInt(num1); } catch(Exception e) { result = 0; }
			int idx2 = 0;
			try { idx2 = Integer.parseInt(num2); } catch(Exception e) { result = 0; }
			// Numbers compare numerically, so "2" sorts before "10", which a plain string
			// comparison would reverse.
			if (idx1 > idx2)
				result = 1;
			else if (idx1 < idx2)
				result = -1;
			}
		else if ((num1.length() == 0) && (num2.length() > 0))
			result = -1;
		else if ((num2.length() == 0) && (num1.length() > 0))
			result = 1;
		if (result == 0)
			result = seriesUid.compareTo(compareToNode.getSeriesUid());
		return result;	
		}

	public boolean getPresentation()
		{
		return presentation;
		}

	public boolean getSrDocument()
		{
		return srDocument;
		}

	public boolean getRtDose()
		{
		return rtDose;
		}

	public boolean getRtStructureSet()
		{
		return rtStructureSet;
		}

	public boolean getRtPlan()
		{
		return rtPlan;
		}

	public boolean getRtTreatRecord()
		{
		return rtTreatRecord;
		}

	public boolean getKeyObjectDoc()
		{
		return keyObjectDoc;
		}

	/**
	 * These flag setters store the value without firing a change event, unlike the string setters.
	 */
	public void setPresentation(boolean val)
		{
		presentation = val;
		}

	public void setSrDocument(boolean val)
		{
		srDocument = val;
		}

	public void setRtDose(boolean val)
		{
		rtDose = val;
		}

	public void setRtStructureSet(boolean val)
		{
		rtStructureSet = val;
		}

	public void setRtPlan(boolean val)
		{
		rtPlan = val;
		}

	public void setRtTreatRecord(boolean val)
		{
		rtTreatRecord = val;
		}

	public void setKeyObjectDoc(boolean val)
		{
		keyObjectDoc = val;
		}

	public boolean equals(Object o)
		{
		if (!(o instanceof SeriesNode)) return false;
		SeriesNode node = (SeriesNode) o;
		// Equality depends only on the series UID, so two nodes with different numbers or
		// descriptions but the same UID are equal; hashCode uses the same field to stay
		// consistent.
		return seriesUid.equals(node.seriesUid);
		}

	public int hashCode()
		{
		return seriesUid.hashCode();
		}

	public void readXml(Node elementNode)
		{
		// A missing child element yields "", so absent values clear the matching fields. All
		// fields go through the setters, firing an event for each value that changes, and modality
		// is stored without case change.
		String uid = XmlUtils.getChildText(elementNode, "SeriesInstanceUID", "");
		String modality = XmlUtils.getChildText(elementNode, "Modality", "");
		String inst = XmlUtils.getChildText(elementNode, "InstName", "");
		String number = XmlUtils.getChildText(elementNode, "SeriesNumber", "");
		String desc = XmlUtils.getChildText(elementNode, "SeriesDescription", "");
		String date = XmlUtils.getChildText(elementNode, "SeriesDate", "");
		String time = XmlUtils.getChildText(elementNode, "SeriesTime", "");
		setModality(modality);
		setInstitutionName(inst);
		setSeriesNumber(number);
		setSeriesUid(uid);
		setSeriesDescription(desc);
		setSeriesDate(date);
		setSeriesTime(time);
		}

	public void writeXml(Document doc, Element elementNode)
		{
		XmlUtils.appendTextElement(doc, elementNode, "SeriesInstanceUID", seriesUid);
		XmlUtils.appendTextElement(doc, elementNode, "Modality", modality);
		XmlUtils.appendTextElement(doc, elementNode, "InstName", institutionName);
		XmlUtils.appendTextElement(doc, elementNode, "SeriesNumber", seriesNumber);
		XmlUtils.appendTextElement(doc, elementNode, "SeriesDescription", seriesDescription);

		// Date and time elements are omitted when empty. readXml turns their absence back into "",
		// so an XML round trip keeps them empty.
		if ((seriesDate != null) && !(seriesDate.isEmpty()))
			XmlUtils.appendTextElement(doc, elementNode, "SeriesDate", seriesDate);

		if ((seriesTime != null) && !(seriesTime.isEmpty()))
			XmlUtils.appendTextElement(doc, elementNode, "SeriesTime", seriesTime);
		}

	}
