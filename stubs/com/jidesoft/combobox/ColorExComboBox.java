/* Stand-in for the commercial JIDE combobox library (com.jidesoft.combobox): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.combobox;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/** Combo box for picking a colour from a swatch palette. */
public class ColorExComboBox extends ExComboBox {
	private boolean allowDefaultColor = true, allowMoreColors = true, colorValueVisible = true;

	public ColorExComboBox() {
		setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
				Color c = value instanceof Color ? (Color) value : null;
				super.getListCellRendererComponent(list, c == null ? "Default" : colorValueVisible ? c.getRed() + ", " + c.getGreen() + ", " + c.getBlue() : " ", index, selected, focus);
				setIcon(ColorChooserPanel.swatch(c, 12));
				return this;
			}
		});
	}

	/** 8 x 5 palette: a grey ramp, then eight hues from dark to light. */
	@Override
	public PopupPanel createPopupComponent() {
		Color[] colors = new Color[40];
		float[] hues = { 0f, 1 / 12f, 1 / 6f, 1 / 3f, 1 / 2f, 7 / 12f, 3 / 4f, 5 / 6f };
		for (int i = 0; i < 8; i++) {
			colors[i] = new Color(255 * i / 7, 255 * i / 7, 255 * i / 7);
			for (int r = 1; r < 5; r++)
				colors[r * 8 + i] = Color.getHSBColor(hues[i], r < 3 ? 1f : 1.25f - r / 4f, r < 3 ? 0.25f + r / 4f : 1f);
		}
		ColorChooserPanel panel = new ColorChooserPanel(colors, null, 8, 5, isAllowMoreColors(), isAllowDefaultColor(), getLocale());
		panel.addPropertyChangeListener("selectedColor", this);
		return panel;
	}

	public Color getSelectedColor() {
		return (Color) getSelectedItem();
	}

	public void setSelectedColor(Color color) {
		setSelectedItem(color);
	}

	public boolean isAllowDefaultColor() {
		return allowDefaultColor;
	}

	public void setAllowDefaultColor(boolean allow) {
		allowDefaultColor = allow;
	}

	public boolean isAllowMoreColors() {
		return allowMoreColors;
	}

	public void setAllowMoreColors(boolean allow) {
		allowMoreColors = allow;
	}

	public void setColorValueVisible(boolean visible) {
		colorValueVisible = visible;
		repaint();
	}
}
