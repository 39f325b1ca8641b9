/*
 * Draws a left or right breast icon, chosen from the image's laterality values, and on it a line
 * showing where the plane of the currently displayed image crosses a fixed square plane centred on
 * the series' middle image. update() reads the current image from the owning panel, picks the
 * icon, maps the square onto the icon's pixels and stores the clipped crossing as highlightLine.
 * paint() then draws the icon, that line and a border at the position given by setPosition.
 * Because paint() only reuses what update() left behind, update() must run again whenever the
 * displayed image changes. Most failed checks in update() clear the icon, which makes paint() draw
 * nothing.
 */
package it.drarivo.imageviewer.display;

import app.viewer.ViewerSettings;
import app.viewer.DicomImage;
import app.viewer.Point3D;
import app.viewer.Series;
import app.viewer.SwingUtils;

import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class BreastOverlay {

	/**
	 * Shared by every instance; update() resizes whichever icon it picks to this overlay's size,
	 * so the last size applied wins for all overlays using that icon.
	 */
	public static final SVGIcon leftBreastIcon;
	public static final SVGIcon rightBreastIcon;
	static {
		leftBreastIcon = SwingUtils.loadSvgIcon("LeftBreast.svg");
		leftBreastIcon.setPreferredSize(new Dimension(64,64));
		rightBreastIcon = SwingUtils.loadSvgIcon("RightBreast.svg");
		rightBreastIcon.setPreferredSize(new Dimension(64,64));
	}
	
	private double pivotX = 0;
	/**
	 * Axes of the fixed plane the icon stands for: with these values rows run along +x and columns
	 * along -z, so the icon shows a plane of constant y through the middle image.
	 */
	private double rowX = 1;
	private double rowY = 0;
	private double rowZ = 0;
	private double colX = 0;
	private double colY = 0;
	private double colZ = -1;
	/**
	 * Top-left corner of the square mapped onto the icon, recomputed by each update() from the
	 * series' middle image.
	 */
	private double originX = 0;
	private double originY = 0;
	private double originZ = 0;
	/**
	 * Crossing segment in icon pixels, relative to the icon's top-left corner; paint() adds the
	 * drawing position to it.
	 */
	private Line2D.Double highlightLine = null;
	private int posX = 0;
	private int posY = 0;
	private int shiftX = 0;
	/**
	 * Applied to the icon only inside update(), so a setSize call shows up after the next
	 * update().
	 */
	private Dimension size = new Dimension(64, 64);
	
	private boolean visible = true;
	
	private final ImageDisplayPanel2 model;
	
	public BreastOverlay(ImageDisplayPanel2 model) {
		this.model = model;
		// Computes the icon and line at once, so the model must already answer getCurrentImage()
		// when the overlay is built.
		update();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public void setPosition(int posX, int posY) {
		this.posX = posX;
		this.posY = posY;
	}
	
	public void setSize(Dimension size) {
		this.size = size; 
	}
	
	private SVGIcon icon;
	public synchronized void update() {
		DicomImage image = model.getCurrentImage();
		if (image == null) {
			icon = null;
			return;
		}
		Series series = image.getSeries();
		if (series == null) {
			icon = null;
			return;
		}
		// Visibility follows the global setting on every update, overriding any earlier setVisible
		// call.
		setVisible(ViewerSettings.getInstance().isTomoMiniScoutEnabled());
		// The middle image is taken at index count / 2, e.g. index 2 for both 4 and 5 images.
		DicomImage midImage = series.getImage(series.getImageCount() / 2);
		if (!image.getDataset().isTypeG()) {
			icon = null;
			return;
		}
		// An "L" in any of the frame, image or series laterality wins over an "R" elsewhere; with
		// neither value present the icon is cleared.
		if (!image.getDataset().getFrameLateralityRaw(image.getIndex()).equals("L") && 
			!image.getDataset().getImageLateralityRaw().equals("L") &&
			!image.getDataset().getLateralityRaw().equals("L")) {
			
			if (!image.getDataset().getFrameLateralityRaw(image.getIndex()).equals("R") && 
				!image.getDataset().getImageLateralityRaw().equals("R") &&
				!image.getDataset().getLateralityRaw().equals("R")) {
				icon = null;
				return;
			} else {
				icon = rightBreastIcon;
			}
		} else {
			icon = leftBreastIcon;
		}
		// The size must be set here because the per-pixel spacing below divides by the icon's
		// preferred size.
		icon.setPreferredSize(size);
		
		// Integer halves of the middle image's size, e.g. 2001 columns give 1000.
		int col = midImage.getDataset().getColumns() / 2;
		int row = midImage.getDataset().getRows() / 2;
		
		double a1 = midImage.getPixelSpacingX(0, 0);
		double a2 = midImage.getPixelSpacingY(0, 0);
		// Physical extent of the middle image, e.g. spacing 0.1 and 2000 columns give a width of
		// 200.
		double w = a1 * midImage.getDataset().getColumns();
		double h = a2 * midImage.getDataset().getRows();
		// The code adds half the extent along the row and column directions to this value, so it
		// treats it as the image's corner; with spacing 0.1 and 1000 as half the columns, the
		// point moves 100 along the row direction.
		double x0 = midImage.getCenterX();
		double y0 = midImage.getCenterY();
		double z0 = midImage.getCenterZ();
		// centre of the middle image of the series
		x0 = x0 + a1 * col * midImage.getRowX() + a2 * row * midImage.getColX();
		y0 = y0 + a1 * col * midImage.getRowY() + a2 * row * midImage.getColY();
		z0 = z0 + a1 * col * midImage.getRowZ() + a2 * row * midImage.getColZ();
		
		// the icon covers the mean of the image width and height
		double pixelwidth = (w + h) / 2 / icon.getPreferredSize().getWidth();
		// Size of one icon pixel in spacing units: with w 200, h 300 and a 64-pixel icon, each
		// pixel covers 250 / 64, about 3.9.
		double pixelheight = (w + h) / 2 / icon.getPreferredSize().getHeight();
		double w2 = (w + h) / 2;
		// Corner of a square of side w2 centred on the middle image: with w2 250 it lies 125 back
		// along each axis, that is x0 - 125 and z0 + 125 with the default axes.
		this.originX = x0 - (w2 / 2) * rowX - (w2 / 2) * colX;
		this.originY = y0 - (w2 / 2) * rowY - (w2 / 2) * colY;
		this.originZ = z0 - (w2 / 2) * rowZ - (w2 / 2) * colZ;

		List<Point2D.Double> layers = new ArrayList<Point2D.Double>();
		List<Point3D> layers3D = new ArrayList<Point3D>();
		
		// The clipping further down treats this position as the corner where the displayed image's
		// row and column extents start at zero.
		double pivotX = image.getCenterX();
		double pivotY = image.getCenterY();
		double pivotZ = image.getCenterZ();
		
		// Double.MAX_VALUE is taken as an unknown position or direction here and in the checks
		// below, and clears the icon.
		if (pivotX == Double.MAX_VALUE || pivotY == Double.MAX_VALUE || pivotZ == Double.MAX_VALUE) {
			icon = null;
			return;
		}

		double normX = image.getRowX();
		double normY = image.getRowY();
		double normZ = image.getRowZ();
		double normX2 = image.getColX();
		double normY2 = image.getColY();
		double normZ2  = image.getColZ();
		
		if (normX == Double.MAX_VALUE || normY == Double.MAX_VALUE || normZ == Double.MAX_VALUE
				|| normX2 == Double.MAX_VALUE || normY2 == Double.MAX_VALUE || normZ2 == Double.MAX_VALUE) {
			icon = null;
			return;
		}
		
		double rx0 = normX;
		double ry0 = normY;
		double rz0 = normZ;
		double d = Math.sqrt(rx0 * rx0 + ry0 * ry0 + rz0 * rz0);
		rx0 /= d;
		ry0 /= d;
		rz0 /= d;
		
		double cx0 = normX2;
		double cy0 = normY2;
		double cz0 = normZ2;
		d = Math.sqrt(cx0 * cx0 + cy0 * cy0 + cz0 * cz0);
		cx0 /= d;
		cy0 /= d;
		cz0 /= d;
			
		// The Y spacing times the row count gives the image's extent down its columns, and the X
		// spacing times the column count its extent along its rows.
		double rowSpacing = image.getPixelSpacingY(0, 0);
		double colSpacing = image.getPixelSpacingX(0, 0);
		int les = image.getDataset().getRows();
		if (les == 0) {
			icon = null;
			return;
		}
		int col2 = image.getDataset().getColumns();
		if (col2 == 0) {
			icon = null;
			return;
		}
		
		// normal of the displayed image plane
		double nx = ry0 * cz0 - rz0 * cy0;
		// This is the standard cross product of the row and column directions, with the y term
		// written with its sign flipped.
		double ny = -(rx0 * cz0 - rz0 * cx0);
		double nz = rx0 * cy0 - ry0 * cx0;
		
		double x00 = originX;
		double y00 = originY;
		double z00 = originZ;
		if (x00 == Double.MAX_VALUE || y00 == Double.MAX_VALUE || z00 == Double.MAX_VALUE) {
			icon = null;
			return;
		}
		
		if (rowX == Double.MAX_VALUE || rowY == Double.MAX_VALUE || rowZ == Double.MAX_VALUE 
				|| colX == Double.MAX_VALUE || colY == Double.MAX_VALUE || colZ == Double.MAX_VALUE) {
			icon = null;
			return;
		}
		
		double rx = rowX;
		double ry = rowY;
		double rz = rowZ;
		d = Math.sqrt(rx * rx + ry * ry + rz * rz);
		rx /= d;
		ry /= d;
		rz /= d;
		
		double cx = colX;
		double cy = colY;
		double cz = colZ;
		d = Math.sqrt(cx * cx + cy * cy + cz * cz);
		cx /= d;
		cy /= d;
		cz /= d;
		
		double centerXSpacing = pixelwidth;
		double centerYSpacing = pixelheight;
		
		double centerX = originX;
		double centerY = originY;
		double centerZ = originZ;

		// Icon height (bb) and width (bb2) in pixels, which the edge tests use as the icon's
		// extent.
		int bb = (int)icon.getPreferredSize().getHeight();
		if (bb == 0) {
			icon = null;
			return;
		}

		int bb2 = (int)icon.getPreferredSize().getWidth();
		if (bb2 == 0) {
			icon = null;
			return;
		}
		
		// intersect the image plane with the four borders of the icon
		if (Math.abs(nx * rx + ny * ry + nz * rz) > 1./1000) {
			// k is the distance along the top edge at which n·(point - pivot) becomes zero, solved
			// as -n·(origin - pivot) / n·r. The guard skips edges nearly parallel to the plane,
			// where that divisor is close to zero. A hit within the edge, with 0.001 slack at both
			// ends, is stored in icon pixels (k over the pixel size) and in 3D.
			double k = (-nx * (centerX - pivotX) + -ny * (centerY - pivotY) + -nz * (centerZ - pivotZ)) / (nx * rx + ny * ry + nz * rz);
			if (k > -0.001 && k < (bb2 - 1) * centerXSpacing + 0.001) {
				Point2D.Double layer = new Point2D.Double(k / ((bb2 - 1) * centerXSpacing) * (bb2 - 1), 0);
				Point3D layer3D = new Point3D(centerX + k * rx, centerY + k * ry, centerZ + k * rz);
				layers.add(layer);
				layers3D.add(layer3D);
			}
		}
		if (Math.abs(nx * rx + ny * ry + nz * rz) > 1./1000) {
			// Bottom edge: the same test starting bb - 1 pixels down the column axis, giving pixel
			// y = bb - 1.
			double centerX2 = centerX + (bb - 1) * centerYSpacing * cx;
			double centerY2 = centerY + (bb - 1) * centerYSpacing * cy;
			double centerZ2 = centerZ + (bb - 1) * centerYSpacing * cz;
			double k = (-nx * (centerX2 - pivotX) + -ny * (centerY2 - pivotY) + -nz * (centerZ2 - pivotZ)) / (nx * rx + ny * ry + nz * rz);
			if (k > -0.001 && k < (bb2 - 1) * centerXSpacing + 0.001) {
				Point2D.Double layer = new Point2D.Double(k / ((bb2 - 1) * centerXSpacing) * (bb2 - 1), bb - 1);
				Point3D layer3D = new Point3D(centerX2 + k * rx, centerY2 + k * ry, centerZ2 + k * rz);
				layers.add(layer);
				layers3D.add(layer3D);
			}
		}
		if (Math.abs(nx * cx + ny * cy + nz * cz) > 1./1000) {
			// Left edge, running down the column axis from the corner, giving pixel x = 0.
			double k = (-nx * (centerX - pivotX) + -ny * (centerY - pivotY) + -nz * (centerZ - pivotZ)) / (nx * cx + ny * cy + nz * cz);
			if (k > -0.001 && k < (bb - 1) * centerYSpacing + 0.001) {
				Point2D.Double layer = new Point2D.Double(0, k / ((bb - 1) * centerYSpacing) * (bb - 1));
				Point3D layer3D = new Point3D(centerX + k * cx, centerY + k * cy, centerZ + k * cz);
				layers.add(layer);
				layers3D.add(layer3D);
			}
		}
		if (Math.abs(nx * cx + ny * cy + nz * cz) > 1./1000) {
			// Right edge, starting bb2 - 1 pixels along the row axis, giving pixel x = bb2 - 1.
			double centerX2 = centerX + (bb2 - 1) * centerXSpacing * rx;
			double centerY2 = centerY + (bb2 - 1) * centerXSpacing * ry;
			double centerZ2 = centerZ + (bb2 - 1) * centerXSpacing * rz;
			double k = (-nx * (centerX2 - pivotX) + -ny * (centerY2 - pivotY) + -nz * (centerZ2 - pivotZ)) / (nx * cx + ny * cy + nz * cz);
			if (k > -0.001 && k < (bb - 1) * centerYSpacing + 0.001) {
				Point2D.Double layer = new Point2D.Double(bb2 - 1, k / ((bb - 1) * centerYSpacing) * (bb - 1));
				Point3D layer3D = new Point3D(centerX2 + k * cx, centerY2 + k * cy, centerZ2 + k * cz);
				layers.add(layer);
				layers3D.add(layer3D);
			}
		}
		
		double x0l = 0;
		double y0l = 0;
		double z0l = 0;
		
		// Unless exactly two border hits were found (a crossing through a corner can add more),
		// the method returns with the icon set and highlightLine as it was.
		if (layers3D.size() != 2) {
			return;
		}
		Point3D layerX1 = layers3D.get(0);
		Point3D layerX2 = layers3D.get(1);
		double vx = layerX2.getX() - layerX1.getX();
		double vy = layerX2.getY() - layerX1.getY();
		double vz = layerX2.getZ() - layerX1.getZ();
		// d is the 3D length of the crossing; v is its unit direction.
		d = Math.sqrt(vx * vx + vy * vy + vz * vz);
		vx /= d;
		vy /= d;
		vz /= d;
		
		// clip the segment to the extent of the displayed image
		double startLayerPos;
		double endLayerPos;
		double dx = layerX1.getX() - pivotX;
		double dy = layerX1.getY() - pivotY;
		double dz = layerX1.getZ() - pivotZ;
		// A point at distance t along the segment lies at dx·r0 + t·RZ along the image's rows and
		// dx·c0 + t·RY down its columns. Solving for 0 and for the image width or height gives the
		// t range inside the image, swapped when the component is negative.
		double RZ = vx * rx0 + vy * ry0 + vz * rz0;
		double RY = vx * cx0 + vy * cy0 + vz * cz0;
		
		// The 1/RZ test tells +0.0 from -0.0, so a zero component still picks a branch by the sign
		// of zero.
		if (RZ > 0 || RZ == 0 && 1 / RZ == Double.POSITIVE_INFINITY) 
		{
			startLayerPos = -(dx * rx0 + dy * ry0 + dz * rz0) / RZ;
			endLayerPos = (-(dx * rx0 + dy * ry0 + dz * rz0) + col2 * colSpacing) / RZ;
		} 
		else 
		{
			endLayerPos = -(dx * rx0 + dy * ry0 + dz * rz0) / RZ;
			startLayerPos = (-(dx * rx0 + dy * ry0 + dz * rz0) + col2 * colSpacing) / RZ;
		}
		
		double startRowPos;
		double endRowPos;
		
		if (RY > 0 || RY == 0 && 1 / RY == Double.POSITIVE_INFINITY) 
		{
			startRowPos = -(dx * cx0 + dy * cy0 + dz * cz0) / RY;
			endRowPos = (-(dx * cx0 + dy * cy0 + dz * cz0) + les * rowSpacing) / RY;
		} 
		else 
		{
			endRowPos = -(dx * cx0 + dy * cy0 + dz * cz0) / RY;
			startRowPos = (-(dx * cx0 + dy * cy0 + dz * cz0) + les * rowSpacing) / RY;
		}
		
		double start, end;
		// The inside range is the later start and earlier end, e.g. starts -20 and 10, ends 80 and
		// 150 give 10 to 80 on a segment of length 100.
		if (startRowPos > startLayerPos) 
		{
			start = startRowPos;
		} 
		else 
		{
			start = startLayerPos;
		}
		
		if (start < 0) 
		{
			start = 0;
		}
		
		// A start past the segment's end or an end before its start means the image misses the
		// crossing, so the icon is cleared.
		if (start > d) 
		{
			icon = null;
			return;
		}
		
		if (endRowPos < endLayerPos) 
		{
			end = endRowPos;
		} 
		else 
		{
			end = endLayerPos;
		}
		
		if (end < 0) 
		{
			icon = null;
			return;
		}
		
		if (end > d) 
		{
			end = d;
		}
		
		// These are the same point objects stored in layers, moved in place below.
		Point2D.Double o1 = layers.get(0);
		Point2D.Double o2 = layers.get(1);
		double x1 = (o2.getX() - o1.getX());
		double y1 = (o2.getY() - o1.getY());
		double len2d = Math.sqrt(x1 * x1 + y1 * y1);
		x1 /= len2d;
		y1 /= len2d;
		
		// map the clipped 3D distances to icon pixels
		double startRatio = start * (len2d / d);
		// Converts 3D distances to icon pixels, e.g. d 100 and len2d 50 turn a start of 10 into 5
		// pixels.
		double endRatio = end * (len2d / d);
		
		// The original first hit is copied because o1 is overwritten before o2 is computed from
		// it.
		Point2D.Double startInPixel = new Point2D.Double(o1.getX(), o1.getY());
		
		o1.setLocation(startInPixel.getX() + startRatio * x1, startInPixel.getY() + startRatio * y1);
		o2.setLocation(startInPixel.getX() + endRatio * x1, startInPixel.getY() + endRatio * y1);
		
		highlightLine = new Line2D.Double(o1.getX(), o1.getY(), o2.getX(), o2.getY());
	}
	
	public void paint(Graphics g) {
		if (!visible) return;
		// Reads the field once, so the null check and the drawing use the same icon even if
		// update() runs meanwhile.
		SVGIcon icon = this.icon;
		if (icon == null) return;
		if (icon.getPreferredSize() == null) return;

		Graphics2D g2d = (Graphics2D) g;
		
		Stroke oldStroke = g2d.getStroke();
		Color oldColor = g2d.getColor();
		g2d.setColor(Color.BLACK);
		// The black fill sits behind the icon, so its transparent parts show black.
		g2d.fillRect(posX + shiftX, posY, icon.getPreferredSize().width, icon.getPreferredSize().height);
		icon.paintIcon(model, g, posX + shiftX, posY);
		if (highlightLine == null) return;
		// draw the highlight line with a black outline
		float dashArray[] = { 1f, 1f };
		BasicStroke dashed = new BasicStroke(2f);

		// The wide black stroke goes first, so the narrower cyan stroke drawn over it keeps a
		// black edge.
		g2d.setStroke(new BasicStroke(4));
		g2d.setColor(Color.BLACK);
		g2d.drawLine((int)Math.round(highlightLine.getX1() + posX + shiftX), (int)Math.round(highlightLine.getY1() + posY), (int)Math.round(highlightLine.getX2() + posX + shiftX), (int)Math.round(highlightLine.getY2() + posY));

		g2d.setStroke(dashed);
		g2d.setColor(Color.CYAN);
		g2d.drawLine((int)Math.round(highlightLine.getX1() + posX + shiftX), (int)Math.round(highlightLine.getY1() + posY), (int)Math.round(highlightLine.getX2() + posX + shiftX), (int)Math.round(highlightLine.getY2() + posY));
		
		g2d.setColor(oldColor);
		g2d.setStroke(oldStroke);
		g2d.setColor(Color.WHITE);
		
		// Drawn last so the white border sits over the icon; drawRect covers one pixel more in
		// each direction than the fill.
		g2d.drawRect(posX + shiftX, posY, icon.getPreferredSize().width, icon.getPreferredSize().height);
	}
	
}
