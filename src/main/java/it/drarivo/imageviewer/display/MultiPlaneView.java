/*
 * Shows a volume as three reslicing plane widgets in a VTK render window, with a 3D camera and an
 * orientation marker, and keeps display listeners told of every change. initialize must run first:
 * it loads images, reads the volume bounds, builds one slice transform, computes window and level,
 * and configures all three planes. Five hundred milliseconds later a timer fits the planes and
 * sets the oblique camera. Plane edits follow one order: change the widget geometry, push the
 * shared slab settings through applyReslice, render only when the 3D view is enabled, then notify
 * the listeners, which are held by weak reference. dispose releases the native objects and the
 * volume, so no plane method may be called after it.
 */
package it.drarivo.imageviewer.display;

import app.viewer.ClientSettings;
import app.viewer.DicomImage;
import app.viewer.VolumeBuilder;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.renderable.ParameterBlock;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import javax.media.jai.JAI;
import javax.swing.Timer;

import vtk.vtkActor;
import vtk.vtkAnnotatedCubeActor;
import vtk.vtkCamera;
import vtk.vtkCubeSource;
import vtk.vtkImageReslice;
import vtk.vtkLight;
import vtk.vtkLightCollection;
import vtk.vtkMatrix4x4;
import vtk.vtkNeoImagePlaneWidget;
import vtk.vtkOrientationMarkerWidget;
import vtk.vtkPolyDataMapper;
import vtk.vtkPropAssembly;
import vtk.vtkProperty;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkRenderer;
import vtk.vtkTransform;
import vtk.vtkUnsignedCharArray;

/**
 * Plane index 0 is fitted sagittal, 1 coronal and 2 axial by fitAllPlanes. The same index picks
 * the owner panel, the plane colour and the observer method names, so all of these must agree.
 */
public class MultiPlaneView {
	
	// elements of the 3D representation
	private VolumeBuilder volume = null;
	/**
	 * Reached only through getOwner().getPanel(index), which supplies image bounds for fitting,
	 * the panel to select and the displayed image for window syncing.
	 */
	private ImageViewPanel grid = null;
	/**
	 * Supplies the renderer, the interactor and the Swing panel, and is passed as the source
	 * argument of every listener callback.
	 */
	private DisplayComponent canvas = null;
	
	// cube bounds (used by displays)
	private double[] bounds = null;
	
	// initialisation flag
	private boolean initialized = false;
	
	// interaction planes
	private vtkNeoImagePlaneWidget[] planeWidgets = new vtkNeoImagePlaneWidget[3];
	/**
	 * -1 means no plane is selected; scroll, rotate and flip return at once while it holds.
	 * initialize sets it to 2 through selectPlane.
	 */
	private int selectedPlane = -1;
	
	// slab parameters
	protected int slabMode = 2;
	/**
	 * The three slab values are shared by all planes and reach a reslice only when applyReslice
	 * runs for that widget. The setters below just notify listeners for indices 0, 1 and 2.
	 */
	protected double slabThickness = 2.0;
	/**
	 * Passed unchanged to SetSlabNumberOfSlices in applyReslice.
	 */
	protected int slabSlices = 1;

	// axes
	private vtkOrientationMarkerWidget orientationMarker = null;
	/**
	 * Kept as fields, with orientationMarker, so that dispose can Delete them.
	 */
	private vtkAnnotatedCubeActor cubeActor = null;
	
	/**
	 * Stores references only; no VTK object exists until initialize.
	 */
	public MultiPlaneView(ImageViewPanel grid, DisplayComponent canvas, VolumeBuilder volume) {
		this.grid = grid;
		this.canvas = canvas;
		this.volume = volume;
	}

	public void clearBackground() {
		canvas.getPanel().setBackground(Color.BLACK);
	}
	
	/**
	 * Deletes each native object that exists and then nulls the references, so a second call skips
	 * them. The volume is closed once and dropped.
	 */
	public void dispose() {
		// delete the widgets
		if (planeWidgets != null) {
			// Entries stay null until configurePlane creates them, so before initialize every
			// entry is skipped.
			for (vtkNeoImagePlaneWidget widget : planeWidgets)
				if (widget != null)
					widget.Delete();
		}
		
		// delete the orientation marker socket
		if (orientationMarker != null)
			orientationMarker.Delete();
		
		// delete the cube
		if (cubeActor != null)
			cubeActor.Delete();
		
		// nullify the widgets, the orientation marker socket and the cube
		planeWidgets = null;
		orientationMarker = null;
		cubeActor = null;
		
		// release the volume
		if (volume != null) {
			volume.close();
			volume = null;
		}
	}

	public VolumeBuilder getVolume() {
		return volume;
	}

	public ImageViewPanel getGrid() {
		return grid;
	}

	// SLAB METHODS 
	
	public int getSlabSlices() {
		return slabSlices;
	}

	public double getSlabThickness() {
		return slabThickness;
	}
	
	/**
	 * Acts only on a real change. Listeners get onFrameChanged for all three planes, but no
	 * reslice is updated here.
	 */
	public void setSlabMode(int mode) {
		if (slabMode != mode) {
			slabMode = mode;
			
			// notifica il cambiamento di slabMode
			notifySliceChanged(0);
			notifySliceChanged(1);
			notifySliceChanged(2);
		}
	}

	public void setSlabSlices(int slabSlices) {
		if (this.slabSlices != slabSlices) {
			this.slabSlices = slabSlices;
			
			// notifica il cambiamento di slabSlices
			notifySliceChanged(0);
			notifySliceChanged(1);
			notifySliceChanged(2);
		}
	}

	public void setSlabThickness(double slabThickness) {
		// Exact double comparison, so any differing value, however small, counts as a change and
		// triggers notification.
		if (this.slabThickness != slabThickness) {
			this.slabThickness = slabThickness;
			
			// notifica il cambiamento dello slab
			notifySliceChanged(0);
			notifySliceChanged(1);
			notifySliceChanged(2);
		}
	}

	// LISTENERS
	
	protected final ArrayList<WeakReference<DisplayComponentListener>> listeners = new ArrayList<WeakReference<DisplayComponentListener>>();
   
	/**
	 * Takes a snapshot under the lock and prunes references whose listener has been collected. It
	 * returns null rather than an empty list when nothing is alive, which is why every notify loop
	 * tests for null. Callbacks then run outside the lock, so a listener may add or remove
	 * listeners while being notified.
	 */
	protected ArrayList<DisplayComponentListener> getListeners() {
		ArrayList<DisplayComponentListener> copy = null; 
		synchronized(listeners) {
			if (!listeners.isEmpty()) {
				Iterator<WeakReference<DisplayComponentListener>> iter = listeners.iterator();
				while (iter.hasNext()) {
					DisplayComponentListener item = iter.next().get();
					if (item != null) {
						// The list is created only when the first live listener is found, which
						// keeps the null result for the empty case.
						if (copy == null)
							copy = new ArrayList<DisplayComponentListener>();
						copy.add(item);
					}
					else iter.remove();
				}
			}
		}
		return copy;
	}	     
   
