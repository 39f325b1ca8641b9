/*
 * All results are computed once from the java.version and os.name system properties in the static
 * initializer and are only read afterwards.
 */
package app.viewer;

/** This class is used to determine the current operating system
and Java version. */
public class Platform {
    static private boolean loaded = false;
    static private String javaVersion = "";
    static private boolean isWindowsOs = false;
    static private boolean isLinuxOs = false;
    static private boolean isMacOs = false;

    static {
        String version = System.getProperty("java.version");
        // Keeps the first three characters, so "1.8.0_292" becomes "1.8"; a property shorter than
        // three characters leaves javaVersion empty.
        if ((version != null) && (version.length() >= 3))
            javaVersion = version.substring(0,3);

        String os = System.getProperty("os.name");
        // Matching is case-insensitive through toLowerCase; the Windows and macOS checks test a
        // prefix, and the Linux check looks for the substring anywhere in the name.
        if (os.toLowerCase().startsWith("windows"))
            isWindowsOs = true;
        else
            isWindowsOs = false;

        if (os.toLowerCase().startsWith("mac os") || os.toLowerCase().startsWith("macos"))
            isMacOs = true;
        else
            isMacOs = false;

        if (os.toLowerCase().indexOf("linux") >= 0)
            isLinuxOs = true;
        else
            isLinuxOs = false;
    }

    /**
     * Compares strings lexicographically: "1.8" passes, and "11." also passes because '1' sorts
     * above '.' at the second character.
     */
    public static boolean isJava7OrLater()
    {
        // check if Java 7 or later
        if (javaVersion.compareTo("1.7") >= 0)
            return true;
        else
            return false;
    }

    public static boolean isWindows() {
        return isWindowsOs;
    }

    public static boolean isMac() {
        return isMacOs;
    }

    public static boolean isLinux() {
        return isLinuxOs;
    }

}
