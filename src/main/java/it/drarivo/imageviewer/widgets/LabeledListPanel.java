package it.drarivo.imageviewer.widgets;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

/**
 * A caption above a single-selection list of items.
 */
public class LabeledListPanel extends JPanel {
	private JList<Object> list;

	public LabeledListPanel(Object[] items, String label) {
		super(new BorderLayout(0, 2));
		list = new JList<Object>(items);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JLabel caption = new JLabel(label);
		caption.setLabelFor(list);
		add(caption, BorderLayout.NORTH);
		add(new JScrollPane(list), BorderLayout.CENTER);
	}

	public void addListSelectionListener(ListSelectionListener listener) {
		list.addListSelectionListener(listener);
	}

	/**
	 * Returns null when nothing is selected.
	 */
	public String getSelected() {
		Object value = list.getSelectedValue();
		// Items are plain objects, so callers compare and parse their toString text.
		return value != null ? value.toString() : null;
	}

	/**
	 * An item not in the list clears the selection.
	 */
	public void setSelected(String value) {
		// True scrolls the list so the selected item is visible.
		list.setSelectedValue(value, true);
	}

	/**
	 * The selected item read as a number; -1 when nothing is selected.
	 */
	public int getSelectedInt() {
		String value = getSelected();
		// Throws NumberFormatException when the selected item's text is not an integer.
		return value != null ? Integer.parseInt(value) : -1;
	}

	public void setSelectedInt(int value) {
		setSelected(String.valueOf(value));
	}
}
