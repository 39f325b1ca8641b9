package app.viewer;

/**
 * A DICOM N-CREATE-RQ message.
 *
 */
public class NCreateRequest extends DicomMessage {
	
	/**
	 * A unique identifier associated with the DICOM data object involved
	 * in this message.
	 */
	private String classUid;
	
	/**
	 * The unique instance ID associated with the DICOM data object involved
	 * in this message.
	 */
	private String instanceUid;
	
	/**
	 * Creates the DICOM N-CREATE-RQ message object.
	 */
	public NCreateRequest() {
		// Requests carry command field values with the high bit clear; the matching response sets
		// bit 0x8000, so 0x0140 pairs with 0x8140.
		commandField = 0x0140;
		commandName = "N-CREATE-RQ";
	}
	
	/**
	 * Sets the DICOM class UID.
	 * 
	 * @param classUid a string representing the DICOM class
	 */
	public void setClassUid(String classUid) {
		this.classUid = classUid;
	}
	
	/**
	 * Sets the DICOM instance UID.
	 * 
	 * @param instanceUid a string representing the DICOM instance
	 */
	public void setInstanceUid(String instanceUid) {
		this.instanceUid = instanceUid;
	}

	/**
	 * Encodes the message for transmission to peer entities.
	 * 
	 * @param file a DICOM object to be transferred
	 */
	public void encode(DicomObject file) {
		// The file is stored before the command set is built because the data set type below
		// depends on whether it is null.
		this.file = file;
		
		// Affected Service Class UID Attribute (0000,0002)
		UniqueIdElement classUidElement = new UniqueIdElement();
		classUidElement.setString(classUid);
		classUidElement.setTag("0000,0002");
		
		// Command Field Attribute (0000,0100)
		UnsignedShortValue commandFieldElement = new UnsignedShortValue();
		int[] commandFieldValue = new int[1];
		// The mask keeps only the low 16 bits, since the element holds an unsigned short.
		commandFieldValue[0] = commandField & 0x0000FFFF;
		commandFieldElement.setValues(commandFieldValue);
		commandFieldElement.setTag("0000,0100");
		
		// Message ID Attribute (0000,0110)
		messageId = association.nextMessageId();
		UnsignedShortValue messageIdElement = new UnsignedShortValue();
		int[] messageIdValue = new int[1];
		messageIdValue[0] = messageId;
		messageIdElement.setValues(messageIdValue);
		messageIdElement.setTag("0000,0110");
		
		// Command Data Set Type Attribute (0000,0800)
		UnsignedShortValue dataSetTypeElement = new UnsignedShortValue();
		int[] dataSetTypeValue = new int[1];
		// 0x0102 marks that a data set follows the command and 0x0101 marks that none follows; a
		// null file selects the latter.
		if (this.file != null) dataSetTypeValue[0] = 0x0102;
		else dataSetTypeValue[0] = 0x0101;
		dataSetTypeElement.setValues(dataSetTypeValue);
		dataSetTypeElement.setTag("0000,0800");
		
		// Affected SOP Instance UID Attribute (0000,1000)
		UniqueIdElement instanceUidElement = new UniqueIdElement();
		instanceUidElement.setString(instanceUid);
		instanceUidElement.setTag("0000,1000");
		
		// Command Data Set
		dataSet = new CommandSet();
		// Elements are added in ascending tag order, which keeps the command set in the order its
		// tags sort.
		dataSet.addElement(classUidElement);
		dataSet.addElement(commandFieldElement);
		dataSet.addElement(messageIdElement);
		dataSet.addElement(dataSetTypeElement);
		dataSet.addElement(instanceUidElement);
	}

	/**
	 * Decodes the message in preparation for processing.
	 * 
	 * @return 0 on success, -1 on error
	 */
	public int decode() {
		// Decoding needs a command set that has already been received; without one the message is
		// rejected.
		if (dataSet == null) return -1;
		DicomElement2 element = null;
		
		// Command Field Element (0000,0100)
		element = dataSet.getElement("0000,0100");
		if (element == null) return -1;
		commandField = ((UnsignedShortValue) element).getValues()[0];
		
		// Affected Service Class UID Element (0000,0002)
		element = dataSet.getElement("0000,0002");
		if (element == null) return -1;
		classUid = ((UniqueIdElement) element).getString();
		
		// Message ID Element (0000,0110)
		element = dataSet.getElement("0000,0110");
		if (element == null) return -1;
		messageId = ((UnsignedShortValue) element).getValues()[0];
		
		// Affected Service Instance UID Element (0000,1000)
		element = dataSet.getElement("0000,1000"); // optional
		// An absent or empty instance UID is replaced by a generated one, so after a successful
		// decode instanceUid is never empty.
		if (element != null) {
			instanceUid = ((UniqueIdElement) element).getString();
			if ("".equals(instanceUid)) {
				instanceUid = UidElement.generateUid();
			}
		}
		else {
			instanceUid = UidElement.generateUid();
		}
		
		// Command Data Set Type Element (0000,0800)
		element = dataSet.getElement("0000,0800");
		// The data set type is optional here; if it is absent, the inherited dataSetType keeps
		// whatever value it had before.
		if (element != null) {
			dataSetType = ((UnsignedShortValue) element).getValues()[0];
		}
		
		// Command Group Length Element (0000,0000)
		element = dataSet.getElement("0000,0000"); // optional
		if (element != null) {
			// The group length is read only for reference and is not checked against the actual
			// size of the command set.
			commandLength = ((UnsignedLongElement2) element).getValues()[0];
		}

		return 0;
	}

