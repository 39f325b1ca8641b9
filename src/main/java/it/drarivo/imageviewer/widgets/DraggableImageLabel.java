package it.drarivo.imageviewer.widgets;

import app.viewer.ClientSettings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Thumbnail of an image that carries a data object. A click toggles its selection, and dragging it
 * onto another thumbnail of the same panel moves it to that position, so the panel's component
 * order is the order of the items. Flips and rotations change the shown image only; the owner
 * records them on the data object.
 */
public class DraggableImageLabel extends JLabel {
	private static final Color selectedColor = new Color(46, 116, 167);

	protected BufferedImage image;
	private Object data;
	private boolean selected = false;

	public DraggableImageLabel(BufferedImage source) {
		super("", SwingConstants.CENTER);
		this.image = source;
		setOpaque(true);
		setBackground(Color.black);
		// Draws the initial unselected border.
		setSelected(false);
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				setSelected(!selected);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// mouseReleased also fires at the end of a plain click, but moveTo ignores
				// releases inside the label.
				moveTo(e.getPoint());
			}
		};
		addMouseListener(mouse);
		updateIcon();
	}

	/**
	 * Places this label at the index of the sibling under the drop point, if there is one.
	 */
	private void moveTo(Point p) {
		Container parent = getParent();
		if (parent == null || contains(p))
			return;
		Point pp = SwingUtilities.convertPoint(this, p, parent);
		Component target = parent.getComponentAt(pp);
		// getComponentAt returns the parent itself over empty space. Only a sibling of exactly the
		// same class is a valid target.
		if (target == null || target == this || target == parent || target.getClass() != getClass())
			return;
		// Removing this label first shifts later indices down. Example: with [A,B,C], dropping A
		// on C gives index 2 and yields [B,C,A]; dropping C on A gives index 0 and yields [C,A,B].
		int index = parent.getComponentZOrder(target);
		parent.remove(this);
		parent.add(this, index);
		parent.revalidate();
		parent.repaint();
	}

	/**
	 * Scales the image into the label's preferred size, or into a square of the configured
	 * thumbnail size (at least 120 pixels) when no size was set.
	 */
	public void updateIcon() {
		if (image == null) {
			setIcon(null);
			return;
		}
		int size = Math.max(120, ClientSettings.getInstance().getThumbnailsSize());
		// The first call fixes the preferred size, and later calls reuse it.
		Dimension box = isPreferredSizeSet() ? getPreferredSize() : new Dimension(size, size);
		if (!isPreferredSizeSet())
			setPreferredSize(box);
		// Leaves a 4-pixel margin on each side. Example: a 120 box and a 400x200 image give
		// min(112/400, 112/200) = 0.28, so the icon is 112x56.
		double scale = Math.min((box.width - 8) / (double)image.getWidth(), (box.height - 8) / (double)image.getHeight());
		// Keeps very thin images at least 1 pixel on each side.
		int w = Math.max(1, (int)(image.getWidth() * scale));
		int h = Math.max(1, (int)(image.getHeight() * scale));
		setIcon(new ImageIcon(image.getScaledInstance(w, h, Image.SCALE_SMOOTH)));
	}

	private void transform(AffineTransform at, int width, int height) {
		if (image == null)
			return;
		// The result has no alpha channel, so transparent areas become black.
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		g.drawImage(image, at, null);
		g.dispose();
		image = result;
		updateIcon();
	}

	public void flipHorizontal() {
		if (image != null)
			transform(new AffineTransform(-1, 0, 0, 1, image.getWidth(), 0), image.getWidth(), image.getHeight());
	}

	public void flipVertical() {
		if (image != null)
			transform(new AffineTransform(1, 0, 0, -1, 0, image.getHeight()), image.getWidth(), image.getHeight());
	}

	public void rotateRight() {
		if (image != null)
			transform(new AffineTransform(0, 1, -1, 0, image.getHeight(), 0), image.getHeight(), image.getWidth());
	}

	public void rotateLeft() {
		if (image != null)
			transform(new AffineTransform(0, -1, 1, 0, 0, image.getWidth()), image.getHeight(), image.getWidth());
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		// Both states use a 3-pixel border, so selecting never changes the label's size.
		setBorder(BorderFactory.createLineBorder(selected ? selectedColor : Color.darkGray, 3));
	}
}
