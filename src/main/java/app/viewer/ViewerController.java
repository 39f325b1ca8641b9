/*
 * Holds the pages of a print sheet layout, shows the selected one, keeps its page settings and
 * answers printing queries. The page settings live in fields that loadSettings fills from
 * ViewerSettings, and most layout setters write them back at once through saveSettings.
 * applySettings copies these fields onto the first page; every later page starts as a copy of an
 * existing page. The pages list and selectedIndex move together: insert, remove and clear keep the
 * cached currentPage in step through setSelectedIndex, which rebuilds the view and notifies weakly
 * held PrintLayoutListener instances. The same list backs the FilmParameters and Pageable answers,
 * one film box or printed page per entry.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.MultiImagePanel;
import it.drarivo.imageviewer.display.ScreenDisplayPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.RenderedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Acts as its own ComponentListener, registered in attach and removed in detach, so a resize
 * refits the shown page.
 */
public class ViewerController
        extends JPanel
        implements FilmParameters, ComponentListener, Pageable {

    /**
     * Passed to PrintLayoutPanel2 when addPage builds the first page; the fill and fit methods
     * reach the display manager through ImageViewer.getInstance() instead.
     */
    protected ImageViewer imageViewer;
    /**
     * Its layout mode decides which fields loadSettings and saveSettings handle, and its series
     * display is the fallback image source for the fill and fit methods.
     */
    protected PrintComposerPanel dataSource;

    /** Currently selected filter, passed on to all pages */
    protected ImagePanel filter = null;

    // Print Parameters
    protected String title = "";
    /**
     * These print fields are plain values: their setters neither save settings nor touch pages,
     * and modality, filmType, processorName and copies are what the FilmParameters getters return.
     */
    protected String modality = "MED";
    protected String filmType = "BLUE FILM";
    protected String processorName = "PROCESSOR";
    protected int copies = 1;

    // Setup Parameters
    protected double marginLeft = 5.0;       // in mm
    protected double marginRight = 5.0;
    protected double marginTop = 5.0;
    protected double marginBottom = 5.0;

    // Page Parameters
    protected int paperSize = 10;                  // A4
    /**
     * getOrientation derives portrait or landscape from these two values alone, so swapping them
     * is the only way orientation changes.
     */
    protected double paperWidth = 210.0;             // in mm
    protected double paperHeight = 297.0;
    protected Color backgroundColor = Color.WHITE;
    /**
     * Set to the sheet background in layout mode 0 and to the empty-image background otherwise;
     * applySettings passes it to a page as its frame color.
     */
    protected Color pageBackground = Color.WHITE;

    // Grid Layout Parameters
    protected int columns = 3;
    /**
     * Handed to the first page by applySettings as setGrid(columns, rows); loadSettings fills
     * columns from the stored rows value and rows from the stored columns value.
     */
    protected int rows = 2;
    /**
     * Loaded from and saved to the header-text-enabled setting, and applySettings gives it to a
     * page as header visibility.
     */
    protected boolean autoFit = false;

    // Header Parameters
    protected Font headerFont = new Font("Dialog", Font.PLAIN, 12);
    protected Color headerColor = Color.BLACK;
    protected String headerText = "Sample sheet header (please modify)";
    /**
     * headerVisible, headerHeight and headerSubtitle become a page's header image visibility,
     * height and path in applySettings, while headerSubtitleVisible becomes its footer visibility.
     */
    protected boolean headerVisible = false;
    protected double headerHeight = 10.0;
    protected String headerSubtitle = "";
    protected boolean headerSubtitleVisible = false;

    // Footer Parameters
    protected Font footerFont = new Font("Dialog", Font.PLAIN, 12);
    protected Color footerColor = Color.BLACK;
    protected String footerText = "Sample sheet footer (please modify)";
    /**
     * footerVisible, footerHeight and footerSubtitle become a page's footer image visibility,
     * height and path in applySettings.
     */
    protected boolean footerVisible = false;
    protected double footerHeight = 10.0;
    protected String footerSubtitle = "";

    // The page index of the currently selected (active) page to display in the UI
    protected int selectedIndex = -1;
    // the cached visual layout panel for the active page
    protected PrintLayoutPanel2 currentPage = null;

    // All pages of the sheet
    protected ArrayList<PrintLayoutPanel2> pages = new ArrayList<PrintLayoutPanel2>();
    /**
     * Weak references, so a listener stays registered only while something else holds it strongly;
     * cleared entries are pruned by the next notify or removal walk. Every access locks on the
     * list itself.
     */
    private final ArrayList<WeakReference<PrintLayoutListener>> listeners = new ArrayList<WeakReference<PrintLayoutListener>>();

    /**
     * Only stores the references; no page exists and nothing is shown until attach runs.
     */
    public ViewerController(ImageViewer imageViewer, PrintComposerPanel dataSource) {
        this.imageViewer = imageViewer;
        this.dataSource = dataSource;
    }

    /**
     * Undoes only the listener registration made in attach; pages, selection and settings stay as
     * they are.
     */
    public void detach() {
        removeComponentListener(this);
    }

    /**
     * Initialize the panel, load the settings, create the first page and select it.
     */
    public void attach() {
        // With a null layout Swing neither sizes nor places children, so the shown page depends on
        // the fitToContainer call that layoutPages makes after adding and on each resize.
        setLayout(null);
        setOpaque(true);
        setBackground(Color.DARK_GRAY);

        addComponentListener(this);

        // Settings must load before addPage because the first page is configured from these fields
        // by applySettings.
        loadSettings();
        addPage();
        // addPage has already selected index 0 when nothing was selected, so in that case this
        // call finds the index unchanged and does nothing.
        setSelectedIndex(0);
    }

    // ===== Manage Settings =====

    /**
     * Load previously used application settings.
     */
    public void loadSettings() {
        // Nothing here reaches existing pages; only a page later set up with applySettings sees
        // the loaded values.
        paperSize = ViewerSettings.getInstance().getBookletSheetSizeId();
        paperWidth = ViewerSettings.getInstance().getBookletSheetWidthMm();
        paperHeight = ViewerSettings.getInstance().getBookletSheetHeightMm();
        backgroundColor = ViewerSettings.getInstance().getBookletSheetBkgColor();
        columns = ViewerSettings.getInstance().getBookletImageRows();
        rows = ViewerSettings.getInstance().getBookletImageCols();

        // Mode 0 takes margins, header and footer from the stored booklet settings and reuses the
        // sheet background for the page; any other mode only sets the page background to the
        // empty-image color.
        if (dataSource.getLayoutMode() == 0) {
            pageBackground = backgroundColor;
            marginTop = ViewerSettings.getInstance().getBookletMarginLeftMm();
            marginBottom = ViewerSettings.getInstance().getBookletMarginRightMm();
            marginLeft = ViewerSettings.getInstance().getBookletMarginTopMm();
            marginRight = ViewerSettings.getInstance().getBookletMarginBottomMm();
            autoFit = ViewerSettings.getInstance().isBookletHeaderTextEnabled();
            headerFont = ViewerSettings.getInstance().getBookletHeaderTextFont();
            headerColor = ViewerSettings.getInstance().getBookletHeaderTextColor();
            headerText = ViewerSettings.getInstance().getBookletHeaderText();
            headerVisible = ViewerSettings.getInstance().isBookletHeaderImageEnabled();
            headerHeight = ViewerSettings.getInstance().getBookletHeaderImageHeightMm();
            headerSubtitle = ViewerSettings.getInstance().getBookletHeaderImagePathname();
            headerSubtitleVisible = ViewerSettings.getInstance().isBookletFooterTextEnabled();
            footerFont = ViewerSettings.getInstance().getBookletFooterTextFont();
            footerColor = ViewerSettings.getInstance().getBookletFooterTextColor();
            footerText = ViewerSettings.getInstance().getBookletFooterText();
            footerVisible = ViewerSettings.getInstance().isBookletFooterImageEnabled();
            footerHeight = ViewerSettings.getInstance().getBookletFooterImageHeightMm();
            footerSubtitle = ViewerSettings.getInstance().getBookletFooterImagePathname();
        }
        else {
            pageBackground = ViewerSettings.getInstance().getBookletEmptyImgBkgColor();
        }
    }

    /**
     * Store the current settings for later calls to loadSettings().
     */
    public void saveSettings() {
        // Writes the whole state rather than the changed value, so each setter that calls it
        // rewrites every stored value for the current layout mode.
        ViewerSettings.getInstance().setBookletSheetSizeId(getPaperSize());
        ViewerSettings.getInstance().setBookletSheetSize(getPaperWidth(), getPaperHeight());
        ViewerSettings.getInstance().setBookletSheetBkgColor(getBackgroundColor());
        ViewerSettings.getInstance().setBookletImageRowsCols(getColumns(), getRows());

        // Outside mode 0 the margin, header and footer fields are not written, so changes made to
        // them through their setters are not stored.
        if(dataSource.getLayoutMode() == 0) {
            ViewerSettings.getInstance().setBookletMargins(getMarginTop(), getMarginBottom(), getMarginLeft(), getMarginRight());
            ViewerSettings.getInstance().setBookletHeaderTextEnabled(isAutoFit());
            ViewerSettings.getInstance().setBookletHeaderTextFont(getHeaderFont());
            ViewerSettings.getInstance().setBookletHeaderTextColor(getHeaderColor());
            ViewerSettings.getInstance().setBookletHeaderText(getHeaderText());
            ViewerSettings.getInstance().setBookletHeaderImageEnabled(isHeaderVisible());
            ViewerSettings.getInstance().setBookletHeaderImageHeightMm(getHeaderHeight());
            ViewerSettings.getInstance().setBookletHeaderImagePathname(getHeaderSubtitle());
            ViewerSettings.getInstance().setBookletFooterTextEnabled(isHeaderSubtitleVisible());
            ViewerSettings.getInstance().setBookletFooterTextFont(getFooterFont());
            ViewerSettings.getInstance().setBookletFooterTextColor(getFooterColor());
            ViewerSettings.getInstance().setBookletFooterText(getFooterText());
            ViewerSettings.getInstance().setBookletFooterImageEnabled(isFooterVisible());
            ViewerSettings.getInstance().setBookletFooterImageHeightMm(getFooterHeight());
            ViewerSettings.getInstance().setBookletFooterImagePathname(getFooterSubtitle());
        }
        else {
            ViewerSettings.getInstance().setBookletEmptyImgBkgColor(getPageBackground());
        }
    }

    // ===== Manage Pages =====

    /**
     * Create a new page based on the last page of this controller.
     * In case a page has not been created yet, the currently loaded
     * settings are applied.
     */
    public PrintLayoutPanel2 addPage() {
        PrintLayoutPanel2 page;

        // With pages present the new page comes from copy() of the last page rather than from the
        // controller fields, and initialize runs on it before it is listed.
        if (getPageCount() > 0) {
            page = pages.get(getPageCount() - 1).copy();
            page.initialize();
        }
        else {
            // The very first page is built fresh and configured from the controller fields that
            // loadSettings filled.
            page = new PrintLayoutPanel2(imageViewer, this);
            page.initialize();
            applySettings(page);
        }
        // Added before the selection check so that index 0 is valid when it gets selected.
        pages.add(page);

        // sync the currentPage reference if not already set
        if (selectedIndex < 0) {
            // Index 0 is the first page, which is the one just added only when the list was empty.
            setSelectedIndex(0);
        }
        // Listeners hear the new count after any selection change made above.
        notifyPageCountChanged(pages.size());

        return page;
    }

    /**
     * Puts a copy of the page at idx in front of it, so the original moves to idx + 1; an index
     * outside the list appends through addPage instead. Example: pages [A, B] with B selected,
     * insertPage(1) gives [A, B', B] and B' becomes current.
     */
    public PrintLayoutPanel2 insertPage(int idx) {
        if (idx <0 || idx >= pages.size()) {
            return addPage();
        }
        PrintLayoutPanel2 page = pages.get(idx).copy();
        page.initialize();
        pages.add(idx, page);
        // sync the currentPage reference when inserting at the current index
        if (idx == selectedIndex) {
            int updateIdx = selectedIndex;
            // setSelectedIndex ignores an unchanged index, so clearing it first forces currentPage
            // onto the new copy at the same position, a view rebuild and a selection notification.
            selectedIndex = -1;
            setSelectedIndex(updateIdx);
        }
        notifyPageCountChanged(pages.size());

        return page;
    }

    /**
     * Out-of-range indexes are ignored. The count notification goes out before the selection is
     * updated, so during that callback currentPage can still be the removed page.
     */
    public void removePage(int idx) {
        if (idx < 0 || idx >= getPageCount()) {
            return;
        }

        pages.remove(idx);
        notifyPageCountChanged(pages.size());

        // sync the currentPage reference when removing the current page
        if (idx == selectedIndex) {
            if (selectedIndex > 0) {
                // Removing the selected last page moves the selection to the new last page.
                // Example: [A, B, C] with C selected, removePage(2) selects B at index 1.
                if (selectedIndex >= getPageCount()) {
                    setSelectedIndex(getPageCount() - 1);
                }
                else {
                    // The following page slid into the same index; clearing selectedIndex first
                    // makes setSelectedIndex pick it up and refresh.
                    int updateIdx = selectedIndex;
                    selectedIndex = -1;
                    setSelectedIndex(updateIdx);
                }
            }
            else if (getPageCount() > 0) {
                // Index 0 was removed and pages remain, so the page now at index 0 is forced into
                // the view.
                int updateIdx = 0;
                selectedIndex = -1;
                setSelectedIndex(updateIdx);
            }
            else {
                // The only page was removed; selecting -1 nulls currentPage and empties the view.
                setSelectedIndex(-1);
            }
        }
        else if (idx < selectedIndex) {
            // The current page shifted down by one; keep the index in step with it.
            selectedIndex--;
        }
    }

    /**
     * An empty list is left alone, with no notification. Otherwise the count 0 is announced first,
     * then the selection drops to -1 and the view empties.
     */
    public void clearPages() {
        if (pages.size() > 0) {
            pages.clear();
            notifyPageCountChanged(pages.size());
            setSelectedIndex(-1);
        }
    }

    /**
     * Stops at index 0; with nothing selected (-1) it does nothing.
     */
    public void selectPrevious() {
        if (selectedIndex > 0) {
            int prevIdx = selectedIndex;
            setSelectedIndex(prevIdx - 1);
        }
    }

    /**
     * Stops at the last page; from -1 it selects page 0 whenever a page exists, because -1 < size
     * - 1 holds for any non-empty list.
     */
    public void selectNext() {
        if (selectedIndex < pages.size() - 1) {
            int nextIdx = selectedIndex;
            setSelectedIndex(nextIdx + 1);
        }
    }

    public ImagePanel getFilter() {
        return filter;
    }

    /**
     * Only a change, compared null-safely, is pushed to every page through selectCell; passing
     * null while a filter is set hands null to each page.
     */
    public void setFilter(final ImagePanel filter) {
        if (!ObjectUtil.equalsNullSafe(this.filter, filter)) {
            this.filter = filter;
            for (int i = 0; i < pages.size(); i++) {
                pages.get(i).selectCell(this.filter);
            }
        }
    }

    /**
     * Apply the current layout settings to the given page.
     * @param page the page to set up
     */
    public void applySettings(PrintLayoutPanel2 page) {

        // Within this class only addPage calls this, for the first page; copied pages see later
        // controller changes only if this is called on them again. Orientation is not stored but
        // derived from the current width and height.
        page.setStandardSize(getPaperSize());
        page.setPageSize(getPaperWidth(), getPaperHeight());
        page.setMargins(getMarginTop(), getMarginBottom(), getMarginLeft(), getMarginRight());
        page.setOrientation(getOrientation());

        page.setBackgroundColor(getBackgroundColor());
        page.setFrameColor(getPageBackground());
        page.setGrid(getColumns(), getRows());

        page.setHeaderVisible(isAutoFit());
        page.setHeaderFont(getHeaderFont());
        page.setHeaderColor(getHeaderColor());
        page.setHeaderText(getHeaderText());
        page.setHeaderImageVisible(isHeaderVisible());
        page.setHeaderImageHeight(getHeaderHeight());
        page.setHeaderImagePath(getHeaderSubtitle());

        page.setFooterVisible(isHeaderSubtitleVisible());
        page.setFooterFont(getFooterFont());
        page.setFooterColor(getFooterColor());
        page.setFooterText(getFooterText());
        page.setFooterImageVisible(isFooterVisible());
        page.setFooterImageHeight(getFooterHeight());
        page.setFooterImagePath(getFooterSubtitle());
    }

    /**
     * Visits every cell of every page in order and appends each distinct study UID once, joined by
     * "-". Example: cells showing studies X, Y, X give "Study_X-Y"; with no images, or none
     * carrying a dataset, the result is just "Study_".
     */
    public String buildStudyName() {
        String studyName = "Study_";
        // Records the UIDs already appended so repeats are skipped.
        ArrayList<String> seriesList = new ArrayList<>();

        for (PrintLayoutPanel2 page : pages) {
            for (ImageDisplayPanel cell : page.getCells()) {
                DicomImage img = cell.getDisplayedImage();
                if (img != null) {
                    DicomObject dicomObj = img.getDataset();
                    if (dicomObj != null && !seriesList.contains(dicomObj.getStudyUidCached())) {
                        if (!seriesList.isEmpty())
                            studyName += "-";
                        studyName += dicomObj.getStudyUidCached();
                        seriesList.add(dicomObj.getStudyUidCached());
                    }
                }
            }
        }

        return studyName;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Constructs a page format from the current page settings.
     */
    public PageFormat createPageFormat() {
        // Converts millimetres to the 1/72 inch units Paper uses as mm / 25.4 * 72; the double
        // literal 25.4 keeps 1/25.4 a floating-point value. Example: A4 portrait 210 x 297 mm
        // gives about 595.3 x 841.9 points, and a 5 mm margin about 14.2 points.
        PageFormat format = new PageFormat();
        Paper paper = new Paper();

        // Landscape means paperWidth > paperHeight, so the Paper gets the shorter side as width
        // and LANDSCAPE rotates it; PageFormat then reports width and height swapped back.
        if (getOrientation() == 1) {
            // landscape sheet
            format.setOrientation(PageFormat.LANDSCAPE);

            // in Java Paper size is defined in 1/72 inch units, hence the complicated conversion:
            paper.setSize(getPaperHeight() * (1/25.4) * 72,
                    getPaperWidth() * (1/25.4) * 72);
            paper.setImageableArea(getMarginLeft() * (1/25.4) * 72,
                    getMarginTop() * (1/25.4) * 72,
                    (getPaperHeight() - getMarginLeft() - getMarginRight()) * (1/25.4) * 72,
                    (getPaperWidth() - getMarginTop() - getMarginBottom()) * (1/25.4) * 72);
        }
        else {
            // portrait sheet
            format.setOrientation(PageFormat.PORTRAIT);

            paper.setSize(getPaperWidth() * (1/25.4) * 72,
                    getPaperHeight() * (1/25.4) * 72);
            paper.setImageableArea(getMarginTop() * (1/25.4) * 72,
                    getMarginLeft() * (1/25.4) * 72,
                    (getPaperWidth() - getMarginTop() - getMarginBottom()) * (1/25.4) * 72,
                    (getPaperHeight() - getMarginLeft() - getMarginRight()) * (1/25.4) * 72);
        }

        // apply the updated paper format to assign back to the page format instance
        format.setPaper(paper);
        return format;
    }

    public double getMarginLeft() {
        return marginLeft;
    }

    public double getMarginRight() {
        return marginRight;
    }

    public double getMarginTop() {
        return marginTop;
    }

    public double getMarginBottom() {
        return marginBottom;
    }

    public int getPaperSize() {
        return paperSize;
    }

    public double getPaperWidth() {
        return paperWidth;
    }

    public double getPaperHeight() {
        return paperHeight;
    }

    // 0 = portrait, 1 = landscape
    public int getOrientation() {
        // A square sheet counts as portrait because of >=, e.g. 240 x 240 mm gives 0.
        return (paperHeight >= paperWidth) ? 0 : 1;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public Color getPageBackground() {
        return pageBackground;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public boolean isAutoFit() {
        return autoFit;
    }

    public Font getHeaderFont() {
        return headerFont;
    }

    public Color getHeaderColor() {
        return headerColor;
    }

    public String getHeaderText() {
        return headerText;
    }

    public boolean isHeaderVisible() {
        return headerVisible;
    }

    public double getHeaderHeight() {
        return headerHeight;
    }

    public String getHeaderSubtitle() {
        return headerSubtitle;
    }

    public boolean isHeaderSubtitleVisible() {
        return headerSubtitleVisible;
    }

    public Font getFooterFont() {
        return footerFont;
    }

    public Color getFooterColor() {
        return footerColor;
    }

    public String getFooterText() {
        return footerText;
    }

    public boolean isFooterVisible() {
        return footerVisible;
    }

    public double getFooterHeight() {
        return footerHeight;
    }

    public String getFooterSubtitle() {
        return footerSubtitle;
    }

    // Print Parameters

    public void setTitle(String value) {
        title = value;
    }

    public void setModality(String value) {
        modality = value;
    }

    public void setFilmType(String value) {
        filmType = value;
    }

    public void setProcessorName(String value) {
        processorName = value;
    }

    public void setCopies(int value) {
        copies = value;
    }

    // Setup Parameters

    public void setPaperDimensions(double newWidth, double newHeight) {
        // Saves even when the values are unchanged and does not touch existing pages; orientation
        // needs no separate update since getOrientation reads these two values.
        this.paperWidth = newWidth;
        this.paperHeight = newHeight;

        saveSettings();
    }

    /**
     * Exact double comparison decides whether anything changed; only then are all four replaced
     * and settings saved.
     */
    public void setMargins(double top, double bottom, double left, double right) {
        if (
                marginTop != top ||
                marginBottom != bottom ||
                marginLeft != left ||
                marginRight != right
        ) {
            marginTop = top;
            marginBottom = bottom;
            marginLeft = left;
            marginRight = right;

            saveSettings();
        }
    }

    /**
     * Stores the paper size and margins of the given page format, converted to mm.
     * @param pageFormat the new page format
     */
    public void setPageFormat(PageFormat pageFormat) {
        // Points convert back to mm as pt / 72 * 25.4, using the PageFormat getters, which already
        // reflect its orientation. The first two margins come from the horizontal imageable extent
        // and the last two from the vertical. Example: width 612 pt with imageable x 72 and width
        // 468 gives 215.9 mm paper and first margins of 25.4 and 215.9 - 25.4 - 165.1 = 25.4 mm.
        setPaperDimensions(
                pageFormat.getWidth() / 72.0 * 25.4,
                pageFormat.getHeight() / 72.0 * 25.4
        );
        setMargins(
                pageFormat.getImageableX() / 72.0 * 25.4,
                (pageFormat.getWidth() / 72.0 * 25.4) - (pageFormat.getImageableX() / 72.0 * 25.4) - (pageFormat.getImageableWidth() / 72.0 * 25.4),
                pageFormat.getImageableY() / 72.0 * 25.4,
                (pageFormat.getHeight() / 72.0 * 25.4) - (pageFormat.getImageableY() / 72.0 * 25.4) - (pageFormat.getImageableHeight() / 72.0 * 25.4)
        );
    }

    /**
     * Acts only when the code differs; the closing save runs in every case. Example: a 297 x 210
     * mm landscape sheet switched to code 11 becomes 297 x 420, then 420 x 297 after the swap.
     */
    public void setPaperSize(int size) {
        boolean landscape;

        if (paperSize != size) {
            // Must be read before the dimensions below change, since each table entry is
            // portrait-shaped and would change the answer.
            landscape = getOrientation() == 1;
            paperSize = size;

            switch (paperSize) {
                case 0:         // 8 x 10 in
                    setPaperSizeInches(8, 10);
                    break;
                case 1:         // 8.5 x 11 in
                    setPaperSizeInches(8.5, 11);
                    break;
                case 2:         // 10 x 12 in
                    setPaperSizeInches(10, 12);
                    break;
                case 3:         // 10 x 14 in
                    setPaperSizeInches(10, 14);
                    break;
                case 4:         // 11 x 14 in
                    setPaperSizeInches(11, 14);
                    break;
                case 5:         // 11 x 17 in
                    setPaperSizeInches(11, 17);
                    break;
                case 6:         // 14 x 14 in
                    setPaperSizeInches(14, 14);
                    break;
                case 7:         // 14 x 17 in
                    setPaperSizeInches(14, 17);
                    break;
                case 8:         // 240 x 240 mm
                    setPaperDimensions(240, 240);
                    break;
                case 9:         // 240 x 300 mm
                    setPaperDimensions(240, 300);
                    break;
                case 10:        // A4
                    setPaperDimensions(210, 297);
                    break;
                case 11:        // A3
                    setPaperDimensions(297, 420);
                    break;
                // Unknown codes get A4 dimensions while paperSize keeps the unknown code.
                default:        // A4
                    setPaperDimensions(210, 297);
                    break;
            }

            // Square sizes, codes 6 and 8, stay unswapped because ensureOrientation only swaps
            // unequal sides.
            if (landscape)
                ensureOrientation(1);
        }

        saveSettings();
    }

    /**
     * Example: 8.5 x 11 in becomes 215.9 x 279.4 mm.
     */
    public void setPaperSizeInches(double width, double height) {
        setPaperDimensions(width * 25.4, height * 25.4);
    }

    // swaps width and height if needed; orientation 0 = portrait, 1 = landscape
    public void ensureOrientation(int orientation) {
        // Swaps only on a strict mismatch; equal sides are left alone for either orientation.
        if ((orientation == 0 && paperWidth > paperHeight)
                || (orientation == 1 && paperWidth < paperHeight))
        {
            // The old width is held so the swap goes through setPaperDimensions in one call, which
            // also saves.
            double value = paperWidth;
            setPaperDimensions(paperHeight, value);
        }
    }

    /**
     * Like the other layout setters below, this changes only the field and rewrites the stored
     * settings; pages already created keep their values.
     */
    public void setBackgroundColor(Color color) {
        this.backgroundColor = color;

        saveSettings();
    }

    public void setHeaderFont(Font font) {
        this.headerFont = font;

        saveSettings();
    }

    /**
     * In layout mode 0 the flag is stored as the header-text-enabled setting.
     */
    public void setAutoFit(boolean flag) {
        this.autoFit = flag;

        saveSettings();
    }

    public void setHeaderHeight(double headerHeight) {
        this.headerHeight = headerHeight;

        saveSettings();
    }

    public void setPageBackground(Color color) {
        this.pageBackground = color;

        saveSettings();
    }

    /**
     * Stored through setBookletImageRowsCols(columns, rows) in every layout mode; no page grid
     * changes here.
     */
    public void setColumnsAndRows(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;

        saveSettings();
    }

    public void setHeaderColor(Color color) {
        this.headerColor = color;

        saveSettings();
    }

    public void setHeaderText(String newText) {
        headerText = newText;

        saveSettings();
    }

    public void setHeaderVisible(boolean flag) {
        this.headerVisible = flag;

        saveSettings();
    }

    public void setHeaderSubtitle(String subtitle) {
        this.headerSubtitle = subtitle;

        saveSettings();
    }

    public void setHeaderSubtitleVisible(boolean flag) {
        this.headerSubtitleVisible = flag;

        saveSettings();
    }

    public void setFooterFont(Font font) {
        this.footerFont = font;

        saveSettings();
    }

    public void setFooterColor(Color color) {
        this.footerColor = color;

        saveSettings();
    }

    public void setFooterText(String newText) {
        footerText = newText;

        saveSettings();
    }

    public void setFooterVisible(boolean flag) {
        this.footerVisible = flag;

        saveSettings();
    }

    public void setFooterHeight(double footerHeight) {
        this.footerHeight = footerHeight;

        saveSettings();
    }

    public void setFooterSubtitle(String footerSubtitle) {
        this.footerSubtitle = footerSubtitle;

        saveSettings();
    }

    /**
     * Show the currently selected page in this panel.
     */
    public void refreshView() {
        // Removes whatever was shown before adding the current page, so refreshView leaves at most
        // one child; with no page selected the panel repaints as the dark background set in
        // attach.
        removeAll();

        if (currentPage != null) {
            add(currentPage);
            layoutPages();
        }

        repaint();
    }

    /**
     * Assumes a current page exists; both callers check for null first.
     */
    protected void layoutPages() {
        currentPage.fitToContainer(this);
    }

    public PrintComposerPanel getDataSource() {
        return dataSource;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public PrintLayoutPanel2 getCurrentPage() {
        return currentPage;
    }

    /**
     * Returns null instead of throwing for an index outside the list, which lets the fill methods
     * detect that they ran past the last page.
     */
    public PrintLayoutPanel2 getPage(int idx) {
        return idx >= 0 && idx < pages.size() ? pages.get(idx) : null;
    }

    public int getPageCount() {
        return pages.size();
    }

    /**
     * An unchanged index returns at once, which is why other methods reset selectedIndex to -1
     * before reselecting. An index outside the list is still stored but leaves currentPage null;
     * e.g. 5 with three pages shows nothing. Listeners then get the old page, the new page and the
     * index.
     */
    public void setSelectedIndex(int pageIdx) {
        if (selectedIndex != pageIdx) {
            PrintLayoutPanel2 oldPage = currentPage;
            selectedIndex = pageIdx;

            // Sync the current page with the selected index
            if (selectedIndex >= 0 && selectedIndex < pages.size()) {
                currentPage = pages.get(selectedIndex);
            } else {
                currentPage = null;
            }
            // reset the filter for the new page:
            setFilter((ImagePanel)null);
            refreshView();
            notifySelectionChanged(oldPage, currentPage, selectedIndex);
        }
    }

    /**
     * Unlike setFilter, the filter is neither stored nor compared; null is ignored and any other
     * filter goes to the cells of every page.
     */
    public void applyFilter(ImagePanel filter) {
        if (filter == null) return;

        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).applyToCells(filter);
        }
    }

    // ===== Listener management =====

    @Override
    public void componentResized(final ComponentEvent e) {
        // Refits the visible page to the new panel size, which the null layout would not do.
        if (currentPage != null) {
            layoutPages();
        }
    }

    @Override
    public void componentMoved(final ComponentEvent e) { }

    @Override
    public void componentShown(final ComponentEvent e) { }

    @Override
    public void componentHidden(final ComponentEvent e) { }

    /**
     * No duplicate check: adding the same listener twice keeps two entries and it is called twice
     * per event.
     */
    public void addListener(PrintLayoutListener l) {
        synchronized (listeners) {
            listeners.add(new WeakReference<PrintLayoutListener>(l));
        }
    }

    /**
     * Walks one entry per locked step, dropping cleared references without advancing the index
     * because the next entry shifts into that slot. Only the first entry equal to l is removed.
     */
    public void removeListener(PrintLayoutListener l) {
        boolean cont = true;
        int idx = 0;
        while (cont) {
            PrintLayoutListener listener = null;

            synchronized (listeners) {
                if (idx < listeners.size()) {
                    listener = listeners.get(idx).get();
                    if (listener != null) {
                        if (listener.equals(l)) {
                            listeners.remove(idx);
                            cont = false;
                        }
                        idx++;
                    } else {
                        listeners.remove(idx);
                    }
                } else {
                    cont = false;
                }
            }
        }
    }

    // ===== Layout Management =====

    public void fitToImage() {
        // Uses the selected series panel, or else the study panel when exactly one is shown; with
        // neither, nothing happens.
        ScreenDisplayPanel display = dataSource.getSeries();
        DisplayItem item = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();

        if (item == null) {
            ArrayList<DisplayItem> studies = display.getStudyPanels();
            if (studies != null && studies.size() == 1) {
                item = studies.get(0);
            }
        }

        if (item != null) {
            // This local hides the field, so the page filled below is whichever page insertPage
            // returned.
            PrintLayoutPanel2 currentPage = getCurrentPage();

            // A missing or occupied current page gets a copy inserted at the selected index;
            // insertPage reselects that index, so the copy becomes current, and with nothing
            // selected (-1) it falls back to addPage.
            if (currentPage == null || !currentPage.isEmpty()) {
                currentPage = insertPage(selectedIndex);
            }

            // A single-cell item takes its grid from its first multi-image panel; otherwise the
            // item's own column and row counts are used.
            if (item.getColumnCount() <= 1 && item.getRowCount() <= 1) {
                MultiImagePanel p = item.getMultiImagePanel(0);
                currentPage.setGrid(p.getRows(), p.getColumns());
            }
            else {
                currentPage.setGrid(item.getColumnCount(), item.getRowCount());
            }
            currentPage.assignImages(item);
        }
    }

    /**
     * Takes the selected image, or else the first image of the first series of the only displayed
     * study, then spreads every image of that image's series over pages starting at the selected
     * page, or page 0 when nothing is selected.
     */
    public void fillFromImages() {
        ScreenDisplayPanel display = dataSource.getSeries();
        DicomImage image = ImageViewer.getInstance().getDisplayManager().getSelectedImage();

        if (image == null) {
            ArrayList<DisplayItem> studies = display.getStudyPanels();
            if (studies != null && studies.size() == 1) {
                DisplayItem item = studies.get(0);
                Study study = item.getStudy();
                if (study != null && study.getSeriesCount() > 0) {
                    Series series = study.getSeries(0);
                    if (series != null && series.getImageCount() > 0) {
                        image = series.getImage(0);
                    }
                }
            }
        }

        if (image != null) {
            Series series = image.getSeries();
            if (series != null) {
                PrintLayoutPanel2 currentPage = null;
                int idx = getSelectedIndex();
                if (idx < 0) {
                    idx = 0;
                }

                ArrayList<DicomImage> images = new ArrayList<DicomImage>();
                series.addAllImages(images);
                int pos = 0;

                // Each pass reuses the page at idx if it is empty and otherwise inserts a copy
                // there; past the end getPage gives null and insertPage appends, so the new page
                // still lands at idx. fillCells reports how many images it took, advancing pos;
                // e.g. if it takes 6 of 10, the next page starts at image 6.
                while (pos < images.size()) {
                    currentPage = getPage(idx);
                    if (currentPage == null || !currentPage.isEmpty()) {
                        currentPage = insertPage(idx);
                        // Inserted pages are fitted to this panel before being filled.
                        currentPage.fitToContainer(this);
                    }

                    pos += currentPage.fillCells(images, pos);
                    idx++;
                }
            }
        }
    }

    /**
     * Same image choice and page walk as fillFromImages, but the list comes from study.fillImages
     * for the study of the chosen image's series.
     */
    public void fillFromStudy() {
        ScreenDisplayPanel display = dataSource.getSeries();
        DicomImage image = ImageViewer.getInstance().getDisplayManager().getSelectedImage();

        if (image == null) {
            ArrayList<DisplayItem> studies = display.getStudyPanels();
            if (studies != null && studies.size() == 1) {
                DisplayItem item = studies.get(0);
                Study study = item.getStudy();
                if (study != null && study.getSeriesCount() > 0) {
                    Series series = study.getSeries(0);
                    if (series != null && series.getImageCount() > 0) {
                        image = series.getImage(0);
                    }
                }
            }
        }

        if (image != null) {
            Series series = image.getSeries();
            if (series != null) {
                Study study = series.getStudy();
                PrintLayoutPanel2 currentPage = null;
                int idx = getSelectedIndex();
                if (idx < 0) {
                    idx = 0;
                }

                ArrayList<DicomImage> images = new ArrayList<DicomImage>();
                study.fillImages(images);
                int pos = 0;

                while (pos < images.size()) {
                    currentPage = getPage(idx);
                    if (currentPage == null || !currentPage.isEmpty()) {
                        currentPage = insertPage(idx);
                        currentPage.fitToContainer(this);
                    }

                    pos += currentPage.fillCells(images, pos);
                    idx++;
                }
            }
        }
    }

    /**
     * Fills the pages, starting at the selected one, with the images collected
     * by the study of the selected image.
     */
    public void fillFromSeriesList() {
        ScreenDisplayPanel display = dataSource.getSeries();
        DicomImage image = ImageViewer.getInstance().getDisplayManager().getSelectedImage();

        if (image == null) {
            ArrayList<DisplayItem> studies = display.getStudyPanels();
            if (studies != null && studies.size() == 1) {
                DisplayItem item = studies.get(0);
                Study study = item.getStudy();
                if (study != null && study.getSeriesCount() > 0) {
                    Series series = study.getSeries(0);
                    if (series != null && series.getImageCount() > 0) {
                        image = series.getImage(0);
                    }
                }
            }
        }

        if (image != null) {
            Series series = image.getSeries();
            if (series != null) {
                Study study = series.getStudy();
                PrintLayoutPanel2 currentPage = null;
                int idx = getSelectedIndex();
                if (idx < 0) {
                    idx = 0;
                }

                ArrayList<DicomImage> images = new ArrayList<DicomImage>();
                // Only this source list differs from fillFromStudy.
                study.fillSeriesExtra(images);
                int pos = 0;

                while (pos < images.size()) {
                    currentPage = getPage(idx);
                    if (currentPage == null || !currentPage.isEmpty()) {
                        currentPage = insertPage(idx);
                        currentPage.fitToContainer(this);
                    }
                    pos += currentPage.fillCells(images, pos);
                    idx++;
                }
            }
        }
    }

    /**
     * Builds the same list as fillFromSeriesList but puts it all on the current page, resizing
     * that page's grid instead of spreading the images over pages. Without a current page nothing
     * changes.
     */
    public void autoArrange() {
        ScreenDisplayPanel display = dataSource.getSeries();
        DicomImage image = ImageViewer.getInstance().getDisplayManager().getSelectedImage();

        if (image == null) {
            ArrayList<DisplayItem> studies = display.getStudyPanels();
            if (studies != null && studies.size() == 1) {
                DisplayItem item = studies.get(0);
                Study study = item.getStudy();
                if (study != null && study.getSeriesCount() > 0) {
                    Series series = study.getSeries(0);
                    if (series != null && series.getImageCount() > 0) {
                        image = series.getImage(0);
                    }
                }
            }
        }

        if (image != null) {
            Series series = image.getSeries();
            if (series != null) {
                Study study = series.getStudy();
                PrintLayoutPanel2 currentPage = null;
                int idx = getSelectedIndex();
                if (idx < 0) {
                    idx = 0;
                }

                ArrayList<DicomImage> images = new ArrayList<DicomImage>();
                study.fillSeriesExtra(images);
                int pos = 0;

                currentPage = getCurrentPage();
                if (currentPage != null) {
                    // refreshCells runs before the grid changes and the cells are filled from
                    // image 0.
                    currentPage.refreshCells();

                    // choose a grid just large enough for all images
                    final int len = images.size();
                    // The table takes the first listed grid whose cell count reaches the image
                    // count, e.g. 7 images give 4 x 2 and 10 give 4 x 3; before the swap columns
                    // are never fewer than rows.
                    int cols = 1;
                    int rows = 1;
                    if (len <= 1) {
                        cols = 1;
                        rows = 1;
                    } else if (len <= 2) {
                        cols = 2;
                        rows = 1;
                    } else if (len <= 4) {
                        cols = 2;
                        rows = 2;
                    } else if (len <= 6) {
                        cols = 3;
                        rows = 2;
                    } else if (len <= 8) {
                        cols = 4;
                        rows = 2;
                    } else if (len <= 9) {
                        cols = 3;
                        rows = 3;
                    } else if (len <= 12) {
                        cols = 4;
                        rows = 3;
                    } else if (len <= 15) {
                        cols = 5;
                        rows = 3;
                    } else if (len <= 16) {
                        cols = 4;
                        rows = 4;
                    } else if (len <= 20) {
                        cols = 5;
                        rows = 4;
                    } else if (len <= 24) {
                        cols = 6;
                        rows = 4;
                    } else if (len <= 25) {
                        cols = 5;
                        rows = 5;
                    } else if (len <= 30) {
                        cols = 6;
                        rows = 5;
                    } else if (len <= 36) {
                        cols = 6;
                        rows = 6;
                    } else if (len <= 49) {
                        cols = 7;
                        rows = 7;
                    } else if (len <= 64) {
                        cols = 8;
                        rows = 8;
                    } else if (len <= 81) {
                        cols = 9;
                        rows = 9;
                    } else if (len <= 100) {
                        cols = 10;
                        rows = 10;
                    }
                    // landscape page: swap columns and rows
                    if (currentPage.getOrientation() == 1) {
                        // Example: 10 images on a landscape page end up as 3 columns by 4 rows.
                        int z = cols;
                        cols = rows;
                        rows = z;
                    }
                    currentPage.setGrid(cols, rows);
                    // The return value is ignored, so images beyond the grid's cells go to no
                    // other page.
                    currentPage.fillCells(images, pos);
                }
            }
        }
    }

    // ===== listener notifications =====

    protected void notifyPageCountChanged(int pageCount) {
        // The lock covers only reading one entry; the callback runs after it is released. Cleared
        // references are removed in place without advancing idx.
        boolean cont = true;
        int idx = 0;
        while (cont) {
            PrintLayoutListener listener = null;
            synchronized (listeners) {
                if (idx < listeners.size()) {
                    listener = listeners.get(idx).get();
                    if (listener != null) {
                        idx++;
                    } else {
                        listeners.remove(idx);
                    }
                } else {
                    cont = false;
                }
            }
            if (listener != null) {
                listener.onPageCountChanged(this, pageCount);
            }
        }
    }

    /**
     * Same walk as notifyPageCountChanged; prevPanel is null on the first selection and
     * currentPanel is null when the selection is cleared or out of range.
     */
    protected void notifySelectionChanged(PrintLayoutPanel2 prevPanel, PrintLayoutPanel2 currentPanel, int index) {
        boolean cont = true;
        int idx = 0;
        while (cont) {
            PrintLayoutListener listener = null;
            synchronized (listeners) {
                if (idx < listeners.size()) {
                    listener = listeners.get(idx).get();
                    if (listener != null) {
                        idx++;
                    } else {
                        listeners.remove(idx);
                    }
                } else {
                    cont = false;
                }
            }
            if (listener != null) {
                listener.onSelectedPageChanged(this, prevPanel, currentPanel, index);
            }
        }
    }

    // ===== implementation of FilmParameters =====

    @Override
    public String getFilmOrientation() {
        // built from the series shown in the cells of all pages
        return buildStudyName();
    }

    @Override
    public String getMediumType() {
        return modality;
    }

    @Override
    public String getPriority() {
        return filmType;
    }

    @Override
    public String getFilmSize() {
        return processorName;
    }

    @Override
    public int getNumberOfCopies() {
        return copies;
    }

    /**
     * One film box per page, so film indexes are page indexes; the indexed getters below throw
     * IndexOutOfBoundsException from ArrayList.get for an index outside 0 to getFilmBoxCount() -
     * 1.
     */
    @Override
    public int getFilmBoxCount() {
        return pages.size();
    }

    @Override
    public String getImageDisplayFormat(int index) {
        return pages.get(index).getLayoutName();
    }

    @Override
    public String getMagnificationType(int index) {
        return pages.get(index).getStandardSizeName();
    }

    @Override
    public String getPolarity(int index) {
        return pages.get(index).getOrientationName();
    }

    @Override
    public String getBorderDensity(int index) {
        return pages.get(index).getScalingMode();
    }

    @Override
    public String getEmptyImageDensity(int index) {
        return pages.get(index).getRenderQuality();
    }

    @Override
    public String getMinDensity(int index) {
        return pages.get(index).getBackgroundColorName();
    }

    @Override
    public String getMaxDensity(int index) {
        return pages.get(index).getFrameColorName();
    }

    @Override
    public int getRows(int index) {
        return pages.get(index).getGridMode();
    }

    @Override
    public int getColumns(int index) {
        return pages.get(index).getDpi();
    }

    @Override
    public String getSmoothingType(int index) {
        return pages.get(index).getPrintMode();
    }

    @Override
    public String getConfigurationInformation(int index) {
        return pages.get(index).getLabel();
    }

    /**
     * positionIndex picks a cell on the page chosen by filmIndex; what an empty cell yields is up
     * to getCellImage.
     */
    @Override
    public RenderedImage getImage(int filmIndex, int positionIndex) {
        return pages.get(filmIndex).getCellImage(positionIndex);
    }

    // ===== implementation of Pageable =====

    @Override
    public int getNumberOfPages() {
        return getPageCount();
    }

    @Override
    public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
        // Listed pages supply their own format; an index past the last page gets one built from
        // the controller settings instead of an exception.
        return pageIndex < getPageCount() ?
            getPage(pageIndex).getPageFormat() :
            createPageFormat();
    }

    @Override
    public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
        // The page panel itself is returned as the Printable; past the last page the result is
        // null.
        return pageIndex < getPageCount() ? getPage(pageIndex) : null;
    }
}
