/*
 * Holds a uniquely identified, ordered set of studies without duplicates or nulls, starting with
 * the given panel's study followed by the listed ones, plus preset entries keyed by name.
 */
package it.drarivo.imageviewer.display;

import app.viewer.Study;
import app.viewer.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SeriesSelection
{
	private String uid;
	private ArrayList<Study> series = new ArrayList<Study>();
	private HashMap<String, PresetEntry> entries = new HashMap<String, PresetEntry>();

	public SeriesSelection(DisplayItem panel, List<Study> series)
	{
		uid = StringUtils.nextUniqueId();

		addSeries(panel.getStudy());

		if (series != null)
		{
			for (int i = 0; i < series.size(); i++)
			{
				addSeries(series.get(i));
			}
		}
	}

	public String getUid()
	{
		return uid;
	}

	public PresetEntry getEntry(String name)
	{
		return entries.get(name);
	}

	public ArrayList<Study> getSeries()
	{
		// Returns the internal list itself, so changes made through it skip the duplicate check in
		// addSeries().
		return series;
	}

	public boolean containsSeries(Study series)
	{
		return this.series.contains(series);
	}

	public void putEntry(String name, PresetEntry presetEntry)
	{
		entries.put(name, presetEntry);
	}

	public final void addSeries(Study series)
	{
		if ((series != null) && !this.series.contains(series))
		{
			this.series.add(series);
		}
	}

	public void removeSeries(Study series)
	{
		this.series.remove(series);
	}
}
