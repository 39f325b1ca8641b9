/*
 * Builds and tears down the expandable child panel shown under a row of a hierarchical table. When
 * a row's child value is a HierarchicalTableModel, createChildComponent wraps a new SeriesTable in
 * a tree-style panel, puts a loading overlay around it and subscribes the table to its parent
 * table's events. destroyChildComponent finds that table again inside the returned panel and
 * undoes those steps. The owning PatientStudyTable supplies the selection group that both paths
 * use.
 */
package app.viewer;

import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.HierarchicalTableComponentFactory;
import com.jidesoft.grid.HierarchicalTableModel;
import com.jidesoft.grid.TreeLikeHierarchicalPanel;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideSwingUtilities;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class ChildTableComponentFactory
implements HierarchicalTableComponentFactory {		
	
	/**
	 * Handed to each new SeriesTable as its owner, and supplies the selection group that child
	 * tables leave on destroy.
	 */
	private PatientStudyTable owner = null;
	
	/**
	 * Constructor
	 */
	public ChildTableComponentFactory(PatientStudyTable owner){
		super();
		this.owner = owner;
	}
	
	public Component createChildComponent(HierarchicalTable table, Object value, int row) {
		TableModel model = (TableModel)value;
		// Any other value type yields null, so no child panel is built for that row.
		if(model instanceof HierarchicalTableModel){
			SeriesTable seriesTable = new SeriesTable((PatientStudyTable)owner, table, model);
			TreeLikeHierarchicalPanel component = new TreeLikeHierarchicalPanel(new PanelContent(seriesTable));
			component.setBackground(seriesTable.getMarginBackground());
			DefaultOverlayable panel = seriesTable.attachOverlay(component);	
			// Keep the overlay height in line with the panel's preferred height
			component.addComponentListener(new ComponentAdapter(){
				public void componentResized(ComponentEvent e) {
					panel.setSize(panel.getSize().width, panel.getPreferredSize().height);				
				}			
			});	
			// The series table subscribes through whichever listener API the parent's concrete
			// type offers; a parent of neither type leaves it unsubscribed.
			if(table instanceof PatientStudyTable)
				((PatientStudyTable)table).addStudyTableListener(seriesTable);
			else if(table instanceof StudyTable)
				((StudyTable)table).addListener(seriesTable);
			// The overlay wrapper, not the inner table, is returned, which is why
			// destroyChildComponent has to search the component tree for the JTable.
			return panel;
		}else{
			return null;
		}
	}

	public void destroyChildComponent(HierarchicalTable table,
			Component component,
			int row) {
		// Takes the first JTable found under the panel; its type decides which cleanup branch runs
		// below.
		Component internal = JideSwingUtilities.getFirstChildOf(JTable.class, component);
		if(internal instanceof SeriesTable){
			SeriesTable seriesTable = (SeriesTable)internal;
			// linkSelection removes this table's selection model, and those of its item tables,
			// from the shared group before the table is released.
			seriesTable.linkSelection(owner.getSelectionGroup());
			seriesTable.release();
			if(table instanceof PatientStudyTable)
				((PatientStudyTable)table).removeStudyTableListener(seriesTable);
			else if(table instanceof StudyTable)
				((StudyTable)table).removeListener(seriesTable);
		}else if(internal instanceof StudyTable){
			// A StudyTable found here is taken out of the selection group, disposed and
			// unsubscribed from the patient table.
			StudyTable studyTable = (StudyTable)internal;
			studyTable.removeFromSelectionGroup(owner.getSelectionGroup());
			studyTable.dispose();
			((PatientStudyTable)table).removePatientTableListener(studyTable);
		}
	}
}
