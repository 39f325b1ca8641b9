/*
 * Holds the header values and content tree of one structured report read from a DicomObject, and
 * offers lookups and additions over that tree. load copies cached values through
 * copyFromAttributes and reads several elements and sequences by tag. It builds VerificationInfo
 * entries and a list of top-level ContentItem objects, each linked back to this report with its
 * zero-based position. The searches walk that list and hand deeper levels to the items themselves;
 * render passes the report to a ReportVisitor, and createItem wraps the dataset in a DicomImage
 * drawn by an SrDocImage shared through the dataset. Field defaults stand until load or a setter
 * replaces them.
 */
package app.viewer;

import java.util.ArrayList;
import java.util.Vector;

public class ReportItem {
    /**
     * Source of every value load reads; while it is null, load does nothing and createItem returns
     * null.
     */
    protected DicomObject dataset = null;
    
    protected String patientId = "";
    protected String patientName = "";
    protected String contentId = "";
    protected String referencedUid = "";
    protected String accessionNumber = "";
    protected String studyDate = "";
    protected String studyTime = "";
    protected String modality = "";
    protected String institution = "";
    protected String manufacturer = "";
    protected String instanceUid = "";
    protected String seriesUid = "";
    protected String seriesNumber = "";
    protected String instanceNumber = "";
    protected String charset = "";
    protected String protocolName = "";
    protected String protocolVersion = "";
    protected String softwareVersion = "";
    protected String sopClass = "SR";
    protected String timeZone = "";
    /**
     * Default used until load runs with a dataset; after that it holds the parsed value, or 0 when
     * parsing fails.
     */
    protected int maxSize = 30000000;
    protected String sourceName = "";
    protected String targetName = "";
    protected String contentTime = "";
    protected String contentDate = "";
    /**
     * Starts at 1, but load sets it to 0 rather than back to 1 when the text cannot be parsed.
     */
    protected int nestingLevel = 1;
    /**
     * The defaults for the completion flag, verification flag and structure mode survive load when
     * the dataset lacks the matching element.
     */
    protected String completionFlag = "PARTIAL";
    protected String verificationFlag = "UNVERIFIED";
    protected String verifyingObserver = "";
    protected String verifyingOrganization = "";
    /**
     * Holds VerificationInfo objects, one per item of the sequence read in load, in sequence
     * order.
     */
    protected Vector personItems = new Vector();
    protected String continuity = "";
    protected String structureMode = "SEPARATE";
    protected String mappingResource = "DCMR";
    protected String conceptLabel = "";
    /**
     * Stays null unless load finds a non-empty sequence for it or a caller sets it.
     */
    protected ConceptCode conceptCode = null;
    protected String contentTemplate = "";
    /**
     * Top-level ContentItem objects only; deeper items are reached through each item's children.
     */
    protected Vector contentItems = new Vector();
    
    /**
     * Leaves dataset null, so load returns at once until setDataset supplies one.
     */
    public ReportItem() {
    
    }
    
    public ReportItem(DicomObject obj) {
        dataset = obj;
    }
    
    public DicomObject getDataset() {
        return dataset;
    }
    
    /**
     * Replaces only the reference; values already loaded stay until load is called again.
     */
    public void setDataset(DicomObject obj) {
        dataset = obj;
    }
    
    /**
     * Two reports are equal when their contentId strings match, and load fills contentId from the
     * SOP instance UID; a null or non-ReportItem argument fails the instanceof test and gives
     * false.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ReportItem)) return false;
        
        ReportItem item = (ReportItem)obj;
        
        return getContentId().equals(item.getContentId());
    }
    
    /**
     * Copies sixteen cached values into the header fields, pairing each field with the getter
     * written beside it rather than with a getter of matching name. For example patientId takes
     * getReferencedUid and instanceUid takes getStudyUidCached, the value addStudyUid later writes
     * out, so trace by the code.
     */
    public void copyFromAttributes(DicomObject obj) {
        patientId = obj.getReferencedUid();
        patientName = obj.getReferencedPath();
        accessionNumber = obj.getCharsetCached();
        studyDate = obj.getPatientNameCached();
        studyTime = obj.getPatientIdCached();
        modality = obj.getIssuerOfPatientIdCached();
        institution = obj.getPatientBirthCached();
        manufacturer = obj.getPatientSexCached();
        instanceUid = obj.getStudyUidCached();
        seriesUid = obj.getStudyDateCached();
        seriesNumber = obj.getStudyTimeCached();
        instanceNumber = obj.getStudyDescriptionCached();
        protocolName = obj.getReferringPhysicianCached();
        protocolVersion = obj.getStudyIdCached();
        softwareVersion = obj.getAccessionNumberCached();
        charset = obj.getInstitutionNameRaw();
    }
    
