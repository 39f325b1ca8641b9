package app.viewer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Anonymizes datasets with the options of an AnonymizerConfig. One instance serves one export:
 * original UIDs, patients and studies keep the same replacement (and index) for all its files,
 * so a dataset anonymized twice gets the same values.
 */
public class UidAnonymizer {
    private AnonymizerConfig config;
    /**
     * Keyed by the trimmed original UID and kept for the whole export, so every file referring to
     * a UID gets the same replacement.
     */
    private Map<String, String> uidMap = new HashMap<String, String>();
    /**
     * Indexes are handed out in order of first appearance, starting at the configured start.
     */
    private Map<String, Integer> patientIndexes = new HashMap<String, Integer>();
    private Map<String, Integer> studyIndexes = new HashMap<String, Integer>();
    private int fileIndex;
    private int globalSeq;

    public UidAnonymizer(AnonymizerConfig config) {
        this.config = config;
        this.fileIndex = config.getFileIndexStart();
        this.globalSeq = config.getGlobalSeqStart();
    }

    public void resetFileIndex() {
        this.fileIndex = config.getFileIndexStart();
    }

    /**
     * Replaces the placeholders of a configured value: PATIENTINDEX, STUDYINDEX, FILEINDEX,
     * GLOBALSEQ, CURDATE_YYYYMMDD and CURTIME_HHMMSS, each in angle brackets.
     */
    public String expandPlaceholders(String tag, String vr, String value, int patientIndex, int studyIndex, int fileIndex) {
        if (value == null) return null;
        // One Date for both date and time, so they cannot disagree across midnight.
        Date now = new Date();
        String s = StringUtils.replaceAll(value, "<PATIENTINDEX>", "" + patientIndex);
        s = StringUtils.replaceAll(s, "<STUDYINDEX>", "" + studyIndex);
        s = StringUtils.replaceAll(s, "<FILEINDEX>", "" + fileIndex);
        // GLOBALSEQ always comes from the field, not from a parameter.
        s = StringUtils.replaceAll(s, "<GLOBALSEQ>", "" + globalSeq);
        s = StringUtils.replaceAll(s, "<CURDATE_YYYYMMDD>", new SimpleDateFormat("yyyyMMdd").format(now));
        s = StringUtils.replaceAll(s, "<CURTIME_HHMMSS>", new SimpleDateFormat("HHmmss").format(now));
        return s;
    }

    /**
     * Anonymizes one dataset in memory: configured elements get their expanded value (or are
     * removed when no value is set), private elements are removed when requested, and the
     * instance, series and study UIDs are replaced when requested.
     */
    public synchronized void anonymize(DicomObject ds) {
        int patientIndex = indexOf(patientIndexes, ds.getPatientIdCached(), config.getPatientIndexStart());
        int studyIndex = indexOf(studyIndexes, ds.getStudyUidCached(), config.getStudyIndexStart());

        // Distinct tags are collected first, so removing elements below does not disturb the walk
        // over getAllElements.
        Vector tags = new Vector();
        Vector all = ds.getAllElements();
        for (int i = 0; i < all.size(); i++) {
            String tag = ((DicomElement) all.elementAt(i)).getTag();
            if (ds.getElement(tag) != null && !tags.contains(tag)) tags.addElement(tag);
        }
        for (int i = 0; i < tags.size(); i++) {
            String tag = (String) tags.elementAt(i);
            DicomElement element = ds.getElement(tag);
            TagValue tv = config.findElement(tag);
            if (tv != null) {
                // A configured element without a custom value is removed instead of replaced.
                if (tv.getCustomValue() == null) {
                    ds.removeElement(tag);
                } else {
                    element.setValueString(expandPlaceholders(tag, element.getVr(), tv.getCustomValue(), patientIndex, studyIndex, fileIndex));
                }
            } else if (config.isAnonymizePrivateData() && element.isPrivate()) {
                ds.removeElement(tag);
            }
        }

        if (config.isNewSopInstanceUid()) {
            // Both the SOP instance UID and the file meta UID are replaced; when they hold the
            // same original, uidMap gives them the same new UID.
            String uid = replaceUid(ds, "0008,0018");
            replaceUid(ds, "0002,0003");
            if (uid != null) ds.setSopInstanceUid(uid);
        }
        if (config.isNewSeriesUid()) replaceUid(ds, "0020,000E");
        if (config.isNewStudyUid()) replaceUid(ds, "0020,000D");

        // Both counters advance once per dataset, whatever was changed.
        fileIndex++;
        globalSeq++;
    }

    private String replaceUid(DicomObject ds, String tag) {
        DicomElement element = ds.getElement(tag);
        if (element == null) return null;
        String original = element.getValue();
        // Blank or missing UIDs are left untouched and give null.
        if (original == null || original.trim().length() == 0) return null;
        original = original.trim();
        String uid = uidMap.get(original);
        if (uid == null) {
            uid = UidElement.generateUid();
            uidMap.put(original, uid);
        }
        element.setValueString(uid);
        return uid;
    }

    private static int indexOf(Map<String, Integer> indexes, String key, int start) {
        // A missing key counts as an empty one, so all datasets without it share one index.
        if (key == null) key = "";
        Integer index = indexes.get(key);
        if (index == null) {
            // Example: start 1 with two keys already seen gives the third key index 3.
            index = Integer.valueOf(start + indexes.size());
            indexes.put(key, index);
        }
        return index.intValue();
    }
}
