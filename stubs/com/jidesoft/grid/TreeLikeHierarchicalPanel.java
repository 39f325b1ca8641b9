/* Stand-in for the commercial JIDE grids library (com.jidesoft.grid): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.grid;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/** Holds a child component of a HierarchicalTable row, indented with a tree connector line in the margin. */
public class TreeLikeHierarchicalPanel extends JPanel {
	private static final int MARGIN = 16;

	public TreeLikeHierarchicalPanel(Component child) {
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(0, MARGIN, 4, 0));
		add(child, BorderLayout.CENTER);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Color c = getForeground();
		g.setColor(c == null ? Color.GRAY : c);
		int x = MARGIN / 2, y = Math.min(12, getHeight() / 2);
		g.drawLine(x, 0, x, y);
		g.drawLine(x, y, MARGIN - 2, y);
	}
}
