/*
 * Filters Study2 items on six status flags, each with a mode as described in the field comment,
 * and tells ObservableFilter listeners when modes change. setModes only marks a change; endUpdate
 * fires one notification if the change flag is set and then clears it. So the sequence
 * beginUpdate, setModes, endUpdate is what notifies, and copyFrom, clone and readXml all go
 * through it.
 */
package app.viewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WorkflowFilter extends ObservableFilter implements Cloneable
{

    /**
     * Starts true, which makes accepts pass every study. The first setModes call that changes any
     * mode sets it false, and nothing sets it true again.
     */
    private boolean acceptAll = true;

    // mode values: 2 = flag ignored, 1 = flag must be set, 0 = flag must be clear
    private int readMode = 2;
    private int dictatedMode = 2;
    private int transcribedMode = 2;
    private int repPresentMode = 2;
    private int repCompleteMode = 2;
    private int verifiedMode = 2;
    
    /**
     * Set by setModes on a real change and read by endUpdate. beginUpdate and endUpdate both clear
     * it.
     */
    private boolean changed = false;

    public WorkflowFilter() {

    }

    /**
     * The clone has no listeners, so copyFrom's notification reaches nobody. The clone's acceptAll
     * turns false only if the source's modes differ from the all-2 defaults. When they don't, both
     * filters still accept every study, since mode 2 passes each check.
     */
    public Object clone() {
        WorkflowFilter clone = new WorkflowFilter();
        clone.copyFrom( this );

        return clone;
    }

    /**
     * Copies only the six modes, not acceptAll or listeners.
     */
    public void copyFrom( WorkflowFilter filter ) {
        beginUpdate();

        setModes( filter.readMode,
                  filter.dictatedMode,
                  filter.transcribedMode,
                  filter.repPresentMode,
                  filter.repCompleteMode,
                  filter.verifiedMode );

        endUpdate();
    }

    public int getReadMode() {
        return readMode;
    }

    public int getDictatedMode() {
        return dictatedMode;
    }

    public int getTranscribedMode() {
        return transcribedMode;
    }

    public int getRepPresentMode() {
        return repPresentMode;
    }

    public int getRepCompleteMode() {
        return repCompleteMode;
    }

    public int getVerifiedMode() {
        return verifiedMode;
    }
    
    public void clearChanged() {
        changed = false;
    }

    public void beginUpdate() {
        clearChanged();
    }

    public void endUpdate() {
        if( changed )
            notifyChanged( this );

        clearChanged();
    }

    /**
     * Calling this alone notifies nobody, so wrap it in beginUpdate and endUpdate. Passing the six
     * current values changes nothing and leaves changed and acceptAll as they were.
     */
    public void setModes( int read, int dictated, int transcribed, int repPresent, int repComplete, int verified )
    {
        if( readMode != read || dictatedMode != dictated || transcribedMode != transcribed ||
            repPresentMode != repPresent || repCompleteMode != repComplete || verifiedMode != verified ) {

            readMode = read;
            dictatedMode = dictated;
            transcribedMode = transcribed;
            repPresentMode = repPresent;
            repCompleteMode = repComplete;
            verifiedMode = verified;

            changed = true;

            this.acceptAll = false;
        }
    }

    /**
     * Checks the read, dictated, transcribed, repPresent, repComplete and verified flags in that
     * order, and returns false at the first failure without querying later flags. Mode 2 passes, 1
     * needs the flag set, 0 needs it clear, and any other value, such as 3, fails. For example,
     * read 1 with verified 0 accepts a read, unverified study but rejects one that is read and
     * verified.
     */
    @Override
    public boolean accepts( Study2 study ) {
        if( acceptAll )
            return true;

        boolean accepted, acceptedTmp;

        acceptedTmp = false;

        if( readMode == 2 )
            acceptedTmp = true;
        else if( study.isStatusRead() && readMode == 1 )
            acceptedTmp = true;
        else if( !study.isStatusRead() && readMode == 0 )
            acceptedTmp = true;

        accepted = acceptedTmp;
        acceptedTmp = false;

        if( !accepted )
            return false;

        if( dictatedMode == 2 )
            acceptedTmp = true;
        else if( study.isStatusDictated() && dictatedMode == 1 )
            acceptedTmp = true;
        else if( !study.isStatusDictated() && dictatedMode == 0 )
            acceptedTmp = true;

        accepted = acceptedTmp;
        acceptedTmp = false;

        if( !accepted )
            return false;

        if( transcribedMode == 2 )
            acceptedTmp = true;
        else if( study.isStatusTranscribed() && transcribedMode == 1 )
            acceptedTmp = true;
        else if( !study.isStatusTranscribed() && transcribedMode == 0 )
            acceptedTmp = true;

        accepted = acceptedTmp;
        acceptedTmp = false;

        if( !accepted )
            return false;

        if( repPresentMode == 2 )
            acceptedTmp = true;
        else if( study.isStatusRepPresent() && repPresentMode == 1 )
            acceptedTmp = true;
        else if( !study.isStatusRepPresent() && repPresentMode == 0 )
            acceptedTmp = true;

        accepted = acceptedTmp;
        acceptedTmp = false;

        if( !accepted )
            return false;

        if( repCompleteMode == 2 )
            acceptedTmp = true;
        else if( study.isStatusRepComplete() && repCompleteMode == 1 )
            acceptedTmp = true;
        else if( !study.isStatusRepComplete() && repCompleteMode == 0 )
            acceptedTmp = true;

        accepted = acceptedTmp;
        acceptedTmp = false;

        if( !accepted )
            return false;

        if( verifiedMode == 2 )
            acceptedTmp = true;
        else if( study.isStatusVerified() && verifiedMode == 1 )
            acceptedTmp = true;
        else if( !study.isStatusVerified() && verifiedMode == 0 )
            acceptedTmp = true;

        accepted = acceptedTmp;
        acceptedTmp = false;

        if( !accepted )
            return false;

        return true;
    }

    /**
     * Writes each mode as decimal text under the element names that readXml expects.
     */
    public void writeXml( Document doc, Element ele ) {
        XmlUtils.appendTextElement( doc, ele, "Read", "" + readMode );
        XmlUtils.appendTextElement( doc, ele, "Dictated", "" + dictatedMode );
        XmlUtils.appendTextElement( doc, ele, "Transcribed", "" + transcribedMode );
        XmlUtils.appendTextElement( doc, ele, "RepPresent", "" + repPresentMode );
        XmlUtils.appendTextElement( doc, ele, "RepComplete", "" + repCompleteMode );
        XmlUtils.appendTextElement( doc, ele, "Verified", "" + verifiedMode );
    }

    /**
     * All six values are read before any is applied, so a single setModes inside beginUpdate and
     * endUpdate gives at most one notification for the whole load.
     */
    public void readXml( Node ele ) {
        int read = XmlUtils.getChildInt( ele, "Read", readMode );
        int dictated = XmlUtils.getChildInt( ele, "Dictated", dictatedMode );
        int transcribed = XmlUtils.getChildInt( ele, "Transcribed", transcribedMode );
        int repPresent = XmlUtils.getChildInt( ele, "RepPresent", repPresentMode );
        int repComplete = XmlUtils.getChildInt( ele, "RepComplete", repCompleteMode );
        int verified = XmlUtils.getChildInt( ele, "Verified", verifiedMode );

        beginUpdate();
        setModes( read, dictated, transcribed, repPresent, repComplete, verified );
        endUpdate();
    }

}
