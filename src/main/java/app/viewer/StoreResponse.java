/*
 * Holds a C-STORE response that StoreRequest.buildResponse builds or that readCommand parses from
 * a received command set. toString formats the message id, the sender or receiver id and the
 * status for display.
 */
package app.viewer;

public class StoreResponse extends DicomMessage
{
    private String sopClassUid;
    private String sopInstanceUid;
    /**
     * Starts at 0 until setStatus or readCommand changes it.
     */
    private int status;

    public StoreResponse()
    {
      commandField    = 0x8001;
      commandName     = "C-STORE-RSP";
      status          = 0;
      sopClassUid     = "";
      sopInstanceUid  = "";
     }

    /**
     * Returns -1 when the set is null or when 0000,0100, 0000,0120 or 0000,0900 is missing, and 0
     * otherwise. The command field is checked first and gates all other reads. The length, SOP
     * class, data set type and SOP instance UID are optional; an absent one keeps its earlier
     * value, such as the constructor's empty string.
     */
    public int readCommand()
    {
        if(dataSet == null)
          return -1;

        DicomElement2 element = null;
        DicomElement2 lengthElement = null;

        element = dataSet.getElement("0000,0100");

        if(element  != null)
        {
          commandField =  (int) ((((UnsignedShortValue)
                                element).getValues())[0]);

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

          element = dataSet.getElement("0000,1000");

          if(element  != null)
          {
              sopInstanceUid =(((UniqueIdElement)
                                element).getString());
          }
        }
        else
        {
          return -1;
        }
        return 0;
    }

    @Override
    public String toString()
    {
        String result;
        String home = getCommandName();

        // The sender id wins over the receiver id, and with both at -1 neither is printed. For
        // example, messageId 9 and status 0 give "C-STORE-RSP [MsgID = 9, Status = 0]".
        if(senderId != -1)
            result = home+" [MsgID = "+messageId+", SndID = "+senderId+", Status = "+status+"]";
        else
        if(receiverId != -1)
            result = home+" [MsgID = "+messageId+", RcvID = "+receiverId+", Status = "+status+"]";
        else
            result = home+" [MsgID = "+messageId+", Status = "+status+"]";

        return result;
    }

    /**
     * This field passes the SOP Class UID to a C-STORE-RSP
     */

    public void setSopClassUid(String sopClassUid)
    {
        this.sopClassUid = sopClassUid;
    }


    public void setSopInstanceUid(String sopInstanceUid)
    {
        this.sopInstanceUid = sopInstanceUid;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }
}
