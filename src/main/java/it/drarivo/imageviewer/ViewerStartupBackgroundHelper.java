/*
 * Runs the viewer's startup loading on its own thread, as a fixed sequence in which a stage can
 * end the run early. When a called AE title is set, a tree-building task runs first. Then the
 * selected DICOMDIR paths are scanned, then (with auto-load on) the recently loaded sets, then the
 * default layout is applied when the overlay setting is on. Last, the auto-load selector picks a
 * saved set or pipeline entry to open. Each scanner or task is registered with the viewer's
 * component manager before it runs, and AppState.flagD is set to true however run() ends.
 */
package it.drarivo.imageviewer;

import app.viewer.SeriesNode;
import app.viewer.ImageRecord;
import app.viewer.ItemList;
import app.viewer.AppState;
import app.viewer.Settings;
import app.viewer.StudyFilter;
import app.viewer.BuildInitialTreeTask;
import app.viewer.LoadFileSetScanner;
import app.viewer.LoadOptions;
import app.viewer.AppLogger;
import app.viewer.DebugLog;
import app.viewer.Patient;
import app.viewer.Study2;

import java.util.Vector;

public class ViewerStartupBackgroundHelper implements Runnable
{
	/**
	 * Viewer that every stage calls into for its component manager, panel manager, focused screen
	 * and study manager; set only by the constructor.
	 */
	private ImageViewer imageViewer = null;
	/**
	 * Set by start() and again as the first step of run(), so it holds the running thread even
	 * when run() is called directly.
	 */
	private Thread thread = null;

	public ViewerStartupBackgroundHelper(ImageViewer externalImageViewerReference)
	{
		this.imageViewer = externalImageViewerReference;
	}

	/**
	 * Each call makes and starts a new thread, named after this class and at normal priority, that
	 * runs the whole startup sequence; the thread is returned so the caller can wait on it.
	 */
	public Thread start()
	{
      	this.thread = new Thread(this, this.getClass().getSimpleName());
      	thread.setPriority(Thread.NORM_PRIORITY);
      	this.thread.start();
      	return this.thread;
	}

	@Override
	public void run()
	{
		AppLogger.getInstance().getLogConfig().log("ViewerStartupBackgroundHelper.run() - START");
		this.thread = Thread.currentThread();

		// Perform searching for files previously loaded
		try
		{
			DebugLog.log(imageViewer, "Find tree building thread started...");

			if (Settings.getInstance().calledAeTitle.length()>0)
			{
				BuildInitialTreeTask bitt = new BuildInitialTreeTask(imageViewer);
				imageViewer.getComponentManager().addTask(bitt);
				bitt.run();

				// A task still active after run() ends startup here: the finally block still sets
				// flagD, but the END log line is skipped.
				if (bitt.isActive())
				{
					return;
				}
			}

			// Null means no DICOMDIR paths were selected, and the sequence goes on; an active
			// scanner stops it, as with the tree task.
			LoadFileSetScanner lfss_dicomdir = loadDicomDirs();
			if (lfss_dicomdir != null && lfss_dicomdir.isActive())
			{
				return;
			}

			// Recent sets are rescanned only with auto-load on; loadRecentSets never returns null,
			// and an active scanner again ends the run.
			if (Settings.getInstance().isAutoLoad())
			{
				LoadFileSetScanner lfss_recent = loadRecentSets();
				if (lfss_recent != null && lfss_recent.isActive())
				{
					return;
				}
			}

			if (Settings.getInstance().showOverlay)
			{
				applyDefaultLayout();
			}

			// Manage startup load operations
			manageAutoLoadOnStartup();
		}
		finally
		{
			// In finally, so flagD becomes true on every exit: a normal end, any early return
			// above, or an exception.
			AppState.getInstance().flagD = true;
			DebugLog.log(imageViewer, "Exiting tree building thread (ImageViewerStartupBackgroundHelper)");
		}

		// Reached only when the try block finishes normally.
		AppLogger.getInstance().getLogConfig().log("ViewerStartupBackgroundHelper.run() - END");
	}




