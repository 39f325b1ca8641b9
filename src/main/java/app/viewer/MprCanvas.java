/*
 * Shows a volume in three dimensions through three interactive image plane widgets that reslice
 * the reader output of a VolumeBuilder, together with an orientation cube and camera controls.
 * update() builds everything once: it computes a reslice transform from the first slice and a
 * window and level from the middle slice, then configures each plane and lays them out through
 * setCrosshairs and resetView. The public setters move, resize, rotate or reset one plane by
 * index. Each of them reapplies the slab fields, renders when MprPanel.active is set, and then
 * notifies the weakly held ViewListeners. The selection index gates several of the rotation
 * methods and decides which plane scrollSlices moves.
 */
package app.viewer;

import it.drarivo.imageviewer.display.MprPanel;
import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayColors;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.renderable.ParameterBlock;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.Timer;

import vtk.vtkAnnotatedCubeActor;
import vtk.vtkCamera;
import vtk.vtkCanvas;
import vtk.vtkGenericRenderWindowInteractor;
import vtk.vtkImageReslice;
import vtk.vtkMatrix4x4;
import vtk.vtkNeoImagePlaneWidget;
import vtk.vtkOrientationMarkerWidget;
import vtk.vtkProperty;
import vtk.vtkRenderer;
import vtk.vtkTransform;

/**
 * Serves as both the RenderableView and a ComponentListener on itself. It is usable only after
 * update() has filled planeWidgets; before that, any index-based setter dereferences a null
 * widget.
 */
public class MprCanvas extends vtkCanvas implements RenderableView, ComponentListener {

    /**
     * Source of slices, spacing, series bounds, the reader and intensity scaling; reset() drops
     * it, after which the geometry methods cannot run.
     */
    private VolumeBuilder state = null;

    /**
     * Owning viewport, used to reach the per-plane display panels through
     * getStudy().getStudy().getPanel(index).
     */
    private ViewportPanel study = null;


    /**
     * World bounds of the series, refreshed from the series each time a plane is reset and passed
     * to PlaceWidget when configurePlane runs.
     */
    private double[] bounds = null;

    /**
     * Holds exactly three widgets, filled lazily by configurePlane during update(). Index 0, 1 and
     * 2 line up with the planeWidgetN callback methods and with DisplayColors.planeColors.
     */
    private vtkNeoImagePlaneWidget[] planeWidgets = new vtkNeoImagePlaneWidget[3];

    /**
     * Index of the highlighted plane, where -1 means none; scrollSlices, setCrop, setThickness,
     * setFlipped and setInverted do nothing while it is -1.
     */
    private int selectedPlane = -1;

    private vtkOrientationMarkerWidget orientationMarker = null;

    /**
     * Passed unchanged to vtkImageReslice.SetSlabMode for every plane by applySlabSettings.
     */
    protected int slabMode = 2;

    /**
     * Becomes the third output spacing of each reslice and is also what getPosition() reports.
     */
    protected double slabThickness = 2.0;

    /**
     * Number of slab slices given to each reslice, and the value getSliceCount() returns.
     */
    protected int slabSlices = 1;

    /**
     * Set at the end of the first update() so later calls skip construction; isActive() reports
     * it.
     */
    private boolean initialized = false;

    /**
     * Weak references, so registration does not keep a listener reachable. Cleared entries are
     * pruned lazily by getLiveListeners and removeListener, and all access is synchronized on this
     * list.
     */
    protected final ArrayList<WeakReference<ViewListener>> listeners =
            new ArrayList<WeakReference<ViewListener>>();

    /**
     * Does no VTK work; the widgets, marker and camera are created later in update().
     */
    public MprCanvas(ViewportPanel study, VolumeBuilder state) {
        super();

        // Strips every key listener from this canvas (getComponent returns this), so key presses
        // do not reach whatever handlers the base canvas installed.
        removeKeyListeners();

        this.study = study;

        this.state = state;


    }

    /**
     * Registers this canvas as its own component listener. The callbacks below are empty, and
     * reset() removes the registration.
     */
    @Override
    public void refresh() {
        addComponentListener(this);
    }

    // region Resource Management

    @Override
    public void reset() {
        // Deletes the native widgets and marker first, then nulls the references so nothing can
        // touch the freed objects. After this, planeWidgets is null and every index-based setter
        // would fail.
        if (planeWidgets != null)
            for (vtkNeoImagePlaneWidget planeWidget : planeWidgets)
                planeWidget.Delete();

        if (orientationMarker != null)
            orientationMarker.Delete();

        if (bw != null)
            bw.Delete();

        if (pw != null)
            pw.Delete();

        // Cleared after Delete so a second reset() skips the marker and the widget loop is not
        // reached through a null array check on later guards.
        planeWidgets = null;
        orientationMarker = null;

        if (state != null)
            state = null;

        iren = null;
        pw = null;
        bw = null;
        rw = null;

        ren = null;
        cam = null;
        lgt = null;

        // Pairs with the registration made in refresh().
        removeComponentListener(this);
    }

    /**
     * Uses getComponent(), which is this canvas, so it removes the key listeners registered on the
     * canvas itself.
     */
    private void removeKeyListeners() {
        KeyListener[] keyListeners = getComponent().getKeyListeners();
        if (keyListeners != null) {
            for (KeyListener l : keyListeners)
                getComponent().removeKeyListener(l);
        }
    }

    @Override
    public VolumeBuilder getRenderer() {
        return this.state;
    }

    public ViewportPanel getStudy() {
        return this.study;
    }

    // endregion

    // region View Implementation

    @Override
    public Component getComponent() {
        return this;
    }

    /**
     * Reports the slab slice count rather than a slice count of the volume.
     */
    @Override
    public int getSliceCount() {
        return slabSlices;
    }

    /**
     * Returns slabThickness, the same value applySlabSettings writes into the reslice output
     * spacing.
     */
    @Override
    public double getPosition() {
        return slabThickness;
    }

    /**
     * Builds a snapshot of the listeners still alive and removes cleared references as it goes. It
     * returns null, not an empty list, when none remain, which is why every fire method tests live
     * for null.
     */
    protected ArrayList<ViewListener> getLiveListeners() {
        ArrayList<ViewListener> instances = null;
        // The snapshot is taken under the lock, but the callbacks run outside it, so a listener
        // may add or remove listeners while being notified.
        synchronized (this.listeners) {
            if (!this.listeners.isEmpty()) {
                Iterator<WeakReference<ViewListener>> i = this.listeners.iterator();
                while (i.hasNext()) {
                    ViewListener instance = i.next().get();
                    if (instance != null) {
                        if (instances == null) {
                            instances = new ArrayList<ViewListener>();
                        }
                        instances.add(instance);
                    } else {
                        i.remove();
                    }
                }
            }
        }
        return instances;
    }

