/*
 * Swing panel that edits per-page print settings and keeps them in step with a ViewerController
 * and its current PrintLayoutPanel2 page. The form of combo boxes, spinners and a text field sits
 * in filmBoxPanel, which is shown only inside a movable popup opened from one of three buttons;
 * the other two buttons copy the current page's settings onto every page and open the print
 * composer. User edits run through the on...Chosen handlers into push...ToModel methods, which
 * write to the current page. Display mode, orientation, size and the two colors also go through
 * push...ToController methods. Changes coming the other way arrive as page-selection and overlay
 * callbacks, which run refresh methods that copy page values into the widgets, most of them with
 * the widget's listeners detached so the copy is not pushed straight back. The controller field is
 * the shared state, and register must be called before these callbacks arrive.
 */
package app.viewer;

import com.jidesoft.combobox.ColorExComboBox;
import com.jidesoft.popup.JidePopup;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.widgets.DisplayModeChooserComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentListener;

/**
 * The configuration panel for the film box settings of the current print page.
 *
 */
public class PrintConfigPanel extends JPanel implements PrintLayoutListener, OverlayRenderer
{
    // <editor-fold defaultstate="collapsed" desc="Static Icons">


    public static final SVGIcon contentIcon;
    /**
     * Shared by every panel instance because the static block below fills all three icons once,
     * when the class loads.
     */
    public static final SVGIcon applyIcon;
    public static final SVGIcon printIcon;

    /**
     * Loads each SVG icon by file name and gives it a square preferred size whose side is the
     * toolbar size from SwingUtils, so the three buttons get icons of equal size.
     */
    static
    {
        Dimension iconSize = new Dimension(SwingUtils.getToolbarSize(), SwingUtils.getToolbarSize());

        contentIcon = SwingUtils.loadSvgIcon("PrintPageContentConfig.svg");
        contentIcon.setPreferredSize(iconSize);

        applyIcon = SwingUtils.loadSvgIcon("PrintApplyPageAttrsToAllPages.svg");
        applyIcon.setPreferredSize(iconSize);

        printIcon = SwingUtils.loadSvgIcon("Printer.svg");
        printIcon.setPreferredSize(iconSize);
    }

    // </editor-fold>

    /* ************************************************************************* */

    // <editor-fold defaultstate="collapsed" desc="ViewerController Binding">

    /*
     * The controller that adapts this panel to the specified page.
     */
    protected ViewerController controller;

    /**
     * Removes this panel from the controller and from whatever page the controller reports as
     * current at call time. onSelectedPageChanged moves the page listener whenever the selection
     * changes, so that page is the one that holds it.
     */
    public void unregister()
    {
        controller.removeListener(this);

        // The current page can be null, so it is checked before the page listener is removed.
        if (controller.getCurrentPage() != null)
            controller.getCurrentPage().removeListener(this);
    }

    /**
     * Subscribes to controller events such as page-count and selection changes, and to the current
     * page. The constructor does not call this, so the owner must call it after construction and
     * pair it with unregister.
     */
    public void register()
    {
        controller.addListener(this);

        if (controller.getCurrentPage() != null)
            controller.getCurrentPage().addListener(this);
    }

    // </editor-fold>

    /* ************************************************************************* */

    // <editor-fold defaultstate="collapsed" desc="Constructor">

    /**
     * Creates new form PrintConfigPanel
     */
    public PrintConfigPanel(ViewerController controller)
    {
        // The controller is stored first because every refresh and push method below reads it.
        // initComponents must run before initPopup, which places filmBoxPanel into the popup.
        // refreshAll runs before pushAllToController so that the controller receives the page's
        // values rather than widget defaults such as A4 and black.
        this.controller = controller;

        // Initialise components
        initComponents();

        // Initialise popup
        initPopup();

        // Load page-specific form data
        refreshAll();

        // Push GUI settings to the model
        pushAllToController();
    }

    // </editor-fold>

    /* ************************************************************************* */

    // <editor-fold defaultstate="collapsed" desc="Popup Methods">

    /*
     * The popup containing the main image content configuration panel
     */
    protected JidePopup popup;

    /**
     * Builds the popup once and puts filmBoxPanel into it. filmBoxPanel is never added to this
     * panel's own layout, so the form can be seen only through this popup. initComponents must
     * already have created filmBoxPanel.
     */
    private void initPopup()
    {
        popup = new JidePopup();
        popup.setFocusable(true);
        popup.setMovable(true);
        // BorderLayout CENTER lets the form fill the popup when the user resizes it, since
        // showMainContentPopup makes the popup resizable.
        popup.getContentPane().setLayout(new BorderLayout());
        popup.getContentPane().add(filmBoxPanel, BorderLayout.CENTER);
    }

    // </editor-fold>

    /* ************************************************************************* */

    // <editor-fold defaultstate="collapsed" desc="Action Methods">

    /**
     * Pushes all the GUI settings to the ViewerController
     */
    protected final void pushAllToController()
    {
        // Pushes only the five settings that the controller has setters for. Trim, magnification,
        // smoothing, the two densities and the text field go only to the page, through their
        // ToModel methods. Callers run this after a refresh, so the values come from the page when
        // one exists and from the widget defaults otherwise.
        pushDisplayModeToController();
        pushOrientationToController();
        pushSizeToController();
        pushBorderColorToController();
        pushEmptyColorToController();
    }

