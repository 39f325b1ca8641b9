package app.viewer;

import com.teamdev.jxbrowser.engine.RenderingMode;

import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.frames.CreateEditSRDialog;
import it.drarivo.imageviewer.frames.SRReportDialog;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ClientSettings {
	public static final byte[] xorKeyA = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static final byte[] xorKeyB = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Shared instance; stays null until the first getInstance call or after resetInstance.
	 */
	private static ClientSettings instance = null;
	
	/**
	 * The next getInstance call then builds a fresh object, which rereads the burner properties
	 * file and starts every other field at its declared default until a load runs.
	 */
	public static void resetInstance() {
		instance = null;
	}

	/**
	 * Synchronized so that two threads racing on the first call cannot create two instances.
	 */
	public static synchronized ClientSettings getInstance() {
		if (instance == null) {
			instance = new ClientSettings();
		}
		return instance;
	}

	// Data:

	private AccountInfo senderAccount = new AccountInfo();

	/**
	 * Read from and written to the LocalStoragePrefs section; its session path is also pushed out
	 * by applyLocalStorage.
	 */
	private ClientSession localStoragePrefs = new ClientSession();
	
	/**
	 * Read and written only when DemoLicense.hasFeature(16) is true; otherwise it keeps whatever
	 * the constructor gave it.
	 */
	private HangingProtocolTableModel hangingProtocols = null;

	private String defaultLocalLoadPath = "";
	private String dcmExportPathname = "";
	private String jpgExportPathname = "";
	private String j2kExportPathname = "";
	private String pngExportPathname = "";
	private String aviExportPathname = "";
	private String localBurningDeviceId = "";
	/**
	 * Set only by loadBurnerProperties; 0.0 means no properties file was found or reading it
	 * failed.
	 */
	private double clientBurnCompVersion = 0.0;
	private String cdViewerFolderPath = "";
	private String burnersAppPathname = "";
	private String burnFolderAppPathname = "";
	/**
	 * Ordered arguments taken from consecutively numbered burnFolderAppArg keys; empty when none
	 * are set.
	 */
	private String[] burnFolderAppArgs = new String[0];
	/**
	 * When true, saving writes the stored panel and layout data instead of capturing it from the
	 * live screens and find frame.
	 */
	private boolean viewerSyncSuspended = false;
	/**
	 * One entry per main viewer screen, matched to a screen by panel id; saveDisplaySettings adds
	 * missing entries and removeClosedPanels drops entries whose screen is gone.
	 */
	private ArrayList<PanelData> viewerScreenPanels = new ArrayList<PanelData>();
	private ArrayList<DeviceIndex> imagingWindowConfigs = new ArrayList<>();
	/**
	 * A negative value such as the default -1 is never remapped on load and is returned unchanged
	 * by getFindWinDevIndex.
	 */
	private int findWinDevIndex = -1;
	private int repWinsDevIndex = -1;
	private int guiFontSize = 1;
	private int guiIconsSize = 1;
	private boolean tooltipsEnabled = true;
	private int thumbnailsSize = 100;
	private boolean mpr3dViewEnabled = true;
	private int component3DType = 0;
	private int mprDisplayMode = 0;
	/**
	 * Stored as the enum constant's name string so it can be written as XML text and read back
	 * unchanged.
	 */
	private String jxBrowserRendMode = RenderingMode.OFF_SCREEN.name();

	/**
	 * The Dimension fields stay null until their getter first runs; the getter then fills them
	 * from presets chosen by the current font-size index.
	 */
	private Dimension loadUrlDlgSize = null;
	private Dimension loadUrlFrameSize = null;
	private Dimension patientsStudiesDlgSize = null;
	private String patientsStudiesFindTablePrefsDescr = "";
	private String patientsStudiesWLTablePrefsDescr = "";
	private PatientsStudiesLayout patientsStudiesPanelData = null;

	private Dimension createEditSRDlgSize = null;
	private Dimension viewSRDlgSize = null;
	
	private PermissionSet webBrowserSettings = null;
	
	/**
	 * Burner properties are read here, once per instance, because the XML load path never touches
	 * them.
	 */
	public ClientSettings() {
		hangingProtocols = new HangingProtocolTableModel();
		webBrowserSettings = new PermissionSet();
		loadBurnerProperties();
	}
	
	/**
	 * Copies the local storage session path into the given identity as its custom property.
	 */
	public void applyLocalStorage(ImplementationIdentity implId) {
		implId.setCustomProperty(getLocalStoragePrefs().getSessionPath());
	}
	
	public AccountInfo getSenderAccount() {
		return senderAccount;
	}

	// Load and save methods:

	public void loadFromDocument(Document document) {
		// The document must hold exactly one ClientData element; with zero or several, the method
		// returns and every setting keeps its current value.
		NodeList nodeList = document.getElementsByTagName("ClientData");
		if (nodeList.getLength() != 1) {
			return;
		}

		Node clientDataNode = nodeList.item(0);
		if (clientDataNode != null) {
			loadFromNode(clientDataNode);
		}
	}

	public void loadFromNode(Node clientDataNode) {
		Node parentNode, clientDataItemsNode;
		
		// findChild may return null here; each load helper checks for a null node itself, so a
		// missing section just leaves those fields unchanged.
		clientDataItemsNode = XmlUtils.findChild(clientDataNode, "EspData");
		loadSenderAccount(clientDataItemsNode);

		parentNode = XmlUtils.findChild(clientDataNode, "LocalStoragePrefs");
		if (parentNode != null) {
			localStoragePrefs.readXml(parentNode);
		}
		
		if (DemoLicense.hasFeature(16)) {
			parentNode = XmlUtils.findChild(clientDataNode, "HangingProtocols");
			if (parentNode != null) {
				hangingProtocols.readXml(parentNode);
			}
		}

		clientDataItemsNode = XmlUtils.findChild(clientDataNode, "LoadSettings");
		loadLocalLoadPath(clientDataItemsNode);

		clientDataItemsNode = XmlUtils.findChild(clientDataNode, "ExportSettings");
		loadExportPaths(clientDataItemsNode);

		clientDataItemsNode = XmlUtils.findChild(clientDataNode, "DisplaySettings");
		loadDisplaySettings(clientDataItemsNode);

		clientDataItemsNode = XmlUtils.findChild(clientDataNode, "FindWorklistSettings");
		loadFindWorklistSettings(clientDataItemsNode);

		clientDataItemsNode = XmlUtils.findChild(clientDataNode, "ReportingSettings");
		loadReportingSettings(clientDataItemsNode);

		parentNode = XmlUtils.findChild(clientDataNode, "WebBrowserSettings");
		if (parentNode != null) {
			webBrowserSettings.readXml(parentNode);
		}
	}

	public Document toDocument() {
		Document document = XmlUtils.newDocument();

		Element clientDataNode = document.createElement("ClientData");
		// FormatVersion is written but not checked by loadFromNode.
		clientDataNode.setAttribute("FormatVersion", "1.0");
		document.appendChild(clientDataNode);

		// Section elements are created with null text and then filled by the matching save helper;
		// the sections are written in the same order loadFromNode reads them.
		Element clientDataItemsNode = XmlUtils.appendTextElement(document, clientDataNode, "EspData", (String) null);
		saveSenderAccount(document, clientDataItemsNode);

		Element node = XmlUtils.appendTextElement(document, clientDataNode, "LocalStoragePrefs", (String) null);
		localStoragePrefs.writeXml(document, node);
		
		if (DemoLicense.hasFeature(16)) {
			node = XmlUtils.appendTextElement(document, clientDataNode, "HangingProtocols", (String) null);
			hangingProtocols.writeXml(document, node);
		}

		clientDataItemsNode = XmlUtils.appendTextElement(document, clientDataNode, "LoadSettings", (String) null);
		saveLocalLoadPath(document, clientDataItemsNode);

		clientDataItemsNode = XmlUtils.appendTextElement(document, clientDataNode, "ExportSettings", (String) null);
		saveExportPaths(document, clientDataItemsNode);

		clientDataItemsNode = XmlUtils.appendTextElement(document, clientDataNode, "DisplaySettings", (String) null);
		saveDisplaySettings(document, clientDataItemsNode);

		clientDataItemsNode = XmlUtils.appendTextElement(document, clientDataNode, "FindWorklistSettings", (String) null);
		saveFindWorklistSettings(document, clientDataItemsNode);

		clientDataItemsNode = XmlUtils.appendTextElement(document, clientDataNode, "ReportingSettings", (String) null);
		saveReportingSettings(document, clientDataItemsNode);

		node = XmlUtils.appendTextElement(document, clientDataNode, "WebBrowserSettings", (String) null);
		webBrowserSettings.writeXml(document, node);
		
		return document;
	}

	/**
	 * Synchronized with save so that a read and a write of the file cannot interleave on the same
	 * instance. A missing file is not an error: the method returns without changes.
	 */
	public synchronized void load(File file) throws FileNotFoundException, SAXException, IOException {
		if (file.exists()) {
			InputStream is = null;

			try {
				is = new FileInputStream(file);
				DocumentBuilder documentBuilder = XmlUtils.createDocumentBuilder();
				Document document = documentBuilder.parse(is);
				loadFromDocument(document);
			}
			finally {
				// Closing in finally releases the file handle even when parsing throws
				// SAXException.
				if (is != null) {
					is.close();
					is = null;
				}
			}
		}
	}

	public synchronized void save(File file) throws FileNotFoundException, TransformerConfigurationException,
			TransformerException, IOException {
		// The document is built before the output stream is opened, because opening a
		// FileOutputStream truncates the file; a failure while gathering state then leaves the old
		// file intact.
		Document document = toDocument();

		FileOutputStream os = null;
		try {
			os = new FileOutputStream(file);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			// The indent amount is set under both the xslt and xalan property names so that a
			// transformer recognizing either one indents by two spaces.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
			DOMSource source = new DOMSource(document);
			StreamResult result = new StreamResult(os);
			transformer.transform(source, result);
		}
		finally {
			if (os != null) {
				os.close();
				os = null;
			}
		}
	}

	public void loadDefault() throws FileNotFoundException, SAXException, IOException {
		// Passing false avoids creating an empty per-user file just to read it; if that file is
		// absent, the shared default file is tried, and load ignores it when it is absent too.
		File settingsFile = getSettingsFile(false);
		if (!settingsFile.exists()) {
			settingsFile = getDefaultSettingsFile();
		}

		load(settingsFile);
	}

	public void saveDefault() throws FileNotFoundException, TransformerConfigurationException, TransformerException,
			IOException {
		// Passing true creates the directory and an empty file first, so the FileOutputStream in
		// save always has a parent directory to write into.
		File settingsFile = getSettingsFile(true);
		save(settingsFile);
	}
	
	private static File getSettingsFile(boolean ensureExisting){
		String pathname;
		// The file name is keyed by the encoded session user name, so each user on the machine
		// gets a separate settings file in the same shared folder.
		String settingsFileName = UrlUtil.urlEncode(AppState.getInstance().getSessionId().getUsername()) 
				+ "_" + "ClientData.xml";
		// On Windows the folder sits under the all-users profile, on macOS under /Users/Shared,
		// and elsewhere under the current user's home.
		if (Platform.isWindows()) {
			pathname = System.getenv("AllUsersProfile") + "/.RemotEye/" + settingsFileName;
		}
		else if (Platform.isMac()) {
			pathname = "/Users/Shared/.RemotEye/" + settingsFileName;
		}
		else {
			pathname = System.getProperty("user.home") + "/.RemotEye/" + settingsFileName;
		}
		File settingsFile = new File(pathname);
		
		if (ensureExisting) {
			File settingsDir = settingsFile.getParentFile();
			// The directory and the new file are given full access, apparently so that other users
			// of the shared folder can later write them.
			if (settingsDir != null && !settingsDir.exists()) {
				settingsDir.mkdirs();
				FileUtils.setFullAccess (settingsDir);
			}
			if (!settingsFile.exists()) {
				try {
					if (settingsFile.createNewFile()) {
						FileUtils.setFullAccess(settingsFile);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return settingsFile;
	}

	private static File getDefaultSettingsFile() {
		String pathname;
		// Same folder rules as getSettingsFile, but one fixed, user-independent name; this file is
		// only ever read, never created here.
		String settingsFileName = "REV" + "DEFAULT_" + "ClientData.xml";
		if (Platform.isWindows()) {
			pathname = System.getenv("AllUsersProfile") + "/.RemotEye/" + settingsFileName;
		}
		else if (Platform.isMac()) {
			pathname = "/Users/Shared/.RemotEye/" + settingsFileName;
		}
		else {
			pathname = System.getProperty("user.home") + "/.RemotEye/" + settingsFileName;
		}
		return new File(pathname);
	}

	public void loadSenderAccount(Node parentNode) {
		if (parentNode != null) {
			Node propsNode = XmlUtils.findChild(parentNode, "SenderUserAccount");
			if (propsNode != null) {
				// Rebuilds the account if it was set to null, so readXml always has a target.
				if (senderAccount == null) {
					senderAccount = new AccountInfo();
				}
				senderAccount.readXml(propsNode, true);
			}
		}
	}

	public void loadLocalLoadPath(Node parentNode) {
		if (parentNode != null) {
			// getChildText is given the current value as its fallback, which keeps the old path
			// when the element is absent.
			defaultLocalLoadPath = XmlUtils.getChildText(parentNode, "DefaultLocalLoadPath", defaultLocalLoadPath);
		}
	}

	public void loadExportPaths(Node parentNode) {
		if (parentNode != null) {
			// Each pathname falls back to its current value, so a file written without one of
			// these elements leaves that path untouched.
			dcmExportPathname = XmlUtils.getChildText(parentNode, "DcmExportPathname", dcmExportPathname);
			jpgExportPathname = XmlUtils.getChildText(parentNode, "JpgExportPathname", jpgExportPathname);
			j2kExportPathname = XmlUtils.getChildText(parentNode, "J2KExportPathname", j2kExportPathname);
			pngExportPathname = XmlUtils.getChildText(parentNode, "PngExportPathname", pngExportPathname);
			aviExportPathname = XmlUtils.getChildText(parentNode, "AviExportPathname", aviExportPathname);
			localBurningDeviceId = XmlUtils.getChildText(parentNode, "LocalBurningDeviceID", localBurningDeviceId);
		}
	}

	public void loadDisplaySettings(Node parentNode) {
		// Cleared even when parentNode is null, so loading a file without DisplaySettings forgets
		// all stored screen panels.
		viewerScreenPanels.clear();
		if (parentNode != null) {
			Node viewerPanelsDataNode = XmlUtils.findChild(parentNode, "ViewerScreenPanelsData");
			if (viewerPanelsDataNode != null) {
				NodeList childNodeList = viewerPanelsDataNode.getChildNodes();
				for (int i = 0; i < childNodeList.getLength(); i++) {
					Node childNode = childNodeList.item(i);
					// Check the type of node:
					String nodeName = childNode.getNodeName();
					// Only elements named ViewerScreenPanelData are read; whitespace text nodes
					// and other children are skipped by the name check.
					if (nodeName.equals("ViewerScreenPanelData")) {
						PanelData itemData = new PanelData();
						itemData.readXml((Element) childNode);
						viewerScreenPanels.add(itemData);
					}
				}
			}
			
			if (DemoLicense.hasFeature(32)) {
				// The fallback text "0" comes from joinIntList, but the parsed indexes are only
				// applied when a MainWinDevIndexes element exists.
				String mainIdxText = joinIntList(new int[] {0});
				mainIdxText = XmlUtils.getChildText(parentNode, "MainWinDevIndexes", mainIdxText);
				int[] mainWinDevIndexes = parseIntList(mainIdxText);
				Node mainIdxNode = XmlUtils.findChild(parentNode, "MainWinDevIndexes");
				if (mainIdxNode != null) {
					boolean screenIndexesSortedByX = XmlUtils.getAttributeBoolean(mainIdxNode, "SortedByX", false);
					// Indexes written without SortedByX="true" are passed through
					// getValidScreenIndex; negative entries are left alone. saveDisplaySettings
					// always writes the attribute as true, so files it produced skip this
					// remapping.
					if (!screenIndexesSortedByX) {
						for (int i = 0; i < mainWinDevIndexes.length; i++) {
							if (mainWinDevIndexes[i] >= 0) {
								mainWinDevIndexes[i] = SwingUtils.getValidScreenIndex(mainWinDevIndexes[i]);
							}
						}
					}
					
					// Each main window index becomes one DeviceIndex. saveDisplaySettings never
					// writes MainWinDevIndexes, so this branch only applies to files that contain
					// it from elsewhere.
					imagingWindowConfigs.clear();
					for (int mainWinDevIndex : mainWinDevIndexes) {
						DeviceIndex config = new DeviceIndex(mainWinDevIndex);
						imagingWindowConfigs.add(config);
					}
				}
				
				Node imgWinConfNode = XmlUtils.findChild(parentNode, "ImagingWindowConfigs");
				if (imgWinConfNode != null) {
					// Clears again, so when both elements exist the ImagingWindowConfigs entries
					// replace whatever MainWinDevIndexes produced.
					imagingWindowConfigs.clear();
					
					NodeList childNodeList = imgWinConfNode.getChildNodes();
					for (int i = 0; i < childNodeList.getLength(); i++) {
						Node childNode = childNodeList.item(i);
						// Check the type of node:
						String nodeName = childNode.getNodeName();
						if (nodeName.equals("ImagingWindowConfig")) {
							// The 0 passed here is only a starting value; readFrom fills the
							// config from the element's own data.
							DeviceIndex config = new DeviceIndex(0);
							config.readFrom((Element) childNode);
							imagingWindowConfigs.add(config);
						}
					}
				}

				findWinDevIndex = XmlUtils.getChildInt(parentNode, "FindWinDevIndex", findWinDevIndex);
				// The remapping below runs only for a non-negative index; -1 stays -1.
				if (findWinDevIndex >= 0) {
					Node findWinDevIdxNode = XmlUtils.findChild(parentNode, "FindWinDevIndex");
					if (findWinDevIdxNode != null) {
						boolean screenIndexesSortedByX = XmlUtils.getAttributeBoolean(findWinDevIdxNode, "SortedByX", false);
						if (!screenIndexesSortedByX) {
							findWinDevIndex = SwingUtils.getValidScreenIndex(findWinDevIndex);
						}
					}
				}

				repWinsDevIndex = XmlUtils.getChildInt(parentNode, "RepWinsDevIndex", repWinsDevIndex);
				if (repWinsDevIndex >= 0) {
					Node repWinsDevIdxNode = XmlUtils.findChild(parentNode, "RepWinsDevIndex");
					if (repWinsDevIdxNode != null) {
						boolean screenIndexesSortedByX = XmlUtils.getAttributeBoolean(repWinsDevIdxNode, "SortedByX", false);
						if (!screenIndexesSortedByX) {
							repWinsDevIndex = SwingUtils.getValidScreenIndex(repWinsDevIndex);
						}
					}
				}
			}
			
			guiFontSize = XmlUtils.getChildInt(parentNode, "GuiFontSize", guiFontSize);
			guiIconsSize = XmlUtils.getChildInt(parentNode, "GuiIconsSize", guiIconsSize);

			thumbnailsSize = XmlUtils.getChildInt(parentNode, "ThumbnailsSize", thumbnailsSize);
			tooltipsEnabled = XmlUtils.getChildBoolean(parentNode, "TooltipsEnabled", tooltipsEnabled);

			mpr3dViewEnabled = XmlUtils.getChildBoolean(parentNode, "Mpr3dViewEnabled", mpr3dViewEnabled);
			component3DType = XmlUtils.getChildInt(parentNode, "Component3DType", component3DType);
			mprDisplayMode = XmlUtils.getChildInt(parentNode, "MprDisplayMode", mprDisplayMode);
			
			jxBrowserRendMode = XmlUtils.getChildText(parentNode, "JxBrowserRendMode", jxBrowserRendMode);
			
			// Zero defaults mean a missing or non-positive width or height leaves the preset size
			// in place; both values must be positive before the shared Dimension is resized.
			int loadUrlDlgWidth = XmlUtils.getChildInt(parentNode, "LoadUrlDlgWidth", 0);
			int loadUrlDlgHeight = XmlUtils.getChildInt(parentNode, "LoadUrlDlgHeight", 0);
			if (loadUrlDlgWidth > 0 && loadUrlDlgHeight > 0) {
				Dimension dlgSize = getLoadUrlDlgSize();
				// Resizes the Dimension held in the field through the getter's reference, which
				// creates it from presets first if needed.
				dlgSize.setSize(loadUrlDlgWidth, loadUrlDlgHeight);
			}

			int loadUrlFrameWidth = XmlUtils.getChildInt(parentNode, "LoadUrlFrameWidth", 0);
			int loadUrlFrameHeight = XmlUtils.getChildInt(parentNode, "LoadUrlFrameHeight", 0);
			if (loadUrlFrameWidth > 0 && loadUrlFrameHeight > 0) {
				Dimension dlgSize = getLoadUrlFrameSize();
				dlgSize.setSize(loadUrlFrameWidth, loadUrlFrameHeight);
			}
		}
	}

	public void loadFindWorklistSettings(Node parentNode) {
		if (parentNode != null) {
			// Reset first, so a file without PatientsStudiesPanelData leaves the layout null
			// rather than keeping an older one.
			patientsStudiesPanelData = null;
			
			int patientsStudiesDlgWidth = XmlUtils.getChildInt(parentNode, "PatientsStudiesDlgWidth", 0);
			int patientsStudiesDlgHeight = XmlUtils.getChildInt(parentNode, "PatientsStudiesDlgHeight", 0);
			if (patientsStudiesDlgWidth > 0 && patientsStudiesDlgHeight > 0) {
				Dimension dlgSize = getPatientsStudiesDlgSize();
				dlgSize.setSize(patientsStudiesDlgWidth, patientsStudiesDlgHeight);
			}
			
			patientsStudiesFindTablePrefsDescr = XmlUtils.getChildText(parentNode, "PatientsStudiesFindTablePrefsDescr", patientsStudiesFindTablePrefsDescr);
			patientsStudiesWLTablePrefsDescr = XmlUtils.getChildText(parentNode, "PatientsStudiesWLTablePrefsDescr", patientsStudiesWLTablePrefsDescr);
			Node panelDataNode = XmlUtils.findChild(parentNode, "PatientsStudiesPanelData");
			if (panelDataNode != null) {
				patientsStudiesPanelData = new PatientsStudiesLayout();
				// The cast assumes findChild returned an element, not another node type.
				patientsStudiesPanelData.readXml((Element) panelDataNode);
			}
		}
	}

	public void loadReportingSettings(Node parentNode) {
		if (parentNode != null) {
			// Same rule as the other dialogs: both dimensions must be positive or the preset size
			// stays.
			int createEditSRDlgWidth = XmlUtils.getChildInt(parentNode, "CreateEditSRDlgWidth", 0);
			int createEditSRDlgHeight = XmlUtils.getChildInt(parentNode, "CreateEditSRDlgHeight", 0);
			if (createEditSRDlgWidth > 0 && createEditSRDlgHeight > 0) {
				Dimension dlgSize = getCreateEditSRDlgSize();
				dlgSize.setSize(createEditSRDlgWidth, createEditSRDlgHeight);
			}
			int viewSRDlgWidth = XmlUtils.getChildInt(parentNode, "ViewSRDlgWidth", 0);
			int viewSRDlgHeight = XmlUtils.getChildInt(parentNode, "ViewSRDlgHeight", 0);
			if (viewSRDlgWidth > 0 && viewSRDlgHeight > 0) {
				Dimension dlgSize = getViewSRDlgSize();
				dlgSize.setSize(viewSRDlgWidth, viewSRDlgHeight);
			}
		}
	}

	public void loadBurnerProperties() {
		File file = null;
		// The OS name picks the second candidate path; the fourth uses the Platform helper
		// instead.
		String osName = System.getProperty("os.name").toLowerCase();

		// Four candidate locations, searched in array order: a hidden folder in the user's home, a
		// hidden folder in a system-wide location, then the same file directly in the home and
		// system-wide directories.
		String[] paths = new String[4];
		paths[0] = System.getProperty("user.home") + "/.RemotEye/REClientBurn.properties";
		// Entries one and three stay empty strings when no OS branch matches.
		paths[1] = "";

		if (osName.indexOf("win") != -1) {
			paths[1] = System.getenv("AllUsersProfile") + "/.RemotEye/REClientBurn.properties";
		}
		else if (osName.indexOf("mac os") != -1) {
			paths[1] = "/Users/Shared/.RemotEye/REClientBurn.properties";
		}
		else if (osName.indexOf("linux") != -1) {
			paths[1] = "/opt/.RemotEye/REClientBurn.properties";
		}

		paths[2] = System.getProperty("user.home") + "/REClientBurn.properties";
		paths[3] = "";

		if (Platform.isWindows()) {
			paths[3] = System.getenv("AllUsersProfile") + "/REClientBurn.properties";
		}
		else if (Platform.isMac()) {
			paths[3] = "/Users/Shared/REClientBurn.properties";
		}
		else if (Platform.isLinux()) {
			paths[3] = "/opt/REClientBurn.properties";
		}

		// The first candidate that exists wins; file is set back to null after each miss, so it is
		// null after the loop when none is found.
		for (int i = 0; i < paths.length; i++) {
			file = new File(paths[i]);
			if (file.exists()) {
				break;
			}
			file = null;
		}

		// With no file found, the burner fields keep their declared defaults: empty strings, no
		// args and version 0.0.
		if (file == null) {
			return;
		}

		Properties props = new Properties();

		try {
			FileInputStream fis = new FileInputStream(file);
			props.load(fis);
			fis.close();

			cdViewerFolderPath = props.getProperty("cdViewerFolderPath", "");
			// The pathname is read from the key named getBurnersAppPathname.
			burnersAppPathname = props.getProperty("getBurnersAppPathname", "");
			burnFolderAppPathname = props.getProperty("burnFolderAppPathname", "");

			int counter = 0;
			boolean cont = true;
			// Counts consecutive keys starting at burnFolderAppArg0 and stops at the first one
			// that is missing or empty. Example: arg0 and arg1 set, arg2 absent, arg3 set gives
			// counter 2, so arg3 is ignored.
			while (cont) {
				String key = props.getProperty("burnFolderAppArg" + counter, null);
				if ((key == null) || (key.length() == 0)) {
					cont = false;
				}
				else {
					counter++;
				}
			}

			burnFolderAppArgs = new String[counter];
			for (int i = 0; i < counter; i++) {
				burnFolderAppArgs[i] = props.getProperty("burnFolderAppArg" + i, "");
			}

			// A value that is not a number throws NumberFormatException here; the catch then
			// resets the values already read as well, including the args.
			clientBurnCompVersion = Double.parseDouble(props.getProperty("clientBurnCompVersion", "0.0"));

		}
		catch (Exception e) {
			// Any failure while reading or parsing leaves all five burner fields at their empty
			// defaults rather than half-filled.
			cdViewerFolderPath = "";
			burnersAppPathname = "";
			burnFolderAppPathname = "";
			burnFolderAppArgs = new String[0];
			clientBurnCompVersion = 0.0;
		}
	}

	// Save methods:

	public void saveSenderAccount(Document document, Element parentNode) {
		// The SenderUserAccount element is always written, even when the account is null, so a
		// later load finds the element and rebuilds an account.
		Element propsNode = XmlUtils.appendTextElement(document, parentNode, "SenderUserAccount", (String) null);
		if (senderAccount != null) {
			senderAccount.writeXml(document, propsNode, true);
		}
	}

	public void saveLocalLoadPath(Document document, Element parentNode) {
		Element node = XmlUtils.appendTextElement(document, parentNode, "DefaultLocalLoadPath", defaultLocalLoadPath);
	}

	public void saveExportPaths(Document document, Element parentNode) {
		Element node = XmlUtils.appendTextElement(document, parentNode, "DcmExportPathname", dcmExportPathname);
		node = XmlUtils.appendTextElement(document, parentNode, "JpgExportPathname", jpgExportPathname);
		node = XmlUtils.appendTextElement(document, parentNode, "J2KExportPathname", j2kExportPathname);
		node = XmlUtils.appendTextElement(document, parentNode, "PngExportPathname", pngExportPathname);
		node = XmlUtils.appendTextElement(document, parentNode, "AviExportPathname", aviExportPathname);
		node = XmlUtils.appendTextElement(document, parentNode, "LocalBurningDeviceID", localBurningDeviceId);
	}

	public void saveDisplaySettings(Document document, Element parentNode) {
		Element node = XmlUtils
				.appendTextElement(document, parentNode, "ViewerScreenPanelsData", (String) null);
		// Update the data for the screens currently opened:
		for (int i = 0; i < ImageViewer.getInstance().getScreenCount(); i++) {
			ViewerFrame screen = ImageViewer.getInstance().getScreenAt(i);
			if (screen.isMainScreen()) {
				PanelData itemData = findPanelByIndex(screen.getScreenId());
				if (itemData == null) {
					itemData = new PanelData();
					addViewerScreenPanel(itemData);
				}
				// With sync suspended, the stored data is written as it is; a newly created entry
				// is written with the values PanelData's constructor gives it.
				if (!viewerSyncSuspended) {
					screen.storeLayoutData(itemData);
				}
				itemData.writeXml(document, node);
			}
		}
		// Runs after writing, so entries for screens that are no longer open are dropped from
		// memory but were not written in this pass either.
		removeClosedPanels();

		// Screen placement is written only under feature 32, matching the guard in
		// loadDisplaySettings. SortedByX is always "true", so reloading skips the
		// getValidScreenIndex remapping.
		if (DemoLicense.hasFeature(32)) {
			Element imgConfsNode = XmlUtils.appendTextElement(document, parentNode, "ImagingWindowConfigs", (String)null);
			for (DeviceIndex config : imagingWindowConfigs) {
				config.writeTo(document, imgConfsNode);
			}

			node = XmlUtils.appendTextElement(document, parentNode, "FindWinDevIndex", "" + findWinDevIndex);
			node.setAttribute("SortedByX", "true");
			
			node = XmlUtils.appendTextElement(document, parentNode, "RepWinsDevIndex", "" + repWinsDevIndex);
			node.setAttribute("SortedByX", "true");
		}

		node = XmlUtils.appendTextElement(document, parentNode, "GuiFontSize", "" + guiFontSize);
		node = XmlUtils.appendTextElement(document, parentNode, "GuiIconsSize", "" + guiIconsSize);

		node = XmlUtils.appendTextElement(document, parentNode, "ThumbnailsSize", "" + thumbnailsSize);
		node = XmlUtils.appendTextElement(document, parentNode, "TooltipsEnabled", "" + tooltipsEnabled);

		node = XmlUtils.appendTextElement(document, parentNode, "Mpr3dViewEnabled", "" + mpr3dViewEnabled);
		node = XmlUtils.appendTextElement(document, parentNode, "Component3DType", "" + component3DType);
		node = XmlUtils.appendTextElement(document, parentNode, "MprDisplayMode", "" + mprDisplayMode);
		
		node = XmlUtils.appendTextElement(document, parentNode, "JxBrowserRendMode", jxBrowserRendMode);
		
		// Going through the getters writes the preset sizes even when no size was ever loaded or
		// changed.
		node = XmlUtils.appendTextElement(document, parentNode, "LoadUrlDlgWidth", "" + getLoadUrlDlgSize().width);
		node = XmlUtils.appendTextElement(document, parentNode, "LoadUrlDlgHeight", "" + getLoadUrlDlgSize().height);

		node = XmlUtils.appendTextElement(document, parentNode, "LoadUrlFrameWidth", "" + getLoadUrlFrameSize().width);
		node = XmlUtils.appendTextElement(document, parentNode, "LoadUrlFrameHeight", "" + getLoadUrlFrameSize().height);
	}

	public void saveFindWorklistSettings(Document document, Element parentNode) {  // P&S
		// Unless sync is suspended, the layout is captured from the live find frame, overwriting
		// whatever was loaded. The table preferences below are always taken from the frame, so the
		// find frame must exist before saving.
		if (!viewerSyncSuspended) {
			patientsStudiesPanelData = ImageViewer.getInstance().getFindFrame().captureLayout();
		}
		patientsStudiesFindTablePrefsDescr = ImageViewer.getInstance().getFindFrame().getResultsTablePreference();
		patientsStudiesWLTablePrefsDescr = ImageViewer.getInstance().getFindFrame().getWorklistTablePreference();
		
		Element node = XmlUtils.appendTextElement(document, parentNode, "PatientsStudiesDlgWidth", "" + getPatientsStudiesDlgSize().width);
		node = XmlUtils.appendTextElement(document, parentNode, "PatientsStudiesDlgHeight", "" + getPatientsStudiesDlgSize().height);
		
		node = XmlUtils.appendTextElement(document, parentNode, "PatientsStudiesFindTablePrefsDescr", patientsStudiesFindTablePrefsDescr);
		node = XmlUtils.appendTextElement(document, parentNode, "PatientsStudiesWLTablePrefsDescr", patientsStudiesWLTablePrefsDescr);
 
		// Written only when a layout exists; writeXml receives the section element itself.
		if (patientsStudiesPanelData != null) {
			patientsStudiesPanelData.writeXml(document, parentNode);
		}
	}

	public void saveReportingSettings(Document document, Element parentNode) {
		Element node = XmlUtils.appendTextElement(document, parentNode, "CreateEditSRDlgWidth", "" + getCreateEditSRDlgSize().width);
		node = XmlUtils.appendTextElement(document, parentNode, "CreateEditSRDlgHeight", "" + getCreateEditSRDlgSize().height);
		node = XmlUtils.appendTextElement(document, parentNode, "ViewSRDlgWidth", "" + getViewSRDlgSize().width);
		node = XmlUtils.appendTextElement(document, parentNode, "ViewSRDlgHeight", "" + getViewSRDlgSize().height);
	}

	// Utils:

	public static int[] parseIntList(String s) {
		// Splits on both ';' and ',' and returns an empty array if any token is not a plain
		// integer. Example: "0;2,1" gives [0, 2, 1]; "0, 1" gives an empty array because " 1" has
		// a leading space that Integer.parseInt rejects; "" gives an empty array.
		StringTokenizer t = new StringTokenizer(s, ";,");
		int[] rv = new int[t.countTokens()];
		int len = 0;
		while (t.hasMoreTokens()) {
			try {
				rv[len] = Integer.parseInt(t.nextToken());
				len++;
			} catch (Exception e) {
				e.printStackTrace();
				// Discards the integers already parsed, so a list is either fully parsed or empty.
				return new int[0];
			}
		}
		return rv;
	}

	public static String joinIntList(int[] list) {
		// Joins with commas only, which parseIntList accepts. Example: [0, 2] gives "0,2" and an
		// empty array gives "".
		String rv = "";
		for (int i = 0; i < list.length; i++) {
			if (i > 0) {
				rv += ",";
			}
			rv += list[i];
		}
		return rv;
	}

	// Getters/setters:
	
	public PanelData findPanelByIndex(int screenIndex) {
		// Linear search by panel id; the first match is returned, so with duplicate ids a later
		// entry is never found.
		for (int i = 0; i < viewerScreenPanels.size(); i++) {
			if (viewerScreenPanels.get(i).getPanelId() == screenIndex) {
				return viewerScreenPanels.get(i);
			}
		}
		return null;
	}
	
	public String getFindTablePrefsDescr() {
		return patientsStudiesFindTablePrefsDescr;
	}

	public String getWLTablePrefsDescr() {
		return patientsStudiesWLTablePrefsDescr;
	}

	public PatientsStudiesLayout getPatientsStudiesPanelData() {
		return patientsStudiesPanelData;
	}

	public Dimension getPatientsStudiesDlgSize() {
		if (patientsStudiesDlgSize == null) {
			// Created once from presets indexed by the font-size index at first call; a later font
			// change does not resize an existing Dimension.
			patientsStudiesDlgSize = new Dimension(
					StudyFindPanel.WINDOW_WIDTHS[SwingUtils.getFontSizeIndex()], 
					StudyFindPanel.WINDOW_HEIGHTS[SwingUtils.getFontSizeIndex()]);
		}
		return patientsStudiesDlgSize;
	}

	public Dimension getCreateEditSRDlgSize() {
		if (createEditSRDlgSize == null) {
			// Like the other size getters, this returns the field's own Dimension, so callers that
			// resize it change what is saved.
			createEditSRDlgSize = new Dimension(
					CreateEditSRDialog.widthPresets[SwingUtils.getFontSizeIndex()],
					CreateEditSRDialog.heightPresets[SwingUtils.getFontSizeIndex()]);
		}
		return createEditSRDlgSize;
	}
	
	public Dimension getViewSRDlgSize() {
		if (viewSRDlgSize == null) {
			viewSRDlgSize = new Dimension(
					SRReportDialog.widths[SwingUtils.getFontSizeIndex()],
					SRReportDialog.heights[SwingUtils.getFontSizeIndex()]);
		}
		return viewSRDlgSize;
	}
	
	public Dimension getLoadUrlDlgSize() {
		if (loadUrlDlgSize == null) {
			loadUrlDlgSize = new Dimension(
					TabbedBrowserPanel.widths[SwingUtils.getFontSizeIndex()],
					TabbedBrowserPanel.heights[SwingUtils.getFontSizeIndex()]);
		}
		return loadUrlDlgSize;
	}

	public Dimension getLoadUrlFrameSize() {
		if (loadUrlFrameSize == null) {
			// Uses the same preset tables as getLoadUrlDlgSize but keeps a separate Dimension, so
			// the two sizes can diverge once loaded or resized.
			loadUrlFrameSize = new Dimension(
					TabbedBrowserPanel.widths[SwingUtils.getFontSizeIndex()],
					TabbedBrowserPanel.heights[SwingUtils.getFontSizeIndex()]);
		}
		return loadUrlFrameSize;
	}

	public ArrayList<DeviceIndex> getImagingWindowConfigs() {
		// The stored list is returned only when every index lies in 0 to screenCount minus one.
		// Example: with 2 screens, configs for 0 and 3 fail the check.
		boolean valid = true;
		if (imagingWindowConfigs != null) {
			int screenCount = SwingUtils.getScreenCount();
			for (DeviceIndex config : imagingWindowConfigs) {
				if (config.getDevIndex() < 0 || config.getDevIndex() >= screenCount) {
					valid = false;
					break;
				}
			}
		}
		// The fallback is a new list holding a single DeviceIndex(0) and is not stored, so the
		// field keeps its invalid or empty contents and saving writes them back.
		if (imagingWindowConfigs == null || imagingWindowConfigs.isEmpty() || !valid) {
			ArrayList<DeviceIndex> rv = new ArrayList<>();
			rv.add(new DeviceIndex(0));
			return rv;
		}
		return imagingWindowConfigs;
	}

	public DeviceIndex findImagingWindowConfig(int screenIndex) {
		if (imagingWindowConfigs != null) {
			for (DeviceIndex config : imagingWindowConfigs) {
				// Compares against the raw stored list, not the validated one
				// getImagingWindowConfigs may return, and returns the first match.
				if (config.getDevIndex() == screenIndex) {
					return config;
				}
			}
		}
		return null;
	}
	
	public boolean hasImagingWindowConfig(int screenIndex) {
		if (findImagingWindowConfig(screenIndex) != null) {
			return true;
		}
		return false;
	}
	
	public int getFindWinDevIndex() {
		// Only indexes at or beyond the screen count fall back to 0; a negative index passes
		// through. Example: with 2 screens, 3 gives 0 and -1 gives -1.
		return findWinDevIndex >= SwingUtils.getScreenCount() ? 0 : findWinDevIndex;
	}

	public int getRepWinsDevIndex() {
		return repWinsDevIndex >= SwingUtils.getScreenCount() ? 0 : repWinsDevIndex;
	}

	public boolean isFindWin(int screenIndex) {
		// Compares the raw field, so a stored index beyond the screen count never matches even
		// though getFindWinDevIndex reports it as 0.
		return (findWinDevIndex == screenIndex);
	}

	public boolean isRepWins(int screenIndex) {
		return (repWinsDevIndex == screenIndex);
	}
	
	public int getGuiFontSize() {
		return guiFontSize;
	}

	public int getGuiIconsSize() {
		return guiIconsSize;
	}

	public int getThumbnailsSize() {
		return thumbnailsSize;
	}

	public boolean isTooltipsEnabled() {
		return tooltipsEnabled;
	}

	public boolean isMpr3dViewEnabled() {
		return mpr3dViewEnabled;
	}

	public int getComponent3DType() {
		return component3DType;
	}

	public int getMprDisplayMode() {
		return mprDisplayMode;
	}
	
	public String getJxBrowserRendMode() {
		return jxBrowserRendMode;
	}

	public double getClientBurnCompVersion() {
		return clientBurnCompVersion;
	}

	public String getCdViewerFolderPath() {
		return cdViewerFolderPath;
	}

	public String getBurnersAppPathname() {
		return burnersAppPathname;
	}

	public String getBurnFolderAppPathname() {
		return burnFolderAppPathname;
	}

	public String[] getBurnFolderAppArgs() {
		// Returns the internal array itself, so changes by a caller alter the stored args.
		return burnFolderAppArgs;
	}

	public ClientSession getLocalStoragePrefs() {
		return localStoragePrefs;
	}
	
	public HangingProtocolTableModel getHangingProtocols() {
		return hangingProtocols;
	}

	public String getDefaultLocalLoadPath() {
		return defaultLocalLoadPath;
	}

	public String getDcmExportPathname() {
		return dcmExportPathname;
	}

	public String getJpgExportPathname() {
		return jpgExportPathname;
	}

	public String getJ2kExportPathname() {
		return j2kExportPathname;
	}

	public String getPngExportPathname() {
		return pngExportPathname;
	}

	public String getAviExportPathname() {
		return aviExportPathname;
	}

	public String getLocalBurningDeviceId() {
		return localBurningDeviceId;
	}

	public ArrayList<PanelData> getViewerScreenPanels() {
		// Returns the live list, which saveDisplaySettings and removeClosedPanels also modify.
		return viewerScreenPanels;
	}

	public PermissionSet getWebBrowserSettings() {
		return webBrowserSettings;
	}

	public void addViewerScreenPanel(PanelData itemData) {
		viewerScreenPanels.add(itemData);
	}

	public void removeClosedPanels() {
		// The index advances only when nothing is removed, because remove shifts the next element
		// into position i.
		for (int i = 0; i < viewerScreenPanels.size();) {
			PanelData itemData = viewerScreenPanels.get(i);
			// A panel is kept only while the viewer still has a screen whose id equals the panel
			// id.
			if (ImageViewer.getInstance().findScreenById(itemData.getPanelId()) == null) {
				viewerScreenPanels.remove(i);
			} else {
				i++;
			}
		}
	}

	public void setDefaultLocalLoadPath(String defaultLocalLoadPath) {
		this.defaultLocalLoadPath = defaultLocalLoadPath;
	}

	public void setDcmExportPathname(String dcmExportPathname) {
		this.dcmExportPathname = dcmExportPathname;
	}

	public void setJpgExportPathname(String jpgExportPathname) {
		this.jpgExportPathname = jpgExportPathname;
	}

	public void setJ2kExportPathname(String j2kExportPathname) {
		this.j2kExportPathname = j2kExportPathname;
	}

	public void setPngExportPathname(String pngExportPathname) {
		this.pngExportPathname = pngExportPathname;
	}

	public void setAviExportPathname(String aviExportPathname) {
		this.aviExportPathname = aviExportPathname;
	}

	public void setLocalBurningDeviceId(String localBurningDeviceId) {
		this.localBurningDeviceId = localBurningDeviceId;
	}

	/**
	 * Controls whether saving captures live layouts or writes the stored ones.
	 */
	public void setViewerSyncSuspended(boolean viewerSyncSuspended) {
		this.viewerSyncSuspended = viewerSyncSuspended;
	}

	public void setImagingWindowConfigs(ArrayList<DeviceIndex> imagingWindowConfigs) {
		// Stores the caller's list itself; getImagingWindowConfigs still validates it against the
		// current screen count when read.
		this.imagingWindowConfigs = imagingWindowConfigs;
	}

	public void setFindWinDevIndex(int findWinDevIndex) {
		this.findWinDevIndex = findWinDevIndex;
	}

	public void setRepWinsDevIndex(int repWinsDevIndex) {
		this.repWinsDevIndex = repWinsDevIndex;
	}

	public void setGuiFontSize(int size) {
		if (guiFontSize != size) {
			guiFontSize = size;
		}
	}

	public void setGuiIconsSize(int size) {
		if (guiIconsSize != size) {
			guiIconsSize = size;
		}
	}

	public void setThumbnailsSize(int size) {
		thumbnailsSize = size;
	}

	public void setMpr3dViewEnabled(boolean mpr3dViewEnabled) {
		if (this.mpr3dViewEnabled != mpr3dViewEnabled) {
			this.mpr3dViewEnabled = mpr3dViewEnabled;
		}
	}

	public void setMprDisplayMode(int modeId) {
		if (mprDisplayMode != modeId) {
			mprDisplayMode = modeId;
		}
	}
	
}
