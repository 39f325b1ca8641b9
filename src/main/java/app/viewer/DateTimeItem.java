package app.viewer;

/**
 * A node in the tree - a DICOM Structured Report (SR) document. A <code>DateTimeItem</code> object
 * holds a datetime value.
 * <p>
 * This item is created when the Value Type attribute is DATETIME.
 *
 * @see ContentItem
 * @see DateItem
 */
public class DateTimeItem extends ContentItem {

  /** The date and time value - Date Time (0040,A120). */
  protected String dateTimeValue = "";


  /**
   * Decodes the DICOM data set and loads the attributes and sequences into fields of this class.
   * @param dataset   the DICOM data set of an image.
   * @param seqItem   the DICOM sequence item with this entry.
   */
  @Override
  public void load(DicomObject dataset, SequenceItem seqItem) {
    super.load(dataset, seqItem);

    DicomElement elem = seqItem.findElement("0040,A120");     // Date Time
    // A missing Date Time element leaves dateTimeValue as "".
    if (elem != null) dateTimeValue = elem.getValue();
  }

  /**
   * Stores the common content item attributes and the datetime value in the specified sequence
   * item of the data set.
   * @param seqItem         the sequence item of the data set to write the attributes to.
   * @param syntax          the byte order of this item.
   * @param dataset         the report data set to write.
   * @param specificCharset local specific character set.
   */
  @Override
  public void store(SequenceItem seqItem, int syntax, DicomObject dataset, String specificCharset) {
    super.store(seqItem, syntax, dataset, specificCharset);
    DicomElement elem = new DateTimeValue();
    elem.setTag("0040,A120");  // Date Time
    elem.setByteOrder(syntax);
    elem.setValueString(dateTimeValue);
    seqItem.addElement(elem);
  }

  /**
   * Returns the datetime value of this item - the data of Date Time (0040,A120).
   * @return  the datetime value of this item.
   */
  public String getDateTimeValue() {
    return dateTimeValue;
  }

  /**
   * Visits this object to format the node data in a user-friendly form.
   * @param visitor   formats the data in text form.
   * @param buffer    accumulates the resulting text.
   * @param depth     the depth of the tree.
   * @param userObj   a collaboration object.
   */
  @Override
  public void format(ReportVisitor visitor, StringBuffer buffer, int depth, Object userObj) {
    // Formatting goes through visitText, not through a visitor method specific to datetimes.
    if (visitor != null)
      visitor.visitText(this, buffer, depth, userObj);
  }
}
