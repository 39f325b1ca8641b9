/*
 * Holds the viewer's user preferences as fields whose initializers give the defaults, and moves
 * them to and from an XML document with a single UserSettings root. buildXmlDocument writes each
 * group of settings under its own section element, and loadFromXml looks the same element names up
 * again and assigns them back to the fields. loadSettings and saveSettings choose between a server
 * URL and a per-user local file, based on the activation state and on the static clearInstance and
 * serverUrl strings. The constructor publishes the object as a static shared instance.
 * initDefaultLayouts must run before any save, and before any load that carries DisplaySettings,
 * because both call toJson on the toolbar descriptors it creates. Setters for display, reference
 * line, measurement, annotation, key image and reset options notify weakly held listeners, but
 * only when the value actually changes.
 */
package app.viewer;

import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.ImageViewer;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static app.viewer.XmlUtils.appendColorElement;
import static app.viewer.XmlUtils.appendFontElement;
import static app.viewer.XmlUtils.appendTextElement;

/**
 * Most fields are public and are read or assigned directly by other classes. The private ones go
 * through getters and setters, and some of those setters fire change events. Assigning a public
 * field never notifies anyone.
 */
public class ViewerSettings
{
    /**
     * Static, so every instance shares it. When the viewer is activated, a null or empty value
     * makes saveSettings return true without saving anything. The word local, in any letter case,
     * sends the save to the local file. Any other value is used as the URL that saveToServer posts
     * to.
     */
    public static String serverUrl = "";
    /**
     * Counterpart of serverUrl for loading, read by loadSettings and loadFromServer. It follows
     * the same rules: empty while activated skips the load, local picks the file, and anything
     * else is the URL posted to.
     */
    public static String clearInstance = "";
    /**
     * Set once by the constructor. buildXmlDocument reads the current left, right and wheel tools
     * through this viewer's window manager, so that chain must be non-null whenever a document is
     * built.
     */
    private ImageViewer imageViewer = null;

    private boolean overlayVisibleFlag = false;

    public boolean flagC = false;
    public boolean flagD = false;
    public boolean flagE = false;
    public boolean flagF = true;

    public int thumbnailPixels = 64;

    public String activationMode = "disabled";
    public int activationIndex = 0;

    // ******************************************************
    // load settings

    public String defaultLoadUrl = "http://";
    public String autoPrependUrlPrefix = "";
    public String autoAppendUrlSuffix = "";
    public boolean enableRemoteFilesetsLoad = true;
    public boolean enableLocalFileLoad = true;
    public boolean enableLoadByUrl = true;
    /**
     * Private unlike the neighbouring load flags, so other classes read it through
     * isImportAndDicomizeEnabled. It is saved and loaded as EnableImportAndDicomize under
     * LoadSettings.
     */
    private boolean enableImportAndDicomize = true;
    public int maxImageRows = 4;
    /**
     * The flags from here down to retryOnFailure are copied onto the DICOM configuration by
     * configureDicomSettings. buildXmlDocument does not write them, so they keep their initializer
     * values unless other code assigns them.
     */
    public boolean primaryOnly = true;
    public boolean sequenceEnabled = true;
    public boolean tagCheck = true;
    public boolean explicitVr = true;
    public boolean implicitVr = true;
    public boolean bigEndian = true;
    public boolean autoReconnect = false;
    public boolean deflateOnly = false;
    public boolean secureTransport = true;
    public boolean logEnabled = false;
    public boolean traceEnabled = false;
    public boolean retryOnFailure = false;
    public boolean flagCapC = false;
    public boolean flagCapD = false;
    public boolean flagCapE = true;
    public boolean flagCapF = false;
    public boolean flagCapG = false;
    public boolean flagCapH = false;

    /**
     * These four load options are saved under LoadSettings and read back with the current value as
     * the default. The two policies are plain ints (default 3) whose meaning is left to the
     * classes calling the getters and setters.
     */
    private boolean reqImgsAsLossyFirst = false;
    private boolean reqImgsAsOrigAfterLossyAuto = false;
    private int combineNewStudyPolicy = 3;
    private int closeStudyPolicy = 3;

    // export settings
    public boolean enableExportDcmToServer = true;
    public boolean enableExportDcmToLocal = true;
    public boolean enableExportJpg = true;
    public boolean enableExportJpgToServer = true;
    public boolean enableExportPng = true;
    public boolean enableExportPngToServer = true;
    public boolean enableExportJ2k = true;
    public boolean enableExportJ2kToServer = true;
    public boolean enableExportAvi = true;
    public boolean enableExportAviToServer = true;
    public boolean enableCopyToClipboard = true;
    /**
     * Private, so read through isSendToDcmPeer and isCreateScImage. Both are written and read
     * under ExportSettings, next to the public export flags.
     */
    private boolean enableSendToDcmPeer = true;
    private boolean enableCreateScImage = true;

    // advanced export parameters
    public boolean dcmSaveOrigFilesEnabled = true;
    public boolean dcmSavePsEnabled = false;
    public boolean dcmSaveKiEnabled = false;
    public boolean dcmStreamCompEnabled = false;
    public boolean dcmAnonymizeOnExpEnabled = false;
    public String dcmExportDestAeTitle = "";
    private boolean dcmSendOrigFiles = true;
    private boolean dcmSendPs = false;
    private boolean dcmSendKi = false;
    private boolean dcmSendAnonymize = false;
    private String dcmSendDestNode = "";
    /**
     * Export selections are free strings saved and loaded as they are. No check limits them to the
     * values seen in the initializers, SelImage and SelSeries.
     */
    public String jpgExportSelection = "SelImage";
    public int jpgExportDpi = 300;
    public int jpgExportQuality = 80;
    public String j2kExportSelection = "SelImage";
    public String j2kExportCompType = "Lossless";
    public int j2kExportDpi = 300;
    public int j2kExportCompression = 5;
    public String pngExportSelection = "SelImage";
    public int pngExportDpi = 300;
    public int pngExportCompression = 5;
    public String aviExportSelection = "SelSeries";
    public int aviExportQuality = 80;

    // burning settings
    public boolean enableClientBurning = true;
    public boolean enableServerBurning = true;
    public boolean includeCdViewer = true;
    public boolean winViewer = true;
    public boolean linuxViewer = false;
    public boolean macOsxViewer = false;
    public boolean flagAr = true;

    public boolean dcmAnonymizeOnBurnEnabled = false;
    public String serverBurningDeviceId = "";

    private int saveUserSettingsOnExitPolicy = 3;
    /**
     * Created by the constructor, so it is never null after construction. It writes its own
     * children into a DcmAnonymPreferences element of ExportSettings. On load, its readXml runs
     * only when that element exists, so a document without it leaves the object as it was.
     */
    public AnonymizerConfig dcmAnonymPreferences = null;
    /**
     * Created by the constructor. It is serialized under DicomizationPreferences with the same
     * container pattern and the same only-if-present rule on load as the anonymizer preferences.
     */
    private DicomizationPreferences dicomizationPreferences;
    private boolean dcmExportDesktopFlag = false;
    private boolean shareThroughDbxEnabled = true;
    private boolean shareThroughDbxOnMediaEnabled = true;

    // ******************************************************
    // toolbars

    private ToolbarDescr topToolbarDescriptor; // default set in initDefaultLayouts
    private ToolbarDescr leftToolbarDescriptor;
    private ToolbarDescr rightToolbarDescriptor;

    private boolean studyOpsFlag = true;
    private boolean dxFlag = false;

    // ******************************************************
    // display settings

    public boolean showImageInfo = true;

    /**
     * Saved as a name through interpolationName and read back through interpolationToInt. As a
     * result, any value outside 0 to 2 is saved as bilinear and comes back as 1.
     */
    public int zoomInterpolation = 1;

    // magnifier
    public int magnifierPixelSize = 300;
    /**
     * Float, written by string concatenation (3.0 for the default) and read back with
     * getChildFloat.
     */
    public float magnifierZoomFactor = 3.0f;

    // shutters
    public String shutterShape = "RECTANGULAR";

    // text overlay
    private boolean overlayEnabledOnStartup = true;

    // annotations
    private boolean annotationsEnabledOnStartup = true;

    // misc graphics overlay
    private boolean overlayAllowUserSelection = true;
    /**
     * These three protected fields also have setters that fire imageDisplaySettingsChanged only
     * when the value differs. Assigning the fields directly, from this class or a subclass, sends
     * no event.
     */
    protected boolean cadsrMarkersDrawCenters = true;
    protected boolean cadsrMarkersDrawContours = true;
    protected boolean cadsrMarkersDrawLegend = true;
    private boolean orientMarkersEnabled = true;
    private boolean rulersEnabled = true;
    private boolean gridEnabled = false;
    /**
     * Written using Java's default double text, for example 5.0. setGridStepCm compares with !=,
     * so only a change in the exact double value fires an event.
     */
    private double gridStepCm = 5.0;
    private boolean stackWidgetEnabled = true;
    private boolean tomoMiniScoutEnabled = true;
    public boolean overlayAllowUserSelectionFlag = true;
    /**
     * Empty after construction. initDefaultLayouts adds the five built-in frames. loadFromXml
     * passes an OverlayTexts element to its readXml, and buildXmlDocument writes the table back
     * into the same element name.
     */
    private OverlayTextTableModel overlayTexts;

    // reference lines
    private boolean curRefLineEnabledOnStartup = true;
    /**
     * Each of the three reference line flags has a setter that fires refLinesSettingsChanged only
     * on an actual change. All three are saved under DisplaySettings.
     */
    private boolean firstLastRefLinesEnabledOnStartup = true;
    private boolean allRefLinesEnabledOnStartup = false;

    // ******************************************************
    // panel settings

    public boolean frameScrollFlag = false;
    public boolean autoAutoWin = false;
    public int zoomOpsApplyTo = 1;

    public boolean autoSetDispModeOnStudyLoad = false;

    public boolean syncFlag = true;

    // ******************************************************
    // study panels settings

    // thumbnails
    public int thumbnailsType = 0;
    public int thumbsPerPage = 50;
    private boolean syncThumbSelWithImgSel = false;
    private boolean showOnScreenImgsOnThumbs = true;
    private boolean showSelImgOnThumbs = true;

    // info panels
    public boolean showMetaInfoPanel = true;
    public boolean showPatientInfoPanel = true;
    public boolean showStudyInfoPanel = true;
    public boolean showSeriesInfoPanel = true;
    public boolean showEquipInfoPanel = true;
    public boolean showImageInfoPanel = true;
    public boolean showClinicalTrialInfoPanel = false;
    public boolean showSettings = true;

    private int studyPanelsTabPlac = 1;
    private boolean autoStartPlayOnSeriesHang = true;
    private boolean showExitFromFullScreenButton = false;


    // ******************************************************
    // cine, volume rendering and MPR settings
    private final PlaybackConfig cinePlaybackSettings = new PlaybackConfig();
    private String selVolRendPresetFilename = "CT-Chest-Contrast-Enhanced.vvt";
    private int beautifFormatDate = 0;
    private int beautifFormatName = 0;
    /**
     * Written by its own writeXml straight under DisplaySettings, without a container made here.
     * loadFromXml looks for a child named MPRPrefs, so the values round-trip only if that writer
     * produces an element of that name.
     */
    private MprPrefs mprPrefs = new MprPrefs();

    // ******************************************************
    // other behaviors settings

    private boolean autoSyncScrollEnabledByDefaultCtmr = false;
    private boolean frameScrollOverflowToOtherSeries = false;
    private boolean autoSelectPanelOnMouseWheel = true;
    private boolean quickToolSelectionOnLongPress = true;
    /**
     * Final, so loadFromXml updates this same object through readFrom under OtherBehaviors.
     * configureDicomSettings also hands it to the configuration's transfer settings, through
     * getDisplayMarkersSettings.
     */
    private final SplitByDiffSettings viewSeriesSplitCriteria = new SplitByDiffSettings();
    private int thumbnailsCount = 0;

    private boolean imageOverlaysFlag = false;
    private ArrayList<String> viewerFlags = new ArrayList<String>();

    // ******************************************************
    // tools settings
    public String leftTool = "SelectStack";
    /**
     * All three tool id fields are overwritten from the window manager at the start of the
     * ToolsSettings part of buildXmlDocument. What gets saved is therefore the tool in use at that
     * moment, not whatever was last assigned here.
     */
    public String rightTool = "WindowLevel";
    public String wheelTool = "SelectStack";
    public boolean enableCursor3DTool = true;
    public boolean enableSpineLabelTool = true;
    public boolean enableMeasTools = true;
    public boolean enableAnnotTools = true;
    public boolean enableMarkKeyImages = true;
    public boolean enableViewKeyImages = true;
    public boolean enableReset = true;

    // ******************************************************
    // contrast settings
    public int contrOpsApplyTo = 1;
    public boolean enablePseudoColoring = true;
    public boolean enableInvert = true;
    public boolean winLevelFlag = true;
    /**
     * Used as a power of ten in tenths by getWinLevelSensitivityFactor. The default 0 gives a
     * factor of 1.0, 10 gives 10.0 and -10 gives 0.1.
     */
    public int winLevelSensitivity = 0;
    /**
     * Created by the constructor. Loading merges presets into it with addOrUpdate and never clears
     * it first, so presets already present and not in the document are kept.
     */
    private WindowPresetTableModel windowLevelPresets = null;

    // ******************************************************
    // geometry settings
    public boolean enableGeomOps = true;
    public int geomOpsApplyTo = 1;

    // ******************************************************
    // enhancement settings

    public boolean enableEnhancOps = true;
    public int enhanceOpsApplyTo = 1;

    // ******************************************************
    // measurement settings
    private boolean applyToWholeSeriesEnabledOnStartup = false;
    private boolean createAnnotEnabledOnStartup = true;
    private boolean showOnScreenMeasEnabledOnStartup = true;
    private String measUnitOnStartup = "cm";
    private int measHvDistDefaultMode = 0;
    /**
     * The initial value is -1. setMeasDistAndAnglesNumOfSegm stores new values without firing a
     * listener event; the value is still saved and loaded under MeasurementSettings.
     */
    private int measDistAndAnglesNumOfSegm = -1;
    private boolean measDistAndAnglesIntersAnglesOnly = false;

    // ******************************************************
    // annotation settings
    private boolean annotApplyToWholeSeriesEnabled = false;
    /**
     * These show flags are not written to the settings document. Their setters fire
     * annotSettingsChanged each time a value actually changes.
     */
    private boolean showMeasFlag = false;
    private boolean showAnnotFlag = false;
    private boolean showTextFlag = false;
    private boolean showLineFlag = false;
    private boolean showAngleFlag = false;
    private boolean showRoiFlag = false;
    private boolean showStatsFlag = false;
    private boolean showGridFlag = false;
    private boolean showHistFlag = true;

    // ******************************************************
    // find / worklist settings
    private ArrayList<StudyFilter> presetSearchFilters = new ArrayList<StudyFilter>();
    public boolean showFindFrameOnStartup = false;
    public boolean showAccNumSearchParam = true;
    public boolean showInstitutionNameSearchParam = false;
    public boolean showRefPhysSearchParam = true;
    public boolean showCallingAESearchParam = false;
    public boolean showCalledAESearchParam = false;
    public boolean enableStudyOpsIndex = true;
    public boolean showStatusDictatedSearchParam = true;
    public boolean showStatusTranscribedSearchParam = false;
    public boolean showStatusRepPresentSearchParam = true;
    public boolean showStatusRepCompleteSearchParam = true;
    public boolean showStatusVerifiedSearchParam = true;
    public boolean showFindFilterBar = true;
    public boolean autoCloseFindFrame = true;
    public boolean enableFind = true;

    // ******************************************************
    // patient history settings

    private boolean patientHistoryEnabled = true;
    private int patientHistorySorting = 0;

    public boolean enableQueryByClick = true;
    public String findTreeViewType = "StudyRoot";

    // ******************************************************
    // worklist settings
    private CacheSettings worklistPrefs = new CacheSettings();

    // ******************************************************
    // reporting settings
    public boolean enableReporting = true;
    public boolean enableDictate = true;
    public boolean enableTranscribe = true;
    public boolean enableMarkAsVerified = false;
    public boolean enableViewReport = true;
    public boolean enableListenToReport = true;
    public String selSrTemplateName = "";
    private String verifyingObsFirstName = "";
    private String verifyingObsFamName = "";
    private String verifyingObsOrg = "";
    /**
     * Starts as swing and is only reachable through getReportingSkin and setReportingSkin. Neither
     * buildXmlDocument nor loadFromXml touches it.
     */
    private String reportingSkin = "swing";
    private boolean enableModifyRepCompleteVerified = true;

    // ******************************************************
    // print settings

    public boolean enablePrint = true;
    public boolean enableDicomPrint = true;

    // booklet prints

    // sheet appearance
    protected double bookletDefMarginTopMm = 5.0;
    protected double bookletDefMarginBottomMm = 5.0;
    protected double bookletDefMarginLeftMm = 5.0;
    protected double bookletDefMarginRightMm = 5.0;

    protected int bookletDefSheetSizeId = 10;
    protected double bookletDefSheetWidthMm = 210.0;
    protected double bookletDefSheetHeightMm = 297.0;
    protected Color bookletDefSheetBkgColor = Color.WHITE;
    protected Color bookletDefEmptyImgBkgColor = Color.WHITE;

    // sheet/images layout
    protected int bookletDefImageRows = 3;
    protected int bookletDefImageCols = 2;

    // sheet header
    protected boolean bookletDefHeaderTextEnabled = false;
    /**
     * Booklet fonts and colours go through the XmlUtils font and colour helpers. The SR header and
     * footer below instead store family, size, bold, italic and an RGB colour as separate child
     * elements.
     */
    protected Font bookletDefHeaderTextFont = new Font("Dialog", Font.PLAIN, 12);
    protected Color bookletDefHeaderTextColor = Color.BLACK;
    protected String bookletDefHeaderText = "Sample sheet header (please modify)";
    protected boolean bookletDefHeaderImageEnabled = false;
    protected double bookletDefHeaderImageHeightMm = 10.0;
    protected String bookletDefHeaderImagePathname = "";

    // sheet footer
    protected boolean bookletDefFooterTextEnabled = false;
    protected Font bookletDefFooterTextFont = new Font("Dialog", Font.PLAIN, 12);
    protected Color bookletDefFooterTextColor = Color.BLACK;
    protected String bookletDefFooterText = "Sample sheet footer (please modify)";
    protected boolean bookletDefFooterImageEnabled = false;
    protected double bookletDefFooterImageHeightMm = 10.0;
    protected String bookletDefFooterImagePathname = "";

    // misc dicom print
    public String dicomPrintSelPrinter = "";
    public String dicomPrintLevel = "FilmSession";
    public boolean dicomPrintInColor = false;

    // SR text print
    public int srHeaderTotalHeight = 0;
    public boolean srHeaderImgEnabled = false;
    public String srHeaderImgPathname = "";
    public int srHeaderImgHeight = 10;
    public boolean srHeaderTextEnabled = false;
    public String srHeaderText = "";
    /**
     * Kept as four separate values instead of one Font. buildXmlDocument writes them inside an
     * SRHeaderTextFont element, which also holds a nested Color element.
     */
    public String srHeaderTextFamily = "Dialog";
    public int srHeaderTextSize = 12;
    public boolean srHeaderTextBold = false;
    public boolean srHeaderTextItalic = false;
    /**
     * Saved as Red, Green and Blue child elements, so the alpha channel is not kept. Load rebuilds
     * it with new Color(r, g, b), which gives an opaque colour and throws for any component
     * outside 0 to 255.
     */
    public Color srHeaderTextColor = Color.BLACK;
    public int srFooterTotalHeight = 0;
    public boolean srFooterImgEnabled = false;
    public String srFooterImgPathname = "";
    public int srFooterImgHeight = 10;
    public boolean srFooterTextEnabled = false;
    public String srFooterText = "";
    public String srFooterTextFamily = "Dialog";
    public int srFooterTextSize = 12;
    public boolean srFooterTextBold = false;
    public boolean srFooterTextItalic = false;
    public Color srFooterTextColor = Color.BLACK;
    public String srPrnDlgPrinterName = "";
    public float srPrnDlgPrintableAreaX = 0;
    public float srPrnDlgPrintableAreaY = 0;
    public float srPrnDlgPrintableAreaWidth = 1000;
    public float srPrnDlgPrintableAreaHeight = 1000;
    public int srPrnDlgPrintableAreaUnit = 1000;
    public int srPrnDlgSheetOrientation = 3;
    public int srPrnDlgCopies = 1;
    public int srPrnDlgPrintQuality = 5;
    public String srPrnDlgJobName = "RemotEye Print Job";
    public int srPrnDlgChromaticity = 1;
    public int srPrnDlgSides = 0;
    public int srPrnDlgMediaSize = -1;
    public int srPrnDlgMediaTray = -1;

    // DICOM printers
    private PrinterTableModel printerSettings = null;

    // ******************************************************
    // DICOM settings

    private NetworkSettings dicomParams = null;
    private DicomDeviceTableModel dicomDevices = null;

    /**
     * Filled with default bindings by ActionManager2 in the constructor. A KeyBindings section in
     * a loaded document clears all bindings first, so the defaults survive only when that section
     * is absent.
     */
    private KeyBindingTableModel keyBindings = new KeyBindingTableModel();

