package app.viewer;

/**
 * A DICOM N-GET-RQ message.
 *
 */
public class NGetRequest extends DicomMessage {
	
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
	 * The first words of the requested attribute tags.
	 */
	private int[] attributeTags = null;
	
	/**
	 * The second words of the requested attribute tags.
	 */
	private int[] attributeValues = null;
	
	/**
	 * The number of requested attribute tags.
	 */
	private int attributeCount = 0;
	
	/**
	 * Creates the DICOM N-GET-RQ message object.
	 */
	public NGetRequest() {
		// Requests use 0x0110 and the matching response uses 0x8110.
		commandField = 0x0110;
		commandName = "N-GET-RQ";
	}
	
	/**
	 * Decodes the message in preparation for processing.
	 * 
	 * @return 0 on success, -1 on error
	 */
	public int decode() {
		if (dataSet == null) return -1;
		DicomElement2 element = null;
		
		// Command Group Length Element (optional) (0000,0000)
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
		if (element != null) dataSetType = ((UnsignedShortValue) element).getValues()[0];
		
		// Requested SOP Instance UID Element (0000,1001)
		element = dataSet.getElement("0000,1001");
		// A missing requested instance UID does not fail decode; dispatch will then find no
		// service and return 0x0112.
		if (element != null) {
			instanceUid = ((UniqueIdElement) element).getString();
		}
		
		// Attribute Identifier List Element (0000,1005) (optional)
		// NOTE: This is a list of attributes tags.
		element = dataSet.getElement("0000,1005");
		if (element != null) {
			// The two word arrays are read before the count, and the loop below assumes each holds
			// at least getValueCount() entries.
			int[] firstWords = ((AttributeTagElement) element).getFirstWords();
			int[] secondWords = ((AttributeTagElement) element).getSecondWords();
			// A present list with no entries leaves the earlier count and arrays in place, while
			// an absent list clears them to 0 and null.
			if (((AttributeTagElement) element).getValueCount() > 0) {
				attributeCount = ((AttributeTagElement) element).getValueCount();
				attributeTags = new int[attributeCount];
				attributeValues = new int[attributeCount];				
				for (int i = 0; i < attributeCount; i++) {
					// Entry i pairs a group word with an element word, so tag (0010,0010) is
					// stored as attributeTags[i]=0x0010 and attributeValues[i]=0x0010.
					attributeTags[i] = firstWords[i];
					attributeValues[i] = secondWords[i];
				}
			}
		}
		else {
			attributeCount = 0;
			attributeTags = null;
			attributeValues = null;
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
		// 0x0112 is returned when no service is registered for the instance UID.
		if (messageService == null) return 0x0112;
		messageService.setAssociation(association);		
		
		// Process the request
		int status = messageService.dispatch(this);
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
	public NGetResponse createResponse(int status) {
		
		NGetResponse response = new NGetResponse();
		
		// Affected Service Class UID Attribute (0000,0002)
		UniqueIdElement classUidElement = new UniqueIdElement();
		classUidElement.setString(classUid);
		classUidElement.setTag("0000,0002");
		response.setClassUid(classUid);
		
		// Command Field Attribute (0000,0100)
		UnsignedShortValue commandFieldElement = new UnsignedShortValue();
		int[] commandFieldValue = new int[1];
		commandFieldValue[0] = 0x8110;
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
		// As in N-CREATE, no file gives 0x0101 and a file gives 0x0000.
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
		response.setFile(responseFile);
		
		// Presentation Context ID
		response.setPresentationContextId(presentationContextId);
		
		// Association
		response.setAssociation(association);
		
		return response;
	}
}
