package app.viewer;

import com.kitfox.svg.app.beans.SVGIcon;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.callback.OpenPopupCallback;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * One tab of a TabbedBrowserPanel: a browser view with a toolbar (back, forward, reload, print and
 * the browser settings) above it and a status bar showing the page address below it. The
 * configuration decides which parts are shown; a listener bridge in the configuration is handed
 * to the page's scripts as the window property "viewerBridge".
 */
public class WebBrowserPanel extends JPanel {
	private final TabbedBrowserPanel host;
	private final BrowserConfig config;
	private final Browser browser;
	private final BrowserView view;
	private final JToolBar toolbar = new JToolBar();
	private final JButton backButton = createButton("ArrowLeft.svg");
	private final JButton forwardButton = createButton("ArrowRight.svg");
	private final JButton reloadButton = createButton("Reset.svg");
	private final JButton printButton = createButton("PrintPageFormat.svg");
	private final JButton settingsButton = createButton("DisplaySettings.svg");
	private final JLabel statusBar = new JLabel(" ");

	/**
	 * Opens a new browser on the shared engine and loads the configured URL (or start URL).
	 */
	public WebBrowserPanel(TabbedBrowserPanel host, BrowserConfig config) {
		// this(...) has to come first; the URL is loaded afterwards, once callbacks and the load
		// listener are installed.
		this(host, BrowserEngineManager.getInstance().initEngine(null).newBrowser(), config);
		// The configured URL wins over the start URL; without a config nothing is loaded.
		String url = config == null ? null : (config.getUrl() != null ? config.getUrl() : config.getStartUrl());
		if (url != null)
			browser.navigation().loadUrl(url);
	}

	/**
	 * Shows an existing browser, for example a popup opened by another page.
	 */
	public WebBrowserPanel(TabbedBrowserPanel host, Browser browser, BrowserConfig config) {
		super(new BorderLayout());
		this.host = host;
		this.config = config;
		this.browser = browser;
		this.view = BrowserView.newInstance(browser);

		backButton.addActionListener(e -> browser.navigation().goBack());
		forwardButton.addActionListener(e -> browser.navigation().goForward());
		reloadButton.addActionListener(e -> browser.navigation().reload());
		// Printing does nothing while the browser has no main frame.
		printButton.addActionListener(e -> browser.mainFrame().ifPresent(Frame::print));
		settingsButton.addActionListener(e -> openSettings());
		toolbar.setFloatable(false);
		toolbar.add(backButton);
		toolbar.add(forwardButton);
		toolbar.add(reloadButton);
		toolbar.addSeparator();
		toolbar.add(printButton);
		toolbar.add(settingsButton);
		statusBar.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		statusBar.setFont(SwingUtils.defaultFont);

		add(toolbar, BorderLayout.NORTH);
		add(view, BorderLayout.CENTER);
		add(statusBar, BorderLayout.SOUTH);

		if (config != null) {
			setToolbarVisible(config.isToolbarVisible());
			toolbar.setEnabled(config.isToolbarEnabled());
			setNavButtonsVisible(config.isNavigationVisible());
			// The settings button follows the menu visibility of the configuration.
			setSettingsVisible(config.isMenuVisible());
			setStatusBarVisible(config.isStatusBarEnabled());
			if (config.getBackground() != null)
				setBackground(config.getBackground());
			// Only a positive height replaces the preferred height; the width stays as computed.
			if (config.getPreferredHeight() > 0)
				setPreferredSize(new Dimension(getPreferredSize().width, config.getPreferredHeight()));
			if (config.isPopupsEnabled())
				browser.set(OpenPopupCallback.class, params -> host.openPopupTab(params));
			final BrowserBridge bridge = config.getLayout();
			if (bridge != null) {
				bridge.setWebBrowserPanel(this);
				// Runs for each frame before its scripts, so page scripts can find
				// window.viewerBridge from their start.
				browser.set(InjectJsCallback.class, params -> {
					JsObject window = params.frame().executeJavaScript("window");
					window.putProperty("viewerBridge", bridge);
					// proceed lets the page go on loading.
					return InjectJsCallback.Response.proceed();
				});
			}
		}
		// LoadFinished arrives off the event thread; title, status and buttons are updated on it.
		browser.navigation().on(LoadFinished.class, ev -> SwingUtilities.invokeLater(this::onLoadFinished));
		// Sets the back and forward buttons for the browser's current history before the first
		// load finishes.
		updateNavButtons();
	}

	private static JButton createButton(String iconName) {
		SVGIcon icon = SwingUtils.loadSvgIcon(iconName);
		// Square icons of the common button size.
		icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		JButton button = new JButton(icon);
		// Not focusable, so clicking a button leaves keyboard focus in the page.
		button.setFocusable(false);
		return button;
	}

	private void onLoadFinished() {
		if (host != null)
			host.setTabTitle(this, browser.title());
		statusBar.setText(browser.url());
		updateNavButtons();
	}

	private void updateNavButtons() {
		backButton.setEnabled(browser.navigation().canGoBack());
		forwardButton.setEnabled(browser.navigation().canGoForward());
	}

	private void openSettings() {
		Window w = SwingUtilities.getWindowAncestor(this);
		// Owned by the enclosing dialog or frame; without either the dialog has no owner.
		MediaSettingsDialog dlg = w instanceof Dialog ? new MediaSettingsDialog((Dialog)w)
				: new MediaSettingsDialog(w instanceof java.awt.Frame ? (java.awt.Frame)w : null);
		dlg.setVisible(true);
	}

	/**
	 * Ends the bridge's use of the page and closes the browser.
	 */
	public void dispose() {
		// The bridge is told before the browser closes.
		if (config != null && config.getLayout() != null)
			config.getLayout().usageEnded();
		// Guarded, so dispose also works on a browser that is already closed.
		if (!browser.isClosed())
			browser.close();
	}

	public Browser getBrowser() {
		return browser;
	}

	public BrowserConfig getConfig() {
		return config;
	}

	public BrowserView getView() {
		return view;
	}

	public TabbedBrowserPanel getHost() {
		return host;
	}

	public void setStatusBarVisible(boolean visible) {
		statusBar.setVisible(visible);
	}

	public void setToolbarVisible(boolean visible) {
		toolbar.setVisible(visible);
	}

	public void setNavButtonsVisible(boolean visible) {
		backButton.setVisible(visible);
		forwardButton.setVisible(visible);
		reloadButton.setVisible(visible);
	}

	public void setPrintVisible(boolean visible) {
		printButton.setVisible(visible);
	}

	public void setSettingsVisible(boolean visible) {
		settingsButton.setVisible(visible);
	}
}
