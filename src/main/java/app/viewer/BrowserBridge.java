/*
 * Exposes methods marked @JsAccessible that script in the embedded browser page can call to read
 * viewer sizes, string entries and display settings, format values, show or hide parts of the
 * hosting WebBrowserPanel and trigger viewer actions. The panel is injected through
 * setWebBrowserPanel after construction, and the visibility setters and originating-action methods
 * use it without a null check, so it has to be set before the page calls them. Most entry points
 * first call ensureActive, which is empty here and lets subclasses do lazy setup on first use.
 * Closing the browser and showing an alert are posted with SwingUtilities.invokeLater, so they run
 * later on the Swing event thread while the call returns at once.
 */
package app.viewer;

import com.teamdev.jxbrowser.VersionInfo;
import com.teamdev.jxbrowser.js.JsAccessible;

import it.drarivo.imageviewer.ImageViewer;

import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Bridge between JavaScript and Java through which JS script running in the WebBrowserPanel communicate with Java.
 * It provides access to some Java functionality, specifically to the image viewer.
 */
public class BrowserBridge {
	
	/**
	 * Panel hosting the page; null until setWebBrowserPanel is called, and the posted close and
	 * alert tasks skip their work while it is still null.
	 */
	protected WebBrowserPanel webBrowserPanel;
	
	public BrowserBridge() {
		
	}
	
	/**
	 * Hook for the end of the bridge's use; empty here, and subclasses override it to stop timers
	 * and remove listeners.
	 */
	public void usageEnded() {
		
	}
	
	/**
	 * Called at the start of most script-facing methods; empty here so that a subclass can run
	 * one-time setup before the first request is served.
	 */
	protected void ensureActive() {
		
	}
	
