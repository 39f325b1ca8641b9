/*
 * Holds a named set of search criteria for patients, studies and series, and decides which nodes
 * of the viewer's tree pass them. Each setter stores one criterion and raises that field's change
 * flag only when the value really differs. A non-empty criterion also clears the empty and blank
 * markers. notifyAndClear folds those flags into patient, study and series groups, calls the
 * weakly held listeners, and then clears the flags. matchesPatient and matchesStudy call each
 * other with a flag that stops after one step. writeXml and readXml store and restore the criteria
 * as child elements, and readXml ends with a notification.
 */
package app.viewer;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Only the listener list is guarded by a lock. The criteria fields and change flags are read and
 * written without synchronization.
 */
public class StudyFilter {
    /**
     * The name and the default marker sit outside the criteria: reset leaves them alone and the
     * match methods never read them.
     */
    private String filterName = "";
    private boolean defaultFilter = false;
    /**
     * Stays true until a setter stores a non-empty criterion. While it is true, matchesPatient,
     * matchesStudy and matchesItem accept everything. The setters only ever clear it, so reset is
     * the one place that sets it back to true.
     */
    private boolean empty = true;
    /**
     * Follows the same rule as empty, except that setCallingAE and setCalledAE do not clear it. If
     * only AE titles are set, blank stays true while empty becomes false.
     */
    private boolean blank = true;
	
    // filter properties
    private String patientName = "";
    private int patientNameMatch = 1;   // 0=starts with, 1=contains, 2=equal to
    /**
     * Each change flag is raised by its setter when the stored value actually changes.
     * notifyAndClear reads the flags, and clearChanges lowers them.
     */
    private boolean patientNameChanged = false;
    private String patientID = "";
    private int patientIDMatch = 1;
    private boolean patientIDChanged = false;
    /**
     * The birthdate bounds are inclusive; null leaves that side open. A patient whose birthdate
     * cannot be parsed fails any bound that is set.
     */
    private Date birthdateFrom = null;
    private boolean birthdateFromChanged = false;
    private Date birthdateTo = null;
    private boolean birthdateToChanged = false;
    private String issuerOfPatientID = "";
    private int issuerOfPatientIDMatch = 1;
    private boolean issuerChanged = false;
    /**
     * Holds one or more UIDs separated by single backslashes, split in matchesStudy. An empty
     * string disables the check.
     */
    private String studyUIDs = "";
    private boolean studyUIDsChanged = false;
    private String studyDescr = "";
    private int studyDescrMatch = 1;
    private boolean studyDescrChanged = false;	
    private String accNum = "";
    private int accNumMatch = 1;
    private boolean accNumChanged = false;
    private String refPhysName = "";
    private int refPhysNameMatch = 1;
    private boolean refPhysChanged = false;
    private int datePreset = 3;   // 0 = today, 1 = last 7 days, 2 = last 30 days, 3 = anytime, 4 = specified dates
    private Date dateFrom = null;
    private boolean dateFromChanged = false;
    private Date dateTo = null;
    private boolean dateToChanged = false;
    private String modality = "";
    private boolean modalityChanged = false;
    private String seriesDescr = "";
    private int seriesDescrMatch = 1;
    private boolean seriesChanged = false;
    private String callingAE = "";
    private boolean callingChanged = false;
    private String calledAE = "";
    private boolean calledChanged = false;
    /**
     * The six worklist statuses share one encoding: 2 accepts any study, 1 requires the study's
     * flag to be set, and 0 requires it to be clear. With a non-empty filter, any other value
     * rejects every study.
     */
    private int readStatus = 2;
    private int dictatedStatus = 2;
    private int transcribedStatus = 2;
    private int repPresentStatus = 2;
    private int repCompleteStatus = 2;
    private int verifiedStatus = 2;
    /**
     * One flag covers all six statuses and feeds the study group in notifyAndClear.
     */
    private boolean statusChanged = false;
    /**
     * These four settings are stored and read back, but no matching logic in this class consults
     * them.
     */
    private boolean autoCopyResults = false;
    private boolean autoCopyNewOnly = false;
    private long refreshSecs = 0;
    private boolean autoRefresh = false;
	
    /**
     * Wrapping the listener in a WeakReference means the list does not keep it reachable. No
     * duplicate check is made, so adding the same listener twice gives it two entries and two
     * callbacks per notification.
     */
    public void addListener(ViewStateListener l) {
        synchronized(listeners) {
            listeners.add(new WeakReference<ViewStateListener>(l));
        }
    }
	
    /**
     * Removes only the first entry whose listener equals the argument. Along the way it drops
     * entries whose referent has been collected. The lock is taken afresh for each step, so other
     * threads can interleave between steps.
     */
    public void removeListener(ViewStateListener l) {
        boolean isDone = false;
        int i = 0;
        while (!isDone) {
            synchronized(listeners) {
                if (i < listeners.size()) {
                    ViewStateListener listener = (ViewStateListener)(listeners.get(i).get());
                    if (listener != null) {
                        if (listener.equals(l)) {
                            listeners.remove(i);
                            isDone = true;
                        } else {
                            ++i;
                        }
                    } else {
                        // The index is not advanced here, because removing entry i shifts the next
                        // entry into slot i.
                        listeners.remove(i);
                    }
                } else {
                    isDone = true;
                }
            }
        }
    }
	
    /**
     * Walks the list by index. Entries whose referent has been collected are pruned, and each live
     * listener is called once with the three group flags.
     */
    public void notifyListeners(StudyFilter filter, boolean patientChanged, boolean studyChanged, boolean seriesChanged) {
        boolean done = false;
        int i = 0;
        while (!done) {
            ViewStateListener listener = null;
            // The lock is held only while fetching and pruning one entry, never during the
            // callback itself.
            synchronized(listeners) {
                if (i < listeners.size()) {
                    listener = listeners.get(i).get();
                    if (listener != null) {
                        ++i;
                    } else {
                        listeners.remove(i);
                    }
                } else {
                    done = true;
                }
            }
            // Calling the listener outside the synchronized block means a callback does not hold
            // the lock. Other threads can add or remove listeners while it runs.
            if (listener != null) {
                listener.onViewStateChanged(filter, patientChanged, studyChanged, seriesChanged);
            }
        }
    }	
	
