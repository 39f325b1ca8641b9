/*
 * Shows one image of a print layout document in a zoomable panel built on ImageDisplayPanel.
 * setImage swaps the displayed image under imageLock, moves the panel's listener registration from
 * the old image and series to the new ones, and schedules rescaling and repaint on the event
 * thread; the series callbacks in turn call setImage when the shown image is replaced.
 * paintComponent draws either a hatched placeholder or the image frame followed by a fixed
 * sequence of overlay layers through getBurnerId(), sized to one page cell of the document.
 * zoomByStep moves the zoom in 0.05 steps of the fit-to-panel zoom while keeping an alignment
 * anchor in place, and resolve reports that ratio as overlay text.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.ScreenDisplayPanel;
import it.drarivo.imageviewer.widgets.HighlightBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.RenderingHints;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class ImagePanel extends ImageDisplayPanel implements SeriesListener {
	
   /**
    * Layout document supplying page size, rows, columns and frame colour used while painting.
    */
   protected PrintLayoutPanel2 document;
   /**
    * Created in initPanel, so it stays null until then; disposePanel checks for that.
    */
   protected ViewerInputListener mouseHandler = null;

   public ImagePanel(ImageViewer imageViewer, PrintLayoutPanel2 doc, int initCurrentZoom) {
      super(imageViewer, initCurrentZoom);
      this.document = doc;
   }

   public void initPanel() {
      super.initPanel();
    
      // One handler serves mouse, motion, wheel and drag-and-drop events; initPanel has to run
      // after construction for the panel to respond to input.
      mouseHandler = new ViewerInputListener(viewer2, this);

      addMouseListener(mouseHandler);
      addMouseMotionListener(mouseHandler);
      addMouseWheelListener(mouseHandler);

      // add the drop target support
      new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, mouseHandler);
   }
   
   public void disposePanel() {
	   super.disposePanel();
	   // Guards against a panel disposed before initPanel created the handler.
	   if(mouseHandler != null) {
		   this.removeMouseListener(mouseHandler);
		   this.removeMouseMotionListener(mouseHandler);		   
	   }
   }   

   public ScreenDisplayPanel getImageRenderer() {
	   // Walks document, model, data source and series; returns null when there is no document.
	   ScreenDisplayPanel imageRenderer = null;
	   if (document != null) {
		   imageRenderer = document.getModel().getDataSource().getSeries();
	   }
	   return imageRenderer;
   }
   
   public Study getStudy() {
      // Null when no image is shown or the image has no series.
      if (image != null) {
         Series series = image.getSeries();
         if (series != null) {
            return series.getStudy();
         }
      }

      return null;
   }
   

	// series listener callbacks
	@Override
	public void onImageAdded(Series s, DicomImage theAddedImage) {
		repaint();
	}

	@Override
	public void onImageReplaced(Series s, DicomImage oldImage, DicomImage newImage) {
		// Only a replacement of the image currently shown matters; it is swapped in with a forced
		// repaint, which also moves the listener registration to the new image.
		if (oldImage.equals(this.image)) {
			setImage(newImage, true);
		}
	}

	@Override
	public void onSelectedChanged(Series s, boolean selected) {
		// do nothing
	}

	@Override
	public void onCineChanged(Series s, boolean flg) {
		// do nothing
	}
	
	protected void swapListeners(DicomImage oldImage, DicomImage newImage) {
		// Nothing to move when the same image (by equals) is set again or when both are null.
		if (oldImage != null && oldImage.equals(newImage))
			return;
		if (oldImage == null && newImage == null)
			return;

		// The panel listens to both the image and its series; both registrations are dropped for
		// the old image and made for the new one, skipping a null series. Example: moving from
		// image A to null only removes the listeners from A and from A's series.
		if (oldImage != null) {
			oldImage.removeListener(this);
			if (oldImage.getSeries() != null)
            oldImage.getSeries().removeListener(this);
		}

		if (newImage != null) {
			newImage.addListener(this);
         if (newImage.getSeries() != null)
            newImage.getSeries().addListener(this);
		}
	}

   public PrintLayoutPanel2 getDocument() {
      return document;
   }
    
   public void setImage(DicomImage img, boolean forceRepaint) {
      
      DicomImage old;
      DicomImage newImage;
      
      // The swap, listener move and rescale happen together under imageLock; the posted repaint
      // re-acquires the same lock on the event thread and runs only when forceRepaint is set.
      synchronized(imageLock) {
         old = image;
         newImage = img;

         image = img;
         swapListeners(old, newImage);
         renderScaledImage();
         final boolean repaintNow = forceRepaint;
         SwingUtils.runOnEventThread(new Runnable() {
            public void run() {
               synchronized(imageLock) {
                  if (repaintNow) {
                     repaint();
                  }
               }
            }
         }, false);
      }
      
      // The replacement event fires outside the lock and only when the image really changed, with
      // nulls handled: setting the same image twice, or null twice, fires nothing.
      if (!ObjectUtil.equalsNullSafe(old, newImage)) {
			fireImageReplaced(this, old, newImage);
      }
   }
    
   public void setImage(final DicomImage img, final float zoom, final boolean fitToWindow, final boolean forceRepaint) {

      DicomImage old;
      DicomImage newImage;
      
      synchronized(imageLock) {
         old = image;
         newImage = img;

         image = img;
         swapListeners(old, newImage);
         
         // Unlike the two-argument setImage, zoom, rescale, fit and centring all run later on the
         // event thread, reading the image field as it is at that time under the lock.
         SwingUtils.runOnEventThread(new Runnable() {
            public void run() {
               synchronized(imageLock) {
                  float newZoom = zoom;
         
                  //obtain the zoom factor of new image to be displayed
                  if (image != null) {
                     if (fitToWindow && img.getState() >= 1) {
                        newZoom = getFitZoomFactor();
                     }
                  }else {
                     newZoom = 1.0f;
                  }
                  
                  if (newZoom != getZoomFactor()) {
                     setZoomFactor(newZoom);
                  }
                  
                  // Rescaling follows the zoom change so the rendered image matches the new
                  // factor; centring happens only in fit mode.
                  renderScaledImage();
                  setFitToPanel(fitToWindow);
                  
                  if (fitToWindow) {
                     centerImage();
                  }
                  
                  if (forceRepaint) {
                     repaint();
                  }
               }
            }
         }, false);
      }
      
      if (!ObjectUtil.equalsNullSafe(old, newImage)) {
			fireImageReplaced(this, old, newImage);
      }
   }

   public void paintComponent(Graphics paintGraphics) {

      // Nothing is drawn while imageLock is null.
      if (imageLock == null) {
         return;
      }

      // The image field is read once so that a concurrent setImage cannot change it in the middle
      // of this paint.
      DicomImage imgDocument = image;
      Graphics2D g2 = (Graphics2D) paintGraphics;
      drawCount = 0;
      // The placeholder is drawn when there is no image, or when the image is loaded (state 1 or
      // more) but no current zoom state exists.
      if (imgDocument == null || (imgDocument.getState() >= 1 && zoomState.getCurrent() == null)) {
         paintBackground(g2);
         return;
      }

      Study study = getStudy();
      if (imgDocument.getState() >= 1) {
         onBeforePaint();
      }
      
      prepareGraphics(g2);

      // Displayed size rounded half up: a 301-pixel-wide image at zoom 1.5 gives 451.5 + 0.5 =
      // 452.
      int w = (int) (imgDocument.getRenderedImage().getWidth() * getZoomFactor() + 0.5);
      int h = (int) (imgDocument.getRenderedImage().getHeight() * getZoomFactor() + 0.5);
      Rectangle2D.Double imageRect = new Rectangle2D.Double(offsetX, offsetY, w, h);
    
      Rectangle2D.Double panelRect = new Rectangle2D.Double(getInsets().left, getInsets().top, getPanelWidth(), getPanelHeight());

      // These fields record the drawable area inside the insets as of this paint.
      contentX = (int) panelRect.x;
      contentY = (int) panelRect.y;
      contentWidth = (int) panelRect.width;
      contentHeight = (int) panelRect.height;

      //visible part of the image
      Rectangle2D.Double iRect = (Rectangle2D.Double) panelRect.createIntersection(imageRect);
      
      // factorX and factorY are the size of one layout cell in page units; dx and dy scale it by
      // the fraction of the panel the visible image covers. Example: page width 800 with 4 columns
      // gives factorX 200, and a visible width of 300 in a 600-wide panel gives dx 100.
      double factorX = document.getPageWidth()/document.getColumns();
      double factorY = document.getPageHeight()/document.getRows();
      
      double dx = factorX * (iRect.width / panelRect.width);
      double dy = factorY * (iRect.height / panelRect.height);
      
      // destRect is the whole cell and visibleBounds only its visible part; the watermark, info
      // table and edge labels use visibleBounds with iRect, while the other layers use destRect
      // with panelRect.
      Rectangle2D.Double destRect = new Rectangle2D.Double(0, 0, factorX, factorY);
      Rectangle2D.Double visibleBounds = new Rectangle2D.Double(0, 0, dx, dy);

      try {
         g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
         g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
         g2.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_SPEED);
         g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
         g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_SPEED);
         g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);

         // Layers are painted in this order so later ones draw on top; an exception in any painter
         // ends the remaining ones for this pass.
         paintFrame(g2, imageRect, panelRect);
         Viewport viewport = new Viewport();
         
         // The overlay text layout is looked up from the image's dataset and passed to the scale
         // bar, grid, info table and edge label painters.
         HangingProtocolFrame htmlGenerator = ViewerSettings.getInstance().getOverlayTexts().findByParams(imgDocument.getDataset());
        
         // Layers that depend on image content are drawn only for images in state 1 or above,
         // while the watermark and info table are drawn for any image.
         if (imgDocument.getState() >= 1) {

            getBurnerId().paintNeighbors(g2, viewport, imgDocument, imageRect, panelRect, destRect, getZoomFactor(), false, true);

            //overlay rendering
            getBurnerId().paintAnnotations(g2, viewport, imgDocument, imageRect, panelRect, destRect, getZoomFactor(), false);

            getBurnerId().paintEndpoints(g2, viewport, imgDocument, null, imageRect, panelRect, destRect, getZoomFactor(), false, selectedLink, selectedLinks, hoverLinks);

            getBurnerId().paintScaleBar(g2, viewport, htmlGenerator, imgDocument, imageRect, panelRect, destRect, getZoomFactor(), false);

            //annotations rendering
            getBurnerId().paintGrid(g2, viewport, htmlGenerator, imgDocument, imageRect, panelRect, destRect, getZoomFactor(), false);

            // labels that could be shown on current labelable image
            spineLabelEntries.clear();
            // The match list is cleared on every paint and rebuilt by matching each spine chain
            // against this image at the current zoom, so it holds results for the current frame
            // only; it is painted only when the study has labels.
            if (study != null && study.getSpineLabelCount() > 0) {
               ArrayList spineLabels = study.getSpineLabels();
               if (spineLabels != null) {
                  for (int i=0; i<spineLabels.size(); i++) {
                     SpineChain spinalChain = (SpineChain) spineLabels.get(i);
                     SpineChain.Result match = spinalChain.match(imgDocument, getZoomFactor());
                     spineLabelEntries.add(match);
                  }
               }

               getBurnerId().paintEffectList(g2, viewport, imgDocument, spineLabelEntries, imageRect, panelRect,	destRect, getZoomFactor(),	false);
            }
         }

         getBurnerId().paintWatermark(g2, viewport, imageRect, iRect, visibleBounds);
         getBurnerId().paintInfoTable(g2, viewport, htmlGenerator, this,imageRect, iRect, visibleBounds, false, getZoomFactor(), false);

         if (imgDocument.getState() >= 1) {
            getBurnerId().paintEdgeLabels(g2, viewport, htmlGenerator, imgDocument, imageRect, iRect, visibleBounds, false, false);
            getBurnerId().paintOverlays(g2, viewport, imgDocument, imageRect, panelRect, destRect, getZoomFactor(), false);
            getBurnerId().paintAnnotationsAfter(g2, viewport, imgDocument, imageRect, panelRect, destRect, getZoomFactor(), false);
            getBurnerId().paintNeighborOutlines(g2, viewport, imgDocument, imageRect, panelRect, destRect, getZoomFactor(), true);
         }
      }catch (Exception ex) {
      }
   }
   
   protected void paintBackground(Graphics2D g2) {

      //hatched background for an empty panel
      Color c = g2.getColor();
      // The frame colour fills the panel first, then light grey diagonals every 20 pixels in both
      // directions form the hatch.
      g2.setColor(document.getFrameColor());
      g2.fillRect(0, 0, getWidth(), getHeight());
      g2.setColor(java.awt.Color.LIGHT_GRAY);
      
      final int LINE_DISTANCE = 20;
      //diagonal lines
      for (int i = -getHeight(); i < getWidth(); i += LINE_DISTANCE) {
         // Starting at -height lets lines whose top lies left of the panel still cross it: with
         // width 100 and height 60, i runs -60, -40, ..., 80, giving eight lines.
         g2.drawLine(i, 0, i + getHeight(), getHeight());
      }

      //diagonal lines
      for (int i = getWidth() + getHeight(); i > 0; i -= LINE_DISTANCE) {
         // The mirror loop starts at width + height and stops before 0: for the same 100x60 panel,
         // i runs 160, 140, ..., 20, again eight lines.
         g2.drawLine(i, 0, i - getHeight(), getHeight());
      }

      //outer edges
      g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
    
      //restore color
      g2.setColor(c);
   }
   
   public void setFocusBorder() {
      // walk up from the focus owner
      Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      while (focusOwner != null) {
         focusOwner = focusOwner.getParent();
      }
      Object panel = null;

      // The panel gets a HighlightBorder in RGB 110, 188, 235.
      setBorder(new HighlightBorder(new Color(110,188,235)));
   }

   /**
    * Removes the selected (active) annotations of the image, or of the shown one when null.
    */
   public void deleteSelection(DicomImage img, boolean repaint) {
      // With both img and the displayed image null, nothing is removed and only the optional
      // repaint happens.
      DicomImage target = (img != null) ? img : getDisplayedImage();
      if (target != null)
         target.removeFreeOverlays();
      if (repaint)
         repaint();
   }
   
	public void zoomByStep(boolean up) {

		// Without a displayed and rendered image there is no fit zoom to step against.
		if (getDisplayedImage() == null || getRenderedImage() == null)
			return;

		float currentZoom = getZoomFactor();
		float fitZoom = getFitZoomFactor();
		// Steps are measured on the ratio to the fit zoom rather than the raw zoom, so a ratio of
		// 1.0 is the fit zoom.
		float currentZoomRatio = currentZoom / fitZoom;
		float newZoomRatio = currentZoomRatio;

		// zoom ratios move in steps of 0.05
		double zoomsAtCurrentZoomRatio = newZoomRatio / 0.05;

		double smallerZoomsAtLowerZoomRatio = Math.floor(zoomsAtCurrentZoomRatio);
		double largerZoomsAtLowerZoomRatio = Math.ceil(zoomsAtCurrentZoomRatio);

		float newZoom = currentZoom;
		if (up) {
			float newZoomRatioFloat;

			// Zooming in goes to the next 0.05 step unless it is 0.2 of a step away or less, then
			// to the one after. Example: ratio 1.03 is 20.6 steps, ceil 21 is 0.4 away, so the
			// ratio becomes 1.05; ratio 1.045 is 20.9 steps, only 0.1 from 21, so it jumps to 22 ×
			// 0.05 = 1.10. A ratio exactly on a step moves one step.
			if (largerZoomsAtLowerZoomRatio - zoomsAtCurrentZoomRatio > 0.2) {
				newZoomRatioFloat = (float) (largerZoomsAtLowerZoomRatio * 0.05);
			} else {
				newZoomRatioFloat = (float) ((largerZoomsAtLowerZoomRatio + 1) * 0.05);
			}

			// Past a ratio of 10 the zoom is left unchanged, so the block below is skipped.
			if (newZoomRatioFloat <= 10.0f) {
				newZoom = newZoomRatioFloat * fitZoom;
			}
		} else {
			float newZoomRatioFloat;

			// Zooming out mirrors this with floor: ratio 1.03 (20.6 steps) drops to 1.00, while
			// 1.005 (20.1 steps) is too close to 20 and drops to 19 × 0.05 = 0.95.
			if (zoomsAtCurrentZoomRatio - smallerZoomsAtLowerZoomRatio > 0.2) {
				newZoomRatioFloat = (float) (smallerZoomsAtLowerZoomRatio * 0.05);
			} else {
				newZoomRatioFloat = (float) ((smallerZoomsAtLowerZoomRatio - 1) * 0.05);
			}

			// A target ratio below 0.1 leaves the zoom unchanged.
			if (newZoomRatioFloat >= 0.1f) {
				newZoom = newZoomRatioFloat * fitZoom;
			}
		}

		if (newZoom != getZoomFactor()) {
			setZoomFactor(newZoom);
			// A manual step leaves fit mode, drops any zoom override and re-renders the image with
			// a repaint before the offset is adjusted.
			setFitToPanel(false);

			clearZoomOverride();
			setImage(image, true);

			int gw = getPanelWidth();
			int gh = getPanelHeight();
			
			// The offsets are negated to get how far the view is scrolled into the image.
			int scaledOffsetX = -offsetX;
			int scaledOffsetY = -offsetY;
			
			int tx = -1;
			int ty = -1;
			
			int newOffsetX;
			int newOffsetY;
			
			// keep the point given by the alignment (0 = left/top, 1 = center, 2 = right/bottom) in place while zooming
			if(getHorizontalAlign() == 1 && getVerticalAlign() == 1) {
				// tx and ty are the image pixel under the anchor at the old zoom; the new offset
				// puts that pixel under the same anchor at the new zoom. Example, centred: panel
				// width 400, offsetX -100, zoom 1.0 to 2.0 gives tx = 100 + 200 = 300 and
				// newOffsetX = 600 - 200 = 400, stored as offset -400.
				tx = (int) Math.round(scaledOffsetX / currentZoom + (float) gw * 0.5 / currentZoom);
				ty = (int) Math.round(scaledOffsetY / currentZoom + (float) gh * 0.5 / currentZoom);
				
				newOffsetX = (int) Math.round(tx * newZoom - (float) gw * 0.5);
				newOffsetY = (int) Math.round(ty * newZoom - (float) gh * 0.5);

			}else if(getHorizontalAlign() == 0 && getVerticalAlign() == 1) {
				tx = Math.round(scaledOffsetX / currentZoom);
				ty = (int) Math.round(scaledOffsetY / currentZoom + (float) gh * 0.5 / currentZoom);
				
				newOffsetX = Math.round(tx * newZoom);
				newOffsetY = (int) Math.round(ty * newZoom - (float) gh * 0.5);
				
			}else if(getHorizontalAlign() == 2 && getVerticalAlign() == 1) {
				tx = Math.round(scaledOffsetX / currentZoom + gw / currentZoom);
				ty = (int) Math.round(scaledOffsetY / currentZoom + (float) gh * 0.5 / currentZoom);
				
				newOffsetX = Math.round(tx * newZoom - gw);
				newOffsetY = (int) Math.round(ty * newZoom - (float) gh * 0.5);					
				
			}else if(getHorizontalAlign() == 1 && getVerticalAlign() == 0) {
				tx = (int) Math.round(scaledOffsetX / currentZoom + (float) gw * 0.5 / currentZoom);
				ty = Math.round(scaledOffsetY / currentZoom);
				
				newOffsetX = (int) Math.round(tx * newZoom - (float) gw * 0.5);
				newOffsetY = Math.round(ty * newZoom);
				
			}else if(getHorizontalAlign() == 0 && getVerticalAlign() == 0) {
				tx = Math.round(scaledOffsetX / currentZoom);
				ty = Math.round(scaledOffsetY / currentZoom);
				
				newOffsetX = Math.round(tx * newZoom);
				newOffsetY = Math.round(ty * newZoom);
				
			}else if(getHorizontalAlign() == 2 && getVerticalAlign() == 0) {
				tx = Math.round(scaledOffsetX / currentZoom + gw / currentZoom);
				ty = Math.round(scaledOffsetY / currentZoom);
				
				newOffsetX = Math.round(tx * newZoom - gw);
				newOffsetY = Math.round(ty * newZoom);					
				
			}else if(getHorizontalAlign() == 1 && getVerticalAlign() == 2) {
				tx = (int) Math.round(scaledOffsetX / currentZoom + (float) gw * 0.5 / currentZoom);
				ty = Math.round(scaledOffsetY / currentZoom + gh / currentZoom);
				
				newOffsetX = (int) Math.round(tx * newZoom - (float) gw * 0.5);
				newOffsetY = Math.round(ty * newZoom - gh);

			}else if(getHorizontalAlign() == 0 && getVerticalAlign() == 2) {
				tx = Math.round(scaledOffsetX / currentZoom);
				ty = Math.round(scaledOffsetY / currentZoom + gh / currentZoom);
				
				newOffsetX = (int) (tx * newZoom);
				newOffsetY = (int) (ty * newZoom - gh);
				
			}else if(getHorizontalAlign() == 2 && getVerticalAlign() == 2) {
				tx = Math.round(scaledOffsetX / currentZoom + gw / currentZoom);
				ty = Math.round(scaledOffsetY / currentZoom + gh / currentZoom);
				
				newOffsetX = Math.round(tx * newZoom - gw);
				newOffsetY = Math.round(ty * newZoom - gh);					
				
			}else {
				// Any other alignment pair falls back to keeping the centre in place.
				tx = (int) Math.round(scaledOffsetX / currentZoom + (float) gw * 0.5 / currentZoom);
				ty = (int) Math.round(scaledOffsetY / currentZoom + (float) gh * 0.5 / currentZoom);
				
				newOffsetX = (int) Math.round(tx * newZoom - (float) gw * 0.5);
				newOffsetY = (int) Math.round(ty * newZoom - (float) gh * 0.5);
			}
			
			setOffset(-newOffsetX, -newOffsetY);
		}
	}

	public String resolve(OverlayTextElement cg) {
		// Element id 2000 is the zoom text: the zoom relative to fit, times 100, passed to
		// FormatUtil.formatFloat with 1 and suffixed with %; zoom 1.5 with fit 0.75 passes 200.
		// All other ids go to the superclass.
		if (cg.getId() == 2000) {
			float fitZoom = getFitZoomFactor();
			float zoom = getZoomFactor();
			float zoomRatio = zoom / fitZoom;
			return FormatUtil.formatFloat(zoomRatio * 100f, 1) + "%";
		}

		return super.resolve(cg);
	}
}
