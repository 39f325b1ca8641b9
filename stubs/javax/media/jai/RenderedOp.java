/* Stand-in for JAI's javax.media.jai.RenderedOp (Java Advanced Imaging): an operation node rendered on demand, as one tile, with java.awt.image and Image I/O. */
package javax.media.jai;

import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBuffer;
import java.awt.image.ImagingOpException;
import java.awt.image.Kernel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import java.util.function.Consumer;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.media.jai.operator.TransposeType;

public class RenderedOp extends PlanarImage {

	private final String opName;
	private ParameterBlock pb;
	private RenderingHints hints;
	/** The current rendering, made on first use and dropped on any change (JAI's field name). */
	private volatile PlanarImage theImage;
	/** The "histogram" or "extrema" of a statistics node. */
	private volatile Object statistics;

	public RenderedOp(String opName, ParameterBlock pb, RenderingHints hints) {
		this.opName = opName;
		this.pb = pb == null ? new ParameterBlock() : (ParameterBlock) pb.clone();
		this.hints = hints == null ? null : (RenderingHints) hints.clone();
		linkSources(true);
	}

	public String getOperationName() { return opName; }
	public ParameterBlock getParameterBlock() { return (ParameterBlock) pb.clone(); }
	public int getNumSources() { return pb.getNumSources(); }
	public Object getSourceObject(int index) { return pb.getSource(index); }
	public Object getObjectParameter(int index) { return pb.getObjectParameter(index); }
	public RenderingHints getRenderingHints() { return hints == null ? null : (RenderingHints) hints.clone(); }

	public Vector<RenderedImage> getSources() {
		Vector<RenderedImage> v = new Vector<>();
		for (Object s : pb.getSources())
			if (s instanceof RenderedImage)
				v.add((RenderedImage) s);
		return v;
	}

	public synchronized void setParameterBlock(ParameterBlock pb) {
		linkSources(false);
		this.pb = (ParameterBlock) pb.clone();
		linkSources(true);
		changed();
	}

	public synchronized void setSource(Object source, int index) {
		ParameterBlock p = getParameterBlock();
		p.setSource(source, index);
		setParameterBlock(p);
	}

	public synchronized void setParameter(Object param, int index) {
		ParameterBlock p = getParameterBlock();
		p.set(param, index);
		setParameterBlock(p);
	}

	public synchronized void setRenderingHints(RenderingHints hints) {
		this.hints = hints == null ? null : (RenderingHints) hints.clone();
		changed();
	}

	private void linkSources(boolean add) {
		for (Object s : pb.getSources())
			if (s instanceof PlanarImage) {
				if (add)
					((PlanarImage) s).addSink(this);
				else
					((PlanarImage) s).removeSink(this);
			}
	}

	/** Drops this rendering and those of every node computed from it. */
	private void changed() {
		release();
		Vector s = getSinks();
		if (s != null)
			for (Object o : s)
				if (o instanceof RenderedOp)
					((RenderedOp) o).changed();
	}

	private void release() {
		evict();
		statistics = null;
		if (tileCache() instanceof MemoryTileCache)
			((MemoryTileCache) tileCache()).remove(this);
	}

	/** Called by the tile cache to free the rendering; it is made again when next needed. */
	void evict() {
		theImage = null;
	}

	private TileCache tileCache() {
		Object c = hints == null ? null : hints.get(JAI.KEY_TILE_CACHE);
		return c instanceof TileCache ? (TileCache) c : JAI.getDefaultInstance().getTileCache();
	}

	public PlanarImage getRendering() {
		PlanarImage r = theImage;
		if (r == null) {
			synchronized (this) {
				r = theImage;
				if (r == null)
					theImage = r = render();
			}
			// renderings that share their source's pixels (statistics, writing) take no cache memory
			String n = opName.toLowerCase();
			boolean own = getNumSources() > 0 && !n.equals("extrema") && !n.equals("histogram") && !n.equals("imagewrite");
			if (own && tileCache() instanceof MemoryTileCache) {
				DataBuffer db = r.getRaster().getDataBuffer();
				((MemoryTileCache) tileCache()).add(this, (long) db.getSize() * db.getNumBanks() * DataBuffer.getDataTypeSize(db.getDataType()) / 8);
			}
		}
		return r;
	}

