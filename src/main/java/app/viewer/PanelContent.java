package app.viewer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

/**
 * Scroll pane for a table nested in a hierarchical row: it never scrolls, it always takes the
 * full height of the table, so the outer table does the scrolling.
 */
public class PanelContent extends JScrollPane {

	public PanelContent(Component view) {
		super(view, VERTICAL_SCROLLBAR_NEVER, HORIZONTAL_SCROLLBAR_NEVER);
		setBorder(BorderFactory.createEmptyBorder());
		// wheel events go to the outer table
		for (MouseWheelListener l : getMouseWheelListeners())
			removeMouseWheelListener(l);
		view.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Follows the table's height so the outer row grows or shrinks with it.
				setSize(getSize().width, getPreferredSize().height);
				revalidate();
			}
		});
	}

	@Override
	public Dimension getPreferredSize() {
		// The viewport asks for the table's full preferred size, so the pane is never shorter than
		// the table.
		getViewport().setPreferredSize(getViewport().getView().getPreferredSize());
		return super.getPreferredSize();
	}
}
