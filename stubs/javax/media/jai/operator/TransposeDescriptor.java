/* Stand-in for JAI's javax.media.jai.operator.TransposeDescriptor (Java Advanced Imaging): the kinds of the "transpose" operation. */
package javax.media.jai.operator;

public class TransposeDescriptor {

	/**
	 * JAI also defines FLIP_DIAGONAL (2) and FLIP_ANTIDIAGONAL (3), which this stub omits, hence
	 * the gap in values.
	 */
	public static final TransposeType FLIP_VERTICAL = new TransposeType("FLIP_VERTICAL", 0);
	public static final TransposeType FLIP_HORIZONTAL = new TransposeType("FLIP_HORIZONTAL", 1);
	/** Clockwise rotations. */
	public static final TransposeType ROTATE_90 = new TransposeType("ROTATE_90", 4);
	public static final TransposeType ROTATE_180 = new TransposeType("ROTATE_180", 5);
	public static final TransposeType ROTATE_270 = new TransposeType("ROTATE_270", 6);
}
