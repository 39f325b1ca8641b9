/* Stand-in for VTK's vtk.rendering.jogl.vtkJoglCanvasComponent (not in Debian's vtk9.jar): a VTK render window in a heavyweight JOGL GLCanvas. */
package vtk.rendering.jogl;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import vtk.vtkGenericOpenGLRenderWindow;

public class vtkJoglCanvasComponent extends vtkAbstractJoglComponent<GLCanvas> {

	public vtkJoglCanvasComponent() {
		super(new vtkGenericOpenGLRenderWindow(), new GLCanvas(new GLCapabilities(GLProfile.getDefault())));
		getComponent().addGLEventListener(glEventListener);
	}
}
