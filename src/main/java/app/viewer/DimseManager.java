/*
 * Turns the bytes of a received DIMSE message into request or response objects and queues them on
 * the association's receiver. receiveCommand parses the command set and dispatches at once when
 * its data-set type is 0x0101. Otherwise the command decoder is kept until receiveDataSet parses
 * the data set that follows, and then both are dispatched together. dispatchMessage picks the
 * message class from the command field, gives it this manager, both decoders and the presentation
 * context id, decodes it and adds it to the receiver queue. The two decoders are the shared state
 * for the one message in flight, and every dispatch and failure path clears them. setConnection
 * must be called before any receive or dispatch, because each of them dereferences the connection.
 */
package app.viewer;

/**
 * Decodes received DIMSE commands and data sets and passes the resulting
 * messages on.
 *
 */
public class DimseManager {
	/**
	 * Holds the context id of the message being received; it stays -1 until receiveCommand or
	 * receiveDataSet stores one.
	 */
	private int presentationContextId = -1;
	/**
	 * Holds the next id that nextMessageId hands out; it runs from 0 to 0xFFFF and then wraps.
	 */
	private int messageIdCounter = 0;
	private int commandField = 0;
	private Association connection = null;
	/**
	 * Holds the command set of the message in flight; it is created lazily and set to null after
	 * each dispatch or failure.
	 */
	private CommandSet commandDecoder = null;
	/**
	 * Holds the data set of the message in flight; it stays null when the command says no data set
	 * follows.
	 */
	private DicomObject dataDecoder = null;
	private ServiceRegistry association = null;

	public DimseManager(ServiceRegistry registry) {
		this.association = registry;
	}

	/**
	 * Returns the next message id.
	 */
	public synchronized int nextMessageId() {
		int value = 0;
		// Ids run 0, 1, ... 0xFFFF and then wrap. With the counter at 0xFFFE a call returns 0xFFFE
		// and leaves 0xFFFF; the next call returns 0xFFFF and resets the counter to 0; the call
		// after that returns 0. The method is synchronized, so two threads can't read the same
		// counter value.
		if (this.messageIdCounter == 0xFFFF) {
			value = this.messageIdCounter;
			this.messageIdCounter = 0;
		} else {
			value = this.messageIdCounter++;
		}
		return value;
	}

	public int getPresentationContextId() {
		return this.presentationContextId;
	}

	/**
	 * Returns the service registry for this association.
	 */
	public ServiceRegistry getAssociation() {
		return this.association;
	}

	/**
	 * Returns the association.
	 */
	public Association getConnection() {
		return this.connection;
	}

	/**
	 * Set the association.
	 */
	public void setConnection(Association connection) {
		this.connection = connection;
	}

	/**
	 * Read a command and return the number of bytes read.
	 */
	public int readCommand(byte[] values, int start) {
		// Creating the decoder only on first use lets bytes from several calls build up in one
		// command set until a dispatch or failure clears it.
		if (this.commandDecoder == null)
			this.commandDecoder = new CommandSet();

		return this.commandDecoder.append(values, start);
	}

	/**
	 * Read a data set and return the number of bytes read.
	 */
	public int readDataSet(byte[] values, int start) {
		// Creating the decoder only on first use lets data-set bytes from several calls build up
		// in one object until a dispatch or failure clears it.
		if (this.dataDecoder == null)
			this.dataDecoder = new DicomObject();

		int nread = this.dataDecoder.readBytes(values, start);

		return nread;
	}

