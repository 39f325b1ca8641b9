/*
 * Shows a toolbar strip with three readouts for the active display panel: the loaded series'
 * description, the current frame out of the series' image count, and the zoom as a percentage.
 * initComponents builds the labels once, in one GroupLayout row. The values are rewritten only by
 * deactivate, which runs the inherited deactivation and then queues a refresh through
 * SwingUtils.runOnEventThread. The three viewer callbacks call the inherited activate.
 */
package app.viewer;

import it.drarivo.imageviewer.display.ImageDisplayPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/**
 * Classe del pannello di info sullo stato attuale per il tool di selezione stack.
 */
public class SelectStackInfoPanel extends WindowLevelToolBase {

  /**
   * The label fields stay null until initComponents runs, so that call must follow super(screen)
   * before anything reads them.
   */
  public SelectStackInfoPanel(ViewerFrame screen) {
    super (screen);
    initComponents();
  }

  /**
   * Recomputes all three readouts from the current active panel each time, so repeated calls are
   * harmless, and no state carries over from the previous refresh.
   */
  @Override
  public void deactivate() {
    super.deactivate();
    SwingUtils.runOnEventThread(new Runnable() {
				@Override
				public void run() {
          // getActivePanel may return null, and a panel may show no image, so image and series
          // start as null and are filled in only when each step succeeds.
          ImageDisplayPanel activePanel = getActivePanel();
          DicomImage image = null;
          Series series = null;
          // Aggiorna i dati sul frame e serie corrente.
          if(activePanel != null) {
            image = activePanel.getDisplayedImage();
            if(image != null) series = image.getSeries();
          }
          // A missing image or a missing series shows "? / ?" for the frame and "-" for the
          // series.
          if(series == null || image == null) {
            setFrameText(-1, -1, true);
            setLoadedText("-");
          } else {
            // The frame index is passed unchanged and setFrameText adds one, so index 2 of an
            // 8-image series reads "3 / 8".
            setFrameText(image.getCurrentFrame(), series.getImageCount(), true);
            setLoadedText(series.getDescription());
          }
          // Aggiorna i dati sullo zoom corrente.
          if (activePanel != null) {
            // Zoom depends only on the panel, so it is shown even when the panel has no image.
            // With no panel, -1 selects the "-" text.
            setZoomText(activePanel.getZoomFactor());
          } else {
            setZoomText(-1);
          }
        }
      }, false);
  }

  /**
   * Aggiorna il testo dello zoom del pannello.
   */
  private void setZoomText(float zoomFactor) {
    // Factors above zero are multiplied by 100 before FormatUtil.formatFloat is called with 1 as
    // its second argument, so 0.75 is passed as 75. Zero or negative values, such as the -1 used
    // when no panel is active, give "-".
    if(zoomFactor > 0) {
      zoomValue.setText(FormatUtil.formatFloat(zoomFactor*100, 1) + " %");
    } else {
      zoomValue.setText("-");
    }
  }

  /**
   * Aggiorna il testo della serie caricata.
   */
  private void setLoadedText(String seriesDesc) {
    loadedValue.setText(seriesDesc);
  }

  /**
   * Aggiorna il testo del frame attuale.
   */
  private void setFrameText(int currentImg, int totImages, boolean exact) {
    // -1 for either count means unknown and prints "?". The current index is zero-based and shown
    // one higher, so (0, 5, true) gives "1 / 5" and (0, -1, true) gives "1 / ?"; exact false
    // appends " (+)".
    String curImgText = "?";
    if(currentImg != -1) curImgText = String.valueOf(currentImg + 1);
    if(totImages == -1) {
      frameValue.setText(curImgText + " / ?");
    } else if(exact) {
      frameValue.setText(curImgText + " / " + totImages);
    } else {
      // Aggiungi il simbolo '+' per segnalare che il numero di immagini nella serie potrebbe non essere quello reale.
      frameValue.setText(curImgText + " / " + totImages + " (+)");
    }
  }

  /**
   * A change of selected display panel, shown image or zoom all trigger activate so the labels
   * follow the viewer state: activate only marks the panel, and HangingStepPanel's refresh timer
   * then calls deactivate, which refreshes the labels.
   */
  @Override
  public void selectedImageDisplayPanelChanged(ImageDisplayPanel newPanel, ImageDisplayPanel oldPanel) {
    activate();
  }

  @Override
  public void displayedImageChanged(ImageDisplayPanel panel, DicomImage oldImage, DicomImage newImage) {
    activate();
  }