	/**
	 * Only a weak reference is kept, so the caller must hold its own strong reference or the
	 * listener silently stops receiving events. Adding the same listener twice yields two
	 * notifications per event.
	 */
	public void addListener(DisplayComponentListener listener) {
		synchronized(listeners) {
			listeners.add(new WeakReference<DisplayComponentListener>(listener));
		}
	}

	/**
	 * Removes only the first entry equal to listener, pruning dead references met on the way. A
	 * listener added twice needs two calls.
	 */
	public void removeListener(DisplayComponentListener listener) {
		synchronized(listeners) {
			if (!listeners.isEmpty()) {
				Iterator<WeakReference<DisplayComponentListener>> iter = listeners.iterator();
				while (iter.hasNext()) {
					DisplayComponentListener item = iter.next().get();
					if (item != null) {
						if (item.equals(listener)) {
							iter.remove();
							break;
						}
					}
					else iter.remove();
				}
			}
		}
	}

	// notification methods
	
	public void notifySliceChanged(int index) { 
		// The local list shadows the field. Each notify method maps to one callback: SliceChanged
		// to onFrameChanged, PlaneMoved to onLayoutChanged, PlaneUpdated to
		// onFrameChangedAnimated, PlaneRotated to onSelectionChanged, and PlaneScaled to
		// onHoverChanged.
		ArrayList<DisplayComponentListener> listeners = getListeners();
		for (int c=0; (listeners != null) && (c<listeners.size()); c++)
			listeners.get(c).onFrameChanged(canvas, index);
	}

	public void notifyPlaneMoved(int index) { 
		ArrayList<DisplayComponentListener> listeners = getListeners();
		for (int c=0; (listeners != null) && (c<listeners.size()); c++)
			listeners.get(c).onLayoutChanged(canvas, index);
	}

	public void notifyPlaneUpdated(int index, boolean realign) { 
		ArrayList<DisplayComponentListener> listeners = getListeners();
		for (int c=0; (listeners != null) && (c<listeners.size()); c++)
			listeners.get(c).onFrameChangedAnimated(canvas, index, realign);
	}
	
	public void notifyPlaneRotated(int index) { 
		ArrayList<DisplayComponentListener> listeners = getListeners();
		for (int c=0; (listeners != null) && (c<listeners.size()); c++)
			listeners.get(c).onSelectionChanged(canvas, index);
	}
	
	public void notifyPlaneScaled(int index) { 
		ArrayList<DisplayComponentListener> listeners = getListeners();
		for (int c=0; (listeners != null) && (c<listeners.size()); c++)
			listeners.get(c).onHoverChanged(canvas, index);
	}

	// PLANE METHODS
	
	// move the slice of the given index by the given number of voxels
	public void moveSliceByVoxels(int index, int voxels) {
		// get the smallest voxel spacing
		double xOffset = Math.abs(volume.getSpacingX());
		double yOffset = Math.abs(volume.getSpacingY());
		double zOffset = Math.abs(volume.getSpacingZ());
		// One step is the smallest absolute spacing of the three axes; abs keeps a negative
		// spacing from reversing the direction. With spacings 0.7, 0.7 and 2.5 and voxels = -3,
		// the offset is -2.1 along the normal.
		double minOffset = Math.min(Math.min(xOffset, yOffset), zOffset);
		moveSliceBy(index, minOffset * voxels);
	}
	
	public void moveSliceBy(int index, double offset) {
		// All three defining points shift by the same multiple of the widget normal, so the plane
		// keeps its size and orientation and only slides along the normal.
		double[] originData = planeWidgets[index].GetOrigin();
		double[] point1Data = planeWidgets[index].GetPoint1();
		double[] point2Data = planeWidgets[index].GetPoint2();
		
		// translate along the plane normal
		double[] translationData = planeWidgets[index].GetNormal();

		// Example: origin (0,0,10), normal (0,0,1) and offset 2.1 give a new origin of (0,0,12.1);
		// point1 and point2 move the same way.
		double[] newOrigin = { originData[0] + translationData[0] * offset, originData[1] + translationData[1] * offset, originData[2] + translationData[2] * offset };
		double[] newPoint1 = { point1Data[0] + translationData[0] * offset, point1Data[1] + translationData[1] * offset, point1Data[2] + translationData[2] * offset };
		double[] newPoint2 = { point2Data[0] + translationData[0] * offset, point2Data[1] + translationData[1] * offset, point2Data[2] + translationData[2] * offset };
		
		planeWidgets[index].SetOrigin(newOrigin);
		planeWidgets[index].SetPoint1(newPoint1);
		planeWidgets[index].SetPoint2(newPoint2);

		// The new points are set and marked modified before UpdatePlacement and applyReslice, so
		// the reslice is rebuilt from the moved plane.
		planeWidgets[index].Modified();

		// update plane placement and apply reslice
		planeWidgets[index].UpdatePlacement();
		applyReslice(planeWidgets[index], false);
		
		// update the render
		if (ClientSettings.getInstance().isMpr3dViewEnabled())
			canvas.render();

		notifySliceChanged(index);
	}

	/**
	 * Unlike moveSliceBy, the shift is an arbitrary world vector, so the plane can also slide
	 * within itself. offsetData needs at least three elements.
	 */
	public void translatePlane(int index, double[] offsetData) {
		double[] originData = planeWidgets[index].GetOrigin();
		double[] point1Data = planeWidgets[index].GetPoint1();
		double[] point2Data = planeWidgets[index].GetPoint2();
		planeWidgets[index].GetNormal();

		double[] newOrigin = { originData[0] + offsetData[0], originData[1] + offsetData[1], originData[2] + offsetData[2] };
		double[] newPoint1 = { point1Data[0] + offsetData[0], point1Data[1] + offsetData[1], point1Data[2] + offsetData[2] };
		double[] newPoint2 = { point2Data[0] + offsetData[0], point2Data[1] + offsetData[1], point2Data[2] + offsetData[2] };
		
		planeWidgets[index].SetOrigin(newOrigin);
		planeWidgets[index].SetPoint1(newPoint1);
		planeWidgets[index].SetPoint2(newPoint2);
		planeWidgets[index].Modified();

		// update plane placement and apply reslice
		planeWidgets[index].UpdatePlacement();
		applyReslice(planeWidgets[index], false);

		// update the render
		if (ClientSettings.getInstance().isMpr3dViewEnabled())
			canvas.render();

		notifySliceChanged(index);
	}

	// scroll del piano selezionato
	public void scrollSelectedSlice(int direction) {
		// Does nothing until a plane is selected. direction is used as a voxel count, so +1 or -1
		// moves one smallest spacing, and larger values move further.
		if (selectedPlane == -1)
			return;

		moveSliceByVoxels(selectedPlane, direction);
	}
	
