/*
 * Process-wide settings reached through a lazily created singleton. It holds fields for
 * connection, display, export and import, and licensing options; a vector of loaded ItemList
 * entries with two public selection vectors; a list of ServiceRequest filters; and weakly held
 * SettingsListener callbacks. Only insertItem and clearAll call notifyListeners, and the setters
 * change fields silently. getUserManualPath picks a language-specific manual file from the locale
 * string.
 */
package app.viewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

public class Settings {
    public String pushMode = "push";
    public String studyRootName = "StudyRoot";
    public String hostName = "";
    public String remoteAeTitle = "";
    public String localAeTitle = "";
    public String callingAeTitle = "";
    public String calledAeTitle = "";
    public String storageDir = "";
    public String tempDir = "";
    public String logDir = "";
    public String serverUrl = "";
    public String proxyHost = "";
    public String proxyUser = "";
    public String proxyPassword = "";
    public String licenseKey = "";
    public int listenPort = 7400;
    /**
     * Holds the English file name by default; getUserManualPath swaps the file name only in the
     * value it returns, so the stored path is never changed.
     */
    private String userManualPath = "Docs/UserManual_EN.pdf";
    public String installerPath = "Installers/ClientBurn/install.html";
    public String templateName = "";
    public String reportTitle = "";
    public String languageCode = "";
    public String dateFormat = "";
    public String timeFormat = "";
    public String themeName = "";
    public String iconPath = "";
    public String skinName = "";
    public String helpUrl = "";
    public String supportEmail = "";
    public String footerText = "";
    public String headerText = "";
    private boolean verifyEnabled = false;
    private String protocolName = "dicom";
    private String verifierPolicy = "allowOnVerifiedByVerifierOnly";
    private boolean compressionEnabled = false;
    private boolean debugEnabled = false;
    private String token = "";
    /**
     * Raw Vector filled only through insertItem, which adds ItemList values; getItem and findItem
     * cast on read.
     */
    private Vector loadedItems = new Vector();
    public Vector selectedItems = new Vector();
    public Vector highlightedItems = new Vector();
    public boolean showToolbar = true;
    public boolean fullscreenMode = false;
    private boolean autoLoad = false;
    private boolean autoPlay = false;
    private String lastError = "";
    private String verifyMode = "Ask";
    private boolean confirmExit = false;
    public boolean showOverlay = false;
    public boolean showAnnotations = true;
    public boolean showCursor = false;
    public boolean showRulers = false;
    public boolean showScrollbars = true;
    public boolean showMeasure = false;
    public boolean showHistory = false;
    /**
     * Only a flag: no setter in this class marks a change here, and callers set it with
     * setModified.
     */
    private boolean modified = false;
    public boolean showThumbnails = false;
    public boolean showTooltips = false;
    private boolean compactView = false;
    private boolean syncScroll = false;
    private boolean hideCursor = false;
    public int reconnectDelayMs = 2000;
    public int timeoutMs = 30000;
    private ArrayList<ServiceRequest> filters = new ArrayList<ServiceRequest>();
    private String exportPath = "";
    private String exportAction = "ignore";
    private String importPath = "";
    private String importAction = "ignore";
    private String deleteAction = "";
    private String errorAction = "ignore";
    private boolean checkUpdates = true;
    private boolean sendStats = true;
    private boolean trialMode = false;
    private static Settings instance = null;
    /**
     * Held weakly so a listener that is no longer referenced elsewhere can be collected;
     * notifyListeners drops its cleared references.
     */
    private final ArrayList<WeakReference<SettingsListener>> listeners = new ArrayList<WeakReference<SettingsListener>>();

    /**
     * Drops the singleton so the next getInstance builds a fresh Settings; the old object's
     * listeners and items stay with it.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    /**
     * Returns the current singleton without creating one, so it is null before the first
     * getInstance and after clearInstance.
     */
    public static synchronized Settings peekInstance() {
        return instance;
    }

    // Notifies the live listeners, dropping references that have been collected.
    public void notifyListeners() {
        // The lock is held only while one entry is read, and the callback runs after the lock is
        // released, so the list is not locked while a listener runs. A cleared reference is
        // removed without advancing index, because the next entry shifts into its place. Example:
        // for entries [A, cleared, B], A is called, the cleared entry is removed, then B is called
        // at index 1.
        int index = 0;
        boolean needsCleanup = true;
        SettingsListener settingsListener = null;
        while (needsCleanup) {
            synchronized (this.listeners) {
                if (index < this.listeners.size()) {
                    WeakReference<SettingsListener> weakReference = this.listeners.get(index);
                    settingsListener = weakReference.get();
                    if (settingsListener != null) {
                        index++;
                    } else {
                        this.listeners.remove(index);
                    }
                } else {
                    settingsListener = null;
                    needsCleanup = false;
                }
            }
            if (settingsListener != null) {
                settingsListener.onSettingsChanged(this);
            }
        }
    }

    public void clearFilters() {
        this.filters.clear();
    }

    public void addFilter(ServiceRequest serviceRequest) {
        this.filters.add(serviceRequest);
    }

    public int getFilterCount() {
        return this.filters.size();
    }

