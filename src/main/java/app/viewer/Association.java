package app.viewer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One DICOM upper-layer association on one socket. It is used either as a client (connect,
 * requestAssociation, runClientReader) or as a server (runServerSession). It holds the negotiated
 * parameters and the accepted presentation contexts.
 */
public class Association {
	/**
	 * Shared by every instance. In this class it changes only inside reserveAssociationSlot and
	 * releaseAssociationSlot, under a lock on the runtime class, so each reserve needs exactly one
	 * release or the count drifts.
	 */
	public static int associationCount = 0;

	// Association identification
	private ImplementationIdentity appConfig = null;
	private String associationId = ""; // Naming convention: ASSOC_{unique_id}
	private long lastActivity = 0;	// Time of the last read attempt on the socket (ms)
	
	// Association information
	private int state = 0; 		// DICOM association state (1 = idle, 6 = data transfer, etc.)
	private boolean failed = false; 	// True if some failure occurs in the association
	private boolean closed = false;
	private DimseManager dimseDecoder = null; 	// DIMSE message decoder
	private Socket socket = null; 			// Socket connection
	private boolean serverSide = false; 	// True if this is the server side of the association
	private DicomSender pduSender = null;
	private DicomReceiver pduQueue = null;
	
	private String callingAe = ""; 
	private String calledAe = ""; 
	
	private int localMaxPdu = 32768; 	// Max PDU length accepted by this side
	/**
	 * Sizes outgoing PDV fragments in writeCommandStream and writeDataStream. Non-positive
	 * negotiated values are replaced by 32768.
	 */
	private int remoteMaxPdu = 32768; 	// Max PDU length accepted by the peer (used to fragment outgoing data)
	
	private String appContext = ""; // Application context
	private String implClassUid = ""; 	// UID implementation
	private String implVersionName = ""; 	// Version name implementation
	private String responseAppContext = "";
	private String responseImplClassUid = "";
	private String responseImplVersionName = "";

	/**
	 * Keys are Integer presentation context IDs taken from the accept, and values are abstract
	 * syntax UIDs. Only accepted contexts are stored.
	 */
	private Hashtable abstractSyntaxByContext = new Hashtable(); 	// Accepted abstract syntax by presentation context ID
	
	/**
	 * Same keys as abstractSyntaxByContext; values are Integer codes from
	 * TransferSyntax.codeFromUid.
	 */
	private Hashtable transferSyntaxByContext = new Hashtable();
	/**
	 * Keys are abstract syntax UIDs and values are Vectors of transfer syntax UIDs, consumed by
	 * requestAssociation.
	 */
	private Hashtable proposedSyntaxesByAbstract = new Hashtable();

	/**
	 * Leaves appConfig, the decoder, the sender and the queue null and state 0. The protocol
	 * methods dereference these.
	 */
	public Association() {
	
	}

	/**
	 * Registers this association with the decoder, so dimseDecoder must not be null. The sender
	 * and queue must be set separately before any PDU is sent or awaited.
	 */
	public Association(ImplementationIdentity appConfig, DimseManager dimseDecoder, boolean serverSide) {
		this.appConfig = appConfig;
		socket = null;
		state = 1;  // Idle state
		failed = false;
		closed = false;
		
		this.dimseDecoder = dimseDecoder;
		this.dimseDecoder.setConnection(this);
		this.serverSide = serverSide;
		
		remoteMaxPdu = 32768;
		localMaxPdu = 32768;
		
		// This produces an ID of the form "ASSOC_" followed by the value from nextUniqueId.
		associationId = "ASSOC_" + StringUtils.nextUniqueId();
	}
	
	/**
	 * Returns 1 when a slot is taken and -2 when the count has already reached
	 * appConfig.getMaxPduLength(). With a limit of 10, the eleventh concurrent request gets -2.
	 * The caller's -1 and -3 branches are never produced here.
	 */
	private int reserveAssociationSlot() {
		synchronized(this.getClass()) {
			int result;
			if(associationCount >= appConfig.getMaxPduLength()) {
				result = -2;
			} else {
				associationCount ++;
				result = 1;

				String msg = "Number of associations = " + associationCount;
				Messages.getMessageLogger().logInfo("UpperLayerManager", msg);
			}

			return result;
		}
	}

	/**
	 * There is no floor check: a release without a matching reserve pushes the count below zero.
	 */
	private void releaseAssociationSlot() {
		synchronized(this.getClass()) {
			associationCount --;

			String msg = "Number of associations = " + associationCount;
			Messages.getMessageLogger().logInfo("UpperLayerManager", msg);
		}
	}

	// Getters
	public ImplementationIdentity getAppConfig() { return appConfig; }
	public String getCalledAe() { return calledAe; }
	public String getCallingAe() { return callingAe; }
	public boolean isFailed() { return failed; }
	public boolean isClosed() { return closed; }
	public Socket getSocket() { return socket; }
	public void setSocket(Socket socket) { this.socket = socket; }
	public DicomSender getDataSender() { return pduSender; }
	public DicomReceiver getPduQueue() { return pduQueue; }
	public boolean isServerSide() { return serverSide; }
	
	// Setters	
	public void setDataSender(DicomSender dataSender) { this.pduSender = dataSender; }
	public void setPduQueue(DicomReceiver pduQueue) { this.pduQueue = pduQueue; }
	/**
	 * Records a transfer syntax to propose for an abstract syntax in the next requestAssociation.
	 */
	public void addProposedSyntax(String abstractSyntax, java.lang.String transferSyntax) {
		boolean exists;
		Vector syntaxes = (Vector) proposedSyntaxesByAbstract.get(abstractSyntax);

		if(syntaxes == null) {
			//-- Create the vector of transfer syntaxes for the given abstract syntax
			syntaxes = new Vector();
		}

		//-- Add the transfer syntax to the list, but avoid repetitions
		exists = false;
		for(int i = 0; i < syntaxes.size(); i++) {
			if((String) syntaxes.elementAt(i) == transferSyntax) {
				exists = true;
				break;
			}
		}

		if(!exists)	{
			syntaxes.addElement(transferSyntax);
			proposedSyntaxesByAbstract.put(abstractSyntax, syntaxes);
		}
	}

