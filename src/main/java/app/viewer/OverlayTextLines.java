/*
 * Holds an ordered list of OverlayTextElement fields forming one overlay text group, with a
 * description and hidable and multi-line flags. Adding an element sets its parent to this list.
 * Most mutating methods notify weakly held LinesListeners. resolveText joins the elements'
 * resolved texts. copy and copyFrom duplicate the flags, description and elements, and writeXml
 * and readXml persist them.
 */
package app.viewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OverlayTextLines implements Cloneable
{
    private String description;
    /**
     * Order is display order: resolveText concatenates in this sequence and writeXml writes the
     * Field children in it.
     */
    private ArrayList<OverlayTextElement> elements = new ArrayList<>();
    // True if the group can be hidden/shown, false if it should always be shown
    private boolean hidable = true;
    /**
     * Stored, copied and persisted here; nothing in this class reads it while building text.
     */
    private boolean multiLine = false;
    /**
     * Weakly held and guarded by synchronizing on this list; cleared entries are pruned by
     * liveListeners and removeListener.
     */
    private final ArrayList<WeakReference<LinesListener>> listeners = new ArrayList<>();

    public OverlayTextLines()
    {
    }

    public OverlayTextLines(String description)
    {
        this.description = description;
    }

    public OverlayTextLines copy()
    {
        OverlayTextLines copy = new OverlayTextLines();
        copy.copyFrom(this);
        return copy;
    }

    /**
     * A null argument is ignored. The element list is replaced by copies whose parent is this
     * object, so edits to the copy never reach the source's elements; listeners are not copied and
     * none are notified.
     */
    public void copyFrom(OverlayTextLines other)
    {
        if (other != null) {
            description = other.description;
            hidable = other.hidable;
            multiLine = other.multiLine;
            elements.clear();
            for (int i = 0; i < other.elements.size(); i++) {
                OverlayTextElement copy = other.elements.get(i).copy();
                elements.add(copy);
                copy.setParent(this);
            }
        }
    }

    /**
     * Snapshot of the live listeners, or null when none remain, so notifyListeners can call them
     * outside the lock.
     */
    protected ArrayList<LinesListener> liveListeners()
    {
        ArrayList<LinesListener> live = null;
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                for (Iterator<WeakReference<LinesListener>> it = listeners.iterator(); it.hasNext();) {
                    LinesListener l = it.next().get();
                    if (l != null) {
                        if (live == null)
                            live = new ArrayList<>();
                        live.add(l);
                    } else {
                        it.remove();
                    }
                }
            }
        }
        return live;
    }

    public void addListener(LinesListener listener)
    {
        synchronized (listeners) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * Removes only the first live entry equal to listener; cleared references met before it are
     * dropped too, while those after it stay.
     */
    public void removeListener(LinesListener listener)
    {
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                for (Iterator<WeakReference<LinesListener>> it = listeners.iterator(); it.hasNext();) {
                    LinesListener l = it.next().get();
                    if (l != null) {
                        if (l.equals(listener)) {
                            it.remove();
                            break;
                        }
                    } else {
                        it.remove();
                    }
                }
            }
        }
    }

    public void notifyListeners()
    {
        ArrayList<LinesListener> live = liveListeners();
        for (int i = 0; live != null && i < live.size(); i++) {
            live.get(i).onLinesChanged(this);
        }
    }

    /**
     * Concatenates each element's text with no separator and trims only the ends; e.g. element
     * texts " Name: " and "Doe " give "Name: Doe". Each element's resolveText runs twice, once for
     * the null check and once to append, so the resolver is called twice for every element with a
     * non-zero id.
     */
    public String resolveText(ElementValueResolver resolver)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).resolveText(resolver) != null) 
                    sb.append(elements.get(i).resolveText(resolver));
        }
        return sb.toString().trim();
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Returns the live list itself; changes made through it skip parent assignment and listener
     * notification.
     */
    public ArrayList<OverlayTextElement> getElements()
    {
        return elements;
    }

    /**
     * Linear search returning the first element with that id, so later elements with a duplicate
     * id are never found; null if none matches.
     */
    public OverlayTextElement findElement(int id)
    {
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).getId() == id)
                return elements.get(i);
        }
        return null;
    }

    public boolean isHidable()
    {
        return hidable;
    }

    public boolean isMultiLine()
    {
        return multiLine;
    }

    public void setDescription(String description)
    {
        if (!ObjectUtil.equalsNullSafe(this.description, description)) {
            this.description = description;
            notifyListeners();
        }
    }

    public void clearElements()
    {
        // Notifies only if there was something to clear; the cleared elements keep their parent
        // reference.
        if (!elements.isEmpty()) {
            elements.clear();
            notifyListeners();
        }
    }

    public void addElement(OverlayTextElement elem)
    {
        elements.add(elem);
        elem.setParent(this);
        notifyListeners();
    }

    public void insertElement(int index, OverlayTextElement elem)
    {
        // index must lie between 0 and size inclusive, otherwise ArrayList throws
        // IndexOutOfBoundsException before the parent is set.
        elements.add(index, elem);
        elem.setParent(this);
        notifyListeners();
    }

    public void removeElement(OverlayTextElement elem)
    {
        // Notifies even when elem was not in the list; the removed element keeps its parent
        // reference.
        elements.remove(elem);
        notifyListeners();
    }

    public void setHidable(boolean hidable)
    {
        if (this.hidable != hidable) {
            this.hidable = hidable;
            notifyListeners();
        }
    }

    public void setMultiLine(boolean multiLine)
    {
        // Unlike the other setters, this one sends no notification.
        this.multiLine = multiLine;
    }

    public void writeXml(Document document, Element overlayTextLinesElement)
    {
        // The flags are written as true or false text; readXml's defaults (hidable true, multiLine
        // false) match the field initializers.
        overlayTextLinesElement.setAttribute("Hidable", "" + hidable);
        overlayTextLinesElement.setAttribute("MultiLine", "" + multiLine);
        overlayTextLinesElement.setAttribute("Description", description);

        Element fields = XmlUtils.appendTextElement(document, overlayTextLinesElement, "Fields", null);

        for (int i = 0; i < elements.size(); i++) {

            Element field = XmlUtils.appendTextElement(document, fields, "Field", null);
            elements.get(i).writeXml(document, field);
        }
    }

    public void readXml(Node overlayTextLinesElement)
    {
        hidable = XmlUtils.getAttributeBoolean(overlayTextLinesElement, "Hidable", true);
        multiLine = XmlUtils.getAttributeBoolean(overlayTextLinesElement, "MultiLine", false);
        description = XmlUtils.getAttributeText(overlayTextLinesElement, "Description", "");
        // Replaces the element list without notifying listeners.
        elements.clear();
        Node fields = XmlUtils.findChild(overlayTextLinesElement, "Fields");

        if (fields != null) {
            NodeList fieldList = fields.getChildNodes();

            for (int i = 0; i < fieldList.getLength(); i++) {
                Node field = fieldList.item(i);

                // Only direct children of Fields named Field become elements; any other child
                // nodes, such as whitespace text, are skipped.
                if (field.getNodeName().equals("Field")) {
                    OverlayTextElement elem = new OverlayTextElement();
                    elem.readXml(field);
                    elements.add(elem);
                    elem.setParent(this);
                }
            }
        }
    }

    /**
     * Delegates to copy, so it never throws and returns a list whose elements are fresh copies.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }
}
