/*
 * Extends the browser bridge for a patient history page: it watches which image the viewer shows
 * and pushes patient and study changes to the page's selPatientChanged and selStudyChanged script
 * functions. Display events restart a 300 ms one-shot timer, so a burst of image changes leads to
 * a single update, and the first script call runs the same update through ensureActive. The page
 * fetches the current patient's study tree as XML, which is kept in patientTree and later used to
 * find and load a study by its UID. Listeners are registered in the constructor and removed in
 * usageEnded.
 */
package app.viewer;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsFunction;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.DisplayListener2;
import it.drarivo.imageviewer.display.ImageDisplayListener;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.ImageDisplayPanel2;
import it.drarivo.imageviewer.display.MoviePlayer;
import it.drarivo.imageviewer.display.MultiImagePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.Timer;

import org.w3c.dom.Document;

public class PatientHistoryBridge extends BrowserBridge implements ImageDisplayListener, DisplayListener2 {
	
	/**
	 * Tree from the last getSelPatientInitialTreeXml query; the two load methods look studies up
	 * in it, so the page fetches the tree before asking for a load.
	 */
	private DicomTree patientTree = null;
	/**
	 * Set by the first ensureActive call and never cleared in this class.
	 */
	protected boolean loaded = false;
	/**
	 * Last patient and study pushed to the page; each update compares fresh records with these to
	 * decide which callbacks fire.
	 */
	protected Patient currentPatient = null;
	protected Study2 currentStudy = null;
	/**
	 * Debounce timer; null after usageEnded, which turns restartRefreshTimer into a no-op.
	 */
	protected javax.swing.Timer refreshTimer = null;
	
	public PatientHistoryBridge() {
		this.createRefreshTimer();
		
		this.registerListeners();
	}
	
	/**
	 * Stops the timer and detaches from the display manager and from the panel that is selected
	 * now.
	 */
	@Override
	public void usageEnded() {
		super.usageEnded();
		this.stopRefreshTimer();
		
		this.unregisterListeners();
	}
	
