/*
 * Sends one study's status update, or a request to retrieve its status and reports, to the server,
 * and keeps the outcome in fields that the getters return. Callers set the query type,
 * identifiers, status flags and report data through setters, then call run; run shows an optional
 * progress dialog, calls performQuery and stores whether it succeeded. Query type 0 posts the
 * update and, on a SUCCESS reply, copies the sent flags into the study in the registry. Query type
 * 1 either downloads the dictated audio file or parses the returned statuses and report links. A
 * static counter lets awaitIdle wait for running calls, and shutdown closes the open connection
 * from another thread under stateLock.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.frames.ProgressDialog;
import it.drarivo.imageviewer.listeners.MessageListener;

import java.awt.Dialog;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Queries the server to update or retrieve the status and reports of a study.
 */
public class StudyStatusUpdater implements Lifecycle, Runnable {

    /**
     * Topmost Viewer component.
     */
    private ImageViewer viewer = null;

    /**
     * Owner window for the progress dialog when parentDialog has not been set.
     */
    private ViewerFrame parentContext = null;

    // Thread supervision
    private static final Object counterLock = new Object();

    /**
     * Number of run calls that have passed acquire but not yet release, guarded by counterLock.
     * resetCounter sets it back to zero.
     */
    private static int activeCount = 0;

    /**
     * Receives threadName once when run starts and once after the query finishes.
     */
    private MessageListener listener = null;

    /**
     * Label passed to the listener. It is not applied to any Java thread.
     */
    private String threadName = "ST_STATUS_UPDATER_THREAD";

    /**
     * When set, it owns the progress dialog. The two error dialogs always use this field as their
     * owner, even when it is null.
     */
    private Dialog parentDialog = null;

    /**
     * Guards connection, so that shutdown called on another thread sees the connection currently
     * open and closes it.
     */
    private final Object stateLock = new Object();

    /**
     * HTTP connection of the request in progress. It is null between requests and after each
     * request's cleanup.
     */
    private ResourceConnection connection = null;

    /**
     * 0 selects an update and 1 a retrieve. For any other value performQuery builds only the
     * common parameters, sends nothing and returns false.
     */
    private int queryType = 0;

    private boolean showProgress = true;

    private boolean logProgress = true;

    /**
     * Used only for a dictated upload. It selects the deflate variant of the upload field and sets
     * Content-Encoding to deflate.
     */
    private boolean compressed = false;

    /**
     * Derived only by setQueryType. It stays empty if setQueryType is never called, even though
     * queryType defaults to 0.
     */
    private String queryTypeName = "";

    /**
     * Sent as Action for update queries. Only "UpdateStudyStatus", ignoring case, adds the study
     * status fields to the request.
     */
    private String action = "UpdateStudyStatus";

    private String patientId = "";

    private String issuerOfPatientId = "";

    private String studyInstanceUid = "";

    private String accessionNumber = "";

    /**
     * This and the next six fields are string flags. "asis" leaves the parameter out of the
     * request and leaves the registry flag unchanged. "true" or "false" is sent and mirrored into
     * the registry after a successful update. Any other text is sent but not mirrored.
     */
    private String studyStatusRead = "false";

    private String studyStatusDictated = "false";

    private String studyStatusTranscribed = "false";

    private String studyStatusRepPresent = "false";

    private String studyStatusRepComplete = "false";

    private String studyStatusVerified = "false";

    private String studyStatusLockedForReading = "false";

    /**
     * Sent as TranscribedReport only when studyStatusTranscribed is "true", ignoring case.
     */
    private String transcribedReportText = "";

    /**
     * Value of the upload file parameter. It is sent only when studyStatusDictated is "true", and
     * its presence switches the request to multipart.
     */
    private String vocReportFile = "";

    /**
     * When "true", a retrieve query downloads the dictated audio file instead of parsing an XML
     * reply.
     */
    private String retrieveDictated = "false";

    /**
     * Holds "true" or "false" as text. When "true", parseRetrieveResponse also reads
     * TranscribedReport.
     */
    private String retrieveTranscribed = "false";

