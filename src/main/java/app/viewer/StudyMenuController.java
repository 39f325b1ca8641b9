/*
 * Turns events from a PatientStudyTable into load jobs, and shows a popup for marking studies
 * read, unread, verified or unverified. Press handlers and loadSelectedWith pass each selected
 * patient, study, series or object to the load method for its type. The load methods all hand the
 * table's source and the screen showing the table to the study manager. loadAllStudies and
 * loadVisibleStudies instead add studies to the registry, expanding each patient into its studies.
 * The select methods start a retrieve job limited to the chosen node. The showAll and
 * expandChildren flags set through the setters feed the LoadOptions built for each load.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

// Loads the objects selected in a PatientStudyTable and shows its study context menu
public class StudyMenuController implements SelectionHandler
	{
	private ImageViewer viewer = null;
	/**
	 * When set, press handlers use this object as is; loadSelectedWith ignores it.
	 */
	private LoadOptions options = null;
	private PatientStudyTable view = null;
	/**
	 * Passed to setReuseWindow in the press handlers, and used by loadSelected as its reuseWindow.
	 */
	private boolean showAll = false;
	/**
	 * Passed to setCloseOnDone for every options object this class builds.
	 */
	private boolean expandChildren = false;
	//---------------------------------------------------------------
	public StudyMenuController(ImageViewer viewer, PatientStudyTable view)
		{
		this.viewer = viewer;
		this.view = view;
		// Register as a listener of the table here...
		this.view.addDirListener(this);
		}
	//---------------------------------------------------------------
	public void setOptions(LoadOptions options) {this.options = options;}
	//---------------------------------------------------------------
	public void setShowAll(boolean showAll) {this.showAll = showAll;}
	//---------------------------------------------------------------
	public void setExpandChildren(boolean expandChildren) {this.expandChildren = expandChildren;}
	//---------------------------------------------------------------
	// Returns the screen showing the table. Where this is not possible,
	// it returns the current focused screen.
	private ViewerFrame getDisplayArea()
		{
		GraphicsConfiguration gc = this.view.getGraphicsConfiguration();
		ViewerFrame target = viewer.findScreen(gc);
		if (target == null) target = viewer.getFocusedScreen();
		return target;
		}
	//---------------------------------------------------------------
	public void loadSelected(boolean openInBackground) {loadSelectedWith(openInBackground, this.showAll);}
	//---------------------------------------------------------------
	public void loadSelectedWith(boolean openInBackground, boolean reuseWindow)
		{
		// Each selected record is loaded separately, in selection order.
		ArrayList selection = this.view.getSelectedObjects(true); // array of DicomRecord
		// A new options object is built for each call, so the caller's openInBackground choice
		// never leaks into later loads, and setOptions has no effect here.
		LoadOptions options = new LoadOptions();
		options.setOpenInBackground(openInBackground);
		options.setReuseWindow(reuseWindow);
		options.setCloseOnDone(expandChildren);
		//------------------------------------
		DicomRecord av = null;
		for (int i=0; i<selection.size(); i++)
			{
			av = (DicomRecord) selection.get(i);
			// The checks run patient, study, series; any other record is loaded as a single
			// object.
			if (av instanceof Patient) {loadPatient((Patient) av, options);}
			else if (av instanceof Study2) {loadStudy((Study2) av, options);}
			else if (av instanceof SeriesNode) {loadSeries((SeriesNode) av, options);}
			else {loadInstance(av, options);}
			}
		}
	//---------------------------------------------------------------
	public void loadAllStudies()
		{
		// Queues studies in the registry rather than opening them. A selected patient contributes
		// all its STUDY children and a selected study itself; series and objects in the selection
		// are ignored.
		ArrayList selection = this.view.getSelectedObjects(true); // array of DicomRecord
		DicomRecord av = null;
		for (int i=0; i<selection.size(); i++)
			{
			av = (DicomRecord) selection.get(i);
			if (av instanceof Patient)
				{
				Vector v = ((Patient)av).childrenOfType("STUDY", true, null);
				for (int j=0; j<v.size(); j++)
					{AppState.getInstance().getRegistry().add((Study2) v.get(j));}
				}
			else if (av instanceof Study2)
				{
				AppState.getInstance().getRegistry().add((Study2)av);
				}
			}
		}
	//---------------------------------------------------------------
	public void loadVisibleStudies() // all visible studies...
		{
		// Same as loadAllStudies, but over every row of the table, selected or not.
		ArrayList selection = this.view.getAllRows(); // array of DicomRecord
		DicomRecord av = null;
		for (int i=0; i<selection.size(); i++)
			{
			av = (DicomRecord) selection.get(i);
			if (av instanceof Patient)
				{
				Vector v = ((Patient)av).childrenOfType("STUDY", true, null);
				for (int j=0; j<v.size(); j++)
					{AppState.getInstance().getRegistry().add((Study2) v.get(j));}
				}
			else if (av instanceof Study2)
				{AppState.getInstance().getRegistry().add((Study2)av);}
			}
		}
	//---------------------------------------------------------------
	public void loadPatient(Patient patient, LoadOptions options)
		{
		// getDisplayArea is evaluated on each call, so every record of a multiple selection
		// resolves the screen again.
		viewer.getStudyManager().startLoadJob(this.view.getSource(), patient, options, 0, "*", "LoadPatientFromBasicDirectory", null, getDisplayArea(), this.view);
		}
	//---------------------------------------------------------------
	public void loadStudy(Study2 study, LoadOptions options)
		{
		viewer.getStudyManager().startLoadJob(this.view.getSource(), study, options, 0, "*", "LoadStudyFromBasicDirectory", null, getDisplayArea(), this.view);
		}
	//---------------------------------------------------------------
	public void loadSeries(SeriesNode series, LoadOptions options)
		{
		viewer.getStudyManager().startLoadJob(this.view.getSource(), series, options, 0, "*", "LoadSeriesFromBasicDirectory", null, getDisplayArea(), this.view);
		}
	//---------------------------------------------------------------
	public void loadInstance(DicomRecord instance, LoadOptions options)
		{
		viewer.getStudyManager().startLoadJob(this.view.getSource(), instance, options, 0, "*", "LoadInstanceFromBasicDirectory", null, getDisplayArea(), this.view);
		}
	//========================= SelectionHandler ==========================
	@Override
	public void onPatientPressed(MouseEvent e, Patient patient, ArrayList<Patient> selectedPatients)
		{
		// Options from setOptions win; otherwise a new object is built that always opens in the
		// background, unlike loadSelectedWith, where the caller decides.
		LoadOptions options = this.options;
		if (options == null)
			{options = new LoadOptions(); options.setOpenInBackground(true);
			options.setReuseWindow(showAll);
			options.setCloseOnDone(expandChildren);}
		// Every patient in the selection is loaded, not only the pressed one; the patient argument
		// itself is not used.
		for (int i=0; i<selectedPatients.size(); i++) {loadPatient(selectedPatients.get(i), options);}
		}
	//---------------------------------------------------------------
	@Override
	public void onStudyPressed(MouseEvent e, Study2 study, ArrayList<Study2> selectedStudies)
		{
		// Same options rule as onPatientPressed.
		LoadOptions options = this.options;
		if (options == null)
			{options = new LoadOptions();options.setOpenInBackground(true);
			options.setReuseWindow(showAll);
			options.setCloseOnDone(expandChildren);}
		// Loads the whole selected list of studies.
		for (int i=0; i<selectedStudies.size(); i++) {loadStudy(selectedStudies.get(i), options);}
		}
	//---------------------------------------------------------------
	@Override
	public void onSeriesPressed(MouseEvent e, SeriesNode series, ArrayList<SeriesNode> selectedSeries)
		{
		// Same options rule as onPatientPressed.
		LoadOptions options = this.options;
		if (options == null)
			{options = new LoadOptions();options.setOpenInBackground(true);
			options.setReuseWindow(showAll);
			options.setCloseOnDone(expandChildren);}
		// Loads the whole selected list of series.
		for (int i=0; i<selectedSeries.size(); i++) {loadSeries(selectedSeries.get(i), options);}
		}
	//---------------------------------------------------------------
	@Override
	public void onObjectPressed(MouseEvent e, DicomRecord obj, ArrayList<DicomRecord> selected)
		{
		// Same options rule as onPatientPressed.
		LoadOptions options = this.options;
		if (options == null)
			{options = new LoadOptions();options.setOpenInBackground(true);
			options.setReuseWindow(showAll);
			options.setCloseOnDone(expandChildren);}
		// Each selected object goes to loadInstance, whatever its type.
		for (int i=0; i<selected.size(); i++) {loadInstance(selected.get(i), options);}
		}
	//----------------------------------------------------------------------------
	@Override
	public void onPatientReleased(MouseEvent event, Patient patient, ArrayList<Patient> selectedPatients) {}
	//----------------------------------------------------------------------------
	// Context menu for the selected studies: its items depend on the user options
	@Override
	public void onStudyReleased(MouseEvent mouseEvent, Study2 study, ArrayList<Study2> studies)
		{
		// The anonymous listeners below read these final copies when an item is chosen, after this
		// method has returned.
		final ArrayList<Study2> studies1 = studies;
		final MouseEvent mouseEvent1 = mouseEvent;
		// No menu at all while Settings.proxyUser is null or empty.
		if (Settings.getInstance().proxyUser == null || Settings.getInstance().proxyUser.isEmpty()) return;
		JPopupMenu popup = new JPopupMenu();
		JMenuItem item = null;
		// created decides whether a separator goes between the two groups and whether the popup is
		// shown at all.
		boolean created = false;
		// The read/unread pair appears only when enableStudyOpsIndex is on.
		if (ViewerSettings.getInstance().enableStudyOpsIndex)
			{
			item = new JMenuItem(Messages.getPrimaryLogger().getString("findFrame.markSelAsUnread"));
			item.addActionListener(new ActionListener()
				{@Override
				public void actionPerformed(ActionEvent event)
					{
	    			// getPoint returns a new Point, so converting it to screen coordinates leaves
	    			// the event unchanged. The frame is the screen containing a 1x1 rectangle at
	    			// that point, or else the focused screen.
	    			Point p = mouseEvent1.getPoint();
					SwingUtilities.convertPointToScreen(p, mouseEvent1.getComponent());
					Rectangle r = new Rectangle(p.x, p.y,1,1);
					ViewerFrame f = ImageViewer.getInstance().screenContaining(r);
					if (f == null) f = ImageViewer.getInstance().getFocusedScreen();
					Study2 representativeStudy = null;
					for (int i=0; i<studies1.size(); i++)
						{
						representativeStudy = studies1.get(i);
						Patient pn = (Patient) representativeStudy.getParent();
						// A Study on the store's primary queue carries the identifiers copied from
						// the tree node; patient fields stay unset when the node has no parent.
						Study study = new Study(AppState.getInstance().getStore().getPrimaryQueue(), "Study");
						//-----------------------------------------
						if (pn != null)
							{
							study.setPatientId(pn.getPatientId());
							study.setIssuerOfPatientId(pn.getIssuer());
							study.setPatientName(pn.getName());
							study.setPatientBirthDate(pn.getBirthDate());
							study.setPatientSex(pn.getSex());
							}
						study.setStudyUid(representativeStudy.getStudyInstanceUid());
						study.setStudyDescription(representativeStudy.getStudyDescription());
						study.setStudyDate(representativeStudy.getStudyDate());
						study.setStudyTime(representativeStudy.getStudyTime());
						study.setAccessionNumber(representativeStudy.getAccessionNumber());
						study.setCallingAeTitle(representativeStudy.getCallingAeTitle());
						study.setCalledAeTitle(representativeStudy.getCalledAeTitle());
						//-------------------------------------------------------------------------
						if (ImageViewer.getInstance().getStudyManager().markAsUnread(f, study, true, true))
							{representativeStudy.setStatusRead(false);}
						}
					}
				});
			popup.add(item);
			created = true;
			// Same steps as the unread item, but calling markAsRead and setting the flag to true.
			item = new JMenuItem(Messages.getPrimaryLogger().getString("findFrame.markSelAsRead"));
			item.addActionListener(new ActionListener()
				{@Override
				public void actionPerformed(ActionEvent event)
					{
	    			// Same screen lookup as in the unread item.
	    			Point p = mouseEvent1.getPoint();
					SwingUtilities.convertPointToScreen(p, mouseEvent1.getComponent());
					Rectangle r = new Rectangle(p.x, p.y,1,1);
					ViewerFrame f = ImageViewer.getInstance().screenContaining(r);
					if (f == null) f = ImageViewer.getInstance().getFocusedScreen();
					Study2 representativeStudy = null;
					for (int i=0; i<studies1.size(); i++)
						{
						representativeStudy = studies1.get(i);
						Patient pn = (Patient) representativeStudy.getParent();
						// Same copying of patient and study fields as in the unread item.
						Study study = new Study(AppState.getInstance().getStore().getPrimaryQueue(), "Study");
						//-----------------------------------------
						if (pn != null)
							{
							study.setPatientId(pn.getPatientId());
							study.setIssuerOfPatientId(pn.getIssuer());
							study.setPatientName(pn.getName());
							study.setPatientBirthDate(pn.getBirthDate());
							study.setPatientSex(pn.getSex());
							}
						study.setStudyUid(representativeStudy.getStudyInstanceUid());
						study.setStudyDescription(representativeStudy.getStudyDescription());
						study.setStudyDate(representativeStudy.getStudyDate());
						study.setStudyTime(representativeStudy.getStudyTime());
						study.setAccessionNumber(representativeStudy.getAccessionNumber());
						study.setCallingAeTitle(representativeStudy.getCallingAeTitle());
						study.setCalledAeTitle(representativeStudy.getCalledAeTitle());
						//-------------------------------------------------------------------------
						if (ImageViewer.getInstance().getStudyManager().markAsRead(f, study, true, true))
							{representativeStudy.setStatusRead(true);}
						}
					}
				});
			popup.add(item);
			}
		// The verified pair appears only when enableMarkAsVerified is on.
		if (ViewerSettings.getInstance().enableMarkAsVerified)
			{
			// The separator is added only if the read/unread pair came first, so the menu never
			// starts with one.
			if (created) popup.addSeparator();
			item = new JMenuItem(Messages.getPrimaryLogger().getString("findFrame.markSelAsUnverified"));
			item.addActionListener(new ActionListener()
				{@Override
				public void actionPerformed(ActionEvent event)
					{
	    			// Same screen lookup as in the read items.
	    			Point p = mouseEvent1.getPoint();
					SwingUtilities.convertPointToScreen(p, mouseEvent1.getComponent());
					Rectangle r = new Rectangle(p.x, p.y,1,1);
					ViewerFrame f = ImageViewer.getInstance().screenContaining(r);
					if (f == null) f = ImageViewer.getInstance().getFocusedScreen();
					Study2 representativeStudy = null;
					for (int i=0; i<studies1.size(); i++)
						{
						representativeStudy = studies1.get(i);
						Patient pn = (Patient) representativeStudy.getParent();
						// Same copying of patient and study fields as in the read items.
						Study study = new Study(AppState.getInstance().getStore().getPrimaryQueue(), "Study");
						//-----------------------------------------
						if (pn != null)
							{
							study.setPatientId(pn.getPatientId());
							study.setIssuerOfPatientId(pn.getIssuer());
							study.setPatientName(pn.getName());
							study.setPatientBirthDate(pn.getBirthDate());
							study.setPatientSex(pn.getSex());
							}
						study.setStudyUid(representativeStudy.getStudyInstanceUid());
						study.setStudyDescription(representativeStudy.getStudyDescription());
						study.setStudyDate(representativeStudy.getStudyDate());
						study.setStudyTime(representativeStudy.getStudyTime());
						study.setAccessionNumber(representativeStudy.getAccessionNumber());
						study.setCallingAeTitle(representativeStudy.getCallingAeTitle());
						study.setCalledAeTitle(representativeStudy.getCalledAeTitle());
						//-------------------------------------------------------------------------
						if (ImageViewer.getInstance().getStudyManager().markAsUnverified(f, study, true, true))
							{representativeStudy.setStatusVerified(false);}
						}
					}
				});
			popup.add(item);
			created = true;
			// Mirror of the unverified item, calling markAsVerified and setting the flag to true.
			item = new JMenuItem(Messages.getPrimaryLogger().getString("findFrame.markSelAsVerified"));
			item.addActionListener(new ActionListener()
				{@Override
				public void actionPerformed(ActionEvent event)
					{
	    			Point p = mouseEvent1.getPoint();
					SwingUtilities.convertPointToScreen(p, mouseEvent1.getComponent());
					Rectangle r = new Rectangle(p.x, p.y,1,1);
					ViewerFrame f = ImageViewer.getInstance().screenContaining(r);
					if (f == null) f = ImageViewer.getInstance().getFocusedScreen();
					Study2 representativeStudy = null;
					for (int i=0; i<studies1.size(); i++)
						{
						representativeStudy = studies1.get(i);
						Patient pn = (Patient) representativeStudy.getParent();
						// Same field copy as in the other three items.
						Study study = new Study(AppState.getInstance().getStore().getPrimaryQueue(), "Study");
						//-----------------------------------------
						if (pn != null)
							{
							study.setPatientId(pn.getPatientId());
							study.setIssuerOfPatientId(pn.getIssuer());
							study.setPatientName(pn.getName());
							study.setPatientBirthDate(pn.getBirthDate());
							study.setPatientSex(pn.getSex());
							}
						study.setStudyUid(representativeStudy.getStudyInstanceUid());
						study.setStudyDescription(representativeStudy.getStudyDescription());
						study.setStudyDate(representativeStudy.getStudyDate());
						study.setStudyTime(representativeStudy.getStudyTime());
						study.setAccessionNumber(representativeStudy.getAccessionNumber());
						study.setCallingAeTitle(representativeStudy.getCallingAeTitle());
						study.setCalledAeTitle(representativeStudy.getCalledAeTitle());
						//-------------------------------------------------------------------------
						if (ImageViewer.getInstance().getStudyManager().markAsVerified(f, study, true, true))
							{representativeStudy.setStatusVerified(true);}
						}
					}
				});
			popup.add(item);
			created = true;
			}
		// The event's coordinates are applied relative to the table.
		if (created) popup.show(this.view, mouseEvent.getX(), mouseEvent.getY());
		}
	//----------------------------------------------------------------------------
	@Override
	public void onSeriesReleased(MouseEvent event, SeriesNode series, ArrayList<SeriesNode> selectedSeries) {}
	//----------------------------------------------------------------------------
	@Override
	public void onObjectReleased(MouseEvent event, DicomRecord obj, ArrayList<DicomRecord> selected) {}
	//---------------------------------------------------------------------------
	@Override
	public void selectPatient(Patient patient)
		{
		// The job is handed to the component manager first, then given its root and started.
		SeriesRetrieveJob job = new SeriesRetrieveJob(this.view.getSource());
		this.viewer.getComponentManager().addTask(job);
		job.setRoot(patient);
		job.setQueryChildren(false); // query only the patient (ignore sub-objects)
		job.start();
		}
	//---------------------------------------------------------------------------
	@Override
	public void selectStudy(Study2 study)
		{
		// Same sequence as selectPatient, with the added wildcard modality.
		SeriesRetrieveJob job = new SeriesRetrieveJob(this.view.getSource());
		this.viewer.getComponentManager().addTask(job);
		job.setRoot(study);
		job.setQueryChildren(false); // query only the study (ignore sub-objects)
		job.setModality("*"); // send '*' instead of the study modality
		job.start();
		}
	//---------------------------------------------------------------------------
	@Override
	public void selectSeries(SeriesNode series)
		{
		// Same sequence as selectPatient, rooted at the series.
		SeriesRetrieveJob job = new SeriesRetrieveJob(this.view.getSource());
		this.viewer.getComponentManager().addTask(job);
		job.setRoot(series);
		job.setQueryChildren(false); // query only the series (ignore sub-objects)
		job.start();
		}
	//=======================================================================
	} // StudyMenuController
