package app.viewer;

import java.util.Vector;

/**
 * The DICOM basic print job.
 */
public class PrintJob extends MessageService
{
    private int numCopies = 1;


    private String mediumType;
    private String filmDestination;
    private String priority;
    private String ownerId;

    private boolean color = false;


    // referenced film box UIDs
    private Vector filmBoxUids = new Vector( );


    /** Default constructor. */
    public PrintJob()
    {
        // The print job class UID is the title and is also used as the class UID in every request
        // below.
        title = "1.2.840.10008.5.1.1.1";
        serviceKey = UidElement.generateUid( );
    }


    /** Sets whether or not this is a color film session
     * @param color a boolean indicator of whether this is a color film
     *              session */
    public void setColor(boolean color)
    {
        this.color = color;
    }


    /** Set the number of copies to be printed.
     * @param copies the number of copies */
    public void setNumCopies(int copies)
    {
        this.numCopies = copies;
    }


    /** Set the medium type.
     * @param mt the medium type */
    public void setMediumType(String mt)
    {
        this.mediumType = mt;
    }


    /** Set the film destination.
     * @param fs the film destination */
    public void setFilmDestination(String fs)
    {
        this.filmDestination = fs;
    }


    /** Set the job priority.
     * @param p priority */
    public void setPriority(String p)
    {
        this.priority = p;
    }


    /** Set the operator id.
     * @param id the operator id */
    public void setOwnerId(String id)
    {
        this.ownerId = id;
    }


    /** Add a referenced film box, unless already present.
     * @param uid the film box UID */
    public void addFilmBoxUid(String uid)
    {
        // Duplicate UIDs are skipped, so each film box is listed once.
        if (!filmBoxUids.contains(uid))
            filmBoxUids.addElement(uid);
    }


    // DICOM Service Class objects for a Print Job object

    /** Fill the data set with the print job attributes. */
    public int buildPrintJob(DicomObject obj)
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

        IntegerStringValue is;
        CodeStringValue cs;
        LongStringValue lo;

        // Number of copies
        is = new IntegerStringValue( );
        is.setTag("2000,0010");
        is.setByteOrder(ts);
        // The copy count is sent as an Integer String, so the int is turned into text here; 2
        // becomes "2".
        is.setValueString(numCopies + "");
        obj.insertElementSorted(is);

        // Medium Type
        cs = new CodeStringValue( );
        cs.setTag("2000,0020");
        cs.setByteOrder(ts);
        // These four values are sent even when they were never set and are still null.
        cs.setValueString(mediumType);
        obj.insertElementSorted(cs);


        // Filmbox destination
        cs = new CodeStringValue( );
        cs.setTag("2000,0030");
        cs.setByteOrder(ts);
        cs.setValueString(filmDestination);
        obj.insertElementSorted(cs);

        // Priority
        cs = new CodeStringValue( );
        cs.setTag("2000,0040");
        cs.setByteOrder(ts);
        cs.setValueString(priority);
        obj.insertElementSorted(cs);

        // Operator's ID
        lo = new LongStringValue( );
        lo.setTag("2000,0050");
        lo.setByteOrder(ts);
        lo.setValueString(ownerId);
        obj.insertElementSorted(lo);

        return 0;
    }


    /** Create an N-CREATE request to instantiate a print job object. */
    public int createPrintJob()
    {
        int status = -1;
        int pcid = -1;

        Association asc = association.getConnection( );
        DicomObject obj = new DicomObject( );

        if (buildPrintJob(obj) == -1)
            return -1;

        NCreateRequest req = new NCreateRequest( );
        req.setAssociation(association);
        req.setClassUid("1.2.840.10008.5.1.1.1");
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


    /** Send an N-DELETE request without data set for this print job. */
    public int setPrintJob()
    {

        // This method sends an N-DELETE for this job's instance and no data set.
        int status = -1;
        int pcid = -1;

        Association asc = association.getConnection( );
        NDeleteRequest req = new NDeleteRequest( );

        req.setAssociation(association);
        req.setClassUid("1.2.840.10008.5.1.1.1");
        req.setInstanceUid(serviceKey);

        if (color)
            pcid = asc.findPresentationContextIdByAbstract
                    ("1.2.840.10008.5.1.1.18");
        else
            pcid = asc.findPresentationContextIdByAbstract
                    ("1.2.840.10008.5.1.1.9");

        req.setPresentationContextId(pcid);

        req.setDataSet(null);
        req.encode( );

        DicomSender sender = asc.getDataSender( );
        status = sender.queueMessage(req, true);
        status = sender.awaitMessage(status);

        return status;

    }


    /** Print the job. */
    public int printJob()
    {
        int status = -1;
        int pcid = -1;

        Association asc = association.getConnection( );

        ActionRequest req = new ActionRequest( );
        req.setAssociation(association);
        req.setSopClassUid("1.2.840.10008.5.1.1.1");
        req.setSopInstanceUid(serviceKey);

        if (color)
            pcid = asc.findPresentationContextIdByAbstract
                    ("1.2.840.10008.5.1.1.18");
        else
            pcid = asc.findPresentationContextIdByAbstract
                    ("1.2.840.10008.5.1.1.9");

        req.setPresentationContextId(pcid);
        req.setActionTypeId(1);
        req.buildCommand(null);

        DicomSender sender = asc.getDataSender( );
        status = sender.queueMessage(req, true);
        status = sender.awaitMessage(status);

        return status;

    }


}
