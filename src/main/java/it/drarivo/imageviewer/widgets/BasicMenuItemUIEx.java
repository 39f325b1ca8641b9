/*
 * Basic menu-item UI delegate with two changes to sizing. Items that are DefaultUiMenuItem
 * instances keep their preferred width as their maximum but may grow vertically without limit.
 * JMenu components get a preferred size whose width sums the leading gap, check column, label and
 * accelerator with no arrow column, while the height still includes the arrow. Preferred and
 * minimum sizes of DefaultUiMenuItem are printed to standard output and returned unchanged.
 */
package it.drarivo.imageviewer.widgets;

import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuItemUI;

import sun.swing.MenuItemLayoutHelper;

public class BasicMenuItemUIEx extends BasicMenuItemUI {

	/**
	 * Static factory that Swing calls through the UI class registered for a component. It returns
	 * a new delegate on each call.
	 */
	public static ComponentUI createUI(JComponent c) {
    	return new BasicMenuItemUIEx(); 
    }

	@Override
	public Dimension getPreferredSize(JComponent c) {
		Dimension preferredSize = super.getPreferredSize(c);
		if(c instanceof DefaultUiMenuItem)
			System.out.println("getPreferredSize() = " + preferredSize);
		return preferredSize;
	}

	@Override
	public Dimension getMinimumSize(JComponent c) {
        Dimension minimumSize = super.getMinimumSize(c);
		if(c instanceof DefaultUiMenuItem)
			System.out.println("getMinimumSize() = " + minimumSize);
		return minimumSize;
	}
	
	/**
	 * A DefaultUiMenuItem reports its own preferred width with a height of Short.MAX_VALUE
	 * (32767). Layouts that honor maximum sizes can therefore stretch it vertically but not widen
	 * it.
	 */
	@Override
	public Dimension getMaximumSize(JComponent c) {
		if(c instanceof DefaultUiMenuItem) {
			Dimension preferredSize = c.getPreferredSize();
			return new Dimension(preferredSize.width, Short.MAX_VALUE);
		}
		return super.getMaximumSize(c);
	}

	@Override
	protected Dimension getPreferredMenuItemSize(JComponent c,
            Icon checkIcon,
            Icon arrowIcon,
            int defaultTextIconGap) {
        // Only JMenu takes the custom measurement. All other items fall through to the inherited
        // calculation at the end.
        if (c instanceof JMenu) {
            JMenuItem b = (JMenuItem) c;
            // The helper measures the item against a maximal rectangle, so the sizes it reports
            // are natural sizes rather than ones clipped to the current bounds.
            MenuItemLayoutHelper lh = new MenuItemLayoutHelper(
    			b, checkIcon, arrowIcon,
                MenuItemLayoutHelper.createMaxRect(), defaultTextIconGap, acceleratorDelimiter,
                b.getComponentOrientation()==ComponentOrientation.LEFT_TO_RIGHT,
                b.getFont(),
                acceleratorFont,
                MenuItemLayoutHelper.useCheckAndArrow(menuItem),
                getPropertyPrefix());
            Dimension result = new Dimension();
        
            // Width is built left to right: leading gap, then the check-icon column plus its gap.
            result.width = lh.getLeadingGap();
            MenuItemLayoutHelper.addMaxWidth(lh.getCheckSize(),
                                             lh.getAfterCheckIconGap(),
                                             result);
            // Below the top level, the label start moves to at least the minimum text offset. For
            // example, leading gap 2 plus check 10 plus gap 4 gives 16, and a minimum offset of 20
            // raises it to 20.
            if (!lh.isTopLevelMenu() && lh.getMinTextOffset()>0
                    && result.width < lh.getMinTextOffset()) {
                result.width = lh.getMinTextOffset();
            }
            // The label and accelerator columns each add their width and a gap. No arrow width is
            // added at any point.
            MenuItemLayoutHelper.addMaxWidth(lh.getLabelSize(),
                                   lh.getGap(),
                                   result);
            MenuItemLayoutHelper.addMaxWidth(lh.getAccSize(),
                                   lh.getGap(),
                                   result);
            // Height is the tallest of the check, label, accelerator and arrow parts.
            result.height = MenuItemLayoutHelper.max(lh.getCheckSize().getHeight(),
                                                     lh.getLabelSize().getHeight(),
                                                     lh.getAccSize().getHeight(),
                                                     lh.getArrowSize().getHeight());
            
            // Insets are added on both axes. A null insets object leaves the measured size as it
            // is.
            Insets insets = lh.getMenuItem().getInsets();
            if(insets != null) {
                result.width += insets.left + insets.right;
                result.height   += insets.top + insets.bottom;
            }

            // make the width odd
            if (result.width % 2 == 0) {
                result.width++;
            }

            // make the height odd unless the look and feel asks for even heights
            if (result.height % 2 == 0 && Boolean.TRUE != UIManager.get(getPropertyPrefix() + ".evenHeight")) {
                // The property is compared by reference against Boolean.TRUE. For example, a
                // measured height of 20 becomes 21 unless that property holds Boolean.TRUE.
                result.height++;
            }
            return result;
        }
        
        return super.getPreferredMenuItemSize(c, checkIcon, arrowIcon, defaultTextIconGap);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
		if(c instanceof DefaultUiMenuItem)
			super.paint(g, c);
		else
			super.paint(g, c);
    }


}
