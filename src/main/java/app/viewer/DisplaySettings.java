/*
 * Holds the viewer's overlay options (visibility flags, step sizes, fonts, strokes, grid padding,
 * unit label) and uses them to paint every overlay layer over a rendered image. paintOverlay is
 * the entry point: it creates one Viewport per call and then paints back to front, with the
 * watermark first, then scale bar and grid, chain results, neighbor and own features, annotations,
 * corner text, edge labels, contours, a second annotation pass and finally neighbor outlines, so
 * each layer covers the ones before it. Most painters return early when their flag is off or the
 * image state is below 1. The text painters share the same area-based font sizing, ellipsis
 * truncation and the shadowed or outlined drawing helpers. The static buildEdgeLabels turns
 * orientation vectors or orientation letters into four side labels and then applies the image's
 * flips and rotations to them.
 */
package app.viewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Holds display settings and paints the watermark, grid, scale bar,
 * annotations, neighbor features, edge labels and corner text of an image view.
 */
public class DisplaySettings {

	/**
	 * Maps each of the six orientation letters to the other letter of its pair (H/F, L/R, A/P).
	 * The fallback path of buildEdgeLabels uses it to get the letter for the opposite edge.
	 */
	public static final HashMap<String, String> oppositeLetters = new HashMap<String, String>();
	/**
	 * Maps orientation letters to the letters that are displayed: H becomes S, F becomes I, and L,
	 * R, A, P stay unchanged. Any other letter looks up to null, and buildEdgeLabels treats that
	 * as an unusable edge.
	 */
	public static final HashMap<String, String> axisLetters = new HashMap<String, String>();
	static {
		oppositeLetters.put("H", "F");
		oppositeLetters.put("F", "H");
		oppositeLetters.put("L", "R");
		oppositeLetters.put("R", "L");
		oppositeLetters.put("A", "P");
		oppositeLetters.put("P", "A");
		axisLetters.put("H", "S");
		axisLetters.put("F", "I");
		axisLetters.put("L", "L");
		axisLetters.put("R", "R");
		axisLetters.put("A", "A");
		axisLetters.put("P", "P");
	}
	/**
	 * Family name for every font the painters build here, with a size computed per call. The
	 * constructor replaces it with the logical "SansSerif" family on non-Windows platforms, so it
	 * is independent of the font field.
	 */
	public String fontName = "Tahoma";
	/**
	 * Drawn in the corners of the info table when showDemoBanner is set.
	 */
	private String demoText = "** DEMO **";

	/**
	 * Dark color used for text shadows and for the halo of outlined text.
	 */
	public static final Color outlineColor = new Color(30, 30, 30);
	/**
	 * Stroke of width 5 with round caps and joins, used to trace glyph outlines before they are
	 * filled, which leaves a halo about 2.5 pixels wide around outlined text.
	 */
	public static final Stroke outlineStroke = new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	public DisplaySettings() {
		if (!Platform.isWindows())
			fontName = "SansSerif";
	}

	public Font getFont() {
		return font;
	}

	public int getMinStepSize() {
		return minStepSize;
	}

	public int getStepSize() {
		return stepSize;
	}

	public boolean isShowTiledText() {
		return showTiledText;
	}

	public boolean isShowDemoBanner() {
		return showDemoBanner;
	}

	public boolean isShowScaleBar() {
		return showScaleBar;
	}

	public boolean isShowGrid() {
		return showGrid;
	}

	public double getPadding() {
		return padding;
	}

	public boolean isShowEdgeLabels() {
		return showEdgeLabels;
	}

	public boolean isShowAnnotations() {
		return showAnnotations;
	}

	public boolean isShowNeighbors() {
		return showNeighbors;
	}

	public boolean isShowMarkers() {
		return showMarkers;
	}

	public boolean isShowNorthArrow() {
		return showNorthArrow;
	}

	public boolean isShowInnerBorder() {
		return showInnerBorder;
	}

	public boolean isShowEdgesOuter() {
		return showEdgesOuter;
	}

	public boolean isShowEdgesInner() {
		return showEdgesInner;
	}

	public boolean isShowCenterPoints() {
		return showCenterPoints;
	}

	public boolean isShowAllItems() {
		return showAllItems;
	}

	public int getMaxFontSize() {
		return maxFontSize;
	}

	public boolean isFitText() {
		return fitText;
	}

	public String getUnitLabel() {
		return unitLabel;
	}

	public BasicStroke getThinStroke() {
		return thinStroke;
	}

	public BasicStroke getThickStroke() {
		return thickStroke;
	}

	public BasicStroke getDashedThinStroke() {
		return dashedThinStroke;
	}

