/* Stand-in for JAI's javax.media.jai.Interpolation (Java Advanced Imaging): the resampling kind of the "scale" operation. */
package javax.media.jai;

import java.awt.image.AffineTransformOp;

public class Interpolation {

	public static final int INTERP_NEAREST = 0, INTERP_BILINEAR = 1, INTERP_BICUBIC = 2, INTERP_BICUBIC_2 = 3;

	private static final Interpolation[] INSTANCES = { new Interpolation(0), new Interpolation(1), new Interpolation(2), new Interpolation(3) };

	private final int type;

	private Interpolation(int type) {
		this.type = type;
	}

	public static Interpolation getInstance(int type) {
		if (type < 0 || type >= INSTANCES.length)
			throw new IllegalArgumentException("Unknown interpolation type: " + type);
		return INSTANCES[type];
	}

	/** The matching java.awt.image.AffineTransformOp interpolation type. */
	int getAwtType() {
		// Both bicubic kinds map to the one AWT bicubic type, unlike JAI's two different bicubic
		// kernels.
		return type == INTERP_NEAREST ? AffineTransformOp.TYPE_NEAREST_NEIGHBOR : type == INTERP_BILINEAR ? AffineTransformOp.TYPE_BILINEAR : AffineTransformOp.TYPE_BICUBIC;
	}
}
