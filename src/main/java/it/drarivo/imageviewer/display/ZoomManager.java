/*
 * Rescales ImageModel images on a pool of background worker threads. Callers hand models to
 * enqueue; each worker takes one from a bounded deque, locks the model, writes the scaled result
 * into its thumbnail through one of several paths (packed-int or gray box averaging, Java2D
 * drawing, AffineTransformOp, or JAI), swaps it into the model's buffered-image slot when the
 * model's state allows, and then notifies the model's listeners. The shared instance starts its
 * workers when getInstance first creates it, and the static scaling methods can also be called
 * directly.
 */
package it.drarivo.imageviewer.display;

import app.viewer.ImageTransformer;
import app.viewer.Messages;
import app.viewer.ViewerSettings;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

public class ZoomManager implements Runnable {

	private static ZoomManager instance = null;
	/**
	 * Bounded to 32 entries: the constructor sizes it from the initial threadCount of 8 times 4,
	 * before startThreads recomputes threadCount, so the capacity does not follow the actual
	 * worker count.
	 */
	private final LinkedBlockingDeque<ImageModel> queue;
	
	/**
	 * Static, so it affects every caller of the scaling methods; when false, downscaling skips the
	 * repeated halving passes.
	 */
	private static boolean smoothScaling = true;
	
	private final ArrayList<Thread> threads;
	private int threadCount = 8;
	/**
	 * Cleared by stopThreads; workers check it before each take.
	 */
	private boolean running = true;
	
	
	public ZoomManager() {
		// N threads * 4 slots
		queue = new LinkedBlockingDeque<ImageModel>(threadCount * 4);
		threads = new ArrayList<Thread>();
	}

	public static void resetInstance(){
		// The old instance's workers keep running unless stopThreads was called on it.
		instance = null;
	}
	
	public static void setSmoothScaling(boolean options){
		smoothScaling = options;
	}
	
	public static boolean getSmoothScaling(){
		return smoothScaling;
	}
	
	/**
	 * Singleton
	 */
	public synchronized static ZoomManager getInstance() {	
		if(instance == null){
			instance = new ZoomManager();
			// Threads start only for the instance created here; a ZoomManager made with the public
			// constructor has none until startThreads is called.
			instance.startThreads();
		}
		return instance;
	}
	
	public synchronized void startThreads(){
		// 50% CPUs
		threadCount = (int)(Runtime.getRuntime().availableProcessors() * 0.5);
		threadCount = Math.max(1, threadCount);
		
		for(int i = 0; i < threadCount; i++) {
			Thread th = new Thread(this, "ZoomManagerThread" + "_" + i);
			th.setPriority(Thread.NORM_PRIORITY);
			th.start();
			threads.add(th);
		}
	}
	
