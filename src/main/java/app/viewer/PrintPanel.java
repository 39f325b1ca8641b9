/*
 * Builds a print toolbar whose buttons open popups for page content, header and footer, and keeps
 * those controls in step with the print settings controller and its current layout page. Each
 * widget handler pushes a change twice. A *ToPage method writes it to the current page when one
 * exists, and the paired push method writes it to the controller. refreshFromModel copies page
 * values back into the widgets with their listeners lifted, and syncToModel then sends every
 * widget value to the controller. The constructor and each page switch run these two in that
 * order, and PrintProgressWriter toggles the print button while a print runs.
 */
package app.viewer;

import com.jidesoft.combobox.ColorExComboBox;
import com.jidesoft.combobox.FontExComboBox;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.frames.ProgressDialog;
import it.drarivo.imageviewer.widgets.ColorChooserComboBox;
import it.drarivo.imageviewer.widgets.DisplayModeChooserComboBox;
import it.drarivo.imageviewer.widgets.SizeSelectionListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.File;

import javax.print.PrintService;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Registered through attach as a listener on the controller, for page switches, and on the current
 * page. Several of the page callbacks are used only as signals to re-read one widget from the
 * page.
 */
public class PrintPanel extends JPanel implements PrintLayoutListener, OverlayRenderer{
	/**
	 * Toolbar icons held statically, so every PrintPanel shares the same six instances; the static
	 * block sizes each one.
	 */
	public static final SVGIcon contentIcon;
	public static final SVGIcon headerIcon;
	public static final SVGIcon footerIcon;
	public static final SVGIcon applyAllIcon;
	public static final SVGIcon pageFormatIcon;
	public static final SVGIcon printerIcon;
	
	static {
		// One square Dimension, toolbar size on both sides, is given to all six icons as their
		// preferred size.
		final Dimension dim = new Dimension(SwingUtils.getToolbarSize(), SwingUtils.getToolbarSize());
		
		contentIcon = SwingUtils.loadSvgIcon("PrintPageContentConfig.svg");
		contentIcon.setPreferredSize(dim);
		
		headerIcon = SwingUtils.loadSvgIcon("PrintPageHeaderConfig.svg");
		headerIcon.setPreferredSize(dim);

		footerIcon = SwingUtils.loadSvgIcon("PrintPageFooterConfig.svg");
		footerIcon.setPreferredSize(dim);
		
		applyAllIcon = SwingUtils.loadSvgIcon("PrintApplyPageAttrsToAllPages.svg");
		applyAllIcon.setPreferredSize(dim);
		
		pageFormatIcon = SwingUtils.loadSvgIcon("PrintPageFormat.svg");
		pageFormatIcon.setPreferredSize(dim);

		printerIcon = SwingUtils.loadSvgIcon("Printer.svg");
		printerIcon.setPreferredSize(dim);
	}
	
	/**
	 * Built in initPopups, each popup wraps one of contentPanel, headerPanel or footerPanel and is
	 * shown or hidden by the matching toolbar button.
	 */
	protected JidePopup contentPopup;
    protected JidePopup headerPopup;
    protected JidePopup footerPopup;
    
    /**
     * Print settings controller; plain push methods write here and *ToPage methods get the current
     * page from it. It must be non-null, since the constructor's refreshFromModel calls
     * getCurrentPage on it straight away.
     */
    protected ViewerController settings;
	/**
	 * Border color chooser in the content panel. Its selection is written to the page background
	 * and frame color and to the controller's background and page background; black is
	 * preselected.
	 */
	private ColorExComboBox headerBorderColorBox;
	private JLabel borderDensityLabel;
	/**
	 * footerImageEnabledBox gates the footer image path, browse and height controls, and
	 * footerTextEnabledBox gates the footer text, font, color and insert controls, through
	 * refreshFooterEnabledState and refreshFooterTextEnabledState.
	 */
	private JCheckBox footerImageEnabledBox;
	private JCheckBox footerTextEnabledBox;
	/**
	 * Same split for the header: the image box gates path, browse and height, and the text box
	 * gates text, font, color and the insert button.
	 */
	private JCheckBox headerImageEnabledBox;
	private JCheckBox headerTextEnabledBox;
	private JideButton footerImageBrowseButton;
	/**
	 * Height text labelled mm; every document change parses it, and unparsable text falls back to
	 * 10 in the push methods.
	 */
	private JTextField footerImageHeightField;
	private JLabel footerImageHeightLabel;
	private JLabel footerHeightUnitLabel;
	/**
	 * Not editable and without a document listener, so its text changes only through the browse
	 * dialog or updateFooterPathText, and it is pushed only by onBrowseFooterImage.
	 */
	private JTextField footerImagePathField;
	private JLabel footerImagePathLabel;
	/**
	 * Split button whose menu holds the bracketed field tokens; picking one inserts it at the
	 * caret of footerTextField.
	 */
	private JideSplitButton footerInsertFieldButton;
	private ColorExComboBox footerTextColorBox;
	private JLabel footerTextColorLabel;
	private JTextField footerTextField;
	private FontExComboBox footerTextFontBox;
	private JLabel footerTextFontLabel;
	private JLabel footerTextLabel;
	private JideButton headerImageBrowseButton;
	/**
	 * Header image height text; like the footer one it is pushed to page and controller on every
	 * keystroke.
	 */
	private JTextField headerImageHeightField;
	private JLabel headerImageHeightLabel;
	private JLabel headerHeightUnitLabel;
	/**
	 * Read-only header image path, filled by the browse dialog started from
	 * headerImageBrowseButton or by updateHeaderImagePath.
	 */
	private JTextField headerImagePathField;
	private JLabel headerImagePathLabel;
	private JideSplitButton headerInsertFieldButton;
	private ColorExComboBox headerTextColorBox;
	private JLabel headerTextColorLabel;
	private JTextField headerTextField;
	private FontExComboBox headerTextFontBox;
	private JLabel headerTextFontLabel;
	private JLabel headerTextLabel;
	/**
	 * Declared as JComboBox but created as a DisplayModeChooserComboBox in initPanels, so every
	 * use casts it back to read or set rows and columns.
	 */
	private JComboBox imageDisplayFormatBox;
	private JLabel imageDisplayFormatLabel;
	private JideButton contentButton;
	private JideButton footerButton;
	/**
	 * Main part opens the page-format dialog; the dropdown holds one radio item per printer listed
	 * when the panel was built.
	 */
	private JideSplitButton pageFormatButton;
	private JideButton headerButton;
	/**
	 * Package-private so PrintProgressWriter can disable it during a print and enable it again
	 * when the result value arrives.
	 */
	JideButton printButton;
	private JideButton applyAllButton;
	/**
	 * The three config panels are never added to this panel directly; initPopups places each
	 * inside its popup.
	 */
	private JPanel contentPanel;
	private JPanel footerPanel;
	private JPanel headerPanel;
	
	/**
	 * With no current page every update method returns without changes, so the widget defaults
	 * reach the controller. These are black border, a single space of header and footer text and
	 * height 10 from the empty height fields. No listeners are registered here; attach must be
	 * called before page switches and page callbacks reach this panel.
	 */
	public PrintPanel(ViewerController settings) {
		this.settings = settings;
		
		// initPanels creates the three panels that initPopups places, so swapping these two calls
		// would hand null panels to the popups.
		initPanels();
		initPopups();
		preloadFonts();
		
		// Widgets first take the page's values, and only then does syncToModel push the widget
		// values to the controller.
		refreshFromModel();
		syncToModel();
	}
	
	/**
	 * Removes this panel from the controller and from whichever page is current at the time of the
	 * call.
	 */
	public void detach() {
		settings.removeListener(this);
		if(settings.getCurrentPage() != null) {
			settings.getCurrentPage().removeListener(this);
		}
	}
	
	/**
	 * With no current page only the controller registration happens; onSelectedPageChanged adds
	 * the page listener once a page is selected.
	 */
	public void attach() {
		settings.addListener(this);
		if(settings.getCurrentPage() != null) {
			settings.getCurrentPage().addListener(this);
		}
	}
	
	/**
	 * All three popups get the same treatment: focusable, movable, and a BorderLayout whose center
	 * holds the panel built in initPanels.
	 */
	private void initPopups() {
		contentPopup = new JidePopup();
		contentPopup.setFocusable(true);

		contentPopup.setMovable(true);

		// The content pane is laid out with BorderLayout so the panel fills the popup when it is
		// resized.
		contentPopup.getContentPane().setLayout(new BorderLayout());
		contentPopup.getContentPane().add(contentPanel, BorderLayout.CENTER);
		    
		headerPopup = new JidePopup();
		headerPopup.setFocusable(true);

		headerPopup.setMovable(true);
		headerPopup.getContentPane().setLayout(new BorderLayout());
		headerPopup.getContentPane().add(headerPanel, BorderLayout.CENTER);
		    
		footerPopup = new JidePopup();
		footerPopup.setFocusable(true);

		footerPopup.setMovable(true);
		footerPopup.getContentPane().setLayout(new BorderLayout());
		footerPopup.getContentPane().add(footerPanel, BorderLayout.CENTER);
	}
	
	/**
	 * Lists the font family names on a separate thread named FontInitializationThread and discards
	 * the list; only the side effect of the call matters, and the constructor does not wait for it
	 * to finish.
	 */
	private void preloadFonts() {
		
		Runnable fontLoader = new Runnable() {
			public void run() {
				//eventuale ottimizzazione per il caricamento dei font nella jvm.
				GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
				graphicsEnvironment.getAvailableFontFamilyNames();
			}			
		};
		
		// A fresh thread is started on each construction; nothing keeps a reference to it or joins
		// it.
		Thread fontLoaderThread = new Thread( fontLoader );
		fontLoaderThread.setName( "FontInitializationThread" );
		fontLoaderThread.setPriority( Thread.NORM_PRIORITY );
		fontLoaderThread.start();
	}
	