	/**
	 * Receive a single command.
	 */
	public int receiveCommand(byte[] values, int start, int presentationContextId) {
		int result = 0;

		if (this.commandDecoder == null)
			this.commandDecoder = new CommandSet();

		int tsuid;
		// The id is stored before parsing so that dispatchMessage passes it to the message object,
		// whether it is reached from here or from a later receiveDataSet.
		this.presentationContextId = presentationContextId;
		tsuid = this.connection.getAcceptedTransferSyntax(presentationContextId);

		result = this.commandDecoder.read(values, start);
		// A -1 from the decoder drops the partial command, so the next call starts a fresh one.
		if (result == -1) {
			this.commandDecoder = null;
			return -1;
		}
		// The command field is cached in commandField, or 0 when absent. The cast expects the
		// decoder to return this element as an UnsignedShortValue and throws ClassCastException
		// for any other type.
		DicomElement2 element = this.commandDecoder.getElement("0000,0100");
		if (element != null) {
			UnsignedShortValue commandFieldElement = (UnsignedShortValue) element;
			this.commandField = commandFieldElement.getValues()[0];
		} else {
			this.commandField = 0;
		}
		// now check for data set ...
		UnsignedShortValue dataSetType = (UnsignedShortValue) this.commandDecoder.getElement("0000,0800");
		// Without a data-set type it is unknown whether a data set follows, so the command is
		// dropped and -1 returned.
		if (dataSetType == null) {
			this.commandDecoder = null;
			return -1;
		}
		// In the DICOM standard, 0x0101 here means no data set follows, so the message is
		// dispatched now. Any other value leaves the command decoder in place for receiveDataSet
		// and returns the read result.
		if (dataSetType.getValues()[0] == 0x0101) {
			result = dispatchMessage();
		}
		return result;
	}

	/**
	 * Receive a single data set.
	 */
	public int receiveDataSet(byte[] values, int start, int presentationContextId) {
		int result = 0;

		// Relies on an earlier receiveCommand having left commandDecoder set, because
		// dispatchMessage reads the command field from it and would fail on null.
		if (this.dataDecoder == null)
			this.dataDecoder = new DicomObject();

		this.presentationContextId = presentationContextId;
		int tsuid = this.connection.getAcceptedTransferSyntax(presentationContextId);
		// The transfer syntax accepted for this context is set on the decoder before parsing, so
		// readBytesAndParse works with the syntax negotiated for this context.
		this.dataDecoder.setTransferSyntaxCode(tsuid);

		result = this.dataDecoder.readBytesAndParse(values, start);
		// A parse failure drops both decoders, which also discards the command that was waiting
		// for this data set.
		if (result == -1) {
			if (this.commandDecoder != null)
				this.commandDecoder = null;
			this.dataDecoder = null;
			return -1;
		}
		result = dispatchMessage();
		return result;
	}

