/*
 * Builds and serves the series navigation actions for one series panel. The constructor creates
 * one SeriesNavigationActions per public method declared in that class, keyed by method name and
 * sharing the viewer and panel, and skips methods annotated with isAction=false. Unlike the MPR
 * registry, lookups apply no initial selections; they only load each action's properties on first
 * use.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.MultiImagePanel;

import java.lang.reflect.Method;
import java.util.HashMap;

public class SeriesNavigationRegistry {
	
	private ImageViewer viewer = null;
	private MultiImagePanel display = null;

	private HashMap<String, SeriesNavigationActions> actions = new HashMap<String, SeriesNavigationActions>();	
	
	public SeriesNavigationRegistry(final ImageViewer viewer, final MultiImagePanel display) {
		this.viewer = viewer;
		this.display = display;
		final Method[] methods = SeriesNavigationActions.class.getMethods();
		for(int i = 0; i < methods.length; i++) {
			if(methods[i].getDeclaringClass().equals(SeriesNavigationActions.class)) {
				registerAction(methods[i]);
			}
		}
	}
	
	
	private void registerAction(final Method method) {
		final SeriesNavigationActions action = new SeriesNavigationActions(method.getName(), viewer, display);
		// The action methods in SeriesNavigationActions carry no annotation, so they are all
		// registered with the action's defaults.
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
	

	public SeriesNavigationActions getAction(final String strID) {
		SeriesNavigationActions albumActions = actions.get(strID);		
		// Properties load once, on the first lookup of each action.
		if(albumActions != null && !albumActions.isActionPropsLoaded()) {
			albumActions.loadActionPropertiesFromID();
		}
		return albumActions;
	}
	

	public BaseAction getActionItem(final String strID) {
		return getAction(strID);
	}
	
}
