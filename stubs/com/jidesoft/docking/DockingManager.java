/* Stand-in for the commercial JIDE docking library (com.jidesoft.docking): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import com.jidesoft.docking.event.DockableFrameDropListener;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.swing.JideTabbedPane;

/**
 * Lays out the frames of one DockableHolderPanel: frames with the same dock side and index share a tabbed
 * pane; side groups are split around the center (workspace and center groups). Layouts are saved as properties.
 */
public class DockingManager {
	public interface TabbedPaneCustomizer {
		void customize(JideTabbedPane tabbedPane);
	}

	private static final int NORTH = 1, SOUTH = 2, EAST = 4, WEST = 8, CENTER = 16;
	private final DockableHolderPanel holder;
	private final Workspace workspace = new Workspace();
	private final Map<String, DockableFrame> frames = new LinkedHashMap<>();
	private final Map<Integer, JideTabbedPane> panes = new TreeMap<>();
	private final List<DockableFrameDropListener> dropListeners = new ArrayList<>();
	private Set<DockableFrame> displayed = new HashSet<>(), tabShowing = new HashSet<>();
	private Properties saved = new Properties();
	private TabbedPaneCustomizer tabbedPaneCustomizer;
	private PopupMenuCustomizer popupMenuCustomizer;
	private DockableFrame active;
	private String profileKey = "";
	private boolean xmlFormat = true, showWorkspace = true, loading, updating, showGripper, easyTabDock, crossDragging, crossDropping;
	private int outlineMode, allowedDockSides = 31, centerSplit = JSplitPane.HORIZONTAL_SPLIT, westSplit = JSplitPane.VERTICAL_SPLIT,
			eastSplit = JSplitPane.VERTICAL_SPLIT, northSplit = JSplitPane.HORIZONTAL_SPLIT, southSplit = JSplitPane.HORIZONTAL_SPLIT;

	DockingManager(DockableHolderPanel holder) {
		this.holder = holder;
	}

	public Workspace getWorkspace() {
		return workspace;
	}

	public Container getContentContainer() {
		return holder;
	}

	public void setProfileKey(String key) {
		profileKey = key == null ? "" : key;
	}

	public void setXmlFormat(boolean xml) {
		xmlFormat = xml;
	}

	public void setShowWorkspace(boolean show) {
		showWorkspace = show;
		layoutFrames(true);
	}

	/**
	 * This flag and the outline, tab-dock, dock-side and cross drag and drop settings below are
	 * only stored. This stub has no dragging, so unlike JIDE they change nothing.
	 */
	public void setShowGripper(boolean show) {
		showGripper = show;
	}

	public void setOutlineMode(int mode) {
		outlineMode = mode;
	}

	public void setEasyTabDock(boolean easy) {
		easyTabDock = easy;
	}

	public void setAllowedDockSides(int sides) {
		allowedDockSides = sides;
	}

	public void setCrossDraggingAllowed(boolean allowed) {
		crossDragging = allowed;
	}

	public void setCrossDroppingAllowed(boolean allowed) {
		crossDropping = allowed;
	}

	public void setInitCenterSplit(int orientation) {
		centerSplit = orientation;
	}

	public void setInitWestSplit(int orientation) {
		westSplit = orientation;
	}

	public void setInitEastSplit(int orientation) {
		eastSplit = orientation;
	}

	public void setInitNorthSplit(int orientation) {
		northSplit = orientation;
	}

	public void setInitSouthSplit(int orientation) {
		southSplit = orientation;
	}

	public void setTabbedPaneCustomizer(TabbedPaneCustomizer customizer) {
		tabbedPaneCustomizer = customizer;
	}

	public void setPopupMenuCustomizer(PopupMenuCustomizer customizer) {
		popupMenuCustomizer = customizer;
	}

	public void addDockableFrameDropListener(DockableFrameDropListener l) {
		dropListeners.add(l);
	}

	public void removeDockableFrameDropListener(DockableFrameDropListener l) {
		dropListeners.remove(l);
	}

	/** Suspends layout until resetToDefault or loadLayoutFrom. */
	public void beginLoadLayoutData() {
		loading = true;
	}

	public void addFrame(DockableFrame f) {
		if (f == null || frames.containsKey(f.getKey()))
			return;
		f.manager = this;
		f.available = true;
		f.hidden = false;
		f.getContext().currentSide = f.getContext().initSide;
		f.getContext().currentIndex = f.getContext().initIndex;
		applySaved(f);
		frames.put(f.getKey(), f);
		f.fire(DockableFrameEvent.DOCKABLE_FRAME_ADDED);
		layoutFrames(false);
	}

