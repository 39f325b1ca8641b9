/*
 * Holds a softcopy presentation state: display settings (rescale, rotation, flip, shutter, LUT or
 * palette) plus the study, series and patient fields they belong to, and the lists of referenced
 * series, VOI LUTs, displayed areas and graphic layers. loadFromDataset fills the fields from the
 * DicomObject given to the constructor, calling copyStudyFields first. Callers may then change
 * them through the setters and add methods. buildDataset turns the current fields back into a new
 * DicomObject with a file meta group. The find methods and matchesSeriesFrame pick, for one SOP
 * instance UID and 1-based frame, which stored items apply to that image.
 */
package app.viewer;

import java.awt.image.RenderedImage;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

//---------- DicomPresentationState ----------

public class DicomPresentationState implements ImageListener
{

    /**
     * Source dataset read by loadFromDataset and returned by getDataset; it stays null for the
     * no-argument constructor, in which case loadFromDataset returns at once and every field keeps
     * its default.
     */
    private DicomObject dataset = null;

    /**
     * Filled only by copyStudyFields, from the source's getReferencedPath and getReferencedUid;
     * buildDataset never writes these two, so they are exposed only through their getters.
     */
    private String sourcePath = "";
    private String sourceName = "";
    /**
     * Copied from the source dataset, written as element 0008,0005, and handed to
     * setSpecificCharset on every text element buildDataset creates.
     */
    private String characterSet = "";
    /**
     * Starts as "1", so a state that was never loaded or set still writes 0020,0013 with that
     * value.
     */
    private String instanceNumber = "1";
    private String contentLabel = "";
    private String contentDescription = "";
    /**
     * Read by loadFromDataset and compared as plain strings by compareByPresentationTime;
     * buildDataset does not write these fields, it writes the build-time date and time under the
     * same tags instead.
     */
    private String presentationDate = "";
    private String presentationTime = "";
    private String creatorName = "";
    /**
     * The five lists below keep insertion order, and buildDataset writes their items back in that
     * order; the find methods scan them front to back, so earlier entries win where only the first
     * match is used.
     */
    private Vector voiLutItems = new Vector();
    private Vector referencedSeriesItems = new Vector();
    /**
     * Holds GraphicLayer2 objects read from 0070,0060 and scanned by nextGraphicLayerOrder; the
     * next list holds GraphicLayer objects read from 0070,0001, so each field name does not follow
     * the class name it stores.
     */
    private Vector graphicLayerItems = new Vector();
    private Vector graphicAnnotationItems = new Vector();
    private Vector displayedAreaItems = new Vector();

    /**
     * Set from 0070,0042 only when that element has exactly one value; otherwise the current
     * value, 0 by default, is kept.
     */
    private int rotation = 0;
    private boolean flipped = false;
    /**
     * Defaults of slope 1.0 and intercept 0.0 leave stored pixel values unchanged if no rescale
     * elements are found; copyStudyFields sets the type to "US" when the source has no 0028,1054.
     */
    private String rescaleType = "";
    private double rescaleSlope = 1.0;
    private double rescaleIntercept = 0.0;
    private String presentationLutShape = "";
    /**
     * Entry count of the LUT sequence; a stored count of 0 is held here as 65536 and turned back
     * into 0 when written.
     */
    private int lutEntryCount = 0;
    private int lutFirstValue = 0;
    /**
     * Bit depth of the LUT entries, third value of the LUT descriptor; stays 8 unless a six-byte
     * descriptor is read or setLutBitDepth is called.
     */
    private int lutBitDepth = 8;
    /**
     * When null, buildDataset writes no LUT sequence at all, whatever the entry count, first value
     * and depth fields hold.
     */
    private int[] lutData = null;
    private String lutExplanation = "";
    /**
     * Three-value palette descriptors taken from the dataset's own getters; buildDataset writes
     * them only for the second class UID it recognises.
     */
    private int[] redPaletteDescriptor = null;
    private int[] greenPaletteDescriptor = null;
    private int[] bluePaletteDescriptor = null;
    private byte[] redPaletteData = null;
    private byte[] greenPaletteData = null;
    private byte[] bluePaletteData = null;
    /**
     * Raw profile bytes from 0028,2000, written back as an OB element in the palette branch of
     * buildDataset.
     */
    private byte[] iccProfile = null;
    /**
     * Matched by substring in buildDataset, so a value naming several shapes writes the geometry
     * of each one named.
     */
    private String shutterShape = "";
    /**
     * Edges and circle values are floats here but buildDataset casts each to int before writing,
     * dropping any fraction.
     */
    private float shutterLeftEdge = 0;
    private float shutterTopEdge = 0;
    private float shutterRightEdge = 0;
    private float shutterBottomEdge = 0;
    /**
     * Circle centre; loadFromDataset takes the first of two values as X and the second as Y, and
     * buildDataset writes them in that same X then Y order.
     */
    private float circularCenterY = 0;
    private float circularCenterX = 0;
    private float circularRadius = 0;
    /**
     * Flat list of numbers in the order they appear in 0018,1620; no pairing into points is done
     * in this class.
     */
    private float[] polygonVertices = null;
    /**
     * First value of 0018,1622; written whenever a shutter shape is present, even if it was never
     * read or set.
     */
    private int shutterPresentationValue = 0;
    private String studyDate = "";
    private String studyTime = "";
    private String studyDescription = "";
    private String accessionNumber = "";
    /**
     * Starts as "PR" and no method here changes it, so buildDataset writes that value for
     * 0008,0060.
     */
    private String modality = "PR";
    private String manufacturer = "";
    private String institutionName = "";
    private String referringPhysician = "";
    private String patientName = "";
    private String patientId = "";
    private String patientIdIssuer = "";
    private String patientBirthDate = "";
    private String patientSex = "";
    private String studyUid = "";
    /**
     * Not read by loadFromDataset; it stays empty until setSeriesUid is called, and buildDataset
     * writes whatever it holds to 0020,000E.
     */
    private String seriesUid = "";
    private String studyId = "";
    private String seriesNumber = "";
    private String seriesDescription = "";
    /**
     * Used as the identity of the state by equals; the constructors generate a new one and
     * loadFromDataset replaces it with the dataset's own.
     */
    private String sopInstanceUid = "";