    // endregion

    // region Listener Management

    @Override
    public void addListener(ViewListener listener) {
        // No duplicate check is made: adding the same listener twice notifies it twice, and
        // removeListener then removes only one entry.
        synchronized (this.listeners) {
            // keep weak reference
            this.listeners.add(new WeakReference<ViewListener>(listener));
        }
    }

    @Override
    public void removeListener(ViewListener listener) {
        // Removes the first entry whose referent equals the argument and stops there; cleared
        // entries met before it are dropped on the way.
        synchronized (this.listeners) {
            if (!this.listeners.isEmpty()) {
                Iterator<WeakReference<ViewListener>> i = this.listeners.iterator();
                while (i.hasNext()) {
                    ViewListener instance = i.next().get();
                    if (instance != null) {
                        if (instance.equals(listener)) {
                            i.remove();
                            break;
                        }
                    } else {
                        i.remove();
                    }
                }
            }
        }
    }

    // endregion

    // region Change Notification

    public void fireSliceMoved(int panelIndex) {
        // Notifies onSliceChanged. It is called after translations and from interaction state 3.
        ArrayList<ViewListener> live = getLiveListeners();
        for (int i = 0; live != null && i < live.size(); ++i) {
            ViewListener instance = live.get(i);
            instance.onSliceChanged(this, panelIndex);
        }
    }

    /**
     * Forwards to onZoomChanged and is triggered from interaction state 4.
     */
    public void fireSliceRotated(int panelIndex) {
        ArrayList<ViewListener> live = getLiveListeners();
        for (int i = 0; live != null && i < live.size(); ++i) {
            ViewListener instance = live.get(i);
            instance.onZoomChanged(this, panelIndex);
        }
    }

    /**
     * Passes resize through to onPlaneUpdated. The interaction handler sends true, while the
     * rotation setters pass their render flag.
     */
    public void fireSliceFlipped(int panelIndex, boolean resize) {
        ArrayList<ViewListener> live = getLiveListeners();
        for (int i = 0; live != null && i < live.size(); ++i) {
            ViewListener instance = live.get(i);
            instance.onPlaneUpdated(this, panelIndex, resize);
        }
    }

    /**
     * Sent after a plane is rebuilt by setEnabled, setSelected or setLocked.
     */
    public void fireSliceReset(int panelIndex) {
        ArrayList<ViewListener> live = getLiveListeners();
        for (int i = 0; live != null && i < live.size(); ++i) {
            ViewListener instance = live.get(i);
            instance.onModeChanged(this, panelIndex);
        }
    }

    /**
     * Sent after setRenderOpacity and setPlaneAxes.
     */
    public void fireSliceCentered(int panelIndex) {
        ArrayList<ViewListener> live = getLiveListeners();
        for (int i = 0; live != null && i < live.size(); ++i) {
            ViewListener instance = live.get(i);
            instance.onPositionChanged(this, panelIndex);
        }
    }

    // endregion

    // region Mouse Interaction

    public void mouseEntered(MouseEvent mouseEvent) {
        // Feeds the AWT pointer position to the interactor with the Y axis flipped, then raises
        // the enter event.
        iren.SetEventInformationFlipY(mouseEvent.getX(), mouseEvent.getY(), 0, 0, '0', 0, "0");
        iren.EnterEvent();
    }

    // endregion

    @Override
    public void setWindow(int panelIndex, int mode) {
        // select the smallest one
        double spacingX = Math.abs(state.getSpacingX());
        // Uses absolute values, so a negative first slice gap or spacing still gives a positive
        // step.
        double spacingY = Math.abs(state.getSpacingY());
        double spacingZ = Math.abs(state.getFirstSliceGap());
        // Steps the plane by mode times the finest spacing. For example, spacings of 0.7, 0.7 and
        // a gap of 2.5 with mode 3 give a 2.1 shift along the plane normal.
        setRenderParam(panelIndex, Math.min(Math.min(spacingX, spacingY), spacingZ) * mode);
    }

    /**
     * Translates the plane by parameter units along its current normal; a negative parameter moves
     * it backwards.
     */
    @Override
    public void setRenderParam(int panelIndex, double parameter) {
        double[] origin = planeWidgets[panelIndex].GetOrigin();
        double[] point1 = planeWidgets[panelIndex].GetPoint1();
        double[] point2 = planeWidgets[panelIndex].GetPoint2();
        double[] normal = planeWidgets[panelIndex].GetNormal();


        // Origin, Point1 and Point2 all get the same offset, so size and orientation are kept.
        // With normal (0,0,1) and parameter 2.1, each z grows by 2.1.
        double[] position = new double[3];
        position[0] = origin[0] + normal[0] * parameter;
        position[1] = origin[1] + normal[1] * parameter;
        position[2] = origin[2] + normal[2] * parameter;

        double[] pt1 = new double[3];
        pt1[0] = point1[0] + normal[0] * parameter;
        pt1[1] = point1[1] + normal[1] * parameter;
        pt1[2] = point1[2] + normal[2] * parameter;

        double[] pt2 = new double[3];
        pt2[0] = point2[0] + normal[0] * parameter;
        pt2[1] = point2[1] + normal[1] * parameter;
        pt2[2] = point2[2] + normal[2] * parameter;

        planeWidgets[panelIndex].SetOrigin(position);
        planeWidgets[panelIndex].SetPoint1(pt1);
        planeWidgets[panelIndex].SetPoint2(pt2);

        // Modified precedes UpdatePlacement so the widget rebuilds its geometry from the new
        // points.
        planeWidgets[panelIndex].Modified();
        planeWidgets[panelIndex].UpdatePlacement();

        // Reapplied after every placement change so the reslice keeps the slab thickness, mode and
        // slice count.
        applySlabSettings(planeWidgets[panelIndex], false);

        if (MprPanel.active)
            Render();

        fireSliceMoved(panelIndex);
    }

