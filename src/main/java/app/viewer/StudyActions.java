package app.viewer;

import it.drarivo.imageviewer.display.ImageDisplayManager;
import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.frames.LoadFromUrlDialog;
import it.drarivo.imageviewer.listeners.MessageListener;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Entry points behind the study loading menus and the PACS status commands. Each action that
 * starts loading work first passes the demo limit check, then registers its job with the viewer's
 * component manager before starting it.
 */
public class StudyActions {
    private ImageViewer viewer = null;

    public StudyActions(ImageViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Loads the files of the specified remote file set
     * 
     * @param view
     * @param resource
     */
    public void openRemoteFileSet(ViewerFrame view, ItemList resource) {
        // When the demo limit check fails, nothing is loaded and no task is created or registered.
        if (!DemoLicense.checkDemoLimit(viewer)) {
            return;
        }
        LoadOptions options = new LoadOptions();
        options.setView(view);

        // The item list is handed to the scanner as its file set. The task is registered with the
        // component manager before start, so it is tracked from its first callback.
        LoadFileSetScanner task = new LoadFileSetScanner(viewer, options, resource, true, "LoadRemoteFileSet", true);
        viewer.getComponentManager().addTask(task);
        task.start();
    }

    /**
     * Adds all the menu items to the load menu
     * 
     * @param menu The menu
     * @param frame The viewer frame
     */
    public void addOpenMenuItems(JPopupMenu menu, ViewerFrame frame) {
        // Menu items are added only for the load sources that are enabled. optionCount counts them
        // so that a separator is drawn only when something comes before the file set entries. For
        // example, with local and URL loading enabled optionCount is 2, and a separator goes
        // before the file sets.
        JMenuItem importOpt = new JMenuItem();
        JMenuItem loadURL = new JMenuItem();
        JMenuItem importNonDicom = new JMenuItem();
        int optionCount = 0;

        // Items take their text and behavior from shared actions looked up by name, so every menu
        // built here fires the same action instances.
        importOpt.setAction(ImageViewer.getInstance().getActionManager().getAction("loadDICOMFromLocalDiskShowDialog"));
        loadURL.setAction(ImageViewer.getInstance().getActionManager().getAction("loadDICOMFromURLShowDialog"));
        importNonDicom.setAction(ImageViewer.getInstance().getActionManager().getAction("importNonDICOMFromLocalDiskShowDialog"));

        if (ViewerSettings.getInstance().enableLocalFileLoad) {
            menu.add(importOpt);
            optionCount++;
        }
        if (ViewerSettings.getInstance().enableLoadByUrl) {
            menu.add(loadURL);
            optionCount++;
        }
        // Non-DICOM import needs both the original-files flag and the feature check. openFiles
        // applies the same pair of checks before importing image and PDF files.
        if (ViewerSettings.getInstance().dcmSaveOrigFilesEnabled && DemoLicense.hasFeature(524288)) {
            menu.add(importNonDicom);
            optionCount++;
        }
        // one menu item for each configured file set
        if (ViewerSettings.getInstance().enableRemoteFilesetsLoad && Settings.getInstance().getItemCount() > 0) {

            // separate with a line
            if (optionCount > 0) {
                menu.addSeparator();
            }
            int i = 0;
            // All file set entries share the one loadFileSet action. The action command carries
            // the file set name, so the handler can tell the entries apart.
            KeyBinding action = ImageViewer.getInstance().getActionManager().getAction("loadFileSet");
            // The array is sized from the item count read at build time, and entries follow
            // configuration index order.
            JMenuItem[] fsmi = new JMenuItem[Settings.getInstance().getItemCount()];
            for (int n = 0; n < fsmi.length; n++) {
                Settings.getInstance().getItem(n);
                fsmi[n] = new JMenuItem();
                fsmi[n].setAction(action);
                fsmi[n].setActionCommand(Settings.getInstance().getItem(n).getName());
                fsmi[n].setFont(SwingUtils.defaultFont);
                fsmi[n].setText(Settings.getInstance().getItem(n).getName());
                // add menu item to the menu
                menu.add(fsmi[i]);
                i++;
            }
        }
    }

    /**
     * Creates the open files menu.
     * 
     * @param frame
     *            the viewer frame
     */
    public JPopupMenu createOpenMenu(ViewerFrame frame) {
        // create popup menu
        JPopupMenu popupContent = new JPopupMenu();
        addOpenMenuItems(popupContent, null);
        return popupContent;
    }

    /**
     * Shows the load dialog.
     * 
     * @param frame
     *            the frame owning the modal dialog.
     */
    public void showLoadDialog(ViewerFrame frame) {
        // The dialog is created modal, so setVisible blocks until it is closed.
        LoadFromUrlDialog dialog = new LoadFromUrlDialog(viewer, frame, true);
        dialog.setVisible(true);
    }

    /**
     * Allows the user to choose non-DICOM image files to import
     * 
     * @param frame
     *            the parent frame of the file chooser
     */
    public void chooseNonDicomFiles(ViewerFrame frame) {
        if (!DemoLicense.checkDemoLimit(viewer)) {
            return;
        }

        // The filter only narrows what the chooser lists. Directories can also be picked, and
        // openFiles sorts each chosen path by its own suffix, not by this filter.
        JFileChooser filDialog = new JFileChooser();
        ExportFileFilter icoFilter = new ExportFileFilter();

        icoFilter.addExtension("bmp");
        icoFilter.addExtension("gif");
        icoFilter.addExtension("jpg");
        icoFilter.addExtension("png");
        icoFilter.addExtension("pdf");
        icoFilter.addExtension("tif");

        icoFilter.setDescription("Non-DICOM files");

        filDialog.setFileFilter(icoFilter);

        filDialog.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        filDialog.setMultiSelectionEnabled(true);

        // The chooser opens at the saved local load path. This method reads that path but never
        // updates it.
        filDialog.setSelectedFile(new File(ClientSettings.getInstance().getDefaultLocalLoadPath()));

        int ret = filDialog.showOpenDialog(frame);

        if (ret == JFileChooser.APPROVE_OPTION) {
            File[] paths = filDialog.getSelectedFiles();

            ImageDisplayManager manager = ImageViewer.getInstance().getDisplayManager();
            // With no current image, the dataset stays null and the imports run with no base
            // dataset.
            DicomImage image = manager.getSelectedImage();

            DicomObject dcm = null;

            if (image != null) {
                dcm = image.getDataset(); // NB: use the current dataset as base
            }

            openFiles(Arrays.asList(paths), dcm, frame);
        }
    }

    /**
     * Allows the user to choose DICOM images files to import
     * 
     * @param frame
     *            the parent frame of the file chooser
     */
    public void chooseDicomFiles(ViewerFrame frame) {
        if (!DemoLicense.checkDemoLimit(viewer)) {
            return;
        }

        JFileChooser filDialog = new JFileChooser();
        ExportFileFilter icoFilter = new ExportFileFilter();

        // DICOMDIR is matched by exact file name because it has no extension.
        icoFilter.addExtension("zip");
        icoFilter.addExtension("dic");
        icoFilter.addExtension("dcm");
        icoFilter.addExtension("pre");
        icoFilter.addExtension("ki");
        icoFilter.addFileName("DICOMDIR");

        icoFilter.setDescription("DICOM files");

        filDialog.setFileFilter(icoFilter);

        filDialog.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        filDialog.setMultiSelectionEnabled(true);

        filDialog.setSelectedFile(new File(ClientSettings.getInstance().getDefaultLocalLoadPath()));

        int ret = filDialog.showOpenDialog(frame);

        if (ret == JFileChooser.APPROVE_OPTION) {
            File[] paths = filDialog.getSelectedFiles();

            // Save off the path of the first filename chosen...
            if (paths.length > 0) {
                // Only the first selection is remembered, as an absolute path, so the next chooser
                // opens there.
                ClientSettings.getInstance().setDefaultLocalLoadPath(paths[0].getAbsolutePath());
            }
            // Chosen folders are passed on unchanged, together with any files.
            loadLocalDicomFiles(paths, frame);
        }
    }

    /**
     * Imports the specified files, split into DICOM, image and PDF files
     * 
     * @param paths
     * @param dataset
     * @param frame
     */
    public void openFiles(List<File> paths, DicomObject dataset, ViewerFrame frame) {
        // A null or empty list does nothing. Paths are grouped by the lowercase suffix of the
        // absolute path: "A.JPG" goes to images and "scan.pdf" goes to PDFs. Everything else,
        // including directories and files with no extension, is treated as DICOM.
        if (paths != null && paths.size() > 0) {

            ArrayList<File> dcmPaths = new ArrayList<File>();
            ArrayList<File> imgPaths = new ArrayList<File>();
            ArrayList<File> pdfPaths = new ArrayList<File>();

            for (File f : paths) {
                String name = f.getAbsolutePath();
                // Choose what group the file is in...
                if (name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg") || name.toLowerCase().endsWith(".png")
                        || name.toLowerCase().endsWith(".tif") || name.toLowerCase().endsWith(".tiff") || name.toLowerCase().endsWith(".bmp")
                        || name.toLowerCase().endsWith(".gif")) {
                    imgPaths.add(f);
                } else
                    // Choose what group the file is in...
                    if (name.toLowerCase().endsWith(".pdf")) {
                        pdfPaths.add(f);
                    } else {
                        // Unknown types fall through to the DICOM group, so they are attempted as
                        // DICOM.
                        dcmPaths.add(f);
                    }
            }

            // import DICOM files
            if (!dcmPaths.isEmpty() && ViewerSettings.getInstance().enableLocalFileLoad) {
                // Each group has its own gate. If a source is disabled, its files are dropped
                // without notice while the other groups still import.
                File[] dcmList = new File[dcmPaths.size()];
                dcmPaths.toArray(dcmList);

                viewer.getStudyManager().loadLocalDicomFiles(dcmList, frame);
            }

            // import non-DICOM image files
            if (!imgPaths.isEmpty() && ViewerSettings.getInstance().dcmSaveOrigFilesEnabled && DemoLicense.hasFeature(524288)) {
                // The image and PDF jobs get the same base dataset, which may be null. Both are
                // registered before they start.
                ImagesDicomizer imageTransferJob = new ImagesDicomizer(dataset, imgPaths, null);

                ImageViewer.getInstance().getComponentManager().addTask(imageTransferJob);
                imageTransferJob.start();
            }

            // import PDF images
            if (!pdfPaths.isEmpty() && ViewerSettings.getInstance().dcmSaveOrigFilesEnabled && DemoLicense.hasFeature(524288)) {
                PdfDicomizer pdf = new PdfDicomizer(dataset, pdfPaths);

                ImageViewer.getInstance().getComponentManager().addTask(pdf);
                pdf.start();
            }

        }
    }

    /**
     * Loads the supplied DICOM files...
     * 
     * @param files
     *            A list of File objects representing DICOM images or folders
     *            containing DICOM images
     */
    public void loadLocalDicomFiles(File[] files, ViewerFrame frame) {
        // This is a two-stage load. LoadFilesetTask collects the files, then a LoadFileSetScanner
        // built on that task's file set does the loading. The listener is added before start so
        // that no message is missed.
        final LoadFilesetTask task = new LoadFilesetTask(viewer, files);
        viewer.getComponentManager().addTask(task);

        // Registered to generate scan event once the worker is finished...
        task.addListener(new ValueWriter() {
            @Override
            public void writeTimestampedLog(Object sender, long progress, String text) {
                // do nothing
            }

            @Override
            public void writeTimestamped(Object sender, long timestamp, String text) {
                // do nothing
            }

            @Override
            public void writeValue(Object sender, String text) {
                // Messages can arrive while the task is still running. Only a message received
                // once the task is inactive starts the scanner.
                if (!task.isActive()) {
                    // create the load options
                    LoadOptions options = new LoadOptions();
                    options.setView(frame);
                    // NB: use the existing file structure to feed
                    // the new scanner
                    LoadFileSetScanner scanner = new LoadFileSetScanner(viewer, options, task.getFileset(), true, "LoadDICOMFilesFromLocalDisk", false);

                    viewer.getComponentManager().addTask(scanner);
                    scanner.start();
                }
            }
        });

        // Start working now!
        task.start();
    }

    /**
     * Starts a load-from job using the specified arguments
     * 
     * @param server
     * @param matchObject
     * @param options
     * @param selectedLevel
     * @param modality
     * @param optionName
     * @param progressListener
     * @param frame
     * @param errorHost
     */
    public void startLoadJob(DicomTree server, DicomRecord matchObject, LoadOptions options, int selectedLevel, String modality, String optionName,
            MessageListener progressListener, ViewerFrame frame, Component errorHost) {
        // With a match object, a retrieve job fetches that record and its children. Without one,
        // the listener runs its own query.
        if (!DemoLicense.checkDemoLimit(viewer)) {
            return;
        }

        // use the custom query listener
        QueryListener listener = new QueryListener(server, matchObject, options, selectedLevel, optionName, viewer, frame, errorHost);

        // now performs the retrieval
        if (matchObject != null) {
            SeriesRetrieveJob retTask = new SeriesRetrieveJob(server);
            // Option names containing "worklist", in any case, set the retrieve job to query level
            // 1.
            if (optionName.toLowerCase().contains("worklist")) {
                retTask.setQueryLevel(1);
            }
            // The job is registered first, then configured, and started last.
            viewer.getComponentManager().addTask(retTask);

            if (progressListener != null) {
                retTask.addProgressListener(progressListener);
            }

            retTask.addProgressListener(listener);
            retTask.setModality(modality);
            retTask.setRoot(matchObject);
            // Reusing the window forces a reload with merge mode 0. Null options leave the job's
            // own defaults.
            if (options != null && options.getReuseWindow()) {
                retTask.setForceReload(true);
                retTask.setMergeMode(0);
            }

            // always query the child records too
            retTask.setQueryChildren(true);
            retTask.start();
        } else {
            // No retrieve job is created here. The query runs with the arguments the listener was
            // built with.
            listener.runQuery();
        }
    }

    /**
     * Loads the study preceding the given one in the worklist.
     * 
     * @param currentStudy
     *            the study currently shown.
     * @param parent
     *            the parent frame opening the dialog.
     */
    public void loadPreviousStudy(Study2 currentStudy, ViewerFrame parent) {
        if (!DemoLicense.checkDemoLimit(viewer)) {
            return;
        }

        // Search through worklist and find index of current...
        int currentIndex = AppState.getInstance().getRegistry().indexOf(currentStudy);
        // An index of -1 means the study is not in the registry. That case gets its own warning,
        // separate from being the first study.
        if (currentIndex >= 0) {
            currentIndex--;
            if (currentIndex >= 0) {
                Study2 prevStudy = AppState.getInstance().getRegistry().getItem(currentIndex);
                // This should not ever return null, but better to be safe...
                if (prevStudy != null) {
                    // The load runs with no server, options, progress listener or error host, at
                    // level 0 with modality "*".
                    startLoadJob(null, prevStudy, null, 0, "*", "LoadPrevStudy", null, parent, null);
                }
            } else {
                SwingUtils.showInfoDialog(parent, Messages.getPrimaryLogger().getMessage("warn.dlg.noPrevStudyInWL.msg"),
                        Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
            }
        } else {
            SwingUtils.showInfoDialog(parent, Messages.getPrimaryLogger().getMessage("warn.dlg.studyNotFoundInWL.msg"),
                    Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Loads the study following the given one in the worklist.
     * 
     * @param currentStudy
     *            the study currently shown.
     * @param parent
     *            the parent frame opening the dialog.
     */
    public void loadNextStudy(Study2 currentStudy, ViewerFrame parent) {
        if (!DemoLicense.checkDemoLimit(viewer)) {
            return;
        }

        // Search through worklist and find index of current...
        int currentIndex = AppState.getInstance().getRegistry().indexOf(currentStudy);
        if (currentIndex >= 0) {
            currentIndex++;
            // The upper bound is the registry size, mirroring the lower bound check in
            // loadPreviousStudy.
            if (currentIndex < AppState.getInstance().getRegistry().size()) {
                Study2 nextStudy = AppState.getInstance().getRegistry().getItem(currentIndex);
                // This should not ever return null, but better to be safe...
                if (nextStudy != null) {
                    startLoadJob(null, nextStudy, null, 0, "*", "LoadNextStudy", null, parent, null);
                }
            } else {
                SwingUtils.showInfoDialog(parent, Messages.getPrimaryLogger().getMessage("warn.dlg.noNextStudyInWL.msg"),
                        Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
            }
        } else {
            SwingUtils.showInfoDialog(parent, Messages.getPrimaryLogger().getMessage("warn.dlg.studyNotFoundInWL.msg"),
                    Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Reverts the specified study to the original version before de-identify
     * 
     * @param study
     * @param owner
     */
    public void revertStudyToOriginal(Study study, ViewerFrame owner) {
        if (!DemoLicense.checkDemoLimit(viewer)) {
            return;
        }

        // A null study returns silently, after the demo check has already run.
        if (study == null) {
            return;
        }

        if (!study.isDeidentified()) {
            SwingUtils.showInfoDialog(owner, Messages.getPrimaryLogger().getMessage("msg.dlg.studyAlreadyOrig.msg"),
                    Messages.getPrimaryLogger().getMessage("msg.dlg.generic.title"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // The queue is built from the original study and goes through the study loader, not the
        // scanner tasks used for file loads.
        ItemQueue queue = study.findStudyRecord().buildDicomFile(false);
        queue.refresh(1);
        // the cached copies are the lossy ones: drop them, so the original is fetched
        for (int i = 0; i < queue.size(); i++)
            Messages.getDataDictionary().open(queue.getItem(i).getSopInstanceUidCached(), 999);

        viewer.getStudyLoader().enqueue(queue);
    }

    /**
     * Reverts the specified series to the original version before de-identify
     * 
     * @param series
     * @param owner
     */
    public void revertSeriesToOriginal(Series series, ViewerFrame owner) {
        if (!DemoLicense.checkDemoLimit(viewer)) {
            return;
        }

        if (series == null) {
            return;
        }

        if (!series.isDeidentified()) {
            SwingUtils.showInfoDialog(owner, Messages.getPrimaryLogger().getMessage("msg.dlg.seriesAlreadyOrig.msg"),
                    Messages.getPrimaryLogger().getMessage("msg.dlg.generic.title"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Same flow as revertStudyToOriginal, applied to one series.
        ItemQueue queue = series.getImage(0).getRecord().getParent().buildDicomFile(false);
        queue.refresh(1);
        // the cached copies are the lossy ones: drop them, so the original is fetched
        for (int i = 0; i < queue.size(); i++)
            Messages.getDataDictionary().open(queue.getItem(i).getSopInstanceUidCached(), 999);

        viewer.getStudyLoader().enqueue(queue);
    }

    /**
     * Locks the specified study as being open at the PACS server
     * 
     * @param owner
     * @param study
     * @param showProgress
     * @param showError
     */
    public boolean lockStudy(ViewerFrame owner, final Study study, boolean showProgress, boolean showError) {
        // The update runs synchronously through run() on the calling thread. Only the error dialog
        // is posted to the event thread. The seventh status value carries the lock flag ("true"
        // here, "false" in unlockStudy), and the other slots pass "asis".
        boolean result = false;

        // make sure that the PACS set-up a DICOM node and that we're set-up to do status updates
        if (Settings.getInstance().proxyUser.length() > 0 && Settings.getInstance().showThumbnails) {
            // we're set-up to do status updates, so fire one
            final StudyStatusUpdater uploader = new StudyStatusUpdater(viewer, owner);
            uploader.setQueryType(0);
            uploader.setShowProgress(showProgress);
            uploader.setLogProgress(false);

            uploader.setPatientId(study.getPatientId());
            uploader.setIssuerOfPatientId(study.getIssuerOfPatientId());

            uploader.setStudyInstanceUid(study.getStudyInstanceUid());
            uploader.setAccessionNumber(study.getAccessionNumber());

            uploader.setCalledAeTitle(study.getCalledAeTitle());
            uploader.setCallingAeTitle(study.getCallingAeTitle());

            uploader.setStudyStatuses("asis", "asis", "asis",
                    "asis", "asis", "asis",
                    "true");

            uploader.run();

            if (uploader.wasSuccessful()) {
                result = true;
                // On success the study becomes locked and writable. On failure it becomes unlocked
                // and read-only, which confirmContinueUnlocked then asks about.
                study.setLocked(true);
                study.setReadOnly(false);
            } else {
                // something went wrong - we couldn't mark the study as locked
                if (showError) {
                    // NOTE: we need to run the question dialog on the AWT event thread
                    SwingUtils.runOnEventThread(new Runnable() {
                        @Override
                        public void run() {
                            SwingUtils.showChoiceDialog(
                                    owner,
                                    Messages.getPrimaryLogger().getMessage("warn.dlg.lockStudyFailedPre.msg") + "\r\n" + study.toString() + "\r\n\r\n" + "["
                                            + uploader.getUpdateStatusDetails() + "]\r\n\r\n" +
                                            Messages.getPrimaryLogger().getMessage("warn.dlg.lockStudyFailedPost.msg"),
                                    Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
                        }
                    }, true);
                }

                // locking failed, state it clearly for the user
                study.setLocked(false);
                study.setReadOnly(true);
            }

            // mark the study as being "locked status read"
            study.setLockStatusChecked(true);
        } else {
            // there's no PACS set-up, so we cannot mark the study as open
        }

        // Returns false, leaving the study untouched, when there is no PACS node or status updates
        // are disabled.
        return result;
    }

    /**
     * Sends the lock status update again for a study this viewer holds locked, so the lock at the
     * PACS server does not expire. Studies that are not locked are skipped.
     */
    public boolean renewLock(ViewerFrame owner, Study study, boolean showProgress, boolean showError) {
        if (study == null || !study.isLocked()) {
            return false;
        }
        return lockStudy(owner, study, showProgress, showError);
    }

    /**
     * Unlocks the specified study as being completed by the user
     * 
     * @param owner
     * @param study
     * @param showProgress
     * @param showError
     */
    public boolean unlockStudy(ViewerFrame owner, final Study study, boolean showProgress, boolean showError) {
        // Same update as lockStudy with the lock flag set to "false". A failure here leaves the
        // lock and read-only flags as they were.
        boolean result = false;

        // make sure that the PACS set-up a DICOM node and that we're set-up to do status updates
        if (Settings.getInstance().proxyUser.length() > 0 && Settings.getInstance().showThumbnails) {
            // we're set-up to do status updates, so fire one
            final StudyStatusUpdater uploader = new StudyStatusUpdater(viewer, owner);
            uploader.setQueryType(0);
            uploader.setShowProgress(showProgress);
            uploader.setLogProgress(false);

            uploader.setPatientId(study.getPatientId());
            uploader.setIssuerOfPatientId(study.getIssuerOfPatientId());

            uploader.setStudyInstanceUid(study.getStudyInstanceUid());
            uploader.setAccessionNumber(study.getAccessionNumber());

            uploader.setCalledAeTitle(study.getCalledAeTitle());
            uploader.setCallingAeTitle(study.getCallingAeTitle());

            uploader.setStudyStatuses("asis", "asis", "asis",
                    "asis", "asis", "asis",
                    "false");

            uploader.run();

            if (uploader.wasSuccessful()) {
                result = true;
                // Only the lock flag changes. Read-only is left as it is.
                study.setLocked(false);
            } else {
                // something went wrong - we couldn't mark the study as unlocked
                if (showError) {
                    // NOTE: we need to run the question dialog on the AWT event thread
                    SwingUtils.runOnEventThread(new Runnable() {
                        @Override
                        public void run() {
                            SwingUtils.showChoiceDialog(
                                    owner,
                                    Messages.getPrimaryLogger().getMessage("warn.dlg.unlockStudyFailedPre.msg") + "\r\n" + study.toString() + "\r\n\r\n"
                                            + uploader.getUpdateStatusDetails(),
                                    Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
                        }
                    }, true);
                }

            }
        } else {
            // there's no PACS set-up, so we cannot mark the study as unlocked
        }

        return result;
    }

    /**
     * Marks the specified study as being read
     * 
     * @param omsgr
     * @param study
     * @param showProgress
     * @param showError
     */
    public boolean markAsRead(final ViewerFrame omsgr, final Study study, boolean showProgress, boolean showError) {
        // Requires only a PACS node. Unlike lock and unlock, statusUpdatesEnabled is not checked.
        // The first status slot carries the read flag.
        boolean result = false;

        // make sure that the PACS set-up a DICOM node
        if (Settings.getInstance().proxyUser.length() > 0) {

            final int[] dchoice = new int[] { JOptionPane.YES_OPTION };

            int choice = dchoice[0];
            if (choice == JOptionPane.YES_OPTION) {
                // we're set-up to do status updates, so fire one
                final StudyStatusUpdater uploader = new StudyStatusUpdater(viewer, omsgr);
                uploader.setQueryType(0);
                uploader.setShowProgress(showProgress);
                uploader.setLogProgress(false);

                uploader.setPatientId(study.getPatientId());
                uploader.setIssuerOfPatientId(study.getIssuerOfPatientId());

                uploader.setStudyInstanceUid(study.getStudyInstanceUid());
                uploader.setAccessionNumber(study.getAccessionNumber());

                uploader.setStudyStatuses("true", "asis", "asis",
                        "asis", "asis", "asis",
                        "asis");

                uploader.setCallingAeTitle(study.getCallingAeTitle());
                uploader.setCalledAeTitle(study.getCalledAeTitle());

                uploader.run();

                if (uploader.wasSuccessful()) {
                    result = true;
                    study.setRead(true);
                } else {
                    if (showError) {
                        SwingUtils.runOnEventThread(new Runnable() {
                            @Override
                            public void run() {
                                // Warn about a failed attempt at marking the study as read.
                                SwingUtils.showInfoDialog(omsgr,

                                        Messages.getPrimaryLogger().getMessage("warn.dlg.markAsReadFailedPre.msg") + "\r\n" + study.toString() + "\r\n\r\n"
                                                + uploader.getUpdateStatusDetails(),

                                        Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
                            }
                        }, true);
                    }
                }
            }

            // The read status is marked as checked whether or not the update succeeded.
            // markAsUnread never sets it.
            study.setReadStatusChecked(true);
        }

        return result;
    }

    /**
     * Marks the specified study as being unread
     * 
     * @param omsgr
     * @param study
     * @param showProgress
     * @param showError
     * @return true if the status update succeeded
     */
    public boolean markAsUnread(final ViewerFrame omsgr, final Study study, boolean showProgress, boolean showError) {
        boolean result = false;

        // make sure that the PACS set-up a DICOM node
        if (Settings.getInstance().proxyUser.length() > 0) {
            // we're set-up to do status updates, so fire one
            final StudyStatusUpdater uploader = new StudyStatusUpdater(viewer, omsgr);
            uploader.setQueryType(0);
            uploader.setShowProgress(showProgress);
            uploader.setLogProgress(false);

            uploader.setPatientId(study.getPatientId());
            uploader.setIssuerOfPatientId(study.getIssuerOfPatientId());

            uploader.setStudyInstanceUid(study.getStudyInstanceUid());
            uploader.setAccessionNumber(study.getAccessionNumber());

            // The first slot set to "false" clears the read flag. All other slots stay "asis".
            uploader.setStudyStatuses("false", "asis", "asis",
                    "asis", "asis", "asis",
                    "asis");

            uploader.setCallingAeTitle(study.getCallingAeTitle());
            uploader.setCalledAeTitle(study.getCalledAeTitle());

            uploader.run();

            if (uploader.wasSuccessful()) {
                result = true;
                study.setRead(false);
            } else {
                if (showError) {
                    SwingUtils.runOnEventThread(new Runnable() {
                        @Override
                        public void run() {
                            // Warn about a failed attempt at marking the study as unread.
                            SwingUtils.showInfoDialog(omsgr,

                                    Messages.getPrimaryLogger().getMessage("warn.dlg.markAsUnreadFailedPre.msg") + "\r\n" + study.toString() + "\r\n\r\n"
                                            + uploader.getUpdateStatusDetails(),

                                    Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
                        }
                    }, true);
                }
            }
        }

        return result;
    }

    /**
     * Marks the specified study as being verified
     * 
     * @param omsgr
     * @param study
     * @param showProgress
     * @param showError
     */
    public boolean markAsVerified(final ViewerFrame omsgr, final Study study, boolean showProgress, boolean showError) {
        boolean result = false;

        // make sure that the PACS set-up a DICOM node
        if (Settings.getInstance().proxyUser.length() > 0) {
            // we're set-up to do status updates, so fire one
            final StudyStatusUpdater uploader = new StudyStatusUpdater(viewer, omsgr);
            uploader.setQueryType(0);
            uploader.setShowProgress(showProgress);
            uploader.setLogProgress(false);

            uploader.setPatientId(study.getPatientId());
            uploader.setIssuerOfPatientId(study.getIssuerOfPatientId());

            uploader.setStudyInstanceUid(study.getStudyInstanceUid());
            uploader.setAccessionNumber(study.getAccessionNumber());

            // The sixth slot carries the verified flag. Here it is set to "true", and
            // markAsUnverified sends "false".
            uploader.setStudyStatuses("asis", "asis", "asis",
                    "asis", "asis", "true",
                    "asis");

            uploader.setCallingAeTitle(study.getCallingAeTitle());
            uploader.setCalledAeTitle(study.getCalledAeTitle());

            uploader.run();

            if (uploader.wasSuccessful()) {
                result = true;
                study.setVerified(true);
            } else {
                if (showError) {
                    SwingUtils.runOnEventThread(new Runnable() {
                        @Override
                        public void run() {
                            // Warn about a failed attempt at marking the study as verified.
                            SwingUtils.showInfoDialog(omsgr,

                                    Messages.getPrimaryLogger().getMessage("warn.dlg.markAsVerifiedFailedPre.msg") + "\r\n" + study.toString() + "\r\n\r\n"
                                            + uploader.getUpdateStatusDetails(),

                                    Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
                        }
                    }, true);
                }
            }
        }

        return result;
    }

    /**
     * Marks the specified study as unverified
     * 
     * @param omsgr
     * @param study
     * @param showProgress
     * @param showError
     * @return true if the status update succeeded
     */
    public boolean markAsUnverified(final ViewerFrame omsgr, final Study study, boolean showProgress, boolean showError) {
        boolean result = false;

        // make sure that the PACS set-up a DICOM node
        if (Settings.getInstance().proxyUser.length() > 0) {
            // we're set-up to do status updates, so fire one
            final StudyStatusUpdater uploader = new StudyStatusUpdater(viewer, omsgr);
            uploader.setQueryType(0);
            uploader.setShowProgress(showProgress);
            uploader.setLogProgress(false);

            uploader.setPatientId(study.getPatientId());
            uploader.setIssuerOfPatientId(study.getIssuerOfPatientId());

            uploader.setStudyInstanceUid(study.getStudyInstanceUid());
            uploader.setAccessionNumber(study.getAccessionNumber());

            uploader.setStudyStatuses("asis", "asis", "asis",
                    "asis", "asis", "false",
                    "asis");

            uploader.setCallingAeTitle(study.getCallingAeTitle());
            uploader.setCalledAeTitle(study.getCalledAeTitle());

            uploader.run();

            if (uploader.wasSuccessful()) {
                result = true;
                study.setVerified(false);
            } else {
                if (showError) {
                    SwingUtils.runOnEventThread(new Runnable() {
                        @Override
                        public void run() {
                            // Warn about a failed attempt at marking the study as unverified.
                            SwingUtils.showInfoDialog(omsgr,

                                    Messages.getPrimaryLogger().getMessage("warn.dlg.markAsUnverifiedFailedPre.msg") + "\r\n" + study.toString() + "\r\n\r\n"
                                            + uploader.getUpdateStatusDetails(),
                                    Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
                        }
                    }, true);
                }

            }
        }

        return result;
    }

    /**
     * Checks whether the selected or displayed study is read-only and, if so, asks the user whether to continue with the unlocked study
     * 
     * @param owner
     */
    public boolean confirmContinueUnlocked(ViewerFrame owner) {
        // Prefers the study of a single selected entry. Otherwise it uses the study of the
        // currently displayed image.
        Study study = null;

        if (AppState.getInstance().getStore().getPrimaryQueue().size() == 1) {
            study = AppState.getInstance().getStore().getPrimaryQueue().getItem(0);
        }
        if (study == null && ImageViewer.getInstance().getDisplayManager().getSelectedImage() != null) {
            study = ImageViewer.getInstance().getDisplayManager().getSelectedImage().getSeries().getStudy();
        }
        if (study == null) {
            return false;
        }

        // make sure that the PACS set-up a DICOM node and that we're set-up to do
        // status updates
        if (Settings.getInstance().showThumbnails && Settings.getInstance().proxyUser.length() > 0) {
            // Asks only for read-only studies, and only when status updates are on and a PACS node
            // is set. In every other case the method returns true without asking.
            if (study != null && study.isReadOnly() || study == null) {
                int[] choice = new int[1];
                choice[0] = JOptionPane.YES_OPTION;

                // the study is opened in read-only mode
                choice[0] = SwingUtils.showYesNoDialog(owner,

                        Messages.getPrimaryLogger().getMessage("warn.dlg.continueWithUnlockedStudyPre.msg") + "\r\n" + study.toString() + "\r\n" +

                        Messages.getPrimaryLogger().getMessage("warn.dlg.continueWithUnlockedStudyPost.msg"),

                        Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.YES_NO_OPTION);

                // so now decide what to do...
                if (choice[0] == JOptionPane.YES_OPTION) {
                    // Only a yes answer continues. Any other dialog result returns false.
                    return true;
                } else {
                    // he doesn't want to open this study, so don't open it...
                    return false;
                }
            } else {
                // we're set-up to do status updates and the study has been locked...
                return true;
            }
        } else {
            // we're not set-up to do status fetches, so there's no point in asking
            return true;
        }
    }
}