    // set from the startup parameters only (StartupConfigLoader), not kept in the settings file
    public boolean autoExitOnStartup = false;
    public int tileCacheSizeMegabytes = 0;
    public boolean enableClientAuthentication = false;
    public boolean showLocalStorageSettings = true;
    /** Screens open in windows of their own, the main one too, instead of inside the applet. */
    public boolean detachedScreens = false;
    public int downloaderCount = 1;
    public boolean lateDecodeNative = false, lateDecodeRLE = false, lateDecodeJPEG2000 = false,
            lateDecodeJPEGLS = false, lateDecodeJPEGLossless = false, lateDecodeJPEGLossy = false;
    public boolean backgroundDecodeNative = false, backgroundDecodeRLE = false, backgroundDecodeJPEG2000 = false,
            backgroundDecodeJPEGLS = false, backgroundDecodeJPEGLossless = false, backgroundDecodeJPEGLossy = false;
    public boolean useRawFilesWithNative = false, useRawFilesWithRLE = false, useRawFilesWithJPEG2000 = false,
            useRawFilesWithJPEGLS = false, useRawFilesWithJPEGLossless = false, useRawFilesWithJPEGLossy = false;
    public boolean enableLogOnConsole = false;
    /** 0: default order, 1: first series first. */
    public int loadingOrder = 0;
    /** "disabled", "reuseExisting" or "openNew". */
    public String singleInstanceBehavior = "disabled";
    public boolean includeNonDcmRepsOnMedia = true;
    /** Toolbar mode of the screens: 0 default, 1 alternate. */
    public int viewerMode = 0;
    /** Inactivity time before the automatic logoff; 0 or less disables it. */
    private int autoLogoffTimeoutSecs = 0;

    /**
     * Assigned by every constructor call, so it refers to the most recently built object. It is
     * cleared only by resetInstance.
     */
    private static ViewerSettings instance = null;

    /**
     * Creates every owned table model and preference object, so their getters return non-null from
     * here on. It then loads default key bindings and publishes the object. Overlays and toolbar
     * layouts are not built here; that is left to initDefaultLayouts.
     */
    public ViewerSettings(ImageViewer imageViewer)
    {
        this.imageViewer = imageViewer;
        this.overlayTexts = new OverlayTextTableModel();
        this.dicomParams = new NetworkSettings();
        this.printerSettings = new PrinterTableModel();
        this.dicomDevices = new DicomDeviceTableModel();
        this.windowLevelPresets = new WindowPresetTableModel();
        this.dcmAnonymPreferences = new AnonymizerConfig();
        this.dicomizationPreferences = new DicomizationPreferences();

        // Defaults go into the bindings before any load runs. loadFromXml empties them again if
        // the document has a KeyBindings section.
        ActionManager2.addDefaultKeyBindings(this.keyBindings);
        // Replaces any shared instance set by an earlier construction, which from then on is no
        // longer returned by getInstance.
        instance = this;
    }

    /**
     * Adds the five built-in overlay frames (CT, MG, MR and US first, the generic one last) and
     * creates the three toolbar layouts. It must run before buildXmlDocument, and before
     * loadFromXml reads a DisplaySettings section, because both call toJson on these descriptors.
     */
    public void initDefaultLayouts()
    {
        overlayTexts.addItem(createCtOverlay());
        overlayTexts.addItem(createMgOverlay());
        overlayTexts.addItem(createMrOverlay());
        overlayTexts.addItem(createUsOverlay());
        overlayTexts.addItem(createGenericOverlay());
        // The top bar gets the default layout, the left bar an empty layout and the right bar the
        // viewer layout; all three are later replaced by what a loaded document holds.
        topToolbarDescriptor = ToolBarFactory.createDefaultToolBarLayout();
        leftToolbarDescriptor = ToolBarFactory.createEmptyToolBarLayout();
        rightToolbarDescriptor = ToolBarFactory.createViewerToolBarLayout();
    }

    /**
     * Drops the shared reference without touching the object itself. getInstance returns null
     * until another ViewerSettings is constructed.
     */
    public static void resetInstance()
    {
        instance = null;
    }

    /**
     * Returns the object most recently built by the constructor. The result is null before the
     * first construction and after resetInstance.
     */
    public static synchronized ViewerSettings getInstance()
    {
        return instance;
    }

    /**
     * Reads the same static field as getInstance and gives the same result.
     */
    public static synchronized ViewerSettings getSharedInstance()
    {
        return instance;
    }

    /**
     * Fills the given configuration from the network parameters, the DICOM flag fields and the
     * split criteria. It calls getDicomParams for each network value, which the constructor
     * guarantees is non-null; config itself must not be null.
     */
    public void configureDicomSettings(ImplementationIdentity config)
    {
        config.setImplementationVersionName(getDicomParams().getScpAeTitle());
        config.setTimeoutMillis(getDicomParams().getArtimValue());
        config.setReceiveBufferSize(getDicomParams().getMaxPduSize());
        config.setMaxPduLength(getDicomParams().getMaxAssocCount());
        config.setBindAddress(getDicomParams().getListeningAddress());
        config.setPort(getDicomParams().getListeningPort());

        config.setImplementationUid("1.3.6.1.4.1.18047.1.6.1" + DemoLicense.getLicenseCode());
        config.setPrimaryOnly(this.primaryOnly);

        config.setSequenceEnabled(this.sequenceEnabled);

        config.setTagCheck(this.tagCheck);

        config.setExplicitVr(this.explicitVr);

        config.setBigEndian(this.bigEndian);

        config.setImplicitVr(this.implicitVr);

        config.setAutoReconnect(this.autoReconnect);

        config.setDeflateOnly(this.deflateOnly);

        config.setSecureTransport(this.secureTransport);

        config.setLogEnabled(this.logEnabled);

        config.setRetryOnFailure(this.retryOnFailure);
        config.setTraceEnabled(this.traceEnabled);
        config.setMaxRetries(activationIndex);

        // Passes the same object returned by getDisplayMarkersSettings, which loadFromXml fills
        // from the ViewSeriesSplitCriteria element.
        config.getTransferSettings().copyFrom(getDisplayMarkersSettings());

        config.setConnectionTimeout(getBeautifFormatDate());
        config.setShutdownDelay(getBeautifFormatName());
    }

