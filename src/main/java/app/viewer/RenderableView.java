/*
 * Declares what a rendering view offers the Swing panel that hosts it: a component to embed,
 * per-window plane settings keyed by an int window index, camera moves, render colours and
 * opacities, cropping, and registration of ViewListener callbacks. Window and plane indices are
 * plain ints, so callers must agree on their numbering.
 */
package app.viewer;

import java.awt.Component;

import vtk.vtkNeoImagePlaneWidget;

public interface RenderableView
{
    void reset();
    void refresh();
    
    void setEnabled(int window, boolean enable);
    void setSelected(int window, boolean select);
    void setLocked(int window, boolean lock);
    
    void setPlaneAxes(int window, double[] xaxis, double[] yaxis, double[] origin);
    vtkNeoImagePlaneWidget getPlaneWidget(int window);

    void Render();
    
    /**
     * ViewportPanel passes dollyBy a scale factor, so one wheel notch gives 1.02. panBy, zoomBy
     * and tilt get the raw wheel rotation instead.
     */
    void dollyBy(double amount);
    void zoomBy(double amount);
    void tilt(double degrees);
    void panBy(double amount);
    void scrollSlices(int amount);
    void setInverted(int window, boolean invert);
    void setFlipped(int window, boolean flip);
    
    void setCrosshairs(boolean visible);
    
    void setRenderParam(int param, double value);
    void setRenderColor(int key, double[] color);
    void setRenderOpacity(int key, double opacity);
        
    double getPosition();
    
    VolumeBuilder getRenderer();
    
    Component getComponent();

    void addListener(ViewListener listener);
    void removeListener(ViewListener listener);
    
    void setWindow(int width, int level);
        
    int getSliceCount();
    
    void update();
        
    boolean isActive();
    
    void setCrop(int tool, double[] min, double[] max, double step, boolean render);

    void hide(int plane);
    void setThickness(int i, double radius, boolean render);

    void removePlane(int plane);
}
