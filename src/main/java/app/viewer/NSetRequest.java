package app.viewer;

/**
 * A DICOM N-SET-RQ message.
 *
 */
public class NSetRequest extends DicomMessage {
	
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
	 * Creates the DICOM N-SET-RQ message object.
	 */
	public NSetRequest() {
		// Requests use 0x0120 and the matching response uses 0x8120.
		commandField = 0x0120;
		commandName = "N-SET-RQ";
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
		// The file must be stored first because it decides the data set type below.
		this.file = file;		
			
		// Requested Service Class UID Attribute (0000,0003)
		UniqueIdElement requestedClassUidElement = new UniqueIdElement();
		requestedClassUidElement.setTag("0000,0003");
		requestedClassUidElement.setString(classUid);
		
		// Command Field Attribute (0000,0100)
		UnsignedShortValue commandFieldElement = new UnsignedShortValue();
		commandFieldElement.setTag("0000,0100");
		int[] commandFieldValue = new int[1];
		// The mask keeps only the 16 bits that the unsigned short element can hold.
		commandFieldValue[0] = commandField & 0x0000FFFF;
		commandFieldElement.setValues(commandFieldValue);
		
		// Message ID Attribute (0000,0110)
		messageId = association.nextMessageId();
		UnsignedShortValue messageIdElement = new UnsignedShortValue();
		messageIdElement.setTag("0000,0110");
		int[] messageIdValue = new int[1];
		messageIdValue[0] = messageId;
		messageIdElement.setValues(messageIdValue);
		
		// Command Data Set Type Attribute (0000,0800)
		UnsignedShortValue dataSetTypeElement = new UnsignedShortValue();
		dataSetTypeElement.setTag("0000,0800");
		int[] dataSetTypeValue = new int[1];
		// A file present gives 0x0102, meaning a data set follows; with no file the type is
		// 0x0101.
		if (this.file != null) dataSetTypeValue[0] = 0x0102;
		else dataSetTypeValue[0] = 0x0101;
		dataSetTypeElement.setValues(dataSetTypeValue);
		
		// Requested SOP Instance UID Attribute (0000,1001)
		UniqueIdElement requestedInstanceUidElement = new UniqueIdElement();
		requestedInstanceUidElement.setTag("0000,1001");
		requestedInstanceUidElement.setString(instanceUid);

		// Command Data Set
		dataSet = new CommandSet();
		// Elements are added in ascending tag order.
		dataSet.addElement(requestedClassUidElement);
		dataSet.addElement(commandFieldElement);
		dataSet.addElement(messageIdElement);
		dataSet.addElement(dataSetTypeElement);
		dataSet.addElement(requestedInstanceUidElement);
	}

	/**
	 * Decodes the message in preparation for processing.
	 * 
	 * @return 0 on success, -1 on error
	 */
	public int decode() {
		if (dataSet == null) return -1;
		DicomElement2 element = null;
		
		// Command Group Length Element (0000,0000) (optional)
		element = dataSet.getElement("0000,0000");
		if (element != null) {
			commandLength = ((UnsignedLongElement2) element).getValues()[0];
		}
		
		// Requested Service Class UID Element (0000,0003)
		element = dataSet.getElement("0000,0003");
		if (element == null) return -1;
		classUid = ((UniqueIdElement) element).getString();
		
		// Command Field Element (0000,0100)
		element = dataSet.getElement("0000,0100");
		if (element == null) return -1;
		commandField = ((UnsignedShortValue) element).getValues()[0];
		
		// Message ID Element (0000,0110)
		element = dataSet.getElement("0000,0110");
		if (element == null) return -1;
		messageId = ((UnsignedShortValue) element).getValues()[0];
		
		// Command Data Set Type Element (0000,0800)
		element = dataSet.getElement("0000,0800");
		if (element != null) {
			dataSetType =((UnsignedShortValue) element).getValues()[0];
		}		
		
		// Requested SOP Instance UID Element (0000,1001)
		element = dataSet.getElement("0000,1001");
		// Unlike N-DELETE, a missing instance UID is not an error here; dispatch will then fail
		// with 0x0112.
		if (element != null) {
			instanceUid = ((UniqueIdElement) element).getString();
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
		
		// Get the requested message service
		ServiceRegistry services = association.getAssociation();
		messageService = services.find(instanceUid);
		// 0x0112 is returned when no service is registered under the instance UID on this
		// association.
		if (messageService == null) return 0x0112;
		messageService.setAssociation(association);
		
		// Complete the request
		int status = messageService.complete(this);
		if (status == 0) { // OK
			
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
	public NSetResponse createResponse(int status) {
		
		// Affected Service Class UID Attribute (0000,0002)
		UniqueIdElement classUidElement = new UniqueIdElement();
		classUidElement.setString(classUid);
		classUidElement.setTag("0000,0002");					
		
		// Command Field Attribute (0000,0100)
		UnsignedShortValue commandFieldElement = new UnsignedShortValue();
		int[] commandFieldValue = new int[1];
		commandFieldValue[0] = 0x8120;
		commandFieldElement.setValues(commandFieldValue);
		commandFieldElement.setTag("0000,0100");
		
		// Message ID Being Responded To Attribute (0000,0120)
		UnsignedShortValue respondedMessageIdElement = new UnsignedShortValue();
		int[] respondedMessageIdValue = new int[1];
		respondedMessageIdValue[0] = messageId;
		respondedMessageIdElement.setValues(respondedMessageIdValue);
		respondedMessageIdElement.setTag("0000,0120");
		
		// Command Data Set Type Attribute (0000,0800)
		UnsignedShortValue dataSetTypeElement = new UnsignedShortValue();
		int[] dataSetTypeValue = new int[1];
		// The response never carries a data set, so the type is always 0x0101.
		dataSetTypeValue[0] = 0x0101;
		dataSetTypeElement.setValues(dataSetTypeValue);
		dataSetTypeElement.setTag("0000,0800");
		
		// Status Attribute (0000,0900)
		UnsignedShortValue statusElement = new UnsignedShortValue();
		int[] statusValue = new int[1];
		// Only the low 16 bits of the status go on the wire.
		statusValue[0] = status & 0x0000FFFF;
		statusElement.setValues(statusValue);
		statusElement.setTag("0000,0900");
		
		// Affected SOP Instance UID Attribute (optional) (0000,1000)
		UniqueIdElement instanceUidElement = new UniqueIdElement();
		instanceUidElement.setString(instanceUid);
		instanceUidElement.setTag("0000,1000");	
		
		// Command Data Set
		CommandSet commandSet = new CommandSet();
		commandSet.addElement(classUidElement);
		commandSet.addElement(commandFieldElement);
		commandSet.addElement(respondedMessageIdElement);
		commandSet.addElement(dataSetTypeElement);
		commandSet.addElement(statusElement);
		commandSet.addElement(instanceUidElement);
		
		// Response message
		NSetResponse response = new NSetResponse();
		response.setDataSet(commandSet);
		
		// DICOM file object
		response.setFile((DicomObject) null);
		
		// Presentation Context ID
		response.setPresentationContextId(presentationContextId);
		
		// Association
		response.setAssociation(association);
		
		return response;		
	}
}