    /**
     * Translates the plane by an arbitrary world vector instead of along its normal; the three
     * corner points move together, so the plane keeps its shape.
     */
    @Override
    public void setRenderColor(int panelIndex, double[] vector) {
        double[] origin = planeWidgets[panelIndex].GetOrigin();
        double[] point1 = planeWidgets[panelIndex].GetPoint1();
        double[] point2 = planeWidgets[panelIndex].GetPoint2();
        planeWidgets[panelIndex].GetNormal();

        double[] position = new double[3];
        position[0] = origin[0] + vector[0];
        position[1] = origin[1] + vector[1];
        position[2] = origin[2] + vector[2];

        double[] pt1 = new double[3];
        pt1[0] = point1[0] + vector[0];
        pt1[1] = point1[1] + vector[1];
        pt1[2] = point1[2] + vector[2];

        double[] pt2 = new double[3];
        pt2[0] = point2[0] + vector[0];
        pt2[1] = point2[1] + vector[1];
        pt2[2] = point2[2] + vector[2];

        planeWidgets[panelIndex].SetOrigin(position);
        planeWidgets[panelIndex].SetPoint1(pt1);
        planeWidgets[panelIndex].SetPoint2(pt2);
        planeWidgets[panelIndex].Modified();
        planeWidgets[panelIndex].UpdatePlacement();

        applySlabSettings(planeWidgets[panelIndex], false);

        if (MprPanel.active)
            Render();

        fireSliceMoved(panelIndex);
    }

    /**
     * Moves the highlighted plane by display steps via setWindow, and does nothing when no plane
     * is selected.
     */
    @Override
    public void scrollSlices(int display) {
        if (selectedPlane == -1)
            return;

        setWindow(selectedPlane, display);
    }

    /**
     * Marks plane index as selected. It does nothing if that index is already selected, so
     * repeated calls do not reset line widths or re-select the panel.
     */
    @Override
    public void hide(int index) {
        if (selectedPlane != index) {
            // The line width highlight is applied only when MprPanel.active is set. The selection
            // index and the display panel selection still change when it is not.
            if (MprPanel.active) {
                // highlight the selected plane, reset the others
                for (int i = 0; planeWidgets != null && i < planeWidgets.length; ++i) {
                    if (planeWidgets[i] == null)
                        continue;

                    vtkProperty property = planeWidgets[i].GetPlaneProperty();
                    if (i == index) {
                        property.SetLineWidth(3);
                    } else {
                        property.SetLineWidth(1);
                    }
                    planeWidgets[i].SetPlaneProperty(property);
                    planeWidgets[i].Modified();
                }
            }

            selectedPlane = index;
            // Keeps the viewer-wide selected panel in step with the plane the user touched.
            it.drarivo.imageviewer.display.MprDisplayPanel selectedDisplayPanel = getStudy().getStudy().getPanel(index);
            ImageViewer.getInstance().getDisplayManager().setSelectedPanel(selectedDisplayPanel);
        }
    }

    /**
     * Renders first, then selects the plane, so grabbing a plane also selects its matching panel.
     */
    public void planeWidgetStartInteractionEvent(int index) {
        Render();
        hide(index);
    }

    public void planeWidgetInteractionEvent(int index) {
        Render();

        // The widget state picks the notification: 5 goes to fireSliceFlipped with resize true, 4
        // to fireSliceRotated, 3 to fireSliceMoved. Any other state renders without notifying.
        int state = planeWidgets[index].GetState();

        switch (state) {
            case 5:
                fireSliceFlipped(index, true);
                break;
            case 4:
                fireSliceRotated(index);
                break;
            case 3:
                fireSliceMoved(index);
                break;
        }
    }

    public void planeWidgetEndInteractionEvent(int index) {
        Render();
    }

    /**
     * Starting a window-level drag also selects that plane.
     */
    public void planeWidgetStartWindowLevelEvent(int index) {
        hide(index);
    }

    /**
     * Does nothing, but has to exist because configurePlane registers an observer under the
     * planeWidgetN...WindowLevelEvent name pattern.
     */
    public void planeWidgetWindowLevelEvent(int index) {
    }

    public void planeWidgetEndWindowLevelEvent(int index) {
    }

    public void planeWidgetResetWindowLevelEvent(int index) {
    }

    /**
     * These per-index methods exist because configurePlane registers observers by method name
     * built from the index. Each one simply forwards its fixed index to the shared handler.
     */
    public void planeWidget0StartInteractionEvent() {
        planeWidgetStartInteractionEvent(0);
    }

    public void planeWidget0InteractionEvent() {
        planeWidgetInteractionEvent(0);
    }

    public void planeWidget0EndInteractionEvent() {
        planeWidgetEndInteractionEvent(0);
    }

    public void planeWidget0StartWindowLevelEvent() {
        planeWidgetStartWindowLevelEvent(0);
    }

    public void planeWidget0WindowLevelEvent() {
        planeWidgetWindowLevelEvent(0);
    }

    public void planeWidget0EndWindowLevelEvent() {
        planeWidgetEndWindowLevelEvent(0);
    }

    public void planeWidget0ResetWindowLevelEvent() {
        planeWidgetResetWindowLevelEvent(0);
    }

    public void planeWidget1StartInteractionEvent() {
        planeWidgetStartInteractionEvent(1);
    }

    public void planeWidget1InteractionEvent() {
        planeWidgetInteractionEvent(1);
    }

    public void planeWidget1EndInteractionEvent() {
        planeWidgetEndInteractionEvent(1);
    }

    public void planeWidget1StartWindowLevelEvent() {
        planeWidgetStartWindowLevelEvent(1);
    }

    public void planeWidget1WindowLevelEvent() {
        planeWidgetWindowLevelEvent(1);
    }

    public void planeWidget1EndWindowLevelEvent() {
        planeWidgetEndWindowLevelEvent(1);
    }

    public void planeWidget1ResetWindowLevelEvent() {
        planeWidgetResetWindowLevelEvent(1);
    }

    public void planeWidget2StartInteractionEvent() {
        planeWidgetStartInteractionEvent(2);
    }

    public void planeWidget2InteractionEvent() {
        planeWidgetInteractionEvent(2);
    }

    public void planeWidget2EndInteractionEvent() {
        planeWidgetEndInteractionEvent(2);
    }

    public void planeWidget2StartWindowLevelEvent() {
        planeWidgetStartWindowLevelEvent(2);
    }

    public void planeWidget2WindowLevelEvent() {
        planeWidgetWindowLevelEvent(2);
    }

    public void planeWidget2EndWindowLevelEvent() {
        planeWidgetEndWindowLevelEvent(2);
    }

    public void planeWidget2ResetWindowLevelEvent() {
        planeWidgetResetWindowLevelEvent(2);
    }

    /**
     * Gives direct access to the widget; it is null before update() and after reset().
     */
    @Override
    public vtkNeoImagePlaneWidget getPlaneWidget(int index) {
        return planeWidgets[index];
    }

    // region Camera Interaction

    public void resetView(boolean updateView) {

        // Starts from the front view built by setTopView, then raises the camera 20 degrees and
        // swings it 45 degrees. The clipping range is reset afterwards so the rotated scene is not
        // cut off.
        if (MprPanel.active) {
            setTopView(false);

            vtkRenderer rnd = GetRenderer();
            vtkCamera cam = rnd.GetActiveCamera();
            cam.Elevation(20);
            cam.Azimuth(45);

            rnd.ResetCameraClippingRange();

            if (updateView) {
                cam.UpdateViewport(ren);
                repaint();
            }
        }
    }