	/**
	 * Flattens the identifiers of the given image's dataset into string keys for the page. A null
	 * image or dataset yields an empty map, and an exception while reading is printed and the
	 * entries put so far are returned, so callers get a map in every case. The two index entries
	 * become text by concatenation, e.g. index 3 gives "3".
	 */
	protected Map<String, String> buildSelectedImageInfo(DicomImage selImage) {
		Map<String, String> result = new HashMap<String, String>();
		DicomImage selDcmImage = null;
		
		try {
			if (selImage != null && selImage.getDataset() != null) {
				DicomObject ds = selImage.getDataset();
				result.put("selPatientID", ds.getPatientIdCached());
				result.put("selIssuerOfPatientID", ds.getIssuerOfPatientIdCached());
				result.put("selPatientName", ds.getPatientNameCached());
				result.put("selPatientSex", ds.getPatientSexCached());
				result.put("selPatientBirthdate", ds.getPatientBirthCached());
				result.put("selStudyInstUID", ds.getStudyUidCached());
				result.put("selSeriesInstUID", ds.getSeriesUidCached());
				result.put("selSOPInstUID", ds.getSopInstanceUidCached());
				result.put("selImgIndexInInst", ""+selImage.getIndex());
				result.put("selImgIndexInViewSeries", ""+selImage.getCurrentFrame());
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}
	
	public void setWebBrowserPanel(WebBrowserPanel webBrowserPanel) {
		this.webBrowserPanel = webBrowserPanel;
	}
	
	@JsAccessible
	public String getJxBrowserVersion() {
		return com.teamdev.jxbrowser.VersionInfo.version();
	}

	@JsAccessible
	public String getJxBrowserChromiumVersion() {
		return com.teamdev.jxbrowser.VersionInfo.chromiumVersion();
	}
	
	/**
	 * Returns what getString gives for the key on the primary logger of Messages; ensureActive
	 * runs first so subclass setup is done before the lookup, and the two variants below follow
	 * the same pattern with an extra string.
	 */
	@JsAccessible
	public String getStringTableEntry(String key) {		
		this.ensureActive();
		String result = Messages.getPrimaryLogger().getString(key);		
		return result;
	}
	
	@JsAccessible
	public String getStringTableEntryWithTrailingString(String key, String trailingString) {
		this.ensureActive();
		String result = Messages.getPrimaryLogger().getStringWithTrailing(key, trailingString);		
		return result;
	}

	@JsAccessible
	public String getStringTableEntryNoTrailingString(String key, String noTrailingString) {
		this.ensureActive();
		String result = Messages.getPrimaryLogger().getStringNoTrailing(key, noTrailingString);		
		return result;
	}

	/**
	 * Returns the font size index itself, not a point size; getViewerDefaultFontPointSize maps the
	 * same index through SwingUtils.fontSizes.
	 */
	@JsAccessible
	public int getViewerFontSize() {		
		int result = SwingUtils.getFontSizeIndex();
		return result;

	}

	/**
	 * Uses the index as a position in the fontSizes array, e.g. index 1 returns fontSizes[1].
	 */
	@JsAccessible
	public int getViewerDefaultFontPointSize() {
		int result = SwingUtils.fontSizes[SwingUtils.getFontSizeIndex()];
		return result;
	}
	
	/**
	 * Returns an index, while the five px getters below return pixel sizes, each mapped to a
	 * differently named SwingUtils getter: micro to icon size, small to button size, medium to
	 * large button size, large to toolbar size and extra large to dialog icon size.
	 */
	@JsAccessible
	public int getViewerIconSize() {		
		int result = SwingUtils.getSizeIndex();
		return result;
	}
	
	@JsAccessible
	public int getViewerMicroIconPxSize() {
		int result = SwingUtils.getIconSize();
		return result;
	}
	
	@JsAccessible
	public int getViewerSmallIconPxSize() {
		int result = SwingUtils.getButtonSize();
		return result;
	}
		
	@JsAccessible
	public int getViewerMediumIconPxSize() {
		int result = SwingUtils.getLargeButtonSize();
		return result;
	}
		
	@JsAccessible
	public int getViewerLargeIconPxSize() {
		int result = SwingUtils.getToolbarSize();
		return result;
	}
	
	@JsAccessible
	public int getViewerXLargeIconPxSize() {
		int result = SwingUtils.getDialogIconSize();
		return result;
	}
	
	/**
	 * Closes the browser later on the event thread, after pending events; the script call has
	 * already returned when the close happens.
	 */
	@JsAccessible
	public void closeBrowserTab() {
		this.ensureActive();

		SwingUtilities.invokeLater(
		() -> {
			final boolean isDispatch = SwingUtilities.isEventDispatchThread();
			if (this.webBrowserPanel != null) {
				this.webBrowserPanel.getBrowser().close();
			}
		});
		
	}
	
	/**
	 * Hands the text to the panel's host on the event thread, so this call returns at once and the
	 * alert appears afterwards.
	 */
	@JsAccessible
	public void showAlert(String text) {
		this.ensureActive();
		SwingUtilities.invokeLater(
				() -> {
					if (this.webBrowserPanel != null) {
						webBrowserPanel.getHost().showAlert(text);
					}
		});
	}
	
	/**
	 * Looks up the key binding by code and command in the viewer's action manager and passes it,
	 * the panel and the command to ActionManager2.performAction; an unknown pair yields null and
	 * nothing runs.
	 */
	@JsAccessible
	public void perfomAction(String actionCode, String actionCmd) {
		this.ensureActive();
		final KeyBinding action = ImageViewer.getInstance().getActionManager().getAction(actionCode, actionCmd);
		if (action != null) {

			ActionManager2.performAction(action, this.webBrowserPanel, actionCmd);
		}
	}
	
	/**
	 * Changes the enabled state of the originating action from the panel's config; nothing happens
	 * when there is no config or no originating action.
	 */
	@JsAccessible
	public void setOriginatingActionEnabled(boolean enable) {
		this.ensureActive();
		if (this.webBrowserPanel.getConfig() != null) {
			KeyBinding oa = this.webBrowserPanel.getConfig().getOriginatingAction();
			if (oa != null) {
				oa.setEnabled(enable);
			}
		}
	}
	
	/**
	 * Returns false both for a disabled action and when there is no config or originating action,
	 * so the page cannot tell these cases apart.
	 */
	@JsAccessible
	public boolean isOriginatingActionEnabled() {
		this.ensureActive();
		if (this.webBrowserPanel.getConfig() != null) {
			KeyBinding oa = this.webBrowserPanel.getConfig().getOriginatingAction();
			if (oa != null) {
				return oa.isEnabled();
			}
		}
		return false;
	}
	
	/**
	 * Reads the viewer's selected image at call time; the map is empty when nothing is selected.
	 */
	@JsAccessible
	public Map<String, String> getSelDicomImageInfo() {
		this.ensureActive();

		DicomImage selImage = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
		return buildSelectedImageInfo(selImage);
	}
	
	/**
	 * Returns a new snapshot on each call, so an object the page already holds does not follow
	 * later settings changes.
	 */
	@JsAccessible
	public DisplayPreferences getDisplayPreferences() {
		this.ensureActive();
		DisplayPreferences prefs = DisplayPreferences.fromUserSettings();
		return prefs;
	}
	
	/**
	 * This and the two methods below only pass the page's string to the viewer's formatters, after
	 * the usual ensureActive call.
	 */
	@JsAccessible
	public String getBeautifiedPN(String pn) {
		this.ensureActive();
		String result = PersonNameValue.formatPersonName(pn);
		return result;
	}

	@JsAccessible
	public String getBeautifiedDA(String da) {
		this.ensureActive();
		String result = DateValue.formatDefault(da);
		return result;
	}

	@JsAccessible
	public String getBeautifiedTM(String tm) {
		this.ensureActive();
		String result = TimeElement.formatTime(tm);
		return result;
	}
	
	/**
	 * The visibility setters call the panel directly on the calling thread, unlike the close and
	 * alert methods, and do not call ensureActive.
	 */
	@JsAccessible
	public void setStatusPanelVisible(boolean visible) {
		this.webBrowserPanel.setStatusBarVisible(visible);
	}

	@JsAccessible
	public void setToolbarVisible(boolean visible) {
		this.webBrowserPanel.setToolbarVisible(visible);
	}
	
	@JsAccessible
	public void setNavigationButtonsVisible(boolean visible) {
		this.webBrowserPanel.setNavButtonsVisible(visible);
	}
	
	@JsAccessible
	public void setPrintPageButtonVisible(boolean visible) {
		this.webBrowserPanel.setPrintVisible(visible);
	}
	
	@JsAccessible
	public void setSettingsButtonVisible(boolean visible) {
		this.webBrowserPanel.setSettingsVisible(visible);
	}
		
}
