/*
 * Holds volume ray casting options and pushes them onto a VolumeViewer: the jitter flag goes to
 * the mapper and the sample distance goes to the viewer.
 */
package app.viewer;

import it.drarivo.imageviewer.display.VolumeViewer;
import vtk.vtkOpenGLGPUVolumeRayCastMapper;
import vtk.vtkVolumeMapper;

public class RayCastSettings
{
    private boolean jittering = false;
    private double sampleDistance = 8d;

    public RayCastSettings()
    {
    }

    public void applyTo(VolumeViewer viewer)
    {
        vtkVolumeMapper mapper = viewer.getVolumeMapper();
        // Jittering is set only when the viewer's mapper is a GPU ray cast mapper, while the
        // sample distance is passed on for any mapper type.
        if (mapper instanceof vtkOpenGLGPUVolumeRayCastMapper) {
            vtkOpenGLGPUVolumeRayCastMapper ray = (vtkOpenGLGPUVolumeRayCastMapper) mapper;
            if (isJittering())
                ray.UseJitteringOn();
            else
                ray.UseJitteringOff();
        }
        viewer.setUpdateRate2(getSampleDistance());
    }

    public boolean isJittering()
    {
        return this.jittering;
    }

    public double getSampleDistance()
    {
        return this.sampleDistance;
    }

    public void setJittering(boolean jittering)
    {
        this.jittering = jittering;
    }

    public void setSampleDistance(double sampleDistance)
    {
        this.sampleDistance = sampleDistance;
    }
}
