/*
 * Callbacks a DicomRecord sends to its listeners for structure, field, lock and reference-count
 * changes.
 */
package app.viewer;

public interface DicomRecordListener {
  void onChildrenCleared(DicomRecord src);
  void onChanged(DicomRecord src);
  void onChildAdded(DicomRecord parent, DicomRecord child);
  void onLockChanged(DicomRecord src);
  void onCountChanged(DicomRecord src);
}
