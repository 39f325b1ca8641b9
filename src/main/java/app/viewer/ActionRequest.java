/*
 * Represents an N-ACTION request in both directions. buildCommand turns the UIDs and action type
 * given through the setters, plus an optional file, into a CommandSet for sending, and readCommand
 * fills the same fields back from a received CommandSet. execute then looks up a MessageService
 * through association.getAssociation().find using the SOP instance UID and lets it handle the
 * request, keeping the service's file when it returns 0. buildResponse copies this request's ids,
 * the status and that file into an ActionResponse ready to send. The setters must run before
 * buildCommand, and readCommand before execute and buildResponse, because each step reads fields
 * the earlier one fills.
 */
package app.viewer;

public class ActionRequest extends DicomMessage
{
    private String sopClassUid;
    private String sopInstanceUid;

    /**
     * Defaults to 0 and is package-visible; buildCommand writes it under 0000,1008 and
     * buildResponse echoes it into the response.
     */
    int actionTypeId = 0;

    public ActionRequest()
    {
      // Fixed command field for this request type; buildCommand writes it masked to 16 bits.
      commandField    = 0x0130;
      commandName     = "N-ACTION-RQ";
     }

    public void setSopClassUid(String set)
    {
        sopClassUid = set;
    }

    public void setSopInstanceUid(String set)
    {
        sopInstanceUid = set;
    }

    public void setActionTypeId(int set)
    {
        actionTypeId = set;
    }

    public void buildCommand(DicomObject set)
    {
      // The file is stored first so that the data set type below can depend on it; send() later
      // writes this file after the command set.
      file = set;

      UniqueIdElement sopClassElement =
              new UniqueIdElement();
      sopClassElement.setString(sopClassUid);
      sopClassElement.setTag("0000,0003");

      UnsignedShortValue commandFieldElement =
              new UnsignedShortValue();
      int[] values = new int[1];
      // The mask keeps only the low 16 bits of the int, so 0x0130 stays 0x0130.
      values[0] = (int)(commandField) & 0x0000FFFF;
      commandFieldElement.setValues(values);
      commandFieldElement.setTag("0000,0100");

      // Each build draws a new id from association.nextMessageId(), so association must be set
      // first, and calling buildCommand twice gives the request a new id.
      messageId = association.nextMessageId();

      UnsignedShortValue messageIdElement =
              new UnsignedShortValue();
      values = new int[1];
      values[0] = messageId;
      messageIdElement.setValues(values);
      messageIdElement.setTag("0000,0110");

      UnsignedShortValue dataSetTypeElement =
              new UnsignedShortValue();

      values = new int[1];

      // 0x0102 is written when a file will follow and 0x0101 when none will, so a null argument
      // builds a command-only request.
      if(this.file != null)
        values[0] = 0x0102;
      else
        values[0] = 0x0101;

      dataSetTypeElement.setValues(values);
      dataSetTypeElement.setTag("0000,0800");

      UniqueIdElement sopInstanceElement =
              new UniqueIdElement();

      sopInstanceElement.setString(sopInstanceUid);
      sopInstanceElement.setTag("0000,1001");

      UnsignedShortValue actionTypeElement =
              new UnsignedShortValue();

      values = new int[1];
      values[0] = actionTypeId;
      actionTypeElement.setValues(values);
      actionTypeElement.setTag("0000,1008");

     // A new CommandSet replaces any earlier one; no 0000,0000 group length is added here, because
     // send() adds it when it is missing.
     dataSet = new CommandSet();

      dataSet.addElement(sopClassElement);
      dataSet.addElement(commandFieldElement);
      dataSet.addElement(messageIdElement);
      dataSet.addElement(dataSetTypeElement);
      dataSet.addElement(sopInstanceElement);
      dataSet.addElement(actionTypeElement);
    }