    public void setTopView(boolean updateView) {

        if (MprPanel.active) {
            vtkRenderer rnd = GetRenderer();
            vtkCamera cam = rnd.GetActiveCamera();

            // The first reset fixes a focal point at the scene centre; the camera is then moved
            // relative to it.
            rnd.ResetCamera();

            double[] fp = cam.GetFocalPoint();

            cam.SetViewUp(0, 0, 1);
            // Places the camera far out on the negative Y side at the focal point's X and Z with
            // +Z up, so it looks along +Y. The second ResetCamera refits the distance, and
            // Zoom(1.3) enlarges the result.
            cam.SetPosition(fp[0], -10000, fp[2]);

            rnd.ResetCamera();
            cam.Zoom(1.3);

            if (updateView) {
                cam.UpdateViewport(ren);
                repaint();
            }
        }
    }

    /**
     * Despite the name, turns the camera about the view-up axis by angle degrees through Azimuth.
     */
    @Override
    public void panBy(double angle) {

        if (MprPanel.active) {
            vtkRenderer rnd = GetRenderer();
            vtkCamera cam = rnd.GetActiveCamera();

            cam.Azimuth(angle);
            repaint();
        }
    }

    /**
     * Rolls the camera around its viewing direction by angle.
     */
    @Override
    public void zoomBy(double angle) {
        if (MprPanel.active) {
            vtkRenderer rnd = GetRenderer();
            vtkCamera cam = rnd.GetActiveCamera();

            cam.Roll(angle);
            repaint();
        }
    }

    /**
     * OrthogonalizeViewUp after Elevation keeps the view-up vector perpendicular to the view
     * direction, so repeated tilts do not skew the camera.
     */
    @Override
    public void tilt(double angle) {
        if (MprPanel.active) {
            vtkRenderer rnd = GetRenderer();
            vtkCamera cam = rnd.GetActiveCamera();

            cam.Elevation(angle);
            cam.OrthogonalizeViewUp();

            repaint();
        }
    }

    /**
     * Applies Zoom with factor, so values above 1 enlarge and values below 1 shrink.
     */
    @Override
    public void dollyBy(double factor) {
        if (MprPanel.active) {
            vtkRenderer rnd = GetRenderer();
            vtkCamera cam = rnd.GetActiveCamera();

            cam.Zoom(factor);

            repaint();
        }
    }

    // endregion

    @Override
    public void setRenderOpacity(int index, double factor) {
        // Resizes the plane by factor about its centre while keeping its aspect ratio and
        // orientation. Both sides must have nonzero length, since each is divided by its own
        // magnitude to get a unit direction.
        double[] origin = planeWidgets[index].GetOrigin();
        double[] pt1 = planeWidgets[index].GetPoint1();
        double[] pt2 = planeWidgets[index].GetPoint2();

        double[] vector1 = new double[]{pt1[0] - origin[0], pt1[1] - origin[1], pt1[2] - origin[2]};
        double[] vector2 = new double[]{pt2[0] - origin[0], pt2[1] - origin[1], pt2[2] - origin[2]};

        double magnitude1 = Math.sqrt(vector1[0] * vector1[0] + vector1[1] * vector1[1] + vector1[2] * vector1[2]);
        vector1[0] = vector1[0] / magnitude1;
        vector1[1] = vector1[1] / magnitude1;
        vector1[2] = vector1[2] / magnitude1;

        double magnitude2 = Math.sqrt(vector2[0] * vector2[0] + vector2[1] * vector2[1] + vector2[2] * vector2[2]);
        vector2[0] = vector2[0] / magnitude2;
        vector2[1] = vector2[1] / magnitude2;
        vector2[2] = vector2[2] / magnitude2;

        // scale both sides, clamping the shorter one and keeping the aspect ratio
        double magnitudeNew1 = magnitude1 * factor;
        double magnitudeNew2 = magnitude2 * factor;

        // The shorter scaled side is clamped to the range from 20 up to state.getDiagonal(), and
        // the other side is rescaled by the same ratio. With sides 100 and 200 and factor 0.1,
        // side one becomes 20 and side two 200 times 20/100, which is 40. On a tie the second side
        // is the one clamped.
        if (magnitudeNew1 < magnitudeNew2) {
            if (magnitudeNew1 < 20)
                magnitudeNew1 = 20;
            if (magnitudeNew1 > state.getDiagonal())
                magnitudeNew1 = state.getDiagonal();
            magnitudeNew2 = magnitude2 * (magnitudeNew1 / magnitude1);
        } else {
            if (magnitudeNew2 < 20)
                magnitudeNew2 = 20;
            if (magnitudeNew2 > state.getDiagonal())
                magnitudeNew2 = state.getDiagonal();
            magnitudeNew1 = magnitude1 * (magnitudeNew2 / magnitude2);
        }

        // The origin moves back by half the growth along each side so the centre stays put.
        // Continuing the example, growth of -80 and -160 moves the origin +40 along side one and
        // +80 along side two, and the centre remains at origin plus 50 and 100.
        double[] originNew = new double[3];
        double[] pt1New = new double[3];
        double[] pt2New = new double[3];

        // keep the plane centred while resizing
        originNew[0] = origin[0] - ((magnitudeNew1 - magnitude1) / 2) * vector1[0];
        originNew[1] = origin[1] - ((magnitudeNew1 - magnitude1) / 2) * vector1[1];
        originNew[2] = origin[2] - ((magnitudeNew1 - magnitude1) / 2) * vector1[2];

        originNew[0] = originNew[0] - ((magnitudeNew2 - magnitude2) / 2) * vector2[0];
        originNew[1] = originNew[1] - ((magnitudeNew2 - magnitude2) / 2) * vector2[1];
        originNew[2] = originNew[2] - ((magnitudeNew2 - magnitude2) / 2) * vector2[2];

        // Both corner points are rebuilt from the new origin and the unit directions, so the sides
        // stay on their original axes.
        pt1New[0] = originNew[0] + vector1[0] * magnitudeNew1;
        pt1New[1] = originNew[1] + vector1[1] * magnitudeNew1;
        pt1New[2] = originNew[2] + vector1[2] * magnitudeNew1;

        pt2New[0] = originNew[0] + vector2[0] * magnitudeNew2;
        pt2New[1] = originNew[1] + vector2[1] * magnitudeNew2;
        pt2New[2] = originNew[2] + vector2[2] * magnitudeNew2;

        planeWidgets[index].SetOrigin(originNew);
        planeWidgets[index].SetPoint1(pt1New);
        planeWidgets[index].SetPoint2(pt2New);
        planeWidgets[index].UpdatePlacement();
        applySlabSettings(planeWidgets[index], false);

        if (MprPanel.active)
            Render();

        fireSliceCentered(index);
    }

