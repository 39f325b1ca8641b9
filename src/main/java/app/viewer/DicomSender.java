package app.viewer;

import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//Queued PDUs and messages are written to the socket's OutputStream
public class DicomSender implements Runnable 
{
	private Socket           socket  = null;

	private Association connection = null;
	private DimseManager   association = null;

    private Thread                 thread = null;

    /**
     * The PDU and message paths each keep their own counter, waiter map and result map, so a PDU
     * id and a message id can share the same number.
     */
    private Vector        pendingPdus = new Vector();
    private int        pduCounter = 0;
    private Hashtable waitingPduSenders = new Hashtable();
    private Hashtable   pduResults = new Hashtable();

    private Vector        messages = new Vector();
    private int        messageCounter = 0;
    private Hashtable waitingMessageSenders = new Hashtable();
    private Hashtable   messageResults = new Hashtable();

	private boolean             finished = false;
	private Object              finishLock = new Object();

	private Object              wakeLock = new Object();

  /** Construct a new DicomSender for the given 
   *  socket, connection and user. */
  public DicomSender(Socket socket, Association connection, DimseManager association) 
  {
      super();

      this.socket  = socket;
	  this.connection = connection;
      // Registers itself on the connection so other parts, such as the receiver dispatcher, can
      // find this sender.
      this.connection.setDataSender(this);
      this.association = association;

      try
      {
          // Nagle is turned off so small PDUs are sent at once; a failure is only logged and the
          // sender still works.
          this.socket.setTcpNoDelay(true);
      }
      catch (Exception e)
      {
          Messages.getMessageLogger().logError("DICOMSender",
                                                 "Exception while setting TCP_NO_DELAY on socket: "
                                                 + e.toString()
                                                 + " ["
                                                 + e.getMessage()
                                                 + "]");
      }
  } //DicomSender

  /** Queue an PDU and return the sender-ID for this message. If
   *  waitForResponse is set, a waiter is registered for use with awaitPdu. */
   public int queuePdu(PduItem ee, boolean waitForResponse)
   {
	    int id = 0;
	    synchronized (pendingPdus)
	    {
		   // The waiter is registered before the item becomes visible in the queue, so the sender
		   // thread always finds it when it posts the result.
		   if (waitForResponse) waitingPduSenders.put(new Integer(pduCounter), new Object());
		   ee.setSenderId(pduCounter);
           pendingPdus.addElement(ee);
	       // Ids count up from 0 in queue order; the counter is an int and is never reset for the
	       // life of this sender.
	       id = pduCounter;
	       pduCounter ++;
	    }
     
	    synchronized (wakeLock)
	    {
		   // Wakes the sender loop from its timed wait so the new item goes out without waiting up
		   // to 2 s.
		   wakeLock.notifyAll();
	    }
		return id;
   } //queuePdu

   /** Get the next PDU from the queue... */
   public PduItem nextPdu()
   {
	    PduItem ee = null;
	    synchronized (pendingPdus)
	    {
	       // Returns null, rather than waiting, when the queue is empty.
	       if (pendingPdus.size() > 0)
		   {
	          ee = (PduItem)pendingPdus.elementAt(0);
              pendingPdus.removeElementAt(0);
		   }
	    }
		return ee;
	} //nextPdu

  /** Wait for a PDU to be sent, without time limit. Returns the
   *  result of writing this PDU, or -1 on error. */
  public int awaitPdu(int senderId) {
	  return awaitPdu(senderId, 0);
  } //awaitPdu