    /**
     * Chooses the display block buildDataset writes: the value set by the constructors gives the
     * LUT sequence and LUT shape, a second known value gives the palette and ICC elements, and any
     * other value gives neither.
     */
    private String sopClassUid = "";

//---------- DicomPresentationState.<init> ----------
    public DicomPresentationState()
    {
        this.dataset = null;
        // A fresh UID per object means two newly built states are not equal under equals until one
        // of them is loaded or their UIDs otherwise match.
        this.sopInstanceUid = UidElement.generateUid();
        this.sopClassUid = "1.2.840.10008.5.1.4.1.1.11.1";
    }

//---------- DicomPresentationState.<init> ----------
    public DicomPresentationState(DicomObject dataset)
    {
        // Keeping the dataset reads nothing yet; loadFromDataset must be called before the fields
        // reflect its contents.
        this.dataset = dataset;
        this.sopInstanceUid = UidElement.generateUid();
        this.sopClassUid = "1.2.840.10008.5.1.4.1.1.11.1";
    }

//---------- DicomPresentationState.loadFromDataset ----------
    public void loadFromDataset()
    {
    
        // With no source dataset there is nothing to read, so all fields keep their defaults.
        if (dataset == null)
            return;
    
        // Replaces the UIDs made by the constructor, so two states loaded from the same object
        // compare equal under equals.
        sopClassUid = dataset.getSopClassUidCached();
        sopInstanceUid = dataset.getSopInstanceUidCached();
    
        // Runs before the element reads below; it also reads the rescale values and may default
        // rescaleType to "US", which the later reads overwrite only when their elements exist.
        copyStudyFields(dataset);
    
        // Each cast assumes the element's class; an element held under a different class makes the
        // cast throw ClassCastException and stops the load part way through.
        IntegerStringValue instanceNumberElement = (IntegerStringValue)dataset.getElement("0020,0013");
        if (instanceNumberElement != null)
            instanceNumber = instanceNumberElement.getValue();
    
        DicomElement referencedUidElement = (DicomElement)dataset.getElement("0020,0011");
        if (referencedUidElement != null)
            seriesNumber = referencedUidElement.getValue();
    
        DicomElement seriesDescriptionElement = (DicomElement)dataset.getElement("0008,103E");
        if (seriesDescriptionElement != null)
            seriesDescription = seriesDescriptionElement.getValue();
    
        DicomElement contentLabelElement = (DicomElement)dataset.getElement("0070,0080");
        if (contentLabelElement != null)
            contentLabel = contentLabelElement.getValue();
    
        DicomElement contentDescriptionElement = (DicomElement)dataset.getElement("0070,0081");
        if (contentDescriptionElement != null)
            contentDescription = contentDescriptionElement.getValue();
    
        DicomElement presentationDateElement = (DicomElement)dataset.getElement("0070,0082");
        if (presentationDateElement != null)
            presentationDate = presentationDateElement.getValue();
    
        DicomElement presentationTimeElement = (DicomElement)dataset.getElement("0070,0083");
        if (presentationTimeElement != null)
            presentationTime = presentationTimeElement.getValue();
    
        DicomElement creatorNameElement = (DicomElement)dataset.getElement("0070,0084");
        if (creatorNameElement != null)
            creatorName = creatorNameElement.getValue();
    
        // Each non-null item becomes a ReferencedSeries; these lists are what matchesSeriesFrame
        // searches when an item has no image references of its own.
        SequenceElement referencedSeriesSeq = (SequenceElement)dataset.getElement("0008,1115");
        if (referencedSeriesSeq != null)
        {
            Vector vector = referencedSeriesSeq.getItems();
            for (int i = 0; i < vector.size(); i++)
            {
                SequenceItem item = (SequenceItem)vector.elementAt(i);
                if (item != null)
                {
                    ReferencedSeries referencedSeries = new ReferencedSeries(this);
                    referencedSeries.readFrom(item);
                    referencedSeriesItems.addElement(referencedSeries);
                }
            }
        }
    
        // Items of 0070,0001 become GraphicLayer objects in graphicAnnotationItems, and
        // buildDataset writes that list back under the same tag, so the round trip keeps them
        // together.
        SequenceElement graphicLayerSeq = (SequenceElement)dataset.getElement("0070,0001");
        if (graphicLayerSeq != null)
        {
            Vector vector = graphicLayerSeq.getItems();
            for (int i = 0; i < vector.size(); i++)
            {
                SequenceItem item = (SequenceItem)vector.elementAt(i);
                if (item != null)
                {
                    GraphicLayer graphicLayer = new GraphicLayer(this);
                    graphicLayer.loadFrom(item);
                    // Loading appends to the list rather than replacing it, so calling
                    // loadFromDataset twice on one object leaves each item in the list twice.
                    graphicAnnotationItems.addElement(graphicLayer);
                }
            }
        }
    
        SequenceElement displayedAreaSeq = (SequenceElement)dataset.getElement("0070,005A");
        if (displayedAreaSeq != null)
        {
            Vector vector = displayedAreaSeq.getItems();
            for (int i = 0; i < vector.size(); i++)
            {
                SequenceItem item = (SequenceItem)vector.elementAt(i);
                if (item != null)
                {
                    DisplayedArea displayedArea = new DisplayedArea(this);
                    displayedArea.loadFrom(item);
                    displayedAreaItems.addElement(displayedArea);
                }
            }
        }
    
        // Items of 0070,0060 become GraphicLayer2 objects in graphicLayerItems, the list
        // nextGraphicLayerOrder reads to pick a new layer order.
        SequenceElement graphicLayer2Seq = (SequenceElement)dataset.getElement("0070,0060");
        if (graphicLayer2Seq != null)
        {
            Vector vector = graphicLayer2Seq.getItems();
            for (int i = 0; i < vector.size(); i++)
            {
                SequenceItem item = (SequenceItem)vector.elementAt(i);
                if (item != null)
                {
                    GraphicLayer2 graphicLayer2 = new GraphicLayer2(this);
                    graphicLayer2.load(item);
                    graphicLayerItems.addElement(graphicLayer2);
                }
            }
        }
    
        UnsignedShortElement rotationElement = (UnsignedShortElement)dataset.getElement("0070,0042");
        if (rotationElement != null)
        {
            int[] values = rotationElement.getValues();
            // A rotation element with zero or several values is ignored and the previous rotation
            // stays in place.
            if ((values != null) && (values.length == 1))
                rotation = values[0];
        }
    
        CodeStringValue flippedElement = (CodeStringValue)dataset.getElement("0070,0041");
        if (flippedElement != null)
        {
            // Only "Y" after trimming, in any case, sets the flag; " y " gives true, while "N", an
            // empty value or any other text gives false; an absent element leaves the flag as it
            // was.
            if (flippedElement.getValue().trim().equalsIgnoreCase("Y"))
                flipped = true;
            else
                flipped = false;
        }
    
        // VOI LUT items become VoiLut objects; findVoiLutItem later returns the first of them that
        // matches an image.
        SequenceElement voiLutSeq = (SequenceElement)dataset.getElement("0028,3110");
        if (voiLutSeq != null)
        {
            Vector vector = voiLutSeq.getItems();
            for (int i = 0; i < vector.size(); i++)
            {
                SequenceItem item = (SequenceItem)vector.elementAt(i);
                if (item != null)
                {
                    VoiLut voiLut = new VoiLut(this);
                    voiLut.readFrom(item);
                    voiLutItems.addElement(voiLut);
                }
            }
        }
    
        DicomElement rescaleInterceptElement = (DicomElement)dataset.getElement("0028,1052");
        // Zero-length values are skipped so the default stays; text that is not a number makes
        // parseDouble throw NumberFormatException.
        if ((rescaleInterceptElement != null) && (rescaleInterceptElement.getValueLength() != 0L))
            rescaleIntercept = Double.parseDouble(rescaleInterceptElement.getValue());
    
        DicomElement rescaleSlopeElement = (DicomElement)dataset.getElement("0028,1053");
        if ((rescaleSlopeElement != null) && (rescaleSlopeElement.getValueLength() != 0L))
            rescaleSlope = Double.parseDouble(rescaleSlopeElement.getValue());
    
        DicomElement rescaleTypeElement = (DicomElement)dataset.getElement("0028,1054");
        if (rescaleTypeElement != null)
            rescaleType = rescaleTypeElement.getValue();
    
        SequenceElement lutSeq = (SequenceElement)dataset.getElement("2050,0010");
        // Only the first item of the LUT sequence is read; any further items are ignored.
        if ((lutSeq != null) && (lutSeq.getItems().size() > 0))
        {
            SequenceItem lutItem = lutSeq.getItem(0);
    
            DicomElement lutShapeElement = (DicomElement)lutItem.findElement("0028,3002");
            // The descriptor must be exactly three 16-bit values, 3 * 2 = 6 bytes; any other
            // length leaves entry count, first value and bit depth unchanged.
            if ((lutShapeElement != null) && (lutShapeElement.getValueLength() == 3 * 2))
            {
                // The VR decides which element class the values are read through; any VR other
                // than "SS" is treated as unsigned short.
                if (lutShapeElement.getVr().equalsIgnoreCase("SS"))
                {
                    lutEntryCount = ((SignedShortElement)lutShapeElement).getValues()[0];
                    lutFirstValue = ((SignedShortElement)lutShapeElement).getValues()[1];
                    lutBitDepth = ((SignedShortElement)lutShapeElement).getValues()[2];
                }
                else
                {
                    lutEntryCount = ((UnsignedShortElement)lutShapeElement).getValues()[0];
                    lutFirstValue = ((UnsignedShortElement)lutShapeElement).getValues()[1];
                    lutBitDepth = ((UnsignedShortElement)lutShapeElement).getValues()[2];
                }
                // A stored entry count of 0 is taken as 65536 entries: descriptor values 0, 0, 16
                // give lutEntryCount 65536, lutFirstValue 0, lutBitDepth 16.
                if (lutEntryCount == 0)
                    lutEntryCount = 65536;
            }
    
            DicomElement lutExplanationElement = (DicomElement)lutItem.findElement("0028,3003");
            if ((lutExplanationElement != null) && (lutExplanationElement.getValueLength() != 0L))
                lutExplanation = lutExplanationElement.getValue();
    
            DicomElement lutDataElement = (DicomElement)lutItem.findElement("0028,3006");
            if ((lutDataElement != null) && (lutDataElement.getValueLength() != 0L))
            {
                // Data held as US or OW is read into an int array; any other VR leaves lutData
                // null, and then buildDataset writes no LUT sequence.
                if (lutDataElement.getVr().equalsIgnoreCase("US"))
                    lutData = ((UnsignedShortElement)lutDataElement).getValues();
                else
                if (lutDataElement.getVr().equalsIgnoreCase("OW"))
                    lutData = ((OtherWordValue)lutDataElement).getWords();
            }
        }
    
        DicomElement presentationLutShapeElement = (DicomElement)dataset.getElement("2050,0020");
        if ((presentationLutShapeElement != null) && (presentationLutShapeElement.getValueLength() != 0L))
            presentationLutShape = presentationLutShapeElement.getValue();
    
        // Descriptors come from the dataset's getters rather than from element reads, so they are
        // overwritten here even when the dataset has no palette.
        redPaletteDescriptor = dataset.getRedPaletteDescriptor();
        greenPaletteDescriptor = dataset.getGreenPaletteDescriptor();
        bluePaletteDescriptor = dataset.getBluePaletteDescriptor();
    
        DicomElement redPaletteElement = (DicomElement)dataset.getElement("0028,1201");
        // Each channel is kept only if the element exists and is not empty, and getPaletteData
        // later returns nothing unless all three are present.
        if ((redPaletteElement != null) && (redPaletteElement.getValueLength() != 0L))
            redPaletteData = ((OtherWordValue)redPaletteElement).getValueBytes(false);
    
        DicomElement greenPaletteElement = (DicomElement)dataset.getElement("0028,1202");
        if ((greenPaletteElement != null) && (greenPaletteElement.getValueLength() != 0L))
            greenPaletteData = ((OtherWordValue)greenPaletteElement).getValueBytes(false);
    
        DicomElement bluePaletteElement = (DicomElement)dataset.getElement("0028,1203");
        if ((bluePaletteElement != null) && (bluePaletteElement.getValueLength() != 0L))
            bluePaletteData = ((OtherWordValue)bluePaletteElement).getValueBytes(false);
    
        DicomElement iccProfileElement = (DicomElement)dataset.getElement("0028,2000");
        if ((iccProfileElement != null) && (iccProfileElement.getValueLength() != 0L))
            iccProfile = iccProfileElement.getValueBytes(false);
    
        DicomElement shutterShapeElement = (DicomElement)dataset.getElement("0018,1600");
        if ((shutterShapeElement != null) && (shutterShapeElement.getValueLength() != 0L))
            shutterShape = shutterShapeElement.getValue();
    
        DicomElement shutterLeftElement = (DicomElement)dataset.getElement("0018,1602");
        // The four edges are parsed as floats from their text values; non-numeric text makes
        // parseFloat throw NumberFormatException.
        if ((shutterLeftElement != null) && (shutterLeftElement.getValueLength() != 0L))
            shutterLeftEdge = Float.parseFloat(shutterLeftElement.getValue());
    
        DicomElement shutterRightElement = (DicomElement)dataset.getElement("0018,1604");
        if ((shutterRightElement != null) && (shutterRightElement.getValueLength() != 0L))
            shutterRightEdge = Float.parseFloat(shutterRightElement.getValue());
    
        DicomElement shutterTopElement = (DicomElement)dataset.getElement("0018,1606");
        if ((shutterTopElement != null) && (shutterTopElement.getValueLength() != 0L))
            shutterTopEdge = Float.parseFloat(shutterTopElement.getValue());
    
        DicomElement shutterBottomElement = (DicomElement)dataset.getElement("0018,1608");
        if ((shutterBottomElement != null) && (shutterBottomElement.getValueLength() != 0L))
            shutterBottomEdge = Float.parseFloat(shutterBottomElement.getValue());
    
        DicomElement circularCenterElement = (DicomElement)dataset.getElement("0018,1610");
        if ((circularCenterElement != null) && (circularCenterElement.getValueLength() != 0L))
        {
            // Values are split on backslash: "120\80" gives X 120 and Y 80; any token count other
            // than two leaves the centre unchanged.
            StringTokenizer tokenizer = new StringTokenizer(circularCenterElement.getValue(), "\\");
            if (tokenizer.countTokens() == 2)
            {
                circularCenterX = Float.parseFloat(tokenizer.nextToken());
                circularCenterY = Float.parseFloat(tokenizer.nextToken());
            }
        }
    
        DicomElement circularRadiusElement = (DicomElement)dataset.getElement("0018,1612");
        if ((circularRadiusElement != null) && (circularRadiusElement.getValueLength() != 0L))
            circularRadius = Float.parseFloat(circularRadiusElement.getValue());
    
        DicomElement polygonElement = (DicomElement)dataset.getElement("0018,1620");
        if ((polygonElement != null) && (polygonElement.getValueLength() != 0L))
        {
            StringTokenizer tokenizer = new StringTokenizer(polygonElement.getValue(), "\\");
            // The array is sized from the token count before parsing, so "10\20\30\40" yields four
            // floats 10, 20, 30, 40 in that order.
            polygonVertices = new float[tokenizer.countTokens()];
            int i = 0;
            while (tokenizer.hasMoreTokens())
            {
                polygonVertices[i++] = Float.parseFloat(tokenizer.nextToken());
            }
        }
    
        UnsignedShortElement shutterPresentationElement = (UnsignedShortElement)dataset.getElement("0018,1622");
        if ((shutterPresentationElement != null) && (shutterPresentationElement.getValueLength() != 0L))
        {
            int[] values = shutterPresentationElement.getValues();
            // Only the first value is kept when the element carries several.
            shutterPresentationValue = values[0];
        }
    
    }

//---------- DicomPresentationState.copyStudyFields ----------
    public void copyStudyFields(DicomObject source)
    {

        // Copies the study, patient and source identity fields from any DicomObject, mostly
        // through its cached getters; it is called by loadFromDataset and can also seed a new
        // state from the image it will describe.
        sourcePath = source.getReferencedPath();
        sourceName = source.getReferencedUid();
        characterSet = source.getCharsetCached();
        studyDate = source.getStudyDateCached();
        studyTime = source.getStudyTimeCached();
        accessionNumber = source.getAccessionNumberCached();
        institutionName = source.getInstitutionNameRaw();
        referringPhysician = source.getReferringPhysicianCached();
        studyUid = source.getStudyUidCached();
        studyId = source.getStudyIdCached();
        studyDescription = source.getStudyDescriptionCached();
        manufacturer = source.getManufacturerRaw();
        patientName = source.getPatientNameCached();
        patientId = source.getPatientIdCached();
        patientIdIssuer = source.getIssuerOfPatientIdCached();
        patientBirthDate = source.getPatientBirthCached();
        patientSex = source.getPatientSexCached();
    
        // The same rescale reads as in loadFromDataset, so a state seeded from an image starts
        // with that image's slope and intercept.
        DicomElement rescaleInterceptElement = (DicomElement)source.getElement("0028,1052");
        if ((rescaleInterceptElement != null) && (rescaleInterceptElement.getValueLength() != 0L))
            rescaleIntercept = Double.parseDouble(rescaleInterceptElement.getValue());
    
        DicomElement rescaleSlopeElement = (DicomElement)source.getElement("0028,1053");
        if ((rescaleSlopeElement != null) && (rescaleSlopeElement.getValueLength() != 0L))
            rescaleSlope = Double.parseDouble(rescaleSlopeElement.getValue());
    
        DicomElement rescaleTypeElement = (DicomElement)source.getElement("0028,1054");
        // With no 0028,1054 the type becomes "US"; an element that is present but empty gives
        // whatever getValue returns for it.
        if (rescaleTypeElement != null)
            rescaleType = rescaleTypeElement.getValue();
        else
            rescaleType = "US";
    
    }

//---------- DicomPresentationState.buildDataset ----------
    public DicomObject buildDataset(int byteOrder)
    {
    
        // Builds a new object each call, so the state's own fields are only read and a caller can
        // build several datasets with different byte orders.
        DicomObject ds = new DicomObject();
    

        ds.setTransferSyntaxCode(byteOrder);
    
        // The file meta group is always written with encoding code 1.
        int fileMetaOrder = 1;
        // Running sum of the total lengths of the six group 0002 elements that follow the group
        // length element; the group length element itself is not counted.
        long metaLength = 0;
    
        // The group length element is inserted first with no value, because its value is only
        // known after every other meta element has been sized; its value is set further down.
        UnsignedLongElement metaGroupLength = new UnsignedLongElement();
        metaGroupLength.setTag("0002,0000");
        metaGroupLength.setByteOrder(fileMetaOrder);
        ds.insertElementSorted(metaGroupLength);
    
        // Two bytes, 0 then 1, form the meta version value.
        byte[] versionBytes = new byte[2];
        versionBytes[0] = (byte)0;
        versionBytes[1] = (byte)1;
    
        OtherByteElement metaVersionElement = new OtherByteElement();
        metaVersionElement.setTag("0002,0001");
        metaVersionElement.setValue(versionBytes, false);
        metaVersionElement.setByteOrder(fileMetaOrder);
        ds.insertElementSorted(metaVersionElement);
        metaLength += metaVersionElement.getTotalLength();
    
        UidElement metaMediaUid = new UidElement();
        metaMediaUid.setTag("0002,0002");
        metaMediaUid.setValueString(sopClassUid);
        metaMediaUid.setByteOrder(fileMetaOrder);
        ds.insertElementSorted(metaMediaUid);
        metaLength += metaMediaUid.getTotalLength();
    
        UidElement metaObjectUid = new UidElement();
        metaObjectUid.setTag("0002,0003");
        metaObjectUid.setValueString(sopInstanceUid);
        metaObjectUid.setByteOrder(fileMetaOrder);
        ds.insertElementSorted(metaObjectUid);
        metaLength += metaObjectUid.getTotalLength();
    
        UidElement metaTransferUid = new UidElement();
        metaTransferUid.setTag("0002,0010");
        // The transfer syntax UID is looked up from the same byteOrder code used for every element
        // outside group 0002.
        metaTransferUid.setValueString(TransferSyntax.uidFromCode(byteOrder));
        metaTransferUid.setByteOrder(fileMetaOrder);
        ds.insertElementSorted(metaTransferUid);
        metaLength += metaTransferUid.getTotalLength();
    
        UidElement implementationElement = new UidElement();
        implementationElement.setTag("0002,0012");
        implementationElement.setValueString(ImplementationIdentity.getInstance().getImplementationClassUid());
        implementationElement.setByteOrder(fileMetaOrder);
        ds.insertElementSorted(implementationElement);
        metaLength += implementationElement.getTotalLength();
    
        ShortStringElement versionElement = new ShortStringElement();
        versionElement.setTag("0002,0013");
        versionElement.setValueString(ImplementationIdentity.getInstance().getApplicationEntityTitle());
        versionElement.setByteOrder(fileMetaOrder);
        ds.insertElementSorted(versionElement);
        metaLength += versionElement.getTotalLength();
    
        // Now that all six meta elements are added, their summed lengths become the group length
        // value.
        metaGroupLength.setValues(new long[] { metaLength });
    
        CodeStringValue characterSetElement = new CodeStringValue();
        characterSetElement.setTag("0008,0005");
        characterSetElement.setValueString(characterSet);
        characterSetElement.setByteOrder(byteOrder);
        ds.insertElementSorted(characterSetElement);
    
        // Timestamp strings are built by concatenation: day is the year at width 4 plus month and
        // day at width 2, and second is hour, minute and second at width 2; Calendar.MONTH counts
        // from 0, hence the +1, so the first month gives 1.
        Calendar calendar = GregorianCalendar.getInstance();
        String year = "" + FormatUtil.formatDecimal(calendar.get(Calendar.YEAR), 4);
        String month = year + FormatUtil.formatDecimal(calendar.get(Calendar.MONTH) + 1, 2);
        String day = month + FormatUtil.formatDecimal(calendar.get(Calendar.DAY_OF_MONTH), 2);
        String hour = "" + FormatUtil.formatDecimal(calendar.get(Calendar.HOUR_OF_DAY), 2);
        String minute = hour + FormatUtil.formatDecimal(calendar.get(Calendar.MINUTE), 2);
        String second = minute + FormatUtil.formatDecimal(calendar.get(Calendar.SECOND), 2);
    
        // Content date and time use the clock of this call, not any value read from the source.
        DateValue contentDateElement = new DateValue();
        contentDateElement.setTag("0008,0012");
        contentDateElement.setValueString(day);
        contentDateElement.setByteOrder(byteOrder);
        ds.insertElementSorted(contentDateElement);
    
        TimeElement contentTimeElement = new TimeElement();
        contentTimeElement.setTag("0008,0013");
        contentTimeElement.setValueString(second);
        contentTimeElement.setByteOrder(byteOrder);
        ds.insertElementSorted(contentTimeElement);
    
        // SOP class and instance UIDs are written both here and in the file meta group, from the
        // same two fields.
        UidElement mediaElement = new UidElement();
        mediaElement.setTag("0008,0016");
        mediaElement.setValueString(sopClassUid);
        mediaElement.setByteOrder(byteOrder);
        ds.insertElementSorted(mediaElement);
    
        UidElement objectElement = new UidElement();
        objectElement.setTag("0008,0018");
        objectElement.setValueString(sopInstanceUid);
        objectElement.setByteOrder(byteOrder);
        ds.insertElementSorted(objectElement);
    
        DateValue studyDateElement = new DateValue();
        studyDateElement.setTag("0008,0020");
        studyDateElement.setValueString(studyDate);
        studyDateElement.setByteOrder(byteOrder);
        ds.insertElementSorted(studyDateElement);
    
        TimeElement studyTimeElement = new TimeElement();
        studyTimeElement.setTag("0008,0030");
        studyTimeElement.setValueString(studyTime);
        studyTimeElement.setByteOrder(byteOrder);
        ds.insertElementSorted(studyTimeElement);
    
        ShortStringElement accessionElement = new ShortStringElement();
        accessionElement.setTag("0008,0050");
        // Every text element in this method gets characterSet through setSpecificCharset before
        // being inserted, so its value is encoded with the dataset's declared character set.
        accessionElement.setSpecificCharset(characterSet);
        accessionElement.setByteOrder(byteOrder);
        accessionElement.setValueString(accessionNumber);
        ds.insertElementSorted(accessionElement);
    
        CodeStringValue modalityElement = new CodeStringValue();
        modalityElement.setTag("0008,0060");
        modalityElement.setByteOrder(byteOrder);
        modalityElement.setValueString(modality);
        ds.insertElementSorted(modalityElement);
    
        LongStringValue manufacturerElement = new LongStringValue();
        manufacturerElement.setTag("0008,0070");
        manufacturerElement.setSpecificCharset(characterSet);
        manufacturerElement.setValueString(manufacturer);
        manufacturerElement.setByteOrder(byteOrder);
        ds.insertElementSorted(manufacturerElement);
    
        LongStringValue institutionElement = new LongStringValue();
        institutionElement.setTag("0008,0080");
        institutionElement.setSpecificCharset(characterSet);
        institutionElement.setValueString(institutionName);
        institutionElement.setByteOrder(byteOrder);
        ds.insertElementSorted(institutionElement);
    
        PersonNameValue referringElement = new PersonNameValue();
        referringElement.setTag("0008,0090");
        referringElement.setSpecificCharset(characterSet);
        referringElement.setValueString(referringPhysician);
        referringElement.setByteOrder(byteOrder);
        ds.insertElementSorted(referringElement);
    
        LongStringValue studyDescriptionElement = new LongStringValue();
        studyDescriptionElement.setTag("0008,1030");
        studyDescriptionElement.setSpecificCharset(characterSet);
        studyDescriptionElement.setValueString(studyDescription);
        studyDescriptionElement.setByteOrder(byteOrder);
        ds.insertElementSorted(studyDescriptionElement);
    
        LongStringValue seriesDescriptionElement = new LongStringValue();
        seriesDescriptionElement.setTag("0008,103E");
        seriesDescriptionElement.setSpecificCharset(characterSet);
        seriesDescriptionElement.setValueString(seriesDescription);
        seriesDescriptionElement.setByteOrder(byteOrder);
        ds.insertElementSorted(seriesDescriptionElement);
    
        // The sequence is inserted even when the list is empty, so the output always has
        // 0008,1115, possibly with no items.
        SequenceElement referencedSeriesSeq = new SequenceElement();
        referencedSeriesSeq.setTag("0008,1115");
        referencedSeriesSeq.setByteOrder(byteOrder);
        ds.insertElementSorted(referencedSeriesSeq);
        for (int i = 0; i < referencedSeriesItems.size(); i++)
        {
            ReferencedSeries referencedSeries = (ReferencedSeries)referencedSeriesItems.elementAt(i);
            if (referencedSeries != null)
            {
                // Each item is created with ds as its owner and filled by the ReferencedSeries
                // with the same byte order; null entries in the list are skipped.
                SequenceItem item = new SequenceItem(ds);
                referencedSeries.writeTo(item, byteOrder, ds);
                referencedSeriesSeq.addItem(item);
            }
        }
    
        PersonNameValue patientNameElement = new PersonNameValue();
        patientNameElement.setTag("0010,0010");
        patientNameElement.setSpecificCharset(characterSet);
        patientNameElement.setValueString(patientName);
        patientNameElement.setByteOrder(byteOrder);
        ds.insertElementSorted(patientNameElement);
    
        LongStringValue patientIdElement = new LongStringValue();
        patientIdElement.setTag("0010,0020");
        patientIdElement.setSpecificCharset(characterSet);
        patientIdElement.setValueString(patientId);
        patientIdElement.setByteOrder(byteOrder);
        ds.insertElementSorted(patientIdElement);
    
        // Issuer of patient ID is the one patient element left out entirely when empty; the others
        // are written even with empty values.
        if ((patientIdIssuer != null) && (patientIdIssuer.length() > 0))
        {
            LongStringValue patientIdIssuerElement = new LongStringValue();
            patientIdIssuerElement.setTag("0010,0021");
            patientIdIssuerElement.setSpecificCharset(characterSet);
            patientIdIssuerElement.setValueString(patientIdIssuer);
            patientIdIssuerElement.setByteOrder(byteOrder);
            ds.insertElementSorted(patientIdIssuerElement);
        }
    
        DateValue patientBirthElement = new DateValue();
        patientBirthElement.setTag("0010,0030");
        patientBirthElement.setValueString(patientBirthDate);
        patientBirthElement.setByteOrder(byteOrder);
        ds.insertElementSorted(patientBirthElement);
    
        CodeStringValue patientSexElement = new CodeStringValue();
        patientSexElement.setTag("0010,0040");
        patientSexElement.setValueString(patientSex);
        patientSexElement.setByteOrder(byteOrder);
        ds.insertElementSorted(patientSexElement);
    
        // The shutter block is written only for a non-empty shape; with no shape no shutter
        // geometry and no presentation value are written, even if set.
        if ((shutterShape != null) && (shutterShape.length() > 0))
        {
            CodeStringValue shutterShapeElement = new CodeStringValue();
            shutterShapeElement.setTag("0018,1600");
            shutterShapeElement.setValueString(shutterShape);
            shutterShapeElement.setByteOrder(byteOrder);
            ds.insertElementSorted(shutterShapeElement);
    
            // Matching is by substring, so a shape value such as "RECTANGULAR\CIRCULAR" writes
            // both the edge group and the circle group.
            if (shutterShape.indexOf("RECTANGULAR") != -1)
            {
                IntegerStringValue leftElement = new IntegerStringValue();
                leftElement.setTag("0018,1602");
                // The float is cast to int before it becomes text, dropping any fraction: an edge
                // of 12.7 is written as "12".
                leftElement.setValueString("" + (int)shutterLeftEdge);
                leftElement.setByteOrder(byteOrder);
                ds.insertElementSorted(leftElement);
    
                IntegerStringValue rightElement = new IntegerStringValue();
                rightElement.setTag("0018,1604");
                rightElement.setValueString("" + (int)shutterRightEdge);
                rightElement.setByteOrder(byteOrder);
                ds.insertElementSorted(rightElement);
    
                IntegerStringValue topElement = new IntegerStringValue();
                topElement.setTag("0018,1606");
                topElement.setValueString("" + (int)shutterTopEdge);
                topElement.setByteOrder(byteOrder);
                ds.insertElementSorted(topElement);
    
                IntegerStringValue bottomElement = new IntegerStringValue();
                bottomElement.setTag("0018,1608");
                bottomElement.setValueString("" + (int)shutterBottomEdge);
                bottomElement.setByteOrder(byteOrder);
                ds.insertElementSorted(bottomElement);
            }
    
            if (shutterShape.indexOf("CIRCULAR") != -1)
            {
                IntegerStringValue centerElement = new IntegerStringValue();
                centerElement.setTag("0018,1610");
                // Centre text is X, a backslash, then Y, the same order loadFromDataset reads it
                // in: X 120.4 and Y 80.9 give "120\80".
                centerElement.setValueString(((int)circularCenterX + "\\" + (int)circularCenterY));
                centerElement.setByteOrder(byteOrder);
                ds.insertElementSorted(centerElement);
    
                IntegerStringValue radiusElement = new IntegerStringValue();
                radiusElement.setTag("0018,1612");
                radiusElement.setValueString("" + (int)circularRadius);
                radiusElement.setByteOrder(byteOrder);
                ds.insertElementSorted(radiusElement);
            }
    
            if (shutterShape.indexOf("POLYGONAL") != -1)
            {
                IntegerStringValue polygonElement = new IntegerStringValue();
                polygonElement.setTag("0018,1620");
                // Vertices are truncated to int and joined with backslashes: 10.5, 20, 30, 40
                // gives "10\20\30\40"; a null array gives an empty value.
                String vertices = "";
                if (polygonVertices != null)
                {
                    for (int i = 0; i < polygonVertices.length; i++)
                    {
                        vertices += (int)polygonVertices[i];
                        if (i != polygonVertices.length - 1)
                            vertices += "\\";
                    }
                }
                polygonElement.setValueString(vertices);
                polygonElement.setByteOrder(byteOrder);
                ds.insertElementSorted(polygonElement);
            }
    
            // Written whenever a shape is present, with whatever value the field holds, 0 by
            // default.
            UnsignedShortElement shutterPresentationElement = new UnsignedShortElement();
            shutterPresentationElement.setTag("0018,1622");
            shutterPresentationElement.setValues(new int[] { shutterPresentationValue });
            shutterPresentationElement.setByteOrder(byteOrder);
            ds.insertElementSorted(shutterPresentationElement);
        }
    
        UidElement studyInstanceElement = new UidElement();
        studyInstanceElement.setTag("0020,000D");
        studyInstanceElement.setValueString(studyUid);
        studyInstanceElement.setByteOrder(byteOrder);
        ds.insertElementSorted(studyInstanceElement);
    
        UidElement seriesInstanceElement = new UidElement();
        seriesInstanceElement.setTag("0020,000E");
        // seriesUid is empty unless setSeriesUid was called, because loadFromDataset does not read
        // it.
        seriesInstanceElement.setValueString(seriesUid);
        seriesInstanceElement.setByteOrder(byteOrder);
        ds.insertElementSorted(seriesInstanceElement);
    
        ShortStringElement studyIdElement = new ShortStringElement();
        studyIdElement.setTag("0020,0010");
        studyIdElement.setSpecificCharset(characterSet);
        studyIdElement.setValueString(studyId);
        studyIdElement.setByteOrder(byteOrder);
        ds.insertElementSorted(studyIdElement);
    
        IntegerStringValue seriesNumberElement = new IntegerStringValue();
        seriesNumberElement.setTag("0020,0011");
        seriesNumberElement.setValueString(seriesNumber);
        seriesNumberElement.setByteOrder(byteOrder);
        ds.insertElementSorted(seriesNumberElement);
    
        IntegerStringValue instanceNumberElement = new IntegerStringValue();
        instanceNumberElement.setTag("0020,0013");
        instanceNumberElement.setValueString(instanceNumber);
        instanceNumberElement.setByteOrder(byteOrder);
        ds.insertElementSorted(instanceNumberElement);
    
        DecimalStringValue rescaleInterceptElement = new DecimalStringValue();
        rescaleInterceptElement.setTag("0028,1052");
        // The double is turned into text by string concatenation, so the defaults are written as
        // "0.0" for the intercept and "1.0" for the slope.
        rescaleInterceptElement.setValueString("" + rescaleIntercept);
        rescaleInterceptElement.setByteOrder(byteOrder);
        ds.insertElementSorted(rescaleInterceptElement);
    
        DecimalStringValue rescaleSlopeElement = new DecimalStringValue();
        rescaleSlopeElement.setTag("0028,1053");
        rescaleSlopeElement.setValueString("" + rescaleSlope);
        rescaleSlopeElement.setByteOrder(byteOrder);
        ds.insertElementSorted(rescaleSlopeElement);
    
        LongStringValue rescaleTypeElement = new LongStringValue();
        rescaleTypeElement.setTag("0028,1054");
        rescaleTypeElement.setSpecificCharset(characterSet);
        rescaleTypeElement.setValueString(rescaleType);
        rescaleTypeElement.setByteOrder(byteOrder);
        ds.insertElementSorted(rescaleTypeElement);
    
        // Like the other sequences, 0028,3110 is written even with no items; null list entries are
        // skipped.
        SequenceElement voiLutSeq = new SequenceElement();
        voiLutSeq.setTag("0028,3110");
        voiLutSeq.setByteOrder(byteOrder);
        ds.insertElementSorted(voiLutSeq);
        for (int i = 0; i < voiLutItems.size(); i++)
        {
            VoiLut voiLut = (VoiLut)voiLutItems.elementAt(i);
            if (voiLut != null)
            {
                SequenceItem item = new SequenceItem(ds);
                voiLut.writeTo(item, byteOrder, ds);
                voiLutSeq.addItem(item);
            }
        }
    
        // graphicAnnotationItems, which hold GraphicLayer objects, go back under 0070,0001, the
        // tag loadFromDataset read them from.
        SequenceElement graphicLayerSeq = new SequenceElement();
        graphicLayerSeq.setTag("0070,0001");
        graphicLayerSeq.setByteOrder(byteOrder);
        ds.insertElementSorted(graphicLayerSeq);
        for (int i = 0; i < graphicAnnotationItems.size(); i++)
        {
            GraphicLayer graphicLayer = (GraphicLayer)graphicAnnotationItems.elementAt(i);
            if (graphicLayer != null)
            {
                SequenceItem item = new SequenceItem(ds);
                graphicLayer.saveTo(item, byteOrder, ds);
                graphicLayerSeq.addItem(item);
            }
        }
    
        CodeStringValue flippedElement = new CodeStringValue();
        flippedElement.setTag("0070,0041");
        // Flip is always written, as "Y" when set and "N" otherwise, so a loaded " y " comes back
        // as "Y".
        if (flipped)
            flippedElement.setValueString("Y");
        else
            flippedElement.setValueString("N");
        flippedElement.setByteOrder(byteOrder);
        ds.insertElementSorted(flippedElement);
    
        // Rotation is always written as a single unsigned short, 0 when never set.
        UnsignedShortElement rotationElement = new UnsignedShortElement();
        rotationElement.setTag("0070,0042");
        rotationElement.setValues(new int[] { rotation });
        rotationElement.setByteOrder(byteOrder);
        ds.insertElementSorted(rotationElement);
    
        SequenceElement displayedAreaSeq = new SequenceElement();
        displayedAreaSeq.setTag("0070,005A");
        displayedAreaSeq.setByteOrder(byteOrder);
        ds.insertElementSorted(displayedAreaSeq);
        for (int i = 0; i < displayedAreaItems.size(); i++)
        {
            DisplayedArea displayedArea = (DisplayedArea)displayedAreaItems.elementAt(i);
            if (displayedArea != null)
            {
                SequenceItem item = new SequenceItem(ds);
                displayedArea.saveTo(item, byteOrder, ds);
                displayedAreaSeq.addItem(item);
            }
        }
    
        // graphicLayerItems, which hold GraphicLayer2 objects, go back under 0070,0060, whose
        // items GraphicLayer2.store fills.
        SequenceElement graphicLayer2Seq = new SequenceElement();
        graphicLayer2Seq.setTag("0070,0060");
        graphicLayer2Seq.setByteOrder(byteOrder);
        ds.insertElementSorted(graphicLayer2Seq);
        for (int i = 0; i < graphicLayerItems.size(); i++)
        {
            GraphicLayer2 graphicLayer2 = (GraphicLayer2)graphicLayerItems.elementAt(i);
            if (graphicLayer2 != null)
            {
                SequenceItem item = new SequenceItem(ds);
                graphicLayer2.store(item, byteOrder, ds);
                graphicLayer2Seq.addItem(item);
            }
        }
    
        CodeStringValue contentLabelElement = new CodeStringValue();
        contentLabelElement.setTag("0070,0080");
        contentLabelElement.setValueString(contentLabel);
        contentLabelElement.setByteOrder(byteOrder);
        ds.insertElementSorted(contentLabelElement);
    
        LongStringValue contentDescriptionElement = new LongStringValue();
        contentDescriptionElement.setTag("0070,0081");
        contentDescriptionElement.setSpecificCharset(characterSet);
        contentDescriptionElement.setValueString(contentDescription);
        contentDescriptionElement.setByteOrder(byteOrder);
        ds.insertElementSorted(contentDescriptionElement);
    
        // Presentation date and time reuse the build-time day and second strings, so they match
        // the content date and time.
        DateValue presentationDateElement = new DateValue();
        presentationDateElement.setTag("0070,0082");
        presentationDateElement.setValueString(day);
        presentationDateElement.setByteOrder(byteOrder);
        ds.insertElementSorted(presentationDateElement);
    
        TimeElement presentationTimeElement = new TimeElement();
        presentationTimeElement.setTag("0070,0083");
        presentationTimeElement.setValueString(second);
        presentationTimeElement.setByteOrder(byteOrder);
        ds.insertElementSorted(presentationTimeElement);
    
        PersonNameValue creatorNameElement = new PersonNameValue();
        creatorNameElement.setTag("0070,0084");
        creatorNameElement.setSpecificCharset(characterSet);
        creatorNameElement.setValueString(creatorName);
        creatorNameElement.setByteOrder(byteOrder);
        ds.insertElementSorted(creatorNameElement);
    
        // Only the class UID set by the constructors gets the LUT block; a second known UID gets
        // the palette block; any other UID gets neither, though all fields above are still
        // written.
        if (sopClassUid.equals("1.2.840.10008.5.1.4.1.1.11.1"))
        {
            // The LUT sequence depends only on lutData being non-null; the shape element is
            // handled separately below.
            if (lutData != null)
            {
                SequenceElement lutSeqElement = new SequenceElement();
                lutSeqElement.setTag("2050,0010");
                lutSeqElement.setByteOrder(byteOrder);
                ds.insertElementSorted(lutSeqElement);
        
                // The single item's elements are added with addElement in the order descriptor,
                // explanation, data, not through insertElementSorted.
                SequenceItem lutItem = new SequenceItem(ds);
                lutSeqElement.addItem(lutItem);
        
                UnsignedShortElement lutShapeElement = new UnsignedShortElement();
                lutShapeElement.setTag("0028,3002");
                int[] lutShape = new int[3];
                // The reverse of the load rule: 65536 entries are written as a descriptor count of
                // 0, so a LUT loaded with count 0 keeps 0 in the output.
                if (lutEntryCount == 65536)
                    lutShape[0] = 0;
                else
                    lutShape[0] = lutEntryCount;
                lutShape[1] = lutFirstValue;
                lutShape[2] = lutBitDepth;
                lutShapeElement.setValues(lutShape);
                lutShapeElement.setByteOrder(byteOrder);
                lutItem.addElement(lutShapeElement);
        
                LongStringValue lutExplanationElement = new LongStringValue();
                lutExplanationElement.setTag("0028,3003");
                lutExplanationElement.setSpecificCharset(characterSet);
                lutExplanationElement.setValueString(lutExplanation);
                lutExplanationElement.setByteOrder(byteOrder);
                lutItem.addElement(lutExplanationElement);
        
                // Data is always written as US, even when it was loaded from an OW element.
                UnsignedShortElement lutDataElement = new UnsignedShortElement();
                lutDataElement.setTag("0028,3006");
                lutDataElement.setValues(lutData);
                lutDataElement.setByteOrder(byteOrder);
                lutItem.addElement(lutDataElement);
            }
    
            // The shape is written only when non-empty, and only in this class branch.
            if ((presentationLutShape != null) && (presentationLutShape.length() != 0))
            {
                CodeStringValue presentationLutShapeElement = new CodeStringValue();
                presentationLutShapeElement.setTag("2050,0020");
                presentationLutShapeElement.setValueString(presentationLutShape);
                presentationLutShapeElement.setByteOrder(byteOrder);
                ds.insertElementSorted(presentationLutShapeElement);
            }
        }
        else
        if (sopClassUid.equals("1.2.840.10008.5.1.4.1.1.11.3"))
        {
            // The palette branch writes descriptors, data and ICC profile from whatever the fields
            // hold, set by loadFromDataset or by the setters.
            UnsignedShortElement redDescriptorElement = new UnsignedShortElement();
            redDescriptorElement.setTag("0028,1101");
            redDescriptorElement.setValues(redPaletteDescriptor);
            redDescriptorElement.setByteOrder(byteOrder);
            ds.insertElementSorted(redDescriptorElement);
        
            UnsignedShortElement greenDescriptorElement = new UnsignedShortElement();
            greenDescriptorElement.setTag("0028,1102");
            greenDescriptorElement.setValues(greenPaletteDescriptor);
            greenDescriptorElement.setByteOrder(byteOrder);
            ds.insertElementSorted(greenDescriptorElement);
        
            UnsignedShortElement blueDescriptorElement = new UnsignedShortElement();
            blueDescriptorElement.setTag("0028,1103");
            blueDescriptorElement.setValues(bluePaletteDescriptor);
            blueDescriptorElement.setByteOrder(byteOrder);
            ds.insertElementSorted(blueDescriptorElement);
        
            OtherWordValue redDataElement = new OtherWordValue();
            redDataElement.setTag("0028,1201");
            redDataElement.setValue(redPaletteData, false);
            redDataElement.setByteOrder(byteOrder);
            ds.insertElementSorted(redDataElement);
        
            OtherWordValue greenDataElement = new OtherWordValue();
            greenDataElement.setTag("0028,1202");
            greenDataElement.setValue(greenPaletteData, false);
            greenDataElement.setByteOrder(byteOrder);
            ds.insertElementSorted(greenDataElement);
            
            OtherWordValue blueDataElement = new OtherWordValue();
            blueDataElement.setTag("0028,1203");
            blueDataElement.setValue(bluePaletteData, false);
            blueDataElement.setByteOrder(byteOrder);
            ds.insertElementSorted(blueDataElement);
        
            OtherByteElement iccElement = new OtherByteElement();
            iccElement.setTag("0028,2000");
            iccElement.setValue(iccProfile, false);
            iccElement.setByteOrder(byteOrder);
            ds.insertElementSorted(iccElement);
        }
    
        return ds;
    
    }

//---------- DicomPresentationState.getDataset ----------
    public DicomObject getDataset()
    {
        return dataset;
    }

//---------- DicomPresentationState.getCharacterSet ----------
    public String getCharacterSet()
    {
        return characterSet;
    }

//---------- DicomPresentationState.getInstanceNumber ----------
    public String getInstanceNumber()
    {
        return instanceNumber;
    }

//---------- DicomPresentationState.getRescaleType ----------
    public String getRescaleType()
    {
        return rescaleType;
    }

//---------- DicomPresentationState.getRescaleSlope ----------
    public double getRescaleSlope()
    {
        return rescaleSlope;
    }

//---------- DicomPresentationState.getRescaleIntercept ----------
    public double getRescaleIntercept()
    {
        return rescaleIntercept;
    }

//---------- DicomPresentationState.getReferencedSeriesItems ----------
    public Vector getReferencedSeriesItems()
    {
        // Returns the live list, so changes made by a caller affect matchesSeriesFrame and later
        // calls to buildDataset.
        return referencedSeriesItems;
    }

//---------- DicomPresentationState.appliesTo ----------
    public boolean appliesTo(DicomImage image)
    {
        // Image indexes count from 0 while the frame numbers in referenced images count from 1, so
        // index 0 is looked up as frame 1.
        int frame = image.getIndex() + 1;
        return matchesSeriesFrame(image.getDataset().getSopInstanceUidCached(), frame);
    }

//---------- DicomPresentationState.matchesSeriesFrame ----------
    public boolean matchesSeriesFrame(String sopInstanceUid, int frame)
    {
    
        // Check each referenced series.
	    for (int i = 0; i < referencedSeriesItems.size(); i++)
	    {
	        // Returns true as soon as any referenced image in any referenced series names the
	        // instance, comparing UIDs case-insensitively, and either lists no frames or lists the
	        // given frame; for frames {2, 5}, frame 5 matches and frame 3 does not.
	        ReferencedSeries referencedSeries = (ReferencedSeries)referencedSeriesItems.elementAt(i);
	        
	        // Check each referenced image.
	        Vector referencedImages = referencedSeries.getReferencedImages();
	        for (int j = 0; j < referencedImages.size(); j++)
				{
		        ReferencedImage referencedImage = (ReferencedImage)referencedImages.elementAt(j);
        
		        // Does this referenced image name the given instance?
        
		        if (referencedImage.getInstanceUid().equalsIgnoreCase(sopInstanceUid))
		        {
		    		int[] frames = referencedImage.getFrames();
	
		    		// No frames means all frames.
	
		    		if ((frames == null) || (frames.length == 0))
	                    return true;
		    		else
		            {
		        		// There are frames, check which so we don't apply this
		        		// presentation state to the entire series.

		        		for (int i1 = 0; i1 < frames.length; i1++)
		        		{
		        	    	if (frames[i1] == frame)
		                        return true;
		        		}
		            }
		    	}
			}
	    }

        // Reached when no series lists the instance with a matching frame, including when there
        // are no referenced series at all.
        return false;
    
    }

//---------- DicomPresentationState.findDisplayedAreas ----------
    public Vector findDisplayedAreas(String sopInstanceUid, int frame)
    {
    
        // Collects every displayed area that applies, not just the first: an area with its own
        // image references is checked against them; one without falls back to the series-level
        // matchesSeriesFrame.
        Vector items = new Vector();
    
        // Check each displayed area
        for (int i = 0; i < displayedAreaItems.size(); i++)
        {
            DisplayedArea displayedArea = (DisplayedArea)displayedAreaItems.elementAt(i);
    		Vector referencedImages = displayedArea.getItems();
    		if ((referencedImages != null) && (referencedImages.size() > 0))
    		{
                boolean appliesHere = false;
                // appliesHere stops both loops once an area matches, so each area is added at most
                // once even if several of its references match.
                for (int j = 0; (j < referencedImages.size()) && (!appliesHere); j++)
                {
        	    	// Check that each SOP instance matches.
        
        	    	ReferencedImage referencedImage = (ReferencedImage)referencedImages.elementAt(j);
        	    	if (referencedImage.getInstanceUid().equalsIgnoreCase(sopInstanceUid))
                    {
            			// Check that each frame in the SOP instance matches if
            			// there are frames listed.
                
            			int[] frames = referencedImage.getFrames();
        	    		if ((frames == null) || (frames.length == 0))
                        {
            				// There are no frames listed, so all images apply.
                            items.addElement(displayedArea);
                            appliesHere = true;
                        }
                        else
                        {
                			// There are frames listed, so check each frame.
                
                			for (int i1 = 0; (i1 < frames.length) && (!appliesHere); i1++)
                			{
                    	    	if (frames[i1] == frame)
                                {
                                    items.addElement(displayedArea);
                                    appliesHere = true;
                                }
                			}
                		}   
        	    	}
    		    }
    		}
            else
            {
                // No referenced image - check whether this presentation
        	    // state matches the series and frame.
        
                if (matchesSeriesFrame(sopInstanceUid, frame))
                    items.addElement(displayedArea);
            }
        }
    
        // An empty vector, never null, means no displayed area applies to that instance and frame.
        return items;
    
    }

//---------- DicomPresentationState.findGraphicAnnotations ----------
    public Vector findGraphicAnnotations(String sopInstanceUid, int frame)
    {
    
        // The same matching rule as findDisplayedAreas, applied to the GraphicLayer objects in
        // graphicAnnotationItems.
        Vector items = new Vector();
    
        // Check each graphic annotation.
        for (int i = 0; i < graphicAnnotationItems.size(); i++)
        {
            GraphicLayer graphicLayer = (GraphicLayer)graphicAnnotationItems.elementAt(i);
            Vector referencedImages = graphicLayer.getReferencedImages();
            if ((referencedImages != null) && (referencedImages.size() > 0))
            {
                boolean appliesHere = false;
                // appliesHere ends the search after the first match so a layer is not added twice.
                for (int j = 0; (j < referencedImages.size()) && (!appliesHere); j++)
                {
        	    	// Check that each SOP instance matches.
        
        	    	ReferencedImage referencedImage = (ReferencedImage)referencedImages.elementAt(j);
        	    	if (referencedImage.getInstanceUid().equalsIgnoreCase(sopInstanceUid))
                    {
            			// Check that each frame in the SOP instance matches if
            			// there are frames listed.
                
            			int[] frames = referencedImage.getFrames();
        	    		if ((frames == null) || (frames.length == 0))
                        {
            				// There are no frames listed, so all images apply.
                            items.addElement(graphicLayer);
                            appliesHere = true;
                        }
                        else
                        {
                			// There are frames listed, so check each frame.
                
                			for (int i1 = 0; (i1 < frames.length) && (!appliesHere); i1++)
                			{
                    	    	if (frames[i1] == frame)
                                {
                                    items.addElement(graphicLayer);
                                    appliesHere = true;
                                }
                			}
                		}   
        	    	}
    		    }
            }
            else
            {
                // No referenced image - check whether this presentation
        	    // state matches the series and frame.
        
                if (matchesSeriesFrame(sopInstanceUid, frame))
                    items.addElement(graphicLayer);
            }
        }
    
        // An empty vector, never null, means no annotation applies.
        return items;
    
    }

//---------- DicomPresentationState.getRotation ----------
    public int getRotation()
    {
        return rotation;
    }

//---------- DicomPresentationState.isFlipped ----------
    public boolean isFlipped()
    {
        return flipped;
    }

//---------- DicomPresentationState.findVoiLutItem ----------
    public VoiLut findVoiLutItem(String sopInstanceUid, int frame)
    {
    	
        // Check each VOI LUT Item.
        for (int i = 0; i < voiLutItems.size(); i++)
        {
            // Unlike the two collecting methods, this returns the first VoiLut in list order that
            // applies, so a later matching item is never reached.
            VoiLut voiLut = (VoiLut)voiLutItems.elementAt(i);
    		Vector elements = voiLut.getElements();
    		// A VoiLut with referenced images is checked against them only; one with none is taken
    		// as applying wherever the state's referenced series match.
    		if ((elements != null) && (elements.size() > 0))
    		{
    	    	// Check that each SOP instance matches.
    	    	for (int j = 0; j < elements.size(); j++)
    	    	{
    	        	ReferencedImage referencedImage = (ReferencedImage)elements.elementAt(j);
    	        	if (referencedImage.getInstanceUid().equalsIgnoreCase(sopInstanceUid))
    	        	{
			    		// Check that each frame in the SOP instance matches if
			    		// there are frames listed.
			    		
			    		int[] frames = referencedImage.getFrames();
			    		if ((frames == null) || (frames.length == 0))
			    		{
			    			// There are no frames listed, so all images apply.
			    			return voiLut;
			    		}
			    		else
			    		{
			    			// There are frames listed, so check each frame.
			    			
			    			for (int i1 = 0; i1 < frames.length; i1++)
			    			{
		    				    if (frames[i1] == frame)
		                            return voiLut;
			    			}
			    		}
    	        	}
    	    	}
    		}
    		else
    		{
    		    // No referenced images, so this is a general purpose VOI LUT
    		    // which might apply to the image. We need to check whether the
    		    // series and frame matches.
    		    
    		    if (matchesSeriesFrame(sopInstanceUid, frame))
    		        return voiLut;
    		}
        }
    
        // null means no VOI LUT in this state applies to the instance and frame.
        return null;
    
    }

//---------- DicomPresentationState.getLutBitDepth ----------
    public int getLutBitDepth()
    {
        return lutBitDepth;
    }

//---------- DicomPresentationState.getLutData ----------
    public int[] getLutData()
    {
        // Returns the stored array itself; the caller sees data loaded as US or OW the same way,
        // as ints.
        return lutData;
    }

//---------- DicomPresentationState.getPresentationLutShape ----------
    public String getPresentationLutShape()
    {
        return presentationLutShape;
    }

//---------- DicomPresentationState.getPaletteData ----------
    public byte[][] getPaletteData()
    {
    
        // All three channels must be present; if any one is null the whole result is null rather
        // than a partial palette.
        if ((redPaletteData == null) || (greenPaletteData == null) || (bluePaletteData == null))
            return null;
        else
        {
            // Row 0 is red, row 1 green, row 2 blue; the rows are the stored arrays themselves.
            byte[][] paletteData = new byte[3][];
            paletteData[0] = redPaletteData;
            paletteData[1] = greenPaletteData;
            paletteData[2] = bluePaletteData;
            return paletteData;
        }
    
    }

//---------- DicomPresentationState.getShutterShape ----------
    public String getShutterShape()
    {
        return shutterShape;
    }

//---------- DicomPresentationState.getShutterLeftEdge ----------
    public float getShutterLeftEdge()
    {
        return shutterLeftEdge;
    }

//---------- DicomPresentationState.getShutterTopEdge ----------
    public float getShutterTopEdge()
    {
        return shutterTopEdge;
    }

//---------- DicomPresentationState.getShutterRightEdge ----------
    public float getShutterRightEdge()
    {
        return shutterRightEdge;
    }

//---------- DicomPresentationState.getShutterBottomEdge ----------
    public float getShutterBottomEdge()
    {
        return shutterBottomEdge;
    }

//---------- DicomPresentationState.getCircularCenterY ----------
    public float getCircularCenterY()
    {
        return circularCenterY;
    }

//---------- DicomPresentationState.getCircularCenterX ----------
    public float getCircularCenterX()
    {
        return circularCenterX;
    }

//---------- DicomPresentationState.getCircularRadius ----------
    public float getCircularRadius()
    {
        return circularRadius;
    }

//---------- DicomPresentationState.getPolygonVertices ----------
    public float[] getPolygonVertices()
    {
        return polygonVertices;
    }

//---------- DicomPresentationState.getSourcePath ----------
    public String getSourcePath()
    {
        return sourcePath;
    }

//---------- DicomPresentationState.getSourceName ----------
    public String getSourceName()
    {
        return sourceName;
    }

//---------- DicomPresentationState.getStudyDate ----------
    public String getStudyDate()
    {
        return studyDate;
    }

//---------- DicomPresentationState.getStudyTime ----------
    public String getStudyTime()
    {
        return studyTime;
    }

//---------- DicomPresentationState.getStudyDescription ----------
    public String getStudyDescription()
    {
        return studyDescription;
    }

//---------- DicomPresentationState.getAccessionNumber ----------
    public String getAccessionNumber()
    {
        return accessionNumber;
    }

//---------- DicomPresentationState.getModality ----------
    public String getModality()
    {
        return modality;
    }

//---------- DicomPresentationState.getInstitutionName ----------
    public String getInstitutionName()
    {
        return institutionName;
    }

//---------- DicomPresentationState.getReferringPhysician ----------
    public String getReferringPhysician()
    {
        return referringPhysician;
    }

//---------- DicomPresentationState.getPatientName ----------
    public String getPatientName()
    {
        return patientName;
    }

//---------- DicomPresentationState.getPatientId ----------
    public String getPatientId()
    {
        return patientId;
    }

//---------- DicomPresentationState.getPatientIdIssuer ----------
    public String getPatientIdIssuer()
    {
        return patientIdIssuer;
    }

//---------- DicomPresentationState.getPatientBirthDate ----------
    public String getPatientBirthDate()
    {
        return patientBirthDate;
    }

//---------- DicomPresentationState.getPatientSex ----------
    public String getPatientSex()
    {
        return patientSex;
    }

//---------- DicomPresentationState.getStudyUid ----------
    public String getStudyUid()
    {
        return studyUid;
    }

//---------- DicomPresentationState.getSeriesUid ----------
    public String getSeriesUid()
    {
        return seriesUid;
    }

//---------- DicomPresentationState.getStudyId ----------
    public String getStudyId()
    {
        return studyId;
    }

//---------- DicomPresentationState.getSeriesNumber ----------
    public String getSeriesNumber()
    {
        return seriesNumber;
    }

//---------- DicomPresentationState.getSeriesDescription ----------
    public String getSeriesDescription()
    {
        return seriesDescription;
    }

//---------- DicomPresentationState.getSopInstanceUid ----------
    public String getSopInstanceUid()
    {
        return sopInstanceUid;
    }

//---------- DicomPresentationState.getSopClassUid ----------
    public String getSopClassUid()
    {
        return sopClassUid;
    }

//---------- DicomPresentationState.nextGraphicLayerOrder ----------
    public int nextGraphicLayerOrder()
    {
    
        // Takes the highest layer order among graphicLayerItems and adds one: orders 2 and 5 give
        // 6; an empty list, or one whose orders are all 0 or negative, gives 1 because the scan
        // starts at 0.
        int nextLayerOrder = 0;
        for (int i = 0; i < graphicLayerItems.size(); i++)
        {
            GraphicLayer2 graphicLayer2 = (GraphicLayer2)graphicLayerItems.elementAt(i);
            if (graphicLayer2.getLayerOrder() > nextLayerOrder)
                nextLayerOrder = graphicLayer2.getLayerOrder();
        }
    
        return nextLayerOrder + 1;
    
    }

//---------- DicomPresentationState.setSeriesUid ----------
    public void setSeriesUid(String seriesUid)
    {
        this.seriesUid = seriesUid;
    }

//---------- DicomPresentationState.setSeriesNumber ----------
    public void setSeriesNumber(String seriesNumber)
    {
        this.seriesNumber = seriesNumber;
    }

//---------- DicomPresentationState.setSeriesDescription ----------
    public void setSeriesDescription(String seriesDescription)
    {
        this.seriesDescription = seriesDescription;
    }

//---------- DicomPresentationState.setSopClassUid ----------
    public void setSopClassUid(String sopClassUid)
    {
        this.sopClassUid = sopClassUid;
    }

//---------- DicomPresentationState.setInstanceNumber ----------
    public void setInstanceNumber(String instanceNumber)
    {
        this.instanceNumber = instanceNumber;
    }

//---------- DicomPresentationState.setContentLabel ----------
    public void setContentLabel(String contentLabel)
    {
        this.contentLabel = contentLabel;
    }

//---------- DicomPresentationState.setCreatorName ----------
    public void setCreatorName(String creatorName)
    {
        this.creatorName = creatorName;
    }

//---------- DicomPresentationState.setPresentationLutShape ----------
    public void setPresentationLutShape(String presentationLutShape)
    {
        this.presentationLutShape = presentationLutShape;
    }

//---------- DicomPresentationState.setLutEntryCount ----------
    public void setLutEntryCount(int lutEntryCount)
    {
        this.lutEntryCount = lutEntryCount;
    }

//---------- DicomPresentationState.setLutFirstValue ----------
    public void setLutFirstValue(int lutFirstValue)
    {
        this.lutFirstValue = lutFirstValue;
    }

//---------- DicomPresentationState.setLutBitDepth ----------
    public void setLutBitDepth(int lutBitDepth)
    {
        this.lutBitDepth = lutBitDepth;
    }

//---------- DicomPresentationState.setLutData ----------
    public void setLutData(int[] lutData)
    {
        this.lutData = lutData;
    }

//---------- DicomPresentationState.setRedPaletteDescriptor ----------
    public void setRedPaletteDescriptor(int[] redPaletteDescriptor)
    {
        this.redPaletteDescriptor = redPaletteDescriptor;
    }

//---------- DicomPresentationState.setGreenPaletteDescriptor ----------
    public void setGreenPaletteDescriptor(int[] greenPaletteDescriptor)
    {
        this.greenPaletteDescriptor = greenPaletteDescriptor;
    }

//---------- DicomPresentationState.setBluePaletteDescriptor ----------
    public void setBluePaletteDescriptor(int[] bluePaletteDescriptor)
    {
        this.bluePaletteDescriptor = bluePaletteDescriptor;
    }

//---------- DicomPresentationState.setRedPaletteData ----------
    public void setRedPaletteData(byte[] redPaletteData)
    {
        this.redPaletteData = redPaletteData;
    }

//---------- DicomPresentationState.setGreenPaletteData ----------
    public void setGreenPaletteData(byte[] greenPaletteData)
    {
        this.greenPaletteData = greenPaletteData;
    }

//---------- DicomPresentationState.setBluePaletteData ----------
    public void setBluePaletteData(byte[] bluePaletteData)
    {
        this.bluePaletteData = bluePaletteData;
    }

//---------- DicomPresentationState.setShutterShape ----------
    public void setShutterShape(String shutterShape)
    {
        this.shutterShape = shutterShape;
    }

//---------- DicomPresentationState.setShutterLeftTop ----------
    public void setShutterLeftTop(float shutterLeftEdge, float shutterTopEdge)
    {
        // Left and top are set together; the right and bottom pair has its own setter below.
        this.shutterLeftEdge = shutterLeftEdge;
        this.shutterTopEdge = shutterTopEdge;
    }

//---------- DicomPresentationState.setShutterRightBottom ----------
    public void setShutterRightBottom(float shutterRightEdge, float shutterBottomEdge)
    {
        this.shutterRightEdge = shutterRightEdge;
        this.shutterBottomEdge = shutterBottomEdge;
    }

//---------- DicomPresentationState.setCircularCenter ----------
    public void setCircularCenter(float circularCenterY, float circularCenterX)
    {
        // Parameters come in Y then X order, unlike the X then Y order the centre is read and
        // written in, so callers must pass the row value first.
        this.circularCenterY = circularCenterY;
        this.circularCenterX = circularCenterX;
    }

//---------- DicomPresentationState.setCircularRadius ----------
    public void setCircularRadius(float circularRadius)
    {
        this.circularRadius = circularRadius;
    }

//---------- DicomPresentationState.setPolygonVertices ----------
    public void setPolygonVertices(float[] polygonVertices)
    {
        this.polygonVertices = polygonVertices;
    }

//---------- DicomPresentationState.setShutterPresentationValue ----------
    public void setShutterPresentationValue(int shutterPresentationValue)
    {
        this.shutterPresentationValue = shutterPresentationValue;
    }

//---------- DicomPresentationState.setRotation ----------
    public void setRotation(int rotation)
    {
        this.rotation = rotation;
    }

//---------- DicomPresentationState.setFlipped ----------
    public void setFlipped(boolean flipped)
    {
        this.flipped = flipped;
    }

//---------- DicomPresentationState.addReferencedSeriesItem ----------
    public ReferencedSeries addReferencedSeriesItem(ReferencedSeries referencedSeries)
    {
    
        // Series are unique by series UID, compared case-insensitively: if one is already held,
        // that existing object is returned and the argument is not added, so callers should keep
        // using the returned instance.
        for (int i = 0; i < referencedSeriesItems.size(); i++)
        {
            ReferencedSeries referencedSeries2 = (ReferencedSeries)referencedSeriesItems.elementAt(i);
            if (referencedSeries.getSeriesUid().equalsIgnoreCase(referencedSeries2.getSeriesUid()))
                return referencedSeries2;
        }
    
        // Only a new series UID reaches this point; the argument itself is stored and returned.
        referencedSeriesItems.addElement(referencedSeries);
        return referencedSeries;
    
    }

//---------- DicomPresentationState.addGraphicLayerItem ----------
    public void addGraphicLayerItem(GraphicLayer2 graphicLayer)
    {
        // No duplicate check, unlike addReferencedSeriesItem; the same layer added twice is
        // written twice by buildDataset.
        graphicLayerItems.addElement(graphicLayer);
    }

//---------- DicomPresentationState.addDisplayedAreaItem ----------
    public void addDisplayedAreaItem(DisplayedArea displayedArea)
    {
        displayedAreaItems.addElement(displayedArea);
    }

//---------- DicomPresentationState.addVoiLutItem ----------
    public void addVoiLutItem(VoiLut voiLut)
    {
        voiLutItems.addElement(voiLut);
    }

//---------- DicomPresentationState.addGraphicAnnotationItem ----------
    public void addGraphicAnnotationItem(GraphicLayer graphicAnnotation)
    {
        graphicAnnotationItems.addElement(graphicAnnotation);
    }

//---------- DicomPresentationState.equals ----------
    @Override
    public boolean equals(Object object)
    {
    
        // Equality is identity by SOP instance UID alone; any other object, or null, is unequal.
        if (!(object instanceof DicomPresentationState))
            return false;
        else
        {
            DicomPresentationState presentationState = (DicomPresentationState)object;
            // Uses case-sensitive equals, while the image matching methods compare UIDs
            // case-insensitively.
            return getSopInstanceUid().equals(presentationState.getSopInstanceUid());
        }
    
    }

//---------- DicomPresentationState.compareByPresentationTime ----------
    public int compareByPresentationTime(Object object)
    {
    
        int ret = 0;
    
        // The argument must be a DicomPresentationState; any other object makes the cast throw
        // ClassCastException.
        DicomPresentationState presentationState = (DicomPresentationState)object;
    
        // Dates are compared as strings first and times only break ties; with same-width digit
        // strings this gives date-time order, and an empty date sorts before any non-empty one.
        ret = presentationDate.compareTo(presentationState.presentationDate);
        if (ret == 0)
            ret = presentationTime.compareTo(presentationState.presentationTime);
    
        return ret;
    
    }

//---------- DicomPresentationState.onOpen ----------
    @Override
    public void onOpen(DicomImage image)
    {
        // Overlays are refreshed only when the opened image's state is at least 1; the other
        // listener callbacks in this class do nothing.
        if (image.getState() >= 1)
            image.refreshOverlays();
    }

//---------- DicomPresentationState.onClose ----------
    @Override
    public void onClose(DicomImage image)
    {
    }

//---------- DicomPresentationState.onSave ----------
    @Override
    public void onSave(DicomImage image)
    {
    }

//---------- DicomPresentationState.onExport ----------
    @Override
    public void onExport(DicomImage image)
    {
    }

//---------- DicomPresentationState.onPrint ----------
    @Override
    public void onPrint(DicomImage image)
    {
    }

//---------- DicomPresentationState.onSelect ----------
    @Override
    public void onSelect(DicomImage image)
    {
    }

//---------- DicomPresentationState.onRefresh ----------
    @Override
    public void onRefresh(DicomImage image)
    {
    }

//---------- DicomPresentationState.onZoom ----------
    @Override
    public void onZoom(DicomImage image)
    {
    }

//---------- DicomPresentationState.onRotate ----------
    @Override
    public void onRotate(DicomImage image)
    {
    }

//---------- DicomPresentationState.onFlip ----------
    @Override
    public void onFlip(DicomImage image)
    {
    }

//---------- DicomPresentationState.onReset ----------
    @Override
    public void onReset(DicomImage image)
    {
    }

//---------- DicomPresentationState.onClear ----------
    @Override
    public void onClear(DicomImage image)
    {
    }

//---------- DicomPresentationState.onUpdate ----------
    @Override
    public void onDelete(DicomImage image)
    {
    }

//---------- DicomPresentationState.onImagesCompared ----------
    @Override
    public void onImagesCompared(RenderedImage image1, RenderedImage image2)
    {
    }

}
