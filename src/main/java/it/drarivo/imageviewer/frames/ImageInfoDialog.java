package it.drarivo.imageviewer.frames;

import app.viewer.DicomElement;
import app.viewer.DicomImage;
import app.viewer.DicomModuleTags;
import app.viewer.DicomObject;
import app.viewer.Messages;
import app.viewer.HtmlEscaper;
import app.viewer.ItemTable;
import app.viewer.PatientStudyTable;
import app.viewer.SeriesTable;
import app.viewer.Series;
import app.viewer.SwingUtils;
import app.viewer.ViewerFrame;
import app.viewer.ViewerSettings;

import com.jidesoft.swing.Searchable;
import com.jidesoft.swing.SearchableBar;
import com.jidesoft.swing.SearchableBarEx;
import com.jidesoft.swing.SearchableUtils;
import com.jidesoft.swing.TextComponentSearchable;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.DisplayListener2;
import it.drarivo.imageviewer.display.ImageDisplayListener;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.MoviePlayer;
import it.drarivo.imageviewer.display.MultiImagePanel;
import it.drarivo.medicalcore.dictionary.DicomDictionary;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;

/**
 * This class displays the image information about the currently selected image in
 * the user interface. Besides, it allows the user to drag & drop an external image
 * file in order to dump the dataset of such an external DICOM file.
 */
public class ImageInfoDialog extends JDialog implements ImageDisplayListener, DisplayListener2, WindowListener {


	private ImageViewer viewer = null;
	private ViewerFrame parent = null;

	// the tabbed pane
	private final JTabbedPane tabs = new JTabbedPane(JTabbedPane.BOTTOM, JTabbedPane.WRAP_TAB_LAYOUT);
	// the panes displayed on each tab
	private final JEditorPane metaInfoPane = new JEditorPane();
	private final JEditorPane patientPane = new JEditorPane();
	private final JEditorPane studyPane = new JEditorPane();
	private final JEditorPane seriesPane = new JEditorPane();
	private final JEditorPane equipmentPane = new JEditorPane();
	private final JEditorPane imagePane = new JEditorPane();
	private final JEditorPane clinicalTrialPane = new JEditorPane();

	// the panel that holds the search bar and the DICOM dump area
	private JPanel searchPanel;

	// search bar of the DICOM dump area
	private SearchableBarEx searchBar;

	// dump of the current selected image
	private final JTextArea dumpArea = new JTextArea();

	// pre-defined icons
	public static final SVGIcon infoIcon = SwingUtils.loadSvgIcon("Info.svg");
	public static final SVGIcon deviceIcon;
	public static final SVGIcon datasetIcon;

	static {
		// The icons are sized once per class load; the static initializer runs after infoIcon's
		// field initializer, so infoIcon is already loaded here.
		infoIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		deviceIcon = SwingUtils.loadSvgIcon("DICOMDevice.svg");
		deviceIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		datasetIcon = SwingUtils.loadSvgIcon("Dataset.svg");
		datasetIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
	}


	/**
	 * Create the image information dialog for the given viewer screen panel.
	 */
	public ImageInfoDialog(ImageViewer viewer, ViewerFrame parent) {

		// The dialog is non-modal so the user can keep changing the selected image while it
		// follows along.
		super(parent.getWindow(), false);

		this.viewer = viewer;
		this.parent = parent;

		buildLayout();

		// The dialog listens to its own window events to attach and detach from the display
		// manager as it opens and closes.
		addWindowListener(this);
	}


	private void registerListeners() {
		// Listeners go through ImageViewer.getInstance() rather than the viewer field passed to
		// the constructor.
		ImageViewer.getInstance().getDisplayManager().addListener(this);

		// register as listener for changes in the display hierarchy.
		if (ImageViewer.getInstance().getDisplayManager().getSelectedPanel() != null) {
			// Only the panel active at open time is hooked here; later changes are followed in
			// selectedImageDisplayPanelChanged.
			ImageViewer.getInstance().getDisplayManager().getSelectedPanel().addListener(this);
		}
	}

	private void unregisterListeners() {
		ImageViewer.getInstance().getDisplayManager().removeListener(this);

		// unregister as listener for changes in the display hierarchy.
		if (ImageViewer.getInstance().getDisplayManager().getSelectedPanel() != null) {
			ImageViewer.getInstance().getDisplayManager().getSelectedPanel().removeListener(this);
		}
	}


