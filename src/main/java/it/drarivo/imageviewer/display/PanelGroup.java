/*
 * Coordinates a group of DisplayItems whose series panels, taken in order, act as one continuous
 * strip of series slots. Paging through nextSeries() and previousSeries() flattens the slots,
 * checks that the shown series indices are consecutive and shifts every slot through scrollTo().
 * showImage() places an image into a slot, possibly inserting a new panel and redistributing slots
 * across the items. The panels list is guarded by its own monitor.
 */
package it.drarivo.imageviewer.display;

import app.viewer.DicomImage;
import app.viewer.Preset;
import app.viewer.Series;
import app.viewer.Study;

import it.drarivo.imageviewer.ImageViewer;

import java.util.ArrayList;

public class PanelGroup
{
	protected ImageViewer viewer;
	/**
	 * Study whose series count bounds forward paging; set by setSeries() and whenever an image is
	 * placed.
	 */
	protected Study currentSeries = null;

	protected final ArrayList<DisplayItem> panels = new ArrayList<DisplayItem>();

	public PanelGroup(ImageViewer viewer)
	{
		this.viewer = viewer;
	}

	public void addPanel(DisplayItem panel)
	{
		synchronized (panels)
		{
			panels.add(panel);
		}
	}

	public void setSeries(Study study)
	{
		currentSeries = study;
	}

	public void nextSeries()
	{
		ArrayList<MultiImagePanel> panels = new ArrayList<MultiImagePanel>();

		synchronized (this.panels)
		{
			for (int i = 0; i < this.panels.size(); i++)
			{
				panels.addAll(this.panels.get(i).getSeriesPanels());
			}
		}

		boolean sequential = true;
		int lastIndex = -1;
		MultiImagePanel panel = null;

		// Empty slots are skipped; paging happens only if the shown indices rise by one each, e.g.
		// slots showing 0,1,2,3 give lastIndex 3 and scroll to 4 so they show 4..7. With nothing
		// shown lastIndex stays -1 and paging goes to 0.
		for (int i = 0; i < panels.size(); i++)
		{
			panel = panels.get(i);

			if (panel.getSeries() != null)
			{
				if (lastIndex == -1)
				{
					lastIndex = panel.getSeries().getIndex();
				}
				else if (panel.getSeries().getIndex() == (lastIndex + 1))
				{
					lastIndex = panel.getSeries().getIndex();
				}
				else
				{
					sequential = false;
					break;
				}
			}
		}

		if (sequential)
		{
			int newIndex = (lastIndex + 1);

			if (newIndex < currentSeries.getSeriesCount())
			{
				scrollTo(newIndex);
			}
		}
	}

	public void previousSeries()
	{
		ArrayList<MultiImagePanel> panels = new ArrayList<MultiImagePanel>();

		synchronized (this.panels)
		{
			for (int i = 0; i < this.panels.size(); i++)
			{
				panels.addAll(this.panels.get(i).getSeriesPanels());
			}
		}

		int lastIndex = -1;
		boolean sequential = true;
		MultiImagePanel thumbnailPanel = null;

		// Scanning backwards leaves lastIndex at the lowest shown index; a page back subtracts the
		// slot count, empty slots included: 4 slots showing 2..5 give -2, raised to 0, while slots
		// already starting at 0 give -4 and stay put.
		for (int i = (panels.size() - 1); i >= 0; i--)
		{
			thumbnailPanel = panels.get(i);

			if (thumbnailPanel.getSeries() != null)
			{
				if (lastIndex == -1)
				{
					lastIndex = thumbnailPanel.getSeries().getIndex();
				}
				else if (thumbnailPanel.getSeries().getIndex() == (lastIndex - 1))
				{
					lastIndex = thumbnailPanel.getSeries().getIndex();
				}
				else
				{
					sequential = false;
					break;
				}
			}
		}

		if (sequential)
		{
			int newIndex = (lastIndex - panels.size());

			if ((newIndex < 0) && (lastIndex > 0))
			{
				newIndex = 0;
			}

			if (newIndex >= 0)
			{
				scrollTo(newIndex);
			}
		}
	}

	/**
	 * Each item starts where the previous one's slots end: with items of 4 and 2 panels,
	 * scrollTo(6) makes them show from 6 and from 10.
	 */
	public void scrollTo(int index)
	{
		synchronized (panels)
		{
			int ndx = 0;

			for (int i = 0; i < panels.size(); i++)
			{
				panels.get(i).showSeriesFrom(index + ndx, false);

				ndx += panels.get(i).getPanelCount();
			}
		}
	}

