package app.viewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the visible components out one after the other, top to bottom (orientation 0) or left to
 * right (orientation 1), separated by the gap. Alignments are 0 = leading, 1 = center,
 * 2 = trailing: setAlignment places each component across the run, the horizontal and vertical
 * alignments place the whole run in the container. Fill (or fillWidth) stretches the components
 * across the run.
 */
public class ColumnLayout implements LayoutManager {

	protected int gap = 5;
	protected int orientation = 0;
	protected int alignment = 0;
	protected int fill = 0;
	protected int horizontalAlignment = 0;
	protected int verticalAlignment = 0;

	public ColumnLayout() {
	}

	public ColumnLayout(int gap) {
		this.gap = gap;
	}

	public void setGap(int gap) {
		this.gap = gap;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public void setFill(int fill) {
		this.fill = fill;
	}

	public void setFillWidth(boolean fillWidth) {
		this.fill = fillWidth ? 1 : 0;
	}

	public void setHorizontalAlignment(int alignment) {
		this.horizontalAlignment = alignment;
	}

	public void setVerticalAlignment(int alignment) {
		this.verticalAlignment = alignment;
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	/**
	 * Sums the sizes along the run and takes the largest across it, counting only visible
	 * components. Three visible rows 20 high with gap 5 give 20*3 + 2*5 = 70, plus insets.
	 */
	private Dimension layoutSize(Container parent, boolean preferred) {
		synchronized (parent.getTreeLock()) {
			int along = 0;
			int across = 0;
			int count = 0;
			for (Component c : parent.getComponents()) {
				if (!c.isVisible())
					continue;
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				along += (orientation == 0) ? d.height : d.width;
				across = Math.max(across, (orientation == 0) ? d.width : d.height);
				count++;
			}
			// Gaps fall only between components; max keeps an empty container at 0, not -gap.
			along += Math.max(0, count - 1) * gap;
			Insets in = parent.getInsets();
			if (orientation == 0)
				return new Dimension(across + in.left + in.right, along + in.top + in.bottom);
			return new Dimension(along + in.left + in.right, across + in.top + in.bottom);
		}
	}

	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets in = parent.getInsets();
			int width = parent.getWidth() - in.left - in.right;
			int height = parent.getHeight() - in.top - in.bottom;
			Dimension pref = preferredLayoutSize(parent);
			// The run always takes its preferred length. Extra room along it is never shared out
			// to the components.
			int runAlong = (orientation == 0) ? pref.height - in.top - in.bottom : pref.width - in.left - in.right;
			int runAcross = (orientation == 0) ? width : height;
			// Free space never drops below 0. A container smaller than the run lets components run
			// past its trailing edge instead of moving them back.
			int freeX = Math.max(0, width - ((orientation == 0) ? (fill != 0 ? width : pref.width - in.left - in.right) : runAlong));
			int freeY = Math.max(0, height - ((orientation == 0) ? runAlong : (fill != 0 ? height : pref.height - in.top - in.bottom)));
			// The alignment over 2 gives 0, half or all of the free space. With 40 px free, center
			// moves the run by 20.
			int x = in.left + freeX * horizontalAlignment / 2;
			int y = in.top + freeY * verticalAlignment / 2;
			int blockAcross = (fill != 0) ? runAcross : ((orientation == 0) ? pref.width - in.left - in.right : pref.height - in.top - in.bottom);
			for (Component c : parent.getComponents()) {
				if (!c.isVisible())
					continue;
				Dimension d = c.getPreferredSize();
				int size = (orientation == 0) ? d.width : d.height;
				// Without fill, a component is never wider across the run than the container; with
				// fill, all take the full block.
				int cross = (fill != 0) ? blockAcross : Math.min(size, runAcross);
				// With fill, cross equals blockAcross and the shift is always 0.
				int shift = (blockAcross - cross) * alignment / 2;
				if (orientation == 0) {
					c.setBounds(x + shift, y, cross, d.height);
					y += d.height + gap;
				} else {
					c.setBounds(x, y + shift, d.width, cross);
					x += d.width + gap;
				}
			}
		}
	}
}
