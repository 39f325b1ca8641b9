package app.viewer;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Lazily rendered image whose content is computed in parallel tiles.
 *
 */
public abstract class LazyRenderedImage2 implements ImageListener, RenderedImage {
	/**
	 * Sources appended here are read by the subclass while tiles render.
	 */
	protected final ArrayList<DicomImage> sources		= new ArrayList<DicomImage>();
	protected final ArrayList<FutureGroup> tasks 		= new ArrayList<FutureGroup>();
	protected String name 								= ""; //$NON-NLS-1$
	protected long timestamp 							= 0;
	/**
	 * Null means the image must be rendered; every RenderedImage getter below renders on demand
	 * when it is null.
	 */
	protected BufferedImage image = null;
	
	/**
	 * Creates a new <code>LazyRenderedImage2</code> with the given
	 * name.
	 * 
	 * @param name
	 */
	public LazyRenderedImage2(String name) {
		// Each instance gets its own timestamp at construction.
		this.timestamp = FormatUtil.nextTimestamp();
		this.name = name;
	}
	
	/**
	 * Only drops the result; the next getter call renders again from the current sources.
	 */
	public void clearImage() {
		image = null;
	}
	
	/**
	 * Override this.
	 * Left empty by default.
	 */
	public void prepare() {}
	
	/**
	 * Override this.
	 * 
	 * @param index the tile to render
	 * @param count the total number of tiles
	 */
	public abstract void renderTile(int index, int count);
	
	/**
	 * Override this.
	 * Left empty by default.
	 */
	public void finish() {}
	
	/**
	 * Adds a source image to this lazy rendering process.<p>
	 * 
	 * Effective after the next rendering. Existing renderings remain
	 * untouched.
	 *
	 * @param image
	 */
	public void addSource(DicomImage image) {
		sources.add( image );
	}
	
	public BufferedImage getImage() {
		return image;
	}
	
	/**
	 * Renders this image, and implicitly its <b>sources</b>.
	 */
	private void renderInParallel() {
		// Runs on the caller thread before any tile so tiles can rely on what it sets up.
		prepare();

		synchronized(tasks) {
			// Earlier passes still running are cancelled so they do not keep writing alongside the
			// new one.
			for(int count=0; count<tasks.size(); count++)
				tasks.get(count).cancelAll();
		}
		// The pool splits the work into a fixed number of tiles, each calling renderTile.
		FutureGroup group = RenderExecutor.getInstance().submitTasks( this );
		synchronized(tasks) {
			tasks.add( group );
		}
		// Blocks the caller until every tile has finished or failed; failures are only printed.
		group.awaitAll();
		synchronized(tasks) {
			tasks.remove( group );
		}
		// Runs after all tiles, so it may assemble the final image from their shared output.
		finish();
	}
	
	/*
	 * RenderedImage implementation ...
	 */
	
	/* (non-Javadoc)
	 * @see java.awt.image.RenderedImage#getSources()
	 */
	@Override
	public Vector<RenderedImage> getSources() {
		Vector<RenderedImage> vector = new Vector<RenderedImage>();
		for(int count=0;count<sources.size(); count++)
			vector.add( sources.get(count).getRenderedImage() );
		// Each source's current rendered image is collected fresh on every call.
		return vector;
	}
	
	/* (non-Javadoc)
	 * @see java.awt.image.RenderedImage#getProperty(java.lang.String)
	 */
	@Override
	public Object getProperty(String name) {
		// If finish leaves image null, this and every getter below throws a NullPointerException.
		if(image == null) renderInParallel();
		return image.getProperty(name);
	}

	/* (non-Javadoc)
	 * @see java.awt.image.RenderedImage#getPropertyNames()
	 */
	@Override
	public String[] getPropertyNames() {
		if(image == null) renderInParallel();
		return image.getPropertyNames();
	}

	/* (non-Javadoc)
	 * @see java.awt.image.RenderedImage#getColorModel()
	 */
	@Override
	public ColorModel getColorModel() {
		if(image == null) renderInParallel();
		return image.getColorModel();
	}

	/* (non-Javadoc)
	 * @see java.awt.image.RenderedImage#getSampleModel()
	 */
	@Override
	public SampleModel getSampleModel() {
		if(image == null) renderInParallel();
		return image.getSampleModel();
	}

	/* (non-Javadoc)
	 * @see java.awt.image.RenderedImage#getWidth()
	 */
	@Override
	public int getWidth() {
		if(image == null) renderInParallel();
		return image.getWidth();
	}

	/* (non-Javadoc)
	 * @see java.awt.image.RenderedImage#getHeight()
	 */
	@Override
	public int getHeight() {
		if(image == null) renderInParallel();
		return image.getHeight();
	}

	/* (non-Javadoc)
	 * @see java.awt.image.RenderedImage#getMinX()
	 */
	@Override
	public int getMinX() {
		if(image == null) renderInParallel();
		return image.getMinX();
	}

	/* (non-Javadoc)
	 * @see java.awt.image.RenderedImage#getMinY()
	 */
	@Override
	public int getMinY() {
		if(image == null) renderInParallel();
		return image.getMinY();
	}

	/* (non-Javadoc)
	 * @see java.awt.image.RenderedImage#getNumXTiles()
	 */
	@Override
	public int getNumXTiles() {
		if(image == null) renderInParallel();
		return image.getNumXTiles();
	}

	/* (non-Javadoc)
	 * @see java.awt.image.RenderedImage#getNumYTiles()
	 */
	@Override
	public int getNumYTiles() {
		if(image == null) renderInParallel();
		return image.getNumYTiles();
	}

