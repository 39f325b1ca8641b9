/*
 * Lets the user edit the top, left and right toolbars on private copies of the ViewerSettings
 * descriptors, with one shared ToolbarButtonEditor in the centre that appears as a callout
 * pointing at the chosen toolbar item. markInitialized builds everything in order: mouse handling
 * and the layout, then the editor, the copies and the toolbars. Apply and OK copy the edited
 * descriptors back into ViewerSettings. Each doLayout re-aims the callout, and a click on the
 * panel itself collapses the toolbars.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Settings panel that edits copies of the top, left and right toolbar descriptors and writes them
 * back to ViewerSettings only when Apply or OK is accepted.
 */
public class ToolbarsSettingsPanel extends SettingsPanel
{
	/**
	 * One editor shared by all three toolbars through setSettings; it starts hidden, and only
	 * showPanel and hidePanel toggle it.
	 */
	private ToolbarButtonEditor centerPanel;
	private ToolbarDescr topState;
	private ToolbarDescr leftState;
	private ToolbarDescr rightState;
	private BasePanel topToolbar;
	private BasePanel leftToolbar;
	private BasePanel rightToolbar;
	
	public ToolbarsSettingsPanel(ImageViewer viewer, SettingsDialog context)
	{
		super(viewer, context);
	}
	
	/**
	 * Component positions can change on every layout pass, so the callout is recomputed after the
	 * superclass has placed the children.
	 */
	@Override public void doLayout()
	{
		super.doLayout();
		
		positionPanel();
	}
	
	/**
	 * initMouseHandling must run before initToolbars because it installs the BorderLayout that the
	 * NORTH, WEST, EAST and CENTER constraints in the add calls rely on; the superclass call comes
	 * after the state copies exist.
	 */
	@Override public void markInitialized()
	{
		initMouseHandling();
		initToolbars();
		refreshToolbars();

		super.markInitialized();
	}
	
	/**
	 * Before initialization the state copies are still null, so nothing is written and Apply is
	 * allowed; afterwards the outcome of the copy-back decides.
	 */
	@Override public boolean isApplyAllowed()
	{
		if (initialized)
		{
			return(registerToolbarStates());
		}
		else
		{
			return(true);
		}
	}
	
	@Override public boolean isCancelAllowed()
	{
		return(true);
	}
	
	@Override public boolean isOkAllowed()
	{
		if (initialized)
		{
			return(registerToolbarStates());
		}
		else
		{
			return(true);
		}
	}
	
