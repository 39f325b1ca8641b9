/* Stand-in for the VTK image plane widget variant vtk.vtkNeoImagePlaneWidget: vtk.vtkImagePlaneWidget plus its interaction state and rotation about an axis. */
package vtk;

public class vtkNeoImagePlaneWidget extends vtkImagePlaneWidget {

	/** vtkImagePlaneWidget's interaction states (its WidgetState enum). */
	public static final int START = 0, PUSHING = 3, SPINNING = 4, ROTATING = 5, MOVING = 6, SCALING = 7;

	private double[] lastOrigin, lastPoint1, lastPoint2;
	private int state = START;

	public vtkNeoImagePlaneWidget() {
		AddObserver("StartInteractionEvent", this, "startInteraction");
	}

	/** Called by VTK when an interaction starts: the plane as it is now is the baseline. */
	public void startInteraction() {
		state = START;
		lastOrigin = GetOrigin();
		lastPoint1 = GetPoint1();
		lastPoint2 = GetPoint2();
	}

	/**
	 * The state of the current interaction. The C++ state is not wrapped, so it is told from how
	 * the plane changed since the last call: a new normal is a rotation, new axis lengths a scaling,
	 * turned axes a spin, and a shift along or across the normal a push or a move. A call that
	 * finds the plane unchanged keeps the state it had.
	 */
	public int GetState() {
		double[] o = GetOrigin(), p1 = GetPoint1(), p2 = GetPoint2();
		if (lastOrigin != null) {
			double[] v1 = sub(p1, o), v2 = sub(p2, o), w1 = sub(lastPoint1, lastOrigin), w2 = sub(lastPoint2, lastOrigin);
			double[] n = unit(cross(v1, v2)), shift = sub(o, lastOrigin);
			double size = Math.sqrt(dot(w1, w1) + dot(w2, w2));
			if (differ(n, unit(cross(w1, w2)), 1))
				state = ROTATING;
			else if (differ(new double[] { dot(v1, v1), dot(v2, v2) }, new double[] { dot(w1, w1), dot(w2, w2) }, size * size))
				state = SCALING;
			else if (differ(v1, w1, size))
				state = SPINNING;
			else if (differ(shift, new double[3], size))
				state = Math.abs(dot(shift, n)) > 0.5 * Math.sqrt(dot(shift, shift)) ? PUSHING : MOVING;
		}
		lastOrigin = o;
		lastPoint1 = p1;
		lastPoint2 = p2;
		return state;
	}

	/** Turns the plane by angle degrees about the axis through point. */
	public void RotateAroundAxisAtPoint(double[] axis, double[] point, double angle) {
		double[] k = unit(axis);
		double a = Math.toRadians(angle), c = Math.cos(a), s = Math.sin(a);
		double[][] pts = { GetOrigin(), GetPoint1(), GetPoint2() };
		for (double[] p : pts) {
			double[] v = sub(p, point), kv = cross(k, v);
			double kd = dot(k, v) * (1 - c);
			for (int i = 0; i < 3; i++)
				p[i] = point[i] + v[i] * c + kv[i] * s + k[i] * kd;
		}
		SetOrigin(pts[0]);
		SetPoint1(pts[1]);
		SetPoint2(pts[2]);
		UpdatePlacement();
	}

	private static double[] unit(double[] a) {
		double len = Math.sqrt(dot(a, a));
		return new double[] { a[0] / len, a[1] / len, a[2] / len };
	}

	private static double[] sub(double[] a, double[] b) { return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] }; }
	private static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
	private static double[] cross(double[] a, double[] b) { return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] }; }

	private static boolean differ(double[] a, double[] b, double scale) {
		for (int i = 0; i < a.length; i++)
			if (Math.abs(a[i] - b[i]) > 1e-6 * scale)
				return true;
		return false;
	}
}
