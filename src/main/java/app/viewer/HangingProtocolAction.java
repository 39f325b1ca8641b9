/*
 * Applies one or more hanging-protocol presets to a study display when the action is triggered.
 * The single-step constructor targets only the given study view. The multi-step constructor pairs
 * each preset with a screen index and names the action after every step and its screen.
 * actionPerformed either applies the step to the current view, continues series across screens
 * when every step is a single-panel-per-series layout, or applies each step on its own screen,
 * creating a study panel where a screen has none. The dropdown hooks dispatch by reflection to
 * public methods named from the action ID plus a suffix, and do nothing when none exists.
 */
package app.viewer;

import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.ViewerPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.event.MenuEvent;

public class HangingProtocolAction extends BaseAction
{
   /**
    * Shared by all instances and loaded once when the class initializes; each is sized to the
    * square button size from SwingUtils.
    */
   public static final SVGIcon hangingProtocolIcon;
   public static final SVGIcon runIcon;
   public static final SVGIcon eyeIcon;
   
   /**
    * Any exception while loading or sizing an icon here fails class initialization, after which no
    * HangingProtocolAction can be created.
    */
   static
   {
      hangingProtocolIcon = SwingUtils.loadSvgIcon("HangingProtocol.svg");
      hangingProtocolIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(),SwingUtils.getButtonSize()));
      
      runIcon = SwingUtils.loadSvgIcon("Run.svg");
      runIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(),SwingUtils.getButtonSize()));
      
      eyeIcon = SwingUtils.loadSvgIcon("Eye.svg");
      eyeIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(),SwingUtils.getButtonSize()));
   }
   
   //---
   protected ImageViewer viewer = null;
   protected DisplayItem studyView = null;
   
   /**
    * Null marks single-step mode in actionPerformed. Otherwise entry i is the screen number for
    * hangingSteps entry i, since the constructor indexes screens by step and actionPerformed
    * indexes steps by screen, so both need the same length.
    */
   protected int[] screenIndexes = null;
   /**
    * Starts as an empty list so the single-step constructor can add to it; the multi-step
    * constructor replaces it with the caller's list by reference.
    */
   protected ArrayList<Preset> hangingSteps = new ArrayList<Preset>();

   
   //##############################################################
   public HangingProtocolAction(String id, ImageViewer viewer, DisplayItem studyView, Preset hangingStep)
   {
      super(id);
      
      this.viewer = viewer;
      this.studyView = studyView;
      this.hangingSteps.add(hangingStep);
      this.screenIndexes = null;
      
      //---
      putValue(Action.NAME, hangingStep.getDisplayName());
      
      switch (hangingStep.getType())
      {
         case 1:
            putValue(Action.SMALL_ICON, hangingProtocolIcon);
            // "SwingLargeIconKey" is the value of Action.LARGE_ICON_KEY, so the same icon serves
            // both small and large renderings.
            putValue("SwingLargeIconKey", hangingProtocolIcon);
            break;
            
         case 2:
            putValue(Action.SMALL_ICON, eyeIcon);
            putValue("SwingLargeIconKey", eyeIcon);
            break;
            
         case 3:
            putValue(Action.SMALL_ICON, runIcon);
            putValue("SwingLargeIconKey", runIcon);
            break;
      }
   }

   
   //##############################################################
   public HangingProtocolAction(String id, ImageViewer viewer, DisplayItem studyView, int[] screenIndexes, ArrayList<Preset> hangingSteps)
   {
      super(id);
      
      this.viewer = viewer;
      this.studyView = studyView;
      this.screenIndexes = screenIndexes;
      this.hangingSteps = hangingSteps;
      
      //---
      if ((hangingSteps != null) && (hangingSteps.size() > 0))
      {
         String name = "";
         for (int i = 0; i < hangingSteps.size(); i++)
         {
            if (i > 0)
               name += " + ";
            
            // Screen numbers are shown one-based. Example: step A on screen 0 and step B on screen
            // 2 give "A [Screen #1] + B [Screen #3]".
            name += hangingSteps.get(i).getDisplayName() + " [Screen #" + (screenIndexes[i] + 1) + "]";
         }
         
         //---
         putValue(Action.NAME, name);
         
         // Only the first step's type picks the icon for the combined action.
         switch (hangingSteps.get(0).getType())
         {
            case 1:
               putValue(Action.SMALL_ICON, hangingProtocolIcon);
               putValue("SwingLargeIconKey", hangingProtocolIcon);
               break;
               
            case 2:
               putValue(Action.SMALL_ICON, eyeIcon);
               putValue("SwingLargeIconKey", eyeIcon);
               break;
               
            case 3:
               putValue(Action.SMALL_ICON, runIcon);
               putValue("SwingLargeIconKey", runIcon);
               break;
         }
      }
   } 

   
   //##############################################################
   @Override
   @ActionAttributes(isAction = false)
   public void actionPerformed(ActionEvent e)
   {
      try
      {
         studyView.getScreenPanel().getViewModel();
         
         //---
         Study currStudy = studyView.getStudy();
      
         //---
         if ((hangingSteps != null) && (hangingSteps.size() > 0))
         {
            // Single-step mode applies the preset to this action's own study view and ignores
            // screens.
            if (screenIndexes == null)
            {
               //single
               studyView.applyPreset(hangingSteps.get(0), true);
            }
            else
            {
               //multiple
               boolean onSameScreen = false;
               
               // Continuing series across screens needs at least two steps, and each must be
               // non-null, of type 1, and have data that uses a single panel per viewing series. A
               // single failing step switches to per-screen mode.
               if (hangingSteps.size() > 1)
               {
                  onSameScreen = true;
                  for (int i = 0; i < hangingSteps.size(); i++)
                  {
                     if ((hangingSteps.get(i) == null) || 
                        (hangingSteps.get(i).getType() != 1) ||
                        (hangingSteps.get(i).getData() == null) || 
                        !hangingSteps.get(i).getData().isUseSingleSePanelPerViewSeries())
                     {
                        onSameScreen = false;
                        break;
                     }
                  }
               }
               
               if (onSameScreen)
               {
                  //series continue from one screen to the next
                  int serieIndex = 0;
                  // serieIndex carries over between screens, so each screen starts where the
                  // previous one's displayed series ended. Example: screens showing 4 and then 2
                  // series start at indexes 0 and 4, and a third screen would start at 6.
                  for (int i = 0; i < screenIndexes.length; i++)
                  {
                     ViewerFrame destViewerFrame = viewer.getScreenByNumber(screenIndexes[i]);
                     
                     DisplayItem ds = destViewerFrame.getImagePanel().findStudyPanel(currStudy);
                     if (ds != null)
                     {
                        // The existing panel is activated first. Its displayed series count is
                        // read only after the preset and the start index are applied, so the
                        // offset passed to the next screen follows this screen's new layout.
                        destViewerFrame.getImagePanel().activatePanel((ViewerPanel) ds);
                        ds.applyPreset(hangingSteps.get(i), false);
                        ds.setStartSeriesIndex(serieIndex, true);
                        serieIndex += ds.getDisplayedSeriesCount();
                     }
                     else
                     {
                        // No panel shows this study on that screen, so a new one is built, given
                        // the study, initialized and configured before addStudyPanel places it.
                        ds = new DisplayItem(viewer, destViewerFrame.getImagePanel());
                        ds.setStudy(currStudy);
                        ds.initDisplay();
                        ds.applyPreset(hangingSteps.get(i), false);
                        ds.setStartSeriesIndex(serieIndex, true);
                        destViewerFrame.getImagePanel().addStudyPanel(ds, 16, 0, true);
                        
                        serieIndex += ds.getDisplayedSeriesCount();
                     }
                  }
               }
               else
               {
                  //each screen applies its own step
                  for (int i = 0; i < screenIndexes.length; i++)
                  {
                     ViewerFrame destViewerFrame = viewer.getScreenByNumber(screenIndexes[i]);
                     
                     // Finds the panel already showing this study on the target screen, or null;
                     // this decides between reusing a panel and creating one.
                     DisplayItem ds = destViewerFrame.getImagePanel().findStudyPanel(currStudy);
                     if (ds != null)
                     {
                        destViewerFrame.getImagePanel().activatePanel((ViewerPanel) ds);
                        ds.applyPreset(hangingSteps.get(i), true);
                     }
                     else
                     {
                        ds = new DisplayItem(viewer, destViewerFrame.getImagePanel());
                        ds.setStudy(currStudy);
                        ds.initDisplay();
                        ds.applyPreset(hangingSteps.get(i), true);
                        destViewerFrame.getImagePanel().addStudyPanel(ds, 16, 0, true);
                     }
                  }
               }
             }
         }
      }
      catch (Exception ex)
      {
         // Any exception stops the loop, so screens already handled keep their changes and the
         // remaining screens are skipped.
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
         // Looks up a public method named ID + "_populateDropdownMenu" on the runtime class.
         // NoSuchMethodException means this action has no dropdown and is ignored silently. Any
         // other failure, including one thrown inside the target and wrapped in
         // InvocationTargetException, is printed.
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
         // Same reflective dispatch as populateDropdownMenu, with the menu event passed through as
         // the second argument.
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
   
}
