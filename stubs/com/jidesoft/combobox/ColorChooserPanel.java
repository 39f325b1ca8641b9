/* Stand-in for the commercial JIDE combobox library (com.jidesoft.combobox): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;

/** Grid of colour swatches, optionally with a default (no colour) and a "more colours" button; fires "selectedColor". */
public class ColorChooserPanel extends PopupPanel {
	private Color selectedColor;

	public ColorChooserPanel(Color[] colors, String[] colorNames, int columns, int rows, boolean allowMoreColors, boolean allowDefaultColor, Locale locale) {
		super(new BorderLayout(2, 2));
		setLocale(locale);
		JPanel grid = new JPanel(new GridLayout(rows, columns, 2, 2));
		for (int i = 0; i < colors.length; i++) {
			Color c = colors[i];
			JButton b = new JButton(swatch(c, 14));
			b.setMargin(new Insets(1, 1, 1, 1));
			b.setToolTipText(colorNames != null && colorNames[i] != null ? colorNames[i] : c.getRed() + ", " + c.getGreen() + ", " + c.getBlue());
			b.addActionListener(e -> setSelectedColor(c));
			grid.add(b);
		}
		add(grid, BorderLayout.CENTER);
		if (allowDefaultColor) {
			JButton b = new JButton("Default");
			b.addActionListener(e -> setSelectedColor(null));
			add(b, BorderLayout.NORTH);
		}
		if (allowMoreColors) {
			JButton b = new JButton("More Colors...");
			b.addActionListener(e -> {
				Color c = JColorChooser.showDialog(this, b.getText(), selectedColor);
				if (c != null)
					setSelectedColor(c);
			});
			add(b, BorderLayout.SOUTH);
		}
	}

	public Color getSelectedColor() {
		return selectedColor;
	}

	public void setSelectedColor(Color color) {
		Color old = selectedColor;
		selectedColor = color;
		firePropertyChange("selectedColor", old, color);
	}

	/** A filled square of the colour (outlined; empty for null). */
	static Icon swatch(Color color, int size) {
		return new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				if (color != null) {
					g.setColor(color);
					g.fillRect(x, y, size, size);
				}
				g.setColor(Color.GRAY);
				g.drawRect(x, y, size - 1, size - 1);
			}

			public int getIconWidth() {
				return size;
			}

			public int getIconHeight() {
				return size;
			}
		};
	}
}
