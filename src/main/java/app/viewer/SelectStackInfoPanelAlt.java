/*
 * Shows a toolbar strip with the active display panel's loaded series description, current frame
 * out of the series' image count, and zoom as a percentage. initComponents builds the labels once
 * and places them in a single GroupLayout row. deactivate runs the inherited deactivation and then
 * queues a refresh through SwingUtils.runOnEventThread that rewrites the three readouts. The
 * viewer callbacks for selection, displayed image and zoom changes call the inherited activate.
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
public class SelectStackInfoPanelAlt extends WindowLevelToolBase {

  /**
   * initComponents assigns every label field, so it must run before anything reads them.
   */
  public SelectStackInfoPanelAlt(ViewerFrame screen) {
    super (screen);
    initComponents();
  }

  /**
   * Recomputes the frame, series and zoom text from whatever panel getActivePanel returns now;
   * nothing from an earlier refresh is kept.
   */
  @Override
  public void deactivate() {
    super.deactivate();
    SwingUtils.runOnEventThread(new Runnable() {
				@Override
				public void run() {
          // The active panel can be null and can have no displayed image, so image and series are
          // looked up step by step and left null where a step fails.
          ImageDisplayPanel activePanel = getActivePanel();
          DicomImage image = null;
          Series series = null;
          // Aggiorna i dati sul frame e serie corrente.
          if(activePanel != null) {
            image = activePanel.getDisplayedImage();
            if(image != null) series = image.getSeries();
          }
          // Without both an image and its series, the frame reads "? / ?" and the series label
          // "-".
          if(series == null || image == null) {
            setFrameText(-1, -1, true);
            setLoadedText("-");
          } else {
            // The zero-based frame index goes in unchanged, and setFrameText shows it one higher:
            // index 9 of 10 reads "10 / 10".
            setFrameText(image.getCurrentFrame(), series.getImageCount(), true);
            setLoadedText(series.getDescription());
          }
          // Aggiorna i dati sullo zoom corrente.
          if (activePanel != null) {
            // A panel with no image still has a zoom, so zoom is checked against the panel alone.
            // -1 stands for no panel and shows "-".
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
    // Positive factors are multiplied by 100 before FormatUtil.formatFloat is called with 1 as its
    // second argument, so 2.0 is passed as 200. Zero, negative values and the -1 used for no panel
    // show "-".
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
    // Unknown counts are -1 and show "?". The current index is zero-based and shown one higher, so
    // (3, 7, true) gives "4 / 7", (3, -1, true) gives "4 / ?" and (3, 7, false) gives "4 / 7 (+)".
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
   * Selection, displayed image and zoom changes all re-run activate so the labels stay current:
   * activate only marks the panel, and HangingStepPanel's refresh timer then calls deactivate,
   * which refreshes the labels.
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
   * Builds the nine widgets, bold captions from Messages and starting texts that deactivate later
   * replaces, then arranges them in one horizontal row.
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
    // Equal minimum and maximum heights of getLargeButtonSize() fix the strip's height, while its
    // width is bounded between 100 and 10000.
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

    GroupLayout layout = new GroupLayout(this);
    setLayout(layout);
    // Each caption is followed by its value with an UNRELATED gap, and 18-pixel gaps flank each
    // separator. A trailing container gap with no upper bound takes the extra width.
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
    // Both separators are given 14 as their preferred height. The series labels and widthSpacer
    // form a BASELINE subgroup aligned to the trailing edge, while the frame and zoom labels stand
    // on their own in the top-aligned parallel group.
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addComponent(firstSeparator, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
        .addComponent(secondSeparator, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
        .addGroup(GroupLayout.Alignment.TRAILING, layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(loadedValue)
          .addComponent(loadedCaption)
          .addComponent(widthSpacer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addComponent(frameCaption)
        .addComponent(frameValue, GroupLayout.Alignment.TRAILING)
        .addComponent(zoomCaption)
        .addComponent(zoomValue)
    );
    // Unlike a plain label row, the separators are linked too, so every listed component gets the
    // largest preferred height in the set. The separators' 14 therefore decides only if nothing
    // else is taller, and widthSpacer alone asks for getLargeButtonSize().
    layout.linkSize(SwingConstants.VERTICAL, new Component[] {firstSeparator, secondSeparator, zoomCaption, zoomValue, loadedCaption, loadedValue, frameCaption, frameValue, widthSpacer});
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