    /**
     * Sent as CallingAETitle with every query type, alongside CalledAETitle.
     */
    private String callingAeTitle = "";

    private String calledAeTitle = "";

    // Update results
    private boolean readStatus = false;

    /**
     * This and the retrieve result fields below are overwritten only when a retrieve reply
     * contains a single response element. Missing elements give false, or an empty string for the
     * text fields.
     */
    private boolean dictated = false;

    private boolean transcribed = false;

    private boolean repPresent = false;

    private boolean repComplete = false;

    private boolean verified = false;

    private boolean lockedForReading = false;

    /**
     * Filled only when retrieveTranscribed is "true"; otherwise it keeps its earlier value.
     */
    private String transcribedReport = "";

    private String textReportMimeType = "";

    private String textReportUrl = "";

    private String voiceReportMimeType = "";

    private String voiceReportUrl = "";

    // Overall result
    private boolean success = false;

    /**
     * Cleared at the start of each performQuery and then set from the UpdateStatus element of an
     * update reply.
     */
    private String updateStatus = "";

    /**
     * Server-supplied details of the last update reply. They stay readable through the getter even
     * when the status was not SUCCESS.
     */
    private String updateStatusDetails = "";

    DicomTree session = null;

    public StudyStatusUpdater(ImageViewer viewer, ViewerFrame parentContext) {
        this.viewer = viewer;
        this.parentContext = parentContext;
    }

    /**
     * Forces the counter to zero, so that a later awaitIdle returns at once even while earlier run
     * calls are still active.
     */
    public static void resetCounter() {
        activeCount = 0;
    }

    public ViewerFrame getContext() {
        return parentContext;
    }

    private static void acquire() {
        synchronized (counterLock) {
            activeCount++;
        }
    }

    /**
     * notifyAll wakes any awaitIdle caller, so it checks the count at once instead of waiting out
     * its one-second slice.
     */
    private static void release() {
        synchronized (counterLock) {
            activeCount--;
            counterLock.notifyAll();
        }
    }

