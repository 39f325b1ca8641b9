/*
 * Builds one DisplayActions per public method that DisplayActions itself declares, keyed by method
 * name and bound to a single viewer and study view, and hands them out by ID through getAction.
 * ActionAttributes on a method carries its order hint, key-binding support and button type onto
 * the action, and isAction = false keeps the method out of the map. Calling initialize after
 * construction subscribes the manager to the study view's display events and adds
 * license-dependent actions to the class-wide disabled list. The static
 * getAllActionsUnboundForKeyBindings builds a separate list of actions sorted by order hint, with
 * no viewer or study view.
 */
package app.viewer;

import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.DisplayListener;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.MultiImagePanel;
import it.drarivo.imageviewer.display.ScreenDisplayPanel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One manager serves one study view: every action it creates is bound to the viewer and study view
 * given to the constructor.
 */
public class ActionManager implements DisplayListener
{
   //---
   private ImageViewer viewer = null;
   /**
    * Shared with every DisplayActions created here, and the component that initialize registers
    * this manager with.
    */
   private DisplayItem studyView = null;
   
   //---
   private boolean actionsLoaded = false;
   /**
    * Keyed by the Java method name, so an action ID must match a DisplayActions method name
    * exactly; filled in the constructor.
    */
   private HashMap<String,DisplayActions> actionsById = new HashMap<String,DisplayActions>();
   
   
   //##############################################################
   public ActionManager(ImageViewer viewer, DisplayItem studyView)
   {
      this.viewer = viewer;
      this.studyView = studyView;

      //---
      Method[] methods = DisplayActions.class.getMethods();
      for (int i = 0; i < methods.length; i++)
      {
         Class<?> declClass = methods[i].getDeclaringClass();
         if (declClass.equals(DisplayActions.class))
            registerMethodAction(methods[i]);
      }
   }
   
   
   //##############################################################
   public void initialize()
   {
      // Must be called after construction; from here on the manager receives the study view's
      // display events.
      studyView.addDisplayListener(this);
      // addGloballyDisabledAction is called statically on DisplayActions, so its effect is
      // class-wide rather than limited to this manager's study view.
      applyFeatureRestrictions();
   }
   
   
   //##############################################################
   private void applyFeatureRestrictions()
   {
      // Feature flags 2048 and 4096 are checked separately, and each missing flag disables exactly
      // one action by its method-name ID.
      if (!DemoLicense.hasFeature(2048))
      {
         DisplayActions.addGloballyDisabledAction("imagePerformMPR");
      }
      
      if (!DemoLicense.hasFeature(4096))
      {
         DisplayActions.addGloballyDisabledAction("shareStudyThroughDropbox");
      }
   }
   
   
   //##############################################################
   private void registerMethodAction(Method method)
   {
      // The action's ID is the method name, which getAction later uses as the lookup key.
      DisplayActions act = new DisplayActions(method.getName(), viewer, studyView);
      
      boolean registerAsAction = true;
      ActionAttributes attribs = method.getAnnotation(ActionAttributes.class);
      
      if (attribs != null)
      {
         act.setGuiOrderHint(attribs.guiOrderHint());
         act.setSupportsKeyBinding(attribs.supportsKeyBinding());
         act.setAssocButtonType(attribs.assocButtonType());
         // Without the annotation, the method is registered with the action's default attributes.
         registerAsAction = attribs.isAction();
      }
      
      // Overloads share a name, so a later overload replaces the earlier entry, and the order of
      // getMethods is unspecified.
      if (registerAsAction)
         actionsById.put(method.getName(), act);
   }
   
   
   //##############################################################
   public DisplayActions getAction(String actionID)
   {
      //---
      if (!actionsLoaded)
      {
         actionsLoaded = true;
      }
      
      //---
      DisplayActions act = actionsById.get(actionID);
      // Properties load lazily on the first lookup, once per action because isActionPropsLoaded
      // guards the call; an unknown ID returns null.
      if ((act != null) && !act.isActionPropsLoaded())
         act.loadActionPropertiesFromID();
      
      //---
      return act;
   }

   
   //##############################################################
   public static ArrayList<BaseAction> getAllActionsUnboundForKeyBindings()
   {
      //---
      ArrayList<BaseAction> acts = new ArrayList<BaseAction>();
      
      //---
      ArrayList<Method> methods = new ArrayList<Method>();
      
      // Unlike the constructor, this path creates fresh actions with null viewer and study view,
      // so the returned actions carry no display to act on.
      Method[] mtdArr = DisplayActions.class.getMethods();
      for (int i = 0; i < mtdArr.length; i++)
      {
         Class<?> declClass = mtdArr[i].getDeclaringClass();
         if (declClass.equals(DisplayActions.class))
         {
            Method mtd = mtdArr[i];
            
            //---
            String methodName = mtd.getName();
            // These two names are excluded by name, whatever their annotations say.
            if (methodName.equals("actionPerformed") || methodName.equals("getName"))
               continue;
            
            //---
            int gui_order_hint = Integer.MAX_VALUE;
            boolean supports_key_binding = true;
            
            ActionAttributes attribs = mtd.getAnnotation(ActionAttributes.class);
            if (attribs != null)
            {
               gui_order_hint = attribs.guiOrderHint();
               supports_key_binding = attribs.supportsKeyBinding();
            }
            
            //---
            if (supports_key_binding)
            {
               //sort methods by gui_order_hint
               boolean added = false;
               // Insertion sort: the method goes before the first entry whose hint is strictly
               // larger, so equal hints keep arrival order. Example: with hints [10, 30, MAX]
               // already present, a new 30 lands at index 2, after the existing 30.
               for (int j = 0; j < methods.size(); j++)
               {
                  Method other_mtd = methods.get(j);
                  
                  int other_gui_order_hint = Integer.MAX_VALUE;
                  
                  ActionAttributes other_attribs = other_mtd.getAnnotation(ActionAttributes.class);
                  if (other_attribs != null)
                     other_gui_order_hint = other_attribs.guiOrderHint();
                  
                  //---
                  if (gui_order_hint < other_gui_order_hint)
                  {
                     methods.add(j, mtd);
                     added = true;
                     break;
                  }
               }
               // An empty list, or a hint not smaller than any present, appends at the end.
               if (!added)
                  methods.add(mtd);
            }
         }
      }
      
      //---
      for (int i = 0; i < methods.size(); i++)
      {
         Method mtd = methods.get(i);
         String methodName = mtd.getName();
         
         //---
         boolean isGloballyDisabled = KeyBinding.isDisabledGlobally(methodName);
         if (!isGloballyDisabled)
         {
            // A new instance is made on every call, so repeated calls return distinct action
            // objects with their properties already loaded.
            DisplayActions act = new DisplayActions(methodName, null, null);
            
            //---
            if (!act.isActionPropsLoaded())
               act.loadActionPropertiesFromID();
            
            //---
            acts.add(act);
         }
      }
      
      //---
      return acts;
   }

   
   //##############################################################
   public static void addDefaultKeyBindings(KeyBindingTableModel modelToFill)
   {
   }
   
   
   //##############################################################
   // Implementation of interface DisplayListener
   //##############################################################
   @Override
   public void newDICOMImageHung(DicomImage img) { }
   
   @Override
   public void displayedImageChanged(ImageDisplayPanel panel, DicomImage oldImg, DicomImage newImg) { }

   @Override
   public void displayedViewingSeriesChanged(MultiImagePanel panel, Series oldSeries, Series newSeries) { }
   
   @Override
   public void parentScreenDisplayPanelChanged(ScreenDisplayPanel oldPanel, ScreenDisplayPanel newPanel) { }
   
   @Override
   public void studyViewPresetChanged(DisplayItem studyView, Preset oldPreset, Preset newPreset) { }
   
   @Override
   public void appliedHangingStepChanged(DisplayItem studyView, ProtocolStep oldStep, ProtocolStep newStep) { }
   
   @Override
   public void seriesTilingChanged(DisplayItem studyView, int oldSerieTilingX, int oldSerieTilingY, int newSerieTilingX, int newSerieTilingY) { }
   
   @Override
   public void autoSyncStarted(DisplayItem studyView) { }

   @Override
   public void autoSyncEnded(DisplayItem studyView) { }
   
   @Override
   public void manualSyncStarted(DisplayItem studyView) { }

   @Override
   public void manualSyncEnded(DisplayItem studyView) { }
}
