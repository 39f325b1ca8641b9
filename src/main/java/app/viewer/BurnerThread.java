/*
 * Runs a CD/DVD burn as a background job. It gathers every loaded DICOM instance, stages the
 * instances in a per-session temporary folder, and adds a DICOMDIR, optional non-DICOM reports and
 * viewer programs before handing the folder to a DiscBurner. run() drives these steps in a fixed
 * order. Each step opens its own ProgressDialog, records failures in burnStatus and sets aborted
 * when that dialog reports isActive(). After each step run() checks aborted before burnStatus, and
 * every run that returns normally ends in exactly one of onAborted, onErrors or onSuccess.
 * shutdown() raises the same aborted flag from outside, and the export actions stay disabled until
 * run() leaves its finally block.
 */
package app.viewer;

import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.frames.ProgressDialog;
import it.drarivo.imageviewer.listeners.MessageListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Meant to be handed to a Thread. run() blocks on network, file and dialog work, and its result
 * dialogs use SwingUtilities.invokeAndWait, which throws when called from the event dispatch
 * thread, so run() must execute on a worker thread.
 */
public class BurnerThread implements Lifecycle, Runnable
{
   /**
    * Passed to every StudyStatusUpdater and ServerQueryTask created while downloading reports.
    */
   private ImageViewer imageViewer;
   /**
    * Supplies the parent window for every progress dialog, the image listener for downloads and
    * the owner for the result dialogs.
    */
   private ViewerFrame viewerContext;
   private MessageListener listener;

   /**
    * Filled by collectFiles with URLs that are not file URLs, including whatever value url held
    * when building or resolving it threw; only downloadNonLocalFiles reads it.
    */
   private Vector nonLocalUrls;
   /**
    * File URLs to stage. collectFiles creates the list, and downloadNonLocalFiles appends the URL
    * of each downloaded copy, so copyFilesToFolder sees both original local files and downloads.
    */
   private Vector localUrls;
   /**
    * Holds the staging path through getTempFile/setTempFile and the flags that choose
    * anonymization, viewer platforms and whether content is cleared after the outcome.
    */
   private ContentTableModel burnOptions;
   /**
    * May be null, in which case the folder is staged and the run can still end in onSuccess
    * without anything being burned.
    */
   private DiscBurner cdBurner;
   /**
    * Created in run() only when burnOptions.isBurnCancelled() is true and used only under that
    * same check, so it stays null in every other run.
    */
   private UidAnonymizer imageArchive;
   //0 = ok, 1 = download failed, 2 = copy failed, 3 = DICOMDIR failed, 4 = viewer copy failed, 5 = burn failed, 6 = aborted
   private int burnStatus;
   /**
    * Set by a progress dialog reporting isActive() during a step or by shutdown(); run() resets it
    * at its start.
    */
   private boolean aborted;

   
   /**
    * Only stores the collaborators. No file, network or UI work happens until run(), and listener
    * is attached separately through setListener.
    */
   public BurnerThread(ImageViewer imgViewer, ViewerFrame context, ContentTableModel contents, DiscBurner burner) 
   {
      imageViewer = null;
      viewerContext = null;
      listener = null;
      nonLocalUrls = null;
      localUrls = null;
      burnOptions = null;
      cdBurner = null;
      imageArchive = null;
      burnStatus = 0;
      aborted = false;
      
      imageViewer = imgViewer;
      viewerContext = context;
      burnOptions = contents;
      cdBurner = burner;
   }

   /**
    * Switches the seven CD export actions as a group through ImageViewer.getInstance() rather than
    * the imageViewer field. run() turns them off before any work and back on in its finally block,
    * so an early return or a thrown exception still restores them.
    */
   private void setExportActionsEnabled(boolean bState)
   {
      ImageViewer.getInstance().getActionManager().getAction("exportAddSelPatientToCD").setEnabled(bState);
      ImageViewer.getInstance().getActionManager().getAction("exportAddSelStudyToCD").setEnabled(bState);
      ImageViewer.getInstance().getActionManager().getAction("exportViewEditCDContent").setEnabled(bState);
      ImageViewer.getInstance().getActionManager().getAction("exportClearCDContent").setEnabled(bState);
      ImageViewer.getInstance().getActionManager().getAction("exportBurnSelPatientToLocal").setEnabled(bState);
      ImageViewer.getInstance().getActionManager().getAction("exportBurnSelStudyToLocal").setEnabled(bState);
      ImageViewer.getInstance().getActionManager().getAction("exportBurnCDContentToLocal").setEnabled(bState);
   }

   /**
    * Optional. When it is null, run() skips the start report and the outcome handlers skip their
    * final report.
    */
   public void setListener(MessageListener listener)
   {
      this.listener = listener;
   };
   


   /****************************************************************************/
   /*                            burnThread's main()                           */
   /****************************************************************************/
   
