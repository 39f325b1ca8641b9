/*
 * Chooses colors for the tabs of a JIDE tabbed pane. A tab whose DockableFrame has a viewer-type
 * panel as its first content component is highlighted only while the display manager's selected
 * image panel lies inside that component. Other tabs are highlighted when they are the pane's
 * selected tab. Normal colors come from the JideButton entries in UIManager. After
 * registerWithViewer, a change of selected image panel repaints the tab strip so the highlight
 * follows the active panel; the other display events are ignored.
 */
package it.drarivo.imageviewer.widgets;

import app.viewer.Series;
import app.viewer.DicomImage;
import it.drarivo.imageviewer.display.ViewerPanel;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.plaf.basic.BasicJideTabbedPaneUI;
import com.jidesoft.swing.JideTabbedPane;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.ImageDisplayListener;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.MoviePlayer;
import it.drarivo.imageviewer.display.MprPanel;
import it.drarivo.imageviewer.display.MultiImagePanel;
import it.drarivo.imageviewer.display.VolumeRenderingPanel;
import it.drarivo.imageviewer.display.WebBrowserPanel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ImageTabColorProvider implements JideTabbedPane.GradientColorProvider, ImageDisplayListener {
	
	/**
	 * Highlight colors used for the tab holding the active image panel, or for the selected tab of
	 * other kinds.
	 */
	public static final Color SELECTED_BACKGROUND = new Color(46, 116, 167);
	public static final Color SELECTED_FOREGROUND = new Color(240, 240, 240);
	
	protected JideTabbedPane tabbedPane;
	
	public ImageTabColorProvider(JideTabbedPane tabbedPane) {
		this.tabbedPane = tabbedPane;
	}
	
	/**
	 * Must be called for repaints to follow panel selection. Without it, the colors only change
	 * when the pane repaints for some other reason.
	 */
	public void registerWithViewer() {
		ImageViewer.getInstance().getDisplayManager().addListener(this);
	}

	@Override
	public Color getBackgroundAt(int index) {
		// A DockableFrame tab is judged by the frame's first content component. An empty frame
		// counts as a non-viewer tab.
		Component component = tabbedPane.getComponentAt(index);
		if(component instanceof DockableFrame) {
			Component child = null;						
			if(((DockableFrame)component).getContentPane().getComponentCount() > 0)
				child = ((DockableFrame)component).getContentPane().getComponent(0);
																
			// These viewer types take their highlight from the active image panel, not from tab
			// selection. A selected tab whose panel is not active therefore keeps the normal
			// background.
			if((child != null) && ((child instanceof DisplayItem) || 
					(child instanceof MprPanel) || (child instanceof ViewerPanel) ||
					(child instanceof VolumeRenderingPanel) || (child instanceof WebBrowserPanel))) {
			
				ImageDisplayPanel activePanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
	            
				// isDescendingFrom is also true when the active panel is the child itself, so a
				// tab whose content is the active panel matches.
				if((activePanel != null) && SwingUtilities.isDescendingFrom(activePanel, child))
					return SELECTED_BACKGROUND;
				else {
                    return ((Color)UIManager.getDefaults().get("JideButton.background"));
                }
			}
			else {
                return ((Color)UIManager.getDefaults().get("JideButton.background"));
            }
		}
		else {
			// Tabs that are not DockableFrames fall back to plain tab selection.
			if(index == tabbedPane.getSelectedIndex())
				return SELECTED_BACKGROUND;
			else {
                return ((Color)UIManager.getDefaults().get("JideButton.background"));
            }
		}	
	}

	/**
	 * The top color equals the base color, so the gradient runs from one color to the same color.
	 */
	@Override
	public Color getTopBackgroundAt(int index) {
		return getBackgroundAt(index);
	}
	
	@Override
	public Color getForegroundAt(int index) {
		Component component = tabbedPane.getComponentAt(index);
		if(component instanceof DockableFrame) {
			Component child = null;						
			if(((DockableFrame)component).getContentPane().getComponentCount() > 0)
				child = ((DockableFrame)component).getContentPane().getComponent(0);
																
			if((child != null) && ((child instanceof DisplayItem) || 
					(child instanceof MprPanel) || (child instanceof ViewerPanel) ||
					(child instanceof VolumeRenderingPanel) || (child instanceof WebBrowserPanel))) {
			
				ImageDisplayPanel activePanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
            
				if((activePanel != null) && SwingUtilities.isDescendingFrom(activePanel, child))
					return SELECTED_FOREGROUND;
				else {
                    Color foreground = ((Color)UIManager.getDefaults().get("JideButton.foreground"));
                    // The selected but inactive tab gets a foreground brightened by 15 percent;
                    // for example red 200 becomes 230. Each channel is capped at 255.
                    if(index == tabbedPane.getSelectedIndex())
                    {
                        double factor = 1.15;
                        return new Color(Math.min(255, (int)(foreground.getRed() * factor)), Math.min(255, (int)(foreground.getGreen() * factor)), 
                            Math.min(255, (int)(foreground.getBlue() * factor)), foreground.getAlpha());
                    }
                    else
                        return foreground;
				}
			}
			else {
                // Non-viewer content in a DockableFrame gets the normal foreground, brightened by
                // the same 1.15 factor when it is the selected tab.
                Color foreground = ((Color)UIManager.getDefaults().get("JideButton.foreground"));
                if(index == tabbedPane.getSelectedIndex())
                {
                    double factor = 1.15;
                    return new Color(Math.min(255, (int)(foreground.getRed() * factor)), Math.min(255, (int)(foreground.getGreen() * factor)), 
                            Math.min(255, (int)(foreground.getBlue() * factor)), foreground.getAlpha());
                }
                else
                    return foreground;
            }
		}
		else {
			// Plain tabs use the highlight foreground when selected, matching the highlight
			// background chosen in getBackgroundAt.
			if(index == tabbedPane.getSelectedIndex())
				return SELECTED_FOREGROUND;
			else {
                return ((Color)UIManager.getDefaults().get("JideButton.foreground"));
            }
		}
	}

	@Override
	public float getGradientRatio(int index) {
        return 0.5f;
	}
		
	/**
	 * Repainting the tab strip is enough, because the colors are recomputed from the current
	 * selected panel on each paint. The pane's UI must be a BasicJideTabbedPaneUI for this cast to
	 * succeed.
	 */
	@Override
	public void selectedImageDisplayPanelChanged(
			ImageDisplayPanel oldPanel, ImageDisplayPanel newPanel) {
        ((BasicJideTabbedPaneUI)tabbedPane.getUI()).getTabPanel().repaint();
	}

	/**
	 * The remaining display events do not affect tab colors, so they are left empty.
	 */
	@Override
	public void hoverImageDisplayPanelChanged(ImageDisplayPanel oldPanel,
			ImageDisplayPanel newPanel) {
	}

	@Override
	public void displayedViewingSeriesChangedInStudyPanel(DisplayItem studyPanel,
			MultiImagePanel parentPanel, Series oldSeries, Series newSeries) {
	}

	@Override
	public void displayedImageChangedInStudyPanel(DisplayItem studyPanel,
			MultiImagePanel parentPanel, ImageDisplayPanel imagePanel,
			DicomImage oldImage, DicomImage newImage) {
	}

	@Override
	public void seriesTilingChangedInStudyPanel(DisplayItem studyPanel,
			int rows, int columns, int oldRows, int oldColumns) {
	}

	@Override
	public void movieStarted(MoviePlayer player) {
	}

	@Override
	public void movieStopped(MoviePlayer player) {
	}
}
