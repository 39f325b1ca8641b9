/*
 * Contract for a 3D multi-plane view component: callers get its VTK interactor and renderer, the
 * AWT component to place in a layout and the VolumeBuilder behind it, and they register
 * DisplayComponentListener callbacks. In the implementations here, attach() registers a component
 * listener that detach() removes, so the two calls come in pairs.
 */
package it.drarivo.imageviewer.display;

import app.viewer.VolumeBuilder;

import java.awt.Component;

import vtk.vtkNeoImagePlaneWidget;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkRenderer;

public interface DisplayComponent
{

public vtkRenderWindowInteractor getViewInteractor();

public vtkRenderer getViewRenderer();

public void render();

public void detach();										

public void addListener(DisplayComponentListener listener);
public void removeListener(DisplayComponentListener listener);

public Component getPanel();
public VolumeBuilder getController();

/**
 * In the implementations here, the setters from this one on forward to MultiPlaneView operations
 * whose names differ from the setter's: setTiling sends cols and rows to moveSliceByVoxels, and
 * setWindowWidth goes to rotateAzimuth. Read the implementing class before relying on a name here.
 */
public void setTiling(int cols, int rows);

public void setLevel(int idx, double offset);								
public void setRange(int idx, double[] range);								
public void setFrame(int idx);												
public void setImageLevel(int idx, double level);							
public void setPlanes(int idx, double[] viewUp, double[] n1, double[] n2);	
public void setMode(int mode);
public vtkNeoImagePlaneWidget getPlaneWidget(int idx);
public void setEnabled(boolean enable);										
public void setWindowWidth(double width);
public void setWindowCenter(double center);										
public void setLowerBound(double center);									
public void setUpperBound(double center);									
public void setImageEnabled(int idx, boolean enable);						
public void setImageInverted(int idx, boolean enable);						
public void setImageSelected(int idx, boolean enable);						
public void setInteractive(boolean enable);									
public void attach();
public void resetView(); 	
public boolean isInitialized();

public void setCropRegion(int idx, double[] axis, double[] p2, double angle, boolean update);
public void setLevelAnimated(int idx, double offset, boolean update);						
public void setImageLocked(int idx, boolean enable);										
public void setImageHidden(int idx, boolean enable);										
public void clearImage(int idx);
public void setPlaneWidgetEnabled(vtkNeoImagePlaneWidget widget, boolean enabled);			

public int getImageCount();				
public double getZoom();
public void setActiveImage(int idx);	
public void setActiveSeries(int idx);	
public void setOffset(double o);		

}