	public PlanarImage getNewRendering() {
		changed();
		return getRendering();
	}

	Raster getRaster() { return getRendering().getRaster(); }
	public ColorModel getColorModel() { return getRendering().getColorModel(); }

	public Object getProperty(String name) {
		Object v = super.getProperty(name);
		if (v == Image.UndefinedProperty && name.equalsIgnoreCase(opName)
				&& (name.equalsIgnoreCase("histogram") || name.equalsIgnoreCase("extrema"))) {
			v = statistics;
			if (v == null)
				statistics = v = name.equalsIgnoreCase("histogram") ? histogram() : extrema();
		}
		return v;
	}

	public void dispose() {
		release();
	}

	// ---- rendering ----

	private static final class Rendering extends PlanarImage {
		private final Raster raster;
		private final ColorModel colorModel;

		Rendering(Raster raster, ColorModel cm) {
			this.raster = raster;
			this.colorModel = cm != null && cm.isCompatibleRaster(raster) ? cm : createColorModel(raster.getSampleModel());
		}

		Raster getRaster() { return raster; }
		public ColorModel getColorModel() { return colorModel; }
	}

	private static final int FLIP_VERTICAL = 0, FLIP_HORIZONTAL = 1, ROTATE_90 = 4, ROTATE_180 = 5, ROTATE_270 = 6;

	private RenderedImage source(int i) { return (RenderedImage) pb.getSource(i); }

	private static Raster raster(RenderedImage im) {
		if (im instanceof PlanarImage)
			return ((PlanarImage) im).getRaster();
		return im instanceof BufferedImage ? ((BufferedImage) im).getRaster() : im.getData();
	}

	private double number(int i) { return ((Number) pb.getObjectParameter(i)).doubleValue(); }

	private PlanarImage render() {
		String n = opName.toLowerCase();
		if (n.equals("imageread"))
			return read();
		RenderedImage src = source(0);
		Raster s = raster(src);
		ColorModel cm = src.getColorModel();
		switch (n) {
			case "imagewrite":
				write(src);
				return new Rendering(s, cm);
			case "extrema":
			case "histogram":
				return new Rendering(s, cm);
			case "transpose":
				return new Rendering(transpose(s, ((TransposeType) pb.getObjectParameter(0)).getValue()), cm);
			case "scale":
				return new Rendering(scale(s, number(0), number(1), number(2), number(3), (Interpolation) pb.getObjectParameter(4)), cm);
			case "subsampleaverage":
				return new Rendering(subsample(s, number(0), pb.getNumParameters() > 1 ? number(1) : number(0)), cm);
			case "lookup":
				ImageLayout layout = hints == null ? null : (ImageLayout) hints.get(JAI.KEY_IMAGE_LAYOUT);
				WritableRaster d = lookup(s, (LookupTableJAI) pb.getObjectParameter(0));
				ColorModel lcm = layout == null ? null : layout.getColorModel(null);
				return new Rendering(d, lcm != null && lcm.isCompatibleRaster(d) ? lcm : cm);
			case "invert":
				return new Rendering(invert(s), cm);
			case "convolve":
				return new Rendering(convolve(s, (KernelJAI) pb.getObjectParameter(0)), cm);
			case "unsharpmask":
				return new Rendering(unsharp(s, (KernelJAI) pb.getObjectParameter(0), pb.getNumParameters() > 1 ? (float) number(1) : 1f), cm);
			default:
				throw new IllegalArgumentException("Unknown operation: " + opName);
		}
	}

	private static double clamp(double v, int type) {
		switch (type) {
			case DataBuffer.TYPE_BYTE: return Math.min(255, Math.max(0, Math.round(v)));
			case DataBuffer.TYPE_USHORT: return Math.min(65535, Math.max(0, Math.round(v)));
			case DataBuffer.TYPE_SHORT: return Math.min(Short.MAX_VALUE, Math.max(Short.MIN_VALUE, Math.round(v)));
			case DataBuffer.TYPE_INT: return Math.min(Integer.MAX_VALUE, Math.max(Integer.MIN_VALUE, Math.round(v)));
			default: return v;
		}
	}