   public void run() 
   {
      File tmpf;
      ProgressDialog progrFrame;
      // The staging folder sits under the session storage path and carries a unique id, so
      // repeated burns in one session get distinct folders.
      String appLocalDir = ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath();
      String tmpFolder = appLocalDir + "/DICOMCD_" + StringUtils.nextUniqueId();
      tmpf = new File(tmpFolder);
      
      
      try
      {
         setExportActionsEnabled(false);
         
         // Reset here so a reused instance does not carry a previous run's error or abort into
         // this one.
         burnStatus = 0;
         aborted = false;
         
         if(listener != null)
         {
            listener.reportProgress("BURNER_THREAD");
         }
         System.out.println("Burner thread started");
         
         if(burnOptions.isBurnCancelled())
         {   
                   //i.e. if DICOM files are to be "anonymized" before burning to CD
            imageArchive = new UidAnonymizer(ViewerSettings.getInstance().dcmAnonymPreferences);
         }   
         
         // A non-empty temp path means content is already staged, so preparation is skipped and
         // only the burn step below runs. Otherwise the folder is created, recorded in burnOptions
         // and filled step by step.
         if(burnOptions.getTempFile().length() == 0)
         {
            System.out.println("Temporary CD/DVD folder: " + tmpf.getAbsolutePath());
            if(!tmpf.exists())
            {
               System.out.println("Creating temporary CD/DVD folder: " + tmpf.getAbsolutePath());
               tmpf.mkdirs();
            }   
            
            // Recorded before any copying because every later step, including the burn, reads the
            // destination through burnOptions.getTempFile().
            burnOptions.setTempFile(tmpf.getAbsolutePath());
            Messages.getDataDictionary().makeDirectory(tmpf.getAbsolutePath());
            System.out.println("Copying of files to temporary folder started");
            // Must run first: it creates localUrls and nonLocalUrls, which the download and copy
            // steps dereference without null checks.
            collectFiles();
            downloadNonLocalFiles(appLocalDir);
            // Abort is tested before burnStatus at every check, so a run the user stopped is
            // reported as aborted even if the step also recorded an error.
            if(aborted)
            {
               onAborted(); 
               return;
            }
            
            if(burnStatus != 0)
            {
               onErrors();
               return;
            }
            
            copyFilesToFolder(appLocalDir);
            if(aborted)
            {
               onAborted(); 
               return;
            }
            
            if(burnStatus != 0)
            {
               onErrors();
               return;
            }
            
            generateDicomdir();
            if(aborted)
            {
               onAborted();
               return;
            }
            
            if(burnStatus != 0)
            {
               onErrors();
               return;
            }
            
            // Has no burnStatus check after it, because report download never sets a status; it
            // can end the run early only through an abort.
            downloadReports();
            if(aborted)
            {
               onAborted();
               return;
            }
            
            // Viewer programs are added only when isQueryEnabled() is true. The common files go in
            // first, and each platform folder is then copied into the same temp root according to
            // its own flag.
            if(burnOptions.isQueryEnabled())
            {
               System.out.println("Including DICOM viewer...");     
               progrFrame = createViewerFrame();
               String viewerProgrLabel = Messages.getPrimaryLogger().getString("burnMediaProgrFrame.copyViewerProgressLabel");
               progrFrame.writeTimestamped(this, Long.MAX_VALUE, viewerProgrLabel);
               
               int viewerCopyError = 0;
               
               includeCommonFiles();
               if(burnOptions.isBurnEnabled())
               {
                  includeWindowsViewer();
               }
               if(burnOptions.isQueryRunning())
               {
                  includeLinuxViewer();
               }
               if(burnOptions.isBurnRunning())
               {
                  includeMacViewer();
               }
               
               // The dialog is polled once, after every viewer copy has finished, so an abort
               // request made during copying takes effect only at this point.
               if(progrFrame.isActive())
               {
                  aborted = true;
               }
               progrFrame.writeValue(this, viewerProgrLabel);
            }   
            
            if(aborted)
            {
               onAborted();
               return;
            }
            
            if(burnStatus != 0)
            {
               onErrors();
               return;
            }
         }
      
      
         // Reached both after staging and directly when a temp path was already set. Unlike the
         // other dialogs, this one is built without the abort caption and is never polled, so
         // aborted can change during the burn only through shutdown().
         progrFrame = createBurnFrame();
         String burnProgrLabel = Messages.getPrimaryLogger().getString("burnMediaProgrFrame.burnProgressLabel");
         progrFrame.writeTimestamped(this, Long.MAX_VALUE, burnProgrLabel);
         System.out.println("Starting actual CD/DVD burning...");
         
         if(cdBurner != null)
         {
            // Any non-zero return from burnFolder becomes status 5. When cdBurner is null the call
            // is skipped, burnStatus stays 0 and the run ends in onSuccess.
            if(cdBurner.burnFolder(burnOptions.getTempFile()) != 0)
            {
               burnStatus = 5;      
            }   
         }
         progrFrame.writeValue(this, burnProgrLabel);
         
         if(aborted)
         {
            onAborted();
            return;
         }
         
         if(burnStatus == 0)
         {
            onSuccess();
         }  
         else
         {
            onErrors();
         }  
      } //try
      finally
      {
         // tmpf is assigned before the try, so this cleanup runs for every outcome, including
         // exceptions from a step. It targets the folder computed at the top of run(), whether or
         // not that folder was used.
         setExportActionsEnabled(true);
         if(tmpf != null)
         {
            Messages.getDataDictionary().delete(tmpf.getAbsolutePath());
         }   
      }
   }



   /**
    * Runs only when Settings.proxyPassword is non-empty and includeNonDcmRepsOnMedia is set. The
    * dialog is never polled with isActive(), so this step cannot set aborted, and downloadReports2
    * blocks until every study is done.
    */
   private void downloadReports()
   {
      String pwd;
      ProgressDialog progrFrame;
      String labelStr;
      
      
      pwd = Settings.getInstance().proxyPassword;      
      if(pwd.length() > 0 && ViewerSettings.getInstance().includeNonDcmRepsOnMedia)
      {
         System.out.println("Check if there are non-DICOM reports to include");     
         progrFrame = createReportsFrame();
         labelStr = Messages.getPrimaryLogger().getString("burnMediaProgrFrame.downloadReportsProgressLabel");
         progrFrame.writeTimestamped(this, Long.MAX_VALUE, labelStr);
         downloadReports2();
         
         System.out.println("Download of non-DICOM study reports finished");
         progrFrame.writeValue(this, labelStr);
      }
   }
   
   
   