    /**
     * Returns 0 on success and -1 when the set is null or the 0000,0003, 0000,0100 or 0000,0110
     * element is absent; fields read before a missing element keep their new values. The
     * 0000,0800, 0000,1001 and 0000,1008 elements are optional, and when one is absent its field
     * keeps its old value.
     */
    public int readCommand()
    {
        if(dataSet == null)
          return -1;

        DicomElement2 element = null;
        DicomElement2 lengthElement = null;

        // The group length is optional; the cast expects it to have been decoded as an
        // UnsignedLongElement2.
        lengthElement  = dataSet.getElement("0000,0000");
        if (lengthElement != null)
        {
          commandLength = ((UnsignedLongElement2)lengthElement).getValues()[0];
        }

        element = dataSet.getElement("0000,0003");
        if(element != null)
        {
          sopClassUid = ((UniqueIdElement)element).getString();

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

          element = dataSet.getElement("0000,1001");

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


    /**
      * Looks up the service registered under the requested SOP Instance UID.
      * If found then pass this request to it, else return an error status.
      */

    public int execute()
    {
      MessageService service = null;
      int result = 0;

      // The lookup key is sopInstanceUid, so readCommand or setSopInstanceUid must have filled it
      // before execute runs.
      service =
              association.
              getAssociation().
              find(this.sopInstanceUid);

      if(service == null)
      {
        // Without a service, a nonzero status is returned without calling any handler, and
        // responseFile stays as it was.
        return 0x0112;
      }

      // The service is given this request's association before handle runs.
      service.setAssociation(association);
      // Only a 0 result copies the service's file into responseFile; any other status leaves
      // responseFile unchanged for buildResponse.
      if((result = service.handle(this)) == 0)
      {
        responseFile = service.getFile();
      }
      return result;
    }

    /**
      * Builds the N-ACTION-RSP for this request with the given status.
      */

    public ActionResponse buildResponse(int status)
    {
        // Each value is set twice, once as an element in the CommandSet and once through a setter,
        // so the response's own fields match what it will send without needing a readCommand.
        ActionResponse response =
               new ActionResponse();

        UniqueIdElement sopClassElement =
                new UniqueIdElement();
        sopClassElement.setString(sopClassUid);
        sopClassElement.setTag("0000,0002");
        response.setSopClassUid(sopClassUid);

        UnsignedShortValue commandFieldElement =
            new UnsignedShortValue();
        int[] values = new int[1];
        // The response command field is the request's 0x0130 with the high bit set, giving 0x8130.
        values[0] = 0x8130;
        commandFieldElement.setValues(values);
        commandFieldElement.setTag("0000,0100");

        UnsignedShortValue messageIdElement =
            new UnsignedShortValue();
        values = new int[1];
        values[0] = messageId;
        messageIdElement.setValues(values);
        // The request's message id goes under 0000,0120 rather than 0000,0110, which is the tag
        // ActionResponse.readCommand requires.
        messageIdElement.setTag("0000,0120");

        response.setMessageId(messageId);

        UnsignedShortValue dataSetTypeElement =
            new UnsignedShortValue();
        values = new int[1];

        // With no response file the type is 0x0101, and with a file it is 0; the same value is
        // copied into the response by setDataSetType below.
        if(responseFile == null)
          values[0] = 0x0101;
        else
          values[0] = 0;

        dataSetTypeElement.setValues(values);
        dataSetTypeElement.setTag("0000,0800");

        response.setDataSetType(values[0]);

        UnsignedShortValue statusElement =
            new UnsignedShortValue();
        values = new int[1];
        // The status is masked to 16 bits in the element, so -1 becomes 0xFFFF, while setStatus
        // below keeps the unmasked int.
        values[0] = status & 0x0000FFFF;
        statusElement.setValues(values);
        statusElement.setTag("0000,0900");

        response.setStatus(status);

        UniqueIdElement sopInstanceElement = null;

        sopInstanceElement =
                   new UniqueIdElement();
        sopInstanceElement.setString(sopInstanceUid);
        sopInstanceElement.setTag("0000,1000");

        response.setSopInstanceUid(sopInstanceUid);

        UnsignedShortValue actionTypeIdElement =
            new UnsignedShortValue();
        values = new int[1];
        values[0] = actionTypeId & 0x0000FFFF;
        actionTypeIdElement.setValues(values);
        actionTypeIdElement.setTag("0000,1008");

        response.setActionTypeId(actionTypeId);

        CommandSet cs = new CommandSet();

        cs.addElement(sopClassElement);
        cs.addElement(commandFieldElement);
        cs.addElement(messageIdElement);
        cs.addElement(dataSetTypeElement);
        cs.addElement(statusElement);
        cs.addElement(sopInstanceElement);
        cs.addElement(actionTypeIdElement);

        // The command set, response file, presentation context id and association all come from
        // this request, so send() on the response uses the same context.
        response.setDataSet(cs);
        response.setFile(responseFile);
        response.setPresentationContextId(presentationContextId);
        response.setAssociation(association);
        return response;
    }
}
