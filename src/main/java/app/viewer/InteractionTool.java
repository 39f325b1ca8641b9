package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.ImageDisplayPanel2;
import it.drarivo.imageviewer.display.MprDisplayPanel;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Mouse tool for interacting with graphical
 * overlays (regions of interest and
 * measurements).
 */
public class InteractionTool extends Tool {
  private EditTool currentShape = null;
  private boolean shiftDown = false;

  public InteractionTool(ImageViewer viewer, String name) {
    super(viewer, name);

    if (this.name.equals("Zoom")) {
      this.wheelEnabled = true;
    }
  }
  
  /**
   * Create the handler for this tool on the given screen.
   * @param viewerPanel
   *        the screen the handler belongs to.
   */
  @Override
  public WindowLevelToolBase createHandler(ViewerFrame viewerPanel) {
    switch (this.name) {
    case "Zoom":                  return new ViewerStatusPanel(viewerPanel);
    case "Shutter":               return new ShutterToolPanel(viewerPanel);
    case "SelMeasShape":  {
      EditTool tool = WindowLevelToolBase.findActiveToolState(viewerPanel);
      if (tool != null) {
        return WindowLevelToolBase.createTool(viewerPanel, tool);
      }
      return new SelectStackInfoPanelAlt(viewerPanel);
    }
    case "MeasCalibrate":     return new CalibrationPanel(viewerPanel);
    case "MeasDistance":      return new DistanceMeasurePanel(viewerPanel);
    case "MeasHVDistance":   return new HVDistanceMeasurePanel(viewerPanel);
    case "MeasDistAndAngles":   return new MeasureToolPanel(viewerPanel);
    case "MeasArea":      
    case "MeasAreaEllipse":        return new MeasureOptionsPanel(viewerPanel);
    case "MeasAngleA":       
    case "MeasAngleB":       return new MeasurePanel(viewerPanel);
    case "AnnotLine":
    case "AnnotPolyline":
    case "AnnotInterpolated":
    case "AnnotFreeHand":
    case "AnnotRectangle":
    case "AnnotEllipse":
    case "AnnotText":         return new AnnotationOptionsPanel(viewerPanel);
    }
    return super.createHandler(viewerPanel);
  }

  /**
   * Set the current shape.
   * @param shape
   */
  public void setCurrentShape(EditTool shape) {
    this.currentShape = shape;
  }

  @Override
  public void reset() {
    super.reset();

    this.currentShape = null;
  }

  /**
   * Handle the left button
   * @param panel
   *        the panel that was pressed.
   * @param wx
   *        the mouse x-position.
   * @param wy
   *        the mouse y-position.
   * @param buttons
   *        the modifier flags.
   */
  @Override
  public void onLeftPress(ImageDisplayPanel panel, int wx, int wy,
      int buttons) {
    // Records whether bit 0x200 of the modifier flags is set, so getDefaultCursor can switch to
    // the plain pointer while that modifier is held.
    this.shiftDown = ((buttons & 0x200) != 0);
  }

  @Override
  public void onRightPress(ImageDisplayPanel panel, int wx, int wy,
      int buttons) {
    this.shiftDown = ((buttons & 0x200) != 0);
  }