	/**
	 * Sends every widget value to the controller only; none of the called methods touch the
	 * current page. It is final because the constructor and onSelectedPageChanged call it.
	 */
	protected final void syncToModel() {
		pushDisplayMode();
		pushBorderColor();
		
		pushHeaderEnabled();
		pushHeaderFont();
		pushHeaderColor();
		pushHeaderText();
		pushHeaderTextEnabled();
		pushHeaderPathSetting();
		pushHeaderHeight();
		
		pushFooterEnabled();
		pushFooterFont();
		pushFooterColor();
		pushFooterText();
		pushFooterTextEnabled();
		pushFooterPathSetting();
		pushFooterHeight();
	}
	
	/**
	 * Rows and columns are read back from the chooser combo rather than taken from the selection
	 * event; with no current page nothing is written.
	 */
	protected void pushDisplayModeToPage() {
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			currentPage.setGrid(
				((DisplayModeChooserComboBox) imageDisplayFormatBox).getRows(), 
				((DisplayModeChooserComboBox) imageDisplayFormatBox).getColumns());
		}
	}
	
	/**
	 * Calls setColumnsAndRows with the chooser's rows as the first argument and its columns as the
	 * second.
	 */
	protected void pushDisplayMode() {
		settings.setColumnsAndRows(
			((DisplayModeChooserComboBox) imageDisplayFormatBox).getRows(), 
			((DisplayModeChooserComboBox) imageDisplayFormatBox).getColumns());
	}
	
	/**
	 * The single chosen color becomes both the page background and the frame color.
	 * getSelectedItem is cast to Color, so the combo must hold Color items.
	 */
	protected void pushBorderColorToPage() {
		Color border = (Color) headerBorderColorBox.getSelectedItem();
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			currentPage.setBackgroundColor(border);
			currentPage.setFrameColor(border);
		}
	}
	
	/**
	 * Controller side of the border color: the same Color goes to setBackgroundColor and to
	 * setPageBackground.
	 */
	protected void pushBorderColor() {
		Color border = (Color) headerBorderColorBox.getSelectedItem();
		settings.setBackgroundColor(border);
		settings.setPageBackground(border);
	}
	
	/**
	 * In this class it is called only after the page dialog has been accepted. With no current
	 * page it does nothing, while pushPageFormat still updates the controller.
	 */
	protected void applyPageFormatToPage(PageFormat pageFormat) {
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			currentPage.setPageFormat(pageFormat);
		}
	}
	
	/**
	 * Stores the validated PageFormat in the controller whether or not a page exists.
	 */
	protected void pushPageFormat(PageFormat pageFormat) {
		settings.setPageFormat(pageFormat);
	}
	
	/**
	 * Reads the header font box and applies it to the current page; the font box's item listener
	 * runs it together with pushHeaderFont.
	 */
	protected void pushHeaderFontToPage() {
		Font font = headerTextFontBox.getSelectedFont();
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			currentPage.setHeaderFont(font);
		}
	}
	
	/**
	 * Controller side of the header font, also sent on each syncToModel.
	 */
	protected void pushHeaderFont() {
		Font font = headerTextFontBox.getSelectedFont();
		settings.setHeaderFont(font);
	}
	
	/**
	 * Footer counterpart of pushHeaderFontToPage, driven by the footer font box's item listener.
	 */
	protected void pushFooterFontToPage() {
		Font font = footerTextFontBox.getSelectedFont();
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			currentPage.setFooterFont(font);
		}
	}
	
	/**
	 * Controller side of the footer font.
	 */
	protected void pushFooterFont() {
		Font font = footerTextFontBox.getSelectedFont();
		settings.setFooterFont(font);
	}
	
	/**
	 * Takes getSelectedColor from the JIDE color combo as the page's header text color; the header
	 * color box's item listener triggers it.
	 */
	protected void pushHeaderColorToPage() {
		Color color = headerTextColorBox.getSelectedColor();
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			currentPage.setHeaderColor(color);
		}
	}
	
	/**
	 * Controller side of the header text color.
	 */
	protected void pushHeaderColor() {
		Color color = headerTextColorBox.getSelectedColor();
		settings.setHeaderColor(color);
	}
	
	/**
	 * Footer text color to the current page, from the footer color box's item listener.
	 */
	protected void pushFooterColorToPage() {
		Color color = footerTextColorBox.getSelectedColor();
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			currentPage.setFooterColor(color);
		}
	}
	
	/**
	 * Controller side of the footer text color.
	 */
	protected void pushFooterColor() {
		Color color = footerTextColorBox.getSelectedColor();
		settings.setFooterColor(color);
	}
	
	/**
	 * Runs from the header text field's document listener on every insert or removal, so the page
	 * sees each intermediate text while typing; the text is not trimmed.
	 */
	protected void pushHeaderTextToPage() {
		String text = headerTextField.getText();
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			currentPage.setHeaderText(text);
		}
	}
	
	/**
	 * Controller side of the header text, untrimmed, for example the initial single space when no
	 * page has replaced it.
	 */
	protected void pushHeaderText() {
		String text = headerTextField.getText();
		settings.setHeaderText(text);
	}

	/**
	 * Footer text to the current page on every document change of footerTextField.
	 */
	protected void pushFooterTextToPage() {
		String text = footerTextField.getText();
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			currentPage.setFooterText(text);
		}
	}
	
	/**
	 * Controller side of the footer text, untrimmed.
	 */
	protected void pushFooterText() {
		String text = footerTextField.getText();
		settings.setFooterText(text);
	}
	
	/**
	 * Header text checkbox to the page's header visibility; onHeaderTextToggled calls it after the
	 * dependent controls have been enabled or disabled.
	 */
	protected void pushHeaderEnabledToPage() {
		boolean enabled = headerTextEnabledBox.isSelected();
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			currentPage.setHeaderVisible(enabled);
		}
	}
	
	/**
	 * Sends the header text checkbox state to the controller through setAutoFit.
	 */
	protected void pushHeaderEnabled() {
		boolean enabled = headerTextEnabledBox.isSelected();
		settings.setAutoFit(enabled);
	}
	
	/**
	 * Footer text checkbox to the page's footer visibility.
	 */
	protected void pushFooterEnabledToPage() {
		boolean enabled = footerTextEnabledBox.isSelected();
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			currentPage.setFooterVisible(enabled);
		}
	}
	
	/**
	 * Sends the footer text checkbox state to the controller through setHeaderSubtitleVisible.
	 */
	protected void pushFooterEnabled() {
		boolean enabled = footerTextEnabledBox.isSelected();
		settings.setHeaderSubtitleVisible(enabled);
	}
	
	/**
	 * Header image checkbox to the page's header image visibility.
	 */
	protected void pushHeaderImageEnabledToPage() {
		boolean enabled = headerImageEnabledBox.isSelected();
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			currentPage.setHeaderImageVisible(enabled);
		}
	}
	
	/**
	 * Reads the header image checkbox and passes it to the controller's setHeaderVisible;
	 * onHeaderImageToggled and syncToModel call it.
	 */
	protected void pushHeaderTextEnabled() {
		boolean enabled = headerImageEnabledBox.isSelected();
		settings.setHeaderVisible(enabled);
	}
	
	/**
	 * Footer image checkbox to the page's footer image visibility.
	 */
	protected void pushFooterImageEnabledToPage() {
		boolean enabled = footerImageEnabledBox.isSelected();
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			currentPage.setFooterImageVisible(enabled);
		}
	}
	
	/**
	 * Reads the footer image checkbox and passes it to the controller's setFooterVisible.
	 */
	protected void pushFooterTextEnabled() {
		boolean enabled = footerImageEnabledBox.isSelected();
		settings.setFooterVisible(enabled);
	}
	
	/**
	 * Trims the path before storing it on the page, so surrounding spaces never reach the page; an
	 * empty field gives an empty path.
	 */
	protected void pushHeaderImagePath() {
		String path = headerImagePathField.getText().trim();
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			currentPage.setHeaderImagePath(path);
		}
	}
	
	/**
	 * Controller side of the header image path goes through setHeaderSubtitle with the same
	 * trimmed text.
	 */
	protected void pushHeaderPathSetting() {
		String path = headerImagePathField.getText().trim();
		settings.setHeaderSubtitle(path);
	}
	
	/**
	 * Trimmed footer image path to the current page; only onBrowseFooterImage calls it.
	 */
	protected void pushFooterImagePath() {
		String path = footerImagePathField.getText().trim();
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			currentPage.setFooterImagePath(path);
		}
	}
	
	/**
	 * Controller side of the footer image path goes through setFooterSubtitle.
	 */
	protected void pushFooterPathSetting() {
		String path = footerImagePathField.getText().trim();
		settings.setFooterSubtitle(path);
	}
	
	/**
	 * Parses the trimmed header height. Any failure, such as an empty field or a lone minus sign,
	 * keeps 10. Typing 12 sends 1 and then 12, because the document listener fires on each
	 * keystroke.
	 */
	protected void pushHeaderImageHeight() {
		double height = 10; //default value
		String host = headerImageHeightField.getText().trim();
		// Catching Exception covers NumberFormatException; the failure is not reported, so the
		// page silently gets 10.
		try {
			height = Double.parseDouble(host);
		} catch(Exception e) {
			
		}

		// The page is updated only after parsing, so a missing page still costs a parse but
		// changes nothing.
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			currentPage.setHeaderImageHeight(height);
		}
	}
	
	/**
	 * Same parse and fallback of 10, but the result goes to the controller's setHeaderHeight. The
	 * height field's document listener calls both methods, while syncToModel calls only this one.
	 */
	protected void pushHeaderHeight() {
		double height = 10; //default value
		String host = headerImageHeightField.getText().trim();
		try {
			height = Double.parseDouble(host);
		} catch(Exception e) {
			
		}

		settings.setHeaderHeight(height);
	}
	
	/**
	 * Footer counterpart of pushHeaderImageHeight: trimmed text, default 10 on a parse failure,
	 * written to the page's footer image height.
	 */
	protected void pushFooterImageHeight() {
		double height = 10; //default value
		String host = footerImageHeightField.getText().trim();
		try {
			height = Double.parseDouble(host);
		} catch(Exception e) {
			
		}
		
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			currentPage.setFooterImageHeight(height);
		}
	}
	
	/**
	 * Controller side of the footer height, with the same parse and fallback of 10.
	 */
	protected void pushFooterHeight() {
		double height = 10; //default value
		String host = footerImageHeightField.getText().trim();
		try {
			height = Double.parseDouble(host);
		} catch(Exception e) {
			
		}
		
		settings.setFooterHeight(height);
	}
	
	/**
	 * Copies current page values into the widgets. Each update method compares first and touches
	 * only a widget whose value differs, lifting that widget's listeners around the change; with
	 * no current page every method returns at once.
	 */
	protected final void refreshFromModel() {
		updateDisplayMode();
		updateBorderColor();
		
		updateHeaderEnabled();
		updateHeaderFont();
		updateHeaderColor();
		updateHeaderText();
		updateHeaderPathEnabled();
		updateHeaderImagePath();
		updateHeaderHeight();
		updateFooterEnabled();
		updateFooterFont();
		updateFooterColor();
		updateFooterText();
		updateFooterTextEnabled();
		updateFooterPathText();
		updateFooterHeight();
	}
	
	/**
	 * Keeps the grid chooser in line with the page's rows and columns.
	 */
	protected void updateDisplayMode() {
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			// Rows and columns are compared separately, and a mismatch in either makes the chooser
			// take both values from the page.
			if(((DisplayModeChooserComboBox) imageDisplayFormatBox).getRows() != currentPage.getRows()
					|| ((DisplayModeChooserComboBox) imageDisplayFormatBox).getColumns() != currentPage.getColumns()) {
				// listeners are detached so the update does not echo back into the model
				ActionListener[] oldListeners = SwingUtils.removeActionListeners(imageDisplayFormatBox);
				((DisplayModeChooserComboBox) imageDisplayFormatBox).setDisplayMode(
					currentPage.getRows(), 
					currentPage.getColumns());
				SwingUtils.restoreActionListeners(imageDisplayFormatBox, oldListeners);
			}
		}
	}
	
	/**
	 * Only the page background is read back; pushBorderColorToPage writes the same color to
	 * background and frame.
	 */
	protected void updateBorderColor() {
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			// setStrokeColor on a page also leads here, so the combo follows color changes made on
			// the page itself.
			Color color = currentPage.getBackgroundColor();
			if(!ObjectUtil.equalsNullSafe((Color) headerBorderColorBox.getSelectedItem(), color)) {
				ActionListener[] oldListeners = SwingUtils.removeActionListeners(headerBorderColorBox);
		 		headerBorderColorBox.setSelectedColor(color);
				SwingUtils.restoreActionListeners(headerBorderColorBox, oldListeners);
			}
		}
	}
	
	/**
	 * Loads the page's header visibility into the header text checkbox.
	 */
	protected void updateHeaderEnabled() {
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			boolean enabled = currentPage.isHeaderVisible();
			if(enabled != headerTextEnabledBox.isSelected()) {
				ActionListener[] oldListeners = SwingUtils.removeActionListeners(headerTextEnabledBox);
				headerTextEnabledBox.setSelected(enabled);
				SwingUtils.restoreActionListeners(headerTextEnabledBox, oldListeners);
				// Called directly because the toggle handler that normally adjusts the dependent
				// controls does not run for this programmatic change.
				refreshHeaderTextEnabledState();
			}
		}
	}
	
	/**
	 * Compares the font box's current font with the page's header font and sets the box only when
	 * they differ.
	 */
	protected void updateHeaderFont() {
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			Font font = currentPage.getHeaderFont();
			if(!ObjectUtil.equalsNullSafe(headerTextFontBox.getSelectedFont(), font)) {
				ActionListener[] oldListeners = SwingUtils.removeActionListeners(headerTextFontBox);
				headerTextFontBox.setSelectedFont(font);
				SwingUtils.restoreActionListeners(headerTextFontBox, oldListeners);
			}
		}
	}
	
	/**
	 * Sets the header color box from the page only when the two colors differ.
	 */
	protected void updateHeaderColor() {
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			Color color = currentPage.getHeaderColor();
			if(!ObjectUtil.equalsNullSafe(headerTextColorBox.getSelectedColor(), color)) {
				ActionListener[] oldListeners = SwingUtils.removeActionListeners(headerTextColorBox);
				headerTextColorBox.setSelectedColor(color);
				SwingUtils.restoreActionListeners(headerTextColorBox, oldListeners);
			}
		}
	}
	
	/**
	 * Loads the page's header text into the field when it differs from what is shown.
	 */
	protected void updateHeaderText() {
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			String text = currentPage.getHeaderText();
			if(!ObjectUtil.equalsNullSafe(headerTextField.getText(), text)) {
				// Document listeners come off while the text is replaced; setText fires a removal
				// and an insertion, which would otherwise push the page's own text back to page
				// and controller.
				DocumentListener[] oldListeners = SwingUtils.removeDocumentListeners(headerTextField);
				headerTextField.setText(text);
				SwingUtils.restoreDocumentListeners(headerTextField, oldListeners);
			}
		}
	}
	
	/**
	 * Footer visibility into the footer text checkbox, then refreshFooterTextEnabledState for the
	 * text, font, color and insert controls.
	 */
	protected void updateFooterEnabled() {
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			boolean enabled = currentPage.isFooterVisible();
			if(enabled != footerTextEnabledBox.isSelected()) {
				ActionListener[] oldListeners = SwingUtils.removeActionListeners(footerTextEnabledBox);
				footerTextEnabledBox.setSelected(enabled);
				SwingUtils.restoreActionListeners(footerTextEnabledBox, oldListeners);
				refreshFooterTextEnabledState();
			}
		}
	}
	
	/**
	 * Shows the page's header image path in the read-only field as is; unlike the push side, no
	 * trimming is applied.
	 */
	protected void updateHeaderImagePath() {
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			String text = currentPage.getHeaderImagePath();
			if(!ObjectUtil.equalsNullSafe(text, headerImagePathField.getText())) {
				DocumentListener[] oldListeners = SwingUtils.removeDocumentListeners(headerImagePathField);
				headerImagePathField.setText(text);
				SwingUtils.restoreDocumentListeners(headerImagePathField, oldListeners);
			}
		}
	}
	
	/**
	 * Compares numbers rather than text, so a field showing 12 is left alone when the page holds
	 * 12.0. Text that does not parse keeps the starting value and forces a rewrite from the page.
	 */
	protected void updateHeaderHeight() {
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			double height = currentPage.getHeaderImageHeight();
			String stringHeight = headerImageHeightField.getText();
			// Kept when parsing fails, which makes the comparison below fail for any ordinary page
			// height and triggers the rewrite.
			double parseHeight = -Double.MAX_VALUE; //impossible value
			try {
				parseHeight = Double.parseDouble(stringHeight);
			} catch(Exception e) {
				
			}
			
			// Example: page 8.0 with field text abc fails to parse, 8.0 differs from the starting
			// value, and the field is rewritten with FormatUtil.formatDouble(8.0, 1).
			if(height != parseHeight) {
				DocumentListener[] oldListeners = SwingUtils.removeDocumentListeners(headerImageHeightField);
				headerImageHeightField.setText(""+FormatUtil.formatDouble(height, 1));
				SwingUtils.restoreDocumentListeners(headerImageHeightField, oldListeners);
			}
		}
	}
	
	/**
	 * Loads the page's footer image visibility into footerImageEnabledBox, then refreshes the
	 * enabled state of the footer image path, browse and height controls.
	 */
	protected void updateFooterTextEnabled() {
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			boolean enabled = currentPage.isFooterImageVisible();
			if(enabled != footerImageEnabledBox.isSelected()) {
				ActionListener[] oldListeners = SwingUtils.removeActionListeners(footerImageEnabledBox);
				footerImageEnabledBox.setSelected(enabled);
				SwingUtils.restoreActionListeners(footerImageEnabledBox, oldListeners);
				refreshFooterEnabledState();
			}
		}
	}
	
	/**
	 * Sets the footer font box from the page only when the fonts differ.
	 */
	protected void updateFooterFont() {
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			Font font = currentPage.getFooterFont();
			if(!ObjectUtil.equalsNullSafe(footerTextFontBox.getSelectedFont(), font)) {
				ActionListener[] oldListeners = SwingUtils.removeActionListeners(footerTextFontBox);
				footerTextFontBox.setSelectedFont(font);
				SwingUtils.restoreActionListeners(footerTextFontBox, oldListeners);
			}
		}
	}
	
	/**
	 * Sets the footer color box from the page only when the colors differ.
	 */
	protected void updateFooterColor() {
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			Color color = currentPage.getFooterColor();
			if(!ObjectUtil.equalsNullSafe(footerTextColorBox.getSelectedColor(), color)) {
				ActionListener[] oldListeners = SwingUtils.removeActionListeners(footerTextColorBox);
				footerTextColorBox.setSelectedColor(color);
				SwingUtils.restoreActionListeners(footerTextColorBox, oldListeners);
			}
		}
	}
	
	/**
	 * Footer text from the page, with document listeners lifted so the replacement is not pushed
	 * back.
	 */
	protected void updateFooterText() {
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			String text = currentPage.getFooterText();
			if(!ObjectUtil.equalsNullSafe(footerTextField.getText(), text)) {
				DocumentListener[] oldListeners = SwingUtils.removeDocumentListeners(footerTextField);
				footerTextField.setText(text);
				SwingUtils.restoreDocumentListeners(footerTextField, oldListeners);
			}
		}
	}
	
	/**
	 * Loads the page's header image visibility into headerImageEnabledBox, then
	 * refreshHeaderEnabledState for the image path, browse and height controls.
	 */
	protected void updateHeaderPathEnabled() {
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			boolean enabled = currentPage.isHeaderImageVisible();
			if(enabled != headerImageEnabledBox.isSelected()) {
				ActionListener[] oldListeners = SwingUtils.removeActionListeners(headerImageEnabledBox);
				headerImageEnabledBox.setSelected(enabled);
				SwingUtils.restoreActionListeners(headerImageEnabledBox, oldListeners);
				refreshHeaderEnabledState();
			}
		}
	}
	
	/**
	 * Shows the page's footer image path in the read-only field, untrimmed.
	 */
	protected void updateFooterPathText() {
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			String text = currentPage.getFooterImagePath();
			if(!ObjectUtil.equalsNullSafe(text, footerImagePathField.getText())) {
				DocumentListener[] oldListeners = SwingUtils.removeDocumentListeners(footerImagePathField);
				footerImagePathField.setText(text);
				SwingUtils.restoreDocumentListeners(footerImagePathField, oldListeners);
			}
		}
	}
	
	/**
	 * Same numeric comparison and starting value as updateHeaderHeight, applied to the footer
	 * image height field.
	 */
	protected void updateFooterHeight() {
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			double height = currentPage.getFooterImageHeight();
			String stringHeight = footerImageHeightField.getText();
			double parseHeight = -Double.MAX_VALUE; //impossible value
			try {
				parseHeight = Double.parseDouble(stringHeight);
			} catch(Exception e) {
				
			}
			
			if(height != parseHeight) {
				DocumentListener[] oldListeners = SwingUtils.removeDocumentListeners(footerImageHeightField);
				footerImageHeightField.setText(""+FormatUtil.formatDouble(height, 1));
				SwingUtils.restoreDocumentListeners(footerImageHeightField, oldListeners);
			}
		}
	}
	
	/**
	 * A change in page count needs no widget update in this panel.
	 */
	@Override
	public void onPageCountChanged(ViewerController settings, int newSize) {
		
	}
	
	/**
	 * Moves this panel's page listener from the old page to the new one, so callbacks from the old
	 * page stop. refreshFromModel then loads the new page into the widgets and syncToModel pushes
	 * them to the controller; either page may be null.
	 */
	@Override
	public void onSelectedPageChanged(ViewerController settings,
			PrintLayoutPanel2 lastPage, PrintLayoutPanel2 currentPage, int index) {
		// Null checks let the first selection, with no previous page, and a switch to no page both
		// pass through.
		if(lastPage != null) {
			lastPage.removeListener(this);
		}
		if(currentPage != null) {
			currentPage.addListener(this);
		}
		
		// Refresh has to come before sync; the other way round would overwrite the new page's
		// settings in the controller with the previous page's widget values.
		refreshFromModel();
		syncToModel();
	}
	
	/**
	 * Position callbacks do not affect any control here.
	 */
	@Override
	public void moveTo(PrintLayoutPanel2 source, double x, double y) {
	}

	/**
	 * Used only as a change signal: the passed color is ignored and the border combo is re-read
	 * from the page background.
	 */
	@Override
	public void setStrokeColor(PrintLayoutPanel2 source, Color color) {
		updateBorderColor();
	}

	/**
	 * Fill color callbacks have no widget here.
	 */
	@Override
	public void setFillColor(PrintLayoutPanel2 source, Color color) {
	}

	/**
	 * Rectangle drawing callbacks have no widget here.
	 */
	@Override
	public void drawRectangle(PrintLayoutPanel2 source, double x, double y,
			double w, double h) {
	}

	/**
	 * Used as a signal that the page grid may have changed; the coordinates are ignored and the
	 * display-mode chooser is re-read from the page.
	 */
	@Override
	public void drawPoint(PrintLayoutPanel2 source, int x, int y) {
		updateDisplayMode();
	}
	
	/**
	 * Creates every widget first, then configures and lays out the content, header and footer
	 * panels, and last the toolbar row on this panel. Each widget's initial text or selection is
	 * set before its listener is added, so those setup calls do not reach the model.
	 */
	private void initPanels() {
		contentPanel = new JPanel();
		imageDisplayFormatLabel = new JLabel();
		borderDensityLabel = new JLabel();
		headerBorderColorBox = new ColorChooserComboBox();
		imageDisplayFormatBox = new DisplayModeChooserComboBox();
		headerPanel = new JPanel();
		headerImageEnabledBox = new JCheckBox();
		headerImagePathLabel = new JLabel();
		headerImagePathField = new JTextField();
		headerImageHeightLabel = new JLabel();
		headerImageHeightField = new JTextField();
		headerHeightUnitLabel = new JLabel();
		headerTextEnabledBox = new JCheckBox();
		headerTextLabel = new JLabel();
		headerTextField = new JTextField();
		headerTextFontBox = new FontExComboBox();
		headerTextFontLabel = new JLabel();
		headerTextColorLabel = new JLabel();
		headerTextColorBox = new ColorExComboBox();
		headerImageBrowseButton = new JideButton();
		headerInsertFieldButton = new JideSplitButton();
		footerPanel = new JPanel();
		footerImageEnabledBox = new JCheckBox();
		footerImagePathLabel = new JLabel();
		footerImagePathField = new JTextField();
		footerImageHeightLabel = new JLabel();
		footerImageHeightField = new JTextField();
		footerHeightUnitLabel = new JLabel();
		footerTextEnabledBox = new JCheckBox();
		footerTextLabel = new JLabel();
		footerTextField = new JTextField();
		footerTextFontBox = new FontExComboBox();
		footerTextFontLabel = new JLabel();
		footerTextColorLabel = new JLabel();
		footerTextColorBox = new ColorExComboBox();
		footerImageBrowseButton = new JideButton();
		footerInsertFieldButton = new JideSplitButton();
		contentButton = new JideButton();
		headerButton = new JideButton();
		footerButton = new JideButton();
		applyAllButton = new JideButton();
		pageFormatButton = new JideSplitButton();
		printButton = new JideButton();

		//init content panel
		contentPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("printFrame.mainContent"))); // NOI18N

		imageDisplayFormatLabel.setText(Messages.getPrimaryLogger().getMessage("dicomPrinter.imageDispFormatLabel")); // NOI18N

		borderDensityLabel.setText(Messages.getPrimaryLogger().getMessage("dicomPrinter.borderDensLabel")); // NOI18N

		// Turns off the default-color and more-colors entries and hides the color value text on
		// the border combo.
		headerBorderColorBox.setAllowDefaultColor(false);
		headerBorderColorBox.setAllowMoreColors(false);
		headerBorderColorBox.setColorValueVisible(false);
		// Black is selected before the action listener exists, so this selection is not pushed;
		// the constructor's syncToModel sends it later.
		headerBorderColorBox.setSelectedColor(Color.BLACK);
		// An action listener, so each border color choice goes to page and controller through
		// onColorChanged.
		headerBorderColorBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onColorChanged(evt);
			}
		});

		// The chooser's popup window may not be ready until the combo is initialized, so each
		// resize retries registering it with contentPopup through onContentResized.
		imageDisplayFormatBox.addComponentListener(new java.awt.event.ComponentAdapter() {
			public void componentResized(java.awt.event.ComponentEvent evt) {
				onContentResized(evt);
			}
		});

		GroupLayout contentPanelLayout = new GroupLayout(contentPanel);
		contentPanel.setLayout(contentPanelLayout);
		contentPanelLayout.setHorizontalGroup(
		contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
		.addGroup(contentPanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
		        .addGroup(contentPanelLayout.createSequentialGroup()
		            .addComponent(borderDensityLabel)
		            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		            .addComponent(headerBorderColorBox, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE))
		        .addGroup(contentPanelLayout.createSequentialGroup()
		            .addComponent(imageDisplayFormatLabel)
		            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		            .addComponent(imageDisplayFormatBox, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)))
		    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// Links the two labels to one width and the two combos to one width, so the two content
		// rows line up in columns.
		contentPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {borderDensityLabel, imageDisplayFormatLabel});
		contentPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {headerBorderColorBox, imageDisplayFormatBox});

		contentPanelLayout.setVerticalGroup(
		contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
		.addGroup(contentPanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
		        .addComponent(imageDisplayFormatLabel)
		        .addComponent(imageDisplayFormatBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		    .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
		        .addComponent(borderDensityLabel)
		        .addComponent(headerBorderColorBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// All four content-row components share one height.
		contentPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {headerBorderColorBox, borderDensityLabel, imageDisplayFormatBox, imageDisplayFormatLabel});

		((DisplayModeChooserComboBox) imageDisplayFormatBox).addSelectionListener(new SizeSelectionListener() {

			@Override
			public void onSizeSelected(int rows, int cols) {
				// The rows and cols arguments go unused; both push methods read the grid back from
				// the combo, page first and then controller.
				pushDisplayModeToPage();
				pushDisplayMode();
			}
		});
		
		//init header panel
		headerPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("printFrame.header.frameTitle"))); // NOI18N

		// Ticking the header image box enables its controls and pushes visibility through
		// onHeaderImageToggled.
		headerImageEnabledBox.setText(Messages.getPrimaryLogger().getMessage("printFrame.header.enableHeaderImageLabel"));
		headerImageEnabledBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onHeaderImageToggled(evt);
			}
		});

		headerImagePathLabel.setText(Messages.getPrimaryLogger().getMessage("printFrame.header.headerImagePathnameLabel"));
		// Image path, height and unit controls start disabled; refreshHeaderEnabledState turns
		// them on when the header image box is ticked.
		headerImagePathLabel.setEnabled(false);

		// Not editable: the path is set only through the browse dialog or from the page.
		headerImagePathField.setEditable(false);
		headerImagePathField.setEnabled(false);
		headerImagePathField.setFocusable(true);

		headerImageHeightLabel.setText(Messages.getPrimaryLogger().getMessage("printFrame.header.headerImageHeightLabel"));
		headerImageHeightLabel.setEnabled(false);

		// Disabled at start, so no height can be typed until the header image box is ticked.
		headerImageHeightField.setEnabled(false);
		headerImageHeightField.setFocusable(true);

		// Unit text only; the field's number is parsed as a plain double with no conversion.
		headerHeightUnitLabel.setText("mm");
		headerHeightUnitLabel.setEnabled(false);

		// The header text checkbox drives onHeaderTextToggled, which enables the text controls and
		// pushes header visibility.
		headerTextEnabledBox.setText(Messages.getPrimaryLogger().getMessage("printFrame.header.enableHeaderTextLabel"));
		headerTextEnabledBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onHeaderTextToggled(evt);
			}
		});

		headerTextLabel.setText(Messages.getPrimaryLogger().getMessage("printFrame.header.headerTextLabel"));
		headerTextLabel.setEnabled(false);

		// Starts as a single space, set before the document listener exists so it is not pushed
		// here; refreshFromModel may replace it with the page's text.
		headerTextField.setText(" ");
		headerTextField.setEnabled(false);
		headerTextField.setFocusable(true);

		headerTextFontBox.setEnabled(false);
		// Item listener on the font box; each item event runs onHeaderFontChanged, pushing the
		// selected font to page and controller.
		headerTextFontBox.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				onHeaderFontChanged(evt);
			}
		});

		headerTextFontLabel.setText(Messages.getPrimaryLogger().getMessage("printFrame.textFont"));
		headerTextFontLabel.setEnabled(false);

		headerTextColorLabel.setText(Messages.getPrimaryLogger().getMessage("printFrame.textColor"));
		headerTextColorLabel.setEnabled(false);

		headerTextColorBox.setEnabled(false);
		// Item listener on the color box, pushing the header text color through
		// onHeaderColorChanged.
		headerTextColorBox.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				onHeaderColorChanged(evt);
			}
		});

		headerImageBrowseButton.setText(Messages.getPrimaryLogger().getMessage("printFrame.header.headerImageBrowseCaption"));
		headerImageBrowseButton.setFocusPainted(false);
		// Opens the file chooser for the header image path through onInsertFieldHeader, which then
		// pushes the chosen path.
		headerImageBrowseButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onInsertFieldHeader(evt);
			}
		});

		headerInsertFieldButton.setText(Messages.getPrimaryLogger().getMessage("printFrame.insertDynField"));
		// setAlwaysDropdown makes a click anywhere on the split button open the token menu.
		headerInsertFieldButton.setAlwaysDropdown(true);

		GroupLayout headerPanelLayout = new GroupLayout(headerPanel);
		headerPanel.setLayout(headerPanelLayout);
		// Two stacked blocks: the image checkbox with its path and height rows indented by 21 px,
		// and the text checkbox with its text, font and color rows indented the same way.
		headerPanelLayout.setHorizontalGroup(
		headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
		.addGroup(headerPanelLayout.createSequentialGroup()
		    .addGap(6, 6, 6)
		    .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
		        .addGroup(headerPanelLayout.createSequentialGroup()
		            .addGap(21, 21, 21)
		            .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
		                .addComponent(headerImageHeightLabel)
		                .addComponent(headerImagePathLabel))
		            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		            .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
		                .addGroup(headerPanelLayout.createSequentialGroup()
		                    .addComponent(headerImageHeightField, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE)
		                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		                    .addComponent(headerHeightUnitLabel)
		                    .addGap(0, 0, Short.MAX_VALUE))
		                .addGroup(headerPanelLayout.createSequentialGroup()
		                    .addComponent(headerImagePathField)
		                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		                    .addComponent(headerImageBrowseButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
		            .addContainerGap())
		        .addGroup(headerPanelLayout.createSequentialGroup()
		            .addComponent(headerImageEnabledBox)
		            .addGap(0, 0, Short.MAX_VALUE)))
		    )
		.addGroup(headerPanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
		        .addGroup(headerPanelLayout.createSequentialGroup()
		            .addComponent(headerTextEnabledBox)
		            .addGap(0, 0, Short.MAX_VALUE))
		        .addGroup(headerPanelLayout.createSequentialGroup()
		            .addGap(21, 21, 21)
		            .addComponent(headerTextLabel)
		            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		            .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
		                .addGroup(headerPanelLayout.createSequentialGroup()
		                    .addComponent(headerTextFontLabel)
		                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		                    .addComponent(headerTextFontBox, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
		                    .addGap(18, 18, 18)
		                    .addComponent(headerTextColorLabel)
		                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		                    .addComponent(headerTextColorBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		                    .addGap(0, 59, Short.MAX_VALUE))
		                .addGroup(headerPanelLayout.createSequentialGroup()
		                    .addComponent(headerTextField)
		                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		                    .addComponent(headerInsertFieldButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
		    )
		        .addContainerGap())
		);
		// Linked widths keep the three row labels, the two combos and the two buttons each equal,
		// so fields line up across the image and text rows.
		headerPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {headerImageHeightLabel, headerImagePathLabel, headerTextLabel});
		headerPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {headerTextColorBox, headerTextFontBox});
		headerPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {headerImageBrowseButton, headerInsertFieldButton});

		headerPanelLayout.setVerticalGroup(
		headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
		.addGroup(headerPanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .addComponent(headerImageEnabledBox)
		    .addGap(9, 9, 9)
		    .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
		        .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
		            .addComponent(headerImagePathLabel)
		            .addComponent(headerImagePathField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		        .addComponent(headerImageBrowseButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		    .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
		        .addComponent(headerImageHeightLabel)
		        .addComponent(headerImageHeightField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		        .addComponent(headerHeightUnitLabel))
		    .addGap(18, 18, 18)
		    .addComponent(headerTextEnabledBox)
		    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		    .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
		        .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
		            .addComponent(headerTextLabel)
		            .addComponent(headerTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		        .addComponent(headerInsertFieldButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		    .addGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
		        .addComponent(headerTextFontLabel)
		        .addComponent(headerTextFontBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		        .addComponent(headerTextColorLabel)
		        .addComponent(headerTextColorBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// The image rows and the text field row share one height; the font and color row keeps its
		// own.
		headerPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {headerImageBrowseButton, headerImageHeightField, headerImageHeightLabel, headerHeightUnitLabel, headerImagePathField, headerImagePathLabel, headerInsertFieldButton, headerTextField, headerTextLabel});
		
		// All three callbacks do the same thing, so inserts, removals and attribute changes each
		// push the current parsed height to page and controller.
		headerImageHeightField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent e) {
				pushHeaderImageHeight();
				pushHeaderHeight();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				pushHeaderImageHeight();
				pushHeaderHeight();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				
				pushHeaderImageHeight();
				pushHeaderHeight();
			}
			
		});
		
		// Header text is pushed on every document change; insertAtCaret's setText produces a
		// removal and an insertion, so it pushes twice.
		headerTextField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent e) {
				pushHeaderTextToPage();
				pushHeaderText();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				pushHeaderTextToPage();
				pushHeaderText();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				pushHeaderTextToPage();
				pushHeaderText();
			}
			
		});

		// Each menu item inserts a literal bracketed token at the header text caret, and the
		// document listener then pushes the new text; the captions come from the message bundle.
		JMenuItem item = new JMenuItem(Messages.getPrimaryLogger().getMessage("printFrame.insPatientNameCaption"));
		item.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				insertAtCaret(headerTextField, "[PATIENTNAME]");
			}
		});
		// The same JMenuItem variable is reused for each item; every item is added to the menu
		// before the variable is reassigned.
		headerInsertFieldButton.getPopupMenu().add(item);
		
		item = new JMenuItem(Messages.getPrimaryLogger().getMessage("printFrame.insPatientIDCaption"));
		item.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				insertAtCaret(headerTextField, "[PATIENTID]");
			}
		});
		headerInsertFieldButton.getPopupMenu().add(item);
		
		item = new JMenuItem(Messages.getPrimaryLogger().getMessage("printFrame.insPatientBirthdateCaption"));
		item.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				insertAtCaret(headerTextField, "[PATIENTBIRTHDATE]");
			}
		});
		headerInsertFieldButton.getPopupMenu().add(item);
		
		item = new JMenuItem(Messages.getPrimaryLogger().getMessage("printFrame.insStudyDescrCaption"));
		item.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				insertAtCaret(headerTextField, "[STUDYDESCR]");
			}
		});
		headerInsertFieldButton.getPopupMenu().add(item);
		
		item = new JMenuItem(Messages.getPrimaryLogger().getMessage("printFrame.insStudyDateCaption"));
		item.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				insertAtCaret(headerTextField, "[STUDYDATE]");
			}
		});
		headerInsertFieldButton.getPopupMenu().add(item);
		
		item = new JMenuItem(Messages.getPrimaryLogger().getMessage("printFrame.insStudyTimeCaption"));
		item.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				insertAtCaret(headerTextField, "[STUDYTIME]");
			}
		});
		headerInsertFieldButton.getPopupMenu().add(item);
		
		item = new JMenuItem(Messages.getPrimaryLogger().getMessage("printFrame.insAccNumCaption"));
		item.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				insertAtCaret(headerTextField, "[ACCNUMBER]");
			}
		});
		headerInsertFieldButton.getPopupMenu().add(item);
		
		item = new JMenuItem(Messages.getPrimaryLogger().getMessage("printFrame.insStudyUIDCaption"));
		item.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				insertAtCaret(headerTextField, "[STUDYUID]");
			}
		});
		headerInsertFieldButton.getPopupMenu().add(item);
		
		item = new JMenuItem(Messages.getPrimaryLogger().getMessage("printFrame.insModalityCaption"));
		item.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				insertAtCaret(headerTextField, "[MODALITY]");
			}
		});
		headerInsertFieldButton.getPopupMenu().add(item);
		item = new JMenuItem(Messages.getPrimaryLogger().getMessage("printFrame.insSeriesDescrCaption"));
		item.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				insertAtCaret(headerTextField, "[SERIESDESCR]");
			}
		});
		headerInsertFieldButton.getPopupMenu().add(item);
		//init footer panel

		footerPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("printFrame.footer.frameTitle"))); // NOI18N

		// Footer widgets mirror the header ones, with the same disabled start state and the
		// handlers wired to the footer methods.
		footerImageEnabledBox.setText(Messages.getPrimaryLogger().getMessage("printFrame.footer.enableFooterImageLabel"));
		footerImageEnabledBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onFooterImageToggled(evt);
			}
		});

		footerImagePathLabel.setText(Messages.getPrimaryLogger().getMessage("printFrame.footer.footerImagePathnameLabel"));
		footerImagePathLabel.setEnabled(false);

		// Read-only footer path, changed only by the browse dialog or from the page.
		footerImagePathField.setEditable(false);
		footerImagePathField.setEnabled(false);
		footerImagePathField.setFocusable(true);

		footerImageHeightLabel.setText(Messages.getPrimaryLogger().getMessage("printFrame.footer.footerImageHeightLabel"));
		footerImageHeightLabel.setEnabled(false);

		footerImageHeightField.setEnabled(false);
		footerImageHeightField.setFocusable(true);

		footerHeightUnitLabel.setText("mm");
		footerHeightUnitLabel.setEnabled(false);

		footerTextEnabledBox.setText(Messages.getPrimaryLogger().getMessage("printFrame.footer.enableFooterTextLabel"));
		footerTextEnabledBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onFooterTextToggled(evt);
			}
		});

		footerTextLabel.setText(Messages.getPrimaryLogger().getMessage("printFrame.footer.footerTextLabel"));
		footerTextLabel.setEnabled(false);

		// Single-space start text, set before the document listener is attached, as in the header.
		footerTextField.setText(" ");
		footerTextField.setEnabled(false);
		footerTextField.setFocusable(true);

		footerTextFontBox.setEnabled(false);
		footerTextFontBox.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				onFooterFontChanged(evt);
			}
		});

		footerTextFontLabel.setText(Messages.getPrimaryLogger().getMessage("printFrame.textFont"));
		footerTextFontLabel.setEnabled(false);

		footerTextColorLabel.setText(Messages.getPrimaryLogger().getMessage("printFrame.textColor"));
		footerTextColorLabel.setEnabled(false);

		footerTextColorBox.setEnabled(false);
		footerTextColorBox.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				onFooterColorChanged(evt);
			}
		});

		footerImageBrowseButton.setText(Messages.getPrimaryLogger().getMessage("printFrame.footer.footerImageBrowseCaption"));
		footerImageBrowseButton.setFocusPainted(false);
		// Footer browse opens the image chooser and then pushes the resulting path to page and
		// controller.
		footerImageBrowseButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onBrowseFooterImage(evt);
			}
		});

		footerInsertFieldButton.setText(Messages.getPrimaryLogger().getMessage("printFrame.insertDynField"));
		footerInsertFieldButton.setAlwaysDropdown(true);

		GroupLayout footerPanelLayout = new GroupLayout(footerPanel);
		footerPanel.setLayout(footerPanelLayout);
		// Same structure as the header layout; only the trailing gap after the color box differs,
		// preferring 47 px instead of 59.
		footerPanelLayout.setHorizontalGroup(
			footerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(footerPanelLayout.createSequentialGroup()
			    .addGap(6, 6, 6)
			    .addGroup(footerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			        .addGroup(footerPanelLayout.createSequentialGroup()
			            .addGap(21, 21, 21)
			            .addGroup(footerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			                .addComponent(footerImageHeightLabel)
			                .addComponent(footerImagePathLabel))
			            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			            .addGroup(footerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			                .addGroup(footerPanelLayout.createSequentialGroup()
			                    .addComponent(footerImageHeightField, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE)
			                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			                    .addComponent(footerHeightUnitLabel)
			                    .addGap(0, 0, Short.MAX_VALUE))
			                .addGroup(footerPanelLayout.createSequentialGroup()
			                    .addComponent(footerImagePathField)
			                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			                    .addComponent(footerImageBrowseButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
			            .addContainerGap())
			        .addGroup(footerPanelLayout.createSequentialGroup()
			            .addComponent(footerImageEnabledBox)
			            .addGap(0, 0, Short.MAX_VALUE)))
			    )
			.addGroup(footerPanelLayout.createSequentialGroup()
			    .addContainerGap()
			    .addGroup(footerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			        .addGroup(footerPanelLayout.createSequentialGroup()
			            .addComponent(footerTextEnabledBox)
			            .addGap(0, 0, Short.MAX_VALUE))
			        .addGroup(footerPanelLayout.createSequentialGroup()
			            .addGap(21, 21, 21)
			            .addComponent(footerTextLabel)
			            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			            .addGroup(footerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			                .addGroup(footerPanelLayout.createSequentialGroup()
			                    .addComponent(footerTextFontLabel)
			                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			                    .addComponent(footerTextFontBox, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
			                    .addGap(18, 18, 18)
			                    .addComponent(footerTextColorLabel)
			                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			                    .addComponent(footerTextColorBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			                    .addGap(0, 47, Short.MAX_VALUE))
			                .addGroup(footerPanelLayout.createSequentialGroup()
			                    .addComponent(footerTextField)
			                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			                    .addComponent(footerInsertFieldButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
			    )
			        .addContainerGap())
			);
		// Same width links as the header panel, for buttons, row labels and the font and color
		// combos.
		footerPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {footerImageBrowseButton, footerInsertFieldButton});
		footerPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {footerImageHeightLabel, footerImagePathLabel, footerTextLabel});
		footerPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {footerTextColorBox, footerTextFontBox});
		footerPanelLayout.setVerticalGroup(
			footerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(footerPanelLayout.createSequentialGroup()
			    .addContainerGap()
			    .addComponent(footerImageEnabledBox)
			    .addGap(9, 9, 9)
			    .addGroup(footerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			        .addGroup(footerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
			            .addComponent(footerImagePathLabel)
			            .addComponent(footerImagePathField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
			        .addComponent(footerImageBrowseButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
			    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			    .addGroup(footerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
			        .addComponent(footerImageHeightLabel)
			        .addComponent(footerImageHeightField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			        .addComponent(footerHeightUnitLabel))
			    .addGap(18, 18, 18)
			    .addComponent(footerTextEnabledBox)
			    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			    .addGroup(footerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			        .addGroup(footerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
			            .addComponent(footerTextLabel)
			            .addComponent(footerTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
			        .addComponent(footerInsertFieldButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
			    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			    .addGroup(footerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
			        .addComponent(footerTextFontLabel)
			        .addComponent(footerTextFontBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			        .addComponent(footerTextColorLabel)
			        .addComponent(footerTextColorBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
			        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
			);
		// Unlike the header panel, the font and color row is included in the shared height here.
		footerPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {footerImageBrowseButton, footerImageHeightField, footerImageHeightLabel, footerHeightUnitLabel, footerImagePathField, footerImagePathLabel, footerInsertFieldButton, footerTextColorBox, footerTextColorLabel, footerTextField, footerTextFontBox, footerTextFontLabel, footerTextLabel});
		
		// Footer height edits push to page and controller on every insert, removal or attribute
		// change.
		footerImageHeightField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent e) {
				pushFooterImageHeight();
				pushFooterHeight();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				pushFooterImageHeight();
				pushFooterHeight();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				
				pushFooterImageHeight();
				pushFooterHeight();
			}
			
		});
		// Footer text is pushed on every document change, twice for an insertAtCaret call.
		footerTextField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent e) {
				pushFooterTextToPage();
				pushFooterText();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				pushFooterTextToPage();
				pushFooterText();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				pushFooterTextToPage();
				pushFooterText();
			}
			
		});
		
		// Same token items as the header menu, inserting into footerTextField instead.
		item = new JMenuItem(Messages.getPrimaryLogger().getMessage("printFrame.insPatientNameCaption"));
		item.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				insertAtCaret(footerTextField, "[PATIENTNAME]");
			}
		});
		footerInsertFieldButton.getPopupMenu().add(item);
		
		item = new JMenuItem(Messages.getPrimaryLogger().getMessage("printFrame.insPatientIDCaption"));
		item.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				insertAtCaret(footerTextField, "[PATIENTID]");
			}
		});
		footerInsertFieldButton.getPopupMenu().add(item);
		
		item = new JMenuItem(Messages.getPrimaryLogger().getMessage("printFrame.insPatientBirthdateCaption"));
		item.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				insertAtCaret(footerTextField, "[PATIENTBIRTHDATE]");
			}
		});
		footerInsertFieldButton.getPopupMenu().add(item);
		
		item = new JMenuItem(Messages.getPrimaryLogger().getMessage("printFrame.insStudyDescrCaption"));
		item.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				insertAtCaret(footerTextField, "[STUDYDESCR]");
			}
		});
		footerInsertFieldButton.getPopupMenu().add(item);
		
		item = new JMenuItem(Messages.getPrimaryLogger().getMessage("printFrame.insStudyDateCaption"));
		item.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				insertAtCaret(footerTextField, "[STUDYDATE]");
			}
		});
		footerInsertFieldButton.getPopupMenu().add(item);
		
		item = new JMenuItem(Messages.getPrimaryLogger().getMessage("printFrame.insStudyTimeCaption"));
		item.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				insertAtCaret(footerTextField, "[STUDYTIME]");
			}
		});
		footerInsertFieldButton.getPopupMenu().add(item);
		
		item = new JMenuItem(Messages.getPrimaryLogger().getMessage("printFrame.insAccNumCaption"));
		item.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				insertAtCaret(footerTextField, "[ACCNUMBER]");
			}
		});
		footerInsertFieldButton.getPopupMenu().add(item);
		
		item = new JMenuItem(Messages.getPrimaryLogger().getMessage("printFrame.insStudyUIDCaption"));
		item.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				insertAtCaret(footerTextField, "[STUDYUID]");
			}
		});
		footerInsertFieldButton.getPopupMenu().add(item);
		
		item = new JMenuItem(Messages.getPrimaryLogger().getMessage("printFrame.insModalityCaption"));
		item.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				insertAtCaret(footerTextField, "[MODALITY]");
			}
		});
		footerInsertFieldButton.getPopupMenu().add(item);
		item = new JMenuItem(Messages.getPrimaryLogger().getMessage("printFrame.insSeriesDescrCaption"));
		item.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				insertAtCaret(footerTextField, "[SERIESDESCR]");
			}
		});
		footerInsertFieldButton.getPopupMenu().add(item);

		// Each of the three config buttons toggles its popup; the tooltips reuse the panel titles.
		contentButton.setIcon(contentIcon);
		contentButton.setToolTipText(Messages.getPrimaryLogger().getMessage("printFrame.mainContent")); // NOI18N
		contentButton.setFocusPainted(false);
		contentButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showContentPopup(evt);
			}
		});

		headerButton.setIcon(headerIcon);
		headerButton.setToolTipText(Messages.getPrimaryLogger().getMessage("printFrame.header.frameTitle")); // NOI18N
		headerButton.setFocusPainted(false);
		headerButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showHeaderPopup(evt);
			}
		});

		footerButton.setIcon(footerIcon);
		footerButton.setToolTipText(Messages.getPrimaryLogger().getMessage("printFrame.footer.frameTitle"));
		footerButton.setFocusPainted(false);
		footerButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showFooterPopup(evt);
			}
		});

		// Copies the current page's attributes onto every page through applyAttrsToAllPages.
		applyAllButton.setIcon(applyAllIcon);
		applyAllButton.setToolTipText(Messages.getPrimaryLogger().getMessage("printFrame.applyAttrsToAllPages"));
		applyAllButton.setFocusPainted(false);
		applyAllButton.setMargin(new java.awt.Insets(3, 6, 3, 6));
		applyAllButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				applyAttrsToAllPages(evt);
			}
		});

		// A click on the main part opens the page-format dialog for the selected printer.
		pageFormatButton.setIcon(pageFormatIcon);
		pageFormatButton.setToolTipText(Messages.getPrimaryLogger().getMessage("printFrame.pageFormat"));
		pageFormatButton.setMargin(new java.awt.Insets(3, 6, 3, 6));
		pageFormatButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onPageFormatClicked(evt);
			}
		});
		// Within this class the printer menu is filled only here, during construction, so printers
		// added later do not appear in it.
		fillPrinterMenu(pageFormatButton.getPopupMenu());

		printButton.setIcon(printerIcon);
		printButton.setToolTipText(Messages.getPrimaryLogger().getMessage("printFrame.proceedToPrint"));
		printButton.setFocusPainted(false);
		printButton.setMargin(new java.awt.Insets(3, 6, 3, 6));
		// Starts printing through startPrint; PrintProgressWriter disables this button while
		// progress messages arrive.
		printButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onPrintClicked(evt);
			}
		});
		

		// Toolbar row: a leading gap preferring 400 px and able to grow pushes the six buttons to
		// the right, and 18 px gaps set off the apply-all button.
		GroupLayout mainPanelLayout = new GroupLayout(this);
		this.setLayout(mainPanelLayout);
		mainPanelLayout.setHorizontalGroup(
		mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
		.addGroup(mainPanelLayout.createSequentialGroup()
		    .addContainerGap(400, Short.MAX_VALUE)
		    .addComponent(contentButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		    .addComponent(headerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		    .addComponent(footerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		    .addGap(18, 18, 18)
		    .addComponent(applyAllButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		    .addGap(18, 18, 18)
		    .addComponent(pageFormatButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		    .addComponent(printButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		    .addContainerGap()
			)
		);
		// Single row with 4 px above and below the buttons.
		mainPanelLayout.setVerticalGroup(
		mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
		.addGroup(mainPanelLayout.createSequentialGroup()
		    .addGap(4, 4, 4)
		    .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
		        .addComponent(applyAllButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		        .addComponent(footerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		        .addComponent(headerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		        .addComponent(contentButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		        .addComponent(printButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		        .addComponent(pageFormatButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		    .addGap(4, 4, 4))
		);
		// All six toolbar buttons share one height.
		mainPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {contentButton, footerButton, pageFormatButton, headerButton, printButton, applyAllButton});
	}
	
	/**
	 * Inserts a token at the caret and leaves the caret just after it. Any selected text is kept,
	 * since only the caret position is used.
	 */
	private void insertAtCaret(JTextField textfield, String what) {
		int index = textfield.getCaretPosition();
		String text = textfield.getText();
		// Example: text AB, caret 1 and token [X] give A[X]B.
		text = text.substring(0, index) + what + text.substring(index);
		// setText replaces the whole document, so the document listener pushes the new text to
		// page and controller.
		textfield.setText(text);
		textfield.requestFocus();
		// Caret ends at 1 + 3 = 4 in the example, right after the inserted token; requestFocus
		// first returns focus from the menu to the field.
		textfield.setCaretPosition(index + what.length());
	}
	
	/**
	 * Offers bmp, gif, jpg, png and tif files described as Image Files. The field changes only
	 * when the user approves, taking the absolute path of the chosen file.
	 */
	private void browseImageFile(JTextField textfield) {
		JFileChooser fileChooser = new JFileChooser();
		ExportFileFilter fileFilter = new ExportFileFilter();
		fileFilter.addExtension("bmp");
		fileFilter.addExtension("gif");
		fileFilter.addExtension("jpg");
		fileFilter.addExtension("png");
		fileFilter.addExtension("tif");
		fileFilter.setDescription("Image Files");
		fileChooser.setFileFilter(fileFilter);
		// Starts the chooser from whatever path the field already holds.
		fileChooser.setSelectedFile(new File(textfield.getText()));
		
		// Cancelling leaves the field untouched, but both callers still push the unchanged text
		// afterwards.
		if(fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			textfield.setText(fileChooser.getSelectedFile().getAbsolutePath());
		}
	}
	
	/**
	 * Picks the printer named by the controller's title, falls back to the default printer and
	 * writes the chosen name back into the title. With no printer at all it returns before any
	 * dialog is shown.
	 */
	protected void browsePrinterPageFormat() {
		try {
			PrintService printer = null;
			// A null or empty title skips the lookup and goes straight to the default printer.
			if(settings.getTitle() != null && settings.getTitle().length() > 0) {
				printer = PrinterLookup.findPrinter(settings.getTitle());
			}
			if(printer == null) {
				printer = PrinterLookup.getDefaultPrinter();
			}
			// Storing the name here means the title is set even when the dialog that follows is
			// cancelled.
			if(printer != null) {
				settings.setTitle(printer.getName());
			} else {
				return; //nothing to do
			}
			// The job is bound to the chosen printer, so the dialog and validatePage both refer to
			// that printer.
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPrintService(printer);
			
			// Starts from the current page's format, or from a fresh one made by the controller
			// when no page exists.
			PageFormat formatToChange;
			if(settings.getCurrentPage() != null) {
				formatToChange = settings.getCurrentPage().getPageFormat();	
			} else {
				formatToChange = settings.createPageFormat();
			}
			final PageFormat oldFormat = formatToChange;
			
			// pageDialog returns the object it was given when the user cancels and a new
			// PageFormat when the user accepts, so the identity check detects acceptance.
			PageFormat pageFormat = job.pageDialog(oldFormat);
			if(pageFormat != oldFormat) {
				// validatePage adjusts the accepted format to the printer before it reaches the
				// page and the controller.
				pageFormat = job.validatePage(pageFormat);
				applyPageFormatToPage(pageFormat);
				pushPageFormat(pageFormat);
			}
		} catch(Exception e) {
			// Any exception from lookup, dialog or validation is printed; if it happens before the
			// two apply calls, neither page nor controller changes.
			e.printStackTrace();
		}
	}
	
	/**
	 * The footer image checkbox enables or disables the path label and field, the browse button
	 * and the height label, field and unit together.
	 */
	protected void refreshFooterEnabledState() {
		footerImagePathLabel.setEnabled(footerImageEnabledBox.isSelected());
		footerImagePathField.setEnabled(footerImageEnabledBox.isSelected());
		footerImageBrowseButton.setEnabled(footerImageEnabledBox.isSelected());
		footerImageHeightLabel.setEnabled(footerImageEnabledBox.isSelected());
		footerImageHeightField.setEnabled(footerImageEnabledBox.isSelected());
		footerHeightUnitLabel.setEnabled(footerImageEnabledBox.isSelected());
	}
	
	/**
	 * The footer text checkbox enables or disables the text, font, color and insert-field controls
	 * together.
	 */
	protected void refreshFooterTextEnabledState() {
		footerTextLabel.setEnabled(footerTextEnabledBox.isSelected());
		footerTextField.setEnabled(footerTextEnabledBox.isSelected());
		footerTextFontLabel.setEnabled(footerTextEnabledBox.isSelected());
		footerTextFontBox.setEnabled(footerTextEnabledBox.isSelected());
		footerTextColorLabel.setEnabled(footerTextEnabledBox.isSelected());
		footerTextColorBox.setEnabled(footerTextEnabledBox.isSelected());
		footerInsertFieldButton.setEnabled(footerTextEnabledBox.isSelected());
	}
	
	/**
	 * The header image checkbox enables or disables the path label and field, the browse button
	 * and the height controls together.
	 */
	protected void refreshHeaderEnabledState() {
		headerImagePathLabel.setEnabled(headerImageEnabledBox.isSelected());
		headerImagePathField.setEnabled(headerImageEnabledBox.isSelected());
		headerImageBrowseButton.setEnabled(headerImageEnabledBox.isSelected());
		headerImageHeightLabel.setEnabled(headerImageEnabledBox.isSelected());
		headerImageHeightField.setEnabled(headerImageEnabledBox.isSelected());
		headerHeightUnitLabel.setEnabled(headerImageEnabledBox.isSelected());
	}
	
	/**
	 * The header text checkbox enables or disables the text, font, color and insert-field controls
	 * together.
	 */
	protected void refreshHeaderTextEnabledState() {
		headerTextLabel.setEnabled(headerTextEnabledBox.isSelected());
		headerTextField.setEnabled(headerTextEnabledBox.isSelected());
		headerTextFontLabel.setEnabled(headerTextEnabledBox.isSelected());
		headerTextFontBox.setEnabled(headerTextEnabledBox.isSelected());
		headerTextColorLabel.setEnabled(headerTextEnabledBox.isSelected());
		headerTextColorBox.setEnabled(headerTextEnabledBox.isSelected());
		headerInsertFieldButton.setEnabled(headerTextEnabledBox.isSelected());
	}
	
	/**
	 * Adds one radio item per listed printer, all in one ButtonGroup so at most one stays
	 * selected. Example: printers P1 and P2 with P1 as default select P1 when the title is empty,
	 * and select P2 when the title is P2.
	 */
	protected void fillPrinterMenu(JPopupMenu menu) {
		final PrintService[] services = PrinterLookup.listPrinters();
		ButtonGroup group = new ButtonGroup();
		// An empty printer array leaves the menu without items.
		for(int i = 0; i < services.length; i++) {
			final String printerName = services[i].getName();
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(printerName);
			group.add(item);
			// Choosing an item stores its printer name as the controller's title, which
			// browsePrinterPageFormat later uses to find the printer.
			item.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					settings.setTitle(printerName);
				}
			});
			// with no printer chosen yet, the system default printer is preselected
			if((settings.getTitle() == null || settings.getTitle().length() == 0)
					&& (printerName != null
							&& PrinterLookup.getDefaultPrinter() != null
							&& printerName.equals(PrinterLookup.getDefaultPrinter().getName()))) {
				item.setSelected(true);
			} else {
				// Otherwise the item is selected when its name equals the stored title.
				if(ObjectUtil.equalsNullSafe(printerName, settings.getTitle())) {
					item.setSelected(true);
				} else {
					item.setSelected(false);
				}
			}
			// Items keep the order in which PrinterLookup listed them.
			menu.add(item);
		}
	}
	
	/**
	 * A border color change goes to the page first, then to the controller.
	 */
	private void onColorChanged(java.awt.event.ActionEvent evt) {
		pushBorderColorToPage();
		pushBorderColor();
	}

	/**
	 * The print button delegates to startPrint, which subclasses and outside callers can also
	 * reach.
	 */
	private void onPrintClicked(java.awt.event.ActionEvent evt) {
		startPrint();
	}

	private void onPageFormatClicked(java.awt.event.ActionEvent evt) {
		browsePrinterPageFormat();
	}

	/**
	 * Every page, the current one included, copies its settings from the current page; with no
	 * current page nothing is copied. The widgets are not refreshed here.
	 */
	private void applyAttrsToAllPages(java.awt.event.ActionEvent evt) {
		PrintLayoutPanel2 currentPage = settings.getCurrentPage();
		if(currentPage != null) {
			for(int i = 0; i < settings.getPageCount(); i++) {
				PrintLayoutPanel2 page = settings.getPage(i);
				page.copySettingsFrom(currentPage);
			}
		}
	}

	/**
	 * Header color goes to the page, then to the controller.
	 */
	private void onHeaderColorChanged(java.awt.event.ItemEvent evt) {
		pushHeaderColorToPage();
		pushHeaderColor();
	}

	private void onHeaderFontChanged(java.awt.event.ItemEvent evt) {
		pushHeaderFontToPage();
		pushHeaderFont();
	}

	/**
	 * Enabled states are refreshed before pushing, so the controls match the new checkbox state
	 * whichever push runs.
	 */
	private void onHeaderTextToggled(java.awt.event.ActionEvent evt) {
		refreshHeaderTextEnabledState();
		pushHeaderEnabledToPage();
		pushHeaderEnabled();
	}

	/**
	 * The header image checkbox feeds the page's header image visibility and the controller's
	 * setHeaderVisible.
	 */
	private void onHeaderImageToggled(java.awt.event.ActionEvent evt) {
		refreshHeaderEnabledState();
		pushHeaderImageEnabledToPage();
		pushHeaderTextEnabled();
	}

	/**
	 * The footer image checkbox feeds the page's footer image visibility and the controller's
	 * setFooterVisible.
	 */
	private void onFooterImageToggled(java.awt.event.ActionEvent evt) {
		refreshFooterEnabledState();
		pushFooterImageEnabledToPage();
		pushFooterTextEnabled();
	}

	/**
	 * The footer text checkbox feeds the page's footer visibility and the controller's
	 * setHeaderSubtitleVisible.
	 */
	private void onFooterTextToggled(java.awt.event.ActionEvent evt) {
		refreshFooterTextEnabledState();
		pushFooterEnabledToPage();
		pushFooterEnabled();
	}

	private void onFooterFontChanged(java.awt.event.ItemEvent evt) {
		pushFooterFontToPage();
		pushFooterFont();
	}

	private void onFooterColorChanged(java.awt.event.ItemEvent evt) {
		pushFooterColorToPage();
		pushFooterColor();
	}

	/**
	 * The path is pushed even when the chooser was cancelled, in which case the unchanged field
	 * text is sent again.
	 */
	private void onBrowseFooterImage(java.awt.event.ActionEvent evt) {
		browseImageFile(footerImagePathField);
		pushFooterImagePath();
		pushFooterPathSetting();
	}

	/**
	 * Runs from the header browse button: it opens the image chooser for the header path and then
	 * pushes it, as the footer handler does.
	 */
	private void onInsertFieldHeader(java.awt.event.ActionEvent evt) {
		browseImageFile(headerImagePathField);
		pushHeaderImagePath();
		pushHeaderPathSetting();
	}

	//-------------------------------POPUP---------------------------------//
	
	private void showContentPopup(java.awt.event.ActionEvent evt) {
		// Owner, resizable and movable are set again on each click before the popup is toggled.
		contentPopup.setOwner(contentButton);
		contentPopup.setResizable(true);
		contentPopup.setMovable(true);

		// A click while the popup is showing hides it, so the button acts as a toggle.
		if(contentPopup.isPopupVisible()) {
		      contentPopup.hidePopup();
		} else {
			// getLocation is relative to the parent, so the point is converted from the parent's
			// coordinates to screen coordinates.
			Point p = contentButton.getLocation();
			SwingUtilities.convertPointToScreen(p, contentButton.getParent());
			// Example: a button at screen x 500 and 30 px wide with a 400 px panel gives x = 500 -
			// (400 - 30) = 130, so the panel's right edge at 530 lines up with the button's; y is
			// just below the button.
			contentPopup.showPopup(
					(int) (p.x - (contentPanel.getPreferredSize().getWidth() - contentButton.getWidth())), 
					(int) (p.y + (contentButton.getHeight())), contentButton);
		}
	}
	
	
	
	/**
	 * Same toggle and right-aligned placement as the content popup, using the header panel's
	 * preferred width.
	 */
	private void showHeaderPopup(java.awt.event.ActionEvent evt) {
		headerPopup.setOwner(headerButton);
		headerPopup.setResizable(true);
		headerPopup.setMovable(true);

		if(headerPopup.isPopupVisible()) {
			headerPopup.hidePopup();
		} else {
			Point p = headerButton.getLocation();
			SwingUtilities.convertPointToScreen(p, headerButton.getParent());
			headerPopup.showPopup(
					(int) (p.x - (headerPanel.getPreferredSize().getWidth() - headerButton.getWidth())), 
					(int) (p.y + (headerButton.getHeight())), headerButton);
		}
	}

	/**
	 * Same toggle and placement for the footer popup and panel.
	 */
	private void showFooterPopup(java.awt.event.ActionEvent evt) {
		footerPopup.setOwner(footerButton);
		footerPopup.setResizable(true);
		footerPopup.setMovable(true);

		if(footerPopup.isPopupVisible()) {
		      footerPopup.hidePopup();
		} else {
			Point p = footerButton.getLocation();
			SwingUtilities.convertPointToScreen(p, footerButton.getParent());
			footerPopup.showPopup(
					(int) (p.x - (footerPanel.getPreferredSize().getWidth() - footerButton.getWidth())), 
					(int) (p.y + (footerButton.getHeight())), footerButton);
		}
	}

	/**
	 * Lets the display-mode chooser's own popup window be registered with contentPopup's excluded
	 * components, so it is handled as part of the popup when JIDE decides whether to hide it.
	 */
	private void onContentResized(java.awt.event.ComponentEvent evt) {
		
		// Before initialization there is no popup window to register; a later resize retries.
		if(((DisplayModeChooserComboBox) imageDisplayFormatBox).isInitialized()) {
			contentPopup.addExcludedComponent(
					((DisplayModeChooserComboBox) imageDisplayFormatBox).getPopupWindow());
		}
	}
	
	/**
	 * Builds a progress dialog owned by the series view's window and hands it, wrapped in a
	 * PrintProgressWriter, to the toolbar manager's printDocument together with the controller.
	 */
	public void startPrint() {
		// The viewer and its frame both come from the controller's data source, which must be set
		// before printing.
		ImageViewer viewer = settings.getDataSource().getViewer();
		ViewerFrame viewerFrame = settings.getDataSource().getSeries().getViewModel();
		ProgressDialog dialog = new ProgressDialog(viewerFrame.getWindow(), 
				Messages.getPrimaryLogger().getMessage("normalPrint.progrTitle"), 
				Messages.getPrimaryLogger().getMessage("normalPrint.progrStatus"), false, null);
		// Document-modal: once shown, it blocks input to the other windows of its owner's
		// document.
		dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		// The writer passes progress to this dialog and toggles this panel's print button.
		ValueWriter content = new PrintProgressWriter(this, dialog);
		// The whole controller is passed, so the print uses the settings pushed into it so far.
		viewer.getToolbarManager().printDocument(viewerFrame, settings, content);
	}
}
