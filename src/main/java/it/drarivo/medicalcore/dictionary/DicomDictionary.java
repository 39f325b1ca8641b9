/*
 * Keeps a static table of DICOM data elements keyed by "GGGG,EEEE" tag strings, filled once from a
 * tab-separated resource when the class loads, and answers VR and name queries against it. getVr
 * and getName fold repeating groups onto their shared dictionary key before the lookup. When no
 * entry matches, they derive a fallback from the tag's shape: group length, private creator or
 * unknown. A fixed list of modality codes is also built at load time and returned as the same
 * object to every caller.
 */
package it.drarivo.medicalcore.dictionary;

import app.viewer.DictionaryEntry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Vector;

// Registry of DICOM data elements: registers entries, looks up the value representation and
// name for a tag, and lists the stored entries.
public class DicomDictionary {
    /**
     * Insertion order is kept, so getEntries lists elements in resource-file order; registering a
     * tag again replaces its entry without moving it.
     */
    private static LinkedHashMap<String, DictionaryEntry> entries = new LinkedHashMap<>();
    /**
     * Holds modality code strings, not tags.
     */
    private static Vector tagList = new Vector<>();

    static {
        // The public data dictionary ships beside this class: one "tag<TAB>VR<TAB>name" line per element
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                DicomDictionary.class.getResourceAsStream("dicom.dic"), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] f = line.split("\t");
                // Lines that split into anything other than exactly three fields are skipped, as
                // are lines starting with '#'.
                if (f.length == 3 && !line.startsWith("#")) {
                    // The file's column order is tag, VR, name, so the last two fields are swapped
                    // to match register's (tag, name, vr) parameters.
                    register(f[0], f[2], f[1]);
                }
            }
        } catch (Exception ex) {
            // A missing or unreadable resource is only printed; loading goes on with whatever
            // lines were registered, possibly none, and lookups then fall back to the tag-shape
            // rules.
            ex.printStackTrace();
        }
        // The modalities a window/level preset can be given (listed on the Contrast page)
        Collections.addAll(tagList, "CR", "CT", "DX", "ES", "MG", "MR", "NM", "OT", "PT", "PX", "RF",
                "RTDOSE", "RTIMAGE", "RTPLAN", "RTRECORD", "RTSTRUCT", "SC", "US", "XA");
    }

    /**
     * A later call with the same tag overwrites the earlier entry.
     */
    public static void register(String tag, String name, String vr) {
        entries.put(tag, new DictionaryEntry(tag, name, vr));
    }

    public static String getVr(String tag) {
        // Repeating groups (60xx, 50xx, 7Fxx) and the 0020,31xx range share one dictionary key
        String key = tag;
        if (tag.startsWith("60")) {
            // Tags must have the "GGGG,EEEE" form so that substring(5) is the element; e.g.
            // 6002,0010 becomes 60xx,0010. Shorter strings throw here.
            String suffix = tag.substring(5);
            key = "60xx," + suffix;
        } else if (tag.startsWith("50")) {
            String suffix = tag.substring(5);
            key = "50xx," + suffix;
        } else if (tag.startsWith("7F") && !tag.startsWith("7FE0")) {
            String suffix = tag.substring(5);
            key = "7Fxx," + suffix;
        } else if (tag.startsWith("0020,31")) {
            // The element part is dropped, so every 0020,31xx tag reads the one entry.
            key = "0020,31xx";
        }

        DictionaryEntry entry = entries.get(key);
        if (entry == null) {
            // The fourth character is the group's lowest hex digit, so an odd digit means a
            // private group; only uppercase letters are matched.
            char groupDigit = tag.charAt(3);
            // Element 0000 is checked before the private-group test, so 0009,0000 gives UL.
            if (tag.endsWith(",0000")) {
                return "UL";
            }
            // Odd groups are private; elements 0x10-0xFF there are private creator codes
            if (groupDigit == '1' || groupDigit == '3' || groupDigit == '5'
                    || groupDigit == '7' || groupDigit == '9' || groupDigit == 'B'
                    || groupDigit == 'D' || groupDigit == 'F') {
                try {
                    int value = Integer.parseInt(tag.substring(5), 16);
                    // e.g. 0009,0010 parses to 16 and 0009,00FF to 255, both LO; 0009,0008 parses
                    // to 8 and gives UN.
                    if (value < 16 || value > 255) {
                        return "UN";
                    }
                    return "LO";
                } catch (Exception ex) {
                    // Non-hex characters in the element end up here.
                    return "UN";
                }
            }
            return "UN";
        }

        return entry.getVr();
    }

    /**
     * Uses the same key folding and fallback rules as getVr, returning names instead of VRs, so
     * the two methods must change together.
     */
    public static String getName(String tag) {
        // Repeating groups (60xx, 50xx, 7Fxx) and the 0020,31xx range share one dictionary key
        String key = tag;
        if (tag.startsWith("60")) {
            String suffix = tag.substring(5);
            key = "60xx," + suffix;
        } else if (tag.startsWith("50")) {
            String suffix = tag.substring(5);
            key = "50xx," + suffix;
        } else if (tag.startsWith("7F") && !tag.startsWith("7FE0")) {
            String suffix = tag.substring(5);
            key = "7Fxx," + suffix;
        } else if (tag.startsWith("0020,31")) {
            key = "0020,31xx";
        }

        DictionaryEntry entry = entries.get(key);
        if (entry == null) {
            char groupDigit = tag.charAt(3);
            if (tag.endsWith(",0000")) {
                return "Group Length";
            }
            // Odd groups are private; elements 0x10-0xFF there are private creator codes
            if (groupDigit == '1' || groupDigit == '3' || groupDigit == '5'
                    || groupDigit == '7' || groupDigit == '9' || groupDigit == 'B'
                    || groupDigit == 'D' || groupDigit == 'F') {
                try {
                    int value = Integer.parseInt(tag.substring(5), 16);
                    if (value < 16 || value > 255) {
                        return "Unknown Name";
                    }
                    return "Private Creator";
                } catch (Exception ex) {
                    return "Unknown Name";
                }
            }
            return "Unknown Name";
        }

        return entry.getName();
    }

    /**
     * Returns the shared Vector itself, so changes made by one caller are seen by all others.
     */
    public static Vector getTagList() {
        return tagList;
    }

    public static Collection<DictionaryEntry> getEntries() {
        // A live view of the map's values: it reflects later register calls, and removals through
        // it remove dictionary entries.
        return entries.values();
    }

    /**
     * Prints results for a repeating-group tag and three private-group tags around the 0x10 and
     * 0xFF bounds.
     */
    public static void main(String[] args) {
        String first = "6002,0010";
        System.out.println("Tag " + first + " has VR = " + getVr(first) + " and name = '" + getName(first) + "'");

        String second = "0009,00FF";
        System.out.println("Tag " + second + " has VR = " + getVr(second) + " and name = '" + getName(second) + "'");

        String third = "0009,0010";
        System.out.println("Tag " + third + " has VR = " + getVr(third) + " and name = '" + getName(third) + "'");

        String fourth = "0009,0008";
        System.out.println("Tag " + fourth + " has VR = " + getVr(fourth) + " and name = '" + getName(fourth) + "'");
    }
}
