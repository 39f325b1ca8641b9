/*
 * Displays a volume built from DICOM slices in a VTK render window using ray casting, with camera
 * presets, window/level presets, a cropping box, an orientation cube, corner text and screenshot
 * capture. Data runs from the builder's reader into the mapper, then into a vtkVolume placed in
 * world space by a transform taken from the first slice, then into the view's renderer. The preset
 * in windowLevel is written into the volume property whenever it changes, and weakly held
 * listeners hear about replaced presets. initialize() must run once before the camera, cropping,
 * capture and mapper methods, because it creates the volume, annotation and box widget they use.
 * releaseResources() deletes those native objects again.
 */
package it.drarivo.imageviewer.display;

import app.viewer.ClientSettings;
import app.viewer.DateValue;
import app.viewer.DicomImage;
import app.viewer.DicomObject;
import app.viewer.FormatUtil;
import app.viewer.ObjectUtil;
import app.viewer.PersonNameValue;
import app.viewer.RayCastSettings;
import app.viewer.SettingsChangeListener;
import app.viewer.StringUtils;
import app.viewer.TimeElement;
import app.viewer.VolumeBuilder;
import app.viewer.VolumePreset;
import app.viewer.ViewerSettings;

import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.awt.GLJPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.coobird.thumbnailator.Thumbnails;

import vtk.vtkActor;
import vtk.vtkAnnotatedCubeActor;
import vtk.vtkBoxRepresentation;
import vtk.vtkBoxWidget2;
import vtk.vtkCamera;
import vtk.vtkCornerAnnotation;
import vtk.vtkCubeSource;
import vtk.vtkFixedPointVolumeRayCastMapper;
import vtk.vtkInformation;
import vtk.vtkLight;
import vtk.vtkLightCollection;
import vtk.vtkMatrix4x4;
import vtk.vtkOpenGLGPUVolumeRayCastMapper;
import vtk.vtkOrientationMarkerWidget;
import vtk.vtkPNGWriter;
import vtk.vtkPlanes;
import vtk.vtkPolyDataMapper;
import vtk.vtkPropAssembly;
import vtk.vtkRenderWindow;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkRenderer;
import vtk.vtkTextProperty;
import vtk.vtkTransform;
import vtk.vtkUnsignedCharArray;
import vtk.vtkVolume;
import vtk.vtkVolumeMapper;
import vtk.vtkVolumeProperty;
import vtk.vtkWindowToImageFilter;

/**
 * Receives preference changes as a SettingsChangeListener, and VTK events through observers
 * registered by method name in initialize.
 */
public class VolumeRenderer implements SettingsChangeListener {
	
	/**
	 * Supplies slices, the reader, the extent and the bounds; releaseResources closes it and sets
	 * it to null, after which updateAnnotations returns at once.
	 */
	private VolumeBuilder volumeData = null;
	private ViewerPanel2 viewModel = null;
	private VolumeViewer view = null;

	/**
	 * Built in initialize from the first slice's orientation and position; shared by the volume
	 * and the box representation so the cropping box is drawn over the rendered volume.
	 */
	private vtkTransform userTransform;
	
	/**
	 * Holds either a GPU or a fixed-point ray-cast mapper; createGpuMapper and
	 * createFixedPointMapper delete the previous one before replacing it.
	 */
	private vtkVolumeMapper mapper;
	private vtkVolume volume;
	private vtkBoxWidget2 boxWidget = null;
	private vtkOrientationMarkerWidget orientationMarker = null;
	private vtkAnnotatedCubeActor cubeActor = null;
	private vtkCornerAnnotation cornerAnnotation = null;
	/**
	 * setWindowLevel replaces this preset and notifies listeners, while the drag methods change
	 * its width and center in place without notifying.
	 */
	private VolumePreset windowLevel;
	/**
	 * Created lazily by getRenderSettings or applyRenderSettings, so after either call it is never
	 * null.
	 */
	private RayCastSettings renderSettings = null;
	
	
	/**
	 * A value of -1 marks that no drag is in progress; endDrag sets all four back to it.
	 */
	protected int startX = -1;
	protected int startY = -1;
	protected int lastX = -1;
	protected int lastY = -1;
	
	/**
	 * Set once at the end of the first initialize call; releaseResources does not clear it, so a
	 * later initialize will not rebuild deleted objects.
	 */
	private boolean initialized = false;
	
	/**
	 * Weak references let a registered listener be garbage collected; collected entries are pruned
	 * in getLiveListeners, and all access locks on this list.
	 */
	protected final ArrayList<WeakReference<ViewerListener>> listeners = new ArrayList<>();
	
	
	/**
	 * Only stores references; no VTK object exists until initialize runs.
	 */
	public VolumeRenderer(ViewerPanel2 viewModel, VolumeViewer view, VolumeBuilder volumeData) {
		this.viewModel = viewModel;
		this.view = view;
		this.volumeData = volumeData;		
	}
	
	public void setBlackBackground() {
		view.getCanvas().setBackground(Color.black);
	}
	

    /**
     * Deletes the native VTK objects and nulls their fields, so any method that dereferences
     * volume, mapper, boxWidget or cornerAnnotation fails after this.
     */
    public void releaseResources() {
    	
    	if ( boxWidget != null ) boxWidget.Delete();
    	if ( orientationMarker != null ) orientationMarker.Delete();
    	if ( cubeActor != null ) cubeActor.Delete();
    	if ( cornerAnnotation != null ) cornerAnnotation.Delete();
    	if ( mapper != null ) mapper.Delete();
    	if ( volume != null ) volume.Delete();

    	boxWidget = null;
    	orientationMarker = null;
    	cubeActor = null;
    	cornerAnnotation = null;
    	mapper = null;
    	volume = null;
    	userTransform = null;
    	
    	// Nulling after close makes a second call skip the close.
    	if ( volumeData != null ) {
        	volumeData.close();
        	volumeData = null;
    	}
    	
    	
    }
	
	
	public VolumeBuilder getVolumeData() {
		return volumeData;
	}
	
	
/**
 * Returns null if there are no listeners
 * 
 * @return the listeners still alive
 */
	protected ArrayList<ViewerListener> getLiveListeners() {
		
		// Stays null when no listener is alive, so callers must check for null.
		ArrayList<ViewerListener> live = null;
		
		// Builds a snapshot under the lock so callbacks can later run without holding it.
		synchronized ( listeners ) {
			
			if ( !listeners.isEmpty() ) {
				
				Iterator<WeakReference<ViewerListener>>
					iter = listeners.iterator();
				
				ViewerListener lis = null;
				while ( iter.hasNext() ) {
					lis = iter.next().get();
					if ( lis != null ) {
						if ( live == null ) {
							live = new ArrayList<ViewerListener>();
						}
						live.add(lis);
					} else {
						// Removes entries whose listener was collected, so the list does not grow
						// with dead references.
						iter.remove();
					}
				}
				
			}
        }
		
		return live;
			
	}	


