/*
 * Swing component that shows one DicomImage as a thumbnail inside a series strip and handles
 * selecting, opening and dragging that image. The constructor's updateLayout either queues
 * thumbnail generation on the owning ThumbMainPanel's loader when the image state is 1 or higher,
 * or sizes a square placeholder, and subscribes the panel to image events; onOpen queues
 * generation again later. The loader gets this panel as callback, and onThumbnailReady stores the
 * bitmap, resizes the panel and repaints. paintComponent draws the bitmap or a placeholder icon,
 * then status icons, an optional label and a one-based index. lock is held while image is read,
 * paintLock while the drawing offset is computed.
 */
package app.viewer;

import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ImageDisplayPanel2;
import it.drarivo.imageviewer.display.MultiImagePanel;
import it.drarivo.imageviewer.display.ScreenDisplayPanel;
import it.drarivo.imageviewer.display.DisplayItem;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;

public class ThumbnailPanel extends JPanel implements ImageListener, ThumbnailCallback, DragGestureListener, MouseListener
{
	/* Parent */
	private ImageViewer viewer = null;

	/* Parent ThumbSeriesPanel */
	private ThumbSeriesPanel icons = null;

	/* Sync object */
	protected final Object lock = new Object();

	/* Gui properties */
	private DicomImage image = null;
	/**
	 * Set by onThumbnailReady; while it is null for an image of state 1 or higher, paintComponent
	 * draws only the background.
	 */
	private BufferedImage thumb = null;
	private final Object paintLock = new Object();
	/**
	 * Top-left corner of the drawn bitmap, recomputed on every paint under paintLock: centred in
	 * the visible area, then shifted by the insets.
	 */
	private int imageX = 0;
	private int imageY = 0;
	/**
	 * Only changes once a thumbnail exists; see setHighlighted.
	 */
	private boolean highlighted = false;
	/**
	 * Drawn in yellow at the top left only when non-empty.
	 */
	private String label = "";
	/**
	 * Zero-based position in the strip; painted as index + 1 and passed to selectUpTo for
	 * shift-click ranges. Stays -1 until setIndex is called.
	 */
	private int index = -1;

	/**
	 * Constructor
	 */
	public ThumbnailPanel(ImageViewer viewer, ThumbSeriesPanel icons, DicomImage image)
	{
		/* Reference to the parent */
		this.viewer = viewer;
		this.icons = icons;

		/* Image to display */
		this.image = image;

		/* Other props */
		setLayout(null);
		setBackground(Color.BLACK);

		/* Update layout */
		updateLayout();

		/* Listen mouse */
		addMouseListener(this);

		/* Drag & Drop */
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
			this, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}

	/**
	 * Detach events listener
	 */
	public void detach()
	{
		/* Remove this panel from mouse listeners list */
		removeMouseListener(this);
		// Unsubscribing under lock matches updateLayout, which subscribes under the same lock.
		synchronized (lock) {
			if (image != null)
				image.removeListener(this);
		}
	}

	/**
	 * ImageListener method
	 */
	@Override
	public void onOpen(DicomImage image)
	{
		synchronized (lock) {
			// Images below state 1 have nothing to render; from state 1 on, generation is queued
			// with this panel passed as the callback for the result.
			if (this.image != null && this.image.getState() >= 1) {
				/* Queue this thumbnail generation as job */
				ThumbMainPanel viewer = getViewer();
				viewer.getThumbLoader().enqueue(this.image, this);
			}
		}
	}
	/**
	 * Only onOpen changes the thumbnail; these image events leave it as it is.
	 */
	@Override
	public void onFlip(DicomImage image)
	{
	}
	@Override
	public void onSave(DicomImage image)
	{
	}
	@Override
	public void onRotate(DicomImage image)
	{
	}
	@Override
	public void onZoom(DicomImage image)
	{
	}
	@Override
	public void onDelete(DicomImage image)
	{
	}
	@Override
	public void onReset(DicomImage image)
	{
	}
	@Override
	public void onClear(DicomImage image)
	{
	}
	@Override
	public void onPrint(DicomImage image)
	{
	}
	@Override
	public void onSelect(DicomImage image)
	{
	}
	@Override
	public void onClose(DicomImage image)
	{
	}
	@Override
	public void onRefresh(DicomImage image)
	{
	}
	@Override
	public void onExport(DicomImage image)
	{
	}
	@Override
	public void onImagesCompared(RenderedImage textCanvas, RenderedImage imageToCompare)
	{
	}

