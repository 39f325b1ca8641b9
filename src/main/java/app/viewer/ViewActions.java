package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.MultiImagePanel;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.ImageDisplayPanel2;
import it.drarivo.imageviewer.display.MprDisplayPanel;
import it.drarivo.imageviewer.display.PanelGroup;

import java.util.ArrayList;

/**
 * Navigation actions. The scroll methods share one pattern: the source's panel is used only if it
 * shows this state, otherwise the state's first panel is used.
 */
public class ViewActions {
    private ImageViewer viewer = null;

    public ViewActions(ImageViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Scrolls the active panel to the image whose index is the one specified
     * 
     * @param state
     * @param frame
     */
    public void scrollToImage(MultiImagePanel state, int frame) {
        if (state == null) {
            return;
        }

        DisplayItem source = state.getStudyPanel();

        ImageDisplayPanel2 panel = source != null ? source.getPanel(false) : null;

        // Falls back to panel 0 when the source has no panel or its panel belongs to another
        // display state.
        if (panel == null || !panel.getDisplayState().equals(state)) {
            panel = state.getPanel(0);
        }

        if (state != null && source != null) {
            // Linked or synced items move through the source so their partners follow. Otherwise
            // only this state jumps to the frame.
            if (source.isLinked() || source.isSynced()) {
                source.showIndex(frame, false);
            } else {
                state.jumpToFrame(panel, frame, false);
            }
        }
    }

    /**
     * Scrolls forward by one image step
     * 
     * @param state
     */
    public void showNextImage(MultiImagePanel state) {
        if (state == null) {
            return;
        }

        DisplayItem source = state.getStudyPanel();

        ImageDisplayPanel2 panel = source != null ? source.getPanel(false) : null;

        if (panel == null || !panel.getDisplayState().equals(state)) {
            panel = state.getPanel(0);
        }

        if (state != null && source != null) {
            if (source.isLinked() || source.isSynced()) {
                // A step of +1 goes through the source for linked or synced items, and -1 in
                // showPreviousImage.
                source.scrollBy(1, false);
            } else {
                state.stepForward(panel, 1, false);
            }

        }
    }

    /**
     * Scrolls back by one image step
     * 
     * @param state
     */
    public void showPreviousImage(MultiImagePanel state) {
        if (state == null) {
            return;
        }

        DisplayItem source = state.getStudyPanel();
        ImageDisplayPanel2 panel = source != null ? source.getPanel(false) : null;

        if (panel == null || !panel.getDisplayState().equals(state)) {
            panel = state.getPanel(0);
        }

        if (state != null && source != null) {
            if (source.isLinked() || source.isSynced()) {
                source.scrollBy(-1, false);
            } else {
                state.stepBack(panel, 1, false);
            }
        }
    }

    /**
     * Scrolls forward one set of tiled images.
     * 
     * @param state
     */
    public void scrollForwardOneStep(MultiImagePanel state) {
        if (state == null) {
            return;
        }

        DisplayItem source = state.getStudyPanel();
        ImageDisplayPanel2 panel = source != null ? source.getPanel(false) : null;

        if (panel == null || !panel.getDisplayState().equals(state)) {
            panel = state.getPanel(0);
        }

        if (state != null && source != null) {
            // The source scrolls for linked or synced items only with a 1x1 layout, where a page
            // is one image. With more tiles the state steps a whole page.
            if ((source.isLinked() || source.isSynced()) && state.getColumns() == 1 && state.getRows() == 1) {
                // only scroll synced or linked panels when we have 1x1 panes
                source.scrollBy(1, false);
            } else {
                state.stepForwardPage(panel, false);
            }
        }
    }

    /**
     * Scrolls backward one set of tiled images.
     * 
     * @param state
     */
    public void scrollBackOneStep(MultiImagePanel state) {
        if (state == null) {
            return;
        }

        DisplayItem source = state.getStudyPanel();
        ImageDisplayPanel2 panel = source != null ? source.getPanel(false) : null;

        if (panel == null || !panel.getDisplayState().equals(state)) {
            panel = state.getPanel(0);
        }

        if (state != null && source != null) {
            if ((source.isLinked() || source.isSynced()) && state.getColumns() == 1 && state.getRows() == 1) {
                // only scroll synced or linked panels when we have 1x1 panes
                source.scrollBy(-1, false);
            } else {
                state.stepBackPage(panel, false);
            }
        }
    }

    /**
     * Shows the next series in the panel state, despite the method's name
     * 
     * @param state
     */
    public void enableInterpolation(MultiImagePanel state) {
        if (state == null) {
            return;
        }

        state.showNextSeries(false);
    }

    /**
     * Shows the previous series in the panel state, despite the method's name
     * 
     * @param state
     */
    public void disableInterpolation(MultiImagePanel state) {
        if (state == null) {
            return;
        }

        state.showPreviousSeries(false);
    }

    /**
     * Syncs the next series display of the passed in panel and any other duplicates of that series
     * 
     * @param source
     */
    public void syncSeriesForward(DisplayItem source) {
        if (source == null) {
            return;
        }

        // determine what series is being scrolled...
        Study series = source.getStudy();
        ArrayList resources = new ArrayList();

        // check all main screens to see if they display the same
        // series...
        for (int n = 0; n < viewer.getScreens().size(); n++) {
            // Only main screens are searched, and each adds at most the one item findItemFor
            // returns.
            if (viewer.getScreenAt(n).isMainScreen()) {
                DisplayItem item = viewer.getScreenAt(n).getImagePanel().findStudyPanel(series);

                if (item != null) {
                    // this panel is a candidate to take part in the sync
                    // mechanism
                    resources.add(item);
                }
            }
        }

        if (!resources.isEmpty()) {
            boolean canProceed = false;

            // Group sync needs at least two items, and each must have a cine with mode 1 and a
            // loaded source. A single item, or any failing item, makes only the source fall back.
            if (resources.size() > 1) {
                canProceed = true;

                // all panels must have a compatible display for the special
                // sync mechanism.
                for (int n = 0; n < resources.size(); n++) {
                    if (!(((DisplayItem) resources.get(n)).getCine() != null && ((DisplayItem) resources.get(n)).getCine().getMode() == 1 && ((DisplayItem) resources.get(n))
                            .getCine().getSource() != null && ((DisplayItem) resources.get(n)).getCine().getSource().isLoaded()

                    )) {
                        canProceed = false;
                        break;
                    }
                }
            }

            if (canProceed) {
                PanelGroup group = new PanelGroup(ImageViewer.getInstance());
                group.setSeries(series);

                for (int n = 0; n < resources.size(); n++) {
                    group.addPanel((DisplayItem) resources.get(n));
                }

                // The group moves all collected panels to the next series together.
                group.nextSeries();
            } else {
                source.fallbackForward();
            }
        }
    }

    /**
     * Syncs the previous series display of the passed in panel and any other duplicates of that series
     * 
     * @param source
     */
    public void syncSeriesBackward(final DisplayItem source) {
        if (source == null) {
            return;
        }

        // determine what series is being scrolled...
        Study series = source.getStudy();
        ArrayList resources = new ArrayList();

        // check all main screens to see if they display the same
        // series...
        for (int n = 0; n < viewer.getScreens().size(); n++) {
            // consider only the main panels..
            if (viewer.getScreenAt(n).isMainScreen()) {
                DisplayItem item = viewer.getScreenAt(n).getImagePanel().findStudyPanel(series);

                if (item != null) {
                    // this panel is a candidate to take part in the sync
                    // mechanism
                    resources.add(item);
                }
            }
        }

        if (!resources.isEmpty()) {
            boolean canProceed = false;

            // Same rules as syncSeriesForward: two or more compatible items, otherwise only the
            // source falls back.
            if (resources.size() > 1) {
                canProceed = true;

                // all panels must have a compatible display for the special
                // sync mechanism.
                for (int n = 0; n < resources.size(); n++) {
                    if (!(((DisplayItem) resources.get(n)).getCine() != null && ((DisplayItem) resources.get(n)).getCine().getMode() == 1 && ((DisplayItem) resources.get(n))
                            .getCine().getSource() != null && ((DisplayItem) resources.get(n)).getCine().getSource().isLoaded()

                    )) {
                        canProceed = false;
                        break;
                    }
                }
            }

            if (canProceed) {
                final PanelGroup group = new PanelGroup(ImageViewer.getInstance());
                group.setSeries(series);

                for (int n = 0; n < resources.size(); n++) {
                    group.addPanel((DisplayItem) resources.get(n));
                }

                group.previousSeries();
            } else {
                source.fallbackBackward();
            }
        }
    }

    /**
     * Moves to the previous slice shown by the given panel
     * 
     * @param panel
     */
    public void moveToPreviousSlice(MprDisplayPanel panel) {
        if (panel == null) {
            return;
        }

        // The slice moves through the layout's navigator, keyed by the panel's current index, so
        // views sharing that navigator update too. The step is -1 here and +1 in moveToNextSlice.
        panel.getHost().getImagePanel().getImageRenderer().moveSliceByVoxels(panel.getCurrentIndex(), -1);
    }

    /**
     * Moves to the next slice shown by the given panel
     * 
     * @param panel
     */
    public void moveToNextSlice(MprDisplayPanel panel) {
        if (panel == null) {
            return;
        }

        panel.getHost().getImagePanel().getImageRenderer().moveSliceByVoxels(panel.getCurrentIndex(), +1);
    }

    /**
     * Moves to the previous slice shown by the given slice panel
     * 
     * @param panel
     */
    public void showPreviousFrame(app.viewer.MprDisplayPanel panel) {
        if (panel == null) {
            return;
        }

        // Same as moveToPreviousSlice, for the slice panels of an MPR session.
        panel.getSession().getImagePanel().getImageRenderer().moveSliceByVoxels(panel.getCurrentIndex(), -1);
    }

    /**
     * Moves to the next slice shown by the given slice panel
     * 
     * @param panel
     */
    public void showNextFrame(app.viewer.MprDisplayPanel panel) {
        if (panel == null) {
            return;
        }

        panel.getSession().getImagePanel().getImageRenderer().moveSliceByVoxels(panel.getCurrentIndex(), +1);
    }

}