  /** Wait for a PDU to be sent... (Optional wait time). Returns the
   *  result of writing this PDU, or -1 on error. */
  public int awaitPdu(int senderId, long maxWaitMillis) {
	  int result = -1;
	  // Without a registered waiter (queued with waitForResponse false, or already awaited) this
	  // returns -1 at once.
	  Object waiter = waitingPduSenders.get(new Integer(senderId));
	  if (waiter != null)
	  {
	     synchronized (waiter)
	     {
            try 
			{
				Integer msgID = (Integer)pduResults.get(new Integer(senderId));
				// The result may already be posted before the caller gets here; in that case it is
				// read directly and no wait is needed.
				if (msgID == null)
				{
                   // A wait time of 0 means wait without limit. If the sender exits first, its
                   // final notifyAll wakes the caller, who then gets -1.
                   if (!finished) waiter.wait(maxWaitMillis);
                   msgID = (Integer)pduResults.get(new Integer(senderId));
                   if (msgID != null) result = msgID.intValue();
				}
				else
				{
					result = msgID.intValue();
				}
            } 
			catch (Exception e)
			{
				e.printStackTrace();
			}
	     }
	     // The waiter and result are removed after one call, so each id can be awaited only once;
	     // later calls return -1.
	     waitingPduSenders.remove(new Integer(senderId));
	     pduResults.remove(new Integer(senderId));
	  }
	  return result;
  } //awaitPdu

  /** Queue an Dicom message and return the sender-ID for this message. If
   *  waitForResponse is set, a waiter is registered for use with awaitMessage. */
   public int queueMessage(DicomMessage eg, boolean waitForResponse)
   {
	    int id = 0;
	    synchronized (messages)
	    {
		   if (waitForResponse) waitingMessageSenders.put(new Integer(messageCounter), new Object());
		   eg.setSenderId(messageCounter);
           messages.addElement(eg);
	       id = messageCounter;
	       messageCounter ++;
	    }

	    synchronized (wakeLock)
	    {
		   wakeLock.notifyAll();
	    }
		return id;
   } //queueMessage

   /** Get the next Dicom message from the queue... */
   public DicomMessage nextMessage()
   {
	    DicomMessage msg = null;
	    synchronized (messages)
	    {
	       if (messages.size() > 0)
		   {
	          msg = (DicomMessage)messages.elementAt(0);
              messages.removeElementAt(0);
		   }
	    }
	   return msg;
	} //nextMessage

  /** Wait for a message to be sent. Returns the send result
   *  or -1 on error. */
  public int awaitMessage(int senderId) {
	  return awaitMessage(senderId, 0);
  }

  /** Wait for a message to be sent. Returns the send result
   *  or -1 on error. */
  public int awaitMessage(int senderId, long maxWaitMillis) {
	  int result = -1;
	  Object waiter = waitingMessageSenders.get(new Integer(senderId));
	  if (waiter != null)
	  {
	     synchronized (waiter)
	     {
            try 
			{
                Integer bytesSent = (Integer)messageResults.get(new Integer(senderId));
                if (bytesSent == null)
				{
                     // Same protocol as awaitPdu: no limit when maxWaitMillis is 0, and -1 on
                     // timeout, interruption or shutdown.
                     if (!finished) waiter.wait(maxWaitMillis);
                     bytesSent = (Integer)messageResults.get(new Integer(senderId));
                     if (bytesSent != null) result = bytesSent.intValue();
				}
				else 
				{
					result = bytesSent.intValue();
				}
            } 
			catch (Exception e)
			{
			}
	     }
	     waitingMessageSenders.remove(new Integer(senderId));
	     messageResults.remove(new Integer(senderId));
	  }
	  return result;
  } //awaitMessage

