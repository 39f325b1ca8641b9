/*
 * Wraps a VTK JOGL canvas component as a VolumeViewer and forwards nearly every interface call to
 * a VolumeRenderer created in the constructor. attach() strips the canvas's own mouse listeners
 * and installs this object instead. Right-button presses, drags and releases then go to the
 * renderer, and other mouse events go to the interactor forwarder. It also registers for
 * display-setting changes, which it passes on to the renderer, while detach() drops the component
 * and settings registrations and releases the renderer's resources. Keeping VTK resources on from
 * the constructor makes Delete() do nothing until detach() turns that off.
 */
package it.drarivo.imageviewer.display;

import app.viewer.ViewerSettings;
import app.viewer.SettingsChangeListener;
import app.viewer.VolumeBuilder;
import app.viewer.RayCastSettings;
import app.viewer.VolumePreset;

import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import vtk.rendering.jogl.vtkJoglCanvasComponent;
import vtk.vtkRenderWindow;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkRenderer;
import vtk.vtkVolumeMapper;

public class Volume3DCanvas
    extends vtkJoglCanvasComponent 
    implements SettingsChangeListener, VolumeViewer, ComponentListener, MouseListener, MouseMotionListener
{

	/**
	 * Receives almost every call below; it is given this canvas when it is built.
	 */
	private final VolumeRenderer controller;
	
	public Volume3DCanvas(ViewerPanel2 viewer, VolumeBuilder settings) {
		super();
		
	    installGlListener();
	    // Keeps the VTK objects alive through Delete() calls until detach() clears this flag.
	    this.setKeepVTKResources(true);

	    // Removes the canvas's key listeners, so key presses no longer reach the handlers
	    // installed by the superclass.
	    removeKeyListeners();
		
	    this.controller = new VolumeRenderer(viewer, this, settings);
	}
	
	public void attach() {
    	this.controller.setBlackBackground();
    	getCanvas().addComponentListener(this);
    	// Strips every existing wheel, mouse and motion listener, so only this class's handlers
    	// below receive mouse input.
    	for(MouseWheelListener toRemove: getCanvas().getMouseWheelListeners()) {
            getCanvas().removeMouseWheelListener(toRemove);
        }
        for(MouseListener toRemove: getCanvas().getMouseListeners()) {
            getCanvas().removeMouseListener(toRemove);
        }
        for(MouseMotionListener toRemove: getCanvas().getMouseMotionListeners()) {
            getCanvas().removeMouseMotionListener(toRemove);
        }
        getCanvas().addMouseListener(this);
        getCanvas().addMouseMotionListener(this);
    	// Paired with the removal in detach(); without it the settings callbacks below would never
    	// fire.
    	ViewerSettings.getInstance().addImageDisplayListener(this);
    	
	}
	
	public void detach() {
		this.inRenderCall = true;
        // Turning the flag off lets a later Delete() really free the VTK objects.
        this.setKeepVTKResources(false);
		this.controller.releaseResources();
    	getCanvas().removeComponentListener(this);
		ViewerSettings.getInstance().removeImageDisplayListener(this);
	}
	
	@Override
	public void Delete() {
		// While resources are kept, the VTK objects survive a Delete() call.
		if (this.keepVTKResources) {
	            return;
	    }

	    // The superclass delete and the clearing of the GL listener and both window references run
	    // under the lock, so other code holding the same lock does not see them half done.
	    lock.lock();

	    this.inRenderCall = true;
		super.Delete();	    
	    this.glEventListener = null;
	    this.glRenderWindow = null;
	    this.renderWindow = null;
	    lock.unlock();
	}
	
    private void installGlListener() {
        // Only the init callback does anything: it makes the GL context current if needed and logs
        // the thread and GL profile; the other callbacks are empty.
        GLEventListener additionalGlListener = new GLEventListener() {
        
            
            @Override
            public void init(GLAutoDrawable drawable) {
                GLContext ctx = drawable.getContext();
                if (!ctx.isCurrent()) {
                    ctx.makeCurrent();
                }
                System.out.println(System.currentTimeMillis() + ") Volume3DViewerJoglCanvas.additionalGlListener.init()\n" + 
                        "  currentThread: " + Thread.currentThread().getId() + ", isEDT: " + SwingUtilities.isEventDispatchThread() + "\n" + 
                        "  glRenderWindow: " + glRenderWindow + "\n" +
                        "  glProfile: " + drawable.getGLProfile().toString() + "\n" + 
                        "  ctx: " + ctx.toString());
            }
            
            @Override
            public void dispose(GLAutoDrawable drawable) {
            }
            
            @Override
            public void display(GLAutoDrawable drawable) {
            }
            
            @Override
            public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
            }
        };
        ((GLCanvas)this.getComponent()).addGLEventListener(additionalGlListener);
    }
    
	private void removeKeyListeners()
	{
		KeyListener kl[] = this.getCanvas().getKeyListeners();
		// Guards against a null listener array before removing each listener.
		if( kl  != null )
		{
			for( KeyListener l : kl )
				this.getCanvas().removeKeyListener(l);
		}
	}
	
	public VolumeRenderer getDelegate() {
		return this.controller;
	}

	@Override
	public VolumeBuilder getSettings() {
		return this.controller.getVolumeData();
	}

	@Override
	public Component getCanvas() {
		return super.getComponent();
	}

	@Override
	public vtkVolumeMapper getVolumeMapper() {
		return this.controller.getMapper();
	}

	@Override
	public vtkRenderWindowInteractor getInteractor() {
		return this.getRenderWindowInteractor();
	}

	@Override
	public vtkRenderer getRenderer2() {
		return this.getRenderer();
	}

	@Override
	public vtkRenderWindow getRenderWindow2() {
		// Returns the field directly, which is null after Delete() has run.
		return this.glRenderWindow;
	}

	@Override
	public void render() {
		this.Render();
	}

	@Override
	public void setUpdateRate2(double value) {
		// Sets both the still and interactive update rates of the forwarder to the same value.
		this.getInteractor().SetDesiredUpdateRate(value);
		this.getInteractorForwarder().setUpdateRate(value, value);
	}

	@Override
	public void startAnimation() {
		// Animation switches the controller to its fixed-point mapper, and stopAnimation switches
		// back to the GPU mapper.
		this.controller.createFixedPointMapper();
		
	}

	@Override
	public void stopAnimation() {
		this.controller.createGpuMapper();
	}

	@Override
	public void addListener(ViewerListener listener) {
		this.controller.addListener(listener);
	}

	@Override
	public BufferedImage getSnapshot() {
		return this.controller.captureScreenshot();
	}

	@Override
	public void flush() {
	}

	@Override
	public RayCastSettings getAnnotations() {
		return this.controller.getRenderSettings();
	}
	
	@Override
	public void resetCamera() {
		this.controller.applyRenderSettings();
	}
	
	@Override
	public VolumePreset getViewState() {
		return this.controller.getWindowLevel();
	}

	@Override
	public void setViewState(VolumePreset state) {
		this.controller.setWindowLevel(state);
	}
	
	@Override
	public void refresh() {
		this.controller.applyVolumeProperty();
	}

	@Override
	public void resetView() {
		this.controller.resetCropping();
	}

	@Override
	public void setInteractive(boolean value) {
		this.controller.setCroppingEnabled(value);
	}

	@Override
	public void setShowAnnotations(boolean value) {
		this.controller.resetObliqueView(value);
	}

	@Override
	public void setShowMeasurements(boolean value) {
		this.controller.resetCoronalView(value);
	}

	@Override
	public void setShowReferenceLines(boolean value) {
		this.controller.resetAxialView(value);
	}

	@Override
	public void setShowKeyImage(boolean value) {
		this.controller.resetSagittalView(value);
	}

	@Override
	public void setThreshold(double value) {
		// These four setters pass their value to the controller's rotateAzimuth, rollCamera,
		// elevateCamera and zoomCamera respectively, not to anything matching their names.
		this.controller.rotateAzimuth(value);
	}

	@Override
	public void setOpacity(double value) {
		this.controller.rollCamera(value);
	}

	@Override
	public void setBrightness(double value) {
		this.controller.elevateCamera(value);
	}

	@Override
	public void setContrast(double value) {
		this.controller.zoomCamera(value);
	}
	
	@Override
	public void componentResized(ComponentEvent e) {
		// Only the first resize before the controller is initialized triggers initialization;
		// later resizes do nothing here.
		if (!this.isLayoutValid()) {
			this.relayout();
		}
	}
	
	public boolean isLayoutValid() {
		return this.controller.isInitialized();
	}
	
	
	public void relayout() {
		this.controller.initialize();
	}
	
	@Override
	public void mousePressed(MouseEvent e) {
		// Right-button presses start the controller's drag; every other button goes to the VTK
		// interactor.
		if (SwingUtilities.isRightMouseButton(e)) {
			this.controller.startDrag(e);
		} else {
			this.getInteractorForwarder().mousePressed(e);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (SwingUtilities.isRightMouseButton(e)) {
			this.controller.endDrag(e);
		} else {
			this.getInteractorForwarder().mouseReleased(e);
		}
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		// Right-button clicks are dropped, since the press and release already went to the
		// controller.
		if (!SwingUtilities.isRightMouseButton(e)) {
			this.getInteractorForwarder().mouseClicked(e);
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		this.getInteractorForwarder().mouseEntered(e);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		this.getInteractorForwarder().mouseExited(e);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (SwingUtilities.isRightMouseButton(e)) {
			// Right-button drags adjust window and level through the controller.
			this.controller.dragWindowLevel(e);
		} else {
			this.getInteractorForwarder().mouseDragged(e);
		}
	}

	// plain moves are forwarded to the interactor as drags
	@Override
	public void mouseMoved(MouseEvent e) {
		this.getInteractorForwarder().mouseDragged(e);
	}	
	
	
	@Override
	public void imageDisplaySettingsChanged() {
		// All settings-change callbacks are forwarded unchanged to the controller.
		this.controller.imageDisplaySettingsChanged();
	}

	@Override
	public void refLinesSettingsChanged() {
		this.controller.refLinesSettingsChanged();
	}

	@Override
	public void measSettingsChanged() {
		this.controller.measSettingsChanged();
	}

	@Override
	public void annotSettingsChanged() {
		this.controller.annotSettingsChanged();
	}

	@Override
	public void toggleKeyImageActionChanged() {
		this.controller.toggleKeyImageActionChanged();
	}

	@Override
	public void resetActionChanged() {
		this.controller.resetActionChanged();
	}

	@Override
	public void componentHidden(ComponentEvent e) {}

	@Override
	public void componentMoved(ComponentEvent e) {}

	@Override
	public void componentShown(ComponentEvent e) {}

}