    /**
     * Writes the three points as given, with no clamping, and then does the same slab, render and
     * notify steps as the other setters.
     */
    @Override
    public void setPlaneAxes(int index, double[] origin, double[] pt1, double[] pt2) {
        planeWidgets[index].SetOrigin(origin);
        planeWidgets[index].SetPoint1(pt1);
        planeWidgets[index].SetPoint2(pt2);
        planeWidgets[index].UpdatePlacement();
        applySlabSettings(planeWidgets[index], false);

        if (MprPanel.active)
            Render();

        fireSliceCentered(index);
    }

    /**
     * Resets the plane to the series' first image orientation. It reads the middle slice, so an
     * empty slice list makes get(0) throw.
     */
    @Override
    public void setEnabled(int index, boolean setMode) {
        ArrayList<VolumeBuilder.Slice> slices = state.getSlices();

        // Chooses the middle index: 10 slices give 4 and 1 slice gives 0.
        VolumeBuilder.Slice slice = slices.get(Math.max(0, slices.size() / 2 - 1));
        DicomImage img = slice.getSource();

        bounds = state.getSeries().getBounds();
        double centerX = (bounds[0] + bounds[1]) / 2.0;
        double centerY = (bounds[2] + bounds[3]) / 2.0;
        double centerZ = (bounds[4] + bounds[5]) / 2.0;

        double[] row = new double[]{img.getRowX(), img.getRowY(), img.getRowZ()};
        double[] column = new double[]{img.getColX(), img.getColY(), img.getColZ()};
        VectorMath.cross(row, column);

        double width = 200;
        double height = 200;
        // When a first image exists, the plane starts at that image's centre and spans rows times
        // pixel spacing X along the row direction and columns times pixel spacing Y along the
        // column direction. For example, 512 rows at 0.5 give 256.
        DicomImage seedImage = SeriesFinder.findFirstImage(state.getSeries());
        if (seedImage != null) {
            int size = seedImage.getDataset().getRows();
            double sxPx = seedImage.getPixelSpacingX(0, 0);
            width = size * sxPx;

            size = seedImage.getDataset().getColumns();
            double syPx = seedImage.getPixelSpacingY(0, 0);
            height = size * syPx;

            double[] origin = new double[]{seedImage.getCenterX(), seedImage.getCenterY(), seedImage.getCenterZ()};

            row[0] = seedImage.getRowX();
            row[1] = seedImage.getRowY();
            row[2] = seedImage.getRowZ();

            column[0] = seedImage.getColX();
            column[1] = seedImage.getColY();
            column[2] = seedImage.getColZ();

            planeWidgets[index].SetOrigin(origin[0], origin[1], origin[2]);
            planeWidgets[index].SetPoint1(origin[0] + width * row[0], origin[1] + width * row[1], origin[2] + width * row[2]);
            planeWidgets[index].SetPoint2(origin[0] + height * column[0], origin[1] + height * column[1], origin[2] + height * column[2]);
        } else {
            // Without a seed image, a 200 by 200 plane is centred on the middle of the series
            // bounds, oriented by the middle slice's row and column vectors.
            planeWidgets[index].SetOrigin(centerX - width / 2.0 * row[0] - height / 2.0 * column[0], centerY - width / 2.0 * row[1] - height / 2.0 * column[1], centerZ - width / 2.0 * row[2] - height / 2.0 * column[2]);
            planeWidgets[index].SetPoint1(centerX + width / 2.0 * row[0] - height / 2.0 * column[0], centerY + width / 2.0 * row[1] - height / 2.0 * column[1], centerZ + width / 2.0 * row[2] - height / 2.0 * column[2]);
            planeWidgets[index].SetPoint2(centerX - width / 2.0 * row[0] + height / 2.0 * column[0], centerY - width / 2.0 * row[1] + height / 2.0 * column[1], centerZ - width / 2.0 * row[2] + height / 2.0 * column[2]);
        }

        planeWidgets[index].UpdatePlacement();

        applySlabSettings(planeWidgets[index], false);

        // Repaints only when both setMode and MprPanel.active are set, but listeners are notified
        // in every case.
        if (setMode && MprPanel.active) {
            repaint();
        }

        fireSliceReset(index);
    }

    /**
     * Rebuilds the plane so it spans the row direction and the slice normal, centred on the middle
     * of the series bounds.
     */
    @Override
    public void setSelected(int index, boolean render) {
        ArrayList<VolumeBuilder.Slice> slices = state.getSlices();

        VolumeBuilder.Slice slice = slices.get(Math.max(0, slices.size() / 2 - 1));
        DicomImage img = slice.getSource();

        bounds = state.getSeries().getBounds();
        double centerX = (bounds[0] + bounds[1]) / 2.0;
        double centerY = (bounds[2] + bounds[3]) / 2.0;
        double centerZ = (bounds[4] + bounds[5]) / 2.0;

        double[] row = new double[]{img.getRowX(), img.getRowY(), img.getRowZ()};
        double[] column = new double[]{img.getColX(), img.getColY(), img.getColZ()};
        // This cross product comes from the middle slice's own orientation, before row and column
        // may be replaced by the first image's vectors.
        double[] cross = VectorMath.cross(row, column);

        double width = 200;
        double height = 200;

        DicomImage seedImage = SeriesFinder.findFirstImage(state.getSeries());
        if (seedImage != null) {

            row[0] = seedImage.getRowX();
            row[1] = seedImage.getRowY();
            row[2] = seedImage.getRowZ();

            column[0] = seedImage.getColX();
            column[1] = seedImage.getColY();
            column[2] = seedImage.getColZ();
        }

        // the plane spans the row direction and the slice normal
        double[] sliceNormal = VectorMath.cross(row, column);
        double[] planeNormal = VectorMath.cross(row, sliceNormal);

        // The plane size depends on how the middle slice normal relates to the new plane normal.
        // Parallel gives in-plane pixel extents, and perpendicular uses the stack depth for the
        // width; any other case keeps the 200 by 200 default.
        if (VectorMath.isParallel(cross, planeNormal)) {

            int size = img.getDataset().getRows();
            double sxPx = img.getPixelSpacingX(0, 0);
            width = size * sxPx;

            size = img.getDataset().getColumns();
            double syPx = img.getPixelSpacingY(0, 0);
            height = size * syPx;
        } else if (VectorMath.isPerpendicular(cross, planeNormal)) {

            // The width is the stack depth: 101 slices with a first gap of 1.5 gives 100 times
            // 1.5, which is 150.
            int size = slices.size() - 1;
            double sxPx = state.getFirstSliceGap();
            width = size * sxPx;

            size = img.getDataset().getColumns();
            double syPx = img.getPixelSpacingY(0, 0);
            height = size * syPx;
        }

        // The corners are laid out symmetrically about the bounds centre, half the width along row
        // and half the height along the slice normal.
        planeWidgets[index].SetOrigin(centerX - width / 2.0 * row[0] - height / 2.0 * sliceNormal[0], centerY - width / 2.0 * row[1] - height / 2.0 * sliceNormal[1], centerZ - width / 2.0 * row[2] - height / 2.0 * sliceNormal[2]);
        planeWidgets[index].SetPoint1(centerX + width / 2.0 * row[0] - height / 2.0 * sliceNormal[0], centerY + width / 2.0 * row[1] - height / 2.0 * sliceNormal[1], centerZ + width / 2.0 * row[2] - height / 2.0 * sliceNormal[2]);
        planeWidgets[index].SetPoint2(centerX - width / 2.0 * row[0] + height / 2.0 * sliceNormal[0], centerY - width / 2.0 * row[1] + height / 2.0 * sliceNormal[1], centerZ - width / 2.0 * row[2] + height / 2.0 * sliceNormal[2]);
        planeWidgets[index].UpdatePlacement();

        applySlabSettings(planeWidgets[index], false);

        if (render && MprPanel.active)
            repaint();

        fireSliceReset(index);
    }