    public void load() {
        // Verify if we have a dataset reference
        if (dataset == null) return;
        
        DicomElement elem = null;

        // Header fields are filled first, and the lines below then set the remaining values.
        copyFromAttributes(dataset);
        
        contentId = dataset.getSopInstanceUidCached();
        referencedUid = dataset.getSopClassUidCached();
        contentDate = dataset.getManufacturerRaw();
        // Overwrites the "SR" default with whatever the dataset returns, even an empty value.
        sopClass = dataset.getModalityCached();
        timeZone = dataset.getSeriesUidCached();
        // A missing or non-numeric value makes parseInt throw, and the catch sets maxSize to 0;
        // "512" would give 512.
        String value = dataset.getSeriesNumberCached();
        try { 
            maxSize = Integer.parseInt(value); 
        } catch (Exception e) { 
            setMaxSize(0); 
        }
        sourceName = dataset.getSeriesDescriptionCached();
        targetName = dataset.getSeriesDateSimple();
        contentTime = dataset.getSeriesTimeSimple2();
        
        // Same parsing rule as above: "3" gives 3, while any parse failure gives 0.
        value = dataset.getInstanceNumberText();
        try { 
            setNestingLevel(Integer.parseInt(value)); 
        } catch (Exception e) { 
            setNestingLevel(0); 
        }
        
        // For each single-valued element, a present element replaces the current field value and
        // an absent one leaves it as it was.
        elem = dataset.getElement("0040,A491");
        if (elem != null) setCompletionFlag(elem.getValue());
        elem = dataset.getElement("0040,A493");
        if (elem != null) setVerificationFlag(elem.getValue());
        elem = dataset.getElement("0008,0023");
        if (elem != null) setVerifyingObserver(elem.getValue());
        elem = dataset.getElement("0008,0033");
        if (elem != null) setVerifyingOrganization(elem.getValue());
        // The element is cast to SequenceElement, so it must be a sequence. Each item becomes a
        // VerificationInfo appended to personItems, and nothing clears the vector first, so a
        // second load adds to the entries already there.
        elem = dataset.getElement("0040,A073");
        if (elem != null) {
            SequenceElement sq = (SequenceElement)elem;
            Vector seqItems = sq.getItems();
            SequenceItem childItem = null;
            for (int i = 0; i < seqItems.size(); i++) {
                childItem = (SequenceItem)seqItems.elementAt(i);
                VerificationInfo info = new VerificationInfo();
                info.load(childItem);
                personItems.addElement(info);
            }
        }
        elem = dataset.getElement("0040,A040");
        if (elem != null) setContinuity(elem.getValue());
        elem = dataset.getElement("0040,A050");
        if (elem != null) setStructureMode(elem.getValue());
        // Only the first sequence item is used; an empty sequence leaves conceptCode unchanged.
        elem = dataset.getElement("0040,A043");
        if (elem != null) {
            SequenceElement sq = (SequenceElement)elem;
            Vector seqItems = sq.getItems();
            SequenceItem childItem = null;
            if (seqItems.size() > 0) {
                childItem = (SequenceItem)seqItems.elementAt(0);
                setConceptCode(new ConceptCode());
                conceptCode.load(childItem);
            }
        }
        elem = dataset.getElement("0040,A032");
        if (elem != null) setContentTemplate(elem.getValue());

        // ContentItem.createItem picks the item class from the dataset and sequence item. Parent
        // and path are set before item.load runs, and the path is the zero-based index as text, so
        // the third item gets "2". Items are appended to any already held.
        elem = dataset.getElement("0040,A730");
        if (elem != null) {
            SequenceElement sq = (SequenceElement)elem;
            Vector seqItems = sq.getItems();
            SequenceItem childItem = null;
            for (int i = 0; i < seqItems.size(); i++) {
                childItem = (SequenceItem)seqItems.elementAt(i);
                ContentItem item = ContentItem.createItem(dataset, childItem);
                item.setParentSR(this);
                item.setPathInParentSR(""+i);
                item.load(dataset, childItem);
                contentItems.addElement(item);
            }
        }
    }
    