  @Override
  public void zoomFactorModified(ImageDisplayPanel panel) {
    activate();
  }

  /**
   * Creates the nine widgets, sets captions in bold with texts from Messages, and lays them out in
   * one row. "[]" and "100.0 %" are the starting texts that deactivate later replaces.
   */
  private void initComponents() {
    widthSpacer = new JLabel();
    loadedCaption = new JLabel();
    loadedValue = new JLabel();
    firstSeparator = new JSeparator();
    frameCaption = new JLabel();
    frameValue = new JLabel();
    secondSeparator = new JSeparator();
    zoomCaption = new JLabel();
    zoomValue = new JLabel();

    //======== this ========
    setMaximumSize(new Dimension(10000, SwingUtils.getLargeButtonSize()));
    // Equal minimum and maximum heights of getLargeButtonSize() fix the strip's height. The empty
    // widthSpacer label reserves 1.8 times the toolbar size at the left.
    setMinimumSize(new Dimension(100, SwingUtils.getLargeButtonSize()));

    //---- widthSpacer ----
    widthSpacer.setPreferredSize(new Dimension((int)(1.80 * SwingUtils.getToolbarSize()), SwingUtils.getLargeButtonSize()));

    //---- loadedCaption ----
    loadedCaption.setFont(loadedCaption.getFont().deriveFont(loadedCaption.getFont().getStyle() | Font.BOLD));
    loadedCaption.setText(Messages.getPrimaryLogger().getString("tool.selectStack.curLoadedLabel"));

    //---- loadedValue ----
    loadedValue.setText("[]");

    //---- firstSeparator ----
    firstSeparator.setOrientation(SwingConstants.VERTICAL);

    //---- frameCaption ----
    frameCaption.setFont(frameCaption.getFont().deriveFont(frameCaption.getFont().getStyle() | Font.BOLD));
    frameCaption.setText(Messages.getPrimaryLogger().getString("tool.selectStack.curFrameLabel"));

    //---- frameValue ----
    frameValue.setText("[]");

    //---- secondSeparator ----
    secondSeparator.setOrientation(SwingConstants.VERTICAL);

    //---- zoomCaption ----
    zoomCaption.setFont(zoomCaption.getFont().deriveFont(zoomCaption.getFont().getStyle() | Font.BOLD));
    zoomCaption.setText(Messages.getPrimaryLogger().getString("tool.selectStack.curZoomLabel"));

    //---- zoomValue ----
    zoomValue.setText("100.0 %");

    // Each caption is followed by its value with an UNRELATED gap, and the separators have
    // 18-pixel gaps on both sides. The trailing container gap can grow without limit, so spare
    // width collects at the right.
    GroupLayout layout = new GroupLayout(this);
    setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
          .addContainerGap()
          .addComponent(widthSpacer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addGap(18, 18, 18)
          .addComponent(loadedCaption)
          .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
          .addComponent(loadedValue)
          .addGap(18, 18, 18)
          .addComponent(firstSeparator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addGap(18, 18, 18)
          .addComponent(frameCaption)
          .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
          .addComponent(frameValue)
          .addGap(18, 18, 18)
          .addComponent(secondSeparator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addGap(18, 18, 18)
          .addComponent(zoomCaption)
          .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
          .addComponent(zoomValue)
          .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    // Everything shares one top-aligned parallel group. Each caption and value pair, plus
    // widthSpacer with the series labels, aligns on the text baseline.
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addComponent(firstSeparator)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(loadedCaption)
          .addComponent(loadedValue)
          .addComponent(widthSpacer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(frameCaption)
          .addComponent(frameValue))
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(zoomCaption)
          .addComponent(zoomValue))
        .addComponent(secondSeparator)
    );
    // The listed labels and widthSpacer take one height, the largest of their preferred heights,
    // which is at least widthSpacer's getLargeButtonSize(). The separators are not in the list and
    // keep their own heights.
    layout.linkSize(SwingConstants.VERTICAL, new Component[] {zoomCaption, zoomValue, loadedCaption, loadedValue, frameCaption, frameValue, widthSpacer});
  }

  private JSeparator firstSeparator;
  private JSeparator secondSeparator;
  private JLabel zoomCaption;
  private JLabel zoomValue;
  private JLabel loadedCaption;
  private JLabel loadedValue;
  private JLabel frameCaption;
  private JLabel frameValue;
  private JLabel widthSpacer;
}
