package it.drarivo.imageviewer.display;

import app.viewer.AppLogger;
import app.viewer.AppState;
import app.viewer.DicomImage;
import app.viewer.DicomLoader;
import app.viewer.Messages;
import app.viewer.LoaderListener;
import app.viewer.ObjectUtil;
import app.viewer.PrintComposerPanel;
import app.viewer.Series;
import app.viewer.Study;
import app.viewer.SwingUtils;
import app.viewer.ViewerFrame;
import app.viewer.ViewerSettings;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockableHolderPanel;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.docking.PopupMenuCustomizer;
import com.jidesoft.swing.JideTabbedPane;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.widgets.ImageTabColorProvider;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import vtk.vtkObject;
import vtk.vtkReferenceInformation;

/**
 * Pannello di visualizzazione immagini.
 */
public class ScreenDisplayPanel extends DockableHolderPanel implements LoaderListener, DropTargetListener {
	private static final  Object INSTANCE_LOCK = new Object();
	
	private static  int instanceCount = 0;

	/** riferimento all'applicazione principale */
	private ImageViewer imageViewer = null;
	private ViewerFrame viewModel = null;
	private int panelId = 0;

	/** elenco dei pannelli visualizzati */
	private final ArrayList<ViewerPanel> panels = new ArrayList<ViewerPanel>();
	
	private Series selection = null;
	private ImagePopupMenu toolbar = null;
	
	/** listener */
	private final ArrayList<WeakReference<ItemListener2>> listeners = new ArrayList<WeakReference<ItemListener2>>();
	
	/**
	 * Costruttore.
	 */
	public ScreenDisplayPanel(ImageViewer imageViewer, ViewerFrame viewModel) {
		// panelId is taken from a shared counter under INSTANCE_LOCK, so panels built on different
		// threads never get the same id; the id becomes part of the docking profile key.
		synchronized (INSTANCE_LOCK) {
			panelId = instanceCount;
			instanceCount++;
		}
		
		this.imageViewer = imageViewer;
		this.viewModel = viewModel;
		
		initializeLayout();
	}

	/**
	 * Resetta il conteggio delle istanze
	 */
	public static void resetInstanceCount(){
		// This write does not take INSTANCE_LOCK. After a reset, the next panel gets id 0 again
		// and shares its docking profile key with any earlier panel 0 that still exists.
		instanceCount = 0;
	}
	
	/**
	 * Rimuove il pannello dalla lista di oggetti che vengono notificati degli eventi di caricamento degli elementi dal repository alla memoria.
	 */
	public void unregisterListener(){
		imageViewer.getStudyLoader().removeListener(this);
	}
	
	/**
	 * Registra il pannello nella lista di oggetti che vengono notificati degli eventi di caricamento degli elementi dal repository alla memoria.
	 */
	public void registerListener(){
		imageViewer.getStudyLoader().addListener(this);
		/* abilita il drop degli elementi sul pannello */
		new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}
	
	@Override
	public void onSeriesAdded(Study study){
	}
	
	@Override
	public void onSeriesRemoved(Study study){
	}
	
	@Override
	public void onLoadStart(){
	}
	
	@Override
	public void onLoadPause(){
	}
	
	@Override
	public void onLoaderMessage(String message){
	}
	
	/**
	 * Configura il gestore delle finestre
	 */
	private void configureDockingManager() {
		getDockingManager().setXmlFormat(true);
		// The profile key embeds panelId, so each screen panel keeps its own docking layout. Two
		// panels with equal ids, for example after resetInstanceCount, share one key.
		getDockingManager().setProfileKey("ScreenDisplayPanel." + panelId + ".DockingManager");
		getDockingManager().setShowGripper(true);
		getDockingManager().setShowWorkspace(true);
		getDockingManager().setOutlineMode(3);
		getDockingManager().setEasyTabDock(true);
		getDockingManager().setAllowedDockSides(31);
		getDockingManager().setCrossDraggingAllowed(true);
		getDockingManager().setCrossDroppingAllowed(true);
		getDockingManager().setInitCenterSplit(0);
		getDockingManager().setInitWestSplit(0);
		getDockingManager().setInitEastSplit(0);
		getDockingManager().setInitNorthSplit(1);
		getDockingManager().setInitSouthSplit(1);
		getDockingManager().setTabbedPaneCustomizer(new DockingManager.TabbedPaneCustomizer(){
			
			@Override
			public void customize(final JideTabbedPane pane) {
				ImageTabColorProvider colorProvider = new ImageTabColorProvider(pane);
				colorProvider.registerWithViewer();
				pane.setTabColorProvider(colorProvider);
				pane.setHideOneTab(false);				
				pane.setShowCloseButton(true);
				pane.setShowCloseButtonOnTab(true);
				pane.setTabPlacement(ViewerSettings.getInstance().getStudyPanelsTabPlac());				
				
				Font font = pane.getFont();
				pane.setSelectedTabFont(font.deriveFont(font.getStyle() | Font.BOLD));
				
				// forza ad invocare la funzione refresh del DisplayItem quando
				// si seleziona una tab dall'elenco
				pane.addMouseListener(new MouseListener() {
					
					@Override
					public void mouseReleased(MouseEvent evt) { }
					@Override
					public void mousePressed(MouseEvent evt) { }
					@Override
					public void mouseExited(MouseEvent evt) { }
					
					@Override
					public void mouseEntered(MouseEvent evt) { }
					
					@Override
					public void mouseClicked(MouseEvent evt) {
						// The selected component is re-read on click. Only a DockableFrame whose
						// first content component is a DisplayItem gets refreshed; empty frames
						// and other panel types are left alone.
						Component c = pane.getSelectedComponent();
						if (c instanceof DockableFrame){
							DockableFrame frame = (DockableFrame)c;
							Component[] comps = frame.getContentPane().getComponents();
							if (comps != null && comps.length > 0){
								Component comp = comps[0];
								if (comp instanceof DisplayItem){
									DisplayItem panel = (DisplayItem)comp;
									panel.refresh();
								}
							}
						}
					}
				});
			}
		});
		
		getDockingManager().setPopupMenuCustomizer(new PopupMenuCustomizer() {
			
			@Override
			public void customizePopupMenu(final JPopupMenu menu, DockingManager manager, DockableFrame frame, boolean isForTabbedPane) {
				if (isForTabbedPane){
					// This replaces the docking manager's default tab menu. The close entries
					// depend on the panel type found by frame key; the three layout entries are
					// always appended.
					menu.removeAll();
					
					// getPanelByKey reads getDockableFrame().getKey() on every listed panel, so a
					// listed panel whose frame is still null will fail this lookup.
					ViewerPanel panel = getPanelByKey(frame.getKey());
					if (panel instanceof DisplayItem){
						menu.add(ImageViewer.getInstance().getActionManager().getAction("closeStudyPanel"));
						menu.add(ImageViewer.getInstance().getActionManager().getAction("closeAllContainerPanels"));
						menu.addSeparator();
					}else if (panel instanceof MprPanel){
						menu.add(((MprPanel)panel).getActions().getAction("closeMPRMainPanel"));
						menu.add(imageViewer.getActionManager().getAction("closeAllContainerPanels"));
						menu.addSeparator();
					}else if (panel instanceof VolumeRenderingPanel){
						menu.add(((VolumeRenderingPanel)panel).getActions().getAction("closeVolumeRenderingPanel"));
						menu.add(imageViewer.getActionManager().getAction("closeAllContainerPanels"));
						menu.addSeparator();
					}
					
					menu.add(ImageViewer.getInstance().getActionManager().getAction("displayTabAllStudyPanels"));
					menu.add(ImageViewer.getInstance().getActionManager().getAction("displayTileStudyPanelsHorizontally"));
					menu.add(ImageViewer.getInstance().getActionManager().getAction("displayTileStudyPanelsVertically"));
				}
			}
		});
		
		getDockingManager().getWorkspace().setLayoutConstraint("flexible");
		getDockingManager().getWorkspace().setAcceptDockableFrame(true);
		getDockingManager().getWorkspace().setOpaque(true);
		getDockingManager().getWorkspace().setBackground(Color.DARK_GRAY);
	}
	
