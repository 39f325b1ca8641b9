/*
 * Runs as one of several worker threads that drain the exporter's queue of pending uploads. Each
 * worker takes items until the deque is empty and sends each file to the share client under a
 * unique numbered remote path. When a tree writer is set, it points the item's tree entry at a
 * shared link, and it deletes temporary anonymized copies afterwards. Progress goes back to the
 * exporter as the sum of the percentages of every item any worker has started.
 */
package app.viewer;

/**
 * Handles parallel uploads to Dropbox
 */
class DbxUploader implements Runnable
{
    
    /** The exporter. */
    // fields
    final ImageExporter exporter;
    
    /**
     * Instantiates a new dbx uploader.
     *
     * @param exporter the exporter
     */
    // constructor
    DbxUploader(ImageExporter exporter)
    {
        this.exporter = exporter;
    }
    
    // methods
    @Override
    public void run()
    {
        DicomObject item = null;
        String remotePath = "";
        try
        {
            // pollFirst returns null once the deque is empty, so a worker started after every item
            // has been taken exits at once, and all workers can share the one deque.
            item = exporter.pendingUploads.pollFirst();
            while (item != null)
            {
                item.setProgressPercent(0);
                // Items are only ever added to this list, never removed, so finished uploads stay
                // at 100. The summed progress therefore climbs toward count * 100, which matches
                // the total the exporter announces for this phase.
                synchronized (exporter.activeUploads)
                {
                    exporter.activeUploads.add(item);
                }
                
                final DicomObject ap = item;
                ValueWriter itemListener = new ValueWriter()
                {
                    // Captures this iteration's item so the callbacks update the right entry even
                    // after the loop variable has moved on to the next item.
                    final DicomObject item = ap;
                    
                    @Override
                    public void writeValue(Object source, String value)
                    {
                        item.setProgressPercent(100);
                        int totalProgress = 0;
                        synchronized (exporter.activeUploads)
                        {
                            // Summed under the list lock because other workers add to the list at
                            // the same time; for example, two finished items and one at 40 give
                            // 240.
                            for (int k = 0; k < exporter.activeUploads.size(); k++)
                            {
                                totalProgress += exporter.activeUploads.get(k).getProgressPercent();
                            }
                        }
                        exporter.fireCurrentProgress(totalProgress, exporter.currentPhase);
                    }
                    
                    @Override
                    public void writeTimestamped(Object source, long timestamp, String value)
                    {
                        item.setProgressPercent(0);
                    }
                    
                    @Override
                    public void writeTimestampedLog(Object source, long timestamp, String value)
                    {
                        // In this callback the timestamp argument carries the item's percentage,
                        // which is cast to int.
                        item.setProgressPercent((int) timestamp);
                        int totalProgress = 0;
                        synchronized (exporter.activeUploads)
                        {
                            for (int k = 0; k < exporter.activeUploads.size(); k++)
                            {
                                totalProgress += exporter.activeUploads.get(k).getProgressPercent();
                            }
                        }
                        // forward progress
                        exporter.fireCurrentProgress(totalProgress, exporter.currentPhase);
                    }
                };
                
                synchronized (exporter.counterLock)
                {
                    // All workers share this counter, so taking it under counterLock gives every
                    // file a distinct number, formatted with width 8, inside the operation's
                    // folder.
                    remotePath = "/SharedStudies/ShareOp_" + exporter.operationId + "/" + FormatUtil.formatDecimal(exporter.uploadCounter++, 8) + ".dcm";
                }
                // upload the files of this thread one after another
                exporter.shareClient.uploadWithRetry(item.getFile(), remotePath, itemListener, 0, 100, 5);
                // get tree element to replace
                if (exporter.shareTreeWriter != null)
                {
                    // The returned tree element is kept so that its file path can be pointed at
                    // the shared link below.
                    DicomRecord element = item.addToTree(exporter.shareTreeWriter);
                    // update upload path
                    String sharedLink = exporter.shareClient.createSharedLinkWithRetry(remotePath, 5);
                    // handle linked scenario
                    if (exporter.shareClient.getAuthInfo().isLinked())
                    {
                        // Both query parameters are added only for a linked account, and the
                        // second one carries this run's operation id.
                        sharedLink = UrlUtil.appendParam(sharedLink, "nldecryptwith", "aes128");
                        // always append operation
                        sharedLink = UrlUtil.appendParam(sharedLink, "nlloadopid", exporter.operationId);
                    }
                    // replace item path with shared link...
                    element.setFilePath(sharedLink);
                }
                
                // delete temporary anonymized file
                if (item.getFile().getName().startsWith("TmpAnonDS"))
                {
                    // Only files with the TmpAnonDS prefix are removed. These are the anonymized
                    // copies the exporter writes to its output folder; cache files are left in
                    // place.
                    item.getFile().delete();
                }
                
                item = exporter.pendingUploads.pollFirst();
            }
        }
        catch (Exception ex)
        {
            // A failure ends only this worker and clears the exporter's success flag. Other
            // workers keep draining the queue.
            ex.printStackTrace();
            exporter.success = false;
        }
    }
}
