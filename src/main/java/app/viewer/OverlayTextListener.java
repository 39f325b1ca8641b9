package app.viewer;

/**
 * Defines listener for overlay texts table changes
 */
public interface OverlayTextListener 
{
    public void onItemAdded(OverlayTextTableModel manager, HangingProtocolFrame item);
    public void onItemRemoved(OverlayTextTableModel manager, HangingProtocolFrame item);
    public void onDataChanged(OverlayTextTableModel manager);
}
