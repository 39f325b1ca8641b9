/*
 * Implements an interactive ellipse region of interest on a DICOM image. The user drags out an
 * ellipse, resizes it by eight handles, and moves the ellipse or its label, while the tool reports
 * area, perimeter and pixel statistics. The ellipse lives in image coordinates; every change goes
 * through setEllipse or moveBy, which clamp it to the image, recompute geometry and statistics,
 * then refresh. draw turns these results into a label box and caches its screen rectangle in
 * labelBox for hitTest and release. release picks the next gesture by setting at most one mode
 * flag and the fixed anchor corner, which press and drag then consume. onChange and readAnnotation
 * write and read the ellipse as a four-point PIXEL graphic in a presentation state.
 */
package app.viewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.Histogram;
import javax.media.jai.JAI;
import javax.media.jai.ROIShape;
import javax.media.jai.RenderedOp;
import javax.swing.JPanel;

public class EllipseMeasurement extends EditTool {
    /**
     * Fixed corner of the box in image space while the other corner follows the pointer: the first
     * press point when drawing, or the corner opposite the chosen handle, set by release, when
     * resizing.
     */
    protected double dragStartX = 0;
    protected double dragStartY = 0;
    /**
     * Null until startDrag or a successful readAnnotation creates it; draw, hover and press
     * dereference it directly, so they rely on one of those having run first.
     */
    protected Ellipse2D.Double ellipse = null; // in image space
    protected double area = 0;                 // in pixel unit
    /**
     * computeGeometry sets physicalArea and perimeter to -1 when pixel spacing is unusable, and
     * draw then prints a question mark instead of a number.
     */
    protected double physicalArea = 0;         // in mm2 unit
    protected double perimeter = 0;            // in mm unit
    /**
     * The statistics use -Double.MAX_VALUE as a not-computed marker. computeStatistics resets all
     * eight to it first, and draw omits any line whose value still equals it.
     */
    protected double mean = -Double.MAX_VALUE;
    protected double min = -Double.MAX_VALUE;
    protected double max = -Double.MAX_VALUE;
    protected double stdDev = -Double.MAX_VALUE;
    protected double meanSuv = -Double.MAX_VALUE;
    protected double minSuv = -Double.MAX_VALUE;
    protected double maxSuv = -Double.MAX_VALUE;
    protected double stdDevSuv = -Double.MAX_VALUE;

    /**
     * Label box corners and centre in image space; draw rederives labelMin and labelMax from
     * labelCenter and the text size on each call, and the rotate and flip methods remap all three.
     */
    protected Point2D.Float labelMin = null;
    protected Point2D.Float labelMax = null;
    protected Point2D.Float labelCenter = null;
    /**
     * When true, draw keeps labelCenter where a drag or a loaded annotation put it; when false,
     * the label is re-centred above the ellipse on every draw.
     */
    protected boolean labelMoved = false;
    /**
     * Screen-space rectangle from the most recent draw, so hits against it only match the zoom and
     * offset that draw used.
     */
    protected RoundRectangle2D.Float labelBox = null;
    /**
     * Top centre of the ellipse in image space, recomputed on every draw; the dashed leader line
     * and the saved annotation both point at it.
     */
    protected Point2D.Float labelAnchor = null;
    /**
     * Text built by the last draw, with lines joined by newline; onChange saves it as it stands.
     */
    protected String labelText = "";

    /**
     * release clears all of these flags plus dragging, then sets at most one for the next gesture;
     * press and drag test them in declaration order.
     */
    protected boolean handleTopLeft = false;
    protected boolean handleTop = false;
    protected boolean handleTopRight = false;
    protected boolean handleLeft = false;
    protected boolean handleRight = false;
    protected boolean handleBottomLeft = false;
    protected boolean handleBottom = false;
    protected boolean handleBottomRight = false;
    protected boolean labelDragging = false;

    public EllipseMeasurement(DicomImage model) {
        super(model);
        name = "MEAS_ELLIPSE";
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy gets its own ellipse, so resizing one does not move the other; the label points
        // are not copied here.
        EllipseMeasurement ems = (EllipseMeasurement)super.clone();
        if (this.ellipse != null) {
            ems.ellipse = (Ellipse2D.Double)this.ellipse.clone();
        } else {
            ems.ellipse = null;
        }
        return ems;
    }

    /**
     * @return area in pixel unit
     */
    public double getArea() {
        return area;
    }

    public double getPhysicalArea() {
        return physicalArea;
    }

    public double getPerimeter() {
        return perimeter;
    }


    /** @return mean in raw value */
    public double getMean() {
        return mean;
    }

    /** @return min in raw value */
    public double getMin() {
        return min;
    }

    /** @return max in raw value */
    public double getMax() {
        return max;
    }

    public double getStdDev() {
        return stdDev;
    }

    /**
     * SUV values are only computed for PT images; otherwise they stay at -Double.MAX_VALUE.
     */
    public double getMeanSuv() {
        return meanSuv;
    }

    public double getMinSuv() {
        return  minSuv;
    }

    public double getMaxSuv() {
        return maxSuv;
    }

    public double getStdDevSuv() {
        return stdDevSuv;
    }

    /**
     * Rebuilds the bounding box from two opposite corners in image space, given in either order.
     * Corners are clamped to non-negative values, ordered into left, top, width and height, and
     * clipped to the image. With shift they are also squared about the corner held in
     * dragStartX/Y. Geometry and statistics are then recomputed before refresh, so every caller
     * sees current measurements.
     */
    public void setEllipse(double px1, double py1, double px2, double py2, boolean isShiftDown) {
        double px_1 = 0, py_1 = 0, px_2 = 0, py_2 = 0;

        // limit to positive coordinates
        if (px1 < 0)
            px_1 = 0;
        else
            px_1 = px1;
        if (px2 < 0)
            px_2 = 0;
        else
            px_2 = px2;
        if (py1 < 0)
            py_1 = 0;
        else
            py_1 = py1;
        if (py2 < 0)
            py_2 = 0;
        else
            py_2 = py2;

        // compute left, top, width, height from given points
        double left;
        double width;
        if (px_1 <= px_2) { // drag toward right
            left = px_1;
            width = px_2 - px_1;
        } else { // drag toward left
            left = px_2;
            width = px_1 - px_2;
        }
        double top;
        double height;
        if (py_1 <= py_2) { // drag toward bottom
            top = py_1;
            height = py_2 - py_1;
        } else { // drag toward top
            top = py_2;
            height = py_1 - py_2;
        }

        // limit to region inside image
        if (model != null && model.getRenderedImage() != null) {
            RenderedImage srcImg = model.getRenderedImage();
            if (left > srcImg.getWidth())
                left = srcImg.getWidth();
            if (left < 0)
                left = 0;
            if (left + width > srcImg.getWidth())
                width = srcImg.getWidth() - left;
            if (top > srcImg.getHeight())
                top = srcImg.getHeight();
            if (top < 0)
                top = 0;
            if (top + height > srcImg.getHeight())
                height = srcImg.getHeight() - top;
        }

        // limit to perfect circle if shift key is down
        if (isShiftDown) {
            if (height < width) {
                if (isNear(dragStartX, dragStartY, left, top, 0.5)) // dragging top-left corner
                    width = height;
                else if (isNear(dragStartX, dragStartY, left+width, top, 0.5)) // dragging top-right corner
                {
                    left += width - height;
                    width = height;
                } else if (isNear(dragStartX, dragStartY, left+width, top+height, 0.5)) // dragging bottom-right corner
                {
                    left += width - height;
                    width = height;
                } else if (isNear(dragStartX, dragStartY, left, top+height, 0.5)) // dragging bottom-left corner
                    width = height;
            } else {
                if (isNear(dragStartX, dragStartY, left, top, 0.5)) // dragging top-left corner
                    height = width;
                else if (isNear(dragStartX, dragStartY, left+width, top, 0.5)) // dragging top-right corner
                    height = width;
                else if (isNear(dragStartX, dragStartY, left+width, top+height, 0.5)) // dragging bottom-right corner
                {
                    top += height - width;
                    height = width;
                } else if (isNear(dragStartX, dragStartY, left, top+height, 0.5)) // dragging bottom-left corner
                {
                    top += height - width;
                    height = width;
                }
            }
        }

        // apply parameters
        if (ellipse == null) {
            ellipse = new Ellipse2D.Double(left, top, width, height);
        } else {
            ellipse.x = left;
            ellipse.y = top;
            ellipse.width = width;
            ellipse.height = height;
        }
        // Both measurements are recomputed from the new box before refresh, so the repaint shows
        // current values.
        computeGeometry();
        computeStatistics();

        refresh();
    }