  /**
   * Handle a mouse button press event.
   * @param panel
   *        the panel that was pressed.
   * @param wx
   *        the mouse x-position.
   * @param wy
   *        the mouse y-position.
   */
  @Override
  public void onPress(ImageDisplayPanel panel, int wx, int wy, int buttons) {
    updateDisplay(panel);

    this.shiftDown = ((buttons & 0x200) != 0);

    float zoom = this.canvas.getZoomFactor();

    DicomImage image = this.canvas.getDisplayedImage();
    if (image == null)
      return;

    // reset study label selection
    Study study = this.canvas.getStudy();
    if (study != null) {
      study.selectSpineLabel(null);
    }

    // draw a shape unless a select tool is active or the modifier is held
    if (!this.name.equalsIgnoreCase("SelMeasShape")
        && !this.name.equalsIgnoreCase("SelAnnotShape")
        && (buttons & 0x200) == 0) {
      // create a new tool and attach it to our canvas
      // as an overlay
      this.cursor = EditTool.crosshairCursor;
      boolean complete = false;

      EditTool newTool = null;
      // A fresh tool is built only when no shape is in progress; otherwise the press continues the
      // shape already held here.
      if (this.currentShape == null) {
        // create a new tool
        newTool = ToolFactory.createTool(this.viewer, image, this.name);

        // check if the current shape set on the image is still not committed
        // if it is then use it instead
        EditTool current = this.canvas.getOverlay();
        // An overlay of the same name that is not yet enabled is an unfinished shape from an
        // earlier press, so it is resumed instead of starting a second one; newTool is then
        // dropped.
        if (current != null && newTool != null
            && newTool.getName().equals(current.getName())
            && !current.isEnabled()) {
          this.currentShape = current;
        }
      }

      if (this.currentShape == null) {
        // The cached image is invalidated before a brand new shape is attached so the next repaint
        // does not show stale overlay pixels.
        this.canvas.invalidateImageCache();

        this.currentShape = newTool;

        applyToDisplay(this.currentShape, panel);

        // ToolFactory may return null for a name it does not know, in which case nothing is drawn
        // and no overlay is set.
        if (this.currentShape != null) {
          this.currentShape.setActive(true);
          complete = this.currentShape.startDrag(wx, wy,
              this.canvas.getOffsetX(), this.canvas.getOffsetY(), buttons, 1, zoom, this.canvas);
          this.cursor = this.currentShape.getCursor();
          this.canvas.setOverlay(this.currentShape);
        }
      } else {
        applyToDisplay(this.currentShape, panel);

        // use the locally stored shape
        complete = this.currentShape.startDrag(wx, wy,
            this.canvas.getOffsetX(), this.canvas.getOffsetY(), buttons, 1, zoom, this.canvas);
        this.cursor = this.currentShape.getCursor();
      }

      // startDrag returns true when a single press finishes the shape, for example a one-click
      // text or point; the shape is then committed at once.
      if (complete) {
        // add the ROI to the image
        commitShape();
      }
    }
    // hit test for existing shapes
    else {
      // Clearing the overlay and current shape here means a select press always abandons any shape
      // that was being drawn.
      this.cursor = EditTool.defaultCursor;
      this.canvas.setOverlay(null);
      this.currentShape = null;

      // reset the hover state
      boolean hover = false;
      Vector shapes = image.getOverlayItems();
      if (shapes != null) {
        // Shapes are scanned from last to first so the topmost, most recently added shape wins the
        // hit; once one is hit, all the rest are deactivated.
        for (int i = shapes.size() - 1; i >= 0; --i) {
          EditTool shape = (EditTool) shapes.elementAt(i);
          if (hover == false
              && shape.isNear(wx, wy, this.canvas.getOffsetX(), this.canvas.getOffsetY(),
                  zoom)) {
            shape.setActive(true);

            // release on a hit shape reports whether the press landed on an editable handle; only
            // then does the shape become current and start a drag.
            boolean isEdit = shape.release(wx, wy, this.canvas.getOffsetX(),
                this.canvas.getOffsetY(),
                buttons, zoom, this.canvas);

            if (isEdit) {
              this.currentShape = shape;

              applyToDisplay(this.currentShape, panel);

              this.currentShape.startDrag(wx, wy, this.canvas.getOffsetX(),
                  this.canvas.getOffsetY(),
                  buttons, 1, zoom, this.canvas);
            }

            this.cursor = shape.getCursor();
            hover = true;
          } else {
            shape.setActive(false);
          }
        }
      }
    }
  }

