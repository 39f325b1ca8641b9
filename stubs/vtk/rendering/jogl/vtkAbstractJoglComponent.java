/* Stand-in for VTK's vtk.rendering.jogl.vtkAbstractJoglComponent (not in Debian's vtk9.jar): a vtkGenericOpenGLRenderWindow drawn in a JOGL component's GL context. */
package vtk.rendering.jogl;

import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLEventListener;
import java.awt.Component;
import vtk.vtkGenericOpenGLRenderWindow;
import vtk.vtkRenderWindow;
import vtk.rendering.vtkAbstractComponent;
import vtk.rendering.vtkInteractorForwarder;

public abstract class vtkAbstractJoglComponent<T extends Component> extends vtkAbstractComponent<T> {

	protected T uiComponent;
	protected boolean isWindowCreated;
	protected GLEventListener glEventListener;
	protected vtkGenericOpenGLRenderWindow glRenderWindow;
	/** While set, subclasses keep their VTK objects when Delete() is called (e.g. on GL dispose). */
	protected boolean keepVTKResources;
	private boolean renderLocked;

	protected vtkAbstractJoglComponent(vtkRenderWindow renderWindow, T glContainer) {
		super(renderWindow);
		uiComponent = glContainer;
		glRenderWindow = (vtkGenericOpenGLRenderWindow) renderWindow;
		glRenderWindow.SetIsDirect(1);
		glRenderWindow.SetSupportsOpenGL(1);
		glRenderWindow.SetIsCurrent(true);
		// no drawing or pixel reads before init() has set up VTK's GL state in the component's context
		glRenderWindow.SetReadyForRendering(false);

		glEventListener = new GLEventListener() {
			public void init(GLAutoDrawable drawable) {
				isWindowCreated = true;
				GLContext ctx = drawable.getContext();
				if (!ctx.isCurrent())
					ctx.makeCurrent();
				glRenderWindow.SetMapped(1);
				glRenderWindow.SetPosition(0, 0);
				setSize(drawable.getSurfaceWidth(), drawable.getSurfaceHeight());
				glRenderWindow.OpenGLInit();
				glRenderWindow.SetReadyForRendering(true);
			}

			public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
				setSize(width, height);
			}

			public void display(GLAutoDrawable drawable) {
				inRenderCall = true;
				glRenderWindow.Render();
				inRenderCall = false;
			}

			public void dispose(GLAutoDrawable drawable) {
				Delete();
			}
		};

		vtkInteractorForwarder forwarder = getInteractorForwarder();
		uiComponent.addMouseListener(forwarder);
		uiComponent.addMouseMotionListener(forwarder);
		uiComponent.addMouseWheelListener(forwarder);
		uiComponent.addKeyListener(forwarder);

		// renders the interactor and widgets ask for go through the GL component
		getRenderWindowInteractor().EnableRenderOff();
		getRenderWindowInteractor().AddObserver("RenderEvent", this, "Render");
		getRenderer().AddObserver("StartEvent", this, "startEvent");
		getRenderer().AddObserver("EndEvent", this, "endEvent");
	}

	/** Holds the VTK lock while VTK renders on its own; a lock its caller holds (e.g. the interactor forwarder's) is left to it. */
	public void startEvent() {
		renderLocked = !getVTKLock().isHeldByCurrentThread();
		if (renderLocked)
			getVTKLock().lock();
	}

	public void endEvent() {
		if (renderLocked && getVTKLock().isHeldByCurrentThread())
			getVTKLock().unlock();
		renderLocked = false;
	}

	public void setKeepVTKResources(boolean keepVTKResources) {
		this.keepVTKResources = keepVTKResources;
	}

	/** Draws through the GL component; VTK takes the VTK lock itself while it renders (start/end events). */
	public void Render() {
		if (inRenderCall || renderer == null || renderWindow == null)
			return;
		inRenderCall = true;
		try {
			((GLAutoDrawable) uiComponent).display();
		} finally {
			inRenderCall = false;
		}
	}

	public boolean isWindowSet() {
		return isWindowCreated;
	}

	public T getComponent() {
		return uiComponent;
	}
}