	public BasicStroke getDashedThickStroke() {
		return dashedThickStroke;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void setMinStepSize(int minStepSize) {
		this.minStepSize = minStepSize;
	}

	public void setStepSize(int stepSize) {
		this.stepSize = stepSize;
	}

	public void setBigStepSize(int bigStepSize) {
		this.bigStepSize = bigStepSize;
	}

	public void setLargeStepSize(int largeStepSize) {
		this.largeStepSize = largeStepSize;
	}

	public void setMaxStepSize(int maxStepSize) {
		this.maxStepSize = maxStepSize;
	}

	public void setMediumStepSize(int mediumStepSize) {
		this.mediumStepSize = mediumStepSize;
	}

	public void setShowTiledText(boolean showTiledText) {
		this.showTiledText = showTiledText;
	}

	public void setShowDemoBanner(boolean showDemoBanner) {
		this.showDemoBanner = showDemoBanner;
	}

	public void setShowScaleBar(boolean showScaleBar) {
		this.showScaleBar = showScaleBar;
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}

	public void setPadding(double padding) {
		this.padding = padding;
	}

	public void setShowEdgeLabels(boolean showEdgeLabels) {
		this.showEdgeLabels = showEdgeLabels;
	}

	public void setShowAnnotations(boolean showAnnotations) {
		this.showAnnotations = showAnnotations;
	}

	public void setShowNeighbors(boolean showNeighbors) {
		this.showNeighbors = showNeighbors;
	}

	public void setShowMarkers(boolean showMarkers) {
		this.showMarkers = showMarkers;
	}

	public void setShowNorthArrow(boolean showNorthArrow) {
		this.showNorthArrow = showNorthArrow;
	}

	public void setShowInnerBorder(boolean showInnerBorder) {
		this.showInnerBorder = showInnerBorder;
	}

	public void setShowEdgesOuter(boolean showEdgesOuter) {
		this.showEdgesOuter = showEdgesOuter;
	}

	public void setShowEdgesInner(boolean showEdgesInner) {
		this.showEdgesInner = showEdgesInner;
	}

	public void setShowCenterPoints(boolean showCenterPoints) {
		this.showCenterPoints = showCenterPoints;
	}

	public void setShowAllItems(boolean showAllItems) {
		this.showAllItems = showAllItems;
	}

	public void setMaxFontSize(int maxFontSize) {
		this.maxFontSize = maxFontSize;
	}

	public void setFitText(boolean fitText) {
		this.fitText = fitText;
	}

	public void setUnitLabel(String unitLabel) {
		this.unitLabel = unitLabel;
	}

	public boolean isSelectionVisible() {
		return selectionVisible;
	}

	public void setSelectionVisible(boolean selectionVisible) {
		this.selectionVisible = selectionVisible;
	}

	/** Turns the corner text table off, as thumbnails do. */
	public void setShowText(boolean showText) {
		this.showText = showText;
	}

	/**
	 * Returned by getFont and settable, but separate from fontName: the painters build their own
	 * fonts from fontName and the computed size.
	 */
	protected Font font = new Font("Tahoma", Font.PLAIN, 11);
	protected int minStepSize = 10;
	protected int stepSize = 18;
	protected int bigStepSize = 24;
	protected int largeStepSize = 32;
	protected int maxStepSize = 64;
	protected int mediumStepSize = 48;
	protected boolean showTiledText = false;
	protected boolean showDemoBanner = false;
	protected boolean showScaleBar = false;
	protected boolean showGrid = false;
	/**
	 * Multiplier on the 10 mm grid spacing in paintGrid. With the default of 5, grid lines are 50
	 * mm apart.
	 */
	protected double padding = 5.0f;
	protected boolean showEdgeLabels = true;
	protected boolean showAnnotations = true;
	protected boolean showNeighbors = true;
	protected boolean showMarkers = true;
	protected boolean showNorthArrow = true;
	protected boolean showInnerBorder = true;
	protected boolean showEdgesOuter = false;
	protected boolean showEdgesInner = false;
	protected boolean showCenterPoints = false;
	protected boolean showAllItems = true;
	/**
	 * Upper limit of the font size in the non-relative sizing mode of edge labels, centered text
	 * and the info table.
	 */
	protected int maxFontSize = 18;
	protected boolean fitText = true;
	protected String unitLabel = "mm";
	protected boolean showLegend = false;
	protected boolean selectionVisible = true;
	/**
	 * When false, paintInfoTable returns without drawing.
	 */
	protected boolean showText = true;
	/**
	 * Five units on, five off, shared by both dashed strokes. Field initializers run in textual
	 * order, so this must stay declared above those strokes or they would be built with a null
	 * dash array.
	 */
	protected float[] dashPattern = new float[] { 5, 5 };
	/**
	 * Solid strokes of widths 1 and 3 and their dashed versions (butt caps, miter joins, miter
	 * limit 10), exposed through the getters.
	 */
	protected BasicStroke thinStroke = new BasicStroke(1);
	protected BasicStroke thickStroke = new BasicStroke(3);
	protected BasicStroke dashedThinStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
			10.0f, dashPattern, 0.0f);
	protected BasicStroke dashedThickStroke = new BasicStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
			10.0f, dashPattern, 0.0f);

	/**
	 * bounds is the visible rectangle, area the screen rectangle of the view, region the display
	 * area, and scale the image magnification. outlined selects halo-outlined text instead of
	 * shadowed text, and it is also stored in the Viewport for the drawn items.
	 */
	public void paintOverlay (Graphics2D g,
		DicomImage thisImage, HangingProtocolFrame frame, ElementValueResolver resolver,
		Rectangle2D.Double bounds,
		Rectangle2D.Double area,
		Rectangle2D.Double region,
		double scale,
		boolean outlined)
	{
		// The study is null when the image has no series, and then the chain step is skipped
		// entirely.
		Study study = null;
		if (thisImage.getSeries() != null) {
			study = thisImage.getSeries().getStudy();
		}
		// A new Viewport is made per call and shared by every layer below. paintNeighbors changes
		// its stroke width and leaves it at 1.0, so every later layer sees that value.
		Viewport viewport = new Viewport();
		viewport.setOutlined(outlined);

		// Step 1: Paint the tiled watermark text under all overlays.
		this.paintWatermark(g, viewport, bounds, area, region);

		// Step 2: Paint scale bar and grid at image level, under all overlays.
		this.paintScaleBar(g, viewport, frame, thisImage, bounds, area, region, scale, false);
		// The grid is painted after the scale bar, so grid lines lie over the bar ticks, and both
		// lie under every later layer.
		this.paintGrid(g, viewport, frame, thisImage, bounds, area, region, scale, false);

		// Step 3: Paint the label chain results of the study.
		ArrayList<SpineChain.Result> fields = new ArrayList<SpineChain.Result>();
		// paintEffectList runs only when the study reports at least one chain. A null list from
		// getSpineLabels yields an empty result list.
		if (study != null && study.getSpineLabelCount() > 0) {
			ArrayList<SpineChain> labels = study.getSpineLabels();
			for (int i=0; (labels != null && (i < labels.size()));i++) {
				SpineChain label = labels.get(i);
				// Each chain is matched against this image at the current scale, and the results
				// are drawn in the same order as the chains.
				SpineChain.Result field = label.match(thisImage, scale);
				fields.add(field);
			}
			this.paintEffectList(g, viewport, thisImage, fields, bounds, area, region, scale, outlined);
		}
		// Neighbor features do not depend on the study, so this layer is painted even when the
		// chain step was skipped.
		this.paintNeighbors(g, viewport, thisImage, bounds, area, region, scale, false, outlined);
		// Step 4: Paint annotations on top.
		this.paintAnnotations(g, viewport, thisImage, bounds, area, region, scale, outlined);
		// Step 5: Paint the corner text table.
		this.paintInfoTable(g, viewport, frame, resolver, bounds, area, region,
				false, scale, outlined);
		// Step 6: paint edge labels.
		this.paintEdgeLabels(g, viewport, frame, thisImage, bounds, area, region, false, outlined);
		// Step 7: Paint overlays.
		this.paintOverlays(g, viewport, thisImage, bounds, area, region, scale, outlined);
		// Step 8: Paint the second pass of the annotations.
		this.paintAnnotationsAfter(g, viewport, thisImage, bounds, area, region, scale, outlined);
		// Step 9: Paint all neighbor feature outlines, over everything else.
		this.paintNeighborOutlines(g, viewport, thisImage, bounds, area, region, scale, outlined);
	}

	/**
	 * First of two passes over the image's overlay items. This pass calls draw under the corner
	 * text, and paintAnnotationsAfter later calls paintOverlay on the same items above the edge
	 * labels and contours.
	 */
	public void paintAnnotations(Graphics2D g,
							Viewport viewport,
							DicomImage currImage,
							Rectangle2D.Double bounds, //visible rect
							Rectangle2D.Double area, //screen rect
							Rectangle2D.Double region, //display area
							double scale, //image magnification
							boolean outlined) {
		if (!isShowAnnotations()) return;
		// A state below 1 is treated as not ready for painting, and the same guard appears in most
		// painters.
		if (currImage.getState() < 1) return;
		Vector annotations = currImage.getOverlayItems();

		if (annotations != null) {
			// Each element is cast to EditTool, so every item in the vector must be one.
			for (Enumeration ea = annotations.elements(); ea.hasMoreElements(); ) {
				EditTool annotation = (EditTool) ea.nextElement();
				annotation.draw(g, viewport, bounds, area, region, scale, outlined, this);
			}
		}
	}

	/**
	 * Second pass over the same overlay items as paintAnnotations, using paintOverlay so that part
	 * of each item lands on top of the text layers.
	 */
	public void paintAnnotationsAfter(Graphics2D g,
							Viewport viewport,
							DicomImage currImage,
							Rectangle2D.Double bounds, //visible rect
							Rectangle2D.Double area, //screen rect
							Rectangle2D.Double region, //display area
							double scale, //image magnification
							boolean outlined) {
		if (!isShowAnnotations()) return;
		if (currImage.getState() < 1) return;
		Vector annotations = currImage.getOverlayItems();

		if (annotations != null) {
			for (Enumeration ea = annotations.elements(); ea.hasMoreElements(); ) {
				EditTool annotation = (EditTool) ea.nextElement();
				annotation.paintOverlay(g, viewport, bounds, area, region, scale, outlined, this);
			}
		}
	}

	/**
	 * Walks outward from the current frame with offsets from imageCount down to 1, visiting
	 * frame−offset and then frame+offset, so the farthest neighbors are drawn first and the
	 * nearest last. The current image's own features follow. imageCount is the smaller of
	 * CadMarker.maxLimit and the series size. For example, at frame 3 of 10 with a limit of 2,
	 * frames 1, 5, 2 and 4 are drawn, then 3.
	 */
	public void paintNeighbors(Graphics2D g,
							Viewport viewport,
							DicomImage currImage,
							Rectangle2D.Double bounds,
							Rectangle2D.Double area,
							Rectangle2D.Double region,
							double scale,
							boolean relativeSize,
							boolean outlined) {
		if (!isShowNeighbors()) return;
		if (currImage.getState() < 1) return;
		// Without a series no neighbors are visited, but the image's own features and legend are
		// still painted.
		Series series = currImage.getSeries();
		if (series != null) {
			DicomImage thisImage = currImage;
			int i = 0;
			int found = 0;
			int imageCount = Math.min(CadMarker.maxLimit, series.getImageCount());
			int nextIndex = 0;
			for (int offset = imageCount; offset > 0; offset--) {
				nextIndex = currImage.getCurrentFrame() - offset;
				DicomImage nextImage = null;
				// Neighbor features are drawn with a stroke width of 0.4, set again on every
				// iteration. The reset to 1.0 after the loop restores full width for the current
				// image.
				viewport.setStrokeWidth(0.4f);
				// A negative index means no neighbor lies on that side at this offset, and the
				// series is not queried.
				if (nextIndex >= 0) {
					nextImage = series.getImage(nextIndex);
					found++;
				}

				if (nextImage != null) {
					if (nextImage.getState() >= 1) {
						// Only neighbors that are ready and have at least one ROI are synchronized
						// and drawn.
						if (nextImage.getRois() != null && nextImage.getRois().size() > 0) {
							//In case the neighbor image has its own ROIs, synchronize
							//them in case the current image was rotated or flipped.
							ArrayList<String> thisTransformOps = thisImage.getTransformOps();
							ArrayList<String> nextTransformOps = nextImage.getTransformOps();
							boolean preserveOrder = true;
							// The transform op lists are compared element by element, ignoring
							// case. A difference in length or in any element clears preserveOrder.
							if (thisTransformOps.size() == nextTransformOps.size()) {
								String thisOp;
								String nextOp;
								for (int k = 0; k < thisTransformOps.size(); k++) {
									thisOp = thisTransformOps.get(k);
									nextOp = nextTransformOps.get(k);
									if (!thisOp.equalsIgnoreCase(nextOp)) {
										preserveOrder = false;
										break;
									}
								}
							} else {
								preserveOrder = false;
							}
							if (!preserveOrder) {
								// The neighbor has its transposes removed and then receives the
								// current image's op list, so its ROIs are drawn in the current
								// image's orientation.
								ImageTransformer imageXform = new ImageTransformer(nextImage);
								imageXform.removeTransposes();
								imageXform.applyTransforms(thisTransformOps);
							}
							this.paintFeatureList(nextImage, g, viewport, bounds, area, region, scale, outlined);

						}
					}
				}
				// The upper neighbor at the same offset, bounded by the series size instead of by
				// zero.
				nextIndex = currImage.getCurrentFrame() + offset;
				nextImage = null;

				if (nextIndex < series.getImageCount()) {
					nextImage = series.getImage(nextIndex);
					found++;
				}

				if (nextImage != null) {
					if (nextImage.getState() >= 1) {
						// The same synchronize-then-draw sequence as for the lower neighbor.
						if (nextImage.getRois() != null && nextImage.getRois().size() > 0) {
							//In case the neighbor image has its own ROIs, synchronize
							//them in case the current image was rotated or flipped.
							ArrayList<String> thisTransformOps = thisImage.getTransformOps();
							ArrayList<String> nextTransformOps = nextImage.getTransformOps();
							boolean preserveOrder = true;
							if (thisTransformOps.size() == nextTransformOps.size()) {
								String thisOp;
								String nextOp;
								for (int k = 0; k < thisTransformOps.size(); k++) {
									thisOp = thisTransformOps.get(k);
									nextOp = nextTransformOps.get(k);
									if (!thisOp.equalsIgnoreCase(nextOp)) {
										preserveOrder = false;
										break;
									}
								}
							} else {
								preserveOrder = false;
							}
							if (!preserveOrder) {
								ImageTransformer imageXform = new ImageTransformer(nextImage);
								imageXform.removeTransposes();
								imageXform.applyTransforms(thisTransformOps);
							}
							this.paintFeatureList(nextImage, g, viewport, bounds, area, region, scale, outlined);
						}
					}
				}
			}
		}

		//The current image's own features are drawn with full stroke width.
		viewport.setStrokeWidth(1.0f);
		// Drawn after all neighbors, so the current image's features sit on top of theirs.
		this.paintFeatureList(currImage, g, viewport, bounds, area, region, scale, outlined);

		//Draw the legend last so it is on top
		if (isShowInnerBorder()) {
			CadMarker.paintLegend(currImage,
								g,
								viewport,
								bounds,
								area,
								region,
								scale,
								relativeSize,
								outlined,
								this);
		}
	}

	/**
	 * Calls draw on every ROI of the image in list order. Each entry is cast to EditTool, and a
	 * null list draws nothing.
	 */
	protected void paintFeatureList (DicomImage image,
									Graphics2D g,
									Viewport viewport,
									Rectangle2D.Double bounds, //visible area
									Rectangle2D.Double area, //screen area
									Rectangle2D.Double region,
									double scale,
									boolean outlined) {
		ArrayList features = image.getRois();
		if (features != null) {
			EditTool feature;
			for (int i = 0; i < features.size(); i++) {
				feature = (EditTool) features.get(i);
				feature.draw(g, viewport, bounds, area, region, scale, outlined, this);
			}
		}
	}

	/**
	 * Repeats the neighbor walk of paintNeighbors for the outline pass, calling paintOverlay
	 * instead of draw. This pass does not check neighbor state and does not synchronize
	 * transforms, and it runs after every other layer.
	 */
	public void paintNeighborOutlines (Graphics2D g,
									Viewport viewport,
									DicomImage sourceImg,
									Rectangle2D.Double bounds,
									Rectangle2D.Double area,
									Rectangle2D.Double region,
									double scale,
									boolean outlined) {
		if (!isShowNeighbors()) return;
		if (sourceImg.getState() < 1) return;
		Series series = sourceImg.getSeries();
		if (series != null) {
			int i = 0;
			int found = 0;
			// Same bound as in paintNeighbors: at most CadMarker.maxLimit offsets on each side,
			// far to near.
			int imageCount = Math.min(CadMarker.maxLimit, series.getImageCount());
			int nextIndex = 0;
			for (int offset = imageCount; offset > 0; offset--) {
				nextIndex = sourceImg.getCurrentFrame() - offset;
				DicomImage nextImage = null;
				if (nextIndex >= 0) {
					nextImage = series.getImage(nextIndex);
					found++;
				}

				if (nextImage != null) {
					paintFeatureOutlines(nextImage, g, viewport, bounds, area, region, scale, outlined);
				}
				nextIndex = sourceImg.getCurrentFrame() + offset;
				nextImage = null;

				if (nextIndex < series.getImageCount()) {
					nextImage = series.getImage(nextIndex);
					found++;
				}

				if (nextImage != null) {
					paintFeatureOutlines(nextImage, g, viewport, bounds, area, region, scale, outlined);
				}
			}
		}
		// The source image comes last, so its outlines cover those of its neighbors.
		paintFeatureOutlines(sourceImg, g, viewport, bounds, area, region, scale, outlined);
	}

	/**
	 * Calls paintOverlay on every ROI of the image in list order; a null list draws nothing.
	 */
	protected void paintFeatureOutlines(DicomImage image,
									Graphics2D g,
									Viewport viewport,
									Rectangle2D.Double bounds, //visible area
									Rectangle2D.Double area, //screen area
									Rectangle2D.Double region,
									double scale,
									boolean outlined) {
		ArrayList features = image.getRois();
		if (features != null) {
			EditTool feature;
			for (int i = 0; i < features.size(); i++) {
				feature = (EditTool) features.get(i);
				feature.paintOverlay(g, viewport, bounds, area, region, scale, outlined, this);
			}
		}
	}

	/**
	 * Each chain result draws itself with the display settings. It shares the annotation flag and
	 * the readiness guard with the annotation layers, and a null list draws nothing.
	 */
	public void paintEffectList (Graphics2D g, Viewport viewport,
							DicomImage currImage,
							ArrayList<SpineChain.Result> fields,
							Rectangle2D.Double bounds,
							Rectangle2D.Double area,
							Rectangle2D.Double region,
							double scale,
							boolean outlined) {
		if (!isShowAnnotations()) return;
		if (currImage.getState() < 1) return;
		SpineChain.Result field;
		for (int i = 0; ((fields != null) && (i < fields.size())); i++) {
			field = fields.get(i);
			field.draw(g, bounds, area, region, scale, outlined, this);
		}
	}

	/**
	 * Same as paintAnnotations but over the image's contour list, painted after the corner text
	 * and edge labels.
	 */
	public void paintOverlays (Graphics2D g,
							Viewport viewport,
							DicomImage currImage,
							Rectangle2D.Double bounds, //visible rect
							Rectangle2D.Double area, //screen rect
							Rectangle2D.Double region, //display area
							double scale, //image magnification
							boolean outlined) {
		if (!isShowAnnotations()) return;
		if (currImage.getState() < 1) return;
		Vector overlays = currImage.getContourList();
		if (overlays != null) {
			for (Enumeration eo = overlays.elements(); eo.hasMoreElements();) {
				EditTool overlay = (EditTool) eo.nextElement();
				overlay.draw(g, viewport, bounds, area, region, scale, outlined, this);
			}
		}
	}

	/**
	 * Draws seams between the source image and the target image or its series. Far seams get state
	 * 2, near seams state 1 and the closest seam state 0. Precomputed lists or seams are used when
	 * given, otherwise seams are computed with Seam.computeSeam. Each section returns from the
	 * whole method when it needs trgImage and that is null, which also skips the sections after
	 * it.
	 */
	public void paintEndpoints (Graphics2D g,
							Viewport viewport,
							DicomImage srcImage, //currently selected image
							DicomImage trgImage,
							Rectangle2D.Double bounds,
							Rectangle2D.Double area,
							Rectangle2D.Double region,
							double scale, //image magnification
							boolean outlined,
							Seam closestSeam,
							ArrayList<Seam> nearSeams,
							ArrayList<Seam> farSeams) {
		if (srcImage == null) return;
		if (srcImage.getState() < 1) return;
		// A dataset status of 3 suppresses every seam, and so does a source equal to the target
		// (compared null-safely).
		if (srcImage.getDataset().getStatus() == 3) return;
		if (ObjectUtil.equalsNullSafe(srcImage, trgImage)) return;
		if (this.isShowEdgesOuter()) {
			if (farSeams != null) {
				Seam farSeam;
				for (int i = 0; i < farSeams.size(); i++) {
					farSeam = farSeams.get(i);
					if (farSeam != null) {
						farSeam.setState(2);
						farSeam.draw(g, bounds, area, scale, outlined, this);
					}
				}
			} else {
				if (trgImage == null) return;
				Series targetSeries = trgImage.getSeries();
				if (targetSeries != null) {
					// Without precomputed far seams, a seam is computed against every image of the
					// target series, and each non-null one is drawn.
					for (int i = 0; i < targetSeries.getImageCount(); i++) {
						Seam farSeam = Seam.computeSeam(srcImage, targetSeries.getImage(i));
						if (farSeam != null) {
							farSeam.setState(2);
							farSeam.draw(g, bounds, area, scale, outlined, this);
						}
					}
				}
			}
		}

		if (this.isShowEdgesInner()) {
			if (nearSeams != null) {
				Seam nearSeam;
				for (int i = 0; i < nearSeams.size(); i++) {
					nearSeam = nearSeams.get(i);
					if (nearSeam != null) {
						nearSeam.setState(1);
						nearSeam.draw(g, bounds, area, scale, outlined, this);
					}
				}
			} else {
				if (trgImage == null) return;
				Seam nearSeam = null;
				Seam farSeam = null;
				int nearIndex = -1;
				int farIndex = -1;
				Series targetSeries = trgImage.getSeries();
				if (targetSeries != null) {
					// Searches from the start of the target series for the first image that gives
					// a seam and remembers its index.
					for (int i = 0; (i < targetSeries.getImageCount()) && (nearSeam == null); i++) {
						nearSeam = Seam.computeSeam(srcImage, targetSeries.getImage(i));
						if (nearSeam != null) {
							nearSeam.setState(1);
							nearIndex = i;
							nearSeam.draw(g, bounds, area, scale, outlined, this);
						}
					}
					// Searches from the end down to, but not including, the near index, so the
					// same image is never drawn twice. For example, in five images where only
					// images 1 to 3 give seams, the near search stops at 1 and the far search at
					// 3. If no near seam was found the index is −1, and the whole series is
					// searched.
					for (int i = targetSeries.getImageCount() - 1; (i >= 0) && (i > nearIndex) && (farSeam == null); i--) {
						farSeam = Seam.computeSeam(srcImage, targetSeries.getImage(i));
						if (farSeam != null) {
							farSeam.setState(1);
							farIndex = i;
							farSeam.draw(g, bounds, area, scale, outlined, this);
						}
					}
				}
			}
		}
		if (this.isShowCenterPoints()) {
			if (closestSeam != null) {
				closestSeam.setState(0);
				closestSeam.draw(g, bounds, area, scale, outlined, this);
			} else {
				if (trgImage == null) return;
				// Without a precomputed closest seam, one is computed directly between the source
				// and the target image.
				Seam closestSeam2 = Seam.computeSeam(srcImage, trgImage);
				if (closestSeam2 != null) {
					closestSeam2.setState(0);
					closestSeam2.draw(g, bounds, area, scale, outlined, this);
				}
			}
		}
	}

	/**
	 * Tiles a short bold yellow string across the screen area in one row, clipped to that area.
	 * The font size is one eighth of the area height.
	 */
	public void paintWatermark(Graphics2D g,
							Viewport viewport,
							Rectangle2D.Double bounds,
							Rectangle2D.Double area,
							Rectangle2D.Double region) {
		if (!isShowTiledText()) return;

		byte[] codes = new byte[4];
		int p = 'A';
		int i = 0;
		codes[i++] = (byte) (p+3);
		codes[i++] = (byte) (p+4);
		codes[i++] = (byte) (p+12);
		codes[i++] = (byte) (p+14);
		String smudge = new String(codes);

		// Despite the names, xpos is the baseline y at the vertical middle of the area, and ypos
		// is the running x starting at the left edge.
		double xpos = area.y + (area.height / 2.0f);
		double ypos = area.x;
		Font font = new Font(fontName, Font.BOLD, (int)(area.height / 8.0f));
		g.setFont(font);
		g.setColor(Color.YELLOW);
		FontMetrics fm = g.getFontMetrics(font);
		// The previous clip is saved and restored at the end so that later layers are not limited
		// to the area.
		Shape clip = g.getClip();
		g.setClip(area);

		int textWidth = fm.stringWidth(smudge);
		// Each copy is followed by a gap of one third of the text width. For example, with a text
		// width of 60 in an area 300 wide starting at x 0, copies start at 0, 80, 160 and 240.
		for (; ypos < (area.x + area.width);) {
			g.drawString(smudge, (float) ypos, (float) xpos);

			ypos += textWidth + (textWidth / 3.0);
		}

		g.setClip(clip);
	}

	/**
	 * Draws the text four times in outlineColor, shifted right, left, down and up, and then once
	 * in the requested color on top. The shift is 1 pixel, or 0.25 when the viewport is outlined.
	 * The graphics color is left set to textColor.
	 */
	private void drawShadowedText(Graphics2D g,
							Viewport viewport,
							Color textColor,
							String text,
							float textX,
							float textY) {
		g.setColor(outlineColor);
		double offset = 1.0f;
		if (viewport.isOutlined()) {
			offset = 0.25f;
		}
		g.drawString(text, (float) (textX+offset), textY);
		g.drawString(text, (float) (textX-offset), textY);
		g.drawString(text, textX, (float) (textY+offset));
		g.drawString(text, textX, (float) (textY-offset));
		g.setColor(textColor);
		g.drawString(text, textX, textY);
	}

	/**
	 * Same four-offset shadow as drawShadowedText, applied to a prepared TextLayout such as a
	 * wrapped line.
	 */
	private void drawShadowedLayout(Graphics2D g,
							Viewport viewport,
							Color textColor,
							TextLayout layout,
							float textX,
							float textY) {
		g.setColor(outlineColor);
		double offset = 1.0f;
		if (viewport.isOutlined()) {
			offset = 0.25f;
		}
		layout.draw(g, (float) (textX + offset), textY);
		layout.draw(g, (float) (textX - offset), textY);
		layout.draw(g, textX, (float) (textY + offset));
		layout.draw(g, textX, (float) (textY - offset));
		g.setColor(textColor);
		layout.draw(g, textX, textY);
	}


	/**
	 * Builds the layout from the graphics' current font, so callers must set the font first.
	 */
	private void drawOutlinedText(Graphics2D g,
							Viewport viewport,
							Color textColor,
							String text,
							float textX,
							float textY) {
		FontRenderContext context = g.getFontRenderContext();
		TextLayout layout = new TextLayout(text, g.getFont(), context);
		drawOutlinedLayout(g, viewport, textColor, layout, textX, textY);
	}

	/**
	 * The glyph outline is relative to the baseline origin, so the graphics is translated to the
	 * text position and translated back at the end. The outline is stroked with the wide round
	 * stroke in outlineColor and then filled in textColor. Filling after stroking covers the inner
	 * half of the stroke, leaving only the outer halo. The stroke is restored, and the color is
	 * left as textColor.
	 */
	private void drawOutlinedLayout(Graphics2D g,
							Viewport viewport,
							Color textColor,
							TextLayout layout,
							float textX,
							float textY) {
		Shape shape = layout.getOutline(null);
		g.translate(textX, textY);
		Stroke current = g.getStroke();
		g.setStroke(outlineStroke);
		g.setColor(outlineColor);
		g.draw(shape);
		g.setStroke(current);
		g.setColor(textColor);
		g.fill(shape);
		g.translate(-textX, -textY);
	}

	/**
	 * Draws two rulers inset in the paint area, with a tick every 10 mm (scaled up by powers of
	 * ten when too dense): one along the bottom and one along the right edge, or the left edge
	 * when leftSide is set.
	 */
	public void paintScaleBar (Graphics2D g2d,
								Viewport viewport,
								HangingProtocolFrame frame,
								DicomImage frameImage,
								Rectangle2D.Double bounds,
								Rectangle2D.Double area,
								Rectangle2D.Double region,
								double scale,
								boolean leftSide) {
		if (!isShowScaleBar()) return;
		if (frameImage.getState() < 1) return;
		frameImage.getRenderedImage();
		if (frameImage.getDataset() == null) return;

		double mmPerPixelY = frameImage.getPixelSpacingY(0, 0);
		double mmPerPixelX = frameImage.getPixelSpacingX(0, 0);
		// The negated comparisons also reject NaN as well as zero and negative spacing.
		if (!(mmPerPixelY > 0f)) return;
		if (!(mmPerPixelX > 0f)) return;

		// Screen pixels per 10 mm, equal to 10 divided by the spacing times the magnification. For
		// example, a spacing of 0.5 mm at scale 2 gives 40 pixels per centimeter.
		double pixels10mmX = 10.0f / mmPerPixelX * scale;
		double pixels10mmY = 10.0f / mmPerPixelY * scale;

		//If the image has been rotated by an odd multiple of 90 degrees,
		//switch X and Y pixel scaling.
		int flipped = 0;
		ArrayList<String> transformOps = frameImage.getTransformOps();
		String transformOp;
		// Only the parity of R_90 and R_270 ops matters. R_180 and flips leave the axes as they
		// are, and two quarter turns cancel. For example, [R_90, F_H, R_270] leaves flipped at 0.
		for (int i = transformOps.size() - 1; i >= 0; i--) {
			transformOp = (String)transformOps.get(i);
			if (transformOp.equalsIgnoreCase("R_90") || transformOp.equalsIgnoreCase("R_270")) {
				flipped = ((flipped == 0)? 1:0);
			}
		}
		if (flipped != 0) {
			double tmp = pixels10mmX;
			pixels10mmX = pixels10mmY;
			pixels10mmY = tmp;
		}

		String label = "cm";
		String[] unitLabels = {"cm", "dm", "m", "dam", "hm", "km"};
		int unitIndex = 0;
		// While either tick spacing is under 3 pixels, both spacings are multiplied by 10 and the
		// unit steps up. For example, 0.5 pixels per cm becomes 5 pixels per dm with the label
		// "dm".
		while ((pixels10mmX < 3.0f) || (pixels10mmY < 3.0f)) {
			pixels10mmX *= 10.0f;
			pixels10mmY *= 10.0f;
			unitIndex++;
		}

		if (unitIndex < unitLabels.length) {
			label = unitLabels[unitIndex];
		} else {
			// Past km the label becomes a power of ten of km. For example, unitIndex 6 gives
			// 10^(6−5) and the label "10 km".
			double factor = Math.pow(10, unitIndex - (unitLabels.length - 1));
			label = "" + ((int)factor) + " km";
		}


		if (frame != null) {
			g2d.setColor(frame.getTextColor());
		} else {
			g2d.setColor(Color.YELLOW);
		}
		// The larger viewport margin is removed from the bottom of the area, and the result is
		// intersected with the visible bounds. Rectangle2D.Double.createIntersection returns a
		// Rectangle2D.Double, which makes the cast hold.
		int gap = Math.max(viewport.getMarginX(), viewport.getMarginY());
		Rectangle2D.Double gridArea = new Rectangle2D.Double(
			area.x, area.y, area.width, area.height - gap);
		Rectangle2D.Double paintArea = (Rectangle2D.Double)(gridArea
			.createIntersection(bounds));

		double areaWidth = paintArea.getWidth();
		double areaHeight = paintArea.getHeight();

		//Draw a scale bar inset along the bottom of the image.
		int s = 0;
		// The bottom ruler spans the middle 60% of the width, 5 pixels above the bottom. Ticks
		// point upward, with every fifth tick (s = 0, 5, 10, …) 10 pixels long and the rest 5.
		// Adding 0.5 before the int cast rounds positive coordinates to the nearest pixel.
		double areaLeft = paintArea.x + (areaWidth * 0.2);
		double areaRight = paintArea.x + (areaWidth * 0.8);
		double areaBottom = paintArea.y + areaHeight - 5;
		double x = areaLeft;
		double y = areaBottom; //bottom row
		int markOffset = -10;
		for (; x <= areaRight; x += pixels10mmX) {
			if ((s%5) == 0) {
				//long tick on every fifth mark
				g2d.drawLine((int)(x+0.5f), (int)y, (int)(x+0.5f), (int)(y+markOffset));
			} else {
				//short tick
				g2d.drawLine((int)(x+0.5f), (int)y, (int)(x+0.5f), (int)(y+(markOffset/2.0f)));
			}
			s++;
		}
		// The loop exits one step past the last tick, so the baseline ends at x − step, the last
		// drawn tick.
		g2d.drawLine((int)areaLeft, (int)y, (int)(x - pixels10mmX), (int)y);

		//Draw a scale bar along the right edge of the image, or the left edge if requested.
		double areaTop = paintArea.y + (areaHeight * 0.2);
		areaBottom = paintArea.y + (areaHeight * 0.8);
		x = paintArea.x + areaWidth - 5;
		s = 0;
		markOffset = -5;
		int subOffset = -10;
		if (leftSide) {
			x = paintArea.x + 5;
			markOffset = 5;
			subOffset = 10;
		}
		for (y = areaTop; y <= areaBottom; y += pixels10mmY) {
			if ((s%5) == 0) {
				g2d.drawLine((int)x, (int)(y+0.5f), (int)(x+subOffset), (int)(y+0.5f));
			} else {
				//short tick
				g2d.drawLine((int)x, (int)(y+0.5f), (int)(x+markOffset), (int)(y+0.5f));
			}
			s++;
		}
		// As with the bottom ruler, the line stops at the last drawn tick, one step before the
		// loop's final y.
		g2d.drawLine((int)x, (int)areaTop, (int)x, (int)(y - pixels10mmY));

		return;
	}

	/**
	 * Draws full-width and full-height lines spaced 10 mm times the padding factor over the paint
	 * area. It uses the same spacing, rotation swap, color and paint area as paintScaleBar.
	 */
	public void paintGrid (Graphics2D g2d,
								Viewport viewport,
								HangingProtocolFrame frame,
								DicomImage frameImage,
								Rectangle2D.Double bounds,
								Rectangle2D.Double area,
								Rectangle2D.Double region,
								double scale,
								boolean leftSide) {
		if (!isShowGrid()) return;
		if (frameImage.getState() < 1) return;
		frameImage.getRenderedImage();
		if (frameImage.getDataset() == null) return;

		double mmPerPixelY = frameImage.getPixelSpacingY(0, 0);
		double mmPerPixelX = frameImage.getPixelSpacingX(0, 0);
		if (!(mmPerPixelY > 0f)) return;
		if (!(mmPerPixelX > 0f)) return;

		double pixels10mmX = 10.0f / mmPerPixelX * scale;
		double pixels10mmY = 10.0f / mmPerPixelY * scale;

		//If the image has been rotated by an odd multiple of 90 degrees,
		//switch X and Y pixel scaling.
		int flipped = 0;
		ArrayList<String> transformOps = frameImage.getTransformOps();
		String transformOp;
		for (int i = transformOps.size() - 1; i >= 0; i--) {
			transformOp = (String)transformOps.get(i);
			if (transformOp.equalsIgnoreCase("R_90") || transformOp.equalsIgnoreCase("R_270")) {
				flipped = ((flipped == 0)? 1:0);
			}
		}
		if (flipped != 0) {
			double tmp = pixels10mmX;
			pixels10mmX = pixels10mmY;
			pixels10mmY = tmp;
		}

		//Skip the grid when its lines would be too dense.
		if (pixels10mmX * getPadding() < 10.0f) return;
		if (pixels10mmY* getPadding() < 10.0f) return;

		if (frame != null) {
			g2d.setColor(frame.getTextColor());
		} else {
			g2d.setColor(Color.YELLOW);
		}
		int gap = Math.max(viewport.getMarginX(), viewport.getMarginY());
		Rectangle2D.Double gridArea = new Rectangle2D.Double(
			area.x, area.y, area.width, area.height - gap);
		Rectangle2D.Double paintArea = (Rectangle2D.Double)(gridArea
			.createIntersection(bounds));

		double areaWidth = paintArea.getWidth();
		double areaHeight = paintArea.getHeight();
		double areaLeft = paintArea.x;
		double areaRight = paintArea.x + areaWidth;

		//Draw a grid with 10mm times the padding factor spacing.
		int s = 0;
		double y = 0.0f;
		double x = 0.0f;
		// Horizontal lines run from the top of the paint area down to and including its bottom
		// edge, then vertical lines from left to right.
		for (y = paintArea.y; y <= (paintArea.y + areaHeight);) {
			g2d.drawLine((int)areaLeft, (int)y, (int)areaRight, (int)y);
			y += (pixels10mmY * getPadding());
			s++;
		}
		double areaTop = paintArea.y;
		double areaBottom = paintArea.y + areaHeight;
		s = 0;
		for (x = paintArea.x; x <= (paintArea.x + areaWidth);) {
			g2d.drawLine((int)x, (int)areaTop, (int)x, (int)areaBottom);
			x += (pixels10mmX * getPadding());
			s++;
		}
	}

	/**
	 * Draws the four orientation labels from buildEdgeLabels: top and bottom centered, left and
	 * right vertically centered, in the frame's text color or yellow, each either outlined or
	 * shadowed.
	 */
	public void paintEdgeLabels(	Graphics2D g,
								Viewport viewport,
								HangingProtocolFrame frame,
								DicomImage currImage,
								Rectangle2D.Double bounds,
								Rectangle2D.Double area,
								Rectangle2D.Double region,
								boolean outlined,
								boolean relativeSize) {
		if (!isShowEdgeLabels()) return;
		if (currImage.getState() < 1) return;

		final int defaultSize = 12;
		int fontSize = defaultSize;
		// Relative sizing divides the smaller area side by 30, 45 or 60 (up to 512, up to 1024,
		// above) with a minimum of 5. For example, 800×600 gives 600/45 = 13. Otherwise the
		// smaller side divided by 28 is clamped between 7 and maxFontSize, so 600/28 = 21.4
		// becomes 18.
		if (relativeSize) {
			double minDimension = Math.min(area.width, area.height);
			double sizeRatio = 30.0f;
			if ((minDimension > 512) && (minDimension <= 1024)) {
				sizeRatio = 45.0f;
			} else if (minDimension > 1024) {
				sizeRatio = 60.0f;
			}
			fontSize = (int)Math.max((minDimension / sizeRatio), 5.0f);
		} else {
			fontSize = (int)Math.min(Math.max(Math.min(
				area.width, area.height) / 28.0f, 7.0f), getMaxFontSize());
		}
		if (frame != null) {
			// The frame factor scales the size, and adding 0.5 before truncating rounds it. For
			// example, 18 × 1.2 + 0.5 = 22.1 gives 22.
			fontSize = (int)((fontSize * frame.getFontSizeFactor()) + 0.5);
		}

		Font font = new Font(fontName, Font.PLAIN, fontSize);
		FontMetrics fm = g.getFontMetrics(font);
		// The overlay area excludes the bottom margin strip, so the bottom label stays above it.
		int gap = Math.max(viewport.getMarginX(), viewport.getMarginY());
		Rectangle2D.Double overlayArea = new Rectangle2D.Double(
			area.x, area.y, area.width, area.height - gap);
		double x = (int)overlayArea.x;
		double y = (int)overlayArea.y;
		double leftTextWidth = 0;

		g.setFont(font);
		Color lineColor = Color.YELLOW;
		if (frame != null) {
			lineColor = frame.getTextColor();
		}
		g.setColor(lineColor);
		FontRenderContext context = g.getFontRenderContext();
		// The array order is top, right, bottom, left, and empty entries are not drawn.
		String[] labels = buildEdgeLabels(currImage);
		if (labels[0].length() > 0) {
			//top title
			float textY = (float)(y + fm.getAscent());
			float textX = (float)(x + (overlayArea.width/2.0f) - (fm.stringWidth(labels[0])/2.0f));
			if (outlined) {
				drawOutlinedText(g, viewport, lineColor, labels[0], textX, textY);
			} else {
				drawShadowedText(g, viewport, lineColor, labels[0], textX, textY);
			}
		}
		if (labels[3].length() > 0) {
			//left
			float sideY = (float)(y + (overlayArea.height/2.0f) + fm.getAscent()/2);
			float textX = (float)(x + 5.0f);
			if (outlined) {
				drawOutlinedText(g, viewport, lineColor, labels[3], textX, sideY);
			} else {
				drawShadowedText(g, viewport, lineColor, labels[3], textX, sideY);
			}
		}
		if (labels[1].length() > 0) {
			//right
			float sideY = (float)(y + (overlayArea.height/2.0f) + fm.getAscent()/2);
			// The right label ends 5 pixels from the right edge, measured with the current font's
			// string width.
			float textX = (float)(x + overlayArea.width - 5.0f - fm.stringWidth(labels[1]));
			if (outlined) {
				drawOutlinedText(g, viewport, lineColor, labels[1], textX, sideY);
			} else {
				drawShadowedText(g, viewport, lineColor, labels[1], textX, sideY);
			}
		}
		if (labels[2].length() > 0) {
			//bottom title
			float textY = (float)(y + overlayArea.height - fm.getDescent() - fm.getLeading());
			float textX = (float)(x + (overlayArea.width/2.0f) - (fm.stringWidth(labels[2])/2.0f));
			if (outlined) {
				drawOutlinedText(g, viewport, lineColor, labels[2], textX, textY);
			} else {
				drawShadowedText(g, viewport, lineColor, labels[2], textX, textY);
			}
		}
	}

	/**
	 * Draws multi-line white text centered horizontally and stacked upward from the bottom of the
	 * area without the margin strip. Lines are split on newlines and drawn from last to first, so
	 * they read top to bottom.
	 */
	public void paintCenteredText(Graphics2D g,
								Viewport viewport,
								HangingProtocolFrame frame,
								String text,
								DicomImage currImage,
								Rectangle2D.Double bounds,
								Rectangle2D.Double area,
								Rectangle2D.Double region,
								boolean forceDraw,
								boolean relativeSize) {
		final int defaultSize = 12;
		int fontSize = defaultSize;
		int gap = Math.max(viewport.getMarginX(), viewport.getMarginY());
		Rectangle2D.Double overlayArea = new Rectangle2D.Double(
			area.x, area.y, area.width, area.height - gap);
		// Same font sizing as the edge labels, but measured on the area without the bottom margin.
		if (relativeSize) {
			double minDimension = Math.min(overlayArea.width, overlayArea.height);
			double sizeRatio = 30.0f;
			if ((minDimension > 512) && (minDimension <= 1024)) {
				sizeRatio = 45.0f;
			} else if (minDimension > 1024) {
				sizeRatio = 60.0f;
			}
			fontSize = (int)Math.max((minDimension / sizeRatio), 5.0f);
		} else {
			fontSize = (int)Math.min(Math.max(Math.min(
				overlayArea.width, overlayArea.height) / 28.0f, 7.0f), getMaxFontSize());
		}
		if (frame != null) {
			fontSize = (int)((fontSize * frame.getFontSizeFactor()) + 0.5);
		}

		Font font = new Font(fontName, Font.PLAIN, fontSize);
		FontMetrics fm = g.getFontMetrics(font);

		double x = (int)overlayArea.x;
		double y = (int)overlayArea.y;
		double leftTextWidth = 0;

		g.setFont(font);
		g.setColor(Color.WHITE);

		// Each line may take at most half the area width before it is shortened.
		int labelWidth = (int)(overlayArea.width / 2.0f);
		int lineHeight = fm.getAscent() + fm.getDescent();
		String[] lines = text.split("\n");
		String line;
		double textX = x;
		double textY = y + overlayArea.height - fm.getDescent() - fm.getLeading();
		for (int i = lines.length - 1; i >= 0; i--) {
			line = lines[i];
			// Empty lines are skipped without using vertical space.
			if ((line == null) || line.isEmpty()) {
				continue;
			}
			// One character is removed at a time until the line plus "..." fits in labelWidth,
			// then the ellipsis is appended.
			if (fm.stringWidth(line) > labelWidth) {
				do {
					line = line.substring(0, line.length() - 1);
				} while (fm.stringWidth(line + "...") > labelWidth);
				line = line + "...";
			}
			textX = x + ((overlayArea.width -fm.stringWidth(line)) / 2.0f);
			if (line.length() > 0) {
				g.drawString(line, (float)textX, (float)textY);
				textY -= lineHeight;
			}
		}
	}

	/**
	 * Draws the four corner text lists of the frame, resolving each entry through the resolver.
	 * Top corners stack downward from the top; bottom corners stack upward from above the bottom
	 * margin, last entry lowest. Left corners are left-aligned and right corners right-aligned, 5
	 * pixels from the edge. Nothing is drawn without a frame, a resolver or showText.
	 */
	public void paintInfoTable(Graphics2D g,
								Viewport viewport,
								HangingProtocolFrame frame,
								ElementValueResolver resolver,
								Rectangle2D.Double bounds,
								Rectangle2D.Double area,
								Rectangle2D.Double region,
								boolean outlined,
								double scale,
								boolean relativeSize) {
		if (frame == null || resolver == null) return;
		if (!showText) return;
		// The three current hints are saved so the finally block can put them back, including
		// after the early return when labelWidth is negative.
		Object textAA = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
		Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		Object rh = g.getRenderingHint(RenderingHints.KEY_RENDERING);
		try {
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

			final int defaultSize = 12;
			int fontSize = defaultSize;
			if (relativeSize) {
				double minDimension = Math.min(area.width, area.height);
				double sizeRatio = 30.0f;
				if ((minDimension > 512) && (minDimension <= 1024)) {
					sizeRatio = 45.0f;
				} else if (minDimension > 1024) {
					sizeRatio = 60.0f;
				}
				fontSize = (int)Math.max((minDimension / sizeRatio), 5.0f);
			} else {
				fontSize = (int)Math.min(Math.max(Math.min(
					area.width, area.height) / 28.0f, 7.0f), getMaxFontSize());
			}
			// Unlike the other text painters, the frame factor is always applied here because the
			// frame was checked to be non-null.
			fontSize = (int)((fontSize * frame.getFontSizeFactor()) + 0.5);

			Font font = new Font(fontName, Font.PLAIN, fontSize);
			FontMetrics fm = g.getFontMetrics(font);
			int lineHeight = fm.getAscent() + fm.getDescent();
			// Each corner column is limited to half the area width minus the width of "R  ". If
			// that is negative, nothing is drawn.
			int labelWidth = (int)(area.width / 2.0f - fm.stringWidth("R  "));
			if (labelWidth < 0) return;
			double x = (int)area.x;
			double y = (int)area.y;
			double bottomY = 0.0f;
			double topY = 0.0f;
			double textY = 0.0f;
			float textX = 0.0f;

			ArrayList topLeftList = frame.getTopLeftLines().getLines();
			ArrayList topRightList = frame.getTopRightLines().getLines();
			ArrayList bottomLeftList = frame.getBottomLeftLines().getLines();
			ArrayList bottomRightList = frame.getBottomRightLines().getLines();


			g.setFont(font);
			g.setColor(frame.getTextColor());
			FontRenderContext context = g.getFontRenderContext();

			int i;
			String labelText;
			topY = y + fm.getAscent();
			textY = topY;
			textX = (float)(x + 5.0f);

			// In the top corners the demo banner takes the first line, before any entries.
			if (isShowDemoBanner()) {
				drawShadowedText(g, viewport, frame.getTextColor(), demoText, textX, (float)textY);
				textY += lineHeight;
			}

			i = 0;
			for (; i < topLeftList.size(); ) {
				OverlayTextLines textLineFile = (OverlayTextLines)(topLeftList.get(i++));
				labelText = null;
				// Hidable entries are resolved only when showAllItems is set. Unresolved, null or
				// empty text is skipped without using a line.
				if (this.isShowAllItems() || !textLineFile.isHidable()) {
					//Query element evaluator for element contents.
					labelText = textLineFile.resolveText(resolver);
				}
				if (labelText == null || labelText.isEmpty()) {
					continue;
				}

				// Multi-line entries are wrapped into layouts of at most labelWidth and each
				// layout takes one line. Single-line entries are shortened with an ellipsis
				// instead.
				if (textLineFile.isMultiLine()) {
					//Perform line wrap.
					ArrayList<TextLayout> layouts = wrapLines(g, labelText, labelWidth);
					for (int lin = 0; lin < layouts.size(); lin++) {
						TextLayout layout = layouts.get(lin);
						if (outlined) {
							// Same stroke-then-fill halo as drawOutlinedLayout, written out in
							// place.
							Shape shape = layout.getOutline(null);
							g.translate(textX, (float)textY);
							Stroke current = g.getStroke();
							g.setStroke(outlineStroke);
							g.setColor(outlineColor);
							g.draw(shape);
							g.setStroke(current);
							g.setColor(frame.getTextColor());
							g.fill(shape);
							g.translate(-textX, (float)-textY);
						} else {
							drawShadowedLayout(g, viewport, frame.getTextColor(), layout, textX, (float)textY);
						}
						textY += lineHeight;
					}
				} else {
					//cut if too wide.
					if (fm.stringWidth(labelText) > labelWidth) {
						do {
							labelText = labelText.substring(0, labelText.length() - 1);
						} while (fm.stringWidth(labelText + "...") > labelWidth);
						labelText = labelText + "...";
					}
					if (labelText.length() > 0) {
						if (outlined) {
							drawOutlinedText(g, viewport, frame.getTextColor(), labelText, textX, (float)textY);
						} else {
							drawShadowedText(g, viewport, frame.getTextColor(), labelText, textX, (float)textY);
						}
						textY += lineHeight;
					}
				}
			}
			// The right column starts again at the top baseline, independent of how far the left
			// column went down.
			topY = y + fm.getAscent();
			textY = topY;
			if (isShowDemoBanner()) {
				textX = (float)(x + area.width - fm.stringWidth(demoText) - 5);
				drawShadowedText(g, viewport, frame.getTextColor(), demoText, textX, (float)textY);
				textY += lineHeight;
			}

			i = 0;
			for (; i < topRightList.size();) {
				OverlayTextLines textLineFile = (OverlayTextLines)(topRightList.get(i++));
				labelText = null;
				if (this.isShowAllItems() || !textLineFile.isHidable()) {
					//Query element evaluator for element contents.
					labelText = textLineFile.resolveText(resolver);
				}
				if (labelText == null || labelText.isEmpty()) {
					continue;
				}

				if (textLineFile.isMultiLine()) {
					//Perform line wrap.
					ArrayList<TextLayout> layouts = wrapLines(g, labelText, labelWidth);
					for (int lin = 0; lin < layouts.size(); lin++) {
						TextLayout layout = layouts.get(lin);
						// Wrapped right-column lines are aligned by their visible advance, which
						// leaves out trailing whitespace, so their right edges line up.
						textX = (float)(x + area.width - layout.getVisibleAdvance() - 5);
						if (outlined) {
							drawOutlinedLayout(g, viewport, frame.getTextColor(), layout, textX, (float)textY);
						} else {
							drawShadowedLayout(g, viewport, frame.getTextColor(), layout, textX, (float)textY);
						}
						textY += lineHeight;
					}
				} else {
					//cut if too wide.
					if (fm.stringWidth(labelText) > labelWidth) {
						do {
							labelText = labelText.substring(0, labelText.length() - 1);
						} while (fm.stringWidth(labelText + "...") > labelWidth);
						labelText = labelText + "...";
					}
					//right align
					textX = (float)(x + area.width - fm.stringWidth(labelText) - 5);
					if (labelText.length() > 0) {
						if (outlined) {
							drawOutlinedText(g, viewport, frame.getTextColor(), labelText, textX, (float)textY);
						} else {
							drawShadowedText(g, viewport, frame.getTextColor(), labelText, textX, (float)textY);
						}
						textY += lineHeight;
					}
				}
			}
			int gap = Math.max(viewport.getMarginX(), viewport.getMarginY());
			// The bottom baseline sits above the margin strip, the descent and the leading, and
			// lines move upward from there.
			bottomY = y + area.height - gap - fm.getDescent() - fm.getLeading();
			textY = bottomY;
			textX = (float)(x + 5.0f);

			// The list is walked from its last entry so that the last entry lands on the bottom
			// line and earlier entries stack above it.
			i = bottomLeftList.size() - 1;	//draw backward
			for (; i >= 0;) {
				OverlayTextLines textLineFile = (OverlayTextLines)(bottomLeftList.get(i--));
				labelText = null;
				if (this.isShowAllItems() || !textLineFile.isHidable()) {
					//Query element evaluator for element contents.
					labelText = textLineFile.resolveText(resolver);
				}
				if (labelText == null || labelText.isEmpty()) {
					continue;
				}

				if (textLineFile.isMultiLine()) {
					//Perform line wrap.
					ArrayList<TextLayout> layouts = wrapLines(g, labelText, labelWidth);
					// Wrapped layouts are also drawn last to first while moving upward, so the
					// wrapped text still reads top to bottom.
					for (int lin = layouts.size() - 1; lin >= 0; lin--) {
						TextLayout layout = layouts.get(lin);
						if (outlined) {
							drawOutlinedLayout(g, viewport, frame.getTextColor(), layout, textX, (float)textY);
						} else {
							drawShadowedLayout(g, viewport, frame.getTextColor(), layout, textX, (float)textY);
						}
						textY -= lineHeight;
					}
				} else {
					//cut if too wide.
					if (fm.stringWidth(labelText) > labelWidth) {
						do {
							labelText = labelText.substring(0, labelText.length() - 1);
						} while (fm.stringWidth(labelText + "...") > labelWidth);
						labelText = labelText + "...";
					}
					if (labelText.length() > 0) {
						if (outlined) {
							drawOutlinedText(g, viewport, frame.getTextColor(), labelText, textX, (float)textY);
						} else {
							drawShadowedText(g, viewport, frame.getTextColor(), labelText, textX, (float)textY);
						}
						textY -= lineHeight;
					}
				}
			}
			// In the bottom corners the banner is drawn after the entries, one line above the
			// highest of them.
			if (isShowDemoBanner()) {
				textX = (float)(x + 5.0f);
				drawShadowedText(g, viewport, frame.getTextColor(), demoText, textX, (float)textY);
				textY -= lineHeight;
			}

			// The right column also starts again at the bottom baseline.
			bottomY = y + area.height - gap - fm.getDescent() - fm.getLeading();
			textY = bottomY;

			i = bottomRightList.size() - 1;	//draw backward
			for (; i >= 0;) {
				OverlayTextLines textLineFile = (OverlayTextLines)(bottomRightList.get(i--));
				labelText = null;
				if (this.isShowAllItems() || !textLineFile.isHidable()) {
					//Query element evaluator for element contents.
					labelText = textLineFile.resolveText(resolver);
				}
				if (labelText == null || labelText.isEmpty()) {
					continue;
				}

				if (textLineFile.isMultiLine()) {
					//Perform line wrap.
					ArrayList<TextLayout> layouts = wrapLines(g, labelText, labelWidth);
					for (int lin = layouts.size() - 1; lin >= 0; lin--) {
						TextLayout layout = layouts.get(lin);
						textX = (float)(x + area.width - layout.getVisibleAdvance() - 5);
						if (outlined) {
							drawOutlinedLayout(g, viewport, frame.getTextColor(), layout, textX, (float)textY);
						} else {
							drawShadowedLayout(g, viewport, frame.getTextColor(), layout, textX, (float)textY);
						}
						textY -= lineHeight;
					}
				} else {
					//cut if too wide.
					if (fm.stringWidth(labelText) > labelWidth) {
						do {
							labelText = labelText.substring(0, labelText.length() - 1);
						} while (fm.stringWidth(labelText + "...") > labelWidth);
						labelText = labelText + "...";
					}
					//right align
					textX = (float)(x + area.width - fm.stringWidth(labelText) - 5);
					if (labelText.length() > 0) {
						if (outlined) {
							drawOutlinedText(g, viewport, frame.getTextColor(), labelText, textX, (float)textY);
						} else {
							drawShadowedText(g, viewport, frame.getTextColor(), labelText, textX, (float)textY);
						}
						textY -= lineHeight;
					}
				}
			}
			if (isShowDemoBanner()) {
				textX = (float)(x + area.width - fm.stringWidth(demoText) - 5);
				drawShadowedText(g, viewport, frame.getTextColor(), demoText, textX, (float)textY);
				textY -= lineHeight;
			}
		} finally {
			// Restored in finally, so an exception while resolving or drawing text does not leave
			// the changed hints on the shared graphics.
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, textAA);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, rh);
		}
	}

	/**
	 * Breaks text into TextLayouts no wider than labelWidth, using the graphics' current font and
	 * render context, so the caller must set the font first. Adding an attribute to an empty
	 * AttributedString throws IllegalArgumentException, and the callers here skip empty text
	 * before wrapping.
	 */
	public static ArrayList<TextLayout> wrapLines(Graphics2D g, String text, int labelWidth) {
		ArrayList<TextLayout> layouts = new ArrayList<TextLayout>();
		AttributedString attText = new AttributedString(text);
		attText.addAttribute(TextAttribute.FONT, g.getFont());
		AttributedCharacterIterator paragraph = attText.getIterator();
		int paragraphStart = paragraph.getBeginIndex();
		int paragraphEnd = paragraph.getEndIndex();
		FontRenderContext frc = g.getFontRenderContext();
		LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(paragraph, frc);
		lineMeasurer.setPosition(paragraphStart);
		// nextLayout moves the measurer forward by the characters it used, so the loop ends once
		// the whole paragraph is in layouts.
		while (lineMeasurer.getPosition() < paragraphEnd) {
			TextLayout layout = lineMeasurer.nextLayout(labelWidth);
			layouts.add(layout);
		}
		return layouts;
	}

	/**
	 * Returns labels in the order top, right, bottom, left. They come from the row and column
	 * direction vectors when all six components are set, otherwise from backslash-separated
	 * orientation letters, and then the image's transform ops are applied. A null image gives four
	 * empty strings.
	 */
	public static String[] buildEdgeLabels(DicomImage image) {
		String[] result = new String[4];
		result[0] = ""; //top
		result[1] = ""; //right
		result[2] = ""; //bottom
		result[3] = ""; //left

		if (image == null) {
			return result;
		}

		double xDirRowX = image.getRowX();
		double xDirRowY = image.getRowY();
		double xDirRowZ = image.getRowZ();
		double yDirColX = image.getColX();
		double yDirColY = image.getColY();
		double yDirColZ = image.getColZ();

		// Double.MAX_VALUE marks a component as unset. All six must be set to use the vectors.
		if ((xDirRowX != Double.MAX_VALUE)
			&& (xDirRowY != Double.MAX_VALUE)
			&& (xDirRowZ != Double.MAX_VALUE)
			&& (yDirColX != Double.MAX_VALUE)
			&& (yDirColY != Double.MAX_VALUE)
			&& (yDirColZ != Double.MAX_VALUE))
		{
			double epsilon = 0.01;
			String low;
			String high;
			Vector lows = new Vector();
			Vector highs = new Vector();
			double[] xdir = new double[3];
			xdir[0] = xDirRowX;
			xdir[1] = xDirRowY;
			xdir[2] = xDirRowZ;
			//sort by descending magnitude
			boolean changed = true;
			while (changed) {
				changed = false;
				for (int i = 0; i < (xdir.length - 1); i++) {
					if (Math.abs(xdir[i]) < Math.abs(xdir[i+1])) {
						changed = true;
						double tmp = xdir[i];
						xdir[i] = xdir[i+1];
						xdir[i+1] = tmp;
					}
				}
			}
			boolean lrDir = false;
			boolean paDir = false;
			boolean sfDir = false;
			for (int i = 0; i < xdir.length; i++) {
				// Each sorted value is matched back to its axis by equality with the original
				// component. The per-axis flags make sure each axis is used once, even when two
				// components are equal. A component within ±0.01 marks its axis as used but adds
				// no letter.
				if (xdir[i] == xDirRowX && lrDir == false) {
					if (xdir[i] > epsilon) {
						low = "R";
						high = "L";
						lows.addElement(low);
						highs.addElement(high);
					} else if (xdir[i] < -epsilon) {
						low = "L";
						high = "R";
						lows.addElement(low);
						highs.addElement(high);
					}
					lrDir = true;
				} else if (xdir[i] == xDirRowY && paDir == false) {
					if (xdir[i] > epsilon) {
						low = "A";
						high = "P";
						lows.addElement(low);
						highs.addElement(high);
					} else if (xdir[i] < -epsilon) {
						low = "P";
						high = "A";
						lows.addElement(low);
						highs.addElement(high);
					}
					paDir = true;
				} else if (xdir[i] == xDirRowZ && sfDir == false) {
					if (xdir[i] > epsilon) {
						low = "I";
						high = "S";
						lows.addElement(low);
						highs.addElement(high);
					} else if (xdir[i] < -epsilon) {
						low = "S";
						high = "I";
						lows.addElement(low);
						highs.addElement(high);
					}
					sfDir = true;
				}
			}
			// Row lows go to the left label and row highs to the right label, joined with "-". For
			// example, the row (0.8, −0.6, 0) gives left "R-P" and right "L-A".
			for (int i = 0; i < lows.size(); i++) {
				if (i > 0) result[3] = result[3] + "-";
				result[3] = result[3] + (String)lows.elementAt(i);
			}
			for (int i = 0; i < highs.size(); i++) {
				if (i > 0) result[1] = result[1] + "-";
				result[1] = result[1] + (String)highs.elementAt(i);
			}
			lows = new Vector();
			highs = new Vector();
			// The column vector is handled the same way. Its lows go to the top and its highs to
			// the bottom, so the column (0, 0, −1) gives top "S" and bottom "I".
			double[] ydir = new double[3];
			ydir[0] = yDirColX;
			ydir[1] = yDirColY;
			ydir[2] = yDirColZ;
			changed = true;
			while (changed) {
				changed = false;
				for (int i = 0; i < (ydir.length - 1); i++) {
					if (Math.abs(ydir[i]) < Math.abs(ydir[i+1])) {
						changed = true;
						double tmp = ydir[i];
						ydir[i] = ydir[i+1];
						ydir[i+1] = tmp;
					}
				}
			}
			lrDir = false;
			paDir = false;
			sfDir = false;
			for (int i = 0; i < ydir.length; i++) {
				if (ydir[i] == yDirColX && lrDir == false) {
					if (ydir[i] > epsilon) {
						low = "R";
						high = "L";
						lows.addElement(low);
						highs.addElement(high);
					} else if (ydir[i] < -epsilon) {
						low = "L";
						high = "R";
						lows.addElement(low);
						highs.addElement(high);
					}
					lrDir = true;
				} else if (ydir[i] == yDirColY && paDir == false) {
					if (ydir[i] > epsilon) {
						low = "A";
						high = "P";
						lows.addElement(low);
						highs.addElement(high);
					} else if (ydir[i] < -epsilon) {
						low = "P";
						high = "A";
						lows.addElement(low);
						highs.addElement(high);
					}
					paDir = true;
				} else if (ydir[i] == yDirColZ && sfDir == false) {
					if (ydir[i] > epsilon) {
						low = "I";
						high = "S";
						lows.addElement(low);
						highs.addElement(high);
					} else if (ydir[i] < -epsilon) {
						low = "S";
						high = "I";
						lows.addElement(low);
						highs.addElement(high);
					}
					sfDir = true;
				}
			}
			for (int i = 0; i < lows.size(); i++) {
				if (i > 0) result[0] = result[0] + "-";
				result[0] = result[0] + (String)lows.elementAt(i);
			}
			for (int i = 0; i < highs.size(); i++) {
				if (i > 0) result[2] = result[2] + "-";
				result[2] = result[2] + (String)highs.elementAt(i);
			}
		} else {
			//Without direction vectors, build the labels from the
			//backslash separated orientation letters.
			String imageOrientationPatient = image.getPatientId();
			if (imageOrientationPatient != null
					&& !imageOrientationPatient.isEmpty()) {
				String[] xySet = imageOrientationPatient.split("\\\\");
				if (xySet.length >= 2) {
					boolean validEdge;
					String y;
					String s;
					String high;
					validEdge = true;
					for (int i = 0; i < xySet[0].length(); i++) {
						if (i > 0) {
							result[1] = result[1] + "-";
							result[3] = result[3] + "-";
						}
						// For each letter, the mapped letter goes to the right label and the
						// mapped opposite letter to the left label. For example, "L" gives right
						// "L" and left "R", and "LP" gives right "L-P" and left "R-A".
						y = xySet[0].substring(i,i+1);
						s = axisLetters.get(y);
						// An unknown letter stops this part and clears both of its labels,
						// including separators that were already added.
						if (s == null) {
							validEdge = false;
							break;
						}
						result[1] = result[1] + s;
						high = oppositeLetters.get(y);
						result[3] = result[3] + axisLetters.get(high);
					}
					if (!validEdge) {
						result[1] = "";
						result[3] = "";
					}
					validEdge = true;
					for (int i = 0; i < xySet[1].length(); i++) {
						if (i > 0) {
							result[2] = result[2] + "-";
							result[0] = result[0] + "-";
						}
						// For the second part, "F" gives bottom "I" and top "S", because the
						// opposite of F is H, which is shown as S.
						y = xySet[1].substring(i,i+1);
						s = axisLetters.get(y);
						if (s == null) {
							validEdge = false;
							break;
						}
						result[2] = result[2] + s;
						high = oppositeLetters.get(y);
						result[0] = result[0] + axisLetters.get(high);
					}
					if (!validEdge) {
						result[2] = "";
						result[0] = "";
					}
				}
			}
		}

		//Apply the image's flips and rotations to the edge labels.
		ArrayList transformSequence = image.getTransformOps();
		String transformOp;
		for (int i = 0; i < transformSequence.size(); i++) {
			transformOp = (String)transformSequence.get(i);
			// The four labels are copied before any of them is reassigned, so each op reads only
			// the values from before it.
			String l0 = result[3];
			String r0 = result[1];
			String t0 = result[0];
			String b0 = result[2];
			if (transformOp.equalsIgnoreCase("F_H")) {
				//horizontal flip
				result[3] = r0;
				result[1] = l0;
			} else if (transformOp.equalsIgnoreCase("R_90")) {
				//rotate 90
				result[0] = l0;
				result[1] = t0;
				result[2] = r0;
				result[3] = b0;
			} else if (transformOp.equalsIgnoreCase("R_180")) {
				//rotate 180
				result[0] = b0;
				result[1] = l0;
				result[2] = t0;
				result[3] = r0;
			} else if (transformOp.equalsIgnoreCase("R_270")) {
				//rotate 270
				result[0] = r0;
				result[1] = b0;
				result[2] = l0;
				result[3] = t0;
			}
		}
		return result;
	}
}