    /**
     * Pushes current display size to the associated page
     */
    protected void pushDisplayModeToModel()
    {
        // Reads rows and columns back from the chooser rather than from the listener arguments and
        // writes them to the page as its grid. With no current page nothing changes.
        PrintLayoutPanel2 currentPage = controller.getCurrentPage();
        if (currentPage != null)
            currentPage.setGrid(
                    ((DisplayModeChooserComboBox) displayModeBox).getRows(),
                    ((DisplayModeChooserComboBox) displayModeBox).getColumns());
    }

    /**
     * Pushes current display size to the ViewerController
     */
    protected void pushDisplayModeToController()
    {
        // Unlike the ToModel variants, this runs even with no current page, because it needs only
        // the controller and the chooser.
        controller.setColumnsAndRows(
                ((DisplayModeChooserComboBox) displayModeBox).getRows(),
                ((DisplayModeChooserComboBox) displayModeBox).getColumns());
    }

    /**
     * Pushes the selected page orientation to the model
     */
    protected void pushOrientationToModel()
    {
        PrintLayoutPanel2 currentPage = controller.getCurrentPage();
        // The page stores the combo's selected index, not its text: 0 is PORTRAIT and 1 is
        // LANDSCAPE, following the model set in initComponents. Reordering those items changes
        // what the page receives.
        if (currentPage != null)
            currentPage.setOrientation(orientationBox.getSelectedIndex());
    }

    /**
     * Pushes the selected page orientation to the ViewerController
     */
    protected void pushOrientationToController()
    {
        // ensureOrientation receives the same index, and it is called even when there is no
        // current page.
        controller.ensureOrientation(orientationBox.getSelectedIndex());
    }

    /**
     * Pushes the selected page size to the model
     */
    protected void pushSizeToModel()
    {
        PrintLayoutPanel2 currentPage = controller.getCurrentPage();
        // The page receives the index into the twelve-item list in initComponents, not the item
        // text. A4 is item 10, so selecting A4 calls setStandardSize(10).
        if (currentPage != null)
            currentPage.setStandardSize(filmSizeBox.getSelectedIndex());
    }

    /**
     * Pushes the selected page size to the ViewerController
     */
    protected void pushSizeToController()
    {
        // setPaperSize receives the same index, for example 10 for A4, whether or not a page is
        // current.
        controller.setPaperSize(filmSizeBox.getSelectedIndex());
    }

    /**
     * Pushes the selected border color to the model
     */
    protected void pushBorderColorToModel()
    {
        // The color from the border widget is written to the page's background color.
        Color selColor = borderColorBox.getSelectedColor();
        PrintLayoutPanel2 currentPage = controller.getCurrentPage();
        // The setter is skipped when the colors already match per equalsNullSafe, so a refresh
        // followed by a push does not call setBackgroundColor again with an unchanged value.
        if (currentPage != null && !ObjectUtil.equalsNullSafe(selColor, currentPage.getBackgroundColor()))
            currentPage.setBackgroundColor(selColor);
    }

    /**
     * Pushes the selected border color to the ViewerController
     */
    protected void pushBorderColorToController()
    {
        // The same border-widget color is compared with the controller's background color and set
        // only when it differs.
        Color selColor = borderColorBox.getSelectedColor();
        if (!ObjectUtil.equalsNullSafe(selColor, controller.getBackgroundColor()))
            controller.setBackgroundColor(selColor);
    }

    /**
     * Pushes the selected empty color to the model
     */
    protected void pushEmptyColorToModel()
    {
        // The color from the empty-image widget is written to the page's frame color.
        // pushEmptyColorToController writes the same color to the controller's page background
        // instead.
        Color selColor = emptyImageColorBox.getSelectedColor();
        PrintLayoutPanel2 currentPage = controller.getCurrentPage();
        if (currentPage != null && !ObjectUtil.equalsNullSafe(selColor, currentPage.getFrameColor()))
            currentPage.setFrameColor(selColor);
    }

    /**
     * Pushes the selected empty color to the ViewerController
     */
    protected void pushEmptyColorToController()
    {
        Color selColor = emptyImageColorBox.getSelectedColor();
        // The setter runs only when equalsNullSafe reports a difference from the controller's page
        // background.
        if (!ObjectUtil.equalsNullSafe(selColor, controller.getPageBackground()))
            controller.setPageBackground(selColor);
    }

    /**
     * Pushes the selected trim parameter to the model
     */
    protected void pushTrimToModel()
    {
        // The selected text itself, "NO" or "YES", becomes the page's print mode, so renaming an
        // item changes the value the page stores.
        String trim = (String) trimBox.getSelectedItem();
        PrintLayoutPanel2 currentPage = controller.getCurrentPage();
        if (currentPage != null)
            currentPage.setPrintMode(trim);
    }

    /**
     * Pushes the selected magnification type to the model
     */
    protected void pushMagnifTypeToModel()
    {
        // The item text (REPLICATE, BILINEAR, CUBIC or NONE) becomes the page's scaling mode.
        // There is no controller counterpart, so this setting stays with the single page.
        String mag = (String) magnifTypeBox.getSelectedItem();
        PrintLayoutPanel2 currentPage = controller.getCurrentPage();
        if (currentPage != null)
            currentPage.setScalingMode(mag);
    }

