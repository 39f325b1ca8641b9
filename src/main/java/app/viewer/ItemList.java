/*
 * Keeps an ordered, named list of name and value-vector entries that are addressed by index, with
 * a filter that drops entries whose names are non-file URLs.
 */
package app.viewer;

import java.net.URL;
import java.util.Vector;

public class ItemList {
    private String name = "";
    private Vector items = new Vector();

    public ItemList(String newName)
    {
        name = newName;
    }

    public String getName()
    {
        return name;
    }

    public int size()
    {
        return items.size();
    }

    public String getItemName(int index)
    {
        // The index must be in range, or Vector.elementAt throws ArrayIndexOutOfBoundsException.
        return ((NamedValues)items.elementAt(index)).getName();
    }

    public Vector getItemValues(int index)
    {
        return ((NamedValues)items.elementAt(index)).getValues();
    }

    public void appendAll(ItemList other)
    {
        // Copies references, so both lists then share the same NamedValues entries, and
        // setItemName on one renames the entry in the other.
        items.addAll(other.items);
    }

    public void add(String newName, Vector newValues)
    {
        NamedValues nv = new NamedValues(newName, newValues);
        items.addElement(nv);
    }

    public void setItemName(String newName, int index)
    {
        ((NamedValues)items.elementAt(index)).setName(newName);
    }

    public void insert(String newName, Vector newValues, int index)
    {
        NamedValues nv = new NamedValues(newName, newValues);
        items.insertElementAt(nv, index);
    }

    public void keepFileUrlsOnly()
    {
        for (int i=0; i < items.size(); i++) {
            try {
                NamedValues nv = (NamedValues)items.elementAt(i);
                // Names that do not parse as URLs throw here and are kept, because the catch below
                // is empty.
                URL url = new URL(nv.getName());
                if (!url.getProtocol().equalsIgnoreCase("FILE")) {
                    items.removeElementAt(i);
                    i--;
                }
            }
            catch (Exception ex) {
            }
        }
    }

    public void removeAt(int index)
    {
        items.removeElementAt(index);
    }


}
