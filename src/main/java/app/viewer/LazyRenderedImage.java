/*
 * A RenderedImage that answers size and layout queries from the frame's dataset and decodes pixels
 * only when they are needed. The decoded image is held through a weak reference, so the collector
 * may drop it; loadImage then decodes again or re-reads a raw cache file written after the first
 * decode for some transfer syntaxes. The frame's interpolation must be set before construction,
 * because it selects 8-bit gray, 16-bit gray or packed RGB, and readRawCache rebuilds that same
 * layout.
 */
package app.viewer;

import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Vector;

public class LazyRenderedImage implements RenderedImage {

	private final DicomImage frame;

	/**
	 * Weak reference to the last loaded image; null before the first load and after clearCache.
	 */
	private WeakReference		imageRef		= null;
	/**
	 * Non-null once a raw cache was written; loadImage then reads that file instead of decoding.
	 */
	private File				cacheFile		= null;

	/**
	 * A zero width, height or tile size means the value is taken from the loaded image.
	 */
	private int			height			= 0;
	private int			width			= 0;

	/**
	 * Integer.MIN_VALUE marks a layout value as unknown, so its getter asks the loaded image; this
	 * holds for MPEG frames and frames without a dataset.
	 */
	private int					minX			= Integer.MIN_VALUE;
	private int					minY			= Integer.MIN_VALUE;
	private int					minTileX		= Integer.MIN_VALUE;
	private int					minTileY		= Integer.MIN_VALUE;
	private int					numXTiles		= Integer.MIN_VALUE;
	private int					numYTiles		= Integer.MIN_VALUE;
	private int					tileHeight		= 0;
	private int					tileWidth		= 0;
	private int					tileGridXOffset	= Integer.MIN_VALUE;
	private int					tileGridYOffset	= Integer.MIN_VALUE;
	private SampleModel			sampleModel		= null;
	private ColorModel			colorModel		= null;

	public LazyRenderedImage(DicomImage frame) {
		super();
		this.frame = frame;
		
		DicomObject dataset=frame.getDataset();
		if (dataset!=null&&!TransferSyntax.isMpeg(dataset.getTransferSyntaxCode())){
			
			// getRows returns Columns (0028,0011) and getColumns returns Rows (0028,0010), so width
			// and height match the decoded image's own dimensions.
			width = dataset.getRows();
			height = dataset.getColumns();

			minX = 0;
			minY = 0;
			minTileX = 0;
			minTileY = 0;
			// One tile covers the whole frame, e.g. a 512 by 512 frame gives a single 512 by 512
			// tile at origin 0,0.
			numXTiles = 1;
			numYTiles = 1;
			tileWidth = width;
			tileHeight = height;
			tileGridXOffset = 0;
			tileGridYOffset = 0;

			if ( frame.getInterpolation() == 0 ) {

				int[] bandOffsets = { 0 };

				// One byte per pixel with a scanline stride of width, so pixel x,y sits at index
				// y*width+x, e.g. 10,2 in a 512-wide frame at 1034.
				sampleModel = new PixelInterleavedSampleModel(
						DataBuffer.TYPE_BYTE,
						width,
						height,
						1,
						width,
						bandOffsets);

				ColorSpace colorSpace=ColorSpace.getInstance(ColorSpace.CS_GRAY);

				colorModel = new ComponentColorModel(
						colorSpace,
						false, 
						false,
						ComponentColorModel.OPAQUE, 
						DataBuffer.TYPE_BYTE);

			}
			else if ( frame.getInterpolation() == 1 ) {

				int[] bandOffsets = { 0 };

				sampleModel = new PixelInterleavedSampleModel(
						DataBuffer.TYPE_USHORT,
						width,
						height,
						1,
						width,
						bandOffsets);

				ColorSpace colorSpace=ColorSpace.getInstance(ColorSpace.CS_GRAY);

				colorModel = new ComponentColorModel(
						colorSpace,
						false, 
						false,
						ComponentColorModel.OPAQUE, 
						DataBuffer.TYPE_USHORT);

			} 
			else {
				// Any other interpolation is packed RGB, one int per pixel with red in bits 16 to
				// 23, green 8 to 15 and blue 0 to 7, so 0x00336699 is red 0x33, green 0x66, blue
				// 0x99.
				int[] bandMasks = { 0x00FF0000, 0x0000FF00, 0x000000FF };

				colorModel = new DirectColorModel(24, bandMasks[0], bandMasks[1], bandMasks[2]);

				sampleModel = new SinglePixelPackedSampleModel(
						DataBuffer.TYPE_INT, 
						width, 
						height, 
						width, 
						bandMasks);

			}
		}
	}