	/**
	 * ThumbnailCallback method
	 */
	@Override
	public void onThumbnailReady(BufferedImage thumb)
	{
		// Panel size follows the bitmap: a 94 x 94 thumb with 2-pixel insets on every side gives
		// 98 x 98. revalidate runs only when that differs from the current preferred size, so an
		// unchanged size does not relayout the strip.
		this.thumb = thumb;
		int currentWidth = this.thumb.getWidth();
		int currentHeight = this.thumb.getHeight();
		Insets insets = getInsets();
		Dimension d0 = getPreferredSize();
		Dimension d = new Dimension(currentWidth + insets.left + insets.right, currentHeight + insets.top + insets.bottom);
		if (!d0.equals(d))
		{
			setPreferredSize(d);
			revalidate();
		}

		// Repaint runs even when the size is unchanged, because the bitmap itself is new.
		repaint();
	}

	/**
	 * Get parent ThumbMainPanel
	 */
	public ThumbMainPanel getViewer()
	{
		// Walks from the series panel to its owning study panel and then to that panel's context,
		// returning null if either link is missing. Callers here use the result without a null
		// check, so those links must be set before thumbnails load, paint or receive mouse input.
		ThumbMainPanel viewer = null;
		ThumbStudyPanel owner;
		if (icons != null)
		{
			owner = icons.getOwner();
			if (owner != null)
				viewer = owner.getContext();
		}

		return viewer;
	}

	/**
	 * Set index
	 */
	public void setIndex(int index)
	{
		this.index = index;
	}

	/**
	 * Setup internal layout based on internal image/thumb
	 */
	private boolean updateLayout()
	{
		boolean ret = true;
		String tooltip;
		int width = 0;
		int height = 0;

		synchronized (lock) {
			if (this.image != null)
			{
				// A loadable image leaves width and height at 0, so the preferred size is set only
				// later by onThumbnailReady.
				if (this.image.getState() >= 1)
				{
					/* Queue this thumbnail generation as job */
					ThumbMainPanel viewer = getViewer();
					viewer.getThumbLoader().enqueue(this.image, this);
				}
				else
				{
					// Example: a thumbnail setting of 100 gives a 94 x 94 placeholder.
					width = ClientSettings.getInstance().getThumbnailsSize() - 6;
					height = width;
				}
				tooltip = this.image.buildInfoHtml();
			}
			else
			{
				// With no image the panel keeps a 1 x 1 size and no tooltip.
				width = 1;
				height = 1;
				this.image = null;
				this.thumb = null;
				tooltip = null;
			}

			/* Subscribe to this image events */
			if (this.image != null)
				this.image.addListener(this);
		}

		/* This is a tootip string */
		this.setToolTipText(tooltip);

		// Skipped when generation was queued, since width and height are still 0.
		if (width > 0 && height > 0)
		{
			/* Resize this panel */
			Insets insets = getInsets();
			Dimension d0 = getPreferredSize();
			Dimension d = new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
			if (!d0.equals(d))
			{
				setPreferredSize(d);
				revalidate();
			}
		}

		return ret;
	}

