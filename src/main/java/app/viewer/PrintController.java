package app.viewer;

import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.ImageViewer;

import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Gestisce le azioni relative alle stampe
 *
 */
public class PrintController {

	private ImageViewer imageViewer = null;

	/**
	 * Costruttore
	 * 
	 * @param imageViewer
	 */
	public PrintController(ImageViewer imageViewer) {

		this.imageViewer = imageViewer;
	}

	/**
	 * Aggiunge voci per la stampa al menu
	 * 
	 * @param menu
	 * @param frame
	 */
	public void addPrintMenuItems(JPopupMenu menu, ViewerFrame frame) {

		JMenuItem menuItem1 = new JMenuItem();
		JMenuItem menuItem2 = new JMenuItem();

		menuItem1.setAction(ImageViewer.getInstance().getActionManager().getAction("genericNormalPrintShowComposer"));
		menuItem2.setAction(ImageViewer.getInstance().getActionManager().getAction("genericDICOMPrintShowComposer"));

		if (ViewerSettings.getInstance().enablePrint) {

			menu.add(menuItem1);
		}

		// The DICOM entry needs both the setting and feature 4 of the license; either one missing
		// hides it.
		if (ViewerSettings.getInstance().enableDicomPrint && DemoLicense.hasFeature(4)) {

			menu.add(menuItem2);
		}
	}

	/**
	 * Costruisce un {@link JPopupMenu} di stampa
	 * 
	 * @param frame
	 * @return
	 */
	public JPopupMenu createPrintPopupMenu(ViewerFrame frame) {

		JPopupMenu ret = new JPopupMenu();

		addPrintMenuItems(ret, frame);

		return ret;
	}

