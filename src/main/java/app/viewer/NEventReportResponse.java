package app.viewer;

/**
 * A DICOM N-EVENT-REPORT-RSP message.
 *
 */
public class NEventReportResponse extends DicomMessage {
	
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
	 * The result status of the operation.
	 */
	private int status;
	
	/**
	 * The event type ID of the DICOM event.
	 */
	private int eventType = 0;
	
	/**
	 * Creates the DICOM N-EVENT-REPORT-RSP message object.
	 */
	public NEventReportResponse() {
		// This value is overwritten by decode when a command set is read.
		commandField = 0x8100;
		commandName = "N-EVENT-REPORT-RSP";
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
		// Every UID and the event type are optional in the response; only the command field,
		// message ID and status are required.
		if (element != null) {
			classUid = ((UniqueIdElement) element).getString();
		}
		
		// Command Field Element (0000,0100)
		element = dataSet.getElement("0000,0100");
		if (element == null) return -1;
		commandField = ((UnsignedShortValue) element).getValues()[0];
		
		// Message ID Being Responded To Element (0000,0120)
		element = dataSet.getElement("0000,0120");
		if (element == null) return -1;
		messageId = ((UnsignedShortValue) element).getValues()[0];
		
		// Command Data Set Type Element (0000,0800)
		element = dataSet.getElement("0000,0800");
		if (element != null) dataSetType = ((UnsignedShortValue) element).getValues()[0];
		
		// Status Element (0000,0900)
		element = dataSet.getElement("0000,0900");
		if (element != null) {
			// A missing status makes the decode return -1, even though the fields read before it
			// have already been assigned.
			status = ((UnsignedShortValue) element).getValues()[0];
		}
		else {
			return -1;
		}
		
		// Affected Service Instance UID Element (0000,1000)
		element = dataSet.getElement("0000,1000");
		if (element != null) {
			instanceUid = ((UniqueIdElement) element).getString();
		}
		
		// Event Type ID Element (0000,1002)		
		element = dataSet.getElement("0000,1002");
		// If the event type is absent, eventType keeps its previous value, which starts at 0.
		if (element != null) eventType = ((UnsignedShortValue) element).getValues()[0];
		
		return 0;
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
	 * Sets the result status of the operation.
	 * 
	 * @param status the result status of the service
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Sets the event type ID value of the DICOM event.
	 * 
	 * @param eventType the event type ID
	 */
	public void setEventType(int eventType) {
		this.eventType = eventType;
	}
}
