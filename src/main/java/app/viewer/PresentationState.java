/*
 * Represents a presentation-state entry of a DICOM directory. It takes the instance number, label,
 * description, creator, creation date and time, and the referenced image sequence either from a
 * source DicomObject (loadFrom) or from the record's own directory dataset (readFields).
 * writeRecord rebuilds that dataset: first the common directory header (next offset, in-use flag,
 * child offset, record type, file path, three UIDs), then the character set and these
 * type-specific attributes, and registers it with the file set when one is attached. Setters
 * notify listeners only on a real change, and compareTo orders records by numeric instance number,
 * then by SOP instance UID.
 */
package app.viewer;

import java.util.Vector;

/**
 * This class defines a DICOM Presentation State Storage directory record.
 *
 */
public class PresentationState
  extends DicomRecord {

  /**
   * Kept as the raw string from the element; compareTo parses it only when ordering records.
   */
  private String instanceNumber = "";
  private String contentLabel = "";
  private String contentDescription = "";
  private String creatorName = "";
  private String creationDate = "";
  private String creationTime = "";
  /**
   * Holds ReferencedSeries objects built from the items of tag 0008,1115; writeRecord turns each
   * one back into a sequence item.
   */
  private Vector referencedImages = new Vector();

  /**
   * Constructor.
   */
  public PresentationState(DicomObject dcm, DicomTree tree, SequenceItem item) {
    // Wraps an existing directory item; the record type is set after the base constructor has run.
    super(dcm, tree, item);
    setRecordType("PRESENTATION");
    readOnly = true;
  }

  /**
   * Builds a record from just an instance number; every other field stays an empty string until
   * loaded or copied.
   */
  public PresentationState(String instanceNumber, DicomTree tree) {
    super("PRESENTATION", "", "", "", tree);
    this.instanceNumber = instanceNumber;
    readOnly = true;
  }

  @Override
  public void copyFrom(DicomRecord record) {
    // Base fields are copied first; when the source is another record type, only those are taken.
    super.copyFrom(record);
    if (!(record instanceof PresentationState)) {
      return;
    }
    PresentationState other = (PresentationState) record;
    // Going through the setters means each field that actually differs fires its own change event,
    // so one copy can notify listeners several times.
    setInstanceNumber(other.instanceNumber);
    setContentLabel(other.contentLabel);
    setContentDescription(other.contentDescription);
    setCreatorName(other.creatorName);
    setCreationDate(other.creationDate);
    setCreationTime(other.creationTime);
  }

  /**
   * Reads from a full DICOM object through getElement; a tag that is absent leaves the current
   * value, so untouched fields keep their empty-string defaults.
   */
  public void loadFrom(DicomObject dcm) {
    DicomElement elem;
    SequenceElement sq;
    SequenceItem item;
    ReferencedSeries refSeries;
    Vector items;

    elem = dcm.getElement("0020,0013"); // instance number
    if (elem != null) {
      // The cast requires an IntegerStringValue under this tag; any other element type throws
      // ClassCastException.
      instanceNumber = ( (IntegerStringValue) elem).getValue();
    }
    elem = dcm.getElement("0070,0080"); // presentation label
    if (elem != null) {
      contentLabel = elem.getValue();
    }
    elem = dcm.getElement("0070,0081"); // presentation description
    if (elem != null) {
      contentDescription = elem.getValue();
    }
    elem = dcm.getElement("0070,0082"); // presentation creation date
    if (elem != null) {
      creationDate = elem.getValue();
    }
    elem = dcm.getElement("0070,0083"); // presentation creation time
    if (elem != null) {
      creationTime = elem.getValue();
    }
    elem = dcm.getElement("0070,0084"); // presentation creator name
    if (elem != null) {
      creatorName = elem.getValue();
    }

    // find referenced image sequence
    sq = (SequenceElement) dcm.getElement("0008,1115");
    if (sq != null) {
      items = sq.getItems();
      for (int i = 0; i < items.size(); i++) {
        item = (SequenceItem) items.elementAt(i);
        if (item != null) {
          refSeries = new ReferencedSeries(null);
          refSeries.readFrom(item);
          referencedImages.addElement(refSeries);
        }
      }
    }
  }

  @Override
  public void readFields() {
    DicomElement elem;
    SequenceElement sq;
    SequenceItem item;
    ReferencedSeries refSeries;
    Vector items;

    elem = dataset.findElement("0020,0013"); // instance number
    if (elem != null) {
      instanceNumber = ( (IntegerStringValue) elem).getValue();
    }
    elem = dataset.findElement("0070,0080"); // presentation label
    if (elem != null) {
      contentLabel = elem.getValue();
    }
    elem = dataset.findElement("0070,0081"); // presentation description
    if (elem != null) {
      contentDescription = elem.getValue();
    }
    elem = dataset.findElement("0070,0082"); // presentation creation date
    if (elem != null) {
      creationDate = elem.getValue();
    }
    elem = dataset.findElement("0070,0083"); // presentation creation time
    if (elem != null) {
      creationTime = elem.getValue();
    }
    elem = dataset.findElement("0070,0084"); // presentation creator name
    if (elem != null) {
      creatorName = elem.getValue();
    }

    // find referenced image sequence
    sq = (SequenceElement) dataset.findElement("0008,1115");
    if (sq != null) {
      items = sq.getItems();
      for (int i = 0; i < items.size(); i++) {
        item = (SequenceItem) items.elementAt(i);
        if (item != null) {
          refSeries = new ReferencedSeries(null);
          refSeries.readFrom(item);
          referencedImages.addElement(refSeries);
        }
      }
    }
  }

  @Override
  public long writeRecord(int syntax, long curPos) {
    long pos = curPos;
    UnsignedLongElement ulElem = null;
    UnsignedShortElement usElem = null;
    UnsignedLongElement childElem = null;
    CodeStringValue csElem = null;
    CodeStringValue pathElem = null;
    PersonNameValue pnElem = null;
    IntegerStringValue isElem = null;
    LongStringValue lsElem = null;
    DateValue dElem = null;
    TimeElement tElem = null;
    UidElement uiElem = null;
    UidElement instanceUidElem = null;
    UidElement syntaxUidElem = null;
    SequenceElement sq = null;
    SequenceItem item = null;
    ReferencedSeries refSeries = null;

    dataset = new SequenceItem();
    dataset.setSyntax(syntax);

    // offset of next item
    ulElem = new UnsignedLongElement();
    long[] vals = new long[1];
    vals[0] = offset;
    ulElem.setByteOrder(syntax);
    ulElem.setTag("0004,1400");
    ulElem.setValues(vals);

    // in-use flag
    usElem = new UnsignedShortElement();
    int[] vals2 = new int[1];
    // The in-use flag is written as 0xFFFF for an active record and 0 otherwise.
    if (inUse) {
      vals2[0] = 0xFFFF;
    }
    else {
      vals2[0] = 0;
    }
    usElem.setTag("0004,1410");
    usElem.setByteOrder(syntax);
    usElem.setValues(vals2);

    // offset of first child
    childElem = new UnsignedLongElement();
    long[] vals3 = new long[1];
    vals3[0] = childOffset;
    childElem.setTag("0004,1420");
    childElem.setByteOrder(syntax);
    childElem.setValues(vals3);

    // record type
    csElem = new CodeStringValue();
    csElem.setTag("0004,1430");
    csElem.setByteOrder(syntax);
    csElem.setValueString(recordType);

    // referenced file path
    pathElem = new CodeStringValue();
    pathElem.setTag("0004,1500");
    pathElem.setByteOrder(syntax);
    // A path under the file set's label is made relative: the prefix is cut, forward slashes
    // become backslashes and leading backslashes are dropped. Example: label "/media/cd" and path
    // "/media/cd/DICOM/IM1" give "/DICOM/IM1", then "\DICOM\IM1", then "DICOM\IM1". An empty
    // label, or a path outside it, is written unchanged.
    String filePath = this.filePath;
    if (fileSet != null) {
      String relativePathBase = fileSet.getLabel();
      if (relativePathBase.length() > 0 &&
          filePath.startsWith(relativePathBase)) {
        filePath = filePath.substring(relativePathBase.length()).replace('/',
          '\\');
        while (filePath.startsWith("\\")) {
          filePath = filePath.substring(1);
        }
      }
    }
    pathElem.setValueString(filePath);

    // referenced SOP class UID
    uiElem = new UidElement();
    uiElem.setTag("0004,1510");
    uiElem.setByteOrder(syntax);
    uiElem.setValueString(sopClassUid);

    // referenced SOP instance UID
    instanceUidElem = new UidElement();
    instanceUidElem.setTag("0004,1511");
    instanceUidElem.setByteOrder(syntax);
    instanceUidElem.setValueString(sopInstanceUid);

    // referenced transfer syntax UID
    syntaxUidElem = new UidElement();
    syntaxUidElem.setTag("0004,1512");
    syntaxUidElem.setByteOrder(syntax);
    syntaxUidElem.setValueString(transferSyntaxUid);

    // The header elements go in first, with offset and childOffset taken as they stand in the
    // fields at this moment.
    dataset.addElement(ulElem);
    dataset.addElement(usElem);
    dataset.addElement(childElem);
    dataset.addElement(csElem);
    dataset.addElement(pathElem);
    dataset.addElement(uiElem);
    dataset.addElement(instanceUidElem);
    dataset.addElement(syntaxUidElem);

    csElem = new CodeStringValue();
    csElem.setTag("0008,0005");
    csElem.setByteOrder(syntax);
    csElem.setValueString(characterSet);
    dataset.addElement(csElem);

    isElem = new IntegerStringValue();
    isElem.setTag("0020,0013");
    isElem.setByteOrder(syntax);
    isElem.setValueString(instanceNumber);

    // csElem is reused for the label; the record-type and character-set elements it held before
    // were already added, so reassigning it loses neither.
    csElem = new CodeStringValue();
    csElem.setTag("0070,0080");
    csElem.setByteOrder(syntax);
    csElem.setValueString(contentLabel);

    lsElem = new LongStringValue();
    lsElem.setTag("0070,0081");
    lsElem.setByteOrder(syntax);
    lsElem.setValueString(contentDescription);

    dElem = new DateValue();
    dElem.setTag("0070,0082");
    dElem.setByteOrder(syntax);
    dElem.setValueString(creationDate);

    tElem = new TimeElement();
    tElem.setTag("0070,0083");
    tElem.setByteOrder(syntax);
    tElem.setValueString(creationTime);

    pnElem = new PersonNameValue();
    pnElem.setTag("0070,0084");
    pnElem.setByteOrder(syntax);
    pnElem.setValueString(creatorName);

    // referenced image sequence attribute
    sq = new SequenceElement();
    sq.setTag("0008,1115");
    sq.setByteOrder(syntax);
    for (int i = 0; i < referencedImages.size(); i++) {
      refSeries = (ReferencedSeries) referencedImages.elementAt(i);
      if (refSeries != null) {
        item = new SequenceItem();
        refSeries.writeTo(item, syntax, null);
        sq.addItem(item);
      }
    }
    dataset.addElement((DicomElement) sq);

    // The instance number and the presentation attributes built above are only added here, after
    // the referenced image sequence.
    dataset.addElement(isElem);
    dataset.addElement(csElem);
    dataset.addElement(lsElem);
    dataset.addElement(dElem);
    dataset.addElement(tElem);
    dataset.addElement(pnElem);

    // Without a file set the dataset is still built and measured, but it is not registered
    // anywhere.
    if (fileSet != null) {
      fileSet.addDirectoryRecord(dataset);
    }
    return (pos + dataset.getTotalLength() - curPos);
  }

  @Override
  public int compareTo(Object obj) {
    int ret = 0;
    String s1 = "";
    String s2 = "";
    int v1 = 0;
    int v2 = 0;

    if (!(obj instanceof PresentationState)) {
      return -1;
    }
    if (equals(obj)) {
      return 0;
    }
    PresentationState other = (PresentationState) obj;

    s1 = instanceNumber.trim();
    s2 = other.getInstanceNumber().trim();
    if (s1.length() > 0 && s2.length() > 0) {
      try {
        v1 = Integer.parseInt(s1);
      }
      catch (Exception ex) {
        ret = 0;
      }
      try {
        v2 = Integer.parseInt(s2);
      }
      catch (Exception ex) {
        ret = 0;
      }
      if (v1 > v2) {
        ret = 1;
      }
      else if (v1 < v2) {
        ret = -1;
      }
    }
    else if (s1.length() == 0 && s2.length() > 0) {
      ret = -1;
    }
    else if (s2.length() == 0 && s1.length() > 0) {
      ret = 1;
    }
    if (ret == 0) {
      ret = sopInstanceUid.compareTo(other.getSopInstanceUid());
    }
    return ret;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof PresentationState)) {
      return false;
    }
    PresentationState other = (PresentationState) obj;
    String s1 = instanceNumber + "." + sopInstanceUid;
    String s2 = other.instanceNumber + "." + other.sopInstanceUid;
    return s1.equals(s2);
  }

  @Override
  public int hashCode() {
    return sopInstanceUid.hashCode();
  }

  @Override
  public String toString() {
    // Hidden records show as an ellipsis in place of their number.
    if (isHidden()) {
      return "...";
    }
    return "Presentation State number: " + instanceNumber;
  }

  public String getInstanceNumber() {
    return instanceNumber;
  }

  /**
   * Stores the value and fires a change event only when it differs under a null-safe comparison,
   * so setting the same value again stays silent; the other setters below follow the same rule.
   */
  public void setInstanceNumber(String instanceNumber) {
    if (!ObjectUtil.equalsNullSafe(this.instanceNumber, instanceNumber)) {
      this.instanceNumber = instanceNumber;
      fireChanged(this);
    }
  }

  public void setContentLabel(String contentLabel) {
    if (!ObjectUtil.equalsNullSafe(this.contentLabel, contentLabel)) {
      this.contentLabel = contentLabel;
      fireChanged(this);
    }
  }

  public void setContentDescription(String contentDescription) {
    if (!ObjectUtil.equalsNullSafe(this.contentDescription, contentDescription)) {
      this.contentDescription = contentDescription;
      fireChanged(this);
    }
  }

  public void setCreatorName(String creatorName) {
    if (!ObjectUtil.equalsNullSafe(this.creatorName, creatorName)) {
      this.creatorName = creatorName;
      fireChanged(this);
    }
  }

  public void setCreationDate(String creationDate) {
    if (!ObjectUtil.equalsNullSafe(this.creationDate, creationDate)) {
      this.creationDate = creationDate;
      fireChanged(this);
    }
  }

  public void setCreationTime(String creationTime) {
    if (!ObjectUtil.equalsNullSafe(this.creationTime, creationTime)) {
      this.creationTime = creationTime;
      fireChanged(this);
    }
  }

  @Override
  public void readXml(org.w3c.dom.Node node) {
    super.readXml(node);
  }

  @Override
  public void writeXml(org.w3c.dom.Document doc, org.w3c.dom.Element node) {
    // The instance number is appended as an InstanceNumber child after whatever the base class
    // writes.
    super.writeXml(doc, node);
    XmlUtils.appendTextElement(doc, node, "InstanceNumber", instanceNumber);
  }

}