	/**
	 * Registra un ViewerListener che, se poi, scompare, non viene più ritenuto.
	 * @param listener
	 */
	public void addListener(ViewerListener listener) {
		
		synchronized ( listeners ) {						
			// Duplicates are not checked: registering the same listener twice makes it receive
			// every notification twice.
			listeners.add(new WeakReference<ViewerListener>(listener));			
		}	
	}
	
	
/**
 * Notifica ai listener i nuovi valori di W/L.
 * 
 * @param curPreset
 */
    public void fireWindowLevelChanged(VolumePreset curPreset) {
    	
    	ViewerListener lis;
    	
		// This local snapshot shadows the field; the loop condition also covers the null returned
		// when there are no live listeners.
		ArrayList<ViewerListener> listeners = getLiveListeners();
		for (int i=0; (listeners != null) && (i < listeners.size()); i++) {
			lis = listeners.get(i);
			lis.viewerChanged(view, curPreset);
		}

    }	
	
    
    /**
     * Hides the corner text, renders the back buffer through a vtkWindowToImageFilter, writes it
     * as a PNG, reloads it as a BufferedImage and deletes the file. Any exception inside the try
     * is printed and null is returned. cornerAnnotation is read before the try, so it must exist:
     * call this only after initialize.
     */
    public BufferedImage captureScreenshot() {

    	BufferedImage ret = null;
    	
		// Remembers the annotation visibility and the interactor render flag so the finally block
		// can restore both.
		int prevCornerState = cornerAnnotation.GetVisibility();
		boolean prevRenderEnabled = view.getInteractor().GetEnableRender();
		try {
			
			// Assicurarsi che non vi siano annotation.
			//
			cornerAnnotation.VisibilityOff();
			

	    	vtkRenderWindow rw = view.getRenderWindow2();
			// Rendering is switched on here because the filter must re-render the window before
			// reading it.
			view.getInteractor().EnableRenderOn();
	    	
	    	vtkWindowToImageFilter filter = new vtkWindowToImageFilter();
			//
			filter.SetInput(rw);
			filter.SetScale(1);
			//
			filter.SetInputBufferTypeToRGB();
			// Re-rendering makes the captured image reflect the hidden annotation, and reading the
			// back buffer takes the freshly drawn frame.
			filter.ShouldRerenderOn();
			filter.ReadFrontBufferOff();
			
			Component comp = view.getCanvas();
			// The OpenGL context of the Swing component is made current around Update so the pixel
			// read happens in that context, and it is released afterwards.
			if ( comp instanceof GLCanvas ) {
				((GLCanvas) comp).getContext().makeCurrent();
			} else if ( comp instanceof GLJPanel ) {
				((GLJPanel) comp).getContext().makeCurrent();
			}
			filter.Update();
			if ( comp instanceof GLCanvas ) {
				((GLCanvas) comp).getContext().release(); 
			} else if ( comp instanceof GLJPanel ) {
				((GLJPanel) comp).getContext().release(); 
			}

			// A new unique id for each capture keeps later screenshots from overwriting earlier
			// ones in the session's Screenshots folder.
			String path = ClientSettings.getInstance()
					.getLocalStoragePrefs().getSessionPath() + "/Screenshots/" + StringUtils.nextUniqueId() + ".png";
			File fileOfImg = new File(path);
			File parentDir = fileOfImg.getParentFile();
			// Creates the Screenshots folder on the first capture.
			if ( !parentDir.exists() ) {
				parentDir.mkdirs();
			}
					
			vtkPNGWriter pngW = new vtkPNGWriter();
			pngW.SetFileName(path);
			pngW.SetInputConnection(filter.GetOutputPort());
			pngW.Write();
			pngW.Delete();
			pngW = null;
			filter.Delete();
			filter = null;
			
			// Load "fileOfImg" into a BufferedImage
			//
			ret = Thumbnails.of(fileOfImg).scale(1.0).asBufferedImage();
			// The image has already been loaded at its original size (scale 1.0), so the temporary
			// PNG is no longer needed.
			fileOfImg.delete();
			
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			// Restoring in finally resets the render flag and visibility even when the capture
			// fails.
			view.getInteractor().SetEnableRender(prevRenderEnabled);

			// Ripristino annotation.
			//
			cornerAnnotation.SetVisibility(prevCornerState);
		}
		
		// Renders again so the restored annotation shows on screen.
		view.render();
		
		return ret;
		
    }
    
    public vtkVolumeMapper getMapper() {
    	return mapper;
    }
    
    /**
     * Moves each scene light to the active camera's position and focal point; lights that are not
     * scene lights are left as they are. Every camera method below calls this after moving the
     * camera.
     */
    public void syncLightsToCamera() {

    	view.flush();
        vtkRenderer ren =  view.getRenderer2();
        // 
        vtkCamera cam = ren.GetActiveCamera();
        //
        vtkLightCollection lights = ren.GetLights();  
        // InitTraversal must precede GetNextItem, which returns null after the last light and ends
        // the loop.
        lights.InitTraversal();
        vtkLight light;
        while ( (light = lights.GetNextItem()) != null) {
            //
            boolean isCameraLight = light.LightTypeIsCameraLight() != 0;
            boolean isHeadlight = light.LightTypeIsHeadlight() != 0;
            boolean isSceneLight = light.LightTypeIsSceneLight() != 0;
            vtkInformation info = light.GetInformation();
            //
            if ( !isSceneLight ) {
            	// 
            	// Se non si tratta di una scene light non faccio nulla ma passo a quella successiva.
            	// 
                continue;
            } else {
            	// 
                // La luce segue la camera come una "headlight".
            	// 
                double[] pos = cam.GetPosition();
                double[] foc = cam.GetFocalPoint();
                light.SetPosition(pos);
                light.SetFocalPoint(foc);
            }
        }
    }
    

    public VolumePreset getWindowLevel() {
		return windowLevel;
	}

	/**
	 * The property is applied even when the preset is equal to the current one, but listeners are
	 * notified only when it differs. The argument must not be null, because applyVolumeProperty
	 * calls applyTo on it.
	 */
	public void setWindowLevel(VolumePreset windowLevel) {
		
		boolean changed = false;
		// Equality is null-safe, so the first call from initialize, with no current preset, counts
		// as a change.
		if ( !ObjectUtil.equalsNullSafe(this.windowLevel,  windowLevel) ) {
			this.windowLevel = windowLevel;
			changed = true;
		}
		
		applyVolumeProperty();
		
		if ( changed ) {
			fireWindowLevelChanged(this.windowLevel);
		}
	}

