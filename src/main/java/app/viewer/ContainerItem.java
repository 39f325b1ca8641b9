package app.viewer;

/**
 * Container of items. This item is created when the Value Type attribute is CONTAINER.
 *
 * @see ContentItem
 *
 */
public class ContainerItem extends ContentItem {

  // Continuity of Content (0040,A050): whether the sequential rendering of the children
  // of a container is separate or continuous; "SEPARATE" by default.
  protected String continuity = "SEPARATE";


  /**
   * Decodes the DICOM data set and loads the attributes and
   * sequences into fields of this class.
   * @param dataset   the DICOM data set of an image.
   * @param seqItem   the DICOM sequence item with this entry.
   */
  @Override
  public void load(DicomObject dataset, SequenceItem seqItem) {
    super.load(dataset, seqItem);

    DicomElement elem = seqItem.findElement("0040,A050");      // Continuity Of Content
    // A missing element leaves the default "SEPARATE".
    if (elem != null) continuity = elem.getValue();
  }

  /**
   * Stores the attributes of this <code>ContainerItem</code> in the specified sequence item of the
   * data set.
   * @param seqItem         the sequence item of the data set to write the attributes to.
   * @param syntax          the byte order of this item.
   * @param dataset         the report data set to write.
   * @param specificCharset local specific character set.
   */
  @Override
  public void store(SequenceItem seqItem, int syntax, DicomObject dataset, String specificCharset) {
    super.store(seqItem, syntax, dataset, specificCharset);

    //
    // Copy the attributes to DICOM data set.
    //
    CodeStringValue elem = new CodeStringValue();             // Continuity of Content
    // Written after the common attributes and Content Sequence that super.store adds.
    elem.setTag("0040,A050");
    elem.setByteOrder(syntax);
    elem.setValueString(continuity);
    seqItem.addElement(elem);
  }

  /**
   * Sets the continuity of content attribute - specifies whether the sequential rendering of
   * the children of a container is separate or continuous.
   *
   * @param continuity the value of the Continuity of Content to set.
   */
  public void setContinuity(String continuity) {
    this.continuity = continuity;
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
      visitor.visitContainer(this, buffer, depth, userObj);
  }
}
