/*
 * Applies display lookups (window tables, VOI tables, presentation tables, colour palettes and
 * inversion) to each DicomImage in the images vector by inserting or updating JAI "lookup" and
 * "invert" operations in its rendering chain, and writes the current tables back into a
 * DicomPresentationState. To insert a new operation, a method builds it over the image's current
 * rendering, points that rendering's former sinks at the new operation, stores it in one of the
 * image's slots (getLutOp, getRawOverlayOp, getRotateOp or getFlipOp) and fires a change event.
 * When the slot is already filled, only the operation's table parameter is replaced. The write
 * methods read those same slots back, so they see only tables that the apply methods stored. The
 * last window table is cached in cachedLut together with its width and center, and callers clear
 * it before a rebuild.
 */
package app.viewer;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.util.Vector;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;

/**
 * Houses the functionality for changing the display lookup tables
 * (contrast)
 **/
public class LutController extends RenderedOpUtil{

	/**
	 * DicomImage elements, cast on every access. The apply, toggle, remove and reset loops skip
	 * null elements, but the write methods index a single element without a null check.
	 */
	private Vector images = new Vector();

	/**
	 * Passed to every renderImage call made here, so changing it changes which rendering later
	 * operations are built on and measured from.
	 */
	private boolean useOriginal = true;

	/**
	 * Last table built by buildLut, reused only when its length, window and level all match a new
	 * request; autoWindow and applyWindow set it to null before each build.
	 */
	private byte[] cachedLut = null;
	private int cachedWidth = 0;
	private int cachedCenter = 0;

	public LutController(DicomImage image){
		this.images.addElement(image);
	}//end constructor(DicomImage)

	/**
	 * The vector is held by reference, so elements the caller adds or removes later are seen by
	 * every method here.
	 */
	public LutController(Vector images){
		this.images = images;
	}//end constructor(Vector)

	/**
	 * Affects only later calls; operations already inserted stay on the rendering they were built
	 * over.
	 */
	public void setUseOriginal(boolean useOriginal){
		this.useOriginal = useOriginal;
	}//end method setUseOriginal(boolean)

	/**
	 * Writes one VOI item for the image at index: either the raw lookup table stored by
	 * applyLutArray, or a window center and width converted back to stored-pixel units when no
	 * such table exists. The dso argument is not read.
	 */
	public void writeVoiLut(int index, DicomPresentationState ps, ReferencedImage refImage, DicomObject dso){
		DicomImage image = (DicomImage)this.images.elementAt(index);

		RenderedOp vo = image.getRawOverlayOp();
		// The windowing lookup sits where a VOI LUT table does: only a table applied by
		// applyLutArray, which sets the entry count, is written as LUT data.
		if (vo != null && image.getLutEntryCount() > 0){
			ParameterBlock pb = vo.getParameterBlock();
			// Parameter 0 of the op is the table that applyLutArray passed through setParameter or
			// the parameter block.
			LookupTableJAI lut = (LookupTableJAI)pb.getParameters().elementAt(0);
			int lutBitDepth = image.getLutBitDepth();
			int lutEntryCount = image.getLutEntryCount();
			int lutFirstValue = image.getLutFirstValue();
			// Same offset applyLutArray used to place the data, so reading from here recovers the
			// entries in order; e.g. first value 100, scale 1, offset 1024 gives lutStart 1124,
			// and data[0] is table[1124]. lutStart plus the entry count must fit within the
			// table's length.
			int lutStart = (int)(lutFirstValue * image.getWindowScale() + image.getWindowOffset());

			int[] data = null;
			// Eight or fewer interpolation bits means applyLutArray built a 256-entry byte table;
			// otherwise a 65536-entry short table. The masks turn Java's signed bytes and shorts
			// into 0..255 and 0..65535.
			if (image.getInterpolationBits() <= 8){
				byte[] lutData = lut.getByteData(0);
				data = new int[lutEntryCount];
				for (int i = 0; i < data.length; i++){
					data[i] = lutData[i+lutStart]&0xFF;
				}//end for
			}//end if
			else{
				short[] lutData = lut.getShortData(0);
				data = new int[lutEntryCount];
				for (int i = 0; i < data.length; i++){
					data[i] = lutData[i+lutStart]&0xFFFF;
				}//end for
			}//end else

			VoiLut voiLut = new VoiLut(ps);
			// The item receives a clone of refImage rather than refImage itself.
			voiLut.mergeElement((ReferencedImage)refImage.clone());

			voiLut.setCount(lutEntryCount);
			voiLut.setFirstValue(lutFirstValue);
			voiLut.setBitsPerEntry(lutBitDepth);
			voiLut.setLutData(data);
			voiLut.setLutExplanation("VOI LUT");

			ps.addVoiLutItem(voiLut);
		}//end if
		else{
			VoiLut voiLut = new VoiLut(ps);

			int width = 0;
			int center = 0;

			// A zero window width makes this branch fall back to getDisplayWidth and
			// getDisplayHeight as the width and center.
			if (image.getWindowWidth() != 0){
				width = image.getWindowWidth();
				center = image.getWindowLevel();
			}//end if
			else{
				width = image.getDisplayWidth();
				center = image.getDisplayHeight();
			}//end else

			// Undoes the rescale applied on input: with scale 2 and offset 0, a center of 100 and
			// width of 80 are written as 50 and 40.
			double l = (center - image.getWindowOffset()) / image.getWindowScale();
			double d = width / image.getWindowScale();

			voiLut.mergeElement((ReferencedImage)refImage.clone());
			voiLut.setWindowCenter(l);
			voiLut.setWindowWidth(d);
			voiLut.setWindowExplanation("Constrast Settings");

			ps.addVoiLutItem(voiLut);
		}//end else
	}//end method writeVoiLut(int, DicomPresentationState, ReferencedImage, DicomObject)