    // build document METHOD -----------------------------------------------------------------------
    private Document buildXmlDocument()
    {
        // XmlUtils builds the empty document. Every section below hangs from the single
        // UserSettings root, which loadFromXml requires to appear exactly once.
        Document doc = XmlUtils.newDocument();

        Element rootNode = doc.createElement("UserSettings");
        // FormatVersion is written as an attribute of the root. loadFromXml never reads it, so it
        // has no effect on loading.
        rootNode.setAttribute("FormatVersion", "1.0");
        doc.appendChild(rootNode);

        // load settings ---------------------------------------------------------------------------
        Element loadSettingsNode = appendTextElement(doc, rootNode, "LoadSettings", (String)null);
        // Strings are written as they are. Booleans and numbers become text by concatenation with
        // an empty string, giving true or false and plain decimal digits. Each element name here
        // must match the one loadFromXml looks up, because values are found by name alone.
        appendTextElement(doc, loadSettingsNode, "DefaultLoadURL", this.defaultLoadUrl);
        appendTextElement(doc, loadSettingsNode, "AutoPrependURLPrefix", this.autoPrependUrlPrefix);
        appendTextElement(doc, loadSettingsNode, "AutoAppendURLSuffix", this.autoAppendUrlSuffix);
        appendTextElement(doc, loadSettingsNode, "EnableRemoteFilesetsLoad", "" + this.enableRemoteFilesetsLoad);

        appendTextElement(doc, loadSettingsNode, "EnableLocalFileLoad", "" + this.enableLocalFileLoad);
        appendTextElement(doc, loadSettingsNode, "EnableLoadByURL", "" + this.enableLoadByUrl);
        appendTextElement(doc, loadSettingsNode, "EnableImportAndDicomize", "" + this.enableImportAndDicomize);

        // Written in the same order as they are declared. Order does not matter on load, because
        // every value is looked up by its element name.
        appendTextElement(doc, loadSettingsNode, "ReqImgsAsLossyFirst", "" + this.reqImgsAsLossyFirst);
        appendTextElement(doc, loadSettingsNode, "ReqImgsAsOrigAfterLossyAuto", "" + this.reqImgsAsOrigAfterLossyAuto);
        appendTextElement(doc, loadSettingsNode, "CombineNewStudyPolicy", "" + this.combineNewStudyPolicy);
        appendTextElement(doc, loadSettingsNode, "CloseStudyPolicy", "" + this.closeStudyPolicy);

        // export settings -------------------------------------------------------------------------
        Element exportSettingsNode = appendTextElement(doc, rootNode, "ExportSettings", (String)null);
        appendTextElement(doc, exportSettingsNode, "EnableExportDCMToServer", "" + this.enableExportDcmToServer);
        appendTextElement(doc, exportSettingsNode, "EnableExportDCMToLocal", "" + this.enableExportDcmToLocal);
        appendTextElement(doc, exportSettingsNode, "EnableExportJPG", "" + this.enableExportJpg);
        appendTextElement(doc, exportSettingsNode, "EnableExportJPGToServer", "" + this.enableExportJpgToServer);
        appendTextElement(doc, exportSettingsNode, "EnableExportPNG", "" + this.enableExportPng);
        appendTextElement(doc, exportSettingsNode, "EnableExportPNGToServer", "" + this.enableExportPngToServer);
        appendTextElement(doc, exportSettingsNode, "EnableExportJ2K", "" + this.enableExportJ2k);
        appendTextElement(doc, exportSettingsNode, "EnableExportJ2KToServer", "" + this.enableExportJ2kToServer);
        appendTextElement(doc, exportSettingsNode, "EnableExportAVI", "" + this.enableExportAvi);
        appendTextElement(doc, exportSettingsNode, "EnableExportAVIToServer", "" + this.enableExportAviToServer);
        appendTextElement(doc, exportSettingsNode, "EnableCopyToClipboard", "" + this.enableCopyToClipboard);
        appendTextElement(doc, exportSettingsNode, "EnableSendToDcmPeer", "" + this.enableSendToDcmPeer);
        appendTextElement(doc, exportSettingsNode, "EnableCreateSCImage", "" + this.enableCreateScImage);

        appendTextElement(doc, exportSettingsNode, "DcmSaveOrigFilesEnabled", "" + this.dcmSaveOrigFilesEnabled);
        appendTextElement(doc, exportSettingsNode, "DcmSavePSEnabled", "" + this.dcmSavePsEnabled);
        appendTextElement(doc, exportSettingsNode, "DcmSaveKIEnabled", "" + this.dcmSaveKiEnabled);
        appendTextElement(doc, exportSettingsNode, "DcmStreamCompEnabled", "" + this.dcmStreamCompEnabled);
        appendTextElement(doc, exportSettingsNode, "DcmAnonymizeOnExpEnabled",
                "" + this.dcmAnonymizeOnExpEnabled);
        appendTextElement(doc, exportSettingsNode, "DcmExportDestAETitle", this.dcmExportDestAeTitle);
        appendTextElement(doc, exportSettingsNode, "DcmSendOrigFiles", "" + this.dcmSendOrigFiles);
        appendTextElement(doc, exportSettingsNode, "DcmSendPS", "" + this.dcmSendPs);
        appendTextElement(doc, exportSettingsNode, "DcmSendKI", "" + this.dcmSendKi);
        appendTextElement(doc, exportSettingsNode, "DcmSendAnonymize", "" + this.dcmSendAnonymize);
        appendTextElement(doc, exportSettingsNode, "DcmSendDestNode", this.dcmSendDestNode);

        appendTextElement(doc, exportSettingsNode, "JpgExportSelection", this.jpgExportSelection);
        appendTextElement(doc, exportSettingsNode, "JpgExportDpi", "" + this.jpgExportDpi);
        appendTextElement(doc, exportSettingsNode, "JpgExportQuality", "" + this.jpgExportQuality);
        appendTextElement(doc, exportSettingsNode, "J2KExportSelection", this.j2kExportSelection);
        appendTextElement(doc, exportSettingsNode, "J2KExportCompType", this.j2kExportCompType);
        appendTextElement(doc, exportSettingsNode, "J2KExportDpi", "" + this.j2kExportDpi);
        appendTextElement(doc, exportSettingsNode, "J2KExportCompression", "" + this.j2kExportCompression);
        appendTextElement(doc, exportSettingsNode, "PngExportSelection", this.pngExportSelection);
        appendTextElement(doc, exportSettingsNode, "PngExportDpi", "" + this.pngExportDpi);
        appendTextElement(doc, exportSettingsNode, "PngExportCompression", "" + this.pngExportCompression);
        appendTextElement(doc, exportSettingsNode, "AviExportSelection", this.aviExportSelection);
        appendTextElement(doc, exportSettingsNode, "AviExportQuality", "" + this.aviExportQuality);

        appendTextElement(doc, exportSettingsNode, "EnableClientBurning", "" + this.enableClientBurning);
        appendTextElement(doc, exportSettingsNode, "EnableServerBurning", "" + this.enableServerBurning);
        appendTextElement(doc, exportSettingsNode, "IncludeCDViewer", "" + this.includeCdViewer);
        appendTextElement(doc, exportSettingsNode, "WinViewer", "" + this.winViewer);
        appendTextElement(doc, exportSettingsNode, "LinuxViewer", "" + this.linuxViewer);
        appendTextElement(doc, exportSettingsNode, "MacOSXViewer", "" + this.macOsxViewer);
        appendTextElement(doc, exportSettingsNode, "DcmAnonymizeOnBurnEnabled", "" + this.dcmAnonymizeOnBurnEnabled);
        appendTextElement(doc, exportSettingsNode, "ServerBurningDeviceID", this.serverBurningDeviceId);

        appendTextElement(doc, exportSettingsNode, "SaveUserSettingsOnExitPolicy", "" + this.saveUserSettingsOnExitPolicy);

        // The anonymizer writes its own children into this container. loadFromXml looks for the
        // same name under ExportSettings before calling its readXml.
        Element dcmAnonymPrefsNode = appendTextElement(doc, exportSettingsNode,
                "DcmAnonymPreferences", (String)null);
        this.dcmAnonymPreferences.writeXml(doc, dcmAnonymPrefsNode);

        Element dicomizationPrefsNode = appendTextElement(doc, exportSettingsNode,
                "DicomizationPreferences", (String)null);
        this.dicomizationPreferences.writeXml(doc, dicomizationPrefsNode);

        // display settings ------------------------------------------------------------------------
        Element displaySettingsNode = appendTextElement(doc, rootNode, "DisplaySettings", (String)null);

        // Each toolbar layout is stored as JSON text in one element. A null descriptor makes this
        // line throw, which is why initDefaultLayouts has to run before any save.
        appendTextElement(doc, displaySettingsNode, "TopToolbarDescriptor", this.topToolbarDescriptor.toJson());
        appendTextElement(doc, displaySettingsNode, "LeftToolbarDescriptor", this.leftToolbarDescriptor.toJson());
        appendTextElement(doc, displaySettingsNode, "RightToolbarDescriptor", this.rightToolbarDescriptor.toJson());

        appendTextElement(doc, displaySettingsNode, "ShowImageInfo", "" + this.showImageInfo);
        // Saved by name, so a zoomInterpolation of 2 is written as bicubic, and an out-of-range 7
        // is written as bilinear.
        appendTextElement(doc, displaySettingsNode, "ZoomInterpolation",
                interpolationName(this.zoomInterpolation));
        appendTextElement(doc, displaySettingsNode, "MagnifierPixelSize", "" + this.magnifierPixelSize);
        // Float text from concatenation, for example 3.0 for the default factor.
        appendTextElement(doc, displaySettingsNode, "MagnifierZoomFactor", "" + this.magnifierZoomFactor);
        appendTextElement(doc, displaySettingsNode, "ShutterShape", this.shutterShape);
        appendTextElement(doc, displaySettingsNode, "OverlayEnabledOnStartup", "" + this.overlayEnabledOnStartup);
        appendTextElement(doc, displaySettingsNode, "OverlayAllowUserSelection", "" + this.overlayAllowUserSelection);
        appendTextElement(doc, displaySettingsNode, "AnnotationsEnabledOnStartup", "" + this.annotationsEnabledOnStartup);
        appendTextElement(doc, displaySettingsNode, "CADSRMarkersDrawCenters", "" + this.cadsrMarkersDrawCenters);
        appendTextElement(doc, displaySettingsNode, "CADSRMarkersDrawContours", "" + this.cadsrMarkersDrawContours);
        appendTextElement(doc, displaySettingsNode, "CADSRMarkersDrawLegend", "" + this.cadsrMarkersDrawLegend);
        appendTextElement(doc, displaySettingsNode, "OrientMarkersEnabled", "" + this.orientMarkersEnabled);
        appendTextElement(doc, displaySettingsNode, "RulersEnabled", "" + this.rulersEnabled);
        appendTextElement(doc, displaySettingsNode, "GridEnabled", "" + this.gridEnabled);
        appendTextElement(doc, displaySettingsNode, "GridStepCm", "" + this.gridStepCm);
        appendTextElement(doc, displaySettingsNode, "StackWidgetEnabled", "" + this.stackWidgetEnabled);
        appendTextElement(doc, displaySettingsNode, "TomoMiniScoutEnabled", "" + this.tomoMiniScoutEnabled);

        appendTextElement(doc, displaySettingsNode, "CurRefLineEnabledOnStartup", "" + this.curRefLineEnabledOnStartup);
        appendTextElement(doc, displaySettingsNode, "FirstLastRefLinesEnabledOnStartup", "" + this.firstLastRefLinesEnabledOnStartup);
        appendTextElement(doc, displaySettingsNode, "AllRefLinesEnabledOnStartup", "" + this.allRefLinesEnabledOnStartup);

        appendTextElement(doc, displaySettingsNode, "AutoAutoWin", "" + this.autoAutoWin);
        appendTextElement(doc, displaySettingsNode, "ZoomOpsApplyTo", "" + this.zoomOpsApplyTo);
        appendTextElement(doc, displaySettingsNode, "AutoSetDispModeOnStudyLoad", "" + this.autoSetDispModeOnStudyLoad);

        appendTextElement(doc, displaySettingsNode, "StudyPanelsTabPlac", "" + this.studyPanelsTabPlac);
        appendTextElement(doc, displaySettingsNode, "AutoStartPlayOnSeriesHang", "" + this.autoStartPlayOnSeriesHang);

        appendTextElement(doc, displaySettingsNode, "SyncThumbSelWithImgSel", "" + this.syncThumbSelWithImgSel);
        appendTextElement(doc, displaySettingsNode, "ThumbnailsType", "" + this.thumbnailsType);
        appendTextElement(doc, displaySettingsNode, "ShowOnScreenImgsOnThumbs", "" + this.showOnScreenImgsOnThumbs);
        appendTextElement(doc, displaySettingsNode, "ShowSelImgOnThumbs", "" + this.showSelImgOnThumbs);

        appendTextElement(doc, displaySettingsNode, "ShowMetaInfoPanel", "" + this.showMetaInfoPanel);
        appendTextElement(doc, displaySettingsNode, "ShowPatientInfoPanel", "" + this.showPatientInfoPanel);
        appendTextElement(doc, displaySettingsNode, "ShowStudyInfoPanel", "" + this.showStudyInfoPanel);
        appendTextElement(doc, displaySettingsNode, "ShowSeriesInfoPanel", "" + this.showSeriesInfoPanel);
        appendTextElement(doc, displaySettingsNode, "ShowEquipInfoPanel", "" + this.showEquipInfoPanel);
        appendTextElement(doc, displaySettingsNode, "ShowImageInfoPanel", "" + this.showImageInfoPanel);
        appendTextElement(doc, displaySettingsNode, "ShowClinicalTrialInfoPanel", "" + this.showClinicalTrialInfoPanel);

        appendTextElement(doc, displaySettingsNode, "ShowSettings", "" + this.showSettings);

        // OverlayTexts and CinePlaybackSettings are containers filled by the owning objects'
        // writeXml. The matching readXml calls on load look up the same names.
        Element overlayTextsNode = appendTextElement(doc, displaySettingsNode, "OverlayTexts", (String)null);
        this.overlayTexts.writeXml(doc, overlayTextsNode);
        Element cinePbSettingsNode = appendTextElement(doc, displaySettingsNode, "CinePlaybackSettings", (String)null);
        this.cinePlaybackSettings.writeXml(doc, cinePbSettingsNode);

        appendTextElement(doc, displaySettingsNode, "SelVolRendPresetFilename", this.selVolRendPresetFilename);
        appendTextElement(doc, displaySettingsNode, "BeautifFormatDate", "" + this.beautifFormatDate);
        appendTextElement(doc, displaySettingsNode, "BeautifFormatName", "" + this.beautifFormatName);
        // No container is made here. MprPrefs adds its own element under DisplaySettings, which
        // load then looks up as MPRPrefs.
        this.mprPrefs.writeXml(doc, displaySettingsNode);

        // other behaviors settings ----------------------------------------------------------------
        Element otherBehaviorsNode = appendTextElement(doc, rootNode, "OtherBehaviors", (String)null);

        appendTextElement(doc, otherBehaviorsNode, "AutoSyncScrollEnabledByDefaultCTMR",
                "" + this.autoSyncScrollEnabledByDefaultCtmr);
        appendTextElement(doc, otherBehaviorsNode, "FrameScrollOverflowToOtherSeries",
                "" + this.frameScrollOverflowToOtherSeries);
        appendTextElement(doc, otherBehaviorsNode, "AutoSelectPanelOnMouseWheel",
                "" + this.autoSelectPanelOnMouseWheel);
        appendTextElement(doc, otherBehaviorsNode, "QuickToolSelectionOnLongPress",
                "" + this.quickToolSelectionOnLongPress);

        // Split criteria use writeTo and readFrom instead of the writeXml and readXml pair that
        // the other nested objects use.
        Element viewSeriesSplitCriteriaNode = appendTextElement(doc, otherBehaviorsNode, "ViewSeriesSplitCriteria", (String)null);
        this.viewSeriesSplitCriteria.writeTo(doc, viewSeriesSplitCriteriaNode);

        // tools settings
        this.leftTool = this.imageViewer.getWindowManager().getLeftButtonTool().getToolId();
        this.rightTool = this.imageViewer.getWindowManager().getRightButtonTool().getToolId();
        this.wheelTool = this.imageViewer.getWindowManager().getWheelTool().getToolId();

        // The three assignments just above overwrite the public tool fields with the ids of the
        // tools now in use, as a side effect of building the document. They need the viewer's
        // window manager and its three tools to be non-null.
        Element toolsSettingsNode = appendTextElement(doc, rootNode, "ToolsSettings", (String)null);

        appendTextElement(doc, toolsSettingsNode, "LeftTool", this.leftTool);
        appendTextElement(doc, toolsSettingsNode, "RightTool", this.rightTool);
        appendTextElement(doc, toolsSettingsNode, "WheelTool", this.wheelTool);

        appendTextElement(doc, toolsSettingsNode, "EnableMeasTools", "" + this.enableMeasTools);
        appendTextElement(doc, toolsSettingsNode, "EnableAnnotTools", "" + this.enableAnnotTools);
        appendTextElement(doc, toolsSettingsNode, "EnableMarkKeyImages", "" + this.enableMarkKeyImages);
        appendTextElement(doc, toolsSettingsNode, "EnableViewKeyImages", "" + this.enableViewKeyImages);
        appendTextElement(doc, toolsSettingsNode, "EnableReset", "" + this.enableReset);

        // contrast settings
        Element contrastSettingsNode = appendTextElement(doc, rootNode, "ContrastSettings", (String)null);

        appendTextElement(doc, contrastSettingsNode, "ContrOpsApplyTo", "" + this.contrOpsApplyTo);
        appendTextElement(doc, contrastSettingsNode, "EnablePseudoColoring", "" + this.enablePseudoColoring);
        appendTextElement(doc, contrastSettingsNode, "EnableInvert", "" + this.enableInvert);
        appendTextElement(doc, contrastSettingsNode, "WinLevelSensitivity", "" + this.winLevelSensitivity);

        Element winLevelPresetsNode = appendTextElement(doc, contrastSettingsNode, "WindowLevelPresets", (String)null);
        // Each preset gets its own WindowLevelPreset child, in table order. On load only children
        // with that exact name are read, and presets with a width or center of Integer.MAX_VALUE
        // are skipped.
        for (int i = 0; i < this.windowLevelPresets.size(); i++)
        {
            WindowLevelPreset preset = this.windowLevelPresets.getPreset(i);
            Element presetNode = appendTextElement(doc, winLevelPresetsNode, "WindowLevelPreset", (String)null);
            preset.writeXml(doc, presetNode);
        }

        // geometry settings
        Element geometrySettingsNode = appendTextElement(doc, rootNode, "GeometrySettings", (String)null);

        appendTextElement(doc, geometrySettingsNode, "EnableGeomOps", "" + this.enableGeomOps);
        appendTextElement(doc, geometrySettingsNode, "GeomOpsApplyTo", "" + this.geomOpsApplyTo);

        // enhancement settings
        Element enhancementSettingsNode = appendTextElement(doc, rootNode, "EnhancementSettings", (String)null);

        appendTextElement(doc, enhancementSettingsNode, "EnableEnhancOps", "" + this.enableEnhancOps);
        appendTextElement(doc, enhancementSettingsNode, "EnhanceOpsApplyTo", "" + this.enhanceOpsApplyTo);

        // key image settings
        Element keyImageSettingsNode = appendTextElement(doc, rootNode, "KeyImageSettings", (String)null);
        // KeyImageSettings holds one action string. loadFromXml assigns it straight to the field
        // instead of calling setToggleKeyImageAction, so no listener hears about a loaded value.
        appendTextElement(doc, keyImageSettingsNode, "ToggleKeyImageAction", "" + this.toggleKeyImageAction);

        // measurement settings
        Element measurementSettingsNode = appendTextElement(doc, rootNode, "MeasurementSettings", (String)null);

        appendTextElement(doc, measurementSettingsNode, "ApplyToWholeSeriesEnabledOnStartup", "" + this.applyToWholeSeriesEnabledOnStartup);
        appendTextElement(doc, measurementSettingsNode, "CreateAnnotEnabledOnStartup", "" + this.createAnnotEnabledOnStartup);
        appendTextElement(doc, measurementSettingsNode, "ShowOnScreenMeasEnabledOnStartup", "" + this.showOnScreenMeasEnabledOnStartup);
        appendTextElement(doc, measurementSettingsNode, "MeasUnitOnStartup", this.measUnitOnStartup);
        appendTextElement(doc, measurementSettingsNode, "MeasHVDistDefaultMode", "" + this.measHvDistDefaultMode);
        appendTextElement(doc, measurementSettingsNode, "MeasDistAndAnglesNumOfSegm", "" + this.measDistAndAnglesNumOfSegm);
        appendTextElement(doc, measurementSettingsNode, "MeasDistAndAnglesIntersAnglesOnly", "" + this.measDistAndAnglesIntersAnglesOnly);

        // annotation settings
        Element annotationSettingsNode = appendTextElement(doc, rootNode, "AnnotationSettings", (String)null);
        // Uses the same element name as a measurement setting, but under a different parent. The
        // two values stay apart only because each is looked up under its own section.
        appendTextElement(doc, annotationSettingsNode, "ApplyToWholeSeriesEnabledOnStartup", "" + this.annotApplyToWholeSeriesEnabled);

        // find / worklist settings ----------------------------------------------------------------
        Element findViewSeriesSettingsNode = appendTextElement(doc, rootNode, "FindWorklistSettings", (String)null);

        Element viewSeriesListNode = appendTextElement(doc, findViewSeriesSettingsNode, "PresetSearchFilters", (String)null);
        // Filters are written in list order, each in a Filter element. On load they go back
        // through addViewSeries, so a later filter with a name already seen is dropped.
        for (int i = 0; i < this.presetSearchFilters.size(); i++)
        {
            Element viewSeriesNode = appendTextElement(doc, viewSeriesListNode, "Filter", (String)null);
            StudyFilter f = this.presetSearchFilters.get(i);
            f.writeXml(doc, viewSeriesNode);
        }

        appendTextElement(doc, findViewSeriesSettingsNode, "ShowFindFrameOnStartup", "" + this.showFindFrameOnStartup);
        appendTextElement(doc, findViewSeriesSettingsNode, "ShowAccNumSearchParam", "" + this.showAccNumSearchParam);
        appendTextElement(doc, findViewSeriesSettingsNode, "ShowRefPhysSearchParam", "" + this.showRefPhysSearchParam);
        appendTextElement(doc, findViewSeriesSettingsNode, "AutoCloseFindFrame", "" + this.autoCloseFindFrame);
        appendTextElement(doc, findViewSeriesSettingsNode, "EnableFind", "" + this.enableFind);
        appendTextElement(doc, findViewSeriesSettingsNode, "EnableQueryByClick", "" + this.enableQueryByClick);
        appendTextElement(doc, findViewSeriesSettingsNode, "FindTreeViewType", this.findTreeViewType);

        appendTextElement(doc, findViewSeriesSettingsNode, "PatientHistoryEnabled", "" + this.patientHistoryEnabled);
        appendTextElement(doc, findViewSeriesSettingsNode, "PatientHistorySorting", "" + this.patientHistorySorting);

        // Worklist preferences are nested inside FindWorklistSettings rather than given a
        // top-level section. They are read back only when that section and this child both exist.
        Element worklistSettingsNode = appendTextElement(doc, findViewSeriesSettingsNode, "WorklistPrefs", (String)null);
        this.worklistPrefs.writeXml(doc, worklistSettingsNode);

        // reporting settings ----------------------------------------------------------------------
        Element reportingSettingsNode = appendTextElement(doc, rootNode, "ReportingSettings", (String)null);

        appendTextElement(doc, reportingSettingsNode, "EnableReporting", "" + this.enableReporting);
        appendTextElement(doc, reportingSettingsNode, "EnableDictate", "" + this.enableDictate);
        appendTextElement(doc, reportingSettingsNode, "EnableTranscribe", "" + this.enableTranscribe);
        appendTextElement(doc, reportingSettingsNode, "EnableMarkAsVerified", "" + this.enableMarkAsVerified);
        appendTextElement(doc, reportingSettingsNode, "EnableViewReport", "" + this.enableViewReport);
        appendTextElement(doc, reportingSettingsNode, "EnableListenToReport", "" + this.enableListenToReport);
        appendTextElement(doc, reportingSettingsNode, "SelSRTemplateName", this.selSrTemplateName);
        appendTextElement(doc, reportingSettingsNode, "VerifyingObsFirstName", this.verifyingObsFirstName);
        appendTextElement(doc, reportingSettingsNode, "VerifyingObsFamName", this.verifyingObsFamName);
        appendTextElement(doc, reportingSettingsNode, "VerifyingObsOrg", this.verifyingObsOrg);
        appendTextElement(doc, reportingSettingsNode, "EnableModifyRepCompleteVerified", "" + this.enableModifyRepCompleteVerified);

        // print settings --------------------------------------------------------------------------
        Element printSettingsNode = appendTextElement(doc, rootNode, "PrintSettings", (String)null);

        appendTextElement(doc, printSettingsNode, "EnablePrint", "" + this.enablePrint);
        appendTextElement(doc, printSettingsNode, "EnableDICOMPrint", "" + this.enableDicomPrint);

        // booklet printing
        appendTextElement(doc, printSettingsNode, "BookletDefMarginTopMm", "" + this.bookletDefMarginTopMm);
        appendTextElement(doc, printSettingsNode, "BookletDefMarginBottomMm", "" + this.bookletDefMarginBottomMm);
        appendTextElement(doc, printSettingsNode, "BookletDefMarginLeftMm", "" + this.bookletDefMarginLeftMm);
        appendTextElement(doc, printSettingsNode, "BookletDefMarginRightMm", "" + this.bookletDefMarginRightMm);
        appendTextElement(doc, printSettingsNode, "BookletDefSheetSizeId", "" + this.bookletDefSheetSizeId);
        appendTextElement(doc, printSettingsNode, "BookletDefSheetWidthMm", "" + this.bookletDefSheetWidthMm);
        appendTextElement(doc, printSettingsNode, "BookletDefSheetHeightMm", "" + this.bookletDefSheetHeightMm);
        // Colours and fonts of the booklet use dedicated XmlUtils writers, paired with
        // getChildColor and getChildFont on load.
        appendColorElement(doc, printSettingsNode, "BookletDefSheetBkgColor", this.bookletDefSheetBkgColor);
        appendColorElement(doc, printSettingsNode, "BookletDefEmptyImgBkgColor", this.bookletDefEmptyImgBkgColor);
        appendTextElement(doc, printSettingsNode, "BookletDefImageRows", "" + this.bookletDefImageRows);
        appendTextElement(doc, printSettingsNode, "BookletDefImageCols", "" + this.bookletDefImageCols);
        appendTextElement(doc, printSettingsNode, "BookletDefHeaderTextEnabled", "" + this.bookletDefHeaderTextEnabled);
        appendFontElement(doc, printSettingsNode, "BookletDefHeaderTextFont", this.bookletDefHeaderTextFont);
        appendColorElement(doc, printSettingsNode, "BookletDefHeaderTextColor", this.bookletDefHeaderTextColor);
        appendTextElement(doc, printSettingsNode, "BookletDefHeaderText", this.bookletDefHeaderText);
        appendTextElement(doc, printSettingsNode, "BookletDefHeaderImageEnabled", "" + this.bookletDefHeaderImageEnabled);
        appendTextElement(doc, printSettingsNode, "BookletDefHeaderImageHeightMm", "" + this.bookletDefHeaderImageHeightMm);
        appendTextElement(doc, printSettingsNode, "BookletDefHeaderImagePathname", this.bookletDefHeaderImagePathname);
        appendTextElement(doc, printSettingsNode, "BookletDefFooterTextEnabled", "" + this.bookletDefFooterTextEnabled);
        appendFontElement(doc, printSettingsNode, "BookletDefFooterTextFont", this.bookletDefFooterTextFont);
        appendColorElement(doc, printSettingsNode, "BookletDefFooterTextColor", this.bookletDefFooterTextColor);
        appendTextElement(doc, printSettingsNode, "BookletDefFooterText", this.bookletDefFooterText);
        appendTextElement(doc, printSettingsNode, "BookletDefFooterImageEnabled", "" + this.bookletDefFooterImageEnabled);
        appendTextElement(doc, printSettingsNode, "BookletDefFooterImageHeightMm", "" + this.bookletDefFooterImageHeightMm);
        appendTextElement(doc, printSettingsNode, "BookletDefFooterImagePathname", this.bookletDefFooterImagePathname);

        // misc DICOM print settings
        appendTextElement(doc, printSettingsNode, "DICOMPrintSelPrinter", this.dicomPrintSelPrinter);
        appendTextElement(doc, printSettingsNode, "DICOMPrintLevel", this.dicomPrintLevel);
        appendTextElement(doc, printSettingsNode, "DICOMPrintInColor", "" + this.dicomPrintInColor);

        // SR text print settings
        appendTextElement(doc, printSettingsNode, "SRHeaderTotalHeight", "" + this.srHeaderTotalHeight);
        appendTextElement(doc, printSettingsNode, "SRHeaderImgEnabled", "" + this.srHeaderImgEnabled);
        appendTextElement(doc, printSettingsNode, "SRHeaderImgPathname", this.srHeaderImgPathname);
        appendTextElement(doc, printSettingsNode, "SRHeaderImgHeight", "" + this.srHeaderImgHeight);
        appendTextElement(doc, printSettingsNode, "SRHeaderTextEnabled", "" + this.srHeaderTextEnabled);
        appendTextElement(doc, printSettingsNode, "SRHeaderText", this.srHeaderText);

        // Header font values go into an SRHeaderTextFont element with Family, Size, Bold and
        // Italic children, plus a nested Color element.
        Element srHeaderTextFontNode = appendTextElement(doc, printSettingsNode, "SRHeaderTextFont", (String)null);
        appendTextElement(doc, srHeaderTextFontNode, "Family", this.srHeaderTextFamily);
        appendTextElement(doc, srHeaderTextFontNode, "Size", "" + this.srHeaderTextSize);
        appendTextElement(doc, srHeaderTextFontNode, "Bold", "" + this.srHeaderTextBold);
        appendTextElement(doc, srHeaderTextFontNode, "Italic", "" + this.srHeaderTextItalic);

        // Only red, green and blue are written. Color.BLACK, for example, becomes Red 0, Green 0
        // and Blue 0.
        Element srHeaderTextColorNode = appendTextElement(doc, srHeaderTextFontNode, "Color", (String)null);
        appendTextElement(doc, srHeaderTextColorNode, "Red", "" + this.srHeaderTextColor.getRed());
        appendTextElement(doc, srHeaderTextColorNode, "Green", "" + this.srHeaderTextColor.getGreen());
        appendTextElement(doc, srHeaderTextColorNode, "Blue", "" + this.srHeaderTextColor.getBlue());

        appendTextElement(doc, printSettingsNode, "SRFooterTotalHeight", "" + this.srFooterTotalHeight);
        appendTextElement(doc, printSettingsNode, "SRFooterImgEnabled", "" + this.srFooterImgEnabled);
        appendTextElement(doc, printSettingsNode, "SRFooterImgPathname", this.srFooterImgPathname);
        appendTextElement(doc, printSettingsNode, "SRFooterImgHeight", "" + this.srFooterImgHeight);
        appendTextElement(doc, printSettingsNode, "SRFooterTextEnabled", "" + this.srFooterTextEnabled);
        appendTextElement(doc, printSettingsNode, "SRFooterText", this.srFooterText);

        // Footer font mirrors the header layout, under SRFooterTextFont with the same child names.
        Element srFooterTextFontNode = appendTextElement(doc, printSettingsNode, "SRFooterTextFont", (String)null);
        appendTextElement(doc, srFooterTextFontNode, "Family", this.srFooterTextFamily);
        appendTextElement(doc, srFooterTextFontNode, "Size", "" + this.srFooterTextSize);
        appendTextElement(doc, srFooterTextFontNode, "Bold", "" + this.srFooterTextBold);
        appendTextElement(doc, srFooterTextFontNode, "Italic", "" + this.srFooterTextItalic);

        Element srFooterTextColorNode = appendTextElement(doc, srFooterTextFontNode, "Color", (String)null);
        appendTextElement(doc, srFooterTextColorNode, "Red", "" + this.srFooterTextColor.getRed());
        appendTextElement(doc, srFooterTextColorNode, "Green", "" + this.srFooterTextColor.getGreen());
        appendTextElement(doc, srFooterTextColorNode, "Blue", "" + this.srFooterTextColor.getBlue());

        appendTextElement(doc, printSettingsNode, "SRPrnDlgPrinterName", this.srPrnDlgPrinterName);
        appendTextElement(doc, printSettingsNode, "SRPrnDlgPrintableAreaX", "" + this.srPrnDlgPrintableAreaX);
        appendTextElement(doc, printSettingsNode, "SRPrnDlgPrintableAreaY", "" + this.srPrnDlgPrintableAreaY);
        appendTextElement(doc, printSettingsNode, "SRPrnDlgPrintableAreaWidth", "" + this.srPrnDlgPrintableAreaWidth);
        appendTextElement(doc, printSettingsNode, "SRPrnDlgPrintableAreaHeight", "" + this.srPrnDlgPrintableAreaHeight);
        appendTextElement(doc, printSettingsNode, "SRPrnDlgPrintableAreaUnit", "" + this.srPrnDlgPrintableAreaUnit);
        appendTextElement(doc, printSettingsNode, "SRPrnDlgSheetOrientation", "" + this.srPrnDlgSheetOrientation);
        appendTextElement(doc, printSettingsNode, "SRPrnDlgCopies", "" + this.srPrnDlgCopies);
        appendTextElement(doc, printSettingsNode, "SRPrnDlgPrintQuality", "" + this.srPrnDlgPrintQuality);
        appendTextElement(doc, printSettingsNode, "SRPrnDlgJobName", this.srPrnDlgJobName);
        appendTextElement(doc, printSettingsNode, "SRPrnDlgChromaticity", "" + this.srPrnDlgChromaticity);
        appendTextElement(doc, printSettingsNode, "SRPrnDlgSides", "" + this.srPrnDlgSides);
        appendTextElement(doc, printSettingsNode, "SRPrnDlgMediaSize", "" + this.srPrnDlgMediaSize);
        appendTextElement(doc, printSettingsNode, "SRPrnDlgMediaTray", "" + this.srPrnDlgMediaTray);

        // DICOM printer sub-node
        Element dicomPrintersNode = appendTextElement(doc, printSettingsNode, "DICOMPrinters", (String)null);
        this.printerSettings.writeXml(doc, dicomPrintersNode);

        // reset settings -------------------------------------------------------------------------
        Element resetSettingsNode = appendTextElement(doc, rootNode, "ResetSettings", (String)null);
        // ResetAction, like ToggleKeyImageAction, is read back straight into its field on load,
        // bypassing setResetAction and its event.
        appendTextElement(doc, resetSettingsNode, "ResetAction", "" + this.resetAction);

        // key bindings settings -------------------------------------------------------------------
        Element keyBindingsSettingsNode = appendTextElement(doc, rootNode, "KeyBindings", (String)null);

        Element viewerKeyBindingsNode = appendTextElement(doc, keyBindingsSettingsNode, "ViewerKeyBindings", (String)null);
        // Only ViewerKeyBindings is written. loadFromXml reads StudyKeyBindings and
        // ScreenKeyBindings only when a document already contains them.
        this.keyBindings.writeXml(doc, viewerKeyBindingsNode);

        // DICOM params settings -------------------------------------------------------------------
        Element dicomParamsNode = appendTextElement(doc, rootNode, "DICOMSettings", (String)null);

        Element viewerDICOMParamsNode = appendTextElement(doc, dicomParamsNode, "ViewerDICOMParams", (String)null);
        // Network parameters and the device table go into separate children of DICOMSettings. Load
        // looks both up under that same section.
        this.dicomParams.writeXml(doc, viewerDICOMParamsNode);

        Element dicomDevicesNode = appendTextElement(doc, dicomParamsNode, "DICOMDevices", (String)null);
        this.dicomDevices.writeXml(doc, dicomDevicesNode);

        // Returns the complete tree. toXmlString and saveToFile serialize it with a Transformer
        // using the same indentation settings.
        return doc;
    }