	public void removeFrame(String key) {
		DockableFrame f = frames.remove(key);
		if (f == null)
			return;
		layoutFrames(false);
		if (f.getParent() != null)
			f.getParent().remove(f);
		f.fire(DockableFrameEvent.DOCKABLE_FRAME_REMOVED);
		f.manager = null;
	}

	public void removeAllFrames() {
		for (String key : getAllFrames())
			removeFrame(key);
	}

	public DockableFrame getFrame(String key) {
		return frames.get(key);
	}

	public List<String> getAllFrames() {
		return new ArrayList<>(frames.keySet());
	}

	public void setFrameAvailable(String key) {
		setAvailable(key, true);
	}

	public void setFrameUnavailable(String key) {
		setAvailable(key, false);
	}

	private void setAvailable(String key, boolean available) {
		DockableFrame f = frames.get(key);
		if (f != null && f.available != available) {
			f.available = available;
			layoutFrames(false);
		}
	}

	/** What a frame's default close action does: the frame leaves the layout but stays available. */
	public void hideFrame(String key) {
		DockableFrame f = frames.get(key);
		if (f != null && !f.hidden) {
			f.hidden = true;
			layoutFrames(false);
		}
	}

	/** Shows the frame if it was hidden, selects its tab and makes it the active frame. */
	public void activateFrame(String key) {
		DockableFrame f = frames.get(key);
		if (f == null || !f.available)
			return;
		if (f.hidden) {
			f.hidden = false;
			layoutFrames(false);
		}
		if (f.getParent() instanceof JideTabbedPane) {
			updating = true;
			((JideTabbedPane) f.getParent()).setSelectedComponent(f);
			updating = false;
		}
		setActive(f);
		fireStateEvents();
	}

	/** Docks the frame into the tab group of the target frame, if every drop listener allows it. */
	public void moveFrame(String key, String targetKey) {
		DockableFrame f = frames.get(key), t = frames.get(targetKey);
		if (f == null || t == null || f == t)
			return;
		for (DockableFrameDropListener l : new ArrayList<>(dropListeners))
			if (!l.isDockingAllowed(f, t, t.getContext().currentSide))
				return;
		f.getContext().currentSide = t.getContext().currentSide;
		f.getContext().currentIndex = t.getContext().currentIndex;
		layoutFrames(false);
		f.fire(DockableFrameEvent.DOCKABLE_FRAME_MOVED);
	}

	/** Ends a layout load by placing every frame at its init side and index. */
	public void resetToDefault() {
		saved = new Properties();
		for (DockableFrame f : frames.values()) {
			f.hidden = false;
			f.getContext().currentSide = f.getContext().initSide;
			f.getContext().currentIndex = f.getContext().initIndex;
		}
		loading = false;
		layoutFrames(true);
	}

	/** Ends a layout load with the layout saved by saveLayoutTo; frames added later also take their saved place. */
	public void loadLayoutFrom(InputStream in) throws IOException {
		Properties p = new Properties();
		try {
			if (xmlFormat)
				p.loadFromXML(in);
			else
				p.load(in);
			if (!profileKey.equals(p.getProperty("profile")))
				throw new IOException("No layout of profile " + profileKey);
			saved = p;
			for (DockableFrame f : frames.values()) {
				f.getContext().currentSide = f.getContext().initSide;
				f.getContext().currentIndex = f.getContext().initIndex;
				applySaved(f);
			}
		}
		catch (IllegalArgumentException x) {
			throw new IOException(x);
		}
		loading = false;
		layoutFrames(true);
	}

	/**
	 * Writes only the side, index, availability, hidden flag and docked size of each frame as a
	 * property list. This is not JIDE's layout format, so a layout saved by JIDE cannot be loaded
	 * here.
	 */
	public void saveLayoutTo(OutputStream out) throws IOException {
		Properties p = new Properties();
		p.putAll(saved);
		p.setProperty("profile", profileKey);
		for (DockableFrame f : frames.values()) {
			if (f.isShowing()) {
				f.dockedWidth = f.getWidth();
				f.dockedHeight = f.getHeight();
			}
			String k = f.getKey() + ".";
			p.setProperty(k + "side", String.valueOf(f.getContext().currentSide));
			p.setProperty(k + "index", String.valueOf(f.getContext().currentIndex));
			p.setProperty(k + "available", String.valueOf(f.available));
			p.setProperty(k + "hidden", String.valueOf(f.hidden));
			p.setProperty(k + "width", String.valueOf(f.dockedWidth));
			p.setProperty(k + "height", String.valueOf(f.dockedHeight));
		}
		if (xmlFormat)
			p.storeToXML(out, null);
		else
			p.store(out, null);
	}

