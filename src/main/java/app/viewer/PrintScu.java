/*
 * Runs one print session against a remote print SCP as a thread body. run connects, starts sender
 * and receiver threads on the socket, requests an association, checks which print SOP classes were
 * accepted, then creates the film session and each film box, fills every image box the SCP
 * returns, sends a print action, deletes the session and shuts down. Each request is followed by a
 * blocking wait for its response through the receiver. Every failure path aborts, sets done under
 * lock and notifies waiters, and the inherited status field records how far the run got.
 */
package app.viewer;

import java.awt.image.Raster;
import java.awt.image.RenderedImage;

public class PrintScu extends ScuTask
{
	/**
	 * These flags only decide which print SOP classes the constructor proposes; run works from the
	 * classes the SCP actually accepted.
	 */
	private boolean grayscale = false;
	private boolean color = false;

	private int actionMode = 0; // 0 - on film session, otherwise on film boxes

	/**
	 * Created in run; every film box takes its session reference from this object's title and
	 * service key.
	 */
	PrintJob filmSession = null;
	FilmSession[] filmBoxes = null;
	
	//------------------------------------------------------------------------------------------
	private int status2 = -1;

	private int counter = 0;

	//------------------------------------------------------------------------------------------

	private FilmParameters settings = null;
	
	//------------------------------------------------------------------------------------------

	public PrintScu(ImplementationIdentity config,
		boolean grayscale,
		boolean color,
		FilmParameters settings)
	{
		// The superclass constructor sets up the association, so proposals can be added to it
		// right away.
		super(config);
		this.grayscale=grayscale;
		this.color=color;

		this.settings = settings;

		// Basic Grayscale Print Management SOP Class UID
		if (this.grayscale)
		{
			// Each enabled class is proposed with two transfer syntaxes, so the SCP can accept
			// either one.
			association.addProposedSyntax(
				"1.2.840.10008.5.1.1.9", // Basic Grayscale Print Management SOP Class UID
				"1.2.840.10008.1.2.1"); // Explicit VR Little Endian Transfer Syntax
			association.addProposedSyntax(
				"1.2.840.10008.5.1.1.9", // Basic Grayscale Print Management SOP Class UID
				"1.2.840.10008.1.2"); // Default Transfer Syntax for DICOM
		}
		
		// Basic Color Print Management SOP Class UID
		if (this.color)
		{
			association.addProposedSyntax(
				"1.2.840.10008.5.1.1.18", // Basic Color Print Management SOP Class UID
				"1.2.840.10008.1.2.1"); // Explicit VR Little Endian Transfer Syntax
			association.addProposedSyntax(
				"1.2.840.10008.5.1.1.18", // Basic Color Print Management SOP Class UID
				"1.2.840.10008.1.2");	// Default Transfer Syntax for DICOM
		}
	}

	//------------------------------------------------------------------------------------------
	/**
	 * Set action mode for the association.
	 *
	 */
	public void setActionMode(int actionMode)
	{
		// run reads this only after all image boxes are stored, so a value set before that point
		// takes effect.
		this.actionMode = actionMode;
	}

	// Printer defaults, used for a film box whose page gives no value.
	private String imageDisplayFormat = null;
	private String filmSizeId = null;
	private String filmOrientation = null;

	public void setImageDisplayFormat(String imageDisplayFormat)
	{
		this.imageDisplayFormat = imageDisplayFormat;
	}

	public void setFilmSizeId(String filmSizeId)
	{
		this.filmSizeId = filmSizeId;
	}

	public void setFilmOrientation(String filmOrientation)
	{
		this.filmOrientation = filmOrientation;
	}

	/**
	 * Falls back to def for null or empty values: orDefault("", "X") and orDefault(null, "X") give
	 * "X", while orDefault("A", "X") gives "A".
	 */
	private static String orDefault(String value, String def)
	{
		return (value == null || value.length() == 0) ? def : value;
	}
	
