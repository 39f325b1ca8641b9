/*
 * Combo box that shows a columns-by-rows layout choice as its single text item. In place of the
 * normal drop-down list it opens a grid picker in a separate window below the combo. The stock
 * list popup is shrunk to zero size by the wrapping UI, but its popup events still serve as the
 * open and close signals. The grid window is built lazily on the first resize, move or show event,
 * because its size follows the combo's width. Picking a cell, or closing the popup with a cell
 * under the pointer, sets rows and columns, rewrites the text and notifies the
 * SizeSelectionListeners.
 */
package it.drarivo.imageviewer.widgets;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.accessibility.Accessible;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;

public class DisplayModeChooserComboBox extends JComboBox implements ComponentListener{
	
	/**
	 * Set when initializePopup finishes. The component-listener callbacks use it so the popup is
	 * built only once.
	 */
	protected boolean initialized = false;
	
	/**
	 * The default layout is 2 columns by 3 rows, displayed as "2 x 3".
	 */
	protected int columns = 2;
	protected int rows = 3;
	
    protected JWindow popupWindow;
    protected SizeGridPane chooserPanel;

    /**
     * Guarded by its own monitor. notifySelectionListeners takes entries from it one at a time
     * under that lock.
     */
    private final ArrayList<SizeSelectionListener> selectionListeners = new ArrayList<SizeSelectionListener>();
	
	public DisplayModeChooserComboBox()
	{
		super();
		
		initialize();
	}
	
	protected final void initialize()
	{
		setMaximumRowCount(0); // Same as setting no popup

		// The look and feel's own UI is kept as a delegate and wrapped. Painting and sizing
		// therefore stay those of the installed look and feel, while the wrapper shrinks the list
		// popup.
		ComboBoxUI delegate = getUI();
		setUI(new NoPopupComboBoxUI(this, delegate));
		
		// Listening to its own component events is what later triggers initializePopup.
		addComponentListener(this);
	}
	
