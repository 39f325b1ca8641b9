/*
 * Callback that a ProtocolStep invokes on its live listeners after it changes.
 */
package app.viewer;

public interface StepListener {
	void onStepChanged(ProtocolStep step);
}
