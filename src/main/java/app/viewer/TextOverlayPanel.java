package app.viewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.AbstractBorder;

/**
 * Popup shown next to the overlay text line selected in a corner editor: the line's description
 * and its elements. Its border points at the selected row.
 */
public class TextOverlayPanel extends JPanel implements ElementPanel, LinesListener
{
	/**
	 * Outline with a pointer on the left (side 0) or right (side 1) edge, offset pixels from the
	 * top.
	 */
	public static class SideBorder extends AbstractBorder
	{
		private static final int POINTER = 8;
		private int side = 0;
		private int offset = 16;
		private Color color = new Color(130, 152, 188);

		public int getSide()
		{ return side; }

		public void setSide(int side)
		{ this.side = side; }

		public int getOffset()
		{ return offset; }

		public void setOffset(int offset)
		{ this.offset = offset; }

		@Override
		public Insets getBorderInsets(Component c)
		{
			// The pointer side gets POINTER extra pixels of inset so the title and list never
			// overlap the arrow. Any side other than 0 or 1 reserves no pointer space on either
			// edge.
			return new Insets(4, (side == 0) ? POINTER + 4 : 4, 4, (side == 1) ? POINTER + 4 : 4);
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
		{
			Graphics2D g2d = (Graphics2D) g;
			// The Graphics is shared with the rest of the painting, so its color is put back at
			// the end.
			Color old = g2d.getColor();
			g2d.setColor(color);
			int left = x + ((side == 0) ? POINTER : 0);
			// The -1 is there because drawRect covers width + 1 pixels. The pointer side is pulled
			// in by POINTER to leave room for the arrow.
			int right = x + width - 1 - ((side == 1) ? POINTER : 0);
			g2d.drawRect(left, y, right - left, height - 1);
			// Clamped to [y + POINTER, y + height - POINTER] so the triangle, which spans py ±
			// POINTER, stays beside the outline. With the default offset of 16 and a height of
			// 100, py is y + 16.
			int py = Math.max(y + POINTER, Math.min(y + height - POINTER, y + offset));
			Polygon pointer = new Polygon();
			// Any side other than 0 draws the pointer on the right.
			if (side == 0)
			{
				pointer.addPoint(left, py - POINTER);
				pointer.addPoint(x, py);
				pointer.addPoint(left, py + POINTER);
			}
			else
			{
				pointer.addPoint(right, py - POINTER);
				pointer.addPoint(x + width - 1, py);
				pointer.addPoint(right, py + POINTER);
			}
			g2d.fillPolygon(pointer);
			g2d.setColor(old);
		}
	}

	private OverlayTextLines model = null;
	private final SideBorder sideBorder = new SideBorder();
	private final JLabel titleLabel = new JLabel();
	private final DefaultListModel<String> elements = new DefaultListModel<String>();
	/**
	 * The listener is registered only after attach(). Until then setModel swaps the model without
	 * subscribing.
	 */
	private boolean attached = false;

	public TextOverlayPanel(OverlayTextLines model)
	{
		super(new BorderLayout(0, 4));
		this.model = model;
		setBorder(sideBorder);
		add(titleLabel, BorderLayout.NORTH);
		add(new JList<String>(elements), BorderLayout.CENTER);
		refresh();
	}

	public SideBorder getSideBorder()
	{
		return sideBorder;
	}

	/**
	 * Starts following the changes of the shown line
	 */
	public void attach()
	{
		// The flag is set even with no model, so a later setModel subscribes to the new one.
		attached = true;
		if (model != null)
			model.addListener(this);
	}

	@Override
	public void setModel(OverlayTextLines lines)
	{
		// Unsubscribes from the old model first, so it stops refreshing this panel.
		if (attached && model != null)
			model.removeListener(this);
		model = lines;
		if (attached && model != null)
			model.addListener(this);
		refresh();
		// With no model the popup is hidden. Its size follows the refreshed content.
		setVisible(model != null);
		setSize(getPreferredSize());
	}

	@Override
	public void onLinesChanged(OverlayTextLines lines)
	{
		refresh();
	}

	private void refresh()
	{
		// Cleared first, so rows never pile up across refreshes. A null model leaves an empty list
		// and a null title.
		elements.clear();
		titleLabel.setText((model != null) ? model.getDescription() : null);
		if (model != null)
			for (OverlayTextElement e : model.getElements())
				elements.addElement(e.getDetails());
		revalidate();
		repaint();
	}
}
