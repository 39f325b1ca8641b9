/*
 * Sends the Study Instance UIDs of the selected studies, the session credentials and a device id
 * to a server endpoint as a burn job. It then polls a second endpoint with the returned job id
 * until the job leaves the INPROCESS state. run drives the whole sequence on the calling thread.
 * parseSubmitResponse and parseStatusResponse fill the shared fields jobId, jobStatus, errorCode
 * and errorDetails, which the show* methods read when they build their messages. Each dialog is
 * shown through SwingUtilities.invokeAndWait, so run must not be called on the Swing event thread,
 * where invokeAndWait throws.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.frames.ProgressDialog;

import java.io.ByteArrayInputStream;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Submits selected studies to the server-burn service, offers to clear the
 * compilation and polls for completion. Intended to be run on a background
 * thread via the standard {@code Runnable} pattern.
 *
 * Constructor takes (viewer, parent frame, study selection, device id).
 */
public class BurnSubmitter implements Runnable {

    private ImageViewer viewer = null;

    /**
     * Owner window for the progress dialog and for every message dialog shown by this class.
     */
    private ViewerFrame parentWindow = null;

    private ContentTableModel studySelection = null;

    /**
     * Set back to true at the start of run. Becomes false when the submit POST throws or returns
     * no bytes, or when the response is anything but a single SUCCESS reply.
     */
    private boolean submitOk = true;

    /**
     * Result of the current polling round only. It is reset to true at the top of each round, so a
     * false value always belongs to the last request sent.
     */
    private boolean jobOk = true;

    /**
     * Sent unchanged as the DeviceID request parameter.
     */
    private String deviceId = "";

    /**
     * Filled from the ErrorDetails element only on a failure path of either parse method.
     * Otherwise it keeps its earlier value, which starts as the empty string. It is appended to
     * the submit-failed and job-failed messages.
     */
    private String errorDetails = "";

    /**
     * Taken from the JobID element of the submit response, or the empty string if that element is
     * absent. It is sent as JobID on every status poll and shown in most dialogs.
     */
    private String jobId = "";

    /**
     * Last JobStatus read from a status response, or "FailedParsing" when no single response
     * element could be read. The polling loop continues only while this equals INPROCESS, ignoring
     * case.
     */
    private String jobStatus = "";

    /**
     * Filled from the ErrorCode element on the same failure paths as errorDetails, and shown next
     * to it in the error messages.
     */
    private String errorCode = "";

    public BurnSubmitter(ImageViewer viewer, ViewerFrame parentWindow,
            ContentTableModel studySelection, String deviceId) {
        this.viewer = viewer;
        this.parentWindow = parentWindow;
        this.studySelection = studySelection;
        this.deviceId = deviceId;
    }

