package app.viewer;

/**
 * A DICOM N-SET-RSP message.
 *
 */
public class NSetResponse extends DicomMessage {
	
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
	private int status = 0;
	
	/**
	 * Creates the DICOM N-SET-RSP message object.
	 */
	public NSetResponse() {
		// This value is overwritten by decode when a command set is read.
		commandField = 0x8120;
		commandName = "N-SET-RSP";
	}
	
	/**
	 * Get the result status of the operation.
	 * 
	 * @return the result status of the service
	 */
	public int getStatus() { return status; }
	
	/**
	 * Decodes the message in preparation for processing.
	 * 
	 * @return 0 on success, -1 on error
	 */
	public int decode() {
		if (dataSet == null) return -1;
		DicomElement2 element = null;
		
		// Command Field Element (0000,0100)
		element = dataSet.getElement("0000,0100");
		// The command field, message ID and status are required; everything else is optional.
		if (element == null) return -1;
		commandField = ((UnsignedShortValue) element).getValues()[0];
		
		// Affected Service Class UID Element (0000,0002)
		element = dataSet.getElement("0000,0002");
		if (element != null) {
			classUid = ((UniqueIdElement) element).getString();
		}
		
		// Message ID Being Responded To Element (0000,0120)
		element = dataSet.getElement("0000,0120");
		if (element == null) return -1;
		messageId = ((UnsignedShortValue) element).getValues()[0];
		
		// Affected Service Instance UID Element (0000,1000)
		element = dataSet.getElement("0000,1000");
		if (element != null) {
			instanceUid = ((UniqueIdElement) element).getString();
		}
		
		// Command Data Set Type Element (0000,0800)
		element = dataSet.getElement("0000,0800");
		if (element != null) dataSetType = ((UnsignedShortValue) element).getValues()[0];
		
		// Command Group Length Element (0000,0000)
		element = dataSet.getElement("0000,0000"); // optional
		if (element != null) commandLength = ((UnsignedLongElement2) element).getValues()[0];
		
		// Status Element (0000,0900)
		element = dataSet.getElement("0000,0900");
		if (element != null) {
			// getStatus returns this value, or 0 if no decode has succeeded in reading it.
			status = ((UnsignedShortValue) element).getValues()[0];
		}
		else {
			return -1;
		}
		
		return 0;
	}
}