	// Methods
	public boolean connect(java.lang.String host, int port)	{
		try {
			socket = new Socket(host, port);
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Builds and sends an A-ASSOCIATE-RQ from the proposed syntaxes and waits up to 10000 ms for
	 * transmission. It then blocks on pduQueue for the reply. In this class that queue is filled
	 * by runClientReader, which must already be reading the same socket.
	 */
	public boolean requestAssociation(java.lang.String calledAe) {
		this.calledAe = calledAe;
		callingAe = appConfig.getImplementationVersionName();

		//-- Initialize the A-ASSOCIATE-RQ
		AssociateRqPdu pdu = new AssociateRqPdu(this);
		pdu.initialize();
		pdu.setCalledAeTitle(this.calledAe);
		pdu.setCallingAeTitle(callingAe);
		
		// Application Context
		ApplicationContextItem acItem = new ApplicationContextItem();
		acItem.reset();
		acItem.setText(appConfig.getApplicationContextUid());
		pdu.setApplicationContext(acItem);

		// Presentation Context(s)
		int nextPcId = 1; // IDs are odd numbers

		// Enumeration on proposed abstract syntaxes		
		AssociationItem pcItem = null;
		TypedStringItem abstractItem = null;
		UidItem transferItem = null;
		String abstractSyntax, transferSyntax;
		Vector transferSyntaxes;
		Enumeration keys = proposedSyntaxesByAbstract.keys();
		while(keys.hasMoreElements()) {
			abstractSyntax = (String) keys.nextElement();
			transferSyntaxes = (Vector) proposedSyntaxesByAbstract.get(abstractSyntax);

			//-- Initialize the association item for the abstract syntax
			pcItem = new AssociationItem();
			pcItem.reset();
			// 32 is 0x20, the presentation context item type in an A-ASSOCIATE-RQ.
			pcItem.setType(32);
			pcItem.setResult(nextPcId);
			nextPcId += 2;
			
			//-- Append the abstract syntax subitem
			abstractItem = new TypedStringItem();
			abstractItem.setAbstractSyntaxType();
			abstractItem.setValue(abstractSyntax);
			pcItem.setSubItem(abstractItem);

			//-- For each abstract syntax, enumerate transfer syntaxes
			for(int i = 0; i < transferSyntaxes.size(); i++) {
				transferSyntax = (String) transferSyntaxes.elementAt(i);

				transferItem = new UidItem();
				transferItem.resetType();
				transferItem.setValue(transferSyntax);
				pcItem.addRecord(transferItem);
			}

			//-- Add the presentation context item to the PDU
			pdu.addPresentationContext(pcItem);
		}
		
		// Max PDU length item (local)		
		AssociationItem2 assoc2Item = new AssociationItem2();
		assoc2Item.reset();
		//-- Max PDU length
		MaxLengthItem maxPduItem = new MaxLengthItem();
		maxPduItem.reset();
		maxPduItem.setValue(localMaxPdu);
                
		// Implementation class UID (local)
		ImplementationItem implClassUidItem = new ImplementationItem();
		implClassUidItem.reset();
		implClassUidItem.setText(appConfig.getImplementationClassUid());
		
		// Implementation version name (local)
		AbstractSyntaxItem implVersionItem = new AbstractSyntaxItem();
		implVersionItem.reset();
		implVersionItem.setText(appConfig.getApplicationEntityTitle());
				
		// Assemble the field
		assoc2Item.setApplicationContext(maxPduItem);
		assoc2Item.setPresentationContext(implClassUidItem);
		assoc2Item.setUserInfo(implVersionItem);
                
		pdu.setUserInfo(assoc2Item);
		
		// Send PDU and wait for response
		int pduId, status;
		pduId = pduSender.queuePdu(pdu, true);
		
		// Await for PDU enqueued event (= already transmitted on the socket)
		status = pduSender.awaitPdu(pduId, 10000);

		String msg = "  > Calling AE: " + callingAe;
		Messages.getMessageLogger().logInfo("UpperLayerManager", msg);
		msg = "  > Called AE: " + this.calledAe;
		Messages.getMessageLogger().logInfo("UpperLayerManager", msg);
		msg = "  > Application context name: " + ImplementationIdentity.getInstance().getApplicationContextUid();
		Messages.getMessageLogger().logInfo("UpperLayerManager", msg);
		//-- Write the max PDU
		msg = "  > Max PDU value length: " + localMaxPdu;
		Messages.getMessageLogger().logInfo("UpperLayerManager", msg);
		msg = "  > Implementation version name: " + ImplementationIdentity.getInstance().getApplicationEntityTitle();
		Messages.getMessageLogger().logInfo("UpperLayerManager", msg);
		msg = "  > Implementation class UID: " + ImplementationIdentity.getInstance().getImplementationClassUid();
		Messages.getMessageLogger().logInfo("UpperLayerManager", msg);		
	
		// The parameters are logged before this check, so they appear even when sending failed.
		if(status == -1) {
			Messages.getMessageLogger().logError("UpperLayerManager", "Error while sending A-ASSOCIATE-RQ PDU");
			return false;
		}
		
		// Expect a response PDU from the server
		PduItem responsePdu = pduQueue.takeRequest(true);
		// Type 2 is A-ASSOCIATE-AC. A reject or abort queued by the reader ends here with false.
		// The cast below relies on the reader creating an AssociateAcPdu for type 2.
		if (responsePdu == null || responsePdu.getType() != 2) {
			Messages.getMessageLogger().logError("UpperLayerManager", "Error while dequeueing response to A-ASSOCIATE-RQ PDU");
			return false;
		}

		// Fill-in convenience variables
		applyAcceptedParameters(pdu, (AssociateAcPdu) responsePdu);

		return true;
	}

	/**
	 * Returns false with no socket or when close throws; in the second case the socket field is
	 * kept.
	 */
	public boolean closeSocket() {
		if(socket == null) { return false; }

		try {
			socket.close();
		} catch(Throwable e) {
			e.printStackTrace();
			return false;
		}
		socket = null;

		Messages.getMessageLogger().logInfo("UpperLayerManager", "Socket connection closed.");
		return true;
	}

	/**
	 * Returns false with no socket, when the send fails, or when the next queued PDU is not type
	 * 6, A-RELEASE-RP. The wait for transmission has no timeout, and takeRequest blocks.
	 */
	public boolean release() {
		if(socket == null) { return false; }

		int statusCode, pduId;
		ReleaseRqPdu pdu = new ReleaseRqPdu(this);
		pdu.initialize();

		pduId = pduSender.queuePdu(pdu, true);
		statusCode = pduSender.awaitPdu(pduId);

		if(statusCode == -1) {
			return false;
		}

		//-- Expect a response PDU from the server
		PduItem responsePdu = pduQueue.takeRequest(true);
		if(responsePdu == null || responsePdu.getType() != 6)  {
			return false;
		}
		
		return true;
	}

	/**
	 * True only means a socket existed; whether the abort was delivered is ignored.
	 */
	public boolean sendAbortIfConnected() {
		if(socket == null) { return false; }

		AbortPdu abortRequest = new AbortPdu(this);
		abortRequest.initialize();

		int pduId = pduSender.queuePdu(abortRequest, true);
		pduSender.awaitPdu(pduId);

		return true;
	}

	//------------------------------------------------------------------------
	// runClientReader()
	//------------------------------------------------------------------------
	// Reads the PDUs sent by the remote peer on the client side and
	// queues them (or passes DIMSE fragments to the decoder).
	//------------------------------------------------------------------------
	public void runClientReader(Socket socket) {
		InputStream instream;
		CaptureInputStream input;
		PresentationDataValue pdv;
		int readResult;
		byte[] data;

		boolean continueDecoding = true;
		byte[] temp = new byte[1024];
		PduItem pdu = null;

		try {
			this.socket = socket;

			instream = this.socket.getInputStream();
			input = new CaptureInputStream(instream);
			while(continueDecoding) {
				// End of stream returns without setting failed or closed.
				if(input.read(temp, 0, 1) == -1) { return; }

				// Masked to 0..255 so type bytes above 127 do not become negative.
				int pduType = (int) temp[0] & 0xff;
				switch(pduType)	{
				case 2:
					//-- A-ASSOCIATE-AC PDU
					pdu = new AssociateAcPdu(this, pduType);
					String msg5 = "(Client) " + pdu.getName() + " PDU received.";
					Messages.getMessageLogger().logInfo("UpperLayerManager", msg5);
					if(pdu.read(input) == -1) {
						String msg6 = "(Client) Unable to decode " + pdu.getName() + " PDU.";
						Messages.getMessageLogger().logInfo("UpperLayerManager", msg6);
						continueDecoding = false;
					} else {
						// PDUs queued here are consumed by requestAssociation and release through
						// takeRequest.
						pduQueue.addRequest(pdu);
					}
					break;

				case 3:
					//-- A-ASSOCIATE-RJ PDU
					pdu = new AssociateRjPdu(this, pduType);
					String msg7 = "(Client) " + pdu.getName() + " PDU received.";
					Messages.getMessageLogger().logInfo("UpperLayerManager", msg7);
					if(pdu.read(input) == -1) {
						String msg8 = "(Client) Unable to decode " + pdu.getName() + " PDU.";
						Messages.getMessageLogger().logError("UpperLayerManager", msg8);
						continueDecoding = false;
					} else {
						pduQueue.addRequest(pdu);
					}
					break;

				case 4:
					//-- P-DATA-TF PDU
					pdu = new PDataTf(this, pduType);
					String msg9 = "(Client) " + pdu.getName() + " PDU received.";
					Messages.getMessageLogger().logInfo("UpperLayerManager", msg9);
					if(pdu.read(input) == -1) {
						String msg10 = "(Client) Unable to decode " + pdu.getName() + " PDU.";
						Messages.getMessageLogger().logError("UpperLayerManager", msg10);
						continueDecoding = false;
					} else {
						//-- In P-DATA-TF PDUs we find DIMSE Message fragments
						for(int i = 0; i < ((PDataTf) pdu).getPdvCount(); i++) {
							pdv = ((PDataTf) pdu).getPdv(i);
							if(pdv.isCommand()) {
								data = pdv.getData();

								//-- Decode the fragment
								if(pdv.isLast()) {
									readResult = dimseDecoder.receiveCommand(data, 1, pdv.getFlags());
								} else {
									readResult = dimseDecoder.readCommand(data, 1);
								}

								if(readResult == -1)  {
									Messages.getMessageLogger().logError("UpperLayerManager", "(Client) Unable to decode DIMSE message.");
									continueDecoding = false;
									// This only leaves the PDV loop; continueDecoding ends the
									// outer read loop.
									break;
								}
							} else {
								//-- This PDV contains DIMSE Message data
								data = pdv.getData();

								//-- Decode the fragment
								if(pdv.isLast()) {
									readResult = dimseDecoder.receiveDataSet(data, 1, pdv.getFlags());
								} else {
									readResult = dimseDecoder.readDataSet(data, 1);
								}

								if(readResult == -1) {
									Messages.getMessageLogger().logError("UpperLayerManager", "(Client) Unable to decode DIMSE message.");
									continueDecoding = false;
									break;
								}
							}
						}
					}
					break;

				case 5:
					//-- A-RELEASE-RQ PDU
					pdu = new ReleaseRqPdu(this, pduType);
					String msg12 = "(Client) " + pdu.getName() + " PDU received.";
					Messages.getMessageLogger().logInfo("UpperLayerManager", msg12);
					if(pdu.read(input) == -1) {
						String msg13 = "(Client) Unable to decode " + pdu.getName() + " PDU.";
						Messages.getMessageLogger().logError("UpperLayerManager", msg13);
						continueDecoding = false;
					} else {
						pduQueue.addRequest(pdu);
					}
					break;

				case 6:
					//-- A-RELEASE-RP PDU
					pdu = new ReleaseRpPdu(this, pduType);
					String msg14 = "(Client) " + pdu.getName() + " PDU received.";
					Messages.getMessageLogger().logInfo("UpperLayerManager", msg14);
					if(pdu.read(input) == -1) {
						String msg15 = "(Client) Unable to decode " + pdu.getName() + " PDU.";
						Messages.getMessageLogger().logError("UpperLayerManager", msg15);
						continueDecoding = false;
					} else {
						pduQueue.addRequest(pdu);
					}
					break;

				case 7:
					//-- A-ABORT PDU
					continueDecoding = false;

					pdu = new AbortPdu(this, pduType);
					String msg16 = "(Client) " + pdu.getName() + " PDU received.";
					Messages.getMessageLogger().logInfo("UpperLayerManager", msg16);
					if(pdu.read(input) == -1) {
						String msg17 = "(Client) Unable to decode " + pdu.getName() + " PDU.";
						Messages.getMessageLogger().logError("UpperLayerManager", msg17);
					} else {
						String msg18 = "  > Source: " + ((AbortPdu) pdu).getSource();
						Messages.getMessageLogger().logInfo("UpperLayerManager", msg18);
						String msg19 = "  > Reason/Diag.: " + ((AbortPdu) pdu).getReason();
						Messages.getMessageLogger().logInfo("UpperLayerManager", msg19);
						pduQueue.addRequest(pdu);
					}
					break;
					
				default:
					String msg20 = "(Client) Unknown PDU (Type = " + FormatUtil.formatHex(pduType, 2) +" received.";
					Messages.getMessageLogger().logError("UpperLayerManager", msg20);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Messages.getMessageLogger().logError("UpperLayerManager", "Exception: " + e.toString() + " [" + e.getMessage() + "]");
		}
	}

	/**
	 * Server side of one association, driven by the upper-layer state numbers: 2 awaits the
	 * A-ASSOCIATE-RQ, 3 awaits the local answer, 6 is data transfer, 8 awaits the local release
	 * answer, 13 awaits connection close and 1 is idle. Only 2 and 6 are handled in the switch;
	 * the other states are set just before the loop ends. Every path that leaves state 6 must
	 * release the association slot exactly once.
	 */
	public void runServerSession(Socket socket) {
		boolean continueDecoding = true;
		boolean isAssociation = false;
		byte[] temp = new byte[1];
		CaptureInputStream input;
		int k, pduId, statusCode, pductype, readResult;
		String msg, obj, callingAe = "";
		// The same timeout is used both for the ARTIM wait for the request and for the CLOSE wait
		// in state 13.
		long artimTimeout = appConfig.getTimeoutMillis();

		AssociateRqPdu associateRequestPdu = null;
		AbortPdu abortPdu = null;
		AssociateRjPdu associateRejectPdu = null;
		AssociateAcPdu associateAcceptPdu = null;
		ReleaseRqPdu releaseRequestPdu = null;
		ReleaseRpPdu releaseResponsePdu = null;
		PresentationDataValue pdv;
		byte[] data;

		this.socket = socket;
		try {
			// Get input  stream from the client
			InputStream instream = this.socket.getInputStream();
			input = new CaptureInputStream(instream);
		} catch(Exception e) {
			Messages.getMessageLogger().logError("UpperLayerManager", "Exception while getting input stream from socket: " + e.toString() + " [" + e.getMessage() + "]");
			return;
		}
		
		state = 2; // Connection state (= waiting for a PDU)

		// Timers
		AssociationTimer artimTimer = new AssociationTimer("ARTIM", this);
		AssociationTimer closeTimer = new AssociationTimer("CLOSE", this);

		// ARTIM timer is activated first (in order to wait for the A-ASSOCIATE-RQ PDU)
		artimTimer.start(artimTimeout);

		// Get the first byte from the stream to know what kind of PDU has come (decoding).
		while (continueDecoding) {
			// Determine last time we read on the socket
			lastActivity = System.currentTimeMillis();

			// Get next PDU from the connection
			try {
				readResult = input.read(temp, 0, 1);
			} catch (Exception e) {
				failed = true;
				artimTimer.stop();
				closeTimer.stop();
				Messages.getMessageLogger().logError("UpperLayerManager",
						"Exception while reading PDU type from socket: " + e.toString() + " [" + e.getMessage() + "]");
				
				// A slot is held only after the accept was sent, so it is released here only in
				// that case.
				if(isAssociation) { releaseAssociationSlot(); }
				break;
			}
			// A return of 0 or -1 is treated like a broken connection and ends the session.
			if (readResult <= 0) {
				// If something serious has occurred, the object is not usable anymore
				failed = true;
				artimTimer.stop();
				closeTimer.stop();
				Messages.getMessageLogger().logError("UpperLayerManager", "(Server) Socket Error on socket.");

				// Release the slot only if we acquired one
				if(isAssociation) {
					releaseAssociationSlot();
				}
				break;
			}
			
			// Start to decode the PDU just read
			pductype = (int) temp[0] & 0xff;
			// Any Throwable raised while handling one PDU is logged, and the loop then reads the
			// next byte as a new PDU type.
			try {
				switch (state) {
				case 2:
					switch(pductype) {
					case 1: // A-ASSOCIATE-RQ PDU				
						// Stop both timers
						artimTimer.stop();
						closeTimer.stop();
		
						associateRequestPdu = new AssociateRqPdu(this, pductype);
						msg = "(Server) " + associateRequestPdu.getName() + " PDU received.";  
						Messages.getMessageLogger().logInfo("UpperLayerManager", msg);
					
						if(associateRequestPdu.read(input) == -1) {  // Read the whole PDU from the input
							failed = true;
							msg = "Unable to decode " + associateRequestPdu.getName() + " PDU. Aborting association...";
							Messages.getMessageLogger().logError("UpperLayerManager", msg);
							
							// Send an A-ABORT PDU
							sendAbort();
							continueDecoding = false;
							state = 13; // Awaiting Transport Connection Close Indication
				
							// Start CLOSE timer
							closeTimer.start(artimTimeout);
							break;
						}
						
						state = 3; // Awaiting the local A-ASSOCIATE response

						obj = "  > Protocol Version: " + associateRequestPdu.getProtocolVersion();
						Messages.getMessageLogger().logInfo("UpperLayerManager", obj);
									
						obj = "  > Calling AE: " + associateRequestPdu.getCallingAeTitle();
						Messages.getMessageLogger().logInfo("UpperLayerManager", obj);
						obj = "  > Called AE: " + associateRequestPdu.getCalledAeTitle();
						Messages.getMessageLogger().logInfo("UpperLayerManager", obj);
		
						ApplicationContextItem appContextItem = associateRequestPdu.getApplicationContext();
						if(appContextItem != null) {
							// Application context
							obj = "  > Application context name: " + appContextItem.getText();
							Messages.getMessageLogger().logInfo("UpperLayerManager", obj);
						}
		
						AssociationItem2 userInfoItem = associateRequestPdu.getUserInfo();
						if(userInfoItem != null) {
							// Max PDU length
							if(userInfoItem.getApplicationContext() != null) {
								int maxLength = userInfoItem.getApplicationContext().getValue();
								obj = "  > Max PDU value length: " + maxLength;
								Messages.getMessageLogger().logInfo("UpperLayerManager", obj);
							}
		
							if(userInfoItem.getUserInfo() != null) {
								String implementationVersionName = userInfoItem.getUserInfo().getText();
								obj = "  > Implementation version name: " + implementationVersionName;
								Messages.getMessageLogger().logInfo("UpperLayerManager", obj);
							}
		
							if(userInfoItem.getPresentationContext() != null) {
								String implClassUid = userInfoItem.getPresentationContext().getText();
								obj = "  > Implementation class UID: " + implClassUid;
								Messages.getMessageLogger().logInfo("UpperLayerManager", obj);
							}
						}
		
						// Calling AE title, reported if the association is rejected
						callingAe = "";
						if(associateRequestPdu != null) {
							callingAe = associateRequestPdu.getCallingAeTitle().trim();
						}
						
						// Reserve an association slot; any result other than 1 rejects the association
						k = reserveAssociationSlot();
						if(k != 1) {
							// Send the A-ASSOCIATE-RJ PDU
							failed = true;
							if(k == -2) {
								Messages.getMessageLogger().logWarning("UpperLayerManager", "(Server) Association limit reached. Rejecting association...");
							} else if(k == -1) {
								Messages.getMessageLogger().logWarning("UpperLayerManager", "(Server) Database disconnected. Rejecting association...");
							} else if(k == -3) {
								msg = "(Server) Unknown DICOM device (" + callingAe + "). Rejecting association...";
								Messages.getMessageLogger().logWarning("UpperLayerManager", msg);
							}
		
							associateRejectPdu = new AssociateRjPdu(this);
							associateRejectPdu.initialize();
							associateRejectPdu.setSource(2);
							associateRejectPdu.setReason(3);
							associateRejectPdu.setDiagnostic(2);
							pduId = pduSender.queuePdu(associateRejectPdu, true);
							statusCode = pduSender.awaitPdu(pduId);
							
							if(statusCode == -1) {
								sendAbort();
								continueDecoding = false;
								state = 13; // Awaiting Transport Connection Close Indication
								closeTimer.start(artimTimeout);
								break;
							} else {
								continueDecoding = false;
								state = 13; // Awaiting Transport Connection Close Indication
								closeTimer.start(artimTimeout);
								Messages.getMessageLogger().logWarning("UpperLayerManager", "(Server) Association rejected.");
								break;
							}
						}
		
						// Send the A-ASSOCIATE-AC PDU
						associateAcceptPdu = associateRequestPdu.negotiateAccept(appConfig.getApplicationContextUid(),
																		 localMaxPdu, appConfig.getImplementationClassUid(),
																         appConfig.getApplicationEntityTitle());
						
						// Fill-in convenience variables
						applyAcceptedParameters(associateRequestPdu, associateAcceptPdu);

						// Parameters and accepted contexts are recorded before the accept is sent,
						// so the first P-DATA-TF is decoded with the negotiated values.
						pduId = pduSender.queuePdu(associateAcceptPdu, true);
                        statusCode = pduSender.awaitPdu(pduId);
						if(statusCode == -1) {
							failed = true;
							sendAbort();

							// Release the resources held by this association
							releaseAssociationSlot();
							continueDecoding = false;
							state = 13; // Awaiting Transport Connection Close Indication
							closeTimer.start(artimTimeout);
							break;
						} else {
							// Information about the connection
							obj = "  > Protocol Version: " + associateAcceptPdu.getProtocolVersion();
							Messages.getMessageLogger().logInfo("UpperLayerManager", obj);
							obj = "  > Calling AE: " + associateAcceptPdu.getCallingAeTitle();
							Messages.getMessageLogger().logInfo("UpperLayerManager", obj);
							obj = "  > Called AE: " + associateAcceptPdu.getCalledAeTitle();
							Messages.getMessageLogger().logInfo("UpperLayerManager", obj);
							
							// Switch in the "Data Transfer" state
							state = 6;
							// From here on, a read failure in the loop head releases the slot
							// through this flag.
							isAssociation = true;
							Messages.getMessageLogger().logInfo("UpperLayerManager", "(Server) Association accepted.");
							break;
						}
						
					// No slot has been reserved in state 2, so nothing is released. State 1 skips
					// the drain wait after the loop.
					case 7: // A-ABORT PDU
						// Abort PDU received
						failed = true;
						artimTimer.stop();
						closeTimer.stop();

						AbortPdu abortPdu2 = new AbortPdu(this, pductype);
						msg = "(Server) " + abortPdu2.getName() + " PDU received.";
						Messages.getMessageLogger().logInfo("UpperLayerManager", msg);
						if(abortPdu2.read(input) == -1) {
							msg = "(Server) Unable to decode " + abortPdu2.getName() + " PDU.";
							Messages.getMessageLogger().logError("UpperLayerManager", msg);
						} else {
							obj = "  > Source: " + abortPdu2.getSource();
							Messages.getMessageLogger().logInfo("UpperLayerManager", obj);
							obj = "  > Reason/Diag.: " + abortPdu2.getReason();
							Messages.getMessageLogger().logInfo("UpperLayerManager", obj);
						}

						// Close the connection
						continueDecoding = false;
						state = 1; // Idle State
						break;
						
					default:
						failed = true;
						Messages.getMessageLogger().logError("UpperLayerManager", "(Server) Unexpected or invalid PDU received.");
						artimTimer.stop();

						AbortPdu abortPdu3 = new AbortPdu(this);
						abortPdu3.initialize();
						abortPdu3.setSource(0);
						abortPdu3.setReason(0);
						
						// Send the A-ABORT PDU
						pduId = pduSender.queuePdu(abortPdu3, true);
						pduSender.awaitPdu(pduId);
						
						// No need to check if delivery succeeded: we close the connection anyway
						continueDecoding = false;
						state = 13; // Awaiting Transport Connection Close Indication
						closeTimer.start(artimTimeout);
						break;
					}
					break;
					
				// Case 6 has no closing break and falls into the outer default, which does
				// nothing.
				case 6:
					//-- Data transfer
					switch (pductype) {
					case 4: //-- P-DATA-TF
						PDataTf dataTfPdu = new PDataTf(this, pductype);
						msg = "(Server) " + dataTfPdu.getName() + " PDU received.";
						Messages.getMessageLogger().logInfo("UpperLayerManager", msg);
						if (dataTfPdu.read(input) == -1) {
							failed = true;
							msg = "(Server) Unable to decode " + dataTfPdu.getName() + " PDU. Aborting association...";
							Messages.getMessageLogger().logError("UpperLayerManager", msg);
							sendAbort();
							
                            // No need to check if delivery succeeded: we close the connection anyway
							continueDecoding = false;
							state = 13; // Awaiting Transport Connection Close Indication
							closeTimer.start(artimTimeout);

                            // Release the resources held by this association
                            releaseAssociationSlot();     
                            msg = "(Server) Association aborted.";
                            Messages.getMessageLogger().logInfo("UpperLayerManager", msg);
							break;  // From the switch
						}
						
						state = 6;
						
						// In P-DATA-TF PDUs we find DIMSE Message fragments
						for(k = 0; k < dataTfPdu.getPdvCount(); k++) {
							pdv = dataTfPdu.getPdv(k);
							if(pdv.isCommand()) {
								data = pdv.getData();
								
								// Decode the fragment
								if(pdv.isLast()) {
									obj = "(Server)   > COMMAND fragment [LAST, item length = " + pdv.getLength() + "]";
									Messages.getMessageLogger().logInfo("UpperLayerManager", obj);

									readResult = dimseDecoder.receiveCommand(data, 1, pdv.getFlags());
								} else {
									obj = "(Server)   > COMMAND fragment [item length = " + pdv.getLength() + "]";
									Messages.getMessageLogger().logInfo("UpperLayerManager", obj);

									readResult = dimseDecoder.readCommand(data, 1);
								}
								if(readResult == -1)  {
									failed = true;
									Messages.getMessageLogger().logError("UpperLayerManager", "(Server) Unable to decode DIMSE Message. Aborting association...");
									sendAbort();

									// No need to check if delivery succeeded: we close the connection anyway
									continueDecoding = false;
									state = 13; // Awaiting Transport Connection Close Indication
									closeTimer.start(artimTimeout);
									
									// Release the resources held by this association
									releaseAssociationSlot();	
									Messages.getMessageLogger().logInfo("UpperLayerManager", "(Server) Association aborted.");
								}
							} else {
								// This PDV contains DIMSE Message data
								data = pdv.getData();

								// Decode the fragment
								if (pdv.isLast()) {
									obj = "(Server)   > DATA fragment [LAST, item length = " + pdv.getLength() + "]";
									Messages.getMessageLogger().logInfo("UpperLayerManager", obj);

									readResult = dimseDecoder.receiveDataSet(data, 1, pdv.getFlags());
								} else {
									obj = "(Server)   > DATA fragment [item length = " + pdv.getLength() + "]";
									Messages.getMessageLogger().logInfo("UpperLayerManager", obj);

									readResult = dimseDecoder.readDataSet(data, 1);
								}
								if(readResult == -1) {
									failed = true;
									Messages.getMessageLogger().logError("UpperLayerManager", "(Server) Unable to decode DIMSE Message. Aborting association...");
									
									sendAbort();                                       
                                             
									// No need to check if delivery succeeded: we close the connection anyway
									continueDecoding = false;
									state = 13; // Awaiting Transport Connection Close Indication
									closeTimer.start(artimTimeout);

									// Release the resources held by this association
									releaseAssociationSlot();
									Messages.getMessageLogger().logInfo("UpperLayerManager", "(Server) Association aborted.");
								}
							}
						}
						break;
					// The slot is released once after this case, whether the release response was
					// sent, failed, or the request did not decode.
					case 5: //-- A-RELEASE-RQ PDU
						failed = true;    
						releaseRequestPdu = new ReleaseRqPdu(this, pductype);
						msg = "(Server) " + releaseRequestPdu.getName() + " PDU received.";
						Messages.getMessageLogger().logInfo("UpperLayerManager", msg);
										
						if(releaseRequestPdu.read(input) == -1) {
							msg = "(Server) Unable to decode " + releaseRequestPdu.getName() + " PDU. Aborting association...";
							Messages.getMessageLogger().logError("UpperLayerManager", msg);
							 
							// Send an A-ABORT PDU
							sendAbort();

							// No need to check if delivery succeeded: we close the connection anyway
							continueDecoding = false;
							state = 13; // Awaiting Transport Connection Close Indication
							closeTimer.start(artimTimeout);

                            msg = "(Server) Association aborted.";
                            Messages.getMessageLogger().logInfo("UpperLayerManager", msg);
						} else {
                            state = 8; // Awaiting the local A-RELEASE response

                            // Send back the A-RELEASE-RP PDU
							releaseResponsePdu = new ReleaseRpPdu(this);
							releaseResponsePdu.initialize();

							pduId = pduSender.queuePdu(releaseResponsePdu, true);
							statusCode = pduSender.awaitPdu(pduId);

							if(statusCode == -1) {
								sendAbort();

								// No need to check if delivery succeeded: we close the connection anyway
								continueDecoding = false;
								state = 13; // Awaiting Transport Connection Close Indication
								closeTimer.start(artimTimeout);
								
								msg = "(Server) Association aborted.";
								Messages.getMessageLogger().logInfo("UpperLayerManager", msg);
							} else {
								continueDecoding = false;
								state = 13; // Awaiting Transport Connection Close Indication
								closeTimer.start(artimTimeout);
								msg = "(Server) Association released.";
								Messages.getMessageLogger().logInfo("UpperLayerManager", msg);
							}
						}
						// Release the resources held by this association
						releaseAssociationSlot();
						break;						
					// The slot is released once after this case, whether or not the abort PDU
					// decoded.
					case 7: //-- A-ABORT PDU
						failed = true;    						
						
						abortPdu = new AbortPdu(this, pductype);
						msg = "(Server) " + abortPdu.getName() + " PDU received.";
						Messages.getMessageLogger().logInfo("UpperLayerManager", msg);
						if(abortPdu.read(input) == -1) {
							msg = "(Server) Unable to decode " + abortPdu.getName() + " PDU. Aborting association...";
							Messages.getMessageLogger().logError("UpperLayerManager", msg);
							 
							// Send an A-ABORT PDU
							sendAbort();

							// No need to check if delivery succeeded: we close the connection anyway
							continueDecoding = false;
							state = 13; // Awaiting Transport Connection Close Indication
							closeTimer.start(artimTimeout);
	
                            msg = "(Server) Association aborted.";
                            Messages.getMessageLogger().logInfo("UpperLayerManager", msg);
						} else {
							obj = "  > Source: " + abortPdu.getSource();
							Messages.getMessageLogger().logInfo("UpperLayerManager", obj);
							obj = "  > Reason/Diag.: " + abortPdu.getReason();
							Messages.getMessageLogger().logInfo("UpperLayerManager", obj);

							// Release the connection
							continueDecoding = false;
							state = 1;
							msg = "(Server) Association aborted (on SCU request).";
							Messages.getMessageLogger().logInfo("UpperLayerManager", msg);
						}
						// Release the resources held by this association
						releaseAssociationSlot();
						break;
						
					default: 
						failed = true;
						Messages.getMessageLogger().logError("UpperLayerManager", "(Server) Unexpected or invalid PDU received. Aborting association...");
						AbortPdu abortPdu3 = new AbortPdu(this);
						abortPdu3.initialize();
						abortPdu3.setSource(2);
						abortPdu3.setReason(0);
						
						// Send the A-ABORT PDU
						pduId = pduSender.queuePdu(abortPdu3, true);
						pduSender.awaitPdu(pduId);
						 
						// No need to check if delivery succeeded: we close the connection anyway
						continueDecoding = false;
						state = 13; // Awaiting Transport Connection Close Indication
						closeTimer.start(artimTimeout);
						
						// Release the resources held by this association
						releaseAssociationSlot();
						break;
					}
					
				default:
					break;
				}
			} catch(Throwable t) {
				t.printStackTrace();
				Messages.getMessageLogger().logError("UpperLayerManager", "Generic exception in the PDU decoding loop: " + t.toString() + " [" + t.getMessage() + "]");
			}
		}

		// In state 13 the remaining input is discarded until the peer closes. The CLOSE timer
		// started on entry to state 13 is stopped on end of stream or on an exception.
		if(state == 13) {
			// Await for connection close
			try {
				while(input.read(temp, 0, 1) > 0) {
					// Discard any remaining data
				}
				closeTimer.stop();
			} catch(Exception e) {
				closeTimer.stop();
			}
		}
		
		// Timers disposal
		closeTimer.awaitExpiry();
		artimTimer.awaitExpiry();
	}

	/**
	 * Unlike sendAbortIfConnected, there is no socket check here, and the delivery status is
	 * ignored.
	 */
	public void sendAbort() {
		AbortPdu abortRequest = new AbortPdu(this);
		abortRequest.initialize();
		
		int pduId = pduSender.queuePdu(abortRequest, true);
		pduSender.awaitPdu(pduId);
	}

	//------------------------------------------------------------------------
	// recordPresentationContexts()
	//------------------------------------------------------------------------
	public void recordPresentationContexts(AssociateRqPdu caPdu, AssociateAcPdu acPdu) {
		// Request and accept contexts are paired by list index, not by ID. The accept must list
		// them in the same order and have no more entries than the request. On these items
		// getResult() carries the presentation context ID and getReason() carries the result code.
		int i;
		AssociationItem caPc, acPc;
		TypedStringItem caAbstract;
		UidItem acTransfer;

		//-- Presentation contexts of request and response are matched by index
		for(i = 0; i < acPdu.getPresentationContextCount(); i++) {
			caPc = caPdu.getPresentationContext(i);
			acPc = acPdu.getPresentationContext(i);

			caAbstract = caPc.getSubItem();
			
			// Result 0 is acceptance and 4 means the transfer syntaxes are not supported. Only
			// accepted contexts enter the two maps, keyed by the ID from the accept, and record 0
			// is taken as the single accepted transfer syntax.
			if(acPc.getReason() == 0) {
				//-- Acceptance
				acTransfer = acPc.getRecord(0);
				
				abstractSyntaxByContext.put(new Integer(acPc.getResult()), caAbstract.getValue());
				transferSyntaxByContext.put(new Integer(acPc.getResult()), new Integer(TransferSyntax.codeFromUid(acTransfer.getValue())));

				String msg = String.format("  > Accepted Abstr. Syntax = %s, Tx Syntax = %s (Pres Ctx = %d)", caAbstract.getValue(), acTransfer.getValue(), Integer.valueOf(acPc.getResult()));
				Messages.getMessageLogger().logInfo("UpperLayerManager", msg);
			} else if(acPc.getReason() == 4) {
				// Proposed transfer syntaxes not supported
				String msg = String.format("  > Rejected Abstr. Syntax = %s. Proposed Tx Syntaxes are not supported by SCP. (Pres Ctx = %d)", caAbstract.getValue(), Integer.valueOf(acPc.getResult()));
				Messages.getMessageLogger().logInfo("UpperLayerManager", msg);
			} else {
				// Any other result is reported as an unsupported abstract syntax
				String msg = String.format("  > Rejected Abstr. Syntax = %s. Abstr. Syntax not supported by SCP. (Pres Ctx = %d)", caAbstract.getValue(), Integer.valueOf(acPc.getResult()));
				Messages.getMessageLogger().logInfo("UpperLayerManager", msg);
			}
		}
	}

	/**
	 * Copies the negotiated values from a request and its accept. caPdu is always the
	 * A-ASSOCIATE-RQ, so which side's max length counts as local depends on serverSide. If either
	 * argument is null, nothing changes. Both PDUs must carry a user information item with a max
	 * length item, because those are dereferenced without a null check.
	 */
	public void applyAcceptedParameters(AssociateRqPdu caPdu, AssociateAcPdu acPdu) {
		if(caPdu == null || acPdu == null) { return; }

		callingAe = caPdu.getCallingAeTitle();
		callingAe = callingAe.trim();
		calledAe = caPdu.getCalledAeTitle();
		calledAe = calledAe.trim();
		
		if(caPdu.getApplicationContext() != null) {
			appContext = caPdu.getApplicationContext().getText();
		}
		
		if(acPdu.getApplicationContext() != null) {
			responseAppContext = acPdu.getApplicationContext().getText();
		}

		// For example, if the client proposed 16384 and the server answered 65536, the client ends
		// with local 16384 and remote 65536, and the server ends with the reverse.
		if(serverSide) {
			remoteMaxPdu = caPdu.getUserInfo().getApplicationContext().getValue();
			localMaxPdu = acPdu.getUserInfo().getApplicationContext().getValue();
		} else {
			localMaxPdu = caPdu.getUserInfo().getApplicationContext().getValue();
			remoteMaxPdu = acPdu.getUserInfo().getApplicationContext().getValue();
		}

		// Handle special case in which stipulated max lengths have been set to zero
		// (should never happen...)
		if(remoteMaxPdu <= 0) {
			remoteMaxPdu = 32768;
		}
		if(localMaxPdu <= 0) {
			localMaxPdu = 32768;
		}
		
		// Implementation class UID item is optional
		if(caPdu.getUserInfo().getPresentationContext() != null) {
			implClassUid = caPdu.getUserInfo().getPresentationContext().getText();
		}

		if(acPdu.getUserInfo().getPresentationContext() != null) {
			responseImplClassUid = acPdu.getUserInfo().getPresentationContext().getText();
		}
		
		// Implementation version name item is optional
		if(caPdu.getUserInfo().getUserInfo() != null) {
			implVersionName = caPdu.getUserInfo().getUserInfo().getText();
		}

		if(acPdu.getUserInfo().getUserInfo() != null) {
			responseImplVersionName = acPdu.getUserInfo().getUserInfo().getText();
		}
		
		// Record accepted presentation contexts
		recordPresentationContexts(caPdu, acPdu);
	}
	
	// Getters	
	public String getAssociationId() { return associationId; }
	/**
	 * Returns 0xffff for an ID that was not accepted.
	 */
	public int getAcceptedTransferSyntax(int presentationContextId) {
		Object o = transferSyntaxByContext.get(new Integer(presentationContextId));
		if(o == null) { return 0xffff; }
		return ((Integer) o).intValue();
	}
	public int getState() { return state; }
	
	/**
	 * Splits buf into P-DATA-TF PDUs with one command PDV each, written straight to the socket's
	 * output stream. It returns the byte total reported by the PDU writes, or -1 on any failure,
	 * including a null socket. An empty buffer sends nothing and returns 0.
	 */
	public long writeCommandStream(TempBuffer buf, int presCtxFlags) {
		byte[] temp;
		CaptureInputStream input;
        OutputStream output;
		long read = 0;
        long written = 0;
        int readPerCycle;

		int flags;
		
		PresentationDataValue pdv;
		PDataTf pdataTf;
		input = null;
		try {
			input = new CaptureInputStream(buf.openInputStream());
            output = this.socket.getOutputStream();
			while (read < buf.size()) {
				// Fragment the stream into different PDVs
				flags = presCtxFlags; // Presentation Context ID
				
				// Last fragment: size the buffer to the remaining bytes plus the header byte
				if(buf.size() - read <= remoteMaxPdu-5-1) {
					// The array holds one flags byte plus data, so a fragment carries at most
					// remoteMaxPdu - 6 data bytes. With remoteMaxPdu 32768 and a 40000-byte
					// buffer, assuming each read fills the array, the first PDV has 32762 data
					// bytes in a 32763-byte array and the last has 7238 bytes in 7239.
					temp = new byte[(int) (buf.size() - read + 1)];
					temp[0] = 3; // Flags byte: Last fragment | Command PDV
				} else {
					temp = new byte[remoteMaxPdu - 5];
					temp[0] = 1; // Flags byte: Command PDV
				}
				
				// Set the PDV
				readPerCycle = input.read(temp, 1, temp.length - 1);
                if (readPerCycle <= 0) {
                    // The buffer ended before the expected size
					return -1;
				}
				read += readPerCycle;
				pdv = new PresentationDataValue();
				pdv.setData(temp);
				pdv.setFlags(flags);
				
				// Place PDV in a P-DATA-TF PDU
				pdataTf = new PDataTf(this);
				pdataTf.reset();
				pdataTf.addPdv(pdv);
				
				// Write on the connection socket
                readPerCycle = pdataTf.write(output);
                if (readPerCycle == -1) {
                    return -1;
                }
                else {
                    written += readPerCycle;
                }
			}
		} catch(Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Throwable e) {
                // Ignore...
            }
        }

		return written;
	}

	/**
	 * Same fragmentation as writeCommandStream, but with data PDV flags: 0 for a middle fragment
	 * and 2 for the last. The same return rules apply, including 0 for an empty buffer.
	 */
	public long writeDataStream(TempBuffer buf, int presCtxFlags) {
		byte[] temp;
		CaptureInputStream input;
        OutputStream output;
		long read = 0;
        long written = 0;
        int readPerCycle;

		int flags;
		
		PresentationDataValue pdv;
		PDataTf pdataTf;
		input = null;
		try {
			input = new CaptureInputStream(buf.openInputStream());
            output = this.socket.getOutputStream();
			while (read < buf.size()) {
				// Fragment the stream into different PDVs
				flags = presCtxFlags; // Presentation Context ID
				
				// Last fragment: size the buffer to the remaining bytes plus the header byte
				if(buf.size() - read <= remoteMaxPdu-5-1) {
					temp = new byte[(int) (buf.size() - read + 1)];
					temp[0] = 2; // Flags byte: Last fragment | Data PDV
				} else {
					temp = new byte[remoteMaxPdu - 5];
					temp[0] = 0; // Flags byte: Data PDV
				}
				
				// Set the PDV
				readPerCycle = input.read(temp, 1, temp.length - 1);
                if (readPerCycle <= 0) {
                    // The buffer ended before the expected size
					return -1;
				}
				read += readPerCycle;
				pdv = new PresentationDataValue();
				pdv.setData(temp);
				pdv.setFlags(flags);
				
				// Place PDV in a P-DATA-TF PDU
				pdataTf = new PDataTf(this);
				pdataTf.reset();
				pdataTf.addPdv(pdv);
				
				// Write on the connection socket
                readPerCycle = pdataTf.write(output);
                if (readPerCycle == -1) {
                    return -1;
                }
                else {
                    written += readPerCycle;
                }
			}
		} catch(Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Throwable e) {
                // Ignore...
            }
        }

		return written;
	}

	/**
	 * Returns the first context, in Hashtable order, whose abstract syntax and accepted transfer
	 * syntax both match, or -1 if none does.
	 */
	public int findPresentationContextId(String abstractUid, String transferUid) {
		String s;
		Enumeration keys = abstractSyntaxByContext.keys();
		while(keys.hasMoreElements()) {
			Integer keyid = (Integer) keys.nextElement();
			
			s = (String) abstractSyntaxByContext.get(keyid);
			if(s.equals(abstractUid) && TransferSyntax.uidFromCode(getAcceptedTransferSyntax(keyid.intValue())).equals(transferUid)) {
				return keyid.intValue();
			}
		}

		return -1;
	}

	/**
	 * When several accepted contexts share the abstract syntax, which one is returned is not
	 * defined. Returns -1 when none matches.
	 */
	public int findPresentationContextIdByAbstract(String abstractUid) {
		Enumeration keys = abstractSyntaxByContext.keys();
		while(keys.hasMoreElements()) {
			Integer keyid = (Integer) keys.nextElement();

			String s = (String) abstractSyntaxByContext.get(keyid);
			if(s.equals(abstractUid)) {
				return keyid.intValue();
			}
		}

		return -1;
	}
}
