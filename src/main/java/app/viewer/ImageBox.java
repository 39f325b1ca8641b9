package app.viewer;

/** The DICOM image box. */
public class ImageBox extends MessageService
{
    /**
     * Image position is 1-based.
     */
    private int imagePosition = 1;

    private String polarity = "NORMAL";

    private String requestedImageSize = "";

    private String printMagnificationType = "";

    private String printSmoothingType = "";

    private String magnificationType = "DECIMATE";


    // begins Image Pixel Module Attributes

    private int samplesPerPixel = 1;

    private String photometricInterpretation = "MONOCHROME2";

    private int planarConfiguration = 0;

    private int rows = 0;

    private int columns = 0;

    private int bitsAllocated = 8;

    private int bitsStored = 8;

    private int highBit = 7;

    private int pixelRepresentation = 0;

    // ends of Image Pixel Module Attributes

    private String pixelAspectRatio = "1\\1";

    private byte pixelData[] = null;

    private boolean color = false;

    // annotation items
    private String annotationText;
    private String annotationLabel;


    /** Creates a color or grayscale image box. */
    public ImageBox(boolean color)
    {
        this.color = color;

        // Color boxes use the color image box class, RGB with 3 samples; grayscale uses
        // MONOCHROME2 with 1 sample. The pixel sequence tag further down follows the same flag.
        if (this.color)
        {
            title = "1.2.840.10008.5.1.1.4.1";
            photometricInterpretation = "RGB";
            samplesPerPixel = 3;
        }
        else
        {
            title = "1.2.840.10008.5.1.1.4";
            photometricInterpretation = "MONOCHROME2";
            samplesPerPixel = 1;
        }

        serviceKey = UidElement.generateUid( );
    }


    /** returns if the image box is color
     @return the color */
    public boolean isColor( )
    {
        return (this.color);
    }


    /** Sets the annotationText attribute of the ImageBox object
     annotationText the new annotationText value */
    public void setAnnotationText(String annotationText)
    {
        this.annotationText = annotationText;
    }


    /** Sets the annotationLabel attribute of the ImageBox object
     annotationLabel the new annotationLabel value */
    public void setAnnotationLabel(String annotationLabel)
    {
        this.annotationLabel = annotationLabel;
    }


    /** Specify the image position (0x2020,0x0010) of the image box on the
     film sheet.
     @param value the image position value to set */
    public void setImagePosition(int value)
    {
        this.imagePosition = value;
    }


    /** Sets the rows attribute of the ImageBox object
     value the new rows value */
    public void setRows(int value)
    {
        this.rows = value;
    }


    /** Sets the columns attribute of the ImageBox object
     value the new columns value */
    public void setColumns(int value)
    {
        this.columns = value;
    }


    /** Sets the pixelData attribute of the ImageBox object
     value the new pixelData value */
    public void setPixelData(byte value[])
    {
        this.pixelData = value;
    }


    // DICOM Service Class objects for a Image Box object

