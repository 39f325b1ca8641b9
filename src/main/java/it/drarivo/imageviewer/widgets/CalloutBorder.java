/*
 * Paints an outline inset calloutSize*2 from every edge, optionally with a filled band and a
 * triangular pointer on the north, west or east side. getBorderInsets reserves that same margin on
 * all sides. paintBorder draws the outline inside the margin, then the band in the outer margin
 * beside the outline, then the triangle, whose tip reaches the component edge. setCalloutX and
 * setCalloutY each reset the other coordinate to -1, and the triangle appears only when the
 * coordinate used by the chosen side is non-negative.
 */
package it.drarivo.imageviewer.widgets;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;

import javax.swing.border.AbstractBorder;

public class CalloutBorder extends AbstractBorder {
    private Color color;
    /**
     * Any value other than 1, 3 or 4, including the default 0, draws only the outline.
     */
    private int calloutSide;
    private int calloutSize;
    private int calloutX;
    private int calloutY;
    private int thickness = 1;
    private int arcSize = 0;
    
    public CalloutBorder() {
        color = new Color(130, 152, 188);
        calloutSide = 0;
        calloutSize = 10;
        calloutX = 10;
        calloutY = 10;
    }
    
    public void setCalloutSide(int calloutSide) {
        this.calloutSide = calloutSide;
    }

    public void setCalloutX(int calloutX) {
        // Clearing calloutY removes a west or east pointer until setCalloutY is called again.
        this.calloutX = calloutX;
        this.calloutY = -1;
    }

    public void setCalloutY(int calloutY) {
        this.calloutY = calloutY;
        this.calloutX = -1;
    }

    /** Width of the outline stroke. */
    public void setThickness(int thickness) {
        this.thickness = thickness;
    }

    /** Corner arc of the outline; 0 draws square corners. */
    public void setArcSize(int arcSize) {
        this.arcSize = arcSize;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2d = (Graphics2D) g;
        Color oldColor = g2d.getColor();
        g2d.setColor(color);
        Insets bInsets = getBorderInsets(c);
        
        //
        // Border content
        //
        Stroke oldStroke = g2d.getStroke();
        // Only the outline uses this stroke, and it is swapped back right after, so the band and
        // the triangle are drawn with the caller's stroke.
        g2d.setStroke(new BasicStroke(thickness));
        g2d.drawRoundRect(x + bInsets.left, 
                     y + bInsets.top, 
                     width - bInsets.left - bInsets.right, 
                     height - bInsets.top - bInsets.bottom, arcSize, arcSize);    
        g2d.setStroke(oldStroke);
        
        // callout side: 1 = north, 3 = west, 4 = east
        switch(calloutSide) {
            case 1:
                // The band runs from calloutSize to calloutSize*2 below the top and is as wide as
                // the outline: with size 10 it covers y+10 to y+20, ending where the outline
                // begins.
                g2d.fillRect(x + bInsets.left, 
                             y + calloutSize, 
                             width - bInsets.left - bInsets.right,
                             calloutSize);
                
                g2d.drawRect(x + bInsets.left, 
                             y + calloutSize, 
                             width - bInsets.left - bInsets.right,
                             calloutSize);
                break;
                
            case 3:
               
                g2d.fillRect(x + calloutSize, 
                             y + bInsets.top, 
                             calloutSize, 
                             height - bInsets.top - bInsets.bottom);
                
                g2d.drawRect(x + calloutSize, 
                             y + bInsets.top, 
                             calloutSize, 
                             height - bInsets.top - bInsets.bottom);
                break;
                
            case 4:
                // The band sits just outside the outline's right edge: with width 200 and size 10
                // it spans x+180 to x+190, leaving the last 10 pixels for the triangle.
                g2d.fillRect(x + width - calloutSize * 2, 
                             y + bInsets.top, 
                             calloutSize, 
                             height - bInsets.top - bInsets.bottom);
                
                g2d.drawRect(x + width - calloutSize * 2, 
                             y + bInsets.top, 
                             calloutSize, 
                             height - bInsets.top - bInsets.bottom);
                break;
        }
        
        //
        // Callout triangle
        //
        if(calloutSide == 3 && calloutY >= 0) {
            // The tip is on the left edge and the base is at x+calloutSize, spanning calloutY plus
            // or minus calloutSize; calloutY 30 and size 10 give (x+10,y+20), (x,y+30),
            // (x+10,y+40).
            int[] xCoords = new int[] {x + calloutSize, x, x + calloutSize};
            int[] yCoords = new int[] {
                y + calloutY - calloutSize, y + calloutY, y + calloutY + calloutSize};
            g2d.fillPolygon(xCoords, yCoords, xCoords.length);
            
        }else
        if(calloutSide == 4  && calloutY >= 0) {
            
            int[] xCoords = new int[] {
                x + width - calloutSize, x + width, x + width - calloutSize};
            int[] yCoords = new int[] {
                y + calloutY - calloutSize, y + calloutY, y + calloutY + calloutSize};
            g2d.fillPolygon(xCoords, yCoords, xCoords.length);
        }else
        if(calloutSide == 1  && calloutX >= 0) {
            // calloutX 30 and size 10 give (x+20,y+10), (x+30,y), (x+40,y+10): the tip is on the
            // top edge and the base lies on the band.
            int[] xCoords = new int[] {
                x + calloutX - calloutSize, x + calloutX, x + calloutX + calloutSize};
            
            int[] yCoords = new int[] {
                y + calloutSize, y, y + calloutSize};
            
            g2d.fillPolygon(xCoords, yCoords, xCoords.length);
        }
        
        g2d.setColor(oldColor);
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return getBorderInsets(c, new Insets(0,0,0,0));
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        // Fills the caller's Insets in place and allocates only for null; all four sides get
        // calloutSize*2 whatever side the callout is on.
        Insets result = insets;
        
        if(result == null)
            result = new Insets(0,0,0,0);
        
        result.left = calloutSize * 2;
        result.top = calloutSize * 2;
        result.right = calloutSize * 2;
        result.bottom = calloutSize * 2;
        return result;
    }
}
