/*
 * Table model that lists imaging reports as rows with five columns. addDocument keeps the shared
 * vector ordered and every read locks the same vector, so rows can be added from another thread
 * while the table reads them. The row-inserted event is fired after the lock is released.
 */
package app.viewer;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class ReportTableModel extends AbstractTableModel
{
  private final Vector documents = new Vector();

  public void addDocument(ImagingReport document)
  {
    int jj = -1;
    synchronized (documents)
    {
      // A document already present (by equals) is ignored and fires no event.
      if (documents.contains(document))
        return;
      DicomObject dcm = document.getDataset();
      String sort = document.getContentDate() + document.getContentTime();
      for (int i = 0; i < documents.size(); ++i)
      {
        ImagingReport di = (ImagingReport)documents.elementAt(i);
        DicomObject dli = di.getDataset();
        // If either report has no dataset, the concatenated date and time strings are compared
        // instead. The new document goes before the first entry whose string sorts lower, so later
        // content comes first.
        if (dli == null || dcm == null)
        {
          String sordi = di.getContentDate() + di.getContentTime();
          if (sort.compareTo(sordi) > 0)
          {
            jj = i;
            break;
          }
        }
        else
        {
          // With both datasets present, the new document goes before the first entry its dataset
          // compares lower than. If none qualifies it is appended.
          if (dcm.compareTo(dli) < 0)
          {
            jj = i;
            break;
          }
        }
      }
      if (jj >= 0)
        documents.insertElementAt(document, jj);
      else
        documents.addElement(document);
      // The index is read back after insertion. For example, inserting at position 1 of three rows
      // fires rowsInserted(1, 1).
      jj = documents.indexOf(document);
    }
    // Listeners are notified outside the synchronized block, so table updates do not run while
    // holding the lock.
    fireTableRowsInserted(jj, jj);
  }


  public ImagingReport getDocument(int row)
  {
    ImagingReport isd = null;
    synchronized(documents)
    {
      // A row at or past the end gives null, but a negative row makes elementAt throw.
      if (row < documents.size())
        isd = (ImagingReport)documents.elementAt(row);
    }
    return isd;
  }

  public int getDocumentCount()
  {
	  synchronized(documents)
	  {
		  return documents.size();
	  }
  }
  
  @Override
  public int getColumnCount()
  {
    return 5;
  }

  @Override
  public int getRowCount()
  {
    int sz = 0;
    synchronized (documents)
    {
      sz = documents.size();
    }
    return sz;
  }

  @Override
  public String getColumnName(int columnIndex)
  {
    // An unknown column index yields an empty name.
    String name = "";
    switch (columnIndex)
    {
    case 0:
      name = Messages.getPrimaryLogger().getLabel("sr.instNumLabel");
      break;
    case 1:
      name = Messages.getPrimaryLogger().getLabel("sr.docTitleLabel");
      break;
    case 2:
      name = Messages.getPrimaryLogger().getLabel("sr.contentDateTimeLabel");
      break;
    case 3:
      name = Messages.getPrimaryLogger().getLabel("sr.completionFlagLabel");
      break;
    case 4:
      name = Messages.getPrimaryLogger().getLabel("sr.verificationFlagLabel");
      break;
    }
    return name;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    // The empty string is returned for an unknown column, or for column 1 when the report has no
    // concept code.
    Object val = "";
    synchronized (documents)
    {
      // Unlike getDocument, an out-of-range row throws here rather than returning null.
      ImagingReport isd = (ImagingReport)documents.elementAt(rowIndex);
      if (isd != null)
      {
        switch (columnIndex)
        {
        case 0:
          val = isd.getInstanceNumber();
          break;
        case 1:
          ConceptCode name = isd.getConceptCode();
          if (name != null)
            val = name.getMeaning();
          break;
        case 2:
          // The formatted date and formatted time are joined by a single space.
          val = DateValue.formatDefault(isd.getContentDate()) + " " + TimeElement.formatTime(isd.getContentTime());
          break;
        case 3:
          val = isd.getCompletionFlag();
          break;
        case 4:
          val = isd.getVerificationFlag();
          break;
        }
      }
    }
    return val;
  }

}
