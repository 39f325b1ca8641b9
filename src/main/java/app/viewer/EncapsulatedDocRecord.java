/*
 * Directory record for an encapsulated document, adding instance number, content date and time,
 * document title and MIME type to the common fields. Values come from a directory item through
 * readFields, from a full object through loadFromObject, or from XML through readXml. writeRecord
 * builds a fresh directory item from the fields and hands it to the file set. Records sort by
 * numeric instance number and then by SOP instance UID, and both constructors mark them read-only.
 */
package app.viewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EncapsulatedDocRecord extends DicomRecord
{
  /**
   * Kept as the text of an integer-string element; compareTo parses it and treats an unparseable
   * value as 0.
   */
  private String instanceNumber = "";
  private String contentDate = "";
  private String contentTime = "";
  private String documentTitle = "";
  private String mimeType = "";
  
  /**
   * The document fields stay empty until loadFrom calls readFields on the given dataset.
   */
  public EncapsulatedDocRecord(DicomObject file, DicomTree inFileSet, SequenceItem dataset)
  {
    super(file, inFileSet, dataset);
    setRecordType("ENCAP DOC");
    this.readOnly = true;
  }

  /**
   * Builds a record with no dataset, as fromXml does; path and UIDs start empty.
   */
  public EncapsulatedDocRecord(String instanceNumber, DicomTree inFileSet) 
  {
    super("ENCAP DOC", "", "", "", inFileSet);
    this.instanceNumber = instanceNumber;
    this.readOnly = true;
  }

  @Override
  public void copyFrom(DicomRecord rec) 
  {
    // Base fields are always copied; the document fields only when rec is also an
    // EncapsulatedDocRecord, through the setters.
    super.copyFrom(rec);
    if (!(rec instanceof EncapsulatedDocRecord)) return;
    EncapsulatedDocRecord src = (EncapsulatedDocRecord)rec;
    setInstanceNumber(src.instanceNumber);
    setContentDate(src.contentDate);
    setContentTime(src.contentTime);
    setDocumentTitle(src.documentTitle);
    setMimeType(src.mimeType);
  }

  /**
   * Reads the same five elements as readFields but from a full object instead of a directory item;
   * an absent element leaves its field unchanged, and the instance-number element is cast to
   * IntegerStringValue.
   */
  public void loadFromObject(DicomObject srcObj)
  {
    DicomElement elem = (DicomElement)srcObj.getElement("0008,0023");
    if (elem != null) contentDate = elem.getValue();
    elem = (DicomElement)srcObj.getElement("0008,0033");
    if (elem != null) contentTime = elem.getValue();
    elem = (DicomElement)srcObj.getElement("0020,0013");
    if (elem != null) instanceNumber = ((IntegerStringValue)elem).getValue();
    elem = (DicomElement)srcObj.getElement("0042,0010");
    if (elem != null) documentTitle = elem.getValue();
    elem = (DicomElement)srcObj.getElement("0042,0012");
    if (elem != null) mimeType = elem.getValue();
  }

  @Override
  public void readFields() 
  {
    DicomElement elem = (DicomElement)dataset.findElement("0008,0023");
    if (elem != null) contentDate = elem.getValue();
    elem = (DicomElement)dataset.findElement("0008,0033");
    if (elem != null) contentTime = elem.getValue();
    elem = (DicomElement)dataset.findElement("0020,0013");
    if (elem != null) instanceNumber = ((IntegerStringValue)elem).getValue();
    elem = (DicomElement)dataset.findElement("0042,0010");
    if (elem != null) documentTitle = elem.getValue();
    elem = (DicomElement)dataset.findElement("0042,0012");
    if (elem != null) mimeType = elem.getValue();
  }  
  
  @Override
  public long writeRecord(int syntax, long newOffset) 
  {
    // Replaces dataset with a new item on every call, filled from the current fields in a fixed
    // order: the common directory elements, then the character set, then the document elements.
    // startOffset equals newOffset, so the return value is the new item's total length.
    long startOffset = newOffset;
    dataset = new SequenceItem();
    dataset.setSyntax(syntax);
    UnsignedLongElement offsetElem = new UnsignedLongElement(); 
    long values[] = new long[1];
    values[0] = offset;
    offsetElem.setByteOrder(syntax);
    offsetElem.setTag("0004,1400");
    offsetElem.setValues(values);
    UnsignedShortElement inUseElem = new UnsignedShortElement();
    int inUseValues[] = new int[1];
    if (inUse) 
    {
	  inUseValues[0] = 0xFFFF;
    }
    else
    {
	  inUseValues[0] = 0;
    }
    inUseElem.setTag("0004,1410");
    inUseElem.setByteOrder(syntax);
    inUseElem.setValues(inUseValues);
    UnsignedLongElement childElem = new UnsignedLongElement(); 
    long childValues[] = new long[1];
    childValues[0] = childOffset;
    childElem.setTag("0004,1420");
    childElem.setByteOrder(syntax);
    childElem.setValues(childValues);
    CodeStringValue csElem = new CodeStringValue();
    csElem.setTag("0004,1430");
    csElem.setByteOrder(syntax);
    csElem.setValueString(recordType);
    CodeStringValue cssElem = new CodeStringValue();
    cssElem.setTag("0004,1500");
    cssElem.setByteOrder(syntax);
    // Paths under the file set label are stored relative with backslashes: label root/dicom and
    // filePath root/dicom/A/B give \A\B, and stripping the leading backslash leaves A\B. Any other
    // path is written as stored.
    String relPath = filePath;
    if (fileSet != null)
    {
    	String rootPath = fileSet.getLabel();
    	if (rootPath.length() > 0 && filePath.startsWith(rootPath))
    	{
	  relPath = relPath.substring(rootPath.length()).replace('/', '\\');
	  while (relPath.startsWith("\\"))
	  {
	      relPath = relPath.substring(1);
	  }
    	}
    }
    cssElem.setValueString(relPath);
    UidElement uElem = new UidElement();
    uElem.setTag("0004,1510");
    uElem.setByteOrder(syntax);
    uElem.setValueString(sopClassUid);
    UidElement uElem2 = new UidElement();
    uElem2.setTag("0004,1511");
    uElem2.setByteOrder(syntax);
    uElem2.setValueString(sopInstanceUid);
    UidElement uElem3 = new UidElement();
    uElem3.setTag("0004,1512");
    uElem3.setByteOrder(syntax);
    uElem3.setValueString(transferSyntaxUid);

    dataset.addElement(offsetElem); 
    dataset.addElement(inUseElem);
    dataset.addElement(childElem); 
    dataset.addElement(csElem);
    dataset.addElement(cssElem);
    dataset.addElement(uElem);
    dataset.addElement(uElem2);
    dataset.addElement(uElem3);

    CodeStringValue charSetElem = new CodeStringValue();
    charSetElem.setTag("0008,0005");
    charSetElem.setByteOrder(syntax);
    charSetElem.setValueString(characterSet);
    dataset.addElement(charSetElem);

    DateValue cdElem = new DateValue();
    cdElem.setTag("0008,0023");
    cdElem.setByteOrder(syntax);
    cdElem.setValueString(contentDate);

    TimeElement ctElem = new TimeElement();
    ctElem.setTag("0008,0033");
    ctElem.setByteOrder(syntax);
    ctElem.setValueString(contentTime);

    IntegerStringValue instNumElem = new IntegerStringValue();
    instNumElem.setTag("0020,0013");
    instNumElem.setByteOrder(syntax);
    instNumElem.setValueString(instanceNumber);

    SequenceElement seqElem = new SequenceElement();
    seqElem.setTag("0040,A043");
    seqElem.setByteOrder(syntax);
    // The sequence element is added empty, with value length 0.
    seqElem.setValueLength(0L);

    ShortTextElement titleElem = new ShortTextElement();
    titleElem.setTag("0042,0010");
    // Only title and MIME type are given the record's character set for encoding.
    titleElem.setSpecificCharset(characterSet);
    titleElem.setByteOrder(syntax);
    titleElem.setValueString(documentTitle);

    LongStringValue mimeElem = new LongStringValue();
    mimeElem.setTag("0042,0012");
    mimeElem.setSpecificCharset(characterSet);
    mimeElem.setByteOrder(syntax);
    mimeElem.setValueString(mimeType);

    dataset.addElement(cdElem);
    dataset.addElement(ctElem);
    dataset.addElement(instNumElem);
    dataset.addElement((DicomElement)seqElem);
    dataset.addElement(titleElem);
    dataset.addElement(mimeElem);

    if (fileSet != null) 
    {
	  // Without a file set the item is built but only kept in dataset.
	  fileSet.addDirectoryRecord(dataset);
    }
    return startOffset + dataset.getTotalLength() - newOffset; 
  }

  @Override
  public int compareTo(Object obj) 
  {
    // Orders by instance number as integers when both are non-empty, so 9 comes before 10 where a
    // string compare would put 10 first. An empty number sorts before a non-empty one, and ties,
    // including unparseable numbers that count as 0, fall back to SOP instance UID order. Any
    // other record type makes this one sort first.
    if (!(obj instanceof EncapsulatedDocRecord)) return -1;
    if (equals(obj)) return 0;
    EncapsulatedDocRecord rec = (EncapsulatedDocRecord)obj;
    int result = 0;
    String instNum1 = instanceNumber.trim();
    String instNum2 = rec.getInstanceNumber().trim();
    if (instNum1.length() > 0 && instNum2.length() > 0) 
    {
      int val1 = 0;
      try { val1 = Integer.parseInt(instNum1); }
      catch (Exception ex) { result = 0; }
      int val2 = 0;
      try { val2 = Integer.parseInt(instNum2); }
      catch (Exception ex) { result = 0; }
      if (val1 > val2) result = 1;
      else if (val1 < val2) result = -1;
    }
    else if (instNum1.length() == 0 && instNum2.length() > 0) result = -1;
    else if (instNum2.length() == 0 && instNum1.length() > 0) result = 1;
    
    if (result == 0) result = sopInstanceUid.compareTo(rec.getSopInstanceUid());
    return result;
  }

  @Override
  public boolean equals(Object obj) 
  {
    // Equal when instance number and SOP instance UID, joined with a dot, match; hashCode uses the
    // UID alone.
    if (!(obj instanceof EncapsulatedDocRecord)) return false;
    EncapsulatedDocRecord rec = (EncapsulatedDocRecord)obj;
    boolean objEqual = (instanceNumber+"."+sopInstanceUid).equals(rec.instanceNumber+"."+rec.sopInstanceUid);
    return objEqual;
  }

  @Override
  public int hashCode() 
  {
    return sopInstanceUid.hashCode();
  }

  @Override
  public String toString() 
  {
    // Hidden records print as ... without their number.
    if (isHidden())
    {
      return "...";
    }
    StringBuilder str = new StringBuilder();
    str.append("Encapsultated Document Record number: ");
    str.append(instanceNumber);
    return str.toString();
  }

  public String getInstanceNumber()
  {
    return instanceNumber;
  }

  public String getDocumentTitle()
  {
    return documentTitle;
  }

  public void setMimeType(String mimeType)
  {
    // Each setter leaves the field alone when the value is unchanged under
    // ObjectUtil.equalsNullSafe.
    if (!ObjectUtil.equalsNullSafe(this.mimeType, mimeType)) {
      this.mimeType = mimeType;
      fireChanged(this);
    }
  }

  public void setInstanceNumber(String num)
  {
    if (!ObjectUtil.equalsNullSafe(instanceNumber, num)) {
      instanceNumber = num;
      fireChanged(this);
    }
  }

  public void setDocumentTitle(String title)
  {
    if (!ObjectUtil.equalsNullSafe(documentTitle, title)) {
      documentTitle = title;
      fireChanged(this);
    }
  }

  public void setContentDate(String date)
  {
    if (!ObjectUtil.equalsNullSafe(contentDate, date)) {
      contentDate = date;
      fireChanged(this);
    }
  }

  public void setContentTime(String time)
  {
    if (!ObjectUtil.equalsNullSafe(contentTime, time)) {
      contentTime = time;
    }
  }

  @Override
  public void readXml(Node node)
  {
    // Reads the base XML fields first, then instance number and content date and time; title and
    // MIME type are not read from XML.
    super.readXml(node);
    String instanceNumber = XmlUtils.getChildText(node, "InstanceNumber", "");
    String contentDate = XmlUtils.getChildText(node, "ContentDate", "");
    String contentTime = XmlUtils.getChildText(node, "ContentTime", "");
    this.setInstanceNumber(instanceNumber);
    this.setContentDate(contentDate);
    this.setContentTime(contentTime);
  }

  @Override
  public void writeXml(Document domDoc, Element root)
  {
    // Writes, after the base fields, the same three extra fields that readXml reads.
    super.writeXml(domDoc, root);
    XmlUtils.appendTextElement(domDoc, root, "InstanceNumber", instanceNumber);
    XmlUtils.appendTextElement(domDoc, root, "ContentDate", contentDate);
    XmlUtils.appendTextElement(domDoc, root, "ContentTime", contentTime);
  }
}
