/*
 * Shows a toolbar strip for density measurement. It holds two buttons bound to viewer actions that
 * delete annotations, a button that shows or hides a popup with one checkbox, and a label with the
 * active panel's cursor text. The constructor builds the widgets first and then wraps contentPanel
 * in a JidePopup. Clicking the checkbox writes ViewerSettings through setShowOnScreenMeas.
 * deactivate, which densityValueChanged also calls, queues an event-thread refresh that reloads
 * the box from ViewerSettings and the density label from the active display panel.
 */
package app.viewer;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.JideButton;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ImageDisplayPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Classe del pannello di impostazioni per il measure density tool.
 */
public class MeasureDensityPanel extends WindowLevelToolBase {

  public MeasureDensityPanel(ViewerFrame screen) {
    super (screen);
    initComponents();
    // initPopup puts contentPanel into the popup, and contentPanel is created in initComponents.
    // If the two calls were swapped, Container.add would receive null and throw
    // NullPointerException.
    initPopup();
  }

  /*
   * Inizializza il popup della finestra.
   */
  private void initPopup() {
    // The popup is built once and reused; togglePopup only shows or hides it. contentPanel, which
    // holds the checkbox, lives inside the popup and not in this strip's layout.
    popup = new JidePopup();
    popup.setFocusable(true);
    popup.setMovable(true);
    popup.getContentPane().setLayout(new BorderLayout());
    popup.getContentPane().add(contentPanel, BorderLayout.CENTER);
  }

  /**
   * A density change calls deactivate directly rather than activate, so the density label and
   * checkbox are reloaded from current state right away.
   */
  @Override
  public void densityValueChanged(ImageDisplayPanel panel) {
    deactivate();
  }

  /**
   * Reloads the checkbox from ViewerSettings.isShowOnScreenMeasEnabledOnStartup, with the box's
   * action listeners taken off around setSelected. It then copies the active panel's cursor text
   * into the density label. The work is queued with SwingUtils.runOnEventThread so the components
   * are changed on the event thread.
   */
  @Override
  public void deactivate() {
    super.deactivate();
    SwingUtils.runOnEventThread(new Runnable() {
				@Override
				public void run() {
          // Aggiorna lo stato della checkbox.
          ActionListener saveList[] = SwingUtils.removeActionListeners(showOnScreenCheckBox);
          // The box reflects the stored setting, which setShowOnScreenMeas also writes.
          showOnScreenCheckBox.setSelected(ViewerSettings.getInstance().isShowOnScreenMeasEnabledOnStartup());
          SwingUtils.restoreActionListeners(showOnScreenCheckBox, saveList);
          // Aggiorna la densità corrente.
          ImageDisplayPanel activePanel = getActivePanel();
          // With no active panel, the density label keeps whatever it showed last; it is not reset
          // to "-".
          if(activePanel != null) densityValue.setText(activePanel.getCursorText());
        }
      }, false);
  }