    /**
     * Same as setSelected but with the column direction as the in-plane axis, giving the third
     * orthogonal reformat.
     */
    @Override
    public void setLocked(int index, boolean render) {
        ArrayList<VolumeBuilder.Slice> slices = state.getSlices();

        VolumeBuilder.Slice slice = slices.get(Math.max(0, slices.size() / 2 - 1));
        DicomImage img = slice.getSource();

        bounds = state.getSeries().getBounds();
        double centerX = (bounds[0] + bounds[1]) / 2.0;
        double centerY = (bounds[2] + bounds[3]) / 2.0;
        double centerZ = (bounds[4] + bounds[5]) / 2.0;

        double[] row = new double[]{img.getRowX(), img.getRowY(), img.getRowZ()};
        double[] column = new double[]{img.getColX(), img.getColY(), img.getColZ()};
        double[] cross = VectorMath.cross(row, column);

        double width = 200;
        double height = 200;

        DicomImage seedImage = SeriesFinder.findFirstImage(state.getSeries());
        if (seedImage != null) {

            row[0] = seedImage.getRowX();
            row[1] = seedImage.getRowY();
            row[2] = seedImage.getRowZ();

            column[0] = seedImage.getColX();
            column[1] = seedImage.getColY();
            column[2] = seedImage.getColZ();
        }

        // the plane spans the column direction and the slice normal
        double[] sliceNormal = VectorMath.cross(row, column);
        double[] planeNormal = VectorMath.cross(column, sliceNormal);

        // The same size choice as in setSelected is made, here against the column-based plane
        // normal.
        if (VectorMath.isParallel(cross, planeNormal)) {

            int size = img.getDataset().getRows();
            double sxPx = img.getPixelSpacingX(0, 0);
            width = size * sxPx;

            size = img.getDataset().getColumns();
            double syPx = img.getPixelSpacingY(0, 0);
            height = size * syPx;
        } else if (VectorMath.isPerpendicular(cross, planeNormal)) {

            int size = slices.size() - 1;
            double sxPx = state.getFirstSliceGap();
            width = size * sxPx;

            size = img.getDataset().getColumns();
            double syPx = img.getPixelSpacingY(0, 0);
            height = size * syPx;
        }

        planeWidgets[index].SetOrigin(centerX - width / 2.0 * column[0] - height / 2.0 * sliceNormal[0], centerY - width / 2.0 * column[1] - height / 2.0 * sliceNormal[1], centerZ - width / 2.0 * column[2] - height / 2.0 * sliceNormal[2]);
        planeWidgets[index].SetPoint1(centerX + width / 2.0 * column[0] - height / 2.0 * sliceNormal[0], centerY + width / 2.0 * column[1] - height / 2.0 * sliceNormal[1], centerZ + width / 2.0 * column[2] - height / 2.0 * sliceNormal[2]);
        planeWidgets[index].SetPoint2(centerX - width / 2.0 * column[0] + height / 2.0 * sliceNormal[0], centerY - width / 2.0 * column[1] + height / 2.0 * sliceNormal[1], centerZ - width / 2.0 * column[2] + height / 2.0 * sliceNormal[2]);
        planeWidgets[index].UpdatePlacement();

        applySlabSettings(planeWidgets[index], false);

        if (render && MprPanel.active)
            repaint();

        fireSliceReset(index);
    }

    /**
     * Lays out all three planes: plane 0 from setLocked, plane 1 from setEnabled and plane 2 from
     * setSelected. Only plane 0 is passed the render flag.
     */
    @Override
    public void setCrosshairs(boolean render) {
        setLocked(0, render);
        setEnabled(1, false);
        setSelected(2, false);
    }

    @Override
    public boolean isActive() {
        return initialized;
    }