    /**
     * Reads the locale string, lower-cases it and matches the prefix "it-" or "es-". Anything
     * else, including "en-us" or a bare "it", gets the English file. With the default path and
     * "it-IT" the result is Docs/UserManual_IT.pdf.
     */
    public String getUserManualPath() {
        String langCode = Messages.getPrimaryLogger().getString("locale");
        if (langCode != null && !langCode.isEmpty()) {
            String pathSuffix;
            String langLower = langCode.toLowerCase();
            if (langLower.startsWith("it-")) {
                // Italian
                pathSuffix = "UserManual_IT.pdf";
            } else if (langLower.startsWith("es-")) {
                // Spanish
                pathSuffix = "UserManual_ES.pdf";
            } else {
                // English (default)
                pathSuffix = "UserManual_EN.pdf";
            }
            // Both replacements run, so a stored path naming either the English or the Italian
            // file is switched. A path naming neither, such as another file set through
            // setUserManualPath, comes back unchanged.
            return this.userManualPath.replace("UserManual_EN.pdf", pathSuffix)
                    .replace("UserManual_IT.pdf", pathSuffix);
        }
        // An empty or null locale returns the stored path as it is.
        return this.userManualPath;
    }

    public void setUserManualPath(String path) {
        this.userManualPath = path;
    }

    public ServiceRequest getFilter(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getFilterCount minus one.
        return this.filters.get(index);
    }

    public Object cloneLoadedItems() {
        // Vector.clone gives a new vector holding the same ItemList references, so changes to the
        // items themselves show up here too.
        return this.loadedItems.clone();
    }

    public void insertItem(ItemList itemList, int index) {
        // The index may range from 0 to getItemCount; Vector.add throws outside that range, and
        // listeners are then not notified.
        this.loadedItems.add(index, itemList);
        notifyListeners();
    }

    /**
     * Empties the loaded items and both selection vectors together, then notifies listeners once.
     */
    public void clearAll() {
        this.loadedItems.clear();
        this.selectedItems.clear();
        this.highlightedItems.clear();
        notifyListeners();
    }

    public int getItemCount() {
        return this.loadedItems.size();
    }

    public ItemList getItem(int index) {
        // An index at or past the end gives null rather than an exception; a negative index still
        // throws from elementAt.
        if (index < this.loadedItems.size()) {
            return (ItemList) this.loadedItems.elementAt(index);
        }
        return null;
    }

    public ItemList findItem(String name) {
        // A linear scan that returns the first item whose name equals the argument, or null when
        // none matches.
        for (int i = 0; i < this.loadedItems.size(); i++) {
            ItemList item = (ItemList) this.loadedItems.elementAt(i);
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    public boolean isModified() {
        return this.modified;
    }

    public void setModified(boolean value) {
        this.modified = value;
    }

    public String getProtocolName() {
        return this.protocolName;
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    public boolean isVerifyEnabled() {
        return this.verifyEnabled;
    }

    public void setVerifyEnabled(boolean value) {
        this.verifyEnabled = value;
    }

    public String getVerifierPolicy() {
        return this.verifierPolicy;
    }

    public void setVerifierPolicy(String policy) {
        this.verifierPolicy = policy;
    }

    public boolean isCompressionEnabled() {
        return this.compressionEnabled;
    }

    public void setCompressionEnabled(boolean value) {
        this.compressionEnabled = value;
    }

    public boolean isDebugEnabled() {
        return this.debugEnabled;
    }

    public void setDebugEnabled(boolean value) {
        this.debugEnabled = value;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isCompactView() {
        return this.compactView;
    }

    public boolean isSyncScroll() {
        return this.syncScroll;
    }

    public boolean isHideCursor() {
        return this.hideCursor;
    }

    public boolean isAutoLoad() {
        return this.autoLoad;
    }

    public boolean isAutoPlay() {
        return this.autoPlay;
    }

    public boolean isConfirmExit() {
        return this.confirmExit;
    }

    public String getVerifyMode() {
        return this.verifyMode;
    }

    public void setCompactView(boolean value) {
        this.compactView = value;
    }

    public void setSyncScroll(boolean value) {
        this.syncScroll = value;
    }

    public void setHideCursor(boolean value) {
        this.hideCursor = value;
    }

    public void setAutoLoad(boolean value) {
        this.autoLoad = value;
    }

    public void setAutoPlay(boolean value) {
        this.autoPlay = value;
    }

    public void setVerifyMode(String mode) {
        this.verifyMode = mode;
    }

    public void setConfirmExit(boolean value) {
        this.confirmExit = value;
    }

    public String getLastError() {
        return this.lastError;
    }

    public void setLastError(String error) {
        this.lastError = error;
    }

    public String getExportPath() {
        return this.exportPath;
    }

    public String getExportAction() {
        return this.exportAction;
    }

    public String getImportPath() {
        return this.importPath;
    }

    public String getImportAction() {
        return this.importAction;
    }

    public String getDeleteAction() {
        return this.deleteAction;
    }

    public String getErrorAction() {
        return this.errorAction;
    }

    public boolean isCheckUpdates() {
        return this.checkUpdates;
    }

    public boolean isSendStats() {
        return this.sendStats;
    }

    public boolean isTrialMode() {
        return this.trialMode;
    }

    public void setExportPath(String path) {
        this.exportPath = path;
    }

    public void setExportAction(String action) {
        this.exportAction = action;
    }

    public void setImportPath(String path) {
        this.importPath = path;
    }

    public void setImportAction(String action) {
        this.importAction = action;
    }

    public void setDeleteAction(String action) {
        this.deleteAction = action;
    }

    public void setErrorAction(String action) {
        this.errorAction = action;
    }

    public void setCheckUpdates(boolean value) {
        this.checkUpdates = value;
    }

    public void setSendStats(boolean value) {
        this.sendStats = value;
    }

    public void setTrialMode(boolean value) {
        this.trialMode = value;
    }
}
