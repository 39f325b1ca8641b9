/*
 * Callbacks a HangingProtocol sends after a field, view or step changes; listeners are held
 * weakly, so registrants must keep their own reference.
 */
package app.viewer;

public interface HangingProtocolListener {

	public void onProtocolChanged();
	
	public void onViewAdded(ViewConfig view);
	public void onViewRemoved(ViewConfig view);
	public void onViewChanged(ViewConfig view);
	public void onViewsCleared();
	
	public void onStepAdded(ProtocolStep step);
	public void onStepRemoved(ProtocolStep step);
	public void onStepChanged(ProtocolStep step);
	public void onStepsCleared();
	
}
