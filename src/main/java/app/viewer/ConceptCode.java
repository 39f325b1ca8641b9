package app.viewer;

/**
 * A coded entry in a DICOM Structured Report (SR) document: code value, coding scheme
 * designator, coding scheme version and code meaning.
 */
public class ConceptCode {

  /** Code value - tag (0008,0100). */
  private String codeValue = "";

  /** Coding scheme designator - tag (0008,0102). */
  private String codingScheme = "";

  /** Coding scheme version - tag (0008,0103). */
  private String schemeVersion = "";

  /** Code meaning - tag (0008,0104). */
  private String meaning = "";

  /**
   * Decodes the DICOM sequence item and loads the attributes into fields of this class.
   * @param seqElem   the DICOM sequence item with coded entry attributes.
   */
  public void load(SequenceItem seqElem) {
    // Each attribute that is missing from the item leaves the current field value unchanged.
    DicomElement elem = null;

    //
    // Load the attributes from DICOM header.
    //
    elem = seqElem.findElement("0008,0100");
    if (elem != null) codeValue = elem.getValue();

    elem = seqElem.findElement("0008,0102");
    if (elem != null) codingScheme = elem.getValue();

    elem = seqElem.findElement("0008,0103");
    if (elem != null) schemeVersion = elem.getValue();

    elem = seqElem.findElement("0008,0104");
    if (elem != null) meaning = elem.getValue();
  }

  /**
   * Stores the attributes of this <code>ConceptCode</code> in the specified sequence item of the
   * data set. The coding scheme version is written only if it is not empty.
   * @param seqElem         the sequence item of the data set to write the attributes to.
   * @param byteOrder       the byte order of this item.
   * @param specificCharset local specific character set.
   */
  public void store(SequenceItem seqElem, int byteOrder, String specificCharset) {
    // These local names shadow the fields, so the stored values are read through this.
    ShortStringElement codeValue = new ShortStringElement();
    codeValue.setTag("0008,0100");
    codeValue.setSpecificCharset(specificCharset);
    codeValue.setByteOrder(byteOrder);
    codeValue.setValueString(this.codeValue);

    ShortStringElement codingScheme = new ShortStringElement();
    codingScheme.setTag("0008,0102");
    codingScheme.setSpecificCharset(specificCharset);
    codingScheme.setByteOrder(byteOrder);
    codingScheme.setValueString(this.codingScheme);

    ShortStringElement schemeVersion = null;
    // The version is written only when non-empty. Value, scheme and meaning are always written,
    // even when they are "".
    if (this.schemeVersion.length() > 0) {
      schemeVersion = new ShortStringElement();
      schemeVersion.setTag("0008,0103");
      schemeVersion.setSpecificCharset(specificCharset);
      schemeVersion.setByteOrder(byteOrder);
      schemeVersion.setValueString(this.schemeVersion);
    }

    LongStringValue meaning = new LongStringValue();
    meaning.setTag("0008,0104");
    meaning.setSpecificCharset(specificCharset);
    meaning.setByteOrder(byteOrder);
    meaning.setValueString(this.meaning);

    // Elements are added in ascending tag order: 0100, 0102, the optional 0103, then 0104.
    seqElem.addElement(codeValue);
    seqElem.addElement(codingScheme);
    if (schemeVersion != null) seqElem.addElement(schemeVersion);
    seqElem.addElement(meaning);
  }

  /** Returns the code value (tag (0008,0100)).
   * @return  the code value.
   */
  public String getCodeValue() {
    return codeValue;
  }

  /** Returns the coding scheme designator - identifies the coding scheme: SNOMED, for instance.
   * @return  the coding scheme designator.
   */
  public String getCodingScheme() {
    return codingScheme;
  }

  /** Returns the code meaning - text meaning of the Code Value.
   * @return  the code meaning.
   */
  public String getMeaning() {
    return meaning;
  }

  /** Sets the code value.
   * @param codeValue   the code value - see tag (0008,0100).
   */
  public void setCodeValue(String codeValue) {
    this.codeValue = codeValue;
  }

  /** Sets the coding scheme designator - identifies the coding scheme: SNOMED, for instance.
   * @param codingScheme  the coding scheme designator - see tag (0008,0102).
   */
  public void setCodingScheme(String codingScheme) {
    this.codingScheme = codingScheme;
  }

  /** Sets the code meaning - text meaning of the Code Value.
   * @param meaning  the code meaning - see tag (0008,0104).
   */
  public void setMeaning(String meaning) {
    this.meaning = meaning;
  }
}