	/* (non-Javadoc)
	 * @see java.awt.image.RenderedImage#getMinTileX()
	 */
	@Override
	public int getMinTileX() {
		if(image == null) renderInParallel();
		return image.getMinTileX();
	}

	/* (non-Javadoc)
	 * @see java.awt.image.RenderedImage#getMinTileY()
	 */
	@Override
	public int getMinTileY() {
		if(image == null) renderInParallel();
		return image.getMinTileY();
	}

	/* (non-Javadoc)
	 * @see java.awt.image.RenderedImage#getTileWidth()
	 */
	@Override
	public int getTileWidth() {
		if(image == null) renderInParallel();
		return image.getTileWidth();
	}

	/* (non-Javadoc)
	 * @see java.awt.image.RenderedImage#getTileHeight()
	 */
	@Override
	public int getTileHeight() {
		if(image == null) renderInParallel();
		return image.getTileHeight();
	}

	/* (non-Javadoc)
	 * @see java.awt.image.RenderedImage#getTileGridXOffset()
	 */
	@Override
	public int getTileGridXOffset() {
		if(image == null) renderInParallel();
		return image.getTileGridXOffset();
	}

	/* (non-Javadoc)
	 * @see java.awt.image.RenderedImage#getTileGridYOffset()
	 */
	@Override
	public int getTileGridYOffset() {
		if(image == null) renderInParallel();
		return image.getTileGridYOffset();
	}

	/* (non-Javadoc)
	 * @see java.awt.image.RenderedImage#getTile(int, int)
	 */
	@Override
	public Raster getTile(int tileX, int tileY) {
		if(image == null) renderInParallel();
		return image.getTile(tileX, tileY);
	}

	/* (non-Javadoc)
	 * @see java.awt.image.RenderedImage#getData()
	 */
	@Override
	public Raster getData() {
		if(image == null) renderInParallel();
		return image.getData();
	}

	/* (non-Javadoc)
	 * @see java.awt.image.RenderedImage#getData(java.awt.Rectangle)
	 */
	@Override
	public Raster getData(Rectangle rect) {
		if(image == null) renderInParallel();
		return image.getData(rect);
	}

	/* (non-Javadoc)
	 * @see java.awt.image.RenderedImage#copyData(java.awt.image.WritableRaster)
	 */
	@Override
	public WritableRaster copyData(WritableRaster raster) {
		if(image == null) renderInParallel();
		return image.copyData(raster);
	}
	
	/*
	 * ImageListener implementation
	 */
	
	/* (non-Javadoc)
	 * @see app.viewer.ImageListener#onOpen(app.viewer.DicomImage)
	 */
	@Override
	public void onOpen(DicomImage source) {
		// Events that can change the sources drop the rendering; save, flip, reset and clear keep
		// it.
		clearImage();
	}

	/* (non-Javadoc)
	 * @see app.viewer.ImageListener#onClose(app.viewer.DicomImage)
	 */
	@Override
	public void onClose(DicomImage source) {
		clearImage();
	}

	/* (non-Javadoc)
	 * @see app.viewer.ImageListener#onSave(app.viewer.DicomImage)
	 */
	@Override
	public void onSave(DicomImage source) {}

	/* (non-Javadoc)
	 * @see app.viewer.ImageListener#onDelete(app.viewer.DicomImage)
	 */
	@Override
	public void onDelete(DicomImage source) {
		clearImage();
	}

	/* (non-Javadoc)
	 * @see app.viewer.ImageListener#onExport(app.viewer.DicomImage)
	 */
	@Override
	public void onExport(DicomImage source) {
		clearImage();
	}

	/* (non-Javadoc)
	 * @see app.viewer.ImageListener#onPrint(app.viewer.DicomImage)
	 */
	@Override
	public void onPrint(DicomImage source) {
		clearImage();
	}

	/* (non-Javadoc)
	 * @see app.viewer.ImageListener#onSelect(app.viewer.DicomImage)
	 */
	@Override
	public void onSelect(DicomImage source) {
		clearImage();
	}

	/* (non-Javadoc)
	 * @see app.viewer.ImageListener#onRefresh(app.viewer.DicomImage)
	 */
	@Override
	public void onRefresh(DicomImage source) {
		clearImage();
	}

	/* (non-Javadoc)
	 * @see app.viewer.ImageListener#onZoom(app.viewer.DicomImage)
	 */
	@Override
	public void onZoom(DicomImage source) {
		clearImage();
	}

	/* (non-Javadoc)
	 * @see app.viewer.ImageListener#onRotate(app.viewer.DicomImage)
	 */
	@Override
	public void onRotate(DicomImage source) {
		clearImage();
	}

	/* (non-Javadoc)
	 * @see app.viewer.ImageListener#onFlip(app.viewer.DicomImage)
	 */
	@Override
	public void onFlip(DicomImage source) {}

	/* (non-Javadoc)
	 * @see app.viewer.ImageListener#onReset(app.viewer.DicomImage)
	 */
	@Override
	public void onReset(DicomImage source) {}

	/* (non-Javadoc)
	 * @see app.viewer.ImageListener#onClear(app.viewer.DicomImage)
	 */
	@Override
	public void onClear(DicomImage source) {}

	/* (non-Javadoc)
	 * @see app.viewer.ImageListener#onImagesCompared(java.awt.image.RenderedImage, java.awt.image.RenderedImage)
	 */
	@Override
	public void onImagesCompared(RenderedImage difference,
			RenderedImage source) {
		clearImage();
	}
}
