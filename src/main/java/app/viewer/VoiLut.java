/*
 * Models a VOI LUT entry of a presentation state: the images it applies to, an optional lookup
 * table, and window settings. readFrom fills the fields from a sequence item: each
 * referenced-image item becomes a ReferencedImage, and the descriptor, explanation and data come
 * from the first VOI LUT sequence item. writeTo always writes the referenced image sequence, then
 * either the LUT sequence when lutData is set or the window center, width and explanation when it
 * is not, never both. mergeElement adds image references without listing the same image twice.
 */
package app.viewer;

import java.util.Vector;

/**
 * This class represents a VOI LUT (Value Of Interest Look Up Table) module of the DICOM standard.
 */
public class VoiLut {

    /**
     * Supplies the character set for the LUT explanation in writeTo and is passed to each
     * ReferencedImage that readFrom creates.
     */
    private DicomPresentationState dataset   = null;

    /**
     * The VOI LUT module is referenced by 0, 1 or more images (slices). We keep
     * here the images which reference this LUT.
     */
    private Vector                 elements  = new Vector();

    /**
     * The window settings stay at 0 and "" unless they are read or set.
     */
    private double                 windowCenter      = 0;

    private double                 windowWidth       = 0;

    private String                 windowExplanation = "";

    /**
     * Corresponds to attribute '28,3002 LUT Descriptor' [1/3].
     */
    private int                    count     = 0;

    /**
     * Second descriptor value, the first input value the table maps; it keeps its sign when the
     * descriptor is SS, so 0xFF38 reads as -200.
     */
    private int                    firstValue = 0;

    /**
     * Third descriptor value; it stays 8 until a descriptor is read.
     */
    private int                    bitsPerEntry = 8;

    /**
     * Corresponds to attribute '28,3006 LUT Data'.
     */
    private int[]                  lutData   = null;

    /**
     * Written only together with the LUT sequence.
     */
    private String                 lutExplanation = "";

    public VoiLut(DicomPresentationState ds) {
        super();
        dataset = ds;
    }

