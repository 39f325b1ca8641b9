package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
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
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * This component represents a single tool in an application toolbar. It
 * manages its display, the drag gesture recognizing and handles drop
 * operations in its zone. The boolean flag placeholder marks all
 * instances of components when they are used as place holders to
 * delimit the slot of a tool; they are used to compute the
 * geometrical information of their associated slot.
 */
public class ToolbarItem extends JLabel implements ButtonDescrListener, DragGestureListener,
        DragSourceListener, DropTargetListener, MouseListener

{
    /**
     * The ButtonDescr instance associated to this component
     */
    private ButtonDescr item;

    /**
     * Flags set to true if this component acts as a place holder to manage a
     * tool slot
     */
    private boolean placeholder = false;

    /**
     * Tells if this component is currently highlighted
     */
    private boolean highlighted = false;

    /**
     * Set while a drag is over this component
     */
    private boolean dragging = false;

    /**
     * Set to true if this component is to be painted with its maximum size
     */
    private boolean large = false;

    /**
     * The minimum height and width of a tool item
     */
    private int minHeight = 0;
    private int minWidth = 0;

    private Color separatorColor = new Color(220, 220, 220);
    private Color highlightColor = new Color(130, 152, 188);
    private Color normalColor = new Color(110, 110, 110);

    /**
     * Commonly used stroke instances
     */
    private final static BasicStroke thinStroke = new BasicStroke(1f);
    private final static BasicStroke thickStroke = new BasicStroke(2f);
    private final static BasicStroke separatorStroke = new BasicStroke(4f);

    private static Border defaultBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
    private static Border highlightedBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
    private static Border dropBorder = BorderFactory.createLineBorder(Color.RED, 1);


    /**
     * Creates a ToolItem and set the ButtonDescr instance it will represent. A
     * boolean flag tells if the item is a place holder to be used only to
     * delimit a slot.
     *
     * @param item        : The ButtonDescr instance associated to this component
     * @param placeholder: The flag telling if this component is used as a placeholder
     */
    public ToolbarItem(ButtonDescr item, boolean placeholder) {
        this.setHorizontalAlignment(SwingConstants.CENTER);
        this.item = item;
        this.placeholder = placeholder;
    }

    /**
     * This is true only when the BasePanel ancestor is a HorizontalToolBar. With no ancestor it is
     * false, and layout and painting then take the other branch.
     */
    public boolean isVerticalBar() {
        if (this.getToolbar() instanceof HorizontalToolBar) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This must be called once the item is in place. It sets the sizes and the border, then
     * attaches drag, drop and mouse handling. It also subscribes to the ButtonDescr so that
     * changes call refresh(). Calling it twice would register every handler twice.
     */
    public void register() {
        minHeight = (int) (SwingUtils.getToolbarSize() * 1.3);
        minWidth = (int) (SwingUtils.getToolbarSize() * 1.3);
        this.setBorder(defaultBorder);
        this.refresh();
        DragSource.getDefaultDragSource().
                createDefaultDragGestureRecognizer(
                        this, DnDConstants.ACTION_MOVE, this);
        // The drop target accepts copy or move, while drags started here offer move only.
        new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
        this.addMouseListener(this);
        if (item != null) {
            item.addListener(this);
        }
    }

    /**
     * Recomputes the minimum sizes; spacers and separators take half the size
     * along the bar.
     */
    private void updateSize() {
        minHeight = (int) (SwingUtils.getToolbarSize() * 1.3);
        minWidth = (int) (SwingUtils.getToolbarSize() * 1.3);
        if (isSpacer() || isSeparator()) {
            if (this.isVerticalBar()) {
                minWidth = (int) ((SwingUtils.getToolbarSize() * 1.3) / 2);
            } else {
                minHeight = (int) ((SwingUtils.getToolbarSize() * 1.3) / 2);
            }
        }
    }

    /**
     * Returns the BasePanel , the parent JPanel of all the ToolItems
     *
     * @return the BasePanel instance parent of the component
     */
    public BasePanel getToolbar() {
        return (BasePanel) SwingUtilities.getAncestorOfClass(BasePanel.class, this);
    }

    /**
     * Returns the ToolbarsSettingsPanel ancestor of this component
     *
     * @return the ToolbarsSettingsPanel instance
     */
    public ToolbarsSettingsPanel getToolPanel() {
        return (ToolbarsSettingsPanel) SwingUtilities.getAncestorOfClass(ToolbarsSettingsPanel.class, this);
    }

    @Override
    public void doLayout() {
        // The minimum sizes depend on the ancestor toolbar, which may have changed since
        // register(). They are recomputed before the superclass lays out.
        updateSize();
        super.doLayout();
        // After every layout of an item, the enclosing ToolbarsSettingsPanel is positioned again.
        // When the item is not inside such a panel, that step is skipped.
        ToolbarsSettingsPanel pt = getToolPanel();
        if (pt != null)
            pt.positionPanel();
    }

    public void refresh() {
        this.setForeground(new Color(0xff, 0xff, 0xff));

        // A placeholder shows no icon or text. It is always reset to its small size, so a leftover
        // highlight from a drag is cleared on refresh.
        if (this.isPlaceholder()) {
            this.setBackground(Color.YELLOW);
            setLarge(false);
            this.setOpaque(false);
        } else {
            if (item == null) {
                setIcon(null);
                setText("");
                this.setOpaque(false);
            } else {
                // Fetch Icon data
                if (isSpacer()) {
                    setIcon(null);
                    setText("");
                } else if (isSeparator()) {
                    setIcon(null);
                    setText("");
                } else {
                    Action action = ImageViewer.getInstance().getActionManager()
                            .getAction(item.getActionId());

                    // The action's large icon is used when there is one. Otherwise, including when
                    // no action matches the id, the factory's generic action icon is shown.
                    if (action != null && action.getValue(Action.LARGE_ICON_KEY) != null) {
                        this.setIcon((Icon) action.getValue(Action.LARGE_ICON_KEY));
                    } else
                        this.setIcon(ToolBarFactory.actionIcon);

                    // A forced label wins only when it is non-empty. An empty string counts as no
                    // label.
                    if ((item.getForcedLabel() != null) && (!item.getForcedLabel().isEmpty()))
                        this.setText(item.getForcedLabel());
                    else
                        this.setText("");

                    // The tooltip comes first from the forced tooltip if it is non-empty. Next
                    // comes the action's short description. Failing both, the tooltip is an empty
                    // string.
                    if ((item.getForcedTooltip() != null) && (!item.getForcedTooltip().isEmpty())) {
                        this.setToolTipText(item.getForcedTooltip());
                    } else {
                        if (action != null && action.getValue(Action.SHORT_DESCRIPTION) != null) {
                            this.setToolTipText(((String) action.getValue(Action.SHORT_DESCRIPTION)));
                        } else
                            this.setToolTipText("");
                    }
                }
                this.setOpaque(false);
            }
        }
        // Sizes are recomputed here because the item may have become a spacer or separator.
        // revalidate then lets the parent re-run its layout.
        updateSize();
        this.revalidate();
        this.repaint();
    }

    /**
     * Returns the index of this component in the ToolPanel hierarchy
     *
     * @return The 0 based index of this instance.
     */
    public int getIndex() {
        Container c = this.getParent();
        if (c != null) {
            Component[] children = c.getComponents();
            for (int i = 0; i < children.length; i++) {
                if (children[i] == this)
                    return i;
            }
        }
        return -1;
    }

    /**
     * Highlights a ToolbarItem by enlarging it and putting a frame around it.
     *
     * @param component A placeholder ToolbarItem
     */
    private static void highlight(ToolbarItem component) {
        component.setLarge(true);
        component.setBorder(dropBorder);
        component.revalidate();
        component.repaint();
    }

    /**
     * Unhighlights a ToolbarItem to mini size and remove border
     *
     * @param component A placeholder ToolItem
     */
    private static void unhighlight(ToolbarItem component) {
        component.setLarge(false);
        component.setBorder(defaultBorder);
        component.revalidate();
        component.repaint();
    }

    /**
     * Return the previous ToolItemComponent
     *
     * @return the previous ToolbarItem in the hierarchy if it is a placeholder, null otherwise
     */
    private ToolbarItem getPrevious() {
        int index = getIndex();
        if (index > 0) {
            Container c = getParent();
            if (c != null) {
                // The cast assumes every sibling in the parent is a ToolbarItem. Only a
                // placeholder neighbour is returned, so a real item next to this one yields null.
                ToolbarItem entry = (ToolbarItem) c.getComponent(index - 1);
                if (entry != null && entry.isPlaceholder())
                    return entry;
            }
        }
        return null;
    }


    /**
     * Return the Next ToolbarItem
     *
     * @return the next ToolbarItem in the hierarchy if it is a placeholder, null otherwise
     */
    private ToolbarItem getNext() {
        int index = getIndex();
        // This only checks that the index is not -1. It does not check that a following child
        // exists.
        if (index >= 0) {
            Container c = getParent();
            if (c != null) {
                // When this is the last child, index + 1 is out of range and getComponent throws.
                // The cast also assumes every sibling is a ToolbarItem.
                ToolbarItem entry = (ToolbarItem) c.getComponent(index + 1);
                if (entry != null && entry.isPlaceholder())
                    return entry;
            }
        }
        return null;
    }

    /**
     * Highlight the previous tool placeholder
     */
    private void highlightPrevious() {
        ToolbarItem t = getPrevious();
        if (t != null)
            highlight(t);
    }

    /**
     * Highlight the next tool placeholder
     */
    private void highlightNext() {
        ToolbarItem t = getNext();
        if (t != null)
            highlight(t);
    }

    /**
     * UnHighlight the previous tool placeholder
     */
    private void unhighlightPrevious() {
        ToolbarItem t = getPrevious();
        if (t != null)
            unhighlight(t);
    }

    /**
     * UnHighlight the next tool placeholder
     */
    private void unhighlightNext() {
        ToolbarItem t = getNext();
        if (t != null)
            unhighlight(t);
    }

    /**
     * Updates the visual indicators during drag and drop operations
     *
     * @param e the drag and drop event
     */
    private void updateDropIndicator(DropTargetDragEvent e) {
        Point p = e.getLocation();
        // isVerticalBar() is true inside a HorizontalToolBar, so there the split is by x. For a
        // bar 40 pixels wide, x at 20 or less targets the previous placeholder and x above 20
        // targets the next. Otherwise the split is by y against half the height.
        if (this.isVerticalBar() && p.x <= getWidth() / 2) {
            highlightPrevious();
            unhighlightNext();
        } else if (this.isVerticalBar()) {
            highlightNext();
            unhighlightPrevious();
        } else if (!this.isVerticalBar() && p.y <= getHeight() / 2) {
            highlightPrevious();
            unhighlightNext();
        } else if (!this.isVerticalBar()) {
            highlightNext();
            unhighlightPrevious();
        }
    }

    /**
     * Adjusts the border to the highlighted state
     */
    private void updateBorder() {
        if (highlighted)
            setBorder(highlightedBorder);
        else
            setBorder(defaultBorder);
        repaint();
    }

    /**
     * Tells if this component contains a spacer
     *
     * @return true if contains a spacer
     */
    public boolean isSpacer() {
        // The action id is matched to "spacer" with no regard to case. A null item or a null id
        // counts as not a spacer.
        if ((item != null) && (item.getActionId() != null) && item.getActionId().equalsIgnoreCase("spacer"))
            return true;
        else
            return false;
    }

    /**
     * Tells if this component contains a separator
     *
     * @return true if contains a separator
     */
    public boolean isSeparator() {
        if ((item != null) && (item.getActionId() != null) && item.getActionId().equalsIgnoreCase("separator"))
            return true;
        else
            return false;
    }

    /**
     * Returns the flag placeholder
     *
     * @return true if this cell is a placeholder
     */
    public boolean isPlaceholder() {
        return placeholder;
    }

    /**
     * Tells if this component is currently highlighted
     *
     * @return true if highlighted
     */
    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Returns the large or mini state of this component
     *
     * @return true if large
     */
    public boolean isLarge() {
        return large;
    }

    /**
     * Returns the ButtonDescr component instance this component represents
     *
     * @return the instance of the ButtonDescr this component is associated
     */
    public ButtonDescr getItem() {
        return item;
    }

    /**
     * Sets the highlighted state of this component resulting in a change of the
     * border
     *
     * @param item true if the component is highlighted
     */
    public void setHighlighted(boolean item) {
        this.highlighted = item;
        updateBorder();
    }

    /**
     * Sets the component to its maximized or minimized state
     *
     * @param item true if the component is to be maximized
     */
    public void setLarge(boolean item) {
        this.large = item;
    }

    /**
     * Implementation of the ButtonDescrListener interface
     *
     * @param button the ButtonDescr that has fired the event
     */
    @Override
    public void onChanged(ButtonDescr button) {
        refresh();
    }

    /**
     * Handler for the MouseListener interface
     *
     * @param e The MouseEvent instance
     */
    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Handler for the MouseListener interface, the pressed non placeholder
     * instance is reported to the toolbar
     *
     * @param e The MouseEvent instance
     */
    public void mousePressed(MouseEvent e) {
        // getToolbar() is not checked for null here, so a pressed item must sit inside a
        // BasePanel.
        if (!isPlaceholder()) {
            getToolbar().setReport(this);
        }
    }

    /**
     * Handler for the MouseListener interface
     *
     * @param e The MouseEvent instance
     */
    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Handler for the MouseListener interface, mouse enters the component
     *
     * @param e The MouseEvent instance
     */
    public void mouseEntered(MouseEvent e) {
    }

    /**
     * Handler for the MouseListener interface, the mouse exits the component
     *
     * @param e The MouseEvent instance
     */
    public void mouseExited(MouseEvent e) {
    }

    /**
     * Handler for the DragGestureListener interface, starts dragging this item
     *
     * @param e The DragGestureEvent instance
     */
    public void dragGestureRecognized(DragGestureEvent e) {
        // The drag image is the size of the component. A component with zero width or height makes
        // the BufferedImage constructor throw.
        BufferedImage img = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();

        // Draw a translucent image of the item
        Composite comp = g2d.getComposite();
        // Painting at 50% alpha makes the drag image translucent. The original composite is put
        // back before the graphics are disposed.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
        this.paintComponent(g2d);
        g2d.setComposite(comp);
        g2d.dispose();

        // Start dragging operation
        Point p = e.getDragOrigin();
        e.startDrag(DragSource.DefaultMoveDrop, img, p,
                new StringSelection("" + getIndex()), this);
    }

    /**
     * Handler for the DragSourceListener interface, the drag enters the drag
     * source component
     *
     * @param e The DragSourceDragEvent instance
     */
    public void dragEnter(DragSourceDragEvent e) {
    }

    /**
     * Handler for the DragSourceListener interface, the drag is over the drag
     * source component
     *
     * @param e The DragSourceDragEvent instance
     */
    public void dragOver(DragSourceDragEvent e) {
    }

    /**
     * Handler for the DragSourceListener interface, the drop action of this
     * drag and drop operation has changed
     *
     * @param e The DragSourceDragEvent instance
     */
    public void dropActionChanged(DragSourceDragEvent e) {

    }

    /**
     * Handler for the DragSourceListener interface, the drag exits the drag
     * source component
     *
     * @param e The DragSourceEvent instance
     */
    public void dragExit(DragSourceEvent e) {
    }

    /**
     * Handler for the DragSourceListener interface, the drag and drop action
     * ends
     *
     * @param e The DragSourceDropEvent instance
     */
    public void dragDropEnd(DragSourceDropEvent e) {
    }

    /**
     * Handler for the DropTargetListener interface, the drag action enters the
     * drop target
     *
     * @param e The DropTargetDragEvent instance
     */
    public void dragEnter(DropTargetDragEvent e) {
        // For a placeholder, the whole component is the drop zone. A real item instead lights the
        // neighbour placeholder on the side the pointer is on.
        dragging = true;
        if (isPlaceholder())
            highlight(this);
        else
            updateDropIndicator(e);
    }

    /**
     * Handler for the DropTargetListener interface, the drag action is over the
     * drop target
     *
     * @param e The DropTargetDragEvent instance
     */
    public void dragOver(DropTargetDragEvent e) {
        // This runs on every drag movement. It keeps the indicator in step as the pointer crosses
        // the middle of an item.
        if (isPlaceholder())
            highlight(this);
        else
            updateDropIndicator(e);
    }

    /**
     * Handler for the DropTargetListener interface, the drop action of this
     * drag and drop operation has changed
     *
     * @param e The DropTargetDragEvent instance
     */
    public void dropActionChanged(DropTargetDragEvent e) {
    }

    /**
     * Handler for the DropTargetListener interface, the drag action exits the
     * drop target
     *
     * @param e The DropTargetEvent instance
     */
    public void dragExit(DropTargetEvent e) {
        dragging = false;
        if (isPlaceholder())
            unhighlight(this);
        else {
            unhighlightPrevious();
            unhighlightNext();
        }
    }

    /**
     * Handler for the DropTargetListener interface, the drop action of this
     * drag and drop operation is completed
     *
     * @param e The DropTargetDropEvent instance
     */
    public void drop(DropTargetDropEvent e) {
        // Highlights are removed before the move is handled, so none remain if the move fails.
        if (isPlaceholder())
            unhighlight(this);
        else {
            unhighlightPrevious();
            unhighlightNext();
        }

        Point pt = e.getLocation();
        int myIndex = getIndex();
        // A component with no parent reports index -1. In that case it cannot place the drop, and
        // nothing happens.
        if (myIndex != -1) {
            // Dropping on the far half of a real item, below its middle or right of its middle,
            // means "after it". The target index then moves to the following child. A drop on a
            // placeholder always keeps the placeholder's own index.
            if (!isPlaceholder() && !isVerticalBar() && pt.y > getHeight() / 2)
                myIndex++;
            else if (!isPlaceholder() && isVerticalBar() && pt.x > getWidth() / 2)
                myIndex++;
            BasePanel tb = this.getToolbar();
            if (tb != null && e.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                try {
                    // The transfer text is the source child's index, written by
                    // dragGestureRecognized. If the text is not a number, parseInt throws. The
                    // catch below reports that and leaves the toolbar unchanged.
                    int sourceIndex = Integer.parseInt((String) e.getTransferable()
                            .getTransferData(DataFlavor.stringFlavor));

                    // The source index is read against this component's parent. This assumes the
                    // drag began in the same container. An index outside the children makes
                    // getComponent throw, and that is caught below.
                    Component c = this.getParent().getComponent(sourceIndex);
                    if (c != null && (c instanceof ToolbarItem)) {
                        ToolbarItem tbi = (ToolbarItem) c;
                        ButtonDescr bd = tbi.getItem();

                        // Items alternate with placeholders, so a child index divided by 2 gives
                        // the slot: child 5 lies in slot 2. Once the dragged item is taken out,
                        // every later slot shifts back by one. That is why a destination past the
                        // source is decremented before the insert.
                        int srcSlot = sourceIndex / 2;
                        int destSlot = myIndex / 2;
                        if (destSlot > srcSlot) destSlot--;

                        // The button is removed before it is reinserted at destSlot. destSlot was
                        // computed for the list as it stands after that removal.
                        tb.getParentPanel().removeButton(bd);
                        tb.getParentPanel().insertButton(destSlot, bd);
                        tb.setSelection(bd);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public Insets getInsets() {
        if (!isPlaceholder())
            return super.getInsets();
        else
            return super.getInsets();
    }

    public Insets getInsets(Insets insets) {
        if (!isPlaceholder())
            return super.getInsets(insets);
        else
            return super.getInsets(insets);
    }

    // Paints the rounded background and, for spacers and separators, their hatched pattern.
    protected void paintComponent(Graphics g) {
        // This assumes the Graphics is a Graphics2D, as Swing supplies. Stroke, paint, colour and
        // clip are saved so the superclass paints the icon and text with the original state.
        Graphics2D g2 = (Graphics2D) g;
        if (!isPlaceholder()) {
            Stroke oldStroke = g2.getStroke();
            Paint oldPaint = g2.getPaint();
            Color oldColor = g2.getColor();
            Shape clip = g2.getClip();

            if (isHighlighted()) {
                g2.setColor(highlightColor);
                g2.setPaint(highlightColor);
            } else {
                g2.setColor(normalColor);
                g2.setPaint(normalColor);
            }
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // draw rounded background
            RoundRectangle2D.Float rect = new RoundRectangle2D.Float(0, 0, this.getWidth(), this.getHeight(), 6, 6);
            g2.fill(rect);
            // Paint special spacers
            if (isSpacer() || isSeparator()) {
                // The hatch is drawn in the toolbar background colour. It needs a BasePanel
                // ancestor.
                g2.setPaint(getToolbar().getBackground());
                g2.setClip(rect);
                int a = 6;
                g2.setStroke(thickStroke);
                // Diagonal lines every 6 pixels start up to width + height along, so the slant
                // also covers the right edge. Lines beyond the shape are cut off by the rounded
                // clip.
                for (int x = 0; x < getWidth() + getHeight(); x += a)
                    g2.drawLine(x, 0, x - getHeight(), getHeight());
                // A separator adds a 4-pixel line across the middle, spanning 20% to 80% of its
                // length. It is vertical when isVerticalBar() is true and horizontal otherwise.
                if (isSeparator() && isVerticalBar()) {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                    g2.setStroke(separatorStroke);
                    g2.setColor(separatorColor);
                    g2.drawLine((int) (getWidth() / 2), (int) (getHeight() * .2), (int) (getWidth() / 2), (int) (getHeight() * .8));
                } else if (isSeparator() && !isVerticalBar()) {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                    g2.setStroke(separatorStroke);
                    g2.setColor(separatorColor);
                    g2.drawLine((int) (getWidth() * .2), (int) (getHeight() / 2), (int) (getWidth() * .8), (int) (getHeight() / 2));
                }
            }
            g2.setStroke(oldStroke);
            g2.setPaint(oldPaint);
            g2.setColor(oldColor);
            g2.setClip(clip);
        }
        super.paintComponent(g);
    }

    public Dimension getPreferredSize() {

        Dimension dim;
        // A placeholder takes the largest preferred size among the real items in the same parent
        // along the cross axis. That keeps it in line with them.
        if (isPlaceholder()) {
            int layoutHeight = minHeight;
            int layoutWidth = minWidth;
            if (isVerticalBar()) {
                Container c = getParent();
                if (c != null) {
                    Component[] children = c.getComponents();
                    for (int i = 0; i < children.length; i++) {
                        if ((children[i] instanceof ToolbarItem) && !((ToolbarItem) children[i]).isPlaceholder()) {
                            int h = children[i].getPreferredSize().height;
                            layoutHeight = Math.max(layoutHeight, h);
                        }
                    }
                }

                if (isLarge()) {
                    dim = new Dimension(layoutWidth, layoutHeight);
                } else {
                    // When not highlighted, a placeholder is one eighth as thick along the bar.
                    // With a minimum width of 26 that gives 3 pixels. When large, it opens to a
                    // full item's size to mark the drop slot.
                    dim = new Dimension((int) (layoutWidth / 8), layoutHeight);
                }
            } else {  // horizontal placholder
                Container c = getParent();
                if (c != null) {
                    Component[] children = c.getComponents();
                    for (int i = 0; i < children.length; i++) {
                        if ((children[i] instanceof ToolbarItem) && !((ToolbarItem) children[i]).isPlaceholder()) {
                            int w = children[i].getPreferredSize().width;
                            layoutWidth = Math.max(layoutWidth, w);
                        }
                    }
                }
                if (isLarge()) {
                    dim = new Dimension(layoutWidth, layoutHeight);
                } else {
                    dim = new Dimension((int) (layoutWidth), layoutHeight / 8);
                }
            }
        } else {
            // Real items never go below the minimum sizes set in updateSize().
            dim = super.getPreferredSize();
            if (dim.height < minHeight)
                dim.height = minHeight;
            if (dim.width < minWidth)
                dim.width = minWidth;
        }

        return dim;
    }

}
