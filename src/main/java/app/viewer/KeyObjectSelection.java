/*
 * Models a key object selection document: header values, a tree of referenced studies, series and
 * instances, a list of content items, a title code and an optional title modifier code. A document
 * is either built in memory (no-argument constructor, then copyHeader and addInstance or
 * addReference) or loaded by the DicomObject constructor followed by parseDataset. toDataset turns
 * the held state into a new dataset with file meta elements, header attributes, an evidence
 * sequence from the study tree and a content sequence that puts the modifier first. equals and
 * compareTo let the registry spot repeats by instance UID and order documents by content date and
 * time.
 */
package app.viewer;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

public class KeyObjectSelection {
    
    /**
     * Only parseDataset reads this source dataset. It is null for documents made with the
     * no-argument constructor.
     */
    private DicomObject dataset = null;
    /**
     * studyUid and seriesUid hold the dataset's referenced UID and path, as copied by copyHeader
     * and written back by toDataset. They are separate from studyInstanceUid and
     * seriesInstanceUid.
     */
    private String studyUid = "";
    private String seriesUid = "";

    private String instanceUid = "";
    /**
     * Default SOP class for new documents. parseDataset replaces it with the loaded dataset's
     * value.
     */
    private String sopClassUid = "1.2.840.10008.5.1.4.1.1.88.59";
    /**
     * Passed to each text element that toDataset writes. It stays empty until parseDataset or
     * copyHeader sets it.
     */
    private String characterSet = "";

    protected String patientName = "";
    protected String patientId = "";
    protected String patientIdIssuer = "";
    protected String patientBirthDate = "";
    protected String patientSex = "";
    protected String studyInstanceUid = "";
    protected String studyDate = "";
    protected String studyTime = "";
    protected String institutionName = "";
    protected String referringPhysician = "";
    protected String studyId = "";
    protected String accessionNumber = "";
    protected String studyDescription = "";
    protected String modality = "KO";
    protected String seriesInstanceUid = "";
    protected String seriesNumber = "0";
    protected String seriesDescription = "";
    protected String manufacturer = "";
    protected String instanceNumber = "1";
    /**
     * Content date and time are only read from a dataset and drive compareTo. toDataset writes the
     * current clock instead of these values.
     */
    protected String contentDate = "";
    protected String contentTime = "";

    /**
     * StudyReference entries forming the evidence tree. addReference finds or creates entries by
     * study UID, and parseDataset appends one per evidence item.
     */
    protected Vector studies = new Vector();

    /**
     * Written as the value type in toDataset. parseDataset overwrites it from 0040,A040.
     */
    protected String valueType = "CONTAINER";
    // Document title code
    protected ConceptCode conceptNameCode = null;

    /**
     * Filled by parseDataset. toDataset does not write it back.
     */
    protected String observationDateTime = "";

    // Subordinate content items
    protected Vector contentItems = new Vector();

    /**
     * The default 113000 is the code titleCodeFor maps to "Of Interest". toDataset looks the value
     * up there to build the concept name.
     */
    protected int titleCode = 113000;
    /**
     * Zero means no title modifier. Any other value is written by toDataset as a content item
     * built by modifierItemFor.
     */
    protected int modifierCode = 0;

    /**
     *
     * Creates a new instance of a KeyObjectSelection document.  This constructor
     * is used for documents that do not initially have a corresponding dataset.
     * A new instance uid is generated.
     */
    public KeyObjectSelection() {
        super();
        // A fresh document gets its own instance UID at once, so equals can tell it apart from
        // every other document right away.
        this.instanceUid = UidElement.generateUid();
    }

    /**
     *
     * Creates a new instance of a KeyObjectSelection document backed by the
     * specified DICOM dataset.  The values are read by parseDataset.
     */
    public KeyObjectSelection(DicomObject header) {
        super();
        // Only the dataset is stored. instanceUid stays empty until parseDataset runs, so until
        // then equals treats all such documents as one.
        this.dataset = header;
    }

    /**
     * Sets the series instance uid of this document.
     */
    public void setSeriesInstanceUid(String seriesInstanceUid) {
        this.seriesInstanceUid = seriesInstanceUid;
    }

    /**
     * Sets the series number of this document.
     */
    public void setSeriesNumber(String seriesNumber) {
        this.seriesNumber = seriesNumber;
    }

    /**
     * Sets the series description of this document.
     */
    public void setSeriesDescription(String seriesDescription) {
        this.seriesDescription = seriesDescription;
    }

    /**
     * Sets the instance number of this document.
     */
    public void setInstanceNumber(String imageNumber) {
        this.instanceNumber =imageNumber;
    }