  private void initComponents() {
    contentPanel = new JPanel();
    showOnScreenCheckBox = new JCheckBox();
    widthSpacer = new JLabel();
    deleteSelectedButton = new JideButton();
    deleteAllMeasButton = new JideButton();
    popupButton = new JideButton();
    separator = new JSeparator();
    densityCaption = new JLabel();
    densityValue = new JLabel();

    //======== contentPanel ========
    {

      //---- showOnScreenCheckBox ----
      showOnScreenCheckBox.setText(Messages.getPrimaryLogger().getString("tool.meas.showOnScreenMeasCaption"));
      // The action listener fires when the user clicks the box, and onShowOnScreenToggled passes
      // the box's new state to ViewerSettings.
      showOnScreenCheckBox.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          onShowOnScreenToggled(e);
        }
      });

      // contentPanel is never added to this strip. initPopup places it in the popup, where default
      // container gaps pad the checkbox on every side.
      GroupLayout contentPanelLayout = new GroupLayout(contentPanel);
      contentPanel.setLayout(contentPanelLayout);
      contentPanelLayout.setHorizontalGroup(
        contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addGroup(contentPanelLayout.createSequentialGroup()
            .addContainerGap()
            .addComponent(showOnScreenCheckBox)
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
      );
      contentPanelLayout.setVerticalGroup(
        contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addGroup(contentPanelLayout.createSequentialGroup()
            .addContainerGap()
            .addComponent(showOnScreenCheckBox)
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
      );
    }

    //======== this ========
    setMaximumSize(new Dimension(10000, SwingUtils.getLargeButtonSize()));
    // Equal minimum and maximum heights of getLargeButtonSize() fix the strip's height, while its
    // width is bounded between 100 and 10000.
    setMinimumSize(new Dimension(100, SwingUtils.getLargeButtonSize()));

    //---- widthSpacer ----
    widthSpacer.setPreferredSize(new Dimension((int)(1.80 * SwingUtils.getToolbarSize()), SwingUtils.getLargeButtonSize()));

    //---- deleteSelectedButton ----
    deleteSelectedButton.setAction(ImageViewer.getInstance().getActionManager().getAction("imageDelSelAnnotsSelImage"));
    // setAction fills the button's text and icon from the action, so the explicit icon and text
    // must come after it to take effect. If the action manager returns null for the key,
    // getAction() here is null and getValue throws NullPointerException.
    deleteSelectedButton.setIcon((Icon)deleteSelectedButton.getAction().getValue(Action.SMALL_ICON));
    deleteSelectedButton.setText(Messages.getPrimaryLogger().getString("tool.annot.delSelectedCaption"));

    //---- deleteAllMeasButton ----
    deleteAllMeasButton.setAction(ImageViewer.getInstance().getActionManager().getAction("imageDeleteAllMeasAnnotations"));
    // Same pattern for the action that deletes every measurement annotation: the caption set next
    // replaces the action's own name.
    deleteAllMeasButton.setIcon((Icon)deleteAllMeasButton.getAction().getValue(Action.SMALL_ICON));
    deleteAllMeasButton.setText(Messages.getPrimaryLogger().getString("tool.meas.delAllMeasCaption"));

    //---- popupButton ----
    popupButton.setFocusPainted(false);
    // A click on this button only toggles the popup; it carries no action of its own.
    popupButton.setIcon(toolOptionsIcon);
    popupButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        togglePopup(e);
      }
    });

    //---- separator ----
    separator.setOrientation(SwingConstants.VERTICAL);

    //---- densityCaption ----
    densityCaption.setFont(densityCaption.getFont().deriveFont(densityCaption.getFont().getStyle() | Font.BOLD));
    densityCaption.setText(Messages.getPrimaryLogger().getString("tool.measDens.densityLabel"));

    //---- densityValue ----
    densityValue.setText("-");

    GroupLayout layout = new GroupLayout(this);
    setLayout(layout);
    // The buttons sit close together with RELATED gaps, and 18-pixel gaps surround the separator.
    // The trailing gap prefers 363 pixels but can shrink to 0 or grow without limit, so extra
    // width goes to the right of the density label.
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
          .addContainerGap()
          .addComponent(widthSpacer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addGap(18, 18, 18)
          .addComponent(deleteSelectedButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addComponent(deleteAllMeasButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addComponent(popupButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addGap(18, 18, 18)
          .addComponent(separator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addGap(18, 18, 18)
          .addComponent(densityCaption)
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addComponent(densityValue)
          .addGap(0, 363, Short.MAX_VALUE))
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addComponent(separator)
        .addComponent(deleteAllMeasButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addComponent(deleteSelectedButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addComponent(popupButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(densityCaption)
          .addComponent(densityValue))
        .addComponent(widthSpacer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
    );
    // The buttons, the density labels and widthSpacer share the largest preferred height among
    // them; the separator is left out of the link.
    layout.linkSize(SwingConstants.VERTICAL, new Component[] {deleteAllMeasButton, deleteSelectedButton, densityCaption, densityValue, widthSpacer, popupButton});
  }

  /**
   * Gestisci l'evento di cambio visibilità annotazioni.
   */
  private void onShowOnScreenToggled(ActionEvent e) {
    // Stores the box's state each time the user clicks it; deactivate reads it back through
    // isShowOnScreenMeasEnabledOnStartup.
    ViewerSettings.getInstance().setShowOnScreenMeas(showOnScreenCheckBox.isSelected());
  }

  /**
   * Gestisci la visualizzazione del popup.
   */
  private void togglePopup(ActionEvent e) {
    // Owner, resizable and movable are set again on every click before the state is checked. The
    // popup is then hidden if it is showing, or shown anchored to popupButton, so repeated clicks
    // alternate between the two.
    popup.setOwner(popupButton);
    popup.setResizable(true);
    popup.setMovable(true);
    if(popup.isPopupVisible()) {
      popup.hidePopup();
    } else {
      Point showPoint = popupButton.getLocation();
      SwingUtilities.convertPointToScreen(showPoint, popupButton.getParent());
      popup.showPopup(popupButton);
    }
  }

  private JPanel contentPanel;
  private JCheckBox showOnScreenCheckBox;
  private JLabel widthSpacer;
  private JideButton deleteSelectedButton;
  private JideButton deleteAllMeasButton;
  private JideButton popupButton;
  private JidePopup popup;
  private JSeparator separator;
  private JLabel densityCaption;
  private JLabel densityValue;
}