    /**
     * Reads the module attributes from the given sequence item.
     *
     * @param item
     *            SequenceItem
     */
    public void readFrom(SequenceItem item) {

        // Each item becomes its own ReferencedImage, appended in order; this path does not go
        // through mergeElement, so two items naming the same image stay as two entries.
        SequenceElement referencedSequence = (SequenceElement) item.findElement("0008,1140");
        if (referencedSequence != null) {
            Vector seqItems = referencedSequence.getItems();

            for (int i = 0; i < seqItems.size(); i++) {
                SequenceItem seqItem = (SequenceItem) seqItems.elementAt(i);
                if (seqItem != null) {
                    ReferencedImage refImage = new ReferencedImage(dataset);
                    refImage.readFrom(seqItem);
                    elements.addElement(refImage);
                }
            }
        }

        SequenceElement voiLUTSequence = (SequenceElement) item.findElement("0028,3010");
        // Only the first item of the VOI LUT sequence is read; any further items are ignored.
        if (voiLUTSequence != null && voiLUTSequence.getItems().size() > 0) {
            SequenceItem seqItem = voiLUTSequence.getItem(0);

            DicomElement el = seqItem.findElement("0028,3002");
            // A descriptor is three 16-bit values, 6 bytes; any other length leaves count,
            // firstValue and bitsPerEntry unchanged.
            if (el != null && el.getValueLength() == 6) {
                if (el.getVr().equalsIgnoreCase("SS")) {
                    // Under SS the count and bit depth are masked back to unsigned, so a stored -1
                    // becomes 65535, while the first value keeps its sign.
                    count = (short) ((SignedShortElement) el).getValues()[0] & 0x0000FFFF;
                    firstValue = (short) ((SignedShortElement) el).getValues()[1];
                    bitsPerEntry = (short) ((SignedShortElement) el).getValues()[2] & 0x0000FFFF;
                }
                else {
                    count = ((UnsignedShortElement) el).getValues()[0];
                    firstValue = ((UnsignedShortElement) el).getValues()[1];
                    bitsPerEntry = ((UnsignedShortElement) el).getValues()[2];
                }

                // A count of 0 is read as 65536 entries, one more than 16 bits can hold.
                if (count == 0) {
                    count = 65536;
                }
            }

            LongStringValue ls = (LongStringValue) seqItem.findElement("0028,3003");
            if (ls != null && ls.getValueLength() != 0) {
                lutExplanation = ls.getValue();
            }

            el = seqItem.findElement("0028,3006");
            if (el != null && el.getValueLength() != 0) {
                // LUT data with a VR other than US, SS or OW leaves lutData null, which makes
                // writeTo emit the window attributes instead.
                if (el.getVr().equalsIgnoreCase("US")) {
                    lutData = ((UnsignedShortElement) el).getValues();
                }
                else if (el.getVr().equalsIgnoreCase("SS")) {
                    short[] values = ((SignedShortElement) el).getValues();

                    // SS entries are widened with their sign, so -5 stays -5 rather than becoming
                    // 65531.
                    lutData = new int[values.length];
                    for (int i = 0; i < values.length; i++) {
                        lutData[i] = values[i];
                    }
                }
                else if (el.getVr().equalsIgnoreCase("OW")) {
                    lutData = ((OtherWordValue) el).getWords();
                }
            }
        }

        DecimalStringValue ds = (DecimalStringValue) item.findElement("0028,1050");
        if (ds != null && ds.getValueLength() != 0) {
            // Only token 0 of the string is used; text that is not a number makes
            // Double.parseDouble throw NumberFormatException out of readFrom.
            windowCenter = Double.parseDouble(ds.getToken(0));
        }

        ds = (DecimalStringValue) item.findElement("0028,1051");
        if (ds != null && ds.getValueLength() != 0) {
            windowWidth = Double.parseDouble(ds.getToken(0));
        }

        LongStringValue ls = (LongStringValue) item.findElement("0028,1055");
        if (ls != null && ls.getValueLength() != 0) {
            windowExplanation = ls.getValue();
        }
    }

    /**
     * Writes the module attributes into the given sequence item.
     */
    public void writeTo(SequenceItem item, int byteOrder, DicomObject object) {
        DicomElement el;


        // The referenced image sequence is added even when no images are listed, and gets one new
        // item for each non-null ReferencedImage.
        SequenceElement referencedSequence = new SequenceElement();
        referencedSequence.setTag("0008,1140");
        referencedSequence.setByteOrder(byteOrder);
        item.addElement((DicomElement) referencedSequence);
        for (int i = 0; i < elements.size(); i++) {
            ReferencedImage ri = (ReferencedImage) elements.elementAt(i);
            if (ri != null) {
                SequenceItem seqItem = new SequenceItem(object);
                ri.writeTo(seqItem, byteOrder, object);
                referencedSequence.addItem(seqItem);
            }
        }

        // When LUT data is present, the window center, width and explanation are not written, even
        // if they were read or set.
        if (lutData != null) {

            // * VOI LUT Sequence.
            SequenceElement voiLUTSequence = new SequenceElement();
            voiLUTSequence.setTag("0028,3010");
            voiLUTSequence.setByteOrder(byteOrder);
            item.addElement((DicomElement) voiLUTSequence);

            SequenceItem seqItem = new SequenceItem(object);
            voiLUTSequence.addItem(seqItem);

            UnsignedShortElement usel = new UnsignedShortElement();
            usel.setTag("0028,3002");
            // A count of 65536 entries is encoded as 0.
            int[] values = { count == 65536 ? 0 : count, firstValue, bitsPerEntry };
            // The descriptor is always written as US, even when it was read as SS; a negative
            // firstValue is passed to setValues unchanged.
            usel.setValues(values);

            usel.setByteOrder(byteOrder);
            seqItem.addElement(usel);

            LongStringValue ls = new LongStringValue();
            ls.setTag("0028,3003");
            ls.setSpecificCharset(dataset.getCharacterSet());
            ls.setValueString(lutExplanation);
            ls.setByteOrder(byteOrder);
            seqItem.addElement(ls);

            // At 32768 entries the 16-bit data reaches 65536 bytes, more than 65535, the largest
            // 16-bit length, so tables of that size or larger go into OW.
            if (lutData.length < 32768) {
                el = new UnsignedShortElement();
                el.setTag("0028,3006");
                ((UnsignedShortElement) el).setValues(lutData);
                el.setByteOrder(byteOrder);
                seqItem.addElement(el);
            }
            else {
                el = new OtherWordValue();
                el.setTag("0028,3006");
                ((OtherWordValue) el).setWords(lutData);
                el.setByteOrder(byteOrder);
                seqItem.addElement(el);
            }
        }
        else {
            DecimalStringValue ds = new DecimalStringValue();
            ds.setTag("0028,1050");
            ds.setByteOrder(byteOrder);
            // Java turns the double into text, so 40 becomes "40.0" and 1e7 becomes "1.0E7".
            ds.setValueString(windowCenter + "");
            item.addElement(ds);

            ds = new DecimalStringValue();
            ds.setTag("0028,1051");
            ds.setByteOrder(byteOrder);
            ds.setValueString(windowWidth + "");
            item.addElement(ds);

            // Unlike the LUT explanation, this element gets no specific character set.
            LongStringValue ls = new LongStringValue();
            ls.setTag("0028,1055");
            ls.setByteOrder(byteOrder);
            ls.setValueString(windowExplanation);
            item.addElement(ls);
        }
    }

