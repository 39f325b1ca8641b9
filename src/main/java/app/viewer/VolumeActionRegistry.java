/*
 * Maps each method name of VolumeRenderingAction to an action bound to one viewer and volume
 * rendering panel, all built once in the constructor from the class's own public methods.
 * getAction returns actions by ID and loads their properties lazily. Its first call also sets the
 * selection states of the toggle-style actions from the panel's current state. ActionAttributes
 * passes on order hint, key-binding support and button type, and isAction = false keeps a method
 * out of the map.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.VolumeRenderingPanel;

import java.lang.reflect.Method;
import java.util.HashMap;

public class VolumeActionRegistry
{
   //---
   private ImageViewer viewer = null;
   protected VolumeRenderingPanel volumeContext = null;
   
   //---
   private boolean actionsLoaded = false;
   /**
    * Keys are method names; methods annotated isAction = false, such as actionPerformed and the
    * dropdown hooks of VolumeRenderingAction, are absent.
    */
   private HashMap<String,VolumeRenderingAction> actionsById = new HashMap<String,VolumeRenderingAction>();
   
   
   //##############################################################
   public VolumeActionRegistry(ImageViewer viewer, VolumeRenderingPanel volumeContext)
   {
      this.viewer = viewer;
      this.volumeContext = volumeContext;
      
      //---
      Method[] methods = VolumeRenderingAction.class.getMethods();
      for (int i = 0; i < methods.length; i++)
      {
         Class<?> declClass = methods[i].getDeclaringClass();
         if (declClass.equals(VolumeRenderingAction.class))
            registerMethodAction(methods[i]);
      }
   }

   
   //##############################################################
   private void registerMethodAction(Method method)
   {
      VolumeRenderingAction act = new VolumeRenderingAction(method.getName(), viewer, volumeContext);
      
      boolean registerAsAction = true;
      ActionAttributes attribs = method.getAnnotation(ActionAttributes.class);
      
      if (attribs != null)
      {
         act.setGuiOrderHint(attribs.guiOrderHint());
         act.setSupportsKeyBinding(attribs.supportsKeyBinding());
         act.setAssocButtonType(attribs.assocButtonType());
         registerAsAction = attribs.isAction();
      }
      
      // Overloads share a name, so the one getMethods returns last replaces the others.
      if (registerAsAction)
         actionsById.put(method.getName(), act);
   }
   

   //##############################################################
   public VolumeRenderingAction getAction(String actionID)
   {
      //---
      if (!actionsLoaded)
      {
         //to set properly the selection states of the button associated actions
         initSelectionStates();
         // The flag is set only after initSelectionStates returns, so if that call throws, the
         // next getAction runs it again.
         actionsLoaded = true;
      }
      
      //---
      VolumeRenderingAction act = actionsById.get(actionID);
      if ((act != null) && !act.isActionPropsLoaded())
         act.loadActionPropertiesFromID();
         
      //---
      return act;
   }

   
   //##############################################################
   private void initSelectionStates()
   {
      // All four mouse-wheel association actions are cleared first so that at most one ends up
      // selected. "SwingSelectedKey" is the value of Action.SELECTED_KEY.
      actionsById.get("vol3DAssocAzimuthCamToMouseWheel").putValue("SwingSelectedKey", Boolean.FALSE);
      actionsById.get("vol3DAssocElevateCamToMouseWheel").putValue("SwingSelectedKey", Boolean.FALSE);
      actionsById.get("vol3DAssocRollCamToMouseWheel").putValue("SwingSelectedKey", Boolean.FALSE);
      actionsById.get("vol3DAssocZoomCamToMouseWheel").putValue("SwingSelectedKey", Boolean.FALSE);
      
      // The mode numbers match the setters in VolumeRenderingAction: 1 azimuth, 2 roll, 3 elevate,
      // 4 zoom. Any other mode leaves all four unselected.
      switch (volumeContext.getRenderPanel().getZoomMode())
      {
         case 1:
            actionsById.get("vol3DAssocAzimuthCamToMouseWheel").putValue("SwingSelectedKey", Boolean.TRUE);
            break;
            
         case 2:
            actionsById.get("vol3DAssocRollCamToMouseWheel").putValue("SwingSelectedKey", Boolean.TRUE);
            break;
        
         case 3:
            actionsById.get("vol3DAssocElevateCamToMouseWheel").putValue("SwingSelectedKey", Boolean.TRUE);
            break;
            
         case 4:
            actionsById.get("vol3DAssocZoomCamToMouseWheel").putValue("SwingSelectedKey", Boolean.TRUE);
            break;
      }
         
      
      // The crop-box toggle always starts unselected; the renderer's cropping state is not
      // consulted.
      actionsById.get("vol3DToggleShowCropBox").putValue("SwingSelectedKey", Boolean.FALSE);
   }


   //##############################################################
}
