/*
 * A package-private combo box listing 64 colors, each drawn by one shared renderer panel that
 * paints its background in the current cell's color.
 */
package it.drarivo.imageviewer.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

class ColorComboBox extends JComboBox {

    public ColorComboBox() {
        // Four levels per channel give 4*4*4 = 64 items, with red changing slowest and blue
        // fastest: black first, then (0,0,128), and white last.
        int values[] = new int[] { 0, 128, 192, 255 };
	    for (int r = 0; r < values.length; r++) {
            for (int g = 0; g < values.length; g++) {
                for (int b = 0; b < values.length; b++) {
                    addItem(new Color(values[r], values[g], values[b]));
                }	    
            }
        }
	    setRenderer(new ColorSwatchRenderer());
    }
    
    class ColorSwatchRenderer extends JPanel implements ListCellRenderer {
      protected Color color;

      public ColorSwatchRenderer() {
          super();
          color = Color.black;
          // White margins of 2 pixels at top and bottom and 10 at the sides surround a black line,
          // so the color fill shows as a framed swatch.
          setBorder(new CompoundBorder(
                            new MatteBorder(2, 10, 2, 10, Color.white),
                            new LineBorder(Color.black)));
      }
      
      @Override
      public Component getListCellRendererComponent(JList list, Object value, 
            int index, boolean isSelected, boolean cellHasFocus) {
        // A non-Color value such as null keeps the color of the previous cell.
        if (value instanceof Color) {       
            color = (Color)value;
        }
        return this;
      }

      @Override
      public void paint(Graphics g) {
            setBackground(color);
            super.paint(g);
      }
    }
}
