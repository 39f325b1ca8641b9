package app.viewer;

import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Thumbnails of one series inside a ThumbStudyPanel: the first image in mode 0, every image in
 * the other modes of the thumbnail bar.
 */
public class ThumbSeriesPanel extends JPanel
{
	/* Marks painted over the thumbnails */
	public static final SVGIcon eyeIcon = createIcon("Eye.svg");
	/**
	 * The marks are loaded once for all panels, at 16x16.
	 */
	public static final SVGIcon pencilIcon = createIcon("Edit.svg");
	public static final SVGIcon cineIcon = createIcon("Play.svg");

	private ImageViewer viewer = null;
	private ThumbStudyPanel owner = null;
	private Series series = null;
	private final ArrayList<ThumbnailPanel> thumbs = new ArrayList<ThumbnailPanel>();

	public ThumbSeriesPanel(ImageViewer viewer, ThumbStudyPanel owner, Series series)
	{
		this.viewer = viewer;
		this.owner = owner;
		this.series = series;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBackground(Color.BLACK);
		refresh();
	}

	private static SVGIcon createIcon(String name)
	{
		SVGIcon icon = SwingUtils.loadSvgIcon(name);
		icon.setPreferredSize(new Dimension(16, 16));
		return icon;
	}

	public ThumbStudyPanel getOwner()
	{
		return owner;
	}

	public Series getSeries()
	{
		return series;
	}

	/**
	 * Adds the thumbnails of images not shown yet
	 */
	public void refresh()
	{
		// Mode 0 shows at most one thumbnail, and none for an empty series.
		int count = (owner.getContext().getMode() == 0) ? Math.min(1, series.getImageCount()) : series.getImageCount();
		for (int i = 0; i < count; i++)
		{
			DicomImage image = series.getImage(i);
			// Null images and images already shown are skipped, so refresh only ever appends.
			if (image == null || findThumb(image) != null)
				continue;
			ThumbnailPanel thumb = new ThumbnailPanel(viewer, this, image);
			// The index is the position in this panel. Skipped null images make it differ from the
			// series index.
			thumb.setIndex(thumbs.size());
			thumbs.add(thumb);
			add(thumb);
		}
		revalidate();
		repaint();
	}

	private ThumbnailPanel findThumb(DicomImage image)
	{
		for (ThumbnailPanel t : thumbs)
			if (t.getImage() == image)
				return t;
		return null;
	}

	/**
	 * Highlights the thumbnails from the first highlighted one (or the first) up to index
	 */
	public void selectUpTo(int index)
	{
		// The anchor is the first highlighted thumbnail, or 0. The range is inclusive and works in
		// both directions: with the anchor at 2, index 5 highlights 2..5 and index 0 highlights
		// 0..2.
		int from = 0;
		for (int i = 0; i < thumbs.size(); i++)
			if (thumbs.get(i).isHighlighted())
			{
				from = i;
				break;
			}
		for (int i = 0; i < thumbs.size(); i++)
			thumbs.get(i).setHighlighted(i >= Math.min(from, index) && i <= Math.max(from, index));
	}

	public void suspend()
	{
		for (ThumbnailPanel t : thumbs)
			t.setHighlighted(false);
	}

	public void collect(ImageTransferable transferable)
	{
		for (ThumbnailPanel t : thumbs)
			if (t.isHighlighted())
				transferable.addImage(t.getImage());
	}

	/**
	 * The thumbnails are detached before being dropped. A later refresh() rebuilds them.
	 */
	public void detach()
	{
		for (ThumbnailPanel t : thumbs)
			t.detach();
		thumbs.clear();
		removeAll();
	}
}
