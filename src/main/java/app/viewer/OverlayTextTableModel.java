/*
 * Holds the list of HangingProtocolFrame entries shown as overlay text definitions in a two-column
 * table, and looks them up by name or by matching parameters. Each change refreshes the table on
 * the event thread and then notifies listeners taken from a weak-reference list, while readXml
 * replaces the list without either step. copy and clone produce a model holding copies of the
 * distinct frames.
 */
package app.viewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Table model for Overlay Texts definition
 */
public class OverlayTextTableModel extends AbstractTableModel implements Cloneable 
{
	private ArrayList<HangingProtocolFrame> overlayTexts = new ArrayList<HangingProtocolFrame>();

	private final ArrayList<WeakReference<OverlayTextListener>> listeners = new ArrayList<WeakReference<OverlayTextListener>>();

	/**
	 * Gives a snapshot of the live listeners, or null when none remain. Dead references are pruned
	 * during the walk, and the callbacks run after the lock is released.
	 */
	protected ArrayList<OverlayTextListener> getListeners()
    {
		ArrayList<OverlayTextListener> listenersCopy = null;

		synchronized(listeners)
		{
			if (!listeners.isEmpty())
			{
				Iterator<WeakReference<OverlayTextListener>> i = listeners.iterator();

				while (i.hasNext())
				{
					final WeakReference<OverlayTextListener> wlsnr = i.next();
					final OverlayTextListener lsnr = wlsnr.get();

					if (lsnr != null)
					{
						if (null == listenersCopy)
							listenersCopy = new ArrayList<OverlayTextListener>();

						listenersCopy.add(lsnr);
					}
					else
					{
						i.remove();
					}
				}
			}
		}

		return listenersCopy;
    }

	public void fireItemAdded(HangingProtocolFrame frame)
    {
        final ArrayList<OverlayTextListener> llist = getListeners();

        for (int i = 0; llist != null && i < llist.size(); i++)
        	llist.get(i).onItemAdded(this, frame);
    }

	public void fireItemRemoved(HangingProtocolFrame frame)
    {
        final ArrayList<OverlayTextListener> llist = getListeners();

        for (int i = 0; llist != null && i < llist.size(); i++)
        	llist.get(i).onItemRemoved(this, frame);
    }

	public void fireDataChanged()
    {
        final ArrayList<OverlayTextListener> llist = getListeners();

        for (int i = 0; llist != null && i < llist.size(); i++)
        	llist.get(i).onDataChanged(this);
    }

	public OverlayTextTableModel copy()
	{
		OverlayTextTableModel newData = new OverlayTextTableModel();
		newData.copyFrom(this);
		return newData;
	}

	public void copyFrom(OverlayTextTableModel src)
	{
		if (src != null)
		{
			overlayTexts.clear();
			for(int i = 0; i < src.size(); i++)
			{
				HangingProtocolFrame frame = src.getItem(i);
				// Equality is tested between the source frame and copies already added, so
				// duplicates in src collapse only if HangingProtocolFrame equality compares
				// content.
				if (!overlayTexts.contains(frame))
					overlayTexts.add(frame.copy());
			}

			refresh();
			fireDataChanged();
		}
	}

	public void refresh()
	{
		SwingUtils.runOnEventThread(new Runnable() 
		{
			public void run() 
			{
				fireTableDataChanged();
			}
		}, 
		false);
	}

	public void clearItems()
	{
		overlayTexts.clear();
		refresh();
		fireDataChanged();
	}

	public void addItem(HangingProtocolFrame lut)
	{
		overlayTexts.add(lut);
		refresh();
		fireItemAdded(lut);
	}

	public void setItem(int i, HangingProtocolFrame lut)
	{
		// Replacing an entry sends a general data-changed event, not an item-removed and
		// item-added pair. An index outside the list makes ArrayList.set throw
		// IndexOutOfBoundsException.
		overlayTexts.set(i, lut);
		refresh();
		fireDataChanged();
	}

	public void removeItem(int i)
	{
		// Indices at or past the end are ignored; a negative index throws from ArrayList.remove.
		if (i < overlayTexts.size())
		{
            final HangingProtocolFrame item = overlayTexts.remove(i);
			if (item  != null)
			{
				refresh();
                fireItemRemoved(item);
			}
		}
	}

	public int size()
	{
		return overlayTexts.size();
	}

	public HangingProtocolFrame getItem(int i)
	{
		return overlayTexts.get(i);
	}

	public HangingProtocolFrame findByParams(DicomObject ap)
	{
		HangingProtocolFrame result = null;
		// A matching frame that is not unrestricted is returned at once. Matching unrestricted
		// frames are only remembered, and the last one seen is returned if nothing more specific
		// matches. With frames [A unrestricted, B restricted] that both match, B is returned; with
		// [A, C] both unrestricted and matching, C is returned; with no match, null is returned.
		for (int i = 0; i < overlayTexts.size(); i++)
		{
			if (overlayTexts.get(i).matches(ap))
			{
				if (!overlayTexts.get(i).isUnrestricted())
					return overlayTexts.get(i);

				result = overlayTexts.get(i);
			}
		}
		return result;
	}

	public HangingProtocolFrame findByName(String name)
	{
		// Compares name against each frame's description, the value shown in column 0, and returns
		// the first equal one; a null name matches a null description.
		for (int i = 0; i < overlayTexts.size(); i++)
			if (ObjectUtil.equalsNullSafe(overlayTexts.get(i).getDescription(), name))
				return overlayTexts.get(i);
		return null;
	}
	
	// Model Implementation
	
	public int getColumnCount() 
	{ 
		return 2;	
	}
	
	public int getRowCount() 
	{ 
		return overlayTexts.size(); 
	}
	
	public String getColumnName(int column)
	{
		switch(column)
		{
			case 0: return Messages.getPrimaryLogger().getString("textOverlay.overlayTextDescr");
			case 1: return Messages.getPrimaryLogger().getString("textOverlay.matchingParamsHeading");
		}
		return "";
	}
	
	public Object getValueAt(int row, int col)
	{
		HangingProtocolFrame frame = overlayTexts.get(row);;
		
		switch(col)
		{
			case 0: return frame.getDescription();
			// Column 1 shows the text from describe() under the matching-parameters heading.
			case 1: return frame.describe();
		}
					
		return null;
	}
	
	public Class<?> getColumnClass(int columnIndex)
	{
		switch(columnIndex) 
        {
			default: return String.class;
		}
	}
	
	/* Persistence */
	
	public void writeXml(Document xmlDoc, Element elem)  
	{	
		for (int i = 0; i < overlayTexts.size(); i++)
		{
			Element childElem = XmlUtils.appendTextElement(xmlDoc, elem, "OverlayText", null);
			overlayTexts.get(i).writeXml(xmlDoc, childElem);
		}
	}

	public void readXml(Node elem)  
	{
		// Only OverlayText children are read, in document order, with no duplicate check, no
		// refresh and no listener event.
		overlayTexts.clear();
			
    	NodeList elemNodes = elem.getChildNodes();
    	
    	for (int i = 0; i < elemNodes.getLength(); i++)
    	{
    		Node childNode = elemNodes.item(i);
    		if (childNode.getNodeName().equals("OverlayText"))
    		{
    			HangingProtocolFrame frame = new HangingProtocolFrame();
    			frame.readXml(childNode);
    			overlayTexts.add(frame);
    		} 
    	}
	}
	
    public Object clone() throws CloneNotSupportedException 
    {
    	// Never throws; returns a copy made through copyFrom.
    	return copy();
    }
}