	/**
	 * Does nothing if index is already selected, including no re-selection of the panel. The line
	 * widths change only in 3D mode, but selectedPlane and the display manager's selected panel
	 * are updated whenever the index changes.
	 */
	public void selectPlane(int index) {
		if (selectedPlane != index) {

			// make the plane highlighted
			if (ClientSettings.getInstance().isMpr3dViewEnabled()) {
				for (int c=0; (planeWidgets != null) && (c<planeWidgets.length); c++) {
					if (planeWidgets[c] != null) {
						vtkProperty properties = planeWidgets[c].GetPlaneProperty();
						if (c == index)
							properties.SetLineWidth(3.0f);
						else 
							properties.SetLineWidth(1.0f);
						planeWidgets[c].SetPlaneProperty(properties);
						planeWidgets[c].Modified();
					}
				}
			}

			// select the plane
			selectedPlane = index;
			
			// notify the selected panel
			MprDisplayPanel panel = getGrid().getOwner().getPanel(index);
			// Makes the matching MPR panel the application's selected panel, keeping the 2D panels
			// and the 3D selection in step.
			ImageViewer.getInstance().getDisplayManager().setSelectedPanel(panel);
		}
	}
	
	/**
	 * A drag on a plane both re-renders and makes that plane the selected one.
	 */
	public void planeWidgetStartInteractionEvent(int index) {   
		canvas.render();
		selectPlane(index);
	}

	/**
	 * Renders on every interaction step; only widget states 3, 4 and 5 notify listeners, and any
	 * other state just renders.
	 */
	public void planeWidgetInteractionEvent(int index) {
		canvas.render();
		
		switch(planeWidgets[index].GetState()) {
        case 3 : // Change Slice
		 	notifySliceChanged(index);  
        	break;
        case 4 : // Move Plane
		 	notifyPlaneMoved(index);
        	break;
        case 5 : // Update Plane
		 	notifyPlaneUpdated(index, true);
        	break;
        default:
        	break;
		}
	}

	public void planeWidgetEndInteractionEvent(int index) {   
		canvas.render();
	}

	/**
	 * Starting a window or level drag only selects the plane; the three window-level handlers
	 * below have empty bodies.
	 */
	public void planeWidgetStartWindowLevelEvent(int index) {
		selectPlane(index);
	}

	public void planeWidgetWindowLevelEvent(int index) {
		 
	}

	public void planeWidgetEndWindowLevelEvent(int index) {
		 
	}

	public void planeWidgetResetWindowLevelEvent(int index) {
		 
	}
	
	/**
	 * These fixed-index methods exist because configurePlane binds observers by building the
	 * method name as "planeWidget" + index + event name. Renaming any of them breaks that binding
	 * without a compile error.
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
	 * Returns the live widget, which is null before initialize.
	 */
	public vtkNeoImagePlaneWidget getPlaneWidget(int index) {
		return planeWidgets[index];
	}
	
	public void syncLightsToCamera() {
		vtkRenderer renderer = canvas.getViewRenderer();
		
		vtkCamera camera = renderer.GetActiveCamera();
		
		vtkLightCollection lightCollection = renderer.GetLights();
		lightCollection.InitTraversal();
		vtkLight light = null;
		// InitTraversal resets the collection cursor so that GetNextItem walks every light from
		// the start; the loop ends when it returns null.
		while ((light = lightCollection.GetNextItem()) != null) {
			light.LightTypeIsCameraLight();
			light.LightTypeIsHeadlight();
			int sceneLight = light.LightTypeIsSceneLight();
			light.GetInformation();
			// only scene lights are moved onto the camera
			if (sceneLight != 0) {
				double[] position = camera.GetPosition();
				double[] focalPoint = camera.GetFocalPoint();
				light.SetPosition(position);
				light.SetFocalPoint(focalPoint);
			}
		}
	}
	
	/**
	 * Starts from the coronal view without rendering, so the whole change produces at most one
	 * render, then tilts the camera by elevation 20 and azimuth 45.
	 */
	public void setObliqueView(boolean render) {
		if (ClientSettings.getInstance().isMpr3dViewEnabled()) {
			
			// start from the coronal view
			setCoronalView(false);
			
			vtkRenderer renderer = canvas.getViewRenderer();
			vtkCamera camera = renderer.GetActiveCamera();
			
			// set the general view
			camera.Elevation(20);
			camera.Azimuth(45);
			camera.OrthogonalizeViewUp(); // nota: necessario in tutti i metodi di visualizzazione
			
			// allinear le luci alla telecamera
			syncLightsToCamera(); // nota: necessario in tutti i metodi di visualizzazione
			
			renderer.ResetCameraClippingRange(); // nota: necessario in tutti i metodi di visualizzazione
			renderer.UpdateLightsGeometryToFollowCamera();
			
			// update the view
			if (render) {
				// When render is false the caller must render; the initialize timer does this
				// after its own steps.
				camera.UpdateViewport(renderer);
				canvas.render();
			}
		}
	}
	
	/**
	 * ResetCamera fits the camera to the visible props; the focal point it leaves is reused. The
	 * camera is then placed at an absolute y of -cameraScale, keeping the focal x and z, with +z
	 * as view-up, so it looks along +y.
	 */
	public void setCoronalView(boolean render) {
		if (ClientSettings.getInstance().isMpr3dViewEnabled()) {
			vtkRenderer renderer = canvas.getViewRenderer();
			vtkCamera camera = renderer.GetActiveCamera();
	    	
			// set the general view
			renderer.ResetCamera();
			double[] focalPointData = camera.GetFocalPoint();
			
			double cameraScale = 1500;
			
			camera.SetViewUp(0, 0, 1);
			camera.SetPosition(focalPointData[0], -cameraScale, focalPointData[2]);
			camera.OrthogonalizeViewUp(); // nota: necessario in tutti i metodi di visualizzazione
			
			// allinear le luci alla telecamera
			syncLightsToCamera(); // nota: necessario in tutti i metodi di visualizzazione

			renderer.ResetCameraClippingRange(); // nota: necessario in tutti i metodi di visualizzazione
			renderer.UpdateLightsGeometryToFollowCamera();

			// update the view
			if (render) {
				camera.UpdateViewport(renderer);
				canvas.render();
			}
		}
	}
	
	/**
	 * Like the other camera methods below, this does nothing unless the 3D view is enabled, and it
	 * always renders.
	 */
	public void rotateAzimuth(double angle) {
		if (ClientSettings.getInstance().isMpr3dViewEnabled()) {
			vtkRenderer renderer = canvas.getViewRenderer();
			
			vtkCamera camera = renderer.GetActiveCamera();
			camera.Azimuth(angle);
			camera.OrthogonalizeViewUp(); // nota: necessario in tutti i metodi di visualizzazione
			
			// allinear le luci alla telecamera
			syncLightsToCamera(); // nota: necessario in tutti i metodi di visualizzazione
			
			renderer.ResetCameraClippingRange(); // nota: necessario in tutti i metodi di visualizzazione
			renderer.UpdateLightsGeometryToFollowCamera();
			canvas.render();
		}
	}
	
