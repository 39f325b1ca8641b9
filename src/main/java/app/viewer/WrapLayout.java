package app.viewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * FlowLayout whose preferred size wraps components onto new rows when the width runs out.
 */
public class WrapLayout extends FlowLayout {

	public WrapLayout()	{
	}

	@Override
	public Dimension preferredLayoutSize(Container target)	{
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		Dimension minimum = layoutSize(target, false);
		// Reporting one gap plus a pixel less than needed lets an enclosing container shrink this
		// one.
		minimum.width -= getHgap() + 1;
		return minimum;
	}

	/*
	 *  Returns the minimum or preferred dimension needed to layout the target
	 *  container.
	 *
	 *@param  target   target to get layout size for
	 *@param  preferred   should preferred size be calculated
	 *@return  the dimension to layout the target container
	 */
	private Dimension layoutSize(Container target, boolean preferred) {
		// Measuring under the tree lock keeps the component list stable during the loop.
		synchronized (target.getTreeLock())	{
			//  Each row must fit with the width allocated to the containter.
			//  When the container width = 0, the preferred width of the container
			//  has not yet been calculated so lets ask for the maximum.

			int targetWidth = target.getSize().width;


			Container container = target;

			// Walks up to the first ancestor that has been given a width, or stops at the root.
			while (container.getSize().width == 0 && container.getParent() != null) {
				container = container.getParent();
			}

			targetWidth = container.getSize().width;

			if (targetWidth == 0) {
				targetWidth = Integer.MAX_VALUE;
			}

			int hgap = getHgap();
			int vgap = getVgap();
			Insets insets = target.getInsets();
			int horizontalInsetsAndGap = insets.left + insets.right + (hgap * 2);
			// For example, width 400, insets 5 and 5 and hgap 5 leave 380 pixels for each row.
			int maxWidth = targetWidth - horizontalInsetsAndGap;

			//  Fit components into the allowed width

			Dimension dim = new Dimension(0, 0);
			int rowWidth = 0;
			int rowHeight = 0;

			int nmembers = target.getComponentCount();

			for (int i = 0; i < nmembers; i++) {
				Component m = target.getComponent(i);

				if (m.isVisible()) {
					Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();

					//  Can't add the component to current row. Start a new row.

					if (rowWidth + d.width > maxWidth)	{
						addRow(dim, rowWidth, rowHeight);
						rowWidth = 0;
						rowHeight = 0;
					}

					//  Add a horizontal gap for all components after the first

					if (rowWidth != 0) {
						rowWidth += hgap;
					}

					rowWidth += d.width;
					rowHeight = Math.max(rowHeight, d.height);
				}
			}

			addRow(dim, rowWidth, rowHeight);

			// Adds back the insets and outer gaps removed when maxWidth was computed.
			dim.width += horizontalInsetsAndGap;
			dim.height += insets.top + insets.bottom + (vgap * 2);

			//  Inside a scroll pane the preferred size must be less than the
			//  size of the target containter so shrinking the container size
			//  works correctly. Removing the horizontal gap does this.

			Container scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);

			if (scrollPane != null && target.isValid()) {
				dim.width -= (hgap + 1);
			}

			return dim;
		}
	}

	/*
	 *  A new row has been completed. Use the dimensions of this row
	 * to update the preferred size for the container.
	 *
	 *@param  dim   update the width and height when appropriate
	 *@param  rowWidth   the width of the row to add
	 *@param  rowHeight   the height of the row to add
	 */
	private void addRow(Dimension dim, int rowWidth, int rowHeight) {
		dim.width = Math.max(dim.width, rowWidth);

		// The vertical gap goes only between rows, not above the first one.
		if (dim.height > 0)
			dim.height += getVgap();

		dim.height += rowHeight;
	}
}