	/**
	 * Inizializza la vista
	 */
	private void initializeLayout(){
		setOpaque(true);
		setBackground(Color.GREEN);
		setFocusable(true);
		
		configureDockingManager();
		// beginLoadLayoutData is followed by resetToDefault, so the docking layout starts from the
		// defaults set above rather than from a stored profile.
		getDockingManager().beginLoadLayoutData();
		getDockingManager().resetToDefault();
	}
	
	/**
	 * Restituisce il pannello dello studio specificato, attivandone il frame.
	 */
	public DisplayItem getStudyPanel(Study study) {
		ArrayList<ViewerPanel> panels;
		
		// The list is copied under the lock, and the search runs on the copy. That way
		// activateFrame is never called while the lock is held, and concurrent adds or removes
		// cannot break the loop.
		synchronized (this.panels) {
			//creo una copia dell'elenco dei pannelli visualizzati dalla finestra
			panels = (ArrayList<ViewerPanel>)this.panels.clone();
		}
		
		//ciclo nell'elenco dei pannelli cercando quello corrispondente allo studio
		for (int i = 0; i < panels.size(); i++){
			if (panels.get(i) instanceof DisplayItem){
				DisplayItem panel = (DisplayItem)panels.get(i);
				// A null study matches a panel whose study is also null, because equalsNullSafe is
				// used here. findStudyPanel behaves differently and never matches a null study.
				if (panel != null && ObjectUtil.equalsNullSafe(panel.getStudy(), study)) {
					getDockingManager().activateFrame(panel.getDockableFrame().getKey());
					return panel;
				}
			}
		}
		
		return null;
	}
	
	public ViewerPanel activatePanel(ViewerPanel panel){
		ViewerPanel p = null;
		synchronized (this.panels) {
			//cerco il pannello indicato nell'elenco
			for (int i = 0; i < panels.size(); i++){
				// This matches by identity (==), not equals. The method returns null even when the
				// panel is found and activated.
				if (panels.get(i) == panel){
					p = panels.get(i);
					break;
				}
			}			
		}
		
		if (p != null && p.getDockableFrame() != null){
			try{
				// Any failure from the docking manager is printed and swallowed, so callers cannot
				// tell whether activation succeeded.
				getDockingManager().activateFrame(p.getDockableFrame().getKey());
			}catch(Throwable t){
				t.printStackTrace();
			}			
		}
		
		return null;
	}
	
	public void addPanel(ViewerPanel panel){
		synchronized (this.panels) {
			panels.add(panel);			
		}
	}
	
	public void removePanelFromList(ViewerPanel panel){
		synchronized (this.panels) {
			panels.remove(panel);			
		}
	}
	