    // load from XML METHOD ------------------------------------------------------------------------
    private boolean loadFromXml(Document doc)
    {
        // getElementsByTagName searches the whole tree, so the document must contain exactly one
        // UserSettings element anywhere, not necessarily as the root. Zero or several make the
        // method return false before any field changes.
        NodeList nl1 = doc.getElementsByTagName("UserSettings");
        if (nl1.getLength() != 1) return false;
        Node userSettingsNode = nl1.item(0);

        // Client-wide settings are read from the same node first, before any field of this object
        // is touched.
        ClientSettings.getInstance().loadFromNode(userSettingsNode);

        // load settings ---------------------------------------------------------------------------
        Node loadSettingsNode = XmlUtils.findChild(userSettingsNode, "LoadSettings");
        // Each section is optional. When one is missing, its whole group keeps its current values.
        // Sections are applied field by field as they are read, so an exception partway through
        // leaves the earlier sections already applied.
        if (loadSettingsNode != null)
        {
            // Every read passes the field's current value as the default argument, so the value
            // already in memory is what the helper falls back to when an element is absent.
            this.defaultLoadUrl = XmlUtils.getChildText(loadSettingsNode, "DefaultLoadURL", this.defaultLoadUrl);
            this.autoPrependUrlPrefix = XmlUtils.getChildText(loadSettingsNode,
                    "AutoPrependURLPrefix", this.autoPrependUrlPrefix);
            this.autoAppendUrlSuffix = XmlUtils.getChildText(loadSettingsNode,
                    "AutoAppendURLSuffix", this.autoAppendUrlSuffix);
            this.enableRemoteFilesetsLoad = XmlUtils.getChildBoolean(loadSettingsNode,
                    "EnableRemoteFilesetsLoad", this.enableRemoteFilesetsLoad);

            this.enableLocalFileLoad = XmlUtils.getChildBoolean(loadSettingsNode,
                    "EnableLocalFileLoad", this.enableLocalFileLoad);
            this.enableLoadByUrl = XmlUtils.getChildBoolean(loadSettingsNode,
                    "EnableLoadByURL", this.enableLoadByUrl);
            this.enableImportAndDicomize = XmlUtils.getChildBoolean(loadSettingsNode,
                    "EnableImportAndDicomize", this.enableImportAndDicomize);

            this.reqImgsAsLossyFirst = XmlUtils.getChildBoolean(loadSettingsNode,
                    "ReqImgsAsLossyFirst", this.reqImgsAsLossyFirst);
            this.reqImgsAsOrigAfterLossyAuto = XmlUtils.getChildBoolean(loadSettingsNode,
                    "ReqImgsAsOrigAfterLossyAuto", this.reqImgsAsOrigAfterLossyAuto);
            this.combineNewStudyPolicy = XmlUtils.getChildInt(loadSettingsNode,
                    "CombineNewStudyPolicy", this.combineNewStudyPolicy);
            this.closeStudyPolicy = XmlUtils.getChildInt(loadSettingsNode,
                    "CloseStudyPolicy", this.closeStudyPolicy);
        }

        // export settings -------------------------------------------------------------------------
        Node exportSettingsNode = XmlUtils.findChild(userSettingsNode, "ExportSettings");
        if (exportSettingsNode != null)
        {
            this.enableExportDcmToServer = XmlUtils.getChildBoolean(exportSettingsNode,
                    "EnableExportDCMToServer", this.enableExportDcmToServer);
            this.enableExportDcmToLocal = XmlUtils.getChildBoolean(exportSettingsNode,
                    "EnableExportDCMToLocal", this.enableExportDcmToLocal);
            this.enableExportJpg = XmlUtils.getChildBoolean(exportSettingsNode,
                    "EnableExportJPG", this.enableExportJpg);
            this.enableExportJpgToServer = XmlUtils.getChildBoolean(exportSettingsNode,
                    "EnableExportJPGToServer", this.enableExportJpgToServer);
            this.enableExportPng = XmlUtils.getChildBoolean(exportSettingsNode,
                    "EnableExportPNG", this.enableExportPng);
            this.enableExportPngToServer = XmlUtils.getChildBoolean(exportSettingsNode,
                    "EnableExportPNGToServer", this.enableExportPngToServer);
            this.enableExportJ2k = XmlUtils.getChildBoolean(exportSettingsNode,
                    "EnableExportJ2K", this.enableExportJ2k);
            this.enableExportJ2kToServer = XmlUtils.getChildBoolean(exportSettingsNode,
                    "EnableExportJ2KToServer", this.enableExportJ2kToServer);
            this.enableExportAvi = XmlUtils.getChildBoolean(exportSettingsNode,
                    "EnableExportAVI", this.enableExportAvi);
            this.enableExportAviToServer = XmlUtils.getChildBoolean(exportSettingsNode,
                    "EnableExportAVIToServer", this.enableExportAviToServer);
            this.enableCopyToClipboard = XmlUtils.getChildBoolean(exportSettingsNode,
                    "EnableCopyToClipboard", this.enableCopyToClipboard);
            this.enableSendToDcmPeer = XmlUtils.getChildBoolean(exportSettingsNode,
                    "EnableSendToDcmPeer", this.enableSendToDcmPeer);
            this.enableCreateScImage = XmlUtils.getChildBoolean(exportSettingsNode,
                    "EnableCreateSCImage", this.enableCreateScImage);

            this.dcmSaveOrigFilesEnabled = XmlUtils.getChildBoolean(exportSettingsNode,
                    "DcmSaveOrigFilesEnabled", this.dcmSaveOrigFilesEnabled);
            this.dcmSavePsEnabled = XmlUtils.getChildBoolean(exportSettingsNode,
                    "DcmSavePSEnabled", this.dcmSavePsEnabled);
            this.dcmSaveKiEnabled = XmlUtils.getChildBoolean(exportSettingsNode,
                    "DcmSaveKIEnabled", this.dcmSaveKiEnabled);
            this.dcmStreamCompEnabled = XmlUtils.getChildBoolean(exportSettingsNode,
                    "DcmStreamCompEnabled", this.dcmStreamCompEnabled);
            this.dcmAnonymizeOnExpEnabled = XmlUtils.getChildBoolean(exportSettingsNode,
                    "DcmAnonymizeOnExpEnabled", this.dcmAnonymizeOnExpEnabled);
            this.dcmExportDestAeTitle = XmlUtils.getChildText(exportSettingsNode,
                    "DcmExportDestAETitle", this.dcmExportDestAeTitle);

            this.dcmSendOrigFiles = XmlUtils.getChildBoolean(exportSettingsNode,
                    "DcmSendOrigFiles", this.dcmSendOrigFiles);
            this.dcmSendPs = XmlUtils.getChildBoolean(exportSettingsNode,
                    "DcmSendPS", this.dcmSendPs);
            this.dcmSendKi = XmlUtils.getChildBoolean(exportSettingsNode,
                    "DcmSendKI", this.dcmSendKi);
            this.dcmSendAnonymize = XmlUtils.getChildBoolean(exportSettingsNode,
                    "DcmSendAnonymize", this.dcmSendAnonymize);
            this.dcmSendDestNode = XmlUtils.getChildText(exportSettingsNode,
                    "DcmSendDestNode", this.dcmSendDestNode);

            this.jpgExportSelection = XmlUtils.getChildText(exportSettingsNode,
                    "JpgExportSelection", this.jpgExportSelection);
            this.jpgExportDpi = XmlUtils.getChildInt(exportSettingsNode,
                    "JpgExportDpi", this.jpgExportDpi);
            this.jpgExportQuality = XmlUtils.getChildInt(exportSettingsNode,
                    "JpgExportQuality", this.jpgExportQuality);
            this.j2kExportSelection = XmlUtils.getChildText(exportSettingsNode,
                    "J2KExportSelection", this.j2kExportSelection);
            this.j2kExportCompType = XmlUtils.getChildText(exportSettingsNode,
                    "J2KExportCompType", this.j2kExportCompType);
            this.j2kExportDpi = XmlUtils.getChildInt(exportSettingsNode,
                    "J2KExportDpi", this.j2kExportDpi);
            this.j2kExportCompression = XmlUtils.getChildInt(exportSettingsNode,
                    "J2KExportCompression", this.j2kExportCompression);
            this.pngExportSelection = XmlUtils.getChildText(exportSettingsNode,
                    "PngExportSelection", this.pngExportSelection);
            this.pngExportDpi = XmlUtils.getChildInt(exportSettingsNode,
                    "PngExportDpi", this.pngExportDpi);
            this.pngExportCompression = XmlUtils.getChildInt(exportSettingsNode,
                    "PngExportCompression", this.pngExportCompression);
            this.aviExportSelection = XmlUtils.getChildText(exportSettingsNode,
                    "AviExportSelection", this.aviExportSelection);
            this.aviExportQuality = XmlUtils.getChildInt(exportSettingsNode,
                    "AviExportQuality", this.aviExportQuality);

            this.enableClientBurning = XmlUtils.getChildBoolean(exportSettingsNode,
                    "EnableClientBurning", this.enableClientBurning);
            this.enableServerBurning = XmlUtils.getChildBoolean(exportSettingsNode,
                    "EnableServerBurning", this.enableServerBurning);
            this.includeCdViewer = XmlUtils.getChildBoolean(exportSettingsNode,
                    "IncludeCDViewer", this.includeCdViewer);
            this.winViewer = XmlUtils.getChildBoolean(exportSettingsNode,
                    "WinViewer", this.winViewer);
            this.linuxViewer = XmlUtils.getChildBoolean(exportSettingsNode,
                    "LinuxViewer", this.linuxViewer);
            this.macOsxViewer = XmlUtils.getChildBoolean(exportSettingsNode,
                    "MacOSXViewer", this.macOsxViewer);
            this.dcmAnonymizeOnBurnEnabled = XmlUtils.getChildBoolean(exportSettingsNode,
                    "DcmAnonymizeOnBurnEnabled", this.dcmAnonymizeOnBurnEnabled);
            this.serverBurningDeviceId = XmlUtils.getChildText(exportSettingsNode,
                    "ServerBurningDeviceID", this.serverBurningDeviceId);

            this.saveUserSettingsOnExitPolicy = XmlUtils.getChildInt(exportSettingsNode,
                    "SaveUserSettingsOnExitPolicy", this.saveUserSettingsOnExitPolicy);

            // Nested preferences are read only when their container exists. Otherwise the objects
            // keep whatever state they already had.
            Node dcmAnonymPrefsNode = XmlUtils.findChild(exportSettingsNode,
                    "DcmAnonymPreferences");
            if (dcmAnonymPrefsNode != null)
                this.dcmAnonymPreferences.readXml(dcmAnonymPrefsNode);

            Node dicomizationPrefsNode = XmlUtils.findChild(exportSettingsNode,
                    "DicomizationPreferences");
            if (dicomizationPrefsNode != null)
                this.dicomizationPreferences.readXml(dicomizationPrefsNode);

            this.shareThroughDbxEnabled = XmlUtils.getChildBoolean(exportSettingsNode,
                    "ShareThroughDbxEnabled", this.shareThroughDbxEnabled);
            this.shareThroughDbxOnMediaEnabled = XmlUtils.getChildBoolean(exportSettingsNode,
                    "ShareThroughDbxOnMediaEnabled", this.shareThroughDbxOnMediaEnabled);
        }

        // display settings ------------------------------------------------------------------------
        Node displaySettingsNode = XmlUtils.findChild(userSettingsNode, "DisplaySettings");
        if (displaySettingsNode != null)
        {
            // The current descriptors' JSON serves as the default text, so a missing element makes
            // fromJson parse the layout's own JSON. A null descriptor, before initDefaultLayouts,
            // throws at this point.
            String topToolbarDescStr = XmlUtils.getChildText(displaySettingsNode,
                    "TopToolbarDescriptor", this.topToolbarDescriptor.toJson());
            String leftToolbarDescStr = XmlUtils.getChildText(displaySettingsNode,
                    "LeftToolbarDescriptor", this.leftToolbarDescriptor.toJson());
            String rightToolbarDescStr = XmlUtils.getChildText(displaySettingsNode,
                    "RightToolbarDescriptor", this.rightToolbarDescriptor.toJson());

            // The three fields are reassigned with what fromJson returns. References obtained
            // earlier from the toolbar getters may therefore no longer match the fields.
            this.topToolbarDescriptor = ToolbarDescr.fromJson(topToolbarDescStr);
            this.leftToolbarDescriptor = ToolbarDescr.fromJson(leftToolbarDescStr);
            this.rightToolbarDescriptor = ToolbarDescr.fromJson(rightToolbarDescStr);

            this.showImageInfo = XmlUtils.getChildBoolean(displaySettingsNode,
                    "ShowImageInfo", this.showImageInfo);
            // Text is mapped back to 0, 1 or 2. An unknown name such as lanczos gives 1. A missing
            // element defaults to the name of the current value, so a current 2 stays 2 and a
            // current 7 becomes 1.
            this.zoomInterpolation = interpolationToInt(XmlUtils.getChildText(displaySettingsNode,
                    "ZoomInterpolation", interpolationName(this.zoomInterpolation)));
            this.magnifierPixelSize = XmlUtils.getChildInt(displaySettingsNode,
                    "MagnifierPixelSize", this.magnifierPixelSize);
            this.magnifierZoomFactor = XmlUtils.getChildFloat(displaySettingsNode,
                    "MagnifierZoomFactor", this.magnifierZoomFactor);
            this.shutterShape = XmlUtils.getChildText(displaySettingsNode,
                    "ShutterShape", this.shutterShape);
            this.overlayEnabledOnStartup = XmlUtils.getChildBoolean(displaySettingsNode,
                    "OverlayEnabledOnStartup", this.overlayEnabledOnStartup);
            this.overlayAllowUserSelection = XmlUtils.getChildBoolean(displaySettingsNode,
                    "OverlayAllowUserSelection", this.overlayAllowUserSelection);

            this.annotationsEnabledOnStartup = XmlUtils.getChildBoolean(displaySettingsNode,
                    "AnnotationsEnabledOnStartup", this.annotationsEnabledOnStartup);

            this.cadsrMarkersDrawCenters  =  XmlUtils.getChildBoolean(displaySettingsNode,
                    "CADSRMarkersDrawCenters", this.cadsrMarkersDrawCenters);
            this.cadsrMarkersDrawContours =  XmlUtils.getChildBoolean(displaySettingsNode,
                    "CADSRMarkersDrawContours", this.cadsrMarkersDrawContours);
            this.cadsrMarkersDrawLegend   =  XmlUtils.getChildBoolean(displaySettingsNode,
                    "CADSRMarkersDrawLegend", this.cadsrMarkersDrawLegend);
            this.orientMarkersEnabled = XmlUtils.getChildBoolean(displaySettingsNode,
                    "OrientMarkersEnabled", this.orientMarkersEnabled);
            this.rulersEnabled = XmlUtils.getChildBoolean(displaySettingsNode,
                    "RulersEnabled", this.rulersEnabled);
            this.gridEnabled = XmlUtils.getChildBoolean(displaySettingsNode,
                    "GridEnabled", this.gridEnabled);
            this.gridStepCm = XmlUtils.getChildDouble(displaySettingsNode,
                    "GridStepCm", this.gridStepCm);
            this.stackWidgetEnabled = XmlUtils.getChildBoolean(displaySettingsNode,
                "StackWidgetEnabled", this.stackWidgetEnabled);
            this.tomoMiniScoutEnabled = XmlUtils.getChildBoolean(displaySettingsNode,
                "TomoMiniScoutEnabled", this.tomoMiniScoutEnabled);

            this.curRefLineEnabledOnStartup  =  XmlUtils.getChildBoolean(displaySettingsNode,
                    "CurRefLineEnabledOnStartup", this.curRefLineEnabledOnStartup);
            this.firstLastRefLinesEnabledOnStartup  =  XmlUtils.getChildBoolean(displaySettingsNode,
                    "FirstLastRefLinesEnabledOnStartup", this.firstLastRefLinesEnabledOnStartup);
            this.allRefLinesEnabledOnStartup  =  XmlUtils.getChildBoolean(displaySettingsNode,
                    "AllRefLinesEnabledOnStartup", this.allRefLinesEnabledOnStartup);

            this.autoAutoWin = XmlUtils.getChildBoolean(displaySettingsNode,
                    "AutoAutoWin", this.autoAutoWin);

            this.zoomOpsApplyTo = XmlUtils.getChildInt(displaySettingsNode,
                    "ZoomOpsApplyTo", this.zoomOpsApplyTo);
            this.autoSetDispModeOnStudyLoad = XmlUtils.getChildBoolean(displaySettingsNode,
                    "AutoSetDispModeOnStudyLoad", this.autoSetDispModeOnStudyLoad);

            this.studyPanelsTabPlac = XmlUtils.getChildInt(displaySettingsNode,
                    "StudyPanelsTabPlac", this.studyPanelsTabPlac);
            this.autoStartPlayOnSeriesHang = XmlUtils.getChildBoolean(displaySettingsNode,
                    "AutoStartPlayOnSeriesHang", this.autoStartPlayOnSeriesHang);

            this.syncThumbSelWithImgSel = XmlUtils.getChildBoolean(displaySettingsNode,
                    "SyncThumbSelWithImgSel", this.syncThumbSelWithImgSel);
            this.thumbnailsType = XmlUtils.getChildInt(displaySettingsNode,
                    "ThumbnailsType", this.thumbnailsType);
            this.showOnScreenImgsOnThumbs = XmlUtils.getChildBoolean(displaySettingsNode,
                    "ShowOnScreenImgsOnThumbs", this.showOnScreenImgsOnThumbs);
            this.showSelImgOnThumbs = XmlUtils.getChildBoolean(displaySettingsNode,
                    "ShowSelImgOnThumbs", this.showSelImgOnThumbs);

            this.showMetaInfoPanel = XmlUtils.getChildBoolean(displaySettingsNode,
                    "ShowMetaInfoPanel", this.showMetaInfoPanel);
            this.showPatientInfoPanel = XmlUtils.getChildBoolean(displaySettingsNode,
                    "ShowPatientInfoPanel", this.showPatientInfoPanel);
            this.showStudyInfoPanel = XmlUtils.getChildBoolean(displaySettingsNode,
                    "ShowStudyInfoPanel", this.showStudyInfoPanel);
            this.showSeriesInfoPanel = XmlUtils.getChildBoolean(displaySettingsNode,
                    "ShowSeriesInfoPanel", this.showSeriesInfoPanel);
            this.showEquipInfoPanel = XmlUtils.getChildBoolean(displaySettingsNode,
                    "ShowEquipInfoPanel", this.showEquipInfoPanel);
            this.showImageInfoPanel = XmlUtils.getChildBoolean(displaySettingsNode,
                    "ShowImageInfoPanel", this.showImageInfoPanel);
            this.showClinicalTrialInfoPanel = XmlUtils.getChildBoolean(displaySettingsNode,
                    "ShowClinicalTrialInfoPanel", this.showClinicalTrialInfoPanel);

            this.showSettings = XmlUtils.getChildBoolean(displaySettingsNode,
                    "ShowSettings", this.showSettings);

            this.showExitFromFullScreenButton = XmlUtils.getChildBoolean(displaySettingsNode,
                    "ShowExitFromFullScreenButton", this.showExitFromFullScreenButton);

            // Overlay frames are loaded only when the OverlayTexts child exists; otherwise the
            // frames added by initDefaultLayouts stay in place.
            Node overlayTextsNode = XmlUtils.findChild(displaySettingsNode, "OverlayTexts");
            if (overlayTextsNode != null)
                this.overlayTexts.readXml(overlayTextsNode);
            Node cinePbSettingsNode = XmlUtils.findChild(displaySettingsNode,
                    "CinePlaybackSettings");
            if (cinePbSettingsNode != null)
                this.cinePlaybackSettings.readXml(cinePbSettingsNode);
            this.selVolRendPresetFilename = XmlUtils.getChildText(displaySettingsNode,
                    "SelVolRendPresetFilename", this.selVolRendPresetFilename);
            this.beautifFormatDate = XmlUtils.getChildInt(displaySettingsNode,
                    "BeautifFormatDate", this.beautifFormatDate);
            this.beautifFormatName = XmlUtils.getChildInt(displaySettingsNode,
                    "BeautifFormatName", this.beautifFormatName);
            // Looked up by the name MPRPrefs. The node is cast to Element before being passed to
            // readXml.
            Node mprPrefsNode = XmlUtils.findChild(displaySettingsNode,
                    "MPRPrefs");
            if (mprPrefsNode != null)
                this.mprPrefs.readXml((Element)mprPrefsNode);
        }

        // other behaviors settings ----------------------------------------------------------------
        Node otherBehaviorsNode = XmlUtils.findChild(userSettingsNode, "OtherBehaviors");
        if (otherBehaviorsNode != null)
        {
            this.autoSyncScrollEnabledByDefaultCtmr = XmlUtils.getChildBoolean(otherBehaviorsNode,
                    "AutoSyncScrollEnabledByDefaultCTMR", this.autoSyncScrollEnabledByDefaultCtmr);
            this.frameScrollOverflowToOtherSeries = XmlUtils.getChildBoolean(otherBehaviorsNode,
                    "FrameScrollOverflowToOtherSeries", this.frameScrollOverflowToOtherSeries);
            this.autoSelectPanelOnMouseWheel = XmlUtils.getChildBoolean(otherBehaviorsNode,
                    "AutoSelectPanelOnMouseWheel", this.autoSelectPanelOnMouseWheel);
            this.quickToolSelectionOnLongPress = XmlUtils.getChildBoolean(otherBehaviorsNode,
                    "QuickToolSelectionOnLongPress", this.quickToolSelectionOnLongPress);

            Node viewSeriesSplitCriteriaNode = XmlUtils.findChild(otherBehaviorsNode,
                    "ViewSeriesSplitCriteria");
            if (viewSeriesSplitCriteriaNode != null)
                this.viewSeriesSplitCriteria.readFrom(viewSeriesSplitCriteriaNode);
        }

        // tools settings ---------------------------------------------------------------------
        Node toolsSettingsNode = XmlUtils.findChild(userSettingsNode, "ToolsSettings");
        if (toolsSettingsNode != null)
        {
            // Loaded tool ids go into the public fields only. Nothing here applies them to the
            // window manager, and the next buildXmlDocument overwrites them from it.
            this.leftTool = XmlUtils.getChildText(toolsSettingsNode, "LeftTool", this.leftTool);
            this.rightTool = XmlUtils.getChildText(toolsSettingsNode, "RightTool", this.rightTool);
            this.wheelTool = XmlUtils.getChildText(toolsSettingsNode, "WheelTool", this.wheelTool);

            this.enableMeasTools = XmlUtils.getChildBoolean(toolsSettingsNode,
                "EnableMeasTools", this.enableMeasTools);
            this.enableAnnotTools = XmlUtils.getChildBoolean(toolsSettingsNode,
                "EnableAnnotTools", this.enableAnnotTools);
            this.enableMarkKeyImages = XmlUtils.getChildBoolean(toolsSettingsNode,
                "EnableMarkKeyImages", this.enableMarkKeyImages);
            this.enableViewKeyImages = XmlUtils.getChildBoolean(toolsSettingsNode,
                "EnableViewKeyImages", this.enableViewKeyImages);
            this.enableReset = XmlUtils.getChildBoolean(toolsSettingsNode,
                "EnableReset", this.enableReset);
        }

        // contrast settings -----------------------------------------------------------------------
        Node contrastSettingsNode = XmlUtils.findChild(userSettingsNode, "ContrastSettings");
        if (contrastSettingsNode != null)
        {
            this.contrOpsApplyTo = XmlUtils.getChildInt(contrastSettingsNode,
                    "ContrOpsApplyTo", this.contrOpsApplyTo);
            this.enablePseudoColoring = XmlUtils.getChildBoolean(contrastSettingsNode,
                    "EnablePseudoColoring", this.enablePseudoColoring);
            this.enableInvert = XmlUtils.getChildBoolean(contrastSettingsNode,
                    "EnableInvert", this.enableInvert);
            this.winLevelSensitivity = XmlUtils.getChildInt(contrastSettingsNode,
                    "WinLevelSensitivity", this.winLevelSensitivity);

            Node winLevelPresetsNode = XmlUtils.findChild(contrastSettingsNode,
                    "WindowLevelPresets");
            if (winLevelPresetsNode != null)
            {
                // Walks every child node, including whitespace text nodes from indented output.
                // The name check skips anything not named WindowLevelPreset.
                NodeList presets = winLevelPresetsNode.getChildNodes();
                for (int i = 0; i < presets.getLength(); i++)
                {
                    Node presetNode = presets.item(i);
                    if (presetNode.getNodeName().equals("WindowLevelPreset"))
                    {
                        WindowLevelPreset wwwl = new WindowLevelPreset();
                        wwwl.readXml(presetNode);
                        // A preset whose width or center is Integer.MAX_VALUE after readXml is
                        // skipped; for example, width 400 with center MAX_VALUE is not added. All
                        // others are added or merged through addOrUpdate with true.
                        if (! (wwwl.getWindowWidth() == Integer.MAX_VALUE)
                                && !(wwwl.getWindowCenter() == Integer.MAX_VALUE))
                            this.windowLevelPresets.addOrUpdate(wwwl, true);
                    }
                }
            }
        }

        // geometry settings -----------------------------------------------------------------------
        Node geometrySettingsNode = XmlUtils.findChild(userSettingsNode, "GeometrySettings");
        if (geometrySettingsNode != null)
        {
            this.enableGeomOps = XmlUtils.getChildBoolean(geometrySettingsNode,
                    "EnableGeomOps", this.enableGeomOps);
            this.geomOpsApplyTo = XmlUtils.getChildInt(geometrySettingsNode,
                    "GeomOpsApplyTo", this.geomOpsApplyTo);
        }

        // enhancement settings --------------------------------------------------------------------
        Node enhancementSettingsNode = XmlUtils.findChild(userSettingsNode, "EnhancementSettings");
        if (enhancementSettingsNode != null)
        {
            this.enableEnhancOps = XmlUtils.getChildBoolean(enhancementSettingsNode,
                    "EnableEnhancOps", this.enableEnhancOps);
            this.enhanceOpsApplyTo = XmlUtils.getChildInt(enhancementSettingsNode,
                    "EnhanceOpsApplyTo", this.enhanceOpsApplyTo);
        }

        // key image settings ----------------------------------------------------------------------
        Node keyImageSettingsNode = XmlUtils.findChild(userSettingsNode, "KeyImageSettings");
        if (keyImageSettingsNode != null)
        {
            // Assigned directly, not through setToggleKeyImageAction, so listeners are not told
            // about the loaded value.
            this.toggleKeyImageAction = XmlUtils.getChildText(keyImageSettingsNode,
                    "ToggleKeyImageAction",
                    this.toggleKeyImageAction);
        }

        // measurement settings --------------------------------------------------------------------
        Node measurementSettingsNode = XmlUtils.findChild(userSettingsNode, "MeasurementSettings");
        if (measurementSettingsNode != null)
        {
            this.applyToWholeSeriesEnabledOnStartup = XmlUtils.getChildBoolean(measurementSettingsNode,
                    "ApplyToWholeSeriesEnabledOnStartup", this.applyToWholeSeriesEnabledOnStartup);
            this.createAnnotEnabledOnStartup = XmlUtils.getChildBoolean(measurementSettingsNode,
                    "CreateAnnotEnabledOnStartup", this.createAnnotEnabledOnStartup);
            this.showOnScreenMeasEnabledOnStartup = XmlUtils.getChildBoolean(measurementSettingsNode,
                    "ShowOnScreenMeasEnabledOnStartup", this.showOnScreenMeasEnabledOnStartup);
            this.measUnitOnStartup = XmlUtils.getChildText(measurementSettingsNode,
                    "MeasUnitOnStartup", this.measUnitOnStartup);
            this.measHvDistDefaultMode = XmlUtils.getChildInt(measurementSettingsNode,
                    "MeasHVDistDefaultMode", this.measHvDistDefaultMode);
            this.measDistAndAnglesNumOfSegm = XmlUtils.getChildInt(measurementSettingsNode,
                    "MeasDistAndAnglesNumOfSegm", this.measDistAndAnglesNumOfSegm);
            this.measDistAndAnglesIntersAnglesOnly = XmlUtils.getChildBoolean(measurementSettingsNode,
                    "MeasDistAndAnglesIntersAnglesOnly",
                    this.measDistAndAnglesIntersAnglesOnly);
        }

        // annotation settings ---------------------------------------------------------------------
        Node annotationSettingsNode = XmlUtils.findChild(userSettingsNode, "AnnotationSettings");
        if (annotationSettingsNode != null)
        {
            // Reads the ApplyToWholeSeriesEnabledOnStartup element of this section, not the
            // measurement element of the same name.
            this.annotApplyToWholeSeriesEnabled = XmlUtils.getChildBoolean(annotationSettingsNode,
                    "ApplyToWholeSeriesEnabledOnStartup",
                    this.annotApplyToWholeSeriesEnabled);
        }

        // find / worklist settings ----------------------------------------------------------------
        Node findWorklistSettingsNode =
                XmlUtils.findChild(userSettingsNode, "FindWorklistSettings");
        if (findWorklistSettingsNode != null)
        {
            // The filter list is emptied as soon as this section exists. If PresetSearchFilters is
            // then missing, the result is no filters at all.
            this.presetSearchFilters.clear();

            Node viewSeriesListNode =
                    XmlUtils.findChild(findWorklistSettingsNode, "PresetSearchFilters");
            if (viewSeriesListNode != null)
            {
                NodeList viewSeriesNodes = viewSeriesListNode.getChildNodes();
                for (int i = 0; i < viewSeriesNodes.getLength(); i++)
                {
                    Node viewSeriesNode = viewSeriesNodes.item(i);
                    // Only Filter children count; text nodes and other names are ignored.
                    if (viewSeriesNode.getNodeName().equals("Filter"))
                    {
                        StudyFilter f = new StudyFilter();
                        f.readXml(viewSeriesNode);
                        // addViewSeries drops a filter whose name is already in the list, so when
                        // two Filter elements share a name, the first one wins.
                        addViewSeries(f);
                    }
                }
            }

            this.showFindFrameOnStartup = XmlUtils.getChildBoolean(findWorklistSettingsNode,
                    "ShowFindFrameOnStartup", this.showFindFrameOnStartup);
            this.showAccNumSearchParam = XmlUtils.getChildBoolean(findWorklistSettingsNode,
                    "ShowAccNumSearchParam", this.showAccNumSearchParam);
            this.showRefPhysSearchParam = XmlUtils.getChildBoolean(findWorklistSettingsNode,
                    "ShowRefPhysSearchParam", this.showRefPhysSearchParam);
            this.autoCloseFindFrame = XmlUtils.getChildBoolean(findWorklistSettingsNode,
                    "AutoCloseFindFrame", this.autoCloseFindFrame);
            this.enableFind = XmlUtils.getChildBoolean(findWorklistSettingsNode,
                    "EnableFind", this.enableFind);
            this.enableQueryByClick = XmlUtils.getChildBoolean(findWorklistSettingsNode,
                    "EnableQueryByClick", this.enableQueryByClick);
            this.findTreeViewType = XmlUtils.getChildText(findWorklistSettingsNode,
                    "FindTreeViewType", this.findTreeViewType);

            this.patientHistoryEnabled = XmlUtils.getChildBoolean(findWorklistSettingsNode,
                    "PatientHistoryEnabled", this.patientHistoryEnabled);
            this.patientHistorySorting = XmlUtils.getChildInt(findWorklistSettingsNode,
                    "PatientHistorySorting", this.patientHistorySorting);

            Node worklistSettingsNode = XmlUtils.findChild(findWorklistSettingsNode,
                    "WorklistPrefs");
            if (worklistSettingsNode != null)
                this.worklistPrefs.readXml(worklistSettingsNode);
        }

        // reporting settings ----------------------------------------------------------------------
        Node reportingSettingsNode = XmlUtils.findChild(userSettingsNode, "ReportingSettings");
        if (reportingSettingsNode != null)
        {
            this.enableReporting = XmlUtils.getChildBoolean(reportingSettingsNode,
                    "EnableReporting", this.enableReporting);
            this.enableDictate = XmlUtils.getChildBoolean(reportingSettingsNode,
                    "EnableDictate", this.enableDictate);
            this.enableTranscribe = XmlUtils.getChildBoolean(reportingSettingsNode,
                    "EnableTranscribe", this.enableTranscribe);
            this.enableMarkAsVerified = XmlUtils.getChildBoolean(reportingSettingsNode,
                    "EnableMarkAsVerified", this.enableMarkAsVerified);
            this.enableViewReport = XmlUtils.getChildBoolean(reportingSettingsNode,
                    "EnableViewReport", this.enableViewReport);
            this.enableListenToReport = XmlUtils.getChildBoolean(reportingSettingsNode,
                    "EnableListenToReport", this.enableListenToReport);
            this.selSrTemplateName = XmlUtils.getChildText(reportingSettingsNode,
                    "SelSRTemplateName", this.selSrTemplateName);
            this.verifyingObsFirstName = XmlUtils.getChildText(reportingSettingsNode,
                    "VerifyingObsFirstName", this.verifyingObsFirstName);
            this.verifyingObsFamName = XmlUtils.getChildText(reportingSettingsNode,
                    "VerifyingObsFamName", this.verifyingObsFamName);
            this.verifyingObsOrg = XmlUtils.getChildText(reportingSettingsNode,
                    "VerifyingObsOrg", this.verifyingObsOrg);
            this.enableModifyRepCompleteVerified = XmlUtils.getChildBoolean(reportingSettingsNode,
                    "EnableModifyRepCompleteVerified", this.enableModifyRepCompleteVerified);
        }

        // print settings --------------------------------------------------------------------------
        Node printSettingsNode = XmlUtils.findChild(userSettingsNode, "PrintSettings");
        if (printSettingsNode != null)
        {
            this.enablePrint = XmlUtils.getChildBoolean(printSettingsNode,
                    "EnablePrint", this.enablePrint);
            this.enableDicomPrint = XmlUtils.getChildBoolean(printSettingsNode,
                    "EnableDICOMPrint", this.enableDicomPrint);

            // booklet printing
            this.bookletDefMarginTopMm = XmlUtils.getChildDouble(printSettingsNode,
                    "BookletDefMarginTopMm", this.bookletDefMarginTopMm);
            this.bookletDefMarginBottomMm = XmlUtils.getChildDouble(printSettingsNode,
                    "BookletDefMarginBottomMm", this.bookletDefMarginBottomMm);
            this.bookletDefMarginLeftMm = XmlUtils.getChildDouble(printSettingsNode,
                    "BookletDefMarginLeftMm", this.bookletDefMarginLeftMm);
            this.bookletDefMarginRightMm = XmlUtils.getChildDouble(printSettingsNode,
                    "BookletDefMarginRightMm", this.bookletDefMarginRightMm);
            this.bookletDefSheetSizeId = XmlUtils.getChildInt(printSettingsNode,
                    "BookletDefSheetSizeId", this.bookletDefSheetSizeId);
            this.bookletDefSheetWidthMm = XmlUtils.getChildDouble(printSettingsNode,
                    "BookletDefSheetWidthMm", this.bookletDefSheetWidthMm);
            this.bookletDefSheetHeightMm = XmlUtils.getChildDouble(printSettingsNode,
                    "BookletDefSheetHeightMm", this.bookletDefSheetHeightMm);
            this.bookletDefSheetBkgColor = XmlUtils.getChildColor(printSettingsNode,
                    "BookletDefSheetBkgColor", this.bookletDefSheetBkgColor);
            this.bookletDefEmptyImgBkgColor = XmlUtils.getChildColor(printSettingsNode,
                    "BookletDefEmptyImgBkgColor", this.bookletDefEmptyImgBkgColor);
            this.bookletDefImageRows = XmlUtils.getChildInt(printSettingsNode,
                    "BookletDefImageRows", this.bookletDefImageRows);
            this.bookletDefImageCols = XmlUtils.getChildInt(printSettingsNode,
                    "BookletDefImageCols", this.bookletDefImageCols);
            this.bookletDefHeaderTextEnabled = XmlUtils.getChildBoolean(printSettingsNode,
                    "BookletDefHeaderTextEnabled", this.bookletDefHeaderTextEnabled);
            this.bookletDefHeaderTextFont = XmlUtils.getChildFont(printSettingsNode,
                    "BookletDefHeaderTextFont", this.bookletDefHeaderTextFont);
            this.bookletDefHeaderTextColor = XmlUtils.getChildColor(printSettingsNode,
                    "BookletDefHeaderTextColor", this.bookletDefHeaderTextColor);
            this.bookletDefHeaderText = XmlUtils.getChildText(printSettingsNode,
                    "BookletDefHeaderText", this.bookletDefHeaderText);
            this.bookletDefHeaderImageEnabled = XmlUtils.getChildBoolean(printSettingsNode,
                    "BookletDefHeaderImageEnabled", this.bookletDefHeaderImageEnabled);
            this.bookletDefHeaderImageHeightMm = XmlUtils.getChildDouble(printSettingsNode,
                    "BookletDefHeaderImageHeightMm", this.bookletDefHeaderImageHeightMm);
            this.bookletDefHeaderImagePathname = XmlUtils.getChildText(printSettingsNode,
                    "BookletDefHeaderImagePathname", this.bookletDefHeaderImagePathname);
            this.bookletDefFooterTextEnabled = XmlUtils.getChildBoolean(printSettingsNode,
                    "BookletDefFooterTextEnabled", this.bookletDefFooterTextEnabled);
            this.bookletDefFooterTextFont = XmlUtils.getChildFont(printSettingsNode,
                    "BookletDefFooterTextFont", this.bookletDefFooterTextFont);
            this.bookletDefFooterTextColor = XmlUtils.getChildColor(printSettingsNode,
                    "BookletDefFooterTextColor", this.bookletDefFooterTextColor);
            this.bookletDefFooterText = XmlUtils.getChildText(printSettingsNode,
                    "BookletDefFooterText", this.bookletDefFooterText);
            this.bookletDefFooterImageEnabled = XmlUtils.getChildBoolean(printSettingsNode,
                    "BookletDefFooterImageEnabled", this.bookletDefFooterImageEnabled);
            this.bookletDefFooterImageHeightMm = XmlUtils.getChildDouble(printSettingsNode,
                    "BookletDefFooterImageHeightMm", this.bookletDefFooterImageHeightMm);
            this.bookletDefFooterImagePathname = XmlUtils.getChildText(printSettingsNode,
                    "BookletDefFooterImagePathname", this.bookletDefFooterImagePathname);

            // misc DICOM print settings
            this.dicomPrintSelPrinter = XmlUtils.getChildText(printSettingsNode,
                    "DICOMPrintSelPrinter", this.dicomPrintSelPrinter);
            this.dicomPrintLevel = XmlUtils.getChildText(printSettingsNode,
                    "DICOMPrintLevel", this.dicomPrintLevel);
            this.dicomPrintInColor = XmlUtils.getChildBoolean(printSettingsNode,
                    "DICOMPrintInColor", this.dicomPrintInColor);

            // SR text print settings
            this.srHeaderTotalHeight = XmlUtils.getChildInt(printSettingsNode,
                    "SRHeaderTotalHeight", this.srHeaderTotalHeight);
            this.srHeaderImgEnabled = XmlUtils.getChildBoolean(printSettingsNode,
                    "SRHeaderImgEnabled", this.srHeaderImgEnabled);
            this.srHeaderImgPathname = XmlUtils.getChildText(printSettingsNode,
                    "SRHeaderImgPathname", this.srHeaderImgPathname);
            this.srHeaderImgHeight = XmlUtils.getChildInt(printSettingsNode,
                    "SRHeaderImgHeight", this.srHeaderImgHeight);
            this.srHeaderTextEnabled = XmlUtils.getChildBoolean(printSettingsNode,
                    "SRHeaderTextEnabled", this.srHeaderTextEnabled);
            this.srHeaderText = XmlUtils.getChildText(printSettingsNode,
                    "SRHeaderText", this.srHeaderText);

            // Font details are read only when the SRHeaderTextFont container exists. Otherwise
            // family, size, style and colour stay as they were.
            final Node srHeaderTextFontNode = XmlUtils.findChild(printSettingsNode,
                    "SRHeaderTextFont");
            if (srHeaderTextFontNode != null)
            {
                this.srHeaderTextFamily = XmlUtils.getChildText(srHeaderTextFontNode,
                        "Family", this.srHeaderTextFamily);
                this.srHeaderTextSize = XmlUtils.getChildInt(srHeaderTextFontNode,
                        "Size", this.srHeaderTextSize);
                this.srHeaderTextBold = XmlUtils.getChildBoolean(srHeaderTextFontNode,
                        "Bold", this.srHeaderTextBold);
                this.srHeaderTextItalic = XmlUtils.getChildBoolean(srHeaderTextFontNode,
                        "Italic", this.srHeaderTextItalic);

                final Node srHeaderTextColorNode = XmlUtils.findChild(srHeaderTextFontNode,
                        "Color");
                if (srHeaderTextColorNode != null)
                {
                    // Each missing component falls back to the current colour's value. A Color
                    // element holding only Red 255 therefore turns black text into pure red, (255,
                    // 0, 0).
                    int r = XmlUtils.getChildInt(srHeaderTextColorNode,
                            "Red", this.srHeaderTextColor.getRed());
                    int g = XmlUtils.getChildInt(srHeaderTextColorNode,
                            "Green", this.srHeaderTextColor.getGreen());
                    int b = XmlUtils.getChildInt(srHeaderTextColorNode,
                            "Blue", this.srHeaderTextColor.getBlue());
                    // new Color throws IllegalArgumentException for any component outside 0 to
                    // 255. That ends the load with the fields read so far already changed, and the
                    // callers report false.
                    this.srHeaderTextColor = new Color(r, g, b);
                }
            }

            // footer settings
            this.srFooterTotalHeight = XmlUtils.getChildInt(printSettingsNode,
                    "SRFooterTotalHeight", this.srFooterTotalHeight);
            this.srFooterImgEnabled = XmlUtils.getChildBoolean(printSettingsNode,
                    "SRFooterImgEnabled", this.srFooterImgEnabled);
            this.srFooterImgPathname = XmlUtils.getChildText(printSettingsNode,
                    "SRFooterImgPathname", this.srFooterImgPathname);
            this.srFooterImgHeight = XmlUtils.getChildInt(printSettingsNode,
                    "SRFooterImgHeight", this.srFooterImgHeight);
            this.srFooterTextEnabled = XmlUtils.getChildBoolean(printSettingsNode,
                    "SRFooterTextEnabled", this.srFooterTextEnabled);
            this.srFooterText = XmlUtils.getChildText(printSettingsNode,
                    "SRFooterText", this.srFooterText);

            // The footer follows the same pattern as the header: font values only inside
            // SRFooterTextFont, and colour components falling back to the current footer colour.
            Node srFooterTextFontNode = XmlUtils.findChild(printSettingsNode,
                    "SRFooterTextFont");
            if (srFooterTextFontNode != null)
            {
                this.srFooterTextFamily = XmlUtils.getChildText(srFooterTextFontNode,
                        "Family", this.srFooterTextFamily);
                this.srFooterTextSize = XmlUtils.getChildInt(srFooterTextFontNode,
                        "Size", this.srFooterTextSize);
                this.srFooterTextBold = XmlUtils.getChildBoolean(srFooterTextFontNode,
                        "Bold", this.srFooterTextBold);
                this.srFooterTextItalic = XmlUtils.getChildBoolean(srFooterTextFontNode,
                        "Italic", this.srFooterTextItalic);

                Node srFooterTextColorNode = XmlUtils.findChild(srFooterTextFontNode, "Color");
                if (srFooterTextColorNode != null)
                {
                    int r = XmlUtils.getChildInt(srFooterTextColorNode,
                            "Red", this.srFooterTextColor.getRed());
                    int g = XmlUtils.getChildInt(srFooterTextColorNode,
                            "Green", this.srFooterTextColor.getGreen());
                    int b = XmlUtils.getChildInt(srFooterTextColorNode,
                            "Blue", this.srFooterTextColor.getBlue());
                    this.srFooterTextColor = new Color(r, g, b);
                }
            }

            this.srPrnDlgPrinterName = XmlUtils.getChildText(printSettingsNode,
                    "SRPrnDlgPrinterName", this.srPrnDlgPrinterName);
            this.srPrnDlgPrintableAreaX = XmlUtils.getChildFloat(printSettingsNode,
                    "SRPrnDlgPrintableAreaX", this.srPrnDlgPrintableAreaX);
            this.srPrnDlgPrintableAreaY = XmlUtils.getChildFloat(printSettingsNode,
                    "SRPrnDlgPrintableAreaY", this.srPrnDlgPrintableAreaY);
            this.srPrnDlgPrintableAreaWidth = XmlUtils.getChildFloat(printSettingsNode,
                    "SRPrnDlgPrintableAreaWidth", this.srPrnDlgPrintableAreaWidth);
            this.srPrnDlgPrintableAreaHeight = XmlUtils.getChildFloat(printSettingsNode,
                    "SRPrnDlgPrintableAreaHeight", this.srPrnDlgPrintableAreaHeight);
            this.srPrnDlgPrintableAreaUnit = XmlUtils.getChildInt(printSettingsNode,
                    "SRPrnDlgPrintableAreaUnit", this.srPrnDlgPrintableAreaUnit);
            this.srPrnDlgSheetOrientation = XmlUtils.getChildInt(printSettingsNode,
                    "SRPrnDlgSheetOrientation", this.srPrnDlgSheetOrientation);
            this.srPrnDlgCopies = XmlUtils.getChildInt(printSettingsNode,
                    "SRPrnDlgCopies", this.srPrnDlgCopies);
            this.srPrnDlgPrintQuality = XmlUtils.getChildInt(printSettingsNode,
                    "SRPrnDlgPrintQuality", this.srPrnDlgPrintQuality);
            this.srPrnDlgJobName = XmlUtils.getChildText(printSettingsNode,
                    "SRPrnDlgJobName", this.srPrnDlgJobName);
            this.srPrnDlgChromaticity = XmlUtils.getChildInt(printSettingsNode,
                    "SRPrnDlgChromaticity", this.srPrnDlgChromaticity);
            this.srPrnDlgSides = XmlUtils.getChildInt(printSettingsNode,
                    "SRPrnDlgSides", this.srPrnDlgSides);
            this.srPrnDlgMediaSize = XmlUtils.getChildInt(printSettingsNode,
                    "SRPrnDlgMediaSize", this.srPrnDlgMediaSize);
            this.srPrnDlgMediaTray = XmlUtils.getChildInt(printSettingsNode,
                    "SRPrnDlgMediaTray", this.srPrnDlgMediaTray);

            // DICOM printer sub-node
            final Node dicomPrintersNode = XmlUtils.findChild(printSettingsNode,
                    "DICOMPrinters");
            this.printerSettings.readXml(dicomPrintersNode);
        }

        // reset settings --------------------------------------------------------------------------
        Node resetSettingsNode = XmlUtils.findChild(userSettingsNode, "ResetSettings");
        if (resetSettingsNode != null)
        {
            this.resetAction = XmlUtils.getChildText(resetSettingsNode,
                    "ResetAction", this.resetAction);
        }

        // key bindings settings -------------------------------------------------------------------------
        Node keyBindingsSettingsNode = XmlUtils.findChild(userSettingsNode, "KeyBindings");
        if (keyBindingsSettingsNode != null)
        {
            // Bindings are emptied as soon as a KeyBindings section exists, before any of its
            // children are examined. A section with no known children therefore leaves no bindings
            // at all.
            keyBindings.clearBindings();

            // StudyKeyBindings and ScreenKeyBindings are each read into a fresh model and merged
            // into the main one, in that order. ViewerKeyBindings is then read straight into the
            // main model, after both merges.
            KeyBindingTableModel kbtm2 = new KeyBindingTableModel();
            Node studyKbNode = XmlUtils.findChild(keyBindingsSettingsNode, "StudyKeyBindings");
            if (studyKbNode != null)
            {
                kbtm2.readXml(studyKbNode);
                keyBindings.mergeFrom(kbtm2);
            }
            KeyBindingTableModel kbtm3 = new KeyBindingTableModel();
            Node screenKbNode = XmlUtils.findChild(keyBindingsSettingsNode, "ScreenKeyBindings");
            if (screenKbNode != null)
            {
                kbtm3.readXml(screenKbNode);
                keyBindings.mergeFrom(kbtm3);
            }
            Node viewerKbNode = XmlUtils.findChild(keyBindingsSettingsNode, "ViewerKeyBindings");
            if (viewerKbNode != null)
                keyBindings.readXml(viewerKbNode);
        }

        // DICOM params settings -------------------------------------------------------------------
        Node dicomParamsSettingsNode = XmlUtils.findChild(userSettingsNode, "DICOMSettings");
        if (dicomParamsSettingsNode != null)
        {
            Node viewerDicomParamsNode = XmlUtils.findChild(dicomParamsSettingsNode,
                    "ViewerDICOMParams");
            this.dicomParams.readXml(viewerDicomParamsNode);

            Node dicomDevicesNode = XmlUtils.findChild(dicomParamsSettingsNode, "DICOMDevices");
            this.dicomDevices.readXml(dicomDevicesNode);
        }

        // True means a single UserSettings element was found and every step ran without an
        // exception. It does not mean any section was present.
        return true;
    }

