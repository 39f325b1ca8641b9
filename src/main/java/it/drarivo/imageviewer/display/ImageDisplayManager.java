/*
 * Coordinates the image panels across the viewer's screens. It tracks the selected panel and the
 * panel under the mouse, and notifies weakly held ImageDisplayListeners when the panel, image,
 * series, tiling or movie state changes. It also places incoming images into panels. The
 * constructor registers it with the store queues and the pipeline, and those callbacks only append
 * the received objects to a blocking deque. A single processing thread started by the constructor
 * takes items off the front of that deque and dispatches them by type, while display sets are
 * pushed onto the front so they run before items already waiting. A shared lock orders image
 * preparation against the deferred listener that prepares images once they open, and a new image
 * can also start a background query that queues prior studies for loading.
 */
package it.drarivo.imageviewer.display;

import app.viewer.AppLogger;
import app.viewer.AppState;
import app.viewer.DateValue;
import app.viewer.DebugLog;
import app.viewer.DicomImage;
import app.viewer.DicomLoader;
import app.viewer.DicomObject;
import app.viewer.DicomPresentationState;
import app.viewer.DicomTree;
import app.viewer.FileBackedFetcher;
import app.viewer.ImageListener;
import app.viewer.ImageTreeModel;
import app.viewer.ItemListener2;
import app.viewer.ItemQueue;
import app.viewer.KeyObjectListener;
import app.viewer.KeyObjectSelection;
import app.viewer.LoadOptions;
import app.viewer.LutController;
import app.viewer.Messages;
import app.viewer.MeasurementGroup;
import app.viewer.MovieExporter;
import app.viewer.ObjectUtil;
import app.viewer.ObservationGroup;
import app.viewer.ObservationListener;
import app.viewer.FindingNode;
import app.viewer.ChangeListener3;
import app.viewer.CadMarker;
import app.viewer.HangingProtocol;
import app.viewer.ImplementationIdentity;
import app.viewer.Patient;
import app.viewer.Preset;
import app.viewer.ProtocolStep;
import app.viewer.SeriesRetrieveJob;
import app.viewer.RecordComparator;
import app.viewer.ResultHolder;
import app.viewer.RtStructureReport;
import app.viewer.Series;
import app.viewer.Settings;
import app.viewer.Study;
import app.viewer.Study2;
import app.viewer.SwingUtils;
import app.viewer.TimeElement;
import app.viewer.TreeListener;
import app.viewer.TreeListener2;
import app.viewer.ViewerFrame;
import app.viewer.ViewerSettings;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.image.RenderedImage;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingDeque;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

/**
 * Questa classe gestisce i pannelli di immagini che visualizzano gli studi caricati.
 */
