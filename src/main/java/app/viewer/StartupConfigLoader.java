/*
 * Copies launch parameters from the viewer's applet into the settings objects returned by the
 * various getInstance() calls and into static fields of other classes, then reports later whether
 * a new parameter set differs in its connection-related values. Every value is read through
 * getParameter, which asks the viewer's applet and falls back to a caller default. The typed
 * getters build on it and return their default when text is missing or cannot be parsed.
 * applyStartupParams applies the full set and then loads the indexed lists: window presets,
 * DICOMDIR URLs, filesets, purge tasks and periodic calls. applyMinimalStartupParams applies only
 * the load-related subset. hasConfigChanged compares the current parameters with the fields those
 * methods wrote, so its answer means something only after one of them has run.
 */
package app.viewer;

import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ZoomManager;
import it.drarivo.imageviewer.frames.CreateEditSRDialog;
import it.drarivo.medicalcore.dictionary.DicomDictionary;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Keeps no state besides the viewer. Every result is written into objects reached through
 * getInstance() or through static setters. Calling an apply method again overwrites what a
 * previous call stored, except where a parameter is absent and the current value serves as the
 * default.
 */
public class StartupConfigLoader
{
    /**
     * Source of every parameter value. getParameter dereferences viewer.applet on each call, so
     * the constructor argument has to be non-null, with its applet set, before any getter or apply
     * method runs.
     */
    private ImageViewer viewer;
    
    public StartupConfigLoader(final ImageViewer viewer) {
        this.viewer = null;
        this.viewer = viewer;
    }
    
