/*
 * A list renderer that shows each action's key-binding description and picks an icon for it: the
 * action's own small icon, a shared default icon, or none for spacer and separator entries.
 */
package it.drarivo.imageviewer.widgets;

import app.viewer.BaseAction;
import app.viewer.SwingUtils;

import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Shows each BaseAction's key-binding description with its icon.
 */
public class ItemListCellRenderer  extends DefaultListCellRenderer {
    /**
     * Loaded once and shared by every cell; the static block below sizes it to a square of the
     * button size before first use.
     */
    public static final SVGIcon defaultIcon = SwingUtils.loadSvgIcon("Action.svg"); 

    static {
        defaultIcon.setPreferredSize(
                new Dimension(SwingUtils.getButtonSize(),SwingUtils.getButtonSize()));
    }

    @Override
    public Component getListCellRendererComponent( JList<?> list,
                              Object value,
                          int index,
                          boolean isSelected,
                          boolean cellHasFocus)
    {

       // The superclass sets colors, font and border and returns its reused label.
       JLabel renderer = (JLabel) super.getListCellRendererComponent(
               list,value,index,isSelected,cellHasFocus);
       
       // Values must be BaseAction or null. A null value keeps the label exactly as the superclass
       // set it up.
       BaseAction ai = (BaseAction) value;
       
       if(ai != null) {
            renderer.setText(ai.getKeyBindDescr());
            Icon icn = (Icon) ai.getValue(Action.SMALL_ICON);
            if(icn != null) {
                renderer.setIcon(icn);
            }else if(!ai.getID().equalsIgnoreCase("spacer") &&
                !ai.getID().equalsIgnoreCase("separator")) {
                // An action without its own icon gets this default one, unless its ID is spacer or
                // separator in any letter case, in which case it gets no icon.
                renderer.setIcon(defaultIcon);
            }else {
                renderer.setIcon(null);
            }
       }
              
       return renderer;
    }
    
    
}