    // load METHOD ---------------------------------------------------------------------------------

    public boolean loadSettings()
    {
        // When activated with clearInstance null or empty, nothing is loaded and true is returned,
        // so the fields keep their defaults. When not activated, the local file is always used,
        // whatever clearInstance holds.
        if (ImageViewer.getInstance().isActivated() && (clearInstance == null || clearInstance.isEmpty())) return true;
        // Only a value other than local, in any letter case, leads to the server; LOCAL, for
        // example, loads the local file.
        if (ImageViewer.getInstance().isActivated() && ! clearInstance.equalsIgnoreCase("local"))
            return loadFromServer();
        else
            return loadFromLocalFile();
    }

    /**
     * Parses the bytes as XML and applies them through loadFromXml. A parse error, null bytes, or
     * any exception from the load prints a stack trace and yields false.
     */
    public boolean loadFromBytes(byte[] bytes)
    {
        try
        {
            DocumentBuilder db = XmlUtils.createDocumentBuilder();
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            Document doc = db.parse(bais);
            // Closing here is after parsing, so the stream is not needed by loadFromXml; a
            // ByteArrayInputStream holds no outside resource.
            bais.close();
            return loadFromXml(doc);
        }
        catch (Exception x)
        {
            x.printStackTrace();
            return false;
        }
    }