    /**
     * Submits once, then polls for as long as the job is in process. If the submission fails, it
     * returns without polling. In every outcome, the study selection is cleared whenever its query
     * was cancelled.
     */
    @Override
    public void run() {

        //
        // Create progress frame
        //
        ProgressDialog progressFrame =
                new ProgressDialog(parentWindow.getWindow(), Messages.getPrimaryLogger().getString("burnMediaProgrFrame.title"),
                        Messages.getPrimaryLogger().getString("burnMediaProgrFrame.submitToServerLabel"), false, null);
        progressFrame.writeTimestamped(this, Long.MAX_VALUE, Messages
                .getPrimaryLogger().getString("burnMediaProgrFrame.submitToServerLabel"));

        //
        // Process data
        //
        StringBuffer lstSuids = new StringBuffer();
        // Joins the UIDs with commas and no trailing separator. Example: two studies with UIDs
        // 1.2.3 and 1.2.4 give "1.2.3,1.2.4". An empty selection gives an empty string, and the
        // request is still sent.
        Vector stItems = this.studySelection.getStudyItems();
        for (int iies = 0; iies < stItems.size(); iies++) {
            if (iies > 0) {
                lstSuids.append(",");
            }
            // Each item is cast to Study2. Any other item type throws ClassCastException here,
            // which is outside every try block and ends run.
            lstSuids.append(((Study2) stItems.elementAt(iies)).getStudyInstanceUid());
        }
        System.out.println("List of Study Instance UIDs for burning: "
                + lstSuids.toString());

        // Reset so that a second call of run on the same instance does not inherit an earlier
        // failure.
        submitOk = true;
        byte[] bytesSubmit = null;
        try {
            //
            // Prepare parameters
            //
            Properties omUrlParams = new Properties();
            // Credentials are read from the current session at the moment of the request, not when
            // the constructor runs.
            omUrlParams.setProperty("AuthenticationToken", AppState
                    .getInstance().getSessionId().getAuthToken());
            omUrlParams.setProperty("CliSessID", AppState
                    .getInstance().getSessionId().getCliSessionId());
            omUrlParams.setProperty("StudyInstanceUIDs", lstSuids.toString());
            omUrlParams.setProperty("DeviceID", deviceId);

            //
            // Send query
            //

            bytesSubmit = HttpFetch.postForBytes(
                    Settings.getInstance().reportTitle, omUrlParams);
        } catch (Exception ex) {
            // Any exception, including network failures, is only printed. The empty-response check
            // below then turns it into the user-facing failure dialog.
            ex.printStackTrace();
            submitOk = false;
        }

        //
        // Hide progress window
        //
        progressFrame.writeValue(this, Messages.getPrimaryLogger().getString("burnMediaProgrFrame.submitToServerLabel"));

        //
        // Parse result
        //
        if (!submitOk || bytesSubmit == null || bytesSubmit.length == 0) {
            // A null or empty body counts as a failure just like an exception. On a first run the
            // dialog then shows "[JobID=, ErrorCode=, ErrorDetails=]", because nothing has been
            // parsed yet.
            submitOk = false;
            showSubmitFailed();
            if (studySelection.isQueryCancelled()) {
                studySelection.clear();
            }
        } else {
            // parseSubmitResponse shows its own failure dialog, so this branch must not show a
            // second one.
            submitOk = parseSubmitResponse(bytesSubmit);

            if (!submitOk) {
                if (studySelection.isQueryCancelled()) {
                    studySelection.clear();
                }
                // Returning here skips polling entirely, because there is no usable job id.
                return;
            } else {
                if (studySelection.isQueryCancelled()) {
                    studySelection.clear();
                } else {
                    // The user is asked only when the selection's query was not cancelled. A
                    // cancelled selection has already been cleared on the line above.
                    confirmClearCompilation();
                }
            }

            //
            // Wait for job to be completed
            //
            boolean undone = true;
            // Polling runs only while Settings.languageCode is non-empty. With an empty value, run
            // ends right after the submission and no status dialog appears.
            while (undone
                    && Settings.getInstance().languageCode.length() > 0) {

                jobOk = true;
                byte[] bytesStatus = null;
                try {
                    //
                    // Prepare parameters
                    //
                    Properties omUrlParams = new Properties();
                    omUrlParams.setProperty("AuthenticationToken", AppState
                            .getInstance().getSessionId().getAuthToken());
                    omUrlParams.setProperty("CliSessID", AppState
                            .getInstance().getSessionId().getCliSessionId());
                    // jobId comes from the submit response and may be the empty string if that
                    // response had no JobID element.
                    omUrlParams.setProperty("JobID", jobId);

                    //
                    // Send query
                    //

                    bytesStatus = HttpFetch.postForBytes(
                            Settings.getInstance().languageCode, omUrlParams);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    jobOk = false;
                }

                //
                // Parse result
                //
                if (!jobOk || bytesStatus == null || bytesStatus.length == 0) {
                    jobOk = false;
                    // A single failed status request ends polling for good. There is no retry.
                    showStatusCheckFailed();
                    break;
                } else {
                    // parseStatusResponse shows the outcome dialog itself: success for COMPLETE,
                    // and an error for ABORTED, any other status or an unreadable reply. It
                    // returns true only for COMPLETE and INPROCESS.
                    jobOk = parseStatusResponse(bytesStatus);

                    if (!jobOk) {
                        break;
                    }

                    // While the job stays INPROCESS, the loop waits 10 s between polls with no
                    // upper bound on rounds. Example: a job that finishes after 25 s is seen as
                    // complete on the fourth poll, about 30 s after the first.
                    if (jobStatus.equalsIgnoreCase("INPROCESS")) {
                        try {
                            // The interruption exception is swallowed, which clears the interrupt
                            // flag. Interrupting this thread therefore only shortens one wait and
                            // does not stop polling.
                            Thread.sleep(10000);
                        } catch (Exception ex2) {
                        }
                    } else {
                        // Reached only for COMPLETE, because every other non-INPROCESS status
                        // already returned false and broke out above.
                        undone = false;
                    }
                }

            } // while job undone
        } // job submitted OK

    }