	/**
	 * Schedules a new StudyFilter on the panel manager and calls awaitDone() on the returned
	 * handle before going back to run(), which only then starts the auto-load step.
	 */
	private void applyDefaultLayout()
	{
		StudyFilter studies = new StudyFilter();
		imageViewer.getPanelManager().schedule(studies).awaitDone();
	}

    /**
     * Puts every path from Settings.selectedItems, in order, into one item list and scans it with
     * zip download off. Returns null, starting nothing, when that vector is null or empty.
     */
    private LoadFileSetScanner loadDicomDirs()
    {
    	LoadFileSetScanner lfss = null;

		Vector <String> dicomdirs = Settings.getInstance().selectedItems;
		if (dicomdirs!=null && !dicomdirs.isEmpty())
		{
			ItemList fileset = new ItemList("DICOMDIRs");
			for (int i=0; i<dicomdirs.size(); i++)
			{
				fileset.add(dicomdirs.elementAt(i), null);
			}
			lfss = new LoadFileSetScanner(imageViewer, null, fileset, false, null, false);

			// Registered with the component manager before its options are set and before scan()
			// runs, the same order used for each scanner here.
			imageViewer.getComponentManager().addTask(lfss);
			lfss.setDownloadZips(false);
			lfss.scan();
		}
		return lfss;
    }

    /**
     * Scans the value of Settings.cloneLoadedItems(), cast to a raw Vector, with zip download
     * following the auto-play setting. Always returns the scanner, never null.
     */
    private LoadFileSetScanner loadRecentSets()
    {
		Vector loadedRecords = (Vector)Settings.getInstance().cloneLoadedItems();
		LoadFileSetScanner lfss = new LoadFileSetScanner(imageViewer, null, loadedRecords, false, null, false);

		imageViewer.getComponentManager().addTask(lfss);
		lfss.setDownloadZips(Settings.getInstance().isAutoPlay());
		lfss.scan();
		return lfss;
    }