	@Override
	public void windowActivated(WindowEvent event) {
	}


	@Override
	public void windowClosed(WindowEvent event) {
		// Both closed and closing unregister, so a removal may run twice; remove calls must
		// tolerate a listener that is already gone.
		unregisterListeners();
	}


	@Override
	public void windowClosing(WindowEvent event) {
		unregisterListeners();
	}


	@Override
	public void windowDeactivated(WindowEvent event) {
	}


	@Override
	public void windowDeiconified(WindowEvent event) {
	}


	@Override
	public void windowIconified(WindowEvent event) {
	}


	@Override
	public void windowOpened(WindowEvent event) {
		// Removing before adding avoids registering twice when the window is opened again after
		// being hidden.
		unregisterListeners();
		registerListeners();
	}


	/**
	 * If the user has focused on another panel, then remove ourself as listener from the
	 * old selected image panel and register us as listener for the newly one.
	 */
	@Override
	public void selectedImageDisplayPanelChanged(ImageDisplayPanel oldPanel, ImageDisplayPanel newPanel) {
		// Either panel can be null when there is no selection before or after the change.
		if (oldPanel != null) {
			oldPanel.removeListener(this);
		}

		if (newPanel != null) {
			newPanel.addListener(this);
		}

		// Content is rebuilt even when the new panel is null, which shows the no-image text.
		refresh();
	}


	@Override
	public void hoverImageDisplayPanelChanged(ImageDisplayPanel oldPanel, ImageDisplayPanel newPanel) {
	}


	@Override
	public void displayedImageChangedInStudyPanel(DisplayItem arg0, MultiImagePanel arg1, ImageDisplayPanel arg2, DicomImage arg3, DicomImage arg4) {
	}


	@Override
	public void displayedViewingSeriesChangedInStudyPanel(DisplayItem arg0, MultiImagePanel arg1, Series arg2, Series arg3) {
	}


	@Override
	public void seriesTilingChangedInStudyPanel(DisplayItem arg0, int arg1, int arg2, int arg3, int arg4) {
	}


	@Override
	public void movieStarted(MoviePlayer arg0) {
	}


	@Override
	public void movieStopped(MoviePlayer arg0) {
	}


	@Override
	public void displayedImageChanged(ImageDisplayPanel displayPanel, DicomImage oldImage, DicomImage newImage) {
		// Any change of the displayed image rebuilds every enabled tab and re-reads the dump file.
		refresh();
	}


	@Override
	public void densityValueChanged(ImageDisplayPanel displayPanel) {
	}


