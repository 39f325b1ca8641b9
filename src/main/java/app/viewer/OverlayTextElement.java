/*
 * Models one field of an overlay text line: an int id plus a details string, with a back-reference
 * to its owning OverlayTextLines. Id 0 is shown as its details text; any other id is turned into
 * text by an ElementValueResolver. Listeners are held through weak references and are told when
 * the id or details change. Copies and XML reads carry only the id and details.
 */
package app.viewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OverlayTextElement implements Cloneable
{
    /**
     * -1 is also the value readXml stores when the Id attribute is missing.
     */
    private int id = -1; // Id 0 is icluded text.
    private String details = "";
    /**
     * Set by the owning OverlayTextLines when it adds the element; transient, and never copied or
     * written to XML.
     */
    private transient OverlayTextLines parent;
    /**
     * Weak references, so registering does not keep a listener alive; access is guarded by
     * synchronizing on this list.
     */
    private final ArrayList<WeakReference<ElementListener>> listeners = new ArrayList<>();

    public OverlayTextElement()
    {
    }

    public OverlayTextElement(int id, String details)
    {
        this.id = id;
        this.details = details;
    }

    /**
     * Returns a snapshot of the live listeners, or null when none remain, and drops cleared
     * references along the way.
     */
    protected ArrayList<ElementListener> liveListeners()
    {
        ArrayList<ElementListener> live = null;
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                for (Iterator<WeakReference<ElementListener>> it = listeners.iterator(); it.hasNext();) {
                    ElementListener l = it.next().get();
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

    public void addListener(ElementListener listener)
    {
        synchronized (listeners) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    public void notifyListeners()
    {
        // Callbacks run on the snapshot, outside the lock, so a listener may register further
        // listeners during its callback.
        ArrayList<ElementListener> live = liveListeners();
        for (int i = 0; live != null && i < live.size(); i++) {
            live.get(i).onElementChanged(this);
        }
    }

    public OverlayTextElement copy()
    {
        OverlayTextElement copy = new OverlayTextElement();
        copy.copyFrom(this);
        return copy;
    }

    /**
     * Copies the id and details only; the parent and listeners stay as they are, and no
     * notification is sent.
     */
    public void copyFrom(OverlayTextElement other)
    {
        if (other != null) {
            this.id = other.id;
            this.details = other.details;
        }
    }

    /**
     * Id 0 returns details without calling the resolver, so a null resolver is accepted only for
     * such elements; a null result from the resolver becomes "".
     */
    public String resolveText(ElementValueResolver resolver)
    {
        if (this.id == 0) {
            return this.details;
        }
        String s = resolver.resolve(this);
        if (s != null)
            return s;
        return "";
    }

    public int getId()
    {
        return id;
    }

    public String getDetails()
    {
        return details;
    }

    public OverlayTextLines getParent()
    {
        return parent;
    }

    public void setId(int id)
    {
        // Listeners are notified only on an actual change; setDetails compares with a null-safe
        // equality check.
        if (this.id != id) {
            this.id = id;
            notifyListeners();
        }
    }

    public void setDetails(String details)
    {
        if (!ObjectUtil.equalsNullSafe(this.details, details)) {
            this.details = details;
            notifyListeners();
        }
    }

    public void setParent(OverlayTextLines parent)
    {
        this.parent = parent;
    }

    public void writeXml(Document document, Element overlayTextElement)
    {
        overlayTextElement.setAttribute("Id", "" + id);
        // Empty or null details are left out, and readXml then restores them as "".
        if (details != null && !details.isEmpty())
            overlayTextElement.setAttribute("Details", details);
    }

    public void readXml(Node overlayTextElementNode)
    {
        // Reading sends no notification to listeners.
        id = XmlUtils.getAttributeInt(overlayTextElementNode, "Id", -1);
        details = XmlUtils.getAttributeText(overlayTextElementNode, "Details", "");
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }
}
