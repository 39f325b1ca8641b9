package app.viewer;

/**
 * Notified when a KeyBindingMap is cleared or gains or loses a binding.
 */
public interface ActionBindingListener {
	void onBindingsCleared(KeyBindingMap srcBindings);
	void onBindingAdded(KeyBindingMap srcBindings, KeyAction newItem);
	void onBindingRemoved(KeyBindingMap srcBindings, KeyAction oldItem);
}
