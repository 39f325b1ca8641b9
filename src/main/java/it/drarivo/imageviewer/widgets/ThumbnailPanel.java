/*
 * Shows a thumbnail preview of a DicomImage next to a column of three small icon buttons, with a
 * thin vertical separator on the right. updateThumbnail rebuilds the preview on every resize of
 * the panel. The preview height comes from the image label or, when the panel sits inside a
 * JScrollPane, from that scroll pane's height. A null source gives a gray placeholder crossed in
 * red. Each button press is passed, with this panel, to every ToolItemListener added through
 * addListener, and the ImageContentItem given at construction is only held and handed back by
 * getContext.
 */
package it.drarivo.imageviewer.widgets;

import app.viewer.DicomElement;
import app.viewer.DicomImage;
import app.viewer.DisplaySettings;
import app.viewer.ImageContentItem;
import app.viewer.Messages;
import app.viewer.SwingUtils;
import app.viewer.UnsignedShortElement;
import app.viewer.ViewerSettingsListener;

import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class ThumbnailPanel extends JPanel {

    /**
     * Held only to be returned by getContext; nothing else in this panel reads it.
     */
    private ImageContentItem context;
    /**
     * Image to preview; when null, updateThumbnail draws the placeholder instead.
     */
    private DicomImage source;

    /**
     * Replaced with a new icon on each successful updateThumbnail call, never modified in place.
     */
    private ImageIcon thumbnail;
    /**
     * Static, so every panel's buttons share the same icon objects, filled once by the static
     * initializer.
     */
    private static SVGIcon removeIcon;
    private static SVGIcon moveLeftIcon;
    private static SVGIcon moveRightIcon;

    static {
        loadIcons();
    }

    /**
     * Runs once when the class loads, before any instance exists, so initComponents can always set
     * these icons; each icon gets a square preferred size of SwingUtils.getButtonSize() on both
     * sides.
     */
    private static void loadIcons() {
        moveLeftIcon = SwingUtils.loadSvgIcon("ArrowLeft.svg");
        moveLeftIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        moveRightIcon = SwingUtils.loadSvgIcon("ArrowRight.svg");
        moveRightIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        removeIcon = SwingUtils.loadSvgIcon("Remove.svg");
        removeIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
    }

    /**
     * Kept in insertion order, duplicates included; the fire methods walk it in that order.
     */
    private ArrayList<ToolItemListener> listeners;

    /**
     * Creates new form ThumbnailPanel
     */
    public ThumbnailPanel(ImageContentItem context, DicomImage source) {
        super();
        this.listeners = new ArrayList<ToolItemListener>();

        this.context = context;
        this.source = source;

        initComponents();
        // Must run after initComponents because it reads imageLabel; a freshly built label has
        // zero size, so this call normally draws nothing and the first real thumbnail comes from
        // onResized once layout gives the panel its bounds.
        updateThumbnail();
    }

    public ImageContentItem getContext() {
        return this.context;
    }

    private final void updateThumbnail() {
        // Does nothing while the label has no area, for example before the first layout pass, and
        // leaves any earlier icon in place.
        if (this.imageLabel.getSize().width > 0 && this.imageLabel.getSize().height > 0) {
            int thumbSize = this.imageLabel.getSize().height;
            JScrollPane cps = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
            // Inside a scroll pane the size follows the scroll pane instead of the label: its
            // height minus the look-and-feel scrollbar width minus 2, for example 150 - 17 - 2 =
            // 131 pixels.
            if (cps != null) {
                thumbSize = cps.getHeight()
                        - (int) javax.swing.UIManager.get("ScrollBar.width")
                        - (int) 2;
            }
            if (this.source != null) {
                int fsn = 0;

                //Calcola la scala in base alla dimensione originale della finestra video
                DicomElement frmElem = source.getDataset().getElement("0028,0010");
                // Reference height is the first value of dataset element 0028,0010 when that
                // element exists and the image is not transformed; otherwise it is the height of
                // the rendered image.
                int refRows = (frmElem != null && !source.isTransformed()
                        ? ((UnsignedShortElement) frmElem).getValues()[0]
                        : source.getRenderedImage().getHeight());

                float scale = 1f;
                // Maps the reference height onto thumbSize, for example 131 / 512 ≈ 0.256.
                scale = (float) thumbSize / (float) refRows;
                // Capped at 1 so small images are never enlarged: 131 / 100 = 1.31 becomes 1, and
                // the thumbnail is then shorter than the space it has.
                if (scale > 1) {
                    scale = 1;
                }

                //Impostazioni di rendering cablate per la miniatura
                ViewerSettingsListener localViewerSettings = new ViewerSettingsListener(ImageViewer.getInstance());
                // Starts from the viewer's current settings, copied into a fresh DisplaySettings
                // through a temporary ViewerSettingsListener that is disposed right after the
                // copy, so the changes below touch only this thumbnail's settings.
                DisplaySettings displaySettings = new DisplaySettings();
                localViewerSettings.applySettings(displaySettings);
                localViewerSettings.dispose();

                // Switched off after the copy, so the viewer's own choices for neighbors,
                // annotations and text never reach the thumbnail.
                displaySettings.setShowNeighbors(false);
                displaySettings.setShowAnnotations(false);
                displaySettings.setShowAnnotations(false);
                displaySettings.setShowText(false);

                BufferedImage smallImage = source.renderScaled(displaySettings, null, scale);

                this.thumbnail = new ImageIcon(smallImage);
            } else {
                // Square, thumbSize on each side, because there is no image to take proportions
                // from.
                this.thumbnail = new ImageIcon(this.createPlaceholder(thumbSize, thumbSize));
            }

            this.imageLabel.setIcon(this.thumbnail);

            // A new icon size can change the label's preferred size, so layout is redone before
            // the repaint.
            this.revalidate();
            this.repaint();
        }

    }

    /**
     * Draws a light gray w by h square with a red X from corner to corner. w and h must be
     * positive, since BufferedImage rejects zero or negative sizes. The 3-byte BGR type has no
     * alpha channel, so the whole area is opaque.
     */
    private BufferedImage createPlaceholder(int w, int h) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = im.createGraphics();

        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

        g.setColor(Color.LIGHT_GRAY);
        // The rectangle overshoots the image by one pixel on each side, so every pixel, edges
        // included, ends up gray.
        g.fillRect(-1, -1, w + 2, h + 2);

        g.setStroke(new BasicStroke(3));
        g.setColor(Color.RED);
        // Lines end at w - 1 and h - 1, the last column and row, for example 0 to 130 for a
        // 131-pixel placeholder.
        g.drawLine(0, 0, w - 1, h - 1);
        g.drawLine(0, h - 1, w - 1, 0);

        // Frees only the Graphics2D; the image stays valid and is returned.
        g.dispose();

        return im;
    }

    public void addListener(ToolItemListener listener) {
        listeners.add(listener);
    }

    public void fireRemove() {
        for (ToolItemListener listener : listeners) {
            listener.itemAdded(this);
        }
    }

    public void fireMoveLeft() {
        for (ToolItemListener listener : listeners) {
            listener.itemRemoved(this);
        }
    }

    public void fireMoveRight() {
        for (ToolItemListener listener : listeners) {
            listener.itemChanged(this);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        imageLabel = new javax.swing.JLabel();
        removeButton = new com.jidesoft.swing.JideButton();
        moveLeftButton = new com.jidesoft.swing.JideButton();
        moveRightButton = new com.jidesoft.swing.JideButton();
        separator = new javax.swing.JSeparator();

        // Every size change rebuilds the thumbnail; this is how it first appears after layout and
        // how it follows the scroll pane height.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                onResized(evt);
            }
        });

        // Top alignment keeps a thumbnail shorter than the label at the top, level with the
        // buttons.
        imageLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        imageLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                onMousePressed(evt);
            }
        });

        removeButton.setIcon(removeIcon);
        removeButton.setToolTipText(Messages.getPrimaryLogger().getString("generic.remove")); // NOI18N
        removeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeAction(evt);
            }
        });

        moveLeftButton.setIcon(moveLeftIcon);
        moveLeftButton.setToolTipText(Messages.getPrimaryLogger().getString("generic.moveLeft")); // NOI18N
        moveLeftButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                moveLeftAction(evt);
            }
        });

        moveRightButton.setIcon(moveRightIcon);
        moveRightButton.setToolTipText(Messages.getPrimaryLogger().getString("generic.moveRight")); // NOI18N
        moveRightButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                moveRightAction(evt);
            }
        });

        separator.setOrientation(javax.swing.SwingConstants.VERTICAL);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally the label takes all spare width (preferred 100, no maximum), the buttons
        // share one column at their preferred size, and the separator is fixed at 2 pixels before
        // a trailing container gap.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(imageLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(removeButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(moveLeftButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(moveRightButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(separator, javax.swing.GroupLayout.PREFERRED_SIZE, 2, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        // Vertically the buttons are stacked with no gaps above a stretchable gap of preferred
        // height 232; the label (preferred 250) and the separator run alongside and stretch to the
        // full height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(separator)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(removeButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, 0)
                        .addComponent(moveLeftButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, 0)
                        .addComponent(moveRightButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(232, Short.MAX_VALUE))
                    .addComponent(imageLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE))
                )
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The button handlers only forward to the matching fire method and ignore the event object.
     */
    private void moveLeftAction(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_moveLeftAction
        this.fireMoveLeft();
    }//GEN-LAST:event_moveLeftAction

    private void moveRightAction(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_moveRightAction
        this.fireMoveRight();
    }//GEN-LAST:event_moveRightAction

    private void removeAction(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_removeAction
        this.fireRemove();
    }//GEN-LAST:event_removeAction

    private void onResized(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_onResized
        updateThumbnail();
    }//GEN-LAST:event_onResized

    private void onMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_onMousePressed
        
    }//GEN-LAST:event_onMousePressed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel imageLabel;
    private com.jidesoft.swing.JideButton moveLeftButton;
    private com.jidesoft.swing.JideButton moveRightButton;
    private com.jidesoft.swing.JideButton removeButton;
    private javax.swing.JSeparator separator;
    // End of variables declaration//GEN-END:variables
}