	/**
	 * Paint custom component
	 */
	@Override
	public void paintComponent(Graphics gr)
	{
		Graphics2D g = (Graphics2D) gr;

		if (lock == null)
			return;

		synchronized (lock) {
			Font str_font;
			String str;

			Insets insets = getInsets();
			// Background only when there is no image, or the image is loadable but its bitmap has
			// not arrived; an image of state 0 falls through to the placeholder icon.
			if (image == null ||
				(image.getState() >= 1 &&
				 thumb == null))
			{
				/* Paint only background */
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
				return;
			}

			DicomObject p = image.getDataset();
			Series series = image.getSeries();

			/* Get viewport settings */
			int x = 0;
			int y = 0;
			int width_to_paint = 0;
			int height_to_paint = 0;
			// When the grandparent is a scroll pane, its visible rectangle sets the area used for
			// centring and icon placement; otherwise the panel's own interior is used.
			Container parent = getParent().getParent();
			if (parent instanceof JScrollPane)
			{
				JScrollPane scroll = (JScrollPane) parent;
				Rectangle r = scroll.getViewport().getViewRect();
				x = (int) r.getX();
				y = (int) r.getY();
				width_to_paint = (int) r.getWidth();
				height_to_paint = (int) r.getHeight();
			}
			else
			{
				width_to_paint = getWidth() - insets.left - insets.right;
				height_to_paint = getHeight() - insets.top - insets.bottom;
			}

			/*
			 * First calculate placement of the image in the view
			 */
			synchronized (paintLock)
			{
				// Example: an 80-pixel-wide area and a 60-pixel-wide thumb give imageX = 10 before
				// the left inset is added; a thumb wider than the area stays at 0.
				imageX = 0;
				imageY = 0;
				if (image.getState() >= 1 &&
					thumb != null)
				{
					if (width_to_paint > thumb.getWidth())
						imageX = (width_to_paint - thumb.getWidth()) / 2;
					if (height_to_paint > thumb.getHeight())
						imageY = (height_to_paint - thumb.getHeight()) / 2;
				}
				imageX += insets.left;
				imageY += insets.top;
			} /* sync */

			/*
			 * If there is nothing to paint, then only paint empty areas
			 */
			if (width_to_paint == 0)
			{
				// A zero width falls back to clearing the whole clip rectangle instead of the
				// viewport area.
				Rectangle r = g.getClipBounds();
				g.setColor(getBackground());
				g.fillRect((int)r.x, (int)r.y, (int)r.width, (int)r.height);
			}
			else
			if (image.getState() == 0 ||
				thumb == null ||
				width_to_paint > thumb.getWidth() ||
				height_to_paint > thumb.getHeight())
			{
				// The area is cleared only when the bitmap is missing or smaller than it, since a
				// larger bitmap covers it anyway.
				g.setColor(getBackground());
				g.fillRect(x, y, width_to_paint, height_to_paint);
			}

			/* Draw anything */
			try {
				/* Draw the underlying image */
				if (image.getState() >= 1 && thumb != null)
					g.drawRenderedImage(thumb, AffineTransform.getTranslateInstance(imageX, imageY));
				else
				{
					/* Draw the placeholder icon instead */
					synchronized(ImageDisplayPanel2.getPlaceholderIconLock())
					{
						// The placeholder icon is shared and resized before each paint, so it is
						// used under its own lock; the box is half the smaller panel side, centred
						// in the panel.
						SVGIcon icon = ImageDisplayPanel2.getPlaceholderIcon();
						int box_side = Math.min(getWidth(), getHeight()) / 2;
						icon.setPreferredSize(new Dimension(box_side, box_side));
						icon.paintIcon(this, g, (getWidth() - box_side) / 2, (getHeight() - box_side) / 2);
					}
				}

				/* Setup rendering hints for better text quality */
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

				/* Draw extra icons */
				int icon_space = 4;
				// Icons sit in corners of the visible area: eye at the top-right edge, pencil one
				// icon width plus 4 pixels further left, cine at the bottom right for multi-frame
				// images of a series with cine.
				int icon_width = ThumbSeriesPanel.eyeIcon.getIconWidth();
				ScreenDisplayPanel screen = getViewer().getModel().getImagePanel();

				/* Draw the eye icon if the image is currently on screen */
				if (ViewerSettings.getInstance().isShowOnScreenImgsOnThumbs() && screen.containsImage(image))
					ThumbSeriesPanel.eyeIcon.paintIcon(this, g, x + width_to_paint - icon_width, y);

				// equalsNullSafe lets a null selection be compared without error.
				if (ViewerSettings.getInstance().isShowSelImgOnThumbs() &&
					ObjectUtil.equalsNullSafe(ImageViewer.getInstance().getDisplayManager().getSelectedImage(), image))
				{
					ThumbSeriesPanel.pencilIcon.paintIcon(this, g, x + width_to_paint - icon_width * 2 - icon_space, y);
				}

				/* Draw the cine icon for multi-frame images */
				if (p.getNumberOfFrames() > 1 && series.hasCine())
					ThumbSeriesPanel.cineIcon.paintIcon(this, g, x + width_to_paint - icon_width, y + height_to_paint - icon_width);

				/* Draw image instance label */
				if (label != null && label.length() > 0)
				{
					// The previous font is restored after the label so the index text starts from
					// the same font.
					g.setColor(Color.YELLOW);
					str_font = g.getFont();
					g.setFont(new Font("Dialog", Font.BOLD, SwingUtils.defaultFont.getSize()));
					g.drawString(label, 3 + insets.left, 12 + insets.top);
					g.setFont(str_font);
				}

				/* Draw some info */
				str = (index + 1) + "";
				str_font = g.getFont();
				// Font size scales with the thumbnail setting: 100 gives a 25-point number.
				Font infoFont = new Font("Dialog", Font.BOLD, ClientSettings.getInstance().getThumbnailsSize() / 4);
				g.setFont(infoFont);
				FontMetrics fm = g.getFontMetrics(infoFont);
				GlyphVector gv = infoFont.createGlyphVector(g.getFontRenderContext(), str);
				Rectangle2D infoRect = gv.getVisualBounds();
				int infoPad = 3;
				g.setColor(new Color(0, 0, 0, 128));
				// Half-transparent black box behind the number, padded 3 pixels beyond the glyph
				// bounds on each side and anchored 2 pixels inside the image corner.
				g.fillRect(imageX + 2 + (int)infoRect.getX() - infoPad, imageY + 2 - infoPad, (int)(infoRect.getWidth() + infoPad * 2), (int)(infoRect.getHeight() + infoPad * 2));
				g.setColor(new Color(255, 255, 255, 160));
				// drawString takes the baseline, so adding the glyph height puts the top of the
				// text near imageY + 2.
				g.drawString(str, imageX + 2, imageY + 2 + (int)infoRect.getHeight());
				g.setFont(str_font);

			} catch (Throwable e) {
				/* Ignore rendering exceptions */
				e.printStackTrace();
			}
		} /* sync (lock) */
	}

