package app.viewer;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Vector;

/**
 * A content item of a DICOM Structured Report (SR) document. It is the basic block of the
 * content item tree; all other item types are derived from this one.
 * <p>
 * The content items form a recursive tree-like structure; each item knows its parent item,
 * its parent report and its path in that report.
 *
 * @see TextContentItem
 * @see PersonNameContentItem
 * @see UidContentItem
 * @see DateTimeItem
 * @see DateItem
 * @see TimeContentItem
 * @see CodeItem
 * @see NumericContentItem
 * @see ImageContentItem
 * @see ContainerItem
 * @see GraphicContentItem
 * @see CompositeItem
 * @see ReferencedImageItem
 * @see ReportItem
 * @see ReportVisitor
 */
public class ContentItem {

  /**
   * The tree links are transient, so Java serialization does not carry them.
   */
  protected transient ContentItem parentContentItem = null;

  protected transient ReportItem parentSR = null;
  protected transient String pathInParentSR = "";

  protected transient String relationshipType = "";
  protected transient String valueType = "";

  /** Concept name code sequence - Concept Name Code Sequence */
  protected transient ConceptCode conceptNameItem = null;

  /** Referenced content item identifier - array of integer identifiers. */
  protected transient long[] refContItemIds = null;

  protected transient Vector childrenContentItems = new Vector();

  /**
   * Creates an instance of <code>ContentItem</code> child object, based on the value type of the
   * specified DICOM item with an SR document node.
   * @param  dataset   the root data set of this report.
   * @param  seqItem   the DICOM item of the data set specifying this node.
   */
  public static ContentItem createItem(DicomObject dataset, SequenceItem seqItem) {
    String cType = "";
    // A missing Value Type leaves cType as "", which falls through to a plain ContentItem.
    DicomElement elem = seqItem.findElement("0040,A040");    // Value Type
    if (elem != null) {
      cType = elem.getValue();
    }

    // Matching ignores case. WAVEFORM maps to ReferencedImageItem.
    if (cType.equalsIgnoreCase("TEXT"))
      return new TextContentItem();
    else if (cType.equalsIgnoreCase("DATETIME"))
      return new DateTimeItem();
    else if (cType.equalsIgnoreCase("DATE"))
      return new DateItem();
    else if (cType.equalsIgnoreCase("TIME"))
      return new TimeContentItem();
    else if (cType.equalsIgnoreCase("PNAME"))
      return new PersonNameContentItem();
    else if (cType.equalsIgnoreCase("UIDREF"))
      return new UidContentItem();
    else if (cType.equalsIgnoreCase("CODE"))
      return new CodeItem();
    else if (cType.equalsIgnoreCase("COMPOSITE"))
      return new CompositeItem();
    else if (cType.equalsIgnoreCase("IMAGE"))
      return new ImageContentItem();
    else if (cType.equalsIgnoreCase("WAVEFORM"))
      return new ReferencedImageItem();
    else if (cType.equalsIgnoreCase("CONTAINER"))
      return new ContainerItem();
    else if (cType.equalsIgnoreCase("SCOORD"))
      return new GraphicContentItem();
    else if (cType.equalsIgnoreCase("NUM"))
      return new NumericContentItem();

    // Unknown types still get the common attributes and their children loaded by ContentItem.load.
    return new ContentItem();
  }

  /**
   * Compares this object to the specified object. If both items belong to a report, they are
   * equal when the reports have the same content id and the items have the same path in the
   * report; otherwise object identity is used.
   * @param obj the object to compare.
   * @return    <code>true</code> if the objects are the same; <code>false</code> otherwise.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ContentItem)) return false;
    ContentItem item = (ContentItem) obj;
    // When either item has no parent report, Object identity is used instead.
    if ((parentSR == null) || (item.getParentSR() == null))
      return super.equals(obj);

    // Items from reports with the same content id are equal when their paths match.
    boolean b1 = ObjectUtil.equalsNullSafe(this.parentSR.getContentId(), item.getParentSR().getContentId());
    if (!b1) return false;

    boolean b2 = ObjectUtil.equalsNullSafe(this.getPathInParentSR(), item.getPathInParentSR());
    return b2;
  }

  /**
   * Returns a hash code consistent with {@link #equals(Object)}.
   * @return    the hash code of this item.
   */
  @Override
  public int hashCode() {
    if (parentSR == null)
      return super.hashCode();

    return Objects.hash(parentSR.getContentId(), pathInParentSR);
  }

