/*
 * Builds a name-to-action table for MprViewActions by reflection. Each public method declared on
 * MprViewActions gets an action sharing the viewer and MprPanel passed in. ActionAttributes
 * settings are copied onto that action, and it is dropped if marked as not an action. getAction
 * returns actions by method name and loads each one's properties from its ID on first use. The
 * one-time init hook it calls is empty, so nothing is preset.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.MprPanel;

import java.lang.reflect.Method;
import java.util.HashMap;

//=============================================================================
public class MprViewActionRegistry
{
  //-------------------------------------------------------------------------
  private ImageViewer viewer = null;
  /**
   * Shared by every action this registry builds.
   */
  protected MprPanel session = null;
  //-------------------------------------------------------------------------
  private boolean initialized = false;
  /**
   * Keyed by method name, which is also each action's ID.
   */
  private HashMap<String,MprViewActions> actionMap = new HashMap<String,MprViewActions>();
  //-------------------------------------------------------------------------
  public MprViewActionRegistry(ImageViewer viewer,MprPanel session)
  {
    this.viewer = viewer;
    this.session = session;
    //-------------------------------------------------------------------------
    Method[] methods = MprViewActions.class.getMethods();
    for(int i=0; i<methods.length; i++)
    {
      // Only methods declared on MprViewActions qualify, so public methods inherited from
      // BaseAction or Object never become actions.
      if (methods[i].getDeclaringClass().equals(MprViewActions.class))
        this.registerMethod(methods[i]);
    }
    //-------------------------------------------------------------------------
  }
  //-------------------------------------------------------------------------
  private void registerMethod(Method method)
  {
    // The instance is built before the annotation is read, and is discarded below if isAction is
    // false.
    MprViewActions action = new MprViewActions(method.getName(),this.viewer,this.session);
    //-------------------------------------------------------------------------
    boolean isAction = true;
    ActionAttributes annotation = (ActionAttributes)method.getAnnotation(ActionAttributes.class);
    if (annotation != null)
    {
      action.setGuiOrderHint(annotation.guiOrderHint());
      action.setSupportsKeyBinding(annotation.supportsKeyBinding());
      action.setAssocButtonType(annotation.assocButtonType());
      // Dispatch helpers such as actionPerformed carry isAction=false and so are never put in the
      // map.
      isAction = annotation.isAction();
    }
    //-------------------------------------------------------------------------
    if (isAction)
      this.actionMap.put(method.getName(), action);
    //-------------------------------------------------------------------------
  }
  //-------------------------------------------------------------------------
  public MprViewActions getAction(String actionName)
  {
    if (!this.initialized)
    {
      // initDefaults sets nothing, but the flag still makes it run just once.
      this.initDefaults();
      this.initialized = true;
    }
    // An unknown name gives null, which is returned without loading properties.
    MprViewActions action = (MprViewActions)this.actionMap.get(actionName);
    if ((action != null) && (!action.isActionPropsLoaded()))
        action.loadActionPropertiesFromID();
    return action;
  }
  //-------------------------------------------------------------------------
  private void initDefaults()
  {
  }
  //-------------------------------------------------------------------------
  public BaseAction getAction_2(String actionName)
  {
  	// Same lookup, returned as the BaseAction base type.
  	return this.getAction(actionName);
  }
  //-------------------------------------------------------------------------

}
//=============================================================================
