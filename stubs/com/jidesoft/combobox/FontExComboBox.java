/* Stand-in for the commercial JIDE combobox library (com.jidesoft.combobox): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;

/** Combo box for picking a font: family, size, bold and italic; every change in the popup selects the font. */
public class FontExComboBox extends ExComboBox {
	private static final Integer[] SIZES = { 8, 9, 10, 11, 12, 14, 16, 18, 20, 24, 28, 32, 36, 48, 72 };

	public FontExComboBox() {
		setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
				Font f = value instanceof Font ? (Font) value : null;
				super.getListCellRendererComponent(list, f == null ? " " : f.getFamily() + ", " + f.getSize(), index, selected, focus);
				if (f != null)
					setFont(f.deriveFont(list.getFont().getSize2D()));
				return this;
			}
		});
	}

	public Font getSelectedFont() {
		return (Font) getSelectedItem();
	}

	public void setSelectedFont(Font font) {
		setSelectedItem(font);
	}

	@Override
	public PopupPanel createPopupComponent() {
		PopupPanel panel = new PopupPanel(new BorderLayout(2, 2));
		Font current = getSelectedFont();
		JList<String> families = new JList<>(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(getLocale()));
		JList<Integer> sizes = new JList<>(SIZES);
		JToggleButton bold = new JToggleButton("B", current != null && current.isBold()), italic = new JToggleButton("I", current != null && current.isItalic());
		families.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		sizes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (current != null) {
			families.setSelectedValue(current.getFamily(), true);
			sizes.setSelectedValue(current.getSize(), true);
		}
		Runnable apply = () -> {
			if (families.getSelectedValue() == null)
				return;
			int size = sizes.getSelectedValue() != null ? sizes.getSelectedValue() : current != null ? current.getSize() : 12;
			setSelectedFont(new Font(families.getSelectedValue(), (bold.isSelected() ? Font.BOLD : 0) | (italic.isSelected() ? Font.ITALIC : 0), size));
		};
		families.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting())
				apply.run();
		});
		sizes.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting())
				apply.run();
		});
		bold.addActionListener(e -> apply.run());
		italic.addActionListener(e -> apply.run());
		JScrollPane familyScroll = new JScrollPane(families), sizeScroll = new JScrollPane(sizes);
		familyScroll.setPreferredSize(new Dimension(200, 200));
		sizeScroll.setPreferredSize(new Dimension(60, 200));
		JPanel styles = new JPanel();
		styles.add(bold);
		styles.add(italic);
		panel.add(familyScroll, BorderLayout.CENTER);
		panel.add(sizeScroll, BorderLayout.EAST);
		panel.add(styles, BorderLayout.SOUTH);
		return panel;
	}
}