    /**
     * Posts the session and client identifiers to the clearInstance URL, then treats the reply
     * body as a settings document.
     */
    public boolean loadFromServer()
    {
        // Here a null or empty URL gives false, while loadSettings treats the same case as success
        // and never calls this method for it.
        if (clearInstance == null || clearInstance.isEmpty()) return false;

        boolean loaded = false;
        final String url = clearInstance;


        // The request carries the session's token and client session id, plus client name, version
        // and licence fields. These calls run before the try, so an exception from AppState or the
        // session id propagates to the caller instead of returning false.
        Properties requestPars = new Properties();
        requestPars.setProperty("AuthenticationToken", AppState.getInstance().getSessionId().getAuthToken());
        requestPars.setProperty("CliSessID", AppState.getInstance().getSessionId().getCliSessionId());
        requestPars.setProperty("ClientApp", "RemotEye Viewer");
        requestPars.setProperty("ClientAppVer", "10.0.2");
        requestPars.setProperty("ClientAppLicType", "" + DemoLicense.getDemoLevel());
        requestPars.setProperty("ClientAppSerialNum", DemoLicense.getLicenseCode());
        try
        {
            // loadFromBytes catches its own exceptions, so this catch covers failures of the HTTP
            // call itself; either way the result is false.
            final byte[] bytes = HttpFetch.postForBytes(url, requestPars);
            loaded = loadFromBytes(bytes);
        }
        catch (Exception x)
        {
            x.printStackTrace();
            loaded = false;
        }
        return loaded;
    }

    /**
     * A missing file counts as success and leaves all fields unchanged. getSettingsFile is called
     * with false, so no folder or file is created while loading.
     */
    public boolean loadFromLocalFile()
    {
        File SettingsFile = getSettingsFile(false);
        if (! SettingsFile.exists())
            return true;
        return loadFromFile(SettingsFile);
    }