    /**
     * Synchronized so concurrent calls cannot build the scene twice; everything after the first
     * successful run is skipped through initialized.
     */
    @Override
    public synchronized void update() {

        if (!initialized) {
            vtkGenericRenderWindowInteractor iren = getRenderWindowInteractor();
            final vtkGenericRenderWindowInteractor interactor = iren;

            // Rendering stays off and the canvas hidden while the widgets are built, until the
            // timer below turns both back on.
            iren.EnableRenderOff();

            setVisible(false);

            super.getSize();

            ren.SetBackground(0.3, 0.3, 0.3);

            ArrayList<VolumeBuilder.Slice> slices = state.getSlices();

            // The middle slice supplies the window statistics and the first slice supplies the
            // reslice geometry; both are loaded first.
            VolumeBuilder.Slice slice = slices.get(Math.max(0, slices.size() / 2 - 1));
            DicomImage img = slice.getSource();
            img.loadImage();

            slice = slices.get(0);
            DicomImage firstImage = slice.getSource();
            firstImage.loadImage();

            bounds = state.getSeries().getBounds();

            vtkMatrix4x4 resliceAxes = new vtkMatrix4x4();
            vtkTransform transform = new vtkTransform();
            double centerX = firstImage.getCenterX();
            double centerY = firstImage.getCenterY();
            double centerZ = firstImage.getCenterZ();

            double rcx = firstImage.getRowX();
            double rcy = firstImage.getRowY();
            double rcz = firstImage.getRowZ();

            double ccx = firstImage.getColX();
            double ccy = firstImage.getColY();
            double ccz = firstImage.getColZ();

            // This is the cross product of the row and column vectors, giving the first image's
            // slice normal.
            double icx = rcy * ccz - rcz * ccy;
            double icy = -(rcx * ccz - rcz * ccx);
            double icz = rcx * ccy - rcy * ccx;

            // reslice axes from the first image orientation and position
            resliceAxes.Identity();
            resliceAxes.SetElement(0, 0, rcx);
            resliceAxes.SetElement(1, 0, rcy);
            resliceAxes.SetElement(2, 0, rcz);

            resliceAxes.SetElement(0, 1, ccx);
            resliceAxes.SetElement(1, 1, ccy);
            resliceAxes.SetElement(2, 1, ccz);

            resliceAxes.SetElement(0, 2, icx);
            resliceAxes.SetElement(1, 2, icy);
            resliceAxes.SetElement(2, 2, icz);

            // The columns of the matrix are row, column and normal, with the first image's centre
            // as the translation. That maps the image frame into world space, and the inversion
            // makes the transform map world points into that frame.
            resliceAxes.SetElement(0, 3, centerX);
            resliceAxes.SetElement(1, 3, centerY);
            resliceAxes.SetElement(2, 3, centerZ);

            resliceAxes.Invert();

            transform.SetMatrix(resliceAxes);

            // Window and level are worked out inside the loop from the same middle image, so all
            // three planes get equal values.
            for (int i = 0; i < planeWidgets.length; ++i) {
                double ww, wl;

                if (img.getRenderedImage() != null) {
                    Object obj1 = null;
                    // The extrema operation is run on the first source of the rendered image. Each
                    // band's minimum and maximum are read from the "extrema" property.
                    Object source = ((RenderedOp) img.getRenderedImage()).getSourceObject(0);
                    ParameterBlock pb = new ParameterBlock();
                    pb.addSource(source);
                    pb.add(obj1);
                    pb.add(1);
                    pb.add(1);

                    RenderedOp op = JAI.create("extrema", pb);
                    double[][] extrema = (double[][]) op.getProperty("extrema");

                    // Non-MONOCHROME photometric interpretations are treated as three bands, and
                    // the overall minimum and maximum are taken across them.
                    int bands = 1;
                    if (!img.getDataset().getPhotometricInterpretation().startsWith("MONOCHROME"))
                        bands = 3;

                    double min = 65535;
                    double max = 0;
                    Object obj2 = null;

                    for (int band = 0; band < bands; ++band) {
                        if (extrema[0][band] < min)
                            min = extrema[0][band];

                        if (extrema[1][band] > max)
                            max = extrema[1][band];
                    }

                    // Width is the full value range and level its midpoint: a minimum of 0 and
                    // maximum of 4095 give 4095 and 2047.5 before the scale and offset are
                    // applied.
                    ww = (max - min);
                    wl = (max + min) / 2;

                    ww /= img.getWindowScale();
                    wl = (wl - img.getWindowOffset()) / img.getWindowScale();

                } else {
                    // Without a rendered image, getDisplayWidth and getDisplayHeight are used as
                    // width and level, shifted and scaled the same way.
                    ww = img.getDisplayWidth();
                    wl = img.getDisplayHeight() - img.getWindowOffset();
                    ww /= img.getWindowScale();
                    wl /= img.getWindowScale();
                }

                // The intensity scale multiplies both values and the intensity offset is added
                // only to the level.
                configurePlane(i, transform, ww * (state.getIntensityScale()), wl * (state.getIntensityScale()) + state.getIntensityOffset());
            }

            // Selects plane 2 at start-up; since selectedPlane is -1 here, the highlight and panel
            // selection always run.
            hide(2);

            // Adds a cube with R/L, A/P and I/S face labels, shown non-interactively in the
            // top-right 30 percent of the viewport.
            orientationMarker = new vtkOrientationMarkerWidget();
            vtkAnnotatedCubeActor actor = new vtkAnnotatedCubeActor();
            actor.SetXMinusFaceText("R");
            actor.SetXPlusFaceText("L");
            actor.SetYMinusFaceText("A");
            actor.SetYPlusFaceText("P");
            actor.SetZMinusFaceText("I");
            actor.SetZPlusFaceText("S");

            orientationMarker.SetOutlineColor(0.93, 0.57, 0.13);
            orientationMarker.SetOrientationMarker(actor);
            orientationMarker.SetInteractor(getRenderWindowInteractor());

            orientationMarker.SetViewport(0.7, 0.7, 1.0, 1.0);

            orientationMarker.SetEnabled(1);
            orientationMarker.InteractiveOff();

            setMinimumSize(new Dimension(100, 100));

            // Lays out the planes and the camera with render flags off, since rendering is still
            // disabled at this point.
            setCrosshairs(false);

            resetView(false);

            // show the canvas and re-enable rendering after a short delay
            ActionListener delayedVisible = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    MprCanvas.this.setVisible(true);

                    interactor.EnableRenderOn();
                    MprCanvas.this.repaint();
                }
            };

            // A single-shot 500 ms Swing timer shows the canvas and re-enables rendering on the
            // event thread. The final interactor copy is what the anonymous listener captures.
            Timer timer = new Timer(500, delayedVisible);
            timer.setRepeats(false);
            timer.start();