	/**
	 * Roll turns the camera about its own view direction.
	 */
	public void rollCamera(double angle) {
		if (ClientSettings.getInstance().isMpr3dViewEnabled()) {
			vtkRenderer renderer = canvas.getViewRenderer();
			
			vtkCamera camera = renderer.GetActiveCamera();
			camera.Roll(angle);
			camera.OrthogonalizeViewUp(); // nota: necessario in tutti i metodi di visualizzazione
			
			// allinear le luci alla telecamera
			syncLightsToCamera(); // nota: necessario in tutti i metodi di visualizzazione
			
			renderer.ResetCameraClippingRange(); // nota: necessario in tutti i metodi di visualizzazione
			renderer.UpdateLightsGeometryToFollowCamera();
			canvas.render();
		}
	}
	
	/**
	 * Elevation rotates about the focal point around the camera's horizontal axis.
	 */
	public void elevateCamera(double angle) {
		if (ClientSettings.getInstance().isMpr3dViewEnabled()) {
			vtkRenderer renderer = canvas.getViewRenderer();
			vtkCamera camera = renderer.GetActiveCamera();
			camera.Elevation(angle);
			camera.OrthogonalizeViewUp(); // nota: necessario in tutti i metodi di visualizzazione
			
			// allinear le luci alla telecamera
			syncLightsToCamera(); // nota: necessario in tutti i metodi di visualizzazione

			renderer.ResetCameraClippingRange(); // nota: necessario in tutti i metodi di visualizzazione
			renderer.UpdateLightsGeometryToFollowCamera();
			canvas.render();
		}
	}
	
	/**
	 * On a perspective camera Zoom narrows the view angle, so a factor above 1 enlarges the scene.
	 */
	public void zoomCamera(double factor) {
		if (ClientSettings.getInstance().isMpr3dViewEnabled()) {
			vtkRenderer renderer = canvas.getViewRenderer();
			vtkCamera camera = renderer.GetActiveCamera();
			camera.Zoom(factor);
			camera.OrthogonalizeViewUp(); // nota: necessario in tutti i metodi di visualizzazione
			
			// allinear le luci alla telecamera
			syncLightsToCamera(); // nota: necessario in tutti i metodi di visualizzazione
			
			renderer.ResetCameraClippingRange(); // nota: necessario in tutti i metodi di visualizzazione
			renderer.UpdateLightsGeometryToFollowCamera();
			canvas.render();
		}
	}
	
	/**
	 * Scales both edges about the plane centre and keeps their proportion. The shorter new edge is
	 * clamped to the range 20 to the volume diagonal, and the other edge follows the same ratio.
	 * Example: edges 100 and 200 with factor 0.1 give 10 and 20; 10 is clamped to 20, so the other
	 * edge becomes 200 × 20/100 = 40.
	 */
	public void resizePlane(int planeIndex, double factor) {
		double[] originData = planeWidgets[planeIndex].GetOrigin();
		double[] point1Data = planeWidgets[planeIndex].GetPoint1();
		double[] point2Data = planeWidgets[planeIndex].GetPoint2();

		// Edge vectors run from the origin to each point and are then reduced to unit length;
		// their lengths are kept for the scaling below.
		double vector1Data[] = { point1Data[0] - originData[0], point1Data[1] - originData[1], point1Data[2] - originData[2] };
		double vector2Data[] = { point2Data[0] - originData[0], point2Data[1] - originData[1], point2Data[2] - originData[2] };

		double vector1Length = Math.sqrt(vector1Data[0] * vector1Data[0] + vector1Data[1] * vector1Data[1] + vector1Data[2] * vector1Data[2]);
		vector1Data[0] /= vector1Length;
		vector1Data[1] /= vector1Length;
		vector1Data[2] /= vector1Length;

		double vector2Length = Math.sqrt(vector2Data[0] * vector2Data[0] + vector2Data[1] * vector2Data[1] + vector2Data[2] * vector2Data[2]);
		vector2Data[0] /= vector2Length;
		vector2Data[1] /= vector2Length;
		vector2Data[2] /= vector2Length;
		
		// determina la nuova lunghezza dei vettori
		double newVector1Length = vector1Length * factor;
		double newVector2Length = vector2Length * factor;

		// mantiene la scala di propozione del piu' piccolo
		if (newVector1Length < newVector2Length) {
			// limita la minima scala a 20
			if (newVector1Length < 20) newVector1Length = 20;			
			// limita la massima scala alla diagonale del volume
			if (newVector1Length > volume.getDiagonal()) newVector1Length = volume.getDiagonal();			
			// Recomputing the longer edge from the clamped shorter edge keeps the original aspect
			// ratio.
			newVector2Length = vector2Length * ((double) newVector1Length / vector1Length);
		}
		else {
			// limita la minima scala a 20
			if (newVector2Length < 20) newVector2Length = 20;			
			// limita la massima scala alla diagonale del volume
			if (newVector2Length > volume.getDiagonal()) newVector2Length = volume.getDiagonal();			
			newVector1Length = vector1Length * ((double) newVector2Length / vector2Length);
		}
		
		double[] centerOriginData = new double[3];
		double[] centerPoint1Data = new double[3];
		double[] centerPoint2Data = new double[3];
		
		// The origin moves back by half the growth along each unit edge so the centre stays put.
		// In the example above it moves +40 along edge 1, since -(20-100)/2 = 40, and +80 along
		// edge 2.
		centerOriginData[0] = originData[0] - ((newVector1Length - vector1Length) / 2.0) * vector1Data[0];
		centerOriginData[1] = originData[1] - ((newVector1Length - vector1Length) / 2.0) * vector1Data[1];
		centerOriginData[2] = originData[2] - ((newVector1Length - vector1Length) / 2.0) * vector1Data[2];

		centerOriginData[0] = centerOriginData[0] - ((newVector2Length - vector2Length) / 2.0) * vector2Data[0];
		centerOriginData[1] = centerOriginData[1] - ((newVector2Length - vector2Length) / 2.0) * vector2Data[1];
		centerOriginData[2] = centerOriginData[2] - ((newVector2Length - vector2Length) / 2.0) * vector2Data[2];
		
		// Both points are rebuilt from the shifted origin and the new lengths.
		centerPoint1Data[0] = centerOriginData[0] + vector1Data[0] * newVector1Length;
		centerPoint1Data[1] = centerOriginData[1] + vector1Data[1] * newVector1Length;
		centerPoint1Data[2] = centerOriginData[2] + vector1Data[2] * newVector1Length;

		centerPoint2Data[0] = centerOriginData[0] + vector2Data[0] * newVector2Length;
		centerPoint2Data[1] = centerOriginData[1] + vector2Data[1] * newVector2Length;
		centerPoint2Data[2] = centerOriginData[2] + vector2Data[2] * newVector2Length;
		
		planeWidgets[planeIndex].SetOrigin(centerOriginData);
		planeWidgets[planeIndex].SetPoint1(centerPoint1Data);
		planeWidgets[planeIndex].SetPoint2(centerPoint2Data);

		// update plane placement and apply reslice
		planeWidgets[planeIndex].UpdatePlacement();
		applyReslice(planeWidgets[planeIndex], false);

		// update the render
		if (ClientSettings.getInstance().isMpr3dViewEnabled())
			canvas.render();

		notifyPlaneScaled(planeIndex);
	}
	