	public void showImage(DicomImage image)
	{
		ArrayList<MultiImagePanel> panels = new ArrayList<MultiImagePanel>();

		synchronized (this.panels)
		{
			for (int i = 0; i < this.panels.size(); i++)
			{
				panels.addAll(this.panels.get(i).getSeriesPanels());
			}
		}

		synchronized (panels)
		{
			currentSeries = image.getSeries().getStudy();

			Preset preset = this.panels.get(0).getPreset();

			// Images are placed only when the first item has no preset, a type 0 preset, or a type
			// 1 preset whose data enables auto hanging; otherwise only the refresh below runs.
			if ((preset == null) || (preset.getType() == 0) || ((preset.getType() == 1) && (preset.getData() != null) && preset.getData().isAutoHanging()))
			{
				placeImage(image, panels);
			}
		}

		synchronized (this.panels)
		{
			for (int i = 0; i < this.panels.size(); i++)
			{
				this.panels.get(i).refreshDisplay();
			}
		}
	}

	private void placeImage(DicomImage image, ArrayList<MultiImagePanel> panels)
	{
		Series series = image.getSeries();
		boolean layoutChanged = false;
		boolean complete = false;
		int count = panels.size();

		currentSeries = image.getSeries().getStudy();

		synchronized (panels)
		{
			// A panel already showing the series takes the image; otherwise the first empty slot
			// does, or a new panel is inserted before the first non-active panel whose series
			// sorts after this one. If none qualifies the image is not placed.
			MultiImagePanel panel = findBySeries(series, panels);

			if (panel == null)
			{
				for (int i = 0; i < panels.size(); i++)
				{
					DisplayItem sdp = panels.get(i).getStudyPanel();

					Series sd = panels.get(i).getSeries();

					if (sd == null)
					{
						panels.get(i).displayImage(image);

						complete = true;

						break;
					}
					else if (!panels.get(i).hasActivePanel() && (series.compareTo(sd) < 0))
					{
						layoutChanged = true;

						int index = panels.get(i).getIndex();

						panel = new MultiImagePanel(viewer, sdp, index);

						panel.displayImage(image);

						panels.add(i, panel);

						complete = true;

						break;
					}
				}

			}
			else
			{
				panel.displayImage(image);
			}

			// An insertion shifts later panels by one, so slots are redistributed across items and
			// the list cut back to its original length, dropping the last panel.
			if (layoutChanged)
			{
				layoutPanels(panels);

				trimPanels(panels, count);
			}
		}
	}

	private void layoutPanels(ArrayList<MultiImagePanel> oldPanels)
	{
		synchronized (panels)
		{
			int current = 0;

			for (int i = 0; i < panels.size(); i++)
			{
				DisplayItem sdp = panels.get(i);

				// Each item takes slots from oldPanels starting at the running offset, so a 2x2
				// item followed by a 1x2 item start at slots 0 and 4.
				sdp.assignPanels(oldPanels, current);

				current += (sdp.getTileRows() * sdp.getTileColumns());
			}
		}
	}

	private boolean trimPanels(ArrayList<MultiImagePanel> panels, int count)
	{
		boolean modified = false;

		synchronized (panels)
		{
			while (panels.size() > count)
			{
				MultiImagePanel sdp2 = panels.get(panels.size() - 1);

				sdp2.getStudyPanel().invalidateLayout();

				// A dropped panel that is currently selected is deselected so the display manager
				// does not keep it as its selection.
				if ((ImageViewer.getInstance().getDisplayManager().getSelectedPanel() != null) && ImageViewer.getInstance().getDisplayManager().getSelectedPanel().equals(sdp2))
				{
					ImageViewer.getInstance().getDisplayManager().setSelectedPanel((ImageDisplayPanel) null);
				}

				sdp2.refresh();

				panels.remove((panels.size() - 1));
			}
		}
		return modified;
	}

	private MultiImagePanel findBySeries(Series series, ArrayList<MultiImagePanel> panels)
	{
		synchronized (panels)
		{
			for (int i = 0; i < panels.size(); i++)
			{
				if ((panels.get(i).getSeries() != null) && (panels.get(i).getSeries().equals(series)))
				{
					return panels.get(i);
				}
			}

			return null;
		}
	}
}
