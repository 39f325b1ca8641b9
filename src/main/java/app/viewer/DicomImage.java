package app.viewer;

import it.drarivo.medicalcore.dictionary.DicomDictionary;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;

/**
 * An In-Memory model/view of a DICOM image.
 */
public class DicomImage implements ElementValueResolver, Transferable,
		Comparable {

	/**
	 * Shared by all instances so that concurrent constructors never hand out the same id.
	 */
	private static final Object idLock = new Object();
	/**
	 * Only read and advanced under idLock. The id is part of the raw cache file name, so two
	 * instances of the same frame get separate files.
	 */
	private static long nextId = 0;

	// Modes and Image

	protected ImageTreeModel source = null;
	protected SegmentBuffer pixelData = null;

	private int mode = 0, bitDepth = 8, currentFrame = 0,
			frameIndex = 0;
	private RenderedImage image = null;
	private DicomObject dataset = null;
	private Series series = null;

	private DicomPresentationState presentation = null;

	private long instanceId;

	private Vector overlayItems = null, contours = null;
	private boolean modified = false, enhanced = false, shutterOn = false;
	// grey levels shown inverted (MONOCHROME1 or an INVERSE presentation LUT shape)
	private boolean inverted = false;
	// an observation report matched this image
	private boolean hasObservations = false;
	private String description = "", voiLutLabel = "";
	private ArrayList<CadMarker> roiList = null;

	// Image dimensions

	private int widthPixels = 0, heightPixels = 0, columns = 0, rows = 0;
	private int displayWidth = 0, displayHeight = 0;
	private int windowWidth = 0, windowLevel = 0;
	private boolean fitToView = false;

	// Image display settings

	private double minValue = Double.MAX_VALUE;
	private double maxValue = -Double.MAX_VALUE;
	private double windowOffset = 0.0, windowScale = 1.0;
	private double rescaleSlope = 1, rescaleIntercept = 0, pixelScale = 1.0;
	private String rescaleType = "";

	// LUT Settings

	private double lutGain = 0.0, lutRange = 0.0, lutCenter = 0.0;
	private int lutEntryCount = 0, lutFirstValue = 0, lutBitDepth = 8;
	// bit depth and entry count of the presentation LUT
	private int presentationBits = 0, presentationCount = 0;
	private int[] lutData = null;
	private int cropX = 0, cropY = 0;
	private String voiLabel = "";

	// Operation chain

	private RenderedOp rawOverlayOp = null, lutOp = null, rotateOp = null,
			flipOp = null;
	private int interpolation = 2;
	private boolean transformed = false;
	private ImageAction action = null;

	private int diskMode = 0, cacheState = 0;

	// Calibration and geometry

	private ImageGeometry geometry = null;
	private double calibrationX = -1, calibrationY = -1;

	// Attached listeners

	private final ArrayList<WeakReference<ImageListener>> listeners = new ArrayList<WeakReference<ImageListener>>();

	/**
	 * Constructor.
	 * 
	 * @param dataset
	 *            attribute list
	 */
	public DicomImage(DicomObject dataset) {
		this.dataset = dataset;

		// Assign ID

		synchronized (idLock) {
			// Ids increase by one per constructed image and start at 0 in each JVM.
			this.instanceId = nextId;
			nextId++;
		}
	}

	/**
	 * Initial load of image.
	 */
	public void loadImage() {

		// Only MONOCHROME photometric interpretations get the value range and window scaling set
		// up here. Colour data keeps the field defaults: scale 1 and offset 0.
		if (dataset.getPhotometricInterpretation().startsWith("MONOCHROME")) {

			// Data with 8 or fewer stored bits starts on the 8 bit path. That path may still hand
			// over to the 16 bit one if the rescaled range does not fit.
			if (dataset.getBitsStored() <= 8) {

				useMonochromeLut8();

			} else {

				useMonochromeLut16();

			}
		}

		// A decoder failure is only printed. The lazy image below is still created, so the image
		// stays displayable with whatever modality state was reached.
		try {

			// Apply the modality transform through the decoder

			FrameDecoder decoder = getDecoder();
			decoder.applyModality(this);

		} catch (Exception e) {

			e.printStackTrace();

		}

		// Load image

		if (image == null) {

			image = new LazyRenderedImage(this);
		}
	}

	@Override
	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		// Only a flavor whose representation class is exactly this class is accepted. Subclasses'
		// flavors do not match this one.
		if (flavor.getRepresentationClass() != null
				&& flavor.getRepresentationClass().equals(getClass())) {
			return this;
		}
		throw new UnsupportedFlavorException(flavor);
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor flavors[] = null;
		// localFlavor can return null when the MIME string is rejected. In that case no flavors
		// are advertised at all.
		DataFlavor localFlavor = localFlavor();
		if (localFlavor != null) {
			flavors = new DataFlavor[] { localFlavor };
		} else {
			flavors = new DataFlavor[] {};
		}
		return flavors;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		if (flavor.getRepresentationClass() != null
				&& flavor.getRepresentationClass().equals(getClass())) {
			return true;
		}
		return false;
	}

	/**
	 * Compute dicom image flavor
	 * 
	 * @return The flavor
	 */
	public static DataFlavor localFlavor() {

		DataFlavor flavor = null;

		try {
			// A JVM-local object reference flavor, so drag and drop hands over this same instance
			// rather than a serialized copy.
			String mime = "application/x-java-jvm-local-objectref;class="
					+ DicomImage.class.getName();
			flavor = new DataFlavor(mime);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return flavor;
	}

	@Override
	public int compareTo(Object obj) {
		// Any non-image, or an image without a dataset, sorts as "less than". The result is
		// therefore not symmetric for those cases.
		if (!(obj instanceof DicomImage)) {

			return -1;
		} else {
			DicomImage image = (DicomImage) obj;
			int result = 0;
			if (this.dataset == null || image.getDataset() == null) {
				return -1;
			}
			// Images order first by their datasets and then by frame index within the same
			// dataset.
			result = dataset.compareTo(image.getDataset());
			if (result != 0)
				return result;
			else {
				if (this.getIndex() < image.getIndex()) {
					return -1;
				} else if (this.getIndex() > image.getIndex()) {
					return 1;
				} else {
					return 0;
				}
			}
		}

	}

	@Override
	public int hashCode() {
		// Built from the same index, study id and SOP instance string that equals compares, so
		// equal images hash alike. Requires a non-null dataset.
		return (getIndex() + "-" + dataset.getStudyIdCached() + "-" + dataset
				.getSopInstanceUidCached()).hashCode();
	}

	@Override
	public boolean equals(Object obj) {

		if (!(obj instanceof DicomImage)) {
			return false;
		} else {
			DicomImage image = (DicomImage) obj;
			// An image without a dataset is never equal to anything, including itself.
			if (this.dataset == null || image.getDataset() == null) {
				return false;
			}
			return (this.getIndex() + "-" + dataset.getStudyIdCached() + "-" + dataset
					.getSopInstanceUidCached()).equals(image.getIndex() + "-"
					+ image.getDataset().getStudyIdCached() + "-" + image.getDataset().getSopInstanceUidCached());
		}
	}

	/**
	 * Returns registered listeners, dropping the collected ones.
	 * 
	 * @return The listeners list
	 */
	protected ArrayList<ImageListener> getListeners() {

		// Stays null when no live listener exists. Every fire method checks for null before
		// looping.
		ArrayList<ImageListener> list = null;

		// The returned list is a copy taken under the lock. Callbacks may therefore add or remove
		// listeners without disturbing the iteration.
		synchronized (listeners) {
			if (!listeners.isEmpty()) {
				Iterator<WeakReference<ImageListener>> iter = listeners
						.iterator();
				while (iter.hasNext()) {
					ImageListener item = iter.next().get();
					if (item != null) {
						if (list == null) {
							list = new ArrayList<ImageListener>();
						}
						list.add(item);
					} else {
						// Drops references whose listener has been garbage collected.
						iter.remove();
					}
				}
			}
		}

		return list;
	}

	/**
	 * Registers a listener through a weak reference.
	 * 
	 * @param listener
	 *            the registering object
	 */
	public void addListener(ImageListener listener) {
		synchronized (listeners) {
			// Duplicates are not checked. A listener added twice is notified twice and needs two
			// removals.
			listeners.add(new WeakReference<ImageListener>(listener));
		}
	}

	/**
	 * Removes a previously registered listeners.
	 * 
	 * @param listener
	 *            the listener to be removed
	 */
	public void removeListener(ImageListener listener) {

		// Removes only the first live match, compared with equals. Collected entries met before it
		// are pruned along the way.
		synchronized (listeners) {
			if (!listeners.isEmpty()) {
				Iterator<WeakReference<ImageListener>> iter = listeners
						.iterator();
				while (iter.hasNext()) {
					ImageListener item = iter.next().get();
					if (item != null) {
						if (item.equals(listener)) {
							iter.remove();
							break;
						}
					} else {
						iter.remove();
					}
				}
			}
		}
	}

	/**
	 * Notifies listeners that the mode changed.
	 */
	public void fireFrameChanged() {
		// Each fire method forwards to one fixed ImageListener callback. Listeners must rely on
		// the callback invoked here, not on the method name.
		ArrayList<ImageListener> list = getListeners();
		for (int i = 0; list != null && i < list.size(); i++) {
			list.get(i).onOpen(this);
		}
	}

	/**
	 * Notifies listeners that the window settings changed.
	 */
	public void fireWindowChanged() {
		ArrayList<ImageListener> list = getListeners();
		for (int i = 0; list != null && i < list.size(); i++) {
			list.get(i).onClose(this);
		}
	}

	/**
	 * Notifies listeners that the display size changed.
	 */
	public void fireRoiChanged() {
		ArrayList<ImageListener> list = getListeners();
		for (int i = 0; list != null && i < list.size(); i++) {
			list.get(i).onSave(this);
		}
	}

	/**
	 * Notifies listeners through onDelete.
	 */
	public void fireSeriesChanged() {
		ArrayList<ImageListener> list = getListeners();
		for (int i = 0; list != null && i < list.size(); i++) {
			list.get(i).onDelete(this);
		}
	}

	/**
	 * Notifies listeners through onRefresh.
	 */
	public void fireImageChanged() {
		ArrayList<ImageListener> list = getListeners();
		for (int i = 0; list != null && i < list.size(); i++) {
			list.get(i).onRefresh(this);
		}
	}

	/**
	 * Notifies listeners through onExport.
	 */
	public void fireOverlayChanged() {
		ArrayList<ImageListener> list = getListeners();
		for (int i = 0; list != null && i < list.size(); i++) {

			list.get(i).onExport(this);
		}
	}

	/**
	 * Notifies listeners through onSelect.
	 */
	public void fireSelectionChanged() {
		ArrayList<ImageListener> list = getListeners();
		for (int i = 0; list != null && i < list.size(); i++) {
			list.get(i).onSelect(this);
		}
	}

	/**
	 * Notifies listeners through onPrint.
	 */
	public void fireDisplayChanged() {
		ArrayList<ImageListener> list = getListeners();
		for (int i = 0; list != null && i < list.size(); i++) {
			list.get(i).onPrint(this);
		}
	}

	/**
	 * Notifies listeners through onZoom.
	 */
	public void fireLutChanged() {
		ArrayList<ImageListener> list = getListeners();
		for (int i = 0; list != null && i < list.size(); i++) {
			list.get(i).onZoom(this);
		}
	}

	/**
	 * Notifies listeners through onRotate.
	 */
	public void fireCalibrationChanged() {
		ArrayList<ImageListener> list = getListeners();
		for (int i = 0; list != null && i < list.size(); i++) {
			list.get(i).onRotate(this);
		}
	}

	/**
	 * Notifies listeners that the overlay list changed.
	 */
	public void fireOverlayListChanged() {
		ArrayList<ImageListener> list = getListeners();
		for (int i = 0; list != null && i < list.size(); i++) {
			list.get(i).onFlip(this);
		}
	}

	/**
	 * Notifies listeners that the disk mode changed.
	 */
	public void fireZoomChanged() {
		ArrayList<ImageListener> list = getListeners();
		for (int i = 0; list != null && i < list.size(); i++) {
			list.get(i).onReset(this);
		}
	}

	/**
	 * Notifies listeners that the calibration changed.
	 */
	public void fireMeasureChanged() {
		ArrayList<ImageListener> list = getListeners();
		for (int i = 0; list != null && i < list.size(); i++) {
			list.get(i).onClear(this);
		}
	}

	/**
	 * Communicates the image swapping.
	 */
	public void fireImageSwapped(RenderedImage image, RenderedImage image2) {
		ArrayList<ImageListener> list = getListeners();
		for (int i = 0; list != null && i < list.size(); i++) {
			list.get(i).onImagesCompared(image, image2);
		}
	}

	/**
	 * Computes value range and window scaling for 8 bit monochrome data.
	 */
	public void useMonochromeLut8() {

		// The range defaults below are always replaced: by 0..255 when unsigned, or by -128..127
		// when signed.
		double min = -255.0, max = 255.0;

		double savedWidth = 0.0, savedCenter = 0.0;
		// An existing window (width not 0) is captured so that it can be re-expressed with the new
		// scale and offset at the end.
		if (windowWidth != 0) { // existing settings
			savedWidth = windowWidth / windowScale;
			savedCenter = (windowLevel - windowOffset) / windowScale;
		}

		// Set min and max values

		boolean signed = dataset.getPixelRepresentation() == 1;
		int maxPixel = dataset.getSmallestPixelValue();
		int minPixel = dataset.getLargestPixelValue();
		// When the smallest value is not below the largest, both are treated as absent. The
		// MIN_VALUE sentinel then skips the appearance optimisation below.
		if (maxPixel >= minPixel) {
			maxPixel = Integer.MIN_VALUE;
			minPixel = Integer.MIN_VALUE;
		}
		if (!signed) {
			min = 0.0;
			max = 255.0;
		} else {
			min = -128.0;
			max = 127.0;
		}
		rescaleSlope = 1;
		rescaleIntercept = 0;
		rescaleType = "";

		// Apply presentation settings

		if (presentation != null) {
			rescaleSlope = presentation.getRescaleSlope();
			rescaleIntercept = presentation.getRescaleIntercept();
			rescaleType = presentation.getRescaleType();
		} else { // Apply internal settings
			rescaleSlope = dataset.getWindowWidth(getIndex());
			rescaleIntercept = dataset.getWindowCenter(getIndex());
			rescaleType = dataset.getFrameRescaleType(getIndex());
		}

		// Example: unsigned, slope 1, intercept 0 gives minValue 0 and maxValue 255. A negative
		// slope yields the pair reversed, hence the swap below.
		minValue = min * rescaleSlope + rescaleIntercept;
		maxValue = max * rescaleSlope + rescaleIntercept;
		if (minValue > maxValue) {
			double temp = minValue;
			minValue = maxValue;
			maxValue = temp;
		}

		// Check out of range values

		if (minValue < -128.0 || maxValue > 255.0) {
			useMonochromeLut16();
			return;
		}

		// Scale and offset are reset once the old window has been captured. All later values map
		// stored values as value * windowScale + windowOffset.
		windowOffset = 0.0;
		windowScale = 1.0;

		// Set scale and offset

		double range = maxValue - minValue;
		// Narrow ranges with a tiny slope are stretched to about 250 levels. Example: slope 0.05
		// gives range 12.75 and scale 250 / 12.75 ≈ 19.6.
		if (Math.abs(rescaleSlope) < 0.1 && range < 255) { // allow color manipulation
			windowScale = 250.0 / range;
		}
		// Centres the scaled range inside 0..255. Example: unsigned 0..255 gives temp 0 and offset
		// 0. Signed -128..127 gives offset 128, mapping -128 to 0.
		double temp = maxValue * windowScale - minValue * windowScale;
		temp = (255.0 - temp) / 2.0;
		// A range wider than 255 is not centred; it is only shifted so that minValue maps to 0.
		temp = Math.max(temp, 0);
		windowOffset = -minValue * windowScale + temp;

		// Optimize image appearance

		if (maxPixel != Integer.MIN_VALUE && minPixel != Integer.MIN_VALUE) {
			// Both names are swapped on purpose: maxPixel holds the smallest pixel value and
			// minPixel the largest, so optMin is derived from the smallest one.
			double optMin = maxPixel * rescaleSlope + rescaleIntercept;
			double optMax = minPixel * rescaleSlope + rescaleIntercept;
			if (optMin > optMax) {
				double temp2 = optMin;
				optMin = optMax;
				optMax = temp2;
			}
			double optLevel = optMin * windowScale + windowOffset;
			double optWidth = optMax * windowScale + windowOffset;
			// If the real pixel range would map below 0 or above 255, the value range shrinks to
			// it and is re-centred in 0..255.
			if (optLevel < 0.0 || optWidth > 255.0) {
				minValue = optMin;
				maxValue = optMax;
				optWidth = (0 + 255.0) / 2.0 - (maxValue * windowScale - minValue
						* windowScale) / 2.0;
				windowOffset = -minValue * windowScale + optWidth;
			}
		}

		// Reconstruct window settings if any

		if (savedWidth != 0.0) {
			// Restores the previous window in the new scale. Rounding keeps the stored width and
			// level integral.
			windowWidth = (int) Math.round(savedWidth * windowScale);
			windowLevel = (int) Math.round(savedCenter * windowScale
					+ windowOffset);
		}
	}

	/**
	 * Computes value range and window scaling for 16 bit monochrome data.
	 */
	public void useMonochromeLut16() {

		// The range defaults below are always replaced, using the stored bit depth.
		double min = -65535.0, max = 65535.0;

		double savedWidth = 0.0, savedCenter = 0.0;
		if (windowWidth != 0) { // existing settings
			savedWidth = windowWidth / windowScale;
			savedCenter = (windowLevel - windowOffset) / windowScale;
		}
		windowOffset = 0.0;
		windowScale = 1.0;

		int bits = dataset.getBitsStored();

		// Set min and max values

		boolean signed = dataset.getPixelRepresentation() == 1;
		int maxPixel = dataset.getSmallestPixelValue();
		int minPixel = dataset.getLargestPixelValue();
		if (maxPixel >= minPixel) {
			maxPixel = Integer.MIN_VALUE;
			minPixel = Integer.MIN_VALUE;
		}
		if (!signed) {
			min = 0.0;
			// Example: 12 stored bits give 0..4095 unsigned, or -2048..2047 when signed.
			max = (int) (Math.pow(2, bits) - 1.0);
		} else {
			min = (int) -Math.pow(2, bits - 1);
			max = (int) (Math.pow(2, bits - 1) - 1.0);
		}
		rescaleSlope = 1;
		rescaleIntercept = 0;
		rescaleType = "";

		// Apply presentation settings

		if (presentation != null) {
			rescaleSlope = presentation.getRescaleSlope();
			rescaleIntercept = presentation.getRescaleIntercept();
			rescaleType = presentation.getRescaleType();
		} else { // Apply internal settings
			rescaleSlope = dataset.getWindowWidth(getIndex());
			rescaleIntercept = dataset.getWindowCenter(getIndex());
			rescaleType = dataset.getFrameRescaleType(getIndex());
		}

		minValue = min * rescaleSlope + rescaleIntercept;
		maxValue = max * rescaleSlope + rescaleIntercept;
		if (minValue > maxValue) {
			double temp = minValue;
			minValue = maxValue;
			maxValue = temp;
		}

		// Set scale and offset

		double range = maxValue - minValue;
		// Same stretch as the 8 bit path, but toward 64000 levels. Example: slope 0.01 and range
		// 40.95 give scale ≈ 1563.
		if (Math.abs(rescaleSlope) < 0.1 && range < 128) { // allow color manipulation
			windowScale = 64000.0 / range;
		}
		// Very wide rescaled ranges with a slope above 1 are compressed into 64000 levels, so they
		// fit in the 16 bit display space.
		if (Math.abs(rescaleSlope) > 1.0 && range > 65535.0) {
			windowScale = 64000.0 / range;
		}
		// Centres in 0..65535. Example: 0..4095 with scale 1 gives temp (65535 - 4095) / 2 =
		// 30720, so offset 30720 and value 0 maps to 30720.
		double temp = maxValue * windowScale - minValue * windowScale;
		temp = (65535.0 - temp) / 2.0;
		temp = Math.max(temp, 0);
		windowOffset = -minValue * windowScale + temp;

		// Optimize image appearance

		if (maxPixel != Integer.MIN_VALUE && minPixel != Integer.MIN_VALUE) {
			double optMin = maxPixel * rescaleSlope + rescaleIntercept;
			double optMax = minPixel * rescaleSlope + rescaleIntercept;
			if (optMin > optMax) {

				double temp2 = optMin;
				optMin = optMax;
				optMax = temp2;
			}
			double optLevel = optMin * windowScale + windowOffset;
			double optWidth = optMax * windowScale + windowOffset;
			// Re-centres on the real pixel range when it would leave 0..65535, as in the 8 bit
			// path.
			if (optLevel < 0.0 || optWidth > 65535.0) {

				minValue = optMin;
				maxValue = optMax;
				optWidth = (0 + 65535.0) / 2.0 - (maxValue * windowScale - minValue
						* windowScale) / 2.0;
				windowOffset = -minValue * windowScale + optWidth;
			}
		}

		// Reconstruct window settings if any

		if (savedWidth != 0.0) {
			windowWidth = (int) Math.round(savedWidth * windowScale);
			windowLevel = (int) Math.round(savedCenter * windowScale
					+ windowOffset);
		}
	}

	/**
	 * Reads the VOI LUT and the default window settings.
	 */
	public void applyPresentationSize() {

		int lutSize = 0, lutBits = 8, lutFirst = 0;
		int[] lutArray = null;

		// The return value is discarded; the call has no effect on this method's result.
		dataset.getBitsStored();
		double intercept = dataset.getRescaleIntercept(getIndex());
		double slope = dataset.getRescaleSlope(getIndex());

		// Search for Look Up Descriptor

		SequenceElement seq = (SequenceElement) dataset
				.getElement("0028,3010");
		// Only the first item of the VOI LUT sequence is used.
		if (seq != null && seq.getItems().size() > 0) {

			SequenceItem item = seq.getItem(0);
			DicomElement elem = item.findElement("0028,3002");
			// The descriptor holds three 16 bit values, 6 bytes: entry count, first mapped value
			// and bits per entry.
			if (elem != null && elem.getValueLength() == 6) {

				// Get lut length

				if (elem.getVr().equalsIgnoreCase("SS")) {
					// Masking with 0xFFFF reads the count and bit depth as unsigned even under an
					// SS value representation. The first mapped value keeps its sign.
					lutSize = ((SignedShortElement) elem).getValues()[0] & 0xFFFF;
					lutFirst = ((SignedShortElement) elem).getValues()[1];
					lutBits = ((SignedShortElement) elem).getValues()[2] & 0xFFFF;
				} else {
					lutSize = ((UnsignedShortElement) elem).getValues()[0];
					lutFirst = ((UnsignedShortElement) elem).getValues()[1];
					lutBits = ((UnsignedShortElement) elem).getValues()[2];
				}
				// A count of 0 stands for 65536 entries, which cannot be stored in 16 bits.
				if (lutSize == 0) {
					lutSize = 65536;
				}
			}

			// Get lut data

			elem = item.findElement("0028,3006");
			if (elem != null && elem.getValueLength() != 0) {
				if (elem.getVr().equalsIgnoreCase("US")) {

					// US data is used as returned. SS data is widened element by element so that
					// negative entries keep their sign.
					lutArray = ((UnsignedShortElement) elem).getValues();
				} else if (elem.getVr().equalsIgnoreCase("SS")) {

					short[] pix = ((SignedShortElement) elem).getValues();
					lutArray = new int[pix.length];
					for (int j = 0; j < pix.length; j++) {
						lutArray[j] = pix[j];
					}
				} else if (elem.getVr().equalsIgnoreCase("OW")) {

					lutArray = ((OtherWordValue) elem).getWords();
				}
			}
		}

		// When a presentation state is set, its VOI values replace those read from the dataset. If
		// it has no matching item, the previous LUT fields stay unchanged.
		if (presentation != null) { // Overwrite internal values

			// Get VOI LUT

			VoiLut voiItem = presentation.findVoiLutItem(dataset
					.getSopInstanceUidCached(), getIndex() + 1);
			if (voiItem != null) {
				lutData = voiItem.getLutData();
				lutEntryCount = voiItem.getCount();
				lutFirstValue = voiItem.getFirstValue();
				lutBitDepth = voiItem.getBitsPerEntry();
				if (lutData != null) {
					// With LUT data the range is the full output span. Example: 12 bits give range
					// 4096 and centre 2048.
					lutRange = Math.pow(2, lutBitDepth);
					lutCenter = lutRange / 2.0;
				} else {
					// Without LUT data the range is the window width and the centre its centre
					lutRange = voiItem.getWindowWidth();
					lutCenter = voiItem.getWindowCenter();
				}
			}
		} else { // Apply internal values

			lutData = lutArray;
			lutEntryCount = lutSize;
			lutFirstValue = lutFirst;
			lutBitDepth = lutBits;
			if (lutData != null) {
				lutRange = Math.pow(2, lutBitDepth);
				lutCenter = lutRange / 2.0;
			} else {
				lutRange = slope;
				lutCenter = intercept;
			}
		}

		// Set appropriate window

		if (slope != 0.0 && lutData == null) {
			setColumnsRows((int) (slope * windowScale), (int) (intercept
					* windowScale + windowOffset));
		} else if (lutRange != 0) {
			setColumnsRows((int) (lutRange * windowScale),
					(int) (lutCenter * windowScale + windowOffset));
		} else {
			setColumnsRows((int) (lutRange * windowScale),
					(int) (lutCenter * windowScale + windowOffset));
		}
	}

	/**
	 * Returns the mode.
	 * 
	 * @return The mode
	 */
	public int getState() {
		return mode;
	}

	/**
	 * Retrieves pixel bytes for the current frame.
	 * 
	 * @return The pixel bytes
	 */
	public byte[] getRawBytes() {

		// Pixel access is serialised on the dataset's file lock. Without a dataset, a fresh object
		// gives no exclusion at all.
		Object lock;
		if (dataset != null) {
			lock = dataset.getFileLock();
		} else {
			lock = new Object();
		}
		synchronized (lock) {
			byte[] pixelBytes = null;
			if (pixelData != null) {
				// Returns null when no pixel buffer has been set.
				pixelBytes = pixelData.assemble();
			}

			return pixelBytes;
		}
	}

	/**
	 * Copies the pixel bytes into a caller provided buffer.
	 */
	public int readBytesInto(byte[] dest) {

		Object lock;
		if (dataset != null) {
			lock = dataset.getFileLock();
		} else {
			lock = new Object();
		}
		synchronized (lock) {
			if (pixelData != null) {
				return pixelData.readInto(dest);
			}
			// Returns 0 bytes when no pixel buffer has been set.
			return 0;
		}
	}

	/**
	 * Writes the pixel bytes to a caller provided output stream.
	 */
	public long writeTo(OutputStream outputStream) throws IOException {
		Object lock;
		if (dataset != null) {
			lock = dataset.getFileLock();
		} else {
			lock = new Object();
		}
		synchronized (lock) {
			if (pixelData != null) {
				return pixelData.writeTo(outputStream);
			}
			return 0;
		}
	}

	/**
	 * Returns the pixel data of the image as 16 bit values.
	 * 
	 * @return The pixel values
	 */
	public short[] getPixelShorts() {

		Object lock;
		if (dataset != null) {
			lock = dataset.getFileLock();
		} else {
			lock = new Object();
		}
		// Re-entering the same lock through getRawBytes is allowed, because Java monitors are
		// reentrant.
		synchronized (lock) {
			// Get source bytes

			byte[] bytes = getRawBytes();
			if (bytes == null) {
				return null;
			}
			// An odd trailing byte is ignored. Example: 5 bytes give 2 shorts.
			int length = bytes.length / 2;

			// Create new short array

			short[] shorts = null;
			// Short arrays come from the codec provider's pool when one exists, so callers may get
			// a recycled array.
			BufferPool pool = Messages.getCodecProvider();
			int shortIndex = 0;
			if (pool != null) {
				shorts = pool.acquireShorts(length);
			} else {
				shorts = new short[length];
			}
			int byteIndex = 0;

			// Perform byte shifting

			if (TransferSyntax.isNotDeflated(dataset.getTransferSyntaxCode())) { // low byte first

				while (shortIndex < length) {

					shorts[shortIndex++] = (short) ((bytes[byteIndex] & 0xFF) | ((bytes[byteIndex + 1] << 8) & 0xFF00));
					byteIndex += 2;
				}
			} else { // high byte first

				while (shortIndex < length) {

					shorts[shortIndex++] = (short) ((bytes[byteIndex + 1] & 0xFF) | ((bytes[byteIndex] << 8) & 0xFF00));
					byteIndex += 2;
				}
			}

			// Recycle bytes for the next frames

			if (pixelData != null && !pixelData.isComplete() && pool != null) {
				pool.recycleBytes(bytes);
			}

			return shorts;
		}
	}

	/**
	 * Returns the pixel data buffer.
	 *
	 * @return the segment buffer
	 */
	public SegmentBuffer getPixelDataSource() {

		Object lock;
		if (dataset != null) {
			lock = dataset.getFileLock();
		} else {
			lock = new Object();
		}
		synchronized (lock) {
			return pixelData;
		}
	}

	/**
	 * Returns the information label formatted in HTML.
	 * 
	 * @return The HTML label
	 */
	public String buildInfoHtml() {

		String framesCount = "?";
		// Shows "?" as the frame total when the image belongs to no series.
		if (getSeries() != null) {
			framesCount = "" + getSeries().getImageCount();
		}

		String dateStr = "";
		dateStr += DateValue.formatDefault(dataset.getSeriesDateSimple());
		dateStr += "  "
				+ TimeElement.formatTime(dataset.getSeriesTimeSimple2());

		return "<html>"
				+ PersonNameValue.formatPersonName(dataset.getPatientNameCached())
				+ "<br/>" + "# " + dataset.getSeriesNumberCached()
				+ ", " + dataset.getModalityCached() + " [" + dateStr
				+ "]<br/>" + dataset.getSeriesDescriptionCached() + "<br/>"
				+ (getCurrentFrame() + 1) + " / " + framesCount + "</html>";
	}

	/**
	 * Returns previous item or null, if the current one is the first.
	 * 
	 * @return The previous image
	 */
	public DicomImage getPreviousImage(int step) {

		Series selSeries = getSeries();
		// Returns null at frame 0. A step past the start is clamped to frame 0.
		if (selSeries != null && getCurrentFrame() != 0) {
			int nextFrame = getCurrentFrame() - step;
			if (nextFrame < 0) {
				nextFrame = 0;
			}
			return selSeries.getImage(nextFrame);
		} else {
			return null;
		}
	}

	/**
	 * Returns next item or null, if the current one is the last.
	 * 
	 * @return The next image
	 */
	public DicomImage getNextImage(int step) {

		Series selSeries = getSeries();
		// Returns null at the last frame. A step past the end is clamped to the last frame.
		if (selSeries != null && getCurrentFrame() < selSeries.getImageCount() - 1) {
			int nextFrame = getCurrentFrame() + step;
			if (nextFrame > selSeries.getImageCount() - 1) {
				nextFrame = selSeries.getImageCount() - 1;
			}
			return selSeries.getImage(nextFrame);
		} else {
			return null;
		}
	}

	/**
	 * Returns the decoder associated with the image.
	 * 
	 * @return The frame decoder
	 * @throws LoadException if the DICOM dataset is not supported
	 */
	public FrameDecoder getDecoder() throws LoadException {

		// Extract decoder

		FrameDecoder decoder = null;

		// Creating the decoder under the dataset's output lock ensures that only one decoder is
		// built and shared per dataset.
		synchronized (dataset.getOutputLock()) {

			decoder = dataset.getOutputHandler();
			if (decoder == null) {

				decoder = FrameDecoder.createDecoder(dataset);
				if (decoder == null) {
					// A dataset no decoder can handle fails here. The dataset is left without a
					// decoder, so a later call retries.
					throw new LoadException(
							"The DICOM file contains an unsupported type of image");
				}
				decoder.setDataset(dataset);
				dataset.setOutputHandler(decoder);
			}
		}
		return decoder;
	}

	/**
	 * Clears the cache of the underlying lazy image, if any.
	 */
	public void releaseDiskImage() {

		RenderedImage underlyingImage = getUnwrappedImage();
		if (underlyingImage != null) {

			// Find disk image

			LazyRenderedImage diskImage = null;
			// Only a LazyRenderedImage at the base of the chain has a cache to clear. Other bases
			// are left untouched.
			if (underlyingImage instanceof LazyRenderedImage) {

				diskImage = (LazyRenderedImage) underlyingImage;
				diskImage.clearCache();
			}
		}
	}

	/**
	 * Walks back the operation chain to return the unwrapped image.
	 * 
	 * @return The underlying image
	 */
	public RenderedImage getUnwrappedImage() {

		if (image == null) {
			return null;
		}

		RenderedImage current = image;

		// Follows source 0 of each operation down to the lazy base image, or to the first image
		// that is not an operation.
		while (!(current instanceof LazyRenderedImage)
				&& current instanceof RenderedOp) {
			current = (RenderedImage) ((RenderedOp) current).getSourceObject(0);
		}

		return current;
	}

	/**
	 * Returns the rendered image. In mode 0 an empty image is returned.
	 * 
	 * @param withWindow
	 *            to retrieve the image expanded with level or not
	 * @return The RenderedImage
	 */
	public synchronized RenderedImage renderImage(boolean withWindow) {

		// Apply empty image

		if (mode == 0) {

			return Messages.getNetworkHandler().createEmptyImage(this);
		}

		// Apply voi lookup

		if (withWindow) {
			// The VOI LUT is applied through the decoder only while no raw overlay operation
			// exists. Later calls reuse the chain already built.
			if (rawOverlayOp == null) {

				try {

					FrameDecoder decoder = getDecoder();
					decoder.applyVoiLut(this);

				} catch (Exception e) {

					e.printStackTrace();
				}
			}

			// Apply windowing if needed

			if (windowWidth != 0 && (windowWidth != displayWidth || windowLevel != displayHeight)) {

				// Create operations

				LutController controller = new LutController(this);
				controller.setUseOriginal(false);
				controller.applyWindow(windowWidth, windowLevel);
			}
		}

		return image;
	}

	/**
	 * Returns the processed image.
	 * 
	 * @return The RenderedImage if not null
	 */
	public RenderedImage getRenderedImage() {
		return renderImage(true);
	}

	/**
	 * Returns the image as a buffered image, scaled if the factor is not 1.
	 * 
	 * @param scale
	 *            the scale factor
	 * @return The buffered image
	 */
	public BufferedImage scaledBufferedImage(float scale, int interpolation,
			boolean withDimensions) {

		PlanarImage scaledImage = null;
		// Scaling is skipped for a factor of exactly 1, and the rendered image is converted
		// directly.
		if (scale != 1.0f) {

			scaledImage = ImageTransformer.scaleImage(getRenderedImage(),
					scale, interpolation, false, withDimensions);
		}

		// Retrieve buffered image and clean

		BufferedImage buffImage = null;

		if (scaledImage != null) {

			// Render and dispose

			buffImage = scaledImage.getAsBufferedImage();
			if (scaledImage instanceof RenderedOp) {

				// The temporary scaled operation is detached from its source and disposed, so that
				// the chain does not keep it as a sink.
				if (getRenderedImage() instanceof RenderedOp) {

					((RenderedOp) getRenderedImage()).removeSink(scaledImage);
				}
				ImageDisposer.disposeImage((RenderedOp) scaledImage);
				scaledImage.dispose();
			}
		} else if (getRenderedImage() instanceof BufferedImage) {

			// Retrieve static buffered image

			buffImage = (BufferedImage) getRenderedImage();
		} else if (getRenderedImage() instanceof PlanarImage) {

			buffImage = ((PlanarImage) getRenderedImage())
					.getAsBufferedImage();
		}

		return buffImage;
	}

	/**
	 * Renders the image, clipped to a rectangle if given, with its overlays.
	 * 
	 * @param controller
	 *            the overlay renderer
	 * @param group
	 *            the hanging protocol grid
	 * @param rect
	 *            the portion to clip, if any
	 * @return The buffered image
	 */
	public BufferedImage renderClipped(DisplaySettings controller, HangingProtocolFrame group, Rectangle rect) {

		RenderedImage srcImage = getRenderedImage();

		// Clip source image with the desired rectangle

		BufferedImage clipped = null;
		if (rect != null) {

			// Drawing with a translation by (-x, -y) copies only the requested rectangle into a
			// new RGB image.
			clipped = new BufferedImage(rect.width, rect.height,
					BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g2d = clipped.createGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
					RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
					RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
					RenderingHints.VALUE_STROKE_NORMALIZE);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g2d.drawRenderedImage(srcImage, AffineTransform.getTranslateInstance(-rect.x, -rect.y));
			g2d.dispose();
			srcImage = clipped;
		}

		// Scale small images up to at least 512 pixels per side

		double scale = 1.0;
		if (controller != null) {
			// Only when overlays are painted are small images enlarged, so that both sides reach
			// at least 512. Example: 256x1024 gives scale max(2, 0.5) = 2, so 512x2048.
			if (srcImage.getWidth() < 512 || srcImage.getHeight() < 512) {
				scale = Math.max(
						512.0 / srcImage.getWidth(),
						512.0 / srcImage.getHeight());
			}
		}

		// Create scaled image

		if (scale > 1.0 || clipped == null) {
			// Adding 0.5 before the int cast rounds the scaled size to the nearest pixel.
			clipped = new BufferedImage((int) ((srcImage.getWidth() * scale) + 0.5),
					(int) ((srcImage.getHeight() * scale) + 0.5),
					BufferedImage.TYPE_3BYTE_BGR);
		}

		Graphics2D g2d = clipped.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
				RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
				RenderingHints.VALUE_STROKE_NORMALIZE);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2d.drawRenderedImage(srcImage, AffineTransform.getScaleInstance(scale, scale));

		// Paint overlays if any

		if (controller != null) {

			// Overlays are painted in the coordinates of the final image, after scaling.
			Rectangle2D.Double rectangleOriginalSize = new Rectangle2D.Double(0.0, 0.0, clipped.getWidth(), clipped.getHeight());

			controller.paintOverlay(g2d, this, group, this,
					rectangleOriginalSize,
					rectangleOriginalSize,
					null, scale, false);

		}

		g2d.dispose();

		return clipped;
	}

	/**
	 * Scales the image to the specified absolute factor.
	 * 
	 * @param controller
	 *            the overlay renderer
	 * @param group
	 *            the hanging protocol grid
	 * @param scale
	 *            the multiply factor
	 * @return The scaled buffered image
	 */
	public BufferedImage renderScaled(DisplaySettings controller, HangingProtocolFrame group, float scale) {

		RenderedImage srcImage = getRenderedImage();

		// Create scaled image

		BufferedImage scaledImage = null;

		// scaledImage is always null here, so a new target is always allocated, including for
		// scales below 1.
		if (scale > 1.0 || scaledImage == null) {
			scaledImage = new BufferedImage(
					(int) ((srcImage.getWidth() * scale) + 0.5),
					(int) ((srcImage.getHeight() * scale) + 0.5),
					BufferedImage.TYPE_3BYTE_BGR);
		}

		// Scale image

		Graphics2D g2d = scaledImage.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
				RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
				RenderingHints.VALUE_STROKE_NORMALIZE);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2d.drawRenderedImage(srcImage, AffineTransform.getScaleInstance(scale, scale));

		// Paint overlays if any

		if (controller != null) {

			Rectangle2D.Double rectangleOriginalSize = new Rectangle2D.Double(0.0, 0.0, scaledImage.getWidth(), scaledImage.getHeight());
			// A fixed 100x100 display rectangle is passed to the overlay renderer.
			Rectangle2D.Double display = new Rectangle2D.Double(0.0, 0.0, 100.0, 100.0);
			controller.paintOverlay(g2d, this, group, this,
					rectangleOriginalSize,
					rectangleOriginalSize, display, scale, false);
		}
		g2d.dispose();

		return scaledImage;
	}

	public double getMinValue() {
		return minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public double getWindowOffset() {
		return windowOffset;
	}

	public double getWindowScale() {
		return windowScale;
	}

	public double getRescaleSlope() {
		return rescaleSlope;
	}

	public double getRescaleIntercept() {
		return rescaleIntercept;
	}

	public String getRescaleType() {
		return rescaleType;
	}

	public double getPixelScale() {
		return pixelScale;
	}

	public double getLutGain() {
		return lutGain;
	}

	public double getLutRange() {
		return lutRange;
	}

	public double getLutCenter() {
		return lutCenter;
	}

	public int[] getLutData() {
		return lutData;
	}

	public int getLutFirstValue() {
		return lutFirstValue;
	}

	public int getLutBitDepth() {
		return lutBitDepth;
	}

	public int getPresentationBits() {
		return presentationBits;
	}

	public void setPresentationBits(int presentationBits) {
		this.presentationBits = presentationBits;
	}

	public int getPresentationCount() {
		return presentationCount;
	}

	public void setPresentationCount(int presentationCount) {
		this.presentationCount = presentationCount;
	}

	public int getLutEntryCount() {
		return lutEntryCount;
	}

	public int getCropX() {
		return cropX;
	}

	public int getCropY() {
		return cropY;
	}

	public DicomObject getDataset() {
		return dataset;
	}

	public DicomPresentationState getPresentation() {
		return presentation;
	}

	public DicomRecord getRecord() {
		if (dataset != null) {
			return dataset.getParentSequence();
		} else {
			return null;
		}
	}

	public int getInterpolationBits() {
		return bitDepth;
	}

	public int getCurrentFrame() {
		return currentFrame;
	}

	public int getIndex() {
		return frameIndex;
	}

	public Vector getOverlayItems() {
		return overlayItems;
	}

	public Vector getContourList() {
		return contours;
	}

	public ArrayList<CadMarker> getRois() {
		return roiList;
	}

	public boolean containsRoi(CadMarker roi) {

		if (roiList == null) {
			return false;
		}
		return roiList.contains(roi);
	}

	public boolean isShutterOn() {
		return shutterOn;
	}

	/**
	 * Returns the voiLutLabel value.
	 * 
	 * @return The java.lang.String
	 */
	public java.lang.String getVoiLutLabel() {

		return voiLutLabel;
	}

	/**
	 * Returns the series value.
	 * 
	 * @return The Series
	 */
	public Series getSeries() {

		return series;
	}

	/**
	 * Returns the modified value.
	 * 
	 * @return The boolean
	 */
	public boolean isModified() {

		return modified;
	}

	/**
	 * Returns the enhanced value.
	 * 
	 * @return The boolean
	 */
	public boolean isEnhanced() {

		return enhanced;
	}

	public int getWidthPixels() {
		return widthPixels;
	}

	public int getHeightPixels() {
		return heightPixels;
	}

	public int getColumns() {
		return columns;
	}

	public int getRows() {
		return rows;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public int getWindowWidth() {
		return windowWidth;
	}

	/**
	 * Returns the windowLevel value.
	 * 
	 * @return The int
	 */
	public int getWindowLevel() {

		return windowLevel;
	}

	public boolean isFitToView() {
		return fitToView;
	}

	public RenderedOp getRawOverlayOp() {
		return rawOverlayOp;
	}

	public RenderedOp getLutOp() {
		return lutOp;
	}

	public RenderedOp getRotateOp() {
		return rotateOp;
	}

	public RenderedOp getFlipOp() {
		return flipOp;
	}

	public int getInterpolation() {
		return interpolation;
	}

	/**
	 * Returns the path of the raw cache file, creating its folder if needed.
	 * 
	 * @return The file path
	 */
	public String getRawCachePath() {

		String imageName;
		// Example name: "<sopUid>_2_17.raw" for frame index 2 of instance 17. The instance id
		// keeps files of two instances of the same frame apart.
		imageName = dataset.getSopInstanceUidCached() + "_" + getIndex() + "_"
				+ instanceId;
		String folder = ImplementationIdentity.getInstance()
				.getCustomProperty()
				+ "/DiskImages";

		// Assign folder

		File cacheFolder = new File(folder);
		// Creates the cache folder on demand. The result of mkdirs is not checked.
		if (!cacheFolder.exists()) {
			cacheFolder.mkdirs();
		}

		// Return file path

		return folder + "/" + imageName + ".raw";
	}

	public boolean isTransformed() {
		return transformed;
	}

	public ImageAction getAction() {
		return action;
	}

	public int getDiskMode() {
		return diskMode;
	}

	public int getCacheState() {
		return cacheState;
	}

	public boolean isDiskBacked() {
		return diskMode != 0;
	}

	public boolean isCalibrated() {
		// Geometry is built lazily for the current frameIndex. Changing the frame index later does
		// not rebuild it.
		if (geometry == null) {
			geometry = ImageGeometry.create(dataset, frameIndex);
		}
		return geometry.hasPixelSpacing();
	}

	public double getCalibrationFactor() {
		if (geometry == null) {
			geometry = ImageGeometry.create(dataset, frameIndex);
		}
		return geometry.getAspectRatio();
	}

	public boolean isFilmLike() {

		if (geometry == null) {
			geometry = ImageGeometry.create(dataset, frameIndex);
		}
		return geometry.hasImagerPixelSpacing();
	}

	/**
	 * Returns true if a manual calibration is set.
	 * 
	 * @return true if calibrated manually
	 */
	public boolean hasRescale() {

		// A negative calibration means no manual calibration. clearCalibration uses -1 for this.
		if (calibrationX < 0) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true if the image uses a lossy transfer syntax.
	 * 
	 * @return True if it is lossy
	 */
	public boolean isLossy() {
		if (dataset != null) {

			if (TransferSyntax.isLossyJpeg(dataset.getTransferSyntaxCode())) {
				return true;
			}
		}
		return false;
	}

	public double getPixelSpacingX(int rx, int ry) {

		if (hasRescale()) {
			// With a manual calibration the X spacing returns calibrationY, and the Y spacing
			// below returns calibrationX.
			return calibrationY; // return calibrated spacing

		} else {
			if (geometry == null) {
				geometry = ImageGeometry.create(dataset, frameIndex);
			}
			return geometry.getSpacingXAt(rx, ry);
		}
	}

	public double getPixelSpacingY(int rx, int ry) {

		if (hasRescale()) {
			return calibrationX; // return calibrated spacing

		} else {
			if (geometry == null) {
				geometry = ImageGeometry.create(dataset, frameIndex);
			}
			return geometry.getSpacingYAt(rx, ry);
		}
	}

	/**
	 * Returns the value of element 0020,0020.
	 * 
	 * @return The java.lang.String
	 */
	public java.lang.String getPatientId() {

		String patient = "";

		DicomElement element = dataset.getElement("0020,0020");
		if (element != null) {
			patient = element.getValue();
		}

		return patient;
	}

	/**
	 * Formats a stored value as a raw pixel value.
	 * 
	 * @param value
	 *            the stored value
	 * @return The formatted value or "-"
	 */
	public String formatPixelValue(double value) {

		String text = "-";
		// -Double.MAX_VALUE is the "no value" sentinel and is shown as "-".
		if (value == -Double.MAX_VALUE) {
			return text;
		}
		// Converts back to the stored range. Example: scale 2, offset 100 and value 140 give 20.
		// Because the scale is not 1, the text is "20.00".
		double rawValue = (value - getWindowOffset()) / getWindowScale();
		int rounded;
		// Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3.
		if (rawValue >= 0.0) {
			rounded = (int) (rawValue + 0.5);
		} else {
			rounded = (int) (rawValue - 0.5);
		}
		String result;
		if (getWindowScale() != 1.0) {
			result = FormatUtil.formatDouble(rawValue, 2);
		} else {
			result = "" + rounded;
		}
		// The "HU" suffix depends only on both pixel size fields being non-zero.
		if (getWidthPixels() != 0 && getHeightPixels() != 0) {
			result = result + " HU";
		}
		return result;
	}

	/**
	 * Computes the standardized uptake value of a PET pixel value.
	 * 
	 * @param value
	 *            the pixel value
	 * @return The value, or -Double.MAX_VALUE if it cannot be computed
	 */
	public double getStandardizedUptake(double value) {

		double result = -Double.MAX_VALUE;
		DicomObject object = getDataset();
		// Computed only for the two SOP classes compared here, and only with BQML units. Every
		// other case returns the -Double.MAX_VALUE sentinel.
		if (ObjectUtil.equalsNullSafe(object.getSopClassUidCached(), "1.2.840.10008.5.1.4.1.1.128")
				|| ObjectUtil.equalsNullSafe(object.getSopClassUidCached(), "1.2.840.10008.5.1.4.1.1.130")) {

			if (!object.getTimeZone().equalsIgnoreCase("BQML")) {
				return result;
			}
			double totalDose = object.getRadionuclideTotalDose();
			if (ObjectUtil.equalsNullSafe(object.getSopClassUidCached(), "1.2.840.10008.5.1.4.1.1.130")) {
				// The total dose of the second class is multiplied by 1E06 before use.
				totalDose *= 1E06;
			}
			double halfLife = object.getRadionuclideHalfLife();
			// A zero dose or half-life would divide by zero or make the decay meaningless, so the
			// sentinel is returned.
			if (totalDose == 0.0 || halfLife == 0.0) {
				return result;
			}

			// Injection date and time

			String startDateTime = object.getProtocolName();
			if (startDateTime.isEmpty()) {
				String startTime = object.getSeriesDescription();
				if (startTime.isEmpty()) {
					return result;
				}
				String startDate = object.getSeriesDateSimple().trim();
				if (startDate.isEmpty()) {
					// A missing date falls back to 19000101. Injection and scan then share the
					// same day, and only the times matter.
					startDate = "19000101";
				}
				startDateTime = startDate + startTime;
				// Date plus time must give at least 14 characters, yyyyMMddHHmmss, to be
				// formatted.
				if (startDateTime.length() < 14) {
					return result;
				}
			}
			String injection = DateTimeValue.formatDateAndTime(startDateTime);

			// Acquisition date and time

			String acquisitionDate = object.getSeriesDateSimple();
			if (acquisitionDate.isEmpty()) {
				acquisitionDate = "19000101";
			}
			String acquisitionTime = object.getAcqTimeRaw();
			if (acquisitionTime.isEmpty()) {
				acquisitionTime = object.getContentTimeRaw();
				if (acquisitionTime.isEmpty()) {
					acquisitionTime = object.getSeriesTimeSimple2();
				}
			}
			String acquisitionDateTime = acquisitionDate + acquisitionTime;
			if (acquisitionDateTime.length() < 14) {
				return result;
			}
			String acquisition = DateTimeValue.formatDateAndTime(acquisitionDateTime);

			Date injectionDate;
			Date scanDate;
			try {
				// Must match the output pattern of DateTimeValue.formatDateTime. Any parse failure
				// returns the sentinel.
				SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd, HH:mm:ss");
				injectionDate = format.parse(injection);
				scanDate = format.parse(acquisition);
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}
			double elapsedSeconds = (scanDate.getTime() - injectionDate.getTime()) / 1000.0;

			// Decay correction

			String decayCorrection = object.getDecayCorrection();
			double decayFactor;
			if (decayCorrection.equalsIgnoreCase("START")) {
				// Example: an elapsed time of one half-life gives factor 0.5, doubling the result.
				decayFactor = Math.pow(2.0, -elapsedSeconds / halfLife);
			} else {
				// Only START and ADMIN decay correction are handled. Any other value returns the
				// sentinel.
				if (!decayCorrection.equalsIgnoreCase("ADMIN")) {
					return result;
				}
				decayFactor = 1.0;
			}
			// Result = value / decayed dose * weight * 1000.
			result = value / (totalDose * decayFactor) * (object.getPatientWeight() * 1000.0);
		}
		return result;
	}

	public double getCenterX() {
		if (geometry == null) {
			geometry = ImageGeometry.create(dataset, frameIndex);
		}
		return geometry.getPosX();
	}

	public double getCenterY() {
		if (geometry == null) {
			geometry = ImageGeometry.create(dataset, frameIndex);
		}
		return geometry.getPosY();
	}

	public double getCenterZ() {
		if (geometry == null) {
			geometry = ImageGeometry.create(dataset, frameIndex);
		}
		return geometry.getPosZ();
	}

	public double getRowX() {
		if (geometry == null) {
			geometry = ImageGeometry.create(dataset, frameIndex);
		}
		return geometry.getRowX();
	}

	public double getRowY() {
		if (geometry == null) {
			geometry = ImageGeometry.create(dataset, frameIndex);
		}
		return geometry.getRowY();
	}

	public double getRowZ() {
		if (geometry == null) {
			geometry = ImageGeometry.create(dataset, frameIndex);
		}
		return geometry.getRowZ();
	}

	public double getColX() {
		if (geometry == null) {
			geometry = ImageGeometry.create(dataset, frameIndex);
		}
		return geometry.getColX();
	}

	public double getColY() {
		if (geometry == null) {
			geometry = ImageGeometry.create(dataset, frameIndex);
		}
		return geometry.getColY();
	}

	public double getColZ() {
		if (geometry == null) {
			geometry = ImageGeometry.create(dataset, frameIndex);
		}
		return geometry.getColZ();
	}

	/**
	 * Returns true if the largest column direction component is the z one.
	 * 
	 * @return The boolean
	 */
	public boolean isIsotropic() {

		double ox = Math.abs(getColX());
		double oy = Math.abs(getColY());
		double oz = Math.abs(getColZ());
		// Double.MAX_VALUE marks a missing orientation component. If any component is missing, the
		// result is false.
		if (ox < Double.MAX_VALUE && oy < Double.MAX_VALUE
				&& oz < Double.MAX_VALUE) {
			double maxValue = Math.max(Math.max(ox, oy), oz);
			// Ties count in favour of z. Example: components (0.7, 0, 0.7) return true.
			if (maxValue == oz) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the slice thickness.
	 * 
	 * @return The double
	 */
	public double getSliceThickness() {

		if (geometry == null) {
			geometry = ImageGeometry.create(dataset, frameIndex);
		}
		return geometry.getSliceThickness();
	}

	/**
	 * Returns the transform.
	 * 
	 * @return The currently applied transformation if any
	 */
	public ArrayList<String> getTransformOps() {

		// Recover current transformations

		ImageTransformer transformer = new ImageTransformer(this);
		// Transformations are read from the image's operation chain and simplified before use.
		ArrayList<String> ops = transformer.getTransformNames(0);

		// Simplify transformations

		ops = ImageTransformer.simplifyTransforms(ops);
		return ops;
	}

	/**
	 * Maps a point of the displayed image back to the original image.
	 * 
	 * @param x
	 *            the view horizontal coordinate
	 * @param y
	 *            the view vertical coordinate
	 * @return The corresponding Point, or null if out of the image
	 */
	public Point mapPointToView(int x, int y) {

		Point point = null;

		int transformedWidth = getRenderedImage().getWidth();
		int transformedHeight = getRenderedImage().getHeight();
		int currentX = x;
		int currentY = y;
		int resultX = x;
		int resultY = y;
		int tempX = 0;

		// Coordinates outside the displayed image give null.
		if (x >= transformedWidth || x < 0 || y >= transformedHeight || y < 0) {
			return point;
		}

		// Obtain applied operations

		ArrayList<String> ops = getTransformOps();

		// Reverse transformations to obtain original pixel values

		for (int i = ops.size() - 1; i >= 0; i--) {

			String operation = ops.get(i);

			if (operation.equalsIgnoreCase("F_H")) {

				resultX = transformedWidth - 1 - currentX;
				resultY = currentY;
				currentX = resultX;
				currentY = resultY;
			} else if (operation.equalsIgnoreCase("R_90")) {

				// Example: width 4 and view point (0, 0) under R_90 give (0, 3).
				resultX = currentY;
				resultY = transformedWidth - 1 - currentX;
				tempX = transformedWidth;
				transformedWidth = transformedHeight;
				transformedHeight = tempX;
				currentX = resultX;
				currentY = resultY;
			} else if (operation.equalsIgnoreCase("R_180")) {

				resultX = transformedWidth - 1 - currentX;
				resultY = transformedHeight - 1 - currentY;
				currentX = resultX;
				currentY = resultY;
			} else if (operation.equalsIgnoreCase("R_270")) {

				resultX = transformedHeight - 1 - currentY;
				resultY = currentX;
				tempX = transformedWidth;
				transformedWidth = transformedHeight;
				transformedHeight = tempX;
				currentX = resultX;
				currentY = resultY;
			}
		}

		// Create requested point

		point = new Point(resultX, resultY);
		return point;
	}

	/**
	 * Maps a point of the original image to the displayed image.
	 * 
	 * @param x
	 *            the original horizontal coordinate
	 * @param y
	 *            the original vertical coordinate
	 * @return The corresponding Point, or null if out of the image
	 */
	public Point mapPointFromView(int x, int y) {

		Point point = null;

		// The starting extent takes its width from getRows() and its height from getColumns().
		int transformedWidth = dataset.getRows();
		int transformedHeight = dataset.getColumns();
		int currentX = x;
		int currentY = y;
		int resultX = x;
		int resultY = y;
		int tempX = 0;

		if (x >= transformedWidth || x < 0 || y >= transformedHeight || y < 0) {
			return point;
		}

		// Obtain applied operations

		ArrayList<String> ops = getTransformOps();
		// Transformations are applied in their original order, as the inverse of mapPointToView.
		for (int i = 0; i < ops.size(); i++) {

			String operation = ops.get(i);

			if (operation.equalsIgnoreCase("F_H")) {

				resultX = transformedWidth - 1 - currentX;
				resultY = currentY;
				currentX = resultX;
				currentY = resultY;
			} else if (operation.equalsIgnoreCase("R_90")) {

				resultX = transformedHeight - 1 - currentY;
				resultY = currentX;
				tempX = transformedWidth;
				transformedWidth = transformedHeight;
				transformedHeight = tempX;
				currentX = resultX;
				currentY = resultY;
			} else if (operation.equalsIgnoreCase("R_180")) {

				resultX = transformedWidth - 1 - currentX;
				resultY = transformedHeight - 1 - currentY;
				currentX = resultX;
				currentY = resultY;
			} else if (operation.equalsIgnoreCase("R_270")) {

				resultX = currentY;
				resultY = transformedWidth - 1 - currentX;
				tempX = transformedWidth;
				transformedWidth = transformedHeight;
				transformedHeight = tempX;
				currentX = resultX;
				currentY = resultY;
			}
		}

		// Create requested point

		point = new Point(resultX, resultY);
		return point;
	}

	/**
	 * Sets the mode and notifies listeners on change.
	 * 
	 * @param mode
	 *            the new mode
	 */
	public void setMode(int mode) {

		// Listeners are notified only on a real change.
		if (this.mode != mode) { // Do not notify if not needed

			this.mode = mode;
			fireFrameChanged();
		}
	}

	public void setWindowOffset(double windowOffset) {
		this.windowOffset = windowOffset;
	}

	public void setWindowScale(double windowScale) {
		this.windowScale = windowScale;
	}

	/**
	 * Sets the pixel data buffer and makes this image its owner.
	 * 
	 * @param data
	 *            the new pixel data
	 */
	public void setPixelData(SegmentBuffer data) {

		Object lock;
		if (dataset != null) {
			lock = dataset.getFileLock();
		} else {
			lock = new Object();
		}
		synchronized (lock) {

			// The buffer is bound to this image under the file lock, so readers never see a buffer
			// whose owner is not yet set.
			data.setOwner(this);
			this.pixelData = data;
		}
	}

	public void setLutFirstValue(int lutFirst) {
		this.lutFirstValue = lutFirst;
	}

	public void setLutBitDepth(int lutBits) {
		this.lutBitDepth = lutBits;
	}

	public void setLutGain(double lutGain) {
		this.lutGain = lutGain;
	}

	public void setPixelScale(double pixelScale) {
		this.pixelScale = pixelScale;
	}

	public void setLutEntryCount(int lutSteps) {
		this.lutEntryCount = lutSteps;
	}

	public void setCropX(int cropX) {
		this.cropX = cropX;
	}

	public void setCropY(int cropY) {
		this.cropY = cropY;
	}

	public void setVoiLutLabel(String state) {
		// Writes voiLabel, not the field returned by getVoiLutLabel.
		this.voiLabel = state;
	}

	public void setSource(ImageTreeModel source) {
		this.source = source;
	}

	/**
	 * Replaces the image and notifies listeners when it differs.
	 * 
	 * @param image
	 *                the new image
	 */
	public void setImage(RenderedImage image) {

		// The image counts as changed when either side is non-null and they differ, by equals.
		// Null to null is no change.
		if ((image != null && !image.equals(this.image))
				|| (this.image != null && !this.image.equals(image))) {
			RenderedImage oldImage = this.image;
			this.image = image;
			// Listeners receive the old image first and then the new one.
			fireImageSwapped(oldImage, this.image);
		}
	}

	public void setDataset(DicomObject dataset) {
		this.dataset = dataset;
	}

	public void setPresentation(DicomPresentationState presentation) {
		this.presentation = presentation;
	}

	/**
	 * Re-reads the information from the presentation.
	 */
	public void refreshOverlays() {

		if (presentation != null) {

			// Remove and regenerate image

			resetView();

			// Try to apply a new overlay

			Messages.getNetworkHandler().applyAttributes(this, presentation);
		}
	}

	/**
	 * Applies a structure report to this image.
	 * 
	 * @param structure
	 *            the report to apply
	 */
	public void addStructureReport(RtStructureReport structure) {

		if (structure != null) {

			Messages.getNetworkHandler().applyOverlay(this, structure);
		}
	}

	/**
	 * Applies structure reports to this image.
	 * 
	 * @param overlays
	 *                the report list to apply
	 */
	public void addStructureReports(ListenerRegistry overlays) {

		if (overlays != null && !overlays.isEmpty()) {

			// Select the reports for this image

			ArrayList<RtStructureReport> list = overlays.findByKey(this
					.getDataset().getStudyUidCached());
			for (int i = 0; i < list.size(); i++) {

				Messages.getNetworkHandler().applyOverlay(this, list
						.get(i));
			}
		}
	}

	/**
	 * Applies a key object to this image.
	 * 
	 * @param wack
	 *            the key object to apply
	 */
	public void addKeyObjectSelection(KeyObjectSelection wack) {

		if (wack != null) {

			Messages.getNetworkHandler().applyWindowing(this,
					wack);
		}
	}

	/**
	 * Applies the latest key object of a group to this image.
	 * 
	 * @param group
	 *            the key object group to search
	 */
	public void addLatestKeyObject(KeyObjectRegistry group) {

		if (group != null) {

			// The latest item may be null. It is passed to applyWindowing as is.
			KeyObjectSelection item = group.findLatest(this);
			Messages.getNetworkHandler().applyWindowing(this, item);
		}
	}

	/**
	 * Applies observations to this image.
	 * 
	 * @param observations
	 *                the observations to apply
	 */
	public void addObservations(ObservationRegistry observations) {

		if (observations != null) {

			// Find related list

			ArrayList list = observations.queryObservations(this);
			for (int i = 0; i < list.size(); i++) {

				// Marker type 0 wraps findings; type 1 below wraps image features.
				CadMarker roi = new CadMarker(this, 0);
				roi.setFinding((FindingNode) list.get(i));
				addRoi(roi);
			}

			list = observations.queryImages(this);
			for (int i = 0; i < list.size(); i++) {

				CadMarker roi = new CadMarker(this, 1);
				roi.setFeature((MeasurementGroup) list.get(i));
				addRoi(roi);
			}
		}
	}

	public void setInterpolationBits(int bitDepth) {
		this.bitDepth = bitDepth;
	}

	public void setCurrentFrame(int currentFrame) {
		this.currentFrame = currentFrame;
	}

	public void setFrameIndex(int index) {
		this.frameIndex = index;
	}

	/**
	 * Adds an overlay tool; shutters are put first.
	 * 
	 * @param addedItem
	 *                the new addedItem
	 */
	public void addTool(EditTool addedItem) {
		if (overlayItems == null) {
			overlayItems = new Vector();
		}

		// Shutters go to the head of the list, which lets removeLeadingShutters strip them from
		// the front.
		if (addedItem.getName().equalsIgnoreCase("SHUTTER")) {
			overlayItems.insertElementAt(addedItem, 0);
		} else {
			overlayItems.addElement(addedItem);
		}

		// Pair with listeners

		this.addListener(addedItem);
		fireOverlayListChanged();
	}

	public void removeTool(EditTool addedItem) {
		if (overlayItems == null) {
			return;
		}

		overlayItems.remove(addedItem);

		fireOverlayListChanged();
	}

	/**
	 * Adds a non interactive tool to all images.
	 * 
	 * @param addedItem
	 *                the new addedItem
	 */
	public void addToSeries(EditTool addedItem) {

		addTool(addedItem);
		try {

			EditTool newItem;
			DicomImage item = this.getPreviousImage(1);
			while (item != null) {
				// Each other image in the series gets its own inactive clone, bound to that image.
				// Any failure stops the propagation, and the exception is only printed.
				newItem = (EditTool) addedItem.clone();
				newItem.setActive(false);
				newItem.setModel(item);
				newItem.update();
				item.addTool(newItem);
				item = item.getPreviousImage(1);
			}

			item = this.getNextImage(1);
			while (item != null) {
				newItem = (EditTool) addedItem.clone();
				newItem.setActive(false);
				newItem.setModel(item);
				newItem.update();
				item.addTool(newItem);
				item = item.getNextImage(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deactivateTools() {
		if (overlayItems == null) {
			return;
		}

		EditTool drawItem;
		for (int i = 0; i < overlayItems.size(); i++) {
			drawItem = (EditTool) overlayItems.elementAt(i);
			drawItem.setActive(false);
		}
	}

	/**
	 * Adds a contour unless one of the same report and roi number is present.
	 * 
	 * @param addedItem
	 *                the new addedItem
	 */
	public void addContour(ContourGraphic addedItem) {

		if (contours == null) {
			contours = new Vector();
		}

		// Identify contour

		RtStructureReport report;
		StructureSetRoi roi;
		int roiNumber;
		String reportUid;

		roi = addedItem.getContour().getStructureSet();
		report = roi.getStructureSet();
		roiNumber = roi.getRoiNumber();
		reportUid = report.getInstanceUid();

		// Verify if the item is already present

		ContourGraphic contour;
		for (int i = 0; i < contours.size(); i++) {

			contour = (ContourGraphic) contours.get(i);
			roi = contour.getContour().getStructureSet();
			report = roi.getStructureSet();
			// A contour is a duplicate when its report instance UID and ROI number match an
			// existing one.
			if (reportUid.equals(report.getInstanceUid())
					&& roiNumber == roi.getRoiNumber()) {
				// Do not add
				return;
			}
		}

		contours.addElement(addedItem);
		fireOverlayListChanged();
	}

	/**
	 * Adds a marker unless one with the same data source is present.
	 * 
	 * @param addedItem
	 *                the new addedItem
	 */
	public void addRoi(CadMarker addedItem) {

		if (roiList == null) {
			roiList = new ArrayList<CadMarker>();
		}

		// Verify if the item is already present

		CadMarker roi;
		CodeItem source = addedItem.getDataSource();
		for (int i = 0; i < roiList.size(); i++) {

			roi = roiList.get(i);
			// Compared null-safe, so two markers without a data source count as duplicates.
			if (ObjectUtil.equalsNullSafe(roi.getDataSource(), source)) {

				// Do not add
				return;
			}
		}

		roiList.add(addedItem);
		// Only markers actually added are registered as listeners.
		this.addListener(addedItem);
		fireOverlayListChanged();
	}

	public void addContours(ArrayList<ContourGraphic> addedList) {
		for (int i = 0; i < addedList.size(); i++) {

			addContour(addedList.get(i));
		}
	}

	public void setShutterOn(boolean shutterOn) {
		if (this.shutterOn != shutterOn) { // Do not notify if not needed
			this.shutterOn = shutterOn;
			fireOverlayListChanged();
		}
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setStudyName(String studyName) {
		// Writes voiLutLabel.
		this.voiLutLabel = studyName;
	}

	public void setSeries(Series series) {
		this.series = series;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public void setEnhanced(boolean enhanced) {
		this.enhanced = enhanced;
	}

	public boolean hasObservations() {
		return hasObservations;
	}

	public void setHasObservations(boolean hasObservations) {
		this.hasObservations = hasObservations;
		setShutterOn(hasObservations);
	}

	public boolean isInverted() {
		return inverted;
	}

	public void setInverted(boolean inverted) {
		this.inverted = inverted;
	}

	public void setRescaleSlope(double rescaleSlope) {
		this.rescaleSlope = rescaleSlope;
	}

	public void setRescaleIntercept(double rescaleIntercept) {
		this.rescaleIntercept = rescaleIntercept;
	}

	/**
	 * Applies the modified flag to all images of the series.
	 * 
	 * @param modified
	 *            the new modified flag
	 */
	public void setModifiedAll(boolean modified) {

		setModified(modified);

		// Applies to all

		DicomImage item = this.getPreviousImage(1);
		while (item != null) {
			item.setModified(modified);
			item = item.getPreviousImage(1);
		}

		item = this.getNextImage(1);
		while (item != null) {
			item.setModified(modified);
			item = item.getNextImage(1);
		}
	}

	public void setPixelSize(int width, int height) {
		this.widthPixels = width;
		this.heightPixels = height;
	}

	public void setColumnsRows(int columns, int rows) {
		this.columns = columns;
		this.rows = rows;
	}

	public void setDisplaySize(int width, int height) {

		if (this.displayWidth != width || this.displayHeight != height) { // Do not notify if not needed

			this.displayWidth = width;
			this.displayHeight = height;
			fireRoiChanged();
		}
	}

	public void setWindow(int width, int level) {

		if (this.windowWidth != width || this.windowLevel != level) { // Do not notify if not needed

			this.windowWidth = width;
			this.windowLevel = level;
			fireWindowChanged();
		}
	}

	public void setFitToView(boolean fitToView) {

		if (this.fitToView != fitToView) { // Do not notify if not needed

			this.fitToView = fitToView;

			// Fires change

			this.setDisplaySize(0, 0);
			fireWindowChanged();
		}
	}

	public void setRawOverlayOp(RenderedOp rawOverlayOp) {
		this.rawOverlayOp = rawOverlayOp;
	}

	public void setLutOp(RenderedOp lutOp) {
		this.lutOp = lutOp;
	}

	public void setRotateOp(RenderedOp rotateOp) {
		this.rotateOp = rotateOp;
	}

	public void setFlipOp(RenderedOp flipOp) {
		this.flipOp = flipOp;
	}

	public void setInterpolation(int interpolation) {
		this.interpolation = interpolation;
	}

	public void setTransformed(boolean transformed) {
		this.transformed = transformed;
	}

	public void setAction(ImageAction action) {
		this.action = action;
	}

	public void setDiskMode(int diskMode) {
		if (diskMode != this.diskMode) {
			this.diskMode = diskMode;
			this.fireZoomChanged();
		}
	}

	public void setCacheState(int cacheFlag) {
		this.cacheState = cacheFlag;
	}

	/**
	 * Sets the disk mode to 113000 or 0.
	 * 
	 * @param value
	 *            the new disk flag
	 */
	public void setDiskFlag(boolean value) {

		if (value) {
			// The value 113000 is the mode used when the disk flag is set.
			setDiskMode(113000);
		} else {
			setDiskMode(0);
		}
	}

	/**
	 * Removes the manual calibration.
	 */
	public void clearCalibration() {

		// Notifies only if a calibration was actually set.
		if (!(this.calibrationX == -1 && calibrationY == -1)) {

			this.calibrationX = -1;
			this.calibrationY = -1;

			// Fires change

			fireMeasureChanged();
		}
	}

	/**
	 * Sets a manual calibration.
	 * 
	 * @param rowSpacing
	 *            the new calibration factor
	 * @param colSpacing
	 *            the new calibration factor
	 */
	public void setCalibration(double rowSpacing, double colSpacing) {

		if (this.calibrationX != rowSpacing
				|| this.calibrationY != colSpacing) {

			this.calibrationX = rowSpacing;
			this.calibrationY = colSpacing;

			// Fires change

			fireMeasureChanged();
		}
	}

	/**
	 * Removes all the modifications and reverts to the original image model.
	 */
	public void resetView() {

		// The window is reset to the columns/rows pair that the presentation setup stored as
		// default.
		this.setWindow(getColumns(), getRows());

		new ImageTransformer(this).removeTransposes();

		new KernelFilters(this).removeFilters();

		LutController lutController = new LutController(this);
		lutController.removeInverts();
		lutController.resetLut();

		// Remove overlays

		this.removeLeadingShutters();
		this.removeMeasureOverlays();
		this.removeNonShutterOverlays();

		this.setModified(false);
		this.setEnhanced(false);
	}

	/**
	 * Removes the active overlays.
	 */
	public void removeFreeOverlays() {
		if (overlayItems == null) {
			return;
		}

		boolean remove = true;
		EditTool drawItem;
		// Stepping i back after a removal keeps the element that moved into slot i from being
		// skipped.
		for (int i = 0; remove && i < overlayItems.size(); i++) {

			drawItem = (EditTool) overlayItems.elementAt(i);
			if (drawItem.isActive()) {
				overlayItems.removeElementAt(i);
				i--;
			}
		}

		fireOverlayListChanged();
	}

	/**
	 * Removes the measure overlays.
	 */
	public void removeMeasureOverlays() {
		if (overlayItems == null) {
			return;
		}

		boolean remove = true;
		EditTool drawItem;
		for (int i = 0; remove && i < overlayItems.size(); i++) {

			drawItem = (EditTool) overlayItems.elementAt(i);
			if (drawItem.getName().startsWith("MEAS_")) {
				overlayItems.removeElementAt(i);
				i--;
			}
		}

		fireOverlayListChanged();
	}

	/**
	 * Removes the overlays that are neither measures nor shutters.
	 */
	public void removeNonShutterOverlays() {
		if (overlayItems == null) {
			return;
		}

		boolean remove = true;
		EditTool drawItem;
		for (int i = 0; remove && i < overlayItems.size(); i++) {

			drawItem = (EditTool) overlayItems.elementAt(i);

			// Measures (MEAS_ prefix) and shutters are kept. The SHUTTER name is matched
			// case-sensitively here, unlike in addTool.
			if (!drawItem.getName().startsWith("MEAS_")
					&& !drawItem.getName().equals("SHUTTER")) {
				overlayItems.removeElementAt(i);
				i--;
			}
		}

		fireOverlayListChanged();
	}

	/**
	 * Removes the shutters at the head of the overlay list.
	 */
	public void removeLeadingShutters() {
		if (overlayItems == null) {
			return;
		}

		boolean remove = true;
		EditTool drawItem;
		// Stops at the first non-shutter. Shutters further down the list stay.
		while (remove && overlayItems.size() > 0) {

			drawItem = (EditTool) overlayItems.elementAt(0);
			if (drawItem.getName().equalsIgnoreCase("SHUTTER")) {
				overlayItems.removeElementAt(0);
			} else {
				remove = false;
			}
		}

		fireOverlayListChanged();
	}

	/**
	 * Removes the leading shutters from all images of the series.
	 */
	public void removeShuttersAll() {
		this.removeLeadingShutters();

		DicomImage item = this.getPreviousImage(1);
		while (item != null) {
			item.removeLeadingShutters();
			item = item.getPreviousImage(1);
		}

		item = this.getNextImage(1);
		while (item != null) {
			item.removeLeadingShutters();
			item = item.getNextImage(1);
		}
	}

	/**
	 * Applies the VOI LUT and window of a presentation state.
	 * 
	 * @param presentation
	 *            the presentation state
	 */
	public void applyPresentation(DicomPresentationState presentation) {
		if (presentation != null) {
			// Reset

			lutData = null;
			lutEntryCount = 0;
			lutFirstValue = 0;
			lutBitDepth = 8;
			lutRange = 0.0;
			lutCenter = 0.0;

			// Find voi item

			VoiLut voiItem = presentation.findVoiLutItem(getDataset()
					.getSopInstanceUidCached(), getIndex() + 1);
			if (voiItem != null) {
				lutData = voiItem.getLutData();
				lutEntryCount = voiItem.getCount();
				lutFirstValue = voiItem.getFirstValue();
				lutBitDepth = voiItem.getBitsPerEntry();
				if (lutData != null) {
					lutRange = Math.pow(2, lutBitDepth);
					lutCenter = lutRange / 2.0;
				} else {
					lutRange = voiItem.getWindowWidth();
					lutCenter = voiItem.getWindowCenter();
				}
			}

			// An INVERSE presentation LUT shape turns fit-to-view on; any other shape turns it
			// off.
			if (presentation.getPresentationLutShape().equalsIgnoreCase(
					"INVERSE")) {
				this.setFitToView(true);
			} else {
				this.setFitToView(false);
			}

			LutController lutController = new LutController(this);
			if (lutData != null) {
				lutController.applyLutArray(lutData, lutFirstValue,
						lutBitDepth, getDataset());
				// After auto-windowing, the display pair becomes both the default (columns/rows)
				// and the current window.
				lutController.autoWindow();

				// Use the display size as default and current window

				int newLevel = getDisplayWidth();
				int newWidth = getDisplayHeight();
				this.setColumnsRows(newLevel, newWidth);
				this.setWindow(newLevel, newWidth);
			} else if (lutRange != 0.0) {
				this.setWindow((int) (lutRange * windowScale),
						(int) (lutCenter * windowScale + windowOffset));
			}
		}
	}

	/**
	 * Applies a look up table to this image.
	 * 
	 * @param dc
	 *            the new lut
	 */
	public void applyPresentationLut(DicomPresentationState dc) {

		if (dc != null) {
			if (dc.getLutData() != null) {

				LutController lut = new LutController(this);
				lut.applyLutValues(dc.getLutData(), dc.getLutBitDepth());
			}
		}
	}

	/**
	 * Applies orientation to this image.
	 * 
	 * @param dc
	 *                the presentation state to apply
	 */
	public void applyPresentationOrientation(DicomPresentationState dc) {

		if (dc != null) {
			// Nothing is changed when there is no rotation and no flip.
			if (dc.getRotation() != 0 || dc.isFlipped()) {

				RenderedImage image = getRenderedImage();
				int index = getIndex() + 1;

				// Adapt list of displayed areas

				Vector<DisplayedArea> areas = dc.findDisplayedAreas(dataset
						.getSopInstanceUidCached(), index);
				for (int i = 0; i < areas.size(); i++) {

					DisplayedArea area = (DisplayedArea) areas.elementAt(i);
					// Displayed areas are adapted against the unrotated image, before the
					// transforms below change it.
					area.applyOrientation(dc.getRotation(), dc.isFlipped(), image);
				}

				// Apply visually

				ImageTransformer transformer = new ImageTransformer(this);
				if (dc.getRotation() == 90) {
					transformer.rotate90();
				} else if (dc.getRotation() == 180) {
					// 180 and 270 degrees are built from repeated 90 degree turns. The flip comes
					// after the rotation.
					transformer.rotate90();
					transformer.rotate90();
				} else if (dc.getRotation() == 270) {
					transformer.rotate90();
					transformer.rotate90();
					transformer.rotate90();
				}
				if (dc.isFlipped()) {
					transformer.flipHorizontal();
				}
			}
		}
	}

	/**
	 * Writes the state of this image into a presentation state.
	 * 
	 * @param dc
	 *                the presentation state to fill
	 */
	public void buildPresentation(DicomPresentationState dc) {

		DicomObject dataset = getDataset();
		if (dataset == null) {
			return;
		}
		RenderedImage image = getRenderedImage();
		if (image == null) {
			return;
		}

		// Retrieve the referenced dataset

		ReferencedSeries series = new ReferencedSeries(dc);
		// The referenced series UID is filled from getSeriesUidCached().
		series.setSeriesUid(dataset.getSeriesUidCached());

		// Add image

		ReferencedImage refImage = new ReferencedImage(dc);
		refImage.setClassUid(dataset.getSopClassUidCached());
		refImage.setInstanceUid(dataset.getSopInstanceUidCached());
		refImage.addFrame(this.getIndex() + 1);

		// Add displayed area

		DisplayedArea area = new DisplayedArea(dc);
		area.initFromImage(dataset, this);
		area.addOrMergeItem(refImage);
		// The displayed area covers the whole rendered image in 1-based coordinates. Example:
		// 512x512 gives (1, 1) to (512, 512).
		area.setTopLeft(1, 1);
		area.setBottomRight(image.getWidth(), image
				.getHeight());
		dc.addDisplayedAreaItem(area);

		// Add rotation and flip

		ArrayList<String> ops = getTransformOps();
		dc.setRotation(0);
		dc.setFlipped(false);

		// Verify operations

		String op = null;
		// When several operations are listed, the last rotation wins and any F_H sets the flip.
		for (int i = 0; i < ops.size(); i++) {
			op = (String) ops.get(i);
			if (op.equalsIgnoreCase("R_90")) {
				dc.setRotation(90);
			} else if (op.equalsIgnoreCase("R_180")) {
				dc.setRotation(180);
			} else if (op.equalsIgnoreCase("R_270")) {
				dc.setRotation(270);
			} else if (op.equalsIgnoreCase("F_H")) {
				dc.setFlipped(true);
			}
		}

		// Add lut

		LutController lutController = new LutController(this);

		DicomElement element = dataset.getElement(
				"0028,0004");
		String photometry = "";
		if (element != null) {
			photometry = element.getValue();
			if (photometry.startsWith("MONOCHROME")) {
				lutController.writeVoiLut(0, dc, refImage, dataset);
			}
		}
		// The presentation LUT is written as inverted only for MONOCHROME1. A missing element
		// counts as not inverted.
		lutController.writePresentationLut(0, dc, photometry.equalsIgnoreCase("MONOCHROME1"));
		lutController.writePaletteLut(0, dc);

		// Add overlays

		Vector items = getOverlayItems();
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {

				EditTool item = (EditTool) items.elementAt(i);
				item.onChange(dc);
			}
		}

		// Add series

		dc.addReferencedSeriesItem(series).addOrMergeImage(
				(ReferencedImage) refImage.clone());
	}

	/**
	 * Returns true if the string contains a list of valid paths.
	 * 
	 * @param string
	 *            the string to validate
	 * @return true if valid
	 */
	public static boolean isValidPathList(String string) {

		// Leading or trailing separators would produce empty paths, so they are rejected before
		// splitting.
		if (string.endsWith("|")) {
			return false;
		}
		if (string.startsWith("|")) {
			return false;
		}
		if (string.isEmpty()) {
			return false;
		}

		// Verify each path

		String[] list = string.split("\\|");
		if (list == null) {
			return false;
		}

		for (String item : list) {

			if (!isValidPath(item)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true if the string contains a valid path.
	 * 
	 * @param string
	 *            the string to validate
	 * @return true if valid
	 */
	public static boolean isValidPath(String string) {

		if (string.endsWith("/")) {
			return false;
		}
		if (string.startsWith("/")) {
			return false;
		}

		// Must have odd elements

		String[] elements = string.split("/");
		// Valid paths alternate tag/index/tag, so the element count is odd. Example:
		// "0040,A730/0/0040,A160" has three elements.
		if (elements == null || elements.length % 2 == 0) {
			return false;
		}

		// Tags at even positions, item indexes at odd ones

		for (int i = 0; i < elements.length; i++) {
			if (i % 2 == 0) {

				if (!DicomObject.isTagString(elements[i])) {
					return false;
				}
			} else {
				// FR_IDX_IN_INST stands in for an item index and is replaced by the frame index in
				// resolve.
				if (elements[i].equals("FR_IDX_IN_INST")) {

					// Found special tag
				} else {
					if (!DicomObject.isNumber(elements[i])) {
						return false;
					}

					String tag = elements[i - 1];
					// A numeric index is allowed only after a tag whose dictionary VR is SQ or UN.
					if (!DicomDictionary.getVr(tag).equals("SQ")
							&& !DicomDictionary.getVr(tag).equals("UN")) {
						return false;
					}
				}
			}
		}

		// Last element must not be a sequence

		String tag = elements[elements.length - 1];
		// A path must end at a value element, not at a sequence.
		if (DicomDictionary.getVr(tag).equals("SQ")) {
			return false;
		}

		return true;
	}

	/**
	 * Retrieves the value for the requested element.
	 * 
	 * @param key
	 *            the kind of value to retrieve
	 * @return The corresponding string value
	 */
	@Override
	public String resolve(OverlayTextElement key) {

		String result = null;
		String details = null;

		switch (key.getId()) {

		case 1000:

			if (dataset != null) {

				details = key.getDetails();
				// Every FR_IDX_IN_INST in the path is replaced by the 0-based frame index before
				// the lookup.
				String tagString = details.replaceAll(
						"FR_IDX_IN_INST", "" + getIndex());

				// Generate value from path

				DicomElement element = dataset.findByPath(tagString);
				if (element != null) {

					result = element.getDisplayValue();
					return result;
				}
			}
			break;

		case 1100:

			// Add calibration size

			if (hasRescale()) {

				// Manual calibration has priority over dataset pixel spacing, and both have
				// priority over film-like spacing.
				result = Messages.getPrimaryLogger().getString("textOverlay.calibrSizesLabel");

			} else if (isCalibrated()) {

				String ratio = FormatUtil
						.formatDouble(getCalibrationFactor(), 2);
				result = Messages.getPrimaryLogger().getString("textOverlay.dicomCalibrSizesLabel")
						+ " (1:" + ratio + ")";

			} else if (isFilmLike()) {

				result = Messages.getPrimaryLogger().getString("textOverlay.filmLikeSizesLabel");
			}

			return result;

		case 1101:

			// Add enhanced flag

			if (isEnhanced()) {

				result = "ENH";
				return result;
			}
			break;

		case 1102:

			// Add modified flag

			if (isModified()) {

				result = "MOD";
				return result;
			}
			break;

		case 1103:

			// Add lossy compression flag

			if (isLossy()) {

				result = "LOSSY";
				return result;
			}
			break;

		case 1104:

			// Add distorted image flag

			double spacingX = getPixelSpacingX(0, 0);
			double spacingY = getPixelSpacingY(0, 0);
			if (spacingX > 0 && spacingY > 0) {

				double factor = Math.min(spacingX, spacingY)
						/ Math.max(spacingX, spacingY);
				// Flags pixels whose spacing ratio is below 0.95. Example: 0.5 and 0.6 mm give
				// 0.83.
				if (factor < 0.95) {

					result = Messages.getPrimaryLogger().getString("textOverlay.imgDistortedLabel");
					return result;
				}
			}
			break;

		case 1200:

			if (dataset != null) {
				result = dataset.getAcqTimeSummary(getIndex());
			}

			break;

		case 1201:

			if (dataset != null) {
				result = dataset.getTimeSummary(getIndex());
			}

			break;

		case 1202:

			String dateString = "";
			String frameLabel = "";

			frameLabel = (String) dataset
					.getFrameAcquisitionDateTime(getIndex());
			dateString = frameLabel;

			if (dateString.isEmpty()) {
				dateString = dataset.getImageLateralityRaw();
			}

			if (dateString.isEmpty()) {
				dateString = dataset.getLateralityRaw();
			}

			String perFrame = dataset.getFrameLateralityRaw(getIndex());
			if (perFrame != null && perFrame.length() > 0) {
				dateString += " (" + perFrame + ")";
				return dateString;
			} else {
				String modality = dataset.getViewAbbreviation();
				if (modality != null && modality.length() > 0) {
					dateString += " (" + modality + ")";
					return dateString;
				}
			}
			break;

		case 1203:

			result = "";
			Series series = getSeries();
			if (series != null) {
				result = "Img #: " + (getCurrentFrame() + 1) + "/"
						+ series.getImageCount();
			}
			return result;

		case 1204:

			// Rendering first makes sure the window fields reflect the current operation chain.
			getRenderedImage();

			int windowCenter;
			int windowWidth;
			if (getWindowWidth() != 0) {

				windowWidth = getWindowWidth();
				windowCenter = getWindowLevel();
			} else {

				windowWidth = getDisplayWidth();
				windowCenter = getDisplayHeight();
			}

			// Compute real settings

			double realWidth, realLevel;
			// With a VOI LUT table (applyLutArray sets the entry count), the window is shown as
			// stored; the windowing lookup alone is no such table. Otherwise it is converted back
			// through scale and offset. Example: scale 2, offset 100 and level 300 give 100.
			if (getLutEntryCount() > 0) {

				realWidth = windowWidth;
				realLevel = windowCenter;
			} else {
				realWidth = windowWidth / windowScale;
				realLevel = (windowCenter - windowOffset) / windowScale;
			}
			if (windowScale == 1.0 || getLutEntryCount() > 0) {

				int realWidthInt;
				if (realWidth >= 0.0) {
					realWidthInt = (int) (realWidth + 0.5);
				} else {
					realWidthInt = (int) (realWidth - 0.5);
				}

				int realLevelInt;
				if (realLevel >= 0.0) {
					realLevelInt = (int) (realLevel + 0.5);
				} else {
					realLevelInt = (int) (realLevel - 0.5);
				}

				if (getWidthPixels() != 0 && getHeightPixels() != 0) {

					return "W: " + realWidthInt + "HU, " + "L: "
							+ realLevelInt + "HU";
				} else {

					return "W: " + realWidthInt + ", " + "L: " + realLevelInt;
				}
			} else {

				if (getWidthPixels() != 0 && getHeightPixels() != 0) {

					return "W: " + FormatUtil.formatDouble(realWidth, 2)
							+ "HU, " + "L: "
							+ FormatUtil.formatDouble(realLevel, 2) + "HU";
				} else {

					return "W: " + FormatUtil.formatDouble(realWidth, 2)
							+ ", " + "L: "
							+ FormatUtil.formatDouble(realLevel, 2);
				}
			}

		case 1205:

			String patient = dataset.getPatientAge();
			if (!patient.isEmpty()) {

				result = patient;
				return result;

			} else {
				if (dataset != null) {

					String birth = "";
					String acq;
					String study = "";

					// Select the present one with the highest priority

					birth = DateValue.formatDate(dataset.getPatientBirthCached(), 0);

					// The study date is taken from the first non-empty source, in order:
					// acquisition, content, series, study.
					acq = DateValue.formatDate(dataset.getAcqDateRaw(), 0);
					if (acq.length() > 0) {
						study = acq;
					}

					if (study.isEmpty()) {

						acq = DateValue.formatDate(dataset.getContentDateRaw(), 0);
						if (acq.length() > 0) {
							study = acq;
						}
					}

					if (study.isEmpty()) {

						acq = DateValue.formatDate(dataset.getSeriesDateSimple(), 0);
						if (acq.length() > 0) {
							study = acq;
						}
					}

					if (study.isEmpty()) {

						acq = DateValue.formatDate(dataset.getStudyDateCached(), 0);
						if (acq.length() > 0) {
							study = acq;
						}
					}

					if ((!birth.isEmpty() && !study.isEmpty())) {

						// Compute age

						try {

							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy.MM.dd");
							Date date1 = sdf.parse(birth);
							Date date2 = sdf.parse(study);
							long diff = date2.getTime() - date1.getTime();
							diff = TimeUnit.DAYS.convert(diff,
									TimeUnit.MILLISECONDS);
							// Under 31 days shows days, under 1095 days (three years) shows months
							// of 30.416 days, else years. Example: 400 days give "13M".
							if (diff < 31) {

								// Days label
								return diff + "D";
							} else if (diff < 1095) { // three years

								// Months label
								return (int) (diff / 30.416) + "M";
							} else {

								// Years label
								return (int) (diff / 365.0) + "Y";
							}
						} catch (Exception e) {

							e.printStackTrace();
							return "";
						}
					}
				}
			}
			return "";

		case 1300:

			double kvRange = dataset.getKvp(getIndex());
			if (kvRange > 0.0) {

				result = FormatUtil.formatDouble(kvRange, 2) + " KV";
			}

			break;

		case 1301:

			double aRange = dataset.getXRayTubeCurrent(getIndex());
			if (aRange > 0.0) {

				result = FormatUtil.formatDouble(aRange, 2) + " mA";
			}

			break;

		case 1302:

			double period = dataset.getExposureTime(getIndex());
			if (period > 0.0) {

				result = FormatUtil.formatDouble(period, 2) + " ms";
			}

			break;

		case 1303:

			double maPeriod = dataset.getExposure(getIndex());
			if (maPeriod > 0.0) {

				result = "" + (int) maPeriod + " mAs";
			}

			break;

		case 1304:

			double maxValue = dataset.getSliceLocation(getIndex());
			if (maxValue < Double.MAX_VALUE) {

				result = FormatUtil.formatDouble(maxValue, 2);
			}

			break;

		case 1305:

			double motion = dataset.getFrameDistance(getIndex());
			if (motion > 0.0) {

				result = "" + FormatUtil.formatDouble(motion, 2) + " mm";
			}

			break;

		case 1306:

			// Add x,y,z position

			double posX = getCenterX();
			double posY = getCenterY();
			double posZ = getCenterZ();
			if (posX != Double.MAX_VALUE && posY != Double.MAX_VALUE
					&& posZ != Double.MAX_VALUE) {

				result = "(" + FormatUtil.formatDouble(posX, 2) + ","
						+ FormatUtil.formatDouble(posY, 2) + ","
						+ FormatUtil.formatDouble(posZ, 2) + ")";
			}

			break;

		case 1307:

			DicomElement agentElement = dataset.getElement(
					"0018,0010");
			if (agentElement != null) {
				result = agentElement.getValue();
				if (result.length() > 0) {

					return result;
				}
			}

			break;

		case 1400:

			double doseValue = dataset.getFrameRealValue(getIndex());
			if (doseValue > 0.0) {

				result = FormatUtil.formatDouble(doseValue, 2) + " ms";
			}

			break;

		case 1401:

			double slope = dataset.getRepetitionTime(getIndex());
			if (slope > 0.0) {

				result = FormatUtil.formatDouble(slope, 2) + " ms";
			}

			break;

		case 1402:

			double time = dataset.getNumberOfAverages(getIndex());
			if (time > 0.0) {

				result = "" + time;
			}

			break;

		case 1403:

			// Add grid size in the form "64x64"

			int[] offsets = dataset.getAcquisitionMatrix();
			// Each side uses its first offset when positive, otherwise the fallback offset two
			// places later.
			if (offsets != null && offsets.length == 4) {

				String temp = "";
				if (offsets[0] > 0) {
					temp += offsets[0];
				} else {
					temp += offsets[2];
				}
				temp += "x";
				if (offsets[1] > 0) {
					temp += offsets[1];
				} else {
					temp += offsets[3];
				}

				return temp;
			}

			break;

		case 1500:

			double spacing = dataset.getBodyPartThickness();
			if (spacing > 0.0) {

				result = FormatUtil.formatDouble(spacing, 2) + " mm";
			}

			break;

		case 1501:

			double phaseResolution = dataset.getCompressionForce();
			if (phaseResolution > 0.0) {

				// The trigger time value is divided by 9.8 and labelled in kilograms.
				result = FormatUtil.formatDouble(phaseResolution / 9.8, 2)
						+ " Kg";
			}

			break;

		case 1502:

			double patientDose = dataset.getOrganDose();
			if (patientDose > 0.0) {

				// The value is multiplied by 100 and shown with one decimal.
				result = FormatUtil.formatDouble(patientDose * 100, 1)
						+ " mGy";
			}

			break;

		case 1503:

			// Add CAD flag

			if (isShutterOn()) {

				result = Messages.getPrimaryLogger().getString("cadMarkers.imgRefByCAD");
			}

			break;

		case 1600:

			String seriesUid = dataset.getStageNameRaw();
			String studyUid = dataset.getViewNameRaw();
			if ((seriesUid != null && seriesUid.length() > 0)
					|| (studyUid != null && studyUid.length() > 0)) {

				// Shown when either UID is present. A null one appears as the text "null".
				result = seriesUid + ", " + studyUid;
			}

			break;
		}

		return result;
	}

	@Override
	protected void finalize() throws Throwable {

		// Only logs the finalized instance id. No resources are released here.
		System.err.println("Finalizing DICOM image [" + instanceId + "]...");
	}
}