    /**
     * Pushes the selected smoothing type to the model
     */
    protected void pushSmoothTypeToModel()
    {
        // The item text (SMOOTH, MEDIUM or SHARP) becomes the page's render quality, again for the
        // current page only.
        String smooth = (String) smoothTypeBox.getSelectedItem();
        PrintLayoutPanel2 currentPage = controller.getCurrentPage();
        if (currentPage != null)
            currentPage.setRenderQuality(smooth);
    }

    /**
     * Pushes the minimum density to the model
     */
    protected void pushMinDensToModel()
    {
        // The cast holds because the spinner keeps JSpinner's default number model, which holds
        // Integer values, and refreshMinDens stores only Integer objects. That default model has
        // no bounds, so negative or very large values reach setGridMode unchanged.
        int minDensity = (Integer) minDensSpinner.getValue();
        PrintLayoutPanel2 currentPage = controller.getCurrentPage();
        if (currentPage != null)
            currentPage.setGridMode(minDensity);
    }

    /**
     * Pushes the maximum density to the model
     */
    protected void pushMaxDensToModel()
    {
        // Same cast as the minimum spinner; the value becomes the page's dpi, with no bounds
        // applied.
        int maxDensity = (Integer) maxDensSpinner.getValue();
        PrintLayoutPanel2 currentPage = controller.getCurrentPage();
        if (currentPage != null)
            currentPage.setDpi(maxDensity);
    }

    /**
     * Pushes the <tt>configInfo</tt> to the model
     */
    protected void pushConfigInfoToModel()
    {
        // Called on every document change in the text field, so the page label follows each
        // keystroke. Surrounding whitespace is trimmed: typing "  abc " stores "abc" while the
        // field still shows the spaces.
        String configInfo = configInfoField.getText().trim();
        PrintLayoutPanel2 currentPage = controller.getCurrentPage();
        if (currentPage != null)
            currentPage.setLabel(configInfo);
    }

    // </editor-fold>

    /* ************************************************************************* */

    // <editor-fold defaultstate="collapsed" desc="Update Methods">

    /**
     * Updates all the GUI widgets with the current page settings
     */
    protected final void refreshAll()
    {
        // Refreshes every widget from the current page. With no current page, each refresh returns
        // without changes, and the widgets keep their previous or default values.
        refreshDisplayMode();
        refreshOrientation();
        refreshSize();
        refreshBorderColor();
        refreshEmptyColor();
        refreshTrim();
        refreshMagnifType();
        refreshSmoothType();
        refreshMinDens();
        refreshMaxDens();
        refreshConfigInfo();
    }

    /**
     * Updates the display size widget with the current page settings
     */
    protected void refreshDisplayMode()
    {
        // Stored in a final local, and read once for the null check and again for both the
        // comparison and the update.
        final PrintLayoutPanel2 currentPage = controller.getCurrentPage();

        if (currentPage != null)
        {
            // Compares both dimensions first so that an unchanged page does not reset the chooser.
            if (((DisplayModeChooserComboBox) displayModeBox).getRows() != currentPage.getRows()
                    || ((DisplayModeChooserComboBox) displayModeBox).getColumns() != currentPage.getColumns())
            {
                // Action listeners are removed before setDisplayMode and restored afterwards so
                // that the change is not handled as a user choice. The SizeSelectionListener added
                // in initComponents is separate from these action listeners and is not removed.
                ActionListener[] listeners = SwingUtils.removeActionListeners(displayModeBox);

                ((DisplayModeChooserComboBox) displayModeBox).setDisplayMode(
                        currentPage.getRows(), currentPage.getColumns());

                SwingUtils.restoreActionListeners(displayModeBox, listeners);
            }
        }
    }

    /**
     * Updates the orientation widget with the current page settings
     */
    protected void refreshOrientation()
    {
        PrintLayoutPanel2 currentPage = controller.getCurrentPage();
        // Skips the update when the indices already match. Otherwise, detaching the listeners
        // keeps onOrientationChosen from firing, because that handler would push the value back to
        // both the page and the controller.
        if (currentPage != null && currentPage.getOrientation() != orientationBox.getSelectedIndex())
        {
            ActionListener[] listeners = SwingUtils.removeActionListeners(orientationBox);
            orientationBox.setSelectedIndex(currentPage.getOrientation());
            SwingUtils.restoreActionListeners(orientationBox, listeners);
        }
    }

    /**
     * Updates the film size widget with the current page settings
     */
    protected void refreshSize()
    {
        PrintLayoutPanel2 currentPage = controller.getCurrentPage();

        // getStandardSizeIndex is compared directly with the combo index, so the page's index and
        // the list order in initComponents must agree. For example, page index 10 shows A4.
        if (currentPage != null && filmSizeBox.getSelectedIndex() != currentPage.getStandardSizeIndex())
        {
            ActionListener[] listeners = SwingUtils.removeActionListeners(filmSizeBox);
            filmSizeBox.setSelectedIndex(currentPage.getStandardSizeIndex());
            SwingUtils.restoreActionListeners(filmSizeBox, listeners);
        }
    }

    /**
     * Updates the border color widget with the current page settings
     */
    protected void refreshBorderColor()
    {
        PrintLayoutPanel2 currentPage = controller.getCurrentPage();

        if (currentPage != null)
        {
            // Reads the page's background color, which is the same property pushBorderColorToModel
            // writes, so the border widget round-trips that one property.
            Color cVal = currentPage.getBackgroundColor();
            if (!ObjectUtil.equalsNullSafe(borderColorBox.getSelectedColor(), cVal))
            {
                // Listeners are detached around setSelectedColor so that onBorderColorChosen does
                // not push the same color back to the page and the controller.
                ActionListener[] listeners = SwingUtils.removeActionListeners(borderColorBox);
                borderColorBox.setSelectedColor(cVal);
                SwingUtils.restoreActionListeners(borderColorBox, listeners);
            }
        }
    }