  /**
   * Loads information from the data set. For container items in the tree, the method recursively
   * creates and loads the children items.
   * @param dataset   the data set to read the content item attributes from.
   * @param seqItem   the sequence item specifying this content item in the data set.
   */
  public void load(DicomObject dataset, SequenceItem seqItem) {
    DicomElement elem = null;
    SequenceElement seqElem = null;
    Vector items = null;
    SequenceItem item = null;

    //
    // Load the attributes from DICOM header.
    //
    elem = seqItem.findElement("0040,A010");     // Relationship Type
    if (elem != null) relationshipType = elem.getValue();

    elem = seqItem.findElement("0040,A040");     // Value Type
    if (elem != null) valueType = elem.getValue();

    seqElem = (SequenceElement) seqItem.findElement("0040,A043");    // concept name
    if (seqElem != null) {
      // Only the first item of the Concept Name Code Sequence is read; any others are ignored.
      items = seqElem.getItems();                   // only the first item is used
      if (items.size() > 0) {
        item = (SequenceItem) items.elementAt(0);
        ConceptCode concept = conceptNameItem = new ConceptCode();
        concept.load(item);
      }
    }

    elem = seqItem.findElement("0040,DB73");     // Referenced content item identifier
    // An empty element is skipped. Element classes other than UnsignedLongElement are also
    // ignored, so refContItemIds stays null.
    if ((elem != null) && (elem.getValueLength() > 0)) {
      if (elem instanceof UnsignedLongElement) {
        refContItemIds = ((UnsignedLongElement) elem).getValues();
      }
    }

    // Load children content items.
    seqElem = (SequenceElement) seqItem.findElement("0040,A730");
    if (seqElem != null) {
      items = seqElem.getItems();
      for (int i = 0; i < items.size(); i++) {
        item = (SequenceItem) items.elementAt(i);
        // create an instance of proper class and get the content item data value from the data set.
        ContentItem child = ContentItem.createItem(dataset, item);
        // The parent report and path must be set before child.load, because the child builds its
        // own children's paths from its own. From a root path "", child 0 gets "\0", and that
        // child's third child gets "\0\2".
        child.setParentSR(this.parentSR);
        String path = this.pathInParentSR + "\\" + i;
        child.setPathInParentSR(path);
        child.load(dataset, item);

        // addChild also sets the child's parent item link.
        addChild(child);
      }
    }
  }

