/*
 * Callback that HangingProtocolTableModel calls after its protocol list changes.
 */
package app.viewer;

public interface HangingProtocolListener2 {
    public void onChanged();
}
