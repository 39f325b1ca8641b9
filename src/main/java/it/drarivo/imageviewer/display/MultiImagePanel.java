package it.drarivo.imageviewer.display;

import app.viewer.DicomImage;
import app.viewer.ImageListener;
import app.viewer.Messages;
import app.viewer.ObjectUtil;
import app.viewer.PanelHangingRule;
import app.viewer.Preset;
import app.viewer.SeriesNavigationRegistry;
import app.viewer.Series;
import app.viewer.Study;
import app.viewer.SwingUtils;
import app.viewer.ViewerFrame;
import app.viewer.ViewerSettings;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Visualizzatore multi-immagine: mostra le immagini di una serie in una griglia di riquadri.
 */
public class MultiImagePanel extends JPanel implements ImageListener, ImageDisplayListener, DisplayListener2 {
  // riferimento all'interfaccia principale
  private ImageViewer viewer = null;

  // riferimento al pannello che contiene questo visualizzatore
  private DisplayItem studyPanel = null;

  // riferimento all'oggetto che rappresenta i dati della serie
  private Series series = null;

  // indice del pannello
  private int index = -1;

  // numero di colonne della griglia
  private int columns = 0;

  // numero di righe della griglia
  private int rows = 0;

  // collezione dei riquadri
  private Vector panels = new Vector<>();

  // collezione dei riquadri salvati
  private Vector savedPanels = null;

  // colonne salvate
  private int savedColumns = 0;

  // righe salvate
  private int savedRows = 0;

  // riquadro selezionato salvato (quello da mostrare al ripristino della multiimmagine salvata)
  private ImageDisplayPanel2 savedSelectedPanel = null;

  // riquadro selezionato
  private ImageDisplayPanel2 selectedPanel = null;

  // riquadro attivo
  private ImageDisplayPanel2 activePanel = null;

  // true se la serie contenuta nel visualizzatore ha una sequenza cine
  private boolean locked = false;

  private MoviePlayer movie = null;

  private SeriesNavigationRegistry interactor;

  private final ArrayList<WeakReference<ViewListener>> listeners = new ArrayList<>();

  /**
   * Costruttore della classe.
   * 
   * @param viewer riferimento all'interfaccia principale
   * 
   * @param studyPanel pannello studio a cui appartiene questo visualizzatore
   * 
   * @param index indice del pannello immagine
   */
  public MultiImagePanel(ImageViewer viewer, DisplayItem studyPanel, int index) {
    super();

    this.viewer = viewer;
    this.studyPanel = studyPanel;
    this.index = index;
    this.interactor = new SeriesNavigationRegistry(this.viewer, this);
    this.movie = new MoviePlayer(this.viewer, this);

    this.movie.attach();

    setFocusable(true);
    setBackground(Color.DARK_GRAY);

    // Register only with the display manager here. No panels exist yet, so there are no data
    // handlers to attach.
    attach(false);

    // Build the initial 1x1 grid. It relies on columns and rows starting at 0 so that the
    // no-change check in setGridSize does not return early.
    setGridSize(1, 1);
  }

  /**
   * Rilascia le risorse utilizzate da questo componente.
   */
  public void refresh() {
    refresh(true);
  }

  /**
   * Rilascia le risorse utilizzate da questo componente.
   * 
   * @param releaseResources indica se rilasciare le risorse
   */
  public void refresh(boolean releaseResources) {

    // Stop the movie player before detaching, so it stops driving this viewer.
    if (movie != null) {
      movie.detach();
    }

    // disattiva il gestore dei messaggi e mouse
    detach(false);

    // With releaseResources true, both the live and the saved panels are released. A panel present
    // in both lists is released twice.
    if (releaseResources) {
      if (panels != null) {
        for (int i = 0; i < panels.size(); i++) {
          ((ImageDisplayPanel2) panels.get(i)).release();
        }
      }

      if (savedPanels != null) {
        for (int i = 0; i < savedPanels.size(); i++) {
          ((ImageDisplayPanel2) savedPanels.get(i)).release();
        }
      }
    }
  }

  /**
   * Attiva il gestore dei messaggi e mouse.
   * @param attachDataHandlers se true attiva anche i gestori dei dati
   */
  public final void attach(boolean attachDataHandlers) {
    // attiva i listener dei messaggi
    ImageViewer.getInstance().getDisplayManager().addListener(this);

    // attiva i listener del mouse
    if (attachDataHandlers) {
      for (int i = 0; i < panels.size(); i++) {
        getPanel(i).attachHandlers();
      }
    }
  }

  /**
   * Disattiva il gestore dei messaggi e mouse.
   * @param detachDataHandlers se true disattiva anche i gestori dei dati
   */
  public final void detach(boolean detachDataHandlers) {
    // disattiva i listener dei messaggi
    ImageViewer.getInstance().getDisplayManager().removeListener(this);

    // disattiva i listener del mouse
    if (detachDataHandlers) {
      for (int i = 0; i < panels.size(); i++) {
        getPanel(i).detachHandlers();
      }
    }
  }

  /**
   * Aggiunge un listener.
   * @param l il listener da aggiungere
   */
  public void addListener(ViewListener l) {
    synchronized (listeners) {
      // Listeners are held weakly, so registering here does not keep a listener alive; collected
      // listeners are pruned lazily.
      listeners.add(new WeakReference<ViewListener>(l));
    }
  }

  /**
   * Rimuove un listener.
   * @param l il listener da rimuovere
   */
  public void removeListener(ViewListener l) {
    boolean found = false;
    int i = 0;
    ViewListener tmp = null;

    // A cleared weak reference is removed without advancing i, because removal shifts the next
    // element into position i. A live non-matching entry advances i.
    while (found == false) {
      // The lock is taken on each step rather than for the whole scan. Another thread may change
      // the list between steps, and the size check is repeated inside the lock each time.
      synchronized (listeners) {
        if (i < listeners.size()) {
          tmp = listeners.get(i).get();
          if (tmp != null) {
            if (tmp.equals(l)) {
              listeners.remove(i);
              found = true;
            }
            i++;
          } else {
            listeners.remove(i);
          }
        } else {
          found = true;
        }
      }
    }
  }

  /**
   * Restituisce la lista dei listener.
   * 
   * @return lista dei listener.
   */
  protected ArrayList<ViewListener> getListeners() {
    // Copy the live listeners out so callbacks run outside the lock and can add or remove
    // listeners without deadlocking.
    ArrayList result = null;
    synchronized (listeners) {
      if (!listeners.isEmpty()) {
        for (Iterator<WeakReference<ViewListener>> iterator = listeners.iterator(); iterator
            .hasNext();) {
          ViewListener listener = iterator.next().get();
          if (listener != null) {
            if (result == null) {
              result = new ArrayList();
            }
            result.add(listener);
          } else {
            // Entries whose listener has been garbage collected are pruned while the list is being
            // copied.
            iterator.remove();
          }
        }
      }
    }
    // This returns null, not an empty list, when no live listener exists. Callers must check for
    // null, as the loops below do.
    return result;
  }

  /**
   * Metodo invocato al cambiamento di serie. Questo metodo notifica
   * contestualmente al cambiamento di serie i tutti i listener propri del
   * MultiImagePanel registrati.
   * 
   * @param oldSeries vecchia serie
   * 
   * @param newSeries nuova serie
   */
  public void onSeriesChanged(Series oldSeries, Series newSeries) {
    // aggiorna le informazioni dei flag dipendenti dai dati
    updateFlagFromSeries();

    // aggiorna lo stato del pannello studio
    studyPanel.updateState();

    // notifica i listener del cambiamento della serie
    ArrayList<ViewListener> listeners = getListeners();
    for (int i = 0; listeners != null && i < listeners.size(); i++) {
      listeners.get(i).onViewChanged(oldSeries, newSeries);
    }
  }

