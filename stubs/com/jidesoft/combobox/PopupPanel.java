/* Stand-in for the commercial JIDE combobox library (com.jidesoft.combobox): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.combobox;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/** The panel an ExComboBox shows as its drop-down. */
public class PopupPanel extends JPanel {
	public PopupPanel() {
	}

	public PopupPanel(LayoutManager layout) {
		super(layout);
	}
}
