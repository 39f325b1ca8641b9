package app.viewer;

import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ZoomManager;
import it.drarivo.imageviewer.frames.CreateEditSRDialog;
import it.drarivo.medicalcore.dictionary.DicomDictionary;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

public class StartupConfigLoader
{
    private ImageViewer viewer;
    
    public StartupConfigLoader(final ImageViewer viewer) {
        this.viewer = null;
        this.viewer = viewer;
    }
    
    public boolean applyStartupParams() {
        try {
            AppState.getInstance().setTimestamp(this.getLongParam("jnlpTimestamp", 0L));
            AppContext.getInstance().autoExitOnStartup = this.getBooleanParam("autoExitOnStartup", AppContext.getInstance().autoExitOnStartup);
            AppContext.getInstance().setOverlayVisibleFlag(this.getBooleanParam("keepAppAliveUponExit", AppContext.getInstance().isOverlayVisibleFlag()));
            AppConfig.getInstance().showScrollbars = this.getBooleanParam("clearExistingFilesetsOnNewAct", AppConfig.getInstance().showScrollbars);
            AppConfig.getInstance().showMeasure = this.getBooleanParam("clearExistingStudiesOnNewAct", AppConfig.getInstance().showMeasure);
            final boolean obfuscateLocalCache = this.getBooleanParam("obfuscateLocalCache", false);
            DicomServices.getDataDictionary().setObfuscateLocalCache(obfuscateLocalCache);
            ImageTransformer.setScaleLimit(this.getFloatParam("scaleSubsampleThreshold", ImageTransformer.getScaleLimit()));
            ZoomManager.setSmoothScaling(this.getBooleanParam("multiStepDownsizing", ZoomManager.getSmoothScaling()));
            ClientSettings.getInstance().setMpr3dViewEnabled(this.getBooleanParam("mpr3DViewEnabled", ClientSettings.getInstance().isMpr3dViewEnabled()));
            CreateEditSRDialog.setWarningOnSave(this.getBooleanParam("warningOnSaveSREnabled", CreateEditSRDialog.isWarningOnSave()));
            SrExporter.setExportKeyObjects(this.getBooleanParam("exportLinkedImagesInSRAsKO", SrExporter.isExportKeyObjects()));
            SrExporter.setCheckMissingLinkedImages(this.getBooleanParam("checkForMissingLinkedImagesOnSRExport", SrExporter.isCheckMissingLinkedImages()));
            final String tileCacheSize = this.getParameter("tileCacheSizeMegabytes", "30%");
            // Character 37 is '%'. A value such as "30%" is taken as a share of the maximum heap.
            // A plain number such as "120" is taken as megabytes and goes through getIntParam
            // instead.
            if (tileCacheSize != null && tileCacheSize.indexOf(37) >= 0) {
                // a percentage of the maximum heap size
                final double percent = this.getDoubleParam("tileCacheSizeMegabytes", 30.0);
                final long maxMemory = Runtime.getRuntime().maxMemory();
                // Converts the heap share to whole megabytes, rounding to the nearest one. With a
                // 1024 MiB max heap and 30%, the result is 1073741824 * 30 / 100 / 1048576 + 0.5 =
                // 307.7, which truncates to 307. If getDoubleParam rejects the value (for example
                // "150%"), it falls back to 30.0.
                AppContext.getInstance().tileCacheSizeMegabytes = (int)(maxMemory * percent / 100.0 / 1048576.0 + 0.5);
            }
            else {
                // With no '%', a non-integer value such as "12.5" fails Integer.parseInt and keeps
                // the current value. Because the parameter's default is "30%", an absent parameter
                // takes the percentage branch, never this one.
                AppContext.getInstance().tileCacheSizeMegabytes = this.getIntParam("tileCacheSizeMegabytes", AppContext.getInstance().tileCacheSizeMegabytes);
            }
            final String integrationModel = this.getParameter("integrationModel", null);
            if (integrationModel != null) {
                if (integrationModel.trim().equalsIgnoreCase("query")) {
                    AppConfig.getInstance().pushMode = "query";
                }
                else {
                    AppConfig.getInstance().pushMode = "push";
                }
            }
            final String findQueryModel = this.getParameter("findQueryModel", null);
            if (findQueryModel != null) {
                if (findQueryModel.trim().equalsIgnoreCase("PatientRoot")) {
                    AppConfig.getInstance().studyRootName = "PatientRoot";
                }
                else {
                    AppConfig.getInstance().studyRootName = "StudyRoot";
                }
            }
            final String authenticationUrl = this.getParameter("authenticationURL", null);
            if (authenticationUrl != null) {
                AuthClient.authUrl = authenticationUrl;
            }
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
                AppConfig.getInstance().hostName = queryPatientsUrl;
            }
            final String queryStudiesUrl = this.getParameter("queryStudiesURL", null);
            if (queryStudiesUrl != null) {
                AppConfig.getInstance().remoteAeTitle = queryStudiesUrl;
            }
            final String querySeriesUrl = this.getParameter("querySeriesURL", null);
            if (querySeriesUrl != null) {
                AppConfig.getInstance().localAeTitle = querySeriesUrl;
            }
            final String queryInstancesUrl = this.getParameter("queryInstancesURL", null);
            if (queryInstancesUrl != null) {
                AppConfig.getInstance().callingAeTitle = queryInstancesUrl;
            }
            final String initialTreeUrl = this.getParameter("initialTreeURL", null);
            if (initialTreeUrl != null) {
                AppConfig.getInstance().calledAeTitle = initialTreeUrl;
            }
            final String queryAeTitlesUrl = this.getParameter("queryAETitlesURL", null);
            if (queryAeTitlesUrl != null) {
                AppConfig.getInstance().storageDir = queryAeTitlesUrl;
            }
            final String retrieveInstanceUrl = this.getParameter("retrieveInstanceURL", null);
            if (retrieveInstanceUrl != null) {
                AppConfig.getInstance().tempDir = retrieveInstanceUrl;
            }
            final String retrieveInstArchiveUrl = this.getParameter("retrieveInstArchiveURL", null);
            if (retrieveInstArchiveUrl != null) {
                AppConfig.getInstance().logDir = retrieveInstArchiveUrl;
            }
            final String storeSopInstanceUrl = this.getParameter("storeSOPInstanceURL", null);
            if (storeSopInstanceUrl != null) {
                AppConfig.getInstance().serverUrl = storeSopInstanceUrl;
            }
            final String storeNonDicomFileUrl = this.getParameter("storeNonDICOMFileURL", null);
            if (storeNonDicomFileUrl != null) {
                AppConfig.getInstance().proxyHost = storeNonDicomFileUrl;
            }
            final String updateStudyInfoUrl = this.getParameter("updateStudyInfoURL", null);
            if (updateStudyInfoUrl != null) {
                AppConfig.getInstance().proxyUser = updateStudyInfoUrl;
            }
            final String retrieveStudyInfoUrl = this.getParameter("retrieveStudyInfoURL", null);
            if (retrieveStudyInfoUrl != null) {
                AppConfig.getInstance().proxyPassword = retrieveStudyInfoUrl;
            }
            final String storeUserSettingsUrl = this.getParameter("storeUserSettingsURL", null);
            if (storeUserSettingsUrl != null) {
                AppContext.serverUrl = storeUserSettingsUrl;
            }
            final String retrieveUserSettingsUrl = this.getParameter("retrieveUserSettingsURL", null);
            if (retrieveUserSettingsUrl != null) {
                AppContext.retrieveUserSettingsUrl = retrieveUserSettingsUrl;
            }
            final boolean saveOnExit = this.getBooleanParam("saveUserSettingsOnExit", true);
            final boolean confirmOnExit = this.getBooleanParam("saveUserSettingsConfirmOnExit", true);
            // Maps the two exit flags onto one policy code. saveOnExit=false gives 2. Saving
            // without confirmation gives 1. Saving with confirmation gives 3, and that is also the
            // result when both parameters are absent, since both default to true.
            if (!saveOnExit) {
                AppContext.getInstance().setDmPolicy(2);
            }
            else if (saveOnExit && !confirmOnExit) {
                AppContext.getInstance().setDmPolicy(1);
            }
            else {
                AppContext.getInstance().setDmPolicy(3);
            }
            AppContext.getInstance().enableClientAuthentication = this.getBooleanParam("enableClientAuthentication", AppContext.getInstance().enableClientAuthentication);
            AppContext.getInstance().showLocalStorageSettings = this.getBooleanParam("showLocalStorageSettings", AppContext.getInstance().showLocalStorageSettings);
            AppContext.getInstance().enableQueryByClick = this.getBooleanParam("enableQueryByClick", AppContext.getInstance().enableQueryByClick);
            AppContext.getInstance().enableFind = this.getBooleanParam("enableFind", AppContext.getInstance().enableFind);
            final boolean worklistEnabled = AppContext.getInstance().getWorklistPrefs().isRadiologistWorklistEnabled();
            AppContext.getInstance().getWorklistPrefs().setRadiologistWorklistEnabled(this.getBooleanParam("enableRadiologistWorklist", worklistEnabled));
            AppContext.getInstance().getWorklistPrefs().setWorklistStudiesPrefetchEnabled(this.getBooleanParam("enableWorklistStudiesPrefetch", AppContext.getInstance().getWorklistPrefs().isWorklistStudiesPrefetchEnabled()));
            final int autoUpdatePeriod = AppContext.getInstance().getWorklistPrefs().getWorklistAutoUpdatePeriod();
            AppContext.getInstance().getWorklistPrefs().setWorklistAutoUpdatePeriod(this.getIntParam("worklistAutoUpdatePeriod", autoUpdatePeriod));
            final boolean autoUpdateClearExisting = AppContext.getInstance().getWorklistPrefs().isWorklistAutoUpdateClearExisting();
            AppContext.getInstance().getWorklistPrefs().setWorklistAutoUpdateClearExisting(this.getBooleanParam("worklistAutoUpdateClearExisting", autoUpdateClearExisting));
            final String findTreeViewType = this.getParameter("findTreeViewType", null);
            if (findTreeViewType != null) {
                if (findTreeViewType.equalsIgnoreCase("PatientRoot")) {
                    AppContext.getInstance().findTreeViewType = findTreeViewType;
                }
                else {
                    AppContext.getInstance().findTreeViewType = "StudyRoot";
                }
            }
            AppContext.getInstance().showInNewFrame = this.getBooleanParam("showInNewFrame", AppContext.getInstance().showInNewFrame);
            AppConfig.getInstance().showToolbar = this.getBooleanParam("startAsJavaWS", AppConfig.getInstance().showToolbar);
            AppConfig.getInstance().fullscreenMode = this.getBooleanParam("startAsNewGenApplet", AppConfig.getInstance().fullscreenMode);
            AppContext.getInstance().setOverlayEnabledOnStartup(this.getBooleanParam("overlayEnabledOnStartup", AppContext.getInstance().isOverlayEnabledOnStartup()));
            AppContext.getInstance().setMainPanelsDockable(this.getBooleanParam("mainPanelsDockable", AppContext.getInstance().isStudyOpsFlag()));
            AppConfig.getInstance().setExportPath(this.getParameter("topToolbarDescriptor", ""));
            AppConfig.getInstance().setExportAction(this.getParameter("topToolbarDescriptorMergeMode", "ignore"));
            AppConfig.getInstance().setImportPath(this.getParameter("leftToolbarDescriptor", ""));
            AppConfig.getInstance().setImportAction(this.getParameter("leftToolbarDescriptorMergeMode", "ignore"));
            AppConfig.getInstance().setDeleteAction(this.getParameter("rightToolbarDescriptor", ""));
            AppConfig.getInstance().setErrorAction(this.getParameter("rightToolbarDescriptorMergeMode", "ignore"));
            AppContext.getInstance().overlayAllowUserSelectionFlag = this.getBooleanParam("overlayAllowUserSelection", AppContext.getInstance().overlayAllowUserSelectionFlag);
            AppContext.getInstance().setAnnotationsEnabledOnStartup(this.getBooleanParam("annotationsEnabledOnStartup", AppContext.getInstance().isOverlayShownOnStartup()));
            AppContext.getInstance().setOrientMarkersEnabled(this.getBooleanParam("orientMarkersEnabled", AppContext.getInstance().isOrientMarkersEnabled()));
            AppContext.getInstance().contrOpsApplyTo = this.getBooleanParam("contrOpsApplyTo", AppContext.getInstance().contrOpsApplyTo);
            AppContext.getInstance().enablePseudoColoring = this.getBooleanParam("enablePseudoColoring", AppContext.getInstance().enablePseudoColoring);
            AppContext.getInstance().enableInvert = this.getBooleanParam("enableInvert", AppContext.getInstance().enableInvert);
            AppContext.getInstance().winLevelFlag = this.getBooleanParam("showWinLevelPresetsSettings", AppContext.getInstance().winLevelFlag);
            AppContext.getInstance().geomOpsApplyTo = this.getBooleanParam("geomOpsApplyTo", AppContext.getInstance().geomOpsApplyTo);
            AppContext.getInstance().setApplyToWholeSeries(this.getBooleanParam("applyToWholeSeriesMeasEnabledOnStartup", AppContext.getInstance().isApplyToWholeSeriesEnabledOnStartup()));
            AppContext.getInstance().setAnnotApplyToWholeSeries(this.getBooleanParam("applyToWholeSeriesAnnotEnabledOnStartup", AppContext.getInstance().isAnnotApplyToWholeSeries()));
            AppContext.getInstance().enhanceOpsApplyTo = this.getBooleanParam("enhanceOpsApplyTo", AppContext.getInstance().enhanceOpsApplyTo);
            AppContext.getInstance().showMetaInfoPanel = this.getBooleanParam("showMetaInfoTab", AppContext.getInstance().showMetaInfoPanel);
            AppContext.getInstance().showPatientInfoPanel = this.getBooleanParam("showPatientInfoTab", AppContext.getInstance().showPatientInfoPanel);
            AppContext.getInstance().showStudyInfoPanel = this.getBooleanParam("showStudyInfoTab", AppContext.getInstance().showStudyInfoPanel);
            AppContext.getInstance().showSeriesInfoPanel = this.getBooleanParam("showSeriesInfoTab", AppContext.getInstance().showSeriesInfoPanel);
            AppContext.getInstance().showEquipInfoPanel = this.getBooleanParam("showEquipmentInfoTab", AppContext.getInstance().showEquipInfoPanel);
            AppContext.getInstance().showImageInfoPanel = this.getBooleanParam("showImageInfoTab", AppContext.getInstance().showImageInfoPanel);
            AppContext.getInstance().showClinicalTrialInfoPanel = this.getBooleanParam("showClinicalTrialInfoTab", AppContext.getInstance().showClinicalTrialInfoPanel);
            AppContext.getInstance().showSettings = this.getBooleanParam("showSettings", AppContext.getInstance().showSettings);
            AppContext.getInstance().enableMeasTools = this.getBooleanParam("enableMeasTools", AppContext.getInstance().enableMeasTools);
            AppContext.getInstance().enableAnnotTools = this.getBooleanParam("enableAnnotTools", AppContext.getInstance().enableAnnotTools);
            AppContext.getInstance().enableMarkKeyImages = this.getBooleanParam("enableMarkKeyImages", AppContext.getInstance().enableMarkKeyImages);
            AppContext.getInstance().enableViewKeyImages = this.getBooleanParam("enableViewKeyImages", AppContext.getInstance().enableViewKeyImages);
            AppContext.getInstance().enableReset = this.getBooleanParam("enableReset", AppContext.getInstance().enableReset);
            AppContext.getInstance().enableGeomOps = this.getBooleanParam("enableGeomOps", AppContext.getInstance().enableGeomOps);
            AppContext.getInstance().enableEnhancOps = this.getBooleanParam("enableEnhancOps", AppContext.getInstance().enableEnhancOps);
            AppContext.getInstance().autoAutoWin = this.getBooleanParam("autoAutoWin", AppContext.getInstance().autoAutoWin);
            AppContext.getInstance().autoCloseFindFrame = this.getBooleanParam("autoCloseFindFrame", AppContext.getInstance().autoCloseFindFrame);
            AppContext.getInstance().numOfDownloaderThreads = this.getIntParam("numOfDownloaderThreads", AppContext.getInstance().numOfDownloaderThreads);
            AppContext.getInstance().lateDecodeNative = this.getBooleanParam("lateDecodeNative", AppContext.getInstance().lateDecodeNative);
            AppContext.getInstance().lateDecodeRLE = this.getBooleanParam("lateDecodeRLE", AppContext.getInstance().lateDecodeRLE);
            AppContext.getInstance().lateDecodeJPEG2000 = this.getBooleanParam("lateDecodeJPEG2000", AppContext.getInstance().lateDecodeJPEG2000);
            AppContext.getInstance().lateDecodeJPEGLS = this.getBooleanParam("lateDecodeJPEGLS", AppContext.getInstance().lateDecodeJPEGLS);
            AppContext.getInstance().lateDecodeJPEGLossless = this.getBooleanParam("lateDecodeJPEGLossless", AppContext.getInstance().lateDecodeJPEGLossless);
            AppContext.getInstance().lateDecodeJPEGLossy = this.getBooleanParam("lateDecodeJPEGLossy", AppContext.getInstance().lateDecodeJPEGLossy);
            AppContext.getInstance().backgroundDecodeNative = this.getBooleanParam("backgroundDecodeNative", AppContext.getInstance().backgroundDecodeNative);
            AppContext.getInstance().backgroundDecodeRLE = this.getBooleanParam("backgroundDecodeRLE", AppContext.getInstance().backgroundDecodeRLE);
            AppContext.getInstance().backgroundDecodeJPEG2000 = this.getBooleanParam("backgroundDecodeJPEG2000", AppContext.getInstance().backgroundDecodeJPEG2000);
            AppContext.getInstance().backgroundDecodeJPEGLS = this.getBooleanParam("backgroundDecodeJPEGLS", AppContext.getInstance().backgroundDecodeJPEGLS);
            AppContext.getInstance().backgroundDecodeJPEGLossy = this.getBooleanParam("backgroundDecodeJPEGLossy", AppContext.getInstance().backgroundDecodeJPEGLossy);
            AppContext.getInstance().backgroundDecodeJPEGLossless = this.getBooleanParam("backgroundDecodeJPEGLossless", AppContext.getInstance().backgroundDecodeJPEGLossless);
            AppContext.getInstance().useRawFilesWithNative = this.getBooleanParam("useRawFilesWithNative", AppContext.getInstance().useRawFilesWithNative);
            AppContext.getInstance().useRawFilesWithRLE = this.getBooleanParam("useRawFilesWithRLE", AppContext.getInstance().useRawFilesWithRLE);
            AppContext.getInstance().useRawFilesWithJPEG2000 = this.getBooleanParam("useRawFilesWithJPEG2000", AppContext.getInstance().useRawFilesWithJPEG2000);
            AppContext.getInstance().useRawFilesWithJPEGLS = this.getBooleanParam("useRawFilesWithJPEGLS", AppContext.getInstance().useRawFilesWithJPEGLS);
            AppContext.getInstance().useRawFilesWithJPEGLossy = this.getBooleanParam("useRawFilesWithJPEGLossy", AppContext.getInstance().useRawFilesWithJPEGLossy);
            AppContext.getInstance().useRawFilesWithJPEGLossless = this.getBooleanParam("useRawFilesWithJPEGLossless", AppContext.getInstance().useRawFilesWithJPEGLossless);
            DicomConfig.getInstance().setKeepAlive(this.getBooleanParam("cp246Enabled", DicomConfig.getInstance().isKeepAlive()));
            DicomConfig.getInstance().setStreamingEnabled(this.getBooleanParam("convertOBOWUndefLenToSQ", DicomConfig.getInstance().isStreamingEnabled()));
            DicomConfig.getInstance().setDebugMode(this.getBooleanParam("forceJPGLossyAlwaysYBR", DicomConfig.getInstance().isDebugMode()));
            DicomConfig.getInstance().setPreserveOrder(this.getBooleanParam("forceJPGLosslessAlwaysYBR", DicomConfig.getInstance().isPreserveOrder()));
            DicomConfig.getInstance().setSkipPixelData(this.getBooleanParam("autoCorrectFirstValMappedVOILUT", DicomConfig.getInstance().isSkipPixelData()));
            AppContext.getInstance().showInstitutionNameSearchParam = this.getBooleanParam("showInstitutionNameSearchParam", AppContext.getInstance().showInstitutionNameSearchParam);
            AppContext.getInstance().showCallingAESearchParam = this.getBooleanParam("showCallingAESearchParam", AppContext.getInstance().showCallingAESearchParam);
            AppContext.getInstance().showCalledAESearchParam = this.getBooleanParam("showCalledAESearchParam", AppContext.getInstance().showCalledAESearchParam);
            AppContext.getInstance().enableStudyOpsIndex = this.getBooleanParam("showStatusReadSearchParam", AppContext.getInstance().enableStudyOpsIndex);
            AppContext.getInstance().showStatusDictatedSearchParam = this.getBooleanParam("showStatusDictatedSearchParam", AppContext.getInstance().showStatusDictatedSearchParam);
            AppContext.getInstance().showStatusTranscribedSearchParam = this.getBooleanParam("showStatusTranscribedSearchParam", AppContext.getInstance().showStatusTranscribedSearchParam);
            AppContext.getInstance().showStatusRepPresentSearchParam = this.getBooleanParam("showStatusRepPresentSearchParam", AppContext.getInstance().showStatusRepPresentSearchParam);
            AppContext.getInstance().showStatusRepCompleteSearchParam = this.getBooleanParam("showStatusRepCompleteSearchParam", AppContext.getInstance().showStatusRepCompleteSearchParam);
            AppContext.getInstance().showStatusVerifiedSearchParam = this.getBooleanParam("showStatusVerifiedSearchParam", AppContext.getInstance().showStatusVerifiedSearchParam);
            ImageExporter.setUseSubfolders(this.getBooleanParam("expToLocalDcmCreateSeriesFolders", false));
            AppContext.getInstance().setShowDestAeOnDicomExport(this.getBooleanParam("showDestAEOnDICOMExport", AppContext.getInstance().isDicomizationFlag()));
            AppContext.getInstance().showFindFrameOnStartup = this.getBooleanParam("showFindFrameOnStartup", AppContext.getInstance().showFindFrameOnStartup);
            AppContext.getInstance().setShowFindFrameOnAllStudiesRemoved(this.getBooleanParam("showFindFrameOnAllStudiesRemoved", AppContext.getInstance().isImageOverlaysFlag()));
            // The list is cleared before parsing, so repeated calls rebuild it rather than append
            // to it. An absent or blank parameter leaves it empty.
            AppContext.getInstance().getViewerFlagsList().clear();
            final String modalities = this.getParameter("limitSearchToModalities", "").trim();
            if (!modalities.isEmpty()) {
                // modalities are separated by backslashes
                final String[] split = modalities.split("\\\\");
                if (split != null) {
                    for (final String modality : split) {
                        if (!modality.trim().isEmpty()) {
                            AppContext.getInstance().getViewerFlagsList().add(modality.trim());
                        }
                    }
                }
            }
            AngleTool.setFlipLabels(this.getBooleanParam("measAnglesShowAngleAOnly", false));
            AppContext.getInstance().showFilterInFind = this.getBooleanParam("showFilterInFind", AppContext.getInstance().showFilterInFind);
            AppContext.getInstance().showImageInfo = this.getBooleanParam("showImageInfo", AppContext.getInstance().showImageInfo);
            AppContext.getInstance().syncFlag = this.getBooleanParam("showMultiFramesAsSeparateViewSeries", AppContext.getInstance().syncFlag);
            AppContext.getInstance().getDisplayMarkersSettings().setSplitByTeTr(this.getBooleanParam("showDiffTETRAsSeparateViewSeries", AppContext.getInstance().getDisplayMarkersSettings().isSplitByTeTr()));
            AppContext.getInstance().getDisplayMarkersSettings().setSplitByTempPosId(this.getBooleanParam("showDiffTempPosIdAsSeparateViewSeries", AppContext.getInstance().getDisplayMarkersSettings().isSplitByTempPosId()));
            AppContext.getInstance().getDisplayMarkersSettings().setSplitByBValue(this.getBooleanParam("showDiffBValueAsSeparateViewSeries", AppContext.getInstance().getDisplayMarkersSettings().isSplitByBValue()));
            AppContext.getInstance().getDisplayMarkersSettings().setSplitByImageType(this.getBooleanParam("showDiffImageTypeAsSeparateViewSeries", AppContext.getInstance().getDisplayMarkersSettings().isSplitByImageType()));
            AppConfig.getInstance().setAutoLoad(this.getBooleanParam("scanLoadFilesetsOnStartup", AppConfig.getInstance().isAutoLoad()));
            AppConfig.getInstance().setAutoPlay(this.getBooleanParam("scanZipFilesOnStartup", AppConfig.getInstance().isAutoPlay()));
            AppConfig.getInstance().showOverlay = this.getBooleanParam("performQueryOnStartup", AppConfig.getInstance().showOverlay);
            AppConfig.getInstance().showAnnotations = this.getBooleanParam("notifyLicManOnExit", AppConfig.getInstance().showAnnotations);
            AppConfig.getInstance().showCursor = this.getBooleanParam("notifyLicManOnNewAct", AppConfig.getInstance().showCursor);
            AppContext.getInstance().enableLogOnConsole = this.getBooleanParam("enableLogOnConsole", AppContext.getInstance().enableLogOnConsole);
            AppContext.getInstance().autoSetDispModeOnStudyLoad = this.getBooleanParam("autoSetDispModeOnStudyLoad", AppContext.getInstance().autoSetDispModeOnStudyLoad);
            final String loadingOrder = this.getParameter("loadingOrder", null);
            if (loadingOrder != null) {
                if (loadingOrder.equalsIgnoreCase("firstSeriesFirst")) {
                    AppContext.getInstance().loadingOrder = 1;
                }
                else {
                    AppContext.getInstance().loadingOrder = 0;
                }
            }
            // The stored value is reset first, so an absent or unrecognized autoLoadOnStartup
            // leaves it as "". Only values starting with one of the listed prefixes are kept,
            // trimmed.
            AppConfig.getInstance().setLastError("");
            final String autoLoadOnStartup = this.getParameter("autoLoadOnStartup", null);
            // startsWith allows suffixes after the prefix. For example "seriesUID_1.2.3" is kept
            // whole, with the identifier following the underscore.
            if (autoLoadOnStartup != null && (autoLoadOnStartup.trim().startsWith("firstSeries") || autoLoadOnStartup.trim().startsWith("firstImage") || autoLoadOnStartup.trim().startsWith("firstSet") || autoLoadOnStartup.trim().startsWith("allSets") || autoLoadOnStartup.trim().startsWith("firstStudy") || autoLoadOnStartup.trim().startsWith("firstPatient") || autoLoadOnStartup.trim().startsWith("allSeries") || autoLoadOnStartup.trim().startsWith("seriesUID_") || autoLoadOnStartup.trim().startsWith("studyUID_") || autoLoadOnStartup.trim().startsWith("patientID_"))) {
                AppConfig.getInstance().setLastError(autoLoadOnStartup.trim());
            }
            AppConfig.getInstance().setVerifyMode(this.getParameter("autoLoadOnStartupCombinePolicy", AppConfig.getInstance().getVerifyMode()));
            AppConfig.getInstance().setConfirmExit(this.getBooleanParam("autoLoadOnStartupFreshCopy", false));
            final String onlineHelpUrl = this.getParameter("onlineHelpURL", null);
            if (onlineHelpUrl != null) {
                AppConfig.getInstance().setUserManualPath(onlineHelpUrl.trim());
            }
            final String defaultLoadUrl = this.getParameter("defaultLoadURL", null);
            if (defaultLoadUrl != null) {
                AppContext.getInstance().defaultLoadUrl = defaultLoadUrl.trim();
            }
            final String singleInstanceBehavior = this.getParameter("singleInstanceBehavior", null);
            if (singleInstanceBehavior != null) {
                if (singleInstanceBehavior.trim().equalsIgnoreCase("reuseExisting")) {
                    AppContext.getInstance().singleInstanceBehavior = "reuseExisting";
                }
                else if (singleInstanceBehavior.trim().equalsIgnoreCase("openNew")) {
                    AppContext.getInstance().singleInstanceBehavior = "openNew";
                }
                else {
                    AppContext.getInstance().singleInstanceBehavior = "disabled";
                }
            }
            final String clientBurnInstUrl = this.getParameter("clientBurnInstURL", null);
            if (clientBurnInstUrl != null) {
                AppConfig.getInstance().installerPath = clientBurnInstUrl;
            }
            final String getServerBurnersUrl = this.getParameter("getServerBurnersURL", null);
            if (getServerBurnersUrl != null) {
                AppConfig.getInstance().templateName = getServerBurnersUrl;
            }
            final String submitServerBurnJobUrl = this.getParameter("submitServerBurnJobURL", null);
            if (submitServerBurnJobUrl != null) {
                AppConfig.getInstance().reportTitle = submitServerBurnJobUrl;
            }
            final String checkServerBurnJobStatusUrl = this.getParameter("checkServerBurnJobStatusURL", null);
            if (checkServerBurnJobStatusUrl != null) {
                AppConfig.getInstance().languageCode = checkServerBurnJobStatusUrl;
            }
            AppContext.getInstance().includeNonDcmRepsOnMedia = this.getBooleanParam("includeNonDcmRepsOnMedia", AppContext.getInstance().includeNonDcmRepsOnMedia);
            final String notifyClientActionUrl = this.getParameter("notifyClientActionURL", null);
            if (notifyClientActionUrl != null) {
                AppConfig.getInstance().dateFormat = notifyClientActionUrl;
            }
            final String notifyClientWillLoadInstancesUrl = this.getParameter("notifyClientWillLoadInstancesURL", null);
            if (notifyClientWillLoadInstancesUrl != null) {
                AppConfig.getInstance().timeFormat = notifyClientWillLoadInstancesUrl;
            }
            final String querySrTemplatesUrl = this.getParameter("querySRTemplatesURL", null);
            if (querySrTemplatesUrl != null) {
                AppConfig.getInstance().themeName = querySrTemplatesUrl;
            }
            final String storeSrTemplateUrl = this.getParameter("storeSRTemplateURL", null);
            if (storeSrTemplateUrl != null) {
                AppConfig.getInstance().iconPath = storeSrTemplateUrl;
            }
            final String retrieveSrRenderingTemplatesUrl = this.getParameter("retrieveSRRenderingTemplatesURL", null);
            if (retrieveSrRenderingTemplatesUrl != null) {
                AppConfig.getInstance().skinName = retrieveSrRenderingTemplatesUrl;
            }
            final String urlPrefix = this.getParameter("autoPrependURLPrefix", null);
            if (urlPrefix != null) {
                AppContext.getInstance().autoPrependUrlPrefix = urlPrefix.trim();
            }
            final String urlSuffix = this.getParameter("autoAppendURLSuffix", null);
            if (urlSuffix != null) {
                AppContext.getInstance().autoAppendUrlSuffix = urlSuffix.trim();
            }
            final String zoomInterpModeOnStartup = this.getParameter("zoomInterpModeOnStartup", null);
            if (zoomInterpModeOnStartup != null) {
                AppContext.getInstance().zoomInterpolation = AppContext.interpolationToInt(zoomInterpModeOnStartup);
            }
            // The device-index parameters are read only when feature 32 is reported. Otherwise the
            // imaging, find and report window device indexes keep their current values.
            if (DemoLicense.hasFeature(32)) {
                final String mainWinDevIndexes = this.getParameter("mainWinDevIndexes", null);
                if (mainWinDevIndexes != null) {
                    int[] deviceIndexes = AppContext.parseIntList(mainWinDevIndexes);
                    // An unparsable or empty list falls back to a single window on device 0. This
                    // keeps at least one imaging window config.
                    if (deviceIndexes == null || deviceIndexes.length == 0) {
                        deviceIndexes = new int[1];
                        deviceIndexes[0] = 0;
                    }
                    final ArrayList<ImagingWindowConfig> imagingWindowConfigs = new ArrayList<ImagingWindowConfig>();
                    for (final int deviceIndex : deviceIndexes) {
                        imagingWindowConfigs.add(new ImagingWindowConfig(deviceIndex));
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
                AppConfig.getInstance().licenseKey = licenseManagerUrl;
            }
            AppConfig.getInstance().listenPort = this.getIntParam("licenseManagerPort", AppConfig.getInstance().listenPort);
            AppContext.getInstance().enableRemoteFilesetsLoad = this.getBooleanParam("enableRemoteFilesetsLoad", AppContext.getInstance().enableRemoteFilesetsLoad);
            AppContext.getInstance().enableLocalFileLoad = this.getBooleanParam("enableLocalFileLoad", AppContext.getInstance().enableLocalFileLoad);
            AppContext.getInstance().enableLoadByUrl = this.getBooleanParam("enableLoadByURL", AppContext.getInstance().enableLoadByUrl);
            ClientSettings.getInstance().setThumbnailsSize(this.getIntParam("thumbnailsSize", ClientSettings.getInstance().getThumbnailsSize()));
            // Clamps the thumbnail size to 64..256. For example 32 becomes 64, and 300 becomes
            // 256.
            if (ClientSettings.getInstance().getThumbnailsSize() < 64) {
                ClientSettings.getInstance().setThumbnailsSize(64);
            }
            else if (ClientSettings.getInstance().getThumbnailsSize() > 256) {
                ClientSettings.getInstance().setThumbnailsSize(256);
            }
            AppContext.getInstance().thumbsPerPage = this.getIntParam("maxThumbImagesPerSeries", AppContext.getInstance().thumbsPerPage);
            // At least one thumbnail per series. Zero or negative values are raised to 1.
            if (AppContext.getInstance().thumbsPerPage < 1) {
                AppContext.getInstance().thumbsPerPage = 1;
            }
            AppContext.getInstance().thumbnailsType = this.getIntParam("thumbnailsType", AppContext.getInstance().thumbnailsType);
            // Only types 0 and 1 are valid. Any other number falls back to 0.
            if (AppContext.getInstance().thumbnailsType != 0 && AppContext.getInstance().thumbnailsType != 1) {
                AppContext.getInstance().thumbnailsType = 0;
            }
            AppContext.getInstance().setSyncThumbSelWithImgSel(this.getBooleanParam("syncThumbSelWithImgSel", AppContext.getInstance().isSyncThumbSelWithImgSel()));
            AppContext.getInstance().enableExportDcmToServer = this.getBooleanParam("enableExportDCMToServer", AppContext.getInstance().enableExportDcmToServer);
            AppContext.getInstance().enableExportDcmToLocal = this.getBooleanParam("enableExportDCMToLocal", AppContext.getInstance().enableExportDcmToLocal);
            AppContext.getInstance().enableExportJpg = this.getBooleanParam("enableExportJPG", AppContext.getInstance().enableExportJpg);
            AppContext.getInstance().enableExportJpgToServer = this.getBooleanParam("enableExportJPGToServer", AppContext.getInstance().enableExportJpgToServer);
            AppContext.getInstance().enableExportPng = this.getBooleanParam("enableExportPNG", AppContext.getInstance().enableExportPng);
            AppContext.getInstance().enableExportPngToServer = this.getBooleanParam("enableExportPNGToServer", AppContext.getInstance().enableExportPngToServer);
            AppContext.getInstance().enableExportJ2k = this.getBooleanParam("enableExportJ2K", AppContext.getInstance().enableExportJ2k);
            AppContext.getInstance().enableExportJ2kToServer = this.getBooleanParam("enableExportJ2KToServer", AppContext.getInstance().enableExportJ2kToServer);
            AppContext.getInstance().enableExportAvi = this.getBooleanParam("enableExportAVI", AppContext.getInstance().enableExportAvi);
            AppContext.getInstance().enableExportAviToServer = this.getBooleanParam("enableExportAVIToServer", AppContext.getInstance().enableExportAviToServer);
            AppContext.getInstance().enableCopyToClipboard = this.getBooleanParam("enableCopyToClipboard", AppContext.getInstance().enableCopyToClipboard);
            AppContext.getInstance().enableClientBurning = this.getBooleanParam("enableClientBurning", AppContext.getInstance().enableClientBurning);
            AppContext.getInstance().enableServerBurning = this.getBooleanParam("enableServerBurning", AppContext.getInstance().enableServerBurning);
            AppContext.getInstance().enableReporting = this.getBooleanParam("enableReporting", AppContext.getInstance().enableReporting);
            AppContext.getInstance().enableDictate = this.getBooleanParam("enableDictate", AppContext.getInstance().enableDictate);
            AppContext.getInstance().enableTranscribe = this.getBooleanParam("enableTranscribe", AppContext.getInstance().enableTranscribe);
            AppContext.getInstance().enableMarkAsVerified = this.getBooleanParam("enableMarkAsVerified", AppContext.getInstance().enableMarkAsVerified);
            AppContext.getInstance().enableViewReport = this.getBooleanParam("enableViewReport", AppContext.getInstance().enableViewReport);
            AppContext.getInstance().enableListenToReport = this.getBooleanParam("enableListenToReport", AppContext.getInstance().enableListenToReport);
            AppContext.getInstance().enablePrint = this.getBooleanParam("enablePrint", AppContext.getInstance().enablePrint);
            AppContext.getInstance().enableDicomPrint = this.getBooleanParam("enableDicomPrint", AppContext.getInstance().enableDicomPrint);
            AppConfig.getInstance().showHistory = this.getBooleanParam("deflateOnUploadSupported", AppConfig.getInstance().showHistory);
            AppConfig.getInstance().setModified(this.getBooleanParam("loadKeyImagesOnlySupported", AppConfig.getInstance().isModified()));
            AppConfig.getInstance().showThumbnails = this.getBooleanParam("lockStudiesOnLoad", AppConfig.getInstance().showThumbnails);
            AppConfig.getInstance().showTooltips = this.getBooleanParam("renewStudyLocks", AppConfig.getInstance().showTooltips);
            final String storeDisplayConfUrl = this.getParameter("storeDisplayConfURL", null);
            if (storeDisplayConfUrl != null) {
                AppConfig.getInstance().helpUrl = storeDisplayConfUrl;
            }
            final String retrieveDisplayConfUrl = this.getParameter("retrieveDisplayConfURL", null);
            if (retrieveDisplayConfUrl != null) {
                AppConfig.getInstance().supportEmail = retrieveDisplayConfUrl;
            }
            AppConfig.getInstance().retrieveDisplayConfCheckPeriod = this.getIntParam("retrieveDisplayConfCheckPeriod", AppConfig.getInstance().retrieveDisplayConfCheckPeriod);
            final String createCustomReportUrl = this.getParameter("createCustomReportURL", null);
            if (createCustomReportUrl != null) {
                AppConfig.getInstance().footerText = createCustomReportUrl;
            }
            final String viewCustomReportUrl = this.getParameter("viewCustomReportURL", null);
            if (viewCustomReportUrl != null) {
                AppConfig.getInstance().headerText = viewCustomReportUrl;
            }
            AppConfig.getInstance().showRulers = this.getBooleanParam("askConfirmOnNewDisplayConf", false);
            AppConfig.getInstance().httpReadTimeout = this.getIntParam("httpReadTimeout", AppConfig.getInstance().httpReadTimeout);
            final String reportingType = this.getParameter("reportingType", null);
            // Unrecognized or absent values select "dicom". Matching is case-insensitive, but the
            // value is not trimmed.
            if (reportingType != null && reportingType.equalsIgnoreCase("plainText")) {
                AppConfig.getInstance().setProtocolName("plainText");
            }
            else if (reportingType != null && reportingType.equalsIgnoreCase("custom")) {
                AppConfig.getInstance().setProtocolName("custom");
            }
            else {
                AppConfig.getInstance().setProtocolName("dicom");
            }
            AppConfig.getInstance().setVerifyEnabled(this.getBooleanParam("customReportUseSystemWebBrowser", false));
            final String srEditPolicy = this.getParameter("srEditPolicy", null);
            // Any value other than the two listed ones, including an absent one, selects
            // "allowOnVerifiedByVerifierOnly".
            if (srEditPolicy != null && srEditPolicy.equalsIgnoreCase("allowByCreatorOnly")) {
                AppConfig.getInstance().setVerifierPolicy("allowByCreatorOnly");
            }
            else if (srEditPolicy != null && srEditPolicy.equalsIgnoreCase("allowAlways")) {
                AppConfig.getInstance().setVerifierPolicy("allowAlways");
            }
            else {
                AppConfig.getInstance().setVerifierPolicy("allowOnVerifiedByVerifierOnly");
            }
            AppConfig.getInstance().setCompressionEnabled(this.getBooleanParam("srShowInstNameOnCreateEdit", false));
            AppConfig.getInstance().setDebugEnabled(this.getBooleanParam("srInstNameEditableOnCreateEdit", false));
            AppConfig.getInstance().setToken(this.getParameter("srDefaultInstNames", ""));
            final String srDialogType = this.getParameter("createEditSRDialogType", null);
            // Defaults to "swing" when the value is absent or not recognized.
            if (srDialogType != null && srDialogType.equalsIgnoreCase("awt")) {
                AppContext.getInstance().setReportingSkin("awt");
            }
            else if (srDialogType != null && srDialogType.equalsIgnoreCase("embeddedBrowser")) {
                AppContext.getInstance().setReportingSkin("embeddedBrowser");
            }
            else {
                AppContext.getInstance().setReportingSkin("swing");
            }
            // Maps the policy name to a code from 1 to 7. An absent or unknown name maps to 0.
            final String matchingPolicy = this.getParameter("patientsMatchingPolicy", null);
            if (matchingPolicy != null && matchingPolicy.equalsIgnoreCase("matchIdsAndName")) {
                DicomConfig.getInstance().setPrimaryOnly(1);
            }
            else if (matchingPolicy != null && matchingPolicy.equalsIgnoreCase("matchIdsAndBirthdate")) {
                DicomConfig.getInstance().setPrimaryOnly(2);
            }
            else if (matchingPolicy != null && matchingPolicy.equalsIgnoreCase("matchAllAttrs")) {
                DicomConfig.getInstance().setPrimaryOnly(3);
            }
            else if (matchingPolicy != null && matchingPolicy.equalsIgnoreCase("matchIdOnly")) {
                DicomConfig.getInstance().setPrimaryOnly(4);
            }
            else if (matchingPolicy != null && matchingPolicy.equalsIgnoreCase("matchIdAndName")) {
                DicomConfig.getInstance().setPrimaryOnly(5);
            }
            else if (matchingPolicy != null && matchingPolicy.equalsIgnoreCase("matchIdAndBirthdate")) {
                DicomConfig.getInstance().setPrimaryOnly(6);
            }
            else if (matchingPolicy != null && matchingPolicy.equalsIgnoreCase("matchNameAndBirthdate")) {
                DicomConfig.getInstance().setPrimaryOnly(7);
            }
            else {
                DicomConfig.getInstance().setPrimaryOnly(0);
            }
            final String seriesSortingPolicy = this.getParameter("viewingSeriesSortingPolicy", null);
            // Only "seriesDateTime" selects 1. Every other value, and an absent one, selects 0.
            if (seriesSortingPolicy != null && seriesSortingPolicy.equalsIgnoreCase("seriesDateTime")) {
                DicomConfig.getInstance().setReceiveCount(1);
            }
            else {
                DicomConfig.getInstance().setReceiveCount(0);
            }
            final boolean compactView = this.getBooleanParam("downloadResumingSupported", AppConfig.getInstance().isCompactView());
            AppConfig.getInstance().setCompactView(compactView);
            final boolean syncScroll = this.getBooleanParam("imageVersionOnDownloadSupported", AppConfig.getInstance().isSyncScroll());
            AppConfig.getInstance().setSyncScroll(syncScroll);
            final boolean hideCursor = this.getBooleanParam("passwordChangeOnAuthSupported", AppConfig.getInstance().isHideCursor());
            AppConfig.getInstance().setHideCursor(hideCursor);
            AppContext.getInstance().setAutoLogoffTimeoutSecs(this.getIntParam("autoLogoffTimeoutSecs", AppContext.getInstance().getThumbsPerPage()));
            final String execViewerActionOnStartup = this.getParameter("execViewerActionOnStartup", null);
            if (execViewerActionOnStartup != null) {
                AppState.getInstance().setLabel(execViewerActionOnStartup);
            }
            else {
                AppState.getInstance().setLabel("");
            }
            AppContext.getInstance().setShareThroughDbxEnabled(this.getBooleanParam("shareThroughDbxEnabled", true));
            AppContext.getInstance().setShareThroughDbxOnMediaEnabled(this.getBooleanParam("shareThroughDbxOnMediaEnabled", true));
            SharingPortalClient.setEnabled(this.getBooleanParam("espCanChangeESPAccount", true));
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
            final String cryptoKeysUrl = this.getParameter("getCryptoKeysURL", null);
            if (cryptoKeysUrl != null && !cryptoKeysUrl.isEmpty()) {
                KeyCache.setServerUrl(cryptoKeysUrl);
            }
            final String rebrandingUrl = this.getParameter("rebrandingURL", null);
            if (rebrandingUrl != null && !rebrandingUrl.isEmpty()) {
                RebrandingManager.getInstance().setUrl(rebrandingUrl);
            }
            final boolean checkUpdates = this.getBooleanParam("ceStatementVisible", AppConfig.getInstance().isCheckUpdates());
            AppConfig.getInstance().setCheckUpdates(checkUpdates);
            final boolean sendStats = this.getBooleanParam("fdaStatementVisible", AppConfig.getInstance().isSendStats());
            AppConfig.getInstance().setSendStats(sendStats);
            final boolean trialMode = this.getBooleanParam("anvisaStatementVisible", AppConfig.getInstance().isTrialMode());
            AppConfig.getInstance().setTrialMode(trialMode);
            // The unqualified presets (windowLevelPreset_<n>) are loaded first. After that come
            // the per-modality presets for every entry in the dictionary's tag list.
            this.loadWindowPresets("");
            final Vector tagList = DicomDictionary.getTagList();
            for (int index = 0; index < tagList.size(); ++index) {
                this.loadWindowPresets((String)tagList.elementAt(index));
            }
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
     * Reapplies only the startup and auto-load parameters, plus presets, DICOMDIR URLs and
     * filesets. Purge tasks and periodic calls are not reloaded here. Unlike the full load, an
     * absent initialTreeURL clears calledAeTitle to "". An absent combine policy is also set to ""
     * rather than kept.
     */
    public boolean applyMinimalStartupParams() {
        try {
            AppState.getInstance().setTimestamp(this.getLongParam("jnlpTimestamp", 0L));
            AppContext.getInstance().autoExitOnStartup = this.getBooleanParam("autoExitOnStartup", AppContext.getInstance().autoExitOnStartup);
            AppConfig.getInstance().showScrollbars = this.getBooleanParam("clearExistingFilesetsOnNewAct", AppConfig.getInstance().showScrollbars);
            AppConfig.getInstance().showMeasure = this.getBooleanParam("clearExistingStudiesOnNewAct", AppConfig.getInstance().showMeasure);
            AppConfig.getInstance().setLastError("");
            final String autoLoadOnStartup = this.getParameter("autoLoadOnStartup", null);
            if (autoLoadOnStartup != null && (autoLoadOnStartup.trim().startsWith("firstSeries") || autoLoadOnStartup.trim().startsWith("firstImage") || autoLoadOnStartup.trim().startsWith("firstSet") || autoLoadOnStartup.trim().startsWith("allSets") || autoLoadOnStartup.trim().startsWith("firstStudy") || autoLoadOnStartup.trim().startsWith("firstPatient") || autoLoadOnStartup.trim().startsWith("allSeries") || autoLoadOnStartup.trim().startsWith("seriesUID_") || autoLoadOnStartup.trim().startsWith("studyUID_") || autoLoadOnStartup.trim().startsWith("patientID_"))) {
                AppConfig.getInstance().setLastError(autoLoadOnStartup.trim());
            }
            AppConfig.getInstance().setVerifyMode(this.getParameter("autoLoadOnStartupCombinePolicy", ""));
            AppConfig.getInstance().setConfirmExit(this.getBooleanParam("autoLoadOnStartupFreshCopy", false));
            final String initialTreeUrl = this.getParameter("initialTreeURL", null);
            if (initialTreeUrl != null) {
                AppConfig.getInstance().calledAeTitle = initialTreeUrl;
            }
            else {
                AppConfig.getInstance().calledAeTitle = "";
            }
            AppConfig.getInstance().setAutoLoad(this.getBooleanParam("scanLoadFilesetsOnStartup", AppConfig.getInstance().isAutoLoad()));
            AppConfig.getInstance().setAutoPlay(this.getBooleanParam("scanZipFilesOnStartup", AppConfig.getInstance().isAutoPlay()));
            AppConfig.getInstance().showOverlay = this.getBooleanParam("performQueryOnStartup", AppConfig.getInstance().showOverlay);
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
     * Returns true at the first connection-related parameter whose current value differs from the
     * stored one. Each absent parameter is compared as "". So a parameter removed since the last
     * load, with a non-empty stored value, also counts as a change.
     */
    public boolean hasConfigChanged() {
        if (!ObjectUtil.equalsNullSafe(this.getParameter("authenticationURL", ""), AuthClient.authUrl)) {
            System.out.println("* authenticationURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        // When a checksum is supplied, only the checksum is compared and the raw token is ignored.
        // The token is compared only when no checksum is given.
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
        if (!ObjectUtil.equalsNullSafe(this.getParameter("queryPatientsURL", ""), AppConfig.getInstance().hostName)) {
            System.out.println("* queryPatientsURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("queryStudiesURL", ""), AppConfig.getInstance().remoteAeTitle)) {
            System.out.println("* queryStudiesURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("querySeriesURL", ""), AppConfig.getInstance().localAeTitle)) {
            System.out.println("* querySeriesURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("queryInstancesURL", ""), AppConfig.getInstance().callingAeTitle)) {
            System.out.println("* queryInstancesURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("queryAETitlesURL", ""), AppConfig.getInstance().storageDir)) {
            System.out.println("* queryAETitlesURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("retrieveInstanceURL", ""), AppConfig.getInstance().tempDir)) {
            System.out.println("* retrieveInstanceURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("retrieveInstArchiveURL", ""), AppConfig.getInstance().logDir)) {
            System.out.println("* retrieveInstArchiveURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("storeSOPInstanceURL", ""), AppConfig.getInstance().serverUrl)) {
            System.out.println("* storeSOPInstanceURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("storeNonDICOMFileURL", ""), AppConfig.getInstance().proxyHost)) {
            System.out.println("* storeNonDICOMFileURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("updateStudyInfoURL", ""), AppConfig.getInstance().proxyUser)) {
            System.out.println("* updateStudyInfoURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("retrieveStudyInfoURL", ""), AppConfig.getInstance().proxyPassword)) {
            System.out.println("* retrieveStudyInfoURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("storeUserSettingsURL", ""), AppContext.serverUrl)) {
            System.out.println("* storeUserSettingsURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("retrieveUserSettingsURL", ""), AppContext.retrieveUserSettingsUrl)) {
            System.out.println("* retrieveUserSettingsURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        final String clientBurnInstUrl = this.getParameter("clientBurnInstURL", "");
        // For this parameter and the esp* ones below, an absent or empty value never counts as a
        // change. This matches applyStartupParams, which ignores empty values for the esp* ones
        // and so never overwrites them with "".
        if (!clientBurnInstUrl.isEmpty() && !ObjectUtil.equalsNullSafe(clientBurnInstUrl, AppConfig.getInstance().installerPath)) {
            System.out.println("* clientBurnInstURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("getServerBurnersURL", ""), AppConfig.getInstance().templateName)) {
            System.out.println("* getServerBurnersURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("submitServerBurnJobURL", ""), AppConfig.getInstance().reportTitle)) {
            System.out.println("* submitServerBurnJobURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("checkServerBurnJobStatusURL", ""), AppConfig.getInstance().languageCode)) {
            System.out.println("* checkServerBurnJobStatusURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("notifyClientActionURL", ""), AppConfig.getInstance().dateFormat)) {
            System.out.println("* notifyClientActionURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("notifyClientWillLoadInstancesURL", ""), AppConfig.getInstance().timeFormat)) {
            System.out.println("* notifyClientWillLoadInstancesURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("querySRTemplatesURL", ""), AppConfig.getInstance().themeName)) {
            System.out.println("* querySRTemplatesURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("storeSRTemplateURL", ""), AppConfig.getInstance().iconPath)) {
            System.out.println("* storeSRTemplateURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("retrieveSRRenderingTemplatesURL", ""), AppConfig.getInstance().skinName)) {
            System.out.println("* retrieveSRRenderingTemplatesURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("licenseManagerURL", ""), AppConfig.getInstance().licenseKey)) {
            System.out.println("* licenseManagerURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        // 7400 is assumed to be the stored default. If listenPort started with a different value,
        // an absent parameter reports a change.
        if (this.getIntParam("licenseManagerPort", 7400) != AppConfig.getInstance().listenPort) {
            System.out.println("* licenseManagerPort changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("storeDisplayConfURL", ""), AppConfig.getInstance().helpUrl)) {
            System.out.println("* storeDisplayConfURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("retrieveDisplayConfURL", ""), AppConfig.getInstance().supportEmail)) {
            System.out.println("* retrieveDisplayConfURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("createCustomReportURL", ""), AppConfig.getInstance().footerText)) {
            System.out.println("* createCustomReportURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
        if (!ObjectUtil.equalsNullSafe(this.getParameter("viewCustomReportURL", ""), AppConfig.getInstance().headerText)) {
            System.out.println("* viewCustomReportURL changed! --> re-initialization of the viewer is needed.");
            return true;
        }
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
        if (!ObjectUtil.equalsNullSafe(this.getParameter("getCryptoKeysURL", ""), KeyCache.getServerUrl())) {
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
     * Reads presets numbered from 0 upward until the first index with no parameter. A gap
     * therefore ends the list. Each value must be exactly "width,center". A malformed entry is
     * skipped without stopping the loop, and the index still advances.
     */
    private void loadWindowPresets(final String modality) {
        new Vector<Object>();
        boolean more = true;
        int index = 0;
        while (more) {
            int width = 0;
            int center = 0;
            String preset;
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
                        String description = this.getParameter(descriptionKey, (String)null);
                        // A missing description gets a 1-based label. For example index 0 becomes
                        // "Preset 1".
                        if (description == null) {
                            description = "Preset " + (index + 1);
                        }
                        final WindowLevelPreset windowLevelPreset = new WindowLevelPreset(description, width, center);
                        windowLevelPreset.setModality(modality);
                        AppContext.getInstance().getWindowLevelPresets().add(windowLevelPreset, false);
                    }
                    catch (NumberFormatException ex) {}
                }
                ++index;
            }
        }
    }
    
    /**
     * Inserts dicomDirURL_0, _1, and so on at matching positions, stopping at the first missing
     * index. The positions stay valid only while the target list already has at least index
     * elements.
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
                AppConfig.getInstance().selectedItems.insertElementAt(dicomDirUrl, index);
            }
            ++index;
        }
    }
    
    /**
     * Fileset n is read from filesetDescr_n, with files fileURL_n_m numbered from 0 until the
     * first missing m. Reading stops at the first missing description. A fileset with no files is
     * still inserted, as an empty list.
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
                    final String fileUrl = this.getParameter("fileURL_" + index + "_" + fileIndex, (String)null);
                    final String sopInstanceUids = this.getParameter("sopInstUID_" + index + "_" + fileIndex, (String)null);
                    if (fileUrl == null) {
                        moreFiles = false;
                        continue;
                    }
                    Vector vector = null;
                    // SOP instance UIDs may be separated by ',' or ';'. An absent or empty value
                    // passes null, not an empty Vector.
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
                AppConfig.getInstance().insertItem(list, index);
                ++index;
            }
        }
    }
    
    /**
     * The loop ends at the first index missing either the path or the age. An unparsable age logs
     * the error and skips that task, but scanning continues with the next index.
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
     * Existing calls are cleared first, so the set always reflects only the current parameters.
     * The period defaults to 30000 ms, and a failure to create one call is logged without stopping
     * the rest.
     */
    private void loadPeriodicCalls() {
        AppConfig.getInstance().clearFilters();
        boolean more = true;
        int index = 0;
        while (more) {
            final String callUrl = this.getParameter("periodicCallURL_" + index, (String)null);
            final long periodMillis = this.getIntParam("periodicCallPeriodMillis_" + index, 30000);
            if (callUrl == null) {
                more = false;
            }
            else {
                try {
                    final ServiceRequest serviceRequest = new ServiceRequest(callUrl, periodMillis);
                    AppConfig.getInstance().addFilter(serviceRequest);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            ++index;
        }
    }
    
    /**
     * Every typed getter reads through here. A parameter that is present but empty is returned as
     * "", not as defaultValue. So callers that test only for null will store an empty string.
     */
    public String getParameter(final String key, final String defaultValue) {
        final String parameter = this.viewer.applet.getParameter(key);
        if (parameter != null) {
            return parameter;
        }
        return defaultValue;
    }
    
    /**
     * Accepts only values of the form "<number>%" and returns the number when it lies in 0..100.
     * Anything else returns the default. That includes a value without '%', a value starting with
     * '%', a non-numeric prefix, and a number outside the range. For "25%" it returns 25.0, and
     * for "150%" or "abc%" it returns defaultValue.
     */
    public double getDoubleParam(final String key, final double defaultValue) {
        final String parameter = this.getParameter(key, (String)null);
        double result = defaultValue;
        if (parameter != null) {
            // only a percentage in the range 0..100 is accepted
            final int index = parameter.indexOf(37);
            // index == 0 means the '%' is the first character, so there is no number in front of
            // it. index < 0 means there is no '%' at all. Both fall back to the default.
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
     * A value is compared case-insensitively against the opposite of the default. With default
     * true, anything other than "false" yields true. With default false, anything other than
     * "true" yields false. So a misspelled value such as "yes" or "0" always leaves the default in
     * place.
     */
    public boolean getBooleanParam(final String key, final boolean defaultValue) {
        final String parameter = this.getParameter(key, (String)null);
        boolean result = defaultValue;
        if (parameter != null) {
            if (defaultValue) {
                return !parameter.equalsIgnoreCase("FALSE");
            }
            result = parameter.equalsIgnoreCase("TRUE");
        }
        return result;
    }
    
    /**
     * A null, empty or non-integer value, or one outside the int range, returns defaultValue.
     * Surrounding whitespace is not trimmed, so " 5" also falls back to the default.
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
     * Same fallback rules as getIntParam, but for the long range.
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
     * Float.parseFloat trims whitespace itself and accepts forms such as "1e3" or "NaN". Only an
     * unparsable value returns defaultValue.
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
