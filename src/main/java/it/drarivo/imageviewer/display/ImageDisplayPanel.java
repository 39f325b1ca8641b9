package it.drarivo.imageviewer.display;

import app.viewer.DicomImage;
import app.viewer.DisplaySettings;
import app.viewer.EditTool;
import app.viewer.ElementValueResolver;
import app.viewer.HangingProtocolFrame;
import app.viewer.ImageListener;
import app.viewer.Messages;
import app.viewer.OverlayTextElement;
import app.viewer.Seam;
import app.viewer.Series;
import app.viewer.SpineChain;
import app.viewer.Point3D;
import app.viewer.RectangleMeasure;
import app.viewer.Study;
import app.viewer.SwingUtils;
import app.viewer.ViewerSettings;
import app.viewer.Viewport;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.widgets.HighlightBorder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Base panel showing one <code>DicomImage</code> at a zoom factor and offset, with the overlays
 * painted by the shared display settings.
 */
public class ImageDisplayPanel extends JPanel implements ComponentListener, ImageListener, ImageDisplayListener,
		ImageModelListener, ElementValueResolver {

	/** Settings shared by every panel for painting overlays and burning images. */
	protected static DisplaySettings burner = new DisplaySettings();

	protected ImageViewer viewer2 = null;
	protected DicomImage image = null;
	protected int imageIndex = 0;
	/**
	 * Null only while the JPanel constructor runs, before the constructor body sets it;
	 * paintComponent then falls back to a plain panel paint.
	 */
	protected Object imageLock = null;

	protected int offsetX = 0;
	protected int offsetY = 0;
	protected float zoomFactor = 1f;
	/**
	 * A value of 0 or less means no override. A positive value beats both the given zoom and fit
	 * mode once the image is loaded, and it turns fit mode off.
	 */
	protected float zoomOverride = -1f;
	/**
	 * Integer.MIN_VALUE means unset. The cross is placed only when both pan overrides are set.
	 */
	protected int panXOverride = Integer.MIN_VALUE;
	protected int panYOverride = Integer.MIN_VALUE;
	protected boolean fitToPanel = true;
	/** 0 = left/top, 1 = center, 2 = right/bottom. */
	protected int horizontalAlign = 1;
	/**
	 * This uses the same 0/1/2 encoding as horizontalAlign. centerImage multiplies the free space
	 * by it and divides by 2.
	 */
	protected int verticalAlign = 1;

	protected String annotationText = null;
	protected String annotationTextSecondary = null;

	protected Seam selectedLink = null;
	protected ArrayList<Seam> selectedLinks = new ArrayList<Seam>();
	protected ArrayList<Seam> hoverLinks = new ArrayList<Seam>();
	protected ArrayList<SpineChain.Result> spineLabelEntries = new ArrayList<SpineChain.Result>();

	protected int drawCount = 0;
	/**
	 * Copied from the panel's inner area on each paint that has a loaded image. Otherwise the last
	 * values are kept.
	 */
	protected int contentX = 0;
	protected int contentY = 0;
	protected int contentWidth = 0;
	protected int contentHeight = 0;

	protected ZoomState zoomState = new ZoomState();
	protected EditTool overlay = null;
	protected int crossX = -1;
	protected int crossY = -1;
	protected int cursorValue = -1;
	protected int cursorX = -1;
	protected int cursorY = -1;

	/**
	 * Guarded by its own monitor. Events go to a copy of the list, so a listener may add or remove
	 * listeners during a callback.
	 */
	protected final ArrayList<DisplayListener2> listeners = new ArrayList<DisplayListener2>();

	/**
	 * Holds the scaled copy of the displayed image; the zoom threads fill it and the panel paints it.
	 */
	protected static class ZoomState extends ImageModel {
		/**
		 * paintFrame treats null as "no scaled copy yet".
		 */
		public BufferedImage getCurrent() {
			return getBufferedImage();
		}
	}

	/**
	 * Listeners are not registered here; initPanel must be called before the panel reacts to
	 * resizes, rescales or display events.
	 */
	public ImageDisplayPanel(ImageViewer viewer, int index) {
		super();
		this.viewer2 = viewer;
		this.imageIndex = index;
		this.imageLock = new Object();
		setBackground(Color.BLACK);
		setFocusable(true);
	}

	public static DisplaySettings getBurnerId() {
		return burner;
	}

	/** Registers the panel's listeners; paired with disposePanel. */
	public void initPanel() {
		addComponentListener(this);
		zoomState.addListener(this);
		if (viewer2 != null && viewer2.getDisplayManager() != null)
			viewer2.getDisplayManager().addListener(this);
	}

	public void disposePanel() {
		removeComponentListener(this);
		zoomState.removeListener(this);
		if (viewer2 != null && viewer2.getDisplayManager() != null)
			viewer2.getDisplayManager().removeListener(this);
		// Detaches the panel from its current image, but the image field is kept.
		updateListeners(image, null);
	}

	public void initialize() {
		initPanel();
	}

	public void release() {
		disposePanel();
	}

	// ---------------------------------------------------------------- image

	public DicomImage getDisplayedImage() {
		return image;
	}

	public DicomImage getImage() {
		return image;
	}

	public DicomImage getCurrentImage() {
		return image;
	}

	public DicomImage getPresentation() {
		return image;
	}

	public RenderedImage getRenderedImage() {
		DicomImage img = image;
		return (img != null) ? img.getRenderedImage() : null;
	}

	public Series getSeries() {
		return (image != null) ? image.getSeries() : null;
	}

	public Study getStudy() {
		Series series = getSeries();
		return (series != null) ? series.getStudy() : null;
	}

	public ScreenDisplayPanel getScreenPanel() {
		return (ScreenDisplayPanel) SwingUtilities.getAncestorOfClass(ScreenDisplayPanel.class, this);
	}

	public ScreenDisplayPanel getImageRenderer() {
		return getScreenPanel();
	}

	public int getPanelIndex() {
		return imageIndex;
	}

	public int getImageIndex() {
		return imageIndex;
	}

	public int getCurrentIndex() {
		return imageIndex;
	}

	/** Moves the image listener registration from the old image to the new one. */
	protected void updateListeners(DicomImage oldImage, DicomImage newImage) {
		// The same image, including null to null, has no registration to move.
		if (oldImage == newImage)
			return;
		if (oldImage != null)
			oldImage.removeListener(this);
		if (newImage != null)
			newImage.addListener(this);
	}

	public void setCurrentImage(DicomImage img, boolean repaint) {
		setCurrentImage(img, getZoomFactor(), isFitToPanel(), repaint);
	}

	/**
	 * Shows the given image; zoom and offsets are recomputed on the event thread once the image is
	 * set, and the display listeners are told when the image really changes.
	 */
	public void setCurrentImage(final DicomImage img, final float zoom, final boolean fit, final boolean repaint) {
		DicomImage oldImage;
		// The field is swapped at once under the lock, so the getters return the new image
		// immediately. Zoom and offsets depend on the panel size and are computed later on the
		// event thread.
		synchronized (imageLock) {
			oldImage = this.image;
			this.image = img;
			updateListeners(oldImage, img);
			SwingUtils.runOnEventThread(new Runnable() {
				public void run() {
					synchronized (imageLock) {
						float newZoom = zoom;
						if (image == null)
							newZoom = 1f;
						else if (zoomOverride > 0 && image.getState() >= 1)
							newZoom = zoomOverride;
						else if (fit && image.getState() >= 1)
							newZoom = getFitZoomFactor();
						if (newZoom != getZoomFactor())
							setZoomFactor(newZoom);
						// An override turns fit mode off, so that later resizes and paints do not
						// replace it.
						setFitToPanel(zoomOverride > 0 ? false : fit);
						if (fit && zoomOverride <= 0)
							centerImage();
						renderScaledImage();
						if (repaint)
							repaint();
						if ((panXOverride != Integer.MIN_VALUE) && (panYOverride != Integer.MIN_VALUE))
							setCrossPosition(panXOverride, panYOverride);
					}
				}
			}, false);
		}
		// The notification happens outside imageLock, so listeners that call back into the panel
		// do not run while holding it.
		if (oldImage != img) {
			notifyImageReplaced(this, oldImage, img);
			if (viewer2 != null && viewer2.getDisplayManager() != null)
				viewer2.getDisplayManager().fireDisplayedImageChanged(null, null, this, oldImage, img);
		}
	}

	public void setImage(DicomImage img, float zoom, boolean fit, boolean repaint) {
		setCurrentImage(img, zoom, fit, repaint);
	}

	public void setDisplayedImage(DicomImage img, float zoom, boolean fit, boolean repaint) {
		setImage(img, zoom, fit, repaint);
	}

	public void displayImage(DicomImage img, float zoom, boolean fit, boolean repaint) {
		setImage(img, zoom, fit, repaint);
	}

	/** Returns false, with an optional warning, while no loaded image is shown. */
	public boolean isReady(boolean showWarnings) {
		if (image != null && image.getState() >= 1)
			return true;
		if (showWarnings)
			SwingUtils.showInfoDialog(SwingUtilities.getWindowAncestor(this),
					Messages.getPrimaryLogger().getString("warn.dlg.noImagePanelSelectedWarn.msg"),
					Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
		return false;
	}

	// ---------------------------------------------------------------- listeners

	public void addListener(DisplayListener2 l) {
		synchronized (listeners) {
			// Null and duplicate listeners are ignored.
			if (l != null && !listeners.contains(l))
				listeners.add(l);
		}
	}

	public void removeListener(DisplayListener2 l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	public void addDisplayListener(DisplayListener2 l) {
		addListener(l);
	}

	public void removeDisplayListener(DisplayListener2 l) {
		removeListener(l);
	}

	protected ArrayList<DisplayListener2> getListenerList() {
		synchronized (listeners) {
			return new ArrayList<DisplayListener2>(listeners);
		}
	}

	public void notifyImageReplaced(ImageDisplayPanel panel, DicomImage oldImage, DicomImage newImage) {
		for (DisplayListener2 l : getListenerList())
			l.displayedImageChanged(panel, oldImage, newImage);
	}

	public void fireImageReplaced(ImageDisplayPanel panel, DicomImage oldImage, DicomImage newImage) {
		notifyImageReplaced(panel, oldImage, newImage);
	}

	protected void fireZoomChanged() {
		for (DisplayListener2 l : getListenerList())
			l.zoomFactorModified(this);
	}

	protected void fireDensityChanged() {
		for (DisplayListener2 l : getListenerList())
			l.densityValueChanged(this);
	}

	// ---------------------------------------------------------------- zoom and position

	public float getZoomFactor() {
		return zoomFactor;
	}

	public void setZoomFactor(float zoom) {
		// Non-positive zooms are rejected. An unchanged value returns early, so listeners only
		// hear about real changes.
		if (zoom <= 0 || zoom == zoomFactor)
			return;
		zoomFactor = zoom;
		fireZoomChanged();
	}

	public void clearZoomOverride() {
		zoomOverride = -1f;
	}

	public boolean isFitToPanel() {
		return fitToPanel;
	}

	public void setFitToPanel(boolean fit) {
		fitToPanel = fit;
	}

	public int getPanelWidth() {
		return getWidth() - getInsets().left - getInsets().right;
	}

	public int getPanelHeight() {
		return getHeight() - getInsets().top - getInsets().bottom;
	}

	/** The zoom at which the whole image fits the panel. */
	public float getFitZoomFactor() {
		RenderedImage ri = getRenderedImage();
		// Falls back to 1 while there is no image or the panel has no size yet.
		if (ri == null || ri.getWidth() <= 0 || ri.getHeight() <= 0 || getPanelWidth() <= 0 || getPanelHeight() <= 0)
			return 1f;
		// The smaller ratio keeps the aspect ratio and shows the whole image. For example, a
		// 400x300 panel and a 512x512 image give min(0.78, 0.586) = 0.586.
		return Math.min((float) getPanelWidth() / ri.getWidth(), (float) getPanelHeight() / ri.getHeight());
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetX(int x) {
		offsetX = x;
		repaint();
	}

	public void setOffsetY(int y) {
		offsetY = y;
		repaint();
	}

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
		repaint();
	}

	public Point getTranslation() {
		return new Point(offsetX, offsetY);
	}

	public void setTranslation(int x, int y) {
		setOffset(x, y);
	}

	public int getHorizontalAlign() {
		return horizontalAlign;
	}

	public void setHorizontalAlign(int align) {
		horizontalAlign = align;
	}

	public int getVerticalAlign() {
		return verticalAlign;
	}

	public void setVerticalAlign(int align) {
		verticalAlign = align;
	}

	/** Places the image in the row (vertical alignment) of the 3x3 layout grid. */
	public void setLayoutRow(int row) {
		setVerticalAlign(row);
		centerImage();
		repaint();
	}

	public void setLayoutColumn(int column) {
		setHorizontalAlign(column);
		centerImage();
		repaint();
	}

	/** Positions the scaled image in the panel according to the alignments. */
	public void centerImage() {
		RenderedImage ri = getRenderedImage();
		if (ri == null)
			return;
		int w = Math.round(ri.getWidth() * getZoomFactor());
		int h = Math.round(ri.getHeight() * getZoomFactor());
		// For example, with a 400 wide panel, no insets and a 300 wide image at zoom 1, align
		// 0/1/2 gives offset 0/50/100. An image wider than the panel gets a negative offset.
		offsetX = getInsets().left + (getPanelWidth() - w) * horizontalAlign / 2;
		offsetY = getInsets().top + (getPanelHeight() - h) * verticalAlign / 2;
	}

	public void refitImage() {
		// The override is cleared first, because componentResized and onBeforePaint keep
		// re-fitting only while no override is set.
		clearZoomOverride();
		setZoomFactor(getFitZoomFactor());
		setFitToPanel(true);
		centerImage();
		renderScaledImage();
		repaint();
	}

	public void fitImage() {
		refitImage();
	}

	public void resetView() {
		panXOverride = Integer.MIN_VALUE;
		panYOverride = Integer.MIN_VALUE;
		refitImage();
	}

	/** Zooms in or out by a quarter, keeping the panel center in place. */
	public void zoomByStep(boolean up) {
		if (getRenderedImage() == null)
			return;
		float oldZoom = getZoomFactor();
		// 1.25 and 0.8 are inverses, so a step in followed by a step out returns to the same zoom,
		// up to float rounding.
		float newZoom = up ? oldZoom * 1.25f : oldZoom * 0.8f;
		float fit = getFitZoomFactor();
		// A step beyond 10x or below 0.1x of the fit zoom is ignored, not clamped.
		if (newZoom > fit * 10f || newZoom < fit * 0.1f)
			return;
		// The image point under the panel center is computed with the old zoom, before it changes.
		// For example, width 400, offset 0 and zoom 1 give cx = 200; at zoom 1.25 the new offsetX
		// is 200 - 250 = -50.
		double cx = (getPanelWidth() / 2.0 - offsetX) / oldZoom;
		double cy = (getPanelHeight() / 2.0 - offsetY) / oldZoom;
		setZoomFactor(newZoom);
		// Fit mode is turned off so that the next paint or resize does not undo the manual zoom.
		setFitToPanel(false);
		clearZoomOverride();
		offsetX = (int) Math.round(getPanelWidth() / 2.0 - cx * newZoom);
		offsetY = (int) Math.round(getPanelHeight() / 2.0 - cy * newZoom);
		renderScaledImage();
		repaint();
	}

	public void zoomOut() {
		zoomByStep(false);
	}

	/** The image area on the panel, in panel coordinates. */
	public Rectangle getImageBounds() {
		RenderedImage ri = getRenderedImage();
		// no image yet (an MPR plane before its first reslice): the whole drawing area
		if (ri == null)
			return new Rectangle(getInsets().left, getInsets().top, getPanelWidth(), getPanelHeight());
		return new Rectangle(offsetX, offsetY, Math.round(ri.getWidth() * getZoomFactor()),
				Math.round(ri.getHeight() * getZoomFactor()));
	}

	/** The part of the image visible in the panel, in image pixel coordinates. */
	public Rectangle getVisibleImageRect() {
		Rectangle shown = getImageBounds().intersection(new Rectangle(getInsets().left, getInsets().top, getPanelWidth(), getPanelHeight()));
		if (shown.isEmpty())
			return new Rectangle(0, 0, 0, 0);
		float z = getZoomFactor();
		// The origin is truncated and the size rounded up, so partly visible pixels are included.
		// For example, at zoom 2 with offset -101, x = 50 and a 400 px width gives 200.
		return new Rectangle((int) ((shown.x - offsetX) / z), (int) ((shown.y - offsetY) / z),
				(int) Math.ceil(shown.width / z), (int) Math.ceil(shown.height / z));
	}

	/** The spine label matches found on the last paint. */
	public ArrayList<SpineChain.Result> getLinks() {
		// This is the live list, which paintComponent clears and refills on every paint.
		return spineLabelEntries;
	}

	/** Drops the pending pan position so a new drag starts from the current view. */
	public void resetOffsets() {
		panXOverride = Integer.MIN_VALUE;
		panYOverride = Integer.MIN_VALUE;
	}

	public void setCrossPosition(int x, int y) {
		crossX = x;
		crossY = y;
		repaint();
	}

	/** Stores the density sample under the cursor (-1 for none) and tells the listeners. */
	public void setCursorValue(int value, int x, int y) {
		cursorValue = value;
		cursorX = x;
		cursorY = y;
		fireDensityChanged();
	}

	public void updateCursorPosition(int value, int x, int y) {
		setCursorValue(value, x, y);
	}

	public String getCursorText() {
		DicomImage img = image;
		if (img == null || cursorValue < 0)
			return "";
		// the sampled value is in the viewer's internal range; formatPixelValue undoes it, rescale included
		return "(" + cursorX + ", " + cursorY + ") " + img.formatPixelValue(cursorValue);
	}

	// ---------------------------------------------------------------- overlay

	public EditTool getOverlay() {
		return overlay;
	}

	public void setOverlay(EditTool tool) {
		overlay = tool;
		repaint();
	}

	public void setEditTool(EditTool tool) {
		setOverlay(tool);
	}

	public void setActiveTool(EditTool tool) {
		setOverlay(tool);
	}

	public void clearAnnotationText() {
		annotationText = null;
		annotationTextSecondary = null;
		repaint();
	}

	public void setFocusBorder() {
		setBorder(new HighlightBorder(new Color(110, 188, 235)));
	}

	public void setPlainBorder() {
		setBorder(BorderFactory.createEmptyBorder());
	}

	/** The patient position (mm) of a panel point on the shown image plane; null without an image. */
	public Point3D mapPointFromView(int x, int y) {
		DicomImage img = image;
		if (img == null)
			return null;
		// The panel point is turned into image pixels using offset and zoom, then into mm using
		// pixel spacing, then moved along the row and column vectors from getCenterX/Y/Z.
		double u = (x - getOffsetX()) / getZoomFactor() * img.getPixelSpacingX(0, 0);
		double v = (y - getOffsetY()) / getZoomFactor() * img.getPixelSpacingY(0, 0);
		return new Point3D(img.getCenterX() + u * img.getRowX() + v * img.getColX(),
				img.getCenterY() + u * img.getRowY() + v * img.getColY(),
				img.getCenterZ() + u * img.getRowZ() + v * img.getColZ());
	}

	/** A rectangle drawn on the panel; only MPR panels act on it, by fitting their plane to it. */
	public void applyRectangle(RectangleMeasure rectangle, Rectangle selectionRect) {
	}

	/** Called when the display is reset; the base panel keeps no state to reset. */
	public void onDisplayReset() {
	}

	public boolean hasFocusBorder() {
		return getBorder() instanceof HighlightBorder;
	}

	/** The selection border is left out while a capture hides it (see MultiImagePanel.captureImage). */
	@Override
	protected void paintBorder(Graphics g) {
		if (burner.isSelectionVisible())
			super.paintBorder(g);
	}

	/** Slab syncing is only meaningful between MPR panels; the base panel keeps no slab. */
	public void syncSlab(ImageDisplayPanel sourcePanel) {
		// Only the selected link is cleared; paintEndpoints receives it on the next paint.
		selectedLink = null;
	}

	public String resolve(OverlayTextElement element) {
		return formatOverlayText(element);
	}

	public String formatOverlayText(OverlayTextElement element) {
		DicomImage img = image;
		return (img != null) ? img.resolve(element) : "";
	}

	// ---------------------------------------------------------------- rendering

	/** Queues a rescale of the displayed image at the current zoom. */
	public void renderScaledImage() {
		DicomImage img = image;
		// Skipped until the image is loaded and rendered.
		if (img == null || img.getState() < 1 || img.getRenderedImage() == null)
			return;
		// Source, scale and loaded flag are set together under the model's lock, so they change as
		// one unit.
		synchronized (zoomState.getLock()) {
			zoomState.setRenderedImage(img.getRenderedImage());
			zoomState.setScale(getZoomFactor());
			zoomState.setLoaded(true);
		}
		ZoomManager.getInstance().enqueue(zoomState);
	}

	/** Drops the scaled copy so the next paint cannot show stale pixels. */
	public void invalidateImageCache() {
		synchronized (zoomState.getLock()) {
			// Until the new copy arrives, paintFrame scales the source on the fly.
			zoomState.setBufferedImage(null);
		}
		renderScaledImage();
	}

	public void modelChanged(ImageModel model) {
		repaint();
	}

	protected void onBeforePaint() {
		// While fit mode holds and no override is set, every paint re-fits to the current panel
		// size.
		if (isFitToPanel() && zoomOverride <= 0) {
			float fit = getFitZoomFactor();
			if (fit != getZoomFactor()) {
				setZoomFactor(fit);
				centerImage();
				renderScaledImage();
			}
		}
	}

	protected void prepareGraphics(Graphics2D g2) {
		g2.setColor(getBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());
	}

	/** Draws the scaled image, or the source image scaled on the fly while no scaled copy is ready. */
	protected void paintFrame(Graphics2D g2, Rectangle2D.Double imageRect, Rectangle2D.Double panelRect) {
		DicomImage img = image;
		if (img == null || img.getState() < 1)
			return;
		BufferedImage scaled = zoomState.getCurrent();
		// The scaled copy is used only if it was made at the current zoom from the current source
		// image. Otherwise a copy from an earlier zoom or image would be drawn at the wrong size.
		if (scaled != null && zoomState.getScale() == getZoomFactor() && zoomState.getRenderedImage() == img.getRenderedImage()) {
			g2.drawImage(scaled, (int) imageRect.x, (int) imageRect.y, null);
		} else {
			AffineTransform at = AffineTransform.getTranslateInstance(imageRect.x, imageRect.y);
			at.scale(getZoomFactor(), getZoomFactor());
			g2.drawRenderedImage(img.getRenderedImage(), at);
		}
	}

	protected HangingProtocolFrame getOverlayFrame(DicomImage img) {
		return ViewerSettings.getInstance().getOverlayTexts().findByParams(img.getDataset());
	}

	@Override
	public void paintComponent(Graphics graphics) {
		if (imageLock == null) {
			super.paintComponent(graphics);
			return;
		}
		Graphics2D g2 = (Graphics2D) graphics;
		// The background is cleared first, so a panel without a loaded image paints plain
		// background.
		prepareGraphics(g2);
		DicomImage img = image;
		drawCount = 0;
		if (img == null || img.getState() < 1 || img.getRenderedImage() == null)
			return;
		onBeforePaint();
		// Adding 0.5 and truncating rounds positive sizes. For example, 512 * 0.586 = 300.03 gives
		// 300.
		int w = (int) (img.getRenderedImage().getWidth() * getZoomFactor() + 0.5);
		int h = (int) (img.getRenderedImage().getHeight() * getZoomFactor() + 0.5);
		Rectangle2D.Double imageRect = new Rectangle2D.Double(offsetX, offsetY, w, h);
		Rectangle2D.Double panelRect = new Rectangle2D.Double(getInsets().left, getInsets().top, getPanelWidth(), getPanelHeight());
		contentX = (int) panelRect.x;
		contentY = (int) panelRect.y;
		contentWidth = (int) panelRect.width;
		contentHeight = (int) panelRect.height;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// Recomputed on every paint for the current image and zoom.
		spineLabelEntries.clear();
		Study study = getStudy();
		if (study != null && study.getSpineLabelCount() > 0 && study.getSpineLabels() != null) {
			for (Object label : study.getSpineLabels())
				spineLabelEntries.add(((SpineChain) label).match(img, getZoomFactor()));
		}
		// Only the drawing calls are covered; the spine label matching above runs outside the try.
		try {
			paintFrame(g2, imageRect, panelRect);
			// reference lines of the selected image's series on this panel's image
			if (viewer2 != null && viewer2.getDisplayManager() != null)
				getBurnerId().paintEndpoints(g2, new Viewport(), img, viewer2.getDisplayManager().getSelectedImage(), imageRect, panelRect, panelRect, getZoomFactor(), false, selectedLink, null, null);
			getBurnerId().paintOverlay(g2, img, getOverlayFrame(img), this, imageRect, panelRect, panelRect, getZoomFactor(), false);
			// The cross is in panel coordinates with 8 px arms. The -1 defaults hide it.
			if (crossX >= 0 && crossY >= 0) {
				g2.setColor(Color.YELLOW);
				g2.drawLine(crossX - 8, crossY, crossX + 8, crossY);
				g2.drawLine(crossX, crossY - 8, crossX, crossY + 8);
			}
		} catch (Exception ex) {
			// painting problems must not break the panel
		}
	}

	/** The whole panel as it is on screen. */
	public BufferedImage getComponentImage() {
		// BufferedImage rejects a zero width or height, which the panel has before layout.
		BufferedImage bi = new BufferedImage(Math.max(1, getWidth()), Math.max(1, getHeight()), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		paint(g);
		g.dispose();
		return bi;
	}

	/** The given panel region (the visible image area when null) as painted on screen. */
	public BufferedImage renderRegion(Rectangle2D.Double region) {
		Rectangle r = (region != null) ? region.getBounds()
				: getImageBounds().intersection(new Rectangle(getInsets().left, getInsets().top, getPanelWidth(), getPanelHeight()));
		if (r.isEmpty())
			return null;
		BufferedImage all = getComponentImage();
		// Clipped to the captured image so getSubimage is never asked for pixels outside it.
		r = r.intersection(new Rectangle(0, 0, all.getWidth(), all.getHeight()));
		return r.isEmpty() ? null : all.getSubimage(r.x, r.y, r.width, r.height);
	}

	/** The full image at its own resolution with the overlays burnt in. */
	public BufferedImage getScreenshot() {
		return renderFull(true);
	}

	protected BufferedImage renderFull(boolean overlays) {
		DicomImage img = image;
		if (img == null || img.getState() < 1 || img.getRenderedImage() == null)
			return null;
		RenderedImage ri = img.getRenderedImage();
		// Drawn at the image's own resolution (zoom 1), so the overlay gets scale 1.0 and one
		// rectangle for image, panel and clip.
		BufferedImage bi = new BufferedImage(ri.getWidth(), ri.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.drawRenderedImage(ri, new AffineTransform());
		if (overlays) {
			Rectangle2D.Double all = new Rectangle2D.Double(0, 0, ri.getWidth(), ri.getHeight());
			getBurnerId().paintOverlay(g, img, getOverlayFrame(img), this, all, all, all, 1.0, false);
		}
		g.dispose();
		return bi;
	}

	/**
	 * The image for a print cell: the full image, or the part visible in the panel; printRect only
	 * gives the cell proportions, the caller scales the result into it.
	 */
	public BufferedImage renderForPrint(Rectangle2D.Double printRect, boolean overlays, boolean fullImage) {
		if (fullImage)
			return renderFull(overlays);
		BufferedImage full = renderFull(overlays);
		// In image pixels, which match renderFull's scale-1 output, so it can be cropped directly.
		Rectangle vis = getVisibleImageRect();
		// With nothing visible, the whole image is returned rather than null.
		if (full == null || vis.isEmpty())
			return full;
		vis = vis.intersection(new Rectangle(0, 0, full.getWidth(), full.getHeight()));
		return vis.isEmpty() ? full : full.getSubimage(vis.x, vis.y, vis.width, vis.height);
	}

	/** A small copy of the displayed image used as drag image. */
	public Image getExportImage() {
		BufferedImage bi = renderFull(false);
		if (bi == null)
			return null;
		// The longest side becomes 64 px. For example, 512x256 gives s = 0.125 and 64x32; the
		// Math.max(1, ...) keeps very thin images at least 1 px.
		float s = 64f / Math.max(bi.getWidth(), bi.getHeight());
		return bi.getScaledInstance(Math.max(1, (int) (bi.getWidth() * s)), Math.max(1, (int) (bi.getHeight() * s)), Image.SCALE_FAST);
	}

	public Image getDragCursor() {
		return getExportImage();
	}

	// ---------------------------------------------------------------- hooks

	/** The window of the displayed image changed: re-render it. */
	public void windowChanged(DicomImage img) {
		// Events from an image that is no longer displayed are ignored.
		if (img != null && img == image) {
			renderScaledImage();
			repaint();
		}
	}

	public void selectedImageDisplayPanelChanged(ImageDisplayPanel oldPanel, ImageDisplayPanel newPanel) {
		if (newPanel == this)
			setFocusBorder();
		else if (oldPanel == this)
			setPlainBorder();
		repaint();
	}

	public void hoverImageDisplayPanelChanged(ImageDisplayPanel oldPanel, ImageDisplayPanel newPanel) {
	}

	public void displayedViewingSeriesChangedInStudyPanel(DisplayItem sp, MultiImagePanel mip, Series oldSeries, Series newSeries) {
	}

	public void displayedImageChangedInStudyPanel(DisplayItem sp, MultiImagePanel mip, ImageDisplayPanel panel,
			DicomImage oldImage, DicomImage newImage) {
		// Reference lines come from the selected image, so a change of image in the selected panel
		// redraws the other panels.
		if (panel != this && viewer2.getDisplayManager().isSelectedPanel(panel))
			repaint();
	}

	public void seriesTilingChangedInStudyPanel(DisplayItem sp, int col, int row, int tileX, int tileY) {
	}

	public void movieStarted(MoviePlayer mp) {
	}

	public void movieStopped(MoviePlayer mp) {
	}

	// image listener: the image fires onClose when its window changes, onRefresh when its pixels
	// change and onZoom when its lookup table changes
	public void onOpen(DicomImage img) {
		repaint();
	}

	public void onClose(DicomImage img) {
		windowChanged(img);
	}

	public void onSave(DicomImage img) {
		repaint();
	}

	public void onDelete(DicomImage img) {
	}

	public void onRefresh(DicomImage img) {
		windowChanged(img);
	}

	public void onExport(DicomImage img) {
		repaint();
	}

	public void onSelect(DicomImage img) {
		repaint();
	}

	public void onPrint(DicomImage img) {
		windowChanged(img);
	}

	public void onZoom(DicomImage img) {
		windowChanged(img);
	}

	public void onRotate(DicomImage img) {
		windowChanged(img);
	}

	public void onFlip(DicomImage img) {
		repaint();
	}

	public void onReset(DicomImage img) {
		repaint();
	}

	public void onClear(DicomImage img) {
		repaint();
	}

	public void onImagesCompared(RenderedImage oldImage, RenderedImage newImage) {
		windowChanged(image);
	}

	public void componentResized(ComponentEvent e) {
		// Resizing re-fits only in fit mode without an override. A manual zoom keeps its factor
		// and offsets.
		if (isFitToPanel() && zoomOverride <= 0 && image != null) {
			setZoomFactor(getFitZoomFactor());
			centerImage();
			renderScaledImage();
		}
		repaint();
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
		repaint();
	}

	public void componentHidden(ComponentEvent e) {
	}
}
