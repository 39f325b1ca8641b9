/* Stand-in for the embedded-browser library: the Swing component showing a browser's page. */
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public final class BrowserView extends JPanel {
	private final Browser browser;

	private BrowserView(Browser browser) {
		super(new BorderLayout());
		this.browser = browser;
		add(new JScrollPane(browser.mainFrame().orElseThrow().pane()), BorderLayout.CENTER);
	}

	public static BrowserView newInstance(Browser browser) {
		return new BrowserView(browser);
	}

	public Browser getBrowser() {
		return browser;
	}
}
