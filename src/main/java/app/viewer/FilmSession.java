package app.viewer;

import java.util.Vector;

/** The DICOM basic film session. */
public class FilmSession extends MessageService
{
    // Attribute data
    private String imageDisplayFormat = "STANDARD\\1,1";

    /** The following parameter is the default */
    private String filmOrientation = "PORTRAIT";

    /** The following parameter is the default */
    private String filmSizeId = "A4";

    /** The following parameter is the default */
    private String magnificationType = "CUBIC";

    /** The following parameter is the default */
    private String smoothingType = "SMOOTH";

    /** The following parameter is the default */
    private String borderDensity = "BLACK";

    /** The following parameter is the default */
    private String emptyImageDensity = "BLACK";

    /** The following parameter is the default */
    private int minDensity = 0;

    /** The following parameter is the default */
    private int maxDensity = 300;

    /** The following parameter is the default */
    private String trim = "NO";

    private String configInfo = "";

    /** The following parameter is the default */
    private boolean color = false;


    // Referenced Film Session Sequence
    private String refFilmSessionSopClass;
    private String refFilmSessionSopInstance;

    // Referenced Image Box Sequences (list of the image box sop instances)
    private Vector imageBoxUids = new Vector( );
    /**
     * Kept parallel to imageBoxUids: addImageBox appends to both, so index i in each refers to the
     * same box.
     */
    private Vector imageBoxClassUids = new Vector( );


    /** Default constructor. */
    public FilmSession()
    {
        // The class UID used as title also serves as the class UID of the N-CREATE and N-ACTION
        // requests below.
        title = "1.2.840.10008.5.1.1.2";
        serviceKey = UidElement.generateUid( );
    }


    /** Information about the current DICOM_FilmSession (debugging
     * purposes.)  This information is shown to notify the user about the
     * details of the DICOM_FilmSession object's attributes. */
    public String toString()
    {
        return "imageDisplayFormat = "
                + imageDisplayFormat
                + ", filmOrientation = "
                + filmOrientation
                + ", filmSizeID = "
                + filmSizeId
                + ", magnificationType = "
                + magnificationType
                + ", smoothingType = "
                + smoothingType
                + ", borderDensity = "
                + borderDensity
                + ", emptyImageDensity = "
                + emptyImageDensity
                + ", minDensity = "
                + minDensity
                + ", maxDensity = "
                + maxDensity
                + ", trim = "
                + trim
                + ", configInfo = "
                + configInfo
                + ", refFilmSessionSOPClass = "
                + refFilmSessionSopClass
                + ", refFilmSessionSOPInst = "
                + refFilmSessionSopInstance
                + ", numOfImgBoxes = "
                + getImageBoxCount( );
    }


    /** Gets the total number of Image Boxes that are attached to the
     * DICOM_FilmSession object.
     * @return the number of image boxes */
    public int getImageBoxCount( )
    {
        return imageBoxClassUids.size( );
    }


    /** Specify the Image Display Format attribute (0x2010,0x0010)
     * @param imageDisplayFormat the image format value to set */
    public void setImageDisplayFormat(String imageDisplayFormat)
    {
        this.imageDisplayFormat = imageDisplayFormat;
    }


    /** Specify the film orientation (0x2010,0x0040)
     * @param filmOrientation the film orientation value to set */
    public void setFilmOrientation(String filmOrientation)
    {
        this.filmOrientation = filmOrientation;
    }


    /** Specify the film size identifier (0x2010,0x0050)
     * @param filmSizeId the film size identifer value to set */
    public void setFilmSizeId(String filmSizeId)
    {
        this.filmSizeId = filmSizeId;
    }


    /** Specify the magnification type (0x2010,0x0060)
     * @param magnificationType the magnification value to set */
    public void setMagnificationType(String magnificationType)
    {
        this.magnificationType = magnificationType;
    }


