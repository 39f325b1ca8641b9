/*
 * Shows a toolbar strip with the loaded series, the current frame and the zoom of the active
 * display panel. Beside them sit two sliders that edit the magnifier pixel size and zoom factor
 * held in the ViewerSettings singleton. The constructor builds every widget and the GroupLayout
 * once, through initComponents. Moving a slider runs a handler that writes the new value into
 * ViewerSettings and updates the label next to it. deactivate works the other way: after the
 * inherited deactivation, it queues a refresh through SwingUtils.runOnEventThread that reloads
 * both sliders from ViewerSettings and the status labels from the active panel.
 */
package app.viewer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import it.drarivo.imageviewer.display.ImageDisplayPanel;

/**
 * Classe del pannello di impostazioni per il magnifier tool.
 */
public class MagnifierSettingsPanel extends WindowLevelToolBase {

  /**
   * Every widget field is null until initComponents runs, so that call must stay right after
   * super(screen) and before anything that reads the labels or sliders.
   */
  public MagnifierSettingsPanel(ViewerFrame screen) {
    super (screen);
    initComponents();
  }

  /**
   * Rebuilds the whole display from current state, not from what the widgets showed before. Slider
   * positions and value labels come from ViewerSettings; frame, series and zoom come from the
   * panel that getActivePanel returns.
   */
  @Override
  public void deactivate() {
    super.deactivate();
    // The refresh is handed to SwingUtils.runOnEventThread because it changes Swing component
    // state, which belongs on the event dispatch thread.
    SwingUtils.runOnEventThread(new Runnable() {
				@Override
				public void run() {
          // Aggiorna il valore del magnifierSizeSlider.
          ChangeListener saveList[] = SwingUtils.removeChangeListeners(magnifierSizeSlider);
          // JSlider.setValue notifies the slider's ChangeListeners, and the listener added in
          // initComponents writes the value back into ViewerSettings. The set is therefore placed
          // between removeChangeListeners and restoreChangeListeners, which pass the listener
          // array out and back in.
          magnifierSizeSlider.setValue(ViewerSettings.getInstance().magnifierPixelSize);
          SwingUtils.restoreChangeListeners(magnifierSizeSlider, saveList);
          // The zoom slider works in tenths, so the float setting is multiplied by 10 and cast.
          // For example, 3.0 becomes 30; the cast truncates, so 2.57 becomes 25.
          saveList = SwingUtils.removeChangeListeners(zoomFactorSlider);
          // Aggiorna il valore del zoomFactorSlider con il valore nel viewerSettings.
          zoomFactorSlider.setValue((int) (ViewerSettings.getInstance().magnifierZoomFactor*10));
          // The two value labels that follow are written from ViewerSettings, not from the
          // sliders. A stored pixel size of 600 would read "600 px" while the slider, capped at
          // 500, is clamped to 500.
          SwingUtils.restoreChangeListeners(zoomFactorSlider, saveList);
          // Aggiorna la label con il valore del magnifierSizeSlider.
          magnifierSizeValue.setText(ViewerSettings.getInstance().magnifierPixelSize + " px");
          // Aggiorna la label con il valore del zoomFactorSlider.
          zoomFactorValue.setText(ViewerSettings.getInstance().magnifierZoomFactor + " x");
          ImageDisplayPanel activePanel = getActivePanel();
          DicomImage image = null;
          Series series = null;
          // Aggiorna i dati sul frame e serie corrente.
          if(activePanel != null) {
            image = activePanel.getDisplayedImage();
            if(image != null) series = image.getSeries();
          }
          // Either a missing image or an image without a series leads here. setFrameText(-1, -1,
          // true) then shows "? / ?" and the series label shows "-".
          if(series == null || image == null) {
            setFrameText(-1, -1, true);
            setLoadedText("-");
          } else {
            // getCurrentFrame is passed as it is and setFrameText adds one, so frame 0 of a
            // 12-image series reads "1 / 12".
            setFrameText(image.getCurrentFrame(), series.getImageCount(), true);
            setLoadedText(series.getDescription());
          }
          // Aggiorna i dati sullo zoom corrente.
          if (activePanel != null) {
            // Zoom needs only the panel, so a panel with no image still shows its zoom. With no
            // panel, -1 makes setZoomText show "-".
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
    // A factor above zero is scaled by 100 before FormatUtil.formatFloat is called with 1 as its
    // second argument, so a factor of 1.5 is passed as 150. Zero or a negative value, including
    // the -1 used when no panel is active, gives "-".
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
    // The current index arrives zero-based and is shown one higher; -1 means unknown and is shown
    // as "?". A total of -1 prints "?" after the slash whatever exact says. For example, (4, 20,
    // true) gives "5 / 20", (-1, 20, true) gives "? / 20" and (4, 20, false) gives "5 / 20 (+)".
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
   * Selection, image and zoom changes call only the inherited activate. The status labels are
   * rewritten in deactivate, not in these callbacks.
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
   * Creates every widget, then sets sizes, captions, slider ranges and listeners, and finally
   * places them all in one horizontal row with GroupLayout. The value labels start with fixed text
   * that deactivate later replaces.
   */
  private void initComponents() {
    widthSpacer = new JLabel();
    loadedCaption = new JLabel();
    loadedValue = new JLabel();
    separator1 = new JSeparator();
    frameCaption = new JLabel();
    frameValue = new JLabel();
    separator2 = new JSeparator();
    zoomCaption = new JLabel();
    zoomValue = new JLabel();
    separator3 = new JSeparator();
    magnifierSizeCaption = new JLabel();
    magnifierSizeSlider = new JSlider();
    magnifierSizeValue = new JLabel();
    separator4 = new JSeparator();
    zoomFactorCaption = new JLabel();
    zoomFactorSlider = new JSlider();
    zoomFactorValue = new JLabel();

    //======== this ========
    setMaximumSize(new Dimension(10000, SwingUtils.getLargeButtonSize()));
    // Minimum and maximum heights are both SwingUtils.getLargeButtonSize(), which fixes the
    // strip's height while bounding its width between 100 and 10000. widthSpacer, an empty label,
    // then reserves 1.8 times the toolbar size at the left edge.
    setMinimumSize(new Dimension(100, SwingUtils.getLargeButtonSize()));

    //---- widthSpacer ----
    widthSpacer.setPreferredSize(new Dimension((int)(1.80 * SwingUtils.getToolbarSize()), SwingUtils.getLargeButtonSize()));

    //---- loadedCaption ----
    loadedCaption.setFont(loadedCaption.getFont().deriveFont(loadedCaption.getFont().getStyle() | Font.BOLD));
    loadedCaption.setText(Messages.getPrimaryLogger().getString("tool.selectStack.curLoadedLabel"));

    //---- loadedValue ----
    loadedValue.setText("[]");

    //---- separator1 ----
    separator1.setOrientation(SwingConstants.VERTICAL);

    //---- frameCaption ----
    frameCaption.setFont(frameCaption.getFont().deriveFont(frameCaption.getFont().getStyle() | Font.BOLD));
    frameCaption.setText(Messages.getPrimaryLogger().getString("tool.selectStack.curFrameLabel"));

    //---- frameValue ----
    frameValue.setText("[]");

    //---- separator2 ----
    separator2.setOrientation(SwingConstants.VERTICAL);

    //---- zoomCaption ----
    zoomCaption.setFont(zoomCaption.getFont().deriveFont(zoomCaption.getFont().getStyle() | Font.BOLD));
    zoomCaption.setText(Messages.getPrimaryLogger().getString("tool.selectStack.curZoomLabel"));

    //---- zoomValue ----
    zoomValue.setText("100.0 %");

    //---- separator3 ----
    separator3.setOrientation(SwingConstants.VERTICAL);

    //---- magnifierSizeCaption ----
    magnifierSizeCaption.setFont(magnifierSizeCaption.getFont().deriveFont(magnifierSizeCaption.getFont().getStyle() | Font.BOLD));
    magnifierSizeCaption.setText(Messages.getPrimaryLogger().getString("tool.magnifier.magnifierSizeLabel"));

    //---- magnifierSizeSlider ----
    magnifierSizeSlider.setMajorTickSpacing(50);
    // The size range is 50 to 500 pixels. The slider's starting position and the "150 px" label
    // are placeholders until deactivate loads the stored size.
    magnifierSizeSlider.setMaximum(500);
    magnifierSizeSlider.setMinimum(50);
    magnifierSizeSlider.setMinorTickSpacing(1);
    // Every value change, including each step of a drag, reaches onMagnifierSizeChanged, so
    // ViewerSettings is updated while the knob moves and not only when it is released.
    magnifierSizeSlider.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        onMagnifierSizeChanged(e);
      }
    });

    //---- magnifierSizeValue ----
    magnifierSizeValue.setText("150 px");

    //---- separator4 ----
    separator4.setOrientation(SwingConstants.VERTICAL);

    //---- zoomFactorCaption ----
    zoomFactorCaption.setFont(zoomFactorCaption.getFont().deriveFont(zoomFactorCaption.getFont().getStyle() | Font.BOLD));
    zoomFactorCaption.setText(Messages.getPrimaryLogger().getString("tool.magnifier.magnifierZoomFactorLabel"));

    //---- zoomFactorSlider ----
    zoomFactorSlider.setMajorTickSpacing(10);
    // Only the minimum is set, so the maximum stays at JSlider's default of 100. In tenths, that
    // gives a zoom range of 1.0x to 10.0x.
    zoomFactorSlider.setMinimum(10);
    zoomFactorSlider.setMinorTickSpacing(1);
    // The layout below fixes this slider's width at 80, so only the 24-pixel preferred height
    // still counts, as one of the heights compared by linkSize.
    zoomFactorSlider.setPreferredSize(new Dimension(150, 24));
    zoomFactorSlider.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        onZoomFactorChanged(e);
      }
    });

