package app.viewer;

import javax.swing.JComponent;
import javax.swing.JToolBar;

/**
 * Toolbar of a viewer screen, built from a ToolbarDescr: orientation 0 is the top bar, 1 a side
 * bar. The buttons are rebuilt whenever the descriptor changes.
 */
public class ViewerToolBar extends JToolBar implements ToolbarDescrListener {

    private ViewerFrame frame = null;
    private ToolbarDescr model = null;

    public ViewerToolBar(ViewerFrame frame, int orientation, ToolbarDescr model) {
        super(orientation);
        this.frame = frame;
        this.model = model;
        setFloatable(false);
        setRollover(true);
        // Registered before the first build, so no descriptor change can be missed.
        model.addListener(this);
        refreshLayout();
    }

    public ToolbarDescr getModel() {
        return model;
    }

    /**
     * Builds one component per button descriptor; unknown actions give no component and are
     * skipped.
     */
    public void refreshLayout() {
        // Emptied first, so a rebuild never duplicates buttons.
        removeAll();
        for (int i = 0; i < model.getButtonCount(); i++) {
            JComponent c = ToolBarFactory.getInstance().createComponent(this, model.getButton(i));
            if (c != null) {
                add(c);
            }
        }
        // Needed after changing the children of a toolbar that is already shown.
        revalidate();
        repaint();
    }

    @Override
    public void onChanged(ToolbarDescr src) {
        // The descriptor may change on any thread; the rebuild always runs on the event thread.
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                refreshLayout();
            }
        }, false);
    }
}
