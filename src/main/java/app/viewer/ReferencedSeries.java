package app.viewer;

import java.util.Vector;

/**
 * Represent the data that can be used to identify a part of a study
 */
public class ReferencedSeries {

  //------------------------
  //
  //  Private data
  //
  //------------------------

  private DicomPresentationState parent = null;

  private String  seriesUid = "";
  /**
   * Only one of these lists is written, and useImageList chooses which.
   */
  private Vector  referencedImages = new Vector();
  private Vector  referencedFrames = new Vector();
  private boolean useImageList     = true;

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
  public ReferencedSeries(DicomPresentationState parent) {
    this.parent = parent;
  }

  //------------------------
  //
  //  Public methods
  //
  //------------------------

  /**
   * Change the persistence method.
   * 
   * @param mode true if the list is used false for the frame list.
   */
  public void setUseImageList(boolean mode) {
    useImageList = mode;
  }

  /**
   * Get the data from a DICOM data set and store them locally.
   * 
   * @param seqItem The data set to read from.
   */
  public void readFrom(SequenceItem seqItem) {

    SequenceElement     sequence = null;
    DicomElement      element  = null;

    // (0020,000E) SeriesInstanceUID
    element = seqItem.findElement("0020,000E");

    if (element != null) {
      seriesUid = ((DicomElement)element).getValue();
    }

    // (0008, 1140) ReferencedImageSequence
    sequence = (SequenceElement)seqItem.findElement("0008,1140");

    if (sequence != null) {
      // The lists are appended to and never cleared, so reading twice duplicates entries.
      useImageList = true;

      Vector imageSeqItems = sequence.getItems();

      for(int i=0 ; i< imageSeqItems.size() ; i++) {
        SequenceItem curSeqI  = (SequenceItem)imageSeqItems.elementAt(i);

        if (curSeqI != null) {
          // Child images get this series' presentation state as their parent.
          ReferencedImage curRefImage = new ReferencedImage(parent);

          curRefImage.readFrom(curSeqI);
          referencedImages.addElement(curRefImage);
        }
      }
    }

    // (0008, 1199) ReferencedFrameSequence
    sequence = (SequenceElement)seqItem.findElement("0008,1199");

    if (sequence != null) {
      // If both sequences are present, the frame sequence wins, because it is read last.
      useImageList = false;

      Vector frameSeqItems = sequence.getItems();

      for(int i=0 ; i< frameSeqItems.size() ; i++) {
        SequenceItem curSeqI  = (SequenceItem)frameSeqItems.elementAt(i);

        if (curSeqI != null) {
          ReferencedInstance curRefFrame = new ReferencedInstance();

          curRefFrame.readFrom(curSeqI);
          referencedFrames.addElement(curRefFrame);
        }
      }
    }
  }

  /**
   * Write the data from this instance to the specified data set.
   * 
   * @param seqItem The data set to write to.
   * @param parent  parent data object of this new attribute
   */
  public void writeTo(SequenceItem seqItem, int byteOrder, DicomObject parent) {

    // The list that is not selected stays in memory but is not written.
    if (useImageList == true) { // Use image list as references
      SequenceElement refImageSeq = new SequenceElement();

      refImageSeq.setTag("0008,1140");
      refImageSeq.setByteOrder(byteOrder);
      seqItem.addElement(refImageSeq);

      for(int i=0 ; i<referencedImages.size() ; i++) {
        ReferencedImage curRefImage = (ReferencedImage)referencedImages.elementAt(i);

        if (curRefImage != null) {
          SequenceItem curSeqI    = new SequenceItem(parent);

          curRefImage.writeTo(curSeqI, byteOrder, parent);
          refImageSeq.addItem(curSeqI);
        }
      }
    } else { // Use frame list as references
      SequenceElement refFrameSeq = new SequenceElement();

      refFrameSeq.setTag("0008,1199");
      refFrameSeq.setByteOrder(byteOrder);
      seqItem.addElement(refFrameSeq);

      for(int i=0 ; i<referencedFrames.size() ; i++) {
        ReferencedInstance curRefFrame = (ReferencedInstance)referencedFrames.elementAt(i);

        if (curRefFrame != null) {
          SequenceItem curSeqI    = new SequenceItem(parent);

          curRefFrame.writeTo(curSeqI,  byteOrder, parent);
          refFrameSeq.addItem(curSeqI);
        }
      }
    }

    // (0020, 000E) SeriesInstanceUID
    UidElement  refClassUid = new UidElement();

    // The series UID is always written after the reference sequence, even when empty.
    refClassUid.setTag("0020,000E");
    refClassUid.setByteOrder(byteOrder);
    refClassUid.setValueString(seriesUid);

    seqItem.addElement(refClassUid);
  }

