/*
 * Holds the list of key bindings shown in a three-column table, which is edited as a whole through
 * copy, merge and XML load. Every change to the list posts a table refresh to the event thread and
 * then tells binding listeners. Those listeners are held weakly and gathered into a fresh list for
 * each event, so callbacks run outside the lock. readXml is the exception: it replaces the list
 * without refreshing or notifying.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KeyBindingTableModel extends AbstractTableModel implements Cloneable
{
	private ArrayList<KeyAction> bindings = new ArrayList<KeyAction>();

	private final ArrayList<WeakReference<ActionBindingListener>> listeners = new ArrayList<WeakReference<ActionBindingListener>>();

	/**
	 * Returns null rather than an empty list when no live listener remains, which is why every
	 * fire method checks for null. Dead weak references found during the walk are removed.
	 */
	protected ArrayList<ActionBindingListener> getListeners()
    {
		ArrayList<ActionBindingListener> listenersCopy = null;

		synchronized(listeners)
		{
			if (!listeners.isEmpty())
			{
				Iterator<WeakReference<ActionBindingListener>> i = listeners.iterator();

				while (i.hasNext())
				{
					final WeakReference<ActionBindingListener> wlsnr = i.next();
					final ActionBindingListener lsnr = wlsnr.get();

					if (lsnr != null)
					{
						if (null == listenersCopy)
							listenersCopy = new ArrayList<ActionBindingListener>();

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

	public void fireBindingAdded(KeyAction binding)
    {
        final ArrayList<ActionBindingListener> llist = getListeners();

        for (int i = 0; llist != null && i < llist.size(); i++)
        	llist.get(i).onBindingAdded(this, binding);
    }

	public void fireBindingRemoved(KeyAction binding)
    {
        final ArrayList<ActionBindingListener> llist = getListeners();

        for (int i = 0; llist != null && i < llist.size(); i++)
        	llist.get(i).onBindingRemoved(this, binding);
    }

	public void fireDataChanged()
    {
        final ArrayList<ActionBindingListener> llist = getListeners();

        for (int i = 0; llist != null && i < llist.size(); i++)
        	llist.get(i).onBindingsCleared(this);
    }

	public KeyBindingTableModel copy()
	{
		KeyBindingTableModel newData = new KeyBindingTableModel();
		newData.copyFrom(this);
		return newData;
	}

	public void copyFrom(KeyBindingTableModel src)
	{
		if (src != null)
		{
			// Existing bindings are discarded, so afterwards this model holds copies of the
			// distinct bindings of src, in the order of src.
			bindings.clear();
			for(int i = 0; i < src.size(); i++)
			{
				KeyAction item = src.getBinding(i);
				// Compares the original item against copies already added, which relies on
				// KeyAction equality being value-based.
				if (!bindings.contains(item))
					bindings.add(item.copy());
			}

			refresh();
			fireDataChanged();
		}
	}
	
	public void mergeFrom(KeyBindingTableModel src)
	{
		if (src != null)
		{
			for(int i = 0; i < src.size(); i++)
			{
				KeyAction item = src.getBinding(i);
				// A binding is taken only if the application's action manager knows its action id
				// and an equal binding is not already present. Unlike copyFrom, existing bindings
				// are kept.
				if (ImageViewer.getInstance().getActionManager().getAction(item.getActionId()) != null &&
					!bindings.contains(item))
					bindings.add(item.copy());
			}

			refresh();
			fireDataChanged();
		}
	}

	public void refresh()
	{
		// fireTableDataChanged goes through SwingUtils.runOnEventThread so table views are told of
		// the change on the Swing event thread, whichever thread changed the list.
		SwingUtils.runOnEventThread(new Runnable() 
		{
			public void run() 
			{
				fireTableDataChanged();
			}
		}, 
		false);
	}

	public void clearBindings()
	{
		bindings.clear();
		refresh();
		fireDataChanged();
	}

	public void addBinding(KeyAction b)
	{
		bindings.add(b);
		refresh();
		fireBindingAdded(b);
	}

	public void removeBinding(int i)
	{
		// An index at or past the end is ignored; a negative one makes ArrayList.remove throw
		// IndexOutOfBoundsException.
		if (i < bindings.size())
		{
            final KeyAction binding = bindings.remove(i);
			if (binding  != null)
			{
				refresh();
                fireBindingRemoved(binding);
			}
		}
	}

	public int size()
	{
		return bindings.size();
	}

	public KeyAction getBinding(int i)
	{
		return bindings.get(i);
	}

	public KeyAction findByKeyStroke(KeyStroke ks)
	{
		// Returns the first binding whose key stroke equals ks, or null when ks is null or nothing
		// matches.
		if (ks != null)
		{
			for(int i = 0; i < bindings.size(); i++)
				if (ObjectUtil.equalsNullSafe(bindings.get(i).getKeyStroke(), ks))
					return bindings.get(i);
		}

		return null;
	}

	/*
	 * AbstractTableModel interface
	 */ 

	public int getColumnCount() { return 3;	}
	public int getRowCount() { return bindings.size(); }
	
	public String getColumnName(int column)
	{
		switch(column)
		{
			case 0: return Messages.getPrimaryLogger().getString("keyBindings.icon");
			case 1: return Messages.getPrimaryLogger().getString("keyBindings.actionDescr");
			case 2: return Messages.getPrimaryLogger().getString("keyBindings.keyStroke");
		}
		return "";
	}
	
	public Object getValueAt(int row, int col)
	{
		KeyAction binding = bindings.get(row);
		
		switch(col)
		{
			case 0: return BaseAction.getSmallIcon(binding.getActionId());
			case 1: 
			{
                // Falls back through three message keys and finally the raw id. For an id A it
                // tries action.A.keyBindDescr, then action.A.shortDescr, then action.A.name, and
                // takes the first value that is neither null nor empty.
                String descr = Messages.getPrimaryLogger().getString("action." + binding.getActionId() + ".keyBindDescr");
                if (descr == null || descr.isEmpty())
                {
                    descr = Messages.getPrimaryLogger().getString("action." + binding.getActionId() + ".shortDescr");
                    if (descr == null || descr.isEmpty())
                    {
                        descr = Messages.getPrimaryLogger().getString("action." + binding.getActionId() + ".name");
                        if (descr == null || descr.isEmpty())
                        {
                            descr = binding.getActionId();
                        }
                    }
                }
                
    			return descr;
			}
			case 2: 
			{
                return SwingUtils.keyStrokeToText(binding.getKeyStroke());
			}
		}
		
		return null;
	}
	
	public Class<?> getColumnClass(int columnIndex)
	{
        switch (columnIndex)
        {
            // Reporting Icon for column 0 lets a JTable render the value from
            // BaseAction.getSmallIcon as an image rather than as text.
            case 0: return Icon.class;

            default: return String.class;
        }
	}
	
	/*
	 * Persistence
	 */
	
	public void writeXml(Document xmlDoc, Element elem)  
	{
		for (int i = 0; i < bindings.size(); i++)
		{
			// Each binding gets its own empty KeyBinding element, which KeyAction.writeTo then
			// fills.
			Element childElem = XmlUtils.appendTextElement(xmlDoc, elem, "KeyBinding", null);
			bindings.get(i).writeTo(xmlDoc, childElem);
		}
	}

	public void readXml(Node elem)  
	{
		// Bindings are read in document order, without the duplicate check that copyFrom applies.
		bindings.clear();
		
		NodeList elemNodes = elem.getChildNodes();
		for (int i = 0; i < elemNodes.getLength(); i++)
		{
			Node childNode = elemNodes.item(i);
			if (childNode.getNodeName().equals("KeyBinding"))
			{
				KeyAction b = new KeyAction();
				b.readFrom(childNode);
				bindings.add(b);
			}
		}
	}

	public Object clone() throws CloneNotSupportedException 
	{
		// Never throws: the clone is a full copy made through copyFrom, with each binding copied.
		return copy();
	}
}
