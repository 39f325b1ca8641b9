/*
 * Handles drag and drop of studies through one shared instance. createTransferable turns the
 * selected rows of a PatientStudyTable, StudyTable or WorklistPanel into a TransferableList and
 * remembers the drag source. importData later compares that source with the drop target: a drop on
 * a different WorklistPanel copies the studies in, and a drop back on the same panel reorders
 * them. The remembered source is shared by every component that uses this instance.
 */
package app.viewer;

import com.jidesoft.grid.TableModelWrapperUtils;

import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.TransferHandler;

public class RowTransferHandler extends TransferHandler
{
	/**
	 * Lazily created by getInstance; the synchronized getter keeps concurrent first callers from
	 * creating two.
	 */
	private static RowTransferHandler instance = null;

	/**
	 * Set at each drag start and read by importData; a drop back onto this same component is
	 * treated as a move.
	 */
	private JComponent sourceComponent = null;

	public static synchronized RowTransferHandler getInstance()
	{
		if (instance == null)
			instance = new RowTransferHandler();
		return instance;
	}

	// Drag source side

	protected Transferable createTransferable(JComponent c)
	{
		sourceComponent  = c;
		if (c instanceof PatientStudyTable)
		{
			PatientStudyTable table = (PatientStudyTable)c;
			StudyTableModel model = table.getDataModel();
			TransferableList studies = new TransferableList();
			int[] selectedRows = table.getSelectedRows();
			for(int i : selectedRows)
			{
				// Selected rows are view indexes, so each is mapped through any sorting or
				// filtering wrappers to the underlying StudyTableModel row.
				int rowIndex = TableModelWrapperUtils.getActualRowAt(table.getModel(), i, StudyTableModel.class);
	    		DicomRecord record = model.getItemAt(rowIndex);
	    		if (record instanceof Study2)
	    			studies.add((Study2)record);
	    		else if (record instanceof Patient)
	    		{
	    			// A selected patient row contributes all of its STUDY children instead of
	    			// itself.
	    			Vector<DicomRecord> v = ((Patient)record).childrenOfType("STUDY", true, null);
	    			for (int index = 0; index < v.size(); index++)
	    				studies.add((Study2)v.get(index));
	    		}
			}
			return studies;
		}
		else if (c instanceof StudyTable)
		{
			StudyTable table = (StudyTable)c;
			WorklistTableModel model = table.getTableModel();
			TransferableList studies = new TransferableList();
			int[] selectedRows = table.getSelectedRows();
			for(int i : selectedRows)
			{
				int rowIndex = TableModelWrapperUtils.getActualRowAt(table.getModel(), i, WorklistTableModel.class);
	    		studies.add(model.getStudy(rowIndex));
			}
			return studies;
		}
		else if (c instanceof WorklistPanel)
		{
			WorklistPanel table = (WorklistPanel)c;
			StudyTableModel2 model = table.getStudyModel();
			TransferableList studies = new TransferableList();
			int[] selectedRows = table.getSelectedRows();
			for(int i : selectedRows)
			{
				int rowIndex = TableModelWrapperUtils.getActualRowAt(table.getModel(), i, StudyTableModel2.class);
	    		studies.add(model.getStudy(rowIndex));
			}
			return studies;
		}
		// Any other component yields no transferable, so no drag starts from it.
		return null;
	}

	public boolean canImport(TransferSupport support)
	{
		boolean canImport = false;
		Component comp = support.getComponent();
		// Drop events may name the scroll pane, so the table inside its viewport is checked
		// instead.
		if (comp instanceof JScrollPane)
			comp = ((JScrollPane)comp).getViewport().getView();
		if (comp instanceof WorklistPanel ||
			comp instanceof PatientStudyTable ||
			comp instanceof SeriesTable)
		{
			canImport = support.isDrop() && 
				support.isDataFlavorSupported(TransferableList.getFlavor());
		}
		return canImport;
	}

	// Only the study tables export, and only as a copy.
	public int getSourceActions(JComponent c)
	{
		return ((c instanceof PatientStudyTable ||
				c instanceof StudyTable ||
				c instanceof WorklistPanel) ? COPY : NONE);
	}

	public boolean importData(TransferSupport support)
	{
		try {
			Component comp = support.getComponent();
			if (comp instanceof JScrollPane)
				comp = ((JScrollPane)comp).getViewport().getView();
			// Only a WorklistPanel actually receives data; drops on the other accepted targets
			// return false.
			if (comp instanceof WorklistPanel)
			{
				WorklistPanel panel = (WorklistPanel)comp;
				StudyTableModel2 model = panel.getStudyModel();
				TransferableList studies = (TransferableList)support.getTransferable().getTransferData(TransferableList.getFlavor());
				JTable.DropLocation dropLoc = (JTable.DropLocation)support.getDropLocation();
				int row = dropLoc.getRow();
				int added = 0;
				if (studies != null)
				{
					// A negative row means no insertion point, and the studies are appended at the
					// end instead.
					if (row >= 0)
					{
						if (!sourceComponent.equals(comp))
						{
							// Copy to this list								
							for (int i = 0; i < studies.size(); i++)
							{
								// Each successful insert moves the next position one further, so
								// the dropped studies keep their order; a negative result does not
								// advance it.
								int insert = model.getStudies().insert(row + added, studies.getItem(i));
					            if (insert >= 0)
					            	added++;
							}
						}
						else
						{
							// Moving to this list
							int removed = 0;
							// Remove selected items.
							for (int i = 0; i < studies.size(); i++)
							{
								int sourceLocalIndex = model.getStudies().remove(studies.getItem(i));
					            if (sourceLocalIndex >= 0)
					            {
					            	// Each removed study that sat above the drop row shifts the
					            	// gap up by one. Example: list A,B,C,D with A dragged to row 3
					            	// (before D): removing A from index 0 makes row 2, and
					            	// inserting there gives B,C,A,D.
					            	if (sourceLocalIndex < row)
					            		row--;
					            }
							}
							// Insert at new position
							for (int i = 0; i < studies.size(); i++)
							{
								// Here the counter named removed counts successful inserts,
								// placing each moved study after the previous one.
								int insert = model.getStudies().insert(row + removed, studies.getItem(i));
					            if (insert >= 0)
					            	removed++;
							}
						}
					}
					else
					{
						// Add at end
						for (int i = 0; i < studies.size(); i++)
							model.getStudies().add(studies.getItem(i));
					}
				}
				return true;
			}
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Nothing is taken from the source after export; moves within a panel are completed in
	 * importData.
	 */
	protected void exportDone(JComponent source, Transferable data, int action)
	{
	}
}
