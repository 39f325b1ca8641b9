package it.drarivo.imageviewer.display;

import app.viewer.DicomImage;
import app.viewer.ImageMouseHandler;
import app.viewer.Point3D;
import app.viewer.Series;
import app.viewer.SeriesListener;
import app.viewer.SwingUtils;
import app.viewer.ThickSlabImage;

import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * One cell of the image grid of a <code>MultiImagePanel</code>.
 */
public class ImageDisplayPanel2 extends ImageDisplayPanel implements SeriesListener {

	private static final Object placeholderIconLock = new Object();
	private static SVGIcon placeholderIcon = null;

	protected MultiImagePanel displayState = null;
	protected ImageMouseHandler mouseHandler = null;
	protected DropTarget dropTarget = null;
	protected int slabThickness = 1;
	protected String leftLabel = null;
	protected String rightLabel = null;

	public ImageDisplayPanel2(ImageViewer viewer, MultiImagePanel displayState, int index) {
		super(viewer, index);
		this.displayState = displayState;
	}

	/** The shared icon painted while an image is not loaded; callers resize it under its lock. */
	public static SVGIcon getPlaceholderIcon() {
		// The icon is loaded once, on first use, under the lock.
		synchronized (placeholderIconLock) {
			if (placeholderIcon == null)
				placeholderIcon = SwingUtils.loadSvgIcon("EmptyImage.svg");
			return placeholderIcon;
		}
	}

	public static Object getPlaceholderIconLock() {
		return placeholderIconLock;
	}

	public MultiImagePanel getDisplayState() {
		return displayState;
	}

	public int getIndex() {
		return imageIndex;
	}

	public void setIndex(int index) {
		this.imageIndex = index;
	}

	@Override
	public void initPanel() {
		super.initPanel();
		attachHandlers();
	}

	@Override
	public void disposePanel() {
		detachHandlers();
		super.disposePanel();
	}

