/* Stand-in for the embedded-browser library: a frame holding the page, rendered by a JEditorPane; no script engine. */
package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.dom.internal.TextAreaElementImpl;
import com.teamdev.jxbrowser.js.JsFunctionCallback;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;

import java.awt.print.PrinterException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLDocument;

public final class Frame {
	private static final Pattern BY_ID = Pattern.compile("document\\.getElementById\\('([^']*)'\\)(\\.value)?");
	private final Browser browser;
	/** Subclassed here so the focused page reads as a browser component (its class name is in this library's package). */
	private final JEditorPane pane = new JEditorPane() {
	};
	private final JsObject window = new JsObject();

	public Frame(Browser browser) {
		this.browser = browser;
		pane.setEditable(false);
		pane.setContentType("text/html");
		pane.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
				browser.navigation().loadUrl(e.getURL().toString());
			}
		});
		pane.addPropertyChangeListener("page", e -> loaded());
	}

	public Browser browser() {
		return browser;
	}

	/** The component the Swing view shows. */
	public JEditorPane pane() {
		return pane;
	}

	public void loadHtml(String html) {
		SwingUtilities.invokeLater(() -> show("text/html", html));
	}

	/** Loads a URL into the pane: data: and about: URLs directly, others through JEditorPane.setPage. */
	public void load(String url) {
		SwingUtilities.invokeLater(() -> {
			try {
				if (url.startsWith("about:")) {
					show("text/html", "");
				} else if (url.startsWith("data:")) {
					int c = url.indexOf(',');
					String head = url.substring(5, c);
					String body = url.substring(c + 1);
					show(head.split(";")[0], head.endsWith(";base64") ? new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8)
							: URLDecoder.decode(body, StandardCharsets.UTF_8));
				} else {
					pane.getDocument().putProperty(Document.StreamDescriptionProperty, null);
					pane.setPage(url);
				}
			} catch (Exception e) {
				show("text/plain", url + "\n" + e);
			}
		});
	}

	private void show(String type, String text) {
		pane.setContentType(type.isEmpty() ? "text/plain" : type);
		pane.setDocument(pane.getEditorKit().createDefaultDocument());
		pane.setText(text);
		pane.setCaretPosition(0);
		loaded();
	}

	private void loaded() {
		browser.callback(InjectJsCallback.class).ifPresent(c -> c.on(() -> this));
		browser.navigation().fire(new LoadFinished(browser.navigation()));
	}

	/**
	 * No script runs: "window" gives the frame's window object, document.getElementById('id') a
	 * form text element of the page (with .value its text), a plain name a window property.
	 */
	@SuppressWarnings("unchecked")
	public <T> T executeJavaScript(String javaScript) {
		if (javaScript.equals("window")) {
			return (T) window;
		}
		Matcher m = BY_ID.matcher(javaScript);
		if (m.matches()) {
			Element e = pane.getDocument() instanceof HTMLDocument d ? d.getElement(m.group(1)) : null;
			Object model = e == null ? null : e.getAttributes().getAttribute(StyleConstants.ModelAttribute);
			if (!(model instanceof Document doc)) {
				return null;
			}
			TextAreaElementImpl element = new TextAreaElementImpl(doc, pane);
			return (T) (m.group(2) == null ? element : element.value());
		}
		// Any other text is looked up as a window property name and is not run. JxBrowser
		// evaluates it as JavaScript, but here a call or expression gives null unless a property
		// has exactly that name.
		return (T) window.property(javaScript).orElse(null);
	}

	/** Prints the page, calling the window's onbeforeprint/onafterprint handlers around it. */
	public void print() {
		handler("onbeforeprint");
		try {
			pane.print();
		} catch (PrinterException e) {
			e.printStackTrace();
		}
		handler("onafterprint");
	}

	private void handler(String name) {
		if (window.property(name).orElse(null) instanceof JsFunctionCallback cb) {
			cb.invoke();
		}
	}
}