	/**
	 * Never returns null; a default RayCastSettings is created on first use.
	 */
	public RayCastSettings getRenderSettings() {
		if ( renderSettings == null ) {
			renderSettings = new RayCastSettings(); 
		}
		return renderSettings;
	}

	/**
	 * Reuses the volume's existing property, or creates one if there is none, and lets the preset
	 * write its values into it using the volume data. It needs volume and windowLevel to be
	 * non-null, then refreshes the W/L text and renders.
	 */
	public void applyVolumeProperty() {
		
		vtkVolumeProperty volumeProperty = volume.GetProperty();
		if ( volumeProperty == null ) {
			volumeProperty = new vtkVolumeProperty();
		} 
		
		// The volume data is passed in so the preset can base its values on the data it is applied
		// to.
		windowLevel.applyTo(volumeProperty, volumeData);
		volume.SetProperty(volumeProperty);
		
		updateAnnotations();
		view.render();
	}

	/**
	 * Pushes the render settings into the view, creating defaults first if none exist; both mapper
	 * factories call this after building a mapper.
	 */
	public void applyRenderSettings() {
				
		if ( renderSettings == null ) {
			renderSettings = new RayCastSettings(); 
		}
		renderSettings.applyTo(view);
			
		view.render();
	}	
	
	
	/**
	 * Returns early before initialize or after releaseResources. Otherwise it builds four corner
	 * texts when the overlay setting is on, and shows empty, hidden text when it is off.
	 */
	public void updateAnnotations() {
	
		if ( cornerAnnotation == null ) return;
		if ( volumeData == null ) return;

		String txtNw = "";
		String txtNe = "";
		String txtSw = "";
		String txtSe = "";

		
        // The overlay setting is read on every call, so imageDisplaySettingsChanged only needs to
        // call this method for a toggle to take effect.
        if ( ViewerSettings.getInstance().isOverlayEnabledOnStartup() ) {		
			//
			// Camera roll
			//
			vtkCamera cam =  view.getRenderer2().GetActiveCamera();
			// Roll and projection direction are read here so the lower text reflects the camera
			// after each move.
			double roll = cam.GetRoll();
			double[] orientation = cam.GetOrientation();
			double[] orientationWXYZ = cam.GetOrientationWXYZ();
			double[] dirOfProj = cam.GetDirectionOfProjection();
			
			// Get patient dataset from volume's DICOM data.
			// Use the middle slice to retrieve it.
			ArrayList<VolumeBuilder.Slice> listOfSlices = volumeData.getSlices();
			// Takes patient and study data from the middle slice: with 10 slices the index is
			// 10/2-1 = 4; with 1 slice max(0, -1) gives 0; an empty list makes get(0) throw.
			DicomImage simg = listOfSlices.get(Math.max(0, listOfSlices.size()/2 - 1)).getSource();
			DicomObject ds = simg.getDataset();
		    // 
		    txtNw =  	PersonNameValue.formatPersonName(ds.getPatientNameCached())  +  
		    		  	"\n" + "ID: " + ds.getPatientIdCached();
		    txtNw =  	txtNw
		    			+  "\n" + ds.getPatientSexCached()  +  ", DOB: " +  DateValue.formatDefault(ds.getPatientBirthCached());
		    txtNe =  	"Ref phys: " + PersonNameValue.formatPersonName(ds.getReferringPhysicianCached());
		    txtNe =  	txtNe 
		    			+  "\n" + "St: " +  ds.getStudyDescriptionCached();
		    txtNe =  	txtNe 
	    			+  "\n" + "Src se: [#" +  ds.getSeriesNumberCached()+"]" +  " " + ds.getSeriesDescriptionCached() ;
		    txtSw =  	ds.getInstitutionNameRaw() +  
		    			"\n" + "Acc #: "+  ds.getAccessionNumberCached();
		    txtSw =  	txtSw + 
		    			"\n" + "Mod: "+ ds.getModalityCached();
		    txtSw =  	txtSw + 	
		    			"\n" +  DateValue.formatDefault(ds.getStudyDateCached());
		    txtSw =  	txtSw + 	
		    			"\n" +  TimeElement.formatTime(ds.getStudyTimeCached());
		    
		    // 
		    // Add W/L current values
		    // 
			if ( windowLevel != null ) { 
				// Rounded to whole numbers, so a width of 399.6 and a center of 40.4 show as "W/L:
				// (400,40)".
				txtSe = "W/L: (" + Math.round( windowLevel.getWindowWidth() ) + "," +  Math.round( windowLevel.getWindowCenter() ) + ")" ;
			}
		    	
		    // Roll is shown with one decimal and a degree sign, and each projection component with
		    // two decimals.
		    txtSe = txtSe + "\nCam roll: (" + FormatUtil.formatDouble(roll, 1)  + "\u00b0" + ")";
		    txtSe = txtSe + "\nCam proj: (" + FormatUtil.formatDouble(dirOfProj[0], 2) + "," + FormatUtil.formatDouble(dirOfProj[1], 2) + "," + FormatUtil.formatDouble(dirOfProj[2], 2) + ")" ;
		    
		    //
		    cornerAnnotation.VisibilityOn();
		    
        } else {
		    cornerAnnotation.VisibilityOff();
        }
	    // Text is set in both branches, so turning the overlay off also clears the old text. VTK
	    // numbers the corners 0 to 3 as lower left, lower right, upper left and upper right. The
	    // text colour is set to yellow again on each call.
	    cornerAnnotation.SetText(0, txtNe);
	    cornerAnnotation.SetText(1, txtSe);
	    cornerAnnotation.SetText(2, txtNw);
	    cornerAnnotation.SetText(3, txtSw);
	    
	    //
	    // All text in yellow.
	    // 
	    cornerAnnotation.GetTextProperty().SetColor(1,1,0);
	    
	}	


	/**
	 * Fits the camera to the scene, then places it 850 units from the volume center on the -Y side
	 * with +Z up. It then rotates 30 degrees around the vertical and 30 degrees up, both about the
	 * focal point. With update false the caller must render itself.
	 */
	public void resetObliqueView(boolean update) {
		
        //
        vtkRenderer ren =  view.getRenderer2();
        //
        vtkCamera cam = ren.GetActiveCamera();
        //
        double center[] = volume.GetCenter();
        //
        ren.ResetCamera();
        // Set after ResetCamera, because ResetCamera would otherwise move the focal point and
        // position chosen here.
        cam.SetFocalPoint(center[0], center[1], center[2]); 
        // With the center at (0,0,0) the camera starts at (0,-850,0), looking along +Y before the
        // two rotations.
        cam.SetPosition(center[0], center[1]-850, center[2]);
        cam.SetViewUp(0, 0, 1);
        cam.Azimuth(30);
        cam.Elevation(30); 
        cam.OrthogonalizeViewUp();

        // The lights follow the new position, and the clipping range is recomputed after the move
        // so that no part of the volume is cut off by stale near or far planes.
        syncLightsToCamera();
        updateAnnotations();
        
        ren.ResetCameraClippingRange();
        ren.UpdateLightsGeometryToFollowCamera();
            
        if ( update ) {
	        cam.UpdateViewport(ren);
			view.render();
        }
	}


