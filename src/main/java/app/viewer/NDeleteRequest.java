package app.viewer;

/**
 * A DICOM N-DELETE-RQ message.
 *
 */
public class NDeleteRequest extends DicomMessage {
	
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
	 * Creates the DICOM N-DELETE-RQ message object.
	 */
	public NDeleteRequest() {
		// Requests use 0x0150 and the matching response uses 0x8150.
		commandField = 0x0150;
		commandName = "N-DELETE-RQ";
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
	 */
	public void encode() {
		
		// Requested Service Class UID Attribute (0000,0003)
		UniqueIdElement requestedClassUidElement = new UniqueIdElement();
		// A delete request names its target with the Requested tags (0000,0003) and (0000,1001),
		// while responses use the Affected tags (0000,0002) and (0000,1000).
		requestedClassUidElement.setTag("0000,0003");
		requestedClassUidElement.setString(classUid);
		
		// Command Field Attribute (0000,0100)
		UnsignedShortValue commandFieldElement = new UnsignedShortValue();
		commandFieldElement.setTag("0000,0100");
		int[] commandFieldValue = new int[1];
		commandFieldValue[0] = commandField;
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
		// A delete request never carries a data set, so the type is fixed at 0x0101 and the file
		// is cleared.
		dataSetTypeValue[0] = 0x0101;
		dataSetTypeElement.setValues(dataSetTypeValue);
		
		// Requested SOP Instance UID Attribute (0000,1001)
		UniqueIdElement requestedInstanceUidElement = new UniqueIdElement();
		requestedInstanceUidElement.setTag("0000,1001");
		requestedInstanceUidElement.setString(instanceUid);
		
		// Command Data Set
		dataSet = new CommandSet();
		dataSet.addElement(requestedClassUidElement);
		dataSet.addElement(commandFieldElement);
		dataSet.addElement(messageIdElement);
		dataSet.addElement(dataSetTypeElement);
		dataSet.addElement(requestedInstanceUidElement);
		
		// DICOM file object
		file = null;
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
		// The requested class UID, command field, message ID and requested instance UID are all
		// required; any one missing gives -1.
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
			dataSetType = ((UnsignedShortValue) element).getValues()[0];
		}
				
		// Requested SOP Instance UID Element (0000,1001)
		element = dataSet.getElement("0000,1001");
		if (element != null) {
			instanceUid = ((UniqueIdElement) element).getString();
		}
		else {
			// Without a target instance UID there is nothing to delete, so decode fails.
			return -1;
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
		messageService = association.getAssociation().find(instanceUid);
		// 0x0112 is returned when no service is registered under the instance UID on this
		// association.
		if (messageService == null) return 0x0112;
		
		// Prepare for handling delete request
		int status = messageService.prepare(this);
		// The service is unregistered only when prepare returns 0, so a failed delete keeps the
		// instance available.
		if (status == 0) { // OK
			
			// Unregister message service
			association.getAssociation().unregister(instanceUid);
			
			// Set the service response data reference
			responseFile = null;	
		}
		
		return status;
	}

	/**
	 * Creates an response to this request.
	 * 
	 * @param status the result of the operation
	 */
	public NDeleteResponse createResponse(int status) {
		
		NDeleteResponse response = new NDeleteResponse();
		
		// Affected Service Class UID Attribute (0000,0002)
		UniqueIdElement classUidElement = new UniqueIdElement();
		classUidElement.setString(classUid);
		classUidElement.setTag("0000,0002");
		response.setClassUid(classUid);
		
		// Command Field Attribute (0000,0100)
		UnsignedShortValue commandFieldElement = new UnsignedShortValue();
		int[] commandFieldValue = new int[1];
		commandFieldValue[0] = 0x8150;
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
		// A delete response never carries a data set, so the type is always 0x0101 and the file is
		// null.
		dataSetTypeValue[0] = 0x0101;
		dataSetTypeElement.setValues(dataSetTypeValue);
		dataSetTypeElement.setTag("0000,0800");
		response.setDataSetType(dataSetTypeValue[0]);
		
		// Status Attribute (0000,0900)
		UnsignedShortValue statusElement = new UnsignedShortValue();
		int[] statusValue = new int[1];
		// Only the low 16 bits of the status go on the wire, while setStatus keeps the full int.
		statusValue[0] = status & 0x0000FFFF;
		statusElement.setValues(statusValue);
		statusElement.setTag("0000,0900");
		response.setStatus(status);
		
		// Affected SOP Instance UID Attribute (optional) (0000,1000)
		UniqueIdElement instanceUidElement = new UniqueIdElement();
		// The instance UID is echoed back whatever the status is, unlike the N-CREATE response.
		instanceUidElement.setString(instanceUid);
		instanceUidElement.setTag("0000,1000");
		response.setInstanceUid(instanceUid);
		
		// Command Data Set
		CommandSet commandSet = new CommandSet();
		commandSet.addElement(classUidElement);
		commandSet.addElement(commandFieldElement);
		commandSet.addElement(respondedMessageIdElement);
		commandSet.addElement(dataSetTypeElement);
		commandSet.addElement(statusElement);
		commandSet.addElement(instanceUidElement);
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