   /**
    * Scans the staged folder and writes the result as DICOMDIR in the temp root, so it must follow
    * copyFilesToFolder for every instance to be included. A null tree writes nothing and leaves
    * burnStatus at 0, any exception sets status 3, and the abort poll happens only after the file
    * is written.
    */
   private void generateDicomdir()
   {
      ProgressDialog progrFrame;
      String label; 
      DicomTree tr;
      
      progrFrame = this.createDicomdirFrame();
      label = Messages.getPrimaryLogger().getString("burnMediaProgrFrame.dicomdirProgressLabel");
      progrFrame.writeTimestamped(this, Long.MAX_VALUE, label);
      
      
      try 
      { 
         System.out.println("Generating DICOMDIR from folder " + burnOptions.getTempFile());
         tr = DicomTree.loadDirectory(burnOptions.getTempFile());
         if(tr != null)
         {
            tr.buildFile(1).saveToFile(burnOptions.getTempFile() + "/DICOMDIR");
         }
         
         if(progrFrame.isActive())
         {    
            aborted = true;
         }
      }   
      catch(Exception e)
      {
         e.printStackTrace();
         System.out.println("Failed to generate DICOMDIR");
         burnStatus = 3;   
      }
      
      progrFrame.writeValue(this, label);
   }
   
   
   /**
    * Writes each local URL into tempDir/DICOM under a name built by FormatUtil.formatDecimal(i,
    * 8), so output names follow list order rather than source names. A failed plain copy sets
    * status 2 and the loop moves on, while an exception stops the loop for all remaining files;
    * appLocalDir is not read.
    */
   private void copyFilesToFolder(String appLocalDir)
   {
      URL url;
      ProgressDialog progrFrame;
      String label;
      String dicomFolder;
      int i;
      String destName;
      DicomObject dcmObj;
      File f;
      
      
      //Copy files to temporary folder
      progrFrame = this.createCopyFrame();
      System.out.println("Copying a total of " + localUrls.size() + " files to temporary folder");
      label = Messages.getPrimaryLogger().getString("burnMediaProgrFrame.copyProgressLabel");
      // The total is the file count, matching the per-file index i that writeTimestampedLog
      // reports below.
      progrFrame.writeTimestamped(this, localUrls.size(), label);
      
      try
      {      
         dicomFolder = burnOptions.getTempFile() + "/DICOM";
         

         // With anonymization on, this first pass feeds every file through imageArchive without
         // saving anything, so the anonymizer has processed all inputs before the second pass
         // writes any output.
         if(burnOptions.isBurnCancelled())
         {
            for(i = 0; i < localUrls.size(); ++i)
            {
               if(progrFrame.isActive())
               {
                  aborted = true;
                  break;
               }
               url = (URL)(localUrls.elementAt(i));
               addFileToArchive(url);
            }
         }
         
         // Second pass: produces one output file per local URL, either anonymized or copied.
         System.out.println("Copying files started ");
         for(i = 0; i < localUrls.size(); ++i)
         {
            if(progrFrame.isActive())
            {
               aborted = true;
               break;
            }
            url = (URL)(localUrls.elementAt(i));
            
            destName = dicomFolder + "/" + FormatUtil.formatDecimal(i, 8);
            
            // The file is read again here rather than reusing the first pass's object, and the
            // anonymized object is saved to destName, never back to its source file.
            if(burnOptions.isBurnCancelled())
            {
               f = new File(url.toURI());
               dcmObj = new DicomObject(f.getAbsolutePath(), false);
               dcmObj.openSource();
               dcmObj.readDataSet(true, 3);
               dcmObj.closeInput();
               
               imageArchive.anonymize(dcmObj);
               dcmObj.saveToFile(destName);

            }
            else
            {
               // Without anonymization the file is copied unchanged with FileUtils.copyFile. A
               // false return marks status 2 but does not stop the remaining copies.
               if(!FileUtils.copyFile(new File(url.toURI()), new File(destName)))
               {
                  burnStatus = 2;
                  System.out.println("Failed to copy file " + url.toString() + " to " + destName);
               }
            }

            // Progress goes by zero-based index, so the last file reports size - 1 against the
            // total set above.
            progrFrame.writeTimestampedLog(this, i, label);
         } //for i
         System.out.println("Copying files finished ");
      }   
      catch(Exception e)
      { 
         // Reading a DICOM file, url.toURI() or saving can throw. Any such exception ends both
         // passes and is treated as a copy failure.
         e.printStackTrace();  
         burnStatus = 2;
         e.printStackTrace();
      }
      
      progrFrame.writeValue(this, label);
   }

   
   /*******************************************************************************/
   /* Downloads the non-local files into the local storage folder and adds them   */
   /*   to the list of local files                                                */
   /*******************************************************************************/
   