	/**
	 * Aggiunge il pannello di uno studio.
	 * 
	 * @param studyPanel - il pannello da aggiungere.
	 * @param dockRow - la riga di aggancio del pannello.
	 * @param dockColumn - la colonna di aggancio del pannello.
	 * @param activate - indica se il pannello va attivato.
	 * @return - il pannello aggiunto.
	 */
	public DisplayItem addStudyPanel(final DisplayItem studyPanel, final int dockRow, final int dockColumn, final boolean activate) {
		// The panel is listed before its frame exists. Lookups made in between see it in the list
		// while getDockableFrame may still be null.
		synchronized (this.panels) {
			//aggiungo il nuovo pannello
			studyPanel.setDockRow(dockRow);
			panels.add(studyPanel);
		}
		
		//aggiungo i frame dentro il thread di AWT
		SwingUtils.runOnEventThread(new Runnable() {
			
			@Override
			public void run() {
				//ricavo il frame del pannello
				
				DockableFrame frame = studyPanel.getDockableFrame();
				if (frame == null){
					// A frame is created only if the panel has none yet, so an existing frame is
					// reused.
					frame = studyPanel.createFrame(dockRow, dockColumn);
				}
				
				// A detached panel keeps its frame outside this docking manager but stays in the
				// panels list.
				if (studyPanel.isDetached()){
					return;
				}
				
				//::verifico se lo studio e' ancora presente in memoria
				Study study = studyPanel.getStudy();
				// The study may have been removed from the store between queueing and running. In
				// that case the frame is not docked, but the panel stays listed.
				if (study != null && AppState.getInstance().getStore().getPrimaryQueue().findItem(study.getStudyUid()) == null){
					return;
				}
				
				//aggiungo il frame
				getDockingManager().addFrame(frame);
				Collection<String> keys = getDockingManager().getAllFrames();
				for (String key : keys){
					DockableFrame f = getDockingManager().getFrame(key);
					if (f == frame){
						continue;
					}
					
					// The new frame is stacked onto the first other frame with the same dock side
					// and initial index, so they share a tab group. If none matches, it stays
					// where addFrame put it.
					if (f.getContext().getCurrentDockSide() == frame.getContext().getCurrentDockSide() &&
							f.getContext().getInitIndex() == frame.getContext().getInitIndex()){
						//aggiungo il frame alla pila
						getDockingManager().moveFrame(frame.getKey(), f.getKey());
						break;
					}
				}
				frame.setShowTitleBar(false);
				
				if (activate){
					getDockingManager().activateFrame(frame.getKey());					
				}				
			}
			
		}, false);		
		
		// Listeners are notified right away for DisplayItem panels only. The other add methods
		// below do not fire anything.
		fireStudyPanelAdded(studyPanel);
		
		return studyPanel;
	}
	
	/**
	 * Aggiunge il pannello alla lista dei visualizzatori di ricostruzione multiplanare.
	 * 
	 * @param mprPanel - il pannello da aggiungere.
	 * @param activate - indica se il pannello va attivato.
	 * @return - il pannello aggiunto.
	 */
	public MprPanel addMprPanel(final MprPanel mprPanel, final boolean activate) {
		synchronized (this.panels) {
			//aggiungo il nuovo pannello
			panels.add(mprPanel);
		}
		
		//aggiungo i frame dentro il thread di AWT
		SwingUtils.runOnEventThread(new Runnable() {
			
			@Override
			public void run() {
				//ricavo il frame del pannello
				
				DockableFrame frame = mprPanel.createFrame();
				
				//aggiungo il frame
				getDockingManager().addFrame(frame);
				Collection<String> keys = getDockingManager().getAllFrames();
				for (String key : keys){
					DockableFrame f = getDockingManager().getFrame(key);
					if (f == frame){
						continue;
					}
					
					// Dock side 16 is the same value createStudyPanel passes as dockRow. The MPR
					// frame joins the first frame found on that side; if none exists, it stays
					// where addFrame put it.
					if (f.getContext().getCurrentDockSide() == 16){
						//aggiungo il frame alla pila
						getDockingManager().moveFrame(frame.getKey(), f.getKey());
						break;
					}
				}
				frame.setShowTitleBar(false);
				
				if (activate){
					getDockingManager().activateFrame(frame.getKey());					
				}				
			}
			
		}, false);
		
		return mprPanel;
	}

	/**
	 * Aggiunge il pannello alla lista dei visualizzatori di ricostruzione multiplanari (provenienti da ACESO)
	 * 
	 * @param acesoPanel - il pannello da aggiungere.
	 * @param activate - indica se il pannello va attivato.
	 * @return - il pannello aggiunto.
	 */
	public AcesoMprPanel addAcesoMprPanel(final AcesoMprPanel acesoPanel, final boolean activate) {
		synchronized (this.panels) {
			//aggiungo il nuovo pannello
			panels.add(acesoPanel);
		}
		
		//aggiungo i frame dentro il thread di AWT
		SwingUtils.runOnEventThread(new Runnable() {
			
			@Override
			public void run() {
				//ricavo il frame del pannello
				
				DockableFrame frame = acesoPanel.createDockableFrame();
				
				//aggiungo il frame
				getDockingManager().addFrame(frame);
				Collection<String> keys = getDockingManager().getAllFrames();
				for (String key : keys){
					DockableFrame f = getDockingManager().getFrame(key);
					if (f == frame){
						continue;
					}
					
					// This uses the same stacking rule as addMprPanel: the frame joins the first
					// other frame on dock side 16.
					if (f.getContext().getCurrentDockSide() == 16){
						//aggiungo il frame alla pila
						getDockingManager().moveFrame(frame.getKey(), f.getKey());
						break;
					}
				}
				frame.setShowTitleBar(false);
				
				if (activate){
					getDockingManager().activateFrame(frame.getKey());					
				}				
			}
			
		}, false);
		
		return acesoPanel;
	}	

	/**
	 * Aggiunge il pannello alla lista dei visualizzatori volume rendering.
	 * 
	 * @param volumePanel - il pannello da aggiungere.
	 * @param activate - indica se il pannello va attivato.
	 * @return - il pannello aggiunto.
	 */
	public VolumeRenderingPanel addVolumeRenderingPanel(final VolumeRenderingPanel volumePanel, final boolean activate) {
		synchronized (this.panels) {
			//aggiungo il nuovo pannello
			panels.add(volumePanel);
		}
		
		//aggiungo i frame dentro il thread di AWT
		SwingUtils.runOnEventThread(new Runnable() {
			
			@Override
			public void run() {
				//ricavo il frame del pannello
				
				DockableFrame frame = volumePanel.createFrame();
				
				//aggiungo il frame
				getDockingManager().addFrame(frame);
				Collection<String> keys = getDockingManager().getAllFrames();
				for (String key : keys){
					DockableFrame f = getDockingManager().getFrame(key);
					if (f == frame){
						continue;
					}
					
					// This uses the same stacking rule as addMprPanel: the frame joins the first
					// other frame on dock side 16.
					if (f.getContext().getCurrentDockSide() == 16){
						//aggiungo il frame alla pila
						getDockingManager().moveFrame(frame.getKey(), f.getKey());
						break;
					}
				}
				frame.setShowTitleBar(false);
				
				if (activate){
					getDockingManager().activateFrame(frame.getKey());					
				}				
			}
			
		}, false);
		
		return volumePanel;		
	}
	