	@Override
	public void zoomFactorModified(ImageDisplayPanel displayPanel) {
	}


	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);

		if (visible) {
			// Toggling always-on-top briefly forces the dialog in front of the owner window, then
			// restores normal stacking.
			setAlwaysOnTop(true);
			toFront();
			requestFocus();
			setAlwaysOnTop(false);

			// Listeners are attached again on each show, since windowOpened fires only once.
			unregisterListeners();
			registerListeners();

			// Content is refreshed each time the dialog is shown, since it may have been hidden
			// while the selection changed.
			refresh();
		}
	}


	public void buildLayout() {

		setTitle(Messages.getPrimaryLogger().getString("operation.imageInfo.infoTitle"));

		setSize(new Dimension(650, 500));
		// Closing only hides the dialog; windowClosing still unregisters the listeners.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		styleHtmlPane(metaInfoPane);
		styleHtmlPane(patientPane);
		styleHtmlPane(studyPane);
		styleHtmlPane(seriesPane);
		styleHtmlPane(equipmentPane);
		styleHtmlPane(imagePane);
		styleHtmlPane(clinicalTrialPane);

		// panel that contains the current searchable bar
		searchPanel = new JPanel();
		searchPanel.setLayout(new BorderLayout(0, 0));

		// pane where the current selected image file is dumped
		styleTextArea(dumpArea);
		// allow to drop a file in order to have it dumped instead of the current image.
		installFileDrop(dumpArea);
		// make the dicom dump area searchable
		Searchable searchable = SearchableUtils.installSearchable(dumpArea);
		// Repeating makes the search wrap around past the last match.
		searchable.setRepeats(true);
		if (searchable instanceof TextComponentSearchable) {
			((TextComponentSearchable) searchable).setHighlightColor(dumpArea.getSelectionColor());
		}
		// Ctrl+F opens the search bar; the installer places it above the dump area instead of in a
		// separate popup.
		searchBar = SearchableBarEx.install(searchable, KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), new SearchableBar.Installer() {
			@Override
			public void openSearchBar(SearchableBar arg1) {
				// set searched text to selected text.
				String selection = dumpArea.getSelectedText();
				// A non-empty selection seeds the search text; otherwise the previous search text
				// is kept.
				if (selection != null && selection.length() > 0)
					arg1.setSearchingText(selection);

				// show the search bar above the dump area.
				searchPanel.add(arg1, BorderLayout.PAGE_START);
				// Revalidation is needed because the bar is added to an already laid-out panel.
				searchPanel.invalidate();
				searchPanel.revalidate();
			}

			@Override
			public void closeSearchBar(SearchableBar arg1) {
				// remove the search bar from the panel.
				searchPanel.remove(arg1);
				searchPanel.invalidate();
				searchPanel.revalidate();
			}
		});
		// The bar is opened once at build time so it is always visible above the dump.
		searchBar.getInstaller().openSearchBar(searchBar);
		searchBar.setShowMatchCount(true);
		// hide the close button of the search bar
		searchBar.setVisibleButtons(searchBar.getVisibleButtons() & ~1);
		searchBar.setMaxHistoryLength(20);

		// build the scroll panes for the tab panes
		JScrollPane metaInfoScroll = new JScrollPane(metaInfoPane);
		JScrollPane patientScroll = new JScrollPane(patientPane);
		JScrollPane studyScroll = new JScrollPane(studyPane);
		JScrollPane seriesScroll = new JScrollPane(seriesPane);
		JScrollPane equipmentScroll = new JScrollPane(equipmentPane);
		JScrollPane imageScroll = new JScrollPane(imagePane);
		JScrollPane clinicalTrialScroll = new JScrollPane(clinicalTrialPane);
		// add the dump area to the search panel
		JScrollPane formScrollPanel = new JScrollPane(dumpArea);
		// The dump scroll pane goes in CENTER, leaving PAGE_START free for the search bar.
		searchPanel.add(formScrollPanel, BorderLayout.CENTER);

		// add the tabs to the tabbed pane
		addTabs(tabs, metaInfoScroll, patientScroll, studyScroll, seriesScroll, equipmentScroll, imageScroll, clinicalTrialScroll, searchPanel);

		tabs.revalidate();

		BorderLayout borderLayout = new BorderLayout();
		borderLayout.setHgap(0);
		borderLayout.setVgap(5);

		// The tabs are added only if at least one info panel is enabled; the clinical trial flag
		// alone does not count, and then even the dump tab is not shown.
		getContentPane().setLayout(borderLayout);
		// add tab panel
		if (ViewerSettings.getInstance().showMetaInfoPanel || ViewerSettings.getInstance().showPatientInfoPanel ||
				ViewerSettings.getInstance().showStudyInfoPanel || ViewerSettings.getInstance().showSeriesInfoPanel ||
				ViewerSettings.getInstance().showImageInfoPanel || ViewerSettings.getInstance().showEquipInfoPanel)
			getContentPane().add(tabs, BorderLayout.CENTER);

		// Content is filled once at build time, before any listener is registered.
		refreshContent();
	}


	/**
	 * Set proper properties to the HTML pane of this information dialog.
	 * @param htmlPane the pane to configure
	 */
	private void styleHtmlPane(JEditorPane htmlPane) {
		htmlPane.setContentType("text/html");
		htmlPane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
		htmlPane.setEditable(false);
		htmlPane.setFont(SwingUtils.defaultFont);
		// The editor panes take the text area background so all tabs share one look.
		htmlPane.setBackground((Color) UIManager.getDefaults().get("TextArea.background"));
		htmlPane.setAlignmentX(Component.TOP_ALIGNMENT);
		htmlPane.setAlignmentY(Component.TOP_ALIGNMENT);
		((DefaultCaret) htmlPane.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
	}


	/**
	 * Set proper properties to the DICOM dump text area.
	 * @param nativeTextPane the text area to configure
	 */
	private void styleTextArea(JTextArea nativeTextPane) {
		nativeTextPane.setEditable(false);
		nativeTextPane.setOpaque(true);
		nativeTextPane.setBackground((Color) UIManager.getDefaults().get("TextArea.background"));
		((DefaultCaret) nativeTextPane.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);

		// The popup reuses the text component's built-in actions, so it selects and copies the
		// same way the keyboard does.
		Action selectLineAction = nativeTextPane.getActionMap().get("select-line");
		Action selectAllAction = nativeTextPane.getActionMap().get("select-all");
		Action copyToClipboardAction = nativeTextPane.getActionMap().get("copy-to-clipboard");
		JPopupMenu popup = new JPopupMenu();
		popup.add(selectLineAction);
		popup.add(selectAllAction);
		popup.add(copyToClipboardAction);
		nativeTextPane.setComponentPopupMenu(popup);
	}


	/**
	 * Allow the user to drag & drop files upon the DICOM dump area.
	 */
	private void installFileDrop(JTextArea nativeTextPane) {
		// Replacing the drop target disables the default text drop, so dropped text is never
		// inserted into the dump.
		nativeTextPane.setDropTarget(new DropTarget() {
			@SuppressWarnings({ "rawtypes" })
			public synchronized void drop(DropTargetDropEvent event) {
				try {
					// The drop is accepted before the flavor is checked, so unsupported drops are
					// accepted and ignored.
					event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

					if (event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
						// if the dropped items contain some file, get them as a list of files
						List droppedFiles = (List) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
						// Only the first dropped file is dumped; any others are ignored.
						if (droppedFiles != null && droppedFiles.size() > 0) {
							try {
								File dicomFile = (File) droppedFiles.get(0);
								DicomObject obj = new DicomObject(dicomFile.getAbsolutePath(), false);
								obj.openSource();
								obj.readDataSet(true, 3);
								obj.closeInput();
								nativeTextPane.setText("Dump of external file <" + dicomFile.getAbsolutePath() + ">:\r\n\r\n" + obj.toDumpString());

							}
							catch (Exception ex) {
								// A file that cannot be read as DICOM clears the dump instead of
								// showing an error.
								nativeTextPane.setText("");
							}
						}
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}


	private void addTabs(JTabbedPane tabs, JScrollPane metaInfoScroll, JScrollPane patientScroll,
			JScrollPane studyScroll, JScrollPane seriesScroll,
			JScrollPane equipmentScroll, JScrollPane imageScroll,
			JScrollPane clinicalTrialScroll, JPanel searchPanel) {

		// The small preferred size lets the tabbed pane shrink with the dialog; the CENTER slot
		// sets its real size.
		tabs.setPreferredSize(new Dimension(100, 80));
		tabs.setFont(SwingUtils.defaultFont);
		tabs.setTabPlacement(JTabbedPane.TOP);

		// The tabIndex count follows how many tabs have been added so each tooltip goes on the tab
		// just added.
		int tabIndex = 0;

		// insert the tab containing the patient information
		if (ViewerSettings.getInstance().showPatientInfoPanel) {
			tabs.addTab(Messages.getPrimaryLogger().getString("operation.imageInfo.patientLabel"), PatientStudyTable.patientIcon, patientScroll);
			tabs.setToolTipTextAt(tabIndex, Messages.getPrimaryLogger().getString("operation.imageInfo.patientLabel"));
			tabIndex++;
		}

		// insert the tab containing the study information
		if (ViewerSettings.getInstance().showStudyInfoPanel) {
			tabs.addTab(Messages.getPrimaryLogger().getString("operation.imageInfo.studyLabel"), PatientStudyTable.studyIcon, studyScroll);
			tabs.setToolTipTextAt(tabIndex, Messages.getPrimaryLogger().getString("operation.imageInfo.studyLabel"));
			tabIndex++;
		}

		// insert the tabbed pane containing the series information
		if (ViewerSettings.getInstance().showSeriesInfoPanel) {
			tabs.addTab(Messages.getPrimaryLogger().getString("operation.imageInfo.seriesLabel"), SeriesTable.seriesIcon, seriesScroll);
			tabs.setToolTipTextAt(tabIndex, Messages.getPrimaryLogger().getString("operation.imageInfo.seriesLabel"));
			tabIndex++;
		}

		// insert the tabbed pane containing the equipment information
		if (ViewerSettings.getInstance().showEquipInfoPanel) {
			tabs.addTab(Messages.getPrimaryLogger().getString("operation.imageInfo.equipmentLabel"), deviceIcon, equipmentScroll);
			tabs.setToolTipTextAt(tabIndex, Messages.getPrimaryLogger().getString("operation.imageInfo.equipmentLabel"));
			tabIndex++;
		}

		// insert the tabbed pane containing the image information
		if (ViewerSettings.getInstance().showImageInfoPanel) {
			tabs.addTab(Messages.getPrimaryLogger().getString("operation.imageInfo.imageLabel"), ItemTable.imageIcon, imageScroll);
			tabs.setToolTipTextAt(tabIndex, Messages.getPrimaryLogger().getString("operation.imageInfo.imageLabel"));
			tabIndex++;
		}

		// insert the tabbed pane containing the clinical trial information
		if (ViewerSettings.getInstance().showClinicalTrialInfoPanel) {
			tabs.addTab(Messages.getPrimaryLogger().getString("operation.imageInfo.clinicalTrial"), ItemTable.imageIcon, clinicalTrialScroll);
			tabs.setToolTipTextAt(tabIndex, Messages.getPrimaryLogger().getString("operation.imageInfo.clinicalTrial"));
			tabIndex++;
		}

		// insert the tabbed pane containing the meta information
		if (ViewerSettings.getInstance().showMetaInfoPanel) {
			tabs.addTab(Messages.getPrimaryLogger().getString("operation.imageInfo.metaInfoLabel"), infoIcon, metaInfoScroll);
			tabs.setToolTipTextAt(tabIndex, Messages.getPrimaryLogger().getString("operation.imageInfo.metaInfoLabel"));
			tabIndex++;
		}

		// insert the tab that will hold the DICOM dump of the current selected dataset.
		tabs.addTab(Messages.getPrimaryLogger().getString("operation.imageInfo.dicomDump"), datasetIcon, searchPanel);
		// The dump tab is always added last, with a fixed, unlocalized tooltip.
		tabs.setToolTipTextAt(tabIndex, "DICOM dump");
		tabIndex++;
	}


	/**
	 * The show methods are synchronized on the dialog, so concurrent refreshes build and set one
	 * pane at a time.
	 */
	private synchronized void showMetaInfo(JEditorPane htmlPane) {
		StringBuffer mbuf = new StringBuffer();
		appendModuleTable(mbuf, "METAINFO", true, true);
		htmlPane.setText(mbuf.toString());
	}


	private synchronized void showPatientInfo(JEditorPane htmlPane) {
		StringBuffer mbuf = new StringBuffer();
		appendModuleTable(mbuf, "PATIENT", true, true);
		htmlPane.setText(mbuf.toString());
	}


	private synchronized void showStudyInfo(JEditorPane htmlPane) {
		StringBuffer mbuf = new StringBuffer();
		appendModuleTable(mbuf, "STUDY", true, true);
		htmlPane.setText(mbuf.toString());
	}


	private synchronized void showSeriesInfo(JEditorPane htmlPane) {
		StringBuffer mbuf = new StringBuffer();
		appendModuleTable(mbuf, "SERIES", true, true);
		htmlPane.setText(mbuf.toString());
	}


	private synchronized void showEquipmentInfo(JEditorPane htmlPane) {
		StringBuffer mbuf = new StringBuffer();
		appendModuleTable(mbuf, "EQUIPMENT", true, true);
		htmlPane.setText(mbuf.toString());
	}


	private synchronized void showClinicalTrialInfo(JEditorPane htmlPane) {
		StringBuffer mbuf = new StringBuffer();
		appendModuleTable(mbuf, "CLINICALTRIAL", true, true);
		htmlPane.setText(mbuf.toString());
	}


	private synchronized void showImageInfo(JEditorPane htmlPane) {
		StringBuffer mbuf = new StringBuffer();
		// Three modules share one table: only the first opens it and only the last closes it.
		appendModuleTable(mbuf, "GENERALIMAGE", true, false);
		appendModuleTable(mbuf, "IMAGEPLANE", false, false);
		appendModuleTable(mbuf, "IMAGEPIXEL", false, true);
		htmlPane.setText(mbuf.toString());
	}


	@SuppressWarnings("resource")
	private synchronized void showCurrentImageDump(JTextArea textPane) {

		// The dataset is re-read from its file so the dump shows every element, not only those
		// kept in memory.
		DicomImage selItem = ImageViewer.getInstance().getDisplayManager().getSelectedImage();

		DicomObject obj = null;
		if (selItem != null) {
			obj = selItem.getDataset();
		}

		if (obj != null) {

			DicomObject dsObj = null;
			try {
				File objFile = obj.getFile();
				dsObj = new DicomObject(objFile.getAbsolutePath(), false);
				dsObj.openSource();
				dsObj.readDataSet(true, 3);
				dsObj.closeInput();
			}
			catch (Exception ex) {
				ex.printStackTrace();
				dsObj = null;
				// A file that cannot be read clears the dump.
				textPane.setText("");
			}

			if (dsObj != null) {
				// retrieve the formatted dump
				String dump = dsObj.toDumpString();
				// update the formatted text area with the current image dump
				textPane.setText(dump);
			}
		}
		else {
			// clear the image dump
			textPane.setText("");
		}
	}


	private void appendModuleTable(StringBuffer buf, String tag, boolean startTable, boolean endTable) {
		// The table opens and closes with startTable/endTable so several modules can share one
		// HTML table.
		if (startTable)
			buf.append("<html> <table width=\"620\" border=\"0\" cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#2d3032\">");

		// retrieve the enumeration of DICOM tags for the module.
		Enumeration enu = DicomModuleTags.getModuleTags(tag).elements();

		DicomImage selItem = ImageViewer.getInstance().getDisplayManager().getSelectedImage();

		DicomObject obj = null;
		if (selItem != null)
			obj = selItem.getDataset();

		if (obj != null) {
			while (enu.hasMoreElements()) {
				String dicomAttTag = (String) enu.nextElement();
				DicomElement dicomAttr = obj.getElement(dicomAttTag);
				if (dicomAttr != null) {
					// Tag names and values are escaped so values containing markup characters
					// cannot break the table.
					buf.append("<tr> <td bgcolor=\"#3c3f41\">&nbsp;<b>" + HtmlEscaper.escape(DicomDictionary.getName(dicomAttTag)) + ": </b></td> </tr>");
					buf.append("<tr> <td bgcolor=\"#2d3032\">&nbsp;" + HtmlEscaper.escape(dicomAttr.getValue()) + "</td> </tr>");
				}
			}
		}
		else {
			// The no-image row is written only by the call that opens the table, so a multi-module
			// table shows it once.
			if (startTable)
				buf.append("<tr> <td bgcolor=\"#2d3032\">&nbsp;<i>" + HtmlEscaper.escape(Messages.getPrimaryLogger().getString("operation.imageInfo.noImageSelectedLabel")) + "</i> </td> </tr>");
		}

		// end the HTML table.
		if (endTable)
			buf.append("</table> </html>");
	}


	/**
	 * Refresh the content of the image information dialog.
	 */
	public void refresh()
	{
		// Both refresh and refreshContent run on the calling thread; the listener callbacks call
		// refresh.
		refreshContent();
	}


	/**
	 * This function queries the image abstraction layer and displays the results in the tables.
	 */
	public void refreshContent()
	{
		// update all the information tables
		if (ViewerSettings.getInstance().showMetaInfoPanel)
			showMetaInfo(metaInfoPane);
		// Each tab is rebuilt only when its panel is enabled, matching the tabs added in addTabs.
		if (ViewerSettings.getInstance().showPatientInfoPanel)
			showPatientInfo(patientPane);
		if (ViewerSettings.getInstance().showStudyInfoPanel)
			showStudyInfo(studyPane);
		if (ViewerSettings.getInstance().showSeriesInfoPanel)
			showSeriesInfo(seriesPane);
		if (ViewerSettings.getInstance().showEquipInfoPanel)
			showEquipmentInfo(equipmentPane);
		if (ViewerSettings.getInstance().showImageInfoPanel)
			showImageInfo(imagePane);
		if (ViewerSettings.getInstance().showClinicalTrialInfoPanel)
			showClinicalTrialInfo(clinicalTrialPane);

		// display the dump of the current selected image
		showCurrentImageDump(dumpArea);

		// The dump is always rebuilt, since its tab is always present.
		repaint();
	}
}
