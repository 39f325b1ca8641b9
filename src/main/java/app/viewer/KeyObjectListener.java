/*
 * Callbacks for each key object a registry receives and each one it newly stores.
 */
package app.viewer;

public interface KeyObjectListener {
    public void onReceived(KeyObjectSelection keyObject);
    public void onAdded(KeyObjectSelection keyObject);
}