	/**
	 * Aggiunge il pannello alla lista dei composer di stampa di esportazione.
	 * 
	 * @param composerPanel - il pannello da aggiungere.
	 * @param activate - indica se il pannello va attivato.
	 * @return - il pannello aggiunto.
	 */
	public PrintComposerPanel addPrintComposerPanel(final PrintComposerPanel composerPanel, final boolean activate) {
		synchronized (this.panels) {
			//aggiungo il nuovo pannello
			panels.add(composerPanel);
		}
		
		//aggiungo i frame dentro il thread di AWT
		SwingUtils.runOnEventThread(new Runnable() {
			
			@Override
			public void run() {
				//ricavo il frame del pannello
				
				DockableFrame frame = composerPanel.createDockableFrame();
				
				//aggiungo il frame
				getDockingManager().addFrame(frame);
				// The composer frame is never stacked onto an existing group, unlike the other
				// panel types.
				frame.setShowTitleBar(false);
				
				if (activate){
					getDockingManager().activateFrame(frame.getKey());					
				}				
			}
			
		}, false);
		
		return composerPanel;		
	}
	
	/**
	 * Aggiunge il pannello alla lista dei report.
	 * 
	 * @param reportPanel - il pannello da aggiungere.
	 * @param activate - indica se il pannello va attivato.
	 * @return - il pannello aggiunto.
	 */
	public WebBrowserPanel addReportPanel(final WebBrowserPanel reportPanel, final boolean activate) {
		synchronized (this.panels) {
			//aggiungo il nuovo pannello
			panels.add(reportPanel);
		}
		
		//aggiungo i frame dentro il thread di AWT
		SwingUtils.runOnEventThread(new Runnable() {
			
			@Override
			public void run() {
				//ricavo il frame del pannello
				
				DockableFrame frame = reportPanel.createFrame();
				
				// The report is opened with this panel's view model before its frame is docked.
				reportPanel.open(null, viewModel);
				
				//aggiungo il frame
				getDockingManager().addFrame(frame);
				Collection<String> keys = getDockingManager().getAllFrames();
				for (String key : keys){
					DockableFrame f = getDockingManager().getFrame(key);
					if (f == frame){
						continue;
					}
					
					if (f.getContext().getCurrentDockSide() == 16){
						//aggiungo il frame alla pila
						getDockingManager().moveFrame(frame.getKey(), f.getKey());
						break;
					}
				}
				frame.setShowTitleBar(false);
				
				if (activate){
					getDockingManager().activateFrame(frame.getKey());					
				}				
			}
			
		}, false);
		
		return reportPanel;		
	}
	
	/**
	 * Rimuove il pannello indicato dalla lista.
	 */
	public void removePanel(final ViewerPanel panel) {
		ViewerPanel p = null;
		synchronized (this.panels) {
			//cerco il pannello indicato nell'elenco
			for (int i = 0; i < panels.size(); i++){
				// This matches by equals, unlike activatePanel. onHide runs while the lock is
				// held, so it must not call back into methods that lock panels from another
				// thread.
				if (panels.get(i).equals(panel)){
					p = panels.get(i);
					panels.get(i).onHide();
					panels.remove(i);
					break;
				}
			}			
		}
		
		if (p != null){
			final ViewerPanel fp = p;
			SwingUtils.runOnEventThread(new Runnable() {
				
				@Override
				public void run() {
					// The frame key is read on the event thread after the panel has left the list.
					// A panel that never got a frame is simply not undocked.
					if(fp != null && fp.getDockableFrame() != null){
						String key = fp.getDockableFrame().getKey();
						if (key != null){
							//rimuove il frame
							getDockingManager().removeFrame(key);
						}	
					}					
				}
				
			}, false);		
			
			// Only DisplayItem removals are announced to listeners. The display manager is
			// refreshed for every removed type.
			if (p instanceof DisplayItem){
				fireStudyPanelRemoved((DisplayItem)p);
			}
			
			//forza il refresh del gestore di visualizzazione
			ImageViewer.getInstance().getDisplayManager().refresh();	
		}		
	}
	
	public boolean hasPrintComposerPanel(){
		synchronized (this.panels) {
			boolean found = false;
			for (int i = 0; i < panels.size(); i++){
				if (panels.get(i) instanceof PrintComposerPanel){
					found = true;
					break;
				}
			}			
			return found;
		}		
	}
	
	public void removePrintComposerPanel() {
		ViewerPanel p = null;
		synchronized (this.panels) {
			//cerco il pannello del composer di stampa nell'elenco
			for (int i = 0; i < panels.size(); i++){
				if (panels.get(i) instanceof PrintComposerPanel){
					p = panels.get(i);
					panels.get(i).onHide();
					panels.remove(i);
					break;
				}
			}			
		}
		
		if (p != null){
			final ViewerPanel fp = p;
			SwingUtils.runOnEventThread(new Runnable() {
				
				@Override
				public void run() {
					// Unlike removePanel, this does not null-check the frame, so it assumes a
					// composer panel always has one.
					String key = fp.getDockableFrame().getKey();
					if (key != null){
						//rimuove il frame
						getDockingManager().removeFrame(key);
					}					
				}
				
			}, false);	
		}
	}
	
