/*
 * Runs a loop on its own thread that reads incoming DIMSE messages from the connection's receive
 * queue and picks a handler by command field. Each handler passes the request's response to the
 * connection's DicomSender. Every response is queued with a waiter and then awaited, so this
 * thread blocks until the sender thread has written it before it reads the next message. The
 * DimseManager given to the constructor supplies the Association, and that Association yields both
 * the receive queue and the sender. start launches the loop; waitForExit blocks the caller until
 * run has returned.
 */
package app.viewer;

public class DicomReceiverDispatcher implements Runnable
{
    /**
     * Source of the Association; when null, run returns at once without touching any queue.
     */
    private DimseManager   association = null;
    /**
     * Holds the loop's thread. Both start and run set it, so waitForExit can join it however run
     * was launched.
     */
    private Thread             thread = null;

	//---------------------------------------------------------------------------
	public DicomReceiverDispatcher(DimseManager association)
	{
        this.association = association;
    } //constructor
	//---------------------------------------------------------------------------
	public void run()
	{
        // Recording the thread here covers the case where run is called on a thread that start did
        // not create.
        thread = Thread.currentThread();
		Object          message       = null;
        int             sender_id     = -1;

        // This early return skips the exit log and leaves finished false. waitForExit then joins,
        // which returns as soon as this thread has ended.
        if (association == null) return;

        Association connection = association.getConnection();
		DicomSender portal       = connection.getDataSender();
		DicomReceiver  dispatcher = connection.getPduQueue();

       	// Read once and used only to pick the Server or Client label for the start and exit log
       	// lines.
       	boolean       server_side = connection.isServerSide();
        StoreRequest       c_store_rq  = null;
        ActionRequest  n_action_rq = null;
        EchoRequest        c_echo_rq   = null;

        // Holds the command field of the current message; it is kept as a long and cast back to
        // int for the switch.
        long i = 0;

        if (server_side)
             Messages.getMessageLogger().logInfo("DICOMReceiverDispatcher",
                                                 "(Server) RECEIVER DISPATCHER started.");
        else Messages.getMessageLogger().logInfo("DICOMReceiverDispatcher",
                                                 "(Client) RECEIVER DISPATCHER started.");
		// The loop keeps running only while the receive queue reports both isStopped and
		// isConnected as false. If either turns true, the loop ends after the current pass.
		while (dispatcher.isStopped() == false
                                    &&
                      dispatcher.isConnected() == false)
		{
			try
			{
                // Each holder is reset so nothing from the previous pass stays referenced while
                // the thread waits for the next message.
                message       = null;
                c_store_rq    = null;
                n_action_rq   = null;
                c_echo_rq     = null;

                // the id of the last received message is carried over to the next wait
                message = dispatcher.waitForResponseAfter(sender_id, true);
                // A null result means nothing arrived; the loop rechecks its stop conditions and
                // waits again.
                if (message != null)
                {
                    // The command field selects the handler below. The receiver id is used to take
                    // the full request out of the queue and is also the starting point for the
                    // next wait.
                    i = ((DicomMessage)message).getCommandField();
                    sender_id = ((DicomMessage)message).getReceiverId();

                    // Each request case follows the same order: take the typed request by id, let
                    // it produce its result, build the response, queue it on the sender with a
                    // waiter, then block in awaitMessage until the sender thread records the send
                    // result.
                    switch ((int)i)
                    {
                        // 48 is 0x0030. The echo reply comes from buildRequest with argument 0
                        // rather than from a separate result step.
                        case 48: // C-ECHO-RQ
                            c_echo_rq = (EchoRequest)dispatcher.takeResponseById(sender_id);
                            portal.awaitMessage(portal.queueMessage(c_echo_rq.buildRequest(0), true));
                            c_echo_rq = null;

                            //releasing memory
                            c_echo_rq = null;
                            break;

                        // N-GET, N-SET, N-CREATE and N-DELETE share one pattern: dispatch hands
                        // the request to the application layer, and its return value goes straight
                        // into createResponse.
                        case 0x0110: // N-GET-RQ
                            NGetRequest nget_request =
                                 (NGetRequest)dispatcher.takeResponseById(sender_id);
                            Messages.getMessageLogger().logInfo("DICOMReceiverDispatcher",
                                                  "Sending 'N-GET' indication to application layer...");
                            //ask upper layer to provide service attributes
                            portal.awaitMessage(portal.queueMessage(nget_request.createResponse(nget_request.dispatch()), true));

                            //releasing memory
                            nget_request = null;
                            break;

                        case 0x0120: // N-SET-RQ
                            NSetRequest nset_request =
                                 (NSetRequest)dispatcher.takeResponseById(sender_id);
                            Messages.getMessageLogger().logInfo("DICOMReceiverDispatcher",
                                                  "Sending 'N-SET' indication to application layer...");
                            //ask upper layer to set service attributes
                            portal.awaitMessage(portal.queueMessage(nset_request.createResponse(nset_request.dispatch()), true));

                            //releasing memory
                            nset_request = null;
                            break;

                        // N-ACTION and C-STORE use execute and buildResponse instead of dispatch
                        // and createResponse, but the queue-and-await order is the same.
                        case 0x0130: // N-ACTION-RQ
                            n_action_rq = (ActionRequest)dispatcher.takeResponseById(sender_id);
                            Messages.getMessageLogger().logInfo("DICOMReceiverDispatcher",
                                                  "Sending 'N-ACTION' indication to application layer...");

                            portal.awaitMessage(portal.queueMessage(n_action_rq.buildResponse(n_action_rq.execute()), true));

                            //releasing memory
                            n_action_rq = null;
                            break;

                        case 0x0140: // N-CREATE-RQ
                            NCreateRequest ncreate_request =
                                 (NCreateRequest)dispatcher.takeResponseById(sender_id);
                            Messages.getMessageLogger().logInfo("DICOMReceiverDispatcher",
                                                  "Sending 'N-CREATE' indication to application layer...");
                            portal.awaitMessage(portal.queueMessage(ncreate_request.createResponse(ncreate_request.dispatch()), true));

                            //releasing memory
                            ncreate_request = null;
                            break;

                        case 0x0150: // N-DELETE-RQ
                            NDeleteRequest ndelete_request =
                                 (NDeleteRequest)dispatcher.takeResponseById(sender_id);
                            Messages.getMessageLogger().logInfo("DICOMReceiverDispatcher",
                                                  "Sending 'N-DELETE' indication to application layer...");
                            portal.awaitMessage(portal.queueMessage(ndelete_request.createResponse(ndelete_request.dispatch()), true));

                            //releasing memory
                            ndelete_request = null;
                            break;

                        // This is a response, not a request, and nothing is sent back for it. On
                        // the server side it is only taken out of the receive queue and dropped;
                        // on the client side this case leaves it in the queue.
                        case 0x8100: // N-EVENT-REPORT-RSP
                            if (connection.isServerSide())
                            {
                                NEventReportResponse nevent_report_rsp =
                                    (NEventReportResponse)dispatcher.takeResponseById(sender_id);
                                nevent_report_rsp = null;
                            }
                            break;

                        case 0x0001: //C-STORE-RQ
                             //C-STORE
                            c_store_rq = (StoreRequest)dispatcher.takeResponseById(sender_id);

                            Messages.getMessageLogger().logInfo("DICOMReceiverDispatcher",
                                                 "Sending 'C-STORE' indication to application layer...");
                            portal.awaitMessage(portal.queueMessage(c_store_rq.buildResponse(c_store_rq.execute()), true));

                            //memory cleanup
                            c_store_rq = null;
                            break;

                        // Command fields with no case are neither taken from the queue nor
                        // answered.
                        default:
                            break;
                    }
                }
            }

			catch (Throwable t) 
			{
			        // Catching Throwable keeps one failing message from ending the loop, such as a
			        // request whose class does not match the cast for its command field. The error
			        // is logged and the next wait begins.
			        t.printStackTrace();
				    Messages.getMessageLogger().logError("DICOMReceiverDispatcher",
                                                  "Exception while dispatching DIMSE message: "
                                                   + t.toString()
                                                   + " ["
                                                   + t.getMessage()
                                                   + "]");
		    }
        }

		if (server_side)
             Messages.getMessageLogger().logInfo("DICOMReceiverDispatcher",
                                                 "(Server) RECEIVER DISPATCHER exited.");
        else Messages.getMessageLogger().logInfo("DICOMReceiverDispatcher",
                                                 "(Client) RECEIVER DISPATCHER exited.");
	    // Set only after the loop exits normally; waitForExit checks it to skip the join.
	    finished = true;
	  } //run
	//---------------------------------------------------------------------------
    private boolean finished = false;
	//---------------------------------------------------------------------------
	public Thread start()
	{
		// Creates a named thread at normal priority. The Thread is returned so the caller can join
		// or inspect it directly.
		thread = new Thread(this, "DICOMReceiverDispatcher");
        thread.setPriority(Thread.NORM_PRIORITY);

		thread.start();
		
		return thread;
	} //start
	//---------------------------------------------------------------------------
	public void waitForExit()
	{
        // Returns at once if the loop was never started or has already finished. Otherwise it
        // joins with no time limit; an interrupt during the join is printed and swallowed.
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

    }
	//---------------------------------------------------------------------------
  }
