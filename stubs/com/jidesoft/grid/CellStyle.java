/* Stand-in for the commercial JIDE grids library (com.jidesoft.grid): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.grid;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;

/** Look of a cell; unset (null / -1) properties keep the renderer's own. */
public class CellStyle {
	private Font font;
	private Icon icon;
	private int horizontalAlignment = -1, verticalAlignment = -1;

	public void setFont(Font font) {
		this.font = font;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	public void setHorizontalAlignment(int alignment) {
		horizontalAlignment = alignment;
	}

	public void setVerticalAlignment(int alignment) {
		verticalAlignment = alignment;
	}

	void applyTo(JLabel label) {
		if (font != null)
			label.setFont(font);
		if (icon != null)
			label.setIcon(icon);
		if (horizontalAlignment != -1)
			label.setHorizontalAlignment(horizontalAlignment);
		if (verticalAlignment != -1)
			label.setVerticalAlignment(verticalAlignment);
	}
}
