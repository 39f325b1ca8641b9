package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * The series thumbnails of one study in the thumbnail bar
 */
public class ThumbStudyPanel extends JPanel
{
	private ImageViewer viewer = null;
	private ThumbMainPanel context = null;
	private Study study = null;
	private final ArrayList<ThumbSeriesPanel> seriesPanels = new ArrayList<ThumbSeriesPanel>();

	public ThumbStudyPanel(ImageViewer viewer, ThumbMainPanel context, Study study)
	{
		this.viewer = viewer;
		this.context = context;
		this.study = study;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBackground(Color.BLACK);
		// The titled border shows the formatted patient name.
		TitledBorder border = BorderFactory.createTitledBorder(PersonNameValue.formatPersonName(study.getPatientName()));
		border.setTitleColor(Color.LIGHT_GRAY);
		setBorder(border);
		refresh();
	}

	public ThumbMainPanel getContext()
	{
		return context;
	}

	public Study getStudy()
	{
		return study;
	}

	/**
	 * Adds panels for new series and new thumbnails to the existing ones
	 */
	public void refresh()
	{
		for (Series series : study.getSeriesList())
		{
			ThumbSeriesPanel panel = null;
			// Series are matched by identity. With no break, the last matching panel is the one
			// kept.
			for (ThumbSeriesPanel p : seriesPanels)
				if (p.getSeries() == series)
					panel = p;
			// A new panel fills itself when built. Existing ones only gain missing thumbnails, and
			// their panels are never removed here.
			if (panel == null)
			{
				panel = new ThumbSeriesPanel(viewer, this, series);
				seriesPanels.add(panel);
				add(panel);
			}
			else
				panel.refresh();
		}
		revalidate();
		repaint();
	}

	public void suspend()
	{
		for (ThumbSeriesPanel p : seriesPanels)
			p.suspend();
	}

	public void collect(ImageTransferable transferable)
	{
		for (ThumbSeriesPanel p : seriesPanels)
			p.collect(transferable);
	}

	/**
	 * Empties the series list, so the next refresh() rebuilds every series.
	 */
	public void detach()
	{
		for (ThumbSeriesPanel p : seriesPanels)
			p.detach();
		seriesPanels.clear();
		removeAll();
	}
}
