/*
 * Models one circle, ellipse or point region on an image as a bounding box in image pixel
 * coordinates, kept in an Ellipse2D.Float that the mouse handlers, drawing, transform and
 * presentation-state code all share. A new region is built by startDrag, which anchors a zero-size
 * box at the press point, then drag and press, which stretch the box from that anchor through
 * setBounds until press sets enabled. After that, release picks up one of eight handles or the
 * body, storing the opposite corner as the new anchor, and the next press or drag resizes through
 * setBounds or moves through moveBy. The load method builds the box from a stored graphic's
 * points, and onChange writes it back as one-based PIXEL points in a new graphic layer. The draw
 * method scales the box by the zoom factor and offsets it to the screen.
 */
package app.viewer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;

import javax.swing.JPanel;

/**
 * Region tool whose geometry is always held as an axis-aligned bounding box, with the circle,
 * ellipse or point form chosen by type.
 */
public class EllipseRegion extends EditTool {
	/**
	 * Stays null until the first setBounds or a successful load; draw, hitTest, onChange, moveBy
	 * and the rotate and flip methods do nothing while it is null.
	 */
	protected Ellipse2D.Float shape	 		= null;
	/**
	 * Chooses fill over outline in draw, is read from the graphic's visible flag in load, and is
	 * written back to that flag in onChange.
	 */
	protected boolean filled				= false;
	/**
	 * Compared case-insensitively with CIRCLE, ELLIPSE and POINT; it picks the point layout and
	 * layer name in onChange and the drawing style in draw.
	 */
	protected String type					= "ELLIPSE";
	/**
	 * Fixed corner in image coordinates while a box is created or resized; startDrag sets it to
	 * the first press point, and release sets it to the corner or edge opposite the grabbed
	 * handle.
	 */
	protected double anchorX				= 0;
	protected double anchorY				= 0;
	/**
	 * Release clears all eight handle flags and then sets at most one, and press and drag test
	 * them in this order.
	 */
	protected boolean topLeftHandle			= false;
	protected boolean topMiddleHandle		= false;
	protected boolean topRightHandle		= false;
	protected boolean middleLeftHandle		= false;
	protected boolean middleRightHandle		= false;
	protected boolean bottomLeftHandle		= false;
	protected boolean bottomMiddleHandle	= false;
	protected boolean bottomRightHandle		= false;
	
	/**
	 * The tool name is set after the EditTool constructor runs, so it replaces whatever name the
	 * base class assigns.
	 */
	public EllipseRegion(DicomImage newModel) {
		super(newModel);
		name = "ELLIPSE_CIRCLE_POINT";
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The inherited clone is shallow, so the mutable shape is copied below; without that,
		// editing a clone would also move the original.
		EllipseRegion region = (EllipseRegion) super.clone();

		if (shape != null)
			region.shape = (Ellipse2D.Float) this.shape.clone();
		else
			region.shape = null;
		
		return region;
	}
	
    /** CIRCLE, ELLIPSE or POINT: the shape the drawing code makes. */
    public void setShapeType(String type) {
        this.type = type;
    }