   private void downloadNonLocalFiles(String appLocalDir)
   {
      ProgressDialog progrFrame;
      int i;
      URL url;
      String tempDownloadFile;
      String label;
      
      // Skipped entirely, with no dialog shown, when collectFiles found nothing non-local.
      if(nonLocalUrls != null && nonLocalUrls.size() > 0)
      {
         System.out.println("There are non-local files to be downloaded first");
         progrFrame = this.createDownloadFrame();
         label = Messages.getPrimaryLogger().getString("burnMediaProgrFrame.downloadProgressLabel");
         // Each file owns ten progress units. For example, with 3 URLs the total is 30, and file i
         // = 1 passes the range 10 to 20 to downloadToFile.
         progrFrame.writeTimestamped(this, nonLocalUrls.size() * 10, label);
         
         for(i = 0; i < nonLocalUrls.size(); ++i)
         {
            if(progrFrame.isActive())
            {
               aborted = true;
               break;
            }
            url = (URL)(nonLocalUrls.elementAt(i));
            // Downloads land in the session folder under a unique .dcm name, not in the staging
            // folder, so copyFilesToFolder later stages them like any other local file.
            tempDownloadFile = appLocalDir + "/DcmFile_" + StringUtils.nextUniqueId() + ".dcm";
            if(HttpFetch.downloadToFile(url.toString(), tempDownloadFile, progrFrame, i*10, (i + 1)*10, label, null, viewerContext.getImageListener()))
            {
               try
               {
                  // Only a successful download is appended to localUrls; a URL that fails stays
                  // out of the staged content.
                  localUrls.addElement((new File(tempDownloadFile)).toURI().toURL());
               }   
               catch(Exception e)
               {
                  e.printStackTrace();
                  System.out.println("Download of file " + url.toString() + " failed (1)");
                  burnStatus = 1;
               }   
            }
            else
            {
               System.out.println("Download of file " + url.toString() + " failed (2)");
               // A failure sets status 1 but the loop continues, so every URL is attempted before
               // run() reports the error through onErrors.
               burnStatus = 1;
            }      
         }
         
         System.out.println("Finished downloading non-local files");
         progrFrame.writeValue(this, label);
      }   
   }
   
   
   /*******************************************************************************/
   /* Reads the DICOM file and passes it to the anonymizer                        */
   /*******************************************************************************/
   
   private void addFileToArchive(URL url) throws Exception
   {
      File f;
      DicomObject dcmObj;
      
      f = new File(url.toURI());
      dcmObj = new DicomObject(f.getAbsolutePath(), false);
      dcmObj.openSource();
      dcmObj.readDataSet(true, 3);
      dcmObj.closeInput();
      
      // The object is only anonymized, not saved; copyFilesToFolder writes the actual output in
      // its second pass.
      imageArchive.anonymize(dcmObj);
   }   
      
   /*******************************************************************************/
   /*                  Called when the user aborted the burning                   */
   /*******************************************************************************/
   
   private void onAborted()
   {
      System.out.println("Burning aborted");
      // Status 6 is set here rather than in the steps, which only raise aborted.
      burnStatus = 6;
      if(listener != null)
      {
         listener.reportFailure("BURNER_THREAD");
      }
      
      // The temp file is dropped before the dialog appears. When isQueryCancelled() is true the
      // content is cleared afterwards regardless of the dialog, which is why the dialogs offer the
      // clear choice only in the other case.
      burnOptions.deleteTempFile();
      showAbortDialog();
      if(burnOptions.isQueryCancelled())
      {
         burnOptions.clear();
      }   
   }  
      
   /*******************************************************************************/
   /*                   Called when one of the steps failed                       */
   /*******************************************************************************/
   
   
   private void onErrors()
   {
      // Reached with one of status codes 1 to 5, which is printed for diagnosis; the dialog shown
      // does not distinguish between them.
      System.out.println("Errors occurred. burnStatus = " + burnStatus);
      if(listener != null)
      {
         listener.reportFailure("BURNER_THREAD");
      }
      
      // Same cleanup order as onAborted: the temp file first, then the dialog, then clearing when
      // isQueryCancelled() is true.
      burnOptions.deleteTempFile();
      showErrorDialog();
      if(burnOptions.isQueryCancelled())
      {
         burnOptions.clear();
      }   
   }
      
   /*******************************************************************************/
   /*                     Success function, called when the burning succeeded     */
   /*******************************************************************************/
   
   private void onSuccess()
   {
      if(listener != null)
      {
         listener.reportFailure("BURNER_THREAD");
      }
      
      // Same cleanup order as the other outcomes, so a successful burn also discards the staged
      // temp file.
      burnOptions.deleteTempFile();
      showSuccessDialog();
      if(burnOptions.isQueryCancelled())
      {
         burnOptions.clear();
      }   
   }

   /***************************************************************************/
   /* Copies the common viewer files into the temporary folder and writes    */
   /*   the viewer's License.xml                                              */
   /*                                                                         */
   /* Returns true on success                                                 */ 
   /***************************************************************************/
   
