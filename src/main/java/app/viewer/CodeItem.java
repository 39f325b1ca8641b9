package app.viewer;

import java.util.Vector;

/**
 * A node in the tree - a DICOM Structured Report (SR) document. A <code>CodeItem</code> object holds
 * a coded value.
 * <p>
 * This item is created when the Value Type attribute is CODE.
 *
 * @see ContentItem
 * @see ConceptCode
 */
public class CodeItem extends ContentItem {


  protected ConceptCode conceptCode = null;

  /**
   * Decodes the DICOM data set and loads the attributes and sequences into fields of this class.
   * @param dataset   the DICOM data set of an image.
   * @param seqItem   the DICOM sequence item with this entry.
   */
  @Override
  public void load(DicomObject dataset, SequenceItem seqItem) {
    super.load(dataset, seqItem);
    // Common attributes and children are loaded first; then the coded value is read from Concept
    // Code Sequence.
    SequenceElement seqElem = (SequenceElement) seqItem.findElement("0040,A168");

    if (seqElem != null) {
      Vector items = seqElem.getItems();
      if (items.size() > 0) {
        SequenceItem item = (SequenceItem) items.elementAt(0);
        conceptCode = new ConceptCode();
        // Only the first item of the sequence is read. Without one, conceptCode stays null.
        conceptCode.load(item);
      }
    }
  }

  /**
   * Stores the attributes of this <code>CodeItem</code> in the specified sequence item of the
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
    SequenceElement seqElem = new SequenceElement();
    seqElem.setTag("0040,A168");
    seqElem.setByteOrder(syntax);
    // The Concept Code Sequence is written even when conceptCode is null, and then it has no
    // items.
    seqItem.addElement(seqElem);

    SequenceItem item = null;
    if (conceptCode != null) {
      // The new item takes the same parent as the item being written.
      item = new SequenceItem(seqItem.getParent());
      ConceptCode concept = conceptCode;
      concept.store(item, syntax, specificCharset);

      seqElem.addItem(item);
    }
  }

  /**
   * Returns the concept code of this item.
   * @return  the concept code of this item.
   */
  public ConceptCode getConceptCode() {
    return conceptCode;
  }

  /**
   * Sets the concept code of this item.
   * @param codeItem  the concept code of this item to set.
   */
  public void setConceptCode(ConceptCode codeItem) {
    conceptCode = codeItem;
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
      visitor.visitCodeItem(this, buffer, depth, userObj);
  }
}