    /**
     * Starts the load chosen by the auto-load setting. A message left on the screen is closed first,
     * and every branch that finds nothing to load shows the nothing-to-load warning. A setting that matches
     * no branch loads nothing.
     */
    private void manageAutoLoadOnStartup()
    {
		AppLogger.getInstance().getLogConfig().log("ViewerStartupBackgroundHelper.manageAutoLoadOnStartup() - START");

    	imageViewer.getFocusedScreen().closeMessageDialog();

        // The selector string is read from getLastError(). Both it and the verify mode must be
        // non-null, since methods are called on them without a check.
        String autoLoad = Settings.getInstance().getLastError();
        String conflictManagement = Settings.getInstance().getVerifyMode();

        LoadOptions loadOptions = new LoadOptions();
        // Every job started below gets these options: a startup load, with the confirm-exit flag
        // copied from settings.
        loadOptions.setStartup(true);
        loadOptions.setConfirmExit(Settings.getInstance().isConfirmExit());
        // Case-insensitive mapping: Add gives conflict mode 1, RemExist 2, Ask 3; any other verify
        // mode leaves the mode LoadOptions had after construction.
        if (conflictManagement.equalsIgnoreCase("Add"))
        {
            loadOptions.setConflictMode(1);
        }
        else if (conflictManagement.equalsIgnoreCase("RemExist"))
        {
            loadOptions.setConflictMode(2);
        }
        else if (conflictManagement.equalsIgnoreCase("Ask"))
        {
            loadOptions.setConflictMode(3);
        }

        LoadFileSetScanner scanner = null;
        // The first matching branch wins. Named selectors match case-insensitively, while the
        // studyUID_, patientID_ and seriesUID_ prefixes use case-sensitive startsWith.
        if (autoLoad.equalsIgnoreCase("firstSet"))
        {
    		if (Settings.getInstance().getItemCount()>0)
    		{
			// Only the set at index 0 is loaded; the set scanners here are launched with start(),
			// not scan().
			scanner = new LoadFileSetScanner(imageViewer, loadOptions, Settings.getInstance().getItem(0),
					true, "LoadFirstSetOnStartup", true);
			imageViewer.getComponentManager().addTask(scanner);
			scanner.start();
    		}
    		else
    		{
    	    	imageViewer.getFocusedScreen().showNothingToLoadWarning();
    		}
        }
        else if (autoLoad.equalsIgnoreCase("allSets"))
        {
    	   	  if (Settings.getInstance().getItemCount()>0)
    	   	  {
		        	// Every saved set, from index 0 to getItemCount() - 1, goes into one vector so
		        	// that a single scanner loads them all.
		        	Vector<ItemList> recentSets = new Vector<ItemList>();
		            for (int i = 0; i < Settings.getInstance().getItemCount(); i++)
		            {
		            	recentSets.add(Settings.getInstance().getItem(i));
		            }

				scanner = new LoadFileSetScanner(imageViewer, loadOptions, recentSets,
						true, "LoadAllSetsOnStartup", true);
				imageViewer.getComponentManager().addTask(scanner);
				scanner.start();
    	   	  }
    	   	  else
    	   	  {
    	   	    imageViewer.getFocusedScreen().showNothingToLoadWarning();
    	   	  }
        }
        else if (autoLoad.equalsIgnoreCase("firstSeries"))
        {
        	SeriesNode firstSeries = null;
        	// Only element 0 of the SERIES entries is used; an empty vector leaves firstSeries
        	// null and shows the warning.
        	Vector series = AppState.getInstance().getPipeline().getEntries("SERIES");
            if (series.size() > 0)
            {
            	firstSeries = (SeriesNode) series.elementAt(0);
            }

            if (firstSeries!=null)
            {
				imageViewer.getStudyManager().startLoadJob(
						AppState.getInstance().getPipeline(), firstSeries,
						loadOptions,
						0, "*",
						"LoadFirstSeriesOnStartup", null,
						imageViewer.getFocusedScreen(), null);
            }
            else
            {
            	imageViewer.getFocusedScreen().showNothingToLoadWarning();
            }
        }
        else if (autoLoad.equalsIgnoreCase("firstStudy"))
        {
        	Study2 firstStudy = null;
        	Vector studies = AppState.getInstance().getPipeline().collectEntries("STUDY", true, null);
            if (studies.size() > 0)
            {
            	firstStudy = (Study2) studies.elementAt(0);
            }

            if (firstStudy!=null)
            {
				imageViewer.getStudyManager().startLoadJob(
						AppState.getInstance().getPipeline(), firstStudy,
						loadOptions,
						0, "*",
						"LoadFirstStudyOnStartup", null,
						imageViewer.getFocusedScreen(), null);
            }
            else
            {
            	imageViewer.getFocusedScreen().showNothingToLoadWarning();
            }
        }
        else if (autoLoad.equalsIgnoreCase("firstPatient"))
        {
        	Patient firstPatient = (Patient) AppState.getInstance().getPipeline().getFirstEntry("PATIENT");
            if (firstPatient!=null)
            {
				imageViewer.getStudyManager().startLoadJob(
						AppState.getInstance().getPipeline(), firstPatient,
						loadOptions,
						0, "*",
						"LoadFirstPatientOnStartup", null,
						imageViewer.getFocusedScreen(), null);
            }
            else
            {
            	imageViewer.getFocusedScreen().showNothingToLoadWarning();
            }
        }
        else if (autoLoad.equalsIgnoreCase("allSeries"))
        {
            // Here the target entry passed to startLoadJob is null, where the other branches pass
            // one patient, study, series or image.
            if(!AppState.getInstance().getPipeline().isEmpty())
            {
				imageViewer.getStudyManager().startLoadJob(
						AppState.getInstance().getPipeline(), null, loadOptions,
						0, "*",
						"LoadAllSeriesOnStartup", null,
						imageViewer.getFocusedScreen(), null);
            }
            else
            {
            	imageViewer.getFocusedScreen().showNothingToLoadWarning();
            }
        }
        else if (autoLoad.startsWith("studyUID_"))
        {
            String studyUID = "-";
            // The ID list is the text after the first underscore, which ends the prefix. An
            // autoLoad of exactly studyUID_ has nothing after it, so the placeholder - is looked
            // up instead.
            int start = autoLoad.indexOf("_");
            if (autoLoad.length() > (start + 1))
            {
                studyUID = autoLoad.substring(start + 1);
            }
            // The regex matches one backslash, so studyUID_1.2\3.4 yields the UIDs 1.2 and 3.4.
            String[] uids = studyUID.split("\\\\");
            
			boolean studyFound = false;
            // Each UID that is found starts its own load, and unknown UIDs are skipped.
            // The nothing-to-load warning is shown only when none is found.
            for (String uid : uids)
            {
	            Study2 study = AppState.getInstance().getPipeline().findStudy(uid);
	            if (study != null)
	            {
	            	studyFound = true;
					imageViewer.getStudyManager().startLoadJob(
							AppState.getInstance().getPipeline(), study,
							loadOptions,
							0, "*",
							"LoadStudyUIDOnStartup", null,
							imageViewer.getFocusedScreen(), null);
	            }
            }
            if(!studyFound)
            {
            	imageViewer.getFocusedScreen().showNothingToLoadWarning();
            }
        }
        else if (autoLoad.startsWith("patientID_"))
        {
            // Parsed like the study UID list: the text after the first underscore, split on
            // backslashes, with - when empty.
            String patientID = "-";
            int start = autoLoad.indexOf("_");
            if (autoLoad.length() > (start + 1))
            {
                patientID = autoLoad.substring(start + 1);
            }
            String[] ids = patientID.split("\\\\");
            
			boolean patientFound = false;
            for (String id : ids)
            {
				Patient patient = AppState.getInstance().getPipeline().findPatient(id);
	            if (patient != null)
	            {
	            	patientFound = true;
					imageViewer.getStudyManager().startLoadJob(
							AppState.getInstance().getPipeline(), patient,
							loadOptions,
							0, "*",
							"LoadPatientIDOnStartup", null,
							imageViewer.getFocusedScreen(), null);
	            }
            }
            if(!patientFound)
            {
            	imageViewer.getFocusedScreen().showNothingToLoadWarning();
            }
        }
        else if (autoLoad.equalsIgnoreCase("firstImage"))
        {
        	ImageRecord firstImage = (ImageRecord) AppState.getInstance().getPipeline().getFirstEntry("IMAGE");
            if (firstImage!=null)
            {
				imageViewer.getStudyManager().startLoadJob(
						AppState.getInstance().getPipeline(), firstImage,
						loadOptions,
						0, "*",
						"LoadFirstImageOnStartup", null,
						imageViewer.getFocusedScreen(), null);
            }
            else
            {
            	imageViewer.getFocusedScreen().showNothingToLoadWarning();
            }
        }
        else if (autoLoad.startsWith("seriesUID_"))
        {
            // Same parsing and per-UID loading as the studyUID_ branch, with each UID looked up
            // through findSeries.
            String seriesUID = "-";
            int start = autoLoad.indexOf("_");
            if (autoLoad.length() > (start + 1))
            {
                seriesUID = autoLoad.substring(start + 1);
            }
            String[] uids = seriesUID.split("\\\\");
            
			boolean seriesFound = false;
            for (String uid : uids)
            {
	            SeriesNode series = AppState.getInstance().getPipeline().findSeries(uid);
	            if (series != null)
	            {
	            	seriesFound = true;
					imageViewer.getStudyManager().startLoadJob(
							AppState.getInstance().getPipeline(), series,
							loadOptions,
							0, "*",
							"LoadSeriesUIDOnStartup", null,
							imageViewer.getFocusedScreen(), null);
	            }
            }
            if(!seriesFound)
            {
            	imageViewer.getFocusedScreen().showNothingToLoadWarning();
            }
        }

		AppLogger.getInstance().getLogConfig().log("ViewerStartupBackgroundHelper.manageAutoLoadOnStartup() - END");
    }

}