  /** Run the sender loop, sending out queued PDUs and messages and updating
   *  blocked waiters. */
   public void run() 
   {
  	   thread = Thread.currentThread();
       PduItem      ee = null;
       DicomMessage eg = null;

       String s = "";

       boolean server_side = connection.isServerSide();
       
       try 
	   {
           int     id = 0;
           OutputStream    out = null;

           int result = 0;

           out = socket.getOutputStream();

		   if (server_side)
		        Messages.getMessageLogger().logInfo("DICOMSender", "> (Server) SENDER started.");
		   else Messages.getMessageLogger().logInfo("DICOMSender", "> (Client) SENDER started.");

		// The loop ends when the connection drops its socket; a pending timed wait can delay this
		// by up to 2 s.
		while (connection.getSocket() != null)
		{
            //check if any pdu is available for sending
	        ee = nextPdu();
            if (ee != null)
			{
                id = ee.getSenderId();
                // A write result of -1 is logged as an encoding failure but is still posted to the
                // waiter, which then sees -1.
                result = ee.write(out);

                if (result != -1)
				{
					if (server_side)
					     s = "(Server) " + ee.getName() + " PDU sent.";
				    else s = "(Client) " + ee.getName() + " PDU sent.";
					Messages.getMessageLogger().logInfo("DICOMSender", s);
                }
				else
				{
                    if (server_side)
					     s = "(Server) Unable to encode "+ ee.getName() + " PDU.";
				    else s = "(Client) Unable to encode "+ ee.getName() + " PDU.";

                    Messages.getMessageLogger().logError("DICOMSender", s);
                }

				Object waiter = waitingPduSenders.get(new Integer(id));
				if (waiter != null)
				{
                     Integer eventID = new Integer(id);
				     // The result is stored before the notify so the woken waiter can read it
				     // right away.
				     pduResults.put(eventID, new Integer(result));
				     synchronized (waiter)
				     {
					    waiter.notifyAll();
				     }
				}
				ee = null;
			}
			else
            { // no PDU to send -> check messages
			    //check if any message is available for sending
	            eg = nextMessage();
                if (eg != null)
				{
                    id = eg.getSenderId();
                   	// The message sends itself; the sender thread only orders sends and reports
                   	// each result.
                   	result = eg.send();

                   	if (result != -1)
				    {
						if (server_side)
		                     s = "(Server) " + eg.getCommandName() + " message sent.";
				        else s = "(Client) " + eg.getCommandName() + " message sent.";
						Messages.getMessageLogger().logInfo("DICOMSender", s);
                    }
				    else
				    {
                        if (server_side)
					         s = "(Server) Unable to encode " + eg.getCommandName() + " message.";
				        else s = "(Client) Unable to encode " + eg.getCommandName() + " message.";

					    Messages.getMessageLogger().logError("DICOMSender", s);
                    }

				    Object waiter = waitingMessageSenders.get(new Integer(id));
				    if (waiter != null)
				    {
                        Integer messageID = new Integer(id);
				        messageResults.put(messageID, new Integer(result));
					    synchronized (waiter)
					    {
					       waiter.notifyAll();
					    }
				    }
      			    eg = null;
				}
				else
				{
					synchronized (wakeLock)
					{  //sleep for two seconds (in case no wake signal arrives..)
						// The 2 s timeout also lets the loop notice a closed socket when no wake
						// signal arrives.
						wakeLock.wait(2000);
					}
				}
			}
		}
        } catch (Exception e) { e.printStackTrace(); }

		s = "";
		if (finishLock != null)
		{
		     synchronized (finishLock)
		     {
			    // finished is set under finishLock before the waiters are released, so waitForExit
			    // callers can return without a join.
			    finished = true;
			    finishLock.notifyAll();
		     }
        }

		// Wakes every caller still blocked in awaitPdu or awaitMessage; they find no result and
		// return -1, so none of them stays blocked on a dead connection.
		Enumeration keys = waitingPduSenders.keys();
		while (keys.hasMoreElements())
		{
            Object waiter = waitingPduSenders.get(keys.nextElement());
            synchronized (waiter)
            {
                waiter.notifyAll();
            }
        }

		keys = waitingMessageSenders.keys();
		while (keys.hasMoreElements())
		{
            Object waiter = waitingMessageSenders.get(keys.nextElement());
            synchronized (waiter)
            {
                waiter.notifyAll();
            }
        }

		if (server_side) s = "> (Server) SENDER exited.";
        else             s = "> (Client) SENDER exited.";
		Messages.getMessageLogger().logInfo("DICOMSender", s);

    } //run
    //---------------------------------------------------------------------------
	//Wake up from timed wait. (For work scheduling)
	public void wakeSender()
	{
		 synchronized (wakeLock)
		 {
            wakeLock.notifyAll();
		 }
    } //wakeSender
    //---------------------------------------------------------------------------
    public Thread start()
	{
		thread = new Thread(this, "DICOMSender");
        thread.setPriority(Thread.NORM_PRIORITY);

		thread.start();

		return thread;
	} //start
    //---------------------------------------------------------------------------
    public void waitForExit()
	{
        if (thread == null) return;
        if (finished) return;

		try
		{
     	     thread.join();
		}
		catch (Exception e)	
		{
			e.printStackTrace();
		}

    } //waitForExit
 } //DicomSender
