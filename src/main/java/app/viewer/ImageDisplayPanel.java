package app.viewer;

import it.drarivo.imageviewer.display.MprPanel;
import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ImageDisplayPanel2;
import it.drarivo.imageviewer.display.ScreenDisplayPanel;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ComponentEvent;

/**
 * Class to represent an image display panel showing a <code>DicomImage</code> object.
 */
public class ImageDisplayPanel extends it.drarivo.imageviewer.display.ImageDisplayPanel implements SeriesListener
{
	private MprPanel study = null;

	protected LineAnnotation axialPlane;
	protected LineAnnotation coronalPlane;
	protected LineAnnotation sagittalPlane;
	
	protected ImageMouseHandler mouseHandler = null;
	
    /**
     * Creates a new instance of <code>ImageDisplayPanel</code>.
     */
    public ImageDisplayPanel(ImageViewer parent, MprPanel study, int type)
    {
        super(parent, type);
		
		this.study = study;
    }

	/**
	 * Installs the mouse handler, the plane lines and the drop target.
	 */
	@Override
	public void initPanel()
	{
		super.initPanel();

		// mouse handler
		this.mouseHandler = new ImageMouseHandler(viewer2, this);

		addMouseListener(this.mouseHandler);
		addMouseMotionListener(this.mouseHandler);
		addMouseWheelListener(this.mouseHandler);

		// Indices 0, 1 and 2 pair each line with the view of the same index on the MPR panel.
		axialPlane = new LineAnnotation(viewer2, 0, this, study.getPanel(0));
		coronalPlane = new LineAnnotation(viewer2, 1, this, study.getPanel(1));
		sagittalPlane = new LineAnnotation(viewer2, 2, this, study.getPanel(2));
		
		axialPlane.setHighlighted(true);
		axialPlane.setHandlesVisible(false);
		coronalPlane.setHighlighted(true);
		coronalPlane.setHandlesVisible(false);
		sagittalPlane.setHighlighted(true);
		sagittalPlane.setHandlesVisible(false);
		
		// enable drop operations on panel
		new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this.mouseHandler);
	}

	/**
	 * Removes the mouse listeners.
	 */
	@Override
	public void disposePanel()
	{
		super.disposePanel();
		
		// The mouse handler is null if initPanel never ran.
		if (this.mouseHandler != null)
		{
			removeMouseListener(this.mouseHandler);
			removeMouseMotionListener(this.mouseHandler);
		}
	}
	
	public MprPanel getStudy2()
	{
		return study;
	}

	public void refreshPlanes()
	{
		// refreshPlanes must only be called after initPanel, since the plane fields are not
		// null-checked here.
		axialPlane.updateFromReslice();
		
		coronalPlane.updateFromReslice();

		sagittalPlane.updateFromReslice();

		repaint();
	}
	
    /**
     * Paints lines for loaded volume.
     * @param g2d
     */
    private void paintPlanes(Graphics2D g2d)
    {
        // The plane lines exist only after initPanel, so paint calls before it skip them.
        if (axialPlane != null)
        	axialPlane.paint(g2d, offsetX, offsetY, getZoomFactor());

        if (coronalPlane != null)
        	coronalPlane.paint(g2d, offsetX, offsetY, getZoomFactor());

        if (sagittalPlane != null)
        	sagittalPlane.paint(g2d, offsetX, offsetY, getZoomFactor());
    }
	
    /**
     * Paints the component.
     */
    @Override
    public void paintComponent(Graphics graphics)
    {
        // get the graphic context and the image lock, and check for null
        super.paintComponent(graphics);
        
        // Without an image lock there is no image state, so the plane lines are not painted.
        if (imageLock == null)
            return;

        // paint the plane lines
        Graphics2D g2 = (Graphics2D)graphics;

    	try
    	{
                paintPlanes(g2);
        }
    	catch (Exception ex)
    	{
            // ignore paint problems, don't let them bubble up
        }
    }
	
    /**
     * Reads current slab parameters from the given image panel and applies it to this
     * image panel.
     * @param sourcePanel The source image panel
     */
    @Override
    public void syncSlab(it.drarivo.imageviewer.display.ImageDisplayPanel sourcePanel)
    {
        // check for MPR image panels
        if (!(sourcePanel instanceof ImageDisplayPanel2))
        {
            // Non-MPR source panels use the base class slab logic.
            super.syncSlab(sourcePanel);
        }
        else
        {
            // get the slab type and thickness
            ImageDisplayPanel2 mprPanel = (ImageDisplayPanel2)sourcePanel;

        	// With no image on the source MPR panel there is nothing to take a slab from, so the
        	// call is a no-op.
        	if (mprPanel.getDisplayedImage() == null)
        		return;

        	// set the link between the two displays
        	this.selectedLink = Seam.computeSeam(getDisplayedImage(), sourcePanel.getDisplayedImage());

        	if (this.selectedLink == null)
                return;
        	
        	// Each seam is reset to state 0 before being attached.
        	this.selectedLink.setState(0);        			
			
            if (mprPanel.isSlabEnabled())
            {
                Series series = mprPanel.getDisplayedImage().getSeries();
                int front = 0;
                int back = 0;
            	
                // Slab thickness counts the displayed frame itself, so thickness-1 frames are
                // split around it with the odd one going in front. For thickness 4: front=(3)/2=1,
                // back=1, 1+1<3 so front becomes 2, covering frames current-2 .. current+1.
                front = (mprPanel.getSlabThickness()-1)/2;
            	back = front;
        		if (front+back < mprPanel.getSlabThickness()-1)
        			++front;
        		
                // The slab range is clamped to valid series indices, so near either end the slab
                // is shorter than the requested thickness rather than failing.
                int startInst = Math.max(mprPanel.getDisplayedImage().getCurrentFrame()-front, 0);
                int endInst = Math.min(mprPanel.getDisplayedImage().getCurrentFrame()+back, series.getImageCount()-1);

                DicomImage startImage = series.getImage(startInst);
                DicomImage endImage = series.getImage(endInst);

    			Seam startLink = Seam.computeSeam(getDisplayedImage(), startImage);
    			if (startLink != null)
    				startLink.setState(0);        			

                Seam endLink = Seam.computeSeam(getDisplayedImage(), endImage);
    			if (endLink != null)
    				endLink.setState(0);        			
				
    			// The selected link carries the slab ends as prev/next; either may be null when no
    			// seam can be computed for that end image.
    			this.selectedLink.setPrev(startLink);
    			this.selectedLink.setNext(endLink);
            }
		}
    }

	@Override
	public ScreenDisplayPanel getScreenPanel()
	{
 		// Without an MPR panel there is no screen panel, and callers get null.
 		if (this.study != null)
			return(this.study.getScreenPanel());
		else
			return null;
	}

	
	/**
	 * Returns the current study
	 */
	@Override
	public Study getStudy()
	{
		Study study = null;
		
		MprPanel studyPanel = this.getStudy2();
		if (studyPanel != null)
			study = studyPanel.getVolume();
		
		return study;
	}
	
	/**
	 * Method gets invoked when a new image is added to a series.
	 * @param series The source series 
	 * @param image The newly added image object 
	 */
	@Override
	public void onImageAdded(Series series, DicomImage image)
	{
		AppLogger.getInstance().getLogConfig().debug("ImageDisplayPanelStd.newDICOMImageAdded() - START");

		repaint();
		
		AppLogger.getInstance().getLogConfig().debug("ImageDisplayPanelStd.newDICOMImageAdded() - END");
	}

	/**
	 * Method gets invoked when an image is replaced by another one.
	 * @param series The source series 
	 * @param oldImage The previous image object 
	 * @param newImage The new replacement image object 
	 */
	@Override
	public void onImageReplaced(Series series, DicomImage oldImage, DicomImage newImage)
	{
		// Only a replacement of the image shown here swaps the display; oldImage must not be null.
		if (oldImage.equals(image))
		{
			setCurrentImage(newImage, true);
		}
	}

	/**
	 * Method gets invoked when the selected state of an series changes.
	 * @param series The source series 
	 * @param selected The new selected state 
	 */
	@Override
	public void onSelectedChanged(Series series, boolean selected) 
    {
    }

	/**
	 * Method gets invoked when the cine state of an series changes.
	 * @param series The source series 
	 * @param cine The new cine state 
	 */
	@Override
	public void onCineChanged(Series series, boolean cine) 
	{
	}

	/**
	 * Updates the current listener list
	 * @param oldImage The previous image object
	 * @param newImage The new image object
	 */
	@Override
	protected void updateListeners(DicomImage oldImage, DicomImage newImage)
	{
		// The same image, or null to null, needs no re-registration; this also keeps the panel
		// from being added twice to the same listener lists.
		if (((oldImage != null) && (oldImage.equals(newImage))))
			return;
		
		if ((oldImage == null) && (newImage == null))
			return;

		// remove previous listener
		if (oldImage != null)
		{
		    oldImage.removeListener(this);
		    // The panel listens to both the image and its series, so both registrations are moved
		    // together.
		    oldImage.getSeries().removeListener(this);
		}
		
		// add new listener
		if (newImage != null)
		{
		    newImage.addListener(this);
		    newImage.getSeries().addListener(this);
		}
	}
	
	@Override
	public void componentResized(ComponentEvent componentEvent)
	{
		super.componentResized(componentEvent);
	}
	
	@Override
	public void componentMoved(ComponentEvent componentEvent)
	{
		super.componentMoved(componentEvent);
	}
	
	@Override
	public void componentShown(ComponentEvent componentEvent)
	{
		super.componentShown(componentEvent);
	}
	
	/**
	 * Sets the horizontal alignment and repaints when it changes.
	 */
	@Override
	public void setHorizontalAlign(final int aAlignment)
	{
		if (horizontalAlign != aAlignment)
		{
			horizontalAlign = aAlignment;
			
			repaint();
		}
	}
	
	/**
	 * Sets the current DICOM image object to be displayed.
	 * @param image The DICOM image object to be displayed
	 * @param repaint The value of the repaint flag
	 */
	@Override
	public void setCurrentImage(final DicomImage image, final boolean repaint)
	{
		DicomImage oldImage = null;
		Series previousSeries = null;
		
		// The image swap and listener update happen under imageLock so painting and the deferred
		// runnable never see a half-updated image.
		synchronized(imageLock)
		{
			// save previous image
			oldImage = this.image;
			
			// get old series
			if (oldImage != null)
				previousSeries = oldImage.getSeries();

			// get new series
			Series newSeries = null;
			if (image != null)
				newSeries = image.getSeries();
			
			// set current image object
			this.image = image;
	
			// update listener list
			updateListeners(oldImage, image);

			// run later on event thread
			SwingUtils.runOnEventThread(new Runnable()
			{
				public void run()
				{
					synchronized (imageLock)
					{
						float newZoom = getZoomFactor();
						
						if (ImageDisplayPanel.this.image != null)
						{
							// A positive zoom override wins over fit-to-panel, but only once the
							// image state is at least 1; otherwise the current zoom is kept.
							if ((zoomOverride > 0) && ImageDisplayPanel.this.image.getState() >= 1)
							{
								newZoom = zoomOverride;
							}
							else if (isFitToPanel() && (ImageDisplayPanel.this.image.getState() >= 1))
							{
								newZoom = getFitZoomFactor();
							}
						}
						else
						{
							// With no image the zoom falls back to 1.
							newZoom = 1f;
						}
	
						if (newZoom != getZoomFactor())
						{
							setZoomFactor(newZoom);
						}
	
						// apply transformations to image
						ImageTransformer.applyByPrefix(image, annotationText, annotationTextSecondary, false);

						// render the scaled image
						renderScaledImage();
	
						final boolean doRepaint = repaint;
	
						if (doRepaint)
						{
							repaint();
						}
						
						// set current position
						if ((panXOverride != Integer.MIN_VALUE) && (panYOverride != Integer.MIN_VALUE))
						{
							setCrossPosition(panXOverride, panYOverride);
						}
					}
				}
			},
			false);
		}

		// check for image change
		if (!ObjectUtil.equalsNullSafe(oldImage, image))
		{
			// notify listeners
			notifyImageReplaced(this, oldImage, image);
		}
		
    }

	/**
	 * Sets the current DICOM image object to be displayed.
	 * @param image The DICOM image object to be displayed
	 * @param zoom The zoom factor to apply
	 * @param fitToPanel The value of the fit to panel flag
	 * @param repaint The value of the repaint flag
	 */
	@Override
	public void setCurrentImage(final DicomImage image, final float zoom, final boolean fitToPanel, final boolean repaint)
	{
		DicomImage oldImage = null;
		Series previousSeries = null;
		
		synchronized(imageLock)
		{
			// save previous image
			oldImage = this.image;
			
			// get old series
			if (oldImage != null)
				previousSeries = oldImage.getSeries();

			// get new series
			Series newSeries = null;
			if (image != null)
				newSeries = image.getSeries();
			
			// set current image object
			this.image = image;
	
			// update listener lists
			updateListeners(oldImage, image);

			// run later on event thread
			SwingUtils.runOnEventThread(new Runnable()
			{
				public void run()
				{
					synchronized (imageLock)
					{
						// Unlike the two-argument overload, the caller's zoom is the starting
						// value here, not the panel's current zoom.
						float newZoom = zoom;
						
						if (ImageDisplayPanel.this.image != null)
						{
							if ((zoomOverride > 0) && ImageDisplayPanel.this.image.getState() >= 1)
							{
								newZoom = zoomOverride;
							}
							else if (fitToPanel && (ImageDisplayPanel.this.image.getState() >= 1))
							{
								newZoom = getFitZoomFactor();
							}
						}
						else
						{
							newZoom = 1f;
						}
	
						if (newZoom != getZoomFactor())
						{
							setZoomFactor(newZoom);
						}
	
						// apply transformations to image
						ImageTransformer.applyByPrefix(image, annotationText, annotationTextSecondary, false);

						// render the scaled image
						renderScaledImage();
	
						// A zoom override also turns fit-to-panel off, so a later fit does not
						// undo the override.
						if (zoomOverride > 0)
							setFitToPanel(false);
						else
						{
							setFitToPanel(fitToPanel);
	
							// center image if in fit to panel mode
							if (fitToPanel)
							{
								centerImage();
							}
						}
						
						final boolean doRepaint = repaint;
	
						if (doRepaint)
						{
							repaint();
						}
						
						// set current position
						if ((panXOverride != Integer.MIN_VALUE) && (panYOverride != Integer.MIN_VALUE))
						{
							setCrossPosition(panXOverride, panYOverride);
						}
					}
				}
			},
			false);
		}

		// check for image change
		if (!ObjectUtil.equalsNullSafe(oldImage, image))
		{
			// notify listeners
			notifyImageReplaced(this, oldImage, image);
		}
    }

}