  /**
   * Get the series UID.
   * 
   * @return the series UID as a String.
   */
  public String getSeriesUid() {
    return seriesUid;
  }

  /**
   * Set the series UID.
   * 
   * @param seriesUid The new value.
   */
  public void setSeriesUid(String seriesUid) {
    this.seriesUid = seriesUid;
  }

  /**
   * Get the images list.
   * 
   * @return The ReferencedImage vector.
   */
  public Vector getReferencedImages() {
    // Returns the live Vector, so changes to it affect what writeTo writes.
    return referencedImages;
  }

  /**
   * Get the frames list.
   * 
   * @return The ReferencedInstance vector.
   */
  public Vector getReferencedFrames() {
    return referencedFrames;
  }

  /**
   * Add an image that do not already exists or merge it with the one thats exists in the list.
   * 
   * @param image
   *          the image to add or merge
   * @return the merged or added image.
   */
  public ReferencedImage addOrMergeImage(ReferencedImage image) {
    for(int i=0 ; i< referencedImages.size() ; i++) {
      ReferencedImage curImage = (ReferencedImage)referencedImages.elementAt(i);

      // Images match on class UID and instance UID, both compared case-insensitively.
      if (image.getClassUid().equalsIgnoreCase(curImage.getClassUid()) &&
          image.getInstanceUid().equalsIgnoreCase(curImage.getInstanceUid())) { // If found the image to which it refers then merge
        // A null frame list means the whole image is referenced, so merging into it changes
        // nothing.
        if (curImage.getFrames() == null) { // If all frames are already referenced then just return it
          return curImage;
        }

        // A whole-image reference widens an existing subset to the whole image.
        if (image.getFrames() == null) { // If all frames of the new image are requested then clear the existing frame list
          curImage.setFrames(null);
          return curImage;
        }

        // The current presentation state refers to a subset of frames, add them if needed
        int[] frames = image.getFrames();

        // Otherwise the frame sets are joined. For example, {1, 4} plus {2, 4} gives {1, 2, 4}.
        // The returned object is the stored one, which may not be the argument.
        for(int j=0;j<frames.length;j++) {
          curImage.addFrame(frames[j]);
        }
        return curImage;
      }
    }


    referencedImages.addElement(image);
    return image;

  }

  /**
   * Add a frame that do not already exists or return the one that exists in the list.
   * 
   * @param frame
   *          The frame to add
   * @return the existing or added frame.
   */
  public ReferencedInstance addOrMergeFrame(ReferencedInstance frame) {
    // Matches on UIDs only. A match returns the stored entry and leaves it unchanged.
    for(int i=0 ; i<referencedFrames.size() ; i++) {
      ReferencedInstance curFrame = (ReferencedInstance)referencedFrames.elementAt(i);

      if (frame.getReferencedClassUid().equalsIgnoreCase(curFrame.getReferencedClassUid()) &&
          frame.getReferencedInstanceUid().equalsIgnoreCase(curFrame.getReferencedInstanceUid())) { // If found the image to which it refers
        return curFrame;
      }
    }

    // Adding here does not change useImageList.
    referencedFrames.addElement(frame);
    return frame;
  }

}
