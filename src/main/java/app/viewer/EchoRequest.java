/*
 * Represents a C-ECHO request with a fixed SOP class UID. readCommand parses a received command
 * set into the message id and data set type. buildRequest then turns these into a C-ECHO response
 * that carries the given status and no file. The presentation context id and association are
 * copied into that response, so send() on it uses the same context.
 */
package app.viewer;

public class EchoRequest extends DicomMessage
{
    private String sopClassUid;

    public EchoRequest()
    {
      commandField    = 0x0030;
      sopClassUid     = "1.2.840.10008.1.1";
      commandName     = "C-ECHO-RQ";
    }

    /**
     * Builds and returns the EchoResponse for this request, placing each value both in a
     * CommandSet element and in the response's own field. The status is masked to 16 bits in the
     * element, so 0x1FFFF is written as 0xFFFF while setStatus keeps the full int. The message id
     * must come from readCommand first, because it is echoed under 0000,0120.
     */
    public EchoResponse buildRequest(int status)
    {
        EchoResponse request =
               new EchoResponse();

        UniqueIdElement sopClassElement =
                new UniqueIdElement();
        sopClassElement.setString(sopClassUid);
        sopClassElement.setTag("0000,0002");

        request.setSopClassUid(sopClassUid);

        // Command field of the C-ECHO-RSP
        UnsignedShortValue commandFieldElement =
            new UnsignedShortValue();
        int[] values = new int[1];
        values[0] = 0x8030;
        commandFieldElement.setValues(values);
        commandFieldElement.setTag("0000,0100");

        UnsignedShortValue messageIdElement =
            new UnsignedShortValue();
        values = new int[1];
        values[0] = messageId & 0x0000FFFF;
        messageIdElement.setValues(values);
        messageIdElement.setTag("0000,0120");

        request.setMessageId(messageId);

        UnsignedShortValue dataSetTypeElement =
            new UnsignedShortValue();

        values = new int[1];
        // 0x0101 is written here in every case, matching the null file set below.
        values[0] = 0x0101;
        dataSetTypeElement.setValues(values);
        dataSetTypeElement.setTag("0000,0800");

        request.setDataSetType(values[0]);

        UnsignedShortValue statusElement =
            new UnsignedShortValue();

        values = new int[1];
        values[0] = status & 0x0000FFFF;
        statusElement.setValues(values);
        statusElement.setTag("0000,0900");

        request.setStatus(status);

        CommandSet cs = new CommandSet();

        cs.addElement(sopClassElement );
        cs.addElement(commandFieldElement);
        cs.addElement(messageIdElement);
        cs.addElement(dataSetTypeElement);
        cs.addElement(statusElement);

        request.setDataSet(cs);

        // The built response never carries a file.
        request.setFile(null);
        request.setPresentationContextId(presentationContextId);
        request.setAssociation(association);
        return request;
    }

    /**
     * Returns 0 on success and -1 when the set is null or 0000,0002, 0000,0100 or 0000,0110 is
     * absent; the data set type is optional, and fields read before a failure keep their new
     * values.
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
          // The group length is cast to int here before it is stored in the long field.
          commandLength = (int)((UnsignedLongElement2)lengthElement).getValues()[0];
        }

        element = dataSet.getElement("0000,0002");
        if(element != null)
        {
          sopClassUid = ((UniqueIdElement)element).getString();

          // Key element: this MUST be present!

          element = dataSet.getElement("0000,0100");

          if(element  != null)
          {
            // The value passes through a short cast, so 0x0030 is stored as 48.
            commandField = (short)(((UnsignedShortValue)
                                  element).getValues())[0];
          }
          else
          {
            return -1;
          }

          element = dataSet.getElement("0000,0110");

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
        }
        else
        {
          return -1;
        }

        return 0;
    }

}
