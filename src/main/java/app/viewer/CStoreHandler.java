/*
 * Handles an incoming C-STORE request: it logs the request, stamps the dataset with the AE titles
 * and the negotiated transfer syntax, and writes it to a unique temporary file. The temporary file
 * is then moved to its final cache path under the dataset's file lock, and the resulting file is
 * registered with the data dictionary. The method returns 0 on success, 49152 when no dataset
 * arrived and 42752 on any Throwable. Whenever a dataset exists, the finally block deletes its
 * file-info temp file and clears its file info.
 */
package app.viewer;

import java.io.File;

public class CStoreHandler extends NoOpService {
    
    @Override
    public int handle( DicomMessage request) {
        // Reassigned at once to the request's SOP class UID, which is the key for the
        // ImageRegistry lookup and is passed to setIdentity.
        String associationId = "";
        Association as = association.getConnection();
         // These casts run before the try, so a request that is not a StoreRequest throws
         // ClassCastException to the caller instead of returning a status.
         associationId = ((StoreRequest)request).getSopClassUid();
         String sopInstanceUid = ((StoreRequest)request).getSopInstanceUid();
         DicomObject ds = request.getFile();
         
        try {
            // If lookup returns null, getLabel throws, and the catch turns that into 42752.
            CodeLabel ie = ImageRegistry.getInstance().lookup(associationId);
            String imsg = "C-STORE indication on " + ie.getLabel()+" SOP Instance";
            Messages.getMessageLogger().logInfo("StoreSOPInstanceExt", imsg);
            imsg = "  > SOP Instance UID: " + sopInstanceUid;
            Messages.getMessageLogger().logInfo("StoreSOPInstanceExt", imsg);
            if (ds == null) {
                    Messages.getMessageLogger().logError("StoreSOPInstanceExt", "  > No Data Set is present. Return FAILURE: Cannot understand.");
                    // failure status: cannot understand
                    return 49152;
            }
            ds.setReferencedValue(as.getCallingAe());
            ds.setReferencedPath(as.getCalledAe());
                // The transfer syntax is the one accepted for this request's presentation context.
                int transferSyntax = as.getAcceptedTransferSyntax( association.getPresentationContextId() );
            
                ds.setIdentity(as.getAppConfig(), associationId, sopInstanceUid, transferSyntax);            
                LocalCacheResolver imdd = (LocalCacheResolver) Messages.getDataDictionary();  
                // The unique suffix gives concurrent stores of the same SOP instance distinct
                // temporary files before they compete for the final name.
                String tempFilePath = imdd.buildPath(ds.getSopInstanceUidCached(), 1, true)+"_"+StringUtils.nextUniqueId();
                ds.saveToFile(tempFilePath);
                
                String savedFile = imdd.buildPath(ds.getSopInstanceUidCached(), 1, true);
                File src = new File(tempFilePath);
                File dst =new File(savedFile);
                File f = src;
                synchronized(ds.getFileLock()) {
                    // If the move fails and no final file exists, f stays the temporary file, and
                    // that path is what gets uploaded.
                    if(FileUtils.moveFile(tempFilePath, savedFile)) {
                            f = dst;
                            ds.setFile(f);
                    } else {
                            // another copy is already stored: discard the temporary file
                            if(dst.exists()) { 
                                    src.delete();
                                    f = dst;
                                    ds.setFile(f);
                            }
                    }
                }	
                // Registers the absolute path of whichever file f ended up as.
                Messages.getDataDictionary().upload(ds.getSopInstanceUidCached(), 1, f.getAbsolutePath());
            return 0;
            } catch (Throwable e) {
                e.printStackTrace();
                Messages.getMessageLogger().logError("StoreSOPInstanceExt", "Exception during cStoreIndication: "+e.toString()+" ["+e.getMessage()+"]");
                // failure status
                return 42752;
            } finally {
                    // Runs after every return, including the early no-dataset return, where ds is
                    // null and the block is skipped.
                    if(ds != null) {
                        if(ds.getFileInfo() != null) ds.getFileInfo().deleteTempFile();
                        ds.setFileInfo(null);
                    }
            }
	
    }
    
    
}