    /**
     * Updates the empty image widget with the current page settings
     */
    protected void refreshEmptyColor()
    {
        PrintLayoutPanel2 currentPage = controller.getCurrentPage();

        if (currentPage != null)
        {
            // Reads the page's frame color, which is the property pushEmptyColorToModel writes.
            Color cVal = currentPage.getFrameColor();
            if (!ObjectUtil.equalsNullSafe(emptyImageColorBox.getSelectedColor(), cVal))
            {
                ActionListener[] listeners = SwingUtils.removeActionListeners(emptyImageColorBox);
                emptyImageColorBox.setSelectedColor(cVal);
                SwingUtils.restoreActionListeners(emptyImageColorBox, listeners);
            }
        }
    }

    /**
     * Updates the trim widget with the current page settings
     */
    protected void refreshTrim()
    {
        PrintLayoutPanel2 currentPage = controller.getCurrentPage();

        if (currentPage != null)
        {
            // Sets the item without comparing it first. A non-editable JComboBox ignores an object
            // that is not in its list, so an unknown print mode leaves the previous selection
            // showing.
            ActionListener[] listeners = SwingUtils.removeActionListeners(trimBox);
            trimBox.setSelectedItem(currentPage.getPrintMode());
            SwingUtils.restoreActionListeners(trimBox, listeners);
        }
    }

    /**
     * Updates the magnification widget with the current page settings
     */
    protected void refreshMagnifType()
    {
        PrintLayoutPanel2 currentPage = controller.getCurrentPage();

        if (currentPage != null)
        {
            ActionListener[] listeners = SwingUtils.removeActionListeners(magnifTypeBox);
            // Same pattern as refreshTrim: an unknown scaling mode leaves the selection unchanged,
            // and detaching the listeners keeps onMagnifTypeChosen from running.
            magnifTypeBox.setSelectedItem(currentPage.getScalingMode());
            SwingUtils.restoreActionListeners(magnifTypeBox, listeners);
        }
    }

    /**
     * Updates the smoothing type widget with the current page settings
     */
    protected void refreshSmoothType()
    {
        PrintLayoutPanel2 currentPage = controller.getCurrentPage();
        if (currentPage != null)
        {
            ActionListener[] listeners = SwingUtils.removeActionListeners(smoothTypeBox);
            // Same pattern for render quality, guarding onSmoothTypeChosen.
            smoothTypeBox.setSelectedItem(currentPage.getRenderQuality());
            SwingUtils.restoreActionListeners(smoothTypeBox, listeners);
        }
    }

    /**
     * Updates the minimum density widget with the current page settings
     */
    protected void refreshMinDens()
    {
        PrintLayoutPanel2 currentPage = controller.getCurrentPage();
        if (currentPage != null)
        {
            // No listeners are detached here. When the page's grid mode differs from the spinner's
            // value, the spinner fires its change listener, and pushMinDensToModel writes that
            // same value back to the page. A matching value fires no event.
            minDensSpinner.setValue(new Integer(currentPage.getGridMode()));
        }
    }

    /**
     * Updates the maximum density widget with the current page settings
     */
    protected void refreshMaxDens()
    {
        PrintLayoutPanel2 currentPage = controller.getCurrentPage();
        if (currentPage != null)
        {
            // Same as refreshMinDens: a changed value runs onMaxDensChanged, which writes the dpi
            // back to the page.
            maxDensSpinner.setValue(new Integer(currentPage.getDpi()));
        }
    }

    /**
     * Updates the <tt>configInfo</tt> widget with the current page settings
     */
    protected void refreshConfigInfo()
    {
        PrintLayoutPanel2 currentPage = controller.getCurrentPage();
        if (currentPage != null)
        {
            // setText replaces the document content as a removal followed by an insertion, and
            // each would call pushConfigInfoToModel. Detaching the document listeners keeps the
            // label from being set briefly to an empty string before the new text.
            DocumentListener[] listeners = SwingUtils.removeDocumentListeners(configInfoField);
            configInfoField.setText(currentPage.getLabel());
            SwingUtils.restoreDocumentListeners(configInfoField, listeners);
        }
    }

    // </editor-fold>

    /* ************************************************************************* */

    // <editor-fold defaultstate="collapsed" desc="Page Change Event Handling">

    @Override
    public void onPageCountChanged(ViewerController source, int newCount)
    {
        // Do nothing
    }

    /**
     * Moves the page listener from oldPage to newPage, then refreshes from
     * controller.getCurrentPage() rather than from newPage, then pushes the result to the
     * controller. Either page can be null; with no new page the widgets keep their values, and
     * those values are still pushed. pageIndex is not read.
     */
    @Override
    public void onSelectedPageChanged(ViewerController source, PrintLayoutPanel2 oldPage, PrintLayoutPanel2 newPage, int pageIndex)
    {
        // Unregister old page
        if (oldPage != null)
            oldPage.removeListener(this);

        // Register new page
        if (newPage != null)
            newPage.addListener(this);

        // Update UI
        refreshAll();

        // Push GUI settings to the model
        pushAllToController();
    }

    // <editor-fold defaultstate="collapsed" desc="OverlayRenderer">