    /** Fill the data set with the image box attributes. */
    public int buildImageBox(DicomObject obj)
    {
        Association asc = association.getConnection( );
        int pcid = -1;

        if (color)
            pcid = asc.findPresentationContextIdByAbstract
                    ("1.2.840.10008.5.1.1.18");
        else
            pcid = asc.findPresentationContextIdByAbstract
                    ("1.2.840.10008.5.1.1.9");

        int ts = asc.getAcceptedTransferSyntax(pcid);
        if (ts == -1)
            return -1;

        obj.setTransferSyntaxCode(ts);
        CodeStringValue cs;

        // Print Magnification Type
        if (printMagnificationType != "")
        {
            cs = new CodeStringValue( );
            cs.setTag("2010,0060");
            cs.setByteOrder(ts);
            cs.setValueString(printMagnificationType);
            obj.insertElementSorted(cs);
        }

        // Print Smoothing Type
        if (printSmoothingType != "")
        {
            cs = new CodeStringValue( );
            cs.setTag("2010,0080");
            cs.setByteOrder(ts);
            cs.setValueString(printSmoothingType);
            obj.insertElementSorted(cs);
        }


        UnsignedShortElement den;

        // Image Position
        den = new UnsignedShortElement( );
        den.setTag("2020,0010");
        den.setByteOrder(ts);

        // Numeric elements take an int array, so each single value is wrapped in a one-element
        // array.
        int val[] = new int[1];
        val[0] = imagePosition;
        den.setValues(val);
        obj.insertElementSorted(den);


        // Polarity
        cs = new CodeStringValue( );
        cs.setTag("2020,0020");
        cs.setByteOrder(ts);
        cs.setValueString(polarity);
        obj.insertElementSorted(cs);


        if (requestedImageSize != "")
        {
            // Requested Image Size
            DecimalStringValue dec = new DecimalStringValue( );
            dec.setTag("2020,0030");
            dec.setByteOrder(ts);
            dec.setValueString(requestedImageSize);
            obj.insertElementSorted(dec);
        }


        // MagnificationType
        cs = new CodeStringValue( );
        cs.setTag("2020,0040");
        cs.setByteOrder(ts);
        cs.setValueString(magnificationType);
        obj.insertElementSorted(cs);


        SequenceElement seq;

        // Image Box Sequence - this requires an item for each image pixel
        // module
        seq = new SequenceElement( );
        // 2020,0111 is used for color boxes and 2020,0110 for grayscale, matching the class chosen
        // in the constructor.
        if (color)
            seq.setTag("2020,0111");
        else
            seq.setTag("2020,0110");
        seq.setByteOrder(ts);

        SequenceItem item;

        // add the item to the sequence
        item = new SequenceItem( );
        // The item takes the accepted syntax as well, so its nested elements are encoded the same
        // way as the outer data set.
        item.setSyntax(ts);

        // samples per pixel
        den = new UnsignedShortElement( );
        den.setTag("0028,0002");
        den.setByteOrder(ts);
        val = new int[1];
        val[0] = samplesPerPixel;
        den.setValues(val);
        item.addElement(den);

        // Photometric interpretation
        cs = new CodeStringValue( );
        cs.setTag("0028,0004");
        cs.setByteOrder(ts);
        cs.setValueString(photometricInterpretation);
        item.addElement(cs);

        // Planar configuration is included only for color, since it applies only to images with
        // more than one sample per pixel.
        if (color)
        {
            // planar configuration
            den = new UnsignedShortElement( );
            den.setTag("0028,0006");
            den.setByteOrder(ts);
            val = new int[1];
            val[0] = planarConfiguration;
            den.setValues(val);
            item.addElement(den);
        }

        // rows
        den = new UnsignedShortElement( );
        den.setTag("0028,0010");
        den.setByteOrder(ts);
        val = new int[1];
        val[0] = rows;
        den.setValues(val);
        item.addElement(den);

        // columns
        den = new UnsignedShortElement( );
        den.setTag("0028,0011");
        den.setByteOrder(ts);
        val = new int[1];
        val[0] = columns;
        den.setValues(val);
        item.addElement(den);

        // Pixel Aspect Ratio
        IntegerStringValue is;
        is = new IntegerStringValue( );
        is.setTag("0028,0034");
        is.setByteOrder(ts);
        is.setValueString(pixelAspectRatio);
        item.addElement(is);

        // Bits Allocated
        den = new UnsignedShortElement( );
        den.setTag("0028,0100");
        den.setByteOrder(ts);
        val = new int[1];
        val[0] = bitsAllocated;
        den.setValues(val);
        item.addElement(den);

        // Bits Stored
        den = new UnsignedShortElement( );
        den.setTag("0028,0101");
        den.setByteOrder(ts);
        val = new int[1];
        val[0] = bitsStored;
        den.setValues(val);
        item.addElement(den);

        // High Bit
        den = new UnsignedShortElement( );
        den.setTag("0028,0102");
        den.setByteOrder(ts);
        val = new int[1];
        val[0] = highBit;
        den.setValues(val);
        item.addElement(den);

        // Pixel Representation
        den = new UnsignedShortElement( );
        den.setTag("0028,0103");
        den.setByteOrder(ts);
        val = new int[1];
        val[0] = pixelRepresentation;
        den.setValues(val);
        item.addElement(den);

        // Pixel Data
        OtherByteElement oe;
        oe = new OtherByteElement( );
        oe.setTag("7FE0,0010");
        oe.setByteOrder(ts);
        // pixelData is null until setPixelData is called, and rows and columns default to 0;
        // callers set all three before storing.
        oe.setValue(pixelData, false);
        item.addElement(oe);

        // add the item to the sequence and the sequence to the data set
        seq.addItem(item);
        obj.insertElementSorted(seq);

        return 0;
    }


    /** Send the image box attributes to the print SCP. */
    public int storeImage()
    {
        int status = -1;
        int pcid = -1;

        Association asc = association.getConnection( );
        DicomObject obj = new DicomObject( );

        if (buildImageBox(obj) == -1)
            return -1;

        NSetRequest req = new NSetRequest( );
        req.setAssociation(association);
        // title gives the color or grayscale image box class chosen in the constructor.
        req.setClassUid(title);
        req.setInstanceUid(serviceKey);

        if (color)
            pcid = asc.findPresentationContextIdByAbstract
                    ("1.2.840.10008.5.1.1.18");
        else
            pcid = asc.findPresentationContextIdByAbstract
                    ("1.2.840.10008.5.1.1.9");

        req.setPresentationContextId(pcid);

        req.encode(obj);

        DicomSender sender = asc.getDataSender( );
        status = sender.queueMessage(req, true);
        status = sender.awaitMessage(status);

        return status;
    }


}
