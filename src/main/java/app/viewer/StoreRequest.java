/*
 * Represents a C-STORE request in both directions. buildCommand takes the SOP UIDs from the given
 * file, chooses the presentation context from the file's SOP class and transfer syntax, and
 * assembles the CommandSet that send() writes ahead of the file. On receipt, readCommand fills the
 * fields from a command set. execute then hands the request to a service created for its SOP class
 * UID, and buildResponse copies the ids, status and that service's file into a StoreResponse. Only
 * readCommand fills the move originator fields, so buildCommand writes them only on a request that
 * was read first.
 */
package app.viewer;

public class StoreRequest extends DicomMessage
{
    private String sopClassUid;
    private String sopInstanceUid;
    private int priority;

    /**
     * An empty string means no move originator, and buildCommand then leaves out 0000,1030 and
     * 0000,1031.
     */
    private String  moveOriginator;
    private int     moveOriginatorMessageId;

    public StoreRequest()
    {
      commandField    = 0x0001;
      commandName     = "C-STORE-RQ";
      priority        = 0;
      sopClassUid     = "";
      sopInstanceUid  = "";
      moveOriginator  = "";
      moveOriginatorMessageId = 0;
    }

    public String getSopClassUid()
    {
      return sopClassUid;
    }

    public String getSopInstanceUid()
    {
      return sopInstanceUid;
    }

    /**
     * With a null file, the UIDs keep their previous values (empty strings after construction) and
     * presentationContextId is left unchanged, so send() returns -1 if it is still -1.
     */
    public void buildCommand(DicomObject file)
    {
      UniqueIdElement sopClassElement;
      ApplicationEntityElement moveOriginatorElement = null;

      this.file = file;
      if(this.file != null)
      {
        // When a file is given, its cached UIDs replace any earlier values, so the command names
        // the file that will be sent.
        sopClassUid = this.file.getSopClassUidCached();
        sopInstanceUid = this.file.getSopInstanceUidCached();
      }

      sopClassElement = new UniqueIdElement();
      sopClassElement.setString(sopClassUid);
      sopClassElement.setTag("0000,0002");

      // The presentation context is chosen by SOP class and the file's transfer syntax. Without a
      // file there is no transfer syntax, so the lookup is skipped.
      if(this.file != null)
        presentationContextId =
                association.getConnection().findPresentationContextId(
                this.sopClassUid, TransferSyntax.uidFromCode(this.file.getTransferSyntaxCode()));

      UnsignedShortValue commandFieldElement =
              new UnsignedShortValue();

      int[] values = new int[1];
      // The mask keeps the low 16 bits of the int command field, so 0x0001 stays 0x0001.
      values[0] = (int)(commandField) & 0x0000FFFF;
      commandFieldElement.setValues(values);
      commandFieldElement.setTag("0000,0100");

      // Each call draws a new id from association.nextMessageId(), so association must be set
      // before buildCommand runs.
      messageId = association.nextMessageId();

      UnsignedShortValue messageIdElement =
              new UnsignedShortValue();

      values = new int[1];
      values[0] = messageId;
      messageIdElement.setValues(values);
      messageIdElement.setTag("0000,0110");

      UnsignedShortValue priorityElement =
              new UnsignedShortValue();

      values = new int[1];
      // Priority stays 0 unless readCommand set it.
      values[0] = priority;
      priorityElement.setValues(values);
      priorityElement.setTag("0000,0700");

      UnsignedShortValue dataSetTypeElement =
              new UnsignedShortValue();

      values = new int[1];

      // 0x0102 is written when the file follows, and 0x0101 for a command-only request.
      if(this.file != null)
        values[0] = 0x0102;
      else
        values[0] = 0x0101;

      dataSetTypeElement.setValues(values);
      dataSetTypeElement.setTag("0000,0800");

      UniqueIdElement sopInstanceElement =
              new UniqueIdElement();

      sopInstanceElement.setString(sopInstanceUid);
      sopInstanceElement.setTag("0000,1000");

      UnsignedShortValue moveOriginatorIdElement = null;

      // moveOriginator must not be null here; the constructor's empty string keeps this length()
      // call valid.
      if(moveOriginator.length() > 0)
      {
        moveOriginatorElement =
              new ApplicationEntityElement();

        moveOriginatorElement.setString(moveOriginator);
        moveOriginatorElement.setTag("0000,1030");

        moveOriginatorIdElement =
                new UnsignedShortValue();

        values = new int[1];
        values[0] = moveOriginatorMessageId;
        moveOriginatorIdElement.setValues(values);
        moveOriginatorIdElement.setTag("0000,1031");
      }

     // A new CommandSet replaces any previous one, and the optional move originator elements are
     // added last, after the SOP instance UID.
     dataSet = new CommandSet();

      dataSet.addElement(sopClassElement);
      dataSet.addElement(commandFieldElement);
      dataSet.addElement(messageIdElement);
      dataSet.addElement(priorityElement);
      dataSet.addElement(dataSetTypeElement);
      dataSet.addElement(sopInstanceElement);

      if (moveOriginatorElement != null) {
          dataSet.addElement(moveOriginatorElement);
      }

      if (moveOriginatorIdElement != null) {
          dataSet.addElement(moveOriginatorIdElement);
      }

    }