    /**
     * Requires exactly one SubmitBurnJobResponse element; zero or several count as failure.
     * Returns true only when SubmitStatus equals SUCCESS, ignoring case. Each false path shows the
     * submit-failed dialog exactly once. When the element count is wrong, jobId, errorCode and
     * errorDetails keep their earlier values.
     */
    private boolean parseSubmitResponse(byte[] xmlData) {
        try {
            Document xmlDoc =
                    XmlUtils.createDocumentBuilder().parse(
                            new ByteArrayInputStream(xmlData));

            NodeList sqResponses =
                    xmlDoc.getElementsByTagName("SubmitBurnJobResponse");

            if (sqResponses.getLength() != 1) {
                showSubmitFailed();
                return false;
            }

            Node elResponse = sqResponses.item(0);

            String submitStatus =
                    XmlUtils.getChildText(elResponse, "SubmitStatus",
                            "");
            // jobId is stored before the status is checked, so a FAILURE reply still shows the job
            // id in the dialog.
            jobId = XmlUtils.getChildText(elResponse, "JobID", "");

            if (submitStatus.equalsIgnoreCase("SUCCESS")) {
                return true;
            } else if (submitStatus.equalsIgnoreCase("FAILURE")) {
                errorCode =
                        XmlUtils.getChildText(elResponse, "ErrorCode", "");
                errorDetails =
                        XmlUtils
                                .getChildText(elResponse, "ErrorDetails", "");
                showSubmitFailed();
                return false;
            } else {
                errorCode =
                        XmlUtils.getChildText(elResponse, "ErrorCode", "");
                errorDetails =
                        XmlUtils
                                .getChildText(elResponse, "ErrorDetails", "");
                showSubmitFailed();
                return false;
            }

        } catch (Exception ex) {
            // Malformed XML and any other parsing exception end up here, and show the same
            // submit-failed dialog.
            ex.printStackTrace();
            showSubmitFailed();
            return false;
        }

    }

