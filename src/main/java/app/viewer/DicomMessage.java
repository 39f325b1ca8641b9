/*
 * Serves as the base for each DIMSE message class here. Subclasses fill the protected command
 * fields and dataSet, and send() writes that command set, then the optional file, over the
 * connection taken from the DimseManager. setAssociation must have run before send(), because
 * send() calls association.getConnection() first. presentationContextId must also differ from -1,
 * or send() returns -1 without writing anything.
 */
package app.viewer;

/**
 * Common fields and behaviour of a DIMSE message: the command set, an
 * optional data set file, and the ids used to send it.
 */

public class DicomMessage
{
    /**
     * Shared with the services that handle this message and with the responses built from it;
     * send() takes the connection from it.
     */
    protected DimseManager association        = null;
    protected CommandSet  dataSet             = null;
    protected DicomObject file                = null;

    /**
     * Holds the file a service produced while handling this request; the response builders attach
     * it as the response's file.
     */
    protected DicomObject responseFile        = null;
    /**
     * -1 means no context has been chosen, and send() refuses to write in that case.
     */
    protected int         presentationContextId = -1;

    protected long        commandLength       = 0;
    protected int         commandField        = 0;
    protected int         messageId           = 0;
    /**
     * Defaults to 0x0101, the value the builders use when no file follows.
     */
    protected int         dataSetType         = 0x0101;

    protected String      commandName;
    /**
     * -1 means unset for both ids; toString prints the sender id in preference to the receiver id.
     */
    protected int         senderId            = -1;
    protected int         receiverId          = -1;

    public DicomMessage()
    {
    }

    public void setAssociation(DimseManager set)
    {
      association = set;
    }

    public void setDataSet(CommandSet set)
    {
      dataSet = set;
    }

    public DicomObject getFile()
    {
      return file;
    }

    public void setFile(DicomObject set)
    {
      file = set;
    }

    public int getCommandField()
    {
      return commandField;
    }

    public void setPresentationContextId(int set)
    {
      presentationContextId = set;
    }

    public void setMessageId(int set)
    {
      messageId = set;
    }


    public String getCommandName()
    {
        return commandName;
    }

    /**
     * Writes the command set and then the data set file, if any, to the
     * connection. Returns 0 on success and -1 on failure.
     */

    public int send()
    {
      long bytesWritten = 0;
      TempBuffer ts        = new TempBuffer();
      TempBuffer ts2       = new TempBuffer();

      // Each part is encoded into its own temporary buffer through an EncryptingOutputStream
      // before anything reaches the connection.
      EncryptingOutputStream es =      new EncryptingOutputStream(ts.openOutputStream());
      EncryptingOutputStream es2 =     new EncryptingOutputStream(ts2.openOutputStream());

      Association assoc = association.getConnection();

      if (presentationContextId == -1)
          return -1;

      // addGroupLength is called only when 0000,0000 is absent, so a repeated send() of the same
      // message does not call it again.
      if(dataSet != null && dataSet.getElement("0000,0000") == null)
        dataSet.addGroupLength();

      if(dataSet != null)
      {
        try
        {
          bytesWritten = dataSet.write(es);

          if(bytesWritten == -1)
          {
              return -1;
          }
        }
        catch(Exception ioe)
        {
          ioe.printStackTrace();
          return -1;
        }
        finally
        {
          try
          {
            // Closing in finally runs on both the success and the failure path, and any error from
            // close is ignored.
            es.close();
            es = null;
          }
          catch(Throwable ignored)
          {
          }
        }

        // The command buffer is handed to the connection only after its stream is closed, and its
        // temp file is deleted once writeCommandStream returns.
        ts.closeStream();
        bytesWritten = assoc.writeCommandStream(ts, presentationContextId);
        ts.deleteTempFile();
        ts       = null;

        if(bytesWritten == -1)
        {
          return -1;
        }
      }

      // The file is written only after the command set has gone out; when dataSet is null, the
      // file is still sent alone.
      if(file != null)
      {
        try
        {
          file.writeTo(es2, false);
        } catch(Exception ioe)
        {
          ioe.printStackTrace();
          return -1;
        }
        finally
        {
          try
          {
            es2.close();
            es2 = null;
          }
          catch(Throwable ignored)
          {
          }
        }

        ts2.closeStream();
        bytesWritten = assoc.writeDataStream(ts2, presentationContextId);
        ts2.deleteTempFile();
        ts2       = null;

        if(bytesWritten == -1)
        {
          return -1;
        }
      }

      return 0;
    }

    public int getSenderId()
    {
        return senderId;
    }

    public void setSenderId(int set)
    {
        senderId = set;
    }

    public int getReceiverId()
    {
        return receiverId;
    }

    public void setReceiverId(int set)
    {
        receiverId = set;
    }

    public void setDataSetType(int set)
    {
        dataSetType = set;
    }

    @Override
    public String toString()
    {
        String result;
        String home = getCommandName();

        if(senderId != -1)
            result = home+" [MsgID = "+messageId+", SndID = "+senderId+"]";
        else
        if(receiverId != -1)
            result = home+" [MsgID = "+messageId+", RcvID = "+receiverId+"]";
        else
            result = home+" [MsgID = "+messageId+"]";

        return result;
    }

 }
