/* Stand-in for Java Advanced Imaging's javax.media.jai.JAI: creates the operation nodes and holds the default tile cache, scheduler and rendering hints. */
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.renderable.ParameterBlock;
import java.util.Arrays;
import java.util.List;
import javax.imageio.spi.IIORegistry;

public final class JAI {

	private static final class HintKey extends RenderingHints.Key {
		private final Class<?> type;

		HintKey(int key, Class<?> type) {
			super(key);
			this.type = type;
		}

		public boolean isCompatibleValue(Object value) {
			return value == null || type.isInstance(value);
		}
	}

	public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new HintKey(0, ImageLayout.class);
	public static final RenderingHints.Key KEY_TILE_CACHE = new HintKey(1, TileCache.class);
	public static final RenderingHints.Key KEY_TILE_FACTORY = new HintKey(2, TileFactory.class);
	public static final RenderingHints.Key KEY_TILE_RECYCLER = new HintKey(3, TileRecycler.class);
	public static final RenderingHints.Key KEY_CACHED_TILE_RECYCLING_ENABLED = new HintKey(4, Boolean.class);

	/** The operations this stand-in renders (see RenderedOp). */
	private static final List<String> OPERATIONS = Arrays.asList("imageread", "imagewrite", "extrema", "histogram", "transpose",
			"scale", "subsampleaverage", "lookup", "invert", "convolve", "unsharpmask");

	private static final JAI defaultInstance = new JAI();

	static {
		// JAI's Image I/O tools bring a JPEG 2000 writer that hands out J2KImageWriteParam
		IIORegistry.getDefaultInstance().registerServiceProvider(new com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageWriterSpi());
	}

	private TileCache tileCache = new MemoryTileCache();
	private final RenderingHints renderingHints = new RenderingHints(null);
	/**
	 * Parallelism is only stored here. Renderings are made on the calling thread, not by worker
	 * threads as in JAI's scheduler.
	 */
	private final TileScheduler tileScheduler = new TileScheduler() {
		private int parallelism = 2, prefetchParallelism = 1;

		public void setParallelism(int n) { parallelism = n; }
		public int getParallelism() { return parallelism; }
		public void setPrefetchParallelism(int n) { prefetchParallelism = n; }
		public int getPrefetchParallelism() { return prefetchParallelism; }
	};

	public static JAI getDefaultInstance() { return defaultInstance; }

	public TileCache getTileCache() { return tileCache; }
	public void setTileCache(TileCache tileCache) { this.tileCache = tileCache; }
	public TileScheduler getTileScheduler() { return tileScheduler; }

	public synchronized void setRenderingHint(RenderingHints.Key key, Object value) {
		renderingHints.put(key, value);
	}

	public static RenderedOp create(String opName, ParameterBlock args) {
		return create(opName, args, null);
	}

	public static RenderedOp create(String opName, ParameterBlock args, RenderingHints hints) {
		if (!OPERATIONS.contains(opName.toLowerCase()))
			throw new IllegalArgumentException("Operation not registered: " + opName);
		RenderingHints merged;
		synchronized (defaultInstance) {
			merged = (RenderingHints) defaultInstance.renderingHints.clone();
		}
		if (hints != null)
			merged.add(hints);
		RenderedOp op = new RenderedOp(opName, args, merged);
		// reading and writing happen at once, while the stream is still open
		if (opName.equalsIgnoreCase("imageread") || opName.equalsIgnoreCase("imagewrite"))
			op.getRendering();
		return op;
	}
}
