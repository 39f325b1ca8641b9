/*
 * Heavyweight AWT GLCanvas that serves as a DisplayComponent for the multi-plane 3D view. Its
 * superclass owns the VTK render window, interactor and renderer, and nearly every view call is
 * handed to a MultiPlaneView created at the end of the constructor. The constructor keeps VTK
 * resources alive, so Delete() does nothing until detach() clears that flag and disposes the
 * delegate; only then does Delete() release the native side under the superclass lock. Key
 * listeners are stripped at construction and mouse-wheel listeners in attach().
 */
package it.drarivo.imageviewer.display;

import app.viewer.VolumeBuilder;

import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;

import javax.swing.SwingUtilities;

import vtk.rendering.jogl.vtkJoglCanvasComponent;
import vtk.vtkNeoImagePlaneWidget;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkRenderer;

public class MPR3DViewerJoglCanvas extends vtkJoglCanvasComponent implements DisplayComponent, ComponentListener 
{
	
	/**
	 * Does the actual view work on this component and the volume given at construction; final, so
	 * it stays the same object for the component's lifetime.
	 */
	private final MultiPlaneView delegate;

	
	public MPR3DViewerJoglCanvas( ImageViewPanel parent, VolumeBuilder volume)
	{
		super();
		
		installGlListener();
		// From here until detach(), a call to Delete() returns early and leaves the VTK objects
		// intact.
		setKeepVTKResources(true);
	    // Runs after super(), so it removes any key listener the superclass has already put on the
	    // AWT component.
	    removeKeyListeners();
	    

	    delegate = new MultiPlaneView( parent, this, volume);
	}

	
	@Override
	public void attach()
	{
		delegate.clearBackground();
		
		// Each attach() adds this as a component listener again, so pair it with exactly one
		// detach(); the component callbacks below are empty.
		getPanel().addComponentListener(this);

		// Do not allow mouse wheel operation on vtk panel
        MouseWheelListener[] wheelListeners = ((GLCanvas)uiComponent).getMouseWheelListeners();
        for (MouseWheelListener wheelListener : wheelListeners)
        {
            ((GLCanvas)uiComponent).removeMouseWheelListener(wheelListener);
        }
	}
	
    @Override
    public void detach()
    {
	 	// Sets inRenderCall before teardown, then lifts the keep flag so that the next Delete()
	 	// releases VTK resources, disposes the delegate and unregisters the component listener.
	 	this.inRenderCall = true;
		
		setKeepVTKResources(false);
	     	     	
	    delegate.dispose();
		
		getPanel().removeComponentListener( this);
    }
	
		
    @Override
    public void Delete()
    {
		// Returns without freeing anything while keepVTKResources is set.
		if(keepVTKResources)
			return;
		
    	// Holds the superclass lock across the native Delete() and the clearing of the GL
    	// listener, GL render window and render window references.
    	lock.lock();
		this.inRenderCall = true;
		
		super.Delete();
		this.glEventListener = null;
		this.glRenderWindow = null;
		this.renderWindow = null;

    	lock.unlock();
    }

	private void installGlListener()
	{
		// Only init() does work, making the context current if needed and printing a time, thread
		// and context line to standard output; reshape, display and dispose are left empty.
		GLEventListener additionalGlListener = new GLEventListener() 
	    {
	        @Override
	        public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) 
	        {
	        }
	        
	        @Override
	        public void display(GLAutoDrawable drawable) 
	        {
	        	
	        }
	        
	        @Override
	        public void dispose(GLAutoDrawable drawable) 
	        {
	        }


			@Override
			public void init(GLAutoDrawable drawable) 
			{
				// Make the drawable's GL context current before its first use
				GLContext ctx = drawable.getContext();
				if(!ctx.isCurrent()){
					ctx.makeCurrent();
				}
				System.out.println( System.currentTimeMillis() + ") MPR3DViewerJoglCanvas.additionalGlListener.init()"
					 + "\n  currentThread: " + Thread.currentThread().getId() + ", isEDT: "
					 + SwingUtilities.isEventDispatchThread()
					 + "\n  glRenderWindow: " + glRenderWindow
					 + "\n  glProfile: " + drawable.getGLProfile().toString()
					 + "\n  ctx: " + ctx.toString() );
			}
	    };
		