	/**
	 * Applies the caller's points as given, with no clamping or centring, then notifies as a
	 * scaling change.
	 */
	public void setPlaneGeometry(int planeIndex, double[] originData, double[] point1Data, double[] point2Data) {
		planeWidgets[planeIndex].SetOrigin(originData);
		planeWidgets[planeIndex].SetPoint1(point1Data);
		planeWidgets[planeIndex].SetPoint2(point2Data);

		// update plane placement and apply reslice
		planeWidgets[planeIndex].UpdatePlacement();
		applyReslice(planeWidgets[planeIndex], false);

		// update the render
		if (ClientSettings.getInstance().isMpr3dViewEnabled())
			canvas.render();

		notifyPlaneScaled(planeIndex);
	}
	
	// view fitting to the prism
	
	public void fitAxialPlane(int index, boolean render) {
		// Field bounds is ordered xmin, xmax, ymin, ymax, zmin, zmax. It must be read here, before
		// the local Rectangle named bounds shadows it below.
		double xMin = bounds[0];
		double xMax = bounds[1];
		double yMin = bounds[2];
		double yMax = bounds[3];
		double zMin = bounds[4];
		double zMax = bounds[5];
		
		double xCenterData = (xMin + xMax) / 2.0;
		double yCenterData = (yMin + yMax) / 2.0;
		double zCenterData = (zMin + zMax) / 2.0;
		
		// calcola il rapporto di aspetto del rettangolo
		Rectangle bounds = getGrid().getOwner().getPanel(index).getImageBounds();
		// Width over height of the panel's image area, which the plane must match so the image
		// fills the panel without distortion.
		double prismRatio = bounds.getWidth() / bounds.getHeight(); 
		
		double xLength = Math.abs(xMax - xMin);
		double yLength = Math.abs(yMax - yMin);
		
		// calcola le grandezze utilizzando il minimo rapportato sulle aree al fine di mantenere il rapporto
		double viewXLength = xLength;
		double viewYLength = yLength;
		
		// The axis that limits the fit keeps the volume length, and the other axis is widened.
		// Example: a 400×200 panel and a 300×300 slab give 1.33 against 0.67, so viewXLength = 300
		// × 2 = 600 and the origin x becomes xMin - 150, padding both sides.
		if ((bounds.getWidth() / xLength) < (bounds.getHeight() / yLength))
			viewYLength = xLength / prismRatio;
		else 
			viewXLength = yLength * prismRatio;

		// Origin at the low x and low y corner, point1 along +x, point2 along +y, all at the
		// volume's mid z, with the plane centred on the volume.
		double[] axialOriginData = {xMin + ((xLength - viewXLength) / 2.0), yMin + ((yLength - viewYLength) / 2.0), zCenterData};
		double[] axialPointX1Data = {xMax - ((xLength - viewXLength) / 2.0), yMin + ((yLength - viewYLength) / 2.0), zCenterData};
		double[] axialPointY1Data = {xMin + ((xLength - viewXLength) / 2.0), yMax - ((yLength - viewYLength) / 2.0), zCenterData};
		
		planeWidgets[index].SetOrigin(axialOriginData);
		planeWidgets[index].SetPoint1(axialPointX1Data);
		planeWidgets[index].SetPoint2(axialPointY1Data);
		
		// update plane placement and apply reslice
		planeWidgets[index].UpdatePlacement();
		applyReslice(planeWidgets[index], false);
		
		// update the render
		if (render && ClientSettings.getInstance().isMpr3dViewEnabled())
			canvas.render();
		
		notifyPlaneRotated(index);
	}

	/**
	 * Same fit as the axial case, using x and z, with the plane through the volume's mid y.
	 */
	public void fitCoronalPlane(int index, boolean render) {
		double xMin = bounds[0];
		double xMax = bounds[1];
		double yMin = bounds[2];
		double yMax = bounds[3];
		double zMin = bounds[4];
		double zMax = bounds[5];
		
		double xCenterData = (xMin + xMax) / 2.0;
		double yCenterData = (yMin + yMax) / 2.0;
		double zCenterData = (zMin + zMax) / 2.0;

		// calcola il rapporto di aspetto del rettangolo
		Rectangle bounds = getGrid().getOwner().getPanel(index).getImageBounds();
		double prismRatio = bounds.getWidth() / bounds.getHeight(); 
		
		double xLength = Math.abs(xMax - xMin);
		double zLength = Math.abs(zMax - zMin);
		
		// calcola le grandezze utilizzando il minimo rapportato sulle aree al fine di mantenere il rapporto
		double viewXLength = xLength;
		double viewYLength = zLength;
		
		if ((bounds.getWidth() / xLength) < (bounds.getHeight() / zLength))
			viewYLength = xLength / prismRatio;
		else 
			viewXLength = zLength * prismRatio;

		// Origin at the top (zMax), so point2 runs from it toward zMin.
		double[] coronalOriginData = { xMin + ((xLength - viewXLength) / 2.0), yCenterData, zMax - ((zLength - viewYLength) / 2.0) };
		double[] coronalPointX1Data = { xMax - ((xLength - viewXLength) / 2.0), yCenterData, zMax - ((zLength - viewYLength) / 2.0) };
		double[] coronalPointZ1Data = { xMin + ((xLength - viewXLength) / 2.0), yCenterData, zMin + ((zLength - viewYLength) / 2.0) };
		
		planeWidgets[index].SetOrigin(coronalOriginData);
		planeWidgets[index].SetPoint1(coronalPointX1Data);
		planeWidgets[index].SetPoint2(coronalPointZ1Data);
		
		// update plane placement and apply reslice
		planeWidgets[index].UpdatePlacement();
		applyReslice(planeWidgets[index], false);
		
		// update the render
		if (render && ClientSettings.getInstance().isMpr3dViewEnabled())
			canvas.render();
		
		notifyPlaneRotated(index);
	}
	
	/**
	 * Same fit, using y as the horizontal axis and z as the vertical one, with the plane through
	 * the volume's mid x.
	 */
	public void fitSagittalPlane(int index, boolean render) {
		double xMin = bounds[0];
		double xMax = bounds[1];
		double yMin = bounds[2];
		double yMax = bounds[3];
		double zMin = bounds[4];
		double zMax = bounds[5];
		
		double xCenterData = (xMin + xMax) / 2.0;
		double yCenterData = (yMin + yMax) / 2.0;
		double zCenterData = (zMin + zMax) / 2.0;

		// calcola il rapporto di aspetto del rettangolo
		Rectangle bounds = getGrid().getOwner().getPanel(index).getImageBounds();
		double prismRatio = bounds.getWidth() / bounds.getHeight(); 
		
		double yLength = Math.abs(yMax - yMin);
		double zLength = Math.abs(zMax - zMin);
		
		// calcola le grandezze utilizzando il minimo rapportato sulle aree al fine di mantenere il rapporto
		double viewXLength = yLength;
		double viewYLength = zLength;
		
		if ((bounds.getWidth() / yLength) < (bounds.getHeight() / zLength))
			viewYLength = yLength / prismRatio;
		else 
			viewXLength = zLength * prismRatio;

		double[] sagittalOriginData = { xCenterData, yMin + ((yLength - viewXLength) / 2.0), zMax - ((zLength - viewYLength) / 2.0)};
		double[] sagittalPointX1Data = { xCenterData, yMax - ((yLength - viewXLength) / 2.0), zMax - ((zLength - viewYLength) / 2.0)};
		double[] sagittalPointZ1Data = { xCenterData, yMin + ((yLength - viewXLength) / 2.0), zMin + ((zLength - viewYLength) / 2.0)};
		
		planeWidgets[index].SetOrigin(sagittalOriginData);
		planeWidgets[index].SetPoint1(sagittalPointX1Data);
		planeWidgets[index].SetPoint2(sagittalPointZ1Data);
		
		// update plane placement and apply reslice
		planeWidgets[index].UpdatePlacement();
		applyReslice(planeWidgets[index], false);
		
		// update the render
		if (render && ClientSettings.getInstance().isMpr3dViewEnabled())
			canvas.render();
		
		notifyPlaneRotated(index);
	}
	
