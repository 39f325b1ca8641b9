/*
 * Callback that ObservableFilter.notifyChanged invokes with the filter that changed.
 */
package app.viewer;

public interface FilterListener {

    public void onChanged( ObservableFilter filter );

}
