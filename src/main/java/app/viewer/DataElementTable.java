package app.viewer;

import it.drarivo.medicalcore.dictionary.DicomDictionary;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Data elements to anonymize, kept sorted by tag with at most one entry per tag, shown as a table
 * of tag, name and replacement value. A null value means the element is cleared.
 */
public class DataElementTable extends AbstractTableModel {
	private final Vector<TagValue> elements = new Vector<TagValue>();

	/**
	 * Each entry goes through TagValue.copy() into a new list, so adding or removing entries in
	 * one table leaves the other unchanged.
	 */
	public DataElementTable copy() {
		DataElementTable table = new DataElementTable();
		for (TagValue tv : elements)
			table.elements.add(tv.copy());
		return table;
	}

	/**
	 * Exact string match on the tag. addElement relies on it to find the entry it replaces.
	 */
	public TagValue find(String key) {
		for (TagValue tv : elements) {
			if (tv.getTag().equals(key))
				return tv;
		}
		return null;
	}

	public TagValue findByTag(String tag) {
		return find(tag);
	}

	public TagValue getElement(int index) {
		return elements.get(index);
	}

	/**
	 * Inserts in tag order; an entry with the same tag is replaced.
	 */
	public void addElement(TagValue tv) {
		// Removing first keeps at most one entry per tag. The loop then inserts before the first
		// entry not less than tv, keeping the list sorted.
		remove(tv.getTag());
		int i = 0;
		while (i < elements.size() && elements.get(i).compareTo(tv) < 0)
			i++;
		// No mutator in this class fires a table model event.
		elements.insertElementAt(tv, i);
	}

	public void add(TagValue tv) {
		addElement(tv);
	}

	/**
	 * The given value becomes the custom value; null marks the element as cleared.
	 */
	public void put(String tag, String defaultVal) {
		addElement(new TagValue(tag, defaultVal));
	}

	public void remove(String key) {
		TagValue tv = find(key);
		if (tv != null)
			elements.remove(tv);
	}

	public void removeByTag(String tag) {
		remove(tag);
	}

	public void removeAt(int index) {
		elements.remove(index);
	}

	public void removeAll() {
		elements.clear();
	}

	public void clear() {
		elements.clear();
	}

	/**
	 * The tags, in table order.
	 */
	public Enumeration keys() {
		Vector<String> tags = new Vector<String>();
		for (TagValue tv : elements)
			tags.add(tv.getTag());
		return tags.elements();
	}

	@Override
	public int getRowCount() {
		return elements.size();
	}

	@Override
	public int getColumnCount() {
		return 3;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
			case 0: return Messages.getPrimaryLogger().getString("anonymPrefsFrame.otherDataElems.tagColumn");
			case 1: return Messages.getPrimaryLogger().getString("anonymPrefsFrame.otherDataElems.nameColumn");
			default: return Messages.getPrimaryLogger().getString("anonymPrefsFrame.otherDataElems.valueColumn");
		}
	}

	@Override
	public Object getValueAt(int row, int column) {
		TagValue tv = elements.get(row);
		switch (column) {
			// Only the display adds parentheses. The name lookup and find use the bare tag.
			case 0: return "(" + tv.getTag() + ")";
			case 1: return DicomDictionary.getName(tv.getTag());
			// A cleared element (null value) shows as an empty cell.
			default: return tv.getCustomValue() != null ? tv.getCustomValue() : "";
		}
	}
}