    /**
     * A null visitor yields an empty string; otherwise the result is whatever the visitor appends
     * to the buffer.
     */
    public String render(ReportVisitor visitor, Object data) {
        StringBuffer buffer = new StringBuffer();
        if (visitor != null) {
            visitor.visitReport(this, buffer, data);
        }
        return buffer.toString();
    }
    
    public String getPatientId() {
        return patientId;
    }
    
    public String getPatientName() {
        return patientName;
    }
    
    public String getContentId() {
        return contentId;
    }
    
    public String getReferencedUid() {
        return referencedUid;
    }
    
    public String getStudyDate() {
        return studyDate;
    }
    
    public String getStudyTime() {
        return studyTime;
    }

    public String getModality() {
        return modality;
    }
    
    public String getInstitution() {
        return institution;
    }
    
    public String getManufacturer() {
        return manufacturer;
    }
    
    public String getInstanceUid() {
        return instanceUid;
    }
    
    public String getSeriesUid() {
        return seriesUid;
    }

    public String getSeriesNumber() {
        return seriesNumber;
    }
    
    public String getInstanceNumber() {
        return instanceNumber;
    }
    
    public String getProtocolName() {
        return protocolName;
    }
    
    public String getProtocolVersion() {
        return protocolVersion;
    }
    
    public String getSoftwareVersion() {
        return softwareVersion;
    }
    
    public String getCharset() {
        return charset;
    }
    
    public String getSopClass() {
        return sopClass;
    }
    
    public String getTimeZone() {
        return timeZone;
    }
    
    public int getMaxSize() {
        return maxSize;
    }
    
    public String getSourceName() {
        return sourceName;
    }
    
    public String getTargetName() {
        return targetName;
    }
    
    public String getContentDate() {
        return contentDate;
    }
    
    public String getContentTime() {
        return contentTime;
    }

    public int getNestingLevel() {
        return nestingLevel;
    }
    
    public String getCompletionFlag() {
        return completionFlag;
    }
    
    public String getVerificationFlag() {
        return verificationFlag;
    }
    
    public String getVerifyingObserver() {
        return verifyingObserver;
    }
    
    public String getVerifyingOrganization() {
        return verifyingOrganization;
    }
    
    /**
     * Returns the live vector, so changes made by the caller change this report.
     */
    public Vector getPersonItems() {
        return personItems;
    }
    
    /**
     * Returns null when no VerificationInfo has been loaded or added.
     */
    public VerificationInfo getFirstPersonItem() {
        if (personItems != null && personItems.size() > 0) {
            return (VerificationInfo)personItems.elementAt(0);
        } else {
            return null;
        }
    }
    
    public ConceptCode getConceptCode() {
        return conceptCode;
    }
    
    /**
     * Returns the live vector, not a copy.
     */
    public Vector getContentItems() {
        return contentItems;
    }
    
    /**
     * An index at or past the end yields null; a negative index goes to Vector.get, which throws
     * ArrayIndexOutOfBoundsException.
     */
    public ContentItem getContentItem(int index) {
        if (index < contentItems.size()) {
            return (ContentItem)contentItems.get(index);
        } else {
            return null;
        }
    }
    
    public void setPatientId(String val) {
        patientId = val;
    }
    
    public void setPatientName(String val) {
        patientName = val;
    }
    
    public void setContentId(String val) {
        contentId = val;
    }
    
    public void setReferencedUid(String val) {
        referencedUid = val;
    }
    
    public void setAccessionNumber(String val) {
        accessionNumber = val;
    }
    
    public void setStudyDate(String val) {
        studyDate = val;
    }
    
    public void setStudyTime(String val) {
        studyTime = val;
    }
    
    public void setModality(String val) {
        modality = val;
    }
    
    public void setInstitution(String val) {
        institution = val;
    }
    
    public void setManufacturer(String val) {
        manufacturer = val;
    }
    
    public void setInstanceUid(String val) {
        instanceUid = val;
    }
    
    public void setSeriesUid(String val) {
        seriesUid = val;
    }
    
    public void setSeriesNumber(String val) {
        seriesNumber = val;
    }
    