	//------------------------------------------------------------------------------------------
	/**
	 * Thread run
	 */
	public void run()
	{
		try {
			if (listener != null)
				listener.writeTimestamped(this, Long.MAX_VALUE, "");
			
			System.out.println("> SCU started.");
			
			boolean basicGrayscalePrintManagementMeta = false;
			boolean basicColorPrintManagementMeta	  = false;

			status = 6; // Initializing
			
			// Establish connection
			System.out.println("> Establishing connection with SCP...");
			// No helper threads exist yet, so a failed connect only needs done set.
			if (!association.connect(host, port))
			{
				System.out.println("> Failed to establish connection with SCP.");
				// Every exit sets done and calls notifyAll while holding lock, so a thread blocked
				// in lock.wait wakes however run ends.
				synchronized (lock)
				{
					done = true;
					lock.notifyAll();
				}
				return;
			}

			status = 5; // Connection established
			
			// Create sender and receiver
			receiver = new DicomReceiver(
				association.getSocket(),
				association,
				dispatcher);
			// Sender and receiver run on their own threads over the same socket and dispatcher;
			// every later request goes through the dispatcher and its reply is collected with
			// receiver.waitForResponse.
			sender	 = new DicomSender(
				association.getSocket(),
				association,
				dispatcher);
			
			// Start sender and receiver
			Thread sendTask	   = new Thread(sender);
			Thread receiverTask = new Thread(receiver);
			sendTask.start();
			receiverTask.start();

			int basicGrayscalePrintfManagementClassIndex = 0;
			int basicColorPrintfManagementClassIndex = 0;
			
			int ictResponseStatus = -1; // NCreateResponse status
			
			// Associate
			System.out.println("> Establishing association with SCP...");
			if (!association.requestAssociation(aeTitle))
			{
				System.out.println("> Failed to establish association with SCP.");
				
				// On refusal the socket is closed and both helper threads are awaited before done
				// is set.
				association.closeSocket();
				
				// Wait for the receiver message.
				receiver.waitForFinish();
				
				// Destroy sender
				sender.waitForExit();
				
				// Session thread ended
				synchronized(lock)       // same lock used to call wait
				{
					done = true;
					lock.notifyAll();
				}
				
				return;
			}
			
			System.out.println("> Association with SCP established.");
			
			status = 4; // Association established

			// Check which print SOP classes the SCP accepted
			if (association.findPresentationContextIdByAbstract(
				"1.2.840.10008.5.1.1.9") != -1)
				basicGrayscalePrintManagementMeta = true;
			// findPresentationContextIdByAbstract gives -1 when no accepted context carries that
			// class.
			if (association.findPresentationContextIdByAbstract(
				"1.2.840.10008.5.1.1.18") != -1)
				basicColorPrintManagementMeta = true;

			if (!basicGrayscalePrintManagementMeta && !basicColorPrintManagementMeta)
			{
				System.out.println("> SCP does not support neither Grayscale nor Color Print SOP Classes. Aborting association...");

				abort();

				synchronized (lock)
				{
					done = true;
					lock.notifyAll();
				}
				return;
			}

			// Print Job creating
			filmSession = new PrintJob();
			filmSession.setAssociation(dispatcher);
			// Color mode is chosen whenever the color class was accepted, even if grayscale was
			// accepted too.
			filmSession.setColor(basicColorPrintManagementMeta);
			
			// N-CREATE Print Job
			filmSession.setNumCopies(settings.getNumberOfCopies());
			filmSession.setPriority(settings.getFilmSize());
			filmSession.setFilmDestination(settings.getPriority());
			filmSession.setOwnerId(settings.getFilmOrientation());
			filmSession.setMediumType(settings.getMediumType());
			System.out.println("> Creating Film Session...");
			// A -1 here means the request could not be issued; the reply is awaited separately
			// below.
			if (filmSession.createPrintJob() == -1)
			{
				System.out.println("> Failed to create Film Session. Aborting association...");

				abort();

				synchronized (lock)
				{
					done = true;
					lock.notifyAll();
				}
				return;
			}

			// Wait for the n-create message
			DicomMessage message = receiver.waitForResponse(
				0x8140, // N-CREATE-RSP
				true);
			
			// A null from waitForResponse counts as no reply and aborts the run.
			if (message == null)
			{
				System.out.println("> Failed to receive N-CREATE-RSP. Aborting association...");

				abort();

				synchronized (lock)
				{
					done = true;
					lock.notifyAll();
				}
				return;
			}
			
			// The response status is only logged; a failure status does not stop the run.
			ictResponseStatus = ((NCreateResponse)message).getStatus();
			System.out.println("> "+message.toString()+" dequeued (status = "+ictResponseStatus+").");
			
			// Creating Film Box (s)
			filmBoxes = new FilmSession[settings.getFilmBoxCount()];
			for (int i = 0; i < filmBoxes.length; i++)
			{
				filmBoxes[i] = new FilmSession();
				filmBoxes[i].setAssociation(dispatcher);
				filmBoxes[i].setColor(basicColorPrintManagementMeta);

				// Populates Film Box's attributes (FilmSettings)
				filmBoxes[i].setImageDisplayFormat(
					orDefault(settings.getImageDisplayFormat(i), imageDisplayFormat));
				filmBoxes[i].setBorderDensity(
					settings.getMinDensity(i));
				filmBoxes[i].setEmptyImageDensity(
					settings.getMaxDensity(i));
				filmBoxes[i].setFilmOrientation(
					orDefault(settings.getPolarity(i), filmOrientation));
				filmBoxes[i].setFilmSizeId(
					orDefault(settings.getMagnificationType(i), filmSizeId));
				filmBoxes[i].setMagnificationType(
					settings.getBorderDensity(i));
				filmBoxes[i].setSmoothingType(
					settings.getEmptyImageDensity(i));
				filmBoxes[i].setMinDensity(
					settings.getRows(i));
				filmBoxes[i].setMaxDensity(
					settings.getColumns(i));
				filmBoxes[i].setTrim(
					settings.getSmoothingType(i));
				filmBoxes[i].setConfigInfo(
					settings.getConfigurationInformation(i));
				
				// Each box points back to the session, and the session records each box's key
				// before that box is created.
				filmBoxes[i].setRefFilmSessionSopClass(filmSession.getTitle());
				filmBoxes[i].setRefFilmSessionSopInstance(filmSession.getServiceKey());

				filmSession.addFilmBoxUid(filmBoxes[i].getServiceKey());

				System.out.println("> Creating Film Box # "+i+" ["+filmBoxes[i].toString()+"]...");
				if (filmBoxes[i].createFilmBox() == -1)
				{
					System.out.println("> Failed to create Film Box # "+i+". Aborting association...");

					abort();

					synchronized (lock)
					{
						done = true;
						lock.notifyAll();
					}
					return;
				}
				
				message = receiver.waitForResponse(
					0x8140, // N-CREATE-RSP
					true);
			
				if (message == null)
				{
					System.out.println("> Failed to receive N-CREATE-RSP. Aborting association...");

					abort();

					synchronized (lock)
					{
						done = true;
						lock.notifyAll();
					}
					return;
				}
			
				ictResponseStatus = ((NCreateResponse)message).getStatus();
				System.out.println("> "+message.toString()+" dequeued (status = "+ictResponseStatus+").");
				
				// The film box N-CREATE response must carry the image box sequence; a missing
				// dataset or sequence aborts.
				DicomObject dObj = message.getFile();
				SequenceElement imageBoxSequence = null;
				if (dObj != null)
					imageBoxSequence = (SequenceElement)dObj.getElement("2010,0510");
				if (imageBoxSequence == null)
				{
					System.out.println("> Null dataset on the N-CREATE-RSP of Film Box. Aborting association...");

					abort();

					synchronized (lock)
					{
						done = true;
						lock.notifyAll();
					}
					return;
				}
				
				if (imageBoxSequence != null)
				{
					for (int j = 0; j < imageBoxSequence.getItemCount(); j++)
					{
						SequenceItem imageBoxSequenceItem = imageBoxSequence.getItem(j);

						DicomElement img_sop_class_uid	   = imageBoxSequenceItem.findElement("0008,1150");
						DicomElement img_sop_instance_uid = imageBoxSequenceItem.findElement("0008,1155");

						// Items lacking either reference are skipped.
						if ((img_sop_class_uid == null) || (img_sop_instance_uid == null))
							continue;

						String sopClass = img_sop_class_uid.getValue();
						String sopInstance = img_sop_instance_uid.getValue();
						
						ImageBox imageBox = null;
						// Only these two classes give an ImageBox, the first in color; any other
						// class leaves it null and that position is skipped.
						if (sopClass.equals("1.2.840.10008.5.1.1.4.1"))
							imageBox = new ImageBox(true);
						else if (sopClass.equals("1.2.840.10008.5.1.1.4"))
							imageBox = new ImageBox(false);

						// Image j of film box i, both 0-based; a null image or raster also skips
						// the position.
						RenderedImage currentImage = settings.getImage(i, j);
						Raster data = null;
						if (currentImage != null)
							data = currentImage.getData();

						if ((imageBox != null) && (currentImage != null) && (data != null))
						{
							byte[] bis = null;

							if (imageBox.isColor())
							{
								// Pixels are packed row by row as interleaved bytes of bands 0, 1
								// and 2, and the size is padded to even: a 3 by 3 image gives 27
								// bytes, padded to 28 with a trailing zero.
								int imageSize = currentImage.getWidth() * currentImage.getHeight() * 3;
								if (imageSize % 2 == 1)
									imageSize++;
								bis = new byte[imageSize];
								int counter = 0;
								for (int k = 0; k < currentImage.getHeight(); k++)
									for (int l = 0; l < currentImage.getWidth(); l++)
									{
										bis[counter] = (byte)(data.getSample(l, k, 0));
										bis[counter+1] = (byte)(data.getSample(l, k, 1));
										bis[counter+2] = (byte)(data.getSample(l, k, 2));
										counter += 3;
									}
							}
							else
							{
								// Grayscale output still reads bands 0 to 2, so the image needs at
								// least three bands; otherwise getSample throws and the outer
								// catch aborts.
								int imageSize = currentImage.getWidth() * currentImage.getHeight() * 1;
								if (imageSize % 2 == 1)
									imageSize++;
								bis = new byte[imageSize];
								int counter = 0;
								int red = 0;
								int green = 0;
								int blue = 0;
								for (int k = 0; k < currentImage.getHeight(); k++)
									for (int l = 0; l < currentImage.getWidth(); l++)
									{
										red	  = data.getSample(l, k, 0);
										green = data.getSample(l, k, 1);
										blue  = data.getSample(l, k, 2);
										// The weighted sum plus 0.5 rounds to nearest: (255, 0, 0)
										// gives 76.745, stored as 76; white gives 255.5, stored as
										// 255.
										bis[counter] = (byte)((red*0.299+green*0.587+blue*0.114)+0.5);
										counter++;
									}
							}

							imageBox.setAssociation(dispatcher);
							imageBox.setTitle(sopClass);
							imageBox.setServiceKey(sopInstance);
							// Image positions are 1-based, so item j goes to position j+1.
							imageBox.setImagePosition(j+1);
							imageBox.setColumns(currentImage.getWidth());
							imageBox.setRows(currentImage.getHeight());
							imageBox.setPixelData(bis);
							imageBox.setAnnotationText(
								filmBoxes[i].toString());
							imageBox.setAnnotationLabel(
								filmBoxes[i].getServiceKey());

							// The film box keeps a reference to each image box it fills.
							filmBoxes[i].addImageBox(imageBox.getTitle(), imageBox.getServiceKey());
							
							System.out.println("> Setting Image Box # "+j+" of Film Box # "+i+"...");
							if (imageBox.storeImage() == -1)
							{
								System.out.println("> Failed to SET image box. Aborting association...");

								abort();

								synchronized (lock)
								{
									done = true;
									lock.notifyAll();
								}
								return;
							}

							// Wait for the NSet-Response message
							message = receiver.waitForResponse(
								0x8120, // N-SET-RSP
								true);
			
							if (message == null)
							{
								System.out.println("> Failed to receive N-SET-RSP. Aborting association...");

								abort();

								synchronized (lock)
								{
									done = true;
									lock.notifyAll();
								}
								return;
							}
							// As with the N-CREATE replies, the N-SET status is only logged.
							int status = ((NSetResponse)message).getStatus();
							System.out.println("> "+message.toString()+" dequeued (status = "+status+").");
						}
					}
				}
			}

			// A non-zero mode sends one N-ACTION per film box, each reply awaited before the next;
			// mode 0 sends a single N-ACTION on the session.
			if (actionMode != 0)
			{
				for (int i = 0; i < filmBoxes.length; i++)
				{
					System.out.println("> Sending Action request to Film Box # "+i+"...");
					if (filmBoxes[i].printFilmSession() == -1)
					{
						System.out.println("> Failed to send Action request to Film Box # "+i+". Aborting association...");

						abort();

						synchronized (lock)
						{
							done = true;
							lock.notifyAll();
						}
						return;
					}
		
					// Wait for the reply
					message = receiver.waitForResponse(
						0x8130, // N-ACTION-RSP
						true);

					if (message == null)
					{
						System.out.println("> Failed to receive N-ACTION-RSP. Aborting association...");

						abort();

						synchronized (lock)
						{
							done = true;
							lock.notifyAll();
						}
						return;
					}
					int status = ((ActionResponse)message).getStatus();
					System.out.println("> "+message.toString()+" dequeued (status = "+status+").");
				}
			}
			else
			{
				// Action: print Film Boxes using print job
				System.out.println("> Sending Action request to Film Session...");
				if (filmSession.printJob() == -1)
				{
					System.out.println("> Failed to send Action request to Film Session. Aborting association...");

					abort();

					synchronized (lock)
					{
						done = true;
						lock.notifyAll();
					}
					return;
				}
					
				// Wait for the reply
				message = receiver.waitForResponse(
					0x8130, // N-ACTION-RSP
					true);

				if (message == null)
				{
					System.out.println("> Failed to receive N-ACTION-RSP. Aborting association...");

					abort();

					synchronized (lock)
					{
						done = true;
						lock.notifyAll();
					}
					return;
				}
				
				int status = ((ActionResponse)message).getStatus();
				System.out.println("> "+message.toString()+" dequeued (status = "+status+").");
			}
					
			// Deleting film session
			System.out.println("> Deleting Film Session...");
			// The deletion request goes out through setPrintJob, and its reply is awaited as
			// N-DELETE-RSP.
			if (filmSession.setPrintJob() == -1)
			{
				System.out.println("> Failed to delete Film Session. Aborting association...");

				abort();

				synchronized (lock)
				{
					done = true;
					lock.notifyAll();
				}
				return;
			}
				
			// Wait for the reply message.
			message = receiver.waitForResponse(
				0x8150, // N-DELETE-RSP
				true);
			
			if (message == null)
			{
				System.out.println("> Failed to receive N-DELETE-RSP. Aborting association...");

				abort();

				synchronized (lock)
				{
					done = true;
					lock.notifyAll();
				}
				return;
			}
				
			int status1 = ((NDeleteResponse)message).getStatus();
			System.out.println("> "+message.toString()+" dequeued (status = "+status1+").");
			message = null;
			
			// Release connection
			System.out.println("> Releasing association with SCP...");
			// Normal shutdown runs in order: release, close the socket, wait for the receiver,
			// then wake and wait for the sender, with status stepping 2, 1, 0.
			association.release();
			System.out.println("> Association with SCP released.");
			status = 2;
			
			// close socket
			System.out.println("> Closing connection with SCP...");
			association.closeSocket();
			System.out.println("> Connection with SCP closed.");
			status = 1;
			
			// Wait for the receiver message.
			System.out.println("> Waiting for exit of SENDER and RECEIVER threads...");
			receiver.waitForFinish();
			System.out.println("> RECEIVER thread ended.");
			
			// Destroy sender
			sender.wakeSender();
			sender.waitForExit();
			System.out.println("> SENDER thread ended.");

			status = 0; // Ok

			// scu thread ended
			synchronized(lock)       // same lock used to call wait
			{
				done = true;
				lock.notifyAll();
			}
			System.out.println("> SCU exited.");
		} catch(Throwable throwable) {
			throwable.printStackTrace();
			try {
				// abort uses both helper threads, so when the failure came before both existed
				// only the socket is closed; the finally still sets done.
				if ((receiver != null) && (sender != null))
					abort();
				else
					association.closeSocket();
			} finally {
				synchronized (lock)
				{
					done = true;
					lock.notifyAll();
				}
			}
		} finally {
			// In finally, so the listener hears about every exit, early returns included.
			if (listener != null)
				listener.writeValue(this, "");
		}
	}

	//------------------------------------------------------------------------------------------
	public void abort()
	{
		// Only called from run once both sender and receiver exist, since it waits on both.
		System.out.println("> Aborting association...");

		association.sendAbortIfConnected();
		association.closeSocket();

		// Wait for the receiver message.
		receiver.waitForFinish();

		// Destroy sender
		sender.wakeSender();
		sender.waitForExit();

		// Overwrites whatever progress value status held, so 3 is what waiters see after any
		// abort.
		status = 3; // Association was aborted

		System.out.println("> Association aborted.");
	}
}
