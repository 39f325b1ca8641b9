/* Stand-in for the commercial JIDE grids library (com.jidesoft.grid): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** Makes several selection models exclusive, like a ButtonGroup: selecting in one clears the others. */
public class ListSelectionModelGroup implements ListSelectionListener {
	private final List<ListSelectionModel> models = new ArrayList<>();
	private boolean clearing;

	public void add(ListSelectionModel model) {
		if (model != null && !models.contains(model)) {
			models.add(model);
			model.addListSelectionListener(this);
		}
	}

	public void remove(ListSelectionModel model) {
		if (models.remove(model))
			model.removeListSelectionListener(this);
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		ListSelectionModel source = (ListSelectionModel) e.getSource();
		if (clearing || source.isSelectionEmpty())
			return;
		clearing = true;
		try {
			for (ListSelectionModel m : new ArrayList<>(models))
				if (m != source)
					m.clearSelection();
		}
		finally {
			clearing = false;
		}
	}
}
