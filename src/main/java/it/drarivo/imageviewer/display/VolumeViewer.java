/*
 * Defines what a volume viewer panel offers its callers: the VTK mapper, interactor, renderer and
 * render window, rendering and update-rate control, attaching and detaching the canvas, listener
 * registration, snapshots, and setters for view options and camera values. Volume3DCanvas
 * implements it by forwarding most calls to a VolumeRenderer.
 */
package it.drarivo.imageviewer.display;

import app.viewer.RayCastSettings;
import app.viewer.VolumeBuilder;
import app.viewer.VolumePreset;

import java.awt.Component;
import java.awt.image.BufferedImage;

import vtk.vtkRenderWindow;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkRenderer;
import vtk.vtkVolumeMapper;

public interface VolumeViewer {
	
	vtkVolumeMapper getVolumeMapper();
	vtkRenderWindowInteractor getInteractor();
	vtkRenderer getRenderer2();
	vtkRenderWindow getRenderWindow2();
	void render();
	void setUpdateRate2(double updateRate);
	void stopAnimation();
	void startAnimation();
	void detach();
	void addListener(ViewerListener listener);
	Component getCanvas();
	void flush();
	VolumeBuilder getSettings();
	BufferedImage getSnapshot();
	void setInteractive(boolean value);
	void resetView();
	void setShowAnnotations(boolean value);
	void setShowMeasurements(boolean value);
	void setShowReferenceLines(boolean value);
	void setShowKeyImage(boolean value);
	void setThreshold(double value);
	void setOpacity(double value);
	void setBrightness(double value);
	void setContrast(double value);
	RayCastSettings getAnnotations();
	void resetCamera();
	VolumePreset getViewState();
	void setViewState(VolumePreset state);
	void refresh();
	void attach();
	
}