	/**
	 * Drops the decoded image and forgets the cache file, so the next load decodes from the
	 * dataset; the file itself is not deleted here.
	 */
	public void clearCache(){
		imageRef = null;
		cacheFile = null;
	}

	public ColorModel getColorModel() {
		if (colorModel!=null){
			return colorModel;
		}
		else{
			return loadImage().getColorModel();
		}
	}

	public Raster getData() {
		RenderedImage image = loadImage();
		// A BufferedImage gives its own raster, not a copy, so changes to it reach the loaded
		// image.
		if (image instanceof BufferedImage) {
			return ((BufferedImage) image).getRaster();
		}
		else{
			return image.getData();
		}
	}

	public Raster getData(Rectangle rect) {
		Raster data = getData();
		// A matching rectangle returns the whole raster; otherwise a child sharing the buffer
		// keeps the same coordinates, e.g. 10,20,100,50 gives a 100 by 50 child whose minimum is
		// 10,20, and the rectangle must lie inside.
		if ( data.getMinX() == rect.x && data.getMinY() == rect.y && data.getWidth() == rect.width	&& data.getHeight() == rect.height ) {
			return data;
		}
		else{
			return data.createChild( rect.x, rect.y, rect.width, rect.height, rect.x, rect.y, null );
		}
	}

	public synchronized int getHeight() {
		if (height!=0){
			return height;
		}
		else{
			return loadImage().getHeight();
		}
	}

	public synchronized int getWidth() {
		if ( width != 0 ) {
			return width;
		}
		else{
			return loadImage().getWidth();
		}
	}

	public int getMinTileX() {
		if (minTileX!=Integer.MIN_VALUE){
			return minTileX;
		}
		else{
			return loadImage().getMinTileX();
		}
	}

	public int getMinTileY() {
		if (minTileY!=Integer.MIN_VALUE){
			return minTileY;
		}
		else{
			return loadImage().getMinTileY();
		}
	}

	public int getMinX() {
		if ( minX != Integer.MIN_VALUE) {
			return minX;
		}
		else{
			return loadImage().getMinX();
		}
	}

	public int getMinY() {
		if (minY!=Integer.MIN_VALUE){
			return minY;
		}
		else{
			return loadImage().getMinY();
		}
	}

	public int getNumXTiles() {
		if (numXTiles!=Integer.MIN_VALUE){
			return numXTiles;
		}
		else{
			return loadImage().getNumXTiles();
		}
	}

	public int getNumYTiles() {
		if (numYTiles!=Integer.MIN_VALUE){
			return numYTiles;
		}
		else{
			return loadImage().getNumYTiles();
		}
	}

	/**
	 * Properties, sources, tiles and copies have no precomputed answer, so these always load the
	 * image.
	 */
	public Object getProperty(String name) {
		return loadImage().getProperty(name);
	}

	public String[] getPropertyNames() {
		return loadImage().getPropertyNames();
	}
	
	public SampleModel getSampleModel() {
		if (sampleModel != null){
			return sampleModel;
		}
		else{
			return loadImage().getSampleModel();
		}
	}

	public Vector getSources() {
		return loadImage().getSources();
	}

	public Raster getTile(int tileX, int tileY) {
		return loadImage().getTile(tileX, tileY);
	}

	public int getTileGridXOffset() {
		if (tileGridXOffset!=Integer.MIN_VALUE){
			return tileGridXOffset;
		}
		else{
			return loadImage().getTileGridXOffset();
		}
	}

	public int getTileGridYOffset() {
		if (tileGridYOffset!=Integer.MIN_VALUE){
			return tileGridYOffset;
		}
		else{
			return loadImage().getTileGridYOffset();
		}
	}

	public int getTileHeight() {
		if (tileHeight!=0){
			return tileHeight;
		}
		else{
			return loadImage().getTileHeight();
		}
	}

	public int getTileWidth() {
		if ( tileWidth != 0 ) {
			return tileWidth;
		}
		else{
			return loadImage().getTileWidth();
		}
	}