	/**
	 * Get image
	 */
	public DicomImage getImage()
	{
		return image;
	}

	/**
	 * Set as highlighted
	 */
	public void setHighlighted(boolean value)
	{
		// Ignored until a thumbnail exists, so a placeholder cannot be highlighted; the border is
		// rebuilt only when the value changes.
		if (thumb != null && highlighted != value)
		{
			highlighted = value;
			if (highlighted)
				setBorder(new LineBorder(Color.YELLOW, 2));
			else
				setBorder(null);
			repaint();
		}
	}

	/**
	 * Is thumb highlighted
	 */
	public boolean isHighlighted()
	{
		return highlighted;
	}

	/**
	 * Finalizes
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable
	{
		if (image != null)
		{
			image = null;
			thumb = null;
		}
		viewer = null;
		super.finalize();
	}

	/**
	 * Mouse listener
	 */
	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	/**
	 * Mouse listener
	 */
	@Override
	public void mousePressed(MouseEvent e)
	{
		// A double press either hands an image with an action to the display manager, or
		// highlights this thumb, switches the screen to the image's study and shows the image in
		// the selected study panel.
		if (e.getClickCount() == 2)
		{
			boolean control = false;
			boolean shift = false;
			boolean alt = false;
			control = ((e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK);
			shift = ((e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) == MouseEvent.SHIFT_DOWN_MASK);
			alt = ((e.getModifiersEx() & MouseEvent.ALT_DOWN_MASK) == MouseEvent.ALT_DOWN_MASK);

			ThumbMainPanel viewer = getViewer();
			ScreenDisplayPanel screen = viewer.getModel().getImagePanel();
			MultiImagePanel main_panel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
			DisplayItem stpanel = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
			Study current_study = image.getSeries().getStudy();

			// This branch uses the ImageViewer field, while the other branch uses the local
			// ThumbMainPanel named viewer.
			if (image.getAction() != null)
			{
				/* Invoke external viewer */
				this.viewer.getDisplayManager().displayImageInPanel(image, null);
			}
			else
			{
				if (stpanel != null)
					stpanel.ungroupViews(); // ungroup active views

				// suspendViews comes before setHighlighted here, as in mouseReleased and
				// dragGestureRecognized.
				viewer.suspendViews();
				this.setHighlighted(true);

				/* Switch screens */
				screen.getStudyPanel(current_study);

				if (main_panel != null)
				{
					/* Force update of main panel */
					if (stpanel == null || stpanel.getStudy() == null || stpanel.getStudy().equals(current_study))
					{
						// Reached only when no series panel is selected, it has no study, or its
						// study equals the clicked image's study.
						main_panel.showImage(image, 0, 1.0f, true, true, true);
						main_panel.showFrame(0, 1.0f, true);
					}
				}
			}
		}
	}

	/**
	 * Mouse listener
	 */
	@Override
	public void mouseReleased(MouseEvent e)
	{
		boolean control = false;
		boolean shift = false;

		/* Single click */
		control = ((e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK);
		shift = ((e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) == MouseEvent.SHIFT_DOWN_MASK);

		ThumbMainPanel viewer = getViewer();
		viewer.getModel();
		DisplayItem stpanel = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
		if (stpanel != null)
			stpanel.ungroupViews(); // ungroup active views
		// Every release, whatever the modifiers, ungroups the selected series panel and calls
		// resetOtherViews for the image's study before selection changes.
		viewer.resetOtherViews(image.getSeries().getStudy());

		// Plain click selects this thumb, control toggles it, shift alone selects up to this
		// index; with both held, control wins.
		if (!control && !shift)
		{
			/* Switch selected element */
			viewer.suspendViews();
			this.setHighlighted(true);
		}
		else
		if (control)
		{
			/* Toggle myself */
			setHighlighted(!isHighlighted());
		}
		else
		if (shift)
		{
			/* Select/Deselect range */
			if (icons != null)
				icons.selectUpTo(index);
		}
	}

	/**
	 * Mouse listener
	 */
	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	/**
	 * Mouse listener
	 */
	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	/**
	 * This object implements DragGestureListener
	 */
	@Override
	public void dragGestureRecognized(DragGestureEvent dge)
	{
		ThumbMainPanel viewer = getViewer();

		/*
		 * Commit the selected item and form the transferable data
		 */
		if (!isHighlighted())
		{
			// Dragging an unselected thumb first selects it exactly as a plain click would.
			viewer.suspendViews();
			setHighlighted(true);
		}

		/* Build transferable */
		ImageTransferable transferable = viewer.collectStudyState();
		transferable.setName("DragFromThumbImage");

		// The dragged study comes from the first image in the transferable and stays null when
		// there is no image or that image has no series.
		Study dragged_study = null;
		if (transferable.getImageCount() > 0)
		{
			Series series = transferable.getImage(0).getSeries();
			if (series != null)
				dragged_study = series.getStudy();
		}
		this.viewer.getDisplayManager().setDraggedStudy(dragged_study);

		/* Start drag & drop */
		dge.startDrag(
			DragSource.DefaultCopyDrop, thumb, // drag cursor, drag image
			new Point(0,-32), // drag image offset
			transferable,  // data
			this.viewer.getDisplayManager()); // DragSourceListener
	}
}
