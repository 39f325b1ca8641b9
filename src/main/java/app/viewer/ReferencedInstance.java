package app.viewer;

/**
 * Helper class for constructing key object selection documents.
 */
public class ReferencedInstance {

    // Elements
  private String referencedClassUid = ""; // Required		0008,1150
  private String referencedInstanceUid = ""; // Required		0008,1155

    public ReferencedInstance () {
        super();
    }

    /**
     * Both fields are immutable strings, so copying the references is enough.
     */
    @Override
    public Object clone() {
        ReferencedInstance retval = new ReferencedInstance();
        retval.referencedClassUid = this.referencedClassUid;
        retval.referencedInstanceUid = this.referencedInstanceUid;
        return retval;
    }

    /**
     * Elements absent from the item leave the current values unchanged.
     */
    public void readFrom(SequenceItem item) {
        DicomElement element;

        element = item.findElement("0008,1150");
        if (element != null) {
            this.referencedClassUid = element.getValue();
        }
        element = item.findElement("0008,1155");
        if (element != null) {
            this.referencedInstanceUid = element.getValue();
        }
    }

    /**
     * Writes class uid then instance uid; the byteOrder argument is a transfer syntax code as
     * passed by callers.
     */
    public void writeTo(SequenceItem item, int byteOrder, DicomObject dataset) {
        UidElement element;
        
        element = new UidElement();
        element.setTag("0008,1150");
        element.setByteOrder(byteOrder);
        element.setValueString(this.referencedClassUid);
        item.addElement(element);

        element = new UidElement();
        element.setTag("0008,1155");
        element.setByteOrder(byteOrder);
        element.setValueString(this.referencedInstanceUid);
        item.addElement(element);
    }

    /**
     * Returns the SOP class UID of the referenced image.
     */
    public String getReferencedClassUid() {
        return this.referencedClassUid;
    }

    /**
     * Returns the SOP instance UID of the referenced image.
     */
    public String getReferencedInstanceUid() {
        return this.referencedInstanceUid;
    }

    /**
     * Sets the SOP class UID of the referenced image.
     */
    public void setReferencedClassUid(String referencedClassUid) {
        this.referencedClassUid = referencedClassUid;
    }

    /**
     * Sets the SOP instance UID of the referenced image.
     */
    public void setReferencedInstanceUid(String referencedInstanceUid) {
        this.referencedInstanceUid = referencedInstanceUid;
    }
}
