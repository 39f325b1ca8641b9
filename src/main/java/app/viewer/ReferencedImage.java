package app.viewer;

import java.util.StringTokenizer;

/**
 * Represent the data that can be used to identify a part of a study
 */
public class ReferencedImage {

  //------------------------
  //
  //  Private data
  //
  //------------------------

  private DicomPresentationState parent = null;

  /**
   * If no value is read or set, writeTo writes these empty strings as they are.
   */
  private String  classUid       = "";
  private String  instanceUid    = "";
  /**
   * null means no frame list, which addOrMergeImage treats as all frames being referenced.
   */
  private int[]   frameNumbers   = null;

  //------------------------
  //
  //  Constructor
  //
  //------------------------

  /**
   * Builds an instance associated with the specified parent.
   * 
   * @param parent Instance of DicomPresentationState representing the Presentation State
   */
  public ReferencedImage(DicomPresentationState parent) {
    this.parent = parent;
  }

  /**
   * Overridden method
   */
  @Override
  public Object clone() {
    ReferencedImage result = new ReferencedImage(parent);
    result.classUid = classUid;
    result.instanceUid = instanceUid;
    // The frame array is copied so the two objects never share it. parent is shared.
    result.frameNumbers = frameNumbers != null ? (int[])frameNumbers.clone() : null;
    return result;
  }

  //------------------------
  //
  //  Public methods
  //
  //------------------------

  /**
   * Get the data from a DICOM data set and store them locally.
   * 
   * @param seqItem The data set to read from.
   */
  public void readFrom(SequenceItem seqItem) {

    DicomElement element = null;

    // (0008, 1150) ReferncedSOPClassUID
    element = seqItem.findElement("0008,1150");

    if (element != null) {
      // Only tags that are present overwrite a field. Absent tags leave the previous values in
      // place.
      classUid = ((DicomElement)element).getValue();
    }

    // (0008, 1155) ReferncedSOPInstanceUID
    element = seqItem.findElement("0008,1155");

    if (element != null) {
      instanceUid = ((DicomElement)element).getValue();
    }

    // (0008, 1160) ReferencedFrameNumber
    element = seqItem.findElement("0008,1160");

    if (element != null) {
      String s = ((IntegerStringValue)element).getValue();
      // A backslash-separated multi-value, for example "1\3\7", becomes {1, 3, 7} in stored order
      // without sorting.
      StringTokenizer strTok = new StringTokenizer(s, "\\");

      // An empty value gives a zero-length array, not null.
      frameNumbers = new int[strTok.countTokens()];

      for(int i=0 ; i<frameNumbers.length ;i++) {
        frameNumbers[i] = Integer.parseInt(strTok.nextToken());
      }
    }
  }

  /**
   * Write the data from this instance to the specified data set.
   * 
   * @param seqItem The data set to write to.
   */
  public void writeTo(SequenceItem seqItem, int byteOrder, DicomObject parent) {

    // (0008, 1150) ReferncedSOPClassUID
    UidElement  refClassUid = new UidElement();

    // The class and instance UIDs are always written, even when empty.
    refClassUid.setTag("0008,1150");
    refClassUid.setByteOrder(byteOrder);
    refClassUid.setValueString(classUid);

    seqItem.addElement(refClassUid);

    // (0008, 1155) ReferncedSOPInstanceUID
    UidElement  refClassInstance = new UidElement();

    refClassInstance.setTag("0008,1155");
    refClassInstance.setByteOrder(byteOrder);
    refClassInstance.setValueString(instanceUid);

    seqItem.addElement(refClassInstance);

    // (0008, 1160) ReferencedFrameNumber
    if (frameNumbers != null) {
      String s = "";

      for(int i=0 ; i<frameNumbers.length ; i++) {
        s += frameNumbers[i];

        if (i != frameNumbers.length-1) {
          s += "\\";
        }
      }

      IntegerStringValue  refFrameNumber = new IntegerStringValue();

      refFrameNumber.setTag("0008,1160");
      refFrameNumber.setByteOrder(byteOrder);
      refFrameNumber.setValueString(s);

      seqItem.addElement(refFrameNumber);
    }
  }

  /**
   * Get the frame numbers.
   * 
   * @return the frame numbers array.
   */
  public int[] getFrames() {
    return frameNumbers;
  }

  /**
   * Get the class UID.
   * 
   * @return The class UID as a String.
   */
  public String getClassUid() {
    return classUid;
  }

  /**
   * Get the instance UID.
   * 
   * @return The instance UID as a String.
   */
  public String getInstanceUid() {
    return instanceUid;
  }

  /**
   * Set The class UID.
   */
  public void setClassUid(String classUid) {
    this.classUid = classUid;
  }

  /**
   * Set the instance UID.
   */
  public void setInstanceUid(String instanceUid) {
    this.instanceUid = instanceUid;
  }

  /**
   * Set the frame numbers array.
   * 
   * @param frameNumbers The new array.
   */
  public void setFrames(int[] frameNumbers) {
    // Stores the caller's array reference as it is.
    this.frameNumbers = frameNumbers;
  }

  /**
   * Add a frame number. Checks for duplicates and insert it at the right place so the sort 
   * order is maintained. If the global array is null, then it will be allocated.
   * 
   * @param frameNumber The frame number to add.
   */
  public void addFrame(int frameNumber) {
    // Put the frame number in its place
    if (frameNumbers == null) {
      // The first frame number creates a one-element array.
      frameNumbers = new int[1];
      frameNumbers[0] = frameNumber;
      return;
    }

    // There was already at least one frame number

    // Look for this number and exit immediately if the number is already there
    for(int i=0 ; i<frameNumbers.length ; i++) {
      if (frameNumbers[i] == frameNumber) {
        return;
      }
    }

    int[] newArray = new int[frameNumbers.length+1];
    int   pos      = 0;
    boolean flag     = false;

    for(int i=0 ; i<frameNumbers.length ; i++) {
      // The new number goes before the first larger element, which keeps order only if the array
      // is already ascending. For example, {2, 5, 9} plus 6 gives {2, 5, 6, 9}.
      if ((frameNumber < frameNumbers[i]) && flag == false) { // insert before current
        newArray[pos++] = frameNumber;
        flag = true;
      }

      newArray[pos++] = frameNumbers[i];
    }

    // A number larger than all others goes into the last slot.
    if (flag == false) {
      newArray[frameNumbers.length] = frameNumber;
    }

    frameNumbers = newArray;
  }
}
