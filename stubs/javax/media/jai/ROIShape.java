/* Stand-in for JAI's javax.media.jai.ROIShape (Java Advanced Imaging): a region of interest given by a shape. */
package javax.media.jai;

import java.awt.Shape;

public class ROIShape {

	private final Shape shape;

	public ROIShape(Shape shape) {
		if (shape == null)
			throw new IllegalArgumentException("shape is null");
		this.shape = shape;
	}

	public Shape getAsShape() { return shape; }

	/** Whether the pixel's centre lies in the region. */
	public boolean contains(int x, int y) { return shape.contains(x + 0.5, y + 0.5); }
}
