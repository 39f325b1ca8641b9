/* Stand-in for VTK's vtk.rendering.jogl.vtkJoglPanelComponent (not in Debian's vtk9.jar): a VTK render window in a lightweight JOGL GLJPanel. */
package vtk.rendering.jogl;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLJPanel;
import vtk.vtkGenericOpenGLRenderWindow;

public class vtkJoglPanelComponent extends vtkAbstractJoglComponent<GLJPanel> {

	public vtkJoglPanelComponent() {
		super(new vtkGenericOpenGLRenderWindow(), new GLJPanel(new GLCapabilities(GLProfile.getDefault())));
		getComponent().addGLEventListener(glEventListener);
	}
}