    /**
     * Works in screen coordinates. The ellipse is mapped with scale s and offset (ox, oy) and
     * truncated to whole pixels. The pointer is tested against its interior, then against the
     * eight handle squares when active and enabled, and finally against the label box cached by
     * the last draw. Any match returns true; which part was hit is not reported.
     */
    @Override
    public boolean hitTest(int px, int py, int ox, int oy, double s) {
        // check if mouse pointer is just in measurement itself
        if (ellipse == null) return false;

        // Example: with s 2 and offset (100, 50), an ellipse at (10.3, 20) maps to x 120 after
        // truncating 120.6, and to y 90.
        double rule_x = (int)(ellipse.x*s + ox);
        double rule_y = (int)(ellipse.y*s + oy);
        double rule_w = (int)(ellipse.width*s);
        double rule_h = (int)(ellipse.height*s);

        Ellipse2D.Double ell = new Ellipse2D.Double(rule_x, rule_y, rule_w, rule_h);
        if (ell.contains(px, py))
            return true;

        // check whether mouse pointer is near one of the handles then return true to show hand cursor
        if (active && enabled) {
            // Handle centres are the box corners and edge midpoints in image space, each with a
            // handleSize square centred on the scaled point. release rebuilds the same eight
            // squares, so a layout change has to be made in both places.
            double cx = ellipse.x;      // left
            double cx2 = ellipse.x + ellipse.width;
            double cxc = (cx + cx2)/2;
            double cy = ellipse.y;      // top
            double cy2 = ellipse.y + ellipse.height;
            double cyc = (cy + cy2)/2;

            Rectangle2D.Double handleRect1 = new Rectangle2D.Double(cx*s+ox - handleSize/2, cy*s+oy - handleSize/2, handleSize, handleSize);
            Rectangle2D.Double handleRect2 = new Rectangle2D.Double(cxc*s+ox - handleSize/2, cy*s+oy - handleSize/2, handleSize, handleSize);
            Rectangle2D.Double handleRect3 = new Rectangle2D.Double(cx2*s+ox - handleSize/2, cy*s+oy - handleSize/2, handleSize, handleSize);
            Rectangle2D.Double handleRect4 = new Rectangle2D.Double(cx*s+ox - handleSize/2, cyc*s+oy - handleSize/2, handleSize, handleSize);
            Rectangle2D.Double handleRect5 = new Rectangle2D.Double(cx2*s+ox - handleSize/2, cyc*s+oy - handleSize/2, handleSize, handleSize);
            Rectangle2D.Double handleRect6 = new Rectangle2D.Double(cx*s+ox - handleSize/2, cy2*s+oy - handleSize/2, handleSize, handleSize);
            Rectangle2D.Double handleRect7 = new Rectangle2D.Double(cxc*s+ox - handleSize/2, cy2*s+oy - handleSize/2, handleSize, handleSize);
            Rectangle2D.Double handleRect8 = new Rectangle2D.Double(cx2*s+ox - handleSize/2, cy2*s+oy - handleSize/2, handleSize, handleSize);

            if (handleRect1.contains(px,py)){
                // handle top-left
                return true;
            }
            else if (handleRect2.contains(px,py)){
                // handle top
                return true;
            }
            else if (handleRect3.contains(px,py)){
                // handle top-right
                return true;
            }
            else if (handleRect4.contains(px,py)){
                // handle left
                return true;
            }
            else if (handleRect5.contains(px,py)){
                // handle right
                return true;
            }
            else if (handleRect6.contains(px,py)){
                // handle bottom-left
                return true;
            }
            else if (handleRect7.contains(px,py)){
                // handle bottom
                return true;
            }
            else if (handleRect8.contains(px,py)){
                // handle bottom-right
                return true;
            }
        }

        // mouse pointer is near label box
        if (labelBox != null) {
            if (labelBox.contains(px,py))
                return true;
        }

        return false;
    }