    /** Specify the smoothing type (0x2010,0x0080)
     * @param smoothingType the smoothing type value to set */
    public void setSmoothingType(String smoothingType)
    {
        this.smoothingType = smoothingType;
    }


    /** Specify the border density (0x2010,0x0100)
     * @param borderDensity the border density value to set */
    public void setBorderDensity(String borderDensity)
    {
        this.borderDensity = borderDensity;
    }


    /** Specify the empty image density (0x2010,0x0110)
     * @param emptyImageDensity the empty image density value to set */
    public void setEmptyImageDensity(String emptyImageDensity)
    {
        this.emptyImageDensity = emptyImageDensity;
    }


    /** Specify the minimum density
     * @param minDensity the minimum density value to set */
    public void setMinDensity(int minDensity)
    {
        this.minDensity = minDensity;
    }


    /** Specify the maximum density
     * @param maxDensity the maximum density value to set */
    public void setMaxDensity(int maxDensity)
    {
        this.maxDensity = maxDensity;
    }


    /** Specify the border trim mode (0x2010,0x0140)
     * @param trim the trim mode to set */
    public void setTrim(String trim)
    {
        this.trim = trim;
    }


    /** Specify configuration information (0x2010,0x0150)
     * @param configInfo configuration information to set */
    public void setConfigInfo(String configInfo)
    {
        this.configInfo = configInfo;
    }


    /** Specify the referenced film session SOP class (0x0008,0x1150)
     * @param refFilmSessionSopClass the film session SOP class */
    public void setRefFilmSessionSopClass(String refFilmSessionSopClass)
    {
        this.refFilmSessionSopClass = refFilmSessionSopClass;
    }


    /** Specify the referenced film session SOP instance (0x0008,0x1155)
     * @param refFilmSessionSopInstance the film session SOP instance */
    public void setRefFilmSessionSopInstance(String refFilmSessionSopInstance)
    {
        this.refFilmSessionSopInstance = refFilmSessionSopInstance;
    }


    /** Sets whether or not this is a color film session
     * @param color a boolean indicator of whether this is a color film
     *              session */
    public void setColor(boolean color)
    {
        this.color = color;
    }


    /** Add an item to the sequence of referenced image boxes.
     * @param refImageBxSopInst referenced image box SOP instance
     * @param refImageBxSopCls  referenced image box SOP class */
    public void addImageBox(String refImageBxSopInst, String refImageBxSopCls)
    {
        imageBoxUids.addElement(refImageBxSopInst);
        imageBoxClassUids.addElement(refImageBxSopCls);
    }


    // DICOM Service Class objects for a Film Session object