    /**
     * Takes two opposite corners in any order, normalizes them to a box, clamps it to the image,
     * optionally squares it and stores it in shape. For example, (10,20) and (4,8) give x=4, y=8,
     * width=6, height=12.
     */
    public void setBounds(float x1, float y1, float x2, float y2, boolean constrainProportions) {
    	float X1 = 0.0f, Y1 = 0.0f, X2 = 0.0f, Y2 = 0.0f;
    	float newWidth, newHeight, newX, newY;
    	
    	// Clamp negative coordinates to zero
    	if (x1 < 0)
    		X1 = 0;
    	else
    		X1 = x1;
    	
    	if (x2 < 0)
    		X2 = 0;
    	else
    		X2 = x2;
    	
    	if (y1 < 0)
    		Y1 = 0;
    	else
    		Y1 = y1;
    	
    	if (y2 < 0)
    		Y2 = 0;
    	else
    		Y2 = y2;
    	  
        // Whichever corner has the smaller coordinate becomes the origin, so dragging up or left
        // still gives a non-negative width and height.
        if (X1 <= X2) {
        	newX = X1;
        	newWidth = X2 - X1;
        } else {
            newX = X2;
            newWidth = X1 - X2;
        }
    	
        if (Y1 <= Y2) {
            newY = Y1;
            newHeight = Y2 - Y1;
        } else {
            newY = Y2;
            newHeight = Y1 - Y2;
        }
 
        // Keep the drawn region within the image bounds
        if (model != null && model.getRenderedImage() != null) {
            RenderedImage image = model.getRenderedImage();
            // With an image 100 wide, newX=90 and newWidth=20 is cut to width 10, so the right
            // edge lands on the image edge.
            if (newX > image.getWidth())
            	newX = image.getWidth();
            
            if (newX < 0)
            	newX = 0;
            
            if (newX + newWidth > image.getWidth())
            	newWidth = image.getWidth() - newX;
            
            if (newY > image.getHeight())
            	newY = image.getHeight();
            
            if (newY < 0)
            	newY = 0;
            
            if (newY + newHeight > image.getHeight())
            	newHeight = image.getHeight() - newY;
        }
        
        // Squares the box by shrinking the longer side to the shorter, moving the origin when
        // needed so that the corner matching the anchor (isNear with tolerance 0.5) stays put. For
        // example, x=10, y=10, w=30, h=20 with the anchor at the top-right (40,10) gives x=20 and
        // w=20, so the right edge stays at 40. If no corner matches the anchor, the box is left
        // unsquared.
        if (constrainProportions) {
        	if (newHeight < newWidth) {
        		if (isNear(anchorX,anchorY,newX,newY,0.5))
        			newWidth = newHeight;
        		else if (isNear(anchorX,anchorY,newX+newWidth,newY,0.5)) {
        			newX += newWidth - newHeight;
        			newWidth = newHeight;
        		}
        		else if (isNear(anchorX,anchorY,newX+newWidth,newY+newHeight,0.5)) {
        			newX += newWidth - newHeight;
        			newWidth = newHeight;
        		}
        		else if (isNear(anchorX,anchorY,newX,newY+newHeight,0.5))
        			newWidth = newHeight;
        	} else {
        		if (isNear(anchorX,anchorY,newX,newY,0.5))
        			newHeight = newWidth;
        		else if (isNear(anchorX,anchorY,newX+newWidth,newY,0.5))
        			newHeight = newWidth;
        		else if (isNear(anchorX,anchorY,newX+newWidth,newY+newHeight,0.5)) {
        			newY += newHeight - newWidth;
        			newHeight = newWidth;
        		}
        		else if (isNear(anchorX,anchorY,newX,newY+newHeight,0.5)) {
        			newY += newHeight - newWidth;
        			newHeight = newWidth;
        		}
        	}
        }
        
        // The first call creates the shape; later calls change its fields in place, so the same
        // object is kept.
        if (shape == null)
        	shape = new Ellipse2D.Float(newX, newY, newWidth, newHeight);
        else {
        	shape.x = newX;
        	shape.y = newY;
        	shape.width = newWidth;
        	shape.height = newHeight;
        }
        
        refresh();
    }

