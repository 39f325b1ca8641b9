package app.viewer;

import java.awt.Color;
import java.awt.Window;

/**
 * Settings of an embedded browser view: the page to open, the window behaviour and which parts of
 * the browser panel are shown. The originating (linked) action and the listener bridge are the
 * request's action and layout.
 */
public class BrowserConfig extends WebViewRequest {
	private String url;
	private String startUrl;
	private boolean modal = false;
	private Window owner;
	/**
	 * hideOneTab, browserKeysAllowed and exclusive are private with no setter, so they keep these
	 * initial values.
	 */
	private boolean hideOneTab = true;
	private boolean browserKeysAllowed = true;
	private boolean exclusive = false;
	private boolean toolbarVisible = true;
	private boolean toolbarEnabled = true;
	private boolean menuVisible = true;
	private boolean navigationVisible = true;
	private boolean statusBarEnabled = true;
	private boolean popupsEnabled = true;
	private boolean contextMenuEnabled = true;
	private boolean devToolsEnabled = false;
	private boolean glassPaneEnabled = false;
	private boolean cacheEnabled = true;
	private boolean closable = true;
	private boolean movable = true;
	private int preferredHeight = 0;
	private Color background;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The page loaded when no URL was given.
	 */
	public String getStartUrl() {
		return startUrl;
	}

	public void setStartUrl(String startUrl) {
		this.startUrl = startUrl;
	}

	/** The caption is the name of the icon shown with the title. */
	public void setCaption(String caption) {
		// Caption and icon path share the request's icon name, so setting one changes the other.
		setIconName(caption);
	}

	public String getIconPath() {
		return getIconName();
	}

	public void setKeyBinding(KeyBinding binding) {
		setAction(binding);
	}

	/**
	 * getLinkedAction and getOriginatingAction both return the action set by setKeyBinding.
	 */
	public KeyBinding getLinkedAction() {
		return getAction();
	}

	public KeyBinding getOriginatingAction() {
		return getAction();
	}

	public void setListener(BrowserBridge listener) {
		setLayout(listener);
	}

	public boolean isModal() {
		return modal;
	}

	public void setModal(boolean modal) {
		this.modal = modal;
	}

	/**
	 * Window disabled while a modal view is open; null when there is none.
	 */
	public Window getOwner() {
		return owner;
	}

	public boolean isHideOneTab() {
		return hideOneTab;
	}

	public boolean isBrowserKeysAllowed() {
		return browserKeysAllowed;
	}

	public boolean isExclusive() {
		return exclusive;
	}

	public boolean isToolbarVisible() {
		return toolbarVisible;
	}

	public void setToolbarVisible(boolean toolbarVisible) {
		this.toolbarVisible = toolbarVisible;
	}

	public boolean isToolbarEnabled() {
		return toolbarEnabled;
	}

	public void setToolbarEnabled(boolean toolbarEnabled) {
		this.toolbarEnabled = toolbarEnabled;
	}

	public boolean isMenuVisible() {
		return menuVisible;
	}

	public void setMenuVisible(boolean menuVisible) {
		this.menuVisible = menuVisible;
	}

	public boolean isNavigationVisible() {
		return navigationVisible;
	}

	public void setNavigationVisible(boolean navigationVisible) {
		this.navigationVisible = navigationVisible;
	}

	/**
	 * Same as setNavigationVisible.
	 */
	public void setNavigationBarVisible(boolean visible) {
		setNavigationVisible(visible);
	}

	public boolean isStatusBarEnabled() {
		return statusBarEnabled;
	}

	public void setStatusBarEnabled(boolean statusBarEnabled) {
		this.statusBarEnabled = statusBarEnabled;
	}

	public boolean isPopupsEnabled() {
		return popupsEnabled;
	}

	public void setPopupsEnabled(boolean popupsEnabled) {
		this.popupsEnabled = popupsEnabled;
	}

	public boolean isContextMenuEnabled() {
		return contextMenuEnabled;
	}

	public void setContextMenuEnabled(boolean contextMenuEnabled) {
		this.contextMenuEnabled = contextMenuEnabled;
	}

	public void setDevToolsEnabled(boolean devToolsEnabled) {
		this.devToolsEnabled = devToolsEnabled;
	}

	public void setGlassPaneEnabled(boolean glassPaneEnabled) {
		this.glassPaneEnabled = glassPaneEnabled;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	@Override
	public boolean isClosable() {
		return closable;
	}

	public void setClosable(boolean closable) {
		this.closable = closable;
	}

	/**
	 * Same as setClosable.
	 */
	public void setCloseable(boolean closable) {
		setClosable(closable);
	}

	public void setMovable(boolean movable) {
		this.movable = movable;
	}

	public int getPreferredHeight() {
		return preferredHeight;
	}

	public void setPreferredHeight(int preferredHeight) {
		this.preferredHeight = preferredHeight;
	}

	public Color getBackground() {
		return background;
	}

	public void setBackground(Color background) {
		this.background = background;
	}

	/**
	 * Same as setBackground.
	 */
	public void setBackgroundColor(Color background) {
		setBackground(background);
	}
}
