/*
 * Parses a received C-FIND response command set and formats it for display; the status read from
 * 0000,0900 appears in toString beside the message id and the sender or receiver id.
 */
package app.viewer;

public class FindResponse extends DicomMessage
{
    private String sopClassUid;
    private int    status;

    public FindResponse()
    {
      commandField = 0x8020;
      commandName  = "C-FIND-RSP";
      status       = 0;
      sopClassUid  = "";
    }

    /**
     * The command field at 0000,0100 gates everything: without it the method returns -1 and reads
     * nothing else. 0000,0120 and 0000,0900 are also required, while the length, SOP class and
     * data set type are optional.
     */
    public int readCommand()
    {
        if(dataSet == null)
          return -1;

        DicomElement2 element = null;
        DicomElement2 lengthElement = null;

        element = dataSet.getElement("0000,0100");

        if (element != null)
        {
          commandField =  (int)(((UnsignedShortValue) element).getValues())[0];

          lengthElement = dataSet.getElement("0000,0000");
          if (lengthElement != null)
          {
            commandLength = ((UnsignedLongElement2) lengthElement).getValues()[0];
          }

          element = dataSet.getElement("0000,0002");
          if (element != null)
          {
            sopClassUid = ((UniqueIdElement) element).getString();
          }

          element = dataSet.getElement("0000,0120");

          if (element != null)
          {
            messageId = (int) (((UnsignedShortValue) element).getValues())[0];
          }
          else
          {
            return -1;
          }

          element = dataSet.getElement("0000,0800");

          if (element != null)
          {
            dataSetType = (int) (((UnsignedShortValue) element).getValues())[0];
          }

          element = dataSet.getElement("0000,0900");

          if (element != null)
          {
            status = (int) (((UnsignedShortValue) element).getValues())[0];
          }
          else
          {
            return -1;
          }

          return 0;
        }
        return -1;
    }

    @Override
    public String toString()
    {
        String result;
        String home = getCommandName();

        // For example, messageId 4, senderId -1, receiverId 2 and status 0 give "C-FIND-RSP [MsgID
        // = 4, RcvID = 2, Status = 0]".
        if(senderId != -1)
            result = home+" [MsgID = "+messageId+", SndID = "+senderId+", Status = "+status+"]";
        else
        if(receiverId != -1)
            result = home+" [MsgID = "+messageId+", RcvID = "+receiverId+", Status = "+status+"]";
        else
            result = home+" [MsgID = "+messageId+", Status = "+status+"]";

        return result;
    }

}