    /**
     * Returns 0 on success and -1 when the set is null or any of 0000,0002, 0000,0100, 0000,0110,
     * 0000,0700, 0000,0800 or 0000,1000 is missing; fields read before the failure keep their new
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
          commandLength = ((UnsignedLongElement2)lengthElement).getValues()[0];
        }

        element = dataSet.getElement("0000,0002");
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

          element = dataSet.getElement("0000,0700");

          if(element  != null)
          {
              priority = (int)(((UnsignedShortValue)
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
          else
          {
            return -1;
          }

          // The move originator elements are optional
          element = dataSet.getElement("0000,1030");

          if(element  != null)
          {
              moveOriginator = ((ApplicationEntityElement)element).getString();
          }

         // The originator message id is read separately from 0000,1030, so either one can be
         // present without the other.
         element = dataSet.getElement("0000,1031");

          if(element  != null)
          {
              moveOriginatorMessageId =
                              ((UnsignedShortValue)
                                element).getValues()[0];
          }
        }
        else
        {
          return -1;
        }
        return 0;
    }


    /**
      * Simple lookup to find a service with the given SOP Class UID.
      * If successful then pass this request to the service handler for it, else
      * return an error status.
      */

    public int execute()
    {
      int result = 0;
      MessageService service = null;

      // The service comes from Messages.getFactory().createCodec, keyed by the SOP class UID, so
      // readCommand or buildCommand must have filled sopClassUid first.
      service =
              Messages.getFactory().
              createCodec(this.sopClassUid);

      if(service == null)
      {
        // When no service exists for this SOP class, a nonzero status is returned and responseFile
        // is left unchanged.
        return 0x0122;
      }

      service.setAssociation(association);
      result = service.handle(this);

      // The service's file is taken whatever handle returned, so a nonzero status can still carry
      // a file into buildResponse.
      responseFile = service.getFile();
      return result;
    }

    /**
      * Builds the C-STORE-RSP for this request with the given status.
      */

    public StoreResponse buildResponse(int status)
    {
        // The data set type is fixed at 0x0101, both in the element and through setDataSetType;
        // responseFile is attached separately through setFile.
        UniqueIdElement sopClassElement =
                new UniqueIdElement();
        sopClassElement.setString(sopClassUid);
        sopClassElement.setTag("0000,0002");

        UnsignedShortValue commandFieldElement =
            new UnsignedShortValue();
        int[] values = new int[1];
        // 0x8001 is the request's 0x0001 with the high bit set.
        values[0] = 0x8001;
        commandFieldElement.setValues(values);
        commandFieldElement.setTag("0000,0100");

        UnsignedShortValue messageIdElement =
            new UnsignedShortValue();
        values = new int[1];
        values[0] = messageId;
        messageIdElement.setValues(values);
        // The id goes under 0000,0120, the tag StoreResponse.readCommand requires.
        messageIdElement.setTag("0000,0120");

        UnsignedShortValue dataSetTypeElement =
            new UnsignedShortValue();
        values = new int[1];
        values[0] = 0x0101;
        dataSetTypeElement.setValues(values);
        dataSetTypeElement.setTag("0000,0800");

        UnsignedShortValue statusElement =
            new UnsignedShortValue();
        values = new int[1];
        // The status is masked to 16 bits for the element, so -1 becomes 0xFFFF, while setStatus
        // keeps the int as passed.
        values[0] = status & 0x0000FFFF;
        statusElement.setValues(values);
        statusElement.setTag("0000,0900");

        UniqueIdElement sopInstanceElement =
            new UniqueIdElement();
        sopInstanceElement.setString(sopInstanceUid);
        sopInstanceElement.setTag("0000,1000");

        CommandSet cs = new CommandSet();

        cs.addElement(sopClassElement);
        cs.addElement(commandFieldElement);
        cs.addElement(messageIdElement);
        cs.addElement(dataSetTypeElement);
        cs.addElement(statusElement);
        cs.addElement(sopInstanceElement);

        StoreResponse response =
               new StoreResponse();

        response.setSopClassUid(sopClassUid);
        response.setSopInstanceUid(sopInstanceUid);
        response.setStatus(status);
        response.setMessageId(messageId);
        response.setDataSetType(0x0101);
        response.setDataSet(cs);
        response.setFile(responseFile);
        // The response reuses this request's presentation context and association, so send() on it
        // uses the same context.
        response.setPresentationContextId(presentationContextId);
        response.setAssociation(association);
        return response;
    }
}
