package it.drarivo.imageviewer.display;

import app.viewer.RayCastSettings;
import app.viewer.SettingsChangeListener;
import app.viewer.ViewerSettings;
import app.viewer.VolumeBuilder;
import app.viewer.VolumePreset;

import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLJPanel;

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

import vtk.rendering.jogl.vtkJoglPanelComponent;
import vtk.vtkRenderWindow;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkRenderer;
import vtk.vtkVolumeMapper;

/**
 * VTK JOGL panel that implements the volume viewer contract mostly by forwarding to a
 * VolumeRenderer delegate. Several viewer methods map to camera operations: setThreshold rotates
 * the azimuth, setOpacity rolls, setBrightness elevates and setContrast zooms. attach swaps the
 * canvas's mouse listeners for this class's handlers and subscribes to viewer settings. detach
 * releases renderer resources, unsubscribes and clears keepVTKResources so a later Delete really
 * tears VTK down. The volume is initialized lazily on the canvas's first resize.
 */
public class Volume3DJoglPanel extends vtkJoglPanelComponent implements SettingsChangeListener,VolumeViewer, ComponentListener,  MouseListener, MouseMotionListener {

	
	/**
	 * Created once in the constructor; nearly every viewer call is forwarded to it.
	 */
	private final VolumeRenderer delegate;

	public Volume3DJoglPanel( ViewerPanel2 viewer, VolumeBuilder settings ) {

		installGlListener();
		// While this is true, Delete returns without releasing anything, so the VTK objects
		// survive the panel being removed and re-added.
		setKeepVTKResources(true);

		removeKeyListeners();
		
		delegate = new VolumeRenderer( viewer, this, settings );
	}

	@Override
	public void attach() {
		
		delegate.setBlackBackground();
		
		getCanvas().addComponentListener(this);
		
		// Every existing listener, including VTK's defaults, is removed. Wheel listeners are not
		// re-added, so AWT passes wheel events up to the nearest ancestor that handles them.
		for( MouseWheelListener l : getCanvas().getMouseWheelListeners() ) {
			getCanvas().removeMouseWheelListener( l );
		}
		for( MouseListener l : getCanvas().getMouseListeners() ) {
			getCanvas().removeMouseListener( l );
		}
		for( MouseMotionListener l : getCanvas().getMouseMotionListeners() ) {
			getCanvas().removeMouseMotionListener(l);
		}
		getCanvas().addMouseListener(this);
		getCanvas().addMouseMotionListener(this);
		
		ViewerSettings.getInstance().addImageDisplayListener( this );
		
	}

	@Override
	public void detach() {
		
		inRenderCall = true;
		// Clearing the flag lets the next Delete call proceed past its early return.
		setKeepVTKResources( false );
		
		delegate.releaseResources();
		
		getCanvas().removeComponentListener(this);
		
		ViewerSettings.getInstance().removeImageDisplayListener( this ); 
		
	}
	
	
	@Override
	public void Delete() {

		if (keepVTKResources) return;
		
		// The lock is held while the superclass deletes and the GL and render window references
		// are nulled.
		lock.lock();
		inRenderCall = true;


		
		super.Delete();
		
		glEventListener = null;
		glRenderWindow = null;
		renderWindow = null;
		
		lock.unlock();
	}
		

	private void installGlListener() {

		GLEventListener additionalGlListener = new GLEventListener() {

			@Override
			public void init(GLAutoDrawable glAutoDrawable) {

		         GLContext ctx = glAutoDrawable.getContext();

		         // The context is made current if it is not already, before the diagnostic print
		         // reads GL state.
		         if ( ! ctx.isCurrent() ) {
		        		ctx.makeCurrent();
		         }
 
		    	  System.out.println( System.currentTimeMillis() + ") "+
		    			  "Volume3DViewerJoglPanel.additionalGlListener.init()\n"+
		  	    		"  currentThread: " + Thread.currentThread().getId()+", isEDT: "+SwingUtilities.isEventDispatchThread() +"\n"+ 
		  	    		"  glRenderWindow: " + getRenderWindow() +"\n"+ 
		  	    		"  glProfile: " + glAutoDrawable.getGLProfile().toString()+"\n"+
		  	    		"  ctx: " + ctx.toString());
			
			}

			@Override
			public void dispose(GLAutoDrawable glAutoDrawable) {
			}

			@Override
			public void display(GLAutoDrawable glAutoDrawable) {
			}

			@Override
			public void reshape(
				GLAutoDrawable glAutoDrawable, int x, int y,
				int width, int height
			) {
			}
		};

		((GLJPanel) getComponent()).addGLEventListener(additionalGlListener);

	}
	
		
	private void removeKeyListeners() {
		
		KeyListener[] kl = getCanvas().getKeyListeners();
		if ( kl != null ) {
			for( KeyListener l : kl ) {
				getCanvas().removeKeyListener( l );
			}
		}		
	}
	

	public VolumeRenderer getDelegate() {
		return delegate;
	}

	@Override
	public VolumeBuilder getSettings() {
		return delegate.getVolumeData();
	}
	
	@Override
	public Component getCanvas() {
		return getComponent();
	}
	
	
	@Override
	public vtkVolumeMapper getVolumeMapper() {
		return delegate.getMapper();
	}
	
	@Override
	public vtkRenderWindowInteractor getInteractor() {
		return getRenderWindowInteractor();
	}
	