   private boolean includeCommonFiles()
   {
      boolean bSuccess = true;
      System.out.println("Including common viewer files...");
      
      // The common folder is copied into the temp root first, and the platform viewer folders
      // copied afterwards go into that same root.
      File commonDir = new File(ClientSettings.getInstance().getCdViewerFolderPath() + "/common");
      File destDir = new File(burnOptions.getTempFile());
      boolean bRes = FileUtils.copyRecursively(commonDir, destDir);
      // bSuccess starts true and is only ANDed or cleared, so it ends false if either the folder
      // copy or the licence rewrite failed.
      bSuccess &= bRes;
      if(!bRes)
      {
         System.out.println("Failed to copy common viewer files");
         burnStatus = 4;
      }   

      try
      {      
         // License.xml is read from the source common folder and saved over the copy just placed
         // in the temp folder, so the staged licence carries the generating-app fields set below.
         File srcFile = new File(commonDir, "/res/License.xml");
         File dstFile = new File(destDir, "/res/License.xml");
         LicenseInfo licInfo = new LicenseInfo();
         licInfo.load(srcFile);
         licInfo.setGeneratingApp("REV");
         licInfo.setGeneratingAppSerialNum(DemoLicense.getLicenseCode());
         licInfo.setGeneratingAppVer("10.0.2");
         // Example: options 0x1005 with the condition false become 0x0005, and options 0x0005 with
         // it true become 0x1005, since 1<<12 is 0x1000; all other bits pass through unchanged.
         int directlyReadWriteOpts = licInfo.getLicOptions();
         
         //Option bit 12 is kept only when the licence has feature 8192 and media sharing is enabled
         if(DemoLicense.hasFeature(8192) && ViewerSettings.getInstance().isShareThroughDbxOnMedia())
         {
            directlyReadWriteOpts = directlyReadWriteOpts | (1<<12);
         }   
         else
         {
            directlyReadWriteOpts = directlyReadWriteOpts & ~(1<<12);
         }
         licInfo.setLicOptions(directlyReadWriteOpts);
         
         licInfo.save(dstFile);
      }   
      catch(Exception e)
      {
         // Any failure to load, edit or save the licence gives status 4, even when the folder copy
         // above succeeded.
         e.printStackTrace();
         bSuccess = false;
         System.out.println("Failed to create LocalEye Viewer's License.xml");
         burnStatus = 4;
      }   
      
      return bSuccess;
   }
   
   
   /*******************************************************************************/
   /* In order to burn a DICOM CD/DVD, we have to include in temporary folder the */
   /*                            Windows viewer                                   */
   /* Returns true on success                                                     */ 
   /*******************************************************************************/
   
   private boolean includeWindowsViewer()
   {
      boolean bSuccess = true;
      System.out.println("Including the Windows viewer...");
      
      // Copies the win32 folder into the temp root on top of the common files. The result is
      // reported only through burnStatus 4 and the returned flag.
      File commonDir = new File(ClientSettings.getInstance().getCdViewerFolderPath() + "/win32");
      File destDir = new File(burnOptions.getTempFile());
      boolean bRes = FileUtils.copyRecursively(commonDir, destDir);
      bSuccess &= bRes;
      if(!bRes)
      {
         System.out.println("Failed to copy the Windows viewer folder");
         burnStatus = 4;
      }   

      return bSuccess;
   }

   
   /*******************************************************************************/
   /* In order to burn a DICOM CD/DVD, we have to include in temporary folder the */
   /*                                The Linux viewer                             */
   /* Returns true on success                                                     */ 
   /*******************************************************************************/
   
   private boolean includeLinuxViewer()
   {
      boolean bSuccess = true;
      System.out.println("Including the Linux viewer...");
   
      // Same pattern as the Windows viewer with the linux64 folder; run() calls it only when
      // isQueryRunning() is true.
      File commonDir = new File(ClientSettings.getInstance().getCdViewerFolderPath() + "/linux64");
      File destDir = new File(burnOptions.getTempFile());
      boolean bRes = FileUtils.copyRecursively(commonDir, destDir);
      bSuccess &= bRes;
      if(!bRes)
      {
         System.out.println("Failed to copy the Linux viewer folder");
         burnStatus = 4;
      }

      return bSuccess;
   }

   
   /*******************************************************************************/
   /* In order to burn a DICOM CD/DVD, we have to include in temporary folder the */
   /*                                 The Mac OS X viewer                         */
   /* Returns true on success                                                     */ 
   /*******************************************************************************/
   
   private boolean includeMacViewer()
   {
      boolean bSuccess = true;
      System.out.println("Including the Mac OS X viewer...");
         
      // Same pattern with the macos folder; run() calls it only when isBurnRunning() is true.
      File commonDir = new File(ClientSettings.getInstance().getCdViewerFolderPath() + "/macos");
      File destDir = new File(burnOptions.getTempFile());
      boolean bRes = FileUtils.copyRecursively(commonDir, destDir);
      bSuccess &= bRes;
      if(!bRes)
      {
         System.out.println("Failed to copy the Mac OS X viewer folder");
         burnStatus = 4;
      }    

      return bSuccess;
   }
   
   /**
    * Each create*Frame method builds a fresh dialog over the viewer window with the shared title,
    * its step's label and the generic abort caption. The steps poll these dialogs through
    * isActive() to decide whether to set aborted.
    */
   private ProgressDialog createDownloadFrame()
   {
      ProgressDialog progrFrame;
      progrFrame = new ProgressDialog(viewerContext.getWindow(), Messages.getPrimaryLogger().getString("burnMediaProgrFrame.title"), 
         Messages.getPrimaryLogger().getString("burnMediaProgrFrame.downloadProgressLabel"), 
         true, Messages.getPrimaryLogger().getString("frame.generic.abortCaption"));
      return progrFrame;
   }
   
   private ProgressDialog createReportsFrame()
   {
      ProgressDialog progrFrame;
      progrFrame = new ProgressDialog(viewerContext.getWindow(), Messages.getPrimaryLogger().getString("burnMediaProgrFrame.title"), 
         Messages.getPrimaryLogger().getString("burnMediaProgrFrame.downloadReportsProgressLabel"), 
         true, Messages.getPrimaryLogger().getString("frame.generic.abortCaption"));
      return progrFrame;
   }
   
   private ProgressDialog createViewerFrame()
   {
      ProgressDialog progrFrame;
      progrFrame = new ProgressDialog(viewerContext.getWindow(), Messages.getPrimaryLogger().getString("burnMediaProgrFrame.title"), 
         Messages.getPrimaryLogger().getString("burnMediaProgrFrame.copyViewerProgressLabel"), 
         true, Messages.getPrimaryLogger().getString("frame.generic.abortCaption"));
      return progrFrame;
   }

