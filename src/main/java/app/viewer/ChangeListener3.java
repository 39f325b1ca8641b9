/*
 * Receives notice when an RtStructureReport is added or removed; ListenerRegistry holds these
 * listeners through weak references.
 */
package app.viewer;

public interface ChangeListener3 
{
	public void onAdded(RtStructureReport rt);
	public void onRemoved(RtStructureReport rt);

}
