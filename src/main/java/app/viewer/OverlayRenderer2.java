package app.viewer;

import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.ArrayList;

/**
 * Renderer that paints a shared placeholder for missing images and layers DICOM context
 * attributes, graphics and overlays onto image objects.
 */
public class OverlayRenderer2 extends ImageRenderer {
    
    private ImageViewer viewer = null;
    
    public OverlayRenderer2(ImageViewer app) {
        this.viewer = app;
    }
    
    @Override
    public RenderedImage createEmptyImage(DicomImage imageObject) {
        // The placeholder is built once and shared. The lock stops two threads from each building
        // and caching their own image.
        synchronized (cacheLock) {
            if (cachedEmptyImage == null) {
                // The fixed 128x128 size; the SVG is scaled to fill it exactly.
                int width = 128;
                int height = 128;

                cachedEmptyImage = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
                Graphics2D g2d = ((BufferedImage) cachedEmptyImage).createGraphics();

                g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

                g2d.setColor(Color.BLACK);
                g2d.setBackground(Color.BLACK);
                g2d.fillRect(0, 0, width, height);

                SVGIcon icon = SwingUtils.loadSvgIcon("EmptyImage.svg");
                icon.setPreferredSize(new Dimension(width, height));

                // Drawn over a black fill, so areas the SVG leaves clear show as black; the 3-byte
                // BGR image has no alpha.
                icon.paintIcon(null, g2d, 0, 0);

                g2d.dispose();
            }

            return cachedEmptyImage;
        }
    }    
    
    /**
     * Order matters: the context is set first so a reload below takes its rescale values; graphics
     * are loaded with false before the overlays are applied and with true after them. A null
     * context changes nothing, and any exception is only printed.
     */
    @Override
    public void applyAttributes(DicomImage imageObject, DicomPresentationState dicomContext) {
        try {
            if (dicomContext != null) {
                imageObject.setPresentation(dicomContext);

                // When the context's rescale slope or intercept differs from the image's, a lazily
                // rendered image has its cache dropped and is reloaded so later steps work with the
                // context's rescale. Other image types are left as they are.
                if ((dicomContext.getRescaleSlope() != imageObject.getRescaleSlope()) || (dicomContext.getRescaleIntercept() != imageObject.getRescaleIntercept())) {
                    RenderedImage image = imageObject.getUnwrappedImage();

                    if (image instanceof LazyRenderedImage) {
                        ((LazyRenderedImage) image).clearCache();

                        imageObject.loadImage();
                        imageObject.applyPresentationSize();
                    }
                }

                imageObject.applyPresentation(dicomContext);
                imageObject.applyPresentationLut(dicomContext);
                
                GraphicsLoader.addShapeAnnotation(viewer, dicomContext, imageObject);

                GraphicsLoader.loadGraphics(viewer, dicomContext, imageObject, false);
                imageObject.applyPresentationOrientation(dicomContext);

                GraphicsLoader.loadGraphics(viewer, dicomContext, imageObject, true);                

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public void applyOverlay(DicomImage imageObject, RtStructureReport rt) {
        
        // Existing overlay items are replaced only when the structure set gives at least one
        // contour; a null or empty result keeps them.
        ArrayList polygons = ContourGraphic.fromStructureSet(rt, imageObject);

        if (polygons != null && polygons.size() > 0)
            imageObject.addContours(polygons);
        
    }    
    
}
