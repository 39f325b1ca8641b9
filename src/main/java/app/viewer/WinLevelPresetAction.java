/*
 * Applies a window/level preset to the frame that fired the action, or resets window/level when no
 * preset is given. The preset's description becomes the action's displayed name. Values are passed
 * unchanged when the selected image has LUT data, and otherwise scaled by the image's window
 * scale, with its offset added to the center.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.event.ActionEvent;

import javax.swing.Action;

//=============================================================================
public class WinLevelPresetAction extends KeyBinding
{
	//-------------------------------------------------------------------------
	protected WindowLevelPreset preset = null;
	//-------------------------------------------------------------------------

	//-------------------------------------------------------------------------
	public WinLevelPresetAction(String actionName, WindowLevelPreset preset)
	{
		// The base key binding gets the action name and the viewer singleton.
		super(actionName, ImageViewer.getInstance());
		//-------------------------------------------------------------------------
		this.preset = preset;
		// The menu label comes from the preset description when a preset is given.
		if (this.preset != null)
			putValue(Action.NAME, this.preset.getDescription());
	}
	//-------------------------------------------------------------------------
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// The target frame comes from the event's source through the inherited helper.
			ViewerFrame vf = this.getSourceViewerScreenPanel(e);
			DicomImage dicomImage = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
			// With no selected image the action does nothing.
			if (dicomImage == null)
				return;
			// Worked example without LUT data: width 400 and center 40 with scale 2 and offset
			// -1024 give width 800 and center 40*2-1024 = -944; the int casts truncate toward
			// zero.
			if (this.preset != null)
			{
				// values are applied as they are when the image has its own mapping, else rescaled
				if (dicomImage.getLutData() != null)
				{
					// With LUT data, the preset's width and center are used as they are.
					ImageViewer.getInstance().getAnnotationsHelper().setWindowValues(vf, preset.getWindowWidth(), preset.getWindowCenter());
				}
				else
					ImageViewer.getInstance().getAnnotationsHelper().setWindowValues(
							vf,
							(int)(preset.getWindowWidth() * dicomImage.getWindowScale()),
							(int)(preset.getWindowCenter() * dicomImage.getWindowScale() + dicomImage.getWindowOffset()));
			}
			else
			{
				// A null preset resets the frame's window/level instead.
				ImageViewer.getInstance().getAnnotationsHelper().resetWindowLevel(vf);
			}
		}
		catch(Exception x) {x.printStackTrace();}
	}
    //-------------------------------------------------------------------------
    public WindowLevelPreset getWinLevelPreset()
    {
    	// Returns null for the reset action built without a preset.
    	return this.preset;
    }
	//-------------------------------------------------------------------------

}
//=============================================================================
