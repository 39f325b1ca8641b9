/*
 * Models an imaging structured report that reads four private elements from an existing data set
 * and writes itself back out as a complete data set. load runs the inherited load and then reads
 * group 0009 elements FF01 to FF04 into the private fields, while buildDataSet writes them back
 * together with file meta information, patient, study, series and document elements and the
 * content tree. buildDataSet also fills empty UID, date and time fields in place, so later builds
 * reuse the same values. addFinding, addImage and addSubjectClass build the content tree, and
 * findTextNode, getFindingText and getImages read it back by looking for top-level items with
 * concept code 121070. The two static tables supply meanings for setConceptName and
 * addSubjectClass.
 */
package app.viewer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

public class ImagingReport extends ReportItem {
	/**
	 * Maps report concept codes to titles for setConceptName, which also tags the code with scheme
	 * LN. getTitleByCode returns this same shared table, so any change made through it affects
	 * every instance.
	 */
	private static Hashtable titleByCode = new Hashtable();
	/**
	 * Maps subject class codes to meanings for addSubjectClass; a code that is not in this table
	 * is still added, with an empty meaning.
	 */
	private static Hashtable subjectClassByCode = new Hashtable();

	static {
		titleByCode.put("18745-0", "Cardiac Catheterization Report");
		titleByCode.put("11540-2", "CT Abdomen Report");
		titleByCode.put("11538-6", "CT Chest Report");
		titleByCode.put("11539-4", "CT Head Report");
		titleByCode.put("18747-6", "CT Report");
		titleByCode.put("18748-4", "Diagnostic Imaging Report");
		titleByCode.put("11522-0", "Echocardiography Report");
		titleByCode.put("18760-9", "Ultrasound Report");
		titleByCode.put("11541-0", "MRI Head Report");
		titleByCode.put("18755-9", "MRI Report");
		titleByCode.put("18756-7", "MRI Spine Report");
		titleByCode.put("18757-5", "Nuclear Medicine Report");
		titleByCode.put("11525-3", "Ultrasound Obstetric and Gyn Report");
		titleByCode.put("18758-3", "PET Scan Report");
		titleByCode.put("11528-7", "Radiology Report");

		subjectClassByCode.put("121025", "Patient");
		subjectClassByCode.put("121026", "Fetus");
		subjectClassByCode.put("121027", "Specimen");
	}

	/**
	 * Starts as "report" for a new report, but load sets it to an empty string when element
	 * 0009,FF01 is absent; buildDataSet writes it back under that tag.
	 */
	private String reportType = "report";
	/**
	 * privateField2 to privateField4 mirror elements 0009,FF02 to 0009,FF04, which load reads and
	 * buildDataSet writes.
	 */
	private String privateField2 = "";
	private String privateField3 = "";
	private String privateField4 = "";
	/**
	 * Read only when addPersonObserver runs; the string it holds at that moment is the one passed
	 * to addPersonName, so setting it afterwards leaves earlier additions unchanged.
	 */
	private String personObserverName = "";
	/**
	 * reportLanguage, storageLocation and storageDescription are only stored and returned; neither
	 * load nor buildDataSet uses them.
	 */
	private String reportLanguage = "";
	private String storageLocation = "";
	private String storageDescription = "";

	public ImagingReport() {
		// conceptLabel becomes the template identifier 0040,DB00 that buildDataSet writes when
		// mappingResource is also non-empty.
		conceptLabel = "2000";
	}

	public ImagingReport(DicomObject dataSet) {
		super(dataSet);
		conceptLabel = "2000";
	}