	/**
	 * Only the last fit may render, so the three fits cost at most one render, though each still
	 * notifies listeners.
	 */
	public void fitAllPlanes(boolean render) {
		// fit planes without rendering
		fitSagittalPlane(0, false);
		fitCoronalPlane(1, false);
		fitAxialPlane(2, render);
	}

	// initialization status managing

	public boolean isInitialized() {
		return initialized;
	}	
	
	/**
	 * Synchronized and guarded by the flag, so it runs once. The flag is set before the delayed
	 * timer has fitted the planes.
	 */
	public synchronized void initialize() {
		if (!initialized) {
			
			// recupera la finestra
			vtkRenderer renderer = canvas.getViewRenderer();
	        canvas.getViewInteractor();
	        
			// rende invisibile il pannello
			canvas.getPanel().setVisible(false);
	
			// imposta il colore di sfondo
			renderer.SetBackground(0.3, 0.3, 0.3);
			
			// recupera l'immagine centrale della serie
			ArrayList<VolumeBuilder.Slice> list = volume.getSlices();
			// Middle slice index: size 10 gives 4 and size 1 gives 0. An empty slice list makes
			// get throw, so the volume must hold at least one slice.
			DicomImage s = list.get(Math.max(0, (list.size() / 2) - 1)).getSource(); 
			s.loadImage();
			// rendering builds the window lookup whose source gives the extremes below
			s.getRenderedImage();
			
			// recupera la prima immagine della serie
			DicomImage mpr = list.get(0).getSource();
			mpr.loadImage();
			
			// limiti del volume
			bounds = volume.getSeries().getBounds();
			
			vtkMatrix4x4 mAxialMatrix = new vtkMatrix4x4();
			vtkTransform m_vtkSliceTransform = new vtkTransform();
			
			// posizione e orientamento della prima slice
			double xCenterData = mpr.getCenterX();
			double yCenterData = mpr.getCenterY();
			double zCenterData = mpr.getCenterZ();
			double rowXData = mpr.getRowX();
			double rowYData = mpr.getRowY();
			double rowZData = mpr.getRowZ();
			double columnXData = mpr.getColX();
			double columnYData = mpr.getColY();
			double columnZData = mpr.getColZ();
			// Slice normal is the cross product of row and column. For row (1,0,0) and column
			// (0,1,0) it gives (0,0,1).
			double sliceXData = rowYData * columnZData - rowZData * columnYData;
			double sliceYData = -(rowXData * columnZData - rowZData * columnXData);
			double sliceZData = rowXData * columnYData - rowYData * columnXData;
			
			// calcola la matrice per inizializzare le viste
			mAxialMatrix.Identity();
			mAxialMatrix.SetElement(0, 0, rowXData);
			mAxialMatrix.SetElement(1, 0, rowYData);
			mAxialMatrix.SetElement(2, 0, rowZData);
			mAxialMatrix.SetElement(0, 1, columnXData);
			mAxialMatrix.SetElement(1, 1, columnYData);
			mAxialMatrix.SetElement(2, 1, columnZData);
			mAxialMatrix.SetElement(0, 2, sliceXData);
			mAxialMatrix.SetElement(1, 2, sliceYData);
			mAxialMatrix.SetElement(2, 2, sliceZData); 
			mAxialMatrix.SetElement(0, 3, xCenterData);
			mAxialMatrix.SetElement(1, 3, yCenterData);
			mAxialMatrix.SetElement(2, 3, zCenterData);
			mAxialMatrix.Invert();
			
			m_vtkSliceTransform.SetMatrix(mAxialMatrix);
			
	        // inizializza i piani sulle modalita' prefissate
	        for (int c=0; c<planeWidgets.length; c++) {
	        	// multFactor becomes the plane's window width and sumFactor its level once the
	        	// volume's intensity scale and offset are applied in the configurePlane call. Both
	        	// are computed from the same image on every pass, so all planes start with the
	        	// same values.
	        	double multFactor, sumFactor;
	        	
	        	// calcola finestra e livello dagli estremi dell'immagine
				if (s.getLutOp() != null) {
					// channels: 1 for monochrome images, 3 otherwise
					Object source = s.getLutOp().getSourceObject(0);
					
					// JAI extrema parameters: a null region of interest and sampling periods of 1
					// in x and y, so every pixel is examined. The result property holds per-band
					// minima in row 0 and maxima in row 1.
					ParameterBlock pbMaxMin = new ParameterBlock();
					pbMaxMin.addSource(source);
					pbMaxMin.add(null);
					pbMaxMin.add(1);
					pbMaxMin.add(1);
					double[][] extrema = (double[][]) JAI.create("extrema", pbMaxMin).getProperty("extrema");
					
					// Photometric interpretations not starting with MONOCHROME are read as three
					// bands, so the extrema must then have three columns.
					int channelCount = 1;
					if (!s.getDataset().getPhotometricInterpretation().startsWith("MONOCHROME"))
						channelCount = 3;
					
					// get the 16 bit threshold
					double minimumValue, maximumValue;

					// Starting at 65535 and 0 lets any in-range band value replace them. A maximum
					// below 0 leaves 0, and a minimum above 65535 leaves 65535.
					minimumValue = 65535;
					maximumValue = 0;
					for(int k=0; k<channelCount; k++) {
						if(extrema[0][k] < minimumValue)
							minimumValue = extrema[0][k];
						if(extrema[1][k] > maximumValue)
							maximumValue = extrema[1][k];
					}

					// Example: min 0 and max 4000 give length 4000 and middle 2000. With scale 1
					// and offset -1024 the code yields multFactor 4000 and sumFactor 3024.
					double thresholdLength = maximumValue - minimumValue;
					double thresholdMiddle = (maximumValue + minimumValue) / 2.0;
					
					// window is the data range, level its middle, both taken out of the window scale and offset
	    			multFactor = thresholdLength / s.getWindowScale();
	    			sumFactor = (thresholdMiddle - s.getWindowOffset()) / s.getWindowScale();
				}
				else {
					// use the image's own window and level
	    			multFactor = s.getWindowWidth() / s.getWindowScale();
	    			sumFactor = (s.getWindowLevel() - s.getWindowOffset()) / s.getWindowScale();
				}
				
	    		// finalizza il widget
	        	configurePlane(c, m_vtkSliceTransform, multFactor * volume.getIntensityScale(), (sumFactor * volume.getIntensityScale()) + volume.getIntensityOffset());
			}
			
			// Must follow configurePlane so the highlight reaches existing widgets. It also makes
			// panel 2 the selected panel.
			selectPlane(2);
	        
			// inizializza il widget
			initOrientationMarker();

			// set the minimum size
			canvas.getPanel().setMinimumSize(new Dimension(100, 100));
			
			// accende la visualizzazione del componente dopo un tempo di latenza
			Timer waitingTimer = new Timer(500, new ActionListener() {
				// The timer fires once on the Swing event thread after 500 milliseconds while the
				// panel is still hidden. Fitting and the oblique camera run without rendering, so
				// only the render below draws.
				@Override
				public void actionPerformed(ActionEvent e) {
					// fit the planes
					fitAllPlanes(false);
					setObliqueView(false);

					// make the panel visible
					canvas.getPanel().setVisible(true);
					
					// effettua il render finale
					canvas.render();
				}
			});
			waitingTimer.setRepeats(false);
			waitingTimer.start();
			
			// set the initialization flag
			initialized = true;
		}
	}
	