    @Override
    public void moveTo(PrintLayoutPanel2 source, double x, double y)
    {
        // Page callbacks serve as change notices here. A move refreshes orientation and size; the
        // source and coordinates are ignored, and the values are read again from the controller's
        // current page.
        refreshOrientation();
        refreshSize();
    }

    /**
     * No widget depends on rectangles, so this callback changes nothing.
     */
    @Override
    public void drawRectangle(PrintLayoutPanel2 source, double x, double y, double width, double height)
    {
        // Do nothing
    }

    /**
     * A point callback is taken as a possible grid change; the coordinates are ignored.
     */
    @Override
    public void drawPoint(PrintLayoutPanel2 source, int x, int y)
    {
        // refreshDisplayMode resets the chooser only if rows or columns differ from the page's.
        refreshDisplayMode();
    }

    @Override
    public void setStrokeColor(PrintLayoutPanel2 source, Color strokeColor)
    {
        // The color argument is ignored; refreshBorderColor reads the page's background color
        // instead.
        refreshBorderColor();
    }

    @Override
    public void setFillColor(PrintLayoutPanel2 source, Color fillColor)
    {
        // The fill color argument is ignored; refreshEmptyColor reads the page's frame color.
        refreshEmptyColor();
    }

    // </editor-fold>

    // </editor-fold>

    /* ************************************************************************* */

    // <editor-fold defaultstate="collapsed" desc="Generated Code">

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        // Creates every widget before configuring any, so the listeners and layouts below can
        // refer to all of the fields.
        filmBoxPanel = new javax.swing.JPanel();
        imageDispFormatLabel = new javax.swing.JLabel();
        filmSizeLabel = new javax.swing.JLabel();
        filmSizeBox = new javax.swing.JComboBox<>();
        orientationLabel = new javax.swing.JLabel();
        orientationBox = new javax.swing.JComboBox<>();
        magnifTypeLabel = new javax.swing.JLabel();
        magnifTypeBox = new javax.swing.JComboBox<>();
        smoothTypeLabel = new javax.swing.JLabel();
        smoothTypeBox = new javax.swing.JComboBox<>();
        borderDensLabel = new javax.swing.JLabel();
        emptyImageDensLabel = new javax.swing.JLabel();
        minDensLabel = new javax.swing.JLabel();
        minDensSpinner = new JSpinner();
        maxDensLabel = new javax.swing.JLabel();
        maxDensSpinner = new JSpinner();
        trimLabel = new javax.swing.JLabel();
        trimBox = new javax.swing.JComboBox<>();
        configInfoLabel = new javax.swing.JLabel();
        configInfoField = new javax.swing.JTextField();
        // Created as the chooser subclass but stored in a raw JComboBox field, which is why every
        // use casts it back.
        displayModeBox = new DisplayModeChooserComboBox();
        // Both color widgets are created as ColorChooserComboBox and stored in ColorExComboBox
        // fields, whose getSelectedColor and setSelectedColor the push and refresh methods use.
        borderColorBox = new it.drarivo.imageviewer.widgets.ColorChooserComboBox();
        emptyImageColorBox = new it.drarivo.imageviewer.widgets.ColorChooserComboBox();
        mainContentButton = new com.jidesoft.swing.JideButton();
        applyAttrsButton = new com.jidesoft.swing.JideButton();
        printButton = new com.jidesoft.swing.JideButton();