	public synchronized void stopThreads(){
		// running is cleared before interrupting, so a worker woken from takeFirst sees it false
		// when the loop re-checks and exits. getInstance keeps returning this instance until
		// resetInstance is called.
		running = false;
		for(Thread th : threads) {
			try {
				th.interrupt();
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
		threads.clear();
	}
	
	public void enqueue(ImageModel request) {
		// The queue monitor makes the duplicate check and the insertion one step, so a model equal
		// to one already waiting is dropped. putLast blocks while the deque is full and holds this
		// monitor, so other enqueuers wait too; workers take without this monitor and can still
		// drain it.
		synchronized(queue) {
			if(!queue.contains(request)) {
				try {
					queue.putLast(request);
				} catch(InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	public void run() {
		ImageModel im = null;
		// Each pass handles one model; takeFirst blocks while the queue is empty.
		while(running && !Thread.currentThread().isInterrupted()) {
			try {
				im = queue.takeFirst();
				
				long t1 = System.nanoTime();
				
				// Lock for the whole processing of the model
				synchronized(im.getLock()) {
					im.setModified(true);
					
					// Scale the image
					if(im.getScale() <= ImageTransformer.getScaleLimit()) {
						scaleByTile(im);
					} else {
						scaleImage(im);
					}
					
					// The scaled result always lands in the thumbnail. If the model is not loaded
					// but already has a buffered image, that image stays and the model is only
					// marked locked; otherwise the two trade places, so the fresh result becomes
					// the buffered image and the previous one becomes the thumbnail, which the
					// next scaling reuses if its size and type match.
					if(!im.isLoaded() && im.getBufferedImage() != null) {
						im.setLocked(true);
						
					} else {
						// Swap the thumbnail and the buffered image
						BufferedImage swap = im.getBufferedImage();
						im.setBufferedImage(im.getThumbnail());
						im.setLoaded(false);
						im.setThumbnail(swap);
						
						im.setLocked(false);
					}
					
					im.setModified(false);
				}
				
				long t2 = System.nanoTime();
				
				// Listeners are notified after the model's lock is released.
				im.notifyListeners();
				
			} catch(InterruptedException ex) {
				// An exception from one model is printed and the loop goes on to the next; the
				// finally block clears modified even when scaling threw.
				ex.printStackTrace();
			} catch(Throwable t) {
				t.printStackTrace();
			} finally {
				// Finally clause guarantees the image model flag is reset
				if(im != null) {
					im.setModified(false);
				}
			}
		}
		
		System.out.println("Thread [" + Thread.currentThread().getName() + "] exited.");
	}
				
	public final static void scaleImage(ImageModel im){
		
		// Only the first tile is inspected to pick a path: a multi-band raster without a packed
		// sample model, such as 3-band interleaved RGB, goes to Java2D drawing; single-band or
		// packed rasters try the affine operator and fall back to drawing if it throws anything.
		Raster rend = im.getRenderedImage().getTile(0, 0);
		int bands = rend.getNumBands();
		SampleModel sm = rend.getSampleModel();
		
		if( (bands > 1) && !(sm instanceof SinglePixelPackedSampleModel) ){
			scaleWithGraphics(im);
		}else{
			try{
				scaleWithAffine(im);
				
			}catch(Throwable t){
				t.printStackTrace();
				
				scaleWithGraphics(im);
			}
		}
		
		
		
	}
	
	/**
	 * Scale the image using graphics
	 */
	public final static void scaleWithGraphics(ImageModel im){
		
		// The target size floors the scaled dimensions: a 1000x800 image at 0.2 gives 200x160.
		int w = (int)Math.floor(im.getRenderedImage().getWidth() * im.getScale());
		int h = (int)Math.floor(im.getRenderedImage().getHeight() * im.getScale());

		
		// Smooth scaling
		// scale < 1 needed in order to execute smooth scaling
		if((im.getScale() < 1) && smoothScaling){
			
			// Downscaling runs in steps: halve while the remaining factor scaleFactor/effScale is
			// below 0.5, then one last step for the rest. For 0.2 on 1000x800: 0.2 halves to
			// 500x400 (effScale 0.5), 0.4 halves to 250x200 (0.25), 0.8 ends the loop, and the
			// last step scales by 0.8 to 200x160.
			double scaleFactor = im.getScale();
			double effScale = 1;
			double effScalePrev = 1;
			RenderedImage previousImage = im.getRenderedImage();	
			
			// Halve the image while the remaining factor is below 0.5
			while((scaleFactor/effScale) < 0.5){
				effScale *= 0.5;
				
				int tw = (int)Math.floor(im.getRenderedImage().getWidth() * effScale);
				int th = (int)Math.floor(im.getRenderedImage().getHeight() * effScale);

				// Each intermediate is a new INT_RGB image of floor(original x effScale) pixels,
				// drawn from the previous step at half size with the configured interpolation.
				BufferedImage bufImg = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
				Graphics2D g2 = bufImg.createGraphics();
				applyInterpolation(g2, ViewerSettings.getInstance().zoomInterpolation);	
								
				// Draw and scale the rendered image
				g2.drawRenderedImage(previousImage, AffineTransform.getScaleInstance(0.5, 0.5));
				g2.dispose();
				previousImage = bufImg;
			}
			
			// Last scale
			if((scaleFactor/effScale) < 1){
				// effScale becomes the requested scale, so tw x th is the target size; the
				// existing thumbnail is reused when it is already w x h and INT_RGB.
				double lastScale = (scaleFactor/effScale);
				effScale *= lastScale;
				int tw = (int)Math.floor(im.getRenderedImage().getWidth() * effScale);
				int th = (int)Math.floor(im.getRenderedImage().getHeight() * effScale);
				
				if((im.getThumbnail() == null) || (im.getThumbnail().getWidth() != w )
						|| (im.getThumbnail().getHeight() != h) || (im.getThumbnail().getType() != BufferedImage.TYPE_INT_RGB)) {
					im.setThumbnail(new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB));
				}
				
				Graphics2D g2 = im.getThumbnail().createGraphics();
				applyInterpolation(g2, ViewerSettings.getInstance().zoomInterpolation);	
				
				// Draw and scale the rendered image
				g2.drawRenderedImage(previousImage, AffineTransform.getScaleInstance(lastScale, lastScale));
				g2.dispose();
				
			}else{
				// Image already scaled
				im.setThumbnail((BufferedImage) previousImage);
			}

			
		}else{
			// Direct scaling
			// The buffered image size corresponds to the scaled image size
			if((im.getThumbnail() == null) || (im.getThumbnail().getWidth() != w )
					|| (im.getThumbnail().getHeight() != h) || (im.getThumbnail().getType() != BufferedImage.TYPE_INT_RGB)) {
				im.setThumbnail(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB));
			}

			// Reached for scales of 1 or more, or with smoothing off: a single draw from the
			// source at the full scale into the w x h INT_RGB thumbnail.
			Graphics2D g2 = im.getThumbnail().createGraphics();
			applyInterpolation(g2, ViewerSettings.getInstance().zoomInterpolation);	
			
			// Draw and scale the rendered image
			g2.drawRenderedImage(im.getRenderedImage(), AffineTransform.getScaleInstance(im.getScale(),im.getScale()));
			g2.dispose();
		}
		
	}

	
	/**
	 * Maps the setting 0, 1, 2 to nearest-neighbour, bilinear and bicubic; any other value leaves
	 * the interpolation hint unset. Antialiasing is off and speed is preferred over quality in
	 * every case.
	 */
	private static final void applyInterpolation(Graphics2D g2, int interpolation){
		
		// Interpolation: NEAREST, BILINEAR, BICUBIC
		switch(interpolation){
			
			case 0: // nearest
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
				break;
				
			case 1: // bilinear
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				break;
				
			case 2: // bicubic
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				break;
		}
		
		// Antialiasing
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		
		// Quality
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
	}
	
	/**
	 * Scale the image using affine operator
	 */
	public final static void scaleWithAffine(ImageModel im){
		
		// Only tile (0, 0) is filtered, so the result covers the whole image only when that tile
		// spans it.
		Raster rend = im.getRenderedImage().getTile(0, 0);
		int bands = rend.getNumBands();
		
		// Buffered image based
		int w = (int)Math.floor(im.getRenderedImage().getWidth() * im.getScale());
		int h = (int)Math.floor(im.getRenderedImage().getHeight() * im.getScale());
		
		// Default = BILINEAR
		int interpolation = AffineTransformOp.TYPE_BILINEAR;
	
		// Values outside 0 to 2 keep the bilinear default.
		switch(ViewerSettings.getInstance().zoomInterpolation){
			
			case 0: // nearest
				interpolation = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
				break;
				
			case 1: // bilinear
				interpolation = AffineTransformOp.TYPE_BILINEAR;
				break;
				
			case 2: // bicubic
				interpolation = AffineTransformOp.TYPE_BICUBIC;
				break;
		}	
			
		// Smooth scaling
		// scale < 1 needed in order to execute smooth scaling
		if((im.getScale() < 1) && smoothScaling){
			
			// Same halving scheme as scaleWithGraphics, but each step filters a raster with
			// AffineTransformOp into the raster of a new image.
			double scaleFactor = im.getScale();
			double effScale = 1;
			double effScalePrev = 1;
			BufferedImage bufImg = null;
			Raster lastTile = rend;	
			
			// Halve the raster while the remaining factor is below 0.5
			while((scaleFactor/effScale) < 0.5){
				effScale *= 0.5;
				
				int tw = (int)Math.floor(im.getRenderedImage().getWidth() * effScale);
				int th = (int)Math.floor(im.getRenderedImage().getHeight() * effScale);
		
				// 3 bands get an INT_RGB buffer and 1 band a BYTE_GRAY one; for any other band
				// count bufImg stays null on the first halving, getRaster throws, and scaleImage's
				// catch falls back to scaleWithGraphics.
				if(bands == 3) {
					// RGB
					bufImg = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
				} else if(bands == 1) {
					// Gray
					bufImg = new BufferedImage(tw, th, BufferedImage.TYPE_BYTE_GRAY);
				}
				
				AffineTransform at = AffineTransform.getScaleInstance(0.5, 0.5);
				AffineTransformOp scale = new AffineTransformOp(at, interpolation);
					
				WritableRaster wr = bufImg.getRaster();
				scale.filter(lastTile, wr);
				// The new raster becomes the source of the next step, so each halving reads the
				// previous result rather than the original tile.
				lastTile = wr;
			}
			
			// Last scale
			if((scaleFactor/effScale) < 1){
				// The thumbnail is replaced when its size differs from w x h or its type does not
				// match the band count (INT_RGB for 3, BYTE_GRAY for 1); the final filter then
				// writes into its raster.
				double lastScale = (scaleFactor/effScale);
				effScale *= lastScale;
				int tw = (int)Math.floor(im.getRenderedImage().getWidth() * effScale);
				int th = (int)Math.floor(im.getRenderedImage().getHeight() * effScale);
								

				// RGB
				if( (bands == 3) && ((im.getThumbnail() == null) || (im.getThumbnail().getWidth() != w )
						|| (im.getThumbnail().getHeight() != h) || (im.getThumbnail().getType() != BufferedImage.TYPE_INT_RGB)) ){
					
					im.setThumbnail(new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB));

				}else
				// Gray
				if( (bands == 1) && ((im.getThumbnail() == null) || (im.getThumbnail().getWidth() != w )
						|| (im.getThumbnail().getHeight() != h) || (im.getThumbnail().getType() != BufferedImage.TYPE_BYTE_GRAY)) ){
					
					im.setThumbnail(new BufferedImage(tw, th, BufferedImage.TYPE_BYTE_GRAY));

				}
				
				AffineTransform at = AffineTransform.getScaleInstance(lastScale, lastScale);
				AffineTransformOp scale = new AffineTransformOp(at, interpolation);
					
				// Filter the raster image through the affineOp				
				scale.filter(lastTile, im.getThumbnail().getRaster());
				
			}else{
				// Image already scaled
				im.setThumbnail(bufImg);
			}
		
		} else {  // No smoothing
			
			// RGB
			if( (bands == 3) && ((im.getThumbnail() == null) || (im.getThumbnail().getWidth() != w )
					|| (im.getThumbnail().getHeight() != h) || (im.getThumbnail().getType() != BufferedImage.TYPE_INT_RGB)) ){
				
				im.setThumbnail(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB));
	
			}else
			// Gray
			if( (bands == 1) && ((im.getThumbnail() == null) || (im.getThumbnail().getWidth() != w )
					|| (im.getThumbnail().getHeight() != h) || (im.getThumbnail().getType() != BufferedImage.TYPE_BYTE_GRAY)) ){
				
				im.setThumbnail(new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY));
	
			}
			
			// Unsmoothed path: one transform at the full scale from the first tile into the w x h
			// thumbnail.
			AffineTransform at = AffineTransform.getScaleInstance(im.getScale(), im.getScale());
			AffineTransformOp scale = new AffineTransformOp(at, interpolation);
			
			// Filter the raster image through the affineOp				
			scale.filter(rend, im.getThumbnail().getRaster());
			
		}	
			
	}
		

	/**
	 * Scale strategy selector (packed RGB, interleaved gray or JAI)
	 */
	public final static void scaleByTile(ImageModel im) {
		
		// Picks a path by how the pixels are stored. The hand-written loops index the data array
		// directly, so they require one tile spanning the whole image: packed int goes to
		// scaleIntPacked, a one-band interleaved raster to scaleByteGray, and anything else, such
		// as a multi-tile image, to JAI.
		RenderedImage ri = im.getRenderedImage();
		Raster rend = ri.getTile(0, 0);
		int bands = rend.getNumBands();
		SampleModel sm = rend.getSampleModel();
		
		// Single tile, packed int (RGB)
		if((rend.getWidth() == ri.getWidth()) && (rend.getHeight() == ri.getHeight()) && (sm instanceof SinglePixelPackedSampleModel)) {
		
			scaleIntPacked(im, rend);
		
		// Single tile, interleaved (Gray) 
		} else if((rend.getWidth() == ri.getWidth()) && (rend.getHeight() == ri.getHeight()) && 
			(sm instanceof PixelInterleavedSampleModel) && (bands == 1)) {
			
			scaleByteGray(im, rend);
		
		// Scaling using JAI
		} else{
			
			scaleWithJai(im);
		}
	}
	
	/**
	 * Scaling of a packed int image by averaging the source neighbourhood
	 * of each destination pixel
	 */
	private static void scaleIntPacked(ImageModel im, Raster rend){
		
		// Zoom definition
		float zoom = im.getScale();
		
		// Output is INT_ARGB; the thumbnail is reused only if it already has that type and size w
		// x h.
		RenderedImage ri = im.getRenderedImage();
		int w = (int)Math.floor(ri.getWidth() * im.getScale());
		int h = (int)Math.floor(ri.getHeight() * im.getScale());
		
		if( (im.getThumbnail() == null) || (im.getThumbnail().getWidth() != w )
				|| (im.getThumbnail().getHeight() != h) || (im.getThumbnail().getType() != BufferedImage.TYPE_INT_ARGB)) {
			im.setThumbnail(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB));
		}
		
		// The casts require an int data buffer with one packed pixel per element; scanStrideRaw is
		// the number of ints per source row.
		SinglePixelPackedSampleModel sm = (SinglePixelPackedSampleModel)rend.getSampleModel();
		int scanStrideRaw = sm.getScanlineStride();							
		DataBufferInt dBuffer = (DataBufferInt) rend.getDataBuffer();
		int[] dataArray = dBuffer.getData();
		
		Raster ristampRaster = im.getThumbnail().getTile(0, 0);
		SinglePixelPackedSampleModel smRistamp = (SinglePixelPackedSampleModel)ristampRaster.getSampleModel();
		int scanStride = smRistamp.getScanlineStride();								
		DataBufferInt dBufferNew = (DataBufferInt)ristampRaster.getDataBuffer();
		int[] dataArrayNew = dBufferNew.getData();		
		
		// Each output pixel averages a k x k source block with k = ceil(1/zoom). At zoom 0.3,
		// 1/0.3 is about 3.33, so k = 4 and sumBox = 16; at zoom 1 or more k is 1 and this becomes
		// nearest-neighbour sampling.
		int k = (int)Math.ceil(1.0/zoom);
		float sumBox = k*k;
		int rGray, bGray, gGray;
		int[] posB = new int[w];
		
		// Source column of each destination column
		for(int i = 0; i < w; i++){
			// Precomputed per column: at zoom 0.3, output column 2 starts at source column
			// floor(2/0.3) = 6.
			posB[i] = (int)Math.floor(i/zoom);
		}
		
		// Pixel by pixel
		int rows = 0;
		// rows steps through the destination by its own stride while rowsOri maps output row m to
		// source row floor(m/zoom) times the source stride, so the two buffers may have different
		// row lengths.
		for(int m = 0; m < h; m++, rows += scanStride){
			int rowsOri = (int)Math.floor(m/zoom) * scanStrideRaw;
			int p = rows;
			
			for(int n = 0; n < w; n++){
				int pos = rowsOri + posB[n];
				rGray = bGray = gGray = 0;
				
				int posk = pos;
				// Walks the block row by row; after k elements posk moves by scanStrideRaw - k to
				// the block's first column on the next source row.
				for(int k1 = 0; k1 < k; k1++){
					
					for(int k2 = 0; k2 < k; k2++){
					
						// Sum RGB value of neighbourhood
						rGray += dataArray[posk] & 0xFF;
						gGray += (dataArray[posk] >> 8) & 0xFF;
						bGray += (dataArray[posk] >> 16) & 0xFF;
						posk++;
					}
					posk += scanStrideRaw - k;
				}
				
				// Each average is rounded by adding 0.5 before truncation and clamped to 0..255.
				byte val1 = (rGray/sumBox) > 255 ? (byte)255 : (rGray/sumBox) >= 0 ? (byte)(rGray/sumBox + 0.5F) : (byte)0;
				byte val2 = (gGray/sumBox) > 255 ? (byte)255 : (gGray/sumBox) >= 0 ? (byte)(gGray/sumBox + 0.5F) : (byte)0;
				byte val3 = (bGray/sumBox) > 255 ? (byte)255 : (bGray/sumBox) >= 0 ? (byte)(bGray/sumBox + 0.5F) : (byte)0;
				
				// Alpha in bits 24-31 is set to 255, so every output pixel is opaque.
				int finalValue = ((val1&0xFF) | ((val2&0xFF) << 8) | ((val3&0xFF) << 16) | (255 << 24));
				
				dataArrayNew[p++] = finalValue;
				
			}
			
		}
		
	}
		