  /**
   * Stores the attributes of this <code>ContentItem</code> in the specified sequence item of the
   * data set. Those attributes are:
   * <p>
   * <code>Relationship Type, Value Type, Concept Name Code Sequence</code>.
   * </p>
   * <p>
   * Then the children of this item are stored in the Content Sequence.
   *
   * @param seqItem         the sequence item of the data set to write the attributes to.
   * @param syntax          the byte order of this item.
   * @param dataset         the report data set to write.
   * @param specificCharset local specific character set.
   * @see #createItem(app.viewer.DicomObject, app.viewer.SequenceItem)
   */
  public void store(SequenceItem seqItem, int syntax, DicomObject dataset, String specificCharset) {
    CodeStringValue elem = null;

    //
    // Copy the attributes to DICOM data set.
    //
    elem = new CodeStringValue();              // Relationship Type
    elem.setTag("0040,A010");
    elem.setByteOrder(syntax);
    elem.setValueString(relationshipType);
    seqItem.addElement(elem);

    elem = new CodeStringValue();              // Value Type
    elem.setTag("0040,A040");
    elem.setByteOrder(syntax);
    elem.setValueString(valueType);
    seqItem.addElement(elem);

    SequenceElement seqElem = new SequenceElement();    // Concept Name Code Sequence
    seqElem.setTag("0040,A043");
    seqElem.setByteOrder(syntax);
    // The sequence element is written even when there is no concept name, leaving it with no
    // items.
    seqItem.addElement(seqElem);

    SequenceItem item = null;
    if (conceptNameItem != null) {
      item = new SequenceItem(seqItem.getParent());
      ConceptCode concept = conceptNameItem;
      concept.store(item, syntax, specificCharset);

      seqElem.addItem(item);
    }

    //
    // Store the children.
    //
    seqElem = new SequenceElement();
    seqElem.setTag("0040,A730");                     // Content Sequence
    seqElem.setByteOrder(syntax);
    seqItem.addElement(seqElem);

    // Children are written in list order, which keeps the index paths assigned by load.
    for (int i = 0; i < childrenContentItems.size(); i++) {
      ContentItem sItem = (ContentItem) childrenContentItems.elementAt(i);
      SequenceItem cItem = new SequenceItem(dataset);
      sItem.store(cItem, syntax, dataset, specificCharset);

      seqElem.addItem(cItem);
    }
  }

  /**
   * Visits this object to format the node data in a user-friendly form.
   * @param visitor   formats the data in text form.
   * @param buffer    accumulates the resulting text.
   * @param depth     the depth of the tree.
   * @param userObj   a collaboration object.
   */
  public void format(ReportVisitor visitor, StringBuffer buffer, int depth, Object userObj) {
    if (visitor != null)
      visitor.visitItem(this, buffer, depth, userObj);
  }



  /**
   * Returns the parent content item in the document tree.
   * @return    the parent content item in the document tree.
   */
  public ContentItem getParentContentItem() {
    return parentContentItem;
  }

  /**
   * Returns the parent SR report root of the document tree.
   * @return    the parent report root in the document tree.
   */
  public ReportItem getParentSR() {
    return parentSR;
  }

  /**
   * Returns the path of this node in the parent SR document. The path is a sequence of child
   * indexes, each preceded by a backslash, like \2\7. It specifies the location of this node
   * as a child of a subtree.
   * @return    the path of this node in the parent SR document.
   */
  public String getPathInParentSR() {
    return pathInParentSR;
  }

  /**
   * Returns the value of the value type, i.e. the data for the DICOM tag (0040,A040),
   * Value Type.
   * @return    the value of the value type.
   */
  public String getValueType() {
    return valueType;
  }

  /**
   * Returns the referenced content item identifiers, i.e. the data for the DICOM tag (0040,DB73).
   * @return    the referenced content item identifiers, or <code>null</code> if none are loaded.
   */
  public long[] getRefContItemIds() {
    return refContItemIds;
  }

  /**
   * Returns the value of the relationship type, i.e. the data for the DICOM tag (0040,A010),
   * Relationship Type.
   * @return    the value of the relationship type.
   */
  public String getRelationshipType() {
    return relationshipType;
  }

  /**
   * Returns the concept name of this item, read from the Concept Name Code Sequence (0040,A043).
   * @return    the concept name of this item, or <code>null</code>.
   */
  public ConceptCode getConceptNameItem() {
    return conceptNameItem;
  }

  /**
   * Returns <code>true</code> if this content item has child nodes, or <code>false</code> otherwise.
   * @return    <code>true</code> if this content item has child nodes, or <code>false</code> otherwise.
   */
  public boolean hasChildren() {
    if ((childrenContentItems != null) && (!childrenContentItems.isEmpty()))
      return true;

    return false;
  }