    /**
     * Returns true for COMPLETE and INPROCESS, and the caller then decides from jobStatus whether
     * to poll again. Each false path shows exactly one error dialog, so the caller only has to
     * break out of its loop.
     */
    private boolean parseStatusResponse(byte[] xmlData) {
        try {
            Document xmlDoc =
                    XmlUtils.createDocumentBuilder().parse(
                            new ByteArrayInputStream(xmlData));

            NodeList sqResponses =
                    xmlDoc.getElementsByTagName("ServerBurnJobStatusResponse");

            if (sqResponses.getLength() != 1) {
                // This marker makes jobStatus differ from INPROCESS, so nothing reading it
                // afterwards treats the job as still running.
                jobStatus = "FailedParsing";
                showStatusCheckFailed();
                return false;
            }

            Node elResponse = sqResponses.item(0);

            jobStatus =
                    XmlUtils.getChildText(elResponse, "JobStatus", "");
            String tmpJobId =
                    XmlUtils.getChildText(elResponse, "JobID", "");

            if (jobStatus.equalsIgnoreCase("COMPLETE")) {
                // ok
                showJobSucceeded();
                return true;
            } else if (jobStatus.equalsIgnoreCase("INPROCESS")) {
                // still processing
                return true;
            } else if (jobStatus.equalsIgnoreCase("ABORTED")) {
                showJobAborted();
                return false;
            } else {
                errorCode =
                        XmlUtils.getChildText(elResponse, "ErrorCode", "");
                errorDetails =
                        XmlUtils
                                .getChildText(elResponse, "ErrorDetails", "");
                showJobFailed();
                return false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            jobStatus = "FailedParsing";
            showStatusCheckFailed();
            return false;
        }

    }

    /**
     * invokeAndWait blocks this worker thread until the user dismisses the dialog. Any exception
     * from invokeAndWait, such as an interruption, is swallowed, so the worker simply continues.
     */
    private void showSubmitFailed() {
        try {
            javax.swing.SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    String strMsg = Messages.getPrimaryLogger().getString("err.dlg.submitServerBurnFailed.msg");
                    strMsg +=
                            ("\n" + "[JobID="
                                    + jobId
                                    + ", ErrorCode=" + errorCode
                                    + ", ErrorDetails=" + errorDetails + "]");
                    SwingUtils
                            .showInfoDialog(
                                    parentWindow,
                                    strMsg,
                                    Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
                                    javax.swing.JOptionPane.ERROR_MESSAGE);
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * No job details are appended here, because the job's state is unknown when the status request
     * itself failed.
     */
    private void showStatusCheckFailed() {
        try {
            javax.swing.SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    SwingUtils
                            .showInfoDialog(
                                    parentWindow,
                                    Messages.getPrimaryLogger().getString("err.dlg.checkServerBurnStatusFailed.msg"),
                                    Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
                                    javax.swing.JOptionPane.ERROR_MESSAGE);
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Shown for any job status other than COMPLETE, INPROCESS or ABORTED. The JobID, ErrorCode and
     * ErrorDetails come from the last parsed status response.
     */
    private void showJobFailed() {
        try {
            javax.swing.SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    String strMsg = Messages.getPrimaryLogger().getString("err.dlg.serverBurnJobFailed.msg");
                    strMsg +=
                            ("\n" + "[JobID="
                                    + jobId
                                    + ", ErrorCode=" + errorCode
                                    + ", ErrorDetails=" + errorDetails + "]");
                    SwingUtils
                            .showInfoDialog(
                                    parentWindow,
                                    strMsg,
                                    Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
                                    javax.swing.JOptionPane.ERROR_MESSAGE);
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Only the job id is appended here, because the aborted branch does not read ErrorCode or
     * ErrorDetails.
     */
    private void showJobAborted() {
        try {
            javax.swing.SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    String strMsg = Messages.getPrimaryLogger().getString("err.dlg.serverBurnJobAborted.msg");
                    strMsg += ("\n" + "[JobID=" + jobId + "]");
                    SwingUtils
                            .showInfoDialog(
                                    parentWindow,
                                    strMsg,
                                    Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
                                    javax.swing.JOptionPane.ERROR_MESSAGE);
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Informational dialog with the job id, shown once when a status poll returns COMPLETE.
     */
    private void showJobSucceeded() {
        try {
            javax.swing.SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    String strMsg = Messages.getPrimaryLogger().getString("msg.dlg.serverBurnJobSucceeded.msg");
                    strMsg += ("\n" + "[JobID=" + jobId + "]");
                    SwingUtils
                            .showInfoDialog(
                                    parentWindow,
                                    strMsg,
                                    Messages.getPrimaryLogger().getString("msg.dlg.generic.title"),
                                    javax.swing.JOptionPane.INFORMATION_MESSAGE);
                }
            });
        } catch (Exception ex) {
        }
    }

    private void confirmClearCompilation() {
        try {
            // A one-element array carries the answer out of the anonymous Runnable, which can only
            // capture final locals.
            final int[] retSelection = new int[1];
            javax.swing.SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    retSelection[0] =
                            SwingUtils
                                    .showYesNoCancelDialog(
                                            parentWindow,
                                            Messages.getPrimaryLogger().getString("msg.dlg.clearCompilationAfterSubmit.msg"),
                                            Messages.getPrimaryLogger().getString("msg.dlg.generic.title"),
                                            javax.swing.JOptionPane.YES_NO_OPTION);
                }
            });
            // Only an explicit Yes clears the selection. No, or closing the dialog, leaves it as
            // it is. If invokeAndWait throws, this check is skipped entirely.
            if (retSelection[0] == javax.swing.JOptionPane.YES_OPTION) {
                studySelection.clear();
            }
        } catch (Exception ex) {
        }
    }
}