   private ProgressDialog createCopyFrame()
   {
      ProgressDialog progrFrame;
      progrFrame = new ProgressDialog(viewerContext.getWindow(), Messages.getPrimaryLogger().getString("burnMediaProgrFrame.title"), 
         Messages.getPrimaryLogger().getString("burnMediaProgrFrame.copyProgressLabel"), 
         true, Messages.getPrimaryLogger().getString("frame.generic.abortCaption"));
      return progrFrame;
   }
   
   private ProgressDialog createDicomdirFrame()
   {
      ProgressDialog progrFrame;
      progrFrame = new ProgressDialog(viewerContext.getWindow(), Messages.getPrimaryLogger().getString("burnMediaProgrFrame.title"), 
         Messages.getPrimaryLogger().getString("burnMediaProgrFrame.dicomdirProgressLabel"), 
         true, Messages.getPrimaryLogger().getString("frame.generic.abortCaption"));
      return progrFrame;
   }
   
   /**
    * Passes false and a null caption where the other factories pass true and the abort caption.
    */
   private ProgressDialog createBurnFrame()
   {
      ProgressDialog progrFrame;
      progrFrame = new ProgressDialog(viewerContext.getWindow(), Messages.getPrimaryLogger().getString("burnMediaProgrFrame.title"), 
         Messages.getPrimaryLogger().getString("burnMediaProgrFrame.burnProgressLabel"), 
         false, null);
      return progrFrame;
   }
   
   

   /*******************************************************************************/
   /* Collects the URLs of all loaded instances, round by round over the series,  */
   /* into a list of local files and a list of non-local files                    */
   /*******************************************************************************/
   
   private void collectFiles()
   {
      int j;
      String urlStr;
      String sopInstUid;
      DicomObject dobj;
      URL url;
      int local;
      boolean repeat;
      SeriesNode series;
      ItemQueue oldInstances;
      Vector seriesList;
      
      // Expects SeriesNode entries, and each series supplies its instances through toDicomFile().
      // Both URL lists are recreated on every call, so earlier results are discarded.
      seriesList = AppState.getInstance().getLoader().getSeriesItems();
      localUrls = new Vector();
      nonLocalUrls = new Vector();
   
  
      // Instances are taken round-robin: round j adds the j-th instance of each series. For
      // example, series A with 2 instances and B with 3 give the order A0, B0, A1, B1, B2; round 3
      // finds nothing, repeat stays false and the loop ends.
      j = 0;
      repeat = true;
      while(repeat)
      {
         repeat = false;
         for(int i = 0; i < seriesList.size(); ++i)
         {
            series = (SeriesNode)seriesList.elementAt(i);
            oldInstances = series.toDicomFile();
            // j starts at 0 and only grows, so the size test alone decides whether this series
            // still has an instance for round j.
            if(j < oldInstances.size() && j >= 0)
            {
               repeat = true;
               dobj = oldInstances.getItem(j);
               sopInstUid = dobj.getSopInstanceUidCached();
               urlStr = dobj.getUrlString();
               local = 0;
               url = null;
               try
               {
                  // The URL string is resolved against HttpFetch.getBaseUrl() and then mapped
                  // through resolveUrl, and only a URL that HttpFetch.isFileUrl accepts counts as
                  // local.
                  url = new URL(HttpFetch.getBaseUrl(), urlStr);
                  url = Messages.getDataDictionary().resolveUrl(url, sopInstUid, 999);
               
                  if(HttpFetch.isFileUrl(url))
                  {
                     local = 1; 
                  }
               }
               catch(Exception e)
               {}

               // If any call above threw, local is still 0, so the entry goes to nonLocalUrls with
               // whatever value url held at that point.
               if(local != 0)
               {
                  localUrls.addElement(url);
               }
               else
               {
                  nonLocalUrls.addElement(url);
               }
            }
         }
         
         ++j;
      }
   }
   
   /*******************************************************************************/
   /*       Downloads the text and voice reports of every loaded study into       */
   /*                     the NONDICOM folder of the temporary folder             */
   /*******************************************************************************/
   