    /**
     * Paints the ellipse, the measurement label and, while editing, the resize handles, all in
     * screen space from scale s and the drawRegion origin. The label is sized from font metrics,
     * placed in image space, and pushed back inside the image. Its screen rectangle is stored in
     * labelBox for later hit tests. The ellipse and model must exist before the first call.
     */
    @Override
    public void draw(Graphics2D g2, Viewport viewport, Rectangle2D.Double drawRegion, Rectangle2D.Double dicomRegion, Rectangle2D.Double windowRegion, double s, boolean panner, DisplaySettings dispSettings) {
        // image space
        Color oldColor = g2.getColor();
        Font oldFont = g2.getFont();
        int ox = (int)drawRegion.x;
        int oy = (int)drawRegion.y;

        Font labelFont = null;
        // The panner uses a fixed 11-point bold font; the main view derives a bold version of the
        // configured font.
        if (panner)
            labelFont = new Font("Dialog", Font.BOLD, 11);
        else
            labelFont = dispSettings.getFont().deriveFont(Font.BOLD);

        // With a window region, the font size is scaled by the dicom-to-window height ratio times
        // 25.4 over 72, then truncated. Example: a ratio of 72/25.4 (about 2.83) leaves a 12-point
        // font at 12, and half that ratio gives 6.
        if (windowRegion != null) {
            double actualCharSize = ((dicomRegion.height/windowRegion.height)*25.4);
            double pointSize = labelFont.getSize()*actualCharSize/72;
            int f = (int)pointSize;
            labelFont = labelFont.deriveFont((float)f);
        }

        FontMetrics fm = g2.getFontMetrics(labelFont);
        g2.setFont(labelFont);

        /// Draw
        // draw ellipse
        g2.setColor(Color.YELLOW);
        // The red outline is inset by one pixel on each side, which is why its width and height
        // shrink by 2.
        g2.draw(new Ellipse2D.Double(ellipse.x*s + ox, ellipse.y*s + oy, ellipse.width*s, ellipse.height*s));
        g2.setColor(Color.RED);
        g2.draw(new Ellipse2D.Double(ellipse.x*s + ox + 1, ellipse.y*s + oy + 1, ellipse.width*s - 2, ellipse.height*s - 2));

        // draw label
        if (enabled && (!fixed || (fixed && labelDragging))) {
            labelText = "";
            // physicalArea is held in mm²; cm divides by 100 and inches by 645.16 (25.4 squared),
            // so 1250 mm² shows as 12.50 cm². A unit label other than these three leaves the area
            // value out. A negative area, meaning spacing was unusable, shows a question mark in
            // any unit.
            if (physicalArea >= 0) { // area can be retrieved
                if (dispSettings.getUnitLabel().equals("mm")) {
                    labelText = Messages.getPrimaryLogger().getString("tool.meas.areaLabel") + " " + FormatUtil.formatFloat((float)physicalArea, 1) + " " + dispSettings.getUnitLabel() + "\u00b2";
                } else if (dispSettings.getUnitLabel().equals("cm")) {
                    labelText = Messages.getPrimaryLogger().getString("tool.meas.areaLabel") + " " + FormatUtil.formatFloat((float)physicalArea/100f, 2) + " " + dispSettings.getUnitLabel() + "\u00b2";
                } else if (dispSettings.getUnitLabel().equals("in")) {
                    labelText = Messages.getPrimaryLogger().getString("tool.meas.areaLabel") + " " + FormatUtil.formatFloat((float)physicalArea/645.16f, 2) + " " + dispSettings.getUnitLabel() + "\u00b2";
                }
            } else { 
                labelText = Messages.getPrimaryLogger().getString("tool.meas.areaLabel") + " ? " + dispSettings.getUnitLabel() + "\u00b2";
            }

            // The perimeter follows the same pattern in linear units, divided by 10 for cm and
            // 25.4 for inches, so 254 mm shows as 10.00 in.
            if (perimeter >= 0) { // perimeter can be retrieved
                if (dispSettings.getUnitLabel().equals("mm")) {
                    labelText += "\n" + Messages.getPrimaryLogger().getString("tool.meas.perimeterLabel") + " " + FormatUtil.formatFloat((float)perimeter, 1) + " " + dispSettings.getUnitLabel();
                } else if (dispSettings.getUnitLabel().equals("cm")) {
                    labelText += "\n" + Messages.getPrimaryLogger().getString("tool.meas.perimeterLabel") + " " + FormatUtil.formatFloat((float)perimeter/10f, 2) + " " + dispSettings.getUnitLabel();
                } else if (dispSettings.getUnitLabel().equals("in")) {
                    labelText += "\n" + Messages.getPrimaryLogger().getString("tool.meas.perimeterLabel") + " " + FormatUtil.formatFloat((float)perimeter/25.4f, 2) + " " + dispSettings.getUnitLabel();
                }
            } else { // perimeter cannot be retrieved
                labelText += "\n" + Messages.getPrimaryLogger().getString("tool.meas.perimeterLabel") + " ? " + dispSettings.getUnitLabel();
            }
            // For each statistic, the SUV form with the raw value in brackets is used when its SUV
            // was computed. Otherwise only the raw value is shown, and no line at all when neither
            // was computed.
            if (model != null && minSuv != -Double.MAX_VALUE) {
                labelText += "\n" + Messages.getPrimaryLogger().getStringNoColon("tool.meas.minLabel") + " SUVbw: " + FormatUtil.formatDouble(minSuv, 2)
                        + " [" + model.formatPixelValue(min) + "]";
            } else if (model != null && min != -Double.MAX_VALUE) {
                labelText += "\n" + Messages.getPrimaryLogger().getString("tool.meas.minLabel") + " " + model.formatPixelValue(min);
            }
            if (model != null && meanSuv != -Double.MAX_VALUE) {
                labelText += "\n" + Messages.getPrimaryLogger().getStringNoColon("tool.meas.meanLabel") + " SUVbw: " + FormatUtil.formatDouble(meanSuv, 2)
                        + " [" + model.formatPixelValue(mean) + "]";
            } else if (model != null && mean != -Double.MAX_VALUE) {
                labelText += "\n" + Messages.getPrimaryLogger().getString("tool.meas.meanLabel") + " " + model.formatPixelValue(mean);
            }
            if (model != null && maxSuv != -Double.MAX_VALUE) {
                labelText += "\n" + Messages.getPrimaryLogger().getStringNoColon("tool.meas.maxLabel") + " SUVbw: " + FormatUtil.formatDouble(maxSuv, 2)
                        + " [" + model.formatPixelValue(max) + "]";
            } else if (model != null && max != -Double.MAX_VALUE) {
                labelText += "\n" + Messages.getPrimaryLogger().getString("tool.meas.maxLabel") + " " + model.formatPixelValue(max);
            }
            // The bracketed standard deviation is divided by the window scale only, since an
            // offset does not change a spread.
            if (model != null && stdDevSuv != -Double.MAX_VALUE) {
                labelText += "\n" + Messages.getPrimaryLogger().getStringNoColon("tool.meas.stdDevLabel") + " SUVbw: " + FormatUtil.formatDouble(stdDevSuv, 2)
                            + " [" + FormatUtil.formatDouble(stdDev / model.getWindowScale(), 2) + "]";
            } else if (model != null && stdDev != -Double.MAX_VALUE) {
                labelText += "\n" + Messages.getPrimaryLogger().getString("tool.meas.stdDevLabel") + " " + FormatUtil.formatDouble(stdDev / model.getWindowScale(), 2);
            }

            // The box width is the widest line and the height is one ascent per line; the 4-pixel
            // margins are added on each side when the corners are derived below.
            String[] labelTexts = labelText.split("\n");
            int textWidth = 0;
            for (int i=0; i<labelTexts.length; i++) {
                textWidth = Math.max(textWidth, fm.stringWidth(labelTexts[i]));
            }
            int textHeight = fm.getAscent() * labelTexts.length;
            int boxMarginY = 4;
            int boxMarginX = 4;

            // prepare parameters
            if (labelAnchor == null)
                labelAnchor = new Point2D.Float((float)(ellipse.getX() + ellipse.getWidth()/2), (float)(ellipse.getY()));
            else
                labelAnchor.setLocation((float)(ellipse.getX() + ellipse.getWidth()/2), (float)(ellipse.getY()));
            float rectAnchorX = (float) (labelAnchor.x*s + ox);
            float rectAnchorY = (float) (labelAnchor.y*s + oy);
            float lcx = rectAnchorX;
            float lcy = rectAnchorY;
            // A moved label keeps its stored image-space centre. Otherwise the centre goes half
            // the box height plus 5 screen pixels above the ellipse top, and is converted back to
            // image space so later draws and label drags start from it.
            if (labelCenter != null && labelMoved) {
                lcx = (float) (labelCenter.x*s + ox);
                lcy = (float) (labelCenter.y*s + oy);
            }
            else {
                double labelCenterDistance = 5.0;   // 5 pixels from the top of ellipse
                lcx = (float) ((ellipse.x+(ellipse.width/2))*s + ox);
                lcy = (float) ((ellipse.y)*s + oy - (textHeight+boxMarginY*2)/2. - labelCenterDistance);
                labelCenter = new Point2D.Float((float) ((lcx-ox)/s),(float) ((lcy-oy)/s));
            }
            // Corners are the centre plus or minus half the screen box size divided by s. Example:
            // 100-pixel-wide text plus 2 × 4 margin is 108 screen pixels, so at s 2 the corners
            // lie 27 image units either side of the centre.
            if (labelMin == null)
                labelMin = new Point2D.Float((float) (labelCenter.x - (textWidth+boxMarginX*2)/2./s), (float) (labelCenter.y - (textHeight+boxMarginY*2)/2./s));
            else
                labelMin.setLocation((float) (labelCenter.x - (textWidth+boxMarginX*2)/2./s), (float) (labelCenter.y - (textHeight+boxMarginY*2)/2./s));
            if (labelMax == null)
                labelMax = new Point2D.Float((float) (labelCenter.x + (textWidth+boxMarginX*2)/2./s), (float) (labelCenter.y + (textHeight+boxMarginY*2)/2./s));
            else
                labelMax.setLocation((float) (labelCenter.x + (textWidth+boxMarginX*2)/2./s), (float) (labelCenter.y + (textHeight+boxMarginY*2)/2./s));

            // check if label is hitting the edge of the image, it should not
            boolean relocateLabel = false;
            RenderedImage img = model.getRenderedImage();
            if (labelMin.x < 0) {
                float diff = 0 - labelMin.x;
                labelMin.x += diff;
                labelMax.x += diff;
                relocateLabel = true;
            }
            if (labelMin.x >= img.getWidth()) {
                float diff = (img.getWidth() - 1) - labelMin.x;
                labelMin.x += diff;
                labelMax.x += diff;
                relocateLabel = true;
            }
            if (labelMin.y < 0) {
                float diff = 0 - labelMin.y;
                labelMin.y += diff;
                labelMax.y += diff;
                relocateLabel = true;
            }
            if (labelMin.y >= img.getHeight()) {
                float diff = (img.getHeight() - 1) - labelMin.y;
                labelMin.y += diff;
                labelMax.y += diff;
                relocateLabel = true;
            }
            if (labelMax.x < 0) {
                float diff = 0 - labelMax.x;
                labelMax.x += diff;
                labelMin.x += diff;
                relocateLabel = true;
            }
            if (labelMax.x >= img.getWidth()) {
                float diff = (img.getWidth() - 1) - labelMax.x;
                labelMax.x += diff;
                labelMin.x += diff;
                relocateLabel = true;
            }
            if (labelMax.y < 0) {
                float diff = 0 - labelMax.y;
                labelMax.y += diff;
                labelMin.y += diff;
                relocateLabel = true;
            }
            if (labelMax.y >= img.getHeight()) {
                float diff = (img.getHeight() - 1) - labelMax.y;
                labelMax.y += diff;
                labelMin.y += diff;
                relocateLabel = true;
            }

            // After a shift, the centre is recomputed from the corners and its screen position
            // refreshed, so the leader line and text follow the corrected box.
            if (relocateLabel) {
                labelCenter.setLocation((labelMin.x+labelMax.x)/2f, (labelMin.y+labelMax.y)/2f);
                lcx = (float) (labelCenter.x*s + ox);
                lcy = (float) (labelCenter.y*s + oy);
            }

            // labelBox is set even when isFitText is false, so the undrawn label still answers hit
            // tests; the 8-pixel arcs round its corners.
            labelBox = new RoundRectangle2D.Float((int)(labelMin.x*s + ox), (int)(labelMin.y*s + oy), (int)((labelMax.x - labelMin.x)*s), (int)((labelMax.y - labelMin.y)*s), 8, 8);
            if (dispSettings.isFitText()) {
                // drawing the label box
                double labelTranslationX = labelCenter.x*s + ox;
                double labelTranslationY = labelCenter.y*s + oy;
                double ly = labelTranslationY;
                // Text is drawn from the bottom line upward: the last line's baseline sits half
                // the text height below the centre, and each earlier line is one ascent higher.
                double ty = ly + textHeight/2;
                double tx = labelTranslationX - textWidth/2;

                Stroke oldStroke = g2.getStroke();
                float dash1[] = {5.0f, 5.0f};
                g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash1, 0.0f));
                g2.setColor(Color.YELLOW);
                g2.drawLine((int)lcx, (int)lcy, (int)rectAnchorX, (int)rectAnchorY);

                g2.setStroke(oldStroke);

                // The panner paints an opaque background, while the main view uses alpha 190 so
                // the image shows through.
                if (panner) g2.setColor(new Color(50,50,50));
                else g2.setColor(new Color(50,50,50, 190));
                g2.fill(labelBox);
                g2.setColor(Color.LIGHT_GRAY);
                g2.draw(labelBox);
                g2.setColor(Color.CYAN);

                int labelDrawY = (int) ty;
                for (int i=labelTexts.length-1; i>=0; i--) {
                    g2.drawString(labelTexts[i], (int)tx, labelDrawY);
                    labelDrawY -= fm.getAscent();
                }
            }
        }

        // draw resize handles
        if (active && !panner && enabled && !fixed) {

            int px1 = (int)((ellipse.x)*s + 0.5 + ox);
            int py1 = (int)((ellipse.y)*s + 0.5 + oy);
            int px2 = px1 + (int)((ellipse.width)*s + 0.5);
            int py2 = py1 + (int)((ellipse.height)*s + 0.5);

            g2.setColor(Color.RED);
            g2.drawRect(px1 - handleSize/2, py1 - handleSize/2, handleSize, handleSize);
            g2.setColor(Color.YELLOW);
            g2.drawRect(px1 - handleSize/2 - 1, py1 - handleSize/2 - 1, handleSize + 2, handleSize + 2);

            g2.setColor(Color.RED);
            g2.drawRect(px2 - handleSize/2, py1 - handleSize/2, handleSize, handleSize);
            g2.setColor(Color.YELLOW);
            g2.drawRect(px2 - handleSize/2 - 1, py1 - handleSize/2 - 1, handleSize + 2, handleSize + 2);

            g2.setColor(Color.RED);
            g2.drawRect(px1 - handleSize/2, py2 - handleSize/2, handleSize, handleSize);
            g2.setColor(Color.YELLOW);
            g2.drawRect(px1 - handleSize/2 - 1, py2 - handleSize/2 - 1, handleSize + 2, handleSize + 2);

            g2.setColor(Color.RED);
            g2.drawRect(px2 - handleSize/2, py2 - handleSize/2, handleSize, handleSize);
            g2.setColor(Color.YELLOW);
            g2.drawRect(px2 - handleSize/2 - 1, py2 - handleSize/2 - 1, handleSize + 2, handleSize + 2);

            g2.setColor(Color.RED);
            g2.drawRect((px1+px2)/2 - handleSize/2, py1 - handleSize/2, handleSize, handleSize);
            g2.setColor(Color.YELLOW);
            g2.drawRect((px1+px2)/2 - handleSize/2 - 1, py1 - handleSize/2 - 1, handleSize + 2, handleSize + 2);

            g2.setColor(Color.RED);
            g2.drawRect((px1+px2)/2 - handleSize/2, py2 - handleSize/2, handleSize, handleSize);
            g2.setColor(Color.YELLOW);
            g2.drawRect((px1+px2)/2 - handleSize/2 - 1, py2 - handleSize/2 - 1, handleSize + 2, handleSize + 2);

            g2.setColor(Color.RED);
            g2.drawRect(px1 - handleSize/2, (py2+py1)/2 - handleSize/2, handleSize, handleSize);
            g2.setColor(Color.YELLOW);
            g2.drawRect(px1 - handleSize/2 - 1, (py2+py1)/2 - handleSize/2 - 1, handleSize + 2, handleSize + 2);

            g2.setColor(Color.RED);
            g2.drawRect(px2 - handleSize/2, (py2+py1)/2 - handleSize/2, handleSize, handleSize);
            g2.setColor(Color.YELLOW);
            g2.drawRect(px2 - handleSize/2 - 1, (py2+py1)/2 - handleSize/2 - 1, handleSize + 2, handleSize + 2);
        }

        g2.setColor(oldColor);
    }

    /**
     * Computes the pixel area. When the pixel spacing is the same positive value at the top-left
     * and bottom-right pixels of the box, it also computes the area in mm² and an approximate
     * perimeter in mm; otherwise both physical values become -1. The reads sit between
     * applyInverseTransforms and applyTransforms, so an early return added between them would skip
     * applyTransforms. Without an ellipse it returns 0 and changes no field.
     */
    private double computeGeometry() {
        if (ellipse == null)
            return 0;

        applyInverseTransforms();
        // Area is π times the two semi-axes: a 20 by 10 box gives 10 × 5 × π ≈ 157.08 pixels.
        area = (ellipse.width/2)*(ellipse.height/2)*Math.PI;

        // Spacing is sampled at the first and last pixel inside the box, hence the -1 on the far
        // corner.
        double yPixelSpacingTopLeft = model.getPixelSpacingY((int)ellipse.x, (int)ellipse.y);
        double xPixelSpacingTopLeft = model.getPixelSpacingX((int)ellipse.x, (int)ellipse.y);
        double yPixelSpacingBottomRight = model.getPixelSpacingY((int)(ellipse.x+ellipse.width-1), (int)(ellipse.y+ellipse.height-1));
        double xPixelSpacingBottomRight = model.getPixelSpacingX((int)(ellipse.x+ellipse.width-1), (int)(ellipse.y+ellipse.height-1));
        physicalArea = 0;
        perimeter = 0;
        if (yPixelSpacingTopLeft == yPixelSpacingBottomRight &&
                xPixelSpacingTopLeft == xPixelSpacingBottomRight && yPixelSpacingTopLeft > 0 && xPixelSpacingTopLeft > 0) {
            // Example: 20 by 10 pixels at 0.5 mm spacing gives 10 by 5 mm and an area of 5 × 2.5 ×
            // π ≈ 39.27 mm².
            double width_mm = ellipse.width * xPixelSpacingTopLeft;
            double height_mm = ellipse.height * yPixelSpacingTopLeft;
            physicalArea = (width_mm/2)*(height_mm/2)*Math.PI;

            double a_mm, b_mm;
            a_mm = (width_mm/2);
            b_mm = (height_mm/2);
            // The approximation π√(2(a²+b²) − (a−b)²/2) reduces to 2πa for a circle; for a = 10
            // and b = 5 it gives about 48.42 mm.
            perimeter = Math.PI * Math.sqrt(2*(Math.pow(a_mm, 2) + Math.pow(b_mm, 2)) - (Math.pow(a_mm - b_mm, 2)/2));
        } else {
            physicalArea = -1;
            perimeter = -1;
        }

        applyTransforms();
        return area;
    }

    /**
     * Builds an elliptical ROI and chooses the image to sample: the source found behind convolve
     * or unsharpmask operations, else the LUT or overlay input. A JAI histogram with one bin per
     * integer value then gives mean, standard deviation, min and max in raw stored units. For PT
     * images each result is also converted into SUV through the window offset and scale. Every
     * output is reset first, so an early return or an unsupported image leaves them at the
     * not-computed marker.
     */
    private void computeStatistics() {
        mean = -Double.MAX_VALUE;
        min = -Double.MAX_VALUE;
        max = -Double.MAX_VALUE;
        stdDev = -Double.MAX_VALUE;
        meanSuv = -Double.MAX_VALUE;
        minSuv = -Double.MAX_VALUE;
        maxSuv = -Double.MAX_VALUE;
        stdDevSuv = -Double.MAX_VALUE;
        if (ellipse == null)
            return;

        // A zero-size box, such as the one startDrag creates, has no pixels to count, so the
        // statistics stay unset.
        if (ellipse.width <= 0 || ellipse.height <= 0) // nothing to measure
            return;

        // create roi
        Ellipse2D.Double ellipse2 = new Ellipse2D.Double(ellipse.x, ellipse.y, ellipse.width, ellipse.height);
        ROIShape newRoi = new ROIShape(ellipse2);

        // get image to do the histogram computation on
        new LutController(model);
        RenderedImage sourceImg = null;
        Object found = null;
        // The search tries convolve first, then unsharpmask. Once one is found, the loop searches
        // again from the latest result and replaces sourceImg each time, stopping when a search
        // returns null or a non-RenderedOp.
        found = LutController.findOperationSource(model.getRenderedImage(), "convolve", null);
        if (found == null)
            found = LutController.findOperationSource(model.getRenderedImage(), "unsharpmask", null);

        if (found != null) {
            sourceImg = (RenderedImage) found;

            found = LutController.findOperationSource(sourceImg, "convolve", null);
            if (found == null)
                found = LutController.findOperationSource(sourceImg, "unsharpmask", null);
            while (found != null && found instanceof RenderedOp) {
                found = LutController.findOperationSource(sourceImg, "convolve", null);
                if (found == null)
                    found = LutController.findOperationSource(sourceImg, "unsharpmask", null);

                if (found != null)
                    sourceImg = (RenderedImage) found;
            }
        }

        // With no such operation found, the input of the LUT operation is sampled, or, without a
        // LUT, the input of the raw overlay operation.
        if (sourceImg == null) {
            if (model.getLutOp() != null)
                sourceImg = (RenderedImage) model.getLutOp().getSourceObject(0);
            else
                sourceImg = (RenderedImage) model.getRawOverlayOp().getSourceObject(0);
        }

        SampleModel smodel = sourceImg.getSampleModel();
        int dataType = smodel.getDataType();
        int numBands = smodel.getNumBands();

        // Only single-band 8-bit or unsigned 16-bit images are measured; any other layout leaves
        // the statistics unset.
        boolean sourceImageValid = false;
        if ((dataType == DataBuffer.TYPE_BYTE && numBands == 1) || (dataType == DataBuffer.TYPE_USHORT && numBands == 1))
            sourceImageValid = true;

        if (sourceImageValid) {
            int[] bins = new int[1];
            double[] low = new double[1];
            double[] high = new double[1];
            // Bin i covers [i, i+1), so a bin index equals the raw pixel value: 256 bins for bytes
            // and 65536 for unsigned shorts.
            if (dataType == DataBuffer.TYPE_BYTE && numBands == 1) {
                bins[0] = 256;
                low[0] = 0;
                high[0] = 256;
            } else if (dataType == DataBuffer.TYPE_USHORT && numBands == 1) {
                bins[0] = 65536;
                low[0] = 0.0D;
                high[0] = 65536.0D;
            }

            // JAI histogram parameters in order: ROI, x and y sampling periods of 1 so every pixel
            // inside the ROI is counted, bin counts, low bounds and high bounds.
            ParameterBlock pb = new ParameterBlock();
            pb.addSource(sourceImg);
            pb.add(newRoi);
            pb.add(1);
            pb.add(1);
            pb.add(bins);
            pb.add(low);
            pb.add(high);

            RenderedOp op = JAI.create("histogram", pb, null);
            Histogram histogram = (Histogram) op.getProperty("histogram");
            pb.removeSources();
            pb.removeParameters();
            pb = null;
            // The histogram has already been taken from the op's property, so disposing the op
            // does not affect it.
            op.dispose();
            op = null;

            // Mean and standard deviation come straight from the histogram; min and max are the
            // first and last non-empty bins.
            mean = histogram.getMean()[0];
            min = findMinBin(histogram);
            max = findMaxBin(histogram);
            stdDev = histogram.getStandardDeviation()[0];

            // For PT, raw values are mapped with (value − offset) / scale before SUV, while the
            // standard deviation is only divided by scale. Example: a raw mean of 1200 with offset
            // 200 and scale 2 becomes 500 before SUV.
            if (model.getDataset().getModalityCached().equals("PT")) {
                double meanVal = (mean - model.getWindowOffset()) / model.getWindowScale();
                double minVal = (min - model.getWindowOffset()) / model.getWindowScale();
                double maxVal = (max - model.getWindowOffset()) / model.getWindowScale();
                double stdDevVal = stdDev / model.getWindowScale();
                meanSuv = model.getStandardizedUptake(meanVal);
                minSuv = model.getStandardizedUptake(minVal);
                maxSuv = model.getStandardizedUptake(maxVal);
                stdDevSuv = model.getStandardizedUptake(stdDevVal);
            }
        }
    }

    /**
     * Returns the index of the lowest non-empty bin, which is the smallest raw value in the ROI
     * because bins are one value wide from 0. Counts 0, 0, 3, … give 2. An empty histogram returns
     * the not-computed marker.
     */
    private double findMinBin(Histogram histogram) {
        int[] bins = histogram.getBins(0);
        for (int i=0; i<bins.length; i++) {
            if (bins[i] > 0)
                return i;
        }
        return -Double.MAX_VALUE;
    }

    /**
     * Scans from the top bin down, so it returns the largest raw value present, or the
     * not-computed marker when every bin is empty.
     */
    private double findMaxBin(Histogram histogram) {
        int[] bins = histogram.getBins(0);
        for (int i=bins.length-1; i>=0; i--) {
            if (bins[i] > 0)
                return i;
        }
        return -Double.MAX_VALUE;
    }

    /**
     * Recomputes both measurements from the current ellipse without calling refresh, unlike
     * setEllipse and moveBy.
     */
    @Override
    public void update() {
        computeGeometry();
        computeStatistics();
    }

    /**
     * Maps each point (x, y) to (H−1−y, x), with H the source height, and swaps the box's width
     * and height. The box's new left is H − y − height, so with H 100 a box at (10, 20) sized 30
     * by 40 becomes (40, 10) sized 40 by 30. Measurements are not recomputed here.
     */
    @Override
    public void rotateLeft(int sourceWidth, int sourceHeight) {
        if (ellipse != null)
            ellipse.setFrame(sourceHeight - 1 - ellipse.y - (ellipse.height - 1), ellipse.x, ellipse.height, ellipse.width);
        if (labelMin != null)
            labelMin = new Point2D.Float(sourceHeight - 1 - labelMin.y, labelMin.x);
        if (labelMax != null)
            labelMax = new Point2D.Float(sourceHeight - 1 - labelMax.y, labelMax.x);
        if (labelCenter != null)
            labelCenter = new Point2D.Float(sourceHeight - 1 - labelCenter.y, labelCenter.x);
    }

    /**
     * Maps each point (x, y) to (y, W−1−x), with W the source width; the box's new top is W − x −
     * width, and its width and height swap.
     */
    @Override
    public void rotateRight(int sourceWidth, int sourceHeight) {
        if (ellipse != null)
            ellipse.setFrame(ellipse.y, sourceWidth - 1 - ellipse.x - (ellipse.width - 1), ellipse.height, ellipse.width);
        if (labelMin != null)
            labelMin = new Point2D.Float(labelMin.y, sourceWidth - 1 - labelMin.x);
        if (labelMax != null)
            labelMax = new Point2D.Float(labelMax.y, sourceWidth - 1 - labelMax.x);
        if (labelCenter != null)
            labelCenter = new Point2D.Float(labelCenter.y, sourceWidth - 1 - labelCenter.x);
    }

    /**
     * Mirrors x: points go to W−1−x, and the box's left goes to W − x − width, so with W 100, left
     * 10 and width 30 the new left is 60.
     */
    @Override
    public void flipHorizontal(int sourceWidth, int sourceHeight) {
        if (ellipse != null)
            ellipse.setFrame(sourceWidth - 1 - ellipse.x - (ellipse.width - 1), ellipse.y, ellipse.width, ellipse.height);
        if (labelMin != null)
            labelMin = new Point2D.Float(sourceWidth - 1 - labelMin.x, labelMin.y);
        if (labelMax != null)
            labelMax = new Point2D.Float(sourceWidth - 1 - labelMax.x, labelMax.y);
        if (labelCenter != null)
            labelCenter = new Point2D.Float(sourceWidth - 1 - labelCenter.x, labelCenter.y);
    }

    /**
     * Mirrors y in the same way: points go to H−1−y, and the box's top goes to H − y − height.
     */
    @Override
    public void flipVertical(int sourceWidth, int sourceHeight) {
        if (ellipse != null)
            ellipse.setFrame(ellipse.x, sourceHeight - 1 - ellipse.y - (ellipse.height - 1), ellipse.width, ellipse.height);
        if (labelMin != null)
            labelMin = new Point2D.Float(labelMin.x, sourceHeight - 1 - labelMin.y);
        if (labelMax != null)
            labelMax = new Point2D.Float(labelMax.x, sourceHeight - 1 - labelMax.y);
        if (labelCenter != null)
            labelCenter = new Point2D.Float(labelCenter.x, sourceHeight - 1 - labelCenter.y);
    }

    /**
     * Moves the ellipse by a delta in image units, clamped so the box stays within [0, width] ×
     * [0, height] of the image. Example: left 500, width 10 and a 512-wide image give a largest dx
     * of 2, so a request of 5 moves it by 2. Nothing happens without an ellipse or a rendered
     * image.
     */
    public void moveBy(double dx, double dy) {
        RenderedImage srcImg = model.getRenderedImage();
        if (ellipse != null && srcImg != null) {
            double minDx = 0 - ellipse.x;
            double minDy = 0 - ellipse.y;
            double maxDx = (srcImg.getWidth() - (ellipse.x + ellipse.width));
            double maxDy = (srcImg.getHeight() - (ellipse.y + ellipse.height));

            if (dx < minDx)
                dx = minDx;
            if (dx > maxDx)
                dx = maxDx;
            if (dy < minDy)
                dy = minDy;
            if (dy > maxDy)
                dy = maxDy;

            ellipse.x += dx;
            ellipse.y += dy;

            computeGeometry();
            computeStatistics();
            refresh();
        }
    }

    /**
     * Sets labelMoved first so draw keeps the new centre instead of re-centring the label.
     * labelCenter must already exist, which the draw that showed the label ensures.
     */
    public void moveLabel(double dx, double dy) {
        labelMoved = true;
        setLabelPosition((float) (labelCenter.x + dx), (float) (labelCenter.y + dy));
    }

    /**
     * Clamps the centre to [0, width] × [0, height] of the image and stores it in image space;
     * draw later shifts the box itself inside the image.
     */
    public void setLabelPosition(float x, float y) {
        float px = x;
        float py = y;
        if (model != null && model.getRenderedImage() != null) {
            RenderedImage srcImg = model.getRenderedImage();
            if (px > srcImg.getWidth())
                px = srcImg.getWidth();
            if (px < 0)
                px = 0;
            if (py > srcImg.getHeight())
                py = srcImg.getHeight();
            if (py < 0)
                py = 0;
        }
        if (labelCenter != null)
            labelCenter.setLocation(px, py);
        else
            labelCenter = new Point2D.Float(px, py);
        refresh();
    }

    /**
     * Writes the ellipse into the presentation state as a hidden four-point PIXEL graphic, plus a
     * text annotation carrying the label box and anchor. The layer is named from the next layer
     * order, and the referenced series and image frame are registered. The geometry is read
     * between applyInverseTransforms and applyTransforms. Nothing is written without an ellipse.
     */
    @Override
    public void onChange(DicomPresentationState psState) {
        if (this.ellipse == null)
            return;

        // Creating graphic layer to put graphic annotation (coordinates of ellipse)
        GraphicLayer2 graphicLayer2 = new GraphicLayer2(psState);
        graphicLayer2.setLayerDescription(""); // no content here
        graphicLayer2.setLayerOrder(psState.nextGraphicLayerOrder());
        graphicLayer2.setLayerName("RE_MS_EAREA_" + graphicLayer2.getLayerOrder());

        DicomObject ds = model.getDataset();
        ReferencedSeries referencedSeries = new ReferencedSeries(psState);
        referencedSeries.setSeriesUid(ds.getSeriesUidCached());
        ReferencedImage referencedImage = new ReferencedImage(psState);
        referencedImage.setClassUid(ds.getSopClassUidCached());
        referencedImage.setInstanceUid(ds.getSopInstanceUidCached());
        referencedImage.addFrame(model.getIndex()+1); // frame starts from 1, not 0

        GraphicLayer graphicLayer = new GraphicLayer(psState);
        graphicLayer.setLayerName(graphicLayer2.getLayerName());
        graphicLayer.addOrMergeReference(referencedImage);

        applyInverseTransforms();
        GraphicObject ellipseObj = new GraphicObject(psState);
        ellipseObj.setLabel("ELLIPSE");
        ellipseObj.setVisible(false);
        ellipseObj.setGraphicType("PIXEL");
        ellipseObj.setRows(4);
        // The four points are the left, right, top and bottom extremes of the ellipse, each +1 to
        // give 1-based pixel coordinates. Example: a box at (10, 20) sized 30 by 40 gives (11,
        // 41), (41, 41), (26, 21), (26, 61). readAnnotation subtracts 1, takes the x of the first
        // two points and the y of the last two, and restores left 10, top 20, right 40, bottom 60.
        float l1 = (float) ellipse.getX() + 1; // left
        float t1 = (float) (ellipse.getY() + ellipse.getHeight()/2.0 + 1.0);
        float r1 = (float) (ellipse.getX() + ellipse.getWidth() + 1.0);
        float t2 = (float) (ellipse.getY() + ellipse.getHeight()/2.0 + 1.0);
        float l2 = (float) (ellipse.getX() + ellipse.getWidth()/2.0 + 1.0);
        float t3 = (float) (ellipse.getY()) + 1;
        float r2 = (float) (ellipse.getX() + ellipse.getWidth()/2.0 + 1.0);
        float b1 = (float) (ellipse.getY() + ellipse.getHeight() + 1.0);
        ellipseObj.setPoints(new float[]{
                l1, t1,
                r1, t2,
                l2, t3,
                r2, b1
        });
        graphicLayer.addGraphicObject(ellipseObj);

        GraphicAnnotation rulerTextObj = new GraphicAnnotation(psState);
        rulerTextObj.setAnnotationUnits("PIXEL");
        rulerTextObj.setBoundingBoxUnits("PIXEL");
        // The label text and box are saved as the last draw left them.
        rulerTextObj.setText(labelText);
        if (labelMin != null)
            rulerTextObj.setTopLeft(labelMin.x, labelMin.y);
        if (labelMax != null)
            rulerTextObj.setBottomRight(labelMax.x, labelMax.y);
        if (labelAnchor != null)
            rulerTextObj.setAnchor(labelAnchor.x, labelAnchor.y);
        rulerTextObj.setAnchorVisible(true);
        graphicLayer.addTextObject(rulerTextObj);

        // The series item gets a clone of the image reference, so it does not share the instance
        // attached to the annotation layer.
        psState.addReferencedSeriesItem(referencedSeries).addOrMergeImage((ReferencedImage) referencedImage.clone());
        psState.addGraphicLayerItem(graphicLayer2);
        psState.addGraphicAnnotationItem(graphicLayer);

        applyTransforms();
    }

    /**
     * Restores an ellipse saved by onChange. It returns true only when the layer name starts with
     * RE_MS_EAREA and the layer holds exactly one graphic object labelled ELLIPSE (any case) with
     * 4 rows and 8 point values. Every path sets enabled, so startDrag will not begin a new
     * ellipse afterwards even when the layer is rejected.
     */
    public boolean readAnnotation(GraphicLayer graphicLayer) {
        if (graphicLayer == null || !graphicLayer.getLayerName().startsWith("RE_MS_EAREA")) {
            enabled = true;
            return false;
        }
        if (graphicLayer.getGraphicObjects() == null || !(graphicLayer.getGraphicObjects().size() == 1)) {
            enabled = true;
            return false;
        }

        GraphicObject graphicObject = (GraphicObject) graphicLayer.getGraphicObjects().elementAt(0);
        if (!graphicObject.getLabel().equalsIgnoreCase("ELLIPSE") || graphicObject.getRows() != 4) {
            enabled = true;
            return false;
        }

        float[] points = graphicObject.getPoints();
        if (points != null && points.length == 8) {
            // Uses the left x, top y, right x and bottom y, dropping the +1 offset; shift is off,
            // so no squaring happens.
            setEllipse(points[0]-1,
                    points[5]-1,
                    points[2]-1,
                    points[7]-1,
                    false);
            // retrieve label in graphic annotation
            if (graphicLayer.getTextObjects().size() > 0) {
                GraphicAnnotation textAnnotation = (GraphicAnnotation) graphicLayer.getTextObjects().elementAt(0);
                if (textAnnotation != null) {
                    labelText = textAnnotation.getText();
                    labelMin = new Point2D.Float(textAnnotation.getTopLeftX(), textAnnotation.getTopLeftY());
                    labelMax = new Point2D.Float(textAnnotation.getBottomRightX(), textAnnotation.getBottomRightY());
                    labelCenter = new Point2D.Float((labelMin.x + labelMax.x)/2, (labelMin.y + labelMax.y)/2);
                    labelMoved = true;
                }
            }

            enabled = true;
            return true;
        }
        else {
            enabled = true;
            return false;
        }
    }

    /**
     * Before an ellipse exists, records the press point in image space as the fixed corner and
     * creates a zero-size ellipse there. In every case it stores the pointer in image space as
     * offsetX/Y, the base for the move deltas in press and drag.
     */
    @Override
    public boolean startDrag(int ev_x, int ev_y, int ox, int oy, int ev_rotation, int ev_scaleClick, double s, JPanel container) {
        if (!enabled) { // initiate ellipse
            cursor = crosshairCursor;
            dragStartX = (ev_x - ox)/s;
            dragStartY = (ev_y - oy)/s;
            setEllipse(dragStartX, dragStartY, dragStartX, dragStartY, false);
        }

        offsetX = (ev_x - ox)/s;
        offsetY = (ev_y - oy)/s;
        return false;
    }

    /**
     * The first press after startDrag completes the ellipse from the fixed corner to the pointer
     * and enables the tool. Later presses apply the gesture chosen by the last release: a handle
     * resizes against dragStartX/Y, labelDragging moves the label, and dragging moves the ellipse
     * by the pointer's change since offsetX/Y. fixed is cleared, so draw shows the label and
     * handles again.
     */
    @Override
    public boolean press(int ev_x, int ev_y, int ox, int oy, int mods, double s, JPanel container) {
        fixed = false;
        cursor = crosshairCursor;
        boolean isShiftDown = ((mods & InputEvent.SHIFT_DOWN_MASK) != 0);
        if (!enabled) {
            setEllipse(dragStartX, dragStartY, (ev_x - ox)/s, (ev_y - oy)/s, isShiftDown);
            enabled = true;
            return true;
        }

        // Corner handles pass the pointer and the fixed opposite corner, while edge handles keep
        // the untouched axis from the current box. For the top handle, x still runs from ellipse.x
        // to the right edge and only the top follows the pointer.
        if (handleTopLeft) {
            active = true;
            setEllipse((ev_x - ox)/s, (ev_y - oy)/s, dragStartX, dragStartY, isShiftDown);
        }
        else if (handleTop) {
            active = true;
            setEllipse(ellipse.x, (ev_y - oy)/s, dragStartX, dragStartY, isShiftDown);
        }
        else if (handleTopRight) {
            active = true;
            setEllipse((ev_x - ox)/s, (ev_y - oy)/s, dragStartX, dragStartY, isShiftDown);
        }
        else if (handleLeft) {
            active = true;
            setEllipse((ev_x - ox)/s, ellipse.y, dragStartX, dragStartY, isShiftDown);
        }
        else if (handleRight) {
            active = true;
            setEllipse(dragStartX, dragStartY, (ev_x - ox)/s, ellipse.y + ellipse.height, isShiftDown);
        }
        else if (handleBottomLeft) {
            active = true;
            setEllipse(dragStartX, dragStartY, (ev_x - ox)/s, (ev_y - oy)/s, isShiftDown);
        }
        else if (handleBottom) {
            active = true;
            setEllipse(dragStartX, dragStartY, ellipse.x + ellipse.width, (ev_y - oy)/s, isShiftDown);
        }
        else if (handleBottomRight) {
            active = true;
            setEllipse(dragStartX, dragStartY, (ev_x - ox)/s, (ev_y - oy)/s, isShiftDown);
        }
        else if (labelDragging) {
            active = true;
            moveLabel(((ev_x - ox)/s - offsetX), ((ev_y - oy)/s - offsetY));
        }
        else if (dragging) {
            active = true;
            moveBy(((ev_x - ox)/s - offsetX), ((ev_y - oy)/s - offsetY));
        }

        return false;
    }

    /**
     * Before the ellipse is enabled, the box follows the pointer from the fixed corner. Afterwards
     * it dispatches like press but sets fixed, which hides the label and handles in draw until the
     * next press, unless the label itself is being dragged.
     */
    @Override
    public boolean drag(int ev_x, int ev_y, int ox, int oy, int mods, double s, JPanel container) {
        boolean isShiftDown = ((mods & InputEvent.SHIFT_DOWN_MASK) != 0);
        if (!enabled) {
            cursor = crosshairCursor;
            setEllipse(dragStartX, dragStartY, (ev_x - ox)/s, (ev_y - oy)/s, isShiftDown);
        }
        else {
            fixed = true;
            cursor = crosshairCursor;
            if (handleTopLeft) {
                active = true;
                setEllipse((ev_x - ox)/s, (ev_y - oy)/s, dragStartX, dragStartY, isShiftDown);
            }
            else if (handleTop) {
                active = true;
                setEllipse(ellipse.x, (ev_y - oy)/s, dragStartX, dragStartY, isShiftDown);
            }
            else if (handleTopRight) {
                active = true;
                setEllipse((ev_x - ox)/s, (ev_y - oy)/s, dragStartX, dragStartY, isShiftDown);
            }
            else if (handleLeft) {
                active = true;
                setEllipse((ev_x - ox)/s, ellipse.y, dragStartX, dragStartY, isShiftDown);
            }
            else if (handleRight) {
                active = true;
                setEllipse(dragStartX, dragStartY, (ev_x - ox)/s, ellipse.y + ellipse.height, isShiftDown);
            }
            else if (handleBottomLeft) {
                active = true;
                setEllipse(dragStartX, dragStartY, (ev_x - ox)/s, (ev_y - oy)/s, isShiftDown);
            }
            else if (handleBottom) {
                active = true;
                setEllipse(dragStartX, dragStartY, ellipse.x + ellipse.width, (ev_y - oy)/s, isShiftDown);
            }
            else if (handleBottomRight) {
                active = true;
                setEllipse(dragStartX, dragStartY, (ev_x - ox)/s, (ev_y - oy)/s, isShiftDown);
            }
            else if (labelDragging) {
                active = true;
                moveLabel(((ev_x - ox)/s - offsetX), ((ev_y - oy)/s - offsetY));
            }
            else if (dragging) {
                active = true;
                moveBy(((ev_x - ox)/s - offsetX), ((ev_y - oy)/s - offsetY));
            }
        }

        // offsetX/Y is updated after every event, so each move gets only the change since the
        // previous event: a pointer at 103 image units after 100 moves by 3.
        offsetX = (ev_x - ox)/s;
        offsetY = (ev_y - oy)/s;
        return false;
    }

    /**
     * Ends a gesture and arms the next one by clearing every mode flag. Then, for an active
     * enabled ellipse, the first hit among the eight handles, the label box and the ellipse body
     * sets one flag and the cursor, and for handles also the corner to hold fixed. Returns true
     * when something was hit.
     */
    @Override
    public boolean release(int ev_x, int ev_y, int ox, int oy, int mods, double s, JPanel container) {
        handleTopLeft = false;
        handleTop = false;
        handleTopRight = false;
        handleLeft = false;
        handleRight = false;
        handleBottomLeft = false;
        handleBottom = false;
        handleBottomRight = false;
        labelDragging = false;
        dragging = false;
        // check whether mouse pointer is near one of the handles then return true to show hand cursor
        if (active && enabled) {
            double cx = ellipse.x;      // left
            double cx2 = ellipse.x + ellipse.width;
            double cxc = (cx + cx2)/2;
            double cy = ellipse.y;      // top
            double cy2 = ellipse.y + ellipse.height;
            double cyc = (cy + cy2)/2;

            Rectangle2D.Double handleRect1 = new Rectangle2D.Double(cx*s+ox - handleSize/2, cy*s+oy - handleSize/2, handleSize, handleSize);
            Rectangle2D.Double handleRect2 = new Rectangle2D.Double(cxc*s+ox - handleSize/2, cy*s+oy - handleSize/2, handleSize, handleSize);
            Rectangle2D.Double handleRect3 = new Rectangle2D.Double(cx2*s+ox - handleSize/2, cy*s+oy - handleSize/2, handleSize, handleSize);
            Rectangle2D.Double handleRect4 = new Rectangle2D.Double(cx*s+ox - handleSize/2, cyc*s+oy - handleSize/2, handleSize, handleSize);
            Rectangle2D.Double handleRect5 = new Rectangle2D.Double(cx2*s+ox - handleSize/2, cyc*s+oy - handleSize/2, handleSize, handleSize);
            Rectangle2D.Double handleRect6 = new Rectangle2D.Double(cx*s+ox - handleSize/2, cy2*s+oy - handleSize/2, handleSize, handleSize);
            Rectangle2D.Double handleRect7 = new Rectangle2D.Double(cxc*s+ox - handleSize/2, cy2*s+oy - handleSize/2, handleSize, handleSize);
            Rectangle2D.Double handleRect8 = new Rectangle2D.Double(cx2*s+ox - handleSize/2, cy2*s+oy - handleSize/2, handleSize, handleSize);

            // Each handle stores the opposite corner, or for an edge handle a corner on the
            // opposite side, as dragStartX/Y. setEllipse uses that point as the fixed end and to
            // pick the squaring case.
            if (handleRect1.contains(ev_x, ev_y)){
                // handle top-left
                handleTopLeft = true;
                dragStartX = cx2;
                dragStartY = cy2;
                cursor = resizeNWCursor;
                return true;
            }
            else if (handleRect2.contains(ev_x, ev_y)){
                // handle top
                handleTop = true;
                dragStartX = cx2;
                dragStartY = cy2;
                cursor = resizeNCursor;
                return true;
            }
            else if (handleRect3.contains(ev_x, ev_y)){
                // handle top-right
                handleTopRight = true;
                dragStartX = cx;
                dragStartY = cy2;
                cursor = resizeNECursor;
                return true;
            }
            else if (handleRect4.contains(ev_x, ev_y)){
                // handle left
                handleLeft = true;
                dragStartX = cx2;
                dragStartY = cy2;
                cursor = resizeWCursor;
                return true;
            }
            else if (handleRect5.contains(ev_x, ev_y)){
                // handle right
                handleRight = true;
                dragStartX = cx;
                dragStartY = cy;
                cursor = resizeECursor;
                return true;
            }
            else if (handleRect6.contains(ev_x, ev_y)){
                // handle bottom-left
                handleBottomLeft = true;
                dragStartX = cx2;
                dragStartY = cy;
                cursor = resizeSWCursor;
                return true;
            }
            else if (handleRect7.contains(ev_x, ev_y)){
                // handle bottom
                handleBottom = true;
                dragStartX = cx;
                dragStartY = cy;
                cursor = resizeSCursor;
                return true;
            }
            else if (handleRect8.contains(ev_x, ev_y)){
                // handle bottom-right
                handleBottomRight = true;
                dragStartX = cx;
                dragStartY = cy;
                cursor = resizeSECursor;
                return true;
            }

            //bounding box
            else if (labelBox != null && labelBox.contains(ev_x, ev_y)) {
                labelDragging = true;
                cursor = moveCursor;
                return true;
            }

            else if (hitTest(ev_x, ev_y, ox, oy, s)) {
                dragging = true;
                cursor = moveCursor;
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a non-null ellipse. With s 2, an ellipse 2.5 pixels wide spans 5 screen pixels and
     * returns true.
     */
    @Override
    public boolean hover(int ev_x, int ev_y, double s, JPanel container) {
        // true while the ellipse is at most 5 screen pixels wide or high
        return ((ellipse.width * s <= 5) || (ellipse.height * s <= 5));
    }
}
