/*
 * Builds the next level of child panel below a series row: an ItemTable wrapped in a tree-style
 * panel with a loading overlay, also registered with the parent SeriesTable. That registration
 * lets the parent release the item table with itself and gather its selection.
 * destroyChildComponent finds the ItemTable inside the panel, drops it from the owner's selection
 * group, releases it and unregisters it. The parent table passed to both methods must be a
 * SeriesTable, since both cast it.
 */
package app.viewer;

import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.HierarchicalTableComponentFactory;
import com.jidesoft.grid.TreeLikeHierarchicalPanel;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideSwingUtilities;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class NestedSeriesFactory
implements HierarchicalTableComponentFactory {		
	
	private PatientStudyTable owner = null;
	
	/**
	 * Constructor
	 */
	public NestedSeriesFactory(PatientStudyTable owner){
		super();
		this.owner = owner;
	}
	
	public Component createChildComponent(HierarchicalTable table, Object value, int row) {		
		TableModel model = (TableModel)value;
		// Unlike the series level, the child value is used as given, with no check on its model
		// type.
		ItemTable itemTable = new ItemTable(owner, table, model);
		TreeLikeHierarchicalPanel component = new TreeLikeHierarchicalPanel(new PanelContent(itemTable));

		component.setBackground(itemTable.getMarginBackground());
		DefaultOverlayable panel = itemTable.attachOverlay(component);
		// Keep the overlay height in line with the panel's preferred height
		component.addComponentListener(new ComponentAdapter(){
			public void componentResized(ComponentEvent e) {
				panel.setSize(panel.getSize().width, panel.getPreferredSize().height);				
			}			
		});
		((SeriesTable)table).addChild(itemTable);
		return panel;
	}

	public void destroyChildComponent(HierarchicalTable table,
			Component component,
			int row) {
		// A panel without an ItemTable inside is left untouched.
		Component internal = JideSwingUtilities.getFirstChildOf(JTable.class, component);
		if(internal instanceof ItemTable){
			ItemTable itemTable = (ItemTable)internal;
			itemTable.linkSelection(owner.getSelectionGroup());
			itemTable.release();
			((SeriesTable)table).removeChild(itemTable);
		}	
	}
}