	/**
	 * Gray counterpart of scaleIntPacked: the same k x k box average and index walk over single
	 * bytes, writing into a BYTE_GRAY thumbnail reused when it is already w x h. The casts require
	 * byte data buffers on both source and thumbnail.
	 */
	private static void scaleByteGray(ImageModel im, Raster rend){
		
		// Zoom definition
		float zoom = im.getScale();
		
		RenderedImage ri = im.getRenderedImage();
		int w = (int)Math.floor(ri.getWidth() * im.getScale());
		int h = (int)Math.floor(ri.getHeight() * im.getScale());
		
		if( (im.getThumbnail() == null) || (im.getThumbnail().getWidth() != w )
				|| (im.getThumbnail().getHeight() != h) || (im.getThumbnail().getType() != BufferedImage.TYPE_BYTE_GRAY)) {
			im.setThumbnail(new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY));
		}
		
		PixelInterleavedSampleModel sm = (PixelInterleavedSampleModel)rend.getSampleModel();
		int scanStrideRaw = sm.getScanlineStride();					
		DataBufferByte dBuffer = (DataBufferByte) rend.getDataBuffer();
		byte[] dataArray = dBuffer.getData();
		
		Raster ristampRaster = im.getThumbnail().getTile(0, 0);
		PixelInterleavedSampleModel smRistamp = (PixelInterleavedSampleModel)ristampRaster.getSampleModel();
		int scanStride = smRistamp.getScanlineStride();								
		DataBufferByte dBufferNew = (DataBufferByte)ristampRaster.getDataBuffer();
		byte[] dataArrayNew = dBufferNew.getData();
		
