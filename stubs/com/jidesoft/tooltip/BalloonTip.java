/* Stand-in for the commercial JIDE tooltip library (com.jidesoft.tooltip): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.tooltip;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** A tooltip-like window holding a component, shown above a point of an owner component. */
public class BalloonTip {
	private final JPanel panel = new JPanel(new BorderLayout());
	private Popup popup;

	public BalloonTip(JComponent content) {
		Color border = UIManager.getColor("ToolTip.foreground");
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(border == null ? Color.GRAY : border),
				BorderFactory.createEmptyBorder(4, 6, 4, 6)));
		panel.setBackground(UIManager.getColor("ToolTip.background"));
		panel.add(content, BorderLayout.CENTER);
	}

	public boolean isVisible() {
		return popup != null;
	}

	/** Shows the balloon with its lower left corner at (x, y) of the owner. */
	public void show(Component owner, int x, int y) {
		hide();
		Point p = new Point(x, y);
		SwingUtilities.convertPointToScreen(p, owner);
		popup = PopupFactory.getSharedInstance().getPopup(owner, panel, p.x, p.y - panel.getPreferredSize().height);
		popup.show();
	}

	public void hide() {
		if (popup != null) {
			popup.hide();
			popup = null;
		}
	}
}
