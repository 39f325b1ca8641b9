package app.viewer;

import it.drarivo.imageviewer.display.MprDisplayPanel;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Class contains all actions for the viewer panel
 */

public class ActionRegistry {
    
    /**
     * Connected panel which the actions will operate on
     */
    protected MprDisplayPanel display = null;
    
    /**
     * True if the initial selection state was already set
     */
    private boolean actionsLoaded = false;
    
    /**
     * All available actions mapped by their string IDs
     */
    private HashMap<String, Mpr2DAction> actionMap = new HashMap<String, Mpr2DAction>();
    
    /**
     * Constructor, pass in the display panel which will be used by the actions
     * @param sourceMPR2DPanel display panel
     */
    public ActionRegistry(MprDisplayPanel sourceMPR2DPanel) {
        display = sourceMPR2DPanel;
        
        // getMethods lists public methods only, inherited ones included; the declaring-class test
        // keeps just those Mpr2DAction declares.
        Method methods[] = Mpr2DAction.class.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getDeclaringClass().equals(Mpr2DAction.class)) {
                registerMethod(methods[i]);
            }
        }
    }

    /**
     * A method counts as an action unless its ActionAttributes says isAction is false. Without the
     * annotation it is registered with default settings.
     */
    private void registerMethod(Method theMethod) {
        Mpr2DAction newAction = new Mpr2DAction(theMethod.getName(), display);
        boolean isAction = true;
        ActionAttributes attrAnnot = theMethod.getAnnotation(ActionAttributes.class);
        if (attrAnnot != null) {
            newAction.setGuiOrderHint(attrAnnot.guiOrderHint());
            newAction.setSupportsKeyBinding(attrAnnot.supportsKeyBinding());
            newAction.setAssocButtonType(attrAnnot.assocButtonType());
            isAction = attrAnnot.isAction();
        }
        if (isAction) {
            // The method name is the key, so overloads with the same name replace each other and
            // only the last one kept.
            actionMap.put(theMethod.getName(), newAction);
        }
    }

    /**
     * Returns the specified action
     * @param actionID Action identifier
     * @return Mpr2DAction
     */
    public Mpr2DAction getAction(String actionID) {
        // Done on first lookup, not in the constructor. It must run before any caller reads the
        // toggle's selected state.
        if (!actionsLoaded) {
            initSelectionState();
            actionsLoaded = true;
        }
        
        Mpr2DAction xlatedAction = actionMap.get(actionID);
        if (xlatedAction != null) {
            if (!xlatedAction.isActionPropsLoaded()) {
                // Properties load on first request, then once per action.
                xlatedAction.loadActionPropertiesFromID();
            }
        }
        return xlatedAction;

    }
    
    /**
     * Inits the selection state
     */
    private void initSelectionState() {
        Mpr2DAction cutSlicesToggle = actionMap.get("mpr2DToggleCutLinesMPR2DImage");
        // Expects that action to exist; without it this throws NullPointerException on the first
        // getAction call.
        cutSlicesToggle.putValue("SwingSelectedKey", Boolean.TRUE);
    }
    
    /**
     * Returns the specified action as an ActionItem
     * @param actionID Action identifier
     * @return ActionItem
     */
    public BaseAction getActionItem(String actionID) {
        return getAction(actionID);
    }
}