    /**
     * Sets the title code to be used for this
     * particular key object instance.
     */
    public void setTitleCode(int titleCode) {
        // toDataset can only write title codes that titleCodeFor lists.
        this.titleCode = titleCode;
    }

    /**
     *
     * Specifies the modifier code to use for this
     * particular key object instance.
     */
    public void setModifierCode(int modifierCode) {
        // Zero turns the modifier off. A nonzero value is expected to be one that modifierItemFor
        // lists.
        this.modifierCode = modifierCode;
    }

    /**
     * Returns the referenced UID copied by copyHeader, not the study instance UID;
     * getStudyInstanceUid gives that.
     */
    public String getStudyUid() {
        return studyUid;
    }

    /**
     * Returns the referenced path copied by copyHeader, not the series instance UID.
     */
    public String getSeriesUid() {
        return seriesUid;
    }

    public String getStudyDate() {
        return studyDate;
    }

    public String getStudyTime() {
        return studyTime;
    }

    public String getStudyDescription() {
        return studyDescription;
    }

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public String getModality() {
        return modality;
    }

    public String getInstitutionName() {
        return institutionName;
    }

    public String getReferringPhysician() {
        return referringPhysician;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getPatientId() {
        return patientId;
    }

    public String getPatientIdIssuer() {
        return patientIdIssuer;
    }

    public String getPatientBirthDate() {
        return patientBirthDate;
    }

    public String getPatientSex() {
        return patientSex;
    }

    /**
     * The registry's removeStudy matches on this value. It is empty for a document that has had
     * neither parseDataset nor copyHeader.
     */
    public String getStudyInstanceUid() {
        return studyInstanceUid;
    }

    public String getSeriesInstanceUid() {
        return this.seriesInstanceUid;
    }

    public String getStudyId() {
        return studyId;
    }

    public String getSeriesNumber() {
        return this.seriesNumber;
    }

    public String getSeriesDescription() {
        return this.seriesDescription;
    }

    public String getInstanceUid() {
        return instanceUid;
    }

    public String getSopClassUid() {
        return this.sopClassUid;
    }

    public String getInstanceNumber() {
        return this.instanceNumber;
    }

    public int getTitleCode() {
        return this.titleCode;
    }

    public int getModifierCode() {
        return this.modifierCode;
    }


    /**
     * Wraps the image in a content item through ImageContentItem.fromContext and files it with
     * addReference.
     */
    public void addInstance(DicomImage imageObj) {
        this.addReference(ImageContentItem.fromContext(imageObj));
    }


    /**
     * Appends the item to contentItems, then walks the evidence tree level by level (study,
     * series, instance), creating each missing level. Referencing two frames of one image
     * therefore yields two content items but one instance entry.
     */
    public void addReference(ImageContentItem image) {
        // The item is appended unconditionally, so adding the same image twice gives two content
        // items.
        this.contentItems.addElement(image);
        StudyReference study = null;
        ReferencedSeries series = null;
        ReferencedInstance instance = null;

        // Find the appropriate study container, if possible
        StudyReference tempStudy;
        // Linear search by study UID with an exact, case-sensitive match; the first match wins.
        for (int i =0; i< this.studies.size(); i++) {
            tempStudy = (StudyReference) this.studies.elementAt(i);
            if (tempStudy.getStudyUid().equals(image.getRefStudyInstUID())) {
                study = tempStudy;
                break;
            }
        }
        // A new study takes its UID from the item and is appended to studies.
        if (study == null) {
            study = new StudyReference();
            study.setStudyUid(image.getRefStudyInstUID());
            this.studies.addElement(study);
        }

        // Find or create the appropriate series
        ReferencedSeries tempSeries;
        // Searches the study's own series vector, obtained through getSeries, by series UID.
        for (int i = 0; i< study.getSeries().size(); i++) {
            tempSeries = (ReferencedSeries) study.getSeries().elementAt(i);
            if (tempSeries.getSeriesUid().equals(image.getRefSeriesInstUID())) {
                series = tempSeries;
                break;
            }
        }
        if (series == null) {
            // A new series is created with image lists turned off and stored through
            // getOrAddSeries.
            series = new ReferencedSeries(null);
            series.setUseImageList(false);
            series.setSeriesUid(image.getRefSeriesInstUID());
            study.getOrAddSeries(series);
        }

        // Find or create the appropriate instance
        ReferencedInstance tempInstance;
        for (int i =0; i< series.getReferencedFrames().size(); i++) {
            tempInstance = (ReferencedInstance) series.getReferencedFrames().elementAt(i);
            // Instances match on SOP instance UID only. The SOP class is taken from the item that
            // first creates the entry.
            if (tempInstance.getReferencedInstanceUid().equals(image.getRefSOPInstUID())) {
                instance = tempInstance;
                break;
            }
        }
        if (instance == null) {
            instance = new ReferencedInstance();
            instance.setReferencedClassUid(image.getRefSOPClassUID());
            instance.setReferencedInstanceUid(image.getRefSOPInstUID());
            series.addOrMergeFrame(instance);
        }
    }

    /**
     * Returns true when any IMAGE content item names the image's SOP instance UID and also
     * references its frame. Returns false when there are no content items.
     */
    public boolean referencesImage(DicomImage imageObj) {
        String sopInstanceUid = imageObj.getDataset().getSopInstanceUidCached();
        ContentItem contentItem = null;
        for (int i=0; i<contentItems.size(); i++) {
            contentItem = (ContentItem) contentItems.elementAt(i);
            // The value type is compared ignoring case. Only items passing this test are cast to
            // ImageContentItem.
            if (contentItem.getValueType().equalsIgnoreCase("IMAGE")) {
                if (((ImageContentItem) contentItem).getRefSOPInstUID().equals(sopInstanceUid)) {
                    // getIndex is zero-based while frame numbers start at one, so index 0 checks
                    // frame 1.
                    if (((ImageContentItem) contentItem).isFrameReferenced(imageObj.getIndex() + 1)) {
                        return true;
                    }
                }
            }
        }
        return false;
    } 

    /**
     * Copies values from the backing dataset into the fields, then builds the evidence tree and
     * content items. The fields keep their constructor defaults when there is no dataset.
     */
    public void parseDataset() {
        if (this.dataset == null) return;

        ContentItem contentItem = null;
        SequenceItem item = null;

        // Get dataset values
        this.instanceUid = this.dataset.getSopInstanceUidCached();
        this.sopClassUid = this.dataset.getSopClassUidCached();
        this.characterSet = this.dataset.getCharsetCached();
        
        this.patientName = this.dataset.getPatientNameCached();
        this.patientId = this.dataset.getPatientIdCached();
        this.patientIdIssuer = this.dataset.getIssuerOfPatientIdCached();
        this.patientBirthDate = this.dataset.getPatientBirthCached();
        this.patientSex = this.dataset.getPatientSexCached();

        this.studyInstanceUid = this.dataset.getStudyUidCached();
        this.studyDate = this.dataset.getStudyDateCached();
        this.studyTime = this.dataset.getStudyTimeCached();
        this.institutionName = this.dataset.getInstitutionNameRaw();
        this.referringPhysician = this.dataset.getReferringPhysicianCached();
        this.studyId = this.dataset.getStudyIdCached();

        this.accessionNumber = this.dataset.getAccessionNumberCached();
        this.studyDescription = this.dataset.getStudyDescriptionCached();
        this.modality = this.dataset.getModalityCached();

        this.seriesInstanceUid = this.dataset.getSeriesUidCached();
        this.seriesNumber = this.dataset.getSeriesNumberCached();
        this.seriesDescription = this.dataset.getSeriesDescriptionCached();
        this.manufacturer = this.dataset.getManufacturerRaw();
        this.instanceNumber = this.dataset.getInstanceNumberText();

        DicomElement element;
        // Content date and time keep their earlier values when the dataset lacks them, which
        // compareTo then sees as empty strings.
        element = this.dataset.getElement("0008,0023");
        if (element != null) {
            this.contentDate = element.getValue();
        }
        element = this.dataset.getElement("0008,0033");
        if (element != null) {
            this.contentTime = element.getValue();
        }
        SequenceElement sequence =
            (SequenceElement) this.dataset.getElement("0040,A375");
        // Each evidence sequence item becomes one StudyReference. Entries are appended to studies,
        // so calling this method again adds them a second time.
        if (sequence != null) {
            Vector items = sequence.getItems();
            SequenceItem sitem;
            for (int i=0; i<items.size(); i++) {
                sitem = (SequenceItem) items.elementAt(i);
                StudyReference study = new StudyReference();
                study.readFrom(sitem);
                this.studies.addElement(study);
            }
        }

        element = this.dataset.getElement("0040,A040"); // Value type
        if (element != null) {
            this.valueType = element.getValue();
        }
        sequence = (SequenceElement) this.dataset.getElement("0040,A043"); // Concept name
        if (sequence != null) {
            Vector items = sequence.getItems();
            // Only the first concept name item is used.
            if (items.size() > 0) {
                item = (SequenceItem) items.elementAt(0);
                this.conceptNameCode = new ConceptCode();
                // The whole concept is kept in conceptNameCode, while its code value is parsed
                // into titleCode below.
                this.conceptNameCode.load(item);

                try {
                    // A code value of "113001" gives 113001. Any failure while parsing the code
                    // leaves the title code at 0.
                    this.titleCode = Integer.parseInt(conceptNameCode.getCodeValue());
                } catch (Exception e) {
                    this.titleCode = 0;
                }
            }
        }
        element = this.dataset.getElement("0040,A032"); // Observation date time
        if (element != null) {
            this.observationDateTime = element.getValue();
        }
        
        sequence = (SequenceElement) this.dataset.getElement("0040,A730"); // Content sequence
        if (sequence != null) {
            Vector items = sequence.getItems();
            for (int i=0; i<items.size(); i++) {
                item = (SequenceItem) items.elementAt(i);
                // createItem chooses the content item type, and load then fills it from the
                // sequence item.
                contentItem = ContentItem.createItem(this.dataset, item);
                contentItem.load(dataset, item);

                if(contentItem.getConceptNameItem() != null) {
                    // Concept name 113011 marks the title modifier item. Its concept code becomes
                    // modifierCode, and any failure while parsing or casting leaves 0.
                    if (contentItem.getConceptNameItem().getCodeValue().equals("113011")) {
                        try {
                            this.modifierCode = Integer.parseInt(((CodeItem) contentItem).getConceptCode().getCodeValue());
                        } catch (Exception e) {
                            this.modifierCode = 0;
                        }
                    }
                }
                // The modifier item is kept here too. toDataset skips it and writes the modifier
                // from modifierCode instead.
                contentItems.addElement(contentItem);
            }
        }
    }

    /**
     * Forms a dataset from the KeyObjectSelection document.  Because this
     * method requires a transfer syntax to be specified, any transfer syntax
     * that was read from a DicomHeader will not be considered.
     */
    public DicomObject toDataset(int transferSyntaxCode) {
        // A new dataset is built on each call, from the fields alone.
        DicomObject dataset = new DicomObject();
        // The same code picks the transfer syntax and is passed as the byte order for each element
        // outside group 0002.
        dataset.setTransferSyntaxCode(transferSyntaxCode);
        // Carries over the referenced UID and path that copyHeader took from a source dataset.
        dataset.setReferencedValue(this.studyUid);
        dataset.setReferencedPath(this.seriesUid);

        // File meta elements are always written with byte order code 1
        int metaByteOrder = 1;

        // Group length
        long groupLength = 0;
        // The group length element goes in first with no value. Its value is filled in once the
        // lengths of the later group 0002 elements are known, and its own length is not counted.
        UnsignedLongElement groupLengthElement = new UnsignedLongElement();
        groupLengthElement.setTag("0002,0000");
        groupLengthElement.setByteOrder(metaByteOrder);
        dataset.insertElementSorted(groupLengthElement);

        // File meta information version
        byte[] metaInfoVersion = new byte[] {0, 1};
        OtherByteElement metaInfoVersionElement = new OtherByteElement();
        metaInfoVersionElement.setTag("0002,0001");
        metaInfoVersionElement.setValue(metaInfoVersion, false);
        metaInfoVersionElement.setByteOrder(metaByteOrder);
        dataset.insertElementSorted(metaInfoVersionElement);

        // groupLength sums getTotalLength over the six meta elements that follow: version, class
        // UID, instance UID, transfer syntax UID, implementation class UID and version name.
        groupLength += metaInfoVersionElement.getTotalLength();

        // Media storage SOP Class UID
        UidElement classElement = new UidElement();
        classElement.setTag("0002,0002");
        classElement.setValueString(this.sopClassUid);
        classElement.setByteOrder(metaByteOrder);
        dataset.insertElementSorted(classElement);

        groupLength += classElement.getTotalLength();

        // Media storage SOP Instance UID
        UidElement instanceElement = new UidElement();
        instanceElement.setTag("0002,0003");
        instanceElement.setValueString(this.instanceUid);
        instanceElement.setByteOrder(metaByteOrder);
        dataset.insertElementSorted(instanceElement);

        groupLength += instanceElement.getTotalLength();

        // Transfer syntax UID
        UidElement tsElement = new UidElement();
        tsElement.setTag("0002,0010");
        // The transfer syntax UID is derived from the same code that sets the dataset's syntax.
        tsElement.setValueString(TransferSyntax.uidFromCode(transferSyntaxCode));
        tsElement.setByteOrder(metaByteOrder);
        dataset.insertElementSorted(tsElement);

        groupLength += tsElement.getTotalLength();
            
        //Implementation class UID
        UidElement icElement = new UidElement();
        icElement.setTag("0002,0012");
        // Implementation class UID and version name come from the shared ImplementationIdentity
        // instance.
        icElement.setValueString(ImplementationIdentity.getInstance().getImplementationClassUid());
        icElement.setByteOrder(metaByteOrder);
        dataset.insertElementSorted(icElement);

        groupLength += icElement.getTotalLength();

        //Implementation version
        ShortStringElement ifElement = new ShortStringElement();
        ifElement.setTag("0002,0013");
        ifElement.setValueString(ImplementationIdentity.getInstance().getImplementationVersionName());
        ifElement.setByteOrder(metaByteOrder);

        dataset.insertElementSorted(ifElement);
        groupLength += ifElement.getTotalLength();

        // Set the group length element value now that it is known
        long[] gl = new long[1];
        gl[0] = groupLength;
        // This is set only after all six meta elements have been added, so the total is complete.
        groupLengthElement.setValues(gl);

        // Specific character set
        CodeStringValue scElement = new CodeStringValue();;
        scElement.setTag("0008,0005");
        scElement.setValueString(this.characterSet);
        // Elements outside the meta group get the transfer syntax code as their byte order, unlike
        // the meta group, which uses 1.
        scElement.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(scElement);

        // Format the date and time
        Calendar calendar = GregorianCalendar.getInstance();
        String date = "";
        // Builds an eight-digit year-month-day string with zero padding. Calendar.MONTH is
        // zero-based, so one is added: January, index 0, becomes "01".
        date += FormatUtil.formatDecimal(calendar.get(Calendar.YEAR), 4);
        date += FormatUtil.formatDecimal(calendar.get(Calendar.MONTH) + 1, 2);
        date += FormatUtil.formatDecimal(calendar.get(Calendar.DAY_OF_MONTH), 2);
        String time = "";
        // Hour on the 24-hour clock, minute and second, each padded to two digits, so 9:05:07 in
        // the morning gives "090507".
        time += FormatUtil.formatDecimal(calendar.get(Calendar.HOUR_OF_DAY), 2);
        time += FormatUtil.formatDecimal(calendar.get(Calendar.MINUTE), 2);
        time += FormatUtil.formatDecimal(calendar.get(Calendar.SECOND), 2);

        // Instance creation date
        DateValue dateElement = new DateValue();
        dateElement.setTag("0008,0012");
        // This date and the time below are reused for content date and time, so all four reflect
        // the moment of writing.
        dateElement.setValueString(date);
        dateElement.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(dateElement);

        // Instance creation time
        TimeElement timeElement = new TimeElement();
        timeElement.setTag("0008,0013");
        timeElement.setValueString(time);
        timeElement.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(timeElement);

        // SOP Class UID
        classElement = new UidElement();
        classElement.setTag("0008,0016");
        // The SOP class and instance UIDs appear both in the meta group and in the main dataset.
        classElement.setValueString(this.sopClassUid);
        classElement.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(classElement);

        // SOP Instance UID
        instanceElement = new UidElement();
        instanceElement.setTag("0008,0018");
        instanceElement.setValueString(this.instanceUid);
        instanceElement.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(instanceElement);

        // Patient name
        PersonNameValue nameElement = new PersonNameValue();
        nameElement.setTag("0010,0010");
        // Text elements get the document's character set. UID, date, time and code string elements
        // are written without it.
        nameElement.setSpecificCharset(this.characterSet);
        nameElement.setValueString(this.patientName);
        nameElement.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(nameElement);

        // Patient ID
        LongStringValue idElement = new LongStringValue();
        idElement.setTag("0010,0020");
        idElement.setSpecificCharset(this.characterSet);
        idElement.setValueString(this.patientId);
        idElement.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(idElement);

        // Patient id issuer
        if (this.patientIdIssuer != null && this.patientIdIssuer.length() > 0) {
            LongStringValue issuerElement = new LongStringValue();
            issuerElement.setTag("0010,0021");
            issuerElement.setSpecificCharset(this.characterSet);
            issuerElement.setValueString(this.patientIdIssuer);
            issuerElement.setByteOrder(transferSyntaxCode);
            dataset.insertElementSorted(issuerElement);
        } 

        // Patient birthdate
        DateValue birthElement = new DateValue();
        birthElement.setTag("0010,0030");
        birthElement.setValueString(this.patientBirthDate);
        birthElement.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(birthElement);

        // Patient sex
        CodeStringValue sexElement = new CodeStringValue();
        sexElement.setTag("0010,0040");
        sexElement.setValueString(this.patientSex);
        sexElement.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(sexElement);

        // Study uid
        UidElement uidElement = new UidElement();
        uidElement.setTag("0020,000D");
        uidElement.setValueString(this.studyInstanceUid);
        uidElement.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(uidElement);

        // Study id
        ShortStringElement idShortElement = new ShortStringElement();
        idShortElement.setTag("0020,0010");
        idShortElement.setSpecificCharset(this.characterSet);
        idShortElement.setValueString(this.studyId);
        idShortElement.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(idShortElement);

        // Study date
        dateElement = new DateValue();
        dateElement.setTag("0008,0020");
        dateElement.setValueString(this.studyDate);
        dateElement.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(dateElement);

        // Study time
        timeElement = new TimeElement();
        timeElement.setTag("0008,0030");
        timeElement.setValueString(this.studyTime);
        timeElement.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(timeElement);
        
        // Accession number
        ShortStringElement shortElement = new ShortStringElement();
        shortElement.setTag("0008,0050");
        shortElement.setSpecificCharset(this.characterSet);
        shortElement.setByteOrder(transferSyntaxCode);
        shortElement.setValueString(this.accessionNumber);
        dataset.insertElementSorted(shortElement);

        // Institution name
        LongStringValue longElement = new LongStringValue();
        longElement.setTag("0008,0080");
        longElement.setSpecificCharset(this.characterSet);
        longElement.setValueString(this.institutionName);
        longElement.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(longElement);

        // Referring physician name
        PersonNameValue nameValue = new PersonNameValue();
        nameValue.setTag("0008,0090");
        nameValue.setSpecificCharset(this.characterSet);
        nameValue.setValueString(this.referringPhysician);
        nameValue.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(nameValue);

        // Study description
        longElement = new LongStringValue();
        longElement.setTag("0008,1030");
        longElement.setSpecificCharset(this.characterSet);
        longElement.setValueString(this.studyDescription);
        longElement.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(longElement);

        // Modality
        CodeStringValue codeElement = new CodeStringValue();
        codeElement.setTag("0008,0060");
        codeElement.setByteOrder(transferSyntaxCode);
        codeElement.setValueString(this.modality);
        dataset.insertElementSorted(codeElement);
        
        // Series description
        longElement = new LongStringValue();
        longElement.setTag("0008,103E");
        longElement.setSpecificCharset(this.characterSet);
        longElement.setValueString(this.seriesDescription);
        longElement.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(longElement);
        
        // Series uid
        uidElement = new UidElement();
        uidElement.setTag("0020,000E");
        uidElement.setValueString(this.seriesInstanceUid);
        uidElement.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(uidElement);

        // Series number
        IntegerStringValue isValue = new IntegerStringValue();
        isValue.setTag("0020,0011");
        isValue.setValueString(this.seriesNumber + "");
        isValue.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(isValue);
        
        // Referenced performed procedure step sequence (left empty)
        SequenceElement psequence = new SequenceElement();
        psequence.setTag("0008,1111");
        psequence.setByteOrder(transferSyntaxCode);
        // The sequence is inserted with no items.
        dataset.insertElementSorted(psequence);
        
        // Manufacturer
        longElement = new LongStringValue();
        longElement.setTag("0008,0070");
        longElement.setSpecificCharset(this.characterSet);
        longElement.setValueString(this.manufacturer);
        longElement.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(longElement);

        // Instance number
        isValue = new IntegerStringValue();
        isValue.setTag("0020,0013");
        isValue.setValueString(this.instanceNumber + "");
        isValue.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(isValue);

        // Content date
        dateElement = new DateValue();
        dateElement.setTag("0008,0023");
        // These are the clock values computed above, not the parsed contentDate and contentTime
        // fields.
        dateElement.setValueString(date);
        dateElement.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(dateElement);

        // Content time
        timeElement = new TimeElement();
        timeElement.setTag("0008,0033");
        timeElement.setValueString(time);
        timeElement.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(timeElement);

        // Evidence sequence
        SequenceElement sesequence = new SequenceElement();
        sesequence.setTag("0040,A375");
        sesequence.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(sesequence);

        StudyReference study;
        SequenceItem item;

        // One evidence item per study entry, skipping null entries. Each study writes its own
        // series and instances into its item.
        for (int i=0; i< this.studies.size(); i++) {
            study = (StudyReference) this.studies.elementAt(i);
            if (study != null) {
                item = new SequenceItem(dataset);
                study.writeTo(item, transferSyntaxCode, dataset);
                sesequence.addItem(item);
            }
        }

        // Value Type Code String
        codeElement = new CodeStringValue();
        codeElement.setTag("0040,A040");
        codeElement.setValueString(this.valueType);
        codeElement.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(codeElement);

        // Concept name code sequence
        SequenceElement cnsequence = new SequenceElement();
        cnsequence.setTag("0040,A043");
        cnsequence.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(cnsequence);
        // The concept name sequence holds exactly one item, which is given the transfer syntax
        // code before the concept is stored into it.
        SequenceItem cnItem = new SequenceItem(dataset);
        cnItem.setSyntax(transferSyntaxCode);
        cnsequence.addItem(cnItem);
        // The title code needs to be one that titleCodeFor lists, because its result is used here
        // without a null check.
        titleCodeFor(this.titleCode).store(cnItem, transferSyntaxCode, this.characterSet);

        // Continuity of content
        codeElement = new CodeStringValue();
        codeElement.setTag("0040,A050");
        codeElement.setValueString("SEPARATE");
        codeElement.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(codeElement);
        
        // Content template sequence
        SequenceElement csequence = new SequenceElement();
        csequence.setTag("0040,A504");
        csequence.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(csequence);
        // The template item's identifier and mapping resource are fixed literals, not taken from
        // the document.
        SequenceItem templateItem = new SequenceItem(dataset);
        csequence.addItem(templateItem);
        codeElement = new CodeStringValue();
        codeElement.setTag("0008,0105");
        codeElement.setValueString("DCMR");
        codeElement.setByteOrder(transferSyntaxCode);
        templateItem.addElement(codeElement);
        codeElement = new CodeStringValue();
        codeElement.setTag("0040,DB00");
        codeElement.setValueString("2010");
        codeElement.setByteOrder(transferSyntaxCode);
        templateItem.addElement(codeElement);

        // Content sequence
        SequenceElement contentSequence = new SequenceElement();
        contentSequence.setTag("0040,A730");
        contentSequence.setByteOrder(transferSyntaxCode);
        dataset.insertElementSorted(contentSequence);

        SequenceItem contentSequenceItem;
        ContentItem contentItem;

        // Add modifier
        if (this.modifierCode != 0) {
             contentItem = modifierItemFor(this.modifierCode);
             contentSequenceItem = new SequenceItem(dataset);
             contentItem.store(contentSequenceItem, transferSyntaxCode, dataset, this.characterSet);
             contentSequence.addItem(contentSequenceItem);
        }

        // Stored modifier items are skipped; the modifier is written above
        for (int i=0; i<contentItems.size(); i++) {
            contentItem = (ContentItem) this.contentItems.elementAt(i);
            // Items whose concept name is 113011 are the modifier as read by parseDataset.
            // Skipping them keeps a loaded modifier from being written twice.
            if (contentItem.getConceptNameItem() == null
                    || !contentItem.getConceptNameItem().getCodeValue().equals("113011")) {
                contentSequenceItem = new SequenceItem(dataset);
                contentItem.store(contentSequenceItem, transferSyntaxCode, dataset, this.characterSet);
                contentSequence.addItem(contentSequenceItem);
            }
        }

        return dataset;
    }

    /**
     * Copies the patient and study header values from the specified dataset.
     */
    public void copyHeader(DicomObject dataset) {
        // The referenced UID and path go to studyUid and seriesUid, which toDataset writes back
        // through setReferencedValue and setReferencedPath.
        this.studyUid = dataset.getReferencedUid();
        this.seriesUid = dataset.getReferencedPath();

        // Series fields, modality, instance UID and number, and content date and time are left as
        // they are, so the document keeps its own series and instance identity.
        this.characterSet = dataset.getCharsetCached();

        this.studyDate = dataset.getStudyDateCached();
        this.studyTime = dataset.getStudyTimeCached();
        this.accessionNumber = dataset.getAccessionNumberCached();
        this.studyDescription = dataset.getStudyDescriptionCached();
        this.manufacturer = dataset.getManufacturerRaw();
        this.institutionName = dataset.getInstitutionNameRaw();
        this.referringPhysician = dataset.getReferringPhysicianCached();

        this.patientName = dataset.getPatientNameCached();
        this.patientId = dataset.getPatientIdCached();
        this.patientIdIssuer = dataset.getIssuerOfPatientIdCached();
        this.patientBirthDate = dataset.getPatientBirthCached();
        this.patientSex = dataset.getPatientSexCached();
        this.studyInstanceUid = dataset.getStudyUidCached();
        this.studyId = dataset.getStudyIdCached();
    }

    /**
     * Maps a title code to a DCM concept code with its meaning. Any code not listed, such as 0 or
     * the modifier code 113011, gives null.
     */
    public static ConceptCode titleCodeFor(int titleCode) {
        ConceptCode code = new ConceptCode();

        // Each case sets the same coding scheme and uses the numeric code, as text, for the code
        // value.
        switch (titleCode) {
            case 113000:
                code.setCodingScheme("DCM");
                code.setCodeValue("113000");
                code.setMeaning("Of Interest");
                break;
            case 113001:
                code.setCodingScheme("DCM");
                code.setCodeValue("113001");
                code.setMeaning("Rejected for Quality Reasons");
                break;
            case 113002:
                code.setCodingScheme("DCM");
                code.setCodeValue("113002");
                code.setMeaning("For Referring Provider");
                break;
            case 113003:
                code.setCodingScheme("DCM");
                code.setCodeValue("113003");
                code.setMeaning("For Surgery");
                break;
            case 113004:
                code.setCodingScheme("DCM");
                code.setCodeValue("113004");
                code.setMeaning("For Teaching");
                break;
            case 113005:
                code.setCodingScheme("DCM");
                code.setCodeValue("113005");
                code.setMeaning("For Conference");
                break;
            case 113006:
                code.setCodingScheme("DCM");
                code.setCodeValue("113006");
                code.setMeaning("For Therapy");
                break;
            case 113007:
                code.setCodingScheme("DCM");
                code.setCodeValue("113007");
                code.setMeaning("For Patient");
                break;
            case 113008:
                code.setCodingScheme("DCM");
                code.setCodeValue("113008");
                code.setMeaning("For Peer Review");
                break;
            case 113009:
                code.setCodingScheme("DCM");
                code.setCodeValue("113009");
                code.setMeaning("For Research");
                break;
            case 113010:
                code.setCodingScheme("DCM");
                code.setCodeValue("113010");
                code.setMeaning("Quality Issue");
                break;
            case 113013:
                code.setCodingScheme("DCM");
                code.setCodeValue("113013");
                code.setMeaning("Best In Set");
                break;
            case 113018:
                code.setCodingScheme("DCM");
                code.setCodeValue("113018");
                code.setMeaning("For Printing");
                break;
            case 113020:
                code.setCodingScheme("DCM");
                code.setCodeValue("113020");
                code.setMeaning("For Report Attachment");
                break;
            case 113030:
                code.setCodingScheme("DCM");
                code.setCodeValue("113030");
                code.setMeaning("Manifest");
                break;
            case 113031:
                code.setCodingScheme("DCM");
                code.setCodeValue("113031");
                code.setMeaning("Signed Manifest");
                break;
            case 113032:
                code.setCodingScheme("DCM");
                code.setCodeValue("113032");
                code.setMeaning("Complete Study Content");
                break;
            case 113033:
                code.setCodingScheme("DCM");
                code.setCodeValue("113033");
                code.setMeaning("Signed Complete Study Content");
                break;
            case 113034:
                code.setCodingScheme("DCM");
                code.setCodeValue("113034");
                code.setMeaning("Complete Acquisition Content");
                break;
            case 113035:
                code.setCodingScheme("DCM");
                code.setCodeValue("113035");
                code.setMeaning("Signed Complete Acquisition Content");
                break;
            default:
                code = null;
        }
        return code;
    }

    /**
     * Builds the title modifier content item: a CODE item related by HAS CONCEPT MOD, with concept
     * name 113011 and the modifier as its concept code. Codes other than 113014 through 113017
     * give null.
     */
    public static ContentItem modifierItemFor(int modifierCode) {
        CodeItem code = new CodeItem();
        code.setValueType("CODE");
        code.setRelationshipType("HAS CONCEPT MOD");
        code.setConceptNameItem(new ConceptCode());
        code.conceptNameItem.setCodingScheme("DCM");
        code.conceptNameItem.setCodeValue("113011");
        code.conceptNameItem.setMeaning("Document Title Modifier");

        code.setConceptCode(new ConceptCode());
        code.conceptCode.setCodingScheme("DCM");
        // The code value is the decimal text of the modifier, so 113015 becomes "113015".
        code.conceptCode.setCodeValue("" + modifierCode);

        switch (modifierCode) {
            case 113014:
                code.conceptCode.setMeaning("Study");
                break;
            case 113015:
                code.conceptCode.setMeaning("Series");
                break;
            case 113016:
                code.conceptCode.setMeaning("Performed Procedure Step");
                break;
            case 113017:
                code.conceptCode.setMeaning("Stage-View");
                break;
            default:
                // The partly built item is dropped for unlisted codes.
                code = null;
        }
        return code;
    }

    /**
     * Two documents are equal when their instance UIDs match, whatever their content, and the
     * registry's contains check relies on this. Any argument that is not a KeyObjectSelection,
     * null included, gives false.
     */
    @Override
    public boolean equals(Object target) {
        if (!(target instanceof KeyObjectSelection)) {
            return false;
        } else {
            return getInstanceUid().equals(((KeyObjectSelection) target).getInstanceUid());
        }
    }

    /**
     * Compares content date, then content time, as plain strings, so the target must be a
     * KeyObjectSelection. For same-length padded values this follows time order: "120000" against
     * "093000" is positive because '1' follows '0'. An empty date sorts before any non-empty one.
     */
    public int compareTo(Object target) {
        int retval = 0;
        KeyObjectSelection key = (KeyObjectSelection) target;
        
        retval =  this.contentDate.compareTo(key.contentDate);
        if (retval == 0) {
            retval =  this.contentTime.compareTo(key.contentTime);
        }

        return retval;

    }
}
