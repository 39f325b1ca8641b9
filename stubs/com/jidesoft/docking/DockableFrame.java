/* Stand-in for the commercial JIDE docking library (com.jidesoft.docking): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;

/** A titled panel that a DockingManager shows as a tab of a docked group. */
public class DockableFrame extends JPanel {
	private final String key;
	private final JPanel contentPane = new JPanel(new BorderLayout());
	private final JPanel titleBar = new JPanel(new BorderLayout());
	private final JLabel titleLabel = new JLabel();
	private final JButton closeButton = new JButton("\u00d7");
	private final DockContext context = new DockContext();
	private String title, sideTitle, tabTitle;
	private Icon frameIcon;
	private Action closeAction, floatingAction, dockableAction, autohideAction, hideAutohideAction, maximizeAction;
	private boolean showTitleBar = true, dockable = true, floatable = true, maximizable = true, showGripper;
	private int availableButtons = -1;
	int dockedWidth = 200, dockedHeight = 200;
	private int autohideWidth = 200, autohideHeight = 200;
	private Rectangle undockedBounds;
	DockingManager manager;
	boolean available = true, hidden;

	public DockableFrame(String key) {
		super(new BorderLayout());
		this.key = key;
		closeAction = new AbstractAction(UIManager.getString("InternalFrameTitlePane.closeButtonText")) {
			public void actionPerformed(ActionEvent e) {
				if (manager != null)
					manager.hideFrame(DockableFrame.this.key);
			}
		};
		closeButton.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		closeButton.setContentAreaFilled(false);
		closeButton.setFocusable(false);
		closeButton.addActionListener(e -> {
			Action a = getCloseAction();
			if (a != null && a.isEnabled())
				a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "close"));
		});
		titleLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		titleBar.add(titleLabel, BorderLayout.CENTER);
		titleBar.add(closeButton, BorderLayout.EAST);
		add(titleBar, BorderLayout.NORTH);
		add(contentPane, BorderLayout.CENTER);
	}

	public String getKey() {
		return key;
	}

	public Container getContentPane() {
		return contentPane;
	}

	public DockContext getContext() {
		return context;
	}

	public DockingManager getDockingManager() {
		return manager;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setInitMode(int mode) {
		context.setInitMode(mode);
	}

	public void setInitSide(int side) {
		context.setInitSide(side);
	}

	public void setInitIndex(int index) {
		context.setInitIndex(index);
	}

	public void setTitle(String title) {
		this.title = title;
		titleLabel.setText(title);
	}

	/**
	 * Only stored; JIDE shows the side title on autohide tabs, which this stub does not have.
	 */
	public void setSideTitle(String sideTitle) {
		this.sideTitle = sideTitle;
	}

	public void setTabTitle(String tabTitle) {
		this.tabTitle = tabTitle;
		updateTab();
	}

	String getTabTitle() {
		return tabTitle != null ? tabTitle : title != null ? title : key;
	}

	public void setFrameIcon(Icon icon) {
		frameIcon = icon;
		titleLabel.setIcon(icon);
		updateTab();
	}

	Icon getFrameIcon() {
		return frameIcon;
	}

	private void updateTab() {
		if (getParent() instanceof JTabbedPane) {
			JTabbedPane tp = (JTabbedPane) getParent();
			int i = tp.indexOfComponent(this);
			tp.setTitleAt(i, getTabTitle());
			tp.setIconAt(i, frameIcon);
		}
	}

	public void setShowTitleBar(boolean show) {
		showTitleBar = show;
		titleBar.setVisible(show);
	}

	/** Bit 1 of the mask shows the close button in the title bar. */
	public void setAvailableButtons(int buttons) {
		availableButtons = buttons;
		closeButton.setVisible((buttons & 1) != 0);
	}

	public void setShowGripper(boolean show) {
		showGripper = show;
	}

	/**
	 * Only stored, like the gripper flag above; this stub never drags, floats or maximizes a
	 * frame, which JIDE does when these allow it.
	 */
	public void setDockable(boolean dockable) {
		this.dockable = dockable;
	}

	public void setFloatable(boolean floatable) {
		this.floatable = floatable;
	}

	public void setMaximizable(boolean maximizable) {
		this.maximizable = maximizable;
	}

	public Action getCloseAction() {
		return closeAction;
	}

	public void setCloseAction(Action action) {
		closeAction = action;
	}

	/**
	 * These actions are only stored; unlike JIDE, no title bar button or menu uses them.
	 */
	public void setFloatingAction(Action action) {
		floatingAction = action;
	}

	public void setDockableAction(Action action) {
		dockableAction = action;
	}

	public void setAutohideAction(Action action) {
		autohideAction = action;
	}

	public void setHideAutohideAction(Action action) {
		hideAutohideAction = action;
	}

	public void setMaximizeAction(Action action) {
		maximizeAction = action;
	}

	public void setDockedWidth(int width) {
		dockedWidth = width;
	}

	public void setDockedHeight(int height) {
		dockedHeight = height;
	}

	public void setAutohideWidth(int width) {
		autohideWidth = width;
	}

	public void setAutohideHeight(int height) {
		autohideHeight = height;
	}

	/**
	 * Only stored; nothing floats here, so unlike JIDE these bounds are never applied.
	 */
	public void setUndockedBounds(Rectangle bounds) {
		undockedBounds = bounds;
	}

	public void addDockableFrameListener(DockableFrameListener l) {
		listenerList.add(DockableFrameListener.class, l);
	}

	public void removeDockableFrameListener(DockableFrameListener l) {
		listenerList.remove(DockableFrameListener.class, l);
	}

	void fire(int id) {
		DockableFrameEvent e = new DockableFrameEvent(this, id);
		for (DockableFrameListener l : listenerList.getListeners(DockableFrameListener.class)) {
			switch (id) {
			case DockableFrameEvent.DOCKABLE_FRAME_ADDED: l.dockableFrameAdded(e); break;
			case DockableFrameEvent.DOCKABLE_FRAME_REMOVED: l.dockableFrameRemoved(e); break;
			case DockableFrameEvent.DOCKABLE_FRAME_SHOWN: l.dockableFrameShown(e); break;
			case DockableFrameEvent.DOCKABLE_FRAME_HIDDEN: l.dockableFrameHidden(e); break;
			case DockableFrameEvent.DOCKABLE_FRAME_MOVED: l.dockableFrameMoved(e); break;
			case DockableFrameEvent.DOCKABLE_FRAME_ACTIVATED: l.dockableFrameActivated(e); break;
			case DockableFrameEvent.DOCKABLE_FRAME_DEACTIVATED: l.dockableFrameDeactivated(e); break;
			case DockableFrameEvent.DOCKABLE_FRAME_TAB_SHOWN: l.dockableFrameTabShown(e); break;
			case DockableFrameEvent.DOCKABLE_FRAME_TAB_HIDDEN: l.dockableFrameTabHidden(e); break;
			}
		}
	}
}