	public WritableRaster copyData(WritableRaster raster) {
		return loadImage().copyData(raster);
	}

	/**
	 * Returns the image still held by the weak reference, or else rebuilds it from the raw cache
	 * file or by decoding, then stores a fresh weak reference; any exception is printed and gives
	 * null.
	 */
	public synchronized RenderedImage loadImage() {

		RenderedImage image = null;
		if (imageRef!=null){
			image = (RenderedImage) imageRef.get();
			if (image==null){
				// The garbage collector cleared the reference, so the image is rebuilt below.
				System.out.println("*** Image has been garbage-collected. Reload...");
			}
		}
		if (image==null) {
			try {
				if (cacheFile==null){
					DicomObject dataset = frame.getDataset();

					// Decoding reads from the dataset's file, so it is serialised on that file's
					// lock when there is a dataset.
					synchronized (dataset!=null ? dataset.getFileLock() : this) {
						image = frame.getDecoder().decodeFrame(frame);
					}

					// A raw cache is written only for the transfer syntax and
					// ImplementationIdentity flag pairs tested here; other frames are decoded
					// again on each reload.
					if (dataset!=null && (TransferSyntax.isUncompressed(dataset.getTransferSyntaxCode()) && ImplementationIdentity.getInstance().isAutoReconnect()
							|| TransferSyntax.isRleLossless(dataset.getTransferSyntaxCode()) && ImplementationIdentity.getInstance().isDeflateOnly()
							|| TransferSyntax.isJpeg2000(dataset.getTransferSyntaxCode()) && ImplementationIdentity.getInstance().isSecureTransport()
							|| TransferSyntax.isJpegPart2(dataset.getTransferSyntaxCode()) && ImplementationIdentity.getInstance().isLogEnabled()
							|| TransferSyntax.isJpegHierarchical(dataset.getTransferSyntaxCode()) && ImplementationIdentity.getInstance().isRetryOnFailure()
							|| TransferSyntax.isJpegNonHierarchical(dataset.getTransferSyntaxCode()) && ImplementationIdentity.getInstance().isTraceEnabled()) ){

						writeRawCache( image );
					}
				}
				else{
					image=readRawCache();
					// A failed read clears cacheFile, so the next load decodes from the dataset
					// instead.
					if (image==null){
						cacheFile=null;
					}
				}

				// The reference is refreshed even when image is null.
				imageRef=new WeakReference(image);
			} 
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return image;
	}

	/**
	 * Writes the first bank of the image's data buffer to the frame's raw cache path as bytes,
	 * shorts or ints by interpolation; the buffer type must match that choice or the cast throws.
	 */
	private void writeRawCache(RenderedImage image){

		String filePath = frame.getRawCachePath();
		if ( frame.getInterpolation() == 0 ) {
			DataBufferByte dataBuffer = (DataBufferByte) image.getData().getDataBuffer();
			byte[] pixelData = dataBuffer.getData( 0 );

			try {
				// cacheFile is set before writing and cleared on failure, so a failed write is not
				// read back later.
				cacheFile = new File( filePath );
				FileOutputStream fos = new FileOutputStream( cacheFile );

				FileUtils.writeBytes( pixelData, fos, 131072 );
				fos.close();
			}
			catch (Exception ex) {
				cacheFile=null;
				ex.printStackTrace();
			}
		}
		else if ( frame.getInterpolation() == 1 ) {
			DataBufferUShort dataBuffer = (DataBufferUShort) image.getData().getDataBuffer();
			short[] pixelData = dataBuffer.getData( 0 );

			try {
				cacheFile = new File( filePath );
				FileOutputStream fos = new FileOutputStream( cacheFile );

				FileUtils.writeShorts( pixelData, fos, 131072 );
				fos.close();
			}
			catch (Exception ex) {
				cacheFile=null;
				ex.printStackTrace();
			}
		}
		else if ( frame.getInterpolation() == 2 ) {
			DataBufferInt dataBuffer = (DataBufferInt) image.getData().getDataBuffer();
			int[] pixelData = dataBuffer.getData( 0 );

			try {
				cacheFile = new File( filePath );
				FileOutputStream fos = new FileOutputStream( cacheFile );

				FileUtils.writeInts( pixelData, fos, 131072 );
				fos.close();
			}
			catch (Exception ex) {
				cacheFile=null;
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds a BufferedImage from the cache file with the constructor's layout, so width and
	 * height must be those in force when the file was written; it returns null when no file is set
	 * or reading fails.
	 */
	private RenderedImage readRawCache() {
		BufferedImage image = null;
		if (cacheFile==null){
			return null;
		}
		System.out.println("Loading from RAW file "+cacheFile.getAbsolutePath()+"...");

		if ( frame.getInterpolation() == 0 ) {
			try {
				FileInputStream fis = new FileInputStream(cacheFile);
				BufferPool pool = null;
				byte[] rawData = null;
				pool=Messages.getCodecProvider();
				if (pool!=null){
					// The array holds width*height samples, e.g. 512 by 512 gives 262144; arrays
					// come from the provider's pool when one exists, and the DataBuffer takes the
					// returned array's length.
					rawData=pool.acquireBytes(width*height);
				}
				else{
					rawData=new byte[width*height];
				}
				FileUtils.readFully( rawData, fis, 131072 );
				fis.close();

				DataBufferByte dataBuffer = new DataBufferByte( rawData, rawData.length );

				int[] bandOffsets = { 0 };
				SampleModel sampleModel = new PixelInterleavedSampleModel( DataBuffer.TYPE_BYTE, width, height, 1, width, bandOffsets );
				WritableRaster raster = Raster.createWritableRaster( sampleModel, dataBuffer, null );
				ColorSpace colorSpace = ColorSpace.getInstance( ColorSpace.CS_GRAY );
				ColorModel colorModel = new ComponentColorModel( colorSpace, false, false, ComponentColorModel.OPAQUE, DataBuffer.TYPE_BYTE );

				image = new BufferedImage( colorModel, raster, false, null );
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else if ( frame.getInterpolation() == 1 ) {
			try {
				FileInputStream fis = new FileInputStream(cacheFile);
				BufferPool pool = null;
				short[] rawData = null;
				pool=Messages.getCodecProvider();
				if (pool!=null){
					rawData=pool.acquireShorts(width*height);
				}
				else{
					rawData=new short[width*height];
				}
				FileUtils.readShorts( rawData, fis, 131072 );
				fis.close();

				DataBufferUShort dataBuffer = new DataBufferUShort( rawData, rawData.length );

				int[] bandOffsets = { 0 };
				SampleModel sampleModel = new PixelInterleavedSampleModel( DataBuffer.TYPE_USHORT, width, height, 1, width, bandOffsets );
				WritableRaster raster = Raster.createWritableRaster( sampleModel, dataBuffer, null );
				ColorSpace colorSpace = ColorSpace.getInstance( ColorSpace.CS_GRAY );
				ColorModel colorModel = new ComponentColorModel( colorSpace, false, false, ComponentColorModel.OPAQUE, DataBuffer.TYPE_USHORT );

				image = new BufferedImage( colorModel, raster, false, null );
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		} 
		else {
			// Interpolation values other than 0 and 1 are read as packed RGB ints.
			try {
				FileInputStream fis = new FileInputStream( cacheFile );
				BufferPool pool = null;
				int[] rawData = null;
				pool=Messages.getCodecProvider();
				if (pool!=null){
					rawData=pool.acquireInts(width*height);
				}
				else{
					rawData=new int[width*height];
				}
				FileUtils.readInts( rawData, fis, 131072 );
				fis.close();

				int[] bandMasks = { 0x00ff0000, 0x0000ff00, 0x000000ff };
				ColorModel colorModel = new DirectColorModel( 24, bandMasks[0], bandMasks[1], bandMasks[2] );
				SampleModel sampleModel = new SinglePixelPackedSampleModel( DataBuffer.TYPE_INT, width, height, width, bandMasks );
				WritableRaster raster = Raster.createWritableRaster( sampleModel, new DataBufferInt(rawData, rawData.length), null);
				image = new BufferedImage( colorModel, raster, false, null );
			}
			catch (Exception ex) {
				ex.printStackTrace();
				image = null;
			}
		}

		return image;
	}

	@Override
	protected void finalize() throws Throwable {
		// Deletes the raw cache file, if one was written, when this object is finalized.
		if (cacheFile!=null){
			cacheFile.delete();
		}
		super.finalize();
	}
}