	/**
	 * Writes the presentation table from the getRotateOp slot that applyLutValues fills, expanded
	 * back to the stored entry count and bit depth; with no such op it writes only an INVERSE or
	 * IDENTITY shape chosen by invert.
	 */
	public void writePresentationLut(int index, DicomPresentationState ps, boolean invert){
		DicomImage image = (DicomImage)this.images.elementAt(index);

		RenderedOp po = image.getRotateOp();
		if (po != null){
			ParameterBlock pb = po.getParameterBlock();
			LookupTableJAI lut = (LookupTableJAI)pb.getParameters().elementAt(0);
			int lutBitDepth = image.getPresentationBits();
			int lutEntryCount = image.getPresentationCount();

			int[] data = null;
			// When the op exists but has no table, nothing at all is written to ps.
			if (lut != null){
				double ratio = 1d;

				// A 256-entry table is stretched to presentationCount entries and shifted up; e.g.
				// count 4096 and 12 bits give scale 16, so data[32] is table[2] shifted left 4,
				// taking 0..255 to 0..4080.
				if (lut.getNumEntries() == 256){
					byte[] lutData = lut.getByteData(0);
					data = new int[lutEntryCount];
					double scale = ((double)data.length) / 256d;

					for (int i = 0; i < data.length; i++){
						data[i] = (lutData[(int)((double)i/scale)]&0xFF)<<(lutBitDepth-8);
					}//end for
				}//end if
				else{
					// Any other size is read as a 65536-entry short table and squeezed down; e.g.
					// count 4096 and 12 bits give scale 1/16, so data[1] is table[16] shifted
					// right 4.
					short[] lutData = lut.getShortData(0);
					data = new int[lutEntryCount];
					double scale = ((double)data.length) / 65536d;

					for (int i = 0; i < data.length; i++){
						data[i] = (lutData[(int)((double)i/scale)]&0xFFFF)>>(16-lutBitDepth);
					}//end for
				}//end else

				// An empty shape goes with explicit table data; the named shapes are written only
				// in the branch with no op.
				ps.setPresentationLutShape("");
				ps.setLutBitDepth(lutBitDepth);
				ps.setLutEntryCount(lutEntryCount);
				ps.setLutFirstValue(0);
				ps.setLutData(data);
			}//end if
		}//end if
		else{
			if (invert){
				ps.setPresentationLutShape("INVERSE");
			}//end if
			else{
				ps.setPresentationLutShape("IDENTITY");
			}//end else
		}//end else
	}//end method writePresentationLut(int, DicomPresentationState, boolean)

	/**
	 * Writes the three-band palette held by the getFlipOp slot, which applyPalette fills, as red,
	 * green and blue descriptors and data; with no op or no table, ps is left unchanged.
	 */
	public void writePaletteLut(int index, DicomPresentationState ps){
		DicomImage image = (DicomImage)this.images.elementAt(index);

		RenderedOp vo = image.getFlipOp();
		if (vo != null){
			ParameterBlock pb = vo.getParameterBlock();
			LookupTableJAI lut = (LookupTableJAI)pb.getParameters().elementAt(0);

			if (lut != null){
				// A 65536-entry table is recorded with count 0; any other size, such as 256, is
				// written as it is.
				int numEntries = lut.getNumEntries();
				if (numEntries == 65536){
					numEntries = 0;
				}//end if
				int firstMappedPixelValue = 0;
				// Eight bits per entry because the table is read back as byte bands.
				int bitsPerEntry = 8;

				int[] redPaletteDescriptor = new int[]{numEntries, firstMappedPixelValue, bitsPerEntry};
				// All three descriptors are the same array instance, so changing one changes the
				// others.
				int[] greenPaletteDescriptor = redPaletteDescriptor;
				int[] bluePaletteDescriptor = redPaletteDescriptor;

				// Band 0 is taken as red, 1 as green and 2 as blue, so the table must have at
				// least three bands, as the byte[3][n] palettes from createPalette do.
				byte[] r = lut.getByteData(0);
				byte[] g = lut.getByteData(1);
				byte[] b = lut.getByteData(2);

				// Sets a fixed SOP class UID on the state whenever a palette is written; the other
				// write methods here never set it.
				ps.setSopClassUid("1.2.840.10008.5.1.4.1.1.11.3");

				ps.setRedPaletteDescriptor(redPaletteDescriptor);
				ps.setGreenPaletteDescriptor(greenPaletteDescriptor);
				ps.setBluePaletteDescriptor(bluePaletteDescriptor);

				ps.setRedPaletteData(r);
				ps.setGreenPaletteData(g);
				ps.setBluePaletteData(b);
			}//end if
		}//end if
	}//end method writePaletteLut(int, DicomPresentationState)

	/**
	 * Flips inversion on each image: if the top of its rendering is an "invert" op it is unlinked
	 * and disposed, otherwise a new invert op is placed on top. Calling it twice returns the chain
	 * to its earlier top.
	 */
	public void toggleInvert(){
		try{
			for (int i = 0; i < this.images.size(); i++){
				DicomImage image = ((DicomImage)this.images.elementAt(i));
				if (image != null){
					RenderedImage ri = image.renderImage(this.useOriginal);
					if ((ri != null) && (ri instanceof RenderedOp)){
						RenderedOp ro = (RenderedOp)ri;
						// The op name is compared without regard to case.
						if (ro.getOperationName().equalsIgnoreCase("invert")){
							Vector sinks = ro.getSinks();
							if (sinks != null){
								// Removal order matters: downstream sinks are pointed at the
								// invert's source first, then the image top is set to that source,
								// the source forgets the invert as a sink, and only then is the op
								// disposed, so nothing still reads a disposed node.
								for (int t = 0; t < sinks.size(); t++){
									((RenderedOp)sinks.elementAt(t)).setSource(ro.getSourceObject(0), 0);
								}//end for
							}//end if
							image.setImage((RenderedImage)ro.getSourceObject(0));
							if (ro.getSourceObject(0) instanceof RenderedOp){
								((RenderedOp)ro.getSourceObject(0)).removeSink(ro);
							}//end if
							ro.dispose();
							ri = null;
						}//end if
						else{
							Vector sinks = null;
							// The sink list is taken before the invert is created, and each of
							// those sinks is pointed at it afterward, so nodes that read ri now
							// read the inverted image.
							if (ri instanceof PlanarImage){
								sinks = ((PlanarImage)ri).getSinks();
							}//end if

							ParameterBlock pb = new ParameterBlock();

							pb.addSource(ri);

							// Rendering hints are built from the source's width and height.
							ro = JAI.create("invert", pb, Messages.getTransferHandler().createRenderingHints(((RenderedImage)pb.getSource(0)).getWidth(), ((RenderedImage)pb.getSource(0)).getHeight()));

							image.setImage((RenderedImage)ro);

							if (sinks != null){
								for (int t = 0; t < sinks.size(); t++){
									((RenderedOp)sinks.elementAt(t)).setSource(ro, 0);
								}//end for
							}//end if
						}//end else
					}//end if

					// Fired for every non-null image, including one whose rendering is not a
					// RenderedOp and was left unchanged.
					image.fireSeriesChanged();
				}//end if
			}//end for
		}catch(Exception e){
			// Any exception ends the loop, so images after the failing one are not toggled.
			e.printStackTrace();
		}//end catch
	}//end method

