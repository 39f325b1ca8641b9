/* Stand-in for JAI's javax.media.jai.ImageLayout (Java Advanced Imaging): the wanted layout of an operation's result. */
package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;

public class ImageLayout {

	private int tileWidth, tileHeight;
	private ColorModel colorModel;
	private SampleModel sampleModel;

	public ImageLayout setTileWidth(int tileWidth) { this.tileWidth = tileWidth; return this; }
	public ImageLayout setTileHeight(int tileHeight) { this.tileHeight = tileHeight; return this; }
	public ImageLayout setColorModel(ColorModel colorModel) { this.colorModel = colorModel; return this; }
	public ImageLayout setSampleModel(SampleModel sampleModel) { this.sampleModel = sampleModel; return this; }

	public ColorModel getColorModel(RenderedImage fallback) { return colorModel != null || fallback == null ? colorModel : fallback.getColorModel(); }
}