	private void createRefreshTimer() {
		ActionListener al = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Calls ensureActive first so the loaded flag is set even when the first update
				// comes from the timer.
				ensureActive();
				updatePatientAndStudy();
				
			}
		};
		// 300 ms and non-repeating; each restart pushes the deadline back, so only the last of
		// several quick changes triggers an update.
		this.refreshTimer = new javax.swing.Timer(300, al);
		this.refreshTimer.setRepeats(false);
	}
	
	private void stopRefreshTimer() {
		if (this.refreshTimer != null) {
			this.refreshTimer.stop();
			this.refreshTimer = null;
		}
	}
	
	/**
	 * Listens to the display manager for panel switches and to the selected panel for image
	 * events; selectedImageDisplayPanelChanged moves the panel listener on each later switch.
	 */
	private void registerListeners() {
		ImageViewer.getInstance().getDisplayManager().addListener(this);
		if (ImageViewer.getInstance().getDisplayManager().getSelectedPanel() != null) {
			ImageViewer.getInstance().getDisplayManager().getSelectedPanel().addListener(this);
		}
	}
	
	private void unregisterListeners() {
		ImageViewer.getInstance().getDisplayManager().removeListener(this);
		if (ImageViewer.getInstance().getDisplayManager().getSelectedPanel() != null) {
			ImageViewer.getInstance().getDisplayManager().getSelectedPanel().removeListener(this);
		}
	}
	
	@Override
	protected synchronized void ensureActive() {
		if (!this.loaded) {
			this.updatePatientAndStudy();
			this.loaded = true;
		}
	}
	
	private void restartRefreshTimer() {
		if (this.refreshTimer != null) {
			this.refreshTimer.restart();
		}
	}
	
	/**
	 * Tries the selected image, then the image shown in the active panel of the selected series
	 * item, then that item's current view; returns null when none of these yields an image.
	 */
	private DicomImage findCurrentImage() {		
		DicomImage curImage = ImageViewer.getInstance().getDisplayManager().getSelectedImage();	

		if (curImage == null) {
			DisplayItem curItem = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
			if (curItem != null) {
				ImageDisplayPanel2 panel = curItem.getActivePanel();
				if (panel != null) {
					curImage = panel.getDisplayedImage();
				}

				if (curImage == null) {				
					curImage = curItem.getCurrentView().getImage();
				}
			}
		}
		
		return curImage;
	}
		
	/**
	 * Builds fresh patient and study records from the current image, both null without one,
	 * compares them to the stored ones and pushes changes to the page. A new patient fires
	 * selPatientChanged and, when the study also differs, selStudyChanged as well. When only the
	 * study changed, the stored patient's children are replaced by the new study.
	 */
	private void updatePatientAndStudy() {
		boolean newPatient = false;
		boolean newStudy = false;
		Patient patient = null;
		Study2 study = null;
		
		DicomImage curImage = findCurrentImage();
		
		// Built before the comparisons so both callbacks receive the same map.
		Map<String, String> imgInfo = this.buildSelectedImageInfo(curImage);
		
		if (curImage != null && curImage.getDataset() != null) {
			DicomObject ds = curImage.getDataset();
			// Records are created with a null tree argument and the study is attached as a child
			// of the new patient record.
			patient = ds.createPatientRecord((DicomTree) null);
			study = ds.createStudyRecord((DicomTree) null);
			patient.addChild(study);
		} 
		
		if (!ObjectUtil.equalsNullSafe(this.currentPatient, patient)) {
			this.currentPatient = patient;
			newPatient = true;	
			
			this.selPatientChanged(imgInfo);
		}
		
		if (!ObjectUtil.equalsNullSafe(this.currentStudy, study)) {
			this.currentStudy = study;
			newStudy = true;
			
			// Skipped for a new patient because its record already received the study at creation.
			if (!newPatient && this.currentPatient != null && this.currentStudy != null) {
				this.currentPatient.removeAllChildren();
				this.currentPatient.addChild(this.currentStudy);
			}
			
			this.selStudyChanged(imgInfo);
		} 
		
	}	
	
	/**
	 * Evaluates the page's global name to get its function and calls it asynchronously with the
	 * info map, so Java does not wait for the script. Nothing happens before a panel is set or
	 * without a main frame; any failure, such as the name not evaluating to a function, is
	 * printed.
	 */
	public void selPatientChanged(Map<String, String> imgInfo) {
		if (this.webBrowserPanel == null) {
			return;
		}
		
		try {
			Frame frame = this.webBrowserPanel.getBrowser().mainFrame().orElse(null);
			if (frame != null) {
				JsFunction func = (JsFunction)frame.executeJavaScript("selPatientChanged");
				if (func != null) {
					func.invokeAsync(null, imgInfo);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Same pattern as selPatientChanged, for the study callback.
	 */
	public void selStudyChanged(Map<String, String> imgInfo) {
		if (this.webBrowserPanel == null) {
			return;
		}
		
		try {
			Frame frame = this.webBrowserPanel.getBrowser().mainFrame().orElse(null);
			if (frame != null) {
				JsFunction func = (JsFunction)frame.executeJavaScript("selStudyChanged");
				if (func != null) {
					func.invokeAsync(null, imgInfo);
				}
				
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	
	@JsAccessible
	public boolean isLoadKeyImagesOnlySupported() {
		Settings sett = Settings.getInstance();
		boolean result = false;
		if (sett.isModified()) {
			result = true;
		}
		return result;
	}
	
	@JsAccessible
	public void closePatientHistoryPanel() {
	}
	
	@JsAccessible
	public int getPatientHistorySorting() {
		return ViewerSettings.getInstance().getPatientHistorySorting();
	}
	
	@JsAccessible
	public void setPatientHistorySorting(int historySorting) {
		ViewerSettings.getInstance().setPatientHistorySorting(historySorting);
	}
	
	/**
	 * Queries the patient of the current image, stores the resulting tree for later loads and
	 * returns it as an XML string. Returns the marker NO_SELECTION without an image and
	 * QUERY_EXCEPTIONS after any failure; if the query itself fails, patientTree keeps its
	 * previous value.
	 */
	@JsAccessible
	public String getSelPatientInitialTreeXml() {		
		this.ensureActive();
		
		DicomImage curImage = findCurrentImage();	
		DicomImage selImage = null;
		
		try {
			if (curImage != null && curImage.getDataset() != null) {
				DicomTree queryRes = SeriesRetrieveJob.queryPatient(curImage.getDataset().createPatientRecord((DicomTree) null));
				this.patientTree = queryRes;
				Document doc = XmlUtils.newDocument();
				queryRes.writeXml(doc);
				String initialTreeXml = XmlUtils.toXmlString(doc);
				return initialTreeXml;
			} else {
				return "NO_SELECTION";
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return "QUERY_EXCEPTIONS";
		}
	}

	/**
	 * Loads the study found by UID in the last queried tree; an unknown UID does nothing. Position
	 * 1, the arguments 0 and "*", the focused screen and this panel are passed to startLoadJob as
	 * they stand.
	 */
	@JsAccessible
	public void loadStudyInViewer(String selStudyInstUID) {
		this.ensureActive();
		
		Study2 selStudy = this.patientTree.findStudy(selStudyInstUID);
		if (selStudy != null) {
			LoadOptions loadOpt = new LoadOptions();
			loadOpt.setPosition(1);
			ImageViewer.getInstance().getStudyManager().startLoadJob(this.patientTree, selStudy, loadOpt, 0, "*", "LoadStudyFromPatientHistory", null, ImageViewer.getInstance().getFocusedScreen(), this.webBrowserPanel);	
		}
	}
	
	/**
	 * Same as loadStudyInViewer except that close-on-done is set in the options and a different
	 * job label is passed.
	 */
	@JsAccessible
	public void loadStudyInViewerKeyImagesOnly(String selStudyInstUID) {
		this.ensureActive();
		
		Study2 selStudy = this.patientTree.findStudy(selStudyInstUID);
		if (selStudy != null) {
			LoadOptions loadOpt = new LoadOptions();
			loadOpt.setPosition(1);
			loadOpt.setCloseOnDone(true);
			ImageViewer.getInstance().getStudyManager().startLoadJob(this.patientTree, selStudy, loadOpt, 
					0, "*", "LoadStudyKeyImagesOnlyFromPatientHistory", null, ImageViewer.getInstance().getFocusedScreen(), this.webBrowserPanel);	
		}
	}
	
	/**
	 * Moves the image listener from the old panel to the new one so image events keep coming from
	 * the selected panel, then schedules a refresh.
	 */
	@Override
	public void selectedImageDisplayPanelChanged(ImageDisplayPanel oldPanel, ImageDisplayPanel newPanel) {
		if (oldPanel != null) {
			oldPanel.removeListener(this);
		}
		if (newPanel != null) {
			newPanel.addListener(this);
		}
		this.restartRefreshTimer();
	}
	
	@SuppressWarnings("unused")
	@Override
	public void hoverImageDisplayPanelChanged(ImageDisplayPanel oldPanel, ImageDisplayPanel newPanel) {
		
	}
	
	@Override
	public void displayedImageChanged(ImageDisplayPanel panel, DicomImage oldImage, DicomImage newImage) {
		// Any change of the displayed image schedules a refresh; the debounced update compares
		// patient and study itself.
		if (oldImage != newImage) {
			this.restartRefreshTimer();
		} 
	}
	
	/**
	 * This and the remaining callbacks are required by the listener interfaces but do nothing
	 * here.
	 */
	@Override
	public void zoomFactorModified(ImageDisplayPanel panel) {
		
	}
	
	@Override
	public void densityValueChanged(ImageDisplayPanel panel) {
		
	}

	@SuppressWarnings("unused")
	@Override
	public void displayedViewingSeriesChangedInStudyPanel(DisplayItem item, MultiImagePanel panel, Series oldViewSeries,
			Series newViewSeries) {
		
	}
	
	@Override
	public void displayedImageChangedInStudyPanel(DisplayItem item, MultiImagePanel mSp, ImageDisplayPanel panel,
			DicomImage oldImage, DicomImage newImage) {
		
	}
	
	@Override
	public void seriesTilingChangedInStudyPanel(DisplayItem item, int newRows, int newCols, int oldRows, int oldCols) {
		
	}
	
	@SuppressWarnings("unused")
	@Override
	public void movieStarted(MoviePlayer mp) {
		
	}
	
	@Override
	public void movieStopped(MoviePlayer mp) {
		
	}
	
}
