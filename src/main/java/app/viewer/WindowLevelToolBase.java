/*
 * Abstract base for tool panels tied to one viewer frame. It implements the series, image and
 * display listener interfaces with empty methods, so subclasses override only the events they
 * need. It keeps an active flag and limits the globally selected display panel to the one
 * belonging to its frame. Two static helpers find the active overlay tool on the selected image
 * and build the matching options panel for a tool. The shared icons are loaded and resized once
 * per class load.
 */
package app.viewer;

import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayListener2;
import it.drarivo.imageviewer.display.ImageDisplayListener;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.MoviePlayer;
import it.drarivo.imageviewer.display.MultiImagePanel;

import java.awt.image.RenderedImage;
import java.util.Vector;

import javax.swing.JPanel;

public abstract class WindowLevelToolBase extends JPanel implements SeriesListener, ImageListener, ImageDisplayListener, DisplayListener2 {

    /**
     * Frame this tool belongs to; getActivePanel returns only panels whose screen panel is this
     * frame's image panel.
     */
    protected ViewerFrame viewerContext;
    /**
     * Set by activate and cleared by deactivate; subclasses extend both methods.
     */
    protected boolean active = false;
    protected static final SVGIcon toolOptionsIcon = SwingUtils.loadSvgIcon("ToolOptions.svg");
    protected static final SVGIcon addIcon;

    static {
        SwingUtils.resizeSvgIcon(toolOptionsIcon, SwingUtils.getButtonSize());
        addIcon = SwingUtils.loadSvgIcon("Add.svg");
        SwingUtils.resizeSvgIcon(addIcon, SwingUtils.getButtonSize());
    }

    public WindowLevelToolBase(ViewerFrame viewerContext) {
        this.viewerContext = viewerContext;
    }

    public void deactivate() {
        this.active = false;
    }