	protected void initializePopup()
	{
        if(initialized)
            return;
        
        setEditable(false);
        
        // Before layout the width is 0, so a 254-pixel square is used. Otherwise the grid is a
        // square as wide as the combo; a width of 120 gives 120x120.
        int size = (getWidth() == 0) ? 254 : getWidth();
        Dimension parentSize = new Dimension(size, size);
        chooserPanel = new SizeGridPane(null);
        chooserPanel.setPreferredSize(parentSize);
        chooserPanel.buildLayout();
        chooserPanel.setCurrentSize(rows, columns);
        
        Window topLevelWindow = SwingUtilities.getWindowAncestor(this);
        while(topLevelWindow != null && 
        		!(topLevelWindow instanceof Frame) 
        		&& !(topLevelWindow instanceof Dialog)
        		&& !(topLevelWindow instanceof Window)) 
        {
        	topLevelWindow = SwingUtilities.getWindowAncestor(topLevelWindow);
        }
        // The grid window is owned by the window containing the combo. It never takes focus, so
        // keyboard focus stays with the combo.
        popupWindow = new JWindow(topLevelWindow);
        popupWindow.setFocusable(false);
        popupWindow.setFocusableWindowState(false);
        
        popupWindow.setPreferredSize(parentSize);
        popupWindow.setSize(parentSize);
        popupWindow.getContentPane().setLayout(new BorderLayout());
        popupWindow.getContentPane().add(chooserPanel, BorderLayout.CENTER);
        popupWindow.pack();
        
        // A click in the grid goes straight to setDisplayModeAndNotify, so listeners are told even
        // when the chosen size equals the current one.
        chooserPanel.addSelectionListener(new SizeSelectionListener() {
        	@Override
        	public void onSizeSelected(int rows, int columns) {
        		setDisplayModeAndNotify(rows, columns);
        	}
        });
        
        updateItemText();
        
        addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent event) {
        		onAction(event);
        	}
        });

        // The combo's own popup events drive the grid window. Opening shows and places it; closing
        // hides it and applies the hovered cell.
        addPopupMenuListener(new PopupMenuListener() {
           @Override
           public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent)
           {
           	System.out.println("popupMenuWillBecomeVisible()");
               onPopupWillBecomeVisible(popupMenuEvent);
           }

           @Override
           public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent)
           {
           	System.out.println("popupMenuWillBecomeInvisible()");
               onPopupWillBecomeInvisible(popupMenuEvent);
           }

           @Override
           public void popupMenuCanceled(PopupMenuEvent popupMenuEvent)
           {
           	System.out.println("popupMenuCanceled()");
               onPopupCanceled(popupMenuEvent);
           }
        });
        
        initialized = true;
	}
	
	public void addSelectionListener(SizeSelectionListener listener)
	{
		synchronized(selectionListeners) {
			selectionListeners.add(listener);
		}
	}

    /**
     * Each listener is taken under the lock but called outside it. A listener may therefore
     * register another listener without deadlock, and a listener added during the loop is still
     * called in the same pass, in registration order.
     */
    public void notifySelectionListeners(int rows, int columns)
    {
        int i = 0;
        boolean outOfBounds = false;
        SizeSelectionListener listener = null;
        
        while(!outOfBounds)
        {
            listener = null;
            
            synchronized(selectionListeners) {
                if(i < selectionListeners.size())
                    listener = selectionListeners.get(i++);
                else
                    outOfBounds = true;
            }
            
            if(listener != null)
                listener.onSizeSelected(rows, columns);
        }
    }
	
	/**
	 * Replaces the model content with one item and selects it so the closed combo shows it. For
	 * example, 3 columns and 2 rows give "3 x 2".
	 */
	protected void updateItemText()
	{
		removeAllItems();
		addItem(columns + " x " + rows);
		setSelectedIndex(0);
	}
	
	public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public JWindow getPopupWindow() {
        return popupWindow;
    }

    /**
     * Only a real change of either value rewrites the item. This method does not notify listeners.
     */
    public void setDisplayMode(int rows, int columns)
	{
		if(this.columns != columns || this.rows != rows) {
			this.columns = columns;
			this.rows = rows;
			
			updateItemText();
		}
	}
	
	/**
	 * Listeners are notified even when the size did not change.
	 */
	public void setDisplayModeAndNotify(int rows, int columns)
	{
		setDisplayMode(rows, columns);
		
		notifySelectionListeners(rows, columns);
	}
	
    /**
     * Requires initializePopup to have run, since it uses chooserPanel and popupWindow. The grid
     * is reset to the current size and placed directly under the combo in screen coordinates.
     */
    public void onPopupWillBecomeVisible(PopupMenuEvent popupMenuEvent)
    {
        chooserPanel.setCurrentSize(rows, columns);
        
        Point p = getLocationOnScreen();
        popupWindow.setLocation(p.x, p.y + getHeight());
        
        popupWindow.setVisible(true);
        popupWindow.pack();
    }

    /**
     * The grid window is disposed. If both hover values are positive, that cell is applied and
     * listeners are notified, even when the size is unchanged. A hover value of zero or less
     * leaves the size as it was.
     */
    public void onPopupWillBecomeInvisible(PopupMenuEvent popupMenuEvent)
    {
        if(popupWindow.isVisible())
        {
            popupWindow.dispose();
        }
        
        int hoverRows = chooserPanel.getHoverRows();
        int hoverColumns = chooserPanel.getHoverColumns();
        
        if(hoverRows > 0 && hoverColumns > 0) {
        	setDisplayMode(hoverRows, hoverColumns);
        	
        	notifySelectionListeners(hoverRows, hoverColumns);
        }
    }
    
    public void onPopupCanceled(PopupMenuEvent popupMenuEvent)
    {
        
    }
    
    public void onAction(ActionEvent event)
    {
        
    }
		
	/**
	 * Whichever of resize, move or show comes first builds the popup. Later events do nothing.
	 */
	@Override
    public void componentResized(ComponentEvent e) {
        if(!initialized)
            initializePopup();
    }

    @Override
    public void componentMoved(ComponentEvent e) {
        if(!initialized)
            initializePopup();
    }

    @Override
    public void componentShown(ComponentEvent e) {
        if(!initialized)
            initializePopup();
    }

    @Override
    public void componentHidden(ComponentEvent e) {
        
    }
	
	/**
	 * Forwards each call to the wrapped look-and-feel UI. setPopupVisible and isPopupVisible also
	 * go to the delegate, so its list popup still opens and fires the events the combo relies on,
	 * only at zero size.
	 */
	public class NoPopupComboBoxUI extends BasicComboBoxUI {		
		protected JComboBox comboBox;
		protected ComboBoxUI delegateUI;
		
		public NoPopupComboBoxUI(JComboBox comboBox, ComboBoxUI delegate) {
			super();
			
        	this.comboBox = comboBox;
        	this.delegateUI = delegate;
		}

        @Override
        public void setPopupVisible(JComboBox c, boolean v) {
        	delegateUI.setPopupVisible(c, v);
        }
        
        @Override
        public boolean isPopupVisible(JComboBox c) {
        	return delegateUI.isPopupVisible(c);
        }
        
        @Override
        public boolean isFocusTraversable(JComboBox c) {
        	return delegateUI.isFocusTraversable(c);
        }
        
        /**
         * Walks up the superclass chain, because getDeclaredField only sees fields declared by the
         * exact class. When a class with no superclass is reached, that class's
         * NoSuchFieldException propagates to the caller.
         */
        private Field findDeclaredField(Class clazz, String name) throws NoSuchFieldException
        {
            try {
                return clazz.getDeclaredField(name);
            }
            catch(NoSuchFieldException ex)
            {
                Class superClazz = clazz.getSuperclass();
                
                if(superClazz == null)
                    throw ex;
                else
                    return findDeclaredField(superClazz, name);
            }
        }
                
        @Override
        public void installUI(JComponent c) {
        	delegateUI.installUI(c);
        	
        	// Reads the delegate's popup field by reflection and gives it a zero preferred size,
        	// so the list opens with no visible area. If the field is missing, inaccessible or of
        	// another type, the error is printed and the list keeps its normal size.
        	if(delegateUI instanceof BasicComboBoxUI) {
        		try {
        			Field field = findDeclaredField(delegateUI.getClass(), "popup");
        			field.setAccessible(true);
        			BasicComboPopup basicComboPopup = (BasicComboPopup)field.get(delegateUI);
        			basicComboPopup.setPreferredSize(new Dimension(0, 0));
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        }
        
        @Override
        public void uninstallUI(JComponent c) {
        	delegateUI.uninstallUI(c);
        }
        
        @Override
        public void paint(Graphics g, JComponent c) {
        	delegateUI.paint(g, c);
        }
        
        @Override
        public void update(Graphics g, JComponent c) {
        	delegateUI.update(g, c);
        }
        
        @Override
        public Dimension getPreferredSize(JComponent c) {
        	return delegateUI.getPreferredSize(c);
        }
        
        @Override
        public Dimension getMinimumSize(JComponent c) {
        	return delegateUI.getMinimumSize(c);
        }
        
        @Override
        public Dimension getMaximumSize(JComponent c) {
        	return delegateUI.getMaximumSize(c);
        }
        
        @Override
        public boolean contains(JComponent c, int x, int y) {
        	return delegateUI.contains(c, x, y);
        }
        
        @Override
        public int getBaseline(JComponent c, int width, int height) {
        	return delegateUI.getBaseline(c, width, height);
        }
        
        @Override
        public Component.BaselineResizeBehavior getBaselineResizeBehavior(JComponent c) {
        	return delegateUI.getBaselineResizeBehavior(c);
        }
        
        @Override
        public int getAccessibleChildrenCount(JComponent c) {
        	return delegateUI.getAccessibleChildrenCount(c);
        }
        
        @Override
        public Accessible getAccessibleChild(JComponent c, int i) {
        	return delegateUI.getAccessibleChild(c, i);
        }
    }
}
