package app.viewer;

/**
 * Base class for a service that handles DIMSE messages. Services are told
 * apart by their service key.
 */

public class MessageService
{
    /**
     * Set by setAssociation before handle is called, so a service can reply on the same
     * association as the request.
     */
    protected DimseManager association        = null;
    protected String        title             = "";
    protected String        serviceKey        = "";

    // The file produced by this service, handed back to the requesting message
    protected DicomObject   file              = null;

    // Service hooks; each returns a status, 0 meaning success.
    public int validate(DicomMessage msg)
    {
      return 0;
    }

    public int prepare(DicomMessage msg)
    {
      return 0;
    }

    public int dispatch(DicomMessage msg)
    {
      return 0;
    }

    public int complete(DicomMessage msg)
    {
      return 0;
    }

    public int abort(DicomMessage msg)
    {
      return 0;
    }

    /**
     * Main entry point for a request; the value returned becomes the DIMSE status of the response.
     */
    public int handle(DicomMessage msg)
    {
      return 0;
    }

    public MessageService()
    {
      ;
    }

    /**
     * Two services are equal when their service keys match, which is what lets the registry refuse
     * a second service under the same key.
     */
    @Override
    public boolean equals(Object obj)
    {
      if (!(obj instanceof MessageService))
        return false;

      MessageService service = (MessageService) obj;
      return serviceKey.equals(service.serviceKey);
    }

    @Override
    public int hashCode()
    {
      return serviceKey == null ? 0 : serviceKey.hashCode();
    }

    public void setAssociation(DimseManager set)
    {
      association = set;
    }

    public String getTitle()
    {
      return title;
    }

    public void setTitle(String set)
    {
      title = set;
    }

    public String getServiceKey()
    {
      return serviceKey;
    }

    public void setServiceKey(String set)
    {
      serviceKey = set;
    }

    public DicomObject getFile()
    {
      return file;
    }
}
