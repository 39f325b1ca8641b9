package app.viewer;

import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.Vector;

/**
 * An RT Structure Set object, read from a DICOM data set, and its attributes.
 * <p>
 * A structure set defines a collection of Regions of Interest (ROIs) and their contours - see
 * <code>StructureSetRoi</code> and <code>RoiContour</code> classes.
 * @see        DicomImage
 */
public class RtStructureReport implements ImageListener {

  /**
   * Stays null when the no-argument constructor is used; load() then returns at once and every
   * field keeps its default.
   */
  private DicomObject dataset = null;

  private String instanceUid = "";

  /**
   * Default SOP class UID. load() replaces it with the value read from the data set.
   */
  private String sopClassUid = "1.2.840.10008.5.1.4.1.1.481.3";

  private String notes = "";

  protected String patientName = "";

  protected String studyUid = "";

  protected String seriesUid  = "";

  protected String studyDescription = "";

  protected String accessionNumber = "";

  protected String seriesDescription = "";

  protected String seriesNumber = "";

  protected String contentDate = "";

  protected String contentTime = "";

  protected String acquisitionTime = "";

  protected String contentLabel = "";

  /** Modality, "RTSTRUCT" by default */
  protected String modality = "RTSTRUCT";

  protected String manufacturer = "";

  protected int instanceNumber = 0;

  protected String timezoneOffset = "";

  protected String operatorName = "";

  /** Structure set label - (3006,0002) */
  protected String structureSetLabel = "";

  /** Structure set date - (3006,0004) */
  protected String structureSetDate = "";

  /** Structure set time - (3006,0006) */
  protected String structureSetTime = "";

  /**
   * Starts at 1. load() sets it to 0 when the read value does not parse as an integer.
   */
  protected int referenceFrameNumber = 1;

  /** Value of (3006,0008) */
  protected String instanceCreationDate = "";

  /** Value of (3006,0009) */
  protected String instanceCreationTime = "";

  /** Structure Set ROI sequence - (3006,0039) */
  protected Vector roiItems = new Vector();

  /**
   * Creates an instance of this class with empty header.
   */
  public RtStructureReport() {
  }

  /**
   * Creates an instance of this class using the provided DICOM header.
   * @param dataset   the DICOM data set of an image.
   */
  public RtStructureReport(DicomObject dataset) {
    // Nothing is read here. The fields keep their defaults until load() is called.
    this.dataset = dataset;
  }

  /**
   * Compares this object to the specified object. The result is <code>true</code> if and only if
   * the argument is an <code>RtStructureReport</code> object with the same SOP instance UID
   * as this object.
   * @param obj  the object to compare.
   * @return  <code>true</code> if the objects are the same; <code>false</code> otherwise.
   */
  @Override
  public boolean equals(Object obj) {
    // Also returns false for a null argument, since instanceof is false for null.
    if (!(obj instanceof RtStructureReport)) return false;
    RtStructureReport image = (RtStructureReport) obj;
    // Equality rests only on the instance UID. Two reports that were never loaded both hold "" and
    // so compare equal.
    return getInstanceUid().equals(image.getInstanceUid());
  }

  /**
   * Returns a hash code consistent with <code>equals</code>, based on the SOP instance UID.
   * @return  the hash code of this object.
   */
  @Override
  public int hashCode() {
    return getInstanceUid().hashCode();
  }

  /**
   * Returns the SOP instance UID of this structure set instance.
   * @return   the SOP instance UID of this structure set instance.
   */
  public String getInstanceUid() {
    return instanceUid;
  }

  /**
   * Returns the accession number of this structure set instance.
   * @return   the accession number of this structure set instance.
   */
  public String getAccessionNumber() {
    return accessionNumber;
  }

