package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Menu bar of the main screen window: one menu per action group (the first word of the action
 * id), with the group's actions in GUI order.
 */
public class MainMenuBar extends JMenuBar {

    /**
     * Menu order follows this array; an action goes into every group whose name its id starts
     * with, and ids matching none appear in no menu.
     */
    private static final String[] GROUPS = { "generic", "load", "export", "display", "navigate", "cine", "image", "series", "reporting", "pref" };

    public MainMenuBar(ViewerFrame screen) {
        ArrayList<KeyBinding> actions = ImageViewer.getInstance().getActionManager().getAllActions();
        Collections.sort(actions);
        for (String group : GROUPS) {
            JMenu menu = new JMenu(Messages.getPrimaryLogger().getString("menu." + group));
            for (KeyBinding action : actions) {
                if (!action.getGenericID().startsWith(group) || action.isDisabledGlobally()) {
                    continue;
                }
                // Toggle actions (button type 1) keep their selected state in a check box item.
                menu.add(action.getAssocButtonType() == 1 ? new JCheckBoxMenuItem(action) : new JMenuItem(action));
            }
            // Groups without an enabled action get no menu.
            if (menu.getItemCount() > 0) {
                add(menu);
            }
        }
    }
}