    public void activate() {
        this.active = true;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Returns the globally selected panel only when its screen panel is this frame's image panel,
     * compared by reference. Otherwise it returns null, so callers treat a selection in another
     * frame like no selection.
     */
    protected ImageDisplayPanel getActivePanel() {
        ImageDisplayPanel activePanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
        if (activePanel != null) {
            if (activePanel.getScreenPanel() == viewerContext.getImagePanel()) {
                return activePanel;
            }
        }
        return null;
    }

    /**
     * Returns the newest overlay item whose isActive is true on the image in the globally selected
     * panel. It returns null when there is no panel, no image, no overlay list or no active item.
     * It does not apply getActivePanel's frame check, and every overlay item is cast to EditTool.
     */
    public static EditTool findActiveToolState(ViewerFrame viewerFrame) {
        ImageDisplayPanel activePanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
        DicomImage image = null;
        if (activePanel != null) {
            image = activePanel.getDisplayedImage();
        }
        if (image != null) {
            Vector graphics = image.getOverlayItems();
            if (graphics != null) {
                boolean found = false;
                // Newest graphics are at the end, so search backwards
                for (int i = graphics.size() - 1; i >= 0 && !found; i--) {
                    EditTool graphic = (EditTool) graphics.elementAt(i);
                    if (graphic.isActive()) {
                        return graphic;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Picks a panel class by the tool's type; the checks run top to bottom and the first match
     * wins. A null tool, an unlisted type or a PolylineShape mode outside 0 to 4 gives null.
     */
    public static WindowLevelToolBase createTool(ViewerFrame viewerFrame, EditTool tool) {
        WindowLevelToolBase result = null;
        if (tool != null) {
            if (tool instanceof MeasureLineTool) {
                result = new DistanceMeasurePanel(viewerFrame);
            } else if (tool instanceof MeasureHvDistance) {
                result = new HVDistanceMeasurePanel(viewerFrame);
            } else if (tool instanceof DistAnglesTool) {
                result = new MeasureToolPanel(viewerFrame);
            } else if (tool instanceof RectangleMeasure) {
                result = new MeasureOptionsPanel(viewerFrame);
            } else if (tool instanceof EllipseMeasurement) {
                result = new MeasureOptionsPanel(viewerFrame);
            } else if (tool instanceof AngleTool) {
                result = new MeasurePanel(viewerFrame);
            } else if (tool instanceof EllipseRegion) {
                result = new AnnotationOptionsPanel(viewerFrame);
            } else if (tool instanceof PolylineShape) {
                switch (((PolylineShape) tool).getMode()) {
                    case 0:
                        result = new AnnotationOptionsPanel(viewerFrame);
                        break;
                    case 1:
                        result = new AnnotationOptionsPanel(viewerFrame);
                        break;
                    case 2:
                        result = new AnnotationOptionsPanel(viewerFrame);
                        break;
                    case 3:
                        result = new AnnotationOptionsPanel(viewerFrame);
                        break;
                    case 4:
                        result = new AnnotationOptionsPanel(viewerFrame);
                        break;
                }
            } else if (tool instanceof TextAnnotation) {
                result = new AnnotationOptionsPanel(viewerFrame);
            }
        }
        return result;
    }

    /**
     * The callbacks from here on do nothing, so subclasses override only the events they handle,
     * as WindowLevelPanel does for image changes, panel changes and close.
     */
    @Override
    public void onCineChanged(Series series, boolean allImages) {
    }

    @Override
    public void onImageAdded(Series series, DicomImage image) {
    }

    @Override
    public void onOpen(DicomImage image) {
    }

    @Override
    public void onClose(DicomImage image) {
    }

    @Override
    public void onSave(DicomImage image) {
    }

    @Override
    public void onDelete(DicomImage image) {
    }

    @Override
    public void onExport(DicomImage image) {
    }

    @Override
    public void onPrint(DicomImage image) {
    }

    @Override
    public void onSelect(DicomImage image) {
    }

    @Override
    public void onRefresh(DicomImage image) {
    }

    @Override
    public void onZoom(DicomImage image) {
    }

    @Override
    public void onRotate(DicomImage image) {
    }

    @Override
    public void onFlip(DicomImage image) {
    }

    @Override
    public void onReset(DicomImage image) {
    }

    @Override
    public void onClear(DicomImage image) {
    }

    @Override
    public void onImageReplaced(Series series, DicomImage oldImage, DicomImage newImage) {
    }

    @Override
    public void onSelectedChanged(Series series, boolean selected) {

    }

    @Override
    public void onImagesCompared(RenderedImage image1, RenderedImage image2) {
    }

    @Override
    public void displayedImageChanged(ImageDisplayPanel panel, DicomImage oldValue, DicomImage newValue) {
    }

    @Override
    public void selectedImageDisplayPanelChanged(ImageDisplayPanel oldPanel, ImageDisplayPanel newPanel) {
    }

    @Override
    public void hoverImageDisplayPanelChanged(ImageDisplayPanel oldPanel, ImageDisplayPanel newPanel) {
    }

    @Override
    public void displayedImageChangedInStudyPanel(DisplayItem displayItem, MultiImagePanel multiImagePanel, ImageDisplayPanel oldPanel, DicomImage oldImage, DicomImage newImage) {
    }

    @Override
    public void displayedViewingSeriesChangedInStudyPanel(DisplayItem displayItem, MultiImagePanel multiImagePanel, Series oldSeries, Series newSeries) {
    }

    @Override
    public void seriesTilingChangedInStudyPanel(DisplayItem displayItem, int currentTileCount, int rows, int previousTileCount, int previousRows) {
    }

    @Override
    public void movieStarted(MoviePlayer player) {
    }

    @Override
    public void movieStopped(MoviePlayer player) {
    }

    @Override
    public void zoomFactorModified(ImageDisplayPanel panel) {
    }

    @Override
    public void densityValueChanged(ImageDisplayPanel panel) {
    }
}
