/*
 * A Swing action whose ID names one of its own public methods: actionPerformed finds that method
 * by reflection and calls it with the event and the view model of the volume panel's series. Each
 * such method acts on the bound volume rendering panel. It may close the panel, toggle toolbar
 * popups, choose which camera motion the mouse wheel drives, reset the camera to fixed views,
 * control cropping, enter full screen, or hand a screenshot to an ImagesDicomizer task. The
 * ActionAttributes on each method give the registry its order hint and button type, while isAction
 * = false marks the dispatch and dropdown methods as non-actions.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.FullScreenFrame;
import it.drarivo.imageviewer.display.VolumeRenderingPanel;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.event.MenuEvent;

public class VolumeRenderingAction extends BaseAction
{
   //---
   protected ImageViewer viewer = null;
   protected VolumeRenderingPanel volumeContext = null;

   
   //##############################################################
   public VolumeRenderingAction(String id, ImageViewer viewer, VolumeRenderingPanel volumeContext)
   {
      super(id);
      
      this.viewer = viewer;
      this.volumeContext = volumeContext;
   }
   

   //##############################################################
   @Override
   @ActionAttributes(isAction = false)
   public void actionPerformed(ActionEvent e)
   {
      try
      {
         // Without a panel the action does nothing, which also keeps the getSeries call below from
         // running on null.
         if (volumeContext == null)
            return;
         
         ViewerFrame viewerFrame = volumeContext.getSeries().getViewModel();
         
         // The ID must match a public method taking (ActionEvent, ViewerFrame). An unknown ID
         // raises NoSuchMethodException, which is only printed. Exceptions thrown by the target
         // arrive wrapped in InvocationTargetException and are printed the same way.
         Method method = this.getClass().getMethod(this.getID(), new Class[]{ActionEvent.class, ViewerFrame.class});
         method.invoke(this, new Object[]{e, viewerFrame});
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }
   
   
   //##############################################################
   @ActionAttributes(isAction=false)
   @Override
   public void populateDropdownMenu(AbstractButton button)
   {
      try
      {
         // NoSuchMethodException is ignored silently here, unlike in actionPerformed, because most
         // actions have no dropdown.
         Method mtd = this.getClass().getMethod(getID() + "_populateDropdownMenu", new Class[]{AbstractButton.class});
         mtd.invoke(this, new Object[]{button});
      }
      catch (NoSuchMethodException nsme) { }
      catch (Throwable ex) { ex.printStackTrace(); }
   }
   
   
   //##############################################################
   @ActionAttributes(isAction=false)
   @Override
   public void onDropdownMenuSelected(AbstractButton button, MenuEvent e)
   {
      try
      {
         // Same reflective dispatch as populateDropdownMenu, with the menu event passed as the
         // second argument.
         Method mtd = this.getClass().getMethod(this.getID() + "_onDropdownMenuSelected", new Class[]{AbstractButton.class, MenuEvent.class});
         mtd.invoke(this, new Object[]{button, e});
      }
      catch (NoSuchMethodException nsme) { }
      catch (Throwable ex) { ex.printStackTrace(); }
   }

   
   //##############################################################
   @ActionAttributes(isAction=false)
   @Override
   public void onDropdownMenuDeselected(AbstractButton button, MenuEvent e)
   {
      try
      {
         // Same reflective dispatch, using the "_onDropdownMenuDeselected" suffix.
         Method mtd = this.getClass().getMethod(this.getID() + "_onDropdownMenuDeselected", new Class[]{AbstractButton.class, MenuEvent.class});
         mtd.invoke(this, new Object[]{button, e});
      }
      catch (NoSuchMethodException nsme) { }
      catch (Throwable ex) { ex.printStackTrace(); }
   }

   
   //##############################################################
   @ActionAttributes(isAction=false)
   @Override
   public void onDropdownMenuCanceled(AbstractButton button, MenuEvent e)
   {
      try
      {
         // Same reflective dispatch, using the "_onDropdownMenuCanceled" suffix.
         Method mtd = this.getClass().getMethod(this.getID() + "_onDropdownMenuCanceled", new Class[]{AbstractButton.class, MenuEvent.class});
         mtd.invoke(this, new Object[]{button, e});
      }
      catch (NoSuchMethodException nsme) { }
      catch (Throwable ex) { ex.printStackTrace(); }
   }
   
   
   //##############################################################
   //---
   @ActionAttributes (guiOrderHint=10, assocButtonType=0)
   public void closeVolumeRenderingPanel(ActionEvent e, ViewerFrame viewerFrame)
   {
      // The frame's image panel receives this action's own volume panel as the one to close.
      viewerFrame.getImagePanel().closeVolumeRenderingPanel(volumeContext);
   }
   
   
   //##############################################################
   @ActionAttributes (guiOrderHint=15, assocButtonType=0)
   public void vol3DShowHideAssocToMouseWheelPanel(ActionEvent e, ViewerFrame viewerFrame)
   {
      volumeContext.getToolbar().toggleAssocPopup();
   }
   

   //##############################################################
   //---
   @ActionAttributes (guiOrderHint=20, assocButtonType=0)
   public void vol3DAssocAzimuthCamToMouseWheel(ActionEvent e, ViewerFrame viewerFrame)
   {
      // Wheel modes set by the four association actions: 1 here, 3 elevate, 2 roll, 4 zoom.
      // VolumeActionRegistry.initSelectionStates reads the same numbers back to mark which action
      // is selected.
      volumeContext.getRenderPanel().setZoomMode(1);
   }
   
   
   //##############################################################
   @ActionAttributes (guiOrderHint=30, assocButtonType=0)
   public void vol3DAssocElevateCamToMouseWheel(ActionEvent e, ViewerFrame viewerFrame)
   {
      volumeContext.getRenderPanel().setZoomMode(3);
   }
   

   //##############################################################
   @ActionAttributes (guiOrderHint=40, assocButtonType=0)
   public void vol3DAssocRollCamToMouseWheel(ActionEvent e, ViewerFrame viewerFrame)
   {
      volumeContext.getRenderPanel().setZoomMode(2);
   }
      
   
   //##############################################################
   @ActionAttributes (guiOrderHint=50, assocButtonType=0)
   public void vol3DAssocZoomCamToMouseWheel(ActionEvent e, ViewerFrame viewerFrame)
   {
      volumeContext.getRenderPanel().setZoomMode(4);
   }

 
   //##############################################################
   //---
   @ActionAttributes (guiOrderHint=60, assocButtonType=0)
   public void vol3DResetCamView(ActionEvent e, ViewerFrame viewerFrame)
   {
      volumeContext.getRenderPanel().getRenderer().resetObliqueView(true);
   }
   

   //##############################################################
   @ActionAttributes (guiOrderHint=70, assocButtonType=0)
   public void displayEnterFullScreen(ActionEvent e, ViewerFrame viewerFrame)
   {
      // A new full-screen frame is created on each invocation, around this volume panel.
      FullScreenFrame fsf = new FullScreenFrame(viewer, viewerFrame, volumeContext);
      fsf.enterFullScreen();
   }
   
   
   //##############################################################
   @ActionAttributes (guiOrderHint=100, assocButtonType=0)
   public void vol3DResetToFrontView(ActionEvent e, ViewerFrame viewerFrame)
   {
      volumeContext.getRenderPanel().getRenderer().resetCoronalView(true);
   }

   
   //##############################################################
   @ActionAttributes (guiOrderHint=110, assocButtonType=0)
   public void vol3DResetToSideView(ActionEvent e, ViewerFrame viewerFrame)
   {
      volumeContext.getRenderPanel().getRenderer().resetSagittalView(true);
   }
   

   //##############################################################
   @ActionAttributes (guiOrderHint=120, assocButtonType=0)
   public void vol3DResetToBottomView(ActionEvent e, ViewerFrame viewerFrame)
   {
      volumeContext.getRenderPanel().getRenderer().resetAxialView(true);
   }

   
   //##############################################################
   //---
   @ActionAttributes (guiOrderHint=140, assocButtonType=1)
   public void vol3DToggleShowCropBox(ActionEvent e, ViewerFrame viewerFrame)
   {
      // The selected flag is read from the action registered under this same ID in the panel's
      // getActions(), not from this instance, so cropping follows whatever state that entry holds.
      // A null flag counts as unselected and disables cropping.
      Boolean selected = (Boolean)volumeContext.getActions().getAction("vol3DToggleShowCropBox").getValue("SwingSelectedKey");
      if (selected == null) 
         selected = Boolean.FALSE;
      
      //---
      volumeContext.getRenderPanel().getRenderer().setCroppingEnabled(selected.booleanValue());
   }
   

   //##############################################################
   @ActionAttributes (guiOrderHint=150, assocButtonType=1)
   public void vol3DResetCrop(ActionEvent e, ViewerFrame viewerFrame)
   {
      volumeContext.getRenderPanel().getRenderer().resetCropping();
   }
   
   
   //##############################################################
   @ActionAttributes (guiOrderHint=160, assocButtonType=0)
   public void vol3DShowHideRenderingPropsPanel(ActionEvent e, ViewerFrame viewerFrame)
   {
      volumeContext.getToolbar().toggleRenderPopup();
   }
   
   
   //##############################################################
   @ActionAttributes (guiOrderHint=170, assocButtonType=0)
   public void vol3DCreateSCImageViewSS(ActionEvent e, ViewerFrame viewerFrame)
   {
      // The screenshot becomes a one-element list. The dataset of the volume series' first image
      // serves as the reference object, so the series needs at least one image.
      BufferedImage img = volumeContext.getRenderPanel().getRenderer().captureScreenshot();
      
      ArrayList imgList = new ArrayList();
      imgList.add(img);
      DicomObject refObj = volumeContext.getRenderPanel().getRenderer().getVolumeData().getSeries().getImage(0).getDataset();
      
      ImagesDicomizer ssJob = new ImagesDicomizer(refObj, null, imgList);
      
      // The task is registered through ImageViewer.getInstance() rather than the viewer field, and
      // is started only after registration.
      ImageViewer.getInstance().getComponentManager().addTask(ssJob);
      ssJob.start();
   }
   
}