	/**
	 * A toolbar is skipped while null, and any exception is printed and swallowed so
	 * initialization still completes.
	 */
	private void refreshToolbars()
	{
		try
		{
			if (topToolbar != null) topToolbar.update();
			if (leftToolbar != null) leftToolbar.update();
			if (rightToolbar != null) rightToolbar.update();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Copies top, then left, then right into ViewerSettings; if a later copy throws, the earlier
	 * ones stay written, and false makes the dialog refuse Apply or OK.
	 */
	private boolean registerToolbarStates()
	{
		try
		{
			ViewerSettings.getInstance().getTopToolbarDescriptor().copyFrom(topState);
			ViewerSettings.getInstance().getLeftToolbarDescriptor().copyFrom(leftState);
			ViewerSettings.getInstance().getRightToolbarDescriptor().copyFrom(rightState);
			return(true);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return(false);
		}
	}
	
	private void initToolbars()
	{
		centerPanel = new ToolbarButtonEditor(null);
		centerPanel.notifyChanged();
		centerPanel.setVisible(false);
		
		add(centerPanel, BorderLayout.CENTER);
		
		// Need to clone the data
		topState = ViewerSettings.getInstance().getTopToolbarDescriptor().copy();
		leftState = ViewerSettings.getInstance().getLeftToolbarDescriptor().copy();
		rightState = ViewerSettings.getInstance().getRightToolbarDescriptor().copy();
		
		// Create toolbars
		topToolbar = new HorizontalToolBar(topState, ToolBarFactory.createDefaultToolBarLayout());
		topToolbar.notifyParent();
		topToolbar.setLabel(Messages.getPrimaryLogger().getString("toolbars.top"));
		topToolbar.setSettings(centerPanel);
		
		leftToolbar = new VerticalToolBar(leftState, ToolBarFactory.createEmptyToolBarLayout());
		leftToolbar.notifyParent();
		leftToolbar.setLabel(Messages.getPrimaryLogger().getString("toolbars.left"));
		leftToolbar.setSettings(centerPanel);
		
		rightToolbar = new VerticalToolBar(rightState, ToolBarFactory.createViewerToolBarLayout());
		rightToolbar.notifyParent();
		rightToolbar.setLabel(Messages.getPrimaryLogger().getString("toolbars.right"));
		rightToolbar.setSettings(centerPanel);

		add(topToolbar, BorderLayout.NORTH);
		add(leftToolbar, BorderLayout.WEST);
		add(rightToolbar, BorderLayout.EAST);
	}
	
	public void collapseToolbars()
	{
		topToolbar.refresh();
		leftToolbar.refresh();
		rightToolbar.refresh();
	}
	
	/**
	 * Asks left, then top, then right for their reported item and returns the first non-null one,
	 * or null when none reports.
	 */
	public ToolbarItem findTargetItem()
	{
		ToolbarItem selected = null;
		
		selected = leftToolbar.getReport();
		if (selected != null)
		{
			return(selected);
		}
		
		selected = topToolbar.getReport();
		if (selected != null)
		{
			return(selected);
		}
		
		selected = rightToolbar.getReport();
		if (selected != null)
		{
			return(selected);
		}
		
		return(selected);
	}
	
	/**
	 * The item's origin is converted into this panel's coordinates, moved to the item's middle
	 * along the toolbar's axis, then stored relative to the editor's own origin. Example: a
	 * top-toolbar item at x = 40 with width 20 gives p.x = 50; with the editor at x = 30 the
	 * callout X is 20. With no target item only the repaint happens.
	 */
	public void positionPanel()
	{
		ToolbarItem item = findTargetItem();
		
		if (item != null)
		{
			Point p0 = item.getLocation();
			Point p = SwingUtilities.convertPoint(item.getParent(), p0, this);
			
			// Side codes: 1 = top, 3 = left, 4 = right
			if (SwingUtilities.isDescendingFrom(item, topToolbar))
			{
				p0 = topToolbar.getLocation();
				p.x += item.getWidth() / 2;
				
				centerPanel.getRoundedBorder().setCalloutSide(1);
				centerPanel.getRoundedBorder().setCalloutX(p.x - centerPanel.getLocation().x);
			}
			else if (SwingUtilities.isDescendingFrom(item, leftToolbar))
			{
				p0 = leftToolbar.getLocation();
				p.y += item.getHeight() / 2;
				
				centerPanel.getRoundedBorder().setCalloutSide(3);
				centerPanel.getRoundedBorder().setCalloutY(p.y - centerPanel.getLocation().y);
			}
			else if (SwingUtilities.isDescendingFrom(item, rightToolbar))
			{
				p0 = rightToolbar.getLocation();
				p.y += item.getHeight() / 2;
				
				centerPanel.getRoundedBorder().setCalloutSide(4);
				centerPanel.getRoundedBorder().setCalloutY(p.y - centerPanel.getLocation().y);
			}
		}
		
		centerPanel.repaint();
	}
	
	public void showPanel()
	{
		centerPanel.setVisible(true);
		
		revalidate();
		repaint();
	}
	
	public void hidePanel()
	{
		centerPanel.setVisible(false);
		
		revalidate();
		repaint();
	}

	private void initMouseHandling()
	{
		this.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				handleMouseClicked(e);
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
				handleMousePressed(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				handleMouseReleased(e);
			}
		});

		this.setLayout(new BorderLayout(5, 5));
	}
	
	private void handleMouseReleased(MouseEvent e)
	{
	}
	
	private void handleMousePressed(MouseEvent e)
	{
	}
	
	/**
	 * A click delivered to this panel rather than to a toolbar collapses all three toolbars
	 * through refresh.
	 */
	private void handleMouseClicked(MouseEvent e)
	{
		collapseToolbars();
	}
}