	@Override
	public vtkRenderer getRenderer2() {
		return getRenderer();
	}
	
	@Override
	public vtkRenderWindow getRenderWindow2() {
		return getRenderWindow();
	}
	
	@Override
	public void render() {
		Render();
	}
	
	
	@Override
	public void setUpdateRate2( double v ) {
		getInteractor().SetDesiredUpdateRate( v );
		// The same value is passed to the interactor and to both parameters of the forwarder.
		getInteractorForwarder().setUpdateRate( v, v);
	}
	
	@Override
	public void startAnimation() {
		// Animation swaps in the fixed-point mapper, and stopAnimation switches back to the GPU
		// mapper.
		delegate.createFixedPointMapper();
	}
	
	@Override
	public void stopAnimation() {
		delegate.createGpuMapper();
	}
	
	@Override
	public void addListener( ViewerListener l ) {
		delegate.addListener(l);
	}
	
	@Override
	public BufferedImage getSnapshot() {
		return delegate.captureScreenshot();
	}
	
	
	
	
	@Override
	public void flush() {
		
	}
	
	@Override
	public RayCastSettings getAnnotations() {
		return delegate.getRenderSettings();
	}
	
	@Override
	public void resetCamera() {
		delegate.applyRenderSettings();
	}
	
	
	@Override
	public VolumePreset  getViewState() {
		return delegate.getWindowLevel();
	}

	@Override
	public void setViewState( VolumePreset w ) {
		delegate.setWindowLevel(w );
	}
	
	@Override
	public void refresh() {
		
		delegate.applyVolumeProperty();
	}
	
	
	@Override
	public void setInteractive( boolean b ) {
		delegate.setCroppingEnabled(b);
	}
	
	@Override
	public void resetView() {
		delegate.resetCropping();
	}
	
	
	
	
	
	@Override
	public void setShowAnnotations( boolean reset ) {
		// The four setShow methods reset the oblique, coronal, axial and sagittal views
		// respectively, passing their flag on as the reset argument.
		delegate.resetObliqueView(reset);
	}
	
	@Override
	public void setShowMeasurements( boolean reset ) {
		delegate.resetCoronalView(reset);
	}
	
	@Override
	public void setShowReferenceLines( boolean reset ) {
		delegate.resetAxialView(reset);
	}
	
	@Override
	public void setShowKeyImage(boolean reset) {
		delegate.resetSagittalView(reset);
	}

	
	
	
	@Override
	public void setThreshold( double degree ) {
		// ViewerPanel2's wheel handler calls this in mode 1 with the wheel rotation, so each notch
		// rotates the azimuth by that many degrees.
		delegate.rotateAzimuth(degree);
	}
	
	@Override
	public void setOpacity( double degree ) {
		delegate.rollCamera(degree);
	}
	
	@Override
	public void setBrightness( double degree ) {

		delegate.elevateCamera(degree);
	}
	
	@Override
	public void setContrast( double degree ) {
		// ViewerPanel2 passes a factor such as 0.98 or 1.02 derived from the wheel rotation.
		delegate.zoomCamera(degree);
	}
	
	
	public boolean isVolumeInitialized() {
		return delegate.isInitialized();
	}
	
	public void initializeVolume() {
		delegate.initialize();
	}
	
	
	
	@Override
	public void mousePressed(MouseEvent e) {
		// Right-button press, drag and release go only to the delegate's window-level drag, and
		// VTK never sees them.
		if ( SwingUtilities.isRightMouseButton(e) ) {
			delegate.startDrag(e);
			return;
		}
		
		getInteractorForwarder().mousePressed(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if ( SwingUtilities.isRightMouseButton(e) ) {
			delegate.endDrag(e);
			return;
		}
		
		getInteractorForwarder().mouseReleased(e);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if ( SwingUtilities.isRightMouseButton(e) ) {
			return;
		}
		getInteractorForwarder().mouseClicked(e);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		getInteractorForwarder().mouseEntered(e);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		getInteractorForwarder().mouseExited(e);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if ( SwingUtilities.isRightMouseButton(e) ) {
			delegate.dragWindowLevel(e);
			return;
		}
		
		getInteractorForwarder().mouseDragged(e);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// Mouse moves are forwarded to VTK as drag events.
		getInteractorForwarder().mouseDragged(e);
	}

	@Override
	public void imageDisplaySettingsChanged() {
		delegate.imageDisplaySettingsChanged();
	}

	@Override
	public void refLinesSettingsChanged() {
		delegate.refLinesSettingsChanged();
	}

	@Override
	public void measSettingsChanged() {
		delegate.measSettingsChanged();
	}

	@Override
	public void annotSettingsChanged() {
		delegate.annotSettingsChanged();
	}

	@Override
	public void toggleKeyImageActionChanged() {
		delegate.toggleKeyImageActionChanged();
	}

	@Override
	public void resetActionChanged() {
		delegate.resetActionChanged();
	}
	

	@Override
	public void componentHidden(ComponentEvent e) {
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentResized(ComponentEvent e) {
		// Only the first resize initializes the volume; later resizes find it initialized and skip
		// this step.
		if ( !isVolumeInitialized() ) {
			initializeVolume();
		}
	}

	@Override
	public void componentShown(ComponentEvent e) {
	}
}
