/*
 * Callbacks that TransferableList fires after an item is added or removed, or the list is cleared.
 */
package app.viewer;

public interface StudyListListener {

    public void onItemAdded( Study2 item, int position );
    public void onItemRemoved( Study2 item, int position );
    public void onCleared();
}