    /**
     * Applies every supported parameter in a fixed order and always returns true. All steps share
     * one try block: if any step throws, the stack trace is printed and every later step is
     * skipped, including the indexed lists loaded at the end. Values written before the failure
     * stay in place.
     */
    public boolean applyStartupParams() {
        try {
            // A missing or non-numeric jnlpTimestamp stores 0. Most calls below pass the setting's
            // current value as default, so a missing parameter leaves that setting as it was.
            // Calls with a literal default such as false, true, "" or "ignore" reset their setting
            // on every run when the parameter is absent.
            AppState.getInstance().setTimestamp(this.getLongParam("jnlpTimestamp", 0L));
            ViewerSettings.getInstance().autoExitOnStartup = this.getBooleanParam("autoExitOnStartup", ViewerSettings.getInstance().autoExitOnStartup);
            ViewerSettings.getInstance().setOverlayVisibleFlag(this.getBooleanParam("keepAppAliveUponExit", ViewerSettings.getInstance().isOverlayVisibleFlag()));
            Settings.getInstance().showScrollbars = this.getBooleanParam("clearExistingFilesetsOnNewAct", Settings.getInstance().showScrollbars);
            Settings.getInstance().showMeasure = this.getBooleanParam("clearExistingStudiesOnNewAct", Settings.getInstance().showMeasure);
            final boolean obfuscateLocalCache = this.getBooleanParam("obfuscateLocalCache", false);
            Messages.getDataDictionary().setSecure(obfuscateLocalCache);
            // getFloatParam applies Float.parseFloat to the raw text. A value that cannot be
            // parsed keeps the current scale limit, because that limit is passed in as the
            // default.
            ImageTransformer.setScaleLimit(this.getFloatParam("scaleSubsampleThreshold", ImageTransformer.getScaleLimit()));
            ZoomManager.setSmoothScaling(this.getBooleanParam("multiStepDownsizing", ZoomManager.getSmoothScaling()));
            ClientSettings.getInstance().setMpr3dViewEnabled(this.getBooleanParam("mpr3DViewEnabled", ClientSettings.getInstance().isMpr3dViewEnabled()));
            CreateEditSRDialog.setWarningOnSave(this.getBooleanParam("warningOnSaveSREnabled", CreateEditSRDialog.isWarningOnSave()));
            SrExporter.setExportKeyObjects(this.getBooleanParam("exportLinkedImagesInSRAsKO", SrExporter.isExportKeyObjects()));
            SrExporter.setCheckMissingLinkedImages(this.getBooleanParam("checkForMissingLinkedImagesOnSRExport", SrExporter.isCheckMissingLinkedImages()));
            // When the parameter is absent, the default "30%" is returned. That default takes the
            // percentage branch below, so the cache becomes 30 percent of the maximum heap, not
            // the current megabyte count.
            final String tileCacheSize = this.getParameter("tileCacheSizeMegabytes", "30%");
            // 37 is the char code of '%'. A value that contains it is read as a share of the JVM's
            // maximum heap; any other value is read as a plain megabyte count.
            if (tileCacheSize != null && tileCacheSize.indexOf(37) >= 0) {
                // a percentage of the maximum heap size
                final double percent = this.getDoubleParam("tileCacheSizeMegabytes", 30.0);
                final long maxMemory = Runtime.getRuntime().maxMemory();
                // Divides the share of bytes by 1048576 to get megabytes and adds 0.5 before
                // truncating, which rounds half up. Example: maxMemory 1073741824 with "25%" gives
                // 1073741824*25/100/1048576 = 256.0, stored as 256. A value that getDoubleParam
                // rejects, such as "150%" or "abc%", falls back to 30.0, which gives 307 for the
                // same heap (307.2 + 0.5 truncated).
                ViewerSettings.getInstance().tileCacheSizeMegabytes = (int)(maxMemory * percent / 100.0 / 1048576.0 + 0.5);
            }
            else {
                // Integer.parseInt does not trim, so text such as "512 " with a trailing space, or
                // "512MB", fails to parse and keeps the current cache size.
                ViewerSettings.getInstance().tileCacheSizeMegabytes = this.getIntParam("tileCacheSizeMegabytes", ViewerSettings.getInstance().tileCacheSizeMegabytes);
            }
            // Only "query", trimmed and matched in any case, selects query mode. Every other
            // present value selects "push". An absent parameter leaves pushMode unchanged.
            final String integrationModel = this.getParameter("integrationModel", null);
            if (integrationModel != null) {
                if (integrationModel.trim().equalsIgnoreCase("query")) {
                    Settings.getInstance().pushMode = "query";
                }
                else {
                    Settings.getInstance().pushMode = "push";
                }
            }
            // Follows the same pattern as integrationModel. "PatientRoot" is matched
            // case-insensitively after trimming and stored in its canonical spelling; any other
            // present value becomes "StudyRoot".
            final String findQueryModel = this.getParameter("findQueryModel", null);
            if (findQueryModel != null) {
                if (findQueryModel.trim().equalsIgnoreCase("PatientRoot")) {
                    Settings.getInstance().studyRootName = "PatientRoot";
                }
                else {
                    Settings.getInstance().studyRootName = "StudyRoot";
                }
            }
            // From here on, each present URL parameter is copied unchanged, whitespace included,
            // into a Settings or static field. An absent parameter keeps the previous value.
            // hasConfigChanged reads back these same fields, so the field a parameter is stored
            // into here and the field compared there must stay paired.
            final String authenticationUrl = this.getParameter("authenticationURL", null);
            if (authenticationUrl != null) {
                AuthClient.authUrl = authenticationUrl;
            }
            // The token and its checksum share one local variable. Each is stored only when its
            // parameter is present, so an absent checksum keeps whatever the session held from an
            // earlier call.
            String authenticationToken = this.getParameter("authenticationToken", null);
            if (authenticationToken != null) {
                AppState.getInstance().getSessionId().setAuthToken(authenticationToken);
            }
            authenticationToken = this.getParameter("authenticationTokenChecksum", null);
            if (authenticationToken != null) {
                AppState.getInstance().getSessionId().setAuthTokenChecksum(authenticationToken);
            }
            final String queryPatientsUrl = this.getParameter("queryPatientsURL", null);
            if (queryPatientsUrl != null) {
                Settings.getInstance().hostName = queryPatientsUrl;
            }
            final String queryStudiesUrl = this.getParameter("queryStudiesURL", null);
            if (queryStudiesUrl != null) {
                Settings.getInstance().remoteAeTitle = queryStudiesUrl;
            }
            final String querySeriesUrl = this.getParameter("querySeriesURL", null);
            if (querySeriesUrl != null) {
                Settings.getInstance().localAeTitle = querySeriesUrl;
            }
            final String queryInstancesUrl = this.getParameter("queryInstancesURL", null);
            if (queryInstancesUrl != null) {
                Settings.getInstance().callingAeTitle = queryInstancesUrl;
            }
            final String initialTreeUrl = this.getParameter("initialTreeURL", null);
            if (initialTreeUrl != null) {
                Settings.getInstance().calledAeTitle = initialTreeUrl;
            }
            final String queryAeTitlesUrl = this.getParameter("queryAETitlesURL", null);
            if (queryAeTitlesUrl != null) {
                Settings.getInstance().storageDir = queryAeTitlesUrl;
            }
            final String retrieveInstanceUrl = this.getParameter("retrieveInstanceURL", null);
            if (retrieveInstanceUrl != null) {
                Settings.getInstance().tempDir = retrieveInstanceUrl;
            }
            final String retrieveInstArchiveUrl = this.getParameter("retrieveInstArchiveURL", null);
            if (retrieveInstArchiveUrl != null) {
                Settings.getInstance().logDir = retrieveInstArchiveUrl;
            }
            final String storeSopInstanceUrl = this.getParameter("storeSOPInstanceURL", null);
            if (storeSopInstanceUrl != null) {
                Settings.getInstance().serverUrl = storeSopInstanceUrl;
            }
            final String storeNonDicomFileUrl = this.getParameter("storeNonDICOMFileURL", null);
            if (storeNonDicomFileUrl != null) {
                Settings.getInstance().proxyHost = storeNonDicomFileUrl;
            }
            final String updateStudyInfoUrl = this.getParameter("updateStudyInfoURL", null);
            if (updateStudyInfoUrl != null) {
                Settings.getInstance().proxyUser = updateStudyInfoUrl;
            }
            final String retrieveStudyInfoUrl = this.getParameter("retrieveStudyInfoURL", null);
            if (retrieveStudyInfoUrl != null) {
                Settings.getInstance().proxyPassword = retrieveStudyInfoUrl;
            }
            final String storeUserSettingsUrl = this.getParameter("storeUserSettingsURL", null);
            if (storeUserSettingsUrl != null) {
                ViewerSettings.serverUrl = storeUserSettingsUrl;
            }
            final String retrieveUserSettingsUrl = this.getParameter("retrieveUserSettingsURL", null);
            if (retrieveUserSettingsUrl != null) {
                ViewerSettings.clearInstance = retrieveUserSettingsUrl;
            }
            // Both flags default to true. Read together they give three policy values: saveOnExit
            // false gives 2 whatever confirmOnExit says, saveOnExit true with confirmOnExit false
            // gives 1, and both true give 3. With neither parameter supplied, the result is
            // therefore 3.
            final boolean saveOnExit = this.getBooleanParam("saveUserSettingsOnExit", true);
            final boolean confirmOnExit = this.getBooleanParam("saveUserSettingsConfirmOnExit", true);
            if (!saveOnExit) {
                ViewerSettings.getInstance().setDicomAnonymPolicy(2);
            }
            else if (saveOnExit && !confirmOnExit) {
                ViewerSettings.getInstance().setDicomAnonymPolicy(1);
            }
            else {
                ViewerSettings.getInstance().setDicomAnonymPolicy(3);
            }
            ViewerSettings.getInstance().enableClientAuthentication = this.getBooleanParam("enableClientAuthentication", ViewerSettings.getInstance().enableClientAuthentication);
            ViewerSettings.getInstance().showLocalStorageSettings = this.getBooleanParam("showLocalStorageSettings", ViewerSettings.getInstance().showLocalStorageSettings);
            ViewerSettings.getInstance().enableQueryByClick = this.getBooleanParam("enableQueryByClick", ViewerSettings.getInstance().enableQueryByClick);
            ViewerSettings.getInstance().enableFind = this.getBooleanParam("enableFind", ViewerSettings.getInstance().enableFind);
            // The worklist values are read into locals only to serve as defaults. When a parameter
            // is absent, the existing value is written back unchanged.
            final boolean worklistEnabled = ViewerSettings.getInstance().getWorklistPrefs().getWorklistEnabled();
            ViewerSettings.getInstance().getWorklistPrefs().setWorklistEnabled(this.getBooleanParam("enableRadiologistWorklist", worklistEnabled));
            ViewerSettings.getInstance().getWorklistPrefs().setPrefetchEnabled(this.getBooleanParam("enableWorklistStudiesPrefetch", ViewerSettings.getInstance().getWorklistPrefs().getPrefetchEnabled()));
            final int autoUpdatePeriod = ViewerSettings.getInstance().getWorklistPrefs().getFetchLimit();
            ViewerSettings.getInstance().getWorklistPrefs().setFetchLimit(this.getIntParam("worklistAutoUpdatePeriod", autoUpdatePeriod));
            final boolean autoUpdateClearExisting = ViewerSettings.getInstance().getWorklistPrefs().getModified();
            ViewerSettings.getInstance().getWorklistPrefs().setModified(this.getBooleanParam("worklistAutoUpdateClearExisting", autoUpdateClearExisting));
            // Unlike findQueryModel, this value is not trimmed, and the matching branch stores the
            // parameter text itself. "patientroot" is therefore stored in lower case, while "
            // PatientRoot" with a leading space fails the match and becomes "StudyRoot".
            final String findTreeViewType = this.getParameter("findTreeViewType", null);
            if (findTreeViewType != null) {
                if (findTreeViewType.equalsIgnoreCase("PatientRoot")) {
                    ViewerSettings.getInstance().findTreeViewType = findTreeViewType;
                }
                else {
                    ViewerSettings.getInstance().findTreeViewType = "StudyRoot";
                }
            }
            ViewerSettings.getInstance().detachedScreens = this.getBooleanParam("showInNewFrame", ViewerSettings.getInstance().detachedScreens);
            Settings.getInstance().showToolbar = this.getBooleanParam("startAsJavaWS", Settings.getInstance().showToolbar);
            Settings.getInstance().fullscreenMode = this.getBooleanParam("startAsNewGenApplet", Settings.getInstance().fullscreenMode);
            ViewerSettings.getInstance().setOverlayEnabledOnStartup(this.getBooleanParam("overlayEnabledOnStartup", ViewerSettings.getInstance().isOverlayEnabledOnStartup()));
            ViewerSettings.getInstance().setStudyOpsFlag(this.getBooleanParam("mainPanelsDockable", ViewerSettings.getInstance().isStudyOpsFlag()));
            // The three toolbar descriptors and their merge modes are set on every call, to "" and
            // "ignore" when absent. Descriptors from an earlier call therefore never survive a
            // launch that omits them.
            Settings.getInstance().setExportPath(this.getParameter("topToolbarDescriptor", ""));
            Settings.getInstance().setExportAction(this.getParameter("topToolbarDescriptorMergeMode", "ignore"));
            Settings.getInstance().setImportPath(this.getParameter("leftToolbarDescriptor", ""));
            Settings.getInstance().setImportAction(this.getParameter("leftToolbarDescriptorMergeMode", "ignore"));
            Settings.getInstance().setDeleteAction(this.getParameter("rightToolbarDescriptor", ""));
            Settings.getInstance().setErrorAction(this.getParameter("rightToolbarDescriptorMergeMode", "ignore"));
            ViewerSettings.getInstance().overlayAllowUserSelectionFlag = this.getBooleanParam("overlayAllowUserSelection", ViewerSettings.getInstance().overlayAllowUserSelectionFlag);
            ViewerSettings.getInstance().setAnnotationsEnabledOnStartup(this.getBooleanParam("annotationsEnabledOnStartup", ViewerSettings.getInstance().isAnnotationsEnabledOnStartup()));
            ViewerSettings.getInstance().setOrientMarkersEnabled(this.getBooleanParam("orientMarkersEnabled", ViewerSettings.getInstance().isOrientMarkersEnabled()));
            ViewerSettings.getInstance().contrOpsApplyTo = this.getIntParam("contrOpsApplyTo", ViewerSettings.getInstance().contrOpsApplyTo);
            ViewerSettings.getInstance().enablePseudoColoring = this.getBooleanParam("enablePseudoColoring", ViewerSettings.getInstance().enablePseudoColoring);
            ViewerSettings.getInstance().enableInvert = this.getBooleanParam("enableInvert", ViewerSettings.getInstance().enableInvert);
            ViewerSettings.getInstance().winLevelFlag = this.getBooleanParam("showWinLevelPresetsSettings", ViewerSettings.getInstance().winLevelFlag);
            ViewerSettings.getInstance().geomOpsApplyTo = this.getIntParam("geomOpsApplyTo", ViewerSettings.getInstance().geomOpsApplyTo);
            ViewerSettings.getInstance().setApplyToWholeSeries(this.getBooleanParam("applyToWholeSeriesMeasEnabledOnStartup", ViewerSettings.getInstance().isApplyToWholeSeriesEnabledOnStartup()));
            ViewerSettings.getInstance().setAnnotApplyToWholeSeries(this.getBooleanParam("applyToWholeSeriesAnnotEnabledOnStartup", ViewerSettings.getInstance().isAnnotApplyToWholeSeries()));
            ViewerSettings.getInstance().enhanceOpsApplyTo = this.getIntParam("enhanceOpsApplyTo", ViewerSettings.getInstance().enhanceOpsApplyTo);
            ViewerSettings.getInstance().showMetaInfoPanel = this.getBooleanParam("showMetaInfoTab", ViewerSettings.getInstance().showMetaInfoPanel);
            ViewerSettings.getInstance().showPatientInfoPanel = this.getBooleanParam("showPatientInfoTab", ViewerSettings.getInstance().showPatientInfoPanel);
            ViewerSettings.getInstance().showStudyInfoPanel = this.getBooleanParam("showStudyInfoTab", ViewerSettings.getInstance().showStudyInfoPanel);
            ViewerSettings.getInstance().showSeriesInfoPanel = this.getBooleanParam("showSeriesInfoTab", ViewerSettings.getInstance().showSeriesInfoPanel);
            ViewerSettings.getInstance().showEquipInfoPanel = this.getBooleanParam("showEquipmentInfoTab", ViewerSettings.getInstance().showEquipInfoPanel);
            ViewerSettings.getInstance().showImageInfoPanel = this.getBooleanParam("showImageInfoTab", ViewerSettings.getInstance().showImageInfoPanel);
            ViewerSettings.getInstance().showClinicalTrialInfoPanel = this.getBooleanParam("showClinicalTrialInfoTab", ViewerSettings.getInstance().showClinicalTrialInfoPanel);
            ViewerSettings.getInstance().showSettings = this.getBooleanParam("showSettings", ViewerSettings.getInstance().showSettings);
            ViewerSettings.getInstance().enableMeasTools = this.getBooleanParam("enableMeasTools", ViewerSettings.getInstance().enableMeasTools);
            ViewerSettings.getInstance().enableAnnotTools = this.getBooleanParam("enableAnnotTools", ViewerSettings.getInstance().enableAnnotTools);
            ViewerSettings.getInstance().enableMarkKeyImages = this.getBooleanParam("enableMarkKeyImages", ViewerSettings.getInstance().enableMarkKeyImages);
            ViewerSettings.getInstance().enableViewKeyImages = this.getBooleanParam("enableViewKeyImages", ViewerSettings.getInstance().enableViewKeyImages);
            ViewerSettings.getInstance().enableReset = this.getBooleanParam("enableReset", ViewerSettings.getInstance().enableReset);
            ViewerSettings.getInstance().enableGeomOps = this.getBooleanParam("enableGeomOps", ViewerSettings.getInstance().enableGeomOps);
            ViewerSettings.getInstance().enableEnhancOps = this.getBooleanParam("enableEnhancOps", ViewerSettings.getInstance().enableEnhancOps);
            ViewerSettings.getInstance().autoAutoWin = this.getBooleanParam("autoAutoWin", ViewerSettings.getInstance().autoAutoWin);
            ViewerSettings.getInstance().autoCloseFindFrame = this.getBooleanParam("autoCloseFindFrame", ViewerSettings.getInstance().autoCloseFindFrame);
            ViewerSettings.getInstance().downloaderCount = this.getIntParam("numOfDownloaderThreads", ViewerSettings.getInstance().downloaderCount);
            ViewerSettings.getInstance().lateDecodeNative = this.getBooleanParam("lateDecodeNative", ViewerSettings.getInstance().lateDecodeNative);
            ViewerSettings.getInstance().lateDecodeRLE = this.getBooleanParam("lateDecodeRLE", ViewerSettings.getInstance().lateDecodeRLE);
            ViewerSettings.getInstance().lateDecodeJPEG2000 = this.getBooleanParam("lateDecodeJPEG2000", ViewerSettings.getInstance().lateDecodeJPEG2000);
            ViewerSettings.getInstance().lateDecodeJPEGLS = this.getBooleanParam("lateDecodeJPEGLS", ViewerSettings.getInstance().lateDecodeJPEGLS);
            ViewerSettings.getInstance().lateDecodeJPEGLossless = this.getBooleanParam("lateDecodeJPEGLossless", ViewerSettings.getInstance().lateDecodeJPEGLossless);
            ViewerSettings.getInstance().lateDecodeJPEGLossy = this.getBooleanParam("lateDecodeJPEGLossy", ViewerSettings.getInstance().lateDecodeJPEGLossy);
            ViewerSettings.getInstance().backgroundDecodeNative = this.getBooleanParam("backgroundDecodeNative", ViewerSettings.getInstance().backgroundDecodeNative);
            ViewerSettings.getInstance().backgroundDecodeRLE = this.getBooleanParam("backgroundDecodeRLE", ViewerSettings.getInstance().backgroundDecodeRLE);
            ViewerSettings.getInstance().backgroundDecodeJPEG2000 = this.getBooleanParam("backgroundDecodeJPEG2000", ViewerSettings.getInstance().backgroundDecodeJPEG2000);
            ViewerSettings.getInstance().backgroundDecodeJPEGLS = this.getBooleanParam("backgroundDecodeJPEGLS", ViewerSettings.getInstance().backgroundDecodeJPEGLS);
            ViewerSettings.getInstance().backgroundDecodeJPEGLossy = this.getBooleanParam("backgroundDecodeJPEGLossy", ViewerSettings.getInstance().backgroundDecodeJPEGLossy);
            ViewerSettings.getInstance().backgroundDecodeJPEGLossless = this.getBooleanParam("backgroundDecodeJPEGLossless", ViewerSettings.getInstance().backgroundDecodeJPEGLossless);
            ViewerSettings.getInstance().useRawFilesWithNative = this.getBooleanParam("useRawFilesWithNative", ViewerSettings.getInstance().useRawFilesWithNative);
            ViewerSettings.getInstance().useRawFilesWithRLE = this.getBooleanParam("useRawFilesWithRLE", ViewerSettings.getInstance().useRawFilesWithRLE);
            ViewerSettings.getInstance().useRawFilesWithJPEG2000 = this.getBooleanParam("useRawFilesWithJPEG2000", ViewerSettings.getInstance().useRawFilesWithJPEG2000);
            ViewerSettings.getInstance().useRawFilesWithJPEGLS = this.getBooleanParam("useRawFilesWithJPEGLS", ViewerSettings.getInstance().useRawFilesWithJPEGLS);
            ViewerSettings.getInstance().useRawFilesWithJPEGLossy = this.getBooleanParam("useRawFilesWithJPEGLossy", ViewerSettings.getInstance().useRawFilesWithJPEGLossy);
            ViewerSettings.getInstance().useRawFilesWithJPEGLossless = this.getBooleanParam("useRawFilesWithJPEGLossless", ViewerSettings.getInstance().useRawFilesWithJPEGLossless);
            ImplementationIdentity.getInstance().setKeepAlive(this.getBooleanParam("cp246Enabled", ImplementationIdentity.getInstance().isKeepAlive()));
            ImplementationIdentity.getInstance().setStreamingEnabled(this.getBooleanParam("convertOBOWUndefLenToSQ", ImplementationIdentity.getInstance().isStreamingEnabled()));
            ImplementationIdentity.getInstance().setDebugMode(this.getBooleanParam("forceJPGLossyAlwaysYBR", ImplementationIdentity.getInstance().isDebugMode()));
            ImplementationIdentity.getInstance().setPreserveOrder(this.getBooleanParam("forceJPGLosslessAlwaysYBR", ImplementationIdentity.getInstance().isPreserveOrder()));
            ImplementationIdentity.getInstance().setSkipPixelData(this.getBooleanParam("autoCorrectFirstValMappedVOILUT", ImplementationIdentity.getInstance().isSkipPixelData()));
            ViewerSettings.getInstance().showInstitutionNameSearchParam = this.getBooleanParam("showInstitutionNameSearchParam", ViewerSettings.getInstance().showInstitutionNameSearchParam);
            ViewerSettings.getInstance().showCallingAESearchParam = this.getBooleanParam("showCallingAESearchParam", ViewerSettings.getInstance().showCallingAESearchParam);
            ViewerSettings.getInstance().showCalledAESearchParam = this.getBooleanParam("showCalledAESearchParam", ViewerSettings.getInstance().showCalledAESearchParam);
            ViewerSettings.getInstance().enableStudyOpsIndex = this.getBooleanParam("showStatusReadSearchParam", ViewerSettings.getInstance().enableStudyOpsIndex);
            ViewerSettings.getInstance().showStatusDictatedSearchParam = this.getBooleanParam("showStatusDictatedSearchParam", ViewerSettings.getInstance().showStatusDictatedSearchParam);
            ViewerSettings.getInstance().showStatusTranscribedSearchParam = this.getBooleanParam("showStatusTranscribedSearchParam", ViewerSettings.getInstance().showStatusTranscribedSearchParam);
            ViewerSettings.getInstance().showStatusRepPresentSearchParam = this.getBooleanParam("showStatusRepPresentSearchParam", ViewerSettings.getInstance().showStatusRepPresentSearchParam);
            ViewerSettings.getInstance().showStatusRepCompleteSearchParam = this.getBooleanParam("showStatusRepCompleteSearchParam", ViewerSettings.getInstance().showStatusRepCompleteSearchParam);
            ViewerSettings.getInstance().showStatusVerifiedSearchParam = this.getBooleanParam("showStatusVerifiedSearchParam", ViewerSettings.getInstance().showStatusVerifiedSearchParam);
            ImageExporter.setUseSubfolders(this.getBooleanParam("expToLocalDcmCreateSeriesFolders", false));
            ViewerSettings.getInstance().setDicomizationFlag(this.getBooleanParam("showDestAEOnDICOMExport", ViewerSettings.getInstance().isDicomizationFlag()));
            ViewerSettings.getInstance().showFindFrameOnStartup = this.getBooleanParam("showFindFrameOnStartup", ViewerSettings.getInstance().showFindFrameOnStartup);
            ViewerSettings.getInstance().setImageOverlaysFlag(this.getBooleanParam("showFindFrameOnAllStudiesRemoved", ViewerSettings.getInstance().isImageOverlaysFlag()));
            // Cleared first so that modalities from an earlier call do not accumulate. An absent
            // or blank parameter leaves the list empty.
            ViewerSettings.getInstance().getViewerFlagsList().clear();
            final String modalities = this.getParameter("limitSearchToModalities", "").trim();
            if (!modalities.isEmpty()) {
                // modalities are separated by backslashes
                final String[] split = modalities.split("\\\\");
                if (split != null) {
                    for (final String modality : split) {
                        if (!modality.trim().isEmpty()) {
                            ViewerSettings.getInstance().getViewerFlagsList().add(modality.trim());
                        }
                    }
                }
            }
            // The literal false default means an absent parameter turns the angle label option off
            // on every call, whatever was set before.
            AngleTool.setFlipLabels(this.getBooleanParam("measAnglesShowAngleAOnly", false));
            ViewerSettings.getInstance().showFindFilterBar = this.getBooleanParam("showFilterInFind", ViewerSettings.getInstance().showFindFilterBar);
            ViewerSettings.getInstance().showImageInfo = this.getBooleanParam("showImageInfo", ViewerSettings.getInstance().showImageInfo);
            ViewerSettings.getInstance().syncFlag = this.getBooleanParam("showMultiFramesAsSeparateViewSeries", ViewerSettings.getInstance().syncFlag);
            ViewerSettings.getInstance().getDisplayMarkersSettings().setTetrEnabled(this.getBooleanParam("showDiffTETRAsSeparateViewSeries", ViewerSettings.getInstance().getDisplayMarkersSettings().getTetrEnabled()));
            ViewerSettings.getInstance().getDisplayMarkersSettings().setTempPosIdEnabled(this.getBooleanParam("showDiffTempPosIdAsSeparateViewSeries", ViewerSettings.getInstance().getDisplayMarkersSettings().getTempPosIdEnabled()));
            ViewerSettings.getInstance().getDisplayMarkersSettings().setBValueEnabled(this.getBooleanParam("showDiffBValueAsSeparateViewSeries", ViewerSettings.getInstance().getDisplayMarkersSettings().getBValueEnabled()));
            ViewerSettings.getInstance().getDisplayMarkersSettings().setImageTypeEnabled(this.getBooleanParam("showDiffImageTypeAsSeparateViewSeries", ViewerSettings.getInstance().getDisplayMarkersSettings().getImageTypeEnabled()));
            Settings.getInstance().setAutoLoad(this.getBooleanParam("scanLoadFilesetsOnStartup", Settings.getInstance().isAutoLoad()));
            Settings.getInstance().setAutoPlay(this.getBooleanParam("scanZipFilesOnStartup", Settings.getInstance().isAutoPlay()));
            Settings.getInstance().showOverlay = this.getBooleanParam("performQueryOnStartup", Settings.getInstance().showOverlay);
            Settings.getInstance().showAnnotations = this.getBooleanParam("notifyLicManOnExit", Settings.getInstance().showAnnotations);
            Settings.getInstance().showCursor = this.getBooleanParam("notifyLicManOnNewAct", Settings.getInstance().showCursor);
            ViewerSettings.getInstance().enableLogOnConsole = this.getBooleanParam("enableLogOnConsole", ViewerSettings.getInstance().enableLogOnConsole);
            ViewerSettings.getInstance().autoSetDispModeOnStudyLoad = this.getBooleanParam("autoSetDispModeOnStudyLoad", ViewerSettings.getInstance().autoSetDispModeOnStudyLoad);
            // Matched without trimming: only "firstSeriesFirst", in any case, gives 1. Any other
            // present text, including the same word with surrounding spaces, gives 0. An absent
            // parameter keeps the previous order.
            final String loadingOrder = this.getParameter("loadingOrder", null);
            if (loadingOrder != null) {
                if (loadingOrder.equalsIgnoreCase("firstSeriesFirst")) {
                    ViewerSettings.getInstance().loadingOrder = 1;
                }
                else {
                    ViewerSettings.getInstance().loadingOrder = 0;
                }
            }
            // Cleared before the check below, so a value from an earlier call cannot survive when
            // the new parameter is missing or not recognised.
            Settings.getInstance().setLastError("");
            final String autoLoadOnStartup = this.getParameter("autoLoadOnStartup", null);
            // The trimmed value is accepted only when it starts with one of ten prefixes. Because
            // prefixes are matched, a suffix may follow, as in seriesUID_ followed by an
            // identifier. startsWith is case-sensitive, so "FirstSeries" is rejected and the field
            // stays empty.
            if (autoLoadOnStartup != null && (autoLoadOnStartup.trim().startsWith("firstSeries") || autoLoadOnStartup.trim().startsWith("firstImage") || autoLoadOnStartup.trim().startsWith("firstSet") || autoLoadOnStartup.trim().startsWith("allSets") || autoLoadOnStartup.trim().startsWith("firstStudy") || autoLoadOnStartup.trim().startsWith("firstPatient") || autoLoadOnStartup.trim().startsWith("allSeries") || autoLoadOnStartup.trim().startsWith("seriesUID_") || autoLoadOnStartup.trim().startsWith("studyUID_") || autoLoadOnStartup.trim().startsWith("patientID_"))) {
                Settings.getInstance().setLastError(autoLoadOnStartup.trim());
            }
            // When the combine policy is absent, the current verify mode is kept here, whereas
            // applyMinimalStartupParams resets it to an empty string.
            Settings.getInstance().setVerifyMode(this.getParameter("autoLoadOnStartupCombinePolicy", Settings.getInstance().getVerifyMode()));
            Settings.getInstance().setConfirmExit(this.getBooleanParam("autoLoadOnStartupFreshCopy", false));
            // The help URL and the default-load URL are stored trimmed, unlike the service URLs
            // above, which are stored as given.
            final String onlineHelpUrl = this.getParameter("onlineHelpURL", null);
            if (onlineHelpUrl != null) {
                Settings.getInstance().setUserManualPath(onlineHelpUrl.trim());
            }
            final String defaultLoadUrl = this.getParameter("defaultLoadURL", null);
            if (defaultLoadUrl != null) {
                ViewerSettings.getInstance().defaultLoadUrl = defaultLoadUrl.trim();
            }
            // The value is trimmed and compared case-insensitively. "reuseExisting" and "openNew"
            // are stored in canonical spelling, and any other present text becomes "disabled".
            // Only an absent parameter keeps the previous behaviour.
            final String singleInstanceBehavior = this.getParameter("singleInstanceBehavior", null);
            if (singleInstanceBehavior != null) {
                if (singleInstanceBehavior.trim().equalsIgnoreCase("reuseExisting")) {
                    ViewerSettings.getInstance().singleInstanceBehavior = "reuseExisting";
                }
                else if (singleInstanceBehavior.trim().equalsIgnoreCase("openNew")) {
                    ViewerSettings.getInstance().singleInstanceBehavior = "openNew";
                }
                else {
                    ViewerSettings.getInstance().singleInstanceBehavior = "disabled";
                }
            }
            final String clientBurnInstUrl = this.getParameter("clientBurnInstURL", null);
            if (clientBurnInstUrl != null) {
                Settings.getInstance().installerPath = clientBurnInstUrl;
            }
            final String getServerBurnersUrl = this.getParameter("getServerBurnersURL", null);
            if (getServerBurnersUrl != null) {
                Settings.getInstance().templateName = getServerBurnersUrl;
            }
            final String submitServerBurnJobUrl = this.getParameter("submitServerBurnJobURL", null);
            if (submitServerBurnJobUrl != null) {
                Settings.getInstance().reportTitle = submitServerBurnJobUrl;
            }
            final String checkServerBurnJobStatusUrl = this.getParameter("checkServerBurnJobStatusURL", null);
            if (checkServerBurnJobStatusUrl != null) {
                Settings.getInstance().languageCode = checkServerBurnJobStatusUrl;
            }
            ViewerSettings.getInstance().includeNonDcmRepsOnMedia = this.getBooleanParam("includeNonDcmRepsOnMedia", ViewerSettings.getInstance().includeNonDcmRepsOnMedia);
            final String notifyClientActionUrl = this.getParameter("notifyClientActionURL", null);
            if (notifyClientActionUrl != null) {
                Settings.getInstance().dateFormat = notifyClientActionUrl;
            }
            final String notifyClientWillLoadInstancesUrl = this.getParameter("notifyClientWillLoadInstancesURL", null);
            if (notifyClientWillLoadInstancesUrl != null) {
                Settings.getInstance().timeFormat = notifyClientWillLoadInstancesUrl;
            }
            final String querySrTemplatesUrl = this.getParameter("querySRTemplatesURL", null);
            if (querySrTemplatesUrl != null) {
                Settings.getInstance().themeName = querySrTemplatesUrl;
            }
            final String storeSrTemplateUrl = this.getParameter("storeSRTemplateURL", null);
            if (storeSrTemplateUrl != null) {
                Settings.getInstance().iconPath = storeSrTemplateUrl;
            }
            final String retrieveSrRenderingTemplatesUrl = this.getParameter("retrieveSRRenderingTemplatesURL", null);
            if (retrieveSrRenderingTemplatesUrl != null) {
                Settings.getInstance().skinName = retrieveSrRenderingTemplatesUrl;
            }
            // The prefix and suffix are trimmed before storing. An absent parameter leaves the
            // earlier value; a present but blank one stores an empty string.
            final String urlPrefix = this.getParameter("autoPrependURLPrefix", null);
            if (urlPrefix != null) {
                ViewerSettings.getInstance().autoPrependUrlPrefix = urlPrefix.trim();
            }
            final String urlSuffix = this.getParameter("autoAppendURLSuffix", null);
            if (urlSuffix != null) {
                ViewerSettings.getInstance().autoAppendUrlSuffix = urlSuffix.trim();
            }
            // Only a present parameter changes the interpolation. The text is converted by
            // ViewerSettings.interpolationToInt, and no trimming happens here.
            final String zoomInterpModeOnStartup = this.getParameter("zoomInterpModeOnStartup", null);
            if (zoomInterpModeOnStartup != null) {
                ViewerSettings.getInstance().zoomInterpolation = ViewerSettings.interpolationToInt(zoomInterpModeOnStartup);
            }
            // The device-index parameters are read only when DemoLicense.hasFeature(32) returns
            // true. Otherwise the imaging, find and report window indexes keep their current
            // values even when parameters are supplied.
            if (DemoLicense.hasFeature(32)) {
                final String mainWinDevIndexes = this.getParameter("mainWinDevIndexes", null);
                if (mainWinDevIndexes != null) {
                    // A null or empty parse result is replaced by a single index 0. A present but
                    // unusable mainWinDevIndexes therefore still configures one imaging window, on
                    // device 0.
                    int[] deviceIndexes = ViewerSettings.parseIntList(mainWinDevIndexes);
                    if (deviceIndexes == null || deviceIndexes.length == 0) {
                        deviceIndexes = new int[1];
                        deviceIndexes[0] = 0;
                    }
                    // One DeviceIndex is created per parsed index, in the given order, and the
                    // resulting list replaces the imaging window configuration as a whole.
                    final ArrayList<DeviceIndex> imagingWindowConfigs = new ArrayList<DeviceIndex>();
                    for (final int deviceIndex : deviceIndexes) {
                        imagingWindowConfigs.add(new DeviceIndex(deviceIndex));
                    }
                    ClientSettings.getInstance().setImagingWindowConfigs(imagingWindowConfigs);
                }
                ClientSettings.getInstance().setFindWinDevIndex(this.getIntParam("findWinDevIndex", ClientSettings.getInstance().getFindWinDevIndex()));
                ClientSettings.getInstance().setRepWinsDevIndex(this.getIntParam("repWinsDevIndex", ClientSettings.getInstance().getRepWinsDevIndex()));
            }
            final String defaultLocalLoadPath = this.getParameter("defaultLocalLoadPath", null);
            if (defaultLocalLoadPath != null) {
                ClientSettings.getInstance().setDefaultLocalLoadPath(defaultLocalLoadPath);
            }
            final String licenseManagerUrl = this.getParameter("licenseManagerURL", null);
            if (licenseManagerUrl != null) {
                Settings.getInstance().licenseKey = licenseManagerUrl;
            }
            // An unparsable or absent port keeps the current value here. hasConfigChanged, by
            // contrast, treats an absent licenseManagerPort as 7400.
            Settings.getInstance().listenPort = this.getIntParam("licenseManagerPort", Settings.getInstance().listenPort);
            ViewerSettings.getInstance().enableRemoteFilesetsLoad = this.getBooleanParam("enableRemoteFilesetsLoad", ViewerSettings.getInstance().enableRemoteFilesetsLoad);
            ViewerSettings.getInstance().enableLocalFileLoad = this.getBooleanParam("enableLocalFileLoad", ViewerSettings.getInstance().enableLocalFileLoad);
            ViewerSettings.getInstance().enableLoadByUrl = this.getBooleanParam("enableLoadByURL", ViewerSettings.getInstance().enableLoadByUrl);
            // The size is clamped to the range 64 to 256 after reading. For example, 300 becomes
            // 256 and 10 becomes 64. An unparsable value keeps the previous size, which is then
            // clamped as well.
            ClientSettings.getInstance().setThumbnailsSize(this.getIntParam("thumbnailsSize", ClientSettings.getInstance().getThumbnailsSize()));
            if (ClientSettings.getInstance().getThumbnailsSize() < 64) {
                ClientSettings.getInstance().setThumbnailsSize(64);
            }
            else if (ClientSettings.getInstance().getThumbnailsSize() > 256) {
                ClientSettings.getInstance().setThumbnailsSize(256);
            }
            // Raised to at least 1, so 0 or a negative value becomes 1. There is no upper bound.
            ViewerSettings.getInstance().thumbsPerPage = this.getIntParam("maxThumbImagesPerSeries", ViewerSettings.getInstance().thumbsPerPage);
            if (ViewerSettings.getInstance().thumbsPerPage < 1) {
                ViewerSettings.getInstance().thumbsPerPage = 1;
            }
            // Only 0 and 1 are accepted. Any other number, such as 2 or -1, falls back to 0.
            ViewerSettings.getInstance().thumbnailsType = this.getIntParam("thumbnailsType", ViewerSettings.getInstance().thumbnailsType);
            if (ViewerSettings.getInstance().thumbnailsType != 0 && ViewerSettings.getInstance().thumbnailsType != 1) {
                ViewerSettings.getInstance().thumbnailsType = 0;
            }
            ViewerSettings.getInstance().setSyncThumbSelWithImgSel(this.getBooleanParam("syncThumbSelWithImgSel", ViewerSettings.getInstance().isSyncThumbSelWithImgSel()));
            ViewerSettings.getInstance().enableExportDcmToServer = this.getBooleanParam("enableExportDCMToServer", ViewerSettings.getInstance().enableExportDcmToServer);
            ViewerSettings.getInstance().enableExportDcmToLocal = this.getBooleanParam("enableExportDCMToLocal", ViewerSettings.getInstance().enableExportDcmToLocal);
            ViewerSettings.getInstance().enableExportJpg = this.getBooleanParam("enableExportJPG", ViewerSettings.getInstance().enableExportJpg);
            ViewerSettings.getInstance().enableExportJpgToServer = this.getBooleanParam("enableExportJPGToServer", ViewerSettings.getInstance().enableExportJpgToServer);
            ViewerSettings.getInstance().enableExportPng = this.getBooleanParam("enableExportPNG", ViewerSettings.getInstance().enableExportPng);
            ViewerSettings.getInstance().enableExportPngToServer = this.getBooleanParam("enableExportPNGToServer", ViewerSettings.getInstance().enableExportPngToServer);
            ViewerSettings.getInstance().enableExportJ2k = this.getBooleanParam("enableExportJ2K", ViewerSettings.getInstance().enableExportJ2k);
            ViewerSettings.getInstance().enableExportJ2kToServer = this.getBooleanParam("enableExportJ2KToServer", ViewerSettings.getInstance().enableExportJ2kToServer);
            ViewerSettings.getInstance().enableExportAvi = this.getBooleanParam("enableExportAVI", ViewerSettings.getInstance().enableExportAvi);
            ViewerSettings.getInstance().enableExportAviToServer = this.getBooleanParam("enableExportAVIToServer", ViewerSettings.getInstance().enableExportAviToServer);
            ViewerSettings.getInstance().enableCopyToClipboard = this.getBooleanParam("enableCopyToClipboard", ViewerSettings.getInstance().enableCopyToClipboard);
            ViewerSettings.getInstance().enableClientBurning = this.getBooleanParam("enableClientBurning", ViewerSettings.getInstance().enableClientBurning);
            ViewerSettings.getInstance().enableServerBurning = this.getBooleanParam("enableServerBurning", ViewerSettings.getInstance().enableServerBurning);
            ViewerSettings.getInstance().enableReporting = this.getBooleanParam("enableReporting", ViewerSettings.getInstance().enableReporting);
            ViewerSettings.getInstance().enableDictate = this.getBooleanParam("enableDictate", ViewerSettings.getInstance().enableDictate);
            ViewerSettings.getInstance().enableTranscribe = this.getBooleanParam("enableTranscribe", ViewerSettings.getInstance().enableTranscribe);
            ViewerSettings.getInstance().enableMarkAsVerified = this.getBooleanParam("enableMarkAsVerified", ViewerSettings.getInstance().enableMarkAsVerified);
            ViewerSettings.getInstance().enableViewReport = this.getBooleanParam("enableViewReport", ViewerSettings.getInstance().enableViewReport);
            ViewerSettings.getInstance().enableListenToReport = this.getBooleanParam("enableListenToReport", ViewerSettings.getInstance().enableListenToReport);
            ViewerSettings.getInstance().enablePrint = this.getBooleanParam("enablePrint", ViewerSettings.getInstance().enablePrint);
            ViewerSettings.getInstance().enableDicomPrint = this.getBooleanParam("enableDicomPrint", ViewerSettings.getInstance().enableDicomPrint);
            Settings.getInstance().showHistory = this.getBooleanParam("deflateOnUploadSupported", Settings.getInstance().showHistory);
            Settings.getInstance().setModified(this.getBooleanParam("loadKeyImagesOnlySupported", Settings.getInstance().isModified()));
            Settings.getInstance().showThumbnails = this.getBooleanParam("lockStudiesOnLoad", Settings.getInstance().showThumbnails);
            Settings.getInstance().showTooltips = this.getBooleanParam("renewStudyLocks", Settings.getInstance().showTooltips);
            final String storeDisplayConfUrl = this.getParameter("storeDisplayConfURL", null);
            if (storeDisplayConfUrl != null) {
                Settings.getInstance().helpUrl = storeDisplayConfUrl;
            }
            final String retrieveDisplayConfUrl = this.getParameter("retrieveDisplayConfURL", null);
            if (retrieveDisplayConfUrl != null) {
                Settings.getInstance().supportEmail = retrieveDisplayConfUrl;
            }
            Settings.getInstance().reconnectDelayMs = this.getIntParam("retrieveDisplayConfCheckPeriod", Settings.getInstance().reconnectDelayMs);
            final String createCustomReportUrl = this.getParameter("createCustomReportURL", null);
            if (createCustomReportUrl != null) {
                Settings.getInstance().footerText = createCustomReportUrl;
            }
            final String viewCustomReportUrl = this.getParameter("viewCustomReportURL", null);
            if (viewCustomReportUrl != null) {
                Settings.getInstance().headerText = viewCustomReportUrl;
            }
            // The literal false default means a launch without this parameter switches the
            // confirmation off, regardless of the earlier state.
            Settings.getInstance().showRulers = this.getBooleanParam("askConfirmOnNewDisplayConf", false);
            Settings.getInstance().timeoutMs = this.getIntParam("httpReadTimeout", Settings.getInstance().timeoutMs);
            // Set on every call. "plainText" or "custom", matched case-insensitively and without
            // trimming, select those protocols. Everything else, including an absent parameter,
            // selects "dicom".
            final String reportingType = this.getParameter("reportingType", null);
            if (reportingType != null && reportingType.equalsIgnoreCase("plainText")) {
                Settings.getInstance().setProtocolName("plainText");
            }
            else if (reportingType != null && reportingType.equalsIgnoreCase("custom")) {
                Settings.getInstance().setProtocolName("custom");
            }
            else {
                Settings.getInstance().setProtocolName("dicom");
            }
            Settings.getInstance().setVerifyEnabled(this.getBooleanParam("customReportUseSystemWebBrowser", false));
            // Follows the same three-way pattern as reportingType. Absent or unknown text always
            // yields "allowOnVerifiedByVerifierOnly", so an earlier policy is not kept.
            final String srEditPolicy = this.getParameter("srEditPolicy", null);
            if (srEditPolicy != null && srEditPolicy.equalsIgnoreCase("allowByCreatorOnly")) {
                Settings.getInstance().setVerifierPolicy("allowByCreatorOnly");
            }
            else if (srEditPolicy != null && srEditPolicy.equalsIgnoreCase("allowAlways")) {
                Settings.getInstance().setVerifierPolicy("allowAlways");
            }
            else {
                Settings.getInstance().setVerifierPolicy("allowOnVerifiedByVerifierOnly");
            }
            Settings.getInstance().setCompressionEnabled(this.getBooleanParam("srShowInstNameOnCreateEdit", false));
            Settings.getInstance().setDebugEnabled(this.getBooleanParam("srInstNameEditableOnCreateEdit", false));
            Settings.getInstance().setToken(this.getParameter("srDefaultInstNames", ""));
            // "awt" and "embeddedBrowser" are recognised case-insensitively. Anything else,
            // including an absent parameter, selects "swing".
            final String srDialogType = this.getParameter("createEditSRDialogType", null);
            if (srDialogType != null && srDialogType.equalsIgnoreCase("awt")) {
                ViewerSettings.getInstance().setReportingSkin("awt");
            }
            else if (srDialogType != null && srDialogType.equalsIgnoreCase("embeddedBrowser")) {
                ViewerSettings.getInstance().setReportingSkin("embeddedBrowser");
            }
            else {
                ViewerSettings.getInstance().setReportingSkin("swing");
            }
            // Each of seven policy names maps to its own code from 1 to 7, checked in this order,
            // and an absent or unknown name gives 0. The plural "Ids" names and the singular "Id"
            // names are distinct: matchIdsAndName gives 1, while matchIdAndName gives 5.
            final String matchingPolicy = this.getParameter("patientsMatchingPolicy", null);
            if (matchingPolicy != null && matchingPolicy.equalsIgnoreCase("matchIdsAndName")) {
                ImplementationIdentity.getInstance().setSendCount(1);
            }
            else if (matchingPolicy != null && matchingPolicy.equalsIgnoreCase("matchIdsAndBirthdate")) {
                ImplementationIdentity.getInstance().setSendCount(2);
            }
            else if (matchingPolicy != null && matchingPolicy.equalsIgnoreCase("matchAllAttrs")) {
                ImplementationIdentity.getInstance().setSendCount(3);
            }
            else if (matchingPolicy != null && matchingPolicy.equalsIgnoreCase("matchIdOnly")) {
                ImplementationIdentity.getInstance().setSendCount(4);
            }
            else if (matchingPolicy != null && matchingPolicy.equalsIgnoreCase("matchIdAndName")) {
                ImplementationIdentity.getInstance().setSendCount(5);
            }
            else if (matchingPolicy != null && matchingPolicy.equalsIgnoreCase("matchIdAndBirthdate")) {
                ImplementationIdentity.getInstance().setSendCount(6);
            }
            else if (matchingPolicy != null && matchingPolicy.equalsIgnoreCase("matchNameAndBirthdate")) {
                ImplementationIdentity.getInstance().setSendCount(7);
            }
            else {
                ImplementationIdentity.getInstance().setSendCount(0);
            }
            // Only "seriesDateTime", in any case, gives 1. All other values, and an absent
            // parameter, give 0 on every call.
            final String seriesSortingPolicy = this.getParameter("viewingSeriesSortingPolicy", null);
            if (seriesSortingPolicy != null && seriesSortingPolicy.equalsIgnoreCase("seriesDateTime")) {
                ImplementationIdentity.getInstance().setReceiveCount(1);
            }
            else {
                ImplementationIdentity.getInstance().setReceiveCount(0);
            }
            final boolean compactView = this.getBooleanParam("downloadResumingSupported", Settings.getInstance().isCompactView());
            Settings.getInstance().setCompactView(compactView);
            final boolean syncScroll = this.getBooleanParam("imageVersionOnDownloadSupported", Settings.getInstance().isSyncScroll());
            Settings.getInstance().setSyncScroll(syncScroll);
            final boolean hideCursor = this.getBooleanParam("passwordChangeOnAuthSupported", Settings.getInstance().isHideCursor());
            Settings.getInstance().setHideCursor(hideCursor);
            ViewerSettings.getInstance().setAutoLogoffTimeoutSecs(this.getIntParam("autoLogoffTimeoutSecs", ViewerSettings.getInstance().getAutoLogoffTimeoutSecs()));
            // An absent parameter stores an empty label, so a startup action set by an earlier
            // call is not carried into this one.
            final String execViewerActionOnStartup = this.getParameter("execViewerActionOnStartup", null);
            if (execViewerActionOnStartup != null) {
                AppState.getInstance().setLabel(execViewerActionOnStartup);
            }
            else {
                AppState.getInstance().setLabel("");
            }
            // These three flags default to true. They are re-enabled on every call unless the
            // parameter is exactly "false" in some case; any other text, such as "no", keeps them
            // true.
            ViewerSettings.getInstance().setShareThroughDbxEnabled(this.getBooleanParam("shareThroughDbxEnabled", true));
            ViewerSettings.getInstance().setShareThroughDbxOnMediaEnabled(this.getBooleanParam("shareThroughDbxOnMediaEnabled", true));
            SharingPortalClient.setEnabled(this.getBooleanParam("espCanChangeESPAccount", true));
            // Each ESP URL is applied only when present and non-empty, so an empty value leaves
            // the previously set URL in place. hasConfigChanged likewise ignores empty ESP
            // parameters.
            final String espGetUserAccountUrl = this.getParameter("espGetUserAccountURL", null);
            if (espGetUserAccountUrl != null && !espGetUserAccountUrl.isEmpty()) {
                SharingPortalClient.setUserAccountUrl(espGetUserAccountUrl);
            }
            final String espCreateUserAccountUrl = this.getParameter("espCreateUserAccountURL", null);
            if (espCreateUserAccountUrl != null && !espCreateUserAccountUrl.isEmpty()) {
                SharingPortalClient.setCreateUserAccountUrl(espCreateUserAccountUrl);
            }
            final String espUpdateUserAccountUrl = this.getParameter("espUpdateUserAccountURL", null);
            if (espUpdateUserAccountUrl != null && !espUpdateUserAccountUrl.isEmpty()) {
                SharingPortalClient.setUpdateUserAccountUrl(espUpdateUserAccountUrl);
            }
            final String espCreateShareOpUrl = this.getParameter("espCreateShareOpURL", null);
            if (espCreateShareOpUrl != null && !espCreateShareOpUrl.isEmpty()) {
                SharingPortalClient.setCreateShareOpUrl(espCreateShareOpUrl);
            }
            final String espAssociateCreditUrl = this.getParameter("espAssociateCreditURL", null);
            if (espAssociateCreditUrl != null && !espAssociateCreditUrl.isEmpty()) {
                SharingPortalClient.setAssociateCreditUrl(espAssociateCreditUrl);
            }
            final String espLoginUrl = this.getParameter("espLoginURL", null);
            if (espLoginUrl != null && !espLoginUrl.isEmpty()) {
                SharingPortalClient.setShareUrlTemplate(espLoginUrl);
            }
            final String espHowItWorksUrl = this.getParameter("espHowItWorksURL", null);
            if (espHowItWorksUrl != null && !espHowItWorksUrl.isEmpty()) {
                SharingPortalClient.setHowItWorksUrl(espHowItWorksUrl);
            }
            final String espPricingUrl = this.getParameter("espPricingURL", null);
            if (espPricingUrl != null && !espPricingUrl.isEmpty()) {
                SharingPortalClient.setPricingUrl(espPricingUrl);
            }
            final String espPaymentUrl = this.getParameter("espPaymentURL", null);
            if (espPaymentUrl != null && !espPaymentUrl.isEmpty()) {
                SharingPortalClient.setPaymentUrlTemplate(espPaymentUrl);
            }
            final String espForgotPwdUrl = this.getParameter("espForgotPwdURL", null);
            if (espForgotPwdUrl != null && !espForgotPwdUrl.isEmpty()) {
                SharingPortalClient.setForgotPasswordUrlTemplate(espForgotPwdUrl);
            }
            // An empty value is skipped here, as for the ESP URLs. hasConfigChanged, however,
            // compares getCryptoKeysURL and rebrandingURL even when they are absent or empty.
            final String cryptoKeysUrl = this.getParameter("getCryptoKeysURL", null);
            if (cryptoKeysUrl != null && !cryptoKeysUrl.isEmpty()) {
                CryptoKeyManager.setServerUrl(cryptoKeysUrl);
            }
            final String rebrandingUrl = this.getParameter("rebrandingURL", null);
            if (rebrandingUrl != null && !rebrandingUrl.isEmpty()) {
                RebrandingManager.getInstance().setUrl(rebrandingUrl);
            }
            final boolean checkUpdates = this.getBooleanParam("ceStatementVisible", Settings.getInstance().isCheckUpdates());
            Settings.getInstance().setCheckUpdates(checkUpdates);
            final boolean sendStats = this.getBooleanParam("fdaStatementVisible", Settings.getInstance().isSendStats());
            Settings.getInstance().setSendStats(sendStats);
            final boolean trialMode = this.getBooleanParam("anvisaStatementVisible", Settings.getInstance().isTrialMode());
            Settings.getInstance().setTrialMode(trialMode);
            // Generic presets, whose keys carry no modality, are loaded first. Then one pass runs
            // for each entry of DicomDictionary.getTagList(); each entry is cast to String and
            // used as the modality part of the keys.
            this.loadWindowPresets("");
            final Vector tagList = DicomDictionary.getTagList();
            for (int index = 0; index < tagList.size(); ++index) {
                this.loadWindowPresets((String)tagList.elementAt(index));
            }
            // The indexed lists are loaded last, in this order. Because they sit inside the same
            // try block, an exception in any earlier step skips all four.
            this.loadDicomDirs();
            this.loadFilesets();
            this.loadPurgeTasks();
            this.loadPeriodicCalls();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }
    
    /**
     * Applies only the auto-exit, clear-on-new-activation, auto-load, initial tree, scan and
     * startup-action parameters, then window presets, DICOMDIR URLs and filesets. Purge tasks and
     * periodic calls are not loaded. Like the full method, it catches every exception, prints it
     * and returns true.
     */
    public boolean applyMinimalStartupParams() {
        try {
            AppState.getInstance().setTimestamp(this.getLongParam("jnlpTimestamp", 0L));
            ViewerSettings.getInstance().autoExitOnStartup = this.getBooleanParam("autoExitOnStartup", ViewerSettings.getInstance().autoExitOnStartup);
            Settings.getInstance().showScrollbars = this.getBooleanParam("clearExistingFilesetsOnNewAct", Settings.getInstance().showScrollbars);
            Settings.getInstance().showMeasure = this.getBooleanParam("clearExistingStudiesOnNewAct", Settings.getInstance().showMeasure);
            Settings.getInstance().setLastError("");
            final String autoLoadOnStartup = this.getParameter("autoLoadOnStartup", null);
            if (autoLoadOnStartup != null && (autoLoadOnStartup.trim().startsWith("firstSeries") || autoLoadOnStartup.trim().startsWith("firstImage") || autoLoadOnStartup.trim().startsWith("firstSet") || autoLoadOnStartup.trim().startsWith("allSets") || autoLoadOnStartup.trim().startsWith("firstStudy") || autoLoadOnStartup.trim().startsWith("firstPatient") || autoLoadOnStartup.trim().startsWith("allSeries") || autoLoadOnStartup.trim().startsWith("seriesUID_") || autoLoadOnStartup.trim().startsWith("studyUID_") || autoLoadOnStartup.trim().startsWith("patientID_"))) {
                Settings.getInstance().setLastError(autoLoadOnStartup.trim());
            }
            // Defaults to an empty string here, so an absent combine policy clears the verify mode
            // instead of keeping it as the full method does.
            Settings.getInstance().setVerifyMode(this.getParameter("autoLoadOnStartupCombinePolicy", ""));
            Settings.getInstance().setConfirmExit(this.getBooleanParam("autoLoadOnStartupFreshCopy", false));
            // An absent initialTreeURL resets calledAeTitle to an empty string, where the full
            // method would keep the earlier value.
            final String initialTreeUrl = this.getParameter("initialTreeURL", null);
            if (initialTreeUrl != null) {
                Settings.getInstance().calledAeTitle = initialTreeUrl;
            }
            else {
                Settings.getInstance().calledAeTitle = "";
            }
            Settings.getInstance().setAutoLoad(this.getBooleanParam("scanLoadFilesetsOnStartup", Settings.getInstance().isAutoLoad()));
            Settings.getInstance().setAutoPlay(this.getBooleanParam("scanZipFilesOnStartup", Settings.getInstance().isAutoPlay()));
            Settings.getInstance().showOverlay = this.getBooleanParam("performQueryOnStartup", Settings.getInstance().showOverlay);
            final String execViewerActionOnStartup = this.getParameter("execViewerActionOnStartup", null);
            if (execViewerActionOnStartup != null) {
                AppState.getInstance().setLabel(execViewerActionOnStartup);
            }
            else {
                AppState.getInstance().setLabel("");
            }
            this.loadWindowPresets("");
            final Vector tagList = DicomDictionary.getTagList();
            for (int index = 0; index < tagList.size(); ++index) {
                this.loadWindowPresets((String)tagList.elementAt(index));
            }
            this.loadDicomDirs();
            this.loadFilesets();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }
    
    /**
     * Returns true at the first parameter whose value differs from the stored one, after printing
     * which parameter it was, and returns false when all of them match. For most keys, an absent
     * parameter is compared as an empty string, so a field that holds a URL from an earlier call
     * counts as changed when the new parameters omit it.
     */
    public boolean hasConfigChanged() {
        if (!ObjectUtil.equalsNullSafe(this.getParameter("authenticationURL", ""), AuthClient.authUrl)) {
            System.out.println("* authenticationURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        // When a checksum parameter is present, only the checksum is compared and the raw token is
        // not looked at. The token is compared only when no checksum is supplied.
        final String authTokenChecksum = this.getParameter("authenticationTokenChecksum", null);
        if (authTokenChecksum != null) {
            if (!ObjectUtil.equalsNullSafe(authTokenChecksum, AppState.getInstance().getSessionId().getAuthTokenChecksum())) {
                System.out.println("* authenticationTokenChecksum not null and changed! --> re-initialization of the viewer is needed.");
                return true;
            }
        }
        else if (!ObjectUtil.equalsNullSafe(this.getParameter("authenticationToken", ""), AppState.getInstance().getSessionId().getAuthToken())) {
            System.out.println("* authenticationToken changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("queryPatientsURL", ""), Settings.getInstance().hostName)) {
            System.out.println("* queryPatientsURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("queryStudiesURL", ""), Settings.getInstance().remoteAeTitle)) {
            System.out.println("* queryStudiesURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("querySeriesURL", ""), Settings.getInstance().localAeTitle)) {
            System.out.println("* querySeriesURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("queryInstancesURL", ""), Settings.getInstance().callingAeTitle)) {
            System.out.println("* queryInstancesURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("queryAETitlesURL", ""), Settings.getInstance().storageDir)) {
            System.out.println("* queryAETitlesURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("retrieveInstanceURL", ""), Settings.getInstance().tempDir)) {
            System.out.println("* retrieveInstanceURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("retrieveInstArchiveURL", ""), Settings.getInstance().logDir)) {
            System.out.println("* retrieveInstArchiveURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("storeSOPInstanceURL", ""), Settings.getInstance().serverUrl)) {
            System.out.println("* storeSOPInstanceURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("storeNonDICOMFileURL", ""), Settings.getInstance().proxyHost)) {
            System.out.println("* storeNonDICOMFileURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("updateStudyInfoURL", ""), Settings.getInstance().proxyUser)) {
            System.out.println("* updateStudyInfoURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("retrieveStudyInfoURL", ""), Settings.getInstance().proxyPassword)) {
            System.out.println("* retrieveStudyInfoURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("storeUserSettingsURL", ""), ViewerSettings.serverUrl)) {
            System.out.println("* storeUserSettingsURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("retrieveUserSettingsURL", ""), ViewerSettings.clearInstance)) {
            System.out.println("* retrieveUserSettingsURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        // For clientBurnInstURL, an absent or empty parameter never counts as a change. Only a
        // non-empty value that differs from installerPath does.
        final String clientBurnInstUrl = this.getParameter("clientBurnInstURL", "");
        if (!clientBurnInstUrl.isEmpty() && !ObjectUtil.equalsNullSafe(clientBurnInstUrl, Settings.getInstance().installerPath)) {
            System.out.println("* clientBurnInstURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("getServerBurnersURL", ""), Settings.getInstance().templateName)) {
            System.out.println("* getServerBurnersURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("submitServerBurnJobURL", ""), Settings.getInstance().reportTitle)) {
            System.out.println("* submitServerBurnJobURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("checkServerBurnJobStatusURL", ""), Settings.getInstance().languageCode)) {
            System.out.println("* checkServerBurnJobStatusURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("notifyClientActionURL", ""), Settings.getInstance().dateFormat)) {
            System.out.println("* notifyClientActionURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("notifyClientWillLoadInstancesURL", ""), Settings.getInstance().timeFormat)) {
            System.out.println("* notifyClientWillLoadInstancesURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("querySRTemplatesURL", ""), Settings.getInstance().themeName)) {
            System.out.println("* querySRTemplatesURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("storeSRTemplateURL", ""), Settings.getInstance().iconPath)) {
            System.out.println("* storeSRTemplateURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("retrieveSRRenderingTemplatesURL", ""), Settings.getInstance().skinName)) {
            System.out.println("* retrieveSRRenderingTemplatesURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("licenseManagerURL", ""), Settings.getInstance().licenseKey)) {
            System.out.println("* licenseManagerURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        // An absent or unparsable licenseManagerPort is compared as 7400, because getIntParam
        // falls back to that default. A stored port other than 7400 therefore reports a change
        // when the parameter is missing.
        if (this.getIntParam("licenseManagerPort", 7400) != Settings.getInstance().listenPort) {
            System.out.println("* licenseManagerPort changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("storeDisplayConfURL", ""), Settings.getInstance().helpUrl)) {
            System.out.println("* storeDisplayConfURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("retrieveDisplayConfURL", ""), Settings.getInstance().supportEmail)) {
            System.out.println("* retrieveDisplayConfURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("createCustomReportURL", ""), Settings.getInstance().footerText)) {
            System.out.println("* createCustomReportURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("viewCustomReportURL", ""), Settings.getInstance().headerText)) {
            System.out.println("* viewCustomReportURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        // For each ESP URL below, an empty or absent parameter is skipped, which matches
        // applyStartupParams, where empty ESP values never overwrite the stored URL.
        final String espGetUserAccountUrl = this.getParameter("espGetUserAccountURL", "");
        if (!espGetUserAccountUrl.isEmpty() && !ObjectUtil.equalsNullSafe(espGetUserAccountUrl, SharingPortalClient.getUserAccountUrl())) {
            System.out.println("* espGetUserAccountURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        final String espCreateUserAccountUrl = this.getParameter("espCreateUserAccountURL", "");
        if (!espCreateUserAccountUrl.isEmpty() && !ObjectUtil.equalsNullSafe(espCreateUserAccountUrl, SharingPortalClient.getCreateUserAccountUrl())) {
            System.out.println("* espCreateUserAccountURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        final String espUpdateUserAccountUrl = this.getParameter("espUpdateUserAccountURL", "");
        if (!espUpdateUserAccountUrl.isEmpty() && !ObjectUtil.equalsNullSafe(espUpdateUserAccountUrl, SharingPortalClient.getUpdateUserAccountUrl())) {
            System.out.println("* espUpdateUserAccountURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        final String espCreateShareOpUrl = this.getParameter("espCreateShareOpURL", "");
        if (!espCreateShareOpUrl.isEmpty() && !ObjectUtil.equalsNullSafe(espCreateShareOpUrl, SharingPortalClient.getCreateShareOpUrl())) {
            System.out.println("* espCreateShareOpURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        final String espAssociateCreditUrl = this.getParameter("espAssociateCreditURL", "");
        if (!espAssociateCreditUrl.isEmpty() && !ObjectUtil.equalsNullSafe(espAssociateCreditUrl, SharingPortalClient.getAssociateCreditUrl())) {
            System.out.println("* espAssociateCreditURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        final String espLoginUrl = this.getParameter("espLoginURL", "");
        if (!espLoginUrl.isEmpty() && !ObjectUtil.equalsNullSafe(espLoginUrl, SharingPortalClient.getShareUrlTemplate())) {
            System.out.println("* espLoginURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        final String espHowItWorksUrl = this.getParameter("espHowItWorksURL", "");
        if (!espHowItWorksUrl.isEmpty() && !ObjectUtil.equalsNullSafe(espHowItWorksUrl, SharingPortalClient.getHowItWorksUrl())) {
            System.out.println("* espHowItWorksURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        final String espPricingUrl = this.getParameter("espPricingURL", "");
        if (!espPricingUrl.isEmpty() && !ObjectUtil.equalsNullSafe(espPricingUrl, SharingPortalClient.getPricingUrl())) {
            System.out.println("* newEspPricingURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        final String espPaymentUrl = this.getParameter("espPaymentURL", "");
        if (!espPaymentUrl.isEmpty() && !ObjectUtil.equalsNullSafe(espPaymentUrl, SharingPortalClient.getPaymentUrlTemplate())) {
            System.out.println("* newEspPaymentURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        final String espForgotPwdUrl = this.getParameter("espForgotPwdURL", "");
        if (!espForgotPwdUrl.isEmpty() && !ObjectUtil.equalsNullSafe(espForgotPwdUrl, SharingPortalClient.getForgotPasswordUrlTemplate())) {
            System.out.println("* espForgotPwdURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        // These two comparisons have no emptiness guard. An absent parameter is compared as ""
        // against the stored URL, so a stored non-empty URL reports a change.
        if (!ObjectUtil.equalsNullSafe(this.getParameter("getCryptoKeysURL", ""), CryptoKeyManager.getServerUrl())) {
            System.out.println("* getCryptoKeysURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("rebrandingURL", ""), RebrandingManager.getInstance().getUrl())) {
            System.out.println("* rebrandingURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        return false;
    }
    
    /**
     * Reads presets from consecutive indexes starting at 0 and stops at the first index with no
     * value, so a gap ends the list. For example, with indexes 0 and 2 present, index 2 is never
     * read.
     */
    private void loadWindowPresets(final String modality) {
        new Vector<Object>();
        boolean more = true;
        int index = 0;
        while (more) {
            int width = 0;
            int center = 0;
            String preset;
            // The key is windowLevelPreset_ followed by the index for an empty modality, or
            // windowLevelPreset_, the modality, an underscore and the index otherwise.
            if (modality.length() > 0) {
                preset = this.getParameter("windowLevelPreset_" + modality + "_" + index, (String)null);
            }
            else {
                preset = this.getParameter("windowLevelPreset_" + index, (String)null);
            }
            if (preset == null) {
                more = false;
            }
            else {
                final StringTokenizer stringTokenizer = new StringTokenizer(preset, ",");
                // The value must split on commas into exactly two tokens, width then center. When
                // it does not, or when either token is not an integer, that index is skipped but
                // the loop still moves on to the next index.
                if (stringTokenizer.countTokens() == 2) {
                    try {
                        width = Integer.parseInt(stringTokenizer.nextToken().trim());
                        center = Integer.parseInt(stringTokenizer.nextToken().trim());
                        String descriptionKey = "";
                        if (modality.length() > 0) {
                            descriptionKey = "windowLevelPreset_" + modality + "_" + index + "_descr";
                        }
                        else {
                            descriptionKey = "windowLevelPreset_" + index + "_descr";
                        }
                        // Example: windowLevelPreset_CT_0 set to "400, 40" with no matching _descr
                        // key gives width 400, center 40 and the description "Preset 1", because
                        // the fallback numbering starts from index + 1.
                        String description = this.getParameter(descriptionKey, (String)null);
                        if (description == null) {
                            description = "Preset " + (index + 1);
                        }
                        // Each preset is tagged with its modality, empty for generic ones, before
                        // it is added to or updated in the shared preset collection.
                        final WindowLevelPreset windowLevelPreset = new WindowLevelPreset(description, width, center);
                        windowLevelPreset.setModality(modality);
                        ViewerSettings.getInstance().getWindowLevelPresets().addOrUpdate(windowLevelPreset, false);
                    }
                    catch (NumberFormatException ex) {}
                }
                ++index;
            }
        }
    }
    
    /**
     * Stops at the first missing dicomDirURL index, so later entries after a gap are ignored.
     */
    private void loadDicomDirs() {
        boolean more = true;
        int index = 0;
        while (more) {
            final String dicomDirUrl = this.getParameter("dicomDirURL_" + index, (String)null);
            if (dicomDirUrl == null) {
                more = false;
            }
            else {
                // Each URL is inserted at positions 0, 1, 2 and so on, so the URLs land in
                // parameter order ahead of any items already in the list.
                Settings.getInstance().selectedItems.insertElementAt(dicomDirUrl, index);
            }
            ++index;
        }
    }
    
    /**
     * Fileset i exists only when filesetDescr_i is present. Its files come from fileURL_i_0,
     * fileURL_i_1 and so on up to the first missing one, and each may be paired with
     * sopInstUID_i_j. Both loops stop at their first gap.
     */
    private void loadFilesets() {
        boolean more = true;
        int index = 0;
        while (more) {
            final String description = this.getParameter("filesetDescr_" + index, (String)null);
            if (description == null) {
                more = false;
            }
            else {
                boolean moreFiles = true;
                int fileIndex = 0;
                final ItemList list = new ItemList(description);
                while (moreFiles) {
                    // The UID key is read before the URL check, but it is used only when the file
                    // URL exists, so a UID without a matching file URL is ignored.
                    final String fileUrl = this.getParameter("fileURL_" + index + "_" + fileIndex, (String)null);
                    final String sopInstanceUids = this.getParameter("sopInstUID_" + index + "_" + fileIndex, (String)null);
                    // The continue returns to the loop test, which now fails, so this ends the
                    // inner loop for the current fileset.
                    if (fileUrl == null) {
                        moreFiles = false;
                        continue;
                    }
                    Vector vector = null;
                    // UIDs are split on commas and semicolons, and StringTokenizer drops empty
                    // tokens. For example, "a;b,,c" gives a, b and c. An absent or empty value
                    // passes null instead of a vector.
                    if (sopInstanceUids != null && sopInstanceUids.length() > 0) {
                        vector = new Vector();
                        final StringTokenizer tokenizer = new StringTokenizer(sopInstanceUids, ",;");
                        while (tokenizer.hasMoreElements()) {
                            vector.addElement(tokenizer.nextToken());
                        }
                    }
                    list.add(fileUrl, vector);
                    ++fileIndex;
                }
                // The fileset is inserted at position index even when it holds no files, that is,
                // when fileURL_i_0 is missing.
                Settings.getInstance().insertItem(list, index);
                ++index;
            }
        }
    }
    
    /**
     * Stops at the first index that lacks either purgeFolderPath_i or purgeMaxAgeDays_i. The
     * delete-empty-folders flag becomes true only for the text "true", in any case.
     */
    private void loadPurgeTasks() {
        boolean more = true;
        int index = 0;
        while (more) {
            final String folderPath = this.getParameter("purgeFolderPath_" + index, (String)null);
            final String maxAgeDaysText = this.getParameter("purgeMaxAgeDays_" + index, (String)null);
            final boolean deleteEmptyFolders = this.getBooleanParam("purgeDelEmptyFolders_" + index, false);
            if (folderPath == null || maxAgeDaysText == null) {
                more = false;
            }
            else {
                int maxAgeDays = 30;
                try {
                    // A non-numeric age throws here, before the purger is created. The stack trace
                    // is printed and only this task is skipped; later indexes are still read.
                    maxAgeDays = Integer.parseInt(maxAgeDaysText);
                    final FilePurger filePurger = new FilePurger(folderPath, maxAgeDays);
                    filePurger.setRemoveEmptyDirs(deleteEmptyFolders);
                    AppState.getInstance().addItem(filePurger);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            ++index;
        }
    }
    
    /**
     * Each periodicCallURL_i becomes one ServiceRequest, in index order, and the first missing URL
     * ends the list. An exception while building one entry is printed and that entry is skipped.
     */
    private void loadPeriodicCalls() {
        // Clearing first makes each call rebuild the periodic call list from scratch, instead of
        // appending to entries from an earlier call.
        Settings.getInstance().clearFilters();
        boolean more = true;
        int index = 0;
        while (more) {
            final String callUrl = this.getParameter("periodicCallURL_" + index, (String)null);
            // Defaults to 30000 ms when the period is absent or is not an int. The int result is
            // widened to long for the ServiceRequest.
            final long periodMillis = this.getIntParam("periodicCallPeriodMillis_" + index, 30000);
            if (callUrl == null) {
                more = false;
            }
            else {
                try {
                    final ServiceRequest serviceRequest = new ServiceRequest(callUrl, periodMillis);
                    Settings.getInstance().addFilter(serviceRequest);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            ++index;
        }
    }
    
    /**
     * The single point of access to the viewer's applet parameters. Only a null result is replaced
     * by the default, so an empty string is returned as it is.
     */
    public String getParameter(final String key, final String defaultValue) {
        final String parameter = this.viewer.applet.getParameter(key);
        if (parameter != null) {
            return parameter;
        }
        return defaultValue;
    }
    
    /**
     * Accepts only text of the form number% with something before the '%'. For example, "25%"
     * gives 25.0 and "12.5 %" gives 12.5, because the part before the sign is trimmed. "40%x"
     * gives 40.0, because text after the sign is ignored. "25", "%", "-5%" and "101%" all return
     * the default.
     */
    public double getDoubleParam(final String key, final double defaultValue) {
        final String parameter = this.getParameter(key, (String)null);
        double result = defaultValue;
        if (parameter != null) {
            // only a percentage in the range 0..100 is accepted
            final int index = parameter.indexOf(37);
            // indexOf returns -1 when no '%' is present and 0 when it is the first character. Both
            // cases return the default.
            if (index <= 0) {
                return result;
            }
            final String substring = parameter.substring(0, index);
            try {
                final double doubleValue = Double.parseDouble(substring.trim());
                result = defaultValue;
                if (doubleValue >= 0.0) {
                    result = defaultValue;
                    if (doubleValue <= 100.0) {
                        result = doubleValue;
                    }
                }
            }
            catch (Exception ex) {
                result = defaultValue;
            }
        }
        return result;
    }
    
    /**
     * The default decides which word is tested. With default true, only "false" in any case yields
     * false; with default false, only "true" yields true. Text such as "yes" or "1", like an
     * absent key, keeps the default either way.
     */
    public boolean getBooleanParam(final String key, final boolean defaultValue) {
        final String parameter = this.getParameter(key, (String)null);
        boolean result = defaultValue;
        if (parameter != null) {
            // With a true default, every present value except "false" returns true, so "" or "0"
            // still gives true.
            if (defaultValue) {
                return !parameter.equalsIgnoreCase("FALSE");
            }
            result = parameter.equalsIgnoreCase("TRUE");
        }
        return result;
    }
    
    /**
     * Integer.parseInt does not trim and rejects decimals, so " 8", "8.0" or a value beyond the
     * int range returns the default.
     */
    public int getIntParam(final String key, final int defaultValue) {
        final String parameter = this.getParameter(key, (String)null);
        int result = defaultValue;
        if (parameter != null) {
            try {
                result = Integer.parseInt(parameter);
            }
            catch (Exception ex) {
                result = defaultValue;
            }
        }
        return result;
    }
    
    /**
     * Follows the same rules as getIntParam, with Long.parseLong: no trimming, no decimals, and
     * the default for anything outside the long range.
     */
    public long getLongParam(final String key, final long defaultValue) {
        final String parameter = this.getParameter(key, (String)null);
        long result = defaultValue;
        if (parameter != null) {
            try {
                result = Long.parseLong(parameter);
            }
            catch (Exception ex) {
                result = defaultValue;
            }
        }
        return result;
    }
    
    /**
     * Float.parseFloat trims surrounding whitespace and accepts forms such as "2.5", "2.5f", "1e3"
     * and "NaN". Only text it rejects falls back to the default.
     */
    public float getFloatParam(final String key, final float defaultValue) {
        final String parameter = this.getParameter(key, (String)null);
        float result = defaultValue;
        if (parameter != null) {
            try {
                result = Float.parseFloat(parameter);
            }
            catch (Exception ex) {
                result = defaultValue;
            }
        }
        return result;
    }
}