    public int buildFilmBox(DicomObject obj)
    {
        // The color flag chooses which print meta SOP class context to use; it has to match the
        // one negotiated on the association, or no transfer syntax is found.
        Association asc = association.getConnection( );
        int pcid = -1;

        if (color)
            pcid = asc.findPresentationContextIdByAbstract
                    ("1.2.840.10008.5.1.1.18");
        else
            pcid = asc.findPresentationContextIdByAbstract
                    ("1.2.840.10008.5.1.1.9");

        int ts = asc.getAcceptedTransferSyntax(pcid);

        // -1 means no accepted transfer syntax for that context; the data set is then left
        // untouched.
        if (ts == -1)
            return -1;

        // Every element below gets its byte order from ts, so the data set is encoded in the
        // syntax the SCP accepted.
        obj.setTransferSyntaxCode(ts);

        ShortTextElement shtxt;
        CodeStringValue cs;

        // Image Display Format
        shtxt = new ShortTextElement( );
        shtxt.setTag("2010,0010");
        shtxt.setByteOrder(ts);
        shtxt.setValueString(imageDisplayFormat);
        obj.insertElementSorted(shtxt);

        // Film Orientation
        cs = new CodeStringValue( );
        cs.setTag("2010,0040");
        cs.setByteOrder(ts);
        cs.setValueString(filmOrientation);
        obj.insertElementSorted(cs);

        // Filmsize ID
        cs = new CodeStringValue( );
        cs.setTag("2010,0050");
        cs.setByteOrder(ts);
        cs.setValueString(filmSizeId);
        obj.insertElementSorted(cs);

        // Magnification Type
        cs = new  CodeStringValue( );
        cs.setTag("2010,0060");
        cs.setByteOrder(ts);
        cs.setValueString(magnificationType);
        obj.insertElementSorted(cs);

        // Smoothing Type
        cs = new CodeStringValue( );
        cs.setTag("2010,0080");
        cs.setByteOrder(ts);
        cs.setValueString(smoothingType);
        obj.insertElementSorted(cs);

        // Border Density
        cs = new CodeStringValue( );
        cs.setTag("2010,0100");
        cs.setByteOrder(ts);
        cs.setValueString(borderDensity);
        obj.insertElementSorted(cs);

        // Empty Image Density
        cs = new CodeStringValue( );
        cs.setTag("2010,0110");
        cs.setByteOrder(ts);
        cs.setValueString(emptyImageDensity);
        obj.insertElementSorted(cs);

        // Trim
        cs = new  CodeStringValue( );
        cs.setTag("2010,0140");
        cs.setByteOrder(ts);
        cs.setValueString(trim);
        obj.insertElementSorted(cs);

        // Configuration Information, only when given
        if (configInfo != null && configInfo.length( ) > 0)
        {
            shtxt = new  ShortTextElement( );
            shtxt.setTag("2010,0150");
            shtxt.setByteOrder(ts);
            shtxt.setValueString(configInfo);
            obj.insertElementSorted(shtxt);
        }

        // Referenced Film Session Sequence
        SequenceElement seq = new SequenceElement( );
        seq.setTag("2010,0500");
        seq.setByteOrder(ts);
        SequenceItem item;
        UidElement uid;

        item = new SequenceItem( );
        uid = new UidElement( );
        uid.setTag("0008,1150");
        uid.setByteOrder(ts);
        uid.setValueString(refFilmSessionSopClass);
        UidElement instUid = new UidElement( );
        instUid.setTag("0008,1155");
        instUid.setByteOrder(ts);
        instUid.setValueString(refFilmSessionSopInstance);

        item.addElement(uid);
        item.addElement(instUid);
        seq.addItem(item);
        obj.insertElementSorted(seq);

        return 0;
    }


    /** Create an N-CREATE request to instantiate a Film Box object in the
     * print SCP. */
    public int createFilmBox()
    {
        // Returns -1 if no transfer syntax was accepted, otherwise whatever awaitMessage returns
        // for the queued request.
        int status = -1;
        int pcid = -1;

        Association asc = association.getConnection( );
        DicomObject obj = new DicomObject( );

        if (buildFilmBox(obj) == -1)
            return -1;

        NCreateRequest req = new NCreateRequest( );
        req.setAssociation(association);
        req.setClassUid("1.2.840.10008.5.1.1.2");
        // serviceKey, created in the constructor, names this instance, so N-ACTION later targets
        // the same film session.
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


    /** Prints the film session. */
    public int printFilmSession()
    {
        int status = -1;
        int pcid = -1;

        Association asc = association.getConnection( );

        ActionRequest req = new ActionRequest( );
        req.setAssociation(association);
        req.setSopClassUid("1.2.840.10008.5.1.1.2");
        req.setSopInstanceUid(serviceKey);

        if (color)
            pcid = asc.findPresentationContextIdByAbstract
                    ("1.2.840.10008.5.1.1.18");
        else
            pcid = asc.findPresentationContextIdByAbstract
                    ("1.2.840.10008.5.1.1.9");

        req.setPresentationContextId(pcid);

        // Print action id = 1
        req.setActionTypeId(1);
        // Built with no data set, so the request carries only its command.
        req.buildCommand(null);

        DicomSender sender = asc.getDataSender( );
        status = sender.queueMessage(req, true);
        status = sender.awaitMessage(status);

        return status;
    }


}