	    ((GLCanvas)getComponent()).addGLEventListener(additionalGlListener);
		
	}

	private void removeKeyListeners()
	{
		KeyListener[] l = getPanel().getKeyListeners();
		if(l != null)
		{
			for(KeyListener k: l){
				getPanel().removeKeyListener( k);
			}
		}
	}

	
	@Override
	public VolumeBuilder getController()
	{
		return delegate.getVolume();
	}

	public MultiPlaneView getDelegate()
	{
		return delegate;
	}
	
	@Override
	public Component getPanel()
	{
		// The GLCanvas that callers add to their layout; the key, wheel and component listener
		// changes in this class all act on it.
		return super.getComponent();
	}
	
	@Override
	public vtkRenderWindowInteractor getViewInteractor()
	{
		return super.getRenderWindowInteractor();
	}
	
	
	@Override
	public vtkRenderer getViewRenderer() 
	{
		return super.getRenderer();
	}
	@Override
	public void render()
	{
		Render();
	}

	@Override
	public void Render()
	{
		super.Render();
	}


	// ======================================= 3D FORWARDS ===================================================

	@Override
	public void addListener(DisplayComponentListener listener)
	{
		delegate.addListener(listener);			
	}
	
	@Override
	public void removeListener(DisplayComponentListener listener)
	{
		delegate.removeListener(listener);			
	}

	/**
	 * Forwards that sends cols and rows as the two arguments of moveSliceByVoxels.
	 */
	@Override
	public void setTiling(int cols, int rows)
	{
		delegate.moveSliceByVoxels(cols, rows);			
	}

	@Override
	public void setLevel(int idx, double offset)
	{
		delegate.moveSliceBy(idx, offset);	
	}

	@Override
	public void setRange(int idx, double[] range)
	{
		delegate.translatePlane(idx, range);		
	}

	@Override
	public void setFrame(int idx)
	{
		delegate.scrollSelectedSlice(idx);			
	}

	@Override
	public void setMode(int mode)
	{
		delegate.selectPlane(mode);
	}

	@Override
	public vtkNeoImagePlaneWidget getPlaneWidget(int idx)
	{
		return delegate.getPlaneWidget(idx);			
	}

	@Override
	public void setEnabled(boolean enable)
	{
		delegate.setObliqueView( enable);			
	}

	/**
	 * The four single-value setters map in order to azimuth rotation, roll, elevation and zoom on
	 * the delegate.
	 */
	@Override
	public void setWindowWidth(double width)
	{
		delegate.rotateAzimuth(width);			
	}

	@Override
	public void setWindowCenter(double center)
	{
		delegate.rollCamera(center);			
	}

	@Override
	public void setLowerBound(double center)
	{
		delegate.elevateCamera(center);			
	}

	@Override
	public void setUpperBound(double center)
	{
		delegate.zoomCamera(center);			
	}

	@Override
	public void setImageLevel(int idx, double level)
	{		
		delegate.resizePlane(idx, level);			
	}

	@Override
	public void setPlanes(int idx, double[] viewUp, double[] n1, double[] n2)
	{
		delegate.setPlaneGeometry(idx, viewUp, n1, n2);			
	}

	/**
	 * setImageEnabled, setImageInverted and setImageSelected fit the axial, coronal and sagittal
	 * planes for the index, and setInteractive fits all planes.
	 */
	@Override
	public void setImageEnabled(int idx, boolean enable)
	{
		delegate.fitAxialPlane(idx, enable);			
	}

	@Override
	public void setImageInverted(int idx, boolean enable)
	{
		delegate.fitCoronalPlane(idx, enable);			
	}

	@Override
	public void setImageSelected(int idx, boolean enable)
	{
		delegate.fitSagittalPlane(idx, enable);			
	}

	@Override
	public void setInteractive(boolean enable)
	{
		delegate.fitAllPlanes(enable);			
	}

	/**
	 * Resize, hide, move and show events arrive once attach() registers this listener but are
	 * ignored.
	 */
	@Override
	public void componentResized(ComponentEvent e) 
	{
	}
	
	@Override
	public boolean isInitialized()
	{
		return delegate.isInitialized();			
	}
	
	/**
	 * Synchronized on this component, so two resetView() calls never run delegate.initialize() at
	 * the same time; the other forwards are not synchronized.
	 */
	@Override
	public synchronized void resetView()
	{
		delegate.initialize();
	}
			
	@Override
	public void setPlaneWidgetEnabled(vtkNeoImagePlaneWidget widget, boolean enabled)
	{
		delegate.applyReslice( widget, enabled);			
	}

	@Override
	public void setCropRegion(int idx, double[] axis, double[] p2, double angle, boolean update)
	{
		delegate.rotatePlaneAroundAxis( idx, axis, p2, angle, update);			
	}

	@Override
	public void setLevelAnimated(int idx, double offset, boolean update)
	{
		delegate.rotatePlaneAroundNormal( idx, offset, update);			
	}

    @Override
    public void setImageLocked(int idx, boolean enable)
    {
		delegate.flipPlaneAroundVector2( idx, enable);
    }
    
    @Override
    public void setImageHidden(int idx, boolean hide)
    {
		delegate.flipPlaneAroundVector1( idx, hide);
    }

    @Override
    public void clearImage(int idx)
    {
		delegate.syncWindowLevel( idx);
    }

    /**
     * Slab settings reuse other interface slots: getImageCount reads the slab slice count and
     * setActiveSeries sets it, setActiveImage sets the slab mode, and getZoom and setOffset read
     * and set the slab thickness.
     */
    @Override
    public int getImageCount()
    {
		return delegate.getSlabSlices();
    }
    
	@Override
	public void setActiveSeries(int index)
	{
		delegate.setSlabSlices( index);			
	}

	@Override
	public void setActiveImage(int index)
	{
		delegate.setSlabMode( index);			
	}
	
	@Override
	public double getZoom()
	{
		return delegate.getSlabThickness();
	}
	
	@Override
	public void setOffset(double offset)
	{
		delegate.setSlabThickness( offset);			
	}
	
	@Override
	public void componentHidden(ComponentEvent e) {
		
	}

	@Override
	public void componentMoved(ComponentEvent e) {
		
	}

	@Override
	public void componentShown(ComponentEvent e) {
		
	}
}
