package app.viewer;

/** A point in patient space (mm). */
public class Point3D {

	public double x;
	public double y;
	public double z;

	/**
	 * Starts at the origin (0, 0, 0).
	 */
	public Point3D() {
	}

	public Point3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}
}
