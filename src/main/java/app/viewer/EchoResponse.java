/*
 * Holds a C-ECHO response. EchoRequest.buildRequest fills it through the setters, or readCommand
 * parses a received command set into the message id, data set type and status.
 */
package app.viewer;

public class EchoResponse extends DicomMessage
{
    private String sopClassUid;
    private int    status;

    public EchoResponse()
    {
      commandField    = 0x8030;
      // Starts at the fixed echo SOP class UID; readCommand overwrites it when 0000,0002 is
      // present.
      sopClassUid     = "1.2.840.10008.1.1";
      commandName     = "C-ECHO-RSP";
    }

    /**
     * Returns -1 when the set is null or when 0000,0100, 0000,0120 or 0000,0900 is missing, and 0
     * otherwise. The SOP class element is optional here and does not gate the other reads. Fields
     * read before a failure keep their new values.
     */
    public int readCommand()
    {
        if(dataSet == null)
          return -1;

        DicomElement2 element = null;
        DicomElement2 lengthElement = null;

        lengthElement  = dataSet.getElement("0000,0000");
        if (lengthElement != null)
        {
          commandLength = ((UnsignedLongElement2)lengthElement).getValues()[0];
        }

        element = dataSet.getElement("0000,0002");
        if(element != null)
        {
          sopClassUid = ((UniqueIdElement)element).getString();
        }

        // Key element: this MUST be present!

        element = dataSet.getElement("0000,0100");

        if(element  != null)
        {
          commandField = (((UnsignedShortValue)
                                element).getValues())[0];
        }
        else
        {
          return -1;
        }

        element = dataSet.getElement("0000,0120");

        if(element  != null)
        {
            messageId = (int)(((UnsignedShortValue)
                               element).getValues())[0];
        }
        else
        {
          return -1;
        }

        element = dataSet.getElement("0000,0800");

        if(element  != null)
        {
            dataSetType = (int)(((UnsignedShortValue)
                              element).getValues())[0];
        }

        element = dataSet.getElement("0000,0900");

        if(element  != null)
        {
            status = (int)(((UnsignedShortValue)
                            element).getValues())[0];
        }
        else
        {
          return -1;
        }

        return 0;
    }

    /**
     * This field passes the SOP Class UID to a C-ECHO-RSP
     */
    public void setSopClassUid(String sopClassUid)
    {
        this.sopClassUid = sopClassUid;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }
}
