/*
 * Keeps an in-memory list of key object selection documents and notifies weakly held listeners as
 * documents arrive. addKeyObject always reports a document through onReceived. It then stores the
 * document and reports onAdded only when no equal document, meaning one with the same instance
 * UID, is already held. Documents can be removed per study or all at once, and findLatest picks
 * the newest stored document that references a given image. Two separate monitors guard the
 * listener list and the document list.
 */
package app.viewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class KeyObjectRegistry {

    private StudySource source = null;
    private final ArrayList<KeyObjectSelection> keyObjects = new ArrayList<>();
    /**
     * Weak references let a listener be collected once nothing else holds it. Stale entries are
     * pruned by liveListeners.
     */
    private final ArrayList<WeakReference<KeyObjectListener>> listeners = new ArrayList<>();

    /** Creates a new instance of KeyObjectRegistry */
    public KeyObjectRegistry(StudySource source) {
        this.source = source;
    }

    /** Returns a snapshot of live listeners, pruning garbage-collected entries. */
    protected ArrayList<KeyObjectListener> liveListeners() {
        // Stays null until a live listener is found, so callers get null, not an empty list, when
        // none remain. The notify loops check for that.
        ArrayList<KeyObjectListener> result = null;
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                Iterator<WeakReference<KeyObjectListener>> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    KeyObjectListener listener = iterator.next().get();
                    if (listener != null) {
                        if (result == null) {
                            result = new ArrayList<>();
                        }
                        result.add(listener);
                    } else {
                        // Removing through the iterator is what allows dropping a collected entry
                        // in the middle of the walk.
                        iterator.remove();
                    }
                }
            }
        }
        return result;
    }

    public void addListener(KeyObjectListener target) {
        synchronized (listeners) {
            // There is no duplicate check, so a listener added twice is called twice per event.
            listeners.add(new WeakReference<>(target));
        }
    }

    public void notifyReceived(KeyObjectSelection selection) {
        ArrayList<KeyObjectListener> snapshot = liveListeners();
        for (int i = 0; snapshot != null && i < snapshot.size(); i++) {
            snapshot.get(i).onReceived(selection);
        }
    }

    public void notifyAdded(KeyObjectSelection selection) {
        ArrayList<KeyObjectListener> snapshot = liveListeners();
        for (int i = 0; snapshot != null && i < snapshot.size(); i++) {
            snapshot.get(i).onAdded(selection);
        }
    }

    public void addKeyObject(KeyObjectSelection keyObject) {
        synchronized (keyObjects) {
            // This fires before the duplicate check, so listeners hear about every delivered
            // document, repeats included. Both callbacks run while the document lock is held.
            notifyReceived(keyObject);
            if (keyObjects.contains(keyObject)) {
                return;
            }
            keyObjects.add(keyObject);

            notifyAdded(keyObject);
        }
    }

    public void clear() {
        synchronized (keyObjects) {
            keyObjects.clear();
        }
    }

    public void removeStudy(String studyInstanceUid) {
        synchronized (keyObjects) {
            // Iterate over all key objects
            KeyObjectSelection keyObject;
            for (int i = 0; i < keyObjects.size(); i++) {
                keyObject = (KeyObjectSelection)keyObjects.get(i);
                if (keyObject.getStudyInstanceUid().equals(studyInstanceUid)) {
                    keyObjects.remove(i);
                    // Steps back so the element shifted into slot i is checked too. With matches
                    // at 0 and 1, removing slot 0 moves the second to 0, and i returns to 0.
                    i--;
                }
            }
        }
    }

    /**
     * Searches through all key object selections to find the most recent key object
     * that either rejects or chooses to display the specified image.  There is no
     * distinction between selection or rejection.
     */
    public KeyObjectSelection findLatest(DicomImage imageObj) {
        KeyObjectSelection keyObject = null;
        synchronized (keyObjects) {
            KeyObjectSelection tempKeyObject;
            for (int i = 0; i < keyObjects.size(); i++) {
                tempKeyObject = (KeyObjectSelection) keyObjects.get(i);
                if (tempKeyObject.referencesImage(imageObj)) {
                    // The first match is taken as is. Later matches replace it only when compareTo
                    // is strictly positive, so a tie on content date and time keeps the earlier
                    // list entry.
                    if (keyObject == null) {
                        keyObject = tempKeyObject;
                    } else if (tempKeyObject.compareTo(keyObject) > 0) {
                        keyObject = tempKeyObject;
                    }
                }
            }
        }
        return keyObject;
    }
}
