package app.viewer;

import java.util.Vector;

/**
 * A reference to a SOP instance. This class corresponds to a 'COMPOSITE' value type.
 *
 * @see ContentItem
 * @see ImageContentItem
 */
public class CompositeItem extends ContentItem {

  /** Referenced SOP class UID - (0008,1150) */
  protected String referencedSopClassUid = "";

  /** Referenced SOP instance UID - (0008,1155) */
  protected String referencedSopInstanceUid = "";

  /**
   * Decodes the DICOM data set and holds the attributes and sequences read from the data set.
   * @param dataset   the DICOM data set of an image.
   * @param seqItem   the DICOM sequence item with this item.
   */
  @Override
  public void load(DicomObject dataset, SequenceItem seqItem) {
    super.load(dataset, seqItem);
    // Only the first item of the Referenced SOP Sequence is read. Missing UIDs stay "".
    SequenceElement seqElem = (SequenceElement) seqItem.findElement("0008,1199");

    if (seqElem != null) {
      Vector items = seqElem.getItems();
      if (items.size() > 0) {
        SequenceItem item = (SequenceItem) items.elementAt(0);

        DicomElement pname = item.findElement("0008,1150");
        if (pname != null) referencedSopClassUid = pname.getValue();

        pname = item.findElement("0008,1155");
        if (pname != null) referencedSopInstanceUid = pname.getValue();
      }
    }
  }

  /**
   * Stores the attributes of this <code>CompositeItem</code> in the specified sequence item of the
   * data set.
   * @param seqItem         the sequence item of the data set to write the attributes to.
   * @param syntax          the byte order of this item.
   * @param dataset         the report data set to write.
   * @param specificCharset local specific character set.
   */
  @Override
  public void store(SequenceItem seqItem, int syntax, DicomObject dataset, String specificCharset) {
    super.store(seqItem, syntax, dataset, specificCharset);

    SequenceElement seqElem = new SequenceElement();    // Referenced SOP Sequence
    seqElem.setTag("0008,1199");
    seqElem.setByteOrder(syntax);
    seqItem.addElement(seqElem);

    SequenceItem item = null;
    // Exactly one item is always written, even when both UIDs are "".
    item = new SequenceItem(seqItem.getParent());
    // The item gets the same byte order as its elements.
    item.setSyntax(syntax);
    seqElem.addItem(item);

    UidElement elem = new UidElement();
    elem.setTag("0008,1150");
    elem.setByteOrder(syntax);
    elem.setValueString(referencedSopClassUid);
    item.addElement(elem);

    elem = new UidElement();
    elem.setTag("0008,1155");
    elem.setByteOrder(syntax);
    elem.setValueString(referencedSopInstanceUid);
    item.addElement(elem);
  }

  /**
   * Returns the SOP class UID of the referenced SOP instance.
   * @return   the SOP class UID of the referenced SOP instance.
   */
  public String getReferencedSopClassUid() {
    return referencedSopClassUid;
  }

  /**
   * Returns the SOP instance UID of the referenced SOP instance.
   * @return    the SOP instance UID of the referenced SOP instance.
   */
  public String getReferencedSopInstanceUid() {
    return referencedSopInstanceUid;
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
      visitor.visitSopReference(this, buffer, depth, userObj);
  }
}