	/**
	 * Vista coronale dall'anteriore.
	 * Alto verso l'alto.
	 * Destra a sinistra.
	 * 
	 * @param update
	 */
	public void resetCoronalView(boolean update) {


        //
        vtkRenderer ren =  view.getRenderer2();
        //
        vtkCamera cam = ren.GetActiveCamera();
        //
       
        // RESET CAM
        // 
        ren.ResetCamera();
        
        //
        // camera comes from -Y.
        // 
        double center[] = cam.GetFocalPoint();
        // The focal point comes from ResetCamera, not from volume.GetCenter. The Y coordinate is
        // absolute, so with a focal point of (10,40,5) the camera sits at (10,-850,5), 890 units
        // away, looking toward +Y with +Z up.
        cam.SetViewUp(0, 0, 1);
        cam.SetPosition(center[0], -850, center[2]);
        cam.OrthogonalizeViewUp();

        syncLightsToCamera();
        updateAnnotations();
        
        ren.ResetCameraClippingRange();
        ren.UpdateLightsGeometryToFollowCamera();
            
        if ( update ) {
	        cam.UpdateViewport(ren);
			view.render();
        }
        
	}
	
	
	
/**
 * Vista assiale
 */
	
public void resetAxialView(boolean update) {
	
      //
      vtkRenderer ren =  view.getRenderer2();
      //
      vtkCamera cam = ren.GetActiveCamera();
      //
      ren.ResetCamera();
      //
      double center[] = cam.GetFocalPoint();

      // 
      // camera comes from -Z, view up is -Y.
      // 
      cam.SetViewUp(0,-1, 0);
      // Absolute Z again: a focal point of (0,0,120) puts the camera at (0,0,-850), looking toward
      // +Z with -Y up.
      cam.SetPosition(center[0], center[1], -850);
      cam.OrthogonalizeViewUp();

      syncLightsToCamera();
      updateAnnotations();
      
      ren.ResetCameraClippingRange();
      ren.UpdateLightsGeometryToFollowCamera();
          
      if ( update ) {
          cam.UpdateViewport(ren);
    	  view.render();
      }	
	
}


/**
 * Vista sagittale, camera posta su +X.
 * 
 * @param update
 */
	
	
public void resetSagittalView(boolean update) {
	// 
      //
      vtkRenderer ren =  view.getRenderer2();
      //
      vtkCamera cam = ren.GetActiveCamera();
      //
      ren.ResetCamera();
      //
      double center[] = cam.GetFocalPoint();
      
      // The camera is put at the absolute X of 850, looking toward -X with +Z up; the focal point
      // keeps its Y and Z.
      cam.SetViewUp(0, 0, 1);
      cam.SetPosition(850, center[1], center[2]);
      cam.OrthogonalizeViewUp();
      
  	  
      syncLightsToCamera();
      updateAnnotations();
      
      ren.ResetCameraClippingRange();
      ren.UpdateLightsGeometryToFollowCamera();
          
      if ( update ) {
          cam.UpdateViewport(ren);
	      view.render();
      }	
	}
	


	/**
	 * Rotates the camera about the view-up axis through the focal point by the given degrees. The
	 * steps after it keep lights, annotations and clipping in step with the new position.
	 */
	public void rotateAzimuth(double degDelta) {
		
        //
        vtkRenderer ren =  view.getRenderer2();
        //
        vtkCamera cam = ren.GetActiveCamera();
        //
        cam.Azimuth(degDelta);
        cam.OrthogonalizeViewUp();
        
        syncLightsToCamera();
        updateAnnotations();
        
        ren.ResetCameraClippingRange();
        ren.UpdateLightsGeometryToFollowCamera();
            
		view.render();
		
	}      

	/**
	 * Rolls around the direction of projection, which changes only the view-up vector; the roll
	 * value shown in the annotation changes with it.
	 */
	public void rollCamera(double degDelta) {
		
        //
        vtkRenderer ren =  view.getRenderer2();
        //
        vtkCamera cam = ren.GetActiveCamera();
        //
        cam.Roll(degDelta);
        cam.OrthogonalizeViewUp();
        
        syncLightsToCamera();
        updateAnnotations();
        
        ren.ResetCameraClippingRange();
        ren.UpdateLightsGeometryToFollowCamera();
            
		view.render();
		
	}      

	/**
	 * Rotates the camera up or down about the focal point by the given degrees, then refreshes
	 * lights, annotations and clipping like the other moves.
	 */
	public void elevateCamera(double degDelta) {
		
        //
        vtkRenderer ren =  view.getRenderer2();
        //
        vtkCamera cam = ren.GetActiveCamera();
        //
        cam.Elevation(degDelta);
        cam.OrthogonalizeViewUp();
        cam.OrthogonalizeViewUp();

        syncLightsToCamera();
        updateAnnotations();
        
        ren.ResetCameraClippingRange();
        ren.UpdateLightsGeometryToFollowCamera();
            
		view.render();
		
	}

	/**
	 * Zoom scales the view without moving the camera: a factor of 2 halves the perspective view
	 * angle and values below 1 widen it. Roll and projection direction stay the same, so the
	 * annotations are not refreshed.
	 */
	public void zoomCamera(double scaleDelta) {
		
        //
        vtkRenderer ren =  view.getRenderer2();
        //
        vtkCamera cam = ren.GetActiveCamera();
        //
        cam.Zoom(scaleDelta);
        cam.OrthogonalizeViewUp();
        
        syncLightsToCamera();
        
        ren.ResetCameraClippingRange();
        ren.UpdateLightsGeometryToFollowCamera();
            
		view.render();
		
	}
	
	
	
/**
 * Restituisce true se initialize() è stato chiamato almeno una volta. 
 * @return
 */
	
	public boolean isInitialized() {
		// Reports only that initialize completed once; it stays true after releaseResources.
		return initialized;
	}
	
	
	
