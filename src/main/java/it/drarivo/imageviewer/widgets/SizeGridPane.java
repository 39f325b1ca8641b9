package it.drarivo.imageviewer.widgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Grid of cells for picking a rows by columns size: the cells up to the pointer are highlighted,
 * and a click selects that size. The selection runs the action with the command
 * "prefix_RxC" (for example "imageTiling_2x3"), tells the listeners and closes the owning menu.
 */
public class SizeGridPane extends JPanel {
	private static final int MAX_ROWS = 8;
	private static final int MAX_COLUMNS = 8;
	private static final int CELL_SIZE = 18;

	private final SizeSource source;
	private int currentRows = 1;
	private int currentColumns = 1;
	private int hoverRows = 0;
	private int hoverColumns = 0;
	private Action action;
	private String actionPrefix = "";
	private JPopupMenu ownerMenu;
	private final ArrayList<SizeSelectionListener> listeners = new ArrayList<SizeSelectionListener>();

	/**
	 * @param source where the current size is read when the layout is built; may be null.
	 */
	public SizeGridPane(SizeSource source) {
		this.source = source;
	}

	public void buildLayout() {
		setBackground(Color.darkGray);
		if (!isPreferredSizeSet())
			setPreferredSize(new Dimension(MAX_COLUMNS * CELL_SIZE + 1, MAX_ROWS * CELL_SIZE + 1));
		if (source != null)
			setCurrentSize(source.getRows(), source.getColumns());
		// Call once: each call adds another listener, so one click would select more than once.
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				onHover(e.getX(), e.getY());
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				onHover(e.getX(), e.getY());
			}

			@Override
			public void mouseExited(MouseEvent e) {
				hoverRows = 0;
				hoverColumns = 0;
				repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// The release point decides the size, so a drag selects where the button is let
				// go, and a release outside the grid selects nothing.
				onHover(e.getX(), e.getY());
				if (hoverRows > 0 && hoverColumns > 0)
					select(hoverRows, hoverColumns);
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	private void onHover(int x, int y) {
		int cellW = getWidth() / MAX_COLUMNS;
		int cellH = getHeight() / MAX_ROWS;
		// A grid under 8 pixels wide or high has no cells, and the old hover is kept.
		if (cellW <= 0 || cellH <= 0)
			return;
		// Cells count from 1. The min puts the pixels left over by integer division into the last
		// cell: at width 150, cellW is 18 and x 149 gives 9, capped to 8.
		int c = Math.min(MAX_COLUMNS, x / cellW + 1);
		int r = Math.min(MAX_ROWS, y / cellH + 1);
		// Checked after the division because x / cellW rounds toward zero, which would put x from
		// -17 to -1 in column 1.
		if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
			r = 0;
			c = 0;
		}
		if (r != hoverRows || c != hoverColumns) {
			hoverRows = r;
			hoverColumns = c;
			repaint();
		}
	}

	private void select(int rows, int columns) {
		// The size is stored and the menu closed before the action and listeners run.
		setCurrentSize(rows, columns);
		if (ownerMenu != null)
			ownerMenu.setVisible(false);
		if (action != null)
			action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionPrefix + "_" + rows + "x" + columns));
		// A copy is iterated, so a listener may add listeners while it is being told.
		for (SizeSelectionListener l : new ArrayList<SizeSelectionListener>(listeners))
			l.onSizeSelected(rows, columns);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int cellW = getWidth() / MAX_COLUMNS;
		int cellH = getHeight() / MAX_ROWS;
		for (int r = 1; r <= MAX_ROWS; r++) {
			for (int c = 1; c <= MAX_COLUMNS; c++) {
				int x = (c - 1) * cellW;
				int y = (r - 1) * cellH;
				// Hover comes first, so the new size shows over the current one.
				if (r <= hoverRows && c <= hoverColumns)
					g.setColor(new Color(110, 188, 235));
				else if (r <= currentRows && c <= currentColumns)
					g.setColor(new Color(78, 120, 162));
				else
					g.setColor(Color.gray);
				// A 1-pixel inset on each side leaves a 2-pixel background line between cells.
				g.fillRect(x + 1, y + 1, cellW - 2, cellH - 2);
			}
		}
	}

	/**
	 * Marks the size in use and forgets any hover, so an old hover does not show.
	 */
	public void setCurrentSize(int rows, int columns) {
		this.currentRows = rows;
		this.currentColumns = columns;
		this.hoverRows = 0;
		this.hoverColumns = 0;
		repaint();
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public void setActionPrefix(String actionPrefix) {
		this.actionPrefix = actionPrefix;
	}

	public void setOwnerMenu(JPopupMenu ownerMenu) {
		this.ownerMenu = ownerMenu;
	}

	public void setPopup(JPopupMenu popup) {
		setOwnerMenu(popup);
	}

	public void addSelectionListener(SizeSelectionListener listener) {
		listeners.add(listener);
	}

	/**
	 * Rows of the cell under the pointer, 0 when the pointer is outside the grid.
	 */
	public int getHoverRows() {
		return hoverRows;
	}

	public int getHoverColumns() {
		return hoverColumns;
	}
}
