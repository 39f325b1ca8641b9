/*
 * Builds and serves the MPR actions for one MPR panel. At construction it scans the public methods
 * declared by MprActions and creates one action per method, keyed by method name and sharing the
 * viewer and panel; methods whose annotation sets isAction to false are left out. On the first
 * lookup it presets the selected state of the thick-slab toggle and of the five mouse-wheel
 * actions from the panel's current wheel operation. Each action loads its properties on first
 * retrieval.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.MprPanel;

import java.lang.reflect.Method;
import java.util.HashMap;

import javax.swing.Action;

public class MprActionRegistry {
	
	private ImageViewer viewer = null;
	protected MprPanel mprDisplay = null;
	/**
	 * Set once the initial selections have been applied, so they run only on the first getAction
	 * call.
	 */
	private boolean initialized = false;
	
	/**
	 * Keyed by method name, which is also the action's ID and the name actionPerformed later
	 * invokes.
	 */
	private HashMap<String, MprActions> actions = new HashMap<String, MprActions>();	
	
	public MprActionRegistry(final ImageViewer viewer, final MprPanel mprPanel) {
		this.viewer = viewer;
		this.mprDisplay = mprPanel;
		final Method[] methods = MprActions.class.getMethods();
		for(int i = 0; i < methods.length; i++) {
			// Inherited methods such as those from BaseAction or Object are skipped; only methods
			// declared in MprActions become actions.
			if(methods[i].getDeclaringClass().equals(MprActions.class)) {
				registerAction(methods[i]);
			}
		}
	}
	
	
	private void registerAction(final Method method) {
		// Annotation values are copied onto the action; a method without the annotation keeps the
		// action's defaults and is always registered.
		final MprActions action = new MprActions(method.getName(), viewer, mprDisplay);
		boolean showInGUI = true;

		final ActionAttributes attributes = method.getAnnotation(ActionAttributes.class);
		if(attributes != null) {
			action.setGuiOrderHint(attributes.guiOrderHint());
			action.setSupportsKeyBinding(attributes.supportsKeyBinding());
			action.setAssocButtonType(attributes.assocButtonType());
			showInGUI = attributes.isAction();
		}

		if(showInGUI) {
			actions.put(method.getName(), action);
		}
	}
	

	public MprActions getAction(final String strID) {

		// Selections are applied before the lookup, so even the first caller sees them.
		if(!initialized) {
			applyInitialSelections();
			initialized = true;
		}
		
		MprActions mprAction = actions.get(strID);		
		// Properties load lazily, once per action.
		if(mprAction != null && !mprAction.isActionPropsLoaded()) {
			mprAction.loadActionPropertiesFromID();
		}
			
		return mprAction;
	}
	
	
	// mouse wheel operations: 0 = cut plane, 1 = azimuth, 2 = roll, 3 = elevation, 4 = zoom
	private void applyInitialSelections() {
		
		(actions.get("mprToggleThickSlab")).putValue(Action.SELECTED_KEY, false);

		(actions.get("mpr3DAssocMoveSelPlaneToMouseWheel")).putValue(Action.SELECTED_KEY, false);
		(actions.get("mpr3DAssocAzimuthCamToMouseWheel")).putValue(Action.SELECTED_KEY, false);
		(actions.get("mpr3DAssocElevateCamToMouseWheel")).putValue(Action.SELECTED_KEY, false);
		(actions.get("mpr3DAssocRollCamToMouseWheel")).putValue(Action.SELECTED_KEY, false);
		(actions.get("mpr3DAssocZoomCamToMouseWheel")).putValue(Action.SELECTED_KEY, false);
		
		// At most one wheel action ends up selected: code 3 selects the elevate action, and a code
		// outside 0 to 4 leaves all five cleared. These codes must match the ones the MprActions
		// setters write.
		if(mprDisplay.getImagePanel().getMouseWheelOperation() == 0) {
			((actions.get("mpr3DAssocMoveSelPlaneToMouseWheel"))).putValue(Action.SELECTED_KEY, true);
		} else if(mprDisplay.getImagePanel().getMouseWheelOperation() == 1) {
			((actions.get("mpr3DAssocAzimuthCamToMouseWheel"))).putValue(Action.SELECTED_KEY, true);
		} else if(mprDisplay.getImagePanel().getMouseWheelOperation() == 3) {
			((actions.get("mpr3DAssocElevateCamToMouseWheel"))).putValue(Action.SELECTED_KEY, true);			
		} else if(mprDisplay.getImagePanel().getMouseWheelOperation() == 2) {
			((actions.get("mpr3DAssocRollCamToMouseWheel"))).putValue(Action.SELECTED_KEY, true);			
		} else if(mprDisplay.getImagePanel().getMouseWheelOperation() == 4) {
			((actions.get("mpr3DAssocZoomCamToMouseWheel"))).putValue(Action.SELECTED_KEY, true);			
		}
		
	}

	
	public BaseAction getActionItem(final String strID) {
		// Same lookup, including the one-time initialisation, typed as BaseAction.
		return getAction(strID);
	}
	
}
