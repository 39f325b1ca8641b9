/*
 * Holds an N-ACTION response. Its fields are either filled through the setters by
 * ActionRequest.buildResponse or parsed from a received CommandSet by readCommand. toString
 * formats the message id, the sender or receiver id and the status for display.
 */
package app.viewer;

public class ActionResponse extends DicomMessage
{
    private String sopClassUid;
    private String sopInstanceUid;
    /**
     * Starts at 0 until setStatus or readCommand changes it.
     */
    private int    status = 0;
    private int    actionTypeId = 0;

    public ActionResponse()
    {
      commandField    = 0x8130;
      commandName     = "N-ACTION-RSP";
     }

    /**
     * Returns 0 on success and -1 when the command set is null or any of 0000,0100, 0000,0120 or
     * 0000,0900 is missing. The length, SOP class, data set type, SOP instance and action type
     * elements are optional. The command field is checked first and gates every other read, and
     * fields read before a failure keep their new values.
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

          element = dataSet.getElement("0000,1008");

          if(element  != null)
          {
              actionTypeId = (int)(((UnsignedShortValue)
                                element).getValues())[0];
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

        // The sender id wins when both ids are set, and -1 marks an unset id. For example,
        // messageId 7, senderId 3, receiverId 5 and status 0 give "N-ACTION-RSP [MsgID = 7, SndID
        // = 3, Status = 0]".
        if(senderId != -1)
            result = home+" [MsgID = "+messageId+", SndID = "+senderId+", Status = "+status+"]";
        else
        if(receiverId != -1)
            result = home+" [MsgID = "+messageId+", RcvID = "+receiverId+", Status = "+status+"]";
        else
            result = home+" [MsgID = "+messageId+", Status = "+status+"]";

        return result;
    }

        public void setSopClassUid(String set)
        {
            sopClassUid = set;
        }


        public void setSopInstanceUid(String set)
        {
            sopInstanceUid = set;
        }

  public int getStatus()
  {
    return status;
  }

  public void setStatus(int set)
      {
    status = set;
      }

      public void setActionTypeId(int set)
      {
    actionTypeId = set;
      }
}