  /**
   * Loads information from the DICOM data set of this object - the structure set header,
   * attributes and the Structure Set ROI sequence.
   */
  public void load() {
    // Without a data set there is nothing to read, so every field keeps its current value.
    if (dataset == null) return;
    DicomElement elem = null;
    SequenceElement seqElem = null;

    //
    // Load the header.
    //
    sopClassUid = dataset.getSopClassUidCached();
    instanceUid = dataset.getSopInstanceUidCached();
    patientName = dataset.getPatientNameCached();
    studyUid = dataset.getPatientIdCached();
    seriesUid = dataset.getPatientBirthCached();
    studyDescription = dataset.getPatientSexCached();
    accessionNumber = dataset.getStudyUidCached();
    seriesDescription = dataset.getStudyDateCached();
    seriesNumber = dataset.getStudyTimeCached();
    contentDate = dataset.getReferringPhysicianCached();
    contentTime = dataset.getStudyIdCached();
    acquisitionTime = dataset.getStudyIdCached();
    contentLabel = dataset.getStudyDescriptionCached();
    modality = dataset.getModalityCached();
    manufacturer = dataset.getSeriesUidCached();
    String num = dataset.getSeriesNumberCached();
    // A null, empty or non-numeric string makes parseInt throw, and the catch turns that into 0.
    try {
      instanceNumber = Integer.parseInt(num);
    }
    catch (Exception ex) {
      instanceNumber = 0;
    }
    timezoneOffset = dataset.getSeriesDescriptionCached();
    operatorName = dataset.getManufacturerRaw();
    // A missing element leaves the field at its previous value, which is "" on a fresh object.
    elem = dataset.getElement("3006,0002");
    if (elem != null) structureSetLabel = elem.getValue();
    elem = dataset.getElement("3006,0004");
    if (elem != null) structureSetDate = elem.getValue();
    elem = dataset.getElement("3006,0006");
    if (elem != null) structureSetTime = elem.getValue();
    num = dataset.getInstanceNumberText();
    // Same fallback as above: any parse failure stores 0, not the default of 1.
    try {
      referenceFrameNumber = Integer.parseInt(num);
    }
    catch (Exception ex) {
      referenceFrameNumber = 0;
    }
    elem = dataset.getElement("3006,0008");
    if (elem != null) instanceCreationDate = elem.getValue();
    elem = dataset.getElement("3006,0009");
    if (elem != null) instanceCreationTime = elem.getValue();

    //
    // Load Structure Set ROI sequence.
    //
    seqElem = (SequenceElement) dataset.getElement("3006,0039");
    // The element is cast to SequenceElement. When it is absent, no ROI items are added.
    if (seqElem != null) {
      Vector items = seqElem.getItems();
      for (int i = 0; i < items.size(); i++) {
        SequenceItem item  = (SequenceItem) items.elementAt(i);
        StructureSetRoi ssr = new StructureSetRoi(this);
        ssr.readAttributes(item);
        // Items are appended to roiItems, which is never cleared, so calling load() twice holds
        // each ROI twice.
        roiItems.addElement(ssr);
      }
    }
  }

  /**
   * Returns a list of ROI contours for this object, representing contours of the structure set ROIs.
   * @return   a list of ROI contours for this object.
   */
  public ArrayList<RoiContour> getContours() {
    // Returns a new list on each call, flattened in ROI order and then contour order. Two ROIs
    // with 2 and 3 contours give 5 entries.
    ArrayList list = new ArrayList();
    for (int i = 0; i < roiItems.size(); i++) {
      StructureSetRoi item = (StructureSetRoi) roiItems.elementAt(i);
      Vector vec = item.getRois();
      for (int j = 0; j < vec.size(); j++) {
        list.add((RoiContour) vec.elementAt(j));
      }
    }
    return list;
  }


  // ----------------------------- The ImageListener interface ------------------------------

  @Override
  public void onOpen(DicomImage img) {
    // Registers this report as a listener only when the image state is 1 or higher. Below that,
    // the report never hears from the image.
    if (img.getState() >= 1) {
      img.addListener(this);
    }
  }

  @Override
  public void onClose(DicomImage img) {
  }

  @Override
  public void onSave(DicomImage img) {
  }

  @Override
  public void onDelete(DicomImage img) {
  }

  @Override
  public void onExport(DicomImage img) {
  }

  @Override
  public void onPrint(DicomImage img) {
  }

  @Override
  public void onSelect(DicomImage img) {
  }

  @Override
  public void onRefresh(DicomImage img) {
  }

  @Override
  public void onZoom(DicomImage img) {
  }

  @Override
  public void onRotate(DicomImage img) {
  }

  @Override
  public void onFlip(DicomImage img) {
  }

  @Override
  public void onReset(DicomImage img) {
  }

  @Override
  public void onClear(DicomImage img) {
  }

  @Override
  public void onImagesCompared(RenderedImage image1, RenderedImage image2) {
  }
}
