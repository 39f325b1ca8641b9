package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ImageDisplayPanel;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;

import javax.media.jai.RenderedOp;

public class DensityTool extends Tool {
  public DensityTool(ImageViewer viewer) {
    super(viewer, "MeasDensity");
  }

  @Override
  public WindowLevelToolBase createHandler(ViewerFrame viewerPanel) {
    return new MeasureDensityPanel(viewerPanel);
  }

  /**
   * Called when the mouse button is pressed.
   * @param panel
   *        the panel that was pressed.
   * @param wx
   *        the mouse x-position.
   * @param wy
   *        the mouse y-position.
   */
  @Override
  public void onPress(ImageDisplayPanel panel, int wx, int wy, int buttons) {
    // The canvas is updated before onDrag so that call does not see a panel change and return
    // early.
    updateDisplay(panel);

    if (this.canvas != null) {
      this.canvas.resetOffsets();
    }

    // set the initial value
    onDrag(panel, wx, wy, buttons);
  }

  /**
   * Handle a mouse drag event.
   * @param panel
   *        the panel that was pressed.
   * @param wx
   *        the mouse x-position.
   * @param wy
   *        the mouse y-position.
   */
  @Override
  public void onDrag(ImageDisplayPanel panel, int wx, int wy, int buttons) {
    if (updateDisplay(panel)) {
      return;
    }

    float zoom = this.canvas.getZoomFactor();

    int offsetX = this.canvas.getOffsetX();
    int offsetY = this.canvas.getOffsetY();

    // Converts view coordinates to image pixels; with offset 10, zoom 2.0 and wx 50, sx is (50 -
    // 10) / 2 = 20.
    int sx = (int) (((double) wx - offsetX) / zoom);
    int sy = (int) (((double) wy - offsetY) / zoom);

    // get the value at the current position
    DicomImage image = this.canvas.getDisplayedImage();
    if (image != null) {
      RenderedImage source = null;
      new ImageTransformer(image);

      // look for a source image without any filters/etc.
      RenderedImage filteredOp = null;

      Object parent = null;
      Object child = null;

      // clean the source image of all filters
      // we want to get the image data at the current position
      parent = RenderedOpUtil.findOperationSource(image.getRenderedImage(),
          "convolve", null);
      if (parent == null) {
        parent = RenderedOpUtil.findOperationSource(image.getRenderedImage(),
            "unsharpmask", null);
      }

      // get the raw image source
      if (parent != null) {
        filteredOp = (RenderedImage) parent;

        child = RenderedOpUtil.findOperationSource(filteredOp, "convolve", null);
        if (child == null) {
          child = RenderedOpUtil.findOperationSource(filteredOp, "unsharpmask",
              null);
        }

        while (child != null && child instanceof RenderedOp) {
          child = RenderedOpUtil.findOperationSource(filteredOp, "convolve",
              null);
          if (child == null) {
            child = RenderedOpUtil.findOperationSource(filteredOp,
                "unsharpmask", null);
          }

          if (child != null) {
            parent = child;
            filteredOp = (RenderedImage) parent;
          }
        }
      }

      // Without filters, the input of the LUT operation, or of the flip operation when there is no
      // LUT, is read so windowing does not alter the value.
      if (filteredOp == null) {
        // use the lut op source if there's no
        // filters present
        if (image.getLutOp() != null) {
          filteredOp = (RenderedImage) image.getLutOp().getSourceObject(0);
        } else {
          filteredOp = (RenderedImage) image.getFlipOp().getSourceObject(0);
        }
      }
      source = filteredOp;

      Raster raster = source.getData();
      int sample = 0;
      try {
        boolean valid = false;
        // Pixels outside the raster bounds give no value.
        if (sx >= 0 && sy >= 0 && sx < raster.getWidth()
            && sy < raster.getHeight()) {
          sample = raster.getSample(sx, sy, 0);

          SampleModel sm = source.getSampleModel();
          int dataType = sm.getDataType();
          int type = sm.getNumBands();

          // Only single-band 8-bit or 16-bit unsigned data counts as a valid density; any other
          // layout shows -1.
          valid = (dataType == DataBuffer.TYPE_BYTE && type == 1)
              || (dataType == DataBuffer.TYPE_USHORT && type == 1);
        }

        if (valid) {
          canvas.setCursorValue(sample, wx, wy);
        } else {
          canvas.setCursorValue(-1, wx, wy);
        }
      } catch (ArrayIndexOutOfBoundsException e) {
        canvas.setCursorValue(sample, wx, wy);
      }
    }
  }

  /**
   * Handle a mouse button release event.
   * @param panel
   *        the panel that was pressed.
   * @param wx
   *        the mouse x-position.
   * @param wy
   *        the mouse y-position.
   */
  @Override
  public void onRelease(ImageDisplayPanel panel, int wx, int wy, int buttons) {
    updateDisplay(panel);

    // -1 for value and position clears the readout once the button is released.
    canvas.setCursorValue(-1, -1, -1); // clear
  }

  @Override
  public void reset() {
    super.reset();

    if (this.canvas != null) {
      this.canvas.setCursorValue(-1, -1, -1); // clear
    }
  }

  private boolean updateDisplay(ImageDisplayPanel panel) {
    boolean cached = false;

    if (!ObjectUtil.equalsNullSafe(this.canvas, panel)) {
      cached = true;
    }

    this.canvas = panel;

    return cached;
  }
}
