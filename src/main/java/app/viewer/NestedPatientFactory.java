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

/**
 * Builds the study table shown under an expanded patient row and registers it with the patient
 * table, so its selection is collected with the patient table's one.
 */
public class NestedPatientFactory
implements HierarchicalTableComponentFactory {

	private PatientStudyTable owner = null;

	public NestedPatientFactory(PatientStudyTable owner){
		super();
		this.owner = owner;
	}

	public Component createChildComponent(HierarchicalTable table, Object value, int row) {
		// The row value must be a TableModel; a model that is not hierarchical gets no child
		// component.
		TableModel model = (TableModel)value;
		if(model instanceof HierarchicalTableModel){
			StudyTable studyTable = new StudyTable(owner, table, model);
			TreeLikeHierarchicalPanel component = new TreeLikeHierarchicalPanel(new PanelContent(studyTable));
			component.setBackground(studyTable.getMarginBackground());
			// The overlay wraps the panel and is what the row shows, so destroyChildComponent has
			// to search inside it for the table.
			DefaultOverlayable panel = studyTable.installOverlay(component);
			// Keep the overlay height in line with the panel's preferred height
			component.addComponentListener(new ComponentAdapter(){
				public void componentResized(ComponentEvent e) {
					panel.setSize(panel.getSize().width, panel.getPreferredSize().height);
				}
			});
			// Registered here and removed in destroyChildComponent; every table created here must
			// go through both.
			owner.addPatientTableListener(studyTable);
			return panel;
		}else{
			return null;
		}
	}

	public void destroyChildComponent(HierarchicalTable table,
			Component component,
			int row) {
		// Finds the StudyTable made in createChildComponent; a component without one is left
		// alone.
		Component internal = JideSwingUtilities.getFirstChildOf(JTable.class, component);
		if(internal instanceof StudyTable){
			StudyTable studyTable = (StudyTable)internal;
			// Leaving the selection group first means a closed row's selection is no longer
			// collected with the patient table's.
			studyTable.removeFromSelectionGroup(owner.getSelectionGroup());
			studyTable.dispose();
			owner.removePatientTableListener(studyTable);
		}
	}
}