	/**
	 * Synchronized, and guarded by the flag, so concurrent or repeated calls build the scene only
	 * once. The canvas is hidden while the scene is assembled, and a single-shot Swing timer shows
	 * it again and sets the oblique view.
	 */
	public synchronized void initialize() {
		
        if ( !initialized ) {
        	
			SwingUtilities.isEventDispatchThread();
			
			
	        // The renderer and interactor are taken from the view, which must already have created
	        // them.
	        vtkRenderer ren =  view.getRenderer2();
	        vtkRenderWindowInteractor iren = view.getInteractor();
			
	        // Nascondo temporaneamente; un Timer lo rende di nuovo visibile.
	        // 
	        view.getCanvas().setVisible(false);

			
			// Sfondo nero.
			ren.SetBackground(0.00, 0.00, 0.00);
			
			// Imposto la matrice di trasformazione affine relativa al dataset
			//
			DicomImage simg = volumeData.getSlices().get(0).getSource();
			// Maps the volume's local axes into patient space using the first slice's row and
			// column direction cosines and the position the slice reports.
			vtkMatrix4x4 dcm2World = new vtkMatrix4x4();
			userTransform = new vtkTransform();
			
	        double px = simg.getCenterX();
	        double py = simg.getCenterY();
	        double pz = simg.getCenterZ();
	        double xx = simg.getRowX();
	        double xy = simg.getRowY();
	        double xz = simg.getRowZ();
	        double yx = simg.getColX();
	        double yy = simg.getColY();
	        double yz = simg.getColZ();
	        
			// The slice normal is the cross product of the row and column directions: row (1,0,0)
			// and column (0,1,0) give (0,0,1).
			double zx = xy*yz - xz*yy;
			double zy = -(xx*yz - xz*yx);
			double zz = xx*yy - xy*yx;
			
			// Columns 0, 1 and 2 receive the row, column and normal directions, and column 3
			// receives the translation; the bottom row stays at the identity's 0,0,0,1.
			dcm2World.Identity();
			dcm2World.SetElement(0, 0, xx);
			dcm2World.SetElement(1, 0, xy);
			dcm2World.SetElement(2, 0, xz);
			dcm2World.SetElement(0, 1, yx);
			dcm2World.SetElement(1, 1, yy);
			dcm2World.SetElement(2, 1, yz);
			dcm2World.SetElement(0, 2, zx);
			dcm2World.SetElement(1, 2, zy);
			dcm2World.SetElement(2, 2, zz);
			dcm2World.SetElement(0, 3, px);
			dcm2World.SetElement(1, 3, py);
			dcm2World.SetElement(2, 3, pz);
			
			// Set the matrix on the user transform
			userTransform.SetMatrix(dcm2World);
			
			
			// The volume must exist before setWindowLevel and createGpuMapper, because both use
			// it.
			volume = new vtkVolume();
			
			
			// WINDOW LEVEL...
			
		    try {
		    	
			    // If loading the selected preset file throws, the error is printed and
			    // initialization continues without setting a preset. At this point
			    // cornerAnnotation is still null, so updateAnnotations returns early.
			    setWindowLevel( VolumePreset.load(
			    		ViewerSettings.getInstance().getSelVolRendPresetFilename()
			    	)
			    );
			} catch (Throwable e) {
				e.printStackTrace();
			}
		    
			// The GPU mapper is the default; createFixedPointMapper can replace it later.
			createGpuMapper();
			
			
			volume.SetOrientation(0.0, 0.0, 1.0);
			volume.SetUserTransform(userTransform);
			// The volume is added to the renderer after its mapper and transform are set.
			ren.AddViewProp(volume);
			
			// Orientation Marker
			// 
			createOrientationMarker();
        
		    //
		    // CornerAnnotation
		    // 
		    cornerAnnotation = new vtkCornerAnnotation();
           	// A line may take at most 5% of the viewport height, and the font size is kept between
           	// 8 and 28.
           	cornerAnnotation.SetMaximumLineHeight(0.05);
			cornerAnnotation.SetMinimumFontSize(8);
			cornerAnnotation.SetMaximumFontSize(28);
			//
			vtkTextProperty textProperty = cornerAnnotation.GetTextProperty();
			textProperty.SetColor(1,1,0); 
		    //
		    ren.AddViewProp(cornerAnnotation);
	    
        
	        
			// box widget per il cropping.
		    //
		    double[] roundupVolume = volumeData.getExtent();

		
		    // The cropping box is placed on the volume extent with a place factor of 1 and drawn
		    // through userTransform; it starts disabled and can neither rotate nor move, only
		    // resize. VTK calls the observer method by its name string, so renaming
		    // boxWidgetInteractionEvent silently breaks cropping.
		    boxWidget = new vtkBoxWidget2();
			boxWidget.SetInteractor(view.getInteractor());
			boxWidget.RotationEnabledOff();
			boxWidget.TranslationEnabledOff();
			boxWidget.SetEnabled(0);
			//
			boxWidget.AddObserver("InteractionEvent", this, "boxWidgetInteractionEvent");
			//
			((vtkBoxRepresentation)boxWidget.GetRepresentation()).GetOutlineProperty().SetColor(0,1,0);
			((vtkBoxRepresentation)boxWidget.GetRepresentation()).GetHandleProperty().SetColor(0,1,0);
			((vtkBoxRepresentation)boxWidget.GetRepresentation()).SetHandleSize(18);
			((vtkBoxRepresentation)boxWidget.GetRepresentation()).SetPlaceFactor(1);
			((vtkBoxRepresentation)boxWidget.GetRepresentation()).PlaceWidget(roundupVolume);
			((vtkBoxRepresentation)boxWidget.GetRepresentation()).SetTransform(userTransform);
			((vtkBoxRepresentation)boxWidget.GetRepresentation()).GetBounds();


		    updateAnnotations();			
			
			view.getCanvas().setMinimumSize(new Dimension(100,100));
	
			
			// Listeners
			
			iren.AddObserver("StartInteractionEvent", this, "interactorStartInteractionEvent");
			// These observers, like the Start one above, also bind by method name; the interactor
			// methods at the end of the class must keep these exact names.
			iren.AddObserver("InteractionEvent", this, "interactorInteractionEvent");
			iren.AddObserver("EndInteractionEvent", this, "interactorEndInteractionEvent");
			//
			iren.AddObserver("StartWindowLevelEvent", this, "interactorStartWindowLevelEvent");
			iren.AddObserver("WindowLevelEvent", this, "interactorWindowLevelEvent");
			iren.AddObserver("EndWindowLevelEvent", this, "interactorEndWindowLevelEvent");
			iren.AddObserver("ResetWindowLevelEvent", this, "interactorResetWindowLevelEvent");
			
			
			// Il renderer viene visualizzato dopo un timer su EDT.
			//
			ActionListener tick = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The layout skipped the canvas while it was hidden, so the parent is
					// validated again before the first oblique view and render.
					view.getCanvas().setVisible(true);
					// the layout skipped the canvas while it was hidden: it is laid out again, or it keeps
					// the size it had when hidden (none, if it hid before its panel's layout settled)
					view.getCanvas().getParent().validate();
					resetObliqueView(true);
					view.render();
				}
			};
			// A Swing Timer fires on the event dispatch thread; it runs once, 250 ms after
			// initialize schedules it.
			Timer tim = new Timer(250, tick);
			tim.setRepeats(false);
			tim.start();