    //---- zoomFactorValue ----
    zoomFactorValue.setText("3.0 x");

    // The horizontal layout is a single sequence: each caption is followed by its value or slider,
    // and fixed 18-pixel gaps sit on both sides of every separator. Both sliders are exactly 80
    // wide because minimum, preferred and maximum all resolve to 80. The final container gap, at
    // least 58 with no upper bound, takes up extra width so the row stays left-aligned.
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
          .addComponent(separator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addGap(18, 18, 18)
          .addComponent(frameCaption)
          .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
          .addComponent(frameValue)
          .addGap(18, 18, 18)
          .addComponent(separator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addGap(18, 18, 18)
          .addComponent(zoomCaption)
          .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
          .addComponent(zoomValue)
          .addGap(18, 18, 18)
          .addComponent(separator3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addGap(18, 18, 18)
          .addComponent(magnifierSizeCaption)
          .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
          .addComponent(magnifierSizeSlider, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
          .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
          .addComponent(magnifierSizeValue)
          .addGap(18, 18, 18)
          .addComponent(separator4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addGap(18, 18, 18)
          .addComponent(zoomFactorCaption)
          .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
          .addComponent(zoomFactorSlider, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
          .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
          .addComponent(zoomFactorValue)
          .addContainerGap(58, Short.MAX_VALUE))
    );
    // Vertically, every component sits in one parallel group, so all of them start at the top
    // edge. The caption and value pairs placed in BASELINE subgroups line up on their text
    // baseline.
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addComponent(separator1)
        .addComponent(separator2)
        .addComponent(separator3, GroupLayout.Alignment.TRAILING)
        .addComponent(separator4)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(frameCaption)
          .addComponent(frameValue))
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(zoomCaption)
          .addComponent(zoomValue))
        .addComponent(magnifierSizeCaption)
        .addComponent(zoomFactorCaption)
        .addComponent(zoomFactorSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addComponent(magnifierSizeSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addComponent(magnifierSizeValue)
        .addComponent(zoomFactorValue)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(widthSpacer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(loadedCaption)
          .addComponent(loadedValue))
    );
    // linkSize gives all listed components one height, the largest preferred height among them.
    // Because widthSpacer asks for getLargeButtonSize(), the captions, values and sliders are at
    // least that tall. The separators are not in the list and keep their own heights.
    layout.linkSize(SwingConstants.VERTICAL, new Component[] {zoomCaption, zoomValue, loadedCaption, loadedValue, frameCaption, frameValue, magnifierSizeCaption, magnifierSizeSlider, magnifierSizeValue, widthSpacer, zoomFactorCaption, zoomFactorSlider, zoomFactorValue});
  }

  /**
   * Gestisci il cambiamento del valore del magnifierSizeSlider.
   */
  private void onMagnifierSizeChanged(ChangeEvent e) {
    // The label and the setting are updated from the same slider value, so a user change to 200
    // shows "200 px" and stores 200 as magnifierPixelSize.
    magnifierSizeValue.setText(magnifierSizeSlider.getValue() + " px");
    ViewerSettings.getInstance().magnifierPixelSize = (int) magnifierSizeSlider.getValue();
  }
  
    /**
   * Gestisci il cambiamento del valore del zoomFactorSlider.
   */
  private void onZoomFactorChanged(ChangeEvent e) {
    // The cast applies to getValue before the division, so the division is done in float. A slider
    // value of 25 becomes 2.5, shown as "2.5 x" and stored as magnifierZoomFactor.
    zoomFactorValue.setText((float) zoomFactorSlider.getValue()/10 + " x");
    ViewerSettings.getInstance().magnifierZoomFactor = (float) zoomFactorSlider.getValue()/10;
  }

  private JSeparator separator1;
  private JSeparator separator2;
  private JSeparator separator3;
  private JSeparator separator4;
  private JLabel zoomCaption;
  private JLabel zoomValue;
  private JLabel loadedCaption;
  private JLabel loadedValue;
  private JLabel frameCaption;
  private JLabel frameValue;
  private JLabel magnifierSizeCaption;
  private JSlider magnifierSizeSlider;
  private JLabel magnifierSizeValue;
  private JLabel widthSpacer;
  private JLabel zoomFactorCaption;
  private JSlider zoomFactorSlider;
  private JLabel zoomFactorValue;
}