  /**
   * Returns the child node at the specified index in the children of this subtree.
   * @param   index   the child node index to return.
   * @return    the child node at the specified index, or <code>null</code> if the index is too large.
   */
  public ContentItem getChild(int index) {
    // Only the upper bound is checked. A negative index throws from Vector.get.
    if (index < childrenContentItems.size())
      return (ContentItem) childrenContentItems.get(index);

    return null;
  }

  /**
   * Returns the collection of child nodes of this subtree.
   * @return    the children of this subtree.
   */
  public Vector getChildrenContentItems() {
    return childrenContentItems;
  }

  /**
   * Traverses the children of this item and collects those that have the specified concept name.
   *
   * @param items       the list of content items found.
   * @param code        the code value to search for.
   * @param scheme      the coding scheme designator.
   * @param recursively traverses subnodes recursively for all children if set to <code>true</code>.
   */
  public void collectByConcept(ArrayList<ContentItem> items, String code, String scheme, boolean recursively) {
    for (int i = 0; i < childrenContentItems.size(); i++) {
      ContentItem citem = (ContentItem) childrenContentItems.elementAt(i);
      ConceptCode concept = citem.getConceptNameItem();

      // Children without a concept name are skipped. Code value and scheme must both match
      // exactly.
      if ((concept != null) && (concept.getCodeValue().equals(code)) && (concept.getCodingScheme().equals(scheme)))
        items.add(citem);

      // The walk is depth-first, so a match is listed before any matches among its own
      // descendants.
      if ((recursively == true) && (citem.hasChildren()))
        citem.collectByConcept(items, code, scheme, recursively);
    }
  }

  /**
   * Traverses the children of this item and collects those that match the specified value type,
   * like TEXT or NUM (case-insensitive).
   *
   * @param items       the list of content items found.
   * @param type        the content item value type to search for.
   * @param recursively traverses subnodes recursively for all children if set to <code>true</code>.
   */
  public void collectByValueType(ArrayList<ContentItem> items, String type, boolean recursively) {
    for (int i = 0; i < childrenContentItems.size(); i++) {
      ContentItem citem = (ContentItem) childrenContentItems.elementAt(i);

      // Value type defaults to "", so children never loaded only match an empty type string.
      if (citem.getValueType().equalsIgnoreCase(type))
        items.add(citem);

      if ((recursively == true) && (citem.hasChildren()))
        citem.collectByValueType(items, type, recursively);
    }
  }



  /**
   * Adds a child content item for this item.
   * @param item  the child item to add.
   */
  public void addChild(ContentItem item) {
    childrenContentItems.addElement(item);
    // Keeps the parent link consistent with the child list; adding the same item twice lists it
    // twice.
    item.setParentContentItem(this);
  }

  /**
   * Sets the parent structure report of this content item's document tree.
   *
   * @param sr  the parent SR document to set.
   */
  public void setParentSR(ReportItem sr) {
    this.parentSR = sr;
  }

  /**
   * Sets the path of this item for the containing structure report.
   * The path is formed using the collection of child indexes of each
   * of the nodes that form the subtree from the root to this item.
   * @param path  the path of this item for the containing structure report.
   */
  public void setPathInParentSR(String path) {
    this.pathInParentSR = path;
  }

  /**
   * Sets the parent content item of this node.
   * @param parent  the parent content item of this node.
   */
  public void setParentContentItem(ContentItem parent) {
    parentContentItem = parent;
  }

  /**
   * Sets the value of the relationship type, i.e. the data for the DICOM tag (0040,A010),
   * Relationship Type.
   *
   * @param relType the value of the relationship type to set.
   */
  public void setRelationshipType(String relType) {
    relationshipType = relType;
  }

  /**
   * Sets the value of the value type, i.e. the data for the DICOM tag (0040,A040),
   * Value Type.
   * @param valType the value of the value type to set.
   */
  public void setValueType(String valType) {
    valueType = valType;
  }

  /**
   * Sets the concept name of this item.
   * @param concept the concept name of this item to set.
   */
  public void setConceptNameItem(ConceptCode concept) {
    conceptNameItem = concept;
  }
}
