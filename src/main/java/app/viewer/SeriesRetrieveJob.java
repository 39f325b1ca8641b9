/*
 * Runs one DICOM query against HTTP query services and fills a DicomTree with patient, study,
 * series and instance records. Callers set the search fields, either directly or through
 * applyCriteria, which turns match modes into wildcard patterns. They may also set a root record,
 * then call run: with a root, run expands that record's subtree under record locks; without one,
 * it queries patients or studies by the criteria and adds them to the tree. Each query method
 * posts a form to a configured address, follows redirects and passes the XML reply to a parse
 * method, which builds records not yet attached to the tree. Cancellation sets a flag that
 * isActive returns, and the working flag stops the nested loops.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ObservableThread;
import it.drarivo.imageviewer.listeners.MessageListener;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SeriesRetrieveJob extends ObservableThread
{
	private ImageViewer imageViewer = null;
	/**
	 * Set when run starts; getSpeed reports the milliseconds elapsed since then.
	 */
	private long startTime = 0;
	/**
	 * Set by shutdown, cleared at the start of run, and returned by isActive. Query, load and
	 * parse code read it to stop early and to suppress error notices.
	 */
	private boolean cancelled = false;
	/**
	 * Set only through setRunning; isBackground returns it unchanged.
	 */
	private boolean running = false;
	/**
	 * Starts true. The overridden fireProgress(Object, long, String) clears it and fireFinished
	 * sets it again. isHidden returns it only while the job is in the background.
	 */
	private boolean progressShown = true;

	/**
	 * The query methods take this monitor whenever they create, open or close the shared
	 * connection.
	 */
	private final Object lock2 = new Object();
	/**
	 * The connection of whichever query method is in progress. It is reset to null once the reply
	 * is read, or on error.
	 */
	private ResourceConnection connection = null;

	/**
	 * 0 = find, 1 = worklist, 2 = findPriors, as mapped by setQueryLevel. run checks for 0 to
	 * choose the patient-first path.
	 */
	private int queryLevel = 0;
	private String queryType = "find"; // "find" / "worklist" / "findPriors"
	/**
	 * Every search field is sent as a form parameter of the same meaning. "*" is the match-all
	 * default, and applyCriteria overwrites each field from a StudyFilter.
	 */
	private String patientID = "*";
	private String issuerOfPatientID = "*";
	private String patientName = "*";
	/**
	 * Date fields default to an empty string rather than "*". applyCriteria fills them with
	 * yyyyMMdd ranges of the form "from-", "-to" or "from-to".
	 */
	private String patientBirthdate = "";
	private String patientSex = "*";
	private String callingAETitle = "*";
	private String calledAETitle = "*";
	/**
	 * Copied from the filter unchanged, with no wildcard added.
	 */
	private String studyInstUIDs = "";
	private String studyDescription = "*";
	private String accessionNumber = "*";
	private String institutionName = "*";
	private String refPhysName = "*";
	private String studyDate = "";
	private String modality = "*";
	private String studyStatusRead = "*"; // values sent to the query service: "true", "false", "*"
	private String studyStatusDictated = "*";
	private String studyStatusTranscribed = "*";
	private String studyStatusRepPresent = "*";
	private String studyStatusRepComplete = "*";
	private String studyStatusVerified = "*";
	/**
	 * When true, run marks each new study as hidden instead of loading its series. The load
	 * methods query the server only for hidden records, so those series are fetched when the study
	 * is expanded later.
	 */
	private boolean loadChildren = true;
	/**
	 * Used only with a root: whether run also loads the levels below the root's direct children.
	 */
	private boolean queryChildren = false;
	/**
	 * Passed as the force argument for the root's own level. Deeper levels are loaded without
	 * force.
	 */
	private boolean forceReload = false;
	private int mergeMode = 0; // 0='overwrite', 1='add'
	/**
	 * When non-null, run expands this record instead of querying by the criteria fields.
	 */
	private DicomRecord root = null;
	/**
	 * The tree that receives records. It may be null: run and the load methods test it before they
	 * lock, add or clear.
	 */
	private DicomTree handler = null;
	/**
	 * Guard for every loop in run and in the load methods. Set true at the start of run, false
	 * once a cancel is seen or an exception is caught.
	 */
	private boolean working = false;

	/**
	 * Receive the TimestampedItems built by notifyListeners. This class sends only type 2, for
	 * error messages.
	 */
	private final ArrayList<TimestampedItemListener> queryListeners = new ArrayList<TimestampedItemListener>();
	/**
	 * Receive text progress through reportProgress, and finish signals through reportFailure, from
	 * fireProgress(String) and fireStatus.
	 */
	private final ArrayList<MessageListener> progressListeners = new ArrayList<MessageListener>();

	// //////////////////////////////////////////////////////////////////////////
	// ////////////////////////////// INITIALIZATION ////////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	public SeriesRetrieveJob(DicomTree dicomTree)
	{
		// The tree may be null; see the handler field.
		this.handler = dicomTree;
	}

	// //////////////////////////////////////////////////////////////////////////
	// /////////////////////// LISTENERS/EVENTS MANAGEMENT //////////////////////
	// //////////////////////////////////////////////////////////////////////////

	public void notifyListeners(int type, String msg)
	{
		// Dispatch runs under the list's own monitor. Listeners are therefore called on the
		// caller's thread, in the order they were added, and all share a single item.
		synchronized (queryListeners)
		{
			if (queryListeners.size() > 0)
			{
				TimestampedItem item2 = new TimestampedItem(type, msg);
				for (int i = 0; i < queryListeners.size(); i++)
				{
					TimestampedItemListener listener3 = (TimestampedItemListener) queryListeners.get(i);
					listener3.onItem(item2);
				}
			}
		}
	}

	public void addProgressListener(MessageListener l)
	{
		synchronized (progressListeners)
		{
			// Registration takes the same monitor that fireProgress and fireStatus hold while they
			// iterate.
			progressListeners.add(l);
		}
	}

	/**
	 * Goes only to MessageListeners. The inherited observer channel is reached through the
	 * protected fireProgress(Object, long, String) overload below.
	 */
	public void fireProgress(String msg)
	{
		synchronized (progressListeners)
		{
			for (int i = 0; i < progressListeners.size(); i++)
			{
				MessageListener l = (MessageListener) progressListeners.get(i);
				l.reportProgress(msg);
			}
		}
	}

	/**
	 * Forwards msg to each listener's reportFailure. run and shutdown call it with "QUERY_THREAD"
	 * when they end.
	 */
	public void fireStatus(String msg)
	{
		synchronized (progressListeners)
		{
			for (int i = 0; i < progressListeners.size(); i++)
			{
				MessageListener l = (MessageListener) progressListeners.get(i);
				l.reportFailure(msg);
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// /////////////////////////// JOB INTERFACE MANAGEMENT /////////////////////
	// //////////////////////////////////////////////////////////////////////////

	// ===================================== task
	@Override
	public String getName()
	{
		return "QueryServerHelper";
	}

	@Override
	public boolean isRunning()
	{
		return true;
	}

	@Override
	public long getSpeed()
	{
		// Before run has started, startTime is 0, so this returns the current epoch time in
		// milliseconds.
		return System.currentTimeMillis() - startTime;
	}

	@Override
	public long getElapsedTime()
	{
		return -1;
	}

	// ===================================== progress
	@Override
	public long getProgress()
	{
		// Progress is not measured. Total is -1 and progress is Long.MAX_VALUE, which matches the
		// Long.MAX_VALUE passed to fireProgress and fireStep throughout this class.
		return Long.MAX_VALUE;
	}

	@Override
	public long getTotal()
	{
		return -1;
	}

	// ===================================== hidden/background
	@Override
	public boolean isBackground()
	{
		return running;
	}

	@Override
	public boolean isHidden()
	{
		// Example: with running true and no observer progress event since the last finish,
		// progressShown is true and the job is hidden. After fireProgress(this, ...) it becomes
		// visible until fireFinished.
		if (isBackground() == false)
			return false;
		else
			return progressShown;
	}
	
	@Override
	protected void fireProgress(Object source, long total, String msg)
	{
		// The flag is cleared before the event goes out, so observers that query isHidden while
		// handling the event already see false.
		progressShown = false;
		super.fireProgress(source, total, msg);
	}
	
	@Override
	protected void fireFinished(Object source, String msg)
	{
		// Set before the finish event, for the same reason as in fireProgress.
		progressShown = true;
		super.fireFinished(source, msg);
	}

	// //////////////////////////////////////////////////////////////////////////
	// //////////////////////////// JOB SPECIFIC ACCESSORS //////////////////////
	// //////////////////////////////////////////////////////////////////////////

	public String getPatientID()
	{
		// The getters return the stored patterns exactly as they will be sent, including any
		// wildcards added by applyCriteria.
		return patientID;
	}

	public String getIssuerOfPatientID()
	{
		return issuerOfPatientID;
	}

	public String getPatientName()
	{
		return patientName;
	}

	public String getPatientBirthdate()
	{
		return patientBirthdate;
	}

	public String getPatientSex()
	{
		return patientSex;
	}

	public String getCallingAETitle()
	{
		return callingAETitle;
	}

	public String getCalledAETitle()
	{
		return calledAETitle;
	}

	public String getStudyInstUIDs()
	{
		return studyInstUIDs;
	}

	public String getStudyDescription()
	{
		return studyDescription;
	}

	public String getAccessionNumber()
	{
		return accessionNumber;
	}

	public String getRefPhysName()
	{
		return refPhysName;
	}

	public String getStudyDate()
	{
		return studyDate;
	}

	public String getModality()
	{
		return modality;
	}

	public String getStudyStatusRead()
	{
		return studyStatusRead;
	}

	public String getStudyStatusDictated()
	{
		return studyStatusDictated;
	}

	public String getStudyStatusTranscribed()
	{
		return studyStatusTranscribed;
	}

	public String getStudyStatusRepPresent()
	{
		return studyStatusRepPresent;
	}

	public String getStudyStatusRepComplete()
	{
		return studyStatusRepComplete;
	}

	public String getStudyStatusVerified()
	{
		return studyStatusVerified;
	}

	// //////////////////////////////////////////////////////////////////////////
	// ////////////////////////////// JOB MANAGEMENT ////////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	@Override
	public void shutdown()
	{
		// The flag is raised before the interrupt, so any query or parse code woken by the
		// interrupt already sees isActive true and skips error notices.
		cancelled = true;
		try
		{
			Thread t = getThread();
			if (t != null && t.isAlive())
				t.interrupt();
		}
		catch (Throwable e)
		{
		}

		// run also fires this same pair when it returns, so listeners can receive it twice for one
		// cancelled job.
		fireFinished(this, "");
		fireStatus("QUERY_THREAD");
	}

	// +++++++++++++++
	@Override
	public boolean isActive()
	{
		// A true result means the job was cancelled. Every caller in this class treats it as a
		// signal to stop.
		return cancelled;
	}

	// +++++++++++++++
	public void setRunning(boolean value)
	{
		this.running = value;
	}

	// +++++++++++++++
	public DicomTree getHandler()
	{
		return handler;
	}

	// +++++++++++++++
	public void setQueryLevel(int queryLevel)
	{
		// Example: setQueryLevel(2), as used by queryPatient, sends QueryType "findPriors". Any
		// level other than 0, 1 or 2 sends an empty QueryType.
		this.queryLevel = queryLevel;
		if (this.queryLevel == 0)
			queryType = "find";
		else if (this.queryLevel == 2)
			queryType = "findPriors";
		else if (this.queryLevel == 1) // WORKLIST
			queryType = "worklist";
		else
			queryType = "";
	}

	// +++++++++++++++
	public void setLoadChildren(boolean value)
	{
		this.loadChildren = value;
	}

	// +++++++++++++++
	public void setQueryChildren(boolean value)
	{
		this.queryChildren = value;
	}

	// +++++++++++++++
	public void setForceReload(boolean value)
	{
		this.forceReload = value;
	}

	// +++++++++++++++
	public void setMergeMode(int mergeMode)
	{
		// 0 removes existing children before a forced reload. 1 keeps them and copies the fresh
		// values onto the matching records.
		this.mergeMode = mergeMode;
	}

	// +++++++++++++++
	public void setRoot(DicomRecord root)
	{
		// A Patient, Study2 or SeriesNode selects the matching branch of run. A record of any
		// other type leads only to the start and finish events.
		this.root = root;
	}

	// //////////////////////////////////////////////////////////////////////////
	// ///////////////////////// MISCELLANEOUS METHODS //////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	public void applyCriteria(StudyFilter criteria)
	{
		// Match codes for the text fields: 0 = prefix, 1 = contains, any other value = exact. For
		// the name "Smi" they give "Smi*", "*Smi*" and "Smi". For code 0, an empty value already
		// becomes "*" without a length check.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

		// ===================================== patient name
		if (criteria.getPatientNameMatch() == 0) // left part
			patientName = criteria.getPatientName() + "*";
		else if (criteria.getPatientNameMatch() == 1) // any part
		{
			// Without this check, an empty value under code 1 would become "**" instead of a
			// single "*".
			if (criteria.getPatientName().length() > 0)
				patientName = "*" + criteria.getPatientName() + "*";
			else
				patientName = "*";
		}
		else // full
		{
			// Under exact match, an empty value falls back to "*" so that the field matches
			// anything.
			if (criteria.getPatientName().length() > 0)
				patientName = criteria.getPatientName();
			else
				patientName = "*";
		}

		// ===================================== patient id
		if (criteria.getPatientIDMatch() == 0) // left part
			patientID = criteria.getPatientID() + "*";
		else if (criteria.getPatientIDMatch() == 1) // any part
		{
			// Same prefix, contains and exact rules as for the patient name.
			if (criteria.getPatientID().length() > 0)
				patientID = "*" + criteria.getPatientID() + "*";
			else
				patientID = "*";
		}
		else // full
		{
			if (criteria.getPatientID().length() > 0)
				patientID = criteria.getPatientID();
			else
				patientID = "*";
		}

		// ===================================== patient birthdate
		patientBirthdate = "";
		// Range building: from only gives "19800101-", to only gives "-19901231", both give
		// "19800101-19901231", and neither leaves "".
		if (criteria.getBirthdateFrom() != null)
		{
			String bd = sdf.format(criteria.getBirthdateFrom());
			patientBirthdate = bd;
			patientBirthdate += "-";
		}

		if (criteria.getBirthdateTo() != null)
		{
			String bd = "";
			// A leading dash is added only when no from date was written, because the from branch
			// already ends with one.
			if (patientBirthdate.length() == 0)
				patientBirthdate += "-";
			bd = sdf.format(criteria.getBirthdateTo());
			patientBirthdate += bd;
		}

		// ===================================== issuer of patient id
		if (criteria.getIssuerOfPatientIDMatch() == 0)
			issuerOfPatientID = criteria.getIssuerOfPatientID() + "*";
		else if (criteria.getIssuerOfPatientIDMatch() == 1)
		{
			// Same match rules as for the patient name, applied to the issuer.
			if (criteria.getIssuerOfPatientID().length() > 0)
				issuerOfPatientID = "*" + criteria.getIssuerOfPatientID() + "*";
			else
				issuerOfPatientID = "*";
		}
		else
		{
			if (criteria.getIssuerOfPatientID().length() > 0)
				issuerOfPatientID = criteria.getIssuerOfPatientID();
			else
				issuerOfPatientID = "*";
		}

		// ===================================== accession number
		if (criteria.getAccNumMatch() == 0)
			accessionNumber = criteria.getAccNum() + "*";
		else if (criteria.getAccNumMatch() == 1)
		{
			// Same match rules, applied to the accession number.
			if (criteria.getAccNum().length() > 0)
				accessionNumber = "*" + criteria.getAccNum() + "*";
			else
				accessionNumber = "*";
		}
		else
		{
			if (criteria.getAccNum().length() > 0)
				accessionNumber = criteria.getAccNum();
			else
				accessionNumber = "*";
		}

		// ===================================== institution name
		if (criteria.getSeriesDescrMatch() == 0)
			institutionName = criteria.getSeriesDescr() + "*";
		else if (criteria.getSeriesDescrMatch() == 1)
		{
			// institutionName takes its pattern from the filter's SeriesDescr value and
			// SeriesDescr match code.
			if (criteria.getSeriesDescr().length() > 0)
				institutionName = "*" + criteria.getSeriesDescr() + "*";
			else
				institutionName = "*";
		}
		else
		{
			if (criteria.getSeriesDescr().length() > 0)
				institutionName = criteria.getSeriesDescr();
			else
				institutionName = "*";
		}

		// ===================================== study instance uid
		studyInstUIDs = criteria.getStudyUIDs();

		// ===================================== study description
		if (criteria.getStudyDescrMatch() == 0)
			studyDescription = criteria.getStudyDescr() + "*";
		else if (criteria.getStudyDescrMatch() == 1)
		{
			// Same match rules, applied to the study description.
			if (criteria.getStudyDescr().length() > 0)
				studyDescription = "*" + criteria.getStudyDescr() + "*";
			else
				studyDescription = "*";
		}
		else
		{
			if (criteria.getStudyDescr().length() > 0)
				studyDescription = criteria.getStudyDescr();
			else
				studyDescription = "*";
		}

		// ===================================== study date
		studyDate = "";
		// Same range format as the birthdate, built from the filter's study date limits.
		if (criteria.getDateFrom() != null)
		{
			String d = sdf.format(criteria.getDateFrom());
			studyDate = d;
			studyDate += "-";
		}

		if (criteria.getDateTo() != null)
		{
			String d = "";
			if (studyDate.length() == 0)
				studyDate += "-";
			d = sdf.format(criteria.getDateTo());
			studyDate += d;
		}

		// ===================================== modality
		if (criteria.getModality().length() == 0)
			modality = "*";
		else
			modality = criteria.getModality();

		// ===================================== calling aetitle
		if (criteria.getCallingAE().length() == 0)
			callingAETitle = "*";
		else
			callingAETitle = criteria.getCallingAE();

		// ===================================== called aetitle
		if (criteria.getCalledAE().length() == 0)
			calledAETitle = "*";
		else
			calledAETitle = criteria.getCalledAE();

		// ===================================== referring physician
		if (criteria.getRefPhysNameMatch() == 0)
			refPhysName = criteria.getRefPhysName() + "*";
		else if (criteria.getRefPhysNameMatch() == 1)
		{
			// Same match rules, applied to the referring physician.
			if (criteria.getRefPhysName().length() > 0)
				refPhysName = "*" + criteria.getRefPhysName() + "*";
			else
				refPhysName = "*";
		}
		else
		{
			if (criteria.getRefPhysName().length() > 0)
				refPhysName = criteria.getRefPhysName();
			else
				refPhysName = "*";
		}

		// ===================================== status flags
		studyStatusRead = SeriesRetrieveJob.toBooleanFilter(criteria.getReadStatus());
		studyStatusDictated = SeriesRetrieveJob.toBooleanFilter(criteria.getDictatedStatus());
		studyStatusTranscribed = SeriesRetrieveJob.toBooleanFilter(criteria.getTranscribedStatus());
		studyStatusRepPresent = SeriesRetrieveJob.toBooleanFilter(criteria.getRepPresentStatus());
		studyStatusRepComplete = SeriesRetrieveJob.toBooleanFilter(criteria.getRepCompleteStatus());
		studyStatusVerified = SeriesRetrieveJob.toBooleanFilter(criteria.getVerifiedStatus());
	}
	
	/**
	 * 0 maps to "false" and 1 to "true". Any other value, such as -1 or 2, maps to the wildcard
	 * "*".
	 */
	public static String toBooleanFilter(int status)
	{
		String result = "";
		if (status==0)
			result = "false";
		else if (status==1)
			result = "true";
		else
			result = "*";
		return result;
	}

	@Override
	public void run()
	{
		// ===================================== initialization
		this.thread = Thread.currentThread();
		// Resetting the flag here means a cancel issued before run starts does not stop this run.
		cancelled = false;
		startTime = System.currentTimeMillis();
		// Two channels start here: MessageListeners receive "QUERY_THREAD", and the inherited
		// observer event also marks the job visible through progressShown.
		fireProgress("QUERY_THREAD");
		fireProgress(this, Long.MAX_VALUE, "");

		// Must be true before any load call, because every loop below tests it.
		working = true;
		try
		{
			// ===================================== query by context
			if (handler != null)
				handler.lock();

			// Context mode expands the given root. Lock order is always tree, then ancestor, then
			// child. Each record lock is released in a finally block, so an exception cannot leave
			// a record locked.
			if (root != null)
			{
				// Only the patient itself is locked, because it is the top of the chain.
				if (root instanceof Patient)
				{
					// ===================================== retrieve patient records
					Patient explicit = (Patient) root;
					try
					{
						explicit.lock();

						if (queryChildren)
						{
							// Studies honour forceReload. Series and instances below them use
							// force false, so only records still hidden are queried.
							Vector studies = loadStudies(explicit, this.forceReload);
							// The null test covers a failed query. Testing working on each pass
							// stops the rest of the loop once a load method has detected a cancel.
							for (int i = 0; studies != null && i < studies.size() && working; i++)
							{
								Study2 study = (Study2) studies.elementAt(i);
								try
								{
									study.lock();

									Vector series = loadSeries(study, false);
									for (int j = 0; series != null && j < series.size() && working; j++)
									{
										SeriesNode ss = (SeriesNode) series.elementAt(j);
										try
										{
											ss.lock();

											// retrieve instances
											loadInstances(ss, false);
										}
										finally
										{
											ss.unlock();
										}
									}
								}
								finally
								{
									study.unlock();
								}
							}
						}
					}
					finally
					{
						explicit.unlock();
					}
				}
				else if (root instanceof Study2)
				{
					// ===================================== retrieve study records
					Study2 explisid = (Study2) root;
					try
					{
						// acquireChain locks the study first, then its patient and any further
						// ancestors.
						acquireChain(explisid);

						// The root's series are always loaded; the instances below them only when
						// queryChildren is set.
						Vector series = loadSeries(explisid, forceReload);
						if (this.queryChildren)
						{
							for (int i = 0; series != null && i < series.size() && working; i++)
							{
								SeriesNode ss = (SeriesNode) series.elementAt(i);
								try
								{
									ss.lock();

									// retrieve instances
									loadInstances(ss, false);
								}
								finally
								{
									ss.unlock();
								}
							}
						}
					}
					finally
					{
						releaseChain(explisid);
					}
				}
				else if (root instanceof SeriesNode)
				{
					// ===================================== retrieve series records
					SeriesNode series = (SeriesNode) root;
					try
					{
						// Locks the series, its study and its patient before the instances are
						// loaded.
						acquireChain(series);

						// retrieve instances
						loadInstances(series, forceReload);
					}
					finally
					{
						releaseChain(series);
					}
				}
			}
			// =====================================
			// query by criteria
			else
			{
				// The patient-first path is taken only when studyRootName equals "PatientRoot",
				// ignoring case, and the level is find (0). Worklist and prior queries always go
				// study-first.
				if (Settings.getInstance().studyRootName.equalsIgnoreCase("PatientRoot") && queryLevel == 0)
				{
					// If the job was cancelled during the request, the tree is cleared and working
					// is set false, so the loop below does not start.
					Vector patients = queryPatients();
					if (this.isActive())
					{
						if (handler != null)
							handler.clear();
						working = false;
					}

					for (int i = 0; patients != null && i < patients.size() && working; i++)
					{
						Patient pat = (Patient) patients.elementAt(i);
						// From here on, the record returned by addEntry is used, so locks and
						// children apply to the instance held in the tree.
						if (handler != null)
							pat = (Patient) handler.addEntry(pat);

						try
						{
							pat.lock();

							// Studies are always forced on this path. With mergeMode 0 this
							// replaces whatever the patient held before.
							Vector studies = loadStudies(pat, true);
							for (int j = 0; studies != null && j < studies.size() && working; j++)
							{
								Study2 study = (Study2) studies.elementAt(j);
								try
								{
									study.lock();

									// false loads series and instances at once, all forced. true
									// leaves the study hidden, so a later root-based run on it
									// will query its series.
									if (loadChildren == false)
									{
										Vector series = loadSeries(study, true);
										for (int k = 0; series != null && k < series.size() && working; k++)
										{
											SeriesNode ss = (SeriesNode) series.elementAt(k);
											try
											{
												ss.lock();

												loadInstances(ss, true);
											}
											finally
											{
												ss.unlock();
											}
										}
									}
									else
									{
										study.setHidden(true);
									}
								}
								finally
								{
									study.unlock();
								}
							}
						}
						finally
						{
							pat.unlock();
						}
					}
				}
				else
				{
					// With a null patient, parseStudies attaches every study to its own Patient
					// built from the same XML node. That is why getParent below is not null.
					Vector studies = queryStudies(null);
					if (this.isActive())
					{
						if (handler != null)
							handler.clear();
						working = false;
					}

					for (int j = 0; studies != null && j < studies.size() && working; j++)
					{
						Study2 stud = (Study2) studies.elementAt(j);

						// Each study's parent is merged into the tree first. The study is then
						// added under the patient the tree returned.
						Patient pat = (Patient) stud.getParent();
						if (handler != null)
							pat = (Patient) handler.addEntry(pat);

						Study2 study = (Study2) pat.addChild(stud);
						try
						{
							// Locks the study and then its tree patient, because addChild has just
							// reparented it.
							acquireChain(study);

							if (loadChildren == false)
							{
								Vector series = loadSeries(study, true);
								for (int k = 0; series != null && k < series.size() && working; k++)
								{
									SeriesNode ss = (SeriesNode) series.elementAt(k);
									try
									{
										ss.lock();

										loadInstances(ss, true);
									}
									finally
									{
										ss.unlock();
									}
								}
							}
							else
							{
								study.setHidden(true);
							}
						}
						finally
						{
							releaseChain(study);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure ends the run: the stack trace is printed, listeners get a type 2 message
			// and working is cleared. The finally block still unlocks the tree.
			e.printStackTrace();
			notifyListeners(2, Messages.getPrimaryLogger().getMessage("err.dlg.queryUnexpectedErr.msg"));
			working = false;
		}
		finally
		{
			// Pairs with the tree lock taken at the start of the try block.
			if (handler != null)
				handler.unlock();
		}

		// Reached after success, cancellation or a caught exception alike.
		fireFinished(this, "");
		fireStatus("QUERY_THREAD");
	}

	// +++++++++++++
	private void acquireChain(DicomRecord record)
	{
		// Walks from the record up through getParent, locking each level, until it reaches a
		// record with no parent.
		DicomRecord rr = record;
		while (rr != null)
		{
			rr.lock();
			rr = rr.getParent();
		}
	}

	// +++++++++++++
	private void releaseChain(DicomRecord record)
	{
		// Unlocks in the same child-to-parent order that acquireChain used for locking.
		DicomRecord rr = record;
		while (rr != null)
		{
			rr.unlock();
			rr = rr.getParent();
		}
	}

	// +++++++++++++
	private Vector loadStudies(Patient patient, boolean force)
	{
		// Queries the server only when the patient is hidden or force is set. Otherwise it returns
		// the existing children from sortedChildren(true, null) without a request.
		Vector studies = null;
		if (patient.isHidden() || force)
		{
			// In overwrite mode a forced reload starts from an empty patient. In add mode the
			// existing studies stay and are matched by addChild.
			if (force && mergeMode == 0)
				patient.removeAllChildren();

			studies = queryStudies(patient);
			if (this.isActive())
			{
				if (handler != null)
					handler.clear();

				working = false;
			}

			fireStep(this, Long.MAX_VALUE, Messages.getPrimaryLogger().getMessage("queryServerProgrFrame.addRecsProgressLabel"));
			// If the job was cancelled, this loop is skipped and the vector still holds detached
			// parsed records. Every caller also tests working, so those records are never used.
			for (int i = 0; studies != null && i < studies.size() && working; i++)
			{
				Study2 study = (Study2) studies.elementAt(i);
				// The element is replaced by the record returned from addChild, so the caller
				// works with the tree's instances. In add mode the fresh values are copied onto
				// them.
				Study2 exstudy = (Study2) patient.addChild(study);
				studies.setElementAt(exstudy, i);

				if (mergeMode == 1)
					exstudy.copyFrom(study);
				// Marks each study hidden so that its series are queried the first time loadSeries
				// reaches it.
				exstudy.setHidden(true);
			}
		}
		else
		{
			studies = patient.sortedChildren(true, null);
		}

		return studies;
	}
	
	// +++++++++++++
	private Vector loadSeries(Study2 study, boolean force)
	{
		Vector series = null;
		// Same rules as loadStudies, one level down: a hidden study or force triggers a query, and
		// otherwise the existing series are returned.
		if (study.isHidden() || force)
		{
			if (force && mergeMode == 0)
				study.removeAllChildren();

			series = querySeries(study);
			if (this.isActive())
			{
				if (handler != null)
					handler.clear();

				working = false;
			}

			fireStep(this, Long.MAX_VALUE, Messages.getPrimaryLogger().getMessage("queryServerProgrFrame.addRecsProgressLabel"));
			for (int k = 0; series != null && k < series.size() && working; k++)
			{
				SeriesNode serie = (SeriesNode) series.elementAt(k);
				// Element replacement and copying in add mode work as in loadStudies. Each series
				// is then hidden so that its instances load on demand.
				SeriesNode explisid = (SeriesNode) study.addChild(serie);
				series.setElementAt(explisid, k);

				if (mergeMode == 1)
					explisid.copyFrom(serie);
				explisid.setHidden(true);
			}
		}
		else
		{
			series = study.sortedChildren(true, null);
		}

		return series;
	}
	
	// +++++++++++++
	private Vector loadInstances(SeriesNode series, boolean force)
	{
		Vector instances = null;
		// Same rules again for instances. Instances are never marked hidden, because there is no
		// deeper level to load.
		if (series.isHidden() || force)
		{
			if (force && mergeMode == 0)
				series.removeAllChildren();

			instances = queryInstances(series);
			if (this.isActive())
			{
				if (handler != null)
					handler.clear();

				working = false;
			}

			fireStep(this, Long.MAX_VALUE, Messages.getPrimaryLogger().getMessage("queryServerProgrFrame.addRecsProgressLabel"));
			for (int i = 0; instances != null && i < instances.size() && working; i++)
			{
				DicomRecord inst = (DicomRecord) instances.elementAt(i);

				// The instance added to the series replaces the parsed one. In add mode the parsed
				// values are copied onto it.
				DicomRecord exinst2 = series.addChild(inst);
				instances.setElementAt(exinst2, i);

				if (mergeMode == 1)
				{
					exinst2.copyFrom(inst);
				}
			}
		}
		else
		{
			instances = series.sortedChildren(true, null);
		}

		return instances;
	}

	// //////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////// STATIC METHODS ////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	public static DicomTree queryPatient(Patient patient)
	{
		// Builds a separate tree holding the prior studies of one patient, and returns it once
		// filled.
		DicomTree dicomTree = new DicomTree();
		// The three settings checked are the addresses that queryStudies, querySeries and
		// queryInstances post to. If any of them is empty, the lookup uses only the local pipeline
		// tree.
		if (Settings.getInstance().remoteAeTitle.length() <= 0 || Settings.getInstance().localAeTitle.length() <= 0 || Settings.getInstance().callingAeTitle.length() <= 0)
		{
			DicomTree localTree = AppState.getInstance().getPipeline();
			Patient localPatient = (Patient) localTree.findEqualPatient(patient);
			if (localPatient != null)
			{
				// addEntry points the record at the new tree; the local record keeps its own.
				DicomTree fileSet = localPatient.getFileSet();
				// The patient keeps the file set it had before; the comment above explains why it
				// is restored.
				dicomTree.addEntry(localPatient);
				localPatient.setFileSet(fileSet);
			}

			return dicomTree;
		}

		// =====================================
		SeriesRetrieveJob job = new SeriesRetrieveJob(dicomTree);
		// The job is registered with the component manager before it runs, so it can report its
		// events there.
		ImageViewer.getInstance().getComponentManager().addTask(job);

		// Level 2 sends QueryType "findPriors". The send count decides which patient fields are
		// filled; fields not set keep their defaults, "*" or an empty birthdate. Example: case 4
		// sends only the ID, with the name left at "*".
		job.setQueryLevel(2);
		switch (ImplementationIdentity.getInstance().getSendCount())
		{
			case 1:
				job.setPatientID(patient.getPatientId());
				job.setIssuerOfPatientID(patient.getIssuer());
				job.setPatientName(patient.getName());
				break;
			case 2:
				job.setPatientID(patient.getPatientId());
				job.setIssuerOfPatientID(patient.getIssuer());
				job.setPatientBirthdate(patient.getBirthDate());
				break;
			case 3:
				job.setPatientID(patient.getPatientId());
				job.setIssuerOfPatientID(patient.getIssuer());
				job.setPatientName(patient.getName());
				job.setPatientBirthdate(patient.getBirthDate());
				job.setPatientSex(patient.getSex());
				break;
			case 4:
				job.setPatientID(patient.getPatientId());
				break;
			case 5:
				job.setPatientID(patient.getPatientId());
				job.setPatientName(patient.getName());
				break;
			case 6:
				job.setPatientID(patient.getPatientId());
				job.setPatientBirthdate(patient.getBirthDate());
				break;
			case 7:
				job.setPatientName(patient.getName());
				job.setPatientBirthdate(patient.getBirthDate());
				break;
			default:
				job.setPatientID(patient.getPatientId());
				job.setIssuerOfPatientID(patient.getIssuer());
				break;
		}

		// The date range is cleared so that priors of any date match.
		job.setStudyDate("");
		job.setCallingAETitle(patient.getCallingAeTitle());
		job.setCalledAETitle(patient.getCalledAeTitle());
		job.setModality("*");
		
		// With no root and a level other than 0, run takes the study-first path. Studies are added
		// in add mode and left hidden, so their series are fetched only on later expansion.
		job.setQueryChildren(false);
		job.setForceReload(true);
		job.setMergeMode(1);
		job.setLoadChildren(true);
		// run is called directly, so this method blocks the caller's thread until the query and
		// the tree filling are done.
		job.run();

		return dicomTree;
	}

	// //////////////////////////////////////////////////////////////////////////
	// ////////////////////////////// EXECUTION HELPER //////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	public Vector queryPatients()
	{
		Vector patients = null;
		// Every query method reports the same step label first, with Long.MAX_VALUE as its total.
		fireStep(this, Long.MAX_VALUE, Messages.getPrimaryLogger().getMessage("queryServerProgrFrame.instProgressLabel"));

		// The form carries QueryType, the session token and client session ID, both AE titles and
		// every patient and study search field. Status flags are not included.
		Properties parameters = new Properties();
		parameters.setProperty("QueryType", queryType);
		parameters.setProperty("AuthenticationToken", AppState.getInstance().getSessionId().getAuthToken());
		parameters.setProperty("CliSessID", AppState.getInstance().getSessionId().getCliSessionId());
		parameters.setProperty("CallingAETitle", this.callingAETitle);
		parameters.setProperty("CalledAETitle", this.calledAETitle);

		parameters.setProperty("PatientID", this.patientID);
		parameters.setProperty("IssuerOfPatientID", this.issuerOfPatientID);
		parameters.setProperty("PatientName", this.patientName);
		parameters.setProperty("PatientBirthdate", this.patientBirthdate);
		parameters.setProperty("PatientSex", this.patientSex);

		parameters.setProperty("StudyInstUIDs", this.studyInstUIDs);
		parameters.setProperty("StudyDescription", this.studyDescription);
		parameters.setProperty("AccessionNumber", this.accessionNumber);
		parameters.setProperty("InstitutionName", this.institutionName);
		parameters.setProperty("RefPhysName", this.refPhysName);
		parameters.setProperty("StudyDate", this.studyDate);
		parameters.setProperty("Modality", this.modality);

		try
		{
			// The address comes from the hostName setting.
			String url = Settings.getInstance().hostName;
			// One request per pass. If the server answers with a redirect, the connection is
			// closed and the same form is posted to the new address. The loop ends on the first
			// reply without a redirect.
			while (url != null)
			{
				synchronized (lock2)
				{
					connection = HttpFetch.openGet(url);
				}
				HttpFetch.writeForm(connection, parameters);
				synchronized (lock2)
				{
					connection.openWithTimeout(Settings.getInstance().timeoutMs);
				}

				URL redir = connection.getRedirectUrl();
				if (redir == null)
				{
					url = null;
				}
				else
				{
					connection.closeAll();
					connection = null;
					url = redir.toString();
				}
			}

			// Parses the final reply and then closes the connection under lock2.
			patients = this.parsePatients(connection.getInputStream());

			synchronized (lock2)
			{
				connection.closeAll();
				connection = null;
			}
		}
		catch (Exception e)
		{
			// The close is attempted with every error ignored. The connection notice is sent only
			// if the job was not cancelled, so failures that follow shutdown are not reported.
			e.printStackTrace();
			try
			{
				connection.closeAll();
			}
			catch (Throwable t)
			{
			}
			connection = null;

			if (this.isActive() == false)
				notifyListeners(2, Messages.getPrimaryLogger().getMessage("err.dlg.queryURLConnectionErr.msg"));
		}
		// Null after a request failure, but an empty vector when parsing fails. Callers accept
		// both, since their loops test for null and for size.
		return patients;
	}

	// +++++++++++++
	public Vector queryStudies(Patient patient)
	{
		Vector studies = null;
		fireStep(this, Long.MAX_VALUE, Messages.getPrimaryLogger().getMessage("queryServerProgrFrame.instProgressLabel"));

		Properties parameters = new Properties();
		parameters.setProperty("QueryType", queryType);
		parameters.setProperty("AuthenticationToken", AppState.getInstance().getSessionId().getAuthToken());
		parameters.setProperty("CliSessID", AppState.getInstance().getSessionId().getCliSessionId());
		parameters.setProperty("CallingAETitle", this.callingAETitle);
		parameters.setProperty("CalledAETitle", this.calledAETitle);

		// When expanding a known patient, its own ID and issuer replace the job's patterns. The
		// other patient fields are still sent as stored.
		if (patient != null)
		{
			parameters.setProperty("PatientID", patient.getPatientId());
			parameters.setProperty("IssuerOfPatientID", patient.getIssuer());
		}
		else
		{
			parameters.setProperty("PatientID", this.patientID);
			parameters.setProperty("IssuerOfPatientID", this.issuerOfPatientID);
		}
		parameters.setProperty("PatientName", this.patientName);
		parameters.setProperty("PatientBirthdate", this.patientBirthdate);
		parameters.setProperty("PatientSex", this.patientSex);

		parameters.setProperty("StudyInstUIDs", this.studyInstUIDs);
		parameters.setProperty("StudyDescription", this.studyDescription);
		parameters.setProperty("AccessionNumber", this.accessionNumber);
		parameters.setProperty("InstitutionName", this.institutionName);
		parameters.setProperty("RefPhysName", this.refPhysName);
		parameters.setProperty("StudyDate", this.studyDate);
		parameters.setProperty("Modality", this.modality);

		// Only the study query sends the six status flags built by toBooleanFilter.
		parameters.setProperty("StudyStatusRead", this.studyStatusRead);
		parameters.setProperty("StudyStatusDictated", this.studyStatusDictated);
		parameters.setProperty("StudyStatusTranscribed", this.studyStatusTranscribed);
		parameters.setProperty("StudyStatusRepPresent", this.studyStatusRepPresent);
		parameters.setProperty("StudyStatusRepComplete", this.studyStatusRepComplete);
		parameters.setProperty("StudyStatusVerified", this.studyStatusVerified);

		try
		{
			// The address comes from the remoteAeTitle setting. Redirects and cleanup work as in
			// queryPatients.
			String url = Settings.getInstance().remoteAeTitle;
			while (url != null)
			{
				synchronized (lock2)
				{
					connection = HttpFetch.openGet(url);
				}
				HttpFetch.writeForm(connection, parameters);
				synchronized (lock2)
				{
					connection.openWithTimeout(Settings.getInstance().timeoutMs);
				}

				URL redir = connection.getRedirectUrl();
				if (redir == null)
				{
					url = null;
				}
				else
				{
					connection.closeAll();
					connection = null;
					url = redir.toString();
				}
			}

			// Passing the patient tells parseStudies whether it must build a parent Patient for
			// each study.
			studies = this.parseStudies(connection.getInputStream(), patient);

			synchronized (lock2)
			{
				connection.closeAll();
				connection = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				connection.closeAll();
			}
			catch (Throwable t)
			{
			}
			connection = null;

			if (this.isActive() == false)
				notifyListeners(2, Messages.getPrimaryLogger().getMessage("err.dlg.queryURLConnectionErr.msg"));
		}
		return studies;
	}

	// +++++++++++++
	public Vector querySeries(Study2 study)
	{
		Vector series = null;
		fireStep(this, Long.MAX_VALUE, Messages.getPrimaryLogger().getMessage("queryServerProgrFrame.instProgressLabel"));

		// The study must already hang under a Patient; its ID and issuer are sent.
		Patient patient = (Patient) study.getParent();

		// An unset AE title (null, empty or "*") is taken from the study. This overwrites the job
		// field, so later queries in the same run send the adopted value. Example: job "*" and
		// study "AE1" gives "AE1" from then on.
		if (this.callingAETitle == null || this.callingAETitle.isEmpty() || this.callingAETitle.equals("*"))
		{
			String aetitle = study.getCallingAeTitle();
			if (aetitle != null && !aetitle.isEmpty() && !aetitle.equals("*"))
				this.callingAETitle = aetitle;
		}
		if (this.calledAETitle == null || this.calledAETitle.isEmpty() || this.calledAETitle.equals("*"))
		{
			String aetitle = study.getCalledAeTitle();
			if (aetitle != null && !aetitle.isEmpty() && !aetitle.equals("*"))
				this.calledAETitle = aetitle;
		}

		Properties parameters = new Properties();
		parameters.setProperty("QueryType", queryType);
		parameters.setProperty("AuthenticationToken", AppState.getInstance().getSessionId().getAuthToken());
		parameters.setProperty("CliSessID", AppState.getInstance().getSessionId().getCliSessionId());
		parameters.setProperty("PatientID", patient.getPatientId());
		parameters.setProperty("IssuerOfPatientID", patient.getIssuer());
		parameters.setProperty("StudyInstanceUID", study.getStudyInstanceUid());
		parameters.setProperty("CallingAETitle", this.callingAETitle);
		parameters.setProperty("CalledAETitle", this.calledAETitle);
		// Besides the identifiers, only institution and modality patterns narrow the series query.
		parameters.setProperty("InstitutionName", this.institutionName);
		parameters.setProperty("Modality", this.modality);
		try
		{
			// The address comes from the localAeTitle setting.
			String url = Settings.getInstance().localAeTitle;
			while (url != null)
			{
				synchronized (lock2)
				{
					connection = HttpFetch.openGet(url);
				}
				HttpFetch.writeForm(connection, parameters);
				synchronized (lock2)
				{
					connection.openWithTimeout(Settings.getInstance().timeoutMs);
				}

				URL redir = connection.getRedirectUrl();
				if (redir == null)
				{
					url = null;
				}
				else
				{
					connection.closeAll();
					connection = null;
					url = redir.toString();
				}
			}

			series = this.parseSeries(connection.getInputStream(), study);

			synchronized (lock2)
			{
				connection.closeAll();
				connection = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				connection.closeAll();
			}
			catch (Throwable t)
			{
			}
			connection = null;

			if (this.isActive() == false)
				notifyListeners(2, Messages.getPrimaryLogger().getMessage("err.dlg.queryURLConnectionErr.msg"));
		}
		return series;
	}

	// +++++++++++++
	public Vector queryInstances(SeriesNode series)
	{
		Vector instances = null;
		fireStep(this, Long.MAX_VALUE, Messages.getPrimaryLogger().getMessage("queryServerProgrFrame.instProgressLabel"));

		// The series must sit under a study that sits under a patient, so that all three UIDs can
		// be sent.
		Study2 study = (Study2) series.getParent();
		Patient patient = (Patient) study.getParent();
		
		// Same AE title adoption as in querySeries, also taken from the parent study.
		if (this.callingAETitle == null || this.callingAETitle.isEmpty() || this.callingAETitle.equals("*"))
		{
			String aetitle = study.getCallingAeTitle();
			if (aetitle != null && !aetitle.isEmpty() && !aetitle.equals("*"))
				this.callingAETitle = aetitle;
		}
		if (this.calledAETitle == null || this.calledAETitle.isEmpty() || this.calledAETitle.equals("*"))
		{
			String aetitle = study.getCalledAeTitle();
			if (aetitle != null && !aetitle.isEmpty() && !aetitle.equals("*"))
				this.calledAETitle = aetitle;
		}

		Properties parameters = new Properties();
		parameters.setProperty("QueryType", queryType);
		parameters.setProperty("AuthenticationToken", AppState.getInstance().getSessionId().getAuthToken());
		parameters.setProperty("CliSessID", AppState.getInstance().getSessionId().getCliSessionId());
		parameters.setProperty("PatientID", patient.getPatientId());
		parameters.setProperty("IssuerOfPatientID", patient.getIssuer());
		parameters.setProperty("StudyInstanceUID", study.getStudyInstanceUid());
		parameters.setProperty("SeriesInstanceUID", series.getSeriesUid());
		parameters.setProperty("CallingAETitle", this.callingAETitle);
		parameters.setProperty("CalledAETitle", this.calledAETitle);
		
		try
		{
			// The address comes from the callingAeTitle setting.
			String url = Settings.getInstance().callingAeTitle;
			while (url != null)
			{
				synchronized (lock2)
				{
					connection = HttpFetch.openGet(url);
				}
				HttpFetch.writeForm(connection, parameters);
				synchronized (lock2)
				{
					connection.openWithTimeout(Settings.getInstance().timeoutMs);
				}

				URL redir = connection.getRedirectUrl();
				if (redir == null)
				{
					url = null;
				}
				else
				{
					connection.closeAll();
					connection = null;
					url = redir.toString();
				}
			}

			// The resolved AE titles are passed on, because parseInstances builds retrieval
			// addresses from them.
			instances = this.parseInstances(connection.getInputStream(), series, this.callingAETitle, this.calledAETitle);

			synchronized (lock2)
			{
				connection.closeAll();
				connection = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				connection.closeAll();
			}
			catch (Throwable t)
			{
			}
			connection = null;

			if (this.isActive() == false)
				notifyListeners(2, Messages.getPrimaryLogger().getMessage("err.dlg.queryURLConnectionErr.msg"));
		}
		return instances;
	}

	// //////////////////////////////// SETTERS //////////////////////////////
	// +++++++++++++
	public void setPatientID(String value)
	{
		// Plain setters. queryPatient uses them to send values exactly as given, without
		// applyCriteria's wildcard handling.
		patientID = value;
	}

	// +++++++++++++
	public void setIssuerOfPatientID(String value)
	{
		this.issuerOfPatientID = value;
	}

	// +++++++++++++
	public void setPatientName(String value)
	{
		patientName = value;
	}

	// +++++++++++++
	public void setPatientBirthdate(String value)
	{
		this.patientBirthdate = value;
	}

	// +++++++++++++
	public void setPatientSex(String value)
	{
		this.patientSex = value;
	}

	// +++++++++++++
	public void setCallingAETitle(String value)
	{
		callingAETitle = value;
	}

	// +++++++++++++
	public void setCalledAETitle(String value)
	{
		calledAETitle = value;
	}

	// +++++++++++++
	public void setStudyDescription(String value)
	{
		this.studyDescription = value;
	}

	// +++++++++++++
	public void setAccessionNumber(String value)
	{
		this.accessionNumber = value;
	}

	// +++++++++++++
	public void setInstitutionName(String value)
	{
		this.institutionName = value;
	}

	// +++++++++++++
	public void setRefPhysName(String value)
	{
		this.refPhysName = value;
	}

	// +++++++++++++
	public void setStudyDate(String value)
	{
		this.studyDate = value;
	}

	// +++++++++++++
	public void setModality(String value)
	{
		this.modality = value;
	}

	// //////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////// PARSE HELPER //////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	private Vector parsePatients(InputStream inputStream)
	{
		// A null stream gives an empty result without any notice.
		Vector out = new Vector();
		if (inputStream == null)
			return out;

		Document doc = null;
		try
		{
			DocumentBuilder builder = XmlUtils.createDocumentBuilder();
			doc = builder.parse(inputStream);
			// Cancellation is checked after the parse and again before each record is built.
			// Either check returns whatever was collected so far, without a notice.
			if (this.isActive() == true)
				return out;

			NodeList patientLevelNodes = doc.getElementsByTagName("PatientLevelResponse");
			// Exactly one PatientLevelResponse is required. Zero or several send an error notice
			// and give an empty result.
			if (patientLevelNodes.getLength() != 1)
			{
				notifyListeners(2, Messages.getPrimaryLogger().getMessage("err.dlg.queryURLResponseErr.msg"));
				return out;
			}

			// Patient elements are collected from anywhere in the document, not only under the
			// response element.
			NodeList patientList = doc.getElementsByTagName("Patient");
			for (int i = 0; i < patientList.getLength(); i++)
			{
				Node node = patientList.item(i);
				if (this.isActive() == true)
					return out;

				// Records are created for the tree but not added to it; run adds them through
				// addEntry.
				Patient patient = new Patient(handler);
				patient.readXml(node);
				out.addElement(patient);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (this.isActive() == false)
				notifyListeners(2, Messages.getPrimaryLogger().getMessage("err.dlg.queryURLResponseErr.msg"));
		}

		return out;
	}

	// +++++++++++++
	private Vector parseStudies(InputStream inputStream, Patient patient)
	{
		Vector out = new Vector();
		if (inputStream == null)
			return out;

		Document doc = null;
		try
		{
			DocumentBuilder builder = XmlUtils.createDocumentBuilder();
			doc = builder.parse(inputStream);
			if (isActive() == true)
				return out;

			// The same single-response rule as for patients, using StudyLevelResponse.
			NodeList studyLevelNodes = doc.getElementsByTagName("StudyLevelResponse");
			if (studyLevelNodes.getLength() != 1)
			{
				notifyListeners(2, Messages.getPrimaryLogger().getMessage("err.dlg.queryURLResponseErr.msg"));
				return out;
			}

			NodeList studies = doc.getElementsByTagName("Study");
			for (int i = 0; i < studies.getLength(); i++)
			{
				Node node = studies.item(i);
				if (this.isActive() == true)
					return out;

				Study2 study = new Study2(handler);
				study.readXml(node);
				// Studies that come back without usable AE titles inherit the job's titles.
				// querySeries and queryInstances can then adopt them later.
				if (study.getCallingAeTitle() == null || study.getCallingAeTitle().isEmpty() || study.getCallingAeTitle().equals("*"))
					study.setCallingAeTitle(this.callingAETitle);
				if (study.getCalledAeTitle() == null || study.getCalledAeTitle().isEmpty() || study.getCalledAeTitle().equals("*"))
					study.setCalledAeTitle(this.calledAETitle);

				// Only in criteria mode is a new Patient, read from the same node, attached to
				// each study. When a patient is given, the study stays detached until loadStudies
				// adds it.
				if (patient == null)
				{
					// each study gets its own parent patient read from the same node
					Patient studyPatient = new Patient(handler);
					studyPatient.readXml(node);
					studyPatient.addChild(study);
				}
				out.addElement(study);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (this.isActive() == false)
				notifyListeners(2, Messages.getPrimaryLogger().getMessage("err.dlg.queryURLResponseErr.msg"));
		}

		return out;
	}

	// +++++++++++++
	private Vector parseSeries(InputStream inputStream, Study2 study)
	{
		Vector out = new Vector();
		if (inputStream == null)
			return out;

		Document doc;
		try
		{
			DocumentBuilder builder = XmlUtils.createDocumentBuilder();
			doc = builder.parse(inputStream);

			// Unlike the patient and study parsers, this one has no cancel checks, so an error
			// notice is sent even after shutdown.
			NodeList seriesLevelNodes = doc.getElementsByTagName("SeriesLevelResponse");

			if (seriesLevelNodes.getLength() != 1)
			{
				notifyListeners(2, Messages.getPrimaryLogger().getMessage("err.dlg.queryURLResponseErr.msg"));
				return out;
			}

			// Only direct children of the single response element are read, matched by the name
			// "Series" ignoring case.
			NodeList children = seriesLevelNodes.item(0).getChildNodes();
			for (int i = 0; i < children.getLength(); i++)
			{
				Node n2 = children.item(i);
				if (n2.getNodeName().equalsIgnoreCase("Series"))
				{
					SeriesNode series = new SeriesNode(this.handler);
					series.readXml(n2);
					out.addElement(series);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			notifyListeners(2, Messages.getPrimaryLogger().getMessage("err.dlg.queryURLResponseErr.msg"));
		}

		return out;
	}

	// +++++++++++++
	private Vector parseInstances(InputStream inputStream, SeriesNode series, String callingAETitle, String calledAETitle)
	{
		Vector out = new Vector();
		Study2 study = null;

		// The study is taken from the series before the null-stream check. Its UID is used only
		// when building retrieval addresses.
		if (series != null)
			study = (Study2) series.getParent();
		if (inputStream == null)
			return out;

		Document doc;
		try
		{
			DocumentBuilder builder = XmlUtils.createDocumentBuilder();
			doc = builder.parse(inputStream);

			NodeList instanceLevelNodes = doc.getElementsByTagName("InstanceLevelResponse");
			if (instanceLevelNodes.getLength() != 1)
			{
				notifyListeners(2, Messages.getPrimaryLogger().getMessage("err.dlg.queryURLResponseErr.msg"));
				return out;
			}

			// As for series, only direct children named "Instance" (ignoring case) are turned into
			// records.
			NodeList children = instanceLevelNodes.item(0).getChildNodes();
			for (int i = 0; i < children.getLength(); i++)
			{
				Node n2 = children.item(i);
				if (n2.getNodeName().equalsIgnoreCase("Instance"))
				{
					DicomRecord record = DicomRecord.fromXml(n2, handler);

					// If there is no series or study, the matching UID parameters are sent as
					// empty strings.
					String seriesUID = "";
					String studyUID = "";
					if (series != null)
						seriesUID = series.getSeriesUid();
					if (study != null)
						studyUID = study.getStudyInstanceUid();

					String filePath = record.getFilePath();
					if (filePath != null && filePath.length() != 0) // adapt URL to include AuthenticationToken and CliSessID 
					{
						// The token is appended only if neither "?AuthenticationToken=" nor
						// "&AuthenticationToken=" already appears. The separator depends on
						// whether the path already has a query part.
						boolean hasAuthenticationToken = (filePath.contains("?AuthenticationToken=") || filePath.contains("&AuthenticationToken="));
						if (!hasAuthenticationToken)
						{
							if (filePath.indexOf("?") != -1)
								filePath += "&";
							else
								filePath += "?";
							filePath += 
									"AuthenticationToken=" +
									URLEncoder.encode(AppState.getInstance().getSessionId().getAuthToken(), "UTF-8");
						}
						// The "?" check is repeated after the token was appended. If the token
						// added "?", the session ID then uses "&": for example "a" becomes
						// "a?AuthenticationToken=t&CliSessID=s".
						boolean hasCliSessID = (filePath.contains("?CliSessID=") || filePath.contains("&CliSessID="));
						if (!hasCliSessID)
						{
							if (filePath.contains("?"))
								filePath += "&";
							else
								filePath += "?";
							filePath += 
									"CliSessID=" +
									URLEncoder.encode(AppState.getInstance().getSessionId().getCliSessionId(), "UTF-8");
						}
						
						record.setFilePath(filePath);
					}
					else
					{
						// Without a path from the server, a retrieval address is built from the
						// tempDir setting. It gets "&" if tempDir already holds a "?", otherwise
						// "?".
						if (Settings.getInstance().tempDir.indexOf("?") != -1)
						{
							filePath = Settings.getInstance().tempDir + "&";
						}
						else
						{
							filePath = Settings.getInstance().tempDir + "?";
						}

						// Every value is URL-encoded as UTF-8. The SOP instance UID is sent twice,
						// as SOPInstanceUID and as objectUID.
						filePath += "SOPInstanceUID=" + 
								URLEncoder.encode(record.getSopInstanceUid(), "UTF-8");
						filePath += "&CallingAETitle=" +
								URLEncoder.encode(callingAETitle, "UTF-8");
						filePath += "&CalledAETitle=" +
								URLEncoder.encode(calledAETitle, "UTF-8");
						filePath += "&AuthenticationToken=" +
								URLEncoder.encode(AppState.getInstance().getSessionId().getAuthToken(), "UTF-8");
						filePath += "&CliSessID=" +
								URLEncoder.encode(AppState.getInstance().getSessionId().getCliSessionId(), "UTF-8");
						
						filePath += "&studyUID=" + 
								URLEncoder.encode(studyUID, "UTF-8");
						filePath += "&seriesUID=" + 
								URLEncoder.encode(seriesUID, "UTF-8");
						filePath += "&objectUID=" + 
								URLEncoder.encode(record.getSopInstanceUid(), "UTF-8");
						
						record.setFilePath(filePath);
					}
					// Records are returned detached; loadInstances adds them to the series.
					out.addElement(record);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A parse failure sends the notice whether or not the job was cancelled, and returns
			// the records collected so far.
			notifyListeners(2, Messages.getPrimaryLogger().getMessage("err.dlg.queryURLResponseErr.msg"));
		}

		return out;
	}
}