    public Vector getElements() {
        return elements;
    }

    public double getWindowCenter() {
        return windowCenter;
    }

    public double getWindowWidth() {
        return windowWidth;
    }

    public int getCount() {
        return count;
    }

    public int getFirstValue() {
        return firstValue;
    }

    public int getBitsPerEntry() {
        return bitsPerEntry;
    }

    public int[] getLutData() {
        return lutData;
    }

    /**
     * Appends the referenced image unless one with the same class and instance UIDs is already listed; in that case
     * its frames are merged into the listed one, which is returned.
     */
    public ReferencedImage mergeElement(ReferencedImage element) {

        // UIDs are compared ignoring case, and only the first match is merged.
        for (int i = 0; i < elements.size(); i++) {
            ReferencedImage elt = (ReferencedImage) elements.elementAt(i);

            if (element.getClassUid().equalsIgnoreCase(elt.getClassUid())
                    && element.getInstanceUid().equalsIgnoreCase(elt.getInstanceUid())) {
                // Null frames mean the whole image: a listed whole-image reference absorbs the new
                // one unchanged, and a new whole-image reference widens the listed one by clearing
                // its frames.
                if (elt.getFrames() == null) {
                    return elt;
                }
                else if (element.getFrames() == null) {
                    elt.setFrames((int[]) null);
                    return elt;
                }
                else {
                    int[] frames = element.getFrames();
                    for (int j = 0; j < frames.length; j++) {
                        // The new reference's frames are added one by one to the listed object,
                        // which is returned; the object passed in is not stored.
                        elt.addFrame(frames[j]);
                    }
                    return elt;
                }
            }
        }

        elements.addElement(element);

        // Callers should keep the returned object, because it is the one held in the list.
        return element;
    }

    public void setWindowCenter(double windowCenter) {
        this.windowCenter = windowCenter;
    }

    public void setWindowWidth(double windowWidth) {
        this.windowWidth = windowWidth;
    }

    public void setWindowExplanation(String windowExplanation) {
        this.windowExplanation = windowExplanation;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setFirstValue(int f) {
        this.firstValue = f;
    }

    public void setBitsPerEntry(int bitsPerEntry) {
        this.bitsPerEntry = bitsPerEntry;
    }

    /**
     * Setting lutData to null makes writeTo emit the window attributes instead of the LUT
     * sequence.
     */
    public void setLutData(int[] lutData) {
        this.lutData = lutData;
    }

    public void setLutExplanation(String lutExplanation) {
        this.lutExplanation = lutExplanation;
    }
}