	private void applySaved(DockableFrame f) {
		String k = f.getKey() + ".", side = saved.getProperty(k + "side");
		if (side == null)
			return;
		f.getContext().currentSide = Integer.parseInt(side);
		f.getContext().currentIndex = Integer.parseInt(saved.getProperty(k + "index", "0"));
		f.available = Boolean.parseBoolean(saved.getProperty(k + "available", "true"));
		f.hidden = Boolean.parseBoolean(saved.getProperty(k + "hidden"));
		f.dockedWidth = Integer.parseInt(saved.getProperty(k + "width", String.valueOf(f.dockedWidth)));
		f.dockedHeight = Integer.parseInt(saved.getProperty(k + "height", String.valueOf(f.dockedHeight)));
	}

	/** Puts every shown frame into the tabbed pane of its group; rebuilds the split tree when the groups changed. */
	private void layoutFrames(boolean rebuild) {
		if (loading)
			return;
		Map<Integer, List<DockableFrame>> groups = new TreeMap<>();
		for (DockableFrame f : frames.values())
			if (f.available && !f.hidden)
				groups.computeIfAbsent(f.getContext().currentSide * 10000 + f.getContext().currentIndex, k -> new ArrayList<>()).add(f);
		rebuild |= !groups.keySet().equals(panes.keySet());
		updating = true;
		panes.keySet().retainAll(groups.keySet());
		for (Map.Entry<Integer, List<DockableFrame>> g : groups.entrySet()) {
			JideTabbedPane tp = panes.computeIfAbsent(g.getKey(), k -> createPane());
			List<DockableFrame> list = g.getValue();
			for (int i = tp.getTabCount() - 1; i >= 0; i--)
				if (!list.contains(tp.getComponentAt(i)))
					tp.removeTabAt(i);
			for (int i = 0; i < list.size(); i++) {
				DockableFrame f = list.get(i);
				if (i >= tp.getTabCount() || tp.getComponentAt(i) != f)
					tp.insertTab(f.getTabTitle(), f.getFrameIcon(), f, null, i);
			}
			if (active != null && list.contains(active))
				tp.setSelectedComponent(active);
		}
		updating = false;
		if (rebuild) {
			holder.removeAll();
			holder.add(buildRoot(), BorderLayout.CENTER);
		}
		holder.revalidate();
		holder.repaint();
		fireStateEvents();
	}