	private PlanarImage read() {
		Object input = pb.getObjectParameter(0);
		int index = pb.getNumParameters() > 1 && pb.getObjectParameter(1) != null ? ((Number) pb.getObjectParameter(1)).intValue() : 0;
		// Without parameter 2, metadata is ignored here, whereas JAI's ImageRead defaults
		// ReadMetadata to true.
		boolean metadata = pb.getNumParameters() > 2 && Boolean.TRUE.equals(pb.getObjectParameter(2));
		ImageReadParam param = pb.getNumParameters() > 7 ? (ImageReadParam) pb.getObjectParameter(7) : null;
		ImageReader reader = pb.getNumParameters() > 8 ? (ImageReader) pb.getObjectParameter(8) : null;
		try {
			ImageInputStream in = input instanceof ImageInputStream ? (ImageInputStream) input
					: input instanceof InputStream ? new MemoryCacheImageInputStream((InputStream) input) : ImageIO.createImageInputStream(input);
			if (reader == null) {
				Iterator<ImageReader> it = ImageIO.getImageReaders(in);
				if (!it.hasNext())
					throw new IllegalArgumentException("No reader for " + input);
				reader = it.next();
			}
			reader.setInput(in, false, !metadata);
			BufferedImage bi = reader.read(index, param);
			return new Rendering(bi.getRaster(), bi.getColorModel());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void write(RenderedImage src) {
		Object output = pb.getObjectParameter(0);
		ImageWriter writer = pb.getNumParameters() > 13 ? (ImageWriter) pb.getObjectParameter(13) : null;
		try {
			if (writer == null)
				writer = ImageIO.getImageWritersByFormatName((String) pb.getObjectParameter(1)).next();
			writer.setOutput(output instanceof ImageOutputStream ? output : ImageIO.createImageOutputStream(output));
			IIOMetadata streamMeta = pb.getNumParameters() > 7 ? (IIOMetadata) pb.getObjectParameter(7) : null;
			IIOMetadata imageMeta = pb.getNumParameters() > 8 ? (IIOMetadata) pb.getObjectParameter(8) : null;
			ImageWriteParam param = pb.getNumParameters() > 12 ? (ImageWriteParam) pb.getObjectParameter(12) : null;
			writer.write(streamMeta, new IIOImage(src, null, imageMeta), param);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static WritableRaster transpose(Raster s, int type) {
		int w = s.getWidth(), h = s.getHeight(), x0 = s.getMinX(), y0 = s.getMinY();
		boolean swap = type == ROTATE_90 || type == ROTATE_270;
		WritableRaster d = s.createCompatibleWritableRaster(swap ? h : w, swap ? w : h);
		Object px = null;
		for (int y = 0; y < d.getHeight(); y++)
			for (int x = 0; x < d.getWidth(); x++) {
				int sx = x, sy = y;
				// TransposeType's diagonal and antidiagonal flips match no case and come out as an
				// unchanged copy, where JAI mirrors the image across a diagonal.
				switch (type) {
					case FLIP_VERTICAL: sy = h - 1 - y; break;
					case FLIP_HORIZONTAL: sx = w - 1 - x; break;
					case ROTATE_90: sx = y; sy = h - 1 - x; break;
					case ROTATE_180: sx = w - 1 - x; sy = h - 1 - y; break;
					case ROTATE_270: sx = w - 1 - y; sy = x; break;
				}
				px = s.getDataElements(x0 + sx, y0 + sy, px);
				d.setDataElements(x, y, px);
			}
		return d;
	}

	private static WritableRaster scale(Raster s, double sx, double sy, double tx, double ty, Interpolation interp) {
		Raster s0 = s.createTranslatedChild(0, 0);
		WritableRaster d = s.createCompatibleWritableRaster(Math.max(1, (int) Math.ceil(s.getWidth() * sx - 0.5)), Math.max(1, (int) Math.ceil(s.getHeight() * sy - 0.5)));
		try {
			new AffineTransformOp(new AffineTransform(sx, 0, 0, sy, tx, ty), interp == null ? AffineTransformOp.TYPE_NEAREST_NEIGHBOR : interp.getAwtType()).filter(s0, d);
		} catch (ImagingOpException e) {
			// data types java.awt.image cannot transform are scaled by nearest neighbour
			Object px = null;
			for (int y = 0; y < d.getHeight(); y++)
				for (int x = 0; x < d.getWidth(); x++) {
					px = s0.getDataElements(Math.min(s0.getWidth() - 1, Math.max(0, (int) ((x + 0.5 - tx) / sx))), Math.min(s0.getHeight() - 1, Math.max(0, (int) ((y + 0.5 - ty) / sy))), px);
					d.setDataElements(x, y, px);
				}
		}
		return d;
	}

	private static WritableRaster subsample(Raster s, double fx, double fy) {
		int w = s.getWidth(), h = s.getHeight(), bands = s.getNumBands(), type = s.getDataBuffer().getDataType();
		WritableRaster d = s.createCompatibleWritableRaster(Math.max(1, (int) Math.ceil(w * fx)), Math.max(1, (int) Math.ceil(h * fy)));
		double[] box = null, px = new double[bands];
		for (int y = 0; y < d.getHeight(); y++) {
			int ys = Math.min(h - 1, (int) (y / fy)), ye = Math.min(h, Math.max(ys + 1, (int) ((y + 1) / fy)));
			for (int x = 0; x < d.getWidth(); x++) {
				int xs = Math.min(w - 1, (int) (x / fx)), xe = Math.min(w, Math.max(xs + 1, (int) ((x + 1) / fx)));
				int n = (xe - xs) * (ye - ys);
				box = s.getPixels(s.getMinX() + xs, s.getMinY() + ys, xe - xs, ye - ys, box);
				for (int b = 0; b < bands; b++) {
					double sum = 0;
					for (int i = b; i < n * bands; i += bands)
						sum += box[i];
					px[b] = clamp(sum / n, type);
				}
				d.setPixel(x, y, px);
			}
		}
		return d;
	}

	private static WritableRaster lookup(Raster s, LookupTableJAI table) {
		int w = s.getWidth(), h = s.getHeight(), sb = s.getNumBands();
		int bands = table.getNumBands() > 1 ? table.getNumBands() : sb;
		int[] offsets = new int[bands];
		for (int b = 0; b < bands; b++)
			offsets[b] = b;
		WritableRaster d = Raster.createWritableRaster(new PixelInterleavedSampleModel(table.getDataType(), w, h, bands, w * bands, offsets), null);
		int[] row = new int[w];
		for (int b = 0; b < bands; b++)
			for (int y = 0; y < h; y++) {
				s.getSamples(s.getMinX(), s.getMinY() + y, w, 1, Math.min(b, sb - 1), row);
				for (int x = 0; x < w; x++)
					row[x] = table.lookup(Math.min(b, table.getNumBands() - 1), row[x]);
				d.setSamples(0, y, w, 1, b, row);
			}
		return d;
	}

	private static WritableRaster invert(Raster s) {
		int type = s.getDataBuffer().getDataType();
		double max = type == DataBuffer.TYPE_BYTE ? 255 : type == DataBuffer.TYPE_USHORT ? 65535 : 0;
		WritableRaster d = s.createCompatibleWritableRaster();
		double[] row = new double[s.getWidth()];
		for (int b = 0; b < s.getNumBands(); b++)
			for (int y = 0; y < s.getHeight(); y++) {
				s.getSamples(s.getMinX(), s.getMinY() + y, row.length, 1, b, row);
				for (int x = 0; x < row.length; x++)
					row[x] = clamp(max - row[x], type);
				d.setSamples(0, y, row.length, 1, b, row);
			}
		return d;
	}

	private static WritableRaster convolve(Raster s, KernelJAI k) {
		Raster s0 = s.createTranslatedChild(0, 0);
		// The result keeps the source size, with border pixels copied from the source. JAI without
		// a BorderExtender hint shrinks the destination by the kernel's extent.
		WritableRaster d = s.createCompatibleWritableRaster();
		float[] kd = k.getKernelData();
		try {
			// java.awt.image wraps negative results and reads 16-bit samples as signed: those are done below, clamped as JAI does
			for (float w : kd)
				if (w < 0 || s0.getDataBuffer().getDataType() != DataBuffer.TYPE_BYTE)
					throw new ImagingOpException("not byte data or negative weight");
			new ConvolveOp(new Kernel(k.getWidth(), k.getHeight(), kd), ConvolveOp.EDGE_NO_OP, null).filter(s0, d);
		} catch (ImagingOpException e) {
			// data types java.awt.image cannot convolve are done here; the border keeps the source
			int w = s0.getWidth(), h = s0.getHeight(), kw = k.getWidth(), kh = k.getHeight(), type = s0.getDataBuffer().getDataType();
			d.setRect(s0);
			for (int b = 0; b < s0.getNumBands(); b++)
				for (int y = k.getYOrigin(); y < h - kh + 1 + k.getYOrigin(); y++)
					for (int x = k.getXOrigin(); x < w - kw + 1 + k.getXOrigin(); x++) {
						double sum = 0;
						for (int j = 0; j < kh; j++)
							for (int i = 0; i < kw; i++)
								sum += kd[j * kw + i] * s0.getSampleDouble(x - k.getXOrigin() + i, y - k.getYOrigin() + j, b);
						d.setSample(x, y, b, clamp(sum, type));
					}
		}
		return d;
	}

	private static WritableRaster unsharp(Raster s, KernelJAI k, float gain) {
		WritableRaster d = convolve(s, k);
		int type = s.getDataBuffer().getDataType();
		double[] row = new double[s.getWidth()], blur = new double[row.length];
		for (int b = 0; b < s.getNumBands(); b++)
			for (int y = 0; y < s.getHeight(); y++) {
				s.getSamples(s.getMinX(), s.getMinY() + y, row.length, 1, b, row);
				d.getSamples(0, y, row.length, 1, b, blur);
				for (int x = 0; x < row.length; x++)
					row[x] = clamp(row[x] + gain * (row[x] - blur[x]), type);
				d.setSamples(0, y, row.length, 1, b, row);
			}
		return d;
	}

	/** Visits the samples of source 0 inside the ROI (parameter 0) every xPeriod/yPeriod pixels. */
	private void scan(Consumer<double[]> visitor) {
		Raster s = raster(source(0));
		ROIShape roi = pb.getNumParameters() > 0 ? (ROIShape) pb.getObjectParameter(0) : null;
		int xp = pb.getNumParameters() > 1 ? (int) number(1) : 1, yp = pb.getNumParameters() > 2 ? (int) number(2) : 1;
		double[] px = new double[s.getNumBands()];
		for (int y = s.getMinY(); y < s.getMinY() + s.getHeight(); y += yp)
			for (int x = s.getMinX(); x < s.getMinX() + s.getWidth(); x += xp)
				if (roi == null || roi.contains(x, y))
					visitor.accept(s.getPixel(x, y, px));
	}

	private double[][] extrema() {
		int bands = raster(source(0)).getNumBands();
		double[][] e = new double[2][bands];
		Arrays.fill(e[0], Double.MAX_VALUE);
		Arrays.fill(e[1], -Double.MAX_VALUE);
		scan(px -> {
			for (int b = 0; b < bands; b++) {
				e[0][b] = Math.min(e[0][b], px[b]);
				e[1][b] = Math.max(e[1][b], px[b]);
			}
		});
		return e;
	}

	private Histogram histogram() {
		int bands = raster(source(0)).getNumBands();
		int[] bins = new int[bands];
		double[] low = new double[bands], high = new double[bands];
		for (int b = 0; b < bands; b++) {
			// Parameters 3 to 5 must be given here, unlike JAI, which defaults to 256 bins over
			// [0, 256).
			int[] nb = (int[]) pb.getObjectParameter(3);
			double[] lo = (double[]) pb.getObjectParameter(4), hi = (double[]) pb.getObjectParameter(5);
			bins[b] = nb[Math.min(b, nb.length - 1)];
			low[b] = lo[Math.min(b, lo.length - 1)];
			high[b] = hi[Math.min(b, hi.length - 1)];
		}
		Histogram hist = new Histogram(bins, low, high);
		scan(px -> hist.countPixel(px));
		return hist;
	}
}