  /**
   * Handle a mouse wheel button press event.
   * @param panel
   *        the panel that was pressed.
   * @param wx
   *        the mouse x-position.
   * @param wy
   *        the mouse y-position.
   */
  @Override
  public void onWheelPress(ImageDisplayPanel panel, int wx, int wy, int buttons) {
    updateDisplay(panel);

    this.shiftDown = ((buttons & 0x200) != 0);

    DicomImage image = this.canvas.getDisplayedImage();
    float zoom = this.canvas.getZoomFactor();

    // The wheel (middle) button acts as a second kind of press, passed to startDrag with 2 instead
    // of 1.
    if (this.name.equalsIgnoreCase("SelMeasShape")
        || this.name.equalsIgnoreCase("SelAnnotShape")
        || (buttons & 0x200) != 0) {

      this.cursor = EditTool.defaultCursor;

      // In select mode the middle button only affects a shape that is already current and active.
      if (this.currentShape == null || !this.currentShape.isActive()) {
        return;
      }

      applyToDisplay(this.currentShape, panel);

      this.currentShape.startDrag(wx, wy,
          this.canvas.getOffsetX(), this.canvas.getOffsetY(), buttons, 2, zoom, this.canvas);
    } else {
      // While drawing, the middle button is forwarded only to multi-point shapes: polylines in
      // mode 1 or 2, polygonal region selections and distance-and-angle tools, where it can finish
      // the shape.
      if (this.currentShape != null
          && ((this.currentShape instanceof PolylineShape && (((PolylineShape) this.currentShape)
              .getMode() == 1 || ((PolylineShape) this.currentShape)
              .getMode() == 2))
              || (this.currentShape instanceof RegionSelection && ((RegionSelection) this.currentShape)
                  .getShapeType().equals("POLYGONAL")) || (this.currentShape instanceof DistAnglesTool))) {

        applyToDisplay(this.currentShape, panel);

        boolean complete = this.currentShape.startDrag(wx, wy,
            this.canvas.getOffsetX(), this.canvas.getOffsetY(), buttons, 2, zoom, this.canvas);
        this.cursor = this.currentShape.getCursor();

        if (complete) {
          // add the ROI to the image
          commitShape();
        }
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

    this.shiftDown = ((buttons & 0x200) != 0);

    DicomImage image = this.canvas.getDisplayedImage();
    float zoom = this.canvas.getZoomFactor();
    boolean complete = false;

    // The release of the drawing button is forwarded to the shape through press, which answers
    // whether the shape is now complete.
    if (this.currentShape != null) {
      applyToDisplay(this.currentShape, panel);
      complete = this.currentShape.press(wx, wy, this.canvas.getOffsetX(),
          this.canvas.getOffsetY(), buttons,
          zoom, this.canvas);
      this.cursor = this.currentShape.getCursor();

      if (complete) {
        // add the ROI to the image
        commitShape();
      }

      // nothing more to do
      return;
    }

    this.cursor = getDefaultCursor();
  }

  /**
   * Handle a wheel button release event.
   * @param panel
   * @param wx
   * @param wy
   * @param buttons
   */
  @Override
  public void onWheelRelease(ImageDisplayPanel panel, int wx, int wy, int buttons) {
    // A wheel release on a different panel than the one the gesture started on is ignored.
    if (this.canvas == null || !ObjectUtil.equalsNullSafe(this.canvas, panel))
      return;

    this.shiftDown = ((buttons & 0x200) != 0);

    DicomImage image = this.canvas.getDisplayedImage();
    float zoom = this.canvas.getZoomFactor();

    if (this.currentShape != null) {
      applyToDisplay(this.currentShape, panel);
      boolean release = this.currentShape.release(wx, wy, this.canvas.getOffsetX(),
          this.canvas.getOffsetY(), buttons, zoom, this.canvas);
      this.cursor = this.currentShape.getCursor();

      // Once an enabled shape reports that the release did not hit it, the selection is dropped
      // and the cursor resets.
      if (!release && this.currentShape.isEnabled()) {
        // reset current item
        this.currentShape = null;
        this.cursor = getDefaultCursor();
      }

      // nothing more to do
      return;
    } else if (image != null) {
      Vector shapes = image.getOverlayItems();
      boolean hitTest = false;

      if (shapes != null) {
        // The loop stops at the first shape, from the top down, that accepts the release and
        // becomes current.
        for (int i = shapes.size() - 1; i >= 0 && !hitTest; --i) {
          EditTool shape = (EditTool) shapes.elementAt(i);

          applyToDisplay(shape, panel);

          boolean complete = shape.release(wx, wy, this.canvas.getOffsetX(),
              this.canvas.getOffsetY(), buttons, zoom, this.canvas);
          hitTest = complete;

          if (complete) {
            // set our selected shape
            this.currentShape = shape;
            this.cursor = this.currentShape.getCursor();
          }
        }
      }
      // When no image shape was hit, contours and ROIs on this and neighbouring images are tested
      // instead.
      if (!hitTest) {
        hitTestAnnotations(this, panel, wx, wy, buttons);
        hitTestShapes(this, panel, wx, wy, buttons);
        this.cursor = getDefaultCursor();
      }
    }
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
    // A drag that arrives on a different panel only switches canvas and drops the shape; nothing
    // is dragged on that event.
    if (updateDisplay(panel)) {
      return;
    }

    this.shiftDown = ((buttons & 0x200) != 0);

    this.cursor = getDefaultCursor();

    DicomImage image = this.canvas.getDisplayedImage();
    float zoom = this.canvas.getZoomFactor();

    if (this.currentShape != null) {
      applyToDisplay(this.currentShape, panel);
      this.currentShape.drag(wx, wy, this.canvas.getOffsetX(),
          this.canvas.getOffsetY(), buttons, zoom, this.canvas);
      this.cursor = this.currentShape.getCursor();

      // mark the model as changed
      if (this.currentShape.isEnabled())
        this.currentShape.getModel().setModified(true);
      return;
    }
  }

  /**
   * Zoom the panel one step in the direction given by the sign of amount.
   * Only active for the zoom tool.
   * @param panel
   *        the panel the event occurred on.
   * @param amount
   *        the step amount.
   * @param buttons
   *        the modifier flags.
   */
  @Override
  public void onMove(ImageDisplayPanel panel, int amount,
      int buttons) {
    if (!this.name.equals("Zoom"))
      return; // only zoom enabled

    this.shiftDown = ((buttons & 0x200) != 0);

    this.cursor = getDefaultCursor();

    updateDisplay(panel);

    // Each panel type zooms through its own API; a positive amount zooms out and a negative one
    // zooms in, and zero does nothing.
    if (this.canvas instanceof ImageDisplayPanel2) {
      // zoom through the study panel
      DisplayItem item = ((ImageDisplayPanel2) canvas).getDisplayState().getStudyPanel();
      // For multi-image panels the step goes through the study panel so the zoomOpsApplyTo setting
      // decides which panels follow.
      int apply = ViewerSettings.getInstance().zoomOpsApplyTo;

      if (this.canvas.getDisplayedImage() != null) {
        if (amount > 0) {
          item.zoomStep(false, apply);
        } else if (amount < 0) {
          item.zoomStep(true, apply);
        }
      }
    } else if (this.canvas instanceof ImagePanel) {
      if (this.canvas.getDisplayedImage() != null) {
        if (amount > 0) {
          this.canvas.zoomByStep(false);
        } else if (amount < 0) {
          this.canvas.zoomByStep(true);
        }
      }
    } else if (this.canvas instanceof MprDisplayPanel) {
      if (this.canvas.getDisplayedImage() != null) {
        if (amount > 0) {
          this.canvas.zoomByStep(false);
        } else if (amount < 0) {
          this.canvas.zoomByStep(true);
        }
      }
    }
  }

  /**
   * Commit the current shape to the current image.
   */
  private void commitShape() {
    DicomImage image = this.canvas.getDisplayedImage();
    Series series = image == null ? null : image.getSeries();

    // remove the unfinished measurement
    this.canvas.setOverlay(null);

    // A shutter larger than a few pixels is put on every image of the series (removeShuttersAll
    // takes it off them all again).
    if (this.currentShape instanceof RegionSelection) {
      if (!this.currentShape.hover(this.canvas.getOffsetX(),
          this.canvas.getOffsetY(), this.canvas.getZoomFactor(), this.canvas)) {
        image.addToSeries(this.currentShape);
        image.setModified(true);
      }
    } else if (!this.currentShape.hover(this.canvas.getOffsetX(),
        this.canvas.getOffsetY(), this.canvas.getZoomFactor(), this.canvas)) {
      // Unlocked MEAS_ shapes are handled only when creating annotations is enabled; other
      // unlocked shapes are always handled. Locked shapes are left as they are.
      if ((!this.currentShape.isLocked() && this.currentShape.getName().startsWith("MEAS_") && ViewerSettings.getInstance().isCreateAnnotEnabledOnStartup())
          || (!this.currentShape.isLocked() && !this.currentShape.getName().startsWith("MEAS_"))) {
        // apply to whole series annotation enabled
        if ((this.currentShape.getName().startsWith("MEAS_") && ViewerSettings.getInstance().isApplyToWholeSeriesEnabledOnStartup())
            || (!this.currentShape.getName().startsWith("MEAS_") && ViewerSettings.getInstance().isAnnotApplyToWholeSeries())) {
          image.addToSeries(this.currentShape);
          image.setModified(true);
        } else {
          // save current shape to selected image
          image.addTool(this.currentShape);

          // it's a shape object, set as modified
          image.setModified(true);
        }
      }
    }

    // Cleared in every case so the next press starts a new shape.
    this.currentShape = null;
  }

  /**
   * Returns true when the event came from a different panel than before; the old canvas then loses
   * its overlay and the shape in progress is dropped.
   */
  private boolean updateDisplay(ImageDisplayPanel panel) {
    boolean cached = false;

    if (this.canvas != null && !ObjectUtil.equalsNullSafe(this.canvas, panel)) {
      this.canvas.setOverlay(null);
      this.currentShape = null;

      cached = true;
    }

    this.canvas = panel;

    return cached;
  }

  /**
   * Perform a hit-test of contours for the specified location.
   * @param tool
   *        local copy of tool.
   * @param wx
   *        the mouse x-position.
   * @param wy
   *        the mouse y-position.
   * @param buttons
   */
  public static void hitTestAnnotations(Tool tool, ImageDisplayPanel panel, int wx, int wy,
      int buttons) {
    DicomImage image = panel.getDisplayedImage();
    float zoom = panel.getZoomFactor();

    ContourGraphic selected = null;

    // hit test local shapes
    Vector contours = image.getContourList();
    if (contours != null) {
      for (int i = contours.size() - 1; i >= 0; --i) {
        ContourGraphic contour = (ContourGraphic) contours.elementAt(i);

        tool.applyToDisplay(contour, panel);

        boolean complete = contour.release(wx, wy, panel.getOffsetX(),
            panel.getOffsetY(), buttons, zoom, panel);
        // A later hit replaces the selection only if the earlier selected contour can combine with
        // it; otherwise the first hit, from the top down, stays selected.
        complete = (complete && (selected == null || (selected != null && selected
            .canCombine(contour))));
        if (complete) {
          // set our selected shape
          selected = contour;
          tool.cursor = EditTool.defaultCursor;
        }
        // Every contour is deactivated during the scan, so after the loop at most the selected one
        // is active.
        contour.setActive(false);
      }
      // activate the selected one
      if (selected != null) {
        selected.setActive(true);
      }
    }
  }

  /**
   * Perform a hit-test of shapes for the specified location.
   * @param tool
   *        local copy of tool.
   * @param wx
   *        the mouse x-position.
   * @param wy
   *        the mouse y-position.
   * @param buttons
   */
  public static void hitTestShapes(Tool tool, ImageDisplayPanel panel, int wx, int wy,
      int buttons) {
    DicomImage image = panel.getDisplayedImage();
    float zoom = panel.getZoomFactor();

    EditTool selected = null;

    // hit test local shapes
    ArrayList shapes = image.getRois();
    if (shapes != null) {
      for (int i = shapes.size() - 1; i >= 0; --i) {
        EditTool shape = (EditTool) shapes.get(i);

        tool.applyToDisplay(shape, panel);

        boolean complete = shape.release(wx, wy, panel.getOffsetX(),
            panel.getOffsetY(), buttons, zoom, panel);
        complete = (complete && (selected == null || (selected != null && selected
            .canCombine(shape))));
        if (complete) {
          // set our selected shape
          selected = shape;
          tool.cursor = EditTool.defaultCursor;
        }
        shape.setActive(false);
      }
      // activate the selected one
      if (selected != null) {
        selected.setActive(true);
      }
    }

    // hit test previous N and next N images
    Series series = image.getSeries();
    if (series != null) {
      boolean prev, next;
      boolean modified;
      modified = prev = next = false;
      // Neighbours are checked at distances 1 up to CadMarker.maxLimit on both sides; with index 5
      // in a 7-image series and a limit of 3, images 4, 6, 3, 2 are visited.
      for (int i = 1; i <= CadMarker.maxLimit && i < series.getImageCount(); ++i) {
        prev = false;
        int index = image.getCurrentFrame() - i;
        if (index >= 0) {
          prev = true;
          DicomImage prevImage = series.getImage(index);
          if (prevImage != null) {
            shapes = prevImage.getRois();
            if (shapes != null) {
              for (int j = shapes.size() - 1; j >= 0; --j) {
                EditTool shape = (EditTool) shapes.get(j);

                tool.applyToDisplay(shape, panel);

                boolean complete = shape.release(wx, wy, panel.getOffsetX(),
                    panel.getOffsetY(), buttons, zoom, panel);
                complete = (complete && (selected == null || (selected != null && selected
                    .canCombine(shape))));
                if (complete) {
                  // set our selected shape
                  selected = shape;
                  tool.cursor = EditTool.defaultCursor;
                }

                // modified records any active flag that changed so the overlay listeners are
                // notified only once, after the whole scan.
                if (shape.isActive()) {
                  // reset active flag
                  shape.setActive(false);
                  modified = true;
                }
              }

              if (selected != null && !selected.isActive()) {
                selected.setActive(true);
                modified = true;
              }
            }
          }
        }

        next = false;
        index = image.getCurrentFrame() + i;
        if (index < series.getImageCount()) {
          next = true;
          DicomImage nextImage = series.getImage(index);
          if (nextImage != null) {
            shapes = nextImage.getRois();
            if (shapes != null) {
              for (int j = shapes.size() - 1; j >= 0; --j) {
                EditTool shape = (EditTool) shapes.get(j);

                tool.applyToDisplay(shape, panel);

                boolean complete = shape.release(wx, wy, panel.getOffsetX(),
                    panel.getOffsetY(), buttons, zoom, panel);
                complete = (complete && (selected == null || (selected != null && selected
                    .canCombine(shape))));
                if (complete) {
                  // set our selected shape
                  selected = shape;
                  tool.cursor = EditTool.defaultCursor;
                }

                if (shape.isActive()) {
                  // reset active flag
                  shape.setActive(false);
                  modified = true;
                }
              }

              if (selected != null && !selected.isActive()) {
                selected.setActive(true);
                modified = true;
              }
            }
          }
        }

        // Stops early once both sides have run past the ends of the series.
        if (!prev && !next) {
          break;
        }
      }

      if (modified) {
        // fire overlay update
        image.fireOverlayListChanged();
      }
    }
  }

  /**
   * Select a shape for the specified location.
   * @param tool
   *        local copy of tool.
   * @param wx
   *        the mouse x-position.
   * @param wy
   *        the mouse y-position.
   * @param buttons
   */
  public static boolean pickShape(Tool tool, ImageDisplayPanel panel, int wx, int wy,
      int buttons) {
    // run normal hit test to get the first active shape found
    hitTestShapes(tool, panel, wx, wy, buttons);

    DicomImage image = panel.getDisplayedImage();
    float zoom = panel.getZoomFactor();

    // local ROIs
    ArrayList shapes = image.getRois();
    if (shapes != null) {
      for (int i = shapes.size() - 1; i >= 0; --i) {
        EditTool shape = (EditTool) shapes.get(i);

        tool.applyToDisplay(shape, panel);

        // Only the first active shape found starts a drag; the method returns true at once so no
        // other shape moves.
        if (shape.isActive()) {
          // begin dragging the shape
          shape.startDrag(wx, wy, panel.getOffsetX(), panel.getOffsetY(),
              buttons, 1, zoom, panel);
          return true;
        }
      }
    }

    // neighbouring images in the series
    Series series = image.getSeries();
    if (series != null) {
      boolean prev, next;
      prev = next = false;
      for (int i = 1; i <= CadMarker.maxLimit && i < series.getImageCount(); ++i) {
        prev = false;
        int index = image.getCurrentFrame() - i;
        if (index >= 0) {
          prev = true;
          DicomImage prevImage = series.getImage(index);
          if (prevImage != null) {
            shapes = prevImage.getRois();
            if (shapes != null) {
              for (int j = shapes.size() - 1; j >= 0; --j) {
                EditTool shape = (EditTool) shapes.get(j);

                tool.applyToDisplay(shape, panel);

                if (shape.isActive()) {
                  // begin dragging the shape
                  shape.startDrag(wx, wy, panel.getOffsetX(), panel.getOffsetY(),
                      buttons, 1, zoom, panel);
                  return true;
                }
              }
            }
          }
        }

        next = false;
        index = image.getCurrentFrame() + i;
        if (index < series.getImageCount()) {
          next = true;
          DicomImage nextImage = series.getImage(index);
          if (nextImage != null) {
            shapes = nextImage.getRois();
            if (shapes != null) {
              for (int j = shapes.size() - 1; j >= 0; --j) {
                EditTool shape = (EditTool) shapes.get(j);

                tool.applyToDisplay(shape, panel);

                if (shape.isActive()) {
                  // begin dragging the shape
                  shape.startDrag(wx, wy, panel.getOffsetX(), panel.getOffsetY(),
                      buttons, 1, zoom, panel);
                  return true;
                }
              }
            }
          }
        }

        if (!prev && !next) {

          break;
        }
      }
    }
    return false;
  }

  @Override
  public Cursor getDefaultCursor() {
    // While the 0x200 modifier is down the tool shows the default pointer, matching the select
    // behaviour that modifier triggers in onPress.
    if (this.shiftDown) {
      return EditTool.defaultCursor;
    }
    return super.getDefaultCursor();
  }
}