	/**
	 * Controlla se la stampa è permessa, chiedendo conferma all'utente se necessario
	 * 
	 * @param frame
	 * @return false se la stampa non è permessa
	 */
	public boolean checkLossyPrintAllowed(ViewerFrame frame) {

		// Only the image currently shown is inspected; with no image, series or study the print is
		// allowed without asking.
		DicomImage image = ImageViewer.getInstance().getDisplayManager().getSelectedImage();

		if (image != null && image.getSeries() != null) {

			Study study = image.getSeries().getStudy();

			if (study != null) {

				if (study.hasSelectedSeries()) {

					// Answer 1 is treated as a refusal, so only that reply blocks the print; any
					// other answer lets it go on.
					if (SwingUtils.showYesNoDialog(frame,
							Messages.getPrimaryLogger().getString("warn.dlg.studyTmpLossyImgsPrint.msg"),
							Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),
							0) == 1) {

						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Avvia la composizione di stampa (modalità 0)
	 * 
	 * @param frame
	 */
	public void startPrint(ViewerFrame frame) {

		// Every start method runs this check first so a refused confirmation never leaves a
		// composer panel behind.
		if (!checkLossyPrintAllowed(frame)) {

			return;
		}

		PrintComposerPanel composer = new PrintComposerPanel(imageViewer, frame.getImagePanel(),
				0);

		// The layout is built before the panel is added to the image panel, and print actions are
		// turned off afterwards so a second composer cannot be opened over it.
		composer.buildLayout();
		frame.getImagePanel().addPrintComposerPanel(composer, true);
		imageViewer.getActionManager().enablePrintActions(false);
	}

	/**
	 * Avvia la composizione di stampa (modalità 0) con disposizione automatica delle immagini
	 * 
	 * @param frame
	 */
	public void startPrintWithLayout(ViewerFrame frame) {

		if (!checkLossyPrintAllowed(frame)) {

			return;
		}

		PrintComposerPanel composer = new PrintComposerPanel(imageViewer, frame.getImagePanel(),
				0);

		composer.buildLayout();
		// autoArrange runs after buildLayout because it places images on the canvas that
		// buildLayout creates.
		composer.getImageCanvas().autoArrange();
		frame.getImagePanel().addPrintComposerPanel(composer, true);
		imageViewer.getActionManager().enablePrintActions(false);

	}

	/**
	 * Avvia la composizione di stampa (modalità 0) con disposizione automatica delle immagini e aggiorna la barra di
	 * navigazione
	 * 
	 * @param frame
	 */
	public void startPrintWithLayoutAndTag(ViewerFrame frame) {

		if (!checkLossyPrintAllowed(frame)) {

			return;
		}

		PrintComposerPanel composer = new PrintComposerPanel(imageViewer, frame.getImagePanel(),
				0);

		composer.buildLayout();
		composer.getImageCanvas().autoArrange();
		frame.getImagePanel().addPrintComposerPanel(composer, true);
		imageViewer.getActionManager().enablePrintActions(false);
		// The navigation bar is refreshed last, once the panel is attached and arranged, so it
		// reflects the final layout.
		composer.getNavigationBar().refreshFromModel();
	}

	/**
	 * Avvia la composizione di stampa (modalità 1)
	 * 
	 * @param frame
	 */
	public void startPrintMode1(ViewerFrame frame) {

		if (!checkLossyPrintAllowed(frame)) {

			return;
		}

		PrintComposerPanel composer = new PrintComposerPanel(imageViewer, frame.getImagePanel(),
				1);

		composer.buildLayout();
		frame.getImagePanel().addPrintComposerPanel(composer, true);
		imageViewer.getActionManager().enablePrintActions(false);
	}

	/**
	 * Avvia la composizione di stampa (modalità 1) con disposizione automatica delle immagini
	 * 
	 * @param frame
	 */
	public void startPrintMode1WithLayout(ViewerFrame frame) {

		if (!checkLossyPrintAllowed(frame)) {

			return;
		}

		PrintComposerPanel composer = new PrintComposerPanel(imageViewer, frame.getImagePanel(),
				1);

		composer.buildLayout();
		composer.getImageCanvas().autoArrange();
		frame.getImagePanel().addPrintComposerPanel(composer, true);
		imageViewer.getActionManager().enablePrintActions(false);
	}

	/**
	 * Avvia la composizione di stampa (modalità 1) con disposizione automatica delle immagini e aggiorna la barra
	 * delle miniature
	 * 
	 * @param frame
	 */
	public void startPrintMode1WithLayoutAndFlag(ViewerFrame frame) {

		if (!checkLossyPrintAllowed(frame)) {

			return;
		}

		PrintComposerPanel composer = new PrintComposerPanel(imageViewer, frame.getImagePanel(),
				1);

		composer.buildLayout();
		composer.getImageCanvas().autoArrange();
		frame.getImagePanel().addPrintComposerPanel(composer, true);
		imageViewer.getActionManager().enablePrintActions(false);
		// The thumbnail bar is updated after the arrangement so it shows the images as placed.
		composer.getThumbnailBar().refreshAll();
	}

	/**
	 * Esegue la stampa del documento fornito in un thread separato
	 * 
	 * @param frame
	 * @param pageable
	 * @param printListener
	 */
	public void printDocument(final ViewerFrame frame, final ViewerController pageable,
			final ValueWriter printListener) {

		try {

			// PrinterJob.getPrinterJob is called before the dialog so the chosen print service and
			// job name are already set when the user sees it.
			final PrinterJob printerJob = PrinterJob.getPrinterJob();

			// Seleziona la stampante scelta/impostata
			PrintService printService = PrinterLookup.findService(pageable.getTitle());

			// When no matching service is found the job keeps the platform default printer, and
			// the dialog still lets the user pick another.
			if (printService != null) {

				printerJob.setPrintService(printService);
			}

			// Imposta il titolo della stampa
			printerJob.setJobName(pageable.buildStudyName());

			// printDialog returns false when the user cancels; in that case nothing is tracked and
			// no thread is started.
			if (printerJob.printDialog()) {

				// traccia la stampa se richiesto
				if (Settings.getInstance().dateFormat.length() > 0) {

					ClientActionNotifier tracker = new ClientActionNotifier(imageViewer, frame);

					tracker.setFromComposer("PrintToNormalPrinter", pageable);
					tracker.start();
				}

				// Imposta l'oggetto che fornirà le pagine da stampare
				printerJob.setPageable(pageable);

				Runnable printThread = new Runnable() {

					@Override
					public void run() {

						try {

							if (printListener != null) {

								// Long.MAX_VALUE is passed as the total because the page count is
								// not known ahead of time, so the progress stays open-ended.
								printListener.writeTimestamped(printerJob, Long.MAX_VALUE,
										Messages.getPrimaryLogger().getString("normalPrint.progrStatus"));
							}

							// print() blocks until the job has been spooled, which is why it runs
							// off the calling thread and not on the Swing event thread.
							printerJob.print();

						} catch (Exception ex) {

							ex.printStackTrace();

						} finally {

							// endProgress sits in finally so the progress indicator is closed even
							// when print() throws.
							if (printListener != null) {

								printListener.writeValue(printerJob, "");
							}
						}
					}
				};

				Thread printWorkerThread = new Thread(printThread, "PrintThread");

				printWorkerThread.setPriority(Thread.NORM_PRIORITY);
				printWorkerThread.start();
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Mostra il dialog per la composizione di stampa DICOM
	 * 
	 * @param frame
	 * @param pageable
	 */
	public void showDicomPrintComposer(ViewerFrame frame, ViewerController pageable) {

		// Se non ho stampanti da proporre avviso e basta
		if (ViewerSettings.getInstance().getPrinterSettings().getPrinterCount() == 0) {

			SwingUtils.showInfoDialog(pageable.getDataSource(),
					Messages.getPrimaryLogger().getString("warn.dlg.noDicomPrintersWarn.msg"),
					Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),
					2);

			return;
		}

		new DicomPrintDialog(pageable, true).setVisible(true);
	}

}
