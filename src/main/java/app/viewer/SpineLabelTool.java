/*
 * Places and edits chains of vertebra labels on the images of a study. A left press either grabs
 * an existing mark near the pointer, which a following drag moves in patient space, or adds a new
 * mark to the chain in progress, creating the chain if needed and then registering and selecting
 * it in the study. When the chain holds as many marks as VertebraMark.labels, or on a wheel press,
 * a popup lets the user choose the starting label in ascending or descending order. The chain in
 * progress, the drag anchors and the grabbed mark's original position are shared state, cleared in
 * parts by reset, onRelease, showMenu and updateTarget.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ImageDisplayPanel;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class SpineLabelTool extends Tool
{
	
	/**
	 * Chain that collects new marks over successive presses; it is null until the first mark and
	 * is dropped on a panel change or once the menu has been handled.
	 */
	protected SpineChain spineRange = null;
	protected int startX = -1;
	protected int startY = -1;
	protected int lastX = -1;
	protected int lastY = -1;
	/**
	 * Position of the grabbed mark at press time; each drag adds the image-plane offset to this,
	 * so error does not build up, and -Double.MAX_VALUE in every component means nothing is
	 * grabbed.
	 */
	protected double pointOffset[] = {-Double.MAX_VALUE,-Double.MAX_VALUE,-Double.MAX_VALUE};
	protected VertebraMark selectedPoint = null;
	
	
	public SpineLabelTool(ImageViewer viewer)
	{ super(viewer, "SpineLabel"); }
	
	
	/**
	 * Reads the study from the current canvas, so it relies on updateTarget having set canvas.
	 */
	protected Study getSpineSet()
	{ return canvas.getStudy(); }
	
	
	@Override
	public WindowLevelToolBase createHandler(ViewerFrame frame)
	{ return new SpineLabelToolPanel(frame); }
	
	
	@Override
	public void reset()
	{
		super.reset();
		if (spineRange != null)
		{
			// When the tool resets, a chain with fewer than two marks is removed from its model,
			// so a single stray click leaves no label behind.
			if ((spineRange.size() < 2) && (spineRange.getModel() != null)) spineRange.getModel().removeSpineLabel(spineRange);
			spineRange = null;
		}
		startX = -1;
		startY = -1;
		lastX = -1;
		lastY = -1;
		pointOffset[0] = -Double.MAX_VALUE;
		pointOffset[1] = -Double.MAX_VALUE;
		pointOffset[2] = -Double.MAX_VALUE;
		selectedPoint = null;
	}
	
	
	@Override
	public void onPress(ImageDisplayPanel panel, int viewX, int viewY, int modifier)
	{
		// check the instrument
		if (updateTarget(panel)) return;
		
		// check if we have a hit
		selectedPoint = null;
		cursor = EditTool.crosshairCursor;
		if (canvas != null) canvas.resetOffsets();
		
		// get the model
		Study study = getSpineSet();
		
		// get the current image and abort if null
		DicomImage image = canvas.getImage();
		if (image == null) return;
		
		// up-scale image point
		float zoom = canvas.getZoomFactor();
		// Undoes pan and zoom: with offset 100, zoom 2 and viewX 300, scaledViewX is (300-100)/2 =
		// 100 before mapPointToView turns it into image pixel coordinates.
		int scaledViewX = (int)((((double)viewX)-canvas.getOffsetX())/(zoom));
		int scaledViewY = (int)((((double)viewY)-canvas.getOffsetY())/(zoom));
		
		// convert the point to image coords
		Point ip = image.mapPointToView(scaledViewX,scaledViewY);
		// A point that cannot be mapped ends the press with no mark added.
		if (ip == null) return;
		int imageX = ip.x;
		int imageY = ip.y;
		// The anchors here are in image pixels, because onDrag compares them with mapped image
		// coordinates.
		startX = imageX;
		startY = imageY;
		lastX = startX;
		lastY = startY;
		
		// Searches every hit of every chain result linked to the canvas; isNear tests in view
		// space using the canvas offsets and zoom.
		ArrayList links = canvas.getLinks();
		if (links != null)
		{
			for (int i=0; i<links.size(); i++)
			{
				SpineChain.Result result = ((SpineChain.Result)links.get(i));
				ArrayList hits = result.getHits();
				for (int j=0; j<hits.size(); j++)
				{
					// The first near hit wins: break only leaves the inner loop, so the null check
					// is what stops later results from replacing it.
					if ((selectedPoint == null) && (((VertebraMark.Hit)hits.get(j)).isNear(viewX,viewY,canvas.getOffsetX(),canvas.getOffsetY(),canvas.getZoomFactor())))
					{ 
						selectedPoint = ((VertebraMark.Hit)hits.get(j)).getOwner();
						// The position is copied value by value into pointOffset, so the drag
						// starts from where the mark was grabbed.
						double pt[] = selectedPoint.getPosition();
						pointOffset[0] = pt[0];
						pointOffset[1] = pt[1];
						pointOffset[2] = pt[2];
						cursor = EditTool.moveCursor;
						break;
					}
				}
			}
		}
	
		// check if we are selecting an already created chain
		if (selectedPoint != null)
		{
			// Grabbing an existing mark ends the chain in progress, so the next new mark starts a
			// fresh chain, and the grabbed mark's group becomes the selected chain.
			spineRange = null;
			if (study != null) study.selectSpineLabel(selectedPoint.getGroup());
		}
		else
		{
			// set the new point
			
			// compute the point - get the ID
			String label = image.getDataset().getFrameOfReferenceUidRaw();
			
			// get the normalized image row direction
			double vx = image.getRowX();
			double vy = image.getRowY();
			double vz = image.getRowZ();
			// The direction vectors are normalized so that pixel spacing alone sets the length in
			// patient units.
			double len = Math.sqrt((vx*vx)+(vy*vy)+(vz*vz));
			vx = vx/len;
			vy = vy/len;
			vz = vz/len;

			// get the normalized image column direction
			double wx = image.getColX();
			double wy = image.getColY();
			double wz = image.getColZ();
			len = Math.sqrt((wx*wx)+(wy*wy)+(wz*wz));
			wx = wx/len;
			wy = wy/len;
			wz = wz/len;
			
			// check for invalid geometry
			if ((image.getRowX() == Double.MAX_VALUE) || (image.getRowY() == Double.MAX_VALUE) || (image.getRowZ() == Double.MAX_VALUE) || (image.getColX() == Double.MAX_VALUE) || (image.getColY() == Double.MAX_VALUE) || (image.getColZ() == Double.MAX_VALUE)) return;
			// Zero spacing would put every pixel on the centre point, so such images get no mark;
			// MAX_VALUE in any direction or centre component also aborts the press.
			if ((image.getPixelSpacingX(imageX,imageY) == 0) || (image.getPixelSpacingY(imageX,imageY) == 0)) return;
			// Position = centre + row*x*spacingX + col*y*spacingY; for example, row (1,0,0),
			// column (0,1,0), spacing 0.5 and pixel (10,20) give centre + (5,10,0).
			if ((image.getCenterX() == Double.MAX_VALUE) || (image.getCenterY() == Double.MAX_VALUE) || (image.getCenterZ() == Double.MAX_VALUE)) return;

			// get the image point			
			double[] pt = { image.getCenterX()+(((vx*((double)imageX*image.getPixelSpacingX(imageX,imageY)))+(wx*((double)imageY*image.getPixelSpacingY(imageX,imageY)))))
			               ,image.getCenterY()+(((vy*((double)imageX*image.getPixelSpacingX(imageX,imageY)))+(wy*((double)imageY*image.getPixelSpacingY(imageX,imageY)))))
			               ,image.getCenterZ()+(((vz*((double)imageX*image.getPixelSpacingX(imageX,imageY)))+(wz*((double)imageY*image.getPixelSpacingY(imageX,imageY)))))};
			// A new chain is only created when none is in progress, so consecutive presses extend
			// the same chain.
			if (spineRange == null)
			{
				// create a new range
				spineRange = new SpineChain(study);
			}
			
			// create the vertebra mark
			VertebraMark pointItem = new VertebraMark(study,spineRange,pt,label);
			spineRange.addMark(pointItem);
			
			// add and select the range
			if (study != null)
			{
				// The chain is added and selected after every new mark, so it is the study's
				// selected chain that showMenu reads.
				study.addSpineLabel(spineRange);
				study.selectSpineLabel(spineRange);
			}

			// check if we need to show the menu
			if (spineRange.size() == VertebraMark.labels.length)
			{ showMenu(viewX,viewY); }
		}
	}
	
	
	/**
	 * A wheel press opens the label menu for the study's selected chain at any time, not only when
	 * the chain is full.
	 */
	@Override
	public void onWheelPress(ImageDisplayPanel panel, int viewX, int viewY, int modifier)
	{
		// check the instrument
		updateTarget(panel);
		
		// show the menu
		showMenu(viewX,viewY);
	}
	
	
	
	/**
	 * Only moves a mark grabbed in onPress; otherwise it just records the last image position.
	 */
	@Override
	public void onDrag(ImageDisplayPanel panel, int viewX, int viewY, int modifier)
	{
		// check the instrument
		if (updateTarget(panel)) return;
		
		// get the current image and abort if null
		DicomImage image = canvas.getImage();
		if (image == null) return;
		
		// up-scale image point
		float zoom = canvas.getZoomFactor();
		int scaledViewX = (int)((((double)viewX)-canvas.getOffsetX())/(zoom));
		int scaledViewY = (int)((((double)viewY)-canvas.getOffsetY())/(zoom));
		
		// convert the point to image coords
		Point ip = image.mapPointToView(scaledViewX,scaledViewY);
		if (ip == null) return;
		int imageX = ip.x;
		int imageY = ip.y;
		
		// check if we are moving an existing point
		if (selectedPoint != null)
		{
			// move the point
			int deltaViewX = (imageX - startX);
			int deltaViewY = (imageY - startY);
			// The pixel offset from the press point becomes millimetres along the normalized row
			// and column directions; 4 pixels right at a spacing of 0.7 gives deltaX 2.8.
			double deltaX = ((double)deltaViewX)*image.getPixelSpacingX(imageX,imageY);
			double deltaY = ((double)deltaViewY)*image.getPixelSpacingY(imageX,imageY);
			double vector[] = { image.getRowX(),image.getRowY(),image.getRowZ() };
			VectorMath.normalize(vector);
			double vertical[] = { image.getColX(),image.getColY(),image.getColZ() };
			VectorMath.normalize(vertical);
			// The offsets are applied to the original position in pointOffset, so each event sets
			// an absolute position instead of adding to the previous one.
			double pt[] = {(pointOffset[0]+(vector[0]*deltaX)+(vertical[0]*deltaY)),
			               (pointOffset[1]+(vector[1]*deltaX)+(vertical[1]*deltaY)),
			               (pointOffset[2]+(vector[2]*deltaX)+(vertical[2]*deltaY))};
			selectedPoint.setPosition(pt);
			
			// repaint
			canvas.repaint();
		}
		
		// keep track of last pos
		lastX = imageX;
		lastY = imageY;
	}
	
	
	/**
	 * Highlights only the first mark near the pointer and clears the highlight on every other
	 * mark, switching to the move cursor when a mark is found; without an image or a study, the
	 * highlights are left untouched.
	 */
	@Override
	public void onWheelRelease(ImageDisplayPanel panel, int viewX, int viewY, int modifier)
	{
		// reset to default cursor
		cursor = EditTool.crosshairCursor;
		
		// check the instrument
		updateTarget(panel);
		
		// get the model
		Study study = getSpineSet();
		
		// get the current image and abort if null
		DicomImage image = canvas.getImage();
		if (image == null) return;
		
		// abort without a spine set
		if (study == null) return;
		
		// hit the marks
		int selected = 0;
		ArrayList links = canvas.getLinks();
		if (links != null)
		{
			for (int i=0; i<links.size(); i++)
			{
				SpineChain.Result result = ((SpineChain.Result)links.get(i));
				ArrayList hits = result.getHits();
				for (int j=0; j<hits.size(); j++)
				{
					if ((selected == 0) && (((VertebraMark.Hit)hits.get(j)).isNear(viewX,viewY,canvas.getOffsetX(),canvas.getOffsetY(),canvas.getZoomFactor())))
					{
						selected = 1;
						((VertebraMark.Hit)hits.get(j)).setHighlighted(true);
						cursor = EditTool.moveCursor;
					}
					else { ((VertebraMark.Hit)hits.get(j)).setHighlighted(false); }
				}
			}
		}
	}
	
	
	/**
	 * Ends any grab, but keeps the chain in progress so the next press extends it.
	 */
	@Override
	public void onRelease(ImageDisplayPanel panel, int viewX, int viewY, int modifier)
	{
		// check the instrument
		updateTarget(panel);
		
		// remove the selection
		startX = -1;
		startY = -1;
		lastX = -1;
		lastY = -1;
		pointOffset[0] = -Double.MAX_VALUE;
		pointOffset[1] = -Double.MAX_VALUE;
		pointOffset[2] = -Double.MAX_VALUE;
		selectedPoint = null;
	}
	
	
	/**
	 * On a panel change, drops the chain in progress, the anchors and the grab, then adopts the
	 * panel and returns true, so onPress and onDrag ignore that first event; canvas is only
	 * assigned when the panel changes.
	 */
	protected boolean updateTarget(ImageDisplayPanel panel)
	{
		if (ObjectUtil.equalsNullSafe(panel,canvas) == false)
		{
			spineRange = null;
			startX = -1;
			startY = -1;
			lastX = -1;
			lastY = -1;
			pointOffset[0] = -Double.MAX_VALUE;
			pointOffset[1] = -Double.MAX_VALUE;
			pointOffset[2] = -Double.MAX_VALUE;
			selectedPoint = null;
			canvas = panel;
			return true;
		}
		return false;
	}
	
	
	/**
	 * Builds a popup with two submenus listing the selected chain's possible label ranges; picking
	 * one sets the chain's start label from the text before the first '-'. A selected chain with
	 * fewer than two marks is removed instead, and spineRange is cleared on every path, so the
	 * next press starts a new chain.
	 */
	protected void showMenu(int viewX, int viewY)
	{
		// get the model
		Study study = getSpineSet();
		if (study == null)
		{
			spineRange = null;
			return;
		}
		
		// get the selected label range
		SpineChain chain = study.getSelectedSpineLabel();
		if (chain != null)
		{
			if (chain.size() < 2) study.removeSpineLabel(chain);
			else
			{
				// get the ranges for the menu
				ArrayList ranges = chain.labelRanges(false);
				
				// create the menu
				JMenu menuNatural = new JMenu(Messages.getPrimaryLogger().getString("tool.SpineLabel.rangeAscendingOrder"));
				for (int i=0; i<ranges.size(); i++)
				{
					JMenuItem item = new JMenuItem((String)ranges.get(i));
					// Final copies let the anonymous listener reach this item and this chain.
					final JMenuItem itemToSelect = item;
					final SpineChain chainToUpdate = chain;
					menuNatural.add(item);
					item.addActionListener (new ActionListener() 
					{
						@Override
						public void actionPerformed(ActionEvent event)
						{
							String select = itemToSelect.getText();
							if (select != null)
							{
								// Only the first token is used, so an item text of the form "A -
								// B" yields "A" after trimming.
								String[] tokens = select.split("-");
								if ((tokens != null) && (tokens.length > 0))
								{
									String value = tokens[0].trim();
									chainToUpdate.setLabelStart(value,false);
									// An overlap with another chain only brings up a warning and
									// the new start is kept; either way the chain is then
									// deselected in its model.
									if (chainToUpdate.overlapsOther())
									{ SwingUtils.showInfoDialog(canvas,Messages.getPrimaryLogger().getString("warn.spineLabelDuplicateIds.msg"),Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),JOptionPane.WARNING_MESSAGE); }
									chainToUpdate.getModel().selectSpineLabel((SpineChain)null);
								}
							}
						}
					});
				}
				
				// get the ranges for the menu
				ranges = chain.labelRanges(true);
				
				// create the menu
				JMenu menuVerse = new JMenu(Messages.getPrimaryLogger().getString("tool.SpineLabel.rangeDescendingOrder"));
				for (int i=0; i<ranges.size(); i++)
				{
					JMenuItem item = new JMenuItem((String)ranges.get(i));
					final JMenuItem itemToSelect = item;
					final SpineChain chainToUpdate = chain;
					menuVerse.add(item);
					item.addActionListener (new ActionListener() 
					{
						@Override
						public void actionPerformed(ActionEvent event)
						{
							String select = itemToSelect.getText();
							if (select != null)
							{
								String[] tokens = select.split("-");
								if ((tokens != null) && (tokens.length > 0))
								{
									String value = tokens[0].trim();
									chainToUpdate.setLabelStart(value,true);
									if (chainToUpdate.overlapsOther())
									{ SwingUtils.showInfoDialog(canvas,Messages.getPrimaryLogger().getString("warn.spineLabelDuplicateIds.msg"),Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),JOptionPane.WARNING_MESSAGE); }
									chainToUpdate.getModel().selectSpineLabel((SpineChain)null);
								}
							}
						}
					});
				}
				
				// create the popup menu
				JPopupMenu menu = new JPopupMenu(Messages.getPrimaryLogger().getString("tool.SpineLabel.vertRange"));
				menu.add(menuNatural);
				menu.add(menuVerse);
				
				// show the menu
				menu.show(canvas,viewX,viewY);
			}
		}
		
		// clear the label
		spineRange = null;
	}
	

}