    /**
     * Guarded by synchronizing on the list itself in all three listener methods.
     */
    protected final ArrayList<WeakReference<ViewStateListener>> listeners = new ArrayList<WeakReference<ViewStateListener>>();
	
    /**
     * Maps the match codes 0, 1 and 2 to localized labels for starts-with, contains and equal-to,
     * looked up through Messages.getPrimaryLogger(). Any other code yields "?".
     */
    public static String getMatchLabel(int match) {
        switch (match) {
            case 0:	
                return Messages.getPrimaryLogger().getString("findFrame.startsWithItemLabel");
            case 1:	
                return Messages.getPrimaryLogger().getString("findFrame.containsItemLabel");
            case 2:	
                return Messages.getPrimaryLogger().getString("findFrame.equalToItemLabel");
            default:	
                return "?";
        }
    }

    /**
     * Presets 0 to 3 return a fixed localized caption. Preset 4 builds the caption from the
     * hand-set bounds. An unknown preset yields "?".
     */
    public String getDateCaption() {
        switch (getDatePreset()) {
            case 0:	
                return Messages.getPrimaryLogger().getString("findFrame.todayCaption");
            case 1:	
                return Messages.getPrimaryLogger().getString("findFrame.lastWeekCaption");
            case 2:
                return Messages.getPrimaryLogger().getString("findFrame.lastMonthCaption");
            case 3:
                return Messages.getPrimaryLogger().getString("findFrame.anyDateCaption");
            case 4:
                // For preset 4, each bound that is present adds its localized label followed by
                // the date as four-digit year, month and day separated by dots. With both bounds
                // null the caption is an empty string.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
                String captionText = "";
                if (this.getDateFrom() != null) {
                    captionText += Messages.getPrimaryLogger().getString("findFrame.fromLabel");
                    captionText += " ";
                    captionText += formatter.format(this.getDateFrom());
                    // When only the lower bound is set, the caption ends with this trailing space.
                    captionText += " ";
                }
                if (this.getDateTo() != null) {
                    captionText += Messages.getPrimaryLogger().getString("findFrame.toLabel");
                    captionText += " ";
                    captionText += formatter.format(this.getDateTo());
                }
                return captionText;
            default:	
                return "?";
        }
    }