	/**
	 * Sets the window to the full pixel range of each image, then rebuilds its window table.
	 * Returns {window, level} from the last non-null image, or {0, 0} when there is none.
	 */
	public double[] autoWindow(){
		double[] out = new double[2];

		for (int i = 0; i < this.images.size(); i++){
			DicomImage image = ((DicomImage)this.images.elementAt(i));
			if (image != null){
				RenderedImage ri = image.renderImage(this.useOriginal);
				DicomObject dso = image.getDataset();

				// These bounds only seed the search: min starts at GL_MAX and max at GL_MIN, so a
				// band's extrema replace them only when lower or higher.
				double GL_MIN = 0;
				double GL_MAX = 255;

				if (image.getInterpolationBits() <= 8){
					GL_MIN = 0;
					GL_MAX = 255;
				}//end if
				else{
					GL_MIN = 0;
					GL_MAX = 65535;
				}//end else

				Object maxImage = ri;

				RenderedOp vOp = image.getLutOp();

				//measure the image before the current window lookup
				if (vOp != null){
					maxImage = vOp.getSourceObject(0);
				}//end if

				// Falls back to the rendering when the window op has no source.
				if (maxImage == null){
					maxImage = ri;
				}//end if

				// JAI "extrema" takes a region of interest (null means the whole image) and x and
				// y sampling periods; periods of 1 visit every pixel.
				ParameterBlock pb = new ParameterBlock();
				pb.addSource(maxImage);
				pb.add(null);
				pb.add(1);
				pb.add(1);

				double[][] extrema = ((double[][])JAI.create("extrema", pb).getProperty("extrema"));
				int bands = 1;

				// Non-monochrome data is read as three bands, so its extrema arrays must have at
				// least three entries.
				if (!dso.getPhotometricInterpretation().startsWith("MONOCHROME")){
					bands = 3;
				}//end if

				double min = GL_MAX;
				double max = GL_MIN;

				double window = 0;
				double level = 0;

				for (int t = 0; t < bands; t++){
					if (extrema[0][t] < min){
						min = extrema[0][t];
					}//end if

					if (extrema[1][t] > max){
						max = extrema[1][t];
					}//end if
				}//end for

				// E.g. min 10 and max 255 give window 245 and level 132.5, which becomes 133 after
				// the +0.5 rounding below.
				double C_Mid = (max + min) / 2.0;
				double C_Delta = (max - min);

				window = (C_Delta);
				level = (C_Mid);
				out[0] = window;
				out[1] = level;

				// Clearing the cache forces a rebuild even if the same window and level were built
				// before for another image.
				this.cachedLut = null;
				buildLut(image, (int)(out[0] + 0.5), (int)(out[1] + 0.5), false);
			}//end if
		}//end for

		return out;
	}//end method

	/**
	 * Applies one window and level to every image by building its table through applyWindowTo.
	 */
	public void applyWindow(int window, int level){
		this.cachedLut = null;

		for (int i = 0; i < this.images.size(); i++){
			// Clearing before each image stops one image's cached table being reused for the next,
			// since buildLut also reads each image's own inversion flag and table size, and
			// neither is part of the cache key.
			this.cachedLut = null;
			applyWindowTo((DicomImage)this.images.elementAt(i), window, level);
		}//end for
	}//end method applyWindow(int, int)

	/**
	 * Removes stacked invert operations from each image, one per pass, until findOperation finds
	 * none or finds one whose source is not a RenderedOp; that last kind is left in place.
	 */
	public void removeInverts(){
		for (int i = 0; i < this.images.size(); i++){
			DicomImage image = ((DicomImage)this.images.elementAt(i));
			if (image != null){
				RenderedImage ri = image.renderImage(this.useOriginal);
				RenderedOp ro = null;
				boolean custom = false;

				while((ro = (RenderedOp)findOperation(ri, "invert", null)) != null){
					// Set on the first match even if the loop then breaks, so the event fires
					// whenever any invert was found.
					custom = true;

					if (ro.getSourceObject(0) instanceof RenderedOp){
						ri = (RenderedImage)bypassOperation(ri, "invert", null);
						image.setImage(ri);
					}//end if
					else{
						break;
					}//end else
				}//end while

				if (custom){
					image.fireSeriesChanged();
				}//end if
			}//end if
		}//end for

	}//end method

	/**
	 * Removes the palette op from each image that has one: the slot is cleared first, then the
	 * chain is rebuilt around the op with bypassNode, and a selection event is fired.
	 */
	public void resetLut(){
		for (int i = 0; i < this.images.size(); i++){
			DicomImage image = ((DicomImage)this.images.elementAt(i));
			if ((image != null) && (image.getFlipOp() != null)){
				RenderedOp operation = image.getFlipOp();
				image.setFlipOp((RenderedOp)null);
				image.setImage((RenderedImage)bypassNode(image.renderImage(this.useOriginal), operation));
				image.fireSelectionChanged();
			}//end if
		}//end for
	}//end method

	/**
	 * Chooses between the linear and the sigmoid curve: sigmoid is used only when no raw overlay
	 * op exists and the frame's rescale type, trimmed and compared without case, is SIGMOID.
	 */
	private void applyWindowTo(DicomImage image, int window, int level){
		if (image != null){
			DicomObject dso = image.getDataset();

			if (image.getRawOverlayOp() != null){
				buildLut(image, window, level, false);
			}//end if
			else{
				buildLut(image, window, level, dso.getRescaleType(image.getIndex()).trim().equalsIgnoreCase("SIGMOID"));
			}//end else
		}//end if
	}//end method

