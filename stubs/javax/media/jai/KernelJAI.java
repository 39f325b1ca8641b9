/* Stand-in for JAI's javax.media.jai.KernelJAI (Java Advanced Imaging): a convolution kernel with its origin at the centre. */
package javax.media.jai;

public class KernelJAI {

	private final int width, height;
	private final float[] data;

	/**
	 * Unlike JAI, which throws IllegalArgumentException, data shorter than width times height is
	 * not rejected here.
	 */
	public KernelJAI(int width, int height, float[] data) {
		this.width = width;
		this.height = height;
		this.data = data.clone();
	}

	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int getXOrigin() { return width / 2; }
	public int getYOrigin() { return height / 2; }
	public float[] getKernelData() { return data.clone(); }
}