    /**
     * Rebuilds shape from a stored graphic. Every exit sets enabled, so a loaded region is never
     * in creation mode. Labels other than CIRCLE, ELLIPSE or POINT, a wrong row count, or a points
     * array of the wrong length return early with shape and filled unchanged.
     */
    public void load(GraphicObject graphic, RenderedImage image, DisplayedArea displayedArea) {
    	if (graphic == null) {
    		enabled = true;
    		return;
    	}
    	
    	if (!graphic.getLabel().equalsIgnoreCase("CIRCLE") && !graphic.getLabel().equalsIgnoreCase("ELLIPSE") && !graphic.getLabel().equalsIgnoreCase("POINT")) {
    		enabled = true;
    		return;
    	}
    		
    	// Keeps the graphic's own letter case; later comparisons ignore case.
    	type = graphic.getLabel();
    	// The expected rows are 2 for CIRCLE (center and rim point), 4 for ELLIPSE (two axis
    	// endpoints each) and 1 for POINT.
    	int rows = graphic.getRows();
    	if (graphic.getLabel().equalsIgnoreCase("CIRCLE")) {
    		if (rows != 2) {
    			enabled = true;
    			return;
    		}
    	} else if (graphic.getLabel().equalsIgnoreCase("ELLIPSE")) {
    		if (rows != 4) {
    			enabled = true;
    			return;
    		}
    	} else if (graphic.getLabel().equalsIgnoreCase("POINT")) {
    		if (rows != 1) {
    			enabled = true;
    			return;
    		}
    	}
    	
		filled = graphic.isVisible();
		float[] points = graphic.getPoints();
		// Each row holds one x/y pair
		if (points == null || points.length != rows * 2) {
			enabled = true;
			return;
		}

		if (graphic.getLabel().equalsIgnoreCase("CIRCLE")) {
			// Extract the coordinates of the circle, the first is the center of the circle and the second is a point on the
			// circle's circumference.
			Point2D.Float p1 = null, p2 = null;
			double radius = 0;
			// PIXEL points are one-based and lose 1 here. DISPLAY points are scaled by the image
			// size when no displayed area is given, and otherwise are mapped through
			// displayedArea. Any other graphic type leaves p1 null, so shape is kept. For example,
			// PIXEL (51,41) and (61,41) give center (50,40) and radius 10, so the box is
			// (40,30,20,20).
			if (graphic.getGraphicType().equalsIgnoreCase("PIXEL")) {
				p1 = new Point2D.Float(points[0] - 1, points[1] - 1);
				p2 = new Point2D.Float(points[2] - 1, points[3] - 1);
				radius = p1.distance(p2);
			} else if (graphic.getGraphicType().equalsIgnoreCase("DISPLAY")) {
	    		if (displayedArea == null) {
	    			p1 = new Point2D.Float(points[0] * image.getWidth(), points[1] * image.getHeight());
	    			p2 = new Point2D.Float(points[2] * image.getWidth(), points[3] * image.getHeight());
	    			radius = p1.distance(p2);
	    		} else {
	    			float srcX = 0, srcY = 0;
	    			
	    			srcX = displayedArea.transformX(points[0]);
	    			srcY = displayedArea.transformY(points[1]);
	    			p1 = new Point2D.Float(srcX,srcY);
	    			srcX = displayedArea.transformX(points[2]);
	    			srcY = displayedArea.transformY(points[3]);
	    			p2 = new Point2D.Float(srcX,srcY);
	    			radius = p1.distance(p2);
	    		}
			}
			
			if (p1!= null)
				shape = new Ellipse2D.Float((float) (p1.x - radius),(float) (p1.y - radius),(float) (radius * 2),(float) (radius * 2));
		} else if (graphic.getLabel().equalsIgnoreCase("ELLIPSE")) {
			Point2D.Float p1 = null, p2 = null;
			Point2D.Float p3 = null, p4 = null;
			if (graphic.getGraphicType().equalsIgnoreCase("PIXEL")) {
				p1 = new Point2D.Float(points[0] - 1, points[1] - 1);
				p2 = new Point2D.Float(points[2] - 1, points[3] - 1);
				p3 = new Point2D.Float(points[4] - 1, points[5] - 1);
				p4 = new Point2D.Float(points[6] - 1, points[7] - 1);
			} else if (graphic.getGraphicType().equalsIgnoreCase("DISPLAY")) {
	    		if (displayedArea == null) {
	    			p1 = new Point2D.Float(points[0] * image.getWidth(), points[1] * image.getHeight());
	    			p2 = new Point2D.Float(points[2] * image.getWidth(), points[3] * image.getHeight());
	    			p3 = new Point2D.Float(points[4] * image.getWidth(), points[5] * image.getHeight());
	    			p4 = new Point2D.Float(points[6] * image.getWidth(), points[7] * image.getHeight());
	    		} else {
	    			float srcX = 0, srcY = 0;
	    			
	    			srcX = displayedArea.transformX(points[0]);
	    			srcY = displayedArea.transformY(points[1]);
	    			p1 = new Point2D.Float(srcX,srcY);
	    			srcX = displayedArea.transformX(points[2]);
	    			srcY = displayedArea.transformY(points[3]);
	    			p2 = new Point2D.Float(srcX,srcY);
	    			srcX = displayedArea.transformX(points[4]);
	    			srcY = displayedArea.transformY(points[5]);
	    			p3 = new Point2D.Float(srcX,srcY);
	    			srcX = displayedArea.transformX(points[6]);
	    			srcY = displayedArea.transformY(points[7]);
	    			p4 = new Point2D.Float(srcX,srcY);
	    		}
			}
			
			// The first pair of points is one axis and the second pair the other. Only
			// axis-aligned layouts are handled; if the first axis is neither horizontal nor
			// vertical, all four values stay zero. For example, (10,50),(70,50),(40,30),(40,70)
			// give x=10, y=30, width=60, height=40.
			if (p1 != null) {
				double major = p1.distance(p2);
				double minor = p3.distance(p4);
				float x = 0, y = 0, width = 0, height = 0;
				if (p1.y == p2.y) {
					// Horizontal major axis
					if (p1.x < p2.x)
						x = p1.x;
					else
						x = p2.x;
	
					if (p3.y < p4.y)
						y = p3.y;
					else
						y = p4.y;
					
					width = (float) major;
					height = (float) minor;
				} else if (p1.x == p2.x) {
					// Vertical major axis
					if (p1.y < p2.y)
						y = p1.y;
					else
						y = p2.y;

					if (p3.x < p4.x) 
						x = p3.x;
					else
						x = p4.x;

					width = (float) minor;
					height = (float) major;
				}
				
				shape = new Ellipse2D.Float(x,y,width,height);
			}	
		} else if (graphic.getLabel().equalsIgnoreCase("POINT")) {
			Point2D.Float p = null;
			// A point is stored as an 8-by-8 box centered on it, so its center is all that
			// onChange reads back.
			double radius = 4;		// radius of 4 pixels for a point
			
			if (graphic.getGraphicType().equalsIgnoreCase("PIXEL")) {
				p = new Point2D.Float(points[0] - 1, points[1] - 1);
			} else if (graphic.getGraphicType().equalsIgnoreCase("DISPLAY")) {
	    		if (displayedArea == null)
	    			p = new Point2D.Float(points[0] * image.getWidth(), points[1] * image.getHeight());
	    		else {
	    			float srcX = 0, srcY = 0;
	    			
	    			srcX = displayedArea.transformX(points[0]);
	    			srcY = displayedArea.transformY(points[1]);
	    			p = new Point2D.Float(srcX,srcY);
	    		}
			}
			
			if (p != null) {
				shape = new Ellipse2D.Float((float) (p.x - radius),(float) (p.y - radius),(float) (radius * 2),(float) (radius * 2));
			}
		} 

		enabled = true;
    }
    
