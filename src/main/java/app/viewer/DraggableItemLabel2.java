/*
 * A label that stands for one OverlayTextLines entry, drawn as a rounded pill, or for a thin
 * placeholder gap, inside a container whose children alternate between entries and placeholders.
 * Each label is both a drag source and a drop target. A drag carries the label's container index
 * as a string. While the pointer hovers, the placeholder on the side of the label's midline it is
 * over gets highlighted. On drop, container indices become model indices and the dragged lines are
 * moved through the enclosing TextOverlayEditor's model. Call initialize once after construction
 * to set sizes, borders, drag support and listeners.
 */
package app.viewer;

import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class DraggableItemLabel2 extends JLabel implements LinesListener,DragGestureListener,DragSourceListener,DropTargetListener,MouseListener
{
	/**
	 * Fill colour of the pill behind an entry that is not highlighted; selectedColor is used while
	 * highlighted.
	 */
	public static final Color inactiveColor = Color.GRAY;
	public static final Color selectedColor = new Color(56,79,107);
	/**
	 * The lines shown by this label; may be null, in which case refresh shows no icon and no text.
	 */
	private OverlayTextLines item;
	/**
	 * Fixed at construction; decides painting, sizing, insets and how drag and drop events are
	 * handled.
	 */
	private boolean placeholder = false;
	private boolean highlighted = false;
	private boolean dragInside = false;
	/**
	 * Used only by placeholders: getPreferredSize gives the full font line height when true and a
	 * quarter of it when false, so the gap opens while a drag hovers.
	 */
	private boolean expanded = false;
	/**
	 * Minimum height of an entry, set by initialize to the button size plus 6; while it is 0,
	 * getPreferredSize applies no minimum.
	 */
	private int minHeight=0;
	/**
	 * One icon shared by every entry, loaded once and sized to a square button.
	 */
	private static final SVGIcon datasetIcon;
	private static Border normalBorder = BorderFactory.createEmptyBorder(1,1,1,1);
	private static Border highlightedBorder = BorderFactory.createEmptyBorder(1,1,1,1);
	/**
	 * Marks the placeholder where a drop would land; it is 1 pixel wide like the empty borders, so
	 * swapping borders does not move the content.
	 */
	private  static Border dropIndicatorBorder = BorderFactory.createLineBorder(Color.RED,1);
	static
	{
		datasetIcon = SwingUtils.loadSvgIcon("Dataset.svg");
		datasetIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(),SwingUtils.getButtonSize()));
	}
	
	public DraggableItemLabel2(OverlayTextLines c,boolean placeholder)
	{
		super();
		this.item = c;
		this.placeholder = placeholder;
	}
	
	/**
	 * Each call adds another mouse listener, gesture recognizer, drop target and lines listener,
	 * so it must run only once per label.
	 */
	public void initialize()
	{
		minHeight = SwingUtils.getButtonSize() + 6;
		setBorder(normalBorder);
		refresh();
		
		// The recognizer and drop target are created with this component as their component and
		// listener, so the locals are not kept.
		DragSource dragSource = DragSource.getDefaultDragSource();
	    @SuppressWarnings("unused")
		DragGestureRecognizer dgr = dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
	    @SuppressWarnings("unused")
		DropTarget dropTarget = new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE,this);
		
	    addMouseListener(this);
	    // A null item gets no listener and stays blank.
	    if (this.item != null)
			this.item.addListener(this);
	}
	
	public MetadataPanel getDatasetList()
	{
		return (MetadataPanel)SwingUtilities.getAncestorOfClass(MetadataPanel.class, this);
	}
	
	public TextOverlayEditor getDatasetEditor()
	{
		return (TextOverlayEditor)SwingUtilities.getAncestorOfClass(TextOverlayEditor.class, this);
	}
	/**
	 * After normal layout, the enclosing MetadataPanel's overlay panel refreshes its corners so
	 * they follow size changes; outside such a panel only the normal layout runs.
	 */
	@Override
	public void doLayout()
	{
		super.doLayout();
		MetadataPanel datasetList = getDatasetList();
		if (datasetList != null)
		{
			datasetList.getOverlayPanel().refreshCorners();
		}
	}
	
	/**
	 * Text is always white. A placeholder is also collapsed, so a refresh closes any open gap.
	 * Every branch leaves the label non-opaque, so the pill from paintComponent is the only fill.
	 */
	public void refresh()
	{
		setForeground(new Color(255,255,255));
		if (isPlaceholder())
		{
			setBackground(Color.YELLOW);
			setExpanded(false);
			setOpaque(false);
		}
		else 
		if (this.item == null)
		{
			setIcon(null);
			setText("");
			setOpaque(false);
		}
		else
		{
			setIcon(datasetIcon);
			setText(item.getDescription());
			setOpaque(false);
		}
		revalidate();
		repaint();
	}
	
	/**
	 * Finds this label among all of the parent's children by identity; returns -1 when there is no
	 * parent or no match. Both the drag payload and the drop position depend on this index.
	 */
	public int getIndex()
	{
		Container parent = getParent();
		if (parent != null)
		{
			Component components[] = parent.getComponents();
			for(int i=0;i < components.length;i++)
			{
				if (components[i] == this)
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Opens the gap and gives it the red border; revalidate is needed because expanding changes
	 * the preferred height.
	 */
	private static void highlight(DraggableItemLabel2 dl)
	{
		dl.setExpanded(true);
		dl.setBorder(dropIndicatorBorder);
		dl.revalidate();
		dl.repaint();
	}

	private static void clearHighlight(DraggableItemLabel2 dl)
	{
		dl.setExpanded(false);
		dl.setBorder(normalBorder);
		dl.revalidate();
		dl.repaint();
	}

	/**
	 * Returns the child just before this one if it is a placeholder, else null. The cast assumes
	 * every child of the parent is a DraggableItemLabel2.
	 */
	private DraggableItemLabel2 previousPlaceholder()
	{
		int i = getIndex();
		if (i > 0)
		{
			Container parent = getParent();
		    if (parent != null)
		    {
		    	DraggableItemLabel2 dl = (DraggableItemLabel2) parent.getComponent(i - 1);
		    	if (dl != null && dl.isPlaceholder())
		    		return dl;
		    }
		}
		return null;
	}
	
	/**
	 * Returns the child just after this one if it is a placeholder, else null; the same cast rule
	 * applies.
	 */
	private DraggableItemLabel2 nextPlaceholder()
	{
		int i = getIndex();
		if (i >= 0)
		{
			Container parent = getParent();
		    if (parent != null)
		    {
		    	DraggableItemLabel2 dl = (DraggableItemLabel2) parent.getComponent(i + 1);
		    	if (dl != null && dl.isPlaceholder())
		    		return dl;
		    }
		}
		return null;
	}
	
	private void highlightPrevious()
	{
		DraggableItemLabel2 dl = previousPlaceholder();
		if ( dl != null)
			highlight(dl);
	}
	
	private void highlightNext()
	{
		DraggableItemLabel2 dl = nextPlaceholder();
		if (dl != null)
		    highlight(dl);
	}
	
	private void clearPrevious()
	{
		DraggableItemLabel2 dl = previousPlaceholder();
		if ( dl != null)
			clearHighlight(dl);
	}
	
	private void clearNext()
	{
		DraggableItemLabel2 dl = nextPlaceholder();
		if (dl != null)
		    clearHighlight(dl);
	}

	/**
	 * The upper half, y <= height/2, lights the gap above and clears the one below; the lower half
	 * does the reverse, so at most one neighbour is lit. Example: with height 30, y=15 lights the
	 * gap above and y=16 the gap below.
	 */
	private void updateDropIndicator(DropTargetDragEvent dtde)
	{
		Point p = dtde.getLocation();
		if (p.y <= getHeight()/2)
		{
			highlightPrevious();
			clearNext();
		}
		else
		{
			highlightNext();
			clearPrevious();
		}
	}

	/**
	 * Swaps borders only; the visible selection colour comes from paintComponent reading
	 * highlighted.
	 */
	private void updateBorder()
	{
		if (highlighted)
			setBorder(highlightedBorder);
		else
		    setBorder(normalBorder);
		
		repaint();
	}
	

	
	public boolean isPlaceholder()
	{
		return placeholder;
	}
	
	public boolean isHighlighted()
	{
		return highlighted;
	}
	
	public boolean isExpanded()
	{
		return expanded;
	}
	
	public OverlayTextLines getDataItem()
	{
		return item;
	}
	
	/**
	 * The repaint in updateBorder recolours the pill to match the new state.
	 */
	public void setHighlighted(boolean state)
	{ 
		highlighted = state;
		updateBorder();
	}

	/**
	 * Stores the flag only; callers must revalidate before the size changes, as highlight and
	 * clearHighlight do.
	 */
	public void setExpanded(boolean state)
	{
		expanded= state;
	}
	@Override
	public void onLinesChanged(OverlayTextLines lines)
	{
		refresh();
	}


	@Override
	public void mouseClicked(MouseEvent e)
	{
		if (!isPlaceholder())
		{
		}
	}

	/**
	 * Pressing an entry selects its row in the enclosing editor; placeholders ignore presses.
	 */
	@Override
	public void mousePressed(MouseEvent e)
	{
      if (!isPlaceholder())
      {
    		    getDatasetEditor().selectRow(this);
      }
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	/**
	 * The payload is the container index as a decimal string, for example "3", which drop parses
	 * back to find the dragged component.
	 */
	@Override
	public void dragGestureRecognized(DragGestureEvent event)
	{
	    // Create a translucent drag image of this label
        BufferedImage image = new BufferedImage
            (getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        Composite old = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
        paintComponent(g);
        g.setComposite(old);
        g.dispose();
        
        Point location = event.getDragOrigin();
	    event.startDrag(DragSource.DefaultMoveDrop, image, location, new StringSelection(""+getIndex()), this);
	    
	}

	@Override
	public void dragEnter(DragSourceDragEvent dsde)
	{
	}

	@Override
	public void dragOver(DragSourceDragEvent dsde)
	{
	}

	@Override
	public void dropActionChanged(DragSourceDragEvent dsde)
	{
	}

	@Override
	public void dragExit(DragSourceEvent dse)
	{
	}

	@Override
	public void dragDropEnd(DragSourceDropEvent dsde)
	{
	}

	/**
	 * A placeholder lights itself; an entry lights the gap on the side of its midline under the
	 * pointer.
	 */
	@Override
	public void dragEnter(DropTargetDragEvent dtde)
    {
		dragInside = true;
		if (isPlaceholder())
			highlight(this);
		else
			updateDropIndicator(dtde);
    }

    /**
     * Runs on each move, so the indicator follows the pointer when it crosses the midline.
     */
    public void dragOver(DropTargetDragEvent dtde)
    {
    	if (isPlaceholder())
			highlight(this);
		else
			updateDropIndicator(dtde);

    }

    public void dropActionChanged(DropTargetDragEvent dtde)
    {

    }

    /**
     * Clears every indicator this label could have set while the drag was over it.
     */
    public void dragExit(DropTargetEvent dte)
    {
    	dragInside = false;
    	if (isPlaceholder())
    		clearHighlight(this);
    	else
    	{
		   clearPrevious();
		   clearNext();
    	}
    }

	/**
	 * Clears indicators, then works out the target container index: dropping on the lower half of
	 * an entry targets the slot after it (i+1). The payload index names the dragged component, and
	 * its lines are moved in the editor's model.
	 */
	@Override
	public void drop(DropTargetDropEvent dtde)
	{
		if (isPlaceholder())
    		clearHighlight(this);
		else
		{
		   clearPrevious();
		   clearNext();
		}
		Point p = dtde.getLocation();
		int i = getIndex();
		// A label that has no parent gets index -1, and the drop does nothing.
		if (i != -1)
		{
			if (!isPlaceholder() && p.y > (getHeight()/2))
				i++;
			TextOverlayEditor editor = getDatasetEditor();
			if (editor != null)
			{
				DataFlavor stringFlavor = DataFlavor.stringFlavor;
				if (dtde.isDataFlavorSupported(stringFlavor)) 
				{
					try
					{
						
						// Any failure in reading or parsing the payload is caught below and
						// printed, so the model is left unchanged.
						int line1 = Integer.parseInt((String)dtde.getTransferable().getTransferData(stringFlavor));
						Component c = getParent().getComponent(line1);
						if (c != null && c instanceof DraggableItemLabel2)
						{ 
							OverlayTextLines draggedLines = ((DraggableItemLabel2)c).getDataItem();
							// components alternate with placeholders, so halve to get model indices
							int dropIndex = i / 2;
							int dragIndex = line1 / 2;
							// Moving down, removing the dragged line first shifts later lines up
							// by one. Example: children P0 a1 P2 b3 P4 c5 P6; drag a (line1=1,
							// dragIndex 0) onto the lower half of c (i=6, dropIndex 3, then 2);
							// after removal [b,c], inserting at 2 gives [b,c,a].
							if (dropIndex > dragIndex)
								dropIndex--;
								
							
							// Removal comes first so that dropIndex refers to the list without the
							// dragged line.
							editor.getModel().removeLine(draggedLines);
							editor.getModel().insertLine(dropIndex, draggedLines);
							editor.selectLine(draggedLines);
									
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
	/**
	 * Entries add half a line height (ascent+descent+2) of padding on the left and right, so the
	 * text clears the pill's rounded ends. Example: ascent 12 and descent 4 give 18, so 9 pixels
	 * on each side.
	 */
	@Override
	public Insets getInsets()
	{
		if (!isPlaceholder())
		{
			Insets i = super.getInsets();
			int fontHeight = 0;
			Font f = getFont();
			if (f != null)
			{
				FontMetrics fm = getFontMetrics(f);
				fontHeight = fm.getAscent() + fm.getDescent() + 2;
			}
			i.set(i.top, i.left + fontHeight/2, i.bottom, i.right + fontHeight/2);
			return i;
		}
		return super.getInsets();
	}

	/**
	 * Adds the same widening in the overload that fills a given Insets, so both overloads report
	 * the same padding.
	 */
	@Override
	public Insets getInsets(Insets insets)
	{
		if (!isPlaceholder())
		{
			Insets i = super.getInsets(insets);
			int fontHeight = 0;
			Font f = getFont();
			if (f != null)
			{
				FontMetrics fm = getFontMetrics(f);
				fontHeight = fm.getAscent() + fm.getDescent() + 2;
			}
			i.set(i.top, i.left + fontHeight/2, i.bottom, i.right + fontHeight/2);
			return i;
		}
		return super.getInsets(insets);
	}

	/**
	 * The pill is one line stroked as wide as the component is tall, with round caps, so its ends
	 * are semicircles; the endpoints are inset by half the height to keep the caps inside.
	 * Example: height 24 and width 200 give a line from 13 to 186 at y=12, with caps reaching 1
	 * and 198. Stroke, paint and colour are restored before super draws the icon and text on top.
	 */
	@Override
	protected void paintComponent(Graphics g) 
	{
	    Graphics2D g2 = (Graphics2D) g;
	    
	    if (!isPlaceholder())
	    {
	    	Stroke oldStroke = g2.getStroke();
	    	Paint oldPaint = g2.getPaint();
	    	Color oldColor = g2.getColor();
	    	if (isHighlighted())
	    		g2.setColor(selectedColor);
	    	else
	    		g2.setColor(inactiveColor);
	    	
	    	int roundness = getHeight();
	    	
	    	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    	g2.setStroke(new BasicStroke(roundness,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
	    	g2.drawLine(roundness/2 + 1, getHeight()/2,  getWidth() - (roundness/2 + 2) , getHeight()/2);
	    	g2.setStroke(oldStroke);
	    	g2.setPaint(oldPaint);
	    	g2.setColor(oldColor);
	    }
	    super.paintComponent(g);
	}
	
	/**
	 * A placeholder is as wide as the widest entry among its siblings, and at least 80, so the
	 * indicator spans the list; its height is fontHeight when expanded, else fontHeight/4 (18
	 * gives 18 or 4). An entry is at least minHeight tall.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		Dimension res;
		if (isPlaceholder())
		{
			int fontHeight = 0;
			Font f = getFont();
			if (f != null)
			{
				FontMetrics fm = getFontMetrics(f);
				fontHeight = fm.getAscent() + fm.getDescent() + 2;
			}
			int width = 80;
			Container parent = getParent();
		    if (parent != null)
		    {
		      Component[] components = parent.getComponents();
	          for(int i=0;i < components.length;i++)
	          {
		        if (components[i] instanceof DraggableItemLabel2)
		        {
		    	   DraggableItemLabel2 sl = (DraggableItemLabel2)components[i];
		    	   if (!sl.isPlaceholder())
		    	   {
		    	      width = Math.max(width, components[i].getPreferredSize().width);
		    	   }
		        }
	          }
	          
		    }
		   if (isExpanded())
		       res = new Dimension(width,fontHeight);
		   else
		       res = new Dimension(width,fontHeight/4);
		}
		else 
		{
			res = super.getPreferredSize();
			if (res.height < minHeight)
			    res.height = minHeight;
		}
		
		return res;
	}

	
	
}