   private void downloadReports2()
   {
      Vector allStudies;
      Study2 study;
      Patient patient;
      String retUrl;
      int i;
      ServerQueryTask task;
      String callingAet;
      String calledAet;
      String reportName;
      String targetFile;
      File f;
      PrintWriter pw;
      StudyStatusUpdater updater;
      
      // Handles studies one at a time, each as a blocking status query followed by blocking
      // downloads, so the step's duration grows with the number of loaded studies.
      allStudies = AppState.getInstance().getLoader().getStudyItems();
      
      for(i = 0; i < allStudies.size(); ++i)
      {
         study = (Study2)(allStudies.elementAt(i));
         patient = (Patient)study.getParent();
         
         callingAet = study.getCallingAeTitle();
         calledAet = study.getCalledAeTitle();

         // The updater is built without progress, parent dialog or listener and run directly on
         // this thread, so its getters below hold this study's results once run() returns.
         updater = new StudyStatusUpdater(imageViewer, viewerContext);
         updater.setShowProgress(false);
         updater.setParentDialog(null);
         updater.setListener(null);
         updater.setPatientId(patient.getPatientId());
         updater.setIssuerOfPatientId(patient.getIssuer());
         updater.setStudyInstanceUid(study.getStudyInstanceUid());
         updater.setAccessionNumber(study.getAccessionNumber());
         updater.setQueryType(1);
         updater.setRetrieveTranscribed(true);
         updater.setCallingAeTitle(callingAet);
         updater.setCalledAeTitle(calledAet);
         updater.run();
         
         // All files for a study share the base name NONDICOM/RPT_<StudyInstanceUID> in the temp
         // folder; only the extension separates the text report from the voice report.
         reportName = burnOptions.getTempFile() + "/NONDICOM/RPT_" + study.getStudyInstanceUid();
         
         // A server text report needs both a MIME type and a URL. Without them, a transcribed
         // text, if there is one, is written locally instead.
         if(updater.getTextReportMimeType().length() != 0 && updater.getTextReportUrl().isEmpty() == false)
         {
            // MIME matching ignores case. For example, application/pdf gives RPT_<uid>.pdf, while
            // an unlisted type such as text/html falls back to .textRep.
            if(updater.getTextReportMimeType().equalsIgnoreCase("text/plain"))
            {
               targetFile = reportName + ".txt";
            }   
            else if(updater.getTextReportMimeType().equalsIgnoreCase("application/pdf"))
            {
               targetFile = reportName + ".pdf";
            }   
            else if(updater.getTextReportMimeType().equalsIgnoreCase("application/msword") || updater.getTextReportMimeType().equalsIgnoreCase("application/doc") || 
                    updater.getTextReportMimeType().equalsIgnoreCase("application/vnd.msword") || updater.getTextReportMimeType().equalsIgnoreCase("application/vnd.ms-word") ||
                    updater.getTextReportMimeType().equalsIgnoreCase("application/winword") || updater.getTextReportMimeType().equalsIgnoreCase("application/word") ||
                    updater.getTextReportMimeType().equalsIgnoreCase("application/x-msw6") || updater.getTextReportMimeType().equalsIgnoreCase("application/x-msword"))
            {
               targetFile = reportName + ".doc";
            }   
            else if(updater.getTextReportMimeType().equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
            {
               targetFile = reportName + ".docx";
            }   
            else if(updater.getTextReportMimeType().equalsIgnoreCase("text/rtf") || updater.getTextReportMimeType().equalsIgnoreCase("application/rtf"))
            {
               targetFile = reportName + ".rtf";
            }   
            else
            {
               targetFile = reportName + ".textRep";
            }
            
            f = new File(targetFile);
            // The NONDICOM parent is created on demand before each write, because nothing else in
            // this class creates it.
            if(!f.getParentFile().exists())
            {
               f.getParentFile().mkdirs();
            }   
            
            // Configured with the target path, the MIME type as label and the report URL, then run
            // on this thread like the updater.
            task = new ServerQueryTask(imageViewer, viewerContext, null);
            task.setShowProgress(false);
            task.setListener(null);
            task.setMode(1);
            task.setTarget(targetFile);
            task.setLabel(updater.getTextReportMimeType());
            task.setUrl(updater.getTextReportUrl());
            //executes synchronously
            task.run();
         }
         else if(!updater.getTranscribedReport().isEmpty())
         {
            try
            {
               targetFile = reportName + ".txt";
               

               f = new File(targetFile);
               if(!f.getParentFile().exists())
               {
                  f.getParentFile().mkdirs();
               }   
               
               // PrintWriter encodes with the platform default charset. A write failure is printed
               // and does not change burnStatus.
               pw = new PrintWriter(new FileOutputStream(targetFile));
               pw.write(updater.getTranscribedReport());
               pw.close();
            }
            catch(Exception e)
            {
               e.printStackTrace();
            }
         }   
         

         
         // Independent of the text branch, so a dictated study can get both a text file and a
         // voice file.
         if(updater.isDictated())
         {
            //now query the voice report
            task = new ServerQueryTask(imageViewer, viewerContext, null);
            
            String voiceRepName = burnOptions.getTempFile() + "/NONDICOM/RPT_" + study.getStudyInstanceUid();
            String voiceRepMime;
            // Example: audio/x-wav gives RPT_<uid>.wav, audio/mpeg3 gives .mp3, and any other
            // audio type gives .voiceRep.
            if(updater.getVoiceReportMimeType().length() != 0 && updater.getVoiceReportUrl().length() != 0)
            {
               voiceRepMime = updater.getVoiceReportMimeType();
               retUrl = updater.getVoiceReportUrl();
               if(voiceRepMime.equalsIgnoreCase("audio/wav") || voiceRepMime.equalsIgnoreCase("audio/x-wav"))
               {
                  targetFile = voiceRepName + ".wav";
               }
               else if(voiceRepMime.equalsIgnoreCase("audio/mpeg3") || voiceRepMime.equalsIgnoreCase("audio/x-mpeg-3"))
               {
                  targetFile = voiceRepName + ".mp3";
               }   
               else
               {
                  targetFile = voiceRepName + ".voiceRep";  
               }
            }
            else
            {
               //no voice report data known: request the dictated report as WAV
               targetFile = voiceRepName + ".wav";  
               voiceRepMime = "audio/wav";
               // The fallback URL starts from Settings.proxyPassword and appends the session
               // token, client session id, patient, study and AE titles as query parameters.
               retUrl = Settings.getInstance().proxyPassword + 
                                                                        "?AuthenticationToken=" + AppState.getInstance().getSessionId().getAuthToken() + 
                                                                        "&CliSessID=" + AppState.getInstance().getSessionId().getCliSessionId() + 
                                                                        "&PatientID=" + patient.getPatientId() +
                                                                        "&IssuerOfPatientID=" + patient.getIssuer() + 
                                                                        "&StudyInstanceUID=" + study.getStudyInstanceUid() + 
                                                                        "&CallingAETitle=" + callingAet +
                                                                        "&CalledAETitle=" + calledAet +
                                                                        "&RetrieveDictatedReport=true&post=true";
            }

            // Both voice branches set targetFile before this point, so the parent check always
            // sees a path under NONDICOM.
            f = new File(targetFile);
            if(!f.getParentFile().exists())
            {
               f.getParentFile().mkdirs();
            }   
   
            
            task.setListener(null);
            task.setMode(1); 
            
            task.setLabel(voiceRepMime);
            task.setUrl(retUrl);
            task.setTarget(targetFile); //blocking
            task.run();        
         }
      }
   }

   
   
   /****************************************************************************/
   /*   Burn succeeded. Unless the content is cleared anyway, asks whether     */
   /*   to clear it                                                            */
   /****************************************************************************/
   
   private void showSuccessDialog()
   {
      int[] ret;
      
      
      try
      {
         // When isQueryCancelled() is true the caller clears the content anyway, so only an
         // information message is shown; otherwise the user is asked whether to clear it.
         if(burnOptions.isQueryCancelled())
         {
            // invokeAndWait shows the dialog on the Swing thread and blocks this worker until the
            // dialog closes, so the outcome handler continues only after the user answers.
            javax.swing.SwingUtilities.invokeAndWait(new Runnable()
            {
              public void run()
              {
                 SwingUtils.showInfoDialog(viewerContext, Messages.getPrimaryLogger().getString("msg.dlg.burnSucceeded.msg"), Messages.getPrimaryLogger().getString("msg.dlg.generic.title"), JOptionPane.INFORMATION_MESSAGE);
              }
            });
         }
         else
         {
            // A one-element array carries the answer out of the anonymous Runnable, which can only
            // write to captured variables through an object.
            ret = new int[1];
            javax.swing.SwingUtilities.invokeAndWait(new Runnable()
            {
              public void run()
              {
                 ret[0] = SwingUtils.showYesNoCancelDialog(viewerContext, 
                    Messages.getPrimaryLogger().getString("msg.dlg.burnSucceeded.msg") + "\n\n" + Messages.getPrimaryLogger().getString("msg.dlg.clearComp.msg"), 
                    Messages.getPrimaryLogger().getString("msg.dlg.generic.title"), JOptionPane.YES_NO_OPTION);
              }
            });
            // Only YES clears the content. Any other answer, or an exception swallowed below,
            // leaves the content for another burn.
            if(ret[0] == JOptionPane.YES_OPTION)
            {
               burnOptions.clear();
            }
         }   
      }  
      catch(Exception e)
      {}
   }
   


   /****************************************************************************/
   /*   Burn failed. Unless the content is cleared anyway, asks whether        */
   /*   to clear it                                                            */
   /****************************************************************************/
   
   private void showErrorDialog()
   {
      int[] ret;
      
      try
      {
         // Same structure as showSuccessDialog, but with the failure message and an error icon.
         if(burnOptions.isQueryCancelled())
         {
            javax.swing.SwingUtilities.invokeAndWait(new Runnable()
            {
              public void run()
              {
                 SwingUtils.showInfoDialog(viewerContext, Messages.getPrimaryLogger().getString("err.dlg.burnFailed.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
              }
            });
         }
         else
         {
            ret = new int[1];
            javax.swing.SwingUtilities.invokeAndWait(new Runnable()
            {
              public void run()
              {
                 ret[0] = SwingUtils.showChoiceDialog(viewerContext, Messages.getPrimaryLogger().getString("err.dlg.burnFailed.msg") + "\n\n" + Messages.getPrimaryLogger().getString("msg.dlg.clearComp.msg"),
                    Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
              }
            });
            // As in the success case, only a YES answer clears the content, and an exception from
            // invokeAndWait leaves it in place.
            if(ret[0] == JOptionPane.YES_OPTION)
            {
               burnOptions.clear();
            }
         }   
      }
      catch(Exception e)
      {}
   }  
   
   
   
   /**
    * Mirrors showErrorDialog with the aborted message. onAborted calls it after the temp file has
    * been deleted.
    */
   private void showAbortDialog()
   {
      int[] ret;
      
      try
      {
         if(burnOptions.isQueryCancelled())
         {
            javax.swing.SwingUtilities.invokeAndWait(new Runnable()
            {
              public void run()
              {
                 SwingUtils.showInfoDialog(viewerContext, Messages.getPrimaryLogger().getString("err.dlg.burnAborted.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
              }
            });
         }
         else
         {
            ret = new int[1];
            javax.swing.SwingUtilities.invokeAndWait(new Runnable()
            {
              public void run()
              {
                 ret[0] = SwingUtils.showChoiceDialog(viewerContext, Messages.getPrimaryLogger().getString("err.dlg.burnAborted.msg") + "\n\n" + Messages.getPrimaryLogger().getString("msg.dlg.clearComp.msg"), 
                                  Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
              }
            });
            if(ret[0] == JOptionPane.YES_OPTION)
            {
               burnOptions.clear();
            }
         }   
      }
      catch(Exception e)
      {}
   }  

   /**
    * Only raises the shared flag. A running step notices it at run()'s next aborted check, so a
    * download, copy or burnFolder call already in progress still completes.
    */
   @Override
   public void shutdown()
   {
      aborted = true;
      if(cdBurner != null)
      {
      }
   }
   
   /**
    * Returns the abort flag, so it is true after shutdown() or a dialog abort and false during an
    * uninterrupted run.
    */
   @Override
   public boolean isActive()
   {
      return aborted;
   }
   
}