	@Override
	public void load() {
		// Runs the inherited load first, then reads the private block from the same dataset.
		super.load();
		DicomElement o = dataset.getElement("0009,FF01");
		// A missing element resets its field to an empty string instead of keeping a default or
		// earlier value, so after a reload the fields hold only what the data set contains.
		if (o != null) {
			reportType = o.getValue();
		} else {
			reportType = "";
		}
		o = dataset.getElement("0009,FF02");
		if (o != null) {
			privateField2 = o.getValue();
		} else {
			privateField2 = "";
		}
		o = dataset.getElement("0009,FF03");
		if (o != null) {
			privateField3 = o.getValue();
		} else {
			privateField3 = "";
		}
		o = dataset.getElement("0009,FF04");
		if (o != null) {
			privateField4 = o.getValue();
		} else {
			privateField4 = "";
		}
	}

	/**
	 * Constructs a data set with all elements of this imaging report.
	 * The returned data set is ready to be stored.
	 * 
	 * @return the constructed data set.
	 */
	public DicomObject buildDataSet(int transferSyntaxCode) {
		// Each call builds a fresh DicomObject; this local shadows the inherited dataset field, so
		// the data set that load read is not modified here.
		DicomObject dataset = new DicomObject();
		dataset.setTransferSyntaxCode(transferSyntaxCode);
		dataset.setReferencedValue(this.patientId);
		dataset.setReferencedPath(this.patientName);

		int ii;
		int byteOrder;

		// File meta elements in group 0002 always use byte order 1, whatever transferSyntaxCode
		// is, while every later element passes transferSyntaxCode to setByteOrder.
		byteOrder = 1;
		// Fill the FileMetaInfo
		long iLen = 0;
		// The group length element is inserted first with no value. iLen then adds the total
		// length of each of the six group 0002 elements that follow it, but not its own length.
		// The sum is set only after all of them are built; for example, if those six total 180
		// bytes, 0002,0000 holds 180.
		UnsignedLongElement groupLen = new UnsignedLongElement();
		groupLen.setTag("0002,0000");
		groupLen.setByteOrder(byteOrder);
		dataset.insertElementSorted(groupLen);
		byte[] versionInformation = new byte[2];
		versionInformation[0] = 0x00;
		versionInformation[1] = 0x01;
		OtherByteElement fileMetaInfoVersion = new OtherByteElement();
		fileMetaInfoVersion.setTag("0002,0001");
		fileMetaInfoVersion.setValue(versionInformation, false);
		((OtherByteElement) fileMetaInfoVersion).setByteOrder(byteOrder);
		dataset.insertElementSorted(fileMetaInfoVersion);
		iLen += fileMetaInfoVersion.getTotalLength();
		UidElement sopClassUid = new UidElement();
		sopClassUid.setTag("0002,0002");
		sopClassUid.setValueString("1.2.840.10008.5.1.4.1.1.88.11");
		sopClassUid.setByteOrder(byteOrder);
		dataset.insertElementSorted(sopClassUid);
		iLen += sopClassUid.getTotalLength();
		// An empty contentId is replaced by a new UID and kept in the field, so 0002,0003 and
		// 0008,0018 carry the same value and later builds reuse it.
		if (this.contentId.length() == 0)
			this.contentId = UidElement.generateUid();
		UidElement sopInstanceUid = new UidElement();
		sopInstanceUid.setTag("0002,0003");
		sopInstanceUid.setValueString(contentId);
		sopInstanceUid.setByteOrder(byteOrder);
		dataset.insertElementSorted(sopInstanceUid);
		iLen += sopInstanceUid.getTotalLength();
		UidElement transferSyntaxUid = new UidElement();
		transferSyntaxUid.setTag("0002,0010");
		// The transfer syntax UID is derived from the same code the caller passes, so the meta
		// header names the encoding that the rest of the data set is given.
		transferSyntaxUid.setValueString(TransferSyntax.uidFromCode(transferSyntaxCode));
		transferSyntaxUid.setByteOrder(byteOrder);
		dataset.insertElementSorted(transferSyntaxUid);
		iLen += transferSyntaxUid.getTotalLength();
		UidElement implementationUid = new UidElement();
		implementationUid.setTag("0002,0012");
		// The implementation class UID and the application entity title both come from the
		// ImplementationIdentity singleton; the title is written as 0002,0013.
		implementationUid.setValueString(ImplementationIdentity.getInstance().getImplementationClassUid());
		implementationUid.setByteOrder(byteOrder);
		dataset.insertElementSorted(implementationUid);
		iLen += implementationUid.getTotalLength();
		ShortStringElement implementationVersionName = new ShortStringElement();
		implementationVersionName.setTag("0002,0013");
		implementationVersionName.setValueString(ImplementationIdentity.getInstance().getApplicationEntityTitle());
		implementationVersionName.setByteOrder(byteOrder);
		dataset.insertElementSorted(implementationVersionName);
		iLen += implementationVersionName.getTotalLength();
		long[] groupLenV = new long[1];
		groupLenV[0] = iLen;
		((UnsignedLongElement) groupLen).setValues(groupLenV);

		// accessionNumber is written as 0008,0005 and is also passed to setSpecificCharset on
		// every text element below, so all of them share that one setting.
		CodeStringValue specificCharset;
		specificCharset = new CodeStringValue();
		specificCharset.setTag("0008,0005");
		specificCharset.setValueString(this.accessionNumber);
		specificCharset.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(specificCharset);

		String contentDate = "", contentTime = "";
		// The build date and time come from the local clock when this method is called, as
		// YYYYMMDD and HHMMSS, each part zero-padded by formatDecimal. Calendar.MONTH counts from
		// 0, hence the +1, and a time of 9:05:07 becomes 090507.
		Calendar cal = GregorianCalendar.getInstance();
		contentDate += FormatUtil.formatDecimal(cal.get(Calendar.YEAR), 4);
		contentDate += FormatUtil.formatDecimal(cal.get(Calendar.MONTH) + 1, 2);
		contentDate += FormatUtil.formatDecimal(cal.get(Calendar.DAY_OF_MONTH), 2);

		contentTime += FormatUtil.formatDecimal(cal.get(Calendar.HOUR_OF_DAY), 2);
		contentTime += FormatUtil.formatDecimal(cal.get(Calendar.MINUTE), 2);
		contentTime += FormatUtil.formatDecimal(cal.get(Calendar.SECOND), 2);

		DateValue instanceCreationDate = new DateValue();
		instanceCreationDate.setTag("0008,0012");
		instanceCreationDate.setValueString(contentDate);
		instanceCreationDate.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(instanceCreationDate);
		TimeElement instanceCreationTime = new TimeElement();
		instanceCreationTime.setTag("0008,0013");
		instanceCreationTime.setValueString(contentTime);
		instanceCreationTime.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(instanceCreationTime);
		// The instance creator UID reuses the implementation class UID from the meta header.
		UidElement instanceCreatorUid = new UidElement();
		instanceCreatorUid.setTag("0008,0014");
		instanceCreatorUid.setValueString(ImplementationIdentity.getInstance().getImplementationClassUid());
		instanceCreatorUid.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(instanceCreatorUid);
		// sopClassUid and sopInstanceUid are reassigned to new elements for group 0008, while the
		// group 0002 copies already sit in the data set with the meta byte order.
		sopClassUid = new UidElement();
		sopClassUid.setTag("0008,0016");
		sopClassUid.setValueString("1.2.840.10008.5.1.4.1.1.88.11");
		sopClassUid.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(sopClassUid);
		sopInstanceUid = new UidElement();
		sopInstanceUid.setTag("0008,0018");
		sopInstanceUid.setValueString(this.contentId);
		sopInstanceUid.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(sopInstanceUid);
		PersonNameValue patientName = new PersonNameValue();
		patientName.setTag("0010,0010");
		patientName.setSpecificCharset(accessionNumber);
		patientName.setValueString(studyDate);
		patientName.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(patientName);

		LongStringValue patientId = new LongStringValue();
		patientId.setTag("0010,0020");
		patientId.setSpecificCharset(accessionNumber);
		patientId.setValueString(studyTime);
		patientId.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(patientId);
		LongStringValue patientIdIssuer;
		// 0010,0021 is written only when modality is non-null and non-empty, unlike the
		// neighbouring patient elements, which are written even when their values are empty.
		if ((this.modality != null) && (this.modality.length() > 0)) {
			patientIdIssuer = new LongStringValue();
			patientIdIssuer.setTag("0010,0021");
			patientIdIssuer.setSpecificCharset(accessionNumber);
			patientIdIssuer.setValueString(this.modality);
			patientIdIssuer.setByteOrder(transferSyntaxCode);
			dataset.insertElementSorted(patientIdIssuer);
		}
		DateValue patientBirthdate = new DateValue();
		patientBirthdate.setTag("0010,0030");
		patientBirthdate.setValueString(institution);
		patientBirthdate.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(patientBirthdate);
		CodeStringValue patientSex = new CodeStringValue();
		patientSex.setTag("0010,0040");
		patientSex.setValueString(manufacturer);
		patientSex.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(patientSex);
		UidElement studyInstanceUid = new UidElement();
		studyInstanceUid.setTag("0020,000D");
		studyInstanceUid.setValueString(this.instanceUid);
		studyInstanceUid.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(studyInstanceUid);
		ShortStringElement studyId = new ShortStringElement();
		studyId.setTag("0020,0010");
		studyId.setSpecificCharset(accessionNumber);
		studyId.setValueString(protocolVersion);
		studyId.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(studyId);

		DateValue studyDate = new DateValue();
		studyDate.setTag("0008,0020");
		studyDate.setValueString(seriesUid);
		studyDate.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(studyDate);
		TimeElement studyTime = new TimeElement();
		studyTime.setTag("0008,0030");
		studyTime.setValueString(seriesNumber);
		studyTime.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(studyTime);
		ShortStringElement accessionNumberDe = new ShortStringElement();
		accessionNumberDe.setTag("0008,0050");
		accessionNumberDe.setSpecificCharset(accessionNumber);
		accessionNumberDe.setByteOrder(transferSyntaxCode);
		accessionNumberDe.setValueString(this.softwareVersion);
		dataset.insertElementSorted(accessionNumberDe);
		LongStringValue institution = new LongStringValue();
		institution.setTag("0008,0080");
		institution.setSpecificCharset(accessionNumber);
		institution.setValueString(charset);
		institution.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(institution);
		PersonNameValue referringPhysician = new PersonNameValue();
		referringPhysician.setTag("0008,0090");
		referringPhysician.setSpecificCharset(accessionNumber);
		referringPhysician.setValueString(protocolName);
		referringPhysician.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(referringPhysician);
		LongStringValue studyDescription = new LongStringValue();
		studyDescription.setTag("0008,1030");
		studyDescription.setSpecificCharset(accessionNumber);
		studyDescription.setValueString(instanceNumber);
		studyDescription.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(studyDescription);
		LongStringValue manufacturer = new LongStringValue();
		manufacturer.setTag("0008,0070");
		manufacturer.setSpecificCharset(accessionNumber);
		manufacturer.setValueString(sourceName);
		manufacturer.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(manufacturer);
		// The private creator element 0009,00FF reserves block FF in group 0009 for the four
		// elements FF01 to FF04 written next, the same tags load reads back.
		LongStringValue privateCreator = new LongStringValue();
		privateCreator.setTag("0009,00FF");
		privateCreator.setSpecificCharset(accessionNumber);
		privateCreator.setValueString("Example Imaging Ltd");
		privateCreator.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(privateCreator);
		ShortStringElement reportType = new ShortStringElement();
		reportType.setTag("0009,FF01");
		reportType.setSpecificCharset(accessionNumber);
		reportType.setValueString(this.reportType);
		reportType.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(reportType);
		// FF02 is encoded as a person name, and FF03 and FF04 as UIDs, so the strings given to the
		// private setters are written with those value representations.
		PersonNameValue name = new PersonNameValue();
		name.setTag("0009,FF02");
		name.setSpecificCharset(accessionNumber);
		name.setValueString(this.privateField2);
		name.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(name);
		UidElement uid = new UidElement();
		uid.setTag("0009,FF03");
		uid.setValueString(privateField3);
		uid.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(uid);
		uid = new UidElement();
		uid.setTag("0009,FF04");
		uid.setValueString(privateField4);
		uid.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(uid);
		CodeStringValue modality = new CodeStringValue();
		modality.setTag("0008,0060");
		modality.setByteOrder(transferSyntaxCode);
		modality.setValueString(this.sopClass);
		dataset.insertElementSorted(modality);
		// An empty timeZone field gets a new UID that is kept in the field and written as
		// 0020,000E, so repeated builds produce the same series UID.
		if (this.timeZone.length() == 0) {
			this.timeZone = UidElement.generateUid();
		}
		UidElement seriesInstanceUid = new UidElement();
		seriesInstanceUid.setTag("0020,000E");
		seriesInstanceUid.setValueString(this.timeZone);
		seriesInstanceUid.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(seriesInstanceUid);

		IntegerStringValue seriesNumber = new IntegerStringValue();
		seriesNumber.setTag("0020,0011");
		// The int becomes its decimal text by string concatenation; for example, 3 becomes "3".
		seriesNumber.setValueString("" + maxSize);
		seriesNumber.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(seriesNumber);

		// Empty targetName and contentTime fields take the build date and time and keep them, so
		// 0008,0021 and 0008,0031 stay the same over later builds; in the contentTime assignment,
		// the right side is the local string, which shadows the field.
		if (this.targetName.length() == 0)
			targetName = contentDate;
		if (this.contentTime.length() == 0)
			this.contentTime = contentTime;
		DateValue performedProcedureStepStartDate = new DateValue();
		performedProcedureStepStartDate.setTag("0008,0021");
		performedProcedureStepStartDate.setValueString(targetName);
		performedProcedureStepStartDate.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(performedProcedureStepStartDate);

		TimeElement performedProcedureStepStartTime = new TimeElement();
		performedProcedureStepStartTime.setTag("0008,0031");
		performedProcedureStepStartTime.setValueString(this.contentTime);
		performedProcedureStepStartTime.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(performedProcedureStepStartTime);

		LongStringValue seriesDescription = new LongStringValue();
		seriesDescription.setTag("0008,103E");
		seriesDescription.setSpecificCharset(accessionNumber);
		seriesDescription.setValueString(this.sourceName);
		seriesDescription.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(seriesDescription);

		// 0008,1111 is written as an empty sequence; no items are added to it.
		SequenceElement seq = new SequenceElement();
		seq.setTag("0008,1111");
		seq.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(seq);

		IntegerStringValue instanceNumber = new IntegerStringValue();
		instanceNumber.setTag("0020,0013");
		instanceNumber.setValueString("" + nestingLevel);
		instanceNumber.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(instanceNumber);

		// Defaults go through the setters using the local date and time strings, and the fields
		// are then read directly for 0008,0023 and 0008,0033.
		if (verifyingObserver.length() == 0)
			setVerifyingObserver(contentDate);
		if (verifyingOrganization.length() == 0)
			setVerifyingOrganization(contentTime);

		DateValue contentDateDe = new DateValue();
		contentDateDe.setTag("0008,0023");
		contentDateDe.setValueString(verifyingObserver);
		contentDateDe.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(contentDateDe);
		TimeElement contentTimeDe = new TimeElement();
		contentTimeDe.setTag("0008,0033");
		contentTimeDe.setValueString(verifyingOrganization);
		contentTimeDe.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(contentTimeDe);
		CodeStringValue completionFlag = new CodeStringValue();
		completionFlag.setTag("0040,A491");
		completionFlag.setValueString(this.completionFlag);
		completionFlag.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(completionFlag);
		CodeStringValue verificationFlag = new CodeStringValue();
		verificationFlag.setTag("0040,A493");
		verificationFlag.setValueString(this.verificationFlag);
		verificationFlag.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(verificationFlag);

		// Verifying observers
		if (this.verificationFlag.equalsIgnoreCase("VERIFIED")) {
			// The observer sequence is written only when verificationFlag equals VERIFIED in any
			// letter case. verificationFlag must be non-null or equalsIgnoreCase throws, and every
			// personItems element must be a VerificationInfo or the cast fails.
			SequenceElement verifyingObservers = new SequenceElement();
			verifyingObservers.setTag("0040,A073");
			verifyingObservers.setByteOrder(transferSyntaxCode);
			dataset.insertElementSorted(verifyingObservers);

			VerificationInfo contentItem;
			for (ii = 0; ii < this.personItems.size(); ii++) {
				// Each observer gets its own SequenceItem bound to the data set, which the item
				// fills before it is attached.
				SequenceItem seqItem = new SequenceItem(dataset);

				contentItem = (VerificationInfo) this.personItems.elementAt(ii);
				contentItem.write(seqItem, transferSyntaxCode, dataset);
				verifyingObservers.addItem(seqItem);
			}
		}
		// Content items
		SequenceElement contentSequence = new SequenceElement();
		// 0040,A372 goes in as an empty sequence.
		contentSequence.setTag("0040,A372");
		contentSequence.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(contentSequence);
		// The document root is a CONTAINER; its concept name goes into sequence 0040,A043, and its
		// continuity comes from structureMode.
		CodeStringValue valueType = new CodeStringValue();
		valueType.setTag("0040,A040");
		valueType.setValueString("CONTAINER");
		valueType.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(valueType);
		SequenceElement contentItem = new SequenceElement();
		contentItem.setTag("0040,A043");
		contentItem.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(contentItem);
		CodeStringValue continuity = new CodeStringValue();
		continuity.setTag("0040,A050");
		continuity.setValueString(this.structureMode);
		continuity.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(continuity);
		// The template sequence needs both mappingResource and conceptLabel to be non-empty.
		// Because the constructors set conceptLabel to 2000, mappingResource decides unless
		// conceptLabel is cleared later. The sequence gets one item holding the resource under
		// 0008,0105 and the identifier under 0040,DB00.
		if ((mappingResource.length() > 0) && (conceptLabel.length() > 0)) {
			SequenceElement templateSequence = new SequenceElement();
			templateSequence.setTag("0040,A504");
			templateSequence.setByteOrder(transferSyntaxCode);
			dataset.insertElementSorted(templateSequence);
			SequenceItem templateItem = new SequenceItem(dataset);
			templateSequence.addItem(templateItem);
			CodeStringValue mappingResourceDe = new CodeStringValue();
			mappingResourceDe.setTag("0008,0105");
			mappingResourceDe.setValueString(mappingResource);
			mappingResourceDe.setByteOrder(transferSyntaxCode);
			templateItem.addElement(mappingResourceDe);
			CodeStringValue conceptLabelDe = new CodeStringValue();
			conceptLabelDe.setTag("0040,DB00");
			conceptLabelDe.setValueString(conceptLabel);
			conceptLabelDe.setByteOrder(transferSyntaxCode);
			templateItem.addElement(conceptLabelDe);
		}
		// With no conceptCode, for example when setConceptName was never called, 0040,A043 is left
		// without items.
		if (conceptCode != null) {
			SequenceItem conceptCodeSeqItem = new SequenceItem(dataset);
			conceptCode.store(conceptCodeSeqItem, transferSyntaxCode, accessionNumber);
			contentItem.addItem(conceptCodeSeqItem);
		}
		SequenceElement contentItemsSequence = new SequenceElement();
		contentItemsSequence.setTag("0040,A730");
		contentItemsSequence.setByteOrder(transferSyntaxCode);
		dataset.insertElementSorted(contentItemsSequence);
		// Top-level content items are written in list order, and each stores itself into a fresh
		// sequence item of 0040,A730.
		for (ii = 0; ii < this.contentItems.size(); ii++) {
			SequenceItem seqItem = new SequenceItem(dataset);

			ContentItem item = (ContentItem) this.contentItems.elementAt(ii);
			item.store(seqItem, transferSyntaxCode, dataset, accessionNumber);
			contentItemsSequence.addItem(seqItem);
		}
		return dataset;
	}