	/**
	 * Builds a 256- or 65536-entry byte table mapping pixel values to 0..255 for the given window
	 * and level, optionally sigmoid and inverted, and either pushes it into the existing window op
	 * or inserts a new lookup op on top of the rendering.
	 */
	private void buildLut(DicomImage image, int window, int level, boolean revert){
		if (image != null){
			RenderedImage ri = image.renderImage(this.useOriginal);
			byte[] lut = null;

			int lutSize = 256;
			if (image.getInterpolationBits() <= 8){
				lutSize = 256;
			}//end if
			else{
				lutSize = 65536;
			}//end else

			RenderedOp vOp = image.getLutOp();
			LookupTableJAI lookup = null;

			if (vOp != null){
				lookup = (LookupTableJAI)vOp.getObjectParameter(0);
				if (lookup != null){
					lookup.getByteData(0);
				}//end if

				//a fresh table is always built for the existing operation
				if ((lut == null) || (lut.length != lutSize)){
					lut = new byte[lutSize];
					lookup = new LookupTableJAI(lut, 0);
				}//end if
			}//end if
			else{
				lut = new byte[lutSize];
			}//end else

			// Cache hit: the stored table is copied entry by entry into this call's array.
			if ((this.cachedLut != null)&&(this.cachedLut.length == lutSize)&&(this.cachedWidth == window)&&(this.cachedCenter == level)){
				for (int i = 0; i < lutSize; i++){
					lut[i] = this.cachedLut[i];
				}//end for
			}//end if
			else{
				// Values at or below low become 0, those above high become 255, and the rest rise
				// linearly; e.g. window 100 and level 50 give low 0 and high 99, so entry 50 is
				// 129 and entry 99 is 255. A window of 1 makes low equal high, so the middle case
				// is never reached and the table is a threshold at level.
				double low = (level - 0.5) - (window-1d)/2d;
				double high = (level - 0.5) + (window-1d)/2d;

				int GL_MIN = 0;

				double l = (double)level;
				double d = (double)window;
				double X_Min = l-0.5d;
				double X_Max = d - 1d;
				double X = 255d;

				boolean inverted = image.isInverted();

				// Logistic curve centred on level, so entry level maps to 127; a wider window
				// gives a gentler slope.
				if (revert){
					for (int i=0; i<lutSize; i++){
						X = (double)i;
						lut[i] = (byte)((int)(255d / (1d + java.lang.Math.exp(-4d * ((X - l)/d))))&0xFF);
					}//end for
				}//end if
				else{
					for (int i = 0; i < lutSize; i++){
						if (i<=low){
							lut[i] = (byte)GL_MIN;
						}//end if
						else if (i>high){
							lut[i] = (byte)255;
						}//end else if
						else{
							X = i;
							double GL = ((double)(X-(X_Min))/(X_Max) + 0.5);
							lut[i] = (byte)((int)(GL * 255d + 0.5)&0xFF);
						}//end else
					}//end for
				}//end else

				// Inversion is applied after either curve, and the cached table includes it.
				if (inverted){
					for (int i = 0; i < lutSize; i++){
						lut[i] = (byte)(255 - (lut[i]&0xFF)&0xFF);
					}//end for
				}//end if

				this.cachedLut = lut;
				this.cachedWidth = window;
				this.cachedCenter = level;
			}//end else

			// Existing window op: its table parameter is replaced and a new rendering is requested
			// so the display picks up the change.
			if (vOp != null){
				if (lookup != null){
					vOp.setParameter(lookup, 0);
				}//end if

				vOp.getNewRendering();

				image.setDisplaySize(window, level);
			}//end if
			else if ((ri != null)&&(ri instanceof RenderedImage)){
				Vector sinks = null;
				if (ri instanceof PlanarImage){
					sinks = ((PlanarImage)ri).getSinks();
				}//end if

				lookup = new LookupTableJAI(lut, 0);

				ParameterBlock pb = new ParameterBlock();

				pb.addSource(ri);
				pb.add(lookup);

				RenderingHints hints = Messages.getTransferHandler().createRenderingHints(((RenderedImage)pb.getSource(0)).getWidth(), ((RenderedImage)pb.getSource(0)).getHeight());

				// The source's colour and sample models are forced onto the output, so the op
				// keeps ri's layout rather than one derived from the byte table.
				ImageLayout layout = (ImageLayout)hints.get(JAI.KEY_IMAGE_LAYOUT);
				if (layout == null){
					layout = new ImageLayout();
				}//end if

				layout.setColorModel(ri.getColorModel());
				layout.setSampleModel(ri.getSampleModel());

				hints.put(JAI.KEY_IMAGE_LAYOUT, layout);

				RenderedOp operator = JAI.create("lookup", pb, hints);

				if (sinks != null){
					for (int t = 0; t < sinks.size(); t++){
						((RenderedOp)sinks.elementAt(t)).setSource(operator, 0);
					}//end for
				}//end if

				image.setDisplaySize(window, level);

				// a VOI operation below keeps its place; the window only takes it when there is none
				if (image.getRawOverlayOp() == null)
					image.setRawOverlayOp(operator);
				// From now on getLutOp returns this op, so the next buildLut takes the
				// update-in-place branch and autoWindow measures this op's source.
				image.setLutOp(operator);
				image.setImage((RenderedImage)operator);
			}//end else if
		}//end if
	}//end method

	/**
	 * Places p_lutData into a full-size table indexed by rescaled pixel value and applies it as
	 * the VOI lookup of each image, either by replacing the table in the raw overlay op or by
	 * inserting a new lookup op. A null array returns at once.
	 */
	public void applyLutArray(int[] p_lutData, int firstValue, int bitDepth, DicomObject dso){
		short[] lutData16 = null;
		byte[] lutData8 = null;

		if (p_lutData == null){
			return;
		}//end if

		for (int i = 0; i < this.images.size(); i++){
			DicomImage image = ((DicomImage)this.images.elementAt(i));
			int newStart = firstValue;

			if (image == null){
				continue;
			}//end if

			//if the lut defaults then use the windowcenter as correction
			if (ImplementationIdentity.getInstance().isSkipPixelData()){
				if (firstValue == 0){
					// E.g. 12 bits stored and a 4096-entry table with first value 0 start the
					// table at this frame's window center instead of 0.
					if (p_lutData.length == java.lang.Math.pow(2, dso.getBitsStored())){
						newStart = (int)dso.getWindowCenter(image.getIndex());
					}//end if
				}//end if
			}//end if

			int lutStart = (int)(newStart * image.getWindowScale() + image.getWindowOffset());

			if (image != null){
				if (image.getInterpolationBits() <= 8){
					lutData8 = new byte[256];

					// Entries below lutStart repeat the first table value and those past its end
					// repeat the last; e.g. lutStart 100 and 50 values give p[0] for 0..99,
					// p[t-100] for 100..149 and p[49] from 150 on.
					for (int t = 0; t < lutData8.length; t++){
						int pos = t-lutStart;
						int v;

						if (pos < 0){
							v =  p_lutData[0];
						}//end if
						else if (pos >= p_lutData.length){
							v = p_lutData[p_lutData.length-1];
						}//end else if
						else{
							v =  p_lutData[pos];
						}//end else

						// The cast keeps only the low 8 bits, so values must already lie in 0..255
						// to be stored as given; 300 would become 44.
						lutData8[t] = (byte)v;
					}//end for
				}//end if
				else{
					lutData16 = new short[65536];

					for (int t = 0; t < lutData16.length; t++){
						int pos = t-lutStart;
						int v;

						if (pos < 0){
							v =  p_lutData[0];
						}//end if
						else if (pos >= p_lutData.length){
							v = p_lutData[p_lutData.length-1];
						}//end else if
						else{
							v =  p_lutData[pos];
						}//end else

						// The cast keeps the low 16 bits; with the unsigned flag below these are
						// read as 0..65535.
						lutData16[t] = (short)v;
					}//end for
				}//end else

				RenderedOp vOp = image.getRawOverlayOp();

				if (vOp != null){
					LookupTableJAI lookup = null;

					if (lutData8 != null){
						lookup = new LookupTableJAI(lutData8);
					}//end if
					else if (lutData16 != null){
						// The true flag marks the short data as unsigned.
						lookup = new LookupTableJAI(lutData16, true);
					}//end else if
					else{
						lookup = new LookupTableJAI(p_lutData);
					}//end else

					vOp.setParameter(lookup, 0);

					// These three values are what writeVoiLut reads back; a count above zero is
					// its test for a stored table.
					image.setLutFirstValue(newStart);
					image.setLutBitDepth(bitDepth);
					image.setLutEntryCount(p_lutData.length);
				}//end if
				else{
					LookupTableJAI lookup = null;

					RenderedImage ri = null;
					Vector sinks = null;

					boolean found = false;

					// When a window op exists, the new op is put beneath it: it reads the window
					// op's former source and the window op is its only sink to repoint, so the
					// window is still applied last.
					if (image.getLutOp() != null){
						found = true;
						ri = (RenderedImage)image.getLutOp().getSourceObject(0);

						sinks = new Vector();
						sinks.add(image.getLutOp());
					}//end if
					else{
						ri = image.renderImage(this.useOriginal);

						if (ri instanceof PlanarImage){
							sinks = ((PlanarImage)ri).getSinks();
						}//end if
					}//end else

					if (ri != null){
						lookup = null;

						if (lutData8 != null){
							lookup = new LookupTableJAI(lutData8);
						}//end if
						else if (lutData16 != null){
							lookup = new LookupTableJAI(lutData16, true);
						}//end else if
						else{
							lookup = new LookupTableJAI(p_lutData);
						}//end else

						ParameterBlock pb = new ParameterBlock();

						pb.addSource(ri);
						pb.add(lookup);

						RenderedOp operator = JAI.create("lookup", pb, Messages.getTransferHandler().createRenderingHints(((RenderedImage)pb.getSource(0)).getWidth(), ((RenderedImage)pb.getSource(0)).getHeight()));

						image.setLutFirstValue(newStart);
						image.setLutBitDepth(bitDepth);
						image.setLutEntryCount(p_lutData.length);

						image.setRawOverlayOp(operator);

						// The image top changes only when no window op sits above the new op.
						if (!found){
							image.setImage((RenderedImage)operator);
						}//end if

						if (sinks != null){
							for (int t = 0; t < sinks.size(); t++){
								((RenderedOp)sinks.elementAt(t)).setSource(operator, 0);
							}//end for
						}//end if
					}//end if
				}//end else
				// Fired for every non-null image, even when ri was null and no op was inserted.
				image.fireImageChanged();
			}//end if
		}//end for

	}//end method

