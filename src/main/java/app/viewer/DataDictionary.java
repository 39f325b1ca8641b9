/*
 * Maps command-group tag strings to their value representation for the command set decoder. A
 * static block fills one shared Hashtable when the class loads, and getVr looks up a tag. An
 * unknown tag yields "UN", which CommandSet.decode takes as the signal to stop decoding. Every VR
 * registered here ("UL", "UI", "CS", "US", "AE", "AT", "LO", "SH", "IS") has a matching class in
 * ElementFactory.create.
 */
package app.viewer;

import java.util.Hashtable;

/**
 * Data dictionary giving the value representation of known data element tags.
 */
public class DataDictionary {

    /**
     * Keyed by the exact tag string, so a lookup matches only the same "gggg,eeee" spelling,
     * including hex case and zero padding, as in "0000,51A0".
     */
    private static Hashtable entries = new Hashtable();

    static {

        // * Command set tags.
        addEntry("0000,0000", "Group Length", "UL");
        // Entries marked (RET) still resolve to a VR, so a command set that carries them keeps
        // decoding past them.
        addEntry("0000,0001", "Length To End (RET)", "UL");
        addEntry("0000,0002", "Affected SOP Class UID", "UI");
        addEntry("0000,0003", "Requested SOP Class UID", "UI");
        addEntry("0000,0010", "Recognition Code (RET)", "CS");
        addEntry("0000,0100", "Command Field", "US");
        addEntry("0000,0110", "Message ID", "US");
        addEntry("0000,0120", "Message ID Being Responded To", "US");
        addEntry("0000,0200", "Initiator (RET)", "AE");
        addEntry("0000,0300", "Receiver (RET)", "AE");
        addEntry("0000,0400", "Find Location (RET)", "AE");
        addEntry("0000,0600", "Move Destination", "AE");
        addEntry("0000,0700", "Priority", "US");
        addEntry("0000,0800", "Data Set Type", "US");
        addEntry("0000,0850", "Number of Matches (RET)", "US");
        addEntry("0000,0860", "Response Sequence Number (RET)", "US");
        addEntry("0000,0900", "Status", "US");
        addEntry("0000,0901", "Offending Element", "AT");
        addEntry("0000,0902", "Error Comment", "LO");
        addEntry("0000,0903", "Error ID", "US");
        addEntry("0000,1000", "Affected SOP Instance UID", "UI");
        addEntry("0000,1001", "Requested SOP Instance UID", "UI");
        addEntry("0000,1002", "Event Type ID", "US");
        addEntry("0000,1005", "Attribute Identifier List", "AT");
        addEntry("0000,1008", "Action Type ID", "US");
        addEntry("0000,1020", "Number of Remaining Sub-operations", "US");
        addEntry("0000,1021", "Number of Completed Sub-operations", "US");
        addEntry("0000,1022", "Number of Failed Sub-operations", "US");
        addEntry("0000,1023", "Number of Warning Sub-operations", "US");
        addEntry("0000,1030", "Move Originator Application Entity Title", "AE");
        addEntry("0000,1031", "Move Originator Message ID", "US");
        addEntry("0000,4000", "DIALOG Receiver (RET)", "AT");
        addEntry("0000,4010", "Terminal Type (RET)", "AT");
        addEntry("0000,5010", "Message Set ID (RET)", "SH");
        addEntry("0000,5020", "End Message ID (RET)", "SH");
        addEntry("0000,5110", "Display Format (RET)", "AT");
        addEntry("0000,5120", "Page Position ID (RET)", "AT");
        addEntry("0000,5130", "Text Format ID (RET)", "CS");
        addEntry("0000,5140", "Nor/Rev (RET)", "CS");
        addEntry("0000,5150", "Add Gray Scale (RET)", "CS");
        addEntry("0000,5160", "Borders (RET)", "CS");
        addEntry("0000,5170", "Copies (RET)", "IS");
        addEntry("0000,5180", "Magnification Type (RET)", "CS");
        addEntry("0000,5190", "Erase (RET)", "CS");
        addEntry("0000,51A0", "Print (RET)", "CS");
        addEntry("0000,51B0", "Overlays (RET)", "US");
    }

    /**
     * Public, so callers can extend the table after the class loads; adding a tag twice keeps only
     * the last entry, because Hashtable.put replaces it.
     */
    public static void addEntry(String tag, String name, String vr) {
        entries.put(tag, new DictionaryEntry(tag, name, vr));
    }

    /**
     * Returns the value representation of the given tag, or "UN" if the tag is unknown.
     */
    public static String getVr(String tag) {
        // A null tag makes Hashtable.get throw NullPointerException.
        DictionaryEntry de = (DictionaryEntry) entries.get(tag);
        if (de == null) {
            return "UN";
        }

        // Only the VR is returned here; the name stays in the entry for getName.
        return de.getVr();
    }
}
