/*
 * Stores a queue of DICOM files on a remote SCP over a single association. addFile reads each
 * file's header, proposes its SOP class and transfer syntax on the association, and queues the
 * file. run, executed on its own thread, connects, starts a sender thread and a receiver thread on
 * the shared socket, and sends one C-STORE at a time, waiting for each response before the next.
 * Each processed file moves from the pending count to the success, warning or failure count. Every
 * exit from run makes a final listener call, sets done under lock and notifies waiters.
 */
package app.viewer;

import java.util.ArrayList;

public class StoreScu extends ScuTask
{
    private int pendingCount = 0;
    private int successCount = 0;
    private int failureCount = 0;
    private int warningCount = 0;
    private boolean cancelled = false;

    private final ArrayList<String> failedFiles = new ArrayList<>();
    private final ArrayList<String> completedFiles = new ArrayList<>();

    private final ArrayList<DicomObject> files = new ArrayList<>();


    public StoreScu(ImplementationIdentity config)
    {
        super(config);

        // Three transfer syntaxes are proposed under the same abstract syntax before any file is
        // added, so the SCP may accept whichever one it supports.
        association.addProposedSyntax("1.2.840.10008.1.1",
                "1.2.840.10008.1.2");
        association.addProposedSyntax("1.2.840.10008.1.1",
                "1.2.840.10008.1.2.1");
        association.addProposedSyntax("1.2.840.10008.1.1",
                "1.2.840.10008.1.2.2");
    }


    /** Add the named file to the queue of files to be stored.
     *  @param str the name of the file to be added */
    public void addFile(String str)
    {
        DicomObject ap = new DicomObject(str, false);

        try
        {
            ap.openSource();
            // This read only needs to fill the cached SOP class UID and transfer syntax used just
            // below; run resets the object and reads the file again in full before sending.
            ap.readDataSet(true, 1);

            // A file whose open or read throws is logged and left out of files and pendingCount,
            // so no later counter sees it.
            files.add(ap);
            association.addProposedSyntax(ap.getSopClassUidCached(),
                    ap.getTransferSyntaxUid());

            pendingCount++; // file added to queue
        }
        catch (Exception e)
        {
            Messages.getMessageLogger().logError("StoreSCU",
                    "Exception while adding file [" + str
                            + "] to StoreSCU. Exception: " + e.toString( ));
        }
        finally
        {
            // The source opened here is closed on both success and failure; run reopens it when
            // the file's turn comes.
            ap.closeInput();
        }
    }


    /** Returns the number of files in the list.
     *  @return the number of files */
    public int getFileCount( )
    {
        // Counts queued files, not outstanding ones: pendingCount falls as run handles files,
        // while this value stays the same.
        return(files.size( ));
    }


    /** Returns the number of successfully completed C-STORES.
     *  @return the number of successful stores */
    public int getSuccessCount( )
    {
        return(successCount);
    }


    /** Returns the number of C-STORES that returned a warning status.
     *  @return the number of stores with warnings */
    public int getWarningCount( )
    {
        return(warningCount);
    }