    /**
     * Parses the file and applies it. Unlike loadFromBytes it catches Throwable, so errors such as
     * OutOfMemoryError also end in false.
     */
    public boolean loadFromFile(File f)
    {
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(f);

            DocumentBuilder db = XmlUtils.createDocumentBuilder();
            Document doc = db.parse(fis);
            // The stream is closed as soon as parsing finishes, before the settings are applied.
            fis.close();

            return loadFromXml(doc);
        }
        catch (Throwable x)
        {
            x.printStackTrace();
            // On failure, the stream is closed quietly if it was opened, and any error from close
            // is swallowed.
            if (fis != null)
            {
                try { fis.close(); } catch (Exception ign) { }
            }
        }
        return false;
    }

    // save METHOD ---------------------------------------------------------------------------------

    public boolean saveSettings()
    {
        // Mirrors loadSettings but keyed on serverUrl. Activated with no URL does nothing and
        // reports success. local in any case, or not being activated, writes the local file.
        // Anything else is posted to the server.
        if (ImageViewer.getInstance().isActivated() && (serverUrl == null || serverUrl.isEmpty())) return true;
        if (ImageViewer.getInstance().isActivated() && ! serverUrl.equalsIgnoreCase("local"))
            return saveToServer();
        else
            return saveToLocalFile();
    }

    /**
     * Serializes buildXmlDocument with indentation and returns the text. On any failure it returns
     * the empty string, which saveToServer treats as nothing to send.
     */
    public String toXmlString()
    {
        String xmlStr = "";

        try
        {
            Document doc = buildXmlDocument();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            final Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.METHOD, "xml");
            // The indent width of 2 is requested under two namespaced property names. The standard
            // INDENT property only switches indentation on and does not set its width.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            t.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");

            DOMSource src = new DOMSource(doc);

            StreamResult dst = new StreamResult(baos);

            t.transform(src, dst);

            baos.close();

            // A Transformer using the xml output method writes UTF-8 when no encoding is set, so
            // decoding with UTF-8 matches the bytes produced.
            xmlStr = baos.toString("UTF-8");
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }

        return xmlStr;
    }

    /**
     * Posts the settings XML with the session and client fields. It reports true only when the
     * reply holds exactly one StoreUserSettingsResponse whose StoreStatus reads Success, in any
     * letter case.
     */
    public boolean saveToServer()
    {
        if (serverUrl == null || serverUrl.isEmpty()) return false;

        boolean storeSuccessful = false;
        String url = serverUrl;

        String xml = toXmlString();
        // An empty string from toXmlString means building or serializing failed, so the request is
        // not sent.
        if (xml.length() == 0) return false;


        // Same request properties as loadFromServer, plus the whole document as UserSettings. They
        // are set before the try, so a missing session there propagates as an exception.
        Properties requestPars = new Properties();
        requestPars.setProperty("AuthenticationToken", AppState.getInstance().getSessionId().getAuthToken());
        requestPars.setProperty("CliSessID", AppState.getInstance().getSessionId().getCliSessionId());
        requestPars.setProperty("ClientApp", "RemotEye Viewer");
        requestPars.setProperty("ClientAppVer", "10.0.2");
        requestPars.setProperty("ClientAppLicType", "" + DemoLicense.getDemoLevel());
        requestPars.setProperty("ClientAppSerialNum", DemoLicense.getLicenseCode());
        requestPars.setProperty("UserSettings", xml);
        try
        {
            final byte[] bytes = HttpFetch.postForBytes(url, requestPars);

            final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            final DocumentBuilder db = XmlUtils.createDocumentBuilder();
            final Document doc = db.parse(bais);

            NodeList nl2 = doc.getElementsByTagName("StoreUserSettingsResponse");
            // Zero or several response elements give false at once, without reading any status.
            if (nl2.getLength() != 1) return false;

            Node storeSettingsResponseNode = nl2.item(0);
            // A missing StoreStatus child defaults to Failure, so only an explicit Success counts
            // as stored.
            String status = XmlUtils.getChildText(storeSettingsResponseNode,
                    "StoreStatus", "Failure");
            if (status.equalsIgnoreCase("Success"))
                storeSuccessful = true;
        }
        catch (Exception x)
        {
            x.printStackTrace();
            storeSuccessful = false;
        }

        return storeSuccessful;
    }

    /**
     * Writes the document to the given file with the same output settings as toXmlString. It
     * returns true only when the transform and the close both finish; any Throwable is printed and
     * gives false.
     */
    public boolean saveToFile(File f)
    {
        try
        {
            Document doc = buildXmlDocument();

            FileOutputStream fos = new FileOutputStream(f);

            final Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.METHOD, "xml");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            t.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");

            DOMSource src = new DOMSource(doc);

            StreamResult dst = new StreamResult(fos);

                t.transform(src, dst);

            fos.close();

            return true;
        }
        catch (Throwable x)
        {
            x.printStackTrace();
        }
        return false;
    }

    /**
     * getSettingsFile with true first creates the folder and an empty file when they are missing,
     * then the document is written into it.
     */
    public boolean saveToLocalFile()
    {
        return saveToFile(getSettingsFile(true));
    }

    // other methods -------------------------------------------------------------------------------

    private static File getSettingsFile(boolean create)
    {
        // The file name is the URL-encoded session user name followed by _UserData.xml, so each
        // user name maps to its own file inside the platform's folder.
        String settingsPathname = null;
        String settingsFilename = UrlUtil.urlEncode(AppState.getInstance().getSessionId().getUsername())+"_UserData.xml";
        // Windows uses the folder named by the AllUsersProfile environment variable, macOS the
        // /Users/Shared folder, and any other platform the user's home. Each adds the same hidden
        // subfolder.
        if (Platform.isWindows())
        {
            String adPath = System.getenv("AllUsersProfile");
            settingsPathname = adPath + "/.RemotEye/" + settingsFilename;
        }
        else if (Platform.isMac())
        {
            settingsPathname = "/Users/Shared/.RemotEye/" + settingsFilename;
        }
        else
        {
            String homePath = System.getProperty("user.home");
            settingsPathname = homePath + "/.RemotEye/" + settingsFilename;
        }

        File f = new File(settingsPathname);
        // With create false the File is returned untouched, whether or not it exists. With true,
        // missing parent folders and an empty file are made and opened up with setFullAccess.
        if (create)
        {
            File dir = f.getParentFile();
            if (dir != null && ! dir.exists())
            {
                dir.mkdirs();
                // Access is set only on the innermost folder, and only when this call had to
                // create it. Parents made by mkdirs are left as created.
                FileUtils.setFullAccess(dir);
            }
            if (! f.exists())
            {
                try
                {
                    // createNewFile returns false if the file already appeared, and then access
                    // rights are left alone. An IOException is printed, and the File is still
                    // returned.
                    if (f.createNewFile())
                        FileUtils.setFullAccess(f);
                }
                catch (Exception x)
                {
                    x.printStackTrace();
                }
            }
        }
        return f;
    }

    // misc/convert

    public double getWinLevelSensitivityFactor()
    {
        // Raises 10 to a tenth of the sensitivity. The 10.0 divisor keeps the division in floating
        // point, so 3 gives about 1.995 instead of 1.0, 0 gives 1.0, 10 gives 10.0 and -5 about
        // 0.316.
        return Math.pow(10.0, (this.winLevelSensitivity / 10.0));
    }

    /**
     * Splits on semicolons and commas and parses each token as an int. For example, 1;2,3 gives
     * [1, 2, 3], and 4;;5 gives [4, 5] because StringTokenizer skips empty tokens. An empty string
     * gives an empty array.
     */
    public static int[] parseIntList(String str)
    {
        StringTokenizer st = new StringTokenizer(str, ";,");
        // The array is sized from the token count up front. That always matches the number filled,
        // because each token either fills one slot or aborts the whole parse.
        int[] vett = new int[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens())
        {
            try
            {
                int n = Integer.parseInt(st.nextToken());
                vett[i] = n;
                i++;
            }
            catch (Exception x)
            {
                x.printStackTrace();
                // One bad token discards everything and yields an empty array rather than a
                // partial one. Examples are 7;x, or 1, 2, whose second token has a leading space.
                return new int[0];
            }
        }
        return vett;
    }

    // 0 = nearest, 1 = bilinear, 2 = bicubic
    public static int interpolationToInt(String interp)
    {
        // The comparison ignores case, so Bicubic gives 2. Any other name falls back to 1, the
        // bilinear value. A null name throws, since equalsIgnoreCase is called on it.
        if (interp.equalsIgnoreCase("nearest"))
            return 0;
        else if (interp.equalsIgnoreCase("bilinear"))
            return 1;
        else if (interp.equalsIgnoreCase("bicubic"))
            return 2;
        else
            return 1;
    }

    public static String interpolationName(int interp)
    {
        // Unknown codes, negative or above 2, also give bilinear, so a save followed by a load
        // turns them into 1.
        switch (interp)
        {
            case 0: return "nearest";
            case 1: return "bilinear";
            case 2: return "bicubic";
            default: return "bilinear";
        }
    }

    // getters

    public PrinterTableModel getPrinterSettings() { return this.printerSettings; }

    public NetworkSettings getDicomParams() { return this.dicomParams; }
    public DicomDeviceTableModel getDicomDevices() { return this.dicomDevices; }

    public KeyBindingTableModel getKeyBindings() { return this.keyBindings; }

    /**
     * The booklet getters drop the Def part of the field names and return the stored values. The
     * Color and Font objects are returned as held, not copied.
     */
    public double getBookletMarginTopMm() { return this.bookletDefMarginTopMm; }
    public double getBookletMarginBottomMm() { return this.bookletDefMarginBottomMm; }
    public double getBookletMarginLeftMm() { return this.bookletDefMarginLeftMm; }
    public double getBookletMarginRightMm() { return this.bookletDefMarginRightMm; }

    public int getBookletSheetSizeId() { return this.bookletDefSheetSizeId; }

    public double getBookletSheetWidthMm() { return this.bookletDefSheetWidthMm; }
    public double getBookletSheetHeightMm() { return this.bookletDefSheetHeightMm; }
    public Color getBookletSheetBkgColor() { return this.bookletDefSheetBkgColor; }
    public Color getBookletEmptyImgBkgColor() { return this.bookletDefEmptyImgBkgColor; }

    public int getBookletImageRows() { return this.bookletDefImageRows; }
    public int getBookletImageCols() { return this.bookletDefImageCols; }
    public boolean isBookletHeaderTextEnabled() { return this.bookletDefHeaderTextEnabled; }
    public Font getBookletHeaderTextFont() { return this.bookletDefHeaderTextFont; }
    public Color getBookletHeaderTextColor() { return this.bookletDefHeaderTextColor; }
    public String getBookletHeaderText() { return this.bookletDefHeaderText; }
    public boolean isBookletHeaderImageEnabled() { return this.bookletDefHeaderImageEnabled; }
    public double getBookletHeaderImageHeightMm() { return this.bookletDefHeaderImageHeightMm; }
    public String getBookletHeaderImagePathname() { return this.bookletDefHeaderImagePathname; }
    public boolean isBookletFooterTextEnabled() { return this.bookletDefFooterTextEnabled; }
    public Font getBookletFooterTextFont() { return this.bookletDefFooterTextFont; }
    public Color getBookletFooterTextColor() { return this.bookletDefFooterTextColor; }
    public String getBookletFooterText() { return this.bookletDefFooterText; }
    public boolean isBookletFooterImageEnabled() { return this.bookletDefFooterImageEnabled; }
    public double getBookletFooterImageHeightMm() { return this.bookletDefFooterImageHeightMm; }
    public String getBookletFooterImagePathname() { return this.bookletDefFooterImagePathname; }

    public String getReportVerifyingFirstName()
    {
        return this.verifyingObsFirstName;
    }

    public String getReportVerifyingFamName()
    {
        return this.verifyingObsFamName;
    }

    public String getReportVerifyingOrg()
    {
        return this.verifyingObsOrg;
    }

    public boolean isModifyRepCompleteVerified()
    {
        return this.enableModifyRepCompleteVerified;
    }

    public String getReportingSkin()
    {
        return this.reportingSkin;
    }

    public void setReportingSkin(String v)
    {
        this.reportingSkin = v;
    }

    public DicomizationPreferences getDcmAnonymPreferences()
    {
        return this.dicomizationPreferences;
    }

    public boolean isDicomizationFlag()
    {
        return dcmExportDesktopFlag;
    }

    public boolean isShareThroughDbxOnMedia()
    {
        return this.shareThroughDbxOnMediaEnabled;
    }

    public int getDicomAnonymPolicy()
    {
        return this.saveUserSettingsOnExitPolicy;
    }

    public boolean isStudyOpsFlag()
    {
        return studyOpsFlag;
    }

    public boolean isAnnotationsEnabledOnStartup()
    {
        return annotationsEnabledOnStartup;
    }

    public boolean isOverlayAllowUserSelection()
    {
        return overlayAllowUserSelection;
    }

    public boolean isCadsrMarkersDrawCenters()
    {
        return cadsrMarkersDrawCenters;
    }
    public boolean isCadsrMarkersDrawContours()
    {
        return cadsrMarkersDrawContours;
    }
    public boolean isCadsrMarkersDrawLegend()
    {
        return cadsrMarkersDrawLegend;
    }

    public boolean isOrientMarkersEnabled()
    {
        return orientMarkersEnabled;
    }

    public boolean isOverlayEnabledOnStartup()
    {
        return overlayEnabledOnStartup;
    }

    public boolean isRulersEnabled()
    {
        return rulersEnabled;
    }

    public boolean isGridEnabled()
    {
        return gridEnabled;
    }

    public double getGridStepCm()
    {
        return gridStepCm;
    }

    public boolean isStackWidgetEnabled()
    {
        return stackWidgetEnabled;
    }

    public boolean isTomoMiniScoutEnabled()
    {
        return tomoMiniScoutEnabled;
    }
    /**
     * Null until initDefaultLayouts has run. Each load with a DisplaySettings section replaces the
     * field with what fromJson returns.
     */
    public ToolbarDescr getTopToolbarDescriptor()
    {
        return topToolbarDescriptor;
    }
    public ToolbarDescr getLeftToolbarDescriptor()
    {
        return leftToolbarDescriptor;
    }
    public ToolbarDescr getRightToolbarDescriptor()
    {
        return rightToolbarDescriptor;
    }
    /**
     * Returns the live table, so changes made through it are what buildXmlDocument saves next.
     */
    public OverlayTextTableModel getOverlayTexts()
    {
        return overlayTexts;
    }
    /**
     * The field is final, so this returns the same object for the life of this settings object,
     * and loads update it in place.
     */
    public PlaybackConfig getCinePlaybackSettings()
    {
        return cinePlaybackSettings;
    }
    public String getSelVolRendPresetFilename()
    {
        return selVolRendPresetFilename;
    }
    public int getBeautifFormatDate()
    {
        return beautifFormatDate;
    }
    public int getBeautifFormatName()
    {
        return beautifFormatName;
    }

    public MprPrefs getMprPrefs()
    {
        return mprPrefs;
    }
    public boolean isAllRefLinesEnabledOnStartup()
    {
        return allRefLinesEnabledOnStartup;
    }
    public boolean isCurRefLineEnabledOnStartup()
    {
        return curRefLineEnabledOnStartup;
    }

    public boolean isFirstLastRefLinesEnabledOnStartup()
    {
        return firstLastRefLinesEnabledOnStartup;
    }

    public boolean isSyncThumbSelWithImgSel()
    {
        return syncThumbSelWithImgSel;
    }
    public boolean isShowOnScreenImgsOnThumbs()
    {
        return showOnScreenImgsOnThumbs;
    }
    public boolean isShowSelImgOnThumbs()
    {
        return showSelImgOnThumbs;
    }
    public int getStudyPanelsTabPlac()
    {
        return studyPanelsTabPlac;
    }

    public boolean isAutoStartPlayOnSeriesHang()
    {
        return autoStartPlayOnSeriesHang;
    }
    public boolean isShowExitFromFullScreenButton()
    {
        return showExitFromFullScreenButton;
    }
    public boolean isAutoSyncScrollEnabledByDefaultCtmr()
    {
        return autoSyncScrollEnabledByDefaultCtmr;
    }

    public boolean isFrameScrollOverflowToOtherSeries()
    {
        return frameScrollOverflowToOtherSeries;
    }

    public boolean isAutoSelectPanelOnMouseWheel()
    {
        return autoSelectPanelOnMouseWheel;
    }

    public boolean isQuickToolSelectionOnLongPress()
    {
        return quickToolSelectionOnLongPress;
    }
    public boolean isImageOverlaysFlag()
    {
        return imageOverlaysFlag;
    }
    /**
     * Returns the list itself, not a copy, so callers that add to it change this object's state.
     * The list is not saved to the settings document.
     */
    public ArrayList<String> getViewerFlagsList()
    {
        return viewerFlags;
    }
    public SplitByDiffSettings getDisplayMarkersSettings()
    {
        return viewSeriesSplitCriteria;
    }
    public int getThumbnailsCount()
    {
        return thumbnailsCount;
    }

    // setters

    public void setThumbnailsCount(int thumbnailsCount)
    {
        this.thumbnailsCount = thumbnailsCount;
    }
    public void setAutoSyncScrollEnabledByDefaultCtmr(boolean flag)
    {
        this.autoSyncScrollEnabledByDefaultCtmr = flag;
    }

    public void setFrameScrollOverflowToOtherSeries(boolean flag)
    {
        this.frameScrollOverflowToOtherSeries = flag;
    }

    public void setAutoSelectPanelOnMouseWheel(boolean flag)
    {
        this.autoSelectPanelOnMouseWheel = flag;
    }

    public void setQuickToolSelectionOnLongPress(boolean flag)
    {
        this.quickToolSelectionOnLongPress = flag;
    }
    public void setImageOverlaysFlag(boolean flag)
    {
        this.imageOverlaysFlag = flag;
    }
    /**
     * Declared here, next to its accessors. It is saved under KeyImageSettings and read back
     * directly into this field on load.
     */
    private String toggleKeyImageAction = "imageToggleKeyImageOnSelImage";
    public String getToggleKeyImageAction()
    {
        return toggleKeyImageAction;
    }
    /**
     * Compared with a null-safe equality check, so setting null over null fires nothing. Any real
     * change fires toggleKeyImageActionChanged to every live listener.
     */
    public void setToggleKeyImageAction(String v)
    {
        if (! ObjectUtil.equalsNullSafe(this.toggleKeyImageAction, v))
        {
            this.toggleKeyImageAction = v;
            fireToggleKeyImageChanged();
        }
    }
    /**
     * Saved under ResetSettings as ResetAction, and read back directly into this field without the
     * setter's event.
     */
    private String resetAction = "imageResetSelSeries";
    public String getResetAction()
    {
        return resetAction;
    }
    /**
     * Same null-safe change test as setToggleKeyImageAction; a change fires resetActionChanged.
     */
    public void setResetAction(String v)
    {
        if (! ObjectUtil.equalsNullSafe(this.resetAction, v))
        {
            this.resetAction = v;
            fireResetActionChanged();
        }
    }
    public boolean isDcmSendOrigFiles()
    {
        return dcmSendOrigFiles;
    }
    public boolean isDcmSendPs()
    {
        return dcmSendPs;
    }
    public boolean isDcmSendKi()
    {
        return dcmSendKi;
    }
    public boolean isDcmSendAnonymize()
    {
        return dcmSendAnonymize;
    }
    public String getDcmSendDestNode()
    {
        return dcmSendDestNode;
    }
    public boolean isApplyToWholeSeriesEnabledOnStartup()
    {
        return applyToWholeSeriesEnabledOnStartup;
    }
    public boolean isCreateAnnotEnabledOnStartup()
    {
        return createAnnotEnabledOnStartup;
    }
    public boolean isShowOnScreenMeasEnabledOnStartup()
    {
        return showOnScreenMeasEnabledOnStartup;
    }
    public String getMeasUnitOnStartup()
    {
        return measUnitOnStartup;
    }
    public int getMeasHvDistDefaultMode()
    {
        return measHvDistDefaultMode;
    }
    public int getMeasDistAndAnglesNumOfSegm()
    {
        return measDistAndAnglesNumOfSegm;
    }
    public boolean isMeasDistAndAnglesIntersAnglesOnly()
    {
        return measDistAndAnglesIntersAnglesOnly;
    }
    public boolean isAnnotApplyToWholeSeries()
    {
        return annotApplyToWholeSeriesEnabled;
    }
    public boolean isShowMeasFlag()
    {
        return showMeasFlag;
    }
    public boolean isShowAnnotFlag()
    {
        return showAnnotFlag;
    }
    public boolean isShowTextFlag()
    {
        return showTextFlag;
    }
    public boolean isShowLineFlag()
    {
        return showLineFlag;
    }
    public boolean isShowAngleFlag()
    {
        return showAngleFlag;
    }
    public boolean isShowRoiFlag()
    {
        return showRoiFlag;
    }
    public boolean isShowStatsFlag()
    {
        return showStatsFlag;
    }
    public boolean isShowGridFlag()
    {
        return showGridFlag;
    }
    public boolean isShowHistFlag()
    {
        return showHistFlag;
    }
    public boolean isPatientHistoryEnabled()
    {
        return patientHistoryEnabled;
    }
    public int getPatientHistorySorting()
    {
        return patientHistorySorting;
    }
    public void setPatientHistorySorting(int sorting)
    {
        this.patientHistorySorting = sorting;
    }
    public CacheSettings getWorklistPrefs()
    {
        return worklistPrefs;
    }
    public WindowPresetTableModel getWindowLevelPresets()
    {
        return windowLevelPresets;
    }
    public boolean isImportAndDicomizeEnabled()
    {
        return enableImportAndDicomize;
    }
    public boolean isSendToDcmPeer()
    {
        return enableSendToDcmPeer;
    }
    public boolean isCreateScImage()
    {
        return enableCreateScImage;
    }
    public boolean isReqImgsAsLossyFirst()
    {
        return reqImgsAsLossyFirst;
    }
    public void setReqImgsAsLossyFirst(boolean flag)
    {
        this.reqImgsAsLossyFirst = flag;
    }
    public boolean isReqImgsAsOrigAfterLossyAuto()
    {
        return reqImgsAsOrigAfterLossyAuto;
    }
    public void setReqImgsAsOrigAfterLossyAuto(boolean flag)
    {
        this.reqImgsAsOrigAfterLossyAuto = flag;
    }
    public int getCombineNewStudyPolicy()
    {
        return combineNewStudyPolicy;
    }
    public void setCombineNewStudyPolicy(int policy)
    {
        this.combineNewStudyPolicy = policy;
    }
    public int getCloseStudyPolicy()
    {
        return closeStudyPolicy;
    }
    public void setCloseStudyPolicy(int policy)
    {
        this.closeStudyPolicy = policy;
    }
    /**
     * All the ViewSeries methods work on presetSearchFilters, the same list that buildXmlDocument
     * saves as Filter elements.
     */
    public int getViewSeriesCount()
    {
        return presetSearchFilters.size();
    }
    /**
     * An index at or past the end gives null. A negative index reaches ArrayList.get and throws.
     */
    public StudyFilter getViewSeriesAt(int idx)
    {
        if (idx < presetSearchFilters.size())
            return presetSearchFilters.get(idx);
        else
            return null;
    }
    /**
     * Linear search by exact, case-sensitive name, returning the first match or null. A filter
     * with a null name in the list makes equals throw once the search reaches it.
     */
    public StudyFilter getViewSeriesByName(String name)
    {
        for (int i = 0; i < presetSearchFilters.size(); i++)
        {
            if (presetSearchFilters.get(i).getFilterName().equals(name))
                return presetSearchFilters.get(i);
        }
        return null;
    }
    /**
     * Refuses a second filter with the same name, returning false and leaving the list unchanged.
     * This keeps names unique as of the time each filter is added.
     */
    public boolean addViewSeries(StudyFilter vsd)
    {
        // check name unique
        StudyFilter curVse = getViewSeriesByName(vsd.getFilterName());
        if (curVse != null)
            return false;
        presetSearchFilters.add(vsd);
        return true;
    }
    /**
     * Sets the default flag on each filter whose name equals the given one (compared null-safely)
     * and clears it on all others. A name matching none clears the flag everywhere.
     */
    public void selectViewSeries(String name)
    {
        for (int i = 0; i < presetSearchFilters.size(); i++)
        {
            if (ObjectUtil.equalsNullSafe(presetSearchFilters.get(i).getFilterName(), name))
                presetSearchFilters.get(i).setDefaultFilter(true);
            else
                presetSearchFilters.get(i).setDefaultFilter(false);
        }
    }

    /**
     * Returns the first filter flagged as default, or null when none is. If more than one carries
     * the flag, the earliest in the list wins.
     */
    public StudyFilter getSelectedViewSeries()
    {
        for (int i = 0; i < presetSearchFilters.size(); i++)
        {
            if (presetSearchFilters.get(i).getDefaultFilter())
                return presetSearchFilters.get(i);
        }
        return null;
    }

    /**
     * Removes only the first filter with that exact name, and reports whether one was found.
     */
    public boolean removeViewSeries(String name)
    {
        for (int i = 0; i < presetSearchFilters.size(); i++)
        {
            if (presetSearchFilters.get(i).getFilterName().equals(name))
            {
                presetSearchFilters.remove(i);
                return true;
            }
        }
        return false;
    }
    /** Cleared when images are placed in study panels and when a new load request resets the favourites. */
    public void setDxFlag(boolean flag)
    {
        this.dxFlag = flag;
    }

    public void setStudyOpsFlag(boolean flag)
    {
        this.studyOpsFlag = flag;
    }
    /**
     * Like the other display setters below, this stores the value and fires
     * imageDisplaySettingsChanged only when it differs. Setting the same value again sends
     * nothing.
     */
    public void setAnnotationsEnabledOnStartup(boolean flag)
    {
        if (this.annotationsEnabledOnStartup != flag)
        {
            this.annotationsEnabledOnStartup = flag;
            fireImageDisplayChanged();
        }
    }

    public void setOverlayAllowUserSelection(boolean flag)
    {
        if (this.overlayAllowUserSelection != flag)
        {
            this.overlayAllowUserSelection = flag;
            fireImageDisplayChanged();
        }
    }

    public void setCadsrMarkersDrawCenters(boolean flag)
    {
        if (this.cadsrMarkersDrawCenters != flag)
        {
            this.cadsrMarkersDrawCenters = flag;
            fireImageDisplayChanged();
        }
    }
    public void setCadsrMarkersDrawContours(boolean flag)
    {
        if (this.cadsrMarkersDrawContours != flag)
        {
            this.cadsrMarkersDrawContours = flag;
            fireImageDisplayChanged();
        }
    }
    public void setCadsrMarkersDrawLegend(boolean flag)
    {
        if (this.cadsrMarkersDrawLegend != flag)
        {
            this.cadsrMarkersDrawLegend = flag;
            fireImageDisplayChanged();
        }
    }

    public void setOrientMarkersEnabled(boolean flag)
    {
        if (this.orientMarkersEnabled != flag)
        {
            this.orientMarkersEnabled = flag;
            fireImageDisplayChanged();
        }
    }

    public void setOverlayEnabledOnStartup(boolean flag)
    {
        if (this.overlayEnabledOnStartup != flag)
        {
            this.overlayEnabledOnStartup = flag;
            fireImageDisplayChanged();
        }
    }

    public void setRulersEnabled(boolean flag)
    {
        if (this.rulersEnabled != flag)
        {
            this.rulersEnabled = flag;
            fireImageDisplayChanged();
        }
    }

    public void setGridEnabled(boolean flag)
    {
        if (this.gridEnabled != flag)
        {
            this.gridEnabled = flag;
            fireImageDisplayChanged();
        }
    }

    /**
     * Uses an exact double comparison: 5.0 after 5.0 fires nothing, while 5.0 after 4.999999 fires
     * an event.
     */
    public void setGridStepCm(double step)
    {
        if (this.gridStepCm != step)
        {
            this.gridStepCm = step;
            fireImageDisplayChanged();
        }
    }

    public void setStackWidgetEnabled(boolean flag)
    {
        if (this.stackWidgetEnabled != flag)
        {
            this.stackWidgetEnabled = flag;
            fireImageDisplayChanged();
        }
    }

    public void setTomoMiniScoutEnabled(boolean flag)
    {
        if (this.tomoMiniScoutEnabled != flag)
        {
            this.tomoMiniScoutEnabled = flag;
            fireImageDisplayChanged();
        }
    }
    /**
     * Stored without any event, as are the two format ints that follow.
     */
    public void setSelVolRendPresetFilename(String value)
    {
        this.selVolRendPresetFilename = value;
    }

    public void setBeautifFormatDate(int value)
    {
        this.beautifFormatDate = value;
    }

    public void setBeautifFormatName(int value)
    {
        this.beautifFormatName = value;
    }

    /**
     * The reference line setters fire refLinesSettingsChanged only on an actual change.
     */
    public void setCurRefLineEnabledOnStartup(boolean flag)
    {
        if (this.curRefLineEnabledOnStartup != flag)
        {
            this.curRefLineEnabledOnStartup = flag;
            fireRefLinesChanged();
        }
    }
    public void setFirstLastRefLinesEnabledOnStartup(boolean flag)
    {
        if (this.firstLastRefLinesEnabledOnStartup != flag)
        {
            this.firstLastRefLinesEnabledOnStartup = flag;
            fireRefLinesChanged();
        }
    }
    public void setAllRefLinesEnabledOnStartup(boolean flag)
    {
        if (this.allRefLinesEnabledOnStartup != flag)
        {
            this.allRefLinesEnabledOnStartup = flag;
            fireRefLinesChanged();
        }
    }
    public void setSyncThumbSelWithImgSel(boolean flag)
    {
        this.syncThumbSelWithImgSel = flag;
    }
    public void setShowOnScreenImgsOnThumbs(boolean flag)
    {
        this.showOnScreenImgsOnThumbs = flag;
    }
    public void setShowSelImgOnThumbs(boolean flag)
    {
        this.showSelImgOnThumbs = flag;
    }
    public void setStudyPanelsTabPlac(int value)
    {
        this.studyPanelsTabPlac = value;
    }
    public void setAutoStartPlayOnSeriesHang(boolean flag)
    {
        this.autoStartPlayOnSeriesHang = flag;
    }
    public void setDcmSendOrigFiles(boolean flag)
    {
        this.dcmSendOrigFiles = flag;
    }
    public void setDcmSendPs(boolean flag)
    {
        this.dcmSendPs = flag;
    }
    public void setDcmSendKi(boolean flag)
    {
        this.dcmSendKi = flag;
    }
    public void setDcmSendAnonymize(boolean flag)
    {
        this.dcmSendAnonymize = flag;
    }
    public void setDcmSendDestNode(String val)
    {
        this.dcmSendDestNode = val;
    }
    /**
     * These measurement setters fire measSettingsChanged only when the new value differs from the
     * stored one.
     */
    public void setApplyToWholeSeries(boolean newVal)
    {
        if (newVal != this.applyToWholeSeriesEnabledOnStartup)
        {
            this.applyToWholeSeriesEnabledOnStartup = newVal;
            fireMeasSettingsChanged();
        }

    }
    public void setCreateAnnot(boolean newVal)
    {
        if (newVal != this.createAnnotEnabledOnStartup)
        {
            this.createAnnotEnabledOnStartup = newVal;
            fireMeasSettingsChanged();
        }

    }
    public void setShowOnScreenMeas(boolean newVal)
    {
        if (newVal != this.showOnScreenMeasEnabledOnStartup)
        {
            this.showOnScreenMeasEnabledOnStartup = newVal;
            fireMeasSettingsChanged();
        }
    }
    /**
     * unit must not be null, since equals is called on it. Passing the same unit again fires
     * nothing.
     */
    public void setMeasUnit(String unit)
    {
        if (! unit.equals(this.measUnitOnStartup))
        {
            this.measUnitOnStartup = unit;
            fireMeasSettingsChanged();
        }
    }
    /**
     * Stores the value without notifying listeners, as setMeasDistAndAnglesNumOfSegm below also
     * does.
     */
    public void setMeasHvDistDefaultMode(int value)
    {
        if (this.measHvDistDefaultMode != value)
        {
            this.measHvDistDefaultMode = value;
        }
    }
    public void setMeasDistAndAnglesNumOfSegm(int value)
    {
        if (this.measDistAndAnglesNumOfSegm != value)
        {
            this.measDistAndAnglesNumOfSegm = value;
        }
    }
    public void setMeasDistAndAnglesIntersAnglesOnly(boolean value)
    {
        if (this.measDistAndAnglesIntersAnglesOnly != value)
        {
            this.measDistAndAnglesIntersAnglesOnly = value;
            fireMeasSettingsChanged();
        }
    }
    public void setDicomizationFlag(boolean flag)
    {
        this.dcmExportDesktopFlag = flag;
    }
    public void setShareThroughDbxEnabled(boolean flag)
    {
        this.shareThroughDbxEnabled = flag;
    }
    public void setShareThroughDbxOnMediaEnabled(boolean flag)
    {
        this.shareThroughDbxOnMediaEnabled = flag;
    }
    public void setDicomAnonymPolicy(int policy)
    {
        this.saveUserSettingsOnExitPolicy = policy;
    }
    /**
     * The annotation setters fire annotSettingsChanged only on an actual change.
     */
    public void setAnnotApplyToWholeSeries(boolean flag)
    {
        if (flag != this.annotApplyToWholeSeriesEnabled)
        {
            this.annotApplyToWholeSeriesEnabled = flag;
            fireAnnotSettingsChanged();
        }
    }
    public void setShowMeasFlag(boolean flag)
    {
        if (flag != this.showMeasFlag)
        {
            this.showMeasFlag = flag;
            fireAnnotSettingsChanged();
        }
    }
    public void setShowAnnotFlag(boolean flag)
    {
        if (flag != this.showAnnotFlag)
        {
            this.showAnnotFlag = flag;
            fireAnnotSettingsChanged();
        }
    }
    public void setShowTextFlag(boolean flag)
    {
        if (flag != this.showTextFlag)
        {
            this.showTextFlag = flag;
            fireAnnotSettingsChanged();
        }
    }
    public void setShowLineFlag(boolean flag)
    {
        if (flag != this.showLineFlag)
        {
            this.showLineFlag = flag;
            fireAnnotSettingsChanged();
        }
    }
    public void setShowAngleFlag(boolean flag)
    {
        if (flag != this.showAngleFlag)
        {
            this.showAngleFlag = flag;
            fireAnnotSettingsChanged();
        }
    }
    public void setShowRoiFlag(boolean flag)
    {
        if (flag != this.showRoiFlag)
        {
            this.showRoiFlag = flag;
            fireAnnotSettingsChanged();
        }
    }
    public void setShowStatsFlag(boolean flag)
    {
        if (flag != this.showStatsFlag)
        {
            this.showStatsFlag = flag;
            fireAnnotSettingsChanged();
        }
    }
    public void setShowGridFlag(boolean flag)
    {
        if (flag != this.showGridFlag)
        {
            this.showGridFlag = flag;
            fireAnnotSettingsChanged();
        }
    }
    public void setShowHistFlag(boolean flag)
    {
        if (flag != this.showHistFlag)
        {
            this.showHistFlag = flag;
            fireAnnotSettingsChanged();
        }
    }

    /**
     * Takes left, right, top, bottom in that order, unlike the top-first order of the field
     * declarations. All four are stored when any one differs, and no event is fired.
     */
    public void setBookletMargins(double l, double r, double t, double b)
    {
        if (this.bookletDefMarginLeftMm != l ||
                this.bookletDefMarginRightMm != r ||
                this.bookletDefMarginTopMm != t ||
                this.bookletDefMarginBottomMm != b)
        {
            this.bookletDefMarginLeftMm = l;
            this.bookletDefMarginRightMm = r;
            this.bookletDefMarginTopMm = t;
            this.bookletDefMarginBottomMm = b;
        }
    }
    public void setBookletSheetSizeId(int sizeId) { this.bookletDefSheetSizeId = sizeId; }
    /**
     * Width first, then height, both in millimetres like the fields they set.
     */
    public void setBookletSheetSize(double width, double height)
    {
        this.bookletDefSheetWidthMm = width;
        this.bookletDefSheetHeightMm = height;
    }
    public void setBookletSheetBkgColor(Color color) { this.bookletDefSheetBkgColor = color; }
    public void setBookletEmptyImgBkgColor(Color color) { this.bookletDefEmptyImgBkgColor = color; }

    /**
     * Rows first, then columns.
     */
    public void setBookletImageRowsCols(int rows, int cols)
    {
        this.bookletDefImageRows = rows;
        this.bookletDefImageCols = cols;
    }
    public void setBookletHeaderTextEnabled(boolean flag)
    {
        this.bookletDefHeaderTextEnabled = flag;
    }
    public void setBookletHeaderTextFont(Font font)
    {
        this.bookletDefHeaderTextFont = font;
    }
    public void setBookletHeaderTextColor(Color color)
    {
        this.bookletDefHeaderTextColor = color;
    }
    public void setBookletHeaderText(String text)
    {
        this.bookletDefHeaderText = text;
    }
    public void setBookletHeaderImageEnabled(boolean flag)
    {
        this.bookletDefHeaderImageEnabled = flag;
    }
    public void setBookletHeaderImageHeightMm(double height)
    {
        this.bookletDefHeaderImageHeightMm = height;
    }
    public void setBookletHeaderImagePathname(String pathname)
    {
        this.bookletDefHeaderImagePathname = pathname;
    }
    public void setBookletFooterTextEnabled(boolean flag)
    {
        this.bookletDefFooterTextEnabled = flag;
    }
    public void setBookletFooterTextFont(Font font)
    {
        this.bookletDefFooterTextFont = font;
    }
    public void setBookletFooterTextColor(Color color)
    {
        this.bookletDefFooterTextColor = color;
    }
    public void setBookletFooterText(String text)
    {
        this.bookletDefFooterText = text;
    }
    public void setBookletFooterImageEnabled(boolean flag)
    {
        this.bookletDefFooterImageEnabled = flag;
    }
    public void setBookletFooterImageHeightMm(double height)
    {
        this.bookletDefFooterImageHeightMm = height;
    }
    public void setBookletFooterImagePathname(String pathname)
    {
        this.bookletDefFooterImagePathname = pathname;
    }

    public int getAutoLogoffTimeoutSecs()
    {
        return autoLogoffTimeoutSecs;
    }

    public void setAutoLogoffTimeoutSecs(int secs)
    {
        this.autoLogoffTimeoutSecs = secs;
    }

    public boolean isOverlayVisibleFlag()
    {
        return overlayVisibleFlag;
    }

    public void setOverlayVisibleFlag(boolean v)
    {
        this.overlayVisibleFlag = v;
    }

    // element types: 0 = label string, 1000 = DICOM tag value, other codes are computed values
    public static HangingProtocolFrame createGenericOverlay()
    {
        // Builds a new frame on every call, so the modality factories can change the one they get
        // without affecting any other frame.
        HangingProtocolFrame gen = new HangingProtocolFrame("Generic overlay", "");

        // Each OverlayTextLines is one line built from its elements in order. Tag elements give
        // the tag as group,element hex text, for example 0010,0010, and computed elements pass
        // null as their text.
        OverlayTextLines patNameLine = new OverlayTextLines("Patient's Name line");
        patNameLine.addElement(new OverlayTextElement(1000, "0010,0010"));
        gen.setTopLeftLines(patNameLine);

        OverlayTextLines patIDLine = new OverlayTextLines("Patient ID line");
        // Labels come from the message catalogue with a trailing space appended, so each label and
        // the value that follows are separated by one space.
        patIDLine.addElement(new OverlayTextElement(0,
                Messages.getPrimaryLogger().getText("textOverlay.patientIDLabel") + " "));
        patIDLine.addElement(new OverlayTextElement(1000, "0010,0020"));
        gen.setTopLeftLines(patIDLine);

        OverlayTextLines patBirthdateLine = new OverlayTextLines("Patient Birthdate line");
        patBirthdateLine.addElement(new OverlayTextElement(0,
                Messages.getPrimaryLogger().getText("textOverlay.patientBirthDateLabel") + " "));
        patBirthdateLine.addElement(new OverlayTextElement(1000, "0010,0030"));
        // Literal brackets wrap the computed element after the birth date, giving text of the form
        // label date (value).
        patBirthdateLine.addElement(new OverlayTextElement(0, " ("));
        patBirthdateLine.addElement(new OverlayTextElement(1205, null));
        patBirthdateLine.addElement(new OverlayTextElement(0, ")"));
        gen.setTopLeftLines(patBirthdateLine);

        OverlayTextLines patSexLine = new OverlayTextLines("Patient's Sex line");
        patSexLine.addElement(new OverlayTextElement(0,
                Messages.getPrimaryLogger().getText("textOverlay.patientSexLabel") + " "));
        patSexLine.addElement(new OverlayTextElement(1000, "0010,0040"));
        gen.setTopLeftLines(patSexLine);

        OverlayTextLines patCommentsLine = new OverlayTextLines("Patient Comments line");
        patCommentsLine.setMultiLine(true);
        patCommentsLine.addElement(new OverlayTextElement(1000, "0010,4000"));
        gen.setTopLeftLines(patCommentsLine);

        OverlayTextLines instNumLine = new OverlayTextLines("Image # in series line");
        instNumLine.addElement(new OverlayTextElement(1203, null));
        gen.setTopLeftLines(instNumLine);

        OverlayTextLines zoomLine = new OverlayTextLines("Zoom factor line");
        zoomLine.addElement(new OverlayTextElement(0, "Zoom: "));
        zoomLine.addElement(new OverlayTextElement(2000, null));
        gen.setTopLeftLines(zoomLine);

        OverlayTextLines cineLine = new OverlayTextLines("Cine playback FPS line");
        cineLine.addElement(new OverlayTextElement(3000, null));
        gen.setTopLeftLines(cineLine);

        OverlayTextLines instNameLine = new OverlayTextLines("Institution Name line");
        instNameLine.addElement(new OverlayTextElement(1000, "0008,0080"));
        gen.setTopRightLines(instNameLine);

        OverlayTextLines accNumLine = new OverlayTextLines("Accession Number line");
        accNumLine.addElement(new OverlayTextElement(0,
                Messages.getPrimaryLogger().getText("textOverlay.accNumLabel") + " "));
        accNumLine.addElement(new OverlayTextElement(1000, "0008,0050"));
        gen.setTopRightLines(accNumLine);

        OverlayTextLines modLine = new OverlayTextLines("Modality line");
        modLine.addElement(new OverlayTextElement(0,
                Messages.getPrimaryLogger().getText("textOverlay.modalityLabel") + " "));
        modLine.addElement(new OverlayTextElement(1000, "0008,0060"));
        gen.setTopRightLines(modLine);

        OverlayTextLines smartDateLine = new OverlayTextLines("Image smart date line");
        smartDateLine.addElement(new OverlayTextElement(1200, null));
        gen.setTopRightLines(smartDateLine);

        OverlayTextLines smartTimeLine = new OverlayTextLines("Image smart time line");
        smartTimeLine.addElement(new OverlayTextElement(1201, null));
        gen.setTopRightLines(smartTimeLine);

        OverlayTextLines refPhysLine = new OverlayTextLines("Referring Physician's Name line");
        refPhysLine.addElement(new OverlayTextElement(0,
                Messages.getPrimaryLogger().getText("textOverlay.refPhysicianNameLabel") + " "));
        refPhysLine.addElement(new OverlayTextElement(1000, "0008,0090"));
        gen.setBottomLeftLines(refPhysLine);

        OverlayTextLines studyDescrLine = new OverlayTextLines("Study Description line");
        studyDescrLine.addElement(new OverlayTextElement(0,
                Messages.getPrimaryLogger().getText("textOverlay.studyDescriptionLabel") + " "));
        studyDescrLine.addElement(new OverlayTextElement(1000, "0008,1030"));
        gen.setBottomLeftLines(studyDescrLine);

        OverlayTextLines studyCommentsLine = new OverlayTextLines("Study Comments line");
        studyCommentsLine.addElement(new OverlayTextElement(1000, "0032,4000"));
        gen.setBottomLeftLines(studyCommentsLine);

        OverlayTextLines seriesDescrLine = new OverlayTextLines("Series Description line");
        // The label ends in an opening bracket and hash, then the series number tag, a closing
        // bracket and space, then the series description tag. Series number 3 therefore reads
        // label [# 3] description.
        seriesDescrLine.addElement(new OverlayTextElement(0,
                Messages.getPrimaryLogger().getText("textOverlay.seriesDescriptionLabel") + " [# "));
        seriesDescrLine.addElement(new OverlayTextElement(1000, "0020,0011"));
        seriesDescrLine.addElement(new OverlayTextElement(0, "] "));
        seriesDescrLine.addElement(new OverlayTextElement(1000, "0008,103E"));
        gen.setBottomLeftLines(seriesDescrLine);

        OverlayTextLines wwwlLine = new OverlayTextLines("WW / WL line");
        wwwlLine.addElement(new OverlayTextElement(1204, null));
        gen.setBottomLeftLines(wwwlLine);

        OverlayTextLines contrAgentLine = new OverlayTextLines("Contrast / bolus agent line");
        contrAgentLine.addElement(new OverlayTextElement(0,
                Messages.getPrimaryLogger().getText("textOverlay.contrastAgentLabel") + " "));
        contrAgentLine.addElement(new OverlayTextElement(1307, null));
        gen.setBottomRightLines(contrAgentLine);

        // Warning lines go into the bottom-right corner after the contrast line. The modality
        // factories clear that corner and add them again after their own lines.
        addSizeWarningLines(gen.getBottomRightLines());

        return gen;
    }

    /**
     * Starts from the generic frame, keeping its top corners and bottom-left corner, and refills
     * the bottom-right corner with lines named for acquisition details, laterality or view, and
     * CAD indication, followed by the warnings.
     */
    public static HangingProtocolFrame createMgOverlay()
    {
        HangingProtocolFrame mg = createGenericOverlay();

        mg.setDescription("MG overlay");
        mg.setModality("MG");
        // Match type 2 is passed to the frame without explanation; all four modality factories use
        // that same value.
        mg.setModalityMatchType(2);

        // Clearing removes the generic contrast agent line and the warning lines before the
        // modality's own lines are added.
        mg.getBottomRightLines().clearLines();

        OverlayTextLines acq1Line = new OverlayTextLines("Acquisition details line 1");
        acq1Line.addElement(new OverlayTextElement(1300, null));
        acq1Line.addElement(new OverlayTextElement(0, ", "));
        acq1Line.addElement(new OverlayTextElement(1302, null));
        acq1Line.addElement(new OverlayTextElement(0, ", "));
        acq1Line.addElement(new OverlayTextElement(1303, null));
        mg.setBottomRightLines(acq1Line);

        OverlayTextLines acq2Line = new OverlayTextLines("Acquisition details line 2");
        acq2Line.addElement(new OverlayTextElement(1500, null));
        acq2Line.addElement(new OverlayTextElement(0, ", "));
        acq2Line.addElement(new OverlayTextElement(1501, null));
        acq2Line.addElement(new OverlayTextElement(0, ", "));
        acq2Line.addElement(new OverlayTextElement(1502, null));
        mg.setBottomRightLines(acq2Line);

        OverlayTextLines lateralLine = new OverlayTextLines("Laterality / view position line");
        lateralLine.addElement(new OverlayTextElement(1202, null));
        mg.setBottomRightLines(lateralLine);

        OverlayTextLines refCadLine = new OverlayTextLines("Ref by CAD SR indication line");
        refCadLine.addElement(new OverlayTextElement(1503, null));
        mg.setBottomRightLines(refCadLine);

        addSizeWarningLines(mg.getBottomRightLines());

        return mg;
    }

    /**
     * Derives the CT frame from the generic one and replaces the bottom-right corner with contrast
     * agent, acquisition, DFOV, slice thickness, slice location and image position lines, as
     * named, then the warnings.
     */
    public static HangingProtocolFrame createCtOverlay()
    {
        HangingProtocolFrame ct = createGenericOverlay();

        ct.setDescription("CT overlay");
        ct.setModality("CT");
        ct.setModalityMatchType(2);

        // The contrast agent line is cleared with the rest and rebuilt below, so it comes before
        // the acquisition lines in this corner.
        ct.getBottomRightLines().clearLines();

        OverlayTextLines contrAgentLine = new OverlayTextLines("Contrast / bolus agent line");
        contrAgentLine.addElement(new OverlayTextElement(0,
                Messages.getPrimaryLogger().getText("textOverlay.contrastAgentLabel") + " "));
        contrAgentLine.addElement(new OverlayTextElement(1307, null));
        ct.setBottomRightLines(contrAgentLine);

        OverlayTextLines acqLine = new OverlayTextLines("Acquisition details line");
        acqLine.addElement(new OverlayTextElement(1300, null));
        acqLine.addElement(new OverlayTextElement(0, ", "));
        acqLine.addElement(new OverlayTextElement(1301, null));
        acqLine.addElement(new OverlayTextElement(0, ", "));
        acqLine.addElement(new OverlayTextElement(1302, null));
        ct.setBottomRightLines(acqLine);

        OverlayTextLines dfovLine = new OverlayTextLines("DFOV line");
        dfovLine.addElement(new OverlayTextElement(0,
                Messages.getPrimaryLogger().getText("textOverlay.dFOVLabel") + " "));
        dfovLine.addElement(new OverlayTextElement(2001, null));
        ct.setBottomRightLines(dfovLine);

        OverlayTextLines sliceThicknessLine = new OverlayTextLines("Slice thickness line");
        sliceThicknessLine.addElement(new OverlayTextElement(0,
                Messages.getPrimaryLogger().getText("textOverlay.sliceThicknessLabel") + " "));
        sliceThicknessLine.addElement(new OverlayTextElement(1305, null));
        ct.setBottomRightLines(sliceThicknessLine);

        OverlayTextLines sliceLocationLine = new OverlayTextLines("Slice location line");
        sliceLocationLine.addElement(new OverlayTextElement(0,
                Messages.getPrimaryLogger().getText("textOverlay.sliceLocationLabel") + " "));
        sliceLocationLine.addElement(new OverlayTextElement(1304, null));
        ct.setBottomRightLines(sliceLocationLine);

        OverlayTextLines imagePositionLine = new OverlayTextLines("Image position line");
        imagePositionLine.addElement(new OverlayTextElement(1306, null));
        ct.setBottomRightLines(imagePositionLine);

        addSizeWarningLines(ct.getBottomRightLines());

        return ct;
    }

    /**
     * Derives the US frame from the generic one, with a single stage or view line in the
     * bottom-right corner before the warnings.
     */
    public static HangingProtocolFrame createUsOverlay()
    {
        HangingProtocolFrame us = createGenericOverlay();

        us.setDescription("US overlay");
        us.setModality("US");
        us.setModalityMatchType(2);

        us.getBottomRightLines().clearLines();

        OverlayTextLines stageLine = new OverlayTextLines("Stage / view line");
        stageLine.addElement(new OverlayTextElement(1600, null));
        us.setBottomRightLines(stageLine);

        addSizeWarningLines(us.getBottomRightLines());

        return us;
    }

    /**
     * Derives the MR frame from the generic one, with TE/TR, NEX/matrix, DFOV, slice thickness,
     * slice location and image position lines, as named, before the warnings.
     */
    public static HangingProtocolFrame createMrOverlay()
    {
        HangingProtocolFrame mr = createGenericOverlay();

        mr.setDescription("MR overlay");
        mr.setModality("MR");
        mr.setModalityMatchType(2);

        mr.getBottomRightLines().clearLines();

        OverlayTextLines teTrLine = new OverlayTextLines("TE / TR line");
        teTrLine.addElement(new OverlayTextElement(0,
                Messages.getPrimaryLogger().getText("textOverlay.echoTimeLabel") + " "));
        teTrLine.addElement(new OverlayTextElement(1400, null));
        teTrLine.addElement(new OverlayTextElement(0,
                ", " + Messages.getPrimaryLogger().getText("textOverlay.repetitionTimeLabel") + " "));
        teTrLine.addElement(new OverlayTextElement(1401, null));
        mr.setBottomRightLines(teTrLine);

        OverlayTextLines nexLine = new OverlayTextLines("NEX / Matrix line");
        nexLine.addElement(new OverlayTextElement(0, "NEX: "));
        nexLine.addElement(new OverlayTextElement(1402, null));
        nexLine.addElement(new OverlayTextElement(0, ", Matrix: "));
        nexLine.addElement(new OverlayTextElement(1403, null));
        mr.setBottomRightLines(nexLine);

        OverlayTextLines dfovLine = new OverlayTextLines("DFOV line");
        dfovLine.addElement(new OverlayTextElement(0,
                Messages.getPrimaryLogger().getText("textOverlay.dFOVLabel") + " "));
        dfovLine.addElement(new OverlayTextElement(2001, null));
        mr.setBottomRightLines(dfovLine);

        OverlayTextLines sliceThicknessLine = new OverlayTextLines("Slice thickness line");
        sliceThicknessLine.addElement(new OverlayTextElement(0,
                Messages.getPrimaryLogger().getText("textOverlay.sliceThicknessLabel") + " "));
        sliceThicknessLine.addElement(new OverlayTextElement(1305, null));
        mr.setBottomRightLines(sliceThicknessLine);

        OverlayTextLines sliceLocationLine = new OverlayTextLines("Slice location line");
        sliceLocationLine.addElement(new OverlayTextElement(0,
                Messages.getPrimaryLogger().getText("textOverlay.sliceLocationLabel") + " "));
        sliceLocationLine.addElement(new OverlayTextElement(1304, null));
        mr.setBottomRightLines(sliceLocationLine);

        OverlayTextLines imagePositionLine = new OverlayTextLines("Image position line");
        imagePositionLine.addElement(new OverlayTextElement(1306, null));
        mr.setBottomRightLines(imagePositionLine);

        addSizeWarningLines(mr.getBottomRightLines());

        return mr;
    }

    /**
     * Appends four lines with setHidable(false), in the order named size, distortion, modified and
     * lossy. The modified line joins two computed elements with a literal space.
     */
    private static void addSizeWarningLines(OverlayText ot)
    {
        OverlayTextLines sizeWarningLine = new OverlayTextLines("Size warnings line");
        sizeWarningLine.setHidable(false);
        sizeWarningLine.addElement(new OverlayTextElement(1100, null));
        ot.addLine(sizeWarningLine);

        OverlayTextLines sizeWarning2Line = new OverlayTextLines("Image distortion warning line");
        sizeWarning2Line.setHidable(false);
        sizeWarning2Line.addElement(new OverlayTextElement(1104, null));
        ot.addLine(sizeWarning2Line);

        OverlayTextLines modifWarningLine = new OverlayTextLines("Enhanced / modified warning line");
        modifWarningLine.setHidable(false);
        modifWarningLine.addElement(new OverlayTextElement(1101, null));
        modifWarningLine.addElement(new OverlayTextElement(0, " "));
        modifWarningLine.addElement(new OverlayTextElement(1102, null));
        ot.addLine(modifWarningLine);

        OverlayTextLines lossyWarningLine = new OverlayTextLines("Lossy warning line");
        lossyWarningLine.setHidable(false);
        lossyWarningLine.addElement(new OverlayTextElement(1103, null));
        ot.addLine(lossyWarningLine);
    }

    /**
     * Takes a snapshot of the live listeners under the list lock, pruning cleared weak references
     * along the way. It returns null rather than an empty list when none are alive, which every
     * fire loop tests for.
     */
    protected ArrayList<SettingsChangeListener> getImageDisplayListeners()
    {
        ArrayList<SettingsChangeListener> lst = null;
        synchronized (imageDisplayListeners)
        {
            if (! imageDisplayListeners.isEmpty())
            {
                Iterator<WeakReference<SettingsChangeListener>> it = imageDisplayListeners.iterator();
                while (it.hasNext())
                {
                    SettingsChangeListener l = it.next().get();
                    if (l != null)
                    {
                        if (lst == null)
                            lst = new ArrayList<SettingsChangeListener>();
                        lst.add(l);
                    }
                    else
                        it.remove();
                }
            }
        }
        return lst;
    }

    /**
     * Listeners are held weakly, so one that nothing else references can be collected and then
     * silently stop receiving events; callers must keep their own strong reference. This one list
     * serves every fire method.
     */
    private final ArrayList<WeakReference<SettingsChangeListener>> imageDisplayListeners =
            new ArrayList<WeakReference<SettingsChangeListener>>();

    /**
     * Adds without checking for duplicates, so a listener registered twice receives each event
     * twice.
     */
    public void addImageDisplayListener(SettingsChangeListener listener)
    {
        synchronized (imageDisplayListeners)
        {
            imageDisplayListeners.add(new WeakReference<SettingsChangeListener>(listener));
        }
    }

    /**
     * Removes the first live entry equal to the listener and then stops. Dead entries met before
     * it are pruned. A listener added twice needs two calls.
     */
    public void removeImageDisplayListener(SettingsChangeListener listener)
    {
        synchronized (imageDisplayListeners)
        {
            if (! imageDisplayListeners.isEmpty())
            {
                Iterator<WeakReference<SettingsChangeListener>> it = imageDisplayListeners.iterator();
                while (it.hasNext())
                {
                    SettingsChangeListener l = it.next().get();
                    if (l != null)
                    {
                        if (l.equals(listener))
                        {
                            it.remove();
                            break;
                        }
                    }
                    else
                        it.remove();
                }
            }
        }
    }

    /**
     * Notifies from the snapshot, outside the lock, so a callback may add or remove listeners
     * without disturbing this loop. A listener removed during the loop still gets this event if it
     * comes later in the snapshot.
     */
    public void fireImageDisplayChanged()
    {
        ArrayList<SettingsChangeListener> lst = getImageDisplayListeners();
        for (int i = 0; lst != null && i < lst.size(); i++)
            lst.get(i).imageDisplaySettingsChanged();
    }
    /**
     * Same snapshot-and-notify pattern, calling refLinesSettingsChanged on each live listener.
     */
    public void fireRefLinesChanged()
    {
        ArrayList<SettingsChangeListener> lst = getImageDisplayListeners();
        for (int i = 0; lst != null && i < lst.size(); i++)
            lst.get(i).refLinesSettingsChanged();
    }
    /**
     * Same pattern, calling measSettingsChanged.
     */
    public void fireMeasSettingsChanged()
    {
        ArrayList<SettingsChangeListener> lst = getImageDisplayListeners();
        for (int i = 0; lst != null && i < lst.size(); i++)
            lst.get(i).measSettingsChanged();
    }
    /**
     * Same pattern, calling annotSettingsChanged.
     */
    public void fireAnnotSettingsChanged()
    {
        ArrayList<SettingsChangeListener> lst = getImageDisplayListeners();
        for (int i = 0; lst != null && i < lst.size(); i++)
            lst.get(i).annotSettingsChanged();
    }
    /**
     * Same pattern, calling toggleKeyImageActionChanged.
     */
    public void fireToggleKeyImageChanged()
    {
        ArrayList<SettingsChangeListener> lst = getImageDisplayListeners();
        for (int i = 0; lst != null && i < lst.size(); i++)
            lst.get(i).toggleKeyImageActionChanged();
    }
    /**
     * Same pattern, calling resetActionChanged.
     */
    public void fireResetActionChanged()
    {
        ArrayList<SettingsChangeListener> lst = getImageDisplayListeners();
        for (int i = 0; lst != null && i < lst.size(); i++)
            lst.get(i).resetActionChanged();
    }
}