	/**
	 * Chiude tutti i pannelli di visualizzazione immagini
	 */
	public void closeAllStudyPanels(int defaultPolicy) {
		// Panels are collected first and closed afterwards, because each close call removes
		// entries from this.panels. PrintComposerPanel is not in this set.
		ArrayList<ViewerPanel> panels = new ArrayList<ViewerPanel>();
		
		//creo l'elenco dei pannelli da eliminare
		synchronized (this.panels) {
			for (int i = 0; i < this.panels.size(); i++){
				if (this.panels.get(i) instanceof DisplayItem){
					panels.add(this.panels.get(i));
				}else if (this.panels.get(i) instanceof MprPanel){
					panels.add(this.panels.get(i));
				}else if (this.panels.get(i) instanceof VolumeRenderingPanel){
					panels.add(this.panels.get(i));
				}else if (this.panels.get(i) instanceof WebBrowserPanel){
					panels.add(this.panels.get(i));
				}
			}				
		}
		
		//elimino gli elementi della lista
		for (int i = 0; i < panels.size(); i++){
			if (panels.get(i) instanceof DisplayItem){
				DisplayItem p = (DisplayItem)panels.get(i);
				// This may open the keep/remove dialog once for each study whose last panel is
				// closed, depending on defaultPolicy.
				closeStudyPanel(p, defaultPolicy);
			}else if (panels.get(i) instanceof MprPanel){
				MprPanel panel = (MprPanel)panels.get(i);
				closeMprPanel(panel);
			}else if (panels.get(i) instanceof VolumeRenderingPanel){
				VolumeRenderingPanel panel = (VolumeRenderingPanel)panels.get(i);
				closeVolumeRenderingPanel(panel);
			}else if (panels.get(i) instanceof WebBrowserPanel){
				WebBrowserPanel panel = (WebBrowserPanel)panels.get(i);
				closeReportPanel(panel);
			}
		}
	}
	
	public void closeStudyPanels(Study study, int defaultPolicy){
		ArrayList<ViewerPanel> panels = new ArrayList<ViewerPanel>();
		
		ArrayList<ViewerPanel> tmp;
		//creo l'elenco dei pannelli da eliminare
		synchronized (this.panels) {
			tmp = (ArrayList<ViewerPanel>)this.panels.clone();
		}			
		
		for (int i = 0; i < tmp.size(); i++){
			if (tmp.get(i) instanceof DisplayItem){
				DisplayItem p = (DisplayItem)tmp.get(i);
				if (p.getStudy() != null && p.getStudy().equals(study)){
					panels.add(p);					
				}				
			}else if (tmp.get(i) instanceof MprPanel){
				MprPanel p = (MprPanel)tmp.get(i);
				// An MPR or volume panel counts as belonging to the study when getVolume() equals
				// the study. WebBrowserPanel is not closed here.
				if (p.getVolume() != null && p.getVolume().equals(study)){
					panels.add(p);					
				} 
			}else if (tmp.get(i) instanceof VolumeRenderingPanel){
				VolumeRenderingPanel p = (VolumeRenderingPanel)tmp.get(i);
				if (p.getVolume() != null && p.getVolume().equals(study)){
					panels.add(p);					
				} 
			}
		}

		//elimino gli elementi della lista
		for (int i = 0; i < panels.size(); i++){
			if (panels.get(i) instanceof DisplayItem){
				DisplayItem p = (DisplayItem)panels.get(i);
				closeStudyPanel(p, defaultPolicy);
			}else if (panels.get(i) instanceof MprPanel){
				MprPanel p = (MprPanel)panels.get(i);
				closeMprPanel(p);
			}else if (panels.get(i) instanceof VolumeRenderingPanel){
				VolumeRenderingPanel p = (VolumeRenderingPanel)panels.get(i);
				closeVolumeRenderingPanel(p);				
			}
		}
	}
	
	/**
	 * Chiude un pannello di visualizzazione specifico, contrassegnandolo come da chiudere. Se lo
	 * studio a cui si riferisce non ha altri pannelli di visualizzazione aperti, in base alla
	 * politica indicata chiede se rimuovere lo studio dalla memoria oppure lo rimuove.
	 * 
	 * @param panel - il pannello da chiudere.
	 * @param defaultPolicy - 3 chiede all'utente, 1 rimuove lo studio dalla memoria.
	 */
	public void closeStudyPanel(final DisplayItem panel, int defaultPolicy) {
		//contrassegno il pannello come da chiudere 
		panel.setFlagged(true);
		//ricavo lo studio al quale fa riferimento il pannello
		Study study = panel.getStudy();
		
		//////////////////////////////////////////////////////////////////////////////
		//				VERIFICO SE ESISTONO ALTRI PANNELLI SULLO STUDIO			//
		//////////////////////////////////////////////////////////////////////////////
		DisplayItem flaggedPanel = null;
		//cerco tra i pannelli visualizzati sugli schermi principali
		//se esistono altri pannelli appartenenti allo studio
		for (int i = 0; i < imageViewer.getScreenCount() && flaggedPanel == null; i++){
			// Only main screens are searched for other panels on the same study; panels on other
			// screens do not stop the study from being removed.
			if (imageViewer.getScreenAt(i).isMainScreen()){
				ScreenDisplayPanel vp = imageViewer.getScreenAt(i).getImagePanel();
				for (int j = 0; j < vp.getPanelCount() && flaggedPanel == null; j++){
					ViewerPanel vpp = vp.getPanel(j);
					if (vpp instanceof DisplayItem){
						DisplayItem spp = (DisplayItem)vpp;
						if (spp != panel && spp.getStudy() != null && spp.getStudy().equals(study)){
							flaggedPanel = spp;
						}						
					}
				}
			}			
		}
		
		boolean closeStudy = false;
		
		//se non ci sono altri pannelli associati allo studio chiedo se va eliminato
		//dalla memoria
		if (flaggedPanel == null){
			// A policy of 3 asks the user, 1 removes the study without asking, and any other value
			// keeps it. Choosing "don't ask again" stores 1 for remove or 2 for keep.
			if (defaultPolicy == 3){
				String keepCaption = Messages.getPrimaryLogger().getMessage("closeStudy.keepInMemory");
				String removeCaption = Messages.getPrimaryLogger().getMessage("closeStudy.remFromMemory");
				String cancelCaption = Messages.getPrimaryLogger().getMessage("frame.generic.cancelCaption");
				JCheckBox dontAskAgain = new JCheckBox(Messages.getPrimaryLogger().getMessage("msg.dontAskAgain"));
				Object buttons[] = { 
						keepCaption, 
						removeCaption,
						cancelCaption,
						dontAskAgain,
				};
				
				Object result = SwingUtils.showOptionsDialog(panel, 
						Messages.getPrimaryLogger().getMessage("closeStudy.closingLastPanelForStudy"),
						Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"),
						buttons
				);
				
				// A closed dialog (null) or Cancel returns before removePanel, so the panel stays
				// open and listed.
				if (result == null || ObjectUtil.equalsNullSafe(result, cancelCaption)){
					//l'utente vuole annullare l'operazione, la esco
					return;
				}else if (ObjectUtil.equalsNullSafe(result, removeCaption)){
					closeStudy = true;		
					if (dontAskAgain.isSelected()){
						ViewerSettings.getInstance().setCloseStudyPolicy(1);
					}
				}else if (ObjectUtil.equalsNullSafe(result, keepCaption) && dontAskAgain.isSelected()){
					ViewerSettings.getInstance().setCloseStudyPolicy(2);
				}				
			}else if (defaultPolicy == 1){
				closeStudy = true;
			}
		}
			
		//tolgo il pannello dalle strutture dati	
		removePanel(panel);		
		
		// Pending loads for the study are cancelled before it leaves the store, so no further
		// images arrive for it.
		if (closeStudy && study != null){
			//comunico al loader di ignorare l'arrivo di altre immagini dello studio in questione
			DicomLoader.getInstance().cancelMatching(study.getStudyUid());
			//tolgo lo studio dallo store
			AppState.getInstance().getStore().getPrimaryQueue().removeItem(study.getStudyUid());
			
			AppLogger.getInstance().getLogConfig().log("ScreenDisplayPanel.closeStudyPanel().GC() - START");
			System.gc();
			AppLogger.getInstance().getLogConfig().log("ScreenDisplayPanel.closeStudyPanel().GC() - END");
		}
	}
	