        // All captions and tooltips come from message keys through
        // Messages.getPrimaryLogger().getString, so the texts change with the bundle and not here.
        filmBoxPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("dicomPrinter.filmBoxGroupCaption"))); // NOI18N

        imageDispFormatLabel.setText(Messages.getPrimaryLogger().getString("dicomPrinter.imageDispFormatLabel")); // NOI18N

        filmSizeLabel.setText(Messages.getPrimaryLogger().getString("dicomPrinter.filmSizeIDLabel")); // NOI18N

        // The item order defines the indices used by pushSizeToModel, pushSizeToController and
        // refreshSize.
        filmSizeBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "8INX10IN", "8_5INX11IN", "10INX12IN", "10INX14IN", "11INX14IN", "11INX17IN", "14INX14IN", "14INX17IN", "24CMX24CM", "24CMX30CM", "A4", "A3" }));
        // A4 is selected before the listener is attached, so this default triggers no push.
        filmSizeBox.setSelectedItem("A4");
        filmSizeBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onSizeChosen(evt);
            }
        });

        orientationLabel.setText(Messages.getPrimaryLogger().getString("dicomPrinter.filmOrientLabel")); // NOI18N

        // Index 0 is PORTRAIT and index 1 is LANDSCAPE. With no explicit selection, the combo
        // starts at index 0.
        orientationBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "PORTRAIT", "LANDSCAPE" }));
        orientationBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onOrientationChosen(evt);
            }
        });

        magnifTypeLabel.setText(Messages.getPrimaryLogger().getString("dicomPrinter.magnifTypeLabel")); // NOI18N

        magnifTypeBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "REPLICATE", "BILINEAR", "CUBIC", "NONE" }));
        // Index 2 is CUBIC, which is selected before the listener is added, so no push happens
        // yet.
        magnifTypeBox.setSelectedIndex(2);
        magnifTypeBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onMagnifTypeChosen(evt);
            }
        });

        smoothTypeLabel.setText(Messages.getPrimaryLogger().getString("dicomPrinter.smoothTypeLabel")); // NOI18N

        smoothTypeBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "SMOOTH", "MEDIUM", "SHARP" }));
        smoothTypeBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onSmoothTypeChosen(evt);
            }
        });

        borderDensLabel.setText(Messages.getPrimaryLogger().getString("dicomPrinter.borderDensLabel")); // NOI18N

        emptyImageDensLabel.setText(Messages.getPrimaryLogger().getString("dicomPrinter.emptyImageDensLabel")); // NOI18N

        minDensLabel.setText(Messages.getPrimaryLogger().getString("dicomPrinter.minDensLabel")); // NOI18N

        // The spinners use change listeners, not action listeners, which is why the refresh
        // methods cannot detach them with removeActionListeners.
        minDensSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                onMinDensChanged(evt);
            }
        });

        maxDensLabel.setText(Messages.getPrimaryLogger().getString("dicomPrinter.maxDensLabel")); // NOI18N

        maxDensSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                onMaxDensChanged(evt);
            }
        });

        trimLabel.setText(Messages.getPrimaryLogger().getString("dicomPrinter.trimLabel")); // NOI18N

        // The trim items are passed to the page as text, so "NO" and "YES" are the values that
        // setPrintMode receives.
        trimBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "NO", "YES" }));
        trimBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onTrimChosen(evt);
            }
        });

        configInfoLabel.setText(Messages.getPrimaryLogger().getString("dicomPrinter.configInfoLabel")); // NOI18N

        // A resize of the chooser is the moment at which its popup window is registered with the
        // outer popup; see onDisplayModeResized.
        displayModeBox.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                onDisplayModeResized(evt);
            }
        });

        // The palette offers no default color and no extra colors, and the color value is not
        // shown as text.
        borderColorBox.setAllowDefaultColor(false);
        borderColorBox.setAllowMoreColors(false);
        borderColorBox.setColorValueVisible(false);
        // Black is selected before the listener is attached, so this starting value reaches page
        // and controller only through the constructor's refresh and push.
        borderColorBox.setSelectedColor(java.awt.Color.black);
        borderColorBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onBorderColorChosen(evt);
            }
        });

        emptyImageColorBox.setAllowDefaultColor(false);
        emptyImageColorBox.setAllowMoreColors(false);
        emptyImageColorBox.setColorValueVisible(false);
        emptyImageColorBox.setSelectedColor(java.awt.Color.black);
        emptyImageColorBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onEmptyColorChosen(evt);
            }
        });

        // filmBoxPanel holds two label-and-widget column pairs. The left pair covers display
        // format, size, orientation, magnification, smoothing and border color; the right pair
        // covers empty color, the two densities, trim and the text field.
        javax.swing.GroupLayout filmBoxPanelLayout = new javax.swing.GroupLayout(filmBoxPanel);
        filmBoxPanel.setLayout(filmBoxPanelLayout);
        filmBoxPanelLayout.setHorizontalGroup(
            filmBoxPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(filmBoxPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(filmBoxPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(imageDispFormatLabel)
                    .addComponent(filmSizeLabel)
                    .addComponent(orientationLabel)
                    .addComponent(magnifTypeLabel)
                    .addComponent(smoothTypeLabel)
                    .addComponent(borderDensLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(filmBoxPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(filmBoxPanelLayout.createSequentialGroup()
                        .addGroup(filmBoxPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(filmSizeBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(orientationBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(magnifTypeBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(smoothTypeBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(displayModeBox, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 45, Short.MAX_VALUE)
                        .addGroup(filmBoxPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(emptyImageDensLabel)
                            .addComponent(minDensLabel)
                            .addComponent(maxDensLabel)
                            .addComponent(trimLabel)
                            .addComponent(configInfoLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(filmBoxPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(minDensSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(maxDensSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(trimBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(configInfoField, javax.swing.GroupLayout.PREFERRED_SIZE, 99, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(emptyImageColorBox, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addGroup(filmBoxPanelLayout.createSequentialGroup()
                        .addComponent(borderColorBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );

        // Each linkSize call gives the listed components one common width, so the labels and the
        // widgets in each column line up.
        filmBoxPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {configInfoLabel, emptyImageDensLabel, maxDensLabel, minDensLabel, trimLabel});

        filmBoxPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {borderDensLabel, orientationLabel, filmSizeLabel, imageDispFormatLabel, magnifTypeLabel, smoothTypeLabel});

        filmBoxPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {borderColorBox, orientationBox, filmSizeBox, displayModeBox, magnifTypeBox, smoothTypeBox});

        filmBoxPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {configInfoField, emptyImageColorBox, maxDensSpinner, minDensSpinner, trimBox});

        filmBoxPanelLayout.setVerticalGroup(
            filmBoxPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(filmBoxPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(filmBoxPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(filmBoxPanelLayout.createSequentialGroup()
                        .addGroup(filmBoxPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(imageDispFormatLabel)
                            .addComponent(displayModeBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(filmBoxPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(filmSizeBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(filmSizeLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(filmBoxPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(orientationBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(orientationLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(filmBoxPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(magnifTypeBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(magnifTypeLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(filmBoxPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(smoothTypeBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(smoothTypeLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(filmBoxPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(borderDensLabel)
                            .addComponent(borderColorBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addGroup(filmBoxPanelLayout.createSequentialGroup()
                        .addGroup(filmBoxPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(emptyImageDensLabel)
                            .addComponent(emptyImageColorBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(filmBoxPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(minDensLabel)
                            .addComponent(minDensSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(filmBoxPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(maxDensLabel)
                            .addComponent(maxDensSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(filmBoxPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(trimBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(trimLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(filmBoxPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(configInfoLabel)
                            .addComponent(configInfoField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The vertical linkSize calls give every row in each column the same height, so baselines
        // match across a row.
        filmBoxPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {borderColorBox, borderDensLabel, orientationBox, orientationLabel, filmSizeBox, filmSizeLabel, displayModeBox, imageDispFormatLabel, magnifTypeBox, magnifTypeLabel, smoothTypeBox, smoothTypeLabel});

        filmBoxPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {configInfoLabel, configInfoField, emptyImageColorBox, emptyImageDensLabel, maxDensLabel, maxDensSpinner, minDensLabel, minDensSpinner, trimBox, trimLabel});

        // Registered after the layout. Every insert, removal or attribute change pushes the text
        // to the page, which is why refreshConfigInfo detaches these listeners.
        configInfoField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void changedUpdate(javax.swing.event.DocumentEvent evt) {
                pushConfigInfoToModel();
            }
            public void insertUpdate(javax.swing.event.DocumentEvent evt) {
                pushConfigInfoToModel();
            }
            public void removeUpdate(javax.swing.event.DocumentEvent evt) {
                pushConfigInfoToModel();
            }
        });
        ((DisplayModeChooserComboBox) displayModeBox).addSelectionListener(new it.drarivo.imageviewer.widgets.SizeSelectionListener() {
            // Both arguments are ignored, because the push methods read rows and columns back from
            // the box. The page is updated before the controller.
            public void onSizeSelected(int rows, int columns) {
                pushDisplayModeToModel();
                pushDisplayModeToController();
            }
        });

        // Uses the static icons, which the static block has already loaded and sized.
        mainContentButton.setIcon(PrintConfigPanel.contentIcon);
        mainContentButton.setToolTipText(Messages.getPrimaryLogger().getString("printFrame.mainContent")); // NOI18N
        mainContentButton.setFocusPainted(false);
        mainContentButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showMainContentPopup(evt);
            }
        });

        applyAttrsButton.setIcon(PrintConfigPanel.applyIcon);
        applyAttrsButton.setToolTipText(Messages.getPrimaryLogger().getString("printFrame.applyAttrsToAllPages")); // NOI18N
        applyAttrsButton.setFocusPainted(false);
        // The print and apply buttons get 3-pixel top and bottom margins and 6-pixel side margins;
        // the content button keeps its default margin.
        applyAttrsButton.setMargin(new Insets(3,6,3,6));
        applyAttrsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                applyAttrsToAllPages(evt);
            }
        });

        printButton.setIcon(PrintConfigPanel.printIcon);
        printButton.setToolTipText(Messages.getPrimaryLogger().getString("printFrame.proceedToPrint")); // NOI18N
        printButton.setFocusPainted(false);
        printButton.setMargin(new Insets(3,6,3,6));
        printButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onPrintClicked(evt);
            }
        });

        // The panel itself shows only the three buttons, aligned to the trailing edge. A container
        // gap with a preferred width of 470 that can grow fills the space before them, and fixed
        // 18-pixel gaps separate the buttons.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(470, Short.MAX_VALUE)
                .addComponent(mainContentButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(applyAttrsButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(printButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // The three buttons share one width and, in the vertical call below, one height, with
        // 4-pixel gaps above and below them.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {mainContentButton, printButton, applyAttrsButton});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(4, 4, 4)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(applyAttrsButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(mainContentButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(printButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(4, 4, 4))
        );

        layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {mainContentButton, printButton, applyAttrsButton});

    }// </editor-fold>                        

    // </editor-fold>

    private void onSizeChosen(java.awt.event.ActionEvent evt)
    {                                       
        // Writes to the page first, then to the controller; the orientation and color handlers use
        // the same order.
        pushSizeToModel();
        pushSizeToController();
    }                                      

    private void onOrientationChosen(java.awt.event.ActionEvent evt)
    {                                           
        pushOrientationToModel();
        pushOrientationToController();
    }                                          

    private void onTrimChosen(java.awt.event.ActionEvent evt)
    {                                      
        // Trim has no controller setter, so only the current page changes.
        pushTrimToModel();
    }                                     

    private void onMagnifTypeChosen(java.awt.event.ActionEvent evt)
    {                                            
        // Only the current page receives the scaling mode.
        pushMagnifTypeToModel();
    }                                           

    private void onSmoothTypeChosen(java.awt.event.ActionEvent evt)
    {                                            
        // Only the current page receives the render quality.
        pushSmoothTypeToModel();
    }                                           

    private void onMinDensChanged(ChangeEvent evt)
    {                                       
        // Runs for user edits and also when refreshMinDens sets a different value, since the
        // spinner listener stays attached.
        pushMinDensToModel();
    }

    private void onMaxDensChanged(ChangeEvent evt)
    {                                       
        // Runs for user edits and when refreshMaxDens sets a different value.
        pushMaxDensToModel();
    }

    private void onBorderColorChosen(java.awt.event.ActionEvent evt)
    {                                             
        // Page background color first, then the controller's background color, each skipped when
        // it already matches.
        pushBorderColorToModel();
        pushBorderColorToController();
    }                                            

    private void onEmptyColorChosen(java.awt.event.ActionEvent evt)
    {                                             
        // Page frame color first, then the controller's page background, each skipped when it
        // already matches.
        pushEmptyColorToModel();
        pushEmptyColorToController();
    }

    private void showMainContentPopup(ActionEvent evt)
    {                                       
        // Assign owner
        popup.setOwner(mainContentButton);

        // Setup popup
        popup.setResizable(true);
        // Owner, resizability and movability are reapplied on every click, before deciding whether
        // to show or hide.
        popup.setMovable(true);

        // Toggles the popup: a click while it is visible hides it, and otherwise it opens.
        if (popup.isPopupVisible())
        {
            popup.hidePopup();
        }
        else
        {
            // getLocation is relative to the button's parent, so the point is converted from the
            // parent's coordinates to screen coordinates.
            Point pt = mainContentButton.getLocation();
            // x is moved left by the form's preferred width minus the button width, so that a
            // popup of preferred width ends at the button's right edge. For example, a button at
            // screen x 600 that is 40 wide, with a 500-wide form, gives 600 - 460 = 140, and 140 +
            // 500 = 640 equals 600 + 40. y is the button's bottom edge.
            SwingUtilities.convertPointToScreen(pt, mainContentButton.getParent());

            // Show popup right-aligned below the button
            popup.showPopup(
                    (int)(pt.x - (filmBoxPanel.getPreferredSize().getWidth() - mainContentButton.getWidth())),
                    pt.y + mainContentButton.getHeight(),
                    mainContentButton);
        }
    }

    /**
     * Copies the current page's settings into every page from index 0 to getPageCount() - 1,
     * including the current page itself. With no current page, it returns before the loop. The
     * widgets are not refreshed here.
     */
    private void applyAttrsToAllPages(ActionEvent evt)
    {                                       
        PrintLayoutPanel2 currentPage = controller.getCurrentPage();

        if (currentPage == null)
            return;

        // Apply this page's attrs to all pages
        for (int q = 0; q < controller.getPageCount(); q++)
        {
            PrintLayoutPanel2 page = controller.getPage(q);
            // Each page copies from the same source object, so the order of the pages does not
            // affect the result.
            page.copySettingsFrom(currentPage);
        }
    }

    private void onPrintClicked(ActionEvent evt)
    {
        // Delegates to the public print method, so a click and a direct call behave the same.
        print();
    }

    /**
     * The event itself is not read; only the chooser's state matters.
     */
    private void onDisplayModeResized(java.awt.event.ComponentEvent evt)
    {                                                           
        // Exclude combo popup window from event dispatcher
        if (((DisplayModeChooserComboBox) displayModeBox).isInitialized())
        {
            // Once the chooser reports that it is initialized, its own popup window is added to
            // the outer popup's excluded components, so that using the chooser's dropdown while
            // the form popup is open is not taken as a click outside it. Before initialization
            // nothing is registered, and the next resize checks again.
            popup.addExcludedComponent(((DisplayModeChooserComboBox) displayModeBox).getPopupWindow());
        }
    }



    // <editor-fold defaultstate="collapsed" desc="Print Methods">

    /**
     * Opens the print dialog for the pages of the controller.
     */
    public void print()
    {

        // Opens the print composer through the viewer's toolbar manager, passing the series' view
        // model and this controller. No page or widget data is read here.
        ImageViewer imageViewer = controller.getDataSource().getViewer();
        ViewerFrame displayManager =  controller.getDataSource().getSeries().getViewModel();
        imageViewer.getToolbarManager().showDicomPrintComposer(displayManager, controller);
    }

    // </editor-fold>

    // Variables declaration - do not modify
    private com.jidesoft.swing.JideButton applyAttrsButton;
    private javax.swing.JLabel borderDensLabel;
    /**
     * Its selected color is stored as the page's background color and the controller's background
     * color.
     */
    private ColorExComboBox borderColorBox;
    private javax.swing.JLabel configInfoLabel;
    private javax.swing.JTextField configInfoField;
    /**
     * Its selected color is stored as the page's frame color and the controller's page background.
     */
    private ColorExComboBox emptyImageColorBox;
    private javax.swing.JLabel emptyImageDensLabel;
    /**
     * Lives only inside the popup; initPopup moves it there, and this panel's layout never
     * contains it.
     */
    private javax.swing.JPanel filmBoxPanel;
    private javax.swing.JComboBox<String> orientationBox;
    private javax.swing.JLabel orientationLabel;
    private javax.swing.JComboBox<String> filmSizeBox;
    private javax.swing.JLabel filmSizeLabel;
    /**
     * Always holds a DisplayModeChooserComboBox, since initComponents creates one; each use casts
     * to reach getRows, getColumns and setDisplayMode.
     */
    private javax.swing.JComboBox displayModeBox;
    private javax.swing.JLabel imageDispFormatLabel;
    private javax.swing.JComboBox<String> magnifTypeBox;
    private javax.swing.JLabel magnifTypeLabel;
    private javax.swing.JLabel maxDensLabel;
    private javax.swing.JSpinner maxDensSpinner;
    private javax.swing.JLabel minDensLabel;
    private javax.swing.JSpinner minDensSpinner;
    private com.jidesoft.swing.JideButton mainContentButton;
    private com.jidesoft.swing.JideButton printButton;
    private javax.swing.JComboBox<String> smoothTypeBox;
    private javax.swing.JLabel smoothTypeLabel;
    private javax.swing.JComboBox<String> trimBox;
    private javax.swing.JLabel trimLabel;
    // End of variables declaration                   
}