  public void notifyImageChanged(ImageDisplayPanel displayComponent, DicomImage oldImage, DicomImage newImage) {
    // notifica i listener del cambiamento dell'immagine
    ArrayList<ViewListener> listeners = getListeners();
    for (int i = 0; listeners != null && i < listeners.size(); i++) {
      listeners.get(i).onImagesChanged(displayComponent, oldImage, newImage);
    }
  }

  /**
   * Aggiorna il riquadro selezionato.
   * @param oldPanel vecchio pannello 
   * @param newPanel nuovo pannello
   */
  @Override
  public void selectedImageDisplayPanelChanged(ImageDisplayPanel oldPanel, ImageDisplayPanel newPanel) {
    // Unhook from the previously selected panel and its image before switching, so events from a
    // deselected panel stop reaching this viewer.
    if (selectedPanel != null) {
      selectedPanel.removeDisplayListener(this);

      if (selectedPanel.getDisplayedImage() != null) {
        selectedPanel.getDisplayedImage().removeListener(this);
      }
    }

    // Only panels whose display state is this viewer become selectedPanel. A selection in another
    // viewer clears the listeners here but leaves selectedPanel at its old value.
    if ((newPanel != null) &&
        (newPanel instanceof ImageDisplayPanel2) &&
        ((ImageDisplayPanel2) newPanel).getDisplayState()
            .equals(this)) {
      selectedPanel = (ImageDisplayPanel2) newPanel;

      newPanel.addDisplayListener(this);

      if (newPanel.getDisplayedImage() != null) {
        newPanel.getDisplayedImage().addListener(this);
      }
    }
  }

  @Override
  public void hoverImageDisplayPanelChanged(ImageDisplayPanel oldPanel, ImageDisplayPanel newPanel) {
  }

  @Override
  public void displayedImageChangedInStudyPanel(DisplayItem studyPanel, MultiImagePanel displayPanel, ImageDisplayPanel imagePanel, DicomImage imgOld, DicomImage imgNew) {
  }

  @Override
  public void displayedViewingSeriesChangedInStudyPanel(DisplayItem studyPanel, MultiImagePanel displayPanel, Series seriesOld, Series seriesNew) {
  }

  @Override
  public void seriesTilingChangedInStudyPanel(DisplayItem studyPanel, int displayPanelColumns, int displayPanelRows, int numberOfColumns, int numberOfRows) {
  }

  @Override
  public void movieStarted(MoviePlayer movie) {
  }

  @Override
  public void movieStopped(MoviePlayer movie) {
  }

  @Override
  public void onOpen(DicomImage image) {
  }

  @Override
  public void onFlip(DicomImage image) {
    // Many image actions record the selected panel as the active one, so later displayImage and
    // showFrame calls anchor the grid on it.
    this.activePanel = selectedPanel;
  }

  @Override
  public void onSave(DicomImage image) {
    this.activePanel = selectedPanel;
  }

  @Override
  public void onRotate(DicomImage image) {
    this.activePanel = selectedPanel;
  }

  @Override
  public void onZoom(DicomImage image) {
    this.activePanel = selectedPanel;
  }

  @Override
  public void onDelete(DicomImage image) {
    this.activePanel = selectedPanel;
  }

  @Override
  public void onReset(DicomImage image) {
    this.activePanel = selectedPanel;
  }

  @Override
  public void onClear(DicomImage image) {
  }

  @Override
  public void onPrint(DicomImage image) {
    this.activePanel = selectedPanel;
  }

  @Override
  public void onSelect(DicomImage image) {
    this.activePanel = selectedPanel;
  }

  @Override
  public void onClose(DicomImage image) {
    this.activePanel = selectedPanel;
  }

  @Override
  public void onRefresh(DicomImage image) {
    this.activePanel = selectedPanel;
  }

  @Override
  public void onExport(DicomImage image) {
    this.activePanel = selectedPanel;
  }

  @Override
  public void onImagesCompared(RenderedImage imgA, RenderedImage imgB) {
  }

  @Override
  public void displayedImageChanged(ImageDisplayPanel imagePanel,
                                    DicomImage oldImage,
                                    DicomImage newImage) {
    // Move the image listener from the old image to the new one, so only the image being shown
    // reports events to this viewer.
    if (oldImage != null) {
      oldImage.removeListener(this);
    }
    if (newImage != null) {
      newImage.addListener(this);
    }
  }

  @Override
  public void zoomFactorModified(ImageDisplayPanel imagePanel) {
  }

  @Override
  public void densityValueChanged(ImageDisplayPanel imagePanel) {
  }