		int k = (int)Math.ceil(1.0/zoom);
		float sumBox = k*k;
		int bGray;
		int[] posB = new int[w];
		
		// Source column of each destination column
		for(int i = 0; i < w; i++){
			posB[i] = (int)Math.floor(i/zoom);
		}
		
		// Pixel by pixel
		int rows = 0;
		for(int m = 0; m < h; m++, rows += scanStride){
			int rowsOri = (int)Math.floor(m/zoom) * scanStrideRaw;
			int p = rows;
			
			for(int n = 0; n < w; n++){
				int pos = rowsOri + posB[n];
				bGray = 0;
				
				int posk = pos;
				for(int k1 = 0; k1 < k; k1++){
					
					for(int k2 = 0; k2 < k; k2++){
					
						// Sum gray values of neighbourhood
						bGray += dataArray[posk] & 0xFF;
						posk++;
					}
					posk += scanStrideRaw - k;
				}
				
				// Bytes were summed as unsigned through & 0xFF; the average is rounded and clamped
				// as in the RGB version.
				byte finalValue = (bGray/sumBox) > 255 ? (byte)255 : (bGray/sumBox) >= 0 ? (byte)(bGray/sumBox + 0.5F) : (byte)0;
				
				dataArrayNew[p++] = finalValue;
				
			}
			
		}
		

	}

	/**
	 * Scaling using Jai
	 */
	private static void scaleWithJai(ImageModel im){	
		
		// Unlike the other paths, this always stores a new BufferedImage from getAsBufferedImage
		// instead of reusing the thumbnail. The same factor is used for both axes, and the
		// rendering hints come from Messages.getTransferHandler() sized to the w x h target.
		int w = (int)Math.floor(im.getRenderedImage().getWidth() * im.getScale());
		int h = (int)Math.floor(im.getRenderedImage().getHeight() * im.getScale());
		
		RenderingHints hints = Messages.getTransferHandler().createRenderingHints(w, h);
		
		// Arbitrary scaling
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(im.getRenderedImage());		
		pb.add((double)im.getScale());
		pb.add((double)im.getScale());
		
		// SubsampleAverage averages source pixels into each output pixel, the JAI counterpart of
		// the hand-written box filters; the nodeOperation property labels the resulting node.
		RenderedOp ro = JAI.create("SubsampleAverage", pb, hints);
		ro.setProperty("nodeOperation", "Zoom");
		
		im.setThumbnail(ro.getAsBufferedImage());
			
	}

}