	private JideTabbedPane createPane() {
		JideTabbedPane tp = new JideTabbedPane();
		tp.setHideOneTab(true);
		tp.setCloseAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Object f = e.getSource() instanceof DockableFrame ? e.getSource() : tp.getSelectedComponent();
				Action a = f instanceof DockableFrame ? ((DockableFrame) f).getCloseAction() : null;
				if (a != null && a.isEnabled())
					a.actionPerformed(new ActionEvent(f, ActionEvent.ACTION_PERFORMED, "close"));
			}
		});
		tp.addChangeListener(e -> {
			if (!updating && tp.getSelectedComponent() instanceof DockableFrame) {
				setActive((DockableFrame) tp.getSelectedComponent());
				fireStateEvents();
			}
		});
		listen(tp, new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				showTabMenu(tp, e);
			}

			public void mouseReleased(MouseEvent e) {
				showTabMenu(tp, e);
			}
		});
		if (tabbedPaneCustomizer != null)
			tabbedPaneCustomizer.customize(tp);
		return tp;
	}

	private static void listen(Component c, MouseListener l) {
		c.addMouseListener(l);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				listen(child, l);
	}

	private void showTabMenu(JideTabbedPane tp, MouseEvent e) {
		if (!e.isPopupTrigger())
			return;
		MouseEvent pe = SwingUtilities.convertMouseEvent(e.getComponent(), e, tp);
		int i = tp.indexAtLocation(pe.getX(), pe.getY());
		if (i < 0 || !(tp.getComponentAt(i) instanceof DockableFrame))
			return;
		DockableFrame f = (DockableFrame) tp.getComponentAt(i);
		// The menu starts with only the close action; JIDE's default tab menu also offers float,
		// autohide and other commands.
		JPopupMenu menu = new JPopupMenu();
		if (f.getCloseAction() != null)
			menu.add(f.getCloseAction());
		if (popupMenuCustomizer != null)
			popupMenuCustomizer.customizePopupMenu(menu, this, f, true);
		if (menu.getComponentCount() > 0)
			menu.show(tp, pe.getX(), pe.getY());
	}

	private void setActive(DockableFrame f) {
		if (active == f)
			return;
		DockableFrame old = active;
		active = f;
		if (old != null)
			old.fire(DockableFrameEvent.DOCKABLE_FRAME_DEACTIVATED);
		if (f != null)
			f.fire(DockableFrameEvent.DOCKABLE_FRAME_ACTIVATED);
	}

	/** Reports frames that entered or left the layout, and tabs that became (or stopped being) the selected one. */
	private void fireStateEvents() {
		Set<DockableFrame> shown = new HashSet<>(), tabs = new HashSet<>();
		for (JideTabbedPane tp : panes.values())
			for (int i = 0; i < tp.getTabCount(); i++) {
				DockableFrame f = (DockableFrame) tp.getComponentAt(i);
				shown.add(f);
				if (i == tp.getSelectedIndex())
					tabs.add(f);
			}
		Set<DockableFrame> oldShown = displayed, oldTabs = tabShowing;
		displayed = shown;
		tabShowing = tabs;
		if (active != null && !shown.contains(active))
			setActive(null);
		for (DockableFrame f : oldTabs)
			if (!tabs.contains(f))
				f.fire(DockableFrameEvent.DOCKABLE_FRAME_TAB_HIDDEN);
		for (DockableFrame f : oldShown)
			if (!shown.contains(f))
				f.fire(DockableFrameEvent.DOCKABLE_FRAME_HIDDEN);
		for (DockableFrame f : shown)
			if (!oldShown.contains(f))
				f.fire(DockableFrameEvent.DOCKABLE_FRAME_SHOWN);
		for (DockableFrame f : tabs)
			if (!oldTabs.contains(f))
				f.fire(DockableFrameEvent.DOCKABLE_FRAME_TAB_SHOWN);
	}

	private Component buildRoot() {
		Component center = chain(panesOf(CENTER), centerSplit);
		if (showWorkspace && (center == null || !workspace.acceptDockableFrame))
			center = center == null ? workspace : split(centerSplit, workspace, center, 0.5, -1, -1);
		if (center == null)
			center = new JPanel();
		center = wrap(center, WEST, westSplit, JSplitPane.HORIZONTAL_SPLIT, true);
		center = wrap(center, EAST, eastSplit, JSplitPane.HORIZONTAL_SPLIT, false);
		center = wrap(center, NORTH, northSplit, JSplitPane.VERTICAL_SPLIT, true);
		return wrap(center, SOUTH, southSplit, JSplitPane.VERTICAL_SPLIT, false);
	}

	private List<JideTabbedPane> panesOf(int side) {
		List<JideTabbedPane> list = new ArrayList<>();
		for (Map.Entry<Integer, JideTabbedPane> e : panes.entrySet())
			if (e.getKey() / 10000 == side)
				list.add(e.getValue());
		return list;
	}

	/** Splits the parts evenly along the orientation. */
	private Component chain(List<JideTabbedPane> parts, int orientation) {
		if (parts.isEmpty())
			return null;
		Component c = parts.get(parts.size() - 1);
		for (int i = parts.size() - 2; i >= 0; i--)
			c = split(orientation, parts.get(i), c, 1.0 / (parts.size() - i), -1, -1);
		return c;
	}

	/** Puts the groups of a side before (west, north) or after (east, south) the center, sized by the docked sizes. */
	private Component wrap(Component center, int side, int sideSplit, int orientation, boolean before) {
		List<JideTabbedPane> parts = panesOf(side);
		if (parts.isEmpty())
			return center;
		int size = 0;
		for (JideTabbedPane tp : parts)
			for (int i = 0; i < tp.getTabCount(); i++) {
				DockableFrame f = (DockableFrame) tp.getComponentAt(i);
				size = Math.max(size, orientation == JSplitPane.HORIZONTAL_SPLIT ? f.dockedWidth : f.dockedHeight);
			}
		Component group = chain(parts, sideSplit);
		return before ? split(orientation, group, center, 0, size, -1) : split(orientation, center, group, 1, -1, size);
	}

	/** A split whose divider is placed once it first gets a size: after aSize, before bSize, or at the weight. */
	private static JSplitPane split(int orientation, Component a, Component b, double weight, int aSize, int bSize) {
		JSplitPane sp = new JSplitPane(orientation, true, a, b);
		sp.setResizeWeight(weight);
		sp.setBorder(null);
		sp.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				int total = orientation == JSplitPane.HORIZONTAL_SPLIT ? sp.getWidth() : sp.getHeight();
				if (total <= 0)
					return;
				sp.setDividerLocation(aSize >= 0 ? aSize : bSize >= 0 ? total - bSize - sp.getDividerSize() : (int) (total * weight));
				sp.removeComponentListener(this);
			}
		});
		return sp;
	}
}
