/* Stand-in for the embedded-browser library: navigation of a browser, with its history. */
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.event.Observable;

import java.util.ArrayList;
import java.util.List;

public final class Navigation extends Observable {
	private final Browser browser;
	private final List<String> history = new ArrayList<>();
	private int index = -1;

	public Navigation(Browser browser) {
		this.browser = browser;
	}

	public Browser browser() {
		return browser;
	}

	public synchronized void loadUrl(String url) {
		history.subList(index + 1, history.size()).clear();
		history.add(url);
		index++;
		show();
	}

	public synchronized String currentUrl() {
		return index < 0 ? "about:blank" : history.get(index);
	}

	public synchronized boolean canGoBack() {
		return index > 0;
	}

	public synchronized boolean canGoForward() {
		return index < history.size() - 1;
	}

	public synchronized void goBack() {
		if (canGoBack()) {
			index--;
			show();
		}
	}

	public synchronized void goForward() {
		if (canGoForward()) {
			index++;
			show();
		}
	}

	public synchronized void reload() {
		if (index >= 0) {
			show();
		}
	}

	private void show() {
		String url = history.get(index);
		browser.mainFrame().ifPresent(f -> f.load(url));
	}
}
