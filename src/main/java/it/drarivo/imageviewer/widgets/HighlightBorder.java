/*
 * A border that draws a dashed rectangle, 2 pixels wide, in black or a caller-chosen color, inside
 * the 2-pixel insets it reports on each side.
 */
package it.drarivo.imageviewer.widgets;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;

import javax.swing.border.Border;

public class HighlightBorder implements Border {
    private Color c;
    
    public HighlightBorder() {
        this(Color.black);
    }
    
    public HighlightBorder(Color color) {
        this.c = color;
    }

    @Override
    public void paintBorder(Component cmpnt, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(c);
        
        float[] dash = new float[]{5, 5};
        // The dash pattern is 5 pixels on and 5 off, starting at phase 0.
        BasicStroke stroke = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0);
        
        Stroke oldStroke = g2.getStroke();
        g2.setStroke(stroke);
        // The 2-pixel stroke is centred on the path, so the offset of 1 and the shrink of 2 keep
        // the whole line between x and x+width.
        g2.drawRect(x + 1, y + 1, width - 2, height - 2);
        g2.setStroke(oldStroke);
    }

    @Override
    public Insets getBorderInsets(Component cmpnt) {
        return new Insets(2,2,2,2);
    }

    @Override
    public boolean isBorderOpaque() {
        return true;
    }
    
}
