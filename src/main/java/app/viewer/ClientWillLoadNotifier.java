/*
 * Collects DICOM instances that will be fetched over the network and tells the server about them
 * in one POST. Each instance is stored once, keyed by SOP instance UID. Its series UID, study UID,
 * getReferencedUid value and getReferencedPath value are kept in separate lists of distinct values
 * and referenced by index, so a repeated value is sent only once. run flattens everything into
 * backslash-separated parameters and posts them with the session credentials. It then records 0
 * for a SUCCESS reply or 1 otherwise, and sets done and calls notifyAll on lock. run reads the
 * lists without locking, so all additions belong before startThread.
 */
package app.viewer;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ClientWillLoadNotifier implements Runnable {
    /**
     * Holds one entry per distinct SOP instance UID, in insertion order; this order fixes the
     * order of every per-instance parameter.
     */
    private ArrayList<InstanceEntry> instances = new ArrayList<>();
    /**
     * Distinct series UIDs in first-seen order; an entry's seriesIndex is a position in this list.
     * The study and AE lists work the same way.
     */
    private ArrayList<String> seriesUids = new ArrayList<>();
    private ArrayList<String> studyUids = new ArrayList<>();
    private ArrayList<String> callingAeTitles = new ArrayList<>();
    private ArrayList<String> calledAeTitles = new ArrayList<>();
    /**
     * 0 after a SUCCESS reply, 1 for anything else, including an exception.
     */
    private int result = 0;
    /**
     * Set false when run starts and true, with notifyAll on lock, when it ends, so another thread
     * can wait on lock until done is true.
     */
    private boolean done = false;
    private final Object lock = new Object();

    /**
     * One instance's SOP UID plus its positions in the four value lists; the no-argument
     * constructor leaves the UID null and every index 0.
     */
    private static class InstanceEntry {
        private String sopInstUid;
        private int seriesIndex;
        private int studyIndex;
        private int callingAeIndex;
        private int calledAeIndex;

        public InstanceEntry() {
        }

        public InstanceEntry(String sopInstUid, int seriesIndex, int studyIndex, int callingAeIndex, int calledAeIndex) {
            super();
            this.sopInstUid = sopInstUid;
            this.seriesIndex = seriesIndex;
            this.studyIndex = studyIndex;
            this.callingAeIndex = callingAeIndex;
            this.calledAeIndex = calledAeIndex;
        }

        public String getSopInstUid() {
            return this.sopInstUid;
        }

        public int getSeriesIndex() {
            return this.seriesIndex;
        }

        public int getStudyIndex() {
            return this.studyIndex;
        }

        public int getCallingAeIndex() {
            return this.callingAeIndex;
        }

        public int getCalledAeIndex() {
            return this.calledAeIndex;
        }
    }

    public ClientWillLoadNotifier() {
        super();
    }

    public void addInstances(ItemQueue queue) {
        // Holds the monitor of the queue's item collection while copying, so code locking the same
        // object can't change it mid-loop.
        synchronized (queue.getItems()) {
            for (int i = 0; i < queue.size(); i++) {
                addInstance(queue.getItem(i));
            }
        }
    }

    /**
     * Skips an instance whose address resolves to a file URL, after being joined to the base URL
     * and passed through the data dictionary's resolveUrl, so only instances served over the
     * network are reported. Exceptions such as a malformed URL are printed, and the instance is
     * skipped.
     */
    public void addInstance(DicomObject ap) {
        try {
            URL url = new URL(HttpFetch.getBaseUrl(), ap.getUrlString());
            if (HttpFetch.isFileUrl(Messages.getDataDictionary().resolveUrl(url, null, 999))) {
                return;
            }
            // A UID already present is ignored, and the register calls run only for new UIDs, so
            // adding an instance twice adds no values to the distinct lists.
            if (findInstance(ap.getSopInstanceUidCached()) == null) {
                int seriesIndex = registerSeries(ap);
                int studyIndex = registerStudy(ap);
                int callingAeIndex = registerCallingAe(ap);
                int calledAeIndex = registerCalledAe(ap);

                InstanceEntry e = new InstanceEntry(ap.getSopInstanceUidCached(), seriesIndex, studyIndex, callingAeIndex, calledAeIndex);
                this.instances.add(e);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the value returned by getStudyUidCached() in the study list.
     */
    private int registerStudy(DicomObject ap) {
        // Returns the UID's position in studyUids, appending it first when it is absent; for
        // example, UIDs A, B, A give indexes 0, 1, 0. indexOf uses equals, so a null UID is stored
        // once and matched like any other value.
        String studyUid = ap.getStudyUidCached();
        int index = this.studyUids.indexOf(studyUid);
        if (index < 0) {
            this.studyUids.add(studyUid);
            index = this.studyUids.size() - 1;
        }

        return index;
    }

    /**
     * Stores the value returned by getSeriesUidCached() in the series list.
     */
    private int registerSeries(DicomObject ap) {
        // Same find-or-append as registerStudy, over seriesUids.
        String seriesUid = ap.getSeriesUidCached();
        int index = this.seriesUids.indexOf(seriesUid);
        if (index < 0) {
            this.seriesUids.add(seriesUid);
            index = this.seriesUids.size() - 1;
        }

        return index;
    }

    /**
     * Find-or-append over callingAeTitles, keyed by getReferencedUid.
     */
    private int registerCallingAe(DicomObject ap) {
        String aeName = ap.getReferencedUid();
        int index = this.callingAeTitles.indexOf(aeName);
        if (index < 0) {
            this.callingAeTitles.add(aeName);
            index = this.callingAeTitles.size() - 1;
        }

        return index;
    }

    /**
     * Find-or-append over calledAeTitles, keyed by getReferencedPath.
     */
    private int registerCalledAe(DicomObject ap) {
        String aeName = ap.getReferencedPath();
        int index = this.calledAeTitles.indexOf(aeName);
        if (index < 0) {
            this.calledAeTitles.add(aeName);
            index = this.calledAeTitles.size() - 1;
        }

        return index;
    }

    /**
     * Linear scan with a null-tolerant compare, so each add costs time in proportion to the number
     * of instances already held.
     */
    private InstanceEntry findInstance(String sopInstanceUid) {
        for (int i = 0; i < this.instances.size(); i++) {
            if (ObjectUtil.equalsNullSafe(this.instances.get(i).getSopInstUid(), sopInstanceUid)) {
                return this.instances.get(i);
            }
        }
        return null;
    }

    /**
     * True only when the reply parses as UTF-8 XML with exactly one
     * NotifyClientWillLoadInstancesResponse element whose NotifyStatus text equals SUCCESS,
     * ignoring case. An empty string, a parse error or a missing status gives false. A null reply
     * throws on length() outside the try, and run's catch then leaves the result at 1.
     */
    private boolean isSuccessResponse(String ticketString) {
        if (ticketString.length() == 0) {
            return false;
        }

        try {
            DocumentBuilder b = XmlUtils.createDocumentBuilder();
            Document doc = b.parse(new ByteArrayInputStream(ticketString.getBytes("UTF-8")));
            // ritorna l'elenco degli oggetti di tipo NotifyClientWillLoadInstancesResponse,
            // anche se dovrebbe essercene uno solo
            NodeList elems = doc.getElementsByTagName("NotifyClientWillLoadInstancesResponse");
            if (elems.getLength() != 1) {
                return false;
            }

            String tmpString = XmlUtils.getChildText(elems.item(0), "NotifyStatus", "");
            if (!tmpString.equalsIgnoreCase("SUCCESS")) {
                return false;
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void run() {
        // Clearing done under lock lets a waiter tell this run apart from an earlier, finished
        // one.
        synchronized (this.lock) {
            this.done = false;
        }

        StringBuilder sb;
        Properties params = new Properties();
        sb = new StringBuilder();
        // Each per-instance parameter holds one value per instance, joined by a single backslash
        // in the same order, so position k in every list refers to the same instance. For example,
        // instance X in series S1 and Y in S2 give SOPInstUIDs X\Y, SeriesIndexesOfInsts 0\1 and
        // SeriesInstUIDs S1\S2. With no instances, every parameter is an empty string.
        for (int i = 0; i < this.instances.size(); i++) {
            if (i > 0) {
                sb.append("\\");
            }
            sb.append(this.instances.get(i).getSopInstUid());
        }
        params.setProperty("AuthenticationToken", AppState.getInstance().getSessionId().getAuthToken());
        params.setProperty("CliSessID", AppState.getInstance().getSessionId().getCliSessionId());
        params.setProperty("SOPInstUIDs", sb.toString());

        sb = new StringBuilder();
        for (int i = 0; i < this.instances.size(); i++) {
            if (i > 0) {
                sb.append("\\");
            }
            sb.append(this.instances.get(i).getSeriesIndex());
        }
        params.setProperty("SeriesIndexesOfInsts", sb.toString());

        sb = new StringBuilder();
        for (int i = 0; i < this.instances.size(); i++) {
            if (i > 0) {
                sb.append("\\");
            }
            sb.append(this.instances.get(i).getStudyIndex());
        }
        params.setProperty("StudyIndexesOfInsts", sb.toString());

        sb = new StringBuilder();
        for (int i = 0; i < this.instances.size(); i++) {
            if (i > 0) {
                sb.append("\\");
            }
            sb.append(this.instances.get(i).getCallingAeIndex());
        }
        params.setProperty("CallingAETitlesIndexesOfInsts", sb.toString());

        sb = new StringBuilder();
        for (int i = 0; i < this.instances.size(); i++) {
            if (i > 0) {
                sb.append("\\");
            }
            sb.append(this.instances.get(i).getCalledAeIndex());
        }
        params.setProperty("CalledAETitlesIndexesOfInsts", sb.toString());

        sb = new StringBuilder();
        // The distinct-value lists follow, so index k in an IndexesOfInsts parameter names element
        // k of the matching list here.
        for (int i = 0; i < this.seriesUids.size(); i++) {
            if (i > 0) {
                sb.append("\\");
            }
            sb.append(this.seriesUids.get(i));
        }
        params.setProperty("SeriesInstUIDs", sb.toString());

        sb = new StringBuilder();
        for (int i = 0; i < this.studyUids.size(); i++) {
            if (i > 0) {
                sb.append("\\");
            }
            sb.append(this.studyUids.get(i));
        }
        params.setProperty("StudyInstUIDs", sb.toString());

        sb = new StringBuilder();
        for (int i = 0; i < this.callingAeTitles.size(); i++) {
            if (i > 0) {
                sb.append("\\");
            }
            sb.append(this.callingAeTitles.get(i));
        }
        params.setProperty("CallingAETitles", sb.toString());

        sb = new StringBuilder();
        for (int i = 0; i < this.calledAeTitles.size(); i++) {
            if (i > 0) {
                sb.append("\\");
            }
            sb.append(this.calledAeTitles.get(i));
        }
        params.setProperty("CalledAETitles", sb.toString());

        boolean zready = false;
        try {
            // Posted to the address held in Settings timeFormat; any exception leaves zready
            // false, giving result 1.
            String response = HttpFetch.postForString(Settings.getInstance().timeFormat, params);
            zready = isSuccessResponse(response);
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }

        if (zready) {
            this.result = 0;
        }
        else {
            this.result = 1;
        }

        // Waiters are woken on every outcome, including a failed post.
        if (this.lock != null) {
            synchronized (this.lock) {
                this.done = true;
                this.lock.notifyAll();
            }
        }
    }

    /**
     * Runs this notifier on a new normal-priority thread and returns that thread so the caller can
     * join it.
     */
    public Thread startThread() {
        Thread t = new Thread(this, "ClientWillLoadInstNotifierThread");
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
        return t;
    }
}