	/**
	 * Dispatch a message via the DIMSE manager.
	 */
	public int dispatchMessage() {
		int result = 0;

		String label = "";

		// The receiver queues the decoded messages; the sender is used here only for the automatic
		// N-EVENT-REPORT reply.
		DicomReceiver receiver = this.connection.getPduQueue();
		DicomSender sender = this.connection.getDataSender();

		StoreRequest storeRequest = null;
		FindRequest findRequest = null;
		EchoRequest echoRequest = null;
		NEventReportRequest eventReportRequest = null;
		NGetRequest getRequest = null;
		NSetRequest setRequest = null;
		ActionRequest actionRequest = null;
		NCreateRequest createRequest = null;
		NDeleteRequest deleteRequest = null;
		StoreResponse storeResponse = null;
		FindResponse findResponse = null;
		EchoResponse echoResponse = null;
		NEventReportResponse eventReportResponse = null;
		NGetResponse getResponse = null;
		NSetResponse setResponse = null;
		ActionResponse actionResponse = null;
		NCreateResponse createResponse = null;
		NDeleteResponse deleteResponse = null;

		// now dispatch to the correct handler
		UnsignedShortValue commandFieldElement = (UnsignedShortValue) this.commandDecoder.getElement("0000,0100");
		// The command field is read again from the decoder, not from the cached commandField.
		// Without it the message can't be classified, so both decoders are dropped.
		if (commandFieldElement == null) {
			this.commandDecoder = null;
			this.dataDecoder = null;
			return -1;
		}

		// The codes are DICOM command field values. Each response code is its request code with
		// bit 0x8000 set, for example 0x0001 C-STORE-RQ and 0x8001 C-STORE-RSP. Each case builds
		// the matching message, logs whether this side is server or client, and attaches this
		// manager, the command set, the data set and the context id. The data set is null when
		// none was received.
		switch (commandFieldElement.getValues()[0]) {
			// ---- requests
			case 0x0001: {
				// The C-STORE request is decoded with readCommand, like the C-FIND, C-ECHO and
				// N-ACTION cases; the other N- cases use decode.
				storeRequest = new StoreRequest();
				if (this.connection.isServerSide())
					label = "(Server) " + storeRequest.getCommandName() + " message received.";
				else
					label = "(Client) " + storeRequest.getCommandName() + " message received.";
				Messages.getMessageLogger().logInfo("DIMSEManager", label);
				storeRequest.setAssociation(this);
				storeRequest.setDataSet(this.commandDecoder);
				storeRequest.setFile(this.dataDecoder);
				storeRequest.setPresentationContextId(this.presentationContextId);
				result = storeRequest.readCommand();
				// A decode failure drops the message and both decoders and returns -1 without
				// queueing anything. Every case below follows the same rule.
				if (result == -1) {
					storeRequest = null;
					this.commandDecoder = null;
					this.dataDecoder = null;
					return -1;
				}
				// The message is queued on the association's receiver; the decoders are cleared
				// after the switch, not here.
				receiver.addResponse(storeRequest);
				break;
			}
			case 0x0020: {
				// C-FIND request.
				findRequest = new FindRequest();
				if (this.connection.isServerSide())
					label = "(Server) " + findRequest.getCommandName() + " message received.";
				else
					label = "(Client) " + findRequest.getCommandName() + " message received.";
				Messages.getMessageLogger().logInfo("DIMSEManager", label);
				findRequest.setAssociation(this);
				findRequest.setDataSet(this.commandDecoder);
				findRequest.setFile(this.dataDecoder);
				findRequest.setPresentationContextId(this.presentationContextId);
				result = findRequest.readCommand();
				if (result == -1) {
					findRequest = null;
					this.commandDecoder = null;
					this.dataDecoder = null;
					return -1;
				}
				receiver.addResponse(findRequest);
				break;
			}
			case 0x0030: {
				// C-ECHO request.
				echoRequest = new EchoRequest();
				if (this.connection.isServerSide())
					label = "(Server) " + echoRequest.getCommandName() + " message received.";
				else
					label = "(Client) " + echoRequest.getCommandName() + " message received.";
				Messages.getMessageLogger().logInfo("DIMSEManager", label);
				echoRequest.setAssociation(this);
				echoRequest.setDataSet(this.commandDecoder);
				echoRequest.setFile(this.dataDecoder);
				echoRequest.setPresentationContextId(this.presentationContextId);
				result = echoRequest.readCommand();
				if (result == -1) {
					echoRequest = null;
					this.commandDecoder = null;
					this.dataDecoder = null;
					return -1;
				}
				receiver.addResponse(echoRequest);
				break;
			}
			case 0x0100: {
				// N-EVENT-REPORT request; it is the only message this manager answers itself.
				eventReportRequest = new NEventReportRequest();
				if (this.connection.isServerSide())
					label = "(Server) " + eventReportRequest.getCommandName() + " message received.";
				else
					label = "(Client) " + eventReportRequest.getCommandName() + " message received.";
				Messages.getMessageLogger().logInfo("DIMSEManager", label);
				eventReportRequest.setAssociation(this);
				eventReportRequest.setDataSet(this.commandDecoder);
				eventReportRequest.setFile(this.dataDecoder);
				eventReportRequest.setPresentationContextId(this.presentationContextId);
				result = eventReportRequest.decode();
				if (result == -1) {
					eventReportRequest = null;
					this.commandDecoder = null;
					this.dataDecoder = null;
					return -1;
				}
				receiver.addResponse(eventReportRequest);
				// The message is added and then at once taken back by its receiver id; the value
				// returned by the take is not used here.
				receiver.takeResponseById(eventReportRequest.getReceiverId());
				// queue a response with status 0x0000 and wait for it to be sent
				sender.awaitMessage(sender.queueMessage(eventReportRequest.createResponse(0x0000, null), true));
				break;
			}
			case 0x0110: {
				// N-GET request.
				getRequest = new NGetRequest();
				if (this.connection.isServerSide())
					label = "(Server) " + getRequest.getCommandName() + " message received.";
				else
					label = "(Client) " + getRequest.getCommandName() + " message received.";
				Messages.getMessageLogger().logInfo("DIMSEManager", label);
				getRequest.setAssociation(this);
				getRequest.setDataSet(this.commandDecoder);
				getRequest.setFile(this.dataDecoder);
				getRequest.setPresentationContextId(this.presentationContextId);
				result = getRequest.decode();
				if (result == -1) {
					getRequest = null;
					this.commandDecoder = null;
					this.dataDecoder = null;
					return -1;
				}
				receiver.addResponse(getRequest);
				break;
			}
			case 0x0120: {
				// N-SET request.
				setRequest = new NSetRequest();
				if (this.connection.isServerSide())
					label = "(Server) " + setRequest.getCommandName() + " message received.";
				else
					label = "(Client) " + setRequest.getCommandName() + " message received.";
				Messages.getMessageLogger().logInfo("DIMSEManager", label);
				setRequest.setAssociation(this);
				setRequest.setDataSet(this.commandDecoder);
				setRequest.setFile(this.dataDecoder);
				setRequest.setPresentationContextId(this.presentationContextId);
				result = setRequest.decode();
				if (result == -1) {
					setRequest = null;
					this.commandDecoder = null;
					this.dataDecoder = null;
					return -1;
				}
				receiver.addResponse(setRequest);
				break;
			}
			case 0x0130: {
				// N-ACTION request, decoded with readCommand rather than decode.
				actionRequest = new ActionRequest();
				if (this.connection.isServerSide())
					label = "(Server) " + actionRequest.getCommandName() + " message received.";
				else
					label = "(Client) " + actionRequest.getCommandName() + " message received.";
				Messages.getMessageLogger().logInfo("DIMSEManager", label);
				actionRequest.setAssociation(this);
				actionRequest.setDataSet(this.commandDecoder);
				actionRequest.setFile(this.dataDecoder);
				actionRequest.setPresentationContextId(this.presentationContextId);
				result = actionRequest.readCommand();
				if (result == -1) {
					actionRequest = null;
					this.commandDecoder = null;
					this.dataDecoder = null;
					return -1;
				}
				receiver.addResponse(actionRequest);
				break;
			}
			case 0x0140: {
				// N-CREATE request.
				createRequest = new NCreateRequest();
				if (this.connection.isServerSide())
					label = "(Server) " + createRequest.getCommandName() + " message received.";
				else
					label = "(Client) " + createRequest.getCommandName() + " message received.";
				Messages.getMessageLogger().logInfo("DIMSEManager", label);
				createRequest.setAssociation(this);
				createRequest.setDataSet(this.commandDecoder);
				createRequest.setFile(this.dataDecoder);
				createRequest.setPresentationContextId(this.presentationContextId);
				result = createRequest.decode();
				if (result == -1) {
					createRequest = null;
					this.commandDecoder = null;
					this.dataDecoder = null;
					return -1;
				}
				receiver.addResponse(createRequest);
				break;
			}
			case 0x0150: {
				// N-DELETE request.
				deleteRequest = new NDeleteRequest();
				if (this.connection.isServerSide())
					label = "(Server) " + deleteRequest.getCommandName() + " message received.";
				else
					label = "(Client) " + deleteRequest.getCommandName() + " message received.";
				Messages.getMessageLogger().logInfo("DIMSEManager", label);
				deleteRequest.setAssociation(this);
				deleteRequest.setDataSet(this.commandDecoder);
				deleteRequest.setFile(this.dataDecoder);
				deleteRequest.setPresentationContextId(this.presentationContextId);
				result = deleteRequest.decode();
				if (result == -1) {
					deleteRequest = null;
					this.commandDecoder = null;
					this.dataDecoder = null;
					return -1;
				}
				receiver.addResponse(deleteRequest);
				break;
			}
			// ---- responses ...
			case 0x8001: {
				// C-STORE response, decoded with readCommand.
				storeResponse = new StoreResponse();
				if (this.connection.isServerSide())
					label = "(Server) " + storeResponse.getCommandName() + " message received.";
				else
					label = "(Client) " + storeResponse.getCommandName() + " message received.";
				Messages.getMessageLogger().logInfo("DIMSEManager", label);
				storeResponse.setAssociation(this);
				storeResponse.setDataSet(this.commandDecoder);
				storeResponse.setFile(this.dataDecoder);
				storeResponse.setPresentationContextId(this.presentationContextId);
				result = storeResponse.readCommand();
				if (result == -1) {
					storeResponse = null;
					this.commandDecoder = null;
					this.dataDecoder = null;
					return -1;
				}
				receiver.addResponse(storeResponse);
				break;
			}
			case 0x8020: {
				// C-FIND response, decoded with readCommand.
				findResponse = new FindResponse();
				if (this.connection.isServerSide())
					label = "(Server) " + findResponse.getCommandName() + " message received.";
				else
					label = "(Client) " + findResponse.getCommandName() + " message received.";
				Messages.getMessageLogger().logInfo("DIMSEManager", label);
				findResponse.setAssociation(this);
				findResponse.setDataSet(this.commandDecoder);
				findResponse.setFile(this.dataDecoder);
				findResponse.setPresentationContextId(this.presentationContextId);
				result = findResponse.readCommand();
				if (result == -1) {
					findResponse = null;
					this.commandDecoder = null;
					this.dataDecoder = null;
					return -1;
				}
				receiver.addResponse(findResponse);
				break;
			}
			case 0x8030: {
				// C-ECHO response, decoded with readCommand.
				echoResponse = new EchoResponse();
				if (this.connection.isServerSide())
					label = "(Server) " + echoResponse.getCommandName() + " message received.";
				else
					label = "(Client) " + echoResponse.getCommandName() + " message received.";
				Messages.getMessageLogger().logInfo("DIMSEManager", label);
				echoResponse.setAssociation(this);
				echoResponse.setDataSet(this.commandDecoder);
				echoResponse.setFile(this.dataDecoder);
				echoResponse.setPresentationContextId(this.presentationContextId);
				result = echoResponse.readCommand();
				if (result == -1) {
					echoResponse = null;
					this.commandDecoder = null;
					this.dataDecoder = null;
					return -1;
				}
				receiver.addResponse(echoResponse);
				break;
			}
			case 0x8100: {
				// N-EVENT-REPORT response; unlike the request, it is only queued and not answered.
				eventReportResponse = new NEventReportResponse();
				if (this.connection.isServerSide())
					label = "(Server) " + eventReportResponse.getCommandName() + " message received.";
				else
					label = "(Client) " + eventReportResponse.getCommandName() + " message received.";
				Messages.getMessageLogger().logInfo("DIMSEManager", label);
				eventReportResponse.setAssociation(this);
				eventReportResponse.setDataSet(this.commandDecoder);
				eventReportResponse.setFile(this.dataDecoder);
				eventReportResponse.setPresentationContextId(this.presentationContextId);
				result = eventReportResponse.decode();
				if (result == -1) {
					eventReportResponse = null;
					this.commandDecoder = null;
					this.dataDecoder = null;
					return -1;
				}
				receiver.addResponse(eventReportResponse);
				break;
			}
			case 0x8110: {
				// N-GET response.
				getResponse = new NGetResponse();
				if (this.connection.isServerSide())
					label = "(Server) " + getResponse.getCommandName() + " message received.";
				else
					label = "(Client) " + getResponse.getCommandName() + " message received.";
				Messages.getMessageLogger().logInfo("DIMSEManager", label);
				getResponse.setAssociation(this);
				getResponse.setDataSet(this.commandDecoder);
				getResponse.setFile(this.dataDecoder);
				getResponse.setPresentationContextId(this.presentationContextId);
				result = getResponse.decode();
				if (result == -1) {
					getResponse = null;
					this.commandDecoder = null;
					this.dataDecoder = null;
					return -1;
				}
				receiver.addResponse(getResponse);
				break;
			}
			case 0x8120: {
				// N-SET response.
				setResponse = new NSetResponse();
				if (this.connection.isServerSide())
					label = "(Server) " + setResponse.getCommandName() + " message received.";
				else
					label = "(Client) " + setResponse.getCommandName() + " message received.";
				Messages.getMessageLogger().logInfo("DIMSEManager", label);
				setResponse.setAssociation(this);
				setResponse.setDataSet(this.commandDecoder);
				setResponse.setFile(this.dataDecoder);
				setResponse.setPresentationContextId(this.presentationContextId);
				result = setResponse.decode();
				if (result == -1) {
					setResponse = null;
					this.commandDecoder = null;
					this.dataDecoder = null;
					return -1;
				}
				receiver.addResponse(setResponse);
				break;
			}
			case 0x8130: {
				// N-ACTION response, decoded with readCommand.
				actionResponse = new ActionResponse();
				if (this.connection.isServerSide())
					label = "(Server) " + actionResponse.getCommandName() + " message received.";
				else
					label = "(Client) " + actionResponse.getCommandName() + " message received.";
				Messages.getMessageLogger().logInfo("DIMSEManager", label);
				actionResponse.setAssociation(this);
				actionResponse.setDataSet(this.commandDecoder);
				actionResponse.setFile(this.dataDecoder);
				actionResponse.setPresentationContextId(this.presentationContextId);
				result = actionResponse.readCommand();
				if (result == -1) {
					actionResponse = null;
					this.commandDecoder = null;
					this.dataDecoder = null;
					return -1;
				}
				receiver.addResponse(actionResponse);
				break;
			}
			case 0x8140: {
				// N-CREATE response.
				createResponse = new NCreateResponse();
				if (this.connection.isServerSide())
					label = "(Server) " + createResponse.getCommandName() + " message received.";
				else
					label = "(Client) " + createResponse.getCommandName() + " message received.";
				Messages.getMessageLogger().logInfo("DIMSEManager", label);
				createResponse.setAssociation(this);
				createResponse.setDataSet(this.commandDecoder);
				createResponse.setFile(this.dataDecoder);
				createResponse.setPresentationContextId(this.presentationContextId);
				result = createResponse.decode();
				if (result == -1) {
					createResponse = null;
					this.commandDecoder = null;
					this.dataDecoder = null;
					return -1;
				}
				receiver.addResponse(createResponse);
				break;
			}
			case 0x8150: {
				// N-DELETE response.
				deleteResponse = new NDeleteResponse();
				if (this.connection.isServerSide())
					label = "(Server) " + deleteResponse.getCommandName() + " message received.";
				else
					label = "(Client) " + deleteResponse.getCommandName() + " message received.";
				Messages.getMessageLogger().logInfo("DIMSEManager", label);
				deleteResponse.setAssociation(this);
				deleteResponse.setDataSet(this.commandDecoder);
				deleteResponse.setFile(this.dataDecoder);
				deleteResponse.setPresentationContextId(this.presentationContextId);
				result = deleteResponse.decode();
				if (result == -1) {
					deleteResponse = null;
					this.commandDecoder = null;
					this.dataDecoder = null;
					return -1;
				}
				receiver.addResponse(deleteResponse);
				break;
			}
			// unknown ...
			default:
				// Any other command field value is logged as unknown and rejected with -1. This
				// includes the C-GET, C-MOVE and C-CANCEL codes, which have no case here.
				if (this.connection.isServerSide())
					label = "(Server) Unknown DIMSE message received.";
				else
					label = "(Client) Unknown DIMSE message received.";
				Messages.getMessageLogger().logInfo("DIMSEManager", label);
				this.commandDecoder = null;
				this.dataDecoder = null;
				return -1;
		}
		// This is reached only after a message was queued. Clearing both decoders means the next
		// receiveCommand or readDataSet starts a new message.
		this.commandDecoder = null;
		this.dataDecoder = null;
		return 0;
	}
}
