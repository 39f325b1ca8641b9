package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ImageDisplayPanel;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Shows the part of the panel around the pointer enlarged in a lens while the button is held;
 * lens size and zoom come from the magnifier settings.
 */
public class MagnifierTool extends Tool
{
	/**
	 * Created on the first showing and put in the root pane's drag layer; null while no lens is on
	 * screen.
	 */
	protected JLabel lens = null;
	
	
	public MagnifierTool(ImageViewer viewer)
	{ super(viewer, "Magnifier"); }
	
	
	@Override
	public WindowLevelToolBase createHandler(ViewerFrame frame)
	{ return new MagnifierSettingsPanel(frame); }
	
	
	@Override
	public void reset()
	{
		super.reset();
		hideLens();
	}
	
	
	@Override
	public void onPress(ImageDisplayPanel panel, int viewX, int viewY, int modifier)
	{
		updateTarget(panel);
		showLens(panel, viewX, viewY);
	}
	
	
	@Override
	public void onDrag(ImageDisplayPanel panel, int viewX, int viewY, int modifier)
	{
		if (updateTarget(panel)) return;
		showLens(panel, viewX, viewY);
	}
	
	
	@Override
	public void onRelease(ImageDisplayPanel panel, int viewX, int viewY, int modifier)
	{ hideLens(); }
	
	
	protected void showLens(ImageDisplayPanel panel, int x, int y)
	{
		JRootPane root = panel.getRootPane();
		// A panel that is not yet in a window has no layered pane to hold the lens.
		if (root == null) return;
		int size = ViewerSettings.getInstance().magnifierPixelSize;
		// Side of the source square in panel pixels, never below 1: a 200 pixel lens at zoom 2.5
		// reads 80 pixels.
		int src = Math.max(1, Math.round(size / ViewerSettings.getInstance().magnifierZoomFactor));
		
		// the panel as it is on screen, enlarged around the pointer
		BufferedImage view = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = view.createGraphics();
		// The source square starts half its side before the pointer and is exactly src wide even
		// when src is odd; parts outside the panel image come out black.
		g.drawImage(panel.getComponentImage(), 0, 0, size, size, x - src / 2, y - src / 2, x - src / 2 + src, y - src / 2 + src, Color.BLACK, null);
		g.setColor(Color.GRAY);
		// Drawn at size - 1 so the right and bottom edges of the frame stay inside the image.
		g.drawRect(0, 0, size - 1, size - 1);
		g.dispose();
		
		if (lens == null)
		{
			lens = new JLabel();
			root.getLayeredPane().add(lens, JLayeredPane.DRAG_LAYER);
		}
		lens.setIcon(new ImageIcon(view));
		// Centres the lens on the pointer, in the layered pane's coordinates.
		Point p = SwingUtilities.convertPoint(panel, x - size / 2, y - size / 2, root.getLayeredPane());
		lens.setBounds(p.x, p.y, size, size);
		lens.repaint();
	}
	
	
	protected void hideLens()
	{
		if (lens == null) return;
		Container parent = lens.getParent();
		if (parent != null)
		{
			parent.remove(lens);
			// Removing a component does not repaint the area it covered, so that area is redrawn
			// here.
			parent.repaint(lens.getX(), lens.getY(), lens.getWidth(), lens.getHeight());
		}
		lens = null;
	}
}