    /**
     * Appends this region to the presentation as a new graphic layer, with a reference to the
     * current series, image and frame, and one graphic object. The shape is read between
     * applyInverseTransforms and applyTransforms, so the stored points are taken from the shape as
     * applyInverseTransforms leaves it.
     */
    @Override
    public void onChange(DicomPresentationState presentation) {
    	if (shape == null)
    		return;
    	
    	GraphicLayer2 layer = new GraphicLayer2(presentation);
    	layer.setLayerDescription("");
    	// Each call takes the presentation's next layer order, and that order also forms the
    	// unique suffix of the layer name set below.
    	layer.setLayerOrder(presentation.nextGraphicLayerOrder());
		DicomObject object = model.getDataset();
		
		ReferencedSeries series = new ReferencedSeries(presentation);
		series.setSeriesUid(object.getSeriesUidCached());
		
		ReferencedImage image = new ReferencedImage(presentation);
		image.setClassUid(object.getSopClassUidCached());
		image.setInstanceUid(object.getSopInstanceUidCached());
		// Frame numbers are written as the model index plus one, following the one-based frame
		// numbering of the DICOM standard.
		image.addFrame(model.getIndex() + 1);
		
		GraphicLayer layerMembership = new GraphicLayer(presentation);
		layerMembership.addOrMergeReference(image);

		GraphicObject graphic = new GraphicObject(presentation);
		graphic.setLabel(type);
		graphic.setVisible(filled);
		graphic.setGraphicType("PIXEL");
		
        applyInverseTransforms();
		
		// A box of (40,30,20,20) gives center (50,40) and radius 10, written one-based as 51,41
		// and 61,41. Because the radius is taken from the width, a non-square box is stored as a
		// circle of that width.
		if (type.equalsIgnoreCase("CIRCLE")) {
			layer.setLayerName("CAREA_" + layer.getLayerOrder());
			graphic.setRows(2);
			float[] points = new float[4];
			double radius = shape.getWidth() / 2.0;
			// For a circle, there are 2 pairs of points. The first is the center of the circle.
			// The second point can be any point on the circumference of the circle - this uses
			// the point (shape.getCenterX() + radius,shape.getCenterY()).
			points[0] = (float) shape.getCenterX() + 1.0f;
			points[1] = (float) shape.getCenterY() + 1.0f;
			points[2] = (float) (shape.getCenterX() + radius) + 1.0f;
			points[3] = (float) (shape.getCenterY() + 1.0);
			
			graphic.setPoints(points);
		} else if (type.equalsIgnoreCase("ELLIPSE")) {
			layer.setLayerName("EAREA_" + layer.getLayerOrder());
			graphic.setRows(4);
			float[] points = new float[8];
			points[0] = (float) shape.getX() + 1.0f;
			points[1] = (float) (shape.getY() + shape.getHeight() / 2.0 + 1.0);
			points[2] = (float) (shape.getX() + shape.getWidth() + 1.0);
			points[3] = (float) (shape.getY() + shape.getHeight() / 2.0 + 1.0);
			points[4] = (float) (shape.getX() + shape.getWidth() / 2.0 + 1.0);
			points[5] = (float) shape.getY() + 1.0f;
			points[6] = (float) (shape.getX() + shape.getWidth() / 2.0 + 1.0);
			points[7] = (float) (shape.getY() + shape.getHeight() + 1.0);
			
			graphic.setPoints(points);
		} else if (type.equalsIgnoreCase("POINT")) {
			layer.setLayerName("POINT_" + layer.getLayerOrder());
			graphic.setRows(1);
			float[] points = new float[2];
			points[0] = (float) shape.getCenterX() + 1.0f;
			points[1] = (float) shape.getCenterY() + 1.0f;
			
			graphic.setPoints(points);
		}

		// The annotation takes the layer's name, which ties the graphic object to the layer added
		// to the presentation below.
		layerMembership.setLayerName(layer.getLayerName());
		layerMembership.addGraphicObject(graphic);
		
		// The series gets a clone of the image reference, while the annotation keeps the original
		// object.
		presentation.addReferencedSeriesItem(series).addOrMergeImage((ReferencedImage) image.clone());
		presentation.addGraphicLayerItem(layer);
		presentation.addGraphicAnnotationItem(layerMembership);
		
		applyTransforms();
	}

