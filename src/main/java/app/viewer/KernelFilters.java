package app.viewer;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.util.Vector;

import javax.media.jai.JAI;
import javax.media.jai.KernelJAI;
import javax.media.jai.RenderedOp;

/**
 * This class is responsible for graphical filters over the image. These
 * filters are implemented through convolution operations. Both a single
 * image and a list of images are supported.
 * 
 * @see javax.media.jai.KernelJAI
 * 
 */
public class KernelFilters extends RenderedOpUtil {
	/** Default unit weight */
	public static float unitWeight = 1;

	/** Generic object to store the filter */
	private KernelJAI kernel = null;

	/** List of images to process */
	private Vector images = new Vector();

	/**
	 * Builds a filter
	 * @param img dicom image to process
	 */
	public KernelFilters(DicomImage img) {
		images.addElement(img);
	}

	/**
	 * Builds a filter
	 * @param images list of images to process
	 */
	public KernelFilters(Vector images) {
		// The vector is kept, not copied, so later changes by the caller are seen by the next
		// filter call.
		this.images = images;
	}

	/**
	 * Applies a sharpen filter to an image by means of convolution
	 */
	public void applySharpen() {
		int base = 3;

		// Weights sum to 1 (9 minus eight ones), so flat regions keep their brightness while edges
		// are boosted.
		float[] weights = new float[base * base];
		weights[0] = -1;
		weights[1] = -1;
		weights[2] = -1;
		weights[3] = -1;
		weights[4] = 9;
		weights[5] = -1;
		weights[6] = -1;
		weights[7] = -1;
		weights[8] = -1;

		kernel = new KernelJAI(base, base, weights);
		applyKernel();
	}

	/**
	 * Applies a blur filter to an image by means of convolution
	 */
	public void applyBlur() {
		int base = 5;

		// The kernel size is taken from the first image only and reused for every image in the
		// list.
		if (images.size() > 0) {
			DicomImage img = (DicomImage) images.elementAt(0);
			if (img != null) {
				double size =
					(img.getRenderedImage().getWidth() + img
						.getRenderedImage()
						.getHeight())
						/ 2.0;
				// base is 1% of the average size, made odd
				base = (int) (size / 100);
				// An odd size keeps the kernel centred on the pixel. Example: 800x600 gives
				// 700/100 = 7, kept; 900x700 gives 8, raised to 9. Images under 100 pixels on
				// average give 0, raised to 1.
				if (base % 2 == 0)
					base++;
			}
		}

		float[] weights = new float[base * base];
		// Each weight is 1/(base*base), so the sum is 1 and the mean brightness is kept; base 7
		// gives 1/49 each.
		for (int i = 0; i < weights.length; i++)
			// average the neighborhood
			weights[i] = (float) 1.0 / (base * base);

		kernel = new KernelJAI(base, base, weights);
		applyKernel();
	}

	/**
	 * Applies an unsharp mask filter to a dicom image by means of convolution
	 */
	public void applyUnsharpMask() {
		int base = 5;

		if (images.size() > 0) {
			DicomImage img = (DicomImage) images.elementAt(0);
			if (img != null) {
				double size =
					(img.getRenderedImage().getWidth() + img
						.getRenderedImage()
						.getHeight())
						/ 2.0;
				// base is 1% of the average size, made odd
				base = (int) (size / 100);
				if (base % 2 == 0)
					base++;
			}
		}

		float[] weights = new float[base * base];
		for (int i = 0; i < weights.length; i++)
			// average the neighborhood
			weights[i] = (float) 1.0 / (base * base);

		// The averaging kernel here is the blur used by the unsharp mask, not a result in itself.
		kernel = new KernelJAI(base, base, weights);

		for (int i = 0; i < images.size(); i++) {
			DicomImage img = (DicomImage) images.elementAt(i);

			if (img != null) {
				img.getRenderedImage();
				Object source = null;

				// operation that receives the filters
				RenderedOp conv = img.getLutOp();
				// The return stops the whole loop, so images after one with no operation stay
				// unfiltered.
				if (conv == null) {
					// otherwise use the last operation
					conv = img.getRawOverlayOp();
					// no operation yet, nothing to filter
					if (conv == null)
						return;
				}
				source = conv.getSourceObject(0);

				if (source == null)
					return;

				ParameterBlock pb = new ParameterBlock();
				pb.addSource(source);
				pb.add(kernel);
				// Gain of the unsharp mask; it must follow the kernel because the parameter block
				// is positional.
				pb.add(new Float(1.0F));
				RenderedImage ri =
					JAI.create(
						"unsharpmask",
						pb,
						Messages.getTransferHandler().createRenderingHints(
							((RenderedImage) pb.getSource(0)).getWidth(),
					((RenderedImage) pb.getSource(0)).getHeight()));

				// The new node is inserted as source 0 of the operation, so filters stack: each
				// call wraps the previous source.
				conv.setSource(ri, 0);
				img.fireCalibrationChanged();
			}
		}
	}