	/**
	 * Chiude il pannello di ricostruzione multiplanare specificato.
	 * 
	 * @param mprPanel - il pannello da chiudere.
	 */
	public void closeMprPanel(final MprPanel mprPanel) {
		//rilascio il controller del pannello e lo tolgo dalle strutture dati 
		mprPanel.getImagePanel().getController().close();
		removePanel(mprPanel);
		
		vtkReferenceInformation info = vtkObject.JAVA_OBJECT_MANAGER.gc(true);
		System.out.println("MPR: " + info.toString());
		System.out.println("MPR: " + info.listKeptReferenceToString());
		System.out.println("MPR: " + info.listRemovedReferenceToString());
		
		AppLogger.getInstance().getLogConfig().log("ScreenDisplayPanel.closeMPRMainPanel().GC() - START");
		System.gc();
		AppLogger.getInstance().getLogConfig().log("ScreenDisplayPanel.closeMPRMainPanel().GC() - END");		
	}

	/**
	 * Chiude il pannello di ricostruzione multiplanare (ACESO) specificato.
	 * 
	 * @param acesoPanel - il pannello da chiudere.
	 */
	public void closeAcesoMprPanel(final AcesoMprPanel acesoPanel) {
		//rilascio il modello del pannello e lo tolgo dalle strutture dati 
		acesoPanel.getController().getModel().dispose();
		removePanel(acesoPanel);
		
		vtkReferenceInformation info = vtkObject.JAVA_OBJECT_MANAGER.gc(true);
		System.out.println("Aceso MPR: " + info.toString());
		System.out.println("Aceso MPR: " + info.listKeptReferenceToString());
		System.out.println("Aceso MPR: " + info.listRemovedReferenceToString());
		
		AppLogger.getInstance().getLogConfig().log("ScreenDisplayPanel.closeAcesoMPRMainPanel().GC() - START");
		System.gc();
		AppLogger.getInstance().getLogConfig().log("ScreenDisplayPanel.closeAcesoMPRMainPanel().GC() - END");		
	}
	
	/**
	 * Chiude un pannello di visualizzazione volume rendering
	 * 
	 * @param volumePanel
	 */
	public void closeVolumeRenderingPanel(final VolumeRenderingPanel volumePanel){
		// The controller is disposed before the panel is removed, and then the VTK object manager
		// is asked to collect.
		volumePanel.getRenderPanel().getController().close();
		removePanel(volumePanel);

		vtkReferenceInformation info = vtkObject.JAVA_OBJECT_MANAGER.gc(true);
		System.out.println("VolRend: " + info.toString());
		System.out.println("VolRend: " + info.listKeptReferenceToString());
		System.out.println("VolRend: " + info.listRemovedReferenceToString());
		
		AppLogger.getInstance().getLogConfig().log("ScreenDisplayPanel.closeVolumeRenderingPanel().GC() - START");
		System.gc();
		AppLogger.getInstance().getLogConfig().log("ScreenDisplayPanel.closeVolumeRenderingPanel().GC() - END");
	}

	/**
	 * Chiude un pannello di visualizzazione report
	 * 
	 * @param reportPanel
	 */
	public void closeReportPanel(final WebBrowserPanel reportPanel){
		// unload and onHide run here, and removePanel calls onHide again, so a report panel is
		// hidden twice.
		reportPanel.unload();
		reportPanel.onHide();
		removePanel(reportPanel);
	}	
	
	/**
	 * Chiude il pannello di composer di stampa
	 */
	public void closePrintComposerPanel(){
		removePrintComposerPanel();
		
		AppLogger.getInstance().getLogConfig().log("ScreenDisplayPanel.closePrintComposerPanel().GC() - START");
		System.gc();
		AppLogger.getInstance().getLogConfig().log("ScreenDisplayPanel.closePrintComposerPanel().GC() - END");
	}	
	
	/**
	 * Restituisce la lista dei listener associati
	 * @return
	 */
	protected ArrayList<ItemListener2> getListeners(){
		// This returns null, not an empty list, when no live listener remains. Callers check for
		// null. Cleared weak references are pruned as a side effect.
		ArrayList<ItemListener2> ret = null;
		synchronized (this.listeners) {
			// copia la lista delle listener se non è vuota
			if (!this.listeners.isEmpty()) {
				Iterator<WeakReference<ItemListener2>> it = this.listeners.iterator();
				while (it.hasNext()) {
					WeakReference<ItemListener2> next = it.next();
					ItemListener2 l = next.get();
					if (l != null) {
						if (ret == null){
							ret = new ArrayList<ItemListener2>();
						}
						ret.add(l);
					} else {
						// elimina la lista dei riferimenti non piu' validi
						it.remove();
					}
				}
			}
		}	
		
		return ret;
	}
	