	/**
	 * Tests against the bounding box, not the ellipse, in screen pixels with a 2-pixel margin
	 * (tolerance / 2). For example, x=10, width=20, zcf=2 and ox=5 give x1=25 and x2=64, so screen
	 * x from 23 to 66 hits.
	 */
	@Override
	public boolean hitTest(int x, int y, int ox, int oy, double zcf) {
		if (shape == null)
			return false;
		
		int tolerance = 4;
		
		int x1 = (int) ((shape.x * zcf + 0.5) + ox);
		int y1 = (int) ((shape.y * zcf + 0.5) + oy);
		int x2 = (int) ((x1 + (shape.width * zcf + 0.5)) - 1);
		int y2 = (int) ((y1 + (shape.height * zcf + 0.5)) - 1);
		
		if (x >= x1 - tolerance / 2 && x <= x2 + tolerance / 2 &&
			y >= y1 - tolerance / 2 && y <= y2 + tolerance / 2)
			return true;
		
    	return false;
	}
	
	@Override
	public void draw(Graphics2D g2d, Viewport port, Rectangle2D.Double screenport, Rectangle2D.Double offscreenport, Rectangle2D.Double imageport, double zcf, boolean reverse, DisplaySettings display) {
		if (shape == null)
			return;
		
		Color oldColor = g2d.getColor();
		
		g2d.setColor(Color.YELLOW);
		float x = 0, y = 0, width = 0, height = 0;
		Ellipse2D.Float ellipse = null;
		if (type.equalsIgnoreCase("POINT")) {
			x = (float) shape.getCenterX();
			y = (float) shape.getCenterY();
			
			x = (float) (x * zcf);
			y = (float) (y * zcf);
			double radius = 4;
			
			x = (float) (x + screenport.x - radius);
			
			y = (float) (y + screenport.y - radius);
			
			width = (float) radius * 2.0f;
			height = (float) radius * 2.0f;
			
			ellipse = new Ellipse2D.Float(x,y,width,height);
		} else {
			x = (float) (shape.x * zcf + screenport.x);
			y = (float) (shape.y * zcf + screenport.y);
			width = (float) (shape.width * zcf);
			height = (float) (shape.height * zcf);
			
			ellipse = new Ellipse2D.Float(x,y,width,height);
		}
		
		// Only a non-POINT region that is not filled is outlined.
		if (!filled && !type.equalsIgnoreCase("POINT"))
			g2d.draw(ellipse);
		else
			g2d.fill(ellipse);
		
		// Handles are shown only for an active, enabled region that is not mid-drag (fixed) and
		// when reverse is false. Each handle is a red square of handleSize inside a yellow square
		// one pixel larger on every side, at the four corners and the four edge midpoints.
		if (active && !reverse && enabled && !fixed) {
	    	// Adding 0.5 before the int cast rounds the scaled edges to the nearest pixel.
	    	int leftX = (int) (shape.x * zcf + screenport.x + 0.5);
	    	int topY = (int) (shape.y * zcf + screenport.y + 0.5);
	    	int rightX = leftX + (int) (shape.width * zcf + 0.5);
	    	int bottomY = topY + (int) (shape.height * zcf + 0.5);

			g2d.setColor(Color.RED);
			g2d.drawRect((int) (leftX - handleSize / 2),(int) (topY - handleSize / 2),(int) handleSize,(int) handleSize);			
			g2d.setColor(Color.YELLOW);
			g2d.drawRect((int) (leftX - handleSize / 2 - 1),(int) (topY - handleSize / 2 - 1),(int) (handleSize + 2),(int) (handleSize + 2));			
	
			g2d.setColor(Color.RED);
			g2d.drawRect((int) (rightX - handleSize / 2),(int) (topY - handleSize / 2),(int) handleSize,(int) handleSize);			
			g2d.setColor(Color.YELLOW);
			g2d.drawRect((int) (rightX - handleSize / 2 - 1),(int) (topY - handleSize / 2 - 1),(int) (handleSize + 2),(int) (handleSize + 2));			
	
			g2d.setColor(Color.RED);
			g2d.drawRect((int) (leftX  - handleSize / 2),(int) (bottomY - handleSize / 2),(int) handleSize,(int) handleSize);			
			g2d.setColor(Color.YELLOW);
			g2d.drawRect((int) (leftX - handleSize / 2 - 1),(int) (bottomY - handleSize / 2 - 1),(int) (handleSize + 2),(int) (handleSize + 2));			
	
			g2d.setColor(Color.RED);
			g2d.drawRect((int) (rightX - handleSize / 2),(int) (bottomY - handleSize / 2),(int) handleSize,(int) handleSize);			
			g2d.setColor(Color.YELLOW);
			g2d.drawRect((int) (rightX - handleSize / 2 - 1),(int) (bottomY - handleSize / 2 - 1),(int) (handleSize + 2),(int) (handleSize + 2));			
			
			g2d.setColor(Color.RED);
			g2d.drawRect((int) ((rightX+leftX)/2 - handleSize / 2),(int) (topY - handleSize / 2),(int) handleSize,(int) handleSize);			
			g2d.setColor(Color.YELLOW);
			g2d.drawRect((int) ((rightX+leftX)/2 - handleSize / 2 - 1),(int) (topY - handleSize / 2 - 1),(int) (handleSize + 2),(int) (handleSize + 2));			

			g2d.setColor(Color.RED);
			g2d.drawRect((int) ((rightX+leftX)/2 - handleSize / 2),(int) (bottomY - handleSize / 2),(int) handleSize,(int) handleSize);			
			g2d.setColor(Color.YELLOW);
			g2d.drawRect((int) ((rightX+leftX)/2 - handleSize / 2 - 1),(int) (bottomY - handleSize / 2 - 1),(int) (handleSize + 2),(int) (handleSize + 2));			

			g2d.setColor(Color.RED);
			g2d.drawRect((int) (leftX - handleSize / 2),(int) ((bottomY+topY)/2 - handleSize / 2),(int) handleSize,(int) handleSize);			
			g2d.setColor(Color.YELLOW);
			g2d.drawRect((int) (leftX - handleSize / 2 - 1),(int) ((bottomY+topY)/2 - handleSize / 2 - 1),(int) (handleSize + 2),(int) (handleSize + 2));			

			g2d.setColor(Color.RED);
			g2d.drawRect((int) (rightX - handleSize / 2),(int) ((bottomY+topY)/2 - handleSize / 2),(int) handleSize,(int) handleSize);			
			g2d.setColor(Color.YELLOW);
			g2d.drawRect((int) (rightX - handleSize / 2 - 1),(int) ((bottomY+topY)/2 - handleSize / 2 - 1),(int) (handleSize + 2),(int) (handleSize + 2));			
		}
	
		g2d.setColor(oldColor);
	}
	