    /**
     * Builds the same from/to text as preset 4 of getDateCaption, but for the birthdate bounds. It
     * returns an empty string when both bounds are null.
     */
    public String getDateRangeText() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
        String captionText = "";
        if (this.getBirthdateFrom() != null) {
            captionText += Messages.getPrimaryLogger().getString("findFrame.fromLabel");
            captionText += " ";
            captionText += formatter.format(this.getBirthdateFrom());
            captionText += " ";
        }
        if (this.getBirthdateTo() != null) {
            captionText += Messages.getPrimaryLogger().getString("findFrame.toLabel");
            captionText += " ";
            captionText += formatter.format(this.getBirthdateTo());
        }
        return captionText;
    }
	
    /**
     * Lists each status that is constrained, separated by ", ". A status of 1 adds its caption, 0
     * adds the localized "not" word and then the caption, and 2 adds nothing. For example, read=1,
     * dictated=0 and the rest 2 gives "<read>, <not> <dictated>". With all six at 2 the result is
     * empty.
     */
    public String getWorklistCaption() {
        String captionText = "";
        if (readStatus == 1) {
            captionText += Messages.getPrimaryLogger().getString("findFrame.worklist.readCaption");
        } else if (readStatus == 0) {
            captionText += Messages.getPrimaryLogger().getString("findFilter.not");
            captionText += " ";
            captionText += Messages.getPrimaryLogger().getString("findFrame.worklist.readCaption");
        }
        if (dictatedStatus == 1) {
            // The separator is added only when something is already in the caption, so the text
            // never starts with a comma.
            if (!captionText.isEmpty()) captionText += ", ";
            captionText += Messages.getPrimaryLogger().getString("findFrame.worklist.dictatedCaption");
        } else if (dictatedStatus == 0) {
            if (!captionText.isEmpty()) captionText += ", ";
            captionText += Messages.getPrimaryLogger().getString("findFilter.not");
            captionText += " ";
            captionText += Messages.getPrimaryLogger().getString("findFrame.worklist.dictatedCaption");
        }
        if (transcribedStatus == 1) {
            if (!captionText.isEmpty()) captionText += ", ";
            captionText += Messages.getPrimaryLogger().getString("findFrame.worklist.transcribedCaption");
        } else if (transcribedStatus == 0) {
            if (!captionText.isEmpty()) captionText += ", ";
            captionText += Messages.getPrimaryLogger().getString("findFilter.not");
            captionText += " ";
            captionText += Messages.getPrimaryLogger().getString("findFrame.worklist.transcribedCaption");
        }
        if (repPresentStatus == 1) {
            if (!captionText.isEmpty()) captionText += ", ";
            captionText += Messages.getPrimaryLogger().getString("findFrame.worklist.repPresentCaption");
        } else if (repPresentStatus == 0) {
            if (!captionText.isEmpty()) captionText += ", ";
            captionText += Messages.getPrimaryLogger().getString("findFilter.not");
            captionText += " ";
            captionText += Messages.getPrimaryLogger().getString("findFrame.worklist.repPresentCaption");
        }
        if (repCompleteStatus == 1) {
            if (!captionText.isEmpty()) captionText += ", ";
            captionText += Messages.getPrimaryLogger().getString("findFrame.worklist.repCompleteCaption");
        } else if (repCompleteStatus == 0) {
            if (!captionText.isEmpty()) captionText += ", ";
            captionText += Messages.getPrimaryLogger().getString("findFilter.not");
            captionText += " ";
            captionText += Messages.getPrimaryLogger().getString("findFrame.worklist.repCompleteCaption");
        }
        if (verifiedStatus == 1) {
            if (!captionText.isEmpty()) captionText += ", ";
            captionText += Messages.getPrimaryLogger().getString("findFrame.worklist.verifiedCaption");
        } else if (verifiedStatus == 0) {
            if (!captionText.isEmpty()) captionText += ", ";
            captionText += Messages.getPrimaryLogger().getString("findFilter.not");
            captionText += " ";
            captionText += Messages.getPrimaryLogger().getString("findFrame.worklist.verifiedCaption");
        }
        return captionText;
    }
	
    public String getFilterName() {
        return filterName;
    }

    public boolean getDefaultFilter() {
        return defaultFilter;
    }
	
    public boolean getEmpty() {
        return empty;
    }

    public boolean getBlank() {
        return blank;
    }
	
    public String getPatientName() {
        return patientName;
    }
	
    public int getPatientNameMatch() {
        return patientNameMatch;
    }

    public String getPatientID() {
        return patientID;
    }
	
    public int getPatientIDMatch() {
        return patientIDMatch;
    }
	
    public String getIssuerOfPatientID() {
        return issuerOfPatientID;
    }
	
    public int getIssuerOfPatientIDMatch() {
        return issuerOfPatientIDMatch;
    }

    public Date getBirthdateFrom() {
        return birthdateFrom;
    }

    public Date getBirthdateTo() {
        return birthdateTo;
    }

    public String getStudyUIDs() {
        return studyUIDs;
    }
	
    public String getStudyDescr() {
        return studyDescr;
    }
	
    public int getStudyDescrMatch() {
        return studyDescrMatch;
    }

    public String getAccNum() {
        return accNum;
    }

    public int getAccNumMatch() {
        return accNumMatch;
    }
	
    public String getRefPhysName() {
        return refPhysName;
    }
	
    public int getRefPhysNameMatch() {
        return refPhysNameMatch;
    }

    public String getSeriesDescr() {
        return seriesDescr;
    }
	
    public int getSeriesDescrMatch() {
        return seriesDescrMatch;
    }
	
    public int getDatePreset() {
        return datePreset;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public String getModality() {
        return modality;
    }	

    public String getCallingAE() {
        return callingAE;
    }
	
    public String getCalledAE() {
        return calledAE;
    }
	
    public int getReadStatus() {
        return readStatus;
    }

    public int getDictatedStatus() {
        return dictatedStatus;
    }

    public int getTranscribedStatus() {
        return transcribedStatus;
    }
	
    public int getRepPresentStatus() {
        return repPresentStatus;
    }

    public int getRepCompleteStatus() {
        return repCompleteStatus;
    }
	
    public int getVerifiedStatus() {
        return verifiedStatus;
    }
	
    public boolean getAutoCopyResults() {
        return autoCopyResults;
    }

    public boolean getAutoCopyNewOnly() {
        return autoCopyNewOnly;
    }

    public long getRefreshSecs() {
        return refreshSecs;
    }
	
    public boolean getAutoRefresh() {
        return autoRefresh;
    }
	
    /**
     * Goes through the setters, so any field that actually changes back to its default raises its
     * change flag. A later notifyAndClear therefore tells listeners about the reset. The issuer,
     * study UIDs and series description fields are not touched here.
     */
    public void reset() {
        setPatientName("", 1);	
        setPatientID("", 1);
        setBirthdateFrom((Date)null);
        setBirthdateTo((Date)null);
        setStudyDescr("", 1);
        setAccNum("", 1);
        setRefPhysName("", 1);
        setModality("");	
        // Setting the preset to 3 clears the study date bounds through updateDateRange. The
        // explicit null calls below still matter when the preset was already 3 and the bounds were
        // set by hand.
        setDatePreset(3);
        setDateFrom((Date)null);
        setDateTo((Date)null);
        setStatuses(2, 2, 2, 2, 2, 2);	
        setCallingAE("");
        setCalledAE("");
        // Forced back to true at the end, because the setters above can only clear these markers,
        // never set them.
        empty = true;
        blank = true;
    }	

    /**
     * Lowers every change flag without notifying anyone. Call it after a notification, or to
     * discard pending changes.
     */
    public void clearChanges() {
        patientNameChanged = false;
        birthdateFromChanged = false;
        issuerChanged = false;	
        patientIDChanged = false;
        birthdateToChanged = false;
        studyUIDsChanged = false;		
        studyDescrChanged = false;
        accNumChanged = false;
        refPhysChanged = false;
        seriesChanged = false;
        dateFromChanged = false;
        dateToChanged = false;
        modalityChanged = false;
        statusChanged = false;
        callingChanged = false;
        calledChanged = false;
    }	

    public void setFilterName(String value) {
        this.filterName = value;
    }

    public void setDefaultFilter(boolean value) {
        this.defaultFilter = value;
    }

    /**
     * Only delegates to clearChanges.
     */
    public void resetChanges() {
        clearChanges();
    }
    
    /**
     * Groups the flags for listeners. Patient covers name, ID, issuer and birthdate bounds. Study
     * covers UIDs, description, accession number, referring physician, date bounds and statuses.
     * Series covers modality and series description. For example, setModality("CT") followed by
     * this call notifies with (this, false, false, true).
     */
    public void notifyAndClear() {
        boolean patientChanged = patientNameChanged || patientIDChanged || issuerChanged || birthdateFromChanged || birthdateToChanged;
        boolean studyChanged = studyUIDsChanged || studyDescrChanged || accNumChanged || refPhysChanged || dateFromChanged || dateToChanged || statusChanged;
        boolean seriesChanged = modalityChanged || this.seriesChanged;
        if (patientChanged || studyChanged || seriesChanged) {
            notifyListeners(this, patientChanged, studyChanged, seriesChanged);
        }
        // The flags are cleared even when no group changed, so a later call reports only changes
        // made after this one.
        clearChanges();
    }
	
    /**
     * The call is a no-op when both the text, compared null-safely, and the match type equal the
     * stored ones. Changing only the match type still counts as a change.
     */
    public void setPatientName(String value, int matchType) {
        if ((ObjectUtil.equalsNullSafe(this.patientName, value)) && (this.patientNameMatch == matchType)) {
            return;
        }
        this.patientName = value;
        this.patientNameMatch = matchType;
        patientNameChanged = true;
        // Setting an empty string records the change but does not make the filter empty again;
        // only reset does that.
        if ((patientName != null) && (patientName.length() > 0)) {
            empty = false;
            blank = false;
        }
    }
	
    public void setPatientID(String value, int matchType) {
        if ((ObjectUtil.equalsNullSafe(this.patientID, value)) && (this.patientIDMatch == matchType)) {
            return;
        }
        this.patientID = value;
        this.patientIDMatch = matchType;
        patientIDChanged = true;
        if ((patientID != null) && (patientID.length() > 0)) {
            empty = false;
            blank = false;
        }
    }

    /**
     * Compared null-safely, so setting null over null raises no flag. Setting null over a date
     * raises the flag but leaves the empty marker as it was.
     */
    public void setBirthdateFrom(Date value) {
        if (ObjectUtil.equalsNullSafe(birthdateFrom, value)) {
            return;
        }
        birthdateFrom = value;
        birthdateFromChanged = true;
        if (birthdateFrom != null) {
            empty = false;
            blank = false;
        }
    }

    public void setBirthdateTo(Date value) {
        if (ObjectUtil.equalsNullSafe(birthdateTo, value)) {
            return;
        }
        birthdateTo = value;
        birthdateToChanged = true;
        if (birthdateTo != null) {
            empty = false;
            blank = false;
        }
    }

    /**
     * The value is kept verbatim; splitting on backslashes happens only at match time.
     */
    public void setStudyUIDs(String value) {
        if (ObjectUtil.equalsNullSafe(this.studyUIDs, value)) {
            return;
        }
        this.studyUIDs = value;
        studyUIDsChanged = true;
        if ((studyUIDs != null) && (studyUIDs.length() > 0)) {
            empty = false;
            blank = false;
        }
    }
	
    public void setStudyDescr(String value, int matchType) {
        if ((ObjectUtil.equalsNullSafe(this.studyDescr, value)) && (this.studyDescrMatch == matchType)) {
            return;
        }
        this.studyDescr = value;
        this.studyDescrMatch = matchType;
        studyDescrChanged = true;
        if ((studyDescr != null) && (studyDescr.length() > 0)) {
            empty = false;
            blank = false;
        }
    }	
	
    public void setAccNum(String value, int matchType) {
        if ((ObjectUtil.equalsNullSafe(this.accNum, value)) && (this.accNumMatch == matchType)) {
            return;
        }
        this.accNum = value;
        this.accNumMatch = matchType;
        accNumChanged = true;
        if ((accNum != null) && (accNum.length() > 0)) {
            empty = false;
            blank = false;
        }
    }
	
    public void setRefPhysName(String value, int matchType) {
        if ((ObjectUtil.equalsNullSafe(refPhysName, value)) && (refPhysNameMatch == matchType)) {
            return;
        }
        refPhysName = value;
        refPhysNameMatch = matchType;
        refPhysChanged = true;
        if ((refPhysName != null) && (refPhysName.length() > 0)) {
            empty = false;
            blank = false;
        }
    }

    /**
     * This sets the seriesChanged field, which notifyAndClear reads as part of the series group.
     */
    public void setSeriesDescr(String value, int matchType) {
        if ((ObjectUtil.equalsNullSafe(seriesDescr, value)) && (seriesDescrMatch == matchType)) {
            return;
        }
        seriesDescr = value;
        seriesDescrMatch = matchType;
        seriesChanged = true;
        if ((seriesDescr != null) && (seriesDescr.length() > 0)) {
            empty = false;
            blank = false;
        }
    }
	
    public void setModality(String value) {
        if (ObjectUtil.equalsNullSafe(this.modality, value)) {
            return;
        }
        this.modality = value;
        modalityChanged = true;
        if ((modality != null) && (modality.length() > 0)) {
            empty = false;
            blank = false;
        }
    }

    /**
     * Unlike the other criteria setters, a non-empty AE title clears empty but leaves blank
     * untouched. The calling and called AE values are never tested by the match methods here.
     */
    public void setCallingAE(String value) {
        if (ObjectUtil.equalsNullSafe(this.callingAE, value)) {
            return;
        }
        this.callingAE = value;
        callingChanged = true;
        if ((callingAE != null) && (callingAE.length() > 0)) {
            empty = false;
        }
    }
	
    public void setCalledAE(String value) {
        if (ObjectUtil.equalsNullSafe(this.calledAE, value)) {
            return;
        }
        this.calledAE = value;
        calledChanged = true;	
        if ((calledAE != null) && (calledAE.length() > 0)) {
            empty = false;
        }
    }
	
    /**
     * The range is recomputed only when the preset actually changes. Setting the preset it already
     * has does not refresh the bounds from the clock.
     */
    public void setDatePreset(int value) {
        if (value != datePreset) {
            this.datePreset = value;
            updateDateRange();
        }
    }

    /**
     * Preset 0 sets the lower bound to the start of today and the upper bound to the current
     * time. Presets 1 and 2 go back 7
     * or 30 calendar days from now, keeping the time of day. Preset 3 clears both bounds. Preset
     * 4, or any other value, leaves the bounds as they are so dates set by hand survive.
     */
    public void updateDateRange() {
        if (this.datePreset == 0) {
            Date now = new Date();
            // Calendar fields are zeroed down to the millisecond, so the lower bound is local
            // midnight of the current day.
            GregorianCalendar from = (GregorianCalendar)(GregorianCalendar.getInstance());
            from.setTime(now);
            from.set(Calendar.HOUR_OF_DAY, 0);
            from.set(Calendar.MINUTE, 0);
            from.set(Calendar.SECOND, 0);
            from.set(Calendar.MILLISECOND, 0);
            setDateFrom(from.getTime());
            setDateTo(now);
        } else if (this.datePreset == 1) {
            GregorianCalendar now = (GregorianCalendar)(GregorianCalendar.getInstance());
            // The copy lets the lower bound move back while now keeps the current instant for the
            // upper bound.
            GregorianCalendar from = (GregorianCalendar)(now.clone());
            // add, unlike roll, carries across month and year boundaries. Seven days back from the
            // 3rd of a month lands in the previous month.
            from.add(Calendar.DAY_OF_MONTH, - 7);
            setDateFrom(from.getTime());
            setDateTo(now.getTime());
        } else if (this.datePreset == 2) {
            GregorianCalendar now = (GregorianCalendar)(GregorianCalendar.getInstance());
            GregorianCalendar from = (GregorianCalendar)(now.clone());
            from.add(Calendar.DAY_OF_MONTH, - 30);
            setDateFrom(from.getTime());
            setDateTo(now.getTime());
        } else if (this.datePreset == 3) {
            setDateFrom((Date)null);
            setDateTo((Date)null);
        }
    }

    /**
     * Does the same job as a null-safe comparison, split into two branches. The first handles a
     * stored date that differs from the argument, including a null argument, which clears the
     * bound. The second handles a null stored date getting a non-null value. Null over null
     * matches neither branch and changes nothing.
     */
    public void setDateFrom(Date value) {
        if ((dateFrom != null) && (!dateFrom.equals(value))) {
            dateFrom = value;
            dateFromChanged = true;
            if (dateFrom != null) {
                empty = false;
                blank = false;
            }
        } else if ((value != null) && (!value.equals(dateFrom))) {
            dateFrom = value;
            dateFromChanged = true;
            if (dateFrom != null) {
                empty = false;
                blank = false;
            }
        }
    }

    /**
     * Follows the same two-branch change test as setDateFrom, applied to the upper bound.
     */
    public void setDateTo(Date value) {
        if ((dateTo != null) && (!dateTo.equals(value))) {
            dateTo = value;
            dateToChanged = true;
            if (dateTo != null) {
                empty = false;
                blank = false;
            }
        } else if ((value != null) && (!value.equals(dateTo))) {
            dateTo = value;
            dateToChanged = true;
            if (dateTo != null) {
                empty = false;
                blank = false;
            }
        }
    }

    /**
     * The six statuses are replaced as a unit. If any one differs, all are assigned and the single
     * status flag is raised.
     */
    public void setStatuses(int read, int dictated, int transcribed, int repPresent, int repComplete, int verified) {
        if ((readStatus != read) || (dictatedStatus != dictated) || (transcribedStatus != transcribed) || (repPresentStatus != repPresent) || (repCompleteStatus != repComplete) || (verifiedStatus != verified)) {
            readStatus = read;
            dictatedStatus = dictated;
            transcribedStatus = transcribed;
            repPresentStatus = repPresent;
            repCompleteStatus = repComplete;
            verifiedStatus = verified;
            statusChanged = true;
            // Only a constraining status clears the empty and blank markers. Setting all six back
            // to 2 leaves the markers unchanged.
            if ((readStatus != 2) || (dictatedStatus != 2) || (transcribedStatus != 2) || (repPresentStatus != 2) || (repCompleteStatus != 2) || (verifiedStatus != 2)) {
                empty = false;
                blank = false;
            }
        }
    }	

    public void setAutoCopyResults(boolean value) {
        this.autoCopyResults = value;
    }

    public void setAutoCopyNewOnly(boolean value) {
        this.autoCopyNewOnly = value;
    }

    public void setRefreshSecs(long value) {
        this.refreshSecs = value;
    }
	
    public void setAutoRefresh(boolean value) {
        this.autoRefresh = value;
    }
	
    /**
     * The checks run in order and return at the first failure: child studies (when requested),
     * name, ID, issuer, then the birthdate bounds. Each text criterion is skipped when its filter
     * string is empty.
     */
    public boolean matchesPatient(Patient patient, boolean matchesStudy) {
        if (empty) return true;
        // Patient values are upper-cased and trimmed once here, and each filter value is
        // normalized the same way before comparison.
        String name = patient.getName().toUpperCase().trim();
        String pid = patient.getPatientId().toUpperCase().trim();
        String poid = patient.getIssuer().toUpperCase().trim();
        // The birthdate is formatted and then strictly parsed as year.month.day, so the result
        // falls at local midnight. If parsing fails, pbirth is blanked, which marks the birthdate
        // as unknown for the bound checks below.
        String pbirth = DateValue.formatDate(patient.getBirthDate(), 0);
        Date birth = null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("y.M.d");
            formatter.setLenient(false);
            birth = formatter.parse(pbirth);
        } catch (Exception ignore) {
            pbirth = "";
        }
        boolean nameMatch = false;
        boolean pidMatch = false;
        boolean poidMatch = false;
        boolean fromMatch = false;
        boolean toMatch = false;
        // With matchesStudy true, at least one child study must pass. A hidden patient is exempt
        // from this requirement, but the patient-level checks that follow still apply to it.
        if (matchesStudy) {
            Vector studies = patient.childrenOfType("STUDY", false, null);
            boolean studiesMatch = false;
            for (int j = 0; j < studies.size(); ++j) {			
                // Passing true tells matchesStudy not to check the parent again, which stops the
                // mutual recursion after one step.
                studiesMatch = matchesStudy((Study2)studies.elementAt(j), matchesStudy);
                if (studiesMatch) break;
            }
            if (!studiesMatch && !patient.isHidden()) {
                return false;
            }
        }
        if (patientName.length() == 0) {
            nameMatch = true;
        } else {
            // Mode 0 tests the prefix and mode 1 tests for a substring, both on upper-cased text.
            // A filter " ab " in mode 0 matches "ABCD". Any code outside 0 to 2 leaves nameMatch
            // false, so the patient is rejected.
            if ((patientNameMatch == 0) && (name.startsWith(patientName.toUpperCase().trim()))) {
                nameMatch = true;
            } else if ((patientNameMatch == 1) && (name.indexOf(patientName.toUpperCase().trim()) != -1)) {
                nameMatch = true;
            }
            // Mode 2 is a case-insensitive whole-string comparison of the trimmed filter against
            // the trimmed name.
            if ((patientNameMatch == 2) && (name.equalsIgnoreCase(patientName.trim()))) {
                nameMatch = true;
            }		
        }
        if (!nameMatch) {
            return false;
        }
        if (patientID.length() == 0) {
            pidMatch = true;
        } else {
            if ((patientIDMatch == 0) && (pid.startsWith(patientID.toUpperCase().trim()))) {
                pidMatch = true;
            } else if ((patientIDMatch == 1) && (pid.indexOf(patientID.toUpperCase().trim()) != -1)) {
                pidMatch = true;
            } else if ((patientIDMatch == 2) && (pid.equalsIgnoreCase(patientID.trim()))) {
                pidMatch = true;
            }
        }
        if (!pidMatch) {
            return false;
        }
        if (issuerOfPatientID.length() == 0) {
            poidMatch = true;
        } else {
            if ((issuerOfPatientIDMatch == 0) && (poid.startsWith(issuerOfPatientID.toUpperCase().trim()))) {
                poidMatch = true;
            } else if ((issuerOfPatientIDMatch == 1) && (poid.indexOf(issuerOfPatientID.toUpperCase().trim()) != -1)) {
                poidMatch = true;
            } else if ((issuerOfPatientIDMatch == 2) && (poid.equalsIgnoreCase(issuerOfPatientID.trim()))) {
                poidMatch = true;
            }
        }
        if (!poidMatch) {
            return false;
        }
        if (birthdateFrom == null) {
            fromMatch = true;
        } else {
            // When a lower bound is set, a patient whose birthdate did not parse fails the check.
            if (pbirth.length() == 0) {
                fromMatch = false;
            } else {
                // after-or-equals makes the lower bound inclusive. A birthdate equal to the
                // bound's instant passes.
                if ((birth.after(birthdateFrom)) || (birth.equals(birthdateFrom))) {
                    fromMatch = true;
                }
            }
        }		
        if (!fromMatch) {
            return false;
        }
        if (birthdateTo == null) {
            toMatch = true;
        } else {
            if (pbirth.length() == 0) {
                toMatch = false;
            } else {
                // The upper bound is inclusive in the same way. Because the parsed birthdate is at
                // midnight, a bound later on the same day still admits it.
                if ((birth.before(birthdateTo)) || (birth.equals(birthdateTo))) {
                    toMatch = true;
                }
            }
        }		
        if (!toMatch) {
            return false;
        }
        return true;
    }
	
    /**
     * Checks the parent patient when asked, then modality and series description (for visible
     * studies only), and then UID, description, accession number, referring physician, date bounds
     * and the six statuses. It returns false at the first check that fails.
     */
    public boolean matchesStudy(Study2 study, boolean matchesPatient) {
        if (empty) return true;
        // A false argument means the caller has not already vetted the patient. Passing false on
        // to matchesPatient keeps it from descending back into studies.
        if (!matchesPatient) {
            Patient patient = (Patient)study.getParent();
            if ((patient != null) && (!matchesPatient(patient, matchesPatient))) {
                return false;
            }
        }
        // Hidden studies skip the modality and series-description tests; every later check still
        // applies to them.
        if (!study.isHidden()) {
            boolean modMatch = false;
            if (modality.length() == 0) {
                modMatch = true;
            } else {
                if (study.containsModality(modality.toUpperCase().trim())) {
                    modMatch = true;
                }
            }
            if (!modMatch) { 
                return false;
            }
            boolean seriesDescrMatch = false;
            if (seriesDescr.length() == 0) {
                seriesDescrMatch = true;
            } else {
                // How the series description is compared, including the match mode, is left to the
                // study's matchesInstName.
                if (study.matchesInstName(seriesDescr.trim(), this.seriesDescrMatch)) seriesDescrMatch = true;
            }
            if (!seriesDescrMatch) {
                return false;
            }
        }		
        String uid = study.getStudyInstanceUid();
        String descr = study.getStudyDescription().toUpperCase().trim();
        String acc = study.getAccessionNumber().toUpperCase().trim();
        String ref = study.getRefPhysName().toUpperCase().trim();
        // Parsed the same way as the birthdate in matchesPatient. An unparseable study date blanks
        // sdate, so any set date bound rejects the study.
        String sdate = DateValue.formatDate(study.getStudyDate(), 0);
        Date date = null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("y.M.d");
            formatter.setLenient(false);
            date = formatter.parse(sdate);
        } catch (Exception ignore) {
            sdate = "";
        }

        boolean uidMatch = false;
        boolean descrMatch = false;
        boolean accMatch = false;
        boolean refMatch = false;
        boolean dateFromMatch = false;
        boolean dateToMatch = false;
        boolean readOk = false;
        boolean dictOk = false;
        boolean transOk = false;
        boolean presOk = false;
        boolean completeOk = false;
        boolean verifiedOk = false;
        if (studyUIDs.length() == 0) {
            uidMatch = true;
        } else {
            // The regex "\\\\" matches one literal backslash, so "1.2\3.4" yields the UIDs "1.2"
            // and "3.4". The study passes if its UID equals any of them, ignoring case.
            String[] uids = studyUIDs.split("\\\\");
            for (int i = 0; i < uids.length; ++i) {
                if (uid.equalsIgnoreCase(uids[i])) uidMatch = true;
            }
        }
        if (!uidMatch) {
            return false;
        }
        if (studyDescr.length() == 0) {
            descrMatch = true;
        } else {
            if ((studyDescrMatch == 0) && (descr.startsWith(studyDescr.trim().toUpperCase()))) {
                descrMatch = true;
            } else if ((studyDescrMatch == 1) && (descr.indexOf(studyDescr.trim().toUpperCase()) != -1)) {
                descrMatch = true;
            }
            if ((studyDescrMatch == 2) && (descr.equalsIgnoreCase(studyDescr.trim()))) {
                descrMatch = true;
            }
        }
        if (!descrMatch) {
            return false;
        }
        if (accNum.length() == 0) {
            accMatch = true;
        } else {
            if ((accNumMatch == 0) && (acc.startsWith(this.accNum.trim().toUpperCase()))) {
                accMatch = true;
            } else if ((accNumMatch == 1) && (acc.indexOf(this.accNum.trim().toUpperCase()) != -1)) {
                accMatch = true;
            } else if ((accNumMatch == 2) && (acc.equalsIgnoreCase(accNum.trim()))) {
                accMatch = true;
            }
        }
        if (!accMatch) {
            return false;
        }
        if (refPhysName.length() == 0) {
            refMatch = true;
        } else {
            if ((refPhysNameMatch == 0) && (ref.startsWith(refPhysName.trim().toUpperCase()))) {
                refMatch = true;
            } else if ((refPhysNameMatch == 1) && (ref.indexOf(refPhysName.trim().toUpperCase()) != -1)) {
                refMatch = true;
            } else if ((refPhysNameMatch == 2) && (ref.equalsIgnoreCase(refPhysName.trim()))) {
                refMatch = true;
            }
        }		
        if (!refMatch) {
            return false;
        }
        if (dateFrom == null) {
            dateFromMatch = true;
        } else {
            if (sdate.length() == 0) {
                dateFromMatch = false;
            } else {
                // Inclusive lower bound. For preset 0 the bound is local midnight, and a study
                // dated today parses to exactly that instant, so it passes.
                if ((date.after(dateFrom)) || (date.equals(dateFrom))) {
                    dateFromMatch = true;
                }
            }
        }			
        if (!dateFromMatch) {
            return false;
        }
        if (dateTo == null) {
            dateToMatch = true;
        } else {
            if (sdate.length() == 0) {
                dateToMatch = false;
            } else {
                // Inclusive upper bound. For presets 0 to 2 the bound is the moment the preset was
                // applied.
                if ((date.before(dateTo)) || (date.equals(dateTo))) {
                    dateToMatch = true;
                }
            }
        }			
        if (!dateToMatch) {
            return false;
        }
        // Each status is tested in the same three-way form; the first one that fails returns false
        // at once.
        if (readStatus == 2) {
            readOk = true;
        } else if ((study.isStatusRead()) && (readStatus == 1)) {
            readOk = true;
        } else if ((!study.isStatusRead()) && (readStatus == 0)) {
            readOk = true;
        }
        if (!readOk) return false;
        if (dictatedStatus == 2) {
            dictOk = true;
        } else if ((study.isStatusDictated()) && (dictatedStatus == 1)) {
            dictOk = true;
        } else if ((!study.isStatusDictated()) && (dictatedStatus == 0)) {
            dictOk = true;
        }
        if (!dictOk) return false;
        if (transcribedStatus == 2) {
            transOk = true;
        } else if ((study.isStatusTranscribed()) && (transcribedStatus == 1)) {
            transOk = true;
        } else if ((!study.isStatusTranscribed()) && (transcribedStatus == 0)) {
            transOk = true;	
        }
        if (!transOk) return false;
        if (repPresentStatus == 2) {
            presOk = true;
        } else if ((study.isStatusRepPresent()) &&   (repPresentStatus == 1)) {
            presOk = true;
        } else if ((!study.isStatusRepPresent()) &&   (repPresentStatus == 0)) {
            presOk = true;
        }
        if (!presOk) return false;
        if (repCompleteStatus == 2) {
            completeOk = true;
        } else if ((study.isStatusRepComplete()) && (repCompleteStatus == 1)) {
            completeOk = true;
        } else if ((!study.isStatusRepComplete()) &&   (repCompleteStatus == 0)) {
            completeOk = true;
        }
        if (!completeOk) return false;
        if (verifiedStatus == 2) {
            verifiedOk = true;
        } else if ((study.isStatusVerified()) &&   (verifiedStatus == 1)) {
            verifiedOk = true;
        } else if ((!study.isStatusVerified()) &&   (verifiedStatus == 0)) {
            verifiedOk = true;
        }
        if (!verifiedOk) return false;
        return true;
    }

    /**
     * Series nodes are judged only on modality. Unlike matchesStudy, this is an exact
     * case-insensitive comparison after trimming both sides.
     */
    public boolean matchesItem(SeriesNode item) {
        if (empty) return true;
        boolean modMatch = false;
        String modality = item.getModality().toUpperCase().trim();
        if (this.modality.length() == 0) {
            modMatch = true;
        } else {
            if (modality.equalsIgnoreCase(this.modality.toUpperCase().trim())) modMatch = true;
        }
        return modMatch;
    }
	
    /**
     * Writes every criterion as a child text element, with dates formatted as yyyyMMdd. readXml
     * reads these same element names back.
     */
    public void writeXml(Document document, Element rootElement) {
        // The attribute holds "true" or "false", matching what readXml reads back with
        // getAttributeBoolean.
        rootElement.setAttribute("Default", ""+this.defaultFilter);
        DateFormat df = new SimpleDateFormat("yyyyMMdd");	
		
        XmlUtils.appendTextElement(document, rootElement, "FilterName", this.getFilterName());
        XmlUtils.appendTextElement(document, rootElement, "PatientName", this.getPatientName());
        XmlUtils.appendTextElement(document, rootElement, "PatientNameMatch", "" + this.getPatientNameMatch());
        XmlUtils.appendTextElement(document, rootElement, "PatientID", this.getPatientID());
        XmlUtils.appendTextElement(document, rootElement, "PatientIDMatch", "" + this.getPatientIDMatch());
        XmlUtils.appendTextElement(document, rootElement, "IssuerOfPatientID", this.getIssuerOfPatientID());
        XmlUtils.appendTextElement(document, rootElement, "IssuerOfPatientIDMatch", "" + this.getIssuerOfPatientIDMatch());
        // Birthdate elements are written only when a bound is set, so readXml sees them as absent
        // and keeps null.
        if (this.getBirthdateFrom() != null) {	
            XmlUtils.appendTextElement(document, rootElement, "PatientBirthdateFrom", df.format(this.getBirthdateFrom()));
        }
        if (this.getBirthdateTo() != null) {	
            XmlUtils.appendTextElement(document, rootElement, "PatientBirthdateTo", df.format(this.getBirthdateTo()));
        }
        XmlUtils.appendTextElement(document, rootElement, "StudyInstUIDs", this.getStudyUIDs());
        XmlUtils.appendTextElement(document, rootElement, "StudyDescr", this.getStudyDescr());
        XmlUtils.appendTextElement(document, rootElement, "StudyDescrMatch", "" + this.getStudyDescrMatch());
        XmlUtils.appendTextElement(document, rootElement, "AccNum", "" + this.getAccNum());
        XmlUtils.appendTextElement(document, rootElement, "AccNumMatch", "" + this.getAccNumMatch());
        XmlUtils.appendTextElement(document, rootElement, "RefPhysName", this.getRefPhysName());
        XmlUtils.appendTextElement(document, rootElement, "RefPhysNameMatch", "" + this.getRefPhysNameMatch());
		
        XmlUtils.appendTextElement(document, rootElement, "StudyDatePreset", "" + this.getDatePreset());
        // Bounds are stored only for preset 4. Presets 0 to 2 are recomputed from the clock when
        // loaded, so their bounds are written as empty elements.
        if ((this.getDatePreset() == 4) && (this.getDateFrom() != null)) {
            XmlUtils.appendTextElement(document, rootElement, "StudyDateFrom", "" + df.format(this.getDateFrom()));
        } else {
            XmlUtils.appendTextElement(document, rootElement, "StudyDateFrom", "");
        }
        if ((this.getDatePreset() == 4) && (this.getDateTo() != null)) {
            XmlUtils.appendTextElement(document, rootElement, "StudyDateTo", "" + df.format(this.getDateTo()));
        } else {
            XmlUtils.appendTextElement(document, rootElement, "StudyDateTo", "");
        }
        XmlUtils.appendTextElement(document, rootElement, "Modality", this.getModality());
        XmlUtils.appendTextElement(document, rootElement, "CallingAE", this.getCallingAE());
        XmlUtils.appendTextElement(document, rootElement, "CalledAE", this.getCalledAE());
        XmlUtils.appendTextElement(document, rootElement, "StatusRead", "" + this.getReadStatus());
        XmlUtils.appendTextElement(document, rootElement, "StatusDictated", "" + this.getDictatedStatus());
        XmlUtils.appendTextElement(document, rootElement, "StatusTranscribed", "" + this.getTranscribedStatus());
        XmlUtils.appendTextElement(document, rootElement, "StatusRepPresent", "" + this.getRepPresentStatus());
        XmlUtils.appendTextElement(document, rootElement, "StatusRepComplete", "" + this.getRepCompleteStatus());
        XmlUtils.appendTextElement(document, rootElement, "StatusVerified", "" + this.getVerifiedStatus());
        XmlUtils.appendTextElement(document, rootElement, "AutoCopyResultsToWL", "" + this.getAutoCopyResults());
        XmlUtils.appendTextElement(document, rootElement, "AutoCopyNewResultsOnly", "" + this.getAutoCopyNewOnly());
        XmlUtils.appendTextElement(document, rootElement, "RefreshResultsEverySecs", "" + this.getRefreshSecs());
    }
	
    /**
     * Restores a filter written by writeXml. Afterwards the filter equals the stored one and
     * listeners have been told which groups differ from the defaults.
     */
    public void readXml(Node node) {
        // The name and default marker are read before reset, which does not touch them.
        this.defaultFilter = XmlUtils.getAttributeBoolean(node, "Default", false);
        this.filterName = XmlUtils.getChildText(node, "FilterName", "");
        // reset followed by resetChanges starts from the defaults with no pending flags. The
        // setters below then flag only values that differ from those defaults.
        reset();
        resetChanges();
        setPatientName(XmlUtils.getChildText(node, "PatientName", ""), XmlUtils.getChildInt(node, "PatientNameMatch", 1));
        setPatientID(XmlUtils.getChildText(node, "PatientID", ""), XmlUtils.getChildInt(node, "PatientIDMatch", 1));
        setBirthdateFrom(XmlUtils.getChildDate(node, "PatientBirthdateFrom", null));
        setBirthdateTo(XmlUtils.getChildDate(node, "PatientBirthdateTo", null));			
        setStudyUIDs(XmlUtils.getChildText(node, "StudyInstUIDs", ""));
        setStudyDescr(XmlUtils.getChildText(node, "StudyDescr", ""), XmlUtils.getChildInt(node, "StudyDescrMatch", 1));
        setAccNum(XmlUtils.getChildText(node, "AccNum", ""), XmlUtils.getChildInt(node, "AccNumMatch", 1));
        setRefPhysName(XmlUtils.getChildText(node, "RefPhysName", ""), XmlUtils.getChildInt(node, "RefPhysNameMatch", 1));
        // Applying the preset before the bounds means presets 0 to 2 recompute their range from
        // the current time. Preset 4 leaves room for the stored dates.
        int datePreset = XmlUtils.getChildInt(node, "StudyDatePreset", 3);
        setDatePreset(datePreset);
        if (datePreset == 4) {
            // FromDate and ToDate are tried first, and when absent the StudyDateFrom and
            // StudyDateTo elements that writeXml produces are used.
            Date date = XmlUtils.getChildDate(node, "FromDate", null);
            setDateFrom(date);
            if (date == null) setDateFrom(XmlUtils.getChildDate(node, "StudyDateFrom", null));
            date = XmlUtils.getChildDate(node, "ToDate", null);
            setDateTo(date);
            if (date == null) setDateTo(XmlUtils.getChildDate(node, "StudyDateTo", null));
        }
        setModality(XmlUtils.getChildText(node, "Modality", ""));
        setCallingAE(XmlUtils.getChildText(node, "CallingAE", ""));
        setCalledAE(XmlUtils.getChildText(node, "CalledAE", ""));				
        // A missing status element falls back to 2, so a file without statuses leaves the worklist
        // unconstrained.
        setStatuses(XmlUtils.getChildInt(node, "StatusRead", 2), 
                    XmlUtils.getChildInt(node, "StatusDictated", 2),
                    XmlUtils.getChildInt(node, "StatusTranscribed", 2),
                    XmlUtils.getChildInt(node, "StatusRepPresent", 2),
                    XmlUtils.getChildInt(node, "StatusRepComplete", 2),
                    XmlUtils.getChildInt(node, "StatusVerified", 2));	
        setAutoCopyResults(XmlUtils.getChildBoolean(node, "AutoCopyResultsToWL", false));
        setAutoCopyNewOnly(XmlUtils.getChildBoolean(node, "AutoCopyNewResultsOnly", false));
        setRefreshSecs(XmlUtils.getChildInt(node, "RefreshResultsEverySecs", 0));
        // Loading a filter that differs from the defaults notifies the listeners once. A filter
        // equal to the defaults notifies nobody.
        this.notifyAndClear();
    }	
	
		
}
