/* Stand-in for the embedded-browser library: a page text area, backed by the form model of the rendered HTML. */
package com.teamdev.jxbrowser.dom.internal;

import javax.swing.JComponent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public final class TextAreaElementImpl {
	private final Document model;
	private final JComponent view;

	public TextAreaElementImpl(Document model, JComponent view) {
		this.model = model;
		this.view = view;
	}

	public String value() {
		try {
			return model.getText(0, model.getLength());
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}

	public void value(String value) {
		try {
			model.remove(0, model.getLength());
			model.insertString(0, value, null);
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}

	public void focus() {
		view.requestFocusInWindow();
	}
}