public class ImageDisplayManager implements TreeListener, TreeListener2, ItemListener2,
KeyObjectListener, ObservationListener, ChangeListener3, DragSourceListener,
Runnable
{
    
    /**
     * Viewer that supplies the screens, settings manager, study manager, study loader and
     * component manager used throughout the class; it is set once by the constructor.
     */
    private ImageViewer imageViewer = null;
    /**
     * Monitor shared by manageNewImage, prepareDicomImage, the presentation-state and
     * structure-report handlers and DeferredImageListener.onOpen. Holding it makes checking an
     * image's state and then either preparing the image or registering a listener one step
     * relative to the image opening.
     */
    private final Object lock = new Object();
    
    /**
     * Work queue between the listener callbacks, which may run on any thread, and the processing
     * thread in run. Ordinary events go on the tail with addLast. Display sets from queueStudyLoad
     * and enqueueStudy go on the head with addFirst, so they are handled before any item already
     * waiting. takeFirst blocks while the queue is empty.
     */
    private final LinkedBlockingDeque<Object> pendingQueue =
        new LinkedBlockingDeque<Object>();
    
    /**
     * Thread executing the run loop; startProcessingThread assigns it, and run assigns it again
     * from Thread.currentThread.
     */
    private Thread processingThread = null;
    /**
     * Loop flag for run; stopProcessing clears it, and run checks it only before taking the next
     * item.
     */
    private boolean running = true;
    
    /* 
     * Il pannello di immagini correntemente selezionato.
     */
    private ImageDisplayPanel selectedPanel = null;
    
    /* 
     * Il pannello di immagini correntemente sotto il puntatore del mouse.
     */
    private ImageDisplayPanel hoverPanel = null;

    /** Gestore di un pannello di visualizzazione collegato; nessuno in questa versione. */
    private ImageDisplayManager linkedManager = null;

    /** Studio delle miniature trascinate, finche' il trascinamento non termina. */
    private Study draggedStudy = null;
    
    /**
     * Listener che prepara le immagini non ancora aperte quando vengono aperte.
     */
    private final DeferredImageListener deferredListener = new DeferredImageListener();
    
    /**
     * Listeners are held through WeakReference, so registering here does not keep them reachable.
     * Entries whose referent has been collected are pruned lazily by getListeners and
     * removeListener, and every access synchronizes on this list.
     */
    private final ArrayList<WeakReference<ImageDisplayListener>>
    displayListeners = new ArrayList<WeakReference<ImageDisplayListener>>();
	/**
	 * Crea il gestore e avvia il thread di elaborazione.
	 * @param imageViewer - L'ImageViewer di riferimento
	 */
    public ImageDisplayManager(ImageViewer imageViewer)
    {
        // Registers this manager on each of the five store queues and on the pipeline before the
        // processing thread starts, so events raised by those sources arrive through the listener
        // methods below and are queued for that thread.
        this.imageViewer = imageViewer;
        AppState.getInstance().getStore().getPrimaryQueue().addListener(this);
        AppState.getInstance().getStore().getStoreQueue().addListener(this);
        AppState.getInstance().getStore().getFindQueue().addListener(this);
        AppState.getInstance().getStore().getGetQueue().addListener(this);
        AppState.getInstance().getStore().getMoveQueue().addListener(this);
        AppState.getInstance().getPipeline().addListener(this);
        
        // The thread is started last, after all registrations; it blocks on the empty queue until
        // the first event arrives.
        startProcessingThread();
    }
    
    /**
     * Controlla se un pannello di immagini è selezionato.
     * @return Restituisce {@code true} se un pannello di immagini è selezionato, altrimenti restituisce {@code false}.
     */
    public boolean checkSelectedPanel(boolean showWarning)
    {
        // With no selection, the warning dialog is shown on the active screen using the shared
        // no-panel-selected message, and false is returned; the dialog is skipped when showWarning
        // is false.
        if(getSelectedPanel() == null)
        {
          if(showWarning)
            SwingUtils.showInfoDialog(ImageViewer.getInstance().getActiveScreen(),
            Messages.getPrimaryLogger().getString("warn.dlg.noImagePanelSelectedWarn.msg"), 
            Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),
            JOptionPane.WARNING_MESSAGE);
            
          return(false);
        }
        
        return(true);
    }
    
    /**
     * Controlla se il pannello selezionato ha uno stato multi-immagine.
     * @return {@code true} se getSelectedStudyPanel() non e' null.
     */
    public boolean hasMultiPanel(boolean showWarning)
    {
        // getSelectedStudyPanel is non-null only when the selected panel is an ImageDisplayPanel2.
        // A selection of any other ImageDisplayPanel type therefore also counts as missing here
        // and shows the same warning as checkSelectedPanel.
        if(getSelectedStudyPanel() == null)
        {
          if(showWarning)
            SwingUtils.showInfoDialog(ImageViewer.getInstance().getActiveScreen(),
            Messages.getPrimaryLogger().getString("warn.dlg.noImagePanelSelectedWarn.msg"), 
            Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),
            JOptionPane.WARNING_MESSAGE);
          
          return(false);
        }
        
        return(true);
    }
    
    public ImageDisplayManager getLinkedManager()
    {
        return(linkedManager);
    }
    
    /**
     * Controlla se un pannello di immagini è selezionato e pronto.
     * @return Restituisce {@code true} se il pannello selezionato è pronto, altrimenti restituisce {@code false}.
     * @see it.drarivo.imageviewer.display.ImageDisplayPanel#isReady(boolean)
     */
    public boolean isSelectedPanelReady(boolean showWarnings)
    {
        // The checks run in order and stop at the first failure. When no panel is selected,
        // isReady is never called, so at most one warning path fires.
        if(!checkSelectedPanel(showWarnings))
            return(false);
        
        if(!getSelectedPanel().isReady(showWarnings))
            return(false);
        
        return(true);
    }
    
    /**
     * Ritorna il pannello di immagini correntemente selezionato.
     * @return Restituisce il pannello di immagini correntemente selezionato.
     */
    public ImageDisplayPanel getSelectedPanel()
    {
        return(selectedPanel);
    }
    
    /**
     * Ottiene lo stato di un pannello in modalità multi-immagine.
     * @return Restituisce lo stato di un pannello in modalità multi-immagine.
     */
    public MultiImagePanel getSelectedStudyPanel()
    {
      // Only ImageDisplayPanel2 instances carry a multi-image display state; any other panel, or
      // no selection, yields null. instanceof is already false for null, so the explicit null test
      // changes nothing.
      if(selectedPanel != null && selectedPanel instanceof ImageDisplayPanel2)
        return(((ImageDisplayPanel2) selectedPanel).getDisplayState());
      
      return(null);
    }
    
    /**
     * Ottiene un pannello in modalità processamento di una serie di immagini.
     * @return Restituisce un pannello in modalità processamento di una serie di immagini.
     */
    public DisplayItem getSelectedSeriesPanel()
    {
      // Goes through the multi-image state of the selected panel, so the result is null whenever
      // getSelectedStudyPanel is null.
      MultiImagePanel imagePanel = getSelectedStudyPanel();
      
      if(imagePanel != null)
        return(imagePanel.getStudyPanel());
      
      return(null);
    }
    
    /**
     * Recupera l'immagine mostrata nel pannello selezionato.
     * @return Restituisce l'immagine mostrata nel pannello selezionato.
     */
    public DicomImage getSelectedImage()
    {
        // Returns null instead of failing when no panel is selected; getSelectedViewingSeries and
        // getSelectedStudy below use the same guard before asking the panel.
        if(selectedPanel == null)
            return(null);
        
        return(selectedPanel.getImage());
    }
    
    /**
     * Recupera la serie di immagini attualmente selezionata per la visualizzazione.
     * @return Restituisce la serie di immagini attualmente selezionata per la visualizzazione.
     */
    public Series getSelectedViewingSeries()
    {
        if(selectedPanel == null)
            return(null);
        
        return(selectedPanel.getSeries());
    }
    
    /**
     * Recupera lo studio attualmente selezionato per la visualizzazione.
     * @return Restituisce lo studio attualmente selezionato per la visualizzazione.
     */
    public Study getSelectedStudy()
    {
        if(selectedPanel == null)
            return(null);
        
        return(selectedPanel.getStudy());
    }
    
    /**
     * Ritorna il pannello di immagini correntemente sotto il puntatore del mouse.
     * @return Restituisce il pannello di immagini correntemente sotto il puntatore del mouse.
     */
    public ImageDisplayPanel getHoverPanel()
    {
        return(hoverPanel);
    }
    
    /**
     * Ricerca i pannelli configurati per visualizzare uno studio.
     * @param study - Lo studio da cercare
     * @return Restituisce i pannelli configurati per visualizzare lo studio.
     */
    public ArrayList<DisplayItem> getSeriesPanelsForStudy(Study study)
    {
        // Only main screens are searched, and each contributes at most one panel: the one its
        // image panel's findStudyPanel returns. The list therefore has one entry per main screen
        // showing the study and is empty when none does.
        ArrayList<DisplayItem> panels = new ArrayList<DisplayItem>();
        
        DisplayItem seriesPort = null;
        
        ArrayList<ViewerFrame> screens = ImageViewer.getInstance().getScreens();
        
        for(ViewerFrame frame : screens)
        {
          if(frame.isMainScreen() == false)
            continue;
          
          seriesPort = frame.getImagePanel().findStudyPanel(study); 
          
          if(seriesPort != null)
            panels.add(seriesPort);
        }
        
        return(panels);
    }
    
    /**
     * Find the multi-image panel instances for a given study.
     * @param study - The study to search for
     * @return Returns the currently configured multi-image display panels for the specified study.
     */
    public ArrayList<MultiImagePanel> getStudyPanelsForStudy(Study study)
    {
        // Collects through each main screen's collectMeasurements, which receives the study
        // together with the shared list it appends to; screens that are not main screens are
        // skipped.
        ArrayList<MultiImagePanel> panels = new ArrayList<MultiImagePanel>();
        
        ArrayList<ViewerFrame> screens = ImageViewer.getInstance().getScreens();
        
        for(ViewerFrame frame : screens)
        {
          if(frame.isMainScreen() == false)
            continue;

          frame.getImagePanel().collectMeasurements(study, panels);
        }
        
        return(panels);
    }
    
    /**
     * Imposta il pannello di immagini correntemente selezionato.
     * @param renderer - Il pannello di immagini selezionato.
     */
    public void setSelectedPanel(ImageDisplayPanel renderer)
    {
      // The field is written before the event fires, so listeners that call getSelectedPanel
      // already see the new panel. The change event fires only when old and new differ under
      // equalsNullSafe, but the propagation below runs on every call, including when the same
      // panel is set again.
      ImageDisplayPanel old = selectedPanel;
      ImageDisplayPanel current = selectedPanel = renderer;
      
      if(!ObjectUtil.equalsNullSafe(old, current))
        fireSelectedPanelChanged(old, current);
      
      // The propagation target is chosen from the new selection. If the panel belongs to a
      // multi-image state, its series panel records it; otherwise an MprDisplayPanel forwards the
      // selection to its host. For a null renderer neither branch applies.
      DisplayItem seriesPort = getSelectedSeriesPanel();
      
      if(seriesPort != null)
        seriesPort.setSelectedPanel(renderer);
      else if(selectedPanel != null && 
              (selectedPanel instanceof MprDisplayPanel))
      {
        ((MprDisplayPanel)selectedPanel).getHost().setSelectedPanel(selectedPanel);
      }
    }
    
    /**
     * Imposta il pannello di immagini correntemente sotto il puntatore del mouse.
     * @param renderer - Il pannello di immagini sotto il puntatore.
     */
    public void setHoverPanel(ImageDisplayPanel renderer)
    {
        // Same ordering as setSelectedPanel: the field is written first, and listeners are told
        // only if the hovered panel actually changed. Nothing is propagated further.
        ImageDisplayPanel old = hoverPanel;
        ImageDisplayPanel current = hoverPanel = renderer;
        
        if(!ObjectUtil.equalsNullSafe(old, current))
            fireHoverPanelChanged(old, current);
    }
    
    /**
     * Controlla se il pannello specificato è selezionato.
     * @return Restituisce {@code true} se il pannello specificato è selezionato, altrimenti restituisce {@code false}.
     */
    public boolean isSelectedPanel(ImageDisplayPanel p)
    {
        // Uses the selected panel's equals, so a null argument returns false, and so does any call
        // made while nothing is selected.
        if(selectedPanel != null && selectedPanel.equals(p))
            return(true);
        
        return(false);
    }
    
    /**
     * Seleziona il pannello predefinito se nessun pannello è selezionato.
     */
    public void selectDefaultPanel()
    {
      // An existing selection is left alone; only an empty selection is filled.
      if(getSelectedPanel() == null)
        selectFirstSeriesPanel();
    }
    
    /**
     * Seleziona il primo pannello di serie di immagini.
     */
    public void selectFirstSeriesPanel()
    {
      // Walks the screens in the viewer's order and their panels in order, asking each DisplayItem
      // to select its first panel. It stops as soon as a selection exists. A DisplayItem whose
      // selectFirst selects nothing lets the search continue, and screens without an image panel
      // are skipped.
      ScreenDisplayPanel imagePanel = null;
      
      ArrayList<ViewerFrame> screens = ImageViewer.getInstance().getScreens();
      
      for(ViewerFrame frame : screens)
      {
        imagePanel = frame.getImagePanel();
        
        if(imagePanel == null)
          continue;
        
        for(ViewerPanel panel : imagePanel.getPanels())
        {
          if(panel instanceof DisplayItem)
          {
            // Select the first panel
            ((DisplayItem)panel).selectFirst();
            
            if(getSelectedPanel() != null)
              return;
          }
        }
      }
    }
    
    /**
     * Seleziona il pannello con la serie specificata visibile.
     * @param series - La serie da selezionare.
     */
    public void selectPanelShowingSeries(Series series)
    {
        // A null series clears the selection, which fires a change event if a panel was selected.
        if(series == null)
        {
            setSelectedPanel((ImageDisplayPanel)null);
            return;
        }
        
        // Searches every MultiImagePanel of every DisplayItem on every screen and selects the
        // first image panel of the first one whose series equals the argument. A matching panel
        // without a first image panel is passed over and the search continues. If nothing matches,
        // the selection is left unchanged.
        ScreenDisplayPanel imagePanel = null;
        ArrayList<ViewerFrame> screens = ImageViewer.getInstance().getScreens();
        
        for(ViewerFrame frame : screens)
        {
          imagePanel = frame.getImagePanel();
          
          if(imagePanel == null)
            continue;
          
          for(ViewerPanel p : imagePanel.getPanels())
          {
            if(p instanceof DisplayItem)
            {
              DisplayItem seriesPort = (DisplayItem) p;
              
              for(int index = 0; index < seriesPort.getPanelCount(); index++)
              {
                MultiImagePanel study  = seriesPort.getPanel(index);
                
                if(ObjectUtil.equalsNullSafe(series, study.getSeries()))
                {
                  ImageDisplayPanel2 displayPanel = study.getFirstImagePanel();
                  
                  if(displayPanel != null)
                  {
                    setSelectedPanel(displayPanel);
                    return;
                  }
                }
              }
            }
          }
        }
    }
    
    /**
     * Aggiunge un listener.
     * @param l - Un ImageDisplayListener da aggiungere.
     */
    public void addListener(ImageDisplayListener l)
    {
        // Duplicates are not checked, so adding the same listener twice makes it receive each
        // event twice.
        synchronized(displayListeners)
        {
            displayListeners.add(new WeakReference<ImageDisplayListener>(l));
        }
    }
    
    /**
     * Rimuove un listener.
     * @param l - Un ImageDisplayListener da rimuovere.
     */
    public void removeListener(ImageDisplayListener l)
    {
        // Scans one index per iteration under the list lock. A cleared reference is removed
        // without advancing i, because the next entry shifts into that slot. A live, different
        // listener advances i. The first equal listener is removed and ends the loop, so only one
        // registration goes. Example: removing B from [cleared, A, B] removes index 0, moves past
        // A, then removes B at index 1.
        WeakReference<ImageDisplayListener> wr = null;
        boolean done = false;
        ImageDisplayListener listener = null;
        
        for(int i = 0; !done; )
        {
            synchronized(displayListeners)
            {
                if(i < displayListeners.size())
                {
                    wr = displayListeners.get(i);
                    listener = (ImageDisplayListener)wr.get();
                    
                    if(listener != null)
                    {
                        if(listener.equals(l))
                        {
                            displayListeners.remove(i);
                            done = true;
                        }
                        else
                            i++;
                    }
                    else
                        displayListeners.remove(i);
                }
                else
                    done = true;
            }
        }
    }
    
    /**
     * Fornisce l'elenco corrente degli ImageDisplayListeners attivi.
     * @return Restituisce l'elenco corrente degli ImageDisplayListeners attivi.
     */
    protected ArrayList<ImageDisplayListener> getListeners()
    {
        // Builds a snapshot of the live listeners under the lock, so the fire methods call
        // listeners without holding it and a listener may add or remove registrations during
        // delivery. Cleared references are dropped through the iterator while copying. The result
        // is null, not an empty list, when no listener is alive, which is why every fire method
        // tests for null.
        WeakReference<ImageDisplayListener> wr = null;
        ArrayList<ImageDisplayListener> listeners = null;
        ImageDisplayListener listener = null;
        
        synchronized(displayListeners)
        {
            if(!displayListeners.isEmpty())
            {
                Iterator<WeakReference<ImageDisplayListener>> itr = displayListeners.iterator();
                
                while(itr.hasNext())
                {
                    wr = (WeakReference)itr.next();
                    listener = (ImageDisplayListener)wr.get();
                    
                    if(listener != null)
                    {
                        if(listeners == null)
                            listeners = new ArrayList<ImageDisplayListener>();
                        
                        listeners.add(listener);
                    }
                    else
                        itr.remove();
                }
            }
        }
        
        return(listeners);
    }
    
    /**
     * Invia modifiche al pannello selezionato a tutti i listener
     * @param oldPanel il pannello che viene deselezionato
     * @param newPanel il nuovo pannello che è selezionato
     */
    public void fireSelectedPanelChanged(ImageDisplayPanel oldPanel, ImageDisplayPanel newPanel)
    {
        // Delivery is synchronous on the calling thread, in registration order, to the snapshot
        // from getListeners; the other fire methods below deliver the same way.
        ArrayList<ImageDisplayListener> listeners = getListeners();
        
        for(int i = 0; listeners != null && i < listeners.size(); i++)
            (listeners.get(i)).selectedImageDisplayPanelChanged(oldPanel, newPanel);
    }
    
    /**
     * Invia modifiche al pannello di hover a tutti i listeners
     * @param oldPanel il pannello precedentemente sotto il puntatore
     * @param newPanel il nuovo pannello sotto il puntatore
     */
    public void fireHoverPanelChanged(ImageDisplayPanel oldPanel, ImageDisplayPanel newPanel)
    {
        ArrayList<ImageDisplayListener> listeners = getListeners();
        
        for(int i = 0; listeners != null && i < listeners.size(); i++)
            (listeners.get(i)).hoverImageDisplayPanelChanged(oldPanel, newPanel);
    }
    
    /**
     * Invia modifiche all'immagine di visualizzazione del pannello selezionato
     * @param displayArea il pannello da cui cambia l'immagine di visualizzazione
     * @param studyPanel il pannello dello studio che contiene sourcePanel
     * @param sourcePanel l'immagine del pannello in cui l'immagine è modificata
     * @param previous l'immagine precedente del pannello dell'immagine di origine
     * @param current la nuova immagine del pannello dell'immagine di origine
     */
    public void fireDisplayedImageChanged(DisplayItem displayArea,
                                          MultiImagePanel studyPanel,
                                          ImageDisplayPanel sourcePanel,
                                          DicomImage previous,
                                          DicomImage current)
    {
        ArrayList<ImageDisplayListener> listeners = getListeners();
        
        for(int i = 0; listeners != null && i < listeners.size(); i++)
            (listeners.get(i)).displayedImageChangedInStudyPanel(displayArea,
                                                                 studyPanel,
                                                                 sourcePanel,
                                                                 previous,
                                                                 current);
    }
    
    /**
     * Invia modifiche alla serie di immagini del pannello a tutti i listener
     * @param displayArea il contenitore principale del riquadro
     * @param studyPanel il pannello in cui cambia la serie
     * @param previous la serie precedentemente mostrata
     * @param current la serie corrente
     */
    public void fireDisplayedSeriesChanged(DisplayItem displayArea,
                                           MultiImagePanel studyPanel,
                                           Series previous,
                                           Series current)
    {
        ArrayList<ImageDisplayListener> listeners = getListeners();
        
        for(int i = 0; listeners != null && i < listeners.size(); i++)
            (listeners.get(i)).displayedViewingSeriesChangedInStudyPanel(displayArea,
                                                                         studyPanel,
                                                                         previous,
                                                                         current);
    }
    
    /**
     * Invia modifiche alla disposizione dell'immagine del pannello a tutti i listener
     * @param renderer il pannello in cui il layout è cambiato
     * @param oldHorizontal le vecchie colonne nel layout
     * @param oldVertical le vecchie righe nel layout
     * @param newHorizontal le nuove colonne layout
     * @param newVertical le nuove righe layout
     */
    public void fireSeriesTilingChanged(DisplayItem renderer,
                                        int oldHorizontal,
                                        int oldVertical,
                                        int newHorizontal,
                                        int newVertical)
    {
        // The old and new column and row counts are passed through as given; nothing here checks
        // that they differ.
        ArrayList<ImageDisplayListener> listeners = getListeners();
        
        for(int i = 0; listeners != null && i < listeners.size(); i++)
            (listeners.get(i)).seriesTilingChangedInStudyPanel(renderer,
                                                               oldHorizontal,
                                                               oldVertical,
                                                               newHorizontal,
                                                               newVertical);
    }
    
    /**
     * Notifica ai listener l'avvio del film
     * @param mp il film avviato
     */
    public void fireMovieStarted(MoviePlayer mp)
    {
        ArrayList<ImageDisplayListener> listeners = getListeners();
        
        for(int i = 0; listeners != null && i < listeners.size(); i++)
            (listeners.get(i)).movieStarted(mp);
    }
    
    /**
     * Notifica ai listener l'arresto del film
     * @param mp il film che viene arrestato
     */
    public void fireMovieStopped(MoviePlayer mp)
    {
        ArrayList<ImageDisplayListener> listeners = getListeners();
        
        for(int i = 0; listeners != null && i < listeners.size(); i++)
            (listeners.get(i)).movieStopped(mp);
    }
	/**
	 * Restituisce l'esistenza di un film in esecuzione
	 * @return Restituisce true quando almeno un film è in esecuzione
	 */
    public boolean hasActiveMovie()
    {
        // Returns true for the first screen whose image panel answers hasPrintComposerPanel.
        // Screens without an image panel are skipped, and with no screens the result is false.
        ArrayList<ViewerFrame> frames = imageViewer.getScreens();
        
        for(int i = 0; i < frames.size(); i++)
            if(frames.get(i).getImagePanel() != null &&
               frames.get(i).getImagePanel().hasPrintComposerPanel())
                return true;
        
        return false;
    }
    
    /**
     * Accoda una richiesta di visualizzazione/modifica dello studio.
     * @param step - Il passo del protocollo da applicare
     * @param study - Lo studio da visualizzare
     */
    public void queueStudyLoad(ProtocolStep step, Study study)
    {
        // DisplaySet.create may return null, in which case nothing is queued. A created set goes
        // to the head of the queue, so it is applied before images and events already waiting; the
        // processing thread applies it with reset set to true.
        DisplaySet displayState = DisplaySet.create(step, study);
        
        if(displayState != null)
            pendingQueue.addFirst(displayState);
    }
    
    /**
     * Prepara un'immagine aperta, applicando l'auto-windowing se abilitato.
     * @param image l'oggetto immagine da preparare
     */
    private void prepareDicomImage(DicomImage image)
    {
        // Runs under the shared lock, which is reentrant when called from manageNewImage or
        // DeferredImageListener.onOpen, since both already hold it. Overlays are refreshed first,
        // and the latest key object, observations and structure reports from the find, get and
        // move queues are attached before any auto-windowing.
        synchronized(lock)
        {
          image.refreshOverlays();
          image.addLatestKeyObject(AppState.getInstance().getStore().getFindQueue());
          image.addObservations(AppState.getInstance().getStore().getGetQueue());
          image.addStructureReports(AppState.getInstance().getStore().getMoveQueue());
          
          // Auto-windowing runs only when the global autoAutoWin setting is on. After the window
          // is computed, the display size is set again to the image's current display width and
          // height.
          if(ViewerSettings.getInstance().autoAutoWin)
          {
              DebugLog.log(imageViewer, "Applying auto-windowing to extracted DICOM image "+
                      image.getDataset().getUrlString()+", frame # "+image.getIndex());
              
              new LutController(image).autoWindow();
              image.setDisplaySize(image.getDisplayWidth(), image.getDisplayHeight());
          }
        }
    }

    /**
     * Of the drag source callbacks, only dragDropEnd acts; this one and the three below do
     * nothing.
     */
    @Override
    public void dragEnter(DragSourceDragEvent dsde)
    {
    }
    
    @Override
    public void dragOver(DragSourceDragEvent dsde)
    {
    }
    
    @Override
    public void dropActionChanged(DragSourceDragEvent dsde)
    {
    }
    
    @Override
    public void dragExit(DragSourceEvent dsde)
    {
    }
    
    /**
     * The study is only stored; dragDropEnd resets it to null whether or not the drop succeeded.
     */
    public void setDraggedStudy(Study study)
    {
        draggedStudy = study;
    }
    
    @Override
    public void dragDropEnd(DragSourceDropEvent dsde)
    {
        // The study is cleared regardless of the drop outcome, then refreshAllPanels has each main
        // screen close its first flagged study panel.
        draggedStudy = null;
        refreshAllPanels();
    }
    
    /**
     * Accoda un'immagine nuova per l'elaborazione.
     * @param image l'oggetto immagine da accodare
     */
    @Override
    public void onImageRemoved(DicomImage image)
    {
      // A dataset with status 3 is dropped. Any other image, including one whose dataset is null,
      // is appended to the tail of the queue and later handled by manageNewImage on the processing
      // thread.
      AppLogger.getInstance().getLogConfig().log("ImagingGUIManager.newDICOMImageSubmittedForAddition() - START");
      DicomObject dataset = image.getDataset();
      
      if(dataset != null && dataset.getStatus() == 3)
      {
        AppLogger.getInstance().getLogConfig().log("ImagingGUIManager.newDICOMImageSubmittedForAddition() - END");
        return;
      }        

      pendingQueue.addLast(image);
      
      AppLogger.getInstance().getLogConfig().log("ImagingGUIManager.newDICOMImageSubmittedForAddition() - END");
    }
    
    @Override
    public void onImageAdded(DicomImage image) {}
    
    @Override
    public void onGroupAdded(Series series) {}
    
    /**
     * Manage a newly added study.
     * @param study - The added study
     */
    @Override
    public void onItemAdded(Study study)
    {
        // Prepares the study and registers the settings manager in two ways: as a flag listener on
        // the study, and, keyed by the study UID, as a listener for the study inside the settings
        // manager. onItemRemoved undoes both registrations.
        study.prepare();
        
        study.addFlagListener(
                imageViewer.getSettingsManager());
        imageViewer.getSettingsManager().addListener(
                study, study.getStudyUid());
    }
    
    @Override
    public void onItemRemoved(final Study study)
    {
        // Unregisters in the same pairing as onItemAdded. It then schedules, through the event
        // thread, the closing of the study's panels on every main screen, passing 2 to
        // closeStudyPanels.
        study.removeFlagListener(
                imageViewer.getSettingsManager());
        imageViewer.getSettingsManager().removeListener(
                study, study.getStudyUid());
        
        for(int i = 0; i < imageViewer.getScreenCount(); i++)
        {
            if(imageViewer.getScreenAt(i).isMainScreen()==false)
                continue;
            
            final ScreenDisplayPanel panel = imageViewer.getScreenAt(i).getImagePanel();
            
            if(panel != null)
            {
                SwingUtils.runOnEventThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        panel.closeStudyPanels(study, 2);
                    }
                }, false);
            }
        }
        
        // The status check runs on its own thread, so this callback returns without waiting for
        // it. When a proxy user is configured and thumbnails are shown, a study that is
        // anonymized, or whose remote record is locked for reading, is unlocked in the frame that
        // shows it.
        Runnable target = new Runnable()
        {
            @Override
            public void run()
            {
                if(Settings.getInstance().proxyUser.length() > 0 && Settings.getInstance().showThumbnails)
                {
                    Study2 remote = study.findStudyRecord();
                    
                    if(study.isAnonymized() ||
                            (remote != null && remote.isStatusLockedForReading()))
                    {
                        // Falls back to the focused screen when no main screen has a panel for the
                        // study.
                        ViewerFrame frame = findImagePanelForStudy(study);
                        
                        if(frame == null)
                            frame = imageViewer.getFocusedScreen();
                        
                        imageViewer.getStudyManager().unlockStudy(frame, study, true, false);
                    }
                }

            }
        };
        
        Thread refreshStudyStatus = new Thread(target, "StudyStatusUpdater");
        refreshStudyStatus.setPriority(Thread.NORM_PRIORITY);
        refreshStudyStatus.start();
        
        // When image overlays are enabled and the primary queue is empty at this point, the
        // focused or first screen is shown again through the viewer actions on the event thread.
        if(ViewerSettings.getInstance().isImageOverlaysFlag() && AppState.getInstance().getStore().getPrimaryQueue().isEmpty())
        {
          SwingUtils.runOnEventThread(new Runnable()
          {
              @Override
              public void run()
              {
                ImageViewer.getInstance().getViewerActions().showViewerFrame(ImageViewer.getInstance().getFocusedOrFirstScreen());
              }
          }, false);
        }
    }
    
    @Override
    public void onTreeChanged(DicomTree tree) {}
    
    @Override
    public void onStudyChanged(DicomTree tree, Study2 study)
    {
        // A Study2 is registered under its study instance UID in the same two ways that
        // onItemAdded uses for a Study.
        study.addFlagListener(imageViewer.getSettingsManager());
        imageViewer.getSettingsManager().addListener(
                study, study.getStudyInstanceUid());
    }
    
    @Override
    public void onPatientChanged(DicomTree tree, Patient patient) {}
    
    @Override
    public void onStateChanged(DicomTree tree) {}
    
    /**
     * Accoda un'osservazione aggiunta per l'elaborazione.
     * @param report - The newly attached observation
     */
    @Override
    public void onReportAdded(ObservationGroup report)
    {
        // Observation groups, presentation states, RT structure reports and key object selections
        // are all appended to the tail, here and in the three callbacks below. run then dispatches
        // each by type to its process method.
        pendingQueue.addLast(report);
    }
    
    /** Metodo non implementato. **/
    @Override
    public void onReportRemoved(ObservationGroup report) {}
    
    /**
     * Accoda uno stato di presentazione aggiunto per l'elaborazione.
     */
    @Override
    public void itemAdded(DicomPresentationState item)
    {
        pendingQueue.addLast(item);
    }
    
    /** Metodo non implementato. **/
    @Override
    public void itemRemoved(DicomPresentationState item) {}
    
    /** 
     * Accoda un report aggiunto per l'elaborazione.
     * @param report il report aggiunto
     */
    @Override
    public void onAdded(RtStructureReport report)
    {
    	pendingQueue.addLast(report);
    }
    
    /** Metodo non implementato. **/
    @Override
    public void onRemoved(RtStructureReport report) {}

    /**
     * Accoda una selezione aggiunta per l'elaborazione.
     * @param selection la selezione aggiunta
     */
    @Override
    public void onAdded(KeyObjectSelection selection)
    {
        pendingQueue.addLast(selection);
    }
    
    /** Metodo non implementato. **/
    @Override
    public void onReceived(KeyObjectSelection selection) {}
    
    /**
     * Starts a background search for earlier studies of the same patient and queues up to four of
     * them for loading, one per prior slot the hanging protocol enables. The method returns at
     * once; the search, the optional remote query and the enqueuing all run on a new thread.
     * Datasets with status 3 are skipped. The caller's study is marked favorite before returning,
     * which stops placeNewImage from starting another search for it.
     */
    private void queryPriorStudies(final DicomImage image,
                                   HangingProtocol protocol,
                                   final LoadOptions options)
    {
        if(image.getDataset().getStatus() == 3)
            return;
        
        final Study study = image.getSeries().getStudy();
        final DicomObject dicom = image.getDataset();
        final HangingProtocol hp = protocol;
        
        Runnable target = new Runnable()
              {
              @Override
              public void run()
              {
                  // numPriors is the highest slot the protocol enables, not the number of enabled
                  // slots. With the first and third slots enabled it is 3, so three matching
                  // priors are gathered and slots 1 and 3 take the first and third of them. A null
                  // protocol, or one with no slot enabled, ends the thread without querying.
                  int numPriors = 0;
                  
                  if(hp != null)
                  {
                    if(hp.isLoadFourthPrior())
                      numPriors = 4;
                    else if(hp.isLoadThirdPrior())
                      numPriors = 3;
                    else if(hp.isLoadSecondPrior())
                      numPriors = 2;
                    else if(hp.isLoadFirstPrior())
                      numPriors = 1;
                  }
                  
                  if(numPriors <= 0)
                      return;
                  
                  // ------------------------------------
                  // Holds patient records known locally.
                  // ------------------------------------
                  Patient dataPatient = dicom.createPatientRecord(null);
                  // Local records come from the pipeline's patient equal to the one built from the
                  // dataset. Its children are sorted with the same comparator later used for the
                  // remote results, in sort mode 2 and descending. With no such patient, records
                  // stays null unless the remote query fills it.
                  Patient patient = AppState.getInstance().getPipeline().findEqualPatient(dataPatient);
                  Vector records = null;
                  
                  RecordComparator comparator = new RecordComparator();
                  comparator.setSortMode(2);
                  comparator.setAscending(false);
                  
                  if(patient != null)
                    records = patient.sortedChildren(true, comparator);

                  // ------------------------------------------------------------------
                  // If remote search enabled, retrieve patient records from the server.
                  // ------------------------------------------------------------------
                  if(Settings.getInstance().remoteAeTitle.length() > 0 &&
                     Settings.getInstance().localAeTitle.length() > 0 &&
                     Settings.getInstance().callingAeTitle.length() > 0)
                  {
                    // The remote query runs only when the remote, local and calling AE titles are
                    // all non-empty. Results land in a fresh DicomTree; the job is registered with
                    // the component manager and then run synchronously on this thread.
                    DicomTree remoteResults = new DicomTree();
                    SeriesRetrieveJob operation = 
                                 new SeriesRetrieveJob(remoteResults);
                    imageViewer.getComponentManager().addTask(operation);
                    
                    operation.setQueryLevel(2);
                    
                    // The send count decides which patient attributes go into the query. 3 sends
                    // ID, issuer, name, birth date and sex; 2 sends ID, issuer and birth date; 1
                    // sends ID, issuer and name; 4 sends the ID only; 5 sends ID and name; 6 sends
                    // ID and birth date; 7 sends name and birth date; any other value sends ID and
                    // issuer.
                    if(ImplementationIdentity.getInstance().getSendCount() == 3)
                    {
                      operation.setPatientID(dicom.getPatientIdCached());
                      operation.setIssuerOfPatientID(dicom.getIssuerOfPatientIdCached());
                      operation.setPatientName(dicom.getPatientNameCached());
                      operation.setPatientBirthdate(dicom.getPatientBirthCached());
                      operation.setPatientSex(dicom.getPatientSexCached());
                    }
                    else if(ImplementationIdentity.getInstance().getSendCount() == 2)
                    {
                      operation.setPatientID(dicom.getPatientIdCached());
                      operation.setIssuerOfPatientID(dicom.getIssuerOfPatientIdCached());
                      operation.setPatientBirthdate(dicom.getPatientBirthCached());
                    }
                    else if(ImplementationIdentity.getInstance().getSendCount() == 1)
                    {
                      operation.setPatientID(dicom.getPatientIdCached());
                      operation.setIssuerOfPatientID(dicom.getIssuerOfPatientIdCached());
                      operation.setPatientName(dicom.getPatientNameCached());
                    }
                    else if(ImplementationIdentity.getInstance().getSendCount() == 4)
                    {
                      operation.setPatientID(dicom.getPatientIdCached());
                    }
                    else if(ImplementationIdentity.getInstance().getSendCount() == 5)
                    {
                      operation.setPatientID(dicom.getPatientIdCached());
                      operation.setPatientName(dicom.getPatientNameCached());
                    }
                    else if(ImplementationIdentity.getInstance().getSendCount() == 6)
                    {
                      operation.setPatientID(dicom.getPatientIdCached());
                      operation.setPatientBirthdate(dicom.getPatientBirthCached());
                    }
                    else if(ImplementationIdentity.getInstance().getSendCount() == 7)
                    {
                      operation.setPatientName(dicom.getPatientNameCached());
                      operation.setPatientBirthdate(dicom.getPatientBirthCached());
                    }
                    else
                    {
                      operation.setPatientID(dicom.getPatientIdCached());
                      operation.setIssuerOfPatientID(dicom.getIssuerOfPatientIdCached());
                    }
                    
                    // An eight-character study date is sent with a leading hyphen, which in DICOM
                    // range matching selects that date and earlier ones. A date of any other
                    // length is sent empty, which matches every date.
                    if(dicom.getStudyDateCached().length() == 8)
                      operation.setStudyDate("-"+dicom.getStudyDateCached());
                    else
                      operation.setStudyDate(""); // all prior studies
                    
                    // The calling and called AE titles are taken from the dataset's referenced UID
                    // and referenced path.
                    operation.setCallingAETitle(dicom.getReferencedUid());
                    operation.setCalledAETitle(dicom.getReferencedPath());
                    
                    // The protocol's modality is used as the filter only for match type 2 with a
                    // modality longer than one character; otherwise the wildcard is sent.
                    if(hp != null && hp.getModalityMatchType() == 2 &&
                       hp.getModality().length() > 1)
                      operation.setModality(hp.getModality());
                    else
                      operation.setModality("*");
                    
                    operation.setQueryChildren(true);
                    operation.setForceReload(true);
                    operation.setMergeMode(1);
                    operation.setLoadChildren(false);
                    operation.run();
                    
                    // A non-empty remote result replaces the local records entirely, after sorting
                    // with the same comparator. An empty or missing result keeps the local list.
                    Vector entries = remoteResults.getEntries("STUDY");
                    
                    if(entries != null && entries.isEmpty() == false)
                    {
                      Collections.sort(entries, comparator);
                      records = entries;
                    }
                  }
                  
                  if (records != null)
                  {
                      // ---------------------------
                      // Collect relevant instances.
                      // ---------------------------
                      ArrayList<Study2> priors = new ArrayList<Study2>();
                      
                      Study2 event = null;
                      // The current dataset's study date and time are formatted into one string,
                      // and each record's string is compared with it by String.compareTo, so the
                      // ordering is lexicographic on the formatted text.
                      String currentStudy = DateValue.formatDate(dicom.getStudyDateCached(),
                                                                    0) + 
                                            "-" + TimeElement.formatTime(dicom.getStudyTimeCached());

                      for(int i = 0; i < records.size(); i++)
                      {
                          event = (Study2) records.elementAt(i);
                          String priorStudy = DateValue.formatDate(event.getStudyDate(),
                                                                      0) + 
                                              "-" + TimeElement.formatTime(event.getStudyTime());
                          
                          // Only records at or before the current study are candidates, and each
                          // must also pass matchesPriorStudy, which opens the record's first
                          // instance.
                          if(priorStudy.compareTo(currentStudy) <= 0)
                          {
                              if(matchesPriorStudy(event, hp, dicom, dataPatient))
                                  priors.add(event);
                          }
                          
                          // Once enough priors are collected, the loop stops only when the next
                          // record sorts before the current one. A next record with the same or a
                          // later string is still examined, so the list can grow past numPriors.
                          // Reaching the last record ends the loop anyway, and the lookahead below
                          // is guarded so it never reads past the end.
                          if(priors.size() >= numPriors)
                          {
                              if(i < records.size() - 1)
                              {
                                  event = (Study2) records.elementAt(i+1);
                                  
                                  String nextStudy = DateValue.formatDate(event.getStudyDate(),
                                                                             0) + 
                                                     "-" + TimeElement.formatTime(event.getStudyTime());

                                  // ------------------------------------------------
                                  // Stop once the next record is older than this one.
                                  // ------------------------------------------------
                                  if(nextStudy.compareTo(priorStudy) < 0)
                                      break;
                              }
                          }
                      }
                      
                      // Priors are sorted again with the descending comparator, so index 0 feeds
                      // the first prior slot, index 1 the second, and so on.
                      Collections.sort(priors, comparator);

                      // -----------------------
                      // Queue the prior studies.
                      // -----------------------
                      if((hp.isLoadFirstPrior() && priors.size() >= 1))
                      {
                          // Each enabled slot with enough priors takes the prior at its position.
                          // That prior's item queue is tagged with the slot number and given the
                          // caller's load options. It is refreshed with 0 when both sync scroll
                          // and original-file sending are enabled, then enqueued on the study
                          // loader. The three blocks below repeat this for slots 2 to 4.
                          Study2 prior = (Study2)priors.get(0);
                          ItemQueue queue = prior.getItemQueue();
                          
                          queue.broadcastInt(1);
                          
                          queue.broadcast(options);
                          
                          if(Settings.getInstance().isSyncScroll())
                          if(ViewerSettings.getInstance().isDcmSendOrigFiles())
                            queue.refresh(0);

                          imageViewer.getStudyLoader().enqueue(queue);
                      }
                      
                      if((hp.isLoadSecondPrior() && priors.size() >= 2))
                      {
                          Study2 prior = (Study2)priors.get(1);
                          ItemQueue queue = prior.getItemQueue();
                          
                          queue.broadcastInt(2);
                          
                          queue.broadcast(options);
                          
                          if(Settings.getInstance().isSyncScroll())
                          if(ViewerSettings.getInstance().isDcmSendOrigFiles())
                            queue.refresh(0);

                          imageViewer.getStudyLoader().enqueue(queue);
                      }
                      
                      if((hp.isLoadThirdPrior() && priors.size() >= 3))
                      {
                          Study2 prior = (Study2)priors.get(2);
                          ItemQueue queue = prior.getItemQueue();
                          
                          queue.broadcastInt(3);
                          
                          queue.broadcast(options);
                          
                          if(Settings.getInstance().isSyncScroll())
                          if(ViewerSettings.getInstance().isDcmSendOrigFiles())
                            queue.refresh(0);

                          imageViewer.getStudyLoader().enqueue(queue);
                      }
                      
                      if((hp.isLoadFourthPrior() && priors.size() >= 4))
                      {
                          Study2 prior = (Study2)priors.get(3);
                          ItemQueue queue = prior.getItemQueue();
                          
                          queue.broadcastInt(4);
                          
                          queue.broadcast(options);
                          
                          if(Settings.getInstance().isSyncScroll())
                          if(ViewerSettings.getInstance().isDcmSendOrigFiles())
                            queue.refresh(0);

                          imageViewer.getStudyLoader().enqueue(queue);
                      }
                  }
              }
          };
          
          // The thread starts before the study is marked, so the mark is set at once while the
          // search may still be running.
          Thread thread = new Thread(target, "LocalQueryPriorsThread");
          thread.setPriority(Thread.NORM_PRIORITY);
          thread.start();

        // -------------------------------------
        // Do not process priors more than once.
        // -------------------------------------
        study.setFavorite(true);
    }
    
    /**
     * Verifica se lo studio di confronto corrisponde allo studio di riferimento per visualizzare le immagini di confronto.
     */
    public static boolean matchesPriorStudy(Study2 prior, HangingProtocol hp,
                                    final DicomObject dicom,
                                    Patient patient)
    {
        // A record whose study UID equals the current dataset's study UID is never taken as a
        // prior.
        if(ObjectUtil.equalsNullSafe(prior.getStudyInstanceUid(), dicom.getStudyUidCached()))
            return false;
        
        // -------------------------------------------------------
        // Check if this patient is the same and also check if it
        // is the correct modality and that images are available.
        // -------------------------------------------------------
        ItemQueue queue = prior.findFirstInstance();
        
        // A prior with no first instance, or an empty one, never matches. Otherwise the first
        // dataset is shown in the loader's queue info, opened so its frame count can be read, and
        // closed again. Its series date and time are then copied onto the prior as the secondary
        // date and time.
        if(queue != null && !queue.isEmpty())
        {
            DicomObject op = queue.getItem(0);
            
            try
            {
                ItemQueue toLoad = new ItemQueue();
                toLoad.add(op);
                
                ImageViewer.getInstance().getStudyLoader().showQueueInfo(toLoad);
                
                op.openSource();
                op.getNumberOfFramesInternal(true);
                op.closeInput();
                
                prior.setSecondaryDate(op.getSeriesDateSimple());
                prior.setSecondaryTime(op.getSeriesTimeSimple2());
                
                String after = DateValue.formatDate(dicom.getSeriesDateSimple(),
                                   0) + "-" +
                               TimeElement.formatTime(dicom.getSeriesTimeSimple2());
                
                String before = DateValue.formatDate(op.getSeriesDateSimple(),
                                0) + "-" +
                                TimeElement.formatTime(op.getSeriesTimeSimple2());
                
                // Rejects the record when its first instance's series date-time string sorts after
                // the current dataset's, using the same lexicographic comparison as
                // queryPriorStudies.
                if(before.compareTo(after) > 0)
                { 
                    return(false);
                }
            }
            catch(Exception e)
            {
                // A failure while reading the instance is printed and does not reject the record;
                // the patient and protocol test below still decides.
                e.printStackTrace();
            }
            
            // The record matches only when the patient record built from the instance equals the
            // given patient and the protocol accepts the instance.
            if((op.createPatientRecord(null).equals(patient)) && (hp.matches(op)))
                return true;
        }
        
        return false;
    }
    
    public ViewerFrame findImagePanelForStudy(Study s)
    {
        // Returns the view model of the host of the first main-screen panel that shows the study,
        // or null when none does.
        for(int i = 0; i < imageViewer.getScreens().size(); i++)
        {
            if(imageViewer.getScreenAt(i).isMainScreen()==false)
                continue;
            
            DisplayItem renderer = imageViewer.getScreenAt(i).
                    getImagePanel().findStudyPanel(s);
            
            if(renderer != null)
                return renderer.getHost().getViewModel();
        }
        
        return null;
    }
    
    /**
     * Imposta i pannelli a mostrare l'immagine specificata.
     * @param image - L'oggetto immagine da visualizzare
     * @param displayPanels - I pannelli in cui l'immagine dovrebbe essere visualizzata
     */
    private void addImageToPanels(DicomImage image,
            ArrayList<DisplayItem> displayPanels)
    {
        // Every panel in the list receives the same image object; an empty list does nothing.
        for(int i = 0; i < displayPanels.size(); i++)
        {
            DisplayItem displayItem = (DisplayItem)displayPanels.get(i);
            displayItem.addImage(image);
        }
    }
    
    /**
     * Inserisce l'immagine nei pannelli esistenti o in un nuovo pannello.
     * @param image - L'oggetto immagine da visualizzare
     */
    private void placeNewImage(DicomImage image)
    {
        // Datasets with status 3 are ignored, as in manageNewImage.
        if(image.getDataset().getStatus() == 3)
            return;
        
        DicomObject dicom = image.getDataset();
        // The load options carried as the dataset's user object are passed on to the prior-study
        // query.
        LoadOptions settings = (LoadOptions)dicom.getUserObject();
        final Study study = image.getSeries().getStudy();
        
        ArrayList<DisplayItem> imagePorts = new ArrayList<DisplayItem>();
        
        // --------------------------------------
        // Automatically query for prior studies.
        // --------------------------------------
        if(dicom.getFrameIndex() == 0)
        if(!study.isFavorite()) // perform only once per study
        {
            // A prior search is attempted only for the image at frame index 0 of a study not yet
            // marked favorite, and only when a display set exists for that study.
            // queryPriorStudies then sets the mark.
            DisplaySet state = DisplaySet.findFor(study);
            
            if(state != null)
                queryPriorStudies(image, state.getStack().getProtocol(), settings);
        }
        
        /*
         * Raccoglie i pannelli che già mostrano la serie dell'immagine.
         */
        for(int i = 0; i < imageViewer.getScreens().size(); i++)
        {
            if(imageViewer.getScreenAt(i).isMainScreen()==false)
                continue;
            
            // Each main screen contributes at most one panel: the one that already shows this
            // image's series.
            DisplayItem port = imageViewer.getScreenAt(i).
                       getImagePanel().getStudyPanelForImage(image);
            
            if (port != null)
                imagePorts.add(port);
        }
        
        if(!imagePorts.isEmpty())
        {
            /*
             * Se più pannelli sono collegati e abilitati, l'immagine viene mostrata tramite un PanelGroup.
             */
            boolean grouped = false;
            
            // Grouping needs at least two panels, and every one must have layout info in mode 1
            // with an enabled source; a single failing panel turns grouping off. Example: with two
            // panels where the second has no layout info, grouped ends false, and the image is
            // added to each panel on its own.
            if (imagePorts.size() > 1)
            {
                grouped = true;
                
                for(int i = 0; i < imagePorts.size(); i++)
                {
                    if((imagePorts.get(i)).getLayoutInfo() == null ||
                       (imagePorts.get(i)).getLayoutInfo().getMode() != 1 ||
                       (imagePorts.get(i)).getLayoutInfo().getSource() == null ||
                       (imagePorts.get(i)).getLayoutInfo().getSource().isEnabled() == false)
                    {
                        grouped = false;
                        break;
                    }
                    else
                        grouped = true;
                }
            }
            
            if(grouped)
            {
                // A new PanelGroup is built for every such image; it gathers all matching panels
                // and shows the image through them.
                PanelGroup imageGroup = new PanelGroup(ImageViewer.getInstance());
                imageGroup.setSeries(study);
                
                for(int i = 0; i < imagePorts.size(); i++)
                    imageGroup.addPanel((imagePorts.get(i)));
                
                imageGroup.showImage(image);
            }
            else
            {
                /*
                 * Aggiunge l'immagine a ogni pannello che mostra la stessa serie.
                 */
                addImageToPanels(image, imagePorts);
            }
        }
        else
        {
            /*
             * If a display set exists for the study, apply it.
             */
            DisplaySet state = DisplaySet.findFor(study);
            
            // When a display set exists, the image itself is not added here. The set is applied
            // without reset, and only when containsImage accepts the study.
            if(state != null)
            {
                boolean reset = false;
                boolean load = true;
                
                if(!state.containsImage(study))
                    load = false;
                
                if(load)
                    applyStudyRequest(state, reset);
            }
            else
            {
              /*
               * Add the image as a new study panel.
               */
              Preset key = null;
                
              // The preset key comes from the view name with 2, else from the stage name with 3;
              // with neither, it stays null.
              if(dicom.getViewNameRaw().length() > 0)
                key = new Preset(dicom.getViewNameRaw(), 2);
              else if(dicom.getStageNameRaw().length() > 0)
                key = new Preset(dicom.getStageNameRaw(), 3);

              if((dicom != null) && (dicom.getUserObject() != null) && (dicom.getUserObject() instanceof LoadOptions))
              {
                // Uses the frame named in the load options when it is a main screen, otherwise the
                // focused screen. A new DisplayItem for the study is created there, its panels are
                // built, the preset is applied, and it is added to that screen's image panel with
                // 16, 0 and true.
                ViewerFrame frame = ((LoadOptions)dicom.getUserObject()).getView();
                if(!(frame != null && frame.isMainScreen()))
                 frame = imageViewer.getFocusedScreen();
               
                DisplayItem imagePort = new DisplayItem(imageViewer, frame.getImagePanel());
                imagePort.setStudy(study);
                imagePort.createPanels();
                imagePort.setPreset(key, false);
              
                frame.getImagePanel().addStudyPanel(imagePort, 16, 0, true);
                imagePorts.add(imagePort);
              }
              
              // The DX flag is cleared before the image is added to the new panel. When the user
              // object is not load options, the branch below runs the same steps on the focused
              // screen instead.
              if(!imagePorts.isEmpty())
              {
                ViewerSettings.getInstance().setDxFlag(false);
                addImageToPanels(image, imagePorts);
              }
              else
              {
                DisplayItem imagePort = new DisplayItem(imageViewer, imageViewer.getFocusedScreen().getImagePanel());
                imagePort.setStudy(study);
                imagePort.createPanels();
                imagePort.setPreset(key, false);
              
                imageViewer.getFocusedScreen().getImagePanel().addStudyPanel(imagePort, 16, 0, true);
                imagePorts.add(imagePort);
                    
                if(!imagePorts.isEmpty())
                {
                  ViewerSettings.getInstance().setDxFlag(false);
                  addImageToPanels(image, imagePorts);
              }
            }
          }
        }
    }
    
    /**
     * Mostra l'allegato dell'immagine specificata.
     * @param image - L'oggetto immagine da visualizzare
     * @param studyPort - Il pannello da cui ricavare il frame
     */
    public void displayImageInPanel(DicomImage image, DisplayItem studyPort)
    {
        image.getDataset();
        
        /*
         * Choose the frame: the panel's, else the focused or first screen, else the focused screen.
         */
        ViewerFrame imagePanel = null;
        
        if(studyPort != null)
            imagePanel = studyPort.getHost().getViewModel();
        
        if(imagePanel == null)
            imagePanel = ImageViewer.getInstance().getFocusedOrFirstScreen();
        
        if(imagePanel == null)
            imagePanel = ImageViewer.getInstance().getFocusedScreen();
        
        // Dispatches on the image's action. File-backed fetchers and movie exporters open as
        // encapsulated images, a result holder opens a report frame with its result, and any other
        // action does nothing.
        if(image.getAction() instanceof FileBackedFetcher)
            ImageViewer.getInstance().getAnnotationManager().openEncapsulatedImage(imagePanel, image);
        else if(image.getAction() instanceof MovieExporter)
          ImageViewer.getInstance().getAnnotationManager().openEncapsulatedImage(imagePanel, image);
        else if(image.getAction() instanceof ResultHolder)
        {
          ResultHolder holder = (ResultHolder)image.getAction();
          imageViewer.getBookmarkManager().openReportFrame(imagePanel, studyPort, holder.getResult());
        }
    }
    
    public void updateStudyPanels(Study study)
    {
        ScreenDisplayPanel imagePanel = null;
        
        // Asks each main screen's image panel to create a study panel for the study, so one is
        // created per main screen.
        for(int i = 0; i < imageViewer.getScreenCount(); i++)
        {
            if(imageViewer.getScreenAt(i).isMainScreen()==false)
                continue;
            
            imagePanel = imageViewer.getScreenAt(i).getImagePanel();
            imagePanel.createStudyPanel(study);
        }
    }
    
    /**
     * Lascia la selezione e il pannello sotto il mouse che non stanno piu' in nessuno schermo,
     * poi seleziona il pannello predefinito.
     */
    public void refresh()
    {
        // A selected or hovered panel that is no longer contained in any screen's image panel is
        // dropped, which fires the matching change event. Afterwards the first series panel is
        // selected if the selection is empty.
        if(selectedPanel != null && !isDisplayed(selectedPanel))
            setSelectedPanel((ImageDisplayPanel)null);
        if(hoverPanel != null && !isDisplayed(hoverPanel))
            setHoverPanel(null);
        selectDefaultPanel();
    }
    
    private boolean isDisplayed(ImageDisplayPanel p)
    {
        // Checks containsComponent on the image panel of every screen, main or not.
        for(ViewerFrame frame : imageViewer.getScreens())
            if(frame.getImagePanel() != null && frame.getImagePanel().containsComponent(p))
                return(true);
        return(false);
    }
    
    public void refreshAllPanels()
    {
        // Each main screen closes at most its first flagged study panel per call.
        for(int i = 0; i < imageViewer.getScreenCount(); i++)
        {
            if(imageViewer.getScreenAt(i).isMainScreen()==false)
                continue;
            
            ScreenDisplayPanel panel = imageViewer.getScreenAt(i).getImagePanel();
            panel.closeFirstFlaggedStudyPanel();
        }
    }
    
    /**
     * Process a newly loaded image.
     * @param image - The image to process
     */
    protected void manageNewImage(final DicomImage image)
    {
        // Runs on the processing thread for each queued image. It prepares the image now or once
        // it opens, decides how a new load request combines with studies already loaded, locks the
        // study and marks it as read when configured, and finally places the image in panels.
        AppLogger.getInstance().getLogConfig().log("ImagingGUIManager.manageNewDICOMImage() - START");
        
        DicomObject dicom = image.getDataset();
        final Study study = image.getSeries().getStudy();

        if(dicom != null && dicom.getStatus() == 3)
        {
        	AppLogger.getInstance().getLogConfig().log("ImagingGUIManager.manageNewDICOMImage() - END");
            return;
        }
        
        synchronized(lock)
        {
          // The state test and the choice between preparing and deferring happen under the lock
          // that DeferredImageListener.onOpen also takes. onOpen therefore cannot run between the
          // test and the listener registration.
          if(image.getState() >= 1)
            prepareDicomImage(image);
          else
            image.addListener(deferredListener);
        }
        
        final LoadOptions request = (LoadOptions)dicom.getUserObject();
        
        // Frame used for dialogs and study actions: the view from the load options when there is
        // one, else the focused screen.
        final ViewerFrame frame = (request != null && request.getView() != null)?
                            request.getView():imageViewer.getFocusedScreen();
        
        // Only the first image of a request performs this setup, because keepCurrent is set to
        // true at once; later images of the same request go straight to locking and placement.
        // Clearing the favorite flag on every loaded study lets placeNewImage search for their
        // priors again.
        if(request != null && !request.getKeepCurrent())
        {
            /*
             * Remember that we have processed this request, do not process it again.
             */
            request.setKeepCurrent(true);
                    
            /*
             * Azzera il flag "preferito" di tutti gli studi.
             */
            for(int i = 0; i < AppState.getInstance().getStore().getPrimaryQueue().size(); i++)
                (AppState.getInstance().getStore().getPrimaryQueue().getItem(i)).setFavorite(false);

            ViewerSettings.getInstance().setDxFlag(false);
            
            /*
             * Se ci sono studi non compatibili con la richiesta, decide se mantenerli o rimuoverli.
             */
            if(AppState.getInstance().getStore().getPrimaryQueue().countMismatches(request) >= 1)
            {
              AppLogger.getInstance().getLogConfig().log("ImagingGUIManager.manageNewDICOMImage().COMBINE - START");
                
                // Decision rules: position 3, or position -1 with combine policy 3, asks the user.
                // Position 2, or position -1 with policy 2, deletes without asking. Any other
                // combination keeps the existing studies.
                boolean deleteExisting = false;
                
                if(((request.getPosition() == -1 &&
                     ViewerSettings.getInstance().getCombineNewStudyPolicy() == 3) ||
                    request.getPosition() == 3))
                {
                    final String INSERT = Messages.getPrimaryLogger().getString("loading.addToExisting");
                    final String RESET = Messages.getPrimaryLogger().getString("loading.delExisting");
                    final JCheckBox NEVER = new JCheckBox(Messages.getPrimaryLogger().getString("msg.dontAskAgain"));
                    final Object[] options = { INSERT, RESET, NEVER };
                    final Object[] answer = new Object[1];
                    
                    // The one-element array carries the dialog's choice out of the anonymous
                    // Runnable to this thread, which reads it right after the call made with true.
                    SwingUtils.runOnEventThread(new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        answer[0] = SwingUtils.showOptionsDialog(frame,
                          Messages.getPrimaryLogger().getString("loading.newStudyCombineMode"), 
                          Messages.getPrimaryLogger().getString("msg.dlg.generic.title"), options);
                      }
                    }, true);
                    
                    // A reset answer deletes and, when the checkbox is ticked, stores policy 2 so
                    // later requests delete without asking. An insert answer keeps the studies and
                    // stores policy 1. Any other answer leaves deleteExisting false and the policy
                    // unchanged.
                    if(answer[0].equals(RESET))
                    {
                        deleteExisting = true;
                        if(NEVER.isSelected())
                            ViewerSettings.getInstance().setCombineNewStudyPolicy(2);
                    }
                    else if(answer[0].equals(INSERT))
                    {
                        deleteExisting = false;
                        if(NEVER.isSelected())
                            ViewerSettings.getInstance().setCombineNewStudyPolicy(1);
                    }
                }
                else if((request.getPosition() == -1 &&
                         ViewerSettings.getInstance().getCombineNewStudyPolicy() == 2) ||
                         request.getPosition() == 2)
                    deleteExisting = true;
                
                if(deleteExisting)
                {
                    // The options are read again from the dataset. Each study is kept if it
                    // contains them, so the studies belonging to the current request survive the
                    // removal.
                    final LoadOptions localSettings = (LoadOptions)dicom.getUserObject();
                    
                    // Studies that do not contain this request's options have their loads
                    // cancelled and are removed while the queue is locked. The index steps back
                    // after each removal because the next study shifts into slot i. With [A, B, C]
                    // where A is removed at 0, i returns to 0 and B is checked next.
                    synchronized(AppState.getInstance().getStore().getPrimaryQueue())
                    {
                      for(int i = 0; i < AppState.getInstance().getStore().getPrimaryQueue().size(); i++)
                      {
                          Study otherStudy = AppState.getInstance().getStore().getPrimaryQueue().getItem(i);
                          
                          if(!otherStudy.containsItem(localSettings))
                          {
                              DicomLoader.getInstance().cancelMatching(otherStudy.getStudyUid());
                              
                              AppState.getInstance().getStore().getPrimaryQueue().removeItem(otherStudy.getStudyUid());
                              i--;
                          }
                      }
                    }
                    
                    AppLogger.getInstance().getLogConfig().log("ImagingGUIManager.manageNewDICOMImage().GC() - START");
                    // An explicit garbage collection follows the removals, bracketed by log
                    // entries.
                    System.gc();
                    AppLogger.getInstance().getLogConfig().log("ImagingGUIManager.manageNewDICOMImage().GC() - END");
                }
              AppLogger.getInstance().getLogConfig().log("ImagingGUIManager.manageNewDICOMImage().COMBINE - END");
            }
        }
        
        // With a proxy user and thumbnails enabled, a study not yet expanded is locked in the
        // chosen frame. Separately, with a proxy user, a study that is neither highlighted nor
        // selected is marked as read. Both steps happen before placement.
        if(Settings.getInstance().proxyUser.length() > 0 && Settings.getInstance().showThumbnails &&
           !study.isExpanded())
        {
          AppLogger.getInstance().getLogConfig().log("ImagingGUIManager.manageNewDICOMImage().LOCK - START");
          imageViewer.getStudyManager().lockStudy(frame, study, true, true);
          AppLogger.getInstance().getLogConfig().log("ImagingGUIManager.manageNewDICOMImage().LOCK - END");
        }
        
        if(Settings.getInstance().proxyUser.length() > 0 && !study.isHighlighted() &&
           !study.isSelected())
        {
          AppLogger.getInstance().getLogConfig().log("ImagingGUIManager.manageNewDICOMImage().MARKASREAD - START");
          imageViewer.getStudyManager().markAsRead(frame, study, true, true);
          AppLogger.getInstance().getLogConfig().log("ImagingGUIManager.manageNewDICOMImage().MARKASREAD - END");
        }
        
        /*
         * Place the image in the display panels.
         */
        AppLogger.getInstance().getLogConfig().log("ImagingGUIManager.manageNewDICOMImage().HANG - START");
        placeNewImage(image);
        AppLogger.getInstance().getLogConfig().log("ImagingGUIManager.manageNewDICOMImage().HANG - END");
        
        AppLogger.getInstance().getLogConfig().log("ImagingGUIManager.manageNewDICOMImage() - END");
    }
    
    public void enqueueStudy(Study study)
    {
        // Null studies and studies without a display set are ignored; a found set goes to the head
        // of the queue, as in queueStudyLoad.
        if(study == null)
            return;
        
        DisplaySet state = DisplaySet.findFor(study);
        
        if(state != null)
            pendingQueue.addFirst(state);
    }
    
    
    /**
     * Applica uno stato di presentazione alle immagini corrispondenti.
     * @param res - Lo stato di presentazione aggiunto
     */
    private void processSeriesEvent(DicomPresentationState res)
    {
        DicomObject op = res.getDataset();

        // Datasets with status 3 are skipped. Every image the primary queue matches to the state
        // receives it under the shared lock. An opened image refreshes its overlays at once, while
        // an unopened one registers the state itself as its listener.
        if(op != null && op.getStatus() == 3)
            return;
        
        List<DicomImage> images = AppState.getInstance().getStore().getPrimaryQueue().collectMatching(res);
        DicomImage image = null;
        
        for(int j = 0; j < images.size(); j++)
        {
            image = (DicomImage)images.get(j);
            
            synchronized(lock)
            {
              if(image.getState() >= 1)
              {
                image.setPresentation(res);
                image.refreshOverlays();
              }
              else
              {
                image.setPresentation(res);
                image.addListener(res);
              }
            }
        }
    }
    
    /**
     * Applica un'osservazione alle immagini dello studio corrispondente.
     * @param res - L'osservazione aggiunta
     */
    private void processStudyEvent(ObservationGroup res)
    {
        // Looks up the study by the observation's instance UID and does nothing when none is
        // loaded. Each matching image of that study is flagged as having observations and takes
        // the concept meaning as its description and the concept code value as its study name. It
        // then gets one CAD marker, built with 0, per finding and one, built with 1, per
        // measurement group.
        DicomObject op = res.getDataset();

        if(op != null && op.getStatus() == 3)
            return;

        ImageTreeModel patient = AppState.getInstance().getStore().getPrimaryQueue();
        
        ArrayList<DicomImage> images = new ArrayList<DicomImage>();
        
        Study study = patient.findItem(res.getInstanceUid());
        
        if(study != null)
        {
            study.fillImages(images);
            
            ArrayList<FindingNode> finds = new ArrayList<FindingNode>();
            ArrayList<MeasurementGroup> measures = new ArrayList<MeasurementGroup>();
            
            for(int i = 0; i < images.size(); i++)
            {
              if(res.hasMatchingImage((DicomImage)images.get(i)))
              {
                (images.get(i)).setHasObservations(true);
                (images.get(i)).setDescription(res.getConceptMeaning());
                (images.get(i)).setStudyName(res.getConceptCodeValue());
                
                // The two lists are reused across images and cleared for each one, so an image's
                // markers never carry another image's findings.
                finds.clear();
                measures.clear();
                
                res.collectObservations(finds, (DicomImage)images.get(i));
                res.collectImages(measures, (DicomImage)images.get(i));
                
                for(int j = 0; j < finds.size(); j++)
                {
                    CadMarker rm = new CadMarker((DicomImage)images.get(i),
                                                 0);
                    rm.setFinding((FindingNode)finds.get(j));
                    (images.get(i)).addRoi(rm);
                }
                
                for(int j = 0; j < measures.size(); j++)
                {
                    CadMarker rm = new CadMarker((DicomImage)images.get(i),
                                                 1);
                    rm.setFeature(measures.get(j));
                    (images.get(i)).addRoi(rm);
                }
              }
            }
        }
    }
    
    /**
     * Applica un report alle immagini dello studio corrispondente.
     * @param res - Il report aggiunto
     */
    private void processPatientEvent(RtStructureReport res)
    {
        // Finds the study through findItem using the report's accession number; with no study, the
        // report is ignored. Under the shared lock, opened images receive the report now and
        // unopened ones register it as a listener.
        Study study = AppState.getInstance().getStore().getPrimaryQueue()
                    .findItem(res.getAccessionNumber());
        
        if(study != null)
        {
            ArrayList<DicomImage> images = new ArrayList<DicomImage>();
            study.fillImages(images);
            
            int i = 0;
            
            while(i < images.size())
            {
                DicomImage image = (DicomImage)images.get(i);

                synchronized(lock)
                {
                  if(image.getState() >= 1)
                    image.addStructureReport(res);
                  else
                    image.addListener(res);
                }
                
                i++;
            }
        }
    }
    
    /**
     * Applica una selezione alle immagini dello studio corrispondente.
     * @param res - La selezione aggiunta
     */
    private void processFileEvent(KeyObjectSelection res)
    {
        // Every image of the study found by the selection's study instance UID receives the
        // selection directly, with no open-state check and no lock.
        Study study = AppState.getInstance().getStore().getPrimaryQueue()
                    .findItem(res.getStudyInstanceUid());
        
        if(study != null)
        {
            ArrayList<DicomImage> images = new ArrayList<DicomImage>();
            study.fillImages(images);
            
            for(int i = 0; i < images.size(); i++)
                (images.get(i)).addKeyObjectSelection(res);
        }
    }
    
    /**
     * Apply a display set.
     * @param state - The display state to apply
     */
    private void applyStudyRequest(DisplaySet state, boolean reset)
    {
          // Refreshes the set with the given reset flag, then refreshes the associated actions of
          // its stack; run passes true and placeNewImage passes false.
          state.refresh(reset);
          state.getStack().refreshAssociatedActions();
    }
    
    /**
     * Elabora gli elementi accodati finché il thread è attivo.
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        // Records the thread actually executing the loop, so getProcessingThread reports it.
        processingThread = Thread.currentThread();
        
        running = true;
        
        while(running &&
              Thread.currentThread().isInterrupted() == false)
        {
            try
            {
              // Blocks until an item is available, then dispatches on its runtime type; an object
              // of any other type is taken and discarded.
              Object item = pendingQueue.takeFirst();
              
              if(item instanceof DicomImage)
                manageNewImage((DicomImage)item);
              else if(item instanceof DicomPresentationState)
                processSeriesEvent((DicomPresentationState)item);
              else if(item instanceof ObservationGroup)
                processStudyEvent((ObservationGroup)item);
              else if(item instanceof RtStructureReport)
                processPatientEvent((RtStructureReport)item);
              else if(item instanceof KeyObjectSelection)
                processFileEvent((KeyObjectSelection)item);
              else if(item instanceof DisplaySet)
                applyStudyRequest((DisplaySet)item, true);
            }
            catch(Throwable t)
            {
              // Any Throwable from one item is printed and the loop moves on to the next item, so
              // a failing item does not end the thread.
              t.printStackTrace();
            }
        }
    }
    
    public Thread getProcessingThread()
    {
      return(processingThread);
    }
    
    /*
     * Start a thread to process the pending queue.
     */
    private Thread startProcessingThread()
    {
        // A named, normal-priority thread running this object's run loop, started from the
        // constructor.
        processingThread = new Thread(this);
        processingThread.setName("ImagingGUIManagerProcessingThread");
        processingThread.setPriority(Thread.NORM_PRIORITY);
        
        processingThread.start();
        
        return(processingThread);
    }
    
    public void stopProcessing()
    {
      // Only clears the flag. A thread waiting in takeFirst keeps waiting until another item
      // arrives, processes that item, and then leaves the loop.
      running = false;
    }
    
    /**
     * Gets notified when an image has been opened
     * so that it can be prepared.
     */
    public class DeferredImageListener implements ImageListener
    {
        /*
         * Prepare the image once it has been opened.
         */
        @Override
        public void onOpen(DicomImage input)
        {
            // Acts only once the image state is at least 1. Under the shared lock it first
            // unregisters itself and then prepares the image, so this listener prepares each
            // deferred image once.
            synchronized(lock)
            {
              if(input.getState() >= 1)
              {
                input.removeListener(this);
                prepareDicomImage(input);
              }
            }
        }
        
        @Override
        public void onClose(DicomImage input) {}
        
        @Override
        public void onSave(DicomImage dataset) {}
        
        @Override
        public void onDelete(DicomImage dataset) {}
        
        @Override
        public void onExport(DicomImage image) {}
            
        @Override
        public void onPrint(DicomImage image) {}
            
        @Override
        public void onSelect(DicomImage image) {}
            
        @Override
        public void onRefresh(DicomImage image) {}
            
        @Override
        public void onZoom(DicomImage image) {}
            
        @Override
        public void onRotate(DicomImage image) {}
            
        @Override
        public void onFlip(DicomImage image) {}
            
        @Override
        public void onReset(DicomImage image) {}
            
        @Override
        public void onClear(DicomImage image) {}
        
        @Override
        public void onImagesCompared(RenderedImage image0, RenderedImage image1) {}
    }
}