	@Override
	public void rotateLeft(int x, int y) { 
		if (shape != null)
			shape.setFrame(y - 1 - shape.y - (shape.height - 1.0f), shape.x, shape.height, shape.width);
	}
	
	@Override
	public void rotateRight(int x, int y) {
		
		if (shape != null)
			shape.setFrame(shape.y, x - 1 - shape.x - (shape.width - 1.0f), shape.height, shape.width);
	}
	
	@Override
	public void flipHorizontal(int x, int y) {
		if (shape != null)
			shape.setFrame(x - 1 - shape.x - (shape.width - 1.0f),shape.y, shape.width ,shape.height);
	}
	
	@Override
	public void flipVertical(int x, int y) {
		if (shape != null)
			shape.setFrame(shape.x, y - 1 - shape.y - (shape.height - 1.0f), shape.width, shape.height);
	}
	
	/**
	 * Clamps the shift so the whole box stays inside the image. For example, x=70 and width=20 in
	 * a 100-wide image allow at most +10, so a request of +25 moves it by 10.
	 */
	public void moveBy(double offx, double offy) {
		
		RenderedImage image = model.getRenderedImage();
		
		if (shape != null && image != null) {
			double minShiftX = -shape.x;
			double minShiftY = -shape.y;
			double maxShiftX = image.getWidth() - (shape.x + shape.width);
			double maxShiftY = image.getHeight() - (shape.y + shape.height);
			
			if (offx < minShiftX)
				offx = minShiftX;
			if (offx > maxShiftX)
				offx = maxShiftX;
			
			if (offy < minShiftY)
				offy = minShiftY;
			if (offy > maxShiftY)
				offy = maxShiftY;
			
			shape.x += (float) offx;
			shape.y += (float) offy;
			
			refresh();
		}
	}