	/**
	 * Reduces lutData to 256 byte entries and applies it as each image's presentation lookup
	 * through the getRotateOp slot, recording bits and length so writePresentationLut can expand
	 * it back.
	 */
	public void applyLutValues(int[] lutData, int bits){
		short[] lutData16 = null;
		byte[] lutData8 = null;

		for (int i = 0; i < this.images.size(); i++){
			DicomImage image = ((DicomImage)this.images.elementAt(i));

			if (image != null){
				RenderedImage ri = image.renderImage(this.useOriginal);

				double gamma = 1d;

				lutData8 = new byte[256];

				// Entry t takes lutData at ratio times t, truncated, shifted down to 8 bits; e.g.
				// 4096 entries at 12 bits give ratio 16, so entry 10 is lutData[160] shifted right
				// 4. An empty array fails on index 0.
				double ratio = (double)lutData.length / (double)256d;

				for (int t = 0; t < lutData8.length; t++){
					int one = lutData[(int)(ratio * t)];

					lutData8[t] = (byte)(one>>(bits-8));
				}//end for

				RenderedOp po = image.getRotateOp();

				if (po != null){
					LookupTableJAI lookup = null;

					if (lutData8 != null){
						lookup = new LookupTableJAI(lutData8);
					}//end if
					else if (lutData16 != null){
						lookup = new LookupTableJAI(lutData16, true);
					}//end else if
					else{
						lookup = new LookupTableJAI(lutData);
					}//end else

					// Existing presentation op: only its table changes, leaving the chain as it
					// is.
					po.setParameter(lookup, 0);

					image.setPresentationBits(bits);
					image.setPresentationCount(lutData.length);
				}//end if
				else{
					// A new op is inserted only when the rendering is a RenderedOp; otherwise this
					// image gets no presentation table, yet the event below still fires.
					if ((ri != null)&&(ri instanceof RenderedOp)){
						LookupTableJAI lookup = null;

						if (lutData8 != null){
							lookup = new LookupTableJAI(lutData8);
						}//end if
						else if (lutData16 != null){
							lookup = new LookupTableJAI(lutData16, true);
						}//end else if
						else{
							lookup = new LookupTableJAI(lutData);
						}//end else

						Vector sinks = null;

						if (ri instanceof PlanarImage){
							sinks = ((PlanarImage)ri).getSinks();
						}//end if

						ParameterBlock pb = new ParameterBlock();

						pb.addSource(ri);
						pb.add(lookup);

						RenderedOp operator = JAI.create("lookup", pb, Messages.getTransferHandler().createRenderingHints(((RenderedImage)pb.getSource(0)).getWidth(), ((RenderedImage)pb.getSource(0)).getHeight()));

						image.setPresentationBits(bits);
						image.setPresentationCount(lutData.length);

						// Stored in the slot before the image top changes, so later calls and
						// writePresentationLut find this op.
						image.setRotateOp(operator);
						image.setImage((RenderedImage)operator);


						if (sinks != null){
							for (int t = 0; t < sinks.size(); t++){
								((RenderedOp)sinks.elementAt(t)).setSource(operator, 0);
							}//end for
						}//end if
					}//end if
				}//end else

				image.fireOverlayChanged();
			}//end if
		}//end for

	}//end method

	/**
	 * Applies a palette of byte rows (one per output band) as each image's colour lookup through
	 * the getFlipOp slot and labels it with paletteName; a null palette returns at once.
	 */
	public void applyPalette(byte[][] palette, String paletteName){

		if (palette == null){
			return;
		}//end if

		for (int i = 0; i < this.images.size(); i++){
			DicomImage image = ((DicomImage)this.images.elementAt(i));

			if (image != null){
				RenderedImage ri = image.renderImage(this.useOriginal);
				RenderedOp operator = image.getFlipOp();

				if (operator != null){
					// A byte[][] table gives one output band per row, so a three-row palette turns
					// a one-band image into three bands.
					LookupTableJAI lookup = new LookupTableJAI(palette);
					operator.setParameter(lookup, 0);

					image.setVoiLutLabel(paletteName);
				}//end if
				else{
					// A new palette op is inserted only over a RenderedOp rendering; any other
					// rendering is left uncoloured, though the label is not set and the event
					// still fires.
					if ((ri != null)&&(ri instanceof RenderedOp)){
						Vector sinks = null;

						if (ri instanceof PlanarImage){
							sinks = ((PlanarImage)ri).getSinks();
						}//end if

						LookupTableJAI lookup = new LookupTableJAI(palette);

						ParameterBlock pb = new ParameterBlock();
						pb.addSource(ri);
						pb.add(lookup);

						operator = JAI.create("lookup", pb, Messages.getTransferHandler().createRenderingHints(((RenderedImage)pb.getSource(0)).getWidth(), ((RenderedImage)pb.getSource(0)).getHeight()));

						image.setVoiLutLabel(paletteName);

						image.setFlipOp(operator);
						image.setImage((RenderedImage)operator);

						if (sinks != null){
							for (int t = 0; t < sinks.size(); t++){
								((RenderedOp)sinks.elementAt(t)).setSource(operator, 0);
							}//end for
						}//end if
					}//end if
				}//end else

				image.fireSelectionChanged();
			}//end if
		}//end for

	}//end method


