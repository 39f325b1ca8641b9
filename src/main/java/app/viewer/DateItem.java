package app.viewer;

/**
 * A node in the tree - a DICOM Structured Report (SR) document. A <code>DateItem</code> object
 * holds a date value. This item is created when the Value Type attribute is DATE.
 *
 * @see ContentItem
 * @see DateTimeItem
 * @see TimeContentItem
 */
public class DateItem extends ContentItem {

  /** The date value - Date (0040,A121). */
  protected String dateValue = "";


  /**
   * Decodes the DICOM data set and loads the attributes and sequences into fields of this class.
   * @param dataset   the DICOM data set of an image.
   * @param seqItem   the DICOM sequence item with this entry.
   */
  @Override
  public void load(DicomObject dataset, SequenceItem seqItem) {
    super.load(dataset, seqItem);

    DicomElement elem = seqItem.findElement("0040,A121");  // Date
    // A missing Date element leaves dateValue as "".
    if (elem != null) dateValue = elem.getValue();
  }

  /**
   * Stores the common content item attributes and the date value in the specified sequence item
   * of the data set.
   * @param seqItem         the sequence item of the data set to write the attributes to.
   * @param syntax          the byte order of this item.
   * @param dataset         the report data set to write.
   * @param specificCharset local specific character set.
   */
  @Override
  public void store(SequenceItem seqItem, int syntax, DicomObject dataset, String specificCharset) {
    super.store(seqItem, syntax, dataset, specificCharset);
    DicomElement elem = new DateValue();
    elem.setTag("0040,A121");  // Date
    elem.setByteOrder(syntax);
    elem.setValueString(dateValue);
    seqItem.addElement(elem);
  }

  /**
   * Returns the date value of this item - the data of Date (0040,A121).
   * @return the date value of this item.
   */
  public String getDateValue() {
    return dateValue;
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
    if (visitor != null)
      visitor.visitDate(this, buffer, depth, userObj);
  }
}
