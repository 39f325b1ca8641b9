/*
 * Menu UI delegate that reuses BasicMenuItemUIEx sizing through its own createUI factory.
 */
package it.drarivo.imageviewer.widgets;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class BasicMenuUIEx extends BasicMenuItemUIEx {
    public static ComponentUI createUI(JComponent c) {
        return new BasicMenuUIEx();
    }
}
