package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.ImageDisplayPanel2;
import it.drarivo.imageviewer.display.MprDisplayPanel;
import it.drarivo.imageviewer.display.MprPanel;
import it.drarivo.imageviewer.display.MultiImagePanel;

import java.util.ArrayList;

public class Cursor3DTool extends Tool {
  public Cursor3DTool(ImageViewer viewer) {
    super(viewer, "Cursor3D");
  }

  @Override
  public WindowLevelToolBase createHandler(ViewerFrame viewerPanel) {
    return new StackInfoPanel(viewerPanel);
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
    // The crosshair cursor is set before the first onDrag so it shows while the position is being
    // moved.
    this.cursor = EditTool.crosshairCursor;

    if (this.canvas != null) {
      this.canvas.resetOffsets();
    }

    // set the cursor position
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
    // A drag from a panel other than the last one only switches canvas and is otherwise ignored
    // for that event.
    if (updateDisplay(panel)) {
      return;
    }

    // The view position is mapped to 3D once and the same point is sent to every synchronized
    // panel.
    Point3D point = canvas.mapPointFromView(wx, wy);
    
    if (canvas instanceof ImageDisplayPanel2) {
      MultiImagePanel state = ((ImageDisplayPanel2) canvas).getDisplayState();
      DisplayItem item = state.getStudyPanel();
      DicomImage image = this.canvas.getDisplayedImage();
      if (image == null)
        return;
      Study study = image.getSeries().getStudy();

      // move cursor on panel
      String sopInstanceUID = image.getDataset().getSopInstanceUidCached();

      // reset the other panels to a single-image layout
      for (int j = 0; j < item.getColumnCount() * item.getRowCount(); ++j) {
        MultiImagePanel pan = item.getPanelAt(j);
        if (!pan.equals(state)) {
          pan.setGridSize(1, 1);
          pan.getPanel(0).centerImage();
        }
      }

      // add to list
      ArrayList panels = new ArrayList();
      ArrayList screens = viewer.getScreens();
      for (int i = 0; i < screens.size(); ++i) {
        if (((ViewerFrame) screens.get(i)).isMainScreen()
            && ((ViewerFrame) screens.get(i)).getImagePanel() != null) {
          ((ViewerFrame) screens.get(i)).getImagePanel()
              .collectAnnotations(study, panels);
        }
      }

      for (int j = 0; j < panels.size(); ++j) {
        ImageDisplayPanel2 pan = (ImageDisplayPanel2) panels.get(j);
        pan.getDisplayState();
        // The source panel is skipped because it already shows the pressed position.
        if (pan.equals(panel))
          continue;

        // set cross position in synchronized Image panels
        if (pan.getDisplayedImage() == null)
          continue;
        pan.selectAt(point, sopInstanceUID);
      }
    } else if (canvas instanceof MprDisplayPanel) {
      // move cursor on panel
      MprPanel mprPanel = ((MprDisplayPanel) canvas).getHost();
      // MPR hosts have three views; all but the one being dragged move their cursor to the point.
      for (int i = 0; i < 3; ++i) {
        // synchronize all other panels
        if (i == ((MprDisplayPanel) canvas).getImageIndex())
          continue;
        mprPanel.getPanel(i).moveCursorTo(point);
      }
    } else if (canvas instanceof MprDisplayPanel) 
    {
      // On this canvas all three views, including the source, get the crosshair.
      MprPanel session = ((MprDisplayPanel) canvas).getHost();
      // move all cursors
      for (int i = 0; i < 3; ++i) {
        session.getPanel(i).moveCursorTo(point);
      }
    }
    else if (canvas instanceof MprDisplayPanel) {
      MprPanel session = ((MprDisplayPanel) canvas).getHost();
      // move other cursors
      for (int i = 0; i < 3; ++i) {
        if (i == ((MprDisplayPanel) canvas).getImageIndex()) {
          continue;
        }
        session.getPanel(i).moveCursorTo(point);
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
    this.cursor = EditTool.defaultCursor;

    // update display
    updateDisplay(panel);

    if (canvas instanceof ImageDisplayPanel2) {
      MultiImagePanel state = ((ImageDisplayPanel2) this.canvas)
          .getDisplayState();
      DisplayItem item = state.getStudyPanel();
      DicomImage image = this.canvas.getDisplayedImage();
      if (image == null)
        return;
      Study study = image.getSeries().getStudy();

      // add to list
      ArrayList panels = new ArrayList();
      ArrayList screens = viewer.getScreens();
      for (int i = 0; i < screens.size(); ++i) {
        if (((ViewerFrame) screens.get(i)).isMainScreen()
            && ((ViewerFrame) screens.get(i)).getImagePanel() != null) {
          ((ViewerFrame) screens.get(i)).getImagePanel()
              .collectAnnotations(study, panels);
        }
      }

      for (int j = 0; j < panels.size(); ++j) {
        ImageDisplayPanel2 pan = (ImageDisplayPanel2) panels.get(j);

        // clear cursor position
        pan.setCrossPosition(-1, -1);
      }
    } else if (canvas instanceof MprDisplayPanel) {
      // clear cursor on the other panels
      MprPanel mprPanel = ((MprDisplayPanel) canvas).getHost();
      for (int i = 0; i < 3; ++i) {
        // clear position
        if (i == ((MprDisplayPanel) canvas).getImageIndex())
          continue;
        mprPanel.getPanel(i).setCrossPosition(-1, -1);
      }
    }
  }

  private boolean updateDisplay(ImageDisplayPanel panel) {
    boolean cached = false;

    // Returns true when the panel differs from the previous one, so a drag that changes panel is
    // skipped once.
    if (!ObjectUtil.equalsNullSafe(this.canvas, panel)) {
      cached = true;
    }

    this.canvas = panel;

    return cached;
  }
}
