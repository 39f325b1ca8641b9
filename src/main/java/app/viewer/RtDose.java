/*
 * Represents an RT dose entry of a DICOM directory, carrying an instance number and a dose
 * summation type. Values come either from a source DicomObject through loadFrom or from the
 * record's own directory dataset through readFields. writeRecord rebuilds that dataset from the
 * common directory header elements, the character set and these two attributes, and hands it to
 * the file set when one is attached. Setters fire change events only on real changes, and records
 * are ordered by numeric instance number with the SOP instance UID as tie-breaker.
 */
package app.viewer;

/**
 * This class defines a DICOM RT Dose storage directory record.
 *
 */
public class RtDose
  extends DicomRecord {

  /**
   * Raw string from the element; parsed as an integer only inside compareTo.
   */
  private String instanceNumber = "";
  private String doseSummationType = "";

  /**
   * Constructor.
   */
  public RtDose(DicomObject dcm, DicomTree tree, SequenceItem item) {
    // Wraps an existing directory item and then fixes its record type.
    super(dcm, tree, item);
    setRecordType("RT DOSE");
    readOnly = true;
  }

  /**
   * Builds a record from an instance number alone; the dose summation type stays empty until
   * loaded or copied.
   */
  public RtDose(String instanceNumber, DicomTree tree) {
    super("RT DOSE", "", "", "", tree);
    this.instanceNumber = instanceNumber;
    readOnly = true;
  }

  @Override
  public void copyFrom(DicomRecord record) {
    // Base fields are always copied; the two dose fields only when the source is also an RtDose,
    // each through its setter so a change fires an event.
    super.copyFrom(record);
    if (!(record instanceof RtDose)) {
      return;
    }
    RtDose other = (RtDose) record;
    setInstanceNumber(other.instanceNumber);
    setDoseSummationType(other.doseSummationType);
  }

  /**
   * Reads from a full DICOM object; an absent tag keeps the current value rather than clearing it.
   */
  public void loadFrom(DicomObject dcm) {
    DicomElement elem;

    elem = dcm.getElement("0020,0013"); // instance number
    if (elem != null) {
      // The element under this tag must be an IntegerStringValue, or the cast throws
      // ClassCastException.
      instanceNumber = ( (IntegerStringValue) elem).getValue();
    }
    elem = dcm.getElement("3004,000A"); // dose summation type
    if (elem != null) {
      doseSummationType = elem.getValue();
    }
  }

  @Override
  public void readFields() {
    DicomElement elem;

    elem = dataset.findElement("0020,0013"); // instance number
    if (elem != null) {
      instanceNumber = ( (IntegerStringValue) elem).getValue();
    }
    elem = dataset.findElement("3004,000A"); // dose summation type
    if (elem != null) {
      doseSummationType = elem.getValue();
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
    IntegerStringValue isElem = null;
    UidElement uiElem = null;
    UidElement instanceUidElem = null;
    UidElement syntaxUidElem = null;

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
    // The in-use flag is 0xFFFF for an active record and 0 otherwise.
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
    // When the path begins with a non-empty file-set label, that prefix is removed, slashes become
    // backslashes and leading backslashes are trimmed, e.g. "/cd" and "/cd/RT/D1" give "RT\D1".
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

    // The header elements are added in this order before any dose-specific attribute.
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

    // csElem is reused for the dose summation type; the elements it held earlier were already
    // added to the dataset.
    csElem = new CodeStringValue();
    csElem.setTag("3004,000A");
    csElem.setByteOrder(syntax);
    csElem.setValueString(doseSummationType);

    dataset.addElement(isElem);
    dataset.addElement(csElem);

    // With no file set the dataset is still built and sized, but it is not registered.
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

    if (!(obj instanceof RtDose)) {
      return -1;
    }
    if (equals(obj)) {
      return 0;
    }
    RtDose other = (RtDose) obj;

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
    if (!(obj instanceof RtDose)) {
      return false;
    }
    RtDose other = (RtDose) obj;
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
    if (isHidden()) {
      return "...";
    }
    return "RT Dose number: " + instanceNumber;
  }

  public String getInstanceNumber() {
    return instanceNumber;
  }

  /**
   * Assigns and fires a change event only when the value differs under a null-safe comparison;
   * setDoseSummationType below works the same way.
   */
  public void setInstanceNumber(String instanceNumber) {
    if (!ObjectUtil.equalsNullSafe(this.instanceNumber, instanceNumber)) {
      this.instanceNumber = instanceNumber;
      fireChanged(this);
    }
  }

  public void setDoseSummationType(String doseSummationType) {
    if (!ObjectUtil.equalsNullSafe(this.doseSummationType, doseSummationType)) {
      this.doseSummationType = doseSummationType;
      fireChanged(this);
    }
  }

  @Override
  public void readXml(org.w3c.dom.Node node) {
    super.readXml(node);
    setInstanceNumber(XmlUtils.getChildText(node, "InstanceNumber", ""));
  }

  @Override
  public void writeXml(org.w3c.dom.Document doc, org.w3c.dom.Element node) {
    super.writeXml(doc, node);
    XmlUtils.appendTextElement(doc, node, "InstanceNumber", instanceNumber);
  }

}