	/**
	 * Applies a sobel horizontal filter to an image by means of convolution
	 */
	public void applySobelHorizontal() {
		int base = 3;

		float[] weights = new float[base * base];
		weights[0] = -1;
		weights[1] = -2;
		weights[2] = -1;
		weights[3] = 0;
		weights[4] = 0;
		weights[5] = 0;
		// Rows weigh top -1,-2,-1 against bottom 1,2,1, so the response is to changes between
		// rows.
		weights[6] = 1;
		weights[7] = 2;
		weights[8] = 1;

		kernel = new KernelJAI(base, base, weights);
		applyKernel();
	}

	/**
	 * Applies a sobel vertical filter to an image by means of convolution
	 */
	public void applySobelVertical() {
		int base = 3;

		float[] weights = new float[base * base];
		weights[0] = -1;
		weights[1] = 0;
		weights[2] = 1;
		weights[3] = -2;
		weights[4] = 0;
		weights[5] = 2;
		weights[6] = -1;
		weights[7] = 0;
		weights[8] = 1;

		kernel = new KernelJAI(base, base, weights);
		applyKernel();
	}

	/**
	 * Applies a prewitt horizontal filter to an image by means of convolution
	 */
	public void applyPrewittHorizontal() {
		int base = 3;

		float[] weights = new float[base * base];
		weights[0] = -1;
		weights[1] = -1;
		weights[2] = -1;
		weights[3] = 0;
		weights[4] = 0;
		weights[5] = 0;
		weights[6] = 1;
		weights[7] = 1;
		weights[8] = 1;

		kernel = new KernelJAI(base, base, weights);
		applyKernel();
	}

	/**
	 * Applies a prewitt vertical filter to an image by means of convolution
	 */
	public void applyPrewittVertical() {
		int base = 3;

		float[] weights = new float[base * base];
		weights[0] = -1;
		weights[1] = 0;
		weights[2] = 1;
		weights[3] = -1;
		weights[4] = 0;
		weights[5] = 1;
		weights[6] = -1;
		weights[7] = 0;
		weights[8] = 1;

		kernel = new KernelJAI(base, base, weights);
		applyKernel();
	}

	/**
	 * Removes all the filters from the image
	 */
	public void removeFilters() {
		// Each loop runs until no node of that name is left, because bypassOperation removes only
		// the nearest match per call.
		for (int i = 0; i < images.size(); i++) {
			DicomImage img = (DicomImage) images.elementAt(i);

			if (img != null) {
				RenderedImage rendIm = img.getRenderedImage();

				// remove convolution filters
				while (findOperation(rendIm, "convolve", null) != null) {
					bypassOperation(rendIm, "convolve", null);
				}
				// remove unsharp mask
				while (findOperation(rendIm, "unsharpmask", null) != null) {
					bypassOperation(rendIm, "unsharpmask", null);
				}
				// Listeners are notified even when no filter was found.
				img.fireCalibrationChanged();
			}
		}
	}

	/**
	 * Applies the current kernel. The convolution becomes the new source of
	 * the filter operation of each image (or of its last operation). If an
	 * image has no operation yet, the processing stops.
	 */
	private void applyKernel() {
		for (int i = 0; i < images.size(); i++) {
			DicomImage img = (DicomImage) images.elementAt(i);

			if (img != null) {
				img.getRenderedImage();
				Object source = null;

				// operation that receives the filters
				RenderedOp conv = img.getLutOp();
				// A return here ends processing for every remaining image, not just this one.
				if (conv == null) {
					// otherwise use the last operation
					conv = img.getRawOverlayOp();
					// no operation yet, nothing to filter
					if (conv == null)
						return;
				}
				source = conv.getSourceObject(0);

				if (source == null)
					return;

				ParameterBlock pb = new ParameterBlock();
				pb.addSource(source);
				pb.add(kernel);
				// Rendering hints are built from the source size so the result matches the image
				// it replaces.
				RenderedImage ri =
					JAI.create(
						"convolve",
						pb,
						Messages.getTransferHandler().createRenderingHints(
							((RenderedImage) pb.getSource(0)).getWidth(),
					((RenderedImage) pb.getSource(0)).getHeight()));

				conv.setSource(ri, 0);
				img.fireCalibrationChanged();
			}
		}
	}


} // end KernelFilters