    /** Main entry point into the thread. Performs the association and send
     *  operations. */
    public void run()
    {
        boolean ok = true;

        thread = Thread.currentThread( );

        Messages.getMessageLogger().logInfo("StoreSCU",
                "Store SCU thread started.");

        // The listener first gets the total number of queued files. Later it gets each file's
        // index before that file is handled, and one final call on every exit path.
        if (listener != null)
            listener.writeTimestamped(this, files.size( ), "");

        // connect to the SCP

        status = 6;

        // If the TCP connect fails, no worker threads exist yet. This path only moves all pending
        // files into the failure count, and status stays at 6.
        if (!association.connect(host, port))
        {
            // Unable to build TCP/IP connection
            failureCount = pendingCount;
            pendingCount = 0;

            for (int i = 0; i < files.size( ); i++)
                failedFiles.add(files.get(i).getSopInstanceUidCached( ));

            // completedFiles is cleared so that a run with no connection reports no file as
            // completed.
            completedFiles.clear( );

            Messages.getMessageLogger().logError("StoreSCU",
                    "Connection with Store SCP failed.");

            // perform last counter update
            if (listener != null)
                listener.writeValue(this, "");

            // notify anyone waiting for completion of job
            synchronized (lock)
            {
                // Setting done and notifying under lock is repeated on every exit path, so threads
                // waiting on lock are released however run ends.
                done = true;
                lock.notifyAll( );
            }

            Messages.getMessageLogger().logInfo("StoreSCU",
                    "Store SCU thread exited.");
            return;
        }

        // connected
        status = 5;

        // Both workers share the association's socket and the dispatcher built in ScuTask. They
        // are started before requestAssociation is called.
        receiver = new DicomReceiver(association.getSocket(), association,
                dispatcher);
        sender = new DicomSender(association.getSocket(), association,
                dispatcher);

        Thread t1 = new Thread(sender);
        Thread t2 = new Thread(receiver);

        t1.start();
        t2.start();

        ok = true;

        // When negotiation fails, the socket is closed first, then the receiver is awaited, then
        // the sender is woken and awaited.
        if (!association.requestAssociation(aeTitle))
        {
            // Unable to build DICOM association
            failureCount = pendingCount;
            pendingCount = 0;

            for (int i = 0; i < files.size( ); i++)
                failedFiles.add(files.get(i).getSopInstanceUidCached( ));

            completedFiles.clear( );

            Messages.getMessageLogger().logError("StoreSCU",
                    "Association with Store SCP failed.");
            ok = false;

            association.closeSocket( );
            receiver.waitForFinish( );
            sender.wakeSender( );
            sender.waitForExit( );

            // perform last counter update
            if (listener != null)
                listener.writeValue(this, "");

            // notify anyone waiting for completion of job
            synchronized (lock)
            {
                done = true;
                lock.notifyAll( );
            }

            Messages.getMessageLogger().logInfo("StoreSCU",
                    "Store SCU thread exited.");
            return;
        }

        // association established
        status = 4;
        StoreRequest req = null;
        int msgid = -1;

        // Each file either ends the run early or reaches exactly one outcome. A missing
        // presentation context, a decode error, an empty SOP class or syntax, a missing response
        // or a failure status make it a failure; a status of 0 or 0xBxxx completes it.
        for (int i = 0; i < files.size( ); i++)
        {
            // report the index of the file about to be sent
            if (listener != null)
                listener.writeTimestampedLog(this, i, "");

            // Check if the user wants to cancel
            if (cancelled)
            {
                // On cancel, the current file and every later one are listed as failed, and all of
                // pendingCount moves into failureCount. The association is aborted rather than
                // released.
                failureCount += pendingCount;
                pendingCount = 0;

                for (int j = i; j < files.size( ); j++)
                    failedFiles.add(files.get(j).getSopInstanceUidCached( ));

                association.sendAbortIfConnected( );
                association.closeSocket( );

                receiver.waitForFinish( );
                sender.waitForExit( );

                // perform last counter update
                if (listener != null)
                    listener.writeValue(this, "");

                // notify anyone waiting for completion of job
                synchronized (lock)
                {
                    done = true;
                    lock.notifyAll( );
                }

                Messages.getMessageLogger().logInfo("StoreSCU",
                        "Store SCU thread exited.");
                return;
            }

            // This first lookup uses the values cached at addFile time; a miss is logged and
            // added to the failure counters and lists.
            int pcid = association.findPresentationContextId(files.get(i)
                    .getSopClassUidCached( ),
                    files.get(i).getTransferSyntaxUid( ));

            // This check runs before the full decode, so a file whose header values the SCP did
            // not accept is skipped without being read again.
            if (pcid == -1)
            {
                // SOP Class and Tx Syntax combination is not permitted

                Messages.getMessageLogger().logError("StoreSCU",
                        "Combination of SOP Class ["
                                + files.get(i).getSopClassUidCached( )
                                + "] and Tx Syntax ["
                                + files.get(i).getTransferSyntaxUid( )
                                + "] not supported by SCP.");

                // Each per-file outcome decrements pendingCount and increments one other counter,
                // so their sum stays constant. For example, with 3 queued files: the first
                // succeeds (pending 2, success 1), the second lands here (pending 1, failure 1),
                // and the third fails to send (failure 2, pending 0).
                pendingCount--;
                failureCount++;
                failedFiles.add(files.get(i).getSopInstanceUidCached( ));

                continue;
            }

            // Need to decode data now (in case it was unencoded)

            try
            {
                // The object is reset and its source reopened because addFile closed it after the
                // header read. The input is closed again right after decoding.
                files.get(i).reset( );

                files.get(i).openSource( );
                files.get(i).readDataSet(true, 3);
                files.get(i).closeInput( );

                Messages.getMessageLogger().logInfo("StoreSCU",
                        "Decoded DICOM file "
                                + files.get(i).getFile( ).getAbsolutePath( )
                                + " ["
                                + files.get(i).getBytesRead( )
                                + " decoded bytes]");
            }
            catch (Throwable e)
            {
                // Throwable is caught, so errors as well as exceptions during decoding fail only
                // this file, and the loop moves on.
                pendingCount--;
                failureCount++;
                failedFiles.add(files.get(i).getSopInstanceUidCached( ));

                Messages.getMessageLogger().logError("StoreSCU",
                        "Decoding of DICOM file "
                                + files.get(i).getFile( ).getAbsolutePath( )
                                + " failed.");

                continue;
            }

            String sopClsUid = files.get(i).getSopClassUidCached( );
            String txSyntax = files.get(i).getTransferSyntaxUid( );

            // The UIDs are read again after the full decode. A null or empty value fails the file
            // instead of passing it to the lookup or the request.
            if (sopClsUid == null || sopClsUid.isEmpty( )
                    || txSyntax == null || txSyntax.isEmpty( ))
            {
                Messages.getMessageLogger().logError("StoreSCU",
                        "Missing or invalid Part-10 preamble in DICOM file "
                                + files.get(i).getFile( ).getAbsolutePath( )
                                + ".");

                pendingCount--;
                failureCount++;
                failedFiles.add(files.get(i).getSopInstanceUidCached( ));

                continue;
            }

            // The context lookup is repeated with these post-decode values; this lookup decides
            // whether a request is built.
            pcid = association.findPresentationContextId(sopClsUid, txSyntax);

            if (pcid == -1)
            {
                Messages.getMessageLogger().logError("StoreSCU",
                        "Storage of SOP Instance (file = "
                                + files.get(i).getFile( ).getAbsolutePath( )
                                + ", SOP Class = "
                                + sopClsUid
                                + ", Tx Syntax = "
                                + txSyntax +
                                " not supported by SCP.");

                pendingCount--;
                failureCount++;
                failedFiles.add(files.get(i).getSopInstanceUidCached( ));

                continue;
            }

            req = new StoreRequest( );
            req.setAssociation(dispatcher);
            // The command is built from the fully decoded object, whose elements are cleared as
            // soon as the send completes.
            req.buildCommand(files.get(i));

            msgid = sender.queueMessage(req, true);
            // A result of -1 means the queued message could not be sent, which the check below
            // treats as fatal for the whole run.
            msgid = sender.awaitMessage(msgid);
            // Buffers are freed once the message is sent, so only one file's decoded data is held
            // in memory at a time.
            files.get(i).clearElements( );

            Messages.getMessageLogger().logInfo("StoreSCU",
                    "  > File Pathname: "
                            + files.get(i).getFile( ).getAbsolutePath( ));
            Messages.getMessageLogger().logInfo("StoreSCU",
                    "  > SOP Class UID: " + sopClsUid);
            Messages.getMessageLogger().logInfo("StoreSCU",
                    "  > Tx Syntax UID: " + txSyntax);

            if (msgid == -1)
            {
                // pendingCount still includes the current file here. Adding it to failureCount
                // therefore covers this file and all later ones, matching the failedFiles loop
                // that starts at i.
                failureCount += pendingCount;
                pendingCount = 0;

                // unable to send the message
                for (int j = i; j < files.size( ); j++)
                    failedFiles.add(files.get(j).getSopInstanceUidCached( ));

                association.sendAbortIfConnected( );
                association.closeSocket( );
                receiver.waitForFinish( );
                sender.waitForExit( );

                // perform an update
                if (listener != null)
                    listener.writeValue(this, "");

                // notify anyone waiting for completion of job
                synchronized (lock)
                {
                    done = true;
                    lock.notifyAll( );
                }

                Messages.getMessageLogger().logInfo("StoreSCU",
                        "Store SCU thread exited.");
                return;
            }

            DicomMessage msg = null;
            DicomObject cmdset = null;

            // wait for the C-STORE-RSP (command field 0x8001)
            msg = receiver.waitForResponse(32769, true);

            // A null message means no C-STORE-RSP could be taken from the receiver. The file is
            // failed, and the loop goes on to the next file.
            if (msg != null)
            {
                StoreResponse store_rsp = (StoreResponse) msg;
                // This local status shadows the field, so getStatus keeps returning 4 while files
                // are being sent.
                int status = store_rsp.getStatus( );

                if (status == 0)
                {
                    Messages.getMessageLogger().logInfo("StoreSCU",
                            "  > Status: "
                                    + FormatUtil.formatHex(status, 4)
                                    + " (SUCCESS)");

                    pendingCount--;
                    successCount++;
                    completedFiles.
                            add(files.get(i).getSopInstanceUidCached( ));
                }
                else if ((status & 0xff00) == 0xb000)
                {
                    // Statuses whose high byte is 0xB0 count as warnings: 0xB007 & 0xFF00 gives
                    // 0xB000, while 0xA700 & 0xFF00 gives 0xA700 and falls through to failure.
                    // Files with a warning still go into completedFiles.
                    Messages.getMessageLogger().logInfo("StoreSCU",
                            "  > Status: "
                                    + FormatUtil.formatHex(status, 4)
                                    + " (WARNING)");

                    pendingCount--;
                    warningCount++;
                    completedFiles.
                            add(files.get(i).getSopInstanceUidCached( ));
                }
                else
                {
                    Messages.getMessageLogger().logInfo("StoreSCU",
                            "  > Status: "
                                    + FormatUtil.formatHex(status, 4)
                                    + " (FAILURE)");

                    pendingCount--;
                    failureCount++;
                    failedFiles.add(files.get(i).getSopInstanceUidCached( ));
                }

                // Nulling these drops the references to the response before the next file is
                // handled.
                store_rsp = null;
                msg = null;
                cmdset = null;
            }

            else
            {
                Messages.getMessageLogger().logError("StoreSCU",
                        "Unable to dequeue C-STORE-RSP");

                pendingCount--;
                failureCount++;
                failedFiles.add(files.get(i).getSopInstanceUidCached( ));
            }
        }

        // After the loop, the association is released rather than aborted. status steps to 2 here,
        // then to 1 once the socket is closed.
        association.release( );
        status = 2;

        association.closeSocket( );
        status = 1;

        // The receiver is awaited before the sender is woken and awaited, the same order as on the
        // negotiation-failure path.
        receiver.waitForFinish( );
        sender.wakeSender( );
        sender.waitForExit( );

        // A run that reaches this point ends with status 0 when ok is true, and -1 otherwise.
        if (ok)
            status = 0;
        else
            status = -1;

        // perform last counter update
        if (listener != null)
            listener.writeValue(this, "");

        // done!
        synchronized (lock)
        {
            done = true;
            lock.notifyAll( );
        }

        Messages.getMessageLogger().logInfo("StoreSCU",
                "Store SCU thread exited.");
    }


}