	/**
	 * Notifica l'aggiunta di un'item
	 * @param panel
	 */
	public void fireStudyPanelAdded(DisplayItem panel) {
		ArrayList<ItemListener2> listeners = getListeners();

		// Listeners are called outside the lock, on a snapshot, so a listener may add or remove
		// listeners without breaking this loop.
		for (int i = 0; listeners != null && i < listeners.size(); i++) {
			ItemListener2 l = (ItemListener2) listeners.get(i);
			l.itemAdded(panel);
		}
	}	
	
	/**
	 * Notifica la rimozione di un'item
	 * @param panel
	 */
	public void fireStudyPanelRemoved(DisplayItem panel) {
		ArrayList<ItemListener2> listeners = getListeners();

		for (int i = 0; listeners != null && i < listeners.size(); i++) {
			ItemListener2 l = (ItemListener2) listeners.get(i);
			l.itemRemoved(panel);
		}
	}	
	
	/**
	 * Aggiunge il pannello di uno studio
	 * @param study
	 * @return
	 */
	public DisplayItem createStudyPanel(Study study){
		DisplayItem panel = null;
		
		// panel is always null at this point, so a new DisplayItem is always built.
		if (panel == null){
			panel = new DisplayItem(imageViewer, this);
			panel.setLoaded(true);	
			panel.load();
		}	
		
		//verifico l'esistenza di almeno un pannello associato allo studio
		DisplayItem sp = null;
		if (study != null){
			sp = findStudyPanel(study);
		}
		
		//aggiungo il pannello
		addStudyPanel(panel, 16, 0, sp == null);
		
		return panel;
	}
	
	/**
	 * Rimuove il primo pannello ad essere stato contrassegnato come da eliminare.
	 */
	public void closeFirstFlaggedStudyPanel() {
		//copio l'elenco dei pannelli, removePanel modifica la lista
		ArrayList<ViewerPanel> panels;
		synchronized (this.panels) {
			panels = (ArrayList<ViewerPanel>)this.panels.clone();
		}
		for (int i = 0; i < panels.size(); i++){
			if (panels.get(i) instanceof DisplayItem){
				DisplayItem p = (DisplayItem)panels.get(i);
				if (p.isFlagged()) {
					removePanel(p);
					return;
				}
			}
		}
	}
	
	/**
	 * Ricerca il primo pannello contrassegnato come da eliminare
	 * 
	 * @return - il pannello contrassegnato se presente, null altrimenti.
	 */
	public DisplayItem getFlaggedStudyPanel(){
		synchronized (this.panels) {
			for (int i = 0; i < panels.size(); i++){
				if (panels.get(i) instanceof DisplayItem){
					DisplayItem p = (DisplayItem)panels.get(i);
					if (p.isFlagged()) {
						return p;
					}					
				}
			}			
		}
		
		return null;
	}
	
	/**
	 * Restituisce l'elenco dei pannelli visualizzati.
	 * 
	 * @return - l'elenco dei pannelli visualizzati.
	 */
	public ArrayList<ViewerPanel> getPanels() {
		// This returns the live list itself, not a copy. Callers must lock on it while iterating
		// it.
		return panels;
	}
	
	/**
     * Resituisce il numero di pannelli.
     * @return
     */
    public int getPanelCount(){
        synchronized (this.panels) {
         	return panels.size();
		}
    }
	
    /**
     * Restituisce il pannello corrispondente all'indice specificato oppure null se l'indice
     * specificato e' superiore o uguale al numero di pannelli visualizzati.
     * @param index
     * @return
     */
    public ViewerPanel getPanel(int index){
        synchronized (this.panels) {
        	// A negative index is not checked here and is passed straight to ArrayList.get.
        	if(index < panels.size()){
	            return panels.get(index);
        	}
        	
		}
    	
    	return null;
    }
    
    public ViewerPanel getPanelByKey(String key){
    	synchronized (this.panels) {
    		for (int i = 0; i < panels.size(); i++){
    			if (panels.get(i).getDockableFrame().getKey().equals(key)){
    				return panels.get(i);
    			}
    		}
		}
    	
    	return null;
    }
    
	/**
     * Verifica se nel pannello  e' visualizzata almeno 
     * una immagine appartenente alla serie in esame.
     * @param series
     * @return
     */
    public boolean containsSeries(Series series){
    	if (series == null){
    		return false;
    	}
    	
    	// This iterates without the panels lock, so a concurrent add or remove can break the loop.
    	for (int i = 0; i < panels.size(); i++){
    		ViewerPanel p = panels.get(i);
    		if (p != null && p instanceof DisplayItem){
    			if (((DisplayItem)p).containsSeries(series)){
    				return true;
    			}
    		}
    	}
		return false;
    }
    
    /**
     * Verifica se nel pannello e' visualizzata l'immagine
     * @param im
     * @return
     */
    public boolean containsImage(DicomImage im){
    	if (im == null){
    		return false;
    	}
    	
    	// This iterates without the panels lock, like containsSeries.
    	for (int i = 0; i < panels.size(); i++){
    		ViewerPanel p = panels.get(i);
    		if (p != null && p instanceof DisplayItem){
    			if (((DisplayItem)p).containsImage(im)){
    				return true;
    			}
    		}
    	}
		return false;
    }
    
    /**
	 * Ricerca il pannello dello studio a cui appartiene l'immagine specificata.
	 * 
	 * @param image - l'immagine da ricercare.
	 * @return - il pannello associato allo studio dell'immagine, null se il pannello
	 * 			 non e' stato individuato.
	 */
	public DisplayItem getStudyPanelForImage(final DicomImage image) {
		//ricavo il riferimento allo studio dell'immagine
		return findStudyPanel(image.getSeries().getStudy());
	}
	