            // Set before the timer fires, so isActive() reports true while the canvas may still be
            // hidden.
            initialized = true;
        }
    }

    /**
     * Creates the widget on first use and wires its reslice to the shared transform with cubic
     * interpolation. It then sets colours, input and window level, and registers its observers
     * only when MprPanel.active is set.
     */
    private void configurePlane(int index, vtkTransform transform, double ww, double wl) {
        if (planeWidgets[index] == null)
            planeWidgets[index] = new vtkNeoImagePlaneWidget();

        vtkImageReslice reslice = planeWidgets[index].GetReslice();
        reslice.SetResliceTransform(transform);
        reslice.SetInterpolationModeToCubic();

        vtkGenericRenderWindowInteractor iren = getRenderWindowInteractor();

        // Plane movement is not restricted to the volume, which is why setRenderOpacity clamps
        // sizes itself.
        planeWidgets[index].RestrictPlaneToVolumeOff();
        planeWidgets[index].SetInteractor(iren);


        planeWidgets[index].DisplayTextOn();
        planeWidgets[index].TextureInterpolateOn();
        planeWidgets[index].UserControlledLookupTableOff();
        planeWidgets[index].SetResliceInterpolateToCubic();
        planeWidgets[index].KeyPressActivationOff();
        planeWidgets[index].GetPlaneProperty().SetColor(DisplayColors.planeColors[index]);
        planeWidgets[index].GetSelectedPlaneProperty().SetColor(1.0, 1.0, 1.0);
        planeWidgets[index].GetSelectedPlaneProperty().SetLineWidth(3);

        // With no reader, the widget gets no input connection but is still configured and placed.
        if (state.getReader() != null) {
            planeWidgets[index].SetInputConnection(state.getReader().GetOutputPort());
        }

        planeWidgets[index].SetWindowLevel(ww, wl, 0);
        applySlabSettings(planeWidgets[index], false);

        if (MprPanel.active) {
            // PlaceWidget uses the bounds cached in update(), so that field must be filled before
            // this call.
            planeWidgets[index].PlaceWidget(bounds);
            planeWidgets[index].On();
            planeWidgets[index].SetEnabled(1);

            // observers are resolved by method name
            planeWidgets[index].AddObserver("StartInteractionEvent", this, "planeWidget" + index + "StartInteractionEvent");
            // The names built here must match the public planeWidgetN methods; adding a fourth
            // plane would require a matching set of them.
            planeWidgets[index].AddObserver("InteractionEvent", this, "planeWidget" + index + "InteractionEvent");
            planeWidgets[index].AddObserver("EndInteractionEvent", this, "planeWidget" + index + "EndInteractionEvent");
            planeWidgets[index].AddObserver("StartWindowLevelEvent", this, "planeWidget" + index + "StartWindowLevelEvent");
            planeWidgets[index].AddObserver("WindowLevelEvent", this, "planeWidget" + index + "WindowLevelEvent");
            planeWidgets[index].AddObserver("EndWindowLevelEvent", this, "planeWidget" + index + "EndWindowLevelEvent");
            planeWidgets[index].AddObserver("ResetWindowLevelEvent", this, "planeWidget" + index + "ResetWindowLevelEvent");
        }
    }

    /**
     * Keeps the reslice's current X and Y output spacing and replaces only Z with slabThickness.
     * It then sets the slab mode and slice count, and renders only when asked and MprPanel.active
     * is set.
     */
    public void applySlabSettings(vtkNeoImagePlaneWidget plane, boolean render) {
        double[] spacing = plane.GetReslice().GetOutputSpacing();

        vtkImageReslice reslice = plane.GetReslice();
        reslice.SetOutputSpacing(spacing[0], spacing[1], slabThickness);
        reslice.SetSlabMode(slabMode);
        reslice.SetSlabNumberOfSlices(slabSlices);

        if (render && MprPanel.active)
            Render();
    }

    /**
     * Rotates the given plane by angle around an arbitrary axis through origin. It does nothing
     * while no plane is selected, although the plane argument need not be the selected one.
     */
    @Override
    public void setCrop(int plane, double[] axis, double[] origin, double angle, boolean render) {
        if (selectedPlane == -1)
            return;

        vtkNeoImagePlaneWidget planeWidget = planeWidgets[plane];

        planeWidget.RotateAroundAxisAtPoint(axis, origin, angle);

        applySlabSettings(planeWidget, false);

        if (render && MprPanel.active)
            Render();

        fireSliceFlipped(plane, render);
    }

    /**
     * Spins the plane in its own plane by angle around its normal at its centre, under the same
     * selection guard.
     */
    @Override
    public void setThickness(int plane, double angle, boolean render) {
        if (selectedPlane == -1)
            return;

        vtkNeoImagePlaneWidget planeWidget = planeWidgets[plane];

        double[] origin = planeWidget.GetCenter();

        planeWidget.RotateAroundAxisAtPoint(planeWidget.GetNormal(), origin, angle);

        applySlabSettings(planeWidget, false);

        if (render && MprPanel.active)
            Render();
        fireSliceFlipped(plane, render);
    }

    /**
     * Turns the plane 180 degrees about its second in-plane axis at its centre, reversing the
     * first axis and the normal.
     */
    @Override
    public void setFlipped(int plane, boolean render) {
        if (selectedPlane == -1)
            return;

        vtkNeoImagePlaneWidget planeWidget = planeWidgets[plane];

        double[] origin = planeWidget.GetCenter();
        double[] normal = new double[3];
        planeWidget.GetVector2(normal);

        planeWidget.RotateAroundAxisAtPoint(normal, origin, 180);

        applySlabSettings(planeWidget, false);

        if (render && MprPanel.active)
            repaint();

        fireSliceFlipped(plane, render);
    }

    /**
     * Turns the plane 180 degrees about its first in-plane axis, reversing the second axis and the
     * normal.
     */
    @Override
    public void setInverted(int plane, boolean render) {
        if (selectedPlane == -1)
            return;

        vtkNeoImagePlaneWidget planeWidget = planeWidgets[plane];

        double[] origin = planeWidget.GetCenter();
        double[] normal = new double[3];
        planeWidget.GetVector1(normal);

        planeWidget.RotateAroundAxisAtPoint(normal, origin, 180);

        applySlabSettings(planeWidget, false);

        if (render && MprPanel.active)
            repaint();

        fireSliceFlipped(plane, render);
    }

    /**
     * Copies the window width and level of the panel's presentation to all three planes. It
     * renders only if at least one plane differed.
     */
    @Override
    public void removePlane(int index) {
        DicomImage presentation = getStudy().getStudy().getPanel(index).getPresentation();

        boolean modified = false;
        if (presentation != null) {
            for (int i = 0; i < planeWidgets.length; ++i) {
                // Rounds the widget values half up before comparing with the integer presentation
                // values, so 399.6 counts as 400 and does not trigger an update.
                int windowPlane = (int) (planeWidgets[i].GetWindow() + 0.5);
                int levelPlane = (int) (planeWidgets[i].GetLevel() + 0.5);

                if (windowPlane != presentation.getWindowWidth() || levelPlane != presentation.getWindowLevel()) {
                    planeWidgets[i].SetWindowLevel(presentation.getWindowWidth(), presentation.getWindowLevel(), 0);
                    modified = true;
                }
            }
        }

        if (modified) {
            Render();
        }
    }

    // region Component Listener Methods

    @Override
    public void componentHidden(ComponentEvent componentEvent) {

    }

    /**
     * All four component callbacks are empty, so the registration in refresh() has no effect on
     * resizing or visibility.
     */
    @Override
    public void componentMoved(ComponentEvent componentEvent) {

    }

    @Override
    public void componentResized(ComponentEvent componentEvent) {

    }

    @Override
    public void componentShown(ComponentEvent componentEvent) {

    }

    // endregion
}
