/*
 * Holds a description and an ordered list of OverlayTextLines, tells registered ChangeListener2
 * objects when the list of lines changes, and writes and reads itself as XML. Listeners are held
 * through weak references, so a listener stays registered only while something else still
 * references it. getListeners prunes cleared references and hands out a snapshot that
 * notifyListeners walks. addLine, insertLine, removeLine and a non-empty clearLines notify;
 * setDescription, copyFrom and readXml change state without notifying.
 */
package app.viewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OverlayText implements Cloneable
{
   private String                    _description="";
   private ArrayList<OverlayTextLines>      _lines=new ArrayList<OverlayTextLines>();

   /**
    * Every access here holds this list's own monitor; entries whose listener was collected are
    * removed lazily by getListeners and removeListener.
    */
   private final ArrayList<WeakReference<ChangeListener2>> _listeners=new ArrayList<WeakReference<ChangeListener2>>();

   /**
    * Returns null rather than an empty list when no live listener remains, so callers must check
    * for null, as notifyListeners does.
    */
   protected ArrayList<ChangeListener2> getListeners()
   {
      ArrayList<ChangeListener2> out=null;

      synchronized (_listeners)
      {
         if (_listeners.isEmpty()==false)
         {
            Iterator<WeakReference<ChangeListener2>> it=_listeners.iterator();

            while(it.hasNext())
            {
               WeakReference<ChangeListener2> ref=it.next();
               ChangeListener2 listener=(ChangeListener2)ref.get();

               if (listener!=null)
               {
                  if (out==null)
                  {
                     out=new ArrayList<ChangeListener2>();
                  }

                  out.add(listener);
               }
               else
               {
                  // Drops a reference whose listener was garbage collected, through the iterator
                  // so the traversal stays valid.
                  it.remove();
               }
            }
         }
      }

      return(out);
   }


   public void addListener(ChangeListener2 l)
   {
      synchronized (_listeners)
      {
         // There is no duplicate check: adding the same listener twice gives two entries and two
         // callbacks per change.
         _listeners.add(new WeakReference<ChangeListener2>(l));
      }
   }


   public void removeListener(ChangeListener2 l)
   {
      synchronized (_listeners)
      {
         if (_listeners.isEmpty()==false)
         {
            Iterator<WeakReference<ChangeListener2>> it=_listeners.iterator();

            while(it.hasNext())
            {
               WeakReference<ChangeListener2> ref=it.next();
               ChangeListener2 listener=(ChangeListener2)ref.get();

               if (listener!=null)
               {
                  // Matches with equals and removes only the first match, so a listener added
                  // twice needs two calls; cleared references met before the match are pruned on
                  // the way.
                  if (listener.equals(l))
                  {
                     it.remove();
                     break;
                  }
               }
               else
               {
                  it.remove();
               }
            }
         }
      }
   } 

   /**
    * Notifies all registered listeners that this instance has changed.
    */
   public void notifyListeners()
   {
      // Callbacks run on this snapshot outside the lock, so a listener may add or remove listeners
      // without disturbing this loop.
      ArrayList<ChangeListener2> listeners=getListeners();

      for (int x=0;(listeners!=null) && (x<listeners.size());++x)
      {
         listeners.get(x).onChanged(this);
      }
   }

   /**
    * Searches the lines in order and returns the first element that a line's findElement reports
    * for the region, or null when no line has one.
    */
   public OverlayTextElement findHit(int anatomicalRegion)
   {
      for (int c=0;c<_lines.size();++c)
      {
         OverlayTextLines ln=(OverlayTextLines)_lines.get(c);
         OverlayTextElement elem=ln.findElement(anatomicalRegion);

         if (elem!=null)
         {
            return(elem);
         }
      }

      return(null);
   }

   public String getDescription()
   {
      return(_description);
   }

   /**
    * Returns the live list, so changes made through it bypass notifyListeners.
    */
   public ArrayList<OverlayTextLines> getLines()
   {
      return(_lines);
   }

   public void setDescription(String d)
   {
      _description=d;
   }

   public void clearLines()
   {
      if (_lines.isEmpty()==false)
      {
         _lines.clear();
         notifyListeners();
      }
   }

   public void addLine(OverlayTextLines ln)
   {
      _lines.add(ln);
      notifyListeners();
   }

   public void insertLine(int index, OverlayTextLines ln)
   {
      // Follows ArrayList.add(int, E): index must lie between 0 and the size, otherwise
      // IndexOutOfBoundsException is thrown before any notification.
      _lines.add(index, ln);
      notifyListeners();
   }

   public void removeLine(OverlayTextLines ln)
   {
      if (_lines.remove(ln)==true)
      {
         notifyListeners();
      }
   }

   public OverlayText copy()
   {
      OverlayText dest=new OverlayText();

      dest.copyFrom(this);

      return(dest);
   }

   /**
    * Replaces description and lines with those of src, adding each source line's copy(); this
    * instance's listeners stay as they are and are not notified, and a null src changes nothing.
    */
   public void copyFrom(OverlayText src)
   {
      if (src!=null)
      {
         _description=src._description;

         _lines.clear();

         for (int c=0;c<src._lines.size();++c)
         {
            OverlayTextLines ln=(OverlayTextLines)src._lines.get(c);

            _lines.add(ln.copy());
         }         
      }
   }

   public void writeXml(Document doc, Element root)
   {
      root.setAttribute("Description", _description);

      // Lines sit inside one OvTextLines child, each as an OvTextLine element that the line fills
      // through its own writeXml; readXml expects this layout.
      Element linesElem=XmlUtils.appendTextElement(doc, root, "OvTextLines", null);

      for (int c=0;c<_lines.size();++c)
      {
         OverlayTextLines ln=(OverlayTextLines)_lines.get(c);
         Element lnElem=XmlUtils.appendTextElement(doc, linesElem, "OvTextLine", null);

         ln.writeXml(doc, lnElem);
      }
   }

   public void readXml(Node root)
   {
      _description=XmlUtils.getAttributeText(root, "Description", "");
      _lines.clear();

      // If the OvTextLines child is absent, the lines stay empty after the clear above.
      Node linesNode=XmlUtils.findChild(root, "OvTextLines");

      if (linesNode!=null)
      {
         NodeList nl=linesNode.getChildNodes();

         for (int nn=0;nn<nl.getLength();++nn)
         {
            Node ln=nl.item(nn);

            // Other child nodes, such as whitespace text nodes, are skipped.
            if (ln.getNodeName().equals("OvTextLine"))
            {
               OverlayTextLines oven=new OverlayTextLines();

               oven.readXml(ln);

               _lines.add(oven);
            }
         }         
      }
   }

   /**
    * Delegates to copy, so a clone has its own list of copied lines and starts with no listeners.
    */
   @Override
   public Object clone() throws CloneNotSupportedException
   {
      return(copy());
   }

}
