package app.viewer;

/**
 * Receives add and remove events from ItemRegistry. The registry holds listeners only through weak
 * references.
 */
public interface ItemListener2 {

	/**
	 * Dispatched after an item not yet held by the registry has been stored.
	 * 
	 * @param item The item for which the event is being dispatched.
	 */
	public void itemAdded(DicomPresentationState item);

	/**
	 * Dispatched for an item removed from the registry.
	 * 
	 * @param item The item for which the event is being dispatched.
	 */
	public void itemRemoved(DicomPresentationState item);
}
