package app.viewer;

/**
 * A DICOM N-EVENT-REPORT-RQ message.
 *
 */
public class NEventReportRequest extends DicomMessage {
	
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
	 * The event type ID of the DICOM event.
	 */
	private int eventType = 0;
	
	/**
	 * Creates the DICOM N-EVENT-REPORT-RQ message object.
	 */
	public NEventReportRequest() {
		// Requests use 0x0100 and the matching response uses 0x8100.
		commandField = 0x0100;
		commandName = "N-EVENT-REPORT-RQ";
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
		
		// Affected Service Class UID Element (0000,0002)
		element = dataSet.getElement("0000,0002");
		// The class UID, command field, message ID, affected instance UID and event type are all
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
				
		// Affected SOP Instance UID Element (0000,1000)		
		element = dataSet.getElement("0000,1000");
		if (element != null) {
			instanceUid = ((UniqueIdElement) element).getString();
		}
		else {
			return -1;
		}
		
		// Event Type ID Element (0000,1002)		
		element = dataSet.getElement("0000,1002");
		if (element != null) {
			// The event type is kept so that createResponse can echo it back in (0000,1002).
			eventType = ((UnsignedShortValue) element).getValues()[0];
		}
		else return -1;
		
		return 0;
	}
	
	/**
	 * Creates an response to this request.
	 * 
	 * @param status the status of the result of the operation
	 * @param file a DICOM object representing the operation's result
	 */
	public NEventReportResponse createResponse(int status, DicomObject file) {
		
		NEventReportResponse response = new NEventReportResponse();
		
		// Affected Service Class UID Attribute (0000,0002)
		UniqueIdElement classUidElement = new UniqueIdElement();
		classUidElement.setString(classUid);
		classUidElement.setTag("0000,0002");
		response.setClassUid(classUid);
		
		// Command Field Attribute (0000,0100)
		UnsignedShortValue commandFieldElement = new UnsignedShortValue();
		int[] commandFieldValue = new int[1];
		commandFieldValue[0] = 0x8100;
		commandFieldElement.setValues(commandFieldValue);
		commandFieldElement.setTag("0000,0100");
		
		// Message ID Being Responded To Attribute (0000,0120)
		UnsignedShortValue respondedMessageIdElement = new UnsignedShortValue();
		int[] respondedMessageIdValue = new int[1];
		// Masking keeps the responded message ID within 16 bits for the unsigned short element.
		respondedMessageIdValue[0] = messageId & 0x0000FFFF;
		respondedMessageIdElement.setValues(respondedMessageIdValue);
		respondedMessageIdElement.setTag("0000,0120");
		response.setMessageId(messageId);
		
		// Command Data Set Type Attribute (0000,0800)
		UnsignedShortValue dataSetTypeElement = new UnsignedShortValue();
		int[] dataSetTypeValue = new int[1];
		// Here the data set type follows the file argument directly: a null file gives 0x0101, and
		// a file gives 0x0102.
		if (file == null) dataSetTypeValue[0] = 0x0101;
		else dataSetTypeValue[0] = 0x0102;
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
		instanceUidElement.setString(instanceUid);
		instanceUidElement.setTag("0000,1000");
		response.setInstanceUid(instanceUid);
		
		// Event Type ID Element (0000,1002)
		UnsignedShortValue eventTypeElement = new UnsignedShortValue();
		int[] eventTypeValue = new int[1];
		eventTypeValue[0] = eventType;
		eventTypeElement.setValues(eventTypeValue);
		eventTypeElement.setTag("0000,1002");
		response.setEventType(eventType);
		
		// Command Data Set
		CommandSet commandSet = new CommandSet();
		commandSet.addElement(classUidElement);
		commandSet.addElement(commandFieldElement);
		commandSet.addElement(respondedMessageIdElement);
		commandSet.addElement(dataSetTypeElement);
		commandSet.addElement(statusElement);
		commandSet.addElement(instanceUidElement);
		// The event type is added last because its tag (0000,1002) sorts after the instance UID
		// (0000,1000).
		commandSet.addElement(eventTypeElement);
		response.setDataSet(commandSet);
		
		// DICOM file object
		response.setFile(file);
		
		// Presentation Context ID
		response.setPresentationContextId(presentationContextId);
		
		// Association
		response.setAssociation(association);
		
		return response;
	}
}
