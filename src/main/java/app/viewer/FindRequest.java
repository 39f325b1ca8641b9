/*
 * Parses a received C-FIND request command set into its SOP class UID, message id, priority and
 * data set type. There is no builder, so only readCommand changes these fields from their
 * constructor defaults.
 */
package app.viewer;

public class FindRequest extends DicomMessage
{
    private String sopClassUid;
    private int priority;

    public FindRequest()
    {
      commandField = 0x0020;
      commandName = "C-FIND-RQ";
      priority = 0;
      sopClassUid = "";
    }

    /**
     * Every element except the 0000,0000 group length is required: 0000,0002, 0000,0100,
     * 0000,0110, 0000,0700 and 0000,0800. A missing one returns -1, and fields read before it keep
     * their new values.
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

          // Key element: this MUST be present!

          element = dataSet.getElement("0000,0100");

          if (element != null)
          {
            commandField = (((UnsignedShortValue) element).getValues())[0];
          }
          else
          {
            return -1;
          }

          element = dataSet.getElement("0000,0110");

          if(element  != null)
          {
            messageId = (int) (((UnsignedShortValue) element).getValues())[0];
          }
          else
          {
            return -1;
          }

          element = dataSet.getElement("0000,0700");

          if(element  != null)
          {
            priority = (int) (((UnsignedShortValue) element).getValues())[0];
          }
          else
          {
            return -1;
          }

          element = dataSet.getElement("0000,0800");

          if(element  != null)
          {
            dataSetType = (int) (((UnsignedShortValue) element).getValues())[0];
          }
          else
          {
            return -1;
          }

        }
        else
        {
          return -1;
        }
        return 0;
    }

}
