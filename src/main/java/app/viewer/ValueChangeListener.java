package app.viewer;

/**
 * Callback for flag, index and filter changes.
 */
public interface ValueChangeListener
{
	/**
	 * Called when the flag has changed.
	 * @param flag		The new flag value.
	 */
	public void flagChanged(boolean flag);
	
	/**
	 * Called when the index value has changed.
	 * @param value		The new index value.
	 */
	public void indexChanged(int value);
	
	/**
	 * Called when the filter has changed.
	 * @param object		The filter object.
	 */
	public void handlerChanged(ObservableFilter object);
}