    public void setInstanceNumber(String val) {
        instanceNumber = val;
    }
    
    public void setProtocolName(String val) {
        protocolName = val;
    }
    
    public void setProtocolVersion(String val) {
        protocolVersion = val;
    }
    
    public void setSoftwareVersion(String val) {
        softwareVersion = val;
    }
    
    public void setCharset(String val) {
        charset = val;
    }
    
    public void setTimeZone(String val) {
        timeZone = val;
    }
    
    public void setMaxSize(int val) {
        maxSize = val;
    }
    
    public void setSourceName(String val) {
        sourceName = val;
    }
    
    public void setTargetName(String val) {
        targetName = val;
    }
    
    public void setContentTime(String val) {
        contentTime = val;
    }
    
    public void setContentDate(String val) {
        contentDate = val;
    }
    
    public void setNestingLevel(int val) {
        nestingLevel = val;
    }
    
    public void setCompletionFlag(String val) {
        completionFlag = val;
    }
    
    public void setVerificationFlag(String val) {
        verificationFlag = val;
    }
    
    public void setVerifyingObserver(String val) {
        verifyingObserver = val;
    }
    
    public void setVerifyingOrganization(String val) {
        verifyingOrganization = val;
    }
    
    /**
     * Removes only the top-level items; the removed items keep their own parent reference and
     * path.
     */
    public void clearContentItems() {
        contentItems.removeAllElements();
    }
    
    public void addPersonItem(VerificationInfo val) {
        personItems.addElement(val);
    }
    
    public void clearPersonItems() {
        personItems.removeAllElements();
    }
    
    public void setContinuity(String val) {
        continuity = val;
    }
    
    public void setConceptCode(ConceptCode val) {
        conceptCode = val;
    }
    
    public void setContentTemplate(String val) {
        contentTemplate = val;
    }
    
    public void setStructureMode(String val) {
        structureMode = val;
    }
    
    /**
     * Searches top-level items only, returning the first whose concept name code value is
     * "121024". That item is cast to CodeItem, and null is returned when none matches.
     */
    public CodeItem findConceptItem() {
        for (int i = 0; i < contentItems.size(); i++) {
            ContentItem item = (ContentItem)contentItems.elementAt(i);
            ConceptCode code = item.getConceptNameItem();
            if (code != null && code.getCodeValue().equals("121024")) {
                return (CodeItem)item;
            }
        }
        return null;
    }
    
    /**
     * Gives the code value of the matched item's concept code, or "" when no item matches or the
     * item has no concept code.
     */
    public String getConceptValue() {
        String result = "";
        CodeItem codeItem = findConceptItem();
        if (codeItem != null) {
            ConceptCode code = codeItem.getConceptCode();
            if (code != null) {
                result = code.getCodeValue();
            }
        }
        return result;
    }

    /**
     * Adds items whose concept name matches both the code value and the coding scheme exactly,
     * case-sensitively. Results come in document order, each parent before its descendants,
     * because the recursive call runs after the item is checked. Items without a concept name are
     * skipped but still searched into.
     */
    public void collectMatching(ArrayList<ContentItem> results, String basedOnCode, String codingScheme, boolean recursive) {
        for (int i = 0; i < contentItems.size(); i++) {
            ContentItem item = (ContentItem)contentItems.elementAt(i);
            ConceptCode concept = item.getConceptNameItem();
            if (concept != null 
             && concept.getCodeValue().equals(basedOnCode)
             && concept.getCodingScheme().equals(codingScheme)) {
                results.add(item);
            }
            if (recursive && item.hasChildren()) {
                item.collectByConcept(results, basedOnCode, codingScheme, recursive);
            }
        }
    }
    
    /**
     * Value types are compared ignoring case, so "code" matches "CODE"; the results list is
     * appended to, never cleared.
     */
    public void collectByValue(ArrayList<ContentItem> results, String valueType, boolean recursive) {
        for (int i = 0; i < contentItems.size(); i++) {
            ContentItem item = (ContentItem)contentItems.elementAt(i);
            if (item.getValueType().equalsIgnoreCase(valueType)) {
                results.add(item);            
            }
            if (recursive && item.hasChildren()) {
                item.collectByValueType(results, valueType, recursive);
            }
        }
    }
    