	/**
	 * Returns an 8-bit palette for monochrome images only; a null image, a non-MONOCHROME
	 * photometric interpretation or an unknown name gives null.
	 */
	public static byte[][] paletteFor(String paletteName, DicomImage image){
		byte[][] palette;

		int colorSpace = 8;

		if (image == null){
			return null;
		}//end if

		DicomObject dso = image.getDataset();

		if (!dso.getPhotometricInterpretation().startsWith("MONOCHROME")){
			return null;
		}//end if

		palette = createPalette(paletteName, colorSpace);

		return palette;
	}//end method

	/**
	 * Builds a byte[3][n] palette whose rows are red, green and blue, with n 256 for colorSpace 8
	 * and 65536 for 16. Names are matched without case; an unknown name, a colorSpace other than 8
	 * or 16, or Rainbow at 16 returns null.
	 */
	public static byte[][] createPalette(String paletteName, int colorSpace){
		byte[][] palette = null;

	////THERMAL
		if (paletteName.equalsIgnoreCase("Thermal")){
			// Three 85-step ramps: red rises over 0..84, green over 85..169 with red held at 255,
			// blue over 170..254, and 255 is white. The casts truncate, so entry 84 is 252 red,
			// not 255.
			if (colorSpace == 8){
				palette = new byte[3][256];

				for (int i = 0; i < 256; i++){
					if (i<=84){
						palette[0][i] = (byte)((double)i/85d * 255d);
						palette[1][i] = 0;
						palette[2][i] = 0;
					}//end if
					else if ((i>=85)&&(i<=169)){
						palette[0][i] = (byte)255;
						palette[1][i] = (byte)((double)(i-85)/85d * 255d);
						palette[2][i] = 0;
					}//end else if
					else if ((i>=170)&&(i<=254)){
						palette[0][i] = (byte)255;
						palette[1][i] = (byte)255;
						palette[2][i] = (byte)((double)(i-170)/85d * 255d);
					}//end else if
					else if (i==255){
						palette[0][i] = (byte)255;
						palette[1][i] = (byte)255;
						palette[2][i] = (byte)255;
					}//end else if
				}//end for
			}//end if
			else if (colorSpace == 16){
				// Same ramps with 21760 entries per segment, 85 times 256.
				palette = new byte[3][65536];

				for (int i = 0; i < 65536; i++){
					if (i<=21759){
						palette[0][i] = (byte)((double)i/21760d * 255d);
						palette[1][i] = 0;
						palette[2][i] = 0;
					}//end if
					else if ((i>=21760)&&(i<=43519)){
						palette[0][i] = (byte)255;
						palette[1][i] = (byte)((double)(i-21760)/21760d * 255d);
						palette[2][i] = 0;
					}//end else if
					else if ((i>=43520)&&(i<=65534)){
						palette[0][i] = (byte)255;
						palette[1][i] = (byte)255;
						palette[2][i] = (byte)((double)(i-43520)/21760d * 255d);
					}//end else if
					else if (i==65535){
						palette[0][i] = (byte)255;
						palette[1][i] = (byte)255;
						palette[2][i] = (byte)255;
					}//end else if
				}//end for
			}//end else if
		}//end if
	////END THERMAL
	////SPECTRAL
		else if (paletteName.equalsIgnoreCase("Spectral")){
			// Five 51-step segments running magenta, blue, cyan, green, yellow, red: e.g. entry 0
			// is 255/0/255, 51 is 0/0/255, 102 is 0/255/255, 153 is 0/255/0, 204 is 255/255/0 and
			// 255 is 255/0/0.
			if (colorSpace == 8){
				palette = new byte[3][256];
				for (int i = 0; i < 256; i++){
					if (i<=51){
						palette[0][i] = (byte)((51-(double)i)/51d * 255d);
						palette[1][i] = 0;
						palette[2][i] = (byte)255;
					}//end if
					else if ((i>=52)&&(i<=102)){
						palette[0][i] = 0;
						palette[1][i] = (byte)((i-51d)/51d * 255d);
						palette[2][i] = (byte)255;
					}//end else if
					else if ((i>=103)&&(i<=153)){
						palette[0][i] = 0;
						palette[1][i] = (byte)255;
						palette[2][i] = (byte)((153d-(double)i)/51d * 255d);
					}//end else if
					else if ((i>=154)&&(i<=204)){
						palette[0][i] = (byte)(((double)i-153d)/51d * 255d);
						palette[1][i] = (byte)255;
						palette[2][i] = (byte)0;
					}//end else if
					else if ((i>=205)&&(i<=255)){
						palette[0][i] = (byte)255;
						palette[1][i] = (byte)((255d-(double)i)/51d * 255d);
						palette[2][i] = (byte)0;
					}//end else if
				}//end for
			}//end if
			else if (colorSpace == 16){
				palette = new byte[3][65536];

				for (int i = 0; i < 65536; i++){
					// Same segments at 13107 entries each, one fifth of 65535.
					if (i<=13107){
						palette[0][i] = (byte)((13107-(double)i)/13107d * 255d);
						palette[1][i] = 0;
						palette[2][i] = (byte)255;
					}//end if
					else if ((i>=13108)&&(i<=26214)){
						palette[0][i] = 0;
						palette[1][i] = (byte)((i-13107d)/13107d * 255d);
						palette[2][i] = (byte)255;
					}//end else if
					else if ((i>=26215)&&(i<=39321)){
						palette[0][i] = 0;
						palette[1][i] = (byte)255;
						palette[2][i] = (byte)((39321d-(double)i)/13107d * 255d);
					}//end else if
					else if ((i>=39322)&&(i<=52428)){
						palette[0][i] = (byte)(((double)i-39321d)/13107d * 255d);
						palette[1][i] = (byte)255;
						palette[2][i] = (byte)0;
					}//end else if
					else if ((i>=52429)&&(i<=65535)){
						palette[0][i] = (byte)255;
						palette[1][i] = (byte)((65535d-(double)i)/13107d * 255d);
						palette[2][i] = (byte)0;
					}//end else if
				}//end for
			}//end else if
		}//end if
	////END SPECTRAL
	////RAINBOW
		else if (paletteName.equalsIgnoreCase("Rainbow")){
			if (colorSpace == 8){
				palette = new byte[3][256];
				for (int i = 0; i < 256; i++){
					// Red rises to 68 over 0..31 and falls back to 0 by 63 while blue climbs to
					// 255 at 63; then green rises to 203 with blue at 254 through 108, red and
					// green rise to 255 over 109..137 with blue 0, and green falls to 0 at 255.
					if (i<=31){
						palette[0][i] = (byte)((double)i/31d * 68d);
						palette[1][i] = 0;
						palette[2][i] = (byte)((double)i/63d * 255d);
					}//end if
					else if ((i>31)&&(i<=63)){
						palette[0][i] = (byte)((double)(68d-(((double)i-31d)/32d)*68d));
						palette[1][i] = 0;
						palette[2][i] = (byte)((double)i/63d * 255d);
					}//end else if
					else if ((i>63)&&(i<=108)){
						palette[0][i] = 0;
						palette[1][i] = (byte)((double)(i-63d)/45d * 203d);
						palette[2][i] = (byte)(255d - (double)(i-63d)/45d);
					}//end else if
					else if ((i>108)&&(i<=137)){
						palette[0][i] = (byte)(((double)(i - 108)/29d) * 255d);
						palette[1][i] = (byte)(203d + (double)(i - 108)/29d * 52d);
						palette[2][i] = 0;
					}//end else if
					else if (i>137){
						palette[0][i] = (byte)255;
						palette[1][i] = (byte)(255d - (double)(i - 137)/118d * 255d);
						palette[2][i] = 0;
					}//end else if
				}//end for
			}//end if
		}//end if
	////END RAINBOW
	////BLACKBODY
		else if (paletteName.equalsIgnoreCase("BlackBody")){
			if (colorSpace == 8){
				palette = new byte[3][256];

				// Control points are written every 5 entries, 52 in all, so the last lands on 255;
				// the loop below fills the four entries between each pair.
				int index = 0;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)56;
				palette[2][index] = 0;
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)83;
				palette[2][index] = 0;
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)101;
				palette[2][index] = 0;
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)115;
				palette[2][index] = 0;
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)126;
				palette[2][index] = 0;
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)137;
				palette[2][index] = 18;
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)147;
				palette[2][index] = 44;
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)157;
				palette[2][index] = 63;
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)165;
				palette[2][index] = 79;
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)173;
				palette[2][index] = 94;
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)180;
				palette[2][index] = 107;
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)187;
				palette[2][index] = 120;
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)193;
				palette[2][index] = (byte)(256-124);
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)199;
				palette[2][index] = (byte)(256-113);
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)204;
				palette[2][index] = (byte)(256-103);
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)209;
				palette[2][index] = (byte)(256-93);
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)213;
				palette[2][index] = (byte)(256-83);
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)217;
				palette[2][index] = (byte)(256-74);
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)221;
				palette[2][index] = (byte)(256-66);
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)225;
				palette[2][index] = (byte)(256-58);
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)228;
				palette[2][index] = (byte)(256-50);
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)232;
				palette[2][index] = (byte)(256-43);
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)235;
				palette[2][index] = (byte)(256-36);
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)238;
				palette[2][index] = (byte)(256-29);
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)240;
				palette[2][index] = (byte)(256-23);
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)243;
				palette[2][index] = (byte)(256-17);
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)245;
				palette[2][index] = (byte)(256-11);
				index += 5;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)248;
				palette[2][index] = (byte)(256-5);
				index += 5;

				palette[0][index] = (byte)(256-2);
				palette[1][index] = (byte)249;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-7);
				palette[1][index] = (byte)246;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-11);
				palette[1][index] = (byte)243;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-16);
				palette[1][index] = (byte)241;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-19);
				palette[1][index] = (byte)239;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-23);
				palette[1][index] = (byte)237;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-26);
				palette[1][index] = (byte)235;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-29);
				palette[1][index] = (byte)233;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-32);
				palette[1][index] = (byte)231;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-35);
				palette[1][index] = (byte)230;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-38);
				palette[1][index] = (byte)228;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-40);
				palette[1][index] = (byte)227;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-42);
				palette[1][index] = (byte)225;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-45);
				palette[1][index] = (byte)224;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-47);
				palette[1][index] = (byte)223;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-49);
				palette[1][index] = (byte)221;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-50);
				palette[1][index] = (byte)220;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-52);
				palette[1][index] = (byte)219;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-54);
				palette[1][index] = (byte)218;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-55);
				palette[1][index] = (byte)217;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-57);
				palette[1][index] = (byte)216;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-58);
				palette[1][index] = (byte)216;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-60);
				palette[1][index] = (byte)215;
				palette[2][index] = (byte)255;
				index += 5;

				palette[0][index] = (byte)(256-61);
				palette[1][index] = (byte)214;
				palette[2][index] = (byte)255;

				//interpolate between the control points
				for (int t = 0; t < 256; t++){
					// Entries between points mix the lower and upper point by distance, truncated;
					// e.g. t 7 takes 0.6 of entry 5 and 0.4 of entry 10. Points are never
					// overwritten, because multiples of 5 are skipped, and the highest upper point
					// needed is 255.
					if (t%5 != 0){
						double r1 = ((5d - (double)(t%5))/5d);
						double r2 = ((double)(t%5)/5d);

						palette[0][t] = (byte)(((int)(palette[0][t-(t%5)]&0xFF))*r1+((int)(palette[0][t+(5-(t%5))]&0xFF))*r2);
						palette[1][t] = (byte)(((int)(palette[1][t-(t%5)]&0xFF))*r1+((int)(palette[1][t+(5-(t%5))]&0xFF))*r2);
						palette[2][t] = (byte)(((int)(palette[2][t-(t%5)]&0xFF))*r1+((int)(palette[2][t+(5-(t%5))]&0xFF))*r2);
					}//end if
				}//end for
			}//end if
			else if (colorSpace == 16){
				palette = new byte[3][65536];

				// Same 52 control points spaced 1285 apart; 51 steps of 1285 reach exactly 65535.
				int index = 0;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)56;
				palette[2][index] = 0;
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)83;
				palette[2][index] = 0;
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)101;
				palette[2][index] = 0;
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)115;
				palette[2][index] = 0;
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)126;
				palette[2][index] = 0;
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)137;
				palette[2][index] = 18;
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)147;
				palette[2][index] = 44;
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)157;
				palette[2][index] = 63;
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)165;
				palette[2][index] = 79;
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)173;
				palette[2][index] = 94;
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)180;
				palette[2][index] = 107;
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)187;
				palette[2][index] = 120;
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)193;
				palette[2][index] = (byte)(256-124);
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)199;
				palette[2][index] = (byte)(256-113);
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)204;
				palette[2][index] = (byte)(256-103);
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)209;
				palette[2][index] = (byte)(256-93);
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)213;
				palette[2][index] = (byte)(256-83);
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)217;
				palette[2][index] = (byte)(256-74);
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)221;
				palette[2][index] = (byte)(256-66);
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)225;
				palette[2][index] = (byte)(256-58);
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)228;
				palette[2][index] = (byte)(256-50);
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)232;
				palette[2][index] = (byte)(256-43);
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)235;
				palette[2][index] = (byte)(256-36);
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)238;
				palette[2][index] = (byte)(256-29);
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)240;
				palette[2][index] = (byte)(256-23);
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)243;
				palette[2][index] = (byte)(256-17);
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)245;
				palette[2][index] = (byte)(256-11);
				index += 1285;

				palette[0][index] = (byte)255;
				palette[1][index] = (byte)248;
				palette[2][index] = (byte)(256-5);
				index += 1285;

				palette[0][index] = (byte)(256-2);
				palette[1][index] = (byte)249;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-7);
				palette[1][index] = (byte)246;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-11);
				palette[1][index] = (byte)243;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-16);
				palette[1][index] = (byte)241;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-19);
				palette[1][index] = (byte)239;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-23);
				palette[1][index] = (byte)237;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-26);
				palette[1][index] = (byte)235;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-29);
				palette[1][index] = (byte)233;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-32);
				palette[1][index] = (byte)231;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-35);
				palette[1][index] = (byte)230;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-38);
				palette[1][index] = (byte)228;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-40);
				palette[1][index] = (byte)227;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-42);
				palette[1][index] = (byte)225;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-45);
				palette[1][index] = (byte)224;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-47);
				palette[1][index] = (byte)223;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-49);
				palette[1][index] = (byte)221;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-50);
				palette[1][index] = (byte)220;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-52);
				palette[1][index] = (byte)219;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-54);
				palette[1][index] = (byte)218;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-55);
				palette[1][index] = (byte)217;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-57);
				palette[1][index] = (byte)216;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-58);
				palette[1][index] = (byte)216;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-60);
				palette[1][index] = (byte)215;
				palette[2][index] = (byte)255;
				index += 1285;

				palette[0][index] = (byte)(256-61);
				palette[1][index] = (byte)214;
				palette[2][index] = (byte)255;

				//interpolate between the control points
				for (int t = 0; t < 65536; t++){
					// Same linear mix as the 8-bit case with a 1285 spacing; e.g. t 1928 is half
					// entry 1285 and half entry 2570.
					if (t%1285 != 0){
						double r1 = ((1285d - (double)(t%1285))/1285d);
						double r2 = ((double)(t%1285)/1285d);

						palette[0][t] = (byte)(((int)(palette[0][t-(t%1285)]&0xFF))*r1+((int)(palette[0][t+(1285-(t%1285))]&0xFF))*r2);
						palette[1][t] = (byte)(((int)(palette[1][t-(t%1285)]&0xFF))*r1+((int)(palette[1][t+(1285-(t%1285))]&0xFF))*r2);
						palette[2][t] = (byte)(((int)(palette[2][t-(t%1285)]&0xFF))*r1+((int)(palette[2][t+(1285-(t%1285))]&0xFF))*r2);
					}//end if
				}//end for
			}//end if
		}//end if
	////END BLACKBODY
	////RED
		else if (paletteName.equalsIgnoreCase("Red")){
			if (colorSpace == 8){
				palette = new byte[3][256];
				for (int i = 0; i < 256; i++){
					// Identity ramp in one channel: entry i is i.
					palette[0][i] = (byte)i;
					palette[1][i] = 0;
					palette[2][i] = 0;
				}//end for
			}//end if
			else if (colorSpace == 16){
				palette = new byte[3][65536];
				for (int i = 0; i < 65536; i++){
					// Entry i is scaled by 255/65535 and truncated, so only 65535 reaches 255;
					// entry 32768 gives 127.
					palette[0][i] = (byte)((double)i/65535d * 255d);
					palette[1][i] = 0;
					palette[2][i] = 0;
				}//end for
			}//end else if
		}//end if
	////END RED
	////GREEN
		else if (paletteName.equalsIgnoreCase("Green")){
			if (colorSpace == 8){
				palette = new byte[3][256];
				for (int i = 0; i < 256; i++){
					palette[0][i] = 0;
					palette[1][i] = (byte)i;
					palette[2][i] = 0;
				}//end for
			}//end if
			else if (colorSpace == 16){
				palette = new byte[3][65536];
				for (int i = 0; i < 65536; i++){
					palette[0][i] = 0;
					palette[1][i] = (byte)((double)i/65535d * 255d);
					palette[2][i] = 0;
				}//end for
			}//end else if
		}//end if
	////END GREEN
	////BLUE
		else if (paletteName.equalsIgnoreCase("Blue")){
			if (colorSpace == 8){
				palette = new byte[3][256];
				for (int i = 0; i < 256; i++){
					palette[0][i] = 0;
					palette[1][i] = 0;
					palette[2][i] = (byte)i;
				}//end for
			}//end if
			else if (colorSpace == 16){
				palette = new byte[3][65536];
				for (int i = 0; i < 65536; i++){
					palette[0][i] = 0;
					palette[1][i] = 0;
					palette[2][i] = (byte)((double)i/65535d * 255d);
				}//end for
			}//end else if
		}//end if
	////END BLUE
	////CYAN
		else if (paletteName.equalsIgnoreCase("Cyan")){
			// Cyan, magenta and yellow apply the same ramp to two channels at once.
			if (colorSpace == 8){
				palette = new byte[3][256];
				for (int i = 0; i < 256; i++){
					palette[0][i] = 0;
					palette[1][i] = (byte)i;
					palette[2][i] = (byte)i;
				}//end for
			}//end if
			else if (colorSpace == 16){
				palette = new byte[3][65536];
				for (int i = 0; i < 65536; i++){
					palette[0][i] = 0;
					palette[1][i] = (byte)((double)i/65535d * 255d);
					palette[2][i] = (byte)((double)i/65535d * 255d);
				}//end for
			}//end else if
		}//end if
	////END CYAN
	////MAGENTA
		else if (paletteName.equalsIgnoreCase("Magenta")){
			if (colorSpace == 8){
				palette = new byte[3][256];

				for (int i = 0; i < 256; i++){
					palette[0][i] = (byte)i;
					palette[1][i] = 0;
					palette[2][i] = (byte)i;
				}//end for

			}//end if
			else if (colorSpace == 16){
				palette = new byte[3][65536];

				for (int i = 0; i < 65536; i++){
					palette[0][i] = (byte)((double)i/65535d * 255d);
					palette[1][i] = 0;
					palette[2][i] = (byte)((double)i/65535d * 255d);
				}//end for
			}//end else if
		}//end if
	////END MAGENTA
	////YELLOW
		else if (paletteName.equalsIgnoreCase("Yellow")){
			if (colorSpace == 8){
				palette = new byte[3][256];

				for (int i = 0; i < 256; i++){
					palette[0][i] = (byte)i;
					palette[1][i] = (byte)i;
					palette[2][i] = 0;
				}//end for

			}//end if
			else if (colorSpace == 16){
				palette = new byte[3][65536];

				for (int i = 0; i < 65536; i++){
					palette[0][i] = (byte)((double)i/65535d * 255d);
					palette[1][i] = (byte)((double)i/65535d * 255d);
					palette[2][i] = 0;
				}//end for
			}//end else if
		}//end if
	////END YELLOW

		return palette;
	}//end method

}//end class
