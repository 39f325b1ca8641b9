package app.viewer;

/**
 * An entry of the data dictionary: tag, name and value representation of a data element.
 */
public class DictionaryEntry {

    /**
     * Stored; the name and the value representation have getters.
     */
    private String tag  = null;

    private String name = null;

    private String vr   = null;

    public DictionaryEntry(String tag, String name, String vr) {
        this.tag = tag;
        this.name = name;
        this.vr = vr;
    }

    public String getVr() {
        return vr;
    }

    public String getName() {
        return name;
    }
}
