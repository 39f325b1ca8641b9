/*
 * Exports medical datasets and rendered images to local files, an HTTP upload server, a cloud
 * share and a DICOM peer, as a background task. Callers set options and add studies, images or
 * frames, then run dispatches on format. DCM goes through exportAll, which makes a counting and
 * download pass and then an export pass over the studies, hands share uploads to parallel
 * DbxUploader workers and finally sends files to the peer. JPEG, PNG, J2K and AVI render images
 * and write or upload them. Progress reaches registered listeners through fireTotalProgress,
 * fireCurrentProgress and fireDone, and success, exportedCount and totalBytes are reset by each
 * run.
 */
package app.viewer;

import com.sun.media.imageio.plugins.jpeg2000.J2KImageWriteParam;

import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.display.ImageDisplayPanel;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingDeque;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageOutputStream;
import javax.media.jai.JAI;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImageExporter implements Lifecycle, Runnable
{

	// configuration
	private String fileName = "";
	/**
	 * Chooses the branch run takes, compared ignoring case. A value other than DCM, JPEG, PNG, J2K
	 * or AVI makes run export nothing.
	 */
	private String format = "JPEG";
	private boolean deflate = false;
	private boolean exportToFile = false;
	/**
	 * Static, so the subfolder choice is shared by every exporter instance in the process.
	 */
	private static boolean useSubfolders = false;
	private boolean uploadToServer = false;
	private boolean shareToDropbox = false;
	private boolean sendToPeer = false;
	// counters
	private int exportedCount = 0;
	/**
	 * Running count of AVI frames written across all series of one run; exportAviSeries uses it as
	 * the base for its progress values.
	 */
	private int seriesFrameIndex = 0;
	private long totalBytes = 0L;
	// parameters
	private boolean lossless = false;
	/**
	 * Every image export loop also passes this as the dpi argument to writeImage, so it sets the
	 * resolution written into JPEG and PNG metadata as well.
	 */
	private int jpegQuality = 75;
	/**
	 * Passed on as the quality argument. It becomes the JPEG compression quality, the PNG
	 * compression level, the factor in the J2K encoding rate, and the AVI video quality.
	 */
	private float compressionQuality = 0.5F;
	/**
	 * Handed to the AVI writer as its frame rate.
	 */
	private int frameStep = 1;
	private Rectangle cropRect = null;
	/**
	 * Filled by the counting pass of exportAll. A DICOM server upload is flagged IsLastOfOp when
	 * exportedCount equals itemCount - 1.
	 */
	private int itemCount = 0;
	private boolean anonymize = false;
	private AnonymizerConfig anonymizerSettings = null;
	private boolean exportDicom = false;
	private boolean exportSettings = false;
	private boolean exportKeyImages = false;
	/**
	 * Package-visible so DbxUploader workers can clear it. A failing step sets it false, and
	 * isSuccess reports it once the run ends.
	 */
	boolean success = true;
	/**
	 * Guards the export loops. Errors and stop requests set it false, and run sets it back to true
	 * at the start.
	 */
	private boolean running = true;
	private String shareUrl = "";
	private String destinationAeTitle = "";
	private DicomDevice peerSettings = null;
	// resources
	protected StudySource seriesMapper = null;
	protected Thread thread = null;
	/**
	 * Set by shutdown and read through isActive. The export loops test it after each item.
	 */
	protected boolean stopRequested = false;
	/**
	 * Groups the uploads of one run: it is sent as ExportOpID to the server and forms part of the
	 * share folder path. run fills it when it is empty.
	 */
	protected String operationId = "";
	/**
	 * Only exportAll creates this, and only when anonymize is set. The DICOM export methods call
	 * it whenever anonymize is true.
	 */
	protected UidAnonymizer anonymizer = null;
	protected DicomTree overlayFilter;
	protected DicomTree shareTreeWriter;
	protected DropboxClient shareClient = null;
	/**
	 * The export pass fills this deque and the DbxUploader workers drain it. It is a blocking
	 * deque so several threads can poll it at once.
	 */
	protected final LinkedBlockingDeque<DicomObject> pendingUploads = new LinkedBlockingDeque<DicomObject>();
	/**
	 * Guarded by synchronizing on the list itself, both here and in DbxUploader.
	 */
	protected final ArrayList<DicomObject> activeUploads = new ArrayList<DicomObject>();
	/**
	 * Incremented only while holding counterLock, so each remote file name gets its own number.
	 */
	protected int uploadCounter = 0;
	protected final Object counterLock = new Object();
	/**
	 * Five fixed slots cap the number of parallel upload workers. shutdown interrupts every slot
	 * that holds a thread.
	 */
	protected Thread[] uploaderThreads = new Thread[5];
	/**
	 * Created in exportAll when peer sending is on and peer settings are given. Files are added to
	 * it during the export pass and sent after the share uploads.
	 */
	protected StoreScu peerSender = null;
	// web parameters (server-to-server)
	protected String outputDir;
	protected String authenticationToken;
	protected String sessionId;
	protected String serverUrl;
	protected String uploadUrl;
	/**
	 * Given to openWithTimeout on every server request.
	 */
	protected int timeout = 30000;
	/**
	 * Held while the shared session field is opened, connected or closed. Writing the request body
	 * and reading the reply happen outside it.
	 */
	protected final Object serverLock = new Object();
	/**
	 * The one open HTTP connection. Error handlers close it, ignoring any failure, and set it back
	 * to null.
	 */
	protected ResourceConnection session = null;
	/**
	 * Backs currentStep and getStepCount; run clears it at the start.
	 */
	protected ArrayList<String> progressLog = new ArrayList<String>();
	/**
	 * Per-run tables that keep generated UIDs, series numbers and instance counters stable for the
	 * same source key. exportAll clears all six before the counting pass.
	 */
	protected HashMap<String, String> studyUids = new HashMap<String, String>();
	protected HashMap<String, Integer> seriesIds = new HashMap<String, Integer>();
	protected HashMap<String, Integer> seriesCounts = new HashMap<String, Integer>();
	protected HashMap<String, String> studyUidMap = new HashMap<String, String>();
	protected HashMap<String, Integer> frameIds = new HashMap<String, Integer>();
	protected HashMap<String, Integer> frameCounts = new HashMap<String, Integer>();
	/**
	 * Studies for the DCM path; exportAll walks this queue twice, once to count and download and
	 * once to export.
	 */
	protected ItemQueue studyList = new ItemQueue();
	/**
	 * Images for the JPEG, PNG and J2K paths; for AVI, each image stands for its whole series.
	 */
	protected ArrayList<DicomImage> imageList = new ArrayList<DicomImage>();
	/**
	 * Pre-rendered frames, used only when imageList is empty.
	 */
	protected ArrayList<ImageHolder> frameList = new ArrayList<ImageHolder>();
	// event delegate
	protected String currentPhase = "";
	/**
	 * When this is null, existing output files are overwritten without asking; otherwise accept
	 * decides for each file.
	 */
	protected FileAcceptor overwriteHandler = null;

	public void setOverwriteHandler(FileAcceptor handler)
	{
		overwriteHandler = handler;
	}

	/**
	 * Listeners receive every progress event from any thread that fires one, including the upload
	 * workers.
	 */
	public void addProgressListener(ValueWriter listener)
	{
		synchronized (progressListeners)
		{
			progressListeners.add(listener);
		}
	}

	protected long progressTotal = 0L;
	protected long progressCurrent = 0L;
	/**
	 * Locked when a listener is added and while the firing loops fetch one listener by index.
	 */
	protected final ArrayList<ValueWriter> progressListeners = new ArrayList<ValueWriter>();

	/**
	 * Takes the lock only to fetch one listener at a time and calls it outside the lock, so a slow
	 * listener does not block addProgressListener. The size is checked again at each step, so a
	 * listener added during firing is also called. The maximum travels in the timestamp slot of
	 * writeTimestamped.
	 */
	public void fireTotalProgress(long maximum, String phase)
	{
		progressTotal = maximum;
		progressCurrent = 0L;
		int listenerIndex = 0;
		boolean hasListeners = true;
		while (hasListeners)
		{
			ValueWriter listener = null;
			synchronized (progressListeners)
			{
				if (listenerIndex < progressListeners.size())
				{
					listener = progressListeners.get(listenerIndex++);
				}
				else
				{
					hasListeners = false;
				}
			}
			if (listener != null)
			{
				listener.writeTimestamped(this, maximum, phase);
			}
		}

	}

	/**
	 * Walks the listeners in the same way as fireTotalProgress, delivering the current value
	 * through writeTimestampedLog.
	 */
	public void fireCurrentProgress(long progress, String phase)
	{
		progressCurrent = progress;
		int listenerIndex = 0;
		boolean hasListeners = true;
		while (hasListeners)
		{
			ValueWriter listener = null;
			synchronized (progressListeners)
			{
				if (listenerIndex < progressListeners.size())
				{
					listener = progressListeners.get(listenerIndex++);
				}
				else
				{
					hasListeners = false;
				}
			}
			if (listener != null)
			{
				listener.writeTimestampedLog(this, progress, phase);
			}
		}
	}

	/**
	 * Closes a phase by calling writeValue with the phase name on each listener, using the same
	 * lock-per-fetch walk.
	 */
	public void fireDone(String phase)
	{
		int listenerIndex = 0;
		boolean hasListeners = true;
		while (hasListeners)
		{
			ValueWriter listener = null;
			synchronized (progressListeners)
			{
				if (listenerIndex < progressListeners.size())
				{
					listener = progressListeners.get(listenerIndex++);
				}
				else
				{
					hasListeners = false;
				}
			}
			if (listener != null)
			{
				listener.writeValue(this, phase);
			}
		}
	}

	// client data loaders
	/**
	 * Initializes a new export task with the specified temporary folder.
	 * 
	 * @param outputPath
	 *            Directory used to store temporary files.
	 */
	public ImageExporter(String outputPath)
	{
		// The directory where temporary rendered images, anonymized copies, AVI files and the
		// share tree XML are written.
		this.outputDir = outputPath;
	}

	public void addStudy(ItemQueue list)
	{
		studyList.addAll(list);
	}

	public void addImage(DicomImage item)
	{
		imageList.add(item);
	}

	public void addFrame(ImageHolder item)
	{
		frameList.add(item);
	}

	protected void clearProgressLog()
	{
		progressLog.clear();
	}

	protected void logStep(String message)
	{
		progressLog.add(message);
	}

	/**
	 * Returns the most recent progress step recorded during the export run.
	 * 
	 * @return The current step message, or an empty string when no steps exist
	 *         yet.
	 */
	public String currentStep()
	{
		// logStep appends, so the last entry is the newest message, such as the error text a
		// failed upload logs just before it returns.
		String message = "";
		if (!progressLog.isEmpty())
		{
			message = progressLog.get(progressLog.size() - 1);
		}
		return message;
	}

	/**
	 * Returns the number of progress steps recorded so far.
	 * 
	 * @return Count of logged progress entries.
	 */
	public int getStepCount()
	{
		return progressLog.size();
	}

	/**
	 * Returns the number of items exported during the current run.
	 * 
	 * @return Count of exported items.
	 */
	public int getExportedCount()
	{
		return exportedCount;
	}

	/**
	 * Returns the total bytes written during the current export run.
	 * 
	 * @return Approximate total output size in bytes.
	 */
	public long getTotalBytes()
	{
		return totalBytes;
	}

	/**
	 * Returns the shared Dropbox URL generated for the operation.
	 * 
	 * @return Share URL or an empty string if sharing is disabled.
	 */
	public String getShareUrl()
	{
		return shareUrl;
	}

	/**
	 * Returns the destination AE title used when uploading to the server.
	 * 
	 * @return Destination AE title.
	 */
	public String getDestinationAeTitle()
	{
		return destinationAeTitle;
	}

	/**
	 * Returns the share tree writer used to generate Dropbox XML content.
	 * 
	 * @return Configured tree writer.
	 */
	public DicomTree getShareTreeWriter()
	{
		return shareTreeWriter;
	}

	/**
	 * Returns the current operation identifier.
	 * 
	 * @return Operation id string.
	 */
	public String getOperationId()
	{
		return operationId;
	}

	public void setOverlayFilter(DicomTree filter)
	{
		overlayFilter = filter;
	}

	public void setShareTreeWriter(DicomTree writer)
	{
		shareTreeWriter = writer;
	}

	public void setReplacementStore(StudySource store)
	{
		seriesMapper = store;
	}

	public void setAuthenticationToken(String token)
	{
		authenticationToken = token;
	}

	public void setSessionId(String id)
	{
		sessionId = id;
	}

	public void setServerUrl(String url)
	{
		serverUrl = url;
	}

	public void setUploadUrl(String url)
	{
		uploadUrl = url;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public void setOperationId(String id)
	{
		operationId = id;
	}

	/**
	 * Runs this exporter on a new thread named FileExporter. run records the current thread again,
	 * so getThread and shutdown always reach the thread actually executing it.
	 */
	public Thread startThread()
	{
		thread = new Thread(this, "FileExporter");
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
		return thread;
	}

	public Thread getThread()
	{
		return thread;
	}

	public void setAnonymizerSettings(AnonymizerConfig anonymizerConfig)
	{
		this.anonymizerSettings = anonymizerConfig;
	}

	public void setDeflate(boolean deflate)
	{
		this.deflate = deflate;
	}

	public void setFileName(String name)
	{
		fileName = name;
	}

	public void setFormat(String fmt)
	{
		format = fmt;
	}

	public void setLossless2(boolean lossless)
	{
		// Read only by the J2K branch of writeImage, where it chooses between the lossless and
		// lossy filters.
		this.lossless = lossless;
	}

	public void setAnonymize(boolean anonymize)
	{
		this.anonymize = anonymize;
	}

	public void setJpegQuality(int quality)
	{
		this.jpegQuality = quality;
	}

	public void setCompressionQuality(float quality)
	{
		this.compressionQuality = quality;
	}

	public void setFrameStep(int step)
	{
		this.frameStep = step;
	}

	public void setCropRect(Rectangle rect)
	{
		this.cropRect = rect;
	}

	public void setExportFlags(boolean dicom, boolean settings, boolean keyImages)
	{
		this.exportDicom = dicom;
		this.exportSettings = settings;
		this.exportKeyImages = keyImages;
	}

	public void setUploadFlags(boolean file, boolean server, boolean share, boolean peer)
	{
		// Each flag turns on one destination. The DICOM export methods handle them in the order
		// file, server, share, peer, and a failing server, share or peer step returns false before
		// any later destination runs.
		this.exportToFile = file;
		this.uploadToServer = server;
		this.shareToDropbox = share;
		this.sendToPeer = peer;
	}

	public static void setUseSubfolders(boolean enabled)
	{
		useSubfolders = enabled;
	}

	public void setDestinationAeTitle(String aeTitle)
	{
		this.destinationAeTitle = aeTitle;
	}

	public void setPeerSettings(DicomDevice device)
	{
		peerSettings = device;
	}

	public void setShareClient(DropboxClient client)
	{
		shareClient = client;
	}

	public boolean isSuccess()
	{
		return success;
	}

	@Override
	public void run()
	{
		// Resets the per-run state so one exporter can be run again. The mapping tables and
		// itemCount of the DCM path are reset separately in exportAll.
		success = true;
		running = true;
		thread = Thread.currentThread();
		stopRequested = false;
		exportedCount = 0;
		seriesFrameIndex = 0;
		totalBytes = 0L;
		clearProgressLog();

		try
		{
			if (operationId == null || operationId.length() == 0)
			{
				// A null or empty operation id is replaced by the value of
				// DemoLicense.getLicenseCode joined to a fresh unique id with a hyphen.
				operationId = DemoLicense.getLicenseCode() + "-" + StringUtils.nextUniqueId();
			}
			// An exception thrown here is printed and swallowed. The export methods report their
			// failures through success instead.
			if (format.equalsIgnoreCase("DCM"))
			{
				exportAll();
			}
			else if (format.equalsIgnoreCase("JPEG"))
			{
				exportJpeg();
			}
			else if (format.equalsIgnoreCase("PNG"))
			{
				exportPng();
			}
			else if (format.equalsIgnoreCase("J2K"))
			{
				exportJ2k();
			}
			else if (format.equalsIgnoreCase("AVI"))
			{
				exportAvi();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		AppLogger.getInstance().getLogConfig().log("FileExporter.run().GC() - START");
		// The garbage collector is requested after every run, whether it succeeded or not.
		System.gc();
		AppLogger.getInstance().getLogConfig().log("FileExporter.run().GC() - END");
	}

	public void writeImageFrame(DicomImage item, AppConstants writer) throws Exception
	{
		// apply overlay burn settings
		HangingProtocolFrame params = ViewerSettings.getInstance().getOverlayTexts().findByParams(item.getDataset());

		// Looks up the overlay text settings matching the dataset, renders the image with them
		// clipped to cropRect, and appends the result as one video frame.
		writer.writeFrame(item.renderClipped(ImageDisplayPanel.getBurnerId(), params, cropRect));
	}

	public void writeImageFile(String format, DicomImage item, String fileName, int dpi, float quality) throws Exception
	{
		// apply overlay burn settings
		HangingProtocolFrame params = ViewerSettings.getInstance().getOverlayTexts().findByParams(item.getDataset());
		// Rendered the same way as writeImageFrame, but the result is written as a still image
		// file.
		BufferedImage image = item.renderClipped(ImageDisplayPanel.getBurnerId(), params, cropRect);
		writeImage(format, image, fileName, dpi, quality);
	}

	/**
	 * Writes one image file: it picks an ImageIO writer by format name, sets the encoding
	 * parameters and metadata, then encodes through the JAI ImageWrite operation.
	 */
	public void writeImage(String format, BufferedImage image, String fileName, int dpi, float quality) throws Exception
	{
		ImageWriter writer = null;
		ImageWriteParam param = null;
		IIOMetadata meta = null;
		File outputFile = new File(fileName);
		Iterator iterator = null;
		int nbands = image.getSampleModel().getNumBands();
		// Assumes 8 bits per band, so a three-band image gives nbits 24, which the J2K rate below
		// uses.
		int nbits = 8 * nbands;

		// delete existing file if any
		if (outputFile.exists())
		{
			// check if user wants to delete it
			if (overwriteHandler == null || overwriteHandler.accept(this, outputFile))
			{
				// permission available to overwrite the file. we'll remove it
				outputFile.delete();
				// The old file is deleted and recreated empty before the stream opens. If the
				// handler declines, the method returns without writing and callers carry on as if
				// the file were written.
				outputFile.createNewFile();
			}
			else
			{
				// file exists, and user doesn't want to overwrite
				return;
			}
		}

		// The stream is opened before a writer is chosen. It is closed only after a successful
		// write.
		FileImageOutputStream output = new FileImageOutputStream(outputFile);

		// get a suitable writer and init encoding parameters
		if (format.equalsIgnoreCase("JPEG-LOSSLESS"))
		{
			// Takes the first registered writer; if none is registered, next throws
			// NoSuchElementException. No metadata is built for this format.
			iterator = ImageIO.getImageWritersByFormatName("JPEG-LOSSLESS");
			writer = (ImageWriter) iterator.next();
			param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionType("JPEG-LOSSLESS");
		}
		else if (format.equalsIgnoreCase("JPEG"))
		{
			boolean found = false;
			iterator = ImageIO.getImageWritersByFormatName("JPEG");
			while (iterator.hasNext())
			{
				writer = (ImageWriter) iterator.next();
				// Picks a writer by searching its toString for the class name, so that plugin is
				// preferred. A non-matching writer is reset to null, and the fallback below takes
				// the first one.
				if (writer.toString().indexOf("com.sun.imageio.plugins.jpeg.JPEGImageWriter") != -1)
				{
					found = true;
					break;
				}
				else
				{
					writer = null;
				}
			}

			if (!found)
			{
				//usual fallback mechanism of ImageIO would be to simply get the first writer instance
				writer = (ImageWriter) ImageIO.getImageWritersByFormatName("JPEG").next();
			}

			param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionType("JPEG");
			param.setCompressionQuality(quality);
			// Quality is the ImageWriteParam compression quality, from 0 to 1.
			meta = createJpegMetadata(image, writer, param, dpi);
		}
		else if (format.equalsIgnoreCase("J2K"))
		{
			boolean found = false;
			iterator = ImageIO.getImageWritersByFormatName("JPEG2000");
			while (iterator.hasNext())
			{
				writer = (ImageWriter) iterator.next();
				if (writer.toString().indexOf("com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageWriter") != -1)
				{
					found = true;
					break;
				}
				else
				{
					writer = null;
				}
			}

			if (!found)
			{
				//usual fallback mechanism of ImageIO would be to simply get the first writer instance
				writer = (ImageWriter) ImageIO.getImageWritersByFormatName("JPEG2000").next();
			}

			// The casts below require the chosen writer's default parameter to be a
			// J2KImageWriteParam.
			param = writer.getDefaultWriteParam();

			// encoding options
			if (lossless)
			{
				((J2KImageWriteParam) param).setLossless(true);
				((J2KImageWriteParam) param).setFilter("w5x3");
			}
			else
			{
				// lossy compression, given fixed DWT filter kernel
				((J2KImageWriteParam) param).setLossless(false);
				((J2KImageWriteParam) param).setFilter("w9x7");
				// For example, with three bands nbits is 24. Quality 0.5 gives 0.01 * 24 + 24 *
				// 0.5 * 0.2 = 0.24 + 2.4 = 2.64, while quality 1 takes the branch below and uses
				// 24.
				if (quality == 1)
				{
					// full quality: encode at the source bit depth
					((J2KImageWriteParam) param).setEncodingRate(nbits);
				}
				else
				{
					((J2KImageWriteParam) param).setEncodingRate((0.01 * nbits) + ((double) nbits * quality * 0.2));
				}
			}
		}
		else if (format.equalsIgnoreCase("PNG"))
		{
			boolean found = false;
			iterator = ImageIO.getImageWritersByFormatName("PNG");
			while (iterator.hasNext())
			{
				writer = (ImageWriter) iterator.next();
				// Prefers a writer whose toString contains CLibPNGImageWriter and otherwise falls
				// back to the first PNG writer.
				if (writer.toString().indexOf("CLibPNGImageWriter") != -1)
				{
					found = true;
					break;
				}
				else
				{
					writer = null;
				}
			}

			if (!found)
			{
				//usual fallback mechanism of ImageIO would be to simply get the first writer instance
				writer = (ImageWriter) ImageIO.getImageWritersByFormatName("PNG").next();
			}

			param = writer.getDefaultWriteParam();
			// Some PNG writers reject explicit compression. The Throwable catch keeps their
			// default setting and the write goes on.
			try
			{
				// set compression level
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(quality);
			}
			catch (Throwable ex)
			{
				System.out.println("PNG encoder does not support setting of compression level. Using default.");
			}
			// The PNG metadata carries the dpi as a pHYs density in pixels per meter.
			meta = createPngMetadata(image, writer, param, dpi);
		}

		// encode and write the final image
		ParameterBlock pb = new ParameterBlock();
		// JAI ImageWrite reads its parameters by position, so the order of these adds must not
		// change. The stream comes first, the metadata sits in the ninth slot, and the write param
		// and writer fill the last two; the other slots stay null or false.
		pb.addSource(image);
		pb.add(output);
		pb.add(null);
		pb.add(false);
		pb.add(false);
		pb.add(false);
		pb.add(false);
		pb.add(null);
		pb.add(null);
		pb.add(meta);
		pb.add(null);
		pb.add(null);
		pb.add(null);
		pb.add(param);
		pb.add(writer);

		// write the file
		JAI.create("ImageWrite", pb);

		// Closes the stream and disposes of the writer after the write. If the write throws, these
		// steps are skipped.
		output.close();
		pb.removeParameters();
		pb = null;
		writer.dispose();
		writer = null;
	}

	/**
	 * Renders one image to a temporary file and posts it to uploadUrl as a multipart request with
	 * the dataset's identifying fields. It throws when the XML reply does not report SUCCESS. For
	 * a format other than JPEG, PNG or J2K, the extension and MIME type stay empty.
	 */
	public void exportImageToServer(String format, DicomImage item, int dpi, float quality, boolean lastItem) throws Exception
	{
		// build file extension
		String ext = "";
		String mimeType = "";
		if (format.equalsIgnoreCase("JPEG"))
		{
			ext = "jpg";
			mimeType = "image/jpeg";
		}
		else if (format.equalsIgnoreCase("PNG"))
		{
			ext = "png";
			mimeType = "image/png";
		}
		else if (format.equalsIgnoreCase("J2K"))
		{
			ext = "j2k";
			mimeType = "image/jpeg2000";
		}

		// A unique id in the name keeps each temporary image separate; the file stays in outputDir
		// after the upload.
		String fileName = this.outputDir + "/ExpImage_" + StringUtils.nextUniqueId() + "." + ext;
		writeImageFile(format, item, fileName, dpi, quality);
		DicomObject ds = item.getDataset();

		// build list of parameters
		Properties parameters = new Properties();
		parameters.setProperty("AuthenticationToken", authenticationToken);
		parameters.setProperty("CliSessID", sessionId);
		parameters.setProperty("ExportOpID", operationId);
		// String concatenation turns the flag into "true" or "false".
		parameters.setProperty("IsLastOfOp", "" + lastItem);

		// mime type
		parameters.setProperty("MimeType", mimeType);

		parameters.setProperty("OperationName", "ExportImage");

		parameters.setProperty("CallingAETitle", ds.getReferencedUid());

		parameters.setProperty("CalledAETitle", ds.getReferencedPath());

		parameters.setProperty("PatientID", ds.getPatientIdCached());

		parameters.setProperty("IssuerOfPatientID", ds.getIssuerOfPatientIdCached());

		parameters.setProperty("PatientName", ds.getPatientNameCached());

		parameters.setProperty("PatientBirthdate", ds.getPatientBirthCached());

		parameters.setProperty("PatientSex", ds.getPatientSexCached());

		parameters.setProperty("StudyInstanceUID", ds.getStudyUidCached());

		parameters.setProperty("StudyID", ds.getStudyIdCached());

		parameters.setProperty("StudyDate", ds.getStudyDateCached());

		parameters.setProperty("StudyTime", ds.getStudyTimeCached());

		parameters.setProperty("StudyDescription", ds.getStudyDescriptionCached());

		parameters.setProperty("AccessionNumber", ds.getAccessionNumberCached());

		parameters.setProperty("ReferringPhysicianName", ds.getReferringPhysicianCached());

		parameters.setProperty("InstitutionName", ds.getInstitutionNameRaw());

		parameters.setProperty("SeriesInstanceUID", ds.getSeriesUidCached());

		parameters.setProperty("SeriesNumber", ds.getSeriesNumberCached());

		parameters.setProperty("SeriesDescription", ds.getSeriesDescriptionCached());

		parameters.setProperty("Modality", ds.getModality());

		parameters.setProperty("BodyPartExamined", ds.getBodyPartExamined());

		parameters.setProperty("SOPInstanceUID", ds.getSopInstanceUidCached());

		parameters.setProperty("SOPClassUID", ds.getSopClassUidCached());

		parameters.setProperty("InstanceNumber", "" + ds.getInstanceNumberText());

		// Frame numbers are one-based, so index 0 is sent as "1".
		parameters.setProperty("FrameNumber", "" + (item.getIndex() + 1));

		// add file
		if (deflate)
		{
			// Deflate changes both the declared encoding and the property key that names the file
			// part.
			parameters.setProperty("Content-Encoding", "deflate");
			parameters.setProperty("file.deflate.UploadedNonDICOMFile", fileName);
		}
		else
		{
			parameters.setProperty("Content-Encoding", "");
			parameters.setProperty("file.UploadedNonDICOMFile", fileName);
		}

		// send request
		synchronized (serverLock)
		{
			// Each request runs open, write body, connect with timeout, read reply, close. The
			// lock covers only the steps that open, connect or close the shared session.
			session = HttpFetch.openHead(this.uploadUrl);
		}
		HttpFetch.writeMultipart(session, parameters);
		synchronized (serverLock)
		{
			session.openWithTimeout(timeout);
		}

		// parse response
		byte[] output = HttpFetch.readBytes(session);
		synchronized (serverLock)
		{
			session.closeAll();
			session = null;
		}

		// checkUploadResponse returns false for any reply that is not a single SUCCESS result. The
		// error message is then logged and the caller receives an exception.
		if (!checkUploadResponse(output))
		{
			// log error
			logStep(Messages.getPrimaryLogger().getString("err.dlg.saveImageToServerNonDcmFormatErr.msg"));
			// bail out!
			throw new Exception("Unable to export image to server in " + format + " format");
		}

	}

	/**
	 * Posts one AVI file for a run of frames. Most fields come from the first frame's dataset,
	 * while SOP instance UID, instance number and frame number combine the first and last frames.
	 */
	public void uploadAviToServer(String aviFile, DicomImage firstItem, DicomImage lastItem, boolean isLastOfOperation) throws Exception
	{
		// build file extension
		String ext = "";
		String mimeType = "";

		ext = "avi";
		mimeType = "video/avi";

		// get first and last datasets
		DicomObject ds1 = firstItem.getDataset();
		DicomObject ds2 = lastItem.getDataset();

		// determine tag values, pooling first and last items
		// (tags that need pooling in AVI mode: sopuid, instanceno and framenumber)
		String sopUid = ds1.getSopInstanceUidCached();
		String sopUid2 = ds2.getSopInstanceUidCached();
		String instanceNo = ds1.getInstanceNumberText();
		String instanceNo2 = ds2.getInstanceNumberText();
		String frameNum = "" + (firstItem.getIndex() + 1);
		String frameNum2 = "" + (lastItem.getIndex() + 1);
		String otherpid = "";
		String otheriss = "";
		String otherpname = "";

		// actual code to pool some values
		if (!sopUid.equals(sopUid2))
		{
			// Differing values are joined with a hyphen; for example, frames 1 and 30 of one
			// instance keep its UID and send FrameNumber "1-30". Equal values are sent once.
			sopUid = sopUid + "-" + sopUid2;
		}
		if (!instanceNo.equals(instanceNo2))
		{
			instanceNo = instanceNo + "-" + instanceNo2;
		}
		if (!frameNum.equals(frameNum2))
		{
			frameNum = frameNum + "-" + frameNum2;
		}

		// build list of parameters
		Properties parameters = new Properties();
		parameters.setProperty("AuthenticationToken", authenticationToken);
		parameters.setProperty("CliSessID", sessionId);
		parameters.setProperty("ExportOpID", operationId);
		parameters.setProperty("IsLastOfOp", "" + isLastOfOperation);

		// mime type
		parameters.setProperty("MimeType", mimeType);

		parameters.setProperty("OperationName", "ExportImage");

		parameters.setProperty("CallingAETitle", ds1.getReferencedUid());

		parameters.setProperty("CalledAETitle", ds1.getReferencedPath());

		parameters.setProperty("PatientID", ds1.getPatientIdCached());

		parameters.setProperty("PatientName", ds1.getPatientNameCached());

		parameters.setProperty("PatientBirthdate", ds1.getPatientBirthCached());

		parameters.setProperty("PatientSex", ds1.getPatientSexCached());

		parameters.setProperty("StudyInstanceUID", ds1.getStudyUidCached());

		parameters.setProperty("StudyID", ds1.getStudyIdCached());

		parameters.setProperty("StudyDate", ds1.getStudyDateCached());

		parameters.setProperty("StudyTime", ds1.getStudyTimeCached());

		parameters.setProperty("StudyDescription", ds1.getStudyDescriptionCached());

		parameters.setProperty("AccessionNumber", ds1.getAccessionNumberCached());

		parameters.setProperty("ReferringPhysicianName", ds1.getReferringPhysicianCached());

		parameters.setProperty("SeriesInstanceUID", ds1.getSeriesUidCached());

		parameters.setProperty("SeriesNumber", ds1.getSeriesNumberCached());

		parameters.setProperty("SeriesDescription", ds1.getSeriesDescriptionCached());

		parameters.setProperty("Modality", ds1.getModality());

		parameters.setProperty("BodyPartExamined", ds1.getBodyPartExamined());

		parameters.setProperty("SOPClassUID", ds1.getSopClassUidCached());

		// pooled values
		parameters.setProperty("SOPInstanceUID", sopUid);
		parameters.setProperty("InstanceNumber", "" + instanceNo);
		parameters.setProperty("FrameNumber", frameNum);

		// add file
		if (deflate)
		{
			parameters.setProperty("Content-Encoding", "deflate");
			parameters.setProperty("file.deflate.UploadedNonDICOMFile", aviFile);
		}
		else
		{
			parameters.setProperty("Content-Encoding", "");
			parameters.setProperty("file.UploadedNonDICOMFile", aviFile);
		}

		// send request
		synchronized (serverLock)
		{
			session = HttpFetch.openHead(this.uploadUrl);
		}
		HttpFetch.writeMultipart(session, parameters);
		synchronized (serverLock)
		{
			session.openWithTimeout(timeout);
		}

		// parse response
		byte[] output = HttpFetch.readBytes(session);
		synchronized (serverLock)
		{
			session.closeAll();
			session = null;
		}

		if (!checkUploadResponse(output))
		{
			// log error
			logStep(Messages.getPrimaryLogger().getString("err.dlg.saveImageToServerNonDcmFormatErr.msg"));
			// bail out!
			throw new Exception("Unable to export image to server in AVI format");
		}

	}

	/**
	 * Works like exportImageToServer, but it takes an image that is already rendered; the item
	 * only supplies the dataset fields and the frame number.
	 */
	public void uploadImageFileToServer(String format, BufferedImage image, DicomImage item, int dpi, float quality, boolean lastItem) throws Exception
	{
		// build file extension
		String ext = "";
		String mimeType = "";
		if (format.equalsIgnoreCase("JPEG"))
		{
			ext = "jpg";
			mimeType = "image/jpeg";
		}
		else if (format.equalsIgnoreCase("PNG"))
		{
			ext = "png";
			mimeType = "image/png";
		}
		else if (format.equalsIgnoreCase("J2K"))
		{
			ext = "j2k";
			mimeType = "image/jpeg2000";
		}

		String fileName = this.outputDir + "/ExpImage_" + StringUtils.nextUniqueId() + "." + ext;
		writeImage(format, image, fileName, dpi, quality);
		DicomObject ds = item.getDataset();

		// build list of parameters
		Properties parameters = new Properties();
		parameters.setProperty("AuthenticationToken", authenticationToken);
		parameters.setProperty("CliSessID", sessionId);
		parameters.setProperty("ExportOpID", operationId);
		parameters.setProperty("IsLastOfOp", "" + lastItem);

		// mime type
		parameters.setProperty("MimeType", mimeType);

		parameters.setProperty("OperationName", "ExportImage");

		parameters.setProperty("CallingAETitle", ds.getReferencedUid());

		parameters.setProperty("CalledAETitle", ds.getReferencedPath());

		parameters.setProperty("PatientID", ds.getPatientIdCached());

		parameters.setProperty("PatientName", ds.getPatientNameCached());

		parameters.setProperty("PatientBirthdate", ds.getPatientBirthCached());

		parameters.setProperty("PatientSex", ds.getPatientSexCached());

		parameters.setProperty("StudyInstanceUID", ds.getStudyUidCached());

		parameters.setProperty("StudyID", ds.getStudyIdCached());

		parameters.setProperty("StudyDate", ds.getStudyDateCached());

		parameters.setProperty("StudyTime", ds.getStudyTimeCached());

		parameters.setProperty("StudyDescription", ds.getStudyDescriptionCached());

		parameters.setProperty("AccessionNumber", ds.getAccessionNumberCached());

		parameters.setProperty("ReferringPhysicianName", ds.getReferringPhysicianCached());

		parameters.setProperty("SeriesInstanceUID", ds.getSeriesUidCached());

		parameters.setProperty("SeriesNumber", ds.getSeriesNumberCached());

		parameters.setProperty("SeriesDescription", ds.getSeriesDescriptionCached());

		parameters.setProperty("Modality", ds.getModality());

		parameters.setProperty("BodyPartExamined", ds.getBodyPartExamined());

		parameters.setProperty("SOPInstanceUID", ds.getSopInstanceUidCached());

		parameters.setProperty("SOPClassUID", ds.getSopClassUidCached());

		parameters.setProperty("InstanceNumber", "" + ds.getInstanceNumberText());

		parameters.setProperty("FrameNumber", "" + (item.getIndex() + 1));

		// add file
		if (deflate)
		{
			parameters.setProperty("Content-Encoding", "deflate");
			parameters.setProperty("file.deflate.UploadedNonDICOMFile", fileName);
		}
		else
		{
			parameters.setProperty("Content-Encoding", "");
			parameters.setProperty("file.UploadedNonDICOMFile", fileName);
		}

		// send request
		synchronized (serverLock)
		{
			session = HttpFetch.openHead(this.uploadUrl);
		}
		HttpFetch.writeMultipart(session, parameters);
		synchronized (serverLock)
		{
			session.openWithTimeout(timeout);
		}

		// parse response
		byte[] output = HttpFetch.readBytes(session);
		synchronized (serverLock)
		{
			session.closeAll();
			session = null;
		}

		if (!checkUploadResponse(output))
		{
			// log error
			logStep(Messages.getPrimaryLogger().getString("err.dlg.saveImageToServerNonDcmFormatErr.msg"));
			// bail out!
			throw new Exception("Unable to export image to server in " + format + " format");
		}
	}

	/**
	 * Accepts a reply only when the XML parses, has exactly one StoreNonDICOMFileResponse element,
	 * and that element's ExportResult text equals SUCCESS ignoring case.
	 */
	private boolean checkUploadResponse(byte[] output)
	{
		try
		{
			// parse and get root
			NodeList responseNodes = XmlUtils.createDocumentBuilder().parse(new ByteArrayInputStream(output))
					.getElementsByTagName("StoreNonDICOMFileResponse");
			// A reply with no response element, or with more than one, counts as a failure.
			if (responseNodes.getLength() != 1)
			{
				return false;
			}
			Node responseNode = responseNodes.item(0);

			// check status and message... (optional)
			String status = XmlUtils.getChildText(responseNode, "ExportResult", "");
			String code = "";
			String message = "";
			if (status.equalsIgnoreCase("SUCCESS"))
			{
				return true;
			}
			else
			{
				code = XmlUtils.getChildText(responseNode, "ErrorCode", "");
				message = XmlUtils.getChildText(responseNode, "ErrorDetails", "");
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}

		// Parse errors and any status other than SUCCESS fall through to false.
		return false;
	}

	/**
	 * Searches the node's attributes by exact name. A null parent or a missing attribute gives
	 * null.
	 */
	static Node findAttribute(Node parent, String name)
	{
		if (parent == null)
		{
			return null;
		}

		// first, handle attributes
		NamedNodeMap map = parent.getAttributes();
		// Any parent passed here needs an attribute map, since the code does not check for a null
		// map.
		int size = map.getLength();
		for (int j = 0; j < size; j++)
		{
			Node node = map.item(j);
			if (node.getNodeName().equals(name))
			{
				// return attribute
				return node;
			}
		}

		// no match
		return null;
	}

	/**
	 * Starts from the writer's default JPEG metadata for the image type, sets the JFIF density
	 * fields to dpi, and writes the edited tree back.
	 */
	private IIOMetadata createJpegMetadata(RenderedImage image, ImageWriter writer, ImageWriteParam param, int dpi)
	{
		// create metadata nodes for JPEG
		ImageTypeSpecifier spec = new ImageTypeSpecifier(image.getColorModel(), image.getSampleModel());
		IIOMetadata meta = writer.getDefaultImageMetadata(spec, param);
		String jpegMetadataName = "javax_imageio_jpeg_image_1.0";
		Node node = meta.getAsTree(jpegMetadataName);

		if (true)
		{
			NodeList list = node.getChildNodes();
			for (int i = 0; i < list.getLength(); i++)
			{
				// Only the first JPEGvariety child is processed; the loop breaks right after it.
				Node child = list.item(i);

				// handle by child type
				if (child.getNodeName().equals("JPEGvariety"))
				{
					// children are markers like JFIF, used for storing resolutions
					NodeList children = child.getChildNodes();
					for (int j = 0; j < children.getLength(); j++)
					{
						if (children.item(j).getNodeName().equals("app0JFIF"))
						{
							// found marker
							NamedNodeMap attributes = children.item(j).getAttributes();
							Node nodeUnit = findAttribute(children.item(j), "resUnits");
							Node nodeXDens = findAttribute(children.item(j), "Xdensity");
							Node nodeYDens = findAttribute(children.item(j), "Ydensity");
							// The JFIF standard defines unit 1 as dots per inch, so the dpi value
							// goes into both densities unchanged; for example, the default 75
							// gives Xdensity "75".
							nodeUnit.setNodeValue("1");
							// dpi is 1=presumably dots per inch
							nodeXDens.setNodeValue(String.valueOf(dpi));
							nodeYDens.setNodeValue(String.valueOf(dpi));
						}
					}

					// the only element found was found already, escape from
					// loop
					break;
				}
			}

			// replace old metadata
			try
			{
				// setFromTree replaces the metadata with the edited tree. An invalid tree is
				// printed and the metadata is returned as it stands.
				meta.setFromTree(jpegMetadataName, node);
			}
			catch (IIOInvalidTreeException ex)
			{
				ex.printStackTrace();
			}
		}

		return meta;
	}

	/**
	 * Edits the writer's default PNG metadata so that its pHYs node carries dpi converted to
	 * pixels per meter. If the tree has no pHYs node, the method adds one.
	 */
	private IIOMetadata createPngMetadata(RenderedImage image, ImageWriter writer, ImageWriteParam param, int dpi)
	{
		// create metadata nodes for PNG
		ImageTypeSpecifier spec = new ImageTypeSpecifier(image.getColorModel(), image.getSampleModel());
		IIOMetadata meta = writer.getDefaultImageMetadata(spec, param);
		String pngMetadataName = "javax_imageio_png_1.0";
		boolean found = false;
		Node node = meta.getAsTree(pngMetadataName);

		if (true)
		{
			NodeList list = node.getChildNodes();
			for (int i = 0; i < list.getLength(); i++)
			{
				Node child = list.item(i);

				// handle by child type
				if (child.getNodeName().equals("pHYs"))
				{
					// pHYs holds the physical pixel dimensions
					Node nodeUnit = findAttribute(child, "unitSpecifier");
					Node nodeXDens = findAttribute(child, "pixelsPerUnitXAxis");
					Node nodeYDens = findAttribute(child, "pixelsPerUnitYAxis");

					// There are 39.37008 inches in a meter; adding 0.5 before the int cast rounds
					// to nearest. For example, 96 dpi gives 3779.53 + 0.5, which becomes 3780.
					int pixPerM = (int) (dpi * 39.37008f + 0.5f);
					nodeUnit.setNodeValue("meter");
					nodeXDens.setNodeValue(String.valueOf(pixPerM));
					nodeYDens.setNodeValue(String.valueOf(pixPerM));
					found = true;

					// the only element found was found already, escape from
					// loop
					break;
				}
			}

			// create dpi node if not found
			if (!found)
			{
				// pixels per meter from dots per inch
				IIOMetadataNode nodeMeta = new IIOMetadataNode("pHYs");

				// Builds a new pHYs node with the same conversion when the default tree has none.
				int pixPerM = (int) (dpi * 39.37008f + 0.5f);
				nodeMeta.setAttribute("unitSpecifier", "meter");
				nodeMeta.setAttribute("pixelsPerUnitXAxis", String.valueOf(pixPerM));
				nodeMeta.setAttribute("pixelsPerUnitYAxis", String.valueOf(pixPerM));
				node.appendChild(nodeMeta);
			}

			// replace old metadata
			try
			{
				meta.setFromTree(pngMetadataName, node);
			}
			catch (IIOInvalidTreeException ex)
			{
				ex.printStackTrace();
			}
		}

		return meta;
	}

	/**
	 * Writes a presentation state to each enabled destination. Each destination builds its own
	 * dataset and anonymizes that copy. The method returns false when the server, share or peer
	 * step fails, and true otherwise.
	 */
	private boolean exportPresentationState(DicomPresentationState parent) throws Exception
	{
		String outputFile;
		String baseName;
		String ext;
		int idx;

		if (exportToFile)
		{
			// output file gets an automatically generated suffix
			// base name ends with .dcm
			// or .pre
			// need to strip it to get correct suffix
			baseName = fileName;
			// The base name loses a trailing .dcm, .pre or .ki, whatever its case. For example,
			// "out/study.dcm" becomes "out/study_" plus the formatted value exportedCount + 1,
			// then ".pre".
			ext = ".pre";
			if (baseName.toLowerCase().endsWith(".dcm"))
			{
				idx = baseName.length() - 0x4;
				baseName = baseName.substring(0, idx);
			}
			else if (baseName.toLowerCase().endsWith(".pre"))
			{
				idx = baseName.length() - 0x4;
				baseName = baseName.substring(0, idx);
			}
			else if (baseName.toLowerCase().endsWith(".ki"))
			{
				idx = baseName.length() - 0x3;
				baseName = baseName.substring(0, idx);
			}

			outputFile = baseName + "_" + FormatUtil.formatDecimal((exportedCount + 1), 0x4) + ext;
			// With subfolders on, the file goes into a folder named from the series number and
			// description, cleaned for the file system, inside the original directory.
			if (useSubfolders)
			{
				// replace directory
				File fout = new File(outputFile);
				File fdir = fout.getParentFile();
				String rawName = parent.getSeriesNumber() + "_" + parent.getSeriesDescription();
				String cleaned = FileUtils.sanitizeFileName(rawName);
				File subdir = new File(fdir, cleaned);
				if (!subdir.exists())
				{
					subdir.mkdirs();
				}
				fout = new File(subdir, fout.getName());
				outputFile = fout.getAbsolutePath();
			}

			// update tags again
			DicomObject ds = parent.buildDataset(1);
			// The anonymizer is only created by exportAll, so this path needs that setup.
			if (anonymize)
			{
				anonymizer.anonymize(ds);
			}

			// delete file first
			File of = new File(outputFile);
			// If the overwrite handler declines, nothing is saved or added to the trees, and the
			// method goes on to the other destinations.
			if (of.exists())
			{
				if (overwriteHandler == null || overwriteHandler.accept(this, of))
				{
					// proceed to overwrite
					of.delete();
					of = null;

					// Adds the value saveToFile returns to the byte total, then records the
					// dataset in any configured tree.
					totalBytes += ds.saveToFile(outputFile);
					if (overlayFilter != null)
					{
						ds.addToTree(overlayFilter);
					}
					if (shareTreeWriter != null)
					{
						ds.addToTree(shareTreeWriter);
					}
				}
			}
			else
			{
				// proceed to save file
				totalBytes += ds.saveToFile(outputFile);
				if (overlayFilter != null)
				{
					ds.addToTree(overlayFilter);
				}
				if (shareTreeWriter != null)
				{
					ds.addToTree(shareTreeWriter);
				}
			}
		}
		if (uploadToServer)
		{
			try
			{
				DicomObject ds = parent.buildDataset(1);
				if (anonymize)
				{
					anonymizer.anonymize(ds);
				}

				// now write a temporary file to upload to server
				String tmpName = ((LocalCacheResolver) Messages.getDataDictionary()).buildPath(ds.getSopInstanceUidCached(), 1, true);
				File tmp = new File(tmpName);
				ds.saveToFile(tmpName);

				// build referenced UIDs
				String refInstances = "";
				// Collects every referenced image UID, across all referenced series, into one
				// comma-separated list, for example "uid1,uid2".
				Vector series = parent.getReferencedSeriesItems();
				for (int i = 0; i < series.size(); i++)
				{
					Vector items = ((ReferencedSeries) series.elementAt(i)).getReferencedImages();
					for (int j = 0; j < items.size(); j++)
					{
						ReferencedImage item = (ReferencedImage) items.elementAt(j);
						if (refInstances.length() > 0)
						{
							refInstances += ",";
						}
						refInstances += item.getInstanceUid();
					}
				}

				// determine if last operation
				boolean lastItem = false;
				// This is the last item of the operation when it is the final item counted in the
				// counting pass.
				if (exportedCount == itemCount - 1)
				{
					lastItem = true;
				}

				// build list of parameters
				Properties parameters = new Properties();
				parameters.setProperty("AuthenticationToken", authenticationToken);
				parameters.setProperty("CliSessID", sessionId);
				parameters.setProperty("ExportOpID", operationId);
				parameters.setProperty("IsLastOfOp", "" + lastItem);

				parameters.setProperty("DestinationAETitle", destinationAeTitle);

				parameters.setProperty("CallingAETitle", parent.getSourceName());

				parameters.setProperty("CalledAETitle", parent.getSourcePath());

				parameters.setProperty("PatientID", parent.getPatientId());

				parameters.setProperty("IssuerOfPatientID", parent.getPatientIdIssuer());

				parameters.setProperty("PatientName", parent.getPatientName());

				parameters.setProperty("PatientBirthdate", parent.getPatientBirthDate());

				parameters.setProperty("PatientSex", parent.getPatientSex());

				parameters.setProperty("StudyInstanceUID", parent.getStudyUid());

				parameters.setProperty("StudyID", parent.getStudyId());

				parameters.setProperty("StudyDate", parent.getStudyDate());

				parameters.setProperty("StudyTime", parent.getStudyTime());

				parameters.setProperty("StudyDescription", parent.getStudyDescription());

				parameters.setProperty("AccessionNumber", parent.getAccessionNumber());

				parameters.setProperty("ReferringPhysicianName", parent.getReferringPhysician());

				parameters.setProperty("InstitutionName", parent.getInstitutionName());

				parameters.setProperty("SeriesInstanceUID", parent.getSeriesUid());

				parameters.setProperty("SeriesNumber", parent.getSeriesNumber());

				parameters.setProperty("SeriesDescription", parent.getSeriesDescription());

				parameters.setProperty("Modality", parent.getModality());

				parameters.setProperty("BodyPartExamined", ds.getBodyPartExamined());

				parameters.setProperty("SOPInstanceUID", parent.getSopInstanceUid());

				parameters.setProperty("SOPClassUID", parent.getSopClassUid());

				parameters.setProperty("InstanceNumber", "" + parent.getInstanceNumber());

				parameters.setProperty("ReferencedSOPInstances", refInstances);

				parameters.setProperty("ContainsPixelData", "false");

				// add file
				if (deflate)
				{
					parameters.setProperty("Content-Encoding", "deflate");
					parameters.setProperty("file.deflate.UploadedDICOMFile", tmp.getAbsolutePath());
				}
				else
				{
					parameters.setProperty("Content-Encoding", "");
					parameters.setProperty("file.UploadedDICOMFile", tmp.getAbsolutePath());
				}

				// send request
				synchronized (serverLock)
				{
					session = HttpFetch.openHead(serverUrl);
				}
				HttpFetch.writeMultipart(session, parameters);
				synchronized (serverLock)
				{
					session.openWithTimeout(timeout);
				}

				// parse response
				String output = HttpFetch.readString(session);
				synchronized (serverLock)
				{
					session.closeAll();
					session = null;
				}
				// The DICOM upload endpoint replies in plain text; anything other than SUCCESS,
				// after trimming and ignoring case, counts as a failure.
				if (!output.trim().equalsIgnoreCase("SUCCESS"))
				{
					// log error
					logStep(Messages.getPrimaryLogger().getString("err.dlg.saveDcmFileToServerErr.msg"));
					// bail out!
					return false;
				}

				// update byte count
				totalBytes += tmp.length();

				// Bytes are counted, and tree entries added, only after the server has accepted
				// the file.
				if (overlayFilter != null)
				{
					ds.addToTree(overlayFilter);
				}
				if (shareTreeWriter != null)
				{
					ds.addToTree(shareTreeWriter);
				}
			}
			catch (Throwable ex)
			{
				// Any failure closes the shared session, ignoring errors while closing, logs the
				// message and returns false.
				ex.printStackTrace();
				try
				{
					session.closeAll();
				}
				catch (Throwable ignore)
				{
				}
				session = null;
				// log error
				logStep(Messages.getPrimaryLogger().getString("err.dlg.saveDcmFileToServerErr.msg"));
				return false;
			}
		}
		if (shareToDropbox)
		{
			try
			{
				DicomObject ds = parent.buildDataset(1);
				if (anonymize)
				{
					anonymizer.anonymize(ds);
				}

				// now write a temporary file to upload
				String tmpName = ((LocalCacheResolver) Messages.getDataDictionary()).buildPath(ds.getSopInstanceUidCached(), 1, true);
				// The dataset is saved to the cache path, then queued for the upload workers after
				// the export pass. Its bytes are counted now, before the upload.
				File tmp = new File(tmpName);
				ds.saveToFile(tmpName);

				// add upload item
				pendingUploads.addLast(ds);
				// update byte count
				totalBytes += tmp.length();
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				try
				{
					session.closeAll();
				}
				catch (Throwable ignore)
				{
				}
				session = null;
				// log error
				logStep(Messages.getPrimaryLogger().getString("err.dlg.saveDcmFileToServerErr.msg"));
				return false;
			}
		}
		// The peer step runs only when exportAll has created peerSender. The file is only queued
		// here and is sent at the end of exportAll.
		if (sendToPeer && peerSender != null)
		{
			try
			{
				DicomObject ds = parent.buildDataset(1);
				if (anonymize)
				{
					anonymizer.anonymize(ds);
				}

				// now write a temporary file
				String tmpName = ((LocalCacheResolver) Messages.getDataDictionary()).buildPath(ds.getSopInstanceUidCached(), 1, true);
				File tmp = new File(tmpName);
				ds.saveToFile(tmpName);

				// add file to sender
				peerSender.addFile(tmpName);

				// update byte count
				totalBytes += tmp.length();
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				try
				{
					session.closeAll();
				}
				catch (Throwable ignore)
				{
				}
				session = null;
				// log error
				logStep(Messages.getPrimaryLogger().getString("dicomSend.encodingError"));
				return false;
			}
		}

		return true;
	}

	/**
	 * Works like exportPresentationState for key object selections: it uses the .ki suffix,
	 * toDataset instead of buildDataset, and sends no referenced instance list.
	 */
	private boolean exportKeyObjectSelection(KeyObjectSelection parent) throws Exception
	{
		String outputFile;
		String baseName;
		String ext;
		int idx;

		if (exportToFile)
		{
			// output file gets an automatically generated suffix
			// base name ends with .dcm
			// or .pre
			// need to strip it to get correct suffix
			baseName = fileName;
			ext = ".ki";
			if (baseName.toLowerCase().endsWith(".dcm"))
			{
				idx = baseName.length() - 0x4;
				baseName = baseName.substring(0, idx);
			}
			else if (baseName.toLowerCase().endsWith(".pre"))
			{
				idx = baseName.length() - 0x4;
				baseName = baseName.substring(0, idx);
			}
			else if (baseName.toLowerCase().endsWith(".ki"))
			{
				idx = baseName.length() - 0x3;
				baseName = baseName.substring(0, idx);
			}

			// build final path
			outputFile = baseName + "_" + FormatUtil.formatDecimal((exportedCount + 1), 0x4) + ext;
			if (useSubfolders)
			{
				// replace directory
				File fout = new File(outputFile);
				File fdir = fout.getParentFile();
				String rawName = parent.getSeriesNumber() + "_" + parent.getSeriesDescription();
				String cleaned = FileUtils.sanitizeFileName(rawName);
				File subdir = new File(fdir, cleaned);
				if (!subdir.exists())
				{
					subdir.mkdirs();
				}
				fout = new File(subdir, fout.getName());
				outputFile = fout.getAbsolutePath();
			}

			// update tags again
			DicomObject ds = parent.toDataset(1);
			if (anonymize)
			{
				anonymizer.anonymize(ds);
			}

			// delete file first
			File of = new File(outputFile);
			if (of.exists())
			{
				if (overwriteHandler == null || overwriteHandler.accept(this, of))
				{
					// proceed to overwrite
					of.delete();
					of = null;

					totalBytes += ds.saveToFile(outputFile);
					if (overlayFilter != null)
					{
						ds.addToTree(overlayFilter);
					}
					if (shareTreeWriter != null)
					{
						ds.addToTree(shareTreeWriter);
					}
				}
			}
			else
			{
				// proceed to save file
				totalBytes += ds.saveToFile(outputFile);
				if (overlayFilter != null)
				{
					ds.addToTree(overlayFilter);
				}
				if (shareTreeWriter != null)
				{
					ds.addToTree(shareTreeWriter);
				}
			}
		}

		if (uploadToServer)
		{
			try
			{
				DicomObject ds = parent.toDataset(1);
				if (anonymize)
				{
					anonymizer.anonymize(ds);
				}

				// now write a temporary file to upload to server
				String tmpName = ((LocalCacheResolver) Messages.getDataDictionary()).buildPath(ds.getSopInstanceUidCached(), 1, true);
				File tmp = new File(tmpName);
				ds.saveToFile(tmpName);

				// determine if last operation
				boolean lastItem = false;
				if (exportedCount == itemCount - 1)
				{
					lastItem = true;
				}

				// build list of parameters
				Properties parameters = new Properties();
				parameters.setProperty("AuthenticationToken", authenticationToken);
				parameters.setProperty("CliSessID", sessionId);
				parameters.setProperty("ExportOpID", operationId);
				parameters.setProperty("IsLastOfOp", "" + lastItem);

				parameters.setProperty("DestinationAETitle", destinationAeTitle);

				parameters.setProperty("CallingAETitle", parent.getStudyUid());

				parameters.setProperty("CalledAETitle", parent.getSeriesUid());

				parameters.setProperty("PatientID", parent.getPatientId());

				parameters.setProperty("IssuerOfPatientID", parent.getPatientIdIssuer());

				parameters.setProperty("PatientName", parent.getPatientName());

				parameters.setProperty("PatientBirthdate", parent.getPatientBirthDate());

				parameters.setProperty("PatientSex", parent.getPatientSex());

				parameters.setProperty("StudyInstanceUID", parent.getStudyInstanceUid());

				parameters.setProperty("StudyID", parent.getStudyId());

				parameters.setProperty("StudyDate", parent.getStudyDate());

				parameters.setProperty("StudyTime", parent.getStudyTime());

				parameters.setProperty("StudyDescription", parent.getStudyDescription());

				parameters.setProperty("AccessionNumber", parent.getAccessionNumber());

				parameters.setProperty("ReferringPhysicianName", parent.getReferringPhysician());

				parameters.setProperty("InstitutionName", parent.getInstitutionName());

				parameters.setProperty("SeriesInstanceUID", parent.getSeriesInstanceUid());

				parameters.setProperty("SeriesNumber", "" + parent.getSeriesNumber());

				parameters.setProperty("SeriesDescription", parent.getSeriesDescription());

				parameters.setProperty("Modality", parent.getModality());

				parameters.setProperty("BodyPartExamined", ds.getBodyPartExamined());

				parameters.setProperty("SOPInstanceUID", parent.getInstanceUid());

				parameters.setProperty("SOPClassUID", parent.getSopClassUid());

				parameters.setProperty("InstanceNumber", "" + parent.getInstanceNumber());

				parameters.setProperty("ContainsPixelData", "false");

				// add file
				if (deflate)
				{
					parameters.setProperty("Content-Encoding", "deflate");
					parameters.setProperty("file.deflate.UploadedDICOMFile", tmp.getAbsolutePath());
				}
				else
				{
					parameters.setProperty("Content-Encoding", "");
					parameters.setProperty("file.UploadedDICOMFile", tmp.getAbsolutePath());
				}

				// send request
				synchronized (serverLock)
				{
					session = HttpFetch.openHead(serverUrl);
				}
				HttpFetch.writeMultipart(session, parameters);
				synchronized (serverLock)
				{
					session.openWithTimeout(timeout);
				}

				// parse response
				String output = HttpFetch.readString(session);
				synchronized (serverLock)
				{
					session.closeAll();
					session = null;
				}
				if (!output.trim().equalsIgnoreCase("SUCCESS"))
				{
					// log error
					logStep(Messages.getPrimaryLogger().getString("err.dlg.saveDcmFileToServerErr.msg"));
					// bail out!
					return false;
				}

				// update byte count
				totalBytes += tmp.length();

				if (overlayFilter != null)
				{
					ds.addToTree(overlayFilter);
				}
				if (shareTreeWriter != null)
				{
					ds.addToTree(shareTreeWriter);
				}
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				try
				{
					session.closeAll();
				}
				catch (Throwable ignore)
				{
				}
				session = null;
				// log error
				logStep(Messages.getPrimaryLogger().getString("err.dlg.saveDcmFileToServerErr.msg"));
				return false;
			}
		}
		if (shareToDropbox)
		{
			try
			{
				DicomObject ds = parent.toDataset(1);
				if (anonymize)
				{
					anonymizer.anonymize(ds);
				}

				// now write a temporary file to upload
				String tmpName = ((LocalCacheResolver) Messages.getDataDictionary()).buildPath(ds.getSopInstanceUidCached(), 1, true);
				File tmp = new File(tmpName);
				ds.saveToFile(tmpName);

				// add upload item
				pendingUploads.addLast(ds);
				// update byte count
				totalBytes += tmp.length();
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				try
				{
					session.closeAll();
				}
				catch (Throwable ignore)
				{
				}
				session = null;
				// log error
				logStep(Messages.getPrimaryLogger().getString("err.dlg.saveDcmFileToServerErr.msg"));
				return false;
			}
		}
		if (sendToPeer && peerSender != null)
		{
			try
			{
				DicomObject ds = parent.toDataset(1);
				if (anonymize)
				{
					anonymizer.anonymize(ds);
				}

				// now write a temporary file
				String tmpName = ((LocalCacheResolver) Messages.getDataDictionary()).buildPath(ds.getSopInstanceUidCached(), 1, true);
				File tmp = new File(tmpName);
				ds.saveToFile(tmpName);

				// add file to sender
				peerSender.addFile(tmpName);

				// update byte count
				totalBytes += tmp.length();
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				try
				{
					session.closeAll();
				}
				catch (Throwable ignore)
				{
				}
				session = null;
				// log error
				logStep(Messages.getPrimaryLogger().getString("dicomSend.encodingError"));
				return false;
			}
		}

		return true;
	}

	/**
	 * Exports one stored dataset. It first locates the dataset's local cache file and points the
	 * item at it, then writes it to each enabled destination. A failed file copy or server upload
	 * returns false; share and peer only queue the file.
	 */
	private boolean uploadDicom(DicomObject item) throws Exception
	{
		URL src = new URL(HttpFetch.getBaseUrl(), item.getUrlString());

		// resolve url into the cached file
		File dst;
		// resolveUrl maps the item's URL to its local cache location. downloadIfMissing has
		// already fetched any file that was not local.
		URL resolved = Messages.getDataDictionary().resolveUrl(src, item.getSopInstanceUidCached(), 999);
		dst = new File(resolved.toURI());
		item.setPath(dst.getAbsolutePath());

		// try writing to file
		if (exportToFile)
		{
			// determine file name
			String outputName;
			String baseName = fileName;
			String ext = ".dcm";

			if (baseName.toLowerCase().endsWith(".dcm"))
			{
				int idx = baseName.length() - 0x4;
				baseName = baseName.substring(0, idx);
			}
			else if (baseName.toLowerCase().endsWith(".pre"))
			{
				int idx = baseName.length() - 0x4;
				baseName = baseName.substring(0, idx);
			}
			else if (baseName.toLowerCase().endsWith(".ki"))
			{
				int idx = baseName.length() - 0x3;
				baseName = baseName.substring(0, idx);
			}

			// check if pre and change output name
			if (item.isTypeF())
			{
				// The suffix follows the item type: .pre, .ki, or .dcm by default.
				ext = ".pre";
			}
			else if (item.isTypeE())
			{
				ext = ".ki";
			}

			// use incremental number for safety
			outputName = baseName + "_" + FormatUtil.formatDecimal((exportedCount + 1), 0x4) + ext;
			// check if output in subfolders
			if (useSubfolders)
			{
				// replace directory
				File fout = new File(outputName);
				File fdir = fout.getParentFile();
				String rawName = item.getSeriesNumberCached() + "_" + item.getSeriesDescriptionCached();
				String cleaned = FileUtils.sanitizeFileName(rawName);
				File subdir = new File(fdir, cleaned);
				if (!subdir.exists())
				{
					subdir.mkdirs();
				}
				fout = new File(subdir, fout.getName());
				outputName = fout.getAbsolutePath();
			}

			// Anonymized export reads the dataset again, anonymizes it and saves a new file. The
			// plain path below copies the cached file byte for byte.
			if (anonymize)
			{
				item.openSource();
				item.readDataSet(true, 3);
				item.closeInput();
				anonymizer.anonymize(item);

				// write file
				File output = new File(outputName);
				boolean canWrite = false;
				if (output.exists())
				{
					if (overwriteHandler == null || overwriteHandler.accept(this, output))
					{
						// proceed to overwrite
						output.delete();
						canWrite = true;
					}
				}
				else
				{
					canWrite = true;
				}

				// check flag
				if (canWrite)
				{
					totalBytes += item.saveToFile(outputName);
					if (shareTreeWriter != null)
					{
						item.addToTree(shareTreeWriter);
					}
				}
			}
			else
			{
				item.openSource();
				if (shareTreeWriter != null)
				{
					item.readDataSet(true, 1);
				}
				else
				{
					item.readDataSet(true, 0);
				}
				item.closeInput();

				// write file
				File output = new File(outputName);
				boolean canWrite = false;
				if (output.exists())
				{
					if (overwriteHandler == null || overwriteHandler.accept(this, output))
					{
						// proceed to overwrite
						output.delete();
						canWrite = true;
					}
				}
				else
				{
					canWrite = true;
				}

				// check flag
				if (canWrite)
				{
					// A failed copy returns false at once, so the server, share and peer steps are
					// skipped for this item.
					if (!FileUtils.copyFile(dst, output))
					{
						return false;
					}
					totalBytes += output.length();
					if (shareTreeWriter != null)
					{
						item.addToTree(shareTreeWriter);
					}
				}
			}
		}
		if (uploadToServer)
		{
			try
			{
				if (anonymize)
				{
					item.openSource();
					item.readDataSet(true, 0x3);
					item.closeInput();
					anonymizer.anonymize(item);
				}
				else
				{
					item.openSource();
					item.readDataSet(true, 1);
					item.closeInput();
				}

				// determine if last operation
				boolean lastItem = false;
				// IsLastOfOp is set for the final item counted in the counting pass.
				if (exportedCount == itemCount - 1)
				{
					lastItem = true;
				}

				// build list of parameters
				Properties parameters = new Properties();
				parameters.setProperty("AuthenticationToken", authenticationToken);
				parameters.setProperty("CliSessID", sessionId);
				parameters.setProperty("ExportOpID", operationId);
				parameters.setProperty("IsLastOfOp", "" + lastItem);

				parameters.setProperty("DestinationAETitle", destinationAeTitle);

				parameters.setProperty("CallingAETitle", item.getReferencedUid());

				parameters.setProperty("CalledAETitle", item.getReferencedPath());

				parameters.setProperty("PatientID", item.getPatientIdCached());

				parameters.setProperty("IssuerOfPatientID", item.getIssuerOfPatientIdCached());

				parameters.setProperty("PatientName", item.getPatientNameCached());

				parameters.setProperty("PatientBirthdate", item.getPatientBirthCached());

				parameters.setProperty("PatientSex", item.getPatientSexCached());

				parameters.setProperty("StudyInstanceUID", item.getStudyUidCached());

				parameters.setProperty("StudyID", item.getStudyIdCached());

				parameters.setProperty("StudyDate", item.getStudyDateCached());

				parameters.setProperty("StudyTime", item.getStudyTimeCached());

				parameters.setProperty("StudyDescription", item.getStudyDescriptionCached());

				parameters.setProperty("AccessionNumber", item.getAccessionNumberCached());

				parameters.setProperty("ReferringPhysicianName", item.getReferringPhysicianCached());

				parameters.setProperty("InstitutionName", item.getInstitutionNameRaw());

				parameters.setProperty("SeriesInstanceUID", item.getSeriesUidCached());

				parameters.setProperty("SeriesNumber", item.getSeriesNumberCached());

				parameters.setProperty("SeriesDescription", item.getSeriesDescriptionCached());

				parameters.setProperty("Modality", item.getModality());

				parameters.setProperty("BodyPartExamined", item.getBodyPartExamined());

				parameters.setProperty("SOPInstanceUID", item.getSopInstanceUidCached());

				parameters.setProperty("SOPClassUID", item.getSopClassUidCached());

				parameters.setProperty("InstanceNumber", "" + item.getInstanceNumberText());

				// Unlike the settings and key image uploads, this field reflects whether the
				// dataset holds pixel data.
				parameters.setProperty("ContainsPixelData", "" + item.hasPixelData());

				// add file
				File src1 = dst;
				if (anonymize)
				{
					// The anonymized copy is written to a temporary file; it is deleted once the
					// reply has been read, whether the upload succeeded or not.
					String tmpName = this.outputDir + "/TmpAnonDS_" + StringUtils.nextUniqueId() + ".dcm";
					item.saveToFile(tmpName);
					src1 = new File(tmpName);
				}

				if (deflate)
				{
					parameters.setProperty("Content-Encoding", "deflate");
					parameters.setProperty("file.deflate.UploadedDICOMFile", src1.getAbsolutePath());
				}
				else
				{
					parameters.setProperty("Content-Encoding", "");
					parameters.setProperty("file.UploadedDICOMFile", src1.getAbsolutePath());
				}

				// send request
				synchronized (serverLock)
				{
					session = HttpFetch.openHead(serverUrl);
				}
				HttpFetch.writeMultipart(session, parameters);
				synchronized (serverLock)
				{
					session.openWithTimeout(timeout);
				}

				// parse response
				String output = HttpFetch.readString(session);
				synchronized (serverLock)
				{
					session.closeAll();
					session = null;
				}
				// The length is read before the temporary file is deleted, so the byte count
				// reflects the file that was sent.
				long length = src1.length();
				if (anonymize)
				{
					src1.delete();
				}
				if (!output.trim().equalsIgnoreCase("SUCCESS"))
				{
					// log error
					logStep(Messages.getPrimaryLogger().getString("err.dlg.saveDcmFileToServerErr.msg"));
					// bail out!
					return false;
				}

				totalBytes += length;
				if (shareTreeWriter != null)
				{
					item.addToTree(shareTreeWriter);
				}
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				try
				{
					session.closeAll();
				}
				catch (Throwable ignore)
				{
				}
				session = null;
				// log error
				logStep(Messages.getPrimaryLogger().getString("err.dlg.saveDcmFileToServerErr.msg"));
				return false;
			}
		}
		if (shareToDropbox)
		{
			String dropboxPath = "/SharedStudies/ShareOp_" + operationId + "/" + FormatUtil.formatDecimal(exportedCount, 8);
			if (item.isTypeF())
			{
				dropboxPath += ".pre";
			}
			else if (item.isTypeE())
			{
				dropboxPath += ".ki";
			}
			else
			{
				dropboxPath += ".dcm";
			}

			File src1 = dst;
			// add upload item
			if (anonymize)
			{
				item.openSource();
				item.readDataSet(true, 0x3);
				item.closeInput();
				anonymizer.anonymize(item);

				// now write a temporary file to upload
				String tmpName = this.outputDir + "/TmpAnonDS_" + StringUtils.nextUniqueId() + ".dcm";
				item.saveToFile(tmpName);

				src1 = new File(tmpName);
				// The URL is cleared and the path set to the temporary copy, so the upload worker
				// sends the anonymized file. The worker deletes it afterwards because of its
				// TmpAnonDS prefix.
				item.setUrlString(null);
				item.setPath(src1.getAbsolutePath());
			}
			else
			{
				item.openSource();
				item.readDataSet(true, 1);
				item.closeInput();
			}
			// A non-anonymized item is queued with the cache path set at the top of the method.
			pendingUploads.addLast(item);

			// update byte count
			totalBytes += src1.length();
		}
		if (sendToPeer && peerSender != null)
		{
			File src1 = dst;
			if (anonymize)
			{
				item.openSource();
				item.readDataSet(true, 0x3);
				item.closeInput();
				anonymizer.anonymize(item);

				String tmpName = this.outputDir + "/TmpAnonDS_" + StringUtils.nextUniqueId() + ".dcm";
				item.saveToFile(tmpName);
				src1 = new File(tmpName);
			}
			else
			{
				item.openSource();
				item.readDataSet(true, 1);
				item.closeInput();
			}

			// add file to sender and update byte count
			peerSender.addFile(src1.getAbsolutePath());
			totalBytes += src1.length();
		}

		return true;
	}

	/**
	 * Downloads one dataset into the local cache, reporting 0 to 100 to the writer. The file is
	 * downloaded under a temporary name, renamed to the cache name and registered with the data
	 * dictionary. An incomplete download returns false without logging; an exception logs a
	 * message.
	 */
	private boolean downloadDicom(DicomObject item, final ValueWriter writer)
	{
		try
		{
			// create url from file
			LocalCacheResolver ldd = (LocalCacheResolver) Messages.getDataDictionary();
			URL url = new URL(HttpFetch.getBaseUrl(), item.getUrlString());
			url = ldd.resolveUrl(url, item.getSopInstanceUidCached(), 1);

			// download to a temporary name next to the cache file
			String path = ldd.buildPath(item.getSopInstanceUidCached(), 1, true) + "_" + StringUtils.nextUniqueId();

			// download it
			synchronized (serverLock)
			{
				// The temporary name adds a unique suffix to the cache path, so a partial download
				// never sits under the cache name.
				session = HttpFetch.open(url.toString());
			}
			// Progress runs from 0 to 100, so callers can place it inside their own slot of 100
			// per study.
			boolean completed = HttpFetch.copyToFile(session, path, writer, 0L, 100L, Messages.getPrimaryLogger().getString("burnMediaProgrFrame.downloadProgressLabel"), this);

			// upload file to local dicom dictionary upon completion
			if (completed)
			{
				// first, save as normal cache file!
				String cachePath = ldd.buildPath(item.getSopInstanceUidCached(), 0x1, true);
				File src = new File(path);
				File dst = new File(cachePath);
				// If the rename fails, the file stays under its temporary name and is registered
				// from there.
				if (src.renameTo(dst))
				{
					src = dst;
				}

				// now follow standard procedure...
				Messages.getDataDictionary().copyFile(url, src.toURI().toURL());

				// Registers the file with the data dictionary under its SOP instance UID.
				Messages.getDataDictionary().upload(item.getSopInstanceUidCached(), 1, src.getAbsolutePath());
			}

			synchronized (serverLock)
			{
				session.closeAll();
				session = null;
			}

			// When the download is incomplete, this returns false without logging the download
			// error message below.
			return completed;
		}
		catch (Throwable ex)
		{
			// An exception closes the session, ignoring errors while closing, then logs the
			// download error message.
			ex.printStackTrace();
			try
			{
				session.closeAll();
			}
			catch (Throwable ignore)
			{
			}
			session = null;
		}
		// error downloading file
		logStep(Messages.getPrimaryLogger().getString("err.dlg.unableToDownloadFileExc.msg"));
		return false;
	}

	/**
	 * Sets the stop flag and interrupts the main export thread and every upload worker. The export
	 * loops notice the flag after the item in progress; any error while interrupting is ignored.
	 */
	@Override
	public void shutdown()
	{
		stopRequested = true;

		try
		{
			Thread t = getThread();
			if (t != null && t.isAlive())
			{
				t.interrupt();
			}
			if (uploaderThreads != null)
			{
				for (int i = 0; i < uploaderThreads.length; i++)
				{
					if (uploaderThreads[i] != null)
					{
						uploaderThreads[i].interrupt();
					}
				}
			}
		}
		catch (Throwable ex)
		{
		}
	}

	/**
	 * Returns true once a stop has been requested.
	 */
	@Override
	public boolean isActive()
	{
		return stopRequested;
	}

	/**
	 * Maps a source key to a freshly generated UID and returns the same UID for that key until
	 * exportAll clears the table.
	 */
	protected String getStudyUid(String origUid)
	{
		String mappedUid = null;
		mappedUid = studyUids.get(origUid);
		if (mappedUid == null)
		{
			// not in mapping table, create a new uid
			mappedUid = UidElement.generateUid();
			studyUids.put(origUid, mappedUid);
		}
		return mappedUid;
	}

	protected String getSeriesId(String orig)
	{
		Integer id = null;
		id = seriesIds.get(orig);
		if (id == null)
		{
			// Numbers start at 10000000 and grow with the count of distinct keys: the first series
			// gets 10000000, the second 10000001.
			int sn = 10000000 + seriesIds.keySet().size();
			id = new Integer(sn);
			seriesIds.put(orig, id);
		}
		return id.toString();
	}

	/**
	 * Counts calls per key starting at 1, so three settings objects for one series get instance
	 * numbers 1, 2 and 3.
	 */
	protected String nextSeriesCount(String orig)
	{
		Integer count = null;
		count = seriesCounts.get(orig);
		if (count == null)
		{
			count = new Integer(1);
			seriesCounts.put(orig, count);
		}
		else
		{
			int sn = count.intValue() + 1;
			count = new Integer(sn);
			seriesCounts.put(orig, count);
		}

		return count.toString();
	}

	/**
	 * Does the same as getStudyUid but keeps its own table, used for the key image series.
	 */
	protected String getStudyUidMapped(String origUid)
	{
		String mappedUid = null;
		mappedUid = studyUidMap.get(origUid);
		if (mappedUid == null)
		{
			// not in mapping table, create a new uid
			mappedUid = UidElement.generateUid();
			studyUidMap.put(origUid, mappedUid);
		}
		return mappedUid;
	}

	/**
	 * Same scheme as getSeriesId, but from 20000000, for the key image series numbers.
	 */
	protected String getFrameId(String orig)
	{
		Integer id = null;
		id = frameIds.get(orig);
		if (id == null)
		{
			int sn = 20000000 + frameIds.keySet().size();
			id = new Integer(sn);
			frameIds.put(orig, id);
		}
		return id.toString();
	}

	/**
	 * Per-key counter for key image instance numbers, counting 1, 2, 3 and so on.
	 */
	protected String nextFrameCount(String orig)
	{
		Integer count = null;
		count = frameCounts.get(orig);
		if (count == null)
		{
			count = new Integer(1);
			frameCounts.put(orig, count);
		}
		else
		{
			int sn = count.intValue() + 1;
			count = new Integer(sn);
			frameCounts.put(orig, count);
		}

		return count.toString();
	}

	/**
	 * Runs a DICOM export in up to four phases inside one Global phase. The counting and download
	 * pass comes first, then the export pass. If anything was queued, parallel share uploads
	 * follow with the share tree XML, and finally the peer send. Each phase is closed with
	 * fireDone in a finally block, so listeners see the end even after a failure.
	 */
	protected void exportAll()
	{
		int cnt = 0;

		// reset counters
		itemCount = 0;
		studyUids.clear();
		seriesIds.clear();
		seriesCounts.clear();
		studyUidMap.clear();
		frameIds.clear();
		frameCounts.clear();

		// check if anonymizer is needed
		if (anonymize)
		{
			if (anonymizerSettings == null)
			{
				// A default anonymizer configuration is used when none was set.
				anonymizerSettings = new AnonymizerConfig();
			}
			anonymizer = new UidAnonymizer(anonymizerSettings);
		}

		// check if share to cloud and initialize client in case it is null!
		if (shareToDropbox && shareClient == null)
		{
			// The default share client is built with fresh auth info when none was set.
			shareClient = new DropboxClient(new DropboxAuthInfo());
		}

		// check if share to peer and initialize sender
		if (sendToPeer && peerSettings != null)
		{
			ImplementationIdentity cfg = (ImplementationIdentity) ImplementationIdentity.getInstance().clone();
			cfg.setImplementationVersionName(ViewerSettings.getInstance().getDicomParams().getStoreScuAeTitle());

			peerSender = new StoreScu(cfg);
			// set parameters
			peerSender.setAeTitle(peerSettings.getAeTitle());
			peerSender.setHost(peerSettings.getHost());
			peerSender.setPort(peerSettings.getPort());
		}

		// reset operation flags
		currentPhase = "";

		// begin operation
		try
		{
			// Opens the Global phase with total 0; the outer finally closes it.
			fireTotalProgress(0L, "Global");

			try
			{
				// pre processing step
				currentPhase = "PreProcessingFiles";
				// Each study has 100 progress units. A download reports within its study's slot,
				// so study index 2 at 40 percent reports 240.
				fireTotalProgress(studyList.size() * 100, currentPhase);

				for (cnt = 0; cnt < studyList.size(); cnt++)
				{
					// check if stop requested
					if (!running)
					{
						running = false;
						break;
					}

					DicomObject origDs = studyList.getItem(cnt);

					// count dicom objects
					processStudy(origDs, true);
					processKeyImages(origDs, true);
					processDicom(origDs, true);

					// download file if needed
					final int idx = cnt;
					// A failed download stops the counting pass. The export pass then exits on its
					// first check, because running is false.
					if (!downloadIfMissing(origDs, new ValueWriter()
					{

						@Override
						public void writeValue(Object source, String value)
						{
						}

						@Override
						public void writeTimestamped(Object source, long timestamp, String value)
						{
						}

						@Override
						public void writeTimestampedLog(Object source, long timestamp, String value)
						{
							// forward progress
							fireCurrentProgress(idx * 100 + timestamp, currentPhase);
						}
					}))
					{
						// download failed, stop
						running = false;
						break;
					}

					fireCurrentProgress((cnt + 1) * 100, currentPhase);
				}
			}
			finally
			{
				// The counting phase is closed even when a download throws.
				fireDone(currentPhase);
			}

			try
			{
				// export step
				currentPhase = "ExportingFiles";
				fireTotalProgress(studyList.size() * 100, currentPhase);

				// reset counter so we get a consistent file name
				if (anonymizer != null)
				{
					// The anonymizer's file index restarts so that file naming is consistent for
					// this export pass.
					anonymizer.resetFileIndex();
				}

				for (cnt = 0; cnt < studyList.size(); cnt++)
				{
					// check if stop requested
					if (!running)
					{
						running = false;
						break;
					}

					// Settings, key images and the dataset itself are exported in that order for
					// each study; the first false result stops the pass.
					DicomObject origDs = studyList.getItem(cnt);

					// export settings object
					if (!processStudy(origDs, false))
					{
						running = false;
						break;
					}

					// export keyimage object, if any
					if (!processKeyImages(origDs, false))
					{
						running = false;
						break;
					}

					// export dicom object
					if (!processDicom(origDs, false))
					{
						running = false;
						break;
					}

					fireCurrentProgress((cnt + 1) * 100, currentPhase);
				}
			}
			finally
			{
				fireDone(currentPhase);
			}

			// upload phase
			int imageCount = pendingUploads.size();

			// The queue size is read before any worker starts, so it fixes both the phase total
			// and the number of workers.
			if (imageCount > 0)
			{
				try
				{
					currentPhase = "UploadingFilesToDbx";
					fireTotalProgress(imageCount * 100, currentPhase);

					// upload to cloud in parallel
					DbxUploader uploader = new DbxUploader(this);

					// start at most one thread per pending file
					for (int k = 0; k < uploaderThreads.length; k++)
					{
						// One worker per queued file, up to five: 3 files start 3 workers, 12
						// files start 5. All workers share one DbxUploader runnable and the same
						// deque.
						if (k < imageCount)
						{
							uploaderThreads[k] = new Thread(uploader, "DbxUploader_" + (k + 1));
							uploaderThreads[k].setPriority(Thread.NORM_PRIORITY);
							uploaderThreads[k].start();
							// stagger thread start
							Thread.sleep(150);
						}
					}

					// wait to finish
					for (int k = 0; k < uploaderThreads.length; k++)
					{
						if (uploaderThreads[k] != null)
						{
							// Waits for every started worker, so the XML step below sees the final
							// success flag.
							uploaderThreads[k].join();
						}
					}

					// if the operation went well, upload xml
					if (success)
					{
						// After all workers finish, the share tree is written as XML to a
						// temporary file and uploaded as initialTree.xml. Its shared link becomes
						// shareUrl, with the same two parameters added for a linked account, and
						// the crypto info file is uploaded next to it.
						if (shareToDropbox && shareTreeWriter != null)
						{
							// generate temporary name
							Document doc = XmlUtils.newDocument();
							shareTreeWriter.writeXml(doc);

							String tml = this.outputDir + "/initialTree_" + StringUtils.nextUniqueId() + ".xml";
							File fml = new File(tml);
							XmlUtils.writeXml(doc, fml);
							String dropPath = "/SharedStudies/ShareOp_" + operationId + "/initialTree.xml";
							// upload to dbx
							shareClient.uploadWithRetry(fml, dropPath, null, 100, 100, 5);
							// generate sharing link (initialTree.xml)
							shareUrl = shareClient.createSharedLinkWithRetry(dropPath, 5);
							// append decryption parameters to the link
							if (shareClient.getAuthInfo().isLinked())
							{
								shareUrl = UrlUtil.appendParam(shareUrl, "nldecryptwith", "aes128");
								shareUrl = UrlUtil.appendParam(shareUrl, "nlloadopid", operationId);
							}
							// generate CriptoKeys_DoNotShare.txt
							shareClient.uploadCryptoInfo("/SharedStudies/ShareOp_" + operationId + "/CriptoKeys_" + "DoNotShare" + ".txt", 5);
						}
					}

				}
				finally
				{
					fireDone(currentPhase);
				}
			}

			// send to peer if needed
			if (peerSender != null && peerSender.getFileCount() > 0)
			{
				try
				{
					currentPhase = "SendingFilesToPeer";
					// The peer phase counts 100 units per queued file; the sender runs on this
					// thread.
					fireTotalProgress(peerSender.getFileCount() * 100, currentPhase);

					// set progress listener
					ValueWriter sendListener = new ValueWriter()
					{
						@Override
						public void writeValue(Object source, String value)
						{
							// send done
							fireDone(currentPhase);
						}

						@Override
						public void writeTimestamped(Object source, long timestamp, String value)
						{
						}

						@Override
						public void writeTimestampedLog(Object source, long timestamp, String value)
						{
							// forward progress
							fireCurrentProgress((timestamp * 100), currentPhase);
						}
					};
					// The sender's progress value is scaled by 100 to match the phase total, and
					// its writeValue callback closes the phase.
					peerSender.setListener(sendListener);
					// send in this thread
					peerSender.run();

					// consolidate return status
					if (peerSender.getSuccessCount() + peerSender.getWarningCount() != peerSender.getFileCount())
					{
						// The send succeeds only when successful and warned files together equal
						// the number of files queued.
						success = false;
					}
				}
				catch (Throwable ex)
				{
					ex.printStackTrace();
					success = false;
				}
				finally
				{
					fireDone(currentPhase);
				}
			}
		}
		catch (Throwable ex)
		{
			// Any failure not handled above clears success, and the finally still sends the Global
			// done event.
			ex.printStackTrace();
			success = false;
		}
		finally
		{
			// send signal
			fireDone("Global");
		}
	}

	/**
	 * Exports the presentation state settings of a dataset
	 * @param origDs
	 * @param countOnly
	 * @return
	 */
	protected boolean processStudy(DicomObject origDs, boolean countOnly) throws Exception
	{
		// A dataset with the same study UID and SOP instance UID in the replacement store takes
		// the place of the original, so edited settings are exported.
		DicomObject humbleDs = origDs;

		// check matching dataset in the replacement store
		Study study = seriesMapper.getPrimaryQueue().findItem(origDs.getStudyUidCached());
		if (study != null)
		{
			DicomObject bds = study.findInstance(origDs.getSopInstanceUidCached());
			if (bds != null)
			{
				// found replacement
				humbleDs = bds;
			}
		}

		// add to exports if possible	
		if (exportSettings && humbleDs.anyImageModified())
		{
			// In the counting pass this only adds to itemCount, so the export pass can find the
			// last item.
			if (countOnly)
			{
				itemCount++;
			}
			else
			{
				DicomPresentationState settings = new DicomPresentationState();
				settings.copyStudyFields(humbleDs);

				// edit data as necessary
				settings.setSeriesUid(getStudyUid(humbleDs.getSeriesUidCached()));
				settings.setSeriesDescription("Settings for series " + humbleDs.getSeriesNumberCached());
				settings.setSeriesNumber(getSeriesId(humbleDs.getSeriesUidCached()));
				settings.setInstanceNumber(nextSeriesCount(humbleDs.getSeriesUidCached()));
				settings.setContentLabel("PS SETTINGS");
				settings.setCreatorName("RemotEye^User");

				// copy frame settings into the presentation state
				for (int k = 0; k < humbleDs.getFileItems().size(); k++)
				{
					DicomImage src = (DicomImage) humbleDs.getFileItems().elementAt(k);
					src.buildPresentation(settings);
				}
				// The flag is ANDed in, so an earlier failure in the run keeps it false. A stop
				// request also counts as a failure, and exportedCount grows only on success.
				success &= exportPresentationState(settings);
				if (!success)
				{
					// error
					return false;
				}
				else if (isActive())
				{
					// stop requested
					success = false;
					return false;
				}
				else
				{
					exportedCount++;
				}
			}
		}

		return true;
	}

	/**
	 * Export of images as KeyImage Definitions
	 * @param origDs
	 * @param countOnly
	 * @return
	 */
	protected boolean processKeyImages(DicomObject origDs, boolean countOnly) throws Exception
	{
		// Builds one key object selection for each disk-backed image of a dataset that has marked
		// images. The replacement store is checked the same way as in processStudy.
		DicomObject humbleDs = origDs;

		// check matching dataset in the replacement store
		Study study = seriesMapper.getPrimaryQueue().findItem(origDs.getStudyUidCached());
		if (study != null)
		{
			DicomObject bds = study.findInstance(origDs.getSopInstanceUidCached());
			if (bds != null)
			{
				// found replacement
				humbleDs = bds;
			}
		}

		// add to exports if possible
		if (exportKeyImages && humbleDs.anyImageMarked())
		{
			for (int k = 0; k < humbleDs.getFileItems().size(); k++)
			{
				DicomImage img = (DicomImage) humbleDs.getFileItems().elementAt(k);
				if (img.isDiskBacked())
				{
					if (countOnly)
					{
						itemCount++;
					}
					else
					{
						// new series
						KeyObjectSelection settings = new KeyObjectSelection();
						settings.copyHeader(humbleDs);

						// markers
						settings.setSeriesInstanceUid(getStudyUidMapped(humbleDs.getSeriesUidCached()));
						settings.setSeriesNumber(getFrameId(humbleDs.getSeriesUidCached()));
						// description etc.
						settings.setSeriesDescription("Key Images for series " + humbleDs.getSeriesNumberCached());
						settings.setInstanceNumber(nextFrameCount(humbleDs.getSeriesUidCached()));
						// key image title and comment
						settings.setTitleCode(img.getDiskMode());
						settings.setModifierCode(img.getCacheState());
						// add image to list
						settings.addInstance(img);

						// process
						success &= exportKeyObjectSelection(settings);
						if (!success)
						{
							// error, fall through
							break;
						}
						else if (isActive())
						{
							// stop requested
							success = false;
							break;
						}
						else
						{
							exportedCount++;
						}
					}
				}
			}
		}

		// Returns the run-wide success flag rather than a result for this call.
		return success;
	}

	/**
	 * Automatically downloads an item if required
	 * @param origDs
	 * @return
	 * @throws MalformedURLException
	 */
	protected boolean downloadIfMissing(DicomObject origDs, final ValueWriter writer) throws MalformedURLException
	{
		// get url for dicom object
		URL url = new URL(HttpFetch.getBaseUrl(), origDs.getUrlString());
		// download if required
		url = Messages.getDataDictionary().resolveUrl(url, origDs.getSopInstanceUidCached(), 999);
		// A URL that already resolves to a local file needs no download.
		if (!HttpFetch.isFileUrl(url))
		{
			success &= downloadDicom(origDs, writer);
			if (!success)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Exports a DICOM file to the enabled destinations
	 * @param origDs
	 * @param countOnly
	 * @return
	 * @throws Exception
	 */
	protected boolean processDicom(DicomObject origDs, boolean countOnly) throws Exception
	{
		// check if export dicom is required
		if (exportDicom)
		{
			if (countOnly)
			{
				itemCount++;
			}
			else
			{
				// The result is ANDed into success without returning early, so a failed item is
				// still counted and the pass stops only through the false result below.
				success &= uploadDicom(origDs);
				if (isActive())
				{
					// stop requested
					success = false;
					return false;
				}
				else
				{
					exportedCount++;
				}
			}
		}

		return success;
	}

	/**
	 * Exports to JPEG
	 */
	protected void exportJpeg()
	{
		try
		{
			currentPhase = "ExportingFiles";

			// Images take priority; frames are exported only when imageList is empty, never both.
			if (!imageList.isEmpty())
			{
				// progress chart
				fireTotalProgress(imageList.size() * 100, currentPhase);

				exportJpegFiles();
			}
			else if (!frameList.isEmpty())
			{
				// progress chart
				fireTotalProgress(frameList.size() * 100, currentPhase);

				exportJpegFrames();
			}

		}
		catch (Exception ex)
		{
			success = false;
			ex.printStackTrace();
		}
		finally
		{
			fireDone(currentPhase);
		}
	}

	/**
	 * Writes or uploads each image in turn. Any exception clears success and running, which ends
	 * the loop after that item.
	 */
	protected void exportJpegFiles()
	{
		String outFn;
		String infn;
		String ext;
		int idx;
		// export JPEG format
		for (int i = 0; i < imageList.size() && running; i++)
		{
			try
			{
				// write plain image
				if (exportToFile)
				{
					// A trailing .jpg is removed and the output is numbered from exportedCount +
					// 1; for example, "a.jpg" gives "a_" plus the formatted 1, then ".jpg".
					infn = fileName;
					ext = ".jpg";
					if (infn.toLowerCase().endsWith(".jpg"))
					{
						idx = infn.length() - 0x4;
						infn = infn.substring(0, idx);
					}
					outFn = infn + "_" + FormatUtil.formatDecimal((exportedCount + 1), 0x4) + ext;

					writeImageFile(format, imageList.get(i), outFn, jpegQuality, compressionQuality);
				}

				// write to server
				if (uploadToServer)
				{
					// Every image is sent with the last-item flag set to true.
					exportImageToServer(format, imageList.get(i), jpegQuality, compressionQuality, true);
				}

				// check if user stopped
				if (isActive())
				{
					success = false;
					running = false;
					break;
				}

				exportedCount++;
			}
			catch (Exception ex)
			{
				// error writing file
				success = false;
				running = false;
				ex.printStackTrace();
			}
			finally
			{
				// Reports i * 100 after item i, whether it succeeded or failed.
				fireCurrentProgress((i * 100), currentPhase);
			}
		}
	}

	/**
	 * Exports the pre-rendered frames the same way. Only the final frame is flagged as the last
	 * item of the operation on upload.
	 */
	protected void exportJpegFrames()
	{
		String outFn;
		boolean lastItem;
		String infn;
		String ext;
		int idx;

		for (int j = 0; j < frameList.size() && running; j++)
		{
			try
			{
				// write dicom frame image
				if (exportToFile)
				{
					infn = fileName;
					ext = ".jpg";
					if (infn.toLowerCase().endsWith(".jpg"))
					{
						idx = infn.length() - 0x4;
						infn = infn.substring(0, idx);
					}
					outFn = infn + "_" + FormatUtil.formatDecimal((exportedCount + 1), 0x4) + ext;

					writeImage(format, frameList.get(j).getImage(), outFn, jpegQuality, compressionQuality);
				}

				// write to server
				if (uploadToServer)
				{
					// True only for the final frame, for example j = 4 when there are 5 frames.
					lastItem = j == frameList.size() - 1;
					uploadImageFileToServer(format, frameList.get(j).getImage(), frameList.get(j).getFrame(), jpegQuality, compressionQuality, lastItem);
				}

				// check if user stopped
				if (isActive())
				{
					success = false;
					running = false;
					break;
				}

				exportedCount++;
			}
			catch (Exception ex)
			{
				// error writing file
				success = false;
				running = false;
				ex.printStackTrace();
			}
			finally
			{
				fireCurrentProgress((j * 100), currentPhase);
			}
		}
	}

	/**
	 * Same phase structure as exportJpeg, for PNG output.
	 */
	protected void exportPng()
	{
		try
		{
			currentPhase = "ExportingFiles";

			if (!imageList.isEmpty())
			{
				// progress chart
				fireTotalProgress(imageList.size() * 100, currentPhase);

				// export plain images
				exportPngFiles();
			}
			else if (!frameList.isEmpty())
			{
				// progress chart
				fireTotalProgress(frameList.size() * 100, currentPhase);

				//export dicom frames
				exportPngFrames();
			}

		}
		catch (Exception ex)
		{
			success = false;
			ex.printStackTrace();
		}
		finally
		{
			fireDone(currentPhase);
		}
	}

	/**
	 * Mirrors exportJpegFiles for PNG, stripping a trailing .png from the base name.
	 */
	protected void exportPngFiles()
	{
		String outFn;
		String infn;
		String ext;
		int idx;
		// export PNG format
		for (int i = 0; i < imageList.size() && running; i++)
		{
			try
			{
				// write plain image
				if (exportToFile)
				{
					infn = fileName;
					ext = ".png";
					if (infn.toLowerCase().endsWith(".png"))
					{
						idx = infn.length() - 0x4;
						infn = infn.substring(0, idx);
					}
					outFn = infn + "_" + FormatUtil.formatDecimal((exportedCount + 1), 0x4) + ext;

					writeImageFile(format, imageList.get(i), outFn, jpegQuality, compressionQuality);
				}

				// write to server
				if (uploadToServer)
				{
					exportImageToServer(format, imageList.get(i), jpegQuality, compressionQuality, true);
				}

				// check if user stopped
				if (isActive())
				{
					success = false;
					running = false;
					break;
				}

				exportedCount++;
			}
			catch (Exception ex)
			{
				// error writing file
				success = false;
				running = false;
				ex.printStackTrace();
			}
			finally
			{
				fireCurrentProgress((i * 100), currentPhase);
			}
		}
	}

	/**
	 * Mirrors exportJpegFrames for PNG output.
	 */
	protected void exportPngFrames()
	{
		String outFn;
		boolean lastItem;
		String infn;
		String ext;
		int idx;

		for (int i = 0; i < frameList.size() && running; i++)
		{
			try
			{
				// write dicom frame image
				if (exportToFile)
				{
					infn = fileName;
					ext = ".png";
					if (infn.toLowerCase().endsWith(".png"))
					{
						idx = infn.length() - 0x4;
						infn = infn.substring(0, idx);
					}
					outFn = infn + "_" + FormatUtil.formatDecimal((exportedCount + 1), 0x4) + ext;

					writeImage(format, frameList.get(i).getImage(), outFn, jpegQuality, compressionQuality);
				}

				// write to server
				if (uploadToServer)
				{
					lastItem = i == frameList.size() - 1;
					uploadImageFileToServer(format, frameList.get(i).getImage(), frameList.get(i).getFrame(), jpegQuality, compressionQuality, lastItem);
				}

				// check if user stopped
				if (isActive())
				{
					success = false;
					running = false;
					break;
				}

				exportedCount++;
			}
			catch (Exception ex)
			{
				// error writing file
				success = false;
				running = false;
				ex.printStackTrace();
			}
			finally
			{
				fireCurrentProgress((i * 100), currentPhase);
			}
		}
	}

	/**
	 * Same phase structure as exportJpeg, for JPEG 2000 output.
	 */
	protected void exportJ2k()
	{
		try
		{
			currentPhase = "ExportingFiles";

			if (!imageList.isEmpty())
			{
				// progress chart
				fireTotalProgress(imageList.size() * 100, currentPhase);

				// export plain images
				exportJ2kFiles();
			}
			else if (!frameList.isEmpty())
			{
				// progress chart
				fireTotalProgress(frameList.size() * 100, currentPhase);

				//export dicom frames
				exportJ2kFrames();
			}

		}
		catch (Exception ex)
		{
			success = false;
			ex.printStackTrace();
		}
		finally
		{
			fireDone(currentPhase);
		}
	}

	/**
	 * Mirrors exportJpegFiles for J2K, stripping a trailing .j2k from the base name.
	 */
	protected void exportJ2kFiles()
	{
		String outFn;
		String infn;
		String ext;
		int idx;
		// export J2K format
		for (int i = 0; i < imageList.size() && running; i++)
		{
			try
			{
				// write plain image
				if (exportToFile)
				{
					infn = fileName;
					ext = ".j2k";
					if (infn.toLowerCase().endsWith(".j2k"))
					{
						idx = infn.length() - 0x4;
						infn = infn.substring(0, idx);
					}
					outFn = infn + "_" + FormatUtil.formatDecimal((exportedCount + 1), 0x4) + ext;

					writeImageFile(format, imageList.get(i), outFn, jpegQuality, compressionQuality);
				}

				// write to server
				if (uploadToServer)
				{
					exportImageToServer(format, imageList.get(i), jpegQuality, compressionQuality, true);
				}

				// check if user stopped
				if (isActive())
				{
					success = false;
					running = false;
					break;
				}

				exportedCount++;
			}
			catch (Exception ex)
			{
				// error writing file
				success = false;
				running = false;
				ex.printStackTrace();
			}
			finally
			{
				fireCurrentProgress((i * 100), currentPhase);
			}
		}
	}

	/**
	 * Mirrors exportJpegFrames for J2K output.
	 */
	protected void exportJ2kFrames()
	{
		String outFn;
		boolean lastItem;
		String infn;
		String ext;
		int idx;

		for (int i = 0; i < frameList.size() && running; i++)
		{
			try
			{
				// write dicom frame image
				if (exportToFile)
				{
					infn = fileName;
					ext = ".j2k";
					if (infn.toLowerCase().endsWith(".j2k"))
					{
						idx = infn.length() - 0x4;
						infn = infn.substring(0, idx);
					}
					outFn = infn + "_" + FormatUtil.formatDecimal((exportedCount + 1), 0x4) + ext;

					writeImage(format, frameList.get(i).getImage(), outFn, jpegQuality, compressionQuality);
				}

				// write to server
				if (uploadToServer)
				{
					lastItem = i == frameList.size() - 1;
					uploadImageFileToServer(format, frameList.get(i).getImage(), frameList.get(i).getFrame(), jpegQuality, compressionQuality, lastItem);
				}

				// check if user stopped
				if (isActive())
				{
					success = false;
					running = false;
					break;
				}

				exportedCount++;
			}
			catch (Exception ex)
			{
				// error writing file
				success = false;
				running = false;
				ex.printStackTrace();
			}
			finally
			{
				fireCurrentProgress((i * 100), currentPhase);
			}
		}
	}

	/**
	 * Builds one AVI per image's series. The phase total is frames * 100 when writing files, and
	 * doubled when uploading, so each frame has one half for writing and one for uploading. Only
	 * imageList is used, and the first failed series ends the export.
	 */
	protected void exportAvi()
	{
		try
		{
			currentPhase = "ExportingFiles";

			if (!imageList.isEmpty())
			{
				int totalFrames = 0;
				ArrayList<Series> list = new ArrayList<Series>();
				// Each image stands for its whole series, so its series frame count is added to
				// the total.
				for (int i = 0; i < imageList.size(); i++)
				{
					list.add(imageList.get(i).getSeries());
					totalFrames += imageList.get(i).getSeries().getImageCount();
				}
				// progress chart
				if (exportToFile)
				{
					fireTotalProgress(totalFrames * 100, currentPhase);
				}
				else if (uploadToServer)
				{
					// For example, 15 frames to upload give a total of 15 * 200 = 3000.
					fireTotalProgress(totalFrames * 100 * 2, currentPhase);
				}

				// export each series
				for (int i = 0; i < list.size() && running; i++)
				{
					// A false result sets running to false and returns; the finally still closes
					// the phase.
					if (!exportAviSeries(list.get(i)))
					{
						// error writing means we jump out
						running = false;
						return;
					}
				}
				return;
			}
		}
		catch (Exception ex)
		{
			// error writing means we jump out
			success = false;
			ex.printStackTrace();
		}
		finally
		{
			fireDone(currentPhase);
		}
	}

	/**
	 * Writes every frame of one series into an AVI, either as a numbered output file or as a
	 * temporary file that is then uploaded. It checks for a stop after writing and after
	 * uploading, and returns the run-wide success flag.
	 */
	protected boolean exportAviSeries(final Series series)
	{
		try
		{
			String location = fileName;
			// Frames written by earlier series; this series' progress starts from this base.
			int progBase = seriesFrameIndex;

			// determine output
			if (exportToFile)
			{
				// output to numbered file
				String loc = location;
				String ext = ".avi";
				if (loc.toLowerCase().endsWith(".avi"))
				{
					int idx = loc.length() - 0x4;
					loc = loc.substring(0, idx);
				}
				location = loc + "_" + FormatUtil.formatDecimal((exportedCount + 1), 0x4) + ext;
			}
			else if (uploadToServer)
			{
				// output to temp folder and then upload
				location = this.outputDir + "/ExpSeries_" + StringUtils.nextUniqueId() + ".avi";
			}

			// prepare settings
			File output = new File(location);
			// The video writer receives the output file, the JPG frame format and the value 24.
			// Its quality and frame rate come from compressionQuality and frameStep.
			AppConstants writer = new AppConstants(output, AppConstants.Format.JPG, 24);
			writer.setVideoQuality(compressionQuality);
			writer.setTimeScale(1);
			writer.setFrameRate(frameStep);

			DicomImage firstFrame = null;
			DicomImage lastFrame = null;

			// run through frames adding to writer
			for (int i = 0; i < series.getImageCount(); i++)
			{
				// get frame to write
				DicomImage image = series.getImage(i);

				// mark first and last
				if (i == 0)
				{
					firstFrame = image;
				}
				if (i == series.getImageCount() - 1)
				{
					lastFrame = image;
				}

				// write frame
				writeImageFrame(image, writer);
				seriesFrameIndex++;
				
				if (exportToFile)
				{
					fireCurrentProgress((seriesFrameIndex * 100), currentPhase);
				}
				else if (uploadToServer)
				{
					// In upload mode each frame reports within a 200-unit slot. For example, with
					// 10 earlier frames, frame i = 2 reports 2000 + 200 = 2200.
					fireCurrentProgress((progBase * 200) + (i * 100), currentPhase);
				}
			}

			// commit changes
			writer.close();
			
			if (isActive())
			{
				success = false;
				return false;
			}

			// upload if necessary
			if (uploadToServer)
			{
				// The upload is always flagged as the last of the operation. Its fields pool the
				// first and last frames.
				uploadAviToServer(location, firstFrame, lastFrame, true);
				// mark second half of progress
				fireCurrentProgress((progBase * 200) + series.getImageCount() * 200, currentPhase);
			}
			
			if (isActive())
			{
				success = false;
				return false;
			}

			exportedCount++;
		}
		catch (Exception ex)
		{
			success = false;
			ex.printStackTrace();
		}
		finally
		{
			// Reports the running frame total at 100 units each, even when the series failed.
			fireCurrentProgress(seriesFrameIndex * 100, currentPhase);
		}

		// Exceptions are caught above, so the result is the shared success flag as it stands now.
		return success;
	}
}
