/*
 * Abstract base for docked viewer panels: it holds the owning viewer, the screen panel and the
 * current display state, and gives each instance a sequential id from a static counter. Subclasses
 * supply the lifecycle methods and the panel and dockable frame they show.
 */
package it.drarivo.imageviewer.display;

import com.jidesoft.docking.DockableFrame;

import it.drarivo.imageviewer.ImageViewer;

import javax.swing.JPanel;

public abstract class ViewerPanel extends JPanel{

	protected ImageViewer viewer = null;
	protected ScreenDisplayPanel series = null;
	protected ImageDisplayPanel state = null;
	
	/**
	 * Guards instanceCounter so panels built on different threads never receive the same id.
	 */
	protected static final Object lock = new Object();
	protected static int instanceCounter = 0;
	
	protected int id = 0;
	
	public ViewerPanel(ImageViewer viewer, ScreenDisplayPanel series){
		synchronized(lock){
			id = instanceCounter;
			instanceCounter++;		
		}
		
		this.viewer = viewer;
		this.series = series;
		this.setFocusable(true);
	}
	
	/**
	 * Later panels get ids from 0 again, so ids are unique only since the last reset.
	 */
	public static void resetCounter(){
		instanceCounter = 0;
	}
	
	public void onHide(){
		
	}
		
	public ImageViewer getViewer(){
		return viewer;
	}
	
	
	public abstract void reset();
	public abstract void dispose();
	public abstract void load();
	public abstract void save();
	
	/**
	 * Get the panel containing the view
	 */
	public abstract JPanel getPanel();
	
	/**
	 * Get the DockableFrame for the specified viewer
	 */
	public abstract DockableFrame getDockableFrame(); 
	
	public int getId(){
		return id;
	}
	
	/**
	 * Get the current ScreenDisplayPanel
	 */
	public ScreenDisplayPanel getSeries() {
		return series;
	}
	
	public ImageDisplayPanel getState()
	{
		return state;
	}
	
	/**
	 * Set the current ScreenDisplayPanel
	 */
	public void setSeries(ScreenDisplayPanel series) {
		// Handle null case
		if((this.series == null) && (series == null)) {
			return;
		}
		
		// Handle equal case
		if((this.series != null) && (series != null) && this.series.equals(series)) {
			return;
		}
		
		// Only a real change reaches here: null to a panel, a panel to null, or two panels that
		// are not equal.
		ScreenDisplayPanel oldSeries = this.series;
		this.series = series;
		
	}

	public void setState(ImageDisplayPanel state) {
		this.state = state;
		
	}

}
