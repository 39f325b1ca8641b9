/* Stand-in for JAI's javax.media.jai.PlanarImage (Java Advanced Imaging): a RenderedImage held as one tile, with sinks and properties. */
package javax.media.jai;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public abstract class PlanarImage implements RenderedImage {

	private final Vector<WeakReference<Object>> sinks = new Vector<>();
	private final Hashtable<String, Object> properties = new Hashtable<>();

	/** The single tile holding every pixel of the image. */
	abstract Raster getRaster();

	public Raster getTile(int tileX, int tileY) { return getRaster(); }
	public Raster getData() { return getData(null); }

	public Raster getData(Rectangle rect) {
		Raster r = getRaster();
		Rectangle b = rect == null ? r.getBounds() : rect.intersection(r.getBounds());
		WritableRaster w = r.createCompatibleWritableRaster(b.x, b.y, b.width, b.height);
		w.setRect(r);
		return w;
	}

	public WritableRaster copyData(WritableRaster raster) {
		if (raster == null)
			return (WritableRaster) getData();
		raster.setRect(getRaster());
		return raster;
	}

	public BufferedImage getAsBufferedImage() {
		Raster r = getRaster();
		ColorModel cm = getColorModel();
		if (cm == null)
			cm = createColorModel(r.getSampleModel());
		WritableRaster w = r.createCompatibleWritableRaster(r.getWidth(), r.getHeight());
		w.setRect(-r.getMinX(), -r.getMinY(), r);
		return new BufferedImage(cm, w, cm.isAlphaPremultiplied(), null);
	}

	/** A component colour model for 1 to 4 band component sample models, null otherwise. */
	public static ColorModel createColorModel(SampleModel sm) {
		int bands = sm.getNumBands();
		if (!(sm instanceof ComponentSampleModel) || bands > 4)
			return null;
		boolean alpha = bands == 2 || bands == 4;
		ColorSpace cs = ColorSpace.getInstance(bands < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
		return new ComponentColorModel(cs, alpha, false, alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, sm.getDataType());
	}

	public int getMinX() { return getRaster().getMinX(); }
	public int getMinY() { return getRaster().getMinY(); }
	public int getWidth() { return getRaster().getWidth(); }
	public int getHeight() { return getRaster().getHeight(); }
	public Rectangle getBounds() { return getRaster().getBounds(); }
	public int getNumXTiles() { return 1; }
	public int getNumYTiles() { return 1; }
	public int getMinTileX() { return 0; }
	public int getMinTileY() { return 0; }
	public int getTileWidth() { return getWidth(); }
	public int getTileHeight() { return getHeight(); }
	public int getTileGridXOffset() { return getMinX(); }
	public int getTileGridYOffset() { return getMinY(); }
	public SampleModel getSampleModel() { return getRaster().getSampleModel(); }

	public Vector<RenderedImage> getSources() { return null; }
	public int getNumSources() { return 0; }
	public Object getSourceObject(int index) { throw new ArrayIndexOutOfBoundsException(index); }

	/** The images that use this one as a source; null when there are none. */
	public Vector getSinks() {
		Vector<Object> v = new Vector<>();
		synchronized (sinks) {
			for (Iterator<WeakReference<Object>> it = sinks.iterator(); it.hasNext();) {
				Object o = it.next().get();
				if (o == null)
					it.remove();
				else
					v.add(o);
			}
		}
		return v.isEmpty() ? null : v;
	}

	/**
	 * JAI's addSink and removeSink throw IllegalArgumentException on a null sink; this stub
	 * accepts it.
	 */
	public void addSink(Object sink) {
		synchronized (sinks) {
			for (WeakReference<Object> r : sinks)
				if (r.get() == sink)
					return;
			sinks.add(new WeakReference<>(sink));
		}
	}

	public boolean removeSink(Object sink) {
		synchronized (sinks) {
			return sinks.removeIf(r -> r.get() == sink);
		}
	}

	public Object getProperty(String name) {
		Object v = properties.get(name.toLowerCase());
		return v == null ? Image.UndefinedProperty : v;
	}

	public void setProperty(String name, Object value) {
		properties.put(name.toLowerCase(), value);
	}

	public String[] getPropertyNames() {
		return properties.isEmpty() ? null : properties.keySet().toArray(new String[0]);
	}

	/** Hint that the image is no longer used; its pixels go with the last reference. */
	public void dispose() {
	}
}