  /**
   * Mostra un'immagine nella griglia a partire dal riquadro attivo, oppure
   * dalla prima immagine della serie se non c'e' un riquadro attivo.
   * @param img l'immagine da mostrare
   */
  public void displayImage(DicomImage img) {
    // With sync scrolling on and no panel of this viewer selected, drop the active panel so the
    // image is shown from the start of the series.
    if ((studyPanel.isAutoSyncScrollEnabled() ||
        studyPanel.isSyncScrollEnabled()) &&
        (getSelectedPanel() == null)) {
      activePanel = null;
    }
    // Controlla se c'e' un riquadro attivo con un'immagine
    if ((activePanel != null) && (activePanel.getDisplayedImage() != null)) {
      int panelCount = panels.size();
      int oldIndex = activePanel.getIndex();
      int oldImgIndex = activePanel.getDisplayedImage().getCurrentFrame();
      int imgIndex = img.getCurrentFrame();
      int relativeSteps = imgIndex - oldImgIndex;

      // Redraw only when the new image would still fall inside the grid, counted from the active
      // panel.
      if ((oldIndex + relativeSteps >= 0) && (oldIndex + relativeSteps < panelCount)) {
        // aggiorna la griglia a partire dal riquadro attivo
        showFrame(activePanel.getIndex(), 1.0F, true);
      }
    } else {
      // seleziona la prima immagine della serie
      DicomImage imgr = img.getSeries().getImage(0);

      Preset preset = studyPanel.getPreset();
      // With a type 1 preset, hanging rule number index+1 decides whether this viewer may show the
      // series at all. A mismatch leaves the viewer untouched.
      if ((preset != null) && (preset.getType() == 1)) {
        if ((preset.getData() != null) && (!preset.getData().isEmpty())) {
          PanelHangingRule rule = preset.getData().getOrCreateHangingRule(getIndex() + 1, false);
          if ((imgr != null) && (rule != null) && (!rule.matches(imgr.getDataset()))) {
            return;
          }
        }
      }

      // non trova una multi-immagine attiva quindi mostra
      // l'immagine e
      // la serie solo in questo visualizzatore
      if ((studyPanel.isAutoSyncScrollEnabled() == false) &&
          (studyPanel.isSyncScrollEnabled() == false)) {
        showImageAt(imgr, 0, false, false);
        // mostra la serie nella griglia del visualizzatore
        showFrame(0, 1.0F, true);
      } else {
        // In sync mode, fill this viewer only if it is still empty, then ask every main-screen
        // study panel showing the same study to show its first panel with images.
        if (getPanel(0).getDisplayedImage() == null) {
          // nessuna immagine ancora mostrata: mostra la prima immagine
          showImageAt(imgr, 0, false, false);
          // mostra la serie nella griglia del visualizzatore
          showFrame(0, 1.0F, true);

        }
        // scorre la lista degli schermi
        ArrayList<ViewerFrame> frames = ImageViewer.getInstance().getScreens();
        Study s = studyPanel.getStudy();
        for (Iterator<ViewerFrame> it = frames.iterator(); it.hasNext();) {
          ViewerFrame frame = it.next();
          // se è una main window
          if (frame.isMainScreen()) {
            // recupera i pannelli studio di ogni finestra
            ArrayList<DisplayItem> panels = frame.getImagePanel()
                .getStudyPanels();

            // per ogni pannello studio
            for (Iterator<DisplayItem> it2 = panels.iterator(); it2.hasNext();) {
              DisplayItem sPanel = it2.next();

              // se lo studio è diverso quindi non lo consideriamo
              if (!ObjectUtil.equalsNullSafe(sPanel.getStudy(), s)) {
                continue;
              }

              ImageDisplayPanel2 firstPanel = sPanel.findFirstPanel(true);

              // se c'e' un first panel con immagini
              if (firstPanel != null) {
                sPanel.showPanel(firstPanel);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Restituisce la serie mantenuta dal visualizzatore.
   * @return serie attualmente caricata
   */
  public Series getSeries() {
    return series;
  }

  /**
   * Restituisce true se c'e' un pannello attivo.
   * @return true se c'e' un pannello attivo, false altrimenti.
   */
  public boolean hasActivePanel() {
    return (activePanel != null);
  }

  /**
   * Restituisce il gestore utilizzato per mostrare le immagini.
   * 
   * @return l'istanza dell'interactor
   */
  public SeriesNavigationRegistry getInteractor() {
    return interactor;
  }

  /**
   * @return the DisplayItem
   */
  public DisplayItem getStudyPanel() {
    return studyPanel;
  }

  /**
   * Restituisce il riquadro selezionato nella griglia.
   * @return riquadro selezionato in questo multi-visualizzatore
   */
  public ImageDisplayPanel2 getSelectedPanel() {
    ImageDisplayPanel selectedPanel = ImageViewer.getInstance()
        .getDisplayManager()
        .getSelectedPanel();
    if (panels.contains(selectedPanel)) {
      return (ImageDisplayPanel2) selectedPanel;
    }

    return null;
  }

  /**
   * Assegna il numero d'indice al pannello immagine.
   * @param index indice da assegnare
   */
  public void setIndex(int index) {
    this.index = index;
  }

  /**
   * Ignora la dimensione della griglia e reimposta la griglia a <code>1 x
   * 1</code> riquadri mostrando il riquadro passato per parametro.
   *
   * @param panel
   *          riquadro da mostrare
   */
  public void resetPanels(ImageDisplayPanel2 panel) {
    columns = 1;
    rows = 1;
    panels.clear();
    // After clear() the size is 0, so the single new panel gets index 0.
    ImageDisplayPanel2 newPanel = new ImageDisplayPanel2(viewer, this, panels.size());
    newPanel.initialize();
    // Load the image the given panel was showing into a new panel. The passed panel is not reused;
    // it is no longer in the list after clear().
    newPanel.loadImage(panel.getDisplayedImage(), 1.0F, true, true);
    panels.add(newPanel);

    relayoutPanels();

    ImageViewer.getInstance().getDisplayManager().setSelectedPanel(newPanel);
  }

  /**
   * Cambia la griglia di visualizzazione.
   * 
   * @param columns
   *          numero di colonne della griglia di visualizzazione
   * 
   * @param rows
   *          numero di righe della griglia di visualizzazione
   */
  public void setGridSize(int rows, int columns) {
    // Skip when the size is unchanged. The constructor starts at 0x0, so its first call to 1x1
    // still builds the grid.
    if ((columns == this.columns)
        && (rows == this.rows)) {
      return;
    }
    // Sync scrolling works only with a 1x1 grid. Any other size turns both sync modes off and
    // tells the user why.
    if ((studyPanel != null)
        && (studyPanel.isSyncScrollEnabled() || studyPanel.isAutoSyncScrollEnabled())
        && ((columns != 1) || (rows != 1))) {
      if (studyPanel.isSyncScrollEnabled()) {
        studyPanel.disableSyncScroll();
      }
      if (studyPanel.isAutoSyncScrollEnabled()) {
        studyPanel.disableAutoSyncScroll(true);
      }
      SwingUtils.showInfoDialog(studyPanel,
          Messages.getPrimaryLogger()
              .getString("msg.dlg.syncScrollDisabledForTiling.msg"),
          Messages.getPrimaryLogger()
              .getString("msg.dlg.generic.title"),
          JOptionPane.INFORMATION_MESSAGE);
    }
    this.columns = columns;
    this.rows = rows;

    // Trim, then add, then relayout. The grid then holds exactly columns*rows panels with indexes
    // matching positions before showFrame reads them.
    trimPanels();
    addPanels();
    relayoutPanels();
    // Refill the grid from the first panel still showing an image. If no panel shows one, the grid
    // is left empty.
    ImageDisplayPanel2 fpCom = getFirstImagePanel();
    if (fpCom != null) {
      showFrame(fpCom.getIndex(), 1.0F, true);
    }
  }

  /**
   * Rimuove i pannelli oltre <code>r * c</code> del multi-visualizzatore.
   * @return true se tra i pannelli rimossi c'era quello della replica.
   */
  private boolean trimPanels() {
    boolean update = false;
    // Panels are removed from the end, so the remaining ones keep their positions and images.
    while (panels.size() > columns * rows) {
      // seleziona l'ultimo pannello
      ImageDisplayPanel2 removePanel = getPanel(panels.size() - 1);

      // verifica se il pannello da rimuovere e' quello della replica
      ImageDisplayPanel replica = ImageViewer.getInstance()
          .getDisplayManager()
          .getSelectedPanel();
      if (replica != null) {
        if (replica.equals(removePanel)) {
          update = true;
        }
      }

      // Release before dropping the reference, so the panel's resources are freed while it is
      // still reachable.
      removePanel.release();
      panels.removeElementAt(panels.size() - 1);
    }
    return update;
  }

  /**
   * Aggiunge pannello al multi-visualizzatore fino a completare la griglia r * c.
   * @return true se e' stato modificato l'elenco di pannelli.
   */
  private boolean addPanels() {
    boolean update = false;
    while (panels.size() < (columns * rows)) {
      // A new panel's index is its position at the moment it is appended.
      ImageDisplayPanel2 panel = new ImageDisplayPanel2(viewer, this, panels.size());

      panel.initialize();

      panels.add(panel);

      update = true;
    }
    return update;
  }

  /**
   * Aggiorna il layout del multi-visualizzatore.
   */
  public void relayoutPanels() {
    // Reassign indexes to match positions after trimming or adding, because showFrame and the
    // navigation methods treat getIndex() as the position in panels.
    for (int i = 0; i < panels.size(); i++) {
      ((ImageDisplayPanel2) panels.elementAt(i)).setIndex(i);
      ((ImageDisplayPanel2) panels.elementAt(i)).addDisplayListener(this);
    }

    // Clone the list and copy rows and columns into finals, because the Runnable may run later on
    // the event thread. Grid changes made meanwhile must not alter the layout being built.
    final Vector panelsCopy = (Vector) panels.clone();

    final int gridRows = rows;
    final int gridColumns = columns;

    SwingUtils.runOnEventThread(new Runnable() {
      @Override
      public void run() {
        removeAll();
        // GridLayout fills cells row by row, in the same order as panels. composeImage relies on
        // this order when it tiles the images.
        GridLayout layout = new GridLayout(gridRows, gridColumns, 2, 2);
        setLayout(layout);
        for (int i = 0; i < panelsCopy.size(); i++) {
          add((ImageDisplayPanel2) panelsCopy.elementAt(i));
        }
        validate();
        repaint();
      }
    }, false);
  }

  /**
   * Svuota tutti i riquadri.
   */
  public void disposePanels() {

    if (panels != null) {
      for (int i = 0; i < panels.size(); i++) {
        ((ImageDisplayPanel2) panels.elementAt(i)).clear();
      }
    }

    series = null;
  }

  /**
   * Verifica se c'e' almeno un riquadro con una sequenza attivata.
   * @return true se c'e' almeno un riquadro con sequenza attivata, false altrimenti.
   */
  public boolean isAnyMoviePlaying() {
    if (panels != null) {
      for (int i = 0; i < panels.size(); i++) {
        if (((ImageDisplayPanel) panels.elementAt(i)).hasFocusBorder()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Forza l'interruzione delle sequenze attivate sui pannelli-immagine.
   */
  public void stopMovies() {
    if (panels != null) {
      for (int i = 0; i < panels.size(); i++) {
        if (((ImageDisplayPanel) panels.elementAt(i)).hasFocusBorder()) {
          ((ImageDisplayPanel) panels.elementAt(i)).setPlainBorder();
        }
      }
    }
  }

  /**
   * Forza l'aggiornamento di tutti i riquadri.
   */
  public void refreshPanels() {
    if (panels != null) {
      for (int i = 0; i < panels.size(); i++) {
        ((ImageDisplayPanel2) panels.elementAt(i)).refresh();
      }
    }
  }

  /**
   * Forza l'aggiornamento della visualizzazione di tutti i riquadri.
   */
  public void redrawPanels() {
    if (panels != null) {
      for (int i = 0; i < panels.size(); i++) {
        ((ImageDisplayPanel2) panels.elementAt(i)).redraw();
      }
    }
  }

  /**
   * Applica una modifica allo zoom a tutti i riquadri.
   * @param factor nuovo fattore di zoom
   * @param refreshImage indica se aggiornare l'immagine
   * @param newOffsetX posizione X del ritaglio
   * @param newOffsetY posizione Y del ritaglio
   */
  public void applyZoom(float factor, boolean refreshImage, int newOffsetX, int newOffsetY) {
    if (panels != null) {
      for (int i = 0; i < panels.size(); i++) {
        ((ImageDisplayPanel2) panels.elementAt(i)).setZoom(factor, refreshImage);
        ((ImageDisplayPanel2) panels.elementAt(i)).setOffset(newOffsetX, newOffsetY);
      }
    }
  }

  /**
   * Imposta le etichette.
   * @param leftLabel etichetta per la parte sinistra
   * @param rightLabel etichetta per la parte destra
   */
  public void setLabels(String leftLabel, String rightLabel) {
    if (panels != null) {
      for (int i = 0; i < panels.size(); i++) {
        ((ImageDisplayPanel2) panels.elementAt(i)).setLeftLabel(leftLabel);
        ((ImageDisplayPanel2) panels.elementAt(i)).setRightLabel(rightLabel);
      }
    }
  }

  /**
   * Imposta la posizione X di tutti i riquadri.
   * @param newOffsetX nuova posizione X del ritaglio
   */
  public void setOffsetX(int newOffsetX) {
    if (panels != null) {
      for (int i = 0; i < panels.size(); i++) {
        ((ImageDisplayPanel2) panels.elementAt(i)).setOffsetX(newOffsetX);
      }
    }
  }

  /**
   * Imposta la posizione Y di tutti i riquadri.
   * @param newOffsetY nuova posizione Y del ritaglio
   */
  public void setOffsetY(int newOffsetY) {
    if (panels != null) {
      for (int i = 0; i < panels.size(); i++) {
        ((ImageDisplayPanel2) panels.elementAt(i)).setOffsetY(newOffsetY);
      }
    }
  }

  /**
   * Assegna un riferimento al pannello contenente il multi-visualizzatore.
   * @param studyPanel riferimento al pannello studio
   */
  public void setStudyPanel(DisplayItem studyPanel) {
    this.studyPanel = studyPanel;
  }

  
  public void showSeriesFrame(Series series,
                              int frameIndex,
                              int panelIndex,
                              boolean setActivePanel) {
    ImageDisplayPanel2 panel = getPanel(panelIndex);
    showSeriesFrame(series, frameIndex, panelIndex, panel.getZoom(), panel.isFitImage(), false, setActivePanel);
  }

  /**
   * Seleziona un'immagine della serie e ne mostra il contenuto in uno specifico
   * riquadro.
   * 
   * @param series la serie
   * @param frameIndex
   *          indice dell'immagine
   * @param panelIndex
   *          indice del riquadro
   * @param zoomLevel
   *          fattore di zoom
   * @param fitImage
   *          se <code>true</code> allora ridimensiona l'immagine per
   *          farla stare nel riquadro
   * @param selectPanel
   *          se <code>true</code> rende il riquadro quello selezionato
   * @param setActivePanel
   *          se <code>true</code> rende il riquadro quello attivo
   */
  public void showSeriesFrame(Series series,
                              int frameIndex,
                              int panelIndex,
                              float zoomLevel,
                              boolean fitImage,
                              boolean selectPanel,
                              boolean setActivePanel) {
    // Out-of-range frame indexes are ignored silently. Callers such as the paging methods clamp
    // the index before calling.
    if(null == series) return;
    if (frameIndex>=series.getImageCount()) {
      return;
    }
    DicomImage img = (DicomImage) series.getImages()
        .elementAt(frameIndex);
    showImage(img, panelIndex, zoomLevel, fitImage, selectPanel, setActivePanel);
  }

  /**
   * Mostra un'immagine in uno specifico riquadro.
   * 
   * @param image
   *          l'immagine
   * @param panelIndex
   *          indice del riquadro
   * @param zoomLevel
   *          fattore di zoom
   * @param fitImage
   *          se <code>true</code> allora ridimensiona l'immagine per
   *          farla stare nel riquadro
   * @param selectPanel
   *          se <code>true</code> rende il riquadro quello selezionato
   * @param setActivePanel
   *          se <code>true</code> rende il riquadro quello attivo
   */
  public void showImage(DicomImage image,
                        int panelIndex,
                        float zoomLevel,
                        boolean fitImage,
                        boolean selectPanel,
                        boolean setActivePanel) {
    /* ottiene il pannello con indice uguale a panelIndex */
    ImageDisplayPanel2 panel = getPanel(panelIndex);

    // immagine attualmente mostrata nel riquadro
    DicomImage prevImage = panel.getDisplayedImage();

    // Skip when the image cannot be rendered or is already shown in this panel, which avoids
    // reloads and repeated notifications.
    if ((image == null) ||
        (image.getRenderedImage() == null) ||
        ((prevImage != null) &&
        image.equals(prevImage))) {
      return;
    }

    Series newSeries = image.getSeries();
    if (newSeries == null) {
      return;
    }

    Study study = newSeries.getStudy();

    if (study == null) {
      return;
    }
    
    // The series change is recorded and broadcast before the image is loaded, so listeners see the
    // new series while the panel still shows the old image.
    if ((series == null) ||
        (!series.equals(newSeries))) {

      // memorizza la serie precedente
      Series prevSeries = series;

      // carica la nuova serie
      series = newSeries;

      // studyPanel is dereferenced here before the null check below, so this path needs a study
      // panel to be set.
      studyPanel.setStudy(study);

      /* serie cambiata */
      onSeriesChanged(prevSeries, series);
      
      // reinvia il segnale del cambio di serie al pannello studio
      if (studyPanel != null) {
        studyPanel.seriesChanged(this, prevSeries, series);
        ImageViewer.getInstance().getDisplayManager().fireDisplayedSeriesChanged(studyPanel, this, prevSeries, series);
      }
    }

    // showImage applies the given zoom and fit; showImageAt below uses setImage and keeps the
    // panel's current view settings.
    panel.loadImage(image, zoomLevel, fitImage, true);
    
    if (setActivePanel) {
      activePanel = panel;
    }

    /* indica che il riquadro selezionato e' cambiato */
    if (selectPanel) {
      ImageViewer.getInstance().getDisplayManager().setSelectedPanel(panel);
    }

    if (studyPanel != null) {
      studyPanel.imageShown(image);
    }
  }

  /**
   * Same checks and series change notification as showImage, but the image is swapped through
   * setImage with no zoom or fit arguments, so the panel's current view settings stay as they are.
   */
  public void showImageAt(DicomImage image,
                        int panelIndex,
                        boolean selectPanel,
                        boolean setActivePanel) {
    /* ottiene il pannello con indice uguale a panelIndex */
    ImageDisplayPanel2 panel = getPanel(panelIndex);

    // immagine attualmente mostrata nel riquadro
    DicomImage prevImage = panel.getDisplayedImage();

    if ((image == null) ||
        (image.getRenderedImage() == null) ||
        ((prevImage != null) &&
        image.equals(prevImage))) {
      return;
    }

    Series newSeries = image.getSeries();
    if (newSeries == null) {
      return;
    }

    Study study = newSeries.getStudy();

    if (study == null) {
      return;
    }
    
    if ((series == null) ||
        (!series.equals(newSeries))) {

      // memorizza la serie precedente
      Series prevSeries = series;

      // carica la nuova serie
      series = newSeries;

      studyPanel.setStudy(study);

      /* serie cambiata */
      onSeriesChanged(prevSeries, series);
      
      // reinvia il segnale del cambio di serie al pannello studio
      if (studyPanel != null) {
        studyPanel.seriesChanged(this, prevSeries, series);
        ImageViewer.getInstance().getDisplayManager().fireDisplayedSeriesChanged(studyPanel, this, prevSeries, series);
      }
    }

    panel.setImage(image, true);
    
    if (setActivePanel) {
      activePanel = panel;
    }

    /* indica che il riquadro selezionato e' cambiato */
    if (selectPanel) {
      ImageViewer.getInstance().getDisplayManager().setSelectedPanel(panel);
    }

    if (studyPanel != null) {
      studyPanel.imageShown(image);
    }
  }

  /**
   * Seleziona e mostra il primo frame di una serie alla prima posizione nella
   * griglia.
   *
   * @param series
   *          serie da mostrare
   * @param selectPanel
   *          se <code>true</code> rende il primo riquadro quello selezionato
   * @param setActivePanel
   *          se <code>true</code> rende il primo riquadro quello attivo
   */
  public void showSeries(Series series, boolean selectPanel, boolean setActivePanel) {
    if (series == null) {
      return;
    }
    // An empty series, or one with a null first image, leaves the viewer unchanged.
    DicomImage img = series.getImage(0);
    
    if (img == null) {
      return;
    }
    showImage(img, 0, 1.0F, true, selectPanel, setActivePanel);

    // Fill the remaining cells with the frames that follow the first one.
    showFrame(0, 1.0F, true);
  }

  /**
   * Mostra un frame della serie correntemente caricata nella griglia
   * del multi-immagine, a partire dal riquadro attivo oppure, se non c'e',
   * dal primo riquadro.
   * 
   * @param zoomLevel
   *          fattore di zoom
   * @param fitImage
   *          se <code>true</code> allora cerca di far stare interamente
   *          nel riquadro l'immagine
   */
  public void refreshActiveFrame(float zoomLevel, boolean fitImage) {
    if (activePanel != null) {
      showFrame(activePanel.getIndex(), zoomLevel, fitImage);
    } else {
      showFrame(0, zoomLevel, fitImage);
    }
  }

  /**
   * Mostra un determinato frame della serie correntemente caricata nella griglia
   * del multi-immagine.
   * @param index indice del riquadro punto di partenza
   * @param zoomLevel fattore di zoom
   * @param fitImage indica se adattare l'immagine al riquadro.
   */
  public void showFrame(int index, float zoomLevel, boolean fitImage) {

    // The panel at index is the anchor. The cells before it get the preceding frames and the cells
    // after it get the following ones, one frame per cell.
    ImageDisplayPanel2 panel = getPanel(index);

    if (panel != null) {
      /* ottiene l'immagine correntemente mostrata */
      DicomImage img = panel.getDisplayedImage();

      if (img != null) {
        DicomImage image = img.getPreviousImage(1);
        /* aggiorna i riquadri precedenti */
        for (int i = index - 1; i >= 0; i--) {
          if (image != null) {
            ImageDisplayPanel2 imagePanel = getPanel(i);

            showSeriesFrame(image.getSeries(), image.getCurrentFrame(),
                i,
                zoomLevel,
                fitImage,
                false, false);

            // When the image is not fitted, copy the anchor's view position, so all cells show the
            // same region after panning.
            if (fitImage == false) {
              imagePanel.setViewPosition(panel.getViewX(), panel.getViewY());
            }
            image = image.getPreviousImage(1);
          } else {
            // Cells past either end of the series are cleared rather than left showing stale
            // frames.
            getPanel(i).clear();
          }
        }

        /* aggiorna i riquadri successivi */
        image = img.getNextImage(1);

        for (int i = index + 1; i < panels.size(); i++) {
          if (image != null) {
            ImageDisplayPanel2 imagePanel = getPanel(i);

            showSeriesFrame(image.getSeries(), image.getCurrentFrame(),
                i,
                zoomLevel,
                fitImage,
                false, false);

            if (fitImage == false) {
              imagePanel.setViewPosition(panel.getViewX(), panel.getViewY());
            }
            image = image.getNextImage(1);
          } else {
            getPanel(i).clear();
          }
        }
      } else {
        // image is null so dispose this panel
        disposePanels();
      }
    }
  }

  /**
   * Mostra il frame precedente a quello correntemente mostrato o passato per parametro.
   * @param currentImagePanel pannello la cui immagine fa da riferimento per tornare indietro di una o più
   *        immagini, null usa come riferimento l'ultimo pannello.
   * @param numberOfImages numero delle immagini
   * @param showMessages indica se mostrare i messaggi di conferma
   */
  public void stepBack(ImageDisplayPanel2 currentImagePanel, int numberOfImages, boolean showMessages) {
    ViewerFrame frame = getStudyPanel().getContainer().getViewModel();

    ImageDisplayPanel2 imagePanel = currentImagePanel;
    if ((imagePanel == null) ||
        (imagePanel.getDisplayedImage() == null)) {
      imagePanel = getLastImagePanel();
    }

    if ((imagePanel != null) &&
        (imagePanel.getDisplayedImage() != null)) {
      DicomImage currentImage = imagePanel.getDisplayedImage();
      DicomImage prevImage = null;
      
      if (currentImage != null) {
        // The step may cover several frames; a null result means the move would pass the series
        // start.
        prevImage = currentImage.getPreviousImage(numberOfImages);
      }

      if (prevImage == null) {
        if (ViewerSettings.getInstance()
            .isFrameScrollOverflowToOtherSeries()) {
          // When scrolling past the start, move to the previous series, then jump to its last
          // frame so backward scrolling carries on smoothly.
          showPreviousSeries(showMessages);
          
          DicomImage image = imagePanel.getDisplayedImage();
          // Jump only when showing the previous series actually changed the image. At the first
          // series nothing changes and no jump happens.
          if (!ObjectUtil.equalsNullSafe(image, currentImage) && (image != null)) {
            jumpToFrame(currentImagePanel, image.getSeries().getImageCount() - 1, showMessages);
          }
          
          // Return early because the jump, or its absence, has already refreshed the grid.
          return;
        } else {
          // l'immagine non esiste quindi esce
          if (showMessages) {
            SwingUtils.showInfoDialog(frame,
                Messages.getPrimaryLogger()
                    .getString("warn.dlg.noPreviousFrameWarn.msg"),
                Messages.getPrimaryLogger()
                    .getString("warn.dlg.generic.title"),
                JOptionPane.WARNING_MESSAGE);
          }
        }
      } else {
        imagePanel.setImage(prevImage, true);
        activePanel = imagePanel;
      }

      // The grid is refilled around the reference panel even when the step failed and the frame
      // did not change.
      showFrame(imagePanel.getIndex(), imagePanel.getZoom(), imagePanel.isFitImage());
    }
  }

  /**
   * Mostra il frame successivo a quello correntemente mostrato o passato per parametro.
   * @param currentImagePanel pannello la cui immagine fa da riferimento per andare avanti di una o più
   *        immagini, null usa come riferimento il primo pannello.
   * @param numberOfImages numero delle immagini
   * @param showMessages indica se mostrare i messaggi di conferma
   */
  public void stepForward(ImageDisplayPanel2 currentImagePanel,
                          int numberOfImages,
                          boolean showMessages) {
    ViewerFrame frame = getStudyPanel().getContainer().getViewModel();

    if ((currentImagePanel == null) ||
        (currentImagePanel.getDisplayedImage() == null)) {
      currentImagePanel = getFirstImagePanel();
    }

    if ((currentImagePanel != null) &&
        (currentImagePanel.getDisplayedImage() != null)) {
      DicomImage currentImage = currentImagePanel.getDisplayedImage();
      DicomImage nextImage = null;

      if (currentImage != null) {
        nextImage = currentImage.getNextImage(numberOfImages);
      }

      if (nextImage == null) {
        if (ViewerSettings.getInstance()
            .isFrameScrollOverflowToOtherSeries()) {
          showNextSeries(showMessages);
          return;
        } else {
          // l'immagine non esiste quindi esce senza
          // fare nessun azione
          if (showMessages) {
            SwingUtils.showInfoDialog(frame,
                Messages.getPrimaryLogger()
                    .getString("warn.dlg.noNextFrameWarn.msg"),
                Messages.getPrimaryLogger()
                    .getString("warn.dlg.generic.title"),
                JOptionPane.WARNING_MESSAGE);
          }
        }
      } else {
        currentImagePanel.setImage(nextImage, true);
        activePanel = currentImagePanel;
      }

      showFrame(currentImagePanel.getIndex(), currentImagePanel.getZoom(), currentImagePanel.isFitImage());
    }
  }

  /**
   * Salta all'immagine definita dal parametro.
   * @param currentImagePanel pannello la cui immagine fa da riferimento per andare avanti di una o più
   *        immagini, null usa come riferimento il primo pannello.
   * @param newImageIndex indice della nuova immagine da mostrare
   * @param showMessages indica se mostrare i messaggi di conferma
   */
  public void jumpToFrame(ImageDisplayPanel2 currentImagePanel,
                          int newImageIndex,
                          boolean showMessages) {
    ViewerFrame frame = getStudyPanel().getContainer().getViewModel();

    if ((currentImagePanel == null) ||
        (currentImagePanel.getDisplayedImage() == null)) {
      currentImagePanel = getFirstImagePanel();
    }

    if ((currentImagePanel != null) &&
        (currentImagePanel.getDisplayedImage() != null)) {
      DicomImage currentImage = currentImagePanel.getDisplayedImage();
      DicomImage nextImage = null;

      if (currentImage != null) {
        Series currentSeries = currentImage.getSeries();
        // Indexes at or beyond the image count give no image and the no-next-frame warning.
        // Negative indexes are not checked here.
        if((null!=currentSeries) && (newImageIndex<currentSeries.getImageCount())) {
          nextImage = currentSeries.getImage(newImageIndex);
        }
      }

      if (nextImage == null) {
        // l'immagine non esiste quindi esce senza
        // fare nessun azione
        if (showMessages) {
          SwingUtils.showInfoDialog(frame,
              Messages.getPrimaryLogger()
              .getString("warn.dlg.noNextFrameWarn.msg"),
              Messages.getPrimaryLogger()
              .getString("warn.dlg.generic.title"),
              JOptionPane.WARNING_MESSAGE);
        }
      } else {
        currentImagePanel.setImage(nextImage, true);
        activePanel = currentImagePanel;
      }

      showFrame(currentImagePanel.getIndex(), currentImagePanel.getZoom(), currentImagePanel.isFitImage());
    }
  }


  /**
   * Mostra la pagina precedente a quella attualmente mostrata.
   * 
   * @param currentImagePanel
   *          riquadro attuale, null usa come riferimento l'ultimo pannello
   * @param showMessages
   *          indica se mostrare i messaggi
   */
  public void stepBackPage(ImageDisplayPanel2 currentImagePanel,boolean showMessages) {

    if ((currentImagePanel == null) ||
        (currentImagePanel.getDisplayedImage() == null)) {
      currentImagePanel = getLastImagePanel();
    }

    if ((currentImagePanel != null) &&
        (currentImagePanel.getDisplayedImage() != null)) {

      DicomImage currentImage = currentImagePanel.getDisplayedImage();
      Series currentSeries = currentImage.getSeries();

      // calcola l'indice del frame da mostrare
      int newFrameIndex = currentImage.getCurrentFrame() - (columns * rows);

      if (newFrameIndex < 0) {
        newFrameIndex = 0;
      }

      // mostra la serie nella griglia del visualizzatore
      showSeriesFrame(currentSeries, newFrameIndex,currentImagePanel.getIndex(), true);
      // aggiornamento di tutti i riquadri
      showFrame(currentImagePanel.getIndex(), currentImagePanel.getZoom(),currentImagePanel.isFitImage());
    }
  }

  /**
   * Mostra la pagina successiva a quella attualmente mostrata.
   * 
   * @param currentImagePanel
   *          riquadro attuale, null usa come riferimento il primo pannello
   * @param showMessages
   *          indica se mostrare i messaggi
   */
  public void stepForwardPage(ImageDisplayPanel2 currentImagePanel,boolean showMessages) {

    if ((currentImagePanel == null) ||
        (currentImagePanel.getDisplayedImage() == null)) {
      currentImagePanel = getFirstImagePanel();
    }

    if ((currentImagePanel != null) &&
        (currentImagePanel.getDisplayedImage() != null)) {

      DicomImage currentImage = currentImagePanel.getDisplayedImage();
      Series currentSeries = currentImage.getSeries();

      // calcola l'indice del frame successivo (da mostrare)
      int newFrameIndex = currentImage.getCurrentFrame() + (columns * rows);

      if (newFrameIndex >= currentSeries.getImageCount()) {
        // spostiamo il focus sull'ultima immagine
        newFrameIndex = currentSeries.getImageCount() - 1;
      }

      // mostra la serie nella griglia del visualizzatore
      showSeriesFrame(currentSeries, newFrameIndex,currentImagePanel.getIndex(), true);
      showFrame(currentImagePanel.getIndex(), currentImagePanel.getZoom(),currentImagePanel.isFitImage());
    }
  }

  /**
   * Mostra la serie precedente a quella attualmente correntemente
   * mostrata.
   *
   * @param showMessages
   *          visualizza/nasconde messaggi
   *
   */
  public void showPreviousSeries(boolean showMessages) {
    ViewerFrame frame = this.getStudyPanel()
        .getContainer()
        .getViewModel();

    Series currentSeries = getSeries();

    // se la serie e' null esce
    if (currentSeries == null) {
      return;
    }

    // recupera lo studio
    Study study = currentSeries.getStudy();

    // se lo studio e' null esce
    if (study == null) {
      return;
    }

    // recupera l'indice della serie attuale
    int currentSeriesIndex = currentSeries.getIndex();

    // controlla se e' la prima serie
    if (currentSeriesIndex == 0) {
      // nessuna serie da spostare, si tratta della prima serie quindi
      // non
      // c'e' nessuna serie precedente
      if (showMessages) {
        SwingUtils.showInfoDialog(frame,
            Messages.getPrimaryLogger()
                .getString("warn.dlg.noPreviousSeriesWarn.msg"),
            Messages.getPrimaryLogger()
                .getString("warn.dlg.generic.title"),
            JOptionPane.WARNING_MESSAGE);
      }
      return;
    }

    // estrae la serie che precede quella attuale
    Series prevSeries = study.getSeries(currentSeriesIndex - 1);

    if (prevSeries == null) {
      if (showMessages) {
        SwingUtils.showInfoDialog(frame,
            Messages.getPrimaryLogger()
                .getString("warn.dlg.noPreviousSeriesWarn.msg"),
            Messages.getPrimaryLogger()
                .getString("warn.dlg.generic.title"),
            JOptionPane.WARNING_MESSAGE);
      }
      return;
    }

    DicomImage firstImage = prevSeries.getImage(0);
    DicomImage firstImageInList = null;

    ImageDisplayPanel2 page = this.getFirstImagePanel();

    if (page != null) {
      firstImageInList = page.getDisplayedImage();
    }

    // se almeno uno dei due e' null non aggiorna la sola lista ma
    // aggiorna completamente la vista di tutti i riquadri
    if ((firstImageInList != null) &&
        (firstImage != null) &&
        (firstImageInList.getRenderedImage()
            .getWidth() ==
            firstImage.getRenderedImage()
                .getWidth()) &&
        (firstImageInList.getRenderedImage()
            .getHeight() ==
            firstImage.getRenderedImage()
                .getHeight())) {
      showImageAt(firstImage, 0, false, true);
    } else {

      showImage(firstImage, 0, 1.0F, true, false, true);

    }

    // mostra la serie nella griglia del visualizzatore
    showFrame(0, 1.0F, true);
  }

  /**
   * Mostra la serie successiva a quella attualmente correntemente
   * mostrata.
   *
   * @param showMessages
   *          visualizza/nasconde messaggi
   * 
   */
  public void showNextSeries(boolean showMessages) {
    ViewerFrame frame = this.getStudyPanel()
        .getContainer()
        .getViewModel();

    Series currentSeries = getSeries();

    // se la serie e' null esce
    if (currentSeries == null) {
      return;
    }

    // recupero lo studio
    Study study = currentSeries.getStudy();

    // se lo studio e' null esce
    if (study == null) {
      return;
    }

    // se si tratta dell'ultima serie dello studio ignora
    // il comportamento
    if ((currentSeries.getIndex()) == (study.getSeriesCount() - 1)) {
      if (showMessages) {
        SwingUtils.showInfoDialog(frame,
            Messages.getPrimaryLogger()
                .getString("warn.dlg.noNextSeriesWarn.msg"),
            Messages.getPrimaryLogger()
                .getString("warn.dlg.generic.title"),
            JOptionPane.WARNING_MESSAGE);
      }
      return;
    }

    Series nextSeries = study.getSeries(currentSeries.getIndex() + 1);

    if (nextSeries == null) {
      if (showMessages) {
        SwingUtils.showInfoDialog(frame,
            Messages.getPrimaryLogger()
                .getString("warn.dlg.noNextSeriesWarn.msg"),
            Messages.getPrimaryLogger()
                .getString("warn.dlg.generic.title"),
            JOptionPane.WARNING_MESSAGE);
      }
      return;
    }

    DicomImage firstImage = nextSeries.getImage(0);
    DicomImage firstImageInList = null;

    ImageDisplayPanel2 page = this.getFirstImagePanel();

    if (page != null) {
      firstImageInList = page.getDisplayedImage();
    }

    // se almeno uno dei due e' null non aggiorna la sola lista ma
    // aggiorna completamente la vista di tutti i riquadri
    if ((firstImageInList != null) &&
        (firstImage != null) &&
        (firstImageInList.getRenderedImage()
            .getWidth() ==
            firstImage.getRenderedImage()
                .getWidth()) &&
        (firstImageInList.getRenderedImage()
            .getHeight() ==
            firstImage.getRenderedImage()
                .getHeight())) {

      showImageAt(firstImage, 0, false, true);
    } else {
      showImage(firstImage, 0, 1.0F, true, false, true);

    }

    // mostra la serie nella griglia del visualizzatore
    showFrame(0, 1.0F, true);
  }

  /** Reimposta il fattore di zoom e spostamento della vista per tutti i
   * riquadri.
   */
  public void resetAllPanels() {
    for (int i = 0; i < panels.size(); i++) {
      getPanel(i).resetView();
    }
  }

  /**
   * Restituisce la collezione di tutti i riquadri attualmente contenuti nel visualizzatore multi-immagine.
   * @return insieme dei riquadri.
   */
  public Vector getPanels() {
    return panels;
  }

  /**
   * Indica se il multi-immagine contiene l'immagine specificata.
   * @param image immagine la cui presenza nel multi-immagine va verificata.
   * @return true se l'immagine specificata e' caricata in uno dei riquadri del multi-immagine.
   */
  public boolean containsImage(DicomImage image) {
    if (image == null) {
      return false;
    }

    for (int i = 0; i < panels.size(); i++) {
      ImageDisplayPanel2 p = getPanel(i);
      if ((p.getDisplayedImage() != null) && (p.getDisplayedImage().equals(image))) {
        return true;
      }
    }

    return false;
  }

  public ImageDisplayPanel2 getFirstImagePanel() {
    for (int i = 0; i < panels.size(); i++) {
      ImageDisplayPanel2 p = getPanel(i);
      if (p.getDisplayedImage() != null) {
        return p;
      }
    }

    return null;
  }

  public ImageDisplayPanel2 getLastImagePanel() {
    for (int i = panels.size() - 1; i >= 0; i--) {
      ImageDisplayPanel2 p = getPanel(i);
      if (p.getDisplayedImage() != null) {
        return p;
      }
    }

    return null;
  }

  /** Ritorna il riquadro con indice uguale a index.
   * 
   * @param index
   *          indice del riquadro
   * @return riquadro ottenuto
   */
  public ImageDisplayPanel2 getPanel(int index) {
    // Out-of-range indexes return null instead of throwing. Callers that dereference the result
    // directly depend on valid indexes.
    if ((index < 0) ||
        (index >= panels.size())) {
      return null;
    }

    return (ImageDisplayPanel2) panels.elementAt(index);
  }

  /**
   * Restituisce l'indice del pannello-immagine.
   * @return indice del pannello
   */
  public int getIndex() {
    return index;
  }

  /**
   * Ritorna il numero di colonne della griglia.
   * 
   * @return numero di colonne
   */
  public int getColumns() {
    return columns;
  }

  /**
   * Ritorna il numero di righe della griglia.
   * 
   * @return numero di righe
   */
  public int getRows() {
    return rows;
  }

  /**
   * Restituisce l'immagine della pagina, tranne i bordi, per ottenere occorre
   * deselezionare eventuali selezioni esistenti e invalidare il pannello per
   * far disegnare il riquadro.
   * @return immagine della pagina senza bordi di selezione
   */
  public BufferedImage captureImage() {
    // Remember the current selection visibility so it can be restored after the capture. Selection
    // borders are hidden only while rendering.
    boolean selectionVisible = ImageDisplayPanel.getBurnerId().isSelectionVisible();

    ImageDisplayPanel.getBurnerId().setSelectionVisible(false);

    BufferedImage image = renderToImage();

    ImageDisplayPanel.getBurnerId().setSelectionVisible(selectionVisible);

    // Repaint because the selection visibility was toggled during the capture and the screen must
    // show the restored state.
    repaint();
    return image;
  }

  public BufferedImage renderToImage() {
    // BufferedImage throws IllegalArgumentException for zero width or height, so this needs the
    // component to be laid out with a non-zero size.
    BufferedImage image = new BufferedImage(getWidth(),
        getHeight(),
        BufferedImage.TYPE_3BYTE_BGR);
    paint(image.getGraphics());

    return image;
  }

  /**
   * Compone più immagini in un'unica immagine e la restituisce.
   */
  public BufferedImage composeImage() {
    // ottiene le immagini di tutti i riquadri
    BufferedImage images[] = new BufferedImage[columns * rows];
    int width = 0;
    int height = 0;

    // scorre la lista
    for (int i = 0; i < panels.size(); i++) {
      // ottiene l'immagine del riquadro
      images[i] = getPanel(i).renderImage((Rectangle2D.Double) null);

      // se e' valida ne ottiene le dimensioni
      if (images[i] != null) {
        if (images[i].getWidth() > width)
          width = images[i].getWidth();
        if (images[i].getHeight() > height)
          height = images[i].getHeight();
      }
    }

    // se non e' stata trovata nessuna immagine valida, restituisce null
    if ((width == 0) || (height == 0))
      return null;

    // se c'e' un solo riquadro restituisce direttamente la sua immagine
    if (images.length == 1)
      return images[0];

    // crea l'immagine totale
    BufferedImage image = new BufferedImage(width * columns, height * rows,
        BufferedImage.TYPE_3BYTE_BGR);

    // ottiene un contesto grafico per l'immagine totale corrente
    Graphics2D g = image.createGraphics();

    // carica le immagini dei diversi riquadri
    int k = 0;
    // k walks the panels row-major, matching the GridLayout order. Cell (i, j) is drawn at
    // (j*width, i*height).
    for (int i = 0; i < rows; i++) {
      for (int j = 0; j < columns; j++, k++) {
        if (images[k] != null) {
          AffineTransform e = AffineTransform.getTranslateInstance(j * width, i
              * height);
          g.drawRenderedImage(images[k], e);
        }
      }
    }

    // rilascia il contesto grafico
    g.dispose();

    // restituisce l'immagine creata
    return image;
  }

  /**
   * Aggiorna il flag <code>locked</code> in base alla serie correntemente
   * caricata.
   */
  private void updateFlagFromSeries() {
    // controlla se il flag dipendente dai dati della serie e' cambiato
    if (getSeries() != null) {
      // The locked flag changes only while a series is loaded. When the series becomes null, the
      // previous value stays.
      setLocked(getSeries().hasCine());
    }
  }

  /**
   * Verifica se il visualizzatore contiene una sequenza cine.
   * @return true se la serie contiene una sequenza, false altrimenti.
   */
  public boolean isLocked() {
    return locked;
  }

  /**
   * Assegna un flag a questo visualizzatore per indicare se ha una sequenza dinamica o no.
   * @param locked true se c'e' una sequenza dinamica, false altrimenti.
   */
  public void setLocked(boolean locked) {
    if (this.locked != locked) {
      this.locked = locked;
    }
  }

  /**
   * Restituisce l'oggetto responsabile della gestione della sequenza di immagini.
   * 
   * @return movenziatore di sequenze
   */
  public MoviePlayer getMovie() {
    return movie;
  }

  /**
   * Reimposta l'oggetto allo stato con un singolo riquadro.
   */
  public void resetToSingle() {
    setGridSize(1, 1);
    // The grid is reduced to one cell first, so the movie plays in a single panel.
    movie.play();
  }

  /**
   * Ferma la sequenza di immagini.
   */
  public void pauseMovie() {
    movie.requestStop();
  }

  /**
   * Azzera lo stato salvato della griglia.
   */
  public void clearSavedPanels() {
    if (savedPanels != null) {
      for (int i = 0; i < panels.size(); i++) {
        ImageDisplayPanel2 p = (ImageDisplayPanel2) panels.get(i);
        if (!containsPanel(p)) {
          p.release();
        }
      }

      savedPanels = null;
    }

    savedColumns = 0;
    savedRows = 0;
    savedSelectedPanel = null;
  }

  /**
   * Salva la griglia attuale e il riquadro selezionato.
   * 
   * @param panelToShow
   *          riquadro da mostrare al ripristino della multiimmagine
   */
  public void saveState(ImageDisplayPanel2 panelToShow) {
    // Clear any earlier saved state first, so only one saved grid exists at a time.
    clearSavedPanels();

    // This is a shallow clone. The saved list holds the same ImageDisplayPanel2 objects as the live grid,
    // so a panel released through one list is released for both.
    savedPanels = (Vector) panels.clone();
    savedColumns = columns;
    savedRows = rows;
    this.savedSelectedPanel = panelToShow;
  }

  /**
   * Ripristina la griglia salvata e mostra il riquadro salvato.
   */
  public void restoreState() {
    if (savedPanels != null) {
      // Snapshot the current panels before swapping lists. Every panel shown up to now passes to
      // removeUnlistedPanels, which releases the ones the restored grid no longer holds.
      Vector unlistedPanels = (Vector) panels.clone();

      // The saved Vector itself becomes the live list; no copy is made at this point.
      panels = savedPanels;
      columns = savedColumns;
      rows = savedRows;

      // This must run after the swap, because containsPanel checks the new panels list. Run before
      // it, every current panel would look listed and none would be released.
      removeUnlistedPanels(unlistedPanels);
      relayoutPanels();
      // The saved list is already in place here, so the saved selected panel's index refers to the
      // restored grid.
      showFrame(savedSelectedPanel.getIndex(),
          savedSelectedPanel.getZoom(),
          savedSelectedPanel.isFitImage());
      // This runs after panels has been switched to the saved list, so it only drops the saved
      // copy and resets the saved grid size.
      clearSavedPanels();
    }
  }

  /**
   * Elimina i pannelli immagine non piu' presenti nella lista completa.
   * @param unlistedPanels lista di tutti i pannelli immagine nuovi e vecchi
   */
  public void removeUnlistedPanels(Vector unlistedPanels) {
    for (Object o : unlistedPanels) {
      if (!containsPanel((ImageDisplayPanel2) o)) {
        // If the global selection points at a panel about to be released, clear it first.
        // Otherwise the display manager would keep a released panel selected.
        if (ObjectUtil.equalsNullSafe(ImageViewer.getInstance()
                .getDisplayManager()
                .getSelectedPanel(), o)) {
          ImageViewer.getInstance()
              .getDisplayManager()
              .setSelectedPanel((ImageDisplayPanel) null);
        }

        ((ImageDisplayPanel2) o).release();
      }
    }
  }

  /**
   * Indica se la lista dei pannelli contiene il pannello specificato.
   * @param p pannello da cercare
   * @return true se il viene trovato nella lista, false altrimenti
   */
  public boolean containsPanel(ImageDisplayPanel2 p) {
    if (panels != null) {
      return panels.contains(p);
    }

    return false;
  }
}