    /**
     * Path entries are one-based and start at the document root: {1, 3, 2} selects top-level index
     * 2, then that item's child at index 1. A null path, one shorter than two entries, or a first
     * entry other than 1 gives null.
     */
    public ContentItem findByPath(long[] path) {
        if (path == null || path.length < 2) { return null; }

        // The first path element refers to the document root and must be 1
        if (path[0] != 1) return null;
        
        // The long entry is cast to int and decreased by one; an entry of 0 gives -1, which
        // getContentItem passes to Vector.get.
        ContentItem item = getContentItem((int)path[1]-1);
        // The walk stops as soon as a level yields null, and that null is returned.
        for (int i = 2; i < path.length && item != null; i++) {
            item = item.getChild((int)path[i]-1);
        }
        return item;
    }
    
    /**
     * Appends an observer-name item at the end of the top-level list. Unlike items built by load,
     * it gets no parent reference or path.
     */
    public void addPersonName(String value) {
        ConceptCode code = new ConceptCode();
        code.setCodingScheme("DCM");
        code.setCodeValue("121008");
        code.setMeaning("Person Observer Name");
        PersonNameContentItem item = new PersonNameContentItem();
        item.setConceptNameItem(code);
        item.setRelationshipType("HAS OBS CONTEXT");
        item.setValueType("PNAME");
        item.setPersonName(value);
        contentItems.addElement(item);
    }
    
    /**
     * Uses the current instanceUid field, which copyFromAttributes fills from getStudyUidCached;
     * call it after load or setInstanceUid, or the item carries the default "".
     */
    public void addStudyUid() {
        ConceptCode code = new ConceptCode();
        code.setCodingScheme("DCM");
        code.setCodeValue("121018");
        code.setMeaning("Procedure Study Instance UID");
        UidContentItem uidItem = new UidContentItem();
        uidItem.setConceptNameItem(code);
        uidItem.setRelationshipType("HAS OBS CONTEXT");
        uidItem.setValueType("UIDREF");
        uidItem.setUid(instanceUid);
        contentItems.addElement(uidItem);        
    }
    
    /**
     * The concept name fixes the item's meaning, while the caller's value and meaning form the
     * coded value under the "RFC3066" scheme.
     */
    public void addLanguage(String value, String meaning) {
        ConceptCode code = new ConceptCode();
        code.setCodingScheme("DCM");
        code.setCodeValue("121049");
        code.setMeaning("Language of Content Item and Descendants");

        ConceptCode item = new ConceptCode();
        item.setCodingScheme("RFC3066");
        item.setCodeValue(value);
        item.setMeaning(meaning);
        
        CodeItem codeItem = new CodeItem();
        codeItem.setConceptNameItem(code);
        codeItem.setRelationshipType("HAS CONCEPT MOD");
        codeItem.setValueType("CODE");
        codeItem.setConceptCode(item);
        contentItems.addElement(codeItem);        
    }
    
    /**
     * Returns null when no dataset is set. Otherwise it builds a new DicomImage on every call and
     * registers it with the dataset and, when given, the tree.
     */
    public DicomImage createItem(ImageTreeModel tree) throws LoadException {
        if (getDataset() == null) { return null; }
        
        // Obtain the SR-documentation image if it has been created previously
        SrDocImage imageInfo = null;
        // Locking the dataset's output lock makes threads that race here share one SrDocImage per
        // dataset instead of each attaching its own.
        synchronized (getDataset().getOutputLock()) {
            imageInfo = (SrDocImage)getDataset().getOutputHandler();
            if (imageInfo == null) {
                imageInfo = new SrDocImage();
                imageInfo.setDataset(getDataset());
                getDataset().setOutputHandler(imageInfo);
            }
        }

        // Obtain an instance of the DICOM image representation of the 
        // given report item
        DicomImage result = new DicomImage(getDataset());
        // The tree may be null; it is stored as the source here and used below only when non-null.
        result.setSource(tree);
        result.setFrameIndex(0);

        // Set the image being contained by the wrapper
        result.setImage(imageInfo.renderWith(result, this));
        // The frame index starts at 0 while the current frame is set to 1, each as written here.
        result.setCurrentFrame(1);

        // Update tree model and image list
        if (result != null) getDataset().addFileItem(result);
        // The image is added to the tree only when a tree was passed, after it has been added to
        // the dataset's file items.
        if (result != null && tree != null) tree.addImage(result);
        
        // Return the generated result
        return result;
    }
}
