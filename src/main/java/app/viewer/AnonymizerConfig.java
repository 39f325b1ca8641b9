/*
 * Keeps the settings for anonymizing data sets: a flag for private elements, flags for new SOP
 * instance, series and study UIDs, four starting index values, and two tables of
 * tag-to-replacement rows. The standard table is seeded with defaults; the "other" table starts
 * empty. findElement consults the standard table before the other one. writeXml and readXml use
 * the same element names for every field and both tables, with each table row inside a DE element
 * that TagValue writes and reads itself. The constructor and reset build the same defaults.
 */
package app.viewer;

import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AnonymizerConfig {
    /**
     * Off by default and stored as the AnonymPrivateDataElems element.
     */
    private boolean anonymizePrivateData = false;
    /**
     * The three UID flags default to true and are stored as the GenNew...UID boolean elements.
     */
    private boolean newSopInstanceUid = true;
    private boolean newSeriesUid = true;
    private boolean newStudyUid = true;
    /**
     * All four start values default to 1, both here and in reset; nothing in this class increments
     * them.
     */
    private int patientIndexStart = 1;
    private int studyIndexStart = 1;
    private int fileIndexStart = 1;
    private int globalSeqStart = 1;
    /**
     * reset replaces both tables rather than clearing them, and setOtherElements can swap the
     * other table. A caller holding an earlier table reference may therefore end up with one this
     * object no longer uses.
     */
    private DataElementTable stdElements = null;
    private DataElementTable otherElements = null;

    /**
     * The tables are created before initDefaultElements runs because it writes into stdElements.
     */
    public AnonymizerConfig() {
        this.stdElements = new DataElementTable();
        this.otherElements = new DataElementTable();
        initDefaultElements();
    }

    // Default standard data elements to anonymize: tag and replacement value.
    private void initDefaultElements() {
        // Replacement texts may carry the <PATIENTINDEX> and <STUDYINDEX> tokens; this class
        // stores them as given and does not substitute them.
        putStdElement("0010,0010", "Anonymous^Patient<PATIENTINDEX>");
        putStdElement("0010,0020", "AnonymID_<PATIENTINDEX>");
        // A null value stores the tag with no replacement text; how such a row is applied is up to
        // DataElementTable and its users.
        putStdElement("0010,0021", null);
        putStdElement("0010,0030", null);
        putStdElement("0010,0032", null);
        putStdElement("0010,0040", null);
        putStdElement("0010,1000", null);
        putStdElement("0010,1001", null);
        putStdElement("0010,1005", null);
        putStdElement("0010,1010", null);
        putStdElement("0010,1020", null);
        putStdElement("0010,1030", null);
        putStdElement("0010,1040", null);
        putStdElement("0010,1060", null);
        putStdElement("0010,1080", null);
        putStdElement("0010,1081", null);
        putStdElement("0010,1090", null);
        putStdElement("0010,2150", null);
        putStdElement("0010,2152", null);
        putStdElement("0010,2154", null);
        putStdElement("0010,2160", null);
        putStdElement("0010,2180", null);
        putStdElement("0010,21B0", null);
        putStdElement("0010,21F0", null);
        putStdElement("0010,4000", null);
        putStdElement("0008,0080", null);
        putStdElement("0008,0081", null);
        putStdElement("0038,0010", null);
        putStdElement("0038,0011", null);
        putStdElement("0038,0300", null);
        putStdElement("0038,0400", null);
        putStdElement("0038,4000", null);
        putStdElement("0008,0090", null);
        putStdElement("0008,0092", null);
        putStdElement("0008,0094", null);
        putStdElement("0038,0020", null);
        putStdElement("0038,0021", null);
        putStdElement("0038,0030", null);
        putStdElement("0038,0032", null);
        putStdElement("0038,001A", null);
        putStdElement("0038,001B", null);
        putStdElement("0038,001C", null);
        putStdElement("0038,001D", null);
        putStdElement("0038,001E", null);
        putStdElement("0020,0010", null);
        putStdElement("0032,0012", null);
        putStdElement("0032,4000", null);
        putStdElement("0032,4000", null);
        putStdElement("0032,1000", null);
        putStdElement("0032,1001", null);
        putStdElement("0032,1010", null);
        putStdElement("0032,1011", null);
        putStdElement("0032,1020", null);
        putStdElement("0032,1021", null);
        putStdElement("0032,1030", null);
        putStdElement("0032,1032", null);
        putStdElement("0032,1033", null);
        putStdElement("0032,1060", null);
        putStdElement("0032,1040", null);
        putStdElement("0032,1041", null);
        putStdElement("0008,0020", null);
        putStdElement("0008,0030", null);
        putStdElement("0008,0050", "AccNum_<STUDYINDEX>");
        putStdElement("0032,1050", null);
        putStdElement("0032,1051", null);
        putStdElement("0032,0032", null);
        putStdElement("0032,0033", null);
        putStdElement("0008,1060", null);
        putStdElement("0032,0034", null);
        putStdElement("0032,0035", null);
        putStdElement("0008,1048", null);
        putStdElement("0008,1050", null);
        putStdElement("0008,1080", null);
        putStdElement("0040,2004", null);
        putStdElement("0040,2005", null);
        putStdElement("0040,2008", null);
        putStdElement("0040,2009", null);
        putStdElement("0040,2010", null);
        putStdElement("0040,2001", null);
        putStdElement("0040,2400", null);
        putStdElement("0040,0001", null);
        putStdElement("0040,0010", null);
        putStdElement("0040,0011", null);
        putStdElement("0040,0002", null);
        putStdElement("0040,0003", null);
        putStdElement("0040,0004", null);
        putStdElement("0040,0005", null);
        putStdElement("0040,0006", null);
        putStdElement("0040,0007", null);
        putStdElement("0040,0400", null);
        putStdElement("0040,1002", null);
        putStdElement("0040,1400", null);
        putStdElement("0032,1060", null);
        putStdElement("0040,1004", null);
        putStdElement("0040,1005", null);
        putStdElement("0040,1010", null);
        putStdElement("0040,0241", null);
        putStdElement("0040,0242", null);
        putStdElement("0040,0243", null);
        putStdElement("0040,0244", null);
        putStdElement("0040,0245", null);
        putStdElement("0040,0250", null);
        putStdElement("0040,0251", null);
        putStdElement("0040,0254", null);
        putStdElement("0040,0280", null);
        putStdElement("0040,0255", null);
        putStdElement("0008,0021", null);
        putStdElement("0008,0031", null);
        putStdElement("0008,1070", null);
        putStdElement("0008,0012", null);
        putStdElement("0008,0013", null);
        putStdElement("0008,0023", null);
        putStdElement("0008,0033", null);
        putStdElement("0008,0022", null);
        putStdElement("0008,0032", null);
        putStdElement("0008,002A", null);
        putStdElement("0008,2111", null);
        putStdElement("0020,4000", null);
        putStdElement("4008,0042", null);
        putStdElement("4008,0300", null);
        putStdElement("4008,4000", null);
        putStdElement("4008,0202", null);
        putStdElement("4008,0100", null);
        putStdElement("4008,0101", null);
        putStdElement("4008,0102", null);
        putStdElement("4008,0103", null);
        putStdElement("4008,0108", null);
        putStdElement("4008,0109", null);
        putStdElement("4008,010A", null);
        putStdElement("4008,010B", null);
        putStdElement("4008,010C", null);
        putStdElement("4008,0112", null);
        putStdElement("4008,0113", null);
        putStdElement("4008,0114", null);
        putStdElement("4008,0115", null);
        putStdElement("4008,0119", null);
        putStdElement("4008,011A", null);
        putStdElement("0008,0070", null);
        putStdElement("0008,1010", null);
        putStdElement("0008,1040", null);
        putStdElement("0008,1090", null);
        putStdElement("0018,1000", null);
        putStdElement("0018,1020", null);
        putStdElement("0018,1200", null);
        putStdElement("0018,1201", null);
    }

    public boolean isAnonymizePrivateData() {
        return this.anonymizePrivateData;
    }

    public boolean isNewSopInstanceUid() {
        return this.newSopInstanceUid;
    }

    public boolean isNewSeriesUid() {
        return this.newSeriesUid;
    }

    public boolean isNewStudyUid() {
        return this.newStudyUid;
    }

    public int getPatientIndexStart() {
        return this.patientIndexStart;
    }

    public int getStudyIndexStart() {
        return this.studyIndexStart;
    }

    public int getFileIndexStart() {
        return this.fileIndexStart;
    }

    public int getGlobalSeqStart() {
        return this.globalSeqStart;
    }

    /**
     * Returns the live table, so changes made through it show up in findElement and writeXml until
     * reset or setOtherElements swaps it out.
     */
    public DataElementTable getOtherElements() {
        return this.otherElements;
    }

    /**
     * Standard rows win: the other table is searched only when the standard one has no row for the
     * key, so a tag present in both resolves to the standard value. On a miss in both, whatever
     * otherElements.find returns is passed back unchanged.
     */
    public TagValue findElement(String key) {
        TagValue tv = this.stdElements.find(key);
        if (tv != null) {
            return tv;
        }
        return this.otherElements.find(key);
    }

    /**
     * Restores the state of a new instance. Fresh tables are made, so a table handed out earlier
     * through getOtherElements keeps its rows.
     */
    public void reset() {
        this.anonymizePrivateData = false;
        this.newSopInstanceUid = true;
        this.newSeriesUid = true;
        this.newStudyUid = true;
        this.patientIndexStart = 1;
        this.studyIndexStart = 1;
        this.fileIndexStart = 1;
        this.globalSeqStart = 1;
        this.stdElements = new DataElementTable();
        this.otherElements = new DataElementTable();
        initDefaultElements();
    }

    /**
     * Empties the standard table in place, dropping the defaults too; reset is the way to get them
     * back.
     */
    public void clearStdElements() {
        this.stdElements.clear();
    }

    /**
     * Clears the current table object, so a table handed in through setOtherElements is also
     * emptied for whoever else holds it.
     */
    public void clearOtherElements() {
        this.otherElements.clear();
    }

    /**
     * Stores the reference itself, so later edits made on either side are shared.
     */
    public void setOtherElements(DataElementTable table) {
        this.otherElements = table;
    }

    public void setAnonymizePrivateData(boolean value) {
        this.anonymizePrivateData = value;
    }

    public void setNewSopInstanceUid(boolean value) {
        this.newSopInstanceUid = value;
    }

    public void setNewSeriesUid(boolean value) {
        this.newSeriesUid = value;
    }

    public void setNewStudyUid(boolean value) {
        this.newStudyUid = value;
    }

    public void setPatientIndexStart(int value) {
        this.patientIndexStart = value;
    }

    public void setStudyIndexStart(int value) {
        this.studyIndexStart = value;
    }

    public void setFileIndexStart(int value) {
        this.fileIndexStart = value;
    }

    public void setGlobalSeqStart(int value) {
        this.globalSeqStart = value;
    }

    /**
     * Builds a row from a tag string and a value, while addStdElement takes a ready TagValue; both
     * go into the standard table.
     */
    public void putStdElement(String tag, String defaultVal) {
        this.stdElements.put(tag, defaultVal);
    }

    public void addStdElement(TagValue tv) {
        this.stdElements.add(tv);
    }

    public void removeStdElement(String key) {
        this.stdElements.remove(key);
    }

    public void addOtherElement(TagValue tv) {
        this.otherElements.add(tv);
    }

    /**
     * Writes the scalar fields first, then one container per table; each container gets one DE
     * child per key, and TagValue fills that child.
     */
    public void writeXml(Document doc, Element parent) {
        XmlUtils.appendTextElement(doc, parent, "AnonymPrivateDataElems", "" + this.anonymizePrivateData);
        XmlUtils.appendTextElement(doc, parent, "GenNewSOPInstUID", "" + this.newSopInstanceUid);
        XmlUtils.appendTextElement(doc, parent, "GenNewSeriesInstUID", "" + this.newSeriesUid);
        XmlUtils.appendTextElement(doc, parent, "GenNewStudyInstUID", "" + this.newStudyUid);
        XmlUtils.appendTextElement(doc, parent, "PatientIndexStartValue", "" + this.patientIndexStart);
        XmlUtils.appendTextElement(doc, parent, "StudyIndexStartValue", "" + this.studyIndexStart);
        XmlUtils.appendTextElement(doc, parent, "FileIndexStartValue", "" + this.fileIndexStart);
        XmlUtils.appendTextElement(doc, parent, "GlobalSeqStartValue", "" + this.globalSeqStart);
        // The container is created with null text and then filled with the DE children below.
        Element stdElems = XmlUtils.appendTextElement(doc, parent, "StdDataElemsToAnonym", (String) null);
        // Each key from the enumeration is looked up again with find to get its row; the output
        // order follows the table's key enumeration.
        Enumeration e = this.stdElements.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            TagValue tv = this.stdElements.find(key);
            Element deElem = XmlUtils.appendTextElement(doc, stdElems, "DE", (String) null);
            tv.writeXml(doc, deElem);
        }
        Element otherElems = XmlUtils.appendTextElement(doc, parent, "OtherDataElemsToAnonym", (String) null);
        Enumeration e2 = this.otherElements.keys();
        while (e2.hasMoreElements()) {
            String key2 = (String) e2.nextElement();
            TagValue tv2 = this.otherElements.find(key2);
            Element deElem2 = XmlUtils.appendTextElement(doc, otherElems, "DE", (String) null);
            tv2.writeXml(doc, deElem2);
        }
    }

    /**
     * Scalar fields fall back to their current values when a child is missing. Both tables are
     * emptied first, so a node without a table section leaves that table empty rather than at its
     * defaults.
     */
    public void readXml(Node node) {
        this.anonymizePrivateData = XmlUtils.getChildBoolean(node, "AnonymPrivateDataElems", this.anonymizePrivateData);
        this.newSopInstanceUid = XmlUtils.getChildBoolean(node, "GenNewSOPInstUID", this.newSopInstanceUid);
        this.newSeriesUid = XmlUtils.getChildBoolean(node, "GenNewSeriesInstUID", this.newSeriesUid);
        this.newStudyUid = XmlUtils.getChildBoolean(node, "GenNewStudyInstUID", this.newStudyUid);
        this.patientIndexStart = XmlUtils.getChildInt(node, "PatientIndexStartValue", this.patientIndexStart);
        this.studyIndexStart = XmlUtils.getChildInt(node, "StudyIndexStartValue", this.studyIndexStart);
        this.fileIndexStart = XmlUtils.getChildInt(node, "FileIndexStartValue", this.fileIndexStart);
        this.globalSeqStart = XmlUtils.getChildInt(node, "GlobalSeqStartValue", this.globalSeqStart);
        // Clearing happens before the sections are read, so saved rows are never mixed with
        // earlier ones.
        clearStdElements();
        clearOtherElements();
        Node stdElems = XmlUtils.findChild(node, "StdDataElemsToAnonym");
        if (stdElems != null) {
            NodeList children = stdElems.getChildNodes();
            for (int idx = 0; idx < children.getLength(); idx++) {
                Node child = children.item(idx);
                // Only DE children are read; whitespace text nodes between them fail the name test
                // and are skipped.
                if (child.getNodeName().equals("DE")) {
                    TagValue tv = new TagValue();
                    tv.readXml(child);
                    addStdElement(tv);
                }
            }
        }
        Node otherElems = XmlUtils.findChild(node, "OtherDataElemsToAnonym");
        if (otherElems != null) {
            NodeList children2 = otherElems.getChildNodes();
            for (int idx2 = 0; idx2 < children2.getLength(); idx2++) {
                Node child2 = children2.item(idx2);
                if (child2.getNodeName().equals("DE")) {
                    TagValue tv2 = new TagValue();
                    // Rows are added in document order; a tag that appears twice is handled
                    // however DataElementTable.add treats duplicates.
                    tv2.readXml(child2);
                    addOtherElement(tv2);
                }
            }
        }
    }
}
