/*
 * Wraps in-memory images and image files as DicomImage2 objects that carry the given study's data,
 * shows them in a modal review dialog on the event thread, then saves, links and loads the
 * accepted ones and, if requested, uploads them. run() performs everything in sequence: it builds
 * the entries, blocks on the DicomizationDialog, applies each image's recorded transforms, writes
 * every object to session storage, attaches it to a DICOM tree and queues it for the study loader.
 * The dialog receives this instance, and exportToServer is read only after the dialog closes. The
 * progress getters report an indeterminate task, with Long.MAX_VALUE as progress and -1 as the
 * total.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ObservableThread;
import it.drarivo.imageviewer.frames.DicomizationDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.filters.Flip;
import net.coobird.thumbnailator.filters.Rotation;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts a list of images and image files to DICOM objects, lets the user
 * review them and optionally exports the result to the server.
 */
public class ImagesDicomizer
extends ObservableThread
{
	/**
	 * run() sets this value; until then getSpeed returns the raw clock value.
	 */
	private long startTime = 0;

	private final DicomObject study;
	private final ArrayList<File> files;
	private final ArrayList<BufferedImage> images;
	
	private boolean exportToServer = false;

    public ImagesDicomizer(DicomObject s, ArrayList<File> f, ArrayList<BufferedImage> i)
    {
    	this.study= s;
    	this.files= f;
    	this.images= i;
    }

    @Override
    public String getName()
    {
        return "ImagesDicomizer";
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

    /**
     * This matches the Long.MAX_VALUE that run() passes to fireProgress.
     */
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
    	// Interrupts the worker stored in thread, and run() never checks the flag.
    	Thread t= thread;
    	if(t!=null)
    		t.interrupt();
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
     * Replays the operations recorded on the image in the order sortLines leaves them, with each
     * step replacing the image; any token other than R_90, R_270, F_H or F_V is ignored. Example:
     * the lines [R_90, F_H] rotate the image right and then flip it horizontally, and the reverse
     * order would give a different picture.
     */
    private void applyTransforms(DicomImage2 img)
    {
		img.sortLines();
		for(int i=0;i<img.getLines().size();i++)
		{
			if(img.getLines().get(i).equals("R_90"))
			{
				img.setImage(Rotation.RIGHT_90_DEGREES.apply(img.getImage()));
			}
			else if(img.getLines().get(i).equals("R_270"))
			{
				img.setImage(Rotation.LEFT_90_DEGREES.apply(img.getImage()));
			}
			else if(img.getLines().get(i).equals("F_H"))
			{
				img.setImage(Flip.HORIZONTAL.apply(img.getImage()));
			}
			else if(img.getLines().get(i).equals("F_V"))
			{
				img.setImage(Flip.VERTICAL.apply(img.getImage()));
			}
		}
    }

    /**
     * Run method.
     * Builds the DICOM objects, shows them to the user, writes the confirmed ones
     * to the local storage and optionally exports them to the server.
     */
	@Override
	public void run()
    {
        // The worker thread is stored so that shutdown can interrupt it.
        thread = Thread.currentThread();
        startTime = System.currentTimeMillis();

        fireProgress(this, Long.MAX_VALUE, "");
        
        // This raw list holds DicomImage2 entries and is shared with the review dialog, which
        // displays them before they are saved.
        final ArrayList dicoms= new ArrayList();
        
    	// The counter advances only for entries that are built successfully, across both loops, so
    	// instance numbers stay consecutive. Example: if two images and one file all succeed, they
    	// are numbered 1, 2 and 3, and an image that throws uses no number.
    	int indx= 0;
        // Encapsulate images
        if(images!=null)
        for(int i=0; i<images.size(); i++)
        {
        	try 
        	{
            	DicomImage2 img= new DicomImage2();
            	img.setManufacturer("Example Imaging");
            	img.setSeriesNumber("20000");
            	img.setSeriesDescription("Images DICOMized by Sample Workstation");
            	img.setInstanceNumber(""+(indx+1));
        		img.loadFrom(study);
            	img.refreshDateTime();
        		img.setImage(images.get(i));
        		// The review dialog gets a thumbnail at twice the configured thumbnail width,
        		// while setImage keeps the full image.
        		img.setSourceImage(Thumbnails.of(images.get(i)).width(ClientSettings.getInstance().getThumbnailsSize()*2).asBufferedImage());
        		indx++;
        		
				dicoms.add(img);
			} 
        	catch(Exception e)
			{
        		e.printStackTrace();
			}
        }
        // Encapsulate image files
        if(files!=null)
        for(int i=0; i<files.size(); i++)
        {
        	try 
        	{
            	DicomImage2 img= new DicomImage2();
            	img.setSeriesNumber("20000");
            	img.setSeriesDescription("Images DICOMized by Sample Workstation");
            	img.setInstanceNumber(""+(indx+1));
        		img.loadFrom(study);
            	img.refreshDateTime();
        		// For a file, only the path is kept, as the annotation; the image stays null until
        		// acceptance, when the file is read at full scale.
        		img.setAnnotation(files.get(i).getAbsolutePath());
        		img.setSourceImage(Thumbnails.of(files.get(i)).width(ClientSettings.getInstance().getThumbnailsSize()*2).asBufferedImage());
        		indx++;
        		
				dicoms.add(img);
			} catch(Exception e)
			{
        		e.printStackTrace();
			}
        }
        // The one-element array carries the dialog's result out of the anonymous Runnable, which
        // can only capture final locals.
        final int result[]= new int[1];
		try {
			SwingUtils.runOnEventThread(new Runnable() 
			{
				public void run() {
					DicomizationDialog d= new DicomizationDialog(ImageViewer.getInstance().getFocusedOrFirstScreen().getWindow(), true, dicoms, ImagesDicomizer.this);
					d.loadImages();
		    		d.setVisible(true);
		    		result[0]= d.getResult();
				}
			}, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        final ItemQueue instances= new ItemQueue();
		
		// Only a result of 0 saves and loads the entries; any other result skips this block, but
		// the export below still runs when exportToServer is set, with an empty queue.
		if(result[0]==0)
		{
            for(int i=0; i<dicoms.size(); i++)
            {
            	try 
            	{
                	DicomImage2 img= (DicomImage2)dicoms.get(i);
            		// A null image marks an entry built from a file, whose annotation holds its
            		// path.
            		if(img.getImage()==null)
            		{
                		img.setImage(Thumbnails.of(img.getAnnotation()).scale(1.0).asBufferedImage());
            		}
            		applyTransforms(img);
    				img.loadImageData();
            		// Both BufferedImage references are cleared once loadImageData has run, and
            		// the pixel data is cleared later, after the object has been written and added
            		// to the tree.
            		img.setImage((BufferedImage)null);
            		img.setSourceImage((BufferedImage)null);
    				DicomObject obj= new DicomObject();
            		img.writeTo(obj);
            		obj.setIdentity(ImplementationIdentity.getInstance(), obj.getSopClassUidCached(), obj.getSopInstanceUidCached(), obj.getTransferSyntaxCode());
            		
                    // Each object gets its own file under the session path in SCImages, named with
                    // FormatUtil.nextTimestamp, and the folder is created on first use.
                    File f= new File(ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath()+"/SCImages/SCImage_"+FormatUtil.nextTimestamp()+".dcm");
                    if(!f.getParentFile().exists())
                    	f.getParentFile().mkdirs();
                    obj.saveToFile(f.getAbsolutePath());
            		
                    // The pipeline tree is the default; it is replaced by the tree of the queued
                    // study whose UID matches, but only when the study, its record and its tree
                    // are all non-null.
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
	                
	                img.setPixelData((byte [])null);
	                // A reference object is built from the saved file's URL and given the same
	                // UIDs and referenced values; these objects are what get enqueued and
	                // exported.
	                DicomObject lobj= new DicomObject(f.toURI().toURL().toString(), true);
	                lobj.setSopClassUid(obj.getSopClassUidCached());
	                lobj.setSopInstanceUid(obj.getSopInstanceUidCached());
	                lobj.setReferencedValue(obj.getReferencedUid());
	                lobj.setReferencedPath(obj.getReferencedPath());
	                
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
    		// The configured destination AE title is used first. If it is empty, the server at
    		// storageDir is asked with the session credentials, and the text of the first AETitle
    		// child of the single AETitlesResponse element is taken. Any failure is printed and
    		// leaves the configured value in place.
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
           	                // More than one AETitlesResponse element, or none, leaves the title
           	                // unchanged.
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
			// As in the dialog, the export notification is sent only when Settings.dateFormat is
			// non-empty.
			if(Settings.getInstance().dateFormat.length()>0)
			{
				ClientActionNotifier ma= new ClientActionNotifier(ImageViewer.getInstance(), ImageViewer.getInstance().getFocusedOrFirstScreen());
				ma.setFromInstanceList(instances, "ExportDICOMToServer", exportAeTitle);
				ma.start();
			}
			
	        // The exporter is configured with the session's token, ids, store and pipeline, and
	        // uploads the queued instances in DCM format to the resolved AE title.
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
	        // run() is called directly, so the upload happens on this worker thread before the
	        // success check.
	        exp.run();
	        final boolean ok= exp.isSuccess();
	        if(!ok)
	        {
	        	// On failure, the current step message is shown first if any steps were recorded,
	        	// then a generic export error. The true argument is also passed for the review
	        	// dialog above.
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
		
        // The finish event is fired on every path, after a rejected dialog or a failed export as
        // well.
        fireFinished(this, "");
    }
}