	/**
	 * Builds a labelled cube with a transparent body, paired with a coloured cube source in one
	 * prop assembly. It is shown in a fixed viewport and is not interactive, so the user cannot
	 * drag it.
	 */
	protected void initOrientationMarker() {
		orientationMarker = new vtkOrientationMarkerWidget();

		cubeActor = new vtkAnnotatedCubeActor();
		cubeActor.SetXMinusFaceText("R");
		cubeActor.SetXPlusFaceText("L");
		cubeActor.SetYMinusFaceText("A");
		cubeActor.SetYPlusFaceText("P");
		cubeActor.SetZMinusFaceText("I");
		cubeActor.SetZPlusFaceText("S");

		double[] darkColor = { 0.2, 0.2, 0.2 };
		double[] lightColor = { 0.9, 0.9, 0.9 };

		// The annotated cube body is fully transparent so only its face labels show; the coloured
		// cube source supplies the visible body.
		cubeActor.GetCubeProperty().SetOpacity(0.0);

		cubeActor.GetXPlusFaceProperty().SetColor(darkColor);
		cubeActor.GetXPlusFaceProperty().SetEdgeColor(darkColor);

		cubeActor.GetXMinusFaceProperty().SetColor(darkColor);
		cubeActor.GetXMinusFaceProperty().SetEdgeColor(darkColor);

		cubeActor.GetYPlusFaceProperty().SetColor(darkColor);
		cubeActor.GetYPlusFaceProperty().SetEdgeColor(darkColor);

		cubeActor.GetYMinusFaceProperty().SetColor(darkColor);
		cubeActor.GetYMinusFaceProperty().SetEdgeColor(darkColor);

		cubeActor.GetZPlusFaceProperty().SetColor(lightColor);
		cubeActor.GetZPlusFaceProperty().SetEdgeColor(lightColor);
		cubeActor.GetZPlusFaceProperty().SetEdgeVisibility(0);

		cubeActor.GetZMinusFaceProperty().SetColor(lightColor);
		cubeActor.GetZMinusFaceProperty().SetEdgeColor(lightColor);
		cubeActor.GetZMinusFaceProperty().SetEdgeVisibility(0);
		
        vtkCubeSource source = new vtkCubeSource();
        source.Update();

        // Values from 0 to 255 go into an unsigned char array. The cube source has six faces, so
        // six tuples are inserted, one per cell and two per colour.
        double[] whiteColor = {255, 255, 255};
        double[] blueColor = {145, 205, 225};
        double[] redColor = {200, 2, 2};

        vtkUnsignedCharArray cubeCellColors = new vtkUnsignedCharArray();
        cubeCellColors.SetNumberOfComponents(3);
        cubeCellColors.InsertNextTuple3(whiteColor[0], whiteColor[1], whiteColor[2]);
        cubeCellColors.InsertNextTuple3(whiteColor[0], whiteColor[1], whiteColor[2]);
        cubeCellColors.InsertNextTuple3(blueColor[0], blueColor[1], blueColor[2]);
        cubeCellColors.InsertNextTuple3(blueColor[0], blueColor[1], blueColor[2]);
        cubeCellColors.InsertNextTuple3(redColor[0], redColor[1], redColor[2]);
        cubeCellColors.InsertNextTuple3(redColor[0], redColor[1], redColor[2]);

        // Cell scalars make the mapper colour each face from its tuple.
        source.GetOutput().GetCellData().SetScalars(cubeCellColors);
        source.Update();

        vtkPolyDataMapper cubeMapper = new vtkPolyDataMapper();
        cubeMapper.SetInputData(source.GetOutput());
        cubeMapper.Update();

        vtkActor cubeActor3D = new vtkActor();
        cubeActor3D.SetMapper(cubeMapper);

		vtkPropAssembly axesAssembly = new vtkPropAssembly();
		axesAssembly.AddPart(cubeActor);
		axesAssembly.AddPart(cubeActor3D);

		orientationMarker.SetOutlineColor(darkColor[0], darkColor[1], darkColor[2]);
		orientationMarker.SetOrientationMarker(axesAssembly);
		orientationMarker.SetInteractor(canvas.getViewInteractor());
		// Normalized viewport (xmin, ymin, xmax, ymax): the left fifth of the window width, in the
		// band from 0.4 to 0.6 of the height.
		orientationMarker.SetViewport(0.0, 0.4, 0.2, 0.6);
		orientationMarker.SetEnabled(1);
		orientationMarker.InteractiveOff();
	}
	