	/** Installs the mouse handler and the drop target. */
	public void attachHandlers() {
		// Calling this twice would register the handler twice, so a second call does nothing.
		if (mouseHandler != null)
			return;
		mouseHandler = new ImageMouseHandler(viewer2, this);
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
		addMouseWheelListener(mouseHandler);
		dropTarget = new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, mouseHandler);
	}

	public void detachHandlers() {
		if (mouseHandler == null)
			return;
		removeMouseListener(mouseHandler);
		removeMouseMotionListener(mouseHandler);
		removeMouseWheelListener(mouseHandler);
		if (dropTarget != null)
			dropTarget.setActive(false);
		dropTarget = null;
		mouseHandler = null;
	}

	/** The cell listens to both the image and its series, so both registrations are moved together. */
	@Override
	protected void updateListeners(DicomImage oldImage, DicomImage newImage) {
		super.updateListeners(oldImage, newImage);
		// Returning on the same image avoids a second registration. When both images share a
		// series, the remove runs before the add, so the listener stays registered.
		if (oldImage == newImage)
			return;
		if (oldImage != null && oldImage.getSeries() != null)
			oldImage.getSeries().removeListener(this);
		if (newImage != null && newImage.getSeries() != null)
			newImage.getSeries().addListener(this);
	}

	public void onImageAdded(Series series, DicomImage img) {
	}

	/** A replacement of the image shown here (e.g. its original version) swaps the display. */
	public void onImageReplaced(Series series, DicomImage oldImage, DicomImage newImage) {
		if (oldImage == image)
			setCurrentImage(newImage, true);
	}

	public void onSelectedChanged(Series series, boolean selected) {
	}

	public void onCineChanged(Series series, boolean cine) {
	}

	public void loadImage(DicomImage img, float zoom, boolean fit, boolean repaint) {
		setCurrentImage(img, zoom, fit, repaint);
	}

	public void setImage(DicomImage img, boolean repaint) {
		setCurrentImage(img, repaint);
	}

	public void clear() {
		setCurrentImage(null, 1f, isFitToPanel(), true);
	}

	public void refresh() {
		renderScaledImage();
		repaint();
	}

	public void redraw() {
		repaint();
	}

	public float getZoom() {
		return getZoomFactor();
	}

	public void setZoom(float zoom, boolean refreshImage) {
		setZoomFactor(zoom);
		// An explicit zoom leaves fit-to-panel mode.
		setFitToPanel(false);
		if (refreshImage)
			refresh();
	}

	public boolean isFitImage() {
		return isFitToPanel();
	}

	public int getViewX() {
		return offsetX;
	}

	public int getViewY() {
		return offsetY;
	}

	public void setViewPosition(int x, int y) {
		setOffset(x, y);
	}

	public void setLeftLabel(String label) {
		leftLabel = label;
		repaint();
	}

	public void setRightLabel(String label) {
		rightLabel = label;
		repaint();
	}

	public BufferedImage renderImage(Rectangle2D.Double region) {
		return renderRegion(region);
	}

	/**
	 * Shows the 3D cursor at the projection of the point on the shown image, hidden when it falls
	 * outside; the point comes from the image with the given SOP instance UID in another panel.
	 */
	public void selectAt(Point3D point, String sopInstanceUid) {
		DicomImage img = image;
		if (img == null || point == null) {
			setCrossPosition(-1, -1);
			return;
		}
		double dx = point.getX() - img.getCenterX(), dy = point.getY() - img.getCenterY(), dz = point.getZ() - img.getCenterZ();
		// u and v are the offsets from the image centre along the row and column directions, in
		// pixels of that image.
		double u = (dx * img.getRowX() + dy * img.getRowY() + dz * img.getRowZ()) / img.getPixelSpacingX(0, 0);
		double v = (dx * img.getColX() + dy * img.getColY() + dz * img.getColZ()) / img.getPixelSpacingY(0, 0);
		if (u >= 0 && u < img.getDataset().getRows() && v >= 0 && v < img.getDataset().getColumns())
			setCrossPosition((int) (u * getZoomFactor() + getOffsetX()), (int) (v * getZoomFactor() + getOffsetY()));
		else
			setCrossPosition(-1, -1);
	}

	public int getSlabThickness() {
		return slabThickness;
	}

	public void setSlabThickness(int thickness) {
		// Values below 1 are raised to 1, which turns the slab off.
		slabThickness = Math.max(1, thickness);
		repaint();
	}

	public boolean isSlabEnabled() {
		return slabThickness > 1;
	}

	/** With the slab on, draws the MIP of the frames around the shown one, picked as syncSlab of the MPR panels picks them. */
	@Override
	protected void paintFrame(Graphics2D g2, Rectangle2D.Double imageRect, Rectangle2D.Double panelRect) {
		DicomImage img = image;
		// Without the slab, or for an image with state below 1, the frame is painted as usual.
		if (!isSlabEnabled() || img == null || img.getState() < 1) {
			super.paintFrame(g2, imageRect, panelRect);
			return;
		}
		// The slab spans slabThickness frames with any odd extra one in front. For example, 4
		// gives front 1 and back 1, the sum 2 is below 3, so front becomes 2 and frames
		// current-2..current+1 are used. 3 gives 1 and 1.
		int front = (slabThickness - 1) / 2, back = front;
		if (front + back < slabThickness - 1)
			++front;
		Series series = img.getSeries();
		ThickSlabImage slab = new ThickSlabImage();
		// The range is clamped to the series, so near its first or last image the slab holds fewer
		// frames than slabThickness.
		for (int i = Math.max(img.getCurrentFrame() - front, 0); i <= Math.min(img.getCurrentFrame() + back, series.getImageCount() - 1); i++)
			slab.addSource(series.getImage(i));
		AffineTransform at = AffineTransform.getTranslateInstance(imageRect.x, imageRect.y);
		at.scale(getZoomFactor(), getZoomFactor());
		g2.drawRenderedImage(slab, at);
	}

	@Override
	public void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		// With no imageLock, only the base painting is done.
		if (imageLock == null)
			return;
		Graphics2D g2 = (Graphics2D) graphics;
		DicomImage img = image;
		if (img != null && img.getState() < 1) {
			// The icon is shared by every cell, so resizing and painting stay under one lock.
			// Without it, another cell could resize the icon between the two steps.
			synchronized (placeholderIconLock) {
				SVGIcon icon = getPlaceholderIcon();
				int side = Math.min(getWidth(), getHeight()) / 2;
				icon.setPreferredSize(new Dimension(side, side));
				icon.paintIcon(this, g2, (getWidth() - side) / 2, (getHeight() - side) / 2);
			}
		}
		g2.setColor(Color.WHITE);
		int y = getHeight() / 2;
		if (leftLabel != null)
			g2.drawString(leftLabel, getInsets().left + 4, y);
		if (rightLabel != null)
			g2.drawString(rightLabel, getWidth() - getInsets().right - 4 - g2.getFontMetrics().stringWidth(rightLabel), y);
	}
}
