package app.viewer;

import java.io.File;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

/**
 * File filter working by file name prefix.
 */
public class NamePrefixFileFilter extends FileFilter implements java.io.FileFilter {

    private ArrayList<String> prefixes;
    private boolean acceptDirectories;
    private boolean acceptFiles;

    /**
     * Constructor.
     */
    public NamePrefixFileFilter() {
        this.prefixes = new ArrayList<String>();
        acceptDirectories = false;
        acceptFiles = false;
    }

    /**
     * Adds a new file name prefix to check.
     * @param prefix A file name prefix to check.
     */
    public void addPrefix(String prefix) {
        this.prefixes.add(prefix);
    }

    /**
     * Accept directories to be returned by the filter?
     * @param acceptDirectories If true, accept directories.
     */
    public void setAcceptDirectories(boolean acceptDirectories) {
        this.acceptDirectories = acceptDirectories;
    }

    /**
     * Accept file to be returned by the filter?
     * @param acceptFiles If true, accept files.
     */
    public void setAcceptFiles(boolean acceptFiles) {
        this.acceptFiles = acceptFiles;
    }

    /**
     * Tells if a file must be accepted by the filter (it matches by prefix).
     * @param fl The file to test.
     * @return true if file must be accepted, false otherwise.
     */
    public boolean accept(File fl) {
        String str = fl.getName();
        // With both flags false, only entries that are neither files nor directories can pass.
        if (!this.acceptDirectories) {
            if (fl.isDirectory()) {
                return false;
            }
        }
        if (!this.acceptFiles) {
            if (fl.isFile()) {
                return false;
            }
        }
        // An empty prefix list rejects everything. Prefix matching is case sensitive and uses the
        // name only, without the path.
        for (int i = 0; i < this.prefixes.size(); i++) {
            if (str.startsWith(this.prefixes.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieves the filter description.
     * @return The filter description.
     */
    public String getDescription() {
        return "Names starting with given prefixes";
    }
}