	/**
	 * Creates the widget only if absent, so a repeated call reconfigures the same widget.
	 * Placement, enabling and observers are set only in 3D mode; otherwise the widget still
	 * reslices but takes no interaction.
	 */
	private void configurePlane(int index, vtkTransform transform, double windowWidth, double windowLevel) {
		if (planeWidgets[index] == null)
			planeWidgets[index] = new vtkNeoImagePlaneWidget();
			
		vtkImageReslice reslice = planeWidgets[index].GetReslice();

		reslice.SetResliceTransform(transform);
		reslice.SetInterpolationModeToCubic();

		// get the rendering interactor
        vtkRenderWindowInteractor iren = canvas.getViewInteractor();

        // configure the widget
		planeWidgets[index].RestrictPlaneToVolumeOff();
		planeWidgets[index].SetInteractor(iren);
		planeWidgets[index].DisplayTextOn();
		planeWidgets[index].TextureInterpolateOn();
		planeWidgets[index].UserControlledLookupTableOff();
		planeWidgets[index].SetResliceInterpolateToCubic();
		planeWidgets[index].KeyPressActivationOff();
			
		vtkProperty planeProperty = planeWidgets[index].GetPlaneProperty();
		// colorMatrix is indexed by plane index, so it needs an entry for each of the three
		// planes.
		planeProperty.SetColor(MprPanel.colorMatrix[index]);
		planeProperty.SetOpacity(1.0);
		planeProperty.SetAmbient(0.0);
		planeProperty.SetDiffuse(1.0);
		planeProperty.SetSpecular(0.0);
		planeWidgets[index].SetPlaneProperty(planeProperty);
		planeWidgets[index].Modified();

		// se e' selezionato devo modificare la linea per renderla ben distinta dal selected
		vtkProperty selectedProperty = planeWidgets[index].GetSelectedPlaneProperty();
		selectedProperty.SetColor(MprPanel.colorMatrix[index]);
		selectedProperty.SetAmbient(0.0);
		selectedProperty.SetDiffuse(1.0);
		selectedProperty.SetSpecular(0.0);
		// The selected plane's line is drawn three units wide, matching the width selectPlane
		// gives the highlighted plane.
		selectedProperty.SetLineWidth(3.0f);
		planeWidgets[index].SetSelectedPlaneProperty(selectedProperty);
		planeWidgets[index].Modified();

		// get the information referred to the source
		if (volume.getReader() != null)
			planeWidgets[index].SetInputConnection(volume.getReader().GetOutputPort());
		
		planeWidgets[index].SetWindowLevel(windowWidth, windowLevel, 0);
		planeWidgets[index].SetPlaneOrientation(index);
		applyReslice(planeWidgets[index], false);
		
		if (ClientSettings.getInstance().isMpr3dViewEnabled()) {
			planeWidgets[index].PlaceWidget(bounds);
			planeWidgets[index].On();
			planeWidgets[index].SetEnabled(1);
			
			// add the observers
			planeWidgets[index].AddObserver("StartInteractionEvent", this, "planeWidget"+index+"StartInteractionEvent"); 
			planeWidgets[index].AddObserver("InteractionEvent", this, "planeWidget"+index+"InteractionEvent");
			planeWidgets[index].AddObserver("EndInteractionEvent", this, "planeWidget"+index+"EndInteractionEvent"); 
			planeWidgets[index].AddObserver("StartWindowLevelEvent", this, "planeWidget"+index+"StartWindowLevelEvent"); 
			planeWidgets[index].AddObserver("WindowLevelEvent", this, "planeWidget"+index+"WindowLevelEvent");
			planeWidgets[index].AddObserver("EndWindowLevelEvent", this, "planeWidget"+index+"EndWindowLevelEvent");
			planeWidgets[index].AddObserver("ResetWindowLevelEvent", this, "planeWidget"+index+"ResetWindowLevelEvent");
			
			planeWidgets[index].GetInteractor().GetInteractorStyle();
		}
	}

	/**
	 * Keeps the current in-plane output spacing and replaces only the third value with the slab
	 * thickness. Example: (0.5, 0.5, 1) becomes (0.5, 0.5, 2.0) with the default thickness.
	 */
	public void applyReslice(vtkNeoImagePlaneWidget widget, boolean render) {
		double spacing[] = widget.GetReslice().GetOutputSpacing();
		vtkImageReslice reslice = widget.GetReslice();
		reslice.SetOutputSpacing(spacing[0], spacing[1], slabThickness);
		reslice.SetSlabMode(slabMode);
		reslice.SetSlabNumberOfSlices(slabSlices);
		
		// update the scene
		if (render && ClientSettings.getInstance().isMpr3dViewEnabled())
			canvas.render();
	}

	/**
	 * Returns unless some plane is selected, then rotates the plane given by index. Unlike the
	 * move methods there is no UpdatePlacement call, and render is passed on as the realign flag.
	 */
	public void rotatePlaneAroundAxis(int index, double[] axes, double[] center, double angle, boolean render) {
		if (selectedPlane == -1)
			return;

		vtkNeoImagePlaneWidget widget = planeWidgets[index];
		widget.RotateAroundAxisAtPoint(axes, center, angle);
		
		applyReslice(widget, false);
		
		// update the scene
		if (render && ClientSettings.getInstance().isMpr3dViewEnabled())
			canvas.render();


		notifyPlaneUpdated(index, render);
	}

	/**
	 * Rotating about the plane's own normal through its centre spins the plane in place without
	 * tilting it.
	 */
	public void rotatePlaneAroundNormal(int index, double angle, boolean render) {
		if (selectedPlane == -1)
			return;

		vtkNeoImagePlaneWidget widget = planeWidgets[index];
		double[] center = widget.GetCenter();
		widget.RotateAroundAxisAtPoint(widget.GetNormal(), center, angle);

		applyReslice(widget, false);

		// update the scene
		if (render && ClientSettings.getInstance().isMpr3dViewEnabled())
			canvas.render();

		notifyPlaneUpdated(index, render);
	}

	/**
	 * A 180 degree turn about vector2 through the centre reverses vector1 and the normal,
	 * mirroring the slice horizontally.
	 */
	public void flipPlaneAroundVector2(int index, boolean render) {
		if (selectedPlane == -1) 
			return;
		
		vtkNeoImagePlaneWidget widget = planeWidgets[index];
		double[] center = widget.GetCenter();
		double[] vector = new double[3];
		widget.GetVector2(vector);
		widget.RotateAroundAxisAtPoint(vector, center, 180);

		applyReslice(widget, false);
		
		// update the scene
		if (render && ClientSettings.getInstance().isMpr3dViewEnabled())
			canvas.render();

		notifyPlaneUpdated(index, render);
	}

	/**
	 * A 180 degree turn about vector1 reverses vector2 and the normal, mirroring the slice
	 * vertically.
	 */
	public void flipPlaneAroundVector1(int index, boolean render) {
		if (selectedPlane == -1)
			return;
		
		vtkNeoImagePlaneWidget widget = planeWidgets[index];
		double[] center = widget.GetCenter();
		double[] vector = new double[3];
		widget.GetVector1(vector);
		widget.RotateAroundAxisAtPoint(vector, center, 180);

		applyReslice(widget, false);

		// update the scene
		if (render && ClientSettings.getInstance().isMpr3dViewEnabled())
			canvas.render();

		notifyPlaneUpdated(index, render);
	}

	/**
	 * Pushes the panel image's window and level to every widget that differs, and renders once
	 * only if one changed. With no displayed image nothing happens.
	 */
	public void syncWindowLevel(int index) {
		DicomImage copy = getGrid().getOwner().getPanel(index).getDisplayedImage(); 

		boolean updated = false;
		if (copy != null) {
			for (int c=0; c<planeWidgets.length; c++) {
				// Adding 0.5 and then casting rounds positive values to nearest, e.g. 399.6
				// becomes 400. The cast truncates toward zero, so -40.3 becomes -39.
				int cWindow = (int)(planeWidgets[c].GetWindow() + 0.5);
				int dWindow = (int)(planeWidgets[c].GetLevel() + 0.5);
				if ((cWindow != copy.getWindowWidth()) || (dWindow != copy.getWindowLevel())) {
					 planeWidgets[c].SetWindowLevel(copy.getWindowWidth(), copy.getWindowLevel(), 0);
					 updated = true;
				}
			}
		}

		if (updated)
			canvas.render();
	}

}
