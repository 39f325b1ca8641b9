/*
 * Builds a name-to-action table for MprActions2 by reflection, with every action sharing the one
 * MprDisplayPanel passed in. The constructor scans the public methods declared on MprActions2 and
 * builds one action per method. It copies any ActionAttributes settings onto that action and keeps
 * it unless the annotation says it is not an action. getAction hands actions out by method name:
 * on its first call it marks the cut-lines toggle as selected, and each returned action has its
 * properties loaded from its ID once.
 */
package app.viewer;

import java.lang.reflect.Method;
import java.util.HashMap;

import javax.swing.Action;

//=============================================================================
public class MprActionRegistry2
{
  //-------------------------------------------------------------------------
  protected MprDisplayPanel model = null;
  //-------------------------------------------------------------------------
  private boolean initialized = false;
  /**
   * Keys are method names, and each value's ID is that same name, which
   * MprActions2.actionPerformed later uses to find the method to run.
   */
  private HashMap<String,MprActions2> actionMap = new HashMap<String,MprActions2>();
  //-------------------------------------------------------------------------
  public MprActionRegistry2(MprDisplayPanel model)
  {
    this.model = model;
    //-------------------------------------------------------------------------
    Method[] methods = MprActions2.class.getMethods();
    for(int i=0; i<methods.length; i++)
    {
      // Only methods declared here become actions, so public methods inherited from BaseAction or
      // Object are never registered. Every public method declared here gets an instance, and the
      // annotation then decides whether it is kept.
      if (methods[i].getDeclaringClass().equals(MprActions2.class))
        this.registerMethod(methods[i]);
    }
    //-------------------------------------------------------------------------
  }
  //-------------------------------------------------------------------------
  private void registerMethod(Method method)
  {
    // The action's ID is the method name, so the action dispatches to the method it was built
    // from.
    MprActions2 action = new MprActions2(method.getName(),this.model);
    //-------------------------------------------------------------------------
    boolean isAction = true;
    ActionAttributes annotation = (ActionAttributes)method.getAnnotation(ActionAttributes.class);
    if (annotation != null)
    {
      action.setGuiOrderHint(annotation.guiOrderHint());
      action.setSupportsKeyBinding(annotation.supportsKeyBinding());
      action.setAssocButtonType(annotation.assocButtonType());
      // isAction starts true, so a method with no annotation is kept with default settings, while
      // one marked isAction=false, such as actionPerformed, is built and then dropped.
      isAction = annotation.isAction();
    }
    //-------------------------------------------------------------------------
    if (isAction)
      this.actionMap.put(method.getName(), action);
    //-------------------------------------------------------------------------
  }
  //-------------------------------------------------------------------------
  public MprActions2 getAction(String actionName)
  {
    // The selected state is set lazily on the first lookup, when the constructor has already
    // filled the map, and only once because of the flag.
    if (!this.initialized)
    {
      this.initSelectedState();
      this.initialized = true;
    }
    MprActions2 action = this.actionMap.get(actionName);
    // Properties are loaded on demand and only once per action; an unknown name returns null
    // without loading anything.
    if ((action != null) && (!action.isActionPropsLoaded()))
        action.loadActionPropertiesFromID();
    return action;
  }
  //-------------------------------------------------------------------------
  private void initSelectedState()
  {
    // The key must match the toggle method's name in MprActions2; otherwise get returns null and
    // the next line throws.
    MprActions2 act = this.actionMap.get("mpr2DToggleCutLinesMPR2DImage");
    // With SELECTED_KEY set to true, toggle buttons bound to this action start out shown as
    // selected.
    act.putValue(Action.SELECTED_KEY,Boolean.TRUE);
  }
  //-------------------------------------------------------------------------
  public BaseAction getAction_2(String actionName)
  {
  	// Same lookup and lazy setup, returned as the BaseAction base type.
  	return this.getAction(actionName);
  }
  //-------------------------------------------------------------------------


}
//=============================================================================
