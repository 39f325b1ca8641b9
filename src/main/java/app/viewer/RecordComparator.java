package app.viewer;

import java.util.Comparator;

/**
 * Orders directory records: sort mode 2 by study date and time, any other mode by the records'
 * natural order; descending when not ascending.
 */
public class RecordComparator implements Comparator
{
	private int sortMode = 0;
	private boolean ascending = true;

	public void setSortMode(int sortMode)
	{
		this.sortMode = sortMode;
	}

	public void setAscending(boolean ascending)
	{
		this.ascending = ascending;
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		int result;
		if (sortMode == 2 && o1 instanceof Study2 && o2 instanceof Study2)
		{
			Study2 s1 = (Study2) o1;
			Study2 s2 = (Study2) o2;
			// Compared as text, which orders fixed-width digit values such as DICOM DA and TM
			// correctly; a missing date or time counts as empty and sorts first when ascending.
			result = dateTime(s1.getStudyDate(), s1.getStudyTime()).compareTo(dateTime(s2.getStudyDate(), s2.getStudyTime()));
		}
		else
		{
			// Any other pair must be DicomRecords; the first one's compareTo decides.
			result = ((DicomRecord) o1).compareTo(o2);
		}
		return ascending ? result : -result;
	}

	private static String dateTime(String date, String time)
	{
		return (date == null ? "" : date.trim()) + (time == null ? "" : time.trim());
	}
}