	/**
	 * Dispatches the message for processing by the DICOM server.
	 * 
	 * @return 0 on success, otherwise a status code
	 */
	public int dispatch() {		
		MessageService messageService = null;
		
		// Abort if the SOP Instance UID is already registered
		if (association.getAssociation().find(instanceUid) != null) {
			return 0x0111;
		}
		
		// Get class-specific message service
		messageService = Messages.getFactory().createCodec(classUid);
		// 0x0122 is returned when the factory has no service for the class UID.
		if (messageService == null) return 0x0122;
		messageService.setAssociation(association);
		
		// Validate the request parameters
		int status = messageService.validate(this);
		// The service is registered under its instance only after validation succeeds; a rejected
		// request leaves the registry unchanged.
		if (status == 0) { // OK
			
			// Register the new message service
			association.getAssociation().register(messageService);	
			
			// Set the response file reference
			responseFile = messageService.getFile();
		}
		
		return status;
	}
	
	/**
	 * Creates an response to this request.
	 * 
	 * @param status the result of the operation
	 */
	public NCreateResponse createResponse(int status) {
		
		NCreateResponse response = new NCreateResponse();
		
		// Affected Service Class UID Attribute (0000,0002)
		UniqueIdElement classUidElement = new UniqueIdElement();
		classUidElement.setString(classUid);
		classUidElement.setTag("0000,0002");				
		response.setClassUid(classUid);
		
		// Command Field Attribute (0000,0100)
		UnsignedShortValue commandFieldElement = new UnsignedShortValue();
		int[] commandFieldValue = new int[1];
		commandFieldValue[0] = 0x8140;
		commandFieldElement.setValues(commandFieldValue);
		commandFieldElement.setTag("0000,0100");			
		
		// Message ID Being Responded To Attribute (0000,0120)
		UnsignedShortValue respondedMessageIdElement = new UnsignedShortValue();
		int[] respondedMessageIdValue = new int[1];
		respondedMessageIdValue[0] = messageId;
		respondedMessageIdElement.setValues(respondedMessageIdValue);
		respondedMessageIdElement.setTag("0000,0120");
		response.setMessageId(messageId);
		
		// Command Data Set Type Attribute (0000,0800)
		UnsignedShortValue dataSetTypeElement = new UnsignedShortValue();
		int[] dataSetTypeValue = new int[1];
		// The response data set type is the inverse of the file test: no file gives 0x0101, and a
		// file gives 0x0000.
		if (responseFile == null) {
			dataSetTypeValue[0] = 0x0101;
		}
		else {
			dataSetTypeValue[0] = 0x0000;
		}
		dataSetTypeElement.setValues(dataSetTypeValue);
		dataSetTypeElement.setTag("0000,0800");
		response.setDataSetType(dataSetTypeValue[0]);
		
		// Status Attribute (0000,0900)
		UnsignedShortValue statusElement = new UnsignedShortValue();
		int[] statusValue = new int[1];
		// The status is truncated to its low 16 bits for the element, while the full int is stored
		// on the response object.
		statusValue[0] = status & 0x0000FFFF;
		statusElement.setValues(statusValue);
		statusElement.setTag("0000,0900");
		response.setStatus(status);
		
		// Affected SOP Instance UID Attribute (optional) (0000,1000)
		UniqueIdElement instanceUidElement = null;			
		// The instance UID is written to the response only on success, and both places must use
		// the same test.
		if (status == 0) {
			instanceUidElement = new UniqueIdElement();
			instanceUidElement.setString(instanceUid);
			instanceUidElement.setTag("0000,1000");
			response.setInstanceUid(instanceUid);
		}
		
		// Command Data Set
		CommandSet commandSet = new CommandSet();
		commandSet.addElement(classUidElement);
		commandSet.addElement(commandFieldElement);
		commandSet.addElement(respondedMessageIdElement);
		commandSet.addElement(dataSetTypeElement);
		commandSet.addElement(statusElement);
		if (status == 0) {
			commandSet.addElement(instanceUidElement);
		}
		response.setDataSet(commandSet);
		
		// DICOM file object
		response.setFile(responseFile);
		
		// Presentation Context ID
		response.setPresentationContextId(presentationContextId);
		
		// Association
		response.setAssociation(association);
		
		return response;
	}
}