	@Override
	public boolean startDrag(int press_x, int press_y, int ox, int oy, int mod, int mode, double zcf, JPanel canvas) {
		if (press_x < ox || press_y < oy) {
			return false;
		}

		if (!enabled) {
			cursor = crosshairCursor;
			anchorX = (press_x - ox) / zcf;
			anchorY = (press_y - oy) / zcf;
			
			setBounds((float) anchorX,(float) anchorY,(float) anchorX,(float) anchorY, false);
		}

		offsetX = (press_x - ox) / zcf;
		offsetY = (press_y - oy) / zcf;
    	return false; 
	}
	
	@Override
	public boolean press(int press_x, int press_y, int ox, int oy, int mod, double zcf, JPanel C) {
		// Clearing fixed lets draw show the handles again after a drag.
		fixed = false;
		cursor = crosshairCursor;
		
		boolean conProp = false;
		if ((mod & InputEvent.SHIFT_DOWN_MASK) != 0) {
			conProp = true;
		}
		
		if (!enabled) {
			setBounds((float) anchorX,(float) anchorY,(float) ((press_x - ox) / zcf),(float) ((press_y - oy) / zcf), conProp);
			enabled = true;
			return true;
		}
		else if (topLeftHandle) {
			active = true;
			setBounds((float) ((press_x - ox) / zcf),(float) ((press_y - oy) / zcf),(float) anchorX,(float) anchorY, conProp);
		}
		else if (topMiddleHandle) {
			active = true;
			// With the anchor at the bottom-right, x1 stays at shape.x, so only the top edge
			// follows the pointer.
			setBounds(shape.x,(float) ((press_y - oy) / zcf),(float) anchorX,(float) anchorY, conProp);
		}
		else if (topRightHandle) {
			active = true;
			setBounds((float) ((press_x - ox) / zcf),(float) ((press_y - oy) / zcf),(float) anchorX,(float) anchorY, conProp);
		}
		else if (middleLeftHandle) {
			active = true;
			setBounds((float) ((press_x - ox) / zcf),shape.y,(float) anchorX,(float) anchorY, conProp);
		}
		else if (middleRightHandle) {
			active = true;
			setBounds((float) anchorX,(float) anchorY,(float) ((press_x - ox) / zcf),shape.y + shape.height, conProp);
		}
		else if (bottomLeftHandle) {
			active = true;
			setBounds((float) anchorX,(float) anchorY,(float) ((press_x - ox) / zcf),(float) ((press_y - oy) / zcf), conProp);
		}
		else if (bottomMiddleHandle) {
			active = true;
			setBounds((float) anchorX,(float) anchorY,shape.x + shape.width,(float) ((press_y - oy) / zcf), conProp);
		}
		else if (bottomRightHandle) {
			active = true;
			setBounds((float) anchorX,(float) anchorY,(float) ((press_x - ox) / zcf),(float) ((press_y - oy) / zcf), conProp);
		}
		else if (dragging) {
			active = true;
			// The move delta is measured from the offset left by startDrag or the last drag; press
			// does not update that offset.
			moveBy((press_x - ox) / zcf - offsetX,(press_y - oy) / zcf - offsetY);
		}
		
		return false; 
	}
	
	@Override
	public boolean drag(int drag_x, int drag_y, int ox, int oy, int mod, double zcf, JPanel C) { 
		boolean conProp = false;
		if ((mod & InputEvent.SHIFT_DOWN_MASK) != 0) {
			conProp = true;
		}
		
		if (!enabled) {
			cursor = crosshairCursor;
			setBounds((float) anchorX,(float) anchorY,(float) ((drag_x - ox) / zcf),(float) ((drag_y - oy) / zcf), conProp);
		}
		else {
			fixed = true;
			cursor = crosshairCursor;
			if (topLeftHandle) {
				active = true;
				setBounds((float) ((drag_x - ox) / zcf),(float) ((drag_y - oy) / zcf),(float) anchorX,(float) anchorY, conProp);
			}
			else if (topMiddleHandle) {
				active = true;
				setBounds(shape.x,(float) ((drag_y - oy) / zcf),(float) anchorX,(float) anchorY, conProp);
			}
			else if (topRightHandle) {
				active = true;
				setBounds((float) ((drag_x - ox) / zcf),(float) ((drag_y - oy) / zcf),(float) anchorX,(float) anchorY, conProp);
			}
			else if (middleLeftHandle) {
				active = true;
				setBounds((float) ((drag_x - ox) / zcf),shape.y,(float) anchorX,(float) anchorY, conProp);
			}
			else if (middleRightHandle) {
				active = true;
				setBounds((float) anchorX,(float) anchorY,(float) ((drag_x - ox) / zcf),shape.y + shape.height, conProp);
			}
			else if (bottomLeftHandle) {
				active = true;
				setBounds((float) anchorX,(float) anchorY,(float) ((drag_x - ox) / zcf),(float) ((drag_y - oy) / zcf), conProp);
			}
			else if (bottomMiddleHandle) {
				active = true;
				setBounds((float) anchorX,(float) anchorY,shape.x + shape.width,(float) ((drag_y - oy) / zcf), conProp);
			}
			else if (bottomRightHandle) {
				active = true;
				setBounds((float) anchorX,(float) anchorY,(float) ((drag_x - ox) / zcf),(float) ((drag_y - oy) / zcf), conProp);
			}
			else if (dragging) {
				active = true;
				moveBy((drag_x - ox) / zcf - offsetX,(drag_y - oy) / zcf - offsetY);
			}
		}
		// Updating the offset after every event makes each moveBy step incremental. For example,
		// offset 50 and pointer at 53 move the box by 3, then the offset becomes 53.
		offsetX = (drag_x - ox) / zcf;
		offsetY = (drag_y - oy) / zcf;
		
		return false; 
	}

