package app.viewer;

/**
 * Notified when a KeyBindingTableModel is cleared or gains or loses a binding.
 */
public interface ActionBindingListener {
	void onBindingsCleared(KeyBindingTableModel srcBindings);
	void onBindingAdded(KeyBindingTableModel srcBindings, KeyAction newItem);
	void onBindingRemoved(KeyBindingTableModel srcBindings, KeyAction oldItem);
}