	/**
	 * Ricerca tra la lista dei pannelli di visualizzazione immagini un riferimento al pannello
	 * relativo allo studio specificato.
	 * 
	 * @param study - lo studio da ricercare.
	 * @return - un riferimento al pannello trovato oppure null.
	 */
	public DisplayItem findStudyPanel(final Study study){
		//recupero l'elenco dei pannelli
		ArrayList<ViewerPanel> panels;
		
		synchronized (this.panels) {
			//creo una copia dell'elenco dei pannelli visualizzati dalla finestra
			panels = (ArrayList<ViewerPanel>)this.panels.clone();
		}
		
		//ciclo nell'elenco dei pannelli cercando quello corrispondente allo studio
		for (int i = 0; i < panels.size(); i++){
			if (panels.get(i) instanceof DisplayItem){
				DisplayItem panel = (DisplayItem)panels.get(i);
				if (panel.getStudy() != null && panel.getStudy().equals(study)){
					return panel;
				}				
			}
		}
		
		return null;
	}
	
	/**
	 * Ricerca tra la lista dei pannelli di visualizzazione immagini il pannello relativo effettuando un
	 * match sullo studio e sull'indice del pannello.
	 * 
	 * @param study - lo studio da ricercare.	
	 * @param panelIndex - l'indice del pannello.
	 * @return - un riferimento al pannello trovato oppure null.
	 */
	public DisplayItem getStudyPanel(final Study study, int panelIndex){
		//recupero l'elenco dei pannelli
		ArrayList<ViewerPanel> panels;
		
		synchronized (this.panels) {
			//creo una copia dell'elenco dei pannelli visualizzati dalla finestra
			panels = (ArrayList<ViewerPanel>)this.panels.clone();
		}
		
		//ciclo nell'elenco dei pannelli cercando quello corrispondente allo studio
		for (int i = 0; i < panels.size(); i++){
			if (panels.get(i) instanceof DisplayItem){
				DisplayItem viewPanel = (DisplayItem)panels.get(i);
				if (viewPanel.getStudy() != null && viewPanel.getStudy().equals(study) && viewPanel.getPanelIndex() == panelIndex){
					return viewPanel;
				}				
			}
		}
		return null;
	}
	
	/**
	 * Restituisce la lista dei pannelli di visualizzazione attivi.
	 * 
	 * @return - l'elenco dei pannelli di visualizzazione.
	 */
	public ArrayList<DisplayItem> getStudyPanels() {
		ArrayList<DisplayItem> panels = new ArrayList<DisplayItem>();
		//aggiungo i riferimenti
		synchronized (this.panels) {
			for (int i = 0; i < this.panels.size(); i++){
				if (this.panels.get(i) instanceof DisplayItem){
					panels.add((DisplayItem)this.panels.get(i));
				}
			}			
		}
		return panels;
	}
	
	/**
	 * Colleziona le misure visualizzate sul pannello di display.
	 * @param study - lo studio da ricercare.
	 * @param annotations - lista delle misure collezionate.
	 */
	public void collectMeasurements(Study study, ArrayList<MultiImagePanel> annotations){
		ArrayList<ViewerPanel> panels;
		synchronized (this.panels) {
			panels = (ArrayList<ViewerPanel>)this.panels.clone();			
		}
		
		for (int i = 0; i < panels.size(); i++){
			if (panels.get(i) instanceof DisplayItem){
				DisplayItem panel = (DisplayItem)panels.get(i);
				if (panel.getStudy() != null && panel.getStudy().equals(study)){
					annotations.addAll(panel.getMeasurements());
				}				
			}
		}
	}
	
	/**
	 * Colleziona le annotazioni visualizzate sul pannello di display.
	 * @param study - lo studio da ricercare.
	 * @param annotations - lista delle annotazioni collezionate.
	 */
	public void collectAnnotations(Study study, ArrayList<ImageDisplayPanel2> annotations){
		ArrayList<ViewerPanel> panels;
		
		synchronized (this.panels) {
			panels = (ArrayList<ViewerPanel>)this.panels.clone();			
		}
		
		for (int i = 0; i < panels.size(); i++){
			if (panels.get(i) instanceof DisplayItem){
				DisplayItem panel = (DisplayItem)panels.get(i);
				if (panel.getStudy() != null && panel.getStudy().equals(study)){
					annotations.addAll(panel.getAnnotations());
				}				
			}
		}
	}
	
	/**
     * Verifica se il riferimento al componente e' ricavabile all'interno
     * di uno dei pannelli visualizzati.
     * @param comp
     * @return
     */
    public boolean containsComponent(ImageDisplayPanel comp){
    	if (comp == null){
    		return false;
    	}
    	
		// The for-each loop runs without the lock, so a concurrent change can throw
		// ConcurrentModificationException.
		for (ViewerPanel p : panels){
			if (SwingUtilities.isDescendingFrom(comp, p)){
				return true;
			}
		}
		
		return false;
    }
	
	/**
	 * Restituisce la serie selezionata
	 * @return
	 */
	public Series getSelection() {
		return selection;
	}

	/**
	 * Imposta la serie selezionata
	 * @param selection
	 */
	public void setSelection(Series selection) {
		this.selection = selection;
	}

	/**
	 * Restituisce il pannello di controllo della finestra
	 * @return
	 */
	public ImagePopupMenu getToolbar() {
		if (toolbar == null){
			toolbar = new ImagePopupMenu(imageViewer, this);
		}
		
		return toolbar;
	}
	
	/**
	 * Restituisce il riferimento al modello permettendo il recupero del pannello di display.
	 * @return
	 */
	public ViewerFrame getViewModel() {
		return viewModel;
	}
	
	@Override
	public void dragEnter(DropTargetDragEvent event){
		// Only file-list drags are accepted. Other flavors are left undecided here and rejected in
		// drop.
		if (event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
			event.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		}
	}

	@Override
	public void dragOver(DropTargetDragEvent event) {
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent event) {
	}

	@Override
	public void dragExit(DropTargetEvent event) {
	}

	@Override
	public void drop(DropTargetDropEvent event) {
		if (event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
			event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			
			try{
				List files = (List)event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
				// The dropped files open into this panel's view model. If opening throws, the
				// error is printed and dropComplete is never called.
				ImageViewer.getInstance().getStudyManager().openFiles(files, null, getViewModel());
				event.dropComplete(true);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}else{
			event.rejectDrop();
		}
	}	
}