	public static Hashtable getTitleByCode() {
		return titleByCode;
	}

	/**
	 * Searches only top-level content items whose concept name code value is 121070, the Findings
	 * container that addFinding creates, without checking the coding scheme. It returns the first
	 * direct TEXT child in list order, or null when none exists; a TEXT item that is not a
	 * TextContentItem fails the cast.
	 */
	public TextContentItem findTextNode() {
		ContentItem item;
		ContentItem item2;
		int ii, jj;
		ConceptCode code;

		for (ii = 0; ii < contentItems.size(); ii++) {
			item = (ContentItem) contentItems.elementAt(ii);

			code = item.getConceptNameItem();
			if (code != null && code.getCodeValue().equals("121070")) {
				Vector items = item.getChildrenContentItems();
				for (jj = 0; jj < items.size(); jj++) {
					item2 = (ContentItem) items.elementAt(jj);

					if (item2.getValueType().equals("TEXT")) {
						return (TextContentItem) item2;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns an empty string, not null, when there is no finding text.
	 */
	public String getFindingText() {
		TextContentItem item = findTextNode();
		if (item != null)
			return item.getTextValue();
		return "";
	}

	/**
	 * Gathers every direct IMAGE child of every top-level 121070 container, in list order. Images
	 * nested deeper or placed under other items are not returned, and the list is empty when there
	 * are none.
	 */
	public ArrayList<ImageContentItem> getImages() {
		ContentItem item;
		ContentItem item2;
		int ii, jj;
		ConceptCode code;
		ArrayList<ImageContentItem> images = new ArrayList<ImageContentItem>();

		for (ii = 0; ii < contentItems.size(); ii++) {
			item = (ContentItem) contentItems.elementAt(ii);

			code = item.getConceptNameItem();
			if (code != null && code.getCodeValue().equals("121070")) {
				Vector items = item.getChildrenContentItems();
				for (jj = 0; jj < items.size(); jj++) {
					item2 = (ContentItem) items.elementAt(jj);

					if (item2.getValueType().equals("IMAGE")) {
						images.add((ImageContentItem) item2);
					}
				}
			}
		}
		return images;
	}

	public String getPrivateField2() {
		return privateField2;
	}

	public String getPrivateField3() {
		return privateField3;
	}

	/**
	 * Replaces any existing concept code. A code that is not in titleByCode is still used as the
	 * code, with an empty meaning, and buildDataSet writes the result into 0040,A043.
	 */
	public void setConceptName(String code) {
		this.conceptCode = new ConceptCode();
		String title = "";
		if (titleByCode.get(code) != null)
			title = (String) titleByCode.get(code);
		this.conceptCode.setCodeValue(code);
		this.conceptCode.setMeaning(title);
		this.conceptCode.setCodingScheme("LN"); //$NON-NLS-1$
	}

	/**
	 * Appends a new observation context item on each call without checking for an existing subject
	 * class; for example, calling it twice with 121025 adds two Patient items.
	 */
	public void addSubjectClass(String code) {
		ConceptCode cc;
		ConceptCode cc2;

		cc = new ConceptCode();
		cc.setCodingScheme("DCM");
		cc.setCodeValue("121024");
		cc.setMeaning("Subject Class");

		String m = "";
		if (subjectClassByCode.get(code) != null)
			m = (String) subjectClassByCode.get(code);

		cc2 = new ConceptCode();
		cc2.setCodingScheme("DCM");
		cc2.setCodeValue(code);
		cc2.setMeaning(m);

		CodeItem ci = new CodeItem();
		ci.setConceptNameItem(cc);
		ci.setRelationshipType("HAS OBS CONTEXT");
		ci.setValueType("CODE");
		ci.setConceptCode(cc2);
		contentItems.addElement(ci);
	}

	/**
	 * Each call appends a new Findings container with a single TEXT child. The returned container
	 * is the parent that addImage expects, and findTextNode and getImages find it through code
	 * 121070.
	 */
	public ContentItem addFinding(String text) {
		ConceptCode cc;
		ConceptCode cc2;

		cc = new ConceptCode();
		cc.setCodingScheme("DCM");
		cc.setCodeValue("121070");
		cc.setMeaning("Findings");

		ContainerItem ci = new ContainerItem();
		ci.setConceptNameItem(cc);
		ci.setRelationshipType("CONTAINS");
		ci.setValueType("CONTAINER");
		ci.setContinuity("CONTINUOUS");
		cc2 = new ConceptCode();
		cc2.setCodingScheme("DCM");
		cc2.setCodeValue("121071");
		cc2.setMeaning("Finding");

		TextContentItem tci = new TextContentItem();
		tci.setConceptNameItem(cc2);
		tci.setRelationshipType("CONTAINS");
		tci.setValueType("TEXT");
		tci.setTextValue(text);
		ci.addChild(tci);
		contentItems.addElement(ci);
		return ci;
	}

	/**
	 * Copies the four reference UIDs and the frame numbers of an existing image item into a new
	 * one under parent; reference must be non-null.
	 */
	public ContentItem addImage(ContentItem parent, ImageContentItem reference) {
		return addImage(parent, reference.getRefSOPClassUID(), reference.getRefSOPInstUID(), reference.getRefFrameNumbers(), reference.getRefSeriesInstUID(), reference.getRefStudyInstUID());
	}

	/**
	 * Returns null and adds nothing when parent is null; otherwise it appends an IMAGE child with
	 * concept 121080 and returns it. getImages returns it later only when parent is a top-level
	 * Findings container.
	 */
	public ContentItem addImage(ContentItem parent, String refSOPClassUID, String refSOPInstUID, String frameNumbers, String refSeriesInstUID, String refStudyInstUID) {
		ConceptCode cc;

		if (parent == null)
			return null;

		cc = new ConceptCode();
		cc.setCodingScheme("DCM");
		cc.setCodeValue("121080");
		cc.setMeaning("Best illustration of finding");

		ImageContentItem ici = new ImageContentItem();
		ici.setConceptNameItem(cc);
		ici.setRelationshipType("CONTAINS");
		ici.setValueType("IMAGE");
		ici.setRefSOPClassUID(refSOPClassUID);
		ici.setRefSOPInstUID(refSOPInstUID);
		ici.setRefFrameNumbers(frameNumbers);
		ici.setRefSeriesInstUID(refSeriesInstUID);
		ici.setRefStudyInstUID(refStudyInstUID);
		parent.addChild(ici);
		return ici;
	}

	public void setPrivateField2(String privateField2) {
		this.privateField2 = privateField2;
	}

	public void setPrivateField3(String privateField3) {
		this.privateField3 = privateField3;
	}

	public void setPrivateField4(String privateField4) {
		this.privateField4 = privateField4;
	}

	public void setPersonObserverName(String personObserverName) {
		this.personObserverName = personObserverName;
	}

	// Adds the person observer name item set by setPersonObserverName.
	public void addPersonObserver() {
		addPersonName(personObserverName);
	}

	public String getReportLanguage() {
		return reportLanguage;
	}

	public void setReportLanguage(String reportLanguage) {
		this.reportLanguage = reportLanguage;
	}

	public String getStorageLocation() {
		return storageLocation;
	}

	public void setStorageLocation(String storageLocation) {
		this.storageLocation = storageLocation;
	}

	public String getStorageDescription() {
		return storageDescription;
	}

	public void setStorageDescription(String storageDescription) {
		this.storageDescription = storageDescription;
	}

}
