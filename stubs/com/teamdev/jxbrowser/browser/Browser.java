/* Stand-in for the embedded-browser library: a browser with one main frame, shown by a Swing view. */
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.event.Observable;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;

import java.util.Optional;

import javax.swing.text.Document;

public final class Browser extends Observable {
	private final Engine engine;
	private final Navigation navigation = new Navigation(this);
	private final Frame mainFrame = new Frame(this);
	private volatile boolean closed;

	public Browser(Engine engine) {
		this.engine = engine;
	}

	public Engine engine() {
		return engine;
	}

	public Navigation navigation() {
		return navigation;
	}

	public Optional<Frame> mainFrame() {
		return closed ? Optional.empty() : Optional.of(mainFrame);
	}

	public String url() {
		return navigation.currentUrl();
	}

	/** The document title, or the URL when the page has none. */
	public String title() {
		Object t = mainFrame.pane().getDocument().getProperty(Document.TitleProperty);
		return t != null ? t.toString() : url();
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		closed = true;
		engine.browsers().remove(this);
	}
}
