/*
 * Supplies row and column counts from a DisplayItem to a SizeSource consumer: mode 0 reports the
 * item's tile grid, mode 1 the grid of its active series panel.
 */
package it.drarivo.imageviewer.display;

import it.drarivo.imageviewer.widgets.SizeSource;

public class TileSizeProvider implements SizeSource {

    private DisplayItem owner = null;
    private int mode = 0;

    public TileSizeProvider(DisplayItem owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public int getRows() {
        if (mode == 0) {
            return owner.getTileRows();
        } else if (mode == 1) {
            MultiImagePanel p = owner.getActivePanel(false);

            if (p != null) {
                return p.getColumns();
            }
        }

        // Any other mode, or no active panel, reports a single row; getColumns() falls back the
        // same way.
        return 1;
    }

    @Override
    public int getColumns() {
        if (mode == 0) {
            return owner.getTileColumns();
        } else if (mode == 1) {
            MultiImagePanel p = owner.getActivePanel(false);

            if (p != null) {
                return p.getRows();
            }
        }

        return 1;
    }

}
