/*
 * Events a DicomDownloader sends: series and dataset changes, per-dataset progress, status and
 * messages, idle and busy transitions, and errors.
 */
package app.viewer;

public interface DownloadListener {
   void onSeriesChanged(DicomImage image);

   void onDataSetChanged(DicomObject dataSet);

   void onDataSetProgress(DicomObject dataSet, int percent, String text);

   void onDataSetStatus(DicomObject dataSet, int percent, String text);

   void onDataSetMessage(DicomObject dataSet, String text);

   void onIdle();

   void onBusy();

   void onMessage(String message);
}