	@Override
	public boolean release(int x, int y, int ox, int oy, int mod, double zcf, JPanel C) { 
		topLeftHandle = false;
		topMiddleHandle = false;
		topRightHandle = false;
		middleLeftHandle = false;
		middleRightHandle = false;
		bottomLeftHandle = false;
		bottomMiddleHandle = false;
		bottomRightHandle = false;
		dragging = false;
		if (active) {
			if (enabled) {
				double dx = (x - ox) / zcf;
				double dy = (y - oy) / zcf;
				// Four screen pixels in image units; at zcf=2 a handle accepts pointers within 2
				// image pixels of it.
				double scaledHS = 4.0 / zcf;
				double leftX = shape.x;
				double rightX = shape.x + shape.width;
				double middleX = (leftX + rightX) / 2.0;
				double topY = shape.y;
				double bottomY = shape.y + shape.height;
				double middleY = (topY + bottomY) / 2.0;
				if (Math.abs(dx - leftX) < scaledHS && Math.abs(dy - topY) < scaledHS) {
					topLeftHandle = true;
					anchorX = rightX;
					anchorY = bottomY;
					cursor = resizeNWCursor;
					return true;
				}
				else if (Math.abs(dx - middleX) < scaledHS && Math.abs(dy - topY) < scaledHS) {
					topMiddleHandle = true;
					anchorX = rightX;
					anchorY = bottomY;
					cursor = resizeNCursor;
					return true;
				}
				else if (Math.abs(dx - rightX) < scaledHS && Math.abs(dy - topY) < scaledHS) {
					topRightHandle = true;
					anchorX = leftX;
					anchorY = bottomY;
					cursor = resizeNECursor;
					return true;
				}
				else if (Math.abs(dx - leftX) < scaledHS && Math.abs(dy - middleY) < scaledHS) {
					middleLeftHandle = true;
					anchorX = rightX;
					anchorY = bottomY;
					cursor = resizeWCursor;
					return true;
				}
				else if (Math.abs(dx - rightX) < scaledHS && Math.abs(dy - middleY) < scaledHS) {
					middleRightHandle = true;
					anchorX = leftX;
					anchorY = topY;
					cursor = resizeECursor;
					return true;
				}
				else if (Math.abs(dx - leftX) < scaledHS && Math.abs(dy - bottomY) < scaledHS) {
					bottomLeftHandle = true;
					anchorX = rightX;
					anchorY = topY;
					cursor = resizeSWCursor;
					return true;
				}
				else if (Math.abs(dx - middleX) < scaledHS && Math.abs(dy - bottomY) < scaledHS) {
					bottomMiddleHandle = true;
					anchorX = leftX;
					anchorY = topY;
					cursor = resizeSCursor;
					return true;
				}
				else if (Math.abs(dx - rightX) < scaledHS && Math.abs(dy - bottomY) < scaledHS) {
					bottomRightHandle = true;
					anchorX = leftX;
					anchorY = topY;
					cursor = resizeSECursor;
					return true;
				}
				else if (hitTest(x, y, ox, oy, zcf)) {
					dragging = true;
					cursor = moveCursor;
					return true;
				}
			}			
		}
		
		return false;
	}
	
	public boolean isFilled() {
		return filled;
	}
	
	/**
	 * Changes only the draw style and the visible flag that onChange writes, not the geometry.
	 */
	public void setFilled(boolean filled) {
		this.filled = filled;
	}
	
	@Override
	public boolean hover(int x, int y, double zcf, JPanel C) 
	{ 
		return (shape.width * zcf <= 5.0 || shape.height * zcf <=5.0);
	}
}