    /**
     * Waits up to the given number of seconds for running updaters to finish.
     */
    public static void awaitIdle(int i) {
        // Waits on counterLock in slices of at most one second. It returns as soon as the count
        // reaches zero or about i seconds have passed. An i of zero or less returns immediately.
        synchronized (counterLock) {
            long job = System.currentTimeMillis();
            // The 1000L literal makes the product long. Example: i = 3,000,000 gives 3,000,000,000
            // ms, which would overflow an int.
            while (activeCount > 0 && System.currentTimeMillis() - job < i * 1000L) {
                try {
                    // wait releases counterLock while sleeping, which lets release run in other
                    // threads and notify this one.
                    counterLock.wait(1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void setListener(MessageListener ml) {
        this.listener = ml;
    }

    public void setParentDialog(Dialog parentDialog) {
        this.parentDialog = parentDialog;
    }

    public void setCompressed(boolean b) {
        this.compressed = b;
    }

    /**
     * Maps 0 to "update", 1 to "retrieve", and any other value to the empty string. That string is
     * sent as the QueryType parameter.
     */
    public void setQueryType(int queryType) {
        this.queryType = queryType;
        if (this.queryType == 0) {
            this.queryTypeName = "update";
        } else if (this.queryType == 1) {
            this.queryTypeName = "retrieve";
        } else {
            this.queryTypeName = "";
        }
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setLogProgress(boolean logProgress) {
        this.logProgress = logProgress;
    }

    public void setAction(String actionName) {
        this.action = actionName;
    }

    public void setStudyStatuses(String stRead,
            String stDictated,
            String stTranscribed,
            String stRepPresent,
            String stRepComplete,
            String stVerified,
            String stLockedForReading) {
        this.studyStatusRead = stRead;
        this.studyStatusDictated = stDictated;
        this.studyStatusTranscribed = stTranscribed;
        this.studyStatusRepPresent = stRepPresent;
        this.studyStatusRepComplete = stRepComplete;
        this.studyStatusVerified = stVerified;
        this.studyStatusLockedForReading = stLockedForReading;
    }

    public void setPatientId(String newValue) {
        this.patientId = newValue;
    }

    public void setIssuerOfPatientId(String newValue) {
        this.issuerOfPatientId = newValue;
    }

    public void setStudyInstanceUid(String newValue) {
        this.studyInstanceUid = newValue;
    }

    public void setAccessionNumber(String newValue) {
        this.accessionNumber = newValue;
    }

    public void setTranscribedReport(String newValue) {
        this.transcribedReportText = newValue;
    }

    public void setVocReportFile(String newValue) {
        this.vocReportFile = newValue;
    }

    /**
     * String concatenation stores the boolean as the text "true" or "false", which is the form the
     * string checks expect.
     */
    public void setRetrieveTranscribed(boolean newValue) {
        this.retrieveTranscribed = newValue + "";
    }

    public void setCallingAeTitle(String newValue) {
        this.callingAeTitle = newValue;
    }

    public void setCalledAeTitle(String newValue) {
        this.calledAeTitle = newValue;
    }

    public boolean isDictated() {
        return (dictated);
    }

    public boolean isTranscribed() {
        return transcribed;
    }

    public String getTranscribedReport() {
        return transcribedReport;
    }

    public String getTextReportMimeType() {
        return this.textReportMimeType;
    }

    public String getTextReportUrl() {
        return this.textReportUrl;
    }

    public String getVoiceReportMimeType() {
        return this.voiceReportMimeType;
    }

    public String getVoiceReportUrl() {
        return this.voiceReportUrl;
    }

    public boolean wasSuccessful() {
        return success;
    }

    public String getUpdateStatusDetails() {
        return this.updateStatusDetails;
    }

    /**
     * Blocks the calling thread until the user closes the dialog. It throws from the Swing event
     * thread, where invokeAndWait is not allowed, and its own exceptions are swallowed.
     */
    public void showQueryConnectionError() {
        try {
            javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    SwingUtils.showInfoDialog(
                            StudyStatusUpdater.this.parentDialog, Messages
                            .getPrimaryLogger().getString("err.dlg.queryURLConnectionErr.msg"),
                            Messages.getPrimaryLogger().getString("err.dlg.queryURLConnectionErr.title"),
                            javax.swing.JOptionPane.ERROR_MESSAGE);
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Shown when a reply cannot be parsed as XML or does not contain exactly one response element.
     */
    public void showQueryResponseError() {
        try {
            javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    SwingUtils
                            .showInfoDialog(
                                    StudyStatusUpdater.this.parentDialog,
                                    Messages.getPrimaryLogger().getString("err.dlg.queryURLResponseErr.msg"),
                                    Messages.getPrimaryLogger().getString("err.dlg.queryURLResponseErr.title"),
                                    javax.swing.JOptionPane.ERROR_MESSAGE);
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * acquire is called inside try, so the finally block always releases the count, even if
     * performQuery throws. This keeps awaitIdle's count balanced.
     */
    @Override
    public void run() {
        try {
            //
            // Inicializar dialog de progreso
            //
            acquire();
            if (listener != null) {
                listener.reportProgress(threadName);
            }

            if (logProgress) {
            }

            ProgressDialog dlProgr = null;
            // The progress dialog gets a stop caption and this updater, and uses parentDialog as
            // owner when it is set, otherwise the parent frame's window.
            if (showProgress) {
                if (parentDialog != null) {
                    dlProgr = new ProgressDialog(parentDialog, Messages
                            .getPrimaryLogger().getString("queryServerProgrFrame.title"),
                            Messages.getPrimaryLogger().getString("queryServerProgrFrame.instProgressLabel"),
                            true, Messages.getPrimaryLogger().getString("frame.generic.stopCaption"), this);
                } else {
                    dlProgr = new ProgressDialog(parentContext.getWindow(), Messages
                            .getPrimaryLogger().getString("queryServerProgrFrame.title"),
                            Messages.getPrimaryLogger().getString("queryServerProgrFrame.instProgressLabel"),
                            true, Messages.getPrimaryLogger().getString("frame.generic.stopCaption"), this);
                }
                dlProgr.writeTimestamped(this, Long.MAX_VALUE, Messages.getPrimaryLogger()
                        .getString("queryServerProgrFrame.instProgressLabel"));
            }

            // success mirrors performQuery's return value and is read afterwards through
            // wasSuccessful.
            success = performQuery();

            if (logProgress) {
            }

            if (showProgress && dlProgr != null) {
                dlProgr.writeValue(this, "");
            }

            if (listener != null) {
                listener.reportFailure(threadName);
            }
        } finally {
            release();
        }
    }

    /**
     * Returns true for an update only when the reply's UpdateStatus is SUCCESS. For a dictated
     * retrieve it returns true when the audio file already exists or the download succeeded, and
     * for other retrieves when the reply was parsed. Connection failures show a dialog and return
     * false.
     */
    public boolean performQuery() {
        this.updateStatus = "";
        this.updateStatusDetails = "";

        boolean result = false;
        boolean uploadVocReport = false;

        // Parameters
        Properties params = new Properties();

        // These common parameters are sent with every query type.
        params.setProperty("QueryType", queryTypeName);
        params.setProperty("AuthenticationToken", AppState
                .getInstance().getSessionId().getAuthToken());
        params.setProperty("CliSessID", AppState
                .getInstance().getSessionId().getCliSessionId());
        params.setProperty("PatientID", patientId);
        params.setProperty("IssuerOfPatientID", issuerOfPatientId);
        params.setProperty("StudyInstanceUID", studyInstanceUid);
        params.setProperty("AccessionNumber", accessionNumber);
        params.setProperty("CallingAETitle", callingAeTitle);
        params.setProperty("CalledAETitle", calledAeTitle);

        if (queryType == 0) {
            params.setProperty("Action", action);
            if (action.equalsIgnoreCase("UpdateStudyStatus")) {
                // Each status field below is added only when it is not "asis". Example:
                // studyStatusRead "asis" with studyStatusVerified "true" sends
                // StudyStatusVerified=true and no StudyStatusRead.
                if (!studyStatusRead.equalsIgnoreCase("asis")) {
                    params.setProperty("StudyStatusRead", studyStatusRead);
                }
                if (!studyStatusDictated.equalsIgnoreCase("asis")) {
                    params.setProperty("StudyStatusDictated", studyStatusDictated);

                    if (studyStatusDictated.equalsIgnoreCase("true")) {
                        if (compressed) {
                            // The prefix of the parameter name selects the deflate upload form.
                            // The uncompressed form sends an empty Content-Encoding instead.
                            params.setProperty("Content-Encoding", "deflate");
                            params.setProperty(
                                    "file.deflate.UploadedVocReportFile", vocReportFile);
                        } else {
                            params.setProperty("Content-Encoding", "");
                            params.setProperty("file.UploadedVocReportFile", vocReportFile);
                        }
                        // A dictated upload is sent as a multipart request, without redirect
                        // handling. Every other update goes through the form branch, which follows
                        // redirects.
                        uploadVocReport = true;
                    }
                }
                if (!studyStatusTranscribed.equalsIgnoreCase("asis")) {
                    params.setProperty("StudyStatusTranscribed", studyStatusTranscribed);

                    if (studyStatusTranscribed.equalsIgnoreCase("true")) {
                        params.setProperty("TranscribedReport", transcribedReportText);
                    }
                }
                if (!studyStatusRepPresent.equalsIgnoreCase("asis")) {
                    params.setProperty("StudyStatusRepPresent", studyStatusRepPresent);
                }
                if (!studyStatusRepComplete.equalsIgnoreCase("asis")) {
                    params.setProperty("StudyStatusRepComplete", studyStatusRepComplete);
                }
                if (!studyStatusVerified.equalsIgnoreCase("asis")) {
                    params.setProperty("StudyStatusVerified", studyStatusVerified);
                }

                if (!studyStatusLockedForReading.equalsIgnoreCase("asis")) {
                    params.setProperty("StudyStatusLockedForReading", studyStatusLockedForReading);
                }
            }

            // Response data
            byte[] datos = null;

            // Request

            if (uploadVocReport) {
                // Every assignment and close of connection is done under stateLock, so that
                // shutdown never works with a half-replaced reference.
                try {
                    synchronized (stateLock) {
                        connection =
                                HttpFetch.openHead(Settings.getInstance().proxyUser);
                    }
                    HttpFetch.writeMultipart(connection, params);
                    synchronized (stateLock) {
                        connection.openWithTimeout(Settings.getInstance().timeoutMs);
                    }
                    datos = HttpFetch.readBytes(connection);
                    synchronized (stateLock) {
                        connection.closeAll();
                        connection = null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    synchronized (stateLock) {
                        try {
                            // connection may still be null if opening failed. The resulting
                            // exception is swallowed so that the cleanup always reaches the next
                            // line.
                            connection.closeAll();
                        } catch (Throwable ignored) {
                        }
                        connection = null;
                    }
                    // The dialog is shown before returning, and the null datos makes the result
                    // false below.
                    this.showQueryConnectionError();
                    datos = null;
                }
            } else {
                // Sends a form request to the same URL as the multipart branch.
                try {
                    String strUrlFile =
                            Settings.getInstance().proxyUser;
                    // Follow redirects until the final URL is reached
                    while (strUrlFile != null) {
                        synchronized (stateLock) {
                            connection = HttpFetch.openGet(strUrlFile);
                        }
                        HttpFetch.writeForm(connection, params);
                        synchronized (stateLock) {
                            connection.openWithTimeout(Settings.getInstance().timeoutMs);
                        }

                        // On a redirect, the current connection is closed and the whole request is
                        // repeated with the same parameters at the new URL. There is no hop limit.
                        // Example: A redirects to B, which redirects to C. Three connections are
                        // opened, two are closed in the loop, and C's is read.
                        URL urlRedirect = connection.getRedirectUrl();
                        if (urlRedirect != null) {
                            connection.closeAll();
                            connection = null;
                            strUrlFile = urlRedirect.toString();
                        } else {
                            strUrlFile = null;
                        }
                    }

                    // Once the loop ends, connection is the one that returned no redirect.
                    datos = HttpFetch.readBytes(connection);
                    synchronized (stateLock) {
                        connection.closeAll();
                        connection = null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    synchronized (stateLock) {
                        try {
                            connection.closeAll();
                        } catch (Throwable ignored) {
                        }
                        connection = null;
                    }
                    this.showQueryConnectionError();
                    datos = null;
                }
            }

            // Analizar resultado

            if (datos != null) {
                result = parseUpdateResponse(datos);
            } else {
                result = false;
            }

            // Actualizar registro con propiedades obtenidas
            if (result) {
                // The registry is changed only after a successful update, and the study is looked
                // up by its instance UID. If no study is found, nothing changes locally.
                Study2 st =
                        AppState.getInstance().getRegistry().findItemByName(
                                this.studyInstanceUid);

                if (st != null) {
                    if (this.studyStatusRead.equalsIgnoreCase("true")) {
                        st.setStatusRead(true);
                    } else if (this.studyStatusRead.equalsIgnoreCase("false")) {
                        st.setStatusRead(false);
                    }

                    if (this.studyStatusDictated.equalsIgnoreCase("true")) {
                        st.setStatusDictated(true);
                    } else if (this.studyStatusDictated.equalsIgnoreCase("false")) {
                        st.setStatusDictated(false);
                    }

                    if (this.studyStatusTranscribed.equalsIgnoreCase("true")) {
                        st.setStatusTranscribed(true);
                    } else if (this.studyStatusTranscribed.equalsIgnoreCase("false")) {
                        st.setStatusTranscribed(false);
                    }

                    if (this.studyStatusRepPresent.equalsIgnoreCase("true")) {
                        st.setStatusRepPresent(true);
                    } else if (this.studyStatusRepPresent.equalsIgnoreCase("false")) {
                        st.setStatusRepPresent(false);
                    }

                    if (this.studyStatusRepComplete.equalsIgnoreCase("true")) {
                        st.setStatusRepComplete(true);
                    } else if (this.studyStatusRepComplete.equalsIgnoreCase("false")) {
                        st.setStatusRepComplete(false);
                    }

                    if (this.studyStatusVerified.equalsIgnoreCase("true")) {
                        st.setStatusVerified(true);
                    } else if (this.studyStatusVerified.equalsIgnoreCase("false")) {
                        st.setStatusVerified(false);
                    }
                }
            }
        } else if (queryType == 1) {
            // Both retrieve flags are always sent as explicit "true"/"false" text.
            params.setProperty("RetrieveDictatedReport", retrieveDictated);
            params.setProperty("RetrieveTranscribedReport", retrieveTranscribed);

            if (retrieveDictated.equalsIgnoreCase("true")) {
                // The target file is <session path>/Audio/Study_<uid>.wav. Example: UID 1.2.3
                // gives Audio/Study_1.2.3.wav.
                File dAudio =
                        new File(ClientSettings.getInstance()
                        .getLocalStoragePrefs().getSessionPath()
                                + "/" + "Audio");
                File fAudio =
                        new File(dAudio, "Study_" + studyInstanceUid + ".wav");
                // Download the dictated report audio unless already present
                if (fAudio.exists()) {
                    // An existing file counts as success, and no request is sent.
                    result = true;
                } else {
                    try {
                        // Retrieve requests use Settings.proxyPassword as their URL, not the
                        // Settings.proxyUser URL that update requests use.
                        String strUrlFile =
                                Settings.getInstance().proxyPassword;
                        while (strUrlFile != null) {
                            synchronized (stateLock) {
                                connection = HttpFetch.openGet(strUrlFile);
                            }
                            HttpFetch.writeForm(connection, params);
                            synchronized (stateLock) {
                                connection.openWithTimeout(Settings.getInstance().timeoutMs);
                            }

                            URL urlRedirect = connection.getRedirectUrl();
                            if (urlRedirect != null) {
                                connection.closeAll();
                                connection = null;
                                strUrlFile = urlRedirect.toString();
                            } else {
                                strUrlFile = null;
                            }
                        }

                        // The download's result decides the retrieve's result. The reply is not
                        // parsed as XML in this branch.
                        result =
                                HttpFetch.copyToFile(connection, fAudio
                                        .getAbsolutePath(), null, 0, 0, "",
                                        null);
                        synchronized (stateLock) {
                            connection.closeAll();
                            connection = null;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        synchronized (stateLock) {
                            try {
                                connection.closeAll();
                            } catch (Throwable ignored) {
                            }
                            connection = null;
                        }
                        this.showQueryConnectionError();
                        result = false;
                    }
                }

            } else {
                // Without dictated audio, the retrieve reply is read as XML holding the statuses
                // and report links.
                byte[] datos = null;

                try {
                    String strUrlFile =
                            Settings.getInstance().proxyPassword;
                    while (strUrlFile != null) {
                        synchronized (stateLock) {
                            connection = HttpFetch.openGet(strUrlFile);
                        }
                        HttpFetch.writeForm(connection, params);
                        synchronized (stateLock) {
                            connection.openWithTimeout(Settings.getInstance().timeoutMs);
                        }

                        URL urlRedirect = connection.getRedirectUrl();
                        if (urlRedirect != null) {
                            connection.closeAll();
                            connection = null;
                            strUrlFile = urlRedirect.toString();
                        } else {
                            strUrlFile = null;
                        }
                    }

                    datos = HttpFetch.readBytes(connection);
                    synchronized (stateLock) {
                        connection.closeAll();
                        connection = null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    synchronized (stateLock) {
                        try {
                            connection.closeAll();
                        } catch (Throwable ignored) {
                        }
                        connection = null;
                    }
                    this.showQueryConnectionError();
                    datos = null;
                }

                // Parse result
                if (datos != null) {
                    result = parseRetrieveResponse(datos);
                } else {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Returns false for an empty body, or for an UpdateStatus other than SUCCESS (ignoring case),
     * without a dialog. It also returns false, with a dialog, for XML that cannot be parsed.
     */
    private boolean parseUpdateResponse(byte[] datos) {
        if ((datos == null) || (datos.length == 0)) {
            return false;
        }

        try {
            Document xmlDoc =
                    XmlUtils.createDocumentBuilder().parse(new ByteArrayInputStream(datos));

            NodeList sqResponses =
                    xmlDoc.getElementsByTagName("UpdateStudyInfoResponse");

            if (sqResponses.getLength() != 1) {
                this.showQueryResponseError();
                return true;
            }

            Node elResponse = sqResponses.item(0);

            // The status and details are stored before the check, so callers can still read the
            // server's details after a failed update.
            updateStatus = XmlUtils.getChildText(elResponse, "UpdateStatus", "");
            updateStatusDetails =
                    XmlUtils.getChildText(elResponse, "UpdateStatusDetails", "");

            if (!updateStatus.equalsIgnoreCase("SUCCESS")) {
                return false;
            }
        } catch (Exception xmlEx) {
            xmlEx.printStackTrace();
            this.showQueryResponseError();
            return false;
        }

        return true;
    }

    /**
     * Returns false for an empty body, or for XML that cannot be parsed, in which case a dialog is
     * shown. On a single response element, it overwrites all status flags and the report MIME
     * types and URLs.
     */
    private boolean parseRetrieveResponse(byte[] datos) {
        if ((datos == null) || (datos.length == 0)) {
            return false;
        }

        try {
            Document xmlDoc =
                    XmlUtils.createDocumentBuilder().parse(new ByteArrayInputStream(datos));

            NodeList sqResponses =
                    xmlDoc.getElementsByTagName("RetrieveStudyInfoResponse");

            if (sqResponses.getLength() != 1) {
                this.showQueryResponseError();
            } else {

                Node elResponse = sqResponses.item(0);

                // Each missing status element defaults to false rather than keeping the earlier
                // value.
                readStatus =
                        XmlUtils.getChildBoolean(elResponse, "StudyStatusRead", false);
                dictated =
                        XmlUtils.getChildBoolean(elResponse, "StudyStatusDictated", false);
                transcribed =
                        XmlUtils.getChildBoolean(elResponse, "StudyStatusTranscribed", false);
                repPresent =
                        XmlUtils.getChildBoolean(elResponse, "StudyStatusRepPresent", false);
                repComplete =
                        XmlUtils.getChildBoolean(elResponse, "StudyStatusRepComplete", false);
                verified =
                        XmlUtils.getChildBoolean(elResponse, "StudyStatusVerified", false);
                lockedForReading =
                        XmlUtils.getChildBoolean(elResponse, "StudyStatusLockedForReading", false);
                textReportMimeType =
                        XmlUtils.getChildText(elResponse, "TextReportMIMEType", "");
                textReportUrl =
                        XmlUtils.getChildText(elResponse, "TextReportURL", "");
                voiceReportMimeType =
                        XmlUtils.getChildText(elResponse, "VoiceReportMIMEType", "");
                voiceReportUrl =
                        XmlUtils.getChildText(elResponse, "VoiceReportURL", "");

                // The report text is read only when requested, so a retrieve without that flag
                // leaves transcribedReport unchanged.
                if (retrieveTranscribed.equalsIgnoreCase("true")) {
                    transcribedReport =
                            XmlUtils.getChildText(elResponse, "TranscribedReport", "");
                }
            }
        } catch (Exception xmlEx) {
            xmlEx.printStackTrace();
            this.showQueryResponseError();
            return false;
        }

        return true;
    }

    @Override
    public boolean isActive() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Closes whatever connection performQuery currently holds, under stateLock. It does not set
     * the field to null, so the worker's own cleanup still runs, and every Throwable is swallowed.
     */
    @Override
    public void shutdown() {
        //
        // Release active resources
        //
        try {
            synchronized (stateLock) {
                if (connection != null) {
                    connection.closeAll();
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
