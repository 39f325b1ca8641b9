/*
 * Wraps each given PDF file in an EncapsulatedPdf that carries the study's data, shows the list in
 * a modal review dialog on the event thread, then saves, links and loads the accepted ones and, if
 * requested, uploads them. run() performs everything in sequence: it builds the entries, blocks on
 * the DicomizationDialog, then on a result of 0 loads each PDF, writes it to session storage,
 * attaches it to a DICOM tree and queues it for the study loader. The dialog receives this
 * instance, and exportToServer is read only after the dialog closes. Progress is reported as
 * indeterminate.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ObservableThread;
import it.drarivo.imageviewer.frames.DicomizationDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Encapsulates a list of PDF files into DICOM objects, lets the user
 * review them and optionally exports the result to the server.
 */
public class PdfDicomizer
extends ObservableThread
{
	/**
	 * run() sets this value, and getSpeed returns the milliseconds elapsed since then.
	 */
	private long startTime = 0;

	private final DicomObject study;
	/**
	 * Unlike the image path, this list has no null check, so a null list makes run() throw before
	 * the dialog appears.
	 */
	private final ArrayList<File> files;
	
	private boolean exportToServer = false;

    public PdfDicomizer(DicomObject s, ArrayList<File> f)
    {
    	this.study= s;
    	this.files= f;
    }

    @Override
    public String getName()
    {
        return "PdfDicomizer";
    }

    @Override
    public boolean isRunning()
    {
        return true;
    }

    @Override
    public long getSpeed()
    {
        return System.currentTimeMillis()-startTime;
    }

    @Override
    public long getElapsedTime()
    {
        return -1;
    }

    @Override
    public long getProgress()
    {
        return Long.MAX_VALUE;
    }

    @Override
    public long getTotal()
    {
        return -1;
    }

    @Override
    public boolean isBackground()
    {
        return false;
    }

    @Override
    public void shutdown()
    {
    	// Interrupts the stored worker thread; run() never checks the interrupt flag.
    	if(thread!=null)
    		thread.interrupt();
    }

    @Override
    public boolean isActive()
    {
        return Thread.currentThread().isInterrupted();
    }
    
    public void setExportToServer(boolean exp)
    {
    	exportToServer= exp;
    }
    
    /**
     * Run method.
     * Builds the encapsulated PDF objects, shows them to the user, writes the confirmed ones
     * to the local storage and optionally exports them to the server.
     */
	@Override
	public void run()
    {
        // The worker thread is stored so that shutdown can interrupt it.
        thread = Thread.currentThread();
        startTime = System.currentTimeMillis();

        fireProgress(this, Long.MAX_VALUE, "");
        
        // This raw list holds EncapsulatedPdf entries and is shared with the review dialog.
        final ArrayList pdfs= new ArrayList();
        
        // Encapsulate PDFs
        for(int i=0; i<files.size(); i++)
        {
        	try 
        	{
        		EncapsulatedPdf pdf= new EncapsulatedPdf();
        		pdf.setSeriesNumber("30000");
        		pdf.setSeriesDescription("PDF DICOMized by Sample Workstation");
        		// Numbers come from the loop index rather than a success counter, so a failed file
        		// leaves a gap. Example: if files 1 and 3 succeed and file 2 throws, the entries
        		// are numbered 1 and 3.
        		pdf.setInstanceNumber(""+(i+1));
        		pdf.loadFromDataset(study);
            	pdf.setNowDateTime();
        		// Only the path is stored here; the PDF bytes are read later, by loadPdfFile, once
        		// the user accepts.
        		pdf.setFilePath(files.get(i).getAbsolutePath());
				pdfs.add(pdf);
			} 
        	catch(Exception e)
			{
        		e.printStackTrace();
			}
        }
        // The one-element array carries the dialog's result out of the anonymous Runnable.
        final int result[]= new int[1];
		try {
			SwingUtils.runOnEventThread(new Runnable() 
			{
				public void run() 
				{
					DicomizationDialog d= new DicomizationDialog(ImageViewer.getInstance().getFocusedOrFirstScreen().getWindow(), true, pdfs, PdfDicomizer.this);
		    		// The dialog is filled with fillForm here, where the image path calls
		    		// loadImages.
		    		d.fillForm();
		    		d.setVisible(true);
		    		result[0]= d.getResult();
				}
			}, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        final ItemQueue instances= new ItemQueue();
		
		// Only a result of 0 saves and loads the PDFs; the export block below still runs on any
		// other result when exportToServer is set, with an empty queue.
		if(result[0]==0)
		{
            for(int i=0; i<pdfs.size(); i++)
            {
            	try 
            	{
            		EncapsulatedPdf pdf= (EncapsulatedPdf)pdfs.get(i);
    				pdf.loadPdfFile();
    				DicomObject obj= new DicomObject();
            		pdf.writeToDataset(obj);
            		obj.setIdentity(ImplementationIdentity.getInstance(), obj.getSopClassUidCached(), obj.getSopInstanceUidCached(), obj.getTransferSyntaxCode());
            		
                    // Each object is saved under the session path in EncapPDFs with a name from
                    // FormatUtil.nextTimestamp, and the folder is created on first use.
                    File f= new File(ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath()+"/EncapPDFs/EncapPdf_"+FormatUtil.nextTimestamp()+".dcm");
                    if(!f.getParentFile().exists())
                    	f.getParentFile().mkdirs();
                    obj.saveToFile(f.getAbsolutePath());
            		
                    // The pipeline tree is used unless the queued study with the matching UID has
                    // a record with a non-null tree.
                    DicomTree tree= AppState.getInstance().getPipeline();

	                Study st= AppState.getInstance().getStore().getPrimaryQueue().findItem(obj.getStudyUidCached());
	                if(st!=null)
	                {
	                	Study2 st2= st.findStudyRecord();
	                	if(st2!=null)
	                	{
	                    	DicomTree dt= st2.getDicomTree();
	                    	if(dt!=null)
	                        	tree= dt;
	                	}
	                }
                    obj.setParentSequence(obj.addToTree(tree));
	                
	                // The PDF bytes are cleared only after the object has been saved and added to
	                // the tree.
	                pdf.setPdfBytes((byte [])null);
	                // The reference object carries the saved file's URL and the two UIDs only;
	                // unlike the image path, no referenced values are copied.
	                DicomObject lobj= new DicomObject(f.toURI().toURL().toString(), true);
	                lobj.setSopClassUid(obj.getSopClassUidCached());
	                lobj.setSopInstanceUid(obj.getSopInstanceUidCached());
	                instances.add(lobj);
				} 
            	catch(Exception e)
				{
            		e.printStackTrace();
				}
            }

            if(!instances.isEmpty())
            {
            	ImageViewer.getInstance().getStudyLoader().enqueue(instances);
            }
		}
		
		if(exportToServer)
		{
    		// The configured AE title is used first; if it is empty, the one AETitlesResponse
    		// element from storageDir supplies the first AETitle child's text, and failures keep
    		// the configured value.
    		String exportAeTitle= ViewerSettings.getInstance().dcmExportDestAeTitle;
    		if(exportAeTitle==null || exportAeTitle.isEmpty())
    		{
        		if(Settings.getInstance().storageDir.length()>0)
        		{
        	        try
        	        {
               	       	Properties props= new Properties();
           	  			props.setProperty("AuthenticationToken", AppState.getInstance().getSessionId().getAuthToken());
           	  			props.setProperty("CliSessID", AppState.getInstance().getSessionId().getCliSessionId());
           	  			props.setProperty("Context", "export_dest");
           	  			
           	  			byte response[]= HttpFetch.postForBytes(Settings.getInstance().storageDir, props);
           	  			if(response!=null && response.length>0 )
           	  			{
           	                DocumentBuilder builder= XmlUtils.createDocumentBuilder();
           	                Document doc= builder.parse(new ByteArrayInputStream(response));
           	                NodeList resps= doc.getElementsByTagName("AETitlesResponse");
           	                if(resps.getLength()==1)
           	                {
           	                    resps= resps.item(0).getChildNodes();
           	                    for(int k=0; k<resps.getLength(); k++)
           	                    {
           	                        Node nd= resps.item(k);
           	                        if(nd.getNodeName().equalsIgnoreCase("AETitle"))
           	                        {
           	                        	exportAeTitle= XmlUtils.getChildTextValue(nd);
           	                        	break;
           	                        }
           	                    }
           	                }
           	  			}
        	        } 
        	        catch(Exception e1)
        			{
        	        	e1.printStackTrace();
        			}
        		}
    		}
			// The export notification is sent only when Settings.dateFormat is non-empty.
			if(Settings.getInstance().dateFormat.length()>0)
			{
				ClientActionNotifier ma= new ClientActionNotifier(ImageViewer.getInstance(), ImageViewer.getInstance().getFocusedOrFirstScreen());
				ma.setFromInstanceList(instances, "ExportDICOMToServer", exportAeTitle);
				ma.start();
			}
			
	        final ImageExporter exp= new ImageExporter(ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath());
	        exp.setAuthenticationToken(AppState.getInstance().getSessionId().getAuthToken());
	        exp.setReplacementStore(AppState.getInstance().getStore());
	        exp.setSessionId(AppState.getInstance().getSessionId().getCliSessionId());
	        exp.setOverlayFilter(AppState.getInstance().getPipeline());
	        exp.setDeflate(ViewerSettings.getInstance().dcmStreamCompEnabled);
	        exp.setServerUrl(Settings.getInstance().serverUrl);
	        exp.setUploadUrl(Settings.getInstance().proxyHost);
	        exp.setFormat("DCM");
	        exp.setLossless2(true);
	        exp.setExportFlags(true, false, false);
	        exp.setDestinationAeTitle(exportAeTitle);
	        exp.setAnonymize(false);
	        exp.setAnonymizerSettings(ViewerSettings.getInstance().dcmAnonymPreferences);
	        exp.setDeflate(false);
	        exp.setUploadFlags(false, true, false, false);
	        exp.addStudy(instances);
	        // The exporter runs synchronously on this worker thread, so isSuccess is read after
	        // the upload has finished.
	        exp.run();
	        final boolean ok= exp.isSuccess();
	        if(!ok)
	        {
	        	// On failure, the current step message is shown when steps exist, followed by the
	        	// generic export error dialog.
	        	SwingUtils.runOnEventThread(new Runnable()
	        	{
					@Override
					public void run() 
					{
						String msg= null;
						if(exp.getStepCount()>0)
						{
							msg= exp.currentStep();
							SwingUtils.showInfoDialog(ImageViewer.getInstance().getFocusedOrFirstScreen().getWindow(), 
												   msg, Messages.getPrimaryLogger().getString("err.dlg.generic.title"), 
												   0);
						}
						
						SwingUtils.showInfoDialog(ImageViewer.getInstance().getFocusedOrFirstScreen().getWindow(), 
								               Messages.getPrimaryLogger().getString("export.exportError.msg"),
								               Messages.getPrimaryLogger().getString("err.dlg.generic.title"), 
								               0);
					}
	        	}, true);
	        	
			}
		}
		
        // The finish event is fired on every path, whether or not anything was saved or exported.
        fireFinished(this, "");
    }
}