			// Set before the timer fires, so a caller can see initialized as true while the canvas
			// is still hidden.
			initialized = true;
			
        }
	}
	
	
	/**
	 * Replaces any current mapper with a GPU ray-cast mapper. Errors from deleting the old one are
	 * ignored. volume must already exist, since the new mapper is attached to it at the end.
	 */
	public void createGpuMapper() {
		
    	if ( mapper != null ) {
    		try {
    			mapper.Delete();
    		} catch ( Throwable e ) {
    			// NOP
    		}
    		mapper = null;
    	}
		
			
		// GPU MAPPER
		//
		mapper = new vtkOpenGLGPUVolumeRayCastMapper();
		((vtkOpenGLGPUVolumeRayCastMapper)mapper).LockSampleDistanceToInputSpacingOn();
		((vtkOpenGLGPUVolumeRayCastMapper)mapper).AutoAdjustSampleDistancesOff();	
		// composite
		mapper.SetBlendModeToComposite();
		// The reader is updated before it is connected; without a reader the mapper is left with
		// no input.
		if ( volumeData.getReader() != null  ) {
			volumeData.getReader().Update();
			mapper.SetInputConnection(volumeData.getReader().GetOutputPort());
		}
		// 
		applyRenderSettings();
		
		volume.SetMapper(mapper);
	
	}
			

	/**
	 * The same steps as createGpuMapper with the fixed-point ray-cast mapper; the interaction
	 * handlers below test the mapper's class to adjust it.
	 */
	public void createFixedPointMapper() {
	
	    	if ( mapper != null ) {
	    		try {
	    			mapper.Delete();
	    		} catch ( Throwable e ) {
	    			// NOP
	    		}
	    		mapper = null;
	    	}

	    	// FIXED POINT

			mapper = new vtkFixedPointVolumeRayCastMapper();
			((vtkFixedPointVolumeRayCastMapper)mapper).LockSampleDistanceToInputSpacingOn();
			((vtkFixedPointVolumeRayCastMapper)mapper).AutoAdjustSampleDistancesOff();	
			// composite
			mapper.SetBlendModeToComposite();
			if ( volumeData.getReader() != null  ) {
				volumeData.getReader().Update();
				mapper.SetInputConnection(volumeData.getReader().GetOutputPort());
			}
			// 
			applyRenderSettings();

			volume.SetMapper(mapper);

	}

	

	
	/**
	 * Builds a marker from two actors in one assembly: a transparent cube labelled on each face
	 * with patient directions, and a solid cube coloured per face. The marker follows the
	 * interactor's camera in its own small viewport.
	 */
	protected void createOrientationMarker() {

		orientationMarker = new vtkOrientationMarkerWidget();
		//
		cubeActor = new vtkAnnotatedCubeActor();	    
	    // Negative X is labelled R, Y is labelled A/P and Z is labelled I/S, which matches DICOM's
	    // patient coordinate system, where +X is left, +Y is posterior and +Z is superior.
	    cubeActor.SetXMinusFaceText("R");
	    cubeActor.SetXPlusFaceText("L");
	    cubeActor.SetYMinusFaceText("A");
	    cubeActor.SetYPlusFaceText("P");
	    cubeActor.SetZMinusFaceText("I");
	    cubeActor.SetZPlusFaceText("S");
	    
	    //
	    double[] bgndColor = new double[] {0.20, 0.2, .2};		// Dark grey.
	    double[] fgndColor = new double[] {0.90, 0.90, 0.90};	// Light gray.
	    //
	    // Transparent cube.
	    //
	    cubeActor.GetCubeProperty().SetOpacity(0);
	    //
	    cubeActor.GetXPlusFaceProperty().SetColor(bgndColor);
	    // The X and Y face labels use the dark grey, and the Z face labels use the light grey set
	    // further down.
	    cubeActor.GetXPlusFaceProperty().SetEdgeColor(bgndColor);
	    cubeActor.GetXMinusFaceProperty().SetColor(bgndColor);
	    cubeActor.GetXMinusFaceProperty().SetEdgeColor(bgndColor);
	    cubeActor.GetYPlusFaceProperty().SetColor(bgndColor);
	    cubeActor.GetYPlusFaceProperty().SetEdgeColor(bgndColor);
	    cubeActor.GetYMinusFaceProperty().SetColor(bgndColor);
	    cubeActor.GetYMinusFaceProperty().SetEdgeColor(bgndColor);
	    //
	    // Z faces in foreground colour.
	    //
	    cubeActor.GetZPlusFaceProperty().SetColor(fgndColor);
	    cubeActor.GetZPlusFaceProperty().SetEdgeColor(fgndColor);
	    cubeActor.GetZPlusFaceProperty().SetEdgeVisibility(0);
	    cubeActor.GetZMinusFaceProperty().SetColor(fgndColor);
	    cubeActor.GetZMinusFaceProperty().SetEdgeColor(fgndColor);
	    cubeActor.GetZMinusFaceProperty().SetEdgeVisibility(0);
	    

		//
	    // Coloured cube with one colour per face.
	    //
		vtkCubeSource core = new vtkCubeSource();
	    // The cube's six polygons must exist before per-cell colours can be attached to its
	    // output.
	    core.Update();
	    //
	    // X faces white, Y faces light blue, Z faces red.
	    //
		double[] posX = new double[]{255,255,255};				
		double[] negX = new double[]{255,255,255};
		//
		double[] posY = new double[]{145,205,225};
		double[] negY = new double[]{145,205,225};
		//
		double[] posZ = new double[]{200,2,2}; // RED
		double[] negZ = new double[]{200,2,2}; // RED
		//
		vtkUnsignedCharArray cellColors = new vtkUnsignedCharArray();
		// One RGB tuple of 0–255 unsigned chars is stored per face. Both faces on each axis get
		// the same colour, so the face order within an axis does not matter.
		cellColors.SetNumberOfComponents(3);
		cellColors.InsertNextTuple3(posX[0], posX[1], posX[2]);
		cellColors.InsertNextTuple3(negX[0], negX[1], negX[2]);
		cellColors.InsertNextTuple3(posY[0], posY[1], posY[2]);
		cellColors.InsertNextTuple3(negY[0], negY[1], negY[2]);
		cellColors.InsertNextTuple3(posZ[0], posZ[1], posZ[2]);
		cellColors.InsertNextTuple3(negZ[0], negZ[1], negZ[2]);
	    //
		core.GetOutput().GetCellData().SetScalars(cellColors);
	    
	    core.Update();

	    //
		vtkPolyDataMapper cubeMapper = new vtkPolyDataMapper();
		cubeMapper.SetInputData( core.GetOutput()  );
		cubeMapper.Update();
		//
		vtkActor coloredCubeActor = new vtkActor();
		coloredCubeActor.SetMapper(cubeMapper);
		//

		// 
		// Create the assembly and attach the actors to it.
		// 
		vtkPropAssembly assembly = new vtkPropAssembly();
		assembly.AddPart(cubeActor);
		assembly.AddPart(coloredCubeActor);
	   	
		
		
	    //
	    // Control the outline of the orientation marker by setting the color
	    // of the outline.
	    //
		orientationMarker.SetOutlineColor(bgndColor[0], bgndColor[1], bgndColor[2]);
		
		//
		orientationMarker.SetOrientationMarker(assembly);
	    // The viewport spans the left fifth of the width (0 to 0.2) and the middle fifth of the
	    // height (0.4 to 0.6); with interaction turned off the user cannot drag or resize the
	    // marker.
	    orientationMarker.SetInteractor(view.getInteractor());
	    //
	    // Place the cube on the left side.
	    //
	    orientationMarker.SetViewport(0.0, 0.4, 0.2, 0.6);
	    //
	    // Enable the marker and turn off its interactivity.
	    //
	    orientationMarker.SetEnabled(1);
	    orientationMarker.InteractiveOff();
		
	    
	}
	
	
	

	
	/**
	 * Turns cropping off and places the box over the full extent again. The planes are recomputed
	 * but take effect only when a box interaction turns cropping back on.
	 */
	public void resetCropping() {
		
        mapper.CroppingOff();
        
    	// reset trasform du box rispetto a dataset
        double[] roundupVolume = volumeData.getExtent();
		((vtkBoxRepresentation)boxWidget.GetRepresentation()).PlaceWidget(roundupVolume);
		((vtkBoxRepresentation)boxWidget.GetRepresentation()).SetTransform(userTransform);
		updateCroppingPlanes();
		view.render();
		
	}
	
	
	/**
	 * Enabling shows the box and computes the planes, but the mapper crops only after the first
	 * box interaction calls CroppingOn. Disabling hides the box and leaves the mapper's cropping
	 * state as it is.
	 */
	public void setCroppingEnabled(boolean yesno) {
		if ( yesno ) {
			boxWidget.SetEnabled(1);
			// apply cropping region immediately
			updateCroppingPlanes();
		} else {
			boxWidget.SetEnabled(0);
		}
		view.render();
	}
	
	


	/**
	 * Must be called before dragWindowLevel, because the drag deltas are measured from lastX and
	 * lastY.
	 */
	public void startDrag(MouseEvent event) {
		
		startX = event.getX();
		startY = event.getY();
		
		lastX = startX;
		lastY = startY;
	}
	
	public void dragWindowLevel(MouseEvent event) {
	
		// Horizontal motion changes the window width and vertical motion changes the center,
		// counted from the previous event, so each call adds only an increment.
		double dx = event.getX() - lastX;
		double dy = event.getY() - lastY;
		
		// Vincolo controllo livelli ad un valore di WW da 50 a 500.
		// 
		double chunk = Math.max( Math.min(windowLevel.getRangeWidth(), 500.0), 50.0 );
		// The step per pixel is the preset's range width clamped to 50..500, divided by 400. A
		// range of 2000 gives 500/400 = 1.25, so 8 px adds 10 before the sensitivity factor. A
		// range of 30 gives 50/400 = 0.125.
		double fs = 400.0;
		double dxScaled = dx * (chunk / fs); 
		double dyScaled = dy * (chunk / fs);
		
		double corFactor = ViewerSettings.getInstance().getWinLevelSensitivityFactor();
		dxScaled *= corFactor;
		dyScaled *= corFactor;
		
		//
		double newwidth = windowLevel.getWindowWidth() + (dxScaled);
		double newcenter = windowLevel.getWindowCenter() + (dyScaled);
	
		windowLevel.setWindowWidth(newwidth);
		windowLevel.setWindowCenter(newcenter);
		
		applyVolumeProperty();
		

		// Stored after applying, so the next event measures only its own motion.
		lastX = event.getX();
  		lastY = event.getY();
	}
	
	public void endDrag(MouseEvent event) {
		
		// The final motion is applied at a fixed 5 units per pixel, without range scaling or the
		// sensitivity factor: 2 px to the right adds 10 to the width.
		double fs = 5;

		double dx = event.getX() - lastX;
		double dy = event.getY() - lastY;
		
		double dxScaled = fs * dx;
		double dyScaled = fs * dy;
		
		//
		double newwidth = windowLevel.getWindowWidth() + dxScaled;
		double newcenter = windowLevel.getWindowCenter() + dyScaled;
		
		windowLevel.setWindowWidth(newwidth);
		windowLevel.setWindowCenter(newcenter);

		// Forza il repaint
		applyVolumeProperty();
		
		// Returns the drag state to "no drag in progress".
		startX = -1;
        startY = -1;
        lastX = -1;
        lastY = -1;
		
	}
	
	
	
	/**
	 * Riceve un aggiornamento delle preferenze.
	 */
	
	@Override
	public void imageDisplaySettingsChanged() {
		// The overlay setting is read inside updateAnnotations, so a refresh and a render are
		// enough.
		updateAnnotations();
		view.render();
	}
	
	/**
	 * These settings do not concern the volume view, so these callbacks do nothing.
	 */
	@Override
	public void refLinesSettingsChanged() {
	}
	
	@Override
	public void measSettingsChanged() {
	}
	
	@Override
	public void annotSettingsChanged() {
	}
	
	@Override
	public void toggleKeyImageActionChanged() {
	}
	
	@Override
	public void resetActionChanged() {
	}
	
	
	/**
	 * Called by the box widget observer during resizing; cropping is switched on here, at the
	 * first interaction, and the planes follow each movement.
	 */
	public void boxWidgetInteractionEvent() {
		mapper.CroppingOn();
	    updateCroppingPlanes();
	}
		
		
	/**
	 * Turns the six box faces into mapper cropping planes. For each face it projects the face
	 * origin, taken relative to the center of the volume bounds, onto that face's normal. The
	 * result is an offset, which is laid around the center of the extent.
	 */
	private void updateCroppingPlanes() {
		
	    // Get the planes that characterize the bounding box of our volume
		
		vtkBoxRepresentation boxRep = (vtkBoxRepresentation)boxWidget.GetRepresentation();
		
		// The representation fills these planes with the box faces, using the transform set on it.
		vtkPlanes sourcePlanes = new vtkPlanes();
		boxRep.GetPlanes(sourcePlanes);
		
		double[] o1 = sourcePlanes.GetPlane(0).GetOrigin();
		double[] o2 = sourcePlanes.GetPlane(1).GetOrigin();
		double[] o3 = sourcePlanes.GetPlane(2).GetOrigin();
		double[] o4 = sourcePlanes.GetPlane(3).GetOrigin();
		double[] o5 = sourcePlanes.GetPlane(4).GetOrigin();
		double[] o6 = sourcePlanes.GetPlane(5).GetOrigin();
		
		// The bounds center is the reference point the offsets are measured from.
		double[] volumeBounds = volumeData.getBounds();
		double[] boxCenter = new double[]{ (volumeBounds[0]+volumeBounds[1])/2, (volumeBounds[2]+volumeBounds[3])/2, (volumeBounds[4]+volumeBounds[5])/2 };
		
		double[] n1 = sourcePlanes.GetPlane(0).GetNormal();
		double[] n2 = sourcePlanes.GetPlane(1).GetNormal();
		double[] n3 = sourcePlanes.GetPlane(2).GetNormal();
		double[] n4 = sourcePlanes.GetPlane(3).GetNormal();
		double[] n5 = sourcePlanes.GetPlane(4).GetNormal();
		double[] n6 = sourcePlanes.GetPlane(5).GetNormal();
		
		
		// Each face origin is shifted so that it is measured from the center of the bounds.
		double[] v1 = new double[]{ o1[0]-boxCenter[0], o1[1]-boxCenter[1], o1[2]-boxCenter[2] };
		double[] v2 = new double[]{ o2[0]-boxCenter[0], o2[1]-boxCenter[1], o2[2]-boxCenter[2] };
		double[] v3 = new double[]{ o3[0]-boxCenter[0], o3[1]-boxCenter[1], o3[2]-boxCenter[2] };
		double[] v4 = new double[]{ o4[0]-boxCenter[0], o4[1]-boxCenter[1], o4[2]-boxCenter[2] };
		double[] v5 = new double[]{ o5[0]-boxCenter[0], o5[1]-boxCenter[1], o5[2]-boxCenter[2] };
		double[] v6 = new double[]{ o6[0]-boxCenter[0], o6[1]-boxCenter[1], o6[2]-boxCenter[2] };
		
		// The dot product with the face normal gives the face's signed distance from the center
		// along that normal.
		double x1 = v1[0]*n1[0] + v1[1]*n1[1] + v1[2]*n1[2]; 
		double x2 = v2[0]*n2[0] + v2[1]*n2[1] + v2[2]*n2[2];
		double x3 = v3[0]*n3[0] + v3[1]*n3[1] + v3[2]*n3[2];
		double x4 = v4[0]*n4[0] + v4[1]*n4[1] + v4[2]*n4[2];
		double x5 = v5[0]*n5[0] + v5[1]*n5[1] + v5[2]*n5[2];
		double x6 = v6[0]*n6[0] + v6[1]*n6[1] + v6[2]*n6[2];
		
		//
		// Piani di cropping relativi al centro dell'extent del dataset.
		// 
		double[] cBounds = volumeData.getExtent();
		// Planes 0, 2 and 4 are subtracted from, and planes 1, 3 and 5 added to, the extent center
		// of each axis, in xmin, xmax, ymin, ymax, zmin, zmax order. With an X extent of 0..511
		// (center 255.5) and x1 = x2 = 100, the X limits become 155.5 and 355.5.
		double cropPlane[] = new double[]{ 
				((cBounds[0]+cBounds[1])/2) - x1, ((cBounds[0]+cBounds[1])/2)+x2, 
				((cBounds[2]+cBounds[3])/2) - x3, ((cBounds[2]+cBounds[3])/2)+x4, 
				((cBounds[4]+cBounds[5])/2) - x5, ((cBounds[4]+cBounds[5])/2)+x6 };
		
	    // The new planes take effect on the next render; cropping itself is switched on and off
	    // elsewhere.
	    mapper.SetCroppingRegionPlanes(cropPlane);
	    
	}
	
	
	
	
	/**
	 * While the camera moves, automatic sample distances let the mapper trade quality for speed;
	 * interactorEndInteractionEvent turns this off again.
	 */
	public void interactorStartInteractionEvent() {
		updateAnnotations();
		// 
		if ( mapper instanceof vtkOpenGLGPUVolumeRayCastMapper ) {
			((vtkOpenGLGPUVolumeRayCastMapper)mapper).AutoAdjustSampleDistancesOn();
		} else if ( mapper instanceof vtkFixedPointVolumeRayCastMapper ) {
			((vtkFixedPointVolumeRayCastMapper)mapper).AutoAdjustSampleDistancesOn();
		}
		
	}

	public void interactorInteractionEvent() {
		
		// Refreshes the roll and projection text on each interaction step.
		updateAnnotations();
		
	}
	
	
	public void interactorEndInteractionEvent() {
		
		updateAnnotations();
		
		// Restores full-quality sampling when the motion ends. For the fixed-point mapper, the
		// image sample distance is also reset to 1.0 so each pixel is ray-cast again.
		if ( mapper instanceof vtkOpenGLGPUVolumeRayCastMapper ) {
			
			((vtkOpenGLGPUVolumeRayCastMapper)mapper).AutoAdjustSampleDistancesOff();
			((vtkOpenGLGPUVolumeRayCastMapper)mapper).LockSampleDistanceToInputSpacingOn();
		
		} else if ( mapper instanceof vtkFixedPointVolumeRayCastMapper ) {
			
			((vtkFixedPointVolumeRayCastMapper)mapper).AutoAdjustSampleDistancesOff();
			((vtkFixedPointVolumeRayCastMapper)mapper).LockSampleDistanceToInputSpacingOn();
			((vtkFixedPointVolumeRayCastMapper)mapper).SetImageSampleDistance(1.0f);
		
		}
		
		
	}

	
    /**
     * These window-level observers are registered by name in initialize and do nothing;
     * window/level is changed through the drag methods.
     */
    public void interactorStartWindowLevelEvent() {
    }
    
    public void interactorWindowLevelEvent() {
    }
    
    public void interactorEndWindowLevelEvent() {
    }
    
    public void interactorResetWindowLevelEvent() {
    }

	
}
